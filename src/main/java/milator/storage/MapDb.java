/*
 * Abstract storage facade that declares lookups for file paths, HTTP URLs, map and track
 * directories, a catalog, a resort tree per country code, and purchase keys. It holds no data
 * itself. getInstance lazily creates one MapDbImpl and returns it on every later call, so all
 * callers share that object's state. Callers such as FidToName reach storage only through that
 * instance.
 */
package milator.storage;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import milator.util.Pair;
import milator.util.Tree;
import milator.view.MapViewParams;

public abstract class MapDb {
    /**
     * Declared as MapDb but only ever assigned a MapDbImpl by getInstance.
     */
    private static MapDb _singleton = null;
    public MapDb() {
    }

    /**
     * The first call creates the implementation and later calls reuse it; constructing MapDbImpl
     * directly would bypass the shared instance.
     */
    public static MapDb getInstance() {
	if (_singleton == null) {
	    _singleton = new MapDbImpl();
	}
        return _singleton;
    }

    public abstract Vector getKeyList();
    public abstract Tree getResortTree(int countryCode);
    public abstract String getResortListFileUrl(int countryCode);
    public abstract String getResortListHttpUrl(int countryCode);
    public abstract String getBaseDirUrl();
    public abstract String getLegacyBaseDirUrl();
    public abstract String getMapDirUrl(String resortName, String version, boolean top);
    public abstract String getMapZipFileUrl(String resortName, String version);
    public abstract Pair getMapProperties(String resortName);
    public abstract String getGisDirUrl(String mapdir);
    public abstract String getTileDirUrl(String mapdir);
    /**
     * FidToName calls endsWith on the result and reads it as a file path, so the value must be
     * non-null; a ".txt" suffix selects the line-based loader.
     */
    public abstract String getFeaturNamesFileUrl(String resortName);
    public abstract String getWayPointFileUrl(String resortName, String username);
    public abstract String getTrackDirectory(String resortName, String track, boolean forRead);
    public abstract String getTrackDirectoryUrl(String resortName, String track, boolean forRead);
    public abstract int numTrackDirs();
    public abstract int numDownloadedMaps();
    public abstract String getPoiFileUrl(String resortName);
    public abstract String getLegacyTopTrackDirectory();
    public abstract Enumeration keysTracks();
    public abstract String getTopMapDirUrl();
    public abstract boolean mapExists(String resortName);
    public abstract Pair getTrackProperties(String trackName);
    public abstract void deleteTracks(String key)  throws MilaTorException;
    public abstract void deleteAllMaps() throws IOException;
    public abstract void deleteDownloadedMap(String version) throws MilaTorException;
    public abstract void deleteAllBackgroundMaps()  throws Exception;
    public abstract MapViewParams getMapViewParams(String mapDir);
    public abstract Enumeration keys();
    public abstract void setCatalog(Vector catalog);
    public abstract Vector getCatalog();
    public abstract void setResortTree(Tree v, int countryCode);
    public abstract void saveDownloadedMap(String version, String boundsStr, long downloadCount, double rate, boolean success, String url) throws MilaTorException;

    public abstract String getTmpDirUrlForAnalysis(boolean create);
    public abstract String getFileHttpUrl(String resortName, Vector orders, String boundsStr, boolean getUrl, int width, 
                                 String username, String sessionId, String method, String language, 
					  boolean ignoreStraightLine, boolean activeLaunch);
    public abstract String getKeyVerifyHttpUrl(String username, String key);
    public abstract String getUpdateCheckUrl(String username);
    public abstract void clearKeys();
    public abstract void addKey(String decryptedKey);
    public abstract String getMapPartsHttpUrl(String resortName, Vector parts, boolean epsgMode, int numRetries, String userName, String sessionId, String lang,
					      boolean raw, boolean asStandAlone);
}
