/*
 * Callback contract for a finished download-and-unzip job, reporting the job's URL and its error
 * state.
 */
package milator.network;

public interface DownloadAndUnzipListener {
    public void downloadAndUnzipFinished(String httpUrl, boolean err, String errMsg);
}
