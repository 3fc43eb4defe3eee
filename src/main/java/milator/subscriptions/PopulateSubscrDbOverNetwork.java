/*
 * Fetches the user's purchased subscriptions from the server and overwrites the shared
 * subscription db with the reply. SubscrDbImpl.refreshSubs runs it on a new thread, where run
 * calls execute. execute builds the POST parameters and hands them to an
 * AsynchronousHttpUrlGetter, with this object as the receiver. The getter then calls setUrlText or
 * unforeSeenException, which record the outcome in _err and _errStr and report once to the
 * listener. cancel may be called from another thread at any time; it stops the getter and
 * suppresses both the db write and the callback.
 */
package milator.subscriptions;

import android.content.Context;

import java.util.Vector;

import milator.network.AsynchronousHttpUrlGetter;
import milator.network.HttpUrlTextReceiver;
import milator.storage.AppType;
import milator.storage.GetOrdersString;
import milator.storage.MapDb;
import milator.storage.RestUrls;
import milator.storage.TrackStorePreferences;
import milator.util.Cancellable;

public class PopulateSubscrDbOverNetwork implements HttpUrlTextReceiver, Runnable, Cancellable {
    public interface PopulateSubscrDbOverNetworkListener {
        /*
         * errStr is content of error message if err = true.
         */
        public void subscrdbPopulated(boolean err, String errStr);
    }
    /*
     * Private Data members
     */
    private PopulateSubscrDbOverNetworkListener _listener = null;
    /**
     * Set by cancel and read by setUrlText and issueCallback. Once it is true, no db write and no
     * callback happen.
     */
    private boolean _cancelled;
    private boolean _err;
    private String _errStr;
    private Context _callingContext = null;
    /**
     * Created anew by each execute, so cancel can reach the getter only after execute has assigned
     * it.
     */
    private AsynchronousHttpUrlGetter _ahug = null;
    private GetOrdersString _gos = null;

    public PopulateSubscrDbOverNetwork(Context cxt, PopulateSubscrDbOverNetworkListener listener) {
        _ahug = null;
        _callingContext = cxt;
        _listener = listener;
        _cancelled = false;
        _err = false;
        _errStr = "";
    }

    public void cancel() {
        _cancelled = true;
        if (_ahug != null) {
            try {                
                _ahug.cancel();
            } catch (Exception ex) {
                //Ignore
            }
        }
    }

    private boolean getCancelled() {
        return _cancelled;
    }

    private void issueCallback() {
        // Stays silent when no listener was given, which is always the case from refreshSubs, and
        // after cancel.
        if (_listener != null && (getCancelled() == false)) {
            _listener.subscrdbPopulated(_err, _errStr);
        }
    }

    public void setUrlText(Object userData, String url, String text, boolean err, String errStr) {
        if (!err) {
            SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance();
            if (getCancelled() == false) {
                // On success _errStr stays empty, and _err is set only when
                // overwriteSubscriptionDb reports that its file write failed.
                boolean succ = subscrdb.overwriteSubscriptionDb(text);
                if (!succ) {
                    _err = true;
                }
            }
        } else {
            _err = true;
            _errStr = errStr;
        }
        // Reached for every reply, even after cancel; issueCallback then does nothing.
        issueCallback();
    }

    public void allUrlsFetched() {
        //Nothing to do here.
    }

    public void unforeSeenException(String str) {
        _err = true;
        _errStr = str;
        issueCallback();
    }

    private String getOrdersString() {
        // GetOrdersString is created and executed with the calling context only on first use;
        // later calls reuse the same object's result.
        if (_gos == null) {
            _gos = new GetOrdersString();
            _gos.execute(_callingContext);
        }
        return _gos.getOrdersString();
    }
    /*
     * Fetches the purchased subscriptions from the network. Runs
     * in background.
     */
    public void execute() {
        try {
            _ahug = new AsynchronousHttpUrlGetter(this);             
            MapDb mapDb = MapDb.getInstance();
            Vector keyV = mapDb.getKeyList();
            RestUrls rurls = RestUrls.getInstance();
            String url = rurls.getPurchasedSubsHttpUrlBase();
            TrackStorePreferences prefs = TrackStorePreferences.getInstance();
            boolean sizeParam = prefs.getUseSizeParam();
            int fileSize = prefs.getSizeValue();
            // The two empty-string arguments and the trailing true are fixed values. The rest come
            // from the MapDb key list, the size preferences, AppType and the orders string.
            Vector params = rurls.getPurchasedSubsHttpUrlParameters("", keyV, sizeParam, 
                                                                    fileSize, "", 
                                                                    AppType.getPackageName(), getOrdersString(), AppType.getInAppBillingNeeded(), true);                	
            _ahug.addPostUrl(null, url, params);   
            _ahug.setUsePost(true);
            _ahug.execute();
        } catch (Exception ex) {
            // A failure while building or starting the request is reported through the same error
            // path as a network failure.
            _err = true;
            _errStr = ex.toString();
            issueCallback();
        }
    }
    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        execute();
    }
}
