/*
 * Checks a chosen network base map by downloading its tile JSON. executeBody looks up the source's
 * JSON URL, shows a cancellable progress dialog bound to a new GetTileJsonOverNetwork, and runs
 * that fetcher on its own thread. The fetcher's report is moved to the UI thread. There the
 * progress dialog is removed, only a failure gets an info dialog, and the listener learns whether
 * the JSON was fetched, validated and saved.
 */
package milator.backgroundmaps;

import milator.view.ActivityWithBuiltInDialogs;

// Fetch and save the tile json of the selected background map source
public class VerifyNetworkBaseMap implements GetTileJsonOverNetwork.GetTileJsonOverNetworkListener {
    public interface VerifyNetworkBaseMapListener {
        public void networkBaseMapVerified(boolean verified);
    }
    
    public VerifyNetworkBaseMap(ActivityWithBuiltInDialogs activity, VerifyNetworkBaseMapListener listener, String basemapSourceKey) {
        _activity = activity;
        _listener = listener;
        _basemapSourceKey = basemapSourceKey;
    }
    
    void executeBody() {
        String title = "Verifying Network Basemap...";
        String message = "Verifying selected Network Basemap...";
        BaseMapSources bms = BaseMapSources.getInstance();
        // An unknown key yields an empty URL, which is still handed to the fetcher.
        String url = bms.getBaseMapJsonUrl(_basemapSourceKey);
        GetTileJsonOverNetwork gjon = new GetTileJsonOverNetwork(this, url, _basemapSourceKey);
        _activity.prepareCancellableDialog(title, message, gjon);
        _activity.showDialog(0);
        Thread thr = new Thread(gjon);
        thr.start();
    }
    
    public void execute() {
        executeBody();
    }

    @Override
    public void availableJsonAsText(final String text, final boolean err, final String errStr, final String basemapSourceKey) {
        // This callback could be running in non-UI thread
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // must be UI thread
                PostAvailableJsonAsText(text, err, errStr, basemapSourceKey);
            }
        });
    }

    
    /**
     * The progress dialog is removed first, with any failure there ignored. Success shows no
     * dialog, and since ok is never changed, the listener receives true exactly when err is false.
     */
    public void PostAvailableJsonAsText(final String text, final boolean err, final String errStr, final String basemapSourceKey) {
        // This callback is running in UI thread
        boolean ok = true;
        try {
            _activity.removeManagedDialog(0);
        } catch (Exception e) {
        }
        
        if (err) {
            String title = "Error verify Network Basemap Source";
            String message = errStr;
            _activity.prepareInfoDialog(title, message, null);
            _activity.showDialog(1);
        } 
        
        if (null != _listener) {
            _listener.networkBaseMapVerified(err ? false : ok);
        }
    }
    
    ActivityWithBuiltInDialogs _activity;
    VerifyNetworkBaseMapListener _listener;
    String _basemapSourceKey;
}
