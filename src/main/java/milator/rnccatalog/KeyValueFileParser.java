package milator.rnccatalog;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import milator.util.Cancellable;
import milator.util.FileUtil;
import milator.util.Pair;
import milator.util.StringUtil;

//This is a very simple class. It assumes that the file is formatted in the
//following way:
//Format String: "key,value"
//<key>
//<value>
//and repeats...
//It just returns a vector of Pairs, where the first of the pair is key, second value.
//that's all.
//A FileNotFound or other exception is treated as an "Error". A normal EOF is
//not.
public class KeyValueFileParser implements Cancellable,Runnable
{
  private boolean _err;
  private String _errMsg;
  private boolean _cancelled;
  private String _fileUrl;
  private Vector _resultsV;
  private KeyValueFileParserListener _listener;
  private boolean _isassetfile = false;
  private Context _callingContext = null;
  
  private static final short KEY_INDEX=0;
  private static final short VALUE_INDEX=1;
  
  public KeyValueFileParser(String fileUrl, KeyValueFileParserListener listener)
  {
    this(fileUrl, listener,false,null);
  }
  
  public KeyValueFileParser(String fileUrl, KeyValueFileParserListener listener,boolean isassetfile,Context callingContext)
  {
    _fileUrl = fileUrl;
    _err = false;
    _errMsg = "";
    _cancelled = false;
    _listener = listener;
    _resultsV = new Vector();
    _isassetfile = isassetfile;
    _callingContext = callingContext;
  }
  
  //just synchronously does the work. Cancellation is checked at the end.
  private void parseFile(String fileUrl)
  { 
    //open the file for reading.
    //first parse out the format string; the number of its comma separated
    //fields is the number of lines per record.
    //the first two lines of a record go into a Pair, pushed on the Vector.
    InputStream connection = null;
    try
    { 
    	if (_isassetfile)
    	{
    		AssetManager assetManager = _callingContext.getAssets();
    		connection = assetManager.open(fileUrl);
    	}
    	else
    	{
    		File  inputFile = new File(fileUrl);
    		connection = new FileInputStream(inputFile);
    	}
    	InputStreamReader ireader = new InputStreamReader(connection);
    	LineNumberReader reader = new LineNumberReader(ireader);
    	// The first line is only a header; its comma separated field count sets how many lines
    	// make up each record, e.g. "key,value" gives 2.
    	String formatString = reader.readLine();
    	String[] words = StringUtil.split(formatString,",");
    	// A file with no lines at all makes formatString null, and the failure from split is
    	// reported as an error, not treated as an empty result.
    	int numLinesPerRecord = words.length;
    	// A record that is cut short at the end of the file is dropped, so only whole records
    	// become Pairs.
    	while (true) {
    		String key = "";
    		String value = "";
    		boolean eofile = false;
    		for (int i = 0; i < numLinesPerRecord;i++)
    		{
    			// Lines past the first two of a record are read and discarded, which keeps the
    			// reader aligned with the next record.
    			if (i == KEY_INDEX)
    			{
    				key = reader.readLine();
    				if (key == null)
    				{
    					eofile = true;
    				}
    			}
    			else if (i == VALUE_INDEX)
    			{
    				value = reader.readLine();
    				if (value == null)
    				{
    					eofile = true;
    				}
    			}
    			else
    			{
    				String someline = reader.readLine();
    				if (someline == null)
    				{
    					eofile = true;
    				}
    			}
    		}
    		if (eofile)
    		{
    			break;
    		}
    		Pair pair = new Pair(key,value);
    		_resultsV.addElement(pair);
    	}
    }
    catch (EOFException ignored)
    {
    }
    catch (Exception ign)
    {
      _err = true;
      // Messages are appended, so a parser object keeps earlier errors if it is run more than
      // once.
      _errMsg += ign.toString();
    }
    finally
    {
      if (connection != null)
      {
        try
        {
          connection.close();
        }
        catch (IOException ignored)
        {
        }
      }
    }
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

   public void execute()
   {
     try
     {
       parseFile(_fileUrl);
        //check cancelled.
       if (getCancelled() == false)
       {
         if (_listener != null)
         {
           _listener.keyValueFileParsed(_resultsV,_err,_errMsg);
         }
       }
     }
     catch (Exception ex)
     {
     //check cancelled.
       if (getCancelled() == false)
       {
         if (_listener != null)
         {
           _err = true;
           _errMsg += ex.toString();
           // Pairs already collected are withheld here and null is passed, so on this path the
           // listener cannot tell a partial parse from no parse.
           _listener.keyValueFileParsed(null,_err,_errMsg);
         }
       }
     }
   }
   
   public void run()
   {
     execute();
   }
   
  /**
   * The file is overwritten in place with the "key,value" header, then two lines per Pair, which
   * is the layout parseFile reads back.
   */
  public static void writeKeyValuesToFile(String fileUrl, Vector vecV) throws IOException 
  {
	//the object itself just writes over the fileUrl. It does not write to a temp file.
    PrintStream dout = null;
    FileOutputStream connection = null;
    try
    {
        connection = FileUtil.createFile(fileUrl);
        dout = new PrintStream(connection);
        dout.println("key,value");
        Enumeration iter = vecV.elements();
        while (iter.hasMoreElements())
        {
            Pair aPair = (Pair)iter.nextElement();
            // Each Pair must hold Strings, otherwise the cast fails and the failure is rethrown as
            // an IOException.
            String key = (String)aPair.first;
            String value = (String)aPair.second;
            dout.println(key);
            dout.println(value);
        }
    }
    catch(Exception ex)
    {
      throw new IOException(ex.toString());
    }
    finally
    {
      if (dout != null)
      {
        try
        {
          dout.close();
        }
        catch (Exception ign)
        {
        }
      }
      if (connection != null)
      {
        try
        {
          connection.close();
        }
        catch (Exception ign)
        {
        }
      }
    }
  }
}
