/*
 * Loads and parses one weather catalog file, named by a country code, catalog type and key, and
 * reports the outcome to a listener. execute, or run when used on a thread, calls loadFile.
 * loadFile asks the WeatherDb singleton for the file's URL and subtype, then hands the file to a
 * KeyValueFileParser or a StationTableParser with this object as the parser's listener. The parser
 * callbacks store the results vector, error flag and message in fields. Once loadFile returns,
 * execute passes whatever those fields hold to the listener, unless cancel was called or no
 * listener was given.
 */
package milator.marineweather;

import java.util.Vector;

import milator.rnccatalog.KeyValueFileParser;
import milator.rnccatalog.KeyValueFileParserListener;
import milator.util.Cancellable;

public class WeatherCatalogFileLoader 
                    implements  Cancellable,
                    Runnable,
                    KeyValueFileParserListener,
                    StationTableParserListener {
    
    private int                                 _countryCode;
    private int                                 _catalogType;
    private String                          _key;
    private WeatherCatalogFileLoaderListener    _listener;
    private int                                 _catalogFileType;
    private boolean _err;
    private String _errMsg;
    private boolean _cancelled;
    private KeyValueFileParser _kvfp;
    private StationTableParser _rmtp;
    private Vector _resultsV;

    public WeatherCatalogFileLoader(int countryCode, 
                                    int catalogType,
                                    String  key,
                                    WeatherCatalogFileLoaderListener listener) {
        _countryCode = countryCode;
        _catalogType = catalogType;
        _key = key;
        _listener = listener;

        // Stays -1 in the listener callback when loadFile rejects the catalog type before it asks
        // for the file subtype.
        _catalogFileType = -1; // unknown
        
        _err = false;
        _errMsg = "";
        _cancelled = false;
        _kvfp = null;
        _rmtp = null;
        _resultsV = null;
    }
    
    public void cancel() {
        // Only execute reads this flag, to skip the listener call; loadFile never checks it, so a
        // parse that has already started runs to its end.
        _cancelled = true;
    }
    
    public boolean getCancelled() {
        return _cancelled;
    }
    
    private void loadFile() {
        
        WeatherDb catInst = WeatherDb.getInstance();
        String fileUrl = catInst.getFileUrl(_countryCode, _catalogType, _key);

        if (_catalogType == WeatherDb.HIGH_LOW_TIDE_CATALOG 
                    || _catalogType == WeatherDb.ACTIVE_CURRENTS_CATALOG
                    || _catalogType == WeatherDb.TIDAL_CURRENTS_CATALOG)
            ; // good, supported types
        else {
            _err = true;
            _errMsg = "Unsupported catalog type:" + _catalogType;
            _resultsV = null;
            return;
        }

        // Subtype values repeat across catalog types (key-value 0, station list 1), so the checks
        // below come down to ft being 0 or 1; for example, a HIGH_LOW_TIDE key ending in .stn
        // gives 1 and picks the station parser.
        int ft = catInst.getCatalogFileType(_countryCode, _catalogType, _key);
        _catalogFileType = ft;

        if (ft == WeatherDb.HIGH_LOW_TIDE_CATALOG_KEY_VALUE_SUBTYPE 
                    || ft == WeatherDb.ACTIVE_CURRENTS_CATALOG_KEY_VALUE_SUBTYPE
                    || ft == WeatherDb.TIDAL_CURRENTS_CATALOG_KEY_VALUE_SUBTYPE) {
    
            _kvfp = new KeyValueFileParser(fileUrl, this);
            _kvfp.execute();
        } else if ((ft == WeatherDb.HIGH_LOW_TIDE_CATALOG_STATIONLIST_SUBTYPE) 
                	|| (ft == WeatherDb.ACTIVE_CURRENTS_CATALOG_STATIONLIST_SUBTYPE)
                    || (ft == WeatherDb.TIDAL_CURRENTS_CATALOG_STATIONLIST_SUBTYPE)) {
            _rmtp = new StationTableParser(fileUrl, this, _catalogType);
            _rmtp.execute();
        } else {
            // Reached when the subtype lookup returns -1; the listener then gets a null results
            // vector with the error set.
            _err = true;
            _errMsg = "Unsupported catalog file type:" + ft + "  for catalog type " + _catalogType; 
            _resultsV = null;
            return;
        }

    }

    public void keyValueFileParsed(Vector keyValuePairsV, boolean err, String errStr) {
        // Both parser callbacks overwrite all three result fields, so the parser's error state
        // replaces the initial no-error values.
        _err = err;
        _errMsg = errStr;
        _resultsV = keyValuePairsV;
    }

    public void stationTableFileParsed(Vector objV, boolean err, String errStr) {
        _err = err;
        _errMsg = errStr;
        _resultsV = objV;
    }

    public void execute() {
        try {
            loadFile();
            if (getCancelled() == false && _listener != null) {
                _listener.weatherCatalogParsed(_countryCode, _catalogType, _key,
                                                _catalogFileType, _resultsV, _err, _errMsg);
            }
        } catch (Exception ex) {
            // An exception thrown inside the listener's first call also lands here, so the
            // listener can be called a second time, now with the error; the exception text is
            // appended to any message already set.
            _resultsV = null;
            _err = true;
            _errMsg += ex.toString();
            if (getCancelled() == false && _listener != null) {
                _listener.weatherCatalogParsed(_countryCode, _catalogType, _key,
                                                _catalogFileType, _resultsV, _err, _errMsg);
            }
        }
    }

    public void run() {
       execute();
    }

    
}
