/*
 * Stores exact coverage at one zoom level. The tiles inside the bounding box [xmin..xmax] by
 * [ymin..ymax] are numbered column by column into a single index, and the covered tiles are kept
 * as sorted, non-overlapping ranges of that index. A tile outside the box never exists.
 */
package milator.globalarea;

import java.util.Vector;

import milator.util.DoublePair;

class ZoomInfoLinearized implements ZoomInfo {
	int _zoom;
	int _xmin;
	int _ymin;
	int _xmax;
	int _ymax;
	Vector _intervalArray;
	
	ZoomInfoLinearized(int zoom, int xmin, int ymin, int xmax, int ymax) {
		_zoom = zoom;
		_xmin = xmin;
		_ymin = ymin;
		_xmax = xmax;
		_ymax = ymax;
		_intervalArray = new Vector();
	}
	
	public void addInterval(DoublePair pair) {
		_intervalArray.addElement(pair);
	}
	
	/**
	 * The index is (x − xmin) · ydim + (y − ymin), where ydim is the box height. For example, with
	 * a box of x 10..12 and y 20..23, ydim is 4, so tile (11,22) maps to 1·4 + 2 = 6. The product
	 * is computed in double, so a large box cannot overflow int.
	 */
	double index_for_xtile_ytile(int xtile, int ytile, int xmin, int xmax, int ymin, int ymax) {
        int i = xmax - xmin + 1;
        int ydim = ymax - ymin + 1;
        int xoffset = xtile - xmin;
        int yoffset = ytile - ymin;
        double bit_index = ((double) xoffset * ydim) + yoffset;
        return bit_index;
    }
	
	/**
	 * This search matches the one in ZoomInfoApprox but uses double bounds. The ranges must be
	 * ascending and must not overlap.
	 */
	private static int find_via_binary_search(Vector array_to_search, double val_to_look) {
		int low = 0;
		int high = array_to_search.size() - 1;
		int i;

		while (low <= high) {
			i = (low + high) / 2;
			DoublePair pair = (DoublePair) array_to_search.elementAt(i);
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
	
	static boolean check_exists_via_binary_search(Vector array_to_search, double val_to_look) {
		return ((find_via_binary_search(array_to_search, val_to_look)) != -1);
	}
	
	public boolean checkIfTileExists(int x, int y) {
		boolean exists;
		// The box check is needed because a coordinate outside the box would produce another
		// tile's index. With the box above, tile (10,24) gives 0·4 + 4 = 4, which is the index of
		// tile (11,20).
		if ((x < _xmin) || (x > _xmax) || (y < _ymin) || (y > _ymax)) {
			exists = false;
		} else {
		    double bit_index = index_for_xtile_ytile(x, y, _xmin, _xmax, _ymin, _ymax);
		    exists = check_exists_via_binary_search(_intervalArray, bit_index);
		}
		return exists;
	}
	
	public int getZoom() {
		return _zoom;
	}
}
