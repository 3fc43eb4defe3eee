/*
 * Receives each tile result from BitmapFromFile, then one final completion call.
 */
package milator.map;

import android.graphics.Bitmap;

public interface BitmapFromFileListener
{
    public void bitmapLoaded(final Bitmap bmp, final String relativeFileUrl, final boolean err, final String errStr);
    
    public void allBitmapsLoaded();
}
