// Stand-in for the Mapbox GL map library's native side (its OpenGL renderer can't run here):
// only the arc image of a light sector is drawn, with Android's canvas.
package com.mapbox.mapboxgl.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class NativeMapView {

    /**
     * Draws the arc from start to end angle (degrees clockwise from north) in a square of twice the
     * radius: the outline colour under the arc colour.
     */
    public static Bitmap createBitmapForArcFromPbfData(int radius, int color, int outlineColor, float startAngle,
                                                       float endAngle, float outlineThickness, float arcThickness,
                                                       float sectorRadius, Context context) {
        if (radius <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(2 * radius, 2 * radius, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        float inset = arcThickness / 2 + outlineThickness;
        RectF oval = new RectF(inset, inset, 2 * radius - inset, 2 * radius - inset);
        float sweep = ((endAngle - startAngle) % 360 + 360) % 360;
        paint.setColor(outlineColor);
        paint.setStrokeWidth(arcThickness + 2 * outlineThickness);
        canvas.drawArc(oval, startAngle - 90, sweep, false, paint);
        paint.setColor(color);
        paint.setStrokeWidth(arcThickness);
        canvas.drawArc(oval, startAngle - 90, sweep, false, paint);
        return bitmap;
    }
}
