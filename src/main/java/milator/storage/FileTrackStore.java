/*
 * Keeps recorded tracks on the local file system under a per-region track directory, one directory
 * per day and inside it one directory per track, named by its start time in milliseconds.
 * startTrack creates the day and track directories, and saveTrackNew then writes each segment as a
 * gzip .trk file with a gzip edge-unique companion (.eun) and updates the run analysis in trk.run.
 * When finish is set, trk.run is renamed to trk.comp. The inner entry classes wrap URLs into this
 * layout and navigate day, track and segment levels through getDirectoryEntries. A segment that is
 * still being recorded is served from TrackManager rather than from disk.
 */
package milator.storage;

import ie.quamevia.cs.dsg.hermes.gis.index.spatial.RTreeSpatialIndex;
import ie.quamevia.cs.dsg.hermes.gis.index.spatial.SpatialIndex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import milator.analyzer.AnalysisSummary;
import milator.analyzer.SegmentAnalyzer;
import milator.analyzer.TrackAnalyzerWithReinforcement;
import milator.analyzersimple.TrackAnalysisEntry;
import milator.analyzersimple.TrackAnalyzerBasic;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.EditableRoute;
import milator.tracker.EditableRouteImpl;
import milator.tracker.Track;
import milator.tracker.TrackManager;
import milator.util.DateTimeUtil;
import milator.util.Dbg;
import milator.util.FileUtil;
import milator.util.IntVector;
import milator.util.MaxCapacityExceededException;
import milator.util.VersionChangeException;

/**
 * The directory layout is region dir / M_D_YYYY.day / <start millis> / <segment start millis>.trk,
 * with trk.run, trk.comp, seg.las and exp.done beside the segments in each track directory.
 */
class FileTrackStore extends TrackStore {

	/**
	 * getTodaysDirectory appends this suffix to day directory names, and _dayNameEntryFilter
	 * recognises day directories by it.
	 */
	private static final String DAY_EXTENSION = ".day";

	/**
	 * Per-day gzip summary that saveDaySummary writes and loadDaySummary reads, inside the day
	 * directory.
	 */
	private static final String DAY_SUMMARY_FILE = "day.sum";

	private static final String DAY_SUMMARY_FILE_SUFFIX = ".sum";

	/**
	 * Extensions used for the gzip serialized EdgeUniqueTrack: .eun for undirected edges and .dun
	 * for directed ones; getUniqueUrl swaps a segment's .trk suffix for one of these.
	 */
	private static final String SEG_EXTENSION = ".seg";

	private static String OLD_UNIQ_EXTENSION=".uniq";

	private static String EDGE_UNIQ_EXTENSION=".eun";

	private static String DIRECTED_EDGE_UNIQ_EXTENSION=".dun";

	/**
	 * Marker file in a track directory whose presence alone means the track was exported; its
	 * content is never read.
	 */
	private static String TRACK_EXPORT_DONE="exp.done";

	/**
	 * Run analysis file in the track directory; it is renamed to COMPLETE_RUN_FILE once the track
	 * is finished, and both saveSegmentedTrack and saveTrackAnalysis use this same path.
	 */
	private static String RUN_FILE="trk.run";

	private static String COMPLETE_RUN_FILE="trk.comp";

	/**
	 * Serialized SegmentAnalyzer state, rewritten after each analysed segment so analysis can
	 * continue across segments.
	 */
	private static String SEGMENT_FILE="seg.las";

	/**
	 * Sentinel URL for the placeholder FileTrackStoreEntry that stands for the segment still being
	 * recorded; isTrackStoreEntryInProgress compares against it.
	 */
	private static String NAME_FOR_CURR_SEG_IN_PROGRESS="";


	/**
	 * Indexed by Calendar's zero-based month, so index 0 is the first month.
	 */
	private static final String[] MONTHS = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "July", "Aug",
		"Sep","Oct","Nov","Dec" };

	/**
	 * Codes passed as fileEntryType to getDirectoryEntries, selecting both the file name filter
	 * and the FileEntry subclass that is built.
	 */
	private static short DAY_ENTRY_TYPE = 0;

	private static short TRACK_ENTRY_TYPE = 1;

	private static short TRACK_STORE_ENTRY_TYPE = 2;

	/**
	 * Accepts names containing ".day" anywhere, which covers the day directories made by
	 * getTodaysDirectory.
	 */
	private FilenameFilter _dayNameEntryFilter = new FilenameFilter() {
		public boolean accept (File dir, String filename)
		{
			return (filename!=null && filename.indexOf(DAY_EXTENSION)!=-1);
		}
	};

	/**
	 * Track directories are named by bare millisecond numbers, so rejecting any name with a dot
	 * leaves out trk.run, seg.las, day.sum and the segment files.
	 */
	private class IgnoreFilesWithDotFilter implements FilenameFilter {
		public boolean accept (File dir, String filename)
		{
			return (filename!=null && filename.indexOf('.')==-1);
		}
	} 

	private FilenameFilter _trackEntryFilter = new IgnoreFilesWithDotFilter();

	/**
	 * Orders segment file names by the number before the first dot, which is the segment start
	 * time, so segments come out in recording order.
	 */
	private Comparator _trackSegmentNameComparator = new Comparator()
		{
			private final long longFromTracksegmentName(String str)
			{
				// A name with no dot, or a non-numeric prefix, throws inside the try and yields 0,
				// so such names sort ahead of any positive start time.
				long l=0;
				try {
					int dotIndex=str.indexOf('.');					
					final String segStartTime = str.substring(0,dotIndex);
					l = Long.parseLong(segStartTime);
				}
				catch (Exception ex) {
					
				}
				return l;
			}
	
            public int compare(Object o1, Object o2)
            {
					String p1 = (String) o1;
					String p2 = (String) o2;

					long l1=longFromTracksegmentName(p1);
					long l2=longFromTracksegmentName(p2);
			
					// Explicit comparison rather than subtraction, so two large longs cannot
					// overflow the int result.
					return (l1<l2) ? -1 : (l1>l2) ? 1 : 0;
            }
		}
		;



	class TrackStoreEntryFileNameFilter implements FilenameFilter
	{
		public boolean accept (File dir, String filename)
		{
			// Segment files carry the .trk suffix written by saveTrackInternal.
			return (filename!=null && filename.endsWith(".trk"));
		}
	}

	private FilenameFilter _trackStoreEntryNameFilter = new TrackStoreEntryFileNameFilter();

	
	public FileTrackStore() {
		
	}

	


		/**
		 * Writes one segment into the track directory: the gzip track, then its undirected unique
		 * track at the given zoom, then the basic run analysis. A failed track write throws before
		 * the unique track is attempted, while analysis failures are swallowed so a saved segment
		 * is not reported as failed.
		 */
		public void saveTrackInternal(TrackEntry trackEntry,
								Track track,
								String dir, 
								String name,
								String regionName,
								boolean finish,
								int zoomlevelForUnique) 
			throws TrackStoreException
	{
		DataOutputStream trackOut = null;
		try {
			// The file is dir/name.trk; name is the segment start time, which gives the numeric
			// prefix the segment comparator sorts on.
			OutputStream out = FileUtil.createFile(dir,name,".trk");
			GZIPOutputStream gzout = new GZIPOutputStream(out);
			trackOut = new DataOutputStream(gzout);
			track.serialize(trackOut);
		}
		catch (IOException ex)
			{
				throw new TrackStoreException(ex);
			}
		finally {
			// Closing the DataOutputStream also closes the gzip stream, which writes the gzip
			// trailer; without this close the .trk file would be truncated.
			if (trackOut!=null) {
				try {
					trackOut.flush();
					trackOut.close();
				}
				catch (Exception ex) {
				}
			}
		}

		
		saveUniqueTrack(track,name,dir, true, zoomlevelForUnique);
		if (trackEntry!=null) {
			try {
				saveTrackAnalysis(trackEntry,track,dir,regionName,finish);
			}
			catch (Exception ex) {
			}
		}
	}


	
	/**
	 * Builds the edge-unique form of the track at the given zoom and writes it gzip compressed;
	 * the undirected flag picks both the edge model and the .eun or .dun extension.
	 */
	private void saveUniqueTrack(Track trk,
								 String name, 
								 String dir,
								 boolean undirected,
								int zoomlevelForUnique) 
    throws TrackStoreException
    {
		DataOutputStream uniqOut = null;
		int zoom=zoomlevelForUnique;
		EdgeUniqueTrack ut = Track.getEdgeUniqueTrack(trk,undirected,zoom);
		try {
			final OutputStream out = FileUtil.createFile(dir,name,
						   (undirected)?EDGE_UNIQ_EXTENSION:DIRECTED_EDGE_UNIQ_EXTENSION);
			final GZIPOutputStream gzout = new GZIPOutputStream(out);		
			uniqOut = new DataOutputStream(gzout);
			ut.serialize(uniqOut);			
		}
		catch (Exception ex)
			{;						
				throw new TrackStoreException(ex);
			}
		finally {
			if (uniqOut!=null) {
				try {
					uniqOut.flush();
					uniqOut.close();
				}
				catch (Exception ex) {
				}
			}
			// Cleared in finally so the edge data is released whether or not the write succeeded.
			ut.clear();
		}
    }


	/**
	 * Like the other URL helpers below, adds a slash only when the track URL lacks one, so
	 * "/t/123" and "/t/123/" both give "/t/123/exp.done".
	 */
	private String getTrackExportDoneFileUrlInternal(TrackEntry trackEntry)
    {		
		final String trackDirUrl = trackEntry.getURL();
		final boolean endsWithSlash = trackDirUrl.endsWith("/");
		String retVal=trackDirUrl + ((endsWithSlash) ? "" : "/") + TRACK_EXPORT_DONE;
		return retVal;
	}

	

	private String getRunFileUrlInternal(TrackEntry trackEntry)
    {
		final String trackDirUrl = trackEntry.getURL();
		final boolean endsWithSlash = trackDirUrl.endsWith("/");
		String retVal=trackDirUrl + ((endsWithSlash) ? "" : "/") + RUN_FILE;
		return retVal;
	}

	private String getCompleteRunFileUrl(TrackEntry trackEntry) {
		final String trackDirUrl = trackEntry.getURL();
		final boolean endsWithSlash = trackDirUrl.endsWith("/");
		String retVal=trackDirUrl + ((endsWithSlash) ? "" : "/") + COMPLETE_RUN_FILE;
		return retVal;		
	}


	/**
	 * Promotes trk.run to trk.comp. trk.run must exist; an existing trk.comp is deleted first so
	 * the rename has no existing target. Every failure, including the rename returning false, ends
	 * as a TrackStoreException whose message starts with the method name.
	 */
	private void renameRunFileToComplete(TrackEntry trackEntry) throws TrackStoreException
	{
		final String runFileUrl= getRunFileUrlInternal(trackEntry);
		final String completeRunFileUrl = getCompleteRunFileUrl(trackEntry); 
		
		boolean runFileExists = FileUtil.exists(runFileUrl);
		if (!runFileExists) {
			throw new TrackStoreException("Trying to rename non existent file!!");
		}
		
		boolean completeFileExists = FileUtil.exists(completeRunFileUrl);
		boolean rename;
		
		try {
			if (completeFileExists) {
				FileUtil.deleteIOneFile(completeRunFileUrl);
			}
			rename = FileUtil.rename(runFileUrl,completeRunFileUrl);
			if (!rename) {
				throw new TrackStoreException("Move run file to run complete file failed.");
			}
		}
		catch (Exception ex) {
			throw new TrackStoreException("renameRunFileToComplete "+ex.toString());
		}

	
	}



	private String getSegmentAnalyzerFileUrl(TrackEntry trackEntry)
    {
		final String trackDirUrl = trackEntry.getURL();
		final boolean endsWithSlash = trackDirUrl.endsWith("/");
		String retVal=trackDirUrl + ((endsWithSlash) ? "" : "/") + SEGMENT_FILE;
		return retVal;
    }


	/**
	 * Reads seg.las as a plain, uncompressed stream and attaches the region's feature table after
	 * unserialize, since that table is not part of the file. Returns null when reading fails.
	 */
	SegmentAnalyzer unserializeSegmentAnalyzer(FeatureAttributesTable table,String segfileurl)
	{
		SegmentAnalyzer seganal = null;

		FileInputStream fileIn=null;
		DataInputStream dataIn=null;

		try {			
			File connection = new File(segfileurl);
			fileIn = new FileInputStream(connection);
			dataIn = new DataInputStream(fileIn);

			seganal = new SegmentAnalyzer();
			seganal.unserialize(dataIn);
			seganal.setFeatureAttributesTable(table);
		}
		catch (IOException ex)
			{
				System.out.println("Unnnnnserailizing seganal error.");
				seganal = null;
			}
		finally{
			if (dataIn!=null) {
				try {
					dataIn.close();
				}
				catch (Exception ex) {}
			}
			if (fileIn!=null) {
				try {
					fileIn.close();
				}
				catch (Exception ex) {}				
			}
		}
		return seganal;
	}



	
	/**
	 * Resumes a segment analysis from seg.las when it exists, otherwise starts an empty one for
	 * the region; the result is null only when an existing file cannot be read.
	 */
	public SegmentAnalyzer getSegmentAnalyzer(TrackEntry trackEntry,
											  String regionName)
    {
		FeatureAttributesTable table = FidToName.getInstance().getFeatureAttributesTable(regionName);
		String segfileurl=getSegmentAnalyzerFileUrl(trackEntry);
		boolean exists = FileUtil.exists(segfileurl);
		SegmentAnalyzer seganalyzer;
		if (exists) {
			seganalyzer = unserializeSegmentAnalyzer(table,segfileurl);
		}
		else {
			seganalyzer = new SegmentAnalyzer(table);
		}
		return seganalyzer;
    }
	
   

   
	/**
	 * Runs the reinforcement analyzer over one segment against the region's spatial index. Run
	 * records are appended to trk.run and the analyzer state is saved to seg.las so the next
	 * segment continues from it; with finish set, the open run is flushed and trk.run becomes
	 * trk.comp.
	 */
	public void saveSegmentedTrack(TrackEntry trackEntry,
								   Track trk,
								   String dir, 
								   String resortName,
								   boolean finish) 
	throws TrackStoreException
    {
	
		// The region's GIS directory holds the l.qix spatial index loaded below.
		String gisDir = MapDb.getInstance().getGisDirUrl(resortName);

		FidToName.getInstance().getFeatureAttributesTable(resortName);

		DataOutputStream dout=null;
		SegmentAnalyzer seganalyzer;
		FileOutputStream fout=null;
		DataOutputStream runout=null;

		try {
			String url = getRunFileUrlInternal(trackEntry);
			File runconnection = new File(url);
			
			// Appends when trk.run already exists so runs recorded by earlier segments of the same
			// track are kept.
			if (!runconnection.exists()) {
				fout = new FileOutputStream(runconnection);
			}
			else {
				fout = new FileOutputStream(runconnection,true);
			}
			runout = new DataOutputStream(fout);
			
			
			final TrackAnalyzerWithReinforcement analyzer =
				TrackAnalyzerWithReinforcement.getInstance();
			final SpatialIndex index = RTreeSpatialIndex.getRtreeforResortPath(gisDir,"l.qix");
			if (index==null) {
				throw new TrackStoreException("Error loading spatial db, incorrect installation, try re-downloading the map.");
			}

			seganalyzer = getSegmentAnalyzer(trackEntry,resortName);
			seganalyzer.setRunFile(runout);
			
			if (seganalyzer==null) {
				throw new TrackStoreException("Error creating SegmentAnalyzer");	
			}

			// Hands over the same analyzer instance, so its state after this call is what gets
			// written to seg.las below.
			analyzer.analyzeTrack(trk,(RTreeSpatialIndex)index,seganalyzer);

			// Only on the last segment is the unfinished current run written out; earlier segments
			// leave it open for the next one to extend.
			if (finish) {
				seganalyzer.flushCurrentRun();
			}

			
			final String segfileurl=getSegmentAnalyzerFileUrl(trackEntry);

			FileOutputStream foutseg=null;
			try {
				File connection = new File(segfileurl);
				foutseg = new FileOutputStream(connection);
				// Truncated so a shorter serialization does not leave stale bytes of an earlier
				// state at the end of the file.
				foutseg.getChannel().truncate(0);
				dout = new DataOutputStream(foutseg);			
				seganalyzer.serialize(dout);
			}
			catch (Exception ex)
				{
					throw new TrackStoreException(ex);
				}
			finally {
				if (dout!=null) {
					try {
						dout.flush();
						dout.close();
					}
					catch (Exception ex) {
						//dont care
					}
				}
				if (foutseg!=null) {
					try {
						foutseg.close();
					}
					catch (Exception ex) {
						//dont care
					}
				}
			}
			
		}
		catch (Exception ex)
			{ 
				// Every failure in the block, including the TrackStoreExceptions thrown above, is
				// rewrapped with the method name prefixed to its message.
				throw new TrackStoreException("saveSegmentedTrack"+ex.toString());
			}
		finally {
			if (runout!=null) {
				try {
					runout.flush();
					runout.close();
				}
				catch (Exception ex) {
					//dont care
				}
			}
			if (fout!=null) {
				try {
					fout.close();
				}
				catch (IOException ex) {}
			}
		}
		
		// Done only after the run stream is closed in finally, so the renamed file holds
		// everything appended by this call.
		if (finish) {
			
			renameRunFileToComplete(trackEntry);
		}
	}

	


    /**
     * With createIfDoesntExist false a missing directory is returned as null instead of throwing;
     * getDirectoryEntries turns that null into an empty list.
     */
    private String getTrackDirectoryUrl(String mapKey, String viewName, boolean createIfDoesntExist)
    throws TrackStoreException
    {
		final String dir=MapDb.getInstance().getTrackDirectoryUrl(mapKey,viewName,createIfDoesntExist);
		if (createIfDoesntExist && dir==null) {
			throw new TrackStoreException("Error creating track directory!!");
		}
		return dir;
    }


	/**
	 * Uses Calendar's zero-based month, so the fifth day of the third month gives "2_5_" plus the
	 * year plus ".day". FileDayEntry parses this same layout back.
	 */
	private static String getTodaysDirectory()
    {
		final Calendar cal=Calendar.getInstance();
		final int mm   = cal.get(Calendar.MONTH);
		final int day  = cal.get(Calendar.DAY_OF_MONTH);
		final int year = cal.get(Calendar.YEAR);

		return mm+"_"+day+"_"+year+DAY_EXTENSION;
    }
 

	/**
	 * Creates today's day directory and a new track directory inside it named by the current time
	 * in milliseconds, and returns its entry; segments are then saved into it with saveTrackNew.
	 */
	public TrackEntry startTrack(final String mapKey, 
								 final String viewName)
    throws TrackStoreException
    {
		final String dirUrl=getTrackDirectoryUrl(mapKey,viewName,true);
		
		final String todaysDir = getTodaysDirectory();
		// Trailing slash is needed because FileTrackEntry appends the time directly to this URL.
		final String todaysDirUrl = dirUrl+todaysDir+"/";		
		
		boolean createTodaysDir = FileUtil.createDir(todaysDirUrl);		
		if (!createTodaysDir) {
			throw new TrackStoreException("Error creating today's dir for tracking.");
		}
		final Date date = new Date();		
		final long currentTime=date.getTime();
		
		final FileTrackEntry fentry = new FileTrackEntry(todaysDirUrl,currentTime);
		
		final String  trackUrl=fentry.getURL();
		final boolean createdOrExisted=FileUtil.createDir(trackUrl);
		if (!createdOrExisted) {
			throw new TrackStoreException("Error creating track directory");
		}		
		return fentry;
    }

	/**
	 * Saves one segment of the given track entry, naming the files by the segment's header start
	 * time.
	 */
	public void saveTrackNew(Track track,
							 String regionName,
							 TrackEntry entry,
							 boolean finish,
							 int zoomlevelForUnique)
		throws TrackStoreException
    {
		// A negative zoom means "use the default"; EdgeUniqueTrack supplies the suggested zoom for
		// it.
		if  (zoomlevelForUnique<0) {
			zoomlevelForUnique = EdgeUniqueTrack.getSuggestedZoomForUniqueTrack(zoomlevelForUnique);
		}
		
		final String trackUrl = entry.getURL();

		// Recreated if needed, since the entry may come from an earlier session and not from
		// startTrack.
		boolean createdOrExisted = FileUtil.createDir(trackUrl);
		if (!createdOrExisted) {
			throw new TrackStoreException("Error creating track directory");
		}

		final String name = ""+track.getTrackHeader().getStartTime();

		saveTrackInternal(entry,track,trackUrl,name,regionName,finish,zoomlevelForUnique);		
	}

	/**
	 * Lists the day directories of a region; a region without a track directory yields an empty
	 * vector.
	 */
	public Vector getDayEntries(String regionName)
		throws TrackStoreException
	{
		final String dirUrl = getTrackDirectoryUrl(regionName,null,false);
		return getDirectoryEntries(dirUrl,DAY_ENTRY_TYPE);
	}

	

	/**
	 * Returns null outside 0..11, which FileDayEntry.getName uses to fall back to the raw
	 * directory name.
	 */
	private static String getMonthName(int mm)
	{
		String mms;
		if (mm>=0 && mm<12) {
			mms=MONTHS[mm];
		}
		else mms=null;

		return mms;
	}

	
	/**
	 * Lists dirUrl with the filter for the entry type and wraps each match in the matching
	 * FileEntry subclass; only segment files are sorted, by start time. A null URL or a missing
	 * directory gives an empty vector. An unknown type lists every name and throws on the first
	 * one, and any exception, including a null listing when the path is not a directory, is
	 * rethrown as TrackStoreException.
	 */
	public Vector getDirectoryEntries(String dirUrl,int fileEntryType)
		throws TrackStoreException
	{
		Vector<FileEntry> result=new Vector<FileEntry>();
		if (dirUrl==null) // return empty list
			return result;
		
		try {
			final boolean endsWithSlash = dirUrl.endsWith("/");
			// The slash is added before names are appended, so each entry URL is the directory
			// plus the file name.
			if (!endsWithSlash) {
				dirUrl=dirUrl+"/";
			}
			
			File file = new File(dirUrl);
			if (file.exists()) {
				FilenameFilter filter;
				if (fileEntryType==TRACK_STORE_ENTRY_TYPE) {
					filter = _trackStoreEntryNameFilter;
				}
				else if (fileEntryType==TRACK_ENTRY_TYPE) {
					filter = this._trackEntryFilter;
				}
				else if (fileEntryType==DAY_ENTRY_TYPE) {
					filter = this._dayNameEntryFilter;
				}
				else filter=null;

				int filecount;
				String[] binList = file.list(filter);

				if (fileEntryType==TRACK_STORE_ENTRY_TYPE) {
					sortTrackSegments(binList);
				}
				filecount=binList.length;
				
				String filename;
				String fileUrl;
				for (int currFile = 0 ; currFile<filecount; ++currFile) {
					filename = binList[currFile];
					fileUrl = dirUrl + filename;
					
					final FileEntry entry;
					if (fileEntryType==DAY_ENTRY_TYPE) {
						entry=new FileDayEntry(fileUrl);
					}
					else if (fileEntryType==TRACK_ENTRY_TYPE) {
						entry=new FileTrackEntry(fileUrl);
					}
					else if (fileEntryType==TRACK_STORE_ENTRY_TYPE) {
						entry=new FileTrackStoreEntry(fileUrl);
					}
					else {
						throw new TrackStoreException("Unknow FileEntryType");								
					}
					
					result.addElement(entry);
				}				
           } // if dir exists				
      }
		catch (Exception e) { 
			throw new TrackStoreException(e); 
		}
		return result;
	}

	private void sortTrackSegments(String[] names)
	{
		Arrays.sort(names,_trackSegmentNameComparator);
	}

	/**
	 * Reads a TrackAnalysisEntry from an uncompressed file and returns null when reading fails.
	 */
	TrackAnalysisEntry unserializeTrackAnalysisEntry(String segfileurl)
	{
		TrackAnalysisEntry seganal = null;

		FileInputStream fileIn=null;
		DataInputStream dataIn=null;

		try {			
			File connection = new File(segfileurl);
			fileIn = new FileInputStream(connection);
			dataIn = new DataInputStream(fileIn);

			seganal = new TrackAnalysisEntry();
			seganal.unserialize(dataIn);
		}
		catch (IOException ex)
			{
				System.out.println("Unnnnnserailizing TrackAnalysisEntry error.");
				seganal = null;
			}
		finally{
			if (dataIn!=null) {
				try {
					dataIn.close();
				}
				catch (Exception ex) {}
			}
			if (fileIn!=null) {
				try {
					fileIn.close();
				}
				catch (Exception ex) {}				
			}
		}
		return seganal;
	}
	

	/**
	 * Loads the accumulated basic analysis from trk.run, or starts an empty one when the file does
	 * not exist yet; null means the file exists but could not be read.
	 */
	public TrackAnalysisEntry getTrackAnalysisEntry(TrackEntry trackEntry)
    {
		String analysisFileUrl=getRunFileUrlInternal(trackEntry);
		boolean exists = FileUtil.exists(analysisFileUrl);
		TrackAnalysisEntry trackAnalysisEntry;
		if (exists) {
			trackAnalysisEntry = unserializeTrackAnalysisEntry(analysisFileUrl);
		}
		else {
			trackAnalysisEntry = new TrackAnalysisEntry();
		}
		return trackAnalysisEntry;
    }

	
	
	/**
	 * Adds one segment to the track's basic analysis and overwrites trk.run with the result, so
	 * trk.run always holds the total over all segments saved so far. With finish set, the file is
	 * then promoted to trk.comp.
	 */
	public void saveTrackAnalysis(TrackEntry trackEntry,Track trk,String dir, 
								  String resortName,
								  boolean finish) 
		throws TrackStoreException
    {
		
		DataOutputStream dout=null;
		FileOutputStream fout=null;

		try {
			final TrackAnalyzerBasic analyzer =
				TrackAnalyzerBasic.getInstance();

			final TrackAnalysisEntry currAnalysis = getTrackAnalysisEntry(trackEntry);
			if (currAnalysis==null) {
				throw new TrackStoreException("Error creating TrackAnalysisEntry");	
			}
			
			analyzer.analyzeTrack(trk,currAnalysis);
		
			final String analysisFileUrl=getRunFileUrlInternal(trackEntry);
			
			try {
				File connection = new File(analysisFileUrl);
				fout = new FileOutputStream(connection);
				// Truncated because the whole entry is rewritten each time instead of appended.
				fout.getChannel().truncate(0);
				dout = new DataOutputStream(fout);			
				currAnalysis.serialize(dout);
			}
			catch (Exception ex)
				{
					throw new TrackStoreException(ex);
				}
			finally {
				if (dout!=null) {
					try {
						dout.flush();
						dout.close();
					}
					catch (Exception ex) {
						//dont care
					}
				}
				if (fout!=null) {
					try {
						fout.close();
					}
					catch (Exception ex) {
					}
				}
			}
		}
		catch (Exception ex)
			{ 
				throw new TrackStoreException("saveTrackAnalysis"+ex.toString());
			}
		
		if (finish) {			
			renameRunFileToComplete(trackEntry);
		}
    }


    /**
     * With attributes the display name is held only in memory by FileTrackEntryWithAttributes;
     * without, the name comes from the URL.
     */
    public TrackEntry createTrackEntry(final String dirUrl, final String name, final boolean withattrs)
    {
		final TrackEntry retVal;
		if (withattrs) {
			retVal = new FileTrackEntryWithAttributes(dirUrl,name);
		}
		else {
			retVal = new FileTrackEntry(dirUrl);
		}
		return retVal;
    }

	/**
	 * Base for all entries: holds the URL of a day directory, a track directory or a segment file,
	 * and derives names and parent directories from it.
	 */
	public class FileEntry
	{
		String _fileUrl=null;
		
		public FileEntry() {
			
		}
		
		public FileEntry(String fileUrl)
		{
			_fileUrl=fileUrl;
		}

		public String getFileName()
		{
			return FileUtil.getFileNameFromUrl(_fileUrl);
		}
		
		public String getFileUrl()
		{
			return _fileUrl;
		}

		/**
		 * Drops one trailing slash, then keeps everything up to the last slash: "/r/d.day/123/"
		 * and "/r/d.day/123" both give "/r/d.day/". Throws when the URL has no slash.
		 */
		public String getBaseDirUrl()
		{
			String baseDirUrl;	   
			final boolean endsWithSlash=_fileUrl.endsWith("/");
			final String strippedName;
			if (endsWithSlash) {
				int lSlash =_fileUrl.lastIndexOf('/');
				strippedName= _fileUrl.substring(0,lSlash);
			}
			else strippedName=_fileUrl;
			int lastSlash=strippedName.lastIndexOf('/');		
			int slash=lastSlash;		
			if (slash==-1) {
				throw new IllegalArgumentException("fileinfo must have a slash");
			}
			baseDirUrl=strippedName.substring(0,slash+1);
			return baseDirUrl;
		}
		
	}


	/**
	 * A day directory such as "2_5_<year>.day"; its children are track directories and it may hold
	 * a day summary.
	 */
	public  class FileDayEntry extends FileEntry implements DayEntry {

	
		public FileDayEntry(String url)
		{
			super(url);
		}


		/**
		 * Turns "2_5_<year>.day" into "Mar 5, <year>" using the zero-based month. A month outside
		 * 0..11 returns the name without its extension, and any parse failure returns the raw file
		 * name.
		 */
		public String getName()
		{
				String fname=getFileName();

				try {
					int lastDot = fname.lastIndexOf('.');
					String fileName=fname.substring(0,lastDot);
					int firstUnderScoreIndex = fileName.indexOf('_');
					int lastUnderScoreIndex = fileName.lastIndexOf('_');
					String month=fileName.substring(0,firstUnderScoreIndex);
					String day=fileName.substring(firstUnderScoreIndex+1,lastUnderScoreIndex);
					String year=fileName.substring(lastUnderScoreIndex+1);

					int mm=Integer.parseInt(month);
					String mms = getMonthName(mm);

					if (mms!=null) {
						fname = mms+" "+ day + ", "+ year;
					}
					else {
						fname=fileName;
					}
				}
				catch (Exception ex) {					
				}
				return fname;
		}

		/**
		 * Fills a with day, zero-based month and year parsed from the directory name; any parse
		 * failure sets only a[0] to -1, which callers test for.
		 */
		private void getDayMonthYear(int[] a)
		{
			
			String fileName=getFileName();
			try {
				// Strip the day directory extension before parsing the year.
				int lastDot = fileName.lastIndexOf('.');
				if (lastDot!=-1) {
					fileName=fileName.substring(0,lastDot);
				}
				int firstUnderScoreIndex = fileName.indexOf('_');
				int lastUnderScoreIndex = fileName.lastIndexOf('_');
				String month=fileName.substring(0,firstUnderScoreIndex);
				String day=fileName.substring(firstUnderScoreIndex+1,lastUnderScoreIndex);
				String year=fileName.substring(lastUnderScoreIndex+1);

				int yy=Integer.parseInt(year);
				int mm= Integer.parseInt(month);
				int dd = Integer.parseInt(day);

				a[0]=dd;
				a[1]=mm;
				a[2]=yy;				
			}catch (Exception ex) {
				a[0]=-1;
			}
		}



		/**
		 * Returns null when the directory name cannot be parsed.
		 */
		public String getSeasonName()
		{
			int[] a = {-1,-1,-1};
			
			getDayMonthYear(a);

			String retVal;
			if (a[0]!=-1) {
				retVal=DateTimeUtil.getSeasonName(a[0],a[1],a[2]);
			}
			else {
				retVal=null;
			}
			return 	retVal;
		}

		/**
		 * Unparsable directory names count as outside the current season.
		 */
		public boolean inCurrentSeason()
		{
			int[] a = {-1,-1,-1};
			
			getDayMonthYear(a);

			boolean retVal;

			if (a[0]!=-1) {
				retVal=DateTimeUtil.inCurrentSeason(a[0],a[1],a[2]);
			}
			else {
				retVal=false;
			}			
			return 	retVal;
		}


	

		public String getURL()
		{
			return getFileUrl();
		}		

		/**
		 * Lists the track directories of this day.
		 */
		public  Vector getTrackEntries()
		throws TrackStoreException
		{
			return getDirectoryEntries(getFileUrl(),TRACK_ENTRY_TYPE);
		}


		/**
		 * Removes the whole day directory, including every track in it.
		 */
		public  void deleteTrack()
		throws TrackStoreException
		{
			try {
				FileUtil.deleteFolder(getURL());
			}
			catch (Exception ex) {
				throw new TrackStoreException(ex);
			}
		}		

		//For the day
		private String getDayAnalysisUrl()
		{
			// day.sum inside the day directory, with a slash added when the URL lacks one.
			String dirUrl = getURL();
			final boolean endsWithSlash = dirUrl.endsWith("/");
			if (!endsWithSlash) {
				dirUrl += "/";
			}
			final String retVal = dirUrl + DAY_SUMMARY_FILE;
			return retVal;
		}	


		/**
		 * Compares the directory's file name with today's name as built by getTodaysDirectory,
		 * which depends on getFileName returning the bare name with its extension.
		 */
		public boolean isTodaysEntry()
		{
			final String todaysDir = getTodaysDirectory();
			final String fileName = getFileName();

			return (todaysDir.equals(fileName));
		}
		
		
		/**
		 * Today's summary is never treated as complete because more tracks can still be added;
		 * other days are complete once day.sum exists.
		 */
		public boolean isDaySummaryComplete()
		{
			final boolean today = isTodaysEntry();
			final boolean retVal;

			if (today) {
				retVal=false;
			}
			else{
				final String dayAnalUrl = getDayAnalysisUrl();
				retVal=FileUtil.exists(dayAnalUrl);
			}
			return retVal;		   
		}

		/**
		 * Deleting day.sum makes isDaySummaryComplete false, so the summary will be rebuilt; a
		 * failed delete is ignored.
		 */
		public void reinitForDaySummary()
		{
			final String dayAnalUrl= getDayAnalysisUrl();
			try {
				FileUtil.deleteIOneFile(dayAnalUrl);
			}
			catch (Exception ex) {
			}
		}

		/**
		 * Returns null both when no summary exists and when it cannot be read, so callers cannot
		 * tell the two apart.
		 */
		public AnalysisSummary loadDaySummary()
		throws TrackStoreException
		{
			DataInputStream din=null;
			AnalysisSummary summary=null;
			try {
				final String url=getDayAnalysisUrl();
				final File file=new File(url);
				if (!file.exists()) {
					return null;
				}
			
				final InputStream input = new FileInputStream(file); 
				final GZIPInputStream gzin = new GZIPInputStream(input);
				din = new DataInputStream(gzin);
				
				summary = new AnalysisSummary();
				
				summary.unserialize(din);
			}
			catch (Exception ex)
				{
					System.out.println("Unnnnnserailizing seganal error.");
					summary=null;
				}
			finally {
				if (din!=null) {
					try {
						din.close();
					}
					catch (Exception ex) {}
				}
			}
			return summary;		
		}


		/**
		 * Writes the summary gzip compressed to day.sum, replacing any previous one as far as
		 * FileUtil.createFile does.
		 */
		public void saveDaySummary(AnalysisSummary summary) throws TrackStoreException
		{
			   OutputStream out=null;
			   GZIPOutputStream gzout=null;
			   DataOutputStream dout=null;
			   
			   try {
				   try {
					   final String dayAnalUrl=getDayAnalysisUrl();
					   final OutputStream outfile = FileUtil.createFile(dayAnalUrl);
					   out = outfile;
					   gzout = new GZIPOutputStream(out);
					   dout = new DataOutputStream(gzout);
					   summary.serialize(dout);
				   }
				   catch (Exception ex)
					   {
						   throw new TrackStoreException(ex);
					   }
			   }
			   finally{
				   // Closing the data stream also closes the wrapped gzip and file streams.
				   if (dout!=null) {
					   try {
						   dout.flush();
						   dout.close();
					   }
					   catch (Exception ex) {
					   }
				   }
			   }			
			
		}

	}


		/**
		 * A track entry whose display name is held in memory; setName here only changes that name
		 * and does not rename the directory.
		 */
		public class FileTrackEntryWithAttributes extends FileTrackEntry {

			private String _name=null; //short name.

			

			public FileTrackEntryWithAttributes(String dirUrl,String name)
			{
				super(dirUrl);
				_name=name;
			}
			
			public String getName()
			{
				return _name;
			}

			public  void setName(String newName)
			throws TrackStoreException 
			{
				_name = newName;
			}						
		}

			

		/**
		 * A track directory; it owns the segment files, the run analysis files, the export marker
		 * and the route POI files.
		 */
		public  class FileTrackEntry extends FileEntry implements TrackEntry {
			
			public FileTrackEntry(String url)
			{
				super(url);
			}


			/**
			 * The URL is the day directory URL plus the start time, with no trailing slash;
			 * baseDirUrl must already end with a slash.
			 */
			public FileTrackEntry(String baseDirUrl,long st)
			{
				_fileUrl=baseDirUrl+st;
			}

			/**
			 * The key is the directory name, which stays the start time in milliseconds unless
			 * setName renamed the directory.
			 */
			public String getKey()
			{
				return getFileName();
			}

			
			/**
			 * A numeric directory name is read as milliseconds and shown as Date.toString(); a
			 * renamed directory shows its name as stored.
			 */
			public String getName()
			{
				
				String name=getFileName();
				try {
					long date = Long.parseLong(name,10);
					Date dt = new Date(date);
					name = dt.toString();
				}
				catch (NumberFormatException ex) {					
				}			
				return name;
			}


			public String getURL()
			{
				return getFileUrl();
			}
			

			/**
			 * Exported state is only the existence of exp.done.
			 */
			public boolean getTrackExported() {
				final String expFileUrl = getTrackExportDoneFileUrlInternal(this);
				final boolean fileExists=FileUtil.exists(expFileUrl);
				return fileExists;
			}

			/**
			 * Writing true deletes and recreates the marker; false deletes it. All file errors are
			 * ignored.
			 */
			public void setTrackExported(boolean b)
			{
				final String expFileUrl =  getTrackExportDoneFileUrlInternal(this);
				if (b) {
					try {
						FileUtil.deleteIOneFile(expFileUrl);											 
					}
					catch (Exception ex) {}
					try {
						FileUtil.writeStringToFile(expFileUrl,"exported");
					}
					catch (Exception ex) {}
				}
				else {
					try {
						FileUtil.deleteIOneFile(expFileUrl);
					}
					catch (Exception ex) {}
				}				
			}

			/**
			 * Saved segments come in start time order; when this track is being recorded, a
			 * placeholder for the live segment is appended last, so it follows all saved ones.
			 */
			public Vector getTrackSegmentEntries()
				throws TrackStoreException
			{
				Vector result =  getDirectoryEntries(getFileUrl(),TRACK_STORE_ENTRY_TYPE);
				final boolean isCurrProgress = isTrackEntryInProgress();
				if (isCurrProgress) {
					final FileTrackStoreEntry fts = new FileTrackStoreEntry(NAME_FOR_CURR_SEG_IN_PROGRESS);
					result.addElement(fts);
				}
				return result;
			}

			
			public  Vector loadCompleteRunFile()
				throws TrackStoreException, VersionChangeException
			{				
				final String runFileUrl = getCompleteRunFileUrl(this);
				return loadRfile(runFileUrl);
			}

			public  Vector loadRunFile()
				throws TrackStoreException, VersionChangeException
			{
				final String runFileUrl = getRunFileUrlInternal(this);
				return loadRfile(runFileUrl);
			}
			
			public String getRunFileUrl()
			{
				return getRunFileUrlInternal(this);
			}
			
			
			/**
			 * Reads a list of runs written by SegmentAnalyzer. A file not newer than the
			 * analyzer's update date throws VersionChangeException so runs from older analyzer
			 * logic are not used; that exception passes through unchanged, while all others become
			 * TrackStoreException.
			 */
			public Vector loadRfile(String fileUrl)
				throws TrackStoreException, VersionChangeException
			{
				Vector vec=null;
				FileInputStream fistream=null;
				DataInputStream dis=null;
				try {
					File file = new File(fileUrl);
					if (!file.exists()) {
						throw new TrackStoreException("Run file does not exist.");
					}
					
					final long lastModified = file.lastModified();
					final long codeUpdateTime = DateTimeUtil.getAnalyzerUpdateDate();
					if (lastModified<=codeUpdateTime) {
						throw new VersionChangeException("Analyzer updated since run file was created.");
					}
					
					fistream = new FileInputStream(file);
					dis = new DataInputStream(fistream);
					vec = SegmentAnalyzer.unserializeRunFromFile(dis);
				}
				catch (VersionChangeException vce)
					{
						throw vce;
					}
				catch (Exception ex)
					{
						throw new TrackStoreException(ex.toString());
					}
				finally{
					if (dis!=null) {
						try {
							dis.close();
						}
						catch (Exception ex) {
						}
					}
					if (fistream!=null) {
						try {
							fistream.close();
						}
						catch (Exception ex) {}
					}
				}
				
				return vec;
			}


			public TrackAnalysisEntry loadAnalysisEntryFile(String fileUrl)
				throws TrackStoreException
			{
				return unserializeTrackAnalysisEntry(fileUrl);
			}
			
			/**
			 * Reads trk.comp as a TrackAnalysisEntry; null when it cannot be read.
			 */
			public TrackAnalysisEntry loadCompleteAnalysisEntry()
				throws TrackStoreException
			{
				final String runFileUrl=getCompleteRunFileUrl(this);
				return loadAnalysisEntryFile(runFileUrl);
			}

			/**
			 * Reads the in-progress trk.run, or returns an empty entry when it does not exist.
			 */
			public TrackAnalysisEntry loadAnalysisEntry()
				throws TrackStoreException
			{
				return getTrackAnalysisEntry(this);
			}

			
			/**
			 * Unlike getSegmentAnalyzer, an unreadable seg.las is reported as an exception instead
			 * of null.
			 */
			public SegmentAnalyzer loadSegmentAnalyzer(String regionName)
			throws TrackStoreException
			{		 
				SegmentAnalyzer seganalyzer=getSegmentAnalyzer(this,regionName);
				if (seganalyzer==null) {
					throw new TrackStoreException("Error creating SegmentAnalyzer");	
				}
				return seganalyzer;
			}
		
			public  void deleteTrack()
			throws TrackStoreException
			{
				try {
					FileUtil.deleteFolder(getURL());
				}
				catch (Exception ex) {
					throw new TrackStoreException(ex);
				}
			}

			/**
			 * Renames the track directory to the file system safe form of newName inside the same
			 * day directory and repoints the entry to it, ending with a slash. If the directory
			 * does not exist yet, only the URL changes. A failed rename throws and leaves the URL
			 * unchanged.
			 */
			public void setName(final String newName)
			throws TrackStoreException 
			{
				final String safeName = FileUtil.makeFilesystemSafe(newName);
				String baseUrl = getBaseDirUrl();

				final boolean enedsWithSlash = baseUrl.endsWith("/");

				if (!enedsWithSlash) {
					baseUrl = baseUrl + "/";
				}
				boolean dirExists = FileUtil.exists(_fileUrl);
				if (dirExists) {					
					final String newNameFileUrl = baseUrl + safeName;
					final boolean succ = FileUtil.rename(_fileUrl,newNameFileUrl);
					if (!succ) {
						throw new TrackStoreException("Track set name failed: Probably track with that name exists already.");
					}
				}
				_fileUrl = baseUrl + safeName;
				
				final boolean endsWithSlash = _fileUrl.endsWith("/");
				if (!endsWithSlash) {
					_fileUrl = _fileUrl +"/";
				}				
			}


			/**
			 * The analysis is complete once trk.comp exists, which renameRunFileToComplete
			 * creates.
			 */
			public boolean isRunAnalysisComplete()
			{
				final String str = getCompleteRunFileUrl(this);
				final boolean retVal = FileUtil.exists(str);
				return retVal;
			}

			private void deleteIfExists(final String fileUrl)
			throws IOException
			{
				final boolean exists = FileUtil.exists(fileUrl);
				if (exists) {
					FileUtil.deleteIOneFile(fileUrl);
				}
			}
			
			
			/**
			 * Deletes seg.las, trk.run and trk.comp so the next analysis starts from empty state;
			 * missing files are skipped.
			 */
			public void initForReAnalysis() throws TrackStoreException
			{
				try {
					String segfileurl = getSegmentAnalyzerFileUrl(this);
					deleteIfExists(segfileurl);

			
					final String runFileUrl=getRunFileUrlInternal(this);
					deleteIfExists(runFileUrl);

					final String completeRunFileUrl=getCompleteRunFileUrl(this);
					deleteIfExists(completeRunFileUrl);
				}
				catch (Exception ex)
					{
						throw new TrackStoreException("initForReAnalysis "+ex.toString());
					}
			}

			/**
			 * Writes the whole track as GPX: header, key as uuid, track start, every segment in
			 * order, track end, then along-route waypoints and the footer. On-route POIs are
			 * passed to each segment with indices into the whole track. If every segment is empty,
			 * TrackEmptyException is thrown after the full document has been written; other errors
			 * become IOException.
			 */
			public void serializeGpx(OutputStream out,Object _cancelObject)
				throws java.io.IOException, TrackEmptyException
			{
		try {
			Vector vec = null;
			boolean allEmpty = true;
			Track.addGpxHeader(out);
			final String uuid = getKey();
			Track.addGpxUuid(out,uuid);
			final String name= getName();
			Track.addGpxTrackStart(out,name);
			final IntVector poiIndicesInLatLon;
			PoiCollection onRoutePois=null;

			// Both the on-route collection and its index are loaded only when the route points
			// file exists; otherwise both stay null.
			if (hasOnRoutePois()) {
				final int zoomToLoadPois = EdgeUniqueTrack.getSuggestedZoomForUniqueTrack(-1);
				onRoutePois = loadOnRoutePois(zoomToLoadPois);				
				poiIndicesInLatLon = loadOnRoutePoisIndex();
			}
			else poiIndicesInLatLon = null;
			
			vec = getTrackSegmentEntries();
			int currentIndex;
			if (vec==null || vec.isEmpty()) {
				currentIndex=0;
			}
			else {
				Enumeration iter = vec.elements();
				
				currentIndex=0;
				while (iter.hasMoreElements()) {
					int numPoints=0;
					// A non-null cancel object makes the method return at once, before the track
					// end and footer are written.
					if (_cancelObject!=null) {
						return;
					}									

					TrackStoreEntry entry = (TrackStoreEntry)iter.nextElement();

					Track trk = null;
					boolean segmentEmpty=false;

					// A segment that fails to load is logged and skipped, and its points are not
					// added to currentIndex.
					try {
						trk = entry.loadTrack();
						numPoints=trk.getPositionCount();
					}
					catch (Exception ign) {
						System.out.println("Serializing track segment error: loadTrack failed "+ign.toString());
					}
					
					if (trk!=null) {
						segmentEmpty = trk.getEmpty();
						if (!segmentEmpty) {
							allEmpty=false;
						}
					
						trk.serializeGpx(out,
										 currentIndex,
										 poiIndicesInLatLon,
										 onRoutePois);
						trk.clear();
						// Running offset of the first point of the next segment: with segments of
						// 120 and 80 points, the second starts at 120, so POI indices refer to the
						// whole track.
						currentIndex+=numPoints;
					}
				}
			}	

			Track.addGpxTrackEnd(out);
						
			if (hasAlongRoutePois()) {
				final int someZoom = EdgeUniqueTrack.getSuggestedZoomForUniqueTrack(-1);
				final PoiCollection alongRoutePois = loadAlongRoutePois(someZoom);
				if (alongRoutePois!=null) {
					alongRoutePois.serializeAsWayPointSansGpxHeaderFooter(out);
				}
			}
			Track.addGpxFooter(out);
			if (allEmpty) {
				throw new TrackEmptyException("Empty track");
			}
		}
		catch (TrackEmptyException tempty) {
			throw tempty;
		}
		catch (Exception ex) {
			throw new IOException(ex.toString());
		}
    }

		/**
		 * Two entries are equal when their URLs match once both end with a slash. The parameter
		 * type is TrackEntry, so calls typed as Object use Object.equals instead.
		 */
		public boolean equals(TrackEntry other)
		{
				String thisUrl = getURL();
				if (!thisUrl.endsWith("/")) {
					thisUrl += "/";
				}
				String otherUrl = other.getURL();
				if (!otherUrl.endsWith("/")) {
					otherUrl += "/";
				}
				boolean retVal = thisUrl.equals(otherUrl);
				return retVal;
		}

			public  boolean isTrackEntryInProgress()
			{
				return TrackManager.equalsTrackInProgress(this);
			}

			public void deleteOldUniqueTracks()
			{
			}

			
			/**
			 * Loads the route points file into a new collection at the given zoom; returns null
			 * when the track has no such file.
			 */
			public PoiCollection loadOnRoutePois(int atzoom)
				throws IOException
			{
				
				final PoiCollection collection;
				final boolean hasPois = hasOnRoutePois();
				if (hasPois) {
					collection = PoiDb.createPoiCollection();
					collection.setZoom(atzoom);										
					PoiDb poiDb=PoiDb.getInstance();					
					final String dirUrl = getURL();					
					String fileUrl = EditableRouteImpl.getRoutePointsFileUrl(dirUrl);
					poiDb.loadPoisFromFileToCollection(fileUrl,false,collection);
				}
				else {
					collection = null;	
				}
				return collection;
				
			}
			
			/**
			 * On-route POIs exist when the route points file is present in the track directory.
			 */
			public boolean hasOnRoutePois()
			{
				final String dirUrl = getURL();
				final String fileUrl = EditableRouteImpl.getRoutePointsFileUrl(dirUrl);
				final boolean retVal = FileUtil.exists(fileUrl);
				return retVal;
			}

			public boolean hasAlongRoutePois()
			{
				final String dirUrl = getURL();
				final String fileUrl=EditableRouteImpl.getAlongRouteWayPointsFileUrl(dirUrl);
				final boolean retVal = FileUtil.exists(fileUrl);
				return retVal;
			}

			

			public IntVector loadOnRoutePoisIndex()
				throws IOException,NumberFormatException
			{				
				return EditableRouteImpl.unserializeRoutePointsIndex(this);
			}
			
			public PoiCollection loadAlongRoutePois(int atzoom)
				throws IOException
			{
				
				final PoiCollection collection;
				final boolean hasPois = hasAlongRoutePois();
				if (hasPois) {
					collection = PoiDb.createPoiCollection();
					collection.setZoom(atzoom);										
					final PoiDb poiDb=PoiDb.getInstance();					
					final String dirUrl = getURL();					
					final String fileUrl = EditableRouteImpl.getAlongRouteWayPointsFileUrl(dirUrl);
					poiDb.loadPoisFromFileToCollection(fileUrl,false,collection);
				}
				else {
					collection = null;	
				}
				return collection;
			
			}

			
			/**
			 * Clears the whole track directory before writing the edited route, so segment files,
			 * analysis files and markers already there are removed.
			 */
			public void serialize(EditableRoute editedRoute)
				throws IOException
			{
				final String dirUrl = getURL();
				FileUtil.deleteFolderContents(dirUrl);
				editedRoute.serializeTo(dirUrl);
			}
			
			public EditableRoute unserializeAsEditable() throws IOException, MaxCapacityExceededException
			{
				EditableRoute editableRoute = new EditableRouteImpl();
				unserializeIntoEditable(editableRoute);
				return editableRoute;
			}


			public void unserializeIntoEditable(EditableRoute editableRoute) throws IOException, MaxCapacityExceededException
			{
				editableRoute.unserializeFrom(this);
			}

			/**
			 * Writes the index file first, then the points file, both into the track directory.
			 */
			public void saveOnRoutePOIs(IntVector poiIndicesInLatLon, PoiCollection onRoutePois)
				throws IOException
			{
				final String dirUrl = getURL();

				EditableRouteImpl.serializeRoutePointsIndex(poiIndicesInLatLon,dirUrl);
				EditableRouteImpl.serializeRoutePoints(onRoutePois,dirUrl);
			}

			public void saveAlongRoutePOIs(PoiCollection alongRoutePois)
				throws IOException
			{
				final String dirUrl = getURL();				
				EditableRouteImpl.serializeAlongRouteWayPoints(alongRoutePois,dirUrl);
			}
		}





		/**
		 * One segment file (.trk) in a track directory, or the placeholder for the segment being
		 * recorded, which reads from TrackManager instead of from disk.
		 */
		private class FileTrackStoreEntry extends FileEntry implements  TrackStoreEntry {

			
			public FileTrackStoreEntry(String url)
			{
				super(url);
			}


			public String getURL()
			{
				return getFileUrl();
			}


			/**
			 * Replaces the text after the last dot, so ".../123.trk" gives ".../123.eun" or
			 * ".../123.dun".
			 */
			public String getUniqueUrl(boolean undirected)
			{
				final String url = getFileUrl();
				final int lastDot = url.lastIndexOf('.');
				final String name=url.substring(0,lastDot);
				final String retVal;
				if (undirected) {
					retVal=name+EDGE_UNIQ_EXTENSION;
				}
				else {
					retVal=name+DIRECTED_EDGE_UNIQ_EXTENSION;
				}
				return retVal;
			}
			
			/**
			 * Strips the extension from the file name and shows a numeric name as the date of
			 * those milliseconds; throws when the URL has no slash.
			 */
			public String getName()
			throws IllegalArgumentException 
			{
				final String url=getFileUrl();
				final int lastSlash = url.lastIndexOf('/');			
				final int slash=lastSlash;			
				if (slash==-1) {
					throw new IllegalArgumentException("fileinfo must have a slash");
				}

				final String fileName=url.substring(slash+1);

				final int firstDot=fileName.lastIndexOf('.');
				String name = fileName.substring(0,firstDot);

				try {
					long date = Long.parseLong(name,10);
					Date dt = new Date(date);
					name = dt.toString();
				}
				catch (NumberFormatException ex) {					
				}
				return name;
			}

			/**
			 * Both a false result from File.delete and any exception end as TrackStoreException.
			 */
			public void deleteFile(String fileUrl)
				throws TrackStoreException {
				try {
					final File file=new File(fileUrl);
					boolean deleted = file.delete();					
					if (!deleted) {
						throw new TrackStoreException("Failed to delete track: ");
					}
				} catch (Exception e) {
					throw new TrackStoreException("Failed to delete track: "
												  +e.getMessage());
				}
			}

			/**
			 * The .trk and .eun files are deleted in that order, then the .dun file if it exists.
			 * The first one that cannot be deleted throws, and the later ones are not tried.
			 */
			public void deleteTrack() throws TrackStoreException
			{
				String url = getFileUrl();
				deleteFile(url);
				url=getUniqueUrl(true);
				deleteFile(url);
				url=getUniqueUrl(false);
				if (FileUtil.exists(url)) {
					deleteFile(url);
				}
			}



			/**
			 * Reads only the header from the gzip segment file, without the positions.
			 */
			public Track.TrackHeader loadTrackHeader() throws TrackStoreException {

				DataInputStream din = null;
				Track.TrackHeader header;

				try {
					final String url=getFileUrl();
					final File file=new File(url);
					final InputStream input = new FileInputStream(file); 
					final GZIPInputStream gzin = new GZIPInputStream(input);
					din = new DataInputStream(gzin);
									
					final Track track = new Track();
					header = track.unserializeTrackHeader(din);
				}
				catch (IOException ex)
					{
						throw new TrackStoreException("Failed to load TrackHeader: "
													  +ex.getMessage());
					}
				finally {
					if (din!=null) {
						try {
							din.close();
						}
						catch (IOException ex) {
						}
					}
				}

				return header;
			}


			public Track loadTrack() throws TrackStoreException {
                  
				return loadBinaryTrack();                  
			}


			public  boolean isTrackStoreEntryInProgress()
			{
				final String url= getFileUrl();
				return url.equals(NAME_FOR_CURR_SEG_IN_PROGRESS);
			}

			/**
			 * The in-progress placeholder returns TrackManager's live segment instead of reading a
			 * file.
			 */
			private Track loadBinaryTrack() throws TrackStoreException {
				DataInputStream din = null;
				Track track;
				if (isTrackStoreEntryInProgress()) {					
					track = TrackManager.getTrackSegmentInProgress();
				}
				else  {
					try {                       				
						final String url=getFileUrl();
						final File file=new File(url); 
						final InputStream input = new FileInputStream(file); 
						final GZIPInputStream gzin = new GZIPInputStream(input);
						din = new DataInputStream(gzin);
								
						track = new Track();
						track.unserialize(din);
					}
					catch (IOException ex)
						{
							throw new TrackStoreException("Failed to load track: "+ex.getMessage());
						}
					finally {
						if (din!=null) {
							try {
								din.close();
							}
							catch (IOException ex) {
							}
						}
					}
				}
				return track;
			}

			
			/**
			 * For the live segment the unique track is computed at TrackManager's zoom and not
			 * read from a file; a directed request is only logged and then served the same way.
			 */
			public EdgeUniqueTrack loadUniqueTrack(boolean undirected)
				throws TrackStoreException
			{
				EdgeUniqueTrack track=null;
				if (isTrackStoreEntryInProgress()) {	
					if (!undirected) {
						Dbg.println("Should be IllegalStateException: current track can only be viewed.");
					}
					final Track trk = TrackManager.getTrackSegmentInProgress();
					track = Track.getEdgeUniqueTrack(trk,undirected,TrackManager.getZoomLevelForUniqueTrack());
				}
				else {
					DataInputStream din=null;
					try {
						String filename = getUniqueUrl(undirected);
						File file = new File(filename);
						final InputStream input = new FileInputStream(file); 
						final GZIPInputStream gzin = new GZIPInputStream(input);
						din = new DataInputStream(gzin);
				
						track = new EdgeUniqueTrack(undirected);
						track.unserialize(din);
					}
					catch (IOException ex)
						{
							throw new TrackStoreException("Failed to load UniqueTrack: "+ex.getMessage());
						}
					finally{
						if (din!=null) {
							try {
								din.close();
							}
							catch (IOException ex) {
							}
						}

					}
				}
				return track;
			}

			
			/**
			 * Adds this segment's edges into ut so several segments build one unique track. For
			 * the live segment the edges are computed and copied, and the temporary track is
			 * cleared; from file, connectToUtlast is passed to EdgeUniqueTrack.unserialize.
			 */
			public void loadMergeUniqueTrack(EdgeUniqueTrack ut, boolean undirected, boolean connectToUtlast)
				throws TrackStoreException
			{
				if (isTrackStoreEntryInProgress()) {					
					final Track trk = TrackManager.getTrackSegmentInProgress();
					EdgeUniqueTrack utCurr = Track.getEdgeUniqueTrack(trk,undirected,TrackManager.getZoomLevelForUniqueTrack());
					Enumeration iter = utCurr.getEdgesEnumeration();
					while(iter.hasMoreElements()) {
						final EdgeUniqueTrack.Edge pt=(EdgeUniqueTrack.Edge)iter.nextElement();
						ut.addEdge(pt);
					}
					utCurr.clear();
				}
				else {
					DataInputStream din=null;
					try {
						String filename = getUniqueUrl(undirected);
						File file = new File(filename);
						final InputStream input = new FileInputStream(file); 
						final GZIPInputStream gzin = new GZIPInputStream(input);
						din = new DataInputStream(gzin);
						EdgeUniqueTrack.unserialize(ut,din,connectToUtlast);
					}
					catch (IOException ex)
						{
							throw new TrackStoreException("Failed to load UniqueTrack: "+ex.getMessage());
						}
					finally{
						if (din!=null) {
							try {
								din.close();
							}
							catch (IOException ex) {
							}
						}

					}
				}
			}
			
			/**
			 * Rebuilds the .eun or .dun file from the stored .trk at a new zoom. ".../123.eun"
			 * splits into directory ".../" and name "123", which saveUniqueTrack joins back with
			 * the extension.
			 */
			public void recreateUniqueTrack(boolean undirected,int zoomlevelForUnique)
				throws TrackStoreException
			{
				Track track = loadTrack();

				String uniqueUrl=getUniqueUrl(undirected);
				int lastSlash = uniqueUrl.lastIndexOf('/');
				String dirUrl = uniqueUrl.substring(0,lastSlash+1);
				String uniqName = uniqueUrl.substring(lastSlash+1);

				int lastDot = uniqName.lastIndexOf('.');
				String s;
				if (lastDot!=-1) {
					s=uniqName.substring(0,lastDot);
				}
				else {
					s=uniqName;
				}
				saveUniqueTrack(track,s,dirUrl,undirected,zoomlevelForUnique);
				// The loaded track is used only here, so its data is cleared once the unique file
				// is written.
				track.clear();
			}
		}

}
