/*
 * Supplies 512-pixel map tile bitmaps from a directory on disk (mode 0) or through a
 * NetworkTileUrl (mode 1), chosen by whether the constructor gets a NetworkTileUrl. fetchTile
 * first looks in the shared BitmapCache. On a miss it returns a shared placeholder bitmap and
 * queues the tile on one BitmapFromFile object, which runs on a background thread. That loader
 * calls bitmapLoaded to cache each result and notify the listener, and calls allBitmapsLoaded so
 * the next enqueue starts a fresh thread. The placeholder bitmaps and Resources are static, so
 * every instance shares them, and Resources come from the most recently constructed instance.
 */
package milator.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import milator.globalarea.TileIntervals;
import milator.storage.TrackStorePreferences;
import milator.util.FileUtil;
import milator.view.R;

public class TileProviderFromFile implements  TileProvider, BitmapFromFileListener 
{
    private static final String EMPTY_PNG_FILE = "empty.png";
    private static String LOADING_PNG_FILE = "loading.png";
    /**
     * Placeholders are decoded lazily on first request and then reused by every instance.
     */
    private static Bitmap _loadingBmp = null;
    private static Bitmap _emptyBmp = null;
    private static Bitmap _myLocationBitMap = null;
    private static Resources _resources;
    
    String _mapDirectory;
    BitmapFromFile _fileLoaderObject;
    Thread _fileLoaderThread;
    /**
     * True when no loader thread is known to be running; enqueueFileForLoading starts a new thread
     * only while this is true or no thread exists.
     */
    private boolean _loadingThreadFinished;
    private TileProviderListener _providerListener;
    /**
     * 0 selects disk tiles and 1 selects network tiles; with any other value fetchTile returns
     * null and enqueueing does nothing.
     */
    private int _mode;
    private NetworkTileUrl _networkTileUrl;
    /**
     * Zoom of the most recent successful fetch; -1 until the first one.
     */
    private int _lastZoom;
    
    public TileProviderFromFile(Context context, 
            String baseDirectoryUrl, NetworkTileUrl networkTileUrl)
    {
        // Must run before any placeholder is decoded, because the decoders read the static
        // _resources.
        setResources (context);
        setMapDirectoryUrl(baseDirectoryUrl);
        if (networkTileUrl!= null) {
            setNetworkTileUrl(networkTileUrl);
            _mode = 1;
        }else {
            setNetworkTileUrl(null);
            _mode = 0;
        }
        _fileLoaderObject = null;
        _fileLoaderThread = null;
        _loadingThreadFinished = true;
        _providerListener = null;
        _lastZoom = -1;
    }
    
    private static void setResources(Context context)
    {
        _resources = context.getResources();
    }
    
    @Override
    public void setTileProviderListener(TileProviderListener prov) 
    {
        _providerListener = prov;
    }
    
    private void setMapDirectoryUrl(String directoryUrl)
    {
        _mapDirectory = directoryUrl;
        // Ensures relative tile paths can be appended directly: "/maps" becomes "/maps/", and
        // "/maps/" is left unchanged.
        _mapDirectory += _mapDirectory.endsWith("/") ? "" : "/";
    }
    
    private void setNetworkTileUrl(NetworkTileUrl networkTileUrl)
    {
        _networkTileUrl = networkTileUrl;
    }
    
    private String getMapDirectoryUrl()
    {
        return _mapDirectory;
    }
    
    /**
     * Decodes the loading drawable once and scales it to the 512x512 tile size so it can stand in
     * for any tile.
     */
    private static Bitmap  getPredefinedLoadingBitmap()
    {
        if (_loadingBmp == null) {
            Bitmap bmp =BitmapFactory.decodeResource(_resources,
                    R.drawable.loading);
            _loadingBmp = downscaleBitmapToTileSize (bmp);
        }
        
        return _loadingBmp;
    }
    
    /**
     * Returns the cached bitmap when present. On a miss it returns the empty placeholder or null
     * if the tile file is absent and no parent-zoom fallback exists. Otherwise it returns the
     * loading placeholder and queues the tile for the background loader.
     */
    private Bitmap fetchTileDisk(int x, int y, int z, boolean unavailableTilesOk)
    {
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        boolean dynamicZoom = prefs.getDigitalZoom();

            
        Bitmap bmp;
        String relativeFileUrl = BitmapFromFile.getRelativeFileUrl
            (x, y, z);
        BitmapCache bitmapCache = BitmapCache.getInstance();
        
        bmp = bitmapCache.getBitmap(relativeFileUrl);
        
        if (bmp == null) {
            String fullName = _mapDirectory + relativeFileUrl;
            boolean fileExists = FileUtil.exists(fullName);
            if (!fileExists) {
                boolean bmpCannotBeCreated = true;
                
                // With digital zoom on, a missing tile still counts as loadable if its parent tile
                // at zoom z-1 exists on disk; MapLocator.lastZoomTiles writes the parent indices
                // into res[0] and res[1].
                if (dynamicZoom) {
                    int [] res = new int[4];
                    MapLocator.lastZoomTiles (x, y , res);
                    int lastX = res [0];
                    int lastY = res[1];
                    int lastZoom = z - 1;
                    String lastZoomFileName = lastZoom  + "/" + lastX + 
                        "/" + lastY + ".ext";
                    String lastZoomFileUrl = _mapDirectory + 
                        lastZoomFileName;
                    if (FileUtil.exists(lastZoomFileUrl)) {
                        bmpCannotBeCreated = false;
                    }
                }
                
                if (bmpCannotBeCreated) {
                    // With unavailableTilesOk false, a missing tile yields null instead of the
                    // empty placeholder.
                    bmp = unavailableTilesOk ? 
                            getPredefinedEmptyBitmap() : null;
                    return bmp;
                }
               
            }
         
            // Reached on a cache miss when the tile file or its parent exists. The placeholder is
            // shown now, and bitmapLoaded later caches the real bitmap so the next fetch of this
            // tile hits the cache.
            bmp = getPredefinedLoadingBitmap();
            boolean highPriority = false;
            enqueueFileForLoading (x, y, z, highPriority);
        }
            
        _lastZoom = z;
        return bmp;
    }
    
    /**
     * Network variant of fetchTileDisk: the cache key comes from the NetworkTileUrl, and a tile it
     * reports as nonexistent always gets the empty placeholder, never null.
     */
    private Bitmap fetchTileNetwork(int x, int y, int z)
    {
        Bitmap bmp;
        String relativeFileUrl = _networkTileUrl.getRelativeFileUrl(x, y, z);
        BitmapCache bitmapCache = BitmapCache.getInstance();
        
        bmp = bitmapCache.getBitmap(relativeFileUrl);
        
        if (bmp == null) {
            boolean bmpCannotBeCreated = false;
            
            if (!_networkTileUrl.checkIfTileExists(x, y, z)) {
                bmpCannotBeCreated = true;
            }
            if (bmpCannotBeCreated) {
                bmp = getPredefinedEmptyBitmap();
                return bmp;
            }
           
            bmp = getPredefinedLoadingBitmap();
            boolean highPriority = false;
            enqueueFileForLoading (x, y, z, highPriority);
        }
        
        _lastZoom = z;
        return bmp;
    }
    
    /*
     * x,y are bitmap tile coordinates, not mercator coordinates
     */
    @Override
    public Bitmap fetchTile(int x, int y, int z, boolean unavailableTilesOk)
    {
        // x and y are tile indices at zoom z, not mercator coordinates.
        return (_mode == 0) ? fetchTileDisk(x, y, z, unavailableTilesOk) : 
            ((_mode == 1) ?   fetchTileNetwork(x, y, z) : null);
    }

    @Override
    public boolean isStarted() {
        return true;
    }
    
    /**
     * Creates the shared loader on first use and passes the NetworkTileUrl only in mode 1. It then
     * adds the request and starts a "TileLoader" thread unless one is still marked as running.
     */
    private void enqueueFileForLoading(int x, int y, int z, boolean highPriority)
    {
        if (_fileLoaderObject == null) {
            if (_mode == 0) {
                _fileLoaderObject = new BitmapFromFile (this, 
                        _mapDirectory, null);    
            }else if (_mode == 1) {
                _fileLoaderObject = new BitmapFromFile (this, 
                        _mapDirectory, _networkTileUrl);
            }else {
                return;
            }
            
        }
        _fileLoaderObject.addToLoadQueue (x, y, z, highPriority);
        if (_fileLoaderThread != null) {
            // A loader thread that ended without calling allBitmapsLoaded would otherwise leave
            // the finished flag false and block every later start.
            if (_fileLoaderThread.getState() == Thread.State.TERMINATED) {
                _fileLoaderThread = null;
                _loadingThreadFinished = true;
            }
        }
        if (_fileLoaderThread == null || _loadingThreadFinished) {
            _fileLoaderThread = new Thread (_fileLoaderObject, "TileLoader");
            
            try {
                // The flag is cleared before start so that a failed start sets it back and the
                // next enqueue tries again.
                _loadingThreadFinished = false;
                _fileLoaderThread.start();
            }catch (Exception ex) {
                _loadingThreadFinished = true;
            }
        }
    }
    
    @Override
    public void  purgeLoadQueue()
    {
        if (_fileLoaderObject != null) {
            _fileLoaderObject.purgeLoadQueue();
        }
    }

    /**
     * Failed loads and null bitmaps are dropped without notice. The listener gets -1 for every
     * argument, so it learns only that some tile arrived and must redraw or refetch to see it.
     */
    @Override
    public void bitmapLoaded(Bitmap bmp, String relativeFileUrl, 
            boolean err, String errStr) 
    {
        
        if (!err && bmp != null) {
            BitmapCache bitmapCache = BitmapCache.getInstance();
            bitmapCache.addBitmap(relativeFileUrl, bmp);
            if (_providerListener!= null) {
                _providerListener.tileLoadedAsynchronously(-1, -1, -1);
            }
        }
    }

    @Override
    public void allBitmapsLoaded() {
        // Loader callback once its queue is drained; forgetting the thread lets the next enqueue
        // start a new one.
        _loadingThreadFinished = true;
        _fileLoaderThread = null;
    }

    private static Bitmap getPredefinedEmptyBitmap()
    {
        if (_emptyBmp == null) {
            Bitmap bmp =BitmapFactory.decodeResource(_resources, 
                    R.drawable.empty);
            _emptyBmp = downscaleBitmapToTileSize (bmp);
        }
        
        return _emptyBmp;       
    }
    
    @Override
    public  Bitmap getMylocationBitmap()
    {
        // Unlike the placeholders, this bitmap is not scaled to tile size.
        if (_myLocationBitMap == null) {
            _myLocationBitMap = BitmapFactory.decodeResource(_resources, 
                    R.drawable.myloc);           
        }
        return _myLocationBitMap;
    }

    @Override
    public boolean isCenterTileAvailableAtLowerZoom(MapDrawContext mdc)
    {
        boolean isTileAvailable = false;
        // Network mode answers from the zoom level alone: true whenever zoomLevel-1 is at least 4,
        // with no existence check.
        if (_mode != 0) {
            int lastZoom = mdc.zoomLevel - 1;
            return (_mode == 1) && (lastZoom >= 4);
        }
        CanvasPoint mercMapCenter = mdc.getMapCenterMerc();
        /*
         * mercMapCenter is in mercator coordinates. Convert it
         * to BitmapTile coordinates
         */
        int mercCenterX = mercMapCenter.X;
        int mercCenterY = mercMapCenter.Y;

        // Mercator pixels divided by the 512-pixel tile size give tile indices, and halving them
        // gives the parent tile one zoom up; e.g. center (1300, 700) is tile (2, 1), whose parent
        // is (1, 0) at zoomLevel-1.
        int centerTileX = mercCenterX  / 512;
        int centerTileY = mercCenterY / 512;

        int lastZoomX = (centerTileX) / 2;
        int lastZoomY = (centerTileY) / 2;
        int lastZoom = mdc.zoomLevel - 1;

        String relativeFileUrl = BitmapFromFile.getRelativeFileUrl
            (lastZoomX, lastZoomY, lastZoom);

        String fullName = _mapDirectory + relativeFileUrl;

        boolean fileExists = FileUtil.exists(fullName);
        if (fileExists) {
            isTileAvailable = true;
        } else {
            TrackStorePreferences prefs = TrackStorePreferences.getInstance();
            boolean dynamicZoom = prefs.getDigitalZoom();
            if (dynamicZoom) {
                // With digital zoom on, a second candidate one zoom further up is tried with both
                // indices halved again.
                lastZoomX /= 2;
                lastZoomY /= 2;
                lastZoom--;
                relativeFileUrl = BitmapFromFile.getRelativeFileUrl
                    (lastZoomX, lastZoomY, lastZoom);
                fullName = _mapDirectory + relativeFileUrl;
                fileExists = FileUtil.exists(fullName);
                if (fileExists) {
                    isTileAvailable = true;
                }
            }
        }

        return isTileAvailable;
    }

    @Override
    public void setTileIntervals(TileIntervals intervals)
    {
        // Only network mode uses tile intervals; disk mode ignores them.
        if (_mode == 1) {
            if (_networkTileUrl != null) {
                _networkTileUrl.setTileIntervals (intervals);
            }
        }
    }
    
    /**
     * Scales to 512x512 when either side differs and returns the input unchanged when it already
     * matches. If scaling throws, the exception is swallowed and the input is returned, so a null
     * input comes back as null.
     */
    private static Bitmap downscaleBitmapToTileSize(Bitmap bmp)
    {
        Bitmap retVal;

        try {
            int newWidth = 512;
            int newHeight = newWidth;
            int origWidth = bmp.getWidth();
            int origHeight = bmp.getHeight();
            
            if (origWidth != newWidth || origHeight != newHeight) {
                retVal = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
                bmp = retVal;
            }
        }catch (Exception e) {
            
        }
        
        return bmp;
        
    }
}
