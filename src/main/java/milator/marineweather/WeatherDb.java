/*
 * Abstract access point for the marine weather store: catalog type and file subtype codes,
 * directory and file URLs, favorite stations and the station cache. getInstance lazily creates a
 * single WeatherDbImpl and returns that same object on later calls, so all callers share one
 * implementation.
 */
package milator.marineweather;

import java.io.IOException;

public abstract class WeatherDb {
    
    public static final short UNKNOWN_CATALOG = -1;
    /**
     * getCatalogFileType returns this -1 for any catalog type other than the three below.
     */
    public static final short UNKNOWN_CATALOG_FILE_TYPE = -1;
    
    /**
     * Catalog types are 0, 1 and 2, while each type's key-value and station-list subtypes reuse 0
     * and 1, so a subtype value means something only together with its catalog type.
     */
    public static final short HIGH_LOW_TIDE_CATALOG                                 = 0;
    public static final short HIGH_LOW_TIDE_CATALOG_KEY_VALUE_SUBTYPE               = 0;
    public static final short HIGH_LOW_TIDE_CATALOG_STATIONLIST_SUBTYPE             = 1;

    public static final short TIDAL_CURRENTS_CATALOG                                = 1;
    public static final short TIDAL_CURRENTS_CATALOG_KEY_VALUE_SUBTYPE              = 0;
    public static final short TIDAL_CURRENTS_CATALOG_STATIONLIST_SUBTYPE            = 1;

    public static final short ACTIVE_CURRENTS_CATALOG                               = 2;
    public static final short ACTIVE_CURRENTS_CATALOG_KEY_VALUE_SUBTYPE             = 0;
    public static final short ACTIVE_CURRENTS_CATALOG_STATIONLIST_SUBTYPE           = 1;

    private static WeatherDb _singleton = null;
    
    public static WeatherDb getInstance() {
        // The instance is created on the first call, not when the class is loaded.
        if (_singleton == null) {
            _singleton = new WeatherDbImpl();
        }
        return _singleton;
    }
    
    /********************* Mutators  ************************/
    // convenience call in case prepareWeatherDb() has not been called so far
    public abstract boolean prepareCatalogForDownload(int countryCode, int catalogType);
    
    public abstract boolean prepareWeatherDb();
    public abstract void saveFavorites(FavoriteStationCollection faves)  throws IOException;
    public abstract FavoriteStationCollection loadFavorites() throws IOException;
    public abstract FavoriteStationCollection makeFavoriteStationCollection();

    public abstract boolean prepareCacheDir();
    public abstract boolean getCacheExists(String stationid, int type);

    /********************* Accessors  ************************/
    public abstract String getWeatherCatalogDirUrl(int countryCode, int catalogType);
    public abstract boolean existsKeyInCatalog(int countryCode, int catalogType, String key);
    public abstract String getFileUrl(int countryCode, int catalogType, String key);
    public abstract int getCatalogFileType(int countryCode, int catalogType, String key);
    public abstract boolean hasFavoriteStations();
    public abstract String getCurrentStationFileUrl();
    public abstract String getCacheFileUrl(String stationid, int type);
    public abstract String getTmpFileUrl();
    public abstract String getRootCatalogKey(int countryCode, int catalogType);
    public abstract boolean isRootCatalogFile(int countryCode, int catalogType, String key);
    public abstract boolean getCanShowMonthlyPredictions(String stationid, int type);
    
    
    
    /**
     * An instance constant rather than a static one; getCanShowMonthlyPredictions compares its
     * type argument against it.
     */
    public final int CURRENT_STATION_RESPONSE               = 0;
}
