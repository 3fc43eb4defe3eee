/*
 * Builds the point-of-interest form from one inflated layout holding two panels: a read-only panel
 * for a known position and a manual panel for typed coordinates, of which one is shown at a time.
 * The manual panel's minute, second and hemisphere fields are shown or hidden by the coordinate
 * type read from preferences, and readInputLatLong parses the same fields by that same type before
 * storing the result for getLatitude and getLongitude. The preference is read again on every call,
 * so the form layout and the parsing agree only while it stays unchanged between them. Parse
 * failures are reported through the owning activity's info dialog.
 */
package milator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import milator.storage.TrackStorePreferences;
import milator.util.UnitUtil;

class PoiInfoEntryViewBuilder
{
	public static int ENTRY_MODE_NONE = -1;
	public static int ENTRY_MODE_MANUAL = 0;
	
	private View _autoFilledView, _manualEntryView;
	private TextView _lonDisplayView, _latDisplayView;
	private EditText _nameView;
	private EditText _latDegreeInputView, _latMinuteInputView, _latSecondInputView;
	private Spinner _lonSpinnerView, _latSpinnerView;
	private EditText _lonDegreeInputView, _lonMinuteInputView, _lonSecondInputView;
	private View _latMinuteLayoutView, _lonMinuteLayoutView;
	private View _latSecondLayoutView, _lonSecondLayoutView;
	private View _latHemisLayoutView, _lonHemisLayoutView;
	private TextView _topHelpLineView;
	private TextView _altDisplayView;
	
	private View _view;
	/**
	 * NaN until readInputLatLong first succeeds; a later failure keeps the last good pair.
	 */
	private float _lat = Float.NaN, _lon = Float.NaN;
	/**
	 * Supplies the inflater service and the info dialog used to report parse errors.
	 */
	private ActivityWithBuiltInDialogs _activity;
	
	PoiInfoEntryViewBuilder(ActivityWithBuiltInDialogs activity)
	{
		_activity = activity;
		loadView();
	}
	
	void loadView()
	{
		LayoutInflater inflater = ((LayoutInflater)_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // Inflated with no parent; getView hands this root to the caller to attach.
        View topView = inflater.inflate(R.layout.poi_info, null);

        _view = topView;
        
        _topHelpLineView = ((TextView)_view.findViewById(R.id.helpline));
        
		/* Initialize view */
		_nameView = ((EditText)_view.findViewById(R.id.name));
        _autoFilledView = _view.findViewById(R.id.autofilledlayout);
        
        _latDisplayView = ((TextView)_view.findViewById(R.id.firstline));
        _lonDisplayView = ((TextView)_view.findViewById(R.id.secondline));
        _altDisplayView = ((TextView)_view.findViewById(R.id.thirdline));
        
        _manualEntryView = _view.findViewById(R.id.editinglayout);
        _latDegreeInputView = ((EditText)_view.findViewById(R.id.latdegree));
        _latMinuteLayoutView = _view.findViewById(R.id.latminutelayout);
        _latMinuteInputView = ((EditText)_view.findViewById(R.id.latminute));
        _latSecondLayoutView = _view.findViewById(R.id.latsecondlayout);
        _latSecondInputView = ((EditText)_view.findViewById(R.id.latsecond));
        _latHemisLayoutView = _view.findViewById(R.id.lathemislayout); 
        _latSpinnerView = (Spinner)_view.findViewById(R.id.lathemisselection);
        
    	// Choices come from UnitUtil.HEMIS_FOR_LATITUDE; later the spinner's position, not its
    	// text, is passed to the parser.
    	ArrayAdapter<String> latSpinnerAdapter = 
    		new ArrayAdapter<String>(_activity, android.R.layout.simple_spinner_item, UnitUtil.HEMIS_FOR_LATITUDE);
    	latSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	_latSpinnerView.setAdapter(latSpinnerAdapter);
    	
    	// Latitude starts at index 0 of its hemisphere array.
    	_latSpinnerView.setSelection(0);
        
        _lonDegreeInputView = ((EditText)_view.findViewById(R.id.londegree));
        _lonMinuteLayoutView = _view.findViewById(R.id.lonminutelayout);
        _lonMinuteInputView = ((EditText)_view.findViewById(R.id.lonminute));
        _lonSecondLayoutView = _view.findViewById(R.id.lonsecondlayout);
        _lonSecondInputView = ((EditText)_view.findViewById(R.id.lonsecond));
        _lonHemisLayoutView = _view.findViewById(R.id.lonhemislayout); 
        _lonSpinnerView = (Spinner)_view.findViewById(R.id.lonhemisselection);
        
    	ArrayAdapter<String> lonSpinnerAdapter = 
    		new ArrayAdapter<String>(_activity, android.R.layout.simple_spinner_item, UnitUtil.HEMIS_FOR_LONGITUDE);
    	lonSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	_lonSpinnerView.setAdapter(lonSpinnerAdapter);
    	
    	// Longitude starts at index 1 of its own array, not at the same index as latitude.
    	_lonSpinnerView.setSelection(1);
	}
	
        
    public View getView()
    {
    	return _view;
    }
    
	/**
	 * Shows the read-only panel with the given texts; nothing is parsed and the stored latitude
	 * and longitude stay as they were.
	 */
	public void setUpAutoFilledMode(String helpMessage, String name, String latitude, String longitude, String altitude)
    {
		_manualEntryView.setVisibility(View.GONE);
		_autoFilledView.setVisibility(View.VISIBLE);
		
		_topHelpLineView.setText(helpMessage);
		
		_nameView.setText(name);
		_latDisplayView.setText(latitude);
		_lonDisplayView.setText(longitude);
		_altDisplayView.setText(altitude);
    }
	
	/**
	 * Numbers become text through Java float formatting, so 47.5f shows as 47.5; a NaN altitude
	 * shows as an empty field instead of the text NaN.
	 */
	public void setUpAutoFilledMode(String helpMessage, String name, float latitude, float longitude, float altitude)
    {
		String altitudeText = (!Float.isNaN(altitude))? ""+altitude : "";
    	setUpAutoFilledMode(helpMessage, name, ""+latitude, ""+longitude, altitudeText);
    }
	
	/**
	 * Hides the read-only panel and lays out the manual one for the current coordinate type; a
	 * type other than 0, 1 or 2 leaves the sub-fields as they were.
	 */
	public void setUpManualEnteredMode(String helpMessage)
	{
		_autoFilledView.setVisibility(View.GONE);
		_manualEntryView.setVisibility(View.VISIBLE);
		
		_topHelpLineView.setText(helpMessage);
		
    	TrackStorePreferences prefs = TrackStorePreferences.getInstance();
    	int coordinateType = prefs.getCoordinateType();

    	// 0: decimal degrees, 2: degree/minute, 1: degree/minute/second
    	if (coordinateType == 0)
    	{
    		// Only the two degree fields stay visible; no hemisphere spinner is shown in this
    		// mode.
    		_latMinuteLayoutView.setVisibility(View.GONE);
    		_lonMinuteLayoutView.setVisibility(View.GONE);
    		
    		_latSecondLayoutView.setVisibility(View.GONE);
    		_lonSecondLayoutView.setVisibility(View.GONE);
    		
    		_latHemisLayoutView.setVisibility(View.GONE); 
    		_lonHemisLayoutView.setVisibility(View.GONE);    		
    	}
    	else if (coordinateType == 2)
    	{
    		_latMinuteLayoutView.setVisibility(View.VISIBLE);
    		_lonMinuteLayoutView.setVisibility(View.VISIBLE);
    		
    		_latSecondLayoutView.setVisibility(View.GONE);
    		_lonSecondLayoutView.setVisibility(View.GONE);
    		
    		_latHemisLayoutView.setVisibility(View.VISIBLE);
    		_lonHemisLayoutView.setVisibility(View.VISIBLE);    
    	}
    	else if (coordinateType == 1)
    	{
    		_latMinuteLayoutView.setVisibility(View.VISIBLE);
    		_lonMinuteLayoutView.setVisibility(View.VISIBLE);
    		
    		_latSecondLayoutView.setVisibility(View.VISIBLE);
    		_lonSecondLayoutView.setVisibility(View.VISIBLE);
    		
    		_latHemisLayoutView.setVisibility(View.VISIBLE); 
    		_lonHemisLayoutView.setVisibility(View.VISIBLE);    
    	}
    }
	
	/**
	 * Parses the fields for the current coordinate type, latitude first, and stores the pair only
	 * when both parse. On any exception it shows the exception text in info dialog 1 and returns
	 * false, leaving the stored pair unchanged.
	 */
	public boolean readInputLatLong()
	{
    	TrackStorePreferences prefs = TrackStorePreferences.getInstance();
    	int coordinateType = prefs.getCoordinateType();
		
    	// Stay NaN when the coordinate type is none of 0, 1 or 2; that NaN pair is still stored
    	// and true returned.
    	double lat = Double.NaN;
    	double lon = Double.NaN;
    	
    	if (coordinateType == 0)
    	{
    		try
    		{
    			String latDegreeStr = _latDegreeInputView.getText().toString();
    			// true is passed for latitude and false for longitude.
    			lat = UnitUtil.degreeStringToDouble(latDegreeStr, true);

    			String longDegreeStr = _lonDegreeInputView.getText().toString();
    			lon = UnitUtil.degreeStringToDouble(longDegreeStr, false);
    		}
    		catch (Exception ign)
    		{
        		String title = "Error";
			    // Throwable.toString puts the exception's class name before its message, so both
			    // appear in the dialog.
			    String message = ign.toString();
		    	_activity.prepareInfoDialog(title, message, null);
		    	_activity.showDialog(1);    
		    	return false;
    		}    		    		
    	}
    	else if (coordinateType == 2)
    	{
    		try
    		{
    			String latDegreeStr = _latDegreeInputView.getText().toString();
    			String longDegreeStr = _lonDegreeInputView.getText().toString();
    			
    			String latMinuteStr = _latMinuteInputView.getText().toString();
    			String longMinuteStr = _lonMinuteInputView.getText().toString();

    			// Hemispheres are the spinners' selected indexes into their UnitUtil arrays, not
    			// their labels.
    			int latHemis = _latSpinnerView.getSelectedItemPosition();
    			int longHemis = _lonSpinnerView.getSelectedItemPosition();

    			lat = UnitUtil.degreeMinuteStringToDouble(latDegreeStr, latMinuteStr, latHemis, true);
    			lon = UnitUtil.degreeMinuteStringToDouble(longDegreeStr, longMinuteStr, longHemis, false);
    		}
    		catch (Exception ign)
    		{
        		String title = "Error";
			    String message = ign.toString();
		    	_activity.prepareInfoDialog(title, message, null);
		    	_activity.showDialog(1);    
		    	return false;
    		}    		    		
    	}     	
    	else if (coordinateType == 1)
    	{
    		try
    		{
    			String latDegreeStr = _latDegreeInputView.getText().toString();
    			String longDegreeStr = _lonDegreeInputView.getText().toString();
    			
    			String latMinuteStr = _latMinuteInputView.getText().toString();
    			String longMinuteStr = _lonMinuteInputView.getText().toString();

    			String latSecondStr = _latSecondInputView.getText().toString();
    			String longSecondStr = _lonSecondInputView.getText().toString();

    			int latHemis = _latSpinnerView.getSelectedItemPosition();
    			int longHemis = _lonSpinnerView.getSelectedItemPosition();

    			lat = UnitUtil.degreeMinuteSecondStringToDouble(latDegreeStr, latMinuteStr, latSecondStr, latHemis, true);
    			lon = UnitUtil.degreeMinuteSecondStringToDouble(longDegreeStr, longMinuteStr, longSecondStr, longHemis, false);
    		}
    		catch (Exception ign)
    		{
        		String title = "Error";
			    String message = ign.toString();
		    	_activity.prepareInfoDialog(title, message, null);
		    	_activity.showDialog(1);    
		    	return false;
    		}    		    		
    	}
    	
    	// Narrowed to float for storage, which keeps about seven significant digits, so
    	// 47.123456789 is kept as roughly 47.12346.
    	setLatLongForPoiCreate((float)lat, (float)lon);
		
		return true;
	}
    
	private void setLatLongForPoiCreate(float lat, float lon)
    {
    	_lat = lat;
    	_lon = lon;
    }
    
	public float getLatitude()
	{
		return _lat;
	}

	public float getLongitude()
	{
		return _lon;
	}
}
