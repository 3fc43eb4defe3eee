/*
 * An overlay that measures the distance and bearing between two draggable markers on the map. The
 * constructor places point 1 at the centre of the layout and point 2 to its right. It then turns
 * each screen position into a longitude/latitude and into an integer Mercator pixel at zoom 18.
 * Touch events grab whichever marker lies inside a square around the finger, move it, and
 * recompute its position, the distance and both courses. onDraw paints the two markers, the line
 * between them and an info bubble. When the map moves, the stored Mercator pixels are projected
 * back to the screen so the markers stay on the same ground positions. _circlecenters, _lonlats
 * and _mercxy share one layout: index point*2 holds x or longitude, and point*2+1 holds y or
 * latitude.
 */
package milator.mbglintf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.mapbox.mapboxgl.views.MapView;

import milator.grid.GridPosition;
import milator.grid.WGS84Position;
import milator.map.AbstractMapProvider;
import milator.map.CanvasPoint;
import milator.storage.DeviceContext;
import milator.storage.TrackStorePreferences;
import milator.util.BearingUtil;
import milator.util.MathUtil;
import milator.util.ProjectionUtil;

public class DistanceBearingView extends View implements OverlayViewController {

	private static final int COLOR_ANGLE_FROM = Color.RED;
	/**
	 * Fill colour of the marker that currently holds the bubble; the other marker uses
	 * COLOR_ANGLE_FROM.
	 */
	private static final int COLOR_ANGLE_TO = 0xff461b7e;
	private static final int BORDER_LINE_COLOR = Color.BLACK;
	private static final int BORDER_FILL_COLOR = 0x32707070;
	
	private int _width;
	private int _height;

	private Paint _borderPaint;
	private Paint _circlePaintFrom;
	private Paint _circlePaintTo;
    protected Paint _bubblePaint = null;
    protected Paint _bubbleBoundaryPaint = null;
    protected Paint _textPaint = null;
    protected Path _bubblePath = null;
	
	/**
	 * Base sizes in pixels at density 1; the getters below multiply them by the device density
	 * scale.
	 */
	private static final int WIDTH_BORDER_LINE = 3;
	private static final int RADIUS_CORNER_BUTTON = 8;
	private static final int INSET_PADDING = 10;
	/**
	 * Same value that setAllUnknown writes into _lastType, so it marks "no marker grabbed".
	 */
	private static final int UNKNOWN_CORNER = -1;
	
	/**
	 * -1 means not yet computed; the lazy getters replace it on first use.
	 */
	private int _widthBorderLine = -1;
	private int _radiusCornerButton = -1;
	
	private static final int POINT_1 = 0;
	private static final int POINT_2 = 1;
	
	/**
	 * Chooses which marker gets the bubble and whose course is shown; it becomes whichever marker
	 * was last grabbed.
	 */
	private int _angleToPoint = POINT_2;

	/**
	 * Indexed by point; each entry is computed by passing the other point's coordinates to
	 * BearingUtil first.
	 */
	private double[] _course = new double[2];
	/**
	 * NaN only until the first updateDistance, which the constructor already triggers.
	 */
	private float _distance = Float.NaN;
	
	private MapViewLayout _mlv;
	
	float _lonlats[] = new float[4];
	int _mercxy[] = new int[4];
	int _circlecenters[] = new int[4];

    /**
     * The same zoom must be used to project into Mercator pixels and back to the screen, or the
     * markers would jump when the map updates.
     */
    private static final int ZOOM_LEVEL_FOR_MERC = 18;
    private Context _context;
    private float _density;
	
	public DistanceBearingView(Context context, MapViewLayout mlv) {
		
		super(context);
		_context = context;
		_mlv = mlv;
		
		// If the layout is not yet measured, its size is 0, so point 1 lands at 0,0 and point 2 at
		// 100,0.
		int ulx = 0; 
		int uly = 0;
		int plx = mlv.getWidth();
		int ply = mlv.getHeight();
		
		int avgPlx = (ulx + plx + 0)/2;
		int avgPly = (uly + ply + 0)/2;
		
		_circlecenters[POINT_1*2] = avgPlx;
		_circlecenters[POINT_1*2 + 1] = avgPly;
		
		int browPx = mlv.getWidth();
		// Example: a width of 900 gives a centre x of 450 and a deltax of 300, so point 2 sits at
		// x 750; a width of 240 gives 80, which is raised to 100.
		int deltax = (int)(browPx*(1/3.0));
		if( deltax < 100)
			deltax = 100;
		
		_circlecenters[POINT_2*2] = avgPlx+deltax;
		_circlecenters[POINT_2*2+1] = avgPly;
		
		// The second call corrects the distance computed by the first, which still read zeros for
		// point 2's longitude and latitude.
		updateLonLatFromScreenCoord(POINT_1);
		updateLonLatFromScreenCoord(POINT_2);
		
		_borderPaint = new Paint();
		_borderPaint.setColor(BORDER_LINE_COLOR);
		_borderPaint.setStyle(Paint.Style.STROKE);
		// Resetting forces getWidthBorderLine to recompute from the current density.
		_widthBorderLine = -1;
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
            // Sets up the "bubble" paint for the InfoWindow.
            _bubblePaint = new Paint();
            _bubblePaint.setAntiAlias(true);
            _bubblePaint.setColor(AbstractMapProvider.BUBBLE_BACKGROUND_COLOR);
            _bubblePaint.setStyle(Paint.Style.FILL);
        }
        if (_bubbleBoundaryPaint == null) {
            // Sets up the bubble boundary paint for the InfoWindow.
            _bubbleBoundaryPaint = new Paint();
            _bubbleBoundaryPaint.setColor(Color.BLACK);
            _bubbleBoundaryPaint.setStyle(Paint.Style.STROKE);
            _bubbleBoundaryPaint.setStrokeWidth(1f);
            _bubbleBoundaryPaint.setAntiAlias(true);
        }

        if (_bubblePath == null) {
            _bubblePath = new Path();
        }

        if (_textPaint == null) {
            _textPaint = new Paint();
            int textColor = Color.argb(255, 128, 5, 23);
            _textPaint.setColor(textColor);
            _textPaint.setAntiAlias(true);
            _textPaint.setTextAlign(Paint.Align.LEFT);
            _textPaint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            // The text size becomes the paint's default size times the density times 1.8.
            float origSize = _textPaint.getTextSize();
            float multiplyFactor = 1.8f;
            float newSize = origSize*DeviceContext.getDensityScaleFactor()*multiplyFactor;
            _textPaint.setTextSize(newSize);
        }
        
        _density = DeviceContext.getDensityScaleFactor();
	}
	
	/**
	 * Truncates toward zero: a density of 1.5 gives 4.5, which is stored as 4 pixels.
	 */
	private int getWidthBorderLine() {
		
		if ( _widthBorderLine == -1) {
			_widthBorderLine = (int)(WIDTH_BORDER_LINE*(DeviceContext.getDensityScaleFactor()));
		}
		
		return _widthBorderLine;
		
	}
	
	/**
	 * The radius also sets the touch hit box through getHalfRectWidthForTouch; for example, a
	 * density of 2 gives 16 pixels.
	 */
	private int getRadiusCornerButton() {
		if ( _radiusCornerButton == -1) {
			_radiusCornerButton = (int)(RADIUS_CORNER_BUTTON*(DeviceContext.getDensityScaleFactor()));
		}
		return _radiusCornerButton;
	}
	
	@Override
	public void onDraw(Canvas c) {

		int x1 = _circlecenters[POINT_1*2];
		int y1 = _circlecenters[POINT_1*2 + 1];
		int x2 = _circlecenters[POINT_2*2];
		int y2 = _circlecenters[POINT_2*2 + 1];
		
        int radiusCornerButton = getRadiusCornerButton();
	    	     
        // Paints the first point
	    c.drawCircle(x1, y1, radiusCornerButton, 
	    		_angleToPoint==POINT_1 ? _circlePaintTo:_circlePaintFrom);
	    // Paint the second point
	    c.drawCircle(x2, y2, radiusCornerButton,
	    		_angleToPoint==POINT_2 ? _circlePaintTo:_circlePaintFrom);
	    
	    c.drawLine(x1, y1, x2, y2, _borderPaint);
	    
	    // The distance is the same from either end, so only the anchor point and the course depend
	    // on which marker is selected.
	    int xcoord, ycoord;
	    double course;
	    if( _angleToPoint == POINT_2 ) {
	    	xcoord = x2;
	    	ycoord = y2;
	    	course = _course[POINT_2];
	    } else {
	    	xcoord = x1;
	    	ycoord =y1;
	    	course = _course[POINT_1];
	    }
	    TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        String distaToTarget = prefs.getDistanceWithUnits(_distance);
        String bearing = prefs.getBearing(course);
        String infoString = distaToTarget + ", " + bearing;
	    // Draw the info window above the marker.
		AbstractMapProvider.drawFilledBubble(c, 
				xcoord, ycoord, 
				infoString, 
				_bubblePath, _bubblePaint, _bubbleBoundaryPaint, 
				_textPaint);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
	    boolean handled = false;

		int x = (int)event.getX();
		int y = (int)event.getY();
		// Returning true consumes the event and triggers a redraw; returning false leaves the
		// gesture for other handlers.
		switch (event.getAction()) 
		{
			case MotionEvent.ACTION_DOWN:
				handled = touch_start(x, y);
				if( handled ) {
					invalidate();
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				handled = touch_move(x, y);
				if( handled ) {
					invalidate();
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				handled = touch_up(x, y);
				if( handled ) {
					invalidate();
					return true;
				}
				break;
		}
		return false;
	}
	
	private void setAngleToPoint( int point )
	{
		_angleToPoint = point;
	}
	
	/**
	 * Both calls write into the shared _tmpints buffer, so the first point's values are copied out
	 * before the second call overwrites them.
	 */
	private void updateAngle() {
		
		MapView mapView = _mlv._mapView;
		
		mapView.getCoordinatesWithRespectToRotatedAxis(this._circlecenters[POINT_1*2],
				this._circlecenters[POINT_1*2+1], _tmpints);
		int x1=_tmpints[0], y1=_tmpints[1];
		
		mapView.getCoordinatesWithRespectToRotatedAxis(this._circlecenters[POINT_2*2],
				this._circlecenters[POINT_2*2+1], _tmpints);
		int x2=_tmpints[0], y2=_tmpints[1];
		
		// These are flipped on the X-Y axes, hence the - on either side
    	_course[POINT_1] = BearingUtil.getCourseFromPosition(-y2, x2, -y1, x1);
    	_course[POINT_2] = BearingUtil.getCourseFromPosition(-y1, x1, -y2, x2);
	}
	
	private void updateDistance()
	{
		float lon1 = _lonlats[0];
		float lat1 = _lonlats[1];
		float lon2 = _lonlats[2];
		float lat2 = _lonlats[3];
		
		// Latitude is passed before longitude here, unlike the storage order in _lonlats.
		_distance = (float)MathUtil.distanceLatLongAccurate(lat1, lon1, lat2, lon2);
	}
	
	/**
	 * Indexes other than 0 and 1 are ignored. After storing the new position, both the distance
	 * and the two courses are refreshed, so moving either marker keeps all three values current.
	 */
	private void updateLonLatFromScreenCoord( int point )
	{
		
		if( point<0 || point > POINT_2 )
			return;
		
		int xindex = point*2, yindex = point*2+1;
		
		int xcoord = _circlecenters[xindex];
		int ycoord = _circlecenters[yindex];
		
		GridPosition pos = _mlv.getLatLonFromPixel(xcoord, ycoord);
		WGS84Position wgs84 = pos.getAsWGS84Position();
		
		float longitude = (float)wgs84.longitude;
		float latitude = (float)wgs84.latitude;
		
		_lonlats[xindex] = longitude;
		_lonlats[yindex] = latitude;
		
		CanvasPoint cp = ProjectionUtil.toCanvasPoint(latitude, longitude, ZOOM_LEVEL_FOR_MERC);
		_mercxy[xindex] = cp.X;
		_mercxy[yindex] = cp.Y;
		
		updateDistance();
		updateAngle();
		
		return;
	}

	/**
	 * Drag state: the last touch position and the index of the grabbed marker, with -1 meaning
	 * none.
	 */
	private int _lastx = -1, _lasty = -1, _lastType=-1;
	
	private void setAllUnknown(){
		_lastx = -1;
		_lasty = -1;
		_lastType = -1;
	}
	
	private int _halfRectWidth = -1;
	
	private int getHalfRectWidthForTouch()
	{
		if( _halfRectWidth == -1 ) {
			// Example: a radius of 16 gives 48, so the hit square around each marker is 96 pixels
			// wide.
			_halfRectWidth = 3*getRadiusCornerButton();
		}
		return _halfRectWidth;
	}
	
	private boolean setLocationIfUnknown( int x, int y ) {
		
		int numCorners = _circlecenters.length/2;	
		// Points are tested in index order, so where the two squares overlap, point 1 wins.
		for( int i=0; i<numCorners; i++ ) {
			int xcoord = _circlecenters[i*2];
			int ycoord = _circlecenters[i*2+1];
			
			// Check if point x,y is contained within the rectangle centered at
			// xcoord, ycoord
			int HALF_RECT_WIDTH_FOR_TOUCH = getHalfRectWidthForTouch();
			boolean fcontained = MathUtil.getPointInRectangle(xcoord-HALF_RECT_WIDTH_FOR_TOUCH,
					ycoord-HALF_RECT_WIDTH_FOR_TOUCH,
					HALF_RECT_WIDTH_FOR_TOUCH<<1,
					HALF_RECT_WIDTH_FOR_TOUCH<<1,
					x, y);
			if( fcontained ) {
				_lastx = x;
				_lasty = y;
				_lastType = i;
				// Grabbing a marker also moves the bubble and the displayed course to that marker.
				setAngleToPoint(_lastType);
				return true;
			}
		}
		return false;
	}
	
	private boolean touch_start(int x, int y) {
	    // Clearing first stops a drag left over from an earlier gesture from moving a marker.
	    setAllUnknown();
		if( setLocationIfUnknown(x, y) ) {
		    return true;
		} else {
			return false;
		}
	}
		
	private boolean touch_move(int x, int y) {
		
		if( _lastType == UNKNOWN_CORNER ) {
			setAllUnknown();
			return setLocationIfUnknown( x, y);
		}
		// The marker moves by the change since the last event: from (100,200) to (110,195) shifts
		// its centre by +10 and -5.
		int deltaX = x - _lastx;
		int deltaY = y - _lasty;
		
		_circlecenters[_lastType*2] += deltaX;
		_circlecenters[_lastType*2+1] += deltaY;
		updateLonLatFromScreenCoord(_lastType);
		
		_lastx = x;
		_lasty = y;
		
	    return true;
	}
		
	private boolean touch_up(int x, int y) {
		boolean retval = false;
		// An up event is consumed only when a marker was being dragged.
		if( _lastType != UNKNOWN_CORNER ) {
			retval = true;
			setAllUnknown();
		}
		return retval;
	}
		
	/**
	 * A scratch buffer shared by updateAngle and updateScreenCoordinateUsingLonLat.
	 */
	private int _tmpints[] = new int[2];
	
	private void updateScreenCoordinateUsingLonLat( MapView mapView, int point )
	{
		int xindex=point*2, yindex=point*2+1;
		int mercx = this._mercxy[xindex];
		int mercy = this._mercxy[yindex];
		// This is the inverse of the projection in updateLonLatFromScreenCoord, so the markers
		// stay on the same geographic positions as the map pans or zooms; the distance and courses
		// keep their last values.
		mapView.getScreenCoordinates(mercx, mercy, ZOOM_LEVEL_FOR_MERC, _tmpints);
		this._circlecenters[xindex] = _tmpints[0];
		this._circlecenters[yindex] = _tmpints[1];
	}
	
	private void updateScreenCoordinates(MapView mapView)
	{
		updateScreenCoordinateUsingLonLat(mapView, POINT_1);
		updateScreenCoordinateUsingLonLat(mapView, POINT_2);
	}
	public void mapViewUpdated() {
		MapView mapView = _mlv._mapView;
		updateScreenCoordinates(mapView);
		this.invalidate();
	 }
		 
	/**
	 * Recomputes the marker positions on layout without requesting a redraw.
	 */
	public void reposition_children(boolean changed, 
			int l, int t, int r, int b) {
			
		MapView mapView = _mlv._mapView;
		updateScreenCoordinates(mapView);
	}
	
	/**
	 * Taps and long touches are never consumed by this overlay.
	 */
	public boolean handleSingleTap(float X, float Y) {
		return false;
	}
	
	public boolean handleLongTouch(float X, float Y) {
		return false;
	}
}
