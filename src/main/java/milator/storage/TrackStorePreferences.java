/*
 * Keeps the application's user preferences in one lazily created shared instance and formats
 * distances, speeds, depths, positions and fuel volumes in the chosen units. Construction resets
 * defaults, then reads the options file from the track directory, then loads the persistent map
 * state, so file values override defaults field by field. savePreferences writes the fields back
 * as attributes of a single options XML element and leaves out most values that equal their
 * defaults, so loading the file again gives the same state. Setters only change memory: nothing
 * reaches disk until savePreferences or savePersistentMapState is called.
 */
package milator.storage;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import milator.util.CalorieCalculator;
import milator.util.DateTimeUtil;
import milator.util.FileUtil;
import milator.util.MathUtil;
import milator.util.UnitUtil;

public class TrackStorePreferences {
    /**
     * Distance unit indices. They index _supportedMetrics and are the only values getMetric
     * returns: 0..2 are valid and NUM_SUPPORTED_UNITS is the exclusive upper bound.
     */
    private static final int KM_UNIT = 0;
	private static final int MI_UNIT = 1;
    private static final int NM_UNIT = 2;
	private static final int NUM_SUPPORTED_UNITS = 3;
    public static final int MIN_SCROLL = 4;
    public static final int FLING_SCROLL = 64;
    public static final int MAX_SCROLL = 128;
	
	/**
	 * Name of the options file, joined onto the track directory by getOptionsFileUrl.
	 */
	private static final String OPTIONS_FILE = "opts";
    private static final String DIGITAL_ZOOM_KEY = "dz";
	
	/**
	 * Folder created on external storage to hold exports; see getExportDirectory.
	 */
	private static final String EXPORTED_TRACKS = "TrkExports";
	private static final String WAYPT_EXPORT_FILE = "waypt.gpx.gz";
	private static final String MGL_TOPDIR_NAME = "mgldir";
	private static final String PERS_STATE_FILE_NAME = "persstate.db";
	
	/**
	 * Display labels in unit index order, so entry i describes metric value i.
	 */
	static private String _supportedMetrics[] = {
		"km (Kilo Metres)",
        "mi (Miles)",
        "NM (Nautical Miles)"
	};
	
	/**
	 * Depth unit names indexed by _depthUnit: 0 feet, 1 metres, 2 fathoms, matching the branches
	 * of getDepth.
	 */
	static String _supportedDepthUnits[] = {
		"ft",
		"m",
        "fathom"
	};
	
	/**
	 * Reports external storage as usable only when a directory is returned and the storage state
	 * equals MEDIA_MOUNTED.
	 */
	private static boolean getSdCardExists() {
		File sdcardDir = Environment.getExternalStorageDirectory();
		return 	sdcardDir != null &&
				Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

	}
	
	private static final boolean DEFAULT_USE_SIZE_PARAM = false;
	private static boolean DEFAULT_DIGITAL_ZOOM_VALUE = true;
	
	// Singleton object.
	static TrackStorePreferences _singleton = null;
	// All state variables must be initialized since the
	// constructor is used only for the first time.
    private int _metric = getDefaultDistanceUnit();
    /**
     * Body weight used for calorie figures. getCaloriesBurned reads it as kilograms when the
     * distance unit is km and as pounds otherwise.
     */
    private double _weight = 70.0;
	private int _depthUnit = getDefaultDepthUnit();
	/**
	 * Starts at 5 from getDefaultShallowDepth and is read back from the sd attribute, which is
	 * always written.
	 */
	private double _shallowDepth = getDefaultShallowDepth();
	/**
	 * Depth offset in metres, saved under the do key only when it is non-zero.
	 */
	double _depthOffset = 0.0;
	String _baseMapSourceKey = "basemap";
	private static final double DEFAULT_DEPTH_OFFSET = 0.0;
	private static final double DEFAULT_SHALLOW_SHADING_DEPTH = 3.0;
	private static final double DEFAULT_SAFETY_SHADING_DEPTH = 8.0;
	private static final double DEFAULT_DEEP_SHADING_DEPTH = 20.0;
	public static final String DEFAULT_BASEMAP_SOURCEKEY = "basemap";
	
	/**
	 * Volume unit index, 0 or 1 as enforced by setFuelUnit. With 0, getFuelVolumeAsText converts
	 * from gallons.
	 */
	private int _fuelUnit = 1;
	private double _cruisingSpeed = DEFAULT_CRUISING_SPEED;
	private double _fuelConsumption = 4.0;
	private static final double DEFAULT_FUEL_CONSUMPTION = 4.0;
	private static final double DEFAULT_CRUISING_SPEED = 1.28611;
	
	private double _shallowShadingDepth = DEFAULT_SHALLOW_SHADING_DEPTH;
	private double _safetyShadingDepth = DEFAULT_SAFETY_SHADING_DEPTH;
	private double _deepShadingDepth = DEFAULT_DEEP_SHADING_DEPTH;
	/**
	 * Short attribute or tag names used in the options XML. Renaming one makes values saved under
	 * the old name unreadable, and those fields fall back to their defaults.
	 */
	private static final String AIS_HOST_KEY = "ah";
	private static final String AIS_PORT_KEY = "ap";
	private static final String AIS_LOST_THRESHOLD_KEY = "al";
	private static final String NMEA_LINK_TYPE_KEY = "nl";
	private static final String DEPTH_OFFSET_KEY = "do";
	private static final String SHALLOW_SHADING_DEPTH_KEY = "sdsh";
	private static final String SAFETY_SHADING_DEPTH_KEY = "sfsh";
	private static final String DEEP_SHADING_DEPTH_KEY = "dpsh";
	private static final String BASEMAPKEY_TAG = "bsk";
	private static final String FUEL_UNIT_KEY = "fu";
	private static final String CRUISING_SPEED_KEY = "cs";
	private static final String FUEL_CONSUMPTION_KEY = "fc";
	
	
	private static final int DEFAULT_BASE_MAP = -1;
	private static final boolean DEFAULT_SHOW_LAT_LON = false;
    private static final String SHOW_LAT_LON_KEY = "sl";
	private static final String COURSE_UP_DISABLED_KEY = "cd";
	private static final boolean DEFAULT_COURSE_UP_DISABLED = false;
	private static final String DISABLE_REALTIME_TRACK_OVERLAY_KEY = "rt";
	private static final boolean DEFAULT_DISABLE_REALTIME_TRACK_OVERLAY = false;
	private static final boolean DEFAULT_BACK_LIT_ON_OK = true;
	private static final String BACK_LIT_ON_OK_KEY = "bl";
	private static final String VOICE_PROMPTS_KEY = "vp";
	private static final boolean DEFAULT_BEARING_TO_CENTER = false;
	private static final String BEARING_TO_CENTER_KEY = "bc";
	private static final String DEFAULT_AIS_HOST_NAME = "";
	private static final int DEFAULT_AIS_PORT = -1;
	private static final double DEFAULT_AIS_LOST_THRESHOLD = 5.0;
	private static final int DEFAULT_NMEA_LINK_TYPE = 0;
	/**
	 * Defaults to true and is saved under vp only when it is false.
	 */
	private boolean _voicePromptsEnabled = true;
	private static final boolean DEFAULT_VOICE_PROMPTS_ENABLED_VALUE = true;
	
	/**
	 * Map state built in the constructor by loadPersistentStateFromFile and written by
	 * savePersistentMapState.
	 */
	private PersistentMapState _persMapState = null;
    /**
     * Bit set of boolean options stored whole in the boolflags attribute. Bits are tested with
     * getBooleanFlag and the masks below.
     */
    private int _boolFlags = 0;
	/**
	 * Bit masks for _boolFlags. Each must be a distinct power of two so that setting one never
	 * disturbs another.
	 */
	private static final int USING_LITEVER_SPLASH_SCREEN = 1;
	private static final int CUSTOM_DEPTH_SHADING_ENABLED = 2;
	private static final int DEFAULT_METRIC_UNIT = 0;
	private static final int DEFAULT_VOLUME_UNIT = 1;
	
	/**
	 * Base directory for every file path built here, including the options file, so it must be set
	 * before the constructor reads preferences. Field initializers run before the constructor
	 * body, which ensures that.
	 */
	String _trackDirectory = DeviceContext.getTopDirectory();
	/**
	 * Activity type passed to CalorieCalculator, saved under the type attribute.
	 */
	private int _milatorType;
	private boolean _tosAccepted = false;
	/**
	 * Saved under interval and parsed as a short on load.
	 */
	private short _interval = 1;
	/**
	 * Cached export folder path, built lazily by getExportDirectory. It stays null until a
	 * directory has been created successfully.
	 */
	String _exportDirectory = null;
	String _emailAddress = DEFAULT_EMAIL_ADDRESS;
	private static final String DEFAULT_EMAIL_ADDRESS = "";
	boolean _exportToFile = DEFAULT_EXPORT_TO;
	private static final boolean DEFAULT_EXPORT_TO = false;
	boolean _useSizeParam = DEFAULT_USE_SIZE_PARAM;
	private static final int DEFAULT_SIZE_TO_TRY = 32;
	/**
	 * Written under sv only together with sp, and only while _useSizeParam is true, so a size
	 * value set while the flag is off is not persisted.
	 */
	int _sizeValue = DEFAULT_SIZE_TO_TRY;
	boolean _handleNegativeElevVals = false;
	boolean _productExpired = false;
	boolean _disableStatsExport = false;
	boolean _disableUploadProxy = false;
	boolean _showVertical = false;
	boolean _lifeLongSummary = false;
	boolean _digitalZoom = DEFAULT_DIGITAL_ZOOM_VALUE;
	boolean _showLatLon = DEFAULT_SHOW_LAT_LON;
	boolean _backLitOnAllowed = DEFAULT_BACK_LIT_ON_OK;
	boolean _courseUpDisabled = DEFAULT_COURSE_UP_DISABLED;
	boolean _disableRealtimeTrackOverlay = DEFAULT_DISABLE_REALTIME_TRACK_OVERLAY;
	/**
	 * -1 means unset and is not written. The same field backs getShowBaseMapType and
	 * getMoveSensitivity.
	 */
	int _movementSensitivity = -1;
	/**
	 * 0 selects decimal degrees in getLatitude, getLongitude and getLocationString; 1 and 2 select
	 * the two degrees-minutes-seconds forms.
	 */
	int _coordinatesType = 0;
	boolean _bearingToCenter = DEFAULT_BEARING_TO_CENTER;
	int _geolocatorProvider = DEFAULT_GEOLOCATOR_PROVIDER;
	private static final int DEFAULT_GEOLOCATOR_PROVIDER = 0;
	private static final String GEO_LOCATOR_PROVIDER_TYPE_KEY = "gt";
	
	/**
	 * An empty host is the default and is not saved.
	 */
	String _aisHostName = DEFAULT_AIS_HOST_NAME; 
	int _aisPort = DEFAULT_AIS_PORT;
	double _aisLostThreshold = DEFAULT_AIS_LOST_THRESHOLD;
	int _nmeaLinkType = DEFAULT_NMEA_LINK_TYPE;
	
	
	/**
	 * Reassigns the values set by field initializers to their defaults before loading, so file
	 * values override only the fields whose attributes are present and parse. The options file is
	 * read before the map state, and both rely on _trackDirectory being set already.
	 */
	public TrackStorePreferences() {
		setDefaultBoolFlags();
		_aisHostName = DEFAULT_AIS_HOST_NAME;
		_aisPort = DEFAULT_AIS_PORT;
		_aisLostThreshold = DEFAULT_AIS_LOST_THRESHOLD;
		_nmeaLinkType = DEFAULT_NMEA_LINK_TYPE;
		_depthOffset = DEFAULT_DEPTH_OFFSET;
		_baseMapSourceKey = DEFAULT_BASEMAP_SOURCEKEY;
		resetShadingDepthDefaults();
		_fuelUnit = DEFAULT_VOLUME_UNIT;
		_cruisingSpeed = DEFAULT_CRUISING_SPEED;
		_fuelConsumption = DEFAULT_FUEL_CONSUMPTION;
		setPreferencesFromFile();
		loadPersistentStateFromFile();
	}
	
	public void setInterval(short val) {
		_interval = val;
	}
	
	public short getInterval() {
		return _interval;
	}
	
	public void setTosAccepted(boolean b) {
		_tosAccepted = b;
	}
	
	public boolean getTosAccepted() {
		return _tosAccepted;
	}
	
	public void setUseSizeParam(boolean b) {
		_useSizeParam = b;
	}
	
	public boolean getUseSizeParam() {
		return _useSizeParam;
	}
	
	public void setSizeValue(int sz) {
		_sizeValue = sz;
	}
	
	public int getSizeValue() {
		return _sizeValue;
	}
	
	private void setHandleNegativeElevVals(boolean b) {
		_handleNegativeElevVals = b;
	}
	
	private boolean getHandleNegativeElevVals() {
		return _handleNegativeElevVals;
	}
	
	/**
	 * Stored in _handleNegativeElevVals, so it is saved and loaded through the negelev attribute.
	 */
	public void setDisableEdgeDistDirectionDisplay(boolean b) {
		setHandleNegativeElevVals(b);
	}

	public boolean getDisableEdgeDistDirectionDisplay() {
		return getHandleNegativeElevVals();
	}
	
	/**
	 * Inverse of the disable flag, so the default false gives true.
	 */
	public boolean getDrawEdgeDistAndDirection() {
		return !getDisableEdgeDistDirectionDisplay();
	}
	
	public void setDisableStatsExport(boolean b) {
		_disableStatsExport = b;
	}
	
	public boolean getDisableStatsExport() {
		return _disableStatsExport;
	}

	public void setShowVertical(boolean b) {
		_showVertical = b;
	}
	
	public boolean getShowVertical() {
		return _showVertical;
	}

	public void setLifeLongSummary(boolean b) {
		_lifeLongSummary = b;
	}
	
	public boolean getLifeLongSummary() {
		return _lifeLongSummary;
	}

	/**
	 * Shares _lifeLongSummary with setLifeLongSummary, so both settings change together and
	 * persist under lifelong.
	 */
	public void setEnableDebugOpts(boolean b) {
		_lifeLongSummary = b;
	}
	
	public boolean getEnableDebugOpts() {
		return _lifeLongSummary;
	}
	
	public void setDigitalZoom(boolean b) {
		_digitalZoom = b;
	}
	
	public boolean getDigitalZoom() {
		return _digitalZoom;
	}

	public boolean getShowLatLon() {
		return _showLatLon;
	}
	
	public void setShowLatLon(boolean value) {
		_showLatLon = value;
	}

	public boolean getBackLitOnAllowed() {
		return _backLitOnAllowed;
	}
	
	public void setBackLitOnAllowed(boolean value) {
		_backLitOnAllowed = value;
	}

	public boolean getCourseUpDisabled() {
		return _courseUpDisabled;
	}
	
	public void setCourseUpDisabled(boolean value) {
		_courseUpDisabled = value;
	}

	public boolean getDisableRealtimeTrackOverlay() {
		return _disableRealtimeTrackOverlay;
	}
	
	public void setDisableRealtimeTrackOverlay(boolean value) {
		_disableRealtimeTrackOverlay = value;
	}

	
	public void setProductExpired(boolean b) {
		_productExpired = b;
	}
	
	public boolean getProductExpired() {
		return _productExpired;
	}
	
	public void setDisableUploadProxy(boolean b) {
		_disableUploadProxy = b;
	}
	
	public boolean getDisableUploadProxy() {
		return _disableUploadProxy;
	}
	
	private void setBearingToCenter(boolean val) {
		_bearingToCenter = val;
	}
	
	private boolean getBearingToCenter() {
		return _bearingToCenter;
	}

	/**
	 * Stored in _bearingToCenter and persisted under the bc key when true.
	 */
	public void setZoomControls(boolean val) {
		setBearingToCenter(val);
	}
	
	public boolean getZoomControls() {
		return getBearingToCenter();
	}

	/**
	 * Creates the instance on the first call, which also reads the options and map state files.
	 * Later calls return the same object without reading anything.
	 */
	public static TrackStorePreferences getInstance() {
		if (_singleton == null) {
			_singleton = new TrackStorePreferences();
		}
		return _singleton;
	}
	
	/**
	 * Returns the array itself, so a caller that changes an entry changes the labels for every
	 * user of this class.
	 */
	public String[] getSupportedMetrics() {
		return _supportedMetrics;
	}
	
	public void setTrackDirectory(String dir) {
		_trackDirectory = dir;
	}
	
	public String getTrackDirectory() {
		return _trackDirectory;
	}
	
	/**
	 * Returns the plain directory path. The file helpers below append a name to it.
	 */
	public String getTrackDirectoryUrl() {
		return _trackDirectory;
	}

	public String getBaseDirUrl() {
		return getTrackDirectoryUrl();
	}
	
	/**
	 * Appends a slash only when it is missing, so "/x" and "/x/" both give "/x/test.ser".
	 */
	public String getTestSerializeFileUrl() {
		String retVal = getTrackDirectoryUrl();
		if (!retVal.endsWith("/")) {
			retVal += "/";
		}
		retVal += "test.ser";
		return retVal;
	}

	public String getTestSerializeRunFileUrl() {
		String retVal = getTrackDirectoryUrl();
		if (!retVal.endsWith("/")) {
			retVal += "/";
		}
		retVal += "run.ser";
		return retVal;
	}

	public String getTmpGzipFileUrl() {
		String retVal = getTrackDirectoryUrl();
		if (!retVal.endsWith("/")) {
			retVal += "/";
		}
		retVal += "track.gpx.gz";
		return retVal;
	}
	
	public String getTmpStatsFileUrl() {
		String retVal = getTrackDirectoryUrl();
		if (!retVal.endsWith("/")) {
			retVal += "/";
		}
		retVal += "stats.gpx.gz";
		return retVal;
	}

	/**
	 * Path of the options file that setPreferencesFromFile reads and savePreferences writes.
	 */
	private String getOptionsFileUrl() {
		String retVal = getTrackDirectoryUrl();
		if (!retVal.endsWith("/")) {
			retVal += "/";
		}
		retVal += OPTIONS_FILE;
		return retVal;
	}

	/**
	 * Builds one options element by appending attributes in a fixed order, then CDATA child
	 * elements for the free-text values. kph, du, sd, weight, type, tos and boolflags are always
	 * written; most others only when they differ from their default. Example start: <options
	 * kph="2" du="0" sd="5.0" weight="70.0" type="0" tos="1" boolflags="0" ...>.
	 */
	public void savePreferences() {
		StringBuffer buf = new StringBuffer();
		buf.append("<options ");
		buf.append(" kph=\"" + _metric + "\"");
		buf.append(" du=\"" + _depthUnit + "\"");
		buf.append(" sd=\"" + _shallowDepth + "\"");
		buf.append(" weight=\"" + _weight + "\"");
		buf.append(" type=\"" + _milatorType + "\"");
		buf.append(" tos=\"" + (_tosAccepted ? 1 : 0) + "\"");
		buf.append(" boolflags=\"" + _boolFlags + "\"");
		if (_geolocatorProvider != DEFAULT_GEOLOCATOR_PROVIDER) {
			buf.append(" " + GEO_LOCATOR_PROVIDER_TYPE_KEY + "=\"" + _geolocatorProvider + "\"");
		}
		if (_fuelUnit != DEFAULT_VOLUME_UNIT) {
			buf.append(" " + FUEL_UNIT_KEY + "=\"" + _fuelUnit + "\"");
		}
		// Compared with != on doubles, so any value not exactly equal to the default, even 1.2861
		// against 1.28611, is written.
		if (_cruisingSpeed != DEFAULT_CRUISING_SPEED) {
			buf.append(" " + CRUISING_SPEED_KEY + "=\"" + _cruisingSpeed + "\"");
		}
		if (_fuelConsumption != DEFAULT_FUEL_CONSUMPTION) {
			buf.append(" " + FUEL_CONSUMPTION_KEY + "=\"" + _fuelConsumption + "\"");
		}
		// These three flags, and uploadproxy and interval below, are always written as 0/1 or as
		// the number.
		buf.append(" negelev=\"" + (_handleNegativeElevVals ? 1 : 0) + "\"");
		buf.append(" statsexport=\"" + (_disableStatsExport ? 1 : 0) + "\"");
		buf.append(" showvert=\"" + (_showVertical ? 1 : 0) + "\"");
		if (_aisPort != DEFAULT_AIS_PORT) {
			buf.append(" " + AIS_PORT_KEY + "=\"" + _aisPort + "\"");
		}
		if (_aisLostThreshold != DEFAULT_AIS_LOST_THRESHOLD) {
			buf.append(" " + AIS_LOST_THRESHOLD_KEY + "=\"" + _aisLostThreshold + "\"");
		}
		if (_depthOffset != DEFAULT_DEPTH_OFFSET) {
			buf.append(" " + DEPTH_OFFSET_KEY + "=\"" + _depthOffset + "\"");
		}
		if (_shallowShadingDepth != DEFAULT_SHALLOW_SHADING_DEPTH) {
			buf.append(" " + SHALLOW_SHADING_DEPTH_KEY + "=\"" + _shallowShadingDepth + "\"");
		}
		if (_safetyShadingDepth != DEFAULT_SAFETY_SHADING_DEPTH) {
			buf.append(" " + SAFETY_SHADING_DEPTH_KEY + "=\"" + _safetyShadingDepth + "\"");
		}
		if (_deepShadingDepth != DEFAULT_DEEP_SHADING_DEPTH) {
			buf.append(" " + DEEP_SHADING_DEPTH_KEY + "=\"" + _deepShadingDepth + "\"");
		}
		if (_nmeaLinkType != DEFAULT_NMEA_LINK_TYPE) {
			buf.append(" " + NMEA_LINK_TYPE_KEY + "=\"" + _nmeaLinkType + "\"");
		}
		
		// Booleans whose default is false are written only when true. An absent attribute loads as
		// false, which gives the same result.
		if (_lifeLongSummary) {
			buf.append(" lifelong=\"" + (_lifeLongSummary ? 1 : 0) + "\"");
		}
		// Booleans whose default is true are written only when false, as 0.
		if (_digitalZoom != DEFAULT_DIGITAL_ZOOM_VALUE) {
			buf.append(" " + DIGITAL_ZOOM_KEY + "=\"" + (_digitalZoom ? 1 : 0) + "\"");
		}
		if (_voicePromptsEnabled != DEFAULT_VOICE_PROMPTS_ENABLED_VALUE) {
			buf.append(" " + VOICE_PROMPTS_KEY + "=\"" + (_voicePromptsEnabled ? 1 : 0) + "\"");			
		}
		if (_showLatLon) {
			buf.append(" " + SHOW_LAT_LON_KEY + "=\"" + (_showLatLon ? 1 : 0) + "\"");			
		}
		if (_backLitOnAllowed != DEFAULT_BACK_LIT_ON_OK) {
			buf.append(" " + BACK_LIT_ON_OK_KEY + "=\"" + (_backLitOnAllowed ? 1 : 0) + "\"");			
		}
		if (_courseUpDisabled) {
			buf.append(" " + COURSE_UP_DISABLED_KEY + "=\"" + (_courseUpDisabled ? 1 : 0) + "\"");			
		}
		if (_disableRealtimeTrackOverlay) {
			buf.append(" " + DISABLE_REALTIME_TRACK_OVERLAY_KEY + "=\"" + (_disableRealtimeTrackOverlay ? 1 : 0) + "\"");			
		}
		if (_bearingToCenter) {
			buf.append(" " + BEARING_TO_CENTER_KEY + "=\"" + (_bearingToCenter ? 1 : 0) + "\"");
		}
		
		buf.append(" uploadproxy=\"" + (_disableUploadProxy ? 1 : 0) + "\"");
		buf.append(" interval=\"" + _interval + "\"");
		
		if (_exportToFile) {
			buf.append(" exportfile=\"" + (_exportToFile ? 1 : 0) + "\"");
		}
		
		// sp and sv are written together, and only when sp differs from its false default.
		if (_useSizeParam != DEFAULT_USE_SIZE_PARAM) {
			buf.append(" sp=\"" + (_useSizeParam ? 1 : 0) + "\"");
			buf.append(" sv=\"" + _sizeValue + "\"");
		}
		if (_movementSensitivity != -1) {
			buf.append(" move=\"" + _movementSensitivity + "\"");
		}
		
		if (_coordinatesType != 0) {
			buf.append(" coords=\"" + _coordinatesType + "\"");
		}
		
		// Closes the start tag. The text values below go into CDATA child elements, so characters
		// such as < or & need no escaping.
		buf.append(" >");
		if (!_emailAddress.equals("")) {
			buf.append("<email><![CDATA[" + _emailAddress + "]]></email>");
		}
		if (_aisHostName != null && !(_aisHostName.equals(DEFAULT_AIS_HOST_NAME))) {
			buf.append("<" + AIS_HOST_KEY + "><![CDATA[" + _aisHostName + "]]></" + AIS_HOST_KEY + ">");			
		}
		// An empty or default key is left out. On load an absent tag becomes the default key, so
		// an empty key comes back as "basemap".
		if (_baseMapSourceKey != null && !(_baseMapSourceKey.equals(DEFAULT_BASEMAP_SOURCEKEY)) && !(_baseMapSourceKey.equals(""))) {
			buf.append("<" + BASEMAPKEY_TAG + "><![CDATA[" + _baseMapSourceKey + "]]></" + BASEMAPKEY_TAG + ">");			
		}
		buf.append("</options>");
		String str = buf.toString();
		// Write errors are caught and ignored, so the method never throws and callers cannot tell
		// whether the save succeeded.
		try {
			String optsFileUrl = getOptionsFileUrl();
			FileUtil.writeStringToFile(optsFileUrl, str);
		}
		 catch (Exception e) {
		}
	}
	
	/**
	 * Reads the options file and copies each attribute into its field. If FileUtil returns null
	 * for the file, every default stays. DOM getAttribute yields an empty string for an absent
	 * attribute, which is why each parse is preceded by an empty check.
	 */
	private void setPreferencesFromFile() {
		String optsFileUrl = getOptionsFileUrl();
		String xmlString = FileUtil.readStringFromFile(optsFileUrl);
		if (xmlString != null) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				InputStream inputStream = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
				Document document = builder.parse(inputStream);
				Element rootElement = document.getDocumentElement();
				// Merges adjacent text nodes under the root before the tag text is read.
				rootElement.normalize();
				Element elem = rootElement;
                String kph = elem.getAttribute("kph");
                String boolflags = elem.getAttribute("boolflags");
				String du = elem.getAttribute("du");
				String sd = elem.getAttribute("sd");
				String weight = elem.getAttribute("weight");
				String type = elem.getAttribute("type");
				String interval = elem.getAttribute("interval");
				String tosAccepted = elem.getAttribute("tos");
				String exportToFile = elem.getAttribute("exportfile");
				String useSizeParam = elem.getAttribute("sp");
				String sizeValue = elem.getAttribute("sv");
				String negelev = elem.getAttribute("negelev");
				String statsexport = elem.getAttribute("statsexport");
				String showvert = elem
						.getAttribute("showvert");
				String lifelong = elem
				.getAttribute("lifelong");
				String uploadproxy = elem
				.getAttribute("uploadproxy");
				String move = elem
				.getAttribute("move");
				String coords = elem
				.getAttribute("coords");
				String digitalzoom = elem
				.getAttribute(DIGITAL_ZOOM_KEY);
				String voiceprompts = elem
				.getAttribute(VOICE_PROMPTS_KEY);
				String courseupdisabled = elem
				.getAttribute(COURSE_UP_DISABLED_KEY);
				String disablerealtimetrackoverlay = elem
				.getAttribute(DISABLE_REALTIME_TRACK_OVERLAY_KEY);
				String showlatlon = elem
				.getAttribute(SHOW_LAT_LON_KEY);
				String backlitonallowed = elem
				.getAttribute(BACK_LIT_ON_OK_KEY);
				String bearingtocenter = elem
				.getAttribute(BEARING_TO_CENTER_KEY);
				String aisport = elem
				.getAttribute(AIS_PORT_KEY);
				String aisthreshold = elem
				.getAttribute(AIS_LOST_THRESHOLD_KEY);
				String nmealinktype = elem
				.getAttribute(NMEA_LINK_TYPE_KEY);
				String geolocprovidertype = elem
				.getAttribute(GEO_LOCATOR_PROVIDER_TYPE_KEY);
				String depthoffset = elem
				.getAttribute(DEPTH_OFFSET_KEY);
				String shallowshadingdepth = elem
				.getAttribute(SHALLOW_SHADING_DEPTH_KEY);
				String safetyshadingdepth = elem
				.getAttribute(SAFETY_SHADING_DEPTH_KEY);
				String deepshadingdepth = elem
				.getAttribute(DEEP_SHADING_DEPTH_KEY);
				String fuelunit = elem.getAttribute(FUEL_UNIT_KEY);
				String cruisingspeed = elem.getAttribute(CRUISING_SPEED_KEY);
				String fuelconsumption = elem.getAttribute(FUEL_CONSUMPTION_KEY);
				// tos is parsed with no inner try, and so are kph, weight and type below. A
				// missing or non-numeric value throws to the outer catch, and every field assigned
				// after that point keeps the value it had, so the assignment order decides what
				// survives.
				_tosAccepted = Integer.parseInt(tosAccepted, 10) > 0;
				// Optional numeric attributes each get their own try. A bad value keeps only that
				// field's previous value, and parsing continues with the next field.
				if (boolflags != null && !boolflags.equals("")) {
					try {
						int val = Integer.parseInt(boolflags, 10);
						_boolFlags = val;
					}
					catch (Exception e) {					
					}
				}
				if (aisport != null && !aisport.equals("")) {
					try {
						int val = Integer.parseInt(aisport, 10);
						_aisPort = val;
					}
					catch (Exception e) {					
					}
				}
				if (aisthreshold != null && !aisthreshold.equals("")) {
					try {
						double val = Double.parseDouble(aisthreshold);
						_aisLostThreshold = val;
					}
					catch (Exception e) {					
					}
				}
				if (depthoffset != null && !depthoffset.equals("")) {
					try {
						double val = Double.parseDouble(depthoffset);
						_depthOffset = val;
					}
					catch (Exception e) {					
					}
				}
				if (nmealinktype != null && !nmealinktype.equals("")) {
					try {
						int val = Integer.parseInt(nmealinktype);
						_nmeaLinkType = val;
					}
					catch (Exception e) {					
					}
				}
				if (kph != null && !kph.equals("")) {
					_metric = Integer.parseInt(kph, 10);
				}
				if (geolocprovidertype != null && !geolocprovidertype.equals("")) {
					try {
						int val = Integer.parseInt(geolocprovidertype, 10);
						_geolocatorProvider = val;
					}
					catch (Exception e) {					
					}
				}
				if (du != null && !du.equals("")) {
					try {
						int val = Integer.parseInt(du, 10);
						_depthUnit = val;
					}
					catch (Exception e1) {
					}
				}
				if (sd != null && !sd.equals("")) {
					try {
						double val = Double.parseDouble(sd);
						_shallowDepth = val;
					}
					catch (Exception e1) {
					}
				}
				if (shallowshadingdepth != null && !shallowshadingdepth.equals("")) {
					try {
						double val = Double.parseDouble(shallowshadingdepth);
						_shallowShadingDepth = val;
					}
					catch (Exception e1) {
					}
				}
				if (safetyshadingdepth != null && !safetyshadingdepth.equals("")) {
					try {
						double val = Double.parseDouble(safetyshadingdepth);
						_safetyShadingDepth = val;
					}
					catch (Exception e1) {
					}
				}
				if (deepshadingdepth != null && !deepshadingdepth.equals("")) {
					try {
						double val = Double.parseDouble(deepshadingdepth);
						_deepShadingDepth = val;
					}
					catch (Exception e1) {
					}
				}
				
				// weight and type are required. An empty weight makes parseDouble throw, which
				// ends the load here and skips every field below.
				_weight = Double.parseDouble(weight);
				_milatorType = Integer.parseInt(type, 10);
				if (interval != null && !interval.equals("")) {
					_interval = Short.parseShort(interval, 10);
				}
				if (exportToFile != null && !exportToFile.equals("")) {
					// Parsed as a short and tested with > 0, so "1" gives true and "0" gives
					// false.
					_exportToFile = Short.parseShort(exportToFile, 10) > 0;
				}
				
				if (negelev != null && !negelev.equals("")) {
					try {
						_handleNegativeElevVals = Integer
								.parseInt(negelev, 10) > 0;
					}
					catch (Exception e) {
						// Ignore parse exception and just keep the default value.
					}
				}
				
				if (statsexport != null && !statsexport.equals("")) {
					try {
						_disableStatsExport = Integer
								.parseInt(statsexport, 10) > 0;
					}
					catch (Exception e) {
						// Ignore parse exception and just keep the default value.
					}
				}
				
				if (showvert != null && !showvert.equals("")) {
					try {
						_showVertical = Integer
								.parseInt(showvert, 10) > 0;
					}
					catch (Exception e) {
						// Ignore parse exception and just keep the default value.
					}
				}
				
				if (lifelong != null && !lifelong.equals("")) {
					try {
						_lifeLongSummary = Integer
								.parseInt(lifelong, 10) > 0;
					}
					catch (Exception e) {
						// Ignore parse exception and just keep the default value.
					}
				}

				if (digitalzoom != null && !digitalzoom.equals("")) {
					try {
						_digitalZoom = Integer
								.parseInt(digitalzoom, 10) > 0;
					}
					catch (Exception e) {
						// Ignore parse exception and just keep the default value.
					}
				}
				
				if (voiceprompts != null && !voiceprompts.equals("")) {
					try {
						_voicePromptsEnabled = Integer
								.parseInt(voiceprompts, 10) > 0;
					}
					catch (Exception e) {
						// Ignore parse exception and just keep the default value.
					}
				}
				
				if (courseupdisabled != null && !courseupdisabled.equals("")) {
					try {
						_courseUpDisabled = Integer
								.parseInt(courseupdisabled, 10) > 0;
					}
					catch (Exception e) {
						// Ignore parse exception and just keep the default value.
					}
				}

				if (disablerealtimetrackoverlay != null && !disablerealtimetrackoverlay.equals("")) {
					try {
						_disableRealtimeTrackOverlay = Integer
								.parseInt(disablerealtimetrackoverlay, 10) > 0;
					}
					catch (Exception e) {
						// Ignore parse exception and just keep the default value.
					}
				}
				
				if (showlatlon != null && !showlatlon.equals("")) {
					try {
						_showLatLon = Integer
								.parseInt(showlatlon, 10) > 0;
					}
					catch (Exception e) {
						// Ignore parse exception and just keep the default value.
					}
				}
				
				if (backlitonallowed != null && !backlitonallowed.equals("")) {
					try {
						_backLitOnAllowed = Integer
								.parseInt(backlitonallowed, 10) > 0;
					}
					catch (Exception e) {
						// Ignore parse exception and just keep the default value.
					}
				}
				
				if (bearingtocenter != null && !bearingtocenter.equals("")) {
					try {
						_bearingToCenter = Integer
								.parseInt(bearingtocenter, 10) > 0;
					}
					catch (Exception e) {
						// Ignore parse exception and just keep the default value.
					}
				}

				if (uploadproxy != null && !uploadproxy.equals("")) {
					try {
						_disableUploadProxy = Integer
								.parseInt(uploadproxy, 10) > 0;
					}
					catch (Exception e) {
						// Ignore parse exception and just keep the default value.
					}
				}

				if (useSizeParam != null && !useSizeParam.equals("")) {
					try {
						_useSizeParam = Integer.parseInt(useSizeParam, 10) > 0;
					}
					catch (Exception e) {
					}
				}
				if (sizeValue != null && !sizeValue.equals("")) {
					try {
						int sz = Integer.parseInt(sizeValue, 10);
						_sizeValue = sz;
					}
					catch (Exception e) {
					}
				}
				
				if (move != null && !move.equals("")) {
					try {
						int val = Integer.parseInt(move, 10);
						_movementSensitivity = val;
					}
					catch (Exception e) {
					}
				}

				if (coords != null && !coords.equals("")) {
					try {
						int val = Integer.parseInt(coords, 10);
						_coordinatesType = val;
					}
					catch (Exception e) {
					}
				}
				if (fuelunit != null && !fuelunit.equals("")) {
					try {
						int val = Integer.parseInt(fuelunit, 10);
						_fuelUnit = val;
					}
					catch (Exception e) {
					}
				}
				if (cruisingspeed != null && !cruisingspeed.equals("")) {
					try {
						double val = Double.parseDouble(cruisingspeed);
						_cruisingSpeed = val;
					}
					catch (Exception e) {
					}
				}
				if (fuelconsumption != null && !fuelconsumption.equals("")) {
					try {
						double val = Double.parseDouble(fuelconsumption);
						_fuelConsumption = val;
					}
					catch (Exception e) {
					}
				}
				
				// getTextFieldOfATag returns null for an absent or empty tag, and each text field
				// then falls back to its default.
				_emailAddress = getTextFieldOfATag(rootElement, "email");
				if (_emailAddress == null) {
					_emailAddress = "";
				}

				_aisHostName = getTextFieldOfATag(rootElement, AIS_HOST_KEY);
				if (_aisHostName == null) {
					_aisHostName = DEFAULT_AIS_HOST_NAME;
				}

				_baseMapSourceKey = getTextFieldOfATag(rootElement, BASEMAPKEY_TAG);
				if (_baseMapSourceKey == null) {
					_baseMapSourceKey = DEFAULT_BASEMAP_SOURCEKEY;
				}

			}
			catch (Exception e1) {
			}
		}

	}

	/**
	 * Clamps an out-of-range stored value to 0 (km). For example, kph="7" in the file is kept in
	 * _metric but reported as 0, so formatting methods that call this never see an invalid unit.
	 */
	public int getMetric() {
		return ((_metric >= KM_UNIT) && (_metric < NUM_SUPPORTED_UNITS) ? _metric : DEFAULT_METRIC_UNIT); 
	}
	
	/**
	 * An out-of-range index is ignored and the previous unit is kept.
	 */
	public void setMetric(int ind) {
		if ((ind >= KM_UNIT) && (ind < NUM_SUPPORTED_UNITS)) {
			_metric = ind;
		}
	}
    
	public static boolean isValidMetricUnit(int ind) {
		return ((ind >= KM_UNIT) && (ind < NUM_SUPPORTED_UNITS)); 
	}
	
	/**
	 * Values outside 0..2 report the country-based default instead. getDepth and getDepthUnitName
	 * read _depthUnit directly and give empty text for such values.
	 */
	public int getDepthUnit() {
		return ((_depthUnit >= 0) && (_depthUnit < 3) ? _depthUnit : getDefaultDepthUnit()); 
	}
	
	public void setDepthUnit(int ind) {
		if ((ind >= 0) && (ind < 3)) {
			_depthUnit = ind;
		}
	}
	
	public double getWeight() {
		return _weight;
	}

	public void setWeight(double d) {
		_weight = d;
	}
	private int getMilaTorType() {
		return _milatorType;
	}
	
	private void setMilaTorType(int ind) {
		_milatorType = ind;
	}
	
	/**
	 * The empty result is reached only if getMetric returns something outside the three branches,
	 * which its clamping prevents.
	 */
	public String getDistanceUnits() {
	    String retVal = "";
	    int metric = getMetric();
        if (metric == KM_UNIT) {
            retVal = "km";
        }
        else if (MI_UNIT == metric) {
            retVal = "mi";
        }
        else if (NM_UNIT == metric) {
            retVal = "nmi";
        }
        return retVal;

	}
	
	/**
	 * Only km mode gets metres; mi and NM both report feet, matching getVertical.
	 */
	public String getVerticalUnits() {
	    int metric = getMetric();
	    if (metric == KM_UNIT) {
	        return "m";
	    }
	    return "ft";
	}

	/**
	 * Static, so callers can format for a unit other than the saved one. An unknown index gives an
	 * empty string.
	 */
	public static String getSpeedUnitsForMetric(int metric) {
		String retVal = "";
		if (metric == KM_UNIT) {
			retVal = "kph";
		}
		else if (MI_UNIT == metric) {
			retVal = "mph";
		}
		else if (NM_UNIT == metric) {
			retVal = "knots";
		}
		return retVal;
	}

	public String getSpeedUnits() {
		int metric = getMetric();
		return getSpeedUnitsForMetric(metric);
	}
	
	/**
	 * Returns the converted number as raw double text with no rounding.
	 */
	public String getDistance(double distInMetres) {
		String s = "";
	    int metric = getMetric();
	    if (metric == KM_UNIT) {
        	double distInKm = UnitUtil.metresToKm(distInMetres);
            s = "" + distInKm;
	    }
	    else if (MI_UNIT == metric) {
    		double distInMiles = UnitUtil.metresToMiles(distInMetres);
            s = "" + distInMiles;
	    }
	    else if (NM_UNIT == metric) {
    		double dist = UnitUtil.metresToNauticalMiles(distInMetres);
            s = "" + dist;
	    }
	    return s;
	}
	
	/**
	 * Switches to a small unit below 0.01 of the large one. In km mode that is under 10 m, so 5 m
	 * gives "5.00 m". In mi mode the cut is about 16.09 m and in NM mode 18.52 m, both shown in
	 * feet with two decimals. This reads _metric directly rather than through getMetric.
	 */
	public String getDistanceWithUnits(double distInMetres) {
		String str = "";
		if (_metric == KM_UNIT) {
			double inkm = UnitUtil.metresToKm(distInMetres);
			if (inkm < 0.01) {
				str = String.format(Locale.US, "%.2f", distInMetres) + " m";
			}
			else {
				str = inkm + " km";
			}
		}
		else if (MI_UNIT == _metric) {
			double inmi = UnitUtil.metresToMiles(distInMetres);
			if (inmi < 0.01) {
				double infeet = UnitUtil.metresToFeet(distInMetres);
				str = String.format(Locale.US, "%.2f", infeet) + " ft";
			}
			else {
				str = inmi + " mi";
			}
		}
		else if (NM_UNIT == _metric) {
			double inmi = UnitUtil.metresToNauticalMiles(distInMetres);
			if (inmi < 0.01) {
				double infeet = UnitUtil.metresToFeet(distInMetres);
				str = String.format(Locale.US, "%.2f", infeet) + " ft";
			}
			else {
				str = inmi + " nmi";
			}
		}
		return str;
	}

	
	public String getVertical(double verticalInMetres) {
		String s = "";
	    int metric = getMetric();
	    if (metric == KM_UNIT) {
	    	// Truncates toward zero to two decimals through a long cast. 12.349 becomes 1234
	    	// hundredths, so 12.34; -12.349 gives -12.34, and abs then yields 12.34. The feet
	    	// branch is not rounded.
	    	double vert2decPlaces = (long)(verticalInMetres * 100) / 100.00;
	        s = "" + Math.abs(vert2decPlaces);
	    }
	    else {
	    	double verticalInFeet = UnitUtil.metresToFeet(verticalInMetres);
	        s = "" + Math.abs(verticalInFeet);
	    }
	    return s;
	}
    /**
     * Gives raw double text of the converted speed. An unknown unit index yields an empty string.
     */
    public static String getSpeedAsTextForMetric(double speedInMetresPerSec, int metric) {
        String s = "";
        if (metric == KM_UNIT) {
            double speedInKph = UnitUtil.metrespersecondToKmperhour(speedInMetresPerSec);
            s = "" + speedInKph;
        }
        else if (MI_UNIT == metric) {
            double speedInMph = UnitUtil.metrespersecondTomilesperhour(speedInMetresPerSec);
            s = "" + speedInMph;
        }
        else if (NM_UNIT == metric) {
            double speed = UnitUtil.metrespersecondToKnots(speedInMetresPerSec);
            s = "" + speed;
        }
        return s;
    }
	
	public String getSpeed(double speedInMetresPerSec) {
        int metric = getMetric();
		return getSpeedAsTextForMetric(speedInMetresPerSec, metric);
	}

	/**
	 * Converts a value given in the unit's speed into metres per second, the reverse of
	 * getSpeedAsTextForMetric. An unknown index yields 0.0.
	 */
	public static double getSpeedInMetersPersecForMetric(double val, int metric) {
		double speed = 0.0;
		if (metric == KM_UNIT) {
			speed = UnitUtil.kphTometrespersecond(val);
		}
		else if (MI_UNIT == metric) {
			speed = UnitUtil.mphTometrespersecond(val);
		}
		else if (NM_UNIT == metric) {
			speed = UnitUtil.knotsTometrespersecond(val);
		}
		return speed;

	}
	public double getSpeedInMetersPersec(double val) {
        int metric = getMetric();
        return getSpeedInMetersPersecForMetric(val, metric);
	}

	/**
	 * Time per unit of distance: milliseconds per metre scaled by the unit length in metres (1000,
	 * 1609.344 or 1852). For example, 5000 m in 1,500,000 ms is 300 ms per metre, so 300,000 ms,
	 * five minutes, per km. Zero distance gives an interval of 0 instead of a division by zero.
	 */
	public String getPace(double distInMetres, long timeInMilliSec) {
		String s = "";
	    int metric = getMetric();
	    if (metric == KM_UNIT) {
	        long timeForOneKm = 0; 
	        if (distInMetres != 0) {
	            timeForOneKm = (long)((timeInMilliSec / distInMetres) * 1000);
	        }
	        s = DateTimeUtil.getTimeInterval(timeForOneKm) + " per km";
	    }
	    else if (MI_UNIT == metric) {
            long timeForOneMile = 0; 
            if (distInMetres != 0) {
                timeForOneMile = (long)((timeInMilliSec / distInMetres) * 1609.344);
            }
            s = DateTimeUtil.getTimeInterval(timeForOneMile) + " per mile";
	    }
	    else if (NM_UNIT == metric) {
            long timeForOneUnit = 0; 
            if (distInMetres != 0) {
                timeForOneUnit = (long)((timeInMilliSec / distInMetres) * 1852.0);
            }
            s = DateTimeUtil.getTimeInterval(timeForOneUnit) + " per NM";
	    }
	    return s;

	}
	
	/**
	 * Gives the same text as getAvgSpeed for the same arguments.
	 */
	public String getPaceAsSpeed(double distInMetres, long timeInMilliSec) {
	    return getAvgSpeed(distInMetres, timeInMilliSec);
	}
	
	/**
	 * Derives metres per second from distance over seconds, then converts to the chosen unit. For
	 * example, 1000 m in 200,000 ms is 5 m/s. Zero time leaves the speed at 0.
	 */
	public String getAvgSpeed(double distInMetres, long timeInMilliSec) {
		String s = "";
		double metersPerSec = 0.0;
		if (timeInMilliSec != 0) {
			double timeInSec = timeInMilliSec / 1000.0;
			metersPerSec = distInMetres / timeInSec;
		}
	    int metric = getMetric();
	    if (metric == KM_UNIT) {
	    	double speedInKph = UnitUtil.metrespersecondToKmperhour(metersPerSec);
	        s = "" + speedInKph;
	    }
	    else if (MI_UNIT == metric) {
	    	double speedInMph = UnitUtil.metrespersecondTomilesperhour(metersPerSec);
	        s = "" + speedInMph;
	    }
	    else if (NM_UNIT == metric) {
	    	double speed = UnitUtil.metrespersecondToKnots(metersPerSec);
	        s = "" + speed;
	    }
	    return s;
	}

	/**
	 * The stored weight counts as kilograms only in km mode. In mi or NM mode it is taken as
	 * pounds and converted, so a stored 70 means 70 lb there. The result is truncated to two
	 * decimals.
	 */
	public String getCaloriesBurned(double distInMetres, long timeInMilliSec) {
		double weightInKgs = getWeight();
		
		int metric = getMetric();
		boolean isMetric = (metric == KM_UNIT);
		if (!isMetric) {
			weightInKgs = UnitUtil.poundsToKg(weightInKgs);
		}

		int activityType = getMilaTorType();
		CalorieCalculator calc = CalorieCalculator.getInstance();
		double cals = calc.getCaloriesBurned(distInMetres, timeInMilliSec, weightInKgs, activityType);
		cals = (long)(cals * 100) / 100.00;
		return cals + " cal";
	}
		

	/**
	 * Returns the argument unchanged.
	 */
	public String getModifiedUrl(String orig) {
		return orig;
	}

	/**
	 * On the first success it caches the path: the external storage root plus "TrkExports/". If
	 * storage is missing or the directory cannot be created, it returns null without caching, so
	 * the next call tries again.
	 */
	private String getExportDirectory() {
		String s = null;
		if (_exportDirectory != null) {
			s = _exportDirectory;
		} else {
			boolean sdExists = getSdCardExists();
			if (sdExists) {
				_exportDirectory = Environment
						.getExternalStorageDirectory().getAbsolutePath();
				if (!_exportDirectory.endsWith("/")) {
					_exportDirectory = _exportDirectory + "/";
				}
				_exportDirectory += EXPORTED_TRACKS + "/";
				boolean createDir = FileUtil.createDirectory(_exportDirectory);
				if (!createDir) {
					_exportDirectory = null;
				}
				s = _exportDirectory;
			}
		}
		return s;

	}

	/**
	 * Turns a null export directory into an IOException, so callers get either a path or an
	 * exception.
	 */
	public String getExportDirectoryUrl() throws IOException {
    	String expDir =getExportDirectory();
    	if (expDir == null) {
    		throw new IOException("Error creating export directory.");
    	}
    	return expDir;
	}
    /**
     * Joins the export directory and the waypoint file name waypt.gpx.gz. The IOException is
     * propagated when no directory is available.
     */
    public String getWayPointExportFileUrl() throws IOException {
    	String expDir =getExportDirectoryUrl();
    	if (expDir == null) {
    		throw new IOException("Error creating export directory.");
    	}
    	if (!expDir.endsWith("/")) {
    		expDir = expDir + "/";
    	}
		String retVal = expDir;
		retVal += WAYPT_EXPORT_FILE;
    	return retVal;
    }
	public boolean getExportToFile() {
		return _exportToFile;
	}
	
	public void setExportToFile(boolean b) {
		_exportToFile = b;
	}
	
	public String getEmailAddress() {
		return _emailAddress;
	}
	
	public void setEmailAddress(String em) {
		_emailAddress = em;
	}

	/**
	 * Shares _movementSensitivity with getShowBaseMapType.
	 */
	public int getMoveSensitivity() {
		return _movementSensitivity;
	}
	
	public void setCoordinateType(int num) {
		_coordinatesType = num;
	}
	
	public int getCoordinateType() {
		return _coordinatesType;
	}
	
	/**
	 * Takes the first element with that tag anywhere below the root and returns the value of its
	 * first child; for CDATA content that is the stored text. An absent tag, or an element with no
	 * children, gives null.
	 */
	public static String getTextFieldOfATag(Element rootElement, String tag) {
		NodeList nodeList = rootElement.getElementsByTagName(tag);

		if (nodeList != null && nodeList.getLength() > 0) {
			Node tokenElement = nodeList.item(0);
			Node firstChild = tokenElement.getFirstChild();
			if (firstChild != null) {
				return firstChild.getNodeValue();
			}
		}
		return null;
	}

	/**
	 * Unknown coordinate types fall back to decimal formatting. The third argument to
	 * degreesToDegreesMinSec is true here and false in getLongitude.
	 */
	public String getLatitude(float latitude) {
		String str;
		int coordType = getCoordinateType();
		if (coordType == 0) {
			str = MathUtil.formatDouble(latitude);
		}
		else if (coordType == 1) {
			str = UnitUtil.degreesToDegreesMinSec(latitude, false, true);
		}
		else if (coordType == 2) {
			str = UnitUtil.degreesToDegreesMinSec(latitude, true, true);
		}
		else {
			str = MathUtil.formatDouble(latitude);
		}
		return str;
	}
	
	public String getLongitude(float longitude) {
		String str;
		int coordType = getCoordinateType();
		if (coordType == 0) {
			str = MathUtil.formatDouble(longitude);
		}
		else if (coordType == 1) {
			str = UnitUtil.degreesToDegreesMinSec(longitude, false, false);
		}
		else if (coordType == 2) {
			str = UnitUtil.degreesToDegreesMinSec(longitude, true, false);
		}
		else {
			str = MathUtil.formatDouble(longitude);
		}
		return str;
	}
	
	/**
	 * Empty unless vertical display is on and the altitude is a number. abs drops the sign before
	 * formatting.
	 */
	public String getAltitude(float altitude) {
		String str = "";
		if (getShowVertical()) {
			boolean nan = Float.isNaN(altitude);
			if (!nan) {
				str = getVertical(Math.abs(altitude)) + " " + getVerticalUnits();
			}
		}
		return str;
		
	}
	
	/**
	 * Builds "lat, lon" in the chosen coordinate form; the decimal form uses plain float text
	 * rather than MathUtil.formatDouble. When vertical display is on and the altitude is not NaN,
	 * it then appends the unsigned altitude with units.
	 */
	public String getLocationString(float latitude, float longitude, float altitude) {
		String str;
		int coordType = getCoordinateType();
		if (coordType == 0) {
			str = latitude + ", " + longitude;
		}
		else if (coordType == 1) {
			str = UnitUtil.degreesToDegreesMinSec(latitude, false, true) + ", " +
			UnitUtil.degreesToDegreesMinSec(longitude, false, false);
		}
		else if (coordType == 2) {
			str = UnitUtil.degreesToDegreesMinSec(latitude, true, true) + ", " +
			UnitUtil.degreesToDegreesMinSec(longitude, true, false);
		}
		else {
			str = latitude + ", " + longitude;
		}
		
		if (getShowVertical()) {
			boolean nan = Float.isNaN(altitude);
			if (!nan) {
				str = str + ", " + getVertical(Math.abs(altitude)) + " " + getVerticalUnits();
			}
		}
		return str;
	}
	
	/**
	 * Truncates to two decimals and adds a degree sign, so 123.456 gives "123.45°".
	 */
	public String getBearing(double course) {
		double cour2decPlaces = (long)(course * 100) / 100.00;
		String retVal = cour2decPlaces + "\u00B0";
		return retVal;
	}
		
	
	/**
	 * Text for navigation prompts. In km mode, distances above 400 m are given in kilometres as a
	 * double; otherwise in whole metres by truncation, so 350.9 gives "350 metres". In mi and NM
	 * modes the cut is 303 m, and shorter distances are given in whole feet.
	 */
	public String getDistanceWithUnitsForNav(float distInMetres) {
	    String s = "";
        int metric = getMetric();
	    if (metric == KM_UNIT) {
	    	if (distInMetres > 400) {
				double inkm = UnitUtil.metresToKm(distInMetres);
	            s = inkm + " kilo metres";
	    	}
	    	else {
	    		int truncatedDist = (int)distInMetres;
	    		s = truncatedDist + " metres";
	    	}
	    }
	    else if (MI_UNIT == metric) {
	    	if (distInMetres > 303) {
	    		double inmi = UnitUtil.metresToMiles(distInMetres);
	            s = inmi + " miles";
	    	}
	    	else {
	    		int inft = (int)UnitUtil.metresToFeet(distInMetres);
	            s = inft + " feet";
	    	}
	    }
	    else if (NM_UNIT == metric) {
	    	if (distInMetres > 303) {
	    		double inmi = UnitUtil.metresToNauticalMiles(distInMetres);
	            s = inmi + " nautical miles";
	    	}
	    	else {
	    		int inft = (int)UnitUtil.metresToFeet(distInMetres);
	            s = inft + " feet";
	    	}
	    }
	    return s;
	}
    
	/**
	 * Converts centimetres to metres and formats the result in the current depth unit.
	 */
	public String getTidalHeight(float hcm) {
		float distInMetres = UnitUtil.centimetresToMetres(hcm);
		return getDepth(distInMetres);
	}

	public String getTidalHeightUnits() {
		return getDepthUnitName();
	}

	public int getHalfSquareWidthForRectSearchInMetres() {
		return 50;
	}
	
	public boolean getVoicePromptsEnabled() {
		return _voicePromptsEnabled;
	}
	
	public void setVoicePromptsEnabled(boolean val) {
		_voicePromptsEnabled = val;
	}
	
	public float getAverageSpeedForInitETA() {
		return 2.5722f;
	}

	/**
	 * Stored in _movementSensitivity, so it is saved under the move attribute and also read back
	 * by getMoveSensitivity.
	 */
	public void setShowBaseMapType(int val) {
		_movementSensitivity = val;
	}
	
	public int getShowBaseMapType() {
		return _movementSensitivity;
	}
	
	/**
	 * Directory for map files: the base directory plus "mgldir/", always ending in a slash.
	 */
	public String getTopDirForMGLMapFiles() {
		String basedirUrl = getBaseDirUrl();
		if (!(basedirUrl.endsWith("/"))) {
			basedirUrl += "/";
		}
		String retVal = basedirUrl;
		retVal += MGL_TOPDIR_NAME + "/";
		return retVal;
	
	}

	/**
	 * Heights use the depth unit and the depth formatting.
	 */
	String getHeight(double distInMetres) {
		return getDepth(distInMetres);
	}
	

	String getHeightUnitName() {
		return getDepthUnitName();
	}

	public String getHeightWithUnit(double distInMetres) {
		String retval = getHeight(distInMetres) + " " + getHeightUnitName(); 
		return retval;
	}

	/**
	 * Returns the shared array itself; its entries follow the depth unit indices.
	 */
	public String[] getSupportedDepthUnits() {
		return _supportedDepthUnits;

	}

	public int getNumDepthUnits() {
		return 3;
	}

	/**
	 * Bounds-checked lookup in _supportedDepthUnits. Indices outside 0..2 give an empty string.
	 */
	String getDepthUnitName(int depthType) {
		String str = "";
		if ((depthType >= 0) && (depthType < getNumDepthUnits())) {
			str = _supportedDepthUnits[depthType];
		}
		return str;
	}
	

	/**
	 * Feet are returned as raw double text. Metres and fathoms get two decimals in the US locale,
	 * so the decimal point is always a dot. Any other unit value gives an empty string.
	 */
	public String getDepth(double distInMetres) {
		String s = "";
		if (_depthUnit == 0) {
			double val = UnitUtil.metresToFeet(distInMetres);
			s = "" + val;
		}
		else if (1 == _depthUnit) {
			s = String.format(Locale.US, "%.2f", distInMetres);
		}
		else if (2 == _depthUnit) {
			double val = UnitUtil.metresToFathom(distInMetres);
			s = String.format(Locale.US, "%.2f", val);
		}
		return s;
	}

	
	/**
	 * Short suffix for the current unit. For fathoms it is "ftm", not the "fathom" label in
	 * _supportedDepthUnits.
	 */
	String getDepthUnitName() {
		return (_depthUnit == 0 ? "ft" : (1 == _depthUnit ? "m" : (2 == _depthUnit ? "ftm" : "")));
	}

	public String getDepthWithUnit(double distInMetres) {
		String retval = getDepth(distInMetres) + " " + getDepthUnitName();
		return retval;
	}

	private String getPersMapStateFileUrl() {
		String basedirUrl = getBaseDirUrl();
		if (!(basedirUrl.endsWith("/"))) {
			basedirUrl += "/";
		}
		String retVal = basedirUrl;
		retVal += PERS_STATE_FILE_NAME + "/";
		return retVal;
	}

	/**
	 * Starts from the default state for the launch country, treating -1 as 0, then overlays
	 * whatever the saved file holds. If FileUtil returns null, the default state stays in place.
	 */
	private void loadPersistentStateFromFile() {
		int countryCode = AppType.getStartCountryWhenAppIsLaunched();
		if (countryCode == -1) {
			countryCode = 0;
		}
		_persMapState = PersistentMapState.DefaultPersistentMapStateForCountry(countryCode);
		String fileUrl = getPersMapStateFileUrl();
		String xmlString = FileUtil.readStringFromFile(fileUrl);
		if (xmlString != null) {
			_persMapState.parseFromString(xmlString);
		}
	}
	
	/**
	 * Serializes the state with toString and writes it. Errors are caught and ignored.
	 */
	public void savePersistentMapState() {
		if (_persMapState != null) {
			try {
				String str = _persMapState.toString();
				String fileUrl = getPersMapStateFileUrl();
				FileUtil.writeStringToFile(fileUrl, str);
			}
			catch (Exception e) {
			}
		}
	}
	public PersistentMapState getPersistentMapState() {
		return _persMapState;
	}

	/**
	 * Country code 0 selects feet (0); any other code, including -1, selects metres (1).
	 */
	private static int getDefaultDepthUnit() {
		int countryCode = AppType.getStartCountryWhenAppIsLaunched();
		return countryCode == 0 ? 0 : 1;		
	}
	
	/**
	 * Country code 0 selects nautical miles (2); any other code selects kilometres (0). It is
	 * called from a field initializer, so it runs when the instance is created.
	 */
	private static int getDefaultDistanceUnit() {
		int countryCode = AppType.getStartCountryWhenAppIsLaunched();
		return countryCode == 0 ? 2 : 0;		
	}
	
	private static float getDefaultShallowDepth() {
		return 5;
	}
	
	private double getShallowDepth() {
		return _shallowDepth;
	}
	
	private void setShallowDepth(double val) {
		_shallowDepth = val;
	}
	
	/**
	 * Joins the base directory and "rparams.db", adding a slash only when one is missing.
	 */
	public String getRatingParamsDbFileUrl() {
		String basedirUrl = getBaseDirUrl();
		if (!basedirUrl.endsWith("/")) {
			basedirUrl += "/";
		}
		String retVal = basedirUrl;
		retVal += "rparams.db";
		return retVal;
	}
	
	/**
	 * True only if every bit of the mask is set. With _boolFlags 3, mask 2 gives true; mask 6
	 * would also need bit 4.
	 */
	public boolean getBooleanFlag(int bitflag) {
		return ((_boolFlags & bitflag) == bitflag);
	}
	
	public boolean getLiteVerSplashScreenShown() {
		return (getBooleanFlag(USING_LITEVER_SPLASH_SCREEN));
	}
	
	/**
	 * Sets or clears the mask bits without touching the others. For example, clearing mask 1 in
	 * flags 3 gives 2.
	 */
	public void setBooleanFlag(boolean flag, int bitflag) {
		if (flag) {
			_boolFlags |= bitflag;
		}
		else {
			_boolFlags &= ~(bitflag);
		}
	}
	
	public void setLiteVerSplashScreenShown(boolean flag) {
		setBooleanFlag(flag, USING_LITEVER_SPLASH_SCREEN);
		
	}
	
	/**
	 * Disabling also restores the three shading depths to 3, 8 and 20, which savePreferences then
	 * leaves out because they match the defaults.
	 */
	public void setCustomDepthShadingEnabled(boolean enabled) {
		setBooleanFlag(enabled, CUSTOM_DEPTH_SHADING_ENABLED);
		if (!enabled) {
			resetShadingDepthDefaults();
		}
	}
	
	public boolean getCustomDepthShadingEnabled() {
		return getBooleanFlag(CUSTOM_DEPTH_SHADING_ENABLED);
	}
	
	/**
	 * Leaves every flag cleared; the setter call clears a bit that is already zero.
	 */
	void setDefaultBoolFlags() {
		_boolFlags = 0;
		setLiteVerSplashScreenShown(false);
	}
	
	/**
	 * -1 is the default and is not saved.
	 */
	public void setAisPort(int port) {
		_aisPort = port;		
	}
	
	public int getAisPort() {
		return _aisPort;
	}
	
	public void setAisHostName(String val) {
		_aisHostName = val;		
	}
	
	public String getAisHostName() {
		return _aisHostName;
	}
	
	/**
	 * The value is in minutes and is saved under al only when it differs from 5.0.
	 */
	public void setAisTargetLostThreshold(double valInMinutes) {
		_aisLostThreshold = valInMinutes;
	}
	
	public double getAisTargetLostThreshold() {
		return _aisLostThreshold;
	}
	
	public void setGeolocatorType(int val) {
		_geolocatorProvider = val;
	}
	
	public int getGeolocatorType() {
		return _geolocatorProvider;
	}
	
	public void setNmeaLinkType(int val) {
		_nmeaLinkType = val;
	}
	
	public int getNmeaLinkType() {
		return _nmeaLinkType;
	}
	
	/**
	 * Skips either part when it is NaN. When both are present it gives speed, units, a comma and
	 * the bearing, for example "<speed> knots, 45.0°" in NM mode.
	 */
	public String getWindText(double windSpeed, double windDirectionTrue) {
		String str = "";		
		boolean appendComma = false;
		if (!Double.isNaN(windSpeed)) {
			str = getSpeed(windSpeed) + " " + getSpeedUnits();
			appendComma = true;
		}
		if (!Double.isNaN(windDirectionTrue)) {
			if (appendComma) {
				str += ", ";
			}
			str += getBearing(windDirectionTrue);
		}
		return str;
	}
	
	// temperature in Celcius.
	public String getTemperatureWithUnit(double temp) {
		// Truncates to two decimals like getBearing, so 21.567 gives "21.56 °C".
		double tempWithNoDecimal = (long)(temp * 100) / 100.00;
    	String str = tempWithNoDecimal + " \u00B0C";
    	return str;
	}

	/**
	 * The value is in metres and is saved under do when it is non-zero.
	 */
	public void setDepthOffset(double valInMetres) {
		_depthOffset = valInMetres;
	}
	
	public double getDepthOffset() {
		return _depthOffset;
	}
	
	public String getBaseMapSourceKey() {
		return _baseMapSourceKey;
	}
	
	/**
	 * A null argument is ignored, so the key stays non-null.
	 */
	public void setBaseMapSourceKey(String val) {
		if (val != null) {
			_baseMapSourceKey = val;
		}
	}
	
	/**
	 * Used by the constructor and when custom shading is turned off.
	 */
	private void resetShadingDepthDefaults() {
		_shallowShadingDepth = DEFAULT_SHALLOW_SHADING_DEPTH;
		_safetyShadingDepth = DEFAULT_SAFETY_SHADING_DEPTH;
		_deepShadingDepth = DEFAULT_DEEP_SHADING_DEPTH;
	}
	
	public double getShallowShadingDepth() {
		return _shallowShadingDepth;
	}
	
	public void setShallowShadingDepth(double val) {
		_shallowShadingDepth = val;
	}
	
	public double getSafetyShadingDepth() {
		return _safetyShadingDepth;
	}
	
	public void setSafetyShadingDepth(double val) {
		_safetyShadingDepth = val;
	}

	public double getDeepShadingDepth() {
		return _deepShadingDepth;
	}
	
	public void setDeepShadingDepth(double val) {
		_deepShadingDepth = val;
	}

	/**
	 * Only 0 and 1 are accepted; any other value leaves the unit unchanged.
	 */
	public void setFuelUnit(int val) {
		if (val >= 0 && val < 2) {
			_fuelUnit = val;
		}
	}
	
	public int getFuelUnit() {
		return _fuelUnit;
	}

	public void setCruisingSpeed(double val) {
		_cruisingSpeed = val;
	}
	
	public double getCruisingSpeed() {
		return _cruisingSpeed;
	}
	
	public void setFuelConsumption(double val) {
		_fuelConsumption = val;
	}
	
	public double getFuelConsumption() {
		return _fuelConsumption;
	}

	/**
	 * With unit 0 the value is converted with gallonToLiters before it is formatted to two
	 * decimals; with unit 1 it is formatted as given.
	 */
	public String getFuelVolumeAsText(double val) {
		double d = val;
		if (_fuelUnit == 0) {
			d = UnitUtil.gallonToLiters(val);
		}
		String str = String.format(Locale.US, "%.2f", d);
		return str;
	}
	
	/**
	 * Appends the unit name that UnitUtil gives for the current fuel unit.
	 */
	public String getFuelVolumeWithUnits(double val) {
		String str = getFuelVolumeAsText(val) + " " + UnitUtil.getFuelUnitAsText(_fuelUnit);
		return str;
	}

}
