package milator.mbglintf;

import android.os.Bundle;
import android.view.KeyEvent;

import milator.view.ActivityWithBuiltInDialogs;

/**
 * Base activity whose whole content is a TrackListScreenNavigator view stack. The back key and the
 * action bar button pop that stack, and the lifecycle callbacks are forwarded to the navigator.
 */
public abstract class TrackNavigatorActivity  extends ActivityWithBuiltInDialogs {
    public TrackListScreenNavigator _trackNavigator;
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        _trackNavigator = new TrackListScreenNavigator(this);
        setContentView(_trackNavigator);
    }
    /**
     * Returns true when a view was popped; popCurrentView returning -1 means nothing was popped.
     */
    public boolean gotoPreviousView()
    {
        return (_trackNavigator.popCurrentView()!=-1);
    }
    @Override
    protected boolean actionBarButtonClick() {
        // Reports the click as handled even when nothing was popped.
        gotoPreviousView();
        return true;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When nothing is left to pop, the key goes to the superclass's default handling.
            boolean handledIt = gotoPreviousView();
            if (handledIt) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Background work is cancelled before the superclass pauses.
        _trackNavigator.cancelBackgroundThreads();
        super.onPause();
    }

    @Override
    protected void onResume() {
        _trackNavigator.OnActivityResume();
        super.onResume();
    }

    @Override
    protected void onStop() {
    	_trackNavigator.OnActivityStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() 
    {
        _trackNavigator.OnActivityDestroy();
        super.onDestroy();
    }

    protected boolean showMapExpiredDialog() {
        return _trackNavigator.displayMapExpiredIfNecessary();
    }

    @Override
    protected boolean getPromptForRating() {
        return true;
    }
}
