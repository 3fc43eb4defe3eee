/*
 * Fetches the text listing available base map sources from the URL given by RestUrls and passes it
 * unchanged to the listener, which parses it. run starts an AsynchronousHttpUrlGetter, and
 * setUrlText or unforeSeenException record the outcome. issueCallback then reports text, error
 * flag and message unless cancel was called first.
 */
package milator.backgroundmaps;

import milator.network.AsynchronousHttpUrlGetter;
import milator.network.HttpUrlTextReceiver;
import milator.storage.RestUrls;
import milator.util.Cancellable;

// Fetch list of available background maps over the network
class PopulateBaseMapSourcesOverNetwork implements HttpUrlTextReceiver, Runnable, Cancellable {
    public interface PopulateBaseMapSourcesOverNetworkListener {
        public void availableSourcesAsText(String text, boolean err, String errStr);
    }
    
    PopulateBaseMapSourcesOverNetwork(PopulateBaseMapSourcesOverNetworkListener listener) {
        _ahug = null;
        _listener = listener;
        _text = "";
        _cancelled = false;
        _err = false;
        _errStr = "";
    }

    public void cancel() {
        _cancelled = true;
        if (_ahug != null) {
            try {
                _ahug.cancel();
            } catch (Exception e) {
            }
        }
    }

    private boolean getCancelled() {
        return _cancelled;
    }
    
    
    /**
     * Cancellation only suppresses this report; with no listener the result is simply dropped.
     */
    private void issueCallback() {
        if (_listener != null && !getCancelled()) {
            _listener.availableSourcesAsText(_text, _err, _errStr);
        }
    }
    // Implementation of HttpUrlTextReceiver
    public void setUrlText(Object userData, String url, String text, boolean errFlag, String errMsg) {
        // On error the text may not be a source list; the listener checks the flag before parsing
        // it.
        _text = text;
        _err = errFlag;
        _errStr = errMsg;
        issueCallback();
    }
    
    public void allUrlsFetched() {
    }
    
    public void unforeSeenException(String err) {
        _err = true;
        _errStr = err;
        issueCallback();
    }
    // End of Implementation of HttpUrlTextReceiver
    
    public void execute() {
        // Exceptions from looking up the URL or starting the fetch are reported as an error with
        // the exception's text.
        try {
            _ahug = new AsynchronousHttpUrlGetter(this);

            RestUrls rurls = RestUrls.getInstance();
            String url = rurls.getAvailableBaseMapSourcesUrl();
            _ahug.addUrl(null, url);
            _ahug.execute();
        } catch (Exception ex) {
            _err = true;
            _errStr = ex.toString();
            issueCallback();
        }
    }

    public void run() {
        execute();
    }
    
    private AsynchronousHttpUrlGetter _ahug = null;
    private PopulateBaseMapSourcesOverNetworkListener _listener;
    private String _text;
    private boolean _cancelled;
    private boolean _err;
    private String _errStr;
    
}
