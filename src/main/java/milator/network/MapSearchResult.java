/*
 * Mutable value holder for one map search hit, filled through its setters and read through the
 * SearchResult interface; getUnavailableQuad supplies one shared placeholder result.
 */
package milator.network;

public class MapSearchResult implements SearchResult
{
	private static MapSearchResult _notAvailable = null;
	private java.util.Vector _mapKeysArray = null;
	private String _viewName = "";
	private String _state = "";
	private java.util.Vector _featureList = new java.util.Vector();
	private short _id = -1;
	/**
	 * Scale and distance are NaN until set, so callers can tell an unset value from zero with
	 * Float.isNaN.
	 */
	private float _scale = Float.NaN;
	private float _distance = Float.NaN;
	private milator.util.Polygon _polygon = null;

	public MapSearchResult() {
	}

	/**
	 * The first feature added names the result; with no features the name is an empty string.
	 */
	public String getFeatureName() {
		if (_featureList.size() > 0) {
			return (String)_featureList.elementAt(0);
		} else {
			return "";
		}
	}

	public String getViewName() {
		return _viewName;
	}

	/**
	 * Always null; this type exposes its keys only through getMapKeys.
	 */
	public String getMapKey() {
		return null;
	}

	void setMapKeys(java.util.Vector array) {
		_mapKeysArray = array;
	}

	public java.util.Vector getMapKeys() {
		return _mapKeysArray;
	}

	public String getState() {
		return _state;
	}

	public void setViewName(String str) {
		_viewName = str;
	}

	public void setState(String str) {
		_state = str;
	}

	public void addFeature(String str) {
		_featureList.addElement((Object)str);
	}

	public java.util.Enumeration getFeatureList() {
		return _featureList.elements();
	}

	public short getId() {
		return _id;
	}

	public void setId(short id) {
		_id = id;
	}

	public void setScale(float value) {
		_scale = value;
	}

	public float getScale() {
		return _scale;
	}

	public void setDistance(float value) {
		_distance = value;
	}

	public float getDistance() {
		return _distance;
	}

	/**
	 * Created lazily on the first call and then returned to every caller, with id -1 and view name
	 * "Not Available".
	 */
	public static SearchResult getUnavailableQuad() {
		if (_notAvailable == null) {
			_notAvailable = new MapSearchResult();
			_notAvailable.setId((short)-1);
			_notAvailable.setViewName("Not Available");
		}
		return _notAvailable;
	}

	/**
	 * True once a polygon has been set, and false again after setPolygon(null).
	 */
	public boolean hasGeometry() {
		return _polygon != null;
	}

	public void setPolygon(milator.util.Polygon polygon) {
		_polygon = polygon;
	}

	public milator.util.Polygon getPolygon() {
		return _polygon;
	}
}
