/*
 * Totals analyzed segments into one AnalysisSummary, either on the caller's thread (execute) or on
 * a worker thread (run) that reports to a TrackSummaryListener. The input is either the vector of
 * Pairs produced by track analysis, whose second items are segment vectors, or, after
 * setFlatSegListMode, a flat list added through addUserRunSegment. cancel stops the loop between
 * segments and suppresses the listener call, so a cancelled summary can be partial.
 */
package milator.analyzer;

import java.util.Enumeration;
import java.util.Vector;

import milator.util.Cancellable;
import milator.util.Pair;

public class CancellableTrackSummary implements Runnable, Cancellable  {
	private boolean   _cancelled = false;
	// result of analysis is stored here. This flag indicates
	// if an error happened.
	boolean       _errFlag = false;
	// Error string in case error is set
	String        _errStr = "";
	private TrackSummaryListener  _listener;
	
	private Vector  _inputTrackV;
	
	// In flat seg list mode the UserRunSegments to summarize
	// are stored here.
	private Vector   _userSegV;
	/**
	 * Must be set before any addUserRunSegment call, and it selects which input runBody reads.
	 */
	private boolean  _userSegVListMode;
	AnalysisSummary  _analysisSummary;
	
	public CancellableTrackSummary(TrackSummaryListener listener,
			Vector  inputTrackV) {
		_listener = listener;
		_inputTrackV = inputTrackV;
		_userSegV = null;
		_userSegVListMode = false;
		_analysisSummary = new AnalysisSummary();
	}
	
	public void setFlatSegListMode() {
		_userSegVListMode = true;
	}
	
	public void addUserRunSegment(UserRunSegment useg) throws IllegalStateException {
		if (_userSegVListMode == false)
			throw new IllegalStateException("setFlatSegListMode should be called before addUserRunSegment");
		if (_userSegV == null)
			_userSegV = new Vector();
		
		_userSegV.addElement(useg);
	}
	
	private void summarizeOneTrack(AnalysisSummary asum, Vector userSegV) {
		Enumeration iter = userSegV.elements();
		
		while (iter.hasMoreElements()) {
			if (_cancelled)
				break;
			UserRunSegment curr = (UserRunSegment)iter.nextElement();
			asum.addSummary(curr);
		}
	}
	
	private void runBodyFlatSegListMode() {
		// If no segment was added, _userSegV is still null. The resulting NullPointerException is
		// caught by execute or run and reported as an error.
		summarizeOneTrack(_analysisSummary, _userSegV);
	}
	
	private void runBodyNonFlatSegListMode() {
		Enumeration iter = _inputTrackV.elements();
		while (iter.hasMoreElements()) {
			// Only the segment vector in second is used; the track entry in first is ignored.
			Pair pair = (Pair)iter.nextElement();
			
			if (_cancelled) {
				break;
			}
			
			Vector userSegV = (Vector)pair.second;
			
			summarizeOneTrack(_analysisSummary, userSegV);
		}
	}
	
	private void runBody() {
		if (_userSegVListMode) {
			runBodyFlatSegListMode();
		} else {
			runBodyNonFlatSegListMode();
		}
	}
	
	public void execute() {
		try {
			runBody();
		} catch(Exception ex) {
			_errFlag = true;
			// A later error replaces the earlier message rather than appending to it.
			_errStr = ex.toString();
		}
	}
	
	public AnalysisSummary getSummary() {
		return _analysisSummary;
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
		try {
			runBody();
			if (_cancelled == false) {
					if (_listener != null) {
						// The listener receives the same summary object that getSummary returns.
						_listener.analyzedSummary(_analysisSummary, _errFlag, _errStr);
				}
			}
		} catch(Exception ex) {
			if (_listener != null) {
				if (_cancelled == false) {
					_listener.analyzedSummary(null,
							true, ex.toString());
				}
			}
		}
	}
	
	public void cancel() {
		_cancelled = true;
	} 
}
