/*
 * Receives POIs one at a time through addPoi.
 */
package milator.pois;

public interface PoiAddCallback {
    public void addPoi(Poi poi);
}
