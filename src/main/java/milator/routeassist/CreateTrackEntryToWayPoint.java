/*
 * Builds a two-point route from a start position to a point of interest and saves it as a new
 * track entry in a fresh temporary directory. run creates the directory, names the track after the
 * point, serializes the route into the entry, then reports the entry or the error to the listener
 * unless cancel was called first.
 */
package milator.routeassist;

import java.io.IOException;

import milator.pois.Poi;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.tracker.EditableRoute;
import milator.tracker.EditableRouteImpl;
import milator.util.Cancellable;
import milator.util.FileUtil;

public class CreateTrackEntryToWayPoint implements Runnable, Cancellable {

	private float _startLat;
	private float _startLon;
	private Poi _endPoi;
	private CreateTrackEntryToWayPointListener _listener;
	private boolean _cancelled;
	private boolean _err;
	private String _errStr;
	private TrackStore.TrackEntry _trackEntry;
	
	/**
	 * Folder under the track store's base directory; every call to prepareAndGetTempUrlForRoute
	 * wipes it.
	 */
	private static String s_tempdir = "tmproute_dir";
	
	public CreateTrackEntryToWayPoint(float startLat, float startLon, Poi endPoi, 
		CreateTrackEntryToWayPointListener listener) {
		
		_startLat = startLat;
		_startLon = startLon;
		_endPoi = endPoi;
		_listener = listener;
		_cancelled = false;
		_err = false;
		_errStr = "";
		_trackEntry = null;
	}
	
	/**
	 * Deletes the whole temp folder, so any earlier temporary route is lost, then makes a new
	 * subfolder named tmp plus the current millisecond count. For base dir /data this gives
	 * /data/tmproute_dir/tmp followed by that count. A failed delete is ignored, but a failed
	 * subfolder creation throws.
	 */
	private static String prepareAndGetTempUrlForRoute() throws IOException {
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		String topdir = prefs.getBaseDirUrl();
		if (topdir.endsWith("/") == false) {
			topdir += "/";
		}
		String tempdirurl = topdir + s_tempdir + "/";
		
		// kill the existing temp 
		try {
			FileUtil.deleteFolder(tempdirurl);
		}
		catch(Exception ex) {
			// ignore error on delete
		}
		FileUtil.createDir(tempdirurl);
		
		// now ready to create a new entry
		String retVal = tempdirurl + "tmp" + System.currentTimeMillis();
		boolean succ = FileUtil.createDir(retVal);
		if (succ == false) {
			throw new IOException("Error creating temp directly to hold temp route.");
		}
		return retVal;
	}
	
	private void execute() {
		try {
			
			// create a temp dir to hold this path
			String dirUrl = prepareAndGetTempUrlForRoute();
			TrackStore tstore = TrackStore.getInstance();
			
			// get the poi name
			String poiname = _endPoi.getName();
			// A point without a name falls back to its coordinates, giving a name such as
			// To:12.5,-3.25; the end label of the route below still uses the raw name.
			if ((poiname == null) || (poiname.equals(""))) {
				poiname = _endPoi.getLatitude() + "," + _endPoi.getLongitude();
			}
			String name = "To:" + poiname;
			
			TrackStore.TrackEntry trackEntry  = tstore.createTrackEntry(dirUrl, name, true);
			
			// update the end points
			EditableRoute eroute = new EditableRouteImpl();

			// add vector points now
			eroute.addLonLat(_startLon, _startLat, "Start");
			eroute.addLonLat(_endPoi.getLongitude(), _endPoi.getLatitude(), _endPoi.getName());
			
			// serialize the trackentry
			trackEntry.serialize(eroute);
			
			// Set only after serialization succeeds, so on failure the listener gets a null entry.
			_trackEntry = trackEntry;
			
		}
		catch(Exception ex) {
			_err = true;
			_errStr = ex.toString();
		}
	}

	private void runBody() {
		try {
			execute();
			if ((getCancelled() == false) && (_listener != null)) {
				_listener.trackEntryToWayPointCreated(_err, _errStr,_trackEntry);
			}
		}
		catch(Exception ex) {
			if ((getCancelled() == false) && (_listener != null)) {
				_err = true;
				_errStr = ex.toString();
				_trackEntry = null;
				_listener.trackEntryToWayPointCreated(_err, _errStr,_trackEntry);
			}
		}
	}
	
	public void run() {
		runBody();
	}

	/**
	 * Only suppresses the callback; the work in execute is not interrupted.
	 */
	public void cancel() {
		_cancelled = true;
	}
	
	private boolean getCancelled() {
		return _cancelled;
	}

	///////////////////////////////////////////////////////
	public interface CreateTrackEntryToWayPointListener {
		
		public void trackEntryToWayPointCreated(boolean err, String errStr, TrackStore.TrackEntry trackEntry);
		
	}
	///////////////////////////////////////////////////////
}
