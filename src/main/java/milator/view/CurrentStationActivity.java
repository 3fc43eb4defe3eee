/*
 * Shows current predictions for the station chosen by StationActivity and lets the user switch the
 * prediction interval between daily, weekly and monthly. loadData starts a
 * GetCurrentStationDataUtil that fills the CurrentPredictionTableViewBuilder. On pause or state
 * save the running loader is stopped, and its answer to whether work was cut short is kept in
 * _reloadOnResume. onResume then reloads with the last interval only when that flag is set.
 */
package milator.view;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class CurrentStationActivity extends StationActivity {

    private CurrentPredictionTableViewBuilder _builder;
    
    /**
     * Loader for the current request; null when nothing is running.
     */
    private GetCurrentStationDataUtil _gsdu = null;
    
    /**
     * Interval of the last request (0 daily, 1 weekly, 2 monthly), reused by onResume.
     */
    private int _intervalType = 0;
    
    private boolean _reloadOnResume = false;
    
    private static final int DAILY_ID = 0;
    
    private static final int WEEKLY_ID = 1;
    
    private static final int MONTHLY_ID = 2;
    
    private static final int ADD_TO_FAVORITES_ID = 3;

    private static final String DAILY_STR = "Daily";

    private static final String WEEKLY_STR = "Weekly";

    private static final String MONTHLY_STR = "Monthly";

    private static final String ADD_TO_FAVORITES_STR = "Add To Favorites";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	// Without a station entry no view is built and no data is loaded, and the menu then shows only
	// the home button.
	if (_stationEntry != null)
	{

	    setupView();
	    loadData(0);
	}	
    }
    
    @Override
    public void onConfigurationChanged(Configuration arg0) {
	super.onConfigurationChanged(arg0);
    }
    
    private void cancelBackgroundThreads()
    {
	if (_gsdu != null)
	{
	    // The result of OnActivityPause decides whether onResume reloads; clearing the reference
	    // makes a second cancel do nothing.
	    _reloadOnResume = _gsdu.OnActivityPause();
	    _gsdu = null;
	}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
	cancelBackgroundThreads();
	super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onPause()
    {
	cancelBackgroundThreads();
	super.onPause();
    }
    
    @Override
    protected void onResume()
    {
	super.onResume();
	// Only a load that was stopped before it finished is started again.
	if (_reloadOnResume)
	{
	    loadData(_intervalType);
	}
    }
    
    private void setupView() {
	
	_builder = new CurrentPredictionTableViewBuilder(this, _stationEntry);

	View view = _builder.getView();
	
	setContentView(view);
    }
    
    private void loadData(int intervalType)
    {
	// Every load creates a new loader; the previous one is cancelled first.
	cancelBackgroundThreads();
	_reloadOnResume = false;
	_intervalType = intervalType;
	_gsdu = new GetCurrentStationDataUtil(this, _builder, _stationEntry);
	
	_gsdu.showData(intervalType, false);	
    }
       
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	addHomeButtonToMenu(menu);
	if (_stationEntry != null)
	{
	    int type = _stationEntry.getType();
	    // Interval choices appear only for type 1 stations; other types keep the daily data loaded
	    // in onCreate.
	    if (type == 1)
	    {
		menu.add(0, DAILY_ID, 0, DAILY_STR);
		menu.add(0, WEEKLY_ID, 0, WEEKLY_STR);
		menu.add(0, MONTHLY_ID, 0, MONTHLY_STR);
	    }
	    menu.add(0, ADD_TO_FAVORITES_ID, 0, ADD_TO_FAVORITES_STR);
	}
        return true;
    }	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean handled = true;
	switch (item.getItemId()) {
	// Menu ids 0, 1 and 2 map directly to the interval types passed to loadData.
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
	case android.R.id.home:
	    handled = actionBarButtonClick();
	    break;
	case 9999:
	    handled = goToHomeScreen(this);
	    break;
	default:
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
