/*
 * Shows a station's high/low tide table and reloads it for a daily, weekly or monthly interval
 * chosen from the options menu. Each load replaces the GetTidalStationDataUtil loader. Pausing or
 * saving state cancels a running fetch and records whether one was stopped, so onResume restarts
 * only an interrupted load, using the last interval. The menu ids for the three intervals equal
 * the interval types passed to loadData.
 */
package milator.view;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import milator.marineweather.WeatherDb;

public class HighLowTideActivity extends StationActivity
{
	private HighLowTideTableViewBuilder _builder;
	private GetTidalStationDataUtil _gsdu = null;
	private int _intervalType = 0;
	private boolean _reloadOnResume = false;
	private final static int DAILY_ID = 0;
	private final static String DAILY_STR = "Daily";
	private final static int WEEKLY_ID = 1;
	private final static String WEEKLY_STR = "Weekly";
	private final static int MONTHLY_ID = 2;
	private final static String MONTHLY_STR = "Monthly";
	private final static int ADD_TO_FAVORITES_ID = 3;
	private final static String ADD_TO_FAVORITES_STR = "Add To Favorites";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without a station entry after the superclass setup, no view is built and nothing loads.
		if (_stationEntry != null) {
			setupView();
			loadData(0);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration arg0) {
		super.onConfigurationChanged(arg0);
	}

	private void cancelBackgroundThreads() {
		if (_gsdu != null) {
			// OnActivityPause returns true only if a fetch was still running. Pausing mid-load
			// sets this flag to true; pausing after the table arrived sets it to false.
			_reloadOnResume = _gsdu.OnActivityPause();
			_gsdu = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Cancelling here as well means a state save in the middle of a load also marks the load
		// for restart.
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
		// Only a load that was stopped before it finished is started again.
		if (_reloadOnResume) {
			loadData(_intervalType);
		}
	}

	private void setupView() {
		_builder = new HighLowTideTableViewBuilder(this);
		View view = _builder.getView();
		setContentView(view);
	}


	private void loadData(int intervalType) {
		// Each load makes a new loader; the old one is cancelled first.
		cancelBackgroundThreads();
		// Reset after cancelling, because cancelling the previous loader may have set the flag to
		// true.
		_reloadOnResume = false;
		_intervalType = intervalType;
		_gsdu = new GetTidalStationDataUtil(this, _builder, _stationEntry);
		_gsdu.showTidalData(intervalType, false);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		addHomeButtonToMenu(menu);

		menu.add(0, DAILY_ID,    0, DAILY_STR);
		menu.add(0, WEEKLY_ID,   0, WEEKLY_STR);
		// The monthly option is offered unless the weather database says this station and type
		// cannot show it; with no station entry it is always offered.
		boolean addMonthly = true;
		if (_stationEntry != null) {
			String stationid = _stationEntry.getStationId();
			int type = _stationEntry.getType();
			WeatherDb weatherdb = WeatherDb.getInstance();
			addMonthly = weatherdb.getCanShowMonthlyPredictions(stationid, type);
		}
		if (addMonthly) {
			menu.add(0, MONTHLY_ID,  0, MONTHLY_STR);
		}
		menu.add(0, ADD_TO_FAVORITES_ID,  0, ADD_TO_FAVORITES_STR);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		// Handle item selection
		switch (item.getItemId()) {
		case DAILY_ID:
			loadData(0);
			break;
		case WEEKLY_ID:
			loadData(1);
			break;
		case MONTHLY_ID:
			loadData(2);
			break;
		case ADD_TO_FAVORITES_ID:
			addFavorite();
			break;
		case 9999:
			// home menu item
			retval = goToHomeScreen(this);
			break;
		case android.R.id.home:
			retval = actionBarButtonClick();
			break;
		// Unknown ids return false so the framework can handle them.
		default:
			retval = false;
			break;
		}
		return retval;
	}

	@Override
	protected boolean actionBarButtonClick() {
		return defaultBackButtonAction();
	}
}
