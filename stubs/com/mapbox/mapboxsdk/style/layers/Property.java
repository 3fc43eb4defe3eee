// Stand-in for the native map renderer's style property constants (the Mapbox renderer can't
// run here).
package com.mapbox.mapboxsdk.style.layers;

public final class Property {
    public static final String VISIBLE = "visible";
    public static final String NONE = "none";
    public static final String LINE_JOIN_ROUND = "round";
}
