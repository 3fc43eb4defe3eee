/*
 * Describes per-country base maps of two types and derives everything keyed on them: map keys,
 * view names, view parameters, start coordinates, tile providers and on-disk cache directories. A
 * key is the prefix, then the server-side country name, then an optional global-area suffix. The
 * parse methods read the country code and type back out of a key, so they depend on the exact
 * format getMapKey produces. Tile providers are created together with their cache directory under
 * the preferences' base directory.
 */
package milator.storage;

import android.content.Context;

import milator.grid.GridPosition;
import milator.grid.WGS84Position;
import milator.map.GlobalAreaTileUrl;
import milator.map.MapQuestOsmTileUrl;
import milator.map.NetworkTileUrl;
import milator.map.TileProvider;
import milator.map.TileProviderFromFile;
import milator.util.Dbg;
import milator.util.FileUtil;
import milator.view.MapViewParams;

public class BaseMap
{
    /**
     * Type codes. Only the two non-negative ones select a tile URL source in getTileProvider, and
     * only the global-area type changes the key.
     */
    public static final int BASE_TYPE_NONE = -1;
    public static final int MAPQUEST_BASE_TYPE = 0;
    public static final int GLOBAL_AREA_BASE_TYPE = 1;
    
    private final static String BASE_MAP_KEY_PREFIX = "_basemap_";
    private final static String BASE_VIEW_NAME_PREFIX = "BaseMap";
    private final static String GLOBAL_AREA_BASE_TYPE_SUFFIX = "_gl_";
    
    /**
     * Also the minimum zoom in getMapViewParams, paired there with a fixed maximum of 12.
     */
    public final static int MIN_ZOOM_FOR_NETWORK_TILE_PROVIDER = 4;
    
    public static final MapViewParams getMapViewParams(int countryCode, int type)
    {
        int minZ = MIN_ZOOM_FOR_NETWORK_TILE_PROVIDER;
        int maxZ = 12;
        // Filled as longitude then latitude, the reverse of WGS84Position's latitude-first
        // argument order, so the two values are read out crosswise.
        float[] lonlats = new float[2];
        getStartLatLonForCountry(countryCode, lonlats);
        float loncenter = lonlats[0];
        float latcenter = lonlats[1];
        GridPosition mapC = new WGS84Position(latcenter, loncenter);

        RestUrls rurls = RestUrls.getInstance();
        String country = rurls.getServerSideCountryName(countryCode);
        String mapKey = getMapKey(countryCode, type);
        // Bounds stop just short of the poles and of 180 degrees east and west, so the view spans
        // the whole globe.
        GridPosition topLeft = new WGS84Position(89.99999, -179.99999);
        GridPosition bottomRight = new WGS84Position(-89.99999, 179.99999);
        
        String version = "1.0";
        // 10 × 365 × 24 × 3600 = 315,360,000 seconds, used for both the notice expiry and the
        // disable expiry.
        double noticeExpiryInSecs = 10. * 365. * 24. * 3600.;
        double disableExpiryInSecs = 10. * 365. * 24. * 3600.;
        String extension = ".jpg";
        // Both timestamps come from the clock at call time, so each call produces fresh params.
        long downloadTime = System.currentTimeMillis();
        long startTimeInMillis = System.currentTimeMillis();
        String packageName = AppType.getPackageName();
        MapViewParams mapViewParams = 
            new MapViewParams(mapKey, minZ, maxZ, mapC, topLeft, bottomRight, 
                          version, noticeExpiryInSecs, disableExpiryInSecs, extension,
                          country, downloadTime, startTimeInMillis, packageName);
        return mapViewParams;
    }

    /**
     * For a server-side name "NOR" this yields "_basemap_NOR", and with the global-area type
     * "_basemap_NOR_gl_". Any other type, including BASE_TYPE_NONE, gives the plain form.
     */
    public static final String getMapKey(int countryCode, int type)
    {
        RestUrls rurls = RestUrls.getInstance();
        String countryName = rurls.getServerSideCountryName(countryCode);
        String retVal = BASE_MAP_KEY_PREFIX + countryName;
        if (type == GLOBAL_AREA_BASE_TYPE)
            retVal = retVal + GLOBAL_AREA_BASE_TYPE_SUFFIX;
        return retVal;
    }
    
    // Fills lonlats with the start longitude and latitude for the country code.
    public static final void getStartLatLonForCountry(int countryCode, float[] lonlats)
    {
        float latcenter;
        float loncenter;
        // Codes with no case, negatives included, fall to the default, which shares its point with
        // code 0. Codes 10 and 28 share one case.
        switch (countryCode)
        {
            case 0:
            default:
                latcenter = 37.812F;
                loncenter = -122.48F;
                break;
            case 1:
                latcenter = 45.31F;
                loncenter = -80.45F;
                break;
            case 2:
                latcenter = -36.842F;
                loncenter = 174.7629F;
                break;
            case 3:
                latcenter = 54.66F;
                loncenter = -4.17F;
                break;
            case 4:
                latcenter = 52.79F;
                loncenter = 5.47F;
                break;
            case 5:
                latcenter = 51.32F;
                loncenter = 3.08F;
                break;
            case 6:
                latcenter = 63.86F;
                loncenter = -17.1F;
                break;
            case 7:
                latcenter = 54.44F;
                loncenter = 10.23F;
                break;
            case 8:
                latcenter = 12.581F;
                loncenter = -70.024F;
                break;
            case 9:
                latcenter = -27.920F;
                loncenter = 33.030F;
                break;
            case 10:
            case 28:
                latcenter = 20.72F;
                loncenter = 58.97F;
                break;
            case 11:
                latcenter = 44.11F;
                loncenter = 15.2F;
                break;
            case 12:
                latcenter = 59.07F;
                loncenter = 23.38F;
                break;
            case 13:
                latcenter = -34.66F;
                loncenter = -58.32F;
                break;
            case 14:
                latcenter = 35.90F;
                loncenter = 14.34F;
                break;
            case 15:
                latcenter = 39.45F;
                loncenter = -.42F;
                break;
            case 16:
                latcenter = 39.369F;
                loncenter = -9.396f;
                break;
            case 17:
                latcenter = -22.885F;
                loncenter = -43.185F;
                break;
            case 18:
                latcenter = 57.06062F;
                loncenter = 24.02160F;
                break;
            case 19:
                latcenter = 48.31608F;
                loncenter= 15.41136F;
                break;
            case 20:
                latcenter = 55.7066F;
                loncenter= 9.5635F;
                break;
            case 21:
                latcenter = 48.31608F;
                loncenter= 15.41136F;
                break;
            case 22:
                latcenter = 60.166294F;
                loncenter= 24.955042F;
                break;
      	    case 23:
                latcenter = 59.906970F;
                loncenter= 10.747649F;
                break;
      	    case 24:
                latcenter = 59.326485F;
                loncenter= 18.060192F;
                break;
      	    case 25:
                latcenter = 46.154423F;
                loncenter= 33.224037F;
                break;
      	    case 26:
                latcenter = -37.851627F;
                loncenter= 144.89966F;
                break;
      	    case 27:
                latcenter = 55.688240F;
                loncenter= 37.712166F;
                break;
            case 29:
                latcenter = 3.726629F;
                loncenter = 103.45425F;
            break;
            case 30:
                latcenter = 35.90F;
                loncenter = 14.34F;
                break;
            case 31:
                latcenter = -4.609891F;
                loncenter = 55.422276F;
                break;
            case 32:
                latcenter = 4.180267F;
                loncenter = 73.507805F;
                break;
            case 33:
                latcenter = -51.503216F;
                loncenter = -59.074833F;
                break;
            case 34:
                latcenter = -18.123625F;
                loncenter = 178.42404F;
                break;
            case 35:
                latcenter = -54.683340F;
                loncenter= -36.378204F;
                break;
            case 36:
                latcenter = 64.428160F;
                loncenter= -50.592693F;
                break;
            case 37:
                latcenter = 62.185080F;
                loncenter= -6.985422F;
                break;
            case 38:
                latcenter = 43.692795F;
                loncenter= 7.2577753F;
                break;
            case 39:
                latcenter = 38.443690F;
                loncenter= 15.894464F;
                break;
            case 40:
                latcenter = 37.939262F;
                loncenter= 23.622515F;
      	        break;
            case 41:
                latcenter = 36.802826F;
                loncenter= 34.642143F;
      	        break;
       }

       lonlats[0] = loncenter;
       lonlats[1] = latcenter;
    }

    /**
     * The view name carries no type suffix, so both base-map types of one country get the same
     * name.
     */
    public final static String getViewName(int countryCode)
    {
        RestUrls rurls = RestUrls.getInstance();
        String countryName = rurls.getServerSideCountryName(countryCode);
        String retVal = BASE_VIEW_NAME_PREFIX + countryName;
        return retVal;
    }

    /**
     * Only the two known types set a tile URL. The MapQuest type reuses one shared static
     * instance, while the global-area type gets a new one per call. Any other type leaves the URL
     * null, and the directory step then fails inside its own try. The provider is returned either
     * way; a failed directory setup is only logged.
     */
    public final static TileProvider getTileProvider(int countryCode, int type, Context context)
    {
        NetworkTileUrl networkTileUrl = null;
        if (type == MAPQUEST_BASE_TYPE)
            networkTileUrl = _mapquestUrl;
        else if (type == GLOBAL_AREA_BASE_TYPE)
            networkTileUrl = new GlobalAreaTileUrl(countryCode);
        
        String basemapDirUrl = getBaseMapCacheTopDirUrl();
        TileProviderFromFile tileProvider = new TileProviderFromFile(context, basemapDirUrl, networkTileUrl);
        boolean succ = prepareBaseMapDir(networkTileUrl);
        if (!succ)
        {
            Dbg.println("Base map dir creation failed.");
        }
        return tileProvider;
    }
    
    /**
     * Matches by prefix only; null gives false.
     */
    public static boolean isBaseMapKey(String mapKey)
    {
        return ((mapKey != null) && mapKey.startsWith(BASE_MAP_KEY_PREFIX));
    }

    /**
     * Checks only the suffix, so on its own it does not show that the key carries the base-map
     * prefix.
     */
    public static boolean isGlobalAreaBaseMapKey(String mapKey)
    {
        return ((mapKey != null) && mapKey.endsWith(GLOBAL_AREA_BASE_TYPE_SUFFIX));
    }
    
    public static int baseMapKeyToCountryCode(String mapKey)
    {
        if ((mapKey != null) && mapKey.startsWith(BASE_MAP_KEY_PREFIX))
        {
            try 
            {
                // Sample mapKey is: _basemap_NOR_gl_    
                int prefixStart = mapKey.indexOf(BASE_MAP_KEY_PREFIX);
                if (prefixStart != -1)
                {
                    int prefixLength = BASE_MAP_KEY_PREFIX.length();
                    int startIndexCountryCode = prefixStart + prefixLength;
                    // The country part is taken as exactly three characters after the prefix, the
                    // length of "NOR". A shorter key makes substring throw, and that, like a null
                    // or non-base-map key, ends in a return of 0, which is also the code of the
                    // default start point.
                    int lenCountryCode = "NOR".length();
                    int endIndexCountryCode = startIndexCountryCode + lenCountryCode;
                    String threeLetterCounryString = mapKey.substring(startIndexCountryCode, endIndexCountryCode);
                    RestUrls rurls = RestUrls.getInstance();
                    return rurls.getCountryCodeFromServerSideCountryName(threeLetterCounryString);
                }
            }
            catch (Exception ex)
            {
            }
        }
        return 0;
    }

    /**
     * Searches for the suffix anywhere in the key, unlike the endsWith test in
     * isGlobalAreaBaseMapKey. Null or a key without the suffix gives the MapQuest type.
     */
    public static int baseMapKeyToType(String mapKey)
    {
        if ((mapKey != null) && (mapKey.indexOf(GLOBAL_AREA_BASE_TYPE_SUFFIX) != -1))
            return GLOBAL_AREA_BASE_TYPE;
        else
            return MAPQUEST_BASE_TYPE;
    }

    /**
     * Makes the preference directory end in one slash before appending. A base of "data" gives
     * "data/basemapcache/", and "data/" gives the same.
     */
    public static String getBaseMapCacheTopDirUrl()
    {
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        String dirUrl = prefs.getBaseDirUrl();
        if (!dirUrl.endsWith("/"))
        {
            dirUrl = dirUrl + "/";
        }

        String retVal = dirUrl + BASE_MAP_CACHE_TOP_DIR + "/";
        return retVal;
    }
    private final static String BASE_MAP_CACHE_TOP_DIR = "basemapcache";
    /**
     * One instance shared by every MapQuest-type tile provider.
     */
    private static final NetworkTileUrl _mapquestUrl = 
        new MapQuestOsmTileUrl();
     
    /**
     * Per-provider subdirectory: a top directory of "data/basemapcache/" and a provider key K give
     * "data/basemapcache/K/".
     */
    private static String getBaseMapDirUrl(NetworkTileUrl networkTileUrl)
    {
        String dirUrl = getBaseMapCacheTopDirUrl();
        if (!dirUrl.endsWith("/"))
        {
            dirUrl = dirUrl + "/";
        }

        String retVal = dirUrl + networkTileUrl.getProviderKey() + "/";
        return retVal;
    }
    
    /**
     * Creates the top directory first because the provider directory lives inside it. Returns true
     * only when both createDir calls return true, and turns any exception into false.
     */
    private static boolean prepareBaseMapDir(NetworkTileUrl networkTileUrl)
    {
        boolean result = false;
        try 
        {
            // Create basemapcache top dir first...
            String dirUrl = getBaseMapCacheTopDirUrl();
            boolean retVal = FileUtil.createDir(dirUrl);
            if (retVal)
            {
                retVal = FileUtil.createDir(getBaseMapDirUrl(networkTileUrl));
                if (retVal)
                    result = true;
            }
        } 
        catch (Exception ex) 
        {
        }
        return result;
    }
    
}
