/*
 * Finds the edge of an EdgeUniqueTrack nearest to a lon/lat by scanning every edge, with no index.
 * The point is projected to canvas coordinates at the track's zoom. Each edge whose bounding box
 * contains that point has its endpoints converted back to WGS84 and is measured exactly, and the
 * closest wins. The results array receives the distance and the nearest point's two coordinates.
 */
package milator.routeassist;

import ie.quamevia.cs.dsg.hermes.gis.index.spatial.RTreeSpatialIndex;

import java.util.Enumeration;

import milator.grid.WGS84Position;
import milator.map.CanvasPoint;
import milator.tracker.EdgeUniqueTrack;
import milator.util.MathUtil;
import milator.util.ProjectionUtil;

/**
 * Given a route, find nearest (edge, lon, lat, distance)
 * 
 *
 */
class RouteLookupTable 
{
	/**
	 * Static scratch objects, shared by every instance and overwritten on each call.
	 */
	private static float[] _tmp3floats= new float[3];
	private static CanvasPoint s_cp1 = new CanvasPoint(-1,-1);
	private static CanvasPoint s_cp2 = new CanvasPoint(-1,-1);

	private EdgeUniqueTrack _trackToFollow;
	
	RouteLookupTable(EdgeUniqueTrack trackToFollow) 
	{
		_trackToFollow = trackToFollow;
	}

	public void indexRoute()
	{
		// No indexing
	}
	
	public EdgeUniqueTrack.Edge findNearestEdge(float lon, float lat,
	   		 								    float[] results)
	{
		// The MAX_VALUE sentinel lets the first measured edge win; if no edge qualifies, it stays
		// and null is returned.
		results[0] = Float.MAX_VALUE;

		// Does not go through an index - checks each edge's bounding box
		// against the point projected to canvas coordinates.
		int zoom = _trackToFollow.getZoom();
		CanvasPoint cp = ProjectionUtil.toCanvasPoint(lat, lon, zoom);
		int px = cp.X;
		int py = cp.Y;
		
		Enumeration iter = _trackToFollow.getEdgesEnumeration();
		
		EdgeUniqueTrack.Edge nearestEdge = null;
		while (iter.hasMoreElements())
		{
			EdgeUniqueTrack.Edge edge =
				(EdgeUniqueTrack.Edge)iter.nextElement();
			
			int minx, miny, maxx, maxy;
			minx = edge.getMinX();
			miny = edge.getMinY();
			maxx = edge.getMaxX();
			maxy = edge.getMaxY();
			
			// Edges whose canvas bounding box does not contain the point are skipped even when
			// geometrically close, so a point just outside every box finds no edge.
			boolean inside = MathUtil.rectangleContainsPoint(minx, miny, maxx, maxy, 
					                              px, py);	
			
			if (inside)
			{
				s_cp1.X = edge.x1;
				s_cp1.Y = edge.y1;
				WGS84Position pos1 = ProjectionUtil.toGridPosition(s_cp1, zoom);
				
				s_cp2.X = edge.x2;
				s_cp2.Y = edge.y2;
				WGS84Position pos2 = ProjectionUtil.toGridPosition(s_cp2, zoom);
				
				// Now find the nearest point on the edge
				RTreeSpatialIndex.findNearestDistanceAndIntersectingPoint(
						(float)pos1.latitude, (float)pos1.longitude,
						(float)pos2.latitude, (float)pos2.longitude,
						lat, lon, _tmp3floats);
				// A strictly smaller distance is needed, so on a tie the earlier edge in
				// enumeration order is kept.
				if (_tmp3floats[0] < results[0])
				{
					results[0] = _tmp3floats[0];
					results[1] = _tmp3floats[1];
					results[2] = _tmp3floats[2];
					nearestEdge = edge;
				}
				
			}
		}
		
		if (nearestEdge == null)
		{
			nearestEdge = null;
		}
		return nearestEdge;
	}
}
