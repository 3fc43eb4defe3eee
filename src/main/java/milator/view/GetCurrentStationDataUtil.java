/*
 * Runs one current-prediction fetch for a station on a background thread behind a cancellable
 * loading dialog, then handles the result on the UI thread. On success the container goes to the
 * table builder. Error code 2 opens an upgrade prompt. Any other error shows an info dialog whose
 * button can lead to an offer of cached data, and accepting that offer fetches again with
 * readCached set. Dialog ids 0 (loading), 1 (error) and 2 (cache question) are shared with the
 * activity. _gsd is non-null only while a fetch is running.
 */
package milator.view;

import android.content.DialogInterface;

import milator.marineweather.CurrentPredictionEntryContainer;
import milator.marineweather.GetCurrentStationData;
import milator.marineweather.GetCurrentStationDataListener;
import milator.marineweather.StationEntry;
import milator.marineweather.WeatherDb;
import milator.storage.AppType;
import milator.storage.RestUrls;

class GetCurrentStationDataUtil implements GetCurrentStationDataListener {
	private CurrentPredictionTableViewBuilder _builder;
	private ActivityWithBuiltInDialogs _activity = null;
	private GetCurrentStationData _gsd = null;
	private StationEntry _stationEntry = null;

	public GetCurrentStationDataUtil(ActivityWithBuiltInDialogs activity, CurrentPredictionTableViewBuilder builder, StationEntry stationEntry) {
		_activity = activity;
		_builder = builder;
		_stationEntry = stationEntry;
	}

	public void showData(int intervalType, boolean readCached) {
		int catalogType = _stationEntry.getType();
		// The fetcher reports back to this object through currentStationData, and it also serves
		// as the dialog's cancellable, so cancelling the dialog stops it.
		_gsd = new GetCurrentStationData(_stationEntry.getStationId(), intervalType, this, readCached, catalogType, _activity);
		String title = "Loading";
		String message = "Fetching station data.....";

		// The dialog is shown before the thread starts, so even a very fast result finds dialog 0
		// open to dismiss.
		_activity.prepareCancellableDialog(title, message, _gsd);
		_activity.showDialog(0);
		Thread thr = new Thread(_gsd);
		thr.start();
	}

	/**
	 * Handles acceptance of the cached-data question by closing dialog 2 and fetching interval 0
	 * from the cache.
	 */
	private DialogInterface.OnClickListener _viewCachedData = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			try {
				// Dismiss failures are ignored because the dialog may already be gone.
				_activity.dismissDialog(2);
			} catch (Exception e) {
			}
			showData(0, true);
		}
	};

	/**
	 * With checkForCacheExistence true and no cache for this station and catalog type, nothing is
	 * shown and the flow ends at the error dialog.
	 */
	private void askAndShowCachedData(boolean checkForCacheExistence) {
		if (checkForCacheExistence) {
			WeatherDb weatherDb = WeatherDb.getInstance();
			int catalogType = _stationEntry.getType();
			boolean cacheExists = weatherDb.getCacheExists(_stationEntry.getStationId(), catalogType);
			if (!cacheExists) {
				return;
			}
		}
		String title = "View Cached Data?";
		String mesg = "Would you like to view cached data for this station?";

		_activity.prepareAskDialog(title, mesg, _viewCachedData, null);
		_activity.showDialog(2);
	}


	private DialogInterface.OnClickListener _askAndShowCachedData = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			try {
				_activity.dismissDialog(1);
			} catch (Exception e) {
			}
			askAndShowCachedData(true);
		}
	};

	/**
	 * Called on the fetch thread; dialog and view work is posted to the UI thread. Clearing _gsd
	 * makes a later OnActivityPause return false, so a finished fetch does not trigger a reload.
	 */
	public void currentStationData(final CurrentPredictionEntryContainer container, final boolean err, final String errMesg, final int errorCode) {

		_activity.runOnUiThread(new Runnable() {
			public void run() {
				PostCurrentPredictionFileParse(container, err, errMesg, errorCode);
			}
		});

		_gsd = null;
	}

	private void PostCurrentPredictionFileParse(final CurrentPredictionEntryContainer container, final boolean err, final String errMesg, final int errorCode) {

		try {
			_activity.dismissDialog(0); // get rid of the waiting dialog.
		} catch (Exception e) {
		};
		if (err) {
			// error code 2: trial version expired
			if (errorCode == 2) {
				// The upgrade link is built for this package and offered through a browser prompt,
				// with the server's message as its text.
				String packageName = AppType.getPackageName();
				String mapKey = "";
				RestUrls rurls = RestUrls.getInstance();
				String httpUrl = rurls.getUpdateToPaidUrl(mapKey, packageName);
				String title = "Trial Version Expired";
				String message = errMesg;
				AskAndLaunchBrowser aalb = new AskAndLaunchBrowser(_activity, title, message, httpUrl);
				aalb.execute();
			} else {
				String mesg = "Error:";
				if (errMesg != null) {
					mesg += errMesg;
				}
				String title = "Error";

				_activity.prepareInfoDialog(title, mesg, _askAndShowCachedData);
				_activity.showDialog(1);	
			}
		} else {
			// A successful result with a null container leaves the current table unchanged.
			if (container != null) {
				_builder.buildView(container);
			}
		}
	}

	/**
	 * Cancels an in-flight fetch so its result is not applied after the activity pauses; true if
	 * one was stopped.
	 */
	public boolean OnActivityPause() {
		if (_gsd != null) {
			_gsd.cancel();
			_gsd = null;
			return true;
		}
		return false;
	}

}
