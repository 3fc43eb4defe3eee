/*
 * Downloads a URL into a local file, either with GET through HttpUtil or with POST through
 * HttpPostUtil, and reports the outcome to an optional FileDownloader. It implements Runnable so
 * the work can run on another thread; execute wraps executeNoCallbacks and reports success or the
 * exception text. cancel sets a flag and cancels whichever helper the current mode has created;
 * once the flag is set, no callback is made and a download not yet started does nothing.
 */
package milator.network;

import java.io.IOException;
import java.util.Vector;

import org.xml.sax.SAXException;

import milator.util.Cancellable;
import milator.util.HttpPostUtil;
import milator.util.HttpUtil;

//------------------------------------------------------------------------------------------
public class AsynchronousFileDownloader implements Runnable, Cancellable
{
    // notified when the download finishes...if any
    private FileDownloader         _downLoader;

    // the url to download from
    private String _httpUrl;
    // the file where the downloaded stuff is kept...
    private String _fileUrl;
    // the object that implements the http download
    private HttpUtil _httpUtil;
    // set when the download is cancelled
    private boolean _cancelled;
    // use the POST method?
    private boolean _usePost;
    /**
     * Created only in POST mode and kept so cancel can reach the request in progress.
     */
    private HttpPostUtil  _httpPostUtil;
    private Vector _postParams;

    //---------------------------------------------------------------------------
    public AsynchronousFileDownloader(FileDownloader downLoader,
                                      String httpUrl, String fileUrl, Vector postParams)
    {
        super();
	    _downLoader = downLoader;
	    _httpUrl = httpUrl;
	    _fileUrl = fileUrl;
	    _httpUtil = null;
	    _cancelled = false;
	    _usePost = false;
	    _httpPostUtil = null;
	    _postParams = postParams;
    }

    /**
     * Must be set before execute; cancel also reads this flag to decide which helper to stop.
     */
    public void setUsePost(boolean flag)
    {
	    _usePost = flag;
    }

    //---------------------------------------------------------------------------
    // Performs the download without notifying the downloader when it is done.
    public void executeNoCallbacks() throws IOException, SAXException
    {
        if (getCancelled() == false)
        {
            if (_usePost == true)
            {
                _httpPostUtil = new HttpPostUtil();
                // The POST sends _postParams and writes the response to _fileUrl.
                _httpPostUtil.post(_httpUrl, _postParams, false, "", "", _fileUrl);
            }
            else
            {
                this._httpUtil = new HttpUtil();

                _httpUtil.downloadAndSave(_httpUrl, _fileUrl);
            }
        }
    }

    public void execute()
    {
        try
        {
            executeNoCallbacks();
            // Success reports (fileUrl, false, ""), and any exception reports (fileUrl, true,
            // message); both are skipped when cancelled during the download or when no downloader
            // was given.
            if ((getCancelled() == false) && (_downLoader != null))
                _downLoader.downloadFinished(_fileUrl, false, "");
        }
        catch (Exception e)
        {
		if ((getCancelled() == false) && (_downLoader != null))
			_downLoader.downloadFinished(_fileUrl, true, e.toString());
        }
    }

    //---------------------------------------------------------------------------
    public void run()
    {
        execute();
    }

    //---------------------------------------------------------------------------
    public boolean getCancelled()
    {
        return _cancelled;
    }
    //---------------------------------------------------------------------------
    public void cancel()
    {
        try
        {
            // The flag is set first so execute suppresses callbacks even if the helper's cancel
            // throws; a null helper means the download has not started, and then only the flag
            // matters.
            _cancelled = true;
            if (this._usePost == true)
            {
                if (this._httpPostUtil != null)
                    _httpPostUtil.cancel();
            }
            else
            {
                if (this._httpUtil != null)
                    _httpUtil.cancel();
            }
        }
        catch (Exception e)
        {
        }
    }
}
