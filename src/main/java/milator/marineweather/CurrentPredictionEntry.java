package milator.marineweather;

public interface CurrentPredictionEntry
{
	/*!
	 * 4 digit year string
	 */
	public String getYear();

	public String getMonth();

	/*
	 * Day of month (not day of week).
	 */
	public String getDay();

	/*!
	 * Time in 24 hour format, 00:00 to 23:59
	 */
	public String getTime();

	public float getSpeed();

	public float getDirection();

	/*!
	 * Will be EBB etc,
	 */
	public int getType();

	/**
	 * Values returned by getType. NONE is what an entry reports when no type was set; UNKNOWN is
	 * never assigned by the shown parser.
	 */
	public static final int EBB = 1;
	public static final int FLOOD = 2;
	public static final int SLACK = 0;
	public static final int NONE = 3;
	public static final int UNKNOWN = -1;

}
