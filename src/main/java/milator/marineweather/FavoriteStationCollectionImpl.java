package milator.marineweather;

import java.io.EOFException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

public class FavoriteStationCollectionImpl implements FavoriteStationCollection
{

	/**
	 * Holds all station types, not just tide stations. It stays null until the first add.
	 */
	private Vector _tidalSationV = null;

	private static final String TIDAL_STATION_CATEGORY_NAME = "Tide Stations";
	private static final String TIDAL_CURRENT_STATION_CATEGORY_NAME = "Tidal Current Stations";
	private static final String ACTIVE_CURRENT_STATION_CATEGORY_NAME = "Active Current Stations";
	private static final int FAVORITE_STATION_FILE_VERSION = 0;

	public FavoriteStationCollectionImpl()
	{

	}

	@Override
    public boolean addStation(StationEntry station)
	{
		if (_tidalSationV == null)
			_tidalSationV = new Vector();

		boolean added = false;

		boolean already;

		// Duplicates are detected through StationEntry.equals.
		already = _tidalSationV.contains(station);
		if (!already)
		{
			_tidalSationV.addElement(station);
			added = true;
		} else
			System.out.println("Station already added.");

		return added;
	}

	@Override
    public boolean hasStations()
	{
		return (_tidalSationV != null) && (_tidalSationV.size() != 0);
	}

	/***
	 * Each entry of vector is StationEntry object corresponding to a tide or
	 * current station
	 **/
	@Override
    public Vector getStationV()
	{
		return _tidalSationV;
	}

	/*
	 * Version number on first line. Will be 0.
	 * 
	 * A file will contain sections for each station category. Each section
	 * starts with a line with station category name. A line with number of lines
	 * in category. lines containing attribute/value pairs
	 */
	@Override
	public void serializeAsText(PrintStream stream) throws IOException
	{
		// Version line first, then for each station a category line, a line count and the record
		// lines; an empty collection writes only the version.
		stream.println(FAVORITE_STATION_FILE_VERSION);

		if (hasStations())
		{
			Vector stationV = getStationV();

			StationEntry entry;

			for (Enumeration iter = stationV.elements(); iter.hasMoreElements();)
			{
				entry = (StationEntry) iter.nextElement();
				StationEntry geoEntry = (StationEntry) entry;
				int type = geoEntry.getType();

				// 0: tide station, 1: tidal current station, 2: active current station
				if (type == 0)
					stream.println(TIDAL_STATION_CATEGORY_NAME);
				else if (type == 1)
					stream.println(TIDAL_CURRENT_STATION_CATEGORY_NAME);
				else if (type == 2)
					stream.println(ACTIVE_CURRENT_STATION_CATEGORY_NAME);
				else
				{
					System.out.println("Unhandled station type.");
					// A station of an unhandled type is left out of the file entirely.
					continue;
				}

				// Each station record takes 5 lines
				stream.println(5);
				geoEntry.writeLineRecord(stream, 5);
			}
		}
	}

	@Override
	public void unserializeFromText(LineNumberReader reader) throws IOException
	{
		String line;

		try
		{
			// First line holds the file version; it is not checked
			line = reader.readLine();

			while (true)
			{
				line = reader.readLine();
				if (line == null)
					break;

				String category = line;

				line = reader.readLine();
				int numLines = Integer.parseInt(line);

				boolean found = true;
				int stationType = -1;

				if (category.equals(TIDAL_STATION_CATEGORY_NAME))
					stationType = 0;
				else if (category.equals(ACTIVE_CURRENT_STATION_CATEGORY_NAME))
					stationType = 2;
				else if (category.equals(TIDAL_CURRENT_STATION_CATEGORY_NAME))
					stationType = 1;
				else
					found = false;

				if (!found)
				{
					System.out.println("Unknown favorite station cateogry.");

					// Skips an unknown category's records so that the next category line stays
					// aligned.
					for (int ii = 0; ii < numLines; ii++) // eat up lines
						reader.readLine();
					continue;
				}



                                StationEntry geoEntry = StationEntry.parseLineRecord(reader, numLines, stationType);
				// A record that fails to parse is dropped, and reading goes on with the next
				// category.
				if(geoEntry!=null)
                                    addStation(geoEntry);

			}
		} catch (EOFException ex)
		{
		} catch (Exception ex)
		{
			// Parse errors, such as a non-numeric count, are rethrown as IOException; stations
			// already added stay in the collection.
			throw new IOException(ex.toString());
		}

	}

	@Override
	public boolean removeStation(StationEntry station)
	{
		// Returns false when the station is not present or the collection is empty.
		if (hasStations())
			return _tidalSationV.removeElement(station);

		return false;
	}
}
