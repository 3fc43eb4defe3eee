package milator.marineweather;

import milator.util.StringUtil;

class HighLowTidePredictionEntryImpl implements HighLowTidePredictionEntry {
	/**
	 * Dates are split on "-" first, and "/" is tried only if that doesn't give exactly three
	 * fields.
	 */
	private static final String DATE_FIELD_SEPARATOR = "-";
	private int _year;
	// values are 1 to 12
	private short _month;
	// values are 1 to 31
	private short _day;
	private String _weekday;
	private String _time;
	private float _height;
	private boolean _low;

	public HighLowTidePredictionEntryImpl() {
		_year = 0;
		_month = 0;
		_day = 0;
		_weekday = "";
		_time = "";
		_height = 0.0f;
		_low = true;
	}

	/**
	 * Sets the date from the given string. The string must be in YYYY/MM/DD
	 * or YYYY-MM-DD format
	 * 
	 * @param yyyyslashmmslashdd
	 *            A date field in YYYY/MM/DD or YYYY-MM-DD format.
	 * @throws IllegalArgumentException
	 *             if the given string is not of the correct format.
	 */
	public void setMMDDYYYY(String yyyyslashmmslashdd)
			throws IllegalArgumentException {
		yyyyslashmmslashdd = yyyyslashmmslashdd.trim();
		String[] fields = StringUtil.split(yyyyslashmmslashdd, DATE_FIELD_SEPARATOR);
		// A string that splits into exactly three "-" fields is taken as-is, and "/" is not tried.
		if (fields.length != 3) {
			fields = StringUtil.split(yyyyslashmmslashdd, "/");
			if (fields.length != 3) {
				throw new IllegalArgumentException(
						"Date string must be in YYYY/MM/DD or YYYY-MM-DD format");
			}
		}
		try {
			// Field values are not range-checked, so a month of 13 or a day of 0 is accepted.
			_year = Integer.parseInt(fields[0]);
			_month = Short.parseShort(fields[1]);
			_day = Short.parseShort(fields[2]);
		} catch (Exception ex) {
			throw new IllegalArgumentException("Error parsing date:"
					+ ex.toString());
		}
	}

	/**
	 * Sets the weekday string. No error checking is done.
	 * 
	 * @param weekday
	 *            Three character weekday designator. Eg: "Tue"
	 */
	public void setWeekday(String weekday) {
		_weekday = weekday.trim();
	}

	/**
	 * Sets the time from the given string, with all spaces removed.
	 * The given string may be of the form 10:35 AM or 21:15.
	 * No error checking is done.
	 * 
	 * @param time
	 *            A time string.
	 */
	public void setTime(String time) {
		// Every space is removed, so "10:35 AM" becomes "10:35AM".
		_time = StringUtil.replaceAll(time, " ", "");
	}

	/**
	 * Sets the height from the given string.
	 * 
	 * @param height
	 *            A string representing a floating point value.
	 * @throws IllegalArgumentException
	 *             if the given string is not of the correct format.
	 */
	public void setHeight(String height) throws IllegalArgumentException {
		try {
			_height = Float.parseFloat(height);
		} catch (Exception ex) {
			throw new IllegalArgumentException("Error parsing height:"
					+ ex.toString());
		}
	}

	/**
	 * Sets whether it is a high or low prediction value. The given string must
	 * either be "H" or "L".
	 * 
	 * @param highLow
	 *            Must either be "H" or "L"
	 */
	public void setHighLow(String highLow) {
		highLow = highLow.trim();
		// Any value other than "H" or "L" leaves _low unchanged, and a new entry defaults to low.
		if (highLow.equalsIgnoreCase("H")) {
			_low = false;
		} else if (highLow.equalsIgnoreCase("L")) {
			_low = true;
		}
	}

	public String getYear() {
		return "" + _year;
	}

	public String getMonth() {
		// Single-digit values are padded: month 3 becomes "03". The year is not padded.
		if (_month < 10) {
			return "0" + _month;
		} else {
			return "" + _month;
		}
	}

	public String getDay() {
		if (_day < 10) {
			return "0" + _day;
		} else {
			return "" + _day;
		}
	}

	public String getWeekday() {
		return _weekday;
	}

	public String getTime() {
		return _time;
	}

	public float getHeight() {
		return _height;
	}

	public boolean isLow() {
		return _low;
	}

	public String toString() {
		// The date is always written with "-" separators, whatever separator was parsed.
		String retVal = "<item><date>" + getYear() + "-" + getMonth() + "-"
				+ getDay() + "</date>" + "<day>" + getWeekday() + "</day>"
				+ "<time>" + getTime() + "</time>" + "<pred>" + getHeight()
				+ "</pred>" + "<highlow>" + (isLow() ? "L" : "H") + "</highlow>"
				+ " </item>";
		return retVal;
	}
}
