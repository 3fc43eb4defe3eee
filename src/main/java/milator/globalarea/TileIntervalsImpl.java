/*
 * Holds the allowed zoom ranges and one ZoomInfo per zoom level, both in the order they were
 * added. A tile check first needs the zoom to fall in some range, found by a linear scan. It then
 * binary-searches the zoom infos by exact zoom, so _zoomInfo must be sorted in ascending zoom
 * order. The matching ZoomInfo then decides for the tile's x and y.
 */
package milator.globalarea;

import java.util.Vector;

import milator.util.Dbg;
import milator.util.IntPair;

class TileIntervalsImpl implements TileIntervals {
	private Vector _zoomIntervals;
	private Vector _zoomInfo;
	
	public TileIntervalsImpl() {
		_zoomIntervals = new Vector();
		_zoomInfo = new Vector();
	}
	
	public void addZoomInterval(IntPair pair) {
		_zoomIntervals.addElement(pair);
	}
	
	public void addZoomInfo(ZoomInfo info) {
		_zoomInfo.addElement(info);
	}
		
	/*
	 * Is the zoom in one of the intervals.
	 */
	private boolean isZoomInBounds(int z) {
		int sz = _zoomIntervals.size();
		boolean result;
		
		// The ranges are inclusive at both ends and need not be sorted. For example, with (0,5)
		// and (8,12), zoom 5 is in bounds and zoom 6 is not.
		for (int i = 0; i < sz; ++i) {
			IntPair pair = (IntPair)_zoomIntervals.elementAt(i);
			if ((pair.first <= z) && (z <= pair.second)) {
				result = true;
				return result;
			}			
		}
		result = false;
		return result;
	}
	
	/**
	 * Searches for an exact zoom match. For zooms [3,5,8], looking for 8: the middle index 1 holds
	 * 5, which is less than 8, so low becomes 2; index 2 holds 8 and is returned. An empty vector
	 * gives high = -1, so the result is null at once.
	 */
	private ZoomInfo find_zoominfo_via_binary_search(Vector array_to_search, int val_to_look) {
		int low = 0;
		int high = array_to_search.size() - 1;
		int i;
		ZoomInfo info;

		while (low <= high) {
			i = (low + high) / 2;
			info = (ZoomInfo) array_to_search.elementAt(i);
			int zoom = info.getZoom();
			if (zoom == val_to_look) {
				return info;
			} else if (zoom < val_to_look) { //search upper half of array
				low = i + 1;
			} else if (val_to_look < zoom) { //search lower half of array
				high = i - 1;
			}
		}
		
		info = null;
		return info;
	}

	
    public boolean checkIfTileExists(int x, int ygdal, int z) {
    	boolean zoominbounds = isZoomInBounds(z);
    	boolean result;
    	
    	if (!zoominbounds) {
    		result = false;
    	} else {
    		ZoomInfo zoominfo = find_zoominfo_via_binary_search(_zoomInfo, z);
    		if (zoominfo != null) {
    	    	result = zoominfo.checkIfTileExists(x, ygdal);
    		} else {
    			/*
    			 * The zoom should always be found.  If it is not,
    			 * report the tile as existing.
    			 */
    			Dbg.println("IllegalStateException:Could not find zoominfo for:" + z);
    			result = true;
    		}
    	}
		return result;
    }
}
