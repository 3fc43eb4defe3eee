package milator.marineweather;

/**
 * Object of this class gets the call-back when tidal data parsing
 * is finished.
 *
 */
public interface GetTidalStationDataListener {
	/**
	 * Called when parsing a tidal prediction station data is done.
	 * @param container The data.
	 * @param err Whether there was an error parsing.
	 * @param errMesg In case of err, this string will hold more info about the error.
	 * @param errorCode Error code.
	 */
	public void tidalStationData(HighLowTidePredictionContainer container, boolean err, String errMesg, int errorCode);
}
