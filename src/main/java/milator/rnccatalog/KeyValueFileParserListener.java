/*
 * Receives parsed key/value Pairs or null, plus error flag and message.
 */
package milator.rnccatalog;

import java.util.Vector;

public interface KeyValueFileParserListener
{
  public void keyValueFileParsed(Vector keyValuePairsV, boolean err, String errStr);
}
