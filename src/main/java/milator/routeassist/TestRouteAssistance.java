/*
 * Replays a stored track's recorded GPS points through route assistance and logs every update it
 * produces. execute() passes this object as listener to RouteAssistForTrackEntry, and
 * augmentedRouteLoaded is the callback that starts the test once an augmented route is available.
 * The test builds one RouteAssist with this object as its RouteAssistListener, feeds it every
 * point forward and then backward, and the forward and backward callbacks both funnel into
 * updateIssued. updateIssued reads _augmentedRoute to name the POI, so that field must be set
 * before any point is fed.
 */
package milator.routeassist;

import java.util.Enumeration;
import java.util.Vector;

import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.tracker.GpsPosition;
import milator.tracker.Track;
import milator.util.CollectionUtil;
import milator.util.Dbg;

public class TestRouteAssistance implements AugmentedRouteLoadListener, RouteAssistListener {
    private TrackStore.TrackEntry _trackEntry;
    private boolean _cancelled;
    private boolean _err;
    private String _errStr;
    /**
     * Created per loaded route in testAugmentedRoute; both passes share this instance.
     */
    private RouteAssist _routeAssist;
    private RouteAugmentedWithAssistance _augmentedRoute;

    public TestRouteAssistance(TrackStore.TrackEntry trackEntry) {
	_trackEntry = trackEntry;
	_cancelled = false;
	_err = false;
	_errStr = "";
	_routeAssist = null;
	_augmentedRoute = null;
    }

    /**
     * On failure only the error is logged and no pass runs.
     */
    public void augmentedRouteLoaded(boolean err, 
				     String errStr, 
				     RouteAugmentedWithAssistance augmentedRoute) {
	
	if (err) {
	    Dbg.println("Error creating agmented route:" + errStr);
	}
	else {
	    testAugmentedRoute(augmentedRoute);
	}
    }

    private void testAugmentedRoute(RouteAugmentedWithAssistance augmentedRoute) {
	_routeAssist = new RouteAssist(augmentedRoute, this);
	// Set before either pass because updateIssued dereferences it on each update.
	_augmentedRoute = augmentedRoute; // to get POI for display purposes
	
	// Both passes use the same RouteAssist, so any state left by the forward pass is still there
	// when the reverse pass starts.
	runRouteAssistInTestMode(false);
	runRouteAssistInTestMode(true);
    }

    /**
     * The start and end timestamps bracket a pass so the log shows how long the assistance took
     * for the whole track.
     */
    private void runRouteAssistInTestMode(boolean reverse) {
	try {
	    String str;
	    if (reverse) {
		str = " REVERSE ";
	    }
	    else {
		str = " REGULAR ";
	    }
	    Dbg.println(str + "START:" + System.currentTimeMillis());
	    Vector trksegV = _trackEntry.getTrackSegmentEntries();
	    // Reversing the segment order here and each segment's points below feeds the whole track
	    // from its last point to its first.
	    if (reverse)
		CollectionUtil.reverse(trksegV);
	    Enumeration trksegI = trksegV.elements();
	    while (trksegI.hasMoreElements()) {
		TrackStore.TrackStoreEntry segment = (TrackStore.TrackStoreEntry)(trksegI.nextElement());
		Track loadedSegment = segment.loadTrack();
		
		if (reverse) loadedSegment.reverse();
		
		Enumeration iter = loadedSegment.getTrackPointsEnumeration();
		while (iter.hasMoreElements()) {
		    GpsPosition pos = (GpsPosition)(iter.nextElement());
		    float latitude = (float)pos.latitude;
		    float longitude = (float)pos.longitude;
		    float speed = pos._speed;
		    // Coordinates are narrowed to float and passed longitude first, then latitude.
		    _routeAssist.getAssistanceStateBased(longitude, latitude, speed, false);
		}
	    }
	    
	    Dbg.println("END:" + System.currentTimeMillis());
	} catch (Exception e)
	    {}
    }

    public void goingForwardUpdate(int edgeId, 
				   int nextAssistPointIndex, 
				   int poiIndex, 
				   float distToNextAsisstPoint,
				   long timeToEnd,
				   float bearingToNextAssistPoint) {
	updateIssued(edgeId, 
		     nextAssistPointIndex, 
		     poiIndex, 
		     distToNextAsisstPoint, 
		     true,  // forward
		     bearingToNextAssistPoint);
	
    }

    public void goingBackwardUpdate(int edgeId, 
				    int lastAssistPointIndex, 
				    int poiIndex, 
				    float distToNextAsisstPoint,
				    long timeToEnd,
				    float bearingToNextAssistPoint) {
	updateIssued(edgeId,
		     lastAssistPointIndex, 
		     poiIndex, 
		     distToNextAsisstPoint, 
		     false, // not forward
		     bearingToNextAssistPoint);
    }

    public void offRouteUpdate(float lastLonSnapPoint, 
			       float lastLatSnapPoint) {
     	Dbg.println("OFF_ROUTE:" +
     		    "lastloc=(" + lastLonSnapPoint + "," +
     		    lastLatSnapPoint + ")");
    }
    public void gpsSignalLost() {
     	Dbg.println("GPS_SIGNAL_LOST");
    }
    
    /**
     * Builds one log line, for example GOING_FORWARD:3 : 5 : 120.5 m waypt_2 for edge 3, assist
     * point 5 and a POI named waypt_2.
     */
    public void updateIssued(int edgeId, 
			     int nextAssistPointIndex, 
			     int poiIndex,
			     float distToNextAsisstPoint,
			     boolean forward,
			     float bearingToNextAssistPoint) {

	String prefix;
	if (forward) {
	    prefix = "GOING_FORWARD";
	}
	 else {
	     prefix = "GOING_BACKWARDS";
	 }
	
	
	PoiCollection collection = _augmentedRoute.getRouteAssistPoints();
	Poi poi = collection.elementAt(poiIndex);
	String desc;
	// A missing POI is still logged, with a FATAL marker in place of its name.
	if (poi != null) 
	    desc= poi.getName();
	else 
	    desc = "FATAL:POI not found";

	// NaN means no bearing is known, so only a real bearing is formatted and appended.
	if (!Float.isNaN(bearingToNextAssistPoint)) {
	    TrackStorePreferences prefs = TrackStorePreferences.getInstance();
	    desc = desc + "," + prefs.getBearing(bearingToNextAssistPoint);
	}

	
	String str = prefix + 
	    ":" + edgeId + " : " + nextAssistPointIndex + " : " 
	    + distToNextAsisstPoint + " m " + desc;
	Dbg.println(str);
    }

    public void execute() {
	RouteAssistForTrackEntry raft =
	    new RouteAssistForTrackEntry(_trackEntry, this);
	raft.execute();
    }
    
}
