/*
 * Entry point to the on-disk global area store. The single instance is a GlobalAreaDbImpl, created
 * on the first getInstance call and shared by every later caller.
 */
package milator.globalarea;

public abstract class GlobalAreaDb {
	private static GlobalAreaDb _singleton = null;
	
	public static GlobalAreaDb getInstance() {
		if (_singleton == null) {
			_singleton = new GlobalAreaDbImpl();
		}
		return _singleton;
	}
	
	public abstract String getDbDirUrlForCountry(int countryCode);
	public abstract boolean prepareForDownload(int countryCode);
	public abstract String getFileUrlForTileIntervals(int countryCode);
    	
}
