/*
 * Owns the live ConfigurableParams for the app. The shared instance starts from defaults with
 * localized dialog texts, then overlays any string saved in the file that TrackStorePreferences
 * names. refreshParams starts a network fetch, and a successful result replaces the params and is
 * saved with toString(false). The accessors read straight from the current params object, so
 * callers see a replacement at once.
 */
package milator.appirater;

import android.app.Activity;
import android.content.Context;

import milator.storage.TrackStorePreferences;
import milator.util.FileUtil;

public class RatingParamsDb {

	private static RatingParamsDb _singleton = null;
	private RefreshRatingParamsOverNetwork _refreshObj = null;
	private ConfigurableParams _params;

	/**
	 * The context is used only on the first call, when the instance is built.
	 */
	public static RatingParamsDb getInstance(Context context) {
		if (_singleton == null) {
			_singleton = new RatingParamsDb(context);
		}
		return _singleton;
	}

	/**
	 * The order matters: localized texts are set first, so that saved tags in the file can still
	 * override them.
	 */
	RatingParamsDb(Context context) {
		_params = new ConfigurableParams();
		_params.setLocaleSpecificAlertDialogMessages(context);
		loadFromFile();
	}

	private void loadFromFile() {

		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		String fileUrl = prefs.getRatingParamsDbFileUrl();
		String xmlString = FileUtil.readStringFromFile(fileUrl);
		// _params will be kept unchanged if we are not able to read-valid
		// file-contents.
		if (xmlString != null)
			_params.parseFromString(xmlString);
	}

	/**
	 * Swaps in newParams as a whole rather than merging, so its texts are whatever it was built
	 * with. The string is built before the swap, so if toString throws, the old params stay in
	 * place. If the write fails, memory is updated but the file keeps its old contents.
	 */
	void updateRatingParamsDb(ConfigurableParams newParams) {
		try {
			String str = newParams.toString(false);
			_params = newParams;
			TrackStorePreferences prefs = TrackStorePreferences.getInstance();
			String fileUrl = prefs.getRatingParamsDbFileUrl();
			FileUtil.writeStringToFile(fileUrl, str);
		} catch (Exception exc) {
			// Errors while saving are ignored.
		}
	}

	int SIG_EVENTS_UNTIL_PROMPT() {
		return _params._sigEventsTillPrompt;
	}

	int MINIMUM_NUMBER_OF_DOWNLOADED_MAPS() {
		return _params._minimumNumDownloads;
	}

	int DAYS_UNTIL_PROMPT() {
		return _params._daysTillPrompt;
	}

	int USES_UNTIL_PROMPT() {
		return _params._numTimesMapAppearsBeforePrompt;
	}

	int TIME_BEFORE_REMINDING() {
		return _params._daysBeforeReminding;
	}

	int MAX_NUM_REMINDERS() {
		return _params._maxNumReminders;
	}

	String APPIRATER_MESSAGE_TITLE() {
		return _params._alertTitle;
	}

	String APPIRATER_MESSAGE() {
		return _params._alertMessage;
	}

	String APPIRATER_RATE_BUTTON() {
		return _params._rateButtonText;
	}

	String APPIRATER_RATE_LATER() {
		return _params._rateCancelButtonText;
	}

	boolean IS_PERMANENT_RATE_BUTTON_ALLOWED() {
		return _params._okayToShowPermanentRateButton;
	}

	@Override
	public String toString() {
		// Dumps every field, not only those that differ from the defaults.
		String retval = _params.toString(true);
		if (retval == null)
			retval = "";
		return retval;
	}

	/**
	 * Cancels any earlier fetch first, so that at most the latest request can still apply its
	 * result.
	 */
	public void refreshParams(Activity callingActivity) {
		if (_refreshObj != null)
			_refreshObj.cancel();
		_refreshObj = new RefreshRatingParamsOverNetwork(callingActivity);
		_refreshObj.refresh();
	}
}
