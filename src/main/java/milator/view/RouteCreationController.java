/*
 * Runs the on-map route editor: it builds a toolbar and a four-arrow move pad, and turns taps on
 * route points and way points into a bubble, then an action-list dialog, then a text prompt or the
 * move pad, changing the EditableRoute and redrawing the map. Saving runs an
 * EditableRouteSaverLoader on a background thread behind a progress dialog, and its result is
 * posted back to the UI thread. _bubbleTapMode, _routePointIndex and _alongRouteWayPointIndex are
 * set when a point is tapped and read later by the dialog responders and movePoint.
 * setBubbleViewController and startRouteEditing must be called before any point taps, and a null
 * _editableRoute means editing is off. Each dialog kind is paired with its own id here: 1 info, 2
 * ask, 3 progress, 4 text input, 7 action list.
 */
package milator.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Vector;

import milator.analyzersimple.TrackAnalyzerBasic;
import milator.appirater.FeatureFlag;
import milator.grid.WGS84Position;
import milator.map.MapDrawContext;
import milator.pois.Poi;
import milator.storage.EditableRouteSaverLoader;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.tracker.EditableRoute;
import milator.tracker.EditableRouteImpl;
import milator.util.FileUtil;
import milator.util.FloatVector;

/**
 * Acts as the bubble's tap listener and as the saver's result listener; the saver calls back
 * through editableRouteOperResult, possibly from its worker thread.
 */
public class RouteCreationController implements BubbleViewController.BubbleViewTappedListener, EditableRouteSaverLoader.EditableRouteSaverLoaderListener{
    private BubbleViewController _bubbleViewController = null;
    /**
     * Records which kind of point the bubble was last shown for; this is separate from
     * _currEditorMode. bubbleViewTapped chooses the dialog from it, and movePoint chooses whether
     * a route point or a way point moves.
     */
    int _bubbleTapMode = UNKNOWN_POINT_TAPPED_MODE;
    /**
     * These constants serve both _bubbleTapMode and _currEditorMode; UNKNOWN is never acted on by
     * bubbleViewTapped or movePoint.
     */
    private final static int UNKNOWN_POINT_TAPPED_MODE = -1;
    private final static int ROUTE_POINT_TAPPED_MODE = 0;
    private final static int WAY_POINT_TAPPED_MODE = 1;
    private final static int NEW_ALONG_ROUTE_WAY_POINT_MODE = 2;
	
	/**
	 * newPointButton and deleteRoutePointButton come from the caller and are not part of the
	 * inflated bar. Both must be stored before the setEditorMode call at the end, because
	 * setEditorMode changes their visibility.
	 */
	public RouteCreationController(ActivityWithBuiltInDialogs a,
			MyMapView mapView, Button newPointButton, 
			Button deleteRoutePointButton){
		_activity = a;
		_mapView = mapView;

		_helpToast = null;
		
		// This must run before setEditorMode below, which dereferences _newRtPtButton.
		setNewRoutePointButton(newPointButton);
		
	    LayoutInflater inflater = (LayoutInflater) a.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	    _topView = (LinearLayout) inflater.inflate(R.layout.route_creation_bar, null);

	    _panModeButton = (ImageButton)_topView.findViewById(R.id.pan);
	    _panModeButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { panModeButtonClicked(); } 
	    });
	    // A long press shows a short help toast naming the button instead of performing its
	    // action.
	    _panModeButton.setOnLongClickListener(new HelpLongClickListener("Pan Mode"));

	    _alongRouteWayPointButton = (ImageButton)_topView.findViewById(R.id.alongroutewaypoint);
	    _alongRouteWayPointButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { alongRouteWayPointButtonClicked(); } 
	    });
	    _alongRouteWayPointButton.setOnLongClickListener(new HelpLongClickListener("Drop Marker"));

	    _routeModeButton = (ImageButton)_topView.findViewById(R.id.newroutepoint);
	    _routeModeButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { routeModeButtonClick(); } 
	    });
	    _routeModeButton.setOnLongClickListener(new HelpLongClickListener("Route Mode"));

	    // The delete button gets no help long-press, unlike the bar buttons.
	    _deleteLastPointButton = deleteRoutePointButton;
	    _deleteLastPointButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { deleteRoutePointButtonClick(); } 
	    });

	    _saveRouteButton = (ImageButton)_topView.findViewById(R.id.saveroute);
	    _saveRouteButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { saveRouteButtonClick(); } 
	    });
	    _saveRouteButton.setOnLongClickListener(new HelpLongClickListener("Save"));

	    _cancelCreationButton = (ImageButton)_topView.findViewById(R.id.cancelcreation);
	    _cancelCreationButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { cancelRouteCreationClick(); } 
	    });
	    _cancelCreationButton.setOnLongClickListener(new HelpLongClickListener("Cancel"));
	      
	    // move point view; direction codes: 1 up, 2 down, 4 right, 8 left
	    _movePointView = (LinearLayout) inflater.inflate(R.layout.move_point_control, null);
	    // The move pad stays hidden until a Move action is chosen; every call to setEditorMode
	    // hides it again.
	    _movePointView.setVisibility(View.GONE);

	    Button childButton;
	    childButton = (Button)_movePointView.findViewById(R.id.row0col1);
	    childButton.setText(UP_ARROW_SIGN);
	    // Each arrow passes its direction code to movePoint through RepeatListener: 1 up, 8 left,
	    // 4 right, 2 down.
	    childButton.setOnTouchListener(new RepeatListener(new View.OnClickListener() { 
	    	public void onClick(View v) { movePoint(1); } 
	    }));
	    childButton = (Button)_movePointView.findViewById(R.id.row1col0);
	    childButton.setText(LEFT_ARROW_SIGN);
	    childButton.setOnTouchListener(new RepeatListener(new View.OnClickListener() { 
	    	public void onClick(View v) { movePoint(8); } 
	    }));
	    childButton = (Button)_movePointView.findViewById(R.id.row1col2);
	    childButton.setText(RIGHT_ARROW_SIGN);
	    childButton.setOnTouchListener(new RepeatListener(new View.OnClickListener() { 
	    	public void onClick(View v) { movePoint(4); } 
	    }));
	    childButton = (Button)_movePointView.findViewById(R.id.row2col1);
	    childButton.setText(DOWN_ARROW_SIGN);
	    childButton.setOnTouchListener(new RepeatListener(new View.OnClickListener() { 
	    	public void onClick(View v) { movePoint(2); } 
	    }));
	    
	    // _movePointView must already be inflated here, since enableMoveControl dereferences it.
	    enableMoveControl(false);
	    setEditorMode(ROUTE_POINT_TAPPED_MODE);
	    // Editing starts off, so isRouteEditingOn is false until startRouteEditing supplies or
	    // creates a route.
	    _editableRoute = null;
	}
	
	private Toast _helpToast;
    /**
     * One Toast is created lazily at the top right and then reused with new text, so repeated long
     * presses replace the message instead of stacking toasts.
     */
    private Toast getHelpToast(String msgStr){
    	if (_helpToast == null){
    		_helpToast = Toast.makeText(_activity, "", Toast.LENGTH_SHORT);
    		_helpToast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
    	}
    	_helpToast.setText(msgStr);
    	return _helpToast;
    }
	    
	/**
	 * ROUTE_POINT_TAPPED_MODE and NEW_ALONG_ROUTE_WAY_POINT_MODE hide the new-point and
	 * delete-last buttons. Any other mode, in practice WAY_POINT_TAPPED_MODE from the route mode
	 * button, shows them. Every mode change also closes the move pad.
	 */
	private void setEditorMode(int newMode){
		_currEditorMode = newMode;
		
		if ((_currEditorMode == ROUTE_POINT_TAPPED_MODE) ||
			(_currEditorMode == NEW_ALONG_ROUTE_WAY_POINT_MODE))
		{
			_deleteLastPointButton.setVisibility(View.GONE);
			_newRtPtButton.setVisibility(View.GONE);
		}else{
			_deleteLastPointButton.setVisibility(View.VISIBLE);
			_newRtPtButton.setVisibility(View.VISIBLE);
		}
		
		enableMoveControl(false);
	}
	
	public int getEditorMode(){
		return _currEditorMode;
	}
	
	public void setVisibility(int v){
		_topView.setVisibility(v);
	}
	
	public View getTopView(){
		return _topView;
	}

	public View getMovePointView(){
		return _movePointView;
	}
	
	/**
	 * When both arguments are null, a fresh empty route is started with no track entry, so the
	 * first save asks for a name. Otherwise the given entry and route are edited and saved under
	 * the entry's name.
	 */
	public void startRouteEditing(TrackStore.TrackEntry trackEntry, EditableRoute editableRoute){
		setVisibility(View.VISIBLE);
		setEditorMode(ROUTE_POINT_TAPPED_MODE);

		if ((trackEntry == null) && (editableRoute == null)){
			_currTrackEntry = null;

			// let's decide whether we want need distances between points to be
			// computed immediately.
			TrackStorePreferences prefs = TrackStorePreferences.getInstance();
			// The edge-distance preference is read only once, when the route is created; later
			// changes to it do not affect this route.
			boolean computeEdgeDist = prefs.getDrawEdgeDistAndDirection();			
			_editableRoute = new EditableRouteImpl(computeEdgeDist);
		}else{
			_currTrackEntry = trackEntry;
			_editableRoute = editableRoute;
		}

		// The map view gets the same route object, so edits made here appear after each
		// invalidate.
		_mapView.setUpRouteEditing(true, _editableRoute);
	}

	private MyMapView _mapView;	
	private LinearLayout _topView;
	private ImageButton _panModeButton;
	private ImageButton _alongRouteWayPointButton; 
	private ImageButton _routeModeButton;
	private Button _deleteLastPointButton;
	private ImageButton _saveRouteButton;
	private ImageButton _cancelCreationButton;
	private LinearLayout _movePointView;
	private int _currEditorMode;
	private EditableRoute _editableRoute;
	private TrackStore.TrackEntry _currTrackEntry;
	private ActivityWithBuiltInDialogs _activity;
	
	/**
	 * Route mode reuses WAY_POINT_TAPPED_MODE to reveal the new-point and delete-last buttons. The
	 * map is redrawn only when the mode actually changed.
	 */
	private void routeModeButtonClick(){
		int lastMode = getEditorMode();
		setEditorMode(WAY_POINT_TAPPED_MODE);
		if (lastMode != WAY_POINT_TAPPED_MODE){
			_mapView.invalidate();
		}
	}
	
	/**
	 * Appends the current map centre as a route point, converting the doubles to float. A point
	 * judged too close to the last one by TrackAnalyzerBasic is silently dropped. The first point
	 * is named "Start", and later ones "Marker n" with n as the new point's index; for example,
	 * three existing points give lastIndex 2 and the name "Marker 3".
	 */
	private void newRtPtButtonClicked(){
		WGS84Position pos = _mapView.getMapCenter();
		float longitude = (float)pos.longitude;
		float latitude = (float)pos.latitude;
		
		int lastIndex = -1;
		FloatVector longitudearray = _editableRoute.getLongitudeArray();
		if (longitudearray.getSize() > 0){
			lastIndex = longitudearray.getSize()-1;
			float lastlongitude = longitudearray.elementAt(lastIndex);
			float lastlatitude = _editableRoute.getLatitudeArray().elementAt(lastIndex);
			
			boolean tooClose = TrackAnalyzerBasic.getTooCloseToLastPoint(lastlatitude, lastlongitude, latitude, longitude);
					
			if (tooClose){
				return;
			}
		}
		
		String name;
		if (lastIndex == -1){
			name = "Start";
		}else{
			int index = lastIndex+1;
			name = "Marker " + index;
		}		
		_editableRoute.addLonLat(longitude, latitude, name);
		// track the fact that something is edited so that after saving
		// the user can be prompted for a positive rating.
		RouteCreationController.this.setSomethingEdited();							
		_mapView.invalidate();
	}
	
	/**
	 * Removes the last route point without checking the route size here; an empty route is left to
	 * EditableRoute to handle.
	 */
	private void deleteRoutePointButtonClick(){
		_editableRoute.deleteLastRoutePoint();
		RouteCreationController.this.setSomethingEdited();
		_mapView.invalidate();
		
	}
	
	private void saveRouteButtonClick(){
		saveRouteButtonClickBody();
	}
	
	private void cancelRouteCreationClick(){
		cancelRouteCreationWithAsking();
	}
	
	/**
	 * True from startRouteEditing until cancelRouteCreationBody clears the route.
	 */
	public boolean isRouteEditingOn(){
		return _editableRoute != null;
	}
	
	public void setBubbleViewController(BubbleViewController bubbleViewController){
		_bubbleViewController = bubbleViewController;
	}
	
	/**
	 * The mode is stored and this controller is registered as the tap listener before the bubble
	 * appears, so the next bubble tap dispatches on this mode. Callers set the bubble text
	 * beforehand.
	 */
	private void showBubbleFor(MapDrawContext mdc, float longitude, float latitude, int bubbleTapMode){
		//bubbleTapMode is one of the following. Depending on the mode, different
		// actions happen when the bubble is tapped (bubbleViewTapped).
		// -UNKNOWN_POINT_TAPPED_MODE 
		// -ROUTE_POINT_TAPPED_MODE
		// -WAY_POINT_TAPPED_MODE  
		// -NEW_ALONG_ROUTE_WAY_POINT_MODE
		_bubbleTapMode = bubbleTapMode;
		_bubbleViewController.setTapListener(this);
		_bubbleViewController.showNewBubbleAt(mdc, longitude, latitude);
	}
	
	// WAY POINT related variables
	private int _alongRouteWayPointIndex = -1;
	
	/**
	 * The index is stored even when no way point exists at it; the bubble is shown only when one
	 * does.
	 */
	public void tappedOnAlongRouteWayPoint(int indexInArrays){
		_alongRouteWayPointIndex = indexInArrays;
		Poi wayPoint = _editableRoute.getAlongRouteWayPoint(_alongRouteWayPointIndex);
		
		if (wayPoint != null){
			String name = wayPoint.getName();
			_bubbleViewController.setText(name);
			
			float longitude = wayPoint.getLongitude();
			float latitude = wayPoint.getLatitude();
			MapDrawContext mdc = _mapView.getMapDrawContext();
			showBubbleFor(mdc, longitude, latitude, WAY_POINT_TAPPED_MODE);
		}
	}

	/**
	 * Positions 0 to 2 of this list map to the cases in AlongRouteActionClickResponse, so the
	 * order must not change. Position 3, Cancel, matches no case and does nothing.
	 */
	private void showAlongRouteWayPointActions(){
		String[] routeActions = {"Rename", "Delete", "Move", "Cancel"};
		_activity.prepareActionsListDialog(routeActions, "Select Action", _alongRouteActionClickResponder);
		_activity.showDialog(7);						
	}
	
	/**
	 * The list dialog is dismissed first, and its failure is ignored, so the chosen action still
	 * runs even if the dialog was already gone.
	 */
	AdapterView.OnItemClickListener _alongRouteActionClickResponder = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			try {
				_activity.dismissDialog(7);
			}catch (Exception e){
				// eat up exceptions
			}
			AlongRouteActionClickResponse(position);
		}		
	};
	
    /**
     * The fixed positions match the list in showAlongRouteWayPointActions; any other position is
     * ignored.
     */
    private void AlongRouteActionClickResponse(int position){
    	switch (position){
    	case 0:
    		renameAlongRouteWayPoint();
    		break;
    	case 1:
    		deleteAlongRouteWayPoint();
    		break;
    	case 2:
    		moveAlongRouteWayPoint();
    		break;
    	}
    }

    /**
     * Opens the text dialog prefilled with the current name; the reply reaches
     * editAlongRouteWayPointName through the listener. Nothing opens if the stored index has no
     * way point.
     */
    private void renameAlongRouteWayPoint(){
        Poi wayPoint = _editableRoute.getAlongRouteWayPoint(_alongRouteWayPointIndex);
        if (wayPoint != null){
        	String initText = wayPoint.getName();
        	_activity.prepareCustomTextInputDialog(2, "Ok", "Cancel", "", "Way Point name/desc", 
        			"Please enter Way Point name/description.", initText, 
        			_alongRouteWayPointNameEditedListener, null, null);
        	_activity.showDialog(4);
        }
    }
    
    ActivityWithBuiltInDialogs.TextInputListener _alongRouteWayPointNameEditedListener = new ActivityWithBuiltInDialogs.TextInputListener(){
		public void onTextEntered(String text){
			editAlongRouteWayPointName(text);
		}
	};

    /**
     * An empty or null name shows info dialog 1 and leaves text dialog 4 open, so the user can
     * retry. A valid name closes it and renames the way point at the stored index.
     */
    private void editAlongRouteWayPointName(String text){
        if ((text != null) && !text.equals("")){
        	// dismiss text entry dialog
        	try {
        		_activity.dismissDialog(4);
        		_editableRoute.setAlongRouteWayPointName(_alongRouteWayPointIndex, text);
            	// remember that something has been edited for which the user needs
        		// to be asked for a rating
        		RouteCreationController.this.setSomethingEdited();
        	}catch (Exception e){
        		// eat up exceptions
        	}
        }else{
        	String title = "Empty name.";
        	String msg = "Please enter a valid point name/description.";
        	_activity.prepareInfoDialog(title, msg, null);
        	_activity.showDialog(1);
        }
    }
    
    /**
     * Deletes by the index stored at tap time; any exception from the route leaves the map
     * unredrawn and the edit flag unset.
     */
    private void deleteAlongRouteWayPoint(){
    	try {
    		_editableRoute.deleteAlongRouteWayPoint(_alongRouteWayPointIndex);
    		RouteCreationController.this.setSomethingEdited();
    		_mapView.invalidate();
    	}catch (Exception e){
    		// eat up exceptions
    	}    	
    }
    
    /**
     * Only the pad is shown; movePoint then moves the way point because _bubbleTapMode is still
     * WAY_POINT_TAPPED_MODE from the tap.
     */
    private void moveAlongRouteWayPoint(){
    	enableMoveControl(true);
    }

    // ROUTE POINT related variables
	int _routePointIndex = -1;
	/**
	 * These hold the list position of each action in the last list built by showRoutePointActions;
	 * -1 means the action was not offered.
	 */
	int _renameIndexRoutePointAction = -1;
	int _deleteIndexRoutePointAction = -1;
	int _moveIndexRoutePointAction = -1;
	int _addPriorIndexRoutePointAction = -1;
	int _addAfterIndexRoutePointAction = -1;
	int _cancelIndexRoutePointAction = -1;

	/**
	 * The bubble shows the point's name, or a prompt when the point is unnamed. Its position comes
	 * straight from the coordinate arrays, so indexInArrays must be within their size.
	 */
	public void tappedOnRoutePoint(int indexInArrays){
		_routePointIndex = indexInArrays;
		Poi routePoint = _editableRoute.getRoutePoint(_routePointIndex);
		if (routePoint != null){
			String name = routePoint.getName();
			_bubbleViewController.setText(name);
		}else{
			_bubbleViewController.setText("Tap to edit >");
		}
			
		FloatVector longs = _editableRoute.getLongitudeArray();
		float longitude = longs.elementAt(indexInArrays);
		FloatVector lats = _editableRoute.getLatitudeArray();
		float latitude = lats.elementAt(indexInArrays);
		MapDrawContext mdc = _mapView.getMapDrawContext();
		
		showBubbleFor(mdc, longitude, latitude, ROUTE_POINT_TAPPED_MODE);
	}
	
    /**
     * Hides the bubble, then does nothing if editing has ended; otherwise it acts on the mode set
     * by the last showBubbleFor call. UNKNOWN_POINT_TAPPED_MODE matches no case.
     */
    public void bubbleViewTapped(){
    	 _bubbleViewController.setVisibility(View.GONE);
         
         if (_editableRoute != null){
        	 switch (_bubbleTapMode){
        	 case ROUTE_POINT_TAPPED_MODE:
        		 showRoutePointActions();
        		 break;
        	 case WAY_POINT_TAPPED_MODE:
        		 showAlongRouteWayPointActions();
        		 break;
        	 case NEW_ALONG_ROUTE_WAY_POINT_MODE:
        		 newAlongRouteWayPoint();
        		 break;
        	 }
         }
    }
	
    /**
     * Builds the list dynamically, offering each midway option only when the route allows it at
     * this index. For a first point with no predecessor, the list is Rename 0, Delete 1, Move 2,
     * Add Point Midway After 3, Cancel 4, and the prior index stays -1.
     */
    private void showRoutePointActions(){
	    // All positions are reset so that an action offered in an earlier list cannot match a
	    // position in this one.
	    _renameIndexRoutePointAction = -1;
	    _deleteIndexRoutePointAction = -1;
	    _moveIndexRoutePointAction = -1;
	    _addPriorIndexRoutePointAction = -1;
	    _addAfterIndexRoutePointAction = -1;
	    _cancelIndexRoutePointAction = -1; 
	    
        Vector vec = new Vector();
        int currIndex = 0;
        _renameIndexRoutePointAction = currIndex;
        vec.addElement("Rename"); currIndex++;
        _deleteIndexRoutePointAction = currIndex;
        vec.addElement("Delete"); currIndex++;
        _moveIndexRoutePointAction = currIndex;
        vec.addElement("Move"); currIndex++;
        if (_editableRoute.canAddPointMidwayPrior(_routePointIndex)){
        	 _addPriorIndexRoutePointAction = currIndex;
             vec.addElement("Add Point Midway Prior"); currIndex++;
        }
        if (_editableRoute.canAddPointMidwayAfter(_routePointIndex)){
        	 _addAfterIndexRoutePointAction = currIndex;
             vec.addElement("Add Point Midway After");currIndex++;
        }
        _cancelIndexRoutePointAction = currIndex;
        vec.addElement("Cancel"); currIndex++;
	    
    	// The Vector holds raw Objects, so each element is cast back to String for the dialog
    	// array.
    	int sz = vec.size();
    	String[] routeActions = new String[sz];
    	
    	for (int index = 0; index < sz; index++){
    		Object obj = vec.elementAt(index);
        	String str = (String)obj;
        	routeActions[index] = str;
    	}
    	
		_activity.prepareActionsListDialog(routeActions, "Select Action", _routeActionClickResponder);
		_activity.showDialog(7);
    }
    
	AdapterView.OnItemClickListener _routeActionClickResponder = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			try {
				_activity.dismissDialog(7);
			}catch (Exception e){
				// eat up exceptions
			}
			RouteCreationController.this.RouteActionClickResponse(position);
		}		
	};

    /**
     * Compares the chosen position with the positions recorded when the list was built. Because -1
     * is never a list position, actions not offered can never fire; Cancel matches nothing and
     * does nothing.
     */
    private void RouteActionClickResponse(int position){
    	if (position == _renameIndexRoutePointAction){
    		renameRoutePoint();
    	}else if (position == _deleteIndexRoutePointAction){
    		deleteRoutePoint();
    	}else if (position == _moveIndexRoutePointAction){
    		moveRoutePoint();
    	}else if (position == _addPriorIndexRoutePointAction){
    		addPriorRoutePoint();
    	}else if (position == _addAfterIndexRoutePointAction){
    		addAfterRoutePoint();
    	}
    }

    /**
     * An unnamed route point opens the dialog with empty text; the reply goes to
     * editRoutePointName.
     */
    private void renameRoutePoint(){
        String initText = "";
        Poi routePoint = _editableRoute.getRoutePoint(_routePointIndex);
        
        if (routePoint != null){
        	initText = routePoint.getName();
        }

        _activity.prepareCustomTextInputDialog(2, "Ok", "Cancel", "", "Route point name/desc", 
        		"Please enter route point name/description.", initText, 
        		_routePointNameEditedListener, null, null);
        _activity.showDialog(4);    	
    }
    
    ActivityWithBuiltInDialogs.TextInputListener _routePointNameEditedListener = new ActivityWithBuiltInDialogs.TextInputListener(){
		public void onTextEntered(String text){
			editRoutePointName(text);
		}
	};

    /**
     * This follows the same rules as editAlongRouteWayPointName: an empty name keeps dialog 4 open
     * and shows info dialog 1.
     */
    private void editRoutePointName(String text){
        if ((text != null) && !text.equals("")){
        	// dismiss text entry dialog
        	try {
        		_activity.dismissDialog(4);
        		_editableRoute.setRoutePointName(_routePointIndex, text);
            	// remember that something has been edited for which the user needs
        		// to be asked for a rating
        		RouteCreationController.this.setSomethingEdited();
        	}catch (Exception e){
        		// eat up exceptions
        	}
        }else{
        	String title = "Empty name.";
        	String msg = "Please enter a valid point name/description.";
        	_activity.prepareInfoDialog(title, msg, null);
        	_activity.showDialog(1);
        }
    }
    
    /**
     * Deletes the point at the index stored when it was tapped; any exception skips the redraw and
     * the edit flag.
     */
    private void deleteRoutePoint(){
    	try {
    		_editableRoute.deleteRoutePoint(_routePointIndex);
    		RouteCreationController.this.setSomethingEdited();
    		_mapView.invalidate();
    	}catch (Exception e){
    		// eat up exceptions
    	}
    }
    
    /**
     * movePoint moves the route point because _bubbleTapMode is ROUTE_POINT_TAPPED_MODE from the
     * tap.
     */
    private void moveRoutePoint(){
    	enableMoveControl(true);
    }
    
    /**
     * Inserts a point between this route point and the one before it; the option was offered only
     * when canAddPointMidwayPrior allowed it.
     */
    private void addPriorRoutePoint(){
    	try {
    		_editableRoute.addPointMidwayPrior(_routePointIndex);
    		RouteCreationController.this.setSomethingEdited();
    		_mapView.invalidate();
    	}catch (Exception e){
    		// eat up exceptions
    	}    	
    }
    
    /**
     * Inserts a point between this route point and the next one, under the same rules as
     * addPriorRoutePoint.
     */
    private void addAfterRoutePoint(){
    	try {
    		_editableRoute.addPointMidwayAfter(_routePointIndex);
    		RouteCreationController.this.setSomethingEdited();
    		_mapView.invalidate();
    	}catch (Exception e){
    		// eat up exceptions
    	}    	
    }

    /**
     * Pan mode hides the add and delete buttons and the move pad.
     */
    private void panModeButtonClicked(){
	    setEditorMode(ROUTE_POINT_TAPPED_MODE);
	    _mapView.invalidate();
    }
    
    /**
     * Offers to drop a way point at the map centre through the bubble; tapping it leads to
     * newAlongRouteWayPoint. The mode change afterwards hides the add and delete buttons, and it
     * does not touch _bubbleTapMode.
     */
    private void alongRouteWayPointButtonClicked(){
    	MapDrawContext mdc = _mapView.getMapDrawContext();
    	WGS84Position pos = _mapView.getMapCenter();    	
    	
		float longitude = (float)pos.longitude;
		float latitude = (float)pos.latitude;
		_bubbleViewController.setText("Drop way point?");
		showBubbleFor(mdc, longitude, latitude, NEW_ALONG_ROUTE_WAY_POINT_MODE);
		setEditorMode(ROUTE_POINT_TAPPED_MODE);
    }
    
    // variables used to drop a new way point
    private float _longitudeForAlongRouteWayPoint = Float.NaN;
    private float _latitudeForAlongRouteWayPoint = Float.NaN;
    /**
     * This scratch array is reused to read the bubble's longitude and latitude without allocating.
     */
    private float[] _tmp2floats = new float[2];
    
    /**
     * Reads the bubble's current position and keeps it in fields, because the name arrives later
     * through the text dialog listener.
     */
    private void newAlongRouteWayPoint(){
    	_bubbleViewController.getCurrentPositionAsLonLat(_tmp2floats);
		_longitudeForAlongRouteWayPoint = _tmp2floats[0];
		_latitudeForAlongRouteWayPoint = _tmp2floats[1];
		_activity.prepareTextInputDialog("Way point name/desc", "Please enter way point name/description.", "", _newWayPointNameEnteredListener, null);
		_activity.showDialog(4);		    	
    }
    
	ActivityWithBuiltInDialogs.TextInputListener _newWayPointNameEnteredListener = new ActivityWithBuiltInDialogs.TextInputListener(){
		public void onTextEntered(String text){
			newAlongRouteWayPointName(text);
		}
	};
    
	/**
	 * Adds the way point at the coordinates saved by newAlongRouteWayPoint. An empty name keeps
	 * dialog 4 open and shows info dialog 1.
	 */
	private void newAlongRouteWayPointName(String text){
        if ((text != null) && !text.equals("")){
        	// dismiss text entry dialog
        	try {
        		_activity.dismissDialog(4);
        		
        		_editableRoute.addAlongRouteWayPoint(_longitudeForAlongRouteWayPoint, 
        				_latitudeForAlongRouteWayPoint, text);
            	// remember that something has been edited for which the user needs
        		// to be asked for a rating
        		RouteCreationController.this.setSomethingEdited();
        		_mapView.invalidate();
        	}catch (Exception e){
        		// eat up exceptions
        	}
        }else{
        	String title = "Empty name.";
        	String msg = "Please enter a valid point name/description.";
        	_activity.prepareInfoDialog(title, msg, null);
        	_activity.showDialog(1);
        }		
	}

    /**
     * A route that has never been saved asks for a name; a route with a track entry is saved again
     * under that entry's name with no prompt.
     */
    private void saveRouteButtonClickBody(){
		if (_currTrackEntry == null){
			_activity.prepareTextInputDialog("Enter name", "Please enter route name.", "", _routeNameEnteredListener, null);
			_activity.showDialog(4);
		}else{
			String name = _currTrackEntry.getName();
			saveRouteWithName(name);
		}
    }
    
	ActivityWithBuiltInDialogs.TextInputListener _routeNameEnteredListener = new ActivityWithBuiltInDialogs.TextInputListener(){
		public void onTextEntered(String text){
			saveRouteWithName(text);
		}
	};
	
	/**
	 * A new saver with operation code 0 is created for each save. The non-cancellable progress
	 * dialog is shown before the thread starts, and PostEditableRouteOperResult dismisses it. An
	 * empty name shows info dialog 1 instead.
	 */
	private void saveRouteWithName(String name){
        if ((name != null) && !name.equals("")){
        	// dismiss text entry dialog
        	try {
        		_activity.dismissDialog(4);
        	}catch (Exception e){
        		// eat up exceptions
        	}

        	_ersu = new EditableRouteSaverLoader(0, this);
			_ersu.setSaveArgs(_editableRoute, _currTrackEntry, name);        	
			_activity.prepareNonCancellableProgressDialog("Saving.", "Please wait while we save edited route ...");
			_activity.showDialog(3);
			Thread thr = new Thread(_ersu);
			thr.start();
        }else{
        	String title = "Empty name.";
        	String msg = "Please enter a valid route name.";
        	_activity.prepareInfoDialog(title, msg, null);
        	_activity.showDialog(1);
        }
	}
	
	private Button _newRtPtButton = null;
	private void setNewRoutePointButton(Button btn){
		_newRtPtButton = btn;
		_newRtPtButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { newRtPtButtonClicked(); } 
	    });
	}
	
	/**
	 * Places the new-point button 40 px to the right of the given bounds' centre, centred
	 * vertically, at its measured size. For example, bounds 0 to 480 by 0 to 800 with a button
	 * height of 60 give cx 240 and cy 400, so the button spans x 280 to 280+w and y 370 to 430.
	 */
	void onLayoutNewRouteButton(boolean changed, int left, int top, int right, int bottom){
		if (_newRtPtButton != null){
			int w = _newRtPtButton.getMeasuredWidth();
			int h = _newRtPtButton.getMeasuredHeight();
			int cx = (left+right)/2;
			int cy = (top+bottom)/2;
			int lx = cx + 40;
			int ly = cy - (h/2);				
			
			_newRtPtButton.layout(lx, ly, lx+w, ly+h);
		}		
	}
	
	/**
	 * These arrow glyphs label the move pad buttons in the constructor.
	 */
	public final static String UP_ARROW_SIGN = "\u2191";
	public final static String DOWN_ARROW_SIGN = "\u2193";
	public final static String RIGHT_ARROW_SIGN = "\u2192";
	public final static String LEFT_ARROW_SIGN = "\u2190";
	
    // in response to editable route save result
	public void editableRouteOperResult(final int oper, final boolean err, final String errMsg, final TrackStore.TrackEntry trackEntry, final EditableRoute editableRoute){
		// this call may come from the saver thread, so the result is
		// handled on the UI thread.
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				PostEditableRouteOperResult(oper, err, errMsg, trackEntry, editableRoute);
			}			
		});		
	}
	
	/**
	 * Always closes the progress dialog first. An error shows errMsg, or an empty message when
	 * errMsg is null. A success shows an info dialog whose button runs _askForRating.
	 */
	private void PostEditableRouteOperResult(final int oper, final boolean err, final String errMsg, final TrackStore.TrackEntry trackEntry, final EditableRoute editableRoute){
        // dismiss progress dialog
		try {
			_activity.dismissDialog(3);
		}catch (Exception e){
			// eat up all exceptions
		}

		if (err){
        	String mesg = "";
        	if (errMsg != null){
        		mesg += errMsg;
        	}
        	String title = "Error";
        	_activity.prepareInfoDialog(title, mesg, null);
    		_activity.showDialog(1);    		
		}else{
			boolean newTrack; 
			// This must be decided before _currTrackEntry is replaced below; otherwise a first
			// save would be reported as an edit of an existing track.
			if (_currTrackEntry == null){
				// first time save
				newTrack = true;
			}else{
				newTrack = false;
			}

			// Storing the returned entry makes later saves reuse its name and skip the name
			// prompt; a null entry keeps the previous one.
			if (trackEntry != null){
				_currTrackEntry = trackEntry;
			}
			
			String title = "Save successful.";
			String mesg;
			if (newTrack){
				// first save of route
				mesg = "You can access the saved route any time from \"Route Manager\" -> \"Routes\"";
			}else{
				mesg = "Edited track was saved successfully.";
			}
			
        	_activity.prepareInfoDialog(title, mesg, _askForRating);
    		_activity.showDialog(1);						
		}
	}
	
	private EditableRouteSaverLoader _ersu = null;
	
	/**
	 * Asks for confirmation in dialog 2; only the positive button, through
	 * _cancelRouteCreationClicked, ends the session.
	 */
	public void cancelRouteCreationWithAsking(){
		// exit from route creation mode
		String title = "Exit Route Editing?";
		
		String mesg = "This will finish your route editing session. Please make sure that you've saved route before selecting 'Yes'. Continue?";
    	
    	_activity.prepareAskDialog(title, mesg, _cancelRouteCreationClicked, null);
    	_activity.showDialog(2);
	}
	
    private DialogInterface.OnClickListener _cancelRouteCreationClicked = new DialogInterface.OnClickListener(){
    	public void onClick(DialogInterface dialog, int whichButton){
    		try {
    			_activity.dismissDialog(2);
    		}catch (Exception e){
    			// eat up all exceptions
    		}

    		cancelRouteCreationBody();
    	}
    };

	/**
	 * Hides every editing control and clears the route, so isRouteEditingOn turns false and
	 * bubbleViewTapped ignores later taps. _currTrackEntry is not cleared here; startRouteEditing
	 * overwrites it.
	 */
	private void cancelRouteCreationBody(){
        setVisibility(View.GONE);
        _bubbleViewController.setVisibility(View.GONE);
        _newRtPtButton.setVisibility(View.GONE);
        _deleteLastPointButton.setVisibility(View.GONE);
        enableMoveControl(false);
        _editableRoute = null;
        _mapView.setUpRouteEditing(false, null);
        _mapView.invalidate();
	}
	
	private void enableMoveControl(boolean enable){
		if (enable == false){
			_movePointView.setVisibility(View.GONE);
		}else{
			_movePointView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Moves the tapped point by a fixed 2-pixel step, passing the current zoom so the route can
	 * turn pixels into a coordinate change. The target comes from _bubbleTapMode, so any other
	 * mode does nothing.
	 */
	private void movePoint(int arrowAction){
		int pixelsMoved = 2;
		MapDrawContext mdc = _mapView.getMapDrawContext();
		int zoom = mdc.getZoomLevel();
		if (_bubbleTapMode == ROUTE_POINT_TAPPED_MODE){
			_editableRoute.moveLonLat(_routePointIndex, arrowAction, pixelsMoved, zoom);
			RouteCreationController.this.setSomethingEdited();
			_mapView.invalidate();
		}else if (_bubbleTapMode == WAY_POINT_TAPPED_MODE){
			_editableRoute.moveAlongRouteWayPoint(_alongRouteWayPointIndex, arrowAction, pixelsMoved, zoom);
			RouteCreationController.this.setSomethingEdited();			
			_mapView.invalidate();
		}
	}
	
	// Rating dialog should be shown only if the user has edited something.
	private boolean _somethingEdited = false;
	/**
	 * Every edit sets this flag; _askForRating reads it and clears it after a save.
	 */
	private void setSomethingEdited(){_somethingEdited = true;}
	private void clearSomethingEdited(){_somethingEdited = false;}
	private boolean isSomethingEdited(){return _somethingEdited;}
	
	/**
	 * Runs when the success dialog's button is pressed. The flag is read and cleared before
	 * anything else, so each save prompts at most once. The export offer for the single saved
	 * entry appears only if edits were made, no rating alert was shown, an entry exists and
	 * FileUtil allows it. That path requires _activity to be a TrackNavigatorActivity.
	 */
	DialogInterface.OnClickListener _askForRating = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int whichButton){
			boolean somethingEdited = RouteCreationController.this.isSomethingEdited();
			RouteCreationController.this.clearSomethingEdited();
			try {
				_activity.dismissDialog(1);
			}catch (Exception e){
				// eat up any exception
			}

			boolean ratingAlertShown = _activity.significantEventForRating(FeatureFlag.SAVE_MANUAL_ROUTE);
			if (somethingEdited && !ratingAlertShown){
				// we ensure that ratingAlertShow == false so that
				// if the 'rating' alert is shown, then we don't also show
				// the 'export' alert.
				if ((_currTrackEntry != null) && FileUtil.ALLOW_PROMPT_EXPORT){
					TrackNavigatorActivity activity = (TrackNavigatorActivity)_activity;
					TrackListScreenNavigator trackNavigator = activity._trackNavigator;
					Vector exportableV = new Vector();
					exportableV.addElement(_currTrackEntry);
					trackNavigator.exportAction(true, exportableV, null, 0);
				}
			}
		}
	};   
	
    /**
     * Returns true to consume the long press, so the button's normal click action does not also
     * fire.
     */
    class HelpLongClickListener implements View.OnLongClickListener {
    	HelpLongClickListener(String messageOnLongClick){
    		_messageOnLongClick = messageOnLongClick;
    	}
    	
		public boolean onLongClick(View v) {
			Toast toast = getHelpToast(_messageOnLongClick);
			toast.show();
			return true;
		}
		
		private String _messageOnLongClick;
    }
}
