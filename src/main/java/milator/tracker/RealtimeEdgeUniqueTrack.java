/*
 * Builds the live track overlay as canvas points at zoom 17. addPoint returns false for a fix
 * TrackAnalyzerBasic marks as too close to the anchor. The first accepted fix becomes the start
 * node, and every accepted fix becomes the end node. An edge from the anchor is added only once a
 * fix is at least 30 away, and the anchor then moves to that fix.
 */
package milator.tracker;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Point;

import milator.analyzersimple.TrackAnalyzerBasic;
import milator.grid.WGS84Position;
import milator.map.CanvasPoint;
import milator.util.ProjectionUtil;

public class RealtimeEdgeUniqueTrack extends EdgeUniqueTrack {
	private WGS84Position _lastGpsPos = null;
	private CanvasPoint _lastPos = null;
	/**
	 * Compared with Point.distanceLatLong from the anchor: with the anchor 20 away there is no
	 * edge and only the end node moves; at 35 an edge is added.
	 */
	private float MIN_DIST_BETWEEN_POINTS_THRESH = 30;
	private static final int CONST_ZOOM_LEVEL_FOR_REALTIME_OVERLAY = 17;
	
	public RealtimeEdgeUniqueTrack() { 
		super(true,CONST_ZOOM_LEVEL_FOR_REALTIME_OVERLAY);
	}

	public boolean addPoint(float latitude, float longitude) {

		if (_lastGpsPos  != null) { 
			boolean tooclose = TrackAnalyzerBasic.getTooCloseToLastPoint(_lastGpsPos.latitude,
										 _lastGpsPos.longitude,
										 latitude, 
										 longitude); 
			if (tooclose) {
				return false;
			}
		}
		boolean newEdgeAdded = false;
		CanvasPoint pt = ProjectionUtil.toCanvasPoint(latitude, longitude, _zoom);
		CanvasPoint st = getStartNode();
		// The start node is set only once; later points never replace it.
		if (st == null) {  
			setStartNode(pt);
		} else {
			if (_lastGpsPos != null) {
				float dist = (float)Point.distanceLatLong((float)_lastGpsPos.latitude,(float) _lastGpsPos.longitude,latitude, longitude);
				if (dist >= MIN_DIST_BETWEEN_POINTS_THRESH) {
					// Only in this case we will consider 
					// adding an edge.
					int xlast = _lastPos.X;
					int ylast = _lastPos.Y;
					int xcurr = pt.X;
					int ycurr = pt.Y;
					
					addEdge(xlast,ylast,xcurr,ycurr);
					newEdgeAdded = true;
				}
			} 
		}
		
		setEndNode(pt);
		
		
		if (_lastGpsPos == null) {
			_lastGpsPos = new WGS84Position(latitude,longitude);
			_lastPos = pt;
		} else {
			// Update the position, only if we added
			// the node[s] successfully
			if (newEdgeAdded) {  
				_lastGpsPos.latitude = latitude;
				_lastGpsPos.longitude = longitude;
				_lastPos.X = pt.X;
				_lastPos.Y = pt.Y;
			}
		}	
		return true;
	}
}
