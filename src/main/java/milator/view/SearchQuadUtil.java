/*
 * Runs one of three map searches on behalf of an activity: a text search near a position, a search
 * for quads around a map key, or a visual search over a corner-to-corner box. The constructor used
 * decides the type. execute builds the matching CancellableSearcher and runs it on a new thread
 * behind the activity's cancellable dialog 0. Results come back on the UI thread, where errors and
 * empty text results go to info dialog 1 and the rest go to the listener. OnActivityPause removes
 * both dialogs and cancels the search.
 */
package milator.view;

import java.util.Vector;

import milator.network.CancellableSearcher;
import milator.network.SearchQueryListener;

public class SearchQuadUtil implements SearchQueryListener {

	/**
	 * These tag _searchType; each constructor sets exactly one of the three real types.
	 */
	private static int SEARCH_UNKNOWN = -1;
	private static int VISUAL_SEARCH = 0;
	private static int TEXT_SEARCH = 1;
	private static int NEARBY_QUAD_SEARCH = 2;
	private int _searchType = SEARCH_UNKNOWN;

	private CancellableSearcher _searcher;

	double _latitude, _longitude;
	double _zoom;
	String _mapKey, _fname;

	ActivityWithBuiltInDialogs _activity;

	private SearchQuadUtilListener _listener;

    private float _tllon, _tllat, _brlon, _brlat;
    private boolean _visualSearchMode;    

	public interface SearchQuadUtilListener {
		public void onSuccesfulSearch(Vector searchResultsV);
	}

	/**
	 * "lang" is used as the longitude.
	 */
	public SearchQuadUtil(double lat, double lang, double zoom, String fname,
			ActivityWithBuiltInDialogs activity,
			SearchQuadUtilListener listener) {
		// initCommon runs first so that every field this search type does not set keeps a NaN, ""
		// or null default.
		initCommon();
		
		_latitude = lat;
		_longitude = lang;
		_zoom = zoom;
		_fname = fname;
		_activity = activity;
		_listener = listener;
		_searchType = TEXT_SEARCH;
	}
	
   // Constructor for quad search around specified quad.
   public SearchQuadUtil(double lat, double lang, ActivityWithBuiltInDialogs activity,
			String mapKey, SearchQuadUtilListener listener) {
	   initCommon();
	   
	   _latitude = lat;
	   _longitude = lang;
	   _activity = activity;
	   _mapKey = mapKey;
	   _listener = listener;
	   _searchType = NEARBY_QUAD_SEARCH;
   }

   // Constructor for visual search for quads.
   public SearchQuadUtil(float tllon, float tllat, float brlon, float brlat,
			ActivityWithBuiltInDialogs activity, SearchQuadUtilListener listener) {
	   
	  initCommon();  
	  _activity = activity;
	  _listener = listener;
	    
	  _tllon = tllon;
	  _tllat = tllat;
	  _brlon = brlon;
	  _brlat = brlat;
	  _visualSearchMode = true;	 
	  _searchType = VISUAL_SEARCH;
	  
   }
   
   private void initCommon()
   {
	   _latitude = Double.NaN;
	   _longitude = Double.NaN;
	   _zoom = Double.NaN;
	   _activity = null;
	   _mapKey = "";
	   _fname = "";
	   _listener = null;
	   
	   _tllon = Float.NaN;
	   _tllat = Float.NaN;
	   _brlon = Float.NaN;
	   _brlat = Float.NaN;

	   _visualSearchMode = false;	 
	   _searchType = SEARCH_UNKNOWN;	   
   }

   public void searchFinished(final boolean err, final String errMsg, final Vector searchResultsV)
	{
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				PostSearch(err, errMsg, searchResultsV);
			}
		});

	}

	private void searchNearbyQuads() {
		
		// If the type matches none of these branches, _searcher stays unchanged.
		if ( _searchType == VISUAL_SEARCH )
		{
			_searcher = new CancellableSearcher(this, _tllon, _tllat, _brlon, _brlat,
					_activity);			
		}		
		else if ( _searchType == NEARBY_QUAD_SEARCH )
		{
			_searcher = new CancellableSearcher(this, _latitude, _longitude, _mapKey, _activity);			
		}
		else if ( _searchType == TEXT_SEARCH )
		{
			_searcher = new CancellableSearcher(this, _latitude, _longitude, _zoom, _fname, _activity);			
		}

		// A failure to show the dialog is ignored so the search still starts.
		try {
			_activity.prepareCancellableDialog("Search Nearby", "Searching for Nearby Quads.....", _searcher);
			_activity.showDialog(0);
		} catch (Exception e) {

		}

		Thread thr = new Thread(_searcher);
		thr.start();
	}

    public void execute()
    {
    	searchNearbyQuads();
    }

	public void PostSearch(boolean err, String errMsg, Vector searchResultsV) {
		try {
			_activity.dismissDialog(0);
		} catch (Exception e) {
		}

		// An error is checked first, then an empty text search; for example, a nearby-quad search
		// with zero results still reaches the listener with an empty vector.
		if (err) {
			String title = "Search Error.";
			String msg = "Search error: " + errMsg;
			_activity.prepareInfoDialog(title, msg, null);
			_activity.showDialog(1);
		} else if ((_searchType == TEXT_SEARCH) && 
				((searchResultsV == null) || (searchResultsV.size() == 0))) 
		{
			// Zero search results for text search implies incorrect query string. 
			String title = "No charts found";
			String message = "No charts were found for this query. Please use different text query.";
			_activity.prepareInfoDialog(title, message, null);
			_activity.showDialog(1);			
		}
		else {
			if (searchResultsV != null) {
				emitCallBack(searchResultsV);
			}
		}

	}
	
    public void OnActivityPause()
    {
    	// Each step has its own try so a failure in one still lets the others run, and the search
    	// is cancelled even if dialog removal throws.
    	try { _activity.removeManagedDialog(1); } catch (Exception e) {}
    	try { _activity.removeManagedDialog(0); } catch (Exception e) {}
    	
		try 
		{
		  if ( _searcher != null)
			{
				_searcher.cancel();
				_searcher = null;
			}
		} catch (Exception e) {}
    }

	private void emitCallBack(Vector searchResultsV) {
		// With no listener the results are dropped.
		if (_listener != null) {
			_listener.onSuccesfulSearch(searchResultsV);
		}
	}
}
