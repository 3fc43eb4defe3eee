/*
 * Stores and locates downloaded map and track data under a base directory taken from
 * TrackStorePreferences. It keeps two in-memory indexes keyed by map key, each value a Pair of
 * display name and directory string, and serializes both in the same XML table format. The map
 * index is loaded from mymaps.txt in the constructor and rewritten after adds, deletes, renames
 * and clears. Per-map metadata is written XOR-encrypted and read back by decrypting, parsing the
 * XML into a ResortMap and taking its MapViewParams. Server URLs are delegated to RestUrls, a key
 * list is cached lazily from keys.xml, and a resort tree and catalog are held as plain cached
 * values.
 */
package milator.storage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import milator.backgroundmaps.BaseMapSources;
import milator.grid.GridPosition;
import milator.grid.WGS84Position;
import milator.subscriptions.SubscrDb;
import milator.util.EncryptionUtil;
import milator.util.FileUtil;
import milator.util.Pair;
import milator.util.Tree;
import milator.view.MapViewParams;

/**
 * Map index changes made through this class are followed by writeDownloadedMapsFile, so mymaps.txt
 * mirrors _resortnameToMapDir after each successful call.
 */
class MapDbImpl extends MapDb {

  /**
   * File name of the points-of-interest file, placed in a map's metadata directory by
   * getPoiFileUrl.
   */
  private static final String DEFAULT_POI                         = "default.poi.gz";

  /**
   * File name of the waypoint file, placed in the shared tracks directory by getWayPointFileUrl.
   */
  private static final String DEFAUL_WAYPT = "default.wpt.gz";

  /**
   * Suffix that getNextUniqueDir appends to a per-map directory name, for example "alta" becomes
   * "alta.mdir/".
   */
  private static final String MAP_DIR_EXTENSION = ".mdir";

  private static final String TRACK_DIR_EXTENSION                 = ".tdir";

  /**
   * Subfolder names under the MGL map directory that deleteAllMaps removes.
   */
  private static final String SOURCE_KEY_RASTER_DATA              = "blcraster";
  private static final String SOURCE_KEY_VECTOR_DATA              = "blcvector";

  private static String MAPS = "maps/";
  private static String METADATA_FILE = "metadata.xml";
  private static String MYMAPS = "mymaps.txt";
  /**
   * 365 * 24 * 3600 = 31,536,000 seconds, the default notice and disable expiry when the metadata
   * omits them.
   */
  private static double SECS_IN_YEAR = 3.1536E07;


  private static String TRACKS = "tracks/";
  private static String MYTRACKS = "mytracks.txt";


  /**
   * getFeaturNamesFileUrl prefers the text name when that file exists and falls back to this name
   * otherwise.
   */
  private static String FEATURE_FILE_NAME         = "l.xml";
  private static String FEATURE_FILE_NAME_TEXT    = "l.txt";

  /**
   * Indexed by country code in getResortListFileUrl: 0, 1 and 2 pick these entries in order, and
   * any other code falls back to entry 0.
   */
  private static final String[] _featuredByCountryFile =
  {
    "resort.list",
    "ca_resort.list",
    "nz_resort.list",
  };

  private static String KEY_LIST_FILENAME = "keys.xml";
  private static String KEY_TAG = "key";
  private static String NAME_ATTR = "name";

  /**
   * Punctuation accepted by isCharAllowed besides ASCII letters and digits; any other character,
   * such as a quote, '<' or '&', is replaced by '_' in makeMapnameSafeForXml.
   */
  private char[] _allowedChars = new char[] {
    ',',
    ' ',
    '(',
    ')',
    ':',
    '-',
    '_',
    '+',
    '.',
    '?',
    ';',
  };

  /**
   * -1 means no resort tree is cached; getResortTree hands back _resortTree only when the
   * requested code equals this value.
   */
  private int _cachedCountryCode = -1;
  

  /**
   * Subfolder of the top maps directory that getTmpDirUrlForAnalysis deletes and recreates.
   */
  private static String TMPDIR_FOR_ANALYSIS = "tmp_analysis/";

  TrackStorePreferences _prefs;
  RestUrls _restUrls;
  private String _topMapDir;
  private String _topTracksDir;

  /**
   * Lazily loaded from keys.xml; stays null while the file is missing, unparsable or holds no key
   * elements, so the next access tries the file again.
   */
  private Vector _keyV = null;

  private Tree _resortTree = null;
  private Vector _catalog = null;

  // maps from resort key
  // To pair of resort name and directory url.
  private Hashtable _resortnameToMapDir;
  /**
   * Same shape as the map index: key to Pair of view name and track directory.
   */
  private Hashtable _resortnameToTrackDir;

  public MapDbImpl()
  {
    _topMapDir = null;
    _topTracksDir = null;
    // _prefs must be set before readDownloadedMapsIndex below, because the index path is derived
    // from the preference's track directory.
    _prefs = TrackStorePreferences.getInstance();
    _restUrls = RestUrls.getInstance();

    if (_resortnameToMapDir == null)
    {
      _resortnameToMapDir = new Hashtable();
    }

    if (_resortnameToTrackDir == null)
    {
      _resortnameToTrackDir = new Hashtable();
    }

    // Fills the map index from mymaps.txt; a missing or unparsable file leaves the table empty
    // instead of failing construction.
    readDownloadedMapsIndex();

  }

  // Keeps the parser from processing DTDs and external entities.
  private static void disallowDoctype(DocumentBuilderFactory factory)
  {
    try
    {
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    }
    catch (ParserConfigurationException ex)
    {
      // Reached when the parser does not support the feature; entity references are then left
      // unexpanded instead of refusing the doctype.
      factory.setExpandEntityReferences(false);
    }
  }
  
  /**
   * Clears only the cached maps directory so the next getTopMapDir rebuilds it from the current
   * preference; the cached tracks directory is not reset.
   */
  private void resetCachedTopDir()
  {
    _topMapDir = null;
  }

  /**
   * Builds base + "/" + "maps/" and creates it, for example "/sd/app" becomes "/sd/app/maps/". The
   * path is cached only when creation reports success, so a failure returns null and the next call
   * tries again.
   */
  private String getTopMapDir()
  {
    if (_topMapDir == null)
    {
      String trackDir = getBaseDir();
      if (trackDir.endsWith("/") == false) {
        trackDir += "/";
      }

      trackDir += MAPS;
      boolean createDir = FileUtil.createDirectory(trackDir);
      if (createDir) {
        _topMapDir = trackDir;
      }
    }
    return _topMapDir;
  }
  
  public String getTopMapDirUrl()
  {
    return getTopMapDir();
  }
  
  private String getBaseDir()
  {
    return _prefs.getTrackDirectory();
  }

  public String getBaseDirUrl()
  {
    return getBaseDir();
  }

  public String getLegacyBaseDirUrl()
  {
    return DeviceContext.getLegacyTopDirectory();
  }

  /**
   * Builds topdir + "/" + name + extension + "/", where the name is the key, or the current time
   * in milliseconds when the key is null or empty. Returns null when topdir is null or the
   * directory could not be created.
   */
  private String getNextUniqueDir(String topdir, String key, String extension)
  {
    String nextMapdir = topdir;
    if (nextMapdir != null) {
      if (nextMapdir.endsWith("/") == false) {
        nextMapdir += "/";
      }

      String dirName;
      if ((key == null)|| (key.equals(""))) {
        Date dt = new Date();
        dirName = dt.getTime() + extension + "/";
      }
      else {

        dirName  = key + extension + "/";
      }

      nextMapdir += dirName;
      // Now create this directory.
      boolean created = FileUtil.createDirectory(nextMapdir);
      if (created == false) {
        nextMapdir = null;
      }
    }

    return nextMapdir;
  }

  private String getNextDirForMapDownload(String mapKey)
  {
    String mapsdir = getTopMapDir();
    String retVal = getNextUniqueDir(mapsdir, mapKey, MAP_DIR_EXTENSION);
    return retVal;
  }

  /**
   * All arguments are ignored: every map key resolves to the single MGL directory from
   * preferences, so getMapZipFileUrl, getGisDirUrl and getFeaturNamesFileUrl point into that
   * shared folder.
   */
  public String getMapDirUrl(String mapKey, String viewName, 
    boolean createIfDoesntExist)
  {
    TrackStorePreferences prefs = TrackStorePreferences.getInstance();
    String mgltopdir = prefs.getTopDirForMGLMapFiles();

    return mgltopdir;
  }

  /**
   * mapKey is ignored; tiles of every map live under the top maps directory, which is null when it
   * could not be created.
   */
  public String getTileDirUrl(String mapKey)
  {
    String retVal = getTopMapDirUrl();
    return retVal;
  }


  /**
   * Returns the indexed Pair of view name and directory, or null when the key is not indexed;
   * mapExists relies on that null.
   */
  public Pair getMapProperties(String mapKey)
  {
    Pair nameUrlPair = (Pair)_resortnameToMapDir.get(mapKey);
    return nameUrlPair;
  }


  /**
   * Yields the shared MGL directory plus "map.zip", whatever the key.
   */
  public String getMapZipFileUrl(String mapKey, String viewName)
  {
    String nextMapdir = getMapDirUrl(mapKey, viewName, true);
    String retVal = null;
    if (nextMapdir != null) {
      if (nextMapdir.endsWith("/") == false) nextMapdir += "/";
      retVal = nextMapdir + "map.zip";
    }
    return retVal;
  }

  public String getFileHttpUrl(
    String mapKey, 
    Vector keyV,
    String fileName, 
    boolean sizeParam, 
    int fileSize, 
    String superPart, 
    String nextStreamingPart,
    String packageName,
    String ordersString, 
    boolean inAppCapable,
    boolean tokenBasedUrls)
  {

    return _restUrls.getFileHttpUrl(
                        mapKey, keyV, fileName, sizeParam,
                        fileSize, superPart,
                        nextStreamingPart, 
                        packageName, ordersString,
                        inAppCapable,
                        tokenBasedUrls);
  }

  public String getMapPartsHttpUrl(
    String mapKey,
    Vector keyV,
    boolean sizeParam,
    int fileSize,
    String nextStreamingPart,
    String packageName, String ordersString,
    boolean inAppCapable,
    boolean tokenBasedUrls)
  {
    return _restUrls.getMapPartsHttpUrl(
              mapKey, keyV, sizeParam, fileSize, nextStreamingPart, 
              packageName, ordersString, inAppCapable, tokenBasedUrls);
  }

  /**
   * The resort name is appended verbatim, for example "alta" gives ".../maps/alta/"; returns null
   * when the maps directory is unavailable.
   */
  public String getMetaDataDirUrl(String resortName)
  {
    String dirUrl = getTopMapDirUrl();
    if (dirUrl != null)
    {
      if (dirUrl.endsWith("/") == false)
          dirUrl += "/";
      dirUrl += resortName + "/";
    }

    return dirUrl;
  }

  /**
   * For example ".../maps/alta/metadata.xml"; null propagates from getMetaDataDirUrl.
   */
  private String getMetaDataFileUrl(String resortName)
  {
    String dirUrl = getMetaDataDirUrl(resortName);
    if (dirUrl != null)
    {
      if (dirUrl.endsWith("/") == false)
          dirUrl += "/";
      dirUrl += METADATA_FILE;
    }
    else
    {
      dirUrl = null;
    }

    return dirUrl;
  }

  /**
   * Mutates the caller's viewParams before serializing it; the disable expiry is overwritten only
   * when expiryTimeValid is true. The toString XML is encoded as UTF-8 and XOR-encrypted with the
   * shared key. A null metadata path writes nothing, and any failure is rethrown as an IOException
   * carrying only the original message text.
   */
  private void saveMapViewParams(String resortName, MapViewParams viewParams, 
    long st, long dt, String packageName, double expiryTimeInSecs, boolean expiryTimeValid) throws IOException
  {
     try
     {
       
       String fileUrl = getMetaDataFileUrl(resortName);
       if (fileUrl != null)
       {
         viewParams.setStartTimeMillis(st);
         viewParams.setDownloadTime(dt);
         if (expiryTimeValid)
           viewParams.setDisableExpirySecs(expiryTimeInSecs);
         viewParams.setPackageName(packageName);

         byte[] plainText = (viewParams.toString()).getBytes("UTF-8");
         byte[] cipherText = EncryptionUtil.encryptXor(
           EncryptionUtil.xorEncryptionKey, plainText);
         FileUtil.writeBytesToFile(fileUrl, cipherText);
       }
     }
     catch (Exception ex)
     {
       throw new IOException(ex.toString());
     }

  }

  /**
   * Reverses saveMapViewParams: decrypts the metadata file and parses the XML into MapViewParams.
   * Returns null when the path is null, reading or decrypting fails, or parsing fails; errors are
   * swallowed.
   */
  public MapViewParams getMapViewParams(String resortName)
  {
    String fileUrl = getMetaDataFileUrl(resortName);
    if (fileUrl != null)
    {
      String xmlString = null;
      FileInputStream inputStream = null;
      try
      {
        File file = new File(fileUrl);
        inputStream = new FileInputStream(file);
        long filesize = file.length();

        int i = (int)filesize;

        
        
        byte[] buffer = EncryptionUtil.decryptXor(
          EncryptionUtil.xorEncryptionKey, inputStream,
          (int)(filesize+100));

        xmlString = new String(buffer);

      }
      catch (Exception ex)
      {
        // Ignore.
      }
      finally
      {
        if (inputStream != null)
        {
          try
          {
             inputStream.close();
          }
          catch(Exception ex1)
          {
          }
        }
      }

      if (xmlString != null)
      {
        MapViewParams params = null;
        try
        {
          // A parse failure leaves params null, and that null is returned.
          ResortMap resortMap = parseResortMapInfo(xmlString);
            params = resortMap.getMapViewParams();
        }
        catch (Exception ex)
        {
        }

        return params;
      }
    }

    return null;
  }


  /**
   * Writes <table><entry key=".." value=".."><![CDATA[name]]></entry>...</table>; readTable is its
   * inverse. For {"alta" -> ("Alta", "")} the result is <table><entry  key="alta"  value=""
   * ><![CDATA[Alta]]></entry></table>. Entry order follows Hashtable enumeration and is not
   * stable.
   */
  private String createStringToWrite(Hashtable ht)
  {
    StringBuffer buf = new StringBuffer();
    buf.append("<table>");

    for (Enumeration iter = ht.keys(); iter.hasMoreElements();)
    {
      String key = (String)iter.nextElement();
      Pair pair = (Pair)ht.get(key);
      String viewName = (String)pair.first;

      String dirUrl = (String)pair.second;
      buf.append("<entry ");
      buf.append(" key=\"" + key + "\" ");
      buf.append(" value=\"" + dirUrl + "\" ");
      buf.append(" >");
      buf.append("<![CDATA[" + viewName + "]]>");
      buf.append("</entry>");
    }
    buf.append("</table>");
    return buf.toString();
  }


  /**
   * Base dir plus "mymaps.txt"; a null track directory from preferences throws
   * NullPointerException here and so in the constructor.
   */
  private String getDownloadedMapsIndexUrl()
  {
    String basedir = getBaseDirUrl();
    if (basedir.endsWith("/") == false) {
      basedir += "/";
    }

    String fileUrl = basedir + MYMAPS;
    return fileUrl;
  }

  /**
   * Rewrites the whole index from the current table rather than appending.
   */
  private void writeDownloadedMapsFile() throws IOException
  {
    String str = createStringToWrite(_resortnameToMapDir);
    String fileUrl = getDownloadedMapsIndexUrl();
    FileUtil.writeStringToFile(fileUrl, str);
  }


  public void saveDownloadedMap(String mapKey, String viewName, 
    long subscriptionStartTime, double expiryTimeInSecs, 
    boolean expiryTimeValid,String subscrType)  
    throws MilaTorException
  {
    try {

      // An existing key keeps its original view name; the index file is rewritten either way. New
      // entries get an empty directory string because map data lives in the shared MGL directory.
      if (_resortnameToMapDir.containsKey(mapKey) == false)
      {
        Pair pair = new Pair(viewName, "");
        _resortnameToMapDir.put(mapKey, pair);
      }

      // Write this file
      writeDownloadedMapsFile();     
      // A subscription is recorded only for a non-empty type, and only after the index was
      // written. A failure in either step surfaces as MilaTorException, but the in-memory entry
      // stays added.
      if ((subscrType != null) && (subscrType.equals("") == false)) 
      {
        SubscrDb subscrdb = SubscrDb.getInstance();
        subscrdb.addSubscriptionToDb(subscrType, subscriptionStartTime,
          expiryTimeInSecs);
      }
    }
    catch (Exception e)
    {
      throw new MilaTorException(e);
    }


    try 
    {
      getMapDirUrl(mapKey, null, false);
    }
    catch(Exception e2) 
    {
      // Ignore.
    }

  }


  /**
   * Returns the removed directory string, or null only when the key is absent. Entries added by
   * saveDownloadedMap hold "", which is not null, so renameMap still treats them as present.
   */
  private String removeMapFromIndex(String resortName)
  {
    String retVal;
    if (_resortnameToMapDir.containsKey(resortName))
    {
      Pair nameUrlPair = (Pair)_resortnameToMapDir.remove(resortName);
      retVal = (String)nameUrlPair.second;
    }
    else
    {
      retVal = null;
    }
    return retVal;
  }

  
  /**
   * Totals tile counts over all zoom bounds with and without a one-tile border and prints both.
   * For x 3269..3270 and y 6257..6258, including is 2 * 2 = 4; shrinking gives tlx 3270 > brx
   * 3269, so nothing is added to excluding.
   */
  public void printNumFilesToDelete(MapViewParams viewParams)
  {
    Vector allZoomBounds = viewParams.getMercatorBound();
    Enumeration iter = allZoomBounds.elements();
    
    int z = viewParams.getMinZoomLevel();
    int includingBoundary = 0;
    int excludingBoundary = 0;
    while (iter.hasMoreElements())
    {
      MapViewParams.MapBoundsMercator bounds =
      (MapViewParams.MapBoundsMercator)iter.nextElement();

      int tlx = bounds._topLeftX;
      int tly = bounds._topLeftY;

      int brx = bounds._bottomRightX;
      int bry = bounds._bottomRightY;
      
      // Inverted or empty bounds add no tiles.
      if ((brx >= tlx) && (bry >= tly))
      {
        int numTiles = (brx - tlx + 1)*(bry -tly +1);
        includingBoundary += numTiles;
      }
      
      // Exclude these boundary tiles.
      tlx++;
      brx--;
      tly++;
      bry--;
      
      if ((brx >= tlx) && (bry >= tly))
      {
        int numTiles = (brx - tlx + 1)*(bry -tly +1);
        excludingBoundary += numTiles;
      }
    }
    System.out.println("incl=" + includingBoundary + 
    " excl=" + excludingBoundary);
    
  }

  public void deleteDownloadedMap(String mapKey)
    throws MilaTorException
  {

    // 1. Delete entry from hash table.
    // 2. re-write downloaded maps file.
    // 3. Delete the tiles.
    // 4. Delete the metadata dir.

    try 
    {
      // The index is updated and rewritten before any file is touched, so a later failure leaves
      // the map unindexed while some tiles or metadata remain, and the error surfaces as
      // MilaTorException.
      removeMapFromIndex(mapKey);
      writeDownloadedMapsFile();

    String tileDir = getTileDirUrl(mapKey);
    // getMapViewParams reads the metadata file directly, not the index, so it still works after
    // the removal above. When the metadata is missing, no tiles or metadata directory are deleted.
    MapViewParams viewParams = getMapViewParams(mapKey);
    if (viewParams != null)
    {
      Vector allZoomBounds = viewParams.getMercatorBound();
      Enumeration iter = allZoomBounds.elements();
      // The zoom level starts at the minimum zoom and rises by one per bounds element, so element
      // i of the Vector must describe zoom min + i.
      int z = viewParams.getMinZoomLevel();
      while (iter.hasMoreElements())
      {
        MapViewParams.MapBoundsMercator bounds =
        (MapViewParams.MapBoundsMercator)iter.nextElement();

        int tlx = bounds._topLeftX;
        int tly = bounds._topLeftY;

        int brx = bounds._bottomRightX;
        int bry = bounds._bottomRightY;


        for(int x = tlx; x <= brx; x++)
        {
          for(int y = tly; y <= bry; y++)
          {
            // For example ".../maps/14/3269/6257.ext"; the top maps directory already ends with
            // "/".
            String fileName =
              tileDir + z + "/" + x +"/" + y +".ext";
            FileUtil.deleteIOneFile(fileName);
          }
        }
        z++;
      }
      // Removes ".../maps/<mapKey>/", which holds metadata.xml and default.poi.gz.
      String metaDataDir = getMetaDataDirUrl(mapKey);
      FileUtil.deleteFolder(metaDataDir);
    }
    }
    catch (Exception ex)
    {
      throw new MilaTorException(ex);
    }
  }

  /**
   * Adds every <entry> of the table file to ht as key -> Pair(view name, value). A duplicate key
   * overwrites the earlier one, a missing attribute reads as "", and an empty entry gets view name
   * "". A null file adds nothing; a failure midway keeps the entries already added and is
   * swallowed.
   */
  private void readTable(String fileUrl, Hashtable ht)
  {
    String xmlString = FileUtil.readStringFromFile(fileUrl);
    try 
    {
      if (xmlString != null)
      {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        disallowDoctype(factory);
        DocumentBuilder builder = factory.newDocumentBuilder();
        InputStream inputStream = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
        Document document = builder.parse(inputStream);
        Element rootElement = document.getDocumentElement();
        rootElement.normalize();
        NodeList nodeList = rootElement.getElementsByTagName("entry");
        int len = nodeList.getLength();
        for (int i = 0; i < len; i++) 
        {
          Node node = nodeList.item(i);
          if (node.getNodeType() != Node.ELEMENT_NODE) 
          {
            throw new IOException("Invalid xml format type");
          }

          Element elem = (Element)node;
          String key = elem.getAttribute("key");

          String dir = elem.getAttribute("value");
          Node firstChild = elem.getFirstChild();
          String viewName = "";
          if (firstChild != null) {
            viewName = firstChild.getNodeValue();
          }

          ht.put(key, new Pair(viewName, dir));
        }
      }
    }
    catch (Exception e)
    {
      // Ignore.
    }
  }


  /**
   * The table is not cleared first, so file entries are merged over whatever is already held.
   */
  private void readDownloadedMapsIndex()
  {
    String fileUrl = getDownloadedMapsIndexUrl();
    readTable(fileUrl, _resortnameToMapDir);
  }


  public Enumeration keys()
  {
    return (_resortnameToMapDir != null)? _resortnameToMapDir.keys() : null;
  }

  public int numDownloadedMaps()
  {
    return (_resortnameToMapDir != null)? _resortnameToMapDir.size() : 0;
  }

  /**
   * Reads only root attributes. minzoom, maxzoom, long, lat, tllong, tllat, brlong and brlat are
   * required: a missing one reads as "" and makes the number parse throw NumberFormatException.
   * Missing noticeexpiry and disableexpiry default to one year, ext to ".ext", country to "US", dt
   * and st to a fixed fallback time, and pkg to "".
   */
  private ResortMap parseResortMapInfo(String resortString)
    throws ParserConfigurationException, UnsupportedEncodingException,
    SAXException, IOException, NumberFormatException
  {
    ResortMap resortMap = new ResortMap();
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    disallowDoctype(factory);
    DocumentBuilder builder = factory.newDocumentBuilder();
    InputStream inputStream = new ByteArrayInputStream(resortString.getBytes("UTF-8"));
    Document document = builder.parse(inputStream);
    Element rootElement = document.getDocumentElement();
    rootElement.normalize();

    String mapKey = rootElement.getAttribute("mapkey");


    String minzoom = rootElement.getAttribute("minzoom");
    String maxzoom = rootElement.getAttribute("maxzoom");

    String longitude = rootElement.getAttribute("long");
    String latitude = rootElement.getAttribute("lat");


    String tllong = rootElement.getAttribute("tllong");
    String tllat = rootElement.getAttribute("tllat");

    String brlong = rootElement.getAttribute("brlong");
    String brlat = rootElement.getAttribute("brlat");


    String version = rootElement.getAttribute("version");
    String noticeexpiry = rootElement.getAttribute("noticeexpiry");
    String disableexpiry = rootElement.getAttribute("disableexpiry");

    String extension = rootElement.getAttribute("ext");
    String country = rootElement.getAttribute("country");

    String dt = rootElement.getAttribute("dt");
    String st = rootElement.getAttribute("st");

    String packageName = rootElement.getAttribute("pkg");


    int minZoom = Integer.parseInt(minzoom, 10);
    int maxZoom = Integer.parseInt(maxzoom, 10);
    double centreLongitude = Double.parseDouble(longitude);
    double centreLatitude = Double.parseDouble(latitude);

    double tlLong = Double.parseDouble(tllong);
    double tlLat = Double.parseDouble(tllat);

    double brLong = Double.parseDouble(brlong);
    double brLat = Double.parseDouble(brlat);

    double noticeExpiryInSecs;
    if ((noticeexpiry == null) || (noticeexpiry.equals("")))
    {
      // 1 year
      noticeExpiryInSecs = SECS_IN_YEAR;
    }
    else
    {
      // Parsed at float precision and then widened, so large values are rounded: "31536001"
      // becomes 31536000.0, since floats near 3.15e7 are spaced 2 apart.
      noticeExpiryInSecs = Float.parseFloat(noticeexpiry);
    }

    double disableExpiryInSecs;
    if ((disableexpiry == null) || (disableexpiry.equals("")))
    {
      // 1 year
      disableExpiryInSecs = SECS_IN_YEAR;
    }
    else
    {
      disableExpiryInSecs = Float.parseFloat(disableexpiry);
    }

    if ((extension == null) || (extension.equals("")))
    {
      extension = ".ext";
    }

    if ((country == null) || (country.equals("")))
    {
        country = "US";
    }
    long downloadTime = 1333238400000L;
    if ((dt != null) && (dt.equals("") == false))
    {
      downloadTime = Long.parseLong(dt);
    }

    long startTime = 1333238400000L;
    if ((st != null) && (st.equals("") == false))
    {
      startTime = Long.parseLong(st);
    }
    
    if (packageName == null)
    	packageName = "";

    resortMap.setMapViewParams(
      mapKey, minZoom, maxZoom, centreLongitude, centreLatitude, 
      tlLong, tlLat, brLong, brLat, version,
      noticeExpiryInSecs, disableExpiryInSecs, extension,
      country, downloadTime, startTime, packageName);


    return resortMap;

  }

  /**
   * Sample resort document with zoom child elements; parseResortMapInfo reads only root attributes
   * and ignores those children.
   */
  String getResortTestString()
  {
    return "<resort mapkey=\"powderhorn\" baseurl=\"" +
      "http://maps.example/static_html/powderhorn\" minzoom=\"14\" maxzoom=\"15\" long=\"-108.15182\" lat=\"39.06335\">" +
      "<zoom val=\"14\" minx=\"3269\" maxx=\"3270\" miny=\"6257\" maxy=\"6258\"></zoom>" +
      "<zoom val=\"15\" minx=\"6538\" maxx=\"6541\" miny=\"12514\" maxy=\"12517\"></zoom>" +
      "</resort>";

  }

  private void testParsing()
  {
    try
    {
      String resortString = getResortTestString();
      ResortMap resortMap = parseResortMapInfo(resortString); 
    }
    catch(Exception ex)
    {
    }

  }

  /**
   * Mirrors getTopMapDir for "tracks/": created on demand and cached only when creation succeeds,
   * otherwise null.
   */
  private String getTopTracksDir()
  {
    if (_topTracksDir == null)
    {
      String trackDir = getBaseDir();
      if (trackDir.endsWith("/") == false) {
        trackDir += "/";
      }

      trackDir += TRACKS;
      boolean createDir = FileUtil.createDirectory(trackDir);
      if (createDir) {
        _topTracksDir = trackDir;
      }
    }
    return _topTracksDir;
  }
  
  /**
   * Unlike getTopTracksDir, this path is neither created nor cached.
   */
  public String getLegacyTopTrackDirectory()
  {
      String trackDir = DeviceContext.getLegacyTopDirectory();
      if (trackDir.endsWith("/") == false) 
      {
        trackDir += "/";
      }

      return trackDir + TRACKS;

  }

  /**
   * Gives tracks dir + key + ".tdir/", or a millisecond time name when the key is empty.
   */
  private String getNextDirForTracks(String mapKey)
  {
    String tracksdir = getTopTracksDir();
    String retVal = getNextUniqueDir(tracksdir, mapKey, TRACK_DIR_EXTENSION);
    return retVal;
  }

  /**
   * All arguments are ignored; every map shares one tracks directory, so getWayPointFileUrl yields
   * the same waypoint file for all keys.
   */
  public String getTrackDirectory(String mapKey, String viewName, boolean createIfDoesntExist)
  {
    String retVal = getTopTracksDir();
    return retVal;
  }


  public String getTrackDirectoryUrl(String mapKey, String viewName, 
    boolean createIfDoesntExist)
  {

    String retVal = getTrackDirectory(mapKey, viewName, createIfDoesntExist);

    return retVal;
  }

  private String getTrackdirIndexUrl()
  {
    String basedir = getBaseDirUrl();
    if (basedir.endsWith("/") == false) {
      basedir += "/";
    }

    String fileUrl = basedir + MYTRACKS;
    return fileUrl;
  }

  /**
   * Same table format as the map index, written to mytracks.txt.
   */
  private void writeTrackdirIndex() throws IOException
  {
    String str = createStringToWrite(_resortnameToTrackDir);
    String fileUrl = getTrackdirIndexUrl();
    FileUtil.writeStringToFile(fileUrl, str);
  }

  private void readTrackdirIndex() 
  {
    String fileUrl = getTrackdirIndexUrl();
    readTable(fileUrl, _resortnameToTrackDir);
  }

  public Pair getTrackProperties(String mapKey)
  {
    Pair nameUrlPair = (Pair)_resortnameToTrackDir.get(mapKey);
    return nameUrlPair;
  }

  private String removeFromTrackIndex(String resortName)
  {
    String retVal;
    if (_resortnameToTrackDir.containsKey(resortName))
    {
      Pair nameUrlPair = (Pair)_resortnameToTrackDir.remove(resortName);
      retVal = (String)nameUrlPair.second;
    }
    else
    {
      retVal = null;
    }
    return retVal;
  }

  /**
   * Does nothing when the name is not in the track index. Otherwise the index is rewritten before
   * the folder is deleted, so a deletion failure leaves the folder on disk but unindexed.
   */
  public void deleteTracks(String resortName)
    throws MilaTorException
  {
    try {
      String dirToDelete = removeFromTrackIndex(resortName);
      if (dirToDelete != null)
      {
        // Write the index.
        writeTrackdirIndex();

        // Now delete the directory.
        if (dirToDelete.endsWith("/") == false) dirToDelete += "/";
        FileUtil.deleteFolder(dirToDelete);
      }
    }
    catch (Exception ex)
    {
      throw new MilaTorException(ex);
    }
  }

  public int numTrackDirs()
  {
    return  (_resortnameToTrackDir != null)? _resortnameToTrackDir.size() : 0;
  }

  public  Enumeration keysTracks()
  {
    return (_resortnameToTrackDir != null)? _resortnameToTrackDir.keys() : null;
  }

  /**
   * Resolves to the shared MGL directory with a trailing slash; the resort name has no effect.
   */
  public String getGisDirUrl(String resortName)
  {
    String dirUrl = getMapDirUrl(resortName,  null, false);
    if ((dirUrl != null) && (dirUrl.endsWith("/") == false))
    {
      dirUrl += "/";
    }

    return dirUrl;

  }

  /**
   * Returns the text file path when it exists, otherwise the XML path without checking that one;
   * null only when the map directory is null.
   */
  public String getFeaturNamesFileUrl(String resortName)
  {
    String str = null;
    String baseDir = getMapDirUrl(resortName,  null, false);
    if (baseDir != null) {
      if (baseDir.endsWith("/") == false) baseDir += "/";

      // The newer text version.
      str = baseDir + FEATURE_FILE_NAME_TEXT;
      if (FileUtil.exists(str) == false) {
        str = baseDir + FEATURE_FILE_NAME;
      }

    }
    return str;
  }

  public String getResortListFileUrl(int countryCode)
  {
    String basedirUrl = getBaseDirUrl();
    if (basedirUrl.endsWith("/") == false)
    { 
      basedirUrl += "/";
    }

    String retVal;
    if ((countryCode >= 0) && (countryCode < _featuredByCountryFile.length))
    {
      retVal = basedirUrl + _featuredByCountryFile[countryCode];
    }
    else
    {
      retVal = basedirUrl + _featuredByCountryFile[0];
    }

    return retVal;
  }

  public String getResortListHttpUrl(int countryCode)
  {
    return _restUrls.getResortListHttpUrl(countryCode);
  }

  private String getKeyFileUrl()
  {
    String basedirUrl = getBaseDirUrl();
    if (basedirUrl.endsWith("/") == false)
    {
      basedirUrl += "/";
    }

    String retVal = basedirUrl + KEY_LIST_FILENAME;
    return retVal;
  }

  /**
   * A null result from loadKeyList is not cached, so each call rereads keys.xml until keys exist.
   */
  public Vector getKeyList()
  {
    if (_keyV != null)
    {
      return _keyV;
    }

    _keyV = loadKeyList();
    return _keyV;
  }

  /**
   * Linear scan using String.equals, so matching is case-sensitive.
   */
  private boolean keyExists(Vector keyV, String key)
  {
    boolean found = false;
    for (Enumeration iter = keyV.elements(); iter.hasMoreElements();)
    {
      String element = (String)iter.nextElement();
      if (element.equals(key) == true)
      {
        found = true;
        break;
      }
    }
    return found;
  }

  /**
   * Persists only when the key is new. When nothing is loaded and the file yields no keys, a fresh
   * list holding just this key replaces whatever keys.xml contained.
   */
  public void addKey(String key)
  {
    if (_keyV != null)
    {
      if (keyExists(_keyV, key) == false)
      {
        _keyV.addElement(key);
        saveKeyList();
      }
    }
    else
    {
      _keyV = loadKeyList();
      if (_keyV != null)
      {
        if (keyExists(_keyV, key) == false)
        {
          _keyV.addElement(key);
          saveKeyList();
        }
      }
      else
      {
          // Create a new one.
          _keyV = new Vector(1, 1);

          _keyV.addElement(key);
          saveKeyList();

      }
    }
  }


  /**
   * Writes <keys><key name="..."></key>...</keys> with names unescaped. Write errors are ignored,
   * so the in-memory list and the file can diverge.
   */
  private void saveKeyList()
  {
    if (_keyV != null)
    {

      StringBuffer buf = new StringBuffer();
      buf.append("<keys>");

      for (Enumeration iter = _keyV.elements(); iter.hasMoreElements();)
      {
        String keyName = (String)iter.nextElement();
        buf.append("<key name=\"" + keyName + "\"></key>");
      }

      buf.append("</keys>");
      String fileUrl = getKeyFileUrl();

      try
      {
          FileUtil.writeStringToFile(fileUrl, buf.toString());
      }
      catch(Exception ex)
      {
        // Ignore.
      }
    }

  }

  /**
   * Has no effect before the list is loaded. An emptied list is saved as <keys></keys>, which
   * loadKeyList later reads back as null.
   */
  public void clearKeys()
  {
    if (_keyV != null)
    {
      _keyV.clear();
      saveKeyList();
    }
  }


  /**
   * Returns null for a missing file, a parse error, or zero key elements; a key element without a
   * name attribute contributes "".
   */
  private Vector loadKeyList()
  {
    String fileUrl = getKeyFileUrl();
    try
    {
      String xmlString = FileUtil.readStringFromFile(fileUrl);
      if (xmlString == null) return null;

      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      disallowDoctype(factory);
      DocumentBuilder builder = factory.newDocumentBuilder();
      InputStream inputStream = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
      Document document = builder.parse(inputStream);
      Element rootElement = document.getDocumentElement();
      rootElement.normalize();
      NodeList keyList = rootElement.getElementsByTagName(KEY_TAG);
      int numKeys = keyList.getLength();
      if (numKeys > 0)
      {
        Vector vector = new Vector(numKeys, 1);
        for (int jj = 0; jj < numKeys; jj++)
        { 
          Node keyNode = keyList.item(jj);
          if (keyNode.getNodeType() == Node.ELEMENT_NODE) {
              Element keyElem = (Element)keyNode;
              String keyValue = keyElem.getAttribute(NAME_ATTR);
              vector.addElement(keyValue);
          }
        }

        return vector;
      }
    }
    catch(Exception ex)
    {
      // Ignore.
    }
    return null;
  }

  // Will be used to check if a key is valid.
  public String getKeyVerifyHttpUrl(String key, String packageName)
  {
    return _restUrls.getKeyVerifyHttpUrl(key, packageName);
  }

  public String getUpdateCheckUrl(String currVersion)
  {
    return _restUrls.getUpdateCheckUrl(currVersion);
  }


  /**
   * With createFromScratch the folder is deleted and recreated, and the path is returned only when
   * creation succeeds; a deletion error returns null. Otherwise the path is returned only when the
   * folder already exists.
   */
  public String getTmpDirUrlForAnalysis(boolean createFromScratch)
  {
      String retVal = null;
      String topdir = getTopMapDir();
      if (topdir != null)
      {
         if (topdir.endsWith("/") == false)  topdir += "/";

        String tmpUrl = topdir + TMPDIR_FOR_ANALYSIS;

        if (createFromScratch)
        {
          try {
            FileUtil.deleteFolder(tmpUrl);
            }
          catch (Exception ex)
          {
            return retVal;
          }

          boolean succ = FileUtil.createDir(tmpUrl);
          if (succ) retVal = tmpUrl;
        }
        else
        {
          boolean succ = FileUtil.exists(tmpUrl);
          if (succ) retVal = tmpUrl;
        }

      }

      return retVal;
  }

  /**
   * The POI file sits in the per-map metadata directory, e.g. ".../maps/alta/default.poi.gz".
   */
  public String getPoiFileUrl(String mapKey)
  {
      String dirUrl = getMetaDataDirUrl(mapKey);
      if (dirUrl != null)
      {
        if (dirUrl.endsWith("/") == false)
            dirUrl += "/";
        dirUrl += DEFAULT_POI;
      }
      else
      {
        dirUrl = null;
      }

      return dirUrl;

  }

  public boolean mapExists(String mapKey)
  {
    Pair pair = getMapProperties(mapKey);
    return (pair != null);
  }

  /**
   * Only ASCII letters and digits pass the range test, so letters such as 'é' fall through to the
   * list and are rejected.
   */
  private boolean isCharAllowed(char c)
  {
    boolean allowed = true;
    if (((c >= 'a') && (c <= 'z')) ||
       ((c >= 'A') && (c <= 'Z')) ||
       ((c >= '0') && (c <= '9'))
       )
    {
      return allowed;
    }

    int numAllowed = _allowedChars.length;
    for(int ii = 0; ii < numAllowed; ii++)
    {
      if (_allowedChars[ii] == c)
      {
        // No change.
        return allowed;
      }
    }
    allowed = false;
    return allowed;

  }
  /**
   * Keeps the length and replaces each disallowed character with '_', for example "Alta &
   * Snowbird" becomes "Alta _ Snowbird". A null name throws NullPointerException.
   */
  public String makeMapnameSafeForXml(String name)
  {
    char[] chars = name.toCharArray();
    int length = chars.length;
    for(int ii = 0; ii < length; ii++)
    {

      char c = chars[ii];
      boolean allowed = isCharAllowed(c);
      if (allowed == false) 
      {
        chars[ii] = '_';
      }

    }

    return new String(chars);
  }


  /**
   * Removes the entry, then re-adds it under the same key and directory with the sanitized name. A
   * key absent from the index raises IOException; a failed write leaves the renamed entry in
   * memory.
   */
  public void renameMap(String mapKey, String newName)
    throws IOException
  {
    String mapDir = removeMapFromIndex(mapKey);
    if (mapDir == null)
    {
        throw new IOException("Map not present");
    }
    // Add it again under the sanitized name.
    String s = makeMapnameSafeForXml(newName);
    Pair pair = new Pair(s, mapDir);
    _resortnameToMapDir.put(mapKey, pair);
    writeDownloadedMapsFile();
  }

  /**
   * Resolves to the waypoint file in the shared tracks directory; null when that directory could
   * not be created.
   */
  public String getWayPointFileUrl(String mapKey, String viewName)
  {
      String dirUrl = getTrackDirectoryUrl(mapKey, viewName, true);
      if (dirUrl != null)
      {
        if (dirUrl.endsWith("/") == false)
            dirUrl += "/";
        dirUrl += DEFAUL_WAYPT;
      }
      else
      {
        dirUrl = null;
      }

      return dirUrl;

  }


  /**
   * Single-slot cache: a different country code returns null rather than the tree cached for
   * another country.
   */
  public Tree getResortTree(int countryCode)
  {
    if (countryCode == _cachedCountryCode)
    {
      return _resortTree;
    }
    return null;
  }

  /**
   * Replaces any tree cached for another country code.
   */
  public void setResortTree(Tree tree, int countryCode)
  {
    _cachedCountryCode = countryCode;
    _resortTree = tree;
  }
  public Vector getCatalog()
  {
    return _catalog;
  }

  public void setCatalog(Vector vec)
  {
    _catalog = vec;
  }

  /**
   * The index is cleared and rewritten only after the folders are removed, leaving mymaps.txt as
   * "<table></table>". If the removal throws, the index is left unchanged.
   */
  public void deleteAllMaps() throws IOException
  {
    // Rename and delete the vector and raster data directories.
    TrackStorePreferences prefs = TrackStorePreferences.getInstance();
    String mgltopdir = prefs.getTopDirForMGLMapFiles();
    if (mgltopdir.endsWith("/") == false) mgltopdir += "/";

    String fullPath = mgltopdir + SOURCE_KEY_VECTOR_DATA;
    Vector vec = new Vector();
    vec.addElement(fullPath);

    fullPath = mgltopdir + SOURCE_KEY_RASTER_DATA;
    vec.addElement(fullPath);

    FileUtil.deleteFoldersAfterRename(vec);
    _resortnameToMapDir.clear();
    writeDownloadedMapsFile();
  }

  /**
   * Removes only the folders listed by BaseMapSources; the map index is not touched.
   */
  public void deleteAllBackgroundMaps() throws Exception
  {
    // Rename and delete the directories of the background map sources.
    TrackStorePreferences prefs = TrackStorePreferences.getInstance();
    String mgltopdir = prefs.getTopDirForMGLMapFiles();
    if (mgltopdir.endsWith("/") == false) mgltopdir += "/";

    BaseMapSources bms = BaseMapSources.getInstance();
    Vector veckeys = bms.getSourceKeysToDelete();

    Vector vec = new Vector();
    for(int i = 0; i < veckeys.size(); i++)
    {
      String sourceKey = (String)veckeys.elementAt(i);
      String fullPath = mgltopdir + sourceKey;
      vec.addElement(fullPath);
   }

   FileUtil.deleteFoldersAfterRename(vec);
  }

  /**
   * Holder for parsed metadata; parseResortMapInfo fills only _params through setMapViewParams.
   */
  private class ResortMap
  {
    MapViewParams _params;
    String _baseUrl = null;
    private String _mapKey = null;

    Vector _mapTiles = new Vector();

    public ResortMap()
    {
    }


    public void setMapViewParams(
      String mapKey,
      int minZoom,
      int maxZoom,
      double centreLongitude,
      double centreLatitude,
      double tlLong, double tlLat, double brLong, double brLat,
      String version,
      double noticeExpiryInSecs,
      double disableExpiryInSecs,
      String extension,
      String country,
      long downloadTime,
      long startTime,
      String packageName)
    {
        // WGS84Position takes latitude first, the reverse of the longitude-then-latitude order of
        // this method's parameters.
        GridPosition pos = new WGS84Position(centreLatitude, centreLongitude);

        GridPosition tl = new WGS84Position(tlLat, tlLong);
        GridPosition br = new WGS84Position(brLat, brLong);

        _params = new MapViewParams(mapKey,
          minZoom, maxZoom, pos, tl, br, version, 
          noticeExpiryInSecs, disableExpiryInSecs, extension,
          country, downloadTime, startTime, packageName);

    }

    public MapViewParams getMapViewParams()
    {
      return _params;
    }

    /**
     * Names tiles zoom_y_x.ext, with y in the outer loop; zoom 14, x 3269..3270 and y 6257 give
     * "14_6257_3269.ext" then "14_6257_3270.ext".
     */
    public void addTiles(int zoom, int minX, int maxX, int minY, int maxY)
    {
      for(int i = minY; i <= maxY; i++)
      {
        for(int j = minX; j <= maxX; j++)
        {
          String tileName = zoom + "_" + i + "_" + j + ".ext";
          _mapTiles.addElement(tileName);
        }
      }
    }

    public Enumeration getTileNames()
    {
      return _mapTiles.elements();
    }



    /**
     * Stores the URL with exactly one added trailing slash when missing; a null url throws
     * NullPointerException.
     */
    public void setBaseUrl(String url)
    {
      if (url.endsWith("/"))
      {
        _baseUrl = url;
      }
      else
      {
        _baseUrl = url + "/";
      }
    }

    public String getBaseUrl()
    {
      return _baseUrl;
    }

    public String getMapKey()
    {
      return _mapKey;
    }

    public void setMapKey(String key)
    {
      _mapKey = key;
    }

  }
}
