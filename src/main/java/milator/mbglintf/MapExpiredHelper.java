/*
 * Checks whether GPS features may be used, based on the subscription database's answer, and
 * reports the outcome to a listener, sometimes only after the user has gone through one or more
 * dialogs. execute() asks SubscrDb.allowGpsFeature() and either calls back at once or shows an ask
 * dialog. That dialog's upgrade button opens an in-app purchase screen or a browser page. Its
 * cancel button shows a follow-up info dialog, and dismissing that dialog finally calls back with
 * permission granted. All dialogs are prepared and shown through the host
 * ActivityWithBuiltInDialogs, using id 2 for the ask dialogs and id 1 for the info dialog.
 */
package milator.mbglintf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.example.dungeons.Dungeons;

import milator.storage.AppType;
import milator.storage.RestUrls;
import milator.subscriptions.SubscrDb;
import milator.view.ActivityWithBuiltInDialogs;

public class MapExpiredHelper {
    private static final boolean ALLOW_GPS_AFTER_EXPIRY = true;
    /**
     * Receives the result: the first flag is the helper's _expired field, the second says whether
     * the caller may go ahead, and the third is the object passed to the constructor.
     */
    public interface MapExpiredHelperListener {
        public void mapExpiryCheckResults(boolean doesnt_exist_or_expired, boolean okay_to_do_operation, Object user);
    };
    public MapExpiredHelper(ActivityWithBuiltInDialogs theActivity, Object userObj, MapExpiredHelperListener notifyListener) {
        _activity = theActivity; _userObj = userObj; _listener = notifyListener; _expired = false;
    }
    /**
     * Result 0 grants the operation at once. Result 1 defers the callback to the upgrade dialog's
     * buttons. Result 2 shows the lite-version dialog and refuses immediately. Any other value
     * refuses with no dialog.
     */
    public void execute() {
        SubscrDb subscrdb = SubscrDb.getInstance();
        // Check for access to gps features
        short subscrCheckResult = subscrdb.allowGpsFeature();
        switch (subscrCheckResult) {
            case 0:
                issueCallback(true);
                break;
            // No callback here: it comes only if the user cancels and then dismisses the follow-up
            // dialog, while choosing Update never notifies the listener.
            case 1: 
                promptToUpgrade();
                break;
            case 2:
                // The refusal is sent right after the dialog is shown, so the listener hears "no"
                // while the dialog is still on screen and before any button is pressed.
                showLegacyChartExpiredDialog();
                issueCallback(false);
                break;
            default:
                issueCallback(false);
                break;
        }
    }
    /**
     * Upgrade/Update button: any exception from dismissing dialog 2 is swallowed so that the
     * purchase launch still runs; no listener callback follows.
     */
    private DialogInterface.OnClickListener  _promptToPurchaseUpgrade        = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            try {
                _activity.dismissDialog(2);
            } catch (Exception e) {
            } 
            launchActivityOrBrowserForPurchase(_activity);
        }
    };
    /**
     * Cancel on the upgrade prompt chains to the "continue with old chart" info dialog rather than
     * calling back directly.
     */
    private DialogInterface.OnClickListener  _cancelledPurchaseUpgrade       = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            try {
                _activity.dismissDialog(2);
            } catch (Exception e) {
            } 
            showContinueWithOldChartDialog();
        }
    };
    /**
     * The last step of the cancel path: the info dialog is removed and the operation is allowed.
     */
    private DialogInterface.OnClickListener _continueWithOldChart         = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            try {
                _activity.removeManagedDialog(1);
            } catch (Exception e) {
            }
            issueCallback(true);
        }
    };

    private ActivityWithBuiltInDialogs _activity;
    private Object                     _userObj;
    private MapExpiredHelperListener   _listener;
    private boolean                    _expired;
    private void promptToUpgrade() {
        String title = "Old / Expired Map";
        String message = "Your chart / map has expired. If you have purchased the update, simply re-download the data. All Hydrographic Offices strongly recommend that you use the latest updated charts for GPS features.";
        _activity.prepareCustomAskDialog(title, message, "Update", "Cancel", _promptToPurchaseUpgrade, _cancelledPurchaseUpgrade);
        _activity.showDialog(2);
    }

    private void showContinueWithOldChartDialog() {
        String title = "Continue with Old Chart.";
        String message = "Continuing with older/expired map/chart. Some features may be missing or not up to date.";
        String buttonTitle = "Dismiss";
        _activity.prepareCustomInfoDialog(title, message, _continueWithOldChart, buttonTitle);
        _activity.showDialog(1);
    }
	
	/**
	 * Returns an intent for the Dungeons activity only when AppType reports that in-app billing is
	 * needed; otherwise it returns null, which makes the caller fall back to a browser.
	 */
	private static Intent getIntentToShowInAppProducts(Activity callingActivity) {
	    boolean isInAppBillingNeeded = AppType.getInAppBillingNeeded();
	    Intent intent = null;
	    if (isInAppBillingNeeded) {
            Class<?> classToUse = Dungeons.class;
            intent = new Intent(callingActivity, classToUse);
	    }
	    return intent;
	}
	
    /**
     * Static so it can be used without a helper instance. In the browser fallback, the update URL
     * is built from an empty map key and the app's package name, and any failure to start the
     * browser is silently ignored.
     */
    public static void launchActivityOrBrowserForPurchase(Activity callingActivity) {
        Intent intent = getIntentToShowInAppProducts(callingActivity);
        if (intent != null) {
            callingActivity.startActivity(intent);
        }
        else {
            String packageName = AppType.getPackageName();
            String mapKey = "";
            RestUrls rurls = RestUrls.getInstance();
            String httpUrl = rurls.getUpdateToPaidUrl(mapKey, packageName);
            try { 
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(httpUrl)); 
                callingActivity.startActivity(myIntent); 
            } 
            catch (Exception e) {
            }            
        }
    }
    /**
     * A null listener is allowed; in that case the result is simply dropped.
     */
    private void issueCallback(boolean okayToDoOperation) {
        if (_listener != null)
            _listener.mapExpiryCheckResults(_expired, okayToDoOperation, _userObj);
    }

    /**
     * Cancel has no listener here, because execute() has already reported the refusal for this
     * case.
     */
    private void showLegacyChartExpiredDialog() {
        String title = "Lite version features disabled";
        String message = "You are using lite version of the app. GPS features on lite version are disabled after a few days. Please upgrade to full version to continue.";
        _activity.prepareCustomAskDialog(title, message, "Upgrade", "Cancel", _promptToPurchaseUpgrade, null);
        _activity.showDialog(2);
    }

}
