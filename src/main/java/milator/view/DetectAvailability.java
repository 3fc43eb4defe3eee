/*
 * Calling checkAvailable loads this class, whose static initializer throws if ScaleGestureDetector
 * cannot be found.
 */
package milator.view;

public class DetectAvailability {
    static {
	try {
	    Class.forName("android.view.ScaleGestureDetector");
	} catch (Exception ex) {
	    throw new RuntimeException(ex);
	}
    }
    public static void checkAvailable(){}
}
