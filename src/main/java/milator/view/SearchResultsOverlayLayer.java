/*
 * Draws search results on the map as filled, outlined polygons with a marker icon at each
 * centroid, and turns a tap on a marker into a chart download. Result coordinates are Mercator
 * pixels at zoom 17. drawLayer and handleTap both rescale them to the current zoom with a bit
 * shift and offset them by the map center, so a marker is hit-tested where it is drawn. The
 * results Vector is state shared with the caller: setSearchResults stores it and clear empties it
 * in place.
 */
package milator.view;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Enumeration;
import java.util.Vector;

import milator.map.CanvasPoint;
import milator.map.MapDrawContext;
import milator.network.SearchResult;
import milator.util.IntVector;
import milator.util.MathUtil;
import milator.util.Polygon;

public class SearchResultsOverlayLayer implements OverlayLayer {
	/**
	 * The tap box is RECT_WIDTH_FOR_TAP_DETECT pixels square and reaches
	 * HALF_RECT_WIDTH_FOR_TAP_DETECT to either side of the centroid, matching the icon drawn
	 * centered above it.
	 */
	private static final int HALF_RECT_WIDTH_FOR_TAP_DETECT = 20;
	private static final int RECT_WIDTH_FOR_TAP_DETECT = 40;
	private static final int BORDER_LINE_COLOR = -12354537;
	private static final int BORDER_FILL_COLOR = 375323502;
	private static final int WIDTH_BORDER_LINE = 3;	
	
	/**
	 * The icon and its size are static, so all instances share one lazily loaded copy; the -1
	 * sizes are replaced only once a bitmap has loaded.
	 */
	private static int _iconWidth = -1, _iconHeight = -1;
	private static Bitmap _iconBitmap = null;
	private int _4tmpints[] = new int[4];
	private String _mapKeyToDownload = "";
	private String _viewNameToDownload = "";
	protected ActivityWithBuiltInDialogs _activity;
	private Paint _rectBorderPaint, _rectFillPaint, _paint;
	
	private DialogInterface.OnClickListener _yesClicked =
        new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		        try {
		        	_activity.dismissDialog(2);
		        }
		        catch (Exception except) {
		        	// do nothing
		        }
		        _tnavig.downloadChart(_mapKeyToDownload, _viewNameToDownload);
		    }
		};
	protected TrackListScreenNavigator _tnavig;
	protected Vector _results;
	
	public SearchResultsOverlayLayer (ActivityWithBuiltInDialogs activity, TrackListScreenNavigator tnavig) {
		_activity = activity;
		_tnavig = tnavig;
		_results = null;
		_rectBorderPaint = new Paint();
		_rectBorderPaint.setColor(BORDER_LINE_COLOR);
		_rectBorderPaint.setStyle(Paint.Style.STROKE);
		_rectBorderPaint.setStrokeWidth(WIDTH_BORDER_LINE);
		_rectBorderPaint.setAntiAlias(true);
		_rectFillPaint = new Paint();
		_rectFillPaint.setColor(BORDER_FILL_COLOR);
		_rectFillPaint.setStyle(Paint.Style.FILL);
		_rectFillPaint.setAntiAlias(true);
		_paint = new Paint();
		_paint.setFilterBitmap(true);
	}
	
	/**
	 * Keeps the caller's Vector reference rather than a copy, so both sides see later changes to
	 * it, including clear emptying it.
	 */
	protected void setSearchResults(Vector results) {
		_results = results;
	}
	
	protected Vector getSearchResults() {
		return _results;
	}
	
	@Override
	public void drawLayer(MapDrawContext mdc) {
		// Draw the map key rectangles
		if (_results != null) {
			Canvas g = mdc.getCanvas();
			CanvasPoint center = mdc.getMapCenterMerc();
			int centerX = center.X;
			int centerY = center.Y;
			int screentlx = mdc.screentlx, screently = mdc.screently, screenbrx = mdc.screenbrx, screenbry = mdc.screenbry;
			int screencenterX = (screentlx+screenbrx)/2;
			int screencenterY = (screently+screenbry)/2;
			int currZoom = mdc.getZoomLevel();
			// Zoom at which polygon and centroid coordinates are expressed; at this zoom the shift
			// below is zero and coordinates pass through unchanged.
			int poiZoom = 17;
			
			// Each zoom step doubles Mercator pixel coordinates, so the zoom difference becomes a
			// shift. At zoom 15 the amount is -2, turned into a right shift by 2, so 40000 becomes
			// 10000. At zoom 18 it is a left shift by 1, so 40000 becomes 80000.
			int shiftAmount = (currZoom - poiZoom); boolean leftShift = true;
			if (shiftAmount < 0) {
				shiftAmount = (- shiftAmount); leftShift = (false);
			}
			
			// The first pass draws every polygon, and the icons follow in a second pass so no
			// polygon fill covers a marker; results without a polygon are skipped in both passes.
			for (Enumeration iter = _results.elements(); iter.hasMoreElements(); ) {
		        SearchResult sr = (SearchResult)iter.nextElement();
		        Polygon polygon = sr.getPolygon();
		        boolean hasCoords = (polygon != null);
		        if (hasCoords) {
			        IntVector  mercxarray = polygon.getMercxArray();
			        IntVector  mercyarray = polygon.getMercyArray();
			        
			        Path path = new Path();
			        path.reset();
			        int sz = mercxarray.size();
			        for (int i = 0; i < sz; i++) {
			        	int mercx = mercxarray.elementAt(i);
			        	if (leftShift) mercx = mercx << shiftAmount; else mercx = mercx >> shiftAmount;
			        	// Moves from map to screen pixels around the map center: with screen x
			        	// running 0..480 the center is 240, so mercx 10100 with centerX 10000
			        	// lands at relX 340.
			        	int relX = (mercx - centerX + screencenterX);
			        	int mercy = mercyarray.elementAt(i);
			        	if (leftShift) mercy = mercy << shiftAmount; else mercy = mercy >> shiftAmount;
			            int relY = (mercy - centerY + screencenterY);
				        if (i == 0) {
				        	path.moveTo(relX, relY);
				        }
				        else {
				        	path.lineTo(relX, relY);
				        }
			        }
			        // The fill goes down first so the border stroke stays visible on top of it.
			        g.drawPath(path, _rectFillPaint);
					// Draw the lines holding the map key
					g.drawPath(path, _rectBorderPaint);
		        }
			}
			
			for (Enumeration iter = _results.elements(); iter.hasMoreElements(); ) {
		        SearchResult sr = (SearchResult)iter.nextElement();
		        Polygon polygon = sr.getPolygon();
		        boolean hasCoords = (polygon != null);
		        if (hasCoords) {
			        int mercxcenter = polygon.getCentroidX();
		        	if (leftShift) mercxcenter = mercxcenter << shiftAmount; else mercxcenter = mercxcenter >> shiftAmount;
			        int cx = (mercxcenter - centerX + screencenterX);
			        
			        int mercycenter = polygon.getCentroidY();
			        if (leftShift) mercycenter = mercycenter << shiftAmount; else mercycenter = mercycenter >> shiftAmount;
			        int cy = (mercycenter - centerY + screencenterY);
			        
					drawIcon(g, cx, cy);
		        }
			}
		}
	}

	@Override
	public boolean handleTap(MapDrawContext mdc, int xclick, int yclick) {
		if (_results != null) {
			CanvasPoint center = mdc.getMapCenterMerc();
			int centerX = center.X;
			int centerY = center.Y;
			int screentlx = mdc.screentlx, screently = mdc.screently, screenbrx = mdc.screenbrx, screenbry = mdc.screenbry;
			int screencenterX = (screentlx+screenbrx)/2;
			int screencenterY = (screently+screenbry)/2;
			int currZoom = mdc.getZoomLevel();
			int poiZoom = 17;
			
			int shiftAmount = (currZoom - poiZoom); boolean leftShift = true;
			if (shiftAmount < 0) {
				shiftAmount = (- shiftAmount); leftShift = (false);
			}

			SearchResult clickedResult = null;
			for (Enumeration iter = _results.elements(); iter.hasMoreElements(); ) {
		        SearchResult sr = (SearchResult)iter.nextElement();
		        Polygon polygon = sr.getPolygon();
		        boolean hasCoords = (polygon != null);
		        if (!hasCoords) continue;
		        
		        int mercxcenter = polygon.getCentroidX();
		        if (leftShift) mercxcenter = mercxcenter << shiftAmount; else mercxcenter = mercxcenter >> shiftAmount;
		        int cx = (mercxcenter - centerX + screencenterX);

		        int mercycenter = polygon.getCentroidY();
		        if (leftShift) mercycenter = mercycenter << shiftAmount; else mercycenter = mercycenter >> shiftAmount;
			    int cy = (mercycenter - centerY + screencenterY);
				
				// The box is 40 by 40, starting 20 pixels left of and 40 pixels above the
				// centroid, which covers the icon that drawIcon places with its bottom center on
				// (cx, cy).
				boolean atCenter = MathUtil.getPointInRectangle((cx - HALF_RECT_WIDTH_FOR_TAP_DETECT), (cy - RECT_WIDTH_FOR_TAP_DETECT), RECT_WIDTH_FOR_TAP_DETECT, RECT_WIDTH_FOR_TAP_DETECT, 
						                                        xclick, yclick);
				if (atCenter) {
					clickedResult = sr;
					break;
				}
			}
			if (clickedResult != null) {
	        	_mapKeyToDownload = clickedResult.getMapKey();
				String viewName = clickedResult.getViewName();
		        _viewNameToDownload = viewName;
		        _tnavig.downloadChart(_mapKeyToDownload, _viewNameToDownload);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Loads the icon once and caches it; if loading returns null the cache stays empty and the
	 * next call tries again.
	 */
	private Bitmap getCenterIconBitmap() {
		if (_iconBitmap == null) {
			_iconBitmap = LocationIconUtil.getIconBitmap(_activity, 0);
			if (_iconBitmap != null) { 
				_iconWidth = _iconBitmap.getWidth();
				_iconHeight = _iconBitmap.getHeight(); 
			}
		}
		return _iconBitmap;
	}	
	

    private void drawIcon (Canvas g, int cx, int cy) {
		final Bitmap mylocBitmap = getCenterIconBitmap();
		if (mylocBitmap != null) {
			// Anchors the icon by its bottom center at the centroid: a 32 by 48 icon at (100, 200)
			// is drawn with its top-left corner at (84, 152).
			int cydraw = (cy - _iconHeight);
			int cxdraw = (cx - _iconWidth/2);
			g.drawBitmap(mylocBitmap, cxdraw, cydraw, _paint);
		}
	}

	@Override
	public void clear() {
		// Empties the shared Vector rather than dropping it, so _results stays non-null but draws
		// and hits nothing.
		if (_results != null) {
			_results.removeAllElements();
		}
	}		
}
