/*
 * Serves tiles from drawable resources in a fixed package, caching each decoded bitmap in the
 * shared BitmapCache under its resource name. All other TileProvider operations are no-ops or
 * return fixed answers.
 */
package milator.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import milator.globalarea.TileIntervals;

public class TileProviderFromResource implements TileProvider 
{
    private static final String MAIN_PACKAGE_NAME = "com.example.android.helloactivity";
    Resources _resources;
    
    public TileProviderFromResource(Context context)
    {
        _resources = context.getResources();
    }
    /*
     * x,y are bitmap tile coordinates, not mercator coordinates
     */
    @Override
    public Bitmap fetchTile(int x, int y, int z, boolean unavailableTilesOk)
    {
        
        Bitmap bmp;
        // Resource name puts y before x; e.g. z=3, y=5, x=2 gives "a_3_5_2", which is also the
        // cache key.
        String fileName = "a_" +  z + "_" + y + "_" + x;
        BitmapCache bitmapCache = BitmapCache.getInstance();
        
        bmp = bitmapCache.getBitmap(fileName);
                                            
        if (bmp == null) {
            int resId = _resources.getIdentifier(fileName, "drawable", 
                    MAIN_PACKAGE_NAME);
            // getIdentifier returns 0 when no such drawable exists. The method then returns null
            // whatever unavailableTilesOk says.
            if (resId != 0) {
                bmp = BitmapFactory.decodeResource(_resources, resId);
                if (bmp != null) {
                    bitmapCache.addBitmap(fileName, bmp);
                }
            }
        }
            
        return bmp;
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public void purgeLoadQueue() {
        
    }

    @Override
    public void setTileProviderListener(TileProviderListener prov) {
        
    }

    @Override
    public Bitmap getMylocationBitmap() {
        return null;
    }

    @Override
    public boolean isCenterTileAvailableAtLowerZoom(MapDrawContext mdc) {
        return false;
    }
    
    @Override
    public void setTileIntervals(TileIntervals intervals) 
    {
        /*
         * No-op
         */
    }

}
