package milator.marineweather;

import java.util.Enumeration;

public interface CurrentPredictionEntryContainer
{
	/**Returns an enumeration of CurrentPredictionEntry objects, 
	 * one for each entry.
	 * 
	 */
	public Enumeration getCurrentPredictionEntriesVI();

	public String getStationName();

	public String getStationId();

	public float getLongitude();

	public float getLatitude();

	public String getTimeZone();

	public String getSpeedUnits();

	public String getDirectionUnits();

	public void print();
}
