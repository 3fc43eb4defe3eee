/*
 * Fetches current-prediction data for one station, either by downloading it with a POST request or
 * by reading a cached copy, then parses it and reports the outcome to a
 * GetCurrentStationDataListener. execute (or run, on a thread) calls executeBody, which starts the
 * downloader; downloadFinished hands the file to CurrentPredictionXmlParser, and fileParsed stores
 * the container and copies the download into the cache. Error state builds up in _err, _errMsg and
 * _errorCode across these callbacks, and execute reports what they hold once executeBody returns,
 * unless cancel has set its flag.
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
 * Object of this class parses the current station data in a background thread
 * and calls the GetCurrentStationDataListener object when done.
 * 
 */
public class GetCurrentStationData implements Cancellable, Runnable, FileDownloader,
  CurrentPredictionXmlParserListener {

	/**
	 * Interval kinds given to the constructor; setBeginEndDate derives the end of the request
	 * window from them, and CUSTOM or any other value leaves end equal to start.
	 */
	public static final int DAILY = 0;
	public static final int WEEKLY = 1;
	public static final int MONTHLY = 2;
	public static final int CUSTOM = 3;
	
	private String _stationId;
	private String _beginDate = "";
	private String _endDate = "";
	private boolean _cancelled;
	private GetCurrentStationDataListener _listener;
	private boolean _err;
	private CurrentPredictionEntryContainer _container;
	private String _errMsg;
	private int _errorCode;
	private AsynchronousFileDownloader _asfd;
	private String _copyToCacheFromFile;
	private boolean _readCached;
	private int _intervalType;
	private int _catalogType; // NOAA, or Custom
	private CurrentPredictionXmlParser _cpxmlparser;
	private Context _callingContext;
	private GetOrdersString _gos;
	
	public GetCurrentStationData(String stationId, int intervalType,
			GetCurrentStationDataListener listener, boolean readCached,
			int catalogType, Context callingContext) {
		super();

		_gos = null;
		
		this._stationId = stationId;
		this._intervalType = intervalType;
		this._listener = listener;
		this._readCached = readCached;
		this._catalogType = catalogType;
		this._callingContext = callingContext;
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
    	// The window is computed from the clock at construction time, not when execute runs.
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
    		// The 30L forces long arithmetic: 30*86400*1000 = 2,592,000,000 exceeds
    		// Integer.MAX_VALUE (2,147,483,647) and would overflow as int, while one day
    		// (86,400,000) and six days (518,400,000) fit.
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
		// catalog type 2: custom, 1: NOAA
		if (_catalogType == 2) {
			// Catalog type 2 passes an empty separator and catalog type 1 passes "-"; for any
			// other type both dates stay the empty strings set in the constructor.
			_beginDate = milator.util.DateTimeUtil.timeAsYYYYMMDD(
				startTimeInMillis, "");
			_endDate = milator.util.DateTimeUtil.timeAsYYYYMMDD(
				endTimeInMillis, "");
		} else if (_catalogType == 1) {
			_beginDate = milator.util.DateTimeUtil.timeAsYYYYMMDD(
					startTimeInMillis, "-");
				_endDate = milator.util.DateTimeUtil.timeAsYYYYMMDD(
					endTimeInMillis, "-");
		}
	}

	private boolean getCancelled() {
		return _cancelled;
	}

	/**
	 * Cancels the parsing.
	 */
	public void cancel() {
		// Set first so that execute skips the listener even if stopping the downloader or parser
		// throws; those exceptions are ignored and the references dropped.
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
						_catalogType);
				// Copies the downloaded temp file to this station's cache file for the catalog
				// type, the file readCachedData later looks for; any failure is swallowed and does
				// not affect the parse result.
				FileUtil.CopyFile(_copyToCacheFromFile, targetFileUrl);
			}
		} catch (Exception ex) {
		}
	}

	/* XmlParserListener */
	public void fileParsed(CurrentPredictionEntryContainer container, boolean err,
			String errMsg, int errorCode) {
		// Error text is appended, not replaced, so messages from earlier steps are kept; on
		// success the download is cached before the container is stored.
		_err = err;
		_errorCode = errorCode;
		if (_err) {
			_errMsg += errMsg;
		} else {
			saveToCacheIfNecessary();
			_container = container;
		}
	}

	private void parseDataFromFile(String srcFileUrl) {
		boolean compressedTimes = false;
		if (_catalogType == 2) {
			compressedTimes = true;
		}
		_cpxmlparser = new CurrentPredictionXmlParser(srcFileUrl, this,
				compressedTimes);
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
		parseDataFromFile(destUrl);
	}

	// Read cached data
	private void readCachedData() {
		WeatherDb weatherDb = WeatherDb.getInstance();
		String cachedFileUrl = weatherDb.getCacheFileUrl(_stationId,
				_catalogType);

		boolean exists = FileUtil.exists(cachedFileUrl);
		if (!exists) {
			_err = true;
			// Assigns rather than appends to _errMsg, and no parse starts, so the listener
			// receives a null container.
			_errMsg = "Cached data does not exist for this station.";
			return;
		}
		parseDataFromFile(cachedFileUrl);
	}
	
	/**
	 * GetOrdersString runs once, on first use, with the calling context; later calls reuse it.
	 */
	private String getOrdersString() {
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

		String httpUrlBase = "";
		Vector params = null;
		MapDb mapDb = MapDb.getInstance();
		Vector keyV = mapDb.getKeyList();
		RestUrls rurls = RestUrls.getInstance();
		// Catalog type 2 uses the current-station endpoint without the date window; every other
		// type uses the tidal-current endpoint with _beginDate and _endDate.
		if (_catalogType == 2) {
			httpUrlBase = rurls.getCurrentStationUrlBase();
			params = rurls.getCurrentStationUrlParameters(keyV, _stationId, getOrdersString());
		} else {
			httpUrlBase = rurls
					.getTidalCurrentStationDataHttpUrlBase();
			params = rurls
					.getTidalCurrentStationDataHttpUrlParameters(keyV, _stationId,
							_beginDate, _endDate, getOrdersString());
		}
		// Recorded before the download starts so that fileParsed, after a successful parse, can
		// copy this temp file into the cache.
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
				_listener.currentStationData(_container, _err, _errMsg, _errorCode);
			}
		} catch (Exception ex) {
			if (!getCancelled()) {
				_err = true;
				_errMsg += ex.toString();
				_listener.currentStationData(null, _err, _errMsg, _errorCode);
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
