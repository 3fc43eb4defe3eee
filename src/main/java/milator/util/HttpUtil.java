/*
 * Fetches a URL with HttpURLConnection's default GET and either saves the body to a file, returns
 * it as UTF-8 text, or returns it as bytes. Each call keeps its connection and stream in fields
 * and closes them in a finally block. cancel() sets a flag that the read loops check after each
 * 256-byte chunk; nothing resets it, so every later call on the same instance stops at its first
 * read.
 */
package milator.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
    HttpURLConnection _c = null;
    InputStream _is = null;
    FileOutputStream _dout = null;
    boolean _canModify = true;
    private boolean _cancelled = false;
    
    public void setCanModifyUrl(boolean canModify) {
    	_canModify = canModify;
    }
    
    /**
     * Used only by downloadAndSave; it also closes the output file, which the other fetch methods
     * never open.
     */
    private void closeFileDownloadResources() {
		if (_is != null) {
			try {
				_is.close();
				_is = null;
			} catch (Exception ex2) {}
		}
		if (_c != null) {
			try {
				_c.disconnect();
				_c = null;
			} catch (Exception ex2) {}
		}
		if (_dout != null) {
			try {
				_dout.close();
			} catch (IOException e) {
			}
		}
    }


    /**
     * Returns without error both when already cancelled and when cancelled mid-download, leaving
     * whatever was already written in the file.
     */
    public void downloadAndSave(String httpUrl, String fileUrl) throws IOException {
    	try {   		
	        if (_cancelled) {
	        	return;
	        }
	        URL url = new URL(httpUrl);
	        _c = (HttpURLConnection)url.openConnection();
	        _c.setUseCaches(false);

	        // The status is checked before the file is opened, so a non-200 response leaves any
	        // existing file untouched.
	        int rc = _c.getResponseCode();
	        if (rc != 200 ) {
	        	throw new IOException("HTTP response code: " + rc);
	        }
	
            File file = new File(fileUrl);

            _dout = new FileOutputStream(file);
	            	
           	_dout.getChannel().truncate(0);
           	
	        _is = _c.getInputStream();
	        int size = 0;
	
	        byte []data = new byte[256];
	        int len = 0;
	        // The chunk read when cancellation is noticed is dropped, not written.
	        while ( -1 != ( len = _is.read(data)  ) ) {
	        	if (_cancelled) {
	        		return;
	        	}
	        	_dout.write(data, 0, len);
	        	size += len;
	        }            
	    } catch (ClassCastException e) {
	        throw new IllegalArgumentException("Not an HTTP URL");
	    } finally {
	    	closeFileDownloadResources();
	    }
        return;
	
        }

    /**
     * Returns "" when cancelled during the read.
     */
    public String fetchUrlReturningTextContent(String httpUrl) throws IOException {    
        try {
        	URL url = new URL(httpUrl);
            _c = (HttpURLConnection)url.openConnection();
            _c.setUseCaches(false);
            
            int rc = _c.getResponseCode();
            if (rc != 200 ) {
            	throw new IOException("HTTP response code: " + rc);
            }
    
            _is = _c.getInputStream();
            int size = 0;
            
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            byte []data = new byte[256];
            int len = 0;
            while ( -1 != ( len = _is.read(data)  ) ) {
            	if (_cancelled) {
            		return "";
            	}
            	raw.write(data, 0, len);
            	size += len;
            }
            // The whole body is buffered before UTF-8 decoding, so multi-byte characters split
            // across chunks decode correctly.
            return raw.toString("UTF-8");
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Not an HTTP URL");
        } finally {
        	if (_is != null) {
        		try {
        			_is.close();
        		} catch (Exception ex) {}
			}
			if (_c != null) {
	    		try {
	    			_c.disconnect();
	    		} catch (Exception ex2) {}
    		}            
        }
	
    }
    
    /**
     * On cancellation returns the bytes gathered so far rather than an empty array.
     */
    public byte [] fetchUrlData(String httpUrl) throws IOException {
	    ByteArrayOutputStream raw = new ByteArrayOutputStream();
	    try {
	        URL url = new URL(httpUrl);
	        _c = (HttpURLConnection)url.openConnection();
	        _c.setUseCaches(false);
	        
	        int rc = _c.getResponseCode();
	        if (rc != 200 ) {
	        	throw new IOException("HTTP response code: " + rc);
	        }
	
	        _is = _c.getInputStream();
	        int size = 0;
	
	        byte []data = new byte[256];
	        int len = 0;
	        while ( -1 != ( len = _is.read(data)  ) ) {
	        	if (_cancelled) {
	        		return raw.toByteArray();
	        	}
	        	raw.write(data, 0, len);
	        	size += len;
	        }
	    } catch (ClassCastException e) {
	        throw new IllegalArgumentException("Not an HTTP URL");
	    } finally {
	    	if (_is != null) {
	    		try {
	    			_is.close();
                } catch (Exception ex) {}
	    	}
	    	if (_c != null) {
	    		try {
	    			_c.disconnect();
	    		} catch (Exception ex2) {}
	    	}
	    }
        return raw.toByteArray();
    }

    /**
     * Only sets the flag; an open connection is not closed, so a read blocked on the network
     * continues until it returns.
     */
    public void cancel() {
    	_cancelled = true;
    }
}
