/*
 * Builds and runs an options screen. The constructor inflates the layout, fills each spinner, text
 * field and checkbox from the TrackStorePreferences singleton, and wires the listeners. buildView
 * takes a snapshot of the settings that affect the map. On Save, a newly chosen network background
 * map may first be verified asynchronously; then every field is validated, written back to
 * preferences and persisted, and the snapshot is compared with the new preferences to decide
 * whether to restart the map or toggle map layers. Callers register OptionsClickListener callbacks
 * to learn whether Save succeeded, or to react to Cancel.
 */
package milator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

import milator.aissupport.AisSettingsHelper;
import milator.backgroundmaps.BaseMapSources;
import milator.backgroundmaps.RefreshBaseMapSources;
import milator.backgroundmaps.VerifyNetworkBaseMap;
import milator.mbglintf.LengthEntryViewBuilder;
import milator.storage.AppType;
import milator.storage.DeviceContext;
import milator.storage.RestUrls;
import milator.storage.TrackStorePreferences;
import milator.util.FileUtil;
import milator.util.Triplet;
import milator.util.UnitUtil;
import milator.util.UrlUtil;

public class OptionsViewBuilder implements RouteDbOperationUtil.RouteDbOperationUtilClient,
		RefreshBaseMapSources.RefreshBaseMapSourcesListener, VerifyNetworkBaseMap.VerifyNetworkBaseMapListener {
	/**
	 * Spinner positions of the two export targets. They must match the order of exportTypes built
	 * in initInidiviualViews: 0 is "Via Email" and 1 is "SDCard".
	 */
	private static short EXPORT_TO_WEBSITE_INDEX = 0;
	private static short EXPORT_TO_FILE_INDEX = 1;

	/**
	 * Inclusive bounds checked by validateOptions for the interval field; for example 6 is
	 * accepted, while 0 and 7 are rejected.
	 */
	private static short MIN_INTERVAL = 1;
	private static short MAX_INTERVAL = 6;

	private LinearLayout _mainPanel;
	private Spinner _metricTypeField;
	private Spinner _skierTypeField;
	private EditText _emailField;
	private Spinner _coordinateTypeField;
	private Spinner _availableBackgroundMaps = null;
	/**
	 * Holds the Triplet entries behind the background map spinner, in the same order, so a spinner
	 * position indexes straight into it. first is used as the source key and second as the shown
	 * name.
	 */
	private Vector _availableBackgroundMapsV = null;
	private EditText _weightField;
	private EditText _intervalField;
	private Spinner _exportToField;
	private CheckBox _showVerticalField;
	private CheckBox _enableDigitalZoom;
	private CheckBox _enableVoicePrompts;
	private CheckBox _showLatLon;
	private CheckBox _courseUpDisabled;
	private CheckBox _backLitOnOkField;
	private CheckBox _bearingToCenterField;
	private CheckBox _disableRealtimeTrackOverlayField;
	private CheckBox _enableDebugOptsField;
	private EditText _domainField = null;
	
	private CheckBox _disableEdgeTextField;
	private CheckBox _enableBackgroundMapField;

	/**
	 * validateOptions fills these from the fields and saveActionBody writes them to preferences.
	 * Until a validation passes they still hold the values loaded at construction.
	 */
	private boolean _exportToFile;
	private int _setCoordinateType;
	private String _email;
	private short _interval;
	private double _setWeight;
	private int _setMetric;
	/**
	 * Stays -1 until a background map is selected by setUpAvailableBackgroundMapsSpinner or
	 * setBackgroundMapSelection, or accepted by validateOptions.
	 */
	private int _setBackgroundMapIndex = -1;
	/**
	 * Counts of spinner entries, kept so validateOptions can range-check the selected positions.
	 */
	private int _numMetricTypes;
	private int _numRacerTypes;
	private int _setRacerType;

	private EditText _scrollSensitvityField;
	private int _setScrollSensitvity;

	private Context _context;
	private OptionsClickListener _userSaveClick;
	private OptionsClickListener _userCancelClick;
	
	
	private Spinner _unitFieldForDepthOffset;
	private EditText _editTextDepthOffset;
	/**
	 * Holds the last successfully parsed depth offset, in metres.
	 */
	private double _currDepthOffsetInMetres;
	/**
	 * The unit the depth offset text is currently written in. It is the previous unit when the
	 * spinner's change listener runs, so edited text is parsed in the right unit.
	 */
	private int _depthOffsetUnitPosition = -1;
	/**
	 * The exact text last written to the depth offset field, used to tell whether the user has
	 * edited it since.
	 */
	private String _shownDepthOffset = "";

	/**
	 * Routes unit changes to updateDepthOffsetToSelectedUnit so the text is rewritten in the newly
	 * picked unit.
	 */
	private AdapterView.OnItemSelectedListener _depthOffsetUnitSelectionChanged = new AdapterView.OnItemSelectedListener(){

		@Override
		public void onItemSelected(AdapterView parent, View view, int position, long id) {
			updateDepthOffsetToSelectedUnit(position);
		}

		@Override
		public void onNothingSelected(AdapterView p) {
		}
	};
	
	/**
	 * Reads a newly typed offset in the previous unit (keeping the last parsed offset if the text is
	 * unchanged or does not parse) and shows it in the unit just picked; the switch order must
	 * match the unit list from getSupportedDepthUnits. Feet is shown unrounded, metres and fathoms
	 * to two decimals, e.g. 1.5 m shows as "1.50".
	 */
	private void updateDepthOffsetToSelectedUnit(int position)
	{
		String str = "";
		
		double distInMetres = _currDepthOffsetInMetres;
		// Only edited text is re-parsed. This avoids rounding drift: after 1.234 m is shown as
		// "1.23", another unit switch converts the stored 1.234 and not 1.23. The if governs the
		// whole try statement.
		if (!_editTextDepthOffset.getText().toString().equals(_shownDepthOffset))
		try
		{
			// The text is parsed in the old unit because it is still written in it. On failure the
			// old offset is kept, and the invalid text is overwritten below with the converted old
			// value.
			distInMetres = evalDepthOffsetInMetres(_depthOffsetUnitPosition);
		}
		catch(IOException e){
		}
		// Recorded before the text changes, so the next edit is read in the new unit.
		_depthOffsetUnitPosition = position;
		double valueInUnit;
		// 0 = feet, 1 = metres, 2 = fathoms
		switch(position)
		{	
		case 0:
			valueInUnit = UnitUtil.metresToFeet(distInMetres);
			str = ""+valueInUnit;
			break;
		case 1:
			str = String.format(Locale.US, "%.2f", distInMetres);
			break;
		case 2:
			valueInUnit = UnitUtil.metresToFathom(distInMetres);
			str = String.format(Locale.US, "%.2f", valueInUnit);
			break;
		}
		// For a position outside 0 to 2, str stays empty and the field is cleared.
		_editTextDepthOffset.setText(str);		
		_shownDepthOffset = str;
	}
	
	/**
	 * Reads the text in the unit the spinner shows now and, as a side effect, stores the result in
	 * _currDepthOffsetInMetres.
	 */
	private double evalDepthOffsetInMetres() throws IOException
	{
		return evalDepthOffsetInMetres(_unitFieldForDepthOffset.getSelectedItemPosition());
	}

	/** As evalDepthOffsetInMetres(), with the text read in the unit at position selection. */
	private double evalDepthOffsetInMetres(int selection) throws IOException
	{
		// Any parse failure, including empty text, becomes IOException "Invalid depth offset.", so
		// callers handle one error type. For example, "3" with selection 2 stores
		// fathomToMetres(3).
		try
		{
			double val;
			String str = _editTextDepthOffset.getText().toString();
			val = Double.parseDouble(str);

			switch(selection)
			{
				case 0:
					_currDepthOffsetInMetres = UnitUtil.feetToMetres(val);
					break;
				case 1:
					_currDepthOffsetInMetres = val;
					break;
				case 2:
					_currDepthOffsetInMetres = UnitUtil.fathomToMetres(val);
					break;
				default:
					_currDepthOffsetInMetres = val; // treated as metres
			}
			return _currDepthOffsetInMetres;
		}
		catch(Exception e)
		{
			throw new IOException("Invalid depth offset.");
		}
	}
	
	/**
	 * The unit position is recorded before the listener is attached, so the first callback treats
	 * the current unit as the previous one.
	 */
	private void setUpDepthOffsetField()
	{
		
		_unitFieldForDepthOffset = (Spinner)_mainPanel.findViewById(R.id.unit_for_depth_offset);
		String[] choices = _prefs.getSupportedDepthUnits();
		ArrayAdapter<String> unitAdapter	= new ArrayAdapter<String>(_context, android.R.layout.simple_spinner_item, choices);
		unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_unitFieldForDepthOffset.setAdapter(unitAdapter);
		int depthUnit = _prefs.getDepthUnit();
		// Any setSelection failure is ignored; the next step then records whatever position the
		// spinner holds.
		try {
		 _unitFieldForDepthOffset.setSelection(depthUnit);
		 }
		 catch(Exception e){	
		 }
		_depthOffsetUnitPosition = _unitFieldForDepthOffset.getSelectedItemPosition();
		_unitFieldForDepthOffset.setOnItemSelectedListener(_depthOffsetUnitSelectionChanged);
		
		
		_editTextDepthOffset = (EditText) _mainPanel.findViewById(R.id.depth_offset);
		// The stored offset is in metres. getDepth formats it in the preferred depth unit, which
		// matches the spinner selection made above. The exact text is remembered so an unedited
		// field is not re-parsed.
		double depthOffset = _prefs.getDepthOffset();
		_currDepthOffsetInMetres = depthOffset;
		String depthOffsetInCurrentUnit = _prefs.getDepth(depthOffset);
		_editTextDepthOffset.setText(depthOffsetInCurrentUnit);
		_shownDepthOffset = depthOffsetInCurrentUnit;
	}

	/**
	 * Preferences singleton, read when filling the form and written on save.
	 */
	TrackStorePreferences _prefs;

	/**
	 * The whole form is built here. The save and cancel callbacks stay null until set, so an
	 * earlier Save still stores the preferences but notifies no one.
	 */
	public OptionsViewBuilder(Context context) {
		
		_prefs = TrackStorePreferences.getInstance();
					
		_context = context;
		
		initInidiviualViews();
	
		_userSaveClick = null;
		_userCancelClick = null;
	}
	
	private void initInidiviualViews()
	{
		LayoutInflater layoutInflater;
		layoutInflater = (LayoutInflater) _context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_mainPanel = (LinearLayout) layoutInflater.inflate(R.layout.options_view, null);
		
		// When debug options are allowed, a domain field is added to the container. Otherwise
		// _domainField stays null and saveActionBody skips it.
		if(FileUtil.ALLOW_DEBUG_OPTIONS)
		{
			LinearLayout debugView;			
			debugView = (LinearLayout) layoutInflater.inflate(R.layout.debug_opt_views, null);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
			debugView.setLayoutParams(layoutParams);
			_domainField = (EditText)debugView.findViewById(R.id.domain);
			LinearLayout mainLayout = (LinearLayout)_mainPanel.findViewById(R.id.allViewsContainer);
			mainLayout.addView(debugView);
		}

		_metricTypeField = (Spinner) _mainPanel.findViewById(R.id.metric);
		String[] suppMetrics = _prefs.getSupportedMetrics();
		_numMetricTypes = suppMetrics.length;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(_context,
				android.R.layout.simple_spinner_item, suppMetrics);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_metricTypeField.setAdapter(adapter);

		_setMetric = _prefs.getMetric();
		try {
			_metricTypeField.setSelection(_setMetric);
		} catch (Exception e) {
		}
		_metricTypeField.setOnItemSelectedListener(_metricFieldSelectionChanged);

		_weightField = (EditText) _mainPanel.findViewById(R.id.weight);
		_setWeight = _prefs.getWeight();
		String wt = "" + _setWeight;
		_weightField.setText(wt);
		// The skier-type spinner is filled with the depth units, and its bound comes from
		// getNumDepthUnits. Its selection is saved as the depth unit.
		_numRacerTypes = _prefs.getNumDepthUnits();
		String[] choices = _prefs.getSupportedDepthUnits();
		
		_skierTypeField = (Spinner) _mainPanel.findViewById(R.id.skiertype);
		ArrayAdapter<String> skierAdapter = new ArrayAdapter<String>(_context,
				android.R.layout.simple_spinner_item, choices);
		skierAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_skierTypeField.setAdapter(skierAdapter);

		_setRacerType = _prefs.getDepthUnit();
		try {
			_skierTypeField.setSelection(_setRacerType);
		} catch (Exception e) {
		}
		_coordinateTypeField = (Spinner) _mainPanel
				.findViewById(R.id.coordinatetype);
		ArrayAdapter<String> coordinatesTypeAdapter = new ArrayAdapter<String>(
				_context, android.R.layout.simple_spinner_item,
				UnitUtil.DEGREE_UNITS);
		coordinatesTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_coordinateTypeField.setAdapter(coordinatesTypeAdapter);
		_setCoordinateType = _prefs.getCoordinateType();
		try {
			_coordinateTypeField.setSelection(_setCoordinateType);
		} catch (Exception e) {
		}
		
		setUpDepthOffsetField();
		setUpDepthShadingControls();

		_intervalField = (EditText) _mainPanel.findViewById(R.id.interval);
		_interval = _prefs.getInterval();
		String interval = "" + _interval;
		_intervalField.setText(interval);

		_emailField = (EditText) _mainPanel.findViewById(R.id.email);
		_email = _prefs.getEmailAddress();
		_emailField.setText(_email);
		// Two fixed entries whose positions match EXPORT_TO_WEBSITE_INDEX and
		// EXPORT_TO_FILE_INDEX.
		String[] exportTypes = new String[2];
		
		int index = 0;
		exportTypes[index++] = "Via Email";
		exportTypes[index++] = "SDCard";

		_exportToField = (Spinner) _mainPanel.findViewById(R.id.exportto);
		ArrayAdapter<String> exportAdapter = new ArrayAdapter<String>(_context,
				android.R.layout.simple_spinner_item, exportTypes);
		exportAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_exportToField.setAdapter(exportAdapter);

		_exportToFile = _prefs.getExportToFile();
		try {
			if (_exportToFile)
				_exportToField.setSelection(EXPORT_TO_FILE_INDEX);
			else
				_exportToField.setSelection(EXPORT_TO_WEBSITE_INDEX);
		} catch (Exception e) {
		}

		_availableBackgroundMaps = (Spinner) _mainPanel.findViewById(R.id.mapbackground);
		// The list and its backing vector are filled before the selection listener is attached.
		setUpAvailableBackgroundMapsSpinner();
		_availableBackgroundMaps.setOnItemSelectedListener(_availableBackgroundMapsSelectionChanged);

		_setScrollSensitvity = _prefs.getMoveSensitivity();
		_scrollSensitvityField = (EditText) _mainPanel
				.findViewById(R.id.sensitivity);
		_scrollSensitvityField.setText("" + _setScrollSensitvity);

		_showVerticalField = (CheckBox) _mainPanel.findViewById(R.id.showvertstats);
		boolean showVertical = _prefs.getShowVertical();
		_showVerticalField.setChecked(showVertical);
		
		_enableDigitalZoom = (CheckBox) _mainPanel.findViewById(R.id.enabledigitalzoom);
		boolean digitalZoom = _prefs.getDigitalZoom();
		_enableDigitalZoom.setChecked(digitalZoom);
		
		_enableVoicePrompts = (CheckBox) _mainPanel.findViewById(R.id.enablevoiceprompts);
		boolean voicePromptsEnabled = _prefs.getVoicePromptsEnabled();
		_enableVoicePrompts.setChecked(voicePromptsEnabled);
		
		
		boolean showEnableVoicePrompts = true;
		if(showEnableVoicePrompts)
			_enableVoicePrompts.setVisibility(View.VISIBLE);
		else
			_enableVoicePrompts.setVisibility(View.GONE);
		

		_showLatLon = (CheckBox) _mainPanel.findViewById(R.id.showlatlon);
		boolean value = _prefs.getShowLatLon();
		_showLatLon.setChecked(value);
		
		_courseUpDisabled = (CheckBox) _mainPanel.findViewById(R.id.courseupdisabled);
		value = _prefs.getCourseUpDisabled();
		_courseUpDisabled.setChecked(value);
		
		_backLitOnOkField = (CheckBox) _mainPanel.findViewById(R.id.backlitonallowed);
		boolean backlitonok = _prefs.getBackLitOnAllowed();
		_backLitOnOkField.setChecked(backlitonok);
		
		// On the app type checked here, a note is appended to the backlight checkbox label.
		if (AppType.isPlaybook()) {
			String currText = _backLitOnOkField.getText().toString();
			String newText = currText + "(BB 10 and higher only)";
			_backLitOnOkField.setText(newText);
		}
		
		_bearingToCenterField = (CheckBox) _mainPanel.findViewById(R.id.bearingtocenter);
		// This checkbox is bound to the zoom-controls preference, which
		// updateMapControlsIfNecessary later compares with the snapshot.
		boolean bearingToCenter = _prefs.getZoomControls();
		_bearingToCenterField.setChecked(bearingToCenter);
		
		_disableRealtimeTrackOverlayField = (CheckBox) _mainPanel.findViewById(R.id.disablerealtimetrackoverlay);
		boolean disableRealtimeTrackOverlay = _prefs.getDisableRealtimeTrackOverlay();
		_disableRealtimeTrackOverlayField.setChecked(disableRealtimeTrackOverlay);
		
		_enableDebugOptsField = (CheckBox) _mainPanel.findViewById(R.id.enabledebugopts);
		boolean enableDebugOpts = _prefs.getEnableDebugOpts();
		_enableDebugOptsField.setChecked(enableDebugOpts);
		 
		_disableEdgeTextField = (CheckBox) _mainPanel.findViewById(R.id.disableedgetext);
		boolean disableEdgeText = _prefs.getDisableEdgeDistDirectionDisplay();
		_disableEdgeTextField.setChecked(disableEdgeText);
		
		
		
		
		_enableBackgroundMapField = (CheckBox) _mainPanel.findViewById(R.id.enablebackgroundmap);
		// Checked when getShowBaseMapType is not -1; the box itself is hidden.
		boolean z = _prefs.getShowBaseMapType() != -1;
		_enableBackgroundMapField.setChecked(z);
		_enableBackgroundMapField.setVisibility(View.GONE);
		
		
		// The fuel-unit and metric spinners exist before the fuel helper is created, which is why
		// their listeners check _fcsh for null.
		setupFuelUnitField();
		setupFuelAndCruisingSpeedFields();

		
		Button deleteAllMapsButton;
		deleteAllMapsButton = (Button) _mainPanel.findViewById(R.id.delete_all_maps);
		deleteAllMapsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleteAllMaps();
			}
		});
		
		Button deleteAllBackgroundMapsButton;
		deleteAllBackgroundMapsButton = (Button) _mainPanel.findViewById(R.id.delete_all_background_maps);
		deleteAllBackgroundMapsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleteAllBackgroundMaps();
			}
		});
		
		
		Button nmeaSettingsButton;
		nmeaSettingsButton = (Button) _mainPanel.findViewById(R.id.nmea_instrument_settings);
		nmeaSettingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showNmeaSettings();
			}
		});

		
		Button saveButton;
		saveButton = (Button) _mainPanel.findViewById(R.id.save);
		saveButton.setOnClickListener(_saveClickListener);

		Button cancelButton = (Button) _mainPanel.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(_cancelClickListener);
	}
	
	/**
	 * Fields are checked in a fixed order and the first problem throws an IOException with a
	 * user-facing message. Accepted values are copied into the _set* fields along the way, so a
	 * failure can leave earlier ones updated, but nothing reaches preferences.
	 */
	private void validateOptions() throws IOException {
		int metrType = _metricTypeField.getSelectedItemPosition();
		// Positions are range-checked because getSelectedItemPosition returns -1 when nothing is
		// selected.
		if (metrType >= 0 && metrType < _numMetricTypes)
			_setMetric = metrType;
		else
			throw new IOException("Invalid metric type.");

		int racerType = _skierTypeField.getSelectedItemPosition();
		if (racerType >= 0 && racerType < _numRacerTypes)
			_setRacerType = racerType;
		else
			throw new IOException("Invalid ski racer type.");

		int val = _coordinateTypeField.getSelectedItemPosition();
		if (val >= 0 && val < UnitUtil.DEGREE_UNITS.length)
			_setCoordinateType = val;
		else
			throw new IOException("Invali coordinate type");
		
		val = _availableBackgroundMaps.getSelectedItemPosition();
		// the last entry of the list is not accepted as a background map
		if (val < 0 || val >= _availableBackgroundMapsV.size() - 1)
			throw new IOException("Invalid Background map");
		else
			_setBackgroundMapIndex = val;
		
		String wt = _weightField.getText().toString();
		// A negative weight throws inside the try, is caught and is rethrown with the same
		// message. Unparsable text such as "abc" ends with that same message.
		try {
			double wet = Double.parseDouble(wt);
			if (wet >= 0)
				_setWeight = wet;
			else
				throw new IOException("Invalid weight.");
		} catch (Exception e) {
			throw new IOException("Invalid weight.");
		}

		String interval = _intervalField.getText().toString();
		interval = interval.trim();
		// The range IOException is caught by the generic handler and rethrown as e.toString(), so
		// the user sees the exception class name before the text. A parse error yields the
		// NumberFormatException text instead.
		try {
			short interv = Short.parseShort(interval, 10);
			if ((interv >= MIN_INTERVAL) && (interv <= MAX_INTERVAL))
				_interval = interv;
			else
				throw new IOException("Interval should be between "
						+ MIN_INTERVAL + " and " + MAX_INTERVAL + "seconds.");
		} catch (Exception e) {
			throw new IOException(e.toString());
		}

		String email = _emailField.getText().toString();
		// An empty field is allowed and keeps the address loaded at construction; only non-empty
		// text is trimmed and checked.
		if (email != null && (!email.equals(""))) {
			email = email.trim();
			boolean validEmail = UrlUtil.isValidEmailAddress(email);
			if (validEmail == false)
				throw new IOException("Email address is invalid.");
			else
				_email = email;
		}

		int selectedIndex = _exportToField.getSelectedItemPosition();
		// The file target requires an SD card on the device. Any other position, including -1,
		// selects email.
		if (selectedIndex == EXPORT_TO_FILE_INDEX) {
			boolean sdexists = DeviceContext.getSdCardExists();
			if (sdexists == false)
				throw new IOException(
						"SDCard not found!! This device does not have SDCard");
			else
				_exportToFile = true;
		} else
			_exportToFile = false;
		
		// Called only to reject unparsable offset text; saveActionBody re-reads the value.
		evalDepthOffsetInMetres();
		
		// Depth order is enforced only while custom shading is checked, and values are compared in
		// metres, so each may be entered in a different unit. For example, 2, 5, 10 m passes,
		// while 5, 2, 10 m fails.
		if(_shadingEnabledCheckbox.isChecked())
		{
			double shallowDepth = _shadingShallowDepthBuilder.getValueInMetres();
			double safetyDepth = _shadingSafetyDepthBuilder.getValueInMetres();
			double deepDepth = _shadingDeepDepthBuilder.getValueInMetres();
			
			if( ( shallowDepth <= safetyDepth ) && ( safetyDepth <= deepDepth ) )
			{
			}
			else
			{
				throw new IOException("Shallow Shading Depth should be less equal to Safety Depth. Safety Depth should be less equal to Deep Depth");				
			}
			
		}
		
		validateFuelUnitsAndEstimateInputs();

	}

	/**
	 * Must run before each Save. It records the map-related preferences that mapRequiresRestart
	 * and updateMapControlsIfNecessary compare against, and the background source key that
	 * saveAction reads; _optionsBefore is null before the first call. It also clears forceReStart.
	 */
	public void buildView() {
		if(_optionsBefore == null)
			_optionsBefore = new OptionsBeforeUserChanges();
		_optionsBefore.metric = _prefs.getMetric();
		_optionsBefore.depthUnit = _prefs.getDepthUnit();
		_optionsBefore.forceReStart = false;
		_optionsBefore.showLatLon = _prefs.getShowLatLon();
		_optionsBefore.showZoomControls = _prefs.getZoomControls();
		
		_optionsBefore.depthOffset = _prefs.getDepthOffset();
		
		_optionsBefore.sourceKeyBackgroundMap = _prefs.getBaseMapSourceKey();
		
	
		_optionsBefore.depthShadingEnabled = _prefs.getCustomDepthShadingEnabled();
		_optionsBefore.shallowShadingDepth = _prefs.getShallowShadingDepth();
		_optionsBefore.safetyShadingDepth = _prefs.getSafetyShadingDepth();
		_optionsBefore.deepShadingDepth = _prefs.getDeepShadingDepth();

	}

	public View getView() {
		return _mainPanel;
	}
	
	/**
	 * Snapshot of the map-related settings taken by buildView.
	 */
	class OptionsBeforeUserChanges {
		public int metric;
		public int depthUnit;
		public boolean forceReStart;
		
		public boolean showLatLon;
		public boolean showZoomControls;
		
		public double depthOffset;
		public String sourceKeyBackgroundMap;
		
		public boolean depthShadingEnabled;
		public double shallowShadingDepth;
		public double safetyShadingDepth;
		public double deepShadingDepth;

	}

	private OptionsBeforeUserChanges _optionsBefore = null;

	/**
	 * Depth values are compared as exact doubles. Example: with shading enabled before and after,
	 * a safety depth changed from 5 to 6 restarts the map; with shading off in both, changed
	 * depths do not.
	 */
	private boolean mapRequiresRestart() {
		if(		((_optionsBefore.metric != _prefs.getMetric()) || (_optionsBefore.depthUnit != _prefs.getDepthUnit())) ||
				
				(_optionsBefore.depthOffset != _prefs.getDepthOffset()) ||
				(!_optionsBefore.sourceKeyBackgroundMap.equals(_prefs.getBaseMapSourceKey())) ||
				(
					(_optionsBefore.depthShadingEnabled != _prefs.getCustomDepthShadingEnabled()) ||
					(
						//checking other parameters is needed only if shading is enabled
						(_prefs.getCustomDepthShadingEnabled()) && 
						( 
							(_optionsBefore.shallowShadingDepth != _prefs.getShallowShadingDepth()) ||
							(_optionsBefore.safetyShadingDepth != _prefs.getSafetyShadingDepth()) ||
							(_optionsBefore.deepShadingDepth != _prefs.getDeepShadingDepth())
						)
					)
				) ||
				(_optionsBefore.forceReStart == true)
			)
			return true;

		return false;
	}

	/**
	 * Failures are swallowed so that saving or cancelling proceeds even if the keyboard cannot be
	 * hidden.
	 */
	private void hideVirtualKeyBoard() {
		try {
			InputMethodManager imm = (InputMethodManager) _context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(_mainPanel.getWindowToken(), 0);
		} catch (Exception e) {
		}
	}
	
	
	private void saveAction(View v)
	{
		// The button view is remembered for the final callback, because the save may finish later,
		// after asynchronous verification.
		_saveCallbackView = v;
		
		// "basemap" is the default key. If the lookup fails, for example at position -1 or with an
		// empty list, the key stays "basemap" and no verification runs.
		String selectedBasemapSourceKey = "basemap";
		try {	
			int val = _availableBackgroundMaps.getSelectedItemPosition();
			Triplet pair = (Triplet)_availableBackgroundMapsV.elementAt(val);
			selectedBasemapSourceKey = (String)pair.first;
		}
		catch(Exception e){
		}
		
		// Verification happens only when the chosen key is neither "basemap" nor the key recorded
		// by buildView, so re-saving the same map skips it.
		boolean verifyNetworkBaseMap = false;
		if(	!selectedBasemapSourceKey.equals("basemap") &&
			(!_optionsBefore.sourceKeyBackgroundMap.equals(selectedBasemapSourceKey) ))
		{
			verifyNetworkBaseMap = true;
		}
		
		//a newly selected non-default background map is verified
		//before the options are saved
		if(!verifyNetworkBaseMap)
		{
			saveActionBody();			
		}
		else
		{			
			// Requires _context to be an ActivityWithBuiltInDialogs; the result arrives in
			// networkBaseMapVerified.
			ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_context;
			VerifyNetworkBaseMap vnbm = new VerifyNetworkBaseMap(activity, this, selectedBasemapSourceKey); 
			vnbm.execute();
		}
	}
	@Override
	public void networkBaseMapVerified(boolean succ) {
		if(succ)
		{
			saveActionBody();			
		}
	}
	
	
	/**
	 * Validation comes first so that bad input leaves preferences untouched. All values are then
	 * written and persisted by savePreferences, and only after that do the restart and control
	 * checks compare the new preferences with the buildView snapshot, before the listener is told.
	 */
	private void saveActionBody() {
		hideVirtualKeyBoard();

		try {
			validateOptions();
		} catch (Exception ex) {
			// The message is ex.toString(), so it starts with the exception class name.
			if (_userSaveClick != null)
				_userSaveClick.onClick(_saveCallbackView, true, ex.toString());

			return;
		}

		_prefs.setMetric(_setMetric);
		_prefs.setDepthUnit(_setRacerType);
		_prefs.setCoordinateType(_setCoordinateType);

		try {	
			// Uses the index accepted by validateOptions; a lookup failure leaves the stored
			// source key unchanged.
			Triplet pair = (Triplet) _availableBackgroundMapsV.elementAt(_setBackgroundMapIndex);
			String sourceKey = (String) pair.first;
			_prefs.setBaseMapSourceKey(sourceKey);
		} catch (Exception e) {
		}
		_prefs.setWeight(_setWeight);

		_prefs.setInterval(_interval);
		_prefs.setEmailAddress(_email);
		_prefs.setExportToFile(_exportToFile);
		_prefs.setShowVertical(_showVerticalField.isChecked());
		_prefs.setDigitalZoom(_enableDigitalZoom.isChecked());
		_prefs.setVoicePromptsEnabled(_enableVoicePrompts.isChecked());
		_prefs.setShowLatLon(_showLatLon.isChecked());
		_prefs.setCourseUpDisabled(_courseUpDisabled.isChecked());
		_prefs.setBackLitOnAllowed(_backLitOnOkField.isChecked());
		_prefs.setZoomControls(_bearingToCenterField.isChecked());
		
		_prefs.setDisableRealtimeTrackOverlay(_disableRealtimeTrackOverlayField.isChecked());
		_prefs.setEnableDebugOpts(_enableDebugOptsField.isChecked());
		_prefs.setDisableEdgeDistDirectionDisplay(_disableEdgeTextField.isChecked());
		
		
		
		try{
			// validateOptions already parsed this text; a failure here would leave the stored
			// offset as it was.
			double valInMetres = evalDepthOffsetInMetres();
			_prefs.setDepthOffset(valInMetres);
		}catch(Exception e){}

		
		//depth shading
		try{
			double shallowDepth, safetyDepth, deepDepth;
			_shadingEnabledCheckbox.isChecked();
			// When shading is unchecked, only the flag is cleared, and the stored depths remain
			// for the next time it is enabled.
			if(_shadingEnabledCheckbox.isChecked())
			{			
				shallowDepth = _shadingShallowDepthBuilder.getValueInMetres();
				safetyDepth = _shadingSafetyDepthBuilder.getValueInMetres();
				deepDepth = _shadingDeepDepthBuilder.getValueInMetres();	
				
				_prefs.setCustomDepthShadingEnabled(true);
				
				_prefs.setShallowShadingDepth(shallowDepth);
				_prefs.setSafetyShadingDepth(safetyDepth);
				_prefs.setDeepShadingDepth(deepDepth);
			}
			else
			{
				_prefs.setCustomDepthShadingEnabled(false);
			}
		}
		catch(Exception e){}
		
		saveFuelUnitsAndEstimateInputsToPrefs();
		
		if(FileUtil.ALLOW_DEBUG_OPTIONS)
		{
			// The domain override is applied only for non-empty text.
			if(_domainField != null)
			{
				String df = _domainField.getText().toString();
				if ((df != null) && (!df.equals("")))
				{
					RestUrls rurls = RestUrls.getInstance();
					rurls.setBaseDomain(df);
				}
			}
		}
		
		_prefs.savePreferences();

		restartMapIfNecessary();
		updateMapControlsIfNecessary();
		if (_userSaveClick != null)
			_userSaveClick.onClick(_saveCallbackView, false, "");
	}

	/**
	 * Receives hasError true with a message when validation failed, and false with an empty
	 * message on a successful save or on cancel.
	 */
	public interface OptionsClickListener {
		public void onClick(View v, boolean hasError, String msg);
	}

	private View.OnClickListener _saveClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			saveAction(v);
		}
	};
	
	//keeping track of who wants to know the result of operation
	private View _saveCallbackView = null;



	/**
	 * Cancel writes no preferences; it only hides the keyboard and notifies.
	 */
	private View.OnClickListener _cancelClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			hideVirtualKeyBoard();
			if (_userCancelClick != null)
				_userCancelClick.onClick(v, false, "");
		}
	};

	public void setSaveClickListener(OptionsClickListener listener) {
		_userSaveClick = listener;
	}

	public void setCancelClickListener(OptionsClickListener listener) {
		_userCancelClick = listener;
	}

	/**
	 * Requires _context to be an ActivityWithBuiltInDialogs. This object is passed as the client,
	 * so its postOperBuildView receives the operation code.
	 */
	void deleteAllMaps()
	{
		ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_context;		
		RouteDbOperationUtil rdboutil = new RouteDbOperationUtil(activity, this,
					true);
		rdboutil.deleteAllMaps();								
	}

	void deleteAllBackgroundMaps()
	{
		ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_context;		
		RouteDbOperationUtil rdboutil = new RouteDbOperationUtil(activity, this,
					true);
		rdboutil.deleteAllBackgroundMaps();								
	}
	/**
	 * Requires _context to be a TrackNavigatorActivity; the restart goes through its navigator's
	 * container map view.
	 */
	void restartMapIfNecessary()
	{
		boolean restart = mapRequiresRestart();
		if(restart)
		{
			milator.mbglintf.TrackNavigatorActivity activity = (milator.mbglintf.TrackNavigatorActivity)_context;
			milator.mbglintf.TrackListScreenNavigator navigator = activity._trackNavigator;
			milator.mbglintf.MapViewLayout mlv = navigator.getContainerMapView();
			mlv.restartMap();
		}
	}

	@Override
	public void postOperBuildView(int operator) {
		// 7: all maps were deleted
		if(operator == 7)
		{
			// Makes mapRequiresRestart true whatever the other settings are, and it stays set
			// until the next buildView, so later saves also restart.
			_optionsBefore.forceReStart = true;
			restartMapIfNecessary();
		}
		
	}
	
	/**
	 * Toggles only what changed since buildView, the lat/lon layer and the zoom controls, without
	 * a full map restart. It also requires a TrackNavigatorActivity context.
	 */
	private void updateMapControlsIfNecessary()
	{
		milator.mbglintf.TrackNavigatorActivity activity = (milator.mbglintf.TrackNavigatorActivity)_context;

		milator.mbglintf.TrackListScreenNavigator navigator = activity._trackNavigator;

		boolean showLatLon = _prefs.getShowLatLon();
		if(_optionsBefore.showLatLon != showLatLon)
		{		
			navigator.enableLatLonLayer(showLatLon);
		}
		
		boolean showZoomControls = _prefs.getZoomControls();
		if(_optionsBefore.showZoomControls != showZoomControls)
		{		
			milator.mbglintf.MapViewLayout mlv = navigator.getContainerMapView();
			mlv.setZoomControlsVisibility(showZoomControls);
		}
	}
	
	/**
	 * Starts an AisSettingsHelper on the hosting activity, which must be an
	 * ActivityWithBuiltInDialogs.
	 */
	private void showNmeaSettings()
	{
		ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_context;		
		AisSettingsHelper aissh = new AisSettingsHelper(activity, null, 1);
		aissh.execute();
	}
	
	/**
	 * Rebuilds the vector and the spinner adapter from BaseMapSources and selects the entry whose
	 * key matches the stored source key, or entry 0 if none does. With no sources, the vector is
	 * left empty and the adapter unchanged, and validateOptions then rejects any selection.
	 */
	private void setUpAvailableBackgroundMapsSpinner()
	{
		if(_availableBackgroundMapsV == null)
			_availableBackgroundMapsV = new Vector();

		_availableBackgroundMapsV.removeAllElements();
		BaseMapSources bms = BaseMapSources.getInstance();
		Vector vec = bms.getAvailableSourceKeys();
		int sz = vec.size();
		if(sz > 0)
		{
			int indexToSelect = 0;
			
			String currentBackgroundSourceKey = _prefs.getBaseMapSourceKey();
			
			String[] sourceNamesArray = new String[vec.size()];
			// The vector and the name array are filled in the same loop, so spinner positions and
			// vector indexes stay aligned.
			for (int i = 0; i < vec.size(); i++) {
				Triplet pair = (Triplet)vec.elementAt(i);
				_availableBackgroundMapsV.addElement(pair);
				String key = (String)pair.first;
				if(key.equals(currentBackgroundSourceKey))
				{
					indexToSelect = i;
				}
				String value = (String)pair.second;
				
				sourceNamesArray[i] = value;
			}
					
			ArrayAdapter<String> availableSourcesAdapter = new ArrayAdapter<String>(
					_context, android.R.layout.simple_spinner_item,
					sourceNamesArray);

			availableSourcesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			_availableBackgroundMaps.setAdapter(availableSourcesAdapter);

			try {	
				
				_availableBackgroundMaps.setSelection(indexToSelect);
				_setBackgroundMapIndex = indexToSelect;
			} catch (Exception e) {
			}
		}		
	}
	
	/**
	 * Reselects the stored source key without rebuilding the list, stopping at the first match and
	 * falling back to position 0.
	 */
	private void setBackgroundMapSelection()
	{
		int indexToSelect = 0;
		String currentBackgroundSourceKey = _prefs.getBaseMapSourceKey();
		BaseMapSources bms = BaseMapSources.getInstance();
		Vector vec = bms.getAvailableSourceKeys();
		for (int i = 0; i < vec.size(); i++) {
			Triplet pair = (Triplet)vec.elementAt(i);
			String key = (String)pair.first;
			if(key.equals(currentBackgroundSourceKey))
			{
				indexToSelect = i;
				break;
			}
		}
		try {	
			
			_availableBackgroundMaps.setSelection(indexToSelect);
			_setBackgroundMapIndex = indexToSelect;
		} catch (Exception e) {
		}		
	}

	/**
	 * Only the "refresh_avail_sources" entry acts here. The spinner returns to the stored map so
	 * the refresh entry is not left selected, then a background refresh starts. Other selections
	 * are simply read at save time.
	 */
	void backgroundMapSelectionChanged(int position) {
		
		int sz;
		if(_availableBackgroundMapsV != null)
		{
			sz = _availableBackgroundMapsV.size();
		}
		else
		{
			return;
		}
		
		if (position >= 0 && position < sz) {
			Triplet pair = (Triplet)_availableBackgroundMapsV.elementAt(position);
			String key = (String)pair.first;
			if(key.equals("refresh_avail_sources"))
			{
				setBackgroundMapSelection();
			
				ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_context;		
				RefreshBaseMapSources rbms = new RefreshBaseMapSources(activity, this);	
				rbms.execute();
			}			
		}

	}

	private AdapterView.OnItemSelectedListener _availableBackgroundMapsSelectionChanged = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView parent, View view, int position,
				long id) {
			backgroundMapSelectionChanged(position);
		}

		@Override
		public void onNothingSelected(AdapterView parent) {
		}
	};

	@Override
	public void refreshBaseMapSourceFinished(boolean succ) {
		if(succ)
		{
			setUpAvailableBackgroundMapsSpinner();
		}
		
	}
	
	
	
	
	/**
	 * Each LengthEntryViewBuilder pairs a text field with a unit spinner and reports its value in
	 * metres.
	 */
	private LengthEntryViewBuilder _shadingShallowDepthBuilder = null;
	private LengthEntryViewBuilder _shadingSafetyDepthBuilder = null;
	private LengthEntryViewBuilder _shadingDeepDepthBuilder = null;

	private View _shadingDepthsContainer =	null;
	
	private CheckBox _shadingEnabledCheckbox = null;
	
	/**
	 * Hides the depth inputs while shading is off. Their values stay, but validation and save
	 * ignore them.
	 */
	private CompoundButton.OnCheckedChangeListener _shadingEnabledChangeListener = new CompoundButton.OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked)
			{
				_shadingDepthsContainer.setVisibility(View.VISIBLE);
			}
			else
			{
				_shadingDepthsContainer.setVisibility(View.GONE);
			}
		}
		
	};
	
	
	/**
	 * Visibility is set explicitly at the end because the checkbox is checked before its listener
	 * is attached, so the listener never sees the initial state. The container must also be looked
	 * up before the listener can run.
	 */
	private void setUpDepthShadingControls()
	{
		final TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		
		
		EditText editText;
		Spinner unitField;
		
		editText = (EditText) _mainPanel.findViewById(R.id.shallowShadingDepth);
		unitField = (Spinner) _mainPanel.findViewById(R.id.unitForShallowShadingDepth);
		
		_shadingShallowDepthBuilder = new LengthEntryViewBuilder(_context, editText, unitField,
				prefs.getShallowShadingDepth());
		
		
		editText = (EditText) _mainPanel.findViewById(R.id.safetyShadingDepth);
		unitField = (Spinner) _mainPanel.findViewById(R.id.unitForSafetyShadingDepth);
		
		
		_shadingSafetyDepthBuilder = new LengthEntryViewBuilder(_context, editText, unitField,
				prefs.getSafetyShadingDepth());
		
		
		
		editText = (EditText) _mainPanel.findViewById(R.id.deepShadingDepth);
		unitField = (Spinner) _mainPanel.findViewById(R.id.unitForDeepShadingDepth);
		
		
	
		_shadingDeepDepthBuilder = new LengthEntryViewBuilder(_context, editText, unitField,
				prefs.getDeepShadingDepth());
		
		final CheckBox shadingEnabledCheckbox;
		shadingEnabledCheckbox = (CheckBox)_mainPanel.findViewById(R.id.depth_shading_enabled);
		_shadingEnabledCheckbox  = shadingEnabledCheckbox;
		
		boolean shadingEnabled = prefs.getCustomDepthShadingEnabled();
		shadingEnabledCheckbox.setChecked(shadingEnabled);
		shadingEnabledCheckbox.setOnCheckedChangeListener(_shadingEnabledChangeListener);
	
		
		
		_shadingDepthsContainer = _mainPanel.findViewById(R.id.shadingDepthsContainer);
		
		if(shadingEnabled)
		{
			_shadingDepthsContainer.setVisibility(View.VISIBLE);
		}
		else
		{
			_shadingDepthsContainer.setVisibility(View.GONE);
		}
				
	}
	
	
	
	/**
	 * Owns the fuel consumption and cruising speed fields; the fuel-unit and metric spinners
	 * forward unit changes to it.
	 */
	private FuelCruisingSpeedHelper _fcsh = null; 
	private void setupFuelAndCruisingSpeedFields()
	{
		TextView fuelText = (TextView)_mainPanel.findViewById(R.id.fuelText);
		EditText fuelConsumptionValue = (EditText)_mainPanel.findViewById(R.id.fuelConsumption);
		TextView cruisingSpeedText = (TextView)_mainPanel.findViewById(R.id.cruising_speed_text);
		EditText cruisingSpeedValue = (EditText)_mainPanel.findViewById(R.id.cruising_speed_value);
		_fcsh = new FuelCruisingSpeedHelper(_context, fuelText, fuelConsumptionValue, cruisingSpeedText, cruisingSpeedValue);
	}
	private Spinner _fuelUnitField = null;
	private void setupFuelUnitField()
	{
		_fuelUnitField = (Spinner) _mainPanel.findViewById(R.id.fuelUnit);
		String[] suppMetrics = UnitUtil.getSupportedFuelUnits();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(_context,
				android.R.layout.simple_spinner_item, suppMetrics);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_fuelUnitField.setAdapter(adapter);

		// Any failure selecting the stored fuel unit is ignored, leaving the spinner's default
		// position.
		try {
			int fuelUnit = _prefs.getFuelUnit();
			_fuelUnitField.setSelection(fuelUnit);
		} catch (Exception e) {
		}
		_fuelUnitField.setOnItemSelectedListener(_fuelUnitSelectionChanged);
		
	}
	private AdapterView.OnItemSelectedListener _fuelUnitSelectionChanged = new AdapterView.OnItemSelectedListener(){

		@Override
		public void onItemSelected(AdapterView parent, View view, int position, long id) {
			fuelUnitSelectionChanged(position);
		}

		@Override
		public void onNothingSelected(AdapterView parent) {
			
		}
		
	};
	
	void fuelUnitSelectionChanged(int position)
	{
		// The null check covers callbacks that arrive before setupFuelAndCruisingSpeedFields has
		// created the helper.
		if(_fcsh != null)
		{
			_fcsh.updateFuelUnit(position);
		}
	}
	

	private AdapterView.OnItemSelectedListener _metricFieldSelectionChanged = new AdapterView.OnItemSelectedListener(){

		@Override
		public void onItemSelected(AdapterView parent, View view, int position, long id) {
			distanceUnitSelectionChanged(position);
		}

		@Override
		public void onNothingSelected(AdapterView parent) {
			
		}
		
	};
	
	void distanceUnitSelectionChanged(int position)
	{
		// The metric spinner also sets the helper's distance unit, since cruising speed depends on
		// it.
		if(_fcsh != null)
		{
			_fcsh.updateDistanceUnit(position);
		}
	}
	
	
	
	
	/**
	 * One-slot output array shared by the helper getters; the value is read from index 0 after a
	 * getter returns true.
	 */
	private double[] _tmpdoubles = new double[1];
	/**
	 * Called last by validateOptions; each failed check throws an IOException naming the field.
	 */
	private void validateFuelUnitsAndEstimateInputs() throws IOException
	{		
		int fuelUnit = _fuelUnitField.getSelectedItemPosition();
		boolean valid = UnitUtil.isValidFuelUnit(fuelUnit);
				
		if (valid == false)
		{
			throw new IOException("Invalid Fuel Unit.");				
		}
		
		
		
		boolean succ = _fcsh.getCruisingSpeed(_tmpdoubles);
		if (succ == false)
		{
			throw new IOException("Invalid Cruising Speed.");					
		}
		
		succ = _fcsh.getFuelConsumption(_tmpdoubles);
		if (succ == false)
		{
			throw new IOException("Invalid Fuel consumption per hour value.");	
		}
		
	}
	
	/**
	 * Each value is written only when it is valid or parses, so after a passed validation all
	 * three are stored.
	 */
	private void saveFuelUnitsAndEstimateInputsToPrefs()
	{		
		int fuelUnit = _fuelUnitField.getSelectedItemPosition();
		boolean valid = UnitUtil.isValidFuelUnit(fuelUnit);
		if(valid )
		{
			_prefs.setFuelUnit(fuelUnit);
		}
		
		boolean succ = _fcsh.getCruisingSpeed(_tmpdoubles);
		if (succ)
		{
			_prefs.setCruisingSpeed(_tmpdoubles[0]);
		}
		succ = _fcsh.getFuelConsumption(_tmpdoubles);
		if(succ)
		{
			_prefs.setFuelConsumption(_tmpdoubles[0]);
		}
	}
	
	
	
	
	
	
}
