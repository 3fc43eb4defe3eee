/*
 * Queues entries with addUrl or addPostUrl, then walks them with execute, either directly or
 * through run on another thread. Each fetch creates a fresh HttpUtil or HttpPostUtil and stores it
 * in a field, so cancel, called from another thread, can reach the request in progress. The
 * volatile cancel flag is checked before and after every fetch and before each final callback.
 * Every receiver callback is made on the executing thread, in queue order.
 */
package milator.network;

import java.util.Enumeration;
import java.util.Vector;

import milator.util.Cancellable;
import milator.util.HttpPostUtil;
import milator.util.HttpUtil;

//------------------------------------------------------------------------------------------
/**
 * Fetches the text of each queued URL in order and hands it to the receiver: the text-fetching
 * twin of AsynchronousFileDownloader. The callbacks run on the thread that executes the fetch.
 * After cancel() no callback is made.
 */
public class AsynchronousHttpUrlGetter implements Runnable, Cancellable
{
    // one queued URL
    private static class UrlEntry
    {
        Object _userData;
        String _url;
        /**
         * Null for entries added with addUrl. It is passed on only when _usePost is set.
         */
        Vector _postParams;

        UrlEntry(Object userData, String url, Vector postParams)
        {
            _userData = userData;
            _url = url;
            _postParams = postParams;
        }
    }

    // gets the text of each URL
    private HttpUrlTextReceiver _receiver;
    // the queued UrlEntry objects
    private Vector _urls;
    // set when the fetch is cancelled
    private volatile boolean _cancelled;
    // use the POST method? Read when execute runs, so it may be set after the URLs are added.
    private boolean _usePost;
    // the helper of the fetch in progress, if any
    private HttpUtil _httpUtil;
    private HttpPostUtil _httpPostUtil;

    //---------------------------------------------------------------------------
    public AsynchronousHttpUrlGetter(HttpUrlTextReceiver receiver)
    {
        super();
        _receiver = receiver;
        _urls = new Vector();
        _cancelled = false;
        _usePost = false;
        _httpUtil = null;
        _httpPostUtil = null;
    }

    public void setUsePost(boolean flag)
    {
        _usePost = flag;
    }

    public void addUrl(Object userData, String url)
    {
        // Entries are kept in the order added, and that order is the order in which they are
        // fetched.
        _urls.addElement(new UrlEntry(userData, url, null));
    }

    public void addPostUrl(Object userData, String url, Vector postParams)
    {
        _urls.addElement(new UrlEntry(userData, url, postParams));
    }

    //---------------------------------------------------------------------------
    private String fetch(UrlEntry entry) throws Exception
    {
        if (_usePost)
        {
            _httpPostUtil = new HttpPostUtil();
            // The helper is stored before the request starts, so a concurrent cancel can stop it.
            // The field keeps pointing at the last helper after the fetch ends.
            return _httpPostUtil.post(entry._url, entry._postParams, false, "", "", null);
        }
        _httpUtil = new HttpUtil();
        return _httpUtil.fetchUrlReturningTextContent(entry._url);
    }

    /**
     * Fetches every queued URL, reporting each through setUrlText and then calling
     * allUrlsFetched. A fetch that fails is reported with its error and the next URL is tried; an
     * exception thrown out of a callback ends the run with unforeSeenException.
     */
    public void execute()
    {
        try
        {
            for (Enumeration iter = _urls.elements(); iter.hasMoreElements(); )
            {
                UrlEntry entry = (UrlEntry)iter.nextElement();
                // Checked before each fetch, so a cancel between URLs starts no new request.
                if (getCancelled())
                    return;
                String text = null;
                String errMsg = null;
                try
                {
                    text = fetch(entry);
                }
                catch (Exception e)
                {
                    // Any failure of the fetch becomes an error text, including one caused by
                    // cancel. The check that follows drops it in that case.
                    errMsg = e.toString();
                }
                if (getCancelled())
                    return;
                // On success the error flag is false and the message empty. On failure the text is
                // null, the flag true, and the message is the exception's toString.
                if (errMsg == null)
                    _receiver.setUrlText(entry._userData, entry._url, text, false, "");
                else
                    _receiver.setUrlText(entry._userData, entry._url, null, true, errMsg);
            }
        }
        catch (Exception e)
        {
            // Reached only by an exception thrown out of a callback or the enumeration. It ends
            // the run, and allUrlsFetched is then not called.
            if (!getCancelled())
                _receiver.unforeSeenException(e.toString());
            return;
        }
        // Called after the last entry. With an empty queue it fires straight away.
        if (!getCancelled())
            _receiver.allUrlsFetched();
    }

    //---------------------------------------------------------------------------
    public void run()
    {
        // Delegates unchanged, so the object can be handed to a Thread or execute called on the
        // caller's own thread.
        execute();
    }

    //---------------------------------------------------------------------------
    public boolean getCancelled()
    {
        return _cancelled;
    }

    //---------------------------------------------------------------------------
    /**
     * The flag is set before the helper is cancelled, so a fetch that fails because of the cancel
     * is not reported.
     */
    public void cancel()
    {
        _cancelled = true;
        // Any exception from a helper's cancel is swallowed, so cancel itself never throws.
        try
        {
            // Local copies make sure the helper that was null-checked is the same one that gets
            // cancelled, even if the fetch thread replaces the field meanwhile.
            HttpUtil httpUtil = _httpUtil;
            if (httpUtil != null)
                httpUtil.cancel();
            HttpPostUtil httpPostUtil = _httpPostUtil;
            if (httpPostUtil != null)
                httpPostUtil.cancel();
        }
        catch (Exception e)
        {
        }
    }
}
