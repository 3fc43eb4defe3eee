/*
 * Builds the request URLs, query parameter lists and signatures that the app sends to its map and
 * marine-data server, and holds the country tables those requests index into. Each request follows
 * the same path: a Vector of Pair(key, value) is filled, a signature is usually computed over it
 * with getSignature and appended as "sig", and UrlUtil.buildUrl joins host, path and pairs. All
 * state is static, including the device id that getInstance refreshes on every call and the base
 * host that setBaseDomain replaces. The country code integers are indexes into three parallel
 * arrays, so any change must keep those arrays, the *_CODE constants and NUM_COUNTRY_CODES in
 * step.
 */
package milator.storage;

import android.content.Context;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import milator.util.ByteUtilities;
import milator.util.FileUtil;
import milator.util.Pair;
import milator.util.UrlUtil;

/**
 * All fields that requests depend on are static, so every instance shares the same host and device
 * id.
 */
public class RestUrls {
    /**
     * Created lazily by getInstance; the constructor stays public, so other instances can exist
     * and still share the static state.
     */
    private static RestUrls _singleton = null;
    /**
     * Copied from DeviceContext on each getInstance call and read by every parameter builder.
     * Concatenating it with "" turns a missing id into the text null, and that text is then sent
     * and signed.
     */
    private static String _deviceId = null;
    /**
     * Repeated once per licence key in the request builders, so a request may carry several "k"
     * pairs.
     */
    private static String KEY_KEY = "k";
    private static String DEVICEID_KEY = "i";
    /**
     * Reassigned by setBaseDomain, so it is not final; every URL built after that call uses the
     * new host.
     */
    private static String BASE_DOMAIN_HOST = "www.marinemaps.example";
    private static String BASE_DOMAIN_HOST_FOR_APPWORLD = "www.marinemaps.example";
    private static String VERIFY_KEY_REST_PATH  =
        "/stores/get_maps_status/";
    private static String VERSION_KEY = "v";
    private static String PLATFORM_TYPE_KEY = "p";
        private static String PLATFORM_TYPE_VALUE = "android";
    private static String SOFTWARE_TYPE_KEY = "t";
    private static String CHECK_VERSION_REST_PATH = "/main/software/";
    private static String MAP_PARTS_RESTPATH = "/stores/get_new_map_file_marine/";
    private static String FILENAME_KEY = "f";
    private static String RESORTID_KEY = "r";
    private static String RAND_KEY = "rand";
    private static String APP_TYPE_KEY = "app";
    private static String APP_TYPE_VALUE = "marine";
    private static String SIZE_KEY = "s";
    private static String SUPER_PART_KEY = "p";
    private static String NEXT_STREAMING_PART_KEY = "n";
    /**
     * Sent as ver=1 with map file requests only.
     */
    private static String SERVER_API_KEY = "ver";
    private static String SERVER_API_KEY_VALUE = "1";
    private static String PACKAGE_NAME_KEY = "package";
    private static String REST_PATH_UPLOAD_TRACKS = "/stores/upload_tracks_nautical";
    /**
     * Indexed by country code in getResortListHttpUrl. Only USA, Canada and New Zealand (codes 0
     * to 2) have entries; every other code falls back to entry 0.
     */
    private static final String[] _featuredByCountryHttp =
        new String[] {
                    "maps.t", "ca_maps.t", "nz_maps.t" // keep ordered to country codes
                   };
    /**
     * Display names indexed by the *_CODE constants below. This array, _serverSideCountryNames and
     * _twoLetterCodes must keep the same length and order, which is NUM_COUNTRY_CODES.
     */
    public static final String[] _countryNames =
        new String[] {
                      "USA", "Canada", "New Zealand", "United Kingdom", "Netherlands", "Belgium", "Iceland",
                      "Germany", "Caribbean", "South Africa", "Oman", "Croatia", "Estonia",
                      "Argentina", "Malta", "Spain", "Portugal", "Brazil", "Latvia", "Austria", "Denmark", "Europe Rivers(Inland)",
                      "Finland", "Norway", "Sweden", "Ukraine(Black Sea)", "Australia", "Russia", "Persian / Arabian Gulf & Red Sea", "Malaysia / South China Sea",
                      "Malta, Cyprus, Crete and South Mediterranean", "Seychelles / Mauritius",
                      "Maldives/Sri Lanka", "Falklands Islands", "Fiji/Vanuatu", "Scotia Sea", "Greenland", "Faroe Islands", "France", "Italy", "Greece", "Turkey"
                     };

    /**
     * Three-letter codes the server uses, parallel to _countryNames. They also form catalog and
     * interval file names once lower-cased, so "SWE" becomes "swecatalog.zip".
     */
    public static final String[] _serverSideCountryNames =
        new String[] {
                      "USA", "CAN", "NZL", "GBR", "NLD", "BEL", "ISL", "DEU", "CBN", "ZAF", "OMN", "HRV", "EST",
                      "ARG", "MLT", "ESP", "PRT", "BRA", "LVA", "AUT", "DNK", "IEU", "FIN", "NOR", "SWE", "UKR", "AUS", "RUS", "SAU", "IDN", "XMD", "MUS", "LKD", "FLK", "FJI", "XSE", "GRL", "FRO", "FRA", "ITA", "GRC", "TUR"
                     };
    /**
     * Two-letter codes parallel to the arrays above. Lower-cased plus "marine", they form
     * subscription names, and lower-cased alone they form tile paths.
     */
    public static final String[] _twoLetterCodes =
        new String[] {
                      "US", "CA", "NZ", "GB", "NL", "BE", "IS", "DE", "CB", "ZA", "OM", "HR", "EE",
                      "AR", "MT", "ES", "PT", "BR", "LV", "AT", "DK", "II", "FI", "NO", "SE", "UA", "AU", "RU", "SA", "ID", "XM", "MU", "LK", "FK", "FJ", "XS", "GL", "FO", "FR", "IT", "GR", "TR"
                     };
    /**
     * Each code is the index of its country in the three parallel arrays, so USA_CODE 0 selects
     * "USA", "USA" and "US".
     */
    public static final int USA_CODE = 0;
    public static final int CANADA_CODE = 1;
    public static final int NZL_CODE = 2;
    public static final int GBR_CODE = 3;
    public static final int NLD_CODE = 4;
    public static final int BEL_CODE = 5;
    public static final int ISL_CODE = 6;
    public static final int DEU_CODE = 7;
    public static final int CBN_CODE = 8;
    public static final int ZAF_CODE = 9;
    public static final int OMN_CODE = 10;
    public static final int HRV_CODE = 11;
    public static final int EST_CODE = 12;
    public static final int ARG_CODE = 13;
    public static final int MLT_CODE = 14;
    public static final int ESP_CODE = 15;
    public static final int PRT_CODE = 16;
    public static final int BRA_CODE = 17;
    public static final int LVA_CODE = 18;
    public static final int AUT_CODE = 19;
    public static final int DNK_CODE = 20;
    public static final int IEU_CODE = 21; // Europe Rivers (Inland rivers)
    public static final int FIN_CODE = 22;
    public static final int NOR_CODE = 23;
    public static final int SWE_CODE = 24;
    public static final int UKR_CODE = 25;
    public static final int AUS_CODE = 26;
    public static final int RUS_CODE = 27;
    public static final int SAU_CODE = 28;
    public static final int IDN_CODE = 29;
    public static final int XMD_CODE = 30;
    public static final int MUS_CODE = 31;
    public static final int LKD_CODE = 32;
    public static final int FLK_CODE = 33;
    public static final int FJI_CODE = 34;
    public static final int XSE_CODE = 35;
    public static final int GRL_CODE = 36;
    public static final int FRO_CODE = 37;
    public static final int FRA_CODE = 38;
    public static final int ITA_CODE = 39;
    public static final int GRC_CODE = 40;
    public static final int TUR_CODE = 41;
    /**
     * Outside the valid range; the lookup methods turn any such value into the entry for index 0.
     */
    public static final int UNKNOWN_CODE = -1;
    /**
     * Equals the length of each parallel array (42). isValidCountryCode tests against it, so a new
     * country needs this bumped along with all three arrays.
     */
    public static final int NUM_COUNTRY_CODES = 42; // includes the USA


    /**
     * Region lists returned by getStates. Entry 0 is the prompt shown before a choice and entry 1
     * covers the whole country, so a real choice starts at index 1.
     */
    private static final String[] NOR_STATES = {
        "<pick Region>",
        "All Norway"
    };
    private static final String[] FIN_STATES = {
        "<pick Region>",
        "All Finland"
    };

    private static final String[] IEU_STATES = {
        "<pick Region>",
        "All Europe"
    };

    private static final String[] DNK_STATES = {
        "<pick Region>",
        "All Denmark"
    };

    private static final String[] AUT_STATES = {
        "<pick Region>",
        "All Austria"
    };

    private static final String[] LVA_STATES = {
        "<pick Region>",
        "All Latvia"
    };

    private static final String[] BRA_STATES = {
        "<pick Region>",
        "All Brazil"
    };

    private static final String[] PRT_STATES = {
        "<pick Region>",
        "All Portugal"
    };

    private static final String[] ESP_STATES = {
        "<pick Region>",
        "All Spain"
    };

    private static final String[] MLT_STATES = {
        "<pick Region>",
        "All Malta"
    };

    private static final String[] ARG_STATES = {
        "<pick Region>",
        "All Argentina"
    };

    private static final String[] EST_STATES = {
        "<pick Region>",
        "All Estonia"
    };


    private static final String[] OMN_STATES = {
        "<pick Region>",
        "All Oman"
    };

    private static final String[] HRV_STATES = {
        "<pick Region>",
        "All Croatia"
    };

    private static final String[] ZAF_STATES = {
        "<pick Region>",
        "All South Africa"
    };

    private static final String[] CBN_STATES = {
        "<pick Region>",
        "All Caribbean"
    };


    private static final String[] DEU_STATES = {
        "<pick Region>",
        "All Germany"
    };
    private static final String[] ISL_STATES = {
        "<pick Region>",
        "All Iceland"
    };

    private static final String[] BEL_STATES = {
        "<pick Region>",
        "All Belgium"
    };
    private static final String[] NLD_STATES = {
        "<pick Region>",
        "All Netherlands"
    };

    /**
     * The only non-USA list with named sub-regions; the index a user picks refers to this order.
     */
    private static final String[] GBR_STATES = {
        "<pick Region>",
	"BRISTOL CHANNEL & SOUTH IRELAND",
	"ENGLAND S COAST & SCILLIES",
	"IRELAND W C-KENMARE R-FORELAND",
	"IRISH SEA",
	"N&E SCOTLAND-LEWIS-FORTH-N ISLES",
	"NORTH SEA-FORTH-THAMES ENTRANCE",
	"SCOTLAND KINTYRE-LOCH BROOM",
	"THAMES-MEDWAY & APPROACHES",
	"OTHERS"
    };
	
    private static final String[] CANADA_STATES = {
        "<pick Region>",
        "All Canada"
    };

    private static final String[] NEW_ZEALAND_STATES = {
        "<pick Region>",
        "All New Zealand"
    };

    /**
     * Returned for USA_CODE. Entry 0 is the prompt, and the entries follow the text as written,
     * since callers may match on these exact strings.
     */
    private static final String[] STATE_NAMES_ARRAY = {
        "<pick state>",
        "Alabama",
        "Alaska",
        "California",
	"Connecticut",
	"Delaware",
        "Florida",
	"Georgia",
	"Hawaii",
        "Idaho",
        "Illinois",
	"Indiana",
        "Louisiana",
        "Maine",
        "Maine",
	"Maryland",
	"Massachusetts",
	"Michigan",
        "Mississippi",
	"Nevada",
        "New Hampshire",
        "New Jersey",
	"New York",
        "North Carolina",
	"Ohio",
        "Oregon",
        "Pacific Ocean",
	"Pennsylvania",
        "Puerto Rico",
	"Rhode Island",
        "South Carolina",
        "Texas",
        "Vermont",
        "Virgnia",
        "Washington",
	"Wisconsin"
    };
    /**
     * Catalog archive names per country, all shaped as three-letter code plus "catalog.zip";
     * getRncCatalogHttpUrl chooses among them.
     */
    private static final String NZL_CATALOG_ZIPFILE = "nzlcatalog.zip";
    private static final String USA_CATALOG_ZIPFILE = "usacatalog.zip";
    private static final String CAN_CATALOG_ZIPFILE = "cancatalog.zip";
    private static final String GBR_CATALOG_ZIPFILE = "gbrcatalog.zip";
    private static final String NLD_CATALOG_ZIPFILE = "nldcatalog.zip";
    private static final String BEL_CATALOG_ZIPFILE = "belcatalog.zip";
    private static final String ISL_CATALOG_ZIPFILE = "islcatalog.zip";
    private static final String DEU_CATALOG_ZIPFILE = "deucatalog.zip";
    private static final String CBN_CATALOG_ZIPFILE = "cbncatalog.zip";
    private static final String ZAF_CATALOG_ZIPFILE = "zafcatalog.zip";
    private static final String OMN_CATALOG_ZIPFILE = "omncatalog.zip";
    private static final String HRV_CATALOG_ZIPFILE = "hrvcatalog.zip";
    private static final String EST_CATALOG_ZIPFILE = "estcatalog.zip";
    private static final String ARG_CATALOG_ZIPFILE = "argcatalog.zip";
    private static final String MLT_CATALOG_ZIPFILE = "mltcatalog.zip";
    private static final String ESP_CATALOG_ZIPFILE = "espcatalog.zip";
    private static final String PRT_CATALOG_ZIPFILE = "prtcatalog.zip";
    private static final String BRA_CATALOG_ZIPFILE = "bracatalog.zip";
    private static final String LVA_CATALOG_ZIPFILE = "lvacatalog.zip";
    private static final String AUT_CATALOG_ZIPFILE = "autcatalog.zip";
    private static final String DNK_CATALOG_ZIPFILE = "dnkcatalog.zip";
    private static final String IEU_CATALOG_ZIPFILE = "ieucatalog.zip";
    private static final String FIN_CATALOG_ZIPFILE = "fincatalog.zip";
    private static final String NOR_CATALOG_ZIPFILE = "norcatalog.zip";
    /**
     * Station catalog archives served as static files. Only the countries listed in the tide and
     * current catalog methods have one.
     */
    private static final String USA_TIDAL_CURRENTS_CATALOG_FILE = "usacurrstns.zip";
    private static final String USA_HIGHLOW_TIDE_STATION_CATALOG_FILE = "usatidestns.zip";
    private static final String USA_CURRENT_STATION_FILE = "usaactistns.zip";
    private static final String NZL_HIGHLOW_TIDE_STATION_CATALOG_FILE = "nzltidestns.zip";
    private static final String CAN_TIDAL_CURRENTS_CATALOG_FILE = "cancurrstns.zip";
    private static final String CAN_HIGHLOW_TIDE_STATION_CATALOG_FILE = "cantidestns.zip";
    private static final String AUS_HIGHLOW_TIDE_STATION_CATALOG_FILE = "austidestns.zip";
    private static final String GBR_HIGHLOW_TIDE_STATION_CATALOG_FILE = "gbrtidestns.zip";
    private static final String NOR_HIGHLOW_TIDE_STATION_CATALOG_FILE = "nortidestns.zip";
    private static final String DEU_HIGHLOW_TIDE_STATION_CATALOG_FILE = "deutidestns.zip";
    private static final String NLD_HIGHLOW_TIDE_STATION_CATALOG_FILE = "nldtidestns.zip";
    /**
     * Parameter keys for upgrade and station requests. The *_OUR variants are the lower-case names
     * used with this server's station path, while the mixed-case ones are used only by
     * getCurrentStationUrlOrig.
     */
    private static final String PACKAGE_NAME_CLIENT_KEY = "packcli";
    private static final String STORE_NAME_KEY = "store";
    private static final String STATIONID_KEY = "stationId";
    private static final String STATION_TYPE_KEY = "stationinfo";
    private static final String STATIONID_KEY_OUR = "stationid";
    private static final String BEGINDATE_KEY = "beginDate";
    private static final String BEGINDATE_KEY_OUR = "begindate";
    private static final String ENDDATE_KEY = "endDate";
    private static final String ENDDATE_KEY_OUR = "enddate";
    private static final String FORMAT_KEY = "format";
    private static final String XML_VALUE = "xml";
    private static final String SUBMIT_KEY = "Submit";
    private static final String EQUIVALENT_QUADS_RESTPATH =
        "/stores/get_dsns_for_migration/";
    private static final String SIGNATURE_KEY = "sig";
    private static final String RENDER_KEY = "render";
    private static final String LOCALE_KEY = "lang";
    private static final String ORDERS_KEY = "orders";
    // the shared secret for request signatures is CONST1 + CONST2
    private static final String CONST1 = "SIGNING_SECRET_PART1";
    private static final String CONST2 = "SIGNING_SECRET_PART2";
    /**
     * Public and not used anywhere in this class.
     */
    public static final String MY_SECRET_KEY = "YOUR_SECRET_KEY";
    public static final String COUNTRY_CODE_KEY = "country";
    /**
     * Its literal "intelligent" is sent with value 1 in search and catalog requests.
     */
    private static final String DERIVE_COUNTRY_KEY = "intelligent";
    private static final String TOP_LEFT_LATITUDE_KEY = "tllat";
    private static final String TOP_LEFT_LONGITUDE_KEY = "tllon";
    private static final String BOTTOM_RIGHT_LATITUDE_KEY = "brlat";
    private static final String BOTTOM_RIGHT_LONGITUDE_KEY = "brlon";
    private static final String ZOOM_KEY = "zoom";


    /**
     * Values for the "stationinfo" parameter; getStationDataHttpUrlParameters also tests for the
     * active-current value to decide whether to send dates.
     */
    private static final String STATION_TYPE_VALUE_TIDAL_CURRENT =
        "currentsprediction";
    private static final String STATION_TYPE_VALUE_HIGH_LOW_TIDE =
        "tideprediction";
    private static final String STATION_TYPE_VALUE_ACTIVE_CURRENT =
        "currentsactivestation";
    private static final String RENDER_VALUE = "vector";

    private static final String SEND_STATS_RESTPATH =
        "/main/update_event/";
    private static final String UPGRADE_TO_PAID_RESTPATH =
        "/main/upgrade_from_trial/";

    /**
     * Sent as inapp=1 on map file and station requests no matter what inAppCapable holds.
     */
    private static final String IN_APP_VALUE = "1";
    private static final String IN_APP_KEY = "inapp";
    private static final String TOKENURLS_KEY = "tokenurls";

    public RestUrls() {
    }
    /**
     * Must be called before any URL builder runs, because that is where _deviceId is loaded.
     */
    public static RestUrls getInstance() {
        if (_singleton == null) {
            _singleton = new RestUrls();
        }
        // read each time: an early caller may come before the app has prepared its DeviceContext
        _deviceId = DeviceContext.getDeviceId();
        return _singleton;
    }

    /**
     * Builds the signed licence-key check request. Pairs: k, i, app, rand, package and lang when
     * the locale has a language. getSignature sorts this vector in place, so the finished query
     * lists the pairs by key with sig added last.
     */
    public String getKeyVerifyHttpUrl(String key, String pkgName) {
        Vector params = new Vector();
        params.addElement(new Pair(KEY_KEY, key));
        String pin = "" + _deviceId;
        params.addElement(new Pair(DEVICEID_KEY, pin));
        params.addElement(new Pair(APP_TYPE_KEY, APP_TYPE_VALUE));
        // The current time in milliseconds makes every URL differ, so a cached reply is not
        // reused; the value is also part of what is signed.
        String randElem = "" + System.currentTimeMillis();
        params.addElement(new Pair(RAND_KEY, randElem));
        params.addElement(new Pair(PACKAGE_NAME_KEY, pkgName));
        addLocaleParam(params);
        String sig;
        try {
            // On a signing failure the exception text becomes the sig value and the URL is still
            // built.
            sig = RestUrls.getSignature(CONST1 + CONST2, params);
        } catch (Exception ign) {
            sig = "Signing error " + ign.toString();
        }
        params.addElement(new Pair(SIGNATURE_KEY, sig));

        String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST,
                                      -1,
                                      VERIFY_KEY_REST_PATH,
                                      params);
        // buildUrl has already returned a String, so the vector can be emptied here without
        // affecting the result.
        params.removeAllElements();
        return url;
    }
    /**
     * Unsigned version check request: v, p, t and rand.
     */
    public String getUpdateCheckUrl(String currVersion) {
        // must match http://<baseDomain>/main/software/?v=<current version>&p=<platformType>&t=<appType>&rand=<random>
        Vector params = new Vector();
        params.addElement(new Pair(VERSION_KEY, currVersion));
        params.addElement(new Pair(PLATFORM_TYPE_KEY, PLATFORM_TYPE_VALUE));
        params.addElement(new Pair(SOFTWARE_TYPE_KEY, APP_TYPE_VALUE));
        String randElem = "" + System.currentTimeMillis();
        params.addElement(new Pair(RAND_KEY, randElem));
        String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1,
                                      CHECK_VERSION_REST_PATH,
                                      params);
        params.removeAllElements();
        return url;
    }

    /**
     * A code is valid only from 0 to 41; for example 42 or -1 returns false.
     */
    public static boolean isValidCountryCode(int countryCode) {
        return (countryCode >= 0 && countryCode < NUM_COUNTRY_CODES);
    }

    /**
     * Plain string URL to a static page, not built through UrlUtil. Codes 0 to 2 select their own
     * page; every other code, including valid ones such as GBR_CODE 3, gets the page of entry 0.
     */
    public String getResortListHttpUrl(int countryCode) {
        if (countryCode >= 0 && countryCode < _featuredByCountryHttp.length) {
            return "http://" + BASE_DOMAIN_HOST + "/static_html/" +
                   _featuredByCountryHttp[countryCode] +
                   "?" + RAND_KEY + "=" + System.currentTimeMillis();
        } else {

            return "http://" + BASE_DOMAIN_HOST + "/static_html/" +
                   _featuredByCountryHttp[0] +
                   "?" + RAND_KEY + "=" + System.currentTimeMillis();
        }
    }

    /**
     * Out-of-range codes fall back to "USA" rather than failing.
     */
    public String getCountryName(int countryCode) {
        if (countryCode >= 0 && countryCode < _countryNames.length) {
            return _countryNames[countryCode];
        } else {
            return _countryNames[0];
        }
    }

    /**
     * Out-of-range codes return "USA", so files derived from this name fall back to the USA ones.
     */
    public String getServerSideCountryName(int countryCode) {
        if (countryCode >= 0 && countryCode < _serverSideCountryNames.length) {
            return _serverSideCountryNames[countryCode];
        } else {
            return _serverSideCountryNames[0];
        }
    }

    /**
     * The bound checks the three-letter array, which is the same length as _twoLetterCodes; an
     * out-of-range code returns "US".
     */
    public String getServerSideTwoLetterCode(int countryCode) {
        if (countryCode >= 0 && countryCode < _serverSideCountryNames.length) {
            return _twoLetterCodes[countryCode];
        } else {
            return _twoLetterCodes[0];
        }
    }

    /**
     * Lower-cases the two-letter code and appends "marine"; CANADA_CODE 1 gives "CA" and then
     * "camarine". Invalid codes give "unknown" rather than the USA fallback used by the other
     * lookups.
     */
    public String getServerSideSubscriptionName(int countryCode) {
        String subscriptionName;

        if (countryCode >= 0 && countryCode < _serverSideCountryNames.length) {
            String twoCCCode = _twoLetterCodes[countryCode];
            String twocc = twoCCCode.toLowerCase(Locale.ENGLISH);
            subscriptionName = twocc + "marine";
        } else {
            subscriptionName = "unknown";
        }
        return subscriptionName;
    }

    /**
     * Inverse of getServerSideSubscriptionName by linear search: "camarine" returns 1. The match
     * is case-sensitive and exact, so "CAmarine", "unknown" or null return -1.
     */
    public int getCountryCodeFromServerSideSubscriptionName(String subscriptionName) {
        int len = _twoLetterCodes.length;
        int code = -1;

        for (int i = 0; i < len; i++) {
            String twocc = _twoLetterCodes[i].toLowerCase(Locale.ENGLISH);
            String serverCode = twocc + "marine";
            if (serverCode.equals(subscriptionName)) {
                return i;
            }
        }

        return code;
    }

    /**
     * Linear search over the three-letter codes; "DEU" returns 7. A null or unmatched name returns
     * -1, and the match is case-sensitive.
     */
    public int getCountryCodeFromServerSideCountryName(String countryName) {
        int len = _serverSideCountryNames.length;
        int code = -1;

        for (int i = 0; i < len; i++) {
            String serverCode = _serverSideCountryNames[i];
            if (serverCode.equals(countryName)) {
                return i;
            }
        }

        return code;
    }


    /**
     * Skips null and "" values, so an empty value leaves the request and its signature without
     * that key at all.
     */
    static void addParameterIfNotEmpty(Vector params,
                                        String key, String value) {
        if (value != null && !value.equals("")) {
            params.addElement(new Pair(key, value));
        }
    }

    /**
     * Adds lang with the default locale's language code. Any exception is swallowed and the
     * request simply goes out without lang.
     */
    private final static void addLocaleParam(Vector params) {
        try {
            String localeString =  Locale.getDefault().getLanguage();

            addParameterIfNotEmpty(params, LOCALE_KEY, localeString);
        } catch (Exception ign) {}
    }

    /**
     * Builds the signed parameter set for a file download from the map parts path. The order is
     * keys, i, f, r, lang, optional s, p and n, then ver, rand, app, inapp, optional tokenurls,
     * render, package and orders, and finally sig over all of them. inAppCapable is not read. The
     * signing sort reorders the returned vector by key.
     */
    public Vector getFileHttpUrlParameters(String mapKey, Vector keyV,
                                     String fileName,
                                     boolean sizeParam, int fileSize,
                                     String superPart,
                                     String nextStreamingPart,
                                     String packageName, String ordersStr,
                                     boolean inAppCapable,
                                     boolean tokenbasedurls
                                     ) {
        Vector params = new Vector();
        // One k pair per key in keyV, in vector order; the signing sort later orders equal keys by
        // value.
        if (keyV != null) {
            Enumeration iter = keyV.elements();
            while (iter.hasMoreElements()) {
                String key = (String) (iter.nextElement());
                params.addElement(new Pair(KEY_KEY, key));
            }
        }
        String pin = "" + _deviceId;
        params.addElement(new Pair(DEVICEID_KEY, pin));
        params.addElement(new Pair(FILENAME_KEY, fileName));
        params.addElement(new Pair(RESORTID_KEY, mapKey));
        addLocaleParam(params);
        // The size is sent only when sizeParam is true; fileSize 0 then still gives s=0.
        if (sizeParam) {
            String sz = "" + fileSize;
            params.addElement(new Pair(SIZE_KEY, sz));
        }
        // Empty or null optional parts are left out so the server treats them as absent.
        if (superPart != null && !superPart.equals("")) {
            params.addElement(new Pair(SUPER_PART_KEY, superPart));
        }
        if (nextStreamingPart != null && !nextStreamingPart.equals("")) {
            params.addElement(new Pair(NEXT_STREAMING_PART_KEY,
                                       nextStreamingPart));
        }
        params.addElement(new Pair(SERVER_API_KEY, SERVER_API_KEY_VALUE));
        String randElem = "" + System.currentTimeMillis();
        params.addElement(new Pair(RAND_KEY, randElem));
        params.addElement(new Pair(APP_TYPE_KEY, APP_TYPE_VALUE));

        params.addElement(new Pair(IN_APP_KEY, IN_APP_VALUE));

        // The flag adds tokenurls=1; false omits the key and does not send tokenurls=0.
        if (tokenbasedurls) {
            addParameterIfNotEmpty(params, TOKENURLS_KEY, "1");
        }
        addParameterIfNotEmpty(params, RENDER_KEY, RENDER_VALUE);
        if (packageName != null && !packageName.equals("")) {
            params.addElement(new Pair(PACKAGE_NAME_KEY, packageName));
        }

        if (ordersStr != null && !ordersStr.equals("")) {
            params.addElement(new Pair(ORDERS_KEY, ordersStr));
        }

        // The signature is computed after every other pair is in place. Any pair added afterwards
        // would not be covered and would not match what the server checks.
        String sig;
        try {
            sig = RestUrls.getSignature(CONST1 + CONST2, params);
        } catch (Exception ign) {
            sig = "Signing error " + ign.toString();
        }
        params.addElement(new Pair(SIGNATURE_KEY, sig));

        // Returned in the sorted order, with sig last.
        return params;
    }

    /**
     * Same parameters as getFileHttpUrlParameters, joined to the map parts path on
     * BASE_DOMAIN_HOST.
     */
    public String getFileHttpUrl(String mapKey,
                                 Vector keyV,
                                 String fileName,
                                 boolean sizeParam, int fileSize,
                                 String superPart,
                                 String nextStreamingPart,
                                 String packageName, String ordersStr,
                                 boolean inAppCapable,
                                 boolean tokenbasedurls) {

        Vector params = getFileHttpUrlParameters(mapKey, keyV, fileName,
                                          sizeParam, fileSize, superPart,
                                          nextStreamingPart, packageName, ordersStr,
                                          inAppCapable, tokenbasedurls);

        String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST,
                                      -1,
                                      MAP_PARTS_RESTPATH,
                                      params);
        params.removeAllElements();
        return url;
    }


    /**
     * Host and path only, with no query; callers that send the parameter Vector separately pair it
     * with this base.
     */
    public String getFileHttpUrlBase() {
        String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST,
                                      -1,
                                      MAP_PARTS_RESTPATH,
                                      null);
        return url;
    }

    /**
     * Requests the fixed file MAP_PARTS_FILE ("map.xml") with no super part. MAP_PARTS_FILE is a
     * static field initialised before any call can reach here.
     */
    public String getMapPartsHttpUrl(String mapKey, Vector keyV,
                                     boolean sizeParam, int fileSize,
                                     String nextStreamingPart,
                                     String packageName,
                                     String ordersStr,
                                     boolean inAppCapable,
                                     boolean tokenbasedurls
                                     )  {
        return getFileHttpUrl(mapKey, keyV,
                               MAP_PARTS_FILE, sizeParam, fileSize,
                               null, nextStreamingPart, packageName,
                               ordersStr, inAppCapable, tokenbasedurls);
    }

    /**
     * Vector form of getMapPartsHttpUrl for callers that build the request themselves from
     * getMapPartsHttpUrlBase.
     */
    public Vector getMapPartsHttpUrlParameters(String mapKey,
                                               Vector keyV,
                                     boolean sizeParam, int fileSize,
                                     String nextStreamingPart,
                                     String packageName,
                                     String ordersStr,
                                     boolean inAppCapable,
                                     boolean tokenbasedurls)  {

        return getFileHttpUrlParameters(mapKey, keyV,
                               MAP_PARTS_FILE, sizeParam, fileSize,
                               null, nextStreamingPart, packageName,
                               ordersStr, inAppCapable, tokenbasedurls);

    }

    public String getMapPartsHttpUrlBase() {
        return  getFileHttpUrlBase();
    }

    /**
     * Unsigned static file URL carrying only rand.
     */
    public String getTestUrl() {
        return "http://" + BASE_DOMAIN_HOST +
               "/static_html/test.txt" +
               "?" + RAND_KEY + "=" + System.currentTimeMillis();
    }

    public String getSupportEmail() {
        return "support@marinemaps.example";
    }

    public String getWebsite() {
        return "http://www.marinemaps.example";
    }

    public String getApplicationName() {
        return "TopoSports";
    }

    /**
     * Uses a fixed host, so setBaseDomain does not change it.
     */
    public String getTosUrl() {
        return "http://www.marinemaps.example" +
               "/main/tos?" + RAND_KEY + "=" + System.currentTimeMillis();
    }

    public String getRenewUrl() {
        return "http://" + BASE_DOMAIN_HOST +
               "/main/renew?" + RAND_KEY + "=" + System.currentTimeMillis();
    }

    /**
     * An instance method that writes a static field: the change applies to every instance and to
     * all later URLs except getWebsite, getTosUrl, getGpxPostUrl with the proxy disabled,
     * getGlobalAreaTileUrl and getTileIntervalHttpUrl.
     */
    public void setBaseDomain(String baseDomain) {
        BASE_DOMAIN_HOST = baseDomain;
    }

    /**
     * With the upload proxy disabled in preferences, this returns a fixed external upload address.
     * Otherwise FileUtil.NEW_SHARING_ENABLED chooses between the account upload path and
     * REST_PATH_UPLOAD_TRACKS on BASE_DOMAIN_HOST.
     */
    public String getGpxPostUrl() {
         TrackStorePreferences prefs = TrackStorePreferences.getInstance();
         if (prefs.getDisableUploadProxy()) {
             return "http://www.trackupload.example/en/ffupload.php";
         } else {
             return FileUtil.NEW_SHARING_ENABLED ?
               "http://" + BASE_DOMAIN_HOST +
               "/stores/upload_tracks_to_account" :
               "http://" + BASE_DOMAIN_HOST + REST_PATH_UPLOAD_TRACKS;
          }
     }

    /**
     * One-shot MD5 over the given bytes; reset before update ensures no earlier input is mixed in.
     */
    private static byte[] sampleMD5Digest(byte[] plainText) throws
        NoSuchAlgorithmException, NullPointerException {
        MessageDigest algorithm = MessageDigest.getInstance("MD5");
        algorithm.reset();
        algorithm.update(plainText);
        byte[] messageDigest = algorithm.digest();
        return messageDigest;
    }

    /**
     * Both sides must build the same string, so the algorithm matters. Pairs are sorted by key and
     * then by value, and the secret is followed by each key and value with no separators. For
     * secret S and pairs r=5 and f=map.xml the input is S + "fmap.xml" + "r5". It is encoded as
     * UTF-8, hashed with MD5 and written as hex. Collections.sort reorders the caller's Vector
     * itself.
     */
    public static String getSignature(String sharedSecret,
                                      Vector params) throws
        NoSuchAlgorithmException, NullPointerException,
        UnsupportedEncodingException {
        // sort the params
        // then prepend the sharedSecret and MD5 hash that
        // name value pairs are strung together without any "&" or "="
        Collections.sort(params, _nameComparator);

        StringBuffer buffer = new StringBuffer();
        buffer.append(sharedSecret);
        Enumeration iter = params.elements();
        while (iter.hasMoreElements()) {
            Pair pair = (Pair) (iter.nextElement());
            String key = (String) pair.first;
            String value = (String) pair.second;
            buffer.append(key);
            buffer.append(value);
        }
        // Every key and value must be a String, or the casts above throw ClassCastException; UTF-8
        // makes non-ASCII values hash the same on both sides.
        byte[] plainText = buffer.toString().getBytes("UTF-8");
        byte[] digestData = sampleMD5Digest(plainText);

        // finally convert the MD5 hash to hex chars
        String retVal = ByteUtilities.toHexString(digestData);
        return retVal;

    }

    // Helps to sort params before computing sig
    private static Comparator _nameComparator =
        new Comparator() {
        // Orders by key and breaks ties by value, so the two pairs k=abd and k=abc sort as abc
        // then abd. The signature then does not depend on the order in which repeated keys were
        // added.
        public int compare(Object o1, Object o2) {
            Pair r1 = (Pair) o1;
            Pair r2 = (Pair) o2;
            String s1 = (String) r1.first;
            String s2 = (String) r2.first;
            int lastNameCompare = s1.compareTo(s2);
            if (lastNameCompare == 0) {
                String  secondName1 = (String) r1.second;
                String secondName2 = (String) r2.second;
                lastNameCompare = secondName1.compareTo(secondName2);
            }
            return lastNameCompare;
        }
    };

    private static String SEARCH_RESTPATH = "/stores/searchmarine";

    /**
     * Like addParameterIfNotEmpty, but fname and state values are wrapped in single quotes, so a
     * state of Texas is sent and signed as 'Texas'.
     */
    private void addParameter(Vector params,
                              String tag,
                              String valueStr) {
        if (valueStr != null && !valueStr.equals("")) {
            String finalValue = ((tag.equals("fname") ||
                          tag.equals("state")) && valueStr != null) ?
                          "'" + valueStr + "'":
                          valueStr;
            params.addElement(new Pair(tag, finalValue));
        }
    }

    /**
     * Builds the signed search request on the searchmarine path. Every field that is null or empty
     * is dropped, so callers pass only the criteria they use. The pairs are lang, the search
     * fields, the bounding box, app, r, intelligent=1, keys, package, rand, i and orders, followed
     * by sig, and the signing sort reorders them.
     */
    public Vector getSearchUrlParameters(String fname,
                                   String state,
                                   String op,
                                   String cnty,
                                   String cell,
                                   String x1,
                                   String y1,
                                   String x2,
                                   String y2,
                                   String fid,
                                   String latitude,
                                   String longitude,
                                   String zoom,
                                   String countryName,
                                   String mapKey,
                                   Vector keyV,
                                   String tllon, String tllat,
                                   String brlon, String brlat,
                                   String ordersStr
                                   ) {
        Vector params = new Vector();
        addLocaleParam(params);
        addParameter(params, "fname", fname);
        addParameter(params, "state", state);
        addParameter(params, "op", op);
        addParameter(params, "cnty", cnty);
        addParameter(params, "cell", cell);
        addParameter(params, "x1", x1);
        addParameter(params, "y1", y1);
        addParameter(params, "x2", x2);
        addParameter(params, "y2", y2);
        addParameter(params, "fid", fid);
        addParameter(params, "lat", latitude);
        addParameter(params, "lon", longitude);
        addParameter(params, "zoom", zoom);
        addParameter(params, "country", countryName);
        addParameter(params, "tllon", tllon);
        addParameter(params, "tllat", tllat);
        addParameter(params, "brlon", brlon);
        addParameter(params, "brlat", brlat);
        addParameter(params, APP_TYPE_KEY, APP_TYPE_VALUE);
        addParameter(params, RESORTID_KEY, mapKey);
        // Always asks the server to derive the country itself.
        addParameter(params, "intelligent", "1");

        if (keyV != null) {
            Enumeration iter = keyV.elements();
            while (iter.hasMoreElements()) {
                String key = (String) (iter.nextElement());
                addParameter(params, KEY_KEY, key);
            }
        }
        String packageName = AppType.getPackageName();
        addParameter(params, PACKAGE_NAME_KEY, packageName);
        String randElem = "" + System.currentTimeMillis();
        addParameter(params, RAND_KEY, randElem);
        // Through addParameter, so an empty device id leaves out i, although a missing id still
        // arrives as the text null.
        String pin = "" + _deviceId;
        addParameter(params, DEVICEID_KEY, pin);
        addParameter(params, ORDERS_KEY, ordersStr);

        String sig;
        try {
            sig = RestUrls.getSignature(CONST1 + CONST2, params);
        } catch (Exception ign) {
            sig = "Signing error " + ign.toString();
        }
        // Added after signing, so the signature covers everything except itself.
        addParameter(params, SIGNATURE_KEY, sig);
        return params;
    }

    /**
     * Same parameters as getSearchUrlParameters, joined onto SEARCH_RESTPATH.
     */
    public String getSearchUrl(String fname,
                                   String state,
                                   String op,
                                   String cnty,
                                   String cell,
                                   String x1,
                                   String y1,
                                   String x2,
                                   String y2,
                                   String fid,
                                   String latitude,
                                   String longitude,
                                   String zoom,
                                   String countryName,
                                   String mapKey,
                                   Vector keyV,
                                   String tllon, String tllat,
                                   String brlon, String brlat,
                                   String ordersStr
                                   ) {
        Vector params = getSearchUrlParameters(fname, state, op, cnty,
                           cell, x1, y1, x2, y2,
                           fid, latitude, longitude, zoom, countryName,
                           mapKey, keyV,
                           tllon, tllat, brlon, brlat, ordersStr);

        String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST,
                                      -1,
                                      SEARCH_RESTPATH,
                                      params);
        params.removeAllElements();
        return url;
    }

    public String getSearchUrlBase() {
        String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST,
                                      -1,
                                      SEARCH_RESTPATH,
                                      null);
        return url;
    }

    /**
     * Chained lookup from country code to region list. Countries without a fixed array, such as
     * SWE_CODE, get a freshly built two-entry list, and an out-of-range code gets "All USA"
     * through getCountryName. The fixed arrays are returned themselves, so writing into one
     * changes it for later callers.
     */
    public String[] getStates(int countryCode) {
        return (countryCode == USA_CODE) ? STATE_NAMES_ARRAY:
                    (countryCode == GBR_CODE) ? GBR_STATES:
                    (countryCode == NLD_CODE) ? NLD_STATES:
                    (countryCode == BEL_CODE) ? BEL_STATES:
                    (countryCode == ISL_CODE) ? ISL_STATES:
                    (countryCode == CANADA_CODE) ? CANADA_STATES:
                    (countryCode == DEU_CODE) ? DEU_STATES:
                    (countryCode == CBN_CODE) ? CBN_STATES:
                    (countryCode == ZAF_CODE) ? ZAF_STATES:
                    (countryCode == OMN_CODE) ? OMN_STATES:
                    (countryCode == HRV_CODE) ? HRV_STATES:
                    (countryCode == EST_CODE) ? EST_STATES:
                    (countryCode == ARG_CODE) ? ARG_STATES:
                    (countryCode == MLT_CODE) ? MLT_STATES:
                    (countryCode == ESP_CODE) ? ESP_STATES:
                    (countryCode == PRT_CODE) ? PRT_STATES:
                    (countryCode == BRA_CODE) ? BRA_STATES:
                    (countryCode == LVA_CODE) ? LVA_STATES:
                    (countryCode == AUT_CODE) ? AUT_STATES:
                    (countryCode == DNK_CODE) ? DNK_STATES:
                    (countryCode == NZL_CODE) ? NEW_ZEALAND_STATES :
                    (countryCode == IEU_CODE) ? IEU_STATES :
                    (countryCode == FIN_CODE) ? FIN_STATES :
                    (countryCode == NOR_CODE) ? NOR_STATES :
                    createStatesForCountry(countryCode);
    }
    /**
     * Same shape as the fixed region arrays: the prompt, then "All " plus the display name, for
     * example "All Sweden".
     */
    private String[] createStatesForCountry(int countryCode) {
        String []retval =  {
                               "<pick Region>",
                               "All " + getCountryName(countryCode)
                           };
        return retval;
    }

    private static String STATIC_FILE_RESTPATH = "/stores/get_static_file/";
    /**
     * Unsigned parameters for the static file path: i, f, lang, rand, the platform value under
     * both "platform" and "device", app, package and render. Callers that need a signature add it
     * themselves, as getCatalogHttpUrlParameters does.
     */
    private Vector getStaticFileHttpUrlParameters(String fileName) {
        Vector params = new Vector();
        String pin = "" + _deviceId;
        params.addElement(new Pair(DEVICEID_KEY, pin));
        params.addElement(new Pair(FILENAME_KEY, fileName));
        addLocaleParam(params);
        String randElem = "" + System.currentTimeMillis();
        params.addElement(new Pair(RAND_KEY, randElem));
        params.addElement(new Pair(PLATFORM_TYPE_KEY_UNIF,
                                   getPlatformTypeValueUnif()));
        params.addElement(new Pair(PLATFORM_TYPE_KEY_IN_IOS,
                                   getPlatformTypeValueUnif()));
        params.addElement(new Pair(APP_TYPE_KEY, APP_TYPE_VALUE));
        String pkgName = AppType.getPackageName();
        params.addElement(new Pair(PACKAGE_NAME_KEY, pkgName));
        addParameterIfNotEmpty(params, RENDER_KEY, RENDER_VALUE);
        return params;
    }

    /**
     * Static file path with no query; the base for catalog requests that carry their parameters
     * separately.
     */
    private String getStaticFileHttpUrlBase() {
        String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST,
                                      -1,
                                      STATIC_FILE_RESTPATH,
                                      null);
        return url;
    }

    /**
     * Takes the host as an argument so the debug map list can come from a different domain; the
     * built URL is also printed to standard output.
     */
    private String getStaticFileHttpUrlForDomain(String baseDomain,
                                                 String fileName) {
        Vector params = getStaticFileHttpUrlParameters(fileName);
        String url = UrlUtil.buildUrl(baseDomain,
                                      -1,
                                      STATIC_FILE_RESTPATH, params);

        params.removeAllElements();
        System.out.println(url);
        return url;

    }

    private String getStaticFileHttpUrl(String fileName) {
        return getStaticFileHttpUrlForDomain(BASE_DOMAIN_HOST,
                                             fileName);
    }

    /**
     * Maps a country to its catalog archive and returns the static file URL for it. The explicit
     * branches give the same names the fallback would build, and an invalid code ends up as
     * "usacatalog.zip" through the USA fallback of getServerSideCountryName.
     */
    public String getRncCatalogHttpUrl(int countryCode) {
        String fileName;

        if (countryCode == USA_CODE) {
            fileName = USA_CATALOG_ZIPFILE;
        } else if (countryCode == CANADA_CODE) {
            fileName = CAN_CATALOG_ZIPFILE;
        } else if (countryCode == GBR_CODE) {
            fileName = GBR_CATALOG_ZIPFILE;
        } else if (countryCode == NLD_CODE) {
            fileName = NLD_CATALOG_ZIPFILE;
        } else if (countryCode == BEL_CODE) {
            fileName = BEL_CATALOG_ZIPFILE;
        } else if (countryCode == ISL_CODE) {
            fileName = ISL_CATALOG_ZIPFILE;
        } else if (countryCode == DEU_CODE) {
            fileName = DEU_CATALOG_ZIPFILE;
        } else if (countryCode == CBN_CODE) {
            fileName = CBN_CATALOG_ZIPFILE;
        } else if (countryCode == ZAF_CODE) {
            fileName = ZAF_CATALOG_ZIPFILE;
        } else if (countryCode == OMN_CODE) {
            fileName = OMN_CATALOG_ZIPFILE;
        } else if (countryCode == HRV_CODE) {
            fileName = HRV_CATALOG_ZIPFILE;
        } else if (countryCode == EST_CODE) {
            fileName = EST_CATALOG_ZIPFILE;
        } else if (countryCode == ARG_CODE) {
            fileName = ARG_CATALOG_ZIPFILE;
        } else if (countryCode == MLT_CODE) {
            fileName = MLT_CATALOG_ZIPFILE;
        } else if (countryCode == ESP_CODE) {
            fileName = ESP_CATALOG_ZIPFILE;
        } else if (countryCode == PRT_CODE) {
            fileName = PRT_CATALOG_ZIPFILE;
        } else if (countryCode == BRA_CODE) {
            fileName = BRA_CATALOG_ZIPFILE;
        } else if (countryCode == LVA_CODE) {
            fileName = LVA_CATALOG_ZIPFILE;
        } else if (countryCode == AUT_CODE) {
            fileName = AUT_CATALOG_ZIPFILE;
        } else if (countryCode == DNK_CODE) {
            fileName = DNK_CATALOG_ZIPFILE;
        } else if (countryCode == NZL_CODE) {
            fileName = NZL_CATALOG_ZIPFILE;
        } else if (countryCode == IEU_CODE) {
            fileName = IEU_CATALOG_ZIPFILE;
        } else if (countryCode == FIN_CODE) {
            fileName = FIN_CATALOG_ZIPFILE;
        } else if (countryCode == NOR_CODE) {
            fileName = NOR_CATALOG_ZIPFILE;
        } else {
            fileName = getCatalogZipFileName(countryCode);
        }


        String url = this.getStaticFileHttpUrl(fileName);
        return url;
    }

    /**
     * Builds the name from the lower-cased three-letter code: ITA_CODE 39 gives "ITA" and then
     * "itacatalog.zip".
     */
    private String getCatalogZipFileName(int countryCode) {
        String threeLetterCode = this.getServerSideCountryName(countryCode);
        String threecc = threeLetterCode.toLowerCase(Locale.ENGLISH);
        String retval = threecc + "catalog.zip";
        return retval;
    }

    /**
     * Targets an external station host directly, using that service's mixed-case parameter names
     * and format=xml with no signature; only the station path of this server uses the lower-case
     * keys.
     */
    public String getCurrentStationUrlOrig(String stationId,
                                       String beginDate,
                                       String endDate) {
        Vector params = new Vector();
        params.addElement(new Pair(STATIONID_KEY, stationId));
        params.addElement(new Pair(BEGINDATE_KEY, beginDate));
        params.addElement(new Pair(ENDDATE_KEY, endDate));
        params.addElement(new Pair(FORMAT_KEY, XML_VALUE));
        params.addElement(new Pair(SUBMIT_KEY, SUBMIT_KEY));
        String randElem = "" + System.currentTimeMillis();
        params.addElement(new Pair(RAND_KEY, randElem));
        String url = UrlUtil.buildUrl(
                         "opendap.co-ops.nos.noaa.gov/axis/webservices/currents/response.jsp",
                         -1, "", params);
        params.removeAllElements();
        System.out.println(url);
        return url;

    }

    /**
     * Active-current requests share the station data path with tide and tidal current requests;
     * only the "stationinfo" value tells them apart.
     */
    public String getCurrentStationUrlBase() {
        return this.getStationDataHttpUrlBase();
    }

    /**
     * Passes empty dates, which the shared builder leaves out entirely for the active-current
     * type.
     */
    public Vector getCurrentStationUrlParameters(Vector keyV, String stationid,  String ordersStr
                                                 ) {

        return this.getStationDataHttpUrlParameters(keyV, stationid, "", "",
                                             STATION_TYPE_VALUE_ACTIVE_CURRENT, ordersStr
                                            );
    }

    private String getCurrentStationUrl(Vector keyV, String stationid, String ordersStr
                                        ) {
        return this.getStationDataHttpUrl(keyV, stationid, "", "",
                                            STATION_TYPE_VALUE_ACTIVE_CURRENT,
                                            ordersStr);
    }

    /**
     * Only the USA has an active-current station list. Any other country keeps an empty file name,
     * which is still sent as f.
     */
    public String getCurrentStationListHttpUrl(int countryCode) {
        // from static server
        String fileName = "";
        if (countryCode == USA_CODE) {
            fileName = USA_CURRENT_STATION_FILE;
        }
        String url = getStaticFileHttpUrl(fileName);
        return url;
    }

    /**
     * Supported countries are USA, Germany, UK, New Zealand, Canada, Australia, Netherlands and
     * Norway; any other code keeps f empty.
     */
    private String getHighLowTideStaionCatalogHttpUrl(int countryCode) {
        // from static server
        String fileName = "";
        if (countryCode == USA_CODE) {
            fileName = USA_HIGHLOW_TIDE_STATION_CATALOG_FILE;
        } else if (countryCode == DEU_CODE) {
            fileName = DEU_HIGHLOW_TIDE_STATION_CATALOG_FILE;
        } else if (countryCode == GBR_CODE) {
            fileName = GBR_HIGHLOW_TIDE_STATION_CATALOG_FILE;
        } else if (countryCode == NZL_CODE) {
            fileName = NZL_HIGHLOW_TIDE_STATION_CATALOG_FILE;
        } else if (countryCode == CANADA_CODE) {
            fileName = CAN_HIGHLOW_TIDE_STATION_CATALOG_FILE;
        } else if (countryCode == AUS_CODE) {
            fileName = AUS_HIGHLOW_TIDE_STATION_CATALOG_FILE;
        } else if (countryCode == NLD_CODE) {
            fileName = NLD_HIGHLOW_TIDE_STATION_CATALOG_FILE;
        } else if (countryCode == NOR_CODE) {
            fileName = NOR_HIGHLOW_TIDE_STATION_CATALOG_FILE;
        }
        String url = getStaticFileHttpUrl(fileName);
        return url;
    }

    /**
     * Only the USA and Canada have tidal current catalogs; other codes keep f empty.
     */
    private String getTidalCurrentsStationCatalogHttpUrl(int countryCode) {
        // from static server
        String fileName = "";
        if (countryCode == USA_CODE) {
            fileName = USA_TIDAL_CURRENTS_CATALOG_FILE;
        } else if (countryCode == CANADA_CODE) {
            fileName = CAN_TIDAL_CURRENTS_CATALOG_FILE;
        }
        String url = getStaticFileHttpUrl(fileName);
        return url;
    }

    /**
     * catalogType selects the catalog kind; any value other than 0, 1 or 2 returns "" without
     * building a URL.
     */
    public String getWeatherCatalogHttpUrl(int countryCode,
                        int catalogType) {
        // catalogType: 0 = high/low tide, 1 = tidal current, 2 = active current
        String retval = "";
        if (catalogType == 0) {
            retval = getHighLowTideStaionCatalogHttpUrl(countryCode);
        } else if (catalogType == 1) {
            retval = getTidalCurrentsStationCatalogHttpUrl(countryCode);
        } else if (catalogType == 2) {
            retval = getCurrentStationListHttpUrl(countryCode);
        }
        return retval;
    }

    private static String MARINE_WEATHER_PARTS_RESTPATH =
        "/stores/get_marine_station/";

    /**
     * Shared signed parameter builder for all three station kinds. stationTypeValue must not be
     * null, because equals is called on it. Dates are sent only for the two prediction types and
     * may be "", and the sig is computed last over everything else.
     */
    private Vector getStationDataHttpUrlParameters(Vector keyV, String stationid,
                                           String startdate,
                                           String enddate,
                                           String stationTypeValue,
                                           String ordersStr
                                          )  {
        // starteddate and enddate may be ""
        Vector params = new Vector();
        if (keyV != null) {
            Enumeration iter = keyV.elements();
            while (iter.hasMoreElements()) {
                String key = (String) (iter.nextElement());
                params.addElement(new Pair(KEY_KEY, key));
            }
        }
        String pin = "" + _deviceId;
        params.addElement(new Pair(DEVICEID_KEY, pin));
        params.addElement(new Pair(STATION_TYPE_KEY, stationTypeValue));
        params.addElement(new Pair(STATIONID_KEY_OUR, stationid));

        addLocaleParam(params);
        
        // An active current station gets no date range, so begindate and enddate are both left out
        // and neither enters the signature.
        boolean isactivestation = stationTypeValue.equals(
                                      STATION_TYPE_VALUE_ACTIVE_CURRENT);
        if (!isactivestation) {
            params.addElement(new Pair(BEGINDATE_KEY_OUR, startdate));
            params.addElement(new Pair(ENDDATE_KEY_OUR, enddate));
        }
        String randElem = "" + System.currentTimeMillis();
        params.addElement(new Pair(RAND_KEY, randElem));
        params.addElement(new Pair(APP_TYPE_KEY, APP_TYPE_VALUE));

        params.addElement(new Pair(IN_APP_KEY, IN_APP_VALUE));

        String packageName = AppType.getPackageName();
        params.addElement(new Pair(PACKAGE_NAME_KEY, packageName));

        if (ordersStr != null && !ordersStr.equals("")) {
            params.addElement(new Pair(ORDERS_KEY,
                                       ordersStr));
        }
        String sig;
        try {
            sig = RestUrls.getSignature(CONST1 + CONST2, params);
        } catch (Exception ign) {
            sig = "Signing error " + ign.toString();
        }


        params.addElement(new Pair(SIGNATURE_KEY, sig));

        return params;
    }

    /**
     * Station data path with no query, shared by all three station kinds.
     */
    private String getStationDataHttpUrlBase() {
        String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST,
                                      -1,
                                      MARINE_WEATHER_PARTS_RESTPATH,
                                      null);
        return url;
    }


    /**
     * Builds the parameters, joins them to the station data path, then empties the vector once the
     * URL string exists.
     */
    private String getStationDataHttpUrl(Vector keyV, String stationid,
                                           String startdate,
                                           String enddate,
                                           String stationTypeValue,
                                           String ordersStr
                                          )  {

        Vector params = getStationDataHttpUrlParameters(keyV,
          stationid, startdate, enddate,
         stationTypeValue, ordersStr);

        String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST,
                                      -1,
                                      MARINE_WEATHER_PARTS_RESTPATH,
                                      params);

        params.removeAllElements();
        return url;
    }

    public String getHighLowTideStationDataHttpUrlBase() {
        return this.getStationDataHttpUrlBase();
    }

    /**
     * High/low tide variant of the shared station builder; the date strings pass through as given.
     */
    public Vector getHighLowTideStationDataHttpUrlParameters(Vector keyV, String stationid,
                                           String startdate,
                                           String enddate,
                                           String ordersStr
                                           ) {

        return this.getStationDataHttpUrlParameters(keyV, stationid, startdate, enddate,
                                             STATION_TYPE_VALUE_HIGH_LOW_TIDE, ordersStr
                                            );
    }
    private String getHighLowTideStationDataHttpUrl(Vector keyV,
                                                   String stationid,
                                           String startdate,
                                           String enddate,
                                           String ordersStr
                                           ) {

        return this.getStationDataHttpUrl(keyV ,stationid, startdate, enddate,
                                             STATION_TYPE_VALUE_HIGH_LOW_TIDE,
                                             ordersStr);
    }

    public String getTidalCurrentStationDataHttpUrlBase() {
        return this.getStationDataHttpUrlBase();
    }

    /**
     * Tidal current variant; differs from the tide one only in the stationinfo value.
     */
    public Vector getTidalCurrentStationDataHttpUrlParameters(Vector keyV, String stationid,
                                           String startdate,
                                           String enddate,
                                           String ordersStr
                                           ) {

        return this.getStationDataHttpUrlParameters(keyV,
                                             stationid, startdate, enddate,
                                             STATION_TYPE_VALUE_TIDAL_CURRENT,
                                             ordersStr);
    }

    private String getTidalCurrentStationDataHttpUrl(Vector keyV,
                                                 String stationid,
                                           String startdate,
                                           String enddate,
                                           String ordersStr
                                          ) {

        return this.getStationDataHttpUrl(keyV, stationid, startdate, enddate,
                                             STATION_TYPE_VALUE_TIDAL_CURRENT,
                                             ordersStr);
    }



    /**
     * Constants for track export uploads, used by getParametersForExport.
     */
    private static String BATCHEND = "batchend";
    private static String CONST_M = "m";
    private static String CONST_ZERO = "0";
    private static String CONST_ONE = "1";
    private static String TRACK_SOURCE_KEY = "track_source";
    private static String TRACK_SOURCE_VALUE = "6528743564";
    private static String EXTENSION_KEY = "extension";
    private static String EXTENSION_VALUE = "gpxgz";
    private static String DEVICE_META_KEY_EXPORT = "device";
    /**
     * Both this key and DEVICE_META_KEY_EXPORT are the text "device", so a request built with both
     * carries two device pairs, one with the platform value and one with the device description.
     */
    private static String PLATFORM_TYPE_KEY_IN_IOS = "device";


    /**
     * Unsigned upgrade-from-trial request. r is sent only when mapKey is non-empty, and the
     * platform value goes out under both "device" and "platform". Client package, store name,
     * device description, i, package, rand, lang and render follow, and the built URL is printed
     * to standard output.
     */
    public String getUpdateToPaidUrl(String mapKey, String packageName) {
        Vector params = new Vector();
        if (mapKey != null && !mapKey.equals("")) {
            params.addElement(new Pair(RESORTID_KEY, mapKey));
        }
        params.addElement(new Pair(PLATFORM_TYPE_KEY_IN_IOS,
                                   getPlatformTypeValueUnif()));
        addParameterIfNotEmpty(params, PACKAGE_NAME_CLIENT_KEY,
                               AppType.getClientPackageName());
        addParameterIfNotEmpty(params, STORE_NAME_KEY,
                               AppType.getStoreName());
        params.addElement(new Pair(PLATFORM_TYPE_KEY_UNIF,
                                   getPlatformTypeValueUnif()));

        addParameterIfNotEmpty(params, APP_TYPE_KEY, APP_TYPE_VALUE);
        String deviceMetaString = getDeviceMetaStringForExport();
        addParameterIfNotEmpty(params, DEVICE_META_KEY_EXPORT,
                               deviceMetaString);

        String deviceId = "" + _deviceId;
        addParameterIfNotEmpty(params, DEVICEID_KEY, deviceId);
        addParameterIfNotEmpty(params, PACKAGE_NAME_KEY, packageName);
        String randElem = "" + System.currentTimeMillis();
        params.addElement(new Pair(RAND_KEY, randElem));
        addLocaleParam(params);
        addParameterIfNotEmpty(params, RENDER_KEY, RENDER_VALUE);

        String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST,
                                      -1,
                                      this.UPGRADE_TO_PAID_RESTPATH,
                                      params);
        params.removeAllElements();
        System.out.println(url);
        return url;
    }
    
    private static final String CATALOG_FILE_NAME = "catalog.xml";
    /**
     * Static file parameters for catalog.xml, plus intelligent=1, orders and every non-empty key.
     * It is signed through getSignaturePair, which copies the pairs first, so the returned vector
     * keeps its insertion order with sig last.
     */
    public Vector getCatalogHttpUrlParameters(String ordersStr, Vector keyV) {
        Vector params = this.getStaticFileHttpUrlParameters(CATALOG_FILE_NAME);

        addParameterIfNotEmpty(params, "intelligent", "1");

        addParameterIfNotEmpty(params, ORDERS_KEY, ordersStr);

        if (keyV != null) {
            Enumeration iter = keyV.elements();
            while (iter.hasMoreElements()) {
                String key = (String) (iter.nextElement());
                addParameterIfNotEmpty(params, KEY_KEY, key);
            }
        }
        Pair signaturePair = getSignaturePair(params, null);
        params.addElement(signaturePair);
        return params;
    }

    public String getCatalogHttpUrlBase() {
        return  getStaticFileHttpUrlBase();
    }

    /**
     * Builds the URL from getCatalogHttpUrlParameters on the static file path, then empties the
     * vector once the string exists.
     */
    public String getCatalogHttpUrl(String ordersStr, Vector keyV) {
        Vector params = getCatalogHttpUrlParameters(ordersStr, keyV);
        String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1,
                                      STATIC_FILE_RESTPATH,
                                      params);
        params.removeAllElements();

        return url;
    }
    private static String CATALOG_LIST_FILENAME = CATALOG_FILE_NAME;
    /**
     * Returns a local file path, not a network URL. A slash is added only if missing, so a files
     * directory of /data/x/files gives /data/x/files/catalog.xml.
     */
    public String getCatalogFileUrl(Context context) {
        String appDir = context.getFilesDir().getAbsolutePath();
        if (!appDir.endsWith("/")) {
            appDir = appDir + "/";
        }
        String retVal = appDir + CATALOG_LIST_FILENAME;
        return retVal;
    }

    /**
     * Appends p, package, lang, i and rand to the caller's vector and does not clear it
     * afterwards, so reusing the same vector would duplicate those pairs. The request is unsigned
     * and the URL is printed to standard output.
     */
    public String getSendAppRateStatsUrl(Vector params) {

        params.addElement(new Pair(PLATFORM_TYPE_KEY, PLATFORM_TYPE_VALUE));
        String packageName = AppType.getPackageName();
        if (packageName != null && !packageName.equals("")) {
            params.addElement(new Pair(PACKAGE_NAME_KEY, packageName));
        }
        addLocaleParam(params);
        String deviceId = "" + _deviceId;
        addParameter(params, DEVICEID_KEY, deviceId);
        String randElem = "" + System.currentTimeMillis();
        params.addElement(new Pair(RAND_KEY, randElem));

        String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST,
                                      -1,
                                      SEND_STATS_RESTPATH,
                                      params);
        System.out.println(url);
        return url;

    }

    /**
     * Joins Build.MODEL, Build.DISPLAY and Build.PRODUCT with ", ", using "" for any null field.
     * The result always contains the two separators, so addParameterIfNotEmpty never skips it.
     */
    private static String getDeviceMetaStringForExport() {
        String retVal;
        String deviceName = "";
        String value = Build.MODEL;
        if (value != null) {
            deviceName = value;
        }
        String platformVersion = "";
        value = Build.DISPLAY;
        if (value != null) {
            platformVersion = value;
        }
        String manufacturerName = "";
        value = Build.PRODUCT;
        if (value != null) {
            manufacturerName = value;
        }

        retVal = deviceName + ", " + platformVersion + ", " + manufacturerName;
        return retVal;
    }
    private static String PLATFORM_TYPE_VALUE_UNIF_ANDROID = "android";
    private static String PLATFORM_TYPE_VALUE_UNIF_BBX = "blackberry";
    private static String PLATFORM_TYPE_KEY_UNIF = "platform";
    /**
     * Returns the second platform value when AppType reports a Playbook build and "android"
     * otherwise; this value is sent under the "platform" and "device" keys.
     */
    private static String getPlatformTypeValueUnif() {
        return AppType.isPlaybook() ?
                    PLATFORM_TYPE_VALUE_UNIF_BBX :
                    PLATFORM_TYPE_VALUE_UNIF_ANDROID;
    }

    /**
     * Read through getMapPartsHttpUrl and its parameter variant, which need it initialised when
     * the class is loaded.
     */
    private static String MAP_PARTS_FILE = "map.xml";
    private static String EMAIL_ADDR = "emailaddr";
    private static String EMAIL_ONLY = "emailonly";
    private static String MPROPERTY_KEY = "mproperyty";
    private static String MPROPERTY_VALUE_NAUTICAL = "gpsnauticalcharts";
    private static String FORCED_REEXPORT = "forcedreexport";
    private static String UUID_KEY = "uuid";
    private static String PREFIX_FOR_INTERVAL_FILE = "global_area_gen_" ;
    
    /**
     * Form fields for a track export upload, returned in insertion order and without a signature.
     * A caller can sign them with getSignaturePair together with its file pairs. forcedreexport is
     * always sent, as 1 or 0.
     */
    public Vector getParametersForExport(String emailAddress,
                                      boolean forceReExport,
                                      String uuid
                                      ) {

        Vector paramVector = new Vector();
        paramVector.addElement(new Pair(CONST_M, CONST_ZERO));
        // 2097152 bytes is 2 × 1024 × 1024.
        paramVector.addElement(new Pair("MAX_FILE_SIZE", "2097152"));
        paramVector.addElement(new Pair(EMAIL_ADDR, emailAddress));
        paramVector.addElement(new Pair(EMAIL_ONLY, CONST_ONE));
        paramVector.addElement(new Pair(MPROPERTY_KEY, MPROPERTY_VALUE_NAUTICAL));
    paramVector.addElement(new Pair(BATCHEND, CONST_ZERO));
        paramVector.addElement(new Pair(EXTENSION_KEY, EXTENSION_VALUE));
    paramVector.addElement(new Pair("Action", "Upload"));
    paramVector.addElement(new Pair(TRACK_SOURCE_KEY, TRACK_SOURCE_VALUE));
    paramVector.addElement(new Pair(UUID_KEY, uuid));
        paramVector.addElement(
            new Pair(PLATFORM_TYPE_KEY_UNIF, getPlatformTypeValueUnif()));
        paramVector.addElement(new Pair(APP_TYPE_KEY, APP_TYPE_VALUE));
        String deviceMetaString = getDeviceMetaStringForExport();
        paramVector.addElement(new Pair(DEVICE_META_KEY_EXPORT,
                                        deviceMetaString));
        addLocaleParam(paramVector);
        String deviceId = "" + _deviceId;
        paramVector.addElement(new Pair(DEVICEID_KEY, deviceId));
        String pkgName = AppType.getPackageName();
        paramVector.addElement(new Pair(PACKAGE_NAME_KEY, pkgName));
        String randElem = "" + System.currentTimeMillis();
        paramVector.addElement(new Pair(RAND_KEY, randElem));

        if (forceReExport) {
            paramVector.addElement(new Pair(FORCED_REEXPORT, CONST_ONE));
        } else {
            paramVector.addElement(new Pair(FORCED_REEXPORT, CONST_ZERO));
        }
        return paramVector;
    }

    /**
     * Signs a copy of the pairs, so the caller's vectors keep their order. The key and file name
     * from each file entry are signed like ordinary parameters, and either vector may be null. It
     * returns only the sig pair, which the caller appends itself.
     */
    public Pair getSignaturePair(Vector parameters, Vector filePostInfoArray) {
    // both vectors hold Pair(String, String) elements

        Vector paramsForSig = new Vector();
        if (parameters != null)  {
            Enumeration iter =  parameters.elements();
            while (iter.hasMoreElements()) {
               Pair pair = (Pair)(iter.nextElement());
               paramsForSig.addElement(pair);
            }
        }
        if (filePostInfoArray != null)  {
            Enumeration iter = filePostInfoArray.elements();
            while (iter.hasMoreElements()) {
               Pair filePostInfo = (Pair)(iter.nextElement());
               String fileKey = (String)filePostInfo.first;
               String fileName = (String)filePostInfo.second;
               Pair pair = new Pair(fileKey, fileName);
               paramsForSig.addElement(pair);
            }
        }
        String sig;
        try {
            sig = RestUrls.getSignature(CONST1 + CONST2, paramsForSig);
        } catch (Exception ign) {
            sig = "Signing error " + ign.toString();
        }
        Pair retpair = new Pair(SIGNATURE_KEY, sig);
        return retpair;
    }

    /**
     * Plain tile URL on TILE_SERVER_HOST in z/x/y order, using the lower-cased two-letter code.
     * GBR_CODE with z 10, x 512 and ygdal 340 gives /tiles/gb/10/512/340.png. It is unaffected by
     * setBaseDomain.
     */
    public String getGlobalAreaTileUrl(int countryCode, int x,
                                    int ygdal, int z) {
        String twoLetterCode = this.getServerSideTwoLetterCode(countryCode);
        String twocc = twoLetterCode.toLowerCase(Locale.ENGLISH);

        String retVal =
            "http://" + TILE_SERVER_HOST + "/tiles/" + twocc  +
            "/" + z + "/" + x + "/" + ygdal + ".png";
        return retVal;
    } 

    private static final String TILE_SERVER_HOST = "203.0.113.10";
    /**
     * Interval archive on the tile host named from the lower-cased three-letter code: DEU_CODE 7
     * gives global_area_gen_deu.zip. Invalid codes fall back to usa.
     */
    public String getTileIntervalHttpUrl(int countryCode) {
    String threeLetterCode = this.getServerSideCountryName(countryCode);
    String threecc = threeLetterCode.toLowerCase(Locale.ENGLISH);
    String retVal = "http://" + TILE_SERVER_HOST +
                       "/static_html/" +
                           PREFIX_FOR_INTERVAL_FILE  + threecc + ".zip";
        return retVal;
    }

    static String GRID_FILE_NAME = "grid_pbfs.json";
    /**
     * Unsigned static file URL for the grid description file on the current base host.
     */
    public String getGridTileJsonUrl()  {
        String url = getStaticFileHttpUrl(this.GRID_FILE_NAME);
        return url;
    }
    
    String  DSN_TO_MAP_RESTPATH = "/stores/marine_dsn_to_map_id";
    /**
     * Path only; callers send the dsn parameters built by getDsnToMapKeyUrlParameters separately.
     */
    public String getDsnToMapKeyUrlBase() {
        String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST,
                                -1,
                                DSN_TO_MAP_RESTPATH, null);
        return url;
    }
    /**
     * Appends the shared pairs and then signs the whole vector, including anything the caller put
     * in first. The sort inside getSignature reorders the caller's vector, and sig is added last.
     * Empty values are skipped throughout.
     */
    void addCommonParameters(Vector params) {
        addParameterIfNotEmpty(params, PLATFORM_TYPE_KEY_UNIF,
                               getPlatformTypeValueUnif());
        addParameterIfNotEmpty(params, APP_TYPE_KEY, APP_TYPE_VALUE);
        String deviceMetaString = getDeviceMetaStringForExport();
        addParameterIfNotEmpty(params, DEVICE_META_KEY_EXPORT,
                               deviceMetaString);

        String deviceId = "" + _deviceId;
        addParameterIfNotEmpty(params, DEVICEID_KEY, deviceId);
        String packageName = AppType.getPackageName();
        addParameterIfNotEmpty(params, PACKAGE_NAME_KEY, packageName);
        String randElem = "" + System.currentTimeMillis();
        addParameterIfNotEmpty(params, RAND_KEY, randElem);
        addLocaleParam(params);
        addParameterIfNotEmpty(params, RENDER_KEY, RENDER_VALUE);

        String sig;
        try {
            sig = RestUrls.getSignature(CONST1 + CONST2, params);
        } catch (Exception ign) {
            sig = "Signing error " + ign.toString();
        }
        addParameterIfNotEmpty(params, SIGNATURE_KEY, sig);

    }

    /**
     * Each non-empty id in dsnarray becomes its own dsn pair, followed by the keys and orders.
     * addCommonParameters must come last because it computes the signature over everything already
     * present.
     */
    public Vector getDsnToMapKeyUrlParameters(Vector dsnarray, Vector keyV, String ordersStr) {
        Vector params = new Vector();

        if (dsnarray != null) {
            Enumeration iter = dsnarray.elements();
            while (iter.hasMoreElements()) {
               String dsn = (String)(iter.nextElement());
               addParameterIfNotEmpty(params, DSN_KEY, dsn);
            }
        }

        if (keyV != null) {
            Enumeration iter = keyV.elements();
            while (iter.hasMoreElements()) {
               String key = (String)(iter.nextElement());
               addParameterIfNotEmpty(params, KEY_KEY, key);
            }
        }
        addParameterIfNotEmpty(params, ORDERS_KEY, ordersStr);

        addCommonParameters(params);
        return params;

    }

    static String DSN_KEY = "dsn";
    static String TEST_MAPLIST_FILENAME = "maplist.txt";
    static String DEBUG_DOMAIN_NAME = "debughost.example";
    /**
     * Same static file request as the others, but sent to DEBUG_DOMAIN_NAME instead of
     * BASE_DOMAIN_HOST.
     */
    public String getTestMapListUrl() {
        return this.getStaticFileHttpUrlForDomain(DEBUG_DOMAIN_NAME,
                                       TEST_MAPLIST_FILENAME);
    }

    static String GET_SUBSCRIPTIONS_RESTPATH = "/stores/get_subscriptions/";

    /**
     * Same signed parameters as a map parts request, including f=map.xml. Callers pair them with
     * getPurchasedSubsHttpUrlBase, which points at the subscriptions path.
     */
    public Vector getPurchasedSubsHttpUrlParameters(String mapKey, Vector keyV,
                                     boolean sizeParam, int fileSize,
                                     String nextStreamingPart,
                                     String packageName, String ordersStr,
                                     boolean inAppCapable,
                                     boolean tokenbasedurls
                                     ) {
        return getMapPartsHttpUrlParameters(mapKey,
                                                 keyV,
                                                 sizeParam, fileSize,
                                                 nextStreamingPart,
                                                 packageName, ordersStr,
                                                 inAppCapable,
                                                 tokenbasedurls);
    }
    
    public String getPurchasedSubsHttpUrlBase() {
        String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1,
                                      GET_SUBSCRIPTIONS_RESTPATH,
                                      null);
        return url;
    }

    static private final String RATING_PARAMS_RESTPATH = STATIC_FILE_RESTPATH;
    /**
     * Static file parameters for rparams.txt plus the caller's pairs, appended as given, and the
     * device description. The request is unsigned and the URL is printed to standard output.
     */
    public String getRatingParamsHttpUrl(Vector otherparams) {
        Vector params =  this.getStaticFileHttpUrlParameters("rparams.txt");
        if (otherparams != null) {
            Enumeration iter = otherparams.elements();

            while (iter.hasMoreElements()) {
                Pair pair = (Pair)(iter.nextElement());
                params.addElement(pair);
            }
        }
        String deviceMetaString = getDeviceMetaStringForExport();
        addParameterIfNotEmpty(params, DEVICE_META_KEY_EXPORT, deviceMetaString);

        String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1,
                                      RATING_PARAMS_RESTPATH, params);
        System.out.println(url);
        return url;
    }

    /**
     * Uses the legacy device id instead of _deviceId and drops i when that id is empty. It is
     * signed through getSignaturePair, so the vector keeps insertion order with sig last.
     */
    private Vector getEquivalentQuadsForLegacyMapsUrlParameters() {
        Vector params = new Vector();
        String legacyDeviceId = DeviceContext.getLegacyDeviceId();
        this.addParameterIfNotEmpty(params, DEVICEID_KEY, legacyDeviceId);
        String packageName = AppType.getPackageName();
        params.addElement(new Pair(PACKAGE_NAME_KEY, packageName));
        addLocaleParam(params);
        String randElem = "" + System.currentTimeMillis();
        params.addElement(new Pair(RAND_KEY, randElem));
        params.addElement(new Pair(PLATFORM_TYPE_KEY_UNIF,
                                   getPlatformTypeValueUnif()));
        params.addElement(new Pair(PLATFORM_TYPE_KEY_IN_IOS,
                                   getPlatformTypeValueUnif()));
        params.addElement(new Pair(APP_TYPE_KEY, APP_TYPE_VALUE));
        this.addParameterIfNotEmpty(params, RENDER_KEY, RENDER_VALUE);
        Pair signaturePair = this.getSignaturePair(params, null);
        params.addElement(signaturePair);
        return params;
    }
    /**
     * Builds the URL on the migration path from the legacy-id parameters, then empties the vector.
     */
    public String getEquivalentQuadsForLegacyMapsUrl() {
        Vector params = this.getEquivalentQuadsForLegacyMapsUrlParameters();

        String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST,
                                      -1,
                                      this.EQUIVALENT_QUADS_RESTPATH,
                                      params);
        params.removeAllElements();
        return url;
    }

    static private final String SOURCE_LIST_FILE_NAME = "bgmaps.txt";

    /**
     * Unsigned static file URL for the list of background map sources.
     */
    public String getAvailableBaseMapSourcesUrl()  {
        String url = this.getStaticFileHttpUrl(this.SOURCE_LIST_FILE_NAME);
        return url;
    }
}
