/*
 * Shows an upgrade or renewal Yes/No dialog on an activity for a given notification type, limited
 * by the upgrade-prompt wait tracked by Appirater. execute checks the wait, picks a title and
 * message for types 1 to 4, shows dialog 2 with Upgrade and Cancel buttons, and records the time
 * it was shown. Choosing Upgrade dismisses the dialog and hands off to MapExpiredHelper to begin a
 * purchase. An unexpired wait or any other type shows nothing and leaves the recorded time
 * unchanged.
 */
package milator.periodicnotifs;

import android.content.DialogInterface;

import milator.appirater.Appirater;
import milator.mbglintf.MapExpiredHelper;
import milator.util.Dbg;
import milator.view.ActivityWithBuiltInDialogs;

public class PeriodicNotifClickHandler {

	private ActivityWithBuiltInDialogs _activity;
	private int _notifType;
	private Appirater _apiRater = null;

	/**
	 * Dialog id 2 matches the showDialog call in executeBody. A failed dismiss is ignored, so the
	 * purchase flow still starts.
	 */
	private final DialogInterface.OnClickListener _promptToPurchaseUpgrade = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			try {
				// Dismiss the Yes/No Dialog
				_activity.dismissDialog(2);
			} catch (Exception e) {
			}
			startNewMapsPurchaseFlow();
		}
	};


	public PeriodicNotifClickHandler(ActivityWithBuiltInDialogs activity, int notifType) {
		_activity = activity;
		_notifType = notifType;
	}
	
	/**
	 * Created on first use and reused afterwards.
	 */
	private Appirater getAppirater() {
		if (_apiRater == null)
			_apiRater = new Appirater(_activity);
		return _apiRater;
	}
	
	public void execute() {
		executeBody();
	}

    private void executeBody() {

    	Appirater appirater = getAppirater();
    	boolean hasWaitExpired = appirater.hasUpgradePromptWaitTimeExpired();
    	String title;
    	String message;
    	if (hasWaitExpired == false) {
			Dbg.println("mbgl:UPD:skip");
    		return;
		}

        // Types 1 and 2 differ only in saying an upgrade is needed soon or now. The titles of
        // types 3 and 4 differ only by a trailing period.
        switch (_notifType) {
			case 1:
				title = "Upgrade to " +  "i-Boating Pro?";
				message = "You would soon need to upgrade to continue using full functionality of the App.";
				break;

			case 2:
				title = "Upgrade to " +  "i-Boating Pro?";
				message = "You need to upgrade to continue using full functionality of the App.";
				break;

			case 3:
				title = "Updates for next year.";
				message = "All Hydrographic Offices strongly recommend that you use the latest updated charts. The application will continue to work even if you do not purchase updates";
				break;

			case 4:
				title = "Updates for next year";
				message = "All Hydrographic Offices strongly recommend that you use the latest updated charts. The application will continue to work even if you do not purchase updates";
				break;

			default:
				return;
		}

		if (!title.equals("")) {
			// Cancel has a null listener, so it just closes the dialog.
			_activity.prepareCustomAskDialog(title, message,"Upgrade", "Cancel", _promptToPurchaseUpgrade, null);
			_activity.showDialog(2);
			// The time is recorded after showing, so calls made within the wait period are
			// skipped.
			appirater.setUpgradePromptShownTime(System.currentTimeMillis());
		}


	}

	private void startNewMapsPurchaseFlow() {
		MapExpiredHelper.launchActivityOrBrowserForPurchase(_activity);
	}


}
