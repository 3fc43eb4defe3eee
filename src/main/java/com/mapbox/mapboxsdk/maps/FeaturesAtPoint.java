/*
 * Result holder: error flag, message, and an untyped Vector of features.
 */
package com.mapbox.mapboxsdk.maps;

import java.util.Vector;

public class FeaturesAtPoint {
    public boolean err = false;
    public String message = "";
    public Vector featuresV;
}
