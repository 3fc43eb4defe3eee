/*
 * Receives the catalog type code, parsed entries or null, error flag and message.
 */
package milator.rnccatalog;

import java.util.Vector;

public interface RncCatalogFileLoaderListener
{
  public void rncCatalogFileParsed(int catalogType, Vector resultsV, boolean err, String errMsg);
}
