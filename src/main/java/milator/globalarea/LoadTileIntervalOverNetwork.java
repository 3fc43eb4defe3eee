/*
 * Runnable job that fetches one country's tile-interval file and passes the parsed result to a
 * listener. run starts a DownloadTileIntervals worker and registers this object as the worker's
 * listener. When the worker reports that it has finished, this object reads whatever file is on
 * disk, so a failed download still falls back to a copy saved earlier. The listener gets null if
 * no file exists, parsing fails, or the download cannot start. After cancel, the listener is not
 * called.
 */
package milator.globalarea;

import milator.network.DownloadAndUnzipListener;
import milator.util.Cancellable;
import milator.util.Dbg;
import milator.util.FileUtil;

public class LoadTileIntervalOverNetwork implements DownloadAndUnzipListener, Runnable, Cancellable {

	public interface LoadTileIntervalOverNetworkListener {
		void tileIntervalsLoaded(TileIntervals tileIntervals);
	}
	
	/*
	 * ----------
	 * Data Members
	 * -----------
	 */
	private DownloadTileIntervals _dti = null;
	private int _countryCode;
	private LoadTileIntervalOverNetworkListener _listener;
	private boolean _cancelled;
	
	/*
	 * ----------
	 * Methods
	 * ----------
	 */	

	public LoadTileIntervalOverNetwork(int countryCode, LoadTileIntervalOverNetworkListener listener) {
		_countryCode = countryCode;
		_listener = listener;
		_cancelled = false;
	}
	
	/**
	 * The flag is set before the worker is cancelled, so a later finish callback is not passed on
	 * even if the worker's cancel throws. Before run has started the worker, _dti is null and only
	 * the flag is set.
	 */
	public void cancel() {
		_cancelled = true;
		if (_dti != null) {
			try {
				_dti.cancel();
			} catch(Exception e) {
				// Oh well didn't work.
			}
		}
	}
	private boolean getCancelled() {
		return _cancelled;
	}

	public void downloadAndUnzipFinished(String httpUrl, boolean err, String errStr) {
		if (err) {
			Dbg.println("Will load cached if necessary.");
			Dbg.println(errStr);
		}
		
		/*
		 * Whether there is an error or not we will
		 * try and load the file from disk.  
		 */
		GlobalAreaDb globalareadb = GlobalAreaDb.getInstance();
		String fileUrl = globalareadb.getFileUrlForTileIntervals(_countryCode); 
		TileIntervals tileIntervals = null;

		boolean fexists = FileUtil.exists(fileUrl);
		if (fexists) {
			tileIntervals = ParseTileIntervalsXml.parseTileIntervalsXmlFromFile(fileUrl);
		}
		// Cancellation is checked only after parsing, so a cancelled load still reads and parses
		// the file but never reports the result.
		if (!getCancelled() && (_listener != null))  {
			_listener.tileIntervalsLoaded(tileIntervals);
		}
	}
	
	private void fetchAndUnzipTileIntervals() {
		_dti = new DownloadTileIntervals(_countryCode, this);
		_dti.execute();
	}
	
	/**
	 * If creating or starting the worker throws, no finish callback will follow. The listener is
	 * therefore told right away, with null.
	 */
	private void execute() {
		try {
			fetchAndUnzipTileIntervals();
		} catch(Exception e) {
			if (!getCancelled() && (_listener != null)) {
				_listener.tileIntervalsLoaded(null);
			}
		}
	}

	public void run() {
		execute();
	}
}
