/*
 * Fills an inflated summary layout with rows describing one TrackAnalysisEntry, plus an estimator
 * panel for time, pace and fuel. Callers pass a summary to setStatsSummary, call buildView to
 * clear and refill the rows, and show the result through getView, which returns the same view
 * object every time. Row views and the estimator panel are created on first use and kept in
 * fields, so later rebuilds only replace their text. The time estimate sets _estimatedTimeValid
 * and _estimatedTimeInSecs, and pace and fuel then read them, so the three setup methods must run
 * in that order.
 */
package milator.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import milator.analyzersimple.TrackAnalysisEntry;
import milator.storage.TrackStorePreferences;
import milator.util.DateTimeUtil;

public class StatsViewBuilder
{
	private static final String AVG_SPEED_KEY = "Avg Speed";
	private static final String MAX_SPEED_KEY = "Max Speed";
	private static final String PACE_KEY = "Pace";
	private static final String DISTANCE_KEY = "Distance";
	private static final String VERTICAL_KEY = "Vertical";
	private static final String CALORIE_KEY = "Calories";
	private static final String TIME_KEY = "Time";

	private Context _context;
	TrackStorePreferences _prefs;
	private LayoutInflater _inflater;
	private TextView _statusField;
	private LinearLayout _mainPanel;
	private LinearLayout _fieldContainer;
	private LinearLayout _footerContainer;
	private View _estimaterView = null;
	private TrackAnalysisEntry _summary;
	private View _distanceField;
	private View _timeField;
	private View _maxSpeedField;
	private View _avgSpeedField;
	private View _verticalField;
	private View _calorieField;
	private View _paceField;
	/**
	 * Created together with the estimator panel's inputs on the first prepareEstimatedFields call,
	 * and reinitialised on later calls.
	 */
	private FuelCruisingSpeedHelper _fcsh = null;
	private TextView _estimatedTimeTextView = null;
	/**
	 * Seconds from the last successful time estimate; the value is meaningful only while
	 * _estimatedTimeValid is true.
	 */
	private double _estimatedTimeInSecs = -1;
	private boolean _estimatedTimeValid = false;
	/**
	 * A one-slot scratch array that the helper fills with cruising speed or fuel consumption. Each
	 * setup method reads slot 0 right after its own helper call.
	 */
	private double _tmpdoubles[] = new double[1];

	private TextView _estimatedPaceTextView = null;

	private TextView _estimatedFuelText = null;
	
	public StatsViewBuilder(Context context)
	{
		_context = context;
		_prefs = TrackStorePreferences.getInstance();
		_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated once here; buildView only swaps the rows inside its content and footer panels.
		_mainPanel = (LinearLayout)_inflater.inflate(R.layout.summary_view, null);
		_fieldContainer = (LinearLayout)_mainPanel.findViewById(R.id.contentPanel);
		_footerContainer = (LinearLayout)_mainPanel.findViewById(R.id.footerPanel);
		
	}

	public void setStatsSummary(TrackAnalysisEntry summary)
	{
		_summary = summary;
	}

	public void buildView()
	{
		// Removing the rows first detaches the cached views, so adding them again does not fail
		// because they already have a parent.
		_fieldContainer.removeAllViews();
		_footerContainer.removeAllViews();

		if (_summary != null)
		{
			View lf;
			lf = getDistanceField();
			if (lf != null)
			{
				_fieldContainer.addView(lf);
			}
			
			// The time, max speed and pace rows appear only when the track's max speed is above
			// 0.001.
			boolean speedtimevalid = areSpeedTimeValid();
			if (speedtimevalid == true)
			{
				lf = getTimeField();
				if (lf != null)
				{
					_fieldContainer.addView(lf);
				}
				
				lf = getMaxSpeedField();
				if (lf != null)
				{
					_fieldContainer.addView(lf);
				}
				
				lf = getPaceField();
				if (lf != null)
				{
					_fieldContainer.addView(lf);
				}
			}


			boolean showVertical = _prefs.getShowVertical();
			if (showVertical == true)
			{
				lf = getVerticalField();
				if (lf != null)
				{
					_fieldContainer.addView(lf);
				}
			}
			
		    // The estimator panel is always appended last, even when the speed rows are hidden.
		    lf = prepareEstimatedFields();
			if (lf != null)
				_fieldContainer.addView(lf);
		}
	}

	public View getView()
	{
		return _mainPanel;
	}

	private View getDistanceField()
	{
		View retval = null;

		if (_summary != null)
		{
			// Distance is formatted and labelled through the preferences, so its units follow the
			// user's settings.
			String text = _prefs.getDistance(_summary.distance) + " " + _prefs.getDistanceUnits();
			_distanceField = getSummaryField(_distanceField, DISTANCE_KEY, text, Color.BLACK);
			retval = _distanceField;
		}
		return retval;
	}

	private View getTimeField()
	{
		View retval = null;

		if (_summary != null)
		{
			long tt = _summary.totaltime;
			String timestr = DateTimeUtil.getTimeInterval(tt);			
			String text = timestr;
			_timeField = getSummaryField(_timeField, TIME_KEY, text, Color.BLACK);
			retval = _timeField;
		}
		return retval;

	}
   
	private View getMaxSpeedField()
	{
		View retval = null;

		if (_summary != null)
		{
			String text = _prefs.getSpeed(_summary.max_speed) + " " + _prefs.getSpeedUnits();
			_maxSpeedField = getSummaryField(_maxSpeedField, MAX_SPEED_KEY, text, Color.BLACK);
			retval = _maxSpeedField;
		}
		return retval;
	}
	
	private View getAvgSpeedField()
	{
		View retval = null;

		if (_summary != null)
		{
			String text = _prefs.getSpeed(_summary.avg_speed) + " " + _prefs.getSpeedUnits();
			_avgSpeedField = getSummaryField(_avgSpeedField, AVG_SPEED_KEY, text, Color.BLACK);
			retval = _avgSpeedField;
		}
		return retval;
	}

	private View getVerticalField()
	{
		View retval = null;

		if (_summary != null)
		{
			// Vertical is the altitude range, taken as an absolute value so swapped extremes still
			// give a positive span. For example, 120 and 45 give 75.
			float vert = (float)Math.abs(_summary.max_altitude - _summary.min_altitude);
			String text = _prefs.getVertical(vert) + " " + _prefs.getVerticalUnits(); 
			_verticalField = getSummaryField(_verticalField, VERTICAL_KEY, text, Color.BLACK);
			retval = _verticalField;
		}
		return retval;
	}

	private View getCalorieField()
	{
		View retval = null;

		if (_summary != null)
		{
			double distInMetres = _summary.distance;
			long timeInMilliSec = _summary.totaltime;
			// Distance in metres and time in milliseconds both go to the preferences object, which
			// produces the calorie text.
			String text = _prefs.getCaloriesBurned(distInMetres, timeInMilliSec);
			_calorieField = getSummaryField(_calorieField, CALORIE_KEY, text, Color.BLACK);
			retval = _calorieField;
		}
		return retval;
	}

	private View getPaceField()
	{
		View retval = null;

		if (_summary != null)
		{
			double distance = _summary.distance;
			long totalTime = _summary.totaltime;
			String text = _prefs.getPace(distance, totalTime);
			String textAsSpeed = _prefs.getPaceAsSpeed(distance, totalTime);
			String speedUnits = _prefs.getSpeedUnits();
			// The row text is the pace string, then " ( ", the pace as a speed, the speed units
			// and " ) ".
			String rf = text + " ( " + textAsSpeed + " " + speedUnits + " ) ";
			_paceField = getSummaryField(_paceField, PACE_KEY, rf, Color.BLACK);
			retval = _paceField;
		}
		return retval;
	}

	private String getStatusMessage()
	{
		String distUnits = _prefs.getDistanceUnits();
		String speedUnits = _prefs.getSpeedUnits();
		// The footer text lists the active units and adds vertical units only when vertical
		// display is on.
		String mesg = "Dist in " + distUnits + ", speed in " + speedUnits;
		boolean showVert = _prefs.getShowVertical(); 
		if (showVert)
			mesg += ", Vert in " + _prefs.getVerticalUnits();
		return mesg;
	}


	private TextView getStatusField()
	{
		// The field is created and styled once, but its message is rebuilt on every call, so unit
		// changes show up.
		if (_statusField == null)
		{
			_statusField = getTextViewForSummary(false);
			_statusField.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
			_statusField.setBackgroundColor(Color.GRAY);
		}
		if (_statusField != null)
		{
			String mesg = getStatusMessage();
			_statusField.setText(mesg);
		}
		return _statusField;
	}

	private void setStatus(View lf)
	{
		_footerContainer.addView(lf);
	}
	
	
	TextView getTextViewForSummary(boolean useDefaultGravity)
	{
		// Each call inflates a new platform single-line list item.
		TextView textView = (TextView) _inflater.inflate(android.R.layout.simple_list_item_1, null);

		if (useDefaultGravity == true)
			textView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);

		// Puts a divider drawable in the bottom slot, below the text.
		textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, android.R.drawable.divider_horizontal_dim_dark);

		return textView;
	}

	private View getSummaryField(View gfm, String titleText, String body, int textColor)
	{
		// Title and colour are set only when the row is first inflated. Later calls with an
		// existing view change just the body text.
		if (gfm == null)
		{
			gfm = _inflater.inflate(R.layout.summary_line, null);
			TextView titleField = (TextView)gfm.findViewById(R.id.leftText);
			titleField.setTextColor(textColor);
			titleField.setText(titleText);			
		}
		TextView bodyField = (TextView)gfm.findViewById(R.id.rightText);
		bodyField.setText(body);
		return gfm;
	}

	private boolean areSpeedTimeValid()
	{
		// A max speed at or below 0.001 counts as no movement, which hides the speed and time
		// rows.
		return (_summary != null && !(_summary.max_speed <= 0.001));
	}


	private View prepareEstimatedFields()
	{
		if (_estimaterView == null)
		{
			_estimaterView = _inflater.inflate(R.layout.fuel_or_speed_entry, null);

		    TextView fuelText;
		    EditText fuelConsumptionValue;
		    TextView cruisingSpeedText;
		    EditText cruisingSpeedValue;

			fuelText = (TextView)_estimaterView.findViewById(R.id.fuelText);
			fuelConsumptionValue = (EditText)_estimaterView.findViewById(R.id.fuelConsumption);
			cruisingSpeedText = (TextView)_estimaterView.findViewById(R.id.cruising_speed_text);
			cruisingSpeedValue = (EditText)_estimaterView.findViewById(R.id.cruising_speed_value);

			_fcsh = new FuelCruisingSpeedHelper(_context, fuelText, fuelConsumptionValue, 
	                                cruisingSpeedText, cruisingSpeedValue);
			
			// The listener is attached only when the panel is created, so rebuilds do not add more
			// listeners.
			setupRestimateCallback();
		}
		else
		{
			// On rebuilds the existing helper is refreshed rather than replaced.
			_fcsh.reinit();
		}

		setupEstimatedTime();
		setupEstimatedPace();
		setupEstimatedFuel();
		
		return _estimaterView;
	}

	private void setupRestimateCallback()
	{
		Button button = (Button)_estimaterView.findViewById(R.id.update_estimates);
		if (button != null)
		{
			button.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					restimateValues();
				}
		    });
		}
	}

	private boolean setupEstimatedTime()
	{
		// The helper reports whether the cruising speed entry is usable and writes the value into
		// slot 0.
		boolean succ = _fcsh.getCruisingSpeed(_tmpdoubles);
		if (_estimatedTimeTextView == null)
			_estimatedTimeTextView = (TextView)_estimaterView.findViewById(R.id.estimatedTimeText);
		
		boolean retval = false;
		_estimatedTimeValid = false;
		String text = "Unknown/Speed Error";
		

		if (succ && _summary != null)
		{
			double cruisingSpeed = _tmpdoubles[0];
			// A zero speed keeps the error text and leaves the estimate invalid, which avoids
			// dividing by zero.
			if (cruisingSpeed != 0)
			{
				double distance = _summary.distance;
				// Estimated seconds are distance divided by cruising speed. For example, 1800 over
				// 2 gives 900 s, passed on as 900000 ms for display.
				double val = distance/cruisingSpeed;
				long totalTime = (long)(val*1000);
				text = DateTimeUtil.getTimeInterval(totalTime);
				retval = true;
				_estimatedTimeInSecs = val;
				_estimatedTimeValid = true;
			}
		}
		_estimatedTimeTextView.setText(text);
		return retval;
	}

	private boolean setupEstimatedPace()
	{
		if (_estimatedPaceTextView == null)
			_estimatedPaceTextView = (TextView)_estimaterView.findViewById(R.id.estimatedPaceText);

		boolean retval = false;
		String text;
		String rftext = "Unknown/Speed Error";
		// Pace has no input of its own; it depends only on the time estimate from
		// setupEstimatedTime.
		boolean succ = _estimatedTimeValid;
		
		if (succ && _summary != null)
		{
			double distance = _summary.distance;
			// Converts the stored seconds back to milliseconds for the same pace formatting the
			// actual-track row uses.
			long totalTime = (long) (_estimatedTimeInSecs*1000);
			text = _prefs.getPace(distance, totalTime);
			String textAsSpeed = _prefs.getPaceAsSpeed(distance, totalTime);
			String speedUnits = _prefs.getSpeedUnits();
			rftext = text + " ( " + textAsSpeed + " " + speedUnits + " ) ";
		}

		_estimatedPaceTextView.setText(rftext);
		return retval;
	}


	private boolean setupEstimatedFuel()
	{
		// This overwrites slot 0, but setupEstimatedTime has already used the cruising speed
		// stored there.
		boolean succ = _fcsh.getFuelConsumption(_tmpdoubles);
		boolean retval = false;
		
		if (_estimatedFuelText == null)
			_estimatedFuelText = (TextView)_estimaterView.findViewById(R.id.estimatedFuelText);

		String text = "Unknown/Error";
		if (succ && _estimatedTimeValid)
		{
			double fuelConsumption = _tmpdoubles[0];
			// Consumption is applied per hour of estimated time. For example, 900 s is 0.25 h, so
			// a rate of 8 gives 2.0.
			double valInGallons = fuelConsumption*(_estimatedTimeInSecs/3600);
			text = _prefs.getFuelVolumeWithUnits(valInGallons);
		}

		_estimatedFuelText.setText(text);
		return retval;
	}
	
	/**
	 * Called from the update button, so edited inputs refresh the three estimates without
	 * rebuilding the rows.
	 */
	private void restimateValues()
	{
		setupEstimatedTime();
		setupEstimatedPace();
		setupEstimatedFuel();
	}

}
