/*
 * Keeps an editable route as four parallel node vectors: longitude, latitude, and integer Mercator
 * x and y at zoom 20. It also holds an optional set of named route points tied to node indices,
 * and a separate list of free way points. Every add, insert, move and delete updates all four node
 * vectors at the same index and shifts the sorted route-point index list so each entry keeps
 * naming the same node. When edge tracking is on, the same edits patch the per-edge distance and
 * bearing vectors so that edge i joins nodes i and i+1. serializeTo writes the nodes as a gzipped
 * track file, and the index, route points and way points as separate gzipped files in one
 * directory. unserializeFrom reads them back from a TrackStore entry and then checks that the
 * stored indices fit the loaded nodes.
 */
package milator.tracker;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Point;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import milator.grid.WGS84Position;
import milator.map.CanvasPoint;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.storage.TrackStore;
import milator.util.BearingUtil;
import milator.util.Dbg;
import milator.util.FileUtil;
import milator.util.FloatVector;
import milator.util.IntVector;
import milator.util.MaxCapacityExceededException;
import milator.util.ProjectionUtil;

/**
 * A node index, called floatPathIndex throughout, is a position in the four node vectors. A route
 * point position, called poiIndex, is a position in _poiindicesInLatLon and _routeptCollection,
 * which are kept in step with each other.
 */
public class EditableRouteImpl implements EditableRoute {

    /**
     * Written as the first line of the route point index file; reading skips that line without
     * checking its value.
     */
    private static final int INDEX_FILE_VERSION = 0;

    /**
     * Cap passed to the track reader for each segment file that
     * unserializeLonLatPoints(TrackEntry) loads.
     */
    private static final int MAX_POINTS_IN_EDITABLE_PATH = 10000;

    /**
     * Name of the gzipped way point file inside a route directory, written and read through PoiDb.
     */
    private static final String alongRouteWayPointsFile = "alongroute.txt.gz";

    /**
     * Name of the gzipped text file holding the version line and one node index per route point.
     */
    private static final String routePointIndexFile = "rpindex.txt.gz";

    /**
     * Name of the gzipped route point file inside a route directory, written and read through
     * PoiDb.
     */
    private static final String routePointsFile = "routepoints.txt.gz";

    /**
     * When true, each node edit also updates the edge vectors;
     * computeEdgeDistanceAndDirectionsIfNecessary switches it on after a full build.
     */
    private boolean _computeDistDirection = false;

    /**
     * Distance of each edge, where entry i covers nodes i and i+1, measured with
     * Point.distanceLatLong on lon/lat; null until the first edge is computed.
     */
    private FloatVector _edgeDistances = null;

    /**
     * Bearing of each edge, indexed like _edgeDistances; every edit that changes one of the two
     * vectors changes the other at the same index.
     */
    private FloatVector _edgeDirections = null;

    /**
     * Scratch output of ProjectionUtil.toLonLatPosition in the pixel-move methods: [0] is
     * longitude, [1] is latitude.
     */
    private float[] _tmplonlats = new float[2];

    /**
     * Opaque integer kept for callers through setUserIntData and getUserIntData; it is -1 until
     * set, and compare ignores it.
     */
    private int _userData = -1;

    // float vectors should have same length
    protected FloatVector _longitudearray;

    /**
     * Latitude of each node, at the same index as _longitudearray.
     */
    protected FloatVector _latitudearray;

    // IN MERCATOR PROJECTED COORDINATES, NOT THE LON LAT, CALL THESE MERCX AND
    // MERCY WHENEVER POSSIBLE
    protected IntVector _mercxarray;

    /**
     * Mercator y of each node at _zoom, filled from the same projection call as _mercxarray.
     */
    protected IntVector _mercyarray;

    /**
     * Node indices that carry a named route point, kept in ascending order. Entry j names the node
     * of the j-th Poi in _routeptCollection; for example, [0, 4] means nodes 0 and 4 are route
     * points and the first Poi belongs to node 0.
     */
    protected IntVector _poiindicesInLatLon;

    /**
     * Named Pois for route points, parallel to _poiindicesInLatLon and projected at _zoom.
     */
    protected PoiCollection _routeptCollection;

    /**
     * Free way points that are not tied to any node index; the list is created on first add or
     * load, so it may be null.
     */
    protected PoiCollection _alongRouteWayptCollection;

    /**
     * Zoom of every stored Mercator coordinate, set to 20 by the constructor; moves given at
     * another zoom are scaled to it.
     */
    private int _zoom;

    /**
     * Scratch output of ProjectionUtil.toMercXYCoords, with [0] as x and [1] as y. Every
     * projection overwrites it, so both values must be read before the next call.
     */
    private int[] _tmpints;

    /**
     * Starts empty at zoom 20 with no way point list. The edge vectors are created only once two
     * nodes exist and tracking is on.
     */
    public EditableRouteImpl(boolean computeDistDirection) {
        _computeDistDirection = computeDistDirection;
        _edgeDistances = null;
        _edgeDirections = null;
        _longitudearray = new FloatVector();
        _latitudearray = new FloatVector();
        _mercxarray = new IntVector();
        _mercyarray = new IntVector();
        _poiindicesInLatLon = new IntVector();
        _routeptCollection = PoiDb.createPoiCollection();
        _alongRouteWayptCollection = null;
        _zoom = 20;
        _routeptCollection.setZoom(_zoom);
        _tmpints = new int[2];
    }

    /**
     * Edge tracking is off here; computeEdgeDistanceAndDirectionsIfNecessary can still enable it
     * later.
     */
    public EditableRouteImpl() {
        this(false);
    }

    /**
     * Appends one edge entry. Both vectors are created together so their lengths stay equal.
     */
    private void addDistAndDirection(float lat1, float lon1, float lat2, float lon2, int y1, int x1,
            int y2, int x2) {
        if (_edgeDistances == null) {
            _edgeDistances = new FloatVector();
            _edgeDirections = new FloatVector();
        }

        // Distance comes from lon/lat, while the bearing below is taken from the projected
        // Mercator points.
        float dist = (float) Point.distanceLatLong(lat1, lon1, lat2, lon2);
        // Mercator y values are negated before BearingUtil takes them. Each point passes y in the
        // first slot of its pair and x in the second.
        float direction = (float) BearingUtil.getCourseFromPosition(-y1, x1, -y2, x2);
        _edgeDistances.addElement(dist);
        _edgeDirections.addElement(direction);
    }

    /**
     * @see milator.tracker.EditableRoute#addLonLat(float, float)
     */
    @Override
    public void addLonLat(float longitude, float latitude) {
        // Lon/lat are appended first, then projected to zoom-20 Mercator and appended, so all four
        // vectors grow by one at the same index.
        _longitudearray.addElement(longitude);
        _latitudearray.addElement(latitude);

        ProjectionUtil.toMercXYCoords(latitude, longitude, _zoom, _tmpints);
        _mercxarray.addElement(_tmpints[0]);
        _mercyarray.addElement(_tmpints[1]);

        // With tracking on, an appended node adds one edge from the previous last node. The first
        // node adds none, so there is always one edge fewer than nodes.
        if (_computeDistDirection) {
            int sz = _longitudearray.getSize();
            if (sz >= 2) {
                float lon1 = _longitudearray.elementAt(sz - 2);
                int x1 = _mercxarray.elementAt(sz - 2);
                float lat1 = _latitudearray.elementAt(sz - 2);
                int y1 = _mercyarray.elementAt(sz - 2);

                float lon2 = _longitudearray.elementAt(sz - 1);
                int x2 = _mercxarray.elementAt(sz - 1);
                float lat2 = _latitudearray.elementAt(sz - 1);
                int y2 = _mercyarray.elementAt(sz - 1);

                addDistAndDirection(lat1, lon1, lat2, lon2, y1, x1, y2, x2);
            }
        }
    }

    /**
     * Inserts the node index into the sorted list and puts the Poi at the same position in the
     * collection, keeping the two lists parallel. Callers pass a node index that has no route
     * point yet. Example: indices [2, 9] and floatPathIndex 5 give [2, 5, 9], and the Poi lands at
     * position 1.
     */
    private void addRoutePointToRoute(float longitude, float latitude, String routepointName,
            int floatPathIndex) {
        // addElementSorted returns the position where the value landed, and that position is
        // reused for the Poi.
        int addedAtIndex = _poiindicesInLatLon.addElementSorted(floatPathIndex);

        Poi poi = _routeptCollection.makePoi(latitude, longitude, Float.NaN, 0, -1);
        // Projects the Poi at _zoom so that its x/y match the node's Mercator coordinates.
        poi.setXY(_zoom);
        poi.setName(routepointName);
        _routeptCollection.insertPoiAt(poi, addedAtIndex);
    }

    /**
     * Appends a node and names it. The index is read before the append, so it equals the new
     * node's index; with 3 nodes it is 3. That is larger than every stored route point index, so
     * the Poi goes to the end.
     */
    @Override
    public void addLonLat(float longitude, float latitude, String routepointName) {
        // addLonLat() increases the size by 1
        int floatPathIndex = _longitudearray.getSize();
        addLonLat(longitude, latitude);
        addRoutePointToRoute(longitude, latitude, routepointName, floatPathIndex);
    }

    /**
     * Inserts a node before the current node at floatPathIndex, or appends it when floatPathIndex
     * equals the node count. Any other out-of-range index is ignored without error. Example: nodes
     * A, B, C and index 1 give A, X, B, C.
     */
    @Override
    public void addLonLat(float longitude, float latitude, int floatPathIndex) {
        int sz = getNumLonLats();
        if ((floatPathIndex < 0) || (floatPathIndex > sz)) {
            return;
        }

        // All four vectors take the new values at the same position before the edges are patched,
        // because the edge code reads the new node's neighbours from these vectors.
        _longitudearray.insertElementAt(longitude, floatPathIndex);
        _latitudearray.insertElementAt(latitude, floatPathIndex);

        ProjectionUtil.toMercXYCoords(latitude, longitude, _zoom, _tmpints);
        _mercxarray.insertElementAt(_tmpints[0], floatPathIndex);
        _mercyarray.insertElementAt(_tmpints[1], floatPathIndex);

        // getNumLonLats already counts the new node here, so a route that just grew from one node
        // to two gets its first edge.
        if (_computeDistDirection && (getNumLonLats() >= 2)) {
            addEdgeDistAndDirectionForNode(floatPathIndex);
        }

        // This lookup runs after the node was inserted, so it only finds a route point that sat
        // exactly at floatPathIndex. If there is none, the scan starts from the first entry, so
        // route points at higher indices are still shifted. The loop checks val >=
        // floatPathIndex because the search result marks where to start, not which entries to
        // bump.
        int poiIndex = _poiindicesInLatLon.findIndexByBinarySearch(floatPathIndex);
        if (poiIndex == -1) {
            poiIndex = 0;
        }
        // all floatPathIndices should be incremented at and after
        // poiIndex.
        int num = _poiindicesInLatLon.getSize();
        for (int i = poiIndex; i < num; i++) {
            int val = _poiindicesInLatLon.elementAt(i);
            if (val >= floatPathIndex) {
                _poiindicesInLatLon.setElementAt(val + 1, i);
            }
        }
    }

    /**
     * Inserts the node, then a route point at the same index. The shift in the first call has
     * already moved any route point that sat there; for example, inserting at 1 with [1, 4] gives
     * [1, 2, 5], with the new Poi at position 0.
     */
    @Override
    public void addLonLat(float longitude, float latitude, int floatPathIndex, String routepointName) {
        addLonLat(longitude, latitude, floatPathIndex);
        addRoutePointToRoute(longitude, latitude, routepointName, floatPathIndex);
    }

    /**
     * Patches the edges after a node was inserted at floatPathIndex, with the node vectors already
     * holding it. On entry the edge vectors hold sz - 2 entries, one per old edge; on exit they
     * hold sz - 1.
     */
    private void addEdgeDistAndDirectionForNode(int floatPathIndex) {
        int sz = getNumLonLats();
        if (sz >= 2) {
            if (_edgeDistances == null) {
                _edgeDistances = new FloatVector();
                _edgeDirections = new FloatVector();
            }

            // Edge k-1, if k > 0, ends at the new node, and edge k starts at it.
            int prevEdge = floatPathIndex - 1;
            int nextEdge = floatPathIndex;

            boolean prevEdgeExists = false;
            boolean nextEdgeExists = false;
            if (floatPathIndex >= 1) {
                prevEdgeExists = true;
            }
            if (floatPathIndex < (sz - 1)) {
                nextEdgeExists = true;
            }

            // For a middle insert, old edge k-1 used to join node k-1 to the node now at k+1. It
            // is overwritten with the edge from the new node to k+1, and a fresh edge from k-1 to
            // the new node is inserted before it. Example: inserting X at 1 into A, B turns edge
            // [A-B] into [A-X, X-B].
            if (prevEdgeExists && nextEdgeExists) {
                float lat1 = _latitudearray.elementAt(floatPathIndex);
                int y1 = _mercyarray.elementAt(floatPathIndex);
                float lon1 = _longitudearray.elementAt(floatPathIndex);
                int x1 = _mercxarray.elementAt(floatPathIndex);

                float lat2 = _latitudearray.elementAt(floatPathIndex + 1);
                int y2 = _mercyarray.elementAt(floatPathIndex + 1);
                float lon2 = _longitudearray.elementAt(floatPathIndex + 1);
                int x2 = _mercxarray.elementAt(floatPathIndex + 1);

                float newdist = (float) Point.distanceLatLong(lat1, lon1, lat2, lon2);
                float newdirection = (float) BearingUtil.getCourseFromPosition(-y1, x1, -y2, x2);

                _edgeDistances.setElementAt(newdist, prevEdge);
                _edgeDirections.setElementAt(newdirection, prevEdge);

                lat1 = _latitudearray.elementAt(floatPathIndex - 1);
                y1 = _mercyarray.elementAt(floatPathIndex - 1);
                lon1 = _longitudearray.elementAt(floatPathIndex - 1);
                x1 = _mercxarray.elementAt(floatPathIndex - 1);

                lat2 = _latitudearray.elementAt(floatPathIndex);
                y2 = _mercyarray.elementAt(floatPathIndex);
                lon2 = _longitudearray.elementAt(floatPathIndex);
                x2 = _mercxarray.elementAt(floatPathIndex);

                newdist = (float) Point.distanceLatLong(lat1, lon1, lat2, lon2);
                newdirection = (float) BearingUtil.getCourseFromPosition(-y1, x1, -y2, x2);
                _edgeDistances.insertElementAt(newdist, prevEdge);
                _edgeDirections.insertElementAt(newdirection, prevEdge);
            } else if (prevEdgeExists && !nextEdgeExists) {
                Dbg.println("This case should never occur because we always shift to right.");

                float lat1 = _latitudearray.elementAt(floatPathIndex - 1);
                int y1 = _mercyarray.elementAt(floatPathIndex - 1);
                float lon1 = _longitudearray.elementAt(floatPathIndex - 1);
                int x1 = _mercxarray.elementAt(floatPathIndex - 1);

                float lat2 = _latitudearray.elementAt(floatPathIndex);
                int y2 = _mercyarray.elementAt(floatPathIndex);
                float lon2 = _longitudearray.elementAt(floatPathIndex);
                int x2 = _mercxarray.elementAt(floatPathIndex);

                float newdist = (float) Point.distanceLatLong(lat1, lon1, lat2, lon2);
                float newdirection = (float) BearingUtil.getCourseFromPosition(-y1, x1, -y2, x2);
                _edgeDistances.insertElementAt(newdist, prevEdge);
                _edgeDirections.insertElementAt(newdirection, prevEdge);
            } else if (!prevEdgeExists && nextEdgeExists) {
                float lat1 = _latitudearray.elementAt(floatPathIndex);
                int y1 = _mercyarray.elementAt(floatPathIndex);
                float lon1 = _longitudearray.elementAt(floatPathIndex);
                int x1 = _mercxarray.elementAt(floatPathIndex);

                float lat2 = _latitudearray.elementAt(floatPathIndex + 1);
                int y2 = _mercyarray.elementAt(floatPathIndex + 1);
                float lon2 = _longitudearray.elementAt(floatPathIndex + 1);
                int x2 = _mercxarray.elementAt(floatPathIndex + 1);

                float newdist = (float) Point.distanceLatLong(lat1, lon1, lat2, lon2);
                float newdirection = (float) BearingUtil.getCourseFromPosition(-y1, x1, -y2, x2);
                _edgeDistances.insertElementAt(newdist, nextEdge);
                _edgeDirections.insertElementAt(newdirection, nextEdge);
            }
        }
    }

    /**
     * Renames the route point at a node, or creates one at the node's current position when the
     * node has none. The node index must be in range, since lon/lat are read directly.
     */
    @Override
    public void setRoutePointName(int floatPathIndex, String routepointName) {
        Poi poi = getRoutePoint(floatPathIndex);
        if (poi != null) {
            poi.setName(routepointName);
        } else {
            // if poi does not exist, we add a poi.
            float longitude = _longitudearray.elementAt(floatPathIndex);
            float latitude = _latitudearray.elementAt(floatPathIndex);
            addRoutePointToRoute(longitude, latitude, routepointName, floatPathIndex);
        }
    }

    /**
     * Removes the final node through deleteRoutePoint, together with its route point if it has
     * one; an empty route is left as is.
     */
    @Override
    public void deleteLastRoutePoint() {
        int sz = _longitudearray.getSize();
        if (sz > 0) {
            deleteRoutePoint(sz - 1);
        }
    }

    /**
     * Removes a node and everything tied to it, in a fixed order. Route point entries are dropped
     * and shifted first. Edges are patched while the node still sits in the vectors, so its
     * neighbours are at k-1 and k+1. Only then are the four node vectors shortened.
     */
    @Override
    public void deleteRoutePoint(int floatPathIndex) {
        int poiIndex = _poiindicesInLatLon.findIndexByBinarySearch(floatPathIndex);
        // A node without a route point leaves both route point lists untouched here.
        if (poiIndex != -1) {
            _routeptCollection.removeElementAt(poiIndex);
            _poiindicesInLatLon.remove(floatPathIndex);
        }

        // all floatPathIndices after the removed one shift down by one.
        int num = _poiindicesInLatLon.getSize();
        // Example: route points [1, 6] and node 3 deleted leave [1, 5].
        for (int i = 0; i < num; i++) {
            int val = _poiindicesInLatLon.elementAt(i);
            if (val > floatPathIndex) {
                _poiindicesInLatLon.setElementAt(val - 1, i);
            }
        }

        // Must run before the removals below, because it reads the neighbours' coordinates by
        // their pre-delete indices.
        if (_computeDistDirection) {
            removeEdgeDistAndDirectionForNode(floatPathIndex);
        }

        _longitudearray.removeElementAt(floatPathIndex);
        _latitudearray.removeElementAt(floatPathIndex);

        _mercxarray.removeElementAt(floatPathIndex);
        _mercyarray.removeElementAt(floatPathIndex);
    }

    /**
     * Mirror of the insert patch. It runs before the node leaves the vectors, so sz still counts
     * it.
     */
    private void removeEdgeDistAndDirectionForNode(int floatPathIndex) {
        int sz = getNumLonLats();
        if (sz >= 2) {
            int prevEdge = floatPathIndex - 1;
            int nextEdge = floatPathIndex;

            boolean prevEdgeExists = false;
            boolean nextEdgeExists = false;
            if (floatPathIndex >= 1) {
                prevEdgeExists = true;
            }
            if (floatPathIndex < (sz - 1)) {
                nextEdgeExists = true;
            }

            if (prevEdgeExists && nextEdgeExists) {
                // the two edges around the removed node become one edge
                // joining its neighbours
                float lat1 = _latitudearray.elementAt(floatPathIndex - 1);
                int y1 = _mercyarray.elementAt(floatPathIndex - 1);
                float lon1 = _longitudearray.elementAt(floatPathIndex - 1);
                int x1 = _mercxarray.elementAt(floatPathIndex - 1);

                float lat2 = _latitudearray.elementAt(floatPathIndex + 1);
                int y2 = _mercyarray.elementAt(floatPathIndex + 1);
                float lon2 = _longitudearray.elementAt(floatPathIndex + 1);
                int x2 = _mercxarray.elementAt(floatPathIndex + 1);

                float newdist = (float) Point.distanceLatLong(lat1, lon1, lat2, lon2);
                float newdirection = (float) BearingUtil.getCourseFromPosition(-y1, x1, -y2, x2);
                // The merged edge is written at index k and then edge k-1 is removed, which moves
                // it down to k-1. Example: deleting X from A, X, B turns [A-X, X-B] into [A-B].
                _edgeDistances.setElementAt(newdist, nextEdge);
                _edgeDirections.setElementAt(newdirection, nextEdge);

                _edgeDistances.removeElementAt(prevEdge);
                _edgeDirections.removeElementAt(prevEdge);
            } else if (prevEdgeExists && !nextEdgeExists) {
                _edgeDistances.removeElementAt(prevEdge);
                _edgeDirections.removeElementAt(prevEdge);
            } else if (!prevEdgeExists && nextEdgeExists) {
                _edgeDistances.removeElementAt(nextEdge);
                _edgeDirections.removeElementAt(nextEdge);
            }
        }
    }

    /**
     * Recomputes in place the edge into and the edge out of a moved node, each stored at the index
     * of its starting node; edge counts are unchanged. Does nothing when tracking is off.
     */
    private void updatedEdgeDistAndDirectionForNode(int floatPathIndex) {
        if (_computeDistDirection) {

            int sz = getNumLonLats();

            // prev edge exists
            if (floatPathIndex >= 1) {
                int fromNode = floatPathIndex - 1;
                int toNode = floatPathIndex;
                int edgeIndex = fromNode;

                float lat1 = _latitudearray.elementAt(fromNode);
                int y1 = _mercyarray.elementAt(fromNode);
                float lon1 = _longitudearray.elementAt(fromNode);
                int x1 = _mercxarray.elementAt(fromNode);

                float lat2 = _latitudearray.elementAt(toNode);
                int y2 = _mercyarray.elementAt(toNode);
                float lon2 = _longitudearray.elementAt(toNode);
                int x2 = _mercxarray.elementAt(toNode);

                float newdist = (float) Point.distanceLatLong(lat1, lon1, lat2, lon2);
                float newdirection = (float) BearingUtil.getCourseFromPosition(-y1, x1, -y2, x2);
                _edgeDistances.setElementAt(newdist, edgeIndex);
                _edgeDirections.setElementAt(newdirection, edgeIndex);
            }

            // next edge exists
            if (floatPathIndex < (sz - 1)) {
                int fromNode = floatPathIndex;
                int toNode = floatPathIndex + 1;
                int edgeIndex = fromNode;

                float lat1 = _latitudearray.elementAt(fromNode);
                int y1 = _mercyarray.elementAt(fromNode);
                float lon1 = _longitudearray.elementAt(fromNode);
                int x1 = _mercxarray.elementAt(fromNode);

                float lat2 = _latitudearray.elementAt(toNode);
                int y2 = _mercyarray.elementAt(toNode);
                float lon2 = _longitudearray.elementAt(toNode);
                int x2 = _mercxarray.elementAt(toNode);

                float newdist = (float) Point.distanceLatLong(lat1, lon1, lat2, lon2);
                float newdirection = (float) BearingUtil.getCourseFromPosition(-y1, x1, -y2, x2);
                _edgeDistances.setElementAt(newdist, edgeIndex);
                _edgeDirections.setElementAt(newdirection, edgeIndex);
            }
        }
    }

    /**
     * Moves a node by whole pixels at atZoom. direction 1 decreases y, 2 increases y, 4 increases
     * x and 8 decreases x. Any other value adds no offset, but the position is still re-derived
     * from the scaled coordinates.
     */
    @Override
    public void moveLonLat(int floatPathIndex, int direction, int pixelsMoved, int atZoom) {
        int sz = _mercxarray.getSize();
        if ((floatPathIndex >= 0) && (floatPathIndex < sz)) {
            int mercx = _mercxarray.elementAt(floatPathIndex);
            int mercy = _mercyarray.elementAt(floatPathIndex);

            // The zoom-20 coordinates are shifted to atZoom. At atZoom 18 this is a right shift by
            // 2, so x 400003 becomes 100000 and the two low bits are dropped; a direction 4 move
            // of 5 pixels then yields 100005.
            int shiftAmount = atZoom - _zoom;
            boolean leftShift = true;
            if (shiftAmount < 0) {
                shiftAmount = -shiftAmount;
                leftShift = false;
            }
            if (leftShift) {
                mercx <<= shiftAmount;
                mercy <<= shiftAmount;
            } else {
                mercx >>= shiftAmount;
                mercy >>= shiftAmount;
            }

            switch (direction) {
                case 1:
                    mercy -= pixelsMoved;
                    break;
                case 2:
                    mercy += pixelsMoved;
                    break;
                case 4:
                    mercx += pixelsMoved;
                    break;
                case 8:
                    mercx -= pixelsMoved;
                    break;
                default:
                    break;
            }
            // The moved point is converted to lon/lat at atZoom and then reprojected at _zoom. The
            // stored Mercator values therefore come from the new lon/lat, not from a shift back;
            // in the example, x ends near 400020.
            ProjectionUtil.toLonLatPosition(mercx, mercy, atZoom, _tmplonlats);

            float longitude = _tmplonlats[0];
            float latitude = _tmplonlats[1];

            _longitudearray.setElementAt(longitude, floatPathIndex);
            _latitudearray.setElementAt(latitude, floatPathIndex);

            ProjectionUtil.toMercXYCoords(latitude, longitude, _zoom, _tmpints);
            mercx = _tmpints[0];
            mercy = _tmpints[1];

            _mercxarray.setElementAt(mercx, floatPathIndex);
            _mercyarray.setElementAt(mercy, floatPathIndex);

            // The matching route point Poi is kept in step with the moved node, as in the
            // double-delta variant below.
            updatedEdgeDistAndDirectionForNode(floatPathIndex);

            // The route point takes both the new lon/lat and the stored Mercator values directly,
            // so it matches the node without a second projection.
            Poi onroutePoi = getRoutePoint(floatPathIndex);
            if (onroutePoi != null) {
                onroutePoi.setLonLat(longitude, latitude);
                onroutePoi.setXYDirect(mercx, mercy);
            }
        }
    }

    /**
     * Moves a node by a fractional delta measured at atZoom. The delta is scaled by 2^(20 -
     * atZoom) and rounded, so at zoom 18 a dx of 1.5 becomes 6. The rounded Mercator values are
     * stored as they are, and lon/lat are derived from them at _zoom.
     */
    @Override
    public void moveLonLat(int floatPathIndex, double dx, double dy, int atZoom) {
        int sz = _mercxarray.getSize();
        if ((floatPathIndex >= 0) && (floatPathIndex < sz)) {
            int oldmercx = _mercxarray.elementAt(floatPathIndex);
            int oldmercy = _mercyarray.elementAt(floatPathIndex);

            int shiftAmount = (_zoom - atZoom);
            double mercxd = oldmercx + (Math.pow(2, shiftAmount) * dx);
            double mercyd = oldmercy + (Math.pow(2, shiftAmount) * dy);
            int mercx = (int) Math.round(mercxd);
            int mercy = (int) Math.round(mercyd);

            CanvasPoint mercCoord = new CanvasPoint();
            mercCoord.X = mercx;
            mercCoord.Y = mercy;

            WGS84Position pos = ProjectionUtil.toGridPosition(mercCoord, _zoom);
            float longitude = (float) (pos.longitude);
            float latitude = (float) (pos.latitude);

            _longitudearray.setElementAt(longitude, floatPathIndex);
            _latitudearray.setElementAt(latitude, floatPathIndex);

            _mercxarray.setElementAt(mercx, floatPathIndex);
            _mercyarray.setElementAt(mercy, floatPathIndex);

            // Read back from the vectors; these equal the mercx and mercy just stored.
            int newmercx = _mercxarray.elementAt(floatPathIndex);
            int newmercy = _mercyarray.elementAt(floatPathIndex);

            updatedEdgeDistAndDirectionForNode(floatPathIndex);

            Poi onroutePoi = getRoutePoint(floatPathIndex);
            if (onroutePoi != null) {
                onroutePoi.setLonLat(longitude, latitude);
                onroutePoi.setXYDirect(newmercx, newmercy);
            }

        }
    }

    /**
     * Position of the node's route point in the route point lists, or -1 when the node has none.
     * The binary search relies on the index list staying sorted.
     */
    @Override
    public int getRoutePointIndex(int floatPathIndex) {
        int poiIndex = _poiindicesInLatLon.findIndexByBinarySearch(floatPathIndex);
        return poiIndex;
    }

    /**
     * Returns null when the node has no route point.
     */
    @Override
    public Poi getRoutePoint(int floatPathIndex) {
        int poiIndex = getRoutePointIndex(floatPathIndex);
        return (poiIndex != -1 ? _routeptCollection.elementAt(poiIndex) : null);
    }

    /**
     * This is used for optimised direct access.
     * 
     * @return
     */
    IntVector getPoiIndicesInLatLon() {
        // Returns the live vector; compare reads it from the other route through this method.
        return _poiindicesInLatLon;
    }

    /**
     * Returns zero when the collection is absent.
     */
    private int getNumOnRoutePoints() {
        return (_routeptCollection != null ? _routeptCollection.getSize() : 0);
    }

    /**
     * @see milator.tracker.EditableRoute#getRoutePoints()
     */
    @Override
    public PoiCollection getRoutePoints() {
        return _routeptCollection;
    }

    /**
     * @see milator.tracker.EditableRoute#getZoom()
     */
    @Override
    public int getZoom() {
        return _zoom;
    }

    @Override
    public FloatVector getLongitudeArray() {
        return _longitudearray;
    }

    @Override
    public int getNumLonLats() {
        return _longitudearray.getSize();
    }

    @Override
    public void removeAllOnRoutePois() {
        // Clears both route point lists together so they stay parallel; nodes and edges are kept.
        _poiindicesInLatLon.removeAllElements();
        _routeptCollection.removeAll();
    }

    /**
     * @see milator.tracker.EditableRoute#getLatitudeArray()
     */
    @Override
    public FloatVector getLatitudeArray() {
        return _latitudearray;
    }

    @Override
    public IntVector getMercxArray() {
        return _mercxarray;
    }

    @Override
    public IntVector getMercyArray() {
        return _mercyarray;
    }

    @Override
    public String routePointToString(int floatPathIndex) {
        // Mercator values are widened to float here, so they print with a decimal part such as
        // 400000.0. A node without a route point prints poidesc=null.
        float lon = this._longitudearray.elementAt(floatPathIndex);
        float lat = this._latitudearray.elementAt(floatPathIndex);
        float mercx = this._mercxarray.elementAt(floatPathIndex);
        float mercy = this._mercyarray.elementAt(floatPathIndex);
        String str;
        String poidesc = "null";
        Poi poi = getRoutePoint(floatPathIndex);
        if (poi != null) {
            poidesc = poi.toString();
        }
        str = " lon=" + lon + " lat=" + lat + " mercx=" + mercx + " mercy=" + mercy + " poidesc="
                + poidesc;
        return str;
    }

    @Override
    public void print() {
        // Prints each node, then one Dist/Dir line per edge when edges exist, then the way points,
        // all to System.out.
        int numpts = this._longitudearray.getSize();
        for (int i = 0; i < numpts; i++) {
            String ptstr = routePointToString(i);
            System.out.println(ptstr);
        }


        if (_edgeDistances != null) {
            int sz = _edgeDistances.getSize();
            for (int i = 0; i < sz; i++) {
                float dist = _edgeDistances.elementAt(i);
                float direction = _edgeDirections.elementAt(i);
                String distdirstr = "Dist=" + dist + ":Dir=" + direction;
                System.out.println(distdirstr);
            }
        }

        if (_alongRouteWayptCollection != null) {
            int num = _alongRouteWayptCollection.getSize();
            for (int i = 0; i < num; i++) {
                Poi poi = getAlongRouteWayPoint(i);
                System.out.println(poi.toString());
            }
        } else {
            System.out.println("No along route way points.");
        }
    }

    /**
     * Creates the way point list lazily at the route's zoom, so its Pois project the same way as
     * route points; consistencyCheck compares these zooms.
     */
    private void setUpIfNullAlongRouteWayPoints() {
        if (_alongRouteWayptCollection == null) {
            _alongRouteWayptCollection = PoiDb.createPoiCollection();
            _alongRouteWayptCollection.setZoom(_zoom);
        }
    }

    /**
     * Appends a way point. Way points have no node index, so node edits never shift them.
     */
    @Override
    public void addAlongRouteWayPoint(float longitude, float latitude, String wayPointName) {
        setUpIfNullAlongRouteWayPoints();
        Poi poi = _alongRouteWayptCollection.makePoi(latitude, longitude, Float.NaN, 0, -1);
        poi.setXY(_zoom);
        poi.setName(wayPointName);

        _alongRouteWayptCollection.addPoi(poi);
    }

    @Override
    public Poi getAlongRouteWayPoint(int index) {
        // Returns null when no way point list exists.
        return (_alongRouteWayptCollection != null ? _alongRouteWayptCollection.elementAt(index)
                : null);
    }

    @Override
    public PoiCollection getAlongRouteWayPoints() {
        return _alongRouteWayptCollection;
    }

    /**
     * Stores the given collection as is, possibly null, without setting its zoom. consistencyCheck
     * throws when that zoom differs from the route point zoom.
     */
    @Override
    public void setAlongRouteWayPoints(PoiCollection poiCollection) {
        _alongRouteWayptCollection = poiCollection;
    }

    /**
     * Does nothing when there is no way point list.
     */
    @Override
    public void deleteAlongRouteWayPoint(int index) {
        if (_alongRouteWayptCollection != null) {
            _alongRouteWayptCollection.removeElementAt(index);
        }
    }

    @Override
    public void setAlongRouteWayPointName(int index, String wayPointName) {
        if (_alongRouteWayptCollection != null) {
            Poi poi = getAlongRouteWayPoint(index);
            if (poi != null) {
                poi.setName(wayPointName);
            }
        }

    }

    /**
     * Applies the same pixel move as for nodes to a way point's own x/y. A missing list leaves sz
     * at -1, so every index fails the range check. After conversion to lon/lat at atZoom, setXY
     * reprojects the Poi at _zoom.
     */
    @Override
    public void moveAlongRouteWayPoint(int index, int direction, int pixelsMoved, int atZoom) {
        int sz = -1;
        if (_alongRouteWayptCollection != null) {
            sz = _alongRouteWayptCollection.getSize();
        }
        if ((index >= 0) && (index < sz)) {
            Poi poi = getAlongRouteWayPoint(index);
            if (poi != null) {
                int mercx = poi.getX();
                int mercy = poi.getY();

                int shiftAmount = atZoom - _zoom;
                boolean leftShift = true;
                if (shiftAmount < 0) {
                    shiftAmount = -shiftAmount;
                    leftShift = false;
                }
                if (leftShift) {
                    mercx <<= shiftAmount;
                    mercy <<= shiftAmount;
                } else {
                    mercx >>= shiftAmount;
                    mercy >>= shiftAmount;
                }

                switch (direction) {
                    case 1:
                        mercy -= pixelsMoved;
                        break;
                    case 2:
                        mercy += pixelsMoved;
                        break;
                    case 4:
                        mercx += pixelsMoved;
                        break;
                    case 8:
                        mercx -= pixelsMoved;
                        break;
                    default:
                        break;
                }
                ProjectionUtil.toLonLatPosition(mercx, mercy, atZoom, _tmplonlats);

                float longitude = _tmplonlats[0];
                float latitude = _tmplonlats[1];

                poi.setLonLat(longitude, latitude);
                poi.setXY(_zoom);
            }
        }
    }

    /**
     * Applies the same fractional move as for nodes. The rounded zoom-20 values are stored
     * directly with setXYDirect, and lon/lat are derived from them.
     */
    @Override
    public void moveAlongRouteWayPoint(int index, double dx, double dy, int atZoom) {
        int sz = -1;
        if (_alongRouteWayptCollection != null) {
            sz = _alongRouteWayptCollection.getSize();
        }
        if ((index >= 0) && (index < sz)) {
            Poi poi = getAlongRouteWayPoint(index);
            if (poi != null) {
                int oldmercx = poi.getX();
                int oldmercy = poi.getY();

                int shiftAmount = (_zoom - atZoom);
                double mercxd = oldmercx + (Math.pow(2, shiftAmount) * dx);
                double mercyd = oldmercy + (Math.pow(2, shiftAmount) * dy);

                int newmercx = (int) Math.round(mercxd);
                int newmercy = (int) Math.round(mercyd);

                CanvasPoint mercCoord = new CanvasPoint();
                mercCoord.X = newmercx;
                mercCoord.Y = newmercy;

                WGS84Position pos = ProjectionUtil.toGridPosition(mercCoord, _zoom);
                float longitude = (float) (pos.longitude);
                float latitude = (float) (pos.latitude);

                poi.setLonLat(longitude, latitude);
                poi.setXYDirect(newmercx, newmercy);
            }
        }
    }

    /**
     * endIndex is the last node index to write; serializeLonLatPoints(String) passes 0 and size -
     * 1 to write the whole route.
     */
    private void serializeLonLatPoints(DataOutputStream dos, int startIndex, int endIndex)
            throws IOException {
        Track.serializeAsTrack(dos, _longitudearray, _latitudearray, startIndex, endIndex);
    }

    /**
     * Writes the index file version followed by one path index per line.
     */
    private static void serializeRoutePointsIndex(IntVector intVec, PrintStream dos)
            throws IOException {
        dos.println(INDEX_FILE_VERSION);
        int num = intVec.getSize();
        for (int i = 0; i < num; i++) {
            int floatPathIndex = intVec.elementAt(i);
            dos.println(floatPathIndex);
        }
    }

    private void serializeRoutePoints(PrintStream dos) throws IOException {
        _routeptCollection.serializeAsText(dos);
    }

    private void serializeAlongRouteWayPoints(PrintStream dos) throws IOException {
        _alongRouteWayptCollection.serializeAsText(dos);
    }

    /**
     * Writes every node to a new gzipped .trk file named by the current time in milliseconds, so
     * each save adds a file rather than overwriting one. An empty route writes nothing.
     */
    private void serializeLonLatPoints(String dirUrl) throws IOException {
        if ((_longitudearray == null) || (_longitudearray.getSize() <= 0)) {
            return;
        }

        // Adds a trailing slash only when it is missing, so "routes/r1" becomes "routes/r1/".
        dirUrl = (dirUrl.endsWith("/") ? dirUrl : dirUrl + "/");
        String trackFileUrl = dirUrl + System.currentTimeMillis() + ".trk";
        DataOutputStream dataOut = null;
        try {
            OutputStream out = FileUtil.createFile(trackFileUrl);
            GZIPOutputStream gzout = new GZIPOutputStream(out);
            dataOut = new DataOutputStream(gzout);
            int startIndex = 0;
            int endIndex = _longitudearray.getSize() - 1;
            serializeLonLatPoints(dataOut, startIndex, endIndex);
            // The explicit close inside try lets a failure to finish the gzip stream reach the
            // caller.
            dataOut.close();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Any other exception is rethrown as an IOException that keeps only its text.
            throw new IOException(e.toString());
        } finally {
            // Closing the DataOutputStream also finishes the GZIP trailer; a failure there is
            // thrown by the close above, and this second close only releases the file.
            if (dataOut != null) {
                try {
                    dataOut.flush();
                    dataOut.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * "dir" and "dir/" both give "dir/rpindex.txt.gz".
     */
    private static String getRoutePointIndexFileUrl(String dirUrl) {
        String fileUrl = (dirUrl.endsWith("/") ? dirUrl : dirUrl + "/") + routePointIndexFile;
        return fileUrl;
    }

    /**
     * Writes the index list as gzipped text. A null or empty list writes no file, so any earlier
     * index file in that directory stays in place.
     */
    public static void serializeRoutePointsIndex(IntVector intVec, String dirUrl)
            throws IOException {
        if ((intVec == null) || (intVec.getSize() <= 0)) {
            return;
        }

        String fileUrl = getRoutePointIndexFileUrl(dirUrl);
        PrintStream dataOut = null;
        try {
            FileOutputStream fout = FileUtil.createFile(fileUrl);
            GZIPOutputStream gzout = new GZIPOutputStream(fout);
            dataOut = new PrintStream(gzout);
            serializeRoutePointsIndex(intVec, dataOut);
            dataOut.close();
            // PrintStream does not throw IOException and records errors instead, so checkError
            // after close is how a failed write or gzip finish is detected.
            if (dataOut.checkError()) {
                throw new IOException("Failed to save route point index : " + fileUrl);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.toString());
        } finally {
            if (dataOut != null) {
                try {
                    dataOut.flush();
                    dataOut.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private void serializeRoutePointsIndex(String dirUrl) throws IOException {
        serializeRoutePointsIndex(_poiindicesInLatLon, dirUrl);
    }

    public static String getRoutePointsFileUrl(String dirUrl) {
        String fileUrl = (dirUrl.endsWith("/") ? dirUrl : dirUrl + "/") + routePointsFile;
        return fileUrl;
    }

    /**
     * Saves through PoiDb; a null or empty collection writes no file.
     */
    public static void serializeRoutePoints(PoiCollection onRoutePois, String dirUrl)
            throws IOException {
        if ((onRoutePois == null) || (onRoutePois.getSize() <= 0)) {
            return;
        }

        String fileUrl = getRoutePointsFileUrl(dirUrl);
        PoiDb poiDb = PoiDb.getInstance();
        poiDb.savePoisToFile(onRoutePois, fileUrl);
    }

    private void serializeRoutePoints(String dirUrl) throws IOException {
        serializeRoutePoints(_routeptCollection, dirUrl);
    }

    public static String getAlongRouteWayPointsFileUrl(String dirUrl) {
        String fileUrl = (dirUrl.endsWith("/") ? dirUrl : dirUrl + "/") + alongRouteWayPointsFile;
        return fileUrl;
    }

    /**
     * Saves through PoiDb; a null or empty collection, including the absent list of a route
     * without way points, writes no file.
     */
    public static void serializeAlongRouteWayPoints(PoiCollection alongRoutePois, String dirUrl)
            throws IOException {
        if ((alongRoutePois == null) || (alongRoutePois.getSize() <= 0)) {
            return;
        }

        String fileUrl = getAlongRouteWayPointsFileUrl(dirUrl);
        PoiDb poiDb = PoiDb.getInstance();
        poiDb.savePoisToFile(alongRoutePois, fileUrl);
    }

    private void serializeAlongRouteWayPoints(String dirUrl) throws IOException {
        serializeAlongRouteWayPoints(_alongRouteWayptCollection, dirUrl);
    }

    /**
     * Writes the four parts in this order, skipping any part with nothing to save, so a directory
     * may lack some files. unserializeFrom checks that each text file exists before reading it.
     */
    @Override
    public void serializeTo(String dirUrl) throws IOException {
        serializeLonLatPoints(dirUrl);
        serializeRoutePointsIndex(dirUrl);
        serializeRoutePoints(dirUrl);
        serializeAlongRouteWayPoints(dirUrl);
    }

    /**
     * Appends points from one stream into the lon/lat vectors only; the caller fills the Mercator
     * values afterwards.
     */
    public void unserializeLonLatPoints(DataInputStream dis, int maxPointsAllowed)
            throws IOException, MaxCapacityExceededException {
        Track.unserializeIntoFloatVector(dis, _longitudearray, _latitudearray, maxPointsAllowed);
    }

    /**
     * Skips the version line, then parses one integer per line until the stream ends. Example:
     * lines "0", "2", "7" give [2, 7]. A line that is not an integer throws NumberFormatException.
     */
    private static IntVector unserializeRoutePointsIndex(LineNumberReader dis) throws IOException,
            NumberFormatException {
        String typeStr;
        IntVector intVec = null;
        try {
            intVec = new IntVector();
            typeStr = dis.readLine(); // skip the version
            while ((typeStr = dis.readLine()) != null) {
                int floatPathIndex = Integer.parseInt(typeStr);
                intVec.addElement(floatPathIndex);
            }
        } catch (EOFException e) {
            // end of file reached
        } catch (NumberFormatException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
        return intVec;
    }

    /**
     * Loads every track segment file of the entry in the order the entry lists them, appending
     * into the lon/lat vectors, with each read capped at MAX_POINTS_IN_EDITABLE_PATH. The first
     * failing segment stops the load.
     */
    public void unserializeLonLatPoints(TrackStore.TrackEntry trackEntry) throws IOException,
            MaxCapacityExceededException {
        try {
            Vector vec = trackEntry.getTrackSegmentEntries();
            Enumeration iter = vec.elements();
            while (iter.hasMoreElements()) {
                DataInputStream din = null;
                try {
                    // Each segment is read through its own gzip stream, which is closed in finally
                    // even when reading fails.
                    TrackStore.TrackStoreEntry segmentEtnry = (TrackStore.TrackStoreEntry) iter.nextElement();
                    String fileUrl = segmentEtnry.getURL();
                    File file = new File(fileUrl);
                    InputStream input = new FileInputStream(file);
                    GZIPInputStream gzin = new GZIPInputStream(input);
                    din = new DataInputStream(gzin);
                    unserializeLonLatPoints(din, MAX_POINTS_IN_EDITABLE_PATH);
                } catch (MaxCapacityExceededException e) {
                    // rethrow
                    throw e;
                } catch (IOException e) {
                    // do not proceed further
                    throw e;
                } finally {
                    if (din != null) {
                        try {
                            din.close();
                        } catch (IOException e) {
                            // ignore exception
                        }
                    }
                }
            }
        } catch (MaxCapacityExceededException ex) {
            // rethrow
            throw ex;
        } catch (IOException ex) {
            // rethrow
            throw ex;
        } catch (Exception ex) {
            throw new IOException(ex.toString());
        }
        // Mercator values are appended for every node from index 0, so the Mercator vectors must
        // start empty for all four vectors to end equal in length. No edge values are built here.
        int len = this._longitudearray.getSize();
        for (int i = 0; i < len; i++) {
            float longitude = _longitudearray.elementAt(i);
            float latitude = _latitudearray.elementAt(i);

            ProjectionUtil.toMercXYCoords(latitude, longitude, _zoom, _tmpints);
            _mercxarray.addElement(_tmpints[0]);
            _mercyarray.addElement(_tmpints[1]);
        }
    }

    /**
     * @param trackEntry
     * @return Returns null if the route point index file does not exist
     * @throws IOException
     * @throws NumberFormatException
     */
    public static IntVector unserializeRoutePointsIndex(TrackStore.TrackEntry trackEntry)
            throws IOException, NumberFormatException {
        // Returns null when the file is absent. Any read or parse failure, NumberFormatException
        // included, is rethrown as IOException.
        String dirUrl = trackEntry.getURL();
        String fileUrl = getRoutePointIndexFileUrl(dirUrl);
        if (FileUtil.exists(fileUrl)) {
            InputStream input = null;
            GZIPInputStream gzin = null;
            try {
                File inputFile = new File(fileUrl);
                input = new FileInputStream(inputFile);
                gzin = new GZIPInputStream(input);

                InputStreamReader ireader = new InputStreamReader(gzin);
                LineNumberReader din = new LineNumberReader(ireader);
                IntVector vector = unserializeRoutePointsIndex(din);
                return vector;
            } catch (Exception e) {
                throw new IOException("Failed to load route point index file: " + e.toString());
            } finally {
                // Closing the gzip stream also closes the file stream beneath it, so the second
                // close has no further effect.
                if (gzin != null) {
                    try {
                        gzin.close();
                    } catch (Exception e) {
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Loads route Pois into the existing collection when the file exists; when it is absent, the
     * collection is left unchanged.
     */
    public void unserializeRoutePoints(TrackStore.TrackEntry trackEntry) throws IOException {
        String dirUrl = trackEntry.getURL();
        String fileUrl = getRoutePointsFileUrl(dirUrl);
        if (FileUtil.exists(fileUrl)) {
            PoiDb poiDb = PoiDb.getInstance();
            poiDb.loadPoisFromFileToCollection(fileUrl, false, _routeptCollection);
        }
    }

    /**
     * Creates the way point list only when the file exists, so a route saved without way points
     * keeps a null list.
     */
    public void unserializeAlongRouteWayPoints(TrackStore.TrackEntry trackEntry) throws IOException {
        String dirUrl = trackEntry.getURL();
        String fileUrl = getAlongRouteWayPointsFileUrl(dirUrl);
        if (FileUtil.exists(fileUrl)) {
            setUpIfNullAlongRouteWayPoints();
            PoiDb poiDb = PoiDb.getInstance();
            poiDb.loadPoisFromFileToCollection(fileUrl, false, _alongRouteWayptCollection);
        }
    }

    /**
     * Checks the loaded index list against the loaded node count. The list must not hold more
     * entries than there are nodes, and its last entry must be a valid node index. Example: 5
     * nodes and [1, 7] fail with "max OnRoutePoi index higher then LonLats:7>4". When both checks
     * fail, both messages are joined. This does not compare the index list with the Poi count;
     * consistencyCheck does that.
     */
    private void doConsistencyCheck() throws IOException {
        if (_poiindicesInLatLon != null) {
            int numRoutePointWithNames = _poiindicesInLatLon.size();
            boolean inconsistent = false;
            String message = "";
            int lonlatsize = _longitudearray.getSize();
            if (numRoutePointWithNames > _longitudearray.getSize()) {
                inconsistent = true;
                message = "OnRoutePois length higher then LonLats:" + numRoutePointWithNames + ">"
                        + lonlatsize;
            }
            if (numRoutePointWithNames > 0) {
                // The list is sorted, so its last entry is the largest index.
                int maxOnRoutePoiIndex = _poiindicesInLatLon.elementAt(numRoutePointWithNames - 1);
                if (maxOnRoutePoiIndex > (lonlatsize - 1)) {
                    inconsistent = true;
                    message += "max OnRoutePoi index higher then LonLats:" + maxOnRoutePoiIndex
                            + ">" + (lonlatsize - 1);
                }
            }
            if (inconsistent) {
                throw new IOException(message);
            }
        }
    }

    /**
     * Nodes are appended to the current vectors, so call this on a freshly built route. The index
     * file replaces the current index list only when it is present. Route points and way points
     * are then loaded, and the index is checked against the nodes, throwing IOException if it does
     * not fit.
     */
    @Override
    public void unserializeFrom(TrackStore.TrackEntry trackEntry) throws IOException,
            MaxCapacityExceededException {

        unserializeLonLatPoints(trackEntry);

        IntVector intVec = unserializeRoutePointsIndex(trackEntry);
        if (intVec != null) {
            // The previous index vector is discarded, not merged.
            _poiindicesInLatLon = intVec;
        }

        unserializeRoutePoints(trackEntry);
        unserializeAlongRouteWayPoints(trackEntry);

        doConsistencyCheck();
    }

    /**
     * Throws IllegalStateException on the first mismatch instead of returning false, so a normal
     * return is always true. It checks that lon, lat, mercx and mercy have equal lengths, that the
     * index list and Pois have equal lengths, and that the two Poi zooms match. When edges exist,
     * distances must equal directions in count and be one fewer than nodes; 4 nodes need 3 edges.
     */
    @Override
    public boolean consistencyCheck() {
        int lonlen = _longitudearray.getSize();
        int latlen = _latitudearray.getSize();
        if (lonlen != latlen) {
            throw new IllegalStateException("lonlen and latlen are not same.");
        }

        int mercxlen = _mercxarray.getSize();
        int mercylen = _mercyarray.getSize();
        if (mercxlen != mercylen) {
            throw new IllegalStateException("mercxlen and mercylen are not same.");
        }

        if (lonlen != mercxlen) {
            throw new IllegalStateException("lonlen and mercxlen are not same.");
        }

        int poiIndexLen = _poiindicesInLatLon.getSize();
        int routePointsLen = _routeptCollection.getSize();
        if (poiIndexLen != routePointsLen) {
            throw new IllegalStateException("poiIndexLen and routePointsLen are not same.");
        }

        if (_alongRouteWayptCollection != null) {
            if (_alongRouteWayptCollection.getZoom() != _routeptCollection.getZoom()) {
                throw new IllegalStateException("routepointzoom and alongroutezoom are not same.");
            }
        }

        if (_edgeDistances != null) {
            int numdist = _edgeDistances.getSize();
            int numdirections = _edgeDirections.getSize();
            if (numdist != numdirections) {
                throw new IllegalStateException("Unequal number of distances and directions:" + numdist
                        + "!=" + numdirections);
            }

            if (lonlen - 1 != numdist) {
                throw new IllegalStateException(
                        "Number of edges should be one less than number of nodes :" + lonlen + ","
                                + numdist);
            }
        }

        return true;
    }

    /**
     * Both routes are checked first, so an internally inconsistent route throws instead of
     * comparing. The argument is cast to EditableRouteImpl, so another EditableRoute type causes a
     * ClassCastException. Edge vectors and user data are not compared.
     */
    @Override
    public boolean compare(EditableRoute oth) {
        consistencyCheck();
        oth.consistencyCheck();
        EditableRouteImpl other = (EditableRouteImpl) oth;

        int thisfloatlen = _longitudearray.getSize();
        int othfloatlen = other.getLongitudeArray().getSize();
        if (thisfloatlen != othfloatlen) {
            return false;
        }

        FloatVector otherlonarray = other.getLongitudeArray();
        if (!_longitudearray.compare(otherlonarray)) {
            return false;
        }

        FloatVector otherlatarray = other.getLatitudeArray();
        if (!_latitudearray.compare(otherlatarray)) {
            return false;
        }

        IntVector othermercxarray = other.getMercxArray();
        if (!_mercxarray.compare(othermercxarray)) {
            return false;
        }

        IntVector othermercyarray = other.getMercyArray();
        if (!_mercyarray.compare(othermercyarray)) {
            return false;
        }

        IntVector otherPoiFloatIndices = other.getPoiIndicesInLatLon();
        if (!_poiindicesInLatLon.compare(otherPoiFloatIndices)) {
            return false;
        }

        PoiCollection thiscoll = _routeptCollection;
        PoiCollection othercoll = other.getRoutePoints();
        if (!comparePoiCollections(thiscoll, othercoll)) {
            return false;
        }

        thiscoll = _alongRouteWayptCollection;
        othercoll = other.getAlongRouteWayPoints();
        if (!comparePoiCollections(thiscoll, othercoll)) {
            return false;
        }

        return true;
    }

    /**
     * Two null collections match, and exactly one null is a mismatch; otherwise
     * PoiCollection.compare decides.
     */
    private static boolean comparePoiCollections(PoiCollection thiscoll, PoiCollection othercoll) {
        if ((thiscoll == null) && (othercoll == null)) {
            return true;
        }
        if (((thiscoll == null) && (othercoll != null))
                || ((thiscoll != null) && (othercoll == null))) {
            return false;
        }

        // Compare poi collections
        if (!thiscoll.compare(othercoll)) {
            return false;
        }
        return true;
    }

    @Override
    public void setUserIntData(int userData) {
        _userData = userData;
    }

    @Override
    public int getUserIntData() {
        return _userData;
    }

    /**
     * Gives, for each route point, the path distance from its node to the last node, summing
     * Point.distanceLatLong over the edges. Result index j belongs to the j-th route Poi, and the
     * result is null when there are no route points. Example: 3 nodes with route points at nodes 0
     * and 2 and edges of 100 and 50 give [150, 0].
     */
    protected float[] getDistanceToEndForEachAssistPoint() {
        float[] dist;
        PoiCollection poiCollection = getRoutePoints();
        if ((poiCollection != null) && (poiCollection.getSize() > 0)) {
            int sz = poiCollection.getSize();
            dist = new float[sz];
            for (int i = 0; i < sz; i++) {
                dist[i] = Float.NaN;
            }

            FloatVector lonarray = getLongitudeArray();
            FloatVector latarray = getLatitudeArray();
            int nunlonlats = lonarray.size();
            float cumulativedist = 0.0f;
            boolean lastlocset = false;
            float lastlon = Float.NaN;
            float lastlat = Float.NaN;

            // Walks backward, so cumulativedist at each node already holds the distance to the
            // end; the last node gets 0.
            for (int i = nunlonlats - 1; i >= 0; i--) {
                float currlat = latarray.elementAt(i);
                float currlon = lonarray.elementAt(i);

                if (lastlocset) {
                    float distseg = (float) (Point.distanceLatLong(lastlat, lastlon, currlat,
                            currlon));
                    cumulativedist = cumulativedist + distseg;
                } else {
                    cumulativedist = 0.0f;
                }

                int poiIndex = getRoutePointIndex(i);
                if (poiIndex != -1) {
                    dist[poiIndex] = cumulativedist;
                }
                lastlon = currlon;
                lastlat = currlat;
                lastlocset = true;
            }

            // An entry still NaN means a route point whose stored index names no node, and that
            // throws IllegalStateException.
            for (int i = 0; i < sz; i++) {
                if (Float.isNaN(dist[i])) {
                    throw new IllegalStateException("An error ocurred in setting distance for each assist point.");
                }
            }
        } else {
            dist = null;
        }
        return dist;
    }

    /**
     * Appends one edge per consecutive node pair. On empty edge vectors this yields the full set,
     * with edge i joining nodes i and i+1.
     */
    private void computeEdgeDistanceAndDirections() {
        int sz = getNumLonLats();
        if (sz >= 2) {
            for (int i = 1; i < sz; i++) {
                float lon1 = _longitudearray.elementAt(i - 1);
                int x1 = _mercxarray.elementAt(i - 1);
                float lat1 = _latitudearray.elementAt(i - 1);
                int y1 = _mercyarray.elementAt(i - 1);

                float lon2 = _longitudearray.elementAt(i);
                int x2 = _mercxarray.elementAt(i);
                float lat2 = _latitudearray.elementAt(i);
                int y2 = _mercyarray.elementAt(i);

                addDistAndDirection(lat1, lon1, lat2, lon2, y1, x1, y2, x2);
            }
        }
    }

    /**
     * True only when the node count equals the route point count; an empty route gives 0 == 0 and
     * so true.
     */
    private boolean okayToComputeEdgeDistancesAndDirections() {
        int numNodes = getNumLonLats();
        int numOnRoutePoints = getNumOnRoutePoints();
        return (numNodes == numOnRoutePoints);
    }

    /**
     * Builds edges only when none exist yet and every node is a route point by count. After that,
     * _computeDistDirection stays on and later edits maintain the edges incrementally. Otherwise
     * nothing changes.
     */
    @Override
    public void computeEdgeDistanceAndDirectionsIfNecessary() {
        // recompute
        if ((_edgeDistances == null) || (_edgeDistances.getSize() <= 0)) {
            boolean okay = okayToComputeEdgeDistancesAndDirections();
            if (okay) {
                computeEdgeDistanceAndDirections();
                _computeDistDirection = true;
            }
        }
    }

    @Override
    public FloatVector getEdgeDistances() {
        return _edgeDistances;
    }

    @Override
    public FloatVector getEdgeDirections() {
        return _edgeDirections;
    }

    /**
     * True when every node of the route is a route point.
     * 
     * @return
     */
    public boolean getShowBearingToNextAssistPoint() {
        return okayToComputeEdgeDistancesAndDirections();
    }

    /**
     * Needs a previous node, so it is valid for indices 1 to count - 1.
     */
    @Override
    public boolean canAddPointMidwayPrior(int floatPathIndex) {
        int sz = getNumLonLats();
        return ((floatPathIndex >= 1) && (floatPathIndex < sz));
    }

    /**
     * Inserts a node halfway between floatPathIndex - 1 and floatPathIndex by plain averaging of
     * lon and lat; lon 10 and 12 give 11. The new node takes index floatPathIndex and the old node
     * moves up one. The new route point is named after the later node with "_p" added, or
     * "Marker:<index>_p" when that node has none.
     */
    @Override
    public void addPointMidwayPrior(int floatPathIndex) {
        if (canAddPointMidwayPrior(floatPathIndex)) {
            int otherIndex = floatPathIndex - 1;
            float lon1 = _longitudearray.elementAt(otherIndex);
            float lat1 = _latitudearray.elementAt(otherIndex);

            float lon2 = _longitudearray.elementAt(floatPathIndex);
            float lat2 = _latitudearray.elementAt(floatPathIndex);

            float longitude = (lon1 + lon2) / 2;
            float latitude = (lat1 + lat2) / 2;

            Poi poi = getRoutePoint(floatPathIndex);
            String name;
            if (poi != null) {
                name = poi.getName();
                name += "_p";
            } else {
                name = "Marker:" + floatPathIndex + "_p";
            }

            addLonLat(longitude, latitude, floatPathIndex, name);
        }
    }

    /**
     * Needs a next node, so it is valid for indices 0 to count - 2.
     */
    @Override
    public boolean canAddPointMidwayAfter(int floatPathIndex) {
        int sz = getNumLonLats();
        return ((floatPathIndex >= 0) && (floatPathIndex < (sz - 1)));
    }

    /**
     * Inserts a node halfway between floatPathIndex and the next node, at floatPathIndex + 1. It
     * is named after the earlier node with "_a" added, or "Marker:<index>_a" when that node has no
     * route point.
     */
    @Override
    public void addPointMidwayAfter(int floatPathIndex) {
        if (canAddPointMidwayAfter(floatPathIndex)) {
            int otherIndex = floatPathIndex + 1;
            float lon1 = _longitudearray.elementAt(otherIndex);
            float lat1 = _latitudearray.elementAt(otherIndex);

            float lon2 = _longitudearray.elementAt(floatPathIndex);
            float lat2 = _latitudearray.elementAt(floatPathIndex);

            float longitude = (lon1 + lon2) / 2;
            float latitude = (lat1 + lat2) / 2;

            Poi poi = getRoutePoint(floatPathIndex);
            String name;
            if (poi != null) {
                name = poi.getName();
                name += "_a";
            } else {
                name = "Marker:" + floatPathIndex + "_a";
            }

            addLonLat(longitude, latitude, floatPathIndex + 1, name);
        }
    }
}
