/*
 * Puts one marker per tide or current station on the map, chooses each icon by station type, and
 * opens that station's data screen when its marker is tapped. The station list is fixed at
 * construction. addUIElementsToMap builds the marker group and removeUIElementsFromMap drops it.
 * Every entry gets a marker in list order, so a tap's marker index is used directly as an index
 * into the list.
 */
package milator.mbglintf;

import com.mapbox.mapboxgl.views.MapView;
import com.mapbox.mapboxgl.views.MarkerTapListener;

import java.util.Enumeration;
import java.util.Vector;

import milator.marineweather.StationEntry;
import milator.util.ProjectionUtil;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.LaunchStationDataActivityUtil;

class StationEntryOverlayManager implements MarkerTapListener {
	
    /**
     * Native marker group handle; 0 means no group exists.
     */
    private long 					_markerGroup = 0;
    private MapViewLayout 			_mlv;
    private Vector					_results;
    
	StationEntryOverlayManager(MapViewLayout mlv, Vector results) {
		_mlv = mlv;
		_results = results;
		_markerGroup = 0;
	}
	
	void deallocObject() {
		removeExistingMarkerGroup();
	}
	
	private void removeExistingMarkerGroup() {
		if(_markerGroup!=0) {
			MapView mapView = _mlv._mapView;
			mapView.removeMarkerGroup(_markerGroup);
			_markerGroup = 0;
		}
	}
	
	/**
	 * Does nothing when the list is null. An existing group is cleared and refilled, so repeated
	 * calls replace the markers.
	 */
	private void addMarkersForStations() {
	    if (_results != null) {
            MapView mapView = _mlv._mapView;
            if(_markerGroup==0) {
                _markerGroup = mapView.makeAndAddMarkerGroup();
                mapView.markerGroupSetTapCallback(_markerGroup, this);
            }
            mapView.markerGroupClear(_markerGroup, false /*repaint*/);
            int zoom = 18;
            boolean mapRecenteredToFirstResult = false;
            for (Enumeration iter = _results.elements(); iter.hasMoreElements();) {
                StationEntry sr = (StationEntry)iter.nextElement();
                int type = sr.getType();
                float imageDensity;
                String urlForIcon;
                // station type: 0 high/low tide, 1 tidal current, 2 active current
                switch(type) {
                    case 1: {
                        urlForIcon = GetIconPaths.get_tidal_current_station_icon_path();
                        imageDensity = GetIconPaths.get_tidal_current_station_density();
                    }
                    break;
                    case 2: {
                        urlForIcon = GetIconPaths.get_active_current_station_icon_path();
                        imageDensity = GetIconPaths.get_active_current_station_density();
                    }
                    break;
                    case 0: {
                        urlForIcon = GetIconPaths.get_high_low_tide_station_icon_path();
                        imageDensity = GetIconPaths.get_high_low_tide_station_density();
                    }
                    break;
                    // Any other type falls back to the default icon, so both icon variables are
                    // always assigned before use.
                    default: {
                        urlForIcon = GetIconPaths.get_default_marker_icon_path();
                        imageDensity = GetIconPaths.get_default_marker_density();
                    }
                    break;
                }
                int mercxcenter = sr.getX();
                int mercycenter = sr.getY();
                // Only the first station recenters the map.
                if (!mapRecenteredToFirstResult) {
                    float[] lonlats = new float[2];
                    // Uses the same zoom as addMarker, so the recentered position matches the
                    // first marker.
                    ProjectionUtil.toLonLatPosition(mercxcenter, mercycenter, zoom, lonlats);
                    float longitude = lonlats[0];
                    float latitude = lonlats[1];
                    _mlv.moveMapToLonLat(longitude, latitude);
                    mapRecenteredToFirstResult = true;
                }
                mapView.addMarker(_markerGroup ,true, mercxcenter, mercycenter, zoom,
                        urlForIcon, false, MapView.BOTTOM_CENTER, imageDensity);			
            }
            mapView.markerGroupUpdateRenderingBucket(_markerGroup);
	    }
	}
	
	public void onMarkerClick(long markerGroupPtr, long markerPtr, int markerIndex) {
	    if(_results!=null) {
	    	int sz = _results.size();
	        // Indices outside the list are ignored.
	        if( markerIndex >= 0 && markerIndex < sz ) {
	            StationEntry resultClicked = (StationEntry)_results.elementAt(markerIndex);
	            showResults(resultClicked);
	        }
	    }
	}
	
	private void showResults(StationEntry sr) {
	    // The map's context must be an ActivityWithBuiltInDialogs, or this cast throws.
	    ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_mlv.getContext();
	    LaunchStationDataActivityUtil lsdu = new LaunchStationDataActivityUtil(activity, sr);
	    lsdu.execute();
	}
	
	void addUIElementsToMap() {
		addMarkersForStations();
	}
	
	void removeUIElementsFromMap() {
		deallocObject();
	}
}
