/*
 * Two spherical formulas in radians. Each widens its float arguments to double for the
 * trigonometry and narrows only the result back to float.
 */
package ie.quamevia.cs.dsg.hermes.gis.math;

/**
 * Great circle calculations on the unit sphere. Arguments are latitude (phi) and longitude
 * (lambda) in radians, and so are the results.
 */
public class GreatCircle {

    /**
     * Angular distance between two points (haversine formula).
     *
     * @return the distance in radians; multiply by the planet's radius to get a length
     */
    public static float spherical_distance(float phi1, float lambda0, float phi, float lambda) {
        double sinHalfDLat = Math.sin((phi - phi1) / 2.0);
        double sinHalfDLon = Math.sin((lambda - lambda0) / 2.0);
        // a is the haversine of the central angle. Example: (0, 0) to (0, pi/2) gives a = 0.5, so
        // the result is 2 * atan2(0.707, 0.707) = pi/2.
        double a = sinHalfDLat * sinHalfDLat + Math.cos(phi1) * Math.cos(phi) * sinHalfDLon * sinHalfDLon;
        return (float) (2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a)));
    }

    /**
     * Initial bearing from the first point to the second, clockwise from north.
     *
     * @return the azimuth in radians, in the range [-pi, pi]
     */
    public static float spherical_azimuth(float phi1, float lambda0, float phi, float lambda) {
        double dLon = lambda - lambda0;
        double y = Math.sin(dLon) * Math.cos(phi);
        double x = Math.cos(phi1) * Math.sin(phi) - Math.sin(phi1) * Math.cos(phi) * Math.cos(dLon);
        // Example: from (0, 0) due east along the equator, y = sin(dLon) and x = 0, which gives
        // pi/2.
        return (float) Math.atan2(y, x);
    }
}
