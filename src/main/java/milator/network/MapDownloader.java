/*
 * Downloads a resort map in rounds. Each round posts a request for a part list, parses the XML
 * reply into a MapDownloadUrls, and queues every listed part with a MultipleFileDownloader. It
 * then joins the parts into zip archives and unzips them into the map directory. execute drives
 * the loop by reading flags that the callbacks setUrlText, downloadFinished and allFilesDownloaded
 * leave in shared fields (_backoff, _errorOccurred, _nextInStreamKey), and it repeats after a
 * back-off wait or when a reply names a next part of the stream. Parts are staged in a temporary
 * directory that is deleted at the end. cancel() may run on another thread; it sets a flag that
 * the steps poll and forwards the cancel to whichever sub-object exists.
 */
package milator.network;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import milator.storage.AppType;
import milator.storage.GetOrdersString;
import milator.storage.MapDb;
import milator.storage.RestUrls;
import milator.storage.TrackStorePreferences;
import milator.util.Cancellable;
import milator.util.Dbg;
import milator.util.FileUtil;

/**
 * An object of this class can be used to start a map download.
 * This object parses the xml obtained from the server, and issues
 * downloads for the referenced parts, then combines and unzips them.
 * If the server asks to back off, the download waits and retries.
 * Please note that cancel() may be invoked on a different thread.
 */
public class MapDownloader implements MultipleFileDownloaderReceiver,
    HttpUrlTextReceiver, FileUnzipperWatcher, Runnable, Cancellable {
    
    //The total time (30 seconds) that we wait while the server processes the map, before retrying.
    private static final int TOTAL_BACKOFF_TIME = 30000;
    //The sleep time interval for wait on the server.
    private static final int BACKOFF_TIME_QUANTUM = 500;
    //Number of sleep intervals in the total back off time.
    private static final int NUM_LOOP = TOTAL_BACKOFF_TIME/BACKOFF_TIME_QUANTUM;
    /**
     * Attribute name on an error element whose value selects the reason code passed to the
     * receiver's errorUpdate.
     */
    private static final String REASON_KEY = "reason";
    /**
     * Reason value mapped to code 2 by getErrorString.
     */
    private static final String REASON_TRIAL_EXPIRED = "trial_expired";
    /**
     * Reason value mapped to code 1, which is lowered to 0 when the app does not need in-app
     * billing.
     */
    private static final String REASON_PROMPT_IN_APP = "prompt_in_app";
    /**
     * Becomes true only when a part-list reply carries a disableexpiry attribute; it is passed to
     * saveDownloadedMap with _expiryTimeInSecs.
     */
    private boolean _expiryTimeValid = false;
    private double _expiryTimeInSecs = 864000;//10 days.
    /**
     * Subscription type from the reply's subscrtype attribute; it stays empty when the server
     * never sends one.
     */
    private String _subscrType = "";
    /**
     * Created lazily by getOrdersString and then reused, so the orders lookup runs at most once
     * per downloader.
     */
    private GetOrdersString _gos = null;
    //Subscription start time, can be overridden by the server.
    private long _subscriptionStartTimeInMillis = 1333238400000L;
    //The above corresponds to 00:00:00 on 1st Apr 2012 GMT, expressed in milliseconds.

    //The receiver of all the map events.
    private MapDownloaderRunner _receiver;
    /**
     * Used as the key for part requests, for the map directory, and for deleting or saving the
     * map.
     */
    private String _resortName;
    /**
     * Used only with the resort name to locate the combined zip file and the saved map entry.
     */
    private String _viewName;
    /**
     * Handed to GetOrdersString.execute; it may be null.
     */
    private Context _callingContext;
    //The multiple download manager. This actually downloads the parts.
    private MultipleFileDownloader _multipleFileDownloader;
    //Used to get the list of file parts to download.
    private AsynchronousHttpUrlGetter _ahug;
    //The map database
    private MapDb _mapdb;
    //Preferences to be used by the map downloader.
    private TrackStorePreferences _prefs;
    //The object holding information about the file parts to download.
    private MapDownloadUrls _mdu;
    //This is used to unzip the downloaded map.
    private FileUnzipper _fuz;
    //The flag that identifies whether the map's existing copy should be deleted before trying to download the new one.
    private boolean _deleteBeforeDownlaod;
    /**
     * Set by parseMapDownloadUrls when the server asks to wait; execute then sleeps and asks for
     * the part list again.
     */
    private boolean _backoff;
    /**
     * Set by every issueErrorUpdate call, even after a cancel, and read by execute to stop the
     * loop and skip saving.
     */
    private boolean _errorOccurred;
    /**
     * Stream key from the last reply's nextpart attribute; it is sent with the next part-list
     * request, and while it is non-null execute keeps looping.
     */
    private String _nextInStreamKey;
    /**
     * Stream key of the current round; it goes into each non-token part request.
     */
    private String _currInStreamKey;
    //The object that is used for monitoring the time taken for various phases of the download.
    private DownloadTimeStats _stats;
    /**
     * True once execute has finished, so a cancel that arrives later notifies the receiver itself.
     */
    private boolean _runExited;

    /**
     * 
     * @param receiver The object that is interested in the progress of the map download.
     * @param resortName The name of the resort for which the map is being downloaded.
     * @param viewName The name of the view map that is being downloaded.
     * @param context The Android context from which this download is being invoked. Could be null.
     */
    public MapDownloader(MapDownloaderRunner receiver, String resortName, String viewName,
        Context context) {
        // Resets every field to its starting state; _deleteBeforeDownlaod starts as true, so
        // execute removes any existing copy of the map before downloading.
        _receiver = receiver;
        _resortName = resortName;
        _viewName = viewName;
        _callingContext = context;
        _multipleFileDownloader = null;
        _ahug = null;
        _mapdb = MapDb.getInstance();
        _prefs = TrackStorePreferences.getInstance();
        _mdu = null;
        _cancelled = false;
        _fuz = null;
        _deleteBeforeDownlaod = true;
        _backoff = false;
        _errorOccurred = false;
        _nextInStreamKey = null;
        _currInStreamKey = null;
        _stats = null;
        _cancelTime = System.currentTimeMillis();
        _runExited = false;
        
        _expiryTimeValid = false;
        _expiryTimeInSecs = 864000;//10 days
        _gos = null;
    }
    
    /**
     * The first call creates GetOrdersString and runs it with the calling context; later calls
     * return the value from that same object.
     */
    private String getOrdersString() {
        if (_gos == null) {
            _gos = new GetOrdersString();
            _gos.execute(_callingContext);
        }
        return _gos.getOrdersString();
    }
    
    /**
     * The single-zip path writes all parts concatenated into this file. The file is deleted again
     * after a finish or a cancel.
     */
    private String getMapZipFileUrl(String resortName, String viewName) {

        String fileUrl = _mapdb.getMapZipFileUrl(resortName, viewName);
        
        return fileUrl;
        
    }
    
    private String getMapAuxTestString() {
        return "" +
        "<resort mapkey=\"PowderHorn\" baseurl=\"http://www.maps.example/static_html/powderhorn/\" >" +
                "<part val=\"01\">" +
                "</part>" +
                "<part val=\"02\">" +
                "</part>" +
                "<part val=\"03\">" +
                "</part>" +
            "</resort>";
            
    }
    
    /**
     * Builds the multipart layout. Each multipart element gives one archive name, and its part
     * children, in document order, give the pieces that are later concatenated into that archive.
     */
    private void parseMultiPartMapPartsFile(MapDownloadUrls resortMap, Element rootElement)
        throws UnsupportedEncodingException, SAXException, IOException, NumberFormatException {
        
        resortMap.setMultiPartZip(true);
        NodeList multiParList = rootElement.getElementsByTagName("multipart");
        
        int len = multiParList.getLength();

        for (int i = 0; i < len; i++) {
            Node nd = multiParList.item(i);
            if (nd.getNodeType() != Node.ELEMENT_NODE)
                throw new IOException("Invalid xml format type");

            Element elem = (Element) nd;
            String val = elem.getAttribute("val");
            // The multipart name becomes a file-name prefix in the temporary directory, so it is
            // checked like a part name.
            checkPartName(val);
            MultiPart mp = new MultiPart();
            resortMap.addMultiPart(mp);
            mp.setMultiPartName(val);
            NodeList partList = elem.getElementsByTagName("part");
            int partLen = partList.getLength();
            for (int jj = 0; jj < partLen; jj++) {
                Node partNd = partList.item(jj);
                if (partNd.getNodeType() != Node.ELEMENT_NODE)
                    throw new IOException("Invalid xml format type: part should be an Element.");
                Element partElem = (Element) partNd;
                String partName = partElem.getAttribute("val");
                checkPartName(partName);
                String tokenurl = partElem.getAttribute("tokenurl");

                // An empty tokenurl adds no token entry, so token URLs line up with part names
                // only when every part has one.
                mp.addPart(partName, tokenurl);
            }
        }
    }
    
    //Part names are used as file names inside the temporary map directory.
    private static void checkPartName(String name) throws IOException {
        // A null name is let through. A name with a slash, a backslash, or equal to "." or ".." is
        // rejected, so every part file is created directly inside the temporary map directory.
        if (name == null)
            return;
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
                || name.equals(".") || name.equals(".."))
            throw new IOException("Invalid part name: " + name);
    }

    /**
     * Reports a back-off request when the root itself is an info element with a non-empty backoff
     * attribute, or when the first descendant info element has one. Any exception gives false.
     */
    private boolean backOffTagPresent(Element rootElement) {
        try {
            String tagName = rootElement.getTagName();
            if (tagName != null && tagName.equals("info")) {
                String val = rootElement.getAttribute("backoff");
                if (val != null && !val.equals("")) {
                    return true;
                }
            }
            NodeList nodeList = rootElement.getElementsByTagName("info");
            int len = nodeList.getLength();
            if (len > 0) {
                // Only the first info element is inspected; later ones are ignored.
                Node nd = nodeList.item(0);
                if (nd.getNodeType() != Node.ELEMENT_NODE)
                    return false;
                Element elem = (Element) nd;
                String val = elem.getAttribute("backoff");
                if (val != null && !val.equals("")) {
                    return true;
                }
            }
        } catch (Exception ign) {
            
        }
        return false;
        
    }

    /**
     * Parses one part-list reply. The checks run in a fixed order: back-off, error, stream key,
     * end of stream, then map attributes and parts. Each early return leaves the parts list empty.
     */
    private MapDownloadUrls parseMapDownloadUrls(String resortString)
        throws UnsupportedEncodingException, SAXException, IOException, 
        NumberFormatException, ParserConfigurationException {
        
        MapDownloadUrls resortMap = new MapDownloadUrls();
        
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // Parsers that support this feature reject documents with a DOCTYPE declaration.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ign) {
            //The parser does not support this feature; continue with its defaults.
        }
        DocumentBuilder builder = factory.newDocumentBuilder();

        // The reply is encoded as UTF-8 bytes so the parser reads exactly the characters received.
        InputStream inputStream = new ByteArrayInputStream(resortString.getBytes("UTF-8"));
        // parse the file and get the DOM object
        Document doc = builder.parse(inputStream);
        Element rootElement = doc.getDocumentElement();
        rootElement.normalize();
        
        // The back-off return comes before nextpart is read, so _nextInStreamKey keeps its value
        // from the previous round and the same stream position is requested again after the wait.
        if (backOffTagPresent(rootElement)) {
            setBackOff(true);
            // Closes the timing phase 0 that startDownloads opened for this round.
            monitorStats((short) 0, true);
            return resortMap;
        }
        int[] reasonHolder = new int[1]; 
        reasonHolder[0] = -1;
        // reasonHolder is a one-element array so getErrorString can return both the message and a
        // reason code: -1 means no error element, 0 generic, 1 in-app prompt, 2 trial expired.
        String errorString = getErrorString(rootElement, reasonHolder);
        if (errorString != null) {
            //Since IAB is not enabled, the server should not ask us to prompt for IAB.
            if (reasonHolder[0] == 1 && 
                AppType.getInAppBillingNeeded() == false) {
                reasonHolder[0] = 0;
            }
            resortMap.setErrorString(errorString, reasonHolder[0]);
            return resortMap;
        }

        // A reply without nextpart clears the key, which is what lets execute end its loop.
        String nextInStream = rootElement.getAttribute("nextpart");
        if (nextInStream != null && !nextInStream.equals("")) {
            setNextInStreamKey(nextInStream);
        } else {
            setNextInStreamKey(null);
        }

        // An end-of-stream reply queues no parts. Because nextpart was read just above, this reply
        // normally carries none, so the loop ends.
        String noMoreParts = rootElement.getAttribute("partnotexists");
        if (noMoreParts != null && !noMoreParts.equals("")) {
            resortMap.setNoMoreParts(true);
            monitorStats((short) 0, true);
            return resortMap;
        }
        
        String mapKey = rootElement.getAttribute("mapkey");
        resortMap.setMapKey(mapKey);
        
        // sts is in seconds and may be fractional; for example, "100.25" becomes 100250 ms for the
        // subscription start.
        String sts = rootElement.getAttribute("sts");
        if (sts != null && !sts.equals("")) {
            double subscriptionStartTimeInSecs = Double.parseDouble(sts);
            _subscriptionStartTimeInMillis = (long) (1000.0*subscriptionStartTimeInSecs);
        }
        String det = rootElement.getAttribute("disableexpiry");
        if (det != null && !det.equals("")) {
            // A malformed number throws NumberFormatException, which setUrlText reports as a
            // corrupted part list.
            _expiryTimeInSecs = Double.parseDouble(det);
            _expiryTimeValid = true;
        }
        String subscrName = rootElement.getAttribute("subscrtype");
        if (subscrName != null && !subscrName.equals("")) {
            _subscrType = subscrName;
        }
        
        String usetoken = rootElement.getAttribute("usetoken");
        // Only the exact value "1" turns on token mode, in which each part is fetched from its own
        // tokenurl instead of the common request URL.
        if (usetoken != null && !usetoken.equals("") && usetoken.equals("1")) {
            resortMap.setTokenBased(true);
        }
        
        String baseurl = rootElement.getAttribute("baseurl");
        resortMap.setBaseUrl(baseurl);
        
        String sizeStr = rootElement.getAttribute("size");
        if (sizeStr != null && !sizeStr.equals("")) {
            // The declared size is stored in the parts object; -1 stays in place when the
            // attribute is missing.
            long fileSize = Long.parseLong(sizeStr);
            resortMap.setFileSize(fileSize);
        }
        
        String type = rootElement.getAttribute("type");
        // A multipartzip reply is parsed as nested archives, and any top-level part elements are
        // not collected.
        if (type != null && !type.equals("") && type.equals("multipartzip")) {
            parseMultiPartMapPartsFile(resortMap, rootElement);
            return resortMap;
        }
                
        // getElementsByTagName returns every descendant part in document order, and that order is
        // the concatenation order used in allFilesDownloaded.
        NodeList nodeList = rootElement.getElementsByTagName("part");
        int len = nodeList.getLength();
        for (int i = 0; i < len; i++) {
            Node nd = nodeList.item(i);
            if (nd.getNodeType() != Node.ELEMENT_NODE)
                throw new IOException("Invalid xml format type");

            Element elem = (Element) nd;
            String val = elem.getAttribute("val");
            checkPartName(val);
            
            String tokenurl = elem.getAttribute("tokenurl");//can be "" or null
            resortMap.addPart(val, tokenurl);
        }
        
        return resortMap;
        
    }
    /**
     * Callback with the part-list reply. It creates a fresh temporary directory, parses the reply
     * into _mdu, and queues one download per part. Part files are named mapDir+part, or
     * mapDir+multipartName+partName for multipart replies (multipart "m1" with part "a" gives
     * "m1a").
     */
    @Override
    public void setUrlText(Object userData, String url, String text,
            boolean errFlag, String errMsg) {
        
        if (errFlag) {
            issueErrorUpdate("Error ocurred during maps part list download " + errMsg, 0);
            return;
        }
        // Passing true creates a new directory named from the current time and records it for
        // allFilesDownloaded and cleanup.
        String mapDir = getTmpDirUrlForMapDownload(true);
        if (mapDir == null) {
            issueErrorUpdate("Error ocurred during map dir creation", 0);
            return;
        }
        if (!mapDir.endsWith("/"))
            mapDir = mapDir + "/";

        try {
            TrackStorePreferences prefs = _prefs;
            boolean useSizeParam = prefs.getUseSizeParam();
            int sizeValue = prefs.getSizeValue();

            Vector keyV = _mapdb.getKeyList();
            _mdu = parseMapDownloadUrls(text);
            
            // A back-off or end-of-stream reply queues nothing; execute decides what happens next
            // from the flags.
            if (!getBackOff() && !_mdu.getNoMoreParts()) {
                String errorString = _mdu.getErrorString();
                if (errorString != null) {
                    // The reason code reaches the receiver so it can react to trial expiry or an
                    // in-app purchase prompt.
                    issueErrorUpdate(errorString, _mdu.getReason());
                } 
                else {
                    boolean tokenBased = _mdu.getTokenBased();
                    boolean multiPartZip = _mdu.getMultiPartZip();
                    if (!multiPartZip) {
                        
                    RestUrls rurls = RestUrls.getInstance();
                    _mdu.getBaseUrl();
                    Enumeration partUrlsIter = null;
                    if (tokenBased)
                        partUrlsIter = _mdu.getPartTokenUrls();
                    Enumeration iter  = _mdu.getParts();
                    while (iter.hasMoreElements()) {
                        
                        String part = (String) iter.nextElement();
                        Vector partUrlPostParams = null;
                        String partUrl = null;
                        // In token mode the i-th token URL is taken alongside the i-th part name.
                        // The post parameters stay null, so nothing beyond the URL identifies the
                        // part.
                        if (tokenBased) {
                            partUrl = (String) partUrlsIter.nextElement();
                        } else {
                            // Without tokens, every part is posted to the same base URL. The part
                            // name, resort, keys, size settings and current stream key tell the
                            // server which piece to return.
                            partUrlPostParams = rurls.getFileHttpUrlParameters(_resortName,  
                                    keyV, part, useSizeParam, 
                                    sizeValue, null, _currInStreamKey, 
                                    AppType.getPackageName(), getOrdersString(), 
                                    AppType.getInAppBillingNeeded(), false);
                            partUrl = rurls.getFileHttpUrlBase();
                        }
                        String fileUrl = mapDir + part;
                        _multipleFileDownloader.addUrlFilePair(partUrl, fileUrl, partUrlPostParams);
                    }
                    } else {
                        Enumeration iter  = _mdu.getMultiParts();
                        if (iter != null) {
                            RestUrls rurls = RestUrls.getInstance();
                            while (iter.hasMoreElements()) {
                                MultiPart mp = (MultiPart) iter.nextElement();
                                String multiPartName = mp.getMultiPartName();
                                Enumeration partUrlsIter = null;
                                if (tokenBased)
                                    partUrlsIter = mp.getPartTokenUrls();
                                Enumeration partIter = mp.getParts();
                                while (partIter.hasMoreElements()) {
                                    String partName = (String) partIter.nextElement();
                                    Vector partUrlPostParams = null;
                                    String partUrl = null;
                                    if (tokenBased) {
                                        partUrl = (String) partUrlsIter.nextElement();
                                    } else {
                                        // The multipart name is passed too, so the server can tell
                                        // which archive the piece belongs to.
                                        partUrlPostParams = rurls.getFileHttpUrlParameters(_resortName,  
                                                keyV, partName, useSizeParam, 
                                                sizeValue, multiPartName/*appended to request if != null*/, 
                                                _currInStreamKey, AppType.getPackageName(), getOrdersString(), 
                                                AppType.getInAppBillingNeeded(), false);
                                        partUrl = rurls.getFileHttpUrlBase();
                                    }
                                    String fileUrl = mapDir + multiPartName + partName;
                                    System.out.println(partUrl + " " + fileUrl);
                                    _multipleFileDownloader.addUrlFilePair(partUrl, fileUrl, 
                                        partUrlPostParams);
                                }
                            }
                        }
                    }
                    
                       // Downloads start only when not cancelled. Their results come back through
                       // downloadStarting, downloadFinished and allFilesDownloaded.
                       if (!getCancelled())
                        _multipleFileDownloader.execute();

               }
            }
              
         } catch (Exception ex) {
            // The raw reply, or "null", is appended so the receiver's error shows what failed to
            // parse.
            String fullstr = text;
            if (fullstr == null) {
                fullstr = "null";
            }
            issueErrorUpdate("Part list got corrupted during download "  + ex.toString()
                    + "response=" + fullstr, 0);
        }
    }

    @Override
    public void allUrlsFetched() {
    }

    @Override
    public void unforeSeenException(String err) {
    }

    /**
     * Starts one round: it creates a new part-list getter and file downloader, checks for
     * activation keys when the app type requires them, and posts the part-list request. The flag
     * checks in execute see this round's result only if the callbacks have already run by the time
     * this method returns.
     */
    public void startDownloads() {
        monitorStats((short) 0, false);
        // New instances each round, so cancel() always reaches the objects of the current round.
        _multipleFileDownloader = new MultipleFileDownloader(this);
        _ahug = new AsynchronousHttpUrlGetter(this);
        //The request carries many parameters, so it is sent as a post.
        _ahug.setUsePost(true);
        
        Vector keyV = _mapdb.getKeyList();
        boolean checkForKeys = AppType.getCheckForKeys();
        if (checkForKeys && (keyV == null || keyV.size() == 0)) {
            // Reason 0 is the generic error code. The error flag makes execute stop without
            // requesting anything.
            issueErrorUpdate("No activation keys found. Please enter your activation key via Menu->Register", 0);
            return;
        }
        
        TrackStorePreferences prefs = _prefs;
        boolean useSizeParam = prefs.getUseSizeParam();
        int sizeValue = prefs.getSizeValue();
        
        RestUrls rurls = RestUrls.getInstance();
        String mapPartsUrl = rurls.getMapPartsHttpUrlBase();
        // _nextInStreamKey is null in the first round and holds the last nextpart value
        // afterwards, which tells the server where in the stream to continue.
        Vector mapPartsPostParams = rurls.getMapPartsHttpUrlParameters(_resortName, 
                keyV, useSizeParam, sizeValue, _nextInStreamKey,
                AppType.getPackageName(), getOrdersString(), AppType.getInAppBillingNeeded(),
                true);
        _ahug.addPostUrl(null, mapPartsUrl, mapPartsPostParams);
                
        if (!getCancelled())
            _ahug.execute();
        
    }


    @Override
    public void downloadStarting(String fileUrl) {
        issueStatusUpdate("Starting download " + fileUrl);
        
    }


    @Override
    public void downloadFinished(String fileUrl, boolean err, String errMsg) {
        // A failed part removes any saved copy of the map. The error flag then stops execute from
        // saving the map later.
        if (err) {
            issueErrorUpdate(errMsg, 0);
            deleteMapOnError();
        }
        else
            issueStatusUpdate("Successfully downloaded " + fileUrl);
    }


    /**
     * Runs after every queued part has been fetched. For each archive it concatenates the parts,
     * deletes them, unzips the result, and deletes the archive. It closes timing phase 0 and opens
     * phase 1 for combining and unzipping.
     */
    @Override
    public void allFilesDownloaded() {
        monitorStats((short) 0, true);
        monitorStats((short) 1, false);

        // Passing false reuses the directory created in setUrlText; null means that directory is
        // gone.
        String mapDir = getTmpDirUrlForMapDownload(false);
        if (mapDir == null) {
            issueErrorUpdate("Error: Map directory should exist when all parts have been downloaded.", 0);
            return;
        }
        if (!mapDir.endsWith("/"))
            mapDir = mapDir + "/";
        if (_mdu == null) {
            issueErrorUpdate("Error: Map part list should have been created by now.", 0);
            return;
        }
        String unzipDirUrl = null;
        
        boolean multiPartZip = _mdu.getMultiPartZip();
        if (!multiPartZip) {
        Vector filePartUrlsList = new Vector();
        Enumeration iter  = _mdu.getParts();
        while (iter.hasMoreElements()) {
            String part = (String) iter.nextElement();
            String fileUrl = mapDir + part;
            filePartUrlsList.addElement(fileUrl);
        }
        // Single-zip maps are rebuilt at the map's zip path and unzipped into the resort directory
        // obtained with a null view.
        String zippedMapFileUrl = getMapZipFileUrl(_resortName, 
            _viewName);
        try {
            // The cancel check runs before each heavy step so a cancel stops work between
            // concatenation and unzipping.
            if (getCancelled())
                return;
            FileUtil.CatFiles(zippedMapFileUrl, filePartUrlsList);
        }
        catch (Exception ex) {
            
            issueErrorUpdate("Error combining the map parts!! " + ex.toString(), 0);

            StringBuffer buff = new StringBuffer();
            
            buff.append("Error combining the map parts!! " + ex.toString() + "\n");
            buff.append("zippedMapFileUrl=" + zippedMapFileUrl + "\n");
            iter  = filePartUrlsList.elements();
            while (iter.hasMoreElements()) {
                String url = (String) iter.nextElement();
                buff.append(url + "\n");
                
            }
            // The second error lists the target and every source file so a failed join can be
            // traced.
            issueErrorUpdate(buff.toString(), 0);
            deleteMapOnError();
            return;
        }
        // The pieces are removed once joined; the combined zip stays in place until
        // actionsOnDownloadFinish or actionsOnCancel deletes it.
        deleteTemporaryPartAndConstituets(null, filePartUrlsList);
        unzipDirUrl = _mapdb.getMapDirUrl(_resortName, null, false);
        try {
            if (getCancelled())
                return;
            unzipFileInCurrentThread(zippedMapFileUrl, unzipDirUrl);
        } catch (Exception ex) {
            String errMsg = "Error unzipping " + ex.toString();
            issueErrorUpdate(errMsg, 0);
            deleteMapOnError();
            return;
        }
        } else {
            Enumeration iter  = _mdu.getMultiParts();
            if (iter != null) {
                // Multipart maps unzip every archive into the directory for this resort and view,
                // obtained with the third argument true.
                unzipDirUrl = _mapdb.getMapDirUrl(_resortName, _viewName, true);

                while (iter.hasMoreElements()) {
                    MultiPart mp = (MultiPart) iter.nextElement();
                    String multiPartName = mp.getMultiPartName();
                    Enumeration partIter = mp.getParts();
                    Vector filePartUrlsList = new Vector();
                    while (partIter.hasMoreElements()) {
                        String partName = (String) partIter.nextElement();
                        String fileUrl = mapDir + multiPartName + partName;
                        filePartUrlsList.addElement(fileUrl);
                    }

                    // Each multipart is joined into mapDir+name+".zip"; for example, multipart
                    // "m1" gives "m1.zip" next to its parts.
                    String zippedFileUrl = mapDir + multiPartName + ".zip";
                    try {
                        if (getCancelled())
                            return;
                        FileUtil.CatFiles(zippedFileUrl, filePartUrlsList);
                    }
                    catch (Exception ex) {

                        StringBuffer buff = new StringBuffer();

                        buff.append("Error combining the map parts!! " + ex.toString() + "\n");
                        buff.append("zippedFileUrl=" + zippedFileUrl + "\n");
                        // This reassigns iter, the multipart enumeration, but the method returns
                        // right after, so the outer loop does not continue.
                        iter  = filePartUrlsList.elements();
                        while (iter.hasMoreElements()) {
                            String url = (String) iter.nextElement();
                            buff.append(url + "\n");

                        }
                        issueErrorUpdate(buff.toString(), 0);
                        deleteMapOnError();
                        return;
                    }
                    deleteTemporaryPartAndConstituets(null, filePartUrlsList);
                    try {
            	        if (getCancelled())
            	            return;
            	        unzipFileInCurrentThread(zippedFileUrl, unzipDirUrl);
                    } catch (Exception ex) {
                        String errMsg = "Error unzipping " + ex.toString();
                        issueErrorUpdate(errMsg, 0);
                        deleteMapOnError();
                        return;
                    }
                    // The archive is deleted only after a successful unzip, so a failure leaves it
                    // for the temporary-directory cleanup.
                    deleteTemporaryPartAndConstituets(zippedFileUrl, null);
                }
            }
        
        }
        
        monitorStats((short) 1, true);
    }
    
    /**
     * Removes the resort's saved map, ignoring any failure, so a broken download leaves no partial
     * map behind.
     */
    private void deleteMapOnError() {
        try {
            _mapdb.deleteDownloadedMap(_resortName);
        } catch (Exception ign) {
            
        }
    }
    
    /**
     * Either argument may be null. Any exception is swallowed and ends the remaining deletions.
     */
    private void deleteTemporaryPartAndConstituets(String targetFileUrl, Vector sourceFileUrls) {
        try {
            if (sourceFileUrls != null) {
                Enumeration iter  = sourceFileUrls.elements();
                while (iter.hasMoreElements()) {
                    String sourceFileUrl = (String) iter.nextElement();
                    FileUtil.deleteIOneFile(sourceFileUrl);
                }
            }
            if (targetFileUrl != null)
                FileUtil.deleteIOneFile(targetFileUrl);
            
        } catch (Exception ign) {
            
        }
        
    }
    
    //This will be called irrespective of cancellation, fatal error or success.
    public void unconditionalActionsOnFinish() {
        // Also called from actionsOnDownloadFinish, so on success the temporary directory is
        // cleaned twice; the second call finds nothing or fails silently.
        cleanupTmpDirForMapDownload();
    }
    //Saves the downloaded map on success, or reports the error, then cleans up the temporary files.
    public void actionsOnDownloadFinish(boolean errorOcurred, String errorStr) {
        // On success, the map is saved with the subscription start, expiry and type taken from the
        // last reply that had them, and then the receiver gets the timing summary. The combined
        // zip and temporary directory are removed in every case.
        if (errorOcurred == false) {
            boolean succ = true;
            try {
                _mapdb.saveDownloadedMap(_resortName, _viewName, _subscriptionStartTimeInMillis,
                    _expiryTimeInSecs, _expiryTimeValid, _subscrType);
                
            } catch (Exception ex) {
                succ = false;
                // errorStr is the text passed in by the caller; execute passes "" on the success
                // path.
                issueErrorUpdate(errorStr, 0);
                deleteMapOnError();
            }
            if (succ) {
                String timeStats = getTimeStats();
                _receiver.allFilesDownloaded(timeStats);
            }
        }
        else {
            issueErrorUpdate(errorStr, 0);
            deleteMapOnError();
        }
        String fileUrl = getMapZipFileUrl(_resortName, 
            _viewName);
        try {
            FileUtil.deleteIOneFile(fileUrl);
        } catch (Exception ign) {
            
        }
        cleanupTmpDirForMapDownload();
    }
    
    /**
     * Runs the unzipper synchronously and turns its error flag into an IOException so callers
     * handle unzip failures in their catch blocks.
     */
    private void unzipFileInCurrentThread(String sourceFileUrl, String targetDirUrl)
        throws IOException {
        
        issueStatusUpdate("Unzipping:" + sourceFileUrl);
        
        // Kept in a field so that cancel() on another thread can stop an unzip that is running.
        _fuz = new FileUnzipper(this);
        _fuz.addFileToUnzip(sourceFileUrl, targetDirUrl);
        _fuz.execute();
        
        boolean errorFlag = _fuz.getErrorFlag();
        if (errorFlag) {
            String message = _fuz.getErrorMessage();
            throw new IOException(message);
        }
    }
    
    
    @Override
    public void unzippingEntry(String entryName) {
    }


    @Override
    public void unzippingFinished(boolean errorOcurred, String errorStr) {
    }
    
    /**
     * Deletes the saved map, the temporary directory and the combined zip, in that order. An
     * exception skips the steps after it.
     */
    private void actionsOnCancel(){
        try {
            deleteMapOnError();
            cleanupTmpDirForMapDownload();
            String fileUrl = getMapZipFileUrl(_resortName, 
                _viewName);
            FileUtil.deleteIOneFile(fileUrl);
        } catch (Exception ignEx) {
            
        }
        
    }
    
    /**
     * Written by cancel(), possibly on another thread, and polled between steps and during the
     * back-off sleep.
     */
    private boolean _cancelled; 
    //If the map exists, it is deleted before the download.
    public void deleteBeforeDownload() {
        // The flag is set to true in the constructor and never changed here, so any existing copy
        // of the map is always deleted.
        if (_deleteBeforeDownlaod == true) {
            try {
                _mapdb.deleteDownloadedMap(_resortName);
            } catch (Exception ign) {
                
            }
        }
    }
    
    /**
     * Marks the download cancelled and stops whichever getter, downloader or unzipper exists. If
     * execute has already returned, it calls onCancelDone here, because execute will not call it
     * again.
     */
    @Override
    public void cancel() {
        try {
            _cancelTime = System.currentTimeMillis();
            _cancelled = true;
            if (_runExited) {
                if (_receiver != null) {
                    _receiver.onCancelDone();
                }
            }
            if (_ahug != null)
                _ahug.cancel();
            if (_multipleFileDownloader != null)
                _multipleFileDownloader.cancel();
            if (_fuz != null)
                _fuz.cancel();
        } catch  (Exception ex) {
            
        }
    }
    public boolean getCancelled() {
        return _cancelled;
    }
    
    /**
     * Package-private so the flag can be set on the parse path and read by execute.
     */
    void setBackOff(boolean backOff) {
        _backoff = backOff;
    }
    
    boolean getBackOff() {
        return _backoff;
    }
    
    /**
     * Sleeps in 500 ms steps for NUM_LOOP = 30000/500 = 60 steps, about 30 seconds. It checks for
     * a cancel at each step, so a cancel is noticed within about one step. Timing phase 2 is
     * closed only when the full wait completes.
     */
    private void WaitForMapProcessing() {
        monitorStats((short) 2, false);
        int i = 0;
        System.out.println("Sleeping for " + NUM_LOOP + "*" + BACKOFF_TIME_QUANTUM);
        while (i < NUM_LOOP) {
            try {
                if (getCancelled() == false) {
                    issueStatusUpdate("Please wait while your map is processed on our servers.");
                    Thread.sleep(BACKOFF_TIME_QUANTUM);
                    i++;
                } else {
                    System.out.println("Cancelled while sleeping. So returning.");
                    return;
                }
            } catch (Exception ign) {
                // The error flag set here makes execute end after its next round instead of
                // retrying.
                issueErrorUpdate("Thread inerrupted" + ign.toString(), 0);
                return;
            }
        }
        issueStatusUpdate("Checking the status of your map on our servers.");
        
        monitorStats((short) 2, true);
    }
    
    /**
     * Status messages are dropped after a cancel so the receiver hears nothing more from a
     * cancelled download.
     */
    private void issueStatusUpdate(String message) {
        if (_receiver != null) {
            if (getCancelled() == false) {
                _receiver.statusUpdate(message);
            }
        }
    }
    /**
     * The error flag is set even after a cancel, but the receiver is told only when not cancelled.
     */
    private void issueErrorUpdate(String message, int reason) {
        
        _errorOccurred = true;
        if (_receiver != null) {
            if (getCancelled() == false) {
                _receiver.errorUpdate(message, reason);
            }
        }
    }
    
    private boolean hasNextInStream() {
        return (_nextInStreamKey != null);
    }
    
    private void setupForNextInStream() {
        // The key from the last reply becomes the key that the next round's part requests carry.
        _currInStreamKey = _nextInStreamKey;
    }
    
    private void setNextInStreamKey(String key) {
        _nextInStreamKey = key;
    }

    /**
     * Runs the rounds until an error, a cancel, or a reply with neither back-off nor nextpart.
     * Example: a back-off reply causes a 30 s wait and a retry; a reply with nextpart "k" is
     * downloaded, then the loop asks again with "k"; a reply without nextpart ends the loop.
     */
    public void execute() {
        _runExited = false;

        deleteBeforeDownload();
        boolean done = false;
        while (done == false) {
            
            if (getBackOff()) {
                WaitForMapProcessing();
            }
            // Cleared before each request so that only the newest reply decides whether to wait
            // again.
            setBackOff(false);
            
            startDownloads();
            // The error flag may also come from a failed part, join or unzip during this round's
            // callbacks.
            if (_errorOccurred || getCancelled() == true) {
                done = true;
            } else {
                if (getBackOff()) {
                    //start the process all over again if this tag was found
                    done = false;
                } else
                    done = true;
                
                // Continues the stream even when the round ended normally; during back-off the key
                // is unchanged and the same position is requested again.
                if (hasNextInStream()) {
                    done = false;
                    setupForNextInStream();
                }
            }
        }

        // The map is saved only when the rounds ended with no error and no cancel.
        if (getCancelled() == false && _errorOccurred == false)
            actionsOnDownloadFinish(false, "");
        if (getCancelled() == true) {
            actionsOnCancel();
            if (_receiver != null) {
                _receiver.onCancelDone();
            }
        }
        unconditionalActionsOnFinish();
        // Set last, so a cancel arriving before this point relies on the onCancelDone call above;
        // one arriving after it calls onCancelDone itself.
        _runExited = true;
    }

    @Override
    public void run() {
        execute();
    }
    
    private long _cancelTime;
    
    private String getTestXml() {
        String firstPart = 
            " <resort mapkey=\"o37119g4.t\" baseurl=\"http://www.parts.example/static_html/o37119g4.t/\" type=\"multipartzip\" nextpart=\"firstpartfollower\"> <multipart val=\"part_00\"> <part val=\"efg_00\"></part> <part val=\"efg_01\"></part> <part val=\"efg_02\"></part> <part val=\"efg_03\"></part> <part val=\"efg_04\"></part> <part val=\"efg_05\"></part> <part val=\"efg_06\"></part> <part val=\"efg_07\"></part> <part val=\"efg_08\"></part> </multipart> </resort>";
        
        String secondPart = 
            " <resort mapkey=\"o37119g4.t\" baseurl=\"http://www.parts.example/static_html/o37119g4.t/\" type=\"multipartzip\" nextpart=\"secondpartfollower\"> <multipart val=\"part_01\"> <part val=\"efg_00\"></part> <part val=\"efg_01\"></part> <part val=\"efg_02\"></part> <part val=\"efg_03\"></part> <part val=\"efg_04\"></part> <part val=\"efg_05\"></part> <part val=\"efg_06\"></part> <part val=\"efg_07\"></part> <part val=\"efg_08\"></part> </multipart> </resort>";
        
        String thirdPart = " <resort mapkey=\"o37119g4.t\" baseurl=\"http://www.parts.example/static_html/o37119g4.t/\" type=\"multipartzip\" nextpart=\"thirdpartfollower\"> <multipart val=\"part_02\"> <part val=\"efg_00\"></part> <part val=\"efg_01\"></part> </multipart> </resort>";
        
        String backOff = "<info backoff=\"240\">o37119g4</info>";
        
        String allDone = " <resort partnotexists=\"part04\"></resort>";
        String[] parts = {backOff, firstPart, backOff, secondPart, backOff, thirdPart, allDone};
        
        String retVal = parts[_testIndex];
        _testIndex++;
        return retVal;
    }
    int _testIndex = 0;
    /**
     * Timing is recorded only when debug options are on. Phase 0 covers the part list and
     * downloads, 1 covers joining and unzipping, 2 covers the back-off wait.
     */
    private void monitorStats(short phase, boolean finish) {
        if (FileUtil.ALLOW_DEBUG_OPTIONS) {
            if (_stats == null) {
                _stats = new DownloadTimeStats();
            }
            _stats.update(phase, finish);
        }
    }
    private String getTimeStats() {
        // Gives "" when timing was never recorded.
        return (_stats != null)?_stats.getTimeStats():"";
    }
    
    /******* Support for temporary map download directory **********/
    
    private String getErrorString(Element rootElement, int []reasonHolder) {
        // Looks for an error element at the root or as the first descendant. It returns its first
        // child's node value as the message, or "Empty Error Tag." when it has no children, and
        // fills reasonHolder from its reason attribute. It returns null when there is no error
        // element or when anything throws.
        try {
            String tagName = rootElement.getTagName();
            if (tagName != null && tagName.equals("error")) {
                // 0 is the default when an error element has an unknown or missing reason.
                reasonHolder[0] = 0;
                String reason = rootElement.getAttribute(REASON_KEY);
                if (reason != null) {
                    if (reason.equals(REASON_TRIAL_EXPIRED)) {
                        reasonHolder[0] = 2;
                    } else if (reason.equals(REASON_PROMPT_IN_APP)) {
                        reasonHolder[0] = 1;
                    }
                }
                Node firstChild = rootElement.getFirstChild();
                String val = "Empty Error Tag.";
                if (firstChild != null)
                    val = firstChild.getNodeValue();
                return val;
            }
            NodeList nodeList = rootElement.getElementsByTagName("error");
            int len = nodeList.getLength();
            if (len > 0) {
                Node nd = nodeList.item(0);
                if (nd.getNodeType() != Node.ELEMENT_NODE)
                    return null;
                Element elem = (Element) nd;
                
                reasonHolder[0] = 0;
                String reason = elem.getAttribute(REASON_KEY);
                if (reason != null) {
                    if (reason.equals(REASON_TRIAL_EXPIRED)) {
                        reasonHolder[0] = 2;
                    } else if (reason.equals(REASON_PROMPT_IN_APP)) {
                        reasonHolder[0] = 1;
                    }
                }
                Node firstChild = elem.getFirstChild();
                String val = "Empty Error Tag.";
                if (firstChild != null)
                    val = firstChild.getNodeValue();
                
                return val;
            }
        } catch (Exception ign) {
            
        }
        return null;
    }
    /**
     * Path of the temporary directory most recently created by this downloader; later calls with
     * createFromScratch false return it only while it still exists.
     */
    private String _tmpUrlForThread = null;
    
    /**
     * Returns null when the map root is unknown, when the old directory cannot be deleted, when
     * the new one cannot be created, or, in lookup mode, when the recorded directory no longer
     * exists.
     */
    public String getTmpDirUrlForMapDownload(boolean createFromScratch) {
        String retVal = null;
        MapDb mapDb = MapDb.getInstance();
        String topdir = mapDb.getTopMapDirUrl();
        if (topdir != null) {
            if (!topdir.endsWith("/"))
                topdir += "/";
            if (createFromScratch) {
                // The name comes from the current time in milliseconds, so each part-list reply
                // gets its own directory.
                String TMPDIR = "tmp" + System.currentTimeMillis() + "/";
                String tmpUrl = topdir + TMPDIR;
                //try deleting if the tmp folder exists
                try {
                    Dbg.println("TMPFOLDER:Deleting tmp " + tmpUrl + " at" + System.currentTimeMillis() + "forthread=" + Thread.currentThread().getId());
                    // Removes any directory already at that path so the round starts empty.
                    FileUtil.deleteFolder(tmpUrl);
                } catch (Exception exx) {
                    return retVal;
                }
                    Dbg.println("TMPFOLDER:Creating tmp " + tmpUrl + " at" + System.currentTimeMillis() + "forthread=" + Thread.currentThread().getId());

                    boolean succ = FileUtil.createDir(tmpUrl);
                    if (succ) {
                        retVal = tmpUrl;
                        _tmpUrlForThread = retVal;
                    }
            } else {
                boolean succ = FileUtil.exists(_tmpUrlForThread);
                if (succ) {
                    retVal = _tmpUrlForThread;
                }
            }
        }
        
        return retVal;
    }    

    public void cleanupTmpDirForMapDownload() {
        try {
            // Deletes only the most recently created temporary directory; any failure, including
            // having no directory, is ignored.
            String tmpdirurl = getTmpDirUrlForMapDownload(false);
            Dbg.println("TMPFOLDER:Cleaning/Deleting tmp " + tmpdirurl + " at" + System.currentTimeMillis() + "forthread=" + Thread.currentThread().getId());
            FileUtil.deleteFolder(tmpdirurl);
        } catch (Exception ign) {
            
        }
    }
    
    /**
     * One archive of a multipart map: its name and its part names in concatenation order, with
     * optional token URLs.
     */
    private class MultiPart {
        String _multiPartName;
        Vector _partV;
        Vector _partTokenUrlV; //This is either null or stores tokenUrls for the corresponding index in _partV.

        public MultiPart() {
            _multiPartName = "";
            _partV = new Vector();
            _partTokenUrlV = null;//null is the default value.
        }
        public void setMultiPartName(String name) {
            _multiPartName = name;
        }
        public String getMultiPartName() {
            return _multiPartName;
        }
        public void addPart(String part, String tokenUrl) {
            _partV.addElement(part);
            // Token URLs are stored only when non-empty; the list stays null until the first one
            // arrives.
            if (tokenUrl != null && tokenUrl.equals("") == false) {
                if (_partTokenUrlV == null) {
                    _partTokenUrlV = new Vector();
                }
                _partTokenUrlV.addElement(tokenUrl);
            }
        }
        public Enumeration getParts() {
            return _partV.elements();
        }
        Enumeration getPartTokenUrls() {
            // null means no part of this archive had a token URL.
            return (_partTokenUrlV != null)?_partTokenUrlV.elements():null;
        }
    }
    
    /**
     * Parsed result of one part-list reply. It records either an error, an end-of-stream mark, or
     * the parts to fetch as flat parts or nested multiparts, together with map attributes.
     */
    private class MapDownloadUrls {
        
        String _baseUrl; //always made to end with / when set.
        String _mapKey;
        long _fileSize;
        Vector _partV;
        boolean _multiPartZip;
        Vector _multiPartV;//vector of multipart
        boolean _noMoreParts;
        String _errorString;
        int _reason;
        
        boolean _tokenBased;
        //This is either null or stores tokenUrls for the corresponding index in _partV.
        //Useful when TokenBased == true
        Vector _partTokenUrlV;
        
        MapDownloadUrls() {
            _baseUrl = "";
            _mapKey = "";
            // -1 means the reply gave no size.
            _fileSize = -1;
            _partV = new Vector();
            _multiPartZip = false;
            _multiPartV = null;
            _noMoreParts = false;
            _errorString = null;
            // -1 means no error was reported; after setErrorString it holds 0, 1 or 2.
            _reason = -1;
            
            _tokenBased = false;
            _partTokenUrlV = null;//null is the default value.
        }
        public boolean getNoMoreParts() {
            return _noMoreParts;
        }
        public void setNoMoreParts(boolean noMoreParts) {
            _noMoreParts = noMoreParts;
        }
        public void setBaseUrl(String url) {
            // Adds a trailing slash when missing; for example, "h/x" becomes "h/x/". An empty
            // attribute becomes "/".
            if (url.endsWith("/"))
                _baseUrl = url;
            else
                _baseUrl = url + "/";
        }
        public String getBaseUrl() {
            return _baseUrl;
        }
        public String getMapKey() {
            return _mapKey;
        }
        public void setMapKey(String key) {
            _mapKey = key;
        }
        public void addPart(String part, String tokenUrl) {
            _partV.addElement(part);
            // Same rule as MultiPart.addPart: empty token URLs are skipped, so token URLs line up
            // with parts only when every part has one.
            if (tokenUrl != null && tokenUrl.equals("") == false) {
                if (_partTokenUrlV == null) {
                    _partTokenUrlV = new Vector();
                }
                _partTokenUrlV.addElement(tokenUrl);
            }
        }
        public long getFileSize() {
            return _fileSize;
        }
        public void setFileSize(long sz) {
            _fileSize = sz;
        }
        Enumeration getParts() {
            return _partV.elements();
        }
        Enumeration getPartTokenUrls() {
            return (_partTokenUrlV != null)?_partTokenUrlV.elements():null;
        }
        void setMultiPartZip(boolean multiPartZip) {
            _multiPartZip = multiPartZip;
        }
        boolean getMultiPartZip() {
            return _multiPartZip;
        }
        void addMultiPart(MultiPart mp) {
            if (_multiPartV == null) {
                _multiPartV = new Vector();
            }
            _multiPartV.addElement(mp);
        }
        Enumeration getMultiParts() {
            // null means the reply was not multipartzip or listed no multipart elements.
            return (_multiPartV != null)?_multiPartV.elements():null;
        }
        public void setErrorString(String message, int reason) {
            _errorString = message;
            _reason = reason;
        }
        public String getErrorString() {
            return _errorString;
        }
        public int getReason() {
            return _reason;
        }
        
        public void setTokenBased(boolean val) {
            _tokenBased = val;
        }
        public boolean getTokenBased() {
            return _tokenBased;
        }
    }
    

}
