/*
 * Lays out the store on disk as the preferences' base folder, then "globalarea/", then one folder
 * per country named by its server-side country name, with the tile-interval XML file inside that
 * folder. prepareForDownload creates the parent folder before the country folder, because the
 * country folder sits inside it.
 */
package milator.globalarea;

import java.util.Locale;

import milator.storage.RestUrls;
import milator.storage.TrackStorePreferences;
import milator.util.FileUtil;

class GlobalAreaDbImpl extends GlobalAreaDb {

	private static final String DIRNAME = "globalarea";
	private static String PREFIX_FOR_INTERVAL_FILE = "global_area_gen_";
	
	private String getDbDirUrl() {
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		String basedir = prefs.getBaseDirUrl();
		// The slash is added only when it is missing, so a base of "/data/app" or "/data/app/"
		// both give "/data/app/globalarea/".
		if (!basedir.endsWith("/")) {
			basedir = basedir + "/";
		}
		String dirUrl = basedir + DIRNAME + "/";
		return dirUrl;
	}
	
	public String getDbDirUrlForCountry(int countryCode) {
		String dirUrl = getDbDirUrl();
		RestUrls rurls = RestUrls.getInstance();
		String threeLetterCode = rurls.getServerSideCountryName(countryCode);
		String retVal = dirUrl + threeLetterCode + "/";
		return retVal;
	}
	
	public String getFileUrlForTileIntervals(int countryCode) {
		String dirUrl = getDbDirUrlForCountry(countryCode);
		RestUrls rurls = RestUrls.getInstance();
		String threeLetterCode = rurls.getServerSideCountryName(countryCode);
		// The folder keeps the server-side name's case, but the file name lowercases it with the
		// English locale so that locale-specific case rules cannot change the letters. For
		// example, "ABC" gives ".../ABC/global_area_gen_abc.xml".
		String threecc = threeLetterCode.toLowerCase(Locale.ENGLISH);
		String retVal = dirUrl + PREFIX_FOR_INTERVAL_FILE + threecc + ".xml";
    	return retVal;
	}
	
	public boolean prepareDb() {
    	String dirUrl = getDbDirUrl();
    	boolean retVal = FileUtil.createDir(dirUrl);
    	return retVal;
	}
	
    /*
     * The country dir will contain the following files:
     * 
     * global_area_gen_{countrycode}.xml -- Contains an intervals structure for tiles
     */    
    public boolean prepareForDownload(int countryCode) {
    	// The country folder is tried only after the "globalarea" folder exists. If that first
    	// step fails, the method returns false without touching the country folder.
    	boolean retVal = prepareDb();
    	if (!retVal) {
    		retVal = false;
    	} else {
    		String dirUrl = getDbDirUrlForCountry(countryCode);
    		retVal = FileUtil.createDir(dirUrl);
    	}
    	return retVal;
    }
}
