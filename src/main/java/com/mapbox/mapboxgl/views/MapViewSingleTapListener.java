package com.mapbox.mapboxgl.views;

// defining an interface for users of the API to be called when a user of the MapView does a single tap
public interface MapViewSingleTapListener {

    /**
     * Receives the tap point as floats and returns a boolean.
     */
    boolean handleSingleTap(float x, float y);
}
