/*
 * Each method returns exactly what java.lang.Math gives for the same argument, NaN and infinities
 * included.
 */
package milator.util;

/**
 * Floating point functions missing from the old mobile Math class; here they hand on to
 * java.lang.Math.
 */
public class Float11 {
    public static double exp(double x) {
        return Math.exp(x);
    }

    public static double atan(double x) {
        return Math.atan(x);
    }
}
