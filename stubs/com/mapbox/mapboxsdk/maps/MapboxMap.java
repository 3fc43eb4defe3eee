// Stand-in for the native Mapbox renderer's map object, which can't run here.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.Geometry;
import com.mapbox.services.commons.geojson.LineString;
import com.mapbox.services.commons.geojson.Point;
import com.mapbox.services.commons.models.Position;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Stand-in for the map object of the native Mapbox renderer (the OpenGL renderer can't run here):
 * an in-memory store of the sources, layers and images handed to the map. Rendered-feature
 * queries answer from the GeoJSON features of the visible layers, placed on the screen by the
 * MapView's projection. Calls may come from a background thread, hence the synchronized methods.
 */
public class MapboxMap {

    private MapView _mapView;
    private LinkedHashMap<String, Source> _sourcesM = new LinkedHashMap<>();
    // in drawing order: the last layer is drawn on top
    private LinkedHashMap<String, Layer> _layersM = new LinkedHashMap<>();
    private HashMap<String, Bitmap> _imagesM = new HashMap<>();
    private HashMap<String, Float> _imageDensitiesM = new HashMap<>();

    MapboxMap(MapView mapView) {
        _mapView = mapView;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Source> T getSourceAs(String id) {
        return (T) _sourcesM.get(id);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Layer> T getLayerAs(String id) {
        return (T) _layersM.get(id);
    }

    public synchronized List<Source> getSources() {
        return new ArrayList<>(_sourcesM.values());
    }

    public synchronized List<Layer> getLayers() {
        return new ArrayList<>(_layersM.values());
    }

    public synchronized void addSource(Source source) {
        // A source whose id is already present silently replaces the old one here, whereas the SDK
        // throws CannotAddSourceException.
        _sourcesM.put(source.getId(), source);
    }

    public synchronized void addLayer(Layer layer) {
        // A duplicate id replaces the layer and keeps its old drawing position, whereas the SDK
        // throws CannotAddLayerException.
        _layersM.put(layer.getId(), layer);
    }

    public synchronized Layer removeLayer(String id) {
        return _layersM.remove(id);
    }

    public synchronized Source removeSource(String id) {
        return _sourcesM.remove(id);
    }

    public synchronized void addImageWithDensity(String name, Bitmap image, float density) {
        _imagesM.put(name, image);
        _imageDensitiesM.put(name, density);
    }

    /**
     * Features of the named layers (all layers when none is named) that touch the screen
     * rectangle, topmost first. Hidden layers and layers without a GeoJSON source draw nothing,
     * so they give nothing.
     */
    public synchronized List<Feature> queryRenderedFeatures(RectF rect, String... layerIds) {
        List<Feature> found = new ArrayList<>();
        List<Layer> layers = new ArrayList<>();
        if (layerIds == null || layerIds.length == 0) {
            layers.addAll(_layersM.values());
        } else {
            for (String id : layerIds) {
                Layer layer = _layersM.get(id);
                if (layer != null) layers.add(layer);
            }
        }
        float[] screenXY = new float[2];
        for (int iL = layers.size() - 1; iL >= 0; iL--) {
            Layer layer = layers.get(iL);
            Source source = _sourcesM.get(layer.getSourceId());
            if (!(source instanceof GeoJsonSource) || Property.NONE.equals(layer.getVisibility().getValue())) {
                continue;
            }
            List<Feature> features = ((GeoJsonSource) source).querySourceFeatures();
            for (int iF = features.size() - 1; iF >= 0; iF--) {
                Feature feature = features.get(iF);
                if (featureTouchesRect(feature.getGeometry(), rect, screenXY)) {
                    found.add(feature);
                }
            }
        }
        return found;
    }

    /**
     * Only Point and LineString geometries are tested, at their exact projected coordinates with
     * no line width or symbol size, unlike the SDK, which tests what the renderer actually drew.
     */
    private boolean featureTouchesRect(Geometry geometry, RectF rect, float[] screenXY) {
        List<Position> positions = new ArrayList<>();
        if (geometry instanceof Point) {
            positions.add(((Point) geometry).getCoordinates());
        } else if (geometry instanceof LineString) {
            positions.addAll(((LineString) geometry).getCoordinates());
        }
        float lastx = 0, lasty = 0;
        for (int i = 0; i < positions.size(); i++) {
            Position pos = positions.get(i);
            _mapView.lonLatToScreen(pos.getLongitude(), pos.getLatitude(), screenXY);
            // a point is tested as a segment of length 0
            if (i == 0) {
                lastx = screenXY[0];
                lasty = screenXY[1];
            }
            if (segmentTouchesRect(lastx, lasty, screenXY[0], screenXY[1], rect)) return true;
            lastx = screenXY[0];
            lasty = screenXY[1];
        }
        return false;
    }

    /**
     * Liang-Barsky clipping: the segment touches the rectangle when some part of its parameter
     * range [0,1] survives clipping against all four edges.
     */
    private static boolean segmentTouchesRect(float x1, float y1, float x2, float y2, RectF rect) {
        float t0 = 0, t1 = 1;
        float[] p = {x1 - x2, x2 - x1, y1 - y2, y2 - y1};
        float[] q = {x1 - rect.left, rect.right - x1, y1 - rect.top, rect.bottom - y1};
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) {
                if (q[i] < 0) return false;
            } else {
                float t = q[i] / p[i];
                if (p[i] < 0) {
                    if (t > t1) return false;
                    if (t > t0) t0 = t;
                } else {
                    if (t < t0) return false;
                    if (t < t1) t1 = t;
                }
            }
        }
        return true;
    }
}
