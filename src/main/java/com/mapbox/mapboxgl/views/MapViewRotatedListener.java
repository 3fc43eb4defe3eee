package com.mapbox.mapboxgl.views;

// defining an interface for users of the API to be called when a user of the MapView rotates the map
public interface MapViewRotatedListener {

    /**
     * The bearing arrives as a double; no range is enforced here.
     */
    void handleMapViewRotation( double bearing );
}
