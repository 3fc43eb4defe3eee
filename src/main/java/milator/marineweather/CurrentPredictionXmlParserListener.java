/*
 * Callback that receives a parse's container, error flag, accumulated message and error code.
 */
package milator.marineweather;

public interface CurrentPredictionXmlParserListener
{

	public void fileParsed(CurrentPredictionEntryContainer urObj, boolean err,
	        String errMsg,int errorCode);
}
