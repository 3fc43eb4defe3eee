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

    /**
     * True if the point lies on the ring, the closing edge from the last vertex to the first
     * included.
     */
    public boolean contains(float lat, float lon) {
        int n = latlonpoints.length;
        return super.contains(lat, lon) || (n >= 4 && new Polyline(new float[] {latlonpoints[n - 2], latlonpoints[n - 1],
                latlonpoints[0], latlonpoints[1]}).contains(lat, lon));
    }
}
