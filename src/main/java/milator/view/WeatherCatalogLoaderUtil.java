/*
 * Loads one weather catalog file, chosen by country, catalog type and key, and passes the parsed
 * objects to a listener. execute first checks pushWithoutLoad. For a root key missing from
 * WeatherDb it reports (null, -1) at once. Otherwise it shows a progress dialog and runs a
 * WeatherCatalogFileLoader on a new thread. The loader calls weatherCatalogParsed, which moves to
 * the UI thread before PostFileParsing closes the dialog and shows an error or calls the listener.
 * OnActivityPause cancels any running loader.
 */
package milator.view;

import android.app.Activity;
import android.content.Intent;

import java.util.Vector;

import milator.marineweather.WeatherCatalogFileLoader;
import milator.marineweather.WeatherCatalogFileLoaderListener;
import milator.marineweather.WeatherDb;

class WeatherCatalogLoaderUtil implements WeatherCatalogFileLoaderListener
{		
    interface WeatherCatalogLoaderUtilListner
    {
    	void fileLoaded(Vector objV, int catalogFileType);
    }
	
	/**
	 * Intent extra names; startCorrectActivity writes the same literal strings "key" and "ctype".
	 */
	public static final String CATALOG_FILE_KEY = "key";
	public static final String CATALOG_TYPE_KEY = "ctype";

	public WeatherCatalogLoaderUtil(int countryCode,
			                                   int catalogType,
			                                   String key,
			                                   ActivityWithBuiltInDialogs activity,
			                                   WeatherCatalogLoaderUtilListner listener)
	{
		_countryCode = countryCode;
		_catalogType = catalogType;
		_key = key;
		_activity = activity;
		_listener = listener;
	}
	
	@Override
	public void weatherCatalogParsed(final int countryCode,
			                        final int catalogType,
                                    final String key,
                                    final int catalogFileType,
                                    final Vector objV,
							        final boolean err,
						            final String errStr)
	{
		// The parse result is posted to the UI thread because PostFileParsing works with dialogs
		// and the listener.
		_activity.runOnUiThread(
				                      new Runnable()
	      {
            public void run()
            {
            	PostFileParsing(countryCode,
					                  catalogType,
					                  key,
					                  catalogFileType,
					                  objV,
							          err,
						              errStr);
            }
          });         
	}
	
	public void PostFileParsing(int countryCode,
			                    int catalogType,
			                    String key,
			                    int catalogFileType,
			                    Vector objV,
			                    boolean err,
		                        String errStr)
	{
		try
		{
			// Dismissing can throw if the progress dialog is not showing; that is ignored so the
			// result is still handled.
			_activity.dismissDialog(3);
		}
		catch(Exception ex)
		{}
		
		if (err)
		{
			String title = "Error";
			String mesg = "Error:";
			// With a null errStr the message is just "Error:".
			if (errStr != null)
				mesg += errStr;
			
			_activity.prepareInfoDialog(title, mesg, null);
			_activity.showDialog(1);
		}
		else
		{
			emitCallBack(objV, catalogFileType);
		}
	}
	
	/**
	 * Cancels the loader and clears the reference so a second pause does nothing.
	 */
	public void OnActivityPause()
	{
		if (_rcfl != null)
		{
			_rcfl.cancel();
			_rcfl = null;
		}
	}
	
	private void loadFileAsynchronously()
	{
		_activity.prepareNonCancellableProgressDialog("Loading from disk.", "Please wait while we load the catalog file...");
		_activity.showDialog(3);
	    // The loader gets this object as its listener; the thread is not kept, and cancelling goes
	    // through _rcfl.
	    _rcfl = new WeatherCatalogFileLoader(_countryCode,
	    		                                          _catalogType,
	    		                                          _key,
                                                          this);
        Thread thr = new Thread(_rcfl);
        thr.start();
	}
	
	private void emitCallBack(Vector objV, int catalogFileType)
	{
		if (_listener != null)
		{
			_listener.fileLoaded(objV, catalogFileType);
		}
	}
	
	/**
	 * Returns true only for a root catalog key that does not exist in the catalog. In that case
	 * the listener gets a null vector and file type -1, and no file is read.
	 */
	private boolean pushWithoutLoad()
	{
		boolean keyExists = false;
		WeatherDb catInst = WeatherDb.getInstance();
		boolean isRootKey = catInst.isRootCatalogFile(_countryCode,
				                                                     _catalogType,
				                                                     _key);
		
		if (isRootKey)
		{
		    keyExists = catInst.existsKeyInCatalog(_countryCode,
                                                                _catalogType,
                                                                _key);
            if (!keyExists)
            {
        		emitCallBack(null, -1);
        		return true;
            }
		}
		
		return false;
	}
	
	/**
	 * Either reports at once or starts the background load, never both.
	 */
	public void execute()
	{
		boolean pushed = pushWithoutLoad();
		if (!pushed)
			loadFileAsynchronously();
	}
	
	/**
	 * Opens the screen that matches the catalog's file type: 0 opens
	 * StationCatalogKeyValueActivity, 1 opens StationListActivity, and any other value starts
	 * nothing. Country and catalog type are sent as string extras.
	 */
	public static void startCorrectActivity(Activity callingActivity,
			                                int countryCode,
			                                int catalogType,
			                                String key)
	{
		WeatherDb weatherDb = WeatherDb.getInstance();

		int catalogFileType = weatherDb.getCatalogFileType(countryCode,
				                                                            catalogType,
				                                                            key);
		Intent intent = null;
		if (catalogFileType == 0 ||
			catalogFileType == 0 ||
			catalogFileType == 0)
		{
			intent = new Intent(callingActivity, StationCatalogKeyValueActivity.class);
		}
		else if (catalogFileType == 1 ||
			catalogFileType == 1 ||
            catalogFileType == 1)
		{
			intent = new Intent(callingActivity, StationListActivity.class);
		}

		if (intent != null)
		{
			intent.putExtra("country", ""+countryCode);
			intent.putExtra("key", key);
			intent.putExtra("ctype", ""+catalogType);
			callingActivity.startActivity(intent);
		}
	}

	private ActivityWithBuiltInDialogs _activity;
	private WeatherCatalogFileLoader _rcfl = null;
	private int _countryCode;
	private int _catalogType;
	private String _key;
	private WeatherCatalogLoaderUtilListner _listener;
}
