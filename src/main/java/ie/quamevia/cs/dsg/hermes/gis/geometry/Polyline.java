/*
 * Holds a vertex array of lat, lon pairs and answers geometric questions on it. contains projects
 * the point onto each segment between neighbouring vertices and compares within a tolerance;
 * lineSegmentsIntersect is a standalone orientation test built from cross and onSegment. getCenter
 * relies on the corner layout of the Rectangle that Shape.getBounds returns.
 */
package ie.quamevia.cs.dsg.hermes.gis.geometry;

import ie.quamevia.cs.dsg.hermes.gis.math.MoreMath;

/**
 * An open chain of vertices, stored as lat, lon pairs.
 */
public class Polyline extends Shape {

    public float[] latlonpoints;

    /**
     * @param latlon vertices as lat, lon pairs; the array is kept, not copied
     */
    public Polyline(float[] latlon) {
        this.latlonpoints = latlon;
    }

    public Point vertexAt(int i) {
        // Vertex i sits at indexes 2i and 2i+1.
        return new Point(latlonpoints[i * 2], latlonpoints[i * 2 + 1]);
    }

    /**
     * True if the point lies on one of the segments, within Point.EQUIVALENT_TOLERANCE degrees.
     */
    public boolean contains(float lat, float lon) {
        // The i + 3 bound ensures both ends of the segment exist; fewer than two vertices give
        // false.
        for (int i = 0; i + 3 < latlonpoints.length; i += 2) {
            float lat1 = latlonpoints[i];
            float lon1 = latlonpoints[i + 1];
            float dLat = latlonpoints[i + 2] - lat1;
            float dLon = latlonpoints[i + 3] - lon1;
            float len2 = dLat * dLat + dLon * dLon;
            // Nearest point of the segment, as a fraction u of the way from its first vertex.
            float u = len2 == 0 ? 0 : ((lat - lat1) * dLat + (lon - lon1) * dLon) / len2;
            // Clamping keeps the nearest point on the segment itself: for segment (0,0)-(0,2),
            // point (0,3) gives u = 6 / 4 = 1.5, clamped to 1, so it is compared with (0,2).
            u = Math.max(0, Math.min(1, u));
            if (MoreMath.approximately_equal(lat, lat1 + u * dLat, Point.EQUIVALENT_TOLERANCE) &&
                    MoreMath.approximately_equal(lon, lon1 + u * dLon, Point.EQUIVALENT_TOLERANCE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether segment (x1,y1)-(x2,y2) and segment (x3,y3)-(x4,y4) share a point; touching ends
     * and collinear overlaps count.
     */
    public static boolean lineSegmentsIntersect(float x1, float y1, float x2, float y2,
                                                float x3, float y3, float x4, float y4) {
        double d1 = cross(x3, y3, x4, y4, x1, y1);
        double d2 = cross(x3, y3, x4, y4, x2, y2);
        double d3 = cross(x1, y1, x2, y2, x3, y3);
        double d4 = cross(x1, y1, x2, y2, x4, y4);
        // Proper crossing: each segment's ends lie strictly on opposite sides of the other. For
        // (0,0)-(2,2) and (0,2)-(2,0), d1 = -4, d2 = 4, d3 = 4, d4 = -4.
        if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) {
            return true;
        }
        // Otherwise an endpoint on the other segment's line counts only when it lies within that
        // segment's extent.
        return (d1 == 0 && onSegment(x3, y3, x4, y4, x1, y1)) || (d2 == 0 && onSegment(x3, y3, x4, y4, x2, y2))
                || (d3 == 0 && onSegment(x1, y1, x2, y2, x3, y3)) || (d4 == 0 && onSegment(x1, y1, x2, y2, x4, y4));
    }

    /**
     * Sign tells on which side of the line a-b the point p lies; 0 means on the line.
     */
    private static double cross(float ax, float ay, float bx, float by, float px, float py) {
        return ((double) bx - ax) * ((double) py - ay) - ((double) by - ay) * ((double) px - ax);
    }

    /**
     * For a point p known to be on the line a-b: is it between a and b.
     */
    private static boolean onSegment(float ax, float ay, float bx, float by, float px, float py) {
        return Math.min(ax, bx) <= px && px <= Math.max(ax, bx) && Math.min(ay, by) <= py && py <= Math.max(ay, by);
    }

    /**
     * A line has no area.
     */
    public float getArea() {
        return 0.0f;
    }

    /**
     * The centre of the bounding rectangle.
     */
    public Point getCenter() {
        float[] b = getBounds().latlonpoints;
        // Indexes 0,1 are the min corner and 4,5 the max corner: bounds (10,20)-(14,30) give
        // (12,25).
        return new Point((b[0] + b[4]) / 2, (b[1] + b[5]) / 2);
    }

    public int getNumberPoints() {
        return latlonpoints.length / 2;
    }

    public float[] getPoints() {
        return latlonpoints;
    }
}
