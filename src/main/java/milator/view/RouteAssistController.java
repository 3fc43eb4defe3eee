package milator.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import milator.routeassist.RouteAugmentedWithAssistance;
import milator.storage.TrackStore;
import milator.tracker.RouteAssistUIListener;
import milator.tracker.RouteAssistanceService;

public class RouteAssistController {
  private static final int START_ROUTE_ASSISTANCE = 0;
  private static final int STOP_ROUTE_ASSISTANCE = 1;
  private static final int UNDEFINED = -1;
  
  private RouteAssistanceService mBoundService;
  private Context _context;
  private String _mapKey;
  private String _viewName;
  private int _serviceRequest;
  private boolean mIsBound;
  private boolean _paused = false;
  private RouteAssistUIListener _autoFollowReceiver = null;
  private RouteAugmentedWithAssistance _augmentedRoute = null;
  private TrackStore.TrackEntry _debugTrackEntryForLocationProvider = null;
  
  private ServiceConnection mConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // This is called when the connection with the service has been
        // established, giving us the service object we can use to
        // interact with the service.
        mBoundService = ((RouteAssistanceService.LocalBinder)service).getService();
        // Requests made before binding finished are parked in _serviceRequest and run here, then
        // cleared so a reconnect does not replay them.
        mIsBound = true;

        // Run the request that was pending until the service got bound.
        if (mBoundService != null && _serviceRequest != UNDEFINED) {
          if (_serviceRequest == START_ROUTE_ASSISTANCE) {
            startRouteAssistanceBody();
          }
          else if (_serviceRequest == STOP_ROUTE_ASSISTANCE) {
            stopRouteAssistanceBody();
          }
          _serviceRequest = UNDEFINED;
        }
        // A request made before a pause has run without the screen's listener; now let go.
        if (_paused) {
          disconnectFromService();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // This is called when the connection with the service has been
        // unexpectedly disconnected.
        mBoundService = null;
    }
  };

  
  public RouteAssistController(Context context)
  {
    _context = context;
    _mapKey = null;
    _viewName = null;
    mBoundService = null;
    _serviceRequest = UNDEFINED;
    mIsBound = false;
    _autoFollowReceiver = null;
  }

  /**
   * Unbinds whenever a binding was requested, including while it is still pending or after an
   * unexpected disconnect.
   */
  private void disconnectFromService() {
    if (mIsBound) {
      _context.unbindService(mConnection);
      mIsBound = false;
    }
    mBoundService = null;
  }
  
  /**
   * The listener is detached before unbinding because the running service outlives this activity
   * instance. A request still waiting for its binding keeps it until the request has run.
   */
  public void OnActivityPause() {
    if (mBoundService != null) {
      // do not want to post drawables to wrong instance
      // of the activity.
      mBoundService.setRouteAssistUIListener(null);
    }
    _autoFollowReceiver = null;
    _paused = true;
    if (_serviceRequest == UNDEFINED) {
      disconnectFromService();
    }
  }

  public void startRouteAssistance(String mapKey,
      String viewName,  RouteAssistUIListener receiver,
      RouteAugmentedWithAssistance augmentedRoute,
      TrackStore.TrackEntry debugTrackEntryForLocationProvider)
  {

    _mapKey = mapKey;
    _viewName = viewName;
    _autoFollowReceiver = receiver;
    _augmentedRoute = augmentedRoute;
    _debugTrackEntryForLocationProvider = debugTrackEntryForLocationProvider;
    
    // Already bound: start directly without restarting or rebinding the service.
    if (mBoundService != null) { 
      startRouteAssistanceBody();
      return;
    }

    // Set the region name before the service is started.
    RouteAssistanceService.setRegionName(_mapKey, _viewName);
    
    // startService keeps the service alive after unbind; bindService alone would let it die when
    // the activity pauses.
    _serviceRequest = START_ROUTE_ASSISTANCE;
    _context.startService(new Intent(_context, RouteAssistanceService.class));
    _context.bindService(new Intent(_context, RouteAssistanceService.class), mConnection, Context.BIND_AUTO_CREATE);
    mIsBound = true;
    return;
  }

  public void stopRouteAssistance() {
    // Nothing to stop if assistance is not on; this also avoids binding just to stop.
    if (!RouteAssistanceService.getRouteAssistanceOn())
      return;
               
    if (mBoundService != null) {
      stopRouteAssistanceBody();
      return;
    }
    else {
      _serviceRequest = STOP_ROUTE_ASSISTANCE;
      _context.bindService(new Intent(_context, RouteAssistanceService.class), mConnection, Context.BIND_AUTO_CREATE);
      mIsBound = true;
    }
    return;
  }
  
  private void shutdownServiceIfNecessary(int mode) {
    if (RouteAssistanceService.okayToShutDown(mode)) {
      _context.stopService(new Intent(_context, RouteAssistanceService.class));
    }
  }
  
  /**
   * Requires a bound service. Order matters: stop, detach the UI listener, unbind, then stop the
   * service only if no other mode still needs it.
   */
  private void stopRouteAssistanceBody() {
    mBoundService.stopRouteAssistance();
    mBoundService.setRouteAssistUIListener(null);
    _autoFollowReceiver = null;
    disconnectFromService();
    shutdownServiceIfNecessary(RouteAssistanceService.ROUTE_ASSIST_MODE);
  }
  
  /**
   * The region name is set again because it may have changed since the service was first started;
   * failures are swallowed silently.
   */
  private void startRouteAssistanceBody() {
    try {
      RouteAssistanceService.setRegionName(_mapKey, _viewName);
      mBoundService.setRouteAssistUIListener(_autoFollowReceiver);
      mBoundService.startRouteAssistance(_augmentedRoute, _debugTrackEntryForLocationProvider);
    }
    catch (Exception e) {}
  }  
}
