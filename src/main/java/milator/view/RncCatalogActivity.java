/*
 * Shows one page of a catalog as a list, for the country code and catalog key passed in the
 * starting intent. RncScreenLoaderUtil loads the page in the background and calls fileLoaded with
 * key/value pairs, and tapping a row hands its key to RncScreenLoaderUtil.startCorrectActivity.
 * When the loader returns nothing, a refresh button replaces the list. Refresh runs
 * RncCatalogDownloader on its own thread behind a cancellable dialog, and a successful download
 * reloads the "top.top" page. Pausing cancels both background tasks, and a load that had not
 * finished is restarted on resume.
 */
package milator.view;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Enumeration;
import java.util.Vector;

import milator.rnccatalog.RncCatalog;
import milator.rnccatalog.RncCatalogDownloader;
import milator.rnccatalog.RncCatalogDownloaderListener;
import milator.storage.RestUrls;
import milator.util.Pair;

public class RncCatalogActivity extends
	ActivityWithBuiltInDialogs implements 
	
									RncScreenLoaderUtil.RncScreenLoaderUtilListener,
									RncCatalogDownloaderListener {
	private static final String REFRESH_STR = "Refresh";
	private static final int REFRESH_ID = 0; 

	
	private int    _countryCode;
	private String _key;
	
	private Button                   _refreshButton = null;                     // refresh button -- make refresh button visible and
	                                                                            // list invisible if we come to realize that catalog 
	                                                                            // is not up to date.
	
	private ListView                 _listView      = null;                     // presented list-view
	private VectorBasedListAdapter   _listAdapter;	                            // presented list-view adapter
	
	
	
	
	private View.OnClickListener _refreshButtonClickListener = 
		new View.OnClickListener()
	{
		public void onClick(View v) {
			handleRefresh();
		}
	};
	
	private RncScreenLoaderUtil      _rslutil        = null;                    // interface to loading catalog (from disk/wan) 
	private RncCatalogDownloader     _rcd            = null;                    // object to download catalog from network.
	/**
	 * Set when a load starts and cleared in fileLoaded; onResume reloads while it is still set.
	 */
	private String                   _pendingKey     = null;                    // key of a catalog load not yet finished.
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        
        
        // Any failure here, including missing extras, a non-numeric country code, an invalid code
        // or an empty key, shows a toast and finishes the activity. The return skips view setup
        // and loading, and because _pendingKey stays null, onResume starts nothing.
        try {
        	Bundle extras = getIntent().getExtras();
        	String countryCode = extras.getString("country");
        	_countryCode =
        			Integer.parseInt(countryCode);
        	boolean isvalid = RestUrls.isValidCountryCode(_countryCode);
        	if (!isvalid) {
        		throw new IllegalStateException("Invalid country code");
        	}
        	String catalogFileKey = extras.getString("key");
        	if (catalogFileKey == null || catalogFileKey.equals("")) {
        		throw new IllegalStateException("Invalid catalog key");
        	}
        	_key = catalogFileKey;
        }  catch (Exception e) {
        	issueErrorAndFinish();
        	return;
        }
        
  
        
        setupView();
        
        
        // This sets _rslutil, so the onResume that follows onCreate sees a loader and does not
        // start a second one.
        loadCatalogFile(_countryCode, _key);

    }
    
   
    public void onConfigurationChanged(Configuration newConfig) {
    	// put in minimal work here.
        super.onConfigurationChanged(newConfig);
    }
	
  
    /**
     * Records the key before starting so an interrupted load can be repeated; each call creates a
     * fresh loader.
     */
    private void loadCatalogFile(int countryCode, String key) {
    	_pendingKey = key;
    	_rslutil = new RncScreenLoaderUtil(countryCode, key, this, this);
    	_rslutil.execute();
    }

    private void issueErrorAndFinish() {
    	String str = "Illegal country code or key use for starting the activity : RncCatalogActivity.";
    	Toast.makeText(this, str, Toast.LENGTH_LONG).show();
    	finish();
    }
    
    
    /**
     * Nulling both references is what lets onResume tell that the loader was stopped.
     */
    private void cancelBackgroundThreads() {
    	if (_rslutil != null) {
    		_rslutil.OnActivityPause();
    		_rslutil = null;
    	}
    	if (_rcd != null) {
    		_rcd.cancel();
    		_rcd = null;
    	}
    }
    
    protected void onSaveInstanceState(Bundle outState) {
    	cancelBackgroundThreads();
    	super.onSaveInstanceState(outState);
    }
    
    
    ///////////////////////////////////////////////
    protected void onPause() {
    	cancelBackgroundThreads();
    	super.onPause();
    }
    
    protected void onResume() {
    	super.onResume();
    	// Restarts a load that was cancelled before fileLoaded cleared _pendingKey: pausing
    	// mid-load leaves _rslutil null and the key set, so the same page is requested again.
    	if (_rslutil == null && _pendingKey != null) {
    		loadCatalogFile(_countryCode, _pendingKey);
    	}
    }
    
    private void setupView() {

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);	    
    	View view         = inflater.inflate(R.layout.catalog_screen_view, null);
    	
    	_refreshButton = (Button)view.findViewById(R.id.refresh);
    	_refreshButton.setOnClickListener(_refreshButtonClickListener);
    	_listView = (ListView)view.findViewById(R.id.list);
    	_listAdapter =
    		new VectorBasedListAdapter(this);
    	_listView.setAdapter(_listAdapter);
    	_listView.setOnItemClickListener(
    			new AdapterView.OnItemClickListener() {
    				public void onItemClick(AdapterView parent, View view, int position, long id) {
    					ListItemClickBody((ListView)parent,view, position,id);
    				}
    			});
    	
    	
        // set the view
    	setContentView(view);
    	
    }
    
    
   
    private void handleRefresh() {
    	refreshRncCatalog();
    }
    
    
    //////////////////////////////////////////////////////////////
    // interface implementation from RncScreenLoaderUtilListener
    //////////////////////////////////////////////////////////////
    
    public void fileLoaded(Vector objV, int catalogFileType) {
    	_pendingKey = null;
    	// A null result hides the list and shows the refresh button; a loaded page does the
    	// reverse.
    	if (objV == null) {
    		_refreshButton.setVisibility(View.VISIBLE);
    		_listView.setVisibility(View.GONE);
    	} else {
    		_refreshButton.setVisibility(View.GONE);
			_listView.setVisibility(View.VISIBLE);
			populateListView(objV);
    	}
    }
    
    private void ListItemClickBody(final ListView parent, final View view,
			final int position, final long id) {
		// Rows are KeyValueListElement objects built in populateListView, and a null item is
		// ignored.
		ListAdapter adapter = parent.getAdapter();
		Object tobj = adapter.getItem(position);
		if (tobj != null) {
			VectorBasedListAdapter.KeyValueListElement ele = 
				 (VectorBasedListAdapter.KeyValueListElement)tobj;
			String key = ele.getKey();
			selectAction(key);
		}
	}
    
    
    private void selectAction(String key) {
    	RncScreenLoaderUtil.startCorrectActivity(this, _countryCode, key);
    }
    
    /**
     * Each element is cast to a Pair of two Strings, so any other element type fails the cast. The
     * adapter is emptied first, so a reload replaces the rows rather than adding to them.
     */
    private void populateListView(Vector objV) {
    	
    	if (objV != null) {
    		_listAdapter.removeAllElements();
    		Enumeration iter = objV.elements();
    		while (iter.hasMoreElements()) {
    			Pair pair = (Pair)iter.nextElement();
    			String key = (String)pair.first;
    			String value = (String)pair.second;
    			VectorBasedListAdapter.KeyValueListElement ele = 
    				new VectorBasedListAdapter.KeyValueListElement(key, value);
    			_listAdapter.addElement(ele);
    		}
    		_listAdapter.notifyDataSetChanged();
    	}
    }
    
    
    
    ///////////////////////////////////////////////////
    // Download of RNC Catalog.
    ///////////////////////////////////////////////////
    private void refreshRncCatalog() {
    	 // Kept in _rcd so onPause can cancel it, and handed to the cancellable dialog 0. The
    	 // download then runs on a plain Thread and reports through rncCatalogDownloaded.
    	 _rcd = new RncCatalogDownloader(_countryCode, this);
         String title    = "Loading";
         String message  = "Loading from network.....";
         prepareCancellableDialog(title, message, _rcd);
         showDialog(0);
         Thread thr = new Thread(_rcd);
         thr.start();    	
    }
    
    
    ///////////////////////////////////////////////////
    // overridden methods from RncCatalogDownloaderListener
    ///////////////////////////////////////////////////
    
    
    
	public void rncCatalogDownloaded(final boolean err, final String errStr) {
		// Things to do:
		// remove dialog
		// display message if error.
		
		// try to load catalog again.
		runOnUiThread(new Runnable() {
			// The downloader's callback may arrive on its worker thread, so the dialog and view
			// work is posted here to the UI thread.
			public void run() {
				PostRncCatalogDownload(err, errStr);
			}
		});
	}
	
	
	private void PostRncCatalogDownload(final boolean err, final String errStr) {
		// Any failure from dismissDialog is swallowed, so the result is still handled when dialog
		// 0 is not showing.
		try { dismissDialog(0); } catch (Exception e) {}
		if (err) {
			String title          = "Error";
	    	String mesg           = "Error:";
	    	if (errStr != null) {
	    		mesg += errStr;
	    	}
	    	prepareInfoDialog(title, mesg, null);
	    	showDialog(1);
		} else {
			// After a successful download, the catalog's "top.top" page is loaded, not the key
			// this activity was started with.
			loadCatalogFile(_countryCode, "top.top");
		}
		
	}
    
	public boolean onCreateOptionsMenu(Menu menu) {
		addHomeButtonToMenu(menu);
	   
		RncCatalog catInst = RncCatalog.getInstance();
		// The refresh item is added only when RncCatalog reports type 2 for this activity's key.
		int type = catInst.getCatalogFileType(_key);
		if (type == 2) {
			menu.add(0, REFRESH_ID, 0, REFRESH_STR);
		}

	   return true;
   }

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
    
		switch (item.getItemId()) {
		case REFRESH_ID:
			refreshRncCatalog();
			result = true;
			break;
		
		// 9999 is handled as the home-screen item; unknown ids fall through and return false.
		case 9999:
			result = goToHomeScreen(this);
			break;
		case android.R.id.home:
			result = actionBarButtonClick();
			break;
		}

		return result;
	}
	
	protected boolean actionBarButtonClick() {
		return defaultBackButtonAction();
	}
	
   
}
