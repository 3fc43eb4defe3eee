/*
 * Holds a job's state as one of four short codes with a message and a numeric reason; reinit, also
 * run by the constructor, resets to not started, an empty message and reason -1.
 */
package milator.util;

public class JobStatus {
	public JobStatus() {
		reinit();
	}
	
	public void setStatus(short status, String mesg, int reason) {
		_status = status;
		_mesg = mesg;
		_reason = reason;
	}
	public void reinit() {
		_status = JOB_NOT_STARTED;
		_mesg = "";
		_reason = -1;
	}

	public short getStatus() {
		return _status;
	}

	public String getMessage() {
		return _mesg;
	}
	
	public String _mesg;
	public int _reason;
	public short _status;

	public static final short JOB_NOT_STARTED = 0;
	public static final short JOB_IN_PROGRESS = 1;
	public static final short JOB_FINISHED_WITH_SUCCESS = 2;
	public static final short JOB_FINISHED_WITH_ERROR = 3;
}
