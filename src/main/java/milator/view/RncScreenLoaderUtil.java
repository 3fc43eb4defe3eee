/*
 * Opens a catalog for a country and key, either by reporting straight away or by parsing the
 * catalog file on a background thread. execute first asks RncCatalog for the key's file type; for
 * type 2 with a key that does not exist for the country, the listener gets a null vector and type
 * 2 with no loading. Otherwise a non-cancellable progress dialog (id 3) is shown and an
 * RncCatalogFileLoader runs on its own thread. It reports back through rncCatalogFileParsed, which
 * moves the result to the UI thread, closes the progress dialog and shows an error or passes the
 * parsed objects to the listener. OnActivityPause cancels a loader still running, and
 * startCorrectActivity is a separate static helper that launches the screen for a key.
 */
package milator.view;

import android.app.Activity;
import android.content.Intent;

import java.util.Vector;

import milator.rnccatalog.RncCatalog;
import milator.rnccatalog.RncCatalogFileLoader;
import milator.rnccatalog.RncCatalogFileLoaderListener;

// Opening a catalog involves 
// i) loading a file from disk
// or ii) opening an alias.
// This class contains the code needed for doing that.
class RncScreenLoaderUtil implements RncCatalogFileLoaderListener {

    /**
     * Extra name that startCorrectActivity uses for the catalog key; the country goes under the
     * extra "country" as a decimal string.
     */
    public static final String CATALOG_FILE_KEY = "key";
    
    // country from which to load, key to load
    private int _countryCode;
    private String _key;
    private ActivityWithBuiltInDialogs _activity;
    /**
     * Loader started by loadFileAsynchronously; null before any load and after OnActivityPause has
     * cancelled it.
     */
    private RncCatalogFileLoader _rcfl = null;
    
    interface RncScreenLoaderUtilListener {
    	void fileLoaded(Vector objV, int objType);
    }
    
    private RncScreenLoaderUtilListener _listener;
    
    public RncScreenLoaderUtil(int countryCode, 
                               String key, 
                               ActivityWithBuiltInDialogs callingActivity,
                               RncScreenLoaderUtilListener listener)
    {
        _countryCode = countryCode;
        _key = key;
        _activity  = callingActivity;
        _listener = listener;
    }
    
    /**
     * Runs on the loader's thread, so the work is posted to the UI thread, where PostFileParsing
     * can touch dialogs and the listener can touch views.
     */
    @Override public void rncCatalogFileParsed
	    (final int catalogFileType, final Vector objV, 
       	 final boolean err, final String errStr) {
        
        _activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                PostFileParsing(catalogFileType, objV, err, errStr);
            }
        });
    }

    /**
     * Dialog 3 is dismissed on success and on error; an exception, for example when the dialog is
     * not showing, is swallowed so the result is still handled.
     */
    public void PostFileParsing(int catalogFileType,
                                Vector objV,
                                boolean err, 
                                String errStr) {
        
        // 3: progress dialog
        try {_activity.dismissDialog(3);}
        catch (Exception e) {}

        if (err) {
            String title = "Error";
            // The error text is appended without a separator, so errStr "bad header" gives
            // "Error:bad header"; a null errStr leaves just "Error:".
            String mesg = "Error:";
            if (errStr != null) {
                mesg += errStr; 
            }
            _activity.prepareInfoDialog(title, mesg, null);
            // 1: info dialog
            _activity.showDialog(1);
        }
        else {
           emitCallBack(objV, catalogFileType);
        }
    }

    public void OnActivityPause() {
        if (_rcfl != null) {
            _rcfl.cancel();
            _rcfl = null;
        }
    }
        
    
    /**
     * The progress dialog is shown before the thread starts, so the callback that dismisses it
     * always follows its display.
     */
    private void loadFileAsynchronously() {

        _activity.prepareNonCancellableProgressDialog
        ("Loading from disk.", "Please wait while we load the catalog file...");
        
        _activity.showDialog(3);
        
        _rcfl = new RncCatalogFileLoader(_countryCode,
                                         _key,
                                         this);
        
        Thread thr = new Thread(_rcfl);

        thr.start();
    }
    
    private void emitCallBack(Vector objV, int catalogFileType) {
    	if (_listener != null) {
    		_listener.fileLoaded(objV, catalogFileType);
    	}
    }
    
    /**
     * Returns true only when it has already called the listener itself. Example: type 2 and
     * keyExists false gives fileLoaded(null, 2) and true; type 2 with an existing key, or any
     * other type, returns false so execute loads the file.
     */
    private boolean pushWithoutLoad() {
        boolean pushed = false;
        RncCatalog catInst = RncCatalog.getInstance();
        int catalogType = catInst.getCatalogFileType(_key);
        // catalog type 2: alias
        if (catalogType == 2) {
            boolean exists = catInst.keyExists(_countryCode, _key);
            if (!exists) {
                emitCallBack(null, 2);
                pushed = true;
            }            
        }
        return pushed;
    }
    
    /**
     * Call once per load; each call to loadFileAsynchronously replaces _rcfl with a new loader.
     */
    public void execute() {
        boolean pushed = pushWithoutLoad();
        if (!pushed)
            loadFileAsynchronously();
    }
    
    // Starts the activity matching the catalog file type of the key.
    public static void startCorrectActivity(Activity callingActivity,
                                            int countryCode,
                                            String key)
    {
        RncCatalog catInst = RncCatalog.getInstance();
        Intent intent;
        // Only file type 0 opens RncCatalogWithScaleActivity; every other type, alias type 2
        // included, opens RncCatalogActivity.
        if (catInst.getCatalogFileType(key) == 0) {
           intent = new Intent(callingActivity, RncCatalogWithScaleActivity.class);
        }
        else {
           intent = new Intent(callingActivity, RncCatalogActivity.class);
        }    
        intent.putExtra("country", "" + countryCode);
        intent.putExtra(CATALOG_FILE_KEY, key);
        callingActivity.startActivity(intent);        
    }
}
