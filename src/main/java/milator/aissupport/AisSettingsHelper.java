/*
 * Builds and shows a dialog for the NMEA instrument connection (link type, host, port, AIS
 * target-lost threshold and whether GPS should come over NMEA), checks the entries, and writes any
 * changed values to TrackStorePreferences before notifying the listener. execute() inflates the
 * layout, binds the widget fields and fills them through loadHostAndPortFromSavedPrefs, then shows
 * the dialog. The start button runs verifyArgsAndStartAis(true). That call may stop to show a
 * Yes/No prompt, and the prompt's Yes callback re-runs the same check with false. The widget
 * fields are shared by all these steps and stay null until the view is inflated, so the filling
 * and checking steps can only run after execute().
 */
package milator.aissupport;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Vector;

import milator.storage.TrackStorePreferences;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

public class AisSettingsHelper {
	/**
	 * Host activity that supplies the layout inflater and the managed dialogs (info, ask and
	 * custom-view) used here.
	 */
	private ActivityWithBuiltInDialogs _activity;
	/**
	 * May be null; verifyArgsAndStartAis then finishes without notifying anyone.
	 */
	private AisSettingsHelperListener _listener;
	
	// settings mode
	public final static int SETTINGS_MODE_NONE        = 0;
	/**
	 * In the shown code this mode only relabels the start button to "Save"; the check-and-save
	 * path is the same in both modes.
	 */
	public final static int SAVE_SETTINGS_ONLY_MODE   = 1;
	private int  _mode;


	// UI related
	private Spinner 					_predefinedConnectionSettings = null;
	/**
	 * Widget references bound in setUpAisAndStart from the inflated layout; each execute() rebinds
	 * them to a new view.
	 */
	private Spinner                     _linkTypeField                = null;
	private View 						_hostFieldContainer           = null;
	private EditText                    _hostField                    = null;
	private EditText                    _portField                    = null;
	private EditText                    _targetLostThresholdField     = null;
	private CheckBox                    _useNmeaGpsField              = null;


	/**
	 Callback to confirm with the user that GPS over NMEA should be used
	 instead of the built in GPS receiver.
	 */
	private DialogInterface.OnClickListener _okayToUseNmeaGps = new DialogInterface.OnClickListener() {
		// Yes handler of the NMEA GPS prompt: closes that prompt, then re-runs the check with
		// false so the prompt is not shown again and the save goes ahead.
		public void onClick(DialogInterface dialog, int whichButton) {
			try {
				_activity.removeManagedDialog(2);
			} catch (Exception e) {}
			verifyArgsAndStartAis(false);
		}
	};

	/**
	 * The mode is stored here and only read when the start button is built.
	 */
	public AisSettingsHelper(ActivityWithBuiltInDialogs activity, AisSettingsHelperListener listener, int mode) {
		_activity = activity;
		_listener = listener;
		_mode = mode;
	}

	public AisSettingsHelper(ActivityWithBuiltInDialogs activity, AisSettingsHelperListener listener) {
		this(activity, listener, SETTINGS_MODE_NONE);
	}

	private ActivityWithBuiltInDialogs getActivityWithBuiltInDialogs() {
		return _activity;
	}

	/**
	 * Shows the message in an info dialog with id 1 and no button callback; the setup dialog stays
	 * open so the user can correct the entry.
	 */
	private void giveErrorMessage(String msg) {
		ActivityWithBuiltInDialogs activity = getActivityWithBuiltInDialogs();
		activity.prepareInfoDialog("Error", msg, null);
		activity.showDialog(1);
	}

	/**
	 * When the config is the "last connection settings" entry, link type, host and port come from
	 * saved preferences; otherwise they come from the given config. Threshold and the NMEA GPS box
	 * always come from preferences. Needs every widget field bound first.
	 */
	private void loadHostAndPortFromSavedPrefs(NmeaConnectionConfiguration connectionConfig) {
		boolean useLastSetting = connectionConfig.isLastConnectionSettingsConfiguration();

		ActivityWithBuiltInDialogs activity = getActivityWithBuiltInDialogs();

		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		{
			String suppLinkTypes[] = NmeaConnectionConsts.LINK_TYPE_STRINGS;
			int sz = suppLinkTypes.length;
			ArrayAdapter<String> aa = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, suppLinkTypes);
			aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Installs a new adapter on each call, so choosing another predefined entry resets the
			// spinner before the new selection is applied.
			_linkTypeField.setAdapter(aa);
			int linkToSet = (useLastSetting) ? prefs.getNmeaLinkType() : connectionConfig.getLinkType();
			try {
				// An invalid stored link type falls back to the first entry instead of leaving the
				// spinner unset.
				if (NmeaConnectionConsts.isValidLinkType(linkToSet)) {
					_linkTypeField.setSelection(linkToSet);
				}
				else {
					_linkTypeField.setSelection(0);
				}
			}
			catch (Exception e) {}

			// Selecting a link type shows or hides the host row through LinkTypeClickBody.
			_linkTypeField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					LinkTypeClickBody(position);
				}
				public void onNothingSelected(AdapterView<?>parent) {            	            	  
				}
			});
		}

		String hostname = (useLastSetting) ? prefs.getAisHostName() : connectionConfig.getHostName();
		// A null or empty host both give an empty field.
		if ((hostname != null) && (! hostname.equals(""))) {
			_hostField.setText(hostname);
		}
		else {
			_hostField.setText("");
		}

		int port =   (useLastSetting) ? prefs.getAisPort() : connectionConfig.getPort();
		// A negative port means none is stored and shows as blank; e.g. -1 gives "" while 2000
		// gives "2000".
		if (port < 0) {
			_portField.setText("");
		}
		else {
			String val = "" + port;
			_portField.setText(val);
		}

		double targetLostThreshold = prefs.getAisTargetLostThreshold();
		// String concatenation of a double always shows a decimal part, e.g. 5 is shown as "5.0".
		String str = "" + targetLostThreshold;
		_targetLostThresholdField.setText(str);

		int geolocator = prefs.getGeolocatorType();
		// Only geolocator type 1 ticks the box; any other stored value leaves it unticked.
		if (geolocator == 1) {
			_useNmeaGpsField.setChecked(true);
		}
		else {
			_useNmeaGpsField.setChecked(false);
		}
	}

	private void setUpAisAndStart() {
		ActivityWithBuiltInDialogs activity = getActivityWithBuiltInDialogs();

		View v = activity.getLayoutInflater().inflate(R.layout.ais_setup, null);

		_predefinedConnectionSettings = (Spinner) v.findViewById(R.id.predfinedConnectionSettings);
		{
			String predefSettings[] = NmeaConnectionConfiguration.getPredefinedConfigurationsNames();
			int sz = predefSettings.length;
			ArrayAdapter<String> aa = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, predefSettings);
			aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			_predefinedConnectionSettings.setAdapter(aa);
			// Starts on the last-saved entry, so the form first shows the values held in
			// preferences.
			_predefinedConnectionSettings.setSelection(NmeaConnectionConfiguration.getLastConnectionSettingsIndex());
			_predefinedConnectionSettings.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					PredefinedConnectionSettingsClickBody(position);
				}
				public void onNothingSelected(AdapterView<?>parent) {            	            	  
				}
			});
		}

		_linkTypeField = (Spinner) v.findViewById(R.id.linktype);
		_hostFieldContainer  = v.findViewById(R.id.hostfieldcontainer);
		_hostField           = (EditText) v.findViewById(R.id.hostfield);
		_portField           = (EditText) v.findViewById(R.id.portfield);
		_targetLostThresholdField = (EditText) v.findViewById(R.id.lostthresholdfield);
		_useNmeaGpsField     = (CheckBox) v.findViewById(R.id.usenmeagps);

		// Runs only after all widget fields above are bound, since it writes into them.
		loadHostAndPortFromSavedPrefs(NmeaConnectionConfiguration.getLastConnectionSettingsConfiguration());

		{
			Button b = (Button)v.findViewById(R.id.start_ais);
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Passes true so that newly ticking the NMEA GPS box asks for confirmation
					// before saving.
					verifyArgsAndStartAis(true);
				}
			});
			if (_mode == SAVE_SETTINGS_ONLY_MODE) {
				b.setText("Save");
			}
		}

		{
			Button b = (Button)v.findViewById(R.id.cancel);
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cancelAisAction();
				}
			});
		}

		activity.prepareDialogWithCustomView_1("NMEA Instruments Set Up", v);
		// Dialog id 11 is the one that cancelAisAction and a successful verifyArgsAndStartAis
		// remove.
		activity.showDialog(11);            
	}

	/**
	 * Closes the setup dialog without saving anything; an exception from the removal is ignored.
	 */
	private void cancelAisAction() {
		try {
			ActivityWithBuiltInDialogs activity = getActivityWithBuiltInDialogs();
			activity.removeManagedDialog(11);
		}catch (Exception e) {}            	
	}

	/**
	 * Checks link type, host, port and threshold in that order, and the first failure shows an
	 * error and returns with the dialog still open. Then it may ask for confirmation. After that
	 * it saves only if something differs from the stored preferences, closes the dialog and
	 * notifies the listener.
	 */
	private void verifyArgsAndStartAis(boolean askIfUseNmeaGpsIsChangedToSelected) {
		String hostname = "";
		int   portval = -1;
		int  linktype;
		{
			// The spinner position is used directly as the link type value, so the order of
			// LINK_TYPE_STRINGS must match the link type codes.
			linktype = _linkTypeField.getSelectedItemPosition();
			if (! NmeaConnectionConsts.isValidLinkType(linktype)) {
				giveErrorMessage("Link Type can only be TCP or UDP");
				return;
			}
		}
		// link type 1 (UDP) needs no host
		boolean validateHost = (linktype != 1);

		// validate params
		if (validateHost) {
			hostname = _hostField.getText().toString();
			boolean hostvalid = false;
			if (hostname != null) {
				// Whitespace-only input is rejected, and a valid host is stored in trimmed form.
				hostname = hostname.trim();
				if (! hostname.equals("")) {
					hostvalid = true;
				}
			}
			if (! hostvalid) {
				giveErrorMessage("Please enter a valid hostname e.g. 192.168.0.17");
				return;
			}
		}

		{
			// validate port
			String portname = _portField.getText().toString();
			boolean portvalid = false;
			if (portname != null) {
				portname = portname.trim();
				if (! portname.equals("")) {
					try {
						// The text is trimmed and then parsed as base 10, e.g. " 2000 " gives
						// 2000, while "20a" throws and leads to the error message.
						portval = Integer.parseInt(portname, 10);
						portvalid = true;
					}
					catch (Exception e) {}
				}
			}
			if (! portvalid) {
				giveErrorMessage("Invalid port: Must be an integer value.");
				return;
			}
		}

		// validate Target lost threshold
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		double oldthres = prefs.getAisTargetLostThreshold();
		double targetlostthres = oldthres;
		{
			boolean threshvalid = false;
			String targetlostthreshval = _targetLostThresholdField.getText().toString();
			try {
				// A blank or non-numeric entry makes parseDouble throw, which leads to the error
				// message; "3.5" parses to 3.5.
				targetlostthres = Double.parseDouble(targetlostthreshval.trim());
				threshvalid = true; 
			}
			catch  (Exception e) {}
			if (! threshvalid) {
				giveErrorMessage("Invalid AIS Target lost after threshold. Please enter a valid value.");
				return;
			}
		}

		boolean useNmeaGps = _useNmeaGpsField.isChecked();
		boolean oldValUseNmeaGps = (prefs.getGeolocatorType() == 1);

		// if user selected do use Nmea over GPS, we request a confirmation
		if (askIfUseNmeaGpsIsChangedToSelected && useNmeaGps && (! oldValUseNmeaGps)) {
			String title = "Use GPS over NMEA Instruments";
			String message = "You have selected the option to use GPS over NMEA instruments. App will only use GPS over NMEA. It will not use built in GPS receiver.  Are you sure?";
			_activity.prepareCustomAskDialog(title, message, "Yes", "No", _okayToUseNmeaGps, null);
			_activity.showDialog(2);
			return;
		}

		boolean needToSavePrefs = false;
		{
			int oldport = prefs.getAisPort();
			String oldhost = prefs.getAisHostName();
			int oldLinkType = prefs.getNmeaLinkType();
			// The host takes part in the comparison only when it was checked, so a UDP setup never
			// triggers a save because of the stored host.
			if ((oldLinkType != linktype) || 
					(validateHost && (! hostname.equals(oldhost))) ||
					(oldport != portval) ||
					(oldthres != targetlostthres) ||
					(useNmeaGps != oldValUseNmeaGps) 
					) {
				needToSavePrefs = true;
			}
		}

		if (needToSavePrefs) {
			prefs.setNmeaLinkType(linktype);
			// With UDP the stored host name is left as it was, so switching back to TCP can show
			// it again.
			if (validateHost) {
				prefs.setAisHostName(hostname);
			}
			prefs.setAisPort(portval);
			prefs.setAisTargetLostThreshold(targetlostthres);
			// Ticked maps to geolocator type 1 and unticked to 0, the same mapping used when the
			// box is loaded.
			prefs.setGeolocatorType(useNmeaGps ? 1 : 0);
			// All setters run first and then a single save persists them together.
			prefs.savePreferences();
		}                
		try {
			ActivityWithBuiltInDialogs activity = getActivityWithBuiltInDialogs();
			// Reached only after every check passed, so a failed check always leaves the dialog
			// open.
			activity.removeManagedDialog(11);
		}catch (Exception e) {}            

		if (_listener != null) {
			_listener.nmeaSettingsSavedAndVerified();
		}
	}

	/**
	 * Public entry point; each call inflates a new view and shows the setup dialog.
	 */
	public void execute() {
		setUpAisAndStart();
	}
	
	// Callback implementation - UI    

	// Shows the host field only for link types that need a host
	public void LinkTypeClickBody(int position) {
		int visibility = View.VISIBLE; // safe default
		// Position 0 shows the host row and 1 hides it; any other position keeps the VISIBLE
		// default.
		switch (position) {
		case 0: {
			visibility = View.VISIBLE;    	        	  
		}
		break;

		case 1: {
			visibility = View.GONE;    	        	  
		}
		break;

		}
		// The container is null until setUpAisAndStart binds it.
		if (_hostFieldContainer != null) {
			_hostFieldContainer.setVisibility(visibility);
		}    	  
	}

	// User selected a predefined connection settings
	void PredefinedConnectionSettingsClickBody(int position) {
		// The last-settings index reloads from preferences. Any other position indexes the
		// predefined configurations directly, so that list must line up with the spinner's names,
		// and an out-of-range position does nothing.
		if (position == NmeaConnectionConfiguration.getLastConnectionSettingsIndex()) {
			// user selected the last saved settings among the predefined settings
			NmeaConnectionConfiguration config = NmeaConnectionConfiguration.getLastConnectionSettingsConfiguration();
			loadHostAndPortFromSavedPrefs(config);
		}
		else {
			// get a list of predefined connection configurations
			Vector vec = NmeaConnectionConfiguration.getPredefinedConfigurations();
			if (vec != null) {
				int sz = vec.size();
				if ((position >=0 ) && (position < sz)) {
					NmeaConnectionConfiguration config = (NmeaConnectionConfiguration)vec.elementAt(position);
					loadHostAndPortFromSavedPrefs(config);
				}
			}
		}
	}

	/**
	 * Called once the settings have passed the checks, been saved if they changed, and the dialog
	 * has been closed.
	 */
	public interface AisSettingsHelperListener {

		public void nmeaSettingsSavedAndVerified();    	
	}
}
