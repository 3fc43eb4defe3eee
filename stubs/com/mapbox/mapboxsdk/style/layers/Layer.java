// Stand-in for the native map renderer's style layer (the Mapbox renderer can't run here): it
// keeps the layer's id, the source it draws and the properties set on it. A layer is visible
// until its visibility is set.
package com.mapbox.mapboxsdk.style.layers;

import java.util.HashMap;

public abstract class Layer {

    private String _id;
    private String _sourceId;
    private HashMap<String, PropertyValue<?>> _propertiesM = new HashMap<>();

    protected Layer(String id, String sourceId) {
        _id = id;
        _sourceId = sourceId;
    }

    public String getId() {
        return _id;
    }

    public String getSourceId() {
        return _sourceId;
    }

    public void setProperties(PropertyValue<?>... properties) {
        for (PropertyValue<?> property : properties) {
            _propertiesM.put(property.name, property);
        }
    }

    protected PropertyValue<?> getProperty(String name, Object defaultValue) {
        PropertyValue<?> property = _propertiesM.get(name);
        return (property != null) ? property : new PropertyValue<>(name, defaultValue);
    }

    @SuppressWarnings("unchecked")
    public PropertyValue<String> getVisibility() {
        return (PropertyValue<String>) getProperty("visibility", Property.VISIBLE);
    }
}
