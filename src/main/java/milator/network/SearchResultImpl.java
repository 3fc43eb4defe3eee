/*
 * Holds only a map key, view name, feature name and state for one search hit. Every other
 * SearchResult query returns a fixed absent value (null, -1, NaN or false), so callers must treat
 * those values as missing rather than as data.
 */
package milator.network;

import java.util.Enumeration;
import java.util.Vector;

import milator.util.Polygon;

public class SearchResultImpl implements SearchResult {
	
	private String _mapKey;
	private String _viewName;
	private String _featureName;

	private String _state;

	public SearchResultImpl(String mapKey, String viewName, String featureName, String state) {
		_mapKey = mapKey;
		_viewName = viewName;
		_featureName = featureName;
		_state = state;
	}

	public String getFeatureName() {
		return _featureName;
	}

	public String getViewName() {
		return _viewName;
	}

	public String getMapKey() {
		return _mapKey;
	}

	public String getState() {
		return _state;
	}

	public Enumeration getFeatureList() {
		return null;
	}
	
	/**
	 * -1 stands in for "no id".
	 */
	public short getId() {
		return -1;
	}


	/**
	 * NaN never equals itself, so callers must test with Float.isNaN rather than ==.
	 */
	public float getScale() {
		return Float.NaN;
	}
	
	public float getDistance() {
		return Float.NaN;
	}
	
	public boolean hasGeometry() {
		return false;
	}

	public Polygon getPolygon() {
		return null;
	}
	
	public Vector getMapKeys() {
		return null;
	}
}
