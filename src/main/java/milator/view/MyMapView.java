/*
 * Shows a map in an Android view and draws on top of it, in order: an optional chart underlay, map
 * tiles, an assisted route, either a track trail or an animated marker, POI, waypoint or
 * search-result markers, a route being edited and overlay layers, followed by bubbles, the current
 * location and a centre circle. Every map operation goes through the shared MapDrawContext (_mdc)
 * and the MercatorMapProvider, so setViewParamsAndTileProvider must run before drawing, moving or
 * zooming. Touch, trackball and D-pad input move, zoom or tap-select, and a tap is tested against
 * the drawn items in a fixed priority order. A density scale and a course-up rotation are applied
 * around the view centre, and incoming touch points are mapped back through the inverse matrix
 * before any handler sees them. POI and waypoint sets are either reused from the PoiDb cache or
 * loaded on a worker thread, and the result is handed back to the UI thread through
 * poiDbOperResult.
 */
package milator.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.Vector;

import milator.appirater.FeatureFlag;
import milator.grid.GridPosition;
import milator.grid.WGS84Position;
import milator.map.CanvasPoint;
import milator.map.MapDrawContext;
import milator.map.MapProvider;
import milator.map.MercatorMapProvider;
import milator.map.PoiCreateInfo;
import milator.map.PoiDrawInfo;
import milator.map.TileNumAndPriorityHelper;
import milator.map.TileProvider;
import milator.map.TileProviderListener;
import milator.map.TrackAnimationRenderer;
import milator.map.TrackAnimator;
import milator.pois.CancellablePoiDbOper;
import milator.pois.CancellablePoiDbOperListener;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.routeassist.RouteAugmentedWithAssistance;
import milator.storage.DeviceContext;
import milator.storage.MapDb;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.EditableRoute;
import milator.tracker.HeadingCalculator;
import milator.tracker.TrackManager;
import milator.util.Pair;

/**
 * Registered as the tile provider's listener, as the track animator's renderer and as the listener
 * of every CancellablePoiDbOper it starts, so callbacks can arrive from worker or timer threads as
 * well as the UI thread.
 */
public class MyMapView extends View implements TileProviderListener, TrackAnimationRenderer, 
CancellablePoiDbOperListener
{
	/**
	 * Lower zoom bound kept beside the upper one; zoomOut checks the map's own minimum instead.
	 */
	private static final int s_globalMinZoom = 4;
    /**
     * zoomIn allows up to the larger of the map's maximum and this value, so a map whose maximum
     * is 15 can still be zoomed in to 18.
     */
    private static final int s_globalMaxZoom = 18;
    /**
     * Pixel tolerance for the confirming tap when picking a waypoint on the map: a second tap more
     * than 50 px from the first, in x or in y, cancels the pick instead of confirming it.
     */
    private static final short POI_CREATE_CLICK_EPSA = 50;
    /**
     * Pinch dead band: a scale of 0.8 or less zooms out one level, 1.2 or more zooms in one level,
     * and anything in between is ignored.
     */
    private static final float SCALE_THRESH_DELTA = 0.2f;

    /**
     * When true, zoomOut may go below the map's minimum zoom, one level per call, as long as the
     * provider reports a tile for the centre at the lower level.
     */
    private static final boolean ALLOW_ZOOMOUT_BELOW_MINZOOM = true;
    
    /**
     * Zoom level handed to every POI and waypoint load that this view starts.
     */
    private static final int ZOOM_LEVEL_FOR_VIEW_POIS = 18;
    
    /**
     * ARGB colour of the unique-track trail.
     */
    private static int TRAIL_COLOR = 0xFF330000;
    /**
     * ARGB colour shared by the assisted route and the route being edited.
     */
    private static final int AUGMENTED_ROUTE_COLOR = 0xFF4B0082;
    /**
     * Static scratch rectangle used by setupViewRectangle; it is shared by all instances and is
     * only valid during that call.
     */
    private static RectF _rect = new RectF();
    
    /********** Animation stuff *******/
    private static int ANIMATION_PERIOD = 20;
    /**
     * Initial x and y of the animated marker, so the ball bitmap sits off screen until the
     * animator posts its first point.
     */
    private static int OUTSIDE_SCREEN_COORDS = -120;
    
    /**
     * Track drawn as a trail whose POIs are drawn and can be tapped; null means no trail is drawn.
     */
    private EdgeUniqueTrack _ut;
    /** 
     * If the view is in search view mode, then only the search results are
       drawn (instead of the map POIs and WayPoints). Also navigating between POIs
       (next POI/previous POI) is restricted to the search results.
     */
    private boolean _searchViewMode;
    // Meant to show all WayPoints
    private boolean _wayPointViewMode;
    // Meant to show all POIs
    private boolean _poiViewMode;
    /**
     * Created on demand by getPoiDrawInfo, and holds the waypoint, map-POI, search-result and
     * route-assist collections plus the current bubble selection; some readers test it for null so
     * they don't create it.
     */
    private PoiDrawInfo _poiDrawInfo = null;
    /**
     * Created on demand by getHeadingCalculator; it turns successive fixes into the heading used
     * for course-up rotation.
     */
    private HeadingCalculator _headingComputer = null;
    /**
     * Ball bitmap drawn at _currPoint while animating; it is decoded once and then kept.
     */
    Bitmap _animateObject = null;
    /**
     * Timer that runs _animator at a fixed rate; finishAnimation cancels it and startAnimation
     * creates a new one.
     */
    Timer  _animationId = null;
    /**
     * Top-left position of the animated bitmap, updated from the animator through setAnimatePoint.
     */
    private CanvasPoint _currPoint = null;
    /**
     * Text drawn at the top-left of the view next to the animated marker.
     */
    private String _currPointAttrs = null;
    private TrackAnimator _animator = null; // Need non-null only for
                                            // animating a trail
    /******************************/
    
    MapDrawContext _mdc = null;
    /**
     * Draws the tiles and all map items and converts between pixels and grid positions; it is
     * rebuilt by setViewParamsAndTileProvider.
     */
    MapProvider _mapProvider = null;
    /**
     * Centre, zoom range and extent of the current map; it can be swapped by changeCurrentMap when
     * a POI collection belongs to another map.
     */
    MapViewParams _viewParams = null;
    /**
     * State of the two-tap waypoint pick; it is created once in staticInit and only re-initialised
     * after that.
     */
    private PoiCreateInfo _poiCreateInfo;
    
    /**
     * Bold red paint for the animation text line.
     */
    private Paint        _textPaint;
    /**
     * Text size, used as the baseline y so the animation text sits just below the top edge.
     */
    private float        _textPaintHeight;
    /**
     * Button helper for the my-location button; it is switched on when the map is moved while
     * following and switched off when following stops.
     */
    private MyLocButtonHelper _mylocHelper = null;
    
    /**
     * Shared matrix for the rotation and density scaling of the view,
       created on first use.
     */
    private static Matrix _rotationMatrix = null;
    /**
     * Static scratch pair used to remap a touch event through the inverse matrix.
     */
    private static float[]  _tmpRotationFloats = new float[2];
    
    /**
     * Scratch pair for getCoordinatesWithRespectToRotatedAxis, so mapping a point allocates
     * nothing.
     */
    private float[] _tmp2floats = new float[2];
    /**
     * Filled by the provider's route hit tests as {point type or mode, index}; an index of -1
     * means nothing was hit.
     */
    private int[]   _2inttmps = new int[2];
    /**
     * When in route editing mode, the route that is being edited is displayed in
       _routeBeingEdited.
     */
    private boolean _routeEditingMode = false;
    /**
     * Route drawn and hit-tested while editing; _routeEditingController must also be set, because
     * drawing reads its editor mode.
     */
    private EditableRoute _routeBeingEdited = null;
    /**
     * Route whose assist points are drawn and can be tapped; it also allows next/previous POI
     * stepping while set.
     */
    private RouteAugmentedWithAssistance _augmentedRoute = null;
    /**
     * Separate bubble view, hidden by a tap and told about moves and zooms only while it is
     * visible.
     */
    private BubbleViewController _bubbleViewController = null;
    /**
     * Receives taps on route points and along-route waypoints of the route being edited.
     */
    private RouteCreationController _routeEditingController = null;
    // An OverlayLayer is implemented as a "layer" drawn with-in this view
    // An OverlayViewController is a totally distinct view added to the MapViewLayout
    private Vector _layers = null; // OverlayLayers
    /**
     * View controllers told about every move, zoom and rotation, walked from last added to first.
     */
    private Vector _overlayViewControllers = null;
    /**
     * Scratch pair for getLatLonFromPixel.
     */
    private float[]   _tmpscreencoords = new float[2];
    /**
     * Preferences read for the D-pad move distance.
     */
    private TrackStorePreferences _prefs;
    /**
     * Scratch pair for getScreenCoordinates.
     */
    float[]  _2tmpfloats = new float[2];
    
    /**
     * Compared with a POI collection's key to decide whether cached map POIs can be reused and
     * whether the displayed map must be switched.
     */
    private String _mapKey; // A key corresponding to the current map
    
    public String getViewName() {
        return _viewName;
    }
    
    private String _viewName;
    /**
     * While true, onDraw paints the animated bitmap instead of the trail and the trail's POIs.
     */
    private boolean _animateMode = false;
    /**
     * Opacity given to the map provider when the chart underlay is created, so the underlay can
     * show through the tiles.
     */
    public static int  DEFAULT_OPACITY = 192;
    /**
     * Drawn beneath the tiles once setUpUnderlyingChartLayer has run; while it is null, setOpacity
     * does nothing.
     */
    private ChartUnderlayLayer _chartUnderlayLayer = null;
    /**
     * Receives the speed and heading on each location update.
     */
    private MapViewLayout _parentView;

    /**
     * Single listener shared by the platform GestureDetector (taps, scrolls, double taps) and the
     * VersionedGestureDetector (pinch scale).
     */
    private class GestureDetectorListener extends GestureDetector.SimpleOnGestureListener 
    implements VersionedGestureDetector.OnGestureListener {

        /**
         * Returning true claims the down event, so the detector goes on to deliver scroll and tap
         * callbacks for the rest of the gesture.
         */
        @Override public boolean onDown(MotionEvent e) {
            return true;
        }
        
        @Override public void onLongPress(MotionEvent e) {
        }
        
        @Override public void onShowPress(MotionEvent e) {
        }
        
        /**
         * A fling is consumed but causes no extra movement after the scroll.
         */
        @Override public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,
                float velocityY) {
            return true;
        }
        
        /**
         * distanceX and distanceY are the previous touch position minus the current one, so a
         * finger dragged left gives a positive distanceX and moves the centre to the right.
         */
        @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            
            return handleMovementForTouch(distanceX, distanceY, false);
        }
        
        /**
         * Waits until a double tap is ruled out, so a double tap zooms in without also selecting
         * anything.
         */
        @Override public boolean onSingleTapConfirmed(MotionEvent e) {
            // The MotionEvent here is a single-tap (primarily) or a secondary event in a double-tap
            return selectAction(e);
        }
        
        /**
         * Each double tap zooms in one level, limited by zoomIn's maximum.
         */
        @Override public boolean onDoubleTap(MotionEvent e) {
            zoomIn();
            return true;
        }

        // VersionedOnGestureListener methods
        public boolean onScale(float s) {
            // One zoom level per callback that leaves the dead band: a scale of 0.7 zooms out, 1.1
            // does nothing, and 1.25 zooms in; false leaves the event unconsumed.
            boolean retVal = false;
            if (s <= (1.0f-SCALE_THRESH_DELTA)) {
                zoomOut();
                retVal = true;
            } else if (s >= (1.0f+SCALE_THRESH_DELTA)) {
                zoomIn();
                retVal = true;   
            }
            
            return retVal;
        }
    }
    
    /**
     * The platform detector, fed after the versioned detector in onTouchEvent.
     */
    GestureDetector _gestureDetector;
    VersionedGestureDetector _versionedGestureDetector;
    
    /**
     * staticInit must run before reinit, because reinit calls init on the _poiCreateInfo that
     * staticInit creates.
     */
    public MyMapView(Context context, MapViewLayout parent) {
        super(context);
        _parentView = parent;
        staticInit(context);
        reinit();
    }
    
    /**
     * Sets up what lasts for the view's whole life: both gesture detectors with one listener,
     * focus for key input, the background colour, the text paint, the POI-pick state and the
     * preferences.
     */
    private void staticInit(Context context) {
        GestureDetectorListener l = new  GestureDetectorListener();
        _gestureDetector = new GestureDetector(l);
        
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(0xFFC8CCD4);
        
        _textPaint = new Paint();
        
        _textPaint.setColor(0xffff0000);
        _textPaint.setAntiAlias(true);
        _textPaint.setTextAlign(Paint.Align.LEFT);
        _textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // A text size of 16 puts the animation text's baseline at y = 16.
        _textPaintHeight = _textPaint.getTextSize();
        
        _poiCreateInfo = new PoiCreateInfo();
        _prefs = TrackStorePreferences.getInstance();
        _versionedGestureDetector = VersionedGestureDetector.newInstance(context, l);
    }
    
    /**
     * Drops all per-map state, so _mdc and _mapProvider stay null until
     * setViewParamsAndTileProvider runs; _poiCreateInfo is kept and only re-initialised.
     */
    public void reinit() {
        _mdc = null;
        _mapProvider = null;
        _viewParams = null;
        _ut = null;
        _searchViewMode = false;
        _wayPointViewMode = false;
        _poiViewMode = false;
        _poiDrawInfo = null;
        _mapKey = null;
        _viewName = null;
        
        _poiCreateInfo.init();
    }
    
    /**
     * Starts a map at its centre and minimum zoom, sized from the current view size. That size can
     * still be zero before layout, which is harmless because onDraw recomputes the view rectangle
     * on every frame.
     */
    public void setViewParamsAndTileProvider(MapViewParams viewParam,
            TileProvider tileProvider, boolean setUpUnderlyingChartLayer) {
        
        _viewParams = viewParam;
        
        _mdc = new MapDrawContext(null, _viewParams.getMapCenter(), 
                _viewParams.getMinZoomLevel(),
                0, 0, getWidth(), getHeight(), DeviceContext.getDensityScaleFactor());
        
        _mapProvider = new MercatorMapProvider(tileProvider);
        // Set the listener *after* you set up _mapProvider
        tileProvider.setTileProviderListener(this);
        
        // An existing trail is emptied and given the zoom that EdgeUniqueTrack suggests for the
        // new map's minimum zoom.
        if(_ut != null) {
            _ut.clear();
            
            int utZoom = EdgeUniqueTrack.getSuggestedZoomForUniqueTrack(_viewParams.getMinZoomLevel());
            _ut.setZoom(utZoom);
        }
        
        // Once created, the underlay stays for later maps as well, because
        // setUpUnderlyingChartLayer only creates it when it is absent.
        if(setUpUnderlyingChartLayer)
            setUpUnderlyingChartLayer();
    }
    
    public void setRegionName(String mapKey, String viewName){
        _mapKey = mapKey;
        _viewName = viewName;
    }
    
    private void setViewParams(MapViewParams viewParam) {
        _viewParams = viewParam;
    }
    
    public MapViewParams getMapViewParams() {
        return _viewParams;
    }

    public MapDrawContext getMapDrawContext() {
        return _mdc;
    }
    
    MapProvider getMapProvider() {
        return _mapProvider;
    }
    
    /**
     * Works out which area of the drawing space must be covered by tiles. Without rotation this is
     * the view itself. With rotation it is the bounding box of the view mapped through the inverse
     * matrix: for a 480x800 view at 90 degrees and scale 1 around the centre (240,400), the box
     * runs from x -160 to 640 and from y 160 to 640.
     */
    private void setupViewRectangle()
    {
        int unrotatedViewWidth = getWidth();
        int unrotatedViewHeight = getHeight();
        
        boolean ALLOW_ROTATION = (_mdc.rotationAngle != 0f);
        
        // The tile count is based on the unrotated view size in both cases.
        TileNumAndPriorityHelper.setUpTileNum(unrotatedViewWidth, unrotatedViewHeight);
        
        if(!ALLOW_ROTATION)
            _mdc.setupViewRectangle(0, 0, unrotatedViewWidth, unrotatedViewHeight);
        else {
            
            // This first call sets screentlx and the other screen fields that getRotationMatrix
            // reads to find the centre, so it must come before the matrix is built.
            _mdc.setupViewRectangle(0, 0, unrotatedViewWidth, unrotatedViewHeight);
            
            // Since rotation is enabled, we need to get the bounding box of the
            // "inverse rotated view rectangle". Inverse rotation because the
            // canvas center may be rotated by the rotation matrix. We need to 
            // undo this (because of rotation) effect.
            
            _rect.top = 0;
            _rect.left = 0;
            _rect.bottom = unrotatedViewHeight;
            _rect.right = unrotatedViewWidth;
            
            Matrix matrix = getRotationMatrix(true);
            matrix.mapRect(_rect);
            
            _mdc.setupViewRectangle((int)_rect.left, (int)_rect.top, (int)_rect.right, (int)_rect.bottom);
        }
    }
    
    /**
     * Everything up to the overlay layers is drawn on a canvas that is scaled and rotated about
     * the view centre. The bubble, current location and centre circle are drawn after the canvas
     * is restored, and they get the forward matrix to place themselves. Exceptions in either phase
     * are swallowed, so a frame drawn before setViewParamsAndTileProvider shows only the
     * background.
     */
    @Override public void onDraw(Canvas c)
    {
        boolean currentMatrixChanged = false;
        try {
            setupViewRectangle();
        
            boolean ALLOW_ROTATION = (_mdc.rotationAngle != 0f);
            boolean ALLOW_SCALING = (_mdc.densityScaleFactor != 1.0f);
            currentMatrixChanged = (ALLOW_ROTATION || ALLOW_SCALING);
        
            // The canvas state is saved only when it is transformed, and the finally block
            // restores it under the same condition, so save and restore stay paired.
            if(currentMatrixChanged) {
                c.save();
                int screentlx = _mdc.screentlx;
                int screently = _mdc.screently;
                int screenbrx = _mdc.screenbrx;
                int screenbry = _mdc.screenbry;
            
                // For a view rectangle from (0,0) to (480,800), the centre is (240,400).
                int centerX = (screentlx+screenbrx)/2;
                int centerY = (screently+screenbry)/2;
            
                // Scaling before rotating about the same centre gives the same matrix as
                // getRotationMatrix(false), so points computed with that matrix match what was
                // drawn.
                if(ALLOW_SCALING) {
                    float sf = _mdc.densityScaleFactor;
                    c.scale(sf, sf, centerX, centerY);
                }
            
                if(ALLOW_ROTATION)  
                    c.rotate(_mdc.rotationAngle, centerX, centerY);
            }
        
            // The canvas is stored in _mdc, so the provider, the underlay and the overlay layers
            // all draw through the transformed canvas.
            _mdc.setCanvas(c);
            
            drawUnderlyingChartLayerIfNecessary();
            
            _mapProvider.drawMap(_mdc);
            
            if(_augmentedRoute != null)
                drawAugmentedRoute();
            
            if(_animateMode)
                paintAnimatedObject(c);
            else {
                if (_ut != null) {
                    _mapProvider.drawTrail(_mdc, _viewParams, _ut, TRAIL_COLOR, false);
                    PoiCollection poiCollection = _ut.getPois();
                    // Draws every POI of the trail, from index 0 through size-1 inclusive.
                    if (poiCollection != null && poiCollection.getSize() > 0) {
                        int startIndex = 0;
                        int endIndex = poiCollection.getSize() - 1;
                        _mapProvider.drawPoiCollection(_mdc, poiCollection, startIndex, endIndex, -1);
                    }
                }
            }
        
            // Draw modes: 2 is search results, 1 is map POIs and 0 is waypoints. Search mode hides
            // the map POIs and waypoints, while POI and waypoint modes can be drawn together.
            if (_searchViewMode)
                _mapProvider.drawPois(getPoiDrawInfo(), _mdc, (short) 2);
            else {
                if (_poiViewMode)
                    _mapProvider.drawPois(getPoiDrawInfo(), _mdc, 
                            (short) 1);
                if (_wayPointViewMode)
                    _mapProvider.drawPois(getPoiDrawInfo(), _mdc, 
                            (short) 0);
            }
        
            // The pending pick marker is drawn in the transformed phase, at the coordinates of the
            // first tap.
            if (_poiCreateInfo._selectPoiOnMap)
                _mapProvider.paintPoiCreateInfo(_mdc, _poiCreateInfo);
        
            if(_routeBeingEdited != null)
                _mapProvider.drawEditableRoute(_mdc, _viewParams, 
                        _routeBeingEdited, AUGMENTED_ROUTE_COLOR, _routeEditingController.getEditorMode());
        
            if(_layers != null && _layers.size() > 0)
                drawOverlayLayers();
        } catch (Exception e) {
            
        } finally {
	        if(currentMatrixChanged && c != null)
	            c.restore();
        }
        
        try {
	        // Matrix is necessary for drawing the current position
	        Matrix rotationMatrix = null;
	        
	        // The forward matrix, so items drawn on the untransformed canvas land where the
	        // rotated, scaled map put their positions; null means no transform is applied.
	        if(currentMatrixChanged)
	            rotationMatrix = getRotationMatrix(false); // Not inversed
	        
	        // Bubble drawing gets the assisted route and the trail because a bubble can belong to
	        // either of them.
	        if(_poiDrawInfo != null)
	            _mapProvider.drawPoiBubble(_poiDrawInfo, _mdc, _augmentedRoute, _ut, rotationMatrix);
	        
	        _mapProvider.drawCurrentLocation(_mdc, rotationMatrix, getDrawPredictedPath());
	        
	        _mapProvider.drawCenterCircle(_mdc, _routeEditingMode);
        } catch(Exception e) {}
    }
    
    /**
     * Shows an assisted route and loads its assist points into the draw info as mode 3, with index
     * as the first point to bubble; null removes only the assist points and keeps the other
     * collections.
     */
    public void setUpAugmentedRoute(RouteAugmentedWithAssistance augmentedRoute, int index) {
        _augmentedRoute = augmentedRoute;
        if(_augmentedRoute != null) {
            PoiCollection poiCollection = _augmentedRoute.getRouteAssistPoints();
            PoiDrawInfo poiDrawInfo = getPoiDrawInfo();
            poiDrawInfo.init(poiCollection, index, (short) 3);
        } else {
            PoiDrawInfo poiDrawInfo = getPoiDrawInfo();
            poiDrawInfo.clearAssistPoints();
        }
    }
    
    private void drawAugmentedRoute() {
        _mapProvider.drawAugmentedRoute(_mdc, _viewParams, _augmentedRoute, AUGMENTED_ROUTE_COLOR);
    }


    /**
     * The bitmap's top-left corner sits at _currPoint, which starts off screen; the text line is
     * drawn at the top-left of the canvas.
     */
    private void paintAnimatedObject(Canvas graphics)
    {
        graphics.drawBitmap(_animateObject, 
                _currPoint.X, _currPoint.Y, null);
        graphics.drawText(_currPointAttrs, 0, _textPaintHeight, _textPaint);
    }
    
    public EdgeUniqueTrack getUniqueTrack()
    {
        return _ut;
    }

    /**
     * The track is kept by reference; it is not copied.
     */
    public void addUniqueTrack(EdgeUniqueTrack ut) {
        _ut = ut;
    }
    
    /**
     * postInvalidate is used so this can be called from threads other than the UI thread.
     */
    public void drawTracks()
    {
        postInvalidate();
    }
    
    /**
     * Only moves the centre; the caller must trigger a redraw.
     */
    public void changeMapCenter(GridPosition newCenter)
    {
        _mdc.setMapCenter(newCenter);
    }
    
    /**
     * The centre is converted to WGS84 on each call.
     */
    public WGS84Position getMapCenter()
    {
    	return _mdc.getMapCenter().getAsWGS84Position();
    }
    
    /**
     * The point is interpreted at cpZoom, which can differ from the current zoom level.
     */
    public void changeMapCenter(CanvasPoint newCenter, int cpZoom)
    {
        _mdc.setMapCenter(newCenter, cpZoom);
    }
    
    /**
     * Centres the map on the fix. A null fix clears the current location but leaves the centre
     * where it is.
     */
    public void setCurrentLocation(GridPosition pos)
    {
        if(pos != null)
            _mdc.setMapCenter(pos);
        
        _mdc.setCurrLocation(pos);
    }
    
    // Meant to be called as part of following the current location,
    // re-centering the map only when requested.
    public void setCurrentLocationWithConditionalCenterUpdate(Location loc, boolean recenter)
    {
        // A null fix is ignored. Auto-rotation is always requested, and re-centring depends on the
        // caller's flag.
        if(loc != null) {
            double newLat = loc.getLatitude();
            double newLon = loc.getLongitude();
            double speed = loc.getSpeed();
            setCurrentLocationWithAutoRotation(newLat, newLon, speed, true, recenter);
        }
    }
    
    /**
     * Overlay view controllers are told about every rotation change, including a reset to 0.
     */
    private void rotateMap(float angleInDegrees) {
        _mdc.setAngleRotation(angleInDegrees);
        handleRotationOverlayViewControllers();
    }
    
    /**
     * The heading comes from the calculator's previous fix. The map is rotated by the negative
     * heading, so the direction of travel points up: a heading of 90 rotates the map by -90. A
     * heading of 0 or less leaves the previous rotation in place. The speed and heading are always
     * passed to the parent's feedback view.
     */
    public void setCurrentLocationWithAutoRotation(double newLat, double newLon, double speed, boolean autorotate,
            boolean recenter) {
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        boolean courseUpDisabled = prefs.getCourseUpDisabled();
        
        GridPosition pos = new WGS84Position(newLat, newLon);
        
        HeadingCalculator headingComputer = getHeadingCalculator();
        float angleWrtLastLocToNorthAxis = headingComputer.getHeading((float) newLat, (float) newLon);
        
        _parentView.setSpeedFeedbackView(speed, angleWrtLastLocToNorthAxis, true);
        
        // Course-up rotation needs three things: a positive heading, an autorotate request and
        // course-up not disabled in the preferences.
        if (angleWrtLastLocToNorthAxis > 0 && autorotate && !courseUpDisabled) {
            rotateMap(-angleWrtLastLocToNorthAxis);
        }
            
        _mdc.setCurrLocation(pos);
        
        // The current location is always updated, but the centre only moves when recenter is true,
        // so the user can pan away while the fix keeps moving.
        if(pos != null && recenter)
             _mdc.setMapCenter(pos);
    }
    
    /**
     * Touch coordinates have already been mapped into drawing space by dispatchTouchEvent. The
     * pinch detector gets the first chance, and only an event it does not consume reaches the tap
     * and scroll detector.
     */
    @Override  public boolean onTouchEvent(MotionEvent event) {
        if (_versionedGestureDetector != null && _versionedGestureDetector.onTouchEvent(event)) {
            return true;
        }

        if (_gestureDetector.onTouchEvent(event)) {
            return true;
        }
        
        return super.onTouchEvent(event);
    }
    
    /**
     * D-pad keys become direction codes and move the centre by the preferred number of pixels. Any
     * other key returns false at once without calling the superclass.
     */
    @Override  public boolean onKeyDown(int keyCode, KeyEvent ev) {
        boolean retVal = false;
        int direction = -1;

        // Directions: 1 = up, 2 = down, 4 = right, 8 = left
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            direction = 4;
            break;
            
        case KeyEvent.KEYCODE_DPAD_LEFT:
            direction = 8;
            break;
            
        case KeyEvent.KEYCODE_DPAD_DOWN:
            direction = 2;
            break;
            
        case KeyEvent.KEYCODE_DPAD_UP:
            direction = 1;
            break;

        default:
            return retVal;
        }
        
        if(direction != -1) {
            // Move sensitivity is the pixel distance passed to the provider for one key press.
            int pixelsMoved = _prefs.getMoveSensitivity();
            retVal = handleMovement(direction, pixelsMoved);
        }
        else
            retVal = super.onKeyDown(keyCode, ev);
        
        return retVal;
    }
    
    /*
     *  TileProviderListener interface method implementation
     */
    public void tileLoadedAsynchronously(int x, int y, int z) {
        // A tile can finish loading on a loader thread, so the redraw is posted instead of calling
        // invalidate.
        postInvalidate();
    }
    
    /**
     * Moving by hand turns the my-location button back on when location following is active; the
     * result is always true.
     */
    private boolean moveToNewCenter(GridPosition newCenter) {
        _mdc.setMapCenter(newCenter);
        
        showMyLocButtonConditionally();
        postInvalidate();
        
        return true;
    }
    
    /**
     * The provider works out the new centre from the direction code and pixel count; the bubble
     * view and the overlay controllers are then told about the move, flagged as via-touch.
     */
    private boolean handleMovement(int direction, final int pixelsMoved) {
       
        GridPosition newCenter = _mapProvider.getCenterPositionWhenMoving(_mdc, direction, pixelsMoved);
        handleMovementForBubbleView();
        
        boolean retVal = moveToNewCenter(newCenter); 
        handleMoveOverlayViewControllers(true);
        
        return retVal;
    }
    
    /**
     * Maps a drag to a direction code along its larger axis: dx=3, dy=-5 gives 1 (up), dx=-4, dy=2
     * gives 8 (left), and a drag under 1 px on its larger axis gives -1.
     */
    private int deltaToDirection(float dx, float dy) {
        int direction = -1;
        float dxabs = Math.abs(dx);
        float dyabs = Math.abs(dy);
        
        if(dyabs > dxabs) {
            if(dyabs >= 1.f) {
                if(dy > 0)
                    direction = 2;
                else
                    direction = 1;
            }
        } else if(dxabs >= 1.f) {
            if(dx > 0)
                direction = 4;
            else
                direction = 8;
        }
  
        return direction; 
    }
    
    /**
     * Distances are cut to whole pixels, so a scroll step of 0.7 px moves nothing; the fling flag
     * plays no part in the result.
     */
    private boolean handleMovementForTouch(float dx, float dy, boolean fling) {
        
        GridPosition newCenter = _mapProvider.getCenterPositionWith2DMovement(_mdc, (int)dx, (int)dy);
        boolean retVal = moveToNewCenter(newCenter);
        handleMovementForBubbleView();
        handleMoveOverlayViewControllers(true);

	    return retVal;
    }
    
    /**
     * Tap priority: a visible bubble view is hidden first, then a pending waypoint pick takes the
     * tap, and then the drawn items are hit-tested. A miss while a bubble is showing only closes
     * the bubble and consumes the tap.
     */
    private boolean selectAction(MotionEvent e) {
        boolean handled  = true;
        
        if(!handleSingleTopForBubbleView()) {
	        if (_poiCreateInfo._selectPoiOnMap) {
	            int xscreen = (int) e.getX();
	            int yscreen = (int) e.getY();
	            handleClickInPoiEntryMode(xscreen, yscreen, _poiCreateInfo, true);
	        } else {
	            // Hit-testing runs only when something is drawn that can be tapped.
	            if(_poiViewMode || _wayPointViewMode || _searchViewMode 
	                    || _mdc.currLocation != null 
	                    || _augmentedRoute != null 
	                    || _routeEditingMode
	                    || (_ut != null && _ut.hasPois()) || _layers != null)  {
	                int xscreen = (int) e.getX();
	                int yscreen = (int) e.getY();
	                boolean clickHandled = handleClickInPoiWayPointViewMode(xscreen, yscreen);
				    if (!clickHandled 
						    && _poiDrawInfo != null && _poiDrawInfo.hasSomethingToBubble()
						    ) {
				        _poiDrawInfo.setNothingToBubble();
				        invalidate();
				        
				        // We want to ignore the click
				        return true; 
				    }
			    }
	            handled = false;
	        }
        }
        
        return handled;
    }
    
    /**
     * Hit tests run in a fixed order and the first hit wins: overlay layers, the edited route,
     * assist points, trail POIs, the current location, search results, waypoints and then map
     * POIs. In search mode the tap is always consumed, so waypoints and map POIs are never tested
     * while searching.
     */
    private boolean handleClickInPoiWayPointViewMode(int xclick, int yclick) {
        if(_layers != null && _layers.size() > 0) {
	        boolean retval = handleTapForOverlayLayers(xclick, yclick);
	        if(retval)
	            return true;
        }
        
        if(_routeEditingMode && _routeBeingEdited != null) {
            // On a hit, slot 0 is the point type and slot 1 the index; an index of -1 means the
            // route was missed.
            _mapProvider.getPointClickedOnEditableRoute(_mdc, _routeBeingEdited, xclick, yclick, _2inttmps);
            if(_2inttmps[1] != -1) {
                handleClickOnRouteBeingEdited(_2inttmps[0], _2inttmps[1]);
                return true;
            }
        }
        
        if(_augmentedRoute != null) {
            // Slot 0 is the assist mode that the bubble uses and slot 1 is the point index.
            _mapProvider.getPointClickedOnAugmentedRoute(_mdc, _augmentedRoute, xclick, yclick, _2inttmps);
            int index = _2inttmps[1];
            if(index != -1) {
                int mode = _2inttmps[0];  
                PoiDrawInfo poiDrawInfo = getPoiDrawInfo();
                poiDrawInfo.setRouteAssistPointToBubble(mode, index);
                invalidate();
                return true;
            }
        }
        
        if(_ut != null && _ut.hasPois()) {
            PoiCollection poiCollection = _ut.getPois();
            // Returns the index of the trail POI under the tap, or -1.
            int pt = _mapProvider.findPointToBubble(_mdc, poiCollection, xclick, yclick);
            if(pt != -1) {
                PoiDrawInfo poiDrawInfo = getPoiDrawInfo();
                poiDrawInfo.setUniqueTrackIndexToBubble(pt);
                invalidate();
                return true;
            }
        }
        
        if(_mdc.currLocation != null) {
            boolean clicked = _mapProvider.isCurrentLocationClicked(_mdc, xclick, yclick);
            if(clicked) {
                getPoiDrawInfo().setBubbleCurrLocation(true);
                invalidate();
                return true;
            }
        }
        
        if(_searchViewMode) {
            // The mode argument 2 matches the search-result draw mode used in onDraw.
            int pt = _mapProvider.findPointToBubble(_mdc, _poiDrawInfo, 2, 
                    xclick, yclick);
            if(pt != -1) {
                _poiDrawInfo.setSearchResultToBubble(pt);
                invalidate();
            }
            return true;
        } 
        
        if(_wayPointViewMode) {
            int pt = _mapProvider.findPointToBubble(_mdc, _poiDrawInfo, 0, 
                    xclick, yclick);
            if(pt != -1) {
                _poiDrawInfo.setIndexToBubble(pt);
                invalidate();
                return true;
            }
        }
        
        if(_poiViewMode) {
            int pt = _mapProvider.findPointToBubble(_mdc, _poiDrawInfo, 1, 
                    xclick, yclick);
            if(pt != -1) {
                _poiDrawInfo.setMapIndexToBubble(pt);
                invalidate();
                return true;
            }
        }
        
        return false; 
    }
    
    
    /**
     * A two-tap pick. In state 0 the tap is stored and a marker is drawn. In state 1 a tap within
     * 50 px confirms the first tap's position; for example, a first tap at (100,200) and a second
     * at (130,240) confirm, while a second at (130,260) cancels because dy is 60. A confirmed pick
     * goes to the navigator as a new waypoint position, and the context must be a
     * TrackNavigatorActivity.
     */
    private void handleClickInPoiEntryMode(int xscreen, int yscreen, PoiCreateInfo poiCreateInfo, 
            boolean checkWithNewCoords) {
        if (poiCreateInfo._state == 0) {
            poiCreateInfo._state = 1;
            poiCreateInfo._xscreen = xscreen;
            poiCreateInfo._yscreen = yscreen;
            invalidate();
        } else if(poiCreateInfo._state == 1) {
            if(checkWithNewCoords) {
	            int lastX = poiCreateInfo._xscreen;
	            int lastY = poiCreateInfo._yscreen;
	            if(Math.abs(xscreen - lastX) > POI_CREATE_CLICK_EPSA ||
	                    Math.abs(yscreen - lastY) > POI_CREATE_CLICK_EPSA) {
	                handleEscapeInPoiEntryMode();
	                return;
	            }
            }
            
            // The position comes from the stored first tap, not from the confirming tap.
            GridPosition gridPos = _mapProvider.pixelCoordsToGridPosition(_mdc,
                    poiCreateInfo._xscreen, poiCreateInfo._yscreen);
            
            WGS84Position wgsPos = gridPos.getAsWGS84Position();
            double latitude = wgsPos.getLatitude();
            double longitude = wgsPos.getLongitude();  
            
            // Reset the POI entry mode, so that the next click in any of
            // the POI views does not immediately open up the new POI entry screen
            // that needs the user to press "escape".
            
            resetPoiCreateInfoMode();
            
            TrackNavigatorActivity activity = (TrackNavigatorActivity) getContext();
            TrackListScreenNavigator tnavig = activity._trackNavigator;
            tnavig.wayPointFromMapSelect((float) latitude, (float) longitude);
        }
    }
    
    /**
     * Closes a drawn bubble if there is one; false means nothing was shown.
     */
    private boolean handleEscapeInPoiDrawMode() {
        if(_poiDrawInfo != null) {
            boolean somethingBubbled = _poiDrawInfo.hasSomethingToBubble();
            if(somethingBubbled) {
                _poiDrawInfo.setNothingToBubble();
                invalidate();
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Cancels only a pick that is waiting for its confirming tap; the pick mode itself stays on.
     */
    private boolean handleEscapeInPoiEntryMode() {
        boolean escapeHandled = true;
        
        if (_poiCreateInfo._selectPoiOnMap && _poiCreateInfo._state == 1) {
            _poiCreateInfo._state = 0;
            invalidate();
        }
        else
            escapeHandled = false;
        
        return escapeHandled;
    }
    
    /**
     * Escape first cancels a pending pick and only otherwise closes a bubble, so one press never
     * does both.
     */
    public boolean handleEscape() {
        boolean escapeHandled = handleEscapeInPoiEntryMode();
        return escapeHandled ? escapeHandled : handleEscapeInPoiDrawMode();
    }

    /**
     * The bubble view and the overlay controllers are notified even when the zoom level is already
     * at its maximum.
     */
    public void zoomIn()
    {
        int currZoom = _mdc.getZoomLevel();

        int maxZoom = Math.max(_viewParams.getMaxZoomLevel(), s_globalMaxZoom);
        if(currZoom < maxZoom) {
            _mdc.setZoomLevel(++currZoom);
            postInvalidate();
        }
        
        handleZoomForBubbleView();
        
        handleZoomOverlayViewControllers();
    }

    /**
     * Above the map's minimum, zooming out always works. At or below it, each call drops one more
     * level only while the provider has a centre tile there: with a minimum of 10, zoom 10 goes to
     * 9 and then to 8 only if those tiles exist.
     */
    public void zoomOut()
    {
        int currZoom = _mdc.getZoomLevel();
        
        if(currZoom > _viewParams.getMinZoomLevel()) {
            _mdc.setZoomLevel(--currZoom);
            postInvalidate();
        } else if(ALLOW_ZOOMOUT_BELOW_MINZOOM) {
            // Allow zooming below the normal min zoom
            boolean isTileAvailable = _mapProvider.isCenterTileAvailableAtLowerZoom(_mdc);
            if(isTileAvailable) {
                _mdc.setZoomLevel(--currZoom);
                postInvalidate();  
            } 
        }
        
        handleZoomForBubbleView();
        
        handleZoomOverlayViewControllers();
    }
    
    /**
     * The animator is created on first use with the current provider and draw context, and
     * collects entries until startAnimation runs.
     */
    public void addTrackStoreEntryToAnimate(TrackStore.TrackStoreEntry entry)
    {
        if (_animator == null)
            _animator = new TrackAnimator(this, _mapProvider, _mdc); 
        
        _animator.addTrackStoreEntry(entry);
    }
    
    /**
     * Animation mode is switched on and the marker reset off screen before the timer starts. The
     * timer is only created when the animator exists and its initAnimate succeeds.
     */
    public void startAnimation()
    {
        _animateMode = true;
        
        _currPoint = new CanvasPoint(OUTSIDE_SCREEN_COORDS, OUTSIDE_SCREEN_COORDS);
        _currPointAttrs = "";
        
        if(_animateObject == null) {
            Resources resources = getContext().getResources();
            _animateObject = BitmapFactory.decodeResource(resources, R.drawable.ball);   
        }
    
        if (_animator != null && _animator.initAnimate(this, _mapProvider, _mdc)) {
            // If found, we will proceed with the animation
            _animationId = new Timer();
            // The animator runs first at once and then every ANIMATION_PERIOD ms on the timer's
            // own thread, which is why its callbacks redraw through postInvalidate.
            _animationId.scheduleAtFixedRate(_animator, 0, ANIMATION_PERIOD);
        }
    }
    
    public void clearMyLocation() {
        _mdc.setCurrLocation(null);
    }
    
    /**
     * Empties the trail, stops any animation and closes any bubble; the view is not redrawn here.
     */
    public void clearTracks()
    {
        if(_ut != null) {
            _ut.clear();
        }
        
        finishAllAnimations();
        
        if(_poiDrawInfo != null) {
            _poiDrawInfo.setNothingToBubble();
        }
    }
    
    public void finishAllAnimations()
    {
        if(_animateMode)
            finishAnimation();
    }
    
    /**
     * A cancelled Timer cannot be scheduled again, and the animator is dropped, so a new animation
     * needs new entries through addTrackStoreEntryToAnimate before startAnimation.
     */
    public void finishAnimation() 
    {
    	_animateMode = false;
        if(_animationId != null)
            _animationId.cancel();
        
        if (_animator != null)
            _animator.finishAnimation();
        _animator = null;
    }

    /**
     * Called from the animator's timer thread, so it posts the redraw instead of calling
     * invalidate.
     */
    public void setAnimatePoint(CanvasPoint pt, String attrs)
    {
        _currPoint = pt;
        _currPointAttrs = attrs;
        postInvalidate();
    }
    
    public void setAnimateLonLatPoint(GridPosition pos, String attrs)
    {
        // !!! currently not implemented
    }
    
    /**
     * Renderer callback for the end of an animation; it goes through the same teardown as a manual
     * stop.
     */
    public void animationDone()
    {
        finishAnimation();
    }
    
    /**
     * Creates the draw info on first request, so callers of this method never see null.
     */
    public PoiDrawInfo getPoiDrawInfo() {
        if(_poiDrawInfo == null)
            _poiDrawInfo = new PoiDrawInfo();
        
        return _poiDrawInfo;
    }
    
    /**
     * Stops the waypoint display and cancels any waypoint pick, including its drawn marker.
     */
    public void clearWayPointViewAndCreate() {
        resetPoiCreateInfoMode();
        _wayPointViewMode = false;
    }
    
    public void clearPoiViewMode() {
        _poiViewMode = false;
    }
    
    public void setSearchViewMode(boolean b) {
        _searchViewMode = b;
    }
    
    /**
     * Also empties the stored search results, creating the draw info if it does not exist yet.
     */
    public void clearSearchViewMode() {
        _searchViewMode = false;
        PoiDrawInfo poiDrawInfo = getPoiDrawInfo();
        poiDrawInfo.clearSearchResults();
    }
    
    /**
     * A loaded waypoint collection is reused only when its key matches the requested file (both
     * null, or equal strings) and PoiDb still reports it as cached; otherwise null tells the
     * caller to load it again.
     */
    private PoiCollection canReuseWayPointPois(String poiFileUrl) {
        PoiDrawInfo poiDrawInfo = getPoiDrawInfo();
        PoiCollection poic = poiDrawInfo.getPoiCollection();
        
        if (poic != null) {
            if (poiFileUrl == null) {
                if (poic.getKey() != null)
                    return null;
            } else {
                String currKey = poic.getKey();
                if (currKey == null || !currKey.equals(poiFileUrl))
                    return null;
            }

            // If reached here, we can try reusing the POI data 
            
            PoiDb poiDb = PoiDb.getInstance();
            boolean isCached = poiDb.isCachedPoiCollection(poic);
            if (!isCached)
                poic = null;
        } else
            poic = null;

        return poic;
    }
    
    /**
     * A reusable collection is shown at once. Otherwise a worker thread loads it behind
     * cancellable dialog 0, and the result comes back through poiDbOperResult.
     */
    public void viewWayPointAction(String poiFileUrl) {
        // Clear search results if any
        clearSearchViewMode();
        
        PoiCollection poiCollection = canReuseWayPointPois(poiFileUrl);
        if(poiCollection != null)
            validPoiCollectionAvailable(poiCollection);
        else {
        
	        // The operation mode given here comes back in the result: 3 selects the map-POI path
	        // and every other value the waypoint path.
	        CancellablePoiDbOper oper = new CancellablePoiDbOper(this, 0);
	        oper.setZoomForPoi(ZOOM_LEVEL_FOR_VIEW_POIS);
	        oper.setPoiFileUrl(poiFileUrl);
	        
	        String title = "Loading WayPoints.";
	        String mesg = "Please wait while the WayPoints are loaded....";
	        
	        ActivityWithBuiltInDialogs activity = 
	            (ActivityWithBuiltInDialogs) getContext();
	        // The dialog is prepared before it is shown, and the thread starts last, so the dialog
	        // exists before any result can dismiss it.
	        activity.prepareCancellableDialog(title, mesg, oper);
	        activity.showDialog(0);
	    
	        Thread thr = new Thread(oper);
	        thr.start();
        }
    }
    
    /**
     * Cached map POIs are reused only when their key equals the current map key, PoiDb still holds
     * them and the map centre lies inside the current map's extent.
     */
    private PoiCollection canReuseMapPois() {
        PoiDrawInfo poiDrawInfo = getPoiDrawInfo();
        PoiCollection poic = poiDrawInfo.getMapPois();
        
        if (poic != null && poic.getKey().equals(_mapKey)) {
            // Do further checks about whether the poiCollection is still good
            PoiDb poiDb = PoiDb.getInstance();
            boolean isCached = poiDb.isCachedPoiCollection(poic);
            if (!isCached)
                return null;
            
            if (_viewParams.insideMapExtent(_mdc.getMapCenter()))
                return poic;
        }
        
        return null;
    }
    
    /**
     * The reuse path goes straight to poisForMapLoaded with no error. Otherwise the POIs are
     * loaded around the current map centre on a worker thread behind dialog 0.
     */
    public void viewPoisAction() {
        clearSearchViewMode();
        
        PoiCollection reuse = canReuseMapPois();
        
        if(reuse != null)
            poisForMapLoaded(3, "", reuse, false, "");
        else {
        
	        CancellablePoiDbOper oper = new CancellablePoiDbOper(this, 3);
	        oper.setZoomForPoi(ZOOM_LEVEL_FOR_VIEW_POIS);
	        
	        WGS84Position mcenter = _mdc.getMapCenter().getAsWGS84Position();
	        oper.setLoadMapPoisParams(_mapKey, (float) mcenter.getLatitude(), (float) mcenter.getLongitude());
	        
	        String title = "Loading POIs.";
	        String mesg = "Please wait while the POIs are loaded....";
	        
	        ActivityWithBuiltInDialogs activity = 
	            (ActivityWithBuiltInDialogs) getContext();
	        activity.prepareCancellableDialog(title, mesg, oper);
	        activity.showDialog(0);
	    
	        Thread thr = new Thread(oper);
	        thr.start();
        }
    }
    
    /**
     * Executes in some thread (not the UI thread); the result is handed
     * over to the UI thread, where it is displayed.
     */
    public void poiDbOperResult(final int operationMode, final String key, 
            final PoiCollection poiCollection, final boolean error,
            final String errorMessage) {
        // Runs on the loading thread; the parameters are final so the Runnable can carry them to
        // the UI thread, and the context must be an Activity.
        Activity activity = (Activity) getContext();
        
        activity.runOnUiThread(
            new Runnable() {
                public void run() {
                    PostDbOper(operationMode, key, poiCollection, error, 
                            errorMessage);
                }
            }
            );
    }
    
    /**
     * This function should execute on the Main UI thread
     * It may make UI calls as necessary (e.g., viewing POIs/Waypoints).
     */
    private void PostDbOper(int operator, String poiFileName,
            PoiCollection poiCollection, boolean err, String mesg) {    
        // A failure to dismiss the loading dialog is ignored, so the result is still handled.
        try {
            ActivityWithBuiltInDialogs a = (ActivityWithBuiltInDialogs) getContext();
            a.dismissDialog(0);
        } catch(Exception exc) {
        }
    
        // Mode 3 results are map POIs and everything else is waypoints, as set when the operation
        // was created.
        if(operator == 3)
            poisForMapLoaded(operator, poiFileName, poiCollection, err, mesg);
        else {
            // On error the waypoint mode is turned off and info dialog 1 shows the message.
            if (err) {
                _wayPointViewMode = false;
                String title = "Waypoints load Error";
                String msg = "Error loading Waypoints: " + mesg;
                ActivityWithBuiltInDialogs a = (ActivityWithBuiltInDialogs) getContext();
                a.prepareInfoDialog(title, msg, null);
                a.showDialog(1);            
            } else
                validPoiCollectionAvailable(poiCollection);
        }    
            
    }
            
    /**
     * Switches the map's name and view parameters to the map the collection belongs to, when that
     * differs from the current key. The centre and zoom in _mdc are left as they are, and a null
     * parameter set leaves the current map unchanged.
     */
    private void changeCurrentMap(String collectionKey) {
        // Change the currently viewed map to the collection given
        if(!collectionKey.equals(_mapKey)) {
            MapDb mapDb = MapDb.getInstance();
            Pair props = mapDb.getMapProperties(collectionKey);
            String newViewName = (String) props.first;
            
            MapViewParams newParams = mapDb.getMapViewParams(collectionKey);
            
            if(newParams != null) {
                setRegionName(collectionKey, newViewName);
                setViewParams(newParams);
            }
        }
    }
    
    /**
     * An empty or missing collection is checked before the error flag, so either case shows the No
     * POIs dialog instead of the error dialog.
     */
    private void poisForMapLoaded(int operator, String poiFileName,
            PoiCollection poiCollection, boolean err, String mesg) {
        if(poiCollection == null || poiCollection.getSize() == 0) {
            String title = "No POIs.";
            String msg = "No POIs are available for the current map.";
            ActivityWithBuiltInDialogs a = (ActivityWithBuiltInDialogs) getContext();
            a.prepareInfoDialog(title, msg, null);
            a.showDialog(1);
        } else {
	        if (err) {
	            _poiViewMode = false;
	            String title = "POI Load Error.";
	            String msg = "Error loading POIs: " + mesg;
	            ActivityWithBuiltInDialogs a = (ActivityWithBuiltInDialogs) getContext();
	            a.prepareInfoDialog(title, msg, null);
	            a.showDialog(1);
	        } else {
	            // On success, map POI mode is turned on, the map is switched to the collection's
	            // map and the draw info is loaded as mode 1 with nothing bubbled. The category
	            // list view is then pushed and the rating event recorded.
	            _poiViewMode = true;
	            
	            String collectionKey = poiCollection.getKey();
	            changeCurrentMap(collectionKey);
	            
	            PoiDrawInfo poiDrawInfo = getPoiDrawInfo();
	            poiDrawInfo.init(poiCollection, -1, (short) 1);
	            
	            TrackNavigatorActivity activity = (TrackNavigatorActivity) getContext();
	            TrackListScreenNavigator tnavig = activity._trackNavigator;
	            View lview = tnavig.getCategoryPoiView(poiCollection);
	            // The list view's Integer tag is the index that gets pushed; a view without a tag
	            // is not pushed.
	            Integer integ = (Integer) lview.getTag();
	            if(integ != null) {
	                int index = integ.intValue();
	                tnavig.pushCurrentView(index);
	            }
	            
	            activity.significantEventForRating(FeatureFlag.VIEW_POIS, false);
	        }
        }
    }
    
    /**
     * An empty collection turns waypoint mode off and shows info dialog 1. Otherwise waypoint mode
     * is turned on, the draw info is loaded as mode 0 and the waypoint list view is pushed.
     */
    private void validPoiCollectionAvailable(PoiCollection poiCollection) {
        TrackNavigatorActivity activity = 
            (TrackNavigatorActivity) getContext();
       
        if (poiCollection.getSize() == 0) {
            _wayPointViewMode = false;
            String title = "No Way Points.";
            String msg = "You have not created any Way Points.";
  
            activity.prepareInfoDialog(title, msg, null);
            activity.showDialog(1);
        } else {
            _wayPointViewMode = true;
            PoiDrawInfo poiDrawInfo = getPoiDrawInfo();
            // No bubble point is selected initially
            poiDrawInfo.init(poiCollection, -1, (short) 0);

            // get the trackNavigator.
            TrackListScreenNavigator tnavig = activity._trackNavigator;

            // create the list view for the WayPoints
            View lview = tnavig.getPoiListView(poiDrawInfo, _mdc, true);

            // Do the necessary push
            Integer integ = (Integer) lview.getTag();
            if (integ != null) {
                int index = integ.intValue();
                tnavig.pushCurrentView(index);
            }
        }
    }
    
    /**
     * Turns waypoint picking on; init then restarts the pick from scratch.
     */
    public void setPoiCreateInfoMode() {
        _poiCreateInfo._selectPoiOnMap = true;
        _poiCreateInfo.init();

    }
    
    /**
     * Redraws at once, so a pending pick marker disappears.
     */
    public void resetPoiCreateInfoMode() {
        if (_poiCreateInfo != null) {
            _poiCreateInfo._selectPoiOnMap = false;
            _poiCreateInfo.init();
            invalidate();
        }
    }
    
    /**
     * Mode 3 selects the assist-point iterator and any other mode the default iterator. The map is
     * centred on the POI at index, and the iterator and bubble are moved to it; an index without a
     * POI changes nothing.
     */
    public void setCurrentPoi(int index, int mode) {
        PoiDrawInfo poiDrawInfo =  getPoiDrawInfo();
        PoiDrawInfo.PoiIterator poiIterator; 
        if(mode == 3)
            poiIterator = poiDrawInfo.getPoiIterator(mode);
        else
            poiIterator = poiDrawInfo.getPoiIterator();
        PoiCollection poiCollection = poiIterator.getUnderlyingCollection();
        
        if (poiCollection != null) {
            Poi poi = poiCollection.elementAt(index);
            if (poi != null) {
                // Move the center to this POI
                poiIterator.reset(index);
                poiIterator.setUnderlyingBubbleIndex(index);    
                GridPosition newCenter = new WGS84Position(poi.getLatitude(), poi.getLongitude());
                _mdc.setMapCenter(newCenter);
                invalidate();
            }
        }
    }
 
    // It is the caller, the current activity, which needs to be
    // cognizant of the currently issued call to "NextPoi". The getContext()
    // Activity *logically* does not know this !
    
    public Poi nextPoi(int mode) {
        Poi retVal = null;
        
        // Stepping works only while some POI set is displayed. The iterator returns -1 at the end,
        // and then null is returned and nothing moves.
        if (_wayPointViewMode || _poiViewMode || _searchViewMode
                || _augmentedRoute != null) {
            
            PoiDrawInfo poiDrawInfo =  getPoiDrawInfo();
            PoiDrawInfo.PoiIterator poiIterator;
            
            if(mode == 3)
                poiIterator = poiDrawInfo.getPoiIterator(mode);
            else
                poiIterator = poiDrawInfo.getPoiIterator();
        
            int nextPoi = poiIterator.getNextPoi();
            if (nextPoi != -1) {
                poiIterator.setUnderlyingBubbleIndex(nextPoi);
                PoiCollection poiCollection = poiIterator.getUnderlyingCollection();
                retVal = poiCollection.elementAt(nextPoi);
                GridPosition newCenter = new WGS84Position(retVal.getLatitude(), retVal.getLongitude());
                _mdc.setMapCenter(newCenter);
                invalidate();
            }
        }
        
        return retVal;
    }
    
    /**
     * Mirrors nextPoi, stepping backwards: the iterator's previous index becomes the bubble and
     * the map centres on that POI.
     */
    public Poi previousPoi(int mode) {
        Poi retVal = null;
        
        if (_wayPointViewMode || _poiViewMode || _searchViewMode || 
                _augmentedRoute != null) {
        	
            PoiDrawInfo poiDrawInfo =  getPoiDrawInfo();
            PoiDrawInfo.PoiIterator poiIterator;
            
            if(mode == 3)
                poiIterator = poiDrawInfo.getPoiIterator(mode);
            else
                poiIterator = poiDrawInfo.getPoiIterator();
        
            int nextPoi = poiIterator.getPreviousPoi();
            if (nextPoi != -1) {
                poiIterator.setUnderlyingBubbleIndex(nextPoi);
                PoiCollection poiCollection = poiIterator.getUnderlyingCollection(); 
                retVal = poiCollection.elementAt(nextPoi);
                GridPosition newCenter = new WGS84Position(retVal.getLatitude(), retVal.getLongitude());
                _mdc.setMapCenter(newCenter);
                invalidate();
            }
        }
        
        return retVal;
    }
  
    /**
     * With no draw info yet, false is returned without creating one.
     */
    public boolean hasPreviousPoi(int mode) {
        if(_poiDrawInfo == null)
            return false;
        
        PoiDrawInfo.PoiIterator poiIterator;
        
        if(mode == 3)
            poiIterator = _poiDrawInfo.getPoiIterator(mode);
        else
            poiIterator = _poiDrawInfo.getPoiIterator();
        
        return poiIterator.hasPreviousPoi();
    }
    
    /**
     * Same iterator choice as hasPreviousPoi; the answer comes from the iterator's forward check.
     */
    public boolean hasNextPoi(int mode) {
        if(_poiDrawInfo == null)
            return false;
        
        PoiDrawInfo.PoiIterator poiIterator; 
        
        if(mode == 3)
            poiIterator = _poiDrawInfo.getPoiIterator(mode);
        else
            poiIterator = _poiDrawInfo.getPoiIterator();
        
        return poiIterator.hasNextPoi();
    }
    
    /**
     * In this function, the caller already knows the POI that needs to be set
     * at, together with its index. The map is centered on the POI and the
     * iterator is moved to the given index.
     */
    
    public void setSelectedPoi(Poi poi, int index) {
        // Works only when draw info already exists, always uses the default iterator and does not
        // redraw.
        if(_poiDrawInfo != null) {
            
            GridPosition newCenter = new WGS84Position(poi.getLatitude(), poi.getLongitude());
            _mdc.setMapCenter(newCenter);
            
            PoiDrawInfo.PoiIterator poiIterator = _poiDrawInfo.getPoiIterator();
            poiIterator.setUnderlyingBubbleIndex(index);
            poiIterator.reset(index);
        }
    }
    
    private HeadingCalculator getHeadingCalculator() {
        if (_headingComputer == null)
             _headingComputer = new HeadingCalculator();
         return _headingComputer;
    }

    /**
     * Stopping auto-follow rotates the map back to 0 and switches the my-location button off,
     * which needs a non-null helper.
     */
    public void setupAutoFollow(boolean starting, MyLocButtonHelper helper) {
        setupAutoRotation(starting);
        
        _mylocHelper = helper;
        if(!starting)
            _mylocHelper.disableMyLocation();
    }
    
    /**
     * Called when the map is moved. While the current location is being
       followed, the "mylocation" button is turned on.
     */
    private void showMyLocButtonConditionally() {
        // The button is enabled only while location following is active.
        if(_mylocHelper != null && TrackManager.getFollowLocationOn())
            _mylocHelper.enableMyLocation();
    }
    
    /**
     * Starting resets the heading calculator; stopping sets the rotation back to 0 and notifies
     * the overlay controllers.
     */
    public void setupAutoRotation(boolean starting) {
        if (starting) {
            HeadingCalculator headingComputer = getHeadingCalculator();
            headingComputer.reset();
        } else
            rotateMap(0);
    }
    
    /**
     * Builds the single static matrix that every caller and instance shares, resetting it first,
     * so the returned object is overwritten by the next call. The inverse form uses 1/scale and
     * the negated angle: at density 1.5 and 30 degrees, forward scales by 1.5 and rotates 30
     * degrees about the centre, and inverse scales by about 0.667 and rotates -30 degrees. With no
     * scale and no rotation it is the identity.
     */
    private Matrix getRotationMatrix(boolean inverse) {
        if(_rotationMatrix == null)
            _rotationMatrix = new Matrix();
        
        _rotationMatrix.reset();
        
        int screentlx = _mdc.screentlx;
        int screently = _mdc.screently;
        int screenbrx = _mdc.screenbrx;
        int screenbry = _mdc.screenbry;
            
        int centerX = (screentlx+screenbrx)/2;
        int centerY = (screently+screenbry)/2;


        boolean ALLOW_SCALING = (_mdc.densityScaleFactor != 1.0f);
        
        if(ALLOW_SCALING) {
            float scale = inverse ? 1f/_mdc.densityScaleFactor : _mdc.densityScaleFactor;
            _rotationMatrix.preScale(scale, scale, centerX, centerY);
        }
        
        // The scale is uniform and about the same centre as the rotation, so the two commute and
        // their order does not change the mapped points.
        float angle = inverse ? -_mdc.rotationAngle : _mdc.rotationAngle;
       
       /* TODO: Check if the order of translation/rotation and scaling matter */
        
        _rotationMatrix.preRotate(angle, centerX, centerY);
        
        return _rotationMatrix;
    }
    
    /**
     * Maps a raw screen point into drawing space through the inverse matrix, cutting the results
     * to whole pixels; with no transform the point is copied unchanged.
     */
    public void getCoordinatesWithRespectToRotatedAxis(int screenx, int screeny, int[] coords) {
        
        boolean ALLOW_SCALING = (_mdc.densityScaleFactor != 1.0f);
        boolean currentMatrixChanged = (_mdc.rotationAngle != 0 || ALLOW_SCALING);
        
        if(currentMatrixChanged) {
            _tmp2floats[0] = screenx;
            _tmp2floats[1] = screeny;
            Matrix matrix = getRotationMatrix(true);
            
            matrix.mapPoints(_tmp2floats);
            coords[0] = (int) _tmp2floats[0];
            coords[1] = (int) _tmp2floats[1];
        } else {
            coords[0] = screenx;
            coords[1] = screeny;
        }
    }
    
    /**
     * Rewrites the event's own coordinates through the inverse matrix, so every later handler
     * (both gesture detectors and the tap hit tests) sees drawing-space positions.
     */
    private void updateTouchEventForRotation(MapDrawContext mdc, MotionEvent event) {
        boolean ALLOW_SCALING = (_mdc.densityScaleFactor != 1.0f);
        boolean currentMatrixChanged = (_mdc.rotationAngle != 0 || ALLOW_SCALING);
        if(currentMatrixChanged) {
            _tmpRotationFloats[0] = event.getX();
            _tmpRotationFloats[1] = event.getY();
            
            Matrix matrix = getRotationMatrix(true);
            
            matrix.mapPoints(_tmpRotationFloats);
            event.setLocation(_tmpRotationFloats[0], _tmpRotationFloats[1]);
        }
    }
    
    /**
     * The coordinates are remapped before dispatch, so onTouchEvent and the detectors never see
     * raw screen positions.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        updateTouchEventForRotation(_mdc, ev);
        
        return super.dispatchTouchEvent(ev);
    }
    
    /**
     * Trackball events get the same remapping as touch events.
     */
    @Override public boolean dispatchTrackballEvent(MotionEvent ev) {
        updateTouchEventForRotation(_mdc, ev);
        
        return super.dispatchTrackballEvent(ev);
    }
    
    /**
     * Rotates by a fixed angle and redraws at once, with no heading involved.
     */
    public void testRotation(float angleInDegrees) {
        rotateMap(angleInDegrees);
        invalidate();
    }
    
    /**
     * Both values are stored as given; a non-null route is drawn even when editingMode is false,
     * but its taps are handled only in editing mode.
     */
    public void setUpRouteEditing(boolean editingMode, EditableRoute routeToEdit) {
        _routeEditingMode = editingMode;
        _routeBeingEdited = routeToEdit;
    }
    
    public void setBubbleViewController(BubbleViewController bubbleViewController) {
        _bubbleViewController = bubbleViewController; 
    }
    
    /**
     * Only a visible bubble view gets the new zoom level.
     */
    private void handleZoomForBubbleView() {
        if(_bubbleViewController != null && _bubbleViewController.getVisibility() == View.VISIBLE) {
            int newZoom = _mdc.zoomLevel;
            _bubbleViewController.changeZoom(newZoom);
        }
    }
    
    private void handleMovementForBubbleView() {
        if(_bubbleViewController != null && _bubbleViewController.getVisibility() == View.VISIBLE) {
            _bubbleViewController.move();
        }
    }
    
    /**
     * A tap that hides a visible bubble view is consumed and does nothing else.
     */
    private boolean handleSingleTopForBubbleView() {
        boolean handled = false;
        
        if(_bubbleViewController != null && 
                _bubbleViewController.getVisibility() == View.VISIBLE) {
            _bubbleViewController.setVisibility(View.GONE);
            handled = true; 
        }
        
        return handled;
    }
    
    public void setRouteEditingController(RouteCreationController controller) {
        _routeEditingController = controller; 
    }
        
    /**
     * Point type 0 is a route point and 1 an along-route waypoint; other types, or no controller,
     * are ignored.
     */
    private void handleClickOnRouteBeingEdited(int pointType, int pointIndex) {
        if(_routeEditingController != null && pointIndex != -1) {
	        if(pointType == 0)
	            _routeEditingController.tappedOnRoutePoint(pointIndex);
	        else if(pointType == 1)
	            _routeEditingController.tappedOnAlongRouteWayPoint(pointIndex);
        }
    }
    
    /**
     * The Vector is created on first add; the same layer can be added twice, and it is then drawn
     * twice.
     */
    public void addOverlayLayer(OverlayLayer layer) {
        if(_layers == null)
            _layers = new Vector();
        
        _layers.addElement(layer);
    }
    
    public boolean removeOverlayLayer(OverlayLayer layer) {
        // Removes only the first occurrence; false when there are no layers or the layer is
        // absent.
        return (_layers != null) ? _layers.removeElement(layer) : false;
    }
    
    public boolean containsOverlayLayer(OverlayLayer layer) {
        return (_layers != null) ? _layers.contains(layer) : false;
    }
    
    /**
     * Drawn in the order they were added, so the last added layer ends up on top.
     */
    private void drawOverlayLayers() {
        if(_layers != null) {
	        final int sz = _layers.size();
	        for(int i = 0; i < sz; i++) {
	            OverlayLayer layer = (OverlayLayer) _layers.elementAt(i);
	            layer.drawLayer(_mdc);
	        }
        }
    }
    
    /**
     * The topmost layer is tested first, and the first layer that handles the tap stops the search
     * and triggers a redraw.
     */
    private final boolean handleTapForOverlayLayers(int xclick, int yclick) {
        if(_layers != null) {
	        final int sz = _layers.size();
	        // The last layer is on top, so should be checked first
	        for(int i = sz - 1; i >= 0; i--) {
	            OverlayLayer layer = (OverlayLayer) _layers.elementAt(i);
	            boolean handled = layer.handleTap(_mdc, xclick, yclick);
                if(handled) {
                    invalidate();
                    return true;
                }
	        }
        }
        
        return false;
    }
    
    /**
     * Each layer is cleared but stays registered.
     */
    public void clearLayers() {
        if(_layers != null) {
	        final int sz = _layers.size();
	        for(int i = 0; i < sz; i++) {
	            OverlayLayer layer = (OverlayLayer) _layers.elementAt(i);
	            layer.clear();
	        }
	        invalidate();
        }
    }
    
    /**
     * With inputCoordsAreUnscaled, raw screen pixels are first mapped through the inverse matrix;
     * otherwise they are taken as drawing-space pixels already. The provider then turns them into
     * a grid position at the current zoom.
     */
    public GridPosition getLatLonFromPixel(int xscreen, int yscreen, boolean inputCoordsAreUnscaled)
    {
        if(inputCoordsAreUnscaled) {
            boolean ALLOW_SCALING = (_mdc.densityScaleFactor != 1.0f);
            boolean currentMatrixChanged = (_mdc.rotationAngle != 0 || ALLOW_SCALING);
            if(currentMatrixChanged) { 
                Matrix matrix = getRotationMatrix(true);
                if(matrix != null) {
                    _tmpscreencoords[0] = xscreen;
                    _tmpscreencoords[1] = yscreen;
                    matrix.mapPoints(_tmpscreencoords);
                    xscreen = (int) _tmpscreencoords[0];
                    yscreen = (int) _tmpscreencoords[1];
                }
            }
        } 
        
        GridPosition gridPos = _mapProvider.pixelCoordsToGridPosition(_mdc, xscreen, yscreen);
            
        return gridPos; 
    }
    
    /**
     * Map coordinates at the given zoom become drawing-space pixels and then go through the
     * forward matrix to give real screen pixels; without rotation or scale the matrix is the
     * identity, so the values are unchanged.
     */
    public void getScreenCoordinates(int mercx, int mercy, int zoom, int[] inttmps) {
        MapDrawContext.getScreenCoordinates(_mdc, mercx, mercy, zoom, inttmps); 
        
        Matrix ctm = getRotationMatrix(false);
        
        _2tmpfloats[0] = inttmps[0];
        _2tmpfloats[1] = inttmps[1];
        
        if(ctm != null) {
            ctm.mapPoints(_2tmpfloats);
            inttmps[0] = (int) _2tmpfloats[0];
            inttmps[1] = (int) _2tmpfloats[1];
        }
    }
    
    /**
     * Created only once; the tiles get DEFAULT_OPACITY at that moment and not again on later
     * calls.
     */
    private void setUpUnderlyingChartLayer() {
        if(_chartUnderlayLayer == null) {
            _chartUnderlayLayer = new ChartUnderlayLayer(this);
            _mapProvider.setOpacity(DEFAULT_OPACITY);
        }
    }
    
    /**
     * Called first in onDraw, so the underlay ends up beneath the tiles.
     */
    void drawUnderlyingChartLayerIfNecessary() {
        if(_chartUnderlayLayer != null) {
            _chartUnderlayLayer.drawMap(_mdc);
        } 
    }
    
    /**
     * Has no effect until the chart underlay exists.
     */
    public void setOpacity(int opacity) {
        if(_chartUnderlayLayer != null) {
            _mapProvider.setOpacity(opacity);
            invalidate();
        }
    }

    public Vector getOverlayViewControllers() {
        return _overlayViewControllers;
    }
    
    public void addOverlayViewController(OverlayViewController layer) {
        if(_overlayViewControllers == null)
            _overlayViewControllers = new Vector();
        
        _overlayViewControllers.addElement(layer);
    }
  
    public boolean removeOverlayViewController(OverlayViewController layer) {
        return (_overlayViewControllers != null) ? _overlayViewControllers.removeElement(layer) : false;
    }
    
    /**
     * Every controller is notified, walking from last added to first; none of them can stop the
     * walk.
     */
    void handleMoveOverlayViewControllers(boolean viaTouch) {
        if(_overlayViewControllers != null) {
	        final int sz = _overlayViewControllers.size();
	        if(sz > 0) {
	            // The last layer is on top, so should be checked first
	            for(int i = sz - 1; i >= 0; i--) {
	                OverlayViewController layer = 
	                    (OverlayViewController) _overlayViewControllers.elementAt(i);
	                layer.mapMoved(this, viaTouch);
	            }
	        }
        }
    }
    
    /**
     * Each controller gets the view itself and reads the new zoom from it.
     */
    void handleZoomOverlayViewControllers() {
        if(_overlayViewControllers != null) {
	        final int sz = _overlayViewControllers.size();
	        if(sz > 0) {
	            // The last layer is on top, so should be checked first
	            for(int i = sz - 1; i >= 0; i--) {
	                OverlayViewController layer = 
	                    (OverlayViewController) _overlayViewControllers.elementAt(i);
	                layer.changeZoom(this);
	            }
	        }
        }
    }
    
    void handleRotationOverlayViewControllers() {
        if(_overlayViewControllers != null) {
            final int sz = _overlayViewControllers.size();
            if(sz > 0) {
                // The last layer is on top, so should be checked first
                for(int i = sz - 1; i >= 0; i--) {
                    OverlayViewController layer = 
                        (OverlayViewController) _overlayViewControllers.elementAt(i);
                    layer.mapRotated(this);
                }
            }
        }
    }

    /**
     * A predicted path is drawn only while location following is on, the realtime track holds at
     * least one point and course-up is not disabled.
     */
    private boolean getDrawPredictedPath() {
        if(!TrackManager.getFollowLocationOn()) return false;
        EdgeUniqueTrack eut = TrackManager.getRealtimeEdgeUniqueTrack();
        if(eut == null) return false;
        
        int sz = eut.getSize();
        if(sz <= 0) return false;
        
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        boolean courseUpDisabled = prefs.getCourseUpDisabled();
        
        if(!courseUpDisabled)
            return true;
        else return false;
    }
    
    /**
     * Click listener for a zoom button; each instance always zooms the same way, in or out, as
     * fixed at construction.
     */
    public static class ZoomControlListener implements View.OnClickListener {
        
        boolean _zoomin = false;
        MyMapView _mapView;
        
        public ZoomControlListener(boolean zoomin, MyMapView mapView) {
            _zoomin = zoomin;
            _mapView = mapView;
        }
        
        public void onClick(View v) {
            if(_zoomin)
                _mapView.zoomIn();
            else
                _mapView.zoomOut();
        }
    }
}
