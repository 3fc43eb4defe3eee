package milator.routeassist;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Point;

import milator.analyzersimple.TrackAnalyzerBasic;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.storage.TrackStorePreferences;
import milator.util.BearingUtil;
import milator.util.Cancellable;
import milator.util.Dbg;
import milator.util.ProjectionUtil;
import milator.util.Rolling;

/**
 * This class encapsulates the state machine that handles the logic for
 *  route assistance along a single route.
 *  
 *  GPS state handling for the route is done using this class.
 *
 */
public class RouteAssist implements Cancellable, Runnable {
    public static final int GPS_SIGNAL_LOST = 0;
    public static final int TEMPORARILY_OFF_ROUTE = 1;
    public static final int GOING_BACKWARDS = 2;
    public static final int GOING_FORWARD = 3;

    private static final boolean DEBUG_PRINT = true;

    private static final int INIT = 0;  // initial state
    private static final int ON_ROUTE = 1;  // internal state
    private static final int ON_ROUTE_BACKWARD = 2;  // internal state
    private static final int OFF_ROUTE = 3;  // internal state

    private static final int MINIMIM_DIST_FOR_ANALYSIS = 10;

    private static final int DISTANCE_THRESHOLD_TO_COMPLETE_EDGE = 35;

    private static final int MIN_CONSECUTIVE_THRES_FOR_OFFROUTE = 3;

    private static final int N_MIN_BACKWARDCOUNT = 4;

    // the set of states used by the state machine
    private int _state = INIT;
    
    // indicates GPS signal loss
    private boolean _gpsSignalLost;

    private static final int BACKWARD_DISTANCE_THRESHOLD = 25;
    private static final int NUM_SAMPLES_FOR_SPEED_AVERAGE = 10;

    private static final long UPDATE_ETA_INTERVAL_IN_MILLIS = 10000;

    private static long TIME_TO_SLEEP_IF_NOTHING_TO_PROCESS = 1000;
    private boolean _paused = false;

    private static final float THRESH_TO_COMPUTE_DIST_FROM_SCRATCH = 120;
    private static final float MINIMUM_SPEED_TO_UPDATE_ETA = 0.01f;
    private int _nextAssistPointIndex ;
    private int _assistPoiIndex;
    private float _totalDistToNextAssistPoint ;
    private float _distCoveredToNextAssistPoint ;


    private float _bearingToNextAssistPoint = Float.NaN;
    
    /**
     * If multiple edge segments are considered for snapping the current position,
     * then this flag determines what approach to use.
     * If this flag is set to true, then minimum edge Id is picked if history is not
     * available.
     * If this flag is set to false, the first edge in the results is picked
     */
    private boolean _pickMinimumIdIfNoHistory = true;

    RouteAugmentedWithAssistanceImpl _augmentedRoute;
    RouteAssistListener _listener;

    private boolean _cancelled;
    
    // all the edges intersecting a circle is returned in this for a online spatial query
    private RtreeLookupResults _rtreeresults;

    /**
     *  the edge(ie. edge index) expected next. 
     *  Remember and edge and next poi is associated with each point.
     */
    private int _preferredEdge;

    // the last snapped point and edge
    private float _lastSnapPointLon;
    private float _lastSnapPointLat;
    private int _lastSnapEdge;

    // current snapped point and edge is this state variables
    private float _snapPointLon;
    private float _snapPointLat;
    private int _snappedEdge;

    private boolean _computeBearingForThisRoute = false;

    private int[] _tmpints = new int[2];

    /** 
     * Accumulates the distance covered in going backwards.
     * Used for threshold check.
     */
    private float _backwardDistance;

    private int _backwardCount;

    private int _lastSourceVertexIndex;

    // last lon and lat for which a call was made to algo
    private float _lastLon;
    private float _lastLat;
    private boolean _lastLocSet;

    private float _distToLastLoc;

    private float _lastKnownLonOnRoute;
    private float _lastKnownLatOnRoute;

    private Rolling _rollingAverageCalculator;

    private long _timeToEnd;

    private long _lastTimeWhenEtaComputed;

    private float[] _tmpfloats;

    private boolean[] _boolevents;

    private float _nextlongitudetoprocess;

    private float _nextlatitudetoprocess;

    private float _nextspeedtoprocess;

    private boolean _latlonEmpty;


    public RouteAssist(RouteAugmentedWithAssistance augmentedRoute,
            RouteAssistListener listener) {
        // The cast requires the implementation class. Any other RouteAugmentedWithAssistance
        // throws ClassCastException here.
        _augmentedRoute = (RouteAugmentedWithAssistanceImpl) augmentedRoute;
        // The bearing setting is read once per route. When it is off, the bearing is always NaN.
        _computeBearingForThisRoute = _augmentedRoute.getShowBearingToNextAssistPoint();
        _listener = listener;
        _cancelled = false;
        _rtreeresults = new RtreeLookupResults();
        _nextAssistPointIndex = -1;
        _assistPoiIndex = -1;  
        _totalDistToNextAssistPoint = Float.MAX_VALUE;
        _distCoveredToNextAssistPoint =0;
        _lastSourceVertexIndex = -1;
        _lastLon = Float.NaN;
        _lastLat = Float.NaN;
        _lastLocSet = false;
        _distToLastLoc = 0;
        _lastKnownLonOnRoute = Float.NaN;
        _lastKnownLatOnRoute = Float.NaN;  

        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        float initSpeedForRollingAverage = prefs.getAverageSpeedForInitETA(); 
        _rollingAverageCalculator = new Rolling(NUM_SAMPLES_FOR_SPEED_AVERAGE,
                initSpeedForRollingAverage);
        _timeToEnd = -1;
        // The ETA timestamp starts four intervals in the past, so the first forward or backward
        // update computes an ETA at once instead of waiting 10 s.
        _lastTimeWhenEtaComputed = System.currentTimeMillis() - UPDATE_ETA_INTERVAL_IN_MILLIS*4;
        resetAllParams();
        
        _tmpfloats = new float[3];
        _boolevents = new boolean[1];
        
        _nextlongitudetoprocess = Float.NaN;
        _nextlatitudetoprocess = Float.NaN;
        _nextspeedtoprocess = Float.NaN;
        _latlonEmpty = true;
        
    }
    
    /**
     * pauseAssistance - pauses or resumes the callbacks to the listener.
     */
    public void pauseAssistance(boolean val){
        _paused = val;
    }


    private boolean isAssistancePaused() {
        return _paused;
    }

    /** 
     * getAssistanceStateBased - 
     *     Get the assisted location and do the necessary processing for providing
     *      assistance.
     *
     */
    public void getAssistanceStateBased(float longitude, float latitude,
            float speed, boolean gpsSignalLost) {

        // A NaN speed is not added, so the rolling average keeps its earlier samples, or the
        // preference value it started with.
        if (!Float.isNaN(speed)) {
            _rollingAverageCalculator.add(speed);
        }

        // do not perform algorithm if not moved much. just ignore the location received
        if (_lastLocSet && !gpsSignalLost) {
            boolean tooclose = TrackAnalyzerBasic.getTooCloseToLastPoint(_lastLat,
                    _lastLon, latitude, longitude);
            if (tooclose) {
                return;
            }
            _distToLastLoc = (float) Point.distanceLatLong(_lastLat, _lastLon, latitude, longitude);
            // skip if not moved much, unless in INIT state
            if ((_distToLastLoc < MINIMIM_DIST_FOR_ANALYSIS) && !(_state == INIT)) {
                return;
            }
        }
        
        switch (_state) {
        case INIT:  // initial state, also entered after every reset
            initStateAction(longitude, latitude, gpsSignalLost);
            break;
        case ON_ROUTE:
            onRouteStateAction(longitude, latitude, gpsSignalLost);
            break;

        case OFF_ROUTE:
            offRouteStateAction(longitude, latitude, gpsSignalLost);
            break;

        default:

        }  // end of outer switch

        // The last location is stored only for samples that reach the state machine. Skipped
        // samples leave it alone, so small moves add up against the last processed point until
        // they pass the threshold.
        _lastLon = longitude;
        _lastLat = latitude;
        _lastLocSet = true;
    }


    /* 
     * functions for individual states 
     **/
    private void initStateAction(float longitude, float latitude, boolean gpsSignalLost){
        // these actions are exactly same as in ON_ROUTE_STATE, so just call the common function
        actionsInInitOrOnRouteState(longitude, latitude, gpsSignalLost,INIT);
    }

    public void onRouteStateAction(float longitude, float latitude, boolean gpsSignalLost){
        actionsInInitOrOnRouteState(longitude, latitude, gpsSignalLost,ON_ROUTE);
    }


    /**
     * Actions done in common by INIT and ON_ROUTE states
     * This is just like a macro, so calling different states with INIT/ON_ROUTE as 
     *  extra parameter.
     */
    public void actionsInInitOrOnRouteState(float longitude, float latitude, boolean gpsSignalLost, int lastState){
        // if signal lost go to gps lost state irrespective of current state
        if (gpsSignalLost) {
            // TODO: correct off route code
            issueCallback(GPS_SIGNAL_LOST);
            resetAllParams();
            _state = INIT;
        } else {
            // find the route edges near the current position
            _augmentedRoute.findNearestEdge(longitude, latitude, _rtreeresults);
            
            // update last _numConsecutiveOffRoute params
            updateCacheForLastFewQueries(_rtreeresults);

            if  (_rtreeresults.numresults == 0)  {
                if (isDefinitelyOffRoute(longitude, latitude)) {
                    issueCallback(TEMPORARILY_OFF_ROUTE);
                    _state = OFF_ROUTE;
                    // throw away all cache if we are off route
                    clearAssistanceCache();
                } else {
                    _state = lastState;
                }
            } else {
                // we have results!

                // If there are multiple edge on the list, pick one.
                snapToEdge(_rtreeresults);
                // Assist point to be picked is separate from snap point. 
                // This is just to remember the next edge and assist point.
                setExpectedEdgeAndNode(_rtreeresults, longitude, latitude);
                
                printSnappedEdge(_rtreeresults);

                if (isDefinitelyGoingBackward()) {
                    _state = ON_ROUTE;
                    // update assist parameters for backward movement
                    updateAssistanceCache(longitude, latitude, true);
                    issueCallback(GOING_BACKWARDS);
                } else {
                    _state = ON_ROUTE;
                    // update assist parameters for forward movement
                    updateAssistanceCache(longitude, latitude, false);
                    issueCallback(GOING_FORWARD);
                }

                // the next time called, the lastSnap stuff will be the current snap stuff
                _lastSnapPointLon = _snapPointLon;
                _lastSnapPointLat = _snapPointLat;
                _lastSnapEdge = _snappedEdge;
            }
        }             
    }

    private void offRouteStateAction(float longitude, float latitude, boolean gpsSignalLost) {
        if (gpsSignalLost) {
            // TODO: correct off route code
            issueCallback(GPS_SIGNAL_LOST);
            resetAllParams();
            _state = INIT;
        } else {
            _augmentedRoute.findNearestEdge(longitude, latitude, _rtreeresults);

            // update last _numConsecutiveOffRoute params
            updateCacheForLastFewQueries(_rtreeresults);

            // The state returns to ON_ROUTE without snapping. The next accepted sample snaps
            // afresh.
            if (_rtreeresults.numresults == 0) {
                // state remains same
                _state = OFF_ROUTE;
            } else {
                // we are again on route;
                // State should be on route
                _state = ON_ROUTE;
            }
        }
    }

    /**
     * reset all params to start values without changing any permanent components
     */
    private void resetAllParams() {
        _state = INIT;
        _preferredEdge = -1;
        _lastSnapPointLon = Float.NaN;
        _lastSnapPointLat = Float.NaN;
        _lastSnapEdge = -1;
        _snapPointLon = Float.NaN;
        _snapPointLat = Float.NaN;
        _snappedEdge = -1;
        _backwardDistance = 0;
        _backwardCount = 0;
        _lastLon = Float.NaN;
        _lastLat = Float.NaN;
        _lastLocSet = false;
        _distToLastLoc = 0;
        clearAssistanceCache();
        _numConsecutiveOffRoute=0;
        _timeToEnd = -1;
        _lastTimeWhenEtaComputed = System.currentTimeMillis() - UPDATE_ETA_INTERVAL_IN_MILLIS*4;
    }
    

    private int edgeInList(int edgeid, int [] edgeList, int len) {
        // do a linear search in this
        for (int i =0; i< len; ++i) {
            // This is a linear scan over the first len entries. It returns the position of the
            // edge or -1.
            int currentedge = edgeList[i];
            if (currentedge == edgeid) {
                return i;
            }
        }
        return -1;
    }

    private int _numConsecutiveOffRoute;
    /**
     * Any lookup with a result resets the consecutive-miss counter to zero.
     */
    private void updateCacheForLastFewQueries(RtreeLookupResults edgeList) {
        if (edgeList.numresults > 0) {
            _numConsecutiveOffRoute=0;
            return;
         }
        _numConsecutiveOffRoute++;

    }


    /**
     *  Off route once enough consecutive queries found no edge
     */
    private boolean isDefinitelyOffRoute(float longitude, float latitude) {
        // Off route needs 3 consecutive empty lookups. Until then the previous state is kept, so
        // short gaps in the route match are tolerated.
        if (_numConsecutiveOffRoute >= MIN_CONSECUTIVE_THRES_FOR_OFFROUTE) {
            return true;
        }
        return false;
    }

    /** Is snap point moving backward 
     *  @return
     */
    private boolean isCurrentSnapPointMovingBackwards() {
        // if the last snap point is invalid, then we're not moving backward
        boolean lastSnapPointIsNull = !Float.isNaN(_lastSnapPointLon) && !Float.isNaN(_lastSnapPointLat) ? false : true;

        // With no previous snap point (NaN after a reset), movement is never treated as backward.
        if (!lastSnapPointIsNull) {
            // if current snap point distance to the next destination vertex
            // are more than last snap point to next vertex, we are going backward.
            float distLastPointToNextVertex = _augmentedRoute.distanceToNextVertex(_lastSnapPointLon, _lastSnapPointLat, _snappedEdge);
            float distCurrPointToNextVertex = _augmentedRoute.distanceToNextVertex(_snapPointLon, _snapPointLat, _snappedEdge);

            if (distCurrPointToNextVertex > distLastPointToNextVertex) {
                return true;
            }
        }

        return false;
    }


    private boolean isDefinitelyGoingBackward( ) {
        boolean goingBackward = false;

        // A sample counts as backward if the edge id dropped or the snap point moved away from the
        // edge's next vertex. Backward is reported only after 4 such samples in a row that
        // together cover at least 25. Any forward sample resets both counters.
        if ((_lastSnapEdge != -1 && _lastSnapEdge > _snappedEdge) ||
                isCurrentSnapPointMovingBackwards()) {
            _backwardCount++;

            // The backward distance is measured between snap points, not raw positions.
            float distLastSnapAndCurrentPos =
                (float)Point.distanceLatLong(_lastSnapPointLat, _lastSnapPointLon,
                        _snapPointLat, _snapPointLon);
            _backwardDistance += distLastSnapAndCurrentPos;

            if  (_backwardCount >= N_MIN_BACKWARDCOUNT) {
                if (_backwardDistance >= BACKWARD_DISTANCE_THRESHOLD) {
                    goingBackward = true;
                }
            }
        } else {
            _backwardCount = 0;
            _backwardDistance = 0;
        }
        return goingBackward;
    }


    private void setExpectedEdgeAndNode(
            RtreeLookupResults edgeList, float longitude, float latitude) {
        if (_preferredEdge != -1) {
            // If the preferred edge is exactly one ahead of the snapped edge, the expectation
            // still holds and is kept.
            if ((_preferredEdge - _snappedEdge) == 1) {
                // It's going correctly from current to next. No action.
                return;
            }
        }

        _preferredEdge = _snappedEdge;

        // close to the end of the edge: expect the next edge
        if (_augmentedRoute.distanceToNextVertex(longitude, latitude, _preferredEdge) <= DISTANCE_THRESHOLD_TO_COMPLETE_EDGE) {
            _preferredEdge = _augmentedRoute.getNextEdgeId(_preferredEdge);
        }
    }


    // The current snap edge/node must be closer to the previous edge/node or next edge/node
    // if we are going correctly.
    private void snapToEdge(RtreeLookupResults edgeList) {
        if (edgeList.numresults == 0) {
            throw new IllegalStateException ("Should be called when at least one intersecting edge");
        }

        int index = 0;
        // no snap history yet
        if (_lastSnapEdge == -1) {
            // The flag is cleared after its first use and resetAllParams does not restore it. Only
            // the first snap of this object picks the minimum id. Later snaps without history take
            // the first result.
            if (_pickMinimumIdIfNoHistory) {
                _pickMinimumIdIfNoHistory = false;
                int minimumEdgeId = Integer.MAX_VALUE;
                int len = edgeList.numresults;
                for (int i = 0; i < len; ++i) {
                    int curredgeid = edgeList.edgeids[i];
                    if (curredgeid < minimumEdgeId) {
                        minimumEdgeId = curredgeid;
                        index = i;
                    }
                }
            }
            _snappedEdge = edgeList.edgeids[index];
            // Coordinates are interleaved, lon at 2*i and lat at 2*i+1.
            _snapPointLon = edgeList.coordinates[index * 2];
            _snapPointLat = edgeList.coordinates[index * 2 + 1];
            return;
        }

        // If I am at the end of any edge, my preferred edge will be the next edge to walk, 
        //  so no confusion There.
        // if I am in the middle of any edge, the closest edges will be last edge which we
        // matched and the edge from which I just finished.
        // So go for last matched edge if it is in the list
        boolean preferredEdgePresent = false;
        int preferredEdgeIndexFound = -1;

        boolean currentEdgePresent = false;
        int currentEdgeInListIndex = -1;
        int len = edgeList.numresults;
        // The loop stops at the preferred edge, so the preferred edge wins over the last snapped
        // edge. If neither is found, index stays 0.
        for (int i = 0; i < len; ++i) {
            if (_preferredEdge == edgeList.edgeids[i]) {
                index = i;
                preferredEdgePresent = true;
                preferredEdgeIndexFound = i;
                break;
            }
            if (_lastSnapEdge== edgeList.edgeids[i]) {
                index = i;
                currentEdgePresent = true;
                currentEdgeInListIndex = i;
            }
        }

        // If neither edge is in the list, the first result is used.
        if (preferredEdgePresent) {
            index = preferredEdgeIndexFound;
        } else if (currentEdgePresent) {
            index = currentEdgeInListIndex;
        }

        _snappedEdge = edgeList.edgeids[index];
        _snapPointLon = edgeList.coordinates[index * 2];
        _snapPointLat = edgeList.coordinates[index * 2 + 1];
        return;
    }


    private void printSnappedEdge(RtreeLookupResults edgeList) {
        String edgeIds = "[";
        int len =  edgeList.numresults;
        for (int i=0; i< len; ++i) {
            edgeIds = edgeIds + "," + edgeList.edgeids[i];
        }
        edgeIds = edgeIds + "]";
        // The string is rebuilt on every call, including when debug output is off.
        Dbg.println("PICKW:" + _snappedEdge + "," + edgeIds + _preferredEdge);
    }

    private float getBearingToNextAssistPoint(float longitude, float latitude) {
        if (!_computeBearingForThisRoute) {
            return Float.NaN;
        }
        if (_assistPoiIndex == -1) {
            return Float.NaN;
        }

        PoiCollection poiCollection = _augmentedRoute.getRouteAssistPoints();
        Poi poi = poiCollection.elementAt(_assistPoiIndex);

        if (poi == null) {
            return Float.NaN;
        }

        int zoom = poiCollection.getZoom();
        // A zoom of -1 means no projection is available, so no bearing is given.
        if (zoom == -1) {
            return Float.NaN;
        }

        // TODO: See if we can make poi object to hold a point
        // Mercator y grows downwards, so it is negated for the bearing
        ProjectionUtil.toMercXYCoords(latitude, longitude, zoom, _tmpints);
        int x1 = _tmpints[0];
        int y1 = _tmpints[1];
        int x2 = poi.getX();
        int y2 = poi.getY();
        // Mercator y grows downward, so both y values are negated before the course is computed.
        return (float) BearingUtil.getCourseFromPosition(-y1, x1, -y2, x2);
    }

    private void updateBearingToNextAssistPoint(float longitude, float latitude) {
        _bearingToNextAssistPoint = getBearingToNextAssistPoint(longitude, latitude);
    }

    private void updateEtaToEnd() {
        long currTime = System.currentTimeMillis();
        if ((currTime - _lastTimeWhenEtaComputed) >= UPDATE_ETA_INTERVAL_IN_MILLIS) {

            // With no assist poi, no ETA is computed and the timestamp is not advanced, so the
            // next call tries again.
            if (_assistPoiIndex == -1) {
                return;
            }
            float distanceToEndFromNextOnRoutePoi = _augmentedRoute.getDistanceFromEnd(_assistPoiIndex);
            // Remaining distance equals the distance to the next assist poi plus that poi's stored
            // distance to the route end.
            float distanceToNextOnRoutePoi = _totalDistToNextAssistPoint - _distCoveredToNextAssistPoint;
            float distanceToEnd = distanceToEndFromNextOnRoutePoi + distanceToNextOnRoutePoi;
            float speed = (float) _rollingAverageCalculator.getAverage();
            // Below 0.01 the previous _timeToEnd is kept, which avoids dividing by a near-zero
            // average.
            if (speed >= MINIMUM_SPEED_TO_UPDATE_ETA) {
                // Example: 1200 remaining at an average of 4 gives 300.
                _timeToEnd = (long) (distanceToEnd / speed);  // time in second
                _lastTimeWhenEtaComputed = currTime;
            }
        }
    }
    private void updateAssistanceCache(float longitude, float latitude, 
            boolean movedBackward) {
        // get the next point and the distance associate with it
        if (_nextAssistPointIndex == -1) {
            // no assist point yet, set it and its distances
            setNextAssistPointFromScratch(longitude, latitude, _snappedEdge);

        }else if (_snappedEdge != _lastSnapEdge) {
            // A different edge from the last snap means the accumulated distance no longer
            // applies, so it is recomputed.
            setNextAssistPointFromScratch(longitude, latitude, _snappedEdge);
        } else {
            if (movedBackward) {
                // The covered distance moves by the straight-line distance since the last
                // processed location, not by distance along the route.
                _distCoveredToNextAssistPoint -= _distToLastLoc;
            } else {
                _distCoveredToNextAssistPoint += _distToLastLoc;
            }
            // Example: with a total of 500 and 390 covered, 110 remains, which is at most 120, so
            // the distance is recomputed from the current position.
            if (_totalDistToNextAssistPoint - _distCoveredToNextAssistPoint <=
                THRESH_TO_COMPUTE_DIST_FROM_SCRATCH) {
                // as the next point is nearing, the accumulated distance might be
                // slightly incorrect, so recompute from the current point
                setNextAssistPointFromScratch(longitude, latitude, _snappedEdge);
            }
        }

        updateBearingToNextAssistPoint(longitude, latitude);
        updateEtaToEnd();
   }
    
    private void clearAssistanceCache(){
        _nextAssistPointIndex = -1;
        _assistPoiIndex = -1;
        _distCoveredToNextAssistPoint =0;
        _totalDistToNextAssistPoint = Float.MAX_VALUE;
        _bearingToNextAssistPoint = Float.NaN;
    }

    private void prepareForAssistance() {
    }

    private boolean getCancelled() {
        return _cancelled;
    }

    public void cancel() {
        _cancelled = true;
    }

    /**
     * Callbacks are dropped while paused or cancelled, but state and caches keep updating. After a
     * resume, the listener gets current values.
     */
    private void issueCallback(int callbackType) {
        // do not give callback if we are not listening 
        if (isAssistancePaused() || getCancelled() || _listener== null) {
            return;
        }

        switch (callbackType) {
        case GOING_FORWARD:
            _listener.goingForwardUpdate(_snappedEdge,
                    _nextAssistPointIndex, _assistPoiIndex, 
                    _totalDistToNextAssistPoint - _distCoveredToNextAssistPoint,
                    _timeToEnd, _bearingToNextAssistPoint);
            break;
        case GOING_BACKWARDS:
            _listener.goingBackwardUpdate(_snappedEdge,
                    _nextAssistPointIndex, _assistPoiIndex, 
                    _totalDistToNextAssistPoint - _distCoveredToNextAssistPoint,
                    _timeToEnd, _bearingToNextAssistPoint);
            break;
        case TEMPORARILY_OFF_ROUTE:
            // the last snapped lon, lat is sent
            _listener.offRouteUpdate(_lastSnapPointLon , _lastSnapPointLat);
            break;
        case GPS_SIGNAL_LOST:
            _listener.gpsSignalLost();
            break;
        default:
        }
    }

    private void setUpDistToNextAssistPointFromScratch(float longitude, float latitude, 
            int sourceVertexIndex, int nextAssistPoint) {
        _totalDistToNextAssistPoint = _augmentedRoute.distanceToAssistPointIndex(longitude, latitude, 
                sourceVertexIndex, _nextAssistPointIndex);
        _distCoveredToNextAssistPoint = 0;
    }
    
    /**
     * setNextAssistPointFromScratch
     * This function will set the next assist point from scratch,
     * together with its poi index and the distance to it.
     */
    private void setNextAssistPointFromScratch(float longitude, float latitude,
            int sourceVertexIndex) {
        // Every source vertex must map to an assist point. A -1 here throws IllegalStateException.
        _nextAssistPointIndex =  _augmentedRoute.getNextAssistPointIndex(sourceVertexIndex);
        _assistPoiIndex  =  _augmentedRoute.getAssistPoiIndex(_nextAssistPointIndex);
        if (_nextAssistPointIndex == -1) {
            throw new IllegalStateException ("Every source vertex index must a next assist point.");
        }
        
        setUpDistToNextAssistPointFromScratch(longitude, latitude, sourceVertexIndex,
                _nextAssistPointIndex);
    }
    /**
     * Let the assistance state machine know about the position we have got. This method is 
     *  there to decouple the caller from the assistance thread.
     *  If this method returns false, the previous location is not processed yet and
     *  the caller should wait a little more before issuing the next lonlat. 
     *  If this method returns true, the location was accepted.
     **/
     public synchronized boolean setLonLatToAssist(float longitude, float latitude,
             float speed, boolean gpsSignalLost) {
        boolean accepted = true;

        _gpsSignalLost = gpsSignalLost;
        if (!_gpsSignalLost) {
            if (_latlonEmpty) {
                _nextlongitudetoprocess = longitude;
                _nextlatitudetoprocess = latitude;
                _nextspeedtoprocess = speed;
                _latlonEmpty = false;
            } else {
                accepted = false;
            }
        }

        return accepted;
    }


    /** 
     * Get lonlat values to assist. If the return value is true, 
     * a pending location is consumed. ***/
    public synchronized boolean getLonLatToAssist(float [] lonlats, 
            boolean[] boolevents) {
        boolean accepted = true;

        // A loss is handed over once, with the array keeping whatever it held before; the flag is
        // then cleared, so the loop sleeps until the next fix or loss.
        boolevents[0] =  _gpsSignalLost;

        if (!_gpsSignalLost) {
            if (!_latlonEmpty) {
                lonlats[0] = _nextlongitudetoprocess;
                lonlats[1] = _nextlatitudetoprocess;
                lonlats[2] = _nextspeedtoprocess;
                _latlonEmpty = true;
            } else {
                accepted = false;
            }
        } else {
            _gpsSignalLost = false;
        }

        return accepted;
    }

    public void execute() {
        Dbg.println("STARTING ASSISTANCE");
        // The loop polls once per second when idle and runs until cancelled.
        while (true) {

            if (_cancelled) {
                break;
            }
            // The temporary arrays are reused on every pass to avoid allocating per sample.
            boolean available = getLonLatToAssist(_tmpfloats, _boolevents);

            if (available) {

                // do a single execution
                float longitude = _tmpfloats[0];
                float latitude = _tmpfloats[1];
                float speed = _tmpfloats[2];
                boolean gpsSignalLost = _boolevents[0];

                getAssistanceStateBased(longitude, latitude, speed, gpsSignalLost);
                Dbg.println("PROCESS");
            } else {
                // goto sleep
                Dbg.println("SLEEP");
                // An interrupt only cuts the sleep short. The loop ends only through cancel().
                try {
                    Thread.sleep(TIME_TO_SLEEP_IF_NOTHING_TO_PROCESS);
                } catch (InterruptedException e) {
                }   
            }
        }
    }

    public void run() {
        execute();
    }
}
