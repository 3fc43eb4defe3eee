/*
 * Declares the abstract store for imported routes, in which tracks and way point collections are
 * addressed by string keys and handled through entry objects. Callers can list keys, look up
 * entries, rename and delete them, and start, save and commit temporary tracks and way point
 * collections. getInstance hands out one shared object backed by RouteDbImpl, and store failures
 * surface as RouteDbException.
 */
package milator.routeimport;

import java.io.IOException;
import java.util.Enumeration;

import milator.pois.PoiCollection;
import milator.storage.TrackStore;
import milator.tracker.EditableRoute;
import milator.tracker.Track;
import milator.util.Exportable;
import milator.util.IntVector;

public abstract class RouteDb{
  /**
   * Handle on one stored way point collection, identified by its key, with a display name and a
   * URL.
   */
  public static interface WayptCollectionEntry extends Exportable{
    boolean isDefaultCollectionEntry();

    public String getKey();
    public String getName();
    public String getURL();
  }

  /**
   * Key and display name kept as constants so every caller refers to the default way point
   * collection the same way.
   */
  public static final String DEFAULT_WAYPT_KEY = "__default_waypt__";
  public static final String DEFAULT_WAYPT_NAME = "Default Way Points";
  public static final int ROUTE_ZOOM_LEVEL_FOR_UNIQUE = 17;

  public abstract boolean canImportFromLegacyWithoutDataLoss();

  public abstract void rereadIndices();

  public abstract String getLegacyTopImportDirUrl();

  public abstract String getTempUrlForNetworkImport(String networkUrl);
  public abstract String getTempDirUrlForUnarchive();

  public abstract String getTopImportDirUrl();

  public abstract Enumeration importedWayPointCollectionKeys();

  public abstract Enumeration importedTrackKeys();

  public abstract WayptCollectionEntry makeWayptCollectionEntry(String key, String name);

  // gets stored way point collection given a key
  public abstract WayptCollectionEntry getWayptCollectionEntry(String key, String trackNameIfNeeded);

  public abstract TrackStore.TrackEntry getTrackEntry(String key, String trackNameIfNeeded);

  public abstract void deleteWayPointCollection(WayptCollectionEntry entry) throws RouteDbException;

  public abstract void renameWayptCollection(WayptCollectionEntry entry, String newName) throws RouteDbException;

  /**
   * Returns an entry for a new temporary collection, which commitWayPointCollection later takes
   * together with the way points to store.
   */
  public abstract WayptCollectionEntry startTempWayPointCollection(String defaultName) throws RouteDbException;

  public abstract void renameTrack(TrackStore.TrackEntry entry, String newName) throws RouteDbException;

  public abstract void deleteTrack(TrackStore.TrackEntry entry) throws RouteDbException;

  public abstract TrackStore.TrackEntry startTempTrack(String defaultName, boolean isForEditing) throws RouteDbException;

  public abstract void saveTempTrack(TrackStore.TrackEntry entry, Track track) throws RouteDbException;

  public abstract void commitTempTrack(TrackStore.TrackEntry tempEntry,
                                       IntVector wayPtIndices, PoiCollection importedWayPts,
                                       PoiCollection fenceWayPts) throws RouteDbException;

  public abstract void commitWayPointCollection(WayptCollectionEntry tempEntry, PoiCollection importedWayPts) throws RouteDbException;

  public abstract TrackStore.TrackEntry saveEditedRoute(EditableRoute editedRoute, String newUrl) throws RouteDbException, IOException;

  // implementation

  private static RouteDb _singleton = null;

  /**
   * Builds the RouteDbImpl on the first call only, then returns that same object on every later
   * call.
   */
  public static RouteDb getInstance(){
    if (_singleton == null){
      _singleton = new RouteDbImpl();
    }
    return _singleton;
  }

  /**
   * Checked exception for store failures; the Throwable constructor keeps only t.toString() as the
   * message and does not set it as the cause.
   */
  public static class RouteDbException extends Exception{
    public RouteDbException(Throwable t){
      super(t.toString());
    }

    public RouteDbException(String s){
      super(s);
    }

  }
}
