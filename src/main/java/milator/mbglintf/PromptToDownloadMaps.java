/*
 * Chooses which startup dialog to show. In a lite package it first shows a one-time thank-you
 * splash; dismissing the splash leads on to the download prompt. When no maps are downloaded, the
 * user is asked whether to download: yes starts the grid download, and no shows an info message
 * about the cancelled download. Dialog id 1 carries the info dialogs and id 2 the yes/no prompt.
 * shouldRunDownloadPrompter applies the same conditions without showing anything.
 */
package milator.mbglintf;

import android.content.DialogInterface;

import milator.storage.AppType;
import milator.storage.MapDb;
import milator.storage.TrackStorePreferences;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

// Prompt the user to download maps, showing the lite version
// splash screen first when it has not been shown yet.
class PromptToDownloadMaps {
	
	private MapViewLayout _mlv;
	
	PromptToDownloadMaps(MapViewLayout mlv) {
		_mlv = mlv;
	}

	/**
	 * Returns true only when the splash is shown now; the flag is saved right away, so the splash
	 * appears at most once.
	 */
	private boolean showLiteSplashScreen() {
		boolean retval = false;
		String packageName = AppType.getPackageName();
		boolean islite = AppType.isPackageLite(packageName);
		TrackStorePreferences ts = TrackStorePreferences.getInstance();
		if (islite) {
			boolean alreadyShown = ts.getLiteVerSplashScreenShown();
			if (!alreadyShown) {
				ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_mlv.getContext();
				String title = ViewUtil.getString(activity, R.string.thanks_for_lite_title);
				String message = ViewUtil.getString(activity, R.string.thanks_for_lite_message);
				// The splash's button handler chains into the download prompt, so the two dialogs
				// appear one after the other rather than together.
				activity.prepareInfoDialog(title, message, _splashScreenClick);
				activity.showDialog(1);
				ts.setLiteVerSplashScreenShown(true);
				ts.savePreferences();
				retval = true;
			}
		}
		return retval;
	}

	private DialogInterface.OnClickListener _splashScreenClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			SplashScreenClick();
		}
	};
	
	private void SplashScreenClick() {
		ActivityWithBuiltInDialogs context = (ActivityWithBuiltInDialogs)_mlv.getContext();
		try {
			// Any failure removing the dialog is ignored so the download prompt still follows.
			context.removeManagedDialog(1);
		} catch (Exception ex) {
			
		}
		promptToDownloadIfNecessary();
	}

	private boolean promptToDownloadIfNecessary() {
		boolean retval = false;
		MapDb mapDb = MapDb.getInstance();
		int numDownloadedMaps = mapDb.numDownloadedMaps();
		
		// A count of zero or less triggers the yes/no prompt; with one or more maps nothing is
		// shown and false is returned.
		if (numDownloadedMaps <= 0) {
			retval = true;
			ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_mlv.getContext();
			String title = ViewUtil.getString(activity, R.string.ask_download_maps_title);
			String message = ViewUtil.getString(activity, R.string.ask_download_maps_message);
			String positive = ViewUtil.getString(activity, R.string.yes);
			String negative = ViewUtil.getString(activity, R.string.no);
			activity.prepareCustomAskDialog(title, message, positive, negative, 
					_clickedYesForDownload, _clickedNoForDownload);
			activity.showDialog(2);
		}
		
		return retval;
	}
	
	private DialogInterface.OnClickListener _clickedYesForDownload = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			ClickedYesForDownload();
		}
	};

	private void ClickedYesForDownload() {
		ActivityWithBuiltInDialogs context = (ActivityWithBuiltInDialogs)_mlv.getContext();
		try {
			// The prompt dialog is removed before the download starts; failures there are ignored.
			context.removeManagedDialog(2);
		} catch (Exception ex) {
			
		}
		_mlv.downloadUsingGrid();
	}

	private DialogInterface.OnClickListener _clickedNoForDownload = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			ClickedNoForDownload();
		}
	};

	private void ClickedNoForDownload() {
		ActivityWithBuiltInDialogs context = (ActivityWithBuiltInDialogs)_mlv.getContext();
		try {
			context.removeManagedDialog(2);
		} catch (Exception ex) {
			
		}
		giveDownloadHelpMessage();		
	}

	private void giveDownloadHelpMessage() {
		ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_mlv.getContext();
		String title = ViewUtil.getString(activity, R.string.download_cancelled_title);
		String message = ViewUtil.getString(activity, R.string.download_cancelled_message);
		// The help message takes no listener, so dismissing it ends the chain.
		activity.prepareInfoDialog(title, message, null);
		activity.showDialog(1);		
	}
	
	boolean execute() {
		// The splash takes precedence; when it is shown, the download prompt is deferred to its
		// click handler instead of being shown here.
		boolean retval = showLiteSplashScreen();
		if (!retval) {
			retval = promptToDownloadIfNecessary();
		}
		return retval;
	}

	/**
	 * Returns true while a lite splash is still pending, and otherwise only when no maps are
	 * downloaded; e.g. a full package with 3 maps gives false, while a lite package whose splash
	 * has not been shown gives true.
	 */
	static boolean shouldRunDownloadPrompter() {
		boolean retval = true; 
		String packageName = AppType.getPackageName();
		boolean islite = AppType.isPackageLite(packageName);
		if (islite) {
			TrackStorePreferences ts = TrackStorePreferences.getInstance();
			boolean alreadyShown = ts.getLiteVerSplashScreenShown();
			if (!alreadyShown) {
				return retval;
			}
		}
		MapDb mapDb = MapDb.getInstance();
		int numDownloadedMaps = mapDb.numDownloadedMaps();
		
		if (numDownloadedMaps > 0) {
			retval = false;
		} 
		return retval;
	}
}
