/*
 * Shows one level of a weather catalog as a tappable list of key/value rows. onCreate reads the
 * country code, catalog key and catalog type from the intent extras. If any of them is invalid, it
 * shows a toast and finishes. Otherwise it builds the view and starts a background
 * WeatherCatalogLoaderUtil whose result comes back through fileLoaded. Tapping a row passes that
 * row's key to WeatherCatalogLoaderUtil.startCorrectActivity. Refresh runs a
 * MarineWeatherCatalogDownloader on its own thread behind a cancellable dialog, and a successful
 * download reloads the root catalog. Pausing or saving state cancels both background jobs, and
 * _pendingKey lets onResume restart a load that was cut short.
 */
package milator.view;

import android.content.Context;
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

import milator.marineweather.MarineWeatherCatalogDownloader;
import milator.marineweather.WeatherDb;
import milator.network.DownloadAndUnzipListener;
import milator.storage.RestUrls;
import milator.util.Pair;

public class StationCatalogKeyValueActivity  extends ActivityWithBuiltInDialogs implements 
											WeatherCatalogLoaderUtil.WeatherCatalogLoaderUtilListner,
											DownloadAndUnzipListener {
	/**
	 * Menu item id for Refresh; onOptionsItemSelected switches on it, and onCreateOptionsMenu adds
	 * the item only on the root catalog.
	 */
	private static final int REFRESH_ID = 0;
	private static final String REFRESH_STR = "Refresh";

	private int _countryCode;
	private int _catalogType;
	private String _key;
	private VectorBasedListAdapter _listAdapter;
	private Button _refreshButton = null;
	private ListView _listView = null;

	private View.OnClickListener _refreshButtonClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleRefresh();				
			}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			Bundle extras = getIntent().getExtras();
			final String countryCode = extras.getString("country");

			// Integer.parseInt throws on null or non-numeric text; the catch below turns that,
			// like every other check here, into the error toast and finish().
			_countryCode = Integer.parseInt(countryCode);
			boolean isvalid = RestUrls.isValidCountryCode(_countryCode);
			if(isvalid == false) {
				throw new IllegalStateException("Invalid country code");
			}

			final String catalogFileKey = extras.getString("key");

			if(catalogFileKey == null || catalogFileKey.equals("")) {
				throw new IllegalStateException("Invalid catalog key");
			}
			_key = catalogFileKey;

			final String catalogTypeKey = extras.getString("ctype");

			if(catalogTypeKey == null || catalogTypeKey.equals("")) {
				throw new IllegalStateException("Invalid catalog type");
			}
			_catalogType = Integer.parseInt(catalogTypeKey);

		} catch (Exception e) {
			issueErrorAndFinish();
			// Returning here keeps setupView and loadCatalogFile from running on an activity that
			// is already finishing with unset fields.
			return;
		}
		setupView();
		loadCatalogFile(_countryCode, _catalogType, _key);
	}

	/**
	 * Called by the system when the device configuration changes while your
	 * activity is running. Note that this will only be called if you have
	 * selected configurations you would like to handle with the
	 * android:configChanges attribute in your manifest. If any configuration
	 * change occurs that is not selected to be reported by that attribute, then
	 * instead of reporting it the system will stop and restart the activity (to
	 * have it launched with the new configuration).
	 * 
	 * At the time that this function has been called, your Resources object
	 * will have been updated to return resource values matching the new
	 * configuration.
	 * 
	 * @param newConfig
	 *            The new device configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void issueErrorAndFinish() {
		String str = "Illegal country code or key or catalogtype use for starting the activity : StationCatalogKeyValueActivity.";
		Toast tst = Toast.makeText(	this, 
									str,
									Toast.LENGTH_LONG );
		tst.show();
		finish();
	}

	private WeatherCatalogLoaderUtil _rslutil = null;
	private MarineWeatherCatalogDownloader _rcd = null;
	private String _pendingKey = null; // key of a catalog load not yet finished.
	
    /**
     * Cancels whichever jobs exist and nulls their fields, because onResume treats a null _rslutil
     * as "no load running". _pendingKey is left untouched so an interrupted load can be retried.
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
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving state also stops the background work, so no job outlives the activity across a
        // state save.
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
        // Reloads only when a load was interrupted before fileLoaded cleared _pendingKey. For
        // example, pausing mid-load of key "k" leaves _rslutil null and _pendingKey "k", so
        // resuming reloads "k". The _rslutil check stops a second loader from starting while one
        // is still held.
        if (_rslutil == null && _pendingKey != null) {
            loadCatalogFile(_countryCode, _catalogType, _pendingKey);
        }
    }

	private void setupView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The shared layout holds a button above a list; fileLoaded decides which one is visible.
		View view = inflater.inflate(R.layout.button_and_listview, null );

		_refreshButton = (Button) view.findViewById(R.id.refresh);
		_refreshButton.setOnClickListener(_refreshButtonClickListener );

		_listView = (ListView) view.findViewById(R.id.list);

		_listAdapter = new VectorBasedListAdapter(this);

		_listView.setAdapter(_listAdapter);

		_listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
				@Override
				public void
                onItemClick(AdapterView parent, View view, int position, long id) {
					ListItemClickBody((ListView)parent, view, position, id);
			    }
		    }
		);

		setContentView(view);
	}

	private void handleRefresh() {
		refreshCatalog();
	}
	
	private void loadCatalogFile(int countryCode, int catalogType, String key) {
		// The key is recorded before execute so that a pause before fileLoaded lets onResume retry
		// the same key.
		_pendingKey = key;
		_rslutil = new WeatherCatalogLoaderUtil(countryCode, catalogType, key, this, this);
		_rslutil.execute();
	}

	@Override
	public void fileLoaded(Vector objV, int catalogFileType) {
		_pendingKey = null;
		// A null result means no catalog could be loaded, so the Refresh button replaces the list
		// and the user can download it.
		if(objV == null) {
			_refreshButton.setVisibility(View.VISIBLE);
			_listView.setVisibility(View.GONE);
		}
		else {
			_refreshButton.setVisibility(View.GONE);
			_listView.setVisibility(View.VISIBLE);
			populateListView(objV);
		}
	}

	private void
	ListItemClickBody(ListView parent, View view, int position, long id) {
		ListAdapter adapter = parent.getAdapter();
		// The cast below holds because populateListView fills the adapter only with
		// KeyValueListElement rows.
		Object tobj = adapter.getItem(position);

		if(tobj != null) {
			VectorBasedListAdapter.KeyValueListElement ele =
				(VectorBasedListAdapter.KeyValueListElement) tobj;

			String key = ele.getKey();

			selectAction(key);
		}
	}

	private void selectAction(String key) {

		/* 
		 * The type of activity to start is still based on the current 
		 * catalog type and key.
		 */
		WeatherCatalogLoaderUtil.startCorrectActivity( this, 
													   _countryCode, 
													   _catalogType, 
													   key );
	}

	private void populateListView(Vector objV) {
		if(objV != null) {
			// Clearing first makes a repeated load, such as the one after a refresh, replace the
			// rows instead of appending to them.
			_listAdapter.removeAllElements();

			Enumeration iter = objV.elements();
			while(iter.hasMoreElements()) {
				// Each element must be a Pair of String key and String value; any other type fails
				// the casts with ClassCastException.
				Pair pair = (Pair) iter.nextElement();

				String key = (String) pair.first;
				String value = (String) pair.second;

				VectorBasedListAdapter.KeyValueListElement ele =
					new VectorBasedListAdapter.KeyValueListElement(key, value);

				_listAdapter.addElement(ele);				
			}
		}
	}	

	private void
	refreshCatalog()  {
		// This activity is passed to the downloader, and the same downloader is handed to the
		// dialog below as what its cancel acts on.
		_rcd = new MarineWeatherCatalogDownloader( _countryCode,
												   this,
												   _catalogType );

		String title = "Loading";
		String message = "Loading from network.....";
		
		prepareCancellableDialog( title, 
			                      message, 
			                      _rcd );
		// Cancellable progress dialog
		showDialog(0);
		
		// The download runs off the UI thread; completion arrives through
		// downloadAndUnzipFinished.
		Thread thr = new Thread(_rcd);
		thr.start();
	}

	public void 
	downloadAndUnzipFinished(final String httpUrl, final boolean err, final String errStr) {
		// This call back is coming from background thread, so we have to 
		// dispatch to foreground thread as soon as possible.
		runOnUiThread(new Runnable() {
				public void run() {
					PostCatalogDownload(err, errStr);
				}
			} ); 
	}

	private void 
	PostCatalogDownload(boolean err, String errStr)  {
		try {
			dismissDialog(0);
		} catch (Exception e) {
			// There may be an illegal arg exception. Ignore it.
		}
		
		// On failure an info dialog shows the error text; the list and button are left as they
		// were.
		if(err) {
			String title = "Error";
			String mesg = "Error:";
			if(errStr != null)
				mesg = mesg + errStr;
			prepareInfoDialog(title, mesg, null);
			// Simple info dialog
			showDialog(1);
		}
		else {
			
			// After a successful download the list reloads from the root catalog key for this
			// country and type, not from _key.
			WeatherDb weatherDb = WeatherDb.getInstance();
			String key = weatherDb.getRootCatalogKey(_countryCode, 
					_catalogType);
			loadCatalogFile(_countryCode, _catalogType, key);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		addHomeButtonToMenu(menu);
			WeatherDb weatherDb = WeatherDb.getInstance();
			
			// Refresh is offered only when this screen shows the root catalog file.
			boolean isroot = weatherDb.isRootCatalogFile(_countryCode, 
															_catalogType,
															_key );

			if(isroot == true)
				menu.add(Menu.NONE, REFRESH_ID, Menu.NONE, REFRESH_STR);

		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch(item.getItemId()) {
            case android.R.id.home:
                result = actionBarButtonClick();
                break;

			case REFRESH_ID:
				refreshCatalog();
				result = true;

                break;
            // Home menu item
            case 9999:
                result = goToHomeScreen(this);
                break;
			default:

				result = false;
		}
		return result;
	}
    
    @Override
    protected boolean actionBarButtonClick () {
        
        // The action-bar home button behaves like the default back action.
        return defaultBackButtonAction();
    }
}
