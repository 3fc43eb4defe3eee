/*
 * Imports a GPX file, gzip-compressed when its suffix says so, with a SAX parser that writes into
 * RouteDb. Each trk or rte becomes a temporary track whose segments are saved as they close and
 * which is committed when the track closes; named track points become on-route POIs. Waypoints are
 * gathered and at document end are stored either as the single track's along-route POIs or as
 * their own collection. run and execute call parse and then report to the FileImportListener
 * unless cancel was called. A stack of open objects lets each name element label the innermost
 * track point, track, waypoint or waypoint collection.
 */
package milator.routeimport;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Stack;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.storage.TrackStore;
import milator.tracker.GpsPosition;
import milator.tracker.Track;
import milator.util.Cancellable;
import milator.util.DateTimeUtil;
import milator.util.FileUtil;
import milator.util.IntVector;

/**
 * GpxParser implements a simple sax-based parser
 * to load a route
 *
 */

public class GpxParser implements Cancellable, Runnable {
   
    /** GPX Elements */
    private static final String NODE_TRACK = "trk";
    private static final String NODE_TIME = "time";
    private static final String NODE_ROUTE = "rte";
    private static final String NODE_ROUTE_POINT = "rtept";
    private static final String NODE_TRACK_SEGMENT = "trkseg";
    private static final String NODE_TRACK_POINT = "trkpt";
    private static final String NODE_WAYPOINT = "wpt";
    /**
     * Groups waypoints; a name child of this element names the imported collection.
     */
    private static final String NODE_WAYPOINTCOLLECTION = "wptcollection";
    private static final String NODE_NAME = "name";
    private static final String NODE_ELEVATION = "ele";
    private static final String NODE_DESCRIPTION = "desc";
    private static final String NODE_SPEED = "speed";
    private static final String ATTR_LATITUDE = "lat";
    private static final String ATTR_LONGITUDE = "lon";

    /**
     * Returned by getRecommendedExtension and one of the three suffixes accepted as compressed.
     */
    private static final String RECOMMENED_COMPRESSED_GPX_EXTENSION = ".gpxgz";
    private static final String GPX_EXTENSION = ".gpx";

    /**
     * One factory for all parsers; namespace awareness makes SAX fill in localName, which every
     * dispatch in the handler compares against.
     */
    private static SAXParserFactory sParserFactory = SAXParserFactory.newInstance();
    static {
        sParserFactory.setNamespaceAware(true);
        // keep imported files from pulling in external entities or DTDs
        disableFeature("http://xml.org/sax/features/external-general-entities");
        disableFeature("http://xml.org/sax/features/external-parameter-entities");
        disableFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd");
    }

    /**
     * A parser implementation that does not know a feature throws here; ignoring that keeps class
     * loading from failing.
     */
    private static void disableFeature(String feature) {
	try {
	    sParserFactory.setFeature(feature, false);
	} catch (Exception e) {
	}
    }


    /**
     * Volatile so cancel, called from another thread, sees the handler parse published.
     */
    private volatile GpxHandler mHandler;

    private String _filePath;
    private FileImportListener _listener;
    /**
     * Written by cancel, read by execute and by parse's cleanup, possibly on different threads.
     */
    private volatile boolean _cancelled;
    private boolean _err;
    private String _errMsg;
    /**
     * Decided once from the path suffix; selects whether parse wraps the stream in
     * GZIPInputStream.
     */
    private boolean _compressed;

    /**
     * C'tor
     */
    public GpxParser(String filePath, FileImportListener listener) {
	_filePath = filePath;
	_listener = listener;
	_cancelled = false;
	_err = false;
	_errMsg = "";
	_compressed = GpxParser.isCompressedGpxFile(_filePath);
    }

    public void parse() {
	InputStream input = null;
	GZIPInputStream gzin = null;
	GpxHandler handler = null;
	try {
	    try {
		SAXParser parser = sParserFactory.newSAXParser();
		handler = new GpxHandler();
		// Published before parsing starts so a cancel during the parse can reach the handler.
		mHandler = handler;

		File file = new File(_filePath);
		input = new FileInputStream(_filePath);
		
		InputStream inpForParser;
		
		if (_compressed) {
		    gzin = new GZIPInputStream(input);
		    inpForParser = gzin;
		}
		else {
		    inpForParser = input;
		}
		String fname = FileUtil.getFileNameFromUrl(_filePath);
		// The file name, made filesystem safe, names the temporary track and is the fallback name
		// of a waypoint collection.
		String viewName = FileUtil.makeFilesystemSafe(fname);
		handler.setViewName(viewName);
		parser.parse(inpForParser, handler);
		// A parse that returns normally still counts as failed if the handler's error or
		// fatalError callback cleared its success flag.
		_err = handler.getSuccess() ? false : true;
	    }
	    catch (Exception e) {
		_err = true;
		// Messages are appended, so execute can add to the same text.
		_errMsg += e.toString();
	    }
	} finally {
	    // The gzip wrapper is closed before the underlying file stream; each close failure is
	    // ignored so the cleanup below still runs.
	    if (gzin != null) {
		try {gzin.close();} catch (Exception e) {}
	    }
	    if (input != null)  {
		try {input.close();} catch (Exception e) {}
	    }
	    // If cancel() ran, the temporary tracks still open are deleted here on the import thread.
	    if ((_err || _cancelled) && handler != null) {
		// if there is an error delete the tracks, there is no way
		// to back out otherwise
		try {handler.deleteTemps();} catch (Exception e) {}
	    }
	}
    }
 
    /**
     * Sets the flag first so that execute() does not report to the listener, then stops handler
     * callbacks; the import thread drops temporary data.
     */
    public void cancel() {
	_cancelled = true;
	try {
	    if (mHandler != null) {
		mHandler.cancel();
	    }
	    // Only this field is cleared; parse keeps its own local reference so its cleanup can still
	    // call deleteTemps.
	    mHandler = null;
	} catch (Exception e) {
	}
    }

    /**
     * Cancelled query
     */
    public boolean getCancelled() {
        return _cancelled;
    }

    public void executeBody() {
	parse();
    }

    /**
     * The listener hears exactly once per run, with the error flag and message, unless the import
     * was cancelled.
     */
    public void execute() {
	try {
	    executeBody();
	    if (!getCancelled())
		_listener.fileImported(_err, _errMsg);
	} catch (Exception e) {
	    if (!getCancelled()) {
		_err = true;
		_errMsg +=e.toString();
		_listener.fileImported(_err, _errMsg);
	    }
	}
    }
    
    /**
     * Lets the import run on its own thread.
     */
    public void run() {
	execute();
    }

    private static class GpxHandler extends DefaultHandler {

	/**
	 * Volatile because cancel comes from outside the parsing thread; once set, all SAX callbacks
	 * return without acting.
	 */
	private volatile boolean _cancelled = false;

        /**
         * Non-null only between starting and committing a waypoint collection in endDocument, so
         * deleteTemps can remove a half-written one.
         */
        RouteDb.WayptCollectionEntry mCurrWayptCollectionEntry = null;

        /**
         * The open track entry, or null when no trk or rte is open; still non-null after a failure
         * means an uncommitted temporary that deleteTemps deletes.
         */
        TrackStore.TrackEntry mCurrentTrackEntry;
        GpsPosition mCurrentTrackPoint;
        Track mCurrentTrackSegment;
        /**
         * Time of the segment's first time stamp; every point's offset is measured from it.
         */
        long _currentTrackSegmentStartTime;
        boolean _currentTrackSegmentStartTimeSet;
	/**
	 * Cleared by error and fatalError; read by parse through getSuccess.
	 */
	boolean mSuccess = true;
	
	String _viewName = null;

	/**
	 * Sentinel pushed for a waypoint collection and recognised by identity in nameEndAction.
	 */
	private String mWayptCollectionStackObj = "dummy";
	private String mWayptCollectionName = null;
	
	/**
	 * Holds the open nameable objects: track entries, GpsPositions, Pois and the sentinel,
	 * innermost on top.
	 */
	private Stack mStack;
	
	/**
	 * Cleared at every element start, so at an element's end it holds the text written after the
	 * last child element opened.
	 */
	StringBuffer mStringAccumulator;
	
	Poi mCurrentWayPoint;
	PoiCollection mWayPoints;

	/**
	 * Counts trk and rte starts in the document; endDocument uses it to choose where waypoints go.
	 */
	private int mNumTracks = 0;

	/**
	 * Points added to the current track entry across all its segments, so the latest point's path
	 * index is this count minus one.
	 */
	private int mNumGpsPoints = 0;
	/**
	 * Kept sorted and parallel to mOnRoutePois: entry i is the path index of POI i.
	 */
	private IntVector mPoiIndicesInLatLon = null;
	private PoiCollection mOnRoutePois = null;

	/** keeps track of last saved route */
	TrackStore.TrackEntry mLastTrackEntry;

	/**
	 * Scratch arrays that handleLocation and parseFloat fill in place of returning values.
	 */
	float [] floatTmp;
	double[] doubleTmp;


	public GpxHandler() {
	    mWayptCollectionStackObj = "dummy";
	    mWayptCollectionName = null;
	    mStringAccumulator  = new StringBuffer();
	    mCurrentWayPoint = null;
	    mWayPoints = PoiDb.createPoiCollection();
	    floatTmp = new float[2];
	    doubleTmp = new double[2];
	    _cancelled = false;
	    _viewName = null;
	    mStack = new Stack();
	}

	public void setViewName(String viewName) {
	    _viewName = viewName;
	}


	private boolean ignoreCallbacks() {
	    return _cancelled;
	}

	/**
	 * A waypoint is created only when both coordinates parse; its default name is waypt_ plus the
	 * count before adding, so the third waypoint is waypt_2 until a name child replaces it.
	 */
	private void wptStartAction(Attributes attributes) {
	    //   <wpt lat="0.000000" lon="38.933040">
	    //       <ele>-0.34</ele>
	    //   </wpt>
	    
	    
	    boolean succ = handleLocation(doubleTmp, attributes);
	    
	    if (succ) {
		mCurrentWayPoint = mWayPoints.makePoi(0,0, Float.NaN , 
						      1,
						      -1);
		// Overwrites the zero coordinates given to makePoi.
		mCurrentWayPoint.setLonLat((float)(doubleTmp[0]),(float)(doubleTmp[1]));
		int index = mWayPoints.getSize();
		String wayptName = "waypt_" +index;
		mCurrentWayPoint.setName(wayptName);
		mWayPoints.addPoi(mCurrentWayPoint);
		mStack.push(mCurrentWayPoint);
	    }
	}
	
	/**
	 * Turns a named track point into an on-route POI tied to the point just added: with five
	 * points read, index 4 is inserted into the sorted index list and the POI goes in at the
	 * position returned, so both lists stay aligned.
	 */
	private void addOnRoutePoi(GpsPosition lastPos,
				   String name) {
	    float longitude = (float)lastPos.longitude;
	    float latitude = (float)lastPos.latitude;
	    int floatPathIndex = mNumGpsPoints-1;
	    int addedAtIndex = 
		mPoiIndicesInLatLon.addElementSorted(floatPathIndex); 
	    Poi poi = 
		mOnRoutePois.makePoi(latitude,
				     longitude,
				     // elevation, what to set here
				     Float.NaN,
				     0,
				     -1);
	    poi.setName(name);

	    mOnRoutePois.insertPoiAt(poi, addedAtIndex);
	}

        private void trkStartAction(Attributes attributes) 
	    throws RouteDb.RouteDbException {

	    // Counters and POI lists are reset only when a new entry opens, so nested or repeated trk
	    // starts keep indexing one path.
	    if (mCurrentTrackEntry == null) {
		RouteDb routedb = RouteDb.getInstance();
		// don't commit the track in case we run into trouble.
		// no ui to clean up if we hit an error
		mCurrentTrackEntry = routedb.startTempTrack(_viewName, false);
		
		mNumGpsPoints = 0;
		mPoiIndicesInLatLon = new IntVector();
		mOnRoutePois = PoiDb.createPoiCollection();

		mStack.push(mCurrentTrackEntry);
	    }
	    // a further trk while one is open is appended to the current track entry
	    mNumTracks++;
        }

        /**
         * Each trkseg, or each rte, starts a fresh segment and forgets the previous segment's
         * first time stamp.
         */
        private void trksegStartAction(Attributes attributes) {
	    mCurrentTrackSegment = new Track();
	    _currentTrackSegmentStartTimeSet = false;
	    _currentTrackSegmentStartTime = 0;
        }

        private void trkptStartAction(Attributes attributes) {
	    // Points outside a segment, or with unparsable coordinates, are skipped and not pushed.
	    if (mCurrentTrackSegment != null) {
		boolean succ =  handleLocation(doubleTmp, attributes);
		if (succ) {
		    mCurrentTrackPoint = new GpsPosition();
		    mCurrentTrackPoint.setLonLat(doubleTmp[0], doubleTmp[1]);
		    mCurrentTrackSegment.addPosition(mCurrentTrackPoint);
		    mNumGpsPoints++;
		    // no need to adjust num poi's here since poi indexes
		    // for trkpts only will match pathsizes that will
		    // be generated
		    mStack.push(mCurrentTrackPoint);
		}
	    }
        }
	
	private void wptcollectionStartAction(Attributes attributes) {
	    mStack.push(mWayptCollectionStackObj);
	}
	
	/**
	 * Dispatches on localName; rte opens both a track and its segment. Any failure becomes a
	 * SAXException, which ends the parse and makes parse delete the temporaries.
	 */
	@Override
	public void startElement(String uri, String localName, 
				 String name, Attributes attributes) 
	    throws SAXException {

	    	    
	    if (!ignoreCallbacks()) {
		try { 
		    if (NODE_WAYPOINT.equals(localName)) {
			wptStartAction(attributes);
		    }
		    else if (NODE_WAYPOINTCOLLECTION.equals(localName)) {
			wptcollectionStartAction(attributes);
		    }
		    else if (NODE_TRACK.equals(localName)) {
			trkStartAction(attributes);
		    }
		    else if (NODE_TRACK_SEGMENT.equals(localName)) {
			trksegStartAction(attributes);
		    }
		    else if (NODE_TRACK_POINT.equals(localName)) {
			trkptStartAction(attributes);
		    }
		    else if (NODE_ROUTE.equals(localName)) {
			// gpx route files has equivalent of both 
			// trk + trkseg elements, so nothing for trkseg node
			trkStartAction(attributes);
			trksegStartAction(attributes);
		    } 
		    else if (NODE_ROUTE_POINT.equals(localName)) {
			trkptStartAction(attributes);
		    } 
		} catch (Exception exc) {
		    throw (new SAXException(exc.toString()));
		} finally {
		    // Runs even after a failure so each element's text starts empty.
		    mStringAccumulator.setLength(0);
		}
	    }
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
	    
	    if (!ignoreCallbacks()) {
		mStringAccumulator.append(ch, start, length);
	    }
	}
	
	/**
	 * Commits the open entry with its point indices and on-route POIs, then pops it; nulling the
	 * field afterwards keeps deleteTemps from deleting a committed track.
	 */
	private void trkEndAction() 
	    throws RouteDb.RouteDbException {
	    if (mCurrentTrackEntry != null) {
		RouteDb routedb = RouteDb.getInstance();
		routedb.commitTempTrack(mCurrentTrackEntry,
					mPoiIndicesInLatLon,
					mOnRoutePois,
					null);
		mLastTrackEntry = mCurrentTrackEntry;
		mStack.pop();
	    }
	    mCurrentTrackEntry  = null;
	    mNumGpsPoints = 0;
	}

	/**
	 * Saves the finished segment into the temporary track; a segment with no open track is
	 * dropped.
	 */
	private void trksegEndAction() 
	    throws RouteDb.RouteDbException {
	    if (mCurrentTrackEntry != null && mCurrentTrackSegment != null) {
		RouteDb routedb = RouteDb.getInstance();
		routedb.saveTempTrack(mCurrentTrackEntry, mCurrentTrackSegment);
	    }
	    mCurrentTrackSegment = null;
	    _currentTrackSegmentStartTimeSet = false;
	    _currentTrackSegmentStartTime = 0;
	}

        private void trkptEndAction() {
	    mStack.pop();
	    mCurrentTrackPoint = null;
        }

	private void wptEndAction() {
	   mStack.pop();
	   mCurrentWayPoint = null;
	}

	/**
	 * Gives the accumulated text to whatever object is innermost: a named track point becomes an
	 * on-route POI, while a track, waypoint or collection takes the text as its name. Empty names
	 * change nothing.
	 */
	private void nameEndAction() {
	    boolean isempty = mStack.empty();
	    if (!isempty) {
		Object obj = mStack.peek();
		if (obj instanceof GpsPosition) {
		    String text = mStringAccumulator.toString();
		    if (text != null && !(text.equals(""))) {
			GpsPosition pos = (GpsPosition)obj;
			addOnRoutePoi(pos, text);
		    }
		}
		else if (obj instanceof TrackStore.TrackEntry) {
		    String text = mStringAccumulator.toString();
		    if (text != null && !(text.equals(""))) {
			TrackStore.TrackEntry trackEntry = (TrackStore.TrackEntry)obj;
			try {
			    trackEntry.setName(text);
			} catch (Exception e) {}
		    }
		}
		else if (obj instanceof Poi) {
		    String text = mStringAccumulator.toString();
		    if (text != null && !(text.equals(""))) {
			Poi poi = (Poi)obj;
			poi.setName(text);
		    }
		} 
		else if (obj == mWayptCollectionStackObj) {
		    String text = mStringAccumulator.toString();
		    if (text != null && !(text.equals(""))) {
			mWayptCollectionName = text;
		    }
		}
	    }
	}

	private void wptcollectionEndAction()  {
	    mStack.pop();
	}

	
	/**
	 * For rte the segment is saved before the track is committed, so its points are part of the
	 * commit.
	 */
	@Override
	public void endElement(String uri, String localName, String name)
	    throws SAXException {
	    if (!ignoreCallbacks()) {
		try {
		    if (NODE_WAYPOINT.equals(localName)) {
			wptEndAction();
		    }
		    else if (NODE_WAYPOINTCOLLECTION.equals(localName)) {
			wptcollectionEndAction();
		    }
		    else if (NODE_TRACK.equals(localName)) {
			trkEndAction();
		    }
		    else if (NODE_TRACK_SEGMENT.equals(localName)) {
			trksegEndAction();
		    }
                    else if (NODE_TRACK_POINT.equals(localName)) {
			trkptEndAction();
                    }
		    else if (NODE_ROUTE.equals(localName)) {
			trksegEndAction();
			trkEndAction();
		    }
		    else if (NODE_ROUTE_POINT.equals(localName)) {
			trkptEndAction();
		    }
		    else if (NODE_NAME.equals(localName))  {
			nameEndAction();
		    } 
                    else if (NODE_TIME.equals(localName)) {
                        // The first time stamp in a segment becomes its start time; a point
                        // stamped at that time gets offset 0, and one 5000 units later gets 5000,
                        // in the units parseUniversalDateStamp returns.
                        if (mCurrentTrackPoint != null) {
			    String timeString = mStringAccumulator.toString();
			    long tt = DateTimeUtil.parseUniversalDateStamp(timeString);
                            if (!_currentTrackSegmentStartTimeSet) {
                                mCurrentTrackSegment.setStartTime(tt);
                                _currentTrackSegmentStartTimeSet = true;
                                _currentTrackSegmentStartTime = tt;
                            }
                            // Math.abs keeps the offset non-negative when a point's time is
                            // earlier than the segment start.
                            int delta = (int)(Math.abs(tt - _currentTrackSegmentStartTime));
			    mCurrentTrackPoint.setTimeOffset(delta);
                        }
                    } // end if NODE_TIME
                    else if (NODE_ELEVATION.equals(localName)) {
                        // Elevation goes to the open track point if there is one, otherwise to the
                        // open waypoint.
                        if (mCurrentTrackPoint != null) {
			    boolean succ =
				parseFloat(floatTmp, mStringAccumulator.toString());
			    if (succ) {
				mCurrentTrackPoint.setAltitude(floatTmp[0]);
			    }
                        } 
			else if (mCurrentWayPoint != null) {
			    boolean succ =
				parseFloat(floatTmp, mStringAccumulator.toString());
			    if (succ) {
				mCurrentWayPoint.setAltitude(floatTmp[0]);
			    }
			}

                    } // end if NODE_ELEVATION
		    else if (NODE_DESCRIPTION.equals(localName))  {
			
		    }
		    else if (NODE_SPEED.equals(localName)) {
			// Speed is applied only to track points; text that is not a number arrives as NaN.
			boolean succ =
			    parseFloat(floatTmp, mStringAccumulator.toString());
			if (succ && mCurrentTrackPoint != null) {
			    mCurrentTrackPoint.setSpeed(floatTmp[0]);
			}
		    }
		} catch (Exception e) {
		    throw (new SAXException(e.toString()));
		}
	    }
	}
	
	public void error(SAXParseException e)
	    throws SAXException {
	    // The flag is recorded even when cancelled; parse turns it into a failed import.
	    mSuccess = false;
	    
	    if (ignoreCallbacks()) {
		return;
	    }
	    
	}

	public void fatalError(SAXParseException e)
	    throws SAXException {
	    mSuccess = false;
	    
	    if (ignoreCallbacks()) {
		return;
	    }
	   
	}
	
	/**
	 * With waypoints and exactly one track, they become that track's along-route POIs. Otherwise
	 * they form a collection named by the wptcollection name or, if that is empty, the view name;
	 * a collection named Default Way Points becomes Default Way Points - Imported.
	 */
	@Override
	public void endDocument() throws SAXException {
	    if (!ignoreCallbacks()) {
		try {
		    if (mWayPoints != null && mWayPoints.getSize() > 0) {
			// create or associate set of waypoints
			if (mNumTracks == 1 && mLastTrackEntry != null) 
			{
			    mLastTrackEntry.saveAlongRoutePOIs(mWayPoints);
			}
			else {
			    RouteDb routedb = RouteDb.getInstance();
			    String name;
			    if (mWayptCollectionName == null || 
				mWayptCollectionName.equals("")) 
			    {
				name = _viewName;
			    }
			    else {
				name = mWayptCollectionName;
				if (name.equals("Default Way Points")) {
				    name += " - Imported";
				}
			    }
			    // The entry sits in the field until the commit returns, so a failing commit leaves
			    // it for deleteTemps.
			    mCurrWayptCollectionEntry = routedb.startTempWayPointCollection(name);
			    routedb.commitWayPointCollection(mCurrWayptCollectionEntry, mWayPoints);
			    mCurrWayptCollectionEntry = null;
			} 
		    } 
		} catch (Exception exc) {
		    throw (new SAXException(exc.toString()));
		}
	    }
	}
	
	public void cancel() {
	    _cancelled = true;
	}
	/**
	 * Each deletion has its own try so a failure in the first still lets the track be deleted.
	 */
	public void deleteTemps() 
	{
	    try {
		if (mCurrWayptCollectionEntry != null) {
		    RouteDb routedb = RouteDb.getInstance();
		    routedb.deleteWayPointCollection(mCurrWayptCollectionEntry);
		    mCurrWayptCollectionEntry = null;
		}
	    } catch (Exception e) {
	    }
	    try {
		if (mCurrentTrackEntry != null) {
		    RouteDb routedb = RouteDb.getInstance();
		    routedb.deleteTrack(mCurrentTrackEntry);
		    mCurrentTrackEntry = null;
		}
	    } catch (Exception e) {
	    }
	}
	
	/**
	 * Stores longitude in slot 0 and latitude in slot 1; returns false when either value is not a
	 * number.
	 */
	private boolean handleLocation(double[] tmpDouble,
				       Attributes attributes) {
	    boolean succeeded = true;
	    try {
		double longitude = Double.parseDouble(attributes.getValue(ATTR_LONGITUDE));
		double latitude = Double.parseDouble(attributes.getValue(ATTR_LATITUDE));
		tmpDouble[0] = longitude;
		tmpDouble[1] = latitude;
	    }
	    catch (NumberFormatException ne) {
		succeeded = false;
	    }
	    return succeeded;
	}
	
	/**
	 * Text that is not a number is stored as NaN, so callers pass NaN on as the value.
	 */
	private boolean parseFloat(float[] tmpFloat,
				   String text) {
	    try {
		float val = Float.parseFloat(text);
		tmpFloat[0] = val;
	    } catch (NumberFormatException ne) {
		tmpFloat[0] = Float.NaN;
	    }
	    return true;
	}

	boolean getSuccess()
	{
	    return mSuccess;
        }
    }
    
    public static boolean isGpxFile(String url) {
	// Matching is case-insensitive, so Trip.GPX and trip.gpxgz both count.
	String s = url.toLowerCase();
	return (s.endsWith(GPX_EXTENSION) || 
		isCompressedGpxFile(s)) ? true : false;

    }
    /**
     * Accepts three compressed suffixes, case-insensitively; for example Trip.GPX.GZ returns true
     * and trip.gpx returns false.
     */
    public static boolean isCompressedGpxFile(String url) {
	boolean result = true;
	String[] compressed_extensions = { 
	    ".gpx.gz", RECOMMENED_COMPRESSED_GPX_EXTENSION, ".gxz"
	};
	String s = url.toLowerCase();
	for (int i = 0; i< compressed_extensions.length; i++) {
	    String extension = compressed_extensions[i];
	    if (s.endsWith(extension)) {
		return result;
	    }
	}
	result= false;
	return result;
    }
    /**
     * Suffix to give a file written in the compressed or plain form.
     */
    public static String getRecommendedExtension(boolean forCompressed) {
	String result = forCompressed ? RECOMMENED_COMPRESSED_GPX_EXTENSION 
	    : GPX_EXTENSION;
	return result;
    }

}
