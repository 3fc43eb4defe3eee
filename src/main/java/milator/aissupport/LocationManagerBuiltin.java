/*
 * Wraps Android's system LocationManager behind LocationManagerInterface and passes each call
 * straight through.
 */
package milator.aissupport;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;

class LocationManagerBuiltin implements LocationManagerInterface
{
	private LocationManager _locationManager; 
	
	LocationManagerBuiltin(Context context)
	{
		_locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	public void 
	requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener)
	{
		// If the system service lookup returned null, registration and removal do nothing and
		// isProviderEnabled reports false.
		if(_locationManager != null)
			_locationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
	}
    
	public void
	removeUpdates(LocationListener listener)
	{
		if(_locationManager != null)
			_locationManager.removeUpdates(listener);
	}
	
	public boolean 
	isProviderEnabled(String provider)
	{return _locationManager != null ? _locationManager.isProviderEnabled(provider) : false;}
	
	static LocationManagerInterface getLocationManager(Context context)
	{
		// A new wrapper is created on every call; nothing is cached.
		LocationManagerInterface retval = new LocationManagerBuiltin(context);
		return retval;
	}
}
