/*
 * Declares map-interaction state and switching my-location on or off.
 */
package milator.view;

public interface MyLocButtonHelper {
	
	public boolean getInteractingWithMap();
	public void disableMyLocation();
	public void enableMyLocation();
}
