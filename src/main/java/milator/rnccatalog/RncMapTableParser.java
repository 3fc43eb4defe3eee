/*
 * Reads a line-oriented map table into RncMapEntry records and writes such tables back. The
 * comma-separated field count of the header line sets how many lines make up each record; the
 * first three lines of a record are key, value and scale, and any further ones are read and
 * dropped. run or execute parses the file named at construction into the result vector, then
 * reports it to the listener with an error flag and accumulated message, unless cancel was called
 * first.
 */
package milator.rnccatalog;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import milator.util.Cancellable;
import milator.util.FileUtil;
import milator.util.StringUtil;

public class RncMapTableParser implements Cancellable, Runnable {

	/**
	 * Positions of a line within one record; lines at positions three and above are read but
	 * discarded.
	 */
	private static final short KEY_INDEX = 0;
	private static final short VALUE_INDEX = 1;
	private static final short SCALE_INDEX = 2;
	
	private String _fileUrl;
	private boolean _err;
	private String _errMsg;
	private boolean _cancelled;
	private RncMapTableParserListener _listener;
	private Vector/*<RncMapEntry>*/ _resultsV;

	public RncMapTableParser(String fileUrl, RncMapTableParserListener listener) {
		_fileUrl = fileUrl;
		_err = false;
		_errMsg = "";
		_cancelled = false;
		_listener = listener;
		
		_resultsV = new Vector();
	}
	
	/**
	 * Stops at the first record whose lines run out, so a trailing partial record is dropped. Any
	 * other failure sets _err and appends to _errMsg, and entries already added to _resultsV are
	 * kept.
	 */
	private void parseFile(String fileUrl) {
		
		FileInputStream connection = null;
		LineNumberReader reader = null;
		int numLinesPerRecord = -1;
		
		try {
			File inputFile = new File(fileUrl);
			connection = new FileInputStream(inputFile);

			InputStreamReader ireader = new InputStreamReader(connection);

			// lets parse it now
			reader = new LineNumberReader(ireader);

			// figure out how many lines per record.
			String formatString = reader.readLine();
			// The header written by writeMapTableToFile has three comma-separated fields, which
			// gives three lines per record.
			String [] words = StringUtil.split(formatString, ",");
			numLinesPerRecord = words.length;
			
			for (;;) {

				String key = "";
				String value = "";
				String scale = "";
				
				boolean eofile = false;
				
				for (int i = 0; i < numLinesPerRecord; i++) {
					
					if (i == KEY_INDEX) {
						key = reader.readLine();
						if (key == null) {
							eofile = true;
						}
					}
					else if (i == VALUE_INDEX) {
						value = reader.readLine();
						if (value == null) {
							eofile = true;
						}
					}
					else if (i == SCALE_INDEX) {
						scale = reader.readLine();
						if (scale == null) {
							eofile = true;
						}
					}
					else {
						String extra = reader.readLine();
						if (extra == null) {
							eofile = true;
						}						
					}
				}
				
				// With a header of fewer than three fields the scale line is never read, so the
				// parse below fails and no record is added.
				if (eofile) {
					break;
				}
				
				// add the record now...
				boolean okayToAdd = true;
				float sc = 0;
				
				// A record whose scale does not parse as a float is skipped silently, and reading
				// continues with the next record.
				try {
					sc = Float.parseFloat(scale);
				}
				catch (Exception ex) {
					okayToAdd = false;
				}
				
				if (okayToAdd) {
					RncMapEntry entry = new RncMapEntry(key, value, sc);
					_resultsV.addElement(entry);
				}
				
			}
		}
		catch(EOFException e) {
		    // do-nothing
		}
		catch(Exception ex) {
			_err = true;
			_errMsg += ex.toString();
		}
		finally {
			// clean-up
			if (connection != null) {
				try {
					connection.close();
				}
				catch(IOException ex3) {
				}
			}
		}
	}

	/**
	 * Only suppresses the listener callback; parseFile never checks this flag.
	 */
	public void cancel() {
		_cancelled = true;
	}
	
	public boolean getCancelled() {
		return _cancelled;
	}
	
	/**
	 * Results go to the listener even when _err is set, so it gets whatever entries were read
	 * before the failure.
	 */
	public void execute() {
		try {
			parseFile(_fileUrl);
			
			if ((getCancelled() == false) && (_listener != null)) {
				_listener.rncMapTableFileParsed(_resultsV, _err, _errMsg);
			}
		} 
		catch (Exception ex) {
			// On this path the listener receives null instead of the result vector.
			if ((getCancelled() == false) && (_listener != null)) {
				_err = true;
				_errMsg += ex.toString();
				_listener.rncMapTableFileParsed(null, _err, _errMsg);
			}
		}
	}

	public void run() {
		execute();
	}

	/**
	 * Writes a header naming three fields, then three lines per entry (mapKey, viewName, scale),
	 * the layout parseFile reads back. Any failure is rethrown as an IOException that carries the
	 * original exception's text.
	 */
	public static void writeMapTableToFile(String fileUrl, Vector/*<RncMapEntry>*/ entries) 
	throws IOException {

		FileOutputStream connection = null;
		PrintStream dout = null;

		try {
			connection = FileUtil.createFile(fileUrl);
			dout = new PrintStream(connection);

			// format for key value pair
			dout.println("//key,value,scale");
			
			// go through the results
			Enumeration iter = entries.elements();
			while (iter.hasMoreElements()) {
				RncMapEntry entry = (RncMapEntry)(iter.nextElement());

				// get the values
				String key = entry.mapKey;
				String value = entry.viewName;
				float scale = entry.scale;	
				
				dout.println(key);				
				dout.println(value);
				dout.println(scale);
			}
						
		}
		catch(Exception ex) {

			// catch and re-throw
			throw new IOException(ex.toString());
		}
		finally {
			// Closing the PrintStream first flushes its buffer before the file stream is closed.
			if (dout != null) {
				try { dout.close(); } catch (Exception ex2) {}
			}

			if (connection != null) {
				try { connection.close(); } catch (Exception ex2) {}
			}
		}
	}

}
