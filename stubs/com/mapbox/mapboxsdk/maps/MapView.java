// Stand-in for the native Mapbox map view, whose OpenGL renderer can't run here.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mapbox.mapboxgl.views.PolylineAnchorInfo;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Stand-in for the native Mapbox map view (its OpenGL renderer can't run here); it draws nothing.
 * It keeps the camera (centre, zoom, direction) and projects with the same 512-px Web Mercator as
 * MarkerGroup. It owns the project's OverlayManager and hands it every marker-group, marker and
 * polyline call; the map's sources and layers are kept by MapboxMap. Touch works as on a map: a
 * tap goes to the markers first, a long press and a drag go to the hooks below.
 */
public class MapView extends FrameLayout {

    private MapboxMap _mapboxMap;
    private OverlayManager _overlayManager;
    private boolean _pausedForStyleReset = false;
    private GestureDetector _gestureDetector;
    private boolean _dragging = false;
    private HashMap<Long, PolylineAnchorInfo> _polylineAnchorsM = new HashMap<>();
    private HashMap<Long, Boolean> _alignInHeadingDirectionM = new HashMap<>();

    // camera; the direction is the map's bearing negated, in degrees
    protected double _centerLatitude = 0;
    protected double _centerLongitude = 0;
    protected double _zoom = 0;
    protected double _direction = 0;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _mapboxMap = new MapboxMap(this);
        _overlayManager = new OverlayManager(this);
        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                _dragging = false;
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // a marker under the finger takes the tap; otherwise the map's listener gets it
                if (!_overlayManager.handleSingleTap(e.getX(), e.getY())) {
                    onMapSingleTap(e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                onMapLongPress(e.getX(), e.getY());
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!_dragging) {
                    _dragging = true;
                    onMapDragStart();
                }
                // the map follows the finger: the new centre is what was shown at centre + distance
                double[] merc = new double[2];
                screenToMerc(getWidth() / 2.0 + distanceX, getHeight() / 2.0 + distanceY, 0, merc);
                double[] lonlat = new double[2];
                MarkerGroup.toGridPosition(merc[0], merc[1], 0, MarkerGroup.mbgl_util_tileSize, lonlat);
                _centerLongitude = lonlat[0] - 360.0 * Math.floor((lonlat[0] + 180.0) / 360.0);
                _centerLatitude = lonlat[1];
                onMapChanged();
                return true;
            }
        });
    }

    /**
     * Only a tap, a long press and a one-finger drag are recognised here. The Mapbox SDK's view
     * also zooms on a pinch or a double tap and rotates and tilts with two fingers; none of these
     * gestures does anything in this stub.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        _gestureDetector.onTouchEvent(event);
        return true;
    }

    // hooks for the touch and camera events, for a subclass to hand on
    protected boolean onMapSingleTap(float x, float y) {
        return false;
    }

    protected boolean onMapLongPress(float x, float y) {
        return false;
    }

    protected void onMapDragStart() {
    }

    protected void onMapChanged() {
    }

    public MapboxMap getMapboxMap() {
        return _mapboxMap;
    }

    public boolean getPausedForStyleReset() {
        return _pausedForStyleReset;
    }

    /**
     * A new style drops the layers added at run time: the overlays take theirs off, then put them
     * back (icons first) once the style is in, which here is at once.
     */
    protected void reloadStyle() {
        _pausedForStyleReset = true;
        _overlayManager.pauseForStyleReset();
        _pausedForStyleReset = false;
        _overlayManager.resumeAfterStyleReset();
    }

    /**
     * These bodies are empty in this stub. In the Mapbox SDK the activity must forward these
     * lifecycle calls, which create the map from the saved state and then start, pause and stop
     * its rendering.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    /**
     * Only the overlays are torn down here; in the Mapbox SDK, onDestroy also releases the native
     * map and its renderer.
     */
    public void onDestroy() {
        _overlayManager.onMapDestroy();
    }

    /*
     * Projection: Mercator x/y at zoom z are pixels of a world 512 * 2^z wide; the view's centre
     * shows the camera centre, and the map is turned by the direction.
     */

    // turns (x, y) clockwise on the screen (y grows downward) by the angle
    protected static void rotate(double x, double y, double degrees, double[] out) {
        double rad = Math.toRadians(degrees);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        out[0] = x * cos - y * sin;
        out[1] = x * sin + y * cos;
    }

    protected void screenToMerc(double x, double y, int zoom, double[] merc) {
        double[] center = new double[2];
        MarkerGroup.getMercatorCoordinatesAtZoom(_centerLatitude, _centerLongitude, zoom, center);
        double[] offset = new double[2];
        rotate(x - getWidth() / 2.0, y - getHeight() / 2.0, -_direction, offset);
        double scale = Math.pow(2.0, zoom - _zoom);
        merc[0] = center[0] + offset[0] * scale;
        merc[1] = center[1] + offset[1] * scale;
    }

    protected void mercToScreen(double mercx, double mercy, int zoom, float[] screen) {
        double[] center = new double[2];
        MarkerGroup.getMercatorCoordinatesAtZoom(_centerLatitude, _centerLongitude, zoom, center);
        double scale = Math.pow(2.0, _zoom - zoom);
        double[] offset = new double[2];
        rotate((mercx - center[0]) * scale, (mercy - center[1]) * scale, _direction, offset);
        screen[0] = (float) (offset[0] + getWidth() / 2.0);
        screen[1] = (float) (offset[1] + getHeight() / 2.0);
    }

    // the longitude and latitude shown at a screen point
    protected void screenToLonLat(double x, double y, double[] lonlat) {
        double[] merc = new double[2];
        screenToMerc(x, y, 0, merc);
        MarkerGroup.toGridPosition(merc[0], merc[1], 0, MarkerGroup.mbgl_util_tileSize, lonlat);
    }

    void lonLatToScreen(double longitude, double latitude, float[] screen) {
        double[] merc = new double[2];
        MarkerGroup.getMercatorCoordinatesAtZoom(latitude, longitude, 0, merc);
        mercToScreen(merc[0], merc[1], 0, screen);
    }

    /*
     * Marker groups and markers: handed to the OverlayManager.
     */
    public long makeAndAddMarkerGroup() {
        return _overlayManager.makeAndAddMarkerGroup();
    }

    public void removeMarkerGroup(long markerGroupId) {
        _overlayManager.removeMarkerGroup(markerGroupId);
        _alignInHeadingDirectionM.remove(markerGroupId);
    }

    public long addMarker(long markerGroupId, boolean isIcon, double mercx, double mercy, int zoom,
                          String iconUrl, boolean renderImmediately, int anchorPoint, float imageDensity) {
        return _overlayManager.addMarker(markerGroupId, isIcon, mercx, mercy, zoom, iconUrl, renderImmediately,
                anchorPoint, imageDensity);
    }

    public long addMarkerAtLonLat(long markerGroupId, boolean isIcon, double longitude, double latitude,
                                  String iconUrl, boolean renderImmediately, int anchorPoint, float imageDensity) {
        return _overlayManager.addMarkerAtLonLat(markerGroupId, isIcon, longitude, latitude, iconUrl,
                renderImmediately, anchorPoint, imageDensity);
    }

    public long addMarkerAtLonLat(long markerGroupId, boolean isIcon, double longitude, double latitude,
                                  String iconUrl, boolean renderImmediately, int anchorPoint, float imageDensity,
                                  float initialAngleInDegrees) {
        return _overlayManager.addMarkerAtLonLat(markerGroupId, isIcon, longitude, latitude, iconUrl,
                renderImmediately, anchorPoint, imageDensity, initialAngleInDegrees);
    }

    public void moveMarker(long markerGroupId, long markerId, double mercx, double mercy, int zoom,
                           boolean renderImmediately) {
        _overlayManager.moveMarker(markerGroupId, markerId, mercx, mercy, zoom, renderImmediately);
    }

    public void moveMarkerToLonLat(long markerGroupId, long markerId, double longitude, double latitude,
                                   boolean renderImmediately) {
        _overlayManager.moveMarkerToLonLat(markerGroupId, markerId, longitude, latitude, renderImmediately);
    }

    public void removeMarker(long markerGroupId, long markerId, boolean renderImmediately) {
        _overlayManager.removeMarker(markerGroupId, markerId, renderImmediately);
    }

    public long markerAtIndex(long markerGroupId, int index) {
        return _overlayManager.markerAtIndex(markerGroupId, index);
    }

    public void changeMarkerTextOrIcon(long markerGroupId, long markerId, boolean isIcon, String iconUrlOrText,
                                       boolean renderImmediately, float imageDensity) {
        _overlayManager.changeMarkerTextOrIcon(markerGroupId, markerId, isIcon, iconUrlOrText, renderImmediately,
                imageDensity);
    }

    public void changeMarkerInitialAngle(long markerGroupId, long markerId, float angleInDegrees,
                                         boolean renderImmediately) {
        _overlayManager.changeMarkerInitialAngle(markerGroupId, markerId, angleInDegrees, renderImmediately);
    }

    public void setMarkerGroupVisibility(long markerGroupId, boolean visible) {
        _overlayManager.setMarkerGroupVisibility(markerGroupId, visible);
    }

    public boolean getMarkerGroupVisibility(long markerGroupId) {
        return _overlayManager.getMarkerGroupVisibility(markerGroupId);
    }

    public void markerGroupUpdateRenderingBucket(long markerGroupId) {
        _overlayManager.markerGroupUpdateRenderingBucket(markerGroupId);
    }

    public void markerGroupClear(long markerGroupId, boolean renderImmediately) {
        _overlayManager.markerGroupClear(markerGroupId, renderImmediately);
    }

    public void markerGroupSetRotateWithMap(long markerGroupId, boolean rotateWithMap) {
        _overlayManager.markerGroupSetRotateWithMap(markerGroupId, rotateWithMap);
    }

    protected void markerGroupSetTapCallback(long markerGroupId, MarkerTapListener listener) {
        _overlayManager.markerGroupSetTapCallback(markerGroupId, listener);
    }

    // MarkerGroup has no heading alignment: the flag is kept per group
    public void markerGroupSetAlignInHeadingDirection(long markerGroupId, boolean align) {
        _alignInHeadingDirectionM.put(markerGroupId, align);
    }

    /*
     * Polylines: handed to the OverlayManager.
     */
    public long makeAndAddPolyline() {
        return _overlayManager.makeAndAddPolyline();
    }

    public void removePolyline(long polylineId) {
        _overlayManager.removePolyline(polylineId);
        _polylineAnchorsM.remove(polylineId);
    }

    public void polylineSetVisibility(long polylineId, boolean visible) {
        _overlayManager.polylineSetVisibility(polylineId, visible);
    }

    public boolean polylineGetVisibility(long polylineId) {
        return _overlayManager.polylineGetVisibility(polylineId);
    }

    public void polylineSetColor(long polylineId, int color) {
        _overlayManager.polylineSetColor(polylineId, color);
    }

    public void polylineSetWidth(long polylineId, float width) {
        _overlayManager.polylineSetWidth(polylineId, width);
    }

    /**
     * The vertices come as Mercator offsets from an anchor at the zoom; they are drawn as one
     * line. The first anchor that comes with vertices stays the polyline's anchor.
     */
    public void polylineAddVertices(long polylineId, float[] dxMerc, float[] dyMerc, int count, int zoom,
                                    double anchorxMerc, double anchoryMerc) {
        float[] lonarray = new float[count];
        float[] latarray = new float[count];
        offsetsToLonLats(dxMerc, dyMerc, count, zoom, anchorxMerc, anchoryMerc, lonarray, latarray);
        keepAnchor(polylineId, count, zoom, anchorxMerc, anchoryMerc);
        _overlayManager.polylineAddLineSegment(polylineId, lonarray, latarray, count, true, null);
    }

    /**
     * As polylineAddVertices, but each pair of vertices (0-1, 2-3, ...) is an edge drawn as its
     * own line.
     */
    public void polylineAddVerticesAsEdges(long polylineId, float[] dxMerc, float[] dyMerc, int count, int zoom,
                                           double anchorxMerc, double anchoryMerc) {
        float[] lonarray = new float[count];
        float[] latarray = new float[count];
        offsetsToLonLats(dxMerc, dyMerc, count, zoom, anchorxMerc, anchoryMerc, lonarray, latarray);
        keepAnchor(polylineId, count, zoom, anchorxMerc, anchoryMerc);
        for (int i = 0; i + 1 < count; i += 2) {
            _overlayManager.polylineAddLineSegment(polylineId, Arrays.copyOfRange(lonarray, i, i + 2),
                    Arrays.copyOfRange(latarray, i, i + 2), 2, false, null);
        }
        _overlayManager.polylineUpdateRenderingBucket(polylineId);
    }

    public PolylineAnchorInfo polylineGetAnchorInfo(long polylineId) {
        PolylineAnchorInfo anchorInfo = _polylineAnchorsM.get(polylineId);
        return (anchorInfo != null) ? anchorInfo : new PolylineAnchorInfo(false, Double.NaN, Double.NaN, -1);
    }

    private void keepAnchor(long polylineId, int count, int zoom, double anchorxMerc, double anchoryMerc) {
        if (count > 0 && !_polylineAnchorsM.containsKey(polylineId)) {
            _polylineAnchorsM.put(polylineId, new PolylineAnchorInfo(true, anchorxMerc, anchoryMerc, zoom));
        }
    }

    private static void offsetsToLonLats(float[] dxMerc, float[] dyMerc, int count, int zoom,
                                         double anchorxMerc, double anchoryMerc, float[] lonarray, float[] latarray) {
        double[] lonlat = new double[2];
        for (int i = 0; i < count; i++) {
            MarkerGroup.toGridPosition(anchorxMerc + dxMerc[i], anchoryMerc + dyMerc[i], zoom,
                    MarkerGroup.mbgl_util_tileSize, lonlat);
            lonarray[i] = (float) lonlat[0];
            latarray[i] = (float) lonlat[1];
        }
    }
}
