/*
 * Callback through which a catalog file load reports what was requested, the file subtype, the
 * parsed results and any error.
 */
package milator.marineweather;

import java.util.Vector;

public interface WeatherCatalogFileLoaderListener {
    public void weatherCatalogParsed(int countryCode, int catalogType, String  key, int catalogFileType,
                                                            Vector results, boolean err, String errStr);
}
