/*
 * Adapts a PoiCollection for a list: each row shows a point's name above a location line formatted
 * by the shared preferences instance, with an empty icon. The collection is supplied after
 * construction through init; until then the adapter reports no rows and any row it builds stays
 * blank.
 */
package milator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import milator.map.PoiDrawInfo;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.storage.TrackStorePreferences;

public class PoiAdapter extends BaseAdapter {
	private PoiCollection _poiCollection;	
    private LayoutInflater mInflater;
    private PoiDrawInfo _poiDrawInfo;
    private Context mContext;
    private TrackStorePreferences _prefs;
    
    public PoiAdapter(Context context) {
    	mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	mContext = context;
    	_poiDrawInfo = null;
    	_poiCollection = null;
    	_prefs = TrackStorePreferences.getInstance();
    }
    
    public void init(PoiCollection poiCollection)
    {
    	_poiCollection = poiCollection;
    }

    public int getCount() {
    	// Zero rows while no collection is set, so a list can be attached before init.
    	return (_poiCollection != null)?_poiCollection.getSize():0;
    }

    public Object getItem(int position) {
    	// A missing collection or an out-of-range position gives null instead of throwing.
    	if ((_poiCollection != null) && (position >= 0) && (position < _poiCollection.getSize())) {
    		return _poiCollection.elementAt(position);
    	} else {
    		// Just return -- this should never happen
    		return null;
    	}
    }

    public long getItemId(int position) {
        // Ids are the positions, so an item's id changes after sort.
        return position;
    }
        
    public View getView(int position, View convertView, ViewGroup parent) {
    	RelativeLayout entry;
        
        // A recycled row is reused as is; every text and the icon are set below, so nothing stale
        // carries over.
        if (convertView == null) {
            entry = (RelativeLayout) mInflater.inflate(R.layout.poi_entry, parent, false);
        } else {
        	entry = (RelativeLayout) convertView;
        }
    	
        TextView topLineView = (TextView)(entry.findViewById(R.id.topLeft));
        TextView secondLine = (TextView)(entry.findViewById(R.id.secondLine));
        
        String fl = "";
        String sl = "";
        // Resource 0 sets no drawable, which also clears an icon left on a recycled row.
        int resid = 0;
        
        if (_poiCollection != null) {
        	Poi poi = _poiCollection.elementAt(position);
        	if (poi != null) {
        		fl = poi.getName();
        		float lat = poi.getLatitude();
        		float lon = poi.getLongitude();
        		float alt = poi.getAltitude();
        		// Latitude, longitude and altitude are formatted together by the shared
        		// preferences instance.
        		sl = _prefs.getLocationString(lat, lon, alt);
        	}
        }
        
        topLineView.setText(fl);
        secondLine.setText(sl);
        
        ImageView rightIcon = (ImageView)(entry.findViewById(R.id.rightIcon));
        rightIcon.setImageResource(resid);
        
        return entry;
    }
	
	public PoiCollection getPoiCollection() {
		return _poiCollection;
	}
	
	/**
	 * Asks the collection to sort; no change notification is sent from here.
	 */
	public void sort() {
		if (_poiCollection != null) {
			_poiCollection.sort();
		}
	}
}
