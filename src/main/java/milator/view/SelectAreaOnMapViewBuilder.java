/*
 * Lets the user drag a resizable rectangle over the map, search for charts overlapping it, then
 * view, list or download the results. prepareForSelection builds the rectangle and a top button
 * bar once and only re-shows them afterwards. It must run before doneWithSelection or any result
 * display, because those use the views it creates. The view-overlapping button converts the
 * rectangle corners to latitude and longitude and rejects areas that are too large. Otherwise it
 * starts a SearchQuadUtil, whose callback passes results through buildView to the inherited
 * overlay drawing, map recentering and button visibility.
 */
package milator.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Enumeration;
import java.util.Vector;

import milator.grid.GridPosition;
import milator.grid.WGS84Position;
import milator.map.CanvasPoint;
import milator.network.SearchResult;
import milator.storage.DeviceContext;
import milator.util.Pair;
import milator.util.Polygon;

public class SelectAreaOnMapViewBuilder extends SearchResultsOverlayLayer implements SearchQuadUtil.SearchQuadUtilListener {
	/**
	 * Limit on latitude extent times longitude extent in degrees; because the check uses >=, an 8
	 * by 8 degree area (64) is already rejected while 8 by 7.9 passes.
	 */
	private static final float MAX_AREA_IN_LOTLAT = 64.0F;

	private View _topView, _listAllButton, _downloadAllButton;
	private int  _4tmpints[] = new int[4];
	private MapViewLayout _mlv;

	private SearchQuadUtil _snqu; 
	/**
	 * Keeps this overlay from being registered with the map view more than once.
	 */
	private boolean _layerAddedToMapView;
	
	private ResizableRectangle _rr; // The rectangle on the map used for selecting area
	private Toast _helpToast;
	private View _viewOverlappingCharts;
	
	public SelectAreaOnMapViewBuilder(ActivityWithBuiltInDialogs activity, MapViewLayout mlv, TrackListScreenNavigator tnavig) {
		super(activity, tnavig);
		_snqu = null;
		_helpToast = null;
		_layerAddedToMapView = false;
		_mlv = mlv;
		_rr = null;
		_viewOverlappingCharts = null;
	}
	
	public void prepareForSelection() {
		// Converts 50 density-independent units to pixels, e.g. 75 pixels at a scale factor of
		// 1.5.
		int w = (int)(50.0F*DeviceContext.getDensityScaleFactor());
		int h = (int)(50.0F*DeviceContext.getDensityScaleFactor());
		
		// Views are created and attached only on the first call; later calls reset the rectangle
		// size and make the existing views visible again.
		if (_rr == null) {
			ResizableRectangle rr = new ResizableRectangle(_mlv.getContext(), w, h);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			_mlv.addView(rr, layoutParams);
			_rr = rr;
			LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.select_area_on_map, null);
			
			_viewOverlappingCharts = (Button)view.findViewById(R.id.viewoverlapping);
			_viewOverlappingCharts.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					showOverlappingCharts(); 
				}
			});
			_viewOverlappingCharts.setOnLongClickListener(new HelpLongClickListener("View Overlapping Charts"));
			
			_downloadAllButton = view.findViewById(R.id.download);
			_downloadAllButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { downloadAllCharts(); }
			});
			_downloadAllButton.setOnLongClickListener(new HelpLongClickListener("Download All Charts"));

			_listAllButton = view.findViewById(R.id.viewaslist);
			_listAllButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { showAsList(); }
			});
			_listAllButton.setOnLongClickListener(new HelpLongClickListener("Results List"));
			
			_topView = view;

			RelativeLayout.LayoutParams blayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			blayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			blayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			_mlv.addView(_topView, blayoutParams);
		}
		else {
			_rr.setWidthHeight(w, h);
			_rr.setVisibility(View.VISIBLE);
			_topView.setVisibility(View.VISIBLE);
		}
		
		
		// Starts with no results, which hides the list and download buttons until a search
		// succeeds.
		buildView(null);
	}
	
	public void doneWithSelection() {
		_rr.setVisibility(View.GONE);
		_topView.setVisibility(View.GONE);
	}
	
	private void showOverlappingCharts() {
		if (_rr != null) {
			_rr.getBoundingPixelCoordinates(_4tmpints);
			// The corners are filled in the order top-left x, top-left y, bottom-right x,
			// bottom-right y, and each is then converted to WGS84 degrees.
			int tx = _4tmpints[0], ty = _4tmpints[1], bx = _4tmpints[2], by = _4tmpints[3];
			GridPosition pos = _mlv.getLatLonFromPixel(tx, ty);

			WGS84Position topLeft = pos.getAsWGS84Position();
			float tllon =  (float)topLeft.longitude;
	    	float tllat =  (float)topLeft.latitude;

	    	WGS84Position bottomRight = _mlv.getLatLonFromPixel(bx, by).getAsWGS84Position();
	    	float brlon = (float)bottomRight.longitude;
	    	float brlat = (float)bottomRight.latitude;
			
			// Absolute differences keep the extents positive whichever corner holds the larger
			// value; 3 degrees of latitude by 5 of longitude gives 15, well under the limit.
			float latextent = Math.abs(brlat - tllat);
			float lonextent = Math.abs(brlon - tllon);
			if (latextent * lonextent >= MAX_AREA_IN_LOTLAT) {
		    	final String title = "Too large area selected";
		    	final String message = "You have selected too large an area. Please select a smaller area. You can zoom in more closely to select your area of interest.";
		    	_activity.prepareInfoDialog(title, message, null);
		    	_activity.showDialog(1);				
			}
			else {
				showChartsOverlappingWithRect(tllon, tllat, brlon, brlat);
			}
		}
	}
    
    private void showChartsOverlappingWithRect(float tllon, float tllat, float brlon, float brlat) {
    	// Each request creates a new SearchQuadUtil, held in _snqu so cancelBackgroundThreads can
    	// pause it; results come back through onSuccesfulSearch.
    	_snqu = new SearchQuadUtil(tllon, tllat, brlon, brlat, _activity, this);
        _snqu.execute();
    }
    
    @Override
	public void onSuccesfulSearch(Vector searchResultsV) {
    	buildView(searchResultsV);
    	// Forgetting the finished search leaves cancelBackgroundThreads nothing to pause.
    	_snqu = null;
	}

	private void downloadAllCharts() {
    	Vector searchResultsV = getSearchResults();
    	if (searchResultsV != null) {
    		// Builds one Pair of map key and view name per result, in result order.
    		Vector keyNamePairV = new Vector();
			for (Enumeration iter = searchResultsV.elements(); iter.hasMoreElements(); ) {
				SearchResult sr = (SearchResult)iter.nextElement();
		        String mapKey = sr.getMapKey();
		        String viewName = sr.getViewName();
		        Pair pair = new Pair(mapKey, viewName);
		        keyNamePairV.addElement(pair);
			}
			_tnavig.downloadAllCharts(keyNamePairV, true, 15);
    	}
	}

	private void showAsList() {
    	Vector searchResultsV = getSearchResults();
    	if (searchResultsV != null) {
    		_tnavig.showSearchResultsAsList(searchResultsV);
    	}
	}

	private void viewResultsOnMap(Vector searchResultsV) {
		if (!_layerAddedToMapView) {
			_layerAddedToMapView = true;
			_mlv.addOverlayLayer(this);
		}
		// Results are stored before recentering so the redraw at the end draws them.
		setSearchResults(searchResultsV);
		
		// Recenters on the first result's polygon centroid at zoom 17, the zoom at which drawLayer
		// applies no shift, so the centroid needs no scaling.
		if (searchResultsV != null && searchResultsV.size() > 0) {
			SearchResult sr = (SearchResult)searchResultsV.elementAt(0);
			boolean hasGeometry = sr.hasGeometry();
			if (hasGeometry) {
				Polygon polygon = sr.getPolygon();
				int merccentx = polygon.getCentroidX();
				int merccenty = polygon.getCentroidY();
				CanvasPoint cp = new CanvasPoint (merccentx, merccenty);
				int zoom = 17;
				MyMapView mapView = _mlv._mapView;
				mapView.changeMapCenter(cp, zoom);
			}
		}
		_mlv.redrawLayer(this);
	}
	
    private void buildView(Vector searchResultsV) {	
		// An empty result list only shows a dialog and leaves earlier results and buttons as they
		// were. Null is handled differently: it clears results from the map and hides the buttons.
		if (searchResultsV != null && searchResultsV.size() == 0) {
	    	final String title = "No charts found";
	    	final String message = "No charts were found in the selected area. Please select a different area and retry.";
	    	_activity.prepareInfoDialog(title, message, null);
	    	_activity.showDialog(1);				
		}
		else {
			viewResultsOnMap(searchResultsV);
			setVisibility();
		}
	}
    
    private void setVisibility() {
		Vector searchResultsV = getSearchResults();

		if (searchResultsV == null || searchResultsV.size() == 0) {
			_listAllButton.setVisibility(View.GONE);
			_downloadAllButton.setVisibility(View.GONE);
		}
		else {
			_listAllButton.setVisibility(View.VISIBLE);
			_downloadAllButton.setVisibility(View.VISIBLE);
		}
	}
    
	public void cancelBackgroundThreads() {
		if (_snqu != null) {
			_snqu.OnActivityPause();
			_snqu = null;
		}
	}
	
	@Override
	public void clear() {
		// super.clear empties the Vector, then buildView(null) drops it, hides the buttons and
		// redraws the layer.
		super.clear();
		buildView(null);
	}
	
	/**
	 * A single Toast at the top right is reused for every help message; only its text is replaced.
	 */
	private Toast getHelpToast(String str) {
		if (_helpToast == null) {
	        _helpToast = Toast.makeText(_activity, "", Toast.LENGTH_SHORT);
	    	_helpToast.setGravity(Gravity.TOP|Gravity.RIGHT, 0, 0);
		}
    	_helpToast.setText(str);
		return _helpToast;
	}
	
    class HelpLongClickListener implements View.OnLongClickListener {
    	private String _messageOnLongClick;
    	HelpLongClickListener(String message) {
    		_messageOnLongClick = message;
    	}
		@Override
		public boolean onLongClick(View v) {
			Toast toast = getHelpToast(_messageOnLongClick);
	    	toast.show();
			// Returning true consumes the long press, so the button's normal click does not also
			// fire.
			return true;
		}
    }
}
