/*
 * Refreshes the catalog of items for the Dungeons activity. refreshCatalogList posts a request on
 * a background thread behind cancellable dialog 0, and setUrlText writes the response text to the
 * catalog file. The fetch callbacks then pass the shared DownloadStatus back to the UI thread. On
 * success the file is reloaded by CatalogFileLoadWorker behind dialog 3, and catalogFileLoaded
 * returns to the UI thread to store the vector in MapDb and show it. Failures show dialog 1 with
 * the collected error text.
 */
package com.example.dungeons;

import java.util.Vector;

import android.view.View;

import milator.network.AsynchronousHttpUrlGetter;
import milator.network.DownloadStatus;
import milator.network.HttpUrlTextReceiver;
import milator.storage.CatalogFileLoadListener;
import milator.storage.CatalogFileLoadWorker;
import milator.storage.GetOrdersString;
import milator.storage.MapDb;
import milator.storage.RestUrls;
import milator.util.Cancellable;
import milator.util.FileUtil;

public class CatalogRefreshUtil implements CatalogFileLoadListener, HttpUrlTextReceiver {

	/**
	 * A new one is made for each refresh; it is written on the fetch thread and read on the UI
	 * thread.
	 */
	private DownloadStatus _downloadStatus = null;
	private AsynchronousHttpUrlGetter _ahug = null;
	private GetOrdersString _gos = null;
	private Dungeons _activity;
	
	public CatalogRefreshUtil(Dungeons activity) {
		_activity = activity;
		_downloadStatus = null;
		_ahug = null;
	}
	

	
	private class PostDownloadProcessor implements Runnable {
		
		DownloadStatus _ds;
		public PostDownloadProcessor(DownloadStatus ds) {
			_ds = ds;
		}
		@Override
		public void run() {
			// Clearing the getter means a later cancel finds no request to cancel.
			_ahug = null;
			try {
				// dismissDialog throws if dialog 0 is no longer showing, for example after the
				// user cancelled; that exception is ignored.
				_activity.dismissDialog(0);
			}
			catch (Exception ex) {
				
			}

			if (_ds._succ) {
				// true skips the catalog held in MapDb, so the newly written file is read.
				buildCatalogViewFromFileIfExists(true);
			}
			else {
				String errorMessage = "Error occured while refresing the map list." + _ds._errMsg;
				_activity.prepareInfoDialog("Error", errorMessage, null);
				_activity.showDialog(1);
			}
		}
	}


	
	/**
	 * GetOrdersString is created and executed only on first use, then reused for every later
	 * refresh.
	 */
	private String getOrdersString() {

		if(_gos == null) {
			_gos = new GetOrdersString();
			_gos.execute(_activity);
		}
		
		return _gos.getOrdersString();
	}
	
	
	public void refreshCatalogList() {
		RestUrls rurls = RestUrls.getInstance();
		String ordersString = getOrdersString();
		
		MapDb mdb = MapDb.getInstance();

		Vector keyV = mdb.getKeyList();
		String catalogHttpUrl = rurls.getCatalogHttpUrlBase();
		// The POST parameters combine the orders string with the key list from MapDb.
		Vector catalogHttpUrlParameters = rurls.getCatalogHttpUrlParameters(ordersString, keyV);
		
		_activity.prepareCancellableDialog("Refreshing catalog list.", "Please wait while we refresh the list of available items...", 
				_cancelItemRefreshFromNetwork);
		_activity.showDialog(0);
		
		_ahug = new AsynchronousHttpUrlGetter(this);
		_downloadStatus = new DownloadStatus ();
		_ahug.setUsePost(true);

		_ahug.addPostUrl(_downloadStatus, catalogHttpUrl, catalogHttpUrlParameters);
		Thread thr = new Thread (_ahug);
		// Results arrive on this thread through setUrlText, then allUrlsFetched or
		// unforeSeenException.
		thr.start();
	}


	
	/**
	 * Returns true only if a request was in flight; dialog 0 is dismissed either way.
	 */
	private boolean CancelItemRefreshFromNetwork() {
		boolean retVal = false;
		if (_ahug != null) {
			_ahug.cancel();
			_ahug = null;
			retVal = true;
		}

		try {
			_activity.dismissDialog(0);
		}
		catch (Exception ex) {

		}
		return retVal;
	}
	
	private Cancellable _cancelItemRefreshFromNetwork = new Cancellable() {

		@Override
		public void cancel() {
			CancelItemRefreshFromNetwork();
		}
	};


	@Override
	public void setUrlText(Object userData, String url, String text,
			boolean errFlag, String errMsg) {
		// userData is the DownloadStatus passed to addPostUrl.
		DownloadStatus ds = (DownloadStatus)userData;
		
		if (errFlag) {
			ds._succ = false;
			// Appends, so _errMsg collects the text of every failure.
			ds._errMsg += errMsg;
		}
		else {
			ds._succ = true;
			
			RestUrls rurls = RestUrls.getInstance();
			String catalogFileUrl = rurls.getCatalogFileUrl(_activity); 
			
			try
			{
				// The reload reads this file, so a failed write sets _succ back to false and shows
				// the error instead.
				FileUtil.writeStringToFile(catalogFileUrl, text);
			}
			catch (Exception ex) {
				ds._succ = false;
				ds._errMsg += "Error writing catalog file to disk: " + ex.toString() +
						"  +fileurl=" + catalogFileUrl;
			}
		}
	}


	@Override
	public void allUrlsFetched() {
		schedulePostDownloadProcessor();
	}

	@Override
	public void unforeSeenException(String err) {
		// Marks the failure and still schedules processing, so the dialog is closed and the error
		// is shown.
		_downloadStatus._succ = false;
		_downloadStatus._errMsg += err;
		schedulePostDownloadProcessor();
	}

	private void schedulePostDownloadProcessor() {
		PostDownloadProcessor scp = new PostDownloadProcessor (_downloadStatus);
		// Dialogs and views are changed only on the UI thread.
		_activity.runOnUiThread(scp);
	}

	public void setUpView() {
		_activity.setRefreshButtonVisibility(View.VISIBLE);
	}

	private void buildCatalogViewFromFileIfExists(boolean forceLoad) {
		MapDb mdb = MapDb.getInstance();
		Vector catalog = mdb.getCatalog();
		
		// The held catalog is used only when forceLoad is false; a missing file just shows the
		// refresh button.
		if(catalog != null && forceLoad == false) {
			_activity.updateCatalog(catalog);
		}
		else {
			RestUrls rurls = RestUrls.getInstance();

			String catalogFileUrl = rurls.getCatalogFileUrl(_activity);

			boolean fileExists = FileUtil.exists(catalogFileUrl);

			if (fileExists) {
				_activity.prepareNonCancellableProgressDialog("Loading from disk.", 
						"Please wait while we load the list of available items from file...");
				_activity.showDialog(3);

				CatalogFileLoadWorker rfw = new CatalogFileLoadWorker(catalogFileUrl, this);
				Thread thr = new Thread(rfw);
				thr.start();
			}

			else {
				//Make the button visible.
				_activity.setRefreshButtonVisibility(View.VISIBLE);
			}
		}
	}



	@Override
	public void catalogFileLoaded(boolean succ, Vector vec, String mesg) {
		// Called on the loader thread; the results are copied into a Runnable for the UI thread.
		PostCatalogListFromFileRefreshed pcfb = new PostCatalogListFromFileRefreshed (succ, vec, mesg);
		_activity.runOnUiThread(pcfb);
	}

	private class PostCatalogListFromFileRefreshed implements Runnable {
		boolean _succ;
		Vector _vec;
		String _mesg;
		PostCatalogListFromFileRefreshed (boolean succ, Vector vec, String mesg) {
			_succ = succ;
			_vec = vec;
			_mesg = mesg;
		}
		public void run() {
			PostCatalogListFromFileRefreshedBody (_succ, _vec, _mesg);
		}
	}


	private void PostCatalogListFromFileRefreshedBody (boolean succ, Vector vec, String mesg) {
		try {
			_activity.dismissDialog(3);
		}
		catch (Exception ex) {

		}

		if (succ) {
			if (vec != null) {
				// A loaded catalog hides the refresh button; if succ is true but vec is null, only
				// the dialog is closed.
				_activity.setRefreshButtonVisibility(View.GONE);

				MapDb mapDb = MapDb.getInstance();
				mapDb.setCatalog(vec);
				_activity.updateCatalog(vec);

				// Billing is prepared only after the catalog is stored and shown.
				_activity.prepareInAppBilling();
			}
		}
		else {
			//Error, display it.
			_activity.prepareInfoDialog("Error", mesg, null);
			_activity.showDialog(1);
		}
	}
}
