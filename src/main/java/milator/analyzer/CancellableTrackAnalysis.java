/*
 * Analyzes a list of track entries against one region's map data, either on the caller's thread
 * (execute) or on a worker thread (run) that reports to a TrackAnalysisListener. For each entry,
 * analyseSingleTrackEntry chooses a path: a track still in progress is analyzed into a temporary
 * copy of its run file, an unfinished stored track is re-analyzed from scratch, and a completed
 * one loads its stored run file, re-analyzing if that file's version changed. The run records then
 * go through UserAnalysisView, and each result is appended to _outputV as a Pair of the entry and
 * its user segment vector. cancel sets a flag that is polled between steps. Per-track errors are
 * collected in _errFlag and _errStr without stopping the loop.
 */
package milator.analyzer;

import ie.quamevia.cs.dsg.hermes.gis.index.spatial.RTreeSpatialIndex;
import ie.quamevia.cs.dsg.hermes.gis.index.spatial.SpatialIndex;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import milator.storage.FeatureAttributesTable;
import milator.storage.FidToName;
import milator.storage.MapDb;
import milator.storage.TrackStore;
import milator.storage.TrackStore.TrackEntry;
import milator.storage.TrackStore.TrackStoreEntry;
import milator.tracker.Track;
import milator.tracker.TrackManager;
import milator.util.Cancellable;
import milator.util.FileUtil;
import milator.util.Pair;
import milator.util.VersionChangeException;

/**
 * This class will run track analysis in a background thread
 * and notify when it is done.
 * Cancel can be used to terminate the thread.
 */
public class CancellableTrackAnalysis implements Runnable, Cancellable  {
    private TrackAnalysisListener _listener;
    private String    _regionName;
    /**
     * Set by cancel and polled between steps. Once it is set, no further tracks are started and
     * the collected output is discarded.
     */
    private boolean   _cancelled;
	
	// result of analysis is stored here. This flag indicates
	// if an error happened.
	boolean       _errFlag;
	// Error string in case error is set
	String        _errStr;
	
	/**
	 * When false, stored tracks whose analysis is incomplete skip re-analysis and load their
	 * partial run file instead.
	 */
	private boolean _canAnalyzeFromScratch;
	private boolean _forceAnalysisFromScratch;
	
	// This vector stores the list of TrackEntry objects to analyze.
	private Vector  _inputTrackV;

	// Output is stored here. This stores a vector of
	// Pair where first is the TrackEntry second is the UserRunSegment vector
	private Vector   _outputV;

	/**
	 * A fixed name, so each in-progress analysis reuses the same file in the analysis temp
	 * directory.
	 */
	private static String CURR_TRACK_RUN_FILE = "currtrack.run";

	public CancellableTrackAnalysis(TrackAnalysisListener listener, 
			String regionName) {
		_listener = listener;
		_regionName = regionName;
		_cancelled = false;
		_errFlag = false;
		_errStr = "";
		_canAnalyzeFromScratch = true;
		_forceAnalysisFromScratch = false;

		_inputTrackV = new Vector();
		_outputV = new Vector();
	}

	public void addTrackEntry(TrackEntry trackEntry) {
		_inputTrackV.addElement(trackEntry);
	}

	/*
	 * If force is set to true then analysis is performed from
	 * scratch. 
	 */
	public void setForceAnalysisFromScratch(boolean b) {
		_forceAnalysisFromScratch = b;
	}

	/*
	 * Function that analyzes a track that is in progress.
	 */
	private String analyzeInProgressTrack(TrackEntry trackEntry) 
	throws IOException {

		// Copies the track's run file, if any, to the temp file, appends the records produced by
		// analyzing the in-progress segment, and returns the temp URL. New records go only to the
		// copy, never to the track's own run file.
		FileOutputStream fout = null;
		DataOutputStream runout = null;
		String tempRunFileUrl;

		try {
			TrackStore.getInstance();

			MapDb mdb = MapDb.getInstance();

			String tempDirUrl = mdb.getTmpDirUrlForAnalysis(true);
			// Ensures the directory ends in a slash so the file name joins as a path.
			if (tempDirUrl.endsWith("/") == false) {
				tempDirUrl = tempDirUrl + "/";
			}
			tempRunFileUrl = tempDirUrl + CURR_TRACK_RUN_FILE;

			String runFileUrl = trackEntry.getRunFileUrl();

			boolean runFileUrlExists = FileUtil.exists(runFileUrl);

			if (runFileUrlExists)
				FileUtil.CopyFile(runFileUrl, tempRunFileUrl);

			{
				File runconnection = new File(tempRunFileUrl);
				// With no existing run file, the temp file is truncated so stale records from an
				// earlier call are dropped. Otherwise the new records are appended after the
				// copied ones.
				if (!runFileUrlExists) {
					fout = new FileOutputStream(runconnection);
				} else {
					fout = new FileOutputStream(runconnection, true);
				}
				runout = new DataOutputStream(fout);
			}

			// Load SegmentAnalyzer
			SegmentAnalyzer seganalyzer = trackEntry.loadSegmentAnalyzer(_regionName);

			// loadSegmentAnalyzer can return null; this is reported as an IOException through the
			// catch below.
			if (seganalyzer == null) {
				throw new IOException("Error creating SegmentAnalyzer");
			}

			// Must be set before analyzeTrack so the records it produces reach the temp file.
			seganalyzer.setRunFile(runout);                       

			String gisDir = mdb.getGisDirUrl(_regionName);
			TrackAnalyzerWithReinforcement analyzer = TrackAnalyzerWithReinforcement.getInstance();
			SpatialIndex index = RTreeSpatialIndex.getRtreeforResortPath(
					gisDir, "l.qix");

			// The segment comes from TrackManager's current in-progress track, not from
			// trackEntry.
			Track trk = TrackManager.getTrackSegmentInProgress();
			analyzer.analyzeTrack(trk, (RTreeSpatialIndex)index, seganalyzer);

			//This will flush the current run to the run file.
			seganalyzer.flushCurrentRun();
		} catch(Exception e) {
			// Any failure is rethrown as an IOException that keeps only the original exception's
			// toString text.
			throw new IOException(e.toString());
		} finally {
			// Closing runout also closes fout. The separate close of fout covers a failure before
			// the DataOutputStream was built.
			if (runout != null) {
				try {
					runout.flush();
					runout.close();
				} catch(Exception e) {}
			}
			if (fout != null) {
				try {fout.close();} catch(Exception e) {}
			}
		}

		return tempRunFileUrl;
	}


	/*
	 * Run a fresh analysis on this track.
	 * Return true if any track segments were found.
	 */
	private boolean analyzeFromScratch(TrackEntry trackEntry) throws IOException {
		// Re-saves each stored segment through saveSegmentedTrack in order, flagging the final one
		// as last. Each loaded Track is cleared afterward to free memory.
		try {
			boolean segmentsFound = false;

			TrackStore store = TrackStore.getInstance();

			// Initialize the track for re-analysis
			trackEntry.initForReAnalysis();

			// Load track entries
			Vector trksegV = trackEntry.getTrackSegmentEntries();
			Enumeration trksegI = trksegV.elements();
			String dir = trackEntry.getURL();
			while (trksegI.hasMoreElements()) {
				// Set before the cancel check, so a cancelled call still reports true when
				// segments exist.
				segmentsFound = true;

				TrackStoreEntry entry = (TrackStoreEntry)trksegI.nextElement();
				if (_cancelled) {
					return segmentsFound;
				}

				Track trk = entry.loadTrack();

				boolean isLastSeg = false;
				// The last segment is detected by peeking the enumeration, so isLastSeg is true
				// exactly once. A single-segment track is both first and last.
				if (trksegI.hasMoreElements() == false) {
					isLastSeg = true;
				}

				if (_cancelled) {
					return segmentsFound;
				}

				store.saveSegmentedTrack(trackEntry, trk, dir,
						_regionName, isLastSeg);

				// Clear track memory
				trk.clear();
			}

			return segmentsFound;
		}catch(Exception ex) {
			throw new IOException(ex.toString());
		} 
	}

	private void analyseSingleTrackEntry(TrackEntry trackEntry) {
		try {
			// A null entry is skipped with no output and no error.
			if (trackEntry != null) {
				//Initialize track for re-anlysis if required.
				if (_forceAnalysisFromScratch)
					trackEntry.initForReAnalysis();

				Vector vec = null;

				boolean trackInProgress = trackEntry.isTrackEntryInProgress();

				String tempRunFileUrl = "";

				// An in-progress track takes precedence over the completion flags. A stored,
				// incomplete track is re-analyzed only when from-scratch analysis is allowed.
				if (trackInProgress) {
					tempRunFileUrl = analyzeInProgressTrack(trackEntry);
				} else if (_canAnalyzeFromScratch &&
						(trackEntry.isRunAnalysisComplete() == false)) {
					boolean anySegsPresent = analyzeFromScratch(trackEntry);
					// A track with no segments adds nothing to the output and sets no error.
					if (anySegsPresent == false)
						return;
				}

				if (_cancelled == false) {
					// Now load the RunFile
					if (trackInProgress == true) {
						vec = trackEntry.loadRfile(tempRunFileUrl);
					} else if (trackEntry.isRunAnalysisComplete()) {
						// On a version mismatch the track is re-analyzed and reloaded once. A
						// second VersionChangeException falls to the outer catch and is recorded
						// as an error.
						boolean reanalyze = false;

						try {
							vec = trackEntry.loadCompleteRunFile();
						} catch (VersionChangeException e) {
							reanalyze = true;
							System.out.println("Re-analyzing becaue of version exception.");
						}

						if (reanalyze) {
							boolean anySegsPresent = analyzeFromScratch(trackEntry);
							if (anySegsPresent == false)
								return;

							vec = trackEntry.loadCompleteRunFile();
						}
					} else {
						// Reached when the entry is still not marked complete, for example when
						// from-scratch analysis is disabled.
						vec = trackEntry.loadRunFile();
					}

					if (_cancelled == false) {
						FeatureAttributesTable table =
							FidToName.getInstance().getFeatureAttributesTable(_regionName);
						if (table == null) {
							throw new IOException("Error loading feature table.");
						}

						UserAnalysisView uav = new UserAnalysisView();

						if (_cancelled == false) {
							Vector userSegV = uav.analyzeRunStream(vec, table);
							// The run records are cleared once they have been converted to user
							// segments.
							vec.removeAllElements();
							_outputV.addElement(new Pair(trackEntry, userSegV));
						}
					}
				}
			}
		} catch(Exception ex) {
			// Messages are appended with no separator, so errors from several tracks run together
			// in one string. Analysis then continues with the next entry.
			_errFlag = true;
			_errStr += "Error analyzing track " + trackEntry.getName() + " " + ex.toString();
		}
	}

	/**
	 * Cancellation is checked only between entries, so an entry already being analyzed runs to its
	 * next internal check.
	 */
	private void runBody() {
		Enumeration iter = _inputTrackV.elements();
		while (iter.hasMoreElements()) {
			TrackEntry trackEntry = (TrackEntry)iter.nextElement();

			if (_cancelled) {
				break;
			}

			analyseSingleTrackEntry(trackEntry);
		}
	}

	/*
	 * Run in foreground.
	 */
	public void execute() {
		// Runs on the caller's thread and never calls the listener. Results are read afterward
		// through getUserSegV, getErrorFlag and getErrorString.
		try {
			runBody();

			// cancelled then throw this away
			if (_cancelled) {
				// Partial results from a cancelled run are discarded so callers see an empty
				// vector.
				if (_outputV != null)
					_outputV.removeAllElements();
			} 
		} catch(Exception ex) {
			if (_cancelled == false) {
				_errFlag = true;
				_errStr = ex.toString();
			}
		}
	}  

	public Vector getUserSegV() {
		return _outputV;
	}

	public boolean getErrorFlag() {
		return _errFlag;
	}

	public String getErrorString() {
		return _errStr;
	}

	/*
	 *  Run in background
	 */
	public void run() {
		// The listener is called once unless the run was cancelled. On an uncaught exception it
		// receives a null vector with the error flag set.
		try {
			runBody();

			// cancelled then throw this away
			if (_cancelled) {
				if (_outputV != null)
					_outputV.removeAllElements();
			} else {
				if (_listener != null) {
					_listener.allTracksAnalyzed(_outputV, _errFlag, _errStr);
				}
			}
		} catch(Exception ex) {
			if (_listener != null) {
				if (_cancelled == false) {
					_listener.allTracksAnalyzed(null, true, ex.toString());
				}
			}
		}
	}

	public void cancel() {
		_cancelled = true;
	} 

	/**
	 * Writes the details of the given user run segments as XML to the stream.
	 * @param userSegV
	 * @throws IOException
	 */
	public static void printAnalysisDetails(Vector userSegV, 
			OutputStream out) 
	throws IOException {
		// Wraps the segments in details tags. A closing run tag is written before the next lift or
		// run and again at the end, so trail segments after a run fall inside it. For example,
		// RUN, BLUE, LIFT is written as the run string, the blue string, the closing run tag, then
		// the lift string.
		try {
			FileUtil.writeStringToOutputStream("<details>",
					out);
			Enumeration iter = userSegV.elements();
			// True while a run element is open and still needs its closing tag.
			boolean insideRun = false;
			while (iter.hasMoreElements()) {
				UserRunSegment curr = (UserRunSegment)iter.nextElement();

				if (curr._type == FeatureAttributesTable.LIFT) {
					if (insideRun) {
						FileUtil.writeStringToOutputStream("</run>", out);
					}
					String str = curr.getXmlString();					
					FileUtil.writeStringToOutputStream(str, out);
					insideRun = false;
				} else if (curr._type == FeatureAttributesTable.RUN) {
					if (insideRun) {
						FileUtil.writeStringToOutputStream("</run>", out);
					}
					String str = curr.getXmlString();					
					FileUtil.writeStringToOutputStream(str, out);
					insideRun = true;
				} else {
					String str = curr.getXmlString();					
					FileUtil.writeStringToOutputStream(str, out);
				}
			}

			if (insideRun) {
				FileUtil.writeStringToOutputStream("</run>", out);
			}
			FileUtil.writeStringToOutputStream("</details>",
					out);
		} catch (Exception ex) {
			throw new IOException(ex.toString());
		}

	}
}
