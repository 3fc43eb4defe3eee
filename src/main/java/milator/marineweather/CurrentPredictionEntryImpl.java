/*
 * Stores one current prediction parsed from XML: a timestamp split into year, month, day and an
 * "HH:MM" time, plus speed, direction and an ebb, flood or slack type. The handler creates one
 * entry per item element and calls the setters as each child element ends. The getters return
 * zero-padded text, and toString renders the entry back in the item, timeStamp, CS and CD tag
 * shape.
 */
package milator.marineweather;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import milator.util.DateTimeUtil;

class CurrentPredictionEntryImpl implements CurrentPredictionEntry
{
	private int _year;
	private short _month;
	private short _day;
	private String _time;
	private float _speed;
	private float _direction;
	private char _type;

	/**
	 * Speed and direction start as NaN, so a missing CS or CD element reads as NaN rather than 0;
	 * type starts as NONE for items without a recognized type attribute.
	 */
	public CurrentPredictionEntryImpl()
	{
		_year = 0;
		_month = 0;
		_day = 0;
		_time = "";
		_speed = Float.NaN;
		_direction = Float.NaN;
		_type = (char) CurrentPredictionEntry.NONE;

	}

	/***********************************************************/
	/*
	 * A "Z" is appended to the timestamp if it is missing, then the
	 * fields are taken either in the phone's time zone or in GMT.
	 */
	/***********************************************************/
        public void setTimeStamp(String timeStamp,boolean usePhoneTimezone) throws IllegalArgumentException
	{
		// The trailing Z marks the stamp as UTC before it is parsed; a stamp that already ends in
		// Z is left alone.
		if (!timeStamp.endsWith("Z"))
			timeStamp += "Z";

		long time = DateTimeUtil.parseUniversalDateStamp(timeStamp);
		// A result of 0 is taken as a parse failure.
		if (time == 0)
		{
			throw new IllegalArgumentException("Error parsing timestamp:"
					+ timeStamp);
		}
		Calendar cal;
                
                // The phone's default zone turns the instant into local wall time; otherwise the
                // fields are read in GMT.
                if (usePhoneTimezone)
                    cal = Calendar.getInstance();
                else
                    cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                
		cal.setTime(new Date(time));

		_year = cal.get(Calendar.YEAR);
		// Calendar months count from 0, so January arrives as 0 and is stored as 1.
		_month = (short) (cal.get(Calendar.MONTH) + 1);
		_day = (short) cal.get(Calendar.DAY_OF_MONTH);
		String hour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
		// Single digits get a leading zero, e.g. hour 7 and minute 5 give "07:05".
		if (hour.length() == 1)
			hour = "0" + hour;
		String minute = String.valueOf(cal.get(Calendar.MINUTE));
		if (minute.length() == 1)
			minute = "0" + minute;
		_time = hour + ":" + minute;
	}

	public void setSpeed(String value) throws IllegalArgumentException
	{
		try
		{
			_speed = Float.parseFloat(value);
		} catch (Exception ex)
		{
			throw new IllegalArgumentException("Error parsing speed:"
					+ ex.toString());
		}
	}

	public void setDirection(String value) throws IllegalArgumentException
	{
		try
		{
			_direction = Float.parseFloat(value);
		} catch (Exception ex)
		{
			throw new IllegalArgumentException("Error parsing direction:"
					+ ex.toString());
		}
	}

	/*** 4 digit year string ***/
	@Override
	public String getYear()
	{
		return "" + _year;

	}

	@Override
	public String getMonth()
	{
		// Pads to two digits, e.g. month 3 gives "03"; before any timestamp is set this gives
		// "00".
		return (_month < 10) ? ("0" + _month) : ("" + _month);

	}

	/*** Day of month (not day of week). ***/
	@Override
	public String getDay()
	{
		return (_day < 10) ? ("0" + _day) : ("" + _day);
	}

	/*** Time in 24 hour format, 00:00 to 23:59 ***/
	@Override
	public String getTime()
	{
		return _time;

	}

	@Override
	public float getSpeed()
	{
		return _speed;
	}

	@Override
	public float getDirection()
	{
		return _direction;

	}

	/*** Will be EBB etc, ***/
	@Override
	public int getType()
	{
		return (int) _type;

	}

	public void setType(int type)
	{
		// Stored as a char; EBB, FLOOD, SLACK and NONE come back unchanged from getType.
		_type = (char) type;
	}

	/**
	 * @return String that looks like this <item><timeStamp>yyyy-mm-dd hh:mm
	 *         </timeStamp><CS>speed</CS><CD>direction</CD> </item>
	 */
	@Override
	public String toString()
	{

		StringBuffer buffer;

		buffer = new StringBuffer();

		buffer.append("<item>");
		buffer.append("<timeStamp>");
		buffer.append(getYear());
		buffer.append("-");
		buffer.append(getMonth());
		buffer.append("-");
		buffer.append(getDay());
		buffer.append(" ");
		buffer.append(getTime());
		buffer.append("</timeStamp>");

		buffer.append("<CS>");
		// A speed or direction that was never set appends as "NaN".
		buffer.append(getSpeed());
		buffer.append("</CS>");
		buffer.append("<CD>");
		buffer.append(getDirection());
		buffer.append("</CD>");

		buffer.append(" ");
		buffer.append("</item>");

		return buffer.toString();
	}

}
