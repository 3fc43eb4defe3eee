/*
 * Runs a refresh of the base map sources list from an activity. executeBody shows a cancellable
 * progress dialog bound to the BaseMapSources instance and starts the refresh with this object as
 * listener. The result, possibly delivered off the UI thread, is moved to the UI thread. There the
 * progress dialog is removed, an info dialog reports success or the error text, and the caller's
 * listener learns whether it succeeded.
 */
package milator.backgroundmaps;

import java.util.Vector;

import milator.view.ActivityWithBuiltInDialogs;

public class RefreshBaseMapSources implements BaseMapSources.BaseMapSourcesRefreshListener {
    public interface RefreshBaseMapSourcesListener {
        public void refreshBaseMapSourceFinished(boolean success);
    }
    
    public RefreshBaseMapSources(ActivityWithBuiltInDialogs activity, RefreshBaseMapSourcesListener listener) {
        _activity = activity;
        _listener = listener;

    }
    
    void executeBody() {
        String title = "Refreshing...";
        String message = "Refreshing available background maps...";
        BaseMapSources bms = BaseMapSources.getInstance();
        _activity.prepareCancellableDialog(title, message, bms);
        _activity.showDialog(0);
        bms.refreshAvailableSources(this);
    }
    
    public void execute() {
        executeBody();
    }
    
    @Override
    public void basemapSourcesRefreshed(final Vector keyValuePairsV, final boolean err, final String errStr) {
        // This callback could be running in non-UI thread
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // must be UI thread
                PostbasemapSourcesRefreshed(keyValuePairsV, err, errStr);
            }
        });
    }

    
    /**
     * Dialog 0 is the progress dialog and 1 the info dialog; a failure removing dialog 0 is
     * ignored so the result is still shown. ok is never changed, so the listener receives true
     * exactly when err is false.
     */
    public void PostbasemapSourcesRefreshed(final Vector keyValuePairsV, final boolean err, final String errStr) {
        // This callback is running in UI thread
        boolean ok = true;
        try {
            _activity.removeManagedDialog(0);
        } catch (Exception e) {
        }
        String title = "";
        String message = "";
        if (err) {
            title = "Error";
            message = errStr;
        } else {
            title = "Refresh Successful";
            message = "List of available background maps refreshed succesfully.";
                    
        }
        
        _activity.prepareInfoDialog(title, message, null);
        _activity.showDialog(1);
        if (null != _listener) {
            _listener.refreshBaseMapSourceFinished(err ? false : ok);
        }
    }
    
    ActivityWithBuiltInDialogs _activity;
    RefreshBaseMapSourcesListener _listener;
}
