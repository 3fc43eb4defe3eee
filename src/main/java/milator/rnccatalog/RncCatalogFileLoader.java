/*
 * Loads one catalog file for a country. The key's extension picks the parser: RncMapTableParser
 * for ".maps" files, KeyValueFileParser for the other known types. The file path comes from
 * RncCatalog. The chosen parser's execute is called directly, and its callback copies results and
 * error state into this object's fields. execute then forwards whatever those fields hold to the
 * RncCatalogFileLoaderListener unless cancel was called. Cancelling here only suppresses that
 * final callback; the parser itself is not cancelled.
 */
package milator.rnccatalog;

import java.util.Vector;

import milator.util.Cancellable;

//a key is passed into the constructor(and the fixed country code). This class
//determines the fileUrl, and parses it, and returns the results in a vector.
//The parsing happens synchronously in execute().
public class RncCatalogFileLoader implements Cancellable,Runnable,KeyValueFileParserListener,RncMapTableParserListener
{
  private boolean _err;
  private String _errMsg;
  private boolean _cancelled;
  private Vector _resultsV;
  /**
   * Set at the start of loadFile; if an exception is thrown before that, the listener receives the
   * default 0, which equals MAPS_CATALOG_FILE.
   */
  private int _catalogType;
  private int _countryCode;
  private String _key;
  private RncCatalogFileLoaderListener _listener;
  private KeyValueFileParser _kvfp;
  private RncMapTableParser _rmtp;
  
  public RncCatalogFileLoader(int countryCode, String key, RncCatalogFileLoaderListener listener)
  {
    _countryCode = countryCode;
    _key = key;
    _listener = listener;
    _err = false;
    _errMsg = "";
    _cancelled = false;
    _kvfp = null;
    _rmtp = null;
    _resultsV = null;
  }
   /**
    * Implementation of Cancellable interface.
    */
   public void cancel()
   {
     _cancelled = true;
   }
   
   public boolean getCancelled()
   {
     return _cancelled;
   }
  
  /**
   * An unknown extension sets the error and returns before any path is built, so the listener gets
   * a null vector and catalogType -1.
   */
  private void loadFile()
  {
    RncCatalog catInst = RncCatalog.getInstance();
    int catalogType = catInst.getCatalogFileType(_key);
    _catalogType = catalogType;
    if (catalogType == RncCatalog.UNKNOWN_TYPE_CATALOG_FILE)
    {
      _err = true;
      _errMsg = "Unknown RNC catalog file type";
      _resultsV = null;
      return;
    }
    //ok, get the file url.
    String fileUrl = catInst.getFileUrl(_countryCode,_key);
    //Ok, fine. Start parsing. 
    if (catalogType == RncCatalog.MAPS_CATALOG_FILE)
    {
      _rmtp = new RncMapTableParser(fileUrl,this);
      _rmtp.execute();
    }
    else
    {
      _kvfp = new KeyValueFileParser(fileUrl,this);
      _kvfp.execute();
    }
  }

  /**
   * Replaces rather than appends _errMsg, so the parser's message becomes the whole error text.
   */
  public void keyValueFileParsed(Vector keyValuePairsV, boolean err, String errStr)
  {
    _err = err;
    _errMsg = errStr;
    _resultsV = keyValuePairsV;
  }

  public void rncMapTableFileParsed(Vector rncMapEntryV, boolean err, String errStr)
  {
    _err = err;
    _errMsg = errStr;
    _resultsV = rncMapEntryV;
  }

  public void execute()
  {
    try
    {
      loadFile();
      if (getCancelled() == false)
      {
        if (_listener != null)
        {
          _listener.rncCatalogFileParsed(_catalogType,_resultsV,_err,_errMsg);
        }
      }
    }
    catch (Exception ex)
    {
      // Partial results are dropped, and the exception text is appended to any message already
      // set.
      _resultsV = null;
      _err = true;
      _errMsg += ex.toString();
      if (getCancelled() == false)
      {
        if (_listener != null)
        {
          _listener.rncCatalogFileParsed(_catalogType,_resultsV,_err,_errMsg);
        }
      }
    }
  }

  public void run()
  {
    execute();
  }
}
