/*
 * Supplies no-op defaults for every overlay callback, so subclasses override only the events they
 * handle.
 */
package milator.mbglintf;

class OverlayViewControllerDefaultImpl implements OverlayViewController {

	@Override
	public void reposition_children(boolean changed, int left, int top,
			int right, int bottom) {
		// do nothing
	}

	@Override
	public void mapViewUpdated() {
		// do nothing
	}
	
	@Override
	public boolean handleSingleTap(float xclick, float yclick) {
		return false;
	}

	@Override
	public boolean handleLongTouch(float xclick, float yclick) {
		return false;
	}
}
