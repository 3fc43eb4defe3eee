/*
 * Builds a summary panel, inflated from summary_view, with one titled line per category of an
 * AnalysisSummary, an optional day count and a footer naming the display units. The categories are
 * lifts, runs, and black, blue, green, unknown and red trails. Callers set the data with
 * setAnalysisSummary or setResortSummaryAnalysis, call buildView, and then take the panel from
 * getView. buildView clears both containers and re-adds only the lines whose entries are non-null.
 * Each line's view is kept in a field and reused on later builds, so only its body text is
 * rewritten. Distance, speed and vertical values are formatted through TrackStorePreferences.
 */
package milator.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import milator.analyzer.AnalysisSummary;
import milator.analyzer.ResortSummaryAnalysis;
import milator.analyzer.TrailAnalysisEntry;
import milator.storage.FeatureAttributesTable;
import milator.storage.TrackStorePreferences;
import milator.util.DateTimeUtil;

public class TrackSummaryViewBuilder {
	private AnalysisSummary _summary;
	private LinearLayout _mainPanel;
	private LinearLayout _fieldContainer;
	private LinearLayout _footerContainer;
	private LayoutInflater _inflater;
	private int _maxLen = "9 green trails".length();
	
	private View _liftField;
	private View _runField;
	private View _greenField;
	private View _blueField;
	private View _blackField;
	private View _redField;
	private View _unknownField;
	private View _dayField;
	private TextView _statusField;
	private ResortSummaryAnalysis _resortSummary;
	TrackStorePreferences _prefs = TrackStorePreferences.getInstance();
	
	public TrackSummaryViewBuilder(Context context) {
		_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_mainPanel = (LinearLayout)_inflater.inflate(R.layout.summary_view, null);
		_fieldContainer = (LinearLayout)_mainPanel.findViewById(R.id.contentPanel);
		_footerContainer = (LinearLayout)_mainPanel.findViewById(R.id.footerPanel);
	}
	
	public void setAnalysisSummary(AnalysisSummary summary) {
		// Clearing the resort summary means a plain summary never shows a day count left over from
		// an earlier resort summary.
		_resortSummary = null;
		_summary = summary;
	}
	
	public void setResortSummaryAnalysis (ResortSummaryAnalysis rsa) {
		// This call must come before the assignment below, because setAnalysisSummary sets
		// _resortSummary to null.
		setAnalysisSummary(rsa.getAnalysisSummary());
		_resortSummary = rsa;
	}

	public void buildView() {
		// Clearing first is what lets buildView run repeatedly. The cached line views would
		// otherwise be added again while still attached, and addView throws IllegalStateException
		// for a view that already has a parent.
		_fieldContainer.removeAllViews();
		_footerContainer.removeAllViews();
		View field;
		
		// The day line comes first and appears only for resort summaries.
		if (_resortSummary != null) {
			field = getDayField();
			if (field != null) {
				_fieldContainer.addView(field);
			}
		}
		
		// With no summary, only the day line (if any) is shown and the footer stays empty. Lines
		// are added in this order: lifts, runs, black, blue, green, unknown, red.
		if (_summary != null) {		
			field = getLiftField();
			if (field != null) {
			   _fieldContainer.addView(field);
			}
			field = getRunField();
			if (field != null) {
				_fieldContainer.addView(field);
			}
			field = getBlackField();
			if (field != null) {
			   _fieldContainer.addView(field);
			}
			field = getBlueField();
			if (field != null) {
			   _fieldContainer.addView(field);
			}
			field = getGreenField();
			if (field != null) {
			   _fieldContainer.addView(field);
			}
			field = getUnknownField();
			if (field != null) {
				_fieldContainer.addView(field);
			}
			field = getRedField();
			if (field != null) {
				_fieldContainer.addView(field);
			}
			
			// getStatusField creates the footer view on first use and refreshes its text on every
			// call.
			field = getStatusField();
			if (field != null) {
				setStatus(field);
			}
		}
		
		return;
	}
	
	View getView() {
		return _mainPanel;
	}
	
	private String getTextToShow(TrailAnalysisEntry entry, short type)
	{
		// Lifts get only a count, for example "3 Lifts". Other types build the count label, then
		// distance with its units, max speed, average speed and total time, plus vertical when
		// enabled. For example, a blue entry with num 4 starts "4 blue trails, " followed by those
		// values.
		int num = entry.num;
		String text;
		
		if (type == FeatureAttributesTable.LIFT) {
			text = num + " Lifts";
		}
		else {
			StringBuffer buff = new StringBuffer();
			
			if (type == FeatureAttributesTable.RUN) {
				buff.append(num + " Runs");
			}
			else if (type == FeatureAttributesTable.GREEN_TRAIL) {
				buff.append(num + " green trails");
			}
			else if (type == FeatureAttributesTable.BLUE_TRAIL) {
				buff.append(num + " blue trails");
			}
			else if (type == FeatureAttributesTable.BLACK_TRAIL) {
				buff.append(num + " black trails");
			}
			else if (type == FeatureAttributesTable.RED_TRAIL) {
				buff.append(num + " red trails");
			}
			
			// Unknown trails get no count label, so the separator is skipped and their text begins
			// directly with the distance.
			if (type != FeatureAttributesTable.UKNOWN_TRAIL) {
				buff.append(", ");
			}
			TrackStorePreferences prefs = TrackStorePreferences.getInstance();
			
			String maxSpeed = prefs.getSpeed(entry.max_speed);
			String avgSpeed = prefs.getSpeed(entry.avg_speed);
			long totalTime = entry.totaltime;
			String totTime = DateTimeUtil.getTimeInterval(totalTime);
			// Distance is joined to its units without a space, while the vertical value below is
			// separated from its units by one space.
			String dist = prefs.getDistance(entry.distance) + prefs.getDistanceUnits();
			buff.append(dist  + ", " + maxSpeed + " max, " + avgSpeed + " avg, " + totTime);
			// getStatusMessage checks the same preference, so the footer names vertical units
			// exactly when the lines show vertical values.
			boolean showVert = prefs.getShowVertical();
	    	String vert = "";
	    	if (showVert) {
	    		vert = ", " + prefs.getVertical(entry.altitude) + " "+ prefs.getVerticalUnits();
	    	}
		    buff.append(vert);
			text = buff.toString();
		}
		
		return text;
	}
	
	private View getLiftField() {
		View view = null;
		TrailAnalysisEntry entry = _summary.getLiftSummary();
		if (entry != null) {
			String text = getTextToShow(entry, FeatureAttributesTable.LIFT);
			// getSummaryField inflates a line only when it is passed null. Storing its result back
			// in the field is what makes later builds reuse the same view.
			_liftField = getSummaryField(_liftField, "Lifts:", text, Color.BLACK);
			view = _liftField;
		}
		return view;
	}
	
	private View getRunField() {
		View view = null;
		TrailAnalysisEntry entry = _summary.getRunSummary();
		if (entry != null) {
			String text = getTextToShow(entry, FeatureAttributesTable.RUN);
			_runField = getSummaryField(_runField, "Runs:", text, Color.BLACK);
			view = _runField;
		}
		return view;
	}
	
	private View getGreenField() {
		View view = null;
		TrailAnalysisEntry entry = _summary.getGreenSummary();
		if (entry != null) {
			String text = getTextToShow(entry, FeatureAttributesTable.GREEN_TRAIL);
			// Trail lines color their title with the trail colors from AnalysisViewBuilder, while
			// the lift, run and day lines use black.
			_greenField = getSummaryField(_greenField, "Green Trails:", text, AnalysisViewBuilder.GREEN_TRAIL_COLOR);
			view = _greenField;
		}
		return view;
	}
	
	private View getBlueField() {
		View view = null;
		TrailAnalysisEntry entry = _summary.getBlueSummary();
		if (entry != null) {
			String text = getTextToShow(entry, FeatureAttributesTable.BLUE_TRAIL);
			_blueField = getSummaryField(_blueField, "Blue Trails:", text, AnalysisViewBuilder.BLUE_TRAIL_COLOR);
			view = _blueField;
		}
		
		return view;
	}
	
	private View getBlackField() {
		View view = null;
		TrailAnalysisEntry entry = _summary.getBlackSummary();
		if (entry != null) {
			String text = getTextToShow(entry, FeatureAttributesTable.BLACK_TRAIL);
			_blackField = getSummaryField(_blackField, "Black Trails:", text, AnalysisViewBuilder.BLACK_TRAIL_COLOR);
			view = _blackField;
		}
		
		return view;
	}
	
	private View getUnknownField() {
		View view = null;
		TrailAnalysisEntry entry = _summary.getUnknownSummary();
		if (entry != null) {
			String text = getTextToShow(entry, FeatureAttributesTable.UKNOWN_TRAIL);
			_unknownField = getSummaryField(_unknownField, "Unknown:", text, AnalysisViewBuilder.UNKNOWN_TRAIL_COLOR);
			view = _unknownField;
		}
		return view;
	}
	
	private View getRedField() {
		View view = null;
		TrailAnalysisEntry entry = _summary.getRedSummary();
		if (entry != null) {
			String text = getTextToShow(entry, FeatureAttributesTable.RED_TRAIL);
			_redField = getSummaryField(_redField, "Red Trails:", text, AnalysisViewBuilder.RED_TRAIL_COLOR);
			view = _redField;
		}
		return view;
	}
	
	private View getDayField() {
		View view = null;
		if (_resortSummary != null) {
			// For example, 3 days gives "3 days"; the suffix does not change for 1.
			String text = _resortSummary.getNumDays() + " days";
			_dayField = getSummaryField(_dayField, "Days:", text, Color.BLACK);
			view = _dayField;
		}	
		return view;
	}
	
	private String getStatusMessage() {
		String distUnits = _prefs.getDistanceUnits();
		String speedUnits = _prefs.getSpeedUnits();
		// With vertical shown the message becomes "Dist in <d>, speed in <s>, Vert in <v>", using
		// the current unit strings.
		String mesg = "Dist in " + distUnits + ", speed in " + speedUnits;
		
		boolean showVert = _prefs.getShowVertical();
		if (showVert) {
			
			String vertUnits = _prefs.getVerticalUnits();
			mesg = mesg + ", Vert in " + vertUnits;
		}
		
		return mesg;
	}
	
	private TextView getStatusField () {
		
		if (_statusField == null)
		{
			// Passing false skips the left gravity, since centered gravity is set right after.
			_statusField = getTextViewForSummary(false);
			_statusField.setGravity(Gravity.CENTER_HORIZONTAL |
					                Gravity.CENTER_VERTICAL);
			_statusField.setBackgroundColor(Color.GRAY);
		}
		
		if (_statusField != null) {
			String mesg = getStatusMessage();
			_statusField.setText(mesg);
		}
		
		return _statusField;
	}
	
	private void setStatus(View field) {
		_footerContainer.addView(field);
		return;
	}
	
	TextView getTextViewForSummary(boolean useDefaultGravity) {
		TextView textView = (TextView)_inflater.inflate(android.R.layout.simple_list_item_1, null);
		
		if (useDefaultGravity) {
			textView.setGravity(Gravity.LEFT |Gravity.CENTER_VERTICAL);
		}
		// The divider is set as the bottom compound drawable, so each text view draws its own
		// separator under its text.
		textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, android.R.drawable.divider_horizontal_dim_dark);
		return textView;
	}
	
	private View getSummaryField(View field, String titleText, String body, int textColor) {
		// Only a newly inflated line gets its title and color. A reused line keeps its first title
		// and color, so later calls change only the body text.
		if (field == null) {
			field = _inflater.inflate(R.layout.summary_line, null);			
			TextView titleField = (TextView)field.findViewById(R.id.leftText);			
			titleField.setTextColor(textColor);
			titleField.setText(titleText);			
		}
		
		TextView bodyField = (TextView)field.findViewById(R.id.rightText);
		bodyField.setText(body);
		
		return field;
	}
}
