/*
 * Defines the abstract storage API for recorded tracks and hands out one shared implementation, a
 * FileTrackStore, created on first use. Three nested interfaces describe what callers can do with
 * stored items: TrackStoreEntry for a single stored track, TrackEntry for a track file with its
 * runs, analysis, points of interest and export flag, and DayEntry for a day within a season. The
 * abstract methods create and fill entries. In the test generator, startTrack opens an entry, and
 * saveTrackNew is then called on it repeatedly, with only the last call passing true.
 */
package milator.storage;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import milator.analyzer.AnalysisSummary;
import milator.analyzer.SegmentAnalyzer;
import milator.analyzersimple.TrackAnalysisEntry;
import milator.pois.PoiCollection;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.EditableRoute;
import milator.tracker.Track;
import milator.util.Exportable;
import milator.util.IntVector;
import milator.util.MaxCapacityExceededException;
import milator.util.VersionChangeException;

public abstract class TrackStore {

    public static final String TRK_EXTENSION = ".trk" ;
    /**
     * Typed as the concrete class, so getInstance only ever creates a FileTrackStore.
     */
    private static FileTrackStore  _singleton = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static TrackStore getInstance() {
        if (_singleton == null) {
            _singleton = new FileTrackStore();
        }
        return _singleton;
    }

    /*
     * A TrackStoreEntry represents a single track which is stored.
     */
    public interface TrackStoreEntry {
        public String getName() throws IllegalArgumentException ;
        public String getURL() ;
        public Track loadTrack() throws TrackStoreException ;
        public void deleteTrack() throws TrackStoreException ;
        public Track.TrackHeader loadTrackHeader() throws TrackStoreException ;
        public EdgeUniqueTrack loadUniqueTrack(boolean segmentOnly) throws TrackStoreException ;
        public void loadMergeUniqueTrack(EdgeUniqueTrack dst, boolean complete, boolean readRunFile)
            throws TrackStoreException;
        public void recreateUniqueTrack(boolean magDecUpdated, int headerVersion)
            throws TrackStoreException ;
        public boolean isTrackStoreEntryInProgress() ;
    }

    /*
     * A TrackEntry represents one file, and one record in a file for data storage.
     */
    public interface TrackEntry extends Exportable {
        public void  setName(String trackName) throws TrackStoreException ;
        public String getName() ;
        public String getURL() ;
        /**
         * Because this method takes a TrackEntry, it overloads Object.equals rather than
         * overriding it. Collections, and calls on references typed as Object, use the inherited
         * equals instead.
         */
        public boolean equals(TrackEntry other) ;

        public String getFileName() ;
        public Vector loadRunFile()  throws TrackStoreException,  VersionChangeException ;
        public void  serialize(EditableRoute track) throws IOException ;
        public void unserializeIntoEditable(EditableRoute route) throws  IOException,  MaxCapacityExceededException ;
        public  Vector loadCompleteRunFile()  throws TrackStoreException ,  VersionChangeException ;
        public EditableRoute  unserializeAsEditable()  throws IOException,  MaxCapacityExceededException ;
        /**
         * StorageOpWorker calls this for each entry of a DELETE_SPECIFIC_TRACKS job; an exception
         * here is recorded without stopping the other deletions.
         */
        public void deleteTrack() throws TrackStoreException ;

        public SegmentAnalyzer  loadSegmentAnalyzer(String summaryURL)  throws TrackStoreException ;
        public TrackAnalysisEntry loadAnalysisEntry()   throws TrackStoreException ;
        public TrackAnalysisEntry loadCompleteAnalysisEntry()  throws TrackStoreException ;
        public TrackAnalysisEntry loadAnalysisEntryFile(String analFileUrl) throws TrackStoreException ;
        public Vector getTrackSegmentEntries() throws TrackStoreException ;
        public void  saveOnRoutePOIs(IntVector indices, PoiCollection pois) throws IOException ;
        public PoiCollection loadOnRoutePois(int index) throws IOException ;
        public IntVector  loadOnRoutePoisIndex() throws IOException, NumberFormatException   ;
        public void  saveAlongRoutePOIs(PoiCollection pois) throws IOException ;
        public PoiCollection loadAlongRoutePois(int index)  throws  IOException ;
        public boolean hasAlongRoutePois()  ;
        public boolean hasOnRoutePois() ;
        public boolean isTrackEntryInProgress() ;
        public Vector loadRfile(String fileName)  throws TrackStoreException, VersionChangeException ;
        public String getRunFileUrl() ;
        public boolean isRunAnalysisComplete() ;
        public void  initForReAnalysis() throws TrackStoreException ;
        public void deleteOldUniqueTracks() ;
        public boolean getTrackExported() ;
        public void    setTrackExported(boolean val) ;
        /**
         * Declares TrackEmptyException separately from IOException, so callers handle that case
         * apart from write errors.
         */
        public void serializeGpx(OutputStream out, Object param) throws IOException, TrackEmptyException ;
    }

    /*
     * For every season entry, chop it up into days of the
     * calendar, and generate these days entries.
     */
    public interface DayEntry {
        public String getName() ;
        public String getURL() ;
        public String getSeasonName() ;
        public AnalysisSummary  loadDaySummary() throws TrackStoreException ;
        public void saveDaySummary(AnalysisSummary summary) throws TrackStoreException ;
        public Vector getTrackEntries() throws TrackStoreException ;
        /**
         * StorageOpWorker calls this for each entry of a DELETE_ALLTRACKS_FOR_DAYS job, collecting
         * failures instead of stopping.
         */
        public void deleteTrack() throws TrackStoreException ;
        public boolean isTodaysEntry()  ;
        public boolean inCurrentSeason() ;
        public boolean isDaySummaryComplete() ;
        public void reinitForDaySummary() ;
    }

    /**
     * The test generator calls this once per file, with the map key and view name, before saving
     * any points into the entry.
     */
    public abstract TrackEntry startTrack(String mapKey, String mapName)  throws TrackStoreException ;
    public abstract Vector getDayEntries(String mapKey)  throws TrackStoreException ;
    public abstract TrackEntry createTrackEntry(String fileUrl, String fileName, boolean inProgress) ;
    public abstract void saveSegmentedTrack(
        TrackStore.TrackEntry trackEntry,Track  track, String fileName, String extension, boolean complete)
        throws TrackStoreException  ;
    public abstract void saveTrackAnalysis(
        TrackStore.TrackEntry trackEntry, Track  track, String fileName, String extension, boolean convertAlongRoutePois)
        throws TrackStoreException ;
    /**
     * TestTrackGenerator passes false for every intermediate chunk, true only for the last save of
     * an entry, and -1 as headerVersion every time.
     */
    public abstract void  saveTrackNew(Track track, String fileName, TrackStore.TrackEntry entry, boolean saveUniqueTrack,
        int headerVersion) throws TrackStoreException ;
}
