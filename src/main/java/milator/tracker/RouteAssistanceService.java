/*
 * Runs an Android service that tracks GPS fixes, forwards them to a RouteAssist worker thread, and
 * turns the worker's callbacks into notifications, UI listener calls, saved text and spoken
 * prompts. Location data flows from _locationListener, or from a track-entry replay thread when
 * one is given, into handleLocationForRouteAssist and then to RouteAssist. RouteAssist reports
 * back through the RouteAssistListener methods, which format text, store it in static fields and
 * drive voicePromptForward, voicePromptWarning and handleEnd. Most state is static so other
 * components can read the last location, lines, index and time-to-end through static getters
 * without binding. setRegionName must be called before startRouteAssistance, and
 * stopRouteAssistance tears down GPS, the worker, speech and sound in turn.
 */
package milator.tracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import milator.aissupport.LocationManagerFactory;
import milator.aissupport.LocationManagerInterface;
import milator.mbglintf.HelloActivity;
import milator.network.ServiceCommon;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.routeassist.RouteAssist;
import milator.routeassist.RouteAssistListener;
import milator.routeassist.RouteAugmentedWithAssistance;
import milator.storage.AppType;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.util.DateTimeUtil;
import milator.view.R;

/**
 * Encapsulates the lifetime of the Location Provider
 *
 */
public class RouteAssistanceService extends ServiceCommon
                                 implements RouteAssistListener,
                                            TrackEntryLocationProvider.TrackEntryLocationProviderListener {

    /**
     * Set in onCreate and used by every notification post and cancel in this service.
     */
    private NotificationManager mNM;

    // Unique Identification Number for the Notification.
    // We use it on Notification start, and to cancel it.
    private static final int MY_NOTIF_ID = 5;
     
    /**
     * Returned from each onBind; its getService hands bound clients this service instance so they
     * can call its methods directly.
     */
    private final IBinder mBinder = new LocalBinder();
    
    /**
     * True once a fix arrives or the provider reports AVAILABLE, and cleared on signal loss,
     * provider setup and shutdown; static so getLockedToSats works without a bound instance.
     */
    private static boolean _lockedToSats = false;
    
    /**
     * Route assistance flag behind getRouteAssistanceOn; it stops startRouteAssistance from
     * starting twice and decides whether onDestroy runs stopRouteAssistance.
     */
    private static boolean _started = false;

    /**
     * Most recent real GPS fix. It is null after setupProvider until the first fix arrives, and
     * null again after shutdownProvider; replayed track locations never set it.
     */
    private static Location _lastLocation = null;

    /**
     * Class for clients to access.
     * Because we know this service always runs in the same process as its
     * clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
    	public RouteAssistanceService getService() {
            return RouteAssistanceService.this;
        }
    }
    
    /**
     * Covers the service lifetime from onCreate to onDestroy, which is separate from whether route
     * assistance itself is running.
     */
    private static boolean _serviceStarted=false;

    //map key (hash) and view name, passed on to the activity in the notification intent
    private static String _mapKey=null;
    /**
     * Both region values must be non-null before startRouteAssistance, and every notification
     * built afterwards carries them in its intent.
     */
    private static String _viewName=null;
    
    /**
     * Passed to requestLocationUpdates as the minimum time between fixes; getIntervalForUpdate
     * picks between this and the zero-valued constant below.
     */
    private static long UPDATE_INTERVAL = 1000; //milliseconds
    private static long UPDATE_INTERVAL_PLAYBOOK = 0; //milliseconds
    
    /**
     * Minimum movement between fixes, in meters, chosen by getMinimumDistanceForUpdate in the same
     * way as the interval.
     */
    private static float MIN_DISTANCE_FOR_UPDATE = (float)1.0; //meters
    private static float MIN_DISTANCE_FOR_UPDATE_PLAYBOOK = (float)0.0; //meters
    
    /**
     * Caller modes for shutdownProvider and okayToShutDown; stopRouteAssistance passes
     * ROUTE_ASSIST_MODE.
     */
    private static short RESET_MODE = 0;
    public static short ROUTE_ASSIST_MODE = 1;
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Start with no fix and no location manager, so the first setupProvider registers a fresh
        // GPS listener.
        _lockedToSats = false;
        _locationManager = null;
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        prepareForeGroundCompat();
        
        //show the notification in the status area
        Notification notification = getNotification("Scanning for Satellites",
                "SCAN", "Scanning for GPS Signal...");
        // Puts the service in the foreground with the scanning notification under the same id that
        // later notify and cancel calls use, so all status changes replace one status bar entry.
        startForegroundCompat(getNotifId(), notification);

        showNotification("Scanning for Satellites", "SCAN", "Scanning for GPS Signal...");

        //record the fact that the service is started
        setServiceStarted(true);

    }

    @Override
    public void onDestroy() {
    	// Cleared first, so the static flag reports the service as gone while the teardown below
    	// runs.
    	setServiceStarted(false);

        // GPS, the worker, TTS and sound are torn down only if assistance was started; the
        // notification is cancelled in either case.
        if(getRouteAssistanceOn()) {
        	stopRouteAssistance();
        }
        mNM.cancel(getNotifId());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * is route assistance on?
     */
    public static boolean getRouteAssistanceOn() {
        return _started;
    }

    private static void setRouteAssistanceOn(boolean s) {
        _started = s;
    }

    public static boolean getLockedToSats() {
        return _lockedToSats;
    }

    /**
     * Set the region details
     * @param hash
     * @param name
     */
    public static void setRegionName(String hash, String name) {
        // getNotification reads these values each time it builds an intent, so a change appears in
        // the next notification posted.
        _mapKey = hash;
        _viewName = name;
    }


    /**
     * Builds a notification with the app icon and the current time. Tapping it opens HelloActivity
     * with mode "mm" and the current region key and name; it uses the older Notification
     * constructor together with setLatestEventInfo.
     */
    Notification getNotification(String tickerText, String contentTitle, String contentBody) {
        int icon = R.drawable.berryski_icon;
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);
        
        Context context = this;
        
        Intent notificationIntent = new Intent(this, HelloActivity.class);
        notificationIntent.putExtra("mode", "mm");
        notificationIntent.putExtra("key", _mapKey);
        notificationIntent.putExtra("name", _viewName);
        // Request code 0 is used for every notification, so later calls reuse one PendingIntent
        // and replace its extras with the current ones.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, contentTitle, contentBody, contentIntent);
        return notification;
    }
    
    /**
     * Posts under the fixed id, which replaces whatever this service showed before, including the
     * foreground notification.
     */
    private void showNotification(String tickerText, String contentTitle, String contentBody) {
        Notification notification = getNotification(tickerText, contentTitle, contentBody);
        // Send the notification.
        mNM.notify(getNotifId(), notification);
        
    }

    /**
     * One id for the foreground, notify and cancel calls, so all of them address the same status
     * bar entry.
     */
    private int getNotifId() {
        return MY_NOTIF_ID;
    }


    public static boolean getServiceStarted() {
         return _serviceStarted;
    }

    public static void setServiceStarted(boolean val) {
        _serviceStarted = val;
    }

    private String getNotifTitleWhenLockedToSats() {
        return "ROUTE-ASSIST";
    }

    private String getNotifMessageWhenLockedToSats() {
    	return "Route Assistance in progress...";
    }

    /**
     * Switches to the route-assist text only while a fix is held; otherwise the notification
     * posted last stays. Example: stopRouteAssistance calls shutdownProvider first, which clears
     * _lockedToSats, so its later call here posts nothing.
     */
    private void updateNotificationIfLockedToSats() {
        if(_lockedToSats) {
            String titleText = getNotifTitleWhenLockedToSats();
            String messageText = getNotifMessageWhenLockedToSats();
            showNotification("Locked to Satellites", titleText, messageText);
        }
    }
 
    /**
     * Registered with the GPS provider in setupProvider and removed in shutdownProvider. It
     * updates the lock state and the notification, and passes fixes and losses on through
     * fireLocationEvents.
     */
    private LocationListener _locationListener = new LocationListener() {

        public void onLocationChanged(Location location) {
            // Null fixes are ignored. The first non-null fix marks the lock and switches the
            // notification, and later fixes only pass through to route assist.
            if(location!=null) {
                _lastLocation = location;
                if(!_lockedToSats) {
                    _lockedToSats = true;
                    updateNotificationIfLockedToSats();
                }
                fireLocationEvents(location, false);
            }
        }

        // Only the notification changes here; the lock flag and route assist are left as they are.
        public void onProviderDisabled(String arg0) {
            showNotification("GPS Disabled","GPS Disabled", "Please enable GPS for Tracking...");
        }

        public void onProviderEnabled(String arg0) {
            showNotification("GPS Enabled","SCAN", "Scanning for GPS Signal...");
        }

        // AVAILABLE marks a lock without delivering a location. Both loss states clear the lock
        // and send a null location with gpsSignalLost true, but only TEMPORARILY_UNAVAILABLE
        // changes the notification.
        public void onStatusChanged(String gpsProvider, int status, Bundle arg2) {
            if(status==LocationProvider.AVAILABLE) {
                _lockedToSats = true;
                updateNotificationIfLockedToSats();
            } else if(status==LocationProvider.TEMPORARILY_UNAVAILABLE) {
                _lockedToSats = false;
                showNotification("GPS Signal Lost", "SCAN", "Scanning for GPS Signal...");
                fireLocationEvents(null, true);
            } else if(status==LocationProvider.OUT_OF_SERVICE) {
                _lockedToSats = false;
                fireLocationEvents(null, true);
            }
        }
    };

    /**
     * Set by setupProvider and cleared by shutdownProvider. A non-null value is what lets
     * startRouteAssistance turn assistance on and create the worker.
     */
    private LocationManagerInterface _locationManager;

    private void setupProvider() {


        // Only the first call after a shutdown registers updates, so repeated calls add no second
        // listener or wake lock.
        if(_locationManager==null) {
        	Notification notification = getNotification("Scanning for Satellites",
                    "SCAN", "Scanning for GPS Signal...");

            showNotification("Scanning for Satellites", "SCAN", "Scanning for GPS Signal...");

            _lockedToSats = false;
            
            // Dropping the old fix means getLastKnownLocation returns null until this registration
            // delivers a new one.
            _lastLocation = null;

            _locationManager = LocationManagerFactory.getLocationManager(this);

            // The interval and distance depend on the app type reported by AppType; see
            // getIntervalForUpdate and getMinimumDistanceForUpdate.
            _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    getIntervalForUpdate(), getMinimumDistanceForUpdate(), _locationListener);

            // Held while GPS updates are registered and released in shutdownProvider.
            acquireWakeLock();
        }

    }


    public static boolean okayToShutDown(int callerMode) {
        boolean okayToShutDown = true;
        if(callerMode==RESET_MODE) {
        }
        return okayToShutDown;
    }


    /**
     * When okayToShutDown allows it, removes the GPS listener if one is registered, resets the fix
     * state, releases the wake lock, leaves the foreground state and cancels the notification.
     */
    private void shutdownProvider(int callerMode) {
        boolean okayToShutDown = okayToShutDown(callerMode);

        if(okayToShutDown) {
            if(_locationManager!=null) {

                LocationListener listener = _locationListener;

                _locationManager.removeUpdates(listener);
            }
            _lockedToSats = false;
            _lastLocation = null;
            // Nulling the manager lets a later setupProvider register again.
            _locationManager=null;

            releaseWakeLock();
            stopForegroundCompat(getNotifId());
            mNM.cancel(getNotifId());
        }
    }

    public static Location getLastKnownLocation() {
        return _lastLocation;
    }

    /**
     * Start route assistance.
     * @throws TrackManagerException
     */
    public void startRouteAssistance(RouteAugmentedWithAssistance augmentedRoute,
    		                         TrackStore.TrackEntry debugTrackEntry) throws TrackManagerException{

        // A call made while assistance is already on does nothing.
        if(!getRouteAssistanceOn()) {
        	// The region key and name are checked first because every notification from this
        	// session carries them into HelloActivity.
        	if(_mapKey==null || _viewName==null) {
                throw new TrackManagerException("Region name should be set before starting tracking.");
        	}

            setupProvider();

            // A debug track entry starts a replay thread alongside real GPS. While that provider
            // exists, fireLocationEvents drops real fixes, so only replayed locations reach route
            // assist.
            if(debugTrackEntry!=null){
                setupDebugLocationProvider(debugTrackEntry);
            }

            // Assistance is marked on, and the RouteAssist worker is created on its own thread,
            // only once a location manager exists.
            if(_locationManager!=null) {
                setRouteAssistanceOn(true);

                _augmentedRoute = augmentedRoute;
                // Reset so getEndPoiIndex computes the last index for this route instead of
                // reusing the one from the previous route.
                _endPoiIndex = -1;
                // The service passes itself as the RouteAssistListener, so the worker's updates
                // come back through the forward, backward, off-route and signal-lost methods
                // below.
                _routeAssist = new RouteAssist(augmentedRoute, this);
                Thread thr = new Thread(_routeAssist);
                thr.start();
            }

            //update notification
            updateNotificationIfLockedToSats();

            // TTS and the sound manager are set up before the first prompt. Either may stay null,
            // and sayText then skips that output.
            setUpTts();
            setUpSoundManager();
            
            //also give some assist text right away
            startingAssistanceUpdate();

        }
    }


	/**
     * Stop route assistance and the assist thread.
     */
    public void stopRouteAssistance() {

        // GPS is torn down first. This also clears _lockedToSats, so the notification update below
        // posts nothing and the cancelled notification stays gone.
        shutdownProvider(ROUTE_ASSIST_MODE);

        if(_debugLocationProvider!=null) {
            shutdownDebugLocationProvider();
        }

        // Dropped so no UI listener gets callbacks after stopping; a listener has to be set again
        // for the next session.
        _routeAssistUI = null;

        //set the mode as route assistance off
        setRouteAssistanceOn(false);

        //notification
        updateNotificationIfLockedToSats();

        // Resets the saved text, the target index and the time-to-end that the static getters
        // expose, so readers no longer see the finished session's values.
        saveLastTopBottomLines("", "");
        // _augmentedRoute is still held at this point, so -1 is also written into its user int
        // data.
        setTargetAssistIndex(-1);
        setLastTimeToEnd(-1);
        
        if (_routeAssist != null) {
        	// Tells the worker to stop, then drops the reference so a new one can be created on
        	// the next start.
        	_routeAssist.cancel();
        	_routeAssist=null;
        }        
        
        shutDownTts();
        
        shutDownSoundManager();
        
    }


    private RouteAssist _routeAssist = null;

    //this is for any user of this service who would like
    //to get updates from the route assistance, for showing in the UI
    //etc.
    private RouteAssistUIListener _routeAssistUI = null;

    /**
     * Returns 1000 ms for the normal app type and zero when the AppType check is true.
     */
    private static long getIntervalForUpdate() {
        long interval = UPDATE_INTERVAL;

        boolean ispb = AppType.isPlaybook();
        if(ispb) {
            interval = UPDATE_INTERVAL_PLAYBOOK;
        }

        return interval;
    }

    /**
     * Returns 1.0 m for the normal app type and 0.0 m when the AppType check is true.
     */
    private static float getMinimumDistanceForUpdate() {
        float min = MIN_DISTANCE_FOR_UPDATE;

        boolean ispb = AppType.isPlaybook();
        if(ispb) {
            min = MIN_DISTANCE_FOR_UPDATE_PLAYBOOK;
        }

        return min;
    }

    /**
     * Only one UI listener is held; a new call replaces the old one, and null stops UI updates.
     */
    public void setRouteAssistUIListener(RouteAssistUIListener follower) {
    	_routeAssistUI = follower;
    }

    /**
     * call the follow through
     * @param loc
     */
    void fireLocationEvents(Location loc, boolean gpsSignalLost) {
        if(_debugLocationProvider==null) {
            //make sure we send the updates only if we are not running
            //in debug mode. If we are running in debug mode, then the
            //other listener(debug) will be listening for the location
            //updates
            handleLocationForRouteAssist(loc, gpsSignalLost);
        }
    }
    
    /**
     * Does nothing until a RouteAssist exists. On signal loss it sends NaN for lon, lat and speed
     * with the lost flag. Otherwise loc must be non-null: its coordinates are narrowed to float,
     * and its speed in m/s goes to both the worker and the UI listener.
     */
    private void handleLocationForRouteAssist(Location loc, boolean gpsSignalLost) {
    	if (_routeAssist != null) {
	    	if (gpsSignalLost) {
	    		_routeAssist.setLonLatToAssist(Float.NaN, Float.NaN, Float.NaN, true);
	    	} else {
	    		float lon = (float)loc.getLongitude();
	    		float lat = (float)loc.getLatitude();
	    		float speed = loc.getSpeed(); //meters/sec 
	    		_routeAssist.setLonLatToAssist(lon, lat, speed, false);
	    		if (_routeAssistUI != null) {
	    			_routeAssistUI.currentUserLocation(lon, lat, speed);
	    		}
	        }
    	}
    }


    // holds on to the augmented route.
    private static RouteAugmentedWithAssistance _augmentedRoute = null;

    public static RouteAugmentedWithAssistance getAugmentedRoute() {
    	return _augmentedRoute;
    }
    
    // Saves the last target assist point index that we are heading towards
    private static int _targetPoiIndex = -1;
    // Saves the last top line and bottom line
    private static String _savedTopLine = "";
    private static String _savedBottomLine = "";
    // Saves the last time to end
    private static long _savedTimeToEnd = -1;
    
    public static int getLastKnownTargetAssistIndex() {
        return _targetPoiIndex;
    }

    /**
     * Keeps the static index and mirrors it into the augmented route's user int data while a route
     * is held.
     */
    private void setTargetAssistIndex(int assistIndex) {
        _targetPoiIndex = assistIndex;
        
        // store the index in the augmented route also
        if (_augmentedRoute != null) {
        	_augmentedRoute.setUserIntData(_targetPoiIndex);
        }
    }

    public static String getLastTopLine() {
        return _savedTopLine;
    }

    public static String getLastBottomLine() {
        return _savedBottomLine;
    }
    
    private static void saveLastTopBottomLines(String topLine, String bottomLine) {
    	_savedTopLine = topLine;
    	_savedBottomLine = bottomLine; 
    }
    
    private void setLastTimeToEnd(long timeToEnd) {
    	_savedTimeToEnd = timeToEnd;
    }
    
    public static long getLastTimeToEnd() {
    	return _savedTimeToEnd;
    }
    
    /////=============ASSISTANCE/WARNING PROMPT START==============================/////////
    private void startingAssistanceUpdate() {
    	// Placeholder prompt with index -1 and time -1 before the worker reports anything. It
    	// reaches the UI only if a listener was set before startRouteAssistance, because
    	// stopRouteAssistance clears the listener.
    	String topLine = "Please follow route...";
    	String secondLine = "";
    	if (_routeAssistUI != null) {
        	_routeAssistUI.currentAssistanceInfo(-1, topLine, secondLine, -1);
        }	
        saveLastTopBottomLines(topLine, secondLine); 
    }
    
    /////////LISTENER FOR THE ROUTE ASSIST - START////

	@Override
	public void goingForwardUpdate(int edgeId,
									int nextAssistPointIndex,
									int poiIndex, 
									float distToNextAssistPoint, 
									long timeToEnd, 
									float bearingToNextAssistPoint) {
		// _targetPoiIndex is set first because the lookup below reads it. The top line is the
		// target POI name, and the second line joins the distance text, an optional ", " plus
		// bearing, then " to " and the name.
		setTargetAssistIndex(poiIndex);
		setLastTimeToEnd(timeToEnd);
		// Relies on startRouteAssistance having stored the route before the worker started.
		PoiCollection assistEdges = _augmentedRoute.getRouteAssistPoints();
		// A null element leaves the name empty, so the lines show only distance and bearing text.
		Poi p = assistEdges.elementAt(_targetPoiIndex); 
		
		String POIname = "";
		
		if (p != null) {
			POIname = p.getName();
		}

		String topLine = POIname;
		
		TrackStorePreferences pref = TrackStorePreferences.getInstance();
		String distWithUnits = pref.getDistanceWithUnitsForNav(distToNextAssistPoint);

		String bearing = "";
		// A NaN bearing drops that part, leaving just the distance text, " to " and the name.
		if (!Float.isNaN(bearingToNextAssistPoint)) {
			bearing = ", " + pref.getBearing(bearingToNextAssistPoint);
		}

		String secondLine = distWithUnits + bearing + " to " + POIname;
		
		if (_routeAssistUI != null) {
			_routeAssistUI.currentAssistanceInfo(_targetPoiIndex, topLine, secondLine, timeToEnd);
		}
		saveLastTopBottomLines(topLine, secondLine);    
        showNotification("", topLine, secondLine);
               
        //say the voice prompt
        voicePromptForward(poiIndex, distToNextAssistPoint, distWithUnits, POIname);
            
		//handle the end
		boolean endHandled = handleEnd(poiIndex, distToNextAssistPoint, timeToEnd, distWithUnits, POIname);
         
        // handleEnd returns true only when the target is the last assist point within
        // DISTANCE_THRES_FOR_ARRIVED. The worker is then paused rather than cancelled, and the
        // assistance flag stays on.
        if (endHandled) {
			//finished, pause assistance
        	_routeAssist.pauseAssistance(true);
		}
	}

	@Override
	public void goingBackwardUpdate(int edgeId,
									int nextAssistPointIndex,
									int poiIndex, 
									float distToNextAssistPoint, 
									long timeToEnd, 
									float bearingToNextAssistPoint) {
		// Builds the same second line as the forward case but with a fixed top line. The backwards
		// warning is spoken only if the previous prompt type differs, and no end check runs on
		// this path.
		setTargetAssistIndex(poiIndex);
		setLastTimeToEnd(timeToEnd);
		PoiCollection assistEdges = _augmentedRoute.getRouteAssistPoints();
		Poi p = assistEdges.elementAt(_targetPoiIndex); 
		
		String POIname = "";
		if (p != null) {
			POIname = p.getName();
		}
		
		String topLine = "GOING BACKWARDS";
		
		TrackStorePreferences pref = TrackStorePreferences.getInstance();
		String distWithUnits = pref.getDistanceWithUnitsForNav(distToNextAssistPoint);

		String bearing = "";
		if (!Float.isNaN(bearingToNextAssistPoint)) {
			bearing = ", " + pref.getBearing(bearingToNextAssistPoint);
		}

		String secondLine = distWithUnits + bearing + " to " + POIname;
		
		if (_routeAssistUI != null) {
			_routeAssistUI.currentAssistanceInfo(_targetPoiIndex, topLine, secondLine, timeToEnd);
		}
        
		
		saveLastTopBottomLines(topLine, secondLine);
		showNotification("", topLine, secondLine);
        
        //say the voice prompt
        voicePromptWarning(PROMPT_BACKWARDS, POIname);
       
	}

	@Override
	public void offRouteUpdate(float lastSnapLon,
								float lastSnapLat) {
		// The target index becomes -1, while the UI receives the last stored time-to-end, so the
		// previous estimate stays visible.
		setTargetAssistIndex(-1);
		String topLine = "OFF ROUTE";
		String secondLine = "";
		
		if (_routeAssistUI != null) {
			_routeAssistUI.currentAssistanceInfo(_targetPoiIndex, topLine, "", getLastTimeToEnd());
		}
		
		saveLastTopBottomLines(topLine, secondLine); 
		//show the Off Route notification
        showNotification("", topLine, "");
        
        //say the voice prompt
        voicePromptWarning(PROMPT_OFF_ROUTE, "");
        
	}

	@Override
	public void gpsSignalLost() {
		// Same shape as offRouteUpdate with its own text and prompt. Repeated losses are spoken
		// once, because voicePromptWarning skips a type equal to the last one given.
		setTargetAssistIndex(-1);
		String topLine = "GPS SIGNAL LOST";
		String secondLine = "";
		
		if (_routeAssistUI != null) {
			_routeAssistUI.currentAssistanceInfo(_targetPoiIndex, topLine, "", getLastTimeToEnd());
		}
		
		saveLastTopBottomLines(topLine, secondLine); 
		//show GPS Signal Lost notification
        showNotification("", topLine, "");
        
        //say the voice prompt
        voicePromptWarning(PROMPT_SIGNAL_LOST, "");
       
	}

	/////LISTENER FOR THE ROUTE ASSIST - END////

    /////=============ASSISTANCE/WARNING PROMPT END==============================/////////
	
	private TrackEntryLocationProvider _debugLocationProvider = null;

    /**
     * Replays the given track entry on its own thread. The provider reports back through
     * simulatedLocationUpdate, which goes straight to handleLocationForRouteAssist.
     */
    private void setupDebugLocationProvider(TrackStore.TrackEntry entry) {
        _debugLocationProvider = new TrackEntryLocationProvider(entry,
                                                                this);
        Thread thr = new Thread(_debugLocationProvider);
        thr.start();
    }

    private void shutdownDebugLocationProvider() {
        if(_debugLocationProvider!=null) {
             _debugLocationProvider.cancel();
              _debugLocationProvider=null;
        }
    }

    // TrackEntryLocationProviderListener
    @Override
    public void simulatedLocationUpdate(Location loc, boolean gpsSignalLost) {
    	//call the following through
    	handleLocationForRouteAssist(loc, gpsSignalLost);
    }

    /////////////////VOICE PROMPT//////
    private static final int PROMPT_SIGNAL_LOST = 0;
    private static final int PROMPT_OFF_ROUTE = 1;
    private static final int PROMPT_BACKWARDS = 2;
    private static final int PROMPT_APPROACHING = 3;
    private static final int PROMPT_CONTINUE = 4;
    private static final int PROMPT_DESTINATION_ARRIVED = 5;
    /**
     * Prompt types stored in _lastPromptGiven to hold back repeats; PROMPT_NONE is the starting
     * value, so the first prompt of any type is spoken.
     */
    private static final int PROMPT_NONE = -1;

    ///TTS
    private TtsHelper _tts = null;
    
    ///Sound Manager
    private SoundManager _soundManager = null;
    
    /**
     * Together with _lastPromptGiven, records which prompt was last spoken and for which target,
     * so each prompt is spoken once until the type or the target changes.
     */
    private int _lastPromptGiven = PROMPT_NONE;
    private int _lastPoiIndexPrompt = -1;
    
    /**
     * Speaks only when the type differs from the last prompt, and records the type even when it
     * has no text here. Example: two off-route updates in a row speak once, but an approaching
     * prompt between them lets the next off-route warning speak again.
     */
    private void voicePromptWarning(int promptType, String poiName) {
        if (promptType != _lastPromptGiven) {
        	
        	_lastPromptGiven = promptType;
        	
        	String voiceText = "";
        	
        	switch(promptType) {
				case PROMPT_SIGNAL_LOST:
					voiceText = "Gps Signal Lost.";
					sayText(voiceText);
					break;
				case PROMPT_OFF_ROUTE:
					voiceText = "You are off route. Please get back on route.";
					sayText(voiceText);
					break;
				case PROMPT_BACKWARDS:
					voiceText = "You are moving away from " + poiName + " . Check if you are going in opposite direction.";
					sayText(voiceText);
					break;
				case PROMPT_DESTINATION_ARRIVED:
					voiceText = "Your destination is " + poiName + " ahead.";
					sayText(voiceText);
					break;
				default:
					break;
        	}       	
        }
    }
    
    /**
     * Chooses "Approaching" at or below DISTANCE_THRES_FOR_ARRIVED and "Continue" above it, and
     * speaks each once per target index. Example: at 200 to point 3 it says continue once; at 55
     * it switches to approaching once; a new target index allows both again.
     */
    private void voicePromptForward(int nextPoiIndex, float distToNextAsisstPoint, String distWithUnits, String POIname) {
    	boolean okay = okayToGiveApproachingPrompt(distToNextAsisstPoint, Float.NaN);
    	
    	if (okay) {
    		//approaching an assist/Poi
    		//approaching END POI is also handled here
    		if ((_lastPromptGiven != PROMPT_APPROACHING) || (_lastPoiIndexPrompt != nextPoiIndex)) {
    			_lastPromptGiven = PROMPT_APPROACHING;
    			_lastPoiIndexPrompt = nextPoiIndex;
            	String voiceText = "";
            	voiceText = "Approaching " + POIname + " in " + distWithUnits + ".";
            	sayText(voiceText);
			}
    	} else {
    		if ((_lastPromptGiven != PROMPT_CONTINUE) || (_lastPoiIndexPrompt != nextPoiIndex)) {
    			_lastPromptGiven = PROMPT_CONTINUE;
    			_lastPoiIndexPrompt = nextPoiIndex;
            	int distMeters = (int)distToNextAsisstPoint;
            	String voiceText = "";
            	voiceText = "Continue to " + POIname + " in " + distWithUnits + ".";	
            	sayText(voiceText);
    		}
    	}		
        
    }
    
    /**
     * Distance at or below which the approaching prompt and arrival apply, in the units of the
     * distance RouteAssist reports.
     */
    private float DISTANCE_THRES_FOR_ARRIVED = 60;

	/**
	 * -1 means not yet computed for the current route; startRouteAssistance resets it.
	 */
	private int _endPoiIndex = -1; 
    
    /**
     * True when the distance is at or below the threshold. For example 60 gives true and 60.5
     * gives false; a NaN distance gives false because the comparison fails.
     */
    private boolean okayToGiveApproachingPrompt(float distToNextAsisstPoint, float totalLegDistance) {
    	boolean okay = false;
    	
    	if (distToNextAsisstPoint <= DISTANCE_THRES_FOR_ARRIVED) {
    		okay = true;
    	} else {
    		okay = false;
    	}
    	
    	return okay;
    }
    
    /**
     * Cached after the first call of each session, so it holds the last index of the current
     * route; an empty collection gives -1.
     */
    private int getEndPoiIndex() {
    	if (_endPoiIndex == -1) {
    		//first call
    		PoiCollection assistEdges = _augmentedRoute.getRouteAssistPoints();
    		// For an empty collection the result is -1, which is also the unset marker, so it is
    		// recomputed on every call.
    		_endPoiIndex = assistEdges.getSize()-1; //last is the end one
    	}
    	return _endPoiIndex;
    }
    
    /**
     * Arrival requires the target to be the last assist point and to be within the threshold. It
     * then stores arrival text with the current clock time, updates the notification and the UI,
     * and speaks the destination prompt once.
     */
    private boolean handleEnd(int nextPoiIndex, float distToNextAsisstPoint, long timeToAssistPoint, String distWithUnits, String POIname) {
    	boolean end = false;
    	
    	int endPoiIndex = getEndPoiIndex();
    	
    	//check if current target is the end point...
    	if (nextPoiIndex == endPoiIndex) {
    		//we are approaching the last one, check if we are close enough
    		boolean withinThresh = okayToGiveApproachingPrompt(distToNextAsisstPoint, Float.NaN);
    		
    		if (withinThresh) {
    			//finished
				end = true;
				
				// Integer.MIN_VALUE is stored as the time-to-end and passed to the UI, so
				// getLastTimeToEnd returns it after arrival.
				setLastTimeToEnd(Integer.MIN_VALUE);
				
	            String topLine = "Destination Arrived!!";
	            String currentTimeString = DateTimeUtil.currentTimeInAmPm(); 
	            String secondLine = "Arrived at : " + currentTimeString;
	            
	            saveLastTopBottomLines(topLine, secondLine);
	            showNotification("", topLine, secondLine);
	            
				if (_routeAssistUI != null) {
					_routeAssistUI.currentAssistanceInfo(nextPoiIndex, topLine, secondLine, Integer.MIN_VALUE);
				}
				
	            //say the voice prompt
	            voicePromptWarning(PROMPT_DESTINATION_ARRIVED, distWithUnits);			
			} 
		} 
    
    	return end;
    }
    
    /**
     * Creates the TTS helper once, and only on SDK 4 or later; otherwise _tts stays null and
     * sayText skips speech.
     */
    private void setUpTts() {
    	boolean tssClass =  isTextToSpeechClassAvailable();
    	
    	if ((tssClass) && (_tts == null)) {
    		_tts = TtsHelper.newInstance(this);
    	}
    }
    
    private void shutDownTts() {
    	if (_tts != null) {
    		_tts.shutdown();
    		_tts = null;
    	}
    }
    
    /**
     * Reads the voice-prompt preference on each call. When it is on, the ting sound plays before
     * the speech, and each part is skipped if its helper is null.
     */
    private void sayText(String text) {
    	TrackStorePreferences pref = TrackStorePreferences.getInstance();
    	
    	boolean voicePromptsOn = pref.getVoicePromptsEnabled();
    	
    	if (voicePromptsOn) {
    	
	    	//play a ting sound
	    	if (_soundManager != null) {
	    		_soundManager.playTingSound();
	    	}
	    	
	    	if (_tts != null) {
	    		_tts.sayText(text);
	    	}
    	}
    }
    
    /**
     * Build.VERSION.SDK is a string, so it is parsed here; a parse failure counts as unavailable.
     */
    private static boolean isTextToSpeechClassAvailable() {
    	boolean classAvailable = false;
    	
        try {
            // Text To Speech needs SDK 4 or later
        	int sdk = Integer.parseInt(Build.VERSION.SDK);
        	if (sdk >= 4) {
        		classAvailable = true;
        	}
        	
        } catch (Exception e) {
        	classAvailable = false;
        }

        return classAvailable;
    }
    
    /**
     * SoundManager.newInstance returns null if construction throws, and sayText then plays no
     * ting.
     */
    private void setUpSoundManager() {
    	if (_soundManager == null) {
    		_soundManager = SoundManager.newInstance(this);
    	}
    }
    
    private void shutDownSoundManager() {
    	if (_soundManager != null) {
    		_soundManager.shutdown();
    		_soundManager = null;
    	}
    }
    /////////////////VOICE PROMPT END//////

}
