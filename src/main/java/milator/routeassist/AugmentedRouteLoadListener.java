/*
 * Callback that reports a loaded augmented route with an error flag and text.
 */
package milator.routeassist;

public interface AugmentedRouteLoadListener {
	public void augmentedRouteLoaded (boolean err, String errStr, RouteAugmentedWithAssistance nroute);
}
