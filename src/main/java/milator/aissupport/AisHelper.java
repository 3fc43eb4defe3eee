/*
 * Turns AIS display on and off for the track list screen by coordinating an instruments overlay
 * and an NMEA controller, both built once in the constructor from the navigator and its context.
 * Starting is indirect: a settings helper is executed with this object as its listener, and both
 * parts are started only from the nmeaSettingsSavedAndVerified callback. Pause and resume are
 * passed on to each part.
 */
package milator.aissupport;

import milator.mbglintf.TrackListScreenNavigator;
import milator.view.ActivityWithBuiltInDialogs;

public class AisHelper implements AisSettingsHelper.AisSettingsHelperListener {

	private TrackListScreenNavigator _navigator;
	private NmeaInstrumentsUI _aisOverlay;
	private NmeaController _nmeaController;

	public AisHelper(TrackListScreenNavigator navigator) {
		_navigator = navigator;
		_nmeaController = new NmeaController(_navigator.getContext());
		_aisOverlay = new NmeaInstrumentsUI(_navigator, _nmeaController);
	}

	public void toggleAis() {
		 // The on/off state comes from the service's static flag, not from any field here, so
		 // stopping follows whatever that flag reports.
		 boolean ison = NmeaInstrumentsService.getNmeaInstrumentsOn();
		 if (ison) {
			 _aisOverlay.stopAis();
			 _nmeaController.stopAis();
		 } else {
			 setUpAisAndStart();
		 }
	}
	
	public void OnActivityPause() {
		if (_aisOverlay != null) {
			_aisOverlay.OnAisActivityPause();
		}
		if (_nmeaController != null) {
			_nmeaController.OnActivityPause();
		}
	}
	
	public void OnActivityResume() {
		if (_aisOverlay != null) {
			_aisOverlay.OnAisActivityResume();
		}
		if (_nmeaController != null) {
			_nmeaController.OnActivityResume();
		}
	}

	@Override
	public void nmeaSettingsSavedAndVerified() {
		if (_aisOverlay != null) {
			_aisOverlay.startAis();
		}
		if (_nmeaController != null) {
			_nmeaController.startAis();
		}
		
	}

	private ActivityWithBuiltInDialogs getActivityWithBuiltInDialogs() {
		// The cast throws ClassCastException unless the navigator's context is an
		// ActivityWithBuiltInDialogs.
		ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs) _navigator.getContext();
		return activity;
	}
	
	private void setUpAisAndStart() {
		ActivityWithBuiltInDialogs activity = getActivityWithBuiltInDialogs();
		AisSettingsHelper aissh = new AisSettingsHelper(activity, this);
		aissh.execute();
	}	
}
