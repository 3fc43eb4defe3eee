/*
 * Holds, in public mutable fields, the values for drawing one circular arc: radius and the fill
 * and outline colours as ints, and the start and end angles, the thicknesses and the sector radius
 * as floats.
 */
package com.mapbox.mapboxgl.views;

// parameters describing how to draw a circular arc: size, colours, angles and thicknesses
public class CircularArcParameters
{
    public int radius;
    public int color;
    public int outlineColor;
    public float startAngle;
    public float endAngle;
    public float outlineThickness;
    public float arcThickness;
    public float sectorRadius;

    /**
     * Copies each argument into its matching field, in declaration order, with no checks.
     */
    public CircularArcParameters( int r_, int c_, int outlineC_, float s_, float e_, float oT_, float aT_, float sR_ )
    {
        radius = r_;
        color = c_;
        outlineColor = outlineC_;
        startAngle = s_;
        endAngle = e_;
        outlineThickness = oT_;
        arcThickness = aT_;
        sectorRadius = sR_;
    }
}
