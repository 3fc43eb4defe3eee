/*
 * Fetches high/low tide predictions for one station, either downloading them by POST for the
 * window set by the interval type or reading a cached copy, parses them with HighLowTideXmlParser,
 * and reports the result to a GetTidalStationDataListener. execute runs executeBody, which starts
 * the downloader; downloadFinished passes the file to the parser, and fileParsed stores the
 * container and copies the download into the cache. Error fields accumulate across these callbacks
 * and are reported once executeBody returns, unless cancel has set its flag.
 */
package milator.marineweather;

import android.content.Context;

import java.util.Vector;

import milator.network.AsynchronousFileDownloader;
import milator.network.FileDownloader;
import milator.storage.GetOrdersString;
import milator.storage.MapDb;
import milator.storage.RestUrls;
import milator.util.Cancellable;
import milator.util.FileUtil;

/**
 * Object of this class parses the tidal station data in a background thread
 * and calls the GetTidalStationDataListener object when done.
 * 
 */
public class GetTidalStationData implements Cancellable, Runnable, FileDownloader,
  HighLowTideXmlParserListener {

	public static final int DAILY = 0;
	public static final int WEEKLY = 1;
	public static final int MONTHLY = 2;
	public static final int CUSTOM = 3;
	
	private String _stationId;
	private String _beginDate = "";
	private String _endDate = "";
	private boolean _cancelled;
	private GetTidalStationDataListener _listener;
	private boolean _err;
	private HighLowTidePredictionContainer _container;
	private String _errMsg;
	private int _errorCode;
	private AsynchronousFileDownloader _asfd;
	private String _copyToCacheFromFile;
	private boolean _readCached;
	private int _intervalType;
	private HighLowTideXmlParser _cpxmlparser;
	private Context _callingContext;
	private GetOrdersString _gos;	// for getting orders string

	public GetTidalStationData(String stationId, int intervalType,
			GetTidalStationDataListener listener, boolean readCached, Context callingContext) {
		super();
		_gos = null;
		
		this._stationId = stationId;
		this._intervalType = intervalType;
		this._listener = listener;
		this._readCached = readCached;
		_cancelled = false;
		_err = false;
		_errMsg = "";
		_errorCode = -1;
		_container = null;
		_asfd = null;
		_cpxmlparser = null;
		_beginDate = "";
    	_endDate = "";
    	_copyToCacheFromFile = null;
    	this._callingContext = callingContext;
    	// The window is taken from the clock at construction time.
    	setBeginEndDate(_intervalType);
	}
	
	private void setBeginEndDate(int intervalType) {
    	long startTime = System.currentTimeMillis();
    	long endTime = startTime;
    	
    	if (intervalType == DAILY) {
    		endTime += 86400*1000;
    	} else if (intervalType == WEEKLY) {
    		endTime += 6*86400*1000;
    	} else if (intervalType == MONTHLY) {
    		// 30L keeps the product in long: 30*86400*1000 = 2,592,000,000 would overflow int,
    		// while one day (86,400,000) and six days (518,400,000) fit.
    		endTime += 30L*86400*1000;
    	} 
    	setInterval(startTime, endTime);
    }
	
	/**
	 * Sets the interval for fetching the data.
	 * 
	 * @param startTimeInMillis
	 *            start time - specified as number of milliseconds from
	 *            midnight, January 1, 1970 UTC.
	 * @param endTimeInMillis
	 *            end time - specified as number of milliseconds from midnight,
	 *            January 1, 1970 UTC.
	 */
	public void setInterval(long startTimeInMillis, long endTimeInMillis) {
		// Both dates always use the "-" separator; calling this again replaces the window, which
		// only matters if done before execute builds the request parameters.
		_beginDate = milator.util.DateTimeUtil.timeAsYYYYMMDD(
				startTimeInMillis, "-");
		_endDate = milator.util.DateTimeUtil.timeAsYYYYMMDD(endTimeInMillis,
				"-");
	}

	private boolean getCancelled() {
		return _cancelled;
	}

	/**
	 * Cancels the parsing.
	 */
	public void cancel() {
		// Set first so that execute skips the listener even if stopping the downloader or parser
		// throws; those exceptions are ignored.
		_cancelled = true;
		try {
			if (_asfd != null) {
				_asfd.cancel();
				_asfd = null;
			}
		} catch (Exception ex) {
		}
		try {
			if (_cpxmlparser != null) {
				_cpxmlparser.cancel();
				_cpxmlparser = null;
			}
		} catch (Exception ex) {
		}
	}

	private void saveToCacheIfNecessary() {
		if (_readCached == true) {
			return;
		}
		try {
			if (_copyToCacheFromFile != null) {
				WeatherDb weatherDb = WeatherDb.getInstance();
				boolean succ = weatherDb.prepareCacheDir();
				if (!succ) {
					return;
				}
				String targetFileUrl = weatherDb.getCacheFileUrl(_stationId,
						0);
				FileUtil.CopyFile(_copyToCacheFromFile, targetFileUrl);
			}
		} catch (Exception ex) {
		}
	}

	/* XmlParserListener */
	public void fileParsed(HighLowTidePredictionContainer container, boolean err,
			String errMsg, int errorCode) {
		_err = err;
		_errorCode = errorCode;
		if (_err) {
			// Error text is appended to earlier messages; on success the download is cached before
			// the container is stored.
			_errMsg += errMsg;
		} else {
			saveToCacheIfNecessary();
			_container = container;
		}
	}

	private void parseDataFromFile(String srcFileUrl) {
		_cpxmlparser = new HighLowTideXmlParser(srcFileUrl, this);
		_cpxmlparser.execute();
	}

	/* FileDownloader */
	public void downloadFinished(String srcUrl, boolean hasError,
			String errMesg) {
		_err = hasError;
		if (_err == true) {
			_errMsg += errMesg;
			return;
		}
		String destUrl = srcUrl;
		// The file reported by the downloader is parsed directly; on a download error parsing is
		// skipped and the message appended.
		parseDataFromFile(destUrl);
	}

	// Read cached data
	private void readCachedData() {
		WeatherDb weatherDb = WeatherDb.getInstance();
		String cachedFileUrl = weatherDb.getCacheFileUrl(_stationId,
				0);

		boolean exists = FileUtil.exists(cachedFileUrl);
		if (!exists) {
			_err = true;
			// Assigns rather than appends to _errMsg, and no parse starts, so the listener gets a
			// null container.
			_errMsg = "Cached data does not exist for this station.";
			return;
		}
		parseDataFromFile(cachedFileUrl);
	}

	private String getOrdersString() {
		// Created once on first use and reused for later calls.
		if (_gos == null) {
			_gos = new GetOrdersString();
			_gos.execute(_callingContext);
		}
		return _gos.getOrdersString();
	}
	
	private void executeBody() {
		if (_readCached == true) {
			readCachedData();
			return;
		}

		WeatherDb weatherDb = WeatherDb.getInstance();
		boolean succ = weatherDb.prepareWeatherDb();
		if (!succ) {
			_err = true;
			_errMsg += "Error creating tmp weather cache dir.";
			return;
		}

		String destUrl = weatherDb.getTmpFileUrl();

		RestUrls rurls = RestUrls.getInstance();
		MapDb mapDb = MapDb.getInstance();
		Vector keyV = mapDb.getKeyList();
		String httpUrlBase = rurls
				.getHighLowTideStationDataHttpUrlBase();
		Vector params = rurls
				.getHighLowTideStationDataHttpUrlParameters(keyV, _stationId,
						_beginDate, _endDate, getOrdersString());
		// Recorded before the download starts so a successful parse can copy this temp file into
		// the cache.
		_copyToCacheFromFile = destUrl;
		_asfd = new AsynchronousFileDownloader(this, httpUrlBase, destUrl,
				params);
		_asfd.setUsePost(true);
		_asfd.execute();
	}

	/**
	 * This is the entry point for the client. Executes in the calling thread.
	 */
	public void execute() {
		try {
			executeBody();
			if (!getCancelled()) {
				// Reported as soon as executeBody returns; _container is non-null only if the
				// download and parse callbacks have already run by then.
				_listener.tidalStationData(_container, _err, _errMsg, _errorCode);
			}
		} catch (Exception ex) {
			if (!getCancelled()) {
				_err = true;
				// Any exception becomes an error report with a null container, unless cancelled.
				_errMsg += ex.toString();
				_listener.tidalStationData(null, _err, _errMsg, _errorCode);
			}
		}
	}

	/**
	 * Run method of the thread in which downloading and parsing occurs.
	 */
	public void run() {
		execute();
	}

}
