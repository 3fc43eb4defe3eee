/*
 * Fetches new rating params from a server URL that RestUrls builds from the RaterStats pairs. The
 * fetch runs on a background thread through AsynchronousHttpUrlGetter, which reports back through
 * setUrlText. A result that parses is passed to the activity's UI thread and applied to
 * RatingParamsDb there, unless cancel has run by then. Errors are only logged.
 */
package milator.appirater;

import android.app.Activity;

import java.util.Vector;

import milator.network.AsynchronousHttpUrlGetter;
import milator.network.HttpUrlTextReceiver;
import milator.storage.RestUrls;
import milator.util.Cancellable;
import milator.util.Dbg;

class RefreshRatingParamsOverNetwork implements HttpUrlTextReceiver, Cancellable {

	private Activity _activity;
	private AsynchronousHttpUrlGetter _ahug;
	private boolean _cancelled;

	RefreshRatingParamsOverNetwork(Activity callingActivity) {
		_activity = callingActivity;
		_ahug = null;
		_cancelled = false;
	}

	/**
	 * Parsing runs on the callback's thread; on a failed parse nothing is posted and the stored
	 * params stay as they were.
	 */
	public void setUrlText(Object userData, String url, String text,
			boolean errFlag, String errMsg) {
		if (errFlag) {
			Dbg.println("mbgl:"
					+ ("RatingParamsDb Refresh error" + (errMsg == null ? "" : errMsg)));
		} else {
			final ConfigurableParams params = new ConfigurableParams();
			boolean succ = params.parseFromString(text);
			if (succ) {
				_activity.runOnUiThread(new Runnable() {
					public void run() {
						UpdateRatingParamsDb(params);
					}
				});
			}
		}
	}

	public void allUrlsFetched() {
	}

	public void unforeSeenException(String err) {
	}
	
	/**
	 * The cancelled flag is checked on the UI thread when the update is applied, so a fetch
	 * cancelled after parsing still has no effect.
	 */
	void UpdateRatingParamsDb(final ConfigurableParams params) {
		if (params == null || getCancelled())
			return;
		RatingParamsDb rdb = RatingParamsDb.getInstance(_activity);
		rdb.updateRatingParamsDb(params);
	}

	/**
	 * The flag is set before the getter is stopped, so a result already posted to the UI thread is
	 * dropped as well.
	 */
	public void cancel() {
		_cancelled = true;
		if (_ahug != null) {
			try {
				_ahug.cancel();
				_ahug = null;
			} catch (Exception ign) {
			}
		}
	}

	private boolean getCancelled() {
		return _cancelled;
	}

	private void fetchOverNetwork() {
		try {
			RestUrls rurls = RestUrls.getInstance();
			// This may be null if RaterStats was never created; it is passed on as is.
			Vector otherparams = RaterStats.getPreCreatedKeyValueArray();
			String url = rurls.getRatingParamsHttpUrl(otherparams);
			_ahug = new AsynchronousHttpUrlGetter(this);
			_ahug.addUrl(null, url);
			Thread thr = new Thread(_ahug);
			thr.start();
		} catch (Exception ign) {
			Dbg.println("mbgl:" + ign.toString());
		}
	}

	public void refresh() {
		fetchOverNetwork();
	}
}
