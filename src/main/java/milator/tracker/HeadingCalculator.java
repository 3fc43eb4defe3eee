/*
 * Derives a heading from successive fixes. The first fix only sets the reference point and returns
 * 0. Later fixes that TrackAnalyzerBasic marks as too close, or that lie under 10 m from the
 * reference, return the previous heading and leave the reference where it is. A fix far enough
 * away is projected to Mercator pixels at zoom 18 together with the reference, the course between
 * them becomes the heading, and the new fix becomes the reference. reset restores the starting
 * state.
 */
package milator.tracker;

import android.location.Location;

import milator.analyzersimple.TrackAnalyzerBasic;
import milator.util.BearingUtil;
import milator.util.MathUtil;
import milator.util.ProjectionUtil;

public class HeadingCalculator {
	private float _lastLat;
	private float _lastLon;
	private float _currHeading;
	private boolean _lastLocSet;
	private int _lastX;
	private int _lastY;
	private static final int ZOOM_FOR_PROJECTION = 18;
	/**
	 * Scratch buffer reused on every projection; toMercXYCoords puts x in index 0 and y in index
	 * 1.
	 */
	private int[] _tmpints = new int[2];
	private static final float MIN_DISTANCE_TO_MOVE_FOR_HEADING_RECOMPUTE = 10; // meters
	
	public void reset() {
		_lastLat = 0.0f;
		_lastLon = 0.0f;
		_currHeading = 0.0f;
		_lastLocSet = false;
		_tmpints[0] = -1;
		_tmpints[1] = -1;
		_lastX = -1;
		_lastY = -1;
	}
	
	/**
	 * Because the reference only moves on a recompute, small steps add up: three 4 m moves keep
	 * the old heading until the total reaches 12 m.
	 */
	private boolean ignoreThisLocation(float newLat, float newLon) {
		boolean tooclose = TrackAnalyzerBasic.getTooCloseToLastPoint(_lastLat, _lastLon, newLat, newLon);
		if (tooclose) {
			return true;
		}
		
		// By distance
		
		double dist = MathUtil.distanceLatLong(_lastLat, _lastLon, newLat, newLon);
		if (dist < MIN_DISTANCE_TO_MOVE_FOR_HEADING_RECOMPUTE) {
			return true;
		}
		
		return false;
	}
	
	private void setLastLocation(float newLat, float newLon, int lastY, int lastX) {
		_lastLat = newLat;
		_lastLon = newLon;
		_lastY = lastY;
		_lastX = lastX;
		_lastLocSet = true;
	}
	
	public float getHeading(Location loc) {
		float newLat = (float)loc.getLatitude();
		float newLon = (float)loc.getLongitude();
		return getHeading(newLat,newLon);
	}

	public float getHeading(float newLat, float newLon) {
		float heading;
		if (! _lastLocSet) {
			ProjectionUtil.toMercXYCoords(newLat, newLon, ZOOM_FOR_PROJECTION, _tmpints);
			int mercx = _tmpints[0];
			int mercy =  _tmpints[1];
			setLastLocation(newLat, newLon, mercy, mercx);
			_currHeading = 0;
			heading = _currHeading;
		} else {
			if (ignoreThisLocation(newLat, newLon)) {
				heading = _currHeading;
			} else {
				// Only when enough change in location, get lat / long 
				ProjectionUtil.toMercXYCoords(newLat, newLon, ZOOM_FOR_PROJECTION, _tmpints);
				int mercx = _tmpints[0];
				int mercy = _tmpints[1];
				_currHeading = 
					(float)BearingUtil.getCourseFromPosition(-_lastY, _lastX, -mercy, mercx);
				setLastLocation(newLat, newLon, mercy, mercx);
				heading = _currHeading;
			}
		}
		return heading;
	}
}
