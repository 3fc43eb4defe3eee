/*
 * Holds a downloaded map's metadata: key, zoom range, centre and corner positions, version, expiry
 * limits, download and start times, and package name. The constructor converts both corners to
 * WGS84 once and keeps their latitudes and longitudes. The extent test, the per-zoom Mercator
 * bounds and the serialized form all read these cached values. Expiry is judged from the start
 * time and the disable-expiry limit, and the same limit also classifies a chart as lite or not;
 * MapExpiredHelper consults both.
 */
package milator.view;

import java.util.Vector;

import milator.grid.GridPosition;
import milator.map.MapLocator;

public class MapViewParams
{
	public static final long DEFAULT_SUBSCR_START_TIME = 1333238400000L;
	public static final long DEFAULT_DOWNLOAD_TIME = DEFAULT_SUBSCR_START_TIME;
	/**
	 * 24*3600*10 = 864000 seconds, ten days; as a disable limit this falls below
	 * SECS_IN_LITE_SUBSCR, so such a chart would count as lite.
	 */
	public static final double DEFAULT_EXPIRY_TIME_IN_SECS = (24*3600*10);

	/**
	 * Tolerance applied to each extent edge, in the same units as the stored latitudes and
	 * longitudes, so points a hair outside the box still count as inside.
	 */
	private static double EPSA = 0.00001;

	private String _mapKey, _extension, _country, _version;
	private int _minZoomLevel, _maxZoomLevel;
	private GridPosition _mapCenter, _topLeft, _bottomRight;
	private double _noticeExpiryInSecs, _disableExpiryInSecs;
	private long _downloadTime, _startTime; // startTime is used for subscription metadata. 
	private double _topLeftLatitude, _topLeftLongitude, _bottomRightLatitude, _bottomRightLongitude;
	private String _packageName = "";

	/**
	 * 3600*24*11 = 950400 seconds, eleven days; any disable limit at or below this marks the chart
	 * as lite.
	 */
	private double SECS_IN_LITE_SUBSCR = (3600.0*24.0*11);
	
	
	public MapViewParams(String mapKey, int minZ, int maxZ, GridPosition mapC, 
					GridPosition topLeft, GridPosition bottomRight,
					String version,
					double noticeExpiryInSecs, double disableExpiryInSecs,
					String extension, String country, long downloadTime, 
					long startTimeInMillis, String packageName)
	{
		_mapKey = mapKey;
		_minZoomLevel = minZ;
		_maxZoomLevel = maxZ;
		_mapCenter = mapC;
		_topLeft = topLeft;
		_bottomRight = bottomRight;
		// The corners are converted once here, and a null corner throws at this point; the cached
		// doubles do not follow later changes to the GridPosition objects.
		_topLeftLatitude = topLeft.getAsWGS84Position().getLatitude();
		_topLeftLongitude = topLeft.getAsWGS84Position().getLongitude();
		_bottomRightLatitude = bottomRight.getAsWGS84Position().getLatitude();
		_bottomRightLongitude = bottomRight.getAsWGS84Position().getLongitude();
		_version = version;
		_noticeExpiryInSecs = noticeExpiryInSecs;
		_disableExpiryInSecs = disableExpiryInSecs;
		_extension = extension;
		_country = country;
		_downloadTime = downloadTime;
		_startTime = startTimeInMillis;
		
		_packageName = packageName;
	}

	public int getMinZoomLevel()
	{
		return _minZoomLevel;
	}

	public int getMaxZoomLevel()
	{
		return _maxZoomLevel;
	}

	public GridPosition getMapCenter()
	{
		return _mapCenter;
	}

	public long getStartTimeMillis()
	{
		return _startTime;
	}
	
	public void setStartTimeMillis(long startTimeAsMillis)
	{
		_startTime = startTimeAsMillis;
	}
	
	public void setDownloadTime(long dt)
	{
		_downloadTime = dt;
	}
	
	public long getDownloadTime()
	{
		return (_downloadTime);
	}
	
	private double getNoticeExpirySecs()
	{
		return _noticeExpiryInSecs;
	}
	
	private double getDisableExpirySecs()
	{
		return _disableExpiryInSecs;
	}
	
	/**
	 * Changing this limit shifts both the expiry decision and the lite classification, since both
	 * read it.
	 */
	public void setDisableExpirySecs(double timeInSecs)
	{
		_disableExpiryInSecs = timeInSecs;
	}
	
	public String getPackageName()
	{
		return _packageName;
	}
	
	public void setPackageName(String packageName)
	{
		_packageName = packageName;
	}
	
	/**
	 * Serializes the metadata as an empty <resort> element with quoted attributes. The expiry
	 * limits are truncated to whole seconds, and pkg is written only when the package name is
	 * non-null and non-empty.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("<resort ");
		buf.append(" mapkey=" + "\"" + _mapKey + "\" ");
		buf.append(" minzoom=" + "\"" + getMinZoomLevel() + "\" ");
		buf.append(" maxzoom=" + "\"" + getMaxZoomLevel() + "\" ");
		double longitude = getMapCenter().getAsWGS84Position().getLongitude();
		double latitude = getMapCenter().getAsWGS84Position().getLatitude();
		buf.append(" long=" + "\"" + longitude + "\" ");
		buf.append(" lat=" + "\"" + latitude + "\" ");
		buf.append(" tllong=" + "\"" + _topLeftLongitude + "\" ");
		buf.append(" tllat=" + "\"" + _topLeftLatitude + "\" ");
		buf.append(" brlong=" + "\"" + _bottomRightLongitude + "\" ");
		buf.append(" brlat=" + "\"" + _bottomRightLatitude + "\" ");
		buf.append(" version=" + "\"" + _version + "\" ");
		buf.append(" noticeexpiry=" + "\"" + ((long)_noticeExpiryInSecs) + "\" ");
		buf.append(" disableexpiry=" + "\"" + ((long)_disableExpiryInSecs) + "\" ");
		buf.append(" ext=" + "\"" + _extension + "\" ");
		buf.append(" country=" + "\"" + _country + "\" ");
		buf.append(" dt=" + "\"" + _downloadTime + "\" ");
		buf.append(" st=" + "\"" + _startTime + "\" ");
		if (_packageName != null && (_packageName.equals("") == false))
		{
			buf.append(" pkg=" + "\"" + _packageName + "\" ");
		}
		buf.append(" >");
		buf.append("</resort>");
		return buf.toString();
		
	}	
	/**
	 * Top-left holds the highest latitude and lowest longitude, and bottom-right the reverse, with
	 * each edge widened by EPSA. With a top-left latitude of 50.0, a latitude of 50.000005 passes
	 * because 50.000005 - 0.00001 is below 50.0, while 50.00002 fails.
	 */
	public boolean insideMapExtent(double latitude, double longitude)
	{
		if (latitude - EPSA > _topLeftLatitude)
			return false;
		if (longitude + EPSA < _topLeftLongitude)
			return false;
		if (latitude + EPSA < _bottomRightLatitude)
			return false;
		if (longitude - EPSA > _bottomRightLongitude)
			return false;
		return true;
	}
	
	public boolean insideMapExtent(GridPosition pos)
	{
		double latitude = pos.getAsWGS84Position().getLatitude();
		double longitude = pos.getAsWGS84Position().getLongitude();
		return insideMapExtent(latitude, longitude);
	}
	
	/**
	 * Projects both corners at one zoom with MapLocator.conv, taking element 0 as x and element 1
	 * as y.
	 */
	private MapBoundsMercator getBounds(int zoom)
	{
		int[] tl = MapLocator.conv(_topLeftLatitude, _topLeftLongitude, zoom);
		int[] br = MapLocator.conv(_bottomRightLatitude, _bottomRightLongitude, zoom);
		
		MapBoundsMercator bounds = new MapBoundsMercator(tl[0], tl[1], br[0], br[1]);
		return bounds;
	}
	
	// Vector entries are of type MapBoundsMercator, one per zoom level
	public Vector getMercatorBound()
	{
		// Index 0 holds the bounds for _minZoomLevel. For example, zooms 10 to 12 give three
		// entries, and a minimum above the maximum gives an empty Vector.
		Vector retVal = new Vector();
		for (int i = _minZoomLevel; i <= _maxZoomLevel; i++)
		{
			MapBoundsMercator bounds = getBounds(i);				
			retVal.addElement(bounds);
		}
		return retVal;
	}
	
	/**
	 * This is a non-static inner class, so instances are created through a MapViewParams, as
	 * getBounds does.
	 */
	public class MapBoundsMercator
	{
		public int _topLeftX, _topLeftY, _bottomRightX, _bottomRightY;
		public MapBoundsMercator(int tlx, int tly, int brx, int bry)
		{
			_topLeftX = tlx;
			_topLeftY = tly;
			_bottomRightX = brx;
			_bottomRightY = bry;
		}
	}

	public double getTopLeftLatitude()
	{
		return _topLeftLatitude;
	}

	public double getBottomRightLatitude()
	{
		return _bottomRightLatitude;
	}

	public double getTopLeftLongitude()
	{
		return _topLeftLongitude;
	}

	public double getBottomRightLongitude()
	{
		return _bottomRightLongitude;
	}
	
	public boolean getChartExpired()
	{
		// The absolute value means a start time far enough in the future also counts as expired.
		// Example: with a limit of 864000 s, a start 900000 s ago gives 900000 >= 864000, so the
		// chart is expired; a start 800000 s ago does not.
		long currTimeMillis = System.currentTimeMillis();
		long startTimeMillis = this.getStartTimeMillis();
		double timeSinceStartInSecs = (currTimeMillis - startTimeMillis) / 1000.0;
		
		double disableDeltaSecs = this.getDisableExpirySecs();
		
		boolean chartExpired = Math.abs(timeSinceStartInSecs) >= disableDeltaSecs;
		return chartExpired;
	}
	/**
	 * Lite depends only on the length of the disable limit, not on elapsed time: a limit of 864000
	 * s is lite, while 950401 s is not.
	 */
	public boolean getChartFromLiteSubscription()
	{
		double disableDeltaSecs = this.getDisableExpirySecs();
		boolean isLiteChart = disableDeltaSecs <= SECS_IN_LITE_SUBSCR;
		return isLiteChart;
	}
}
