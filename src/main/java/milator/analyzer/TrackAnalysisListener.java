/*
 * Callback that receives all track analysis results, a cancellation flag and a name.
 */
package milator.analyzer;

import java.util.Vector;

public interface TrackAnalysisListener {
  public void allTracksAnalyzed(Vector analysisResults, boolean cancelled, 
      String name);
}
