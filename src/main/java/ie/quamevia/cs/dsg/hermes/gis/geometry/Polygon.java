/*
 * A Polyline whose vertex count, npoints, is fixed at construction.
 */
package ie.quamevia.cs.dsg.hermes.gis.geometry;

/**
 * A closed ring of vertices; the last vertex joins back to the first.
 */
public class Polygon extends Polyline {

    public int npoints;

    public Polygon(float[] latlon) {
        super(latlon);
        npoints = latlon.length / 2;
    }
}
