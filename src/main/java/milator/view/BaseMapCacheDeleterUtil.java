/*
 * Runs a confirmed purge of the base-map cache. execute shows ask dialog 2; on yes, it shows
 * non-cancellable progress dialog 3 and runs a BaseMapCacheDeleter on a new thread, with this
 * object as its listener. The deleter's completion callback is reposted to the UI thread, which
 * clears the deleter reference, dismisses dialog 3 and reports the result in info dialog 1.
 * OnActivityPause cancels any deleter still running.
 */
package milator.view;

import android.content.DialogInterface;

import milator.storage.BaseMapCacheDeleter;

class BaseMapCacheDeleterUtil implements BaseMapCacheDeleter.BaseMapCacheDeleterListener {
    private ActivityWithBuiltInDialogs _activity;
    /**
     * Non-null only between deleteCache and the completion handling, which is the window in which
     * a pause can cancel it.
     */
    BaseMapCacheDeleter _bmcd = null;

    BaseMapCacheDeleterUtil(ActivityWithBuiltInDialogs activity) {
        _activity = activity;
    }

    public void OnActivityPause() {
        if (_bmcd != null) {
            _bmcd.cancel();
            _bmcd = null;
        }
    }

    public void execute() {
        deleteCacheWithAsking();
    }

    private void deleteCacheWithAsking() {
        String title = "Delete cache";
        String message = "This will purge all cache. This will **NOT** delete any saved charts. Continue?";
        _activity.prepareAskDialog( title, message, _yesClicked, null);
        _activity.showDialog(2);
    }

    private DialogInterface.OnClickListener _yesClicked = new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, int whichButton) {
            try {
                _activity.dismissDialog(2);
            } catch (Exception ex) {
                // ignore
            }
            deleteCache();
        }
    };

    private void deleteCache() {
        _activity.prepareNonCancellableProgressDialog("Deleting cache.", "Please wait while we purge all cache...");
        // The reference is kept before the thread starts so OnActivityPause can cancel the
        // deletion at any point while it runs.
        _bmcd = new BaseMapCacheDeleter(this);
        _activity.showDialog(3);
        Thread thr = new Thread(_bmcd);
        thr.start();
    }

    @Override
    public void cachedDeleted(final boolean err, final String errMsg) {
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                PostCacheDeletion(err, errMsg);
            }
        });
    }

    public void PostCacheDeletion(boolean err, String errMsg) {
        // Cleared first so a later pause does not try to cancel a deletion that has already
        // finished.
        _bmcd = null;
        try {
            _activity.dismissDialog(3);
        } catch (Exception ex) {
            // ignore
        }
        String title, message;
        if (err) {
            title = "Error deleting cache";
            // With no error text, a generic failure message is shown instead.
            if (errMsg != null) {
                message = "An error occurred when purging cache:" + errMsg;
            } else {
                message = "An error occurred when purging cache.";
            }
        } else {
            title = "Operation successful";
            message = "Cache was successfully purged";
        }
        _activity.prepareInfoDialog(title, message, null);
        _activity.showDialog(1);
    }
}
