/*
 * Loads the stored unique tracks of the queued track entries and merges them into one
 * EdgeUniqueTrack, then passes the result to a listener. Callers queue entries with addTrackEntry
 * before run or execute. runBody walks every segment of every entry, recreating any segment whose
 * stored track fails to load or has an outdated zoom, and attaches on-route and along-route POIs.
 * cancel only sets a flag that runBody checks before each entry and each segment; a cancelled run
 * clears the partial track and never calls the listener.
 */
package milator.storage;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import milator.pois.PoiCollection;
import milator.tracker.EdgeUniqueTrack;
import milator.util.Cancellable;

public class CancellableUniqueTrackLoader implements Cancellable, Runnable {
	/**
	 * Merge target: if null, the first segment loaded becomes the track, otherwise segments are
	 * merged into the track passed to the constructor.
	 */
	EdgeUniqueTrack _ut;
	UniqueTrackLoaderListener _listener;
	String _mapKey;
	private boolean _loadAsUndirected;
	private boolean _cancelled;
	/**
	 * Set when any entry fails; messages are appended to _errStr with no separator, so errors from
	 * several tracks run together.
	 */
	boolean _errFlag;
	String _errStr;
	Vector _vec;
	
	public CancellableUniqueTrackLoader(EdgeUniqueTrack ut, 
			UniqueTrackLoaderListener listener, String mapKey,
			boolean loadAsUndirected) {
		_ut = ut;
		_listener = listener;
		_mapKey = mapKey;
		_loadAsUndirected = loadAsUndirected;
		_cancelled = false;
		_errFlag = false;
		_errStr = "";
		_vec = new Vector();
	}
	
	/**
	 * Entries are processed in the order they were added; this must happen before the loader runs.
	 */
	public void addTrackEntry(TrackStore.TrackEntry trackEntry) {
		_vec.addElement(trackEntry);
	}
	
	/**
	 * Rebuilds the segment's stored unique track at the current suggested zoom and then loads or
	 * merges it, just as the normal path does; a TrackStoreException here escapes to runBody's
	 * per-entry catch, which drops the rest of that entry.
	 */
	private void retryFailedOperation(TrackStore.TrackStoreEntry segEntry, boolean connectToFirstSegment) 
			throws TrackStoreException {
		int zoom = EdgeUniqueTrack.getSuggestedZoomForUniqueTrack(-1);
		segEntry.recreateUniqueTrack(_loadAsUndirected, zoom);
		if(_ut == null) {
			_ut = segEntry.loadUniqueTrack(_loadAsUndirected);
		}
		else {
			segEntry.loadMergeUniqueTrack(_ut, _loadAsUndirected, connectToFirstSegment);
		}
	}

	/**
	 * Used only so POIs of a track with no segments still have a track to attach to; its zoom is
	 * fixed at 17, not taken from getSuggestedZoomForUniqueTrack.
	 */
	private void setUpDummyUniqueTrack() {
		_ut = EdgeUniqueTrack.makeEdgeUniqueTrack(_loadAsUndirected, 17);
	}
	
	private void runBody() {
		Enumeration iter = _vec.elements();
		while(iter.hasMoreElements()) {
			if(_cancelled) {
				return;
			}
			TrackStore.TrackEntry trkEntry = (TrackStore.TrackEntry) iter.nextElement();
			//Delete old unique tracks before loading
			trkEntry.deleteOldUniqueTracks();
			// Reset for each entry, so the first segment of every track merges with false and each
			// later segment with true.
			boolean connectToFirstSegment = false;
			boolean hasNoSegments = true;
			try {
				Vector trksegV = trkEntry.getTrackSegmentEntries();
				Enumeration trksegI = trksegV.elements();
				while (trksegI.hasMoreElements()) {
					if(_cancelled) {
						return;
					}
					hasNoSegments = false;
					TrackStore.TrackStoreEntry entry = (TrackStore.TrackStoreEntry) trksegI.nextElement();
					try {
						if(_ut == null) {
							_ut = entry.loadUniqueTrack(_loadAsUndirected);
							// A stored track saved at a different zoom is discarded and the throw
							// sends the segment through retryFailedOperation, so it is rebuilt at
							// the suggested zoom.
							if(_ut.getZoom() != EdgeUniqueTrack.getSuggestedZoomForUniqueTrack(-1)) {
								//The requested unique track is not a recent version
								_ut = null;
								throw new IOException("Forced to recreate");
							}
						}
						else {
							entry.loadMergeUniqueTrack(_ut, _loadAsUndirected, 
									connectToFirstSegment);
						}
						connectToFirstSegment = true;
					} catch (Exception e) {
						// connectToFirstSegment is still false here if the first segment failed,
						// so the rebuilt segment is handled like a first segment.
						retryFailedOperation(entry, connectToFirstSegment);
						connectToFirstSegment = true;
					}
				}
				//Load any pois for this track
				if(trkEntry.hasOnRoutePois()) {
					//If the track has no segments there is no unique track to add
					//the pois to, so make a dummy track so that the pois are not lost.
					if(hasNoSegments && _ut == null) {
						setUpDummyUniqueTrack();
					}
			
					// POIs are loaded at the merged track's zoom so they match its coordinates.
					PoiCollection poiCollection = trkEntry.loadOnRoutePois(_ut.getZoom());
					if(poiCollection != null && _ut != null) {
						_ut.addPoisToUniqueTrack(poiCollection);
					}
				}
				if(trkEntry.hasAlongRoutePois()) {
					if(hasNoSegments && _ut == null) {
						setUpDummyUniqueTrack();
					}
					PoiCollection poiCollection = trkEntry.loadAlongRoutePois(_ut.getZoom());
					if(poiCollection != null && _ut != null) {
						_ut.addPoisToUniqueTrack(poiCollection);
					}
				}
			}
			catch (Exception e) {
				_errFlag = true;
				_errStr += ("Loading track " + trkEntry.getName() + " " + e.toString());
			}
		}
		// Edge distances and directions are computed once, after all entries are merged, and only
		// when the drawing preference asks for them.
		if(_ut != null) {
			TrackStorePreferences prefs = TrackStorePreferences.getInstance();
			boolean drawEdgeAndDist = prefs.getDrawEdgeDistAndDirection();
			if(drawEdgeAndDist) {
				_ut.computeEdgeDistanceAndDirectionsIfNecessary();
			}
		}
	}
	
	public void cancel() {
		_cancelled = true;
	}
	
	public void execute() {
		try {
			runBody();
			// A cancelled run discards whatever was merged so far and reports nothing.
			if(_cancelled) {
				if(_ut != null) {
					_ut.clear();
				}
			}
			else if(_listener != null) {
				_listener.allUniqueTracksLoaded(_ut, _errFlag, _errStr);
			}
		}
		catch(Exception ex) {
			// Reached only by exceptions that runBody does not catch itself; the listener then
			// receives a null track with the error flag set.
			if(_listener != null && ! _cancelled) {
				_listener.allUniqueTracksLoaded(null, true, ex.toString());
			}
		}
	}
	
	public void run() {
		execute();
	}
}
