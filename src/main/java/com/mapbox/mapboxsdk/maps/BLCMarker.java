/*
 * Declares a marker contract that stores and returns one arbitrary user-data object.
 */
package com.mapbox.mapboxsdk.maps;

public interface BLCMarker {
    void setUserData(java.lang.Object o);
    Object getUserData();

}
