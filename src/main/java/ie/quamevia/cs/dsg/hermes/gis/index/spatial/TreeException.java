/*
 * Checked exception for R-tree failures; the Throwable constructor keeps only the cause's message,
 * not the cause.
 */
package ie.quamevia.cs.dsg.hermes.gis.index.spatial;

public class TreeException extends Exception {

	/**
	 * The default constructor
	 */
	public TreeException() {
		super();
	}

	public TreeException(String message) {
		super(message);
	}

	public TreeException(Throwable cause) {
		super(cause.getMessage());
	}
}
