/*
 * Callback reporting interaction start or end, and whether user-driven.
 */
package com.mapbox.mapboxsdk.maps;

public interface MapViewInteractingListener {
    void interactingWithMap(boolean startedInteracting, boolean byUserInteraction);
}
