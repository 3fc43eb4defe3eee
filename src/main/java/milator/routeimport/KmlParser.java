package milator.routeimport;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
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
import milator.storage.TrackStoreException;
import milator.tracker.GpsPosition;
import milator.tracker.Track;
import milator.util.Cancellable;
import milator.util.FileUtil;

/**
 * Imports one KML, KMZ or gzip-compressed KML file; tracks are committed to the RouteDb while
 * parsing and way points when the document ends.
 */
public class KmlParser 
  implements Cancellable,Runnable,KmlUnarchiveListener
{
  public static final String KML_EXTENSION = ".kml";
  public static final String KMZ_EXTENSION = ".kmz";

  private static SAXParserFactory sParserFactory = 
       SAXParserFactory.newInstance();

  static {
    // Matching uses the local name only, so KML elements are found whatever namespace prefix the
    // file uses.
    sParserFactory.setNamespaceAware(true);
    // imported files must not pull in external entities or DTDs
    try {
      // Each feature is set on its own because a parser may reject any one of them; a rejected
      // feature is skipped and the rest still apply.
      sParserFactory.setFeature(
          "http://xml.org/sax/features/external-general-entities", false);
    } catch (Exception ex) { ; }
    try {
      sParserFactory.setFeature(
          "http://xml.org/sax/features/external-parameter-entities", false);
    } catch (Exception ex) { ; }
    try {
      sParserFactory.setFeature(
          "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (Exception ex) { ; }
  }

  // Placemark related states
  private static final int PLACEMARK_TYPE_UNKNOWN   = -1;
  private static final int PLACEMARK_TYPE_POINT     = 0;
  private static final int PLACEMARK_TYPE_LINESTRING = 1;

  private static final String NODE_PLACEMARK = "Placemark";
  private static final String NODE_LINESTRING = "LineString";
  private static final String NODE_COORDINATES = "coordinates";
  private static final String NODE_NAME     = "name";
  private static final String NODE_POINT    = "Point";

  /**
   * Appears unused in this class, since matching ignores the namespace URI.
   */
  private static final String NS_KML_2 = "http://earth.google.com/kml/2.";

  // A SAX handler for parsing the KML file
  private static class KmlHandler extends DefaultHandler {
    private volatile boolean  _cancelled = false;
    // Set after construction, before parsing starts
    String _viewName = null;

    // current way point colletion
    RouteDb.WayptCollectionEntry
        mCurrWayptCollectionEntry = null;

    private int mNumTracks = 0;
    GpsPosition mCurrentTrackPoint;
    Track mCurrentTrackSegment;
    private String _currPlaceMarkName;
    private String _currPlaceMarkDesc;
    private int    _currPlaceMarkType;

    /**
     * Holds the text of the element being read; startElement resets it, so only text after the
     * latest start tag is kept.
     */
    StringBuffer mStringAccumulator = new StringBuffer();

    Poi mCurrentWayPoint = null;
    PoiCollection mWayPoints = PoiDb.createPoiCollection();

    TrackStore.TrackEntry mCurrentTrackEntry;
    TrackStore.TrackEntry mLastTrackEntry;

    float[] _2floatTmp = new float[2];
    double[] _2doubleTmp = new double[2];

    long _currentTrackSegmentStartTime;
    boolean _currentTrackSegmentStartTimeSet;

    public void setViewName(String viewName) {
      _viewName = viewName;
    }

    private boolean ignoreCallbacks() { 
      return _cancelled;
    }

    private void setPlaceMarkName(String name) { 
      _currPlaceMarkName = name; 
    }
    private String getPlaceMarkName() { return _currPlaceMarkName; }

    private void setPlaceMarkDesc(String desc) { _currPlaceMarkDesc = desc; }

    private void setPlaceMarkType(int val) { _currPlaceMarkType = val; }
    private int  getPlaceMarkType() { return _currPlaceMarkType; }

    public KmlHandler() {
      _cancelled = false;

      _viewName = null;

      setPlaceMarkType(PLACEMARK_TYPE_UNKNOWN);
      setPlaceMarkName("");
      setPlaceMarkDesc("");
    }


    // Start Of all the callbacks - parsing begins here
    //

    // <Placemark>
    private void placeMarkStartAction(Attributes attributes) {
      setPlaceMarkType(PLACEMARK_TYPE_UNKNOWN);
      setPlaceMarkDesc("");
      setPlaceMarkName("");
    }    

    // <Point>
    private void pointStartAction(Attributes attributes) {
      setPlaceMarkType(PLACEMARK_TYPE_POINT);

      // The position starts at 0,0 with NaN altitude and is filled in when the coordinates element
      // ends.
      mCurrentWayPoint = mWayPoints.makePoi(0.0f, 0.0f, 
                  Float.NaN, 1, -1);
    }

    // <coordinates>
    private void coordinatesStartAction(Attributes attributes) {
      // nothing to do
    }

    // <name>
    private void nameStartAction(Attributes attributes) {
      // nothing to do
    }

    // <LineString>
    private void linestringStartAction(Attributes attributes)
      throws RouteDb.RouteDbException
    {
      setPlaceMarkType(PLACEMARK_TYPE_LINESTRING);

      // the track entry is created at the first <LineString> of a placemark
      if (mCurrentTrackEntry == null) {
        RouteDb routedb = RouteDb.getInstance();
        mCurrentTrackEntry = routedb.startTempTrack(_viewName, false);
      }
      // A second LineString in the same placemark replaces the segment, so only the last one is
      // saved.
      mCurrentTrackSegment = new Track();
    }

    // And finally, the big callbacks
    public void startElement(String uri,String localName,
                             String name,
                             Attributes attributes)
      throws SAXException
    {
      if (ignoreCallbacks()) { return; } 
      try {
        if (NODE_PLACEMARK.equals(localName)) {
          placeMarkStartAction(attributes);
        } else if (NODE_POINT.equals(localName)) {
          pointStartAction(attributes);
        } else if (NODE_COORDINATES.equals(localName)) {
          coordinatesStartAction(attributes);
        } else if (NODE_NAME.equals(localName)) {
          nameStartAction(attributes);
        } else if (NODE_LINESTRING.equals(localName)) {
          linestringStartAction(attributes);
        }
      }catch(Exception ex) {
        // Wrapping as a SAXException stops the parse; parse() then deletes the temporary entries.
        throw new SAXException(ex.toString());
      } finally {
        // Runs even on failure, so text from an earlier element never leaks into the next one.
        mStringAccumulator.setLength(0);
      }
    }

    private void parseCoordinates(String coords) {
      int type = getPlaceMarkType();
      if (type == PLACEMARK_TYPE_LINESTRING) {
        if (mCurrentTrackSegment != null) {
          // A malformed tuple throws IllegalArgumentException, which endElement turns into a
          // SAXException and the import fails.
          KmlParserUtil.parseKmlCoordinateString(mCurrentTrackSegment, coords);
        }
      } else if (type == PLACEMARK_TYPE_POINT) {
        if (mCurrentWayPoint != null) {
          KmlParserUtil.parseKmlCoordinateString(mCurrentWayPoint, coords);
        }
      }
    }

    // Accumulates the element text; the buffer is reset on every start tag
    // and read by the end tag callbacks
    public void characters(char[] ch, int start, int length)
      throws SAXException
    {
      if (ignoreCallbacks()) { return; } 

      mStringAccumulator.append(ch,start,length);
    }


    // All callbacks for end element here

    private void placeMarkEndAction()
      throws RouteDb.RouteDbException,TrackStoreException 
    {
      int type = getPlaceMarkType();
      if (type == PLACEMARK_TYPE_LINESTRING) {
        // A LineString placemark without coordinates still saves its empty segment, because the
        // segment is created at the start tag.
        if (mCurrentTrackEntry != null && mCurrentTrackSegment != null)
        {
          String placeMarkName = getPlaceMarkName();
          mCurrentTrackEntry.setName(placeMarkName);
          RouteDb routedb = RouteDb.getInstance();
          routedb.saveTempTrack(mCurrentTrackEntry, mCurrentTrackSegment);
          // Committed right away, so the entry remains after a later failure; deleteTemps only
          // removes the entry still being built.
          routedb.commitTempTrack(mCurrentTrackEntry, null, null, null);
          mNumTracks++;
          mLastTrackEntry = mCurrentTrackEntry;
        }
      } else if (type == PLACEMARK_TYPE_POINT) {
        if (mCurrentWayPoint != null) {
          String placeMarkName = getPlaceMarkName();
          mCurrentWayPoint.setName(placeMarkName);
          mWayPoints.addPoi(mCurrentWayPoint);
        }
      }
      setPlaceMarkType(PLACEMARK_TYPE_UNKNOWN);

      setPlaceMarkDesc("");
      setPlaceMarkName("");

      // All placemark state is reset, so coordinates outside a placemark are ignored until the
      // next Point or LineString.
      mCurrentTrackSegment = null;
      mCurrentWayPoint = null;
      mCurrentTrackEntry = null;
    }

    private void pointEndAction() {
      // nothing to do
    }

    private void coordinatesEndAction() {
      String coords = mStringAccumulator.toString();
      parseCoordinates(coords);
    }

    private void nameEndAction() {
      String name = mStringAccumulator.toString();
      // Every name element is recorded, including Document or Folder names; the name kept at the
      // placemark end is the last one read.
      setPlaceMarkName(name);
    }

    private void linestringEndAction() {
      // nothing to do - the track is saved at the end of the placemark
    }

    public void endElement(String uri,String localName,String name)
      throws SAXException
    {
      if (ignoreCallbacks()) { return; } 
      try {
        if (NODE_PLACEMARK.equals(localName)) {
          placeMarkEndAction();
        } else if (NODE_POINT.equals(localName)) {
          pointEndAction();
        } else if (NODE_COORDINATES.equals(localName)) {
          coordinatesEndAction();
        } else if (NODE_NAME.equals(localName)) {
          nameEndAction();
        } else if (NODE_LINESTRING.equals(localName)) {
          linestringEndAction();
        }
      } catch(Exception ex) {
        throw new SAXException(ex.toString());
      }
    }


    public void error(SAXParseException e) throws SAXException {
      // Errors only mark the result; the parse continues unless the parser itself stops after a
      // fatal error.
      mSuccess = false;
      if (ignoreCallbacks()) { return; } 
    }

    public void fatalError(SAXParseException e) throws SAXException {
      mSuccess = false;
      if (ignoreCallbacks()) { return; } 
    }
    
    boolean mSuccess = true;
    public void endDocument() throws SAXException {
      if (ignoreCallbacks()) { return; } 
      try {
        // If the kml file has exactly one track, the way points are stored
        // "along the route"
        if (mWayPoints != null && mWayPoints.getSize() > 0) {
          if (mNumTracks == 1 && mLastTrackEntry != null) {
            // tracks are committed right away, so the last one can take
            // the way points
            mLastTrackEntry.saveAlongRoutePOIs(mWayPoints);
          } else {
            // otherwise save the complete way point collection 
            RouteDb routedb = RouteDb.getInstance();
            mCurrWayptCollectionEntry = 
                routedb.startTempWayPointCollection(_viewName);
            routedb.commitWayPointCollection(mCurrWayptCollectionEntry,
                                             mWayPoints);
          }
        }
      } catch (Exception ex) {
        throw new SAXException(ex.toString());
      } 
    }

    public void cancel() {
      _cancelled = true;
      // Later callbacks return at once, so nothing more is stored; parse() drops the temporaries.
    }

    public void deleteTemps() {
      try {
        if (mCurrWayptCollectionEntry != null) {
          RouteDb routedb = RouteDb.getInstance();
          routedb.deleteWayPointCollection(mCurrWayptCollectionEntry);
          mCurrWayptCollectionEntry  = null;
        }
      } catch (Exception ex) { ; }

      try {
        if (mCurrentTrackEntry != null) {
          RouteDb routedb = RouteDb.getInstance();
          routedb.deleteTrack(mCurrentTrackEntry);
          mCurrentTrackEntry  = null;
        }
      } catch (Exception ex) { ; }
    }

    boolean getSuccess() {
      return mSuccess;
    }
  }
  // The inner class ends

  private volatile KmlHandler mHandler;

  // Cancellable stuff is here
  private volatile boolean _cancelled;
  /**
   * Both the handler and the unarchiver are cancelled, because either may be running at the time.
   */
  public void cancel() {
    _cancelled = true;
    try {
      if (mHandler != null) mHandler.cancel();
      mHandler = null;
    } catch (Exception ex) {;}

    try {
      if (_kua  != null) _kua.cancel();
      _kua = null;
    } catch (Exception ex) { ; }
  }

  public boolean getCancelled() { return _cancelled; }

  //-------------------- KmlUnarchiveListener interface stuff -----------------
  public void unarchiveResults(String kmlFileUrl, 
                               boolean errorOcurred, String errorStr)
  {
    // On failure the file path is cleared and _err is set, so executeBody skips parsing.
    if (!errorOcurred) {
      _fileToParse = kmlFileUrl;
    } else {
      _err = errorOcurred;
      _errMsg = errorStr;
      _fileToParse = "";
    }
  }
  //-------------------- KmlUnarchiveListener interface stuff ends ------------


  private FileImportListener _listener;
  private String _filePath;
  private String _fileToParse; // in case we need to parse unarchived file
  private KmlUnarchiver _kua;
  private boolean _err;
  private String _errMsg;
  private boolean _compressed;

  // filePath is the URL of the KML file to parse
  public KmlParser(String filePath, FileImportListener listener) {
    _filePath = filePath;
    _fileToParse = _filePath; // overwritten when a KMZ archive is unpacked
    _listener = listener;
    _cancelled = false;
    _err = false;
    _errMsg = "";
    _kua = null;

    // Only the ".gz" suffix is checked, and it is case sensitive.
    if (_filePath.endsWith(".gz")) {
      _compressed = true;
    }
  }
  
  /*
  A very sample kml file looks like this:

  <?xml version="1.0" encoding="UTF-8"?>
  <kml xmlns="http://earth.google.com/kml/2.0" xmlns:gx="http://earth.google.com/kml/2.2">
    <Document>
      <StyleMap id="m_ylw-pushpin">
        <Pair>
        <key>normal</key>
        <styleUrl>#s_ylw-pushpin</styleUrl>
        </Pair>
        <Pair>
        <key>highlight</key>
        <styleUrl>#s_ylw-pushpin_hl</styleUrl>
        </Pair>
      </StyleMap>
      <Style id="s_ylw-pushpin_hl">
        <IconStyle>
        <scale>1.3</scale>
        <Icon>
          <href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href>
        </Icon>
        <hotSpot x="20" y="2" xunits="pixels" yunits="pixels"/>
        </IconStyle>
        <LineStyle>
        <color>ff0000ff</color>
        </LineStyle>
      </Style>

      <Style id="s_ylw-pushpin">
        <IconStyle>
        <scale>1.1</scale>
        <Icon>
          <href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href>
        </Icon>
        <hotSpot x="20" y="2" xunits="pixels" yunits="pixels"/>
        </IconStyle>
        <LineStyle>
        <color>ff0000ff</color>
        </LineStyle>
      </Style>

      <Placemark>
        <name>Ervick</name>
        <styleUrl>#m_ylw-pushpin</styleUrl>
        <LineString>
        <tessellate>1</tessellate>
        <altitudeMode>clampToGround</altitudeMode>
        <coordinates>
          -121.7559199,49.98723999,0.
          -121.7570246,49.98744419,0.
          -121.7554012,49.98595237,0.
          -121.7522562,49.98264521,0.
          -121.7409607,49.9767191,0.
          -121.7395219,49.96775142,0.
          -121.7357167,49.96312894,0.
          -121.7577312,49.96460834,0.
          -121.7587659,49.96468521,0.
        </coordinates>
        </LineString>
      </Placemark>
    </Document>
  </kml>

  */
  public void parse(String fileUrlToParse) {
    InputStream input = null;
    GZIPInputStream gzin = null;
    KmlHandler handler = null;
    try {
      SAXParser parser = sParserFactory.newSAXParser();

      handler = new KmlHandler();
      mHandler = handler;
      File file = new File(fileUrlToParse);
      // Opened as a local File, so fileUrlToParse must be a plain file system path rather than a
      // URL with a scheme.
      input = new FileInputStream(file);
      InputStream inpForParser;
      if (_compressed) {
        gzin = new GZIPInputStream(input);
        inpForParser = gzin;
      } else {
        inpForParser = input;
      }
      // The view name comes from the file name of the parsed file, which for a KMZ is the KML
      // entry inside the archive.
      String fname = FileUtil.getFileNameFromUrl(fileUrlToParse);
      String viewName = FileUtil.makeFilesystemSafe(fname);
      handler.setViewName(viewName);
      parser.parse(inpForParser, handler);
      if (handler.getSuccess()) {
        _err = false;
      } else {
        _err = true;
      }
    } catch (Exception ex) {
      _err = true;
      // Appended rather than replaced, so an unpacking message set earlier is kept.
      _errMsg += ex.toString();
    } finally {
      if (gzin != null) { try { gzin.close(); } catch (Exception ex) {;}}
      if (input != null) { try { input.close(); } catch (Exception ex) {;}}
      // Streams are closed before the cleanup; on failure or cancel only the entries still being
      // built are removed, here on the import thread.
      if (_err || _cancelled) {
        if (handler != null) {
          try { handler.deleteTemps(); } catch (Exception ex) {;}
        }
      }
    }
  }

  public void executeBody() {
    String uarchDirUrl = null;
    try {
      _fileToParse = _filePath; // overwritten when a KMZ archive is unpacked
      // Case insensitive, like isKmlFile, so a ".KMZ" file is unpacked too.
      if (_filePath.toLowerCase().endsWith(KMZ_EXTENSION)) {
        RouteDb routedb = RouteDb.getInstance();
        uarchDirUrl = routedb.getTempDirUrlForUnarchive();
        _kua = new KmlUnarchiver(this, uarchDirUrl, _filePath);
        // Runs on the current thread, so the listener callback has set _fileToParse before parse
        // is called.
        _kua.execute();
        // _fileToParse must have been set by now
      }
      if (!_err) { // skip parsing if unpacking failed
        parse(_fileToParse);
      }
    } finally {
      // The unpacked files are removed whether the parse succeeded or not.
      if (uarchDirUrl != null) {
        try { 
          FileUtil.deleteFolder(uarchDirUrl); 
        }catch (Exception ignore) { ; }
      }
    }
  }

  public void execute() {
    try {
      executeBody();
      // A cancelled import never reports to the listener.
      if (!getCancelled()) { 
        _listener.fileImported(_err, _errMsg);
      }
    } catch (Exception ex) {
      if (!getCancelled()) { 
        _err = true;
        _errMsg += ex.toString();
        _listener.fileImported(_err, _errMsg);
      }
    }
  }

  public void run() {
    execute();
  }

  public static boolean isKmlFile(String url) {
    // Case insensitive; gzip-compressed names such as "x.kml.gz" are not matched.
    String v = url.toLowerCase();
    if (v.endsWith(KML_EXTENSION) || v.endsWith(KMZ_EXTENSION)) {
      return true;
    } else {
      return false;
    }
  }
}
