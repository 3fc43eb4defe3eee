package milator.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import milator.tracker.CurrentLocationReceiver;
import milator.tracker.TrackManager;

/**
 * Connects views to the TrackManager service for recording and location following. A request made
 * before binding is saved in _serviceRequest and run once the service connects.
 */
public class TrackingController {
	
	private String _mapKey;
	private String _viewName;
	private Context _context;
	private static final int START_TRACKING = 0;
	private static final int STOP_TRACKING = START_TRACKING + 1;
	private static final int START_AUTOFOLLOW = STOP_TRACKING + 1;
	private static final int STOP_AUTOFOLLOW = START_AUTOFOLLOW + 1;
	private static final int UNDEFINED = -1;
	/**
	 * Only one pending request is kept; a second call before connection replaces the first.
	 */
	private int _serviceRequest;
	private CurrentLocationReceiver _autoFollowReceiver = null;
	private boolean mIsBound;
	private boolean _paused = false;
	private TrackManager mBoundService;
	
	public TrackingController(Context context) {
		_context = context;
		_mapKey = null;
		_viewName = null;
		mBoundService = null;
		_serviceRequest = UNDEFINED;
		mIsBound = false;
		_autoFollowReceiver = null;
	}
	
	public void startTracking(String mapKey, String viewName) {
		_mapKey = mapKey;
		_viewName = viewName;
		if (mBoundService != null) {	
			startTrackingBody();
		}
		else {
			// The region is set statically before the service starts, and set again when the
			// request runs.
			TrackManager.setRegionName(_mapKey, _viewName);
			_serviceRequest = START_TRACKING;
			_context.startService(new Intent(_context, TrackManager.class));
			_context.bindService(new Intent(_context, TrackManager.class), mConnection, Context.BIND_AUTO_CREATE);
			mIsBound = true;
		}
		return;
	}
	
	public void stopTracking() {
		// Does nothing if recording is already off, so no binding is made just to stop.
		if (TrackManager.getRecordingOn()) {
			if (mBoundService != null) {
			    stopTrackingBody();
			}
			else {
				_serviceRequest = STOP_TRACKING;
				_context.bindService(new Intent(_context, TrackManager.class), mConnection, Context.BIND_AUTO_CREATE);
				mIsBound = true;
			}
		}
		return;
	}
	
	private void stopTrackingBody() {
		mBoundService.stopTracking();
		this.disconnectFromService();
		this.shutdownServiceIfNecessary(TrackManager.TRACK_REC_MODE);
		return;
	}
	
	private void startTrackingBody() {
		try {
			TrackManager.setRegionName(_mapKey, _viewName);
			// Start failures are swallowed; the caller gets no sign that tracking did not begin.
			mBoundService.startTracking();
		 } catch (Exception ex) {
			   // ignore and keep going
		}
		return;
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // the service runs in our own process, so its binder can be
            // cast to the local binder to get the service object, then
            // any request made before the connection is carried out
            mBoundService = ((TrackManager.LocalBinder)service).getService();
            mIsBound = true;
            if ((mBoundService != null) && (_serviceRequest != UNDEFINED)) {
            	if (_serviceRequest == START_TRACKING) {
            		startTrackingBody();
            	}
            	else if (_serviceRequest == STOP_TRACKING) {
            		stopTrackingBody();
            	}
            	else if (_serviceRequest == START_AUTOFOLLOW) {
            		startAutoFollowBody();
            	}
            	else if (_serviceRequest == STOP_AUTOFOLLOW) {
            		stopAutoFollowBody();
            	}
            	// Cleared after running so a reconnection does not repeat the request.
            	_serviceRequest = UNDEFINED;
                
            }
            // A request made before a pause has run without the screen's follower; now let go.
            if (_paused) {
            	disconnectFromService();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
        	mBoundService = null;
        }
    };
	
	private void disconnectFromService() {
		// Unbinds whenever a binding was requested, also while it is pending or after an unexpected
		// disconnect.
		if (mIsBound) {
			_context.unbindService(mConnection);
			mIsBound = false;
		}
		mBoundService = null;
		return;
	}
	
	/**
	 * The location follower is detached on pause so the service stops calling back into a paused
	 * screen. A request still waiting for its binding keeps it until the request has run.
	 */
	public void OnActivityPause() {
		if (mBoundService != null) {
			mBoundService.setCurrentLocationFollower(null);
		}
		_autoFollowReceiver = null;
		_paused = true;
		if (_serviceRequest == UNDEFINED) {
			disconnectFromService();
		}
		return;
	}
	
	public void startAutoFollow(String mapKey, String viewName, CurrentLocationReceiver receiver) {
		_mapKey = mapKey;
		_viewName = viewName;
		_autoFollowReceiver = receiver;
		if (mBoundService != null) {
			startAutoFollowBody();
		}
		else {
			TrackManager.setRegionName(_mapKey, _viewName);
			_serviceRequest = START_AUTOFOLLOW;
			_context.startService(new Intent(_context, TrackManager.class));
			_context.bindService(new Intent(_context, TrackManager.class), mConnection, Context.BIND_AUTO_CREATE);
			mIsBound = true;
		}
		
		return;
	}
	
	public void stopAutoFollow() {
		if (TrackManager.getFollowLocationOn()) {
			if (mBoundService != null) {
			   stopAutoFollowBody();
			}
			else {
				_serviceRequest = STOP_AUTOFOLLOW;
				_context.bindService(new Intent(_context, TrackManager.class), mConnection, Context.BIND_AUTO_CREATE);
				mIsBound = true;
			}
		}
		
		return;
	}
	
	/**
	 * The mode names what this controller has just stopped; the service is stopped only if
	 * TrackManager reports it is no longer needed.
	 */
	private void shutdownServiceIfNecessary(int mode) {
		if (TrackManager.okayToShutDown(mode)) {
			// no one needs this service, shut it down
			_context.stopService(new Intent(_context, TrackManager.class));
		}
	}
	
	/**
	 * The follower is cleared and the binding released before a possible shutdown, so nothing is
	 * still bound to the service when it is stopped.
	 */
	private void stopAutoFollowBody() {
		mBoundService.stopFollowMode();
		mBoundService.setCurrentLocationFollower(null);
		_autoFollowReceiver = null;
		this.disconnectFromService();
		shutdownServiceIfNecessary(TrackManager.FOLLOW_LOCATION_MODE);
		return;
	}
	
	private void startAutoFollowBody() {
		try {
			 TrackManager.setRegionName(_mapKey, _viewName);
			 mBoundService.setCurrentLocationFollower(_autoFollowReceiver);
			 mBoundService.startFollowMode();
		 } catch (Exception ex) {
			   // ignore and keep going
		}
		return;
	}
}
