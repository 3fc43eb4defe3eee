/*
 * Draws a Mercator tile map. drawMap converts the map center into tile indices plus a pixel
 * offset, fetches 512-pixel tiles from the TileProvider in the order TileNumAndPriorityHelper
 * gives, skips tiles outside the screen rectangle, then draws the fetched bitmaps. The position
 * conversions all place the map center's Mercator pixel position at the middle of the screen
 * rectangle, so screen points, grid positions and moves become offsets from that center.
 * drawCurrentLocation places the location marker the same way and can add an upward wedge and
 * arrow line. Paints, shapes and tile slot arrays are created on first use and kept for later
 * calls.
 */
package milator.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.RectF;
import android.graphics.Typeface;

import milator.globalarea.TileIntervals;
import milator.grid.GridPosition;
import milator.grid.WGS84Position;
import milator.storage.DeviceContext;
import milator.util.Float11;
import milator.util.ProjectionUtil;

public class MercatorMapProvider extends AbstractMapProvider
{
    /**
     * One slot per tile position: the bitmap fetched for it in the last drawMap call and that
     * bitmap's screen top-left corner, or -1/-1/null until a fetch succeeds.
     */
    private class DrawnTile
	{
		public int _tx;
		public int _ty;
		public Bitmap	_bmp;
		DrawnTile() { _tx = -1; _ty = -1; _bmp = null; }
	}

	/**
	 * Separate slot arrays for unrotated and rotated drawing, because TileNumAndPriorityHelper
	 * gives each mode its own tile count and layout.
	 */
	private DrawnTile mapTilesUnrotated[] = null;
	private DrawnTile mapTilesRotated[] = null;

	private TileProvider tileDownloader = null;
	/**
	 * Center tile indices and zoom from the previous drawMap call; the -1 start values make the
	 * first call purge the load queue.
	 */
	private int _lastXCenter = -1;
	private int _lastYCenter = -1;
	private int _lastZoom = -1;
	/**
	 * 0..255, set through setOpacity; below 244 it turns off the unavailableTilesOk flag used when
	 * fetching tiles.
	 */
	private int _opacity = 255;

	/**
	 * Static scratch pair reused by drawCurrentLocation to map one point through the matrix.
	 */
	private static float[] _tmpTwoFloats = new float[2];
	/**
	 * Pixel distance from the screen center within which the current location is drawn without
	 * applying the matrix.
	 */
	private static final int	CENTER_DIST_EPSA = 5;

	private static final int CURRENT_LOC_CIRCLE_RADIUS = 7;
	private static final int MAP_CENTER_CIRCLE_RADIYS = 5;
	private static final int LINE_DELTA = 2;

	/**
	 * Size of the cached location bitmap, read once when the bitmap is first obtained.
	 */
	private static int _mylocWidth = -1;
	private static int _mylocHeight = -1;
	private static Bitmap _mylocBitmap = null;

	/**
	 * When true, drawMap purges pending tile loads whenever the zoom or the center tile changes.
	 */
	private static boolean	PURGE_LOAD_QUEUE_ON_SCROLL = true;

	private Path	_arrowSymbolPath = null;
	private Paint	_predictedPathPaint = null;
	private static final int	PREDICTED_PATH_COLOR = -11650946;
	private RectF	_ovalForPredictedPathArc = null;
	private Paint	_predictedArcPaint = null;
	private static final int	PREDICTED_ARC_COLOR = 2003726963;
	/**
	 * -1 means not yet computed; the getters fill these from the density on first use.
	 */
	private int		_ovalHalfWidth = -1;
	private int		_ovalHalfHeight = -1;

	private Paint	_paint;

    public MercatorMapProvider(TileProvider aProvider)
    {
        super();
        tileDownloader = aProvider;
        mapTilesUnrotated = null;
        mapTilesRotated = null;
        _paint = new Paint();
        // Bitmap filtering smooths tiles and the marker when the canvas is transformed; this
        // paint's alpha is also what setOpacity changes.
        _paint.setFilterBitmap(true);

        _lastXCenter = -1;
        _lastYCenter = -1;
        _lastZoom = -1;
        _opacity = 255;
    }

    /**
     * Creates the requested array on the first call, filled with empty slots, and returns the same
     * array afterwards, so each slot keeps its tile between frames.
     */
    private DrawnTile[] getDrawnTiles(boolean rotated)
    {
        DrawnTile drawnTiles[] = null;
    	if (!rotated)
    	{
            if (mapTilesUnrotated == null)
            {
        		int numTiles = TileNumAndPriorityHelper.getNumTiles(rotated);
                mapTilesUnrotated = new DrawnTile[numTiles];
                for (int i = 0; i < numTiles; ++i)
                {
                	mapTilesUnrotated[i] = new DrawnTile();
                }
            }
    		drawnTiles = mapTilesUnrotated;
    	}
    	else
    	{
            if (mapTilesRotated == null)
            {
        		int numTiles = TileNumAndPriorityHelper.getNumTiles(rotated);
                mapTilesRotated = new DrawnTile[numTiles];
                for (int i = 0; i < numTiles; ++i)
                {
                	mapTilesRotated[i] = new DrawnTile();
                }
            }
    		drawnTiles = mapTilesRotated;
    	}
        return drawnTiles;
    }

    @Override
    public void drawMap(MapDrawContext mdc)
    {
    	try
    	{
            boolean unavailableTilesOk = getUnavailableTilesOk();
            Canvas graphics = mdc.getCanvas();
            int screentlx = mdc.screentlx;
            int screently = mdc.screently;
            int screenbrx = mdc.screenbrx;
            int screenbry = mdc.screenbry;
            // Screen rectangle midpoint, where the map center is drawn; e.g. 0..480 by 0..800
            // gives (240, 400).
            int centerX = (screentlx + screenbrx) / 2;
            int centerY = (screently + screenbry) / 2;

            final WGS84Position center = mdc.getMapCenter().getAsWGS84Position();
            if (center == null)
            {
            	// we can't do anything with a null center
            	return;
            }

        	// use tileDownloader to fetch the map tiles and draw them on
        	// this canvas.
        	if (tileDownloader == null)
        	{
        		return;
        	}

        	if (!tileDownloader.isStarted())
        	{
        		return;
        	}

        	// get map center in mercator coordinates
        	int[] pt = MapLocator.conv(center.getLatitude(), center.getLongitude(), mdc.getZoomLevel());

        	if (PURGE_LOAD_QUEUE_ON_SCROLL)
        	{
        		int zoomLevel = mdc.getZoomLevel();
        		// A zoom change always purges; at the same zoom, a change of either center tile
        		// index does.
        		if (zoomLevel != _lastZoom)
        		{
        			tileDownloader.purgeLoadQueue();
        		}
        		else
        		{
            		boolean purge = false;
            		if (pt[0] != _lastXCenter)
            		{
            			purge = true;
            		}
            		else
            		{
                		if (pt[1] != _lastYCenter)
                		{
                			purge = true;
                		}
            		}
            		if (purge)
            		{
            			tileDownloader.purgeLoadQueue();
            		}
        		}
    			_lastZoom = zoomLevel;
    			_lastXCenter = pt[0];
    			_lastYCenter = pt[1];
        	}

        	// fetch the tiles in priority order.
        	
        	int x = (centerX - pt[2]);
        	int y = (centerY - pt[3]);
        	int testNum = 0;

        	// Any nonzero rotation switches to the rotated tile layout.
        	boolean rotated = (mdc.rotationAngle != 0);	
        	
            DrawnTile[] mapTiles = getDrawnTiles(rotated);
        	int[] tilePriorities = TileNumAndPriorityHelper.getTilePriorities(rotated);
        	int[] tileXOffsets = TileNumAndPriorityHelper.getTileXoffsets(rotated);
        	int[] tileYOffsets = TileNumAndPriorityHelper.getTileYoffsets(rotated);
            int numTiles = tilePriorities.length;
        	
        	// Fetches run in priority order, so the tiles listed first in tilePriorities are
        	// requested first.
        	for (int i = 0; i < numTiles; ++i)
        	{
            	DrawnTile aDrawnTile = null;

        		try
        		{
        			int imageIndex = tilePriorities[i];
        			aDrawnTile = mapTiles[imageIndex];
        			int topx = x + tileXOffsets[imageIndex] * 512;
        			int topy = y + tileYOffsets[imageIndex] * 512;
        			int botx = topx + 512;
        			int boty = topy + 512;

        			// Clipping check
        			if (botx < screentlx  || topx >= screenbrx || boty < screently || topy >= screenbry)
        			{
        				// Tile is off screen, nothing to draw for it.
        				aDrawnTile._bmp = null;
        				continue;
        			}

        			// Only those tiles which intersect with the visible rectangle
        			// are fetched.

            		aDrawnTile._bmp = tileDownloader.fetchTile(pt[0] + tileXOffsets[imageIndex], pt[1] + tileYOffsets[imageIndex], mdc.getZoomLevel(), unavailableTilesOk);
            		++testNum;
            		if (aDrawnTile._bmp != null)
            		{
            			aDrawnTile._tx = topx;
            			aDrawnTile._ty = topy;
            		}
        		}
        		catch(Exception ex)
        		{
        		}
        	}

        	// Draw the fetched tiles.

        	for (int i = 0; i < numTiles; ++i)
        	{
        		if(mapTiles[i]._bmp != null)
        		{
        			graphics.drawBitmap(mapTiles[i]._bmp, mapTiles[i]._tx, mapTiles[i]._ty, _paint);
        		}
        	}
    	}
    	catch(Exception ex)
    	{
    	}
    }

    /**
     * Builds once an 8-pixel-wide arrow stamp pointing toward negative y: a box from y 4 to y -4,
     * a tip at y -8 and a notch back to the origin.
     */
    private Path makePathDash()
    {
    	if (_arrowSymbolPath == null)
    	{
    		Path p = new Path();
    		final float halfwidth = 4f;
    		final float halflen = 4f;
    		final float arrowLen = 4f;
    		p.moveTo(halfwidth, halflen);
    		p.lineTo(halfwidth, -halflen);
    		p.lineTo(0, -(halflen+arrowLen));
    		p.lineTo(-halfwidth, -halflen);
    		p.lineTo(-halfwidth, halflen);
    		p.lineTo(0, 0);
    		p.close();
    		_arrowSymbolPath = p;
    	}
    	return _arrowSymbolPath;
    }

    private Paint getPredictedPathPaint()
    {
    	if (_predictedPathPaint == null)
    	{
    		_predictedPathPaint = new Paint();
    		_predictedPathPaint.setAntiAlias(true);
    		_predictedPathPaint.setStyle(Paint.Style.STROKE);
    		float density = DeviceContext.getDensityScaleFactor();
    		float lineWidth = 4 * density;
    		_predictedPathPaint.setStrokeWidth(lineWidth);
    		_predictedPathPaint.setColor(PREDICTED_PATH_COLOR);
    		
    		// Stamps the arrow every 12 pixels, starting 1 pixel in; TRANSLATE moves the stamp
    		// without turning it, so on the upward line drawn in drawCurrentLocation the arrows
    		// point up the screen.
    		PathDashPathEffect dpe = new PathDashPathEffect(makePathDash(), 12, 1, PathDashPathEffect.Style.TRANSLATE);    		
    		_predictedPathPaint.setPathEffect(dpe);
    	}
    	return _predictedPathPaint;
    }

    private Paint getPredictedArcPaint()
    {
    	if (_predictedArcPaint == null)
    	{
    		_predictedArcPaint = new Paint();
    		_predictedArcPaint.setAntiAlias(true);
    		_predictedArcPaint.setStyle(Paint.Style.FILL);
    		_predictedArcPaint.setColor(PREDICTED_ARC_COLOR);
    	}
    	return _predictedArcPaint;
    }

    /**
     * Half width of the wedge oval, 60 scaled by density and truncated; density 2 gives 120.
     */
    private int getOvalHalfWidth()
    {
    	if (_ovalHalfWidth == -1)
    	{
    		final float	dareaWidth = 60f;
    		_ovalHalfWidth = (int)(dareaWidth * DeviceContext.getDensityScaleFactor());
    	}
    	return _ovalHalfWidth;
    }

    /**
     * Half height of the wedge oval, 80 scaled by density; density 2 gives 160.
     */
    private int getOvalHalfHeight()
    {
    	if (_ovalHalfHeight == -1)
    	{
    		final float dareaHeight = 80f;
    		_ovalHalfHeight = (int)(dareaHeight * DeviceContext.getDensityScaleFactor());
    	}
    	return _ovalHalfHeight;
    }

    @Override
    public void drawCurrentLocation(MapDrawContext mdc, Matrix ctm, boolean drawPredictedPath)
    {
        CanvasPoint currLoc = mdc.getCurrLocationMerc();
        if (currLoc != null)
        {
            Canvas graphics = mdc.getCanvas();
        	CanvasPoint centerPoint = mdc.getMapCenterMerc(); // can't do much without these
            int screentlx = mdc.screentlx;
            int screently = mdc.screently;
            int screenbrx = mdc.screenbrx;
            int screenbry = mdc.screenbry;
            int centerX = (screentlx+screenbrx)/2;
            int centerY = (screently+screenbry)/2;

            // map loc coordinates with respect to center Mercator pos
            
            int relativeX = currLoc.X-centerPoint.X+centerX;
            int relativeY = currLoc.Y-centerPoint.Y+centerY;

            // Within 5 pixels of the center on both axes, e.g. (243, 398) against (240, 400), the
            // point is left as is.
            if (Math.abs(relativeX-centerX) > CENTER_DIST_EPSA || Math.abs(relativeY-centerY) > CENTER_DIST_EPSA)
            {
                /* current loc is not near the center of the screen */
                if (ctm != null)
                {
                    /* rotate the current loc coordinates about the center */
                    _tmpTwoFloats[0] = relativeX;
                    _tmpTwoFloats[1] = relativeY;
                    ctm.mapPoints(_tmpTwoFloats);
                    relativeX = (int)_tmpTwoFloats[0];
                    relativeY = (int)_tmpTwoFloats[1];
                }
            }

            /* draw the bitmap and the line now */
            drawMyLocation(graphics, relativeX, relativeY);

			if (drawPredictedPath)
			{
				if (_ovalForPredictedPathArc == null)
				{
					_ovalForPredictedPathArc = new RectF();
				}
				int ovalHalfWidth = getOvalHalfWidth();
				int ovalHalfHeight = getOvalHalfHeight();
				
				// The oval is centered on the location, so the wedge's radius is the half width
				// sideways and the half height upward.
				_ovalForPredictedPathArc.left = relativeX-ovalHalfWidth;
				_ovalForPredictedPathArc.bottom = relativeY+ovalHalfHeight;
				_ovalForPredictedPathArc.right = relativeX+ovalHalfWidth;
				_ovalForPredictedPathArc.top = relativeY-ovalHalfHeight;

				Paint arcPaint = getPredictedArcPaint();

				// Android angles run clockwise from the positive x axis with y pointing down, so
				// the 90-degree sweep from 225 to 315 is a filled wedge centered straight up.
				graphics.drawArc(_ovalForPredictedPathArc, 225f, 90f, true, arcPaint);
				Paint paint = getPredictedPathPaint();
				int xto = relativeX;
				// The dashed line is twice the oval half height, so it reaches past the wedge;
				// with density 1 it is 160 pixels long.
				int heightProjectedLine = ovalHalfHeight<<1;
				int yto = relativeY - heightProjectedLine;
				graphics.drawLine(relativeX, relativeY, xto, yto, paint);
			}
        }
    }

    @Override
	public void drawMapUsingExistingTiles(MapDrawContext mdc) {}

	@Override
	public void setState(int state) {}

	/**
	 * Shifts the map center by the given Mercator pixel deltas and stores, in order, the
	 * normalized y, the exponential term, its arctangent and the resulting latitude in exprs4;
	 * exprs4 needs at least four entries and is left untouched when there is no map center.
	 */
	public void getSubExprsForLogging(MapDrawContext mdc, int deltaX,
			int deltaY, double[] exprs4) {
		if (mdc.getMapCenter() != null)
		{
			// Get the geocoded grid position of the map center.

			final WGS84Position mapCenterPos = mdc.getMapCenter().getAsWGS84Position();

			// Get the mercator coordinates of the map center.

			CanvasPoint mapCenterMercatorPos = ProjectionUtil.toCanvasPoint(mapCenterPos.getLatitude(), mapCenterPos.getLongitude(), mdc.getZoomLevel());

	        mapCenterMercatorPos.Y += deltaY;
	        mapCenterMercatorPos.X += deltaX;

	        // Now find the lat and long that corresponds to this.

	        int zoomLevel = mdc.getZoomLevel();

			// Map height in pixels at this zoom; zoom 3 gives 8 * 512 = 4096, so y is a 0..1
			// fraction of it.
			double two_n = (1 << zoomLevel)*512;
			double y = (mapCenterMercatorPos.Y)/two_n;

			double expexpr = Float11.exp(-(y-0.5)*2*Math.PI);
			double atanexpr = Float11.atan(expexpr);
			double lat = (114.59155902616465)*(atanexpr-Math.PI/4);

exprs4[0] = y;
exprs4[1] = expexpr; 
exprs4[2] = atanexpr;
exprs4[3] = lat;
		}
	}

	/**
	 * Returns null when there is no map center; otherwise the center moved by the deltas in
	 * Mercator pixels at the current zoom.
	 */
	@Override
	public GridPosition getCenterPositionWith2DMovement(MapDrawContext mdc,
			int deltaX, int deltaY) {
		GridPosition gp = null;

		// NOTE: Strictly speaking, we should do this as a distance on the
		// earth's surface.  However, it is easiest to do this as a 2D
		// translation in mercator coordinates.  This will distort the
		// distance.
		//
		if (mdc.getMapCenter() != null)
		{
			// Get the geocoded grid position of the map center.

			final WGS84Position mapCenterPos = mdc.getMapCenter().getAsWGS84Position();

			// Get the mercator coordinates of the map center.

			CanvasPoint mapCenterMercatorPos = ProjectionUtil.toCanvasPoint(mapCenterPos.getLatitude(), mapCenterPos.getLongitude(), mdc.getZoomLevel());

	        mapCenterMercatorPos.Y += deltaY;
	        mapCenterMercatorPos.X += deltaX;

	        // Now find the lat and long that corresponds to this.

	        int zoomLevel = mdc.getZoomLevel();
	        gp = ProjectionUtil.toGridPosition(mapCenterMercatorPos, zoomLevel);
		}

        return gp;
	}
	
	@Override
	public GridPosition getCenterPositionWhenMoving(MapDrawContext mdc, int direction, int dPixels) {
		GridPosition gp = null;

		// NOTE: Strictly speaking, we should do this as a distance on the
		// earth's surface.  However, it is easiest to do this as a 2D
		// translation in mercator coordinates.  This will distort the
		// distance near the edges.
		//
		if (mdc.getMapCenter() != null)
		{
			// Get the geocoded grid position of the map center.

			final WGS84Position mapCenterPos = mdc.getMapCenter().getAsWGS84Position();

			// Get the mercator coordinates of the map center.

			CanvasPoint mapCenterMercatorPos = ProjectionUtil.toCanvasPoint(mapCenterPos.getLatitude(), mapCenterPos.getLongitude(), mdc.getZoomLevel());

			// Direction codes: 1 moves up (Y decreases), 2 down, 4 right, 8 left. Any other code
			// leaves the point unchanged, so the result is the center's own position. Direction 4
			// with dPixels 50 moves X from 1000 to 1050.
			switch (direction)
			{
				case 1:
					mapCenterMercatorPos.Y -= dPixels;
					break;
				case 2:
					mapCenterMercatorPos.Y += dPixels;
					break;
				case 4:
					mapCenterMercatorPos.X += dPixels;
					break;
				case 8:
					mapCenterMercatorPos.X -= dPixels;
					break;
				default:
					break;
			}
							

	        // Now find the lat and long that corresponds to this.

	        int zoomLevel = mdc.getZoomLevel();
	        gp = ProjectionUtil.toGridPosition(mapCenterMercatorPos, zoomLevel);
		}

        return gp;
	}
	
	@Override
	public double getPixelSize(MapDrawContext mdc) {
		// With no map center the size is computed at latitude and longitude zero.
		double centerLat = 0.0;
		double centerLng = 0.0;
		if (mdc.getMapCenter() != null)
		{
			// Get the geocoded grid position of the map center.

			final WGS84Position mapCenterPos = mdc.getMapCenter().getAsWGS84Position();
			centerLat = mapCenterPos.getLatitude();
			centerLng = mapCenterPos.getLongitude();
		}
		int zoom = mdc.getZoomLevel();
		double smhd = ProjectionUtil.pixelSize(centerLat, centerLng, zoom);
		return smhd;
	}

	/**
	 * Applies the same center offset as pixelCoordsToGridPosition in the opposite direction; it
	 * reads getMapCenterMerc with no null check.
	 */
	@Override
	public CanvasPoint convertPositionToScreen(MapDrawContext mdc,
			GridPosition gp) {
        CanvasPoint centerPoint = mdc.getMapCenterMerc(); // can't do much without these
        
        WGS84Position unMDPt = gp.getAsWGS84Position(); // we want mercator coordinates for this
        CanvasPoint canvasPoint = ProjectionUtil.toCanvasPoint(unMDPt.getLatitude(), unMDPt.getLongitude(), mdc.getZoomLevel());
        
        int screentlx = mdc.screentlx;
        int screently = mdc.screently;
        int screenbrx = mdc.screenbrx;
        int screenbry = mdc.screenbry;
        final int centerX = (screentlx+screenbrx)/2;
        final int centerY = (screently+screenbry)/2;

        // map coordinates with respect to center Mercator pos
        
        int relativeX = canvasPoint.X-centerPoint.X+centerX;
        int relativeY = canvasPoint.Y-centerPoint.Y+centerY;

        return new CanvasPoint(relativeX, relativeY);
	}

	/**
	 * Has no body; calling it draws nothing.
	 */
	private void drawCircleWithDashes(Canvas g, int cx, int cy,
			int radius, int delta) {
	}

	private void drawFilledCircle(Canvas g, int cx, int cy,
			int radius, int color) {
	}

    /**
     * Asks the tile provider for the marker only while the cache is null, so a null answer is
     * retried on the next call; the cache is static and shared by all instances.
     */
    private Bitmap getMylocationBitmap()
    {
    	if (_mylocBitmap == null)
    	{
    		_mylocBitmap = tileDownloader.getMylocationBitmap();
    		if (_mylocBitmap != null)
    		{
    			_mylocWidth = _mylocBitmap.getWidth();
    			_mylocHeight = _mylocBitmap.getHeight();
    		}
    	}
    	return _mylocBitmap;
    }

    private void drawMyLocation(Canvas g, int cx, int cy)
    {
        /* draw the bitmap horizontally centered with its bottom edge at the current loc point */
    	Bitmap mylocBitmap = getMylocationBitmap();
    	if (mylocBitmap != null)
    	{
    		// Places the bitmap's bottom edge at the point, centered horizontally; a 20 x 30
    		// bitmap at (240, 400) is drawn from (230, 370).
    		int cydraw = cy-_mylocHeight;
    		int cxdraw = cx-_mylocWidth/2;
    		g.drawBitmap(mylocBitmap, cxdraw, cydraw, _paint);
    	}
    }

    /**
     * Draws a concentric circle and a filled bubble labelled "blah" at the screen center, creating
     * each paint and the bubble path on first use and reusing them.
     */
    public void drawMapTest(MapDrawContext mdc)
    {
    	Canvas graphics = mdc.getCanvas();
        int screentlx = mdc.screentlx;
        int screently = mdc.screently;
        int screenbrx = mdc.screenbrx;
        int screenbry = mdc.screenbry;
        int centerX = (screentlx+screenbrx)/2;
        int centerY = (screently+screenbry)/2;

    	// Compute the center position for the circles
    	int xcent = centerX;
    	int ycent = centerY;

    	if (_circlePaint == null)
    	{
    		_circlePaint = new Paint();
    		_circlePaint.setAntiAlias(true);
    	}

    	drawConcentricCircle(graphics, xcent, ycent, _circlePaint);

    	if (_bubblePaint == null)
    	{
    		_bubblePaint = new Paint();
    		_bubblePaint.setAntiAlias(true);
    		_bubblePaint.setColor(BUBBLE_BACKGROUND_COLOR);
    		_bubblePaint.setStyle(Paint.Style.FILL);
    	}

    	if (_bubbleBoundaryPaint == null)
    	{
    		_bubbleBoundaryPaint = new Paint();
    		_bubbleBoundaryPaint.setColor(Color.BLACK);
    		_bubbleBoundaryPaint.setStyle(Paint.Style.STROKE);
    		_bubbleBoundaryPaint.setStrokeWidth(1.0f);
    		_bubbleBoundaryPaint.setAntiAlias(true);
    	}

    	if (_bubblePath == null)
    	{
    		_bubblePath = new Path();
    	}

    	if (_textPaint == null)
    	{
    		_textPaint = new Paint();
    		_textPaint.setColor(Color.BLACK);
    		_textPaint.setAntiAlias(true);
    		_textPaint.setTextAlign(Paint.Align.LEFT);
    		
    		_textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    	}
    	drawFilledBubble(graphics, xcent, ycent, "blah", _bubblePath, _bubblePaint, _bubbleBoundaryPaint, _textPaint);
    }

	@Override
	public GridPosition pixelCoordsToGridPosition(MapDrawContext mdc,
			int xscreen, int yscreen) {
        CanvasPoint centerPoint = mdc.getMapCenterMerc(); // can't do much without these
        int screentlx = mdc.screentlx;
        int screently = mdc.screently;
        int screenbrx = mdc.screenbrx;
        int screenbry = mdc.screenbry;
        final int centerX = (screentlx+screenbrx)/2;
        final int centerY = (screently+screenbry)/2;

        // map coordinates with respect to center Mercator pos
        
        final int mercX = centerPoint.X+xscreen-centerX;
        final int mercY = centerPoint.Y+yscreen-centerY;
        CanvasPoint mercPt = new CanvasPoint(mercX, mercY);
        
        // Now convert mercPt (which is in mercator coordinates for the
        // zoom level) into a lat/long/height
        WGS84Position gridPos = ProjectionUtil.toGridPosition(mercPt, mdc.zoomLevel);
        return gridPos;
	}
	
    @Override
	public boolean isCenterTileAvailableAtLowerZoom(MapDrawContext mdc) {
    	// False when there is no tile provider.
    	boolean ok = false;
    	if (tileDownloader != null)
    	{
            boolean unavailableTilesOk = getUnavailableTilesOk();
    		// Below opacity 244 the answer is true without asking the tile provider.
    		if (!unavailableTilesOk)
    		{
    			ok = true;
    		}
    		else
    		{
    			ok = tileDownloader.isCenterTileAvailableAtLowerZoom(mdc);
    		}
    	}
		return ok;
	}

    @Override
	public void setTileIntervals(TileIntervals tileIntervals)
    {
		// Pass the tile intervals on to the tile downloader.
		if (tileDownloader != null)
		{
			// Without a tile provider the intervals are ignored.
			tileDownloader.setTileIntervals(tileIntervals);
		}
	}

	/**
	 * Decides whether a tile can currently be downloaded or not
	 * based on the opacity.
	 * 
	 * @return true if the tile can be downloaded
	 * 		   false if the tile should not be downloaded
	 */
	private boolean getUnavailableTilesOk() {
        // With the default opacity of 255 this is true; after setOpacity(200) it is false.
        boolean unavailableTilesOk = (this._opacity >= 244);
		return unavailableTilesOk;
	}

	@Override
	public void setOpacity(int opacityIn0to255) {
		// Values outside 0..255 are ignored and leave both the opacity and the paint alpha
		// unchanged.
		if (opacityIn0to255 >= 0 && opacityIn0to255 <= 255)
		{
			_opacity = opacityIn0to255;
			_paint.setAlpha(opacityIn0to255);
		}
	}
}
