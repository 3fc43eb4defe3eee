package milator.aissupport;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class NmeaController
{
    private NmeaInstrumentsService mBoundService;
    private boolean mIsBound;

    private int _serviceRequest;
    private static final int UNDEFINED  = -1;
    private static final int START_AIS  = 0;
    private static final int STOP_AIS   = 1;

    private Context _context;

    public NmeaController(Context context)
    {
	_context = context;
	mBoundService = null;
	_serviceRequest = UNDEFINED;
	mIsBound = false;
    }

    /**
     * Bind completion runs any start or stop that was requested before the service was bound, then
     * clears the request so it runs only once.
     */
    private ServiceConnection mConnection = new ServiceConnection() 
    {
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) 
	{
	    // This is called when the connection with the service has been
	    // established, giving us the service object we can use to
	    // interact with the service.  Because we have bound to a explicit
	    // service that we know is running in our own process, we can
	    // cast its IBinder to a concrete class and directly access it.
	    mBoundService = ((NmeaInstrumentsService.LocalBinder)service).getService();
	    mIsBound = true;

	    // With no pending request, binding alone does nothing further.
	    if (mBoundService == null || _serviceRequest == UNDEFINED) {
		return;
	    }
	    if (_serviceRequest == START_AIS) {
		startAisBody();
	    } else if (_serviceRequest == STOP_AIS) {
		stopAisBody();
	    }
	    _serviceRequest =UNDEFINED;
	}

	@Override
	public void onServiceDisconnected(ComponentName className) 
	{
	    // This is called when the connection with the service has been
	    // unexpectedly disconnected -- that is, its process crashed.
	    // Because it is running in our same process, we should never
	    // see this happen.
	    mBoundService = null;
	}
    };

    /**
     * Only unbinds when the service object is set, so an unbind without a prior connect is
     * skipped. mIsBound is not cleared here.
     */
    private void disconnectFromService()
    {
	if (mBoundService != null) {
	    _context.unbindService (mConnection);
	    mBoundService = null;
        }
    }

    // When the main activity is to be saved, disconnect from the NMEA parser
    // connection service. But continue with the service in the background.
    public void OnActivityPause() 
    {
	// Disconnect from the NMEA parser, but do not terminate the service
	disconnectFromService();
    }

    public void OnActivityResume()
    {
    }

    public void startAis()
    {
	// Without a bound service the request is queued and runs in onServiceConnected.
	if (mBoundService != null) {
	    // Service is already bound, simply start the Ais
	    startAisBody();
	} else {
	    // First connect to the service
	    _serviceRequest = START_AIS;
	    // Start the service using startService, that way, if the
	    // activity goes away ,the service will still stay around
	    _context.startService(new Intent(_context, NmeaInstrumentsService.class));
	    // Next open connection to the service
	    _context.bindService(new Intent(_context, NmeaInstrumentsService.class), mConnection, Context.BIND_AUTO_CREATE);
	}
    }

    public void stopAis()
    {
	// stop service and shutdown if necessary
	if (NmeaInstrumentsService.getNmeaInstrumentsOn() == false) {
	    return;
	}

	if (mBoundService != null) {
	    // Service is already bound, simply stop the NMEA processing
	    stopAisBody();
	} else {
	    // First connect to the service
	    _serviceRequest = STOP_AIS;
	    // Next open connection to the service
	    _context.bindService(new Intent(_context, NmeaInstrumentsService.class), mConnection, Context.BIND_AUTO_CREATE);
	}
    }

    /**
     * The mode argument is not used; the service is always stopped.
     */
    private void shutdownServiceIfNecessary(int mode)
    {
	// Stop the background service started in startAis()
	_context.stopService(new Intent(_context, NmeaInstrumentsService.class));
    }

    /**
     * Order matters: stop processing, unbind, then stop the service, so the stop call reaches a
     * live service.
     */
    private void stopAisBody()
    {
	// Service should be running abd bound to, stop this service
	mBoundService.stopAis();
	disconnectFromService();

	shutdownServiceIfNecessary(UNDEFINED);
    }

    private void startAisBody()
    {
	// We should be connected to the service now, start NMEA processing.
	try {
	    // Failures from starting are swallowed, so the caller gets no error signal here.
	    mBoundService.startAis();
	} catch (Exception e) {
	}
    }

}//Class NmeaController
