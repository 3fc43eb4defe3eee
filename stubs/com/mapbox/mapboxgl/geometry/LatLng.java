// Stand-in for the Mapbox GL map library's position type (its native renderer can't run here):
// a latitude and longitude in degrees.
package com.mapbox.mapboxgl.geometry;

public class LatLng {

    private double _latitude;
    private double _longitude;

    public LatLng(double latitude, double longitude) {
        _latitude = latitude;
        _longitude = longitude;
    }

    public double getLatitude() {
        return _latitude;
    }

    public double getLongitude() {
        return _longitude;
    }
}
