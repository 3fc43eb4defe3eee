/*
 * Callback that receives an import's outcome: error flag and accumulated message.
 */
package milator.routeimport;

public interface FileImportListener {
    void fileImported(boolean err, String errMsg);
}
