/*
 * Android service that downloads a queue of maps one after another on background threads and
 * relays progress to an optional registered receiver. downloadMap starts a job unless one is
 * running, can run a licence check first, then startDownloads and downloadNextMap run one
 * MapDownloader at a time; each allFilesDownloaded callback starts the next map until the queue is
 * empty. Each callback is also stored in a static JobStatus, so a client that binds later can read
 * the latest state. actionsOnThreadFinish ends a job on success, error or cancel, releasing locks
 * and, except when called from onDestroy, stopping the service.
 */
package milator.network;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class MapDownloadService extends ServiceCommon implements MapDownloaderRunner,
	milator.util.Cancellable, com.android.vending.licensing.LicensingHelperListener
{
    /**
     * Static so callers can see through getServiceStarted whether the service is active without
     * binding; it is set on create and cleared by each finish.
     */
    private static boolean _serviceStarted = false;
    /**
     * Static, so the latest status outlives any one service instance for as long as the process
     * runs.
     */
    private static milator.util.JobStatus _jobStatus = new milator.util.JobStatus();
    private final IBinder mBinder = new LocalBinder();
    private MapDownloader _mdr = null;
    private com.android.vending.licensing.LicensingHelper _licensingHelper = null;
    private MapDownloaderRunner _receiver = null;
    /**
     * Guards _receiver between registerReceiver and issueCallback, so swapping the receiver cannot
     * overlap a callback in progress.
     */
    private Object _lock = new Object();
    private boolean _cancelled = false;
    private java.util.Vector _mapsToDownloadV;
    private java.util.Enumeration _downloadIter;

    @Override
    public void onCreate() {
       super.onCreate();
       MapDownloadService.setServiceStarted(true);
    }

    @Override
    public void onDestroy() {
         // Passes false, so no stopSelf call is made while the service is already being destroyed.
         actionsOnThreadFinish(false);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        public MapDownloadService getService() {
             return MapDownloadService.this;
         }
    }

    public static boolean getServiceStarted() {
        return _serviceStarted;
    }

    private static void setServiceStarted(boolean b) {
        _serviceStarted = b;
    }

    /**
     * Ignored while a downloader is active; the vector holds Pair entries of map key and view
     * name, consumed in order.
     */
    public void downloadMap(java.util.Vector mapsToDownloadV) {
        if (_mdr != null) {
            // Do nothing. Another map download is in progress.
        } else {
            actionsBeforeThreadStart();
            _mapsToDownloadV = mapsToDownloadV;
            boolean checkMarket = milator.storage.AppType.getNeedsMarketCheck();

            if (!checkMarket) {
                downloadMapBody();
            } else {
                _licensingHelper = new com.android.vending.licensing.LicensingHelper(
                        this, milator.storage.AppType.getPackageNameForLicensing(), this);

                // The result arrives later in licenseCheckResult, which starts the downloads only
                // if the purchase is allowed.
                _licensingHelper.startCheck();
            }
        }
    }

    /**
     * Releases the helper first in every case; a refused licence and a check error both end the
     * job through errorUpdate.
     */
    public void licenseCheckResult(boolean allow, boolean err, String mesg)
    {
        cleanupLicensingHelper();
        if (!err) {
             if (allow) {
                 downloadMapBody();
             } else {
                  milator.storage.RestUrls rurls = milator.storage.RestUrls.getInstance();
                  String supportEmail = rurls.getSupportEmail();
                  String errMsg = "Please ensure that you have network connectivity and the app is indeed purchased from market." +
                     " Google's servers indicate that app is not purchased from market. " +
                     "If this is not correct, please contact us at " + supportEmail + ".";
                 errorUpdate(errMsg, ERROR_REASON_GENERIC);
             }
        } else {
             errorUpdate(mesg, ERROR_REASON_GENERIC);
        }
    }

    private void cleanupLicensingHelper() {
        if (_licensingHelper != null) {
             _licensingHelper.cleanup();
             _licensingHelper = null;
        }
    }

    private void downloadOneMap(String mapKey, String viewName) {
        _mdr = new MapDownloader(this, mapKey, viewName, this);
        Thread thr = new Thread(_mdr);
        thr.start();
    }

    private boolean hasMoreMapsLeft() {
        return ((_downloadIter != null) && _downloadIter.hasMoreElements());
    }
    /**
     * A null queue finishes the job at once and stops the service.
     */
    public void startDownloads() {
        if (_mapsToDownloadV != null) {
            _downloadIter = _mapsToDownloadV.elements();
            downloadNextMap();
        } else {
            actionsOnThreadFinish(true);
        }
    }

    /**
     * Takes one pair and starts its downloader; if cancelled, the pair is consumed but no
     * downloader starts.
     */
    private void downloadNextMap() {
        if (_downloadIter != null) {
            if (_downloadIter.hasMoreElements()) {
                milator.util.Pair pair = (milator.util.Pair)_downloadIter.nextElement();
                String mapKey = (String)pair.first;
                String viewName = (String)pair.second;
                if (!getCancelled()) {
                    downloadOneMap(mapKey, viewName);
                }
            }
        }
    }

    private void downloadMapBody() {
        startDownloads();
    }

    public void statusUpdate(String update) {
        issueCallback(update, false, false, NOT_AN_ERROR);
    }

    public void onCancelDone() {

    }
    /**
     * An error from any map ends the whole job, so the remaining maps are not attempted.
     */
    public void errorUpdate(String errMsg, int reason) {
        issueCallback(errMsg, true, false, reason);
        actionsOnThreadFinish(true);
    }
    /**
     * With maps left, sends an in-progress update and starts the next map; after the last one it
     * sends the final allDone message. E.g. with two queued maps, the first call starts map two
     * and the second call finishes the job.
     */
    public void allFilesDownloaded(String mesg) {
        if (hasMoreMapsLeft()) {
            String update = "Download finished for current map.";
            issueCallback(update, false, false, NOT_AN_ERROR);
            downloadNextMap();
        } else {
            issueCallback(mesg, false, true, NOT_AN_ERROR);
            actionsOnThreadFinish(true);
        }
    }

    /**
     * Does nothing once cancelled. The status is saved before it is forwarded, and receiver
     * exceptions are swallowed so a failing client cannot break the download chain.
     */
    private void issueCallback(String mesg, boolean err, boolean allDone, int reason) {
        if (!_cancelled) {
            saveCallback(mesg, err, allDone, reason);
            synchronized (_lock) {
                if (_receiver != null) {
                    try {
                       if (allDone) {
                           _receiver.allFilesDownloaded(mesg);
                       } else if (err) {
                            _receiver.errorUpdate(mesg, reason);
                       } else {
                            _receiver.statusUpdate(mesg);
                       }
                    } catch (Exception e) {
                        ;
                    }
                }
            }
        }
    }

    public void registerReceiver(MapDownloaderRunner receiver) {
        synchronized (_lock) {
            _receiver = receiver;
        }
    }

    // Job states: 2 finished, 3 error, 1 ongoing.
    private void saveCallback(String mesg, boolean err, boolean allDone, int reason) {
        // allDone is tested before err, in the same order as issueCallback.
        if (allDone) {
            _jobStatus.setStatus(milator.util.JobStatus.JOB_FINISHED_WITH_SUCCESS, mesg, reason);
        } else if (err) {
            _jobStatus.setStatus(milator.util.JobStatus.JOB_FINISHED_WITH_ERROR, mesg, reason);
        } else {
            _jobStatus.setStatus(milator.util.JobStatus.JOB_IN_PROGRESS, mesg, reason);
        }
    }

    public static void clearSavedCallbacks() {
        _jobStatus.reinit();
    }

    /**
     * Clears the saved status so later readers see it reinitialised, then finishes the job, which
     * cancels the running downloader and stops the service.
     */
    public void cancel() {
        try {
            _cancelled = true;
            MapDownloadService.clearSavedCallbacks();
            actionsOnThreadFinish(true);
        } catch (Exception e) {
            ;
        }
    }

    private boolean getCancelled() {
        return _cancelled;
    }

    public void actionsOnThreadFinish(boolean stopserv ) {
        // The downloader is cancelled only after a cancel request; otherwise it is just dropped,
        // and clearing _mdr lets downloadMap accept a new job.
        if (_mdr != null) {
            if (_cancelled) {
                _mdr.cancel();
            }
            _mdr = null;
        }
        cleanupLicensingHelper();
        MapDownloadService.setServiceStarted(false);
        if (stopserv) {
            stopSelf();
        }
        releaseAllLocks();
    }
    /**
     * Resets the cancel flag so an earlier cancel does not block this job, and records the
     * starting status before any work begins.
     */
    private void actionsBeforeThreadStart() {
        _cancelled = false;
        String msg = "Starting Download";
        saveCallback(msg, false, false, NOT_AN_ERROR);
        acquireAllLocks();
    }

    public static milator.util.JobStatus getJobStatus() {
       return _jobStatus;
    }

}
