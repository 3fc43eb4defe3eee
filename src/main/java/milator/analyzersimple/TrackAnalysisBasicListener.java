package milator.analyzersimple;

import java.util.Vector;

/**
 * Callback from CancellableTrackAnalysisBasic.run; it is not invoked at all when the analysis was
 * cancelled.
 */
public interface TrackAnalysisBasicListener {
    /**
     * called when TrackAnalyzer has finished processing all the input tracks
     * 
     * @param v a vector of Pair, each entry containing a TrackStore.TrackEntry 
     * and a TrackAnalysisEntry; null if analysis failed as a whole
     * @param errorFlag - this is false in case there was no error while analyzing
     * @param errorString - non empty only if errorFlag is true, in which case this one contains
     * the error string
     */
    public void allTracksAnalyzed(Vector v, boolean errorFlag, String errorString);
}
