/*
 * Builds a route augmented with assistance points from a stored track entry and reports it to a
 * listener. execute (or run, for a thread) picks one of two paths. If the entry has on-route POIs,
 * its raw points are unserialized into a new route, indexed, and given generated markers when the
 * POI count differs from the vertex count. Otherwise, or when capacity is exceeded, a
 * CancellableUniqueTrackLoader runs with this object as its listener, and allUniqueTracksLoaded
 * builds the route from the loaded edge track's vertices. Failures are recorded in _err and
 * _errStr rather than thrown, and the listener then receives whatever _err, _errStr and
 * _augmentedRoute hold, unless cancel was called.
 */
package milator.routeassist;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Point;

import milator.pois.PoiCollection;
import milator.storage.CancellableUniqueTrackLoader;
import milator.storage.TrackStore;
import milator.storage.UniqueTrackLoaderListener;
import milator.tracker.EdgeUniqueTrack;
import milator.util.Cancellable;
import milator.util.MaxCapacityExceededException;

public class RouteAssistForTrackEntry implements UniqueTrackLoaderListener, Cancellable, Runnable
{
	/**
	 * Loader for the simplified path; it is created in simplifiedRouteAsAugmented and cleared in
	 * allUniqueTracksLoaded.
	 */
	private CancellableUniqueTrackLoader _cut = null;
	
	private TrackStore.TrackEntry _trackEntry;
	private AugmentedRouteLoadListener _listener;
	
	/**
	 * Set by cancel and read only before the listener call, so cancelling suppresses the callback
	 * but does not interrupt loading.
	 */
	private boolean _cancelled;
	/**
	 * Error state shared by both paths; any step may set it, and execute forwards it unchanged.
	 */
	private boolean _err;
	private String _errStr;
	
	private EdgeUniqueTrack _trackToFollow;
	private RouteAugmentedWithAssistanceImpl _augmentedRoute;
	
	public RouteAssistForTrackEntry(TrackStore.TrackEntry trackEntry,
									AugmentedRouteLoadListener listener)
	{
		_trackEntry = trackEntry;
		_listener = listener;
		_cancelled = false;
		_err = false;
		_errStr = "";
		_trackToFollow = null;
		_augmentedRoute = null;
	}
	
	public void cancel()
	{
		_cancelled = true;
	}
	private boolean getCancelled()
	{
		return _cancelled;
	}
	
	private void loadAugmentedRoute()
	{
		boolean hasOnRoutePois = _trackEntry.hasOnRoutePois();
		
		if (hasOnRoutePois)
		{
			rawRouteAsAugmented();
		}
		else
		{
			simplifiedRouteAsAugmented();
		}
	}
	
	private void rawRouteAsAugmented()
	{
		try
		{
			_augmentedRoute = new RouteAugmentedWithAssistanceImpl();
			// Unserializing must come before createIndex, because the index is built over the
			// lon/lat arrays this call fills.
			_trackEntry.unserializeIntoEditable(_augmentedRoute);
			_augmentedRoute.createIndex();
			
			int numLonLats = _augmentedRoute.getNumLonLats();			
			// Starting at -1 makes a missing POI collection count as a mismatch for any
			// non-negative vertex count, so markers get generated.
			int numOnRoutePois = -1;
			
			PoiCollection onRoutePois = _augmentedRoute.getRoutePoints();
			if (onRoutePois != null)
				numOnRoutePois = onRoutePois.getSize();
			
			// Example: 120 vertices and 8 stored POIs do not match, so the stored points are
			// removed and regenerated by addEquiDistantOnRoutePois.
			if (numOnRoutePois != numLonLats)
			{
				addEquiDistantOnRoutePois(_augmentedRoute);
			}
			
			// Runs after the markers are final, since distances are cached once per assist point.
			_augmentedRoute.setDistanceToEndForEachAssistPoint();
		}
		catch (MaxCapacityExceededException e)
		{
			_augmentedRoute = null;
			simplifiedRouteAsAugmented();
		}
		catch (Exception ex)
		{
			_augmentedRoute = null;
			_err = true;
			_errStr = ex.toString();
		}
	}
	
	private void simplifiedRouteAsAugmented()
	{
		String mapKey = "_non_existing_";
		_cut = new CancellableUniqueTrackLoader(null, this,
												mapKey, false);
		_cut.addTrackEntry(_trackEntry);
		_cut.execute();
	}
	
	/**
	 * Loader callback: an error flag or a null track becomes an error; a track with zero edges
	 * gets a fixed message; otherwise the route is built from its edges.
	 */
	public void allUniqueTracksLoaded(EdgeUniqueTrack ut,
									  boolean err, String errStr)
	{
		_cut = null;
		
		if (err || (ut == null))
		{
			_err = true;
			_errStr = errStr;
		}
		else
		{
		  int numEdges = ut.getSize();
		  if (numEdges > 0)
		  {
			// If the track is totally random,
			// there will not be any edges.
			  createAugmentedRoute(ut);
		  }
		  else
		  {
			_err = true;
			_errStr = "This route does not have any *Connected* Route Points/Way Points. Please use a valid route for assistance.";
		  }
		}
	}
	
	public void execute()
	{
		try
		{
			loadAugmentedRoute();
			
			if ((!getCancelled()) && (_listener != null))
				_listener.augmentedRouteLoaded(_err, _errStr, _augmentedRoute);
		}
		catch (Exception ex)
		{
			// State is only rewritten when a listener will actually be notified.
			if ((!getCancelled()) && (_listener != null))
			{
				_err = true;
				_errStr = ex.toString();
				_augmentedRoute = null;
				_listener.augmentedRouteLoaded(_err, _errStr, _augmentedRoute);
			}
		}
	}
	public void run()
	{
		execute();
	}
	
	/**
	 * The first pass sums the segment lengths. A route no longer than 500 gets only Start and End
	 * markers; a longer one also gets intermediate markers spaced about 500 apart, with the
	 * spacing widened to cap the count.
	 */
	private void addEquiDistantOnRoutePois(RouteAugmentedWithAssistanceImpl augmentedRoute)
	{
		if (augmentedRoute.getNumLonLats() == 0)
		{
			_err = true;
			_errStr = "Empty route";
		}
		else
		{		
			// Existing route points are cleared so that the markers replace them instead of mixing
			// with them.
			augmentedRoute.removeAllOnRoutePois();	
	        int num = augmentedRoute.getNumLonLats();
	       
	        float[] lonarray =
	        	augmentedRoute.getLongitudeArray().getRawArray();
	        float[] latarray =
	        	augmentedRoute.getLatitudeArray().getRawArray();

	        float lastlongitude = lonarray[0];
	        float lastlatitude = latarray[0];
	        float dist = 0f;
	        int i;
			
	        for (i = 1; i < num; i++)
	        {
	            float longitude = lonarray[i];
	            float latitude = latarray[i];
	            float distseg =
	                (float)Point.distanceLatLong(lastlatitude, lastlongitude, 
	                						     latitude, longitude);
	            dist += distseg;
	            lastlongitude = longitude;
	            lastlatitude = latitude ;
	        }
	        	        	        	        
	        float minDistBetweenMarkers = 500.0f; 
	        float distanceBetweenMarkers = minDistBetweenMarkers;
	        
	        if (distanceBetweenMarkers >= dist)
	        {
	        	// Only start and end ones.
	        	augmentedRoute.addRouteAssistPoint(lonarray[0], latarray[0],
	        			                   "Start", 0);
	        	augmentedRoute.addRouteAssistPoint(lonarray[num-1],
	        			latarray[num-1], "End", num -1);
	        }
	        else
	        {
	        	// Example: a total of 3000 gives 7 markers, under the cap, so the spacing stays
	        	// 500; a total of 30000 gives 61 markers, so the spacing becomes 30000/50 = 600.
	        	int numMarkers= (int)(dist/distanceBetweenMarkers) + 1;
	        	int maxMarkers = 50;
	        	if (numMarkers > maxMarkers)
	        		distanceBetweenMarkers = dist / (float)maxMarkers;
		        	
	        	augmentedRoute.addRouteAssistPoint(lonarray[0], latarray[0],
	        						       "Start", 0);	        	        	
	        	
	        	lastlongitude = lonarray[0];
	            lastlatitude = latarray[0];
	            
	        	// Now loop thru for the rest.
	            float currdist = 0f;
	            int index = 0;
	            // The first and last vertices are skipped because they hold Start and End. A
	            // marker lands on the first vertex where the distance since the last marker
	            // reaches the spacing. The overshoot is dropped on reset, so markers sit at or
	            // past each spacing step.
	            for(i = 1; i < num - 1; i++)
	            {
	            	float longitude = lonarray[i];
		            float latitude = latarray[i];
		            
		            float distseg =
		                (float)Point.distanceLatLong(lastlatitude, lastlongitude, 
		                						     latitude, longitude);
		            currdist += distseg;            
		            if(currdist >= distanceBetweenMarkers)
		            {
		                currdist = 0f;
		                augmentedRoute.addRouteAssistPoint(longitude, latitude,
		                		"Marker:" + index, i);
		                index++;
		            }
		            
		            lastlongitude = longitude;
		            lastlatitude = latitude ;
	            }
	            
	        	augmentedRoute.addRouteAssistPoint(lonarray[num-1],
	        			latarray[num-1], "End", num -1);
	        }
		}
	}
	
	private void createAugmentedRoute(EdgeUniqueTrack eut)
	{
		// The edge track is made read-only before its vertices are copied. Markers are always
		// regenerated here, then along-route POIs are loaded at the track's zoom; failures to load
		// them leave the route usable.
		eut.switchToReadOnly();
		_augmentedRoute = new RouteAugmentedWithAssistanceImpl();
		eut.addVerticesToEditableRoute(_augmentedRoute);
		_augmentedRoute.createIndex();
		addEquiDistantOnRoutePois(_augmentedRoute);
		_augmentedRoute.setDistanceToEndForEachAssistPoint();
		
		if (_trackEntry.hasAlongRoutePois())
		{
			try
			{
				PoiCollection poiCollection = _trackEntry.loadAlongRoutePois(eut.getZoom());
				if (poiCollection != null)
					_augmentedRoute.setAlongRouteWayPoints(poiCollection);
			} catch (Exception e)
			{
				// Along-route POIs are optional; ignore failures.
			}
		}
	}
	
}
