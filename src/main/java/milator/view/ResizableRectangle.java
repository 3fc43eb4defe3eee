/*
 * Draws a translucent rectangle of a set pixel size centred in the view, with a stroked border and
 * a filled circle on each of its four corners, and lets the user resize it by dragging a corner.
 * Every draw recomputes the corner centres from the current view size and the stored width and
 * height, so the rectangle stays centred. A touch down near a corner records that corner and the
 * touch point. Each later move adds the touch offset to the width and height, with signs chosen by
 * the corner, and a touch up releases the corner.
 */
package milator.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import milator.storage.DeviceContext;
import milator.util.MathUtil;

class ResizableRectangle extends View {
	private static final int WIDTH_BORDER_LINE = 3;
	private static final int INSET_PADDING = 10;
	private static final int RADIUS_CORNER_BUTTON = 8;
	
	 // color constants
    //////////////////////////////////////////////////////////////////////
    
	
	private Context 	_context;
	private Paint       _borderPaint;
    private Paint 		_rectFillPaint;
    private Paint       _circlePaint;
    
    private int        _width;
    private int        _height;
    
	
    
    /**
     * Corner indices run clockwise from the top-left; corner i keeps its centre at
     * _circlecenters[2i] and [2i+1], which is why the code shifts the index left by one.
     */
    private static final int TOP_LEFT_CORNER       = 0;
	private static final int TOP_RIGHT_CORNER      = 1;
	private static final int BOTTOM_RIGHT_CORNER   = 2;
	private static final int BOTTOM_LEFT_CORNER    = 3;
	private static final int UNKNOWN_CORNER        = -1;
	
	
	
	private static final int BORDER_LINE_COLOR     =  0xFF00FFFF;
    private static final int BORDER_FILL_COLOR     =  0x32707070; 
    private static final int CORNER_BUTTON_COLOR   =  0xFFFFA500;
    private static final int CORNER_BUTTON_COLOR_WHEN_TAPPED 
                                                   =  0xFF2DFB04;
	    
	
   
	// centres of the corner buttons, as x/y pairs indexed by corner.
	//
    ///////////////////////////////////////////////////////////////////
	int[] _circlecenters = new int[8];
	
	
	// points on the screen that were last touched etc.
    ///////////////////////////////////////////////////////////////////
    private int _radiusCornerButton = -1;
    
    /**
     * Last handled touch point and the grabbed corner index; -1 in all three means no corner is
     * being dragged.
     */
    private int _lastx = -1;
    private int _lasty = -1;
    private int _lastType = -1;
    
    
    
    
    
	
	public ResizableRectangle(Context ctx, int width, int height) {
		super(ctx);
		_context = ctx;
		_width = width;
		_height = height;
		
		_borderPaint = new Paint();
		_borderPaint.setColor(BORDER_LINE_COLOR);
		_borderPaint.setStyle(Paint.Style.STROKE);
		_borderPaint.setStrokeWidth(WIDTH_BORDER_LINE);
		_borderPaint.setAntiAlias(true);
		
		
		_rectFillPaint = new Paint();
		_rectFillPaint.setColor(BORDER_FILL_COLOR);
		_rectFillPaint.setStyle(Paint.Style.FILL);
		_rectFillPaint.setAntiAlias(true);
		
		_circlePaint = new Paint();
		_circlePaint.setColor(CORNER_BUTTON_COLOR);
		_circlePaint.setAntiAlias(true);
		_circlePaint.setStyle(Paint.Style.FILL);
		
	}
	
	/**
	 * Stores the new size without calling invalidate, so the old rectangle stays on screen until
	 * the next draw.
	 */
	public void setWidthHeight(int width, int height) {
		_width = width;
		_height = height;
	}
	
    
    /**
     * Writes left, top, right and bottom into res[0..3], so res needs at least four slots.
     * Example: a 400x300 view with a 200x100 rectangle gives centre (200,150) and res = {100, 100,
     * 300, 200}; with an odd width, integer halving puts the extra pixel on the right.
     */
    public void getBoundingPixelCoordinates(int[] res) {
    	int viewWidth = this.getWidth();
    	int viewHeight= this.getHeight();
    	
    	int cxview = viewWidth/2;
    	int cyview = viewHeight/2;
    	
    	int tx = cxview - _width/2;
    	int ty = cyview - _height/2;
    	int bx = tx + _width;
    	int by = ty + _height;
    	
    	res[0] = tx;
    	res[1] = ty;
    	res[2] = bx;
    	res[3] = by;
    	
    }
    
    /**
     * Same edge computation as getBoundingPixelCoordinates, but the right and bottom centres sit
     * at bx - 1 and by - 1. In the 400x300 example the corners are (100,100), (299,100), (299,199)
     * and (100,199).
     */
    private void fillCircleCenters() {
    	int viewWidth = this.getWidth();
    	int viewHeight= this.getHeight();
    	
    	int cxview = viewWidth/2;
    	int cyview = viewHeight/2;
    	
    	int tx = cxview - _width/2;
    	int ty = cyview - _height/2;
    	int bx = tx + _width;
    	int by = ty + _height;
    	

    	_circlecenters[TOP_LEFT_CORNER << 1]       = tx;
    	_circlecenters[(TOP_LEFT_CORNER << 1) + 1] = ty;
    	_circlecenters[TOP_RIGHT_CORNER << 1]      = bx - 1;
    	_circlecenters[(TOP_RIGHT_CORNER << 1) + 1]= ty;
    	_circlecenters[BOTTOM_RIGHT_CORNER << 1]      = bx - 1;
    	_circlecenters[(BOTTOM_RIGHT_CORNER << 1) + 1]= by - 1;
    	_circlecenters[BOTTOM_LEFT_CORNER << 1]       = tx;
    	_circlecenters[(BOTTOM_LEFT_CORNER << 1) + 1] = by - 1;
    	
    	
    	
    }
    
    /**
     * Computes the density-scaled radius on first use and caches it, so at a scale of 1.5 the
     * radius is 12 pixels from then on.
     */
    private int getRadiusCornerButton() {
    	if (_radiusCornerButton == UNKNOWN_CORNER) {
    		_radiusCornerButton = 
    			(int)(DeviceContext.getDensityScaleFactor() * RADIUS_CORNER_BUTTON);
    	}
    	return _radiusCornerButton;
    }
    
    @Override
	public void onDraw(Canvas canvas) {
		// Centres are refreshed first because the view or rectangle size may have changed, and the
		// touch hit test reads these same centres.
		fillCircleCenters();

		int tx = _circlecenters[(TOP_LEFT_CORNER << 1)];
		int ty = _circlecenters[(TOP_LEFT_CORNER << 1) +1];
		int bx = _circlecenters[(BOTTOM_RIGHT_CORNER << 1)];
		int by = _circlecenters[(BOTTOM_RIGHT_CORNER << 1) + 1];

		canvas.drawRect(tx, ty, bx, by, _rectFillPaint);

		canvas.drawRect(tx, ty, bx, by, _borderPaint);

		int numCorners = _circlecenters.length / 2;

		for (int i = 0; i < numCorners; i++) {
			int xcoord = _circlecenters[i << 1];
			int ycoord = _circlecenters[(i << 1) + 1];
			int radiusCornerButton = getRadiusCornerButton();

			// The dragged corner gets the tapped colour; the colour is set for every corner
			// because one Paint serves all four.
			if (i == _lastType) {
				int diameter = (radiusCornerButton << 1);

				_circlePaint.setColor(CORNER_BUTTON_COLOR_WHEN_TAPPED);
			} else {
				_circlePaint.setColor(CORNER_BUTTON_COLOR);
			}

			canvas.drawCircle(xcoord, ycoord, radiusCornerButton,
					_circlePaint);
		
		}
	}	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each case returns true only after its helper reports it handled the event and a redraw
        // is queued, otherwise it falls through to false. Returning false for ACTION_DOWN tells
        // Android this view does not want the rest of that gesture.
        boolean consumed = true;
        boolean consumedAndRequestedRedraw = false;
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                consumedAndRequestedRedraw = touch_start(x,y);
                if (consumedAndRequestedRedraw) {
                    invalidate();
                    return consumed;
                }
                break;
            case MotionEvent.ACTION_UP:
                consumedAndRequestedRedraw = touch_up(x,y);
                if (consumedAndRequestedRedraw) {
                    invalidate();
                    return consumed;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                consumedAndRequestedRedraw = 
                    touch_move(x,y);
                if (consumedAndRequestedRedraw) {
                    invalidate();
                    return consumed;
                }
                break;

        }
        return false;
    }

    private void setAllUnknown() {
        _lastx    = -1;
        _lasty    = -1;
        _lastType = -1;
    }

    // if all unknown, set positions etc.
    //////////////////////////////////////////////////////////////////////
    private boolean setLocationIfUnknown(int x, int y) {
        // Corners are tested in index order and the first hit wins, so when a small rectangle
        // makes the boxes overlap, top-left beats the others. Each box starts 20 pixels above and
        // left of a corner centre with extent 40 by 40, so a touch within about 20 pixels counts.
        boolean foundMatch = false;
        int numCorners = _circlecenters.length/2;
        for (int i = 0; i < numCorners; ++i) {
            int xcoord = _circlecenters[(i << 1)];
            int ycoord = _circlecenters[(i << 1) + 1];
            int HALF_RECT_WIDTH_FOR_TOUCH = 20;
            boolean touched = MathUtil.getPointInRectangle(xcoord - HALF_RECT_WIDTH_FOR_TOUCH,
                                                           ycoord - HALF_RECT_WIDTH_FOR_TOUCH,
                                                           40, 40,
                                                           x,y);
            if (touched) {
                // remember the touched corner and the touch point.
                _lastx    = x;
                _lasty    = y;
                _lastType = i;
                foundMatch = true;
                break;
            }
        }
        return foundMatch;
    }

    // 
    // returns true if it handles the start.
    //
    //////////////////////////////////////////////////////////////////////
    private boolean touch_start(int x, int y) {
        setAllUnknown();
        boolean touchedACorner = setLocationIfUnknown(x, y);
        return (touchedACorner);
    }

    // returns true only if it consumes the event.
    // returns false if it does not consume the event.
    //
    //////////////////////////////////////////////////////////////////////
    private boolean touch_move(int x, int y) {
        boolean result = true;
        // With no corner held, a move can still pick one up when it passes over a corner box, and
        // it returns false until it does.
        if (_lastType == -1) {
            setAllUnknown();
            result = setLocationIfUnknown(x, y);
        } else {
            {
                int deltaX = x - _lastx;
                // Left corners flip the sign so dragging outward grows the width: moving the
                // top-left corner from x = 100 to x = 90 gives deltaX -10, flipped to +10. Because
                // the rectangle is re-centred, each side then moves by half of that.
                if (_lastType == TOP_LEFT_CORNER || _lastType == BOTTOM_LEFT_CORNER) {
                    deltaX = -deltaX;
                }
                _width += deltaX;
            }
            {
                int deltaY = y - _lasty;
                if (_lastType == TOP_LEFT_CORNER || _lastType == TOP_RIGHT_CORNER) {
                    deltaY = -deltaY;
                }
                _height += deltaY;
            }
            
            // Stores the point so the next move applies only its own offset, not the total since
            // the grab.
            _lastx    = x;
            _lasty    = y;
        }
        return result;
    }

    private boolean touch_up(int x, int y) {
        boolean result = false;

        // Returns true when a corner was held, so the redraw removes its highlight.
        if (_lastType != -1) {
            setAllUnknown();
            result = true;
        }
        return result;
    }
	
}
