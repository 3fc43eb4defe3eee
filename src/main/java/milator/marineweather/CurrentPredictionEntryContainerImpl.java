/*
 * Holds one station's current predictions in the order they were added, together with station
 * name, id, time zone, coordinates and units. The XML handler fills it through the setters, and
 * readers use the interface getters. Units start as "Knots" and "Degrees True". print() writes the
 * metadata as tags on one line, then each entry's toString on its own line.
 */
package milator.marineweather;

import java.util.Enumeration;
import java.util.Vector;

public class CurrentPredictionEntryContainerImpl implements
		CurrentPredictionEntryContainer
{
	private Vector _entryV;
	private String _stationName;
	private String _stationId;
	private String _timeZone;
	private String _speedUnits;
	private String _directionUnits;
	private float _longitude;
	private float _latitude;

	/**
	 * Strings start empty and coordinates at 0, so a document that lacks those elements leaves
	 * these defaults in place.
	 */
	public CurrentPredictionEntryContainerImpl()
	{
		_entryV = new Vector();
		_stationName = "";
		_stationId = "";
		_timeZone = "";
		_speedUnits = "Knots";
		_directionUnits = "Degrees True";
		_longitude = 0;
		_latitude = 0;
	}

	@Override
	public Enumeration getCurrentPredictionEntriesVI()
	{
		// Entries come back in the order addCurrentPredictionEntry received them.
		return _entryV.elements();
	}

	public void setStationName(String value)
	{
		// Trimming strips whitespace that surrounds the text between XML tags; a null value throws
		// NullPointerException.
		_stationName = value.trim();
	}

	@Override
	public String getStationName()
	{
		return _stationName;
	}

	public void setStationId(String value)
	{
		_stationId = value.trim();
	}

	@Override
	public String getStationId()
	{
		return _stationId;
	}

	public void setLongitude(String value) throws IllegalArgumentException
	{
		try
		{
			// Any parse failure, including a null or empty string, is rethrown as
			// IllegalArgumentException, and the previous longitude stays in place.
			_longitude = Float.parseFloat(value);
		} catch (Exception ex)
		{
			throw new IllegalArgumentException("Error parsing longitude:"
					+ ex.toString());
		}
	}

	@Override
	public float getLongitude()
	{
		return _longitude;
	}

	public void setLatitude(String value) throws IllegalArgumentException
	{
		try
		{
			_latitude = Float.parseFloat(value);
		} catch (Exception ex)
		{
			throw new IllegalArgumentException("Error parsing latitude:"
					+ ex.toString());
		}
	}

	@Override
	public float getLatitude()
	{
		return _latitude;
	}

	public void setTimeZone(String value)
	{
		_timeZone = value.trim();
	}

	@Override
	public String getTimeZone()
	{
		return _timeZone;
	}

	public void addCurrentPredictionEntry(CurrentPredictionEntry entry)
	{
		_entryV.addElement(entry);
	}

	public void setUnit(String unit)
	{
	        // Matching ignores case and looks for substrings, e.g. "knots, degrees true" passes
	        // both tests; text containing neither word leaves both units unchanged.
	        String workStr = unit.toLowerCase();
		if (workStr.indexOf("degrees") != -1)
			_directionUnits = "Degrees True";
		if (workStr.indexOf("knots") != -1)
			_speedUnits = "Knots";
	}

	@Override
	public String getSpeedUnits()
	{
		return _speedUnits;
	}

	// Units will be "Degrees True";
	@Override
	public String getDirectionUnits()
	{
		return _directionUnits;

	}

	@Override
	public void print()
	{
		StringBuffer buffer;

		buffer = new StringBuffer();
		buffer.append("<stationname>");
		buffer.append(getStationName());
		buffer.append("</stationname><stationid>");
		buffer.append(getStationId());
		buffer.append("</stationid>");

		buffer.append("<units>");
		buffer.append(getSpeedUnits());
		buffer.append(",");
		buffer.append(getDirectionUnits());
		buffer.append("</units>");

		buffer.append("<Timezone>");
		buffer.append(getTimeZone());
		buffer.append("</Timezone>");

		System.out.println(buffer.toString());

		// Entries print after the header line, one per line, in insertion order.
		for (Enumeration iter = getCurrentPredictionEntriesVI(); iter
				.hasMoreElements();)
		{
			CurrentPredictionEntry pred = (CurrentPredictionEntry) iter
					.nextElement();
			System.out.println(pred.toString());
		}
	}

}
