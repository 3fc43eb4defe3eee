package milator.analyzersimple;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import milator.storage.TrackStore;
import milator.storage.TrackStore.TrackEntry;
import milator.storage.TrackStore.TrackStoreEntry;
import milator.tracker.Track;
import milator.tracker.TrackManager;
import milator.util.Cancellable;
import milator.util.Pair;

/**
 * iterates through all the given track entries and analyzes them one by one
 * 
 */
public class CancellableTrackAnalysisBasic implements Runnable, Cancellable {
	
	/**
	 * Name of the run file for the track in progress; nothing in this class reads it.
	 */
	private static String CURR_TRACK_RUN_FILE="currtrack.run";
    private TrackAnalysisBasicListener _listener;
    private String _regionName;
    private boolean _cancelled;
    boolean _errFlag;
    String _errStr;
    
    /**
     * flag indicating if a track entry whose run analysis is not complete
     * may be analyzed from scratch, segment by segment
     */
    private boolean _canAnalyzeFromScratch;
    /**
     * When true, every entry is reset with initForReAnalysis before analysis, so stored results
     * are discarded even for finished runs.
     */
    private boolean _forceAnalysisFromScratch;
    
    /**
     * each value in this vector is of type TrackStore.TrackEntry
     * and represents a single run entry
     */
    private Vector _inputTrackV;
    /**
     * each value in this vecotr is Pair<TrackStore.TrackEntry, TrackAnalysisEntry>
     * those being the TrackEntry and its analysis
     * 
     */
    private Vector _outputV;
    
    /**
     * Starts with no tracks queued, no error, and scratch analysis allowed but not forced; entries
     * are added with addTrackEntry before run or execute.
     */
    public CancellableTrackAnalysisBasic(TrackAnalysisBasicListener listener, String regionName)
    {
       _listener = listener;
       _regionName = regionName;
       _cancelled = false;
       _errFlag = false;
       _errStr = "";
       _canAnalyzeFromScratch=true;
       _forceAnalysisFromScratch=false;
       
       _inputTrackV = new Vector();
       _outputV = new Vector();
    }
    
    public void addTrackEntry(TrackEntry trackEntry)
    {
    	_inputTrackV.addElement(trackEntry);
    }
    
    
    public void setForceAnalysisFromScratch(boolean forceAnalysisFromScratch) {
		_forceAnalysisFromScratch = forceAnalysisFromScratch;
	}


	/**
     * just analyze the currently in progress track
     * @throws IOException
     */
    private TrackAnalysisEntry analyzeInProgressTrack(TrackEntry trackEntry) throws IOException
    {
        // Any failure, including a missing in-progress segment, is rethrown as an IOException so
        // the caller records it as a per-track error.
        try {        	
        	//load the analysis entry, the complete file, is just the snapshot of total analysis
        	//upto the last saved run
        	TrackAnalysisEntry analyzedSoFar = trackEntry.loadAnalysisEntry();
        	// The live segment is folded into the loaded snapshot, so the returned totals cover
        	// saved runs plus the current one; nothing is written back here.
        	TrackAnalyzerBasic analyzer = TrackAnalyzerBasic.getInstance();
        	Track trk = TrackManager.getTrackSegmentInProgress();
        	analyzer.analyzeTrack(trk, analyzedSoFar);
        	return analyzedSoFar;
        }
        catch (Exception ex)
        {
            throw new IOException(ex.toString());
        }
    }
    
    /**
     * Rebuilds the stored analysis segment by segment; isLast tells the store which segment ends
     * the run so it can write the complete analysis.
     */
    private void analyzeFromScratch(TrackEntry trackEntry) throws IOException
    {
    	try {
    		TrackStore store = TrackStore.getInstance();
    		//clear any previous analysis entry files
    		trackEntry.initForReAnalysis();
    		Vector trksegV = trackEntry.getTrackSegmentEntries();
    		Enumeration trksegI = trksegV.elements();
    		String dir = trackEntry.getURL();
    		while (trksegI.hasMoreElements())
    		{
    			TrackStoreEntry entry = (TrackStoreEntry)trksegI.nextElement();
    			// Cancellation is checked before and after the possibly slow load, so a cancel
    			// stops before the next save; earlier segments stay saved.
    			if (_cancelled)
    				break;
    			Track trk = entry.loadTrack();
    			boolean isLast = (!trksegI.hasMoreElements());
    			if (_cancelled)
    				break;
    			store.saveTrackAnalysis(trackEntry, trk, dir, _regionName, isLast);
    			//release the loaded points, also for the last segment
    			trk.clear();
    		}
    	}
    	catch (Exception ex)
    	{
    		throw new IOException(ex.toString());
    	}
    }
    
    /**
     * Errors are appended to _errStr and the loop goes on with the next entry, so one bad track
     * does not abort the batch.
     */
    private void analyseSingleTrackEntry(TrackEntry trackEntry)
    {
        try {
	        if (trackEntry != null) {
	        	if (_forceAnalysisFromScratch) {
	        		trackEntry.initForReAnalysis();
	        	}
	        	TrackAnalysisEntry analysis = null;
	            boolean trackInProgress = trackEntry.isTrackEntryInProgress();
	            if (trackInProgress)
	            {
	                analysis = analyzeInProgressTrack(trackEntry);
	            }
	            else if (_canAnalyzeFromScratch)
	            {	
	                if (!trackEntry.isRunAnalysisComplete()) {
	                    analyzeFromScratch(trackEntry);
	                }
	            }
	            // The saved analysis is reloaded from the store rather than taken from
	            // analyzeFromScratch, which returns nothing; an in-progress track keeps its live
	            // result.
	            if (!_cancelled) {
	            	if (!trackInProgress) {
		                if (trackEntry.isRunAnalysisComplete())
		                    analysis = trackEntry.loadCompleteAnalysisEntry();
		                else
		                    analysis = trackEntry.loadAnalysisEntry();
	            	}
	                // Checked again because loading can take time; a cancelled run must add no
	                // pair to the output.
	                if (!_cancelled) {
			            _outputV.addElement(new Pair(trackEntry, analysis));
	                }
	            }
	        }
        }
        catch (Exception ex)
        {
            _errFlag = true;
            // If trackEntry were null no exception could reach here, so getName is only called on
            // a real entry.
            _errStr += "Error analyzing track " + trackEntry.getName() + " " + ex.toString();
        }
    }

    
    private void runBody()
    {
        Enumeration iter = _inputTrackV.elements();
        while (iter.hasMoreElements())
        {
            // Cancellation is checked after taking the element, so at most the current entry
            // finishes after cancel.
            TrackEntry trackEntry = (TrackEntry)iter.nextElement();
            if (_cancelled) {
                break;
            }
            analyseSingleTrackEntry(trackEntry);
        }
    }
    
    /**
     * Synchronous variant of run: the caller reads getUserSegV and the error getters afterwards
     * instead of getting a listener callback.
     */
    public void execute()
    {
        try {
            runBody();
            //user intended to cancel the request, ditch the data if any and then return
            if (_cancelled) {
                if (_outputV != null)
                    _outputV.removeAllElements();
            }
        }
        catch (Exception ex)
        {
            if (!_cancelled) {
	            _errFlag = true;
	            _errStr = ex.toString();
            }
        }
    }
    
    /**
     * Returns the live output vector of Pair entries; it is emptied if the work was cancelled.
     */
    public Vector getUserSegV()
    {
        return _outputV;
    }
    
    public boolean getErrorFlag()
    {
        return _errFlag;
    }
    
    public String getErrorString()
    {
        return _errStr;
    }
    
    /**
     * The listener is told once on success or failure, and never after a cancel.
     */
    public void run()
    {
        try {
            runBody();
            //user intended to cancel the request, ditch the data if any and then return
            if (_cancelled) {
                if (_outputV != null)
                    _outputV.removeAllElements();
            }
            else {
                if (_listener != null)
                {
                    _listener.allTracksAnalyzed(_outputV, _errFlag, _errStr);
                }
            }
        }
        catch (Exception ex)
        {
            if (_listener != null && !_cancelled)
            {
                _listener.allTracksAnalyzed(null, true, ex.toString());
            }
        }
    }
    
    /**
     * Only sets a flag; the worker notices it at its next check, so work in progress finishes
     * first.
     */
    public void cancel() {
        _cancelled = true;
    }
}
