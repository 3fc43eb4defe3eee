/*
 * Decides whether an operation on a chart may go ahead once its expiry is known, and reports the
 * answer to a listener. The constructor reads the expired flag from MapViewParams once. execute
 * then either calls back at once or, for an expired chart, branches on whether the chart came from
 * a lite subscription. Non-lite charts get an Update/Cancel dialog whose click listeners lead
 * either to a purchase launch or to a second dialog that calls back with true. Lite charts get the
 * license-expired dialog and a false callback.
 */
package milator.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.example.dungeons.Dungeons;

import milator.storage.AppType;
import milator.storage.RestUrls;

public class MapExpiredHelper
{
	private ActivityWithBuiltInDialogs _activity;
	private MapViewParams _viewParams;
	private boolean _expired;
	private Object _userObj;
	private MapExpiredHelperListener _listener;
	
	private static final boolean ALLOW_GPS_AFTER_EXPIRY = true;
	
	public MapExpiredHelper(ActivityWithBuiltInDialogs activity, MapViewParams viewParams, 
					Object userObj, MapExpiredHelperListener listener)
	{
		_activity = activity;
		_viewParams = viewParams;
		_userObj = userObj;
		_listener = listener;
		// This is read only here, so every callback reports the state as it was at construction
		// time.
		_expired = _viewParams.getChartExpired();
	}
	
	public void execute()
	{
		if (_expired == false)
			issueCallback(true);
		else
		{
			boolean isLiteChart = _viewParams.getChartFromLiteSubscription();
			if (isLiteChart == false)
				promptToUpgrade();
			else
			{
				_activity.showLicenseExpiredDialog((short)1);
				issueCallback(false);
			}
		}
	}
	
	/**
	 * Update button: closes dialog 2, the id promptToUpgrade shows, then opens the purchase screen
	 * or page; no callback is issued on this path.
	 */
	private DialogInterface.OnClickListener _promptToPurchaseUpgrade = new DialogInterface.OnClickListener() 
					{											
						public void onClick(DialogInterface dialog, int whichButton) 
						{ 
							// A failed dismissal is swallowed so the next step still runs.
							try
							{
								_activity.dismissDialog(2);
							}
							catch (Exception ex){ex = null;}
							launchActivityOrBrowserForPurchase(_activity);
						}
					};

	/**
	 * Cancel button: closes dialog 2 and shows the continue-with-old-chart notice instead of
	 * ending the check.
	 */
	private DialogInterface.OnClickListener _cancelledPurchaseUpgrade = new DialogInterface.OnClickListener() 
					{											
						public void onClick(DialogInterface dialog, int whichButton) 
						{ 
							try
							{
								_activity.dismissDialog(2);
							}
							catch (Exception ex){ex = null;}
							showContinueWithOldChartDialog();
						}
					};
										
	/**
	 * Dismiss button of dialog 1: the user accepts the old chart, so the operation is allowed.
	 */
	private DialogInterface.OnClickListener _continueWithOldChart = new DialogInterface.OnClickListener() 
					{											
						public void onClick(DialogInterface dialog, int whichButton) 
						{ 
							try
							{
								_activity.dismissDialog(1);
							}
							catch (Exception ex){ex = null;}
							issueCallback(true);
						}
					};

	private void promptToUpgrade()
	{
		String title = "Old / Expired Map";
		String message = "Your chart / map has expired. " +
						"If you have purchased the update, simply re-download the data. " +
						"All Hydrographic Offices strongly recommend that you use the latest updated charts for GPS features.";

		_activity.prepareCustomAskDialog(title, message, "Update", "Cancel", _promptToPurchaseUpgrade, _cancelledPurchaseUpgrade);
		_activity.showDialog(2);
	}

	private void showContinueWithOldChartDialog()
	{
		String title = "Continue with Old Chart.";
		String message = "Continuing with older/expired map/chart. " +
						"Some features may be missing or not up to date.";
		String buttonTitle = "Dismiss";
		_activity.prepareCustomInfoDialog(title, message, _continueWithOldChart, buttonTitle);
		_activity.showDialog(1);
	}	
	
	private void executeForSubscrDb()
	{
	}

	public interface MapExpiredHelperListener
	{
		public void mapExpiryCheckResults(boolean chartExpired, boolean okayToDoOperation, Object userObj);
	}
	
	/**
	 * Returns null when AppType says in-app billing is not needed, which sends the caller to the
	 * browser branch.
	 */
	private static Intent getIntentToShowInAppProducts(Activity callingActivity)
	{
		boolean inAppBilling = AppType.getInAppBillingNeeded();
		if (inAppBilling == true)
		{
			Intent intent = new Intent(callingActivity, Dungeons.class);
			return (intent);
		}
		return (null);
	}
	
	/**
	 * With no in-app screen, opens the update-to-paid URL from RestUrls with an empty map key, and
	 * ignores any failure to start the viewer.
	 */
	static void launchActivityOrBrowserForPurchase(Activity callingActivity)
	{
		Intent intent = getIntentToShowInAppProducts(callingActivity);
		if (intent != null)
		{
			callingActivity.startActivity(intent);
		}
		else
		{
			String packageName = AppType.getPackageName();
			String mapKey = "";
			RestUrls rurls = RestUrls.getInstance();
			String httpUrl = rurls.getUpdateToPaidUrl(mapKey, packageName);

			try
			{
				Intent myIntent = new Intent (Intent.ACTION_VIEW, Uri.parse(httpUrl));
				callingActivity.startActivity(myIntent);					
			}
			catch (Exception ex)
			{
				ex = null;
			}
		}		
	}	
	
	/**
	 * A null listener makes the check silent; otherwise it receives the captured expired flag, the
	 * decision and the caller's object unchanged.
	 */
	private void issueCallback(boolean okayToDoOperation)
	{
		if (_listener != null)
			_listener.mapExpiryCheckResults(_expired, okayToDoOperation, _userObj);
	}
}
