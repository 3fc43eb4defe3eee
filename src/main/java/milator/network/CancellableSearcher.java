/*
 * Runs one map search against the server and reports the outcome to a SearchQueryListener. Each
 * constructor picks a query shape: a name with state and country, a point with an optional map
 * key, a bounding box, or a point with zoom and name. Every query field the chosen constructor
 * does not set stays an empty string. execute builds a POST request from those fields, the MapDb
 * key list and an orders string, and hands it to an AsynchronousHttpUrlGetter whose callbacks fill
 * _errFlag, _errMesg and _searchV. When the getter returns, execute reads those fields and calls
 * the listener, unless cancel has been called.
 */
package milator.network;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import milator.storage.GetOrdersString;
import milator.storage.MapDb;
import milator.storage.RestUrls;
import milator.util.Cancellable;
import milator.util.Pair;
import milator.util.Polygon;

public class CancellableSearcher implements Cancellable, Runnable, HttpUrlTextReceiver {

    /**
     * Tag of the child of a Q element that lists the key/DSN pairs for that map;
     * parseDownloadedDSNsElement reads its content.
     */
    private static final String DOWNLOAD_DSNS_ELEM = "DOWNLOAD_DSNS";

    /**
     * Element and attribute names read by parseDownloadedDSNsElement: each keydsn element yields
     * one Pair made from its key and dsn attributes.
     */
    private static String KEY_DSN_ELEM_NAME = "keydsn";
    private static String KEY_ATTRIBUTE = "key";
    private static String DSN_ATTRIBUTE = "dsn";


    /**
     * Name search: RestUrls turns the country code into the server's country name, and latitude,
     * longitude, zoom and the box stay empty. initCommon must run first in every constructor
     * because it blanks all fields, the context included.
     */
    public CancellableSearcher(SearchQueryListener lst, String mapname, String state, int countryCode, Context callingContext) {
        initCommon();
        _ahug = new AsynchronousHttpUrlGetter(this);
        _listener = lst;
        _fname = mapname;
        _state = state;
        RestUrls rurls = RestUrls.getInstance();
        _countryName = rurls.getServerSideCountryName(countryCode);
        _callingContext = callingContext;
    }

    /**
     * Point search around a latitude/longitude, stored as strings, so 37.5 becomes "37.5". A null
     * mapKey leaves the empty string set by initCommon.
     */
    public CancellableSearcher(SearchQueryListener lst, double latitude, double longitude, String mapKey, Context callingContext) {
        initCommon();
        _ahug = new AsynchronousHttpUrlGetter(this);
        _listener = lst;
        _latitude = ""+latitude;
        _longitude = ""+longitude;
        if (mapKey != null)
            _mapKey = mapKey;
        _callingContext = callingContext;
    }


    /**
     * Box search: the four corners are stored as strings and _visualSearchMode is set, while name,
     * state, point and zoom stay empty.
     */
    public CancellableSearcher(SearchQueryListener lst, float tllon, float tllat, float brlon, float brlat, Context callingContext) {
        initCommon();
        _visualSearchMode = true;
        _ahug = new AsynchronousHttpUrlGetter(this);
        _listener = lst;
        _topLeftLongitude = ""+tllon;
        _topLeftLatitude = ""+tllat;
        _bottomRightLongitude = ""+brlon;
        _bottomRightLatitude = ""+brlat;
        _callingContext = callingContext;
    }

    /**
     * Point search with a zoom and a name; state, country, map key and box stay empty.
     */
    public CancellableSearcher(SearchQueryListener lst, double latitude, double longitude, double zoom, String fname, Context callingContext) {
        initCommon();
        _ahug = new AsynchronousHttpUrlGetter(this);
        _listener = lst;
        _latitude = ""+latitude;
        _longitude = ""+longitude;
        _zoom = ""+zoom;
        _fname = fname;
        _callingContext = callingContext;
    }

    /**
     * Resets every query field to an empty string so that startSearch can pass all of them
     * unconditionally. The flags start cleared and _searchV starts as null.
     */
    private void initCommon() {
        _visualSearchMode = false;
        _cancelled = false;
        _errFlag = false;
        _errMesg = "";
        _searchV = null;
        _latitude = "";
        _longitude = "";
        _zoom = "";
        _fname = "";
        _state = "";
        _countryName = "";
        _mapKey = "";
        _topLeftLongitude = "";
        _topLeftLatitude = "";
        _bottomRightLongitude = "";
        _bottomRightLatitude = "";
        _callingContext = null;
    }


    /**
     * Creates a GetOrdersString and executes it with the calling context on the first call only,
     * then returns its string. Later calls reuse the cached _gos.
     */
    private String getOrdersString() {
        if (_gos == null) {
            _gos = new GetOrdersString();
            _gos.execute(_callingContext);
        }

        return _gos.getOrdersString();
    }

    private void startSearch() {
        RestUrls rurls = RestUrls.getInstance();
        MapDb mapdb = MapDb.getInstance();
        Vector keyV = mapdb.getKeyList();
        String url = rurls.getSearchUrlBase();
        // All query fields go into one call; those the chosen constructor did not set are empty
        // strings, and the key list from MapDb is sent along.
        Vector postParams = rurls.getSearchUrlParameters(_fname, _state, "1", "", "", "", "", "", "", "", _latitude, _longitude, _zoom, _countryName, _mapKey, keyV, _topLeftLongitude, _topLeftLatitude, _bottomRightLongitude, _bottomRightLatitude, getOrdersString());
        // The null user data comes back unchanged in setUrlText, which does not read it.
        _ahug.addPostUrl(null, url, postParams);
        _ahug.setUsePost(true);
        // A search cancelled before this point never sends its request, and execute then skips the
        // listener as well.
        if (!getCancelled())
            _ahug.execute();
    }

    /**
     * Getter callback for the single POST. A transport error is stored as it is; otherwise the
     * body is parsed in the grouped-by-map format, and that parse may set the error fields itself.
     */
    @Override
    public void setUrlText(Object userData, String url, String text, boolean errFlag, String errMsg) {

        if (errFlag) {
            _errFlag = true;
            _errMesg = errMsg;
        }
        else {
            parseSearchResultsGroupedByMap(text);
        }
    }

    /**
     * Nothing to do here, because execute reads the results once the getter returns.
     */
    @Override public void allUrlsFetched() {
    }

    /**
     * Records the error the same way as a failed fetch, so execute reports it to the listener.
     */
    @Override public void unforeSeenException(String err) {
        _errFlag = true;
        _errMesg = err;
    }

    /**
     * Parses the per-feature result format: each USGS element becomes a SearchResultImpl built
     * from its FEATURE_NAME, CELL_NAME, STATE_EQUIVALENT_NAME and DSN children. Any parse or
     * format exception sets the error fields from the exception text.
     */
    private void parseSearchResults(String str) {
        try {
            byte[] plainText = str.getBytes("UTF-8");
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            InputStream xmlStream = new ByteArrayInputStream(plainText);
            Document doc = docBuilder.parse(xmlStream);
            Element rootElement = doc.getDocumentElement();
            rootElement.normalize();

            NodeList nodeList = rootElement.getElementsByTagName("USGS");
            int len = nodeList.getLength();
            _searchV = new Vector();
            for (int i = 0; i < len; i++) {
                Node nd = nodeList.item(i);
                // A match that is not an element aborts the whole parse through the catch below.
                if (nd.getNodeType() != Node.ELEMENT_NODE) {
                    throw new IOException("Invalid xml format type");
                }
                String featureName = "";
                String cellName = "";
                // Fixed fallback key, kept when the USGS element has no DSN child.
                String mapKey = "o37119g5.t";
                String stateName = "";

                Element elem = (Element)nd;
                NodeList childNodes = elem.getChildNodes();
                int childLen = childNodes.getLength();
                for (int jj = 0; jj < childLen; jj ++) {
                    Node childNode = childNodes.item(jj);
                    if (childNode.getNodeType() !=Node.ELEMENT_NODE) {
                        continue;
                    }
                    Element childElem = (Element)childNode;
                    Node firstChild = childElem.getFirstChild();
                    // An empty element has no first child, so it contributes an empty string.
                    String firstChildValue = "";
                    if (firstChild != null) {
                        firstChildValue  = firstChild.getNodeValue();
                    }
                    String elemName = childElem.getTagName();
                    if (elemName.equals("FEATURE_NAME"))
                        featureName = firstChildValue;
                    else if (elemName.equals("CELL_NAME"))
                        cellName = firstChildValue;
                    else if (elemName.equals("STATE_EQUIVALENT_NAME"))
                        stateName = firstChildValue;
                    else if (elemName.equals("DSN"))
                        mapKey = firstChildValue;
                }
                SearchResult result = new SearchResultImpl(mapKey, cellName, featureName, stateName);
                _searchV.addElement(result);
            }

            // With no USGS elements, an ERROR element marks the search as failed. If that element
            // is empty, the flag is still set but _errMesg keeps its current value.
            if (len == 0) {
                NodeList nlist = rootElement.getElementsByTagName("ERROR");
                if (nlist.getLength() > 0) {
                    Node nd = nlist.item(0);
                    _errFlag = true;
                    if (nd.getNodeType() != Node.ELEMENT_NODE) {
                        _errMesg = " ERROR tag in result not an element.";
                        return;
                    }
                    else {
                        Element element = (Element)nd;
                        Node fchild = element.getFirstChild();
                        if (fchild != null) {
                            _errMesg = fchild.getNodeValue();
                            return;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            _errFlag = true;
            _errMesg = ex.toString();
        }
    }

    /**
     * Finds a server error message: first the root itself when it is named error, then the first
     * error element below it. Returns the element's text, or "Empty Error Tag." when it has no
     * child. Returns null when there is no error element, when the match is not an element, or
     * when an exception occurs. The tag match is case-sensitive, so ERROR elements are not seen
     * here.
     */
    private String getErrorString(Element rootElement) {
        try {
            String tagName = rootElement.getTagName();
            if (tagName != null) {
                if (tagName.equals("error")) {
                    Node firstChild = rootElement.getFirstChild();
                    return (firstChild != null) ? firstChild.getNodeValue() : "Empty Error Tag.";
                }
            }

            NodeList nodeList = rootElement.getElementsByTagName("error");
            int len = nodeList.getLength();
            if (len > 0) {
                Node nd = nodeList.item(0);
                if (nd.getNodeType() !=Node.ELEMENT_NODE)
                    return null;
                Element elem = (Element)nd;
                Node firstChild = elem.getFirstChild();
                return (firstChild != null) ? firstChild.getNodeValue() : "Empty Error Tag.";
            }
        } catch (Exception ex) {}
        return null;
    }

    /**
     * Parses the grouped-by-map format used by setUrlText. Any error element ends parsing with
     * that message; otherwise each Q element becomes one MapSearchResult, added to _searchV in
     * document order. An exception can leave a partial _searchV, but with _errFlag set execute
     * passes null to the listener instead.
     */
    private void parseSearchResultsGroupedByMap(String str) {
        try {
            byte[] plainText = str.getBytes("UTF-8");
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            InputStream xmlStream = new ByteArrayInputStream(plainText);
            Document doc = docBuilder.parse(xmlStream);
            Element rootElement = doc.getDocumentElement();
            rootElement.normalize();

            String errorString = getErrorString(rootElement);
            if (errorString != null) {
                _errFlag = true;
                _errMesg = errorString;
                return;
            }

            NodeList nodeList = rootElement.getElementsByTagName("Q");
            int len = nodeList.getLength();
            // A fresh vector is made for each parse, so a response with no Q elements yields an
            // empty list rather than null.
            _searchV = new Vector();
            for (int i = 0; i < len; i++) {
                Node nd = nodeList.item(i);
                if (nd.getNodeType() != Node.ELEMENT_NODE) {
                    throw new IOException("Invalid xml format type");
                }

                Element elem = (Element)nd;
                NodeList childNodes = elem.getChildNodes();
                int childLen = childNodes.getLength();
                MapSearchResult result = new MapSearchResult();
                // Centroid values are held until all children have been read, because they can
                // only be applied once the polygon is known, whatever order the children come in.
                boolean xcentroidset = false;
                float xcentroid = 0.0f;
                boolean ycentroidset = false;
                float ycentroid = 0.0f;
                Polygon polygon = null;
                for (int jj = 0; jj < childLen; jj ++) {
                    Node childNode = childNodes.item(jj);
                    if (childNode.getNodeType() !=Node.ELEMENT_NODE) {
                        continue;
                    }
                    Element childElem = (Element)childNode;
                    Node firstChild = childElem.getFirstChild();
                    String firstChildValue = "";
                    if (firstChild != null) {
                        firstChildValue  = firstChild.getNodeValue();
                    }
                    String elemName = childElem.getTagName();
                    if (elemName.equals("CN"))
                        result.setViewName(firstChildValue);
                    else if (elemName.equals(DOWNLOAD_DSNS_ELEM)) {
                        Vector mapKeysToDownload = parseDownloadedDSNsElement(childElem);
                        result.setMapKeys(mapKeysToDownload);
                    }
                    else if (elemName.equals("ST"))
                        result.setState(firstChildValue);
                    else if (elemName.equals("F")) {
                        // The feature name comes from the N attribute, not the element text; each
                        // F child adds one feature.
                        String featureName = childElem.getAttribute("N");
                        result.addFeature(featureName);
                    }
                    else if (elemName.equals("SC")) {
                        // A non-numeric scale, distance or id is ignored, and the result keeps its
                        // default value.
                        try {
                            float scale = Float.parseFloat(firstChildValue);
                            result.setScale(scale);
                        } catch (Exception ex) {
                        }
                    }
                    else if (elemName.equals("DM")) {
                        try {
                            float dist = Float.parseFloat(firstChildValue);
                            result.setDistance(dist);
                        } catch (Exception ex) {
                        }
                    }
                    else if (elemName.equals("ID")) {
                        try {
                            // The id must fit a short, from -32768 to 32767; a value such as 40000
                            // throws and is ignored.
                            short id = Short.parseShort(firstChildValue);
                            result.setId(id);
                        } catch (Exception ex) {
                        }
                    }
                    else if (elemName.equals("POLYGON")) {
                        polygon = new Polygon();
                        // A polygon whose text cannot be parsed is dropped, and any centroid is
                        // dropped with it.
                        if (!polygon.parseCommaDelimitedLonLats(firstChildValue))
                            polygon = null;
                    }
                    else if (elemName.equals("XCENTROID")) {
                        try {
                            xcentroid = Float.parseFloat(firstChildValue);
                            xcentroidset = true;
                        } catch (Exception ex) {
                            // A later centroid that cannot be parsed clears the flag, even if an
                            // earlier one parsed.
                            xcentroidset = false;
                        }
                    }
                    else if (elemName.equals("YCENTROID")) {
                        try {
                            ycentroid = Float.parseFloat(firstChildValue);
                            ycentroidset = true;
                        } catch (Exception ex) {
                            ycentroidset = false;
                        }
                    }
                }
                // The centroid is set only when the polygon parsed and both coordinates parsed.
                // For example, XCENTROID without YCENTROID leaves the polygon's centroid unset.
                if (polygon != null) {
                    result.setPolygon(polygon);
                    if (xcentroidset && ycentroidset) {
                        polygon.setCentroid(xcentroid, ycentroid);
                    }
                }
                _searchV.addElement(result);
            }
        } catch (Exception ex) {
            _errFlag = true;
            _errMesg = ex.toString();
        }
    }

    /**
     * Runs the search on the calling thread, then passes the listener either the error text with
     * null results, if a callback set _errFlag, or _searchV. Exceptions from building or sending
     * the request are reported as errors. After cancel, the listener is not called.
     */
    public void execute() {
        try {
            startSearch();
            if (!getCancelled()) {
                if (_errFlag)
                    _listener.searchFinished(true, _errMesg, null);
                else
                    _listener.searchFinished(false, "", _searchV);
            }
        } catch (Exception ign) {
            if (!getCancelled())
                _listener.searchFinished(true, ign.toString(),  null);
        }
    }

    /**
     * Read by startSearch and execute; only cancel sets it.
     */
    public boolean getCancelled() {
        return _cancelled;
    }

    /**
     * Sets the flag before cancelling the getter, so execute suppresses the listener even when the
     * getter's cancel throws and that exception is swallowed.
     */
    @Override
    public void cancel() {
        try {
            _cancelled = true;
            if (_ahug != null)
                _ahug.cancel();
        } catch (Exception ignore) { }
    }

    /**
     * Lets the searcher be handed to a thread or executor; all of the work happens inside execute.
     */
    @Override public void run() {
        execute();
    }

    private boolean _visualSearchMode;
    private boolean _cancelled;
    private boolean _errFlag;
    private String _errMesg;
    private Vector _searchV; // search results
    private String _latitude, _longitude, _zoom; // query attributes of the searching location
    private String _fname; // name to search for
    private String _state; // state
    private String _topLeftLongitude, _topLeftLatitude, _bottomRightLongitude, _bottomRightLatitude;
    private String _countryName;
    private String _mapKey;
    /**
     * Created lazily by getOrdersString and reused by later calls.
     */
    private GetOrdersString _gos = null;
    private SearchQueryListener _listener;
    /**
     * Created in every constructor and used for the single POST of this search.
     */
    private AsynchronousHttpUrlGetter _ahug;
    private Context _callingContext;

    /**
     * Collects every keydsn element under rootElement, at any depth, into Pairs of its key and dsn
     * attributes, in document order. Returns null, not an empty vector, when there are no keydsn
     * elements or when an exception occurs. DsnToMapkeyConverter passes that null on to its
     * listener.
     */
    public static Vector parseDownloadedDSNsElement(Element rootElement) {
        try {
            NodeList nodeList = rootElement.getElementsByTagName(KEY_DSN_ELEM_NAME);
            int len = nodeList.getLength();
            if (len > 0) {
                Vector vector = new Vector();
                for (int i = 0; i < len; i++) {
                    Element elem = (Element)nodeList.item(i);
                    String mapKey = elem.getAttribute(KEY_ATTRIBUTE);
                    String mapDsn = elem.getAttribute(DSN_ATTRIBUTE);
                    if (mapKey != null && mapDsn != null) {
                        Pair pair = new Pair(mapKey, mapDsn);
                        vector.addElement(pair);
                    }
                }
                return vector;
            }
        } catch (Exception ex) {
            return null;
        }
        return null;
    }
}
