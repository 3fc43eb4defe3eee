/*
 * Callback receiving the map view's rotation as a double.
 */
package com.mapbox.mapboxsdk.maps;

public interface MapViewRotatedListener {
    void handleMapViewRotation(double rotation);
}
