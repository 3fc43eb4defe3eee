/*
 * Gives every shape what it needs beyond getPoints: a bounding box from one pass over the lat, lon
 * pairs, and the gap between two boxes computed from their corners alone.
 */
package ie.quamevia.cs.dsg.hermes.gis.geometry;

import ie.quamevia.cs.dsg.hermes.gis.tools.RimCloneNotSupportedException;

/**
 * Base of all geometries. Vertices are kept as a flat array of lat, lon pairs in degrees.
 */
public abstract class Shape implements Geometry {

    /**
     * The minimum bounding rectangle of the vertices returned by getPoints.
     */
    public Rectangle getBounds() {
        float[] pts = getPoints();
        // Seeded from the first vertex, so getPoints must hold at least one pair or the index
        // throws.
        float minLat = pts[0];
        float minLon = pts[1];
        float maxLat = pts[0];
        float maxLon = pts[1];
        for (int i = 2; i < pts.length; i += 2) {
            minLat = Math.min(minLat, pts[i]);
            maxLat = Math.max(maxLat, pts[i]);
            minLon = Math.min(minLon, pts[i + 1]);
            maxLon = Math.max(maxLon, pts[i + 1]);
        }
        return new Rectangle(new Point(minLat, minLon), new Point(maxLat, maxLon));
    }

    /**
     * Cloning is not supported.
     */
    public Object rimclone() throws RimCloneNotSupportedException {
        System.out.println("Cloning not implemented yet");
        throw new RimCloneNotSupportedException("Cloning not implemented yet");
    }

    /**
     * Shortest distance in degrees between two rectangles, 0 when they touch or overlap.
     */
    public static double getMinimumDistance(Rectangle r1, Rectangle r2) {
        float[] a = r1.getLatLonPoints();
        float[] b = r2.getLatLonPoints();
        // [0],[1] is the min corner and [4],[5] the max corner of a rectangle.
        double dLat = Math.max(0, Math.max(a[0], b[0]) - Math.min(a[4], b[4]));
        double dLon = Math.max(0, Math.max(a[1], b[1]) - Math.min(a[5], b[5]));
        // Example: (0,0)-(1,1) and (3,0)-(4,1) give dLat = 3 - 1 = 2 and dLon = max(0, 0 - 1) = 0,
        // so 2.0.
        return Math.sqrt(dLat * dLat + dLon * dLon);
    }
}
