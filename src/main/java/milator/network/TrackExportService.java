/*
 * Android bound service that runs one track export at a time on a background thread and relays its
 * progress and result to the registered listener. exportTracks starts a CancellableTrackExporter
 * with this service as its listener. Its progressMessage and allTracksExported calls are recorded
 * in a static JobStatusWithResults, then forwarded to the receiver under _lock. Because the status
 * is static, a receiver registering after the job ends still gets the final result. Finishing or
 * cancelling cancels the exporter, clears the started flag, stops the service and releases the
 * locks taken at start.
 */
package milator.network;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.Vector;

import milator.storage.CancellableTrackExporter;
import milator.storage.TrackExporterListener;
import milator.util.Cancellable;
import milator.util.JobStatus;
import milator.util.JobStatusWithResults;

public class TrackExportService extends ServiceCommon implements TrackExporterListener, Cancellable  {
	
	/**
	 * Static so callers can check it without binding; it is set in onCreate and cleared when the
	 * job finishes.
	 */
	private static boolean _serviceStarted = false;
	/**
	 * Static, so the last outcome outlives any one service instance.
	 */
	private static JobStatusWithResults _jobStatus = new JobStatusWithResults();
	private final IBinder mBinder = new LocalBinder();
	
	/**
	 * Non-null while an export runs.
	 */
	private CancellableTrackExporter _cte = null;
	private TrackExporterListener _receiver = null;
	/**
	 * Guards _receiver between the exporter thread and callers registering a listener.
	 */
	private Object _lock = new Object();
	private boolean _cancelled = false;

	public void onCreate() {
		super.onCreate();
		setServiceStarted(true);
	}
	public void onDestroy() {
		actionsOnThreadFinish(false); // The service is already being destroyed, so don't call stopSelf().
	}
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
    /********** static access functions ******************/
    public static boolean getServiceStarted() {
    	return _serviceStarted;
    }
    private static void setServiceStarted(boolean b) {
    	_serviceStarted = b;
    }

	public class LocalBinder extends Binder {
		public TrackExportService getService() {
			return TrackExportService.this;
		}
	}

    public void exportTracks(CancellableTrackExporter cte, boolean forceRexport, boolean exportSelectedTracks) {
    	// A call made while an export is running is ignored.
    	if (_cte == null) {
    		actionsBeforeThreadStart();
			if (exportSelectedTracks) {
				_cte = cte;
			} else {
				// The cte argument is not used here; an export-all exporter with empty strings is
				// built instead.
				_cte = new CancellableTrackExporter(this, "", "", null);
				_cte.setExportAllResortMode(true);
			}
			
			if ((_cte != null) && (forceRexport == true))
				_cte.setForReExport(true);
			// Routing callbacks through this service lets each one be saved before it is
			// forwarded.
			_cte.setListener(this);
			Thread thr = new Thread(_cte);
			thr.start();
		}    	
    }

	/********* TrackExporterListener Impln **************/
	public void progressMessage(String update) {
		issueCallback(update, false, false, null);
	}
	
	public void allTracksExported(boolean err, String message, Vector exportedEntryFilePathPairV) {
		issueCallback(message, err, true, exportedEntryFilePathPairV);
		// The result is delivered before teardown, and stopSelf then ends the service.
		actionsOnThreadFinish(true);
	}
	
	/************************* Receiver Related Utils ****************/
	private void issueCallback(String mesg, boolean err, boolean allDone, Vector resV) {
		// After cancel, callbacks are neither saved nor delivered.
		if (_cancelled == false) {
			// The callback is saved first, so a receiver that registers later can replay it.
			saveCallback(mesg, err, allDone, resV);
			synchronized (_lock) {
				if (_receiver != null) {
					// Receiver exceptions are swallowed so they do not propagate into the exporter
					// thread.
					try {
						if (allDone) {
							_receiver.allTracksExported(err, mesg, resV);
						} else {
							_receiver.progressMessage(mesg);
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}
	
	public void registerReceiver(TrackExporterListener receiver) {
		synchronized (_lock) {
			_receiver = receiver;
		}
		
		// Only finished jobs are replayed. For example, if a job ended with an error, a late
		// registrant immediately gets allTracksExported(true, message, null), because no results
		// are stored on error.
		if (_receiver != null) {
			short jobStatus = _jobStatus.getStatus();
			// 0: not started, 1: in progress, 2: succeeded, 3: failed
			if ((jobStatus != JobStatus.JOB_NOT_STARTED) &&
				(jobStatus != JobStatus.JOB_IN_PROGRESS)) {
						boolean err = (jobStatus == JobStatus.JOB_FINISHED_WITH_ERROR);
						issueCallback(_jobStatus.getMessage(), err, true, (Vector) _jobStatus.getResults()); // allDone = true
			}
		}	
    }
	
	private void saveCallback(String mesg, boolean err, boolean allDone, Vector resV)	 {
		if (allDone) {
			// On success the result Vector is kept; on error no results are stored.
			if (err == false) 
				_jobStatus.setStatus(JobStatus.JOB_FINISHED_WITH_SUCCESS, mesg, -1, resV);
			else
				_jobStatus.setStatus(JobStatus.JOB_FINISHED_WITH_ERROR, mesg, 0, null);
		} else {
			_jobStatus.setStatus(JobStatus.JOB_IN_PROGRESS, mesg, -1, null);
		}		
	}
	
	/**
	 * cancel also calls this, so a cancelled job leaves no result to replay.
	 */
	public static void clearSavedCallbacks() {
		_jobStatus.reinit();
	}
	
	/********* Cancellable Impln ************************/
	public void cancel() {
		try {
			// The flag is set first, so any exporter callback that arrives during teardown is
			// dropped.
			_cancelled = true;
			clearSavedCallbacks();			
			actionsOnThreadFinish(true);		
		} catch (Exception e) {
		}
	}
	/**
	 * stopserv is false only from onDestroy.
	 */
	private void actionsOnThreadFinish(boolean stopserv) {
		if (_cte != null) {
			_cte.cancel();
			_cte = null;
		}

		setServiceStarted(false);
		
		if (stopserv)
			stopSelf();
			
		// Pairs with acquireAllLocks in actionsBeforeThreadStart.
		releaseAllLocks();
	}

	private void actionsBeforeThreadStart() {
		_cancelled = false;
		// Marking the job as in progress keeps a new registrant from replaying the previous run's
		// result.
		saveCallback("Starting Track Export..", false, false, null); // Clear callbacks from previous run.
		acquireAllLocks();
	}
	/************************** Getters for Fields **************/
	public static JobStatus getJobStatus() {
		return _jobStatus;
	}	
}
