/*
 * Stores polylines as position lists with a parallel list of per-line labels, and draws them
 * through one GeoJSON source. When a label is given for every segment, each segment becomes its
 * own two-point labelled line; otherwise all points form one unlabelled line. Redraw requests go
 * to a Throttler built with this object as its Throttable, and updateRenderingBucketBody does the
 * rebuild. The first rebuild with features creates the source, a line layer and, if any label
 * exists, a symbol layer under random UUIDs; while the source exists, later rebuilds only replace
 * its data. Rebuilds and line-style updates are skipped while the owning manager reports a pause
 * for a style reset.
 */
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.FeatureCollection;
import com.mapbox.services.commons.geojson.LineString;
import com.mapbox.services.commons.models.Position;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.disableIntlVertChar;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineJoin;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.symbolPlacement;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textField;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textFont;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textHaloColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textHaloWidth;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textPitchAlignment;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textSize;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.visibility;

class BLCPolyLine implements Throttler.Throttable{

    private MapView _mapView;
    private OverlayManager _owningManager;

    /**
     * Parallel lists: entry i of _linelabelsV is the label of line i, and an empty string means
     * unlabelled; every add and clear updates both so their indexes stay aligned.
     */
    private ArrayList<ArrayList<Position>> _alllinesV;
    private Vector _linelabelsV;

    float _lineWidth;
    int _color;
    float _opacity;
    int _id;

    /**
     * Map object IDs, null until the first rebuild that has features creates them, and reset to
     * null by removeFromMap.
     */
    private String _sourceID;
    private String _layerID;
    private String _lineSymbolLayerName;

    private Throttler _throttler;

    /**
     * Starts with no lines, width 8, opaque black (ARGB 0xff000000) and opacity 1; nothing is
     * added to the map until a rebuild runs.
     */
    BLCPolyLine(MapView mapView, int id, OverlayManager owningManager){
        _mapView = mapView;
        _id = id;
        _owningManager = owningManager;
        _alllinesV = new ArrayList<>();
        _linelabelsV = new Vector();
        _sourceID = null;
        _layerID = null;
        _lineSymbolLayerName = null;
        _lineWidth = 8.0f;
        _color = 0xff000000;
        _opacity = 1.0f;
        _throttler = new Throttler(300, this);
    }

    int getID(){
        return _id;
    }

    /**
     * Takes count points from parallel longitude and latitude arrays; with fewer than two points
     * nothing is stored, though a requested redraw still happens. Labels are used only when
     * alllabels holds exactly count-1 entries, one per segment; any other size falls back to a
     * single unlabelled line.
     */
    void addLineSegment(float[] lonarray, float[] latarray, int count, boolean renderImmediately, Vector alllabels){
        if(count>=2){
            boolean hasLabels = false;
            if(alllabels!=null && alllabels.size()== count-1) {
                hasLabels = true;
            }
            if(!hasLabels){
                ArrayList<Position> newline = new ArrayList<>();
                _alllinesV.add(newline);
                _linelabelsV.add("");
                for(int i=0;i<count;++i){
                    double longitude = lonarray[i];
                    double latitude = latarray[i];
                    Position pos = Position.fromCoordinates(longitude, latitude);
                    newline.add(pos);
                }
            }else{
                // Example: count 3 with labels L0 and L1 gives line A-B labelled L0 and line B-C
                // labelled L1, each end point becoming the next segment's start; null labels
                // become empty strings.
                double lastlon = lonarray[0];
                double lastlat = latarray[0];
                for(int i=1;i<count;++i) {
                    double longitude = lonarray[i];
                    double latitude = latarray[i];
                    ArrayList<Position> newline = new ArrayList<>();
                    newline.add(Position.fromCoordinates(lastlon, lastlat));
                    newline.add(Position.fromCoordinates(longitude, latitude));
                    _alllinesV.add(newline);
                    String lineLabel = (String)alllabels.elementAt(i-1);
                    if(lineLabel==null){
                        lineLabel="";
                    }
                    _linelabelsV.add(lineLabel);
                    lastlon = longitude;
                    lastlat = latitude;
                }
            }
        }
        if(renderImmediately){
            updateRenderingBucket();
        }
    }

    /**
     * Same as the parallel-array overload but with interleaved lon,lat values: count is the number
     * of floats, so at least 4 (two points) are needed and numpoints is count/2. The bound
     * i+1<count drops a trailing unpaired value when count is odd.
     */
    void addLineSegment(float[] lonlatarray, int count, boolean renderImmediately, Vector alllabels){
        if (count>=4){
            int numpoints = count/2;
            boolean hasLabels = false;
            if(alllabels!=null && alllabels.size()== numpoints -1) {
                hasLabels = true;
            }

            if(!hasLabels){
                // Created on the first pair so the line and its empty label are appended only
                // once; with count at least 4 the loop always runs.
                ArrayList<Position> newline = null;
                for(int i=0;i+1<count; i+=2){
                    double longitude = lonlatarray[i];
                    double latitude = lonlatarray[i+1];
                    if(newline==null){
                        newline = new ArrayList<>();
                        _alllinesV.add(newline);
                        _linelabelsV.add("");
                    }
                    newline.add(Position.fromCoordinates(longitude, latitude));
                }
            }else{
                // labelIndex is the segment number, (i/2)-1. Example: count 6 with two labels
                // makes segments from points 0-1 and 1-2, labelled with entries 0 and 1.
                int labelIndex = 0;
                double lastlon = lonlatarray[0];
                double lastlat = lonlatarray[1];
                for (int i=2; i+1<count;i+=2){
                    double longitude = lonlatarray[i];
                    double latitude = lonlatarray[i+1];
                    ArrayList<Position> newline = new ArrayList<>();
                    newline.add(Position.fromCoordinates(lastlon, lastlat));
                    newline.add(Position.fromCoordinates(longitude, latitude));
                    _alllinesV.add(newline);
                    String lineLabel = (String)alllabels.elementAt(labelIndex);
                    if(lineLabel==null){
                        lineLabel="";
                    }
                    _linelabelsV.add(lineLabel);
                    lastlon = longitude;
                    lastlat = latitude;
                    labelIndex += 1;
                }
            }
        }
        if(renderImmediately){
            updateRenderingBucket();
        }

    }

    /**
     * Empties both parallel lists together; a redraw then takes the empty branch of the rebuild,
     * which blanks the existing source but keeps its layers.
     */
    void clear(boolean renderImmediately){
        _alllinesV.clear();
        _linelabelsV.clear();
        if(renderImmediately){
            updateRenderingBucket();
        }
    }

    /**
     * Throttable callback; runs the actual rebuild.
     */
    @Override
    public void funcWithNoArg(){
        updateRenderingBucketBody();
    }

    /**
     * Does not rebuild directly: it calls invoke on the throttler that was given this object,
     * while the rebuild lives in funcWithNoArg, the Throttable callback.
     */
    void updateRenderingBucket(){
        _throttler.invoke();
    }

    /**
     * Turns each non-empty line into a LineString feature, adding its label as property t when not
     * empty; currIndex advances for every line, even an empty one, so it stays the index into
     * _linelabelsV.
     */
    void updateRenderingBucketBody(){
        if(!_owningManager.getPausedForStyleReset()) {
            List<Feature> array = new ArrayList<>();
            boolean hasSomeLabels = false;
            int currIndex = 0;
            for (ArrayList<Position> line : _alllinesV) {
                int numpoints = line.size();
                if (numpoints != 0) {
                    LineString segment = LineString.fromCoordinates(line);
                    Feature lineseg = Feature.fromGeometry(segment);
                    String lineLabel = (String) _linelabelsV.elementAt(currIndex);
                    boolean hasLabel = !lineLabel.equals("");
                    if (hasLabel) {
                        // The symbol layer's textField reads this property through the {t} token.
                        lineseg.addStringProperty("t", lineLabel);
                        hasSomeLabels = true;
                    }
                    array.add(lineseg);
                }
                ++currIndex;
            }

            if (!array.isEmpty()) {
                FeatureCollection featureCollection = FeatureCollection.fromFeatures(array);

                MapboxMap mapboxMap = _mapView.getMapboxMap();
                // The source ID is made once and kept, so a source missing from the map is
                // recreated under the same ID while its layers get fresh IDs.
                if(_sourceID==null){
                    _sourceID = UUID.randomUUID().toString();
                }
                GeoJsonSource source = (GeoJsonSource) mapboxMap.getSourceAs(_sourceID);
                if (source == null) {
                    source = new GeoJsonSource(_sourceID, featureCollection);
                    mapboxMap.addSource(source);
                    _layerID = UUID.randomUUID().toString();
                    LineLayer layer = new LineLayer(_layerID, _sourceID);
                    applyLineProperties(layer);
                    mapboxMap.addLayer(layer);


                    // The symbol layer is created only in this branch, so whether labels are drawn
                    // depends on the lines present when the source is created.
                    if (hasSomeLabels) {
                        _lineSymbolLayerName = UUID.randomUUID().toString();
                        SymbolLayer lineSymbolsLayer = new SymbolLayer(_lineSymbolLayerName, _sourceID);

                        // Labels follow the line geometry in white size-12 text with a black halo
                        // of width 1, aligned to the viewport.
                        lineSymbolsLayer.setProperties(
                                symbolPlacement("line"),
                                textField("{t}"),
                                disableIntlVertChar(new Boolean(true)),
                                textHaloColor(0xFF000000),
                                textHaloWidth(new Float(1.f)),
                                textColor(0xFFFFFFFF),
                                textFont(new String[]{"osb"}),
                                textPitchAlignment("viewport"),
                                textSize(new Float(12.f))
                        );
                        mapboxMap.addLayer(lineSymbolsLayer);
                    }
                } else {
                    // An existing source only gets new data; its layers and their properties stay
                    // as they are.
                    source.setGeoJson(featureCollection);
                }
            } else {
                if (_sourceID != null) {
                    // no lines left: empty the existing source
                    MapboxMap mapboxMap = _mapView.getMapboxMap();
                    GeoJsonSource source = (GeoJsonSource) mapboxMap.getSourceAs(_sourceID);
                    if (source != null) {
                        // array is empty here, so this builds an empty collection.
                        FeatureCollection emptyFeatureCollection = FeatureCollection.fromFeatures(array);
                        source.setGeoJson(emptyFeatureCollection);
                    }
                }
            }
        }
    }

    /**
     * Pushes the stored width, color and opacity with round joins; used when the layer is created
     * and on each property change.
     */
    void applyLineProperties(LineLayer layer){
        layer.setProperties(
                lineWidth(new Float(_lineWidth)),
                lineJoin(Property.LINE_JOIN_ROUND),
                lineColor(_color),
                lineOpacity(new Float(_opacity)));
    }

    /**
     * No-op before the line layer exists or while paused; the values stay in the fields and are
     * applied when a line layer is next created.
     */
    void updateLineProperties(){
        if(!_owningManager.getPausedForStyleReset()) {
            if (_layerID != null) {
                MapboxMap mapboxMap = _mapView.getMapboxMap();
                LineLayer lineLayer = (LineLayer) mapboxMap.getLayerAs(_layerID);
                if (lineLayer != null) {
                    applyLineProperties(lineLayer);
                }
            }
        }
    }


    /**
     * Removes the layers, then the source they read from, and nulls all IDs so the next rebuild
     * creates fresh ones; the stored lines and labels are kept.
     */
    void removeFromMap(){
        if( _sourceID != null ) {
            MapboxMap mapboxMap = _mapView.getMapboxMap();
            if(_lineSymbolLayerName!=null){
                mapboxMap.removeLayer(_lineSymbolLayerName);
            }
            if(_layerID!=null){
                mapboxMap.removeLayer(_layerID);
            }
            mapboxMap.removeSource(_sourceID);
            _lineSymbolLayerName = null;
            _layerID = null;
            _sourceID = null;
        }

    }

    /**
     * Sets both layers visible or hidden, skipping any that was never created or is not found; the
     * choice is not stored, so layers made later keep their default visibility.
     */
    void setVisibility(boolean visible){
        if(_layerID!=null){
            MapboxMap mapboxMap = _mapView.getMapboxMap();
            LineLayer layer = (LineLayer) mapboxMap.getLayerAs(_layerID);
            if (layer != null) {
                layer.setProperties(
                        visibility(visible ? Property.VISIBLE : Property.NONE)
                );
            }
        }

        if(_lineSymbolLayerName!=null){
            MapboxMap mapboxMap = _mapView.getMapboxMap();
            SymbolLayer layer = (SymbolLayer) mapboxMap.getLayerAs(_lineSymbolLayerName);
            if (layer != null) {
                layer.setProperties(
                        visibility(visible ? Property.VISIBLE : Property.NONE)
                );
            }
        }

    }

    /**
     * Reads only the line layer's visibility, returning false when it was never created or is not
     * found on the map.
     */
    boolean getVisibility(){
        boolean retval = false;
        if(_layerID!=null){
            MapboxMap mapboxMap = _mapView.getMapboxMap();
            LineLayer layer = (LineLayer) mapboxMap.getLayerAs(_layerID);
            if (layer != null) {
                PropertyValue<String> visibility = layer.getVisibility();
                if(visibility.getValue().equals(Property.VISIBLE)){
                    retval = true;
                }
            }
        }
        return retval;
    }

    /**
     * Each setter stores the value first so it is kept until a layer exists, then tries to push it
     * to the current layer.
     */
    void setLineColor(int value){
        _color = value;
        updateLineProperties();
    }

    void setLineWidth(float width){
        _lineWidth = width;
        updateLineProperties();
    }

    void setLineOpacity(float opacity){
        _opacity = opacity;
        updateLineProperties();
    }

}
