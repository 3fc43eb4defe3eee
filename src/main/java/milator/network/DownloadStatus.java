/*
 * Mutable result record for a download, holding a success flag, an error message and the fetched
 * text, which is kept by default.
 */
package milator.network;

public class DownloadStatus {
    // State on success - succ is TRUE, errMsg is EMPTY
    // State on error - succ is FALSE, errMsg has the corresponding error message
    public DownloadStatus() {
        _succ = false;
        _errMsg = "";
        _text = "";
        _keepText = true;
    }
    public boolean _succ;
    public String _errMsg;
    public String _text;
    boolean _keepText;
}
