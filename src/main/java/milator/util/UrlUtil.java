package milator.util;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Vector;

public class UrlUtil
{
	private static String getEncodedValue(String param)	{
		String s;
		try {
			// If encoding fails, the raw text is used unencoded.
			s = URLEncoder.encode(param, "UTF-8");
		} catch (Exception e) {
			s = param;
		}
		return s;
	}
	
	static public String getUrlEncodedPostData(Vector parameters)
	{
		StringBuffer postData = new StringBuffer();
		boolean addAmperSand = false;
		for (Enumeration iter = parameters.elements(); iter.hasMoreElements();)
		{
			// Each element must be a Pair with String first and second, or the casts throw
			// ClassCastException. A null key is not replaced, unlike a null value.
			Pair p = (Pair)iter.nextElement();
			String key = (String)p.first;
			String value = (String)p.second;
			if (value == null) {
				value = "";
			}
			if (addAmperSand)
				postData.append("&");

			// key should be url encoded
			postData.append(getEncodedValue(key));
			postData.append('=');
			// value should be url encoded always
			postData.append(getEncodedValue(value));
			addAmperSand = true;
		}

		return postData.toString();
   }

   public static String buildUrl(String host, int port, String path, Vector parameters)	{
		   StringBuffer buffer = new StringBuffer();
		   buffer.append("http://");
		   buffer.append(host);
		   if (port > 0)
			   buffer.append(":").append(port);
		   // A non-null path is appended as given, so it must start with '/'. The query string is
		   // not encoded beyond its keys and values.
		   buffer.append(path == null? "/" : path);

		   if (parameters != null)	{
			   int numArgs = parameters.size();
		       if (numArgs > 0)
		    	   buffer.append('?');

		       String pdata = getUrlEncodedPostData(parameters);
		       buffer.append(pdata);
		   }

		   String retVal = buffer.toString();
		   return retVal;
	   }
	
   	public static boolean isValidEmailAddress(String address) {
		// returns true if the email address starts with non-empty name, followed by @ sign
		// followed by a host name which contains a '.'
		// and not containing two dots in an unbroken sequence
		boolean z = false;
		// A null address throws NullPointerException. Only the text after the first '@' is
		// checked, so it needs at least one '.' and no "..".
		int at = address.indexOf("@");

		if (at > 0) {
			String host = address;
			try {
				int len = address.length();
				host = address.substring(at + 1, len);
			} catch (Exception e) {
			}
			
			if ((host.indexOf("..") < 0) && (host.lastIndexOf(46) != -1)) {
				z = true;
			}
		}
		return z;
	}
}
