/*
 * Renders map overlays on an Android Canvas and hit-tests screen taps against them. The overlays
 * are point trails, edge trails, point-of-interest markers, editable and augmented routes, text
 * bubbles and labels, centre cross hairs and icons. Every drawing and hit-test method converts
 * stored integer coordinates the same way. It shifts them by the difference between the current
 * zoom and the zoom the data was stored at, then offsets them so the map centre lands on the
 * screen centre. Points outside the screen rectangle are skipped. Paints, a path and a dash effect
 * are created lazily and cached in instance fields, so several draw calls share and recolour the
 * same Paint objects.
 */
package milator.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Point;

import java.util.Enumeration;
import java.util.Vector;

import milator.grid.WGS84Position;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.storage.DeviceContext;
import milator.storage.TrackStorePreferences;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.EditableRoute;
import milator.tracker.UniqueTrack;
import milator.util.BearingUtil;
import milator.util.FloatVector;
import milator.util.IntVector;
import milator.util.MathUtil;
import milator.view.MapViewParams;

/**
 * Holds the shared rendering and hit-testing logic for MapProvider; a subclass inherits all of it.
 * The instance fields are caches of paints and of density-scaled lengths that are reused across
 * calls.
 */
public abstract class AbstractMapProvider implements MapProvider {

    /**
     * Outer ring radius, in pixels and not density scaled, of the highlighted POI marker drawn by
     * drawBiggerFlashyConcentricCirlce.
     */
    private static final short BIGGER_OUTER_RADIUS = 9;
    private static final short BIGGER_OUTER_DIA = BIGGER_OUTER_RADIUS * 2;
    private static final int BIGGER_OUTER_COLOR = 0xFFCD3700;
    /**
     * Radii of the normal POI marker; OUTER_RADIUS also sets how far above a POI its bubble tip is
     * placed, so the tip touches the top of the ring.
     */
    private static final short INNER_RADIUS = 3;
    private static final short OUTER_RADIUS = 6; 
    private static final short INNER_DIA = INNER_RADIUS * 2;
    private static final short OUTER_DIA = OUTER_RADIUS * 2;
    private static final int INNER_COLOR = 0xFFFFFFFF;
    private static final int OUTER_COLOR = 0xFF330000;
    /**
     * Caps how many candidates inside the tap box are examined before a hit-test search stops
     * early.
     */
    private static final short MAX_NUM_POINTS_TO_RESOLVE = 4;
    /**
     * Width and height of the square tap box, centred on the tap point, that a marker must fall
     * inside to count as hit.
     */
    private static final short CENTER_RECTANGLE_WIDTH = 32;
    private static final short CENTER_RECTANGLE_HEIGHT = 32;
    private static final short HALF_CENTER_RECTANGLE_WIDTH = CENTER_RECTANGLE_WIDTH / 2;
    private static final short HALF_CENTER_RECTANGLE_HEIGHT = CENTER_RECTANGLE_HEIGHT / 2;
    private static final int CURRENT_LOC_CIRCLE_RADIUS = 7;
    /**
     * Base radius of the centre cross-hair circle; it is multiplied by the density factor on first
     * use and then cached.
     */
    private static final int MAP_CENTER_CIRCLE_RADIYS = 5;
    /**
     * Base length of the part of each cross-hair tick that lies inside the circle, and of the
     * outer part for short cross hairs; it is density scaled on first use.
     */
    private static final int LINE_DELTA = 2;

    /**
     * Radius of each dot drawn for a point trail.
     */
    private static int MIN_RADIUS = 2;
    /**
     * Padding between the bubble text and the bubble edge on every side; the bubble is at least
     * twice the triangle size in each dimension.
     */
    private static int BUBBLE_MARGIN = 10;
    private static int TRIANGLE_HEIGHT = 10;
    private static int TRIANGLE_WIDTH = 10;

    /**
     * Public and mutable, but it is read only when _bubblePaint is first created, so a later
     * change does not recolour an instance that has already drawn a bubble.
     */
    public static int BUBBLE_BACKGROUND_COLOR = 0xFFE0FFFF;

    /**
     * Total padding added to the text width and height of a marker label; HALF_MARGIN_LENGTH is
     * computed once, at class initialisation, from this value (4 gives 2).
     */
    private static int TOTAL_MARGIN_LENGTH = 4;

    private static int HALF_MARGIN_LENGTH = (TOTAL_MARGIN_LENGTH / 2);

    /**
     * Scratch buffer for one point passed to Matrix.mapPoints; it is static, so all instances
     * share it.
     */
    private static float _tmpTwoFloats[] = new float[2];

    /**
     * -1 marks a density-scaled length that has not been computed yet; each of these three fields
     * is filled the first time its getter runs and never recomputed.
     */
    private int _centerCircleRadius = -1;

    private int _inwardsDelta = -1;
    private int _outwardsLongerDelta = -1;

    /**
     * Created on the first point-trail draw and recoloured on every call.
     */
    private Paint _trailPaint = null;

    /**
     * Stroke paint for the centre cross hairs, one density-scaled pixel wide, set up in the
     * constructor.
     */
    protected Paint _thinBoundaryPaint = new Paint();


    /**
     * Reads the density factor once here, so the cross-hair stroke width is fixed for the life of
     * the instance.
     */
    public AbstractMapProvider() {

        _thinBoundaryPaint.setColor(0xFF000000);
        _thinBoundaryPaint.setStyle(Paint.Style.STROKE);
        _thinBoundaryPaint.setStrokeWidth(1 * DeviceContext.getDensityScaleFactor());
        _thinBoundaryPaint.setAntiAlias(true);

    }


    /**
     * Draws each track point of the trail as a small dot after mapping it into screen coordinates.
     * Points outside the screen rectangle are skipped, and a null trail draws nothing. Any
     * exception raised while iterating stops the drawing silently, because the catch block below
     * ignores it.
     */
    @Override
    public void drawTrail(MapDrawContext mdc,
    					  MapViewParams     viewParams,
                          UniqueTrack       trail, 
                          int               color)
    {
        Canvas g = mdc.getCanvas();

        // The paint is shared across calls, so the colour must be set on every call rather than
        // only at creation.
        if (_trailPaint == null)
            _trailPaint = new Paint();

        _trailPaint.setColor(color);

        if (trail != null)
        {
            try
            {

                // The map centre is already in current-zoom pixel space, so only the stored points
                // need shifting.
                CanvasPoint center = (CanvasPoint) mdc.getMapCenterMerc();

                int		centerX = (int)center.X;
                int		centerY = (int)center.Y;

                int		screentlx = mdc.screentlx;
                int      screently = mdc.screently;

                int      screenbrx = mdc.screenbrx;

                int      screenbry = mdc.screenbry;

                // Center of the screen
                int		screencenterX = ((int)(screentlx + screenbrx)) / 2;
                int   	screencenterY = ((int)(screently + screenbry)) / 2;


                int currZoom = mdc.getZoomLevel();

                // Each zoom step doubles the pixel scale, so a point stored at zoom minZoom is
                // scaled by 2 to the power of the difference. For example, a trail stored at zoom
                // 10 and shown at zoom 12 uses a left shift of 2.
                int minZoom = trail.getZoom();
                int shiftAmount = currZoom - minZoom;

                boolean leftShift = true;
                // When the view is zoomed out below the stored zoom, the magnitude is kept and the
                // direction is flipped to a right shift, which halves the value per step.
                if (shiftAmount < 0) 
                {
                    shiftAmount = - shiftAmount;
                    leftShift = false;
                }

                int RADIUS = (int)MIN_RADIUS;

                // merc within the view?

                Enumeration iter = trail.getTrackPointsEnumeration();
                while (iter.hasMoreElements())
                {
                    CanvasPoint pt = (CanvasPoint) iter.nextElement();

                    int shiftedX;
                    // Example: pt.X 1000 shifted left by 2 gives 4000. With centerX 4100 and a
                    // screen from 0 to 480 (screencenterX 240), relX is 4000 - 4100 + 240 = 140,
                    // which lies on screen.
                    if (leftShift)
                        shiftedX = ((int)pt.X) << shiftAmount;
                    else
                        shiftedX = ((int)pt.X) >> shiftAmount;

                    int relX = shiftedX - centerX + screencenterX;

                    // The X test is made before Y is computed, so off-screen points cost only one
                    // shift.
                    if (relX < screentlx || relX >= screenbrx)
                        continue;

                    int shiftedY;
                    if (leftShift)
                        shiftedY = ((int)pt.Y) << shiftAmount;
                    else
                        shiftedY = ((int)pt.Y) >> shiftAmount;
                    int relY = shiftedY - centerY + screencenterY;


                    if (relY < screently || relY >= screenbry)
                        continue;

                    // _trailPaint keeps the default Paint style unless it is changed elsewhere, so
                    // each dot is drawn with whatever fill style the paint has.
                    g.drawCircle (relX, relY, RADIUS, _trailPaint);
                }

            }
            catch (Exception e) {}
        }
    }

    /**
     * Draws the standard POI marker, an outer disc with a smaller inner disc on top, and returns
     * the y of the top of the outer disc. Callers use that y as the anchor for a bubble. The
     * passed paint is left set to the inner colour.
     */
    public final static int drawConcentricCircle (Canvas g, 
    											  int xcenter,
                                                  int ycenter,
                                                  Paint circlePaint) {
        // The outer disc must be drawn first; the inner disc then paints over its middle to form
        // the ring look.
        circlePaint.setColor(OUTER_COLOR);
        g.drawCircle (xcenter, ycenter, (float)OUTER_RADIUS, circlePaint);

        circlePaint.setColor(INNER_COLOR);

        g.drawCircle (xcenter, ycenter, (float)INNER_RADIUS, circlePaint);
        // Example: ycenter 200 returns 194, the top edge of the 6-pixel outer circle.
        return (ycenter - OUTER_RADIUS);
    }

    /**
     * Same as drawConcentricCircle but with caller-chosen colours and radii; it returns ycenter
     * minus outerRadius and leaves the paint set to innerColor.
     */
    public final static int drawCustomConcentricCircle (Canvas g, 
    												    int xcenter,
                                                        int ycenter,
                                                        Paint circlePaint,
                                                        int outerColor,
                                                        int innerColor,
                                                        int outerRadius,
                                                        int innerRadius) {
        circlePaint.setColor(outerColor);

        g.drawCircle (xcenter, ycenter, (float)outerRadius, circlePaint);

        circlePaint.setColor(innerColor);

        g.drawCircle (xcenter, ycenter, (float)innerRadius, circlePaint);

        return (ycenter - outerRadius);
    }

    /**
     * Draws the highlighted POI marker: a larger outer disc of radius 9 around the normal inner
     * disc.
     */
    private final static int drawBiggerFlashyConcentricCirlce (Canvas g, 
    														   int xcenter,
                                                               int ycenter,
                                                               Paint circlePaint)
    {


        return drawCustomConcentricCircle (g, xcenter, ycenter, circlePaint,
                                           BIGGER_OUTER_COLOR,
                                           INNER_COLOR,
                                           BIGGER_OUTER_RADIUS,
                                           INNER_RADIUS);

    }

    /**
     * Draws a speech-bubble shape with its tip at (xbase, ybase) and the text centred inside. The
     * rectangle sits TRIANGLE_HEIGHT above the tip. The caller's Path is reused, and it is filled
     * with bubblePaint and then outlined with boundaryPaint.
     */
    static public void drawFilledBubble (Canvas   g, 
                                         int      xbase,
                                         int      ybase,
                                         String   text,
                                         Path     path,
                                         Paint    bubblePaint,
                                         Paint    boundaryPaint,
                                         Paint    textPaint)
    {

        // The path is shared between calls, so old contours must be cleared or the previous bubble
        // would be redrawn too.
        path.reset();

        int len = text.length();
        // The float width is truncated and then 1 is added, so the bubble is never narrower than
        // the measured text.
        int textLength = (int)textPaint.measureText(text, 0, len) + 1;
        
        int fontHeight = (int)textPaint.getTextSize() + 1;


        int width = textLength + BUBBLE_MARGIN + BUBBLE_MARGIN;
        // Example: text measuring 59.4 gives textLength 60 and width 80; very short text still
        // gets at least 20 so the triangle fits under the body.
        width = Math.max(width, (TRIANGLE_WIDTH << 1));

        int height = fontHeight + BUBBLE_MARGIN + BUBBLE_MARGIN;
        height = Math.max(height, (TRIANGLE_HEIGHT << 1));


        // Seven vertices traced from the tip: up-left to the triangle base, out to the left body
        // edge, up, across the top, down, and back in to the triangle base. With width 80 and
        // height 37, the body spans xbase-40 to xbase+40 and ybase-47 to ybase-10.
        int xpts[] = {
                xbase,
                xbase - TRIANGLE_WIDTH/2,
                xbase - width/2,
                xbase - width/2,
                width/2 + xbase,
                width/2 + xbase,
                TRIANGLE_WIDTH/2 + xbase,
        };
        int ypts[] = {
                ybase,
                ybase - TRIANGLE_HEIGHT,
                ybase - TRIANGLE_HEIGHT,
                ybase - TRIANGLE_HEIGHT - height,
                ybase - TRIANGLE_HEIGHT - height,
                ybase - TRIANGLE_HEIGHT,
                ybase - TRIANGLE_HEIGHT
        };

        int numPts = xpts.length;

        path.moveTo ((xpts[0]), (ypts[0]));

        for (int ii=1; ii<numPts; ++ii)
        {
            path.lineTo ((xpts[ii]), (ypts[ii]));

        }
        // Returning to the tip closes the outline so the stroke pass draws the last segment.
        path.lineTo ((xpts[0]), (ypts[0]));

        // The fill is drawn before the stroke so the outline stays visible on top of the
        // background.
        g.drawPath(path, bubblePaint);

        g.drawPath(path, boundaryPaint);

        // The text paint is left-aligned, so the start x is moved left by half the text width to
        // centre it. The baseline sits BUBBLE_MARGIN above the body's bottom edge, for example
        // ybase - 20.
        int xtext = xbase - (textLength / 2);
        int ytext = ybase - TRIANGLE_HEIGHT - BUBBLE_MARGIN;

        g.drawText(text, xtext, ytext, textPaint);

    }

    /**
     * Shared POI drawing state created by initPoiPaints. drawPoiBubble and the node circles of
     * drawEditableRoutePath use these fields without creating them, so initPoiPaints must have run
     * first.
     */
    protected Paint _circlePaint = null;
    protected Paint _bubblePaint = null;
    protected Paint _bubbleBoundaryPaint = null;
    protected Paint _textPaint = null;
    protected Path _bubblePath = null;

    /**
     * Creates each POI paint and the bubble path at most once; a field that is already set is left
     * untouched, even if it was assigned elsewhere.
     */
    private void initPoiPaints()
    {
        if (_circlePaint == null)
        {
            _circlePaint = new Paint();

            _circlePaint.setAntiAlias(true);
        }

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

            _bubbleBoundaryPaint.setColor(0xFF000000);
            _bubbleBoundaryPaint.setStyle(Paint.Style.STROKE);
            _bubbleBoundaryPaint.setStrokeWidth(1);
            _bubbleBoundaryPaint.setAntiAlias(true);
        }

        if (_bubblePath == null)
        {
            _bubblePath = new Path();

        }

        if (_textPaint == null)
        {
            _textPaint = new Paint();

            _textPaint.setColor(0xFF000000);
            _textPaint.setAntiAlias(true);
            _textPaint.setTextAlign( Paint.Align.LEFT );

            _textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            
            // The current text size is multiplied by the density factor once, at creation. For
            // example, a size of 12 with a factor of 1.5 becomes 18.
            float myTextSize = _textPaint.getTextSize();

            _textPaint.setTextSize(myTextSize * DeviceContext.getDensityScaleFactor());

        }


    }

    /**
     * Maps each POI in the inclusive index range to the screen and draws a ring for it. The POI at
     * indexToHighlight gets the larger ring, and -1 highlights nothing. POIs off screen are
     * skipped, and the whole collection uses its own stored zoom for the shift.
     */
    @Override
    public void drawPoiCollection(final MapDrawContext mdc,
                                  final PoiCollection poiCollection,
                                  final int startIndex,
                                  final int endIndex,
                                  final int indexToHighlight) {
        
        initPoiPaints();

        Canvas g = mdc.getCanvas();

        CanvasPoint center = (CanvasPoint) mdc.getMapCenterMerc();

        int centerX = (int)center.X;
        int centerY = (int)center.Y;
        
        int screentlx = mdc.screentlx;
        int screently = mdc.screently;

        int screenbrx = mdc.screenbrx;
        int screenbry = mdc.screenbry;

        // Center of the screen
        int screencenterX = (screentlx + screenbrx) / 2;
        int screencenterY = (screently + screenbry) / 2;

        int currZoom = mdc.getZoomLevel();

        int poiZoom = poiCollection.getZoom();
        int shiftAmount = currZoom - poiZoom;

        boolean leftShift = true;
        if (shiftAmount < 0) 
        {
            shiftAmount = - shiftAmount;
            leftShift = false;
        }

        poiCollection.getSize();

        // Both ends are inclusive; callers pass size - 1 as endIndex, so an empty collection gives
        // -1 and the loop body never runs.
        for (int i = startIndex; i <= endIndex; ++i)
        {
            Poi poi = (Poi) poiCollection.elementAt(i);


            int x = poi.getX();
            int shiftedX;
            if (leftShift)
                shiftedX = x << shiftAmount;
            else
                shiftedX = x >> shiftAmount;

            int relX = shiftedX - centerX + screencenterX;

            if (relX < screentlx || relX >= screenbrx)
                continue;


            int y = poi.getY();
            int shiftedY;
            if (leftShift)
                shiftedY = y << shiftAmount;
            else
                shiftedY = y >> shiftAmount;

            int relY = shiftedY - centerY + screencenterY;

            if (relY < screently || relY >= screenbry)
                continue;

            // Only an on-screen POI can be highlighted, because off-screen ones were already
            // skipped above.
            if (i != indexToHighlight)
                drawConcentricCircle(g, relX, relY, _circlePaint);
            else
                drawBiggerFlashyConcentricCirlce(g, relX, relY, _circlePaint);
        }

    }
    /**
     * Draws the POI collection chosen by mode. Mode 1 limits drawing to the start and end window
     * held by poiInfo; every other mode draws the whole collection with no highlight.
     */
    @Override
    public void drawPois(PoiDrawInfo poiInfo, MapDrawContext mdc, short mode)
    {
        PoiCollection poiCollection = poiInfo.getPoisForMode(mode);

        int startIndex = 0;
        int endIndex = poiCollection.getSize() - 1;

        // For mode 1, a window starting below 0 or ending past the last element makes the method
        // return without drawing anything.
        if (mode == 1)
        {
            startIndex = poiInfo.getStartIndex();
            endIndex = poiInfo.getEndIndex();
            
            if (startIndex < 0 || endIndex >= poiCollection.getSize())
                return;
        }

        drawPoiCollection (mdc, poiCollection, startIndex, endIndex, -1);

        return;
    }

    /**
     * Returns the index of the on-screen POI closest to the tap, or -1 when none falls in the tap
     * box. Closeness is the Manhattan distance in screen pixels. The search stops after
     * MAX_NUM_POINTS_TO_RESOLVE POIs inside the box, so the result is the nearest among the first
     * ones found in index order.
     */
    private int findPointInCollectionToBubble (MapDrawContext mdc,
                                               PoiCollection poiCollection, 
                                               int           xclick,
                                               int           yclick,
                                               int           startIndex,
                                               int           endIndex)
    {
        CanvasPoint center = (CanvasPoint) mdc.getMapCenterMerc();


        int centerX = (int)center.X;
        int centerY = (int)center.Y;

        int screentlx = mdc.screentlx;
        int screently = mdc.screently;

        int screenbrx = mdc.screenbrx;

        int screenbry = mdc.screenbry;

        // Center of the screen
        int screencenterX = (screentlx + screenbrx) / 2;
        int screencenterY = (screently + screenbry) / 2;

        int currZoom = mdc.getZoomLevel();

        int poiZoom = poiCollection.getZoom();
        int shiftAmount = currZoom - poiZoom;
        boolean leftShift = true;
        if (shiftAmount < 0) 
        {
            shiftAmount = - shiftAmount;
            leftShift = false;
        }

        poiCollection.getSize();

        // Top-left corner of the 32 by 32 tap box, placed so the box is centred on the tap point.
        int xrectToSearch = xclick - HALF_CENTER_RECTANGLE_WIDTH;
        int yrectToSearch = yclick - HALF_CENTER_RECTANGLE_HEIGHT;

        int numAtCenter = 0;
        // Search for a point which can be bubbled around the click point

        int viewHeight = Math.abs(screenbry - screently);
        int viewWidth = Math.abs(screenbrx - screentlx);

        // The starting distance exceeds any Manhattan distance between two on-screen points, so
        // the first candidate in the box always becomes the minimum.
        int currMinDistance = viewHeight + viewWidth + 10;


        int minIndex = -1;

        for (int i = startIndex; i <= endIndex; ++i)
        {
            Poi poi = (Poi)poiCollection.elementAt(i);

            int x = poi.getX();
            int shiftedX;
            if (leftShift)
                shiftedX = x << shiftAmount;
            else
                shiftedX = x >> shiftAmount;

            int relX = shiftedX - centerX + screencenterX;

            if (relX < screentlx || relX >= screenbrx)
                continue;

            int y = poi.getY();
            int shiftedY;
            if (leftShift)
                shiftedY = y << shiftAmount;
            else
                shiftedY = y >> shiftAmount;


            int relY = shiftedY - centerY + screencenterY;

            if (relY < screently || relY >= screenbry)
                continue;

            // relX, relY - poi position on the canvas

            boolean atCenter = MathUtil.getPointInRectangle(xrectToSearch, 
                yrectToSearch, 
                CENTER_RECTANGLE_WIDTH, 
                CENTER_RECTANGLE_HEIGHT, 
                relX,
                relY);

            if (atCenter)
            {
                // Example: a tap at (100, 100) and a POI at (110, 95) give distance 10 + 5 = 15.
                int dist = Math.abs(xclick - relX) + Math.abs(yclick - relY);
                // With a strict less-than, ties keep the POI with the lower index.
                if (dist < currMinDistance)
                {
                    currMinDistance = dist;
                    minIndex = i;

                }
                ++numAtCenter;

                // Stopping at 4 candidates bounds the work in crowded areas, even though a nearer
                // POI later in the collection is then not examined.
                if (numAtCenter >= MAX_NUM_POINTS_TO_RESOLVE)
                {
                    break;
                }
            }
        }

        // -1 means no POI lay inside the tap box.
        return minIndex;
        
    }

    /**
     * Searches the whole collection; a null collection returns -1.
     */
    @Override
    public int findPointToBubble(MapDrawContext mdc, 
    	PoiCollection poiCollection, 
        int xclick, 
        int yclick)
    {
        int retIndex = -1;

        if (poiCollection == null)
            return retIndex;

        int startIndex = 0;
        int endIndex = poiCollection.getSize() - 1;

        return findPointInCollectionToBubble(mdc, poiCollection, xclick, yclick, startIndex, endIndex);
    }

    /**
     * Picks the collection by mode, as drawPois does, so the tap test covers the same POIs that
     * were drawn for that mode. A null collection or an out-of-range mode-1 window returns -1.
     */
    @Override
    public int findPointToBubble(MapDrawContext mdc, 
    	PoiDrawInfo poiDrawInfo,
        int mode,
        int xclick, 
        int yclick)
    {
        int retIndex = -1;

        PoiCollection poiCollection = poiDrawInfo.getPoisForMode(mode);

        if (poiCollection == null)
            return retIndex;

        int startIndex = 0;
        int endIndex = poiCollection.getSize() - 1;

        if (mode == 1)
        {
            startIndex = poiDrawInfo.getStartIndex();
            endIndex = poiDrawInfo.getEndIndex();
            
            if (startIndex < 0 || endIndex >= poiCollection.getSize())
                return retIndex;
        }

        return findPointInCollectionToBubble(mdc, poiCollection, xclick, yclick, startIndex, endIndex);
    }

    /**
     * Tests whether the current location marker lies inside the tap box centred on the tap point.
     * It returns false when there is no current location.
     */
    @Override
    public boolean isCurrentLocationClicked(MapDrawContext mdc, 
                                            int xclick, 
                                            int yclick)
    {
        CanvasPoint currLoc = (CanvasPoint) mdc.getCurrLocationMerc();

        boolean atCenter = false;

        if (currLoc != null)
        {

            int screentlx = mdc.screentlx;
            int screently = mdc.screently;

            int screenbrx = mdc.screenbrx;

            int screenbry = mdc.screenbry;

            // Center of the screen
            int screencenterX = (screentlx + screenbrx) / 2;
            int screencenterY = (screently + screenbry) / 2;

            CanvasPoint centerPoint = (CanvasPoint) mdc.getMapCenterMerc();

            // The current-location coordinates get no zoom shift, unlike the stored POIs; they are
            // offset from the map centre directly.
            int relativeX = (int)currLoc.X - (int)centerPoint.X + screencenterX;
            int relativeY = (int)currLoc.Y - (int)centerPoint.Y + screencenterY;



            int xrectToSearch = xclick - HALF_CENTER_RECTANGLE_WIDTH;
            int yrectToSearch = yclick - HALF_CENTER_RECTANGLE_HEIGHT;

            atCenter = MathUtil.getPointInRectangle(xrectToSearch, 
                yrectToSearch, 
                CENTER_RECTANGLE_WIDTH, 
                CENTER_RECTANGLE_HEIGHT, 
                (int)relativeX,
                (int)relativeY);


        }

        return atCenter;

        
    }

    /**
     * Draws a marker ring with a fixed prompt bubble at the screen position stored in
     * poiCreateInfo, only while its state is 1.
     */
    @Override
    public void paintPoiCreateInfo(MapDrawContext mdc, 
                                   PoiCreateInfo poiCreateInfo)
    {
        String bubbleText = "Click for New WayPoint";

        if (poiCreateInfo._state == 1)
        {
            Canvas graphics =  mdc.g;

            initPoiPaints();

            // The ring's top y becomes the bubble tip, so the bubble sits directly above the ring.
            int ytop = drawConcentricCircle(graphics, poiCreateInfo._xscreen, poiCreateInfo._yscreen, _circlePaint);

            drawFilledBubble (graphics, poiCreateInfo._xscreen, ytop, bubbleText, _bubblePath,
                _bubblePaint,
                _bubbleBoundaryPaint,
                _textPaint
            );
        }

    }

    /**
     * Draws a text label in a box centred on (xbase, ybase) and returns the box's top y. The box
     * is filled with bgPaint and then drawn again with textPaint, so how the second pass looks
     * depends on textPaint's style.
     */
    public static int drawMarker (Canvas   g, 
                                  String   text,
                                  int      xbase,
                                  int      ybase,
                                  Paint    textPaint,
                                  Paint    bgPaint)
    {


        int len = text.length();
        int textLength = (int)textPaint.measureText(text, 0, len) + 1;
        
        int fontHeight = (int)textPaint.getTextSize() + 1;


        // Example: textLength 40 and fontHeight 13 give a 44 by 17 box, halves 22 and 8, spanning
        // xbase-22 to xbase+22 and ybase-8 to ybase+8.
        int width = textLength + TOTAL_MARGIN_LENGTH;
        int height = fontHeight + TOTAL_MARGIN_LENGTH;

        int halfWidth = width / 2;
        int halfHeight = height / 2;


        int xleft = xbase - halfWidth;
        int ytop = ybase - halfHeight;

        int xright = xbase + halfWidth;
        int ybottom = ybase + halfHeight;

        g.drawRect(xleft, ytop, xright, ybottom, bgPaint);

        g.drawRect(xleft, ytop, xright, ybottom, textPaint);



        int xtext = xbase - (textLength / 2);
        // The baseline is placed half a font height below the centre, for example ybase + 6 when
        // fontHeight is 13.
        int ytext = ybase + (fontHeight / 2);

        g.drawText(text, xtext, ytext, textPaint);

        return ytop;

    }

    /**
     * Draws a label box whose top edge is near (xbase, ybase) and grows downwards, used for the
     * edge distance and bearing labels. It fills with bgPaint, outlines with boundaryPaint and
     * writes the text with textPaint.
     */
    public static int drawMarkerCenterTop (Canvas   g, 
                                  String   text,
                                  int      xbase,
                                  int      ybase,
                                  Paint    textPaint,
                                  Paint    bgPaint,
                                  Paint    boundaryPaint)
    {


        int len = text.length();
        int textLength = (int)textPaint.measureText(text, 0, len) + 1;
        
        int fontHeight = (int)textPaint.getTextSize() + 1;


        int width = textLength + TOTAL_MARGIN_LENGTH;
        int height = fontHeight + TOTAL_MARGIN_LENGTH;

        int halfWidth = width / 2;
        int halfHeight = height / 2;


        int xleft = xbase - halfWidth;
        // The top edge is HALF_MARGIN_LENGTH above ybase and the bottom is a full height below
        // ybase, so the text baseline at ybase + fontHeight falls inside the box.
        int ytop = ybase - HALF_MARGIN_LENGTH;

        int xright = xbase + halfWidth;
        int ybottom = ybase + height;

        g.drawRect(xleft, ytop, xright, ybottom, bgPaint);

        g.drawRect(xleft, ytop, xright, ybottom, boundaryPaint);



        int xtext = xbase - (textLength / 2);
        int ytext = ybase + fontHeight;

        g.drawText(text, xtext, ytext, textPaint);

        // This equals ytop, the y of the box's top edge.
        return ybase - HALF_MARGIN_LENGTH;

    }

    /*
    Draws a circle with cross hairs at the center of the map view.
     */
    @Override
    public void drawCenterCircle(MapDrawContext mdc, 
    							 boolean longerCrossHairs)
    {

        Canvas graphics =  mdc.getCanvas();
        
        int screentlx = mdc.screentlx;
        int screently = mdc.screently;

        int screenbrx = mdc.screenbrx;

        int screenbry = mdc.screenbry;

        int xcenter = (screentlx + screenbrx) / 2;
        int ycenter = (screently + screenbry) / 2;

        int circleRadius = getCenterCircleRadius();
        int inwardsDelta = getInwardsDelta();
        // Long cross hairs extend 40 density-scaled pixels beyond the circle; short ones extend
        // the same small length as their inner part.
        int outwardsDelta = getOutwardsDelta(longerCrossHairs);

        drawCircleWithDashes(graphics, xcenter, ycenter, 
            circleRadius, inwardsDelta, outwardsDelta);

    }
    
    /**
     * The radius is scaled by the device density on the first call only. For example, a factor of
     * 2 gives 10, and the int cast truncates fractional results.
     */
    private int getCenterCircleRadius()
    {
    	if (-1 == _centerCircleRadius)
    		_centerCircleRadius = (int) (MAP_CENTER_CIRCLE_RADIYS * DeviceContext.getDensityScaleFactor());
    	return _centerCircleRadius;
    }
    
    private int getInwardsDelta()
    {
    	if (-1 == _inwardsDelta)
    		_inwardsDelta = (int) (LINE_DELTA * DeviceContext.getDensityScaleFactor());
    	return _inwardsDelta;
    }
    
    /**
     * Only the long length needs its own cache; the short length reuses the inward delta.
     */
    private int getOutwardsDelta(boolean longer)
    {
    	if (!longer)
    		return getInwardsDelta();
    	
    	// otherwise return the longer line length
		if (_outwardsLongerDelta == -1)
			_outwardsLongerDelta = (int) (40 * DeviceContext.getDensityScaleFactor());
		// Cached after the first long request; the multiplier 40 is not one of the named
		// constants.
		return _outwardsLongerDelta;
    }

    /**
     * Draws a circle with four ticks at right, left, top and bottom. Each tick starts inwardsDelta
     * inside the circle and ends outwardsDelta outside it, so it crosses the circle line.
     */
    private void drawCircleWithDashes(Canvas g, 
    								  int cx, 
    								  int cy, 
    								  int radius,
    								  int inwardsDelta,
    								  int outwardsDelta) {
        
        g.drawCircle(cx, cy, radius, _thinBoundaryPaint);

        // Example: cx 100, radius 5, inwardsDelta 2 and outwardsDelta 40 give a right tick from x
        // 103 to 145 and a left tick from 55 to 97.
        int x1 = cx + radius - inwardsDelta;
        int x2 = cx + radius + outwardsDelta;
        g.drawLine(x1, cy, x2, cy, _thinBoundaryPaint);
        
        x1 = cx - radius - outwardsDelta;
        x2 = cx - radius + inwardsDelta;
        g.drawLine(x1, cy, x2, cy, _thinBoundaryPaint);
        
        int y1 = cy - radius - outwardsDelta;
        int y2 = cy - radius + inwardsDelta;
        g.drawLine(cx, y1, cx, y2, _thinBoundaryPaint);

        y1 = cy + radius - inwardsDelta;
        y2 = cy + radius + outwardsDelta;
        g.drawLine(cx, y1, cx, y2, _thinBoundaryPaint);
    }

    /**
     * Lazily created paints for line trails and edge labels, shared by the edge-trail and
     * editable-route drawing methods.
     */
    private Paint _lineTrailPaint = null;   
    private Paint _textFgPaint = null;
    private Paint _textBgPaint = null;
    private Paint _textBoundaryPaint = null;

    /**
     * Stroke width is a fixed 6 pixels and is not density scaled. Colour and path effect are
     * changed by callers on every use.
     */
    private Paint getLineTrailPaint()
    {
        if (_lineTrailPaint == null)
        {
            _lineTrailPaint = new Paint();

            _lineTrailPaint.setAntiAlias(true);
            _lineTrailPaint.setStyle(Paint.Style.STROKE);
            _lineTrailPaint.setStrokeWidth(6);
        }
        return _lineTrailPaint;
    }

    /**
     * The label text paint keeps its default size, unlike _textPaint, which is density scaled.
     */
    private Paint getTextForegroundPaint()
    {
        if (_textFgPaint == null)
        {
            _textFgPaint = new Paint();

            _textFgPaint.setColor(0xFF000000);
            _textFgPaint.setAntiAlias(true);
            
            _textFgPaint.setTextAlign( Paint.Align.LEFT );

            _textFgPaint.setTypeface(Typeface.DEFAULT_BOLD);
        }

        return _textFgPaint;
    }

    /**
     * Background fill for edge labels, drawn under the text.
     */
    private Paint getTextBackgroundPaint()
    {
        if (_textBgPaint == null)
        {
            _textBgPaint = new Paint();

            _textBgPaint.setAntiAlias(true);
            
            _textBgPaint.setColor(0xFFFFFFFF);
            _textBgPaint.setStyle(Paint.Style.FILL);
        }

        return _textBgPaint;
    }

    /**
     * Outline for edge labels; its stroke width is left at the Paint default.
     */
    private Paint getTextBoundaryPaint()
    {
        if (_textBoundaryPaint == null)
        {
            _textBoundaryPaint = new Paint();

            _textBoundaryPaint.setAntiAlias(true);
            
            _textBoundaryPaint.setColor(0xFF000000);
            _textBoundaryPaint.setStyle(Paint.Style.STROKE);
        }

        return _textBoundaryPaint;
    }

    /**
     * Draws each edge of the trail as a thick line. Edge labels of distance and bearing are added
     * when preferences allow and both per-edge vectors exist. When connectToEndNode is set, it
     * also draws a line from the last edge end, or the start node if there are no edges, to the
     * trail's end node. A null trail draws nothing, and any exception ends the drawing silently.
     */
    @Override
    public void drawTrail(MapDrawContext mdc,
    					  MapViewParams     viewParams,
                          EdgeUniqueTrack   trail, 
                          int               color,
                          boolean           connectToEndNode)
    {
        Canvas g = mdc.getCanvas();

        Paint paint = getLineTrailPaint();

        // The same paint is shared with drawEditableRoutePath, so the colour is reset on every
        // call.
        paint.setColor(color);

        if (trail != null)
        {
            try
            {
                FloatVector edgeDistances = trail.getEdgeDistances();
                FloatVector edgeDirections = trail.getEdgeDirections();

                int edgeDistSize = 0;
                if (edgeDistances != null)
                    edgeDistSize = edgeDistances.getSize();

                TrackStorePreferences prefs = TrackStorePreferences.getInstance();

                boolean drawEdgeDistances = false;

                // Labels need both vectors, so missing distances or directions turn labels off
                // whatever the preference says.
                if (edgeDistances != null && edgeDirections != null)
                {
                    drawEdgeDistances =  (prefs.getDrawEdgeDistAndDirection());
                }

                String distUnits = null;
                
                Paint textFgPaint = null;
                Paint textBgPaint = null;
                Paint textBoundaryPaint = null;

                // Units and label paints are fetched only when labels will be drawn; otherwise
                // they stay null and are never used.
                if (drawEdgeDistances)
                {
                    distUnits = prefs.getDistanceUnits();
                    textFgPaint = getTextForegroundPaint();
                    textBgPaint = getTextBackgroundPaint();
                    textBoundaryPaint = getTextBoundaryPaint();
                }

                CanvasPoint center = (CanvasPoint) mdc.getMapCenterMerc();

                int		centerX = (int)center.X;
                int		centerY = (int)center.Y;

                int		screentlx = mdc.screentlx;
                int      screently = mdc.screently;

                int      screenbrx = mdc.screenbrx;

                int      screenbry = mdc.screenbry;

                // Center of the screen
                int		screencenterX = ((int)(screentlx + screenbrx)) / 2;
                int   	screencenterY = ((int)(screently + screenbry)) / 2;


                int currZoom = mdc.getZoomLevel();

                int minZoom = trail.getZoom();
                int shiftAmount = currZoom - minZoom;

                boolean leftShift = true;
                if (shiftAmount < 0) 
                {
                    shiftAmount = - shiftAmount;
                    leftShift = false;
                }

                Enumeration iter = trail.getEdgesEnumeration();

                int currIndex = -1;
                while (iter.hasMoreElements())
                {
                    // currIndex counts edges in enumeration order and indexes the distance and
                    // direction vectors, so those vectors must follow the same edge order.
                    ++currIndex;

                    EdgeUniqueTrack.Edge edge = (EdgeUniqueTrack.Edge) iter.nextElement();

                    boolean anyVertexInside = false;

                    int x1, y1, x2, y2;

                    x1 = edge.x1;
                    y1 = edge.y1;
                    x2 = edge.x2;
                    y2 = edge.y2;
                    
                    int shiftedX1, shiftedY1;
                    if (leftShift)
                    {
                        shiftedX1 = x1 << shiftAmount;
                        shiftedY1 = y1 << shiftAmount;
                    }
                    else
                    {
                        shiftedX1 = x1 >> shiftAmount;
                        shiftedY1 = y1 >> shiftAmount;
                    }

                    int x1rel = shiftedX1 - centerX + screencenterX;
                    int y1rel = shiftedY1 - centerY + screencenterY;

                    if (!anyVertexInside)
                    {
                        if ((x1rel >= screentlx || x1rel < screenbrx) &&
                            (y1rel >= screently || y1rel < screenbry))
                        {
                            anyVertexInside = true;
                        }
                    }

                    int shiftedX2, shiftedY2;
                    if (leftShift)
                    {
                        shiftedX2 = x2 << shiftAmount;
                        shiftedY2 = y2 << shiftAmount;
                    }
                    else
                    {
                        shiftedX2 = x2 >> shiftAmount;
                        shiftedY2 = y2 >> shiftAmount;
                    }

                    int x2rel = shiftedX2 - centerX + screencenterX;
                    int y2rel = shiftedY2 - centerY + screencenterY;

                    if (!anyVertexInside)
                    {
                        if ((x2rel >= screentlx || x2rel < screenbrx) &&
                            (y2rel >= screently || y2rel < screenbry))
                        {
                            anyVertexInside = true;
                        }
                    }

                    if (anyVertexInside)
                    {
                        g.drawLine(x1rel, y1rel, x2rel, y2rel, paint);

                        // Render the edge information too
                        if (drawEdgeDistances && (currIndex < edgeDistSize))
                        {
                            // The label is anchored at the midpoint of the edge on screen.
                            int xcenter = ((int)(x1rel + x2rel))/2;
                            int ycenter = ((int)(y1rel + y2rel))/2;

                            float distance = edgeDistances.elementAt(currIndex);
                            float direction = edgeDirections.elementAt(currIndex);

                            // The label text is the formatted distance, the units, a comma, and
                            // then the formatted bearing from preferences.
                            String distDirLabel = prefs.getDistance(distance) + 
                                " " + distUnits + 
                                ", " + prefs.getBearing(direction);

                            drawMarkerCenterTop (g, 
                                                 distDirLabel,
                                                 xcenter,
                                                 ycenter,
                                                 textFgPaint,
                                                 textBgPaint,
                                                 textBoundaryPaint);

                        }

                    }


                }

                // The extra segment is drawn only when an end node exists and a start point can be
                // found.
                if (connectToEndNode)
                {
                    CanvasPoint ep = trail.getEndNode();
                    if (ep != null)
                    {
                        int x1 = -1, y1 = -1;
                        int x2, y2;

                        // Get the start point from  the last edge
                        boolean startNodeAvailable = false;
                        Vector vec = trail.getEdges();
                        int sz;
                        // sz is assigned inside the condition, and only when vec is non-null, so
                        // the last edge's index is computed only for a non-empty vector.
                        if (vec != null && (sz = vec.size()) > 0)
                        {
                            // The segment starts at the second vertex of the final edge so it
                            // continues the drawn path.
                            EdgeUniqueTrack.Edge lastEdge = (EdgeUniqueTrack.Edge)vec.elementAt(sz-1);
                            x1 = lastEdge.x2;
                            y1 = lastEdge.y2;

                            startNodeAvailable = true;
                        }
                        else
                        {
                            // No edges, fall back to the start node
                            CanvasPoint sp = trail.getStartNode();
                            if (sp != null)
                            {
                                x1 = (int)sp.X;
                                y1 = (int)sp.Y;

                                startNodeAvailable = true;
                            }
                        }

                        // Draw a line from (x1, y1) to the end point
                        if (startNodeAvailable)
                        {
                            boolean anyVertexInside = false;
                            x2 = (int)ep.X;
                            y2 = (int)ep.Y;

                            int shiftedX1, shiftedY1;
                            if (leftShift)
                            {
                                shiftedX1 = x1 << shiftAmount;
                                shiftedY1 = y1 << shiftAmount;
                            }
                            else
                            {
                                shiftedX1 = x1 >> shiftAmount;
                                shiftedY1 = y1 >> shiftAmount;
                            }

                            int x1rel = shiftedX1 - centerX + screencenterX;
                            int y1rel = shiftedY1 - centerY + screencenterY;

                            if (!anyVertexInside)
                            {
                                if ((x1rel >= screentlx || x1rel < screenbrx) &&
                                    (y1rel >= screently || y1rel < screenbry))
                                {
                                    anyVertexInside = true;
                                }
                            }

                            int shiftedX2, shiftedY2;
                            if (leftShift)
                            {
                                shiftedX2 = x2 << shiftAmount;
                                shiftedY2 = y2 << shiftAmount;
                            }
                            else
                            {
                                shiftedX2 = x2 >> shiftAmount;
                                shiftedY2 = y2 >> shiftAmount;
                            }

                            int x2rel = shiftedX2 - centerX + screencenterX;
                            int y2rel = shiftedY2 - centerY + screencenterY;

                            if (!anyVertexInside)
                            {
                                if ((x2rel >= screentlx || x2rel < screenbrx) &&
                                    (y2rel >= screently || y2rel < screenbry))
                                {
                                    anyVertexInside = true;
                                }
                            }

                            if (anyVertexInside)
                            {
                                g.drawLine(x1rel, y1rel, x2rel, y2rel, paint);
                            }
                        }


                    }
                }

            }
            catch (Exception e) {}
        }
    }

    /**
     * The dash effect is created once and reused for the dashed line to the screen centre in
     * editor mode 1.
     */
    private DashPathEffect _dpe = null;

    private DashPathEffect getDashPathEffect()
    {
        if (_dpe == null)
            _dpe = new DashPathEffect(new float[] {5, 5}, 0);    
        
        return _dpe;

    }

    /**
     * Draws the route's stored nodes as connected lines, with optional rings at nodes and optional
     * per-edge labels. In editorMode 1 it also draws a dashed line from the last node to the
     * screen centre, labelled with distance and bearing. Mismatched coordinate arrays throw
     * IllegalStateException, and an empty route draws nothing.
     */
    private void drawEditableRoutePath(MapDrawContext	   mdc,
    					       	   MapViewParams     viewParams,
                          	   EditableRoute     trail, 
                          	   int               color,
                          	   int				 editorMode,
                          	   boolean			 drawCircleAtEachNode,
                          	   boolean			 forceNotDrawEdgeDist)
    {
        FloatVector edgeDistances = trail.getEdgeDistances();
        FloatVector edgeDirections = trail.getEdgeDirections();

        int edgeDistSize = 0;
        if (edgeDistances != null)
            edgeDistSize = edgeDistances.getSize();

        TrackStorePreferences prefs = TrackStorePreferences.getInstance();

        boolean drawEdgeDistances = false;

        // The preference decides labelling first; forceNotDrawEdgeDist then overrides it.
        drawEdgeDistances =  prefs.getDrawEdgeDistAndDirection();
        
        if (forceNotDrawEdgeDist)
        	drawEdgeDistances = false;

        String distUnits = null;
        
        Paint textFgPaint = null;
        Paint textBgPaint = null;
        Paint textBoundaryPaint = null;

        if (drawEdgeDistances)
        {
            distUnits = prefs.getDistanceUnits();
            textFgPaint = getTextForegroundPaint();
            textBgPaint = getTextBackgroundPaint();
            textBoundaryPaint = getTextBoundaryPaint();
        }

        Canvas g = mdc.getCanvas();

        Paint paint = getLineTrailPaint();

        paint.setColor(color);

        CanvasPoint center = (CanvasPoint) mdc.getMapCenterMerc();

        int		centerX = (int)center.X;
        int		centerY = (int)center.Y;

        int		screentlx = mdc.screentlx;
        int      screently = mdc.screently;

        int      screenbrx = mdc.screenbrx;

        int      screenbry = mdc.screenbry;

        // Center of the screen
        int		screencenterX = ((int)(screentlx + screenbrx)) / 2;
        int   	screencenterY = ((int)(screently + screenbry)) / 2;


        int currZoom = mdc.getZoomLevel();

        int minZoom = trail.getZoom();
        int shiftAmount = currZoom - minZoom;

        boolean leftShift = true;
        if (shiftAmount < 0) 
        {
            shiftAmount = - shiftAmount;
            leftShift = false;
        }

        IntVector mercX = trail.getMercxArray();
        IntVector mercY = trail.getMercyArray();

        int szx = mercX.getSize();
        int szy = mercY.getSize();

        // Each node needs both coordinates; the exception reaches the caller, which in
        // drawEditableRoute is caught and ignored.
        if (szx != szy)
            throw new IllegalStateException("Number of mercx and mercy coordinates must be same.");

        // With no nodes there is nothing to draw, including the dashed line to the centre.
        if (szx != 0)
        {
            int numpts = szx;
            int[] mercxarray = mercX.getRawArray();
            int[]  mercyarray = mercY.getRawArray();

            int x1, y1, x2, y2;

            // Reads the raw backing arrays directly, indexing only below the reported size.
            x1 = mercxarray[0];
            y1 = mercyarray[0];

            int shiftedX1, shiftedY1;
            if (leftShift)
            {
                shiftedX1 = x1 << shiftAmount;
                shiftedY1 = y1 << shiftAmount;
            }
            else
            {
                shiftedX1 = x1 >> shiftAmount;
                shiftedY1 = y1 >> shiftAmount;
            }

            int x1rel = shiftedX1 - centerX + screencenterX;
            int y1rel = shiftedY1 - centerY + screencenterY;

            // Node rings use _circlePaint, which must already exist; drawEditableRoute calls
            // initPoiPaints before this, and drawAugmentedRoute passes false here.
            if (drawCircleAtEachNode)
            	drawConcentricCircle(g, x1rel, y1rel, _circlePaint);

            // lastxrel and lastyrel track the screen position of the most recent node; with a
            // single node they stay at the first node, so the dashed line starts there.
            int lastxrel = x1rel;
            int lastyrel = y1rel;
            // Edge i joins node i and node i + 1; the counter starts at -1 so the first edge has
            // index 0.
            int currEdgeIndex = -1;

            for (int i = 1; i < numpts; ++i)
            {
                ++currEdgeIndex;

                boolean anyVertexInside = false;

                x2 = mercxarray[i];
                y2 = mercyarray[i];
                
                if (!anyVertexInside)
                {
                    if ((x1rel >= screentlx || x1rel < screenbrx) &&
                        (y1rel >= screently || y1rel < screenbry))
                    {
                        anyVertexInside = true;
                    }
                }

                int shiftedX2, shiftedY2;
                if (leftShift)
                {
                    shiftedX2 = x2 << shiftAmount;
                    shiftedY2 = y2 << shiftAmount;
                }
                else
                {
                    shiftedX2 = x2 >> shiftAmount;
                    shiftedY2 = y2 >> shiftAmount;
                }

                int x2rel = shiftedX2 - centerX + screencenterX;
                int y2rel = shiftedY2 - centerY + screencenterY;

                if (!anyVertexInside)
                {
                    if ((x2rel >= screentlx || x2rel < screenbrx) &&
                        (y2rel >= screently || y2rel < screenbry))
                    {
                        anyVertexInside = true;
                    }
                }

            	// Updated before the skip below so the dashed line still starts from the real last
            	// node even when the final edge is not drawn.
            	lastxrel = x2rel;
            	lastyrel = y2rel;

                // When an edge is skipped, the start point still advances to its end so the next
                // edge begins at the correct node.
                if (!anyVertexInside)
                {
                	x1rel = x2rel;
                	y1rel = y2rel;
                	continue;
                }

                // Each line is drawn before the ring at its end node, so the ring covers the
                // joint.
                g.drawLine(x1rel, y1rel, x2rel, y2rel, paint);
                if (drawCircleAtEachNode)
                	drawConcentricCircle(g, x2rel, y2rel, _circlePaint);

                // Render the edge information too
                if (drawEdgeDistances && (currEdgeIndex < edgeDistSize))
                {
                    int xcenter = ((int)(x1rel + x2rel))/2;
                    int ycenter = ((int)(y1rel + y2rel))/2;

                    float distance = edgeDistances.elementAt(currEdgeIndex);
                    float direction = edgeDirections.elementAt(currEdgeIndex);

                    String distDirLabel = prefs.getDistance(distance) + 
                        " " + distUnits + 
                        ", " + prefs.getBearing(direction);

                    drawMarkerCenterTop (g, 
                                         distDirLabel,
                                         xcenter,
                                         ycenter,
                                         textFgPaint,
                                         textBgPaint,
                                         textBoundaryPaint);

                }

                // The end of this edge becomes the start of the next one.
                x1rel = x2rel;
                y1rel = y2rel;
            }

            // In editor mode 1, a dashed preview joins the last node to the screen centre.
            if (editorMode == 1)
            {
                // Dashed line from the last point to the center of the screen
                paint.setPathEffect(getDashPathEffect());

                g.drawLine(lastxrel, lastyrel, screencenterX, screencenterY, paint);
                // The path effect is cleared right after use because the paint is shared, and a
                // left-over effect would dash every later trail line.
                paint.setPathEffect(null);

                if (drawEdgeDistances)
                {
                    int xcenter = ((int)(lastxrel + screencenterX))/2;
                    int ycenter = ((int)(lastyrel + screencenterY))/2;

                    // Distance from the last point to the map center, computed from lat/lon

                    FloatVector lonarray = trail.getLongitudeArray();
                    FloatVector latarray = trail.getLatitudeArray();

                    // The distance uses the last latitude and longitude entries, so those arrays
                    // must be non-empty whenever the merc arrays are.
                    int lastindex = lonarray.getSize() - 1;
                    float lat1 = latarray.elementAt(lastindex);
                    float lon1 = lonarray.elementAt(lastindex);

                    // The map centre is converted to WGS84 so both ends of the distance are
                    // latitude and longitude values.
                    WGS84Position centpos = mdc.getMapCenter().getAsWGS84Position();

                    float lat2 = (float)centpos.latitude;
                    float lon2 = (float)centpos.longitude;

                    // Point.distanceLatLong is given the last node first and the map centre
                    // second; results below 0.01 suppress the label.
                    float distance = (float)Point.distanceLatLong(lat1, lon1, lat2, lon2);

                    // Too short a distance, don't display
                    if (distance >= 0.01)
                    {
                        // Screen Y grows downwards, so it is negated for the bearing

                        float direction = (float) BearingUtil.getCourseFromPosition(-lastyrel,
                                                                      lastxrel,
                                                                      -screencenterY,
                                                                       screencenterX);

                        String distDirLabel = prefs.getDistance(distance) + 
                            " " + distUnits + 
                            ", " + prefs.getBearing(direction);

                        drawMarkerCenterTop (g, 
                                             distDirLabel,
                                             xcenter,
                                             ycenter,
                                             textFgPaint,
                                             textBgPaint,
                                             textBoundaryPaint);

                    }
                }
            }
        }

    }
    /**
     * Draws the route path with node rings and preference-controlled labels, then draws its
     * along-route waypoints, none highlighted. A null trail draws nothing, and any exception,
     * including the coordinate-size mismatch, ends drawing silently.
     */
    @Override
    public void drawEditableRoute(MapDrawContext	    mdc,
    					       	   MapViewParams     viewParams,
                          	   	   EditableRoute     trail, 
                          	   	   int               color,
                          	   	   int				 editorMode)
    {
        // Called first because drawEditableRoutePath draws node rings with _circlePaint.
        initPoiPaints();

        if (trail != null)
        {
            try
            {
                drawEditableRoutePath(mdc, viewParams, trail, color, editorMode, true, false);

				PoiCollection alongRouteWayPoints = trail.getAlongRouteWayPoints();
				if (alongRouteWayPoints != null)
				{
					int startIndex = 0;
					int endIndex = alongRouteWayPoints.getSize() - 1;
					drawPoiCollection (mdc, alongRouteWayPoints, startIndex, endIndex, -1);
				}


            }
            catch (Exception e) {}
        }
    }

    /**
     * Reports the tapped route element in res, a caller-supplied array of at least two ints. Route
     * nodes are searched first, and a hit gives res[0] = 0 with the node index in res[1].
     * Otherwise along-route waypoints are searched, and a hit gives res[0] = 1. No hit leaves both
     * at -1.
     */
    @Override
    public void getPointClickedOnEditableRoute(MapDrawContext mdc,
    											EditableRoute editableRoute,
    											int xclick,
    											int yclick,
    											int[] res)
    {                
        // Both result slots are reset first so a miss is always reported as -1, whatever the
        // caller's array held.
        res[0] = -1;
        res[1] = -1;


        CanvasPoint center = (CanvasPoint) mdc.getMapCenterMerc();

        int centerX = (int)center.X;
        int centerY = (int)center.Y;
        
        int screentlx = mdc.screentlx;
        int screently = mdc.screently;

        int screenbrx = mdc.screenbrx;

        int screenbry = mdc.screenbry;


        // Center of the screen
        int screencenterX = (screentlx + screenbrx) / 2;
        int screencenterY = (screently + screenbry) / 2;

        int currZoom = mdc.getZoomLevel();

        int poiZoom = editableRoute.getZoom();
        int shiftAmount = currZoom - poiZoom;
        boolean leftShift = true;
        if (shiftAmount < 0) 
        {
            shiftAmount = - shiftAmount;
            leftShift = false;
        }

        int xrectToSearch = xclick - HALF_CENTER_RECTANGLE_WIDTH;
        int yrectToSearch = yclick - HALF_CENTER_RECTANGLE_HEIGHT;

        int numAtCenter = 0;
        int minIndex = -1;

        int viewHeight = Math.abs(screenbry - screently);
        int viewWidth = Math.abs(screenbrx - screentlx);

        int currMinDistance = viewHeight + viewWidth + 10;
        IntVector mercxarray = editableRoute.getMercxArray();
        IntVector mercyarray = editableRoute.getMercyArray();

        int startIndex = 0;
        int endIndex = mercxarray.getSize() - 1;

        // Nodes are scanned from last to first, so with the strict less-than, ties and the
        // four-candidate cap favour later nodes.
        for (int i = endIndex; i >= startIndex; --i)
        {
            int x = mercxarray.elementAt(i);
   

            int shiftedX;
            if (leftShift)
                shiftedX = x << shiftAmount;
            else
                shiftedX = x >> shiftAmount;

            int relX = shiftedX - centerX + screencenterX;

            if (relX < screentlx || relX >= screenbrx)
                continue;


            int y = mercyarray.elementAt(i);
            int shiftedY;
            if (leftShift)
                shiftedY = y << shiftAmount;
            else
                shiftedY = y >> shiftAmount;

            int relY = shiftedY - centerY + screencenterY;

            if (relY < screently || relY >= screenbry)
                continue;


            boolean atCenter = MathUtil.getPointInRectangle(xrectToSearch, 
                yrectToSearch, 
                CENTER_RECTANGLE_WIDTH, 
                CENTER_RECTANGLE_HEIGHT, 
                relX,
                relY);

            if (atCenter)
            {           			
                int dist = Math.abs(xclick - relX) + Math.abs(yclick - relY);
                if (dist < currMinDistance)
                {
                    currMinDistance = dist;
                    minIndex = i;

                }
                ++numAtCenter;

                if (numAtCenter >= MAX_NUM_POINTS_TO_RESOLVE)
                {
                	// Enough candidates found near the click point
                	break;

                }
            }
        }

        // A node hit takes priority; waypoints are searched only when no node is within the tap
        // box.
        if (minIndex != -1)
        {
        	res[0] = 0;
        	res[1] = minIndex;
        }
        else
        {
        	// Look at 'along the route' way points collection
        	PoiCollection alongRouteWayPoints = editableRoute.getAlongRouteWayPoints();
        	if (alongRouteWayPoints != null)
        	{
        		startIndex = 0;
        		endIndex = alongRouteWayPoints.getSize() - 1;
        		int index = findPointInCollectionToBubble (mdc, alongRouteWayPoints, xclick, yclick, startIndex, endIndex);
        		if (index != -1)
        		{
        			res[0] = 1;
        			res[1] = index;

        		}
        	}
        }

    }

    /**
     * Draws the route line without node rings, labels or the dashed centre line. It then draws the
     * route points, highlighting the index stored as the route's user int, and the along-route
     * waypoints with no highlight. Unlike drawEditableRoute, it has no catch block, so exceptions
     * reach the caller.
     */
    @Override
    public void drawAugmentedRoute(MapDrawContext	   mdc,
    					       	   MapViewParams     viewParams,
                          	   	   EditableRoute     augmentedRoute, 
                          	   	   int               color)
    {
        // editorMode 0 skips the dashed preview, false skips node rings, and true forces labels
        // off whatever the preference says.
        drawEditableRoutePath(mdc, viewParams, augmentedRoute, color, 0, false, true);

        // Get poi collection from the augmented route
        PoiCollection poiCollection = augmentedRoute.getRoutePoints();

        if (poiCollection != null)
        {
			int startIndex = 0;
			int endIndex = poiCollection.getSize() - 1;

            // An index that does not match any drawn POI, such as -1, just means no ring is
            // enlarged.
            int indexToHighlight = augmentedRoute.getUserIntData();
			drawPoiCollection (mdc, poiCollection, startIndex, endIndex, indexToHighlight);
        }

		poiCollection = augmentedRoute.getAlongRouteWayPoints();
		if (poiCollection != null)
		{
			int startIndex = 0;
			int endIndex = poiCollection.getSize() - 1;
            int indexToBubble = -1;
			drawPoiCollection (mdc, poiCollection, startIndex, endIndex, indexToBubble);
		}
    }

    /*
     * Finds the route point or along-route way point at the click position.
     */
    @Override
    public void getPointClickedOnAugmentedRoute(MapDrawContext mdc,
    											EditableRoute editableRoute,
    											int       xclick,
    											int       yclick,
    											int[] res)
    {                
        // Route points are searched first and a hit returns at once with res[0] = 3; otherwise
        // along-route waypoints may give res[0] = 4. These codes match the layer types 3 and 4
        // that drawPoiBubble uses to choose the same collections.
        res[0] = -1;
        res[1] = -1;

        PoiCollection poiCollection = editableRoute.getRoutePoints();

        if (poiCollection != null)
        {
			int startIndex = 0;
			int endIndex = poiCollection.getSize() - 1;

            int index = findPointInCollectionToBubble(mdc, poiCollection,
                xclick, yclick, startIndex, endIndex);

            if (index != -1)
            {
            	res[0] = 3;
            	res[1] = index;
            	return;
            }
        }

        poiCollection = editableRoute.getAlongRouteWayPoints();

        if (poiCollection != null)
        {
			int startIndex = 0;
			int endIndex = poiCollection.getSize() - 1;


            int index = findPointInCollectionToBubble(mdc, poiCollection,
                xclick, yclick, startIndex, endIndex);

            if (index != -1)
            {
            	res[0] = 4;
            	res[1] = index;
            }
        }

    }

    /**
     * Draws the name bubble for one selected POI. The layer type from poiDrawInfo chooses the
     * collection, and the bubble index chooses the POI in it. It does nothing for layer type -1,
     * an index of -1, a missing or out-of-range collection entry, or a POI off screen. It uses the
     * bubble paints and path created by initPoiPaints without creating them itself.
     */
    @Override
    public void drawPoiBubble(PoiDrawInfo poiDrawInfo, 
    						  MapDrawContext mdc, 
                              EditableRoute augmentedRoute,      
                              EdgeUniqueTrack trail, 
                              Matrix ctm)

    {
        int layerType = poiDrawInfo.getBubbleLayerType();
        
        // Nothing to draw if bad layer type
        if (layerType == -1)
            return;

        PoiCollection poiCollection = null;
        
        int index = poiDrawInfo.getBubbleIndex();

        Poi poi = null;

        int poiZoom = -1;

        if (index != -1)
        {
            // Find the point to be bubbled based on the layer type
            switch (layerType)
            {
                // Layer types 0 to 2 are the same collections drawPois and findPointToBubble use
                // for those modes; 3 and 4 come from the augmented route; 5 comes from the trail.
                case 0:
                case 1:
                case 2:
                    poiCollection = poiDrawInfo.getPoisForMode(layerType);
                    break;
                case 3:
                    if (augmentedRoute != null)
                    {
                        poiCollection = augmentedRoute.getRoutePoints();
                    }
                    break;
                case 4:
                    if (augmentedRoute != null)
                    {
                        poiCollection = augmentedRoute.getAlongRouteWayPoints();
                    }
                    break;
                case 5:
                    if (trail != null)
                    {
                        poiCollection = trail.getPois();
                    }
                    break;
                default:
                    break;
            }

            if (poiCollection != null)
            {
                int sz = poiCollection.getSize();
                // A stale index is ignored here, which leaves poi null so nothing is drawn.
                if (index >= 0 && index < sz)
                {
                    poi = (Poi)poiCollection.elementAt(index);

                    // The zoom is taken only when a POI is found, so a poiZoom of -1 also signals
                    // that nothing was chosen.
                    poiZoom =  poiCollection.getZoom();

                }
                
            }

        }



        // Nothing to draw
        if (poi == null || poiZoom == -1)
            return;

        Canvas g = mdc.getCanvas();

        CanvasPoint center = (CanvasPoint) mdc.getMapCenterMerc();

        int centerX = (int)center.X;
        int centerY = (int)center.Y;
        
        int screentlx = mdc.screentlx;
        int screently = mdc.screently;

        int screenbrx = mdc.screenbrx;

        int screenbry = mdc.screenbry;

        // Center of the screen
        int screencenterX = (screentlx + screenbrx) / 2;
        int screencenterY = (screently + screenbry) / 2;

        int currZoom = mdc.getZoomLevel();

        int shiftAmount = currZoom - poiZoom;
        boolean leftShift = true;
        if (shiftAmount < 0) 
        {
            shiftAmount = - shiftAmount;
            leftShift = false;
        }


        int x = poi.getX();
        int shiftedX;
        if (leftShift)
            shiftedX = x << shiftAmount;
        else
            shiftedX = x >> shiftAmount;


        int relX = shiftedX - centerX + screencenterX;

        if (relX < screentlx || relX >= screenbrx)
            return;

        int y = poi.getY();
        int shiftedY;
        if (leftShift)
            shiftedY = y << shiftAmount;
        else
            shiftedY = y >> shiftAmount;

        int relY = shiftedY - centerY + screencenterY;

        if (relY < screently || relY >= screenbry)
            return;
        
        // The bubble tip sits OUTER_RADIUS above the POI centre, on top of a normal-size marker
        // ring.
        int relYForBubble = relY - (int)OUTER_RADIUS;

        // When a matrix is given, only the anchor point is transformed; the bubble itself is then
        // drawn unrotated at the mapped position. The on-screen test above used the untransformed
        // position.
        if (ctm != null)
        {
            // The static scratch array avoids allocating a new array on each call.
            _tmpTwoFloats[0] = relX;
            _tmpTwoFloats[1] = relYForBubble;

            ctm.mapPoints(_tmpTwoFloats);

            relX = (int)_tmpTwoFloats[0];
            relYForBubble = (int)_tmpTwoFloats[1];
        }


        String text = poi.getName();

        // The getName value is passed straight in as the text, and drawFilledBubble calls length
        // on it.
        drawFilledBubble (g, relX, relYForBubble, 
            text, 
            _bubblePath,
            _bubblePaint,
            _bubbleBoundaryPaint,
            _textPaint);
    }




    /**
     * Draws the bitmap so its bottom-centre lands on (cx, cy); a null bitmap draws nothing.
     */
    public static void drawIcon(Canvas g, Paint paint, 
    							Bitmap bmp, 
                                int cx, int cy)
    {
        if (bmp != null) 
        {
            // The icon's bottom center is placed at (cx, cy)
            int iconHeight = bmp.getHeight();
            int iconWidth = bmp.getWidth();

            // Example: a 24 by 32 bitmap at (100, 200) is drawn with its top-left corner at (88,
            // 168).
            int cydraw = cy - iconHeight;
            int cxdraw = cx - iconWidth/2;

            g.drawBitmap(bmp, cxdraw, cydraw, paint);

        }
    }
}
