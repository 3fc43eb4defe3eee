/*
 * Holds the shared station fields and computes a projected point once at construction, using
 * ProjectionUtil.toCanvasPoint at ZOOM_TO_COMPUTE_MERCXY. getX and getY return that point without
 * recomputing it.
 */
package milator.marineweather;

import milator.map.CanvasPoint;
import milator.util.ProjectionUtil;

public abstract class StationEntryCommon extends StationEntry {
	private String _stationid;
	private String _stationname;
	private float _longitude;
	private float _latitude;
	private int _mercx; 
	private int _mercy;
	
	public StationEntryCommon(String stationid, String stationname,
			float longitude, float latitude) {
		_stationid = stationid;
		_stationname = stationname;
		_longitude = longitude;
		_latitude = latitude;
		// toCanvasPoint takes latitude before longitude, the reverse of this constructor's
		// parameter order, so swapping them here would misplace every station.
		CanvasPoint cp = ProjectionUtil.toCanvasPoint(latitude, longitude, ZOOM_TO_COMPUTE_MERCXY);
		_mercx = cp.X;
		_mercy = cp.Y;
	}

	@Override
	public String getStationId() {
		return _stationid;
	}

	@Override
	public String getStationName() {
		return _stationname;
	}

	@Override
	public float getLongitude() {
		return _longitude;
	}

	@Override
	public float getLatitude() {
		return _latitude;
	}

	@Override
	public int getX() {
		return _mercx;
	}

	@Override
	public int getY() {
		return _mercy;
	}

}
