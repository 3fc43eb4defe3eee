/*
 * Downloads one base map source's tile JSON and stores it locally. run, usually on a separate
 * thread, starts an AsynchronousHttpUrlGetter for the single URL. Text arrives in setUrlText and
 * failures in unforeSeenException, and both funnel into issueCallback. That method checks the text
 * parses as a JSON object or array, saves it through BaseMapSources under the source key, and
 * reports text, error flag and message; after cancel no report is made.
 */
package milator.backgroundmaps;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import milator.network.AsynchronousHttpUrlGetter;
import milator.network.HttpUrlTextReceiver;
import milator.util.Cancellable;

// Fetch the tile json of a background map source over the network and save it
class GetTileJsonOverNetwork implements HttpUrlTextReceiver, Runnable, Cancellable {
    public interface GetTileJsonOverNetworkListener {
        public void availableJsonAsText(String text, boolean err, String errStr, String basemapSourceKey);
    }
    
    GetTileJsonOverNetwork(GetTileJsonOverNetworkListener listener, String url, String basemapSourceKey) {
        _ahug = null;
        _listener = listener;
        _url = url;
        _basemapSourceKey = basemapSourceKey;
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
     * True when the text parses as a JSON object or, failing that, as a JSON array; any other
     * exception also counts as invalid.
     */
    private static boolean isJSONValid(String test) {
        boolean valid = false;
        try {
            new JSONObject(test);
        } catch(JSONException e) {
            try {
                new JSONArray(test);
            } catch(JSONException jPe) {
                return valid;
            }
        } catch(Exception e) {
            return valid;
        }
        return true;
    }
    /**
     * The error flag and message carry forward: a fetch error skips validation and saving, while
     * invalid or unsavable text sets its own message, e.g. a key that saveJsonForBasemapSource
     * rejects reports that IOException's text.
     */
    private void issueCallback() {
        if (_listener != null && !getCancelled()) {
            // check if valid json
            if (!_err) {
                boolean isvalid = isJSONValid(_text);
                if (!isvalid) {
                    _err = true;
                    _errStr = "Tile Json is invalid.";
                }
            }
            
            if (!_err) {
                // all good so far
                // save the json
                try {
                    BaseMapSources bms = BaseMapSources.getInstance();
                    bms.saveJsonForBasemapSource(_text, _basemapSourceKey);
                } catch (Exception ex) {
                    _err = true;
                    _errStr = ex.toString();
                }
            }
            _listener.availableJsonAsText(_text, _err, _errStr, _basemapSourceKey);
        }
    }
    // Implementation of HttpUrlTextReceiver
    public void setUrlText(Object userData, String url, String text, boolean errFlag, String errMsg) {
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
        try {
            // A failure to set up or start the fetch is reported through the same callback path.
            _ahug = new AsynchronousHttpUrlGetter(this);
            _ahug.addUrl(null, _url);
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
    private GetTileJsonOverNetworkListener _listener;
    private String _url;
    private String _basemapSourceKey;
    private String _text;
    /**
     * Set by cancel and checked only in issueCallback, so a fetch already under way still runs but
     * its result is dropped.
     */
    private boolean _cancelled;
    private boolean _err;
    private String _errStr;
    
}
