/*
 * Checked exception for an exceeded capacity; the Throwable constructor keeps only the cause's
 * text.
 */
package milator.util;

public class MaxCapacityExceededException extends Exception {

	public MaxCapacityExceededException(Throwable t) {
		super(t.toString());
	}

	public MaxCapacityExceededException(String msg) {
		super(msg);
	}
}
