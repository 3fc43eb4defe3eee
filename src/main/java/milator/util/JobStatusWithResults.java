/*
 * Adds an arbitrary result object to the job status, cleared to null by reinit and set together
 * with the status.
 */
package milator.util;

public class JobStatusWithResults extends JobStatus {
	public JobStatusWithResults() {
		reinit();
	}
	public void reinit() {
		super.reinit();
		_results = null;
	}

	public void setStatus(short status, String mesg, int reason, Object results) {
		super.setStatus(status, mesg, reason);
		_results = results;
	}

	public Object getResults() {
		return _results;
	}
	
	public Object _results;
}
