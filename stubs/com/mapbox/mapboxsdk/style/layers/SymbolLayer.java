// Stand-in for the native map renderer's symbol layer (the Mapbox renderer can't run here).
package com.mapbox.mapboxsdk.style.layers;

public class SymbolLayer extends Layer {

    public SymbolLayer(String id, String sourceId) {
        super(id, sourceId);
    }
}
