/*
 * Supplies requireNonNull for builds without java.util.Objects; the private constructor keeps the
 * class from being instantiated.
 */
package pelnerex.util;

/**
 * Object helpers for platforms without java.util.Objects.
 */
public final class Objects {
    private Objects() {
    }

    /**
     * Returns obj, or throws NullPointerException when it is null.
     */
    public static <T> T requireNonNull(T obj) {
        if (obj == null) {
            // The exception carries no message.
            throw new NullPointerException();
        }
        return obj;
    }
}
