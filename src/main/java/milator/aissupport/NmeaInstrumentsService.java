/*
 * Runs a bound Android service that takes NMEA data from the shared NmeaConnectionManager and
 * keeps process-wide static caches: current instrument readings, AIS static info per MMSI, and the
 * latest positioned AIS message per MMSI. startAis posts a foreground notification, takes the
 * locks and registers this service as the manager's listener. stopAis reverses those steps, clears
 * both AIS maps and stops the service. The manager's callbacks update the caches and forward each
 * change to the single static UI listener. Targets not heard from within the preference threshold
 * are re-announced as stale, and both maps are capped by evicting their earliest-inserted key.
 */
package milator.aissupport;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import dk.dma.ais.message.AisMessage;
import dk.dma.enav.model.geometry.Position;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import net.sf.marineapi.nmea.sentence.Sentence;

import milator.mbglintf.HelloActivity;
import milator.network.ServiceCommon;
import milator.storage.TrackStorePreferences;
import milator.util.Dbg;
import milator.util.Pair;
import milator.view.R;

/**
 * The caches, listener and start flags are static, so they outlive any one service instance and
 * are read by static accessors without going through the binder.
 */
public class NmeaInstrumentsService extends ServiceCommon 
                implements NmeaConnectionManager.NmeaConnectionManagerDelegate {
    // Unique Identification Number for the Notification.
    // We use it on Notification start, and to cancel it.
    private static final int MY_NOTIF_ID = 6;
    /**
     * Stays null until actionsBeforeThreadStart runs, which is why actionsOnThreadFinish checks it
     * before cancelling.
     */
    private NotificationManager mNM;
    /**
     * Returned for every bind; LocalBinder hands the client a direct reference to this service
     * object.
     */
    private final IBinder mBinder = new LocalBinder();
    
    // multicastLock allows us to receive UDP multicast packets. 
    // If we don't have this Lock, we won't receive the multicast packets.
    // The lock is not reference counted.
    private WifiManager.MulticastLock _multicastLock = null;
    
    // Keeping track of service start and stop.
    private static boolean _started = false;
    /**
     * True from actionsBeforeThreadStart until actionsOnThreadFinish. _started is separate and
     * only records the last startAis or stopAis request.
     */
    private static boolean _serviceStarted = false;
    
    // definition of our callback.
    private static NmeaInstrumentsUIListener _listener = null;
    /**
     * Set when a non-null listener is registered. It is consumed on the next readerIsAlive tick,
     * which replays the cached data to that listener.
     */
    private static boolean _issueUpdatedCallbackForAllTargets = false;
    
    // data about non-AIS sensor/instruments data.
    private static RawInstrumentsData _nonAisData = new RawInstrumentsData();
    
    // static data about targets we are tracking.

    // we don't want the static info to be removed unless the amount of static info
    // exceeds a sane limit.
    private static LinkedHashMap<String, AisTargetStaticInfo> _aisTargetsStaticInfoMap = 
                                                        new LinkedHashMap<String, AisTargetStaticInfo>();
    /**
     * Checked after each static-info update, which adds at most one entry, so one eviction per
     * call keeps the map at no more than 1500 entries.
     */
    private static int MAX_STATIC_INFO_TO_TRACK = 1500;
    
    // positional/dynamic data.
    private static LinkedHashMap<String,  AisTargetOverlay> _aisTargetsOnMap = 
                                                        new LinkedHashMap<String,  AisTargetOverlay>();
    
    // Optional multicast lock.
    
    private String NMEA_MCLOCK_TAG = "nmea_mclock";
    
    // reference to our reader
    NmeaConnectionManager _reader = null;
    /**
     * Chooses between the CONNECTED and CONNECTING notification texts; it goes true on
     * connectionSuccessful and false on any connection error.
     */
    private boolean _lockedToServer = false;
    /**
     * Counts consecutive errors since the last success; success, start and teardown all reset it
     * to 0.
     */
    private int _connectingErrorCount = 0;
    /**
     * Gates only handleAisMessage; non-AIS sentences are handled whether or not this is set.
     */
    private boolean _callbacksEnabled = false;
    
    // Track not more than MAX_TARGETS_TO_TRACK dynamic targets
    private int MAX_TARGETS_TO_TRACK = 750;
    
    // We want to execute the algorithm to identify too old targets no more than 
    // once every half of the target lost threshold.
    private long _lastOldTargetIdentifyTime = 0;
    
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    public class LocalBinder extends Binder {
        public NmeaInstrumentsService getService() {
            return NmeaInstrumentsService.this;
        }
    }
    
    /**
     * Builds a notification whose tap opens HelloActivity with the mode, key and name extras; it
     * is used for both the foreground start and later updates.
     */
    Notification getNotification(String tickerText, String contentTitle, String contentBody) {
        Notification notification = new Notification(R.drawable.berryski_icon, tickerText,
                 System.currentTimeMillis());
        
        Intent intent = new Intent(this, HelloActivity.class);
        intent.putExtra("mode", "mm");
        intent.putExtra("key", "");
        intent.putExtra("name", "");
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        
        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, contentTitle,
                       contentBody, contentIntent);
        
        return notification;
    }

    /**
     * Reusing MY_NOTIF_ID replaces the current notification instead of adding another. mNM must
     * already be set.
     */
    private void showNotification(String tickerText, String contentTitle, String contentBody) {
        Notification notification = getNotification(tickerText, contentTitle, contentBody);

        // Send the notification.
        // We use the notification id later to cancel it.
        mNM.notify(MY_NOTIF_ID, notification);
    }
    
    public static boolean getServiceStarted() {
        return _serviceStarted;
    }
    
    public static void setServiceStarted(boolean b) {
        _serviceStarted = b;
    }
    
    /**
     * Only link type 1 needs the multicast lock; any other value skips it.
     */
    private boolean needMulticastLock() {
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        int linktype = prefs.getNmeaLinkType();
        return (linktype == 1);
    }
    private void acquireMulticastLock() {
        boolean needmclock = needMulticastLock();
        if (!needmclock) {
            Dbg.println("NMEA:MulticastLock not needed.");
            return;
        }
        
        WifiManager wifi =  (WifiManager)getSystemService( WIFI_SERVICE );
        _multicastLock = wifi.createMulticastLock(NMEA_MCLOCK_TAG);
        // With reference counting off, the single release in releaseMulticastLock frees the lock
        // no matter how often acquire was called.
        _multicastLock.setReferenceCounted(false);
        _multicastLock.acquire();
        Dbg.println("NMEA:MulticastLock acquired.");
     }
    
    /**
     * Nulling the field after release makes a second teardown a no-op.
     */
    private void releaseMulticastLock() {
        if (_multicastLock != null) {
            _multicastLock.release();
            _multicastLock = null;
        }
    }
    
    /**
     * Detaches the reader, which also turns off AIS callbacks, before clearing the caches, so
     * messages arriving later are not added to the emptied maps. stopAis always passes true here,
     * so the service stops itself.
     */
    private void actionsOnThreadFinish(boolean stopserv) {
        _lockedToServer = false;
        _connectingErrorCount = 0;
        setServiceStarted(false);
         // stop the reader.
        stopAisReader();
        
        if (stopserv) {
            this.stopSelf();
        }
        
        clearCachedMessages();
        
        stopForegroundCompat(MY_NOTIF_ID);
        if (mNM != null) {
            mNM.cancel(MY_NOTIF_ID);
        }
        
        releaseAllLocks();
        releaseMulticastLock();
    }
    
    /**
     * Sets up in this order: notification manager, foreground notification, connection state,
     * instrument data reset, then wake locks and the multicast lock.
     */
    private void actionsBeforeThreadStart() {
        // mNM must be set here before any notification is shown. showNotification uses it
        // without a null check.
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        prepareForeGroundCompat();
        // display connecting notification
        Notification notification = getNotification("NMEA Instruments", "CONNECTING",
                        "Connecting to NMEA Instruments...");
        startForegroundCompat(MY_NOTIF_ID, notification);
        _lockedToServer = false;
        _connectingErrorCount = 0;
        updateLockedToServerNotification();
        setServiceStarted(true);
        // Clears readings from any earlier session, so the UI does not show old values as current.
        _nonAisData.reinit();
        
        acquireAllLocks();
        acquireMulticastLock();
    }
    
    /**
     * Both flags are set before the reader is attached, so callbacks arriving immediately see a
     * started service.
     */
    public void startAis() {
        setNmeaInstrumentsOn(true);
        actionsBeforeThreadStart();
        startAisConnection();
    }
     
    public void stopAis() {
        setNmeaInstrumentsOn(false);
        actionsOnThreadFinish(true);
    }
    
    private static void setNmeaInstrumentsOn(boolean val) {
        _started = val;
    }
    
    public static boolean getNmeaInstrumentsOn() {
        return _started;
    }
    
    /**
     * A non-null listener schedules a full replay of cached data on the next reader tick. Passing
     * null detaches the listener but leaves a pending replay flag set.
     */
    static void setNmeaInstrumentsUIListener(NmeaInstrumentsUIListener listener) {
        if (listener != null) {
            _issueUpdatedCallbackForAllTargets = true;
        }
        _listener = listener;
    }
    
    /**
     * Sends the instrument data, then every cached target with a stale flag. Example: a 5-minute
     * threshold gives 300000 ms, so a target last updated 320000 ms ago is sent with staleMessage
     * true. The flag is cleared first, so a replay cut short by an exception is not retried.
     */
    private void issueUpdatedCallbackForAllTargetsIfNecesary() {
        if (_issueUpdatedCallbackForAllTargets) {
            _issueUpdatedCallbackForAllTargets = false;
            // issue the callback for the backed up data.
            NmeaInstrumentsUIListener listener = _listener;
            if (listener != null && _nonAisData != null) {
                listener.nonAisInstrumentsData(_nonAisData);
            }
            
            if ( (_aisTargetsOnMap != null ) && (listener != null)) {
                try {
                    long TOO_OLD_TARGET_THRESHOLD = getTooOldTargetThresholdInMillis();
                    Iterator<String> iter = _aisTargetsOnMap.keySet().iterator();
                    while (iter.hasNext()) {
                        String mmsi = iter.next();
                        AisTargetOverlay aoverlay = _aisTargetsOnMap.get(mmsi);
                       
                        long updateTime = aoverlay.lastUpdateTime;
                        long timeElapsedMillis = System.currentTimeMillis() - updateTime;
                        
                        boolean staleMessage = false;
                        // Uses >= so a target exactly at the threshold already counts as stale,
                        // matching identifyTooOldTargets.
                        if (timeElapsedMillis >= TOO_OLD_TARGET_THRESHOLD) {
                            staleMessage = true;
                        }
                        // the targetvector might be stale, but we show it anyways.
                        listener.targetAddedOrUpdated(mmsi, aoverlay.aisMessage, updateTime, staleMessage);
                    }
                }
                catch (Exception ex) {
                    Dbg.println("Exception during identificationloop." + ex.toString());
                }
            }
        }
    }
    
    // NMEA related routines.
    private void startAisConnection() {
        // A non-null _reader means this service is already registered, so registering again is
        // skipped.
        if (_reader != null) {
            Dbg.println("Already connected to AIS Server.");
            
            return;
        }

        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        String hostname = prefs.getAisHostName();
        int port = prefs.getAisPort();
        
        // The manager is a shared singleton; this service joins it as a listener instead of
        // opening its own connection.
        _reader = NmeaConnectionManager.getInstance(); 
        _reader.addListener(this);
        
        setEnableCallbacks(true);        
    }
    
   
    @Override
    public void connectionError(boolean firstAttempt, final String message) {
        // A failure on the first attempt tears down the whole service. The rest still runs: the
        // counter, just reset to 0 by teardown, becomes 1, so no notification is posted, and the
        // listener is told.
        if (firstAttempt) {
            stopAis();            
        }
        if (_lockedToServer) {
            _lockedToServer = false;
        }
        // errors after the first attempt don't stop the service.
        _connectingErrorCount++;
        // From the third consecutive failure onward, every further failure reposts the CONNECTING
        // notification.
        if (_connectingErrorCount >= 3) {
            updateLockedToServerNotification();
        }
        
        NmeaInstrumentsUIListener listener = _listener;
        if (listener != null) {
            listener.connectionError(firstAttempt, message);
        }
    }
    
    @Override
    public void connectionSuccessful(boolean firstAttempt) {
        NmeaInstrumentsUIListener listener = _listener;
        if (listener != null) {
            listener.connectionSuccessful(firstAttempt);
        }
        // Reposts the notification only on the change to connected, not on every success.
        if (!_lockedToServer) {
            _lockedToServer = true;
            updateLockedToServerNotification();
        }
        _connectingErrorCount = 0;
    }
    
    @Override
    public void readerIsAlive() {
        // The reader's alive ticks act as a periodic timer, driving both the pending replay and
        // the throttled stale scan even when no AIS traffic arrives.
        issueUpdatedCallbackForAllTargetsIfNecesary();
        
        // update the stale targets if needed.
        identifyOldTargetsIfNecessary();        
    }
    
    private void updateLockedToServerNotification() {
        if (!_lockedToServer) {
             showNotification("CONNECTING TO NMEA Instruments", "CONNECTING", "Connecting to NMEA Instruments...");
        }
        else {
            showNotification("CONNECTED TO NMEA Instruments", "CONNECTED", "Connected to NMEA Instruments...");
        }
    }
      
    // copy the latest instrument values.
    static void copyRawInstrumentsData(OnMapsScreenInstrumentsData copyTo) {
        // Copies the values into the caller's object, so the caller never holds the shared cache.
        if (_nonAisData != null) {
            _nonAisData.copyData(copyTo);
        }
    }
    
    // Callback.
    // This method handles incoming non-AIS NMEA sentences.
    @Override
    public void handleNonAisMessage(Sentence sentence) {
        // RawInstrumentsData decides whether the sentence is relevant. The listener receives the
        // shared object itself, not a copy.
        boolean handled = _nonAisData.handleNonAisMessage(sentence);
        
        // if the message was handled, inform the UI.
        if (handled) {
            NmeaInstrumentsUIListener listener = _listener;
            if (listener != null) {
                listener.nonAisInstrumentsData(_nonAisData);
            }
        }
    }
    
    public static double getWindDirection() {
        // Reads the cached field directly, so it returns whatever the last handled sentence set,
        // or the value left by reinit.
        return _nonAisData._windDirectionTrue;
    }
    
    /**
     * Any exception, including a call made while _reader is null, is swallowed, and _reader is
     * always cleared so startAisConnection can register again.
     */
    private void stopAisReader() {
     // stop the reader.
        try {
            setEnableCallbacks(false);
            _reader.removeListener(this);
        }
        catch (Exception e) {}
        
        _reader = null;
    }
    
    private void setEnableCallbacks(boolean val) {
        _callbacksEnabled = val;
    }
    
    @Override
    public void handleAisMessage(AisMessage aisMessage) {
        if (_callbacksEnabled) {
            addAisTargetToOverlay(aisMessage);
        }
    }
    
    /**
     * Keys are the decimal string of the AIS user id. An existing entry is updated in place and
     * keeps its insertion position. A new entry is added only when the factory returns non-null.
     */
    private void updateStaticInfo(AisMessage aisMessage) {
        int mmsiNumber = aisMessage.getUserId();
        String mmsi = "" + mmsiNumber; 
        boolean alreadyPresent = _aisTargetsStaticInfoMap.containsKey(mmsi);
        
        if (alreadyPresent) {
            // just update
            AisTargetStaticInfo sinfo =  _aisTargetsStaticInfoMap.get(mmsi);
            sinfo.updateFromAisMessage(aisMessage);
            
        }
        else {
            // create a new entry if necessary
            AisTargetStaticInfo sinfo = AisTargetStaticInfo.AisTargetStaticInfoFromAisMessage(aisMessage);
            if (sinfo != null ) {
               _aisTargetsStaticInfoMap.put(mmsi, sinfo);
            }
        }
        
     // keep a limit on static data.
        int sz = _aisTargetsStaticInfoMap.size();
        // Example: a new MMSI raises the size to 1501, so the key inserted earliest is removed,
        // leaving 1500.
        if (sz > MAX_STATIC_INFO_TO_TRACK) {
            
           try {
               String firstMmsi = _aisTargetsStaticInfoMap.keySet().iterator().next();
               _aisTargetsStaticInfoMap.remove(firstMmsi);
           }
           catch (Exception ign) {
               Dbg.println("AIS Static Info Illegal State:" + ign.toString());
           }
       }
    }
    
    /**
     * Static info is updated even for messages without a position; only messages with a valid
     * position reach the dynamic map and the listener.
     */
    private void addAisTargetToOverlay(AisMessage aisMessage) {
        // update static information first.
        updateStaticInfo(aisMessage);
                
        Position pos = aisMessage.getValidPosition();
        if (pos == null) {
            // we cannot display a target without a valid position
            return;
        }
        
        int mmsiNumber = aisMessage.getUserId();
        String mmsi = "" + mmsiNumber;
        
        targetAddedOrUpdated(mmsi, aisMessage, System.currentTimeMillis(), false);

        // also update the too old targets list when due.
        identifyOldTargetsIfNecessary();
        
        int currsz = _aisTargetsOnMap.size();
        
        // Example: with 751 tracked targets the earliest-inserted MMSI is removed and the listener
        // is told, bringing the map back to 750.
        if ( currsz > MAX_TARGETS_TO_TRACK) {
             try {
                // LinkedHashMap keeps insertion order and a put on an existing key does not move
                // it. So the evicted MMSI is the one first seen earliest, even if it was updated a
                // moment ago.
                String firstMmsi = _aisTargetsOnMap.keySet().iterator().next();
                if (firstMmsi != null) {
                    targetRemovedDueToOverflow(firstMmsi);
                }
             }
             catch (Exception ign) {
                 Dbg.println("AIS Cache Illegal State:" + ign.toString());
             }
            
        }
        printTablesSize();
    }
    
    private void printTablesSize() {
        int sz1 = _aisTargetsOnMap.size();
        int sz2 = _aisTargetsStaticInfoMap.size();
        Dbg.println("AIS MAP SIZE =" + sz1 + ", STATIC SIZE=" + sz2);   
    }
    
    /**
     * Each call stores a fresh AisTargetOverlay stamped with updateTime. Stale re-announcements
     * pass the target's old time, so its lastUpdateTime does not move and it stays stale until a
     * new message arrives.
     */
    private void targetAddedOrUpdated(String mmsi, AisMessage aisMessage, long updateTime, boolean staleMessage) {
        Position pos = aisMessage.getValidPosition();
        if (pos == null) {
            return;
        }
        AisTargetOverlay pair = new AisTargetOverlay(aisMessage, 0L, updateTime);
        int currsz = _aisTargetsOnMap.size();
        _aisTargetsOnMap.put(mmsi, pair);
        
        NmeaInstrumentsUIListener listener = _listener;
        if (listener != null) {
            listener.targetAddedOrUpdated(mmsi, aisMessage, updateTime, staleMessage);
        }
        
    }
    
    /**
     * Removes the target and tells the listener, so the UI can drop it.
     */
    private void targetRemovedDueToOverflow(String mmsi) {
        _aisTargetsOnMap.remove(mmsi);
       
        NmeaInstrumentsUIListener listener = _listener;
        if (listener != null) {
            listener.targetRemovedDueToOverflow(mmsi);
        }
    }
    
    /**
     * Only the AIS maps are cleared; instrument data is kept until reinit at the next start.
     */
    private void clearCachedMessages() {
        try {
            if (_aisTargetsOnMap != null) {
                _aisTargetsOnMap.clear();
            }
        }
        catch (Exception e) {}
        try {
            if (_aisTargetsStaticInfoMap != null) {
                _aisTargetsStaticInfoMap.clear();
            }
        }
        catch (Exception e) {}
    }
    
    /**
     * Converts the preference from minutes to milliseconds; for example, 2.5 minutes gives 150000
     * ms, and any fractional millisecond is dropped by the cast.
     */
    private static long getTooOldTargetThresholdInMillis() { 
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        double inminutes = prefs.getAisTargetLostThreshold();
        long inmillis = (long)((inminutes * (60 * 1000)));
        
        return inmillis;
    }
    
    // identify too old targets.
    private void identifyTooOldTargets() {
        // Collects the stale entries first and re-announces them in a second loop, so the map is
        // updated and listener callbacks run only after the key-set iteration ends.
        Vector vec = new Vector();
        try {
            long TOO_OLD_TARGET_THRESHOLD = getTooOldTargetThresholdInMillis();
            Iterator<String> iter = _aisTargetsOnMap.keySet().iterator();
            while (iter.hasNext()) {
                String mmsi = iter.next();
                AisTargetOverlay aoverlay = _aisTargetsOnMap.get(mmsi);
               
                long timeElapsedMillis = System.currentTimeMillis() - aoverlay.lastUpdateTime;
                if (timeElapsedMillis >= TOO_OLD_TARGET_THRESHOLD) {
                    Pair pair = new Pair(mmsi, aoverlay);
                    vec.addElement(pair);
                }
            }
        }
        catch (Exception ex) {
            Dbg.println("Exception during identificationloop." + ex.toString());
        }
        
        try {
            int sz = vec.size();
            for (int i = 0; i < sz; i++) {
                Pair pair = (Pair)vec.elementAt(i);
                String mmsi = (String)pair.first;
                AisTargetOverlay aoverlay = (AisTargetOverlay)pair.second;
                targetAddedOrUpdated(mmsi, aoverlay.aisMessage, aoverlay.lastUpdateTime, true);
            }
        }
        catch (Exception ex) {
            Dbg.println("Exception during markloop." + ex.toString());
        }
    }

    /**
     * Runs the scan at most once per half threshold; with a 10-minute threshold that is every
     * 300000 ms. Because the last-run time starts at 0, the first call always scans.
     */
    private void identifyOldTargetsIfNecessary() {
        long timeElapsedSinceLastRun = System.currentTimeMillis() - _lastOldTargetIdentifyTime;
        
        if (timeElapsedSinceLastRun >= (getTooOldTargetThresholdInMillis() / 2)) {
            // update the too old targets list every little bit.
            identifyTooOldTargets();
            
            // reset.
            _lastOldTargetIdentifyTime = System.currentTimeMillis();            
        }
    }
    
    /**
     * Returns the overlay paired with static info only when the MMSI is on the map. The static
     * half can be null if it was never created or was evicted. An untracked MMSI gives null.
     */
    static Pair getStaticDataAboutMmsi(String mmsi) {
        try {
              // get the dynamic object.
              AisTargetOverlay aoverlay =  _aisTargetsOnMap.get(mmsi);
              if (aoverlay != null) {
                  AisTargetStaticInfo sinfo = _aisTargetsStaticInfoMap.get(mmsi);
                  return new Pair(aoverlay, sinfo);
              }
          }
          catch (Exception ex) {
              Dbg.println("Exception in getStaticDataAboutMmsi:" + ex.toString());
      
        }
        
        return null;
    }
    
}
