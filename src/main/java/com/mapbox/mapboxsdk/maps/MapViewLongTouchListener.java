/*
 * Callback receiving a long touch's screen coordinates, returning a boolean.
 */
package com.mapbox.mapboxsdk.maps;

public interface MapViewLongTouchListener {
    boolean handleLongTouch(float screen_x, float screen_y);
}
