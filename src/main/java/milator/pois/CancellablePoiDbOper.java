/*
 * Runs one point-of-interest database operation, chosen by an integer code at construction, and
 * reports its outcome to a listener. The caller first sets the inputs that operation needs through
 * the setters. Then run or execute dispatches through executeBody to a private worker, which
 * records failures in the shared error flag and message rather than throwing. Cancelling only sets
 * a flag that workers check between steps, and once it is set the listener is not called. Add and
 * export reload the collection from storage first, while edit, delete and save work on whatever
 * collection setPoiCollection supplied.
 */
package milator.pois;

import java.util.Enumeration;

import milator.storage.MapDb;
import milator.util.Cancellable;
import milator.view.MapViewParams;

public class CancellablePoiDbOper implements Cancellable, Runnable {
    /**
     * Operation codes passed to the constructor and echoed back as the oper argument of
     * poiDbOperResult; executeBody does nothing for any other value, and the listener then
     * receives the unchanged inputs.
     */
    public static final int LOAD = 0;
    public static final int SAVE = 1;
    public static final int ADD_POI_AND_SAVE = 2;
    public static final int LOAD_POIS_FOR_MAP = 3;
    public static final int EDIT_POI_NAME = 4;
    public static final int DELETE_POI_AND_SAVE = 5;
	public static final int EXPORT_WAY_POINTS_SDCARD = 6;

    private CancellablePoiDbOperListener _listener;
    private int _operator;
    private boolean _cancelled;
    /**
     * Error state shared by all workers and handed to the listener as is; an empty message with
     * _err false means nothing failed.
     */
    private boolean _err;
    private String _errMsg;

    private PoiCollection _poiCollection;
    private String _poiFileUrl;

    /**
     * Holds either the position of a POI to add or the map-view center to search, depending on
     * which setter ran; -1 and NaN are only the initial values.
     */
    private double _latitude;
    private double _longitude;
    private float _altitude;
    private int _poiType;
    private String _poiName;

    private String _mapKey;

    /**
     * Zoom given to PoiDb.preProcessPoisForView after every load; 13 unless setZoomForPoi changes
     * it.
     */
    private int _zoomForPoi;

    /**
     * -1 means no POI is selected, so edit changes nothing and delete removes nothing.
     */
    private int _poiIndexToEdit;

    public CancellablePoiDbOper(CancellablePoiDbOperListener listener, int operator) {
        _listener = listener;
        _operator = operator;
        _cancelled = false;
        _err = false;
        _errMsg = "";
        _poiCollection = null;
        _poiFileUrl = null;

        _latitude = -1;
        _longitude = -1;
        _altitude = Float.NaN;
        _poiType = -1;
        _poiName = "";

        _mapKey = "";

        _zoomForPoi = 13;

        _poiIndexToEdit = -1;
    }

    public void cancel() {
        _cancelled = true;
    }

    public void setPoiFileUrl(String poiFileUrl) {
        _poiFileUrl = poiFileUrl;
    }

    public void setPoiCollection(PoiCollection poiCollection) {
        _poiCollection = poiCollection;
    }

    public void setPoiToAdd(double latitude, double longitude, float altitude, int poiType, String poiName) {
        _latitude = latitude;
        _longitude = longitude;
        _altitude = altitude;
        _poiType = poiType;
        _poiName = poiName;
    }

    /**
     * The float center is widened into the double fields that findMap later reads.
     */
    public void setLoadMapPoisParams(String mapKey, float centerLatitude, float centerLongitude) {
        _mapKey = mapKey;
        _latitude = centerLatitude;
        _longitude = centerLongitude;
    }

    public void setZoomForPoi(int zoom) {
        _zoomForPoi = zoom;
    }

    /**
     * Shared by edit and delete; delete uses only the index, and newName goes into the same field
     * that add uses for the new POI's name.
     */
    public void setPoiEditInfo(int index, String newName) {
        _poiIndexToEdit = index;
        _poiName = newName;
    }

    public boolean getCancelled() {
        return _cancelled;
    }

    private void preprocessLoadedPois(PoiCollection poiCollection) {
        PoiDb.preProcessPoisForView(poiCollection, _zoomForPoi);
    }

    /**
     * A URL that is null or equal to the default waypoint file loads the default POIs; any other
     * URL loads that file. The result is preprocessed for _zoomForPoi and keyed by the requested
     * URL, so the key stays null in the null-URL case.
     */
    private void loadOperator() {
        try {
            PoiDb poiDb = PoiDb.getInstance();
            String defaultWayptUrl = poiDb.getDefaultPoiFileUrl();
            if ((_poiFileUrl != null) && (!_poiFileUrl.equals(defaultWayptUrl))) {
                _poiCollection = poiDb.loadPoisFromFile(_poiFileUrl, false);
            }
            else {
                _poiCollection = poiDb.loadDefaultPois();
            }
            if (_poiCollection != null) {
                preprocessLoadedPois(_poiCollection);
                _poiCollection.setKey(_poiFileUrl);
            }
        }
        catch (Exception ex) {
            _err = true;
            _errMsg = ex.toString();
        }
    }

    /**
     * A null URL writes to the default POI store, any other URL to that file; the collection
     * written is _poiCollection, set either by the caller or by a preceding load.
     */
    public void saveOperator() {
        try {
            PoiDb poiDb = PoiDb.getInstance();
            if (_poiFileUrl == null) {
                poiDb.saveDefaultPois(_poiCollection);
            }
            else {
                poiDb.savePoisToFile(_poiCollection, _poiFileUrl);
            }
        }
        catch (Exception ex) {
            _err = true;
            _errMsg = ex.toString();
        }
    }

    /**
     * Reloads the target file first, so the new POI is appended to the stored contents rather than
     * to any collection the caller passed in. The whole collection is then saved back to the same
     * URL.
     */
    private void addPoiAndSave() {
        try {
            loadOperator();
            if ((getCancelled()) || (_err)) {
                return;
            }
            if (getCancelled()) {
                return;
            }
            // Coordinates are narrowed from double to float for makePoi, while the altitude is
            // passed as given.
            Poi poi = _poiCollection.makePoi((float)_latitude, (float)_longitude, _altitude, _poiType, -1 /* don't care */);
            poi.setName(_poiName);
            _poiCollection.addPoi(poi);
            saveOperator();
        }
        catch (Exception ex) {
            _err = true;
            _errMsg = _errMsg + ex.toString();
        }
    }

    /**
     * Returns mapKey if its extent contains the center. Otherwise it returns the first other map,
     * in MapDb enumeration order, that contains the center. It returns null if no map does or if
     * the scan is cancelled. The scan skips mapKey because it was already tested.
     */
    private String findMap(String mapKey, double centerLatitude, double centerLongitude) {
        MapDb mapDb = MapDb.getInstance();
        MapViewParams params = mapDb.getMapViewParams(mapKey);
        if (params.insideMapExtent(centerLatitude, centerLongitude)) {
            return mapKey;
        }
        Enumeration mapKeys = mapDb.keys();
        boolean foundMap = false;
        while (mapKeys.hasMoreElements()) {
            if (getCancelled()) {
                return null;
            }
            String mapKey2 = (String)mapKeys.nextElement();
            if ((mapKey != null) && (mapKey2.equals(mapKey))) {
                continue;
            }
            MapViewParams mapViewParam = mapDb.getMapViewParams(mapKey2);
            if (mapViewParam.insideMapExtent(centerLatitude, centerLongitude)) {
                foundMap = true;
                mapKey = mapKey2;
                break;
            }
        }
        if (!foundMap) {
            mapKey = null;
        }
        return mapKey;
    }

    /**
     * Loads the POIs of the map that covers the view center, then preprocesses them, keys them by
     * that map and sorts them; having no covering map becomes a user-facing error message instead
     * of an exception.
     */
    private void loadPoisForAMap() {
        try {
            String mapContainingCenter = findMap(_mapKey, _latitude, _longitude);
            if (getCancelled()) {
                return;
            }
            if (mapContainingCenter == null) {
                _err = true;
                _errMsg = "Please scroll to an area for which you have a map";
            }
            else {
                PoiDb poiDb = PoiDb.getInstance();
                _poiCollection = poiDb.loadPoisForQuad(mapContainingCenter);
                if (_poiCollection != null) {
                    preprocessLoadedPois(_poiCollection);
                    _poiCollection.setKey(mapContainingCenter);
                    _poiCollection.sort();
                }
            }
        }
        catch (Exception ex) {
            _err = true;
            _errMsg = ex.toString();
        }
    }

    /**
     * Renames the POI in place in the supplied collection and saves. An out-of-range index leaves
     * everything untouched and saves nothing.
     */
    private void editPoiNameAndSave() {
        Poi poiToChange = null;
        try {
            if ((_poiIndexToEdit >= 0) && (_poiIndexToEdit < _poiCollection.getSize())) {
                poiToChange = _poiCollection.elementAt(_poiIndexToEdit);
            }
            if (poiToChange != null) {
                poiToChange.setName(_poiName);
                // A cancel here skips the save, but the in-memory name has already changed.
                if (getCancelled()) {
                    return;
                }
                saveOperator();
            }
        }
        catch (Exception ex) {
            _err = true;
            _errMsg = _errMsg + ex.toString();
        }
    }

    /**
     * Unlike edit, an out-of-range index still saves the unchanged collection unless the operation
     * was cancelled.
     */
    private void deletePoiAndSave() {
        try {
            if ((_poiIndexToEdit >= 0) && (_poiIndexToEdit < _poiCollection.getSize())) {
                _poiCollection.removeElementAt(_poiIndexToEdit);
            }
            if (getCancelled()) {
                return;
            }
            saveOperator();
        }
        catch (Exception ex) {
            _err = true;
            _errMsg = _errMsg + ex.toString();
        }
    }

    /**
     * Loads the selected file exactly as LOAD does, then writes the collection out through
     * PoiDb.saveAsWayPointGpx.
     */
    private void exportWayPointtoSdCard() {
    	try {
    		loadOperator();
    		if ((getCancelled()) || (_err)) {
    			return;
    		}
    		if (getCancelled()) {
    			return;
    		}
    		
    		PoiDb poiDb = PoiDb.getInstance();
    		poiDb.saveAsWayPointGpx(_poiCollection);
    	}
    	catch (Exception ex) {
    		_err = true;
    		_errMsg = _errMsg + ex.toString();
    	}    	
    }
    
    public void executeBody() {
        if (_operator == LOAD) {
            loadOperator();
        }
        else if (_operator == SAVE) {
            saveOperator();
        }
        else if (_operator == ADD_POI_AND_SAVE) {
            addPoiAndSave();
        }
        else if (_operator == LOAD_POIS_FOR_MAP) {
            loadPoisForAMap();
        }
        else if (_operator == EDIT_POI_NAME) {
            editPoiNameAndSave();
        }
        else if (_operator == DELETE_POI_AND_SAVE) {
            deletePoiAndSave();
        }
        else if (_operator == EXPORT_WAY_POINTS_SDCARD) {
        	exportWayPointtoSdCard();
        }        	
    }

    /**
     * A cancelled operation gets no callback at all, even for errors; otherwise the listener
     * receives the current inputs, the collection and the error state.
     */
    public void execute() {
        try {
            executeBody();

            if (!getCancelled()) {
                _listener.poiDbOperResult(_operator, _poiFileUrl, _poiCollection, _err, _errMsg);
            }
        }
        catch (Exception ex) {
            if (!getCancelled()) {
                _err = true;
                _errMsg = _errMsg + ex.toString();
                _listener.poiDbOperResult(_operator, _poiFileUrl, _poiCollection, _err, _errMsg);
            }
        }
    }

    /**
     * Lets the operation be given to a Thread; all of the work happens synchronously inside this
     * call.
     */
    public void run() {
        execute();
    }
}
