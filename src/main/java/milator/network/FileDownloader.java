/*
 * Callback for a single finished download, reporting its URL and its error state.
 */
package milator.network;

public interface FileDownloader {
    public void downloadFinished(String url, boolean err, String errMsg);
}
