/*
 * Builds a resort summary for one map key by walking the TrackStore's day entries and keeping
 * those that fit the chosen season mode. For each kept day, it uses the cached day summary when it
 * is complete; otherwise it analyses each track with CancellableTrackAnalysis and
 * CancellableTrackSummary, merges the results and caches them unless the day is today. Day results
 * go into a ResortSummaryAnalysis, which is reported once through the listener unless the run was
 * cancelled. Cancellation is checked between days and tracks and is also forwarded to whichever
 * helper is running.
 */
package milator.analyzer;

import java.util.Enumeration;
import java.util.Vector;

import milator.storage.TrackStore;
import milator.util.Cancellable;
import milator.util.Pair;

public class ResortSummaryAnalyzer implements Cancellable, Runnable
{
    public static final short CURR_SEASON_MODE = 0;
    public static final short SPECIFIC_SEASON_MODE = 1;
    public static final short ALL_SEASON_MODE = 2;

    private String _mapKey;
    public ResortSummaryListener _listener;
    public ResortSummaryAnalysis _rsa;
    private boolean _cancelled;
    private boolean _forceAnalysisFromScratch;
    private boolean _err;
    private String _errMsg;
    /**
     * The helpers for the track currently being processed, held so that cancel can reach them from
     * another thread.
     */
    private CancellableTrackAnalysis _cta;
    private CancellableTrackSummary _cts;
    private short _mode;
    private String _seasonName;

    public ResortSummaryAnalyzer(String mapKey, ResortSummaryListener listener) {
        _mapKey = mapKey;
        _listener = listener;
        _rsa = new ResortSummaryAnalysis();
        _cancelled = false;
        _forceAnalysisFromScratch = false;
        _err = false;
        _errMsg = "";
        _cta = null;
        _cts = null;
        _mode = CURR_SEASON_MODE;
        _seasonName = "";
    }

    /**
     * Must be called before execute to take effect. seasonsName is only compared in
     * SPECIFIC_SEASON_MODE.
     */
    public void setMode(short mode, String seasonsName) {
        _mode = mode;
        _seasonName = seasonsName;
    }

    private boolean getCancelled()
    {
        return _cancelled;
    }

    public void cancel()
    {
        // The flag is set first so that loops stop at their next check even if cancelling a helper
        // throws, which is ignored.
        _cancelled = true;
        try {
            if (_cta != null)
                _cta.cancel();
            if (_cts != null)
                _cts.cancel();
        }
        catch (Exception ign) {
        }
    }

    public void setForceAnalysisFromScratch(boolean b) {
        _forceAnalysisFromScratch = b;
    }

    /**
     * Returns null when cancelled, when the analysis reports an error, or when the first output
     * pair holds no user segments. Only the first pair is inspected, but the whole output vector
     * goes to the summary step.
     */
    private AnalysisSummary doAnalysisForATrack(TrackStore.TrackEntry trkEntry) {
        AnalysisSummary trkAs;

        _cta = new CancellableTrackAnalysis(null, _mapKey);

        if (_forceAnalysisFromScratch) {
             _cta.setForceAnalysisFromScratch(true);
        }
        _cta.addTrackEntry(trkEntry);
        if (getCancelled()) {
            trkAs = null;
        }
        else {
            _cta.execute();
            boolean err = _cta.getErrorFlag();

            if (err) {
                // TODO: log the error message
                trkAs = null;
            }
            else {
                Vector userSegV = null;
                Vector outputV = _cta.getUserSegV();
                if (outputV != null && outputV.size() > 0) {
                    Pair pair = (Pair)outputV.elementAt(0);
                    userSegV = (Vector) pair.second;
                }

                if (userSegV == null || userSegV.size() <= 0) {
                    trkAs = null;
                }
                else {
                    _cts = new CancellableTrackSummary(null, outputV);
                    if (getCancelled()) {
                        trkAs = null;
                    }
                    else {
                        _cts.execute();
                        trkAs = _cts.getSummary();
                    }
                }
            }
        }
        return trkAs;
    }

    private AnalysisSummary doAnalysisForADay(TrackStore.DayEntry dayEntry) {
        AnalysisSummary dayAs = null;

        // Force mode resets the day's summary state before the cache check below.
        if (_forceAnalysisFromScratch) {
            dayEntry.reinitForDaySummary();
        }

        boolean isCandidate = isDayCandidate(dayEntry);

        if (!isCandidate) {
            dayAs = null;
        }
        else {
            // The day is counted as soon as it is a candidate, even if it later yields no summary
            // or is cancelled.
            _rsa.incrNumDays();
            TrackStore.getInstance();
            boolean isComp = dayEntry.isDaySummaryComplete();
            if (isComp) {
                try {
                    dayAs = dayEntry.loadDaySummary();
                    System.out.println("Found cached summary");
                }
                catch (Exception ign) {
                    // A failed load gives a null day summary without setting the error flag.
                    System.out.println("Error loading day summary" + ign.toString());
                    dayAs = null;
                }
            }
            else {
                dayAs = null;

                try {
                    Vector trkEntryV = dayEntry.getTrackEntries();
                    Enumeration trkEntryI = trkEntryV.elements();
                    while (trkEntryI.hasMoreElements()) {
                        TrackStore.TrackEntry trkEntry = (TrackStore.TrackEntry)trkEntryI.nextElement();
                        if (getCancelled()) {
                            return null;
                        }
                        AnalysisSummary as = doAnalysisForATrack(trkEntry);
                        if (as != null) {
                            if (dayAs == null) {
                                dayAs = as;
                            }
                            else {
                                dayAs.merge(as);
                            }
                        }
                    }
                    if (getCancelled()) {
                        return null;
                    }
                    // cache the day summary unless it belongs to today
                    if (dayAs != null && ! dayEntry.isTodaysEntry()) {
                        try {
                            dayEntry.saveDaySummary(dayAs);
                            System.out.println("Caching day summary");
                        }
                        catch (Exception ign) {
                            System.out.println("Error saving day summary" + ign.toString());
                        }
                    }
                }
                catch (Exception ex) {
                    // On an exception, the method still returns whatever tracks were merged before
                    // it.
                    _err = true;
                    _errMsg += ex.toString();
                }
            }
        }
        return dayAs;
    }


    private boolean isDayCandidate(TrackStore.DayEntry dayEntry) {
        boolean isCandidate = true;

        // An unrecognized mode excludes every day.
        if (_mode == ALL_SEASON_MODE) {
            isCandidate = true;
        }
        else if (_mode == CURR_SEASON_MODE) {
            isCandidate = dayEntry.inCurrentSeason();
        }
        else if (_mode == SPECIFIC_SEASON_MODE) {
            String daySeason = dayEntry.getSeasonName();
            if (daySeason.equals(_seasonName)) {
                isCandidate = true;
            }
            else {
                isCandidate = false;
            }
        }
        else {
            isCandidate = false;
        }
        return isCandidate;
    }

    private void executeBody() {
        TrackStore trackStore = TrackStore.getInstance();

        try {
            Vector dayV = trackStore.getDayEntries(_mapKey);
            Enumeration dayI = dayV.elements();
            while (dayI.hasMoreElements()) {
                TrackStore.DayEntry dayEntry = (TrackStore.DayEntry)dayI.nextElement();
                if (getCancelled()) {
                    // A cancel ends the walk quietly, and execute then skips the listener.
                    return;
                }
                AnalysisSummary as = doAnalysisForADay(dayEntry);

                // A null day summary is ignored here unless no summary has been stored yet.
                _rsa.updateSummary(as);
            }
        }
        catch (Exception ex) {
           // An exception stops the remaining days, but days already merged stay in _rsa.
           _err = true;
           _errMsg += ex.toString();
        }
    }

    /**
     * An exception escaping the body, including one thrown by the listener, is appended to the
     * message and reported through the listener unless cancelled.
     */
    public void execute() {
        try {
           executeBody();
           if (!getCancelled()) {
               _listener.analyzedSummary(_rsa, _err, _errMsg);
           }
        }
        catch (Exception ex) {
            if (!getCancelled()) {
                _err = true;
                _errMsg += ex.toString();
                _listener.analyzedSummary(_rsa, _err, _errMsg);
            }
        }
    }

    /**
     * Lets the analysis run on its own thread by delegating to execute.
     */
    public void run()
    {
        execute();
    }
}
