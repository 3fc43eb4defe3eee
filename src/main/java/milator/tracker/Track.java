/*
 * Holds a recorded GPS track as an ordered Vector of GpsPosition points, whose time offsets are
 * milliseconds relative to a start time, and converts it between live Android fixes, a binary
 * stream and GPX text. The binary form is a header (int version, long start, long end) followed by
 * point records that are read until the stream ends; reading the header also resets the track's
 * start time. The caller builds GPX output from the static header, track-start, per-point,
 * track-end and footer writers, in that order. A track flagged as in progress refuses to be
 * cleared, and static helpers feed points into UniqueTrack and EdgeUniqueTrack builders or stream
 * float coordinate arrays without building a Track.
 */
package milator.tracker;

import android.location.Location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.storage.AppType;
import milator.util.FileUtil;
import milator.util.FloatVector;
import milator.util.IntVector;
import milator.util.MaxCapacityExceededException;

public
class Track {
    /**
     * Points in recording order; every read casts elements to GpsPosition, so only GpsPosition
     * objects may be added.
     */
    private Vector trackPoints;
    /**
     * Base for the points' time offsets; set by the first live fix, by reading a header, or by
     * setStartTime.
     */
    private long _startTime;
    private String name;
    /**
     * Header read by unserialize; stays null for tracks built in memory, and then getTrackHeader
     * makes one up on each call.
     */
    private TrackHeader _header;
    /**
     * While true, clear leaves the points untouched; it is changed only through the package-level
     * setTrackInProgress.
     */
    private boolean _trackInProgress;
    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
    private static int CURRENT_VERSION = 1;
    private static String COMPANY_NAME = "Example Software Inc";

    /**
     * Start time, end time and format version of a stored track; the duration is end minus start,
     * e.g. start 1000 and end 61000 give 60000 ms.
     */
    public
    class TrackHeader {
        private long _startTime;
        private long _endTime;
        private int _version;
    	public TrackHeader(long st, long et, int version) {
    		_startTime = st;
    		_endTime = et;
    		_version = version;
    	}
    	public long getStartTime() {
    		return _startTime;
    	}
    	public long getDuration() {
    		return _endTime - _startTime;
    	}
    	public int getVersion() {
    		return _version;
    	}
    	public void setStartTime(long tt) {
			_startTime = tt;
		}
    }

    public Track() { 
    	trackPoints = new Vector();
    	_startTime = System.currentTimeMillis();
    	name = "";
    	_header = null;
    	_trackInProgress = false;
    }

    public int getPositionCount() {
        int positionCount = trackPoints.size();
        return positionCount;
    }

    public boolean getEmpty() {
        int positionCount = trackPoints.size();
        return positionCount == 0;
    }

    public Enumeration getTrackPointsEnumeration() {
        return trackPoints.elements();
    }

    /**
     * The index must lie in 0..size-1; any other index throws, as Vector.elementAt does.
     */
    public GpsPosition getPosition(int positionNumber) throws ArrayIndexOutOfBoundsException {
        GpsPosition result = (GpsPosition) trackPoints.elementAt(positionNumber);
        return result;
    }

    public GpsPosition getStartPosition() {
        GpsPosition result = null;
        // Returns null for an empty track instead of throwing.
        if ((trackPoints != null) && (trackPoints.size() != 0)) {
            try {
                result = (GpsPosition) trackPoints.firstElement();
            } catch (NoSuchElementException e) {
            }
        }
        return result;
    }

    public GpsPosition getEndPosition() {
        GpsPosition result = null;
        if ((trackPoints != null) && (trackPoints.size() != 0)) {
            try {
                result = (GpsPosition) trackPoints.lastElement();
            } catch (NoSuchElementException e) {
            }
        }
        return result;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    /**
     * Converts an Android fix into a GpsPosition whose offset is counted from _startTime; a
     * missing altitude or speed becomes 0. The first point of an empty track redefines _startTime
     * as its own timestamp and gets offset 0, e.g. a first fix at 5000 and the next at 7500 give
     * offsets 0 and 2500.
     */
    public void addCurrentPosition(Location location) {
        double actualLongitude = location.getLongitude();
        double actualLatitude = location.getLatitude();
        float horizontalAccuracy = location.getAccuracy();
        float altitude = 0.0f;
        if (location.hasAltitude()) {
            altitude = (float) location.getAltitude();
        }
        float speed = 0.0f;
        if (location.hasSpeed()) {
            speed = location.getSpeed();
        }
        long ts = 0;
        if(AppType.isPlaybook()) {
        	// On Playbook the current time is used instead of the fix time
        	ts = System.currentTimeMillis();
        }
        else {
        	ts = location.getTime();
        }
        GpsPosition pos;
        if(trackPoints.size()>0){
			// The offset is cast to int, so it can hold about 24.8 days of milliseconds after the
			// first point.
			pos = new GpsPosition(actualLatitude, actualLongitude, speed, (int) (ts - _startTime), horizontalAccuracy, altitude);
        } else {
        	_startTime = ts;
			pos = new GpsPosition(actualLatitude, actualLongitude, speed, 0, horizontalAccuracy, altitude);
        }
        addPosition(pos);
    }

    public void addPosition(GpsPosition pos) {
        trackPoints.addElement(pos);
    }

    public void clear() {
    	// Prevents a track that is still recording from losing its points; the request is only
    	// logged.
    	if(!_trackInProgress) {
    		trackPoints.removeAllElements();
    	}
    	else {
    		System.out.println("WONT CLEAR TRACK IN PROGRESS");
    	}
    }

    /**
     * Writes the 20-byte header that skipTrackHeader and unserializeTrackHeader read back: a
     * 4-byte version followed by 8-byte start and end times.
     */
    private static void serializeAsTrackHeader(
    		DataOutputStream dos, int version, long startTime, long endTime) 
    throws IOException {
    	dos.writeInt(version);
    	dos.writeLong(startTime);
    	dos.writeLong(endTime);
    }
    
    private void serializeTrackHeader(DataOutputStream dos) throws IOException {
    	// The end time written is the moment of writing, not the time of the last point.
    	serializeAsTrackHeader(dos, CURRENT_VERSION, _startTime, System.currentTimeMillis());
    }
    
    private static void skipTrackHeader(DataInputStream dis) throws IOException {
    	dis.readInt();
    	dis.readLong();
    	dis.readLong();
    }
    
    /**
     * Besides returning the header, it overwrites _startTime, so the offsets read afterwards are
     * relative to the stored start.
     */
    public TrackHeader unserializeTrackHeader(DataInputStream dis) throws IOException {
    	int version = dis.readInt();
    	long st = dis.readLong();
    	long et = dis.readLong();
    	_startTime = st;
    	TrackHeader header = new TrackHeader(st, et,  version);
    	return header;
    }
    
    /**
     * The output layout is exactly what unserialize expects: the header, then the point records
     * back to back with no count.
     */
    public void serialize(DataOutputStream dos) throws IOException {
    	serializeTrackHeader(dos);
        int numPoints = trackPoints.size();
        for (int i = 0; i < numPoints; ++i) {
            GpsPosition pos = (GpsPosition) trackPoints.elementAt(i);
            pos.serialize(dos);
        }
    }

    /**
     * Replaces all points and reads records until EOFException, which is the normal stop. Any
     * other failure is rethrown as an IOException, and the points read so far stay in the track.
     */
    public void unserialize(DataInputStream dis) throws IOException {
    	_header = unserializeTrackHeader(dis);
        trackPoints  = new Vector();
        try {
            for(;;) {
                GpsPosition pos = new GpsPosition();
                pos.unserialize(dis);
                addPosition(pos);
            }
        } catch (EOFException e) {
           // Frees the Vector's spare capacity once the final size is known.
           trackPoints.trimToSize();
        } catch (Exception ex) {
        	throw new IOException(ex.toString());
        }
    }

    /**
     * Writes only the per-point elements; the caller wraps them with addGpxTrackStart and
     * addGpxTrackEnd. currentFloatPathIndex is the position of the first point in a larger path
     * and goes up by one for each point. When the binary search on poiIndicesInLatLon finds it,
     * the result is used as an index into onRoutePois, and that POI's name labels the point.
     * Failed lookups are ignored, so the point is written without a name.
     */
    public void serializeGpx(OutputStream gpx, int currentFloatPathIndex, IntVector poiIndicesInLatLon, PoiCollection onRoutePois) throws IOException {
        boolean handleNegativeEleve = false;
        int numPoints = trackPoints.size();

        for (int i = 0; i < numPoints; ++i) {
            String name = null;

            if ((poiIndicesInLatLon != null) && (onRoutePois != null)) {
                try {
                    int poiIndex = poiIndicesInLatLon.findIndexByBinarySearch(currentFloatPathIndex);
                    if (poiIndex != -1) {
                        Poi poi = onRoutePois.elementAt(poiIndex);
                        if (poi != null) {
                            name = poi.getName();
                        }
                    }
                } catch (Exception e) {
                }
            }

            GpsPosition pos = (GpsPosition) trackPoints.elementAt(i);
            pos.serializeGpx(gpx, _startTime, handleNegativeEleve, name);
            ++currentFloatPathIndex;
        }
    }
    
    /**
     * Without a read header, each call returns a new header that starts at _startTime and ends
     * now.
     */
    public TrackHeader getTrackHeader() {
    	return (_header != null)? _header: new TrackHeader(
    			_startTime, System.currentTimeMillis(), CURRENT_VERSION);
    }
    
    /**
     * Feeds every point, in order, into a UniqueTrack built for the given zoom.
     */
    public static UniqueTrack getUniqueTrack(Track trk, int zoom) {
    	UniqueTrack ut = new UniqueTrack(zoom);
    	Enumeration pointsIter = trk.getTrackPointsEnumeration();
        while (pointsIter.hasMoreElements()) {
            GpsPosition pos = (GpsPosition) pointsIter.nextElement();
            ut.addPosition(pos);
        }
        return ut;
    }

    public static EdgeUniqueTrack getEdgeUniqueTrack(Track track, boolean undirected, int zoom) {
    	// The creater needs init before any points and finish before getEdgeUniqueTrack.
    	EdgeUniqueTrack.EdgeUniqueTrackCreater eutc = new EdgeUniqueTrack.EdgeUniqueTrackCreater();
    	
    	eutc.init(undirected, zoom);
        Enumeration pointsIter = track.getTrackPointsEnumeration();
        while (pointsIter.hasMoreElements()) {
            GpsPosition pos = (GpsPosition) pointsIter.nextElement();
            eutc.addPosition(pos);
        }
        
        eutc.finish();
        
        EdgeUniqueTrack eut = eutc.getEdgeUniqueTrack();
        return eut;
    }

    public static void addGpxHeader(OutputStream gpx) throws IOException {
        byte[] data = (XML_HEADER +
                       "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" creator=\"" +
                       COMPANY_NAME +
                       "\">\r\n").getBytes("UTF-8");
        gpx.write(data);
    }

    public static void addGpxTrackStart(OutputStream gpx, String name) throws IOException {
        // The name is wrapped in CDATA so that markup characters in it need no escaping.
        byte[] data = ("<trk>\r\n<name><![CDATA[" +
        				name + 
        				"]]></name><trkseg>\r\n").getBytes("UTF-8");
        gpx.write(data);
    }

    public static void addGpxTrackEnd(OutputStream gpx) throws IOException {
        byte[] data = ("</trkseg>\r\n</trk>\r\n").getBytes("UTF-8");
        gpx.write(data);
    }

    public static void addGpxFooter(OutputStream gpx) throws IOException {
        byte[] data = "</gpx>\r\n".getBytes("UTF-8");
        gpx.write(data);
    }

    public static void addGpxUuid(OutputStream gpx, String uuid) throws IOException {
    	// Writes nothing for a null or empty uuid.
    	if (uuid != null && !uuid.equals(""))
    	{
        	String str = "<uuid>"+uuid+"</uuid>\r\n";
        	FileUtil.writeStringToOutputStream(str, gpx);    		
    	}
    }
    
    /**
     * Package-private, so only code in this package can protect a track from clear.
     */
    void setTrackInProgress(boolean b) {
    	_trackInProgress = b;
    }
    
    public boolean getTrackInProgress() {
   		return _trackInProgress;
    }

	/**
	 * When no header was read, getTrackHeader derives one from _startTime, so assigning the field
	 * alone covers that case.
	 */
	public void setStartTime(long tt) {
		_startTime = tt;
		TrackHeader hdr = getTrackHeader();
		hdr.setStartTime(tt);
	}
	
	/**
	 * Prefers the start time of the read header and otherwise falls back to _startTime.
	 */
	public long getStartTime() {
		TrackHeader hdr = getTrackHeader();
		long tt = hdr.getStartTime();
		return tt;
	}
	
    /**
     * Writes parallel float arrays in the same binary layout as serialize, without building a
     * Track. Both header times are the current time, and points startIndex..endIndex are
     * inclusive, with endIndex clamped to the last element. Each point gets offset 1000*i and zero
     * speed, accuracy and altitude; a single GpsPosition is reused for every record. E.g. indices
     * 2..10 on 5 elements write indices 2..4 with offsets 2000, 3000 and 4000.
     */
    public static void serializeAsTrack(
    		DataOutputStream dos, FloatVector longitudearray, FloatVector latitudearray, 
    		int startIndex, int endIndex) throws IOException {
            	
    	serializeAsTrackHeader(dos, 
    			CURRENT_VERSION, 
    			System.currentTimeMillis(), 
    			System.currentTimeMillis());
    	final int len  = longitudearray.getSize();
    	endIndex = Math.min(endIndex, len - 1);
    	
		GpsPosition pos = new GpsPosition();
		for(int i=startIndex; i<=endIndex; i++) {
			final float longitude  = longitudearray.elementAt(i);
			final float latitude = latitudearray.elementAt(i);
			pos.latitude = latitude;
			pos.longitude = longitude;
			pos._speed = 0;
			pos._timeOffset = 1000*i; // one second steps
			pos._horizontalAccuracy = 0;
			pos._altitude = 0;
			pos.serialize(dos);
		}
    }
    
    /**
     * Appends to the arrays after skipping the header. The count starts at the arrays' existing
     * size, so maxPointsAllowed caps the arrays' total, not the file's points. The cap is checked
     * after each append, e.g. a cap of 3 on empty arrays appends a fourth point and then throws.
     */
    public static void unserializeIntoFloatVector(
    		DataInputStream dis, FloatVector longitudearray, FloatVector latitudearray, int maxPointsAllowed) 
    throws IOException, MaxCapacityExceededException {
        skipTrackHeader(dis);
        try {
        	int numInArray = longitudearray.getSize();
            for(;;) {
                GpsPosition.unserializeIntoFloatVector(dis, longitudearray, latitudearray);
                numInArray++;
                if(numInArray > maxPointsAllowed) {
                	throw new MaxCapacityExceededException(
                			"This file has more points than " + maxPointsAllowed);
                }
            }
        } catch (EOFException e) {
        } catch (MaxCapacityExceededException ex) {
         	// These are rethrown as they are so that the catch-all below does not wrap them.
         	throw ex;
        } catch (IOException ex) {
         	throw ex;
        } catch (Exception ex) {
        	throw new IOException(ex.toString());
        }
    }
	
    /**
     * Reverses the points in place by swapping from both ends toward the middle, and swaps their
     * time offsets too, so offsets still ascend. E.g. A(0), B(10), C(25) becomes C(0), B(10),
     * A(25); the middle point of an odd-length track keeps its offset.
     */
    public void reverse() {
		Vector elements = trackPoints;
		int startIndex = 0;
		int endIndex = elements.size() - 1;
		
		while(startIndex < endIndex) {
			GpsPosition st = (GpsPosition) elements.elementAt(startIndex);
			int stoffset = st.getTimeOffset();
			
			GpsPosition end = (GpsPosition) elements.elementAt(endIndex);
			int endoffset = end.getTimeOffset();
			
			st.setTimeOffset(endoffset);
			end.setTimeOffset(stoffset);
			
			elements.setElementAt(end,  startIndex);
			elements.setElementAt(st, endIndex);
			
			startIndex++;
			endIndex--;
		}
    }
}
