/*
 * Float helpers for degrees and angles, with the pole and dateline limits taken from WorldModel at
 * each call.
 */
package ie.quamevia.cs.dsg.hermes.gis.math;

import ie.quamevia.cs.dsg.hermes.gis.projection.model.WorldModel;

/**
 * Small float helpers for coordinates in degrees.
 */
public class MoreMath {

    public static boolean approximately_equal(float a, float b, float epsilon) {
        return Math.abs(a - b) <= epsilon;
    }

    public static float degToRad(float deg) {
        return (float) (deg * Math.PI / 180.0);
    }

    /**
     * Clamps a latitude to the poles of the world model.
     */
    public static float normalizeLatitude(float lat) {
        // Values beyond a pole come back as that pole; values inside the range come back
        // unchanged.
        return Math.max(WorldModel.getSouthPole(), Math.min(WorldModel.getNorthPole(), lat));
    }

    /**
     * Wraps a longitude into [-dateline, dateline), e.g. 190 becomes -170 on EARTH.
     */
    public static float wrapLongitude(float lon) {
        float dateline = WorldModel.getDateline();
        float lonRange = WorldModel.getLonRange();
        // Java's % keeps the sign of the dividend, so a negative result is shifted up by one
        // range. With a dateline of 180 and a range of 360, -190 gives -10, then 350, then 170.
        float wrapped = (lon + dateline) % lonRange;
        if (wrapped < 0) {
            wrapped += lonRange;
        }
        return wrapped - dateline;
    }
}
