/*
 * Hosts a TrackListScreenNavigator as the whole content view and routes back navigation through
 * its view stack. The back key and the action-bar home button both call gotoPreviousView. That
 * method first lets the navigator handle an escape in the map view, and otherwise pops one view.
 * Only when no view is left does the back key fall to the default handling, or the home button
 * finish the activity. The navigator's background threads are cancelled on pause and on state
 * save, and the navigator is notified on resume.
 */
package milator.view;

import android.os.Bundle;
import android.view.KeyEvent;

public abstract class TrackNavigatorActivity extends ActivityWithBuiltInDialogs {
	
	public TrackListScreenNavigator _trackNavigator;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		_trackNavigator = new TrackListScreenNavigator(this);
		this.setContentView(_trackNavigator);
		return;
	}
	
	public boolean gotoPreviousView(){
	
		boolean result = true;
		
		boolean handled = _trackNavigator.handleEscapeInMapView();
		
		if (!handled) {
			
			int currView = _trackNavigator.getCurrentViewType();
			if ((currView == 5) ||
				(currView == 7)) {
				_trackNavigator.showPoiIterControls();
			}
					
			int newView = _trackNavigator.popCurrentView();
			// -1 means there is no view left to go back to
			if (newView == -1) {
				result = false;
			}
		}
		
		return result;
	}
	
	protected boolean actionBarButtonClick() {
		boolean movedBack = gotoPreviousView();
		if (!movedBack) {
			this.finish();
		}
		return true;
	}
	
	// shows the map expired dialog if necessary
	protected boolean showMapExpiredDialog () {
		return _trackNavigator.displayMapExpiredIfNecessary();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean movedBack = gotoPreviousView();
			if (movedBack) {
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}

	protected void onSaveInstanceState(Bundle outState) {
		_trackNavigator.cancelBackgroundThreads();
		super.onSaveInstanceState(outState);
		return;
	}
	
	protected void onPause() {
		_trackNavigator.cancelBackgroundThreads();
		super.onPause();
		return;
	}
	
	protected void onResume() {
		_trackNavigator.OnActivityResume();
		super.onResume();
		return;
	}
	
	protected boolean getPromptForRating()
	{
		return true;
	}
}
