/*
 * A single callback that delivers a search's error flag, message and result Vector.
 */
package milator.network;

import java.util.Vector;

public interface SearchQueryListener {
	void searchFinished(boolean err, String msgStr, Vector resultVector);
}
