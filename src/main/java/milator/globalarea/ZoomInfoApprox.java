/*
 * Approximates coverage at one zoom level with two independent interval lists, one for x and one
 * for y. A tile counts as present when its x falls in some x interval and its y falls in some y
 * interval. This can accept an x and y pair even if that exact combination was never covered
 * together.
 */
package milator.globalarea;

import java.util.Vector;

import milator.util.IntPair;

class ZoomInfoApprox implements ZoomInfo {
	int _zoom;
	Vector _xintervals;
	Vector _yintervals;
	
	ZoomInfoApprox(int zoom) {
		_zoom = zoom;
		_xintervals = new Vector();
		_yintervals = new Vector();
	}
	
	public void addXInterval(IntPair pair) {
		_xintervals.addElement(pair);
	}
	
	public void addYInterval(IntPair pair) {
		_yintervals.addElement(pair);
	}
	
	/**
	 * The intervals must be sorted in ascending order and must not overlap. For example, with
	 * [(0,4),(7,9)] and value 8: index 0 ends at 4, which is below 8, so low becomes 1; index 1
	 * contains 8, so 1 is returned. Value 5 moves low to 1, then falls below 7, so high becomes 0
	 * and the result is -1. An empty list also returns -1.
	 */
	private static int find_via_binary_search(Vector array_to_search, int val_to_look) {
		int low = 0;
		int high = array_to_search.size() - 1;
		int i;

		while (low <= high) {
			i = (low + high) / 2;
			IntPair pair = (IntPair) array_to_search.elementAt(i);
			if ((pair.first <= val_to_look) && (val_to_look <= pair.second)) {
				return i;
			} else if (pair.second < val_to_look) { //search upper half of array
				low = i + 1;
			} else if (val_to_look < pair.first) { //search lower half of array
				high = i - 1;
			}
		}
		
		i = -1;
		return i;
	}

	/*
     * Approximate check: true if the value falls within one of the intervals.
     */
	static boolean check_exists_via_binary_search(Vector array_to_search, int val_to_look) {
		return (find_via_binary_search(array_to_search, val_to_look) != -1);
	}
	
	public boolean checkIfTileExists(int x, int y) {
		boolean exists = check_exists_via_binary_search(_xintervals, x);
		// The y list is searched only when x was found.
		return (exists && check_exists_via_binary_search(_yintervals, y));		
	}
	
	public int getZoom() {
		return _zoom;
	}
}
