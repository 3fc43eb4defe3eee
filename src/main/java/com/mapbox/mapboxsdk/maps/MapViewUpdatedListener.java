/*
 * Declares a parameterless callback for map view update notifications.
 */
package com.mapbox.mapboxsdk.maps;

public interface MapViewUpdatedListener {
    public void mapViewUpdated();
}
