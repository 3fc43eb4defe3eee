/*
 * Callbacks from MultipleFileDownloader: per-file start, per-file finish or failure, and batch
 * completion.
 */
package milator.network;

public interface MultipleFileDownloaderReceiver {
	void downloadStarting(String fileUrl);

	void downloadFinished(String fileUrl, boolean err, String errMsg);

	void allFilesDownloaded();
}
