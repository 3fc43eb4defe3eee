/*
 * Exports queued track entries in one of three ways: as gzipped GPX files in the export directory,
 * as uploads whose XML replies are parsed for status, or by walking every stored map's day and
 * track entries. Callers queue entries with addTrackEntry or addWayPoint, set the modes and then
 * call run(). run() picks one path and updates shared counters for new, already uploaded, failed
 * and empty entries. Unless cancelled, it passes a composed message to the listener through
 * allTracksExported. Cancellation is a non-null _cancelled marker, checked between entries and
 * also handed to each entry's serializeGpx.
 */
package milator.storage;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import milator.analyzer.AnalysisSummary;
import milator.analyzer.CancellableTrackAnalysis;
import milator.analyzer.CancellableTrackSummary;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.routeimport.RouteDb;
import milator.util.Cancellable;
import milator.util.Exportable;
import milator.util.FileUtil;
import milator.util.HttpPostUtil;
import milator.util.Pair;

/**
 * Counters, name lists and error text are set only in the constructor and are never reset by
 * run(), so a second run adds to the first run's totals.
 */
public class CancellableTrackExporter implements Cancellable, Runnable
{
	/**
	 * The failure counter is raised before the name is added, so only the first five failed names
	 * are listed; later failures are only counted.
	 */
	private static int MAX_FAILED_NAMES_TO_TRACK = 5;
	/**
	 * Checked against the empty counter as it stands when the name is added.
	 */
	private static int MAX_EMPTY_NAMES_TO_TRACK = 5;
	/**
	 * Sanitised track names are cut to this many characters before the index and extension are
	 * appended, e.g. "MorningRunOnTheHill" becomes "MorningRunOnTheH".
	 */
	private static short MAX_EXP_FILE_LENGTH = 16;

	/**
	 * Subfolder under the base directory that is deleted and recreated each time waypoints are
	 * written out.
	 */
	private static String s_tempdirForWayPt = "tmpwaypt_dir";
	static String s_tempwptfile = "my_wpt.poi.gz";

	/**
	 * Tags looked up anywhere in the upload reply: an integer status where 0 means success, an
	 * integer new-account flag and a free-text info message.
	 */
	private static String STATUS_TAG = "mdff_status";
	private static String ISNEW_TAG = "mdff_isnew";
	/**
	 * Prepended both to the final message and to _errStr when a reply reports a new account.
	 */
	private static String NEW_ACCOUNT_MESSAGE = " A new account has been created for you and a password emailed to you.\n";
	private static String INFO_TAG = "mdff_info";

	/**
	 * Info text from the first reply with status 0; once set, it is not replaced.
	 */
	private String _infoMessageFromFirstSuccUpload;
	TrackExporterListener _listener;

	/**
	 * Null until cancel() is called; any non-null value means cancelled.
	 */
	private Object _cancelled;
	/**
	 * Set by any recorded failure and passed to the listener as the error indicator.
	 */
	boolean _errFlag;
	String _errStr;

	private Context _context;

	/**
	 * Read once from preferences; it selects disk or upload export and the summary format.
	 */
	private boolean _exportToFile;

	private String _emailAddress;
	private String _mapKey;
	private String _viewName;
	/**
	 * Entries in insertion order; run() may append the temporary waypoint entry at the end.
	 */
	Vector _vec;
	/**
	 * cancel() forwards to these two when they are non-null.
	 */
	CancellableTrackAnalysis _cta;
	CancellableTrackSummary _cts;

	//statistic summary information...
	//whether we want export of AnalysisReport for analyzed tracks
	private boolean _statsExportAllowed;
	//whether to overwrite existing tracks
	private boolean _forceReExport;
	//whether to export the tracks of all resorts
	private boolean _exportAllResortMode;

	/**
	 * Progress counters used by both the progress lines and the final message.
	 */
	private int _numNewUploads;
	private int _numAlreadyUploads;
	private int _numFailedUploads;
	private int _numEmptyIgnored;
	private StringBuffer _failedTrackNames;
	private StringBuffer _emptyTrackNames;

	private boolean _newAccountCreated;

	/**
	 * Entry and written-path pairs, filled only by disk export; null if nothing was written, and
	 * handed to the listener as it is.
	 */
	private Vector _exportedEntryFilePathPairV;

	//waypoints added directly, not from a track.
	//they are saved as a temporary waypoint collection and added to _vec on run.
	private PoiCollection _poiCollection;

	public CancellableTrackExporter(TrackExporterListener listener,
									String mapKey,
									String viewName,
									Context context)
	{
		_infoMessageFromFirstSuccUpload = null;
		_listener = listener;
		_cancelled = null;
		_errFlag = false;
		_errStr = "";
		_context = context;

		// Preferences are read here, so changes made after construction do not affect this
		// exporter.
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		_exportToFile = prefs.getExportToFile();
		_emailAddress = prefs.getEmailAddress();

		_mapKey = mapKey;
		_viewName = viewName;
		_vec = new Vector();
		_cta = null;
		_cts = null;

		//always on for now
		_statsExportAllowed = true;
		_forceReExport = false;

		_exportAllResortMode = false;

		_numNewUploads = 0;
		_numAlreadyUploads = 0;
		_numFailedUploads = 0;
		_numEmptyIgnored = 0;

		_failedTrackNames = new StringBuffer();
		_emptyTrackNames = new StringBuffer();

		_newAccountCreated = false;

		_exportedEntryFilePathPairV = null;

		_poiCollection = null;
	}

	public void addTrackEntry(Exportable trackEntry)
	{
		_vec.addElement(trackEntry);
	}

    /**
     * Creates the collection on the first waypoint; the waypoints become one entry only when run()
     * starts.
     */
    public void addWayPoint(Poi poi)
    {
	    if (_poiCollection == null) {
           _poiCollection = PoiDb.createPoiCollection();
	    }
        _poiCollection.addPoi(poi);

	    //always re upload if there is a way point added..
	    setForReExport(true);
	}

	/**
	 * When true, upload export clears each entry's exported flag, uploads it anyway and passes
	 * true to the upload call.
	 */
	public void setForReExport(boolean b)
	{
		_forceReExport = b;
	}

	/**
	 * In run() this mode takes precedence over the export-to-file setting.
	 */
	public void setExportAllResortMode(boolean b)
	{
		_exportAllResortMode = b;
	}

	private void writeMetaTagOnly(String viewName,
							 String fileUrl,
							 Exportable trkEntry) throws IOException
	{
		FileOutputStream fout = null;
		GZIPOutputStream zout = null;
		try
		{
			File fileConn = new File(fileUrl);
			fout = new FileOutputStream(fileConn);
			fout.getChannel().truncate(0);
			zout = new GZIPOutputStream(fout);

			FileUtil.writeStringToOutputStream("<stats>", zout);

			FileUtil.writeStringToOutputStream(constructMetadata(viewName, trkEntry), zout);

			FileUtil.writeStringToOutputStream("</stats>", zout);
		}
		catch (Exception ex)
		{
			throw new IOException(ex.toString());
		}
		finally
		{
			if (zout != null)
			{
				try
				{
					zout.close();
				}
				catch (Exception ex){};
			}
			if (fout != null)
			{
				try
				{
					fout.close();
				}
				catch (Exception ex){};
			}
		}
	}

	private void writeAnalyisAndSummary(String viewName,
										 String fileUrl,
										 Exportable trkEntry,
										 Vector userSegV,
										 AnalysisSummary as) throws IOException
	{
		FileOutputStream fout = null;
		GZIPOutputStream zout = null;

		try
		{
			File fileConn = new File(fileUrl);
			fout = new FileOutputStream(fileConn);
			fout.getChannel().truncate(0);
			zout = new GZIPOutputStream(fout);

			FileUtil.writeStringToOutputStream("<stats>", zout);

			FileUtil.writeStringToOutputStream(constructMetadata(viewName, trkEntry), zout);
			if(userSegV != null) {
				CancellableTrackAnalysis.printAnalysisDetails(userSegV, zout);
			}
			if (as != null)
			{
				String str = as.getXmlString();
				FileUtil.writeStringToOutputStream(str, zout);
			}

			FileUtil.writeStringToOutputStream("</stats>", zout);
		}
		catch (Exception ex)
		{
			throw new IOException(ex.toString());
		}
		finally
		{
			if (zout != null)
			{
				try
				{
					zout.close();
				}
				catch (Exception ex){};
			}
			if (fout != null)
			{
				try
				{
					fout.close();
				}
				catch (Exception ex){};
			}
		}
	}

	/**
	 * Any failure other than an empty track is rethrown as an IOException holding only the message
	 * text. TrackEmptyException passes through unchanged so callers can count empty entries
	 * separately.
	 */
	private void serializeSingleTrackEntryInGzipToFile(
		Exportable trackEntry, String fileUrl) throws TrackEmptyException, IOException
	{
		FileOutputStream fout = null;
		GZIPOutputStream zout = null;

		try
		{
			File fileConn = new File(fileUrl);
			fout = new FileOutputStream(fileConn);
			fout.getChannel().truncate(0);
			zout = new GZIPOutputStream(fout);
			trackEntry.serializeGpx(zout, _cancelled);
		}
		catch (TrackEmptyException tempty)
		{
			throw tempty;
		}
		catch (Exception ex)
		{
			throw new IOException(ex.toString());
		}
		finally
		{
			// The gzip stream is closed first so its trailer reaches the file; errors while
			// closing are ignored.
			if (zout != null)
			{
				try
				{
					zout.close();
				}
				catch (Exception ex){};
			}
			if (fout != null)
			{
				try
				{
					fout.close();
				}
				catch (Exception ex){};
			}
		}
	}

	/**
	 * Returns null instead of throwing for non-empty failures, after adding the error to _errStr.
	 * Callers must check for null.
	 */
	private String serializeSingleTrackEntry(Exportable trackEntry, String entryName) throws TrackEmptyException, IOException, TrackStoreException
	{
		String retVal = null;
		try
		{
			String tdirUrl = TrackStorePreferences.getInstance().getExportDirectoryUrl();
			// Guarantees a separator, e.g. "/sdcard/exp" plus "run0.gpx.gz" gives
			// "/sdcard/exp/run0.gpx.gz".
			if (!tdirUrl.endsWith("/"))
			{
				tdirUrl = tdirUrl + "/";
			}
			String fUrl = tdirUrl + entryName;
			serializeSingleTrackEntryInGzipToFile(trackEntry, fUrl);
			retVal = fUrl;
		}
		catch (TrackEmptyException tempty)
		{
			throw tempty;
		}
		catch (Exception e)
		{
			_errFlag = true;
			_errStr = _errStr + "Error serialzing gpx track " + trackEntry.getName()
				+ " " + e.toString();
		}
		return retVal;
	}

	private void addExportedObjectToArray(Object trkOrWayptEntry, String filePath)
	{
		if (_exportedEntryFilePathPairV == null)
		{
			_exportedEntryFilePathPairV = new Vector();
		}
		Pair pair = new Pair(trkOrWayptEntry, filePath);
		_exportedEntryFilePathPairV.addElement(pair);
	}

	/**
	 * Both successful files and empty entries are recorded here. Exceptions other than
	 * TrackEmptyException go to the caller.
	 */
	private void exportSingleTrackEntryToDisk(
		String mapKey, String viewName, Exportable trkEntry, int index) throws IOException, TrackStoreException
	{
		String trkName = trkEntry.getName();
		//remove characters from track names that could mess up
		//the file system.
		trkName = FileUtil.makeFilesystemSafe(trkName);
		//keep exported file names short.
		if (trkName.length() > MAX_EXP_FILE_LENGTH)
		{
			trkName = trkName.substring(0, MAX_EXP_FILE_LENGTH); 
		}

		if (_listener != null && !getCancelled())
		{
			String str = "Exporting " + viewName + " : " + trkEntry.getName();
			dispatchProgressMessage(str);
		}
		// The index keeps names distinct when truncation makes two names equal, e.g. "run" at
		// index 2 gives "run2.gpx.gz".
		String entryName = trkName + index +".gpx.gz";
		try
		{
			// A null path means serialization failed and the error was recorded in _errStr. It is
			// counted as a failed upload and not added to the list.
			String filePath = serializeSingleTrackEntry(trkEntry, entryName);
			if (filePath == null)
			{
				updateFailedTrackExportStats(viewName, trkEntry, null);
			}
			else
			{
				addExportedObjectToArray(trkEntry, filePath);
				_numNewUploads++;
			}
		}
		catch (TrackEmptyException e)
		{
			addEmptyTrackName(viewName, trkEntry);
			_numEmptyIgnored++;
		}
	}

	/**
	 * An exception escaping the loop ends the export, so later entries are not written; it is
	 * counted against the entry in progress. The index advances for every entry, including empty
	 * and failed ones.
	 */
	private void runBodyExportGzippedTrackToFile()
	{
		Exportable trkEntry = null;
		try
		{
			Enumeration iter = _vec.elements();
			int index = 0;
			while (iter.hasMoreElements() && !getCancelled())
			{
				trkEntry = (Exportable)iter.nextElement();
				exportSingleTrackEntryToDisk(_mapKey, _viewName, trkEntry, index);
				index++;
			}
		}
		catch (Exception ex)
		{
			updateFailedTrackExportStats(_viewName, trkEntry, ex);
		}
	}


	/**
	 * Already-exported entries are only counted unless re-export is forced. Other entries are
	 * written to the single temporary gzip path, uploaded, and get their exported flag set from
	 * the parsed reply. Empty entries are counted and then rethrown, so no upload happens for
	 * them.
	 */
	private void exportSingleTrackEntryToWebsite(
		String mapKey, String viewName, Exportable trkEntry, Pair tmpFile) throws TrackEmptyException, IOException
	{
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		String tmpgzFileUrl = prefs.getTmpGzipFileUrl();
		//no stats file is written.
		String statsFileUrl = null;

		if (!_forceReExport)
		{
			boolean alreadyExported = trkEntry.getTrackExported();
			if (alreadyExported)
			{
				_numAlreadyUploads++;

				if (_listener != null)
				{
					String str = "Already exported:" + viewName + " : " + trkEntry.getName();
					dispatchProgressMessage(str);
				}

				System.out.println("Already exported:" + viewName + " : " + trkEntry.getName());
				return;
			}
		}
		else
		{
			trkEntry.setTrackExported(false);
		}

		try
		{
			// Every entry reuses the same temporary file, so each upload finishes before the next
			// entry overwrites it.
			serializeSingleTrackEntryInGzipToFile(trkEntry, tmpgzFileUrl);
		}
		catch (TrackEmptyException tempty)
		{
			_numEmptyIgnored++;
			addEmptyTrackName(viewName, trkEntry);
			throw tempty;
		}

		if (_listener != null && !getCancelled())
		{
			String str = "Exporting " + viewName + " : " + trkEntry.getName();
			dispatchProgressMessage(str);
		}

		HttpPostUtil uploadObj = new HttpPostUtil();

		String uuid = trkEntry.getKey();
		// No stats file is sent here, because statsFileUrl is always null in this method.
		String uploadResponse = uploadObj.uploadGpxFile(tmpgzFileUrl, statsFileUrl, _emailAddress, _forceReExport, uuid);
		boolean exportSucc = parseWebsiteUploadResponse(uploadResponse);

		trkEntry.setTrackExported(exportSucc);
		// Tells the caller which temporary files to delete after the loop.
		tmpFile.first = tmpgzFileUrl;
		tmpFile.second = statsFileUrl;
		if (exportSucc)
		{
			_numNewUploads++;
		}
		else
		{
			updateFailedTrackExportStats(viewName, trkEntry, null);
		}
	}

	/**
	 * Each progress line starts with the current counters, so the listener sees running totals.
	 */
	private void dispatchProgressMessage(String str)
	{
		if (_listener != null)
		{
			String commonSummary = constructSummaryString();
			String message = commonSummary + str;
			_listener.progressMessage(message);
		}
	}

	/**
	 * A null exception means the cause is already in _errStr or the server refused the upload, so
	 * only the name and count are recorded. Any error raised while reporting is swallowed so the
	 * export loop keeps going.
	 */
	private void updateFailedTrackExportStats(
		String viewName, Exportable trkEntry, Exception ex)
	{
		try
		{
			_errFlag = true;
			if (ex != null)
			{
				_errStr = _errStr + " " + trkEntry.getName() + " : " + ex.toString();
			}
			
			_numFailedUploads++;

			String str = "Error Exporting " + viewName + " : " + trkEntry.getName();
			dispatchProgressMessage(str);

			addFailedTrackName(viewName, trkEntry);
		}
		catch (Exception exc)
		{
			//failures while reporting a failure are not reported.
		}
	}

	private void addFailedTrackName(String viewName, Exportable trkEntry)
	{
		System.out.println("Failed " + viewName + " " + trkEntry.getName());
		if (_numFailedUploads <= MAX_FAILED_NAMES_TO_TRACK)
		{
			_failedTrackNames.append(viewName + ":" + trkEntry.getName() + "\n");
		}
	}

	private void addEmptyTrackName(String viewName, Exportable trkEntry)
	{
		System.out.println("Empty " + viewName + " " + trkEntry.getName());
		if (_numEmptyIgnored <= MAX_EMPTY_NAMES_TO_TRACK)
		{
			_emptyTrackNames.append(viewName + ":" + trkEntry.getName() + "\n");
		}
	}

	/**
	 * A cancel check before each entry returns at once, before the temporary-file deletion at the
	 * end. Per-entry failures are counted and the loop moves on to the next entry.
	 */
	private void runBodyExportGzippedTrackToWebsite()
	{
		//receives the temporary file urls to delete afterwards
		Pair pair = new Pair(null, null);
		Exportable trkEntry = null;
		try
		{
			Enumeration iter = _vec.elements();

			while (iter.hasMoreElements())
			{
				if (getCancelled())
				{
					return;
				}
				trkEntry = (Exportable)iter.nextElement();
				// The pair is cleared for each entry, so after the loop it holds only what the
				// last entry set; if that entry was skipped or empty, nothing is deleted below.
				pair.first = null;
				pair.second = null;
				try
				{
					exportSingleTrackEntryToWebsite(_mapKey, _viewName, trkEntry, pair);
				}
				catch (TrackEmptyException tempty) {
					//nothing here, num updated as empty..logged appropriately
				}
				catch (Exception ex)
				{
					updateFailedTrackExportStats(_viewName, trkEntry, ex);
				}
			}
		}
		catch (Exception ex)
		{
			updateFailedTrackExportStats(_viewName, trkEntry, ex);
		}

		String tmpgzFileUrl = (String)pair.first;
		String statsFileUrl = (String)pair.second;

		if (tmpgzFileUrl != null)
		{
			try
			{
				FileUtil.deleteIOneFile(tmpgzFileUrl);
			}
			catch (Exception fe){};
		}
		if (statsFileUrl != null)
		{
			try
			{
				FileUtil.deleteIOneFile(statsFileUrl);
			}
			catch (Exception fe){};
		}
	}

	/**
	 * Only sets the marker and forwards it; loops notice it at their next check.
	 */
	public void cancel()
	{
		_cancelled = new Integer(1);
		if (_cta != null)
		{
			_cta.cancel();
		}
		if (_cts != null)
		{
			_cts.cancel();
		}
	}

	private boolean getCancelled()
	{
		return (_cancelled != null);
	}

	/**
	 * Disk mode omits the already-uploaded count, because disk export never raises it. With 3 new
	 * and 1 failed, the result is "3 new uploads SUCCESSFUL.\n, 1 failed uploads.\n".
	 */
	private String constructSummaryString()
	{
		if (_exportToFile)
		{
			StringBuffer retVal = new StringBuffer();
			retVal.append(_numNewUploads +" new uploads SUCCESSFUL.\n");
			if (_numFailedUploads > 0)
			{
				retVal.append(", " + _numFailedUploads + " failed uploads.\n");
			}
			if (_numEmptyIgnored > 0)
			{
				retVal.append(", " + _numEmptyIgnored + " EMPTY ignored.\n");
			}
			return retVal.toString();
		}
		else
		{
			StringBuffer retVal = new StringBuffer();
			retVal.append(_numNewUploads +" new uploads SUCCESSFUL.\n");
			if (_numAlreadyUploads > 0)
			{
				retVal.append(", " + _numAlreadyUploads + " ALREADY uploaded.\n");
			}
			if (_numFailedUploads > 0)
			{
				retVal.append(", " + _numFailedUploads + " failed uploads.\n");
			}
			if (_numEmptyIgnored > 0)
			{
				retVal.append(", " + _numEmptyIgnored + " EMPTY ignored.\n");
			}
			return retVal.toString();
		}
	}

	/**
	 * Order: new-account notice (upload mode only), summary, listed failed names plus the error
	 * text, listed empty names, then the stored info message.
	 */
	private String constructMessage()
	{
		StringBuffer retVal = new StringBuffer();
		String summary = constructSummaryString();
		if (_exportToFile)
		{
			retVal.append(summary);
			if (_numFailedUploads > 0)
			{
				retVal.append("\nFailed uploads:\n");
				retVal.append(_failedTrackNames);
				retVal.append(_errStr);
			}
			if (_numEmptyIgnored > 0)
			{
				retVal.append("\nEMPTY tracks:\n");
				retVal.append(_emptyTrackNames);
			}
			return retVal.toString();
		}
		else
		{
			if (_newAccountCreated)
			{
				retVal.append(NEW_ACCOUNT_MESSAGE);
			}
			retVal.append(summary);
			if (_numFailedUploads > 0)
			{
				retVal.append("\nFailed uploads:\n");
				retVal.append(_failedTrackNames);
				retVal.append(_errStr);
			}
			if (_numEmptyIgnored > 0)
			{
				retVal.append("\nEMPTY tracks:\n");
				retVal.append(_emptyTrackNames);
			}
			if (_infoMessageFromFirstSuccUpload != null)
			{
				retVal.append("\n");
				retVal.append(_infoMessageFromFirstSuccUpload);
				retVal.append("\n");
			}
			return retVal.toString();
		}
	}

	/**
	 * Deletes the whole temporary folder first, so files from earlier waypoint runs are removed; a
	 * failed delete, such as a missing folder, is ignored. The current time in milliseconds goes
	 * into the file name.
	 */
	private static String prepareAndGetTempUrlForWayPoint()
	{
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		String topdir = prefs.getBaseDirUrl(); 
		if (!topdir.endsWith("/")) {
			topdir = topdir + "/";
		}
		String tempdirurl = topdir + s_tempdirForWayPt + "/";
		try {
			FileUtil.deleteFolder(tempdirurl);
		}
		catch (Exception e){}
		FileUtil.createDir(tempdirurl);
		String retVal = tempdirurl + "my_wpt" + System.currentTimeMillis() + ".poi.gz";
		return retVal;
	}

	/**
	 * One waypoint gives its own name, several give the first name followed by ",...", and a null
	 * or empty collection gives "waypoint".
	 */
	private static String getTempWayPointCollectionName(PoiCollection poicollection)
	{
		if (poicollection != null)
		{
			int sz = poicollection.getSize();
			if (sz > 0)
			{
				Poi poi = (Poi)poicollection.elementAt(0);
				String retVal = poi.getName();
				if (sz == 1)
				{
					return retVal;
				}
				retVal = retVal + ",...";
				return retVal;
			}
		}
		return "waypoint";
	}

	/**
	 * An IOException from saving propagates to run(), whose catch reports the failure with a null
	 * file list.
	 */
	RouteDb.WayptCollectionEntry addTempEntryForWayPoints(PoiCollection poicollection) throws IOException {
		String tempurl = prepareAndGetTempUrlForWayPoint();
		PoiDb poidb = PoiDb.getInstance();
		poidb.savePoisToFile(poicollection, tempurl);
		RouteDb routedb = RouteDb.getInstance();
		String name = getTempWayPointCollectionName(poicollection);
		RouteDb.WayptCollectionEntry entry = routedb.makeWayptCollectionEntry(tempurl, name);
		addTrackEntry(entry);
		return entry;
	}

	/**
	 * The waypoint entry is queued each time run() executes, so a second run queues it again.
	 */
	public void run()
	{
		try
		{
            if (_poiCollection != null) {
                addTempEntryForWayPoints(_poiCollection);
            }

			if (_exportAllResortMode)
			{
				runBodyUploadAllResorts();
			}
			else if (_exportToFile)
			{
				runBodyExportGzippedTrackToFile();
			}
			else
			{
				runBodyExportGzippedTrackToWebsite();
			}
			if (!getCancelled())
			{
				if (_listener != null)
				{
					String mesg = constructMessage();
					_listener.allTracksExported(_errFlag, mesg, _exportedEntryFilePathPairV);
				}
			}
		}
		catch (Exception e)
		{
			// Cancellation suppresses the final report here too.
			if ( (_listener != null) &&
					  (!getCancelled()) )
			{
				String mesg = constructMessage();
				_listener.allTracksExported(_errFlag, mesg, null);
			}
		}
	}

	//parse errors in the server reply mark the upload as failed.
	private boolean parseWebsiteUploadResponse(String str)
	{
		boolean retVal = false;
		if (str != null)
		{
			try {
				// Set early so that only an explicit non-zero status or an exception turns it
				// false.
				retVal = true;
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				//do not resolve external entities in the server reply
				factory.setExpandEntityReferences(false);
				try
				{
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				}
				catch (Exception fe) {}
				try
				{
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				}
				catch (Exception fe) {}
				DocumentBuilder builder = factory.newDocumentBuilder();
				InputStream inputStream = new ByteArrayInputStream(str.getBytes("UTF-8"));
				Document document = builder.parse(inputStream);
				Element rootElement = document.getDocumentElement();
				//normalize text representation..?
				rootElement.normalize();
				int status = -1;
				try
				{
					status = getValueOfTagWithIntegerTextChild(rootElement, STATUS_TAG);
				}
				catch (Exception ex)
				{
				}
				if (status != 0)
				{
					_errFlag = true;
					retVal = false;
				}
				else
				{
					try
					{
						//if a information message (from first successfully uplaoded track)
						//is already stored, we dont care to re look for it and parse it.
						if (_infoMessageFromFirstSuccUpload == null)
						{
							// getTextChildOfTag returns an empty string, not null, when the tag is
							// absent, so the first successful reply fixes the value even without
							// an info tag.
							String message = getTextChildOfTag(rootElement, INFO_TAG);
							if (message != null)
							{
								_infoMessageFromFirstSuccUpload = message;
							}
						}
					}
					catch (Exception ex)
					{
					}
				}
				int newAccount = -1;
				try
				{
					newAccount = getValueOfTagWithIntegerTextChild(rootElement, ISNEW_TAG);
				}
				catch (Exception ex)
				{
				}
				if (newAccount > 0)
				{
					_errStr = NEW_ACCOUNT_MESSAGE + _errStr;
					_newAccountCreated = true;
				}
			}
			catch (Exception ex)
			{
				_errFlag = true;
				_errStr = ex.toString();
				retVal = false;
			}
		}
		return retVal;
	}

	/**
	 * Uses the first matching element at any depth and trims its first child's text, so
	 * "<mdff_status> 0 </mdff_status>" gives 0. A missing tag, a non-element match, an empty
	 * element or non-numeric text all throw an IOException.
	 */
	private int getValueOfTagWithIntegerTextChild(Element rootElement, String tagName) throws IOException
	{
		NodeList keyList = rootElement.getElementsByTagName(tagName);
		int numKeys = keyList.getLength();
		if (numKeys <= 0)
		{
			throw new IOException("Tag " + tagName + " could not be found.");
		}
		Node statusNode = keyList.item(0);
		String statusText = "";
		if (statusNode.getNodeType() != Node.ELEMENT_NODE)
		{
			throw new IOException("Element " + tagName + " found is not a tag");
		}
		else
		{
			Element statusElem = (Element)statusNode;
			//only one child..can be text or comment...
			Node firstChild = statusElem.getFirstChild();
			if (firstChild != null)
			{
				statusText = firstChild.getNodeValue().trim();
			}
		}
		int status = -1;
		try
		{	
			status = Integer.parseInt(statusText, 10);
		}
		catch (Exception ex)
		{
			throw new IOException("Value could not be parsed.");
		}
		return status;
	}

	/**
	 * Returns the first matching element's first child value untrimmed, or an empty string when
	 * the tag is absent, the match is not an element or an error occurs.
	 */
	private static String getTextChildOfTag(Element rootElement, String tagName)
	{
		String retVal = "";
		try
		{
			NodeList nodeList = rootElement.getElementsByTagName(tagName);
			int len = nodeList.getLength();
			if (len > 0)
			{
				Node nd = nodeList.item(0);
				if (nd.getNodeType() != Node.ELEMENT_NODE)
				{
					return retVal;
				}
				else
				{
					Element elem = (Element)nd;
					//text
					Node firstChild = elem.getFirstChild();
					if (firstChild != null)
					{
						retVal = firstChild.getNodeValue();
					}
				}
			}
		}
		catch (Exception ex)
		{
		}
		return retVal;
	}

	private String constructMetadata(String viewName, Exportable trkEntry)
	{
		String deviceName = "";
		String str = android.os.Build.MODEL;
		if (str != null)
		{
			deviceName = str;
		}
		String platformVersion = "";
		str = android.os.Build.DISPLAY;
		if (str != null)
		{
			platformVersion = str;
		}
		String manufacturerName = "";
		str = android.os.Build.PRODUCT;
		if (str != null)
		{
			manufacturerName = str;
		}
		String retVal = "<metadata><resort><![CDATA[" + viewName + "]]></resort>"
						+ "<device><![CDATA[" + manufacturerName + " " + deviceName + " " + platformVersion + "]]></device>"
						+ "<email><![CDATA[" + _emailAddress + "]]></email>"
						+ "<name><![CDATA[" + trkEntry.getName() + "]]></name>"
						+ "<trackpath><![CDATA[" + trkEntry.getURL() + "]]></trackpath>"
						+ "</metadata>";
		return retVal;
	}

	/**
	 * Walks the map's day entries and their track entries in order, exporting each to disk or
	 * uploading it. Per-track exceptions are counted and the walk continues, while errors outside
	 * the per-track block are dropped silently. A cancel returns before temporary-file cleanup.
	 */
	private void uploadTracksForAResort(String mapKey, String viewName)
	{
		Pair pair = new Pair(null, null);
		try
		{
			TrackStore store = TrackStore.getInstance();
			Vector dayV = store.getDayEntries(mapKey);
			Enumeration dayI = dayV.elements();
			System.out.println("DAYS");
			if (getCancelled())
			{
				return;
			}
			int counter = 0;
			while(dayI.hasMoreElements())
			{
				TrackStore.DayEntry dayEntry = (TrackStore.DayEntry)dayI.nextElement();
				System.out.println("n=" + dayEntry.getName() + ":url=" + dayEntry.getURL());

				Vector trkEntryV = dayEntry.getTrackEntries();
				Enumeration trkEntryI = trkEntryV.elements();
				System.out.println("TRACKS");
				if (getCancelled())
				{
					return;
				}
				while (trkEntryI.hasMoreElements())
				{
					Exportable trkEntry = (Exportable)trkEntryI.nextElement();
					System.out.println("n=" + trkEntry.getName() + ":url=" + trkEntry.getURL());
					if (getCancelled())
					{
						return;
					}

					try
					{
						if (_exportToFile)
						{
							exportSingleTrackEntryToDisk(mapKey, viewName, trkEntry, counter);
						}
						else
						{
							pair.first = null;
							pair.second = null;
							try
							{
								exportSingleTrackEntryToWebsite(mapKey, viewName, trkEntry, pair);
							}
							catch (TrackEmptyException tempty)
							{
								//nothing here, num updated as empty..logged appropriately
							}
						}
					}
					catch (Exception ex)
					{
						updateFailedTrackExportStats(viewName, trkEntry, ex);
					}
					//the counter avoids filename collisions when writing gpx files to disk.
					counter++;
				}
			}
		}
		catch (Exception ex)
		{
		}
		String tmpgzFileUrl = (String)pair.first;
		String statsFileUrl = (String)pair.second;

		if (tmpgzFileUrl != null)
		{
			try
			{
				FileUtil.deleteIOneFile(tmpgzFileUrl);
			}
			catch (Exception fe){};
		}
		if (statsFileUrl != null)
		{
			try
			{
				FileUtil.deleteIOneFile(statsFileUrl);
			}
			catch (Exception fe){};
		}
	}

	/**
	 * Each map's view name is the first element of its track properties. An exception stops the
	 * walk over the remaining maps and is added to _errStr.
	 */
	private void runBodyUploadAllResorts()
	{
		try
		{
			MapDb mapDb = MapDb.getInstance();
			Enumeration mapKeys = mapDb.keysTracks();
			while (mapKeys.hasMoreElements())
			{
				String mapKey = (String)mapKeys.nextElement();
				Pair props = mapDb.getTrackProperties(mapKey);
				String viewName = (String)props.first;
				if (getCancelled())
				{
					return;
				}
				uploadTracksForAResort(mapKey, viewName);
			}
		}
		catch (Exception ex)
		{
			_errFlag = true;
			_errStr = _errStr + ex.toString();
		}		
	}

	public void setListener(TrackExporterListener listener) {
		_listener = listener;
	}
}
