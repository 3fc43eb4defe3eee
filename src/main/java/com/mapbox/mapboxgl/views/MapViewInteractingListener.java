package com.mapbox.mapboxgl.views;

// defining an interface for users of the API to be called when a user of the MapView is interacting with the touch screen
public interface MapViewInteractingListener {
    // Called when a user interaction is detected with the MapView
    void interactingWithMap( boolean interactionStart, boolean interacting_ );
}
