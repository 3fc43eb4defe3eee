/*
 * A process-wide holder, created on the first getInstance call, for one shared station vector that
 * callers set and read.
 */
package milator.view;

import java.util.Vector;

public class StationsToShowOnMap {
	private static StationsToShowOnMap _singleton = null;
	private Vector _stationV = null;

	private StationsToShowOnMap()
	{
	}

	public static StationsToShowOnMap getInstance()
	{
		if (_singleton == null)
		{
			_singleton = new StationsToShowOnMap();
		}
		return _singleton;
	}

	public Vector getStationV()
	{
		return _stationV;
	}

	public void setStationV(Vector objV)
	{
		_stationV = objV;
	}
}
