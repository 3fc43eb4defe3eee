/*
 * Stores the box as a four-vertex polygon so Polyline code can read it, but every box test here
 * reads only the min corner at indexes 0,1 and the max corner at 4,5. setCorners is the one writer
 * of all eight values, keeping both corners ordered for the Point constructor and for union.
 */
package ie.quamevia.cs.dsg.hermes.gis.geometry;

/**
 * An axis-aligned lat/lon box. Its four vertices are (minLat,minLon), (maxLat,minLon),
 * (maxLat,maxLon), (minLat,maxLon), so vertexAt(0) is the min corner and vertexAt(2) the max corner.
 */
public class Rectangle extends Polygon {

    /**
     * A box without extent (NaN corners): it intersects and contains nothing. Never modify it.
     */
    public static final Rectangle EMPTY = new Rectangle(new Point(Float.NaN, Float.NaN), new Point(Float.NaN, Float.NaN));

    /**
     * @param latlon the four vertices in the order above; the array is copied
     */
    public Rectangle(float[] latlon) {
        // Cloned so the caller's array and this box never change each other.
        super((float[]) latlon.clone());
    }

    /**
     * Box spanned by two opposite corners, given in any order.
     */
    public Rectangle(Point a, Point b) {
        super(new float[8]);
        // Sorting each coordinate lets the corners come in any order.
        setCorners(Math.min(a.lat, b.lat), Math.min(a.lon, b.lon), Math.max(a.lat, b.lat), Math.max(a.lon, b.lon));
    }

    private void setCorners(float minLat, float minLon, float maxLat, float maxLon) {
        latlonpoints[0] = minLat;
        latlonpoints[1] = minLon;
        latlonpoints[2] = maxLat;
        latlonpoints[3] = minLon;
        latlonpoints[4] = maxLat;
        latlonpoints[5] = maxLon;
        latlonpoints[6] = minLat;
        latlonpoints[7] = maxLon;
    }

    public float[] getLatLonPoints() {
        return latlonpoints;
    }

    /**
     * Grows this box to cover r as well.
     */
    public void union(Rectangle r) {
        float[] p = r.latlonpoints;
        // Example: (0,0)-(1,1) united with (2,-1)-(3,0) gives (0,-1)-(3,1).
        setCorners(Math.min(latlonpoints[0], p[0]), Math.min(latlonpoints[1], p[1]),
                Math.max(latlonpoints[4], p[4]), Math.max(latlonpoints[5], p[5]));
    }

    /**
     * True if the boxes share at least a point, edges included.
     */
    public boolean intersects(Rectangle r) {
        float[] p = r.latlonpoints;
        // Any NaN corner makes a comparison false, which is why EMPTY intersects nothing.
        return latlonpoints[0] <= p[4] && p[0] <= latlonpoints[4] && latlonpoints[1] <= p[5] && p[1] <= latlonpoints[5];
    }

    /**
     * True if r lies wholly inside this box, edges included.
     */
    public boolean contains(Rectangle r) {
        float[] p = r.latlonpoints;
        return latlonpoints[0] <= p[0] && p[4] <= latlonpoints[4] && latlonpoints[1] <= p[1] && p[5] <= latlonpoints[5];
    }

    public boolean contains(float lat, float lon) {
        // Replaces Polyline's segment test with a whole-box test, edges included.
        return latlonpoints[0] <= lat && lat <= latlonpoints[4] && latlonpoints[1] <= lon && lon <= latlonpoints[5];
    }

    /**
     * Area in square degrees.
     */
    public float getArea() {
        // Example: corners (0,0) and (2,3) give 2 * 3 = 6.
        return (latlonpoints[4] - latlonpoints[0]) * (latlonpoints[5] - latlonpoints[1]);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Rectangle)) {
            return false;
        }
        float[] p = ((Rectangle) obj).latlonpoints;
        // Only the two corners are compared; hashCode reads the same four values.
        return latlonpoints[0] == p[0] && latlonpoints[1] == p[1] && latlonpoints[4] == p[4] && latlonpoints[5] == p[5];
    }

    public int hashCode() {
        int h = Float.floatToIntBits(latlonpoints[0]);
        h = 31 * h + Float.floatToIntBits(latlonpoints[1]);
        h = 31 * h + Float.floatToIntBits(latlonpoints[4]);
        return 31 * h + Float.floatToIntBits(latlonpoints[5]);
    }

    public String toString() {
        return "Rectangle[minLat=" + latlonpoints[0] + ",minLon=" + latlonpoints[1] + ",maxLat=" + latlonpoints[4]
                + ",maxLon=" + latlonpoints[5] + "]";
    }
}
