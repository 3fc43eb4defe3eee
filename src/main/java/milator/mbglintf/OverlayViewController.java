package milator.mbglintf;

/**
 * Overlay hooks called by the map view layout.
 */
public interface OverlayViewController {
	void reposition_children(boolean changed, int left, int top,
			int right, int bottom);

	void mapViewUpdated();
	
	// Return true if the touch event has been processed,
	// false if the touch event can be passed on to the
	// mapview.
	boolean handleSingleTap(float xclick, float yclick);
	boolean handleLongTouch(float xclick, float yclick);
}
