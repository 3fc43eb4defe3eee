/*
 * Callback that receives parsed map entries, an error flag and the error text.
 */
package milator.rnccatalog;

import java.util.Vector;

public interface RncMapTableParserListener {
	public void rncMapTableFileParsed(Vector resultsV, boolean err, String errMsg);
}
