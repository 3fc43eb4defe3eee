/*
 * Callback receiving a single tap's screen coordinates, returning a boolean.
 */
package com.mapbox.mapboxsdk.maps;

public interface MapViewSingleTapListener {
    boolean handleSingleTap(float screen_x, float screen_y);
}
