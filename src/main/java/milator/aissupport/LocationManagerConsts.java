/*
 * Geolocator type codes; each code is also the index of its display name in SUPPORTED_GPS_SOURCES.
 */
package milator.aissupport;

public class LocationManagerConsts
{
	public static final int BUILTIN_GEOLOCATOR 			= 0;
	public static final int NMEA_OVER_WIFI_GEOLOCATOR	= 1;
	
	public static String[] SUPPORTED_GPS_SOURCES = {"Built In GPS", "NMEA over Wifi"};
}
