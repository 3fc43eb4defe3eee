package com.mapbox.mapboxgl.views;

// a class with a single point X, Y float
public class FloatCoord {

    public float x;
    public float y;


    /**
     * Values are stored as given, with no range checks.
     */
    public FloatCoord( float x_, float y_ ) {
        x = x_;
        y = y_;
    }
}
