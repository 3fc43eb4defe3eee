package milator.marineweather;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.Vector;

public interface FavoriteStationCollection
{

	boolean addStation(StationEntry station);

	boolean hasStations();

	/***
	 * Returns null if no station was ever added. Each entry is a
	 * StationEntry.
	 **/
	Vector getStationV();

	void serializeAsText(PrintStream stream) throws IOException;

	/**
	 * Adds stations to this collection without clearing it; a station already present is skipped.
	 */
	void unserializeFromText(LineNumberReader reader) throws IOException;

	boolean removeStation(StationEntry station);
}
