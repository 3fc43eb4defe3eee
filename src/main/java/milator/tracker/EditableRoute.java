package milator.tracker;

import java.io.IOException;

import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.storage.TrackStore;
import milator.util.FloatVector;
import milator.util.IntVector;
import milator.util.MaxCapacityExceededException;

/** An interface that assists a class that has to be edited. */
public interface EditableRoute {
    /**
     * Zoom at which route coordinates are edited.
     */
    public static final int ZOOM_LEVEL_FOR_EDITING = 20;
    
    // Directions for moving the point.
    public static final int NORTH = 1;
    public static final int SOUTH = 2;
    public static final int EAST = 4;
    public static final int WEST = 8;
    
    // Kind of point.
    public static final int POINT_UNKNOWN = -1;
    /**
     * Points that define the route's shape, as opposed to POINT_ALONG_ROUTE waypoints placed
     * beside it.
     */
    public static final int POINT_ON_ROUTE = 0;
    public static final int POINT_ALONG_ROUTE = 1;
     
    public int getZoom();
    
    public void addPointMidwayPrior(int routePointNum);
    public void addPointMidwayAfter(int routePointNum);
    
    public boolean canAddPointMidwayPrior(int routePointNum);    
    public boolean canAddPointMidwayAfter(int routePointNum);
    
    public void addLonLat(float lon, float lat);
    
    /**
     * name ideally not null
     */
    public void addLonLat(float lon, float lat, String name);  //name ideally not null
        
    public void addLonLat(float lon, float lat, int index);
    
    public void addLonLat(float lon, float lat, int index, String name);
    
    public int getNumLonLats();
    
    public void deleteLastRoutePoint();
    
    public void deleteRoutePoint(int routePointNum);
    
    /**
     * The same point can be moved by geographic position or by canvas x and y; zoom gives the
     * scale of the coordinates passed.
     */
    public void moveLonLat(int i, double lon, double lat, int zoom);
        
    public void moveLonLat(int i, int x, int y, int zoom);
        
    public IntVector getMercxArray();
    
    public IntVector getMercyArray();
        
    public FloatVector getLatitudeArray();
    
    public FloatVector getLongitudeArray();

    public PoiCollection getRoutePoints();
    
    public void setRoutePointName(int routePointNum, String name);
    
    public Poi getRoutePoint(int routePointNum);
    
    public String routePointToString(int routePointNum);
    
    /** gets the point number of this POI, if the POI is part of the route, in the set of lat/long pairs of the route.
        the ZERO-BASED route point number is the sequential #, that is the first point added to the route, is ZERO.
        @param poiNum    the POI number.
        @return the ZERO-BASED sequential point index in the route of the passed POI, or -1 if the point is not part of the route.
     */
    public int getRoutePointIndex(int poiNum);
    
    public PoiCollection getAlongRouteWayPoints();
    
    public void setAlongRouteWayPoints(PoiCollection pois);
    
    public Poi getAlongRouteWayPoint(int poinum);
    
    public void addAlongRouteWayPoint(float lon, float lat, String name);
    
    public void moveAlongRouteWayPoint(int i, double lon, double lat, int zoom);
    public void moveAlongRouteWayPoint(int i, int x, int y, int zoom);
    public void setAlongRouteWayPointName(int i, String name);
    public void deleteAlongRouteWayPoint(int i);
    
    public void removeAllOnRoutePois();
    
    boolean compare(EditableRoute route);
    
    /**
     * Editor modes decide whether a touch pans the map, edits route points or edits along-route
     * waypoints.
     */
    public static final int EDITOR_PAN_MODE=0;
    public static final int EDITOR_ROUTE_POINTS_MODE=1;
    public static final int EDITOR_ALONG_ROUTE_WAY_POINTS_MODE=2;
    
    void print(); 
    
    /**
     * Distances and directions are per edge and may be null until computed.
     */
    void computeEdgeDistanceAndDirectionsIfNecessary();  
    FloatVector getEdgeDistances();
    FloatVector getEdgeDirections();
    
    public void setUserIntData(int data);
    public int getUserIntData();
    
    void serializeTo(String fileName) throws IOException;
    void unserializeFrom(TrackStore.TrackEntry trackEntry) 
        throws IOException, MaxCapacityExceededException;
    
    /**
     * Returns false when the route's internal arrays disagree.
     */
    boolean consistencyCheck();

}
