/*
 * Runs an on-map route editor. It wires the inflated toolbar, a four-arrow move pad and two
 * buttons supplied by the caller to edits on an EditableRoute, mirrors each edit onto map overlays
 * through AddEditableRouteToMap, and saves on a background thread. startRouteEditing must run
 * before any edit handler, because those handlers dereference _editableRoute and _editgl;
 * cancelRouteCreationBody clears that state again. The editor mode decides which caller buttons
 * are shown and whether a line is drawn from the last route point to the map centre. Taps on
 * points store an index plus _bubbleTapMode, which the later action dialogs and move presses read;
 * edits set a dirty flag that the post-save dialog reads and clears.
 */
package milator.mbglintf;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mapbox.mapboxgl.geometry.LatLng;
import com.mapbox.mapboxgl.views.DoubleCoordAndInt;
import com.mapbox.mapboxgl.views.FloatCoord;
import com.mapbox.mapboxgl.views.MapView;

import java.util.Vector;

import milator.analyzersimple.TrackAnalyzerBasic;
import milator.appirater.FeatureFlag;
import milator.map.CanvasPoint;
import milator.pois.Poi;
import milator.storage.EditableRouteSaverLoader;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.tracker.EditableRoute;
import milator.tracker.EditableRouteImpl;
import milator.util.FileUtil;
import milator.util.FloatVector;
import milator.util.IntVector;
import milator.util.ProjectionUtil;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;
import milator.view.RepeatListener;

/**
 * Plays three roles: it receives save results from EditableRouteSaverLoader, it is registered with
 * the map layout as an overlay controller, and it receives taps on route points and way points.
 */
public class RouteCreationController implements EditableRouteSaverLoader.EditableRouteSaverLoaderListener,
OverlayViewController, AddEditableRouteToMap.TapOnRoutePointListener
{
    /**
     * Arrow characters used as the labels of the move pad buttons.
     */
    public static final String DOWN_ARROW_SIGN = "\u2193";
    public static final String UP_ARROW_SIGN = "\u2191";
    public static final String LEFT_ARROW_SIGN = "\u2190";
    public static final String RIGHT_ARROW_SIGN = "\u2192";
    
	/**
	 * These values feed two fields: _currEditorMode, the toolbar mode, and _bubbleTapMode, the
	 * kind of point last acted on. As an editor mode, WAY_POINT_TAPPED_MODE is what the route
	 * button sets, and it is the mode showDashedLineIfNecessary treats as route mode.
	 */
	private static final int ROUTE_POINT_TAPPED_MODE=0;
	private static final int WAY_POINT_TAPPED_MODE=1;
	private static final int NEW_ALONG_ROUTE_WAY_POINT_MODE=2;
	private static final int UNKNOWN_POINT_TAPPED_MODE=-1;
	
	/**
	 * Holds the endpoints, as integer Mercator canvas coordinates, that the dashed line was last
	 * drawn with, so an unchanged pair skips the redraw; -1 in every field means nothing has been
	 * drawn yet.
	 */
	class PointsConnectingLine
    {
        public int fromx, fromy, tox, toy;
        public PointsConnectingLine(int fx, int fy, int tx, int ty)
        {
            updateState(fx, fy, tx, ty);
        }
        public void updateState(int fx, int fy, int tx, int ty)
        {
            fromx = fx; fromy = fy; tox = tx; toy = ty;
        }
    }
    /**
     * Shows a fixed help text on long press; returning true marks the long press as consumed.
     */
    class HelpLongClickListener implements View.OnLongClickListener
	{
		HelpLongClickListener(String message)
		{
			_messageOnLongClick = message;
		}
		
		public boolean onLongClick(View v)
		{
			Toast toast=getHelpToast(_messageOnLongClick);
			toast.show();
			return true;
		}
		
		private String _messageOnLongClick;
	}
	private Toast _helpToast;
	/**
	 * Creates a single toast on first use and then only changes its text, so each long press
	 * reuses the same toast object.
	 */
	private Toast getHelpToast(String str)
	{
		if ( _helpToast == null )
		{
			_helpToast = Toast.makeText(_activity, "", Toast.LENGTH_SHORT);
			_helpToast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
		}
		_helpToast.setText(str);
		return _helpToast;
	}
	private ActivityWithBuiltInDialogs _activity;
	private MapViewLayout _mlv;
	private MapView _mapView;
	
	private LinearLayout _topView;
	private ImageButton _panModeButton;
	private ImageButton _alongRouteWayPointButton;
	private ImageButton _routeModeButton;
	private Button	_deleteLastPointButton;
	private ImageButton _saveRouteButton;
	private ImageButton _cancelCreationButton;
	
	private LinearLayout _movePointView;
	
	private EditableRoute _editableRoute;
	private PointsConnectingLine _lastDashedLineState;
	
    /**
     * The two Button arguments belong to the caller's layout; this controller only sets their
     * listeners, visibility and position.
     */
    public RouteCreationController(ActivityWithBuiltInDialogs activity,
			MapViewLayout mlv,
			Button newRtPtButton,
			Button deleteLastPointButton)
	{
		_activity = activity;
		_mlv      = mlv;
		_mapView  = _mlv._mapView;
		_helpToast = null;
		
		// This must run before setEditorMode at the end of the constructor, which toggles this
		// button's visibility.
		setNewRoutePointButton(newRtPtButton);
		
		LayoutInflater inflater
		= (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflated without a parent; the caller attaches it after fetching it through getTopView.
		_topView = (LinearLayout) inflater.inflate(R.layout.route_creation_bar,
					null);
		
		_panModeButton = (ImageButton) _topView.findViewById(R.id.pan);
		
		_panModeButton.setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick(View v)
					{
						panModeButtonClicked();
					}
				});
		
		_panModeButton.setOnLongClickListener(
				new HelpLongClickListener(
						"Pan Mode"));
		
		_alongRouteWayPointButton = (ImageButton) _topView.findViewById(R.id.alongroutewaypoint);
		_alongRouteWayPointButton.setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick(View v)
					{
						alongRouteWayPointButtonClicked();
					}
				});
		
		_alongRouteWayPointButton.setOnLongClickListener(
				new HelpLongClickListener(
						"Drop Marker"));
		
		_routeModeButton   = (ImageButton) _topView.findViewById(R.id.newroutepoint);
		_routeModeButton.setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick(View v)
					{
						routeModeButtonClick();
					}
				});
		
		_routeModeButton.setOnLongClickListener(
				new HelpLongClickListener(
						"Route Mode"));
		
		_deleteLastPointButton = deleteLastPointButton;
		_deleteLastPointButton.setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick(View v)
					{
						deleteRoutePointButtonClick();
					}
				});
		
		_saveRouteButton = (ImageButton) _topView.findViewById(R.id.saveroute);
		
		_saveRouteButton.setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick(View v)
					{
						saveRouteButtonClick();
					}
				});
		
		_saveRouteButton.setOnLongClickListener(
				new HelpLongClickListener(
						"Save"));
		
		_cancelCreationButton = (ImageButton) _topView.findViewById(R.id.cancelcreation);
		
		_cancelCreationButton.setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick(View v)
					{
						cancelRouteCreationClick();
					}
				});
		
		_cancelCreationButton.setOnLongClickListener(
				new HelpLongClickListener(
						"Cancel"));
		
		// The move pad starts hidden and only enableMoveControl(true), reached from a Move action,
		// shows it.
		_movePointView = (LinearLayout) inflater.inflate(
		R.layout.move_point_control, null);
		
		_movePointView.setVisibility(View.GONE);
		Button northButton = (Button) _movePointView.findViewById(R.id.row0col1);
		northButton.setText(UP_ARROW_SIGN);
		// Direction codes are 1 north, 8 west, 4 east and 2 south, matching the switch in
		// updateEditableRouteForMovePoint.
		northButton.setOnTouchListener(new RepeatListener(
		new View.OnClickListener() {
			public void onClick(View view)
			{
				movePoint(1);
			}
		}));
		Button westButton = (Button) _movePointView.findViewById(R.id.row1col0);
		westButton.setText(LEFT_ARROW_SIGN);
		westButton.setOnTouchListener(new RepeatListener(
		new View.OnClickListener() {
			public void onClick(View view)
			{
				movePoint(8);
			}
		}));
		Button eastButton = (Button) _movePointView.findViewById(R.id.row1col2);
		eastButton.setText(RIGHT_ARROW_SIGN);
		eastButton.setOnTouchListener(new RepeatListener(
		new View.OnClickListener() {
			public void onClick(View view)
			{
				movePoint(4);
			}
		}));
		Button southButton = (Button) _movePointView.findViewById(R.id.row2col1);
		southButton.setText(DOWN_ARROW_SIGN);
		southButton.setOnTouchListener(new RepeatListener(
		new View.OnClickListener() {
			public void onClick(View view)
			{
				movePoint(2);
			}
		}));

		enableMoveControl(false);
		
		setEditorMode(ROUTE_POINT_TAPPED_MODE);
		
		// A null route keeps isRouteEditingOn false, so showDashedLineIfNecessary does nothing
		// until startRouteEditing supplies a route; a handle of 0 means no dashed polyline exists.
		_editableRoute      = null;
		_lastDashedLineState = new PointsConnectingLine(-1, -1, -1, -1);
		_lastDashedLine      = 0;
		_editgl = null;
	}

	private int _currEditorMode;
	/**
	 * Pan mode and the drop-marker mode hide the add-point and delete-last-point buttons; the
	 * route mode shows them. Every mode change also hides the move pad and re-evaluates the dashed
	 * line.
	 */
	private void setEditorMode(int mode)
	{
		_currEditorMode = mode;
		if ((_currEditorMode == ROUTE_POINT_TAPPED_MODE ||
			_currEditorMode == NEW_ALONG_ROUTE_WAY_POINT_MODE))
		{
			_deleteLastPointButton.setVisibility(View.GONE);
			_newRtPtButton.setVisibility(View.GONE);
		}
		else
		{
			_deleteLastPointButton.setVisibility(View.VISIBLE);
			_newRtPtButton.setVisibility(View.VISIBLE);
		}
		
		enableMoveControl(false);
		showDashedLineIfNecessary();
	}
	public int getEditorMode()
	{
		return _currEditorMode;
	}
	public void setVisibility(int visibility)
	{
		_topView.setVisibility(visibility);
	}

	public View getTopView()
	{
		return _topView;
	}

	public View getMovePointView()
	{
		return _movePointView;
	}

	private EditableRouteSaverLoader _ersu = null;
	private TrackStore.TrackEntry _currTrackEntry = null;
	/**
	 * With both arguments null a new empty route is created, taking the edge-distance setting from
	 * preferences, and a later save will ask for a name; otherwise the given entry and route are
	 * edited and a save reuses the entry's name.
	 */
	public void startRouteEditing(TrackStore.TrackEntry trackEntry, EditableRoute editableRoute)
	{
		setVisibility(View.VISIBLE);
		setEditorMode(ROUTE_POINT_TAPPED_MODE);
		if ( trackEntry == null && editableRoute == null )
		{
			_currTrackEntry = null;
			TrackStorePreferences prefs = TrackStorePreferences
			.getInstance();
			boolean computeEdgeDist = prefs.getDrawEdgeDistAndDirection();
			_editableRoute = new EditableRouteImpl(computeEdgeDist);
		} else {
			_currTrackEntry = trackEntry;
			_editableRoute  = editableRoute;
		}
		// Registering as an overlay controller is what routes mapViewUpdated and
		// reposition_children here; the overlays are built last because they need _editableRoute.
		_mlv.setUpRouteEditing(true);
		_mlv.addOverlayViewController(this, null);
		setUpMGLOverlays();
	}
	private AddEditableRouteToMap _editgl;
	/**
	 * Builds a fresh overlay helper with a pin for every route point, then resets the dashed-line
	 * handle to 0 and the cached endpoints to -1, so the next showDashedLineIfNecessary creates
	 * and draws a new polyline.
	 */
	private void setUpMGLOverlays()
	{
		_editgl = new AddEditableRouteToMap(
								_mlv,
								_editableRoute,
								this);
		_editgl.setUpMGLOverlays(AddEditableRouteToMap.ADD_PIN_FOR_ALL_LON_LATS);
		_lastDashedLine      = 0;
		if (_lastDashedLineState == null)
		{
			_lastDashedLineState = new PointsConnectingLine(-1, -1, -1, -1);
		}
		_lastDashedLineState.updateState(-1, -1, -1, -1);
	}
	private Button _newRtPtButton = null;

	/**
	 * Switching to WAY_POINT_TAPPED_MODE shows the add-point and delete-last-point buttons and
	 * turns on the dashed line from the last point to the map centre.
	 */
	private void routeModeButtonClick()
	{
		getEditorMode();
		setEditorMode(WAY_POINT_TAPPED_MODE);
	}
	/**
	 * Appends the map centre as a route point unless TrackAnalyzerBasic reports it too close to
	 * the last point. The first point is named Start and later ones Marker n, where n equals the
	 * number of points before adding; with three points, lastIndex is 2 and the new point, index
	 * 3, becomes Marker 3. Only the new pin is added before the route line is redrawn.
	 */
	private void newRtPtButtonClicked()
	{
		LatLng pos = _mapView.getCenterCoordinate();
		float longitude = (float) pos.getLongitude();
		float latitude  = (float) pos.getLatitude();
		FloatVector longitudearray = _editableRoute.getLongitudeArray();
		int lastIndex = -1;
		if (longitudearray.getSize() > 0)
		{
			lastIndex = longitudearray.getSize() - 1;
			float lastlongitude = longitudearray.elementAt(lastIndex);
			float lastlatitude  = _editableRoute.getLatitudeArray()
			.elementAt(lastIndex);
			boolean tooClose = TrackAnalyzerBasic.getTooCloseToLastPoint(
					lastlatitude, lastlongitude, latitude, longitude);
			if (tooClose)
			{
				return;
			}
		}
		String name;
		if (lastIndex == -1) {
			name = "Start";
		} else {
			name = "Marker " + (lastIndex + 1);
		}
		_editableRoute.addLonLat(longitude, latitude, name);
		setSomethingEdited();
		_editgl.addNewOnRoutePointUILayer(AddEditableRouteToMap.ADD_PIN_FOR_LAST_LON_LAT);
		_editgl.redrawRouteline();
	}
	/**
	 * Does nothing on an empty route; otherwise the model drops its last point and the overlay
	 * drops the pin at the index that point had, cnt - 1.
	 */
	private void deleteRoutePointButtonClick()
	{
		int cnt = _editableRoute.getNumLonLats();
		if (cnt > 0)
		{
			_editableRoute.deleteLastRoutePoint();
			_editgl.deleteRoutePointUILayer(cnt - 1);
			setSomethingEdited();
		}
	}
	private void saveRouteButtonClick()
	{
		saveRouteButtonClickBody();
	}
	private void cancelRouteCreationClick()
	{
		cancelRouteCreationWithAsking();
	}
	public boolean isRouteEditingOn()
	{
		return (_editableRoute != null);
	}
	/**
	 * The position is read only after Yes is pressed, in newAlongRouteWayPoint, so it is the
	 * crosshair position at confirmation time.
	 */
	private void showDialogForNewAlongRouteWayPoint()
	{
		String title = "Drop Marker?";
		String mesg = "Drop Marker under crosshairs?";
		_activity.prepareAskDialog(title, mesg,
								_clickedYesForNewAlongRoutePoint,
								null);
		_activity.showDialog(2);
	}
	private DialogInterface.OnClickListener _clickedYesForNewAlongRoutePoint
	 = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int whichButton)
		{
			try
			{
				// Any exception while dismissing is ignored so that the follow-up action still
				// runs; the other dialog listeners use the same pattern.
				_activity.dismissDialog(2);
			} catch (Exception ex)
			{ ; }
			newAlongRouteWayPoint();
		}
	};
	public void bubbleViewTapped()
	{
	}
	/**
	 * Records which kind of point the last tap or toolbar action concerned. movePoint and
	 * updateEditableRouteForMovePoint act only for ROUTE_POINT_TAPPED_MODE or
	 * WAY_POINT_TAPPED_MODE, so after the drop-marker button sets NEW_ALONG_ROUTE_WAY_POINT_MODE,
	 * move presses do nothing until a point is tapped again.
	 */
	int _bubbleTapMode = UNKNOWN_POINT_TAPPED_MODE;
	private void showBubbleFor(float x, float y, int bubbleTapMode)
	{
		_bubbleTapMode = bubbleTapMode;
		switch (_bubbleTapMode)
		{
			case ROUTE_POINT_TAPPED_MODE:
				showRoutePointActions();
				break;
			case WAY_POINT_TAPPED_MODE:
				showAlongRouteWayPointActions();
				break;
			case NEW_ALONG_ROUTE_WAY_POINT_MODE:
				showDialogForNewAlongRouteWayPoint();
				break;
			default:
				break;
		}
	}
	private int _alongRouteWayPointIndex = -1;
	/**
	 * The index is stored even when no way point exists there; the action dialog opens only when
	 * one does.
	 */
	public void tappedOnAlongRouteWayPoint(int wayPointIndex)
	{
		_alongRouteWayPointIndex = wayPointIndex;
		Poi poi = _editableRoute.getAlongRouteWayPoint(_alongRouteWayPointIndex);
		if ( poi != null )
		{
			showBubbleFor(Float.NaN, Float.NaN, WAY_POINT_TAPPED_MODE);
		}
	}
	private void showAlongRouteWayPointActions()
	{
		// The order of these labels must match the cases in AlongRouteActionClickResponse: 0
		// Rename, 1 Delete, 2 Move; Cancel at 3 falls to the default case.
		String[] routeActions = { "Rename", "Delete", "Move", "Cancel" };
		_activity.prepareActionsListDialog(routeActions, "Select Action",
										_alongRouteActionClickResponder);
		_activity.showDialog(7);
	}
	
	AdapterView.OnItemClickListener _alongRouteActionClickResponder =
	new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView parent, View view,
				int position, long id)
		{
			try
			{
				_activity.dismissDialog(7);
			} catch (Exception ex)
			{ ; }
			AlongRouteActionClickResponse(position);
		}
	};
	private void AlongRouteActionClickResponse(int position)
	{
		switch (position)
		{
		case 0:
			renameAlongRouteWayPoint();
			break;
		case 1:
			deleteAlongRouteWayPoint();
			break;
		case 2:
			moveAlongRouteWayPoint();
			break;
		default:
			break;
		}
	}
	/**
	 * Opens the rename dialog only if the selected way point exists, prefilled with its current
	 * name.
	 */
	private void renameAlongRouteWayPoint()
	{
		Poi poi = _editableRoute.getAlongRouteWayPoint(_alongRouteWayPointIndex);
		if ( poi != null )
		{
			String initText = poi.getName();
			_activity.prepareCustomTextInputDialog(
					2,
					"Ok", "Cancel",
					"",
					"Way Point name/desc",
					"Please enter Way Point name/description.",
					initText, 
					_alongRouteWayPointNameEditedListener, null, null);
			_activity.showDialog(4);
		}
	}
	ActivityWithBuiltInDialogs.TextInputListener _alongRouteWayPointNameEditedListener =
	  new ActivityWithBuiltInDialogs.TextInputListener()
	  {
		  public void onTextEntered(String text)
		  {
			editAlongRouteWayPointName(text);  
		  }
	  };
	/**
	 * A null or empty name shows an info dialog and leaves the text dialog undismissed. The
	 * dismiss, rename and flag steps share one try block, so an exception in any step silently
	 * skips the steps after it.
	 */
	private void editAlongRouteWayPointName(String text)
	{
		if ((text != null) && (!text.equals("")))
		{
			try
			{
				_activity.dismissDialog(4);
				_editableRoute.setAlongRouteWayPointName(_alongRouteWayPointIndex, text);
				setSomethingEdited();
			}
			catch(Exception e) {}
		}
		else
		{
			String title = "Empty name.";
			String msg = "Please enter a valid point name/description.";
			_activity.prepareInfoDialog(title, msg, null);
			_activity.showDialog(1);
		}
	}
	/**
	 * The model and the overlay are updated with the same index, model first.
	 */
	private void deleteAlongRouteWayPoint()
	{
		try
		{
			_editableRoute.deleteAlongRouteWayPoint(_alongRouteWayPointIndex);
			_editgl.deleteAlongRouteWayPointUILayer(_alongRouteWayPointIndex);
			setSomethingEdited();
		}
		catch(Exception e) {}
	}
	/**
	 * Only shows the pad; later presses act on _alongRouteWayPointIndex because the tap already
	 * set _bubbleTapMode to WAY_POINT_TAPPED_MODE.
	 */
	private void moveAlongRouteWayPoint()
	{
		enableMoveControl(true);
	}
	int _routePointIndex = -1;
	/**
	 * The index is used as a position in the route's Mercator and name arrays by the actions and
	 * move code that follow.
	 */
	public void tappedOnRoutePoint(int floatPathIndex)
	{
		_routePointIndex = floatPathIndex;
		showBubbleFor(Float.NaN, Float.NaN, ROUTE_POINT_TAPPED_MODE);
	}
	/**
	 * Each field holds the list position of one action in the most recently built route-point
	 * dialog, or -1 when that action was left out, so no click position can match it.
	 */
	int _renameIndexRoutePointAction = -1;
	int _deleteIndexRoutePointAction = -1;
	int _moveIndexRoutePointAction = -1;
	int _addPriorIndexRoutePointAction = -1;
	int _addAfterIndexRoutePointAction = -1;
	int _cancelIndexRoutePointAction = -1;
	/**
	 * Rename, Delete and Move always take positions 0 to 2, and the midway options appear only
	 * when the route allows them, which shifts Cancel. If only the after option is allowed, the
	 * list is Rename, Delete, Move, Add Point Midway After, Cancel, giving after 3, prior -1 and
	 * cancel 4. All indices are reset first so values from an earlier point cannot match.
	 */
	private void showRoutePointActions()
	{
		_renameIndexRoutePointAction = -1;
		_deleteIndexRoutePointAction = -1;
		_moveIndexRoutePointAction = -1;
		_addPriorIndexRoutePointAction = -1;
		_addAfterIndexRoutePointAction = -1;
		_cancelIndexRoutePointAction = -1;
		Vector vec = new Vector();
		int currIndex = 0;
		{
			_renameIndexRoutePointAction = currIndex;
			vec.addElement("Rename");
			currIndex++;
		}
		{
			_deleteIndexRoutePointAction = currIndex;
			vec.addElement("Delete");
			currIndex++;
		}
		{
			_moveIndexRoutePointAction = currIndex;
			vec.addElement("Move");
			currIndex++;
		}
		if (_editableRoute.canAddPointMidwayPrior(_routePointIndex))
		{
			_addPriorIndexRoutePointAction = currIndex;
			vec.addElement("Add Point Midway Prior");
			currIndex++;
		}
		if (_editableRoute.canAddPointMidwayAfter(_routePointIndex))
		{
			_addAfterIndexRoutePointAction = currIndex;
			vec.addElement("Add Point Midway After");
			currIndex++;
		}
		{
			_cancelIndexRoutePointAction = currIndex;
			vec.addElement("Cancel");
			currIndex++;
		}
		int sz = vec.size();
		String[] routeActions = new String[sz];
		for (int i = 0; i < sz; i++)
		{
			routeActions[i] = (String) vec.elementAt(i);
		}
		_activity.prepareActionsListDialog(routeActions, "Select Action",
										_routeActionClickResponder);
		_activity.showDialog(7);
	}
	
	AdapterView.OnItemClickListener _routeActionClickResponder =
	new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView parent, View view,
				int position, long id)
		{
			try
			{
				_activity.dismissDialog(7);
			} catch (Exception ex)
			{ ; }
			RouteActionClickResponse(position);
		}
	};
	/**
	 * Positions are compared with the indices recorded when the list was built; Cancel, or any
	 * unmatched position, does nothing.
	 */
	private void RouteActionClickResponse(int position)
	{
		if (position == _renameIndexRoutePointAction)
		{
			renameRoutePoint();
		}
		else if (position == _deleteIndexRoutePointAction)
		{
			deleteRoutePoint();
		}
		else if (position == _moveIndexRoutePointAction)
		{
			moveRoutePoint();
		}
		else if (position == _addPriorIndexRoutePointAction)
		{
			addPriorRoutePoint();
		}
		else if (position == _addAfterIndexRoutePointAction)
		{
			addAfterRoutePoint();
		}
	}
	/**
	 * Unlike the way-point rename, this dialog opens even if no point is found, with an empty
	 * initial text.
	 */
	private void renameRoutePoint()
	{
		String initText = "";
		Poi poi = _editableRoute.getRoutePoint(_routePointIndex);
		if ( poi != null )
		{
			initText = poi.getName();
		}
		_activity.prepareCustomTextInputDialog(
				2,
				"Ok", "Cancel",
				"",
				"Route point name/desc",
				"Please enter route point name/description.",
				initText, 
				_routePointNameEditedListener, null, null);
		_activity.showDialog(4);
	}
	ActivityWithBuiltInDialogs.TextInputListener _routePointNameEditedListener =
	  new ActivityWithBuiltInDialogs.TextInputListener()
	  {
		  public void onTextEntered(String text)
		  {
			editRoutePointName(text);  
		  }
	  };
	private void editRoutePointName(String text)
	{
		if ((text != null) && (!text.equals("")))
		{
			try
			{
				_activity.dismissDialog(4);
				_editableRoute.setRoutePointName(_routePointIndex, text);
				setSomethingEdited();
			}
			catch(Exception e) {}
		}
		else
		{
			String title = "Empty name.";
			String msg = "Please enter a valid point name/description.";
			_activity.prepareInfoDialog(title, msg, null);
			_activity.showDialog(1);
		}
	}
	private void deleteRoutePoint()
	{
		try
		{
			_editableRoute.deleteRoutePoint(_routePointIndex);
			_editgl.deleteRoutePointUILayer(_routePointIndex);
			setSomethingEdited();
		}
		catch(Exception e) {}
	}
	private void moveRoutePoint()
	{
		enableMoveControl(true);
	}
	/**
	 * Inserts a point midway before the selected one; the overlay update takes no index.
	 */
	private void addPriorRoutePoint()
	{
		try
		{
			_editableRoute.addPointMidwayPrior(_routePointIndex);
			_editgl.addRoutePointMidwayUILayer();
			setSomethingEdited();
		}
		catch(Exception e) {}
	}
	private void addAfterRoutePoint()
	{
		try
		{
			_editableRoute.addPointMidwayAfter(_routePointIndex);
			_editgl.addRoutePointMidwayUILayer();
			setSomethingEdited();
		}
		catch(Exception e) {}
	}
	private void panModeButtonClicked()
	{
		setEditorMode(ROUTE_POINT_TAPPED_MODE);
	}
	/**
	 * Opens the drop-marker confirmation, then returns the toolbar to pan mode, which hides the
	 * add and delete buttons and the dashed line.
	 */
	private void alongRouteWayPointButtonClicked()
	{
		showBubbleFor(Float.NaN, Float.NaN, NEW_ALONG_ROUTE_WAY_POINT_MODE);
		setEditorMode(ROUTE_POINT_TAPPED_MODE);
	}
	private float []_tmp2floats = new float[2];
	/**
	 * Hold the crosshair position captured at confirmation, so panning while the name is being
	 * typed does not change where the way point lands; NaN until the first capture.
	 */
	private float _longitudeForAlongRouteWayPoint = Float.NaN;
	private float _latitudeForAlongRouteWayPoint  = Float.NaN;
	private void newAlongRouteWayPoint()
	{
		LatLng pos = _mapView.getCenterCoordinate();
		_longitudeForAlongRouteWayPoint = (float) pos.getLongitude();
		_latitudeForAlongRouteWayPoint = (float) pos.getLatitude();
		_activity.prepareTextInputDialog("Way point name/desc",
				"Please enter way point name/description.",
				"", _newWayPointNameEnteredListener, null);
		_activity.showDialog(4);
	}
	ActivityWithBuiltInDialogs.TextInputListener _newWayPointNameEnteredListener =
	  new ActivityWithBuiltInDialogs.TextInputListener()
	  {
		  public void onTextEntered(String text)
		  {
			newAlongRouteWayPointName(text);  
		  }
	  };
	/**
	 * The way point is added at the stored position, not at the current map centre, and the same
	 * empty-name handling as the rename paths applies.
	 */
	private void newAlongRouteWayPointName(String text)
	{
		if ((text != null) && (!text.equals("")))
		{
			try
			{
				_activity.dismissDialog(4);
				_editableRoute.addAlongRouteWayPoint(_longitudeForAlongRouteWayPoint,
						_latitudeForAlongRouteWayPoint,
						text);
				_editgl.addAlongRouteWayPointUILayer(false);
				setSomethingEdited();
			}
			catch(Exception e) {}
		}
		else
		{
			String title = "Empty name.";
			String msg = "Please enter a valid point name/description.";
			_activity.prepareInfoDialog(title, msg, null);
			_activity.showDialog(1);
		}
	}
	/**
	 * A route with no track entry asks for a name first; an entry that already exists is saved
	 * again under its own name without a prompt.
	 */
	private void saveRouteButtonClickBody()
	{
		if (_currTrackEntry == null)
		{
			_activity.prepareTextInputDialog("Enter name",
					"Please enter route name.",
					"", _routeNameEnteredListener, null);
			_activity.showDialog(4);
		}
		else
		{
			String name = _currTrackEntry.getName();
			saveRouteWithName(name);
		}
	}
	ActivityWithBuiltInDialogs.TextInputListener _routeNameEnteredListener = new ActivityWithBuiltInDialogs.TextInputListener() {
		public void onTextEntered(String text) {
			saveRouteWithName(text);
		}
	};
	
	/**
	 * Shows a non-cancellable progress dialog, then runs a new EditableRouteSaverLoader, with
	 * operation 0 and this controller as listener, on its own thread. The result comes back
	 * through editableRouteOperResult, which dismisses the same progress dialog id 3.
	 */
	private void saveRouteWithName(String name)
	{
		if ((name != null) && (!name.equals("")))
		{
			try
			{
				_activity.dismissDialog(4);
			} catch (Exception e)
			{
				;
			}
			_ersu
			= new EditableRouteSaverLoader(0, this);
			_ersu.setSaveArgs(_editableRoute, _currTrackEntry, name);
			_activity.prepareNonCancellableProgressDialog("Saving.", "Please wait while we save edited route ...");
			_activity.showDialog(3);
			Thread thr = new Thread(_ersu);
			thr.start();
		}
		else
		{
			String title = "Empty name.";
			String msg = "Please enter a valid route name.";
			_activity.prepareInfoDialog(title, msg, null);
			_activity.showDialog(1);
		}
	}
	/**
	 * Called from the save thread; the work is posted to the UI thread because it touches dialogs
	 * and controller fields.
	 */
	public void editableRouteOperResult(final int oper, final boolean err, final String errMsg,
						final TrackStore.TrackEntry trackEntry, final EditableRoute editableRoute)
	{
		_activity.runOnUiThread
		(
				new Runnable()
				{
					public void run()
					{
						PostEditableRouteOperResult(oper, err, errMsg, trackEntry, editableRoute);
					}
				}
		);
	}
	/**
	 * The new-route flag is computed before _currTrackEntry is updated. After a first save stores
	 * the returned entry, later saves skip the name prompt and show the edited-track message
	 * instead. On error the message shown is errMsg, or empty if it is null.
	 */
	private void PostEditableRouteOperResult(int oper, boolean err, final String errMsg,
						final TrackStore.TrackEntry trackEntry, final EditableRoute editableRoute)
	{
		try
		{
			_activity.dismissDialog(3);
		} catch (Exception ex)
		{ ; }
		if ( err )
		{
			String mesg = "";
			if (errMsg != null)
			{
				mesg+= errMsg;
			}
			String title = "Error";
			_activity.prepareInfoDialog(title, mesg, null);
			_activity.showDialog(1);
		} else {
			boolean newTrack;
			if (_currTrackEntry == null) {
				newTrack = true;
			} else {
				newTrack = false;
			}
			
			// A null entry from the saver keeps the previous one.
			if ( trackEntry != null )
			{
				_currTrackEntry = trackEntry;
			}
			String title = "Save successful.";
			String mesg;
			if (newTrack)
			{
				mesg = "You can access the saved route any time from \"Route Manager\" -> \"Routes\"";
			} else {
				mesg = "Edited track was saved successfully.";
			}
			_activity.prepareInfoDialog(title, mesg, _askForRating);
			_activity.showDialog(1);
		}
	}
	DialogInterface.OnClickListener _askForRating
	= new DialogInterface.OnClickListener()
	{
    	// The dirty flag is read before being cleared, so the export prompt reflects edits made
    	// since the last successful save. Export is offered only when something was edited, no
    	// rating alert was shown, an entry exists and FileUtil.ALLOW_PROMPT_EXPORT is set; that
    	// path requires the hosting activity to be a TrackNavigatorActivity.
    	public void onClick(DialogInterface dialog, int whichButton)
    	{
    		boolean somethingEdited = isSomethingEdited();
    		
    		clearSomethingEdited();
			try
			{
				_activity.dismissDialog(1);
			} catch (Exception doNothing)
			{
				;
			}
			
			boolean ratingAlertShown = _activity.significantEventForRating(FeatureFlag.SAVE_MANUAL_ROUTE);
			
    		if (somethingEdited && (!ratingAlertShown) && (_currTrackEntry != null) && FileUtil.ALLOW_PROMPT_EXPORT)
    		{
    			TrackNavigatorActivity activity = (TrackNavigatorActivity)_activity;
    			TrackListScreenNavigator trackNavigator = activity._trackNavigator;
	           	Vector exportableV = new Vector();
	           	exportableV.addElement(_currTrackEntry);
	           	trackNavigator.exportAction(true, exportableV, null, 0);
    		}
    	}
	};
	private void setNewRoutePointButton(Button btn)
	{
		_newRtPtButton = btn;
		_newRtPtButton.setOnClickListener(
				new
				View.OnClickListener()
				{
					public void onClick(View v)
					{
						newRtPtButtonClicked();
					}
				}
				);
	}
	/**
	 * Called from reposition_children and uses the button's measured size. For a parent spanning 0
	 * to 1080 by 0 to 1920 and a 200 by 100 button, cx is 540 and cy is 960, so the button is laid
	 * out at 580, 910 to 780, 1010.
	 */
	void onLayoutNewRouteButton(boolean changed, int left, int top,
							int right, int bottom)
	{
		if (_newRtPtButton != null) {
		// Places the button just right of the view's center, vertically centered
		int w = _newRtPtButton.getMeasuredWidth();
		int h = _newRtPtButton.getMeasuredHeight();
		int cx = (left + right) / 2;
		int cy = (top + bottom) / 2;
		int lx = cx + 40;
		int ly = cy - h / 2;
		_newRtPtButton.layout(lx, ly, lx + w, ly + h);
		}
	}
	public void cancelRouteCreationWithAsking()
	{
		String title = "Exit Route Editing?";
		String mesg = "This will finish your route editing session. Please make sure that you've saved route before selecting 'Yes'. " +
					"Continue?";
		
		_activity.prepareAskDialog(title, mesg, _cancelRouteCreationClicked, null);
		_activity.showDialog(2);
	}
	
	private DialogInterface.OnClickListener _cancelRouteCreationClicked
	 = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int whichButton)
		{
			try
			{
				_activity.dismissDialog(2);
			} catch (Exception ex)
			{ ; }
			cancelRouteCreationBody();
		}
	};
	
	/**
	 * Nulling the route makes isRouteEditingOn false, so later map updates no longer touch the
	 * dashed line; the controller then unregisters and frees its map objects.
	 */
	private void cancelRouteCreationBody()
	{
		setVisibility(View.GONE);
		_newRtPtButton.setVisibility(View.GONE);
		_deleteLastPointButton.setVisibility(View.GONE);
		enableMoveControl(false);
		_editableRoute         = null;
		_mlv.setUpRouteEditing(false);
		
		_mlv.removeOverlayViewController(this);
		
		removeGLObjects();
	}
	/**
	 * A handle of 0 means no polyline exists; resetting it to 0 after removal keeps a second call
	 * from removing it again.
	 */
	private void removeGLObjects()
	{
		if (_editgl != null)
		{
			_editgl.deallocObject();
			_editgl = null;
		}
		if (_lastDashedLine != 0L)
		{
			_mapView.removePolyline(_lastDashedLine);
			_lastDashedLine = 0;
		}		
	}
	
	private void enableMoveControl(boolean visible)
	{
		if ( !visible )
		{
			_movePointView.setVisibility(View.GONE);
		}
		else
		{
			_movePointView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Finds the selected point's Mercator coordinates, from the route arrays or the way point's x
	 * and y, and projects them to the screen at the route's zoom. It then shifts the screen
	 * position by one pixel and converts both the old and the shifted positions back through
	 * screenToMercator. The difference is applied in the zoom the map reports, so one press moves
	 * the point one screen pixel at any zoom; a north press turns screen y 200 into 199.
	 */
	void updateEditableRouteForMovePoint(int direction)
	{
		int index = -1;
		int xmerc = -1;
		int ymerc = -1;
		if ( _bubbleTapMode == ROUTE_POINT_TAPPED_MODE )
		{
			IntVector mercX = _editableRoute.getMercxArray();
			IntVector mercY = _editableRoute.getMercyArray();
			int sz = mercX.getSize();
			index = _routePointIndex;
			if ( index >= 0 && index < sz )
			{
				int []mercxarray = mercX.getRawArray();
				int []mercyarray = mercY.getRawArray();
				xmerc = mercxarray[index];
				ymerc = mercyarray[index];
			}
		}
		else if ( _bubbleTapMode == WAY_POINT_TAPPED_MODE )
		{
			index = _alongRouteWayPointIndex;
			Poi poi = _editableRoute.getAlongRouteWayPoint(index);
			if ( poi != null )
			{
				xmerc = poi.getX();
				ymerc = poi.getY();
			}
		}
		
		// An index of -1 means no point is selected; a direction other than 1, 2, 4 or 8 leaves
		// the screen position unchanged, giving a zero delta.
		if (index != -1)
		{
			int zoom = _editableRoute.getZoom();
			FloatCoord screenCoords = _mapView.mercatorToScreen(xmerc, ymerc, zoom);
			float xscreen = screenCoords.x;
			float yscreen = screenCoords.y;
			
			float xbefore = xscreen;
			float ybefore = yscreen;
			
			// 1 = north, 2 = south, 4 = east, 8 = west
			int pixelsMoved = 1;
    		switch (direction)
    		{
    		case 1:
    			yscreen-=pixelsMoved;
    			break;
    		case 2:
    			yscreen+=pixelsMoved;
    			break;
    		case 4:
    			xscreen+=pixelsMoved;
    			break;
    		case 8:
    			xscreen-=pixelsMoved;
    			break;
    		}
			
			DoubleCoordAndInt oldmerccoords = _mapView.screenToMercator(xbefore, ybefore);
			double oldxmerc = oldmerccoords.x;
			double oldymerc = oldmerccoords.y;
			int z = oldmerccoords.z;
			DoubleCoordAndInt newmerccoords = _mapView.screenToMercator(xscreen, yscreen);
			double newxmerc = newmerccoords.x;
			double newymerc = newmerccoords.y;
			int newmerczoom = newmerccoords.z;
			double dx = newxmerc - oldxmerc;
			double dy = newymerc - oldymerc;
			
			if ( _bubbleTapMode == ROUTE_POINT_TAPPED_MODE )
			{
				_editableRoute.moveLonLat(index, dx, dy, newmerczoom);
			}
			else if ( _bubbleTapMode == WAY_POINT_TAPPED_MODE )
			{
				_editableRoute.moveAlongRouteWayPoint(index, dx, dy, newmerczoom);
			}
		}
	}
	/**
	 * Updates the model first and then the matching overlay for the same index; the way-point path
	 * also invalidates the map view. Any other _bubbleTapMode ignores the press.
	 */
	private void movePoint(int direction)
	{
		if ( _bubbleTapMode == ROUTE_POINT_TAPPED_MODE )
		{
			updateEditableRouteForMovePoint(direction);
			_editgl.moveRoutePointUILayer(_routePointIndex);
			setSomethingEdited();
		}
		else if ( _bubbleTapMode == WAY_POINT_TAPPED_MODE )
		{
			updateEditableRouteForMovePoint(direction);
			_editgl.moveAlongRouteWayPointUILayer(_alongRouteWayPointIndex);
			setSomethingEdited();
			_mapView.invalidate();
		}
	}
	/**
	 * Handle of the map polyline drawn from the last route point to the map centre; 0 means none
	 * exists.
	 */
	private long  _lastDashedLine = 0;
	
	
	/**
	 * The dashed line ends at the map centre, so it is rechecked after every map update.
	 */
	@Override
	public void mapViewUpdated()
	{
		showDashedLineIfNecessary();
	}
	/**
	 * Returning false leaves single taps and long touches unhandled by this controller.
	 */
	@Override
	public boolean handleSingleTap(float xclick, float yclick)
	{
		return false;
	}
	@Override
	public boolean handleLongTouch(float xClick, float yClick)
	{
		return false;
	}
	
	@Override
	public void reposition_children
	    (boolean changed, int left, int top, int right, int bottom)
	{
		onLayoutNewRouteButton(changed, left, top, right, bottom);
	}
	private void setSomethingEdited()
	{
		_somethingEdited = true;
	}
	private void clearSomethingEdited()
	{
		_somethingEdited = false;
	}
	private boolean isSomethingEdited()
	{
		return _somethingEdited;
	}
	/**
	 * Dirty flag set by every edit path and cleared only after a successful save is acknowledged.
	 */
	private boolean _somethingEdited = false;
	
	/**
	 * In route mode with at least one point, draws a line from the last route point to the map
	 * centre. The polyline is created lazily the first time it is needed; while none exists and
	 * none is needed, the method returns at once. An existing line is hidden when it is not
	 * needed, and it is redrawn only when an endpoint differs from _lastDashedLineState. If the
	 * last point is at 1000, 2000 and the centre moves from 1000, 2000 to 1005, 2000, tox differs,
	 * so the line is rebuilt and the cache updated.
	 */
	void showDashedLineIfNecessary()
	{
		if ( isRouteEditingOn() )
		{
			boolean routemode = (_currEditorMode == WAY_POINT_TAPPED_MODE);
			IntVector mercX   = _editableRoute.getMercxArray();
			int sz            = mercX.getSize();
			if ( _lastDashedLine == 0 )
			{
				if (routemode && sz > 0)
				{
					_lastDashedLine = _mapView.makeAndAddPolyline();
					_mapView.polylineSetWidth(_lastDashedLine, 6);
					_mapView.polylineSetColor(_lastDashedLine, 0xff2e0854);
				}
				else
				{
					return;
				}
			}
			boolean hideInThisState = !(routemode && sz > 0);
			boolean visible         = _mapView.polylineGetVisibility(_lastDashedLine);
			if (visible && hideInThisState)
			{
				_mapView.polylineSetVisibility(_lastDashedLine, false);
			}
			if (!hideInThisState && sz > 0)
			{
				IntVector mercY 	= _editableRoute.getMercyArray();
				int [] mercxarray	= mercX.getRawArray();
				int [] mercyarray	= mercY.getRawArray();
				int lastIndex 		= sz-1;
				int fromx 			= mercxarray[lastIndex];
				int fromy 			= mercyarray[lastIndex];
				int atzoom			= _editableRoute.getZoom();
				LatLng pos			= _mapView.getCenterCoordinate();
				double longitude 	= pos.getLongitude();
				double latitude 	= pos.getLatitude();
				// The centre is projected at the route's own zoom so that both endpoints share the
				// coordinate space of the route's Mercator arrays.
				CanvasPoint cp 		= ProjectionUtil.toCanvasPoint(latitude, longitude, atzoom);
				int tox = cp.X;
				int toy = cp.Y;
				boolean endPointChanged = (fromx != _lastDashedLineState.fromx ||
										fromy != _lastDashedLineState.fromy ||
										tox != _lastDashedLineState.tox ||
										toy != _lastDashedLineState.toy);
				if ( endPointChanged )
				{
					// The returned handle is stored back, so whatever handle it returns is the one
					// later hidden or removed.
					_lastDashedLine = MGLOverlayUtil.PolylineJoiningPoints(_mapView,
														fromx, fromy,
														tox, toy,
														atzoom, _lastDashedLine);
					_lastDashedLineState.fromx = fromx;
					_lastDashedLineState.fromy = fromy;
					_lastDashedLineState.tox   = tox;
					_lastDashedLineState.toy   = toy;
					_mapView.polylineSetVisibility(_lastDashedLine, true);
				}
			}
		}
	}
	
}
