/*
 * Reads and writes station records stored as fixed-size groups of text lines (id, name, longitude,
 * latitude, then padding) and builds the concrete entry for a catalog type. parseLineRecord and
 * writeLineRecord share that line order, and two entries are equal when their station ids match.
 */
package milator.marineweather;

import java.io.EOFException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;

public abstract class StationEntry {
	
	public static final int ZOOM_TO_COMPUTE_MERCXY = 18;
	/**
	 * Positions of each field within one record's lines; lines at any other position are read and
	 * discarded.
	 */
	private static final short KEY_INDEX = 0;
	private static final short VALUE_INDEX = 1;
	private static final short LONGITUDE_INDEX = 2;
	private static final short LATITUDE_INDEX = 3;
	public static final int NUM_LINES_PER_STATION_ENTRY = 5;
	
	public static StationEntry parseLineRecord(LineNumberReader reader, int numLinesPerRecord,
			int type)
	throws IOException 
	{
		String key = "";
		String value = "";
		String lonstr = "";
		String latstr = "";
		for (int i = 0; i < numLinesPerRecord; i++) {
			if (i == KEY_INDEX) {
				key = reader.readLine();
				// Only a missing key line ends the stream; a short final record instead passes
				// null to parseFloat, which throws, and that record yields no entry.
				if (key == null) {
					throw new EOFException("EOF stream reached.");
				}
			} else if (i == VALUE_INDEX) {
				value = reader.readLine();
			} else if (i == LONGITUDE_INDEX) {
				lonstr = reader.readLine();
			} else if (i == LATITUDE_INDEX) {
				latstr = reader.readLine();
			} else {
				reader.readLine();
			}
		}
		
		boolean okayToAdd = true;
		
		float longitude = 0;
		float latitude = 0;
		// A record whose longitude or latitude does not parse returns null rather than failing,
		// e.g. an empty string left unread when numLinesPerRecord is below 4.
		try {
			longitude = Float.parseFloat(lonstr);
			latitude = Float.parseFloat(latstr);
		} catch (Exception e) {
			okayToAdd = false;
		}
		
		return (okayToAdd == true) ? 
				makeStationEntry(key, value, longitude, latitude, type) : null;		
	}
	
	public void writeLineRecord(PrintStream dos, int numLinesPerRecord)
	throws IOException {
		dos.println(this.getStationId());
		dos.println(this.getStationName());
		dos.println(this.getLongitude());
		dos.println(this.getLatitude());
		
		// Pads the four written lines up to numLinesPerRecord, e.g. 5 gives one blank line, so
		// parseLineRecord stays aligned on the next record.
		int numLeft = numLinesPerRecord - 4;
		if (numLeft > 0) {
			for (int i = 0; i < numLeft; i++) {
				dos.println("");
			}
		}
	}
	
	@Override
	public boolean equals(Object other) {
		boolean equals = false;
		if (other instanceof StationEntry) {
			StationEntry otherStation = (StationEntry)other;
			String otherid = otherStation.getStationId();
			String thisstationid = this.getStationId();
			equals = thisstationid.equals(otherid);
		}
		return equals;
	}
	
	public abstract int getType();
	
	public abstract String getStationName();
	
	public abstract String getStationId();
	
	public abstract float getLongitude();
	
	public abstract float getLatitude();
	
	public abstract int getX();
	
	public abstract int getY();
	
	/**
	 * Type codes 0, 1 and 2 map to StationEntryHighLowTide, StationEntryTidalCurrent and
	 * StationEntryActiveCurrent; any other code returns null.
	 */
	public static StationEntry makeStationEntry(String stationid, String stationname, float longitude, float latitude, int type) 
	{
		StationEntry entry = null;
		if (type == 0) {
			entry = new StationEntryHighLowTide(stationid, stationname, longitude, latitude);
		} else if (type == 1) {
			entry = new StationEntryTidalCurrent(stationid, stationname, longitude, latitude);
		} else if (type == 2) {
			entry = new StationEntryActiveCurrent(stationid, stationname, longitude, latitude);
		}
		return entry;
	}
}
