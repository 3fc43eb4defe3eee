/*
 * Keeps decoded tile bitmaps in memory under their relative file names, in one lazily created
 * shared instance whose limits are set from the tile count on the first request. Entries leave in
 * insertion order, not by recency, because getBitmap never reorders _listNames. _nameToBitmap and
 * _listNames must always hold the same names. addBitmap and getBitmap are synchronized on the
 * instance.
 */
package milator.map;

import android.graphics.Bitmap;

import java.util.Hashtable;
import java.util.Vector;

class BitmapCache
{
    static int MAX_CACHE_SIZE_REGULAR;
    static int MAX_CACHE_SIZE_LARGE;
    static int MAX_CACHE_SIZE;
    private static int TILE_WINDOW;
    
    private Hashtable _nameToBitmap;
    private Vector _listNames;
    private static BitmapCache _singleton;
    
    static {
        // Every limit is 18 until getInstance first runs and recomputes them.
        BitmapCache.TILE_WINDOW = 6;
        BitmapCache.MAX_CACHE_SIZE = 18;
        BitmapCache.MAX_CACHE_SIZE_REGULAR = 18;
        BitmapCache.MAX_CACHE_SIZE_LARGE = 18;
        BitmapCache._singleton = null;
    }
    
    private BitmapCache() {
        _nameToBitmap = new Hashtable();
        _listNames = new Vector();
    }
    
    static boolean needLargeCacheSize() {
    	return false;
    }
    
    public static BitmapCache getInstance() {
        if (BitmapCache._singleton == null) {
            BitmapCache._singleton = new BitmapCache();
            // Example with 12 tiles: regular is min(24, 28) = 24 and large is min(48, 40) = 40.
            // The +16 caps only take effect above 16 tiles for regular and above 8 tiles for
            // large.
            int numTiles = TileNumAndPriorityHelper.getNumTiles(true);
            BitmapCache.MAX_CACHE_SIZE_REGULAR = 2  * numTiles;
            BitmapCache.MAX_CACHE_SIZE_REGULAR = Math.min(BitmapCache.MAX_CACHE_SIZE_REGULAR, numTiles + 16);
            
            // The large cache is sized for twice the number of tiles
            BitmapCache.MAX_CACHE_SIZE_LARGE = numTiles * 4;
            BitmapCache.MAX_CACHE_SIZE_LARGE = Math.min(BitmapCache.MAX_CACHE_SIZE_LARGE, 2 * numTiles + 16);
            
            // needLargeCacheSize returns false, so MAX_CACHE_SIZE takes the regular value.
            if (needLargeCacheSize()) {
                BitmapCache.MAX_CACHE_SIZE = BitmapCache.MAX_CACHE_SIZE_LARGE;
            }
            else {
                BitmapCache.MAX_CACHE_SIZE = BitmapCache.MAX_CACHE_SIZE_REGULAR;
            }
        }
        return BitmapCache._singleton;
    }
    
    private void clearMemCache() {
        int neededCacheSize;
        if (needLargeCacheSize()) {
            neededCacheSize = BitmapCache.MAX_CACHE_SIZE_LARGE;
        }
        else {
            neededCacheSize = BitmapCache.MAX_CACHE_SIZE_REGULAR;
        }
        
        final int currentCacheSize = BitmapCache.MAX_CACHE_SIZE;
        // If the needed limit is larger, MAX_CACHE_SIZE is only raised and nothing is evicted.
        // Otherwise, with current and needed both 24, the single oldest name leaves both
        // collections; with current 30 and needed 24, seven names leave.
        if (currentCacheSize < neededCacheSize) {
            BitmapCache.MAX_CACHE_SIZE = neededCacheSize;
        }
        else {
            // Evict the oldest entries, making room for one more
            final int cacheSizeToReduce = currentCacheSize - neededCacheSize;
            BitmapCache.MAX_CACHE_SIZE = neededCacheSize;
            for (int numToClear = 1 + cacheSizeToReduce, i = 0; i < numToClear; ++i) {
                final String tilename = (String)this._listNames.firstElement();
                this._listNames.removeElementAt(0);
                this._nameToBitmap.remove(tilename);
            }
        }
    }
    
    public synchronized void addBitmap(final String fileName, final Bitmap bmap) {
        // The limit is checked before the duplicate test, so re-adding a cached name at full
        // capacity still evicts an entry. An existing name keeps its first bitmap and its queue
        // position.
        if (this._nameToBitmap.size() >= BitmapCache.MAX_CACHE_SIZE) {
            this.clearMemCache();
        }
        
        boolean alreadyExists = this._nameToBitmap.containsKey(fileName);
        if (!alreadyExists) {
            this._listNames.addElement(fileName);
            this._nameToBitmap.put(fileName, bmap);
        }
    }
    
    public synchronized Bitmap getBitmap(final String fileName) {
        // Returns null for names never added or already evicted; a lookup does not change eviction
        // order.
        return (Bitmap)this._nameToBitmap.get(fileName);
    }
}
