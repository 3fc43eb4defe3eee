/*
 * Draws map icons for a vector of StationEntry objects and turns a map tap into opening the
 * station nearest to it. drawLayer and handleTap use the same projection. Each station's X/Y is
 * scaled from zoom 18 to the current zoom by bit shifts, then moved so the map center lands on the
 * screen center. A station is kept only if it falls inside the screen rectangle. Both paths read
 * the vector given to setResults, and a null vector, as after clear, makes both do nothing.
 */
package milator.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Enumeration;
import java.util.Vector;

import milator.map.AbstractMapProvider;
import milator.map.CanvasPoint;
import milator.map.MapDrawContext;
import milator.marineweather.StationEntry;
import milator.util.MathUtil;

public class StationEntryOverlayLayer implements OverlayLayer 
{
	/**
	 * Side of the square hit box used by handleTap. The half width centres the box horizontally on
	 * a station.
	 */
	private static final int RECT_WIDTH_FOR_TAP_DETECT = 40;
	private static final int HALF_RECT_WIDTH_FOR_TAP_DETECT = RECT_WIDTH_FOR_TAP_DETECT/2;
	private static final short OUTER_CIRCLE_RADIUS = 6;
	private static final short INNER_CIRCLE_RADIUS = 2;
	/**
	 * handleTap stops scanning once this many stations fall inside the hit box, so the chosen
	 * station is the closest of at most the first four hits in vector order.
	 */
	private static final short MAX_NUM_POINTS_TO_RESOLVE = 4;

	private Paint _paint;
    private ActivityWithBuiltInDialogs _activity;
    /**
     * Holds StationEntry objects. setResults stores the caller's vector itself, not a copy.
     */
    protected Vector _results;

    public StationEntryOverlayLayer(ActivityWithBuiltInDialogs  parent)
    {
    	_activity = parent;
    	_results = null;
    	_paint = new Paint();
    	// Bitmap filtering smooths icons when they are drawn scaled.
    	_paint.setFilterBitmap(true);
    }
    public void setResults(Vector rv)
    {
    	_results = rv;
    }

    public Vector getResults()
    {
    	return _results;
    }
    
    /**
     * Looks the icon up through LocationIconUtil on every call; nothing is cached here.
     */
    private Bitmap getBitmapForStation(StationEntry sr)
    {
    	int type = sr.getType();
    	Bitmap bitmap = null;
    	// Station types 0..2 map to icon ids 1..3; unknown types use the first icon.
    	switch (type)
    	{
    	case 0:
    		bitmap = LocationIconUtil.getIconBitmap(_activity, 1);
    		break;
    	case 1:
    		bitmap = LocationIconUtil.getIconBitmap(_activity, 2);
    		break;
    	case 2:
    		bitmap = LocationIconUtil.getIconBitmap(_activity, 3);
    		break;
    	default:
    		bitmap = LocationIconUtil.getIconBitmap(_activity, 1);
    		break;
    	}        	
    	return bitmap;
    }

    public void drawLayer(MapDrawContext mdc)
    {
    	
		if (_results != null)
		{
			try
			{
				// canvas object is used to draw the results.
				Canvas g = mdc.getCanvas();
				
				// This center is subtracted from each shifted station coordinate below, so it has
				// to be in current-zoom pixels.
				CanvasPoint cp = mdc.getMapCenterMerc();
				int centerx = cp.X;
				int centery = cp.Y;
				int screentlx;
				int screently;
				int screenbrx;
				int screenbry;

				screentlx = mdc.screentlx;
				screently = mdc.screently;
				screenbrx = mdc.screenbrx;
				screenbry = mdc.screenbry;
				int screencenterx = (screentlx + screenbrx)/2;
				int screencentery = (screently + screenbry)/2;

				int leftshift = 0;
				int rightshift = 0;
				int currZoom = mdc.getZoomLevel();
				int poiZoom  = 18;
				boolean leftshifting = true;
				// Station coordinates are stored at zoom 18, and each zoom level doubles pixel
				// values. At zoom 16, shft is -2, so rightshift is 2 and an X of 40000 becomes
				// 10000. At zoom 19, leftshift is 1 and X doubles. At zoom 18 both shifts are 0.
				int shft = currZoom - poiZoom;
				if (shft < 0)
				{
					leftshifting = false;
					shft = -shft;
				}
				if (leftshifting)
					leftshift = shft;
				else
					rightshift = shft;

				for (Enumeration iter = _results.elements(); iter.hasMoreElements();)
				{
					StationEntry sr = (StationEntry)iter.nextElement();

					int lat = sr.getX();
					// When both shifts are 0, the left shift by 0 leaves the value unchanged.
					if (rightshift != 0)
						lat >>= rightshift;
					else
						lat <<= leftshift;
					

					// Add the window width/height to adjust for centering...
					lat = lat - centerx + screencenterx;
					
					// An X (named lat here) left of the screen skips the station. An X at or past
					// screenbrx falls through without drawing, so the visible range is tlx <= x <
					// brx.
					if (lat < screentlx)
						continue;
					if (lat < screenbrx)
					{
						int lang = sr.getY();
						if (rightshift != 0)
							lang >>= rightshift;
						else
							lang <<= leftshift;
						lang = lang - centery + screencentery;
						// The same half-open test is applied to Y (named lang): tly <= y < bry.
						if (lang < screently)
							continue;
						if (lang < screenbry)
						{
							Bitmap bitmap = getBitmapForStation(sr);
							// Draws at the projected screen point. Where the bitmap sits relative
							// to that point is left to drawIcon.
							AbstractMapProvider.drawIcon(g, _paint, bitmap, lat, lang);
						} // end if lang < screenbry
					} // end if lat < screenbrx 
				} // end of for loop
			} // end try 
			catch(Exception ex)
			{
				// Do nothing.
			}
        } // end if _results != null 
    }

    /**
     * Returns true only when a station lies under the tap and its data screen was launched. The
     * projection matches drawLayer, so hits line up with the drawn icons.
     */
    public boolean handleTap(MapDrawContext mdc, int xclick, int yclick)
    {
    	boolean success = false;
		// Find the visible station closest to the tap, if any.
		if (_results != null)
		{
			CanvasPoint cp = mdc.getMapCenterMerc();
			int centerx = cp.X;
			int centery = cp.Y;
			int screentlx;
			int screently;
			int screenbrx;
			int screenbry;

			screentlx = mdc.screentlx;
			screently = mdc.screently;
			screenbrx = mdc.screenbrx;
			screenbry = mdc.screenbry;
			int screencenterx = (screentlx + screenbrx)/2;
			int screencentery = (screently + screenbry)/2;

			int leftshift = 0;
			int rightshift = 0;
			int currZoom = mdc.getZoomLevel();
			int poiZoom  = 18;
			boolean leftshifting = true;
			int shft = currZoom - poiZoom;
			if (shft < 0)
			{
				leftshifting = false;
				shft = -shft;
			}
			if (leftshifting)
				leftshift = shft;
			else
				rightshift = shft;

			int height = screenbry - screently;
			if (height < 0)
				height = -height;
			int width = screenbrx - screentlx;
			if (width < 0)
				width = -width;
			// The starting minimum exceeds the Manhattan distance between any two on-screen
			// points, so the first hit always becomes the candidate. For example, a 480x800 screen
			// starts at 1290.
			int currMinDistance = height + width + 10;
			int numAtCenter = 0;
			StationEntry clickedResult = null;

			for (Enumeration iter = _results.elements(); iter.hasMoreElements();)
			{
				StationEntry sr = (StationEntry)iter.nextElement();

				int lat = sr.getX();
				if (rightshift != 0)
					lat >>= rightshift;
				else
					lat <<= leftshift;
				

				// Add the window width/height to adjust for centering...
				lat = lat - centerx + screencenterx;
					
				if (lat < screentlx)
					continue;
				if (lat < screenbrx)
				{
					int lang = sr.getY();
					if (rightshift != 0)
						lang >>= rightshift;
					else
						lang <<= leftshift;
					lang = lang - centery + screencentery;
					if (lang < screently)
						continue;
					if (lang < screenbry)
					{
						// The arguments give an origin 20 left of and 40 above the station point,
						// with a side of 40 each way.
						boolean inRange = MathUtil.getPointInRectangle(lat-HALF_RECT_WIDTH_FOR_TAP_DETECT, lang-2*HALF_RECT_WIDTH_FOR_TAP_DETECT, RECT_WIDTH_FOR_TAP_DETECT, RECT_WIDTH_FOR_TAP_DETECT, xclick, yclick);
						if (inRange == true)
						{
							// Manhattan distance picks the nearest hit. On a tie the earlier
							// station stays, because the comparison is strict.
							int distance = Math.abs(xclick-lat) + Math.abs(yclick-lang);
							if (distance < currMinDistance)
							{
								currMinDistance = distance;
								clickedResult = sr;
							}
							// This counts hits, not improvements, so the loop breaks after four
							// stations overlap the tap even if later ones are closer.
							++numAtCenter;
							if (numAtCenter >= MAX_NUM_POINTS_TO_RESOLVE)
								break;
						}
					}
				}
			} // end of for loop

			if (clickedResult != null)
			{
				showResults(clickedResult);
				success = true;
			}
		}
		return success;
    }

    public void clear()
    {
    	_results = null;
    }
    
    /**
     * Hands the chosen station to LaunchStationDataActivityUtil and starts it with execute.
     */
    private void showResults(StationEntry sr)
    {
    	LaunchStationDataActivityUtil lsdu = new LaunchStationDataActivityUtil(_activity, sr);
    	lsdu.execute();
    }
 
}

// end of file
