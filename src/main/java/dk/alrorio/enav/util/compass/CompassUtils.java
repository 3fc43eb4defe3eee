package dk.alrorio.enav.util.compass;

/**
 * Compass angle utilities
 */
public final class CompassUtils {

    /**
     * Returns the absolute value of the shortest angle between two directions in degrees.
     * Example, absoluteDirectionalDifference(359, 1) = absoluteDirectionalDifference(1, 359) = 2
     * @param dir1 the first direction
     * @param dir2 the second direction
     * @return the absolute value of the shortest angle between two directions in degrees
     */
    public static float absoluteDirectionalDifference (final float dir1, final float dir2) {
        // Both inputs are reduced to [0..360) first, so 359 and -1 compare as equal. The larger
        // reduced value is subtracted from so the difference is never negative.
        final float diff = (directionInCompassRange(dir1) > directionInCompassRange(dir2))
                ? directionInCompassRange(dir1) - directionInCompassRange(dir2)
                : directionInCompassRange(dir2) - directionInCompassRange(dir1);
        // A difference of 180 or more is measured the other way round the circle. Example: 359 and
        // 1 reduce to a difference of 358, which gives 360 - 358 = 2.
        return diff >= 180 ? 360 - diff : diff;
    }

    /**
     * Reduces a compass direction given in degrees into the range [0..360).
     * Example: directionInCompassRange(-90) = 270
     * @param direction direction in degrees
     * @return direction in compass range
     */
    public static float directionInCompassRange(final float direction) {
        final float reducedDirection = direction % 360;
        // The % operator keeps the sign of the dividend, so -90 % 360 is -90. Adding 360 turns
        // that into 270.
        return reducedDirection < 0 ? reducedDirection + 360 : reducedDirection;
    }

    /**
     * Converts from a compass angle to a cartesian angle
     * @param compassAngle the compass angle
     * @return the corresponding cartesian angle
     */
    public static double compass2cartesian (final double compassAngle) {
        // Angles in [0..90] map to 90 - a, so 0 gives 90 and 90 gives 0. Other angles map to 450 -
        // a, so 180 gives 270 and 270 gives 180.
        return (compassAngle >= 0 && compassAngle <= 90) ? 90 - compassAngle : 450 - compassAngle;
    }

    /**
     * Converts from a cartesian angle to a compass angle
     * @param cartesianAngle the cartesian angle
     * @return the corresponding compass angle
     */
    public static double cartesian2compass (final double cartesianAngle) {
        // The mapping sends each angle to its own partner, which is why the same formula converts
        // in both directions.
        return compass2cartesian (cartesianAngle);
    }


}
