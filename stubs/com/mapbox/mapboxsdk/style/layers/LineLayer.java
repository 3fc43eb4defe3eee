// Stand-in for the native map renderer's line layer (the Mapbox renderer can't run here).
// Colour and width default to the renderer's black, 1 px line.
package com.mapbox.mapboxsdk.style.layers;

public class LineLayer extends Layer {

    public LineLayer(String id, String sourceId) {
        super(id, sourceId);
    }

    @SuppressWarnings("unchecked")
    public PropertyValue<Integer> getLineColor() {
        // Gives an int colour; the SDK's getLineColor gives a string.
        return (PropertyValue<Integer>) getProperty("line-color", 0xFF000000);
    }

    @SuppressWarnings("unchecked")
    public PropertyValue<Float> getLineWidth() {
        return (PropertyValue<Float>) getProperty("line-width", 1.0f);
    }
}
