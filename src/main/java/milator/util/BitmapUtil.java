/*
 * Static Android bitmap helpers. They fill transparent pixels of an image file from another bitmap
 * and save the result, enlarge a half-size region by two, lay one bitmap over a copy of another,
 * and draw solid, tiled-pattern or single-line images. The file merge goes through
 * mergeBitmapToFile, which loads and copies the target, calls mergeBitmap, and calls
 * writeBitmapToFile only when a pixel changed. A scale matrix and a filtering Paint are each
 * created on first use, kept in static fields and reused by every later call.
 */
package milator.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import milator.map.BitmapFromFile;

public class BitmapUtil {
    private static final int TRANSPARENT_ALPHA =0x00000000;

    /**
     * Copies a src pixel into target only where the target alpha is 0 and the src alpha is not.
     * For example, target 0x00FFFFFF under src 0x80FF0000 becomes 0x80FF0000, while a target alpha
     * of 1 keeps its pixel. Bitmaps of different size are left alone and give false. Any failure,
     * such as an immutable target, is rethrown as IOException.
     */
    private static boolean mergeBitmap(Bitmap target, Bitmap src) throws IOException {
        try {
        boolean somethingMerged = false;
        int htarget = target.getHeight();
        int wtarget = target.getWidth();
        
        int hsrc = src.getHeight();
        int wsrc = src.getWidth();
        
        if (htarget == hsrc && wtarget == wsrc){
            int []rgbaTarget = new int[wtarget];
            int []rgbaSrc = new int[wsrc];
            // Works one row at a time, so only two width-sized buffers are held, and writes back
            // only the rows where some pixel changed.
            for (int i = 0; i < htarget; i++){
                // get the rgba from the target 
                target.getPixels(rgbaTarget, 0, wtarget, 0, i, wtarget, 1);
                // get the rgba from the src
                src.getPixels(rgbaSrc, 0, wsrc, 0, i, wsrc, 1);
                
                boolean byteChanged = false;
                for (int j = 0; j < wtarget; j++){
                    int alphaTarget = rgbaTarget[j];
                    int srcArgb = rgbaSrc[j];
                    
                    // The mask keeps the top byte in 0..255 by dropping the sign bits that >>
                    // copies in when alpha is 128 or more.
                    alphaTarget = (alphaTarget >> 24)&0xFF;
                    // now check the second pixel, taken from the srcBitmap
                    int alphaSrc = (srcArgb >> 24)&0xFF;
                    // if the target bitmap is completely transparent
                    // and the current pixel in the srcBitmap is partially transparent
                    // or fully opaque, then its color will override
                    // the transparent pixel in target bitmap
                    if (alphaTarget==0 && alphaSrc!=0){
                        rgbaTarget[j] = rgbaSrc[j];
                        byteChanged = true;
                    }
                }
                if (byteChanged){ 
                    target.setPixels(rgbaTarget, 0, wtarget, 0, i, wtarget, 1);
                    somethingMerged = true;
                }
            } 
        }
        return somethingMerged;
        } catch (Exception ex){
            throw new IOException(ex.toString());
        }

    }

    public static void mergeBitmapToFile(String targetFileUrl, Bitmap src) throws IOException{
        try {

        Bitmap targetFromFile = BitmapFromFile.createBitmapFromFile(targetFileUrl);
        // A mutable copy is required because mergeBitmap writes into it with setPixels.
        Bitmap target =  targetFromFile.copy(Bitmap.Config.ARGB_8888,true);
        boolean somethingMerged = mergeBitmap(target, src);
        if (somethingMerged){
            writeBitmapToFile(target, targetFileUrl);
        }
        }catch (IOException ex){
            throw ex;
        }catch (Exception ign){
            throw new IOException(ign.toString());
        }
    }


    /**
     * Encodes target as PNG, replacing the file's contents; PNG is lossless, so the quality of 50
     * has no effect. Returns false if opening or compressing fails, and the stream is always
     * closed with close errors ignored.
     */
    private static boolean writeBitmapToFile(Bitmap target, String targetFileUrl){
        FileOutputStream fout = null;
        boolean compressSucc = false;
        try{
            File targetFile = new File(targetFileUrl);
            fout = new FileOutputStream(targetFile);
            compressSucc = target.compress(Bitmap.CompressFormat.PNG, 50, fout);

        }catch (Exception e) {
            return compressSucc;
        }
        finally{
            try {
                if (fout != null)
                    fout.close();
            } 
            catch (IOException e) {}
        }	

        return compressSucc;
    }

    /**
     * Merges one fixed-path image into another and swallows every exception, so a failure leaves
     * no trace.
     */
    public static void testBitmapMerge(){
        try{

            String targetFileUrl = "/sdcard/left.png";
            String sourceFileUrl = "/sdcard/right.png";



            Bitmap src =BitmapFromFile.createBitmapFromFile(sourceFileUrl);
            BitmapUtil.mergeBitmapToFile(targetFileUrl, src);
        }catch (Exception ign){}
    }

    private static Matrix s_scaleMatrix = null;

    /**
     * The one instance is shared by every scaleTwiceWithCopy call, so it must not be changed after
     * creation.
     */
    private static Matrix getScaleTwiceMatrix(){

        if (s_scaleMatrix == null){
            s_scaleMatrix = new Matrix();
            s_scaleMatrix.setScale(2.0f, 2.0f);
        }
        return s_scaleMatrix;

    }

    // scales the half-size region starting at (srcLeft, srcTop) up by a factor of two
    public static Bitmap scaleTwiceWithCopy(Bitmap origbmp, int srcLeft, int srcTop){
        // Takes a region of half the width and height (odd sizes round down) and scales it by 2
        // with filtering. For example, a 200x100 bitmap with srcLeft 50 and srcTop 0 gives columns
        // 50..149 of rows 0..49, enlarged to 200x100. If the region runs past the bitmap, for
        // instance srcLeft above 100 here, the exception is swallowed and null is returned.
        Bitmap bitmap =null;
        try{
            int bmpWidth = origbmp.getWidth();
            int bmpHeight = origbmp.getHeight();

            int halfWidth = bmpWidth >> 1;
            int halfHeight = bmpHeight >> 1;

            Matrix matrix = getScaleTwiceMatrix();
            bitmap = Bitmap.createBitmap(origbmp, srcLeft, srcTop, halfWidth, halfHeight, matrix, true);
        }catch(Exception e){}
        return bitmap;
    }


    private static Paint _paint = null;
    private static Paint getDrawPaint(){
        if (_paint == null){
            _paint = new Paint();
            _paint.setFilterBitmap(true);
        }
        return _paint;
    }
    /**
     * Returns a new mutable copy of l1 with l2 alpha-blended over it at the origin; l1 is not
     * changed, and any part of l2 beyond l1's size is clipped.
     */
    public static Bitmap compositeBitmaps(Bitmap l1, Bitmap l2){
        Bitmap.Config l1config = l1.getConfig();
        Bitmap l1copy = l1.copy(l1config, true);
        Canvas canvas = new Canvas(l1copy);
        Paint paint = getDrawPaint();
        canvas.drawBitmap(l2, 0, 0, paint);
        return l1copy;
    }


    /**
     * A new ARGB_8888 bitmap starts fully transparent. The optional colour fill goes down first,
     * then the pattern, tiled from the top-left, is drawn over it, so transparent pattern pixels
     * let the colour show through.
     */
    public static Bitmap createImage(int width, int height, boolean hasColor, int color, Bitmap patternImage) {

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        if (hasColor){
            Paint paint = new Paint();
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, width, height, paint);
        }

        if (patternImage != null){
            BitmapShader fillBMPshader = new BitmapShader(patternImage, 
                    Shader.TileMode.REPEAT, 
                    Shader.TileMode.REPEAT);
            Paint fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setShader(fillBMPshader);
            canvas.drawRect(0, 0, width, height, fillPaint);
        }
        return bitmap;
    }

    /**
     * Fills the background, then strokes one horizontal line through the vertical middle, ending
     * at the last pixel column. Integer division places the line on row 2 when height is 5, and
     * the stroke is centred on that row. With hasDashes, a dash of dashLen and a gap of dashGap
     * repeat from x 0.
     */
    public static Bitmap imageForLine(int bgcolor, int width, int height, int linecolor, float lineWidth, boolean hasDashes, float dashLen, float dashGap) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setColor(bgcolor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, width, height, paint);

        Paint linepaint = new Paint();

        linepaint.setColor(linecolor);
        linepaint.setStyle(Paint.Style.STROKE);

        linepaint.setAntiAlias(true);
        linepaint.setStrokeWidth(lineWidth);

        if (hasDashes){

            DashPathEffect dpe = new DashPathEffect(new float[] {dashLen, dashGap}, 0);
            linepaint.setPathEffect(dpe);

        }
        float startx = 0;
        float starty = height / 2;
        float endx   = width - 1;
        float endy   = starty;

        canvas.drawLine(startx, starty, endx, endy, linepaint); 
        return bitmap;
    }
}
