package milator.util;

import org.xml.sax.SAXException;

/*
 * Wrapper class to support error codes along with SAXException
 */
public class SAXExceptionWithErrorCode extends SAXException {

	/**
	 * Extends SAXException with a numeric code the caller can read back after parsing fails.
	 */
	int _errorCode;

	public SAXExceptionWithErrorCode(String msg, int errCode) {
		super(msg);
		_errorCode = errCode;
	}

	public int getErrorCode() {
		return _errorCode;
	}

}
