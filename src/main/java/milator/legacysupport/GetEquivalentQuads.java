/*
 * Fetches, in the background, the list of new maps that replace legacy ones and reports it once to
 * a listener. run calls startOperation, which queues one REST URL on an AsynchronousHttpUrlGetter
 * with this object as receiver. The getter's setUrlText records an error or parses the XML body
 * into a Vector through CancellableSearcher, then emitCallback calls the listener unless cancel
 * has already set the flag. cancel also stops the pending getter.
 */
package milator.legacysupport;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import milator.network.AsynchronousHttpUrlGetter;
import milator.network.CancellableSearcher;
import milator.network.HttpUrlTextReceiver;
import milator.storage.RestUrls;
import milator.util.Cancellable;

class GetEquivalentQuads implements HttpUrlTextReceiver, Cancellable, Runnable
{
  public interface GetEquivalentQuadsListener
  {
    public void equivalentQuadsToDownload (boolean err, String errMesg, Vector resultsV);
  };

  private GetEquivalentQuadsListener _listener;
  private boolean _cancelled;
  private boolean _errFlag;
  private String _errMesg;
  private AsynchronousHttpUrlGetter _ahug;
  private Vector _resultsV;

  public GetEquivalentQuads(GetEquivalentQuadsListener listener)
  {
    _listener = listener;
    _cancelled = false;
    _errFlag = false;
    _errMesg = "";
    _ahug = null;
    _resultsV = null;
  }

  /**
   * Called by the getter for the single queued URL. A transport error skips parsing, and a parse
   * failure also sets the error flag, so the listener sees either outcome as an error.
   */
  public void setUrlText(Object userData, String url, String text, boolean errFlag, String errMsg)
  {
    if (errFlag)
    {
      _errFlag = errFlag;
      _errMesg = errMsg;
    }
    else
      parseResults(text);
    emitCallback();
  }

  public void allUrlsFetched()
  {
  }

  /**
   * Records the error but makes no callback itself.
   */
  public void unforeSeenException(String err)
  {
    _errFlag = true;
    _errMesg = err;
  }


  private void parseResults(String str)
  {
    Document document = null;
    try
    {
      // The parser reads bytes, so the text is encoded as UTF-8 first.
      byte[] plainText = str.getBytes("UTF-8");
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Refuse DOCTYPE declarations and entity expansion where the parser supports it
      try { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); } catch (Exception e) {}
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      InputStream xmlStream = new ByteArrayInputStream(plainText);
      document = builder.parse(xmlStream);
      Element rootElement = document.getDocumentElement();  // This is "downloadedDSNs"
      rootElement.normalize();
      _resultsV = CancellableSearcher.parseDownloadedDSNsElement(rootElement);
    }
    catch (Exception ex)
    {
      _errFlag = true;
      _errMesg = ex.toString();
    }
  }

  private void emitCallback()
  {
    if (getCancelled() || _listener == null)
      return;
    if (_errFlag)
    {
      // The error path still passes _resultsV, which stays null unless a parse completed.
      _listener.equivalentQuadsToDownload (true, _errMesg, _resultsV);
    }
    else
    {
      _listener.equivalentQuadsToDownload (false, "", _resultsV);
    }
  }

  private void startOperation()
  {
    RestUrls rurls = RestUrls.getInstance();
    String url = rurls.getEquivalentQuadsForLegacyMapsUrl();
    _ahug = new AsynchronousHttpUrlGetter(this);
    // No user data is attached because only one URL is requested.
    _ahug.addUrl(null, url);
    _ahug.execute();
  }

  private void execute()
  {
    startOperation();
  }

  public boolean getCancelled()
  {
    return _cancelled;
  }

  public void cancel()
  {
    try
    {
      // The flag is set first so a response arriving during cancellation emits no callback.
      _cancelled = true;
      if (_ahug != null)
        _ahug.cancel();
    }
    catch (Exception e)
    {
    }
  }

  public void run()
  {
    execute();
  }

};
