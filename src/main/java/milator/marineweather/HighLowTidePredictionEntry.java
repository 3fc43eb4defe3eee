package milator.marineweather;

/**
 * Date parts are returned as strings, and times are kept in their source form.
 */
public interface HighLowTidePredictionEntry {
	// These methods return strings so that client code does not need to 
	// worry about adding preceding 0s
	public String getYear();
	public String getMonth();
	public String getDay();
	public String getWeekday();
	/**
	 * Returns the time of this prediction as 10:35AM or 21:15
	 * @return
	 */
	public String getTime();
	/**
	 * The height is stored in whatever units the container reports.
	 */
	public float getHeight();
	/**
	 * Whether this is a low or high prediction.
	 * @return true if low prediction, else prediction is for high tide.
	 */
	public boolean isLow();
}
