/*
 * Hosts the map, track-list and route-manager screens in one activity: onCreate reads a mode
 * string from the launching intent's extras and passes the matching start-up action to the
 * inherited _trackNavigator. A custom action-bar view carries record, auto-follow and
 * route-manager buttons. Record, auto-follow and my-location requests first go through a
 * MapExpiredHelper, and its mapExpiryCheckResults callback runs the real action.
 * onCreateOptionsMenu adds every menu item once; onPrepareOptionsMenu then shows only the items
 * that fit the navigator's current view type, and uses short-lived button press states so labels
 * flip as soon as a button is pressed. The remaining methods build sample tracks and exercise
 * track storage, decryption, map download and R-tree lookup, reporting through the log, toasts and
 * a progress dialog.
 */
package milator.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Point;
import ie.quamevia.cs.dsg.hermes.gis.index.IndexEntry;
import ie.quamevia.cs.dsg.hermes.gis.index.spatial.RTreeSpatialIndex;
import ie.quamevia.cs.dsg.hermes.gis.index.spatial.RTreeTest;
import ie.quamevia.cs.dsg.hermes.gis.index.spatial.SpatialIndex;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Vector;

import milator.map.CanvasPoint;
import milator.network.FileDownloader;
import milator.network.MapDownloader;
import milator.network.MapDownloaderRunner;
import milator.pois.PoiDb;
import milator.storage.AppType;
import milator.storage.CancellableUniqueTrackLoader;
import milator.storage.MapDb;
import milator.storage.TrackStore;
import milator.storage.UniqueTrackLoaderListener;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.GpsPosition;
import milator.tracker.RouteAssistanceService;
import milator.tracker.Track;
import milator.tracker.TrackManager;
import milator.util.EncryptionUtil;
import milator.util.FileUtil;
import milator.util.IntVector;
import milator.util.StringUtil;

/**
 * Besides being an activity, this class is the listener for map downloads, unique-track loading
 * and map-expiry checks, so those workers call back into the callback methods near the end of the
 * class.
 */
public class HelloActivity extends TrackNavigatorActivity
        implements FileDownloader, UniqueTrackLoaderListener, MapDownloaderRunner,
        MapExpiredHelper.MapExpiredHelperListener {

    /**
     * Button kinds accepted by setButtonState and getButtonState. Their values 0 and 1 equal
     * START_REC_PRESS and STOP_REC_PRESS, and prepareRecordButtonState compares the record press
     * state against these constants, so the two pairs must keep matching values.
     */
    private final static int  REC_BUTTON       = 0;
    private final static int  AUTO_FOLLOW_BUTTON = 1;
    final static int          ROUTE_ASSISTANCE_BUTTON = 2;

    /**
     * Options-menu ids and titles. Every id that onCreateOptionsMenu adds must differ from the
     * others, because findItem and onOptionsItemSelected look items up by id alone.
     */
    private final static int  OPTIONS_ID       = 11;
    private final static String OPTIONS_STR = "Options";

    private final static int  NEW_WAYPOINT_ID  = 16;
    private final static String NEW_WAYPOINT_STR = "New WayPoint";
    private static final int ADD_TRACKS_ID = 33;
    private static final String ADD_TRACKS_MENU_STR = "AddTracks";

    private final static int MY_LOCATION_ID = 10;
    private final static String MY_LOCATION_STR = "My-Location";
    
    private final static int CLEAR_ID = 1;
    private final static String CLEAR_STR = "Clear";

	private final static int PLAY_TRACK_ID = 7;
    private final static String PLAY_TRACK_STR = "Play";
    
    private final static int EXPORT_TRACK_ID = 8;
    private final static String EXPORT_TRACK_STR = "Share";

    private final static int RE_EXPORT_TRACK_ID = 9;
    private final static String RE_EXPORT_TRACK_STR = "Re-Share";

    /**
     * Map-name and day-name editing share the title "Edit". prepareMapNamesMenu and
     * prepareDayNamesMenu replace it with "Cancel-Edit" while the navigator is in the matching
     * edit mode.
     */
    private final static int PLAY_MAP_NAMES_ID = 12;
    private final static String PLAY_MAP_NAMES_STR = "Edit";

    private final static int PLAY_DAY_NAMES_ID = 13;
    private final static String PLAY_DAY_NAMES_STR = "Edit";

    private final static int DELETE_SPECIFIC_TRACKS_ID = 14;
    private final static String DELETE_SPECIFIC_TRACKS_STR = "Delete";

    private final static int REVERSE_SPECIFIC_TRACKS_ID = 30;
    private final static String REVERSE_SPECIFIC_TRACKS_STR = "Reverse";

    private final static int RENAME_ROUTES_ID = 23;
    private final static String RENAME_ROUTES_STR  = "Rename";

    private final static int VIEW_WAYPOINTS_ID  = 15;
    private final static String VIEW_WAYPOINTS_STR = "View WayPoints";

    private final static int DIST_BEARING_ID = 17;
    private final static String DIST_BEARING_STR = "Dist/Bearing";
    
    private final static int VIEW_POIS_ID = 18;
    private final static String VIEW_POIS_STR = "View POIs";

    private final static int SEARCH_POIS_ID = 19;
    private final static String SEARCH_POIS_STR = "Search POIs";

    
    private final static int SHOW_CURRENT_STATS_ID  = 20;
    private final static String SHOW_CURRENT_STATS_STR = "Current Stats";
    
    private final static int SHOW_NEARBY_QUADS_ID  = 21;
    private final static String SHOW_NEARBY_QUADS_STR = "Nearby Charts";
    
    private final static int SORT_WAY_POINTS_ID = 31;
    private final static String SORT_WAY_POINTS_STR = "Sort";

    private final static int SORT_ROUTES_ID = 32;
    private final static String SORT_ROUTES_STR = "Sort";

	/**
	 * REPLAY_ID and CLEAR_ID take the values 0 and 1, the same values as REC_OPER_ID and
	 * AUTOFOLLOW_OPER_ID further down.
	 */
	private final static int REPLAY_ID = 0;
    private final static String REPLAY_MENU_STR = "Replay";
    
    private final static int REANALYZE_ID = 3;
	private final static String REANALYZE_STR = "Re-Analyze";
	
    private final static int STATS_ID = 4;
	private final static String STATS_STR = "Stats";
    
	private final static int SUMMARY_ID = 5;
	private final static String SUMMARY_STR = "Summary";
	
	private final static int VIEW_TRACK_ID = 6;
    private final static String VIEW_TRACK_STR = "View";

	private final static int NEW_ROUTE_ID = 26;
    private final static String NEW_ROUTE_STR = "New Route";
    
    private final static int EDIT_ROUTE_ID = 27;
    private final static String EDIT_ROUTE_STR = "Edit Route";

    private final static int FOLLOW_ROUTE_ID = 28;
    private final static String FOLLOW_ROUTE_STR = "Follow Route";

    private final static int ROUTE_ASSISTANCE_ID = 29;
    private final static String ROUTE_ASSISTANCE_STR = "Route Assistance";

    private final static int AUTOFOLLOW_OPER_ID = 1;
    private static final String IMPORT_MANAGER_STR = "Route Mgr";

    private final static int STOP_ROUTE_ASSIST_ID = 25;
    private final static String STOP_ROUTE_ASSIST_STR = "Stop Route Assist";

    /**
     * Operation ids, passed as the user object to MapExpiredHelper and switched on in
     * mapExpiryCheckResults. REC_OPER_ID and AUTOFOLLOW_OPER_ID equal REPLAY_ID and CLEAR_ID, so
     * listing them in getAllMenuItems is what lets setAllMenuItemsVisibility hide the Replay and
     * Clear items.
     */
    private final static int REC_OPER_ID = 0;           
    private final static int MY_LOCATION_OPER_ID = 2;
    
    /**
     * Tokens that may appear in the comma-separated STATIC_LAYERS_KEY extra. OnCreateMapMode
     * compares each token against these two exactly and ignores any other token.
     */
    public static final String STATIONS_STATIC_LAYER = "st";
    public static final String SELECTION_AREA_STATIC_LAYER = "sa";

    /**
     * Intent extra keys and their values. MODE holds MAPMODE, TRACKLISTMODE or IMPORTMANAGERMODE,
     * and onCreate finishes the activity for any other value. MAPKEY and VIEWNAME are required in
     * map mode; IMPORTFILEURL is optional in route-manager mode.
     */
    public final static String MODE = "mode";
    public final static String MAPMODE = "mm";
    public final static String TRACKLISTMODE = "tm";
    public final static String IMPORTMANAGERMODE = "im";
    public final static String MAPKEY = "key";
    public final static String VIEWNAME = "name";
    public final static String IMPORTFILEURL = "if";
    public static final String STATIC_LAYERS_KEY = "sl";
    public static final String LAYER_DELIMITER_STRING = ",";
    
    /**
     * Overrides the inherited hook so the action bar shows no title and carries the custom button
     * bar on the right instead.
     */
    @Override protected void customizeActionBar() {
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        prepareCustomActionViewForMapBar();
    }
    
    /**
     * Fixed map key and display name under which saveTestTrails, testAnimation and testDrawTracks
     * store and read sample tracks.
     */
    private String  getTestMapkey ()
    {
        return "powderhorn";
    }
    private String  getTestMapName ()
    {
        return  "PowderHorn";
    }
    /**
     * Returns no params, so saveTestTrails passes true for the (params==null) argument of
     * saveTrackNew.
     */
    private MapViewParams getTestMapViewParams ()
    {
        MapViewParams params = null;
        return  params;
    }
    /**
     * Button state meaning no recent press. getButtonState also returns it for an unknown button
     * kind, and resetAllButtonStates returns every state to it.
     */
    private static final int STATE_RESET_TO_UNKNOWN = -1;
    /**
     * Shows the text as a short toast. Null text shows nothing, which lets the long-press handlers
     * pass a label straight through.
     */
    private void showMessageInToast (String labelName) {
        if (labelName != null) {
            Toast toast = Toast.makeText(HelloActivity.this, labelName, Toast.LENGTH_SHORT);
            toast.show();
        }
    }
    /**
     * Inflates the custom action view and right-aligns it in the action bar. It then wires click
     * and long-click handlers to each button and stores the record and auto-follow buttons in
     * fields, so that prepareRecordButtonState and prepareAutoFollowButtonState can relabel them
     * later.
     */
    private void prepareCustomActionViewForMapBar() {
        View customActionBarView = getLayoutInflater().inflate(R.layout.action_view_map_bar, null);
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        layout.gravity = Gravity.RIGHT;
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(customActionBarView, layout);
        
        Button autoFollowBtn = (Button) customActionBarView.findViewById(R.id.autoFollowButton);
        Button recordBtn = (Button) customActionBarView.findViewById(R.id.recordButton);
        Button routeManagerBtn = (Button) customActionBarView.findViewById(R.id.routeManagerButton);
        // The route-manager icon is picked once here because no other method relabels that button.
        // The record and auto-follow icons are set by the state methods each time the menu is
        // prepared.
        routeManagerBtn.setCompoundDrawablesWithIntrinsicBounds(0,
                        (AppType.isPlaybook() ? R.drawable.bb_route_manager : R.drawable.route_manager), 0, 0);
        // A click on auto-follow goes through autoFollowAction and the map-expiry check; it does
        // not toggle following directly.
        autoFollowBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                autoFollowAction();
            }
        });

        // A long press shows the button's current label, which changes with its state, as a toast.
        // Returning true consumes the long press, so no click follows it.
        autoFollowBtn.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // The field is assigned at the end of this method and the listener only runs
                // later, so this check only matters if the button was never stored.
                if (_autoFollowButton != null) {
                    String labelName = _autoFollowButton.getText().toString();
                    showMessageInToast(labelName);
                }
                return true;
            }
        });

        // A click on record is likewise deferred through recordAction and the map-expiry check.
        recordBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                recordAction();
            }
        });

        recordBtn.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (_recordButton != null) {
                    String labelName = _recordButton.getText().toString();
                    showMessageInToast(labelName);
                }
                return true;
            }
        });
        
        // Opens the route manager directly. Unlike record and auto-follow, this action is not
        // routed through the map-expiry check.
        routeManagerBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _trackNavigator.importManagerAction();
            }
        });
        
        // The route-manager label never changes, so a fixed string is shown instead of the button
        // text.
        routeManagerBtn.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
            	String labelName = "Route Manager";
            	showMessageInToast(labelName);
                return true;
            }
        });
        
        // 0xFFffffff is opaque white in ARGB, applied to all three button labels only when
        // AppType.isPlaybook() is true.
        if (AppType.isPlaybook()) { // for playbook only, set the icon text/title white
        	autoFollowBtn.setTextColor(0xFFffffff);
        	recordBtn.setTextColor(0xFFffffff);
        	routeManagerBtn.setTextColor(0xFFffffff);
        }
        
        // These references are what the long-press handlers and the prepare*ButtonState methods
        // read; until this point both fields are null.
        this._recordButton = recordBtn;
        this._autoFollowButton = autoFollowBtn;
    }

    /**
     * Map view used by testAnimation, testDrawTracks and allUniqueTracksLoaded.
     */
    MyMapView       _mapView;
    private Button _recordButton = null;
    private Button _autoFollowButton = null;
    /**
     * Lazily filled cache of every menu id this class may toggle. getAllMenuItems builds it once
     * and later menu preparations reuse it.
     */
    private int[] s_allMenuItems = null;
    /**
     * Set to false here and not read in this class.
     */
    private boolean _startRecCalled = false;
    /**
     * Handles MAPMODE start-up. Non-empty MAPKEY and VIEWNAME extras are required; otherwise the
     * method shows an error and finishes. After showing the map it adds any requested static
     * layers and then loads tile intervals.
     */
    private void OnCreateMapMode (Bundle extras) {
        String mapkey = extras.getString(MAPKEY);
        String name = extras.getString(VIEWNAME);

            if ((mapkey == null) || (mapkey.equals("")) ||
                (name == null) || (name.equals("")))
            {
                issueErrorAndFinish ();
                return;
            }
            
            _trackNavigator.showMapView(mapkey, name);
            
            // Example: "st,sa" splits into "st" and "sa", so the station layer is set up (with
            // false) first and the selection layer second. The loop follows token order and skips
            // null entries and unknown tokens.
            String staticlayers = extras.getString(STATIC_LAYERS_KEY);
            if (staticlayers != null && !staticlayers.equals("")) // if specified
            {
                String[] layers = StringUtil.split(staticlayers, LAYER_DELIMITER_STRING);
                if (layers != null) {
                    for (String layer : layers) {
                        if (layer != null) {
                            if (layer.equals(SELECTION_AREA_STATIC_LAYER)) {
                                _trackNavigator.setupSelectionLayerForBaseMap (mapkey);
                            }
                            else if (layer.equals(STATIONS_STATIC_LAYER)) {
                                _trackNavigator.setupStationLayer (mapkey, false);
                            }
                        }
                    }
                }
            }
            
            // load tile intervals if necessary.
            _trackNavigator.loadTileIntervalsIfNecessary();
    }
    /**
     * Shows a long error toast and finishes. Every caller returns right after this call, because
     * finish does not stop the current method.
     */
    private void issueErrorAndFinish() {
        String  errorMsg = "Map name not specified for starting the activity.";
        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        finish();
    }
    /**
     * Track-list mode starts on the replay screen.
     */
    public void OnCreateTrackMode () {
        _trackNavigator.replayAction();
    }
    /**
     * Route-manager mode opens the manager first and only then imports the optional file URL, so
     * the import runs with the manager already shown. A null or empty URL skips the import.
     */
    public void OnCreateRouteMode (Bundle extras) {
        _trackNavigator.importManagerAction ();
        
        String importFileUrl = extras.getString(IMPORTFILEURL);
        if (importFileUrl != null && !importFileUrl.equals("")) {
            _trackNavigator.importFileUrl (importFileUrl);
        }
    }
    /**
     * Chooses the start-up path from the MODE extra. The launching intent is expected to carry
     * extras holding MODE, because both are dereferenced without checks.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
        String modeType = extras.getString(MODE);

        if (modeType.equals(MAPMODE)) {
            OnCreateMapMode (extras);
        }
        else if (modeType.equals (TRACKLISTMODE)) {
            OnCreateTrackMode ();
        }
        else if (modeType.equals (IMPORTMANAGERMODE)) {
            OnCreateRouteMode (extras);
        }
        else
        {
        	issueErrorAndFinish ();
        	return;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Builds the id list once. 9999 is the id that onOptionsItemSelected sends to goToHomeScreen.
     * ADD_TRACKS_ID is listed only when FileUtil.ALLOW_DEBUG_OPTIONS is set, which matches
     * onCreateOptionsMenu. Listed ids that have no menu item do no harm, because both visibility
     * setters skip null lookups.
     */
    private int[] getAllMenuItems () {
        if (s_allMenuItems == null) {
            IntVector vec = new IntVector ();
            vec.addElement (REC_OPER_ID);
            vec.addElement (AUTOFOLLOW_OPER_ID);
            vec.addElement (REANALYZE_ID);
            vec.addElement (STATS_ID);
            vec.addElement (SUMMARY_ID);
            vec.addElement (VIEW_TRACK_ID);
            vec.addElement (PLAY_TRACK_ID);
            vec.addElement (EXPORT_TRACK_ID);
            vec.addElement (RE_EXPORT_TRACK_ID);
            vec.addElement (MY_LOCATION_ID);
            vec.addElement (OPTIONS_ID);
            vec.addElement (PLAY_MAP_NAMES_ID);
            vec.addElement (PLAY_DAY_NAMES_ID);
            vec.addElement (DELETE_SPECIFIC_TRACKS_ID);
            vec.addElement (NEW_WAYPOINT_ID);
            vec.addElement (VIEW_WAYPOINTS_ID);
            vec.addElement (DIST_BEARING_ID);
            vec.addElement (VIEW_POIS_ID);
            vec.addElement (SEARCH_POIS_ID);
            vec.addElement (SHOW_CURRENT_STATS_ID);
            vec.addElement (SHOW_NEARBY_QUADS_ID);
            vec.addElement (RENAME_ROUTES_ID);
            vec.addElement (STOP_ROUTE_ASSIST_ID);
            vec.addElement (NEW_ROUTE_ID);
            vec.addElement (EDIT_ROUTE_ID);
            vec.addElement (FOLLOW_ROUTE_ID);
            vec.addElement (ROUTE_ASSISTANCE_ID);
            vec.addElement (REVERSE_SPECIFIC_TRACKS_ID);
            vec.addElement (SORT_WAY_POINTS_ID);
            vec.addElement (SORT_ROUTES_ID);
            vec.addElement (9999);
            if (FileUtil.ALLOW_DEBUG_OPTIONS) {
                vec.addElement (ADD_TRACKS_ID);
            }
            // Copies the IntVector into a plain int array so that callers can loop over it with
            // for-each and read its length.
            int numele = vec.getSize ();
            s_allMenuItems = new int[numele];
            for (int ii = 0; ii < numele; ii++) {
                s_allMenuItems[ii] = vec.elementAt(ii);
            }
        }
        return  s_allMenuItems;
    }
    
    /**
     * Number of ids that setAllMenuItemsVisibility walks, debug entry included when enabled.
     */
    private int getNumMenuItems () {
        int[] arr = getAllMenuItems ();
        return  arr.length;
    }

    private final static String RECORD_STR = "Record";
    private final static String STOP_STR = "Stop Record";
    private final static String START_AUTO_FOLLOW_STR = "AutoFollow";
    private final static String STOP_AUTO_FOLLOW_STR = "Stop Follow";
    /**
     * Adds every item once, each visible by default; onPrepareOptionsMenu decides what each screen
     * shows. A new item must also be added to getAllMenuItems, otherwise nothing ever hides it and
     * it stays visible on every screen.
     */
    @Override 
    public
    boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, CLEAR_ID, 0, CLEAR_STR);
        menu.add(0, ROUTE_ASSISTANCE_ID, 0, ROUTE_ASSISTANCE_STR);
        menu.add(0, STOP_ROUTE_ASSIST_ID, 0, STOP_ROUTE_ASSIST_STR);
        menu.add(0, SHOW_CURRENT_STATS_ID, 0, SHOW_CURRENT_STATS_STR);
        menu.add (0, SHOW_NEARBY_QUADS_ID, 0, SHOW_NEARBY_QUADS_STR);
        menu.add (0, NEW_ROUTE_ID, 0,  NEW_ROUTE_STR);
        menu.add(0, MY_LOCATION_ID, 0, MY_LOCATION_STR);
        
        menu.add(0, NEW_WAYPOINT_ID, 0, NEW_WAYPOINT_STR);
        menu.add(0, VIEW_WAYPOINTS_ID, 0, VIEW_WAYPOINTS_STR);
        menu.add(0, DIST_BEARING_ID, 0, DIST_BEARING_STR);
        
	    menu.add(0, REPLAY_ID, 0, REPLAY_MENU_STR);

        menu.add (0, VIEW_POIS_ID, 0,  VIEW_POIS_STR);
        menu.add (0, SEARCH_POIS_ID, 0,  SEARCH_POIS_STR);
        menu.add (0, PLAY_TRACK_ID, 0, PLAY_TRACK_STR);
        menu.add (0, VIEW_TRACK_ID, 0, VIEW_TRACK_STR);
        menu.add (0, STATS_ID, 0, STATS_STR);
        menu.add (0, SUMMARY_ID, 0, SUMMARY_STR);
        menu.add (0, EXPORT_TRACK_ID, 0, EXPORT_TRACK_STR);
        menu.add(0, OPTIONS_ID, 0, OPTIONS_STR);
        
        menu.add (0, DELETE_SPECIFIC_TRACKS_ID, 0, DELETE_SPECIFIC_TRACKS_STR);
        menu.add (0, REVERSE_SPECIFIC_TRACKS_ID, 0, REVERSE_SPECIFIC_TRACKS_STR);
        menu.add (0, REANALYZE_ID, 0, REANALYZE_STR);
        menu.add (0, RE_EXPORT_TRACK_ID, 0, RE_EXPORT_TRACK_STR);

        menu.add (0, PLAY_MAP_NAMES_ID, 0,  PLAY_MAP_NAMES_STR);
        menu.add (0, PLAY_DAY_NAMES_ID, 0,  PLAY_DAY_NAMES_STR);

        menu.add (0, RENAME_ROUTES_ID, 0,  RENAME_ROUTES_STR);
        menu.add (0, EDIT_ROUTE_ID, 0,  EDIT_ROUTE_STR);
        menu.add (0, FOLLOW_ROUTE_ID, 0,  FOLLOW_ROUTE_STR);
        
        menu.add (0, SORT_WAY_POINTS_ID, 0,  SORT_WAY_POINTS_STR);
        menu.add (0, SORT_ROUTES_ID, 0,  SORT_ROUTES_STR);
        
        addHomeButtonToMenu(menu);
        // AddTracks exists only when FileUtil.ALLOW_DEBUG_OPTIONS is set, and only then do
        // getAllMenuItems and prepareTrackListViewMenu list it.
        if (FileUtil.ALLOW_DEBUG_OPTIONS) {
            menu.add (0, ADD_TRACKS_ID, 0, ADD_TRACKS_MENU_STR);
        }
                
        return true;     
    } // end onCreateOptionsMenu
    
    /**
     * Sets the same visibility on every id from getAllMenuItems. The prepare methods call it with
     * false first, giving a blank slate that they then reopen selectively.
     */
    private void setAllMenuItemsVisibility (Menu menu, boolean visibility) {
        int[] allMis = getAllMenuItems ();
        for (int menuItemId:allMis) {
            MenuItem mi = menu.findItem(menuItemId);
            if (mi != null) {
                mi.setVisible (visibility);
            }
        }
    }

    /**
     * Sets visibility only for the given ids and skips any id the menu does not contain.
     */
    private void setMenuItemsVisibility (Menu menu, int menuIds[], boolean visibility) {
        for (int ii = 0, numItems = menuIds.length; ii < numItems; ii++) {
            int menuItemId = menuIds[ii];
            MenuItem mi = menu.findItem(menuItemId);
            if (mi != null) {
                mi.setVisible (visibility);
            }
        }
    }

    /**
     * Track-list layout: everything is hidden, then export, options, delete, reverse, re-analyze,
     * re-share, edit route, follow route and the 9999 item are shown. AddTracks is also shown when
     * FileUtil.ALLOW_DEBUG_OPTIONS is set.
     */
    private void prepareTrackListViewMenu (Menu menu) {
        setAllMenuItemsVisibility (menu, false);
        int[] miList = null;
        if (FileUtil.ALLOW_DEBUG_OPTIONS) {
            miList = new int[] {EXPORT_TRACK_ID,
                                OPTIONS_ID,
                                DELETE_SPECIFIC_TRACKS_ID, 
                                REVERSE_SPECIFIC_TRACKS_ID, REANALYZE_ID,
                                RE_EXPORT_TRACK_ID, EDIT_ROUTE_ID, FOLLOW_ROUTE_ID,
                                9999, ADD_TRACKS_ID};
        }
        else {
            miList = new int[] {EXPORT_TRACK_ID,
                                OPTIONS_ID,
                                DELETE_SPECIFIC_TRACKS_ID, 
                                REVERSE_SPECIFIC_TRACKS_ID, REANALYZE_ID,
                                RE_EXPORT_TRACK_ID, EDIT_ROUTE_ID, FOLLOW_ROUTE_ID,
                                9999};
        }
        setMenuItemsVisibility (menu, miList, true);
    }
    
    /**
     * Route-list layout: the track-list layout plus rename and sort routes. The track-list call
     * must come first, because it hides everything before showing its own items.
     */
    private void prepareRouteListViewMenu (Menu menu) {
        prepareTrackListViewMenu (menu);
        int[] miList = new int[] {RENAME_ROUTES_ID, SORT_ROUTES_ID};
        setMenuItemsVisibility (menu, miList, true);
    }
    
    /**
     * POI flat-list layout: only the 9999 item and waypoint sorting.
     */
    private void preparePoiFlatListViewMenu (Menu menu) {
        setAllMenuItemsVisibility (menu, false);
        int[] miList = new int[] {9999, SORT_WAY_POINTS_ID};
        setMenuItemsVisibility (menu, miList, true);
    }

    /**
     * Shows only the 9999 item and changes nothing else, so callers hide everything first when
     * they want it alone.
     */
    private void makeAppHomeButtonVisibile (Menu menu) {
        int[] miList = new int[] {9999};
        setMenuItemsVisibility (menu, miList, true);
    }

    /**
     * Current stats are needed exactly when TrackManager reports recording on.
     */
    private boolean needCurrentStats () {
        boolean started = TrackManager.getRecordingOn();
        return  started;
    }

    /**
     * The label follows the last press when there is one, and TrackManager otherwise.
     * _recButtonState is 0 after a start press and 1 after a stop press, and those values equal
     * REC_BUTTON and AUTO_FOLLOW_BUTTON. So state 0 shows Stop Record even before recording is
     * reported, state 1 shows Record even while recording is still reported, and state -1 just
     * mirrors getRecordingOn. The Stop branch also shows Current Stats.
     */
    private void prepareRecordButtonState (Menu menu) {
        if (_recordButton != null) {
            boolean started = TrackManager.getRecordingOn();
            int recButtonState = this.getButtonState(REC_BUTTON);
            if ((started == false && recButtonState != REC_BUTTON) ||
                (recButtonState == AUTO_FOLLOW_BUTTON)) {
                _recordButton.setText (RECORD_STR);
                _recordButton.setCompoundDrawablesWithIntrinsicBounds(0,
                        (AppType.isPlaybook() ? R.drawable.bb_startrec : R.drawable.startrec), 0, 0);
            }
            else {
                _recordButton.setText (STOP_STR);
                _recordButton.setCompoundDrawablesWithIntrinsicBounds(0,
                        (AppType.isPlaybook() ? R.drawable.bb_stoprec : R.drawable.stoprec), 0, 0);

                MenuItem showCurrentStats = menu.findItem(SHOW_CURRENT_STATS_ID);
                if (showCurrentStats != null) {
                    showCurrentStats.setVisible(true);
                }
                
            }
        }
    }
    
    /**
     * The same press-or-live rule applies to route assistance. When it is off and was not just
     * started, or was just stopped, the Route Assistance item and the auto-follow button are
     * shown, and the button is labelled from the auto-follow press state or getFollowLocationOn.
     * Otherwise Stop Route Assist is shown, and both the auto-follow button and the Route
     * Assistance item are hidden.
     */
    private void prepareAutoFollowButtonState (Menu menu) {
        boolean started = RouteAssistanceService.getRouteAssistanceOn ();
        int routeAssistanceButtonState = getButtonState(ROUTE_ASSISTANCE_BUTTON);
        
        if ((started == false && routeAssistanceButtonState != START_ROUTE_ASSISTANCE_PRESS) ||
            (routeAssistanceButtonState == STOP_ROUTE_ASSISTANCE_PRESS)) {
            MenuItem mi = menu.findItem(ROUTE_ASSISTANCE_ID);
            if (mi != null) {
                mi.setVisible (true);
            }
            if (_autoFollowButton != null) {
                _autoFollowButton.setVisibility(View.VISIBLE);
                // started is reused here to hold the live auto-follow flag instead of the
                // route-assistance flag.
                started = TrackManager.getFollowLocationOn();
                int autoFollowButtonState = getButtonState(AUTO_FOLLOW_BUTTON);
                if ((started == false && autoFollowButtonState != START_AUTO_FOLLOW_PRESS) ||
                    (autoFollowButtonState == STOP_AUTO_FOLLOW_PRESS)) {
                    _autoFollowButton.setText (START_AUTO_FOLLOW_STR);
                    _autoFollowButton.setCompoundDrawablesWithIntrinsicBounds(0,
                            (AppType.isPlaybook() ? R.drawable.bb_startauto : R.drawable.startauto), 0, 0);
                }
                else {
                    _autoFollowButton.setText (STOP_AUTO_FOLLOW_STR);
                    _autoFollowButton.setCompoundDrawablesWithIntrinsicBounds(0,
                            (AppType.isPlaybook() ? R.drawable.bb_stopauto : R.drawable.stopauto), 0, 0);
                }
            }
        }
        else {
            MenuItem mi = menu.findItem(STOP_ROUTE_ASSIST_ID);
            if (mi != null) {
                mi.setVisible (true);
            }
            if (_autoFollowButton != null) {
                // GONE, unlike INVISIBLE, frees the button's space in the custom bar while route
                // assistance runs.
                _autoFollowButton.setVisibility(View.GONE);
            }
            mi = menu.findItem (ROUTE_ASSISTANCE_ID);
            if (mi != null) {
                mi.setVisible (false);
            }
        }
    }
    
    /**
     * Map-view layout: the custom bar is enabled, the map items are shown, and then the two button
     * methods relabel the buttons and show their conditional items. Press states are cleared last,
     * after both methods have read them, so that later preparations follow live status again.
     */
    private void prepareMapViewMenu (Menu menu) {
        enableCustomViewInActionBar (true);
        setAllMenuItemsVisibility (menu, false);
        int[] miList = new int[] {ROUTE_ASSISTANCE_ID, REPLAY_ID, CLEAR_ID, MY_LOCATION_ID,
                                  VIEW_POIS_ID, SEARCH_POIS_ID, NEW_WAYPOINT_ID,
                                  VIEW_WAYPOINTS_ID, NEW_ROUTE_ID,
                                  DIST_BEARING_ID};
        setMenuItemsVisibility (menu, miList, true);
        prepareRecordButtonState (menu);
        prepareAutoFollowButtonState (menu);
        resetAllButtonStates ();
    }

    /**
     * Map-names layout: the edit item, options and the 9999 item. The edit title reflects whether
     * map-name edit mode is on.
     */
    private void prepareMapNamesMenu (Menu menu) {
        setAllMenuItemsVisibility (menu, false);
        int[] miList = new int[] {PLAY_MAP_NAMES_ID, 
                                  OPTIONS_ID,
                                  9999};
        setMenuItemsVisibility (menu, miList, true);
        MenuItem playMapNamesMenu = menu.findItem(PLAY_MAP_NAMES_ID);
        if (playMapNamesMenu != null) {
            boolean isEditMapNamesMode = _trackNavigator.isEditMapNamesMode ();
            if (isEditMapNamesMode) {
                playMapNamesMenu.setTitle("Cancel-Edit");
            }
            else {
                playMapNamesMenu.setTitle("Edit");
            }
        }
    }
    
    /**
     * Day-names layout: the same as the map-names layout, but keyed to day-name edit mode.
     */
    private void prepareDayNamesMenu (Menu menu) {
        setAllMenuItemsVisibility (menu, false);
        int[] miList = new int[] {PLAY_DAY_NAMES_ID, 
                                  OPTIONS_ID,
                                  9999};
        setMenuItemsVisibility (menu, miList, true);
        MenuItem playDayNamesMenu = menu.findItem(PLAY_DAY_NAMES_ID);
        if (playDayNamesMenu != null) {
            boolean isEditDayNamesMode = _trackNavigator.isEditDayNamesMode ();
            if (isEditDayNamesMode) {
                playDayNamesMenu.setTitle("Cancel-Edit");
            }
            else {
                playDayNamesMenu.setTitle("Edit");
            }
        }
    }
    
    private static final String CANCEL_EDIT_MAP_NAMES_STR = "Cancel-Edit";
    private static final String CANCEL_EDIT_DAY_NAMES_STR = "Cancel-Edit";

    
    /**
     * Shows or hides the custom button bar. The list screens hide it, and only the map view turns
     * it back on.
     */
    private void enableCustomViewInActionBar (boolean enable) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(enable);
    }
    
    /**
     * Maps the navigator's view type to a menu layout: 1 gives map names, 0 day names, 5 the POI
     * flat list, 2 the track list, 8 the route list and 3 the map view. 4, 6 and any other value
     * show only the 9999 item. Only type 3 leaves the custom bar enabled. Returning true lets the
     * menu be shown.
     */
    @Override 
    public boolean onPrepareOptionsMenu(Menu menu) {
        int currViewType = _trackNavigator.getCurrentViewType();
        if (currViewType == 1) {
            prepareMapNamesMenu (menu);
            enableCustomViewInActionBar (false);
        }
        else if (currViewType == 0) {
            prepareDayNamesMenu (menu);
            enableCustomViewInActionBar (false);
        }
        else if (currViewType == 5) {
            preparePoiFlatListViewMenu (menu);
            enableCustomViewInActionBar (false);
        } else if ((currViewType == 4) ||
                        (currViewType == 6)){
            setAllMenuItemsVisibility (menu, false);
            makeAppHomeButtonVisibile (menu);
            enableCustomViewInActionBar (false);
        }
        else if (currViewType == 2) {
            prepareTrackListViewMenu (menu);
            enableCustomViewInActionBar (false);
        }
        else if (currViewType == 8) {
            prepareRouteListViewMenu (menu);
            enableCustomViewInActionBar (false);
        }
        else if (currViewType == 3) {
            prepareMapViewMenu (menu);
        }
        else {
            setAllMenuItemsVisibility (menu, false);
            makeAppHomeButtonVisibile (menu);
            enableCustomViewInActionBar (false);
        }
        return true;
    }
    
    /**
     * Sends the chosen item to a local helper or to _trackNavigator. An unknown id sets the return
     * value to false so that default menu handling can proceed. 9999 and the action-bar home id
     * return whatever their handlers report; every other case returns true.
     */
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retCode = true;
        
        switch (item.getItemId()) {
            case ADD_TRACKS_ID:
                _trackNavigator.addTracksAction();
                break;
            case 9999:
                retCode = goToHomeScreen(this);
                break;
            case android.R.id.home:
                retCode = this.actionBarButtonClick();
                break;
            case CLEAR_ID:
                clearAction();
                break;
            case REPLAY_ID:
                _trackNavigator.replayAction();
                break;
            // STATS, REANALYZE and SUMMARY all go through statsAction, with the (summary,
            // reanalyze) flags set to (false,false), (false,true) and (true,false).
            case STATS_ID:
                statsAction (false, false);
                break;
            case REANALYZE_ID:
                statsAction (false, true);
                break;
            case SUMMARY_ID:
                statsAction (true, false);
                break;
            case VIEW_TRACK_ID:
                _trackNavigator.viewAction();
                break;
            case PLAY_TRACK_ID:
                _trackNavigator.playAction();
                break;
            // Share and Re-Share differ only in the first flag; both pass null, null and -1 for
            // the other arguments.
            case EXPORT_TRACK_ID:
                _trackNavigator.exportAction (false, null, null, -1);
                break;
            case RE_EXPORT_TRACK_ID:
                _trackNavigator.exportAction (true, null, null, -1);
                break;
            case MY_LOCATION_ID:
                myLocationAction ();
                break;
            case OPTIONS_ID:
                _trackNavigator.optionsAction ();
                break;
            case PLAY_MAP_NAMES_ID:
                _trackNavigator.editMapNamesAction ();
                break;
            case PLAY_DAY_NAMES_ID:
                _trackNavigator.editDayNamesAction ();
                break;
            case DELETE_SPECIFIC_TRACKS_ID:
                _trackNavigator.deleteSpecificTracksAction ();
                break;
            case NEW_WAYPOINT_ID:
                _trackNavigator.createWayPointAction();
                break;
            case VIEW_WAYPOINTS_ID:
                // Waypoints are shown from the default POI file URL held by the PoiDb singleton.
                PoiDb poiDb = PoiDb.getInstance();
                String defPoiFileUrl = poiDb.getDefaultPoiFileUrl();
                _trackNavigator.viewWayPointsAction (defPoiFileUrl);
                break;
            case VIEW_POIS_ID:
                _trackNavigator.viewPoisAction();
                break;
            case SEARCH_POIS_ID:
                _trackNavigator.searchPoisAction();
                break;
            case DIST_BEARING_ID:
                _trackNavigator.distBearingAction();
                break;
            case REVERSE_SPECIFIC_TRACKS_ID:
                _trackNavigator.reverseSpecificTracksAction ();
                break;
            case SHOW_CURRENT_STATS_ID:
                _trackNavigator.showCurrentStatsAction ();
                break;
            case SHOW_NEARBY_QUADS_ID:
                _trackNavigator.showNearbyQuadsAction();
                break;
            case RENAME_ROUTES_ID:
                _trackNavigator.renameSpecificRoutesAction ();
                break;
            case STOP_ROUTE_ASSIST_ID:
                _trackNavigator.stopRouteAssistanceAction ();
                break;
            case NEW_ROUTE_ID:
                _trackNavigator.newRoutesAction ();
                break;
            case EDIT_ROUTE_ID:
                _trackNavigator.editRoutesAction ();
                break;
            case FOLLOW_ROUTE_ID:
                _trackNavigator.followRouteAction ();
                break;
            case ROUTE_ASSISTANCE_ID:
                _trackNavigator.routeAssistanceAction();
                break;
            case SORT_WAY_POINTS_ID:
                _trackNavigator.sortWayPointsAction ();
                break;
            case SORT_ROUTES_ID:
                _trackNavigator.sortRoutesAction ();
                break;
            default:
                retCode = false;
                break;
        }            
        return retCode;
    }
    /**
     * Runs only from mapExpiryCheckResults, after the expiry check allows it.
     */
    private void myLocationActionBody () {
        _trackNavigator.mylocationAction ();        
    }
    /**
     * Defers my-location behind MapExpiredHelper; the boxed operation id comes back as userObj in
     * mapExpiryCheckResults. When the navigator has no map view params, nothing happens and no
     * message is shown.
     */
    private void myLocationAction () {
        Integer integ = new Integer (MY_LOCATION_OPER_ID);
        MapViewParams params = _trackNavigator.getMapViewParams();
        if (params != null) {
            MapExpiredHelper mex = new MapExpiredHelper (this, params, integ, this);
            mex.execute ();
        }
    }
    /**
     * Per-button press states. Each holds -1 until a press sets it, and prepareMapViewMenu resets
     * all three to -1 after each map menu preparation.
     */
    private int _recButtonState = STATE_RESET_TO_UNKNOWN;
    private int _autoFollowButtonState = STATE_RESET_TO_UNKNOWN;
    private int _routeAssistanceButtonState = STATE_RESET_TO_UNKNOWN;
    private static final int START_REC_PRESS = 0;
    private static final int STOP_REC_PRESS = 1;
    private static final int START_AUTO_FOLLOW_PRESS = 0;
    private static final int STOP_AUTO_FOLLOW_PRESS = 1;
    static final int START_ROUTE_ASSISTANCE_PRESS = 0;
    static final int STOP_ROUTE_ASSISTANCE_PRESS = 1;
    /**
     * Records a press for the given button kind. An unknown kind is ignored.
     */
    public void setButtonState (int buttontype, int state) {
        switch (buttontype) {
            case REC_BUTTON:
                _recButtonState = state;
                break;
            case AUTO_FOLLOW_BUTTON:
                _autoFollowButtonState = state;
                break;
            case ROUTE_ASSISTANCE_BUTTON:
                _routeAssistanceButtonState = state;
                break;
        }
    }
    /**
     * Returns the stored state for the given button kind, or -1 for an unknown kind.
     */
    private int getButtonState (int buttontype) {
        int retState = STATE_RESET_TO_UNKNOWN;
        switch (buttontype) {
            case REC_BUTTON:
                retState = _recButtonState;
                break;
            case AUTO_FOLLOW_BUTTON:
                retState = _autoFollowButtonState;
                break;
            case ROUTE_ASSISTANCE_BUTTON:
                retState = _routeAssistanceButtonState;
                break;
        }
        return  retState;
    }
    private void resetAllButtonStates () {
        _recButtonState = STATE_RESET_TO_UNKNOWN;
        _autoFollowButtonState = STATE_RESET_TO_UNKNOWN;
        _routeAssistanceButtonState = STATE_RESET_TO_UNKNOWN;
    }
    
    /**
     * Toggles recording from TrackManager's live flag. It records which press happened and then
     * invalidates the menu, so onPrepareOptionsMenu relabels the record button straight away from
     * the press state, without waiting for getRecordingOn to change.
     */
    private void recordActionBody () {

        boolean started = TrackManager.getRecordingOn();
        if (!started) {
            _trackNavigator.startGpsTracking();
            setButtonState (REC_BUTTON, START_REC_PRESS);
            this.supportInvalidateOptionsMenu();
        }
        else {
            _trackNavigator.stopGpsTracking ();
            setButtonState (REC_BUTTON, STOP_REC_PRESS);
            this.supportInvalidateOptionsMenu();
        }        
    }
    
    /**
     * Defers recording behind the map-expiry check, the same way myLocationAction does.
     */
    private void recordAction () {
        Integer integ = new Integer (REC_OPER_ID);
        MapViewParams params = _trackNavigator.getMapViewParams();
        if (params != null) {
            MapExpiredHelper mex = new MapExpiredHelper (this, params, integ, this);
            mex.execute ();
        }
    }

    /**
     * Toggles auto-follow from TrackManager's live flag, recording the press and invalidating the
     * menu in the same way as recordActionBody.
     */
    private void autoFollowActionBody () {
        boolean started = TrackManager.getFollowLocationOn();
        if (!started) {
            _trackNavigator.startAutoFollow(false);
            setButtonState (AUTO_FOLLOW_BUTTON, START_AUTO_FOLLOW_PRESS);
            this.supportInvalidateOptionsMenu();
        }
        else {
            _trackNavigator.stopAutoFollow ();
            setButtonState (AUTO_FOLLOW_BUTTON, STOP_AUTO_FOLLOW_PRESS);
            this.supportInvalidateOptionsMenu();
        }        
    }

    /**
     * Defers auto-follow behind the map-expiry check.
     */
    private void autoFollowAction () {
        Integer integ = new Integer (AUTOFOLLOW_OPER_ID);
        MapViewParams params = _trackNavigator.getMapViewParams();
        if (params != null) {
            MapExpiredHelper mex = new MapExpiredHelper (this, params, integ, this);
            mex.execute ();
        }
    }

    private void clearAction () {
        _trackNavigator.clearAction ();
    }

    /**
     * Forwards both flags to showAnalysis and always passes false as its third argument.
     */
    private void statsAction (boolean summary, boolean reanalyzeTrack) {
        _trackNavigator.showAnalysis (summary, reanalyzeTrack, false);
    }

    public boolean onOldOptionsItemSelected(MenuItem item) {
        item.getItemId();

        boolean retCode = true;
        return  retCode;
    } // END onOldOptionsItemSelected
    /**
     * Ignores download completion reports.
     */
    @Override
    public void downloadFinished(String fileUrl, boolean err, String errMesg) {
    
    }
    /**
     * Builds one of three fixed sample tracks from longitude,latitude pairs; index must be 0, 1 or
     * 2, because points stays null for any other value. Each pair becomes a GpsPosition with
     * latitude first, a counter starting at 0, NaN, and CONST_ALITUDE_FOR_TEST, while the speed
     * grows by 0.01 per point. Example: index 0 gives two positions, at speeds 35.0 and 35.01 with
     * counters 0 and 1.
     */
    static Track getTestTrail (int index) {
        Track testTrail = new Track();
        testTrail.clear();
        float constSpeed = (float) 35.0;
        double[]  points = null;
        if ( index == 0) {
            double[] pts = new double[] {-108.15956,39.06966, -108.16933,39.05283};
            points = new double[pts.length];
            for (int ii = 0; ii < pts.length; ii++)
                points[ii] = pts[ii];
        }
        else if (index == 1) {
            double[] pts = new double[] {-108.15509,39.06318, -108.15534,39.06326, -108.15551,39.06339, -108.15573,39.06365, -108.15589,39.06382, -108.15612,39.06399, -108.15625,39.06412, -108.15628,39.06425, -108.15628,39.06442, -108.15628,39.06468, -108.15625,39.06489, -108.15625,39.06506, -108.15633,39.06524, -108.15654,39.06549, -108.15676,39.06567, -108.15702,39.06588, -108.15727,39.06605, -108.15766,39.06627, -108.15782,39.06639, -108.15795,39.06652, -108.15813,39.06678, -108.15830,39.06717, -108.15851,39.06755, -108.15873,39.06781, -108.15895,39.06798, -108.15903,39.06807, -108.15908,39.06815, -108.15911,39.06828};
            points = new double[pts.length];
            for (int ii = 0; ii < pts.length; ii++)
                points[ii] = pts[ii];
        }
        else if (index == 2) {
            double[] pts = new double[] {
                                        -108.14340,39.05434, -108.14384,39.05429, -108.14444,39.05425, -108.14508,39.05425, 
                                        -108.14556,39.05425, -108.14603,39.05421, -108.14654,39.05421, -108.14701,39.05421, 
                                        -108.14736,39.05425, -108.14765,39.05429, -108.14788,39.05429, -108.14809,39.05425,
                                        -108.14821,39.05412, -108.14834,39.05395, -108.14847,39.05386, -108.14873,39.05386,
                                        -108.14912,39.05399, -108.14955,39.05416, -108.14971,39.05429, -108.14981,39.05447,
                                        -108.14984,39.05468, -108.14981,39.05494, -108.14968,39.05524, -108.14946,39.05554, 
                                        -108.14925,39.05584, -108.14920,39.05601, -108.14920,39.05631, -108.14925,39.05661, 
                                        -108.14933,39.05687, -108.14946,39.05717, -108.14955,39.05747, -108.14963,39.05777,
                                        -108.14971,39.05807};
            points = new double[pts.length];
            for (int ii = 0; ii < pts.length; ii++)
                points[ii] = pts[ii];
        }
        // Each pass of the loop consumes two entries, longitude then latitude, so every array
        // holds an even count.
        int numPoins = points.length;
        int kk = 0;
        double longitude;
        double latitude;
        
         Track testTrail1 = new Track();
            for (int ii = 0; ii < numPoins;) {
                longitude = points[ii++];
                latitude = points[ii++];
                GpsPosition pos = new GpsPosition (latitude, longitude, constSpeed,
                                                  kk++, Float.NaN, CONST_ALITUDE_FOR_TEST);
                testTrail1.addPosition(pos);
                constSpeed = (float) (constSpeed+0.01);
            }
            return  testTrail1;
        }
    /**
     * Saves the three sample tracks under the test key and name. For each one, startTrack opens a
     * track entry and saveTrackNew writes the track into it. A failure on one track is logged and
     * toasted, and the loop moves on to the next.
     */
    private void saveTestTrails () {
        TrackStore store = TrackStore.getInstance();
        
        int numTrails = 3;
        String mapkey = getTestMapkey ();
        String viewname = getTestMapName ();
        MapViewParams params = getTestMapViewParams ();
        for (int ii = 0; ii < numTrails; ii++) {
            Track trk = getTestTrail (ii);
            
            try {
                TrackStore.TrackEntry trackEntry = store.startTrack (mapkey, viewname);
                store.saveTrackNew (trk, mapkey, 
                                    trackEntry, (params==null), -1);
                Thread.sleep (5);
            }
            catch (Exception ign) {
                Log.e("", ign.toString());
                Toast.makeText(HelloActivity.this, "Error saving track: ." + ign.toString (),
                            Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Altitude given to every generated sample position by getTestTrail and generateRandomData.
     */
    private static float CONST_ALITUDE_FOR_TEST = 1024.0f;
    /**
     * Places numPoints positions on the straight line from (long1,lat1) toward (long2,lat2),
     * stepping longitude evenly with speed rising by 0.01 per point. The end point itself is not
     * reached. Example: long1=0, long2=10, numPoints=5 gives an increment of 2 and longitudes 0,
     * 2, 4, 6 and 8. numPoints 0 returns an empty track.
     */
    private Track generateRandomData (double long1, double lat1, double long2, double lat2, int numPoints)
    {
        float constSpeed = (float) 35.0;
        // When long1 equals long2 the slope is infinite or NaN, and so are the computed latitudes.
        double slope = (lat2-lat1) / (long2-long1);
        double xstart = long1;
        double ystart = lat1;
        double xend = long2;
        
        double increment = (xend-xstart) / numPoints;
        double x = xstart;
        int cntr = 0;
        
        Track trk = new Track();
        while (cntr < numPoints)
        {
            double y = (x-xstart) * slope + ystart;
            GpsPosition pos = new GpsPosition (y, x, constSpeed, 
                                               cntr, Float.NaN, CONST_ALITUDE_FOR_TEST);
            x += increment;
            trk.addPosition (pos);
            constSpeed = (float) (constSpeed+0.01);
            cntr++;
        }
        return  trk;
    }

    /**
     * Walks every day entry of the test map, every track entry in that day and every segment entry
     * in that track, queueing each segment on _mapView for animation. It starts the animation only
     * after everything is queued. Any exception is printed and the animation is not started.
     */
    public void testAnimation ()
    {
        String mapkey = getTestMapkey ();
            
        CancellableUniqueTrackLoader cut = new CancellableUniqueTrackLoader (null, this, mapkey, true);
        
        TrackStore store = TrackStore.getInstance();
        try {
            Vector dayV = store.getDayEntries(mapkey);
            Enumeration dayI = dayV.elements();
            System.out.println("DAYS");
            for (; dayI.hasMoreElements(); ) {
                TrackStore.DayEntry dayEntry = (TrackStore.DayEntry) dayI.nextElement();
                System.out.println("n="+dayEntry.getName() + ":url="+dayEntry.getURL());
                Vector trkEntryV = dayEntry.getTrackEntries();
                Enumeration trkEntryI = trkEntryV.elements();
                System.out.println("TRACKS");
                for (; trkEntryI.hasMoreElements(); ) {
                    TrackStore.TrackEntry trkEntry = (TrackStore.TrackEntry) trkEntryI.nextElement();
                    Vector trksegV = trkEntry.getTrackSegmentEntries();
                    Enumeration trksegI = trksegV.elements();
                    for (; trksegI.hasMoreElements() ;) {
                        TrackStore.TrackStoreEntry entr = 
                            (TrackStore.TrackStoreEntry) trksegI.nextElement();
                        _mapView.addTrackStoreEntryToAnimate (entr);
                    }
                }
            }
            _mapView.startAnimation ();
        }
        catch (Exception ign) {
            System.out.println("Error " + ign.toString ());
        }
    }
    /**
     * Collects every track entry of the test map into a CancellableUniqueTrackLoader and runs the
     * loader on a new thread. This activity, a UniqueTrackLoaderListener, is passed to the loader.
     */
    public void testDrawTracks ()
    {
        String mapkey = getTestMapkey ();
            
        CancellableUniqueTrackLoader cut = new CancellableUniqueTrackLoader (null, this, mapkey, true);
        
        TrackStore store = TrackStore.getInstance();
        try {
            Vector dayV = store.getDayEntries(mapkey);
            Enumeration dayI = dayV.elements();
            System.out.println("DAYS");
            for (; dayI.hasMoreElements(); ) {
                TrackStore.DayEntry dayEntry = (TrackStore.DayEntry) dayI.nextElement();
                System.out.println("n="+dayEntry.getName() + ":url="+dayEntry.getURL());
                Vector trkEntryV = dayEntry.getTrackEntries();
                Enumeration trkEntryI = trkEntryV.elements();
                System.out.println("TRACKS");
                for (; trkEntryI.hasMoreElements(); ) {
                    TrackStore.TrackEntry trkEntry = (TrackStore.TrackEntry) trkEntryI.nextElement();
                    cut.addTrackEntry (trkEntry);
                }
            }
            // The loader runs off the UI thread; a failure while collecting entries is printed and
            // no thread is started.
            Thread thr = new Thread (cut);
            thr.start ();
        }
        catch (Exception ign) {
            System.out.println("Error " + ign.toString ());
        }
    }
    /**
     * On success, the map is centred on the track's start node at the track's own zoom, if a start
     * node exists. The track is then added and drawn. An error or a null track leaves the map
     * unchanged.
     */
    @Override
    public void allUniqueTracksLoaded(EdgeUniqueTrack ut, boolean err, String errStr) {
        if (err == false && ut != null) {
        CanvasPoint cp = ut.getStartNode();
        int utZoom = ut.getZoom();
        if (cp != null) {
        	_mapView.changeMapCenter (cp, utZoom);
        }
        _mapView.addUniqueTrack(ut);
        _mapView.drawTracks();
        }
    }
    
    /**
     * Reads the whole file, decrypts it with EncryptionUtil and logs the text. Exceptions are
     * swallowed, so a failure leaves no trace.
     */
    void testDecryption () {
        try {
            byte[] ciphertext = FileUtil.readBytesFromFile ("/sdcard/phdata/metadata.xml");
            byte[] plaintext = EncryptionUtil.decrypt(EncryptionUtil.encryptionKey, ciphertext);
            String str = new String (plaintext);
            Log.e ("Test", str);
        }
        catch (Exception ign) {
        }
    }
    /**
     * Streaming variant of testDecryption, passing 18 as the third argument. The finally block
     * closes the stream whether or not decryption failed, and ignores errors from close.
     */
    void testStreamingDecryption () {
        FileInputStream ciphertext = null;
        try {
            File file = new File ("/sdcard/phdata/metadata.xml");
            ciphertext = new FileInputStream (file);
            byte[] plaintext = EncryptionUtil.decrypt(EncryptionUtil.encryptionKey, ciphertext, 18);
            String str = new String (plaintext);
            Log.e ("Test", str);
        }
        catch (Exception ign) {
        }
        finally {
            if (ciphertext != null) {
                try {
                    ciphertext.close ();
                }
                catch (Exception ign) {
                    
                }
            }
        }
    }
    /**
     * Shows the download progress dialog and then, only if MapDb lists at least one key, starts a
     * MapDownloader for the test map with this activity as runner. The dialog is shown before the
     * key check, so it also appears when there are no keys.
     */
    void testMapDownload () {
        boolean noKeys = false;
        showDialog (DOWNLOAD_IN_PROGRESS);
        MapDb mdb = MapDb.getInstance();
        Vector keyV = mdb.getKeyList(); 
        if (keyV == null || keyV.size() == 0) {
            noKeys = true;
        }
        if (!noKeys) {
            String mapkey = "powderhorn";
            String name = "PowderHorn";
            
            MapDownloader mdr = new MapDownloader (HelloActivity.this, mapkey, name, this);
            mdr.startDownloads ();
        }
    }
    
    /**
     * The download callbacks statusUpdate, errorUpdate and allFilesDownloaded all funnel their
     * text into scheduleUpdate. errorUpdate ignores the reason code.
     */
    public void statusUpdate(String update) {
        scheduleUpdate (update);
    }
    public void onCancelDone() {
    }
    
    public void errorUpdate(String errorMsg, int reason) {
        scheduleUpdate (errorMsg);
    }
    
    public void allFilesDownloaded(String mapkey) {
        scheduleUpdate ("Download Successful.");
    }
    public void testExpandable () {
        Intent i = new Intent (this, ExpandableList1.class);
        startActivity (i);
    }
    /**
     * Gets the map directory from MapDb and adds a trailing slash when it is missing, so that a
     * file name can be appended directly. Example: "maps/x" becomes "maps/x/".
     */
    private String getGisDirUrl (String mapkey) {
        MapDb mdb = MapDb.getInstance();
        String retGisDir = mdb.getMapDirUrl(mapkey, null, false);
        if (retGisDir.endsWith("/") == false)
        	retGisDir = retGisDir + "/";
        return  retGisDir;
    	
    }
    /**
     * Looks up every point of the track in the index, reusing arrays of three result slots. A
     * point is logged when no entry is found, when more than 5 are reported, or when the nearest
     * distance is not exactly 0. A lookup exception is logged and the walk continues.
     */
    private static void testTrackWithRtree (RTreeSpatialIndex  index, Track trk) {
        Enumeration pointsIter = trk.getTrackPointsEnumeration();

        IndexEntry[] output_nearest = new IndexEntry[3];
        double[] distances = new double[3];
        
        int totalFound;
        GpsPosition pos;
        Point p1;
        float latitude;
        float longitude;
        while (pointsIter.hasMoreElements()) {
            pos = (GpsPosition)pointsIter.nextElement();
            latitude = (float) pos.latitude;
            longitude = (float) pos.longitude;
            p1 = new Point(latitude, longitude);
            try {
                totalFound = index.searchNearby(p1, output_nearest, distances);
                // The count check is done first so that output_nearest[0] is only printed when at
                // least one entry was found.
                if ((totalFound == 0) || (totalFound > 5) || (distances[0] != 0)) {
                    if ((totalFound == 0) || (totalFound > 5)) 
                        Log.e("","Bad query Result? latitude="+Float.toString(latitude)+
                            " longitude="+Float.toString(longitude)+"totalFound="+totalFound);
                    else {
                        Log.e("","Bad query Result? latitude="+Float.toString(latitude)+
                            " longitude="+Float.toString(longitude)+"distance="+distances[0]);
                        Log.e("",output_nearest[0].toString());
                    }
                }
            }
            catch (Exception ign) {
                Log.e("",ign.toString());
            }
        }
    }
    /**
     * Loads the index twice and logs each load time, which shows any difference between the first
     * and second load. It then checks the three sample trails against the second index and runs
     * RTreeTest.runalltests, logging only a pass. Any exception is logged.
     */
    public void testRtree (String mapkey) {
        String gisDir = getGisDirUrl(mapkey);
        try {
          long starttime = System.currentTimeMillis();
          RTreeSpatialIndex.getRtreeforResortPath(gisDir, "l.qix");
          long endtime = System.currentTimeMillis();
          Log.i ("","FIRST LOAD: ="+(endtime-starttime));
          
          starttime = System.currentTimeMillis();
          SpatialIndex index = RTreeSpatialIndex.getRtreeforResortPath(gisDir, "l.qix");
          endtime = System.currentTimeMillis();
          Log.i ("","SECOND LOAD: ="+(endtime-starttime));
          
          for (int ii = 0; ii < 3; ii++) {
              Track trk = getTestTrail (ii);
              testTrackWithRtree ((RTreeSpatialIndex) index, trk);
          }
          boolean res = RTreeTest.runalltests (gisDir, "l.qix", "l.load", "l_all.load");
          if (res) {
              Log.i("","All tests passed");
          }
        }
        catch (Exception ign) {
            Log.e("",ign.toString());
        }
    }
    /**
     * Dialog ids mapped by onCreateDialogOld.
     */
    private final static int DOWNLOAD_IN_PROGRESS =0;
    private final static int KEYINPUT_DIALOG    =1;
        
    ProgressDialog     _progressDialog = null;
    private Dialog _keyInputDialog =null;
    /**
     * Created on first request and reused afterwards. The dialog is indeterminate and can be
     * cancelled, and scheduleUpdate later replaces its message.
     */
    ProgressDialog getProgressDialog () {
            if (_progressDialog == null) {
                  _progressDialog = new ProgressDialog(this);
                  _progressDialog.setTitle ("Downloading Powderhorn");
                  _progressDialog.setMessage ("Please wait while loading...");
                  _progressDialog.setIndeterminate (true);
                  _progressDialog.setCancelable (true);
            }
            return  _progressDialog;
    }
    
    /**
     * Maps a dialog id to its lazily built dialog and returns null for an unknown id.
     */
    protected Dialog onCreateDialogOld(int id) {
        Dialog retDialog = null;
        switch(id) {
        case DOWNLOAD_IN_PROGRESS:
              retDialog = getProgressDialog ();
                break;
            case KEYINPUT_DIALOG:
                retDialog = getKeyInputDialog();
                break;
        }
        return retDialog;
    }
    /**
     * Carries one status string to the UI thread. If the progress dialog was never created, the
     * update is dropped.
     */
    private class DownloadResultsProgress implements Runnable {
      private String _update;
       public  DownloadResultsProgress (String update) {
           _update = update;
       }
       public void run () {
          if (_progressDialog != null) {
              _progressDialog.setMessage (_update);
          }
      }
    }
    /**
     * Posts through runOnUiThread, so the dialog is only touched on the UI thread whichever thread
     * the download callbacks use.
     */
    private void scheduleUpdate (String update) {
        DownloadResultsProgress drp =new DownloadResultsProgress  (update);
      runOnUiThread(drp);
    }
    
    /**
     * Built once: an alert holding a single text field, with Ok and Cancel buttons. The same
     * instance is returned on every later call.
     */
    private Dialog getKeyInputDialog() {
        if (_keyInputDialog == null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            
            alert.setTitle("Activation Key");
            alert.setMessage("Please enter your activation key.");
            
            // Set an EditText view to get user input 
            final EditText input = new EditText(this);
            alert.setView(input);
            
            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                input.getText().toString();
                }
            });
            
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // dismissDialog is called only once the dialog has been created here.
                    if (_keyInputDialog != null) {
                        dismissDialog (KEYINPUT_DIALOG);       
                    }
                }
              });
            _keyInputDialog = alert.create ();
        }
        return  _keyInputDialog;
    }
    /**
     * Runs the deferred action after the expiry check. Only okayToDoOperation is consulted, not
     * mapHasExpired. The userObj Integer picks record, auto-follow or my-location; a null or
     * unknown id does nothing.
     */
    @Override
    public void mapExpiryCheckResults(boolean mapHasExpired,
            boolean okayToDoOperation, Object userObj) {
        if (okayToDoOperation && userObj != null) {
            Integer integ = (Integer) userObj;
            switch (integ.intValue()) {
                case REC_OPER_ID:
                    recordActionBody ();
                    break;
                case AUTOFOLLOW_OPER_ID:
                    autoFollowActionBody ();
                    break;
                case MY_LOCATION_OPER_ID:
                    myLocationActionBody ();
                    break;
            }
        }
        
    }

}
