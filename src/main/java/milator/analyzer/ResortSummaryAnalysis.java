/*
 * Accumulates a resort-wide day count and a single AnalysisSummary, into which later per-day
 * summaries are merged.
 */
package milator.analyzer;

/**
 * Stats and summary for an entire ski resort
 *
 */
public class ResortSummaryAnalysis {
    private int _numDays = 0;

    AnalysisSummary _summary = null;

    public ResortSummaryAnalysis() { }

    public void setNumDays(int foo) {
        _numDays = foo;
    }
    public void incrNumDays() {
        _numDays++;
    }

    /**
     * The first call stores its argument, even null. Later non-null summaries are merged into that
     * first stored object, which changes it in place.
     */
    public void updateSummary(AnalysisSummary as) {
        if (_summary == null) {
            _summary = as;
        }
        else if (as != null) {
            _summary.merge(as);
        }
    }

	public AnalysisSummary getAnalysisSummary() {
		return _summary;
	}

	public int getNumDays() {
		return _numDays;
	}

	public String toString() {
        String str = "days = " + _numDays + "summary = " + ((_summary == null)? "null" : _summary.toString());
        return str;
    }
}
