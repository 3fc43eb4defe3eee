/*
 * Callbacks TrackAnimator uses to draw each replayed point with speed text, recenter the map and
 * signal the end.
 */
package milator.map;

import milator.grid.GridPosition;

public interface TrackAnimationRenderer 
{
    public void setAnimatePoint(CanvasPoint cp, String s);
    public void setAnimateLonLatPoint(GridPosition curr, String s);
    public void animationDone();
    public void changeMapCenter(GridPosition pos);
}
