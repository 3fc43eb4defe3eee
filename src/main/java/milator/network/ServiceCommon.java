/*
 * Gives subclasses paired acquire and release helpers for a CPU wake lock and a Wi-Fi lock, plus
 * thin wrappers for entering and leaving the foreground. Each lock is created on first use and
 * then reused for the service's lifetime. Acquire and release check isHeld first, so repeated or
 * unmatched calls do nothing extra. Foreground shutdown needs prepareForeGroundCompat to have been
 * called earlier.
 */
package milator.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

/**
 * Base of the app's long-running services: keeps the CPU (and for network jobs the Wi-Fi radio)
 * awake while a job runs, and puts the service in the foreground with a notification. Each release
 * may be called without a matching acquire.
 */
public abstract class ServiceCommon extends Service
{
  private PowerManager.WakeLock _wakeLock = null;
  private WifiManager.WifiLock _wifiLock = null;
  private NotificationManager _foregroundNM = null;

  /**
   * Partial wake lock only: the CPU keeps running with the screen off (GPS tracking, route
   * assistance).
   */
  protected void acquireWakeLock()
  {
    if (_wakeLock == null)
    {
      PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
      // Tagged with the subclass's class name, so each service's lock can be told apart.
      _wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
      // Not reference counted, so one release undoes any number of acquires.
      _wakeLock.setReferenceCounted(false);
    }
    if (!_wakeLock.isHeld())
      _wakeLock.acquire();
  }

  protected void releaseWakeLock()
  {
    // Does nothing if the lock was never created or is no longer held.
    if (_wakeLock != null && _wakeLock.isHeld())
      _wakeLock.release();
  }

  /**
   * Wake lock plus Wi-Fi lock, for jobs that use the network (downloads, exports, NMEA).
   */
  protected void acquireAllLocks()
  {
    acquireWakeLock();
    if (_wifiLock == null)
    {
      // Obtained through the application context rather than the service itself.
      WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      // WIFI_MODE_FULL keeps the Wi-Fi radio active while the lock is held.
      _wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, getClass().getName());
      _wifiLock.setReferenceCounted(false);
    }
    if (!_wifiLock.isHeld())
      _wifiLock.acquire();
  }

  protected void releaseAllLocks()
  {
    // Releases in the reverse order of acquireAllLocks: Wi-Fi first, then the wake lock.
    if (_wifiLock != null && _wifiLock.isHeld())
      _wifiLock.release();
    releaseWakeLock();
  }

  /**
   * Must be called before startForegroundCompat and stopForegroundCompat.
   */
  protected void prepareForeGroundCompat()
  {
    // The cached manager is used only by stopForegroundCompat. Without this call, that method
    // skips cancelling the notification.
    _foregroundNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
  }

  protected void startForegroundCompat(int id, Notification notification)
  {
    startForeground(id, notification);
  }

  /**
   * Leaves the foreground and removes the notification with this id.
   */
  protected void stopForegroundCompat(int id)
  {
    // stopForeground(true) removes the foreground notification. The cancel then also removes any
    // other notification posted under this id.
    stopForeground(true);
    if (_foregroundNM != null)
      _foregroundNM.cancel(id);
  }
}
