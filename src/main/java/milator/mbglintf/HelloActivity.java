/*
 * Hosts the app's main screen: it starts the map view, runs the optional route-import start mode,
 * and builds a custom action bar with record, auto-follow, route manager and distance/bearing
 * buttons. All work is passed on to the inherited _trackNavigator. One options menu holds every
 * item, and onPrepareOptionsMenu picks which items are visible for the current view type reported
 * by _trackNavigator. Record and auto-follow presses go through MapExpiredHelper first; its
 * callback runs the action, stores a pending press state and invalidates the menu. The next
 * map-view menu preparation uses that press state for the button labels, then clears it. Two
 * static helpers convert periodic-notification mode codes to and from small integers.
 */
package milator.mbglintf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import milator.periodicnotifs.PeriodicNotifService;
import milator.pois.PoiDb;
import milator.storage.AppType;
import milator.tracker.RouteAssistanceService;
import milator.tracker.TrackManager;
import milator.util.FileUtil;
import milator.util.IntVector;
import milator.view.R;

public class HelloActivity extends TrackNavigatorActivity implements MapExpiredHelper.MapExpiredHelperListener 
{
	/**
	 * Intent extra keys and values read in onCreate: the MODE extra picks the start mode, and only
	 * IMPORTMANAGERMODE starts route-import handling, which reads the file URL from IMPORTFILEURL.
	 */
	public static final String MODE=	"mode";
	public static final String MAPKEY="key";
	public static final String VIEWNAME="name";
	public static final String MAPMODE="mm";
	public static final String TRACKLISTMODE="tm";
	public static final String IMPORTMANAGERMODE="im";
	public static final String IMPORTFILEURL = "if";

	/**
	 * Button type codes for setButtonState and getButtonState; any other value is ignored on set
	 * and reads back as STATE_RESET_TO_UNKNOWN.
	 */
	private static final int REC_BUTTON = 0;
	private static final int AUTO_FOLLOW_BUTTON = 1;
	static final int ROUTE_ASSISTANCE_BUTTON = 2;

	/**
	 * Pending press states: 0 means a start was just pressed and 1 means a stop. The menu
	 * preparation methods compare these against getButtonState, so the three start/stop pairs must
	 * keep the same 0/1 meaning.
	 */
	private static final int START_REC_PRESS = 0;
	private static final int STOP_REC_PRESS = 1;
	private static final int START_AUTO_FOLLOW_PRESS = 0;
	private static final int STOP_AUTO_FOLLOW_PRESS = 1;
	static final int START_ROUTE_ASSISTANCE_PRESS = 0;
	static final int STOP_ROUTE_ASSISTANCE_PRESS = 1;
	
    /**
     * Options menu item ids, used both with menu.findItem and as case labels in
     * onOptionsItemSelected, so each must be distinct and none may equal the literal 9999 used for
     * the home item.
     */
    private static final int REANALYZE_ID = 3;
    private static final int EXPORT_TRACK_ID = 8;
    private static final int RE_EXPORT_TRACK_ID = 9;
    private static final int OPTIONS_ID = 11;
    private static final int EDIT_MAP_NAMES_ID = 12;
    private static final int EDIT_DAY_NAMES_ID = 13;
    private static final int DELETE_SPECIFIC_TRACKS_ID = 14;
    private static final int VIEW_WAYPOINTS_ID = 15;
    private static final int NEW_WAYPOINT_ID = 16;
    private static final int VIEW_POIS_ID = 18;
    private static final int SEARCH_POIS_ID = 19;
    private static final int SHOW_CURRENT_STATS_ID = 20;
    private static final int SHOW_NEARBY_QUADS_ID = 21;
    private static final int ADD_TRACKS_ID = 47;

    /**
     * Debug-only menu titles, used as literal text rather than string resources.
     */
    private static final String SHOW_NEARBY_QUADS_STR = "MAPLIST.TXT";
    private static final String ADD_TRACKS_MENU_STR = "AddTracks";

    private static final int STOP_ROUTE_ASSIST_ID = 25;

    private static final int NEW_ROUTE_ID = 26;
    private static final int EDIT_ROUTE_ID = 27;
    private static final int FOLLOW_ROUTE_ID = 28;
    private static final int ROUTE_ASSISTANCE_ID = 29;
    private static final int REVERSE_SPECIFIC_TRACKS_ID = 30;
    private static final int SORT_WAY_POINTS_ID = 31;
    private static final int SORT_ROUTES_ID = 32;
    private static final int REGISTER_ID = 33;
    private static final int PURCHASE_CHARTS_ID = 34;
    private static final int HELP_ABOUT_ID = 35;
    private static final int AIS_ID = 46;
    
    /**
     * AIS menu titles; prepareAISButtonState swaps between them according to
     * _trackNavigator.isAisOn().
     */
    private static final String AIS_STR = "Start AIS";
    private static final String AIS_STOP_STR = "Stop AIS";
    
    private static final int RENAME_ROUTES_ID = 23;
    
    /**
     * Views of the custom action bar, filled in by prepareCustomActionViewForMapBar. They stay
     * null until customizeActionBar has run, and the prepare*ButtonState methods check
     * _recordButton and _autoFollowButton for null before using them.
     */
    private LinearLayout _recordButton = null;
    private ImageView _recordButtonImageView = null;
    private TextView _recordButtonTextView = null;
    private LinearLayout _autoFollowButton = null;
    private ImageView _autoFollowButtonImageView = null;
    private TextView _autoFollowButtonTextView = null;

    /**
     * Operation codes passed to MapExpiredHelper as the user object and switched on in
     * mapExpiryCheckResults; they evaluate to 0 and 1 and must stay distinct constants, or that
     * switch would have duplicate case labels.
     */
    private static final int REC_OPER_ID = START_REC_PRESS;
    private static final int AUTOFOLLOW_OPER_ID = AUTO_FOLLOW_BUTTON;
    
    public static final String SELECTION_AREA_STATIC_LAYER = "sa";
    public static final String STATIONS_STATIC_LAYER = "st";
    public static final String STATIC_LAYERS_KEY = "sl";
    public static final String LAYER_DELIMITER_STRING = ",";

    /**
     * Periodic-notification mode codes, mapped to 1..4 by PeriodicNotifModeStringToType and back
     * by PeriodicNotifModeTypeToString.
     */
    public static final String LITE_ABOUT_TO_EXPIRE_MODE = "lae";
    public static final String LITE_HAS_EXPIRED_MODE = "lhe";
    public static final String PREMIUM_ABOUT_TO_EXPIRE_MODE = "pae";
    public static final String PREMIUM_HAS_EXPIRED_MODE = "phe";
    
    
	/**
	 * Means no press is pending, so the menu preparation falls back to the live flags from
	 * TrackManager or RouteAssistanceService.
	 */
	private static final int STATE_RESET_TO_UNKNOWN = -1;
    
    /**
     * Lazily built caches of menu ids. Each is filled once per activity instance, so the
     * purchase-charts and debug flags are read only when the cache is first built.
     */
    private int[] s_allMenuItems = null;
    private int[] s_mapMenuItems = null;
    
    /**
     * Pending press states, set by the action bodies before the menu is invalidated, read while
     * preparing the map-view menu, and cleared by resetAllButtonStates at the end of that
     * preparation.
     */
    private int _recButtonState = STATE_RESET_TO_UNKNOWN;
    private int _autoFollowButtonState = STATE_RESET_TO_UNKNOWN;
    private int _routeAssistanceButtonState = STATE_RESET_TO_UNKNOWN;
    private boolean _startRecCalled = false;
    

	
    /**
     * The map mode always runs first, because OnCreateMapMode handles a null extras bundle itself.
     * Only then, when the extras carry MODE equal to "im", is the route-import step layered on
     * top.
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		Bundle bundleGetIntent = getIntent().getExtras();
		OnCreateMapMode(bundleGetIntent);
		if (bundleGetIntent != null)
		{
			String modeType = bundleGetIntent.getString(MODE);
			if (modeType != null)
			{
				if (modeType. equals(IMPORTMANAGERMODE))
				{
					OnCreateRouteMode(bundleGetIntent);
				}
			}
		}
	}

    /**
     * Shows a long toast saying the map name is missing and closes the activity with finish().
     */
    private void issueErrorAndFinish()
    {
	String txt = "Map name not specified for starting the activity.";
	int duration = Toast.LENGTH_LONG;

	Toast toast = Toast.makeText(this, txt, duration);
	toast.show();
	this.finish();	// close it. 
    }
    
    /**
     * Starts PeriodicNotifService with the MODE extra set to "bootup"; it runs on every onCreate,
     * so the service receives this start again on each activity creation.
     */
    private void startPeriodicNotifService()
    {
        Intent service = new Intent(this, PeriodicNotifService.class);
        service.putExtra(MODE, "bootup");
        this.startService(service);
    }
    
	/**
	 * Shows the map view before handing the raw extras bundle, which may be null, to
	 * _trackNavigator.OnActivityCreate, and then starts the notification service.
	 */
	private void OnCreateMapMode(Bundle bundleGetIntent)
	{	
		_trackNavigator.showMapView();

        _trackNavigator.OnActivityCreate( bundleGetIntent );
        startPeriodicNotifService();
	}
	
	public void OnCreateTrackMode()
	{
		_trackNavigator.replayAction();
	}
	
	/**
	 * Opens the import manager and then, only if IMPORTFILEURL holds a non-empty string, imports
	 * that file. The bundle must be non-null, which onCreate checks before calling this.
	 */
	public void OnCreateRouteMode(Bundle bundleGetIntent)
	{
		_trackNavigator.importManagerAction();
		String fileUrl = bundleGetIntent.getString(HelloActivity.IMPORTFILEURL);
		if (fileUrl != null)
		{
			if (!fileUrl.equals(""))
			{
				_trackNavigator.importFileUrl(fileUrl);
			}
		}
	}
	
	/**
	 * Hides the default title so that the custom button bar from prepareCustomActionViewForMapBar
	 * takes its place.
	 */
	@Override
	protected void customizeActionBar()
	{
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        prepareCustomActionViewForMapBar();
    }

    /**
     * Null messages are silently ignored, so the long-click handlers can pass button text without
     * checking it first.
     */
    private void showMessageInToast(String msg)
    {
	if (msg != null)
	    {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.show();
	    }
    }
	
    
	/**
	 * Inflates the custom bar, anchors it left with wrap-content size, and wires a click action
	 * and a long-click tooltip toast to each of the four buttons. The record and auto-follow views
	 * are kept in fields for later label and icon updates.
	 */
	private void prepareCustomActionViewForMapBar() 
	{
	        View actionBarCustomView = getLayoutInflater().inflate(R.layout.action_view_map_bar_hires, null);
	         
	        final ActionBar.LayoutParams actionBarCustomViewLayoutParams = 
	                new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
	         
	        actionBarCustomViewLayoutParams.gravity = Gravity.LEFT;
	         
	        ActionBar bar  = this.getSupportActionBar();
	        bar.setDisplayShowCustomEnabled(true);
	        bar.setCustomView(actionBarCustomView, actionBarCustomViewLayoutParams);
	         
	        /**
	         * Here you can add listeners to above buttons as required.
	         */
	        LinearLayout autoFollowButton = (LinearLayout) actionBarCustomView.findViewById(R.id.autoFollowButton);
	        _autoFollowButtonImageView = (ImageView) autoFollowButton.findViewById(R.id.autoFollowImage);
	        _autoFollowButtonTextView = (TextView)autoFollowButton.findViewById(R.id.autoFollowText);
	        LinearLayout recordButton = (LinearLayout) actionBarCustomView.findViewById(R.id.recordButton);
	        _recordButtonImageView = (ImageView) recordButton.findViewById(R.id.recordButtonImage);
			_recordButtonTextView = (TextView) recordButton.findViewById(R.id.recordButtonText);
	        LinearLayout routeManagerButton = (LinearLayout) actionBarCustomView.findViewById(R.id.routeManagerButton);
	        ImageView routeManagerButtonImageView = (ImageView) routeManagerButton.findViewById(R.id.routeManagerButtonImage);
	        // The Playbook build uses its own drawable set, and so do the record and auto-follow
	        // icons set later.
	        routeManagerButtonImageView.setImageResource(AppType.isPlaybook()? R.drawable.bb_route_manager: R.drawable.route_manager);
	        
	         
	        autoFollowButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) 
				{
					autoFollowAction();
				}});
	        
	        ///////////////////////////////////////////////////////////////////
	        autoFollowButton.setOnLongClickListener(new View.OnLongClickListener()
			{
				
				@Override
				public boolean onLongClick(View v)
				{
					// _autoFollowButton is assigned only at the end of this method, so the toast
					// can appear only after setup has finished; returning true consumes the long
					// press so no click follows it.
					if (null != _autoFollowButton)
					{
						String msg = _autoFollowButtonTextView.getText().toString();
						showMessageInToast(msg);
					}
					return true;
				}
			});
	        ///////////////////////////////////////////////////////////////////
 	        
	        ///////////////////////////////////////////////////////////////////
	        recordButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) 
				{
					recordAction();
				}});
	        ///////////////////////////////////////////////////////////////////
	        recordButton.setOnLongClickListener(
	        		new View.OnLongClickListener()
	        		{
	        			@Override
	        			public boolean onLongClick(View view)
	        			{
	        				// Returning true marks the long press as handled so that recordAction
	        				// is not also triggered.
	        				if (_recordButtonTextView != null)
	        				{
	        					String msg = _recordButtonTextView.getText().toString();
								showMessageInToast(msg);
	        				}
	        				return true;
	        			}
	        		});
	        ///////////////////////////////////////////////////////////////////

	        ///////////////////////////////////////////////////////////////////
	        routeManagerButton.setOnClickListener(new View.OnClickListener() 
	        {
	        	public void onClick(View view) 
	        	{
	        		// Opens the same import manager screen that the IMPORTMANAGERMODE start mode
	        		// opens.
	        		_trackNavigator.importManagerAction();
	        	}});
	        ///////////////////////////////////////////////////////////////////
	        routeManagerButton.setOnLongClickListener(
	        		new View.OnLongClickListener()
	        		{
	        			@Override
	        			public boolean onLongClick(View view)
	        			{
	        				String msg = "Route Manager";
	        				showMessageInToast(msg);
 	        				return true;
 	        			}
	        		});	        
	        ///////////////////////////////////////////////////////////////////
	        
	        
	        LinearLayout distToolButton = (LinearLayout) actionBarCustomView.findViewById(R.id.distToolButton);
	        distToolButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) 
				{
					// Passes the clicked view on, unlike the other buttons, whose actions take no
					// view.
					_trackNavigator.distBearingAction(view);
				}});
	        ///////////////////////////////////////////////////////////////////
	        distToolButton.setOnLongClickListener(
	        		new View.OnLongClickListener()
	        		{
	        			@Override
	        			public boolean onLongClick(View view)
	        			{
	        				String msg = "Distance/Bearing";
	        				showMessageInToast(msg);
	        				return true;
	        			}
	        		});	        
	        ///////////////////////////////////////////////////////////////////

	        if (AppType.isPlaybook())
	        {
	        	// 0xffffffff is opaque white in ARGB; on Playbook all three button labels get this
	        	// colour.
	        	_autoFollowButtonTextView.setTextColor(0xffffffff);
	        	_recordButtonTextView.setTextColor(0xffffffff);
	        	TextView routeManagerButtonTextView = (TextView) routeManagerButton.findViewById(R.id.routeManagerButtonText);
	        	routeManagerButtonTextView.setTextColor(0xffffffff);
	        }
	        
	        // Assigned last so that the null checks in the long-click handlers and the
	        // prepare*ButtonState methods only pass once every view lookup above has completed.
	        _recordButton = recordButton;
	        _autoFollowButton = autoFollowButton;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig); 
	}

	/**
	 * Builds, once, the list of every id the menu may contain, including 9999 and the debug ids.
	 * The setAllMenuItemsVisibility method uses it to hide everything before a view shows its own
	 * subset, so an id missing here would stay visible in every view.
	 */
	private int[] getAllMenuItems() 
	{
		if (s_allMenuItems == null)
		{
			IntVector  iv = new IntVector();
			iv.addElement(REANALYZE_ID);
			iv.addElement(EXPORT_TRACK_ID);
			iv.addElement(RE_EXPORT_TRACK_ID);
	    	iv.addElement(OPTIONS_ID);
	    	iv.addElement(EDIT_MAP_NAMES_ID);
	    	iv.addElement(EDIT_DAY_NAMES_ID);
	    	iv.addElement(DELETE_SPECIFIC_TRACKS_ID);
	    	iv.addElement(NEW_WAYPOINT_ID);
	    	iv.addElement(VIEW_WAYPOINTS_ID);
	    	iv.addElement(VIEW_POIS_ID);
	    	iv.addElement(SEARCH_POIS_ID);
	    	iv.addElement(SHOW_CURRENT_STATS_ID);
	    	iv.addElement(RENAME_ROUTES_ID);
	    	iv.addElement(STOP_ROUTE_ASSIST_ID);
	    	iv.addElement(NEW_ROUTE_ID);
	    	iv.addElement(EDIT_ROUTE_ID);
	    	iv.addElement(FOLLOW_ROUTE_ID);
	    	iv.addElement(ROUTE_ASSISTANCE_ID);
	    	iv.addElement(REVERSE_SPECIFIC_TRACKS_ID);
	    	iv.addElement(SORT_WAY_POINTS_ID);
	    	iv.addElement(SORT_ROUTES_ID);
	    	iv.addElement(REGISTER_ID);
	    	// Included only when purchase charts are enabled, matching onCreateOptionsMenu, which
	    	// adds that item under the same condition.
	    	if (AppType.getShowPurchaseCharts()) iv.addElement(PURCHASE_CHARTS_ID);
	    	iv.addElement(AIS_ID);
	    	iv.addElement(HELP_ABOUT_ID);
	    	// 9999 is the map view (home) menu item
	    	iv.addElement(9999);
	    	if (FileUtil.ALLOW_DEBUG_OPTIONS)
	    	{
	    		iv.addElement(SHOW_NEARBY_QUADS_ID);
	    		iv.addElement(ADD_TRACKS_ID);
	    	}
	    	   
	    	
	    	// Copies the IntVector into a plain int array so that later visibility passes can
	    	// iterate it directly.
	    	int numele = iv.getSize();
	    	s_allMenuItems = new int[numele];
	    	for(int ii = 0; ii<numele; ii++)
	    	{
	    		s_allMenuItems[ii] = iv.elementAt(ii);
	    	}
		}
		return s_allMenuItems;
	}
	/*
	 * return number of menu items
	 */
	private int getNumMenuItems()
	{
		// Counts the cached list, so the result depends on the flags as they stood when
		// getAllMenuItems first ran.
		int[] menuItems = getAllMenuItems();
		return menuItems.length;
	}
	
    /**
     * Adds every item once. Visibility is not set here; onPrepareOptionsMenu hides and shows items
     * each time the menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {   
	    // Titles are loaded from resources on each call. The map-name and day-name edit items both
	    // start as "edit" and are retitled in prepareMapNamesMenu and prepareDayNamesMenu.
	    String ROUTE_ASSISTANCE_STR = ViewUtil.getString(this, R.string.route_assistance);
	    String REANALYZE_STR = ViewUtil.getString(this, R.string.re_analyze);
	    String RE_EXPORT_TRACK_STR = ViewUtil.getString(this, R.string.re_share);
	    String EXPORT_TRACK_STR = ViewUtil.getString(this, R.string.share);
	    String SETTINGS_STR = ViewUtil.getString(this, R.string.settings);
	    String EDIT_MAP_NAMES_STR = ViewUtil.getString(this, R.string.edit);
	    String EDIT_DAY_NAMES_STR = ViewUtil.getString(this, R.string.edit);
	    String DELETE_SPECIFIC_TRACKS_STR = ViewUtil.getString(this, R.string.delete);
	    String NEW_WAYPOINT_STR = ViewUtil.getString(this, R.string.new_waypoint);
	    String VIEW_WAYPOINTS_STR = ViewUtil.getString(this, R.string.view_waypoints);
	    String TIDE_CURRENTS_STR = ViewUtil.getString(this, R.string.tide_currents);
	    String SEARCH_CHARTS_STR = ViewUtil.getString(this, R.string.search_charts);
	    String SHOW_CURRENT_STATS_STR = ViewUtil.getString(this, R.string.current_stats);
	    String RENAME_ROUTES_STR = ViewUtil.getString(this, R.string.rename);
	    String STOP_ASSIST_STR = ViewUtil.getString(this, R.string.stop_route_assist);
	    String NEW_ROUTE_STR = ViewUtil.getString(this, R.string.new_route);
	    String EDIT_ROUTE_STR = ViewUtil.getString(this, R.string.edit_route);
	    String FOLLOW_ROUTE_STR = ViewUtil.getString(this, R.string.follow_route);
	    String SORT_WAY_POINTS_STR = ViewUtil.getString(this, R.string.sort);
	    String SORT_ROUTES_STR = ViewUtil.getString(this, R.string.sort);
	    String REVERSE_SPECIFIC_TRACKS_STR = ViewUtil.getString(this, R.string.reverse);
    	String REGISTER_STR = ViewUtil.getString(this, R.string.register);
	    String HELP_ABOUT_STR = ViewUtil.getString(this, R.string.help_about_us);
	    
	    menu.add(Menu.NONE, ROUTE_ASSISTANCE_ID, Menu.NONE, ROUTE_ASSISTANCE_STR);
	    menu.add(Menu.NONE, STOP_ROUTE_ASSIST_ID, Menu.NONE, STOP_ASSIST_STR);
    	menu.add(Menu.NONE, SHOW_CURRENT_STATS_ID, Menu.NONE, SHOW_CURRENT_STATS_STR);
    	menu.add(Menu.NONE, NEW_ROUTE_ID, Menu.NONE, NEW_ROUTE_STR);
    	menu.add(Menu.NONE, NEW_WAYPOINT_ID, Menu.NONE, NEW_WAYPOINT_STR);
    	menu.add(Menu.NONE, VIEW_WAYPOINTS_ID, Menu.NONE, VIEW_WAYPOINTS_STR);
    	menu.add(Menu.NONE, VIEW_POIS_ID, Menu.NONE, TIDE_CURRENTS_STR);
    	menu.add(Menu.NONE, SEARCH_POIS_ID, Menu.NONE, SEARCH_CHARTS_STR);
    	menu.add(Menu.NONE, EXPORT_TRACK_ID, Menu.NONE, EXPORT_TRACK_STR);
    	menu.add(Menu.NONE, OPTIONS_ID, Menu.NONE, SETTINGS_STR);
    	menu.add(Menu.NONE, DELETE_SPECIFIC_TRACKS_ID, Menu.NONE, DELETE_SPECIFIC_TRACKS_STR);
    	menu.add(Menu.NONE, REVERSE_SPECIFIC_TRACKS_ID, Menu.NONE, REVERSE_SPECIFIC_TRACKS_STR);
    	
    	menu.add(Menu.NONE, REANALYZE_ID, Menu.NONE, REANALYZE_STR);
    	menu.add(Menu.NONE, RE_EXPORT_TRACK_ID, Menu.NONE, RE_EXPORT_TRACK_STR);
    	
    	menu.add(Menu.NONE, EDIT_MAP_NAMES_ID, Menu.NONE, EDIT_MAP_NAMES_STR);
    	menu.add(Menu.NONE, EDIT_DAY_NAMES_ID, Menu.NONE, EDIT_DAY_NAMES_STR);
    	menu.add(Menu.NONE, RENAME_ROUTES_ID, Menu.NONE, RENAME_ROUTES_STR);
    	menu.add(Menu.NONE, EDIT_ROUTE_ID, Menu.NONE, EDIT_ROUTE_STR);
    	
    	menu.add(Menu.NONE, FOLLOW_ROUTE_ID, Menu.NONE, FOLLOW_ROUTE_STR);
    	
    	menu.add(Menu.NONE, SORT_WAY_POINTS_ID, Menu.NONE, SORT_WAY_POINTS_STR);
    	menu.add(Menu.NONE, SORT_ROUTES_ID, Menu.NONE, SORT_ROUTES_STR);
    	
    	menu.add(Menu.NONE, REGISTER_ID, Menu.NONE, REGISTER_STR);
    	// Must stay in step with the same condition in getAllMenuItems and prepareMapViewMenu, or
    	// the item would be added but never hidden or shown.
    	if (AppType.getShowPurchaseCharts())
    	{
    		String PURCHASE_CHARTS_STR = ViewUtil.getString(this, R.string.purchase_charts);
    		menu.add(Menu.NONE, PURCHASE_CHARTS_ID, Menu.NONE, PURCHASE_CHARTS_STR);
    	}
    	
        // Always starts with the start title; prepareAISButtonState changes it to the stop title
        // while AIS is on.
        menu.add(Menu.NONE, AIS_ID, Menu.NONE, AIS_STR);

    	addHomeButtonToMenu(menu);
    	
    	// The debug items also appear in getAllMenuItems under the same flag, so they are hidden
    	// together with everything else.
    	if (FileUtil.ALLOW_DEBUG_OPTIONS)
    	{
    		menu.add(Menu.NONE, SHOW_NEARBY_QUADS_ID, Menu.NONE, SHOW_NEARBY_QUADS_STR);
    		menu.add(Menu.NONE, ADD_TRACKS_ID, Menu.NONE, ADD_TRACKS_MENU_STR);
    	}

	   	menu.add(Menu.NONE, HELP_ABOUT_ID, Menu.NONE, HELP_ABOUT_STR);
	   	
    	return true;
    }

    /*
     * Set the visibility of every known menu item
     */
    private void setAllMenuItemsVisibility(Menu menu, boolean visibility) {
    	// Ids that were never added, such as PURCHASE_CHARTS_ID when purchase charts are off, give
    	// a null MenuItem and are skipped.
    	int[] all = getAllMenuItems();
    	int len = all.length;
    	for (int ii = 0; ii < len; ii++) {
    		int menuId = all[ii];
    		MenuItem mi = menu.findItem(menuId);
    		if (mi != null) {
    			mi.setVisible(visibility);
    		}
    	}
    }

    /**
     * Same null-skipping loop as setAllMenuItemsVisibility, but over a caller-supplied id list.
     */
    private void setMenuItemsVisibility(Menu menu, int[] miList, boolean visibility) {
    	int numItems = miList.length;
    	for (int ii = 0; ii<numItems; ii++) {
    		int menuId = miList[ii];
    		MenuItem mi = menu.findItem(menuId);
    		if (mi != null) {
    			mi.setVisible(visibility);
    		}
    	}
    }

    private void prepareTrackListViewMenu(Menu menu) {
    	// Every list-view preparation follows the same pattern: hide all items, then show only
    	// this view's subset.
    	setAllMenuItemsVisibility(menu, false);
    	
    	// In debug builds the track list also offers ADD_TRACKS_ID; otherwise the lists are the
    	// same.
    	if (FileUtil.ALLOW_DEBUG_OPTIONS) {
    		setMenuItemsVisibility(menu, new int[]{EXPORT_TRACK_ID, DELETE_SPECIFIC_TRACKS_ID,
    			REVERSE_SPECIFIC_TRACKS_ID, REANALYZE_ID, RE_EXPORT_TRACK_ID, EDIT_ROUTE_ID,
    			FOLLOW_ROUTE_ID, 9999, ADD_TRACKS_ID}, true);
    	} else {
    		setMenuItemsVisibility(menu, new int[]{EXPORT_TRACK_ID, DELETE_SPECIFIC_TRACKS_ID,
    			REVERSE_SPECIFIC_TRACKS_ID, REANALYZE_ID, RE_EXPORT_TRACK_ID, EDIT_ROUTE_ID,
    			FOLLOW_ROUTE_ID, 9999}, true);
    	}
    }
    
    private void prepareRouteListViewMenu(Menu menu) {
    	// The route list reuses the whole track-list set and adds the rename and sort items for
    	// routes on top.
    	prepareTrackListViewMenu(menu);
    	setMenuItemsVisibility(menu, new int[]{RENAME_ROUTES_ID, SORT_ROUTES_ID}, true);
    }
    
    private void preparePoiFlatListViewMenu(Menu menu) {
    	setAllMenuItemsVisibility(menu, false);
    	setMenuItemsVisibility(menu, new int[]{9999, SORT_WAY_POINTS_ID}, true);
    }
    
    private void prepareOptionsViewMenu(Menu menu) {
    	setAllMenuItemsVisibility(menu, false);
    	setMenuItemsVisibility(menu, new int[]{9999, REGISTER_ID}, true);
    }
    /**
     * Only shows the home item; callers hide everything else first.
     */
    private void makeAppHomeButtonVisibile(Menu menu) {
    	setMenuItemsVisibility(menu, new int []{9999}, true);
    }
    
    
    /**
     * True exactly when TrackManager reports that recording is on.
     */
    private boolean needCurrentStats()
    {
    	boolean started = TrackManager.getRecordingOn();
    	return started;
    }
    
    /**
     * Only retitles the AIS item; its visibility comes from the s_mapMenuItems list in
     * prepareMapViewMenu.
     */
    private void prepareAISButtonState(Menu menu)
    {
    	MenuItem mi = menu.findItem(AIS_ID);
        if (mi != null)
        {
        	boolean started = _trackNavigator.isAisOn();
        	if (started)
        	{
        		mi.setTitle(AIS_STOP_STR);
        	}
        	else 
        	{
        		mi.setTitle(AIS_STR);
        	}
        }
    }
    
    private void prepareRecordButtonState(Menu menu)
    {
        if (_recordButton != null)
        {
        	// A pending press overrides the live flag. The start label shows when not recording
        	// with no start press pending, or when a stop press is pending. For example, right
        	// after a stop press (state 1) the start label shows even if getRecordingOn() still
        	// returns true, and after a start press (state 0) the stop label shows even if it
        	// returns false. With state -1 the live flag decides.
        	boolean started = TrackManager.getRecordingOn();
        	int buttonState = getButtonState(REC_BUTTON);
      		if ((!started && buttonState != START_REC_PRESS) || (buttonState == STOP_REC_PRESS))
      		{
                String RECORD_STR = ViewUtil.getString(this, R.string.record);
                _recordButtonTextView.setText(RECORD_STR);
           		_recordButtonImageView.setImageResource((AppType.isPlaybook())? R.drawable.bb_startrec: R.drawable.startrec);
        	}
        	else
        	{
                String STOP_STR = ViewUtil.getString(this, R.string.stop_record);
                _recordButtonTextView.setText(STOP_STR);
            	_recordButtonImageView.setImageResource((AppType.isPlaybook())? R.drawable.bb_stoprec: R.drawable.stoprec);
            	// The current-stats item is shown only alongside the stop label, adding to the
            	// map-view set that prepareMapViewMenu already made visible.
            	MenuItem showCurrentStats = menu.findItem(SHOW_CURRENT_STATS_ID);
            	if (showCurrentStats != null)
            	{
            		showCurrentStats.setVisible(true);
            	}
        	}
       }
    }
    private void prepareAutoFollowButtonState(Menu menu)
    {
      	// Uses the same override rule as the record button: a pending route-assistance press (0 or
      	// 1) outranks RouteAssistanceService's flag, and state -1 falls back to that flag. Route
      	// assistance and auto-follow are handled together because the auto-follow button is hidden
      	// while route assistance is treated as on.
      	boolean routeAssistanceOn = RouteAssistanceService.getRouteAssistanceOn();
      	int rasButtonState = getButtonState(ROUTE_ASSISTANCE_BUTTON);
		/*
		 * Prepare Route Assistance button state
		 */
      	if ((!routeAssistanceOn && rasButtonState != START_ROUTE_ASSISTANCE_PRESS) || (rasButtonState == STOP_ROUTE_ASSISTANCE_PRESS))
      	{
        	// Route assistance treated as off: offer the start item and show the auto-follow
        	// button.
        	MenuItem mi = menu.findItem(ROUTE_ASSISTANCE_ID);
        	if (mi != null)
        	{
        		mi.setVisible(true);
        	}
        	
        	/* 
        	 * Also prepare AutoFollow button state
        	 */
        	if (_autoFollowButton != null)
           	{
        		_autoFollowButton.setVisibility(View.VISIBLE);
        		
            	boolean started = TrackManager.getFollowLocationOn();
            	int afButtontState = getButtonState(AUTO_FOLLOW_BUTTON);

         		// Same override rule for auto-follow. For example, a pending stop press (state 1)
         		// shows the auto-follow label even if TrackManager still reports follow-location
         		// on.
         		if ((!started && afButtontState != START_AUTO_FOLLOW_PRESS) || (afButtontState == STOP_AUTO_FOLLOW_PRESS))
          		{
                    String AUTO_FOLLOW_STR = ViewUtil.getString(this, R.string.auto_follow);
                    _autoFollowButtonTextView.setText(AUTO_FOLLOW_STR);
               		_autoFollowButtonImageView.setImageResource((AppType.isPlaybook())? R.drawable.bb_startauto: R.drawable.startauto);
            	}
            	else
            	{
                    String STOP_AUTO_FOLLOW_STR = ViewUtil.getString(this, R.string.stop_auto_follow);
                    _autoFollowButtonTextView.setText(STOP_AUTO_FOLLOW_STR);
                	_autoFollowButtonImageView.setImageResource((AppType.isPlaybook())? R.drawable.bb_stopauto: R.drawable.stopauto);
            	}
            }
      	}
      	else  /* route assistance on: hide the auto follow button and show STOP_ROUTE_ASSIST_ID in the options menu */
      	{
            	// Route assistance treated as on: show the stop item, remove the auto-follow
            	// button from the layout with GONE, and hide the start item, which the map-view
            	// list had just made visible.
            	MenuItem mi = menu.findItem(STOP_ROUTE_ASSIST_ID);
            	if (mi != null) 
            	{
            	    mi.setVisible(true);
            	}
        	if (_autoFollowButton != null)
        	{
        		_autoFollowButton.setVisibility(View.GONE);
        	}
        	mi = menu.findItem(ROUTE_ASSISTANCE_ID);  // set visibility to false
        	if (mi != null)
        	{
        	    mi.setVisible(false);
        	}
        		
      	}

    }

    /**
     * The only preparation that turns the custom action bar back on. It hides all items, shows the
     * cached map-view set, then lets the AIS, record and auto-follow helpers adjust titles and
     * extra items.
     */
    private void prepareMapViewMenu(Menu menu) 
    {
    	enableCustomViewInActionBar(true);   /* need action bar with the buttons */
    	setAllMenuItemsVisibility(menu, false);
    	// Built once per activity instance; like getAllMenuItems, it reads the purchase-charts and
    	// debug flags only on this first pass.
    	if (s_mapMenuItems == null)
    	{
    		IntVector iv = new IntVector();
    		iv.addElement(ROUTE_ASSISTANCE_ID);
    		iv.addElement(VIEW_POIS_ID);
    		iv.addElement(SEARCH_POIS_ID);
    		iv.addElement(NEW_WAYPOINT_ID);
    		iv.addElement(VIEW_WAYPOINTS_ID);
    		iv.addElement(NEW_ROUTE_ID);
    		iv.addElement(OPTIONS_ID);
	    	if (AppType.getShowPurchaseCharts()) iv.addElement(PURCHASE_CHARTS_ID);
    		iv.addElement(AIS_ID);
        	if (FileUtil.ALLOW_DEBUG_OPTIONS){
        		iv.addElement(ADD_TRACKS_ID);
        		iv.addElement(SHOW_NEARBY_QUADS_ID);
        	}
    		iv.addElement(HELP_ABOUT_ID);
    		int numele = iv.getSize();
    		s_mapMenuItems = new int[numele];
    		for (int ii = 0; ii<numele; ii++)
    		{
    			s_mapMenuItems[ii] = iv.elementAt(ii);
    		}
    	}
 
    	// The base set must be made visible before the button-state helpers run, because they go
    	// on to show or hide further items such as SHOW_CURRENT_STATS_ID and ROUTE_ASSISTANCE_ID.
    	setMenuItemsVisibility(menu, s_mapMenuItems, true);
    	prepareAISButtonState(menu);
    	prepareRecordButtonState(menu);
    	prepareAutoFollowButtonState(menu);
    	
    	// Clears the pending presses, so a press affects only the one menu preparation that
    	// follows it; after that the labels follow the live flags again.
    	resetAllButtonStates();
    }
    private void prepareMapNamesMenu(Menu menu) 
    {
    	setAllMenuItemsVisibility(menu, false);
    	setMenuItemsVisibility(menu, new int[]{9999, EDIT_MAP_NAMES_ID}, true);
    	
    	// The item acts as a toggle: its title reads cancel-edit while _trackNavigator is in
    	// map-name edit mode, and edit otherwise.
    	MenuItem mi = menu.findItem(EDIT_MAP_NAMES_ID);
		if (mi != null)
		{
			boolean editMode = _trackNavigator.isEditMapNamesMode();
			if (editMode)
			{
				String CANCEL_EDIT_MAP_NAMES_STR = ViewUtil.getString(this, R.string.cancel_edit);
				mi.setTitle(CANCEL_EDIT_MAP_NAMES_STR);
			}
			else 
			{
				String EDIT_MAP_NAMES_STR = ViewUtil.getString(this, R.string.edit);
				mi.setTitle(EDIT_MAP_NAMES_STR);
			}
		}
    }
    
    private void prepareDayNamesMenu(Menu menu) 
    {
    	setAllMenuItemsVisibility(menu, false);
    	setMenuItemsVisibility(menu, new int[]{9999, EDIT_DAY_NAMES_ID}, true);
    	
    	// Same toggle as prepareMapNamesMenu, driven by the day-name edit mode.
    	MenuItem mi = menu.findItem(EDIT_DAY_NAMES_ID);
		if (mi != null)
		{
			boolean editMode = _trackNavigator.isEditDayNamesMode();
			if (editMode)
			{
				String CANCEL_EDIT_DAY_NAMES_STR = ViewUtil.getString(this, R.string.cancel_edit);
				mi.setTitle(CANCEL_EDIT_DAY_NAMES_STR);
			}
			else 
			{
				String EDIT_DAY_NAMES_STR = ViewUtil.getString(this, R.string.edit);
				mi.setTitle(EDIT_DAY_NAMES_STR);
			}
		}
    }
    
    
	/*
	 *  enable/disable the custom view in action bar based on boolean flag provided
	 */
    private void enableCustomViewInActionBar(boolean enable)
    {
        // Only toggles whether the custom view is shown; the view installed by
        // prepareCustomActionViewForMapBar stays attached.
        ActionBar bar  = this.getSupportActionBar();
        bar.setDisplayShowCustomEnabled(enable);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
		// The view type is a numeric code from _trackNavigator. Every branch except map view (3)
		// hides the custom button bar, and each one resets visibility from scratch, so no state
		// carries over between views.
		int currViewType = _trackNavigator.getCurrentViewType();
		if (currViewType == 1)   /* map names list */
		{
			prepareMapNamesMenu(menu);
			enableCustomViewInActionBar(false);   /* no action bar */
		}
		else if (currViewType == 0)   /* day names list */
		{
			prepareDayNamesMenu(menu);
			enableCustomViewInActionBar(false);   /* no action bar */
		}
		else if (currViewType == 5)   /* poi flat list */
		{
			preparePoiFlatListViewMenu(menu);
			enableCustomViewInActionBar(false);   /* no action bar */
		}
		else if (currViewType == 4 ||
				 currViewType == 6)
		{
			setAllMenuItemsVisibility(menu, false);
			makeAppHomeButtonVisibile(menu);
			enableCustomViewInActionBar(false);   /* no action bar */
		}
		else if (currViewType == 2)   /* track list */
		{
			prepareTrackListViewMenu(menu);
			enableCustomViewInActionBar(false);   /* no action bar */
		}
		else if (currViewType == 8)   /* route list */
		{
			prepareRouteListViewMenu(menu);
			enableCustomViewInActionBar(false);   /* no action bar */
		}
		else if (currViewType == 10)   /* options */
		{
			prepareOptionsViewMenu(menu);
			enableCustomViewInActionBar(false);   /* no action bar */
		}
		else if (currViewType == 3)   /* map view */
		{
			// The custom bar is not switched off here, because prepareMapViewMenu turns it back on
			// itself.
			prepareMapViewMenu(menu);
		}
		else
		{
			// Any other view type shows only the home item.
			setAllMenuItemsVisibility(menu, false);
			makeAppHomeButtonVisibile(menu);
			enableCustomViewInActionBar(false);   /* no action bar */
		}
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false for ids not handled here, so the framework's own handling of those items is
        // not suppressed.
        boolean retValue = false;
        switch (item.getItemId()) {
        case REANALYZE_ID:
        	// Runs the analysis without the cache and forces it to start from scratch.
        	statsAction( false, true);
            retValue = true;
            break;
        case DELETE_SPECIFIC_TRACKS_ID:
        	_trackNavigator.deleteSpecificTracksAction();
            retValue = true;
            break;
        case REVERSE_SPECIFIC_TRACKS_ID:
        	_trackNavigator.reverseSpecificTracksAction();
            retValue = true;
            break;
        case EXPORT_TRACK_ID:
        	// Share and re-share differ only in the first flag; both pass null, null and -1 for
        	// the remaining arguments.
        	_trackNavigator.exportAction(false, null, null, -1);
            retValue = true;
            break;
        case RE_EXPORT_TRACK_ID:
        	_trackNavigator.exportAction(true, null, null, -1);
            retValue = true;
            break;
        case OPTIONS_ID:
        	_trackNavigator.optionsAction();
            retValue = true;
            break;
        case EDIT_MAP_NAMES_ID:
        	_trackNavigator.editMapNamesAction();
            retValue = true;
            break;
        case EDIT_DAY_NAMES_ID:
        	_trackNavigator.editDayNamesAction();
            retValue = true;
            break;
        case NEW_WAYPOINT_ID:
        	_trackNavigator.createWayPointAction();
            retValue = true;
            break;
        case VIEW_WAYPOINTS_ID:
        	// Opens the waypoint list for the default POI file from the PoiDb singleton, with 0 as
        	// the second argument.
        	PoiDb poiDb = PoiDb.getInstance();
        	String fileUrl = poiDb.getDefaultPoiFileUrl();
        	_trackNavigator.viewWayPointsAction(fileUrl, 0);
            retValue = true;
            break;
        case VIEW_POIS_ID:
        	_trackNavigator.tidesAndCurrentsAction();
            retValue = true;
            break;
        case SEARCH_POIS_ID:
        	_trackNavigator.searchPoisAction();
            retValue = true;
            break;
        case SHOW_NEARBY_QUADS_ID:
        	_trackNavigator.mapListAction();
            retValue = true;
            break;
        case SHOW_CURRENT_STATS_ID:
           	_trackNavigator.showCurrentStatsAction();
           	retValue = true;
            break;
        case RENAME_ROUTES_ID:
        	_trackNavigator.renameSpecificRoutesAction();
        	retValue = true;
        	break;
        case STOP_ROUTE_ASSIST_ID:
        	_trackNavigator.stopRouteAssistanceAction();
            retValue = true;
        	break;
        case NEW_ROUTE_ID:
        	_trackNavigator.newRoutesAction();
        	retValue = true;
        	break;
        case EDIT_ROUTE_ID:
        	_trackNavigator.editRoutesAction();
        	retValue = true;
        	break;
        case FOLLOW_ROUTE_ID:
        	_trackNavigator.followRouteAction();
        	retValue = true;
        	break;
        case SORT_ROUTES_ID:
        	_trackNavigator.sortRoutesAction();
        	retValue = true;
        	break;
        case SORT_WAY_POINTS_ID:
        	_trackNavigator.sortWayPointsAction();
        	retValue = true;
        	break;
        case ROUTE_ASSISTANCE_ID:
        	_trackNavigator.routeAssistanceAction();
        	retValue = true;
        	break;
        case REGISTER_ID:
        	_trackNavigator.registerAction();
        	retValue = true;
        	break;
        case PURCHASE_CHARTS_ID:
        	// Passes this activity directly to the static purchase helper.
        	MapExpiredHelper.launchActivityOrBrowserForPurchase(this);
        	retValue = true;
        	break;
        case AIS_ID:
        	// Flips AIS; the title update happens in prepareAISButtonState on the next menu
        	// preparation.
        	_trackNavigator.toggleAis();
        	retValue=true;
        	break;
        case HELP_ABOUT_ID:
        	{
        		AboutScreenHelper ash = new AboutScreenHelper(this);
        		ash.aboutAction();
        		retValue = true;
        	}
        	break;
        	
            // The home item returns to the map view from any list view.
            case 9999:
	    	_trackNavigator.showMapView();  
	    	retValue=true;
	    	break;
            case ADD_TRACKS_ID:
                _trackNavigator.addTracksAction();
                retValue = true;
                break;
                
            // The action bar's up/home button; the return value comes from actionBarButtonClick.
            case android.R.id.home:
                retValue=actionBarButtonClick();
                break;
	}
	return retValue;
    }    
  
    /**
     * Records a pending press for one button type; an unknown type is ignored without error.
     */
    public void setButtonState(int type, int state)
    {
    	switch(type)
    	{
    		case REC_BUTTON:
    			_recButtonState = state;
    			break;
    		case AUTO_FOLLOW_BUTTON:
    			_autoFollowButtonState = state;
    			break;
    		case ROUTE_ASSISTANCE_BUTTON:
    			_routeAssistanceButtonState = state;
    			break;
    		default:
    			break;
    	}
    }
    /**
     * Returns STATE_RESET_TO_UNKNOWN for an unknown type, which the menu preparation treats as "no
     * press pending".
     */
    private int getButtonState(int type)
    {
    	int retval = STATE_RESET_TO_UNKNOWN;
    	switch(type)
    	{
    		case REC_BUTTON:
    			retval = _recButtonState;
    			break;
    		case AUTO_FOLLOW_BUTTON:
    			retval = _autoFollowButtonState;
    			break;
    		case ROUTE_ASSISTANCE_BUTTON:
    			retval = _routeAssistanceButtonState;
    			break;
    		default:
    			break;
    	}
    	return retval;
    }	
    /**
     * Called at the end of prepareMapViewMenu so that the override lasts for one menu preparation
     * only.
     */
    private void resetAllButtonStates()
    {
    	_recButtonState = STATE_RESET_TO_UNKNOWN;
    	_autoFollowButtonState = STATE_RESET_TO_UNKNOWN;
    	_routeAssistanceButtonState = STATE_RESET_TO_UNKNOWN;
    }
    
    /**
     * Runs after MapExpiredHelper has allowed the operation. It flips recording according to
     * TrackManager's current flag and stores the press before invalidating the menu, so the
     * rebuilt menu shows the new label even if the flag has not yet changed.
     */
    private void recordActionBody()
    {
    	boolean started = TrackManager.getRecordingOn();
    	if (!started)
        {
        	_trackNavigator.startGpsTracking();
        	setButtonState(REC_BUTTON, START_REC_PRESS);
    		supportInvalidateOptionsMenu();
        }
    	else
    	{
    		_trackNavigator.stopGpsTracking();
    		setButtonState(REC_BUTTON, STOP_REC_PRESS);
    		supportInvalidateOptionsMenu();
    	}
    }
	/**
	 * Does not start or stop recording itself: it hands REC_OPER_ID to MapExpiredHelper, whose
	 * result comes back through mapExpiryCheckResults, which calls recordActionBody only if the
	 * operation is allowed.
	 */
	private void recordAction()
    {
    	Integer integ = new Integer(REC_OPER_ID);
    	MapExpiredHelper mex = new MapExpiredHelper(this, integ, this);
    	mex.execute();
    }

    /**
     * Same flow as recordActionBody, for follow-location: flip through _trackNavigator, store the
     * press, then invalidate the menu.
     */
    private void autoFollowActionBody()
    {
    	boolean started = TrackManager.getFollowLocationOn();
    	if (!started)
        {
        	_trackNavigator.startAutoFollow(false);
        	setButtonState(AUTO_FOLLOW_BUTTON, START_AUTO_FOLLOW_PRESS);
        	supportInvalidateOptionsMenu();
        }
    	else
    	{
    		_trackNavigator.stopAutoFollow();
    		setButtonState(AUTO_FOLLOW_BUTTON, STOP_AUTO_FOLLOW_PRESS);
    		supportInvalidateOptionsMenu();
    	}	
    }
	/**
	 * Sends AUTOFOLLOW_OPER_ID through the same expiry check as recordAction; the result comes
	 * back through mapExpiryCheckResults.
	 */
	private void autoFollowAction()
    {
    	Integer integ = new Integer(AUTOFOLLOW_OPER_ID);
    	MapExpiredHelper mex = new MapExpiredHelper(this, integ, this);
    	mex.execute();
    }
    private void clearAction()
    {
    	// Passes straight to _trackNavigator.clearAction.
    	_trackNavigator.clearAction();
    }
    
    /**
     * Thin wrapper that always passes false as the third argument to showAnalysis.
     */
    private void statsAction(boolean useCache,
    		                 boolean forceAnalysisFromScratch)
    {
        _trackNavigator.showAnalysis( useCache, forceAnalysisFromScratch, false);
    }

    


	/**
	 * Callback from MapExpiredHelper. The user object, an Integer operation code, picks which
	 * action body runs; mapHasExpired is not consulted here.
	 */
	@Override
	public void mapExpiryCheckResults(boolean mapHasExpired, boolean okayToDoOperation, Object userObj)
	{
		// Nothing runs when the check refuses the operation or no code was passed. The cast
		// requires the user object to be an Integer, which recordAction and autoFollowAction
		// supply.
		if (okayToDoOperation && userObj != null)
		{
			Integer integ = (Integer)userObj;
			switch(integ)
			{
			case REC_OPER_ID:
				recordActionBody();
				break;
			case AUTOFOLLOW_OPER_ID:
				autoFollowActionBody();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Maps the four mode codes to 1 to 4 and anything else, including null, to 0. For example,
	 * "lhe" gives 2.
	 */
	public static int PeriodicNotifModeStringToType( String types)
	{
		int retval = 0;
		if (types != null)
		{
			if (types.equals(LITE_ABOUT_TO_EXPIRE_MODE))
			{
				retval = 1;
			}
			else if (types.equals(LITE_HAS_EXPIRED_MODE))
			{
				retval = 2;
			}
			else if (types.equals(PREMIUM_ABOUT_TO_EXPIRE_MODE))
			{
				retval = 3;
			}
			else if (types.equals(PREMIUM_HAS_EXPIRED_MODE))
			{
				retval = 4;
			}
		}
		return retval;
	}
	
	/**
	 * Inverse of PeriodicNotifModeStringToType for 1 to 4; any other number gives the empty
	 * string, which the other method maps back to 0. For example, 2 gives "lhe", which maps back
	 * to 2.
	 */
	public static String PeriodicNotifModeTypeToString( int modeType )
	{
		String retval = "";
		switch(modeType)
		{
		case 1:
			retval = LITE_ABOUT_TO_EXPIRE_MODE; 
			break;
		case 2:
			retval = LITE_HAS_EXPIRED_MODE; 
			break;
		case 3:
			retval = PREMIUM_ABOUT_TO_EXPIRE_MODE; 
			break;
		case 4:
			retval = PREMIUM_HAS_EXPIRED_MODE; 
			break;
		default:
			break;
		}
		return retval;
	}
}
