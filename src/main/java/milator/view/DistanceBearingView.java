/*
 * Lets the user drag two markers over the map and shows the distance between them, plus a course,
 * in a bubble at the marker touched last. Each marker is held three ways, in parallel arrays with
 * x at 2*point and y at 2*point+1: screen pixels in _circlecenters, lon/lat in _lonlats, and
 * Mercator pixels at one fixed zoom in _mercxy. A drag moves the screen pixels, then lon/lat,
 * Mercator, distance and course are derived from them. A zoom, pan, rotation or relayout of the
 * map works the other way: it rebuilds the screen pixels from the stored Mercator values, so each
 * marker stays on the same ground position.
 */
package milator.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import milator.grid.GridPosition;
import milator.grid.WGS84Position;
import milator.map.AbstractMapProvider;
import milator.map.CanvasPoint;
import milator.map.MapDrawContext;
import milator.storage.DeviceContext;
import milator.storage.TrackStorePreferences;
import milator.util.BearingUtil;
import milator.util.MathUtil;
import milator.util.ProjectionUtil;

/**
 * Drawn over the map view of the owning MapViewLayout, which it asks for pixel-to-position and
 * Mercator-to-screen conversions.
 */
public class DistanceBearingView extends View implements OverlayViewController {
	
	/**
	 * Sentinel for two things: "not computed yet" in the lazily scaled sizes, and "no touch in
	 * progress" in the drag state.
	 */
	private static final int UNKNOWN_CORNER = -1;

	private static final int BORDER_FILL_COLOR = 0x32707070;

	private static final int BORDER_LINE_COLOR = Color.BLACK;

	private static final int COLOR_ANGLE_TO = 0xFF461B7E;

	private static final int COLOR_ANGLE_FROM = Color.RED;
	
	private static final int INSET_PADDING = 10;
	/**
	 * Mercator coordinates are stored at this one zoom, so a marker's screen position can be
	 * recomputed at whatever zoom the map shows.
	 */
	private static final int ZOOM_LEVEL_FOR_MERC = 18;
	/**
	 * Marker indices: marker p has its x at 2*p and its y at 2*p+1 in the coordinate arrays, and
	 * its course at _course[p].
	 */
	private static final int POINT_1 = 0;
	private static final int POINT_2 = 1;
	protected Paint _bubblePaint = null;
	protected Paint _bubbleBoundaryPaint = null;
	protected Paint _textPaint = null;
	protected Path _bubblePath = null;

	private MapViewLayout _mlv = null;
	private Paint _borderPaint;
	private Paint _circlePaintFrom;
	private Paint _circlePaintTo;
	private int _widthBorderLine = UNKNOWN_CORNER;
	private int _radiusCornerButton = UNKNOWN_CORNER;
	
	private static final int RADIUS_CORNER_BUTTON = 8;
	/**
	 * Marker that carries the bubble and the "to" colour; it is the second marker until the user
	 * touches one, then the last marker touched.
	 */
	private int _angleToPoint = POINT_2;
	
	/**
	 * _course holds, for each marker, the course shown when that marker carries the bubble; both
	 * are refreshed by updateAngle, and _distance by updateDistance from _lonlats.
	 */
	private double[] _course = new double[2];
	private float	_distance = Float.NaN;
	
	private Context _context;
	float[] _lonlats = new float[4];	// lon/lat of the two points
	int[] _mercxy = new int[4]; // merc coordinates for the two points
	int[] _circlecenters = new int[4]; // screen coordinates of the two points
	private static final int WIDTH_BORDER_LINE = 3;

	// Last touch position and the point being dragged
	private int _lastx = UNKNOWN_CORNER;
	private int _lasty = UNKNOWN_CORNER;
	/**
	 * Index of the marker being dragged, or UNKNOWN_CORNER when no drag is in progress; _lastx and
	 * _lasty hold the previous touch point, so each move applies only the step since then.
	 */
	private int _lastType = UNKNOWN_CORNER;
	
	public DistanceBearingView(Context context, MapViewLayout mlv) {
		super(context);
		_context = context;
		_mlv = mlv;
		
         // Place the first point at the center of the map and the second
         // point to its right.
         MapDrawContext mdc = _mlv._mapView.getMapDrawContext();
         int screentlx = mdc.screentlx;
         int screently = mdc.screently;
         int screenbrx = mdc.screenbrx;
         int screenbry = mdc.screenbry;

         // Both markers start at the middle of the map's screen rectangle.
         int centerX = (screentlx + screenbrx)/2;
         int centerY = (screently + screenbry)/2;
         _circlecenters[0] = centerX;
         _circlecenters[1] = centerY;
         
         // The second point starts a third of the screen width to the right of the center.
         int screenWidth = MathUtil.abs(mdc.screenbrx - mdc.screentlx);
         int initialHorizontalDelta = (int) (screenWidth * (1.0 / 3));
         // For example, a 900-pixel-wide screen gives a 300-pixel gap, while a 240-pixel screen
         // gives 80, which is raised to this 100.
         int minHDelta = 100;
         // If screenwidth is small, ensure the initial horizontal delta is not small.
         if (initialHorizontalDelta < minHDelta) initialHorizontalDelta = minHDelta;
         _circlecenters[2] = centerX + initialHorizontalDelta;
         _circlecenters[3] = centerY;
         
         // compute lat/lon and mercator coordinates of both points
         updateLonLatFromScreenCoord(POINT_1);
         // Distance and course are only right for both markers after this second call; the first
         // call computed them against the second marker's lon/lat, which were still zero.
         updateLonLatFromScreenCoord(POINT_2);
         
		_borderPaint = new Paint();
		_borderPaint.setColor(BORDER_LINE_COLOR);
		_borderPaint.setStyle(Paint.Style.STROKE);
		// Keeping the sentinel makes getWidthBorderLine compute the density-scaled width here.
		_widthBorderLine = UNKNOWN_CORNER;
		_borderPaint.setStrokeWidth(getWidthBorderLine());
		_borderPaint.setAntiAlias(true);
		
		_circlePaintFrom = new Paint();
		_circlePaintFrom.setColor(COLOR_ANGLE_FROM); 
		_circlePaintFrom.setAntiAlias(true);
		_circlePaintFrom.setStyle(Paint.Style.FILL);
		
		_circlePaintTo = new Paint();
		_circlePaintTo.setColor(COLOR_ANGLE_TO); 
		_circlePaintTo.setAntiAlias(true);
		_circlePaintTo.setStyle(Paint.Style.FILL);
		
		if (_bubblePaint == null) {
			_bubblePaint = new Paint();
			_bubblePaint.setAntiAlias(true);
			_bubblePaint.setColor(AbstractMapProvider.BUBBLE_BACKGROUND_COLOR);
			_bubblePaint.setStyle(Paint.Style.FILL);
		}
		
		if (_bubbleBoundaryPaint == null) {
			_bubbleBoundaryPaint = new Paint();
			_bubbleBoundaryPaint.setColor(Color.BLACK);
			_bubbleBoundaryPaint.setStyle(Paint.Style.STROKE);
			_bubbleBoundaryPaint.setStrokeWidth(1);
			_bubbleBoundaryPaint.setAntiAlias(true);
		}
		
		if (_bubblePath == null) { 
			_bubblePath = new Path();
		}
		
		if (_textPaint == null) {
			_textPaint = new Paint();
			_textPaint.setColor(0xFF800517);
			_textPaint.setAntiAlias(true);
			_textPaint.setTextAlign(Paint.Align.LEFT);
			_textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			final float origSize = _textPaint.getTextSize();
			
			// Enlarge the text by a fixed factor.
			final float multiplyFactor = 1.8f;
			// For example, an original size of 12 at density 2.0 becomes 12 * 2.0 * 1.8 = 43.2.
			float newSize = DeviceContext.getDensityScaleFactor() * origSize * multiplyFactor;
			
	    	_textPaint.setTextSize(newSize);
		}
	}

	/**
	 * Computed once and cached: 3 pixels times the density factor, truncated, e.g. 4 at density
	 * 1.5.
	 */
	private int getWidthBorderLine() {
		if (_widthBorderLine == UNKNOWN_CORNER) {
			final int initialWidth = WIDTH_BORDER_LINE;
			_widthBorderLine = (int) (initialWidth * DeviceContext.getDensityScaleFactor());
		}
		return _widthBorderLine;
	}
	
	/**
	 * Cached the same way: 8 times the density, e.g. 12 at density 1.5. It sets both the drawn
	 * marker size and, through getHalfRectWidthForTouch, the size of the touch target.
	 */
	private int getRadiusCornerButton() {
		if (_radiusCornerButton == UNKNOWN_CORNER) {
			final int initialRadius = RADIUS_CORNER_BUTTON;
			_radiusCornerButton = (int) (initialRadius * DeviceContext.getDensityScaleFactor());
		}
		return _radiusCornerButton;
	}

	@Override
	public void onDraw(Canvas canvas) {
		final int x1 = _circlecenters[0];
		final int y1 = _circlecenters[1];

		final int x2 = _circlecenters[2];
		final int y2 = _circlecenters[3];
		
		final int radiusCornerButton = getRadiusCornerButton();
		// The bubble's marker is painted in the "to" colour and the other marker in red.
		canvas.drawCircle(x1, y1, radiusCornerButton, (_angleToPoint == POINT_1 ? _circlePaintTo : _circlePaintFrom));
		canvas.drawCircle(x2, y2, radiusCornerButton, (_angleToPoint == POINT_2 ? _circlePaintTo : _circlePaintFrom));
		
		canvas.drawLine(x1, y1, x2, y2, _borderPaint);
		
		int xcenter, ycenter;
		double course;
		// The bubble sits on the marker chosen last and shows that marker's course next to the
		// shared distance.
		if (_angleToPoint == POINT_2) {
			xcenter = x2;
			ycenter = y2;
			course = _course[POINT_2];
		}
		else {
			xcenter = x1;
			ycenter = y1;
			course = _course[POINT_1];
		}

		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		// The formatting and units of both distance and course come from the stored preferences.
		String distaToTarget = prefs.getDistance(_distance) + " " + prefs.getDistanceUnits();
		String bearing = prefs.getBearing(course);
		String infoString = distaToTarget + ", " + bearing;
		
		AbstractMapProvider.drawFilledBubble(canvas, xcenter, ycenter, infoString, 
											 _bubblePath, _bubblePaint, 
											 _bubbleBoundaryPaint, _textPaint);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int x = (int)event.getX();
        final int y = (int)event.getY();
        boolean needsRedraw = false;

        // Each handler reports whether the event concerned a marker. Returning false, above all on
        // ACTION_DOWN, leaves the rest of the gesture for other views to handle when the touch
        // misses both markers.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            needsRedraw = touch_start(x, y);
            if (needsRedraw) {
            	invalidate();
            	return true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            needsRedraw = touch_move(x, y);
            if (needsRedraw) {
            	invalidate();
            	return true;
            }
            break;
        case MotionEvent.ACTION_UP:
            needsRedraw = touch_up(x, y);
            if (needsRedraw) {
            	invalidate();
            	return true;
            }
            break;
		}
		return false;
	}

	private void setAngleToPoint(int point) {
		_angleToPoint = point;
	}
	
	/**
	 * Maps both markers into the map's rotated axes, so the course is taken against the map's axes
	 * rather than the screen's. It then computes the course in each direction by swapping the
	 * argument order, with y negated as noted below.
	 */
	private void updateAngle() {
		MyMapView mapView = _mlv._mapView;
		int sx, sy, ex, ey;
		mapView.getCoordinatesWithRespectToRotatedAxis(_circlecenters[POINT_1 * 2], _circlecenters[POINT_1 * 2 + 1], _tmpints);
		sx = _tmpints[0]; sy = _tmpints[1];
		mapView.getCoordinatesWithRespectToRotatedAxis(_circlecenters[POINT_2 * 2], _circlecenters[POINT_2 * 2 + 1], _tmpints);
		ex = _tmpints[0]; ey = _tmpints[1];
		// Screen y increases down the screen; the course is computed with y
		// increasing upwards, so y is negated.
		_course[POINT_1] = BearingUtil.getCourseFromPosition(-(ey), ex, -(sy), sx);
		_course[POINT_2] = BearingUtil.getCourseFromPosition(-(sy), sx, -(ey), ex);
	}
	
	/**
	 * Distance comes from lon/lat rather than pixels, so zooming or panning leaves it unchanged.
	 */
	private void updateDistance() {
		final float startlon = _lonlats[POINT_1 * 2];
		final float startlat = _lonlats[POINT_1 * 2 + 1];
		final float endlon = _lonlats[POINT_2 * 2];
		final float endlat = _lonlats[POINT_2 * 2 + 1];
		_distance = (float) MathUtil.distanceLatLongAccurate(startlat, startlon, endlat, endlon);
	}
	
	/**
	 * Runs for one marker after its pixels change: pixel to grid position, to WGS84, to float
	 * lon/lat, to Mercator at ZOOM_LEVEL_FOR_MERC; distance and course are then refreshed from the
	 * new values.
	 */
	private void updateLonLatFromScreenCoord(int point) {
		// Point is POINT_1 or POINT_2
		if (point < POINT_1 || point > POINT_2) {
			// Any index other than the two markers is ignored.
			return;
		}
		
		final int xindex = 2*point;
		final int yindex = 2*point + 1;
		final int xcoord = _circlecenters[xindex];
		final int ycoord = _circlecenters[yindex];
		
		// Use the screen coordinates to update lat/lon
		GridPosition pos = _mlv.getLatLonFromPixel(xcoord, ycoord);

		// Convert this to float WGS84 position
		final WGS84Position wgs84 = pos.getAsWGS84Position();
		
		// Convert
		final float longitude = (float) wgs84.longitude;
		final float latitude = (float) wgs84.latitude;
		_lonlats[xindex] = longitude;
		_lonlats[yindex] = latitude;
		
		// Update mercator coordinates
		CanvasPoint cp = ProjectionUtil.toCanvasPoint(latitude, longitude, ZOOM_LEVEL_FOR_MERC);
		// Saved so that after a zoom, pan or rotation, updateScreenCoordinateUsingLonLat can put
		// the marker back on the same ground position.
		_mercxy[xindex] = cp.X;
		_mercxy[yindex] = cp.Y;
		
		updateDistance();
		updateAngle();
	}
	
	private void setAllUnknown() {
		_lastx = UNKNOWN_CORNER;
		_lasty = UNKNOWN_CORNER;
		_lastType = UNKNOWN_CORNER;
	}
	
	private int _halfRectWidth = -1;
	
	/**
	 * Half the side of the square touch target, equal to three marker radii. With a 12-pixel
	 * radius, the square is 72 pixels across, much larger than the drawn dot.
	 */
	private int getHalfRectWidthForTouch() {
		if (_halfRectWidth == -1) {
			_halfRectWidth = 3 * getRadiusCornerButton();
		}
		return _halfRectWidth;
	}
	
	// Return true, if touched a point, else return false.
	private boolean setLocationIfUnknown(int x, int y) {
		// Markers are tested in order, so where both squares cover the touch, the first marker
		// wins. A hit records the touch as the drag origin and also makes that marker the bubble's
		// marker.
		final int numCorners = _circlecenters.length/2;
		for (int i=0; i<numCorners; i++) {
			// _circlecenters index to corresponding point
			int xcoord = _circlecenters[i*2];
			int ycoord = _circlecenters[i*2+1];
			
			// The touch area is a square centered on the point.
			final int HALF_RECT_WIDTH_FOR_TOUCH = getHalfRectWidthForTouch();
			// The rectangle is given as its top-left corner plus width and height, each twice the
			// half width, since the shift by one doubles it.
			if (MathUtil.getPointInRectangle(xcoord - HALF_RECT_WIDTH_FOR_TOUCH,
									   ycoord - HALF_RECT_WIDTH_FOR_TOUCH,
									   HALF_RECT_WIDTH_FOR_TOUCH << 1,
									   HALF_RECT_WIDTH_FOR_TOUCH << 1,
									   x, y)) {
				_lastx = x;
				_lasty = y;
				_lastType = i;
				setAngleToPoint(_lastType);
				return true;
			}
		}
		return false;
	}

	/**
	 * A new gesture drops any old drag state and picks up a marker only if the touch lands on one.
	 */
	private boolean touch_start(int x, int y) {
		setAllUnknown();
		return setLocationIfUnknown(x, y);
	}
	
	private boolean touch_move(int x, int y) {
		// No marker is held yet, so this move can still pick one up if the finger slides onto it.
		if (_lastType == UNKNOWN_CORNER) {
			setAllUnknown();
			return setLocationIfUnknown(x, y);
		}
		// Moves the marker by the step since the previous event: for example, going from (100,200)
		// to (104,197) adds (4,-3). Its lon/lat, distance and course are then derived again.
		int deltax = x - _lastx;
		int deltay = y - _lasty;
		_circlecenters[_lastType*2] += deltax;
		_circlecenters[_lastType*2+1] += deltay;
		
		updateLonLatFromScreenCoord(_lastType);
		
		// Must follow the update, so the next move is measured from this position.
		_lastx = x;
		_lasty = y;
		
		return true;
	}

	/**
	 * Returns true only when a drag ends, which gives one last redraw; the dragged marker's values
	 * are already current from the moves.
	 */
	private boolean touch_up(int x, int y) {
		if (_lastType == UNKNOWN_CORNER) {
			return false;
		}
		setAllUnknown();
		return true;
	}
	
	// xindex is index into _mercxy and _circlecenters for x and index+1 is for y.
	private int[] _tmpints = new int[2];
	/**
	 * The reverse of the drag path: rebuilds one marker's pixels from its stored Mercator values
	 * at ZOOM_LEVEL_FOR_MERC and leaves lon/lat, distance and course as they were.
	 */
	private void updateScreenCoordinateUsingLonLat(MyMapView mapView, int point) {
		final int xindex = point*2;
		final int yindex = xindex + 1;
		int mercx = _mercxy[xindex];
		int mercy = _mercxy[yindex];
		mapView.getScreenCoordinates(mercx, mercy,
				      ZOOM_LEVEL_FOR_MERC, _tmpints); 
		_circlecenters[xindex] = _tmpints[0];
		_circlecenters[yindex] = _tmpints[1];
	}
	
	private void updateScreenCoordinates(MyMapView mapView) {
		updateScreenCoordinateUsingLonLat(mapView, POINT_1);
		updateScreenCoordinateUsingLonLat(mapView, POINT_2);
	}
	
	/**
	 * A zoom, like a pan or a rotation below, places both markers again from their Mercator values
	 * and then requests a redraw.
	 */
	@Override
	public void changeZoom(MyMapView mapView) {
		updateScreenCoordinates(mapView);
		invalidate();
	}

	@Override
	public void mapMoved(MyMapView mapView, boolean interactive) {
		updateScreenCoordinates(mapView);
		invalidate();
	}

	@Override
	public void mapRotated(MyMapView mapView) {
		updateScreenCoordinates(mapView);
		invalidate();
	}

	
	/**
	 * After a layout pass, only the pixels are rebuilt; this method requests no redraw itself.
	 */
	@Override
	public void reposition_children(boolean changed, int left_unused, 
					    int top_unused, int right_unused, 
					    int bottom_unused) {
		MyMapView mapView = _mlv._mapView;
		updateScreenCoordinates(mapView);
	}
}
