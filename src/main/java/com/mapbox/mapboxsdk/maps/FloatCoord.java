/*
 * Mutable pair of float x and y coordinates, set at construction.
 */
package com.mapbox.mapboxsdk.maps;

public class FloatCoord {
    public float x;
    public float y;
    public FloatCoord(float x_, float y_){
        x = x_;
        y = y_;
    }
}
