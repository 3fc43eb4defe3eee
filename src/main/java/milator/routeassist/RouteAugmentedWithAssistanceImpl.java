/*
 * Editable route whose vertices are parallel lon/lat arrays, with assist points stored as named
 * route points at vertex indices. createIndex builds an RtreeWrapper over the current arrays for
 * nearest-edge lookups. The distance helpers walk the raw arrays forward from a vertex. Edge id i
 * is the segment from vertex i to vertex i+1. Distances to the end are cached once per assist
 * point, and start distances are derived from the total.
 */
package milator.routeassist;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Point;

import milator.map.CanvasPoint;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.tracker.EditableRouteImpl;
import milator.util.IntVector;

class RouteAugmentedWithAssistanceImpl extends EditableRouteImpl
    implements RouteAugmentedWithAssistance 
{
	/**
	 * Built by createIndex; findNearestEdge needs it, so createIndex must run after the vertices
	 * are loaded.
	 */
	private RtreeWrapper _rtreeindex;
	
	private float[] _distancesToEnd = null;
	private float _totalRouteDistance = 0f;
	
	private float[] _tmp3floats= new float[3];
	
	private float[] _floatsForPointRect = new float[4];
	
	public PoiCollection getRouteAssistPoints() 
	{
		return _routeptCollection;
	}	

	/**
	 * Marks vertex indexInFloatPath as a route point carrying the given name.
	 */
	void addRouteAssistPoint(float longitude, float latitude, String name,
		                     int indexInFloatPath)  
	{
		super.setRoutePointName(indexInFloatPath, name);
	}
	
	void createIndex()
	{
		_rtreeindex = new RtreeWrapper(getLongitudeArray(),
				                       	getLatitudeArray());
	}
	
	void findNearestEdge(float longitude, float latitude,
		                 RtreeLookupResults lookupresults)
	{
		_rtreeindex.findNearestEdge(longitude, latitude,
				                    lookupresults); 
	}

	/**
	 * Binary search over the sorted vertex indices of the assist points. Returns the vertex index
	 * stored at the position IntVector finds, or -1 when the helper returns a negative position.
	 */
	public int getNextAssistPointIndex(int sourceIndexInFloatPath)
	{
		// Since the float points are in sorted order,
		// we don't need a linear search.
		int []rawarray = _poiindicesInLatLon.getRawArray();
		int arrayLength = _poiindicesInLatLon.size();
		
		int returnedIndex = 
			IntVector.indexOfNextLargestElementInSortedArray(sourceIndexInFloatPath, 
					                                         rawarray, arrayLength, -1);
		
		return (returnedIndex >= 0) ? rawarray[returnedIndex] : -1;  		
	}
	
	public int getAssistPoiIndex(int indexInFloatPath)
	{
		return getRoutePointIndex(indexInFloatPath);
	}
	
	/**
	 * Measures from the given position to vertex source+1, then adds each segment up to the vertex
	 * assistPointIndex inclusive. Example: source 3 and assist 6 sum pos→v4, v4→v5 and v5→v6. If
	 * assistPointIndex is at most source+1, only the first leg counts. source+1 must be a valid
	 * vertex.
	 */
	public float distanceToAssistPointIndex(float longitude, float latitude, 
			               int sourceVertexIndex,
			               int assistPointIndex)
	{
		int targetIndex = sourceVertexIndex + 1;
		float[]lonarray = this.getLongitudeArray().getRawArray();
		float []latarray = this.getLatitudeArray().getRawArray();
		
		float lastlat = latarray[targetIndex];
		float lastlon = lonarray[targetIndex];
		float dist =
			(float)Point.distanceLatLong(latitude, longitude, lastlat, lastlon);
	  
		for (int i = targetIndex + 1; i <= assistPointIndex; i++)
		{
			float lat = latarray[i];
			float lon = lonarray[i];
			float edgedist = (float)Point.distanceLatLong(lastlat, lastlon, lat, lon);
			dist += edgedist;
			lastlat = lat;
			lastlon = lon;
		}
		
		return dist;				  
	}
	
	public float distanceToNextVertex(float longitude, float latitude,
			int sourceVertexIndex)
	{
		float []lonarray = this.getLongitudeArray().getRawArray();
		float []latarray = this.getLatitudeArray().getRawArray();
		
		int targetIndex = sourceVertexIndex + 1;
		float lastlat = latarray[targetIndex];
		float lastlon = lonarray[targetIndex];
		
		float dist =
			(float)Point.distanceLatLong(latitude, longitude, lastlat, lastlon);
		return dist;
	}
	
	/**
	 * Edge ids equal their source vertex index, matching how RtreeWrapper tags segments.
	 */
	public int getNextEdgeId(int edgeid)
	{
		// since all edges are between source and dest indices always,
		// just return current edge id+1.
		return edgeid + 1;
	}

	/**
	 * Takes the first Mercator vertex; an empty route yields null.
	 */
	public CanvasPoint getStartNode()
	{
		CanvasPoint point;
		
		 int numpts = this.getNumLonLats();
		 if (numpts > 0)
		 {
	       int mercx = _mercxarray.elementAt(0);
	      int mercy = _mercyarray.elementAt(0);
	      point = new CanvasPoint(mercx, mercy);
		 }
		 else
			 point = null;
		 
		 return point;
	}
	
	/**
	 * Computed only on the first call, so later calls keep the old values. The total is taken from
	 * element 0, which is the full length when the first assist point is at vertex 0, as the
	 * generated Start marker is.
	 */
	public void setDistanceToEndForEachAssistPoint()
	{
		if (_distancesToEnd == null)
		{
			_distancesToEnd = getDistanceToEndForEachAssistPoint();
			
			_totalRouteDistance = _distancesToEnd[0];
		}
	}
	
	public void print()
	{
		super.print();
		if (_distancesToEnd != null)
		{
			int len = _distancesToEnd.length;
			
			PoiCollection poiCollection = getRoutePoints();
			
			for (int i=0; i < len; i++)
			{
				Poi poi = poiCollection.elementAt(i);
				String name = poi.getName();
				
				float distFromStart = this.getDistanceFromStart(i);
				float distFromEnd = this.getDistanceFromEnd(i);
				
				System.out.println(name + ":" + distFromStart + ":"
						+ distFromEnd + " m");
			}
		}
	}
	
	/**
	 * Returns NaN if distances were never computed or the index is past the end.
	 */
	public float getDistanceFromEnd(int assistPointIndex)
	{
		return ((_distancesToEnd != null) && 
				(assistPointIndex < _distancesToEnd.length)) ? 
		_distancesToEnd[assistPointIndex] : Float.NaN;
	}
	
	/**
	 * Example: a total of 4000 and 1500 to the end give 2500; a NaN distance to the end yields
	 * NaN.
	 */
	public float getDistanceFromStart(int assistPointIndex)
	{
		float distanceFromEnd = getDistanceFromEnd(assistPointIndex);
		float retVal = _totalRouteDistance - distanceFromEnd;
		
		return retVal;
	}

}
