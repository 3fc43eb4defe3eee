package milator.appirater;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Date;
import java.util.Vector;

import milator.storage.AppType;
import milator.storage.MapDb;
import milator.storage.RestUrls;
import milator.subscriptions.SubscrDb;
import milator.view.R;

public class Appirater {
	
	private Context mContext = null;
	
    // Use this method to do the initialization and save the context for later		
	public Appirater(Context context) {
		// RaterStats is a shared singleton, so every Appirater instance, including the ones built
		// by the static helpers, reads and writes the same counters.
		mContext = context;
		
		RaterStats.getInstance();
		
		// This must run before loadSettings; otherwise the reset would overwrite the values just
		// loaded. On a first run with no saved file, the stats stay at this reset state.
		reinitForNewVersion (-1);
						
		loadSettings();
	}
	
	// Waiting periods, in days.
	private static final long DAYS_FOR_UPGRADE_PROMPT = 20;
	/**
	 * Both periods are long, so the millisecond products are computed in long. For example, 30
	 * days is 2,592,000,000 ms, which is above the int maximum.
	 */
	private static final long DAYS_FOR_PERIODIC_NOTIF = 30;
	
	private static final boolean DEBUG = false;
		
		// Call this method when your app has started
		public void appLaunched(boolean visibleToUser) {
			incrementAndRate(visibleToUser);
		}
		
		public boolean appEnteredForeground(boolean visibleToUser) {
			boolean rateDisplayed = incrementAndRate(visibleToUser);
			
			return rateDisplayed;
		}
		
		// Call this method when the user performed a significant event
		public boolean userDidSignificantEvent(boolean allowedToPrompt, int featureUsed) {
	    	return incrementSignificantEventAndRate(allowedToPrompt, featureUsed);
		}
		
		/**
		 * Every launch counts as a use even when canPrompt is false. The result is true once
		 * showRatingAlert is reached, which can still return without a dialog when the app type
		 * disallows prompts.
		 */
		private boolean incrementAndRate(boolean canPrompt) {
			// Increment the use count and see if we are allowed to prompt
			incrementUseCount();
			
			boolean rateDisplayed = false;
			if (canPrompt == true) {
				if (ratingConditionsHaveBeenMet(false)) {
					if (connectedToNetwork()) {
						showRatingAlert();
						rateDisplayed = true;
					}
				}
			}	
			return rateDisplayed;
		}
		
		/**
		 * Returns true under the same conditions as incrementAndRate.
		 */
		private boolean incrementSignificantEventAndRate(boolean canPrompt, int feature) {
			// Increment the significant event count and see if we are allowed to prompt
			incrementSignificantEventCount(feature);
	        
			boolean rateDisplayed = false;
			if (canPrompt == true) {
				if (ratingConditionsHaveBeenMet(false)) {
					if (connectedToNetwork()) {
						showRatingAlert();
						rateDisplayed = true;
					}
				}
			}
				
			return rateDisplayed;
		}
		
		/**
		 * Any failure counts as offline, so the prompt is never shown unless a connected active
		 * network is found.
		 */
		private boolean connectedToNetwork()
		{
			boolean connected = false;
			
			try {
				ConnectivityManager cm =
				        (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			    if (cm != null) {
			        NetworkInfo netInfo = cm.getActiveNetworkInfo();
			        if (netInfo != null && netInfo.isConnected()) {
			            connected = true;
			        }
			    }
			} catch (Exception ign) {
				System.out.println("connectedToNetwork:" + ign.toString());
			}       
	 
			return connected;
		}
	    
	    private Dialog _dialog = null;
	    
		/**
		 * Shared by the automatic prompt and the permanent 'rate me' control. Any earlier dialog
		 * is dismissed first so that _dialog tracks only the newest one.
		 */
		private void showRatingAlert() {
			// Only some app types may prompt for ratings.
			boolean canShowAlertsForthisApp = milator.storage.AppType.canPromptForRatingsForThisApp();
			if (canShowAlertsForthisApp == false) {
				return;
			}
			
			dismissExistingDialog();
			
			final Dialog rateDialog = new Dialog(mContext);
					
	        mContext.getResources();
	        
	        // Look up the app label (result is not used)
	        PackageManager pm = mContext.getPackageManager();
	        try {
	        	pm.getApplicationLabel(pm.getApplicationInfo(mContext.getPackageName(), 0));
	        } catch (PackageManager.NameNotFoundException e) {
			} catch (Exception ex) {
			}
			
	        final RatingParamsDb ratingdb = RatingParamsDb.getInstance(mContext);
	        
	        rateDialog.setTitle(ratingdb.APPIRATER_MESSAGE_TITLE());
			
			rateDialog.setContentView(R.layout.appirater);
			
			// Set the message area
			TextView messageArea = (TextView)rateDialog.findViewById(R.id.appirater_message_area);
			messageArea.setText(ratingdb.APPIRATER_MESSAGE());
			
			// Set the 'rate' button and the textArea
			Button rateButton = (Button)rateDialog.findViewById(R.id.appirater_rate_button);
			rateButton.setText(ratingdb.APPIRATER_RATE_BUTTON());
					
			// Set the 'remind me later' button and the textArea
			Button remindLaterButton = (Button)rateDialog.findViewById(R.id.appirater_rate_later_button);
			remindLaterButton.setText(ratingdb.APPIRATER_RATE_LATER());
			
			// Get the 'cancel' button
			Button cancelButton = (Button)rateDialog.findViewById(R.id.appirater_cancel_button);
	
			// Rate button
			rateButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
			            // The rated flag is set only after startActivity returns. If no activity
			            // can open the URL, the exception is swallowed, nothing is saved and the
			            // dialog stays open.
			            String url = AppType.getUrlToLaunchForReview();
			            
				        Uri marketUri = Uri.parse(url);
				        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				        marketIntent.setData(marketUri);
				        
				        mContext.startActivity(marketIntent);
				        
				        RaterStats.getInstance().mRatedCurrentVersion = true;
						saveSettings();
						
						send_analytics_stats();
						
						rateDialog.dismiss();
					} catch (Exception ign) {
					}
				}
			});
			
			// Remind me later button
			remindLaterButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The reminder date starts the TIME_BEFORE_REMINDING wait. The count is
					// checked against MAX_NUM_REMINDERS.
					RaterStats.getInstance().mReminderRequestDate = new Date();
					
					RaterStats.getInstance().mNumRemindersGiven = RaterStats.getInstance().mNumRemindersGiven + 1;

					saveSettings();
					
					send_analytics_stats();
					
			    	rateDialog.dismiss();	
				}
			});
			
			// 'Cancel' button
			cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Declining blocks both the automatic prompt and the permanent button from
					// then on.
					RaterStats.getInstance().mDeclinedToRate = true;
					saveSettings();
					
					send_analytics_stats();
					
			    	rateDialog.dismiss();	
				}
			});
					
			rateDialog.show();
			_dialog = rateDialog;
			return;
		}
		
		private void dismissExistingDialog()
		{
			if (null != _dialog) {
				// Dismiss the existing dialog and set dialog pointer to null
				try {
					_dialog.dismiss();
				} catch (Exception ign) {
				}
				_dialog = null;
			}
		}
		
		/**
		 * Call this from the activity's onPause so the dialog does not outlive the paused
		 * activity.
		 */
		public void OnActivityPause() {
			dismissExistingDialog();
		}
		
		/**
		 * With ignoreReminderDate true, the reminder cap and the reminder wait are skipped, but
		 * declining or having rated still block. Days are turned into milliseconds as 86,400,000
		 * ms per day, so 3 days is 259,200,000 ms.
		 */
		private boolean ratingConditionsHaveBeenMet(boolean ignoreReminderDate) {
			// Get the RatingParamsDb
			RatingParamsDb ratingdb = RatingParamsDb.getInstance(mContext);
	
			Date now = new Date();
			long timeSinceFirstLaunch = now.getTime() - RaterStats.getInstance().mFirstUseDate.getTime();
			long timeUntilRate = 1000 * 60 * 60 * 24 * ratingdb.DAYS_UNTIL_PROMPT();
			
			// Check if the user has been using the app for enough days
			if (timeSinceFirstLaunch < timeUntilRate) {
				return false;
			}
			
			// Check if the app has been used enough
			if (RaterStats.getInstance().mUseCount < ratingdb.USES_UNTIL_PROMPT()) {
				return false;
			}	
			
			// Check if a sufficient number of significant events have occured
			if (RaterStats.getInstance().mSignificantEventCount < ratingdb.SIG_EVENTS_UNTIL_PROMPT()) {
				return false;
			}	
			
			// Check if the user has already been prompted enough times for rating
			if (ignoreReminderDate == false) {
				if (RaterStats.getInstance().mNumRemindersGiven >= ratingdb.MAX_NUM_REMINDERS()) {
					return false;
				}
			}
			
			// Check if the user has declined before
			if (RaterStats.getInstance().mDeclinedToRate == true) {
				return false;
			}
			
			// Check if the user has rated the current version already.
			if (RaterStats.getInstance().mRatedCurrentVersion == true) {
				return false;
			}
			
			// Check if enough maps have been downloaded to the device.
			MapDb mapDb = MapDb.getInstance();
			int numMapsOnDevice = mapDb.numDownloadedMaps();
			if (numMapsOnDevice < ratingdb.MINIMUM_NUMBER_OF_DOWNLOADED_MAPS()) {
				return false;
			}
			
			// Check if the reminder request date is not nil and if it is far enough in the past
			// then return YES
			if (ignoreReminderDate == false) {
				// With no reminder date stored, the user has never asked to be reminded, so there
				// is no wait.
				if (RaterStats.getInstance().mReminderRequestDate != null) {
					long timeSinceReminderRequest = now.getTime() - RaterStats.getInstance().mReminderRequestDate.getTime();
					long timeUntilReminder = 1000 * 60 * 60 * 24 * ratingdb.TIME_BEFORE_REMINDING();
					
					if (timeSinceReminderRequest < timeUntilReminder) {
						return false;
					} 
				}
			}
			
			return true;
		}
		
		private void reinitForNewVersion(int currentVersion)
		{
			RaterStats.getInstance().reinitForNewVersion(currentVersion);
		}
		
		/**
		 * If the package lookup fails, the version stays -1. A stored version of -1 adopts the
		 * current one, so the first call after a reset keeps its counts.
		 */
		private void incrementUseCount() {
			// Get the version number
			int currentVersion = -1;
	    	
	    	try {
		    	PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		    	currentVersion = pinfo.versionCode;	    
	    	} catch (PackageManager.NameNotFoundException nfe) {
	    	}
			
			if (RaterStats.getInstance().mCurrentVersion == -1) {
				RaterStats.getInstance().mCurrentVersion = currentVersion;
			}
						
			// Check if the first use date has not been set. If not set it now to this new date.
			// Increment the use count			
			 if (RaterStats.getInstance().mCurrentVersion == currentVersion) {
				 if (RaterStats.getInstance().mFirstUseDate == null) {
					 RaterStats.getInstance().mFirstUseDate = new Date();
				 }			
				 RaterStats.getInstance().mUseCount++;
			} else {
				 // After a version change, this launch is not counted. Compare
				 // incrementSignificantEventCount, which counts its event as the first one.
				 reinitForNewVersion(currentVersion);
			}
	
			// Save the settings
			saveSettings();
		}

		private void incrementSignificantEventCount(int featureUsed) {
			// Get the version number
			int currentVersion = -1;
	    	
	    	try {
		    	PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		    	currentVersion = pinfo.versionCode;	    
	    	} catch (PackageManager.NameNotFoundException nfe) {
	    	}
			if (RaterStats.getInstance().mCurrentVersion == -1) {
				RaterStats.getInstance().mCurrentVersion = currentVersion;
			}
			
			// Check if the first use date has not been set. If not set it now to this new date.
			// Increment the significant event count			
			 if (RaterStats.getInstance().mCurrentVersion == currentVersion) {
				 if (RaterStats.getInstance().mFirstUseDate == null) {
					 RaterStats.getInstance().mFirstUseDate = new Date();
				 }			
				 RaterStats.getInstance().mSignificantEventCount++;
			} else {
				 reinitForNewVersion(currentVersion);
				 // Count this event as the first one for the new version.
				 RaterStats.getInstance().mSignificantEventCount = 1;
			}
			 
			// Record the feature as used
			RaterStats.getInstance().mFeaturesUsed = RaterStats.getInstance().mFeaturesUsed | featureUsed;
					 
			// Save the settings
			saveSettings();
		}
		
		/**
		 * The stats are kept in their own preferences file, named after the package.
		 */
		private String getFileNameForRatingPrefs()
		{
			String retVal = mContext.getPackageName() + "_rate";
			return retVal;
		}
		
		private void loadSettings() {
			try {
				mContext.getResources();
				
				SharedPreferences settings = mContext.getSharedPreferences(getFileNameForRatingPrefs(), Context.MODE_PRIVATE);
				
				// saveSettings always writes "fud", so its presence marks a file written by
				// saveSettings. A value of -1 there stands for an unset date. Without "fud", the
				// reset stats are left untouched.
				if (settings.contains("fud")) {
					long timeInMillis = settings.getLong("fud", -1);
					if (-1 != timeInMillis) {
						RaterStats.getInstance().mFirstUseDate = new Date(timeInMillis);
					}
					
					timeInMillis = settings.getLong("rrd", -1);
					if (-1 != timeInMillis) {
						RaterStats.getInstance().mReminderRequestDate = new Date(timeInMillis);
					}
					
					RaterStats.getInstance().mUseCount = settings.getInt("ucm", 0);
					RaterStats.getInstance().mSignificantEventCount = settings.getInt("sec", 0);
					RaterStats.getInstance().mCurrentVersion = settings.getInt("acv", 0);
					RaterStats.getInstance().mRatedCurrentVersion = settings.getBoolean("rcv", false);
					RaterStats.getInstance().mDeclinedToRate = settings.getBoolean("dtr", false);
					RaterStats.getInstance().mFeaturesUsed = settings.getInt("afu", 0);
					RaterStats.getInstance().mNumRemindersGiven = settings.getInt("nrg", 0);
				} 
				
				// These two dates are read outside the "fud" check, each guarded by its own key.
				if (settings.contains("pnd")) {
					long timeInMillis = settings.getLong("pnd", -1);
					if (-1 != timeInMillis) {
						RaterStats.getInstance().mLastPeriodicNotifDate = new Date(timeInMillis);
					}
				}
				
				if (settings.contains("upd")) {
					long timeInMillis = settings.getLong("upd", -1);
					if (-1 != timeInMillis) {
						RaterStats.getInstance().mLastUpgradePromptDate = new Date(timeInMillis);
					}
				}
			} catch (Exception ign) {
			}
		}
			
		/**
		 * Every field is rewritten on each call, with -1 standing for a null date. commit() writes
		 * synchronously on the calling thread, and failures are silently ignored.
		 */
		private void saveSettings() {
			try {
				mContext.getResources();
				
				SharedPreferences settings = mContext.getSharedPreferences(getFileNameForRatingPrefs(), Context.MODE_PRIVATE);
				
				SharedPreferences.Editor editor = settings.edit();
				long time = -1;
				if (RaterStats.getInstance().mFirstUseDate != null) {
					time = RaterStats.getInstance().mFirstUseDate.getTime();
				}
				editor.putLong("fud", time);
				
				time = -1;
				if (RaterStats.getInstance().mReminderRequestDate != null) {
					time = RaterStats.getInstance().mReminderRequestDate.getTime();
				}
				editor.putLong("rrd", time);
				
				time = -1;
				if (RaterStats.getInstance().mLastPeriodicNotifDate != null) {
					time = RaterStats.getInstance().mLastPeriodicNotifDate.getTime();
				}
				editor.putLong("pnd", time);
				
				time = -1;
				if (RaterStats.getInstance().mLastUpgradePromptDate != null) {
					time = RaterStats.getInstance().mLastUpgradePromptDate.getTime();
				}
				editor.putLong("upd", time);
				
				editor.putInt("ucm", RaterStats.getInstance().mUseCount);
				editor.putInt("sec", RaterStats.getInstance().mSignificantEventCount);
				editor.putInt("acv", RaterStats.getInstance().mCurrentVersion);
				editor.putBoolean("rcv", RaterStats.getInstance().mRatedCurrentVersion);
				editor.putBoolean("dtr", RaterStats.getInstance().mDeclinedToRate);
				editor.putInt("afu", RaterStats.getInstance().mFeaturesUsed);
				editor.putInt("nrg", RaterStats.getInstance().mNumRemindersGiven);
			
				editor.commit();
				
			} catch (Exception ign) {
			}
		}
		
		private boolean hasUserRatedCurrentVersion() {
			return RaterStats.getInstance().mRatedCurrentVersion;
		}
		
		private Vector getKeyValueArray()
		{
			return RaterStats.getInstance().getKeyValueArray();
		}
		
		/**
		 * The parameters are collected on the calling thread, and the upload runs on a separate
		 * thread so it does not block the UI.
		 */
		private void send_analytics_stats() {
			Vector params = getKeyValueArray();
			SendAppRateStats sars = new SendAppRateStats(params);
			Thread thr = new Thread(sars);
			thr.start();
		}
	
		
		// Shows the rating dialog from a permanently visible 'rate me' control.
		public void userClickedOnPermanentRatemeButton()
		{
			showRatingAlert();
		}
		
		/**
		 * Shown only when the subscription check allows it, the current version is unrated, and
		 * the conditions other than the reminder limits are met.
		 */
		public boolean makePermanentRatingButtonVisible() {
			boolean okayToShow = true;		
			if (okayToShow) {
				// Need to check for subscription before enabling the permanentButton
				SubscrDb subscrdb = SubscrDb.getInstance();
				boolean subscrCheckForPermanentButton = subscrdb.showPermanentRatingButton();
				if (true == subscrCheckForPermanentButton) {
					// Now check if we have already rated for this version of the app.
					// We disallow the menu item then.
					boolean currentVersionAlreadyRated = hasUserRatedCurrentVersion();
					if (false == currentVersionAlreadyRated) {
						// Check for time period, and usage once more
						boolean conditionsMet = ratingConditionsHaveBeenMet(true);
						if (conditionsMet) {
							return true;
						}
					}
				}
			}
			return false;
		}		
	
		/**
		 * A missing date counts as expired, so the first notification is never delayed.
		 */
		public boolean hasPeriodicNotificationWaitTimeExpired() {
			boolean expired = true;
			
			if (null != RaterStats.getInstance().mLastPeriodicNotifDate) {
				Date now = new Date();			
				long timeSinceLastNotif = now.getTime() - RaterStats.getInstance().mLastPeriodicNotifDate.getTime();
				long timeUntilReminder = 1000 * 60 * 60 * 24 * DAYS_FOR_PERIODIC_NOTIF;
				
				if (timeSinceLastNotif < timeUntilReminder) {
					// Time has not expired yet
					expired = false;
				}
			}
						
			return expired;
		}
		
		/**
		 * A missing date counts as expired. 20 days is 1,728,000,000 ms.
		 */
		public boolean hasUpgradePromptWaitTimeExpired() {
			boolean expired = true;
			
			if (null != RaterStats.getInstance().mLastUpgradePromptDate) {
				Date now = new Date();			
				long timeSinceLastNotif = now.getTime() - RaterStats.getInstance().mLastUpgradePromptDate.getTime();
				long timeUntilReminder = 1000 * 60 * 60 * 24 * DAYS_FOR_UPGRADE_PROMPT;
				
				if (timeSinceLastNotif < timeUntilReminder) {
					// Time has not expired yet
					expired = false;
				}
			}
						
			return expired;
		}

		public void setPeriodicNotificationShownTime(long timeInMillis) {
			RaterStats.getInstance().mLastPeriodicNotifDate = new Date(timeInMillis);
			saveSettings();
		}
		
		public void setUpgradePromptShownTime(long timeInMillis) {
			RaterStats.getInstance().mLastUpgradePromptDate = new Date(timeInMillis);
			saveSettings();
		}
		
		/**
		 * The constructor loads the stored stats first. The reset to the installed version is then
		 * saved over them.
		 */
		public static void clearRatingsDatabase(Context ctx)
		{
			Appirater rater = new Appirater(ctx);
			int currentVersion = -1;
	    	
	    	try {
		    	PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		    	currentVersion = pinfo.versionCode;	    
	    	} catch (PackageManager.NameNotFoundException nfe) {
	    	}
			rater.reinitForNewVersion (currentVersion);
			rater.saveSettings();
		}
		
		/**
		 * Returns an empty string if building the URL throws.
		 */
		public static String getUpdateEventUrl(Context ctx)
		{
			Appirater rater = new Appirater(ctx);
			String s = "";
			try
			{
				Vector params = rater.getKeyValueArray();
				RestUrls rurls = RestUrls.getInstance();
				s = rurls.getSendAppRateStatsUrl(params);
			}
			catch(Exception ignored)
			{
			}
			return s;
		}
		
}
