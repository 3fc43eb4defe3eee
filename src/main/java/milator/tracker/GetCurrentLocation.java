/*
 * Fetches one location fix and hands it to a CurrentLocationReceiver. run and execute first try
 * TrackManager's last known location, which is used only while recording is on and locked to
 * satellites. Failing that, the code registers a GPS listener and schedules a five-minute timeout
 * task. The first event to arrive ends the request: a fix, the provider being disabled,
 * OUT_OF_SERVICE, the timeout, or an exception. That event produces a single callback, stops
 * updates, cancels the timer and nulls the receiver, so later events reach nobody. cancel
 * suppresses the callback and stops locating straight away.
 */
package milator.tracker;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

import milator.aissupport.LocationManagerFactory;
import milator.aissupport.LocationManagerInterface;
import milator.util.Cancellable;

public class GetCurrentLocation implements Runnable, Cancellable {

	/**
	 * Passed to requestLocationUpdates as the minimum time between updates in milliseconds;
	 * MIN_DISTANCE_FOR_UPDATE is the minimum movement in metres.
	 */
	private static long UPDATE_INTERVAL = 1000;
	private static float MIN_DISTANCE_FOR_UPDATE = 1.0f;

	private Timer _detectTimeout = null;
	private long TIMEOUT = 300000; // 5 mins
	
    LocationManagerInterface _locationManager  = null;
	
	private CurrentLocationReceiver _receiver;
	
	private boolean _cancelled;
	
	private Context _context;
	
    /**
     * Any non-null fix or a disabled provider goes through callBackForLocationReceiver, which also
     * stops locating, so the first such event finishes the request.
     */
    private LocationListener _locationListener =  new LocationListener() {

        public void onLocationChanged(Location location) {
        	if (location != null) {
        		callBackForLocationReceiver(location,"");
        	}
        }

		public void onProviderDisabled(String provider) {
			callBackForLocationReceiver(null,"GPS is disabled. Please enable GPS.");
		}

		public void onProviderEnabled(String provider) {
			// Not doing anything
		}

		// Only OUT_OF_SERVICE is reported. TEMPORARILY_UNAVAILABLE and other statuses leave the
		// request waiting for a fix or the timeout.
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (status != LocationProvider.AVAILABLE) {
			}
			if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
			}
			else if (status ==LocationProvider.OUT_OF_SERVICE){
				callBackForLocationReceiver(null,"GPS OUT_OF_SERVICE");
			}
		}
    	
    };   
    
	public GetCurrentLocation(CurrentLocationReceiver receiver, Context context) {
		_receiver = receiver;
		_context = context;
		_cancelled = false;
	}
	
	public void cancel() { 
		_cancelled = true;
		actionsStopLocating();
	}
	
	private boolean getCancelled() { 
		return _cancelled;
	}
	
	/**
	 * Delivers a result at most once, because _receiver is nulled afterwards. Cleanup runs even
	 * after cancel, so a late event still unregisters the listener and stops the timer.
	 */
	private void callBackForLocationReceiver(Location loc, String mesg) {
		if (! getCancelled()) {
			if (null != _receiver) {
				 _receiver.updateLocation(loc,mesg);
			}
		}
		actionsStopLocating();
		_receiver = null;
	}
	
    /**
     * Runs on the Timer's own thread, so a timeout callback reaches the receiver off the caller's
     * thread, with a null location.
     */
    private TimerTask _cancelMonitoringLocation = new TimerTask() {
        public void run() {
        	callBackForLocationReceiver(null,"GPS TIMEOUT.");
            actionsStopLocating();
        }
    };	

	private void actionsStartLocating() {
		startGps();
    	_detectTimeout = new Timer();
    	_detectTimeout.schedule(_cancelMonitoringLocation, TIMEOUT);
	}
	
	private void actionsStopLocating() {
		stopGps();
    	if (null != _detectTimeout) {
			_detectTimeout.cancel();
			_detectTimeout = null;
		}
	}
	
	/**
	 * Returns null unless both recording and satellite lock are on. Any exception also yields
	 * null, which makes executeBody fall back to live GPS.
	 */
	public Location getLastKnownLocation() {
		Location location = null;
		try {
			boolean recOn = TrackManager.getRecordingOn();
			
			boolean lockToSats = TrackManager.getLockedToSats();
			
			if (recOn && lockToSats) {
				 location = TrackManager.getLastKnownLocation();
			}
		} catch (Exception gpsex) {
			return null;
		}
		return location;
	}
	
	private void executeBody() {
		
		Location lastLoc = getLastKnownLocation();
		if (lastLoc != null) {
			callBackForLocationReceiver(lastLoc,"");
		} else {		
			actionsStartLocating();
		}
	}
	
	/**
	 * An exception from executeBody reaches the receiver as its text, with a null location.
	 */
	public void execute() {
		try {
			executeBody();
		} catch (Exception ex) {
			callBackForLocationReceiver(null,ex.toString());
		}
	}
	
	public void run() {
		execute();
	}
	
    /**
     * Failures are swallowed and no listener is registered; the timer has already been scheduled,
     * so the request then ends with the timeout message.
     */
    void startGps() {
    	try {
        	_locationManager = LocationManagerFactory.getLocationManager(_context);
        	_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                UPDATE_INTERVAL,
                MIN_DISTANCE_FOR_UPDATE,
                _locationListener);
    	} catch (Exception e) {
    	}
    }
    
    /**
     * Nulling the manager makes a second stop call do nothing.
     */
    void stopGps() {
       if (_locationManager != null) {
    	   _locationManager.removeUpdates(_locationListener);
       }
       _locationManager = null;
    }
    
    /**
     * Any failure while getting the manager or querying the provider is reported as GPS disabled.
     */
    public static boolean isGpsEnabled(Context context) {
    	try {
    		LocationManagerInterface aisLocManager =  LocationManagerFactory.getLocationManager(context);
        	if (aisLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        		return true;
        	} else {
        		return false;
        	}
    	} catch (Exception e) {
    		return false;
    	}
    }
}
