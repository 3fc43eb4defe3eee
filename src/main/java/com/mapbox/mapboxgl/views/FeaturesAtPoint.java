package com.mapbox.mapboxgl.views;

import java.util.Vector;

// a class containing details of the features at a point
public class FeaturesAtPoint
{
    public boolean err = false;
    public String message = "";
    /**
     * Never set by this class, so it stays null until assigned.
     */
    public Vector featuresV;
}
