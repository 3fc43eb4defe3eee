/*
 * Downloads a test list of map sources, parses it into list entries, and shows them in a ListView
 * whose item clicks open the chosen source on the map. fetchListAndBuildView() starts an
 * AsynchronousHttpUrlGetter on a new thread behind a cancellable progress dialog (id 0).
 * setUrlText() receives the text, parses it on the calling thread, and posts the result to
 * PostSetUrlText() on the UI thread. That method dismisses the progress dialog and either shows an
 * error dialog (id 1) or fills the list and hands the view to the navigator. The adapter and the
 * inflated layout are created once and reused on later refreshes.
 */
package milator.mbglintf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.mapbox.mapboxgl.views.MapView;

import java.io.EOFException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

import milator.network.AsynchronousHttpUrlGetter;
import milator.network.HttpUrlTextReceiver;
import milator.storage.PersistentMapState;
import milator.storage.RestUrls;
import milator.util.StringUtil;
import milator.util.Triplet;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;
import milator.view.VectorBasedListAdapter;

class MapTestScreenViewBuilder implements HttpUrlTextReceiver {
    /**
     * Positions of the map id, source name and URL lines within each record; any other line
     * position in a record is read and discarded.
     */
    static private short MAPID_INDEX = 0;
    static private short SOURCENAME_INDEX = 1;
    static private short URL_INDEX       = 2;
    static private String MAPBOX_STREET_SOURCEKEY = "mapbox_streets";
    
    /**
     * The header line's comma-separated words set how many lines each record spans. For example,
     * the header "id,name,url,notes" gives 4 lines per record, and 9 lines after it yield 2
     * records, while the trailing single line is dropped as an incomplete record. At end of input,
     * the two built-in sources are put in front of the parsed ones. Any unexpected exception
     * returns null, which setUrlText reports as a parse error.
     */
    private static Vector parseTextToSources(String text) {
        Vector retval=new Vector();
        try {
            StringReader sreader = new StringReader(text);
            LineNumberReader reader = new LineNumberReader(sreader);
            // The header line lists the fields; each record then spans that many lines.
            String line = reader.readLine();
            String[] words = StringUtil.split(line, ",");
            int numLinesPerRecord = words.length;
            // Leaves only through the return at end of input or through an exception.
            while (true) {
                String mapid = "";
                String sourcename = "";
                String url = "";
                // Set when any line of the current record is missing, so a partial final record is
                // never added.
                boolean eofile = false;
                for (int i = 0; i < numLinesPerRecord; ++i) {
                    if (i == MAPID_INDEX) {
                        mapid = reader.readLine();
                        if (mapid == null)
                            eofile = true;
                    }
                    else if (i == SOURCENAME_INDEX) {
                        sourcename = reader.readLine();
                        if (sourcename == null)
                            eofile = true;
                    }
                    else if (i == URL_INDEX) {
                        url = reader.readLine();
                        if (url == null)
                            eofile = true;
                    }
                    else {
                        String dummy = reader.readLine();
                        if (dummy == null)
                            eofile = true;
                    }
                }
                if (!eofile) {
                    MapSourceTestElement triplet = new MapSourceTestElement(new Triplet(mapid, sourcename, url));
                    retval.add(triplet);
                }
                else {
                    {
                        // Marine is inserted at index 0 first and streets second, so the final
                        // order is streets, marine, then the parsed records.
                        MapSourceTestElement triplet = new MapSourceTestElement(new Triplet(MapView.MARINE_VECTOR_SOURCE_KEY, MapView.MARINE_VECTOR_SOURCE_NAME, MapView.NAUTICAL_TILE_JSON_URL));
                        retval.insertElementAt(triplet, 0);
                    }
                    {
                        MapSourceTestElement triplet = new MapSourceTestElement(new Triplet(MAPBOX_STREET_SOURCEKEY, "mapbox", "mapbox://mapbox.mapbox-terrain-v2,mapbox.mapbox-streets-v6"));
                        retval.insertElementAt(triplet, 0);
                    }
                    return retval;
                }
            }            
        }
        catch (EOFException eofe) {
        }
        catch (Exception e) {
            retval = null;
        }
        
        return retval;
    }
    
    /**
     * The navigator's context must be an ActivityWithBuiltInDialogs, because it is cast directly.
     * The getter is given to the cancellable dialog and is also run on its own thread once the
     * dialog is showing.
     */
    private void fetchOverNetwork() {
        RestUrls rurls = RestUrls.getInstance();
        String   url = rurls.getTestMapListUrl();
        AsynchronousHttpUrlGetter ahug = new AsynchronousHttpUrlGetter(this);
        ahug.addUrl(null, url);
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_navigator.getContext();
        activity.prepareCancellableDialog("Refereshing maplist.txt", "Please wait while we referesh maplist.txt.....", ahug);
        activity.showDialog(0);
        Thread thr = new Thread (ahug);
        thr.start();
    }
    /**
     * The object and URL arguments are ignored. A download error skips parsing and leaves the
     * vector null, and the values are copied into finals so the Runnable can read them on the UI
     * thread.
     */
    public void setUrlText(Object obj, String url, String text, boolean errFlag, String errMsg) {
        final String _text = text;
        final boolean _errFlag = errFlag;
        final String _errMsg = errMsg;
        final Vector _vec;
        _vec = (_errFlag) ? null : parseTextToSources(_text);
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_navigator.getContext();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                boolean errFlag = _errFlag;
                String  errorMessage = _errMsg;
                // A null vector means either a download error or a parse failure, and both are
                // reported with the parse message, which replaces the getter's own error text.
                if (_vec == null) {
                    errFlag = true;
                    errorMessage = "An error occurred while parsing maplist.txt";
                }
                
                MapTestScreenViewBuilder.this.PostSetUrlText(_vec, errFlag, errorMessage);
            }
        });
    } 
    public void allUrlsFetched() {
    }
    public void unforeSeenException(String err) {
    } 
    /**
     * Runs on the UI thread. Dismissal failures are ignored so that the error or list is still
     * shown even if the progress dialog is already gone.
     */
    void PostSetUrlText(final Vector vec, boolean errFlag, String errorMessage) {
        final Vector _vec = vec;
        final boolean _err = errFlag;
        final String err = errorMessage;
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_navigator.getContext();
        try {
            activity.dismissDialog(0);
        } catch (Exception e) {
        }
        if (_err) {
            activity.prepareInfoDialog("Error", err, null);
            activity.showDialog(1);
        }
        else {
            setUpView(_vec);
            _navigator.showMapListView(_topView);
        }
    }
    MapTestScreenViewBuilder(TrackListScreenNavigator navigator) {
        _navigator = navigator;
    }
    void fetchListAndBuildView() {
        fetchOverNetwork();
    }
    private FrameLayout _topView = null;
    private VectorBasedListAdapter _adapter;
    private ListView              _listView = null;
	private TrackListScreenNavigator _navigator;
    /**
     * Clears the reused adapter and refills it from the vector. An exception while copying, such
     * as a non-MapSourceTestElement entry, stops the copy and leaves only the entries added up to
     * that point.
     */
    private void setUpView (Vector mleV) {
        final Vector _mleV = mleV;
        Context ctx = _navigator.getContext(); 
        FrameLayout topView = null;
        if (_adapter == null) {
            _adapter = new VectorBasedListAdapter(ctx);
        }
        _adapter.removeAllElements();
        try {
            Enumeration iter = _mleV.elements();
            while (iter.hasMoreElements()) {
                MapSourceTestElement mte = (MapSourceTestElement)iter.nextElement();
                _adapter.addElement(mte);
            }
        }
        catch (Exception e) {
        }
        // The layout is inflated only on the first call, and its empty view is shown whenever the
        // adapter has no items.
        if (_topView == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            topView       = (FrameLayout) inflater.inflate(R.layout.list_view_empty_in_frame, null);
            _topView      = topView; 
            _listView      = (ListView) topView.findViewById(R.id.list);
            View emptyView = topView.findViewById(R.id.empty);
            _listView.setEmptyView(emptyView);
        }
        _listView.setAdapter(_adapter);
        // The click listener is replaced on every refresh and forwards to ListViewClickBody.
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                int pos = position;
                MapTestScreenViewBuilder.this.ListViewClickBody((ListView)parent, view, pos, id);
            }});
    }
    /**
     * Choosing the marine key reads tiles from files only; every other source uses the network
     * only. Only the streets key gets the streets style, and all others get the default style. For
     * example, clicking the "mapbox_streets" entry opens it in network-only mode with the streets
     * style.
     */
    public void ListViewClickBody (ListView parent, View view, int position, long id) {
        Object tobj = _adapter.getItem(position);
        if (tobj != null) {
            MapSourceTestElement ele = (MapSourceTestElement)tobj;
            Triplet triplet = ele.getTriplet();
            String sourceKey = (String)triplet.first;
            String sourceNameInJson = (String)triplet.second;
            String url = (String)triplet.third;
            int    mode;
            if (sourceKey.equals(MapView.MARINE_VECTOR_SOURCE_KEY))
                mode = MapView.TILE_FETCH_MODE_FILE_ONLY;
            else
                mode = MapView.TILE_FETCH_MODE_NETWORK_ONLY;
            String styleUrl;
            if (sourceKey.equals(MAPBOX_STREET_SOURCEKEY))
                styleUrl = PersistentMapState.getMapboxStreetsStyleUrl();
            else
                styleUrl = PersistentMapState.getDefaultStyleUrl();
            _navigator.showSpecificMapSource(sourceNameInJson, sourceKey, url, mode, styleUrl);
        }
    }

    /**
     * Wraps one (source key, source name, URL) triplet for the adapter; getName returns the
     * triplet's first field, the source key.
     */
    static class MapSourceTestElement implements VectorBasedListAdapter.ListElement   {
        MapSourceTestElement(Triplet triplet) {
            _triplet = triplet;
        }
        public String getName() {
            String str = (String)_triplet.first;
            return str; 
        }
        public Triplet getTriplet() {
            return _triplet;    
        }
        Triplet _triplet;
    };
};
