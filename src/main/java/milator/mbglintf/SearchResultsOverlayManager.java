/*
 * Shows chart search results on the map as tappable markers along with a search bar overlay, and
 * turns a marker tap into a chart download request for that one result. addUIElementsToMap stores
 * the result vector, builds the marker group from it and inflates the bar; removeUIElementsFromMap
 * takes both down. The stored vector and the marker group must stay in step, because a tap reports
 * only a marker index, which is mapped back through the stored vector. The map view, context and
 * every follow-up action come from the navigator passed in at construction.
 */
package milator.mbglintf;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mapbox.mapboxgl.views.MapView;
import com.mapbox.mapboxgl.views.MarkerTapListener;

import java.util.Enumeration;
import java.util.Vector;

import milator.network.SearchResult;
import milator.util.Polygon;
import milator.util.ProjectionUtil;
import milator.view.MapDownloadUtil;
import milator.view.R;

class SearchResultsOverlayManager implements MarkerTapListener {
	
    /**
     * Native handle of the marker group; 0 means none exists, and the add and remove paths check
     * it before acting.
     */
    private long 					_markerGroup = 0;
    private TrackListScreenNavigator _navigator;
    private View _searchView = null;
    /**
     * The results the markers were built from; read by the tap handler and by the list button.
     */
    Vector _currSearchResultsV = null;
    private Toast _helpToast = null;
	SearchResultsOverlayManager(TrackListScreenNavigator navigator) {
		_navigator = navigator;
		_markerGroup = 0;
	}
	
	void deallocObject() {
		removeExistingMarkerGroup();
	}
	
	private void removeExistingMarkerGroup() {
		if(_markerGroup!=0) {
			MapViewLayout mlv = _navigator.getContainerMapView();
			MapView mapView = mlv._mapView;
			mapView.removeMarkerGroup(_markerGroup);
			_markerGroup = 0;
		}
	}
	
	/**
	 * Reuses any existing marker group, registering this object as its tap listener only when the
	 * group is first created. Clearing it first means a second call replaces the old markers
	 * instead of stacking new ones on top.
	 */
	void addMarkersForResults(Vector searchResultsV) {
		MapViewLayout mlv = _navigator.getContainerMapView();
		MapView mapView = mlv._mapView;		
		if(_markerGroup==0) {
			_markerGroup = mapView.makeAndAddMarkerGroup();
			mapView.markerGroupSetTapCallback(_markerGroup, this);
		}
		// Cleared without a repaint; the rendering bucket is refreshed once at the end, after all
		// markers are in.
		mapView.markerGroupClear(_markerGroup, false /*repaint*/);
		int zoom = 17;
        boolean mapRecenteredToFirstResult = false;
		for (Enumeration iter = searchResultsV.elements(); iter.hasMoreElements();) {
			SearchResult sr = (SearchResult)iter.nextElement();

			Polygon polygon = sr.getPolygon();
	        // Results without a polygon get no marker; onMarkerClick counts only results with one.
	        boolean showResult = (polygon!=null);
	        if (!showResult) {
	            continue;
	        }
			int mercxcenter = polygon.getCentroidX();
			int mercycenter = polygon.getCentroidY();
            // Only the first result that has a polygon recenters the map, and it does so at that
            // polygon's centroid.
            if (!mapRecenteredToFirstResult) {
                float[] lonlats = new float[2];
                ProjectionUtil.toLonLatPosition(mercxcenter, mercycenter, 17, lonlats);
                float longitude = lonlats[0];
                float latitude = lonlats[1];
                mlv.moveMapToLonLat(longitude, latitude);
                mapRecenteredToFirstResult = true;
            }
			float imageDensity = GetIconPaths.get_search_result_density();
			String urlForIcon = GetIconPaths.get_search_result_icon_path();
			mapView.addMarker(_markerGroup ,true, mercxcenter, mercycenter, zoom,
					urlForIcon, false, MapView.BOTTOM_CENTER, imageDensity);			
		}
		mapView.markerGroupUpdateRenderingBucket(_markerGroup);
	}
	
	/**
	 * markerIndex counts only the results in _currSearchResultsV that have a polygon, matching the
	 * order in which markers were added.
	 */
	public void onMarkerClick(long markerGroupPtr, long markerPtr, int markerIndex) {
	    if(_currSearchResultsV!=null) {
	    	int sz = _currSearchResultsV.size();
	    	int pos = -1;
	    	// The polygon test comes first, so shown only counts results that got a marker.
	    	// Example: for results A (polygon), B (none), C (polygon) and markerIndex 1, A fails
	    	// the match and moves shown to 1, B is skipped, and C matches, so pos is 2.
	    	for (int i = 0, shown = 0; i < sz && pos < 0; i++) {
	    		if (((SearchResult)_currSearchResultsV.elementAt(i)).getPolygon() != null && shown++ == markerIndex) {
	    			pos = i;
	    		}
	    	}
	        if( pos >= 0 ) {
	            SearchResult resultClicked = (SearchResult)_currSearchResultsV.elementAt(pos);
	            // The download step takes a vector, so the single tapped result is wrapped in a
	            // new one-element vector.
	            Vector searchResultsV = new Vector();
	            searchResultsV.addElement(resultClicked);
	            Vector keyNamePairV = MapDownloadUtil.SearchResultsVToKeyNamePairV(searchResultsV, true);
	            _navigator.downloadSelectedChartsClicked(keyNamePairV);
	        }
	    }
	}
	
	/**
	 * Inflates the search overlay, puts it on top of the map view at full width and wires its
	 * three buttons; each button also shows a help toast on a long press.
	 */
	private void addSearchBar() {
		MapViewLayout mlv = _navigator.getContainerMapView();
        LayoutInflater inflater = (LayoutInflater)mlv.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        View view = (View)inflater.inflate(R.layout.search_overlay, null);
        mlv.addViewOnTop(view, params);
        _searchView = view;
        
        View listAllButton = view.findViewById(R.id.viewaslist);
        listAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAsList();
            }
        });
        listAllButton.setOnLongClickListener(new HelpLongClickListener("Results List"));
        
        Button researchButton = (Button)view.findViewById(R.id.research);
        researchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                runSearchAgain();
            }
        });
        researchButton.setOnLongClickListener(new HelpLongClickListener("Search Again"));
        
        View cancelButton = view.findViewById(R.id.cancel_search_mode);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelSearchCharts();
            }
        });
        cancelButton.setOnLongClickListener(new HelpLongClickListener("Cancel Search"));
	}
	
    private void showAsList() {
        if(_currSearchResultsV!=null) {
            _navigator.showSearchResultsAsList(_currSearchResultsV);
        }
    }
    
    private void cancelSearchCharts() {
        _navigator.removeChartSearchResultsFromMap();
    }
    
    private void runSearchAgain() {
        _navigator.searchChartsAction();
    }
    
	/**
	 * Removes only the view that addSearchBar stored, and does nothing when no bar is shown.
	 */
	private void removeSearchBar() {
		if(_searchView!=null) {
			MapViewLayout mlv = _navigator.getContainerMapView();
			mlv.removeViewFromTop(_searchView);
			_searchView = null;
		}
	}
	
	/**
	 * The vector is stored before the markers are built, so later tap indices resolve against the
	 * same list the markers came from.
	 */
	void addUIElementsToMap(Vector searchResultsV) {
	    _currSearchResultsV = searchResultsV;
		addMarkersForResults(searchResultsV);
		addSearchBar();
	}
	
	/**
	 * Drops the marker group and the bar; the stored result vector is kept.
	 */
	void removeUIElementsFromMap() {
		deallocObject();
		removeSearchBar();
	}

    /**
     * One toast is created on first use and then reused, with its text replaced on each call.
     */
    private Toast getHelpToast(String message) {
        if (_helpToast == null) {
            _helpToast = Toast.makeText(_navigator.getContext(), "", Toast.LENGTH_SHORT);
            _helpToast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
        }
        _helpToast.setText(message);

        return _helpToast;
    }
    
    class HelpLongClickListener implements View.OnLongClickListener {
        private String _messageOnLongClick;
        HelpLongClickListener(String message) {
            _messageOnLongClick = message;
        }
        public boolean onLongClick(View v) {
            Toast toast = getHelpToast(_messageOnLongClick);
            toast.show();
            // Returning true consumes the long press, so the button's click handler does not also
            // run.
            return true;
        }
    }

}
