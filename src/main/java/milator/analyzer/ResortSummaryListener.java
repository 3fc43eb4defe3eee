/*
 * Receives a finished resort summary together with any accumulated error text.
 */
package milator.analyzer;

public interface ResortSummaryListener {
    public void analyzedSummary(ResortSummaryAnalysis rsa, boolean err, String errStr);
}
