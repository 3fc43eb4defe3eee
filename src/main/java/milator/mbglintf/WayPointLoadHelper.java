/*
 * Loads a waypoint collection and shows it either as a list or on the map with the last waypoint
 * selected. A cached collection with a matching key is reused directly. Otherwise a cancellable
 * loader runs on a new thread behind a progress dialog and reports back through poiDbOperResult,
 * which hands the result to the UI thread. Both paths end in validPoiCollectionAvailable, which
 * reads the view mode stored by viewWayPointAction. The map view's context must be a
 * TrackNavigatorActivity, because it is cast to that and to its dialog base class.
 */
package milator.mbglintf;

import android.app.Activity;

import milator.map.PoiDrawInfo;
import milator.pois.CancellablePoiDbOper;
import milator.pois.CancellablePoiDbOperListener;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.view.ActivityWithBuiltInDialogs;

class WayPointLoadHelper implements   CancellablePoiDbOperListener{
    private static final int ZOOM_LEVEL_FOR_VIEW_POIS = 20;
    private TrackListScreenNavigator _trackNavigator;
    private MapViewLayout _mlv;
    private PoiDrawInfo _poiDrawInfo = null;
    /**
     * Read when the collection arrives; any value other than ShowWaypointsOnMap, including
     * WayPointViewModeNone, shows the list.
     */
    private int _waypointViewMode=ShowWaypointsAsList;
    
    WayPointLoadHelper(TrackListScreenNavigator trackNavigator, MapViewLayout mlv) {
        _trackNavigator = trackNavigator;
        _mlv = mlv;
    }
    
    public static final int WayPointViewModeNone = -1; 
    public static final int ShowWaypointsAsList = 0;
    public static final int ShowWaypointsOnMap = 1;

    /**
     * Created on first use and kept for the life of this helper.
     */
    public PoiDrawInfo getPoiDrawInfo() {
        if(_poiDrawInfo==null) {
            _poiDrawInfo = new PoiDrawInfo();
        }
        return _poiDrawInfo;
    }
    
    /**
     * Returns the current collection only if its key matches the request and PoiDb still reports
     * it as cached; otherwise returns null. A null URL matches only a collection whose key is also
     * null, and a non-null URL needs an equal key. Example: current key null, request null, still
     * cached gives reuse; current key null, request a URL gives null.
     */
    private PoiCollection canReuseWayPointPois(String poiFileUrl)
    {
        PoiDrawInfo poiDrawInfo = getPoiDrawInfo();
        PoiCollection poic = poiDrawInfo.getPoiCollection();
        if (poic != null) {
            if (poiFileUrl == null) {
               // if first POI collection is not original set, cannot reuse
               if (poic.getKey() != null) {
                  return null; 
               }
            } else {
               String currKey = poic.getKey();
               if (currKey == null || !currKey.equals(poiFileUrl)) {
                   // if poiFileUrl provided, but the poi is associated with different key, discard
                   return null;
               }
            }
            PoiDb poiDb = PoiDb.getInstance();
            boolean isCached = poiDb.isCachedPoiCollection(poic);
            if (!isCached) {
                poic = null;
            }
        }
        return poic;
    }
    
    public void viewWayPointAction(String poiFileUrl, int waypointViewMode)
    {
        // Stored before loading starts because validPoiCollectionAvailable reads it, and on the
        // load path that happens later on the UI thread.
        _waypointViewMode = waypointViewMode;
        PoiCollection poiCollection = canReuseWayPointPois(poiFileUrl);
        if (poiCollection != null) {
            validPoiCollectionAvailable(poiCollection);
        } else {
            // Dialog 0 is the progress dialog that PostDbOper dismisses.
            CancellablePoiDbOper oper = new CancellablePoiDbOper(this, 0);
            oper.setZoomForPoi(ZOOM_LEVEL_FOR_VIEW_POIS);
            oper.setPoiFileUrl(poiFileUrl);
            String title = "Loading WayPoints.";
            String mesg = "Please wait while the WayPoints are loaded....";
            ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_mlv.getContext();
            activity.prepareCancellableDialog(title, mesg, oper);
            activity.showDialog(0);
            Thread thr = new Thread(oper);
            thr.start(); 
        }
    }
    public void poiDbOperResult(final int operator, final String poiFileName,
            final PoiCollection poiCollection, final boolean err, final String mesg) {
        Activity activity = (Activity)_mlv.getContext();
        // The loader calls this from its worker thread, so the UI work is posted to the UI thread.
        activity.runOnUiThread(new Runnable()	{
            public void run() 
            {
                PostDbOper(operator, poiFileName, poiCollection, err, mesg);
            }
        });
    }
    private void PostDbOper(int operator, String poiFileName,
            PoiCollection poiCollection, boolean err, String mesg)
    {
        // Any exception from dismissing is ignored, so the result is still handled.
        try {
            ((ActivityWithBuiltInDialogs)_mlv.getContext()).dismissDialog(0);
        } catch (Exception e) {}
        // A result with operator 3 only closes the progress dialog.
        if (operator != 3) {
            if (err) {
                String title = "Waypoints load Error";
                String msg = "Error loading Waypoints: "+mesg;
                ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_mlv.getContext();
                activity.prepareInfoDialog(title, msg, null);
                activity.showDialog(1);
            } else {
                validPoiCollectionAvailable(poiCollection);
            }
        }
    }
    private void validPoiCollectionAvailable(PoiCollection poiCollection) {
        TrackNavigatorActivity activity = (TrackNavigatorActivity)_mlv.getContext();
        int size = poiCollection.getSize();

        if (size == 0) {
                String title = "No Way Points.";
                String msg = "You have not created any Way Points.";
                activity.prepareInfoDialog(title, msg, null);
                activity.showDialog(1);
        } else {
            _mlv.showFlatPOIsAction(poiCollection);
            // The collection is handed to the map view in both modes; map mode also selects the
            // last waypoint, at index size - 1.
            if (_waypointViewMode == ShowWaypointsOnMap) {
                Poi lastPoi = poiCollection.elementAt(size - 1);
                PoiIteratorOverlayViewController poiIter = _mlv.getFlatPoiListIterController();
                poiIter.setSelectedPoi(lastPoi, size - 1);
            } else {
                _trackNavigator.showFlatPoiListView(poiCollection);
            }
        }
    }
}
