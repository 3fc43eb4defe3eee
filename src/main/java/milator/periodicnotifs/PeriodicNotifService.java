/*
 * Background service that, on each start, may post a subscription upgrade or renewal notification
 * and then stops itself. onDestroy arms an AlarmManager wakeup that starts it again three hours
 * later, which makes the checks repeat. onStartCommand prepares the DeviceContext, reads the
 * bootup mode extra, calls showAlarmIfNecessary, then calls stopSelf. A run that is not a bootup
 * run checks Appirater's wait period, asks SubscrDb which notification type applies, and posts
 * that notification under a fixed id. Tapping it opens HelloActivity with the type passed as a
 * mode string.
 */
package milator.periodicnotifs;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Vector;

import milator.appirater.Appirater;
import milator.mbglintf.HelloActivity;
import milator.storage.DeviceContext;
import milator.subscriptions.SubscrDb;
import milator.util.Dbg;
import milator.view.R;

public class PeriodicNotifService extends Service {
  public final static String MODE = "mode";
  public final static String BOOTUP_MODE = "bootup";

  private Appirater _apiRater = null;
  /**
   * A fixed id makes each new notification replace the previous one.
   */
  private static final int MY_NOTIF_ID = 7;

  // 3 hours
  private static final double ALARM_PERIOD_IN_MINUTES  = (3.0 * 60);


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    Dbg.println("mbgl:PeriodicNotifService.onStartCommand");
    // A failure is only logged, and the run continues.
    boolean prepareDevice = DeviceContext.prepareDeviceContextNoUI(this);
    if (prepareDevice == false) {
      Dbg.println("mbgl:PeriodicNotifService:An error occured preparing DeviceContext. The app will not work correctly.");
    }
    boolean isbootup = false;
    // A null intent or missing extras count as a non-bootup run. The alarm's intent carries no
    // extras, so alarm-started runs always do the check.
    if (intent != null) {
      Bundle b = intent.getExtras();
      if (b != null) {
        String modeType = b.getString(MODE);
        if (modeType != null && modeType.equals(BOOTUP_MODE)) {
          isbootup = true;

        }
      }
    }

    showAlarmIfNecessary(isbootup);

    // One-shot run; the next run is scheduled in onDestroy
    stopSelf();

    // If the process is killed, the system does not recreate the service; the alarm set in
    // onDestroy is what starts it again.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    // The delay is 60 * 1000 * 180 = 10,800,000 ms, or three hours. RTC_WAKEUP wakes the device,
    // and because the PendingIntent is the same each time, set replaces any earlier pending alarm.
    AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

    Dbg.println("mbgl:PeriodicNotifService.onDestroy");

    // set the next alarm
    am.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+(long) ((60 * 1000) * ALARM_PERIOD_IN_MINUTES),
            PendingIntent.getService(this,0,new Intent(this, PeriodicNotifService.class),0));

  }

  private void showAlarmIfNecessary(boolean isbootup) {
    Dbg.println("mbgl:PeriodicNotifService.showAlarmIfNecessary");
    // A bootup run skips all of this.
    if (!isbootup) {                                           // if we are not called by bootup -- do the check
      Appirater appirater = getAppirater();
      boolean hasWaitExpired = appirater.hasPeriodicNotificationWaitTimeExpired();
      if (hasWaitExpired == false) {
        Dbg.println("mbgl:PND:skip");
      } else {
        boolean show = true;
        Vector subscrsAboutToExpireV = new Vector();
        Vector subscrsThatHaveExpiredV = new Vector();
        SubscrDb subscrdb = SubscrDb.getInstance();
        // get the notification type
        int notifResult = subscrdb.notificationTypeRequired(subscrsAboutToExpireV, subscrsThatHaveExpiredV);
        // A result of 0 means no notification is required.
        if (notifResult != 0) {
          String tickerText = "";
          String contentTitle = "";
          String contentBody = "";
          // A nonzero type outside 1 to 4 leaves all three strings empty, yet the notification is
          // still posted and the time recorded.
          switch (notifResult) {
            case 1:
              tickerText = "Upgrade to i-Boating Pro?";
              contentTitle = "Upgrade to i-Boating Pro?";
              contentBody = "You would soon need to upgrade to continue using full functionality of the App.";
              break;

            case 2:
              tickerText = "Upgrade to i-Boating Pro?";
              contentTitle = "Upgrade to i-Boating Pro?";
              contentBody = "You need to upgrade to continue using full functionality of the App.";
              break;

            case 3:
              tickerText = "Updates for next year.";
              contentTitle = "Updates for next year.";
              contentBody = "Updates are available for next year. Please click for details";
              break;

            case 4:
              tickerText = "Updates for next year";
              contentTitle = "Updates for next year";
              contentBody = "Updates are available for next year. Please click for details";
              break;

          }
          if (show) {
            showNotification(tickerText, contentTitle,contentBody, notifResult);
            // The time is recorded only when a notification is posted, so the wait restarts from
            // that moment.
            appirater.setPeriodicNotificationShownTime(System.currentTimeMillis());
          }
        }
      }
    }
  }

  private Appirater getAppirater() {
    if (_apiRater == null)
      _apiRater = new Appirater(this);
    return _apiRater;
  }

  Notification getNotification(String tickerText, String contentTitle, String contentBody, int notifType) {
    Notification notification = new Notification(R.drawable.berryski_icon, tickerText, System.currentTimeMillis());
    // Set the notification sound, vibrate
    notification.defaults |= Notification.DEFAULT_SOUND;
    notification.defaults |= Notification.DEFAULT_VIBRATE;

    // Make the notification go away when user clicks on it
    notification.flags |= Notification.FLAG_AUTO_CANCEL;

    // HelloActivity receives the type as a mode string from PeriodicNotifModeTypeToString, plus
    // empty key and name extras.
    Intent notConteentIntent = new Intent(this, HelloActivity.class);
    String mode = HelloActivity.PeriodicNotifModeTypeToString(notifType);
    notConteentIntent.putExtra("mode",mode);
    notConteentIntent.putExtra("key", "");
    notConteentIntent.putExtra("name", "");
    // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so the newest
    // mode reaches the activity.
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notConteentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    // Attaches the title, the body and the tap action to the notification.
    notification.setLatestEventInfo(this, contentTitle, contentBody, contentIntent);

    Dbg.println("mbgl:mode=" + mode);

    return notification;
  }

  private void showNotification(String tickerText, String contentTitle, String contentBody, int notifType) {
    Dbg.println("mbgl:PeriodicNotifService.showNotification");
    Notification notification = getNotification(tickerText, contentTitle, contentBody, notifType);
    // Get the notification manager service
    String ns = Context.NOTIFICATION_SERVICE;
    NotificationManager mNotificationMgr = (NotificationManager)getSystemService(ns);

    // Show Notification
    mNotificationMgr.notify(MY_NOTIF_ID, notification);


  }

}
