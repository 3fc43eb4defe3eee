// Stand-in for the native map renderer's style source (the Mapbox renderer can't run here).
package com.mapbox.mapboxsdk.style.sources;

public abstract class Source {

    private String _id;

    protected Source(String id) {
        _id = id;
    }

    public String getId() {
        return _id;
    }
}
