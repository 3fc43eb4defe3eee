/*
 * Public-field holder for an arc's radius, fill and outline colors, start and end angles, outline
 * and arc thicknesses, and sector radius.
 */
package com.mapbox.mapboxsdk.maps;

public class CircularArcParameters {
    public int radius;
    public int color;
    public int outlineColor;
    public float startAngle;
    public float endAngle;
    public float outlineThickness;
    public float arcThickness;
    public float sectorRadius;

    /**
     * Arguments are copied to fields in declaration order.
     */
    public CircularArcParameters(int r, int c, int oc, float sa, float ea, float ot, float at, float sr){
        radius = r;
        color = c;
        outlineColor = oc;
        startAngle = sa;
        endAngle = ea;
        outlineThickness = ot;
        arcThickness = at;
        sectorRadius = sr;
    }
}
