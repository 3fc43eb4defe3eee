/*
 * Mutable holder pairing two double coordinates with one int value.
 */
package com.mapbox.mapboxsdk.maps;

public class DoubleCoordAndInt {
    public double x;
    public double y;
    public int z;
    public DoubleCoordAndInt(double x_, double y_, int z_){
        x = x_;
        y = y_;
        z = z_;
    }
}
