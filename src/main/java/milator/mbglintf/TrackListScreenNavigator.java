/*
 * Runs a back-stack of screens inside one ViewAnimator. The screens are lists of days, maps,
 * tracks and imported routes, waypoint lists, stats, options, search and import screens, and one
 * shared map view. Each screen is built on first use, added as a child tagged with its child
 * index, and shown by pushCurrentView, which records that index on a ViewStack so popCurrentView
 * can return to the previous screen. Slow jobs such as track loading, analysis, waypoint saves,
 * deletions and route loading run on worker threads behind progress dialogs; their callbacks post
 * back to the UI thread, dismiss the dialog, then push the result screen or show an info dialog.
 * The activity forwards lifecycle calls here: pause cancels pending workers and controllers, and
 * resume restarts auto-follow, route assistance and overlays from the service flags.
 */
package milator.mbglintf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.mapbox.mapboxgl.geometry.LatLng;
import com.mapbox.mapboxgl.views.FeaturesAtPoint;
import com.mapbox.mapboxgl.views.MapView;

import java.io.IOException;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import milator.aissupport.AisHelper;
import milator.aissupport.NmeaInstrumentsService;
import milator.analyzer.TrackAnalysisListener;
import milator.analyzersimple.CancellableTrackAnalysisBasic;
import milator.analyzersimple.TrackAnalysisBasicListener;
import milator.analyzersimple.TrackAnalysisEntry;
import milator.appirater.Appirater;
import milator.appirater.FeatureFlag;
import milator.globalarea.TileIntervals;
import milator.legacysupport.CopyOldDataHelper;
import milator.map.CanvasPoint;
import milator.periodicnotifs.PeriodicNotifClickHandler;
import milator.pois.CancellablePoiDbOper;
import milator.pois.CancellablePoiDbOperListener;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.routeassist.AugmentedRouteLoadListener;
import milator.routeassist.RouteAssistForTrackEntry;
import milator.routeassist.RouteAugmentedWithAssistance;
import milator.routeimport.RouteDb;
import milator.storage.CancellableTrackExporter;
import milator.storage.CancellableUniqueTrackLoader;
import milator.storage.EditableRouteSaverLoader;
import milator.storage.MapDb;
import milator.storage.StorageOpListener;
import milator.storage.StorageOpWorker;
import milator.storage.TestTrackGenerator;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.storage.UniqueTrackLoaderListener;
import milator.subscriptions.SubscrDb;
import milator.tracker.CurrentLocationReceiver;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.EditableRoute;
import milator.tracker.GetCurrentLocation;
import milator.tracker.RouteAssistanceService;
import milator.tracker.TrackManager;
import milator.util.Dbg;
import milator.util.Exportable;
import milator.util.FileUtil;
import milator.util.FloatVector;
import milator.util.Pair;
import milator.util.ViewStack;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.CancellableTrackExporterUtil;
import milator.view.CategoryPoiListAdapter;
import milator.view.DistanceOverlayLayer;
import milator.view.GotoWayPointHelper;
import milator.view.ImportFileUtil;
import milator.view.KeyVerificationUtil;
import milator.view.MapDownloadUtil;
import milator.view.MapViewParams;
import milator.view.MapnameListAdapter;
import milator.view.NearbyQuadsViewBuilder;
import milator.view.OptionsViewBuilder;
import milator.view.PoiAdapter;
import milator.view.R;
import milator.view.RouteAssistController;
import milator.view.RouteDbOperationUtil;
import milator.view.SearchQuadUtil;
import milator.view.SelectAreaOnMapViewBuilder;
import milator.view.StationEntryOverlayLayer;
import milator.view.StationsToShowOnMap;
import milator.view.StatsViewBuilder;
import milator.view.TestActivity;
import milator.view.TrackingController;
import milator.view.VectorBasedListAdapter;
import milator.view.WeatherCountryListActivity;

/**
 * Implements many listener interfaces so that workers and helper utilities report back to the
 * object that owns the screens. Callbacks such as allUniqueTracksLoaded, allTracksAnalyzed,
 * poiDbOperResult and editableRouteOperResult do not touch dialogs or views directly. They wrap
 * that work in a Runnable handed to runOnUiThread.
 */
public class TrackListScreenNavigator extends ViewAnimator implements UniqueTrackLoaderListener, 
TrackAnalysisListener, TestTrackGenerator.TestTrackGeneratorListener, StorageOpListener, CancellablePoiDbOperListener,
CurrentLocationReceiver, TrackAnalysisBasicListener, NearbyQuadsViewBuilder.NearbyQuadClickListener,
RouteDbOperationUtil.RouteDbOperationUtilClient, 
AugmentedRouteLoadListener, EditableRouteSaverLoader.EditableRouteSaverLoaderListener,
MapExpiredHelper.MapExpiredHelperListener, GotoWayPointHelper.GotoWayPointHelperListener,
MapDownloadUtil.MapDownloadUtilListener
{

	/**
	 * Operation ids stored as the first element of the Pair given to MapExpiredHelper and switched
	 * on in mapExpiryCheckResults. The second element is a Boolean debug flag for route assistance
	 * and a Poi for goto waypoint.
	 */
	private static final int GOTO_WAYPOINT_OPER_ID = 1;
	private static final int ROUTE_ASSISTANCE_OPER_ID = 0;
	/**
	 * Modes of the shared track name list. It holds recorded tracks of one day in TRACK_MODE or
	 * imported routes in ROUTE_MODE. UNKNOWN_MODE holds until getTracknameListView first runs, and
	 * getCurrentViewType reports -1 for the list while in that mode.
	 */
	private static final int UNKNOWN_MODE = -1;
	private static final int TRACK_MODE = 0;
	private static final int ROUTE_MODE = 1;
	/**
	 * Used negated in the constructor, so setMeasureAllChildren(false) is called and the animator
	 * measures only its displayed child.
	 */
	private static final boolean ONLY_LAYOUT_VISIBLE_CHILD = true;


	// The layout for each view.
	private FrameLayout _resortNameViewContainer = null;
	private ListView _resortNameView = null;
	private MapnameListAdapter _resortNameAdapter = null;
	private View _footerMapNameEdit = null;
	/**
	 * The *_VIEW_TYPE values are what getCurrentViewType returns for each screen. They are
	 * separate from the child indexes used for navigation.
	 */
	public final static short MAP_NAMES_VIEW_TYPE = 1;


	/**
	 * The storage worker currently deleting tracks. The PostDeleteAllTracksFor*Body methods act
	 * only while it is non-null and clear it first, so a result is processed at most once.
	 */
	private StorageOpWorker _storageWorker = null;

	// Gets set every time a map is selected.
	Pair _currMap = null; // (ChartKey, ChartName)


	private FrameLayout _dayNameContainerView = null;
	private ListView _dayNameView = null;
	private VectorBasedListAdapter _dayNameAdapter = null;
	private View _footerDayNameEdit = null;
	public final static short DAY_NAMES_VIEW_TYPE = 0;

	private ListView _trackNameView = null;
	private VectorBasedListAdapter _trackNameAdapter = null;
	public final static short TRACK_NAMES_VIEW_TYPE = 2;
	private TrackStore.DayEntry _currDayEntry = null;
	/**
	 * Read by getCurrentViewType, deleteSpecificTracksAction, reverseSpecificTracksAction and
	 * sortRoutesAction to decide whether the list rows are recorded tracks or imported routes.
	 */
	private int _trackNameViewMode = UNKNOWN_MODE;

	/**
	 * Loader for the tracks chosen in viewAction. It is cleared when loading completes and
	 * cancelled in cancelBackgroundThreads.
	 */
	CancellableUniqueTrackLoader _cut = null;
	private RouteDbOperationUtil _rdboutil = null;


	/**
	 * Scratch vector handed to ViewStack.pushNewView. markPoppedViewsAsGone then hides every child
	 * index it holds.
	 */
	private Vector _viewsPopped = new Vector();
	private LayoutInflater _inflater = null;


	private View _trackHeaderView = null;
	private CheckBox _selectAll = null;
	private View _trackFooterView = null;

	private MapViewLayout _containerMapView = null;
	/**
	 * Child index of the map view, or -5 until getContainerMapView first builds it. Checks use >=
	 * 0, so the map-specific work in pushCurrentView is skipped before the map exists.
	 */
	private int _containerMapIndex = -5;
	public final static short MAP_VIEW_TYPE = 3;

	private TrackingController _controller = null;

	/**
	 * Set from showAnalysis's showSummary flag and reset to false once analysis results arrive in
	 * allTracksAnalyzed.
	 */
	private boolean _createSummaryMode = false;
	CancellableTrackAnalysisBasic _cta = null;
	StatsViewBuilder _statsViewBuilder = null;
	View _statsView = null;
	public final static short STATS_VIEW_TYPE = 4;

	CancellableTrackExporterUtil _cteutil = null;
	/**
	 * Holds exportAction's arguments in a fixed order: Boolean forceRexport, Vector exportableV,
	 * Poi poi, Integer reasonForPrompt. retryExportActionIfNecessary reads them back by that
	 * order, so both places must change together.
	 */
	private Vector _savedExportActionArgs = null;
	CallBackToPushOptionsView _pushOptionsView = new CallBackToPushOptionsView();
	OptionsViewBuilder _optBuilder = null;
	View _optionsView = null;
	/**
	 * Called when the options screen is saved. On success it returns to the previous screen and
	 * replays any export that was waiting on settings. On error it shows the message in info
	 * dialog 1 and leaves the options screen up.
	 */
	OptionsViewBuilder.OptionsClickListener _continueAfterOptionsSave = new OptionsViewBuilder.OptionsClickListener() {
		public void onClick(View v, boolean err, String errMesg)
		{
			if (!err)
			{
				TrackNavigatorActivity activity = 
					(TrackNavigatorActivity)getContext();				
				activity.gotoPreviousView();
				retryExportActionIfNecessary();
			}
			else
			{
				String title = "Settings Error";
				TrackNavigatorActivity activity = 
					(TrackNavigatorActivity)getContext();
				activity.prepareInfoDialog(title, errMesg, null);
				activity.showDialog(1);
			}
		}
	};
	/**
	 * Called when the options screen is cancelled. It only goes back and does not replay a saved
	 * export, so _savedExportActionArgs stays set until the next exportAction or a finished export
	 * clears it.
	 */
	OptionsViewBuilder.OptionsClickListener _continueAfterOptionsCancel = new OptionsViewBuilder.OptionsClickListener() {
		public void onClick(View v, boolean err, String errMesg)
		{            
			TrackNavigatorActivity activity = 
				(TrackNavigatorActivity)getContext();
			activity.gotoPreviousView();
		}
	};
	public final static short OPTIONS_VIEW_TYPE = 10;

	// Debug test harness.
	private TestMarkerGroup _testharness = null;
	private TrackStore.TrackEntry _debugTrackEntry = null;
	private float rotateTestAngle = (float)0.0;
	private RouteAssistForTrackEntry _raft = null;

	// The POI related variables.
	private FrameLayout _poiContainerView = null;
	private ListView _poiListView = null;
	private PoiAdapter _poiAdapter = null;
	public final static short POI_LIST_VIEW_TYPE = 5;
	AdapterView.OnItemLongClickListener _poiLongClickListener = 
		new AdapterView.OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView parent, View view, int position, long id)
		{
			return PoiLongClick(parent, view, position, id);
		}
	};
	/**
	 * Row order of the long-click action dialog. Indexes 0 to 4 match the cases in
	 * PoiActionListResponse, and "Cancel" at index 5 falls through to its default and does
	 * nothing.
	 */
	private String[] _poiLongClickActions = {"View", "Edit", "Delete", "Share", "Goto WayPoint", "Cancel"};
	/**
	 * Position of the row last long-clicked in the POI list. The action dialog and the edit dialog
	 * read it later, after the click handler has returned.
	 */
	private int _longClickedPoiIndex = -1;
	/**
	 * Handles a pick in the action list. It dismisses dialog 7 first, ignoring the error if that
	 * dialog is not showing, and only dispatches positions inside the actions array.
	 */
	AdapterView.OnItemClickListener _poiActionListResponder = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView parent, View view, int position, long id)
		{
			try {
				_activity.dismissDialog(7);
			}
			catch (Exception exc)
			{
			}

			if ((position >= 0) && (position < _poiLongClickActions.length))
				PoiActionListResponse(_longClickedPoiIndex, position);
		}
	};
	/**
	 * Save handler of the edit dialog. It runs operator 4, a rename, on the adapter's current
	 * collection at the remembered long-clicked index, using the coordinates shown in the dialog.
	 */
	ActivityWithBuiltInDialogs.PoiInfoDialogOkListener _editSelectedPoi = new
	ActivityWithBuiltInDialogs.PoiInfoDialogOkListener() {
		public void leftButtonClicked(float latitude, float longitude, 
				float altitude, String poiName)
		{
			if (_poiAdapter != null)
			{
				PoiCollection poiCollection = _poiAdapter.getPoiCollection();
				performPoiDbOper(latitude, longitude, altitude, poiName, 4,
						poiCollection, _longClickedPoiIndex);
			}
		}
	};

	private WayPointLoadHelper _wplh = null;

	ActivityWithBuiltInDialogs.ChoiceSelectedListener  _choiceSelectedListener = 
		new ActivityWithBuiltInDialogs.ChoiceSelectedListener() {

		// Choice index from the waypoint-creation dialog: 0 = GPS, 1 = map centre, 2 = typed
		// coordinates; see CreateWayPoint.
		public void onSelected(int position)
		{
			CreateWayPoint(position);
		}
	};
	/**
	 * Both this listener and _saveOnPoiSelectedFromMap add a new waypoint with operator 2 and no
	 * collection or index.
	 */
	ActivityWithBuiltInDialogs.PoiInfoDialogOkListener  _finishedEnteringLatLong = new
	ActivityWithBuiltInDialogs.PoiInfoDialogOkListener () {
		public void leftButtonClicked(float latitude, float longitude, 
				float altitude, String poiName)
		{
			performPoiDbOper(latitude, longitude, altitude, poiName, 2,
					null, -1);
		}
	};
	private DialogInterface.OnClickListener _createWayPointAtMapCenterClick = new DialogInterface.OnClickListener()
	{				
		public void onClick(DialogInterface dialog, int whichButton)
		{
			createWayPointAtMapCenter();
		}
	};

	ActivityWithBuiltInDialogs.PoiInfoDialogOkListener  _saveOnPoiSelectedFromMap = new ActivityWithBuiltInDialogs.PoiInfoDialogOkListener() {
		public void leftButtonClicked(float latitude, float longitude, 
				float altitude, String poiName)
		{
			performPoiDbOper(latitude, longitude, altitude, poiName, 2,
					null, -1);
		}
	};

	private CancellablePoiDbOper _oper = null;

	/**
	 * The Locate button of the GPS waypoint dialog ignores the dialog's fields and starts a
	 * location fix.
	 */
	ActivityWithBuiltInDialogs.PoiInfoDialogOkListener  _locateListener = new ActivityWithBuiltInDialogs.PoiInfoDialogOkListener () {
		public void leftButtonClicked(float latitude, float longitude, 
				float altitude, String poiName)
		{
			wayPointFromGpsBody();
		}
	};

	private GetCurrentLocation _locationGetter = null;

	private ActivityWithBuiltInDialogs _activity;


	private DistanceOverlayLayer _distanceBearingLayer = null;


	// Special views for Categorized POI file types.
	private ExpandableListView _categoryPoiView = null;
	private CategoryPoiListAdapter _categoryPoiAdapter = null;
	public final static short CATEGORY_POI_VIEW_TYPE = 7;

	private StationEntryOverlayLayer _seol = null;
	private SelectAreaOnMapViewBuilder _saom = null;

	// The layout and adapter for selected chart list.
	NearbyQuadsViewBuilder _nqvb = null;
	View _nqv = null;
	public final static short NEARBY_QUADS_VIEW_TYPE = 6;
	public final static String ANY_QUAD_VIEW_NAME = "Any Quad";
	public final static int MAX_CHARTS_TO_DOWNLOAD_IN_BULK = 6;
	private SearchResultsOverlayManager _searchResultsOverlay = null;
	private SearchQuadUtil _snqu = null;

	MapDownloadUtil _mapdutil = null;

	// The layout and adapter for waypoint collection list.
	private WayptCollectionsViewBuilder _wpcBuilder = null;
	private View _wayptCollView = null;
	public final static short ROUTE_NAMES_VIEW_TYPE = 8;

	private View _importManagerView = null;
	public final static short IMPORT_MANAGER_VIEW_TYPE = 9;
	ImportFileUtil _ifu = null;

	private RouteAssistController _routeAssistController = null;

	private EditableRouteSaverLoader _ersu = null;
	private LatLonLayer _latLonLayer = null;

	//Realtime Track Overlay
	private RealtimeTrackOverlay _rtto = null;

	/**
	 * Debug rating dialog, "Yes" button: dismisses ask dialog 2 and clears the Appirater ratings
	 * database.
	 */
	DialogInterface.OnClickListener _resetRatingsDbClicked = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton)
		{
			try {
				_activity.dismissDialog(2);
			}
			catch (Exception exc) {}

			Appirater.clearRatingsDatabase(getContext());
		}
	};

	/**
	 * Debug rating dialog, "No" button: dismisses dialog 2 and shows the string from
	 * Appirater.getUpdateEventUrl in an info dialog.
	 */
	DialogInterface.OnClickListener _showRatingsDbClicked = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton)
		{
			try {
				_activity.dismissDialog(2);
			}
			catch (Exception exc) {}

			String str = Appirater.getUpdateEventUrl(_activity);
			String title = "Rating stats ";
			String msg = str;
			_activity.prepareInfoDialog(title, msg, null);
			_activity.showDialog(1);
		}
	};


	/**
	 * Common view of list rows that can produce a TrackStore.TrackEntry. Recorded-track rows
	 * return a stored entry, while imported-route rows look theirs up in RouteDb on each call.
	 */
	interface TrackEntryHolder
	{
		public TrackStore.TrackEntry getTrackEntry();
	}

	/**
	 * The context must be an ActivityWithBuiltInDialogs. Other methods also cast it to
	 * TrackNavigatorActivity or HelloActivity, so the hosting activity has to be all three.
	 */
	public TrackListScreenNavigator(Context context) {
		super(context);
		mInflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		_activity = (ActivityWithBuiltInDialogs)context;
		setMeasureAllChildren(!ONLY_LAYOUT_VISIBLE_CHILD);
	}

	/**
	 * Returns the map name list, creating adapter and container once and adding the container as a
	 * child. Each call rebuilds the adapter. editMode picks between a plain clickable list and a
	 * multi-select list with a Delete/Cancel footer.
	 */
	View getMapnameListView(boolean editMode)
	{
		if (_resortNameAdapter == null)
		{
			Context context = getContext();			
			_resortNameAdapter = 
				new MapnameListAdapter(context, 
						MapnameListAdapter.TRACKVIEW_MODE);
		}


		if (_resortNameViewContainer == null)
		{
			LayoutInflater inflater = getInflater();

			_resortNameViewContainer = (FrameLayout) inflater.inflate(
					R.layout.list_view_empty_in_frame,
					null);

			_resortNameView = (ListView) _resortNameViewContainer.findViewById(R.id.list);
			View emptyView = _resortNameViewContainer.findViewById(R.id.empty);
			_resortNameView.setEmptyView(emptyView);

			addNewView(_resortNameViewContainer, new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}

		// Normal mode: adapter type 0, no checkboxes, footer removed, and row clicks open the day
		// list. setAdapter is called after the footer change so the list picks up the new footer
		// set.
		if (!editMode)
		{
			_resortNameAdapter.setType(0);
			_resortNameAdapter.buildAdapter();
			_resortNameView.setChoiceMode(ListView.CHOICE_MODE_NONE);

			View footer = getMapnameListViewEditFooter();
			_resortNameView.removeFooterView(footer);
			_resortNameView.setAdapter(_resortNameAdapter);

			_resortNameView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View view, int position, long id)
				{
					MapnameClickBody((ListView)parent, view, position, id);
				}
			});

		}
		else
		{
			// Edit mode: adapter type 2 with multiple choice, the Delete/Cancel footer added, and
			// row clicks detached so a tap only toggles the check.
			_resortNameAdapter.setType(2);
			_resortNameAdapter.buildAdapter();
			_resortNameView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

			View footer = getMapnameListViewEditFooter();
			_resortNameView.addFooterView(footer);
			_resortNameView.setAdapter(_resortNameAdapter);

			_resortNameView.setOnItemClickListener(null);
		}

		return _resortNameViewContainer;

	}

	/**
	 * A non-null row opens the day list by pushing its child index. The tag is the index set by
	 * addNewView.
	 */
	public void MapnameClickBody(ListView parent, View view, int position, long id)
	{
		ListAdapter adapter = parent.getAdapter();
		Object tobj = adapter.getItem(position);
		if (tobj != null)
		{
			Pair pair = (Pair)tobj;
			String first = (String)pair.first;
			String second = (String)pair.second;

			View lv = getDaynameView(false);

			Integer integ = (Integer)lv.getTag();
			if (integ != null)
			{
				int index = integ.intValue();
				pushCurrentView(index);
			}
		}
	}


	private LayoutInflater mInflater;

	/**
	 * Inflated once and reused. The same footer instance is added and removed as edit mode is
	 * toggled.
	 */
	View getMapnameListViewEditFooter()
	{
		if (_footerMapNameEdit == null)
		{
			_footerMapNameEdit = mInflater.inflate(R.layout.two_horizontal_buttons, null);

			Button leftButton = 
				(Button)_footerMapNameEdit.findViewById(R.id.leftButton);
			leftButton.setText("Delete");
			leftButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					deleteSelectedMapTracks();
				}
			});

			Button rightButton = 
				(Button)_footerMapNameEdit.findViewById(R.id.rightButton);
			rightButton.setText("Cancel");
			rightButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					cancelEditMapTracksMode();
				}
			});
		}

		return _footerMapNameEdit;
	}

	/**
	 * Collects the keys (pair.first) of the checked map rows. With none checked it asks the user
	 * to select. Otherwise it shows non-cancellable dialog 3 and runs a StorageOpWorker of type 1
	 * on a new thread; the result returns through operationDone.
	 */
	private void deleteSelectedMapTracks()
	{
		_storageWorker = null;

		int numEle = _resortNameAdapter.getCount();		
		Vector vec = new Vector();
		for (int ii=0; ii<numEle; ii++)
		{
			boolean selected =_resortNameView.isItemChecked(ii);
			if (selected)
			{
				Pair pair = (Pair)_resortNameAdapter.getItem(ii);				
				String mapKey = (String)pair.first;
				vec.addElement(mapKey);
			}
		}

		if (vec.size() == 0)
		{
			String title = "Select maps";
			String msg = "Please select maps whose tracks you want to delete.";
			_activity.prepareInfoDialog(title, msg, null);
			_activity.showDialog(1);			
		}
		else
		{
			_activity.prepareNonCancellableProgressDialog(
					"Deleting tracks for selected maps.",
					"Please wait while we delete all tracks for " +
					" the selected maps...");
			_activity.showDialog(3);

			// Op type 1 is routed by operationDone to PostDeleteAllTracksForMapsBody.
			_storageWorker = new StorageOpWorker(this, 1);
			_storageWorker.setDeleteAllTracksForMapsArgs(vec);
			Thread thr = new Thread(_storageWorker);
			thr.start();
		}
	}

	/**
	 * Runs on the UI thread. It dismisses progress dialog 3, reports success or the worker's
	 * message, then calls cancelEditMapTracksMode, which toggles the list out of edit mode and
	 * rebuilds it.
	 */
	private void PostDeleteAllTracksForMapsBody(int opType, boolean succ, String mesg)
	{
		if (_storageWorker != null)
		{
			_storageWorker = null;

			try {
				_activity.dismissDialog(3);
			}
			catch (Exception ex)
			{}

			String title;
			String msg;
			if (succ)
			{
				title = "Deletion successful";
				msg = "Tracks for selected maps deleted successfully.";
			}
			else
			{
				title = "Deletion failed";
				msg = mesg;
			}

			_activity.prepareInfoDialog(title, msg, null);
			_activity.showDialog(1);

			// Now rebuild the list.
			cancelEditMapTracksMode();
		}
	}

	/**
	 * Leaves edit mode by toggling. This works because the method is only reached while the list
	 * is in multiple-choice mode.
	 */
	private void cancelEditMapTracksMode()
	{
		editMapNamesAction();
	}

	/**
	 * Edit mode is taken as any choice mode other than CHOICE_MODE_NONE. A list not built yet
	 * counts as not editing.
	 */
	public boolean isEditMapNamesMode()
	{
		boolean isEditMode = false;
		if (_resortNameView != null)
		{
			int mode = _resortNameView.getChoiceMode();
			if (mode != ListView.CHOICE_MODE_NONE)
				isEditMode = true;
		}

		return isEditMode;
	}

	/**
	 * Toggles edit mode, but only while the map name list is the displayed screen; on any other
	 * screen it does nothing.
	 */
	public void editMapNamesAction()
	{
		int currViewType = getCurrentViewType();

		if (currViewType == MAP_NAMES_VIEW_TYPE)
		{
			boolean editMode = isEditMapNamesMode();
			if (editMode)
			{
				getMapnameListView(false); // turn off edit mode.
			}
			else
			{
				getMapnameListView(true);
			}
		}

	}

	/**
	 * Sets _currMap, which startGpsTracking, startAutoFollow, stopAutoFollow, startRouteAssistance
	 * and PostEditableRouteOperResult read without a null check. showMapView calls it before the
	 * map is shown.
	 */
	public void setRegionName(String mapKey, String viewName)
	{
		_currMap = new Pair(mapKey, viewName);
	}

	/**
	 * Refills the day adapter from TrackStore.getDayEntries("") on every call, wrapping each
	 * DayEntry in a DaynameListElement. A read failure shows a toast and leaves whatever rows were
	 * added before the error. Container creation and the edit-mode switch follow the same pattern
	 * as getMapnameListView.
	 */
	View getDaynameView(boolean editMode)
	{
		Context context = getContext();
		if (_dayNameAdapter == null)
		{
			_dayNameAdapter = new VectorBasedListAdapter(context);
		}

		_dayNameAdapter.removeAllElements();		
		TrackStore instance = TrackStore.getInstance();
		try
		{
			Vector dayV = instance.getDayEntries("");
			Enumeration dayI = dayV.elements();
			while (dayI.hasMoreElements())
			{
				TrackStore.DayEntry dayEntry = (TrackStore.DayEntry)dayI.nextElement();
				DaynameListElement delf = new DaynameListElement(dayEntry);
				_dayNameAdapter.addElement(delf);
			}
		}
		catch (Exception ex)
		{
			String msg = "Error getting tracks:" + ex.toString();
			Toast.makeText(context, msg, 
					Toast.LENGTH_LONG).show();
		}

		if (_dayNameContainerView == null)
		{
			LayoutInflater inflater = getInflater();

			_dayNameContainerView = (FrameLayout) inflater.inflate(
					R.layout.list_view_empty_in_frame,
					null);

			_dayNameView = (ListView) _dayNameContainerView.findViewById(R.id.list);
			View emptyView = _dayNameContainerView.findViewById(R.id.empty);
			_dayNameView.setEmptyView(emptyView);

			addNewView(_dayNameContainerView, new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}

		if (!editMode)
		{
			_dayNameAdapter.setType(0);
			_dayNameView.setChoiceMode(ListView.CHOICE_MODE_NONE);

			View footer = getDaynameListViewEditFooter();
			_dayNameView.removeFooterView(footer);
			_dayNameView.setAdapter(_dayNameAdapter);

			_dayNameView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View view, int position, long id)
				{
					DaynameClickBody((ListView)parent, view, position, id);
				}
			});
		}
		else
		{
			_dayNameAdapter.setType(2);
			_dayNameView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

			View footer = getDaynameListViewEditFooter();
			_dayNameView.addFooterView(footer);
			_dayNameView.setAdapter(_dayNameAdapter);

			_dayNameView.setOnItemClickListener(null);
		}

		return _dayNameContainerView;
	}

	/**
	 * Day-list footer, inflated once: Delete removes tracks of the checked days, Cancel leaves
	 * edit mode.
	 */
	View getDaynameListViewEditFooter()
	{
		if (_footerDayNameEdit == null)
		{
			_footerDayNameEdit = mInflater.inflate(R.layout.two_horizontal_buttons, null);

			Button leftButton = 
				(Button)_footerDayNameEdit.findViewById(R.id.leftButton);
			leftButton.setText("Delete");
			leftButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					deleteSelectedDayNames();
				}
			});

			Button rightButton = 
				(Button)_footerDayNameEdit.findViewById(R.id.rightButton);
			rightButton.setText("Cancel");
			rightButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					cancelEditDayNamesMode();
				}
			});
		}

		return _footerDayNameEdit;
	}
	/**
	 * Builds a vector of the checked DayEntry objects and starts a type 2 StorageOpWorker behind
	 * progress dialog 3. With nothing checked it shows a prompt instead.
	 */
	private void deleteSelectedDayNames()
	{
		_storageWorker = null;

		int numEle = _dayNameAdapter.getCount();		
		Vector vec = new Vector();
		for (int ii=0; ii<numEle; ii++)
		{
			boolean selected =_dayNameView.isItemChecked(ii);
			if (selected)
			{
				DaynameListElement pair = (DaynameListElement)_dayNameAdapter.getItem(ii);				
				TrackStore.DayEntry dayEntry = pair.getDayEntry();
				vec.addElement(dayEntry);
			}
		}

		if (vec.size() == 0)
		{
			String title = "Select days";
			String msg = "Please select days whose tracks you want to delete.";
			_activity.prepareInfoDialog(title, msg, null);
			_activity.showDialog(1);			
		}
		else
		{
			_activity.prepareNonCancellableProgressDialog(
					"Deleting tracks for selected days.",
					"Please wait while we delete all tracks for " +
					" the selected days...");
			_activity.showDialog(3);

			_storageWorker = new StorageOpWorker(this, 2);
			_storageWorker.setDeleteAllTracksForDaysArgs(vec);
			Thread thr = new Thread(_storageWorker);
			thr.start();
		}
	}
	/**
	 * Completes the day deletion on the UI thread, in the same sequence as the map variant:
	 * dismiss dialog 3, report, then toggle out of edit mode so the list is reread from
	 * TrackStore.
	 */
	private void PostDeleteAllTracksForDaysBody(int opType, boolean succ, String mesg)
	{
		if (_storageWorker != null)
		{
			_storageWorker = null;

			try {
				_activity.dismissDialog(3);
			}
			catch (Exception ex)
			{}

			String title;
			String msg;
			if (succ)
			{
				title = "Deletion successful";
				msg = "Tracks for selected days deleted successfully.";
			}
			else
			{
				title = "Deletion failed";
				msg = mesg;
			}

			_activity.prepareInfoDialog(title, msg, null);
			_activity.showDialog(1);

			// Now rebuild the list.
			cancelEditDayNamesMode();
		}
	}

	private void cancelEditDayNamesMode()
	{
		editDayNamesAction();
	}

	/**
	 * Switches the day list between normal and edit mode, and only when it is the current screen.
	 */
	public void editDayNamesAction()
	{
		int currViewType = getCurrentViewType();

		if (currViewType == DAY_NAMES_VIEW_TYPE)
		{
			boolean editMode = isEditDayNamesMode();
			if (editMode)
			{
				getDaynameView(false); // turn off edit mode.
			}
			else
			{
				getDaynameView(true);
			}
		}

	}
	public boolean isEditDayNamesMode()
	{
		boolean isEditMode = false;
		if (_dayNameView != null)
		{
			int mode = _dayNameView.getChoiceMode();
			if (mode != ListView.CHOICE_MODE_NONE)
				isEditMode = true;
		}

		return isEditMode;
	}

	/**
	 * Opens the track list in TRACK_MODE for the tapped day and pushes it using the list's tag.
	 */
	public void DaynameClickBody(ListView parent, View view, int position, long id)
	{
		ListAdapter adapter = parent.getAdapter();
		Object tobj = adapter.getItem(position);
		if (tobj != null)
		{
			DaynameListElement ele = (DaynameListElement)tobj;
			TrackStore.DayEntry dayEntry = ele.getDayEntry();

			ListView lv = getTracknameListView(TRACK_MODE, dayEntry);

			Integer integ = (Integer)lv.getTag();
			if (integ != null)
			{
				int index = integ.intValue();
				pushCurrentView(index);
			}
		}
	}

	/**
	 * Fills the shared track adapter with one TracknameListElement per track of the given day. A
	 * null day raises an IOException that is caught and shown as a toast, leaving the adapter
	 * empty.
	 */
	void readTrackListTrackMode(TrackStore.DayEntry dayEntry)
	{
		Context context = getContext();
		_trackNameAdapter.removeAllElements();		
		TrackStore instance = TrackStore.getInstance();
		try
		{
			if (dayEntry == null)
				throw new IOException("DayEntry should be set before reading track list.");
			Vector trkEntryV = dayEntry.getTrackEntries();
			Enumeration trkEntryI = trkEntryV.elements();
			while (trkEntryI.hasMoreElements())
			{
				TrackStore.TrackEntry trkEntry = (TrackStore.TrackEntry)trkEntryI.nextElement();
				TracknameListElement entry = new TracknameListElement(trkEntry);
				_trackNameAdapter.addElement(entry);
			}
		}
		catch (Exception e)
		{
			String msg = "Error opening store: " + e.toString();
			Toast.makeText(context, msg, 
					Toast.LENGTH_LONG).show();
		}

	}
	/**
	 * Fills the shared track adapter from RouteDb's imported track keys, where each pair is (key,
	 * name). Errors show a toast, and the adapter keeps any rows added before the failure.
	 */
	void readTrackListRouteMode()
	{
		Context context = getContext();
		_trackNameAdapter.removeAllElements();		
		try
		{
			RouteDb routedb = RouteDb.getInstance();
			Enumeration iter = routedb.importedTrackKeys();
			while (iter.hasMoreElements())
			{
				Pair pair = (Pair)iter.nextElement();
				String key = (String)pair.first;
				String value = (String)pair.second;

				ImportedTracknameListElement entry = new ImportedTracknameListElement(key, value);
				_trackNameAdapter.addElement(entry);
			}
		}
		catch (Exception e)
		{
			String msg = "Error opening store: " + e.toString();
			Toast.makeText(context, msg, 
					Toast.LENGTH_LONG).show();
		}

	}
	/**
	 * Shared list for both modes. It records the mode and day, refills the adapter, and shows the
	 * footer (the follow-route button) only in ROUTE_MODE. The footer is set INVISIBLE rather than
	 * removed, so it still takes its space.
	 */
	ListView getTracknameListView(int mode, TrackStore.DayEntry dayEntry)
	{
		boolean allowfooter = false;
		ListView view = null;

		if (mode == ROUTE_MODE)
			allowfooter = true;

		_trackNameViewMode = mode;
		_currDayEntry = dayEntry;

		Context context = getContext();
		if (_trackNameAdapter == null)
		{
			_trackNameAdapter = new VectorBasedListAdapter(context);
			_trackNameAdapter.setType(2);
		}

		if (mode == TRACK_MODE)
			readTrackListTrackMode(dayEntry);
		else if (mode == ROUTE_MODE)
			readTrackListRouteMode();

		if (_trackNameView != null)
		{
			_trackNameView.setAdapter(_trackNameAdapter);
			View footer = getTrackViewFooter(_trackNameView);
			if (allowfooter)
				footer.setVisibility(View.VISIBLE);
			else
				footer.setVisibility(View.INVISIBLE);

			view = _trackNameView;
		}
		else
		{
			// First build: the header, with Select All, Play, View and Stats, and the footer are
			// added before the first setAdapter call. Older ListView versions require headers and
			// footers to be added before an adapter is set.
			_trackNameView = new ListView(context);
			_trackNameView.setItemsCanFocus(false);
			_trackNameView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

			View header = getTrackViewHeader(_trackNameView);			
			// Every change to Select All, checked or unchecked, sets all rows to the same state in
			// selectAllAction.
			_selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					selectAllAction();
				}
			});
			_trackNameView.addHeaderView(header);

			View footer = getTrackViewFooter(_trackNameView);
			if (allowfooter)
				footer.setVisibility(View.VISIBLE);
			else
				footer.setVisibility(View.INVISIBLE);
			_trackNameView.addFooterView(footer);

			final Button playButton = (Button)header.findViewById(R.id.playButton);
			final Button viewButton = (Button)header.findViewById(R.id.viewButton);
			final Button statsButton = (Button)header.findViewById(R.id.statsButton);

			playButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					playAction();
				}
			});

			viewButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					viewAction();
				}
			});
			statsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					statsAction();
				}
			});

			if (footer != null)
			{
				Button followButton = (Button)footer.findViewById(R.id.firstButton);
				followButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						followRouteAction();
					}
				});
			}

			addNewView(_trackNameView, new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			_trackNameView.setAdapter(_trackNameAdapter);

			view = _trackNameView;
		}

		return view;
	}

	private boolean mapExists(String mapKey)
	{
		MapDb mapDb = MapDb.getInstance();
		return mapDb.mapExists(mapKey);		
	}

	/**
	 * Get an arbitrary map pair (key, view name), or null if there are no maps.
	 */
	public Pair getAnyMapPairToShow()
	{
		// Returns the first key in MapDb's enumeration order, with props.first as its view name.
		// It returns null when MapDb has no maps.
		String viewName;
		Pair pair = null;

		MapDb mapDb = MapDb.getInstance();
		Enumeration mapKeys = mapDb.keys();
		if (mapKeys.hasMoreElements())
		{
			String mapKey = (String)mapKeys.nextElement();
			Pair props = mapDb.getMapProperties(mapKey);
			viewName = (String)props.first;

			pair = new Pair(mapKey, viewName);
		}

		return pair;
	}

	/**
	 * Always the same fixed key. The map view, map-key checks and route features all use it
	 * instead of a real selected map.
	 */
	private String getCurrMapKey()
	{
		return "dummy_map_key";
	}

	/**
	 * Builds one CancellableUniqueTrackLoader for all checked tracks, created lazily on the first
	 * checked row and bound to the map view's EdgeUniqueTrack. Row positions are shifted by the
	 * header count. For example, with one header, adapter item 2 is list position 3.
	 */
	public void viewAction()
	{
		Context context;
		String mapKey;

		_cut = null;

		context = getContext();

		mapKey = getCurrMapKey();

		int numTracks = _trackNameAdapter.getCount();		
		int numHeaders = _trackNameView.getHeaderViewsCount();

		// First prepare the list.
		for (int ii=0; ii<numTracks; ii++)
		{
			boolean selected =_trackNameView.isItemChecked(ii + numHeaders);
			if (selected)
			{
				Object obj =_trackNameAdapter.getItem(ii);
				if (obj != null)
				{
					TrackEntryHolder ele = (TrackEntryHolder)obj;
					TrackStore.TrackEntry trackEntry = ele.getTrackEntry();
					if (_cut == null)
					{
						MapViewLayout mlv = getContainerMapView(mapKey);
						EdgeUniqueTrack ut = mlv.getEdgeUniqueTrack();
						_cut = new CancellableUniqueTrackLoader(ut, this, mapKey, true);
					}
					_cut.addTrackEntry(trackEntry);				
				}
			}
		}

		// The loader runs on a new thread behind cancellable dialog 0. allUniqueTracksLoaded
		// receives the result, and ScreenPopper switches to the map.
		if (_cut != null)
		{   
			TrackNavigatorActivity activity = (TrackNavigatorActivity)context;
			activity.prepareCancellableDialog("Loading Tracks", "Loading selected tracks.....", _cut);
			activity.showDialog(0);
			(new Thread(_cut)).start();
		}
		else
		{
			String title = "Select Tracks";
			String msg = "Please select tracks to view.";
			TrackNavigatorActivity activity = (TrackNavigatorActivity)getContext();
			activity.prepareInfoDialog(title, msg, null);
			activity.showDialog(1);
		}
	}

	/**
	 * Carries the load result to the UI thread so the dialog and screen changes in
	 * popAllScreensAfterTrackLoad happen there.
	 */
	private class ScreenPopper implements Runnable
	{
		boolean _err;
		String _errStr;
		ScreenPopper(boolean err, String errStr)
		{
			_err = err;
			_errStr = errStr;
		}
		public void run()
		{
			popAllScreensAfterTrackLoad(_err, _errStr);
		}
	}

	/**
	 * Row wrapper that gives the list adapter a day's name while keeping the DayEntry for clicks
	 * and deletion.
	 */
	private class DaynameListElement implements VectorBasedListAdapter.ListElement
	{
		TrackStore.DayEntry _dayEntry;

		public DaynameListElement(TrackStore.DayEntry dayEntry)
		{
			_dayEntry = dayEntry;
		}

		public String getName()
		{
			return _dayEntry.getName();
		}

		private TrackStore.DayEntry getDayEntry()
		{
			return _dayEntry;
		}
	}

	/**
	 * Dismisses progress dialog 0, ignoring errors if it is already gone. It then shows the error,
	 * or on success pushes the map view.
	 */
	private void popAllScreensAfterTrackLoad(boolean err, String errStr)
	{
		TrackNavigatorActivity activity = 
			(TrackNavigatorActivity)getContext();
		try {
			activity.dismissDialog(0);
		}

		catch (Exception exc)
		{
		}


		if (err)
		{
			activity.prepareInfoDialog("Error", errStr, null);
			activity.showDialog(1);
		}
		else
		{
			String mapKey = getCurrMapKey();
			MapViewLayout mlv = getContainerMapView(mapKey);
			Integer integ = (Integer)mlv.getTag();
			if (integ != null)
			{
				int index = integ.intValue();
				pushCurrentView(index);
			}
		}
	}

	/**
	 * Worker callback. On success it centres the map on the track's start node at the track's
	 * zoom, if there is one, and adds the track. It then clears _cut and hands the screen change
	 * to the UI thread.
	 */
	public void allUniqueTracksLoaded(EdgeUniqueTrack ut, boolean err, String errStr)
	{
		_cut = null;

		if (!err)
		{
			if (ut != null)
			{
				String mapKey = getCurrMapKey();
				MapViewLayout mlv = getContainerMapView(mapKey);
				CanvasPoint cp = ut.getStartNode();
				int utZoom = ut.getZoom();

				if (cp != null)
					mlv.moveMapTo(cp, utZoom);
				mlv.addEdgeUniqueTrack(ut);				
			}
		}

		ScreenPopper scp = new ScreenPopper(err, errStr);
		Activity currActivity = (Activity)getContext();
		currActivity.runOnUiThread(scp);
	}

	/**
	 * Queues every segment of each checked track on the map for animation. A track whose segments
	 * cannot be read shows an error dialog while the loop goes on with the rest. The map is pushed
	 * and animated only if at least one segment was queued.
	 */
	public void playAction()
	{
		MapViewLayout mlv = getContainerMapView();

		boolean somethingSelected = false;

		int numTracks = _trackNameAdapter.getCount();		
		int numHeaders = _trackNameView.getHeaderViewsCount();		
		for (int ii=0; ii<numTracks; ii++)
		{
			boolean selected =_trackNameView.isItemChecked(ii + numHeaders);
			if (selected)
			{
				Object obj =_trackNameAdapter.getItem(ii);
				if (obj != null)
				{
					TrackEntryHolder ele = (TrackEntryHolder)obj;
					TrackStore.TrackEntry trackEntry = ele.getTrackEntry();

					try {
						Vector trksegV = trackEntry.getTrackSegmentEntries();
						Enumeration trksegI = trksegV.elements();

						while (trksegI.hasMoreElements())
						{
							TrackStore.TrackStoreEntry entry = (TrackStore.TrackStoreEntry)trksegI.nextElement();
							mlv.addTrackStoreEntryToAnimate(entry);
							somethingSelected = true;
						}
					}
					catch (Exception e)
					{
						String mesg = "Error getting segments for track " + trackEntry.getName();
						String title = "Error";
						TrackNavigatorActivity activity = 
							(TrackNavigatorActivity)getContext();
						activity.prepareInfoDialog(title, mesg, null);
						activity.showDialog(1);
					}

				}
			}
		}

		if (somethingSelected)
		{
			mlv.startAnimation();
			Integer integ = (Integer)mlv.getTag();
			if (integ != null)
			{
				int index = integ.intValue();
				pushCurrentView(index);
			}
		}
		else
		{
			String title = "Select Tracks";
			String msg = "Please select tracks to play.";
			TrackNavigatorActivity activity = (TrackNavigatorActivity)getContext();
			activity.prepareInfoDialog(title, msg, null);
			activity.showDialog(1);
		}
	}

	/**
	 * Gathers the checked entries and hands them to a new RouteDbOperationUtil: deleteMyTracks in
	 * TRACK_MODE, deleteImportedRoutes in ROUTE_MODE. The list is rebuilt later through
	 * postOperBuildView.
	 */
	public void deleteSpecificTracksAction()
	{
		_rdboutil = null;

		int numTracks = _trackNameAdapter.getCount();		
		int numHeaders = _trackNameView.getHeaderViewsCount();
		Vector vec = new Vector();
		for (int ii=0; ii<numTracks; ii++)
		{
			boolean selected =_trackNameView.isItemChecked(ii + numHeaders);
			if (selected)
			{
				Object obj =_trackNameAdapter.getItem(ii);
				if (obj != null)
				{
					TrackEntryHolder ele = (TrackEntryHolder)obj;
					TrackStore.TrackEntry trackEntry = ele.getTrackEntry();
					vec.addElement(trackEntry);
				}
			}
		}

		ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
		_rdboutil = new RouteDbOperationUtil(activity, this);
		if (_trackNameViewMode == TRACK_MODE)
			_rdboutil.deleteMyTracks(vec);
		else
		if (_trackNameViewMode == ROUTE_MODE)
			_rdboutil.deleteImportedRoutes(vec);
	}

	/**
	 * Allows exactly one checked row. The loop stops with flagMultiSelected as soon as a second
	 * checked row appears.
	 */
	public void renameSpecificRoutesAction()
	{
		_rdboutil = null;

		int numTracks = _trackNameAdapter.getCount();		
		int numHeaders = _trackNameView.getHeaderViewsCount();
		Vector vec = new Vector();

		TrackStore.TrackEntry trackEntry = null;
		boolean flagMultiSelected = false;

		for (int ii=0; ii<numTracks; ii++)
		{
			boolean selected =_trackNameView.isItemChecked(ii + numHeaders);
			if (selected)
			{
				Object obj =_trackNameAdapter.getItem(ii);
				if (obj != null)
				{
					TrackEntryHolder ele = (TrackEntryHolder)obj;
					if (trackEntry != null)
					{
						flagMultiSelected = true;
						break;
					}
					trackEntry = ele.getTrackEntry();
				}
			}
		}

		if (flagMultiSelected)
		{
			String title = "Multiple items selected";
			String msg = "Please select specific item to rename.";
			_activity.prepareInfoDialog(title, msg, null);
			_activity.showDialog(1);
		}
		else
		{
			_rdboutil = new RouteDbOperationUtil(_activity, this);
			_rdboutil.rename(trackEntry);
		}

	}

	/**
	 * Same gathering as deleteSpecificTracksAction, but the selected tracks or routes are reversed
	 * through RouteDbOperationUtil.
	 */
	public void reverseSpecificTracksAction()
	{
		_rdboutil = null;

		int numTracks = _trackNameAdapter.getCount();		
		int numHeaders = _trackNameView.getHeaderViewsCount();
		Vector vec = new Vector();
		for (int ii=0; ii<numTracks; ii++)
		{
			boolean selected =_trackNameView.isItemChecked(ii + numHeaders);
			if (selected)
			{
				Object obj =_trackNameAdapter.getItem(ii);
				if (obj != null)
				{
					TrackEntryHolder ele = (TrackEntryHolder)obj;
					TrackStore.TrackEntry trackEntry = ele.getTrackEntry();
					vec.addElement(trackEntry);
				}
			}
		}

		ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
		_rdboutil = new RouteDbOperationUtil(activity, this);
		if (_trackNameViewMode == TRACK_MODE)
			_rdboutil.reverseMyTracks(vec);
		else
		if (_trackNameViewMode == ROUTE_MODE)
			_rdboutil.reverseImportedRoutes(vec);
	}

	/**
	 * Callback from RouteDbOperationUtil once its operation ends. Code 0 rereads the current day
	 * in TRACK_MODE when a day is known, codes 1, 3 and 6 reread imported routes, and any other
	 * code leaves the list as it is.
	 */
	public void postOperBuildView(int oper)
	{
		_rdboutil = null;

		switch (oper)
		{
		case 0:
			if (_currDayEntry != null)
				getTracknameListView(TRACK_MODE, _currDayEntry);
			break;						
		case 1:
		case 3:
		case 6:
			getTracknameListView(ROUTE_MODE, null);
			break;
		default:
			break;
		}
	}

	/**
	 * The three entry points differ only in flags: stats of the checked tracks, stats forced to be
	 * recomputed from scratch, or the summary mode.
	 */
	public void statsAction()
	{
		showAnalysis(false, false, false);
	}

	public void reanalyzeAction()
	{
		showAnalysis(false, true, false);
	}

	public void summaryAction()
	{
		showAnalysis(true, false, false);
	}

	public void TracknameClickBody(ListView parent, View view, int position, long id)
	{
		ListAdapter adapter = parent.getAdapter();
		Object tobj = adapter.getItem(position);
		if (tobj != null)
		{
			TrackEntryHolder ele = (TrackEntryHolder)tobj;
			ele.getTrackEntry();
		}
	}


	/**
	 * Call this wherever you add a new view. The view is tagged with its child index.
	 * @param view
	 */
	private void addNewView(View view, ViewGroup.LayoutParams params)
	{
		// the child count before adding is the index of the new view.
		int numChildren = getChildCount();
		addView(view, params);
		// The child count before addView is the new child's index. For example, with three
		// children present the new view gets tag 3, which push and pop use with setDisplayedChild.
		view.setTag(new Integer(numChildren));

	}

	/**
	 * Stack of child indexes shown so far; its top is the index of the displayed screen.
	 */
	private ViewStack _lastViewIndexV = new ViewStack();

	/**
	 * Pops the current view and returns the index of the view brought in.
	 * @return int index of last view. If no more views on the stack, -1.
	 */
	public int popCurrentView()
	{
		// Example: with stack [0, 3, 2], popping leaves [0, 3], hides child 2, shows child 3 and
		// returns 3. With stack [0], popping leaves it empty and returns -1 without changing the
		// displayed child.
		int i = -1;

		if (!_lastViewIndexV.empty())
		{
			View currentView;			
			_lastViewIndexV.pop();

			if (_lastViewIndexV.empty())
				i = -1;
			else
			{
				currentView = getCurrentView();
				if (currentView != null)
				currentView.setVisibility(View.GONE);

				Integer integ = (Integer)_lastViewIndexV.peek();
				i = integ.intValue();
				if (i != -1)
				{
					setDisplayedChild(i);
					_activity.supportInvalidateOptionsMenu(); // need to recreate the menu.
				}
			}
		}

		return i;
	}

	/**
	 * Turning the flag on only sets FLAG_KEEP_SCREEN_ON when the backlight preference allows it.
	 * Turning it off always clears the flag.
	 */
	void keepScreenOn(boolean flag)
	{
		if (flag)
		{
			TrackStorePreferences prefs = TrackStorePreferences.getInstance();
			boolean screenOnAllowed = prefs.getBackLitOnAllowed();
			if (screenOnAllowed)
			{
				Window window = _activity.getWindow();
				if (window != null)
					window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		else
		{
			Window window = _activity.getWindow();
			if (window != null)
				window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Every screen change goes through here, so the action bar's home/up state always follows the
	 * displayed child.
	 */
	@Override
	public void setDisplayedChild(int index)
	{
		super.setDisplayedChild(index);

		showBackButtonIfNecessary(index);
	}

	/**
	 * Child index 0, the first view ever added, is treated as the root: no home or up arrow is
	 * shown there, but every other child shows them.
	 */
	private void showBackButtonIfNecessary(int displayIndex)
	{
		ActivityWithBuiltInDialogs activity = 
			(ActivityWithBuiltInDialogs)getContext();
		ActionBar bar = activity.getSupportActionBar();

		if (displayIndex == 0)
		{
			bar.setDisplayShowHomeEnabled(false);
			bar.setDisplayHomeAsUpEnabled(false);
		}
		else
		{
			bar.setDisplayShowHomeEnabled(true);
			bar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Hides each child whose index is in the vector. Indexes with no child are skipped.
	 */
	private void markPoppedViewsAsGone(Vector vec)
	{
		Enumeration iter = vec.elements();
		while (iter.hasMoreElements())
		{
			Integer integ = (Integer)iter.nextElement();
			int val = integ.intValue();

			View view = getChildAt(val);
			if (view != null)
				view.setVisibility(View.GONE);
		}
	}

	/**
	 * Records the index on the stack, hides the children listed in _viewsPopped, and shows the new
	 * child. Reaching the map view restarts auto-follow and route assistance when their flags are
	 * still on, then sets up the realtime overlay and the pro and rate-me buttons. The options
	 * menu is rebuilt after every push.
	 */
	public void pushCurrentView(int index)
	{
		int currChild = getDisplayedChild();
		if (_containerMapIndex >= 0)
		{
			if (currChild == _containerMapIndex)
			{
				if (index != currChild)
				{
				}
			}
		}

		_lastViewIndexV.pushNewView(index, _viewsPopped);
		markPoppedViewsAsGone(_viewsPopped);
		setDisplayedChild(index);

		if (_containerMapIndex >= 0)
		{
			if (index == _containerMapIndex)
			{
				if (TrackManager.getFollowLocationOn())
					startAutoFollow(true);
				if (RouteAssistanceService.getRouteAssistanceOn())
				{
					RouteAugmentedWithAssistance augmentedRoute = 
						RouteAssistanceService.getAugmentedRoute();
					startRouteAssistance(augmentedRoute, null, true);
				}

				setupRealtimeTrackOverlayIfNecessary();

				_containerMapView.showProButtonIfNecesary();
				showRateMeButtonIfNecessary();
			}
		}

		_activity.supportInvalidateOptionsMenu(); // need to recreate the menu.
		Dbg.println("mbgl:Number of view on stack." + _lastViewIndexV.size());
	}

	/**
	 * The activity decides whether the rating button stays permanently visible on the map.
	 */
	private void showRateMeButtonIfNecessary()
	{
		boolean show = _activity.makePermanentRatingButtonVisible();
		if (show)
			_containerMapView.setRateMeButtonVisibility(View.VISIBLE);
		else
			_containerMapView.setRateMeButtonVisibility(View.GONE);
	}

	/**
	 * Compares the displayed child with each known screen. Returns -1 when nothing is shown, for
	 * screens with no type (for example the search or nearby-features views), or for the track
	 * list in UNKNOWN_MODE.
	 */
	public int getCurrentViewType()
	{
		int type;
		View currView = this.getCurrentView();

		type = -1;

		if (currView != null)
		{
			if (_dayNameContainerView == currView)
			{
				type = DAY_NAMES_VIEW_TYPE;
				return type;
			}

			if (_resortNameViewContainer == currView)
			{
				type = MAP_NAMES_VIEW_TYPE;
				return type;
			}

			if (_trackNameView == currView)
			{
				if (_trackNameViewMode == TRACK_MODE)
				{
					type = TRACK_NAMES_VIEW_TYPE;
					return type;
				}
				else if (_trackNameViewMode == ROUTE_MODE)
				{
					type = ROUTE_NAMES_VIEW_TYPE;
					return type;
				}
			}

			if (_containerMapView == currView)
			{
				type = MAP_VIEW_TYPE;
				return type;
			}

			if (_statsView == currView)
			{
				type = STATS_VIEW_TYPE;
				return type;
			}

			if (_nqv == currView)
			{
				type = NEARBY_QUADS_VIEW_TYPE;
				return type;
			}

			if (_poiContainerView == currView)
			{
				type = POI_LIST_VIEW_TYPE;
				return type;
			}

			if (_categoryPoiView == currView)
			{
				type = CATEGORY_POI_VIEW_TYPE;
				return type;
			}

			if (_importManagerView == currView)
			{
				type = IMPORT_MANAGER_VIEW_TYPE;
				return type;
			}

			if (_optionsView == currView)
			{
				type = OPTIONS_VIEW_TYPE;
				return type;
			}
		}

		return type;



	}


	private LayoutInflater getInflater() {
		if (_inflater == null) {
			_inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
		}
		return _inflater;
	}

	/**
	 * The header is inflated once, and _selectAll is taken from it at the same time.
	 * getTracknameListView relies on that field being set before it registers the checkbox
	 * listener.
	 */
	View getTrackViewHeader(ViewGroup parent) {
		if (_trackHeaderView == null) {
			LayoutInflater inflater = getInflater();			
			_trackHeaderView =
				inflater.inflate(R.layout.track_header, parent, false);
			_selectAll = (CheckBox)_trackHeaderView.findViewById(R.id.selectAll);
		}
		return _trackHeaderView;
	}
	View getTrackViewFooter(ViewGroup parent) {
		if (_trackFooterView == null) {

			LayoutInflater inflater = getInflater();			
			_trackFooterView =
				inflater.inflate(R.layout.track_footer, parent, false);

		}
		return _trackFooterView;
	}

	/**
	 * Creates the single map layout on first use and records its child index in
	 * _containerMapIndex. The mapKey matters only on that first call; later calls return the same
	 * layout whatever key is passed.
	 */
	MapViewLayout getContainerMapView(String mapKey) {
		MapViewLayout layout;
		if (_containerMapView != null)
			layout = _containerMapView;
		else
		{
			Context context = getContext();
			_containerMapView = new MapViewLayout(context, mapKey);

			addNewView(_containerMapView, new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

			_containerMapIndex = (Integer)_containerMapView.getTag();
			if (FileUtil.AWS_FARM_TEST)
			{
				MapView mapView = _containerMapView._mapView;
				mapView.toggleDebug();
			}

			layout = _containerMapView;
		}
		return layout;
	}

	public MapViewLayout getContainerMapView()
	{
		String mapKey = getCurrMapKey();

		MapViewLayout mlv = getContainerMapView(mapKey);
		return mlv;
	}

	public void clearAction() {
		if (_containerMapView != null)
		{
			_containerMapView.clearAction();
		}
	}

	private TrackingController getTrackingController() {
		if (_controller == null) {
			_controller = new TrackingController(getContext());
		}
		return _controller;
	}

	/**
	 * Shows an info dialog if GPS is off. Otherwise it starts recording for _currMap, which must
	 * already be set, and attaches the realtime overlay.
	 */
	public void startGpsTracking() {


		ActivityWithBuiltInDialogs activity = 
			(ActivityWithBuiltInDialogs)getContext();

		boolean gpsEnabled = GetCurrentLocation.isGpsEnabled(activity);				
		if (!gpsEnabled)
		{
			String title = "GPS Disabled";
			String mesg = "GPS is disabled. Please enable GPS for tracking.";
			activity.prepareInfoDialog(title, mesg, null);
			activity.showDialog(1);			
		}
		else
		{			
			TrackingController ctrl = getTrackingController();

			String mapKey = (String)_currMap.first;
			String viewName = (String)_currMap.second;

			ctrl.startTracking(mapKey, viewName);	
			setupRealtimeTrackOverlay();
		}

	}
	/**
	 * Reads the recording-success flag and the in-progress entry before stopping. After a
	 * successful session, a rating alert takes precedence; if none is shown and prompt-export is
	 * allowed, the recorded track is offered for export with reason 1.
	 */
	public void stopGpsTracking() {


		boolean wassucc = TrackManager.getRecordingSuccessful();
		TrackStore.TrackEntry currentTrackEntry = TrackManager.getTrackEntryInProgress();

		TrackingController ctrl = getTrackingController();
		ctrl.stopTracking();

		stopRealtimeTrackOverlayIfNecessary(TrackManager.TRACK_REC_MODE);

		if (wassucc)
		{
			boolean ratingAlertShown;
			ratingAlertShown = _activity.significantEventForRating(FeatureFlag.RECORD);
			if (!ratingAlertShown)
			{
				if (currentTrackEntry != null)
				{
					if (FileUtil.ALLOW_PROMPT_EXPORT)
					{
						Vector exportableV = new Vector();
						exportableV.addElement(currentTrackEntry);
						exportAction(true, exportableV, null, 1);
					}
				}
			}
		}

	}

	/**
	 * The realtime overlay is shared by recording and auto-follow. Stopping one mode leaves the
	 * overlay up while the other mode is still on. Any other mode value stops it at once.
	 */
	void stopRealtimeTrackOverlayIfNecessary(int mode)
	{
		if (_rtto != null)
		{
			if (mode == TrackManager.TRACK_REC_MODE)
			{
				// make sure autofollow is not on.
				boolean autoFollowOn = TrackManager.getFollowLocationOn();
				if (autoFollowOn)
					return;
			}
			else 
			if (mode == TrackManager.FOLLOW_LOCATION_MODE)
			{
				// Make sure recording is not on.
				boolean recordingOn = TrackManager.getRecordingOn();
				if (recordingOn)
					return;
			}
			pauseOrStopRealtimeTrackOverlay();
		}
	}

	/**
	 * Starts auto-follow on the map for _currMap. It can first move the map to the last known fix.
	 * It turns off map interaction, keeps the screen on when allowed, and attaches the realtime
	 * overlay. With GPS off it only shows an info dialog.
	 */
	public void startAutoFollow(boolean initWithLastLocation)
	{
		ActivityWithBuiltInDialogs activity  = 
			(ActivityWithBuiltInDialogs)getContext();
		boolean gpsEnabled = GetCurrentLocation.isGpsEnabled(activity);				
		if (!gpsEnabled)
		{
			String title = "GPS Disabled";
			String mesg = "GPS is disabled. Please enable GPS for AutoFollow.";
			activity.prepareInfoDialog(title, mesg, null);
			activity.showDialog(1);			
		}
		else
		{	
			TrackingController ctrl = getTrackingController();

			String mapKey = (String)_currMap.first;
			String viewName = (String)_currMap.second;

			MapViewLayout mlv = getContainerMapView(mapKey);

			if (initWithLastLocation)
			{
				Location lastLoc = TrackManager.getLastKnownLocation();
				if (lastLoc != null)
				{					
					mlv.updateLocationForAutoFollow(lastLoc);
				}
			}

			mlv._mapView.setInteractingWithMap(false);
			keepScreenOn(true);

			ctrl.startAutoFollow(mapKey, viewName, mlv);				
			setupRealtimeTrackOverlay();
		}
	}
	/**
	 * Reverses startAutoFollow: it clears the speed readout and location marker, stops interaction
	 * and lets the screen sleep. A rating event is recorded only for a session that TrackManager
	 * marks successful.
	 */
	public void stopAutoFollow()
	{
		boolean wassucc = TrackManager.getAutoFollowSuccessful();

		TrackingController ctrl = getTrackingController();
		ctrl.stopAutoFollow();

		stopRealtimeTrackOverlayIfNecessary(TrackManager.FOLLOW_LOCATION_MODE);

		String mapKey = (String)_currMap.first;

		MapViewLayout mlv = getContainerMapView(mapKey);
		mlv.setSpeedFeedbackView(Double.NaN, Double.NaN, false);
		mlv.clearMyLocationAction();
		MapView mapView = mlv._mapView;
		mapView.setInteractingWithMap(false);
		keepScreenOn(false);

		if (wassucc)
			_activity.significantEventForRating(FeatureFlag.AUTO_FOLLOW);
	}




	/**
	 * Worker callback. The first analysed entry becomes the accumulator and each later one is
	 * merged into that same object, so with three tracks the summary is entry1 after merging
	 * entry2 and entry3. The input vector is emptied and the UI work is posted.
	 */
	public void allTracksAnalyzed(Vector userSegV, boolean err, String errStr)
	{
		TrackAnalysisEntry summary = null;
		TrackAnalysisEntry tentry;

		if (!err)
		{
			Enumeration iter = userSegV.elements();
			while (iter.hasMoreElements())
			{
				Pair pair = (Pair)iter.nextElement();
				tentry = (TrackAnalysisEntry)pair.second;
				if (summary == null)
					summary = tentry;
				else        		
					summary.merge(tentry);
			}

		}

		if (userSegV != null)
			userSegV.removeAllElements();

		_cta = null;
		PostAnalysisProcessor pap = new PostAnalysisProcessor(summary, err, errStr);
		_createSummaryMode = false;
		Activity currActivity = (Activity)getContext();
		currActivity.runOnUiThread(pap);

	}

	/**
	 * Dismisses progress dialog 0, then shows the error or, when a summary exists, builds the
	 * stats screen and pushes it. A null summary with no error changes nothing on screen.
	 */
	private class PostAnalysisProcessor implements Runnable
	{
		TrackAnalysisEntry _summary;
		boolean _errFlag;
		String _errStr;
		PostAnalysisProcessor(TrackAnalysisEntry summary, boolean err, String errStr)
		{
			_summary = summary;
			_errFlag = err;
			_errStr = errStr;
		}
		public void run()
		{
			TrackNavigatorActivity activity = 
				(TrackNavigatorActivity)getContext();
			try {
				activity.dismissDialog(0);
			}
			catch (Exception ex){}

			if (_errFlag)
			{
				activity.prepareInfoDialog("Error", _errStr, null);
				activity.showDialog(1);
			}
			else
			{
				if (_summary != null)
				{
					View lv = getStatsView(_summary);

					Integer integ = (Integer)lv.getTag();
					if (integ != null)
					{
						int index = integ.intValue();
						pushCurrentView(index);
					}
				}

			}
		}


	}


	/**
	 * Collects either the track being recorded (currentTrackOnly) or the checked rows into one
	 * CancellableTrackAnalysisBasic. With neither it asks the user to select tracks. The progress
	 * text gets a longer-wait note when any entry's run analysis is incomplete or a full
	 * reanalysis is forced.
	 */
	public void showAnalysis(
			boolean showSummary,
			boolean forceAnalysisFromScratch,
			boolean currentTrackOnly)
	{

		_cta = null;
		Context context = getContext();

		String mapKey = getCurrMapKey();
		if (mapKey == null)
		{
			String viewName = ANY_QUAD_VIEW_NAME;
			String mesg = "Stats/Summary disabled - please download map of: "
				+ viewName;
			String title = "Map not found";
			TrackNavigatorActivity activity = (TrackNavigatorActivity)context;
			activity.prepareInfoDialog(title, mesg, null);
			activity.showDialog(1);
			return;
		}

		_createSummaryMode = showSummary;
		boolean incompleteAnalyzedRunExists = false;


		// Now add the tracks selected for analysis.
		if (currentTrackOnly)
		{
			TrackStore.TrackEntry trackEntry = TrackManager.getTrackEntryInProgress();
			if (trackEntry != null)
			{
				// Only a warning: analysis still goes ahead when there is no satellite lock.
				boolean lockedToSats = TrackManager.getLockedToSats();
				if (!lockedToSats)
				{
					String mesg = "App not locked to satellites. Stats may be missing/incomplete.";
					Toast.makeText(getContext(), mesg, Toast.LENGTH_LONG).show();
				}

				// Note whether any track still needs a complete analysis.
				if (!incompleteAnalyzedRunExists)
					if (!trackEntry.isRunAnalysisComplete())
						incompleteAnalyzedRunExists = true;

				if (_cta == null)
					_cta = new CancellableTrackAnalysisBasic(this, mapKey);

				_cta.addTrackEntry(trackEntry);				
			}
		}
		else
		{
			int numTracks = _trackNameAdapter.getCount();		
			int numHeaders = _trackNameView.getHeaderViewsCount();

			for (int ii=0; ii<numTracks; ii++)
			{
				boolean selected =_trackNameView.isItemChecked(ii + numHeaders);
				if (selected)
				{
					Object obj =_trackNameAdapter.getItem(ii);
					if (obj != null)
					{
						TrackEntryHolder ele = (TrackEntryHolder)obj;
						TrackStore.TrackEntry trackEntry = ele.getTrackEntry();

						// Note whether any track still needs a complete analysis.
						if (!incompleteAnalyzedRunExists)
							if (!trackEntry.isRunAnalysisComplete())
								incompleteAnalyzedRunExists = true;

						if (_cta == null)
							_cta = new CancellableTrackAnalysisBasic(this, mapKey);

						_cta.addTrackEntry(trackEntry);				
					}
				}
			}
		}

		if (_cta != null)
		{
			if (forceAnalysisFromScratch)
			{
				_cta.setForceAnalysisFromScratch(true);
			}

			String msg = "Analyzing selected tracks.....";
			if (incompleteAnalyzedRunExists || forceAnalysisFromScratch)
				msg += "May take a few minutes to analyze";

			TrackNavigatorActivity activity = (TrackNavigatorActivity)context;
			activity.prepareCancellableDialog("Track Analysis", msg, _cta);
			activity.showDialog(0);
			Thread thr = new Thread(_cta);
			thr.start();
		}
		else
		{
			String title = "Select Tracks";
			String msg = "Please select track for analysis.";
			TrackNavigatorActivity activity = (TrackNavigatorActivity)getContext();
			activity.prepareInfoDialog(title, msg, null);
			activity.showDialog(1);
		}
	}


	/**
	 * The stats builder and its view are created and added as a child once. Each later call only
	 * replaces the summary and rebuilds the contents, so the child index stays the same.
	 */
	View getStatsView(TrackAnalysisEntry summary)
	{
		if (_statsViewBuilder == null)
		{
			Context context = getContext();
			_statsViewBuilder = new StatsViewBuilder(context);


			_statsView = _statsViewBuilder.getView();
			addNewView(_statsView, new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}

		_statsViewBuilder.setStatsSummary(summary);
		_statsViewBuilder.buildView();
		return _statsViewBuilder.getView();
	}

	/**
	 * Applies the Select All state to every adapter row, shifted past the header, so individual
	 * checks are overwritten in both directions.
	 */
	public void selectAllAction()
	{
		boolean selected = _selectAll.isChecked();

		Context context = getContext();
		int numTracks = _trackNameAdapter.getCount();		
		int numHeaders = _trackNameView.getHeaderViewsCount();

		for (int ii=0; ii<numTracks; ii++)
		{
			_trackNameView.setItemChecked(ii + numHeaders, selected);
		}

	}

	/**
	 * Export sources in priority order: a single waypoint when poi is given, else the given
	 * exportables, else the checked list rows. When the exporter util asks for it, the arguments
	 * are saved so the same export can be replayed after the user fixes settings on the options
	 * screen.
	 */
	public void exportAction(boolean forceRexport, Vector exportableV, Poi poi, int reasonForPrompt)
	{
		_savedExportActionArgs = null;

		String mkey = getCurrMapKey();

		if (mkey == null)
		{
			String viewName = ANY_QUAD_VIEW_NAME;
			String mesg = "You do not have the map for: " + viewName
			+ ". "
			+ "Please download the map for " + viewName 
			+ " to export your tracks.";
			String title = "Map not found";
			Context context = getContext();
			TrackNavigatorActivity activity = (TrackNavigatorActivity)context;
			activity.prepareInfoDialog(title, mesg, null);
			activity.showDialog(1);
		}
		else
		{
			TrackNavigatorActivity activity = (TrackNavigatorActivity)getContext();
			_cteutil = new CancellableTrackExporterUtil(activity, _pushOptionsView);
			int i = 0;

			CancellableTrackExporter cte = null;

			Context context = getContext();
			String mapKey = "";
			String viewName = "";

			if (poi != null)
			{
				if (i == 0)
					cte = new CancellableTrackExporter(null, mapKey, viewName, context);
				cte.addWayPoint(poi);
			}
			else
			{
				if (exportableV != null)
				{
					Enumeration iter = exportableV.elements();
					while (iter.hasMoreElements())
					{
						Exportable itemToExport = (Exportable)iter.nextElement();
						if (cte == null)
							cte = new CancellableTrackExporter(null, mapKey, viewName, context);
						cte.addTrackEntry(itemToExport);				
					}
				}
				else
				{
					int numHeaders = _trackNameView.getHeaderViewsCount();
					int numTracks = _trackNameAdapter.getCount();					
					for (int ii=0; ii<numTracks; ii++)
					{
						if (_trackNameView.isItemChecked(ii + numHeaders))
						{
							Object obj =_trackNameAdapter.getItem(ii);
							if (obj != null)
							{
								TrackEntryHolder ele = (TrackEntryHolder)obj;
								TrackStore.TrackEntry trackEntry = ele.getTrackEntry();
								if (cte == null)
									cte = new CancellableTrackExporter(null, mapKey, viewName, context);
								cte.addTrackEntry(trackEntry);	
							}
						}
					}
				}
			}

			if (_cteutil.shouldSaveExportActionArgs(cte))
			{				
				_savedExportActionArgs = new Vector();
				_savedExportActionArgs.addElement(new Boolean(forceRexport));
				_savedExportActionArgs.addElement(exportableV);
				_savedExportActionArgs.addElement(poi);
				_savedExportActionArgs.addElement(new Integer(reasonForPrompt));				
			}
			else
				_savedExportActionArgs = null;

			_cteutil.exportSelectedTracksAction(cte, forceRexport, reasonForPrompt);
		}
	}

	/**
	 * Listener given to CancellableTrackExporterUtil. Its dialog button dismisses info dialog 1
	 * and opens options, and the finished-export notice is passed to handleExportOperationDone.
	 */
	class CallBackToPushOptionsView implements CancellableTrackExporterUtil.CancellableTrackExporterUtilListener 
	{    	
		public void onClick(DialogInterface dialog, int whichButton)
		{			
			TrackNavigatorActivity context = 
				(TrackNavigatorActivity)getContext();

			try {
				context.dismissDialog(1);
			}
			catch (Exception ex){}

			optionsAction();
		}

		public void exportOperationDone(int reasonExportWasDone)
		{
			handleExportOperationDone(reasonExportWasDone);
		}
	}

	/**
	 * Replays exportAction with the saved arguments, read in the order exportAction stored them.
	 * exportAction itself resets the saved vector at its start.
	 */
	private void retryExportActionIfNecessary()
	{
		if (_savedExportActionArgs != null)
		{
			Boolean boolObj = (Boolean)_savedExportActionArgs.elementAt(0);

			boolean forceRexport = boolObj.booleanValue();

			Vector exportableV = (Vector)_savedExportActionArgs.elementAt(1);	
			Poi poi = (Poi)_savedExportActionArgs.elementAt(2);	
			Integer integ = (Integer)_savedExportActionArgs.elementAt(3);
			int reasonForPrompt = integ.intValue();
			exportAction(forceRexport, exportableV, poi, reasonForPrompt);			
		}
	}

	/**
	 * Reason 2 comes from saving a new waypoint. For that reason the map is shown with the default
	 * POI file loaded in view mode 1. The saved export arguments are always dropped.
	 */
	private void handleExportOperationDone(int reasonExportWasDone)
	{
		if (reasonExportWasDone == 2)
		{
			showMapView();
			PoiDb poiDb = PoiDb.getInstance();
			String fileUrl = poiDb.getDefaultPoiFileUrl();
			viewWayPointsAction(fileUrl, 1);
		}

		_savedExportActionArgs = null;
	}

	/**
	 * Builds the options screen once with the save and cancel listeners attached. Each later call
	 * rebuilds its contents from current settings.
	 */
	View getOptionsView()
	{
		if (_optBuilder == null)
		{
			Context context = getContext();
			_optBuilder = new OptionsViewBuilder(context);
			_optBuilder.setSaveClickListener(_continueAfterOptionsSave);
			_optBuilder.setCancelClickListener(_continueAfterOptionsCancel);
			_optionsView = _optBuilder.getView();
			addNewView(_optionsView, new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}

		_optBuilder.buildView();
		return _optionsView;
	}

	/**
	 * Flips the track list between multiple-choice and no-choice mode, and only while it is the
	 * current screen in TRACK_MODE.
	 */
	private void testToggleMode()
	{
		int currViewType = getCurrentViewType();

		if (currViewType == TRACK_NAMES_VIEW_TYPE)
		{
			int currMode = _trackNameView.getChoiceMode();
			if (currMode == ListView.CHOICE_MODE_MULTIPLE)
				_trackNameView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			else
				_trackNameView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}
	}


	public void optionsAction()
	{
		View lv = getOptionsView();

		Integer integ = (Integer)lv.getTag();
		if (integ != null)
		{
			int index = integ.intValue();
			pushCurrentView(index);
		}
	}

	/**
	 * Creates the test harness on the map view once, then runs it.
	 */
	private void run_tests()
	{
		if (_testharness == null)
		{
			MapViewLayout mlv = getContainerMapView(getCurrMapKey());
			_testharness = new TestMarkerGroup(mlv._mapView);

		}
		_testharness.myrun();
	}

	public void replayAction()
	{
		View lv = getDaynameView(false);

		Integer integ = (Integer)lv.getTag();
		if (integ != null)
		{
			int index = integ.intValue();
			pushCurrentView(index);
		}

	}

	/**
	 * Depends on the screen: on the map it toggles map debug and shows the map state; anywhere
	 * else it opens TestActivity.
	 */
	public void addTracksAction()
	{
		if (getCurrentViewType() == MAP_VIEW_TYPE)
		{
			toggleDebugAction();
		}
		else
			showTestActivityAction();

	}

	public void followRouteAction()
	{
		startRouteAssistAction(false);	
	}

	public void stopRouteAssistanceAction()
	{
		stopRouteAssistance();
	}

	/**
	 * Refuses and explains when route assistance is already running. Both route following and
	 * goto-waypoint check this first.
	 */
	private boolean canDoRouteAssistance()
	{
		boolean z = true;

		if (RouteAssistanceService.getRouteAssistanceOn())
		{
			String title = "Already on.";
			String msg = "Route assistance is already running. " +
			"Please switch route assistance off and retry.";
			_activity.prepareInfoDialog(title, msg, null);
			_activity.showDialog(1);
			z = false;
		}

		return z;
	}


	/**
	 * Clears any debug track entry, makes sure the map view exists, then asks MapExpiredHelper to
	 * check the map. The operation goes on in mapExpiryCheckResults only when that check allows
	 * it.
	 */
	private void startRouteAssistAction(boolean debugMode)
	{
		boolean cando = canDoRouteAssistance();
		if (cando)
		{
			String mapKey = getCurrMapKey();

			_debugTrackEntry = null; // clear off track entry selected.


			MapViewLayout mapViewLayout = getContainerMapView(mapKey);

			Integer integ = new Integer(ROUTE_ASSISTANCE_OPER_ID);
			Boolean boolobj = new Boolean(debugMode);

			Pair pair = new Pair(integ, boolobj);

			MapViewParams params = getMapViewParams();

			MapExpiredHelper mex = new MapExpiredHelper(_activity, pair, this);			
			mex.execute();
		}
	}

	/**
	 * Needs exactly one checked route. Two or more show a dialog, and none does nothing. In debug
	 * mode the chosen entry is also kept for startRouteAssistance.
	 */
	private void startRouteAssistActionBody(boolean debugMode)
	{		
		// get the highlighted routes.
		int numTracks = _trackNameAdapter.getCount();		
		int numHeaders = _trackNameView.getHeaderViewsCount();

		TrackStore.TrackEntry trackEntry = null;
		boolean flagMultiSelected = false;

		for (int ii=0; ii<numTracks; ii++)
		{
			boolean selected =_trackNameView.isItemChecked(ii + numHeaders);
			if (selected)
			{
				Object obj =_trackNameAdapter.getItem(ii);
				if (obj != null)
				{
					TrackEntryHolder ele = (TrackEntryHolder)obj;
					if (trackEntry != null)
					{
						flagMultiSelected = true;
						break;
					}
					trackEntry = ele.getTrackEntry();
				}
			}
		}


		if (flagMultiSelected)
		{
			String title = "Multiple items selected";
			String msg = "Please select specific route for assisted follow.";
			_activity.prepareInfoDialog(title, msg, null);
			_activity.showDialog(1);
		}
		else
		{
			if (trackEntry != null)
			{                	
				if (debugMode)
				{
					_debugTrackEntry = trackEntry;
				}				
				startRouteAssistActionBodyForTrackEntry(trackEntry);
			}
		}

	}
	/**
	 * A track still being recorded cannot be followed. Otherwise the route is augmented on a
	 * worker thread behind cancellable dialog 0, with the result arriving in augmentedRouteLoaded.
	 */
	private void startRouteAssistActionBodyForTrackEntry(TrackStore.TrackEntry trackEntry)
	{
		boolean isTrackBeingRecorded = 
			trackEntry.isTrackEntryInProgress();

		if (isTrackBeingRecorded)
		{
			String title = "In Progress Track Selected";
			String msg = "You've selected a track that is currently being recorded. " +
			"You cannot follow this track.";
			_activity.prepareInfoDialog(title, msg, null);
			_activity.showDialog(1);
		}
		else
		{
			Context context = getContext();
			_raft = new RouteAssistForTrackEntry(trackEntry, this);
			TrackNavigatorActivity activity = (TrackNavigatorActivity)context;
			activity.prepareCancellableDialog(
					"Loading",
					"Preparing for assisted follow .....",
					_raft);
			activity.showDialog(0);
			Thread thr = new Thread(_raft);
			thr.start();

		}

	}


	/**
	 * Decodes the Pair built by startRouteAssistAction or gotoWayPoint. Nothing happens when the
	 * operation is not allowed or the user object is missing.
	 */
	public void mapExpiryCheckResults(boolean mapHasExpired, boolean okayToDoOperation, Object userObj)
	{
		if (okayToDoOperation && (userObj != null))
		{
			Pair pair = (Pair)userObj;
			Integer integ = (Integer)pair.first;

			switch (integ.intValue())
			{
			case ROUTE_ASSISTANCE_OPER_ID:
			{
				Boolean boolobj = (Boolean)pair.second;
				boolean debugMode = boolobj.booleanValue();
				startRouteAssistActionBody(debugMode);
				break;
			}
			case GOTO_WAYPOINT_OPER_ID:
			{
				Poi poi = (Poi)pair.second;
				gotoWayPointBody(poi);
				break;
			}
			default:
				break;
			}
		}
	}


	public void debugRotation()
	{		
	}


	/**
	 * Worker callback: it clears _raft so a later pause does not cancel a finished job, then moves
	 * the rest to the UI thread.
	 */
	public void augmentedRouteLoaded(final boolean err, final String errStr, final RouteAugmentedWithAssistance augmentedRoute)
	{
		_raft = null;

		ActivityWithBuiltInDialogs activity = 
			(ActivityWithBuiltInDialogs)getContext();

		activity.runOnUiThread(
				new Runnable() {
					public void run()
					{
						PostAugmentedRoutLoad(err, errStr, augmentedRoute);
					}
				}
		);
	}

	/**
	 * On success it stops auto-follow, centres the map on the route's start, pushes the map screen
	 * and starts assistance with any debug entry. The debug entry is cleared in every case, error
	 * or not.
	 */
	private void PostAugmentedRoutLoad(boolean err, String errStr, RouteAugmentedWithAssistance augmentedRoute)
	{
		TrackNavigatorActivity activity = 
			(TrackNavigatorActivity)getContext();
		try {
			activity.dismissDialog(0);
		}

		catch (Exception exc)
		{
		}

		if (err)
		{
			activity.prepareInfoDialog("Error", errStr, null);
			activity.showDialog(1);
		}
		else
		{
			// Route assistance is going to be shown; stop auto-follow first.
			if (TrackManager.getFollowLocationOn())
				stopAutoFollow();

			String mapKey = (String)_currMap.first;
			MapViewLayout mlv = getContainerMapView(mapKey);
			CanvasPoint cp = augmentedRoute.getStartNode();
			int utZoom = augmentedRoute.getZoom();

			if (cp != null)
				mlv.moveMapTo(cp, utZoom);

			Integer integ = (Integer)mlv.getTag();
			if (integ != null)
			{
				int index = integ.intValue();
				pushCurrentView(index);
				startRouteAssistance(augmentedRoute, _debugTrackEntry, false);
			}
		}

		_debugTrackEntry = null;
	}

	public void allTestTracksGenerated(boolean err, String mesg)
	{	
	}

	/**
	 * Called on activity pause. Each pending worker or helper is cancelled or paused, and its
	 * reference cleared. The toast names only the last cancelled job checked, because each match
	 * overwrites mesg; with both a track load and an analysis pending it reads " Track analysis
	 * cancelled due to activity pause by system.".
	 */
	public void cancelBackgroundThreads()
	{
		if (_containerMapView != null)
		{
			_containerMapView.OnActivityPause();
		}

		TrackNavigatorActivity activity = (TrackNavigatorActivity)getContext();

		String mesg = "";
		boolean somethingCancelled = false;

		if (_cut != null)
		{
			_cut.cancel();
			_cut = null;
			somethingCancelled = true;
			mesg = " Track view ";
		}
		if (_cta != null)
		{
			_cta.cancel();
			_cta = null;
			somethingCancelled = true;
			mesg = " Track analysis ";
		}
		if (_oper != null)
		{
			_oper.cancel();
			_oper = null;
			somethingCancelled = true;
			mesg = " WayPoint Save/Edit ";
		}

		if (_locationGetter != null)
		{
			_locationGetter.cancel();
			_locationGetter = null;
			somethingCancelled = true;
			mesg = " WayPoint Creation ";

		}

		if (_cteutil != null)
		{
			_cteutil.OnActivityPause();
			_cteutil = null;
		}

		if (_controller != null)
		{
			_controller.OnActivityPause();
			_controller = null;
		}

		if (_routeAssistController != null)
		{
			_routeAssistController.OnActivityPause();
			_routeAssistController = null;
			removeUIElementsForAisstance();
		}

		if (_snqu != null)
		{
			_snqu.OnActivityPause();
			_snqu = null;
		}

		if (_mapdutil != null)
		{
			_mapdutil.OnActivityPause();
			_mapdutil = null;
		}
		if (_rdboutil != null)
		{
			_rdboutil.OnActivityPause();
			_rdboutil = null;
		}
		if (_ifu != null)
		{
			_ifu.OnActivityPause();
			_ifu = null;
		}

		if (_raft != null)
		{
			_raft.cancel();
			_raft = null;
		}

		if (_ersu != null)
		{
			_ersu.cancel();
			_ersu = null;
		}				
		pauseOrStopRealtimeTrackOverlay();

		try {
			activity.dismissDialog(0);
		}
		catch (Exception exc)
		{
		}

		if (NmeaInstrumentsService.getNmeaInstrumentsOn())
		{
			AisHelper aisHelper = getAisHelper();
			aisHelper.OnActivityPause();
		}

		if (somethingCancelled)
		{
			mesg = mesg + "cancelled due to activity pause by system.";

			// Tell the user.			
			Toast.makeText(activity, mesg, Toast.LENGTH_LONG).show();
		}

		keepScreenOn(false);
	}

	/**
	 * Resume order: a pending periodic notification dialog outranks the rating alert. Exporter and
	 * map-download helpers are recreated and kept only if they report resumed work. Auto-follow,
	 * assistance and overlays restart from the service flags. The map download prompt runs only if
	 * no notification, rating alert or legacy data copy took the screen.
	 */
	public void OnActivityResume()
	{
		boolean periodicNotifDialogShown = OnActivityResumeHandlePeriodicNotifs();
		boolean ratingAlertShown = false;

		TrackNavigatorActivity activity = (TrackNavigatorActivity)getContext();

		// The periodic notification dialog takes precedence over the rating alert.
		Appirater apiRater = activity.getAppirater();
		if ((apiRater != null) && (!periodicNotifDialogShown))
			ratingAlertShown = apiRater.appEnteredForeground(true);

		if (_containerMapView != null)
		{
			_containerMapView.OnActivityResume();
		}

		if (NmeaInstrumentsService.getNmeaInstrumentsOn())
		{
			AisHelper aisHelper = getAisHelper();
			aisHelper.OnActivityResume();
		}

		_cteutil = new CancellableTrackExporterUtil(activity, _pushOptionsView);
		boolean resumed = _cteutil.OnActivityResume();
		if (!resumed)
			_cteutil = null;

		_mapdutil = new MapDownloadUtil(activity, this);
		if (!_mapdutil.OnActivityResume())
			_mapdutil = null;

		boolean autoFollowOn = false;

		if ((_currMap != null) && TrackManager.getFollowLocationOn())
		{
			startAutoFollow(true);
			autoFollowOn = true;
		}
		boolean assistanceOn = false;
		if ((_currMap != null) && RouteAssistanceService.getRouteAssistanceOn())
		{
			RouteAugmentedWithAssistance augmentedRoute = 
				RouteAssistanceService.getAugmentedRoute();
			startRouteAssistance(augmentedRoute, null, true);
			assistanceOn = true;
		}
		if ((_currMap != null) && (_seol != null))
		{
			String mapKey = (String)_currMap.first;
			setupStationLayer(mapKey, true);
		}


		showLatLonLayerIfNecessary();		

		// always turn keep on on resume if autofollow/assistance on.
		if (autoFollowOn || assistanceOn)
			keepScreenOn(true);

		setupRealtimeTrackOverlayIfNecessary();

		setupStationOverlay();        

		boolean dolegacyDataCopy = CopyOldDataHelper.attemptLegacyDataCopyOnce(activity);

		boolean canPromptToDownloadMaps;

		canPromptToDownloadMaps = true;

		if (ratingAlertShown)
			canPromptToDownloadMaps = false;

		if (dolegacyDataCopy)
			canPromptToDownloadMaps = false;

		if (periodicNotifDialogShown)
			canPromptToDownloadMaps = false;

		if (canPromptToDownloadMaps)
			// attempt prompt to download if necessary.
			promptToDownloadIfNecessary();
	}

	/**
	 * Forwards the activity stop to the map view, if one was built.
	 */
	public void OnActivityStop()
	{		
		if (_containerMapView != null)
		{
			MapView mapView = _containerMapView._mapView;
            if (mapView != null)
            	mapView.onStop();
		}
	}

	/**
	 * Forwards the activity destroy to the map view, if one was built.
	 */
	public void OnActivityDestroy()
	{
		if (_containerMapView != null)
		{
			MapView mapView = _containerMapView._mapView;
            if (mapView != null)
            	mapView.onDestroy();
		}
	}

	/**
	 * Forwards create to an existing map view with a null bundle, then checks the given bundle for
	 * a periodic notification "mode".
	 */
	public void OnActivityCreate(Bundle savedInstanceState)
	{
		if (_containerMapView != null)
		{
			MapView mapView = _containerMapView._mapView;
            if (mapView != null)
            	mapView.onCreate(null);		
		}
		OnActivityCreateHandlePeriodicNotifs(savedInstanceState);
	}

	/**
	 * Shows the lat/lon layer when the preference is on or in farm-test builds. It never hides the
	 * layer here.
	 */
	private void showLatLonLayerIfNecessary()
	{
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		boolean displayLatLong = prefs.getShowLatLon() || FileUtil.AWS_FARM_TEST;
		if (displayLatLong)
			enableLatLonLayer(displayLatLong);
	}

	/**
	 * Storage worker callback, moved to the UI thread. Op type 1 is map deletion, 2 is day
	 * deletion, and other types are ignored.
	 */
	public void operationDone(final int opType, final boolean succ, final String mesg)
	{
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				switch (opType)
				{
				case 1:
					PostDeleteAllTracksForMapsBody(opType, succ, mesg);
					break;
				case 2:
					PostDeleteAllTracksForDaysBody(opType, succ, mesg);
					break;
				default:
					break;
				}     
			}
		});  
	}


	/**
	 * The adapter is reinitialised with the given collection on every call, while the container,
	 * list and click handler are built once. Long-click actions are attached or detached per call,
	 * so the same list can be read-only or editable.
	 */
	public View getPoiListView(PoiCollection poiCollection, boolean allowLongClicks)
	{
		Context context = getContext();
		if (_poiAdapter == null)
		{
			_poiAdapter = new PoiAdapter(context);
		}

		_poiAdapter.init(poiCollection);

		if (_poiContainerView == null)
		{
			LayoutInflater inflater = getInflater();

			_poiContainerView = (FrameLayout) inflater.inflate(
					R.layout.list_view_empty_in_frame,
					null);

			_poiListView = (ListView) _poiContainerView.findViewById(R.id.list);
			TextView emptyView = (TextView) _poiContainerView.findViewById(R.id.empty);
			emptyView.setText("**Empty**");
			_poiListView.setEmptyView(emptyView);

			_poiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View view, int position, long id)
				{
					PoiClicked((ListView)parent, view, position, id);
				}
			});


			addNewView(_poiContainerView, new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		}

		if (allowLongClicks)
			_poiListView.setOnItemLongClickListener(_poiLongClickListener);
		else
			_poiListView.setOnItemLongClickListener(null);

		_poiListView.setAdapter(_poiAdapter);

		return _poiContainerView;
	}



	/**
	 * Remembers the row and opens action dialog 7. Returning true consumes the long press so no
	 * normal click follows.
	 */
	private boolean PoiLongClick(AdapterView parent, View view, int position, long id)
	{
		_longClickedPoiIndex = position;

		_activity.prepareActionsListDialog(_poiLongClickActions, "Select Action", _poiActionListResponder);
		_activity.showDialog(7);

		return true;
	}
	private void PoiActionListResponse(int poiIndex, int actionIndex)
	{
		switch (actionIndex)
		{
		case 0:
			viewPoiActionFlatList(poiIndex);
			break;
		case 1:
			editPoiAction(poiIndex);
			break;
		case 2:
			deletePoiAction(poiIndex);
			break;
		case 3:
			exportWayPointAction(poiIndex);
			break;
		case 4:
			gotoWayPointAction(poiIndex);
			break;
		default:
			break;
		}
	}

	private void gotoWayPointAction(int position)
	{
		if (_poiAdapter != null)
		{
			Poi poi = (Poi)_poiAdapter.getItem(position);               
			if (poi != null)                                    
				gotoWayPoint(poi);
		}
	}

	private void exportWayPointAction(int position)
	{
		if (_poiAdapter != null)
		{
			Poi poi = (Poi)_poiAdapter.getItem(position);                        
			exportAction(false, null, poi, -1);		
		}
	}

	/**
	 * Removes the marker from the map overlay by position, then deletes from the database with
	 * operator 5. NaN coordinates are passed because deletion works by collection and index; the
	 * name is used only in the progress title.
	 */
	private void deletePoiAction(int position)
	{
		if (_poiAdapter != null)
		{			
			MapViewLayout mlv = getContainerMapView(getCurrMapKey());
			PoiIteratorOverlayViewController poiIter = mlv.getFlatPoiListIterController();
			if (poiIter != null)
				poiIter.removePoiFromMap(position);

			Poi poi = (Poi)_poiAdapter.getItem(position);
			String poiName = poi.getName();
			PoiCollection poiCollection = _poiAdapter.getPoiCollection();

			performPoiDbOper(Float.NaN, Float.NaN, Float.NaN, 
					poiName, 5,
					poiCollection, position);

		}
	}

	/**
	 * Selects the waypoint in the map's flat POI iterator and switches to the map.
	 */
	private void viewPoiAction(Poi poi, int position)
	{        
		MapViewLayout mlv = getContainerMapView(getCurrMapKey());
		PoiIteratorOverlayViewController poiIter = mlv.getFlatPoiListIterController();
		poiIter.setSelectedPoi(poi, position);

		showMapView();        
	}
	private void viewPoiActionFlatList(int position)
	{
		if (_poiAdapter != null)
		{
			Poi poi = (Poi)_poiAdapter.getItem(position);                        
			viewPoiAction(poi, position);		
		}
	}
	/**
	 * Opens POI dialog 6 with the waypoint's coordinates filled in and an empty name. Save goes to
	 * _editSelectedPoi, which renames at _longClickedPoiIndex.
	 */
	public void editPoiAction(int position)
	{
		if (_poiAdapter != null)
		{
			Poi poi = (Poi)_poiAdapter.getItem(position);                        
			float latitude = poi.getLatitude();
			float longitude = poi.getLongitude();
			float altitude = poi.getAltitude();
			_activity.preparePoiInfoDialog(
					"Please edit WayPoint name and click Save.",
					"", latitude, longitude, altitude, "Save", "Cancel",
					_editSelectedPoi);
			_activity.showDialog(6);
		}
	}

	public void PoiClicked(ListView parent, View view, int position, long id)
	{
		viewPoiActionFlatList(position);
	}

	/**
	 * The waypoint load helper is created once, tied to the map view, and reused for every file.
	 */
	public void viewWayPointsAction(String poiFileUrl, int waypointViewMode)
	{
		if (_wplh == null)
		{
			MapViewLayout mlv = getContainerMapView(getCurrMapKey());
			_wplh = new WayPointLoadHelper(this, mlv);
		}
		_wplh.viewWayPointAction(poiFileUrl, waypointViewMode);
	}

	void showFlatPoiListView(PoiCollection poiCollection)
	{
		View lview = getPoiListView(poiCollection, true);
		Integer integ = (Integer)lview.getTag();
		if (integ != null)
		{
			int index = integ.intValue();
			pushCurrentView(index);
		}
	}

	public void searchPoisAction()
	{
		searchChartsAction();
	}
	/**
	 * Gives the map view first use of the back key, but only while the map is the displayed
	 * screen.
	 */
	public boolean handleEscapeInMapView()
	{
		boolean consumed;

		consumed = false;

		if (getCurrentViewType() == MAP_VIEW_TYPE)
		{
			consumed = _containerMapView.handleEscape();
			if (consumed)
				return consumed;
		}

		return consumed;
	}


	public void createWayPointAction()
	{
		ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
		activity.prepareChoicesDialog(
				ActivityWithBuiltInDialogs.WAY_POINT_CHOICES,
				"Select how you want to create Way Point",
				_choiceSelectedListener,
				null,0);
		activity.showDialog(5);
	}

	/**
	 * Dismisses choice dialog 5, then starts the chosen creation path. Indexes other than 0 to 2
	 * do nothing.
	 */
	private void CreateWayPoint(int howChoice)
	{		
		ActivityWithBuiltInDialogs context = (ActivityWithBuiltInDialogs)getContext();

		try {
			context.dismissDialog(5);
		}
		catch (Exception exc)
		{
		}


		if (howChoice == 0)
		{
			// GPS
			wayPointFromGps();
		}
		else
		if (howChoice == 1)
		{
			//Map
			wayPointFromMap();
		}
		else
		if (howChoice == 2)
		{
			// Manual Entry
			wayPointFromManuallyEnteredLatLongs();
		}

	}


	/**
	 * Dialog 6 opens with empty coordinate fields. On Save, _finishedEnteringLatLong adds the
	 * waypoint with operator 2.
	 */
	private void wayPointFromManuallyEnteredLatLongs()
	{
		_activity.preparePoiInfoDialog(
				"Please enter way point name, " +
				"lat-long coordinates and click on Save.", 
				"",
				"", "", "", "Save", "Cancel", 
				_finishedEnteringLatLong, false);
		_activity.showDialog(6);

	}

	private void wayPointFromMap()
	{        
		String title = "WayPoint under Cross Hairs";
		String message = "This will create way point under the map cursor/cross hairs at the center of the map.";
		ActivityWithBuiltInDialogs activity = 
			(ActivityWithBuiltInDialogs)getContext();
		activity.prepareCustomAskDialog(title, message,
				"Continue", "Cancel",
				_createWayPointAtMapCenterClick, null);
		activity.showDialog(2);
	}

	/**
	 * Removes ask dialog 2 so it is prepared fresh next time, then takes the map's centre
	 * coordinate, narrowed to float, as the new waypoint's position with an unknown (NaN)
	 * altitude.
	 */
	private void createWayPointAtMapCenter()
	{
		ActivityWithBuiltInDialogs activity = 
			(ActivityWithBuiltInDialogs)getContext();

		try {
			activity.removeManagedDialog(2);
		}
		catch (Exception exc)
		{
		}



		MapViewLayout mlv = getContainerMapView(getCurrMapKey());
		MapView mapView = mlv._mapView;
		LatLng pos = mapView.getCenterCoordinate();
		float longitude = (float)pos.getLongitude();
		float latitude = (float)pos.getLatitude();

		activity.preparePoiInfoDialog(
				"Please enter way point name and click" +
				"on Save.", 
				"",
				latitude, longitude, Float.NaN, "Save", "Cancel", 
				_saveOnPoiSelectedFromMap);
		activity.showDialog(6);

	}

	/**
	 * The name keeps only its first line, for example "Dock\nnote" becomes "Dock". An empty or
	 * null name stops with an info dialog. Operators: 2 adds, 4 renames and 5 deletes an entry in
	 * the given collection. The job runs on its own thread behind cancellable dialog 0.
	 */
	private void performPoiDbOper(float latitude, float longitude, float altitude, String poiName,
			int operator, PoiCollection collectionToEdit, int poiIndexToEdit)
	{

		if (poiName != null)
		{
			// keep only the first line.

			int newLineIndex = poiName.indexOf('\n');
			if (newLineIndex != -1)
				poiName = poiName.substring(0, newLineIndex);
		}

		if ((poiName == null) || (poiName.equals("")))
		{
			String title = "Invalid POI Name";
			String mesg = "Please enter a valid name.";
			_activity.prepareInfoDialog(title, mesg, null);
			_activity.showDialog(1);
		}
		else
		{
			String title = "Saving Waypoint";
			String mesg = "Please wait while waypoint is saved";

			if (operator == 4)
			{
				_oper = new CancellablePoiDbOper(this, 4);
				String fileUrl = collectionToEdit.getKey();
				_oper.setPoiFileUrl(fileUrl);
				_oper.setPoiCollection(collectionToEdit);
				_oper.setPoiEditInfo(poiIndexToEdit, poiName);
			}
			else
				if (operator == 5)
				{
					title = "Deleting " + poiName + " ...";
					mesg = "Please wait while the way point is deleted.";
					_oper = new CancellablePoiDbOper(this, 5);
					String fileUrl = collectionToEdit.getKey();
					_oper.setPoiFileUrl(fileUrl);
					_oper.setPoiCollection(collectionToEdit);
					_oper.setPoiEditInfo(poiIndexToEdit, "");
				}
				else
					if (operator == 2)
					{
						_oper = new CancellablePoiDbOper(this, 2);
						_oper.setPoiToAdd(latitude, longitude, altitude, 0, poiName);
					}

			TrackNavigatorActivity activity = (TrackNavigatorActivity)getContext();
			activity.prepareCancellableDialog(title, mesg, _oper);
			activity.showDialog(0);
			Thread thr = new Thread(_oper);
			thr.start();
		}
	}

	/**
	 * Worker callback. Clearing _oper first means a later pause has nothing left to cancel.
	 */
	public void poiDbOperResult(final int operator, final String poiFileName, final PoiCollection poiCollection,
			final boolean err, final String mesg)
	{
		_oper = null; // nothing to cancel at this point.

		_activity.runOnUiThread(new Runnable() {
			public void run() {        
				PostDbOper(operator, poiFileName, poiCollection, err, mesg);      
			}
		});  
	}

	private void updateUiElementsOnWayPtUpdate()
	{
		if (_poiAdapter != null)
		{
			_poiAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Dismisses progress dialog 0 and picks a title and message by operator and error. On success
	 * it also closes POI dialog 6, refreshes the list, and attaches a dismiss handler that can
	 * start an export for new waypoints. Errors leave dialog 6 state untouched.
	 */
	private void PostDbOper(int operator, String poiFileName,PoiCollection poiCollection,
			boolean err, String mesg)
	{
		try {
			_activity.dismissDialog(0);
		}

		catch (Exception exc)
		{
		}



		String title;
		String msg;

		boolean wayPointAddedSucc = false;
		if (!err)
		{
			if (operator == 5)
			{
				title = "Waypoint deleted.";
				msg = "The waypoint has been deleted successfully.";
			}
			else
			{
				if (operator == 2)
					wayPointAddedSucc = true;				
				title = "Waypoint saved successfully.";
				msg = "The waypoint has been saved successfully.";			
			}
		}
		else
		{
			if (operator == 5)
			{
				title = "Error deleting Waypoint";
				msg = "Error deleting Waypoint: " + mesg;
			}
			else
			{
				title = "Error saving Waypoint";
				msg = "Error saving Waypoint: " + mesg;
			}
		}


		if (!err)
		{
			try {
				_activity.dismissDialog(6);
			}
			catch (Exception exc)
			{
			}

			InfoDialogFromPostDbOper callBackOnDismissClick = 
				new InfoDialogFromPostDbOper(wayPointAddedSucc);

			_activity.prepareInfoDialog(title, msg, callBackOnDismissClick);
			_activity.showDialog(1);
			updateUiElementsOnWayPtUpdate();
		}
		else
		{
			_activity.prepareInfoDialog(title, msg, null);
			_activity.showDialog(1);
		}
	}

	/**
	 * Info dialog button handler. After a successful add, and when no rating alert is shown, it
	 * exports the default waypoint collection with reason 2, which later brings up the map with
	 * those waypoints.
	 */
	private class InfoDialogFromPostDbOper implements DialogInterface.OnClickListener
	{
		private boolean _wayPointAddedSucc;
		public InfoDialogFromPostDbOper(boolean wayPointAddedSucc)
		{
			_wayPointAddedSucc = wayPointAddedSucc;
		}

		public void onClick(DialogInterface dialog, int whichButton)
		{
			try {
				_activity.dismissDialog(1);
			}
			catch (Exception exc)
			{
			}

			if (_wayPointAddedSucc)
			{
				// prepare for export.
				boolean ratingAlertShown;
				ratingAlertShown = _activity.significantEventForRating(FeatureFlag.ADD_NEW_WAYPOINT);
				if (!ratingAlertShown)
				{
					String key = "__default_waypt__";
					String value = "Default Way Points";
					RouteDb routedb = RouteDb.getInstance();
					RouteDb.WayptCollectionEntry entry = 
						routedb.getWayptCollectionEntry(key, value);

					Vector exportableV = new Vector();
					exportableV.addElement(entry);
					exportAction(true, exportableV, null, 2);
				}
				else
				{
					Dbg.println("Skipped export prompt because of ralert.");
				}
			}	
		}
	}
	private void wayPointFromGps()
	{
		_activity.preparePoiInfoDialog(
				"Please click Locate.", 
				"",
				"Auto", "Auto", "Auto", 
				"Locate", "Cancel", _locateListener, true);
		_activity.showDialog(6);

	}

	/**
	 * Starts a location request behind cancellable dialog 0. The result arrives in updateLocation.
	 */
	private void wayPointFromGpsBody()
	{
		String title = "Locating yourself.";
		String mesg = "Please wait while your location is determined";

		_activity.prepareCancellableDialog(title, mesg, _oper);
		_activity.showDialog(0);
		_locationGetter = new GetCurrentLocation(this, getContext());
		_locationGetter.execute();
	}

	public void locationUpdated(Location loc, boolean firstFix)
	{        
	}        

	/**
	 * Location callback, re-posted to the UI thread. A null location is reported along with the
	 * error text.
	 */
	public void updateLocation(Location loc, final String error)
	{
		final Location location = loc;
		_activity.runOnUiThread(new Runnable() {
			public void run()
			{
				if (location != null)	                            				
					PostGpsQueryResult(location, "");
				else
					PostGpsQueryResult(null,  error);	                                
			}
		});
	}

	/**
	 * Clears the getter and dismisses dialog 0. A fix fills POI dialog 6 with its coordinates and
	 * altitude, and saving goes through _saveOnPoiSelectedFromMap as an add. A failure shows the
	 * error in info dialog 1.
	 */
	public void PostGpsQueryResult(Location location, String error)
	{
		_locationGetter = null;

		try {
			_activity.dismissDialog(0);
		}
		catch (Exception exc)
		{
		}

		if (location != null)
		{
			float longitude = (float)location.getLongitude();
			float latitude = (float)location.getLatitude();
			float altitude = (float)location.getAltitude();
			_activity.preparePoiInfoDialog(
					"Please enter WayPoint name and click Save.", 
					"",
					latitude, longitude, altitude, "Save", "Cancel", _saveOnPoiSelectedFromMap);
		}
		else
		{
			String title = "Error detecting current location.";
			String mesg = "Error detecting your current location. " +
			error;
			_activity.prepareInfoDialog(title, mesg, null);
			_activity.showDialog(1);
		}
	}
	public void distBearingAction(View view)
	{
		measureDistBearingTool(view);
	}

	/**
	 * The adapter is rebuilt from the collection on every call, while the expandable list and its
	 * child-click handler are created and added only once.
	 */
	public ExpandableListView getCategoryPoiView(PoiCollection poiCollection)
	{
		Context context = getContext();
		if (_categoryPoiAdapter == null)
		{
			_categoryPoiAdapter = new CategoryPoiListAdapter(context);
		}

		_categoryPoiAdapter.buildView(poiCollection);

		if (_categoryPoiView == null)
		{
			_categoryPoiView = new ExpandableListView(context);

			addNewView(_categoryPoiView, new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			_categoryPoiView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
			{
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id)
				{
					return PoiClickInCategoryView(parent, v, groupPosition, childPosition, id);
				}
			});
		}			

		_categoryPoiView.setAdapter(_categoryPoiAdapter);

		return _categoryPoiView;
	}
	private boolean PoiClickInCategoryView(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id)
	{
		return false;
	}
	public boolean displayMapExpiredIfNecessary()
	{
		return false;
	}

	public void showCurrentStatsAction()
	{
		showAnalysis(false, false, true);
	}
	
	public void setupStationLayer(String mapKey, boolean resumeOnly)
	{
	}

	public void setupSelectionLayerForBaseMap(String mapKey)
	{
	}

	/**
	 * The nearby-quads builder and view are added once; later calls rebuild the contents from the
	 * new results.
	 */
	View getNearbyQuadsView(Vector searchResultsV)
	{
		if (_nqvb == null)
		{
			Context context = getContext();
			_nqvb = new NearbyQuadsViewBuilder(context, this);

			_nqv = _nqvb.getView();
			addNewView(_nqv, new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}

		_nqvb.buildView(searchResultsV);
		return _nqvb.getView();
	}


	public void showSearchResultsAsList(Vector searchResultsV)
	{
		View lv = getNearbyQuadsView(searchResultsV);

		Integer integ = (Integer)lv.getTag();
		if (integ != null)
		{
			int index = integ.intValue();
			pushCurrentView(index);
		}
	}

	/**
	 * Removes any earlier search-result overlay before adding the new one, so only one set is ever
	 * on the map, then shows the map.
	 */
	void addChartSearchResultsToMap(Vector resultsV)
	{
		removeChartSearchResultsFromMap();
		_searchResultsOverlay = new SearchResultsOverlayManager(this);
		_searchResultsOverlay.addUIElementsToMap(resultsV);
		showMapView();
	}

	void removeChartSearchResultsFromMap()
	{
		if (_searchResultsOverlay != null)
		{
			_searchResultsOverlay.removeUIElementsFromMap();
			_searchResultsOverlay = null;
		}
	}	
	public void showNearbyQuadsAction()
	{
	}

	/**
	 * Both chart-download entry points skip charts already downloaded and cap the batch at
	 * MAX_CHARTS_TO_DOWNLOAD_IN_BULK.
	 */
	public void downloadSelectedChartsClicked(Vector keyNamePairV)
	{
		downloadAllCharts(keyNamePairV, true, MAX_CHARTS_TO_DOWNLOAD_IN_BULK);
	}
	/**
	 * A new MapDownloadUtil replaces _mapdutil for each request, so only the latest download is
	 * paused on activity pause.
	 */
	public void downloadChart(String mapKey, String viewName)
	{
		TrackNavigatorActivity activity = 
			(TrackNavigatorActivity)getContext();
		_mapdutil = new MapDownloadUtil(activity, this);
		_mapdutil.downloadMapWithAsking(mapKey, viewName);
	}

	public void downloadAllChartsClicked(Vector keyNamePairV)
	{
		downloadAllCharts(keyNamePairV, true, MAX_CHARTS_TO_DOWNLOAD_IN_BULK);
	}

	public void downloadAllCharts(Vector keyNamePairV, boolean filterAlreadyDownlaoded, int maxChartsToDownload)
	{
		TrackNavigatorActivity activity = 
			(TrackNavigatorActivity)getContext();
		_mapdutil = new MapDownloadUtil(activity, this);
		_mapdutil.downloadMapList(keyNamePairV, filterAlreadyDownlaoded, maxChartsToDownload);
	}


	public void viewResultsOnMap(Vector searchResultsV)
	{
		TrackNavigatorActivity activity = 
			(TrackNavigatorActivity)getContext();
		activity.gotoPreviousView();
	}

	public void showRoutesAction()
	{
		ListView lv = getTracknameListView(ROUTE_MODE, null);

		Integer integ = (Integer)lv.getTag();
		if (integ != null)
		{
			int index = integ.intValue();
			pushCurrentView(index);

		}
	}

	/**
	 * Shows the route list when RouteDb has at least one imported route. A RouteDb error is
	 * treated as having none.
	 */
	public void routeAssistanceAction()
	{
		boolean hasRoutes = false;

		try
		{
			RouteDb routedb = RouteDb.getInstance();
			Enumeration iter = routedb.importedTrackKeys();
			if (iter.hasMoreElements())
				hasRoutes = true;
		}
		catch (Exception exc)
		{
		}

		if (!hasRoutes)
		{
			String title = "No Available Routes.";
			String mesg = "You have not created or imported any routes.";
			_activity.prepareCustomInfoDialog(title, mesg, null, "Ok");
			_activity.showDialog(1);
		}
		else
			showRoutesAction();
	}

	/**
	 * The builder is made once and its view added as a child. Each call rebuilds it in the given
	 * edit mode.
	 */
	private View getWayptCollectionsView(boolean editMode)
	{
		if (_wpcBuilder == null)
		{
			_wpcBuilder = new WayptCollectionsViewBuilder(_activity, this);
			_wpcBuilder.buildView(editMode);

			_wayptCollView = _wpcBuilder.getView();
			addNewView(_wayptCollView, new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
		else
		{
			_wpcBuilder.buildView(editMode);
		}

		return _wayptCollView;

	}


	public void showWayptCollectionsAction()
	{
		View lv = getWayptCollectionsView(false);

		Integer integ = (Integer)lv.getTag();
		if (integ != null)
		{
			int index = integ.intValue();
			pushCurrentView(index);

		}
	}

	/**
	 * Builds the map view if needed, sets _currMap to the fixed key for both the key and the name,
	 * then pushes the map screen.
	 */
	public void showMapView()
	{
		View lv = getContainerMapView(getCurrMapKey());
		setRegionName(getCurrMapKey(), getCurrMapKey());

		Integer integ = (Integer)lv.getTag();
		if (integ != null)
		{
			int index = integ.intValue();
			pushCurrentView(index);
		}
	}

	/**
	 * The import manager view is built once and then reused unchanged.
	 */
	private View getImportManagerView()
	{
		if (_importManagerView == null)
		{
			ImportManagerViewBuilder imvb = new ImportManagerViewBuilder(this);
			_importManagerView = imvb.getView();

			addNewView(_importManagerView, new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}

		return _importManagerView;
	}

	public void importManagerAction()
	{        
		View lv = getImportManagerView();

		Integer integ = (Integer)lv.getTag();
		if (integ != null)
		{
			int index = integ.intValue();
			pushCurrentView(index);
		}
	}

	/**
	 * One ImportFileUtil is created on demand and shared by both import paths until pause clears
	 * it.
	 */
	public void importGpxKmlAction()
	{
		if (_ifu == null)
			_ifu = new ImportFileUtil(_activity);
		_ifu.importGpxKml();
	}

	public void importFileUrl(String fileUrl)
	{
		if (_ifu == null)
			_ifu = new ImportFileUtil(_activity);
		_ifu.importFile(fileUrl);
	}	

	RouteAssistController getRouteAssistController()
	{
		if (_routeAssistController == null)
			_routeAssistController = new RouteAssistController(getContext());
		return _routeAssistController;
	}

	/**
	 * With GPS on, it loads the augmented route into the map, keeps the screen on, switches the
	 * activity's assistance button to its started state and rebuilds the menu, then starts the
	 * controller. _currMap must already be set.
	 */
	public void startRouteAssistance(
			RouteAugmentedWithAssistance augmentedRoute,
			TrackStore.TrackEntry debugTrackEntry,
			boolean initWithLastLocation)
	{
		ActivityWithBuiltInDialogs activity  = 
			(ActivityWithBuiltInDialogs)getContext();
		boolean gpsEnabled = GetCurrentLocation.isGpsEnabled(activity);				
		if (!gpsEnabled)
		{
			String title = "GPS Disabled";
			String mesg = "GPS is disabled. Please enable GPS for Route Assistance.";
			activity.prepareInfoDialog(title, mesg, null);
			activity.showDialog(1);			
		}
		else
		{	
			RouteAssistController ctrl = getRouteAssistController();

			String mapKey = (String)_currMap.first;
			String viewName = (String)_currMap.second;


			MapViewLayout mlv = getContainerMapView(mapKey);

			mlv.setUpAugmentedRoute(augmentedRoute, initWithLastLocation);
			
			keepScreenOn(true);
			
			HelloActivity save_activity = (HelloActivity) activity;
			save_activity.setButtonState(HelloActivity.ROUTE_ASSISTANCE_BUTTON, HelloActivity.START_ROUTE_ASSISTANCE_PRESS);
			_activity.supportInvalidateOptionsMenu(); // need to recreate the menu.
			ctrl.startRouteAssistance(mapKey, viewName, mlv.getRouteAssistUIListener(),
					augmentedRoute, debugTrackEntry);				
		}		
	}

	private void removeUIElementsForAisstance()
	{
		MapViewLayout mlv = getContainerMapView(getCurrMapKey());        			
		mlv.doneWithAutoAssistMode();	
	}
	/**
	 * Stops the controller, lets the screen sleep, removes assistance UI from the map and sets the
	 * activity button back to its stopped state.
	 */
	private void stopRouteAssistance()
	{
		RouteAssistController ctrl = getRouteAssistController();
		ctrl.stopRouteAssistance();

		keepScreenOn(false);
		removeUIElementsForAisstance();

		HelloActivity save_activity = (HelloActivity) _activity;

		save_activity.setButtonState(HelloActivity.ROUTE_ASSISTANCE_BUTTON, HelloActivity.STOP_ROUTE_ASSISTANCE_PRESS);
		_activity.supportInvalidateOptionsMenu(); // need to recreate the menu.
	}

	/**
	 * Refuses while a route is already being edited. Otherwise it switches to the map if needed
	 * and starts editing a new, empty route.
	 */
	public void newRoutesAction()
	{
		Context context = getContext();
		String mapKey = getCurrMapKey();
		MapViewLayout mlv = getContainerMapView(mapKey);

		if (mlv.isRouteEditingOn())
		{
			String mesg = "A route is currently being edited/created.";
			String title = "Route editing is on.";
			TrackNavigatorActivity activity = (TrackNavigatorActivity)context;
			activity.prepareInfoDialog(title, mesg, null);
			activity.showDialog(1);
		}
		else
		{
			if (getCurrentViewType() != MAP_VIEW_TYPE)
			{
				Integer integ = (Integer)mlv.getTag();
				if (integ != null)
				{
					int index = integ.intValue();
					pushCurrentView(index);
				}
			}

			mlv.startRouteEditing(null, null);
		}
	}

	/**
	 * Loads the single checked route for editing on a worker thread behind non-cancellable dialog
	 * 3. Two or more checked rows show a dialog; none does nothing.
	 */
	public void editRoutesAction()
	{


		Context context = getContext();
		String mapKey = getCurrMapKey();
		MapViewLayout mlv = getContainerMapView(mapKey);

		if (!mlv.isRouteEditingOn())
		{
			// get the highlighted routes.
			int numTracks = _trackNameAdapter.getCount();		
			int numHeaders = _trackNameView.getHeaderViewsCount();

			TrackStore.TrackEntry trackEntry = null;
			boolean flagMultiSelected = false;

			for (int ii=0; ii<numTracks; ii++)
			{
				boolean selected =_trackNameView.isItemChecked(ii + numHeaders);
				if (selected)
				{
					Object obj =_trackNameAdapter.getItem(ii);
					if (obj != null)
					{
						TrackEntryHolder ele = (TrackEntryHolder)obj;
						if (trackEntry != null)
						{
							flagMultiSelected = true;
							break;
						}
						trackEntry = ele.getTrackEntry();
					}
				}
			}


			if (flagMultiSelected)
			{
				String title = "Multiple items selected";
				String msg = "Please select specific route for editing.";
				_activity.prepareInfoDialog(title, msg, null);
				_activity.showDialog(1);
			}
			else
			{
				if (trackEntry != null)
				{
					_ersu = new EditableRouteSaverLoader(
							1,
							this);
					_ersu.setLoadArgs(trackEntry);
					_activity.prepareNonCancellableProgressDialog("Loading.",
							"Please wait while we load for editing...");
					_activity.showDialog(3);
					new Thread(_ersu).start();
				}
			}
		}
		else
		{
			String mesg = "A route is currently being edited/created.";
			String title = "Route editing is on.";
			TrackNavigatorActivity activity = (TrackNavigatorActivity)context;
			activity.prepareInfoDialog(title, mesg, null);
			activity.showDialog(1);
		}
	}


	/**
	 * Worker callback: it clears _ersu, then moves the result to the UI thread.
	 */
	public void editableRouteOperResult(
			final int oper,
			final boolean err,
			final String errMsg,
			final TrackStore.TrackEntry trackEntry,
			final EditableRoute editableRoute)
	{
		_ersu = null;

		_activity.runOnUiThread(new Runnable() {
			public void run() {        
				PostEditableRouteOperResult(oper, err, 
						errMsg, trackEntry, editableRoute);      
			}
		});  	


	}

	/**
	 * On success it starts editing the loaded route and centres the map on the route's last point,
	 * when it has any points, before pushing the map. For example, a route of 5 points centres on
	 * index 4.
	 */
	private void PostEditableRouteOperResult(int oper,
			boolean err, String errMsg, TrackStore.TrackEntry trackEntry,
			EditableRoute editableRoute)
	{
		try {
			_activity.dismissDialog(3);
		}
		catch (Exception exc) {}

		if (err)
		{
			String mesg = "";
			if (errMsg != null)
				mesg += errMsg;
			String title = "Error";
			_activity.prepareInfoDialog(title, mesg, null);
			_activity.showDialog(1);			
		}
		else if (editableRoute != null && trackEntry != null)
		{
			String mapKey = (String)_currMap.first;
			MapViewLayout mlv = getContainerMapView(mapKey);

			mlv.startRouteEditing(trackEntry, editableRoute);
			Integer integ = (Integer)mlv.getTag();

			FloatVector longitudearray = editableRoute.getLongitudeArray();
			FloatVector latitudearray = editableRoute.getLatitudeArray();

			if (longitudearray.getSize() > 0)
			{
				int lastIndex = longitudearray.getSize() - 1;

				float longitude = longitudearray.elementAt(lastIndex);
				float latitude = latitudearray.elementAt(lastIndex);

				mlv.moveMapToLonLat(longitude, latitude);
			}

			if (integ != null)
			{
				int index = integ.intValue();
				pushCurrentView(index);
			}
		} 
	}

	/**
	 * The lat/lon layer is created once on the map view and then shown or hidden as asked.
	 */
	public void enableLatLonLayer(boolean showLayer)
	{
		MapViewLayout mlv = getContainerMapView();
		if (_latLonLayer == null)
			_latLonLayer = new LatLonLayer(mlv);
		_latLonLayer.showLatLonLayer(mlv, showLayer);
	}

	/**
	 * Attaches the overlay only when the feature is supported and either auto-follow or recording
	 * is on.
	 */
	private void setupRealtimeTrackOverlayIfNecessary()
	{
		boolean supported = TrackManager.REALTIME_OVERLAY_SUPPORTED;
		if (supported)
		{
			boolean autoFollowOn = TrackManager.getFollowLocationOn();
			boolean recordingOn = TrackManager.getRecordingOn();

			if (autoFollowOn || recordingOn)
				setupRealtimeTrackOverlay();
		}
	}

	/**
	 * Creates and resumes the overlay once. Further calls do nothing while it exists.
	 */
	private void setupRealtimeTrackOverlay()
	{
		if (_rtto == null)
		{
			String mapKey = getCurrMapKey();
			MapViewLayout mlv = getContainerMapView(mapKey);
			_rtto = new RealtimeTrackOverlay(mlv);
			_rtto.OnActivityResume();
		}
	}
	/**
	 * Pauses and releases the overlay, but only when the feature is supported. The field is
	 * cleared so the next setup builds a fresh one.
	 */
	private void pauseOrStopRealtimeTrackOverlay()
	{
		boolean supported = TrackManager.REALTIME_OVERLAY_SUPPORTED;
		if (supported)
		{
			if (_rtto != null)
			{
				_rtto.OnActivityPause();
				_rtto.deallocObject();
				_rtto = null;
			}
		}
	}	
	/**
	 * Debug ask dialog: Yes resets the rating database, No shows its stats.
	 */
	private void debugRatingStats()
	{
		String title = "Reset or Show Stats";			
		String mesg = "Yes to Reset. No to View Stats";
		_activity.prepareAskDialog(title, mesg, _resetRatingsDbClicked, _showRatingsDbClicked);
		_activity.showDialog(2);
	}	

	void sortWayPointsAction()
	{
		if (_poiAdapter != null)
		{
			_poiAdapter.sort();
			_poiAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Sorting applies only to imported routes, ordered by _trackEntryHolderComparator.
	 */
	void sortRoutesAction()
	{
		if ((_trackNameViewMode == ROUTE_MODE) &&
				(_trackNameAdapter != null))
		{
			_trackNameAdapter.sort(_trackEntryHolderComparator);
			_trackNameAdapter.notifyDataSetChanged();
		}
	}
	MapViewParams getMapViewParams()
	{
		return null;
	}
	/**
	 * Compares route names case-insensitively. A row whose entry lookup returns null sorts before
	 * rows with entries, and two null entries are equal.
	 */
	private Comparator _trackEntryHolderComparator = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			int compare;

			TrackEntryHolder p1 = (TrackEntryHolder)o1;
			TrackEntryHolder p2 = (TrackEntryHolder)o2;

			TrackStore.TrackEntry cat1 = p1.getTrackEntry();
			TrackStore.TrackEntry cat2 = p2.getTrackEntry();

			if ((cat1 != null) && (cat2 != null))
			{
				String n1 = cat1.getName();
				String n2 = cat2.getName();
				compare = n1.compareToIgnoreCase(n2);
			}
			else if (cat1 == null && cat2 != null)
				compare = -1;
			else if (cat1 != null && cat2 == null)
				compare = 1;
			else compare = 0;


			return compare;
		}
	};

	class TracknameListElement implements VectorBasedListAdapter.ListElement, TrackEntryHolder
	{
		public TracknameListElement(TrackStore.TrackEntry entry)
		{
			_entry = entry;
		}
		public String getName()
		{
			return _entry.getName();
		}

		public TrackStore.TrackEntry getTrackEntry()
		{
			return _entry;
		}

		private TrackStore.TrackEntry _entry;
	}

	/**
	 * Stores only the RouteDb key and name. getTrackEntry fetches the entry from RouteDb on every
	 * call.
	 */
	class ImportedTracknameListElement implements VectorBasedListAdapter.ListElement, TrackEntryHolder
	{
		public ImportedTracknameListElement(String key, String name)
		{
			_key = key;
			_name = name;
		}
		public String getName()
		{
			return _name;
		}

		String _key;
		String _name;

		public TrackStore.TrackEntry getTrackEntry()
		{
			RouteDb routedb = RouteDb.getInstance();			
			TrackStore.TrackEntry entry = routedb.getTrackEntry(_key, _name);
			return entry;
		}
	}

	/**
	 * Goto-waypoint path: the helper's route is followed like a chosen route, and a null entry is
	 * ignored.
	 */
	public void routeToWayPoint(TrackStore.TrackEntry trackEntry)
	{
        if (trackEntry != null)                                                     
			startRouteAssistActionBodyForTrackEntry(trackEntry);
	}

	
	private void gotoWayPointBody(Poi poi)
	{
		TrackNavigatorActivity activity = (TrackNavigatorActivity)getContext();
		GotoWayPointHelper gwph = new GotoWayPointHelper(activity, poi, this);
		gwph.execute();
	}

	/**
	 * Same guard and map check as route assistance. The Poi travels in the Pair to
	 * mapExpiryCheckResults and then to GotoWayPointHelper.
	 */
	private void gotoWayPoint(final Poi poi)
	{
		boolean cando = canDoRouteAssistance();
		if (cando)
		{
			Integer integ = new Integer(GOTO_WAYPOINT_OPER_ID);
			Pair pair = new Pair(integ, poi);
			
			MapExpiredHelper mex = new MapExpiredHelper(_activity, pair, this);			
			mex.execute();
		}
	}


	private DistanceBearingView _measureTool = null;

	/**
	 * Toggles the distance/bearing overlay on the map. The tapped button's background shows
	 * whether the tool is on.
	 */
	void measureDistBearingTool(View view)
	{
		String mapKey = getCurrMapKey();

		MapViewLayout mlv = getContainerMapView(mapKey);
		if (_measureTool == null)
		{
			Context context = getContext();
			_measureTool = new DistanceBearingView(context, mlv);
			RelativeLayout.LayoutParams layoutParams = 
			new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			mlv.addOverlayViewController(_measureTool, layoutParams);
			view.setBackgroundResource(R.drawable.button_is_on_selector);
		}
		else
		{
			mlv.removeOverlayViewController(_measureTool);
			_measureTool = null;
			view.setBackgroundResource(R.drawable.borderless_button_selector);
		}
	}

	/**
	 * Removes the measuring overlay if present. The toolbar button's background is not reset here.
	 */
	void endDistBearingAction()
	{
		if (_measureTool != null)
		{
			String mapKey = getCurrMapKey();

			MapViewLayout mlv = getContainerMapView(mapKey);

			mlv.removeOverlayViewController(_measureTool);
			_measureTool = null;
		}
	}

	void loadTileIntervalsIfNecessary()
	{
	}

	void setTileIntervals(TileIntervals tileIntervals)
	{
	}


	/**
	 * After a successful download it switches to the map if another screen is showing, then lets
	 * the map react to the new data.
	 */
	public void onDownloadFinish(boolean succ) {
		if (succ)
		{
			MapViewLayout mlv = getContainerMapView(getCurrMapKey());            
			if (getCurrentViewType() != MAP_VIEW_TYPE)
			{
				Integer integ = (Integer)mlv.getTag();
				if (integ != null)
				{
					int index = integ.intValue();
					pushCurrentView(index);
				}
			}
			mlv.postSuccessfulDownload();
		}
	}


	private NearbyFeaturesViewBuilder _nfvb = null;
	private View _nfv = null;

	/**
	 * The nearby-features builder is tied to the map view and added once. Each call rebuilds it
	 * for the given features.
	 */
	private View getNearbyFeaturesView(FeaturesAtPoint fap)
	{
		if (_nfvb == null)
		{
			MapViewLayout mlv = getContainerMapView(getCurrMapKey());            
			_nfvb = new NearbyFeaturesViewBuilder(mlv);
			_nfv = _nfvb.getView();
			addNewView(_nfv, new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
		_nfvb.buildView(fap);
		return _nfv;      
	}

	void nearbyFeaturesAction(FeaturesAtPoint fap)
	{
		View lv = getNearbyFeaturesView(fap);

		Integer integ = (Integer)lv.getTag();
		if (integ != null)
		{
			int index = integ.intValue();
			pushCurrentView(index);

		}
	}

	private SearchChartsViewBuilder _scvb = null;
	private View _scv = null;

	View getSearchChartsView()
	{
		if (_scvb == null)
		{
			_scvb = new SearchChartsViewBuilder(this);
			_scv = _scvb.getView();
			addNewView(_scv, new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
		return _scv;
	}
	public void searchChartsAction()
	{
		View lv = getSearchChartsView();

		Integer integ = (Integer)lv.getTag();
		if (integ != null)
		{
			int index = integ.intValue();
			pushCurrentView(index);

		}
	}

	void tidesAndCurrentsAction()
	{
		Context context  = getContext();
		Intent intent = new Intent(context, WeatherCountryListActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Hands any stations queued in StationsToShowOnMap to the map. An empty or null list leaves
	 * the map untouched.
	 */
	private void setupStationOverlay()
	{
		StationsToShowOnMap ssm = StationsToShowOnMap.getInstance();
		Vector stationV = ssm.getStationV();
		if ((stationV != null) && (stationV.size() > 0))
		{
			MapViewLayout mlv = getContainerMapView();
			mlv.setStationList(stationV);            	
		}
	}

	private MapTestScreenViewBuilder _mtsvb = null;
	private View _mapListView = null;
	void mapListAction()
	{
		if (_mtsvb == null)
			_mtsvb = new MapTestScreenViewBuilder(this);

		_mtsvb.fetchListAndBuildView();
	}
	/**
	 * The first view given is the one added and kept. Later calls push whatever view is passed,
	 * using that view's own tag.
	 */
	void showMapListView(View view)
	{
		if (_mapListView == null)
		{
			_mapListView = view;

			addNewView(_mapListView, new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}		

		Integer integ = (Integer)view.getTag();
		if (integ != null)
		{
			int index = integ.intValue();
			pushCurrentView(index);
		}
	}
	/**
	 * Configures a custom map source on the map view and then shows the map.
	 */
	void showSpecificMapSource(String sourcenameInJson, 
			String sourceKey, String url, int mode, String styleUrl)
	{
		MapViewLayout mlv = getContainerMapView();
		mlv.setUpCustomMapSource(sourcenameInJson, sourceKey, url, mode, styleUrl);
		showMapView();
	}
	void showTestActivityAction()
	{
		Context context  = getContext();
		Intent intent = new Intent(context, TestActivity.class);
		context.startActivity(intent);
	}
	/**
	 * Toggles map debug drawing and reports the centre longitude, latitude and zoom in an info
	 * dialog.
	 */
	void toggleDebugAction()
	{
		MapViewLayout mlv = getContainerMapView();
		MapView mapView = mlv._mapView;
		mapView.toggleDebug();

		LatLng pos = mapView.getCenterCoordinate();
		double longitude = pos.getLongitude();
		double latitude = pos.getLatitude();

		double zoomLevel = mapView.getZoomLevel();

		String str = "lon=" + longitude + "lat=" + latitude + "zoom=" + zoomLevel;
		_activity.prepareInfoDialog("Map State", str, null);
		_activity.showDialog(1);
	}

	void registerAction()
	{
		ActivityWithBuiltInDialogs activity = 
			(ActivityWithBuiltInDialogs)getContext();

		KeyVerificationUtil kvu = new KeyVerificationUtil(activity, null);
		kvu.execute();
	}

	private PromptToDownloadMaps _downloadMapPropter = null;

	/**
	 * Runs at most once per navigator: after the prompter is created the field stays set. It is
	 * skipped when the map's download grid is already enabled or the prompter says it should not
	 * run.
	 */
	private boolean promptToDownloadIfNecessary()
	{
		boolean z = false;
		if (_downloadMapPropter == null)
		{
			MapViewLayout mlv = getContainerMapView();
			if (!mlv.isDownloadGridEnabled())
			{
				boolean rundownloadprompter = PromptToDownloadMaps.shouldRunDownloadPrompter();
				if (rundownloadprompter)
				{					
					_downloadMapPropter = new PromptToDownloadMaps(mlv);
					z = _downloadMapPropter.execute();
				}
			}
		}

		return z;
	}

	private AisHelper _aisHelper = null;
	/**
	 * One AisHelper is created on demand and kept, so pause, resume and toggle all act on the same
	 * instance.
	 */
	private AisHelper getAisHelper()
	{
		if (_aisHelper == null)
		{
			_aisHelper = new AisHelper(this);
		}

		return _aisHelper;
	}


	void toggleAis()
	{
		AisHelper aisHelper = getAisHelper();
		aisHelper.toggleAis();
		_activity.supportInvalidateOptionsMenu(); // need to recreate the menu.
	}

	boolean isAisOn()
	{
		return NmeaInstrumentsService.getNmeaInstrumentsOn();
	}

	/**
	 * Pending periodic notification type; 0 means none. OnActivityCreate sets it and the next
	 * resume uses it up.
	 */
	private int _notifType = 0; // no notification type

	
	/**
	 * Reads "mode" from the bundle. When it maps to a non-zero type, the subscription database is
	 * asked which notification is needed now, and that type replaces the one from the bundle.
	 */
	private void OnActivityCreateHandlePeriodicNotifs(Bundle extras)
	{
		_notifType = 0;

		if (extras != null)
		{
			String bundledata;

			bundledata = extras.getString("mode");
			if (bundledata != null)
			{
				_notifType = HelloActivity.PeriodicNotifModeStringToType(bundledata);
				if (_notifType != 0)
				{					
					// Recheck which notification the subscriptions currently require.
					Vector subscrsAboutToExpireV = new Vector();
					Vector subscrsThatHaveExpiredV = new Vector();
					SubscrDb subscrdb = SubscrDb.getInstance();
					int currNotifType = subscrdb.notificationTypeRequired(
							subscrsAboutToExpireV,
							subscrsThatHaveExpiredV);
					
					if (currNotifType != _notifType)
					{
						Dbg.println("mbgl:Change from:" + _notifType + "to:" + currNotifType);
						_notifType = currNotifType;
					}
				}	
			}
		}
	}

	/**
	 * Shows the pending notification once and resets the type to 0, so a later resume does not
	 * show it again. Returns true when a dialog was started so resume can hold back other prompts.
	 */
	private boolean OnActivityResumeHandlePeriodicNotifs()
	{
		boolean showingDialog = false;
		
		if (_notifType != 0)
		{
			PeriodicNotifClickHandler pnch = 
				new PeriodicNotifClickHandler(_activity, _notifType);	
			_notifType = 0; // basically eat up this notification.
			pnch.execute();
			showingDialog = true;
		}
		
		return showingDialog;
	}
}
