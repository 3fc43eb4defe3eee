package milator.network;

import java.util.Enumeration;
import java.util.Vector;

import milator.util.Polygon;

/**
 * Accessors that a result may not support return null, -1 or NaN.
 */
public interface SearchResult {
	String getFeatureName();

	String getViewName();

	boolean hasGeometry(); // Returns whether this has geometry or not

	String getMapKey();

	// Multiple Map Keys
	Vector getMapKeys();

	short getId();

	String getState();

	float getScale();

	Polygon getPolygon();

	// Query results related
	Enumeration getFeatureList();

	float getDistance();

}
