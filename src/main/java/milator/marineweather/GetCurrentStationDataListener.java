package milator.marineweather;

/**
 * Object of this class gets the call-back when current data parsing
 * is finished.
 *
 */
public interface GetCurrentStationDataListener {
	/**
	 * Called when parsing a current prediction station data is done.
	 * @param container The data.
	 * @param err Whether there was an error parsing.
	 * @param errMesg In case of err, this string will hold more info about the error.
	 * @param errorCode Error code.
	 */
	public void currentStationData(CurrentPredictionEntryContainer container, boolean err,
			String errMesg, int errorCode);
}
