package milator.map;

import android.graphics.Bitmap;

/**
 * Receives each tile (bitmap may be null) with its relative path, then one final allBitmapsLoaded
 * call.
 */
public interface BitmapFromFileListener
{
    public void bitmapLoaded(final Bitmap p0, final String p1, final boolean p2, final String p3);
    
    public void allBitmapsLoaded();
}
