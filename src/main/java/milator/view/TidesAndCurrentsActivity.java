/*
 * Shows a menu of tide and current options for one country and opens the matching screen when a
 * row is tapped. onCreate reads the "country" extra as an integer and checks it with RestUrls. If
 * anything fails, it shows a toast and finishes before any view is built. setupView fills a
 * VectorBasedListAdapter with type-and-label elements. The click listener passes the tapped
 * element's type through selectAction. Three of the actions look up a root catalog key in
 * WeatherDb and hand it to WeatherCatalogLoaderUtil. The favorites action starts
 * StationListActivity instead.
 */
package milator.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import milator.marineweather.WeatherDb;
import milator.storage.RestUrls;

public class TidesAndCurrentsActivity extends ActivityWithBuiltInDialogs {
	
	/**
	 * Each row stores one of these four consecutive codes (0 to 3), and selectAction switches on
	 * them, so they must stay distinct.
	 */
	private static final short TIDE_PREDICTION = 0;
	private static final short ACTIVE_CURRENT_STATION = TIDE_PREDICTION + 1;
	private static final short FAVORITE_STATIONS = ACTIVE_CURRENT_STATION + 1;
	private static final short TIDAL_CURRENT_STATION = FAVORITE_STATIONS + 1;
	
	private static final String TIDE_PREDICTION_STR = "High/Low Tide Predictions";
	private static final String ACTIVE_CURRENT_STATION_STR = "Active Current Stations";
	private static final String FAVORITE_STATIONS_STR = "Favorite Stations";
	private static final String TIDAL_CURRENT_STATION_STR = "Tidal Current Predictions";
	
	private int _countryCode;
	private VectorBasedListAdapter _listAdapter;
	
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		try {
			// Several failures all land in the catch block: a missing extras bundle, a non-numeric
			// string such as "abc" (NumberFormatException), or a number RestUrls rejects (the
			// IllegalStateException below).
			String cc = this.getIntent().getExtras().getString("country");
			_countryCode = Integer.parseInt(cc);
			boolean isvalid = RestUrls.isValidCountryCode(_countryCode);
			if (!isvalid) {
				throw new IllegalStateException("Invalid country code");
			}
		} catch (Exception ex) {
			issueErrorAndFinish();
			// Returning here keeps setupView from running, because finish() only schedules the
			// teardown and does not stop onCreate.
			return;
		}
		setupView(_countryCode);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		return;
	}
	
	private void issueErrorAndFinish() {
		String message = "Illegal country code use for starting the activity : " + this.getClass().getSimpleName() + ".";
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		this.finish();
	}
	
	private void setScreenTitle() {
	   String coTitle = "";
	   // When the code is -1 the name lookup is skipped and the title reads "Tides & Currents for
	   // !!".
	   if (_countryCode != -1) {
		   RestUrls rurls = RestUrls.getInstance();
		   coTitle = rurls.getCountryName(_countryCode);
	   }
	   String title = "Tides & Currents for " + coTitle +"!!";
	   this.setTitle(title);
	   return;
	}
	
	private void setupView(int countryCode) {
		
		setScreenTitle();
		
		_listAdapter = new VectorBasedListAdapter(this);
		// Rows are added in this order: tide predictions, tidal currents, active currents (country
		// 0 only), then favorites. Favorites is therefore at position 3 for country 0 and position
		// 2 otherwise, which is why clicks dispatch on the element's type rather than its
		// position.
		VectorBasedListAdapter.TypeNameListElement ele = new VectorBasedListAdapter.TypeNameListElement(TIDE_PREDICTION, TIDE_PREDICTION_STR);
		_listAdapter.addElement(ele);
		ele = new VectorBasedListAdapter.TypeNameListElement(TIDAL_CURRENT_STATION, TIDAL_CURRENT_STATION_STR);
		_listAdapter.addElement(ele);
		// active current stations are only offered for country code 0
		if (countryCode == 0) {
			ele = new VectorBasedListAdapter.TypeNameListElement(ACTIVE_CURRENT_STATION, ACTIVE_CURRENT_STATION_STR);
			_listAdapter.addElement(ele);
		}
		ele = new VectorBasedListAdapter.TypeNameListElement(FAVORITE_STATIONS, FAVORITE_STATIONS_STR);
		_listAdapter.addElement(ele);
		ListView itemsView = new ListView(this);
		itemsView.setAdapter(_listAdapter);
		itemsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("rawtypes")
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// The parent is cast to ListView so that ListItemClickBody can read the adapter
				// back from it.
				ListItemClickBody((ListView) parent, view, position, id);
			}
		});
		
		this.setContentView(itemsView);
		return;
	}
	
	private void ListItemClickBody(ListView parent, View view, int position, long id) {
		ListAdapter adapter = parent.getAdapter();
		Object item = adapter.getItem(position);
		if (item != null) {
		    // The cast holds because setupView adds only TypeNameListElement items to this
		    // adapter.
		    VectorBasedListAdapter.TypeNameListElement ele = (VectorBasedListAdapter.TypeNameListElement) item;
		    int type = ele.getType();
		    selectAction(type);
		}
		return;
	}
	
	private void selectAction(int type) {
		// A type that matches no case does nothing.
		switch (type) {
		   case TIDE_PREDICTION:
			   tidePredictionAction(this, _countryCode);
			   break;
		   case ACTIVE_CURRENT_STATION:
			   activeCurrentStationAction();
			   break;
		   case FAVORITE_STATIONS:
			   favoriteStationsAction(this);
			   break;
		   case TIDAL_CURRENT_STATION:
			   tidalCurrentStationAction();
			   break;
		}
		return;
	}
	
	public static void tidePredictionAction (Activity callingActivity, int countryCode){
		WeatherDb weatherDb = WeatherDb.getInstance();
		// Catalog type 0 is used for tide predictions, 1 for tidal currents and 2 for active
		// currents. The same number is passed unchanged to both getRootCatalogKey and
		// startCorrectActivity.
		int catalogType = 0;
		String rootCatalogKey = weatherDb.getRootCatalogKey(countryCode, catalogType);
		WeatherCatalogLoaderUtil.startCorrectActivity(callingActivity, countryCode, catalogType, rootCatalogKey);
		return;
	}
	
	private void tidalCurrentStationAction(){
		WeatherDb weatherDb = WeatherDb.getInstance();
		int catalogType = 1;
		String rootCatalogKey = weatherDb.getRootCatalogKey(_countryCode, catalogType);
		WeatherCatalogLoaderUtil.startCorrectActivity(this, _countryCode, catalogType, rootCatalogKey);
		return;
	}
	
	private void activeCurrentStationAction(){
		WeatherDb weatherDb = WeatherDb.getInstance();
		int catalogType = 2;
		String rootCatalogKey = weatherDb.getRootCatalogKey(_countryCode, catalogType);
		WeatherCatalogLoaderUtil.startCorrectActivity(this, _countryCode, catalogType, rootCatalogKey);
		return;
	}
	
	public static void favoriteStationsAction(Activity callingActivity){
		Intent intent = new Intent(callingActivity, StationListActivity.class);
		intent.putExtra("mode", "favorites");
		callingActivity.startActivity(intent);
		return;
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		addHomeButtonToMenu(menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Items not handled below return false, so the normal menu processing continues.
		boolean retVal = false;
		
		switch (item.getItemId()) {
		
			// home screen menu item
			case 9999:
				retVal = goToHomeScreen(this);
				break;
			case android.R.id.home:
		        return actionBarButtonClick();
			default:
				break;
		}
		
		return retVal;
	}
	
	/**
	 * This method is protected so subclasses can change what the action-bar home button does; here
	 * it defers to defaultBackButtonAction.
	 */
	protected boolean actionBarButtonClick() {
		return defaultBackButtonAction();
	}
}
