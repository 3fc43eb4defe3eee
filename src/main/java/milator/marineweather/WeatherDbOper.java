/*
 * Runs one favorite-station operation, chosen by an operator code, against the WeatherDb singleton
 * and reports the outcome to a WeatherDbOperListener; run lets it execute on a thread. For add and
 * remove, the station entry must be set through the matching setArgs method before execute.
 * Loading puts the collection in _result when the favorites file exists. Add and remove put it
 * there only when the collection actually changed and was saved; otherwise _result stays null.
 * cancel only stops the listener call, not the load or save.
 */
package milator.marineweather;

import milator.util.Cancellable;

public class WeatherDbOper implements Cancellable, Runnable {

    public static interface WeatherDbOperListener {
        public void weatherDbOperResult(int operator,
                                        boolean err,
                                        String errMsg,
                                        Object result);
    }
    
    /**
     * Operator codes checked by executeBody; any other value does nothing and reports no error and
     * a null result.
     */
    public static final int LOAD_FAVORITE_STATIONS      = 0;
    public static final int ADD_FAVORITE_AND_SAVE       = 1;
    public static final int REMOVE_FAVORITE_AND_SAVE    = 2;
    
    private int _operator;
    private WeatherDbOperListener _listener;
    StationEntry _stationEntry;
    FavoriteStationCollection _collection;
    private boolean _err;
    private String _errMsg;
    private boolean _cancelled;
    private Object _result;
    private HighLowTidePredictionContainer _tidalData;
    private String _stationid;
    
    public WeatherDbOper(int operator,
                         WeatherDbOperListener listener) {
        _operator = operator;
        _listener = listener;

        _stationEntry = null;
        _collection  = null;
        _err = false;
        _errMsg = "";
        _cancelled = false;
        _result = null;
        _tidalData = null;
        _stationid = "";
    }

    /**
     * Both setters store the same field; only the add and remove operations read it.
     */
    public void setArgsAddStationAndSave(StationEntry stationEntry)  {
        _stationEntry = stationEntry;
    }

    public void setArgsRemoveStationAndSave(StationEntry stationEntry)  {
        _stationEntry = stationEntry;
    }
    
    public void cancel() {
        _cancelled = true;
    }
    
    public boolean getCancelled() {
        return _cancelled;
    }

    
    private void loadFavoriteStations() {
        try {
            WeatherDb weatherDb = WeatherDb.getInstance();
            
            // Without a favorites file the result stays null and no error is reported.
            if (weatherDb.hasFavoriteStations()) {
                FavoriteStationCollection collection = weatherDb.loadFavorites();
                _result = collection;
            }

        } catch (Exception ex) {
            _err = true;
            _errMsg = ex.toString();
        }
    }

    private void addStationAndSave() {
        try {
            WeatherDb weatherDb = WeatherDb.getInstance();
            
            FavoriteStationCollection collection = null;
            if (weatherDb.hasFavoriteStations()) {
                collection = weatherDb.loadFavorites();
            }
            // A missing favorites file gives a fresh collection from the factory, so the first add
            // creates the file.
            if (collection == null) {
                collection = weatherDb.makeFavoriteStationCollection();
            }
            if (_stationEntry != null) {
                boolean actuallyAdded = collection.addStation(_stationEntry);
                // When addStation returns false nothing is saved and the result stays null,
                // without an error.
                if (actuallyAdded) {
                    weatherDb.saveFavorites(collection);
                    _result = collection;
                }
            }

        } catch (Exception ex) {
            _err = true;
            _errMsg = ex.toString();
        }
    }

    private void removeStationAndSave() {
        try {
            WeatherDb weatherDb = WeatherDb.getInstance();
            
            FavoriteStationCollection collection = null;
            // With no file or no entry there is nothing to remove, and the result stays null
            // without an error.
            if (weatherDb.hasFavoriteStations() && (_stationEntry != null)) {
                collection = weatherDb.loadFavorites();
            }

            if (collection != null) {
                boolean actuallyRemoved = collection.removeStation(_stationEntry);
                if (actuallyRemoved) {
                    weatherDb.saveFavorites(collection);
                    _result = collection;
                }
            }

        } catch (Exception ex) {
            _err = true;
            _errMsg = ex.toString();
        }
    }
    
    
    private void executeBody() {
        if (_operator == LOAD_FAVORITE_STATIONS) {
            loadFavoriteStations();
        } else if (_operator == ADD_FAVORITE_AND_SAVE) {
            addStationAndSave();
        } else if (_operator == REMOVE_FAVORITE_AND_SAVE) {
            removeStationAndSave();
        }
    }
    
    public void execute() {
        try {
            executeBody();
            if (getCancelled() == false && _listener != null) {
                _listener.weatherDbOperResult(_operator,
                                            _err,
                                            _errMsg,
                                            _result);
            }
        } catch (Exception ex) {
            // Each body method catches its own exceptions, so this handler is reached by an
            // exception from the listener's first call, after which the listener is called again
            // with the error appended.
            if (getCancelled() == false && _listener != null) {
                _err = true;
                _errMsg += ex.toString();                
                _listener.weatherDbOperResult(_operator,
                                            _err,
                                            _errMsg,
                                            _result);
            }
        }
    }

    public void run() {
       execute();
    }

}
