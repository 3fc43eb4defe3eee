/*
 * Runs map downloads through a MapDownloadUtil tied to the activity lifecycle. Each download, bulk
 * download or key registration creates a fresh util, replacing any previous one. Pausing or saving
 * state tells the current util to pause and drops it. Resuming builds a new util and keeps it only
 * if it reports that it resumed.
 */
package milator.view;

import android.os.Bundle;

import java.util.Vector;

public abstract class MapdownloadActivityBase extends ActivityWithBuiltInDialogs
{
	MapDownloadUtil _mapdutil = null;
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	}
	
	protected void downloadMap(String mapKey, String viewName)
	{
		_mapdutil = new MapDownloadUtil(this, null);
        _mapdutil.downloadMapWithAsking(mapKey, viewName);
	}
	
	protected void registerNewKey()
	{
		_mapdutil = new MapDownloadUtil(this, null);
		_mapdutil.registerNewKey();
	}
	protected void downloadChartsInBulk(Vector keyNamePairV, boolean filterAlreadyDownlaoded, int maxChartsToDownload)
	{
		_mapdutil = new MapDownloadUtil(this, null);
		_mapdutil.downloadMapList(keyNamePairV, filterAlreadyDownlaoded, maxChartsToDownload);
	}
	
	protected void onSaveInstanceState(Bundle outState) 
	{
	    OnActivityPause();
	}

	private void OnActivityPause()
	{
		// When both onPause and onSaveInstanceState run, this null check makes the second call do
		// nothing.
		if (_mapdutil != null)
		{
			_mapdutil.OnActivityPause();
			_mapdutil = null;
		}
	}

	@Override
	protected void onPause()
	{
		OnActivityPause();
		super.onPause();
	}

	private void OnActivityResume()
	{
		_mapdutil = new MapDownloadUtil(this, null);
		boolean resumed = _mapdutil.OnActivityResume();
		if (resumed == false)
			_mapdutil = null;
	}
	
	@Override
	protected void onResume()
	{
		OnActivityResume();
		super.onResume();
	}	
}
