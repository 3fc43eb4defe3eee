/*
 * Loads a station catalog file into StationEntry objects, either directly through execute or on a
 * thread through run, and reports them through StationTableParserListener. The header's
 * comma-separated field count sets how many lines form one record. parseFile reads records until
 * the end-of-stream exception. execute then hands the collected Vector, error flag and messages to
 * the listener unless cancel was called.
 */
package milator.marineweather;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import milator.util.Cancellable;
import milator.util.StringUtil;

public class StationTableParser implements Cancellable, Runnable {

	private String _fileUrl;
	private boolean _err;
	private String _errMsg;
	private boolean _cancelled;
	private StationTableParserListener _listener;
	/**
	 * Accumulates entries across parseFile; records that fail to parse are skipped, not stored as
	 * null.
	 */
	private Vector _resultsV;
	private int _catalogType;

	public StationTableParser(String fileUrl, 
			StationTableParserListener listener,
			int catalogType) {
		_fileUrl = fileUrl;
		_catalogType = catalogType;
		_err = false;
		_errMsg = "";
		_cancelled = false;
		_listener = listener;
		_resultsV = new Vector();
	}

	private void parseFile(String fileUrl) { 
		FileInputStream din = null;
		try {
			File connection = new File(fileUrl);
			FileInputStream fileIn = new FileInputStream(connection);
			try {
				din = fileIn;
				InputStreamReader ireader;
				try {
					// Falls back to the platform default charset if ISO-8859-1 is not supported.
					ireader = new InputStreamReader(fileIn, "ISO-8859-1");
				} catch (UnsupportedEncodingException uee) {
					ireader = new InputStreamReader(fileIn);
				}
				LineNumberReader reader = new LineNumberReader(ireader);
				String firstLine = reader.readLine();
				String[] words = StringUtil.split(firstLine, ",");
				// A header such as id,name,lon,lat,extra gives 5 lines per record.
				int numLinesPerRecord = words.length;
				// records are read until parseLineRecord reports the end of the stream
				while (true) {
					// The loop exits only by exception; EOFException from parseLineRecord is the
					// normal end and leaves _err false.
					StationEntry entry = StationEntry.parseLineRecord(reader, numLinesPerRecord, _catalogType); 
					if (entry != null) {
						_resultsV.addElement(entry);
					}
				}
			} catch (EOFException eofe) {
			} catch (Exception e) {
				_err = true;
				_errMsg += e.toString();
			} finally {
				if (din != null) {
					try {
						din.close();
					} catch (IOException ioe2) {
					}
				}
			}
		} catch (Exception e) {
			_err = true;
			_errMsg += e.toString();
		} finally {
			if (din != null) {
				try {
					din.close();
				} catch (IOException ioe2) {
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see milator.util.Cancellable#cancel()
	 */
	@Override
	public void cancel() {
		_cancelled = true;
	}

	/**
	 * Whether the operation has been cancelled.
	 * @return
	 */
	public boolean getCancelled() {
		return _cancelled;
	}

	public void execute() {
		try {
			parseFile(_fileUrl);
			// cancel only suppresses this callback; it does not stop a parse that is already
			// running.
			if (!getCancelled() && _listener != null) {
				_listener.stationTableFileParsed(_resultsV, _err, _errMsg);
			}
		} catch (Exception ex) {
			if (!getCancelled() && _listener != null) {
				_err = true;
				_errMsg += ex.toString();
				_listener.stationTableFileParsed(null, _err, _errMsg);
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		execute();
	}
}
