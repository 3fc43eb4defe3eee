/*
 * Receives a tapped marker's group id, packed group and marker ids, and list index.
 */
package com.mapbox.mapboxsdk.maps;

public interface MarkerTapListener {
    public void onMarkerClick(long markerGroupId, long packed_ids, int  idx);
};
