package milator.marineweather;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import milator.util.Cancellable;
import milator.util.SAXExceptionWithErrorCode;

/**
 * Parses a tide prediction XML file, optionally gzipped, and reports the result once through the
 * listener unless cancelled.
 */
public class HighLowTideXmlParser implements Cancellable, Runnable {

	private static final String NODE_ITEM = "item";
	private static final String NODE_ERROR = "error";
	private static final String ATTR_KEY_REASON = "reason";
	private static final String ATTR_VALUE_TRIAL_EXPIRED = "trial_expired";
    /**
     * Shared by every instance; it is configured once in the static block below.
     */
    private static SAXParserFactory sParserFactory = SAXParserFactory.newInstance();
    private static final String NODE_FAULTCODE = "faultcode";
    private static final String NODE_FAULTSTRING = "faultstring";
    private static final String NODE_STATIONNAME = "stationname";
    private static final String NODE_STATE = "state";
    private static final String NODE_STATIONID = "stationid";
    private static final String NODE_STATIONTYPE = "stationtype";
    private static final String NODE_DATAUNITS = "dataUnits";
    private static final String NODE_TIMEZONE = "Timezone";
    private static final String NODE_DATUM = "Datum";
    private static final String NODE_DATE = "date";
    private static final String NODE_DAY = "day";
    private static final String NODE_TIME = "time";
    private static final String NODE_PRED = "pred";
    private static final String NODE_HIGHLOW = "highlow";
    
    
    static {
    	// Needed so the handler receives localName, which is what it matches element names
    	// against.
    	sParserFactory.setNamespaceAware(true);
    	// Either feature may be unsupported by a given parser, so failures here are ignored and
    	// parsing goes ahead.
    	try {
    		// the tide data needs no external entities
    		sParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		sParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	} catch (Exception e) {}
    }

    private HighLowTideXmlParserListener _listener;
    private HighLowTideXmlHandler mHandler;
	private String _fileToParse;
	private String _filePath;
	private boolean _cancelled;
	private boolean _err;
	private String _errMsg;
	private HighLowTidePredictionContainer _retVal;
	private int _errorCode;

    public HighLowTideXmlParser(String filePath, 
    		HighLowTideXmlParserListener listener) {
		_filePath = filePath;
		// Reset from _filePath on every executeBody call.
		_fileToParse = filePath;
		_listener = listener;
		_cancelled = false;
		_err = false;
		_errMsg = "";
		_retVal = null;
		_errorCode = MarineWeatherErrorCodes.NOT_AN_ERROR;
    }

	/**
	 * Builds the result container, or sets _err, _errMsg and _errorCode, from one file.
	 */
	public void parse(String fileUrlToParse, boolean compressed) {
        SAXParser parser = null;
        InputStream input = null;
        GZIPInputStream gzin = null;
        try {
            // Parse the input
            parser = sParserFactory.newSAXParser();
            mHandler = new HighLowTideXmlHandler();
            File file = new File(fileUrlToParse);
            input = new FileInputStream(file);
            InputStream inpForParser;
            if (compressed) {
            	gzin = new GZIPInputStream(input);
            	inpForParser = gzin;
            } else {
            	inpForParser = input;
            }
            parser.parse(inpForParser, mHandler);

            // A parse can finish without an exception yet still fail, as when a faultcode element
            // was seen.
            _err = mHandler.getSuccess() ? false : true;
            // Set even on failure, so the listener may receive a partly filled container with err
            // true.
            _retVal = mHandler.getHighLowTidePredictionContainer();
            if (_err) {
            	_errorCode = MarineWeatherErrorCodes.ERROR_REASON_GENERIC;
            }
        } catch (SAXExceptionWithErrorCode see) {
            // Parsing error
            _err = true;
            _errorCode = see.getErrorCode();
            // For an expired trial only the bare message is kept, replacing earlier text, so it
            // can be shown as is.
            if (_errorCode == MarineWeatherErrorCodes.ERROR_TRIAL_EXPIRED) {
            	_errMsg = see.getMessage();
            } else {
            	// Other codes append the full exception text to any earlier message.
            	_errMsg += see.toString();
            }
        } catch ( Exception ioe) {
            // I/O or other error
            _err = true;
            _errorCode = MarineWeatherErrorCodes.ERROR_REASON_GENERIC;
            _errMsg += ioe.toString();
        } finally {
	        // The gzip stream is closed before the file stream it wraps.
	        if (gzin != null) {
	        	try {
	        		gzin.close();
	        	} catch (Exception ioe2){}
	        }
	        if (input != null) {
	        	try {
	        		input.close();
	        	} catch (Exception ioe2){}
	        }
	        if (_err && mHandler != null) {
	        }
         }
     }

	@Override
	public void cancel() {
		// The flag is set before the handler is dropped so execute will not call the listener
		// afterwards.
		_cancelled = true;
		try {
	        if (mHandler != null) {
	        	mHandler.cancel();
	        }
	        // Clearing the handler is harmless to a running parse, which holds its own reference.
	        mHandler = null;
		} catch (Exception e){}
	}

	/**
	 * Checked by body to see if its been cancelled.
	 * @return value of member variable _cancelled
	 */
	public boolean getCancelled() {
		return _cancelled;
	}

	public void executeBody() {
		_fileToParse = _filePath;
		// Once an error is recorded, later runs of this same instance skip parsing.
		if (!_err) {
			// Compression is chosen by the ".gz" file suffix alone.
			if (!_fileToParse.endsWith(".gz")) {
				parse(_fileToParse, false /*not compressed*/);
			} else {
				parse(_fileToParse, true /*its gzipped*/);
			}
		}
	}

	public void execute() {
		try {
		    executeBody();
		    // A cancelled parse never reports to the listener.
		    if (!getCancelled()) {
		    	_listener.fileParsed(_retVal, _err, _errMsg, _errorCode);
		    }
		} catch (Exception ex) {
			if (!getCancelled()) {
				_err = true;
				_errMsg += ex.toString();
				// The container is dropped here because the failure happened outside parse.
				_listener.fileParsed(null, _err, _errMsg, _errorCode);
			}
		}
	}

	@Override
	public void run() {
		execute();
	}

	/**
	 * SAX handler that collects station header fields and one prediction entry per item element.
	 */
	private static class HighLowTideXmlHandler extends DefaultHandler {

		private boolean _cancelled;
		private StringBuffer mStringAccumulator;
		private HighLowTidePredictionContainerImpl _container;
		private HighLowTidePredictionEntryImpl _predEntry;
		private int _currentErrorCode;
		private boolean mSuccess;

		public HighLowTideXmlHandler() {
			_cancelled = false;
			mSuccess = true;
			mStringAccumulator = new StringBuffer();
			_container = new HighLowTidePredictionContainerImpl();
			_predEntry = null;
			_currentErrorCode = MarineWeatherErrorCodes.NOT_AN_ERROR;
		}

		/**
		 * The callbacks for xml elements of potential interest
		 * such as startElement are ignored if this function returns true.
		 * @return
		 */
		private boolean ignoreCallbacks() {
			// Once cancelled, all later events are dropped and parsing continues to the end of the
			// input.
			return _cancelled;
		}

		/************************* Start Action callbacks *******************************/
		private void errorStartAction(Attributes attrs) {
			String type = attrs.getValue(ATTR_KEY_REASON);
			// Only reason="trial_expired" gets its own code; any other or missing reason is
			// generic.
			if (type != null && type.equals(ATTR_VALUE_TRIAL_EXPIRED)) {
				_currentErrorCode = MarineWeatherErrorCodes.ERROR_TRIAL_EXPIRED;
			} else {
				_currentErrorCode = MarineWeatherErrorCodes.ERROR_REASON_GENERIC;
			}
		}
		
		private void itemStartAction(Attributes attrs) {
			// Any fields read before this point have no entry to go into and are dropped.
			_predEntry = new HighLowTidePredictionEntryImpl();
		}
		
		// public interface ContentHandler

		/**
		 * Beginning of an element.
		 * The Parser will invoke this method at the beginning of every element in
		 * the XML document; there will be a corresponding endElement() event for
		 * every startElement() event (even when the element is empty).
		 * @param namespaceUri
		 * @param localName
		 * @param qName
		 * @param attrs
		 * @throws SAXException
		 */
		@Override
		public void startElement(String namespaceUri, 
				String localName, String qName, Attributes attrs) throws SAXException {
			if (ignoreCallbacks()) {
				// ignore all callbacks if we are cancelled
				return;
			}

			try {
                 /* figure out which local name is being called for */
				if (NODE_ITEM.equals(localName)) {
					itemStartAction(attrs);
				} else if (NODE_ERROR.equals(localName)) {
					errorStartAction(attrs);
				}
			} catch (Exception e) {
				// Wrapped so that the parser passes the failure through as a SAX error.
				throw new SAXException (e.toString());
			} finally {
				//reset the string buffer as soon as we see the next element
				mStringAccumulator.setLength(0);
			}
		}

		@Override
		public void characters(char ch[], int start, int length) throws SAXException {
			if (ignoreCallbacks()) {
				// ignore all callbacks if we are cancelled
				return;
			}
			// Text can arrive in several chunks, so it is appended and read at the element's end.
			mStringAccumulator.append(ch, start, length);
		}
		
		/************************* End Action callbacks *******************************/
		private void dateEndAction() {
			String val = mStringAccumulator.toString();
			// Outside an item no entry exists, and the value is dropped.
			if (_predEntry != null) {
				_predEntry.setMMDDYYYY(val);
			}
		}
		
		private void dayEndAction() {
			String val = mStringAccumulator.toString();
			if (_predEntry != null) {
				_predEntry.setWeekday(val);
			}
		}
		
		private void timeEndAction() {
			String val = mStringAccumulator.toString();
			if (_predEntry != null) {
				_predEntry.setTime(val);
			}
		}
		
		private void predEndAction() {
			String val = mStringAccumulator.toString();
			if (_predEntry != null) {
				_predEntry.setHeight(val);
			}
		}
		
		private void highlowEndAction() {
			String val = mStringAccumulator.toString();
			if (_predEntry != null) {
				_predEntry.setHighLow(val);
			}
		}
		
		private void itemEndAction() {
			if (_container != null && _predEntry != null) {
				_container.addHighLowTidePredictionEntry(_predEntry);
			}
			// Cleared so that fields after this item cannot change the entry already added.
			_predEntry = null;
		}
		
		private void stationnameEndAction() {
			if (_container != null) {
				String val = mStringAccumulator.toString();
				_container.setStationName(val);
			}
		}
		
		private void stateEndAction() {
			if (_container != null) {
				String val = mStringAccumulator.toString();
				_container.setState(val);
			}
		}
		
		private void stationidEndAction() {
			if (_container != null) {
				String val = mStringAccumulator.toString();
				_container.setStationId(val);
			}
		}
		
		private void stationtypeEndAction() {
			if (_container != null) {
				String val = mStringAccumulator.toString();
				_container.setStationType(val);
			}
		}
		
		private void dataUnitsEndAction() {
			if (_container != null) {
				String val = mStringAccumulator.toString();
				_container.setDataUnits(val);
			}
		}
		
		private void TimezoneEndAction() {
			if (_container != null) {
				String val = mStringAccumulator.toString();
				_container.setTimeZone(val);
			}
		}
		
		private void DatumEndAction() {
			if (_container != null) {
				String val = mStringAccumulator.toString();
				_container.setDatum(val);
			}
		}
		
		private void faultcodeEndAction() {
			mSuccess = false;
		}
		
		/**
		 * Stops the parse at once; the message becomes the element's text.
		 */
		private void faultstringEndAction() throws SAXException {
			mSuccess = false;
			String val = mStringAccumulator.toString();
			throw new SAXException(val);
		}
		
		private void errorEndAction() throws SAXException {
			mSuccess = false;
			String errMsg = mStringAccumulator.toString();
			if (_currentErrorCode == MarineWeatherErrorCodes.ERROR_TRIAL_EXPIRED) {
				// Only this subtype carries a code that the outer catch turns into the trial
				// expired error.
				throw new SAXExceptionWithErrorCode(errMsg, _currentErrorCode);
			}
			throw new SAXException(errMsg);
		}

		/**
		 * end of the element.
		 * The SAX Parser will invoke this method at the end of every element in
		 * the XML document; there will be a corresponding startElement() event for
		 * every endElement() event (even when the element is empty).
		 * @param namespaceUri
		 * @param localName
		 * @param qName
		 * @throws SAXException
		 */
		@Override
		public void endElement(String namespaceUri, String localName, String qName) 
		throws SAXException {
			if (ignoreCallbacks()) {
				// ignore all callbacks if we are cancelled
				return;
			}
			try {
		     	if (NODE_STATIONNAME.equals(localName)) {
		     		stationnameEndAction();
		     	} else if (NODE_STATE.equals(localName)) {
		     		stateEndAction();
		     	} else if (NODE_STATIONID.equals(localName)) {
		     		stationidEndAction();
		     	} else if (NODE_STATIONTYPE.equals(localName)) {
		     		stationtypeEndAction();
		     	} else if (NODE_DATAUNITS.equals(localName)) {
		     		dataUnitsEndAction();
		     	} else if (NODE_TIMEZONE.equals(localName)) {
		     		TimezoneEndAction();
		     	} else if (NODE_DATUM.equals(localName)) {
		     		DatumEndAction();
		     	} else if (NODE_ITEM.equals(localName)) {
		     		itemEndAction();
		     	} else if (NODE_DATE.equals(localName)) {
		     		dateEndAction();
		     	} else if (NODE_DAY.equals(localName)) {
		     		dayEndAction();
		     	} else if (NODE_TIME.equals(localName)) {
		     		timeEndAction();
		     	} else if (NODE_PRED.equals(localName)) {
		     		predEndAction();
		     	} else if (NODE_HIGHLOW.equals(localName)) {
		     		highlowEndAction();
		     	} else if (NODE_FAULTCODE.equals(localName)) {
		     		faultcodeEndAction();
		     	} else if (NODE_FAULTSTRING.equals(localName)) {
		     		faultstringEndAction();
		     	}  else if (NODE_ERROR.equals(localName)) {
		     		errorEndAction();
		     	}
			} catch (SAXException se) {
				// Rethrown as is so SAXExceptionWithErrorCode keeps its code.
				throw se;
			} catch (Exception ex) {
				throw new SAXException(ex.toString());
			}
		}

		// end public interface ContentHandler


		// public interface ErrorHandler

		@Override
		public void error(SAXParseException exception)
		throws SAXException {
			// Set before the cancel check so that a parse error is recorded even after cancel.
			mSuccess = false;
			if (ignoreCallbacks()) {
				// ignore all callbacks if we are cancelled
				return;
			}
		}

		@Override
		public void fatalError(SAXParseException exception)
		throws SAXException {
			mSuccess = false;
			if (ignoreCallbacks()) {
				// ignore all callbacks if we are cancelled
				return;
			}
		}

		// end public interface ErrorHandler

		@Override
		public void endDocument() throws SAXException {
			if (ignoreCallbacks()) {
				// ignore all callbacks if we are cancelled
				return;
			}
		}

		// Methods that don't override methods in SAX classes

		public void cancel() {
			_cancelled = true;
		}

		/**
		 * a function that returns the success state of the parse process.
		 * @return
		 */
		boolean getSuccess() {
			return mSuccess;
		}

		HighLowTidePredictionContainer getHighLowTidePredictionContainer() {
			return _container;
		}
	}
}
