/*
 * Sends the input vector to the server and returns the key/DSN pairs to a listener. run calls
 * startOperation, which builds a POST from the inputs, the MapDb key list and an orders string,
 * then runs an AsynchronousHttpUrlGetter. The orders string is fetched only when in-app billing is
 * needed. The getter's setUrlText callback records an error or parses the XML reply with
 * CancellableSearcher.parseDownloadedDSNsElement. It then notifies the listener from inside that
 * callback, unless cancel has been called.
 */
package milator.network;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import milator.storage.AppType;
import milator.storage.GetOrdersString;
import milator.storage.MapDb;
import milator.storage.RestUrls;
import milator.util.Cancellable;

public class DsnToMapkeyConverter implements HttpUrlTextReceiver, Cancellable, Runnable {

    /**
     * resultsV holds Pairs of key and DSN. It is null on error or when the reply held no keydsn
     * elements.
     */
    public interface DsnToMapkeyListener {
        public void dsnToMapkeyConverted(boolean errFlag, String errMsg, Vector resultsV);
    }

    public DsnToMapkeyConverter(DsnToMapkeyListener listener, Vector inputV, Context context) {
        _listener = listener;
        _inputV = inputV;
        _callingContext = context;
        _cancelled = false;
        _errFlag = false;
        _errMesg = "";
        _ahug = null;
        _resultsV = null;
    }

    /**
     * The GetOrdersString runs with the context on the first call only and is then cached in _gos.
     */
    private String getOrdersString() {
        if (_gos == null) {
            _gos = new GetOrdersString();
            _gos.execute(_callingContext);
        }

        return _gos.getOrdersString();
    }

    /**
     * Unlike CancellableSearcher, this class calls the listener right here, once the single reply
     * has been recorded or parsed.
     */
    @Override
    public void setUrlText(Object userData, String url, String text, boolean errFlag, String errMsg) {
        if (errFlag) {
            _errFlag = errFlag;
            _errMesg = errMsg;
        }
        else {
            parseResults(text);
        }
        emitCallback();
    }

    @Override public void allUrlsFetched() {
    }

    /**
     * Records the error in the same fields that a failed fetch uses.
     */
    @Override public void unforeSeenException(String err) {
        _errFlag = true;
        _errMesg = err;
    }

    private void parseResults(String str) {
        try {
            byte[] plainText = str.getBytes("UTF-8");
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            InputStream xmlStream = new ByteArrayInputStream(plainText);
            Document doc = docBuilder.parse(xmlStream);
            Element rootElement = doc.getDocumentElement();
            rootElement.normalize();

            _resultsV = CancellableSearcher.parseDownloadedDSNsElement(rootElement);
        } catch (Exception ex) {
            _errFlag = true;
            _errMesg = ex.toString();
        }
    }

    /**
     * Nothing is reported after cancel or when there is no listener; on error the message is
     * passed along with whatever _resultsV holds.
     */
    private void emitCallback() {
        if (!getCancelled() && _listener != null ) {
            if (_errFlag)
                _listener.dsnToMapkeyConverted(true, _errMesg, _resultsV);
            else
                _listener.dsnToMapkeyConverted(false, "", _resultsV);
        }
    }

    private void startOperation() {
        MapDb mapdb = MapDb.getInstance();
        Vector keyV = mapdb.getKeyList();
        String ordersString = null;
        // Without in-app billing the orders string stays null and is passed on as null.
        boolean inAppPackage = AppType.getInAppBillingNeeded();
        if (inAppPackage)
            ordersString = getOrdersString();

        RestUrls rurls = RestUrls.getInstance();
        String url = rurls.getDsnToMapKeyUrlBase();
        Vector postParams = rurls.getDsnToMapKeyUrlParameters(_inputV, keyV, ordersString);
        // The getter is created here, not in the constructor, so a cancel before run finds it null
        // and only sets the flag. The request is then still sent, but emitCallback drops its
        // result.
        _ahug = new AsynchronousHttpUrlGetter(this);
        _ahug.setUsePost(true);
        _ahug.addPostUrl(null, url, postParams);
        _ahug.execute();
    }

    private void execute() {
        startOperation();
    }

    public boolean getCancelled() {
        return _cancelled;
    }

    @Override
    public void cancel() {
        try {
            _cancelled = true;
            if (_ahug != null)
                _ahug.cancel();
        } catch (Exception ignore) { }
    }

    @Override
    public void run() {
        execute();
    }


    private DsnToMapkeyListener _listener;
    private Vector _inputV;
    private boolean _errFlag, _cancelled;
    private String _errMesg;
    private AsynchronousHttpUrlGetter _ahug;
    private Context _callingContext;
    private GetOrdersString _gos = null;
    private Vector _resultsV;
}
