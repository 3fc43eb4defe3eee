// Stand-in for the native map renderer's GeoJSON source (the Mapbox renderer can't run here):
// it keeps the last feature collection handed to it.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.FeatureCollection;

import java.util.List;

public class GeoJsonSource extends Source {

    private FeatureCollection _featureCollection;

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        _featureCollection = features;
    }

    public void setGeoJson(FeatureCollection features) {
        _featureCollection = features;
    }

    /**
     * Unlike the SDK's, takes no filter and returns every stored feature.
     */
    public List<Feature> querySourceFeatures() {
        return _featureCollection.getFeatures();
    }
}
