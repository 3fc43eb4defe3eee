/*
 * Static helpers convert distances, speeds, depths, weights and volumes between metric, imperial
 * and nautical units, and many of them cut the result to two decimals toward zero through a long
 * cast. Coordinate helpers format signed decimal degrees as degree-minute or degree-minute-second
 * text. Others parse typed degree, minute and second strings back to signed decimals, throwing
 * IOException with a readable message for empty, unparsable or out-of-range parts. The seconds
 * parser builds on the minutes parser, which takes the sign from a hemisphere index. Integer unit
 * indices pick names out of the string arrays for coordinate formats, hemispheres and fuel units.
 */
package milator.util;

import java.io.IOException;
import java.util.Locale;

/**
 * Utility class for converting between units
 *
 */
public class UnitUtil
{
	public static final double METERS_IN_MILE = 1609.344;	
	public static final double METERS_IN_NAUTICALMILE = 1852;	
	static double METERS_IN_FATHOM = 1.8288;
	public static final double METERS_IN_KM = 1000;
	public static final double FEET_IN_METRE = 3.2808399;
	private static final float CMS_IN_METRE = 100f;
	private static final float CMS_IN_FEET = 30f;
	public static final int SECOND_IN_HOUR = 3600;

	public static final double LBS_IN_KG = 2.20462262;
	public static final double KGS_IN_LB = 0.45359237;
	
	public static final String COORDINATES_TYPE = "Coordinates Type:"; 
	public static final String[] DEGREE_UNITS = {"Degrees", "Deg. Min. Sec.", "Deg. Min."};
	/**
	 * DEGREES, DEGREES_MIN_SEC and DEGREES_MIN index DEGREE_UNITS in order.
	 */
	public static final int DEGREES = 0;
	public static final int DEGREES_MIN_SEC = 1;
	public static final int DEGREES_MIN = 2;
	public static final String[] HEMIS_FOR_LATITUDE = {"North", "South"};
	public static final String[] HEMIS_FOR_LONGITUDE = {"East", "West"};

	/**
	 * Hemisphere values index HEMIS_FOR_LATITUDE and HEMIS_FOR_LONGITUDE, and the coordinate
	 * parsers turn the second entry of each into a negative sign.
	 */
	public static final int NORTH_HEMISPHERE = 0;
	public static final int SOUTH_HEMISPHERE = 1;
	
	public static final int EAST_HEMISPHERE = 0;
	public static final int WEST_HEMISPHERE = 1;
		
   	/**
   	 * Distance and depth unit indices share the values 0 to 2, so the caller must know which
   	 * family an int belongs to.
   	 */
   	public static final int KM_UNIT = 0;
   	public static final int MI_UNIT = 1;
   	public static final int NM_UNIT = 2;
   	public static final int FT_UNIT = 0;
   	public static final int METER_UNIT = 1;
   	public static final int FATHOM_UNIT = 2;
   	
	public static final int DEFAULT_METRIC_UNIT = 0;
	
   	public static final int NUM_SUPPORTED_UNITS = 3;
   	public static final int NUM_DEPTH_UNITS = 3;

	public static final int LITER_UNIT = 0;
	public static final int GALLON_UNIT = 1;
	
	public static final int NUM_VOLUME_UNITS = 2;

	public static final double LITERS_PER_GALLON = 3.78541;
	
	public static double metresToMiles(double distanceInMetres)
	{
		double miles = distanceInMetres/METERS_IN_MILE;
		// Truncates toward zero rather than rounding, e.g. 2500 m gives 1.5534 miles, which
		// becomes 155 hundredths and then 1.55.
		double retVal = (((long)(miles * 100))/100d);
		return retVal;
	}
	public static double metrespersecondTomilesperhour(double meterspersec)	{
		// For example, 10 m/s times 3600 over 1609.344 is 22.369, which is truncated to 22.36.
		double mph = SECOND_IN_HOUR * meterspersec/METERS_IN_MILE;
		double retVal = (((long)(mph * 100))/100d);
		return retVal;
	}	
	
	
	public static double mphTometrespersecond(double mph)	{
		// No truncation here, so the value keeps full precision when it is fed back into the other
		// speed helpers.
		double mps = METERS_IN_MILE * mph/SECOND_IN_HOUR;
		return mps;
	}
	
	public static double metresToKm(double distanceInMetres)
	{
		double km = distanceInMetres/METERS_IN_KM;
		// For example, 1234 m gives 1.234 km, which is truncated to 1.23.
		double retVal = (((long)(km * 100))/100d);
		return retVal;
	}

	public static double fathomToMetres(double fathom)
	{
		double meters = fathom*METERS_IN_FATHOM;
		return meters;
	}
	
	public static double metresToFathom(double metres)	{
		return metres/METERS_IN_FATHOM;
	}

	public static double metresToFeet(double distanceInMetres)
	{
		double feet = distanceInMetres* FEET_IN_METRE;
		// For example, 1 m gives 3.2808399 ft, which is truncated to 3.28.
		double retVal = (((long)(feet * 100))/100d);
		return retVal;
	}
	
	public static double feetToMetres(double dist) {
		// Divides by the feet-per-metre factor and does not truncate.
		double retval = dist/FEET_IN_METRE ;
		return retval;
	}
	
	public static double metrespersecondToKmperhour(double meterspersec)	{
	double kph = SECOND_IN_HOUR * meterspersec/METERS_IN_KM;
	// For example, 10 m/s gives exactly 36.0 km/h.
	double retVal = (((long)(kph * 100))/100d);
	return retVal;
	}	
	
	public static double milliSecToMinutes(long milliSec)	{
		// For example, 90000 ms gives 1.5 minutes, with no truncation.
		double retVal = milliSec/1000d/60d;
		return retVal;
	}

	public static double poundsToKg(double weightInLbs)
	{
		return (weightInLbs *  KGS_IN_LB);
	}

	public static double kgsToPound(double weightInKgs)
	{
		return (weightInKgs * LBS_IN_KG);
	}
	
	public static String degreesToDegreesMinSec(double degrees, boolean degreeMinuteOnly, boolean latitude)
	{
		String s = "";
		try {
			String direction;
			// The hemisphere letter is taken from the sign before abs() drops it, and zero counts
			// as N or E.
			if (latitude) {
                if (degrees >= 0)
                    direction = "N";
                else
                    direction = "S";
			} else {
                if (degrees >= 0)
                    direction = "E";
                else
                    direction = "W";
			}
			degrees = java.lang.Math.abs(degrees);
			
			// After abs() the value is non-negative, so floor equals truncation.
			int deg = (int)Math.floor(degrees);
			double minute = ((degrees - deg) * 60);
			if (degreeMinuteOnly) {
				// Minutes keep two truncated decimals, e.g. -10.25 as a longitude gives
				// "10°15.0'W".
				double min = ((long)(minute * 100))/100d;
				s = deg + "\u00B0" + min+ "'" + direction;
			} else {
				// Minutes and seconds are both floored, so 10.25 gives "10°15'0\"" and any
				// fraction of a second is dropped.
				int min = (int)Math.floor(minute);
				double second = ((minute - min) * 60);
				int sec = (int)Math.floor(second);
				s = deg + "\u00B0" + min+ "'" + sec + "\"" + direction;
			}			
		} catch (Exception e) {
			// On failure the result falls back to the plain decimal.
			s = "" + degrees;
		}
		return (s);
	}
	
	/**
	 * Accepts a signed decimal within ±90 for latitude or ±180 for longitude, with the bounds
	 * included. A parse failure is rethrown as IOException so callers handle one exception type.
	 */
	public static final double degreeStringToDouble(String degreeString, boolean lat) throws IOException
	{
		try {
			if (degreeString == null || degreeString.equals(""))
				throw new IOException("Empty degree string");

			double degrees = Double.parseDouble(degreeString);
			if (lat) {
				if (degrees < -90 || degrees > 90)
					throw new IOException("Latitude degrees should be between -90\u00B0 and 90\u00B0");
			} else {
				if (degrees < -180 || degrees > 180)
					throw new IOException("Longitude degrees should be between -180\u00B0 and 180\u00B0");
			}
			
			return degrees;			

		} catch (NumberFormatException ex)	{
			throw new IOException(ex.toString());
		}
	}
	
	/**
	 * The degrees must be non-negative, because the sign comes only from the hemisphere index.
	 * Minutes from 0 to 60 are added before the sign is applied, e.g. "33", "30",
	 * SOUTH_HEMISPHERE, lat gives -33.5.
	 */
	public static final double degreeMinuteStringToDouble(String degreeString, String minuteString,
														  int hemisphere, boolean lat) throws IOException {
		double degrees;
		int multiplier;

		try {
			if (degreeString == null || degreeString.equals(""))
				throw new IOException("Empty degree string");

			degrees = Double.parseDouble(degreeString);

			if (lat)	{
				if (degrees < 0)
					throw new IOException("Instead of negative degrees, please select south under hemisphere.");
				if (degrees > 90)
					throw new IOException("Latitude degrees cannot be higher than 90\u00B0.");

				// Any hemisphere value other than the two constants is rejected.
				if (hemisphere == UnitUtil.SOUTH_HEMISPHERE)
					multiplier = -1;
				else if (hemisphere == UnitUtil.NORTH_HEMISPHERE)
					multiplier = 1;
				else
					throw new IOException("Invalid hemisphere selected for Latitude.");
			} else {
				if (degrees < 0)
					throw new IOException("Instead of negative degrees, please select west under hemisphere.");
				if (degrees > 180)
					throw new IOException("Longitude degrees cannot be higher than 180\u00B0.");

				if (hemisphere == UnitUtil.WEST_HEMISPHERE)
					multiplier = -1;
				else if (hemisphere == UnitUtil.EAST_HEMISPHERE)
					multiplier = 1;
				else
					throw new IOException("Invalid hemisphere selected for Longitude.");
			}

		} catch (NumberFormatException ex)	{
			throw new IOException(ex.toString());
		}

		double minutes;
		try {
			if (minuteString == null || minuteString.equals(""))
				throw new IOException("Empty minute string");

			minutes = Double.parseDouble(minuteString);

			if (minutes < 0 || minutes > 60)
				throw new IOException("Minutes should be between 0 and 60.");

		} catch (NumberFormatException ex)	{
			throw new IOException(ex.toString());
		}

		degrees += (minutes / 60.0d);
		degrees *= multiplier;

		// The parts are checked separately above, so a combination such as 90° 30' gets this far
		// and only fails here as 90.5.
		if (lat)	{
			if (degrees < -90 || degrees > 90)
				throw new IOException("Latitude in degrees evaluates to " + degrees +
					" which is outside -90\u00B0 and 90\u00B0");
		} else {
			if (degrees < -180 || degrees > 180)
				throw new IOException("Longitude in degrees evaluates to " + degrees +
					" which is outside -180\u00B0 and 180\u00B0");
		}

		return degrees;
	}

	/**
	 * Reuses the degree-minute parser, so errors in degrees, minutes or hemisphere are reported
	 * before the seconds are read. For example "33", "30", "36", SOUTH_HEMISPHERE gives -33.5,
	 * then 33.5 + 0.01, then -33.51.
	 */
	public static final double degreeMinuteSecondStringToDouble(String degreeString, String minuteString,
		String secondString, int hemisphere, boolean lat) throws IOException {
		double degrees = degreeMinuteStringToDouble(degreeString, minuteString, hemisphere, lat);

		double seconds;
		int multiplier = 1;
		// The stored value already carries the hemisphere sign, so the sign is saved and reapplied
		// after the seconds are added to the magnitude.
		if (degrees < 0)
			multiplier = -1;
		degrees = Math.abs(degrees);

		try {
			if (secondString == null || secondString.equals(""))
				throw new IOException("Empty seconds string");

			seconds = Double.parseDouble(secondString);

			if (seconds < 0 || seconds > 60)
				throw new IOException("Seconds should be between 0 and 60.");

		} catch (NumberFormatException ex)	{
			throw new IOException(ex.toString());
		}

		degrees += (seconds / 3600.0d);
		degrees *= multiplier;

		if (lat)	{
			if (degrees < -90 || degrees > 90)
				throw new IOException("Latitude in degrees evaluates to " + degrees +
					" which is outside -90\u00B0 and 90\u00B0");
		} else {
			if (degrees < -180 || degrees > 180)
				throw new IOException("Longitude in degrees evaluates to " + degrees +
					" which is outside -180\u00B0 and 180\u00B0");
		}

		return degrees;
	}

	public static final String ScaleAsString(float scale) {
		String s;
		// NaN shows as an empty string, and any other value is truncated, e.g. 25000.7 gives
		// "1:25000".
		boolean isnan = Float.isNaN(scale);
		if (isnan)   
			s = "";
		else   {
			long scaleAsLong = (long)(scale);
			s = "1:" + scaleAsLong;
		}
		return s;
	}

	public static float centimetresToMetres(float d) {
		float dist = d/CMS_IN_METRE;
		// For example, 250 cm gives 2.5 m, and fractions beyond hundredths are truncated.
		float retVal = ((long)(dist * 100f))/100f;
		return retVal;
	}

	
	public static float centimetresToFeet(float d) {
		float dist = d/CMS_IN_FEET;
		float retVal = ((long)(dist * 100f))/100f;
		return retVal;
	}
	
	public static double metresToNauticalMiles(double distanceInMetres) {
		double miles = distanceInMetres/METERS_IN_NAUTICALMILE;
		// For example, 3704 m gives 2.0 nautical miles.
		double retVal = (((long)(miles * 100))/100d);
		return retVal;
	}
	public static double metrespersecondToKnots(double meterspersec)	{
		// For example, 1 m/s gives 1.9438 knots, which is truncated to 1.94.
		double mph = SECOND_IN_HOUR * meterspersec/METERS_IN_NAUTICALMILE;
		double retVal = (((long)(mph * 100))/100d);
		return retVal;
	}	
	
	
	public static double knotsTometrespersecond(double knots)	{
		// Returns meters per second
		double mps = METERS_IN_NAUTICALMILE * knots/SECOND_IN_HOUR;
		return mps;
	}

	public static double kphTometrespersecond(double kph)
	{
		// For example, 36 km/h gives 10 m/s.
		double mps = kph * METERS_IN_KM/SECOND_IN_HOUR;
		return mps;
	}

	public static double litersToGallon(double val) {
		return val / LITERS_PER_GALLON;
	}

	public static double gallonToLiters(double val) {
		return val * LITERS_PER_GALLON;
	}
	
	/**
	 * Order must match LITER_UNIT and GALLON_UNIT, since those values index this array.
	 */
	static String[] _supportedFuelUnits = {"Liters", "Gallons"};
	
	public static boolean isValidFuelUnit(int fuelUnit) {
		return ((fuelUnit >= LITER_UNIT) && (fuelUnit < NUM_VOLUME_UNITS));
	}

	public static String getFuelUnitAsText(int fuelUnit) {
		// An out-of-range index yields an empty string instead of throwing.
		if ((fuelUnit < 0) || (fuelUnit >= _supportedFuelUnits.length))
			return "";
		return _supportedFuelUnits[fuelUnit];
	}

	public static String getFuelConsumptionUnitAsText(int fuelUnit) {
		// For an invalid unit the text becomes " per hour" with no unit name.
		String str = getFuelUnitAsText(fuelUnit) + " per hour";
		return str;
	}
	
	public static String getFuelVolumeAsText(double val, int fuelUnit) {
		// The input is treated as gallons and converted only for LITER_UNIT, e.g. 2 gives 7.57082
		// and then "7.57". Any other unit is formatted as given. %.2f rounds rather than
		// truncates, and Locale.US keeps a dot as the decimal separator.
		if (fuelUnit == LITER_UNIT)
			val = gallonToLiters(val); 
		String str = String.format(Locale.US, "%.2f", val); 
		return str;
	}
	
	public static String[] getSupportedFuelUnits() {
		// Returns the internal array itself, so writes to it change what getFuelUnitAsText
		// returns.
		return _supportedFuelUnits;
	}
}
