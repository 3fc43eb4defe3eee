/*
 * Builds the nearby-features panel once: a list inside a frame, backed by a single
 * NearbyFeaturesAdapter, with a blank empty view shown while there are no rows. Each buildView
 * call hands a new query result to that adapter.
 */
package milator.mbglintf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxgl.views.FeaturesAtPoint;

import milator.view.R;

// to be initialized on the main thread
class NearbyFeaturesViewBuilder {

	private View _topView;
	private ListView _listView;
	private NearbyFeaturesAdapter _adapter;

	NearbyFeaturesViewBuilder(MapViewLayout mlv) {
		LayoutInflater inflater = (LayoutInflater) mlv.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
		_adapter = new NearbyFeaturesAdapter(mlv, inflater);
		
		_topView = inflater.inflate(R.layout.list_view_empty_in_frame, null);
		_listView = (ListView)_topView.findViewById(R.id.list);
		TextView emptyView = (TextView)_topView.findViewById(R.id.empty);
		emptyView.setText("");
		_listView.setEmptyView(emptyView);

		_listView.setAdapter(_adapter);
	}
	
	// can be run on the main thread only
    void buildView(FeaturesAtPoint fap) {
    	_adapter.setFeaturesAtPoint(fap);
    	// Setting the same adapter again makes the ListView drop its rows and query the adapter
    	// afresh, so the new result is displayed.
    	_listView.setAdapter(_adapter);
    }

	public View getView() {
		return _topView;
	}
}
