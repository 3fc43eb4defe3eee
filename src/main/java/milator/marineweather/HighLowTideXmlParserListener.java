package milator.marineweather;

/**
 * Receives the outcome of a HighLowTideXmlParser run.
 */
public interface HighLowTideXmlParserListener {

	/**
	 * called when the file has been parsed or parsing has failed
	 * @param container
	 * @param err
	 * @param errMsg
	 * @param errorCode
	 */
	public void fileParsed(HighLowTidePredictionContainer container, boolean err, String errMsg, int errorCode);
}
