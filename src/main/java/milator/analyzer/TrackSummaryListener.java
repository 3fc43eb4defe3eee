/*
 * Callback that receives one analysis summary, a cancellation flag and a file name.
 */
package milator.analyzer;

public interface TrackSummaryListener {
  public void analyzedSummary(AnalysisSummary summary, boolean cancelled, String FileName);
}
