/*
 * Carries a polyline anchor's Mercator x and y with the zoom those values belong to, plus a flag
 * saying whether they hold a real anchor.
 */
package com.mapbox.mapboxgl.views;

// anchor position of a polyline in mercator co-ordinates at a given zoom
public class PolylineAnchorInfo {

    public boolean anchorSet = false;
    public double anchorxMerc = Double.NaN;
    public double anchoryMerc = Double.NaN;
    public int zoomForMerc = -1;

    public PolylineAnchorInfo(boolean anchorSet_, double anchorxMerc_, double anchoryMerc_, int zoomForMerc_) {
        anchorSet = anchorSet_;
        anchorxMerc = anchorxMerc_;
        anchoryMerc = anchoryMerc_;
        zoomForMerc = zoomForMerc_;
    }

    @Override
    public String toString() {
        // Only a set anchor prints its values, joined with no separators, for example
        // anchorxMerc=1.5anchoryMerc=2.0zoomForMerc=3.
        if (anchorSet) {
            return "anchorxMerc=" + anchorxMerc + "anchoryMerc=" + anchoryMerc + "zoomForMerc=" + zoomForMerc;
        }

        return  "PolylineAnchorInfo not set";
    }
}
