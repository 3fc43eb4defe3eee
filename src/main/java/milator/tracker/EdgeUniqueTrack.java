/*
 * Builds a route as an ordered list of distinct line segments between pixel points at one zoom
 * level, and can rebuild it from a stream. The nested creator projects each accepted GPS fix to a
 * canvas point, drops fixes closer than a set distance to the last accepted one, and adds an edge
 * from the previous point whenever the pixel changes. The track keeps edges in a Vector for order
 * and mirrors them in a Hashtable that rejects duplicates through Edge.equals and hashCode;
 * undirected edges match in either direction, directed ones only in the same order. Streams hold
 * version, zoom, optional start and end nodes, then edges up to end of data, and a static reader
 * merges such a stream into an existing track. Optional POIs are de-duplicated into a collection,
 * and per-edge distances and bearings are computed only when there are more POIs than edges.
 */
package milator.tracker;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Point;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import milator.map.CanvasPoint;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.util.BearingUtil;
import milator.util.FloatVector;
import milator.util.ProjectionUtil;

/** An edge unique track. An edge here is a line segment between two points at a given zoom level.
 */
public class EdgeUniqueTrack {
    /**
     * Lower bound on zoom used by getSuggestedZoomForUniqueTrack.
     */
    public static final int CONST_ZOOM_LEVEL_FOR_UNIQUE = 17;
    
    /**
     * Written as the first int by serialize; the instance reader stores whatever it reads and the
     * static reader discards it.
     */
    private static final int VERSION = 1;
    private int _version;
    protected int _zoom;
    private CanvasPoint _startNode;
    private CanvasPoint _endNode;

    /**
     * Holds edges in insertion order; serialize, smoothen, enumeration and vertex export all read
     * from this list, not from the hash.
     */
    private Vector _edgeList;   //vector of all edges
    /**
     * Passed to Edge.makeEdge, so it decides whether a reversed segment counts as a duplicate; it
     * is not written to the stream.
     */
    private boolean _undirected = true;
    /**
     * Maps each edge to itself only for the duplicate test in addEdge; after switchToReadOnly or
     * clear it no longer reflects the list.
     */
    private Hashtable _edgeHash;
    
    //POIs optionally associated with the nodes of the track
    private HashMap _poiMap; //for detecting duplicates
    private PoiCollection _poiCollection; //set at time of adding the pois
    
    /**
     * Parallel to the edge list, one value per edge in the same order; null until computed and
     * reset to null by clear.
     */
    FloatVector _edgeDistances = null;
    FloatVector _edgeDirections = null;
    
    /**
     * A zoom of -1 marks the zoom as not yet set; the first constructor leaves it that way.
     */
    private void init(boolean undirected) {
        _version = VERSION;
        _zoom = -1;
        _startNode = null;
        _endNode = null;
        _edgeHash = new Hashtable();
        // Only an initial capacity; the Vector grows past it.
        _edgeList = new Vector(547);
        _poiMap = null;
        _poiCollection = null;
        _undirected = undirected;
    }
    
    public static EdgeUniqueTrack makeEdgeUniqueTrack(boolean undirected, int zoom) {
    	return new EdgeUniqueTrack(undirected, zoom);
    }
    
    /** Constructor.
     * @param undirected true if the edge created is a non-directed point pair
     */
    public EdgeUniqueTrack(boolean undirected) {
        init(undirected);
    }
    
    /** Constructor
     * @param undirected true if the edge created is a non-directed point pair
     * @param zoom the zoom level at which the track is to be created
     */
    public EdgeUniqueTrack(boolean undirected, int zoom) {
        init(undirected);
        _zoom = zoom;
    }
    
    public boolean getUnDirected() {
        return _undirected;
    }
    
    public void addEdge(int x1, int y1, int x2, int y2) {
        // Creating the edge through makeEdge gives it the same equality rule as the edges already
        // stored, so the duplicate test matches the track's mode.
        Edge edge = Edge.makeEdge(x1, y1, x2, y2, getUnDirected());
        addEdge(edge);
    }
    
    /** Adds an edge to the track, similar to the other method by the same name except that it takes an Edge object instead of 4 ints. 
     * @param edge the edge
     */
    public void addEdge(Edge edge) {   
        // In an undirected track holding (1,2)-(3,4), adding (3,4)-(1,2) is dropped: both hash the
        // sum 10 and Edge.equals matches the reversed order. In a directed track both are kept,
        // because DirectedEdge.equals needs the same order.
        final boolean exists = _edgeHash.containsKey(edge);
        if (exists == false) {
            _edgeHash.put(edge, edge);
            _edgeList.addElement(edge);
        }
    }
    
    /** Releases the memory for the Hashtable. Call this if you are not going to add edges to this anymore and also not going to use the hashtable to check for dupliates before adding.*/
    public void switchToReadOnly() {
        // Once the hash is emptied, later addEdge calls compare only against edges added after
        // this point, and the same holds for POIs.
        if (null != _edgeHash) {
            _edgeHash.clear();
        }
        if (null != _poiMap) {
            _poiMap.clear();
        }
    }
    
    /** Smoothens the route slightly. */ 
    public void smoothen() {
            // Walks backward from the last edge to index 2, replacing each edge with the integer
            // mean of itself and the two edges before it; going backward means each mean reads
            // predecessors that are not yet averaged. With x1 values 0, 3, 9 at indices 0 to 2,
            // index 2 becomes (0+3+9)/3 = 4 and indices 0 and 1 stay unchanged. With fewer than 3
            // edges nothing happens.
            final int SMOOTHEN_SIZE = 3;
            for (int i=_edgeList.size()-1;i>=SMOOTHEN_SIZE-1;--i) {
                int x1= 0, y1=0, x2=0, y2=0;
                for (int prev=0;prev<SMOOTHEN_SIZE;prev++) {
                    x1 += ((Edge)_edgeList.elementAt(i-prev)).x1;
                    y1 += ((Edge)_edgeList.elementAt(i-prev)).y1;
                    x2 += ((Edge)_edgeList.elementAt(i-prev)).x2;
                    y2 += ((Edge)_edgeList.elementAt(i-prev)).y2;
                }
                ((Edge)_edgeList.elementAt(i)).x1 = x1/SMOOTHEN_SIZE;
                ((Edge)_edgeList.elementAt(i)).x2 = x2/SMOOTHEN_SIZE;
                ((Edge)_edgeList.elementAt(i)).y1 = y1/SMOOTHEN_SIZE;
                ((Edge)_edgeList.elementAt(i)).y2 = y2/SMOOTHEN_SIZE;
            }
    }
    
    public CanvasPoint getStartNode() {
        return _startNode;
    }
    
    public void setStartNode(CanvasPoint cp) {
        _startNode = cp;
    }
    
    public void setEndNode(CanvasPoint cp) {
        _endNode = cp;
    }
    
    public CanvasPoint getEndNode() {
        return _endNode;
    }
    
    public int getZoom() {
        return _zoom;
    }

    public void setZoom(int zoom) {
        _zoom = zoom;
    }

    public Enumeration getEdgesEnumeration() {
        return _edgeList.elements();
    }

    public int getSize() {
        return _edgeList != null ? _edgeList.size() : 0;
    }
    
    public static int getSuggestedZoomForUniqueTrack(int minZoom) {
        // A request of 12 yields 17 and a request of 19 yields 19, so the result is never below
        // the unique-track zoom.
        if (minZoom < CONST_ZOOM_LEVEL_FOR_UNIQUE) {
            return CONST_ZOOM_LEVEL_FOR_UNIQUE;
        } else {
            return minZoom;
        }
    }
    
    /** primarily used for reusing the same instance. */
    public void clear() {  
    	// Empties edges, hash, POIs and computed vectors and drops both nodes, but keeps zoom,
    	// direction mode and version, so a reused instance keeps its zoom. The POI collection
    	// object itself is kept and only emptied.
    	if (null != this._edgeList) {
    		_edgeList.removeAllElements();
    	}
    	if (null != this._edgeHash) {
    		this._edgeHash.clear();
    	}
    	if (null != this._poiMap) {
    		this._poiMap.clear();
    	}
    	if (null != this._poiCollection) {
    		this._poiCollection.removeAll();
    	}
    	
    	if (this._edgeDistances != null) {
    		this._edgeDistances = null;
    	}
    	if (this._edgeDirections != null) {
    		this._edgeDirections = null;
    	}
    	_startNode = null;
    	_endNode = null;
    }

    public void serialize(DataOutputStream dos) throws IOException {
        // Edges are written with no count, four ints each, so they must come last: readers stop at
        // EOFException.
        dos.writeInt(_version);
        dos.writeInt(_zoom);

        // The flag written is true when the node is absent, and a node follows only when it is
        // false.
        boolean isnull = (_startNode == null) ? true:false;
        dos.writeBoolean(isnull);
        if (!isnull) _startNode.serialize(dos);

        isnull = (_endNode == null) ? true : false;
        dos.writeBoolean(isnull);
        if (!isnull) _endNode.serialize(dos);
        
        Enumeration iter = _edgeList.elements();
        while(iter.hasMoreElements()) {
        	Edge pt = (Edge)iter.nextElement();
        	pt.serialize(dos);
        }
    }

    public void unserialize(DataInputStream dis) throws IOException {
        // Fields are read in the order serialize writes them. Edges already in the list are kept,
        // and read edges are appended through addEdge, which drops duplicates.
        _version = dis.readInt();
        _zoom = dis.readInt();

        _startNode = null;
        boolean isnull = dis.readBoolean();
        if (!isnull) {
            _startNode = new CanvasPoint();
            _startNode.unserialize(dis);
        }
        
        _endNode = null;
        isnull = dis.readBoolean();
        if (!isnull) {
            _endNode = new CanvasPoint();
            _endNode.unserialize(dis);
        }
        
        try {
            for (;;) {
            	// The edge class comes from this track's direction mode, since the stream does not
            	// record it.
            	Edge pt = Edge.makeEdge(this.getUnDirected());
            	pt.unserialize(dis); //EOFException
                this.addEdge(pt);
            } 
        } catch (EOFException ex) {
            //ok
        } catch (Exception ex) {
            // Any other failure is rethrown as an IOException that carries only the original's
            // text.
            throw new IOException(ex.toString());
        }
    }

    /** Sort of like unserializing two unique tracks into one.
     * The basic idea is to take the end node of the last unique track, 
     * the start node of the currently unserialized one, 
     * and add an edge between them if they are different.
     * This way, if suppose for example
     * we were unserializing something that just crossed an edge, that path
     * linking last and current would automatically be added.
     * @param targetTrack the track into which this one is being unserialized
     * @param dis the data input stream
     * @param connectLastToCurr if should also link the last end point to the current start by an edge if it applicable
     * @throws IOException
     */
    public static void unserialize(EdgeUniqueTrack targetTrack, DataInputStream dis, boolean connectLastToCurr) throws IOException {
        dis.readInt(); //version
        int zoom = dis.readInt();

        int targetZoom = targetTrack.getZoom();
        // Coordinates are pixels at a specific zoom, so streams merge only when the zoom matches
        // exactly.
        if (zoom != targetZoom) //assuming single zoom for now
            throw new IOException("Attempt to unserialize a unique track of different zoom.");
        
        // Captured before the end-node step below replaces the target's end node, because the
        // bridging edge needs the previous value.
        CanvasPoint endNodeOfLast = targetTrack.getEndNode();

        CanvasPoint startNode = null;
        boolean isnull = dis.readBoolean();
        if (!isnull) {
            startNode = new CanvasPoint();
            startNode.unserialize(dis);

            CanvasPoint startNodeOfLast = targetTrack.getStartNode();
            // The incoming start node is adopted only when the target has neither a start nor an
            // end node, in practice when the first stream is merged into an empty track.
            if (startNodeOfLast == null && endNodeOfLast == null) {
                targetTrack.setStartNode(startNode);
            }
        }
        
        isnull = dis.readBoolean();  //read endNode
        // The target's end node always follows the latest stream; when that stream has only a
        // start node, the start node stands in as its end.
        if (!isnull) {
            CanvasPoint endNode = new CanvasPoint();
            endNode.unserialize(dis);
            targetTrack.setEndNode(endNode);
        } else if (startNode != null) {
            targetTrack.setEndNode(startNode); //degenerate case
        }
        
        // With the previous end at (10,20), an incoming start at (12,20) and connectLastToCurr
        // true, the edge (10,20)-(12,20) is added before the stream's own edges. It is skipped
        // when either node is missing or the two are equal.
        if (null != endNodeOfLast && null != startNode && connectLastToCurr && !endNodeOfLast.equals(startNode)) {
            Edge connectingEdge = Edge.makeEdge(endNodeOfLast.X, endNodeOfLast.Y, startNode.X, startNode.Y, targetTrack.getUnDirected());
            targetTrack.addEdge(connectingEdge);
        }
        
        try {
            for (;;) {
            	Edge pt = Edge.makeEdge(targetTrack.getUnDirected());
                pt.unserialize(dis); //EOFException
                targetTrack.addEdge(pt);
            } 
        } catch (EOFException ex) {
            //ok
        } catch (Exception ex) {
            throw new IOException(ex.toString());
        }
    }

    /** returns the vector of edges
     * @return the vector of edges
     */
    public Vector getEdges() {
        // Returns the live list, so changes to it change this track without touching the duplicate
        // hash.
        return _edgeList;
    }
    
    public void print() {
        System.out.println("version=" + _version);
        System.out.println("zoom=" + _zoom);
        
        boolean isnull = (_startNode == null) ? true:false;
        if (!isnull) {
            System.out.println("startnode=" + _startNode.toString());
        } else {
            System.out.println("startnode=null");
        }
        isnull = (_endNode == null) ? true:false;
        if (!isnull) {
            System.out.println("endnode=" + _endNode.toString());
        } else {
            System.out.println("endnode=null");
        }

        System.out.println("numedge=" + _edgeList.size());
        Enumeration iter = _edgeList.elements();
        while(iter.hasMoreElements()) {
        	Edge pt = (Edge)iter.nextElement();
                System.out.println("edge=" + pt.toString());
        }
    }
    
    /**
     * Mixes bits of an int, using wrapping arithmetic on overflow; Edge.hashCode applies it to the
     * sum of the four coordinates.
     */
    public static int hash32shift(int key) {
        key = ~key + (key << 15); // key = (key << 15) - key - 1;
        key = key ^ (key >>> 12);
        key = key + (key << 2);
        key = key ^ (key >>> 4);
        key = key * 2057; // key = (key + (key << 3)) + (key << 11);
        key = key ^ (key >>> 16);
        return key;
    }
    
    /**
     * Emits lon/lat vertices by taking both ends of the first edge and only the x2,y2 end of each
     * later edge, which assumes consecutive edges share an endpoint, as the creator produces them.
     * For edges A-B and B-C, the vertices are A, B, C. Points are projected using the track's
     * zoom.
     */
    public void addVerticesToEditableRoute(EditableRoute floatPath) {
        int num = this.getSize();
        if (num > 0) {
            final float[] fs = new float[num + 1];
            final float[] fs1 = new float[num + 1];
            
            Enumeration iter = _edgeList.elements();
            
            boolean firstEdge = true;
            int i = 0;
            float[] tmpfloat = new float[2];
            while(iter.hasMoreElements()) {
                Edge pt = (Edge)iter.nextElement();
                
                if (firstEdge) {
                    firstEdge = false;
                    //first edge contributes both of its end points
                    ProjectionUtil.toLonLatPosition(pt.x1, pt.y1, _zoom, tmpfloat);
                    floatPath.addLonLat(tmpfloat[0], tmpfloat[1]);
                    i++;
                    ProjectionUtil.toLonLatPosition(pt.x2, pt.y2, _zoom, tmpfloat);
                    floatPath.addLonLat(tmpfloat[0], tmpfloat[1]);
                    i++;
                    
                    continue;
                }  
                
                ProjectionUtil.toLonLatPosition(pt.x2, pt.y2, _zoom, tmpfloat);
                floatPath.addLonLat(tmpfloat[0], tmpfloat[1]);
                i++;
            }
        }
    }
    
     /**
      * Creates the POI map and collection on first use; the collection takes the track's zoom at
      * that moment, and a later setZoom does not reach it.
      */
     void setUpForPoiIfNull() {
        if (null == _poiMap) {
            _poiMap = new HashMap();
        }
        if (null == _poiCollection) {
            _poiCollection = PoiDb.createPoiCollection();
            _poiCollection.setZoom(this._zoom);
        }
    }
     
    private void addPoi(Poi poi) {
        setUpForPoiIfNull();

        // Whether two POIs count as duplicates depends on Poi's equals and hashCode.
        final boolean exists = _poiMap.containsKey(poi);
        if (exists == false) {
            _poiMap.put(poi, poi);
            _poiCollection.addPoi(poi);
        }
    }
    
    public void addPoisToUniqueTrack(PoiCollection collection) {
        // Each POI goes through addPoi, so one already present from an earlier call is skipped.
        Enumeration iter = collection.getPois();
        while(iter.hasMoreElements()) {
            Poi poi = (Poi)iter.nextElement();
            this.addPoi(poi);
        }
    }
    
    public PoiCollection getPois() {
        return _poiCollection;
    }
    
    public boolean hasPois() {
        // Also false while no POI has been added, because the collection is still null.
        return (null != this._poiCollection && this._poiCollection.getSize() > 0);
    }
    
    private int getNumPois() {
        return (null != this._poiCollection) ? this._poiCollection.getSize() : 0;
    }
    
    public FloatVector getEdgeDistances() {
        return this._edgeDistances;
    }

    public FloatVector getEdgeDirections() {
        return this._edgeDirections;
    }
    
    /**
     * Both vectors are created on the first edge, so a track with no edges leaves them null.
     * Distance uses lon/lat from the projection; the bearing uses the raw pixel coordinates with y
     * negated. Values are appended in edge order, so index i belongs to edge i.
     */
    private void computeEdgeDistanceAndDirections() {
        this._edgeDistances = null;
        this._edgeDirections = null;
        
        int zoom = getZoom();

        final Enumeration iter = getEdgesEnumeration();
        float[] lonlats = new float[2];
        while(iter.hasMoreElements()) {
            Edge edge = (Edge) iter.nextElement();
            int x1 = edge.x1;
            int y1 = edge.y1;
            int x2 = edge.x2;
            int y2 = edge.y2;

            if (null == this._edgeDistances) {
                this._edgeDistances = new FloatVector();
                this._edgeDirections = new FloatVector();
            }

            float lon1, lat1, lon2, lat2;
            ProjectionUtil.toLonLatPosition(x1, y1, zoom, lonlats);
            lon1 = lonlats[0];
            lat1 = lonlats[1];
            ProjectionUtil.toLonLatPosition(x2, y2, zoom, lonlats);
            lon2 = lonlats[0];
            lat2 = lonlats[1];
            final float dist = (float) Point.distanceLatLong(lat1, lon1, lat2, lon2);

            final float direction = (float) BearingUtil.getCourseFromPosition(-(y1), x1, -(y2), x2);
            this._edgeDistances.addElement(dist);
            this._edgeDirections.addElement(direction);

        }        
    }

    private boolean okayToComputeEdgeDistancesAndDirections() {
        int numPois = getNumPois();
        int numEdges = getSize();

        // With 5 POIs and 4 edges the values are computed; with 4 and 4 they are not, and with no
        // edges they never are.
        return (numPois > numEdges) && (numEdges > 0);
    }
    
    public void computeEdgeDistanceAndDirectionsIfNecessary() {
        // When the condition fails, vectors computed earlier are left as they are.
        boolean okay = okayToComputeEdgeDistancesAndDirections();
        if (okay) {
            computeEdgeDistanceAndDirections();
        }
    }
    
    /**
     * Compares endpoints in order but inherits Edge.hashCode, which stays consistent because equal
     * ordered edges have equal coordinate sums; (1,2)-(3,4) and (3,4)-(1,2) share a hash but are
     * not equal.
     */
    public static class DirectedEdge extends Edge {
        public DirectedEdge(int xs, int ys, int xe, int ye) {
            super(xs, ys, xe, ye);
        }
        public DirectedEdge () {
            super();
        }
        public boolean equals(Object obj) {
        	// Casts without a type check, so comparing with a non-Edge object throws
        	// ClassCastException.
        	Edge other = (Edge)obj;
        	return ( (x1 == other.x1 && y1 == other.y1) &&
                        (x2 == other.x2 && y2 == other.y2) );
        }
    }

    public static class Edge {
        public int x1, y1, x2, y2;
        public Edge(int xs, int ys, int xe, int ye) {
            x1 = xs;
            y1 = ys;
            x2 = xe;
            y2 = ye;
        }
        public Edge() {
            // The -1 coordinates are placeholders until unserialize fills them.
            x1 = -1; y1 = -1; x2 = -1; y2 = -1; 
        }
        public boolean equals(Object obj) {
            Edge other = (Edge)obj;
            boolean answer;
            
            //equal in either direction
            answer = ( (x1 == other.x1 && y1 == other.y1) &&
                    (x2 == other.x2 && y2 == other.y2) ) 
                    ||
                    ( (x1 == other.x2 && y1 == other.y2) &&
                    (x2 == other.x1 && y2 == other.y1) );
        
            return answer;
        }
        
        public int hashCode() {
            // The coordinate sum ignores direction, so reversed edges hash alike, as the two-way
            // equals requires; (1,2)-(3,4) and (3,4)-(1,2) both sum to 10.
            return hash32shift(x1 + y1 + x2 + y2);
        }
        
        public void serialize(DataOutputStream dos) throws IOException {
            dos.writeInt(x1);
            dos.writeInt(y1);
            dos.writeInt(x2);
            dos.writeInt(y2);
        } 
        
        public void unserialize(DataInputStream dis) throws IOException {
            try {
                x1 = dis.readInt();
                y1 = dis.readInt();
                x2 = dis.readInt();
                y2 = dis.readInt();
            } catch(EOFException ex) {
            	// Rethrown as EOFException so the read loops still treat it as end of data.
            	throw new EOFException("Error reading Edge: " + ex.getMessage());
            }
        }
        
        public String toString() {
        	String str = "(" + x1 + "," + y1 + ")" + "-" + "(" + x2 + "," + y2 + ")";
        	return str;
        }
        
        public int getMinX() {
            return Math.min(x1, x2);
        }
        
        public int getMaxX() {
            return Math.max(x1, x2);
        }

        public int getMinY() {
            return Math.min(y1, y2);
        }
        
        public int getMaxY() {
            return Math.max(y1, y2);
        }
        
        public static Edge makeEdge(int xs, int ys, int xt, int yt, boolean undirected) {
            return undirected ? new Edge(xs, ys, xt, yt) : new DirectedEdge(xs, ys, xt, yt);
        }
        
        public static Edge makeEdge(boolean undirected) {
            return undirected ? new Edge() : new DirectedEdge();
        }
    }
    
    /* This is a supporting class that creates the unique track as the GPS positions are added to it.*/
    public static class EdgeUniqueTrackCreater {
        /**
         * Track being built; it is replaced on each init call.
         */
        EdgeUniqueTrack _ut;
        private int _zoomLevel;
        CanvasPoint _lastPos;
        private CanvasPoint[] last4 = new CanvasPoint[4];
        private int count;
        private GpsPosition _lastGpsPos;

        /**
         * Fixes whose distance from the last accepted fix, as reported by getDistanceFromPosition,
         * is below this value are ignored.
         */
        private float MIN_DIST_BETWEEN_POINTS_THRESH = 30.0f;
        
        /**
         * Must run before addPosition, which reads _ut and the last-position fields.
         */
        public void init(boolean undirected, int zoom) {
            _ut = new EdgeUniqueTrack(undirected, zoom);

            _zoomLevel = zoom;
            _lastPos = null;
            for (int i=0;i<last4.length;++i) {
                last4[i] = new CanvasPoint();
            }
            count = 0;
            
            _lastGpsPos = null;
        }
        
        public void addPosition(GpsPosition pos) {
            //ignore positions too close to the last accepted one
            if (_lastGpsPos != null) {
                // The distance is measured from the last accepted fix, not the last received one.
                // A slow drift of 10 per fix is therefore accepted every third or fourth fix, once
                // the total reaches 30.
                final float dist = (float) pos.getDistanceFromPosition(_lastGpsPos.latitude, _lastGpsPos.longitude);
                
                if (dist < MIN_DIST_BETWEEN_POINTS_THRESH) {
                    return;
                }
            }
            
            final double longitude = pos.longitude;
            final double latitude = pos.latitude;
            
            final CanvasPoint pt = ProjectionUtil.toCanvasPoint(latitude, longitude, _zoomLevel);

            CanvasPoint st = _ut.getStartNode();
            // The first accepted fix becomes the start node and adds no edge.
            if (null == st) {
                _ut.setStartNode(pt);
            } else { 
                //Comparing only last 2 positions
                final int xlast = _lastPos.X;
                final int ylast = _lastPos.Y;
                final int xcurr = pt.X;
                final int ycurr = pt.Y;
                // Distinct fixes can project to the same pixel; such a repeat adds no zero-length
                // edge but still becomes the last position.
                boolean sameas = (xlast == xcurr && ylast == ycurr) ? true:false; 
                if (!sameas) {
                    _ut.addEdge(xlast, ylast, xcurr, ycurr);
                }
            }
            _lastPos = pt;
            _lastGpsPos = pos;
        }

        public void finish() {
            // Call after the last position; the end node is the last accepted point, or null if no
            // fix was accepted.
            _ut.setEndNode(_lastPos);
        }
        
        public EdgeUniqueTrack getEdgeUniqueTrack() {
            return _ut;
        }
    }
    
}
