/*
 * Ties an EditText and a unit spinner into one length field whose value is kept in metres.
 * setupControl fills the spinner with the preference's depth units, selects the preferred one and
 * shows the starting value in it. When the unit changes, any edited text is first parsed in the
 * old unit and then redisplayed in the new unit. getValueInMetres parses the current text in the
 * selected unit and throws IOException when it cannot.
 */
package milator.mbglintf;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.IOException;
import java.util.Locale;

import milator.storage.TrackStorePreferences;
import milator.util.UnitUtil;

public class LengthEntryViewBuilder {
    private Context _context;
    private EditText _editText;
    private Spinner _unitField;
    /**
     * Holds the last good value in metres. Failed parses leave it unchanged.
     */
    private double _valueInMetres;
    /**
     * Records the unit the text in _editText is written in. It can differ briefly from the
     * spinner's selection while a change is being handled.
     */
    private int _unitPosition = -1;
    /**
     * Holds the last text this class wrote. The text is only reparsed when it differs, so rounded
     * display text such as a two-decimal fathom value does not shift the stored metres on each
     * unit switch.
     */
    private String _shownText = "";

    public LengthEntryViewBuilder(Context context, EditText editText, Spinner unitField, double initialValueInMetres) {
        _context = context;
        _editText = editText;
        _unitField = unitField;
        _valueInMetres = initialValueInMetres;
        setupControl();
    }

    private void setupControl() {
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        String[] choices = prefs.getSupportedDepthUnits();
        ArrayAdapter<String> unitAdapter = new ArrayAdapter<String>(_context,
                android.R.layout.simple_spinner_item, choices);
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _unitField.setAdapter(unitAdapter);

        int depthUnit = prefs.getDepthUnit();
        try {
            // Exceptions from an out-of-range stored unit are swallowed, leaving the spinner's
            // default selection.
            _unitField.setSelection(depthUnit);
        } catch (Exception e) {
            // ignore
        }
        // The actual selection is read back, so _unitPosition matches what is shown even if
        // setSelection failed.
        _unitPosition = _unitField.getSelectedItemPosition();
        _unitField.setOnItemSelectedListener(_depthUnitSelectionChanged);

        String depthInCurrentUnit = prefs.getDepth(_valueInMetres); // returns depth in the preferences pref unit
        _editText.setText(depthInCurrentUnit);
        _shownText = depthInCurrentUnit;
    }

    /**
     * Reads newly typed text in the previous unit (keeping the stored metre value if the text is
     * unchanged or does not parse) and redisplays the value in the newly chosen unit.
     */
    private void updateDepthOffsetToSelectedUnit(int position) {
        // Parse failures are swallowed here, so invalid text is replaced by the last good value
        // shown in the new unit.
        if (!_editText.getText().toString().equals(_shownText)) {
            try {
                evalValueInMetres(_unitPosition);
            } catch (IOException e) {
                // ignore
            }
        }
        // This is updated before formatting so that later parses read the new text in the new
        // unit.
        _unitPosition = position;
        String str = "";
        // Positions outside 0 to 2 leave str empty, which clears the field.
        switch (position) {
            case 0:  // Feet
            {
                double distInMetres = _valueInMetres;
                double valueInUnit = UnitUtil.metresToFeet(distInMetres);
                // Feet use Double's default string form at full precision, whereas metres and
                // fathoms are rounded to two decimals.
                str = "" + valueInUnit;
                break;
            }
            case 1: // metres
            {
                double distInMetres = _valueInMetres;
                // Locale.US keeps '.' as the decimal separator, so Double.parseDouble can read the
                // text back.
                str = String.format(Locale.US, "%.2f", distInMetres);
                break;
            }
            case 2: // Fathom
            {
                double distInMetres = _valueInMetres;
                double val = UnitUtil.metresToFathom(distInMetres);
                str = String.format(Locale.US, "%.2f", val);
                break;
            }
        }
        _editText.setText(str);
        _shownText = str;
    }
    private AdapterView.OnItemSelectedListener _depthUnitSelectionChanged = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {
            updateDepthOffsetToSelectedUnit(pos);
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    };

    private double evalValueInMetres() throws IOException
    {
        return evalValueInMetres(_unitField.getSelectedItemPosition());
    }

    /** The text read in the unit at position selection; see evalValueInMetres(). */
    private double evalValueInMetres(int selection) throws IOException
    {
        // This is set before parsing so the error message can quote the text that failed.
        String parsedstrval = "";
        try {
            String str = _editText.getText().toString();
            if (str != null){
                parsedstrval = str;
            }
            // Any exception, such as NumberFormatException for "abc", becomes IOException("Invalid
            // depth value:abc"), and _valueInMetres keeps its old value.
            double val =  Double.parseDouble(str);
            switch(selection) {
                case 0:  // Feet
                    _valueInMetres = UnitUtil.feetToMetres(val);
                    break;
                case 1: // metres
                    _valueInMetres = val;
                    break;
                case 2: // Fathom
                    _valueInMetres = UnitUtil.fathomToMetres(val);
                    break;
                // Unknown positions are treated as metres.
                default:
                    _valueInMetres = val;
                    break;
            }
        } catch (Exception e) {
            throw new IOException("Invalid depth value:" + parsedstrval);
        }
        return _valueInMetres;
    }
    /**
     * Besides returning the value, this also stores it as the new _valueInMetres.
     */
    public double getValueInMetres() throws IOException{
        return evalValueInMetres();
    }
}
