/*
 * Receives each fetched URL's text or error, then either completion or an unexpected failure.
 */
package milator.network;

public interface HttpUrlTextReceiver {
    public void setUrlText(Object userData, String url, String text, boolean errOccurred, String errMsg);
    public void allUrlsFetched();
    public void unforeSeenException(String ex);
};
