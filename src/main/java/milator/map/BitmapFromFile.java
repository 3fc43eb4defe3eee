/*
 * Loads map tile bitmaps on a background thread for x/y/zoom entries queued by other threads and
 * hands each result to a listener. Callers add entries through the synchronized PriorityQueue
 * while run drains it from the front. In disk mode, used when no NetworkTileUrl is given, a
 * missing tile is built by upscaling part of the tile one zoom level lower, and a partly
 * transparent tile can be drawn over that tile. In network mode, a tile that is not on disk is
 * downloaded and saved under the base directory. allBitmapsLoaded fires when the queue empties or
 * a load throws.
 */
package milator.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import milator.storage.TrackStorePreferences;
import milator.util.BitmapUtil;
import milator.util.Dbg;
import milator.util.FileUtil;
import milator.util.HttpUtil;

public class BitmapFromFile implements Runnable
{
    BitmapFromFileListener _listener;
    PriorityQueue _queue;
    /**
     * Directory prefix joined to relative paths with no separator added, so it must end with one,
     * as in base + "4/3/5.ext".
     */
    private String _baseDirectoryUrl;
    private NetworkTileUrl _networkTileUrl;
    /**
     * A sampled pixel with alpha (0 to 255) at or below this value counts as transparent.
     */
    private static final int FULLY_TRANSPARENT_PIXEL_THRESH = 45;
    
    /**
     * Ordered tile requests plus a map of their relative URLs, used to reject duplicates; both are
     * kept in step under the queue's lock.
     */
    private class PriorityQueue
    {
        Vector _pqFileUrls;
        Hashtable _filesToBeLoaded;
        
        public PriorityQueue() {
            _pqFileUrls = new Vector();
            _filesToBeLoaded = new Hashtable();
        }
        
        public synchronized void addToLoadQueue(final int x, final int y, final int zoom, boolean pushToFront) {
            int queueSize= _pqFileUrls.size();
            // A request for the back is dropped only when the queue length exactly equals
            // MAX_CACHE_SIZE. A request for the front is always taken.
            if ((pushToFront) || (queueSize != BitmapCache.MAX_CACHE_SIZE)) {
	            final String fileUrl = getRelativeFileUrl(x, y, zoom);
	            boolean alreadyExists = _filesToBeLoaded.containsKey(fileUrl);
	            // Duplicates are ignored before any purge, so pushing an already queued tile to
	            // the front neither moves it nor removes other zooms.
	            if (!alreadyExists) {
	                _filesToBeLoaded.put(fileUrl, fileUrl);
	                PqEntry pqEntry = new PqEntry(x, y, zoom);
	                if (pushToFront) {
	                    if (_pqFileUrls.size() > 0)
	                    	removeDifferentZoomUrls(zoom);
	                    _pqFileUrls.insertElementAt(pqEntry, 0);
	                }
	                else {
	                    _pqFileUrls.addElement(pqEntry);
	                }
                
	            }
            }
        }
        
        public synchronized void removeFromLoadQueue(final PqEntry pqEntry) throws IllegalStateException {
            // Vector.removeElement matches by PqEntry.equals, that is by coordinates, and removes
            // the first match.
            _pqFileUrls.removeElement((Object)pqEntry);
            final String fileUrl = pqEntry.getRelativeUrl();
            _filesToBeLoaded.remove(fileUrl);
        }
        
        public synchronized void removeAllEntries() {
            _pqFileUrls.removeAllElements();
            _filesToBeLoaded.clear();
        }
        
        private synchronized void printQueue() {
            System.out.println("QUEUE START");
            Enumeration iter = _pqFileUrls.elements();
            while (iter.hasMoreElements()) {
                String str = (String) iter.nextElement();
                System.out.println(str);
            }
            System.out.println("QUEUE END");
        }
        
        public synchronized PqEntry getHighestPriorityEntry() {
            // Peeks without removing, so the entry stays queued and deduplicated while it loads;
            // re-adding that tile meanwhile is ignored.
            if (_pqFileUrls.size() > 0) {
                return (PqEntry)_pqFileUrls.elementAt(0);
            }
            return null;
        }
        
        /**
         * Called only from the synchronized addToLoadQueue, so it runs under the queue's lock.
         */
        private void removeDifferentZoomUrls(int newZoom) {
        	int i = 0;
        	int sz = _pqFileUrls.size();
        	while (i < sz) {
        		PqEntry pqEntry = (PqEntry) _pqFileUrls.elementAt(i);
        		boolean candelete = false;
        		int thisZoom = pqEntry._z;
        		// Entries with zoom -1 or the new zoom are kept; all others are removed from both
        		// collections.
        		if (thisZoom != -1) {
        			if (thisZoom != newZoom) {
        				candelete = true;
        			}
        			else {
        				candelete = false;
        			}
        		}
        		
        		// After a removal, the index stays put and the size shrinks, so the element that
        		// shifted into slot i is checked next.
        		if (candelete) {
        			_pqFileUrls.removeElementAt(i);
        			final String fileUrl = pqEntry.getRelativeUrl();
        			_filesToBeLoaded.remove(fileUrl);
        			sz--;
        		}
        		else {
        			i++;
        		}
        	}
        }
    }
    
    /**
     * Tile coordinates; equality compares all three, and the hash comes from the relative URL, so
     * equal entries hash alike.
     */
    private class PqEntry
    {
        public int _x;
        int _y;
        int _z;
        
        public PqEntry(int x, int y, int zoom) {
            _x = x;
            _y = y;
            _z = zoom;
        }
        
        public boolean equals(Object obj) {
            boolean equal = false;
            if ((obj == null) || (!(obj instanceof PqEntry))) {
            }
            else {
                PqEntry other = (PqEntry)obj;
                if ((other._x == _x) && (other._y == _y) && (other._z == _z)){
                    equal = true;
                }
            }
            return equal;
        }
        
        public String getRelativeUrl() {
            return BitmapFromFile.getRelativeFileUrl(_x, _y, _z);
        }
        
        public int hashCode() {
            final String relativeUrl = getRelativeUrl();
            return relativeUrl.hashCode();
        }
    }
    
    public BitmapFromFile(final BitmapFromFileListener listener, final String baseDirUrl, final NetworkTileUrl networkTileUrl) {
        _listener = listener;
        _baseDirectoryUrl = baseDirUrl;
        _queue = new PriorityQueue();
        _networkTileUrl = networkTileUrl;
    }
    
    public void addToLoadQueue(final int x, final int y, final int zoom, boolean pushToFront) {
        _queue.addToLoadQueue(x, y, zoom, pushToFront);
    }
    
    public void purgeLoadQueue() {
        _queue.removeAllEntries();
    }
    
    public static Bitmap createBitmapFromNetwork(final String tileUrl, final String fileUrl) {
        Bitmap bitmap;
        try {
            final HttpUtil httpUtil = new HttpUtil();
            final byte[] byteArray = httpUtil.fetchUrlData(tileUrl);
            final int offset = 0;
            // Any exception from the fetch or the decode gives null, and nothing is saved after a
            // failure.
            bitmap = BitmapFactory.decodeByteArray(byteArray, offset, byteArray.length);
            if (fileUrl != null) {
                // Stores the raw downloaded bytes, not a re-encoded bitmap; a null fileUrl skips
                // saving.
                saveBitmapToFile(byteArray, fileUrl);
            }
        }
        catch (Exception ex) {
            bitmap = null;
        }
        return bitmap;
    }
    
    public static Bitmap createBitmapFromFile(String fileNameUrl) {
        Bitmap bitmap = null;
        try {
            // decodeFile gives null for unreadable data, and exceptions also leave null.
            bitmap = BitmapFactory.decodeFile(fileNameUrl);
        }
        catch (Exception ex) {
        }
        return bitmap;
    }
    
    Bitmap createBitmapFromLowerZoomFiles(final PqEntry pqEntry) {
        Bitmap bitmap = null;
        try {
            final int[] res = new int[4];
            final int x = pqEntry._x;
            final int y = pqEntry._y;
            final int z = pqEntry._z;
            // Fills res; res[0] and res[1] are used as the tile's x and y at zoom z - 1, and
            // res[2] and res[3] pick the source offsets below.
            MapLocator.lastZoomTiles(x, y, res);
            final int lastX = res[0];
            final int lastY = res[1];
            final int lastZoom = z - 1;
            final String lastZoomFileName = lastZoom + "/" + lastX + "/" + lastY + ".ext";
            final String lastZoomFileUrl = this._baseDirectoryUrl + lastZoomFileName;
            // The parent tile is used only when its file exists; it comes from the memory cache if
            // present, otherwise it is decoded from disk and cached.
            if (FileUtil.exists(lastZoomFileUrl)) {
                final BitmapCache bitmapCache = BitmapCache.getInstance();
                bitmap = bitmapCache.getBitmap(lastZoomFileName);
                if (bitmap == null) {
                    final PqEntry lastZoomPqEntry = new PqEntry(lastX, lastY, lastZoom);
                    // Passing true lets the parent itself be composited over its own parent, so
                    // this can recurse down through lower zooms while files exist and tiles
                    // qualify.
                    bitmap = this.createBitmapForExistingFile(lastZoomPqEntry, lastZoomFileUrl, true);
                    if (bitmap != null) {
                        bitmapCache.addBitmap(lastZoomFileName, bitmap);
                    }
                }
                if (bitmap != null) {
                    final int tileWidth = 256;
                    // res[2] and res[3] are multiplied by the 256-pixel tile width to get the
                    // source origin handed to BitmapUtil.scaleTwiceWithCopy.
                    final int srcLeft = tileWidth * res[2];
                    final int srcTop = tileWidth * res[3];
                    bitmap = BitmapUtil.scaleTwiceWithCopy(bitmap, srcLeft, srcTop);
                }
            }
        }
        catch (Exception ex) {
            bitmap = null;
        }
        return bitmap;
    }
    
    // A tile with a (nearly) transparent corner is drawn over the lower zoom tile
    private boolean isCandidateForComposition(final Bitmap bmp) {
    	// The four probes sit 5 pixels inside each corner, and the result is true as soon as one
    	// probe's alpha, bits 24 to 31 of the ARGB value, is 45 or less. A bitmap 5 pixels or
    	// smaller in either dimension always gives false.
    	boolean result = false;
    	final int width = bmp.getWidth();
        final int height = bmp.getHeight();
        final int innerPixelOffset = 5;
        if (width > innerPixelOffset && height > innerPixelOffset) {
        	int color = bmp.getPixel(width - 1 - innerPixelOffset, innerPixelOffset);
        	int alpha = ((color >> 24) & 0xff);
        	if (alpha > FULLY_TRANSPARENT_PIXEL_THRESH) { // try top-right
        		color = bmp.getPixel(width - 1 - innerPixelOffset, height - 1 - innerPixelOffset);
        		alpha = ((color >> 24) & 0xff);
        		if (alpha > FULLY_TRANSPARENT_PIXEL_THRESH) { // try bottom-right
        			color = bmp.getPixel(innerPixelOffset, height - 1 - innerPixelOffset);
        			alpha = ((color >> 24) & 0xff);
        			if (alpha > FULLY_TRANSPARENT_PIXEL_THRESH) { // try bottom-left
        				color = bmp.getPixel(innerPixelOffset, innerPixelOffset);
        				alpha = ((color >> 24) & 0xff);
        				if (alpha > FULLY_TRANSPARENT_PIXEL_THRESH) { // try top-left
        				} else {
        					result = true;
        				}
        			} else {
        				result = true;
        			}
        		} else {
        			result = true;
        		}
        	} else {
        		result = true;
        	}
        } else {
        	result = false;
        }
    	return result;
    }
    
    private Bitmap createBitmapForExistingFile(final PqEntry pqEntry, final String fileUrl, boolean compositeOnLowerzoomTiles) {
        Bitmap bmp =  createBitmapFromFile(fileUrl);
        // createBitmapFromFile may return null, so it is checked before isCandidateForComposition
        // calls getWidth.
        if (compositeOnLowerzoomTiles && bmp != null && isCandidateForComposition(bmp)) {
	        // The underlying image is this tile rebuilt from zoom z - 1. If that fails, the tile
	        // loaded from disk is returned unchanged.
	        final Bitmap underlyingBitmap = createBitmapFromLowerZoomFiles(pqEntry);
	        if (underlyingBitmap != null) {
	            bmp = BitmapUtil.compositeBitmaps(underlyingBitmap, bmp);
	        }
        }
        return bmp;
    }
    
    public void runMethodForDisk() {
        try {
            final TrackStorePreferences prefs = TrackStorePreferences.getInstance();
            // The composition preference is read once per run. Tiles missing on disk are built
            // from lower zooms whether or not it is set.
            boolean compositeOnLowerzoomTiles = prefs.getDigitalZoom();
            PqEntry pqEntry = _queue.getHighestPriorityEntry();
            while (pqEntry != null) {
                final String relativeFileUrl = pqEntry.getRelativeUrl();
                final String fileUrl = _baseDirectoryUrl + relativeFileUrl;
                Bitmap bmp;
                if (FileUtil.exists(fileUrl)) {
                    bmp = createBitmapForExistingFile(pqEntry, fileUrl, compositeOnLowerzoomTiles);
                }
                else {
                    bmp = createBitmapFromLowerZoomFiles(pqEntry);;
                }
                final boolean err = false;
                final String errStr = "";
                // The bitmap may be null, and err is always false with an empty message.
                _listener.bitmapLoaded(bmp, relativeFileUrl, err, errStr);
                // The entry is removed only after the listener returns; the next head is read
                // fresh, so tiles pushed to the front meanwhile are loaded next.
                _queue.removeFromLoadQueue(pqEntry);
                pqEntry = _queue.getHighestPriorityEntry();
            }
        }
        catch (Exception ign) {
            Dbg.println("Thread terminating with error " + ign.toString());
        }
        finally {
            // Runs both when the queue drains and when an exception ends the loop.
            _listener.allBitmapsLoaded();
        }
    }
    
    private static boolean saveBitmapToFile(final byte[] imageData, final String fileUrl) {
        boolean writesucc = false;
        FileOutputStream fout = null;
        try {
            final File file = new File(fileUrl);
            final File parentFile = file.getParentFile();
            final boolean expected = true;
            // Creates missing parent directories and returns false if that fails.
            if (!parentFile.exists()) {
                final boolean succ = parentFile.mkdirs();
                if (succ != expected){
                    Dbg.println("Directory creation failed");
                    return writesucc;
                }
            }
            fout = new FileOutputStream(fileUrl);
            try {
                // If the write throws, the partial file is deleted so no broken tile stays on
                // disk.
                FileUtil.writeBytesToFile(fileUrl, imageData);
                writesucc = true;
            }
            catch (Exception ex2) {
            }
            if (!writesucc) {
                try {
                    FileUtil.deleteIOneFile(fileUrl);
                }
                catch (Exception ex3) {}
            }
        }
        catch (Exception ex) {
        }
        finally {
            if (fout != null) {
                try {
                    fout.close();
                }
                catch (Exception ex4) {}
            }
        }
        return writesucc;
    }
    
    public void runMethodForNetwork() {
        try {
            PqEntry pqEntry = _queue.getHighestPriorityEntry();
            while (pqEntry != null) {
                // The relative path comes from NetworkTileUrl, not from getRelativeFileUrl, and
                // the listener receives this same path.
                final String relativeFileUrl = _networkTileUrl.getRelativeFileUrl(pqEntry._x, pqEntry._y, pqEntry._z);
                final String fileUrl = this._baseDirectoryUrl + relativeFileUrl;
                Bitmap bmp;
                // A tile already saved on disk is preferred over a download, and network mode
                // never composites.
                if (FileUtil.exists(fileUrl)) {
                    bmp = BitmapFromFile.createBitmapFromFile(fileUrl);
                }
                else {
                    final String tileUrl = this._networkTileUrl.tileUrl(pqEntry._x, pqEntry._y, pqEntry._z);
                    bmp = createBitmapFromNetwork(tileUrl, fileUrl);
                }
                final boolean err = false;
                final String errStr = "";
                this._listener.bitmapLoaded(bmp, relativeFileUrl, err, errStr);
                this._queue.removeFromLoadQueue(pqEntry);
                pqEntry = this._queue.getHighestPriorityEntry();
            }
        }
        catch (Exception ign) {
            Dbg.println("Thread terminating with error " + ign.toString());
        }
        finally {
            this._listener.allBitmapsLoaded();
        }
    }
    
    public void run() {
        // The mode is chosen by whether a NetworkTileUrl was supplied.
        if (_networkTileUrl == null) {
            runMethodForDisk();
        }
        else {
            runMethodForNetwork();
        }
    }
    
    public static String getRelativeFileUrl(final int x, final int y, final int z) {
        // Example: x=3, y=5, z=4 gives "4/3/5.ext". This string is both the queue's dedup key and
        // the memory cache key.
        final String fileName = z + "/" + x + "/" + y + ".ext";
        return fileName;
    }
}
