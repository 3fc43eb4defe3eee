// Stand-in for the Mapbox GL map library's view, whose native OpenGL renderer can't run here.
package com.mapbox.mapboxgl.views;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.mapboxgl.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MarkerGroup;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.FeatureCollection;
import com.mapbox.services.commons.geojson.LineString;
import com.mapbox.services.commons.geojson.Point;
import com.mapbox.services.commons.geojson.Polygon;
import com.mapbox.services.commons.models.Position;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;

/**
 * Stand-in for the Mapbox GL map library's view (its native OpenGL renderer can't run here). The
 * markers, polylines, camera, projection and touch come from the map view stand-in it extends;
 * this adds the state the app hands the map (listeners, units, depth settings, style and sources,
 * quads), so that its getters give back what was set, and answers feature queries from the
 * features the app put on the map.
 */
public class MapView extends com.mapbox.mapboxsdk.maps.MapView {

    public static final int BOTTOM_CENTER = MarkerGroup.UserMarker.BOTTOM_CENTER;
    public static final int CENTER = MarkerGroup.UserMarker.CENTER;

    public static final int TILE_FETCH_MODE_NETWORK_ONLY = 0;
    public static final int TILE_FETCH_MODE_FILE_ONLY = 1;
    public static final int TILE_FETCH_MODE_HYBRID = 2;

    public static final String MARINE_VECTOR_SOURCE_KEY = "marine_vector";
    public static final String MARINE_VECTOR_SOURCE_NAME = "nautical";
    public static final String NAUTICAL_TILE_JSON_URL = "asset://styles/nautical/tiles.json";
    public static final String DOWNLOADGRID_SOURCENAME = "downloadgrid";
    public static final String DOWNLOADGRID_SOURCEKEY = "downloadgrid_key";

    // the renderer's zoom range
    private static final double MIN_ZOOM = 0;
    private static final double MAX_ZOOM = 20;
    // half the side of the square searched around a point, as MarkerGroup does for taps
    private static final float NEARBY_HALF_SIZE = 16;

    private MapViewInteractingListener _interactingListener = null;
    private MapViewUpdatedListener _updatedListener = null;
    private MapViewSingleTapListener _singleTapListener = null;
    private MapViewLongTouchListener _longTouchListener = null;
    private MapViewRotatedListener _rotatedListener = null;

    private boolean _interactingWithMap = false;
    private float _computedHeading = 0;

    private String _accessToken;
    private String _styleUrl;
    private boolean _styleUrlEncrypted;
    private String _topDirForFiles;
    private boolean _nauticalFontsSetUp = false;
    private boolean _debugActive = false;
    private boolean _enableForeignBaseMap = false;
    private boolean _centerAfterSourceIsLoaded = false;
    // each element: {sourceNameInJson, sourceKey, url, explicitlyDisabled, mode, alternateUrl}
    private Vector _tmpParsedSourcesV = new Vector();
    private Vector _parsedSourcesV = new Vector();
    private Vector _styleLayerIDsToRemoveV = new Vector();

    private Vector _tmpDownloadedQuadsV = new Vector();
    private Vector _downloadedQuadsV = new Vector();
    private Vector _selectedQuadsV = new Vector();
    private String _gridUrl = null;
    private Vector<Feature> _gridCellsV = new Vector<Feature>();

    private int _lengthUnit = MapViewConsts.NauticalMile;
    private int _depthUnit = MapViewConsts.Metre;
    private int _heightUnit = MapViewConsts.Metre;
    private double _depthOffset = 0;
    private boolean _customDepthShadingEnabled = false;
    private double _shallowDepth;
    private double _safetyDepth;
    private double _deepDepth;

    // the answer of the last findNearbyFeatures; a feature's handle is its index here
    private Vector _nearbyFeaturesV = new Vector();

    private static class NearbyFeature {
        Feature feature;
        Layer layer;

        NearbyFeature(Feature feature, Layer layer) {
            this.feature = feature;
            this.layer = layer;
        }
    }

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /*
     * Style, sources and setup
     */
    public void setAccessToken(String accessToken) {
        _accessToken = accessToken;
    }

    public void setStyleUrl(String url, boolean encrypted) {
        _styleUrl = url;
        _styleUrlEncrypted = encrypted;
        reloadStyle();
    }

    public void setTopDirForFiles(String topDir) {
        _topDirForFiles = topDir;
        // the engine keeps its files there, so the folder exists once the map is set up
        new File(topDir).mkdirs();
    }

    public void setUpNauticalFonts() {
        _nauticalFontsSetUp = true;
    }

    public void toggleDebug() {
        _debugActive = !_debugActive;
    }

    public void setEnableForeignBaseMap(boolean enable) {
        _enableForeignBaseMap = enable;
    }

    public void setCenterAfterSourceIsLoaded(boolean center) {
        _centerAfterSourceIsLoaded = center;
    }

    public void addToTmpParsedSourceUpdate(String sourceNameInJson, String sourceKey, String url,
                                           boolean explicitlyDisabled, int mode, String alternateUrl) {
        _tmpParsedSourcesV.addElement(new Object[]{sourceNameInJson, sourceKey, url, explicitlyDisabled, mode,
                alternateUrl});
    }

    public void commitTmpParsedSourceUpdate() {
        _parsedSourcesV = _tmpParsedSourcesV;
        _tmpParsedSourcesV = new Vector();
    }

    public void addStyleLayerIDToRemove(String layerId) {
        _styleLayerIDsToRemoveV.addElement(layerId);
    }

    public void clearStyleLayerIDsToRemove() {
        _styleLayerIDsToRemoveV.removeAllElements();
    }

    /*
     * Download grid: the cells are the GeoJSON features (a polygon and its "dsn") listed in the
     * "data" of the grid source's TileJSON; a tap on a cell selects its dsn or lets it go.
     */
    public void addToTmpDownloadedQuads(String viewName) {
        _tmpDownloadedQuadsV.addElement(viewName);
    }

    public void commitTmpDownloadedQuads() {
        _downloadedQuadsV = _tmpDownloadedQuadsV;
        _tmpDownloadedQuadsV = new Vector();
    }

    public void clearSelectedQuads() {
        _selectedQuadsV.removeAllElements();
    }

    public Vector getSelectedQuads() {
        return _selectedQuadsV;
    }

    public boolean handleGridClickSync(float x, float y) {
        double[] lonlat = new double[2];
        screenToLonLat(x, y, lonlat);
        List<Feature> cells = gridCells();
        for (int i = cells.size() - 1; i >= 0; i--) {
            Object geometry = cells.get(i).getGeometry();
            if (geometry instanceof Polygon && inside(((Polygon) geometry).getCoordinates().get(0), lonlat[0], lonlat[1])) {
                String dsn = cells.get(i).getStringProperty("dsn");
                if (!_selectedQuadsV.removeElement(dsn)) {
                    _selectedQuadsV.addElement(dsn);
                }
                return true;
            }
        }
        return false;
    }

    // the cells of the grid source in use, fetched once for each url the app gives it
    private List<Feature> gridCells() {
        String url = null;
        for (int i = 0; i < _parsedSourcesV.size(); i++) {
            Object[] source = (Object[]) _parsedSourcesV.elementAt(i);
            if (DOWNLOADGRID_SOURCEKEY.equals(source[1])) {
                url = (String) source[2];
            }
        }
        if (url == null) {
            return new Vector<Feature>();
        }
        if (!url.equals(_gridUrl)) {
            _gridCellsV = new Vector<Feature>();
            _gridUrl = url;
            try {
                JsonObject tileJson = new JsonParser().parse(fetch(url)).getAsJsonObject();
                JsonArray data = tileJson.has("data") ? tileJson.getAsJsonArray("data") : new JsonArray();
                for (int i = 0; i < data.size(); i++) {
                    _gridCellsV.addAll(FeatureCollection.fromJson(fetch(data.get(i).getAsString())).getFeatures());
                }
            } catch (Exception ex) {
                Log.d("mbgl", "Download grid not loaded: " + ex);
            }
        }
        return _gridCellsV;
    }

    private static String fetch(String url) throws IOException {
        InputStream in = new URL(url).openStream();
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    // even-odd rule over the ring's edges
    private static boolean inside(List<Position> ring, double lon, double lat) {
        boolean in = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            Position a = ring.get(i);
            Position b = ring.get(j);
            if ((a.getLatitude() > lat) != (b.getLatitude() > lat)
                    && lon < a.getLongitude() + (lat - a.getLatitude()) * (b.getLongitude() - a.getLongitude()) / (b.getLatitude() - a.getLatitude())) {
                in = !in;
            }
        }
        return in;
    }

    /*
     * Camera: changes are applied at once (no animation) and reported to the updated listener.
     */
    public LatLng getCenterCoordinate() {
        return new LatLng(_centerLatitude, _centerLongitude);
    }

    public void setCenterCoordinate(LatLng center) {
        _centerLatitude = center.getLatitude();
        _centerLongitude = center.getLongitude();
        onMapChanged();
    }

    public double getZoomLevel() {
        return _zoom;
    }

    public void setZoomLevel(double zoom) {
        setZoomLevel(zoom, false);
    }

    /**
     * The animated flag is ignored in this stub, and the zoom, clamped to 0 to 20, takes effect at
     * once; Mapbox GL animates the change when the flag is true.
     */
    public void setZoomLevel(double zoom, boolean animated) {
        _zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        onMapChanged();
    }

    public double getDirection() {
        return _direction;
    }

    public void setDirection(double direction) {
        setDirection(direction, false);
    }

    /**
     * The animated flag is ignored in this stub, and the new direction is shown at once; Mapbox GL
     * turns the map gradually when the flag is true.
     */
    public void setDirection(double direction, boolean animated) {
        _direction = ((direction % 360) + 360) % 360;
        if (_rotatedListener != null) {
            _rotatedListener.handleMapViewRotation(_direction);
        }
        onMapChanged();
    }

    public void resetNorth() {
        setDirection(0);
    }

    /**
     * This is empty in this stub because no camera change is ever animated; in Mapbox GL this call
     * stops the camera transitions that are running.
     */
    public void cancelTransitions() {
    }

    public void setComputedHeading(float heading) {
        _computedHeading = heading;
    }

    public boolean getInteractingWithMap() {
        return _interactingWithMap;
    }

    public void setInteractingWithMap(boolean interacting) {
        setInteractingWithMap(interacting, false);
    }

    public void setInteractingWithMap(boolean interacting, boolean tappedOnCompass) {
        _interactingWithMap = interacting;
        if (_interactingListener != null) {
            _interactingListener.interactingWithMap(interacting, tappedOnCompass);
        }
    }

    /*
     * Listeners, and the touch and camera events handed to them
     */
    public void setMapViewInteractingListener(MapViewInteractingListener listener) {
        _interactingListener = listener;
    }

    public void setMapViewUpdatedListener(MapViewUpdatedListener listener) {
        _updatedListener = listener;
    }

    public void setMapViewSingleTapListener(MapViewSingleTapListener listener) {
        _singleTapListener = listener;
    }

    public void setMapViewLongTouchListener(MapViewLongTouchListener listener) {
        _longTouchListener = listener;
    }

    public void setMapViewRotatedListener(MapViewRotatedListener listener) {
        _rotatedListener = listener;
    }

    @Override
    protected boolean onMapSingleTap(float x, float y) {
        return _singleTapListener != null && _singleTapListener.handleSingleTap(x, y);
    }

    @Override
    protected boolean onMapLongPress(float x, float y) {
        return _longTouchListener != null && _longTouchListener.handleLongTouch(x, y);
    }

    @Override
    protected void onMapDragStart() {
        setInteractingWithMap(true, false);
    }

    @Override
    protected void onMapChanged() {
        if (_updatedListener != null) {
            _updatedListener.mapViewUpdated();
        }
    }

    // the app's listener type, handed to MarkerGroup as its own
    public void markerGroupSetTapCallback(long markerGroupId, final MarkerTapListener listener) {
        super.markerGroupSetTapCallback(markerGroupId, new com.mapbox.mapboxsdk.maps.MarkerTapListener() {
            public void onMarkerClick(long groupId, long packedIds, int index) {
                listener.onMarkerClick(groupId, packedIds, index);
            }
        });
    }

    /*
     * Units and depth display
     */
    public void setLengthUnit(int unit) {
        _lengthUnit = unit;
    }

    public void setDepthUnit(int unit) {
        _depthUnit = unit;
    }

    public void setHeightUnit(int unit) {
        _heightUnit = unit;
    }

    public void setDepthOffset(double offset) {
        _depthOffset = offset;
    }

    public void setCustomDepthShadingEnabled(boolean enabled) {
        _customDepthShadingEnabled = enabled;
    }

    public void setCustomShadingDepths(double shallow, double safety, double deep) {
        _shallowDepth = shallow;
        _safetyDepth = safety;
        _deepDepth = deep;
    }

    /*
     * Projections; Mercator values are at the whole zoom level below the camera's.
     */
    public DoubleCoordAndInt screenToMercator(float x, float y) {
        int zoom = (int) Math.floor(_zoom);
        double[] merc = new double[2];
        screenToMerc(x, y, zoom, merc);
        return new DoubleCoordAndInt(merc[0], merc[1], zoom);
    }

    public DoubleCoordAndInt pixelToMercator(int x, int y) {
        return screenToMercator(x, y);
    }

    public FloatCoord mercatorToScreen(int mercx, int mercy, int zoom) {
        float[] screen = new float[2];
        mercToScreen(mercx, mercy, zoom, screen);
        return new FloatCoord(screen[0], screen[1]);
    }

    public void getScreenCoordinates(int mercx, int mercy, int zoom, int[] screen) {
        FloatCoord coord = mercatorToScreen(mercx, mercy, zoom);
        screen[0] = Math.round(coord.x);
        screen[1] = Math.round(coord.y);
    }

    // the screen point turned about the view's centre so that north is up
    public void getCoordinatesWithRespectToRotatedAxis(int x, int y, int[] northUp) {
        double[] turned = new double[2];
        rotate(x - getWidth() / 2.0, y - getHeight() / 2.0, -_direction, turned);
        northUp[0] = (int) Math.round(turned[0] + getWidth() / 2.0);
        northUp[1] = (int) Math.round(turned[1] + getHeight() / 2.0);
    }

    /*
     * Nearby features: the features of the map's GeoJSON sources drawn near the point, topmost
     * first. The app's own carry no chart (S-57) data: soundings, contours, depth areas and the
     * like come from chart tiles, which only the renderer reads.
     */
    public FeaturesAtPoint findNearbyFeatures(float x, float y) {
        RectF rect = new RectF(x - NEARBY_HALF_SIZE, y - NEARBY_HALF_SIZE, x + NEARBY_HALF_SIZE, y + NEARBY_HALF_SIZE);
        Vector nearbyV = new Vector();
        Vector handlesV = new Vector();
        List<Layer> layers = getMapboxMap().getLayers();
        for (int iL = layers.size() - 1; iL >= 0; iL--) {
            Layer layer = layers.get(iL);
            for (Feature feature : getMapboxMap().queryRenderedFeatures(rect, layer.getId())) {
                boolean seen = false;
                for (int i = 0; i < nearbyV.size(); i++) {
                    seen |= ((NearbyFeature) nearbyV.elementAt(i)).feature == feature;
                }
                if (!seen) {
                    handlesV.addElement(Long.valueOf(nearbyV.size()));
                    nearbyV.addElement(new NearbyFeature(feature, layer));
                }
            }
        }
        _nearbyFeaturesV = nearbyV;
        FeaturesAtPoint fap = new FeaturesAtPoint();
        fap.featuresV = handlesV;
        return fap;
    }

    private NearbyFeature nearbyFeature(long handle) {
        return (NearbyFeature) _nearbyFeaturesV.elementAt((int) handle);
    }

    // a chart feature's S-57 object class (its "objtype"), which the list looks up in s57types.txt;
    // the app's own markers and lines carry none and give their geometry type
    public String nearbyFeatureGetObjType(long handle) {
        Feature feature = nearbyFeature(handle).feature;
        return feature.hasNonNullValueForProperty("objtype") ? feature.getStringProperty("objtype") : feature.getGeometry().getType();
    }

    public int nearbyFeatureGetGeometryType(long handle) {
        Object geometry = nearbyFeature(handle).feature.getGeometry();
        return (geometry instanceof Point) ? 0 : (geometry instanceof LineString) ? 1 : 2;
    }

    public boolean nearbyFeatureIsSounding(long handle) {
        return false;
    }

    public boolean nearbyFeatureIsContour(long handle) {
        return false;
    }

    public boolean nearbyFeatureIsDepthArea(long handle) {
        return false;
    }

    public boolean nearbyFeatureIsDrgArea(long handle) {
        return false;
    }

    public boolean nearbyFeatureIsLandElevation(long handle) {
        return false;
    }

    public boolean nearbyFeatureIsDashed(long handle) {
        return false;
    }

    public boolean nearbyFeatureHasReal0(long handle) {
        return false;
    }

    public boolean nearbyFeatureHasReal1(long handle) {
        return false;
    }

    public float nearbyFeatureGetReal0(long handle) {
        return 0;
    }

    public float nearbyFeatureGetReal1(long handle) {
        return 0;
    }

    public float nearbyFeatureGetDashLen(long handle) {
        return 0;
    }

    public float nearbyFeatureGetDashGap(long handle) {
        return 0;
    }

    public boolean nearbyFeatureHasCircularArc(long handle) {
        return false;
    }

    public CircularArcParameters nearbyFeaturePopulateCircularArcParams(long handle) {
        return null;
    }

    // a marker's or a line's text
    public boolean nearbyFeatureHasFormattedText(long handle) {
        return nearbyFeature(handle).feature.hasNonNullValueForProperty("t");
    }

    public String nearbyFeatureGetFormattedText(long handle) {
        return nearbyFeature(handle).feature.getStringProperty("t");
    }

    // a marker's image id
    public boolean nearbyFeatureHasImage(long handle) {
        String image = nearbyFeatureGetImage(handle);
        return image != null && !image.equals("");
    }

    public String nearbyFeatureGetImage(long handle) {
        Feature feature = nearbyFeature(handle).feature;
        return feature.hasNonNullValueForProperty("imak") ? feature.getStringProperty("imak") : null;
    }

    // a line's colour and width are its layer's
    public boolean nearbyFeatureHasColor(long handle) {
        return nearbyFeature(handle).layer instanceof LineLayer;
    }

    public int nearbyFeatureGetColor(long handle) {
        return ((LineLayer) nearbyFeature(handle).layer).getLineColor().getValue();
    }

    public float nearbyFeatureGetLineWidth(long handle) {
        Layer layer = nearbyFeature(handle).layer;
        return (layer instanceof LineLayer) ? ((LineLayer) layer).getLineWidth().getValue() : 0;
    }
}
