/*
 * Runs GPS tracking as an Android foreground service with one location subscription shared by two
 * modes, track recording and map auto-follow. Each fix reaching the listener updates the last
 * location and the satellite-lock flag. It is also appended to the in-progress track while
 * recording, passed to the registered follower while following, and fed to the realtime overlay
 * provider. Most state is static so callers can query it without binding, and setRegionName must
 * be called before either mode starts. While recording, a timer periodically swaps the live track
 * with a spare buffer and saves the filled one through TrackStore; stopping a mode releases GPS,
 * the wake lock and the notification only when the other mode is off.
 */
package milator.tracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import milator.aissupport.LocationManagerFactory;
import milator.aissupport.LocationManagerInterface;
import milator.mbglintf.HelloActivity;
import milator.network.ServiceCommon;
import milator.storage.AppType;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.view.R;

public class TrackManager extends ServiceCommon
{ 
    /* Perform tracking in a background service so the user can do other things. */  
    private static final int MY_NOTIF_ID = 4;
    
    private static long _beginTimeFollow;
    private static long _beginTimeTracking;
    private static boolean _lockedToSats = false;
    private static boolean _started = false;
    private static Location _lastLocation = null;
    private static boolean _serviceStarted = false;
    private static String _mapKey = null;
    private static String _viewName = null;
    /**
     * Spare buffer that saveTrack exchanges with _currentTrack; it holds the segment being written
     * while new fixes go into the other object.
     */
    private Track _lastTrack;      // so we can save while building current
    private static  Track _currentTrack = null;
    private static TrackStore.TrackEntry _currTrackEntry = null;
    private TrackSaveTask _saveTask;
    private Timer _saveTimer;
    private LocationManagerInterface _locationManager;
    private TrackStore _trackStore;
    private NotificationManager mNM;
    
    /**
     * 15 * 60 * 1000 = 900000 ms, used both as the delay before the first periodic save and as the
     * period between saves.
     */
    private static int SAVE_INTERVAL = 15 * 60 * 1000;
    
    private static long   UPDATE_INTERVAL = 1 * 1000; // in milliseconds
    private static long UPDATE_INTERVAL_PLAYBOOK = 0;   // Let Android do the best possible
    private static float  MIN_DISTANCE_FOR_UPDATE = 1.0f;  // meters
    private static float  MIN_DISTANCE_FOR_UPDATE_PLAYBOOK = 0;  // meters
    
    /**
     * Mode codes passed to okayToShutDown and getOperationWasSuccessful; RESET_MODE always allows
     * the provider to be released.
     */
    private static short RESET_MODE = 0;
    public static short TRACK_REC_MODE = 1;
    public static short FOLLOW_LOCATION_MODE = 2;
    
    /**
     * Auto-follow flag, read by the listener, by the notification text builders and by
     * okayToShutDown.
     */
    private static boolean _followMapMode = false;
    
    public static boolean REALTIME_OVERLAY_SUPPORTED = true; 
    private static RealtimeOverlayProvider _rtop = null;
    private static RealtimeTrackRenderer s_rtrenderer = null;
    
    private LocationListener _locationListener = new LocationListener() 
	{
		public void onLocationChanged(Location location) 
		{
			if (location != null) 
			{
			    // Stored before any other handling, so getLastKnownLocation reflects every fix
			    // even when neither mode uses it.
			    _lastLocation = location;
				
				// If location was changed, obviously we are locked to satellites. 
				if (_lockedToSats == false)
				{
					_lockedToSats = true;
					updateNotificationIfLockedToSats();
				}
				
				// Appended only while recording, under a lock on the current buffer object;
				// saveTrack swaps the buffers inside a block locked on that object, so an append
				// and a swap on it do not interleave.
				if (getRecordingOn())
				synchronized(TrackManager._currentTrack)
				{
					_currentTrack.addCurrentPosition(location);
				}
				
				// Only auto-follow mode forwards fixes to the follower, while the realtime overlay
				// below gets every fix regardless of mode.
				if (_followMapMode)
				  fireLocationUpdatedForFollower(location);
			
				fireCallbackForRealtimeOverlay(location);
			} 
		}
		public void onProviderDisabled(String provider) 
		{
			showNotification("GPS Disabled", "GPS Disabled", "Please enable GPS for Tracking...");
		}
	
		public void onProviderEnabled(String provider) 
		{
		    // Called when GPS is enabled again while the service is running.
			showNotification("GPS Enabled", "SCAN", "Scanning for GPS Signal...");
		}
	
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{
			// AVAILABLE sets the lock and refreshes the mode text, TEMPORARILY_UNAVAILABLE clears
			// it and shows a scanning message, and OUT_OF_SERVICE clears it without changing the
			// notification.
			if (status == LocationProvider.AVAILABLE) 
			{
				_lockedToSats = true;
				updateNotificationIfLockedToSats();
			} 
			else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) 
			{
				_lockedToSats = false;
				showNotification("GPS Signal Lost", "SCAN", "Scanning for GPS Signal...");
			} 
			else if (status == LocationProvider.OUT_OF_SERVICE) 
			{
				_lockedToSats = false;
			}
	
		}
    };
    
    /**
     * Timer job that performs a non-final save; it runs on the Timer's own thread rather than the
     * main thread.
     */
    private class TrackSaveTask extends TimerTask
    { 
        TrackManager _mgr;
        public TrackSaveTask(TrackManager mgr)
        {
            _mgr = mgr;
        }
        
        public void run()
        {
            _mgr.saveTrack(false);
        }
        
    }
       
    /**
     * Creates a fresh in-progress buffer and a spare, promotes the service to foreground with a
     * scanning notification and marks it started; GPS is not requested until a mode starts.
     */
    @Override
    public void onCreate() 
    {
        super.onCreate();
        _lockedToSats = false;
        _currentTrack = new Track();
        _currentTrack.setTrackInProgress(true); // We will be filling up this.
        _lastTrack = new Track();
        _currTrackEntry = null;
        _trackStore = TrackStore.getInstance();
        _saveTask = null;
        _saveTimer = null;
        _locationManager = null;
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
        prepareForeGroundCompat();
        
        Notification notification = getNotification("Scanning for Satellites", "SCAN", "Scanning for GPS Signal...");
        startForegroundCompat(MY_NOTIF_ID, notification);
        
        showNotification("Scanning for Satellites", "SCAN", "Scanning for GPS Signal...");
        setServiceStarted(true);
    }
    
    /**
     * Stops whichever modes are still active. stopTracking runs first, so if follow mode is also
     * on the provider is kept, and stopFollowMode then releases it because recording is already
     * off.
     */
    @Override
    public void onDestroy() 
    {
        setServiceStarted(false);
        if (getRecordingOn())
            stopTracking();
        if (getFollowLocationOn())
            stopFollowMode();
        
        mNM.cancel(MY_NOTIF_ID);
    }
    
    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) 
    {
        return mBinder;
    }
    
    /**
     * Class for clients to access.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
    public class LocalBinder extends Binder 
    {
        public TrackManager getService() 
        {
            return TrackManager.this;
        }
    }
    
    /**
     * The static recording flag is changed only by startTracking and stopTracking.
     */
    public static boolean getRecordingOn()
    {
        return _started;
    }
    
    private static void setRecordingOn(boolean recording)
    {
        _started = recording;
    }

    public static boolean getLockedToSats()
    {
    	return _lockedToSats;
    }
    
    public static void setRegionName(String mapKey, String viewName)
    {
        _mapKey = mapKey;
        _viewName = viewName;
    }

    /**
     * Builds a notification whose tap opens HelloActivity in mode "mm" with the current region key
     * and view name as extras; those are null until setRegionName is called.
     */
    Notification getNotification(String tickerText, String contentTitle, String contentBody) 
    {
        Notification notification = new Notification(R.drawable.berryski_icon, tickerText, System.currentTimeMillis());
        // The PendingIntent to launch our activity if the user selects this
        // notification
        Intent intent = new Intent(this, HelloActivity.class);
        intent.putExtra("mode", "mm");
        intent.putExtra("key", _mapKey);
        intent.putExtra("name", _viewName);
        // Request code 0 means every notification reuses the same PendingIntent slot; its extras
        // are replaced each time.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(this, contentTitle, contentBody, contentIntent);
        return notification;
    }
    
    private void showNotification(String tickerText, String contentTitle, String contentBody)
    {

        Notification notification = getNotification(tickerText, contentTitle, contentBody);
        
        // Send the notification; the same id is used later to cancel it.
        mNM.notify(MY_NOTIF_ID, notification);
    }
    
    public static boolean getServiceStarted()
    {
        return _serviceStarted;
    }
    
    public static void setServiceStarted(boolean started)
    {
        _serviceStarted = started;
    }
    
    /**
     * Returns REC, AUTO-FOLLOW, both joined, or an empty string when neither mode is on;
     * getNotifMessageWhenLockedToSats uses the same order of checks.
     */
    private String getNotifTitleWhenLockedToSats()
    {
        boolean rec = TrackManager.getRecordingOn();
        boolean auf = TrackManager.getFollowLocationOn();
        String tag = "";
        if (rec && auf)
        {
            tag = "REC/AUTO-FOLLOW";
        }
        else if (rec)
        {
            tag = "REC";
        }
        else if (auf)
        {
            tag = "AUTO-FOLLOW";
        }
        return tag;
        
    }
    
    private String getNotifMessageWhenLockedToSats()
    {
        boolean rec = TrackManager.getRecordingOn();
        boolean auf = TrackManager.getFollowLocationOn();
        String message = "";
        if (rec && auf)
        {
            message = "Track recording/Auto Follow in progress...";
        }
        else if (rec)
        {
            message = "Track recording in progress...";
        }
        else if (auf)
        {
            message = "Auto Follow in progress...";
        }
        return message;
    }
    
    
    
    /**
     * Shows the mode summary only while locked; before a lock, the scanning text from
     * setupProvider or the listener stays up.
     */
    private void updateNotificationIfLockedToSats()
    {
        if (_lockedToSats)
        {
            String tag, message;
            tag = getNotifTitleWhenLockedToSats();
            message = getNotifMessageWhenLockedToSats();
            String title = "Locked to Satellites";
            showNotification(title, tag, message);
        }
    }
    
    /**
     * Does nothing if GPS updates are already requested, so the second mode to start reuses the
     * first mode's subscription, wake lock and overlay provider. It resets the lock flag and last
     * location before subscribing, so no value from an earlier session is reported.
     */
    private void setupProvider()
    {
        if (_locationManager == null) 
        {
        	getNotification("Scanning for Satellites", "SCAN", "Scanning for GPS Signal...");
        	showNotification("Scanning for Satellites", "SCAN", "Scanning for GPS Signal...");
        	_lockedToSats = false;
        	_lastLocation = null;
        	_locationManager = LocationManagerFactory.getLocationManager(this);
        	// Update interval and distance are 1000 ms and 1 m normally, and 0 and 0 on PlayBook,
        	// via getIntervalForUpdate and getMinimumDistanceForUpdate.
        	_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, getIntervalForUpdate(), getMinimumDistanceForUpdate(), _locationListener);
        	acquireWakeLock();
        	
        	setupRealtimeOverlayProvider();
        }
        
    }
    
    /**
     * Requires setRegionName first. Every failure, including the missing-region check and errors
     * from the store, is rethrown as a TrackManagerException carrying only the original
     * exception's text.
     */
    public void startTracking() throws TrackManagerException 
    {
    	try 
    	{
            if (_mapKey == null || _viewName == null) 
            {
                throw new TrackManagerException("Region name should be set before starting tracking.");
            }
            setupProvider();
            
		    setRecordingOn(true);
		    
		    _currTrackEntry = _trackStore.startTrack(_mapKey, _viewName);
      	  
		    // Task and timer are reused if present; stopTracking nulls both after cancelling,
		    // because a cancelled Timer and an already scheduled TimerTask cannot be scheduled
		    // again.
		    if (_saveTask == null) 
		    {
		    	_saveTask = new TrackSaveTask(this);
		    }
        
		    if (_saveTimer == null) 
		    {
		    	_saveTimer = new Timer();
		    	
		    	// The first periodic save happens one full interval after start, not immediately.
		    	_saveTimer.scheduleAtFixedRate(_saveTask, SAVE_INTERVAL, SAVE_INTERVAL);
		    }
        
		    updateNotificationIfLockedToSats();
   
		    // Start time read by getRecordingSuccessful; it is not cleared on stop, so success can
		    // still be checked after recording ends.
		    _beginTimeTracking = System.currentTimeMillis();
    	} 
    	catch (Exception ex) 
    	{
    		throw new TrackManagerException(ex);
    	}
    }
    
    /**
     * Decides whether stopping a mode may release the GPS provider: recording only while follow
     * mode is off, follow mode only while recording is off, and RESET_MODE or any unknown code
     * always. Example: stopping recording while auto-follow is on returns false and the
     * subscription stays.
     */
    public static boolean okayToShutDown(int mode)
    {
        boolean okay = true;
        if (mode == RESET_MODE)
        {
            okay = true;
        }
        else if (mode == TRACK_REC_MODE)
        {
            if (getFollowLocationOn())
            {
                okay = false;
            }
        }
        else if (mode == FOLLOW_LOCATION_MODE)
        {
            if (getRecordingOn())
            {
                okay = false;
            }
        }
        return okay;
    }
    
    /**
     * When allowed, unsubscribes the listener, resets the lock and last location, releases the
     * wake lock, leaves foreground, removes the notification and drops the overlay provider;
     * otherwise it changes nothing.
     */
    private void shutdownProvider(int mode)
    {
        boolean okToShut = TrackManager.okayToShutDown(mode);
        if (okToShut)
        {
            if (_locationManager != null) 
            {
                _locationManager.removeUpdates(_locationListener);
            }
           
            _lockedToSats = false;
            _lastLocation = null;
            _locationManager = null;
            
            releaseWakeLock();
            
            stopForegroundCompat(MY_NOTIF_ID);
            mNM.cancel(MY_NOTIF_ID);
            
            shutdownRealtimeOverlayProvider();
        }
    }
    
    public void stopTracking()
    {
    	// The provider check runs before the recording flag is cleared; for this mode it depends
    	// only on whether auto-follow is on.
    	shutdownProvider(TRACK_REC_MODE);

        setRecordingOn(false);
        updateNotificationIfLockedToSats();

    	// The finishing save runs only when startTracking scheduled a timer; cancel stops further
    	// periodic runs before it.
    	if (_saveTimer != null) 
    	{
    		_saveTimer.cancel();

    		saveTrack(true);

    		_saveTimer = null;
    		_saveTask = null;
    	}
      
    	// With the entry cleared, equalsTrackInProgress returns false afterwards.
    	_currTrackEntry = null;
    }

    /**
     * Called from the timer thread with finish false and from stopTracking with true. The live and
     * spare buffers are exchanged under the lock, so new fixes go to the empty buffer while the
     * filled one is saved outside the lock and then cleared. Example: 300 fixes in the live buffer
     * go to the store after the swap, while the next fix lands in the cleared spare.
     */
    public void saveTrack(boolean finish) 
    {
    	try 
    	{
    		// A missing region key raises an IOException that the catch below absorbs, so nothing
    		// is saved and no error reaches the caller.
    		if (_mapKey == null) 
    		{
    			throw new IOException("Resort name should be set before saving track.");
    		}
      
    		synchronized(_currentTrack)
    		{
	  		    Track temp = _lastTrack;
			    _lastTrack = _currentTrack;
			    _currentTrack = temp;
			    _currentTrack.setTrackInProgress(true);
    		}
    		
    		// The filled buffer is stored with the region key, current store entry, finish flag
    		// and the zoom from getZoomLevelForUniqueTrack.
    		_trackStore.saveTrackNew(_lastTrack, _mapKey, _currTrackEntry, finish, getZoomLevelForUniqueTrack());
		    _lastTrack.setTrackInProgress(false);
		    _lastTrack.clear();
    	} 
    	catch (Exception ex) 
    	{
    		// Unsaved fixes stay in _lastTrack, which becomes the live buffer at the next swap and is
    		// saved then. A finished track has no next save, so its fixes are dropped rather than
    		// carried into the next recording.
    		if (finish)
    		{
    		    _lastTrack.setTrackInProgress(false);
    		    _lastTrack.clear();
    		}
    	}
    }
    
    
    /**
     * Returns the live buffer itself; after a save swap this is a different object than before.
     */
    public static Track getTrackSegmentInProgress()
    {
        return _currentTrack;
    }
    
    /**
     * True only while recording and when the given entry equals the one being written.
     */
    public static boolean equalsTrackInProgress(TrackStore.TrackEntry entryToCompare)
    {
        if (_currTrackEntry == null)
            return false;
        else if (TrackManager.getRecordingOn() == false) // Equal only if actively tracking & saving
            return false;
        else
            return _currTrackEntry.equals(entryToCompare);
    }

    public static TrackStore.TrackEntry getTrackEntryInProgress()
    {
        // Return only if the tracking/saving the same is really active
        if (TrackManager.getRecordingOn() == false) // Equals only if actively tracking & saving
            return null;
        else
            return _currTrackEntry;
    }

    public static Location getLastKnownLocation()
    {
    	return _lastLocation;
    }
    
    public static boolean getFollowLocationOn()
    {
        return _followMapMode;
    }
    
    /**
     * Does nothing when auto-follow is already on. Otherwise it throws if setRegionName has not
     * been called, subscribes to GPS if needed, and resets the first-fix flag so the follower's
     * next update is marked as the first.
     */
    public void startFollowMode() throws TrackManagerException
    {
        if (!_followMapMode)
        {
            if (_mapKey == null || _viewName == null) 
            {
                throw new TrackManagerException("Region name should be set before starting tracking.");
            }
            
            setupProvider();
            
            if (_locationManager != null)
            {
                _followMapMode = true; // This special case is done, to make sure updateNotification works with updated info 
                _firstFix = true;
            }
            
            updateNotificationIfLockedToSats();
            
            _beginTimeFollow = System.currentTimeMillis();
        }
        
    }
    
    /**
     * Unlike startFollowMode, it runs even when follow mode is already off; it also drops the
     * registered follower, so one must be set again after the next start.
     */
    public void stopFollowMode()
    {
        shutdownProvider(FOLLOW_LOCATION_MODE);
        _follower = null;
        _followMapMode = false;
        updateNotificationIfLockedToSats();
        _firstFix = true;
    }
    
    private CurrentLocationReceiver _follower = null;
    private boolean _firstFix = true;   
    
    public void setCurrentLocationFollower(CurrentLocationReceiver follower)
    {
        _follower = follower;
    }
    
    /**
     * _firstFix is cleared only when a follower actually receives a fix, so a fix arriving before
     * setCurrentLocationFollower does not use up the first-fix flag.
     */
    public void fireLocationUpdatedForFollower(Location loc)
    {
        if (_follower != null)
        {
            _follower.locationUpdated(loc, _firstFix);
            _firstFix = false;
        }
    }
    
    private static long getIntervalForUpdate()
    {
        boolean ispb = AppType.isPlaybook();
        return ispb ? UPDATE_INTERVAL_PLAYBOOK : UPDATE_INTERVAL; 
    }
    
    private static float getMinimumDistanceForUpdate()
    {
        boolean ispb = AppType.isPlaybook();
        return ispb ? MIN_DISTANCE_FOR_UPDATE_PLAYBOOK : MIN_DISTANCE_FOR_UPDATE; 
    }
    
    /**
     * Passes -1 as the minimum zoom; the result is the zoom saveTrack hands to the store.
     */
    public static int getZoomLevelForUniqueTrack()
    {
        return EdgeUniqueTrack.getSuggestedZoomForUniqueTrack(-1);
    }
    
    
    ///////////////////////////////////////////////////
    // Realtime track (temporary) overlay support 
    ///////////////////////////////////////////////////
    private void setupRealtimeOverlayProvider()
    {
    	// The support flag is re-read from preferences at each provider setup, so a preference
    	// change applies the next time GPS is requested.
    	TrackStorePreferences prefs = TrackStorePreferences.getInstance();
    	REALTIME_OVERLAY_SUPPORTED = !(prefs.getDisableRealtimeTrackOverlay());
    	if(REALTIME_OVERLAY_SUPPORTED)
    	{
    		_rtop = new RealtimeOverlayProvider();
    		// A renderer registered before the provider existed was kept in s_rtrenderer; handing
    		// it over here also clears that kept copy.
    		if(s_rtrenderer != null)
    		{
    			setRealtimeTrackRenderer(s_rtrenderer);
    		}
    	}
    }
    
    /**
     * Drops both the provider and any kept renderer, so a renderer has to be registered again
     * after the next setup.
     */
    private void shutdownRealtimeOverlayProvider()
    {
    	if(REALTIME_OVERLAY_SUPPORTED)
    	{
	    	_rtop = null;
	    	s_rtrenderer = null;
    	}
    }
    
    private void fireCallbackForRealtimeOverlay(Location location)
    {
    	if(REALTIME_OVERLAY_SUPPORTED && _rtop != null)
    	{
	    	_rtop.addPoint(location);
    	}
    }
    
    /**
     * With a provider present, the renderer goes straight to it; otherwise it is kept until
     * setupRealtimeOverlayProvider creates one. When support is off, the call is ignored.
     */
    public static void setRealtimeTrackRenderer(RealtimeTrackRenderer renderer)
    {
    	if(REALTIME_OVERLAY_SUPPORTED)
    	{
	    	if(_rtop != null)
	    	{
	    		_rtop.setRealtimeTrackRenderer(renderer);
	    		s_rtrenderer = null;
	    	}
	    	else
	    	{
	    		s_rtrenderer = renderer;
	    	}
    	}
    }
    
    /**
     * Returns null when overlay support is off or no provider exists, that is, outside a GPS
     * session.
     */
    public static EdgeUniqueTrack getRealtimeEdgeUniqueTrack()
    {
    	if(REALTIME_OVERLAY_SUPPORTED && _rtop != null)
    	{
    		return _rtop.getRealtimeEdgeUniqueTrack();
    	}
    	return null;
    }


    ////////////////////////////////////////////////////
    // Operation success information
    ////////////////////////////////////////////////////
    private static long THRESHOLD_REC_SUCCESS = 10 * 60 * 1000;
    /**
     * 10 * 60 * 1000 = 600000 ms, ten minutes, the same as the recording threshold.
     */
    private static long THRESHOLD_FOLLOW_SUCCESS = 10 * 60 * 1000;
    
    /**
     * Success means the session has lasted at least the threshold and GPS is locked at the time of
     * the call. Example: a recording started at t and checked at t+600000 ms while locked gives
     * true; at t+599999 ms, or when not locked, it gives false. Any other mode code gives false.
     */
    private static boolean getOperationWasSuccessful(int mode)
    {
        boolean ok = false;
        
        long thresholdToUse;
        long beginTime;
        if (mode == TRACK_REC_MODE)
        {
            thresholdToUse = THRESHOLD_REC_SUCCESS;
            beginTime = _beginTimeTracking;
        }
        else if (mode == FOLLOW_LOCATION_MODE)
        {
            thresholdToUse = THRESHOLD_FOLLOW_SUCCESS;
            beginTime = _beginTimeFollow;
        }
        else
        {
            return ok;
        }
        
        long endTime = System.currentTimeMillis();
      
        if (_lockedToSats && (endTime - beginTime >= thresholdToUse))
        {
            ok = true;
        }
        
        return ok;
    }
    
    /*
     * Returns if recording was successful in the current or last session, even if 
     * recording has been turned off.
     */
    public static boolean getRecordingSuccessful()
    {
        return getOperationWasSuccessful(TRACK_REC_MODE);
    }
    
    /*
     * Returns if auto-follow was successful in the current or last session, even if
     * auto-follow has been turned off.
     */
    public static boolean getAutoFollowSuccessful()
    {
        return getOperationWasSuccessful(FOLLOW_LOCATION_MODE);
    }
}
