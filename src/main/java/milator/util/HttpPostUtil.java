/*
 * Sends an HTTP POST and returns the response body, either as a UTF-8 string or written to a file.
 * The body is either URL-encoded from the parameter Pairs or built as multipart/form-data, with
 * writeParam emitting each part. uploadGpxFile opens the GPX and optional stats files, gets the
 * parameters, post URL and optional signature from RestUrls, and hands everything to post. The
 * connection and its streams live in fields so cancel() can close them while post runs, and post's
 * finally block clears them, so one instance handles one request at a time.
 */
package milator.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import org.xml.sax.SAXException;

import milator.storage.RestUrls;

public class HttpPostUtil {    	
	private static final String POST = "POST";
	private static String RAWFILE = "rawfile";
	private static String STATS_FILE = "statsfile";
	
	/**
	 * Shared with cancel(); set while post runs and cleared to null in its finally block.
	 */
	HttpURLConnection _conn;
	OutputStream _os = null;
	InputStream _is = null;
	private Object _cancelObject = null;
	boolean _canModify = true;

	private static void writeBytes(OutputStream out, String str) throws IOException{
		out.write(str.getBytes());
	}
    
    /**
     * Writes one multipart part, assuming the opening boundary and its line break have already been
     * written. Every part ends with a boundary without a line break, which the caller completes.
     */
    private void writeParam(String name, Object value, OutputStream out, 
    						String boundary, String mimeType, String fileName) 
    																throws IOException {
    	// Streams are copied in 512-byte chunks until end of stream and are not closed here; their
    	// owner closes them.
    	if (value instanceof InputStream) { 
	    	writeBytes(out, "Content-Disposition: form-data; name=\"" + name + "\"; filename=\""+ fileName +"\";\r\n");
	    	// A null or empty mimeType falls back to image/jpeg for file parts.
	    	writeBytes(out, "Content-Type: " + (mimeType == null || mimeType.equals("") ? "image/jpeg" : mimeType) + "\r\n\r\n");
	    	InputStream in = (InputStream)value;
	    	byte []buf = new byte[512];
	    	while (true) {
	    		int res = in.read(buf);
	    		if (res == -1) {
	    			break;
	    		}
	    		out.write(buf, 0, res);
	    	}
	    	writeBytes(out, "\r\n--" + boundary);    		
    	} else if (value instanceof byte []) { 
	    	writeBytes(out, "Content-Disposition: form-data; name=\"" + name + "\"; filename=\""+fileName+"\";\r\n");
	    	writeBytes(out, "Content-Type: " + (mimeType == null || mimeType.equals("") ? "image/jpeg" : mimeType) +"\r\n\r\n");
	    	out.write((byte [])value);
	    	writeBytes(out, "\r\n--" + boundary); 
    	} else {
	    	// Any other value is treated as a String and sent as a plain field encoded as UTF-8.
	    	writeBytes(out, "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
	    	out.write(((String)value).getBytes("UTF-8")); 
	    	writeBytes(out, "\r\n--" + boundary);    		
    	}    		
    }
    
    
	/**
	 * Closes the response stream, request stream and connection, each in its own try, so a post in
	 * progress is cut off and the fields are left null.
	 */
	public void cancel() {
		_cancelObject = new Integer(1);
		try {
			if (_is != null) {
				_is.close();
				_is = null;
			}
		} catch (Exception ex2) {}
		try {
			if (_os != null) {
				_os.close();
				_os = null;
			}
		} catch (Exception ex2) {}
		try {
			if (_conn != null) {
				_conn.disconnect();
				_conn = null;
			}
		} catch (Exception ex2) {}		
	}

	public String post(String url, Vector parameters, boolean multipart, 
						String mimeType, String fileName, String fileToDownloadTo) throws IOException, SAXException {
		String retVal = null;
		FileOutputStream newFileStream = null;
		boolean downloadStarted = false;

		try {
			// The same boundary must appear in the Content-Type header and in every delimiter
			// written to the body.
			String boundary = "---------------------------7d273f7a0d3";

            URL hurl = new URL(url);
            _conn = (HttpURLConnection)hurl.openConnection();
            _conn.setDoOutput(true);
            _conn.setRequestMethod(POST);
            _conn.addRequestProperty("Content-Language", "en-US");
            if (multipart ) {
            	_conn.addRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);             
            }
            
            // Getting the output stream opens the connection, so all request properties must be
            // set before this line.
            _os = _conn.getOutputStream();
	
            // The multipart body opens with the first boundary and writeParam closes each part.
            // A CRLF before each part and "--" with a CRLF after the last part complete those
            // boundary lines, ending with the closing "--boundary--" form.
            if (multipart) {
            	writeBytes(_os, "--" + boundary);
            	for (Enumeration iter = parameters.elements(); iter.hasMoreElements(); ) {
            		// Each element must be a Pair whose first value is the String field name; the
            		// second is the value handed to writeParam.
            		Pair p = (Pair)iter.nextElement();
            		writeBytes(_os, "\r\n");
            		writeParam((String)p.first, p.second, _os, boundary, mimeType,fileName);
            	}
            	writeBytes(_os, "--\r\n");
            } else {
            	String postData = UrlUtil.getUrlEncodedPostData(parameters);
            	// getBytes() uses the platform default charset here, unlike the UTF-8 used for
            	// multipart text fields.
            	_os.write(postData.getBytes());
            }
            
            _os.flush();
            
            // Reading the response code sends the request; anything other than 200, including
            // other 2xx codes, ends the call with an IOException before the body is read.
            int rc = _conn.getResponseCode();
            if (rc != 200 ) {
            	throw new IOException("HTTP response code: " + rc);
            }
            
            _is = _conn.getInputStream();

            // A null target returns the body decoded as UTF-8 and also prints it to standard
            // output; otherwise the body goes to the file and an empty string is returned.
            if (fileToDownloadTo == null) {
                int size = 0;
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                byte []data = new byte[256];
                for (int len = 0; (len = _is.read(data)) != -1 ; size += len ) {
                    raw.write(data, 0, len);
                }
                retVal = raw.toString("UTF-8");
                System.out.println(retVal);
                return retVal;
            } else {
            	File file = new File(fileToDownloadTo);
            	newFileStream = new FileOutputStream(file);
           		downloadStarted = true;
           		newFileStream.getChannel().truncate(0);
           		
                int size = 0;
                byte []data = new byte[256];
                for (int len = 0; (len = _is.read(data)) != -1 ; size += len ) {
                	newFileStream.write(data, 0, len);
                }
                return "";
            }
		} catch (ClassCastException e) {
            throw new IllegalArgumentException("Not an HTTP URL");
        } finally {
        	// Each resource is closed in its own try so one failure does not skip the rest, and
        	// the fields are nulled so a later cancel() has nothing to close.
        	try {
        		if (_is != null) {
        			_is.close();
        			_is = null;
        		}
        	} catch (Exception ex) {}
        	try {
        		if (_os != null) {
        			_os.close();
        			_os = null;
        		}
        	} catch (Exception ex) {}
        	try {
        		if (_conn != null) {
            		_conn.disconnect();       
            		_conn = null;
        		}
        	} catch (Exception ex) {}
            if (downloadStarted) {
            	try {
            		newFileStream.close();
            	} catch (Exception ex) {}
            }
        }
		
	}
	
	/**
	 * Reads the GPX file and, when statsFileUrl is non-null, the stats file, and posts them as
	 * multipart parts after the RestUrls export parameters, returning the response body from post.
	 */
	public String uploadGpxFile(String gpxFileUrl, String statsFileUrl, String emailAddr, boolean forcedReExport, String uuid) throws IOException {
        String retVal = null;        
        InputStream gpxFileIn = null;
        InputStream statsIn = null;
        try {
        	if (statsFileUrl != null) {
	        	File statsFc = new File(statsFileUrl);
	        	statsIn = new FileInputStream(statsFc);
        	}
        	
	        File fc = new File(gpxFileUrl);
	        gpxFileIn = new FileInputStream(fc);
        	
            RestUrls rurls = RestUrls.getInstance();
            Vector params = rurls.getParametersForExport(emailAddr, forcedReExport, uuid);

            // The signature is computed from the text parameters plus each file part's field name
            // and file name, not the file contents, and is added before the file parts.
            if (FileUtil.NEW_SHARING_ENABLED) {
	            String fileNameUsed = "trk.gpx.gz";
	
	            Vector filePostInfo = new Vector();
	            filePostInfo.addElement(new Pair(RAWFILE,fileNameUsed));
	            if (statsIn != null) {
	            	filePostInfo.addElement(new Pair(STATS_FILE,fileNameUsed));
	            }
	        	
	            Pair sigpair = rurls.getSignaturePair(params, filePostInfo);
	            
	            params.addElement(sigpair);
            }
            
            // File parts go last, after any signature pair; post reads these streams but does not
            // close them.
            params.addElement(new Pair(RAWFILE, gpxFileIn));
            if (statsIn != null) {
            	params.addElement(new Pair (STATS_FILE, statsIn));
            }

            String mimeType = "application/gzip";
            String gzFileName = "trk.gpx.gz";
            
            String postUrl = RestUrls.getInstance().getGpxPostUrl();
            retVal = post(postUrl, params, true, mimeType, gzFileName,null);
            
			params.removeAllElements();
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Not an HTTP URL");
        } catch (Exception e) {
        	throw new IOException(e.toString());
        } finally {
        	// The file streams opened above are closed here whether or not post succeeded.
        	if (gpxFileIn != null) {
        		try {
        			gpxFileIn.close();
        		} catch (Exception ex) {}
        	}
        	if (statsIn != null) {
	        	try {
	        		statsIn.close();
	        	} catch (Exception ex) {}
        	}
        	
        }		

        return retVal;
	}
}
