/*
 * Exercises polyline drawing on a map view. It converts three fixed latitude/longitude points to
 * world pixel coordinates and adds them to a single polyline as offsets from the first point.
 * myrun runs the test on the calling thread and testInBackground runs it on a new thread. It also
 * acts as a marker tap listener that logs the tapped marker's name from a pointer-to-name map,
 * using an empty name for pointers not in the map.
 */
package milator.mbglintf;

import android.util.Log;

import com.mapbox.mapboxgl.views.MapView;
import com.mapbox.mapboxgl.views.MarkerTapListener;

import java.util.HashMap;

public class TestMarkerGroup implements  MarkerTapListener   {
	private MapView mMap;
	/**
	 * Tile edge in pixels; the world width at zoom z is 2^z times this.
	 */
	public static final int TILE_SIZE_COMMON = 512;
	private static final int TILE_SIZE = TILE_SIZE_COMMON;
	private long _testmarkergroup = 0;
	private long _regularmarker = 0;
	private long _predpathmarker = 0;
	private long _polyline = 0;
	private int _currnum = 0;
	private int _numtests = 4;
	private HashMap<Long, String> _markerNameMap = new HashMap<Long, String>();
	
	public static class Point2D{
	    private double x, y;

	    public double getX() {
	      return x;
	    }
	    public double getY() {
	      return y;
	    }

	    public Point2D(double x, double y) {
	      this.x = x;
	      this.y = y;
	    }
	  }
	
	/**
	 * Projects to Web Mercator coordinates normalised to 0..1, with x growing east and y growing
	 * south. Longitudes above 180 are wrapped by subtracting 360. Example: lat 0, lng 0 gives x
	 * 0.5 and, since tan(pi/4) is 1 and its log is 0, y 0.5.
	 */
	private static Point2D toNormalisedPixelCoords(double lat, double lng) {
	    if (lng > 180) {
	      lng -= 360;
	    }
	    lng = (lng / 360) + .5;
	    double y = .5 - (Math.log(Math.tan(Math.PI / 4 +
	      Math.PI / 2 * lat / 180)) / Math.PI / 2);
	    return new Point2D(lng, y);
	  }
	
	  public static class CanvasPoint {
	    public int X, Y;

	    public CanvasPoint(int x, int y) {
	      X = x;
	      Y = y;
	    }

	    public CanvasPoint() {
	      X = -1;
	      Y = -1;
	    }

	    public boolean equals(Object obj) {
	      CanvasPoint other = (CanvasPoint) obj;
	      return X == other.X && Y == other.Y;
	    }

	    /**
	     * Equal points give equal hashes, as equals requires.
	     */
	    public int hashCode() {
	      return X ^ Y;
	    }
	  }
  /**
   * Scales the normalised point by the world width at this zoom and truncates to int. At zoom 13
   * the scale is 8192 * 512 = 4,194,304, so lat 0, lng 0 maps to (2097152, 2097152).
   */
  public static CanvasPoint toCanvasPoint(double lat, double lng, int zoom){
        Point2D normalised = toNormalisedPixelCoords(lat, lng);
        double scale = (1 << zoom) * TILE_SIZE;
        return new CanvasPoint((int) (normalised.getX() * scale),
          (int) (normalised.getY() * scale));
      }
  
	  TestMarkerGroup(MapView map) {
		  mMap = map;
		  _testmarkergroup = 0;
		  _predpathmarker = 0;
		  _polyline = 0;
		  _numtests = 18;
	  }

	  private void displayLineAnchorInfo(long polyline) {
		  if( polyline != 0) {
			  Log.d("mbgl:anchorInfo", mMap.polylineGetAnchorInfo(polyline).toString());
		  }
	  }
	private void addToMarkerNameMap(long ptr, String name) {
		_markerNameMap.put(new Long(ptr), name);		
	}

	private void removeFromMarkerNameMap(long ptr) {
		_markerNameMap.remove(new Long(ptr));
	}
	private String getMarkerNameFromPtr(long ptr) {
		// The long is autoboxed to Long, so it matches the keys stored by addToMarkerNameMap.
		String name = _markerNameMap.get(ptr);
		if(name==null) {
			name="";
		}
		return name;
	}
	private void clearMarkerNameMap() {
		_markerNameMap.clear();
	}

  private void lineOnlyTest() {
	  int zoom = 13;
	  float startLon =  -122.365875f;
	  float startLat = 37.302486f;
	  CanvasPoint cp = toCanvasPoint (startLat, startLon, zoom);
	  int x_1 = cp.X;
	  int y_1 = cp.Y;
	  
	  float endLon =  -121.376175f;
	  float endLat =  37.618416f;
	  cp = toCanvasPoint (endLat, endLon, zoom);
	  int x_2 = cp.X;
	  int y_2 = cp.Y;

	  float speedLon = -101.0083f;
	  float speedLat = 34.957996f;
	  cp = toCanvasPoint(speedLat, speedLon, zoom);
	  int x_3 = cp.X;
	  int y_3 = cp.Y;

	  // The polyline is created once and kept in _polyline, so later runs add vertices to the same
	  // line.
	  if(_polyline==0) {
		  _polyline = mMap.makeAndAddPolyline();
	  }
	  // The first point is the anchor, so the vertex values are pixel offsets from it and the
	  // first entry is always 0; despite the array names, they hold canvas pixels, not degrees.
	  double anchorxMerc = x_1;
	  double anchoryMerc = y_1;
	  
	  float[] lonarray = new float[4];
	  // The second point is entered twice, so read as consecutive pairs the four vertices form the
	  // edges first-to-second and second-to-third.
	  lonarray[0] = (float) (x_1 - anchorxMerc);
	  lonarray[1] = (float) (x_2 - anchorxMerc);
	  lonarray[2] = (float) (x_2 - anchorxMerc);
	  lonarray[3] = (float) (x_3 - anchorxMerc);
	  float[] latarray = new float[4];
	  latarray[0] = (float) (y_1 - anchoryMerc);
	  latarray[1] = (float) (y_2 - anchoryMerc);
	  latarray[2] = (float) (y_2 - anchoryMerc);
	  latarray[3] = (float) (y_3 - anchoryMerc);
	  int numCoordinates = 4 ;
	  mMap.polylineAddVerticesAsEdges(_polyline, lonarray, latarray, numCoordinates, zoom, anchorxMerc, anchoryMerc);		  
  }
  

  	private void testMarkerGroup() {
  		lineOnlyTest();
  	}

	public void myrun()	{
		testMarkerGroup();
	}
	
	public void onMarkerClick(long markerGroupPtr, long markerPtr, int markerIndex) {
		String name = getMarkerNameFromPtr(markerPtr);
		String info = "name=" + name + " markerGroup=" + markerGroupPtr + "markerPtr" + markerPtr + "markerIndex" + markerIndex;
		Log.d("mbgl:MarkerClick", info);
	}
	
	public void testInBackground(){
		Runnable r = new Runnable() {
			public void run(){
				testMarkerGroup();
			}
		};
		(new Thread(r)).start();
	}
}
