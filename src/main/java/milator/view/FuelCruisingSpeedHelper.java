/*
 * Keeps a fuel-consumption field and a cruising-speed field in step with the stored preferences.
 * The constructor reads both values and their units, then writes a unit label and a formatted
 * value into each pair of views. The update methods show the cached values again in a new unit.
 * The getters parse the edited text back into the stored unit. Text is parsed only when it differs
 * from the last text written or accepted, so an untouched field returns the cached value
 * unchanged.
 */
package milator.view;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import milator.storage.TrackStorePreferences;
import milator.util.UnitUtil;

class FuelCruisingSpeedHelper {
	private double _fuelConsumption = -1;
	private double _cruisingSpeed = -1;
	private int _fuelUnit = -1;
	private int _distanceUnit = -1;
	private TextView _fuelText = null;
	private EditText _fuelConsumptionValue = null;
	/**
	 * Text last written to or accepted from the fuel field; parseFuelConsumptionValue compares
	 * against it to tell whether the user edited the field.
	 */
	private String _currFuelText = "";

	private TextView _cruisingSpeedText = null;
	private EditText _cruisingSpeedValue = null;
	private String _currSpeedText = "";
	private Context _context;
	FuelCruisingSpeedHelper(Context context, TextView fuelText, EditText fuelConsumptionValue, TextView cruisingSpeedText, EditText cruisingSpeedValue) {

		_context = context;

		_fuelText = fuelText;
		_fuelConsumptionValue = fuelConsumptionValue;

		_cruisingSpeedText = cruisingSpeedText;
		_cruisingSpeedValue = cruisingSpeedValue;
		setupAllFields();
	}
	
	private void setupAllFields() {

		TrackStorePreferences prefs = TrackStorePreferences.getInstance();

		_fuelConsumption = prefs.getFuelConsumption();
		_cruisingSpeed   = prefs.getCruisingSpeed();

		_fuelUnit        = prefs.getFuelUnit();
		_distanceUnit    = prefs.getMetric();

		setupFuelConsumption(_fuelConsumption, _fuelUnit);
		setupCruisingSpeed(_cruisingSpeed, _distanceUnit);

	}


	private void setupFuelConsumption(double fuelConsumption, int fuelUnit) {
		String str = "Fuel(" + UnitUtil.getFuelConsumptionUnitAsText(fuelUnit) +")";
		_fuelText.setText(str);
		// Resetting the cached text here means a field left as shown will not be parsed again in
		// the new unit.
		_currFuelText = UnitUtil.getFuelVolumeAsText(fuelConsumption, fuelUnit);
		_fuelConsumptionValue.setText(_currFuelText);
	}


	private void setupCruisingSpeed(double cruisingSpeed, int distanceUnit) {
		String str = "Cruising Speed(" + TrackStorePreferences.getSpeedUnitsForMetric(distanceUnit) +")";
		_cruisingSpeedText.setText(str);
		_currSpeedText = TrackStorePreferences.getSpeedAsTextForMetric(cruisingSpeed, distanceUnit);
		_cruisingSpeedValue.setText(_currSpeedText);

	}


	/**
	 * An invalid unit is ignored. A valid one changes only the label and shown text;
	 * _fuelConsumption stays in its stored unit and is formatted again.
	 */
	void updateFuelUnit(int val) {
		if (UnitUtil.isValidFuelUnit(val)) {
			_fuelUnit = val;
			setupFuelConsumption(_fuelConsumption, _fuelUnit);
		}
	}

	void updateDistanceUnit(int val) {
		if (TrackStorePreferences.isValidMetricUnit(val)) {
			_distanceUnit = val;
			setupCruisingSpeed(_cruisingSpeed, _distanceUnit);
		}
	}


	private boolean parseCruisingSpeedValue() {
		String str = _cruisingSpeedValue.getText().toString();
		try {
			// Unchanged text skips parsing, so a round trip through the display format cannot
			// alter the stored speed.
			if (!str.equals(_currSpeedText)) {
				double val = Double.parseDouble(str);
				// Converts the typed number from the current distance unit back into the unit the
				// stored speed is kept in.
				_cruisingSpeed = TrackStorePreferences.getSpeedInMetersPersecForMetric(val, _distanceUnit);
				_currSpeedText = str;
			}
			return true;

		} catch (Exception e) {
			Toast toast = Toast.makeText(_context, "Cruising speed" + str + " is invalid." , Toast.LENGTH_SHORT);
			toast.show();
			return false;
		}
	}


	private boolean parseFuelConsumptionValue() {
		String str = _fuelConsumptionValue.getText().toString();
		try {
			if (!str.equals(_currFuelText)) {
				double val = Double.parseDouble(str);
				// fuel unit 0 is liters; the stored value is in gallons
				if (_fuelUnit == 0) {
					val = UnitUtil.litersToGallon(val);
				}
				_fuelConsumption = val;
				_currFuelText = str;
			}
			return true;

		} catch (Exception e) {
			Toast toast = Toast.makeText(_context, "Fuel Consumption Value" + str + " is invalid." , Toast.LENGTH_SHORT);
			toast.show();
			return false;
		}
	}


	/**
	 * res is a one-element out-array that is written only on success, so callers must check the
	 * return value before reading res[0].
	 */
	boolean getCruisingSpeed(double[] res) {
		boolean retval = parseCruisingSpeedValue();
		if (retval) {
			res[0] = _cruisingSpeed;
		}
		return retval;
	}


	boolean getFuelConsumption(double[] res) {
		boolean retval = parseFuelConsumptionValue();
		if (retval) {
			res[0] = _fuelConsumption;
		}
		return retval;
	}

	/**
	 * Rereads the preferences, discarding any unsaved edits and any unit chosen through the update
	 * methods.
	 */
	void reinit() {
		setupAllFields();
	}


}
