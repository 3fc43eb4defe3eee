package com.mapbox.mapboxsdk.style.layers;

// Stand-in for the native map renderer's symbol layer (the Mapbox renderer can't run here).
public class SymbolLayer extends Layer {

    public SymbolLayer(String id, String sourceId) {
        super(id, sourceId);
    }
}
