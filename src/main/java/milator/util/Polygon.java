package milator.util;

import milator.map.CanvasPoint;

/**
 * 
 * Encapsulates a Polygon, stored as mercator pixel coordinates at a fixed
 * zoom level, together with an optional centroid.
 * 
 */
public class Polygon {
	/**
	 * Zoom level at which the polygon's lon/lat points are projected to
	 * mercator pixel coordinates.
	 */
	public static final int ZOOM_TO_COMPUTE_MERCXY_FOR_POLY = 17;

	IntVector _mercx = new IntVector(5);
	IntVector _mercy = new IntVector(5);
	/**
	 * Stays at -1 until setCentroid is called.
	 */
	int _centroidx = -1;
	int _centroidy = -1;

	public IntVector getMercxArray() {
		return _mercx;
	}

	public IntVector getMercyArray() {
		return _mercy;
	}

	public int getCentroidX() {
		return _centroidx;
	}

	public int getCentroidY() {
		return _centroidy;
	}

	/**
	 * Input alternates lon,lat. An odd count or a bad number throws inside the loop and returns
	 * false. Points parsed before the failure stay in the vectors.
	 */
	public boolean parseCommaDelimitedLonLats(String lonlats) {

		boolean ok = false;

		try {

			String splitLonLats[] = StringUtil.split(lonlats, ",");
			int nelem = 0;
			int len = splitLonLats.length;

			while (nelem < len) {
				float lon = Float.parseFloat(splitLonLats[nelem++]);
				float lat = Float.parseFloat(splitLonLats[nelem++]);
				// Note that ProjectionUtil.toCanvasPoint takes lat before lon.
				CanvasPoint cp = ProjectionUtil.toCanvasPoint(lat, lon, ZOOM_TO_COMPUTE_MERCXY_FOR_POLY);
				_mercx.addElement(cp.X);
				_mercy.addElement(cp.Y);
			}

			ok = true;
		} catch (Exception ex) {
			// Leave ok=false
		}

		return ok;
	}

	public void setCentroid(float longitude, float latitude) {
		CanvasPoint cp = ProjectionUtil.toCanvasPoint(latitude, longitude, ZOOM_TO_COMPUTE_MERCXY_FOR_POLY);
		_centroidx = cp.X;
		_centroidy = cp.Y;
	}
}
