package com.mapbox.mapboxgl.views;

// defining an interface for users of the API to be called when a MapView has been updated (e.g. because of a zoom)
public interface MapViewUpdatedListener {

    // Will be called when the map view displayed by the MapView has been updated
    void mapViewUpdated();
}
