package milator.aissupport;

import android.location.LocationListener;

/** 
 * Used for abstracting android's built in LocationManager and LocationManagerNmea which
 * implements the LocationManager functionality just enough to be usable by the 
 * rest of the application 
 */
public interface LocationManagerInterface
{
	/**
	 * Implementations may ignore provider, minTime and minDistance.
	 */
	public void
	requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener);
    
	public void
	removeUpdates(LocationListener listener);
	
	public boolean
	isProviderEnabled(String provider);
}
