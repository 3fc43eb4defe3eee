package milator.routeassist;

import milator.map.CanvasPoint;
import milator.pois.PoiCollection;
import milator.tracker.EditableRoute;

/**
 * Abstraction on Route - EditableRoute (which is used
 * for RawDataTracking), but augmented with points -
 * OnRoutePois or Routepoints, so that we
 * can give route assistance data.
 *
 */

public interface RouteAugmentedWithAssistance extends EditableRoute 
{
	/**
	 * Assist points are kept in the route's route-point collection.
	 */
	public PoiCollection getRouteAssistPoints();
	/**
	 * Null for a route with no vertices.
	 */
	public CanvasPoint getStartNode();
}
