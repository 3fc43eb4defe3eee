package com.mapbox.mapboxgl.views;

// a class with a pair of double precision co-ordinates and an integer
public class DoubleCoordAndInt
{
    public double x;
    public double y;
    public int z;

    /**
     * Arguments map in order to x, y and z, unchecked.
     */
    public DoubleCoordAndInt( double x_, double y_, int z_ )
    {
        x = x_;
        y = y_;
        z= z_;
    }
}
