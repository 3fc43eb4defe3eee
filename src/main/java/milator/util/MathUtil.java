package milator.util;

/**
 * Contains library routines and mathematical functions
 */
public class MathUtil {

	public final static double EVal = 2.718281828459045;

	public final static double LOG10 = 2.302585092994046;

	public final static double SQRT3 = 1.7320508075688772;

	public final static double LOGdiv2 = -0.6931471805599453;

	/**
	 * Integer power by repeated multiplication, taking |y| steps. A negative y gives 1 / x^|y|,
	 * and y of 0 gives 1.
	 */
	public static double pow(double x, int y) {

		boolean reciprocal = false;

		if (y < 0) {
			reciprocal = true;
			y = -y;
		}

		double value = 1;

		while (y-- > 0)
			value *= x;

		if (reciprocal)
			value = 1.0 / value;

		return value;
	}

	/* Prevent instantiation */
	private MathUtil() {
	}

	public static double acos(double value) {
		double angle = Math.acos(value);

		return angle;
	}

	public static double asin(double value) {
		double angle = Math.asin(value);

		return angle;
	}

	public static double atan(double value) {
		double angle = Math.atan(value);

		return angle;
	}

	public static double log(double value) {
		double angle = Math.log(value);

		return angle;
	}

	public static double pow(double x, double y) {
		double value = Math.pow(x, y);

		return value;
	}

	/**
	 * Integer.MIN_VALUE and Long.MIN_VALUE come back unchanged, because negating them overflows.
	 */
	public static final int abs(int in) {
		return ((in >= 0) ? in : -in);
	}

	public static final long abs(long in) {
		return ((in >= 0) ? in : -in);
	}

	public static final double abs(double in) {
		return Math.abs(in);
	}

	public static String formatDouble(double in) {

		// Truncates toward zero to six decimals rather than rounding, e.g. 1.23456789 becomes
		// "1.234567".
		String strval = String.valueOf((long) (in * 1e6) / 1e6);

		return strval;
	}

	/* Some standard math functions */
	public static boolean getPointInRectangle(int x, int y, // top left of Rect
			int w, int h, // width and height of rect
			int px, int py) // Point to test
	{
		boolean inRect = false;

		inRect = ((px >= x && px < (x + w)) ? true : false);
		inRect = inRect
				&& ((py >= y && py < (y + h)) ? true : false);

		return inRect;
	}

	/**
	 * Mean earth radius in metres.
	 **/
	public static final double EarthRadiusInMetres = 6371007.2;

	/**
	 * distance calculation on a spherical globe, more precise, but slower
	 */
	public static double distanceLatLongAccurate(double lat1, double lon1, double lat2, double lon2) {
		// Haversine formula, giving the great-circle distance in metres on a sphere with
		// EarthRadiusInMetres.
		double lat1rad = Math.PI / 180.0 * lat1;
		double lon1rad = Math.PI / 180.0 * lon1;
		double lat2rad = Math.PI / 180.0 * lat2;
		double lon2rad = Math.PI / 180.0 * lon2;
		double d = 2.0 * MathUtil.asin(
				Math.sqrt(pow(Math.sin((lat1rad - lat2rad) / 2.0), 2)
						+ Math.cos(lat1rad) * Math.cos(lat2rad) * pow(Math.sin((lon1rad - lon2rad) / 2.0), 2)));
		return d * EarthRadiusInMetres;
	}

	/**
	 * distance of 2 points --> computed this way is much faster. calc. unit is
	 * "meter".
	 */
	public static double distanceLatLong(
			float latitude1,
			float longitude1,
			float latitude2,
			float longitude2) {
		// Flat-earth approximation. 111195.18 is metres per degree of latitude on this sphere
		// (2πR/360), and the longitude difference is scaled by the cosine of the first latitude.
		double meters_factor = 111195.18;

		double x = (latitude1 - latitude2);
		double y = (longitude1 - longitude2) * Math.cos(Math.abs(latitude1) * 0.0174532925);
		return meters_factor * Math.sqrt(x * x + y * y);
	}

	/**
	 * All four edges count as inside, unlike getPointInRectangle.
	 */
	static public boolean rectangleContainsPoint(float rleft, float rtop, float rright, float rbottom, float px,
			float py) {
		boolean pointInRect = ((px >= rleft && px <= rright) ? true : false);
		pointInRect = pointInRect && (py >= rtop && py <= rbottom);

		return pointInRect;
	}

	/**
	 * Two rectangles intersect when,
	 *
	 * 1. If one rectangle is on left side of other (Example: Rectangle1 on left
	 * side of rect2) then: R1.MaxX >= R2.MinX Example 2: Check two rects that
	 * don't intesect R1.MaxX = 40, R2.minX = 60 40 >= 60 ? No
	 *
	 *
	 * 2. If one rectangle is above the other (Example: R3 is above R4): R3.minY
	 * <= R4.maxY
	 *
	 * Example 2: Check two rects that don't intersect R3.minY = 100, R4.maxY =
	 * 50 R3.minY <= R4.maxY ? No
	 *
	 * ----------
	 *
	 * Putting these together, we get the following for two_rects_intersect()
	 *
	 * ((R1.MaxX >= R2.MinX) && (R1.MinX <= R2.MaxX)) && ((R1.MaxY >= R2.MinY)
	 * && (R1.MinY <= R2.MaxY))
	 *
	 *
	 */
	static public boolean two_rects_intersect(float r1MinX, float r1MinY, float r1MaxX, float r1MaxY, float r2MinX,
			float r2MinY, float r2MaxX, float r2MaxY) {

		// Shared edges count as intersecting because every comparison is inclusive.
		return ((r1MaxX >= r2MinX) && (r1MinX <= r2MaxX)) && ((r1MaxY >= r2MinY) && (r1MinY <= r2MaxY));

	}

	/**
	 * This defines how much longitude to add or subtract to make the
	 * latLonTopLeft and latLonBottomRight points. i.e the approx. viewing Rect
	 * = longitude +/- longDelta
	 * taken from a hardcoded table by latitude band
	 */
	public static float find_long_delta(float latitude) {
		float longDelta = -1.0f;

		if (longDelta < 0) {

			// The delta depends only on the absolute latitude, so the southern hemisphere mirrors
			// the northern.
			if (latitude < 0)
				latitude *= -1.0f;

			if (latitude <= 30)
				longDelta = 0.00025f;
			else if (latitude >= 30 && latitude < 40)
				longDelta = 0.0003f;
			else if (latitude >= 40 && latitude < 50)
				longDelta = 0.00035f;
			else if (latitude >= 50 && latitude < 60)
				longDelta = 0.0005f;
			else if (latitude >= 60 && latitude < 60)
				longDelta = 0.00075f;
			else
				longDelta = 0.0008f;
		}//end if

		return longDelta;
	}

	/**
	 * in this case we must make the allowance also for the meter distance
	 * parameter
	 */
	private static float one_hunderd_meter_lon_delta = 0;
	private static int lat_deg = Integer.MIN_VALUE;

	/**
	 * Longitude span for iOsmdroid_dist_meters metres, using 6378137 m as the earth radius.
	 */
	public static float find_long_delta(float latitude, int iOsmdroid_dist_meters) {
		float longDelta;

		/**
		 * Computation of one_hunderd_meter_lon_delta is the expensive part
		 * --> caching the previous value is done
		 */
		{
			// The cache key is the whole degree, so every latitude within one degree reuses the
			// same value. The cache is shared static state.
			int newlat_deg = (int)latitude;
			if (newlat_deg != lat_deg) {
				lat_deg = newlat_deg;
				double lat_rad = lat_deg * Math.PI / 180.0;

				float meters_per_degree = (float) (Math.PI * 6378137.0 * Math.cos(lat_rad) / 180.0);

				one_hunderd_meter_lon_delta = (float) 100.0 / meters_per_degree;
			}
		}

		// Scales linearly, e.g. at 0° a degree is about 111319 m, so 100 m is about 0.000898° and
		// 250 m is about 0.002246°.
		longDelta = one_hunderd_meter_lon_delta * iOsmdroid_dist_meters/ (float)100.0;

		return longDelta;

	}

	/**
	 * estimates a rectangle around the given point
	 */
	private static final float LAT_DELTA = 0.00023f;

	/**
	 * result needs at least 4 slots and receives minLon, minLat, maxLon, maxLat.
	 */
	public static void getApproxRect(float longitude, float latitude, // return
			// value
			float[] result) {
		float mlatM = latitude - LAT_DELTA;
		float mlatP = latitude + LAT_DELTA;

		float mlonM = longitude - find_long_delta(latitude);

		float mlonP = longitude + find_long_delta(latitude);

		result[0] = mlonM;
		result[1] = mlatM;
		result[2] = mlonP;
		result[3] = mlatP;
	}

	/**
	 * About 100 metres of latitude expressed in degrees.
	 */
	private static final float LAT_DELTA_100M = 0.0009043717f;

	public static void getApproxRect(float longitude, float latitude, // return
																		// value
			float[] result, int topBottomPadding, int leftRightPadding) {
		// Both paddings are in metres, e.g. a padding of 50 gives 0.00045219°.
		float lat_delta = (LAT_DELTA_100M * topBottomPadding) / 100.0f;
		float mlatM = latitude - lat_delta;
		float mlatP = latitude + lat_delta;

		float lon_delta_mult = find_long_delta(latitude, leftRightPadding);
		float mlonM = longitude - lon_delta_mult;

		float mlonP = longitude + lon_delta_mult;

		result[0] = mlonM;
		result[1] = mlatM;
		result[2] = mlonP;
		result[3] = mlatP;

	}
}
