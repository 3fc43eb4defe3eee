/*
 * Stores the marine weather data as files under a marineweather directory below the base directory
 * from TrackStorePreferences. Every URL is rebuilt from that base on each call, so a changed base
 * directory takes effect at once. The URLs cover catalog directories per country and catalog type,
 * catalog files named by key, a gzip-compressed favorites file, an XML cache file per station and
 * a temporary file. The prepare methods create directories on demand, the base directory before
 * any subdirectory, and report success as a boolean. The favorites methods turn any failure into
 * an IOException.
 */
package milator.marineweather;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import milator.storage.TrackStorePreferences;
import milator.util.FileUtil;

public class WeatherDbImpl extends WeatherDb {

    private static final String MARINE_WEATHER_DIR = "marineweather";
    private static final String CAN_CATALOG_DIRNAME = "cantidestn";
    private static final String USA_TIDAL_CURRENTS_CATALOG_DIRNAME = "usacurrstn";
    private static final String USA_ACTIVE_CURRENTS_CATALOG_DIRNAME = "usactistn";
    private static final String NLD_CATALOG_DIRNAME = "nldtidestn";
    private static final String NOR_CATALOG_DIRNAME = "nortidestn";
    private static final String DEU_CATALOG_DIRNAME = "deutidestn";
    private static final String AUS_CATALOG_DIRNAME = "austidestn";
    private static final String NZL_CATALOG_DIRNAME = "nzltidestn";
    private static final String GBR_CATALOG_DIRNAME = "gbrtidestn";
    private static final String GBR_ACTIVE_CURRENT_CATALOG_DIRNAME = "gbrctistn";
    private static final String GBR_TIDAL_CURRENT_CATALOG_DIRNAME = "gbrcurrstn";
    private static final String USA_CATALOG_DIRNAME = "usatidestn";
    
    private static final String CURRENT_STATION_FILE = "noaacurrstns.txt";
    private static final String TOP_LEVEL_CATALOG_KEY = "top.top";
    private static final String STATION_FILE_EXTENSION = ".stn";
    private static final String FAVORITE_STATION_FILE = "favstns.txt.gz";
    private static final String CAN_TIDAL_CURRENT_CATALOG_DIRNAME = "cancurrstn";

    private static final String CACHE_DIR = "weacache";
    private static final String TMP_WEATHER_FILE = "weather.tmp";
    /**
     * Station id prefixes for which getCanShowMonthlyPredictions answers false.
     */
    private static String[] s_prefixesForLimitedPreds = { "GB_", "AU_", "NL_", "DE_"};

    public WeatherDbImpl() {
    }
    
    
    private String getWeatherDbDirUrl() {
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        String basedir = prefs.getBaseDirUrl();
        // Adds a slash only when one is missing, so a base of /data and a base of /data/ both give
        // /data/marineweather/.
        if (basedir.endsWith("/") == false) {
            basedir += "/";
        }
        String dirUrl = basedir + MARINE_WEATHER_DIR + "/";
        return dirUrl;
    }
   
    /********************* Mutators  ************************/
    public boolean prepareWeatherDb() {
        String dirUrl = getWeatherDbDirUrl();
        boolean retVal = FileUtil.createDir(dirUrl);
        return retVal;
    }

    private final String CURRENT_SATION_RESPONSE_SUFFIX = ".csr";
    private String getCurentStationResponseFileUrl(String stationId)  {
        String dirUrl = getWeatherDbDirUrl();
        // For a station id ABC this gives the weather directory plus ABC.csr.
        String retVal = dirUrl + stationId + CURRENT_SATION_RESPONSE_SUFFIX;
        return retVal;
    }

    public String getTmpFileUrl()  {
        String dirUrl = getWeatherDbDirUrl();
        String retVal = dirUrl + TMP_WEATHER_FILE;
        return retVal;
    }
    
    public String getCurrentStationFileUrl() {
        String dirUrl = getWeatherDbDirUrl();
        String retVal = dirUrl + CURRENT_STATION_FILE;
        return retVal;
    }

    /**
     * Maps country codes to the tide catalog directory, for example 3 to gbrtidestn/ under the
     * weather directory; any code not listed yields an empty string, which getFileUrl then turns
     * into a slash followed by the key.
     */
    private String getHighLowTideStaionCatalogDirUrl(int countryCode) {
        String basedirUrl = getWeatherDbDirUrl();
        String retVal = "";
        if (countryCode == 0) {
            retVal = basedirUrl + USA_CATALOG_DIRNAME + "/";
        } else if (countryCode == 3) {
            retVal = basedirUrl + GBR_CATALOG_DIRNAME + "/";
        } else if (countryCode == 7) {
            retVal = basedirUrl + DEU_CATALOG_DIRNAME + "/";
        } else if (countryCode == 2) {
            retVal = basedirUrl + NZL_CATALOG_DIRNAME + "/";
        } else if (countryCode == 1) {
            retVal = basedirUrl + CAN_CATALOG_DIRNAME + "/";
        } else if (countryCode == 26) {
            retVal = basedirUrl + AUS_CATALOG_DIRNAME + "/";
        } else if (countryCode == 4) {
            retVal = basedirUrl + NLD_CATALOG_DIRNAME + "/";
        } else if (countryCode == 23) {
            retVal = basedirUrl + NOR_CATALOG_DIRNAME + "/";
        }
        return retVal;
    }

    /**
     * Only country codes 0, 3 and 1 have tidal current directories; any other code gives an empty
     * string.
     */
    private String getTidalCurrentStationCatalogDirUrl(int countryCode) {
        String basedirUrl = getWeatherDbDirUrl();
        String retVal = "";
        if (countryCode == 0) {
            retVal = basedirUrl + USA_TIDAL_CURRENTS_CATALOG_DIRNAME + "/";
        } else if (countryCode == 3) {
            retVal = basedirUrl + GBR_TIDAL_CURRENT_CATALOG_DIRNAME + "/";
        } else if (countryCode == 1) {
            retVal = basedirUrl + CAN_TIDAL_CURRENT_CATALOG_DIRNAME + "/";
        }
        return retVal;
    }

    /**
     * Only country codes 0 and 3 have active current directories; any other code gives an empty
     * string.
     */
    private String getActiveCurrentStationCatalogDirUrl(int countryCode) {
        String basedirUrl = getWeatherDbDirUrl();
        String retVal = "";
        if (countryCode == 0) {
            retVal = basedirUrl + USA_ACTIVE_CURRENTS_CATALOG_DIRNAME + "/";
        } else if (countryCode == 3) {
            retVal = basedirUrl + GBR_ACTIVE_CURRENT_CATALOG_DIRNAME + "/";
        }
        return retVal;
    }


    
    public String getWeatherCatalogDirUrl(int countryCode, int catalogType) {
        // Dispatches on catalog type to the matching per-country lookup; an unknown catalog type
        // gives an empty string.
        return (catalogType == HIGH_LOW_TIDE_CATALOG) ? getHighLowTideStaionCatalogDirUrl(countryCode) :
                   ((catalogType == TIDAL_CURRENTS_CATALOG) ? getTidalCurrentStationCatalogDirUrl(countryCode):
                        ((catalogType == ACTIVE_CURRENTS_CATALOG) ? getActiveCurrentStationCatalogDirUrl(countryCode) :
                        "") );
    }

    private boolean prepareWeatherDbDir() {
        String dirUrl = getWeatherDbDirUrl();
        boolean retVal = FileUtil.createDir(dirUrl);
        return retVal;
    }

    /**
     * The catalog directory is only attempted after the base weather directory was created, and a
     * false result from either step is returned as false.
     */
    public boolean prepareCatalogForDownload(int countryCode, int catalogType) {
        boolean retVal = prepareWeatherDbDir();
        if (retVal) {
            String dirUrl = getWeatherCatalogDirUrl(countryCode, catalogType);
            if (FileUtil.createDir(dirUrl)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    /**
     * For country 0, the tide catalog and key top.top this yields the weather directory plus
     * usatidestn/top.top; the slash check matters when the directory lookup returned an empty
     * string.
     */
    public String getFileUrl(int countryCode, int catalogType, String key) {
        String retVal = getWeatherCatalogDirUrl(countryCode, catalogType);
         if (retVal.endsWith("/") == false) {
            retVal += "/";
        }
        retVal += key;
        return retVal;
    }

    public int getCatalogFileType(int countryCode, int catalogType, String key) {
        if (catalogType == HIGH_LOW_TIDE_CATALOG 
                || catalogType == ACTIVE_CURRENTS_CATALOG
                || catalogType == TIDAL_CURRENTS_CATALOG) {
            // Keys ending in .stn are station-list files (subtype 1) and all other keys are
            // key-value files (subtype 0), so top.top gives 0; the inner UNKNOWN branches cannot
            // be reached because the outer test already limits catalogType to the three known
            // values.
            return (key.endsWith(STATION_FILE_EXTENSION)) ?
                        ((catalogType == HIGH_LOW_TIDE_CATALOG) ?
                                WeatherDb.HIGH_LOW_TIDE_CATALOG_STATIONLIST_SUBTYPE :
                                ((catalogType == TIDAL_CURRENTS_CATALOG) ? TIDAL_CURRENTS_CATALOG_STATIONLIST_SUBTYPE :
                                    ((catalogType == ACTIVE_CURRENTS_CATALOG) ? ACTIVE_CURRENTS_CATALOG_STATIONLIST_SUBTYPE : UNKNOWN_CATALOG_FILE_TYPE) ) ) :
                                ((catalogType == HIGH_LOW_TIDE_CATALOG) ? 
                                        WeatherDb.HIGH_LOW_TIDE_CATALOG_KEY_VALUE_SUBTYPE :
                                        ((catalogType == TIDAL_CURRENTS_CATALOG) ? TIDAL_CURRENTS_CATALOG_KEY_VALUE_SUBTYPE :
                                            ((catalogType == ACTIVE_CURRENTS_CATALOG) ? ACTIVE_CURRENTS_CATALOG_KEY_VALUE_SUBTYPE : UNKNOWN_CATALOG_FILE_TYPE) ) )
                                    ;
        }
        return UNKNOWN_CATALOG_FILE_TYPE;
    }
    
    public String getRootCatalogKey(int countryCode, int catalogType) {
        // The arguments are ignored: every country and catalog type shares the same root key.
        return TOP_LEVEL_CATALOG_KEY;
    }
    
    public boolean isRootCatalogFile(int countryCode, int catalogType,String key) {
        String rootKey = getRootCatalogKey(countryCode, catalogType);
        // key must not be null, since equals is called on it.
        return key.equals(rootKey);
    }

    public boolean existsKeyInCatalog(int countryCode, int catalogType, String key) {
        String fileUrl = getFileUrl(countryCode, catalogType, key);
        return FileUtil.exists(fileUrl);
    }

    private String getFavoriteStaionFileUrl() {
        String dirUrl = getWeatherDbDirUrl();
        String retVal = dirUrl + FAVORITE_STATION_FILE;
        return retVal;
    }
    
    
    public  void saveFavorites(FavoriteStationCollection faves) throws IOException {
        PrintStream dout = null;
        try {
            // The base directory must exist before the favorites file is created in it.
            boolean succ = prepareWeatherDbDir();
            if (succ == false) {
                throw new IOException("Error creating weatherdb dir");
            }
            String fileUrl = getFavoriteStaionFileUrl();
            // create output stream
            FileOutputStream fout = FileUtil.createFile(fileUrl);

            // decorate with compressed writer
            GZIPOutputStream gzout = new GZIPOutputStream(fout);
            
            // Text is written through a PrintStream into gzip compression and then into the file,
            // so the file holds gzip-compressed text that loadFavorites reads back.
            dout = new PrintStream(gzout);
            
            faves.serializeAsText(dout);
            // Closing before checkError flushes the gzip trailer through the PrintStream, whose
            // write errors set a flag instead of throwing, so failures in the last bytes are
            // caught too.
            dout.close();
            if (dout.checkError()) {
                throw new IOException("Failed to save favorites : " + fileUrl);
            }

        } catch (Exception ex) {
            // Every failure, including the IOExceptions thrown above, is wrapped again, so the
            // message begins with the original exception's class name.
            throw new IOException(ex.toString());
        } finally {
            // Runs after a successful close too; closing a PrintStream again is harmless, and any
            // exception here is dropped so that it cannot hide the one being thrown.
            if (dout != null) {
                try {
                    dout.flush();
                    dout.close();
                } catch (Exception ex) {
                }
                dout = null;
            }
        }
    }

    public FavoriteStationCollection loadFavorites() throws IOException {
        InputStream input = null;
        GZIPInputStream gzin = null;
        String fileUrl = "";
        try {
            fileUrl = getFavoriteStaionFileUrl();
            File inputFile = new File(fileUrl);
            input = new FileInputStream(inputFile);
            gzin = new GZIPInputStream(input);
            InputStreamReader ireader = new InputStreamReader(gzin);
            
            LineNumberReader din = new LineNumberReader(ireader);
    
            // Built through makeFavoriteStationCollection, the same factory WeatherDbOper uses for
            // a new collection, so both paths give a FavoriteStationCollectionImpl.
            FavoriteStationCollection faves = makeFavoriteStationCollection();
            
            faves.unserializeFromText(din);
            return faves;
        } catch (Exception ex) {
            // The file URL is appended right after the cause's message with no separator; a
            // missing file also ends up here, since opening it throws.
            throw new IOException("Error loading favorities: " + ex.getMessage()+ fileUrl);
        } finally {
            // The gzip stream is closed first; closing it also closes the file stream beneath it,
            // and the second close of input is tolerated.
            if (gzin != null) {
                try {
                    gzin.close();
                } catch (Exception ex) {
                }
                gzin = null;
            }
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ex) {
                }
                input = null;
            }
        }
    }

    public boolean hasFavoriteStations() {
        // Tells only whether the file exists, not whether it holds any stations or can be read.
        String fileUrl = getFavoriteStaionFileUrl();
        return FileUtil.exists(fileUrl);
    }
    
    public FavoriteStationCollection makeFavoriteStationCollection() {
        FavoriteStationCollection faves = new FavoriteStationCollectionImpl();
        return faves;
    }
    
    private String getCacheDirUrl() {
        String dirUrl = getWeatherDbDirUrl();
        String retVal = dirUrl + CACHE_DIR + "/";
        return retVal;
    }


    public String getCacheFileUrl(String stationid, int type) {
        String dirUrl = getCacheDirUrl();
        // type is ignored: station X maps to weacache/X.xml under the weather directory for every
        // type.
        String retVal = dirUrl + stationid + ".xml";
        return retVal;
    }

    
    public boolean prepareCacheDir() {
        // Same order as prepareCatalogForDownload: the base directory first, then the cache
        // directory.
        boolean retVal = prepareWeatherDbDir();
        if (retVal) {
            String dirUrl = getCacheDirUrl();
            if (FileUtil.createDir(dirUrl)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean getCacheExists(String stationid, int type) {
        String fileUrl = getCacheFileUrl(stationid, type);
        boolean retVal = FileUtil.exists(fileUrl);
        return retVal;
    }
    
    public boolean getCanShowMonthlyPredictions(String stationid, int type) {
        // stations whose id starts with one of the limited prefixes get no monthly preds
        if (type == CURRENT_STATION_RESPONSE) {
            if (stationid != null) {
                try {
                    int num = s_prefixesForLimitedPreds.length;
                    for (int i = 0; i < num; i++) {
                        if (stationid.startsWith(s_prefixesForLimitedPreds[i])) {
                            return false;
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }
        return true;
    }

    
}
