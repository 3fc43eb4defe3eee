package milator.analyzer;

import ie.quamevia.cs.dsg.hermes.gis.index.IndexEntry;

import milator.tracker.GpsPosition;

/* TODO:
 * 
 * 1) Averaging of current and previous angles - look at prev and one older point. - for weight
 * 2) When out of a run take only one alternative. No bouncing. In general look at stability of score.
 */

public class AnalyzeRec {
	GpsPosition pos;
	int totalFound;
	IndexEntry output_nearest[] = new IndexEntry[Constants.MAX_FIDS_RETURNED];
	double distances[] = new double[Constants.MAX_FIDS_RETURNED];
	int confidence_arr[] = new int[Constants.MAX_FIDS_RETURNED];

	public AnalyzeRec() {
		reinit();
	}

	/**
	 * Only the count, position and confidences are reset; stale features and distances remain but
	 * are bounded by totalFound.
	 */
	public void reinit() {
		pos = null;
		totalFound = 0;
		pos = null;
		for(int i=0;i<confidence_arr.length;i++) {
			confidence_arr[i] = 0;
		}
	}
}
