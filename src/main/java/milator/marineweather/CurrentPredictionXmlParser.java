/*
 * Parses a current-prediction XML file with SAX into a CurrentPredictionEntryContainer and reports
 * the outcome to a listener. run or execute calls executeBody, which calls parse. parse builds a
 * fresh handler whose callbacks fill a container element by element, creating an entry at each
 * item start and adding it at the item end. Failures end up in the fields _err, _errMsg and
 * _errorCode. execute passes these to the listener together with the container, unless cancel was
 * called first. The activeStationData flag goes to the handler, where it chooses the phone's time
 * zone over GMT for timestamps.
 */
package milator.marineweather;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import milator.util.Cancellable;
import milator.util.SAXExceptionWithErrorCode;

public class CurrentPredictionXmlParser implements Cancellable, Runnable
{
	private static final String NODE_TIMESTAMP = "timeStamp";
	private static final String NODE_CURRENTSPEED = "CS";
	private static final String NODE_CURRENTDIRECTION = "CD";
	private static final String NODE_ITEM = "item";
	private static final String NODE_ERROR = "error";

	private static final String NODE_FAULTCODE = "faultcode";
	private static final String NODE_FAULTSTRING = "faultstring";

	private static final String NODE_STATIONNAME = "stationName";
	private static final String NODE_STATIONID = "stationId";
	private static final String NODE_UNIT = "unit";
	private static final String NODE_TIMEZONE = "timeZone";
	private static final String NODE_LATITUDE = "latitude";
	private static final String NODE_LONGITUDE = "longitude";

	// Type attribute of an item: ebb, flood or slack
	private static final String ATTR_TYPESTRING = "type";
	private static final String ATTRVAL_EBBSTRING = "ebb";
	private static final String ATTRVAL_FLOODSTRING = "flood";
	private static final String ATTRVAL_SLACKSTRING = "slack";
	private static final String ATTR_KEY_REASON = "reason";
	private static final String ATTR_VALUE_TRIAL_EXPIRED = "trial_expired";


	/**
	 * One factory is shared by every parser instance; parse asks it for a new SAXParser on each
	 * call.
	 */
	private static SAXParserFactory sParserFactory;
	static
	{
		sParserFactory = SAXParserFactory.newInstance();
		sParserFactory.setNamespaceAware(true);
		// Do not resolve external entities; parsers lacking these features keep their defaults
		try
		{
			sParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (Exception ex)
		{
		}
		try
		{
			sParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ex)
		{
		}
	}


	private String _filePath;
	private String _fileToParse;
	private boolean _activeStationData;
	private boolean _cancelled;
	private boolean _err;
	private String _errMsg;
	private CurrentPredictionEntryContainer _retVal;
	private HighLowTideXmlHandler mHandler;


	private CurrentPredictionXmlParserListener _listener;
	/**
	 * -1 means no failure, 0 a general failure, and 2 an error element whose reason attribute
	 * matched ATTR_VALUE_TRIAL_EXPIRED.
	 */
	private int _errorCode; // Filled in during the parsing process
	

	public CurrentPredictionXmlParser(String filePath,
	        CurrentPredictionXmlParserListener listener, boolean activeStationData)
	{
		super();
		_filePath = filePath;
		_fileToParse = filePath;
		_listener = listener;
		// This flag reaches the handler as its usePhoneTimezone argument.
		this._activeStationData = activeStationData;
		_cancelled = false;
		_err = false;
		_errMsg = "";
		_retVal = null;
		_errorCode = -1;
	}

        public void parse(String fileUrlToParse) 
	{

		boolean success = true;

		SAXParser parser;
		InputStream input = null;
		InputStream inp;

		try
		{
			parser = sParserFactory.newSAXParser();

			// A new handler per call means each parse starts with an empty container; keeping it
			// in mHandler lets cancel reach it.
			mHandler = new HighLowTideXmlHandler(_activeStationData);

			File file = new File(fileUrlToParse);
			input = new FileInputStream(file);

			inp = input;

			// Handler callbacks run inside this call; an exception they throw ends it early and
			// lands in the catch blocks below, leaving _retVal unset.
			parser.parse(inp, mHandler);

			// The handler can report failure without throwing, through error or fatalError, so
			// success is read back here; the container is still kept in that case.
			success = mHandler.getSuccess();
			_err = !success;

			_retVal = mHandler.getCurrentPredictionEntryContainer();
			
                        // A failure reported without an exception gets the general code 0.
                        if (_err)
			    _errorCode=0;
		} 
                catch(milator.util.SAXExceptionWithErrorCode saxex)
                {
                    // This catch must come before the general one, which would otherwise take the
                    // coded exception and lose its code.
                    _err = true;
                    _errorCode = saxex.getErrorCode();
                    // For code 2 the bare message replaces _errMsg; other codes append toString,
                    // which adds the exception class name.
                    if (_errorCode == 2) // trial expired
                        _errMsg = saxex.getMessage();
                    else
                        _errMsg = _errMsg + saxex.toString();
                }
                catch (Exception ex)
		{
			// Any other failure, such as a missing file, a read error or a faultstring element,
			// gets code 0 with the exception text appended.
			_err = true;
			_errorCode=0;
			_errMsg = _errMsg + ex.toString();
		} finally
		{
			try
			{
				// The stream is closed whether or not parsing succeeded; a failure while closing
				// is ignored.
				if (input != null)
					input.close();
			} catch (Exception ex)
			{
			}
			if (_err && mHandler != null)
			{
			}
		}
	}

	@Override
	public void cancel()
	{
		// With this flag set, execute skips the listener once the current parse returns.
		_cancelled = true;
		try
		{
			// The handler then ignores its remaining callbacks, so nothing more is added to the
			// container.
			if (mHandler != null)
				mHandler.cancel();
			mHandler = null;
		} catch (Exception ex)
		{
		}
	}

	public boolean getCancelled()
	{
		return _cancelled;
	}

        
        /**Synchronous call. When this call returns, parsing is complete and
         * the container with the result can be accessed
         */
        public void executeBody()
        {
                // Resetting to _filePath means every call parses the file given to the
                // constructor.
                _fileToParse = _filePath;
		// Once _err is set, later calls skip parsing and keep the earlier result and message.
		if (!_err)
			parse(_fileToParse);            
        }
        
        public void execute()
        {
            try
            {
                executeBody();
                // A cancelled run reports nothing to the listener.
                if(!getCancelled())
                    _listener.fileParsed(_retVal, _err, _errMsg,_errorCode);
            }
            catch(Exception ex)
            {
                // An exception from executeBody, or from the listener call itself, leads to a
                // report with a null container; _errorCode keeps whatever parse left there.
                if(!getCancelled())
                {
                    _err = true;
                    _errMsg = _errMsg + ex.toString();
                    
                    _listener.fileParsed(null, _err, _errMsg,_errorCode);
                }
            }
        }

	@Override
    public void run()
        {
            execute();
        }
        
	/**
	 * Turns SAX callbacks into a container. Text between tags collects in mStringAccumulator, each
	 * element end dispatches to the matching action, and _predEntry holds the item being built
	 * between its start and end.
	 */
	private static class HighLowTideXmlHandler extends DefaultHandler
	{
		private boolean _cancelled;
		private boolean mSuccess;
		private boolean _usePhoneTimezone;
		private int _currentErrorCode;
                
		private StringBuffer mStringAccumulator;
		private CurrentPredictionEntryContainerImpl _container;
		private CurrentPredictionEntryImpl _predEntry;

		public HighLowTideXmlHandler(boolean usePhoneTimezone)
		{
			_cancelled = false;
			mSuccess = true;
			_currentErrorCode = -1;
			_usePhoneTimezone = usePhoneTimezone;

			mStringAccumulator = new StringBuffer();
			_container = new CurrentPredictionEntryContainerImpl();
			_predEntry = null;
		}

		private boolean ignoreCallbacks()
		{
			return _cancelled;
		}
		
                /**
                 * Records the code at the start of the error element so that errorEndAction, at
                 * its end, can choose which exception to throw; a missing or different reason
                 * gives 0.
                 */
                private void errorStartAction(Attributes atts)
                {
                    String reason = atts.getValue(ATTR_KEY_REASON);
                    if (reason != null && reason.equals(ATTR_VALUE_TRIAL_EXPIRED))
                        this._currentErrorCode = 2; // trial expired
                    else
                        this._currentErrorCode = 0;
                }

		/**
		 * An unknown type value is only printed, and the entry keeps type NONE, just as it does
		 * when the attribute is missing or empty.
		 */
		private void itemStartAction(Attributes atts)
		{
			_predEntry = new CurrentPredictionEntryImpl();

			String typestr = atts.getValue(ATTR_TYPESTRING);
			if (typestr != null && !typestr.equals(""))
			{
				if (typestr.equals(ATTRVAL_EBBSTRING))
					_predEntry
					        .setType(CurrentPredictionEntry.EBB);
				else if (typestr.equals(ATTRVAL_FLOODSTRING))
					_predEntry
					        .setType(CurrentPredictionEntry.FLOOD);
				else if (typestr.equals(ATTRVAL_SLACKSTRING))
					_predEntry
					        .setType(CurrentPredictionEntry.SLACK);
				else
					System.out.println("Unknown type attributein item.");
			}
		}

		@Override
        public void startElement(String namespaceURI, String localName,
		        String qName, Attributes atts)
		        throws SAXException
		{

			if (ignoreCallbacks())
				return;

			try
			{
				// Names are matched on localName, which the namespace-aware factory fills in.
				if ((NODE_ITEM).equals(localName))
					itemStartAction(atts);
                                else if ((NODE_ERROR).equals(localName))
                                    errorStartAction(atts);

			} catch (Exception ex)
			{
				throw new SAXException(ex.toString());
			} finally
			{
				// Clearing here, even on failure, means the text read at an element's end is only
				// what followed the latest start tag, e.g. a timeStamp's own text.
				mStringAccumulator.setLength(0);
			}
		}

		@Override
        public void characters(char[] ch, int start, int length) throws SAXException
		{

			if (ignoreCallbacks())
				return;

			// SAX may split one text node across several calls, so the pieces are appended and
			// read as a whole at the element end.
			mStringAccumulator.append(ch, start, length);
		}

		private void timeStampEndAction()
		{
			String timeStamp = mStringAccumulator.toString();
			// Timestamps, speeds and directions outside an item are dropped, because _predEntry is
			// null there.
			if (_predEntry != null)
				_predEntry.setTimeStamp(timeStamp, _usePhoneTimezone);

		}

		private void CSEndAction()
		{

			String curSpeed = mStringAccumulator.toString();
			if (_predEntry != null)
				_predEntry.setSpeed(curSpeed);

		}

		private void CDEndAction()
		{
			String curDirection = mStringAccumulator.toString();
			// An empty CD leaves direction as NaN, whereas an empty CS reaches Float.parseFloat
			// and ends the parse with an error.
			if (_predEntry != null && curDirection != null && ! curDirection.equals(""))
				_predEntry.setDirection(curDirection);
		}

		private void itemEndAction()
		{
			if (_container != null && _predEntry != null)
				_container.addCurrentPredictionEntry(_predEntry);
			// Clearing ends the item, so elements after it cannot change an entry that is already
			// in the container.
			_predEntry = null;

		}

		private void stationnameEndAction()
		{

			if (_container != null)
			{
				String item = mStringAccumulator.toString();
				_container.setStationName(item);
			}

		}

		private void latitudeEndAction()
		{
			if (_container != null)
			{
				String item = mStringAccumulator.toString();
				_container.setLatitude(item);
			}

		}

		private void longitudeEndAction()
		{
			if (_container != null)
			{
				String item = mStringAccumulator.toString();
				_container.setLongitude(item);
			}

		}

		private void stationidEndAction()
		{

			if (_container != null)
			{
				String item = mStringAccumulator.toString();
				_container.setStationId(item);
			}

		}

		private void unitEndAction()
		{
			if (_container != null)
			{
				String item = mStringAccumulator.toString();
				_container.setUnit(item);
			}
		}

		private void timeZoneEndAction()
		{
			if (_container != null)
			{
				String item = mStringAccumulator.toString();
				_container.setTimeZone(item);
			}
		}

		private void faultcodeEndAction()
		{
			// A fault code only marks failure; the matching faultstring throws and ends parsing
			// with its text as the message.
			mSuccess = false;
		}

		private void faultstringEndAction() throws SAXException
		{
			mSuccess = false;
			String faultStr = mStringAccumulator.toString();
			throw new SAXException(faultStr);
		}

                private void errorEndAction() throws SAXException
                {
                    mSuccess = false;
                    String faultStr = mStringAccumulator.toString();
                    if (_currentErrorCode == 2) // trial expired
                    {
                        // The coded exception carries 2 to the outer catch, which stores it as
                        // _errorCode.
                        throw new SAXExceptionWithErrorCode(faultStr,_currentErrorCode);
                    }
                    else 
                        throw new SAXException(faultStr);
                }
                
		@Override
        public void endElement(String namespaceURI, String localName, String qName)
		        throws SAXException
		{
			if (ignoreCallbacks())
				return;

			try
			{
				// Elements not listed here, including wrapper elements, are ignored.
				if ((NODE_STATIONNAME).equals(localName))
					stationnameEndAction();
				else if ((NODE_STATIONID).equals(localName))
					stationidEndAction();
				else if ((NODE_UNIT).equals(localName))
					unitEndAction();
				else if ((NODE_TIMEZONE).equals(localName))
					timeZoneEndAction();
				else if ((NODE_LATITUDE).equals(localName))
					latitudeEndAction();
				else if ((NODE_LONGITUDE).equals(localName))
					longitudeEndAction();
				else if ((NODE_ITEM).equals(localName))
					itemEndAction();
				else if ((NODE_TIMESTAMP).equals(localName))
					timeStampEndAction();
				else if ((NODE_CURRENTSPEED).equals(localName))
					CSEndAction();
				else if ((NODE_CURRENTDIRECTION).equals(localName))
					CDEndAction();

				else if ((NODE_FAULTCODE).equals(localName))
					faultcodeEndAction();
				else if ((NODE_FAULTSTRING).equals(localName))
					faultstringEndAction();
                                else if ((NODE_ERROR).equals(localName))
                                        errorEndAction();
			} catch (SAXException se)
			{
				// SAXExceptions pass through unchanged, so a coded one keeps its code; setter
				// failures such as IllegalArgumentException are wrapped with their text.
				throw se;
			} catch (Exception ex)
			{
				throw new SAXException(ex.toString());
			}
		}

		@Override
        public void error(SAXParseException exception) throws SAXException
		{
			// Failure is recorded before the cancel check, so getSuccess reflects it even after
			// cancel.
			mSuccess = false;
			if (ignoreCallbacks())
				return;

		}

		@Override
        public void fatalError(SAXParseException exception)
		        throws SAXException
		{
			// Unlike the DefaultHandler default, this does not throw, so the outcome is read
			// through getSuccess instead.
			mSuccess = false;
			if (ignoreCallbacks())
				return;
		}

		@Override
        public void endDocument() throws SAXException
		{
			if (ignoreCallbacks())
				return;
		}

		public void cancel()
		{
			_cancelled = true;
		}

		boolean getSuccess()
		{
			return mSuccess;
		}

		CurrentPredictionEntryContainer getCurrentPredictionEntryContainer()
		{
			return _container;
		}
	}// inner class

}
