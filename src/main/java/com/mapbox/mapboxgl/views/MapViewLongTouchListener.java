package com.mapbox.mapboxgl.views;

// defining an interface for users of the API to be called when a user of the MapView does a long touch
public interface MapViewLongTouchListener {

    /**
     * Receives the touch point as floats and returns a boolean.
     */
    boolean handleLongTouch(float x, float y);
}
