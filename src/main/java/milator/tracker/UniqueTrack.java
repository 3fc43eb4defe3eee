package milator.tracker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import milator.map.CanvasPoint;
import milator.util.ProjectionUtil;

// Information stored in terms of canvas points only and not positions.
public class UniqueTrack 
{
	/**
	 * Points are projected at this zoom, so adding GPS positions with zoom -1 would use an invalid
	 * level.
	 */
	private int _zoom; // Necessary ONLY if modifications are going to happen.
	/**
	 * Used as a set: each point maps to itself, relying on CanvasPoint equality and hashing to
	 * drop duplicates.
	 */
	private Hashtable _canvasPoints;
	
	public UniqueTrack(int zoom)
	{
		_zoom = zoom;
		_canvasPoints = new Hashtable();
	}
	
	public UniqueTrack()
	{
		_zoom = -1; // Invalid
		_canvasPoints = new Hashtable();		
	}
	
	public int getZoom()
	{
		return (_zoom);
	}
	
	public void setZoom(int zoom)
	{
		_zoom = zoom;
	}
	
	public void clear()
	{
		// The zoom level is preserved; only the canvas points are cleared.
		_canvasPoints.clear();
	}

	public void addPosition(GpsPosition pos)
	{
		double longitude  = pos.longitude;
		double latitude   = pos.latitude;
		
		CanvasPoint pt = ProjectionUtil.toCanvasPoint(latitude, longitude, _zoom);
		
		addPosition(pt);	
	}
	
	public void addPosition(int x, int y)
	{
		CanvasPoint pt = new CanvasPoint(x, y);
		addPosition(pt);
	}
	
	public void addPosition(CanvasPoint pt)
	{
		// Efficiently check if it exists. 
		boolean exists  = _canvasPoints.containsKey(pt);
		if(!exists)
		{
			_canvasPoints.put((Object)pt, (Object)pt);
		}
	}
	
	public int getPositionCount()
	{
		return _canvasPoints.size();
	}	
	
	/**
	 * Order is hash order, not the order the points were added.
	 */
	public Enumeration getTrackPointsEnumeration()
	{
		return _canvasPoints.elements();
	}
	
	// Methods for serialization of this unique track. 
	public void serialize(DataOutputStream dos) throws IOException
	{
		// Format: zoom int, then points until end of stream with no count, so this blob must be
		// the last data in its stream.
		dos.writeInt(_zoom);
		Enumeration iter = _canvasPoints.elements();
		while(iter.hasMoreElements())
		{
			CanvasPoint pt = (CanvasPoint) iter.nextElement();
			pt.serialize(dos);
		}
	}

	/**
	 * Points are merged into the existing set; they do not replace it.
	 */
	public void unserialize(DataInputStream dis) throws IOException
	{
		// The zoom is taken from the serialized data.
		_zoom = dis.readInt();
		// The loop ends only at EOF. A partial trailing point that throws EOFException is silently
		// discarded.
		try
		{
			while (true)
			{
				CanvasPoint pt = new CanvasPoint();
				pt.unserialize(dis);
				
				addPosition(pt);
			}
		}
		catch(EOFException e) 
		{
	    	return;
		}
		catch(Exception ex)
		{
			throw new IOException(ex.toString());
		}
	}
	
	// This flavor of unserialize will unserialize the serialized blob into the given unique track
	//  if the zoom levels match.
	public static void unserialize(UniqueTrack targetTrack, DataInputStream dis) throws IOException
	{
		int zoom = dis.readInt();
		int targetZoom = targetTrack.getZoom();
		// Points from another zoom would sit at wrong canvas coordinates, so merging across zooms
		// is refused.
		if(zoom != targetZoom)
		{
			throw new IOException("Attempt to unserialize a unique track of different zoom.");
		}
		
		try
		{
			while (true)
			{
				CanvasPoint pt = new CanvasPoint();
				pt.unserialize(dis);
				
				targetTrack.addPosition(pt);
			}
		}
		catch(EOFException e) 
		{
	    	return;
		}
		catch(Exception ex)
		{
			throw new IOException(ex.toString());
		}
	}
	
	public static int getSuggestedZoomForUniqueTrack(int minZoom)
	{
		return minZoom;
	}
	
}
