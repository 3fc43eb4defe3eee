package milator.view;

import milator.map.MapDrawContext;

/**
 * A layer drawn over the map that can also take taps.
 */
public interface OverlayLayer
{	
	public void drawLayer(MapDrawContext mdc); /* draw my layer */
	
	public void clear();
	
	/* Handle the tap -- returns true if the tap was processed */
	public boolean handleTap(MapDrawContext mdc, int xclick, int yclick);
}
