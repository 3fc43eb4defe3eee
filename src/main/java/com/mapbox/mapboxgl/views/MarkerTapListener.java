package com.mapbox.mapboxgl.views;

// a callback defined for use with the MapView API
public interface MarkerTapListener {

    // to be implemented by an SDK user of the MapView SDK if required to receive click/tap events for individual markers in a group of marker images/annotations
    public void onMarkerClick( long groupId, long markerId, int markerIndex );

}
