/*
 * Receives the parsed StationEntry objects, an error flag and the accumulated error text.
 */
package milator.marineweather;

import java.util.Vector;

public interface StationTableParserListener {
	public void stationTableFileParsed(Vector resultsV, boolean err, String errMsg);
}
