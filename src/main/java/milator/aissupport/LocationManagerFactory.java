/*
 * Chooses the LocationManagerInterface implementation for the geolocator type stored in
 * TrackStorePreferences.
 */
package milator.aissupport;

import android.content.Context;

import milator.storage.TrackStorePreferences;

public class LocationManagerFactory
{
	static LocationManagerInterface
	getLocationManager(Context context, int type)
	{
		LocationManagerInterface retval = null;
		// Returns null for any type other than the two known codes.
		if(type == LocationManagerConsts.BUILTIN_GEOLOCATOR)
			retval = LocationManagerBuiltin.getLocationManager(context);
		else if(type == LocationManagerConsts.NMEA_OVER_WIFI_GEOLOCATOR)
			retval = LocationManagerNmea.getLocationManager();
		return retval;
	}
	
	public static LocationManagerInterface 
	getLocationManager(Context context)
	{
		TrackStorePreferences trackStorePref = TrackStorePreferences.getInstance();
		int geolocatorType = trackStorePref.getGeolocatorType();
		// An unknown stored type, such as 5, falls back to the built-in GPS, so this overload
		// never passes an unknown code on.
		if((geolocatorType != LocationManagerConsts.BUILTIN_GEOLOCATOR) && (geolocatorType != LocationManagerConsts.NMEA_OVER_WIFI_GEOLOCATOR))
			geolocatorType = LocationManagerConsts.BUILTIN_GEOLOCATOR;
		LocationManagerInterface retval = getLocationManager(context, geolocatorType);
		return retval;
	}
}
