/*
 * Turns the difference between two grid points into a compass course with atan2, whose
 * east-before-north argument order makes 0 point north and 90 east, then folds the result into 0
 * to below 360.
 */
package milator.util;

/**
 * Course between two points of a flat grid.
 */
public class BearingUtil {

    /**
     * Compass course in degrees, 0 to below 360, from point 1 to point 2: 0 is north, 90 east.
     * Callers on Mercator pixels pass -y as north because pixel y grows southward. Two equal
     * points give 0.
     */
    public static double getCourseFromPosition(double north1, double east1, double north2, double east2) {
        // atan2 gives -180 to 180: point 2 due west of point 1 (east delta -1, north delta 0)
        // gives -90 here.
        double course = Math.toDegrees(Math.atan2(east2 - east1, north2 - north1));
        // Adding 360 before the modulo lifts negatives: -90 becomes 270, while 90 stays 90.
        return (course + 360.0) % 360.0;
    }
}
