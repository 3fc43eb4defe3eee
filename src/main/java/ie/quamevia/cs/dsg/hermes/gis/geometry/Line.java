package ie.quamevia.cs.dsg.hermes.gis.geometry;

import ie.quamevia.cs.dsg.hermes.gis.MobileGIS;

/**
 * This class implements a directed line segment (a polyline with two points).
 * It may also be used to implement a vector, via vertexAt(0) -> vertexAt(1).
 * <p/>
 *
 */
public class Line extends Polyline {

    /**
     * Construct a Line from a float array. Takes the first four
     * values from the array, with pairs as lat/lon vertices
     *
     * @param points - the array of values
     */
    public Line(float[] points) {
        super(points);
        // Only the first four values are used. A longer array is logged but still accepted, and a
        // shorter one is not checked here.
        if (points.length > 4) {
            MobileGIS.log.error("Lines must be constructed with two points.", this);
        }
    }

    public Line(Point p1, Point p2) {
        super(new float[]{p1.lat, p1.lon, p2.lat, p2.lon});
    }

    public boolean intersects(Line l2) {
        // The pairs are passed in lon, lat order.
        return lineSegmentsIntersect(this.latlonpoints[1], this.latlonpoints[0], this.latlonpoints[3], this.latlonpoints[2],
                l2.latlonpoints[1], l2.latlonpoints[0], l2.latlonpoints[3], l2.latlonpoints[2]);
    }

    /**
     * Determine if this Line intersects a Polygon.
     *
     * @param p the polygon
     * @return true if the line intersects.
     */
    public boolean intersects(Polygon p) {
        boolean result = false;

        int j = 0;

        for (int i = 1; i < p.npoints; i++) {
            // This passes each pair of neighbouring vertices as an edge, in array order, which is
            // lat, lon, unlike intersects(Line). j trails i, so edge i-1 uses values 2(i-1)
            // through 2(i-1)+3. The closing edge back to vertex 0 is not tested.
            if (lineSegmentsIntersect(p.latlonpoints[j], p.latlonpoints[j + 1], p.latlonpoints[j + 2],
                    p.latlonpoints[j + 3], this.latlonpoints[0], this.latlonpoints[1],
                    this.latlonpoints[2], this.latlonpoints[3])) {
                result = true;
                break;
            }
            j = i * 2;
        }
        return result;
    }

    /**
     * Implement Shape.intersects()
     */
    public boolean intersects(Shape s) {

        boolean result = false;
        float pts[] = s.getPoints();
        int j = 0;

        // A single-vertex shape has a 2-value array. It is tested by containment, not by edge
        // crossing.
        if (pts.length != 2) {
            // Not a point
            for (int i = 1; i < s.getNumberPoints(); i++) {
                if (lineSegmentsIntersect(pts[j], pts[j + 1], pts[j + 2],
                        pts[j + 3], this.latlonpoints[0], this.latlonpoints[1],
                        this.latlonpoints[2], this.latlonpoints[3])) {
                    result = true;
                    break;
                }
                j = i * 2;
            }
        } else {
            result = this.contains(pts[0], pts[1]);
        }
        return result;

    }

    /**
     * Build a string that describes the Line, along with its vertices.
     *
     * @return A String representation of all the entries in the line.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Line [");
        sb.append(this.vertexAt(0));
        sb.append(", ");
        sb.append(this.vertexAt(1));
        sb.append("]");
        return sb.toString();
    }
}
