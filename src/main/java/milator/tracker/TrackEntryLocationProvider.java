/*
 * Replays a stored track entry as simulated Android location fixes and is meant to run on its own
 * thread through run. It loads each segment of the entry in turn and hands every point to the
 * listener as a Location stamped with the current time, sleeping 500 ms between points whatever
 * the recorded timing was. cancel stops delivery at once and stops further segments from loading,
 * but the remaining points of the current segment are still waited through. Errors are only
 * logged.
 */
package milator.tracker;

import android.location.Location;

import java.util.Enumeration;
import java.util.Vector;

import milator.storage.TrackStore;
import milator.util.Cancellable;
import milator.util.CollectionUtil;
import milator.util.Dbg;

class TrackEntryLocationProvider implements Cancellable, Runnable {
	
    public interface TrackEntryLocationProviderListener {
        /**
         * The replay here always passes false for the second argument.
         */
        void simulatedLocationUpdate(Location location, boolean ignored);
    }

    private static final String TRACK_ENTRY_LOCATION_PROVIDER = "track_entry_location_provider";
	TrackStore.TrackEntry _trackEntry;
    private TrackEntryLocationProviderListener _listener;
    /**
     * Fixed delay between replayed points, in milliseconds; recorded time offsets are not used.
     */
    private static long TIME_BETWEEN_LOCATION_UPDATES = 500;
    private boolean _cancelled;
    private boolean _err;
    private String _errStr;
    
    public TrackEntryLocationProvider(TrackStore.TrackEntry trackEntry, TrackEntryLocationProviderListener listener){
    	_trackEntry = trackEntry;
    	_listener = listener;
    	_cancelled = false;
    	_err = false;
    	_errStr = "";
    }
    
    private boolean getCancelled() {
    	return _cancelled;
    }
    @Override
    public void cancel() {
    	_cancelled = true;
    }
    
    /**
     * With reverse set, both the segment list and the points of each loaded segment are reversed,
     * so playback runs from the end to the start; run always passes false.
     */
    private void execute(boolean reverse) {
    	try {
    		String str = (reverse?" REVERSE ":" REGULAR ");
    		Dbg.println(str+"START:"+System.currentTimeMillis());
    		Vector trksegV = _trackEntry.getTrackSegmentEntries();
    		if(reverse) {
    			CollectionUtil.reverse(trksegV);
    		}
    		Enumeration trksegI = trksegV.elements();
    		while(trksegI.hasMoreElements()){
				TrackStore.TrackStoreEntry segment = (TrackStore.TrackStoreEntry)trksegI
						.nextElement();
				if(getCancelled()) {
					return;
				}
				Track loadedSegment = segment.loadTrack();
				if(reverse) {
	    			loadedSegment.reverse();
	    		}
				
				Enumeration iter = loadedSegment.getTrackPointsEnumeration();
		        while (iter.hasMoreElements()) {
		            GpsPosition pos = (GpsPosition) iter.nextElement();
		            float latitude = (float) pos.latitude;
		            float longitude = (float) pos.longitude;

		            if (!getCancelled() &&  _listener != null) {
		            	Location location = new Location(TRACK_ENTRY_LOCATION_PROVIDER);
		            	location.setLatitude(latitude);
		            	location.setLongitude(longitude);
		            	// Stamped with the current time so that receivers see each point as a
		            	// fresh fix.
		            	location.setTime(System.currentTimeMillis());
		            	float speed = pos._speed;
		            	location.setSpeed(speed);
		            	location.setAltitude(0);
		            	// Accuracy and altitude are fixed, because stored points are replayed
		            	// without their recorded values.
		            	location.setAccuracy(30); // 30 meters
		            	// Bearing is left unset to show it is unknown.
		            	location.removeBearing(); // unknown
		            	_listener.simulatedLocationUpdate(location, false);
		            }
		            // Sleeps even after cancel, so a cancelled replay still takes time to leave
		            // the current segment.
		            Thread.sleep(TIME_BETWEEN_LOCATION_UPDATES);
		        }
    		}
    		Dbg.println("END:"+System.currentTimeMillis());
    	} catch(Exception ign) {
    		Dbg.println("ERROR in TrackEntryLocationProvider:" + ign.toString());
    	}
    }

     @Override
    public void run() {
    	execute(false);
    }
}
