/*
 * Runs one high/low tide fetch for a station on a background thread behind a cancellable loading
 * dialog, then handles the result on the UI thread. On success the container goes to the table
 * builder. Error code 2 opens an upgrade prompt. Any other error shows an info dialog whose button
 * can lead to an offer of cached data, and accepting that offer fetches again with readCached set.
 * Dialog ids 0, 1 and 2 mean loading, error and cache question, and _gsd is non-null only while a
 * fetch runs.
 */
package milator.view;

import android.content.DialogInterface;

import milator.marineweather.GetTidalStationData;
import milator.marineweather.GetTidalStationDataListener;
import milator.marineweather.HighLowTidePredictionContainer;
import milator.marineweather.StationEntry;
import milator.marineweather.WeatherDb;
import milator.storage.AppType;
import milator.storage.RestUrls;

class GetTidalStationDataUtil implements GetTidalStationDataListener {
	private HighLowTideTableViewBuilder _builder;
	private ActivityWithBuiltInDialogs _activity = null;
	private GetTidalStationData _gsd = null;
	private StationEntry _stationEntry = null;

	public GetTidalStationDataUtil(ActivityWithBuiltInDialogs activity, HighLowTideTableViewBuilder builder, StationEntry stationEntry) {
		_activity = activity;
		_builder = builder;
		_stationEntry = stationEntry;
	}

	public void showTidalData(int intervalType, boolean readCached) {
		// The fetcher reports back through tidalStationData and is also the dialog's cancellable,
		// so cancelling the dialog stops it.
		_gsd = new GetTidalStationData(_stationEntry.getStationId(), intervalType, this, readCached, _activity);
		String title = "Loading";
		String message = "Fetching station data.....";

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
				_activity.dismissDialog(2);
			} catch (Exception e) {
			}
			showTidalData(0, true);
		}
	};

	private void askAndShowCachedData(boolean checkForCacheExistence) {
		if (checkForCacheExistence) {
			WeatherDb weatherDb = WeatherDb.getInstance();
			// The cache is looked up under catalog type 0, not the entry's own type; if none
			// exists the flow ends at the error dialog.
			boolean cacheExists = weatherDb.getCacheExists(_stationEntry.getStationId(), 0);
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
	 * Called on the fetch thread; handling is posted to the UI thread. Clearing _gsd makes
	 * OnActivityPause report false once the fetch has delivered.
	 */
	public void tidalStationData(final HighLowTidePredictionContainer container, final boolean err, final String errMesg, final int errorCode) {

		_activity.runOnUiThread(new Runnable() {
			public void run() {
				PostPredictionFileParse(container, err, errMesg, errorCode);
			}
		});

		_gsd = null;
	}

	private void PostPredictionFileParse(final HighLowTidePredictionContainer container, final boolean err, final String errMesg, final int errorCode) {

		try {
			_activity.dismissDialog(0); // get rid of the waiting dialog.
		} catch (Exception e) {
		};
		if (err) {
			// error code 2: trial version expired
			if (errorCode == 2) {
				// The upgrade link is built for this package and offered through a browser prompt
				// showing the server's message.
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
	 * Stops any running fetch when the activity pauses; true if one was stopped.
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
