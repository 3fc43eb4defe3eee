/*
 * Presents positions read from an NMEA feed as Android Location updates to any number of
 * LocationListeners through one NmeaConnectionManager. The first listener starts listening to the
 * connection manager. Removing the last listener stops it and discards the static instance, so the
 * next getLocationManager call creates a fresh one. Connection callbacks become provider status
 * changes for every listener, and position sentences become Locations carrying a speed derived
 * from successive fixes.
 */
package milator.aissupport;

import android.location.Location;
import android.location.LocationListener;

import dk.dma.ais.message.AisMessage;

import java.util.Vector;

import net.sf.marineapi.nmea.sentence.GGASentence;
import net.sf.marineapi.nmea.sentence.PositionSentence;
import net.sf.marineapi.nmea.sentence.Sentence;
import net.sf.marineapi.nmea.util.Position;

import milator.util.Dbg;

class LocationManagerNmea implements NmeaConnectionManager.NmeaConnectionManagerDelegate, LocationManagerInterface
{
	private String NMEA_GPS_PROVIDER_STR = "LocationManagerNmea";

	private Vector _listenersV = null;
	private boolean _enableCallbacks = false;
	NmeaConnectionManager _reader = null;
	private int _connectingErrorCount = 0;
	private DeriveSpeedFromGeoloc _speedCalc = new DeriveSpeedFromGeoloc();
	
	public LocationManagerNmea() {
	}
	
	private synchronized void
	addListener(LocationListener delegate)
	{
		if(_listenersV == null)
		{
			_listenersV = new Vector();
		}
		_listenersV.addElement(delegate);
		int sz = _listenersV.size();
		// Only the first listener starts the connection, so it learns of availability from
		// connectionSuccessful; later listeners are told AVAILABLE at once.
		boolean isfirst = (sz == 1);
		if(isfirst == true)
			startGPS();
		else
			delegate.onStatusChanged(NMEA_GPS_PROVIDER_STR, android.location.LocationProvider.AVAILABLE, null);
	}
	
	
	private void
	removeListener(LocationListener delegate)
	{
		boolean islast = false;
		synchronized(this)
		{
			if(_listenersV != null)
				islast = (_listenersV.size() == 1);
			if(_listenersV != null)
				_listenersV.remove(delegate);
		}
		if(islast == true)
			stopGPS();
	}
	
	private synchronized void
	distributeOnStatusChanged(int status)
	{
		if(_listenersV != null)
		{
			final int sz = _listenersV.size();
			for(int i = 0; i < sz; i++)
			{
				LocationListener delegate = (LocationListener)_listenersV.elementAt(i);
				delegate.onStatusChanged(NMEA_GPS_PROVIDER_STR, status, null);
			}
		}
	}
	
	private synchronized void
	distributeOnLocationChanged(Location location)
	{
		if(_listenersV != null)
		{
			final int sz = _listenersV.size();
			for(int i = 0; i < sz; i++)
			{
				LocationListener delegate = (LocationListener)_listenersV.elementAt(i);
				delegate.onLocationChanged(location);
			}
		}
	}
	
	private void
	setEnableCallbacks(boolean val)
	{
		_enableCallbacks = val;
	}
	
	private void
	startGPS()
	{
		if(_reader != null)
		{
			Dbg.println("Already connected to GPS Server.");
		}else
		{
			_connectingErrorCount = 0;
			//Obtain the shared NmeaConnectionManager instance
			_reader = NmeaConnectionManager.getInstance();            
			//Add delegate
			_reader.addListener(this);
			setEnableCallbacks(true);
		}
	}
	
	private void
	stopGPS()
	{

		try{
			setEnableCallbacks(false);
			_reader.removeListener(this);
		}catch(final Exception e){}
		_reader = null;
		resetNmeaGeoLocator();
		_connectingErrorCount = 0;
	}

	/********************* Callbacks from NmeaConnectionManager ******************/
	public void
	connectionError(boolean firstAttempt, String message)
	{
		// A failed first attempt reports OUT_OF_SERVICE at once. Later failures are counted and
		// report TEMPORARILY_UNAVAILABLE from the third on: counts 1 and 2 stay silent, while 3
		// and 4 each report. The count is cleared on success, start and stop.
		if(firstAttempt == true)
		{
			distributeOnStatusChanged(android.location.LocationProvider.OUT_OF_SERVICE);
		}else
		{
			_connectingErrorCount++;
			if(_connectingErrorCount >= 3)
			{
				distributeOnStatusChanged(android.location.LocationProvider.TEMPORARILY_UNAVAILABLE);
			}
		}
	}
	
	public void
	connectionSuccessful(boolean firstAttempt)
	{
		_connectingErrorCount = 0;
		distributeOnStatusChanged(android.location.LocationProvider.AVAILABLE);
	}
	
	public void
	readerIsAlive()
	{}
	
	public void 
	handleAisMessage(AisMessage m){}
	
	public void
	handleNonAisMessage(Sentence s)
	{
		// Only sentences that carry a position are used; altitude comes only from GGA sentences,
		// and other sentences give a Location without altitude.
		if((s == null) || !(s instanceof PositionSentence))
			return;
		final PositionSentence possent = (PositionSentence)s;
		final Position pos = possent.getPosition();
		if(pos == null)
			return;
		double latitude = pos.getLatitude();
		double longitude = pos.getLongitude();
		boolean hasalt = false;
		double altitude = Double.NaN;
		if((s instanceof GGASentence))
		{
			hasalt = true;
			altitude = pos.getAltitude();
		}
		issueLocationUpdate(longitude, latitude, altitude, hasalt);
	}
	/********************* END: Callbacks from NmeaConnectionManager ******************/
	
	private void
	issueLocationUpdate(double longitude, double latitude, double altitude, boolean hasalt)
	{
		Location location = new Location(NMEA_GPS_PROVIDER_STR);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		if(hasalt == true)
			location.setAltitude(altitude);
		// Between recomputations the previous speed is reused; a new value needs at least 3000 ms
		// since the earlier fix.
		_speedCalc.addGeolocation(longitude, latitude);
		final double speed = _speedCalc.getSpeed();
		location.setSpeed((float)speed);
		// The time is the device clock at receipt, not the time in the sentence.
		location.setTime(System.currentTimeMillis());
		distributeOnLocationChanged(location);
	}

	/**
	 * provider, minTime and minDistance are not used; every registered listener receives every
	 * position.
	 */
	public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener)
	{
		this.addListener(listener);
	}
    
	public void
	removeUpdates(LocationListener listener)
	{
		this.removeListener(listener);
	}
	
	/**
	 * Always reports enabled, whatever the provider or connection state.
	 */
	public boolean 
	isProviderEnabled(String provider)
	{return true;}
	
	private static LocationManagerNmea s_nmeaGeoLocator = null;
	
	static LocationManagerInterface	
	getLocationManager()
	{
		if(s_nmeaGeoLocator == null)
			s_nmeaGeoLocator = new LocationManagerNmea();
		return s_nmeaGeoLocator;
	}
	
	private static void
	resetNmeaGeoLocator()
	{s_nmeaGeoLocator = null;}
}
