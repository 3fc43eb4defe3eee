/*
 * Downloads a queue of entries one after another on the calling thread, each pairing an HTTP URL
 * with a local file and optional POST parameters. addUrlFilePair queues entries, and run, execute
 * and startDownloads all lead to downloadAllFiles. For each entry, downloadAllFiles builds an
 * AsynchronousFileDownloader, reports the start, runs it and reports the finish. cancel sets a
 * flag checked between steps and cancels the transfer in flight; once set, no further receiver
 * callbacks are made. An exception ends the batch with an error report in place of
 * allFilesDownloaded.
 */
package milator.network;

import java.util.Enumeration;
import java.util.Vector;

import milator.util.Cancellable;
import milator.util.Triplet;

public class MultipleFileDownloader implements FileDownloader, Runnable,
		Cancellable {

	private MultipleFileDownloaderReceiver _receiver;
	/**
	 * Triplet order is first the HTTP URL, then the file URL, then the POST Vector or null.
	 * Entries are never removed, so a second run repeats every download.
	 */
	private Vector _sourceTargetPairsV; // Vector of Triplet
	private boolean _cancelled;
	/**
	 * It is replaced for each entry, so cancel only reaches the transfer that is currently
	 * running.
	 */
	private AsynchronousFileDownloader _asfd; // Downloader of the file currently being fetched

	public MultipleFileDownloader(MultipleFileDownloaderReceiver receiver) {
		_receiver = receiver;
		_sourceTargetPairsV = new Vector();
		_cancelled = false;
		_asfd = null;
	}

	/**
	 * A non-null postParams switches this entry to POST; null keeps the default request.
	 */
	public void addUrlFilePair(String httpUrl, String fileUrl, Vector postParams) {
		_sourceTargetPairsV.addElement(new Triplet(httpUrl, fileUrl, postParams));
	}

	public void startDownloads() {
		downloadAllFiles();
	}

	public void downloadAllFiles() {
		// Holds the last file reached so a failure report can name it; it stays empty if the first
		// entry fails before this is set.
		String currFileUrl = "";
		boolean err = false;
		String errorString = "";
		try {
			Enumeration iter = _sourceTargetPairsV.elements();

			while (iter.hasMoreElements()) {
				Triplet pair = (Triplet) iter.nextElement();
				String httpUrl = (String) pair.first;
				String fileUrl = (String) pair.second;
				Vector postParams = (Vector) pair.third;

				// Returning here also skips the final completion report.
				if (getCancelled() == true)
					return;
				_asfd = new AsynchronousFileDownloader(this, httpUrl, fileUrl,
						postParams);
				if (postParams != null)
					_asfd.setUsePost(true);

				currFileUrl = fileUrl;
				if (getCancelled() == false && (_receiver != null)) {
					_receiver.downloadStarting(fileUrl);
				}
				_asfd.executeNoCallbacks();

				// Proceed to the next one after the download of the previous file
				// is complete.
				if (getCancelled() == false && (_receiver != null)) {
					// Each success is reported with err false and an empty message; a cancel
					// during the transfer suppresses it.
					_receiver.downloadFinished(fileUrl, false, "");
				}

			}
		} catch (Exception ex) {
			// Any exception stops the whole batch, and the remaining entries are not attempted.
			err = true;
			errorString = ex.toString();
		}

		// Report processing complete
		if (getCancelled() == false && (_receiver != null)) {
			if (err == true) {
				_receiver.downloadFinished(currFileUrl, true, errorString);
			} else {
				_receiver.allFilesDownloaded();
			}
		}

	}

	/******************** Implementation of FileDownloader ****************/
	public void downloadFinished(String fileUrl, boolean err, String errMsg) { // FileDownloader
	}

	/**
	 * The flag is set before the current transfer is cancelled, so the loop stops at its next
	 * check. Exceptions from cancelling are swallowed.
	 */
	public void cancel() {
		try {
			_cancelled = true;
			if (_asfd != null)
				_asfd.cancel();
		} catch (Exception e) {
		}
	}

	public boolean getCancelled() {
		return _cancelled;
	}

	/**
	 * This runs synchronously; run only lets the same work be handed to a Thread.
	 */
	public void execute() {
		startDownloads();
	}

	/*************** Runnable Implementation **********************/
	public void run() {
		execute();
	}


}
