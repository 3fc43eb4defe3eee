/*
 * Holds the persisted state of a map view: tile source key and name, tile URL, fetch mode, centre
 * latitude and longitude, zoom, direction and style URL. toString writes it as one pers_state XML
 * element, with the scalar fields as attributes and the URLs as CDATA child elements.
 * parseFromString reads that form back into an existing object and changes only the fields it
 * finds. DefaultPersistentMapStateForCountry builds a starting state centred on a country's start
 * point.
 */
package milator.storage;

import com.mapbox.mapboxgl.views.MapView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PersistentMapState {
	private String _sourceKey;
	private String _sourceNameInStyleJson;
	private String _url;
	private int _mode;

	private double _latitude;
	private double _longitude;
	private double _zoom;
	private double _direction;
	private String _styleUrl;
	/**
	 * This default style is set by the constructor and left out of the toString output, so an
	 * absent style element means this default.
	 */
	private static String DEFAULT_STYLE_URL = "asset://styles/nautical-v6.json";
	private static String MAPBOX_STREETS_STYLE_URL = "asset://styles/mapbox-streets-v7.json";
	
	/**
	 * Attribute and element names shared by toString and parseFromString; changing one leaves
	 * strings saved earlier unreadable for that field.
	 */
	static String SOURCEKEY_KEY = "sk";
	static String SOURCENAMEINJSON_KEY = "sn";
	static String URL_KEY = "url";
	static String MODE_KEY = "md";
	static String LATITUDE_KEY = "lat";
	static String LONGITUDE_KEY = "lon";
	static String ZOOM_KEY = "z";
	static String DIRECTION_KEY = "dir";
	static String STYLE_URL_KEY = "style";
	
	/**
	 * Only the style starts with a value; the strings stay null and the numbers stay 0 until set
	 * or parsed.
	 */
	public PersistentMapState() {
		_styleUrl = DEFAULT_STYLE_URL;
	}
	
	public static String getDefaultStyleUrl() {
		return DEFAULT_STYLE_URL;
	}
	
	public static String getMapboxStreetsStyleUrl() {
		return MAPBOX_STREETS_STYLE_URL;
	}
	
	public String getSourceKey() {
		return _sourceKey;
	}
	
	public void setSourceKey(String _sourceKey) {
		this._sourceKey = _sourceKey;
	}
	
	public String getSourceNameInStyleJson() {
		return _sourceNameInStyleJson;
	}
	
	public void setSourceNameInStyleJson(String _sourceNameInStyleJson) {
		this._sourceNameInStyleJson = _sourceNameInStyleJson;
	}
	
	public String getUrl() {
		return _url;
	}
	
	public void setUrl(String _url) {
		this._url = _url;
	}
	
	public int getMode() {
		return _mode;
	}
	
	public void setMode(int _mode) {
		this._mode = _mode;
	}
	
	public double getLatitude() {
		return _latitude;
	}
	
	public void setLatitude(double _latitude) {
		this._latitude = _latitude;
	}
	
	public double getLongitude() {
		return _longitude;
	}
	
	public void setLongitude(double _longitude) {
		this._longitude = _longitude;
	}
	
	public double getZoom() {
		return _zoom;
	}
	
	public void setZoom(double _zoom) {
		this._zoom = _zoom;
	}
	
	public double getDirection() {
		return _direction;
	}
	
	public void setDirection(double _direction) {
		this._direction = _direction;
	}
	
	public void setStyleUrl(String styleUrl) {
		_styleUrl = styleUrl;
	}
	
	public String getStyleUrl() {
		return _styleUrl;
	}
	
	@Override
	public String toString() {
		// Scalars become attributes and the URL a CDATA child; for example, mode 2 and latitude
		// 46.5 produce md="2" lat="46.5".
		StringBuffer buf = new StringBuffer();
		buf.append("<pers_state ");
		buf.append(" " + SOURCEKEY_KEY + "=" + "\"" + _sourceKey + "\"");
		buf.append(" " + SOURCENAMEINJSON_KEY + "=" + "\"" + _sourceNameInStyleJson + "\"");
		buf.append(" " + MODE_KEY + "=" + "\"" + _mode + "\"");
		buf.append(" " + LATITUDE_KEY + "=" + "\"" + _latitude + "\"");
		buf.append(" " + LONGITUDE_KEY + "=" + "\"" + _longitude + "\"");
		buf.append(" " + ZOOM_KEY + "=" + "\"" + _zoom + "\"");
		buf.append(" " + DIRECTION_KEY + "=" + "\"" + _direction + "\"");
		buf.append(" >");
		buf.append("<" + URL_KEY
				+ ">");
		// CDATA lets the URL hold characters such as & and ? without XML escaping.
		buf.append("<![CDATA[" + _url
				+ "]]>");
		buf.append("</" + URL_KEY
				+ ">");
		
		// The style element is written only for a non-null, non-default style, which keeps the
		// output short for the common case.
		if (_styleUrl != null && !_styleUrl.equals(DEFAULT_STYLE_URL)) {
			buf.append("<" + STYLE_URL_KEY
					+ ">");
			buf.append("<![CDATA[" + _styleUrl
					+ "]]>");
			buf.append("</" + STYLE_URL_KEY
					+ ">");
		}
		
		buf.append("</pers_state>");
	
		return buf.toString();
	}

	/**
	 * Updates only the fields present and parseable in the string, and other fields keep their
	 * current values. Null input, or XML that fails to parse, leaves the object unchanged. Any
	 * exception is swallowed, and fields set before it keep their new values.
	 */
	public void parseFromString(String xmlString) {
        if (xmlString != null) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();

                // Bytes are encoded as UTF-8 so non-ASCII URLs survive the round trip through the
                // parser.
                InputStream inputStream = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
                Document document = builder.parse(inputStream);
                Element rootElement = document.getDocumentElement();
                rootElement.normalize();

                {
                    Element elem = rootElement;
                    // DOM getAttribute returns an empty string for a missing attribute, so the
                    // empty checks below mean the attribute is absent.
                    String sourcekey = elem.getAttribute(SOURCEKEY_KEY);
                    String sourcenameinjson = elem.getAttribute(SOURCENAMEINJSON_KEY);
                    String modeinjson = elem.getAttribute(MODE_KEY);
                    String latitude = elem.getAttribute(LATITUDE_KEY);
                    String longitude = elem.getAttribute(LONGITUDE_KEY);
                    String zoom = elem.getAttribute(ZOOM_KEY);
                    String direction = elem.getAttribute(DIRECTION_KEY);
                    
                    if (sourcekey != null && !sourcekey.equals("")) {
                    	this.setSourceKey(sourcekey);
                    }
                    if (sourcenameinjson != null && !sourcenameinjson.equals("")) {
                        	this.setSourceNameInStyleJson(sourcenameinjson);
                    }
                    if (modeinjson != null && !modeinjson.equals("")) {
                    	try {
                    		// Each numeric field has its own try, so a bad value such as md="x"
                    		// skips only the mode while latitude and the others still apply.
                    		int val = Integer.parseInt(modeinjson, 10);
                    		this.setMode(val);
                    	} catch (Exception e) {
                    	}
                    }
                    
                    if (latitude != null && !latitude.equals("")) {
                    	try {
                    		double dval = Double.parseDouble(latitude);
                    		this.setLatitude(dval);
                    	} catch (Exception e) {
                    	}
                    }
                    
                    if (longitude != null && !longitude.equals("")) {
                    	try {
                    		double dval = Double.parseDouble(longitude);
                    		this.setLongitude(dval);
                    	} catch (Exception e) {
                    	}
                    }
                    
                    if (zoom != null && !zoom.equals("")) {
                    	try {
                    		double dval = Double.parseDouble(zoom);
                    		this.setZoom(dval);
                    	} catch (Exception e) {
                    	}
                    }
                    
                    if (direction != null && !direction.equals("")) {
                    	try {
                    		double dval = Double.parseDouble(direction);
                    		this.setDirection(dval);
                    	} catch (Exception e) {
                    	}
                    }
                    
                    // The URL and the style are replaced only when the helper returns non-null;
                    // otherwise the current values remain, which for style is the constructor
                    // default.
                    String url = TrackStorePreferences.getTextFieldOfATag(elem, URL_KEY);
                    if (url != null) {
                    	this.setUrl(url);
                    }
                    String styleUrl = TrackStorePreferences.getTextFieldOfATag(elem, STYLE_URL_KEY);
                    if (styleUrl != null) {
                    	this.setStyleUrl(styleUrl);
                    }
              	
                }
            } catch (Exception e) {
            }
        }
	}
	
	/**
	 * Builds the starting state for a country from MapView source constants, with file-only tile
	 * fetching, zoom 5.49, direction 0 and the default style. BaseMap fills the array with
	 * longitude at index 0 and latitude at index 1, and the float values are widened to double
	 * when set.
	 */
	static PersistentMapState DefaultPersistentMapStateForCountry(int countryCode) {
		PersistentMapState retval = new PersistentMapState();
		retval.setSourceKey(MapView.MARINE_VECTOR_SOURCE_KEY);
		retval.setSourceNameInStyleJson(MapView.MARINE_VECTOR_SOURCE_NAME);	
		retval.setUrl(MapView.NAUTICAL_TILE_JSON_URL);	
		retval.setMode(MapView.TILE_FETCH_MODE_FILE_ONLY);
    	float[] lonlats = new float[2];
    	BaseMap.getStartLatLonForCountry(countryCode, lonlats);
    	float loncenter = lonlats[0];
    	float latcenter = lonlats[1];
		retval.setLatitude(latcenter);
		retval.setLongitude(loncenter);
		retval.setZoom(5.49);
		retval.setDirection(0);
		retval.setStyleUrl(DEFAULT_STYLE_URL);
		return retval;
	}
}
