/*
 * Callbacks sent as route-following progresses: GPS signal loss, off-route distance, and forward
 * or backward progress. Progress reports carry hint edge and on-route POI ids, a new assist POI
 * id, distance along the route, ETA in seconds and total distance to travel.
 */
package milator.routeassist;

public interface RouteAssistListener
{
	public static final int CONST_ETA_ARRIVED = 0x80000000;
	public static final int CONST_ETA_UNKNOWN = -1;
	
	public void gpsSignalLost();
	
	public void offRouteUpdate(float distanceOffRoute, float distanceAlongRoute);
	public void goingForwardUpdate(int hintEdgeId,
								   int hintOnRoutePOIId,
								   int newAssistPoiId,
			                       float distanceAlongRoute,
			                       long eta_in_secs,
			                       float totalDistanceToTravel);
	
	public void goingBackwardUpdate(int hintEdgeId,
								   int hintOnRoutePOIId,
								   int newAssistPoiId,
			                       float distanceAlongRoute,
			                       long eta_in_secs,
			                       float totalDistanceToTravel);
}
