/*
 * Draws a map-center marker: a thin black circle at the view's center with four short lines
 * crossing it on the horizontal and vertical axes. Sizes are given in base units, multiplied by
 * the device density scale factor on first use, and then cached, with -1 meaning not yet computed.
 * In the longer mode the outer ends of the lines reach much farther out, while the inner ends stay
 * the same.
 */
package milator.mbglintf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import milator.storage.DeviceContext;

class CrossHairView extends View {
    private static final int CURRENT_LOC_CIRCLE_RADIUS = 7;
    private static final int MAP_CENTER_CIRCLE_RADIYS = 5;
    
    private static final int LINE_DELTA = 2;
    public static final int OUTER_LONGER_DELTA = 40;
    
    private int _centerCircleRadius;
    private int _inwardsDelta;
    private int _outwardsLongerDelta;
    
    private Paint _thinBoundaryPaint;
    private boolean _longerCrossHairs;
    
    CrossHairView(Context context) {
        super(context);

        _centerCircleRadius = -1;
        _inwardsDelta = -1;
        _outwardsLongerDelta = -1;
        _thinBoundaryPaint = new Paint();
        _thinBoundaryPaint.setColor(Color.BLACK);
        _thinBoundaryPaint.setStyle(Paint.Style.STROKE);
        // Stroke width scales with density, so at factor 2 the lines are 2 pixels wide.
        _thinBoundaryPaint.setStrokeWidth(1 * DeviceContext.getDensityScaleFactor());
        _thinBoundaryPaint.setAntiAlias(true);
        
        _longerCrossHairs = false;
    }
    
    void setLongerCrossHairs(boolean val){
        _longerCrossHairs = val;
    }
    
    private int getCenterCircleRadius(){
        if (-1 == _centerCircleRadius){
            _centerCircleRadius = (int)(MAP_CENTER_CIRCLE_RADIYS * DeviceContext.getDensityScaleFactor());
        }
        
        return _centerCircleRadius;
    }

    private int getInwardsDelta(){
        if (-1 == _inwardsDelta){
            _inwardsDelta = (int)(LINE_DELTA * DeviceContext.getDensityScaleFactor());
        }
        
        return _inwardsDelta;
    }
    
    /**
     * Without the longer mode, lines extend past the circle by the same amount they reach inside
     * it.
     */
    private int getOutwardsDelta(boolean longer){
        int delta;
        if (longer == false){
            delta = getInwardsDelta();
        } else {
            if (_outwardsLongerDelta == -1){
                _outwardsLongerDelta = (int)(OUTER_LONGER_DELTA * DeviceContext.getDensityScaleFactor());
            }
            delta = _outwardsLongerDelta;
        }
        return delta;
    }
    
    /**
     * Each line starts inwardsDelta inside the circle and ends outwardsDelta outside it. At
     * density 2 with radius 10 and both deltas 4, the right line runs from cx+6 to cx+14; in
     * longer mode outwardsDelta is 80, so it runs to cx+90.
     */
    private void drawCircleWithDashes(Canvas canvas, int cx, int cy, int radius, int inwardsDelta, int outwardsDelta){
        // Draw the cross-hairs to mark the center
        canvas.drawCircle(cx, cy, radius, _thinBoundaryPaint);
        int x1 = cx + radius - inwardsDelta;
        int x2 = cx + radius + outwardsDelta ;
        canvas.drawLine(x1, cy, x2, cy, _thinBoundaryPaint);

        x1 =  cx - radius - outwardsDelta;
        x2 = cx - radius + inwardsDelta;
        canvas.drawLine(x1, cy, x2, cy, _thinBoundaryPaint);

        int y1 = cy - radius - outwardsDelta;
        int y2 = cy - radius + inwardsDelta;
        canvas.drawLine(cx, y1, cx, y2, _thinBoundaryPaint);

        y1 = cy + radius - inwardsDelta;
        y2 = cy + radius + outwardsDelta ;
        canvas.drawLine(cx, y1, cx, y2, _thinBoundaryPaint);
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        // The center is taken from the view's own size on each draw, so it follows any resize.
        int cx = getWidth()/2;
        int cy = getHeight()/2;
        
        int radius = getCenterCircleRadius();
        int inwardsDelta = getInwardsDelta();
        int outwardsDelta = getOutwardsDelta(_longerCrossHairs);
        
        drawCircleWithDashes(canvas, cx, cy, radius, inwardsDelta, outwardsDelta);
    }
}
