/*
 * Builds a chart search panel with a text box and a search button, and both of them start
 * handleSearch. Text that is empty after trimming opens an info dialog. Any other text hides the
 * keyboard and starts a SearchQuadUtil using the map's current centre and zoom. Results come back
 * through onSuccesfulSearch and are handed to the navigator to add to the map.
 */
package milator.mbglintf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mapbox.mapboxgl.geometry.LatLng;
import com.mapbox.mapboxgl.views.MapView;

import java.util.Vector;

import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;
import milator.view.SearchQuadUtil;

class SearchChartsViewBuilder implements SearchQuadUtil.SearchQuadUtilListener{
    private View _topView;
    private EditText _inputTextBox;
    private TrackListScreenNavigator _navigator;

	public SearchChartsViewBuilder(TrackListScreenNavigator navigator){
		_navigator = navigator;
        MapViewLayout mlv = _navigator.getContainerMapView();
        LayoutInflater inflater = (LayoutInflater)mlv.getContext().getSystemService
					(Context.LAYOUT_INFLATER_SERVICE);
	    // Inflated with no parent, so a caller must attach the view from getView().
	    View view = inflater.inflate(R.layout.search_maps_view, null);
	    _topView = view;
	    
        _inputTextBox = (EditText)_topView.findViewById(R.id.searchstring);
        
        // Any editor action, whatever its actionId, starts a search. Returning true consumes the
        // event.
        _inputTextBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                handleSearch();
                return true;
            }
        });
       	Button button = (Button)_topView.findViewById(R.id.search);
       	button.setOnClickListener(_searchButtonClickListener);	    
	}
	
	void buildView(){
		
	}
	
	View getView(){
		return _topView;
	}
	
	/**
	 * Any exception is swallowed, so a failure to hide the keyboard never stops the search.
	 */
	private void hideVirtualKeyBoard(){
		try{
			MapViewLayout mlv = _navigator.getContainerMapView();
			InputMethodManager imm = (InputMethodManager)mlv.getContext().getSystemService(
				    Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(_inputTextBox.getWindowToken(), 0);
		}catch(Exception ex){
			
		}
	}
    
    private void handleSearch(){
        // Whitespace-only input counts as empty. For example, "   " trims to "" and shows the
        // dialog instead of searching.
        String fname = _inputTextBox.getText().toString();
        boolean emptySearch = true;
        if (fname != null){
            fname = fname.trim();
            if (!fname.equals(""))
                emptySearch = false;
        }
        MapViewLayout mlv = _navigator.getContainerMapView();
        // The map's context must be an ActivityWithBuiltInDialogs. Dialog id 1 shows the info
        // dialog prepared just before it.
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)mlv.getContext();
        if (emptySearch){
            String title = "Invalid search text";
            String message = "Please enter a valid map or feature name to search.";
            activity.prepareInfoDialog(title, message, null);
            int dialogID = 1;
            activity.showDialog(dialogID);
        }else{
        	hideVirtualKeyBoard();
            
            MapView mapView = mlv._mapView;
            // The search is anchored at the current camera centre and zoom level rather than at
            // the user's location.
            LatLng pos = mapView.getCenterCoordinate();
            double longitude = pos.getLongitude();
            double latitude = pos.getLatitude();
            double zoom = mapView.getZoomLevel();
            SearchQuadUtil squtil = new SearchQuadUtil(latitude, longitude, zoom, fname, activity, this);
            squtil.execute();
        }
    }
    
    /**
     * Instance field initializers run before the constructor body, so this listener already exists
     * when the constructor attaches it.
     */
    private View.OnClickListener _searchButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleSearch();
        }
    };
	
	// SearchQuadUtilListener
	public void onSuccesfulSearch(Vector searchResultsV){
		// The result vector is passed to the navigator unchanged.
		_navigator.addChartSearchResultsToMap(searchResultsV);
	}
}
