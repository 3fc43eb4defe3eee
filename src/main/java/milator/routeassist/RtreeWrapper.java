/*
 * Spatial index of route segments using a JTS STRtree. The constructor inserts one envelope per
 * consecutive vertex pair, tagged with the start vertex index as the edge id. findNearestEdge
 * queries a square around the point, sized from TrackStorePreferences, and measures the exact
 * distance to each candidate segment. RtreeLookupResults keeps the closest ones in ascending
 * order.
 */
package milator.routeassist;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.strtree.STRtree;

import ie.quamevia.cs.dsg.hermes.gis.index.spatial.RTreeSpatialIndex;

import java.util.Iterator;
import java.util.List;

import milator.storage.TrackStorePreferences;
import milator.util.FloatVector;
import milator.util.MathUtil;

public class RtreeWrapper
{
	private STRtree _pgIndex;

	private FloatVector _longitudeArray;
	private FloatVector _latitudeArray;

	/**
	 * Scratch buffers reused by every findNearestEdge call.
	 */
	private float[] _floatsForPointRect;
	
	private float[] _tmp3floats;

	public RtreeWrapper(FloatVector longitudeArray, FloatVector latitudeArray)
	{
		_longitudeArray = longitudeArray;
		_latitudeArray = latitudeArray;
		_pgIndex = new STRtree();
		
		_floatsForPointRect = new float[4];
		_tmp3floats = new float[3];
		
		int num = _longitudeArray.getSize();
		float []lonarray = _longitudeArray.getRawArray();
		float []latarray = _latitudeArray.getRawArray();
		
		// Starts at 1 so each segment joins vertex i-1 to vertex i; fewer than two vertices leave
		// the index empty, so lookups find nothing.
		for (int i = 1; i < num; i++)
		{
			float sourcelon = lonarray[i-1];
			float sourcelat = latarray[i-1];
			float targetlon = lonarray[i];
			float targetlat = latarray[i];
			
			// All inserts happen here because an STRtree is built on its first query and rejects
			// later inserts.
			insert(sourcelon, sourcelat, targetlon, targetlat, i-1);
		}
	}
	
	public void findNearestEdge(float longitude, float latitude,
			                    RtreeLookupResults lookupresults)
	{
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		int halfSquareWidthInMetres =
		 prefs.getHalfSquareWidthForRectSearchInMetres();

		
		// Fills minlon, minlat, maxlon, maxlat in that order, as read below.
		MathUtil.getApproxRect(longitude, latitude,
				_floatsForPointRect, halfSquareWidthInMetres,
				halfSquareWidthInMetres);
		
		float rectminlon = _floatsForPointRect[0];
		float rectminlat = _floatsForPointRect[1];
		float rectmaxlon = _floatsForPointRect[2];
		float rectmaxlat = _floatsForPointRect[3];
		// Candidates are the segments whose bounding boxes intersect the search square, so a
		// nearest segment farther away than the half width is not returned.
		List matchedIds = _pgIndex.query(new Envelope(rectminlon,
				                                          rectmaxlon,
				                                          rectminlat,
				                                          rectmaxlat));
		float[]lonarray = _longitudeArray.getRawArray();
		float []latarray = _latitudeArray.getRawArray();
		
		// Clears the previous lookup before new results are added.
		lookupresults.init();
		for ( Iterator iterator = matchedIds.iterator(); iterator.hasNext();)
		{
		    Integer edgeid = (Integer)iterator.next();
		    
		    int id = edgeid.intValue();
		    float sourcelon = lonarray[id];
		    float sourcelat = latarray[id];
		    float targetlon = lonarray[id+1];
		    float targetlat = latarray[id+1];
		    
		    // Compute the distance as well;
		    RTreeSpatialIndex.findNearestDistanceAndIntersectingPoint(
		    	                 sourcelat, sourcelon,
		    	                 targetlat, targetlon,
		    	                 latitude, longitude, _tmp3floats);
		    
		    // The scratch array holds the distance, then latitude and longitude, so [2] and [1]
		    // are swapped to match addResult's longitude-then-latitude order.
		    lookupresults.addResult(id,
		    		                _tmp3floats[0],
		    		                _tmp3floats[2], _tmp3floats[1]);
		}
	}

	private void insert(float lon1, float lat1, float lon2, float lat2,
			            int id)
	{
		// Envelope takes x1, x2, y1, y2 with longitude as x and sorts each pair itself, so the
		// segment direction does not matter; the boxed id is read back in findNearestEdge.
		_pgIndex.insert(new Envelope(lon1, lon2, lat1, lat2), 
				        new Integer(id));
	}	
}
