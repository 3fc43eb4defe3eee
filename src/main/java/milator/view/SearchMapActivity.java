/*
 * Shows a chart search screen for one country taken from the launching intent, with a search box,
 * a state spinner and a result list. Pressing the search button runs a CancellableSearcher on a
 * new thread behind a cancellable progress dialog (id 0). The searcher reports back through
 * searchFinished, which moves the work onto the UI thread so PostSearch can fill the list or show
 * an info dialog (id 1). Tapping a result passes its key and name to downloadMap. The options menu
 * reorders the list, and pausing or saving state cancels any running search.
 */
package milator.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Enumeration;
import java.util.Vector;

import milator.network.CancellableSearcher;
import milator.network.SearchQueryListener;
import milator.network.SearchResult;
import milator.storage.RestUrls;
import milator.storage.TrackStorePreferences;
import milator.util.UnitUtil;

public class SearchMapActivity extends MapdownloadActivityBase implements
SearchQueryListener {

	private EditText _inputTextBox;
	private Spinner _stateNameField;
	/**
	 * Set only in onCreate and checked there against RestUrls; setScreenTitle treats -1 as having
	 * no country name.
	 */
	private int _countryCode;
	private LayoutInflater _inflater;
	private View.OnClickListener _searchButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			handleSearch();
		}

	};

	/**
	 * Holds the most recent searcher; only cancelBackgroundThreads sets it back to null.
	 */
	private CancellableSearcher _searcher = null;
	private SearchResultsListAdapter _listAdapter;

	private static final String ORDER_BY_NAME = "Order By Name";
	/**
	 * These menu ids must differ from 9999 and android.R.id.home, because onOptionsItemSelected
	 * tells items apart by id alone.
	 */
	private static final int ORDER_BY_NAME_ID = 0;

	private static final String ORDER_BY_SCALE = "Order By Scale";
	private static final int ORDER_BY_SCALE_ID = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extras bundle, a non-numeric string or an unknown code all end in
		// issueErrorAndFinish, and the return skips setupView so no widget fields are used.
		try {
			String countryCode = getIntent().getExtras().getString("country");
			_countryCode = Integer.parseInt(countryCode);
			boolean isvalid = RestUrls.isValidCountryCode(_countryCode);
			if (!isvalid)
				throw new IllegalStateException("Invalid country code");
		} catch (Exception e) {
			issueErrorAndFinish();
			return;
		}

		_inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setupView(_countryCode);
	}

	@Override
	public void onConfigurationChanged(Configuration arg0) {
		super.onConfigurationChanged(arg0);
	}

	private void issueErrorAndFinish() {

		String str = "Illegal country code use for starting the activity.";
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
		finish();
	}

	private void cancelBackgroundThreads() {
		// Nulling the field after cancel makes repeated calls from onPause and onSaveInstanceState
		// harmless.
		if (_searcher != null) {
			_searcher.cancel();
			_searcher = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		cancelBackgroundThreads();
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		cancelBackgroundThreads();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	  private void setScreenTitle()
	  {
		  String countryName = "";
		  if ( _countryCode != -1)
		  {
			RestUrls rurls = RestUrls.getInstance();
		    countryName = rurls.getCountryName(_countryCode);
		  }
	    setTitle("Search Marine Charts for " + countryName + ".");
	  }

	private void setupView(int countryCode) {

		setScreenTitle();

		// The layout is inflated without a parent and then installed as the whole content view at
		// the end of this method.
		View view = _inflater.inflate(R.layout.search_maps_view, null);

		_inputTextBox = (EditText) view.findViewById(R.id.searchstring);
		_stateNameField = (Spinner) view.findViewById(R.id.state);

		RestUrls restUrls = RestUrls.getInstance();
		// handleSearch reads the same array again and indexes it by the spinner position, so both
		// must come from the same country code.
		String[] stateNames = restUrls.getStates(countryCode);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, stateNames);
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_stateNameField.setAdapter(adapter);

		Button button = (Button) view.findViewById(R.id.search);
		button.setOnClickListener(_searchButtonClickListener);

		ListView searchResultsListView = (ListView) view
				.findViewById(R.id.list);

		View emptyView = view.findViewById(R.id.empty);
		// The list shows the empty view until the first search adds rows.
		searchResultsListView.setEmptyView(emptyView);

		_listAdapter = new SearchResultsListAdapter(this);
		searchResultsListView.setAdapter(_listAdapter);
		searchResultsListView.setOnItemClickListener(
                 new AdapterView.OnItemClickListener() {
                     public void onItemClick(AdapterView parent, View view, 
                             			int position, long id) {
                         SearchMapActivity.this.ListItemClickBody((ListView)parent, view, position, id);
                     }
                }
		);
		setContentView(view);
	}

	private void hideVirtualKeyBoard() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(
				    Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(_inputTextBox.getWindowToken(), 0);
			
		} catch (Exception e) {
			//
			// If failed to hide virtual key board we would like
			// to continue the search operation.
			//
		}
	}
	private void handleSearch() {
		String fname = _inputTextBox.getText().toString();
		boolean emptySearch = true;

		// Whitespace-only text counts as empty: "   " trims to "" and opens the info dialog
		// instead of a search.
		if (fname != null) {
			fname = fname.trim();
			if (!fname.equals("")) {
				emptySearch = false;
			}
		}
		if (emptySearch) {
			String title = "Invalid search text";
			String message = "Please enter a valid map or feature name to search.";

			prepareInfoDialog(title, message, null);
			showDialog(1);
			return;
		}

		int stateIndex = _stateNameField.getSelectedItemPosition();
		String state = "";
		RestUrls rurls = RestUrls.getInstance();
		String[] states = rurls.getStates(_countryCode);
		// Position 0 and INVALID_POSITION (-1) both leave state as ""; for example, position 3 of
		// 10 states sends states[3].
		if ((stateIndex > 0) && (stateIndex < states.length)) {
			state = states[stateIndex];
		}

		// Failures are swallowed inside hideVirtualKeyBoard, so the search continues either way.
		hideVirtualKeyBoard();

		_searcher = new CancellableSearcher(this, fname, state, _countryCode,
				this);

		String title = "Searching";
		String message = "Searching " + fname + ".....";
		// The progress dialog is tied to the searcher and shown before the thread starts, so
		// PostSearch's dismissDialog(0) has a dialog to close.
		prepareCancellableDialog(title, message, _searcher);
		showDialog(0);

		Thread thr = new Thread(_searcher);
		thr.start();
	}

	// /////////////////////////////////////////////////////////////////
	//                                                               //
	//  Implementation of SearchQueryListener interface.             //
	//                                                               // 
	// /////////////////////////////////////////////////////////////////
	
	public void searchFinished(final boolean err, final String errMsg, final Vector searchResultsV)
	{
		// The listener may be called from the search thread, and views may only be touched on the
		// UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				PostSearch(err, errMsg, searchResultsV);
			}
		});

	}

	public void PostSearch(boolean err, String errMsg, Vector searchResultsV) {
		// Dismissing can throw if the dialog is not showing, for example after a pause; this is
		// ignored so that the results are still handled.
		try { dismissDialog(0); } catch(Exception e) {}
		
		if (err) {
			String title = "Search error";
			String message = "Search error: " + errMsg;

			prepareInfoDialog(title, message, null);
			showDialog(1);
		}
		else
		{
			// Null results without an error leave the current list as it is, while an empty vector
			// clears it.
			if ( searchResultsV != null )
			{
				buildSearchResultsView(searchResultsV);
			}
		}
	}

	private void buildSearchResultsView(Vector resultsV) {
		// Each search replaces the list instead of adding to it.
		_listAdapter.removeAllElements();

		Enumeration iter = resultsV.elements();
		while (iter.hasMoreElements()) {
			SearchResult sr = (SearchResult) iter.nextElement();
			SearchResultsListFieldObject obj = new SearchResultsListFieldObject(
					sr);
			_listAdapter.addElement(obj);
		}
		_listAdapter.notifyDataSetChanged();

		// The caller's vector is emptied after copying, but each row object keeps its own
		// reference to its SearchResult, so the list is unaffected.
		resultsV.removeAllElements();
	}
	
    private void ListItemClickBody(ListView parent, View view, int position, long id)
    {
    	// This is the same _listAdapter set in setupView, so each item is a
    	// SearchResultsListFieldObject.
    	ListAdapter adapter = parent.getAdapter();
		Object tobj = adapter.getItem(position);
		if (tobj != null) {
			SearchResultsListFieldObject ele = (SearchResultsListFieldObject) tobj;
			String mapKey = ele.getKey();
			String viewName = ele.getName();				
				
			downloadMap(mapKey, viewName);
		}
    }

	/**
	 * Class which represents an element of search results for displaying.
	 * Basically an augmented version of search result
	 */
	public static class SearchResultsListFieldObject extends AbstractRncListWithScaleAdapter.AbstractRncListFieldWithScaleObject {

		/**
		 * Every getter below reads from this wrapped result; getName and getViewName return the
		 * same value, and so do getKey and getMapKey.
		 */
		SearchResult _sr;

		public SearchResultsListFieldObject(SearchResult sr) {
			_sr = sr;
		}

		public String getName() {
			return _sr.getViewName();
		}
		
		public String getViewName() {
			return _sr.getViewName();
		}

		public String getKey() {
			return _sr.getMapKey();
		}

		public String getMapKey() {
			return _sr.getMapKey();
		}

		public float getScale() {
			return _sr.getScale();
		}

		public String getTopLeft() {
			// The top line shows the view name on the left and the state on the right.
			return _sr.getViewName();
		}

		public String getTopRight() {
			return _sr.getState();
		}

		/**
		 * Builds the scale, then the distance if it is known, then up to two feature names. For
		 * example, features A, B and C with a known distance give "<scale>, <distance><units> A,
		 * B". With NaN distance and no features, only "<scale> " remains, with its trailing space.
		 */
		public String getBottomLeft() {
			Enumeration iter = _sr.getFeatureList();
			int numToAdd = 2;
			// Take the first two named objects searched, in order ...
			int index = 0;
			StringBuffer buff = new StringBuffer();
			
			// Add the scale information
			
			float scale = _sr.getScale();
			buff.append(UnitUtil.ScaleAsString(scale));
			
			// Add the distance information if it is available
			
			float dist = _sr.getDistance();
			if ( !Float.isNaN(dist))
			{
			  TrackStorePreferences prefs = TrackStorePreferences.getInstance();
			  String distString =  prefs.getDistance(dist) + prefs.getDistanceUnits();
			  buff.append(", ");
			  buff.append(distString);
			}
			buff.append(" ");
		 	
			// Puts a comma before every feature except the first.
			boolean addComma = false;
			while (iter.hasMoreElements()) {
				if ( addComma )
					buff.append(", ");
				if (!addComma) 
					addComma = true;				
				
				String str = (String) iter.nextElement();
				buff.append(str);
				
				index++;
				// Stops after the second feature, even if more remain.
				if (index >= numToAdd)
					break;
			}

			return buff.toString();
		}

		public String getBottomRight() {
			return "";			
		}
	}

	/**
	 * ListAdapter which adapts the SearchResultObjects and displays it in list.
	 * 
	 */
	public static class SearchResultsListAdapter extends AbstractRncListWithScaleAdapter {
		public SearchResultsListAdapter(Context context) {
			super(context);
		}

		/**
		 * Rows for a null item get empty strings on both lines instead of throwing.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			String fl = "", flr = "", sl = "";

			Object tobj = getItem(position);
			if (tobj != null) {
				SearchResultsListFieldObject ele = (SearchResultsListFieldObject) tobj;

				fl = ele.getTopLeft();
				flr = ele.getTopRight();
				sl = ele.getBottomLeft();
			}

			return getViewWithBothLinesFilled(convertView, parent, fl, flr, sl);	
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		addHomeButtonToMenu(menu);
		menu.add(Menu.NONE, ORDER_BY_NAME_ID, Menu.NONE, ORDER_BY_NAME);
		menu.add(Menu.NONE, ORDER_BY_SCALE_ID, Menu.NONE, ORDER_BY_SCALE);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {

		case ORDER_BY_NAME_ID:
			_listAdapter.orderByName();
			break;

		case ORDER_BY_SCALE_ID:
			_listAdapter.orderByScale();
			break;
		case 9999:
			handled = goToHomeScreen(this);
			break;
		// The action bar home button goes through actionBarButtonClick, which is protected so it
		// can be overridden.
		case android.R.id.home:
			handled = actionBarButtonClick();
			break;
			
		default:
			// Unknown ids return false so the framework can continue its normal handling of the
			// item.
			handled = false;
			break;
		}

		return handled;
	}
	
	  protected boolean actionBarButtonClick()
	  {
		return defaultBackButtonAction();
	  }
	
}
