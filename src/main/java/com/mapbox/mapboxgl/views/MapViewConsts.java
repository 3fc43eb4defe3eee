package com.mapbox.mapboxgl.views;

// constants used with the MapView
public class MapViewConsts {
    // distance unit values
    public static final int Feet = 0;
    /**
     * Values run from 0 to 5 in this order and must stay distinct.
     */
    public static final int Metre = 1;
    public static final int Fathom = 2;
    public static final int KiloMetre = 3;
    public static final int Mile = 4;
    public static final int NauticalMile = 5;
}
