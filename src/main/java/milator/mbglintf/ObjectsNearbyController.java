/*
 * Handles a long touch on the map by placing a marker at the touched point and offering an Object
 * Query action. Choosing it runs the feature search on a new background thread with the stored
 * touch coordinates, then posts the result to the UI thread, where the track navigator presents
 * it. Any choice, including the cancel that an activity pause simulates, dismisses the dialog and
 * hides the marker, which is reused and moved on the next long touch.
 */
package milator.mbglintf;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.mapbox.mapboxgl.views.DoubleCoordAndInt;
import com.mapbox.mapboxgl.views.FeaturesAtPoint;
import com.mapbox.mapboxgl.views.MapView;

import milator.view.ActivityWithBuiltInDialogs;

class ObjectsNearbyController extends OverlayViewControllerDefaultImpl {

    private MapView _mapView;
    private MapViewLayout _mlv;
    
    /**
     * Zero means no marker group exists yet; the group and its single marker are created together
     * on the first long touch.
     */
    private long _markerGroup = 0L;
    private long _marker = 0L;
    
    /**
     * Last long-touch position in screen coordinates, written on the UI thread and read by the
     * query thread; -1 until the first touch.
     */
    private float _xclick = -1.0f;
    private float _yclick = -1.0f;
    
    public ObjectsNearbyController(MapViewLayout mlv) {
    	_mlv = mlv;
    	_mapView = mlv._mapView;
    	_markerGroup = 0L;
    	_marker = 0L;
    	_xclick = -1.0f;
    	_yclick = -1.0f;
    }
	
    private void deallocObject() {
        removeExistingMarkerGroup();
    }
    
    private void removeExistingMarkerGroup() {
        if (_markerGroup != 0L) {
        	_mapView.removeMarkerGroup(_markerGroup);
        	_markerGroup = 0L;
        }
    }
	
    void addOrMoveMarkerToPoint(float xclick, float yclick) {
            
        // The screen point is converted to mercator coordinates plus a zoom level, which both
        // adding and moving the marker take.
        DoubleCoordAndInt merccoords = _mapView.screenToMercator(xclick, yclick);
            
        double xmerc = merccoords.x;
        double ymerc = merccoords.y;
        int atzoom = merccoords.z;
            
        if (_markerGroup == 0L) {
            _markerGroup = _mapView.makeAndAddMarkerGroup();
                
            	float imageDensity = GetIconPaths.get_longtouch_for_object_query_density();
            	String urlOrText = GetIconPaths.get_longtouch_for_object_query_icon_path();
                _marker = _mapView.addMarker(_markerGroup, true, 
                                    xmerc, ymerc, atzoom, 
                                    urlOrText, true, MapView.BOTTOM_CENTER, imageDensity);
        }
        else {
        	_mapView.moveMarker(_markerGroup, _marker, xmerc, ymerc, atzoom, true);
        }
        // Visibility is switched on each time because closing the action sheet hides the group.
        _mapView.setMarkerGroupVisibility(_markerGroup, true);
    }
    
    private void runObjectQueryBody() {
    	
    	// This runs on the worker thread, so the result is not touched here; it is passed to the
    	// UI thread instead.
    	FeaturesAtPoint fap = _mapView.findNearbyFeatures(_xclick, _yclick);
    	
    	// dispatch the results to the main thread
    	Activity activity = (Activity) _mlv.getContext();
		activity.runOnUiThread(
				new Runnable() {
					public void run() {
						PostRunObjectQuery(fap);
					}
				}
				);
    }
    
    private void PostRunObjectQuery(final FeaturesAtPoint fap) {
    	TrackNavigatorActivity tna = (TrackNavigatorActivity)_mlv.getContext();
        TrackListScreenNavigator  tln = tna._trackNavigator;
        
    	tln.nearbyFeaturesAction(fap);
    }
    
    private void runObjectQuery() {

    	
    	Runnable r = new Runnable() {
    		public void run() {
    			runObjectQueryBody();
    		}
    	};
    	(new Thread(r)).start();
    }
	
	@Override
	public boolean handleLongTouch(float xclick, float yclick) {
		_xclick = xclick;
		_yclick = yclick;
		
		addOrMoveMarkerToPoint(xclick, yclick);
		showObjectsNearbyActionSheet();
		
		return true;
	}
	
	private void showObjectsNearbyActionSheet() {
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs) _mlv.getContext();
        
    	String[] actionsList = {"Object Query", "Cancel"};
        activity.prepareActionsListDialog(actionsList, "Object Query", _actionsListResponder);
        
        // 7 is the actions list dialog id
        activity.showDialog(7);
    }
	
	AdapterView.OnItemClickListener _actionsListResponder = new AdapterView.OnItemClickListener() {				
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			ListItemClickBody(position);
		}
	};

	/**
	 * Position 0 runs the query, and any other position, such as Cancel at 1, only closes the
	 * dialog; the marker is hidden either way.
	 */
	private void ListItemClickBody(int position) {
		ActivityWithBuiltInDialogs context = (ActivityWithBuiltInDialogs) _mlv.getContext();
		try {
			// Dismissing can throw when no dialog with this id has been shown, for example when a
			// pause arrives before the sheet was opened.
			context.dismissDialog(7);
		}
		catch (Exception e) {
			// ignore exception on dismissDialog
		}
		
		ActionClickResponse(position);
		
		if (_markerGroup != 0L) {
			_mapView.setMarkerGroupVisibility(_markerGroup, false);
		}
	}
	
	private void ActionClickResponse(int position) {
		switch (position) {
		case (0):
			runObjectQuery();
			break;
		}
	}

	void OnActivityPause() {
		ListItemClickBody(1); 	// a pause is handled like pressing the cancel button
	}
}
