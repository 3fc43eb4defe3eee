/*
 * Holds station metadata and an ordered list of HighLowTidePredictionEntry objects, filled through
 * its setters and addHighLowTidePredictionEntry. getStationInfo turns the metadata into a run of
 * XML elements; print writes that to standard output and serializeXml writes it to a stream, each
 * followed by every entry's toString in insertion order.
 */
package milator.marineweather;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class HighLowTidePredictionContainerImpl implements HighLowTidePredictionContainer {
	/**
	 * Used until setTimeZone is called; all other metadata starts as an empty string.
	 */
	private static final String DEFAULT_TIMEZONE_VALUE="LST/LDT";
	private Vector _entryV;
	private String _state;
	private String _stationName;
	private String _stationId;
	private String _stationType;
	private String _timeZone;
	private String _dataUnits;
	private String _datum;
	
	public HighLowTidePredictionContainerImpl() {
		_entryV = new Vector();
		_state = "";
		_stationName = "";
		_stationId = "";
		_stationType = "";
		_timeZone = DEFAULT_TIMEZONE_VALUE;
		_dataUnits = "";
		_datum = "";
	}
	
	/**
	 * Returns entries in the order they were added.
	 */
	public Enumeration getHighLowPredictionEntriesVI() {
		return _entryV.elements();
	}
	
	public void setState(String state) {
		// Every setter trims its argument, so a null argument throws NullPointerException.
		_state = state.trim();
	}

	public String getState() {
		return _state;
	}

	public void setStationName(String n) {
		_stationName = n.trim();
	}

	public String getStationName() {
		return _stationName;
	}
	
	public void setStationId(String id) {
		_stationId = id.trim();
	}

	public String getStationId() {
		return _stationId;
	}

	public void setStationType(String id) {
		_stationType = id.trim();
	}

	public String getStationType() {
		return _stationType;
	}

	public void setTimeZone(String ztz) {
		_timeZone = ztz.trim();
	}

	public String getTimeZone() {
		return _timeZone;
	}
	public void setDataUnits(String dataUnits) {
		_dataUnits = dataUnits.trim();
	}

	public String getDataUnits() {
		return _dataUnits;
	}

	public void setDatum(String datum) {
		_datum = datum.trim();
	}
	public String getDatum() {
		return _datum;
	}
	
	public void addHighLowTidePredictionEntry(HighLowTidePredictionEntry e) {
		_entryV.addElement(e);
	}
	
	private String getStationInfo() {
		// Values are inserted without escaping, in the order name, state, id, type, units, time
		// zone, datum.
		String info = "<stationname>" + getStationName() + "</stationname>" + 
		"<state>" + getState() + "</state>" +
		"<stationid>" + getStationId() + "</stationid>" +
		"<stationtype>" + getStationType() + "</stationtype>" +
		"<dataUnits>" + getDataUnits() + "</dataUnits>" + 
		"<Timezone>" + getTimeZone() + "</Timezone>" +
		"<Datum>" + getDatum() + "</Datum>";
		return info;
	}
	public void print() {
		String info = getStationInfo();
		System.out.println(info);
		Enumeration iter = getHighLowPredictionEntriesVI();
		while (iter.hasMoreElements()) {
			HighLowTidePredictionEntry entry = (HighLowTidePredictionEntry)iter.nextElement();
			System.out.println(entry.toString());
		}
	}
	
	public void serializeXml(OutputStream os) throws IOException {
		byte [] data;

		// Each piece is encoded as UTF-8 and ends with CRLF; the output is one datainfo element
		// holding the station info line and then one line per entry.
		data = "<datainfo>\r\n".getBytes("UTF-8");
		os.write(data);

		data = (getStationInfo() + "\r\n").getBytes("UTF-8");
		os.write(data);
		
		Enumeration iter = getHighLowPredictionEntriesVI();
		while (iter.hasMoreElements()) {
			HighLowTidePredictionEntry entry = (HighLowTidePredictionEntry)iter.nextElement();
			data = (entry.toString() + "\r\n").getBytes("UTF-8");
			os.write(data);
		}
		data = "</datainfo>\r\n".getBytes("UTF-8");
		os.write(data);
	}
}
