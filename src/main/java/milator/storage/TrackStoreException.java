/*
 * Checked storage exception built from message text, or from another throwable's toString without
 * keeping that throwable as its cause.
 */
package milator.storage;

public class TrackStoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public TrackStoreException(Throwable t) {
        super(t.toString());
    }

    public TrackStoreException(String message) {
        super(message);
    }
}
