/*
 * Supplies list rows from MapDb as Pairs of (key, viewName). In map-view mode it lists the
 * downloaded maps sorted by view name, followed by an "Add Maps+" row. In track-view and
 * season-summary modes it lists the track directories. buildAdapter fills the list according to
 * the mode given to the constructor, and rebuilds it only when it is empty or its size differs
 * from MapDb's count. getView picks a plain or multiple-choice row layout according to setType.
 */
package milator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import milator.storage.MapDb;
import milator.util.Pair;

public class MapnameListAdapter extends BaseAdapter
{
    /**
     * Used as both key and view name of the last row in map-view mode, so callers can recognise
     * the row by comparing either element.
     */
    static public final String ADD_MAPS_STRING = "Add Maps+";
    private LayoutInflater mInflater;
    private Context mContext;
    private Vector _mapNamesV;
    /**
     * Fixed at construction and compared with the *_MODE values in buildAdapter. A value matching
     * none of them leaves the list unchanged.
     */
    private int _mode;
    
    public static int MAPVIEW_MODE = 0;
    public static int TRACKVIEW_MODE = 1;
    public static int SEASONSUMMARY_MODE = 2;
    /**
     * 2 selects the multiple-choice row layout in getView. Any other value selects the plain text
     * row.
     */
    private int _type;
    public void setType(int type) {
        _type = type;
    }
    
    public MapnameListAdapter(Context context, int mode) 
    {
        mInflater = (LayoutInflater)context.getSystemService
            (Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        _mapNamesV = new Vector();
        _mode = mode;
        _type = 0;
    }
    
    
    public void buildAdapter()
    {
        if (_mode == MAPVIEW_MODE)
        {
            populateListForMapView();
        }
        else if (_mode == TRACKVIEW_MODE)
        {
            populateListForTrackView();
        }
        else if (_mode == SEASONSUMMARY_MODE)
        {
            populateListForSeasonSummaryView();
        }
    }
    private void populateListForMapView()
    {
        MapDb mapDb = MapDb.getInstance();
        int currListSize = _mapNamesV.size();
        int numDownloadedMaps = mapDb.numDownloadedMaps();
        boolean rebuild = false;
        // After a rebuild, the list also holds the trailing "Add Maps+" row, so its size is
        // numDownloadedMaps + 1. With 3 maps, 4 != 3, so this condition is true on every call.
        if ((currListSize == 0) || (currListSize != numDownloadedMaps))
        {
            rebuild = true;        
        }
        if (rebuild)
        {
            _mapNamesV.removeAllElements();
            Enumeration mapKeys = mapDb.keys();
            while (mapKeys.hasMoreElements())
            {
                String mapKey = (String)mapKeys.nextElement();
                Pair props = mapDb.getMapProperties(mapKey);
                String viewName = (String)props.first;
                Pair keyViewNamePair = new Pair(mapKey, viewName);
                _mapNamesV.addElement(keyViewNamePair);
            }
            // Sorting happens before the extra row is appended, so "Add Maps+" stays last. The
            // order is by view name.
            Collections.sort(_mapNamesV, _keyValuePairCompartor);
            _mapNamesV.addElement(new Pair(ADD_MAPS_STRING, ADD_MAPS_STRING));
        }
    }
    private void populateListForTrackView()
    {
        MapDb mapDb = MapDb.getInstance();
        int currListSize = _mapNamesV.size();
        int numTrackDirs = mapDb.numTrackDirs();
        boolean rebuild = false;
        // Track mode adds no extra row, so the list is rebuilt only when it is empty or the number
        // of track directories changed.
        if ((currListSize == 0) || (currListSize != numTrackDirs))
        {
            rebuild = true;        
        }
        if (rebuild)
        {
            _mapNamesV.removeAllElements();
            Enumeration mapKeys = mapDb.keysTracks();
            while (mapKeys.hasMoreElements())
            {
                String mapKey = (String)mapKeys.nextElement();
                Pair props = mapDb.getTrackProperties(mapKey);                
                String viewName = (String)props.first;
                Pair keyViewNamePair = new Pair(mapKey, viewName);
                _mapNamesV.addElement(keyViewNamePair);
            }
        }
    }
    
    private void populateListForSeasonSummaryView()
    {
        // Season summary shows the same track directory list as track view.
        populateListForTrackView();
    }
    
    public int getCount() 
    {
        return (_mapNamesV != null) ? (_mapNamesV.size()) : (0);
    }

    public Object getItem(int position) 
    {
        return ((position >= 0) && (position < _mapNamesV.size()))
        ? (_mapNamesV.elementAt(position)) : (null);
    }

    public long getItemId(int position) 
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (_type == 2) {
            return getCheckedTextView(position, convertView, parent);
        }
        return getTextView(position, convertView, parent);
    }
    
    public View getTextView(int position, View convertView, ViewGroup parent) 
    {
        TextView text;
        if (convertView == null) { // if it's not recycled, initialize some attributes
            text = (TextView)mInflater.inflate(
                                    android.R.layout.simple_list_item_1, parent, false);
        } 
        else 
        {
            text = (TextView)convertView;
        }
        String viewName = "";
        Pair pair = (Pair)getItem(position);
        if (pair != null)
        {
            viewName = (String)pair.second;
        }
        text.setText(viewName);
        return text;
    }
    
    public View getCheckedTextView(int position, View convertView, ViewGroup parent) 
    {
        TextView text;
        if (convertView == null) { // if it's not recycled, initialize some attributes
            text = (TextView)mInflater.inflate(
                                    android.R.layout.simple_list_item_multiple_choice, parent, false);
        } 
        else 
        {
            text = (TextView)convertView;
        }
        String viewName = "";
        Pair pair = (Pair)getItem(position);
        if (pair != null)
        {
            viewName = (String)pair.second;
        }
        text.setText(viewName);
        return text;
    }
    
    /**
     * Orders by the second Pair element using String.compareTo, which is case-sensitive: "Zeta"
     * sorts before "alpha" because uppercase letters have lower char values.
     */
    private Comparator _keyValuePairCompartor = 
        new Comparator()
    {
        public int compare(Object o1, Object o2) 
        {
            Pair p1 = (Pair)o1;
            Pair p2 = (Pair)o2;
            String viewName1 = (String)p1.second;
            String viewName2 = (String)p2.second;
            return viewName1.compareTo(viewName2);
        }        
    };
    
};
