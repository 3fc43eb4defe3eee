/*
 * Runs a stack of screens inside one ViewAnimator. The screens are the day, map-name and
 * track/route lists, the shared map, stats, options, POI lists, nearby-quad results and the import
 * manager. Each child is created on first use, added through addNewView (which tags it with its
 * child index) and shown by pushCurrentView and popCurrentView. User actions read the checked rows
 * of the track list and start background workers on new Threads behind progress dialogs. The
 * workers' listener callbacks come back through runOnUiThread to dismiss the dialog, show the
 * outcome and push the next screen. Shared state includes _currMap (map key, view name), the one
 * _containerMapView reused for every map, and worker fields that are nulled when their results
 * arrive, cancelled together in cancelBackgroundThreads and partly restored in OnActivityResume.
 */
package milator.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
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

import java.io.IOException;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import milator.analyzer.TrackAnalysisListener;
import milator.analyzersimple.CancellableTrackAnalysisBasic;
import milator.analyzersimple.TrackAnalysisBasicListener;
import milator.analyzersimple.TrackAnalysisEntry;
import milator.appirater.Appirater;
import milator.appirater.FeatureFlag;
import milator.globalarea.TileIntervals;
import milator.grid.GridPosition;
import milator.grid.WGS84Position;
import milator.map.CanvasPoint;
import milator.map.MapDrawContext;
import milator.map.MapProvider;
import milator.map.PoiDrawInfo;
import milator.marineweather.StationEntry;
import milator.pois.CancellablePoiDbOper;
import milator.pois.CancellablePoiDbOperListener;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.routeassist.AugmentedRouteLoadListener;
import milator.routeassist.RouteAssistForTrackEntry;
import milator.routeassist.RouteAugmentedWithAssistance;
import milator.routeimport.RouteDb;
import milator.storage.BaseMap;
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

public class TrackListScreenNavigator extends ViewAnimator implements
        UniqueTrackLoaderListener,
        TrackAnalysisListener, TestTrackGenerator.TestTrackGeneratorListener,
        StorageOpListener, CancellablePoiDbOperListener,
        CurrentLocationReceiver,
        TrackAnalysisBasicListener,
        SearchQuadUtil.SearchQuadUtilListener,
        NearbyQuadsViewBuilder.NearbyQuadClickListener,
        RouteDbOperationUtil.RouteDbOperationUtilClient,
        AugmentedRouteLoadListener,
        EditableRouteSaverLoader.EditableRouteSaverLoaderListener,
        MapExpiredHelper.MapExpiredHelperListener, GotoWayPointHelper.GotoWayPointHelperListener
{

    /**
     * View-type codes returned by getCurrentViewType. They name which screen is showing, not its
     * child index, because children get indices in the order they are first created.
     * getCurrentViewType returns -1 for any child not listed here.
     */
    public static final short DAY_NAMES_VIEW_TYPE = 0;
    public static final short MAP_NAMES_VIEW_TYPE = 1;
    public static final short TRACK_NAMES_VIEW_TYPE = 2;
    public static final short MAP_VIEW_TYPE = 3;
    public static final short STATS_VIEW_TYPE = 4;
    public static final  short POI_LIST_VIEW_TYPE = 5;
    public static final short NEARBY_QUADS_VIEW_TYPE = 6;
    public static final short CATEGORY_POI_VIEW_TYPE = 7;
    public static final short ROUTE_NAMES_VIEW_TYPE = 8;
    public static final short IMPORT_MANAGER_VIEW_TYPE = 9;
    /**
     * Used only as the map name inside "Map not found" messages when getCurrMapKey yields null.
     */
    public static final String ANY_QUAD_VIEW_NAME = "Any Quad";
    /**
     * Cap handed to MapDownloadUtil.downloadMapList when the nearby-quads screen asks to download
     * all charts.
     */
    public static final int MAX_CHARTS_TO_DOWNLOAD_IN_BULK = 15;

    /**
     * Operation ids stored as the first element of the Pair user object given to MapExpiredHelper.
     * mapExpiryCheckResults switches on them to resume the right action. The second element is a
     * Boolean debug flag for route assistance, or the Poi for goto-waypoint.
     */
    private static final int ROUTE_ASSISTANCE_OPER_ID = 0;
    private static final int GOTO_WAYPOINT_OPER_ID = 1;

    /**
     * Map-name screen: a frame holding the list and its empty view, plus the Delete/Cancel footer
     * that is attached only in edit mode.
     */
    private FrameLayout _resortNameViewContainer = null;
    private ListView _resortNameView = null;
    private MapnameListAdapter _resortNameAdapter = null;
    private View _footerMapNameEdit = null;
    /**
     * Worker for the delete now running. Each delete request resets it, and the Post...Body
     * handlers act only while it is non-null, then clear it.
     */
    private StorageOpWorker _storageWorker = null;
    /**
     * Pair of map key (first) and view name (second). It is set by setRegionName, or lazily by
     * getCurrMapKey from MapDb. Many methods cast _currMap.first without a null check, so they
     * expect it to be set before they run.
     */
    Pair _currMap = null;

    private FrameLayout _dayNameContainerView = null;
    private ListView _dayNameView = null;
    private VectorBasedListAdapter _dayNameAdapter = null;
    private View _footerDayNameEdit = null;


    /**
     * One list serves two modes: the tracks of one recorded day (TRACK_MODE) and imported routes
     * (ROUTE_MODE). _trackNameViewMode records which mode is loaded, and getCurrentViewType
     * reports TRACK_NAMES or ROUTE_NAMES from it.
     */
    private ListView _trackNameView = null;
    private VectorBasedListAdapter _trackNameAdapter = null;
    /**
     * Remembered so that postOperBuildView can reload the same day's tracks after a
     * RouteDbOperationUtil operation.
     */
    private TrackStore.DayEntry _currDayEntry = null;
    private int _trackNameViewMode = UNKNOWN_MODE;
    private static final int TRACK_MODE = 0;
    private static final int ROUTE_MODE = 1;
    private static final int UNKNOWN_MODE = -1;

    /**
     * Track loader in flight. It is created for the first checked track in viewAction and nulled
     * when loading completes or is cancelled.
     */
    CancellableUniqueTrackLoader _cut = null;

    /**
     * Helper for delete, rename and reverse. postOperBuildView clears it when its operation
     * finishes, and cancelBackgroundThreads clears it on pause.
     */
    private RouteDbOperationUtil _rdboutil = null;

    /**
     * Passed to ViewStack.pushNewView on every push.
     */
    private Vector _viewsPopped = new Vector();

    private LayoutInflater _inflater = null;
    /**
     * Header, footer and select-all checkbox are created once and reused each time the track list
     * is rebuilt.
     */
    private View _trackHeaderView = null;
    private CheckBox _selectAll = null;
    private View _trackFooterView = null;

    /**
     * A single map layout shared by all maps. _containerMapIndex is its child index; it stays -5
     * until the layout exists, so the ">= 0" checks in pushCurrentView fail before then.
     */
    private MapViewLayout _containerMapView = null;
    private int _containerMapIndex = -5;

    private TrackingController _controller = null;

    /**
     * Set from showAnalysis's showSummary flag and reset to false when the analysis result
     * arrives.
     */
    private boolean _createSummaryMode = false;

    /**
     * Analysis worker plus the stats screen it fills. The builder and view are created together in
     * getStatsView.
     */
    CancellableTrackAnalysisBasic _cta = null;
    StatsViewBuilder _statsViewBuilder = null;
    View _statsView = null;

    /**
     * Export helper. It is rebuilt on every exportAction and on resume, and paused and nulled by
     * cancelBackgroundThreads.
     */
    CancellableTrackExporterUtil _cteutil = null;
    /**
     * The four exportAction arguments, in order Boolean forceRexport, Vector exportables, Poi,
     * Integer reason. They are kept only when the exporter helper asks for them, so
     * retryExportActionIfNecessary can replay the export after the options screen is saved.
     */
    private Vector _savedExportActionArgs = null;

    /**
     * Listener given to every CancellableTrackExporterUtil. Its onClick opens the options screen.
     */
    CallBackToPushOptionsView _pushOptionsView = new CallBackToPushOptionsView();

    OptionsViewBuilder _optBuilder = null;
    View _optionsView = null;

    /**
     * Save listener of the options screen. On success it returns to the previous screen and
     * replays any saved export. On error it shows the message in info dialog id 1 and stays on the
     * options screen.
     */
    OptionsViewBuilder.OptionsClickListener _continueAfterOptionsSave = new OptionsViewBuilder.OptionsClickListener(){
        public void onClick(View v, boolean err, String errMesg) {
            if(!err) {
                TrackNavigatorActivity activity = (TrackNavigatorActivity) getContext();
                activity.gotoPreviousView();
                retryExportActionIfNecessary();
            } else {
                String title = "Settings Error";

                TrackNavigatorActivity activity = (TrackNavigatorActivity)getContext();
                activity.prepareInfoDialog(title, errMesg, null);
                activity.showDialog(1);

            }
        }
    };

    /**
     * Cancel on the options screen just goes back, and any saved export arguments are left
     * untouched.
     */
    OptionsViewBuilder.OptionsClickListener _continueAfterOptionsCancel = new OptionsViewBuilder.OptionsClickListener() {
        public void onClick(View v, boolean err, String errMesg) {
            TrackNavigatorActivity activity = (TrackNavigatorActivity)getContext();
            activity.gotoPreviousView();
        }
    };

    /**
     * Set only when route assistance starts in debug mode. It is handed to startRouteAssistance
     * after the route loads, then cleared.
     */
    private TrackStore.TrackEntry _debugTrackEntry = null;

    /**
     * Grows by 45 degrees per debugRotation call and wraps once it passes 360.
     */
    private float rotateTestAngle = 0.0f;

    /**
     * Loader that prepares an augmented route for assisted follow. augmentedRouteLoaded clears it,
     * and cancelBackgroundThreads cancels it.
     */
    private RouteAssistForTrackEntry _raft = null;

	/**
	 * Flat POI list screen: a frame with the list and an "**Empty**" view, fed by a PoiAdapter.
	 */
	private FrameLayout _poiContainerView = null;
	private ListView _poiListView = null;
	private PoiAdapter _poiAdapter = null;
    /**
     * Installed on the POI list only when getPoiListView is called with allowLongClicks set.
     */
    AdapterView.OnItemLongClickListener _poiLongClickListener = new AdapterView.OnItemLongClickListener(){
        public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
            return PoiLongClick(parent, view, position, id);
        }
    };
    /**
     * Labels for the long-click action dialog. Their indices 0 to 4 are the codes
     * PoiActionListResponse switches on, so the order must stay in step with it. Index 5,
     * "Cancel", has no case and only closes the dialog.
     */
    private String [] _poiLongClickActions = {"View", "Edit", "Delete", "Share", "Goto WayPoint", "Cancel"};
    /**
     * The row last long-clicked. The action-list responder and the edit dialog's Save read it
     * later, so it has to survive across those dialogs.
     */
    private int _longClickedPoiIndex = -1;

    /**
     * Responds to the action list in dialog id 7. It dismisses the dialog (a failure is ignored),
     * then dispatches the tapped position only if it lies inside the labels array.
     */
    AdapterView.OnItemClickListener _poiActionListResponder = new AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            try {
	            _activity.dismissDialog(7);
            } catch (Exception exc) {
                //Error in dismissing dialog.
            }
            if(position >= 0 && position < _poiLongClickActions.length) {
                PoiActionListResponse(_longClickedPoiIndex, position);
            }
        }
    };

    /**
     * Save from the edit dialog. It runs operator 4 on the adapter's collection for the
     * long-clicked index. The coordinates are passed along, but the operator-4 path in
     * performPoiDbOper uses only the name and the index.
     */
    ActivityWithBuiltInDialogs.PoiInfoDialogOkListener _editSelectedPoi = new ActivityWithBuiltInDialogs.PoiInfoDialogOkListener() {
        public void leftButtonClicked(float latitude, float longitude, float altitude, String poiName) {
            if (_poiAdapter != null) {
                PoiCollection poiCollection = _poiAdapter.getPoiCollection();
                performPoiDbOper(latitude, longitude, altitude, poiName, 4, poiCollection, _longClickedPoiIndex);
            }
        }
    };

    /**
     * Choice-dialog callback. The chosen index goes to CreateWayPoint, where 0 means GPS, 1 the
     * map and 2 manual entry.
     */
    ActivityWithBuiltInDialogs.ChoiceSelectedListener _choiceSelectedListener = new ActivityWithBuiltInDialogs.ChoiceSelectedListener() {
        public void onSelected(int which) {
            CreateWayPoint(which);
        }
    };

    /**
     * Manual entry and a point picked on the map both end in operator 2, which adds a new POI with
     * the dialog's values.
     */
    ActivityWithBuiltInDialogs.PoiInfoDialogOkListener _finishedEnteringLatLong = new ActivityWithBuiltInDialogs.PoiInfoDialogOkListener(){
        public void leftButtonClicked(float latitude, float longitude, float altitude, String poiName){
            performPoiDbOper(latitude, longitude, altitude, poiName, 2, null, -1);
        }
    };

    ActivityWithBuiltInDialogs.PoiInfoDialogOkListener _saveOnPoiSelectedFromMap = new ActivityWithBuiltInDialogs.PoiInfoDialogOkListener(){
        public void leftButtonClicked(float latitude, float longitude, float altitude, String poiName){
            performPoiDbOper(latitude, longitude, altitude, poiName, 2, null, -1);
        }
    };

    /**
     * POI database worker in flight. poiDbOperResult nulls it, and cancelBackgroundThreads cancels
     * it.
     */
    private CancellablePoiDbOper _oper = null;

    /**
     * The Locate button of the GPS waypoint dialog ignores the dialog's fields and starts a
     * location lookup.
     */
    ActivityWithBuiltInDialogs.PoiInfoDialogOkListener _locateListener = new ActivityWithBuiltInDialogs.PoiInfoDialogOkListener() {
        public void leftButtonClicked(float latitude, float longitude, float altitude, String poiName){
            wayPointFromGpsBody();
        }
    };

    /**
     * Location lookup in flight. PostGpsQueryResult nulls it, and cancelBackgroundThreads cancels
     * it.
     */
    private GetCurrentLocation _locationGetter = null;

    private DistanceOverlayLayer _distanceBearingLayer = null;

    /**
     * Grouped POI screen, created on the first getCategoryPoiView call and reused afterwards.
     */
    private ExpandableListView _categoryPoiView = null;
    private CategoryPoiListAdapter _categoryPoiAdapter = null;

    /**
     * Station overlay. Only setupStationLayer with resumeOnly false creates it, and its presence
     * tells OnActivityResume to re-attach it.
     */
    private StationEntryOverlayLayer _seol = null;

    /**
     * Selection builder, created once on the first setupSelectionLayerForBaseMap call.
     */
    private SelectAreaOnMapViewBuilder _saom = null;
    /**
     * Builder and view for nearby-quad search results. The view becomes a child on first use.
     */
    NearbyQuadsViewBuilder _nqvb = null;
    View _nqv = null;

    /**
     * Quad search started by showNearbyQuadsAction. It is paused and nulled by
     * cancelBackgroundThreads.
     */
    private SearchQuadUtil _snqu  = null;

    /**
     * Chart downloader. Each download request replaces it, and OnActivityResume keeps a new one
     * only if it reports something to resume.
     */
    MapDownloadUtil _mapdutil = null;

    /**
     * Waypoint-collections screen, built once and rebuilt in place on later calls.
     */
    private WayptCollectionsViewBuilder _wpcBuilder = null;
    private View _wayptCollView = null;

    /**
     * Import manager screen, plus the file import helper that is created on demand.
     */
    private View _importManagerView = null;
    ImportFileUtil _ifu = null;

    /**
     * Created lazily by getRouteAssistController. cancelBackgroundThreads pauses and nulls it and
     * also removes the assistance UI from the map.
     */
    private RouteAssistController _routeAssistController = null;

    /**
     * Loader of a route for editing. editableRouteOperResult clears it, and
     * cancelBackgroundThreads cancels it.
     */
    private EditableRouteSaverLoader _ersu = null;

    /**
     * Created on the first setupLatLonLayer call and then only toggled.
     */
    private LatLonLayer _latLonLayer = null;

    /**
     * Live track overlay. It is created only when absent and _currMap is set, and it is removed
     * and nulled on pause.
     */
    private RealtimeTrackOverlay _rtto = null;

    /**
     * Two inflaters exist. mInflater comes from the constructor and inflates the edit footers;
     * _inflater is fetched lazily by getInflater for everything else. Both come from the same
     * system service.
     */
    private LayoutInflater mInflater;
    private ActivityWithBuiltInDialogs _activity;

    /**
     * The context must be an ActivityWithBuiltInDialogs, or the cast throws. Many methods further
     * cast getContext() to TrackNavigatorActivity, so in practice the host is that activity.
     */
    public TrackListScreenNavigator(Context context) {
        super(context);
        mInflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _activity = (ActivityWithBuiltInDialogs)context;
    }


    /**
     * Creates the adapter and container once, then rebuilds the adapter's rows on every call.
     * Browse mode (type 0, no choice, tap opens the day list) and edit mode (type 2, multiple
     * choice, Delete/Cancel footer, taps off) are switched by editMode. The container's tag holds
     * its child index.
     */
    View getMapnameListView(boolean editMode) {

        if(_resortNameAdapter == null) {
            Context context = getContext();
            _resortNameAdapter = new MapnameListAdapter(context, MapnameListAdapter.TRACKVIEW_MODE);
        }

        if(_resortNameViewContainer == null) {
            LayoutInflater inflater = getInflater();
            _resortNameViewContainer = (FrameLayout) inflater.inflate(R.layout.list_view_empty_in_frame, null);
            _resortNameView = (ListView)_resortNameViewContainer.findViewById(R.id.list);
            View emptyView = _resortNameViewContainer.findViewById(R.id.empty);
            _resortNameView.setEmptyView(emptyView);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. Adding the child also stores its index
            // as the view's tag.
            addNewView(_resortNameViewContainer, new FrameLayout.LayoutParams(-1,-2));
        }

        if(editMode == false) {
            _resortNameAdapter.setType(0);
            _resortNameAdapter.buildAdapter();
            _resortNameView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            // The same footer object is removed on every browse rebuild, so toggling never
            // attaches it twice. ListView ignores removing a footer it does not hold.
            View footer = getMapnameListViewEditFooter();
            _resortNameView.removeFooterView(footer);
            _resortNameView.setAdapter(_resortNameAdapter);
            _resortNameView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    MapnameClickBody((ListView)parent, view, position, id);
                }
            });

        } else {
            _resortNameAdapter.setType(2);
            _resortNameAdapter.buildAdapter();
            _resortNameView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            View footer = getMapnameListViewEditFooter();
            // The footer is added before setAdapter, which older ListView versions require for
            // footers to appear.
            _resortNameView.addFooterView(footer);
            _resortNameView.setAdapter(_resortNameAdapter);
            // In edit mode taps only toggle checks, so the browse click handler is removed.
            _resortNameView.setOnItemClickListener(null);
        }



        return _resortNameViewContainer;
    }

    /**
     * Any non-null row opens the day list in browse mode by pushing its tagged index. The day list
     * is the same for every map row, because getDaynameView loads day entries with a fixed filter
     * rather than the tapped map's key.
     */
    public void MapnameClickBody(ListView parent, View view, int position, long id) {

        ListAdapter adapter = parent.getAdapter();
        Object tobj = adapter.getItem(position);

        if(tobj != null) {
            Pair pair = (Pair)tobj;
            String first = (String) pair.first;
            String second = (String) pair.second;
            View lv = getDaynameView(false);
            Integer integ = (Integer)lv.getTag();
            if(integ != null) {
                int index = integ.intValue();
                pushCurrentView(index);
            }
        }
    }

    /**
     * Built once. Delete collects the checked maps and starts the worker; Cancel toggles the list
     * back to browse mode.
     */
    View getMapnameListViewEditFooter() {
        if(_footerMapNameEdit == null) {
            _footerMapNameEdit = mInflater.inflate(R.layout.two_horizontal_buttons, null);

            Button leftButton = (Button)_footerMapNameEdit.findViewById(R.id.leftButton);
            leftButton.setText("Delete");
            leftButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    deleteSelectedMapTracks();
                }
            });
            Button rightButton = (Button)_footerMapNameEdit.findViewById(R.id.rightButton);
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
     * The map list has no header views, so checked position ii equals adapter index ii. Selected
     * map keys (pair.first) are collected. An empty selection shows a prompt. Otherwise a
     * non-cancellable progress dialog (id 3) opens and a StorageOpWorker with op type 1 runs on a
     * new thread, reporting back through operationDone with op type 1.
     */
    private void deleteSelectedMapTracks() {
        _storageWorker = null;

        int numEle  = _resortNameAdapter.getCount();

        Vector vec = new Vector();


        for(int ii = 0; ii < numEle; ii++) {
            boolean selected = _resortNameView.isItemChecked(ii);
            if(selected) {
                Pair pair = (Pair)_resortNameAdapter.getItem(ii);
                String mapKey = (String)pair.first;
                vec.addElement(mapKey);
            }
        }

        if(vec.size() == 0) {
            String title = "Select maps";
            String msg = "Please select maps whose tracks you want to delete.";

            _activity.prepareInfoDialog(title, msg, null);
            _activity.showDialog(1);

        } else {

            _activity.prepareNonCancellableProgressDialog("Deleting tracks for selected maps.", "Please wait while we delete all tracks for  the selected maps...");
            _activity.showDialog(3);
            _storageWorker = new StorageOpWorker(this, 1);
            _storageWorker.setDeleteAllTracksForMapsArgs(vec);
            Thread thr = new Thread(_storageWorker);
            thr.start();
        }

    }


    /**
     * Runs on the UI thread via operationDone. It closes progress dialog 3 (a failure is ignored),
     * shows success or the worker's message, and then toggles the list out of edit mode. The
     * toggle takes effect only if the map-name screen is still the current view.
     */
    private void PostDeleteAllTracksForMapsBody(int opType, boolean succ, String mesg) {

        if(_storageWorker != null) {
            _storageWorker = null;
            try {
                _activity.dismissDialog(3);
            } catch(Exception exc) {
                //Error in dismiss dialog.
            }

            String title, msg;

            if(succ) {
                title = "Deletion successful";
                msg = "Tracks for selected maps deleted successfully.";
            } else {
                title = "Deletion failed";
                msg = mesg;
            }

            _activity.prepareInfoDialog(title, msg, null);
            _activity.showDialog(1);

            cancelEditMapTracksMode();


        }
    }

    /**
     * Called only while the list is in edit mode, so the toggle in editMapNamesAction turns edit
     * mode off.
     */
    private void cancelEditMapTracksMode() {
        editMapNamesAction();
    }

    /**
     * Edit mode is not a separate flag; it is any choice mode other than NONE. The result is false
     * before the list exists.
     */
    public boolean isEditMapNamesMode() {
        boolean editing = false;
        if(_resortNameView != null) {
            int mode = _resortNameView.getChoiceMode();
            if(mode != ListView.CHOICE_MODE_NONE) {
                editing = true;
            }
        }
        return editing;
    }

    /**
     * Flips between browse and edit mode by rebuilding the list, but only while the map-name
     * screen is current; from any other screen nothing happens.
     */
    public void editMapNamesAction() {
        int currViewType = getCurrentViewType();
        if(currViewType == MAP_NAMES_VIEW_TYPE) {
            boolean editMode = isEditMapNamesMode();
            if(editMode) {
                editMode = false;
                View lv = getMapnameListView(editMode);
            } else {
                editMode = true;
                View lv = getMapnameListView(editMode);
            }
        }
    }

    /**
     * Replaces the current map pair that later map lookups read through _currMap.first and
     * .second.
     */
    public void setRegionName(String mapKey, String viewName) {
        _currMap = new Pair(mapKey, viewName);
    }

    /**
     * Clears the adapter and reloads every day entry from TrackStore on each call. A failure shows
     * a toast and leaves the list empty or partial. The container is created once; browse and edit
     * modes switch exactly as in getMapnameListView.
     */
    View getDaynameView(boolean editMode) {

        Context context = getContext();

        if(_dayNameAdapter == null) {
            _dayNameAdapter = new VectorBasedListAdapter(context);
        }

        _dayNameAdapter.removeAllElements();


        TrackStore instance = TrackStore.getInstance();

        try {

            Vector dayV = instance.getDayEntries("");
            Enumeration dayI = dayV.elements();

            while(dayI.hasMoreElements()) {
                TrackStore.DayEntry dayEntry = (TrackStore.DayEntry)dayI.nextElement();
                DaynameListElement delf = new DaynameListElement(dayEntry);
                _dayNameAdapter.addElement(delf);
            }
        } catch(Exception ex) {
            String msg = "Error getting tracks:" + ex.toString();
            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
            toast.show();
        }

        if(_dayNameContainerView == null) {
            LayoutInflater inflater = getInflater();
            _dayNameContainerView = (FrameLayout) inflater.inflate(R.layout.list_view_empty_in_frame, null);
            _dayNameView = (ListView)_dayNameContainerView.findViewById(R.id.list);
            View emptyView = _dayNameContainerView.findViewById(R.id.empty);
            _dayNameView.setEmptyView(emptyView);

            addNewView(_dayNameContainerView, new FrameLayout.LayoutParams(-1,-2));

        }


        // Browse mode: plain list, no footer, and a tap opens that day's tracks.
        if(editMode == false) {
            _dayNameAdapter.setType(0);
            _dayNameView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            View footer = getDaynameListViewEditFooter();
            _dayNameView.removeFooterView(footer);

            _dayNameView.setAdapter(_dayNameAdapter);
            _dayNameView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    DaynameClickBody((ListView)parent, view, position, id);
                }
            });

        } else {
            // Edit mode: multiple choice with the Delete/Cancel footer added before setAdapter,
            // and taps only toggle checks.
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
     * Built once. Delete collects the checked days; Cancel leaves edit mode.
     */
    View getDaynameListViewEditFooter() {
        if(_footerDayNameEdit == null) {
            _footerDayNameEdit = mInflater.inflate(R.layout.two_horizontal_buttons, null);

            Button leftButton = (Button)_footerDayNameEdit.findViewById(R.id.leftButton);
            leftButton.setText("Delete");
            leftButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    deleteSelectedDayNames();
                }
            });
            Button rightButton = (Button)_footerDayNameEdit.findViewById(R.id.rightButton);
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
     * The day list has no header, so positions map straight to adapter indices. The checked
     * DayEntry objects go to a StorageOpWorker with op type 2 behind progress dialog id 3; an
     * empty selection only shows a prompt.
     */
    private void deleteSelectedDayNames() {
        _storageWorker = null;

        int numEle  = _dayNameAdapter.getCount();

        Vector vec = new Vector();


        for(int ii = 0; ii < numEle; ii++) {
            boolean selected = _dayNameView.isItemChecked(ii);
            if(selected) {
                DaynameListElement pair = (DaynameListElement)_dayNameAdapter.getItem(ii);
                TrackStore.DayEntry dayEntry = pair.getDayEntry();

                vec.addElement(dayEntry);
            }
        }

        if(vec.size() == 0) {
            String title = "Select days";
            String msg = "Please select days whose tracks you want to delete.";

            _activity.prepareInfoDialog(title, msg, null);
            _activity.showDialog(1);

        } else {
            _activity.prepareNonCancellableProgressDialog("Deleting tracks for selected days.", "Please wait while we delete all tracks for  the selected days...");
            _activity.showDialog(3);
            _storageWorker = new StorageOpWorker(this, 2);
            _storageWorker.setDeleteAllTracksForDaysArgs(vec);
            Thread thr = new Thread(_storageWorker);
            thr.start();
        }
    }

    /**
     * Same flow as the map delete handler, but for op type 2. Once the guard has consumed the
     * worker, a second call does nothing.
     */
    private void PostDeleteAllTracksForDaysBody(int opType, boolean succ, String mesg) {

        if(_storageWorker != null) {
            _storageWorker = null;

            try {
                _activity.dismissDialog(3);
            } catch(Exception exc) {
                //Error in dismiss dialog.
            }

            String title, msg;

            if(succ) {
                title = "Deletion successful";
                msg = "Tracks for selected days deleted successfully.";
            } else {
                title = "Deletion failed";
                msg = mesg;
            }

            _activity.prepareInfoDialog(title, msg, null);
            _activity.showDialog(1);

            cancelEditDayNamesMode();


        }
    }

    /**
     * Invoked only from the edit footer, so the toggle always returns the list to browse mode.
     */
    private void cancelEditDayNamesMode() {
        editDayNamesAction();
    }

    /**
     * Toggles the day list between browse and edit mode, only while the day screen is current.
     */
    public void editDayNamesAction() {
        int currViewType = getCurrentViewType();
        if(currViewType == DAY_NAMES_VIEW_TYPE) {
            boolean editMode = isEditDayNamesMode();
            if(editMode) {
                editMode = false;
                View lv = getDaynameView(editMode);
            } else {
                editMode = true;
                View lv = getDaynameView(editMode);
            }
        }
    }

    /**
     * True for any choice mode other than NONE; false before the list exists.
     */
    public boolean isEditDayNamesMode() {
        boolean editing = false;
        if(_dayNameView != null) {
            int mode = _dayNameView.getChoiceMode();
            if(mode != ListView.CHOICE_MODE_NONE) {
                editing = true;
            }
        }
        return editing;
    }

    /**
     * Opens the tapped day's tracks: it reloads the shared track list in TRACK_MODE and pushes its
     * tagged index.
     */
    public void DaynameClickBody(ListView parent, View view, int position, long id) {

        ListAdapter adapter = parent.getAdapter();
        Object tobj = adapter.getItem(position);

        if(tobj != null) {
            DaynameListElement ele = (DaynameListElement)tobj;
            TrackStore.DayEntry dayEntry = ele.getDayEntry();
            ListView lv = getTracknameListView(TRACK_MODE, dayEntry);
            Integer integ = (Integer)lv.getTag();
            if(integ != null) {
                int index = integ.intValue();
                pushCurrentView(index);
            }
        }
    }

    /**
     * The adapter is cleared first, so any failure leaves an empty or partial list. A null day
     * entry is thrown as an IOException so it shares the toast path with store errors.
     */
    void readTrackListTrackMode(TrackStore.DayEntry dayEntry) {

       Context context = getContext();
        _trackNameAdapter.removeAllElements();


        TrackStore instance = TrackStore.getInstance();

        try {

            if(dayEntry == null) {
                String msg = "DayEntry should be set before reading track list.";
                throw new IOException(msg);
            } else {
                Vector trkEntryV = dayEntry.getTrackEntries();
                Enumeration trkEntryI = trkEntryV.elements();

                while(trkEntryI.hasMoreElements()) {
                    TrackStore.TrackEntry trkEntry = (TrackStore.TrackEntry)trkEntryI.nextElement();

                    TracknameListElement entry = new TracknameListElement(trkEntry);
                    _trackNameAdapter.addElement(entry);
                }
            }


        } catch(Exception e) {
            String msg = "Error opening store: " + e.toString();
            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
            toast.show();
        }
    }


    /**
     * Reads imported routes from RouteDb as key/name pairs. Each row resolves its TrackEntry from
     * RouteDb only when asked, not while the list is built.
     */
    void readTrackListRouteMode() {

        Context context = getContext();
        _trackNameAdapter.removeAllElements();

        try {
            RouteDb routedb = RouteDb.getInstance();
            Enumeration iter = routedb.importedTrackKeys();
            while (iter.hasMoreElements()) {
                Pair pair = (Pair)iter.nextElement();
                String key = (String)pair.first;
                String value = (String)pair.second;
                ImportedTracknameListElement entry = new ImportedTracknameListElement(key, value);
                _trackNameAdapter.addElement(entry);
            }
        } catch(Exception e) {
            String msg = "Error opening store: " + e.toString();
            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Records the mode and day, then refills the adapter. The first call creates the ListView with
     * a header (select-all, play, view, stats), a footer with the follow button, and
     * multiple-choice mode, and adds it as a child. Later calls only reattach the adapter. The
     * footer is visible only in ROUTE_MODE; INVISIBLE keeps its space in the layout.
     */
    ListView getTracknameListView(int mode, TrackStore.DayEntry dayEntry) {
        boolean allowfooter;

        if(mode == ROUTE_MODE) {
            allowfooter = true;
        } else {
            allowfooter = false;
        }

        _trackNameViewMode = mode;
        _currDayEntry = dayEntry;

        Context context = getContext();
        
        if(_trackNameAdapter == null) {
            _trackNameAdapter = new VectorBasedListAdapter(context);
            // Type 2 is set once at creation and shared by both modes.
            _trackNameAdapter.setType(2);
        }


        // A mode other than TRACK_MODE or ROUTE_MODE reloads nothing and leaves the previous rows
        // in place.
        if(mode == TRACK_MODE) {
            readTrackListTrackMode(dayEntry);
        } else if(mode == ROUTE_MODE){
            readTrackListRouteMode();
        }

        if(_trackNameView != null) {
            _trackNameView.setAdapter(_trackNameAdapter);
            View footer = getTrackViewFooter(_trackNameView);
            if(allowfooter) {
                footer.setVisibility(View.VISIBLE);
            } else {
                footer.setVisibility(View.INVISIBLE);
            }
            return _trackNameView;
        } else {

            _trackNameView = new ListView(context);
            _trackNameView.setItemsCanFocus(false);
            _trackNameView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            // The header must be built before the listener line, because getTrackViewHeader is
            // what assigns _selectAll.
            View header = getTrackViewHeader(_trackNameView);

            //For the check box.
            _selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    selectAllAction();
                }
            });


            // The header takes list position 0. Every selection loop therefore checks position ii
            // + getHeaderViewsCount() for adapter index ii; for example, adapter row 2 is list
            // position 3.
            _trackNameView.addHeaderView(header);


            View footer = getTrackViewFooter(_trackNameView);
            if(allowfooter) {
                footer.setVisibility(View.VISIBLE);
            } else {
                footer.setVisibility(View.INVISIBLE);
            }
            _trackNameView.addFooterView(footer);



            //For the play, view and stats buttons.

            Button playButton = (Button)header.findViewById(R.id.playButton);
            Button viewButton = (Button)header.findViewById(R.id.viewButton);
            Button statsButton = (Button)header.findViewById(R.id.statsButton);

            playButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    playAction();
                }
            });

            viewButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    viewAction();
                }
            });

            statsButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    statsAction();
                }
            });
            
            // The follow button lives in the shared footer, which is visible only in route mode.
            if(footer != null) {
            	Button followButton = (Button)footer.findViewById(R.id.firstButton);
                followButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                    	followRouteAction();
                    }
                });

            }
            


            // Added as a child before the adapter is set. addNewView stores the child index in the
            // tag that callers push.
            addNewView(_trackNameView, new FrameLayout.LayoutParams(-1,-2));
            _trackNameView.setAdapter(_trackNameAdapter);

            return _trackNameView;
        }
    }

    /**
     * True only when MapDb holds the key. getCurrMapKey also accepts base map keys.
     */
    private boolean mapExists(String mapKey) {
        MapDb mapDb = MapDb.getInstance();
        return mapDb.mapExists(mapKey);
    }

    /**
     * Takes the first key of MapDb's enumeration, with the view name from the first element of its
     * properties pair. Returns null when MapDb has no keys.
     */
    public  Pair getAnyMapPairToShow() {

        Pair pair = null;

        MapDb mapDb = MapDb.getInstance();
        Enumeration mapKeys = mapDb.keys();

        if (mapKeys.hasMoreElements()) {
            String mapKey = (String) mapKeys.nextElement();
            Pair props = mapDb.getMapProperties(mapKey);
            String viewName = (String) props.first;

            pair = new Pair(mapKey, viewName);
        }

        return pair;
    }

    /**
     * Starts from "anyquad". The key comes from _currMap, or when _currMap is null from the first
     * MapDb entry, which is also stored in _currMap. The result is null unless it is a base map
     * key or exists in MapDb. Example: _currMap null and MapDb empty leaves "anyquad", kept only
     * if BaseMap recognises it.
     */
    private String getCurrMapKey() {

        String mapKey = "anyquad";
        if (_currMap == null) {
            Pair pair = getAnyMapPairToShow();
            if(pair != null) {
                _currMap = pair;
                mapKey = (String) _currMap.first;
            }
        } else {
            mapKey = (String) _currMap.first;
        }

        boolean haveMap = BaseMap.isBaseMapKey(mapKey) || mapExists(mapKey);


        if(haveMap == false) {
            mapKey = null;
        }

        return mapKey;
    }

    /**
     * On the first checked track it takes the map view's unique track and builds one loader for
     * the current map; every later checked track is added to that loader. The loader runs on a new
     * thread behind cancellable dialog id 0, and the result comes back through
     * allUniqueTracksLoaded. With nothing checked a prompt is shown instead.
     */
    public void viewAction() {
        _cut = null;

        Context context = getContext();

        String mapKey = getCurrMapKey();
        if(mapKey == null) {
            String viewName = ANY_QUAD_VIEW_NAME;
            String mesg = "You do not have the map for: " + viewName + ". Please download the map for " + viewName + " to view your tracks.";

            String title = "Map not found";            
            TrackNavigatorActivity activity = (TrackNavigatorActivity)context;
            activity.prepareInfoDialog(title, mesg, null);
            activity.showDialog(1);
        } else {
            int numTracks = _trackNameAdapter.getCount();
            int numHeaders = _trackNameView.getHeaderViewsCount();

            for(int ii = 0; ii < numTracks; ii++) {
                boolean selected = _trackNameView.isItemChecked(ii+numHeaders);

				if (selected) {
					Object obj = _trackNameAdapter.getItem(ii);
					if (obj != null) {
						TrackEntryHolder ele = (TrackEntryHolder) obj;
						TrackStore.TrackEntry trackEntry = ele.getTrackEntry();

						if (_cut == null) {
							MapViewLayout mlv = getContainerMapView(mapKey);
							EdgeUniqueTrack ut = mlv._mapView.getUniqueTrack();
							_cut = new CancellableUniqueTrackLoader(ut, this, mapKey, true);
						}

						_cut.addTrackEntry(trackEntry);
					}
				}
            }

			if (_cut != null) {
				TrackNavigatorActivity activity = (TrackNavigatorActivity)context;
				activity.prepareCancellableDialog("Loading Tracks", "Loading selected tracks.....", _cut);
				activity.showDialog(0);
				new Thread(_cut).start();
			} else {
				String title = "Select Tracks";
				String msg = "Please select tracks to view.";

				TrackNavigatorActivity activity = (TrackNavigatorActivity)getContext();
				activity.prepareInfoDialog(title, msg, null);
				activity.showDialog(1);
			}
        }
    }

    /**
     * Runs on the UI thread after loading. It closes dialog 0 (a failure is ignored) and either
     * reports the error or pushes the map screen so the loaded tracks are shown.
     */
    private void popAllScreensAfterTrackLoad(boolean err, String errStr) {
        TrackNavigatorActivity activity = (TrackNavigatorActivity)getContext();
        try {
            activity.dismissDialog(0);
        } catch(Exception exc) {
            //Error in dismiss dialog.
        }


        if(err) {
            activity.prepareInfoDialog("Error", errStr, null);
            activity.showDialog(1);
        } else {
            String mapKey = (String)_currMap.first;

            MapViewLayout mlv = getContainerMapView(mapKey);
            Integer integ = (Integer)mlv.getTag();
            if(integ != null) {
                int index = integ.intValue();
                pushCurrentView(index);
            }
        }
    }

    /**
     * Called by the track loader. On success it centres the map on the track's start node at the
     * track's zoom and adds the track. The dialog and screen change are posted to the UI thread
     * through ScreenPopper, even on error.
     */
    public void allUniqueTracksLoaded(EdgeUniqueTrack ut, boolean err, String errStr) {
        _cut = null;
        if(err == false && ut != null) {
            String mapKey = (String)_currMap.first;
            MapViewLayout mlv = getContainerMapView(mapKey);

            CanvasPoint cp = ut.getStartNode();
            int utZoom = ut.getZoom();

            if(cp != null) {
                mlv._mapView.changeMapCenter(cp, utZoom);
            }
            mlv._mapView.addUniqueTrack(ut);
        }

        ScreenPopper scp = new ScreenPopper(err, errStr);
        Activity currActivity = (Activity)getContext();
        currActivity.runOnUiThread(scp);
    }

    /**
     * Carries the error flag and text into a Runnable so popAllScreensAfterTrackLoad runs on the
     * UI thread.
     */
    private class ScreenPopper implements Runnable {
        boolean _err = false;
        String _errStr = null;
        ScreenPopper(boolean err, String errStr) {
            _err = err;
            _errStr = errStr;
        }
        
        public void run() {
            popAllScreensAfterTrackLoad(_err, _errStr);
        }   
    }

    /**
     * Queues every segment of every checked track for animation on the current map. A track whose
     * segments cannot be read shows an error dialog, but the loop goes on. The map is pushed and
     * animation started only if at least one segment was queued. Example: two tracks checked, the
     * first fails and the second has 3 segments; the error dialog appears and the 3 segments
     * animate.
     */
    public void playAction() {
        Context context = getContext();

        String mapKey = getCurrMapKey();
        if(mapKey == null) {
            String viewName = ANY_QUAD_VIEW_NAME;
            String mesg = "You do not have the map for: " + viewName + ". Please download the map for " + viewName + " to play your tracks.";

            String title = "Map not found";            
            TrackNavigatorActivity activity = (TrackNavigatorActivity)context;
            activity.prepareInfoDialog(title, mesg, null);
            activity.showDialog(1);
        } else {
            MapViewLayout mlv = getContainerMapView(mapKey);
            boolean  somethingSelected = false;
            int numTracks = _trackNameAdapter.getCount();
            int numHeaders = _trackNameView.getHeaderViewsCount();

            
            for(int ii = 0; ii < numTracks; ii++) {
                boolean selected = _trackNameView.isItemChecked(ii+numHeaders);

                if(selected) {
                    Object obj = _trackNameAdapter.getItem(ii);
                    if(obj != null) {
                        TrackEntryHolder ele = (TrackEntryHolder)obj;
                        TrackStore.TrackEntry trackEntry = ele.getTrackEntry();

                        try {

                            Vector trksegV = trackEntry.getTrackSegmentEntries();
                            Enumeration trksegI = trksegV.elements();

                            while(trksegI.hasMoreElements()) {
                                TrackStore.TrackStoreEntry entry = (TrackStore.TrackStoreEntry)trksegI.nextElement();
                                mlv._mapView.addTrackStoreEntryToAnimate(entry);
                                somethingSelected = true;
                            }
                        } catch(Exception e) {
                            String mesg = "Error getting segments for track " + trackEntry.getName();
                            String title = "Error";
                            TrackNavigatorActivity activity = (TrackNavigatorActivity)context;
                            activity.prepareInfoDialog(title, mesg, null);
                            activity.showDialog(1);
                        }
                    }
                }
            }

            if(somethingSelected) {
                mlv._mapView.startAnimation();

                Integer integ = (Integer)mlv.getTag();
                if(integ != null) {
                    int index = integ.intValue();
                    pushCurrentView(index);
                }
            } else {
                String title = "Select Tracks";
                String msg = "Please select tracks to play.";

                TrackNavigatorActivity activity = (TrackNavigatorActivity)getContext();
                activity.prepareInfoDialog(title, msg, null);
                activity.showDialog(1);
            }
        }
    }

    /**
     * Collects the checked entries, even when there are none, and hands them to a new
     * RouteDbOperationUtil. Recorded tracks or imported routes are chosen by the list's mode. The
     * helper reports back through postOperBuildView.
     */
    public void deleteSpecificTracksAction() {
        _rdboutil = null;

        int numTracks = _trackNameAdapter.getCount();
        int numHeaders = _trackNameView.getHeaderViewsCount();
        Vector vec = new Vector();
        
        for(int ii = 0; ii < numTracks; ii++) {
            boolean selected = _trackNameView.isItemChecked(ii+numHeaders);
            if(selected) {
                Object obj = _trackNameAdapter.getItem(ii);
                if(obj != null) {
                    TrackEntryHolder ele = (TrackEntryHolder)obj;
                    TrackStore.TrackEntry trackEntry = ele.getTrackEntry();

                    vec.addElement(trackEntry);
                }
            }
        }
        
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
        _rdboutil = new RouteDbOperationUtil(activity, this);
        if(_trackNameViewMode == TRACK_MODE) {
			_rdboutil.deleteMyTracks(vec);
        } else if(_trackNameViewMode == ROUTE_MODE) {
            _rdboutil.deleteImportedRoutes(vec);
        }
       
    }

    /**
     * The scan stops at the second checked row and then shows a "multiple items" prompt. Otherwise
     * the single entry, or null when nothing is checked, is passed to rename. Only the first
     * checked row's entry is resolved.
     */
    public void renameSpecificRoutesAction() {
        _rdboutil = null;

        int numTracks = _trackNameAdapter.getCount();
        int numHeaders = _trackNameView.getHeaderViewsCount();
        TrackStore.TrackEntry trackEntry = null;
        boolean flagMultiSelected = false;

        for(int ii = 0; ii < numTracks; ii++) {
            boolean selected = _trackNameView.isItemChecked(ii+numHeaders);
            if(selected) {
                Object obj = _trackNameAdapter.getItem(ii);
                if(obj != null) {
                    TrackEntryHolder ele = (TrackEntryHolder)obj;
                    if(trackEntry != null) {
                        flagMultiSelected = true;
                        break;
                    }
                    trackEntry = ele.getTrackEntry();
                }
            }
        }

        if(flagMultiSelected) {
            String title = "Multiple items selected";
            String msg = "Please select specific item to rename.";

            _activity.prepareInfoDialog(title, msg, null);
            _activity.showDialog(1);

        } else {

            _rdboutil = new RouteDbOperationUtil(_activity, this);
            _rdboutil.rename(trackEntry);

        }

    }

    /**
     * Same collection as delete, but the entries are reversed, either as recorded tracks or as
     * imported routes depending on the list's mode.
     */
    public void reverseSpecificTracksAction() {
        _rdboutil = null;

        int numTracks = _trackNameAdapter.getCount();
        int numHeaders = _trackNameView.getHeaderViewsCount();
        Vector vec = new Vector();

        for(int ii = 0; ii < numTracks; ii++) {
            boolean selected = _trackNameView.isItemChecked(ii+numHeaders);
            if(selected) {
                Object obj = _trackNameAdapter.getItem(ii);
                if(obj != null) {
                    TrackEntryHolder ele = (TrackEntryHolder)obj;
                    TrackStore.TrackEntry trackEntry = ele.getTrackEntry();

                    vec.addElement(trackEntry);
                }
            }
        }

        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
        _rdboutil = new RouteDbOperationUtil(activity, this);
        if(_trackNameViewMode == TRACK_MODE) {
			_rdboutil.reverseMyTracks(vec);
        } else if(_trackNameViewMode == ROUTE_MODE) {
            _rdboutil.reverseImportedRoutes(vec);
        }

    }

    /**
     * Called by RouteDbOperationUtil when it finishes. Code 0 reloads the current day's tracks if
     * a day is known; codes 1, 3 and 6 reload the route list. Any other code only clears the
     * helper.
     */
    public void postOperBuildView(int oper) {
        _rdboutil = null;
        if(oper == 0) {
            if(_currDayEntry != null) {
                getTracknameListView(TRACK_MODE, _currDayEntry);
            }
        } else if(oper == 1 || oper == 3 || oper == 6) {
            getTracknameListView(ROUTE_MODE, null);
        }
    }

    /**
     * Shows stats for the checked tracks, reusing stored analysis when possible.
     */
    public void statsAction() {
        final boolean currentTrackOnly = false;
        showAnalysis(false, false, currentTrackOnly);
    }

    /**
     * Forces analysis from scratch for the checked tracks.
     */
    public void reanalyzeAction() {
        final boolean currentTrackOnly = false;
        showAnalysis(false, true, currentTrackOnly);
    }

    /**
     * Summary mode over the checked tracks.
     */
    public void summaryAction() {
        final boolean currentTrackOnly = false;
        showAnalysis(true, false, currentTrackOnly);
    }

    public void TracknameClickBody(ListView parent, View view, int position, long id) {

        ListAdapter adapter = parent.getAdapter();
        Object tobj = adapter.getItem(position);

        if(tobj != null) {
            TrackEntryHolder ele = (TrackEntryHolder)tobj;
            ele.getTrackEntry();


        }
    }


    /**
     * The child count before addView equals the index the new child receives, and that index is
     * stored as an Integer tag for later pushes. Tags stay valid only while no child is removed.
     */
    private void addNewView(View view, ViewGroup.LayoutParams params) {
        int numChildren = getChildCount();        
        addView(view, params);
        view.setTag(new Integer(numChildren));
    }

    /**
     * Stack of displayed child indices, kept by pushCurrentView and popCurrentView.
     */
    private ViewStack _lastViewIndexV = new ViewStack();

    /**
     * Pops the top entry. If the stack is then empty it returns -1 and leaves the display alone,
     * so the caller decides what to do. Otherwise it shows the new top and returns it. Example:
     * with 1 under 3, entry 3 is removed, child 1 is shown and 1 is returned. An empty stack
     * returns -1 at once.
     */
    public int popCurrentView() {

        int result;

        if(_lastViewIndexV.empty() == false) {
            _lastViewIndexV.pop();
            if(_lastViewIndexV.empty() == true) {
                result = -1;
            } else {
                Integer integ = (Integer)_lastViewIndexV.peek();
                result = integ.intValue();
                if(result != -1) {
                    setDisplayedChild(result);
                    _activity.supportInvalidateOptionsMenu();
                }
            }
        } else {
            result = -1;
        }

        return result;
    }

    /**
     * Turning the screen on respects the backlight preference. Turning it off always clears the
     * flag, whatever the preference says.
     */
    void keepScreenOn(boolean flag) {
        if(flag) {
            TrackStorePreferences prefs = TrackStorePreferences.getInstance();
            boolean screenOnAllowed = prefs.getBackLitOnAllowed();
            if(screenOnAllowed) {
                Window window = _activity.getWindow();
                if(window != null) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        } else {
            Window window = _activity.getWindow();
            if(window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            
        }
    }

    /**
     * Leaving the map screen ends its animations. The index is recorded before switching. Every
     * time the map screen is entered, auto-follow, route assistance, the lat/lon layer and the
     * live track overlay are restarted from the global tracking state, which restores them after
     * other screens. The options menu is invalidated last.
     */
    public void pushCurrentView(int index) {
        int currChild = getDisplayedChild();
        // The check needs the map to exist, be the current child and differ from the target;
        // re-pushing the map itself keeps animations running.
        if(_containerMapIndex >= 0 && currChild == _containerMapIndex && index != currChild) {
            _containerMapView._mapView.finishAllAnimations();
        }
        _lastViewIndexV.pushNewView(index, _viewsPopped);

        super.setDisplayedChild(index);

        if(_containerMapIndex >= 0 && index == _containerMapIndex) {
            if(TrackManager.getFollowLocationOn()) {
                startAutoFollow(true);
            }
            if(RouteAssistanceService.getRouteAssistanceOn()) {
                RouteAugmentedWithAssistance augmentedRoute = RouteAssistanceService.getAugmentedRoute();
                startRouteAssistance(augmentedRoute, null, true);
            }

            showLatLonLayerIfNecessary();

            setupRealtimeTrackOverlayIfNecessary();

        }

        _activity.supportInvalidateOptionsMenu();
    }


    /**
     * Matches the current child by identity against each screen field. Options, waypoint
     * collections and any unmatched child give -1, as does the track list when its mode is
     * unknown.
     */
    public int getCurrentViewType() {
        View currView = getCurrentView();

        if(currView != null) {
            if(_dayNameContainerView == currView) {
                return DAY_NAMES_VIEW_TYPE;
            } else if(_resortNameViewContainer == currView) {
                return MAP_NAMES_VIEW_TYPE;
            } else if(_trackNameView == currView) {
                if(_trackNameViewMode == TRACK_MODE) {
                    return TRACK_NAMES_VIEW_TYPE;
                } else if(_trackNameViewMode == ROUTE_MODE) {
                    return ROUTE_NAMES_VIEW_TYPE;
                }
            } else if(_containerMapView == currView) {
                return MAP_VIEW_TYPE;
            } else if(_statsView == currView) {
                return STATS_VIEW_TYPE;
            } else if(_nqv == currView) {
                return NEARBY_QUADS_VIEW_TYPE;
            } else if(_poiContainerView == currView) {
                return POI_LIST_VIEW_TYPE;
            } else if(_categoryPoiView == currView) {
                return CATEGORY_POI_VIEW_TYPE;
            } else if(_importManagerView == currView) {
                return IMPORT_MANAGER_VIEW_TYPE;
            }

        }

        return -1;
    }

    /**
     * Inflater fetched once from the context's system service.
     */
    private LayoutInflater getInflater() {

        if(_inflater == null) {
            _inflater =  (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        return _inflater;
    }

    /**
     * Inflated once against the list without attaching it; it also caches the select-all checkbox.
     */
    View getTrackViewHeader(ViewGroup parent){

        if(_trackHeaderView == null) {
            LayoutInflater inflater = getInflater();
            _trackHeaderView = inflater.inflate(R.layout.track_header, parent, false);
            _selectAll = (CheckBox)_trackHeaderView.findViewById(R.id.selectAll);
        }

        return _trackHeaderView;
    }

    /**
     * Inflated once and shared by both list modes. Only its visibility changes between them.
     */
    View getTrackViewFooter(ViewGroup parent){

        if(_trackFooterView == null) {
            LayoutInflater inflater = getInflater();
            _trackFooterView = inflater.inflate(R.layout.track_footer, parent, false);
        }
        
        return _trackFooterView;
    }

    /**
     * There is one map layout. A different key makes it switch maps in place through
     * prepareForMap. The first call creates it, adds it as a full-size child (-1,-1) and records
     * its child index. mapKey must not be null, because equals is called on it.
     */
    MapViewLayout getContainerMapView(String mapKey) {

        if(_containerMapView != null) {
            if(mapKey.equals(_containerMapView._mapKey) == false) {
                _containerMapView.prepareForMap(mapKey);
            }
            return _containerMapView;
        } else {
            Context context = getContext();
            MapViewLayout mlv = new MapViewLayout(context, mapKey);
            _containerMapView = mlv;
            addNewView(_containerMapView, new FrameLayout.LayoutParams(-1,-1));
            Integer integ = (Integer)_containerMapView.getTag();
            _containerMapIndex = integ.intValue();
            return _containerMapView;
        }
    }

    /**
     * Does nothing until the map layout exists.
     */
    public void clearAction() {
        if(_containerMapView != null) {
            _containerMapView.clearAction();
        }
    }

    /**
     * Created lazily. cancelBackgroundThreads pauses and nulls it, so the next use after a pause
     * creates a fresh one.
     */
    private TrackingController getTrackingController() {
        if(_controller == null) {
            _controller = new TrackingController(getContext());
        }

        return _controller;
    }

    /**
     * Refuses to start with a dialog when GPS is off. Otherwise it starts recording for the
     * current map and attaches the live overlay. _currMap must already be set.
     */
    public void startGpsTracking() {
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
        boolean gpsEnabled = GetCurrentLocation.isGpsEnabled(activity);

        if(gpsEnabled == false) {
            String title = "GPS Disabled";
            String mesg  = "GPS is disabled. Please enable GPS for tracking.";
            activity.prepareInfoDialog(title, mesg, null);
            activity.showDialog(1);
        } else {
            TrackingController ctrl = getTrackingController();
            String  mapKey = (String)_currMap.first;
            String viewName = (String)_currMap.second;

            ctrl.startTracking(mapKey, viewName);

            setupRealtimeTrackOverlay();

        }
    }

    /**
     * The success flag and the entry in progress are read before stopTracking, so they describe
     * the recording being stopped. An export prompt (reason 1) for that entry follows only when
     * recording succeeded, the rating alert was not shown, an entry exists and
     * FileUtil.ALLOW_PROMPT_EXPORT is set.
     */
    public void stopGpsTracking() {
        boolean wassucc = TrackManager.getRecordingSuccessful();

        TrackStore.TrackEntry currentTrackEntry = TrackManager.getTrackEntryInProgress();

        TrackingController ctrl = getTrackingController();
        ctrl.stopTracking();

        if(wassucc) {
            boolean ratingAlertShown = _activity.significantEventForRating(FeatureFlag.RECORD);
            if (!ratingAlertShown && currentTrackEntry != null && FileUtil.ALLOW_PROMPT_EXPORT) {
                Vector exportableV = new Vector();
                exportableV.addElement(currentTrackEntry);
                final int reasonForPrompt = 1;
                exportAction(true, exportableV, null, reasonForPrompt);
            }
        }

    }
    
    /**
     * With GPS on, it arms auto-follow on the map view, optionally centres it on the last known
     * location, keeps the screen on if allowed, starts the controller and attaches the live
     * overlay. _currMap must be set.
     */
    public void startAutoFollow(boolean initWithLastLocation) {
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
        boolean gpsEnabled = GetCurrentLocation.isGpsEnabled(activity);

        if(gpsEnabled == false) {
            String title = "GPS Disabled";
            String mesg  = "GPS is disabled. Please enable GPS for AutoFollow.";
            activity.prepareInfoDialog(title, mesg, null);
            activity.showDialog(1);
        } else {
            TrackingController ctrl = getTrackingController();
            String  mapKey = (String)_currMap.first;
            String viewName = (String)_currMap.second;
            
            MapViewLayout mlv = getContainerMapView(mapKey);
            MyLocButtonHelper mylocHelper = mlv.getMyLocButtonHelper();
            MyMapView mapView = mlv._mapView;
            mapView.setupAutoFollow(true, mylocHelper );

            if(initWithLastLocation) {
                Location lastLoc = TrackManager.getLastKnownLocation();
                if(lastLoc != null) {
                    mlv.updateLocationForAutoFollow(lastLoc);
                }
            }

            keepScreenOn(true);
            ctrl.startAutoFollow(mapKey, viewName, mlv);

            setupRealtimeTrackOverlay();

        }
    }

    /**
     * The success flag is read before stopping. NaN values clear the speed feedback. Auto-follow
     * and the location marker are removed and the screen-on flag cleared. A successful session
     * counts as a rating event.
     */
    public void stopAutoFollow() {
        boolean wassucc = TrackManager.getAutoFollowSuccessful();

        TrackingController ctrl = getTrackingController();
        ctrl.stopAutoFollow();

        String mapKey = (String)_currMap.first;
        MapViewLayout mlv = getContainerMapView(mapKey);
        mlv.setSpeedFeedbackView(Double.NaN, Double.NaN, false);
        MyMapView mapView = mlv._mapView;
        MyLocButtonHelper mylocHelper = mlv.getMyLocButtonHelper();
        mapView.setupAutoFollow(false, mylocHelper);
        mapView.clearMyLocation();
        keepScreenOn(false);
        mapView.invalidate();

        if(wassucc) {
            _activity.significantEventForRating(FeatureFlag.AUTO_FOLLOW);
        }

    }

    /**
     * Called by the analysis worker. It merges every entry into the first one, so the first entry
     * itself becomes the summary. Example: entries A, B, C give A.merge(B), then A.merge(C), and A
     * is shown. The input vector is emptied, and the result is posted to the UI thread.
     */
    public void allTracksAnalyzed(Vector userSegV, boolean err, String errStr) {
        TrackAnalysisEntry summary = null;
        if(err == false) {
            Enumeration iter = userSegV.elements();
            while(iter.hasMoreElements()) {
                Pair pair = (Pair)iter.nextElement();
                TrackAnalysisEntry tentry = (TrackAnalysisEntry)pair.second;
                if(summary == null) {
                    summary = tentry;
                } else {
                    summary.merge(tentry);
                }
            }
        }
        
        if(userSegV != null) {
            userSegV.removeAllElements();
        }

        _cta = null;
        PostAnalysisProcessor pap = new PostAnalysisProcessor(summary, err, errStr);
        _createSummaryMode = false;
        Activity currActivity = (Activity)getContext();
        currActivity.runOnUiThread(pap);
    }

    /**
     * Runs on the UI thread. It closes dialog 0, then shows the error, or pushes the stats screen
     * for a non-null summary. No summary and no error only closes the dialog.
     */
    private class PostAnalysisProcessor implements Runnable{
        TrackAnalysisEntry _summary;
        boolean _errFlag;
        String _errStr;
        PostAnalysisProcessor(TrackAnalysisEntry summary, boolean err, String errStr) {
            _summary = summary;
            _errFlag = err;
            _errStr = errStr;
        }

        public void run() {
           TrackNavigatorActivity activity = (TrackNavigatorActivity)getContext();
           try {
               activity.dismissDialog(0);
           } catch(Exception exc) {
               //Error dismissing dialog.
           }
           if(_errFlag) {
               activity.prepareInfoDialog("Error", _errStr, null);
               activity.showDialog(1);
           } else if(_summary != null) {
               View lv = getStatsView(_summary);
               Integer integ = (Integer)lv.getTag();
               if(integ != null) {
                   int index = integ.intValue();
                   pushCurrentView(index);
               }
           }
        }
    }

    /**
     * Needs a usable map key. It gathers either the track being recorded (currentTrackOnly) or the
     * checked tracks into one worker for that map, warning by toast if not locked to satellites.
     * The worker runs on a new thread behind cancellable dialog 0, and results arrive in
     * allTracksAnalyzed. An empty selection only shows a prompt.
     */
    public void showAnalysis(boolean showSummary, boolean forceAnalysisFromScratch, boolean currentTrackOnly) {
        _cta = null;

        Context context = getContext();

        String mapKey = getCurrMapKey();

        if(mapKey == null) {
            String viewName = ANY_QUAD_VIEW_NAME;
            String mesg = "Stats/Summary disabled - please download map of: " + viewName;
            String title = "Map not found";            
            TrackNavigatorActivity activity = (TrackNavigatorActivity)context;
            activity.prepareInfoDialog(title, mesg, null);
            activity.showDialog(1);
        } else {
            _createSummaryMode = showSummary;

            // Becomes true if any gathered track lacks completed analysis. It only lengthens the
            // progress message.
            boolean incompleteAnalyzedRunExists = false;
            if(currentTrackOnly) {
                TrackStore.TrackEntry trackEntry = TrackManager.getTrackEntryInProgress();
                if(trackEntry != null) {
                    boolean lockedToSats = TrackManager.getLockedToSats();
                    if(lockedToSats == false) {
                        String mesg = "App not locked to satellites. Stats may be missing/incomplete.";
                        Toast toast = Toast.makeText(getContext(), mesg, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (incompleteAnalyzedRunExists == false &&
                        (trackEntry.isRunAnalysisComplete() == false)) {
                        incompleteAnalyzedRunExists = true;
                    }
                    if(_cta == null) {
                        _cta = new CancellableTrackAnalysisBasic(this, mapKey);
                    }
                    _cta.addTrackEntry(trackEntry);
                }

            } else {
                int numTracks = _trackNameAdapter.getCount();
                int numHeaders = _trackNameView.getHeaderViewsCount();

                for(int ii = 0; ii < numTracks; ii++) {
                    boolean selected = _trackNameView.isItemChecked(ii+numHeaders);
                    if(selected) {
                        Object obj = _trackNameAdapter.getItem(ii);
                        if(obj != null) {
                            TrackEntryHolder ele = (TrackEntryHolder)obj;
                            TrackStore.TrackEntry trackEntry = ele.getTrackEntry();

                            if (incompleteAnalyzedRunExists == false &&
                                !trackEntry.isRunAnalysisComplete()) {
                                incompleteAnalyzedRunExists = true;
                            }

                            if(_cta == null) {
                                _cta = new CancellableTrackAnalysisBasic(this, mapKey);
                            }
                            _cta.addTrackEntry(trackEntry);
                        }
                    }
                }
            }

            if(_cta != null) {
                if(forceAnalysisFromScratch) {
                    _cta.setForceAnalysisFromScratch(true);
                }
                String msg = "Analyzing selected tracks.....";

                if(incompleteAnalyzedRunExists || forceAnalysisFromScratch) {
                    msg += "May take a few minutes to analyze" ;
                }

                TrackNavigatorActivity activity = (TrackNavigatorActivity)context;
                activity.prepareCancellableDialog("Track Analysis", msg, _cta);
                activity.showDialog(0);
                Thread thr = new Thread(_cta);
                thr.start();
            } else {
                String title = "Select Tracks";
                String msg = "Please select track for analysis.";

                TrackNavigatorActivity activity = (TrackNavigatorActivity)getContext();
                activity.prepareInfoDialog(title, msg, null);
                activity.showDialog(1);
            }
        }
    }

    /**
     * The builder and its view are created once and added as a child. Each call loads the new
     * summary and rebuilds the same view.
     */
    View getStatsView(TrackAnalysisEntry summary) {
        if(_statsViewBuilder == null) {
            Context context = getContext();
            _statsViewBuilder = new StatsViewBuilder(context);

            _statsView = _statsViewBuilder.getView();
            addNewView(_statsView, new FrameLayout.LayoutParams(-1,-2));

        }

        _statsViewBuilder.setStatsSummary(summary);
        _statsViewBuilder.buildView();

        return _statsViewBuilder.getView();
    }


    /**
     * Copies the checkbox state to every row, offset by the header count so the header itself is
     * never checked.
     */
    public void selectAllAction() {
        boolean selected = _selectAll.isChecked();

        int numTracks = _trackNameAdapter.getCount();
        int numHeaders = _trackNameView.getHeaderViewsCount();
        
        for(int ii = 0; ii < numTracks; ii++) {
            _trackNameView.setItemChecked(ii+numHeaders, selected);
        }

    }

    /**
     * Picks items in priority order: a single POI, else the given exportables, else the checked
     * track rows. The exporter is created only when an item exists, so it can reach the helper as
     * null. The arguments are kept for a retry only when the helper's shouldSaveExportActionArgs
     * says so.
     */
    public void exportAction(boolean forceRexport, Vector exportableV, Poi poi, int reasonForPrompt) {
        _savedExportActionArgs = null;

        String mkey = getCurrMapKey();
        if(mkey == null) {
            String viewName = ANY_QUAD_VIEW_NAME;
            String mesg = "You do not have the map for: " + viewName + ". Please download the map for " + viewName + " to export your tracks.";

            String title = "Map not found";            
            Context context = getContext();
            TrackNavigatorActivity activity = (TrackNavigatorActivity)context;
            activity.prepareInfoDialog(title, mesg, null);
            activity.showDialog(1);
        } else {

            TrackNavigatorActivity activity = (TrackNavigatorActivity)getContext();
            _cteutil = new CancellableTrackExporterUtil(activity, _pushOptionsView);

            CancellableTrackExporter cte = null;


            Context context = getContext();
            String mapKey = "";
            String viewName = "";
            
            if(poi != null){
                if(cte == null) {
                    cte = new CancellableTrackExporter(null, mapKey, viewName, context);
                }
                cte.addWayPoint(poi);

            } else if(exportableV != null) {
                Enumeration iter = exportableV.elements();
                while(iter.hasMoreElements()) {
                    Exportable itemToExport = (Exportable)iter.nextElement();
                    if(cte == null) {
                        cte = new CancellableTrackExporter(null, mapKey, viewName, context);
                    }
                    cte.addTrackEntry(itemToExport);
                }
            } else {
            
                int numHeaders = _trackNameView.getHeaderViewsCount();

                int numTracks = _trackNameAdapter.getCount();
                for(int ii = 0; ii < numTracks; ii++) {
                    if(_trackNameView.isItemChecked(ii+numHeaders)){
                        Object obj = _trackNameAdapter.getItem(ii);

                        if(obj != null) {
                            TrackEntryHolder ele = (TrackEntryHolder)obj;
                            TrackStore.TrackEntry trackEntry = ele.getTrackEntry();

                            if(cte == null) {
                                cte = new CancellableTrackExporter(null, mapKey, viewName, context);
                            }

                            cte.addTrackEntry(trackEntry);

                        }
                    }
                }
            }

            boolean saveArgs = _cteutil.shouldSaveExportActionArgs(cte);
            if(saveArgs) {
                _savedExportActionArgs = new Vector();
                _savedExportActionArgs.addElement(new Boolean(forceRexport));
                _savedExportActionArgs.addElement(exportableV);
                _savedExportActionArgs.addElement(poi);
                _savedExportActionArgs.addElement((new Integer(reasonForPrompt)));
            } else {
                _savedExportActionArgs = null;
            }

            _cteutil.exportSelectedTracksAction(cte, forceRexport, reasonForPrompt);
        }
    }

    /**
     * Rebuilds the call from the saved Vector in the order exportAction stored it: Boolean,
     * Vector, Poi, Integer. It does nothing when no arguments were saved.
     */
    private void retryExportActionIfNecessary() {
        if(_savedExportActionArgs != null) {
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
     * The exporter helper calls onClick from info dialog id 1. It closes that dialog and opens the
     * options screen, after whose Save the saved export is retried. exportOperationDone does
     * nothing here.
     */
    class CallBackToPushOptionsView implements CancellableTrackExporterUtil.CancellableTrackExporterUtilListener{
        public void onClick(DialogInterface dialog, int whichButton) {
            TrackNavigatorActivity context = (TrackNavigatorActivity)getContext();
            try {
                context.dismissDialog(1);
            } catch(Exception exc) {
                //Error in dismiss dialog.
            }

            optionsAction();
        }
        public void exportOperationDone(int reasonExportWasDone){

        }
    }

    /**
     * Built once with the Save and Cancel listeners above, then added as a child.
     */
    View getOptionsView() {
        if(_optBuilder == null) {
            Context context = getContext();
            _optBuilder  = new OptionsViewBuilder(context);
            _optBuilder.setSaveClickListener(_continueAfterOptionsSave);
            _optBuilder.setCancelClickListener(_continueAfterOptionsCancel);

            _optionsView = _optBuilder.getView();
            addNewView(_optionsView, new FrameLayout.LayoutParams(-1,-2));

        }

        return _optionsView;
    }

    /**
     * Switches the track list between multiple and no choice mode, only while the track screen is
     * current.
     */
    private void testToggleMode() {
        int currViewType = getCurrentViewType();
        if(currViewType == TRACK_NAMES_VIEW_TYPE) {
            int currMode = _trackNameView.getChoiceMode();
            if(currMode == ListView.CHOICE_MODE_MULTIPLE) {
                _trackNameView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            } else {
                _trackNameView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            }
        }
    }

    /**
     * Pushes the options screen by its tagged index.
     */
    public void optionsAction() {
        View lv = getOptionsView();
        Integer integ = (Integer)lv.getTag();
        if(integ != null) {
            int index = integ.intValue();
            pushCurrentView(index);
        }
    }

    /**
     * Forwarded only once the map layout exists.
     */
    public void mylocationAction() {
        if(_containerMapView != null) {
            _containerMapView.mylocationAction();
        }
    }


    /**
     * Reloads the day list in browse mode and shows it.
     */
    public void replayAction() {
        View lv = getDaynameView(false);
            Integer integ = (Integer)lv.getTag();
            if(integ != null) {
                int index = integ.intValue();
                pushCurrentView(index);
            }
    }

    public void addTracksAction() {

    }
    
    /**
     * Wired to the follow button in the route list's footer; runs in non-debug mode.
     */
    public void followRouteAction() {
    	startRouteAssistAction(false);
    }
    
    public void stopRouteAssistanceAction() {
    	stopRouteAssistance();
    }

    /**
     * Fails with a dialog when no usable map exists or route assistance is already running; true
     * only when neither applies.
     */
    private boolean canDoRouteAssistance() {
        boolean z = false;
        String mapKey = getCurrMapKey();
        if(mapKey == null) {
            String viewName = ANY_QUAD_VIEW_NAME;
            String mesg = "You do not have the map for: " + viewName + ". Please download the map for " + viewName + " to start route assistance.";

            String title = "Map not found";
            Context context = getContext();
            TrackNavigatorActivity activity = (TrackNavigatorActivity)context;
            activity.prepareInfoDialog(title, mesg, null);
            activity.showDialog(1);
        } else {
            if(RouteAssistanceService.getRouteAssistanceOn()) {
                String title = "Already on.";
                String msg = "Route assistance is already running. Please switch route assistance off and retry.";
                _activity.prepareInfoDialog(title, msg, null);
                _activity.showDialog(1);
            } else {
                z = true;
            }
        }
        return z;
    }

    /**
     * Clears any previous debug entry and makes sure the map layout exists so getMapViewParams can
     * return params. The map-expiry check then runs with a (ROUTE_ASSISTANCE_OPER_ID, debugMode)
     * pair, and work resumes in mapExpiryCheckResults. If no params are available, nothing further
     * happens.
     */
    private void startRouteAssistAction(boolean debugMode) {

        boolean cando = canDoRouteAssistance();

        if(cando){
            String mapKey = getCurrMapKey();
            _debugTrackEntry = null;
            MapViewLayout mlv = getContainerMapView(mapKey);

            Integer integ = new Integer(ROUTE_ASSISTANCE_OPER_ID);
            Boolean boolobj = new Boolean(debugMode);
            Pair pair = new Pair(integ, boolobj);

            MapViewParams viewParams = getMapViewParams();

            if(viewParams != null) {
                MapExpiredHelper mex = new MapExpiredHelper(_activity, viewParams, pair, this);
                mex.execute();
            }
        }
    }

    /**
     * Needs exactly one checked row. A second checked row shows a prompt, and no checked row does
     * nothing. In debug mode the entry is also kept for startRouteAssistance.
     */
    private void startRouteAssistActionBody(boolean debugMode) {
        int numTracks = _trackNameAdapter.getCount();
        int numHeaders = _trackNameView.getHeaderViewsCount();
        TrackStore.TrackEntry trackEntry = null;
        boolean flagMultiSelected = false;

        for(int ii = 0; ii < numTracks; ii++) {
            boolean selected = _trackNameView.isItemChecked(ii+numHeaders);
            if(selected) {
                Object obj = _trackNameAdapter.getItem(ii);
                if(obj != null) {
                    TrackEntryHolder ele = (TrackEntryHolder)obj;
                    if(trackEntry != null) {
                        flagMultiSelected = true;
                        break;
                    }
                    trackEntry = ele.getTrackEntry();
                }
            }
        }

        if(flagMultiSelected) {
            String title = "Multiple items selected";
            String msg = "Please select specific route for assisted follow.";

            _activity.prepareInfoDialog(title, msg, null);
            _activity.showDialog(1);
        } else if (trackEntry != null) {
            if(debugMode) {
                _debugTrackEntry = trackEntry;
            }
            startRouteAssistActionBodyForTrackEntry(trackEntry);


        }
    }


    /**
     * A track still being recorded cannot be followed. Otherwise the augmented route is prepared
     * on a new thread behind cancellable dialog 0, with the result arriving in
     * augmentedRouteLoaded.
     */
    private void startRouteAssistActionBodyForTrackEntry(TrackStore.TrackEntry trackEntry) {
        boolean isTrackBeingRecorded = trackEntry.isTrackEntryInProgress();
        if(isTrackBeingRecorded) {
            String title = "In Progress Track Selected";
            String msg = "You've selected a track that is currently being recorded. You cannot follow this track.";
            _activity.prepareInfoDialog(title, msg, null);
            _activity.showDialog(1);
        } else {
            Context context = getContext();

            _raft = new RouteAssistForTrackEntry(trackEntry, this);

            TrackNavigatorActivity activity = (TrackNavigatorActivity)context;
            activity.prepareCancellableDialog("Loading", "Preparing for assisted follow .....", _raft);
            activity.showDialog(0);
            Thread thr = new Thread(_raft);
            thr.start();
        }
    }

    /**
     * Resumes an action only when the expiry helper allows it. The Pair's first element selects
     * the action and its second element carries that action's argument.
     */
    public void mapExpiryCheckResults(boolean mapHasExpired, boolean okayToDoOperation, Object userObj) {
        if(okayToDoOperation && userObj != null) {
            Pair pair = (Pair)userObj;
            Integer integ = (Integer)pair.first;
            switch(integ.intValue()) {
                case ROUTE_ASSISTANCE_OPER_ID: {
                    Boolean boolobj = (Boolean)pair.second;
                    boolean debugMode = boolobj.booleanValue();
                    startRouteAssistActionBody(debugMode);
                    break;
                }
                case GOTO_WAYPOINT_OPER_ID: {
                    Poi poi = (Poi)pair.second;
                    gotoWayPointBody(poi);
                    break;
                }
            }
        }
    }

    /**
     * Rotates the map in 45-degree steps. Values wrap only once they pass 360: 315 + 45 stays 360,
     * and the next step gives 405, which becomes 45.
     */
    public void debugRotation() {
        if(_containerMapView != null) {
            MyMapView mapView = _containerMapView._mapView;
            if(mapView != null) {
                rotateTestAngle += 45.0f;
                if(rotateTestAngle > 360.0f) {
                    rotateTestAngle -= 360.0f;
                }
                mapView.testRotation(rotateTestAngle);
            }
        }
    }

    /**
     * Called by the route loader. It clears the loader and posts the result handling to the UI
     * thread.
     */
    public void augmentedRouteLoaded(final boolean err, final String errStr, final RouteAugmentedWithAssistance augmentedRoute) {
        _raft = null;
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
        activity.runOnUiThread(new Runnable(){
            public void run() {
                PostAugmentedRoutLoad(err, errStr, augmentedRoute);
            }
        });
    }

    /**
     * Closes dialog 0. On error it reports. Otherwise it stops auto-follow first, then centres the
     * map on the route's start at its zoom, shows the map and starts assistance with any debug
     * entry. The debug entry is cleared in every case.
     */
    private void PostAugmentedRoutLoad(boolean err, String errStr, RouteAugmentedWithAssistance augmentedRoute) {
        TrackNavigatorActivity activity = (TrackNavigatorActivity)getContext();
        try {
            activity.dismissDialog(0);
        } catch(Exception exc) {
            //Error dismissing dialog.
        }

        if(err) {
            activity.prepareInfoDialog("Error", errStr, null);
            activity.showDialog(1);
        } else {
            if(TrackManager.getFollowLocationOn()) {
                stopAutoFollow();
            }

            String mapKey = (String)_currMap.first;
            MapViewLayout mlv = getContainerMapView(mapKey);

            CanvasPoint cp = augmentedRoute.getStartNode();
            int utZoom = augmentedRoute.getZoom();

            if(cp != null) {
                mlv._mapView.changeMapCenter(cp, utZoom);
            }

            Integer integ = (Integer)mlv.getTag();
            if(integ != null) {
                int index = integ.intValue();
                pushCurrentView(index);
                startRouteAssistance(augmentedRoute, _debugTrackEntry, false);
            }
        }

        _debugTrackEntry = null;
    }

    /**
     * Common view of list rows that can yield a TrackEntry, so selection loops work the same in
     * both list modes.
     */
    interface TrackEntryHolder {
        public TrackStore.TrackEntry getTrackEntry();
    }


    /**
     * Row for a recorded track; it holds the entry directly.
     */
    class TracknameListElement implements VectorBasedListAdapter.ListElement, TrackEntryHolder{

        private TrackStore.TrackEntry _entry;

        public TracknameListElement(TrackStore.TrackEntry entry){
            _entry = entry;
        }

        public String getName(){
            return _entry.getName();
        }

        public TrackStore.TrackEntry getTrackEntry(){
            return _entry;
        }
    }

    /**
     * Row for an imported route. It keeps only the key and name and looks the entry up in RouteDb
     * on every getTrackEntry call.
     */
    class ImportedTracknameListElement implements VectorBasedListAdapter.ListElement, TrackEntryHolder{

        String _key;
        String _name;
        public ImportedTracknameListElement(String key, String name){
            _key = key;
            _name = name;
        }

        public String getName(){
            return _name;
        }

        public TrackStore.TrackEntry getTrackEntry(){
            RouteDb routedb = RouteDb.getInstance();
            TrackStore.TrackEntry entry = routedb.getTrackEntry(_key, _name);
            return entry;
        }
    }



    /**
     * Row for a day in the day list; delete and open use its DayEntry.
     */
    private class DaynameListElement implements VectorBasedListAdapter.ListElement {

        TrackStore.DayEntry _dayEntry;

        public DaynameListElement(TrackStore.DayEntry dayEntry) {
            _dayEntry = dayEntry;
        }

        public String getName() {
            return _dayEntry.getName();
        }

        private TrackStore.DayEntry getDayEntry() {
            return _dayEntry;
        }

    }


    /**
     * Replaces the text of the existing info dialog on the UI thread. It does not show the dialog.
     */
    public void allTestTracksGenerated(boolean err, String mesg) {
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
        activity.runOnUiThread(new Runnable(){
            public void run(){
                AlertDialog adl = activity.getInfoDialog();
                adl.setMessage(mesg);
            }
        }
        );
    }

    /**
     * Called when the activity pauses. Workers are cancelled; controllers and helpers get
     * OnActivityPause; all are nulled. The toast names only the last cancelled worker: with both
     * _cut and _cta set it reads " Track analysis cancelled due to activity pause by system."
     * Paused helpers trigger no toast. The live overlay is removed and the screen-on flag cleared.
     */
    public void cancelBackgroundThreads() {
        TrackNavigatorActivity activity = (TrackNavigatorActivity)getContext();

        clearAction();

        String mesg = "";
        boolean somethingCancelled = false;
        
        if(_cut != null) {
            _cut.cancel();
            _cut = null;
            somethingCancelled = true;
            mesg = " Track view ";
        }

        if(_cta != null) {
            _cta.cancel();
            _cta = null;
            somethingCancelled = true;
            mesg = " Track analysis ";
        }

        if(_oper != null) {
            _oper.cancel();
            _oper = null;
            somethingCancelled = true;
            mesg = " WayPoint Save/Edit ";
        }

        if(_locationGetter != null) {
            _locationGetter.cancel();
            _locationGetter = null;
            somethingCancelled = true;
            mesg = " WayPoint Creation ";
        }

        if(_cteutil != null) {
            _cteutil.OnActivityPause();
            _cteutil = null;
        }

        if(_controller != null) {
            _controller.OnActivityPause();
            _controller = null;
        }

        if(_routeAssistController != null) {
            _routeAssistController.OnActivityPause();
            _routeAssistController = null;
            removeUIElementsForAisstance();
        }

        if(_snqu != null) {
            _snqu.OnActivityPause();
            _snqu = null;
        }

        if(_mapdutil != null) {
            _mapdutil.OnActivityPause();
            _mapdutil = null;
        }

        if(_rdboutil != null) {
            _rdboutil.OnActivityPause();
            _rdboutil = null;
        }

        if(_ifu != null) {
            _ifu.OnActivityPause();
            _ifu = null;
        }

        if(_raft != null) {
            _raft.cancel();
            _raft = null;
        }

        if(_ersu != null) {
            _ersu.cancel();
            _ersu = null;
        }

        pauseOrStopRealtimeTrackOverlay();


        try {
            activity.dismissDialog(0);
        } catch(Exception exc) {
            //Error dismissing dialog
        }

        if(somethingCancelled) {
            mesg += "cancelled due to activity pause by system.";
            Toast toast = Toast.makeText(activity, mesg, Toast.LENGTH_LONG);
            toast.show();
        }
        
        keepScreenOn(false);

    }

    /**
     * Restores what the pause tore down. The export and download helpers are kept only if they
     * report something to resume. Auto-follow, route assistance and the station layer restart only
     * when _currMap is set. The screen stays on only while auto-follow or assistance restarted.
     */
    public void OnActivityResume() {

        TrackNavigatorActivity activity = (TrackNavigatorActivity)getContext();
        _cteutil = new CancellableTrackExporterUtil(activity, _pushOptionsView);
        boolean resumed = _cteutil.OnActivityResume();
        if(resumed == false) {
            _cteutil = null;
        }

        _mapdutil = new MapDownloadUtil(activity, null);
        if( _mapdutil.OnActivityResume() == false) {
            _mapdutil = null;
        }

        boolean autoFollowOn = false;
        if(_currMap != null && TrackManager.getFollowLocationOn()) {
            startAutoFollow(true);
            autoFollowOn = true;
        }

        boolean assistanceOn = false;
        if(_currMap != null && RouteAssistanceService.getRouteAssistanceOn()) {
            RouteAugmentedWithAssistance augmentedRoute = RouteAssistanceService.getAugmentedRoute();
            startRouteAssistance(augmentedRoute, null, true);
            assistanceOn = true;

        }

        if(_currMap != null && _seol != null) {
            String mapKey = (String)_currMap.first;
            setupStationLayer(mapKey, true);
        }


        showLatLonLayerIfNecessary();

        if(autoFollowOn || assistanceOn) {
            keepScreenOn(true);
        }

        setupRealtimeTrackOverlayIfNecessary();
    }

    /**
     * Only shows the layer when the preference is on; it never hides it here.
     */
    private void showLatLonLayerIfNecessary() {
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        boolean showLatLonLayer = prefs.getShowLatLon();

        if(_currMap != null && showLatLonLayer) {
            String mapKey = (String)_currMap.first;
            setupLatLonLayer(mapKey, showLatLonLayer);
        }

    }

    /**
     * Called by StorageOpWorker. It dispatches on the UI thread by op type, 1 for maps and 2 for
     * days, and ignores other types.
     */
    public void operationDone(final int opType, final boolean succ, final String mesg) {
        _activity.runOnUiThread(new Runnable(){
            public void run() {
                switch(opType){
                    case 1 :
                        PostDeleteAllTracksForMapsBody(opType, succ, mesg);
                        break;
                    case 2 :
                        PostDeleteAllTracksForDaysBody(opType, succ, mesg);
                        break;

                }
            }
        });
    }

    /**
     * The adapter and container are created once; the adapter is reinitialised with null on every
     * call. Long clicks are switched on or off per call, and a tap on a row views that POI on the
     * map.
     */
    public View getPoiListView(PoiDrawInfo poiDrawInfo, MapDrawContext mdc, boolean allowLongClicks) {
        Context context = getContext();

        if(_poiAdapter == null ) {
            _poiAdapter = new PoiAdapter(context);
        }

        _poiAdapter.init(null);


        if(_poiContainerView == null) {
            LayoutInflater inflater = getInflater();
            _poiContainerView = (FrameLayout) inflater.inflate(R.layout.list_view_empty_in_frame, null);
            _poiListView = (ListView)_poiContainerView.findViewById(R.id.list);
            TextView emptyView = (TextView) _poiContainerView.findViewById(R.id.empty);
            emptyView.setText("**Empty**");
            _poiListView.setEmptyView(emptyView);
            _poiListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    PoiClicked((ListView)parent, view, position, id);
                }
            });
            addNewView(_poiContainerView, new FrameLayout.LayoutParams(-1,-2));
        }

        if(allowLongClicks) {
            _poiListView.setOnItemLongClickListener(_poiLongClickListener);
        } else {
            _poiListView.setOnItemLongClickListener(null);
        }

        _poiListView.setAdapter(_poiAdapter);

        return _poiContainerView;

    }

    /**
     * Remembers the row and shows the action list in dialog id 7. Returning true consumes the long
     * click so no normal click follows.
     */
    private boolean PoiLongClick(AdapterView parent, View view, int position, long id) {
        _longClickedPoiIndex = position;
        _activity.prepareActionsListDialog(_poiLongClickActions, "Select Action", _poiActionListResponder);
        _activity.showDialog(7);
        return true;
    }

    /**
     * Action indices match _poiLongClickActions: 0 view, 1 edit, 2 delete, 3 share (export), 4 go
     * to waypoint.
     */
    private void PoiActionListResponse(int poiIndex, int actionIndex) {
        switch(actionIndex) {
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
        }
    }

    /**
     * Starts the goto-waypoint flow for the row's POI, skipping null items.
     */
    private void gotoWayPointAction(int position) {
        if(_poiAdapter != null) {
            Poi poi = (Poi) _poiAdapter.getItem(position);
            if(poi != null) {
                gotoWayPoint(poi);
            }
        }
     }

    /**
     * Exports just this POI: the poi argument takes priority in exportAction, and no reason for a
     * prompt is given (-1).
     */
    private void exportWayPointAction(int position) {
        if(_poiAdapter != null) {
            Poi poi = (Poi) _poiAdapter.getItem(position);
            final boolean forceRexport = false;
            final Vector exportableV = null;
            final int reasonForPrompt = -1;
            exportAction(forceRexport, exportableV, poi, reasonForPrompt);
        }
    }

    /**
     * Deletes through operator 5. NaN coordinates are passed because the delete path uses only the
     * name and the index.
     */
    private void deletePoiAction(int position) {
        if(_poiAdapter != null) {
            Poi poi = (Poi)_poiAdapter.getItem(position);
            String poiName = poi.getName();
            PoiCollection poiCollection = _poiAdapter.getPoiCollection();
            performPoiDbOper(Float.NaN, Float.NaN, Float.NaN, poiName, 5, poiCollection, position);
        }
    }

    /**
     * Marks the POI as selected on the map, then returns to the previous screen.
     */
    private void viewPoiAction(Poi poi, int position) {
		if(_containerMapView._mapView != null) {
			_containerMapView._mapView.setSelectedPoi(poi, position);
		}
		TrackNavigatorActivity activity = (TrackNavigatorActivity)getContext();
		activity.gotoPreviousView();
    }

    /**
     * Views the tapped POI when a POI list has been built.
     */
    private void viewPoiActionFlatList(int position) {
        if(_poiAdapter != null) {
            Poi poi = (Poi)_poiAdapter.getItem(position);
            viewPoiAction(poi, position);
        }
    }

    /**
     * Opens the POI dialog (id 6) prefilled with the POI's coordinates. Its Save goes to
     * _editSelectedPoi with the remembered index.
     */
    public void editPoiAction(int position) {

        if(_poiAdapter != null) {
            Poi poi = (Poi)_poiAdapter.getItem(position);

            float latitude = poi.getLatitude();
            float longitude = poi.getLongitude();
            float altitude = poi.getAltitude();

            _activity.preparePoiInfoDialog("Please edit WayPoint name and click Save.", "",latitude, longitude, altitude, "Save", "Cancel", _editSelectedPoi);
            _activity.showDialog(6);
        }
    }

	/**
	 * A plain tap views the POI, the same as the "View" action.
	 */
	public void PoiClicked(ListView parent, View view, int position, long id) {
		viewPoiActionFlatList(position);
    }

    public void showPoiIterControls() {
        if(_containerMapView != null) {
            _containerMapView.showPoiIterControls();
        }
    }

    /**
     * Forwarded to the map view, which loads waypoints from the given URL.
     */
    public void viewWayPointsAction(String poiFileUrl) {
		if(_containerMapView._mapView != null) {
			_containerMapView._mapView.viewWayPointAction(poiFileUrl);
		}
    }

    public void viewPoisAction() {
		if(_containerMapView._mapView != null) {
			_containerMapView._mapView.viewPoisAction();
		}
    }

    public void searchPoisAction() {
		if(_containerMapView != null) {
			_containerMapView.searchPoisAction();
		}
    }

    /**
     * True only when the map screen is current and the map layout handled the escape. Otherwise
     * the caller handles it.
     */
    public boolean handleEscapeInMapView() {
        final int currView = getCurrentViewType();
        if(currView == MAP_VIEW_TYPE) {
            boolean handled = _containerMapView.handleEscape();
            if(handled){
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the creation-method choices in dialog id 5; the chosen index arrives in
     * CreateWayPoint.
     */
    public void createWayPointAction() {
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
        activity.prepareChoicesDialog(ActivityWithBuiltInDialogs.WAY_POINT_CHOICES, "Select how you want to create Way Point", _choiceSelectedListener, null, 0);
        activity.showDialog(5);
    }

    /**
     * Closes the choice dialog, then dispatches: 0 GPS, 1 pick on map, 2 manual coordinates. Other
     * values do nothing.
     */
    private void CreateWayPoint(int howChoice) {
        ActivityWithBuiltInDialogs context = (ActivityWithBuiltInDialogs)getContext();

        try {
            context.dismissDialog(5);
        } catch(Exception exc) {
            //Error dismissing dialog.
        }

        if(howChoice == 0) {
            wayPointFromGps();
        } else if(howChoice == 1) {
            wayPointFromMap();
        } else if(howChoice == 2) {
            wayPointFromManuallyEnteredLatLongs();
        }
    }

    /**
     * Opens an empty POI dialog (id 6). Its Save adds the POI through operator 2.
     */
    private void wayPointFromManuallyEnteredLatLongs() {
        _activity.preparePoiInfoDialog("Please enter way point name, lat-long coordinates and click on Save.", "","", "", "", "Save", "Cancel", _finishedEnteringLatLong, false);
        _activity.showDialog(6);
    }

    private void wayPointFromMap() {
        _containerMapView.wayPointFromMap();
    }

    /**
     * Called once the user picks a point. It ends map-pick mode and opens the name dialog with the
     * point's coordinates and a NaN altitude.
     */
    public void wayPointFromMapSelect(float latitude, float longitude) {
        _containerMapView.wayPointFromMapDne();
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
        activity.preparePoiInfoDialog("Please enter WayPoint name and click Save.", "",latitude, longitude, Float.NaN, "Save", "Cancel", _saveOnPoiSelectedFromMap);
        activity.showDialog(6);

    }

    /**
     * Keeps only the name's first line, so "Lake\nNorth" becomes "Lake"; a null or empty name
     * shows an error instead. Operator 2 adds a POI, 4 renames the indexed POI in the collection,
     * 5 deletes it. The worker runs on a new thread behind cancellable dialog 0 and reports back
     * through poiDbOperResult.
     */
    private void performPoiDbOper(float latitude, float longitude, float altitude, String poiName, int operator, PoiCollection collectionToEdit, int poiIndexToEdit) {
        if(poiName != null) {
            int newLineIndex = poiName.indexOf('\n');
            if(newLineIndex != -1) {
                poiName = poiName.substring(0, newLineIndex);
            }
        }

        if(poiName == null || poiName.equals("")) {
            String title = "Invalid POI Name";
            String mesg = "Please enter a valid name.";
            _activity.prepareInfoDialog(title, mesg, null);
            _activity.showDialog(1);
        } else {
            
            String title = "Saving Waypoint";
            String mesg = "Please wait while waypoint is saved";
            if(operator == 4) {
                _oper = new CancellablePoiDbOper(this, 4);
                String fileUrl = collectionToEdit.getKey();
                _oper.setPoiFileUrl(fileUrl);
                _oper.setPoiCollection(collectionToEdit);
                _oper.setPoiEditInfo(poiIndexToEdit, poiName);
            } else if(operator == 5) {
                title = "Deleting " + poiName + " ...";
                mesg = "Please wait while the way point is deleted.";
                _oper = new CancellablePoiDbOper(this, 5);
                String fileUrl = collectionToEdit.getKey();
                _oper.setPoiFileUrl(fileUrl);
                _oper.setPoiCollection(collectionToEdit);
                _oper.setPoiEditInfo(poiIndexToEdit, "");
            } else if(operator == 2) {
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
     * Called by the POI worker. It clears the worker and handles the result on the UI thread.
     */
    public void poiDbOperResult(final int operator, final String poiFileName, final PoiCollection poiCollection, final boolean err, final String mesg) {
        _oper = null;
        _activity.runOnUiThread(new Runnable(){
            public void run() {
				PostDbOper(operator, poiFileName, poiCollection, err, mesg);	
			}
		});
    }

    /**
     * Refreshes the flat POI list after a change.
     */
    private void updateUiElementsOnWayPtUpdate() {
        if(_poiAdapter != null) {
            _poiAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs when the result dialog is dismissed. After a successful add, and only if no rating
     * alert appeared, it offers to export the default waypoint collection (forced re-export,
     * reason 2).
     */
    private class InfoDialogFromPostDbOper implements DialogInterface.OnClickListener{
        private boolean _wayPointAddedSucc;

        public InfoDialogFromPostDbOper(boolean wayPointAddedSucc){
            _wayPointAddedSucc = wayPointAddedSucc;
        }

        public void onClick(DialogInterface dialog, int whichButton) {
            try {
                _activity.dismissDialog(1);
            } catch(Exception exc) {
                //Error dismissing dialog.
            }
            if(_wayPointAddedSucc) {
                boolean ratingAlertShown = _activity.significantEventForRating(FeatureFlag.ADD_NEW_WAYPOINT);
                if(!ratingAlertShown) {
                    String key = "__default_waypt__";
                    String value = "Default Way Points";
                    RouteDb routedb = RouteDb.getInstance();
                    RouteDb.WayptCollectionEntry entry = routedb.getWayptCollectionEntry(key, value);

                    Vector exportableV = new Vector();
                    exportableV.addElement(entry);

                    final boolean forceRexport = true;
                    final Poi poi = null;
                    final int reasonForPrompt = 2;
                    exportAction(forceRexport, exportableV, poi, reasonForPrompt);
                } else {
                    Dbg.println("Skipped export prompt because of ralert.");
                }
            }
        }
    }

    /**
     * Closes progress dialog 0 and picks title and message from the operator and error flag. On
     * success it also closes the POI dialog (id 6), attaches the export-prompt callback and
     * refreshes the list. Only operator 2 counts as an add for the follow-up prompt.
     */
    private void PostDbOper(int operator, String poiFileName, PoiCollection poiCollection, boolean err, String mesg) {
        try {
	        _activity.dismissDialog(0);
        } catch(Exception exc) {
            //Error dismissing dialog.
        }

        boolean wayPointAddedSucc = false;
        String title;
        String msg;

        if(err == false) {
            if(operator == 5) {
                title = "Waypoint deleted.";
                msg =  "The waypoint has been deleted successfully.";
            } else {
                if(operator == 2) {
                    wayPointAddedSucc = true;
                }
                title = "Waypoint saved successfully.";
                msg = "The waypoint has been saved successfully.";
            }

        } else {
            if(operator == 5) {
                title = "Error deleting Waypoint";
                msg =  "Error deleting Waypoint: " + mesg;
            } else {
                title = "Error saving Waypoint";
                msg = "Error saving Waypoint: " + mesg;
            }
        }
        
		if(err == false) {

            try {
	            _activity.dismissDialog(6);
            } catch(Exception exc) {
                //Error dismissing dialog.
            }

            DialogInterface.OnClickListener callBackOnDismissClick =  new InfoDialogFromPostDbOper(wayPointAddedSucc);
	        _activity.prepareInfoDialog(title, msg, callBackOnDismissClick);
            _activity.showDialog(1);
            updateUiElementsOnWayPtUpdate();
		} else {
			_activity.prepareInfoDialog(title, msg, null);
            _activity.showDialog(1);
		}
    }

    /**
     * Shows the POI dialog with "Auto" fields and a Locate button that leads to
     * wayPointFromGpsBody.
     */
    private void wayPointFromGps() {
        _activity.preparePoiInfoDialog("Please click Locate.", "","Auto", "Auto", "Auto",  "Locate", "Cancel", _locateListener, true);
        _activity.showDialog(6);
    }

    /**
     * Shows cancellable dialog 0 and starts a location lookup. The result returns through
     * updateLocation, and cancelBackgroundThreads can cancel the lookup.
     */
    private void wayPointFromGpsBody() {
        String title = "Locating yourself.";
        String mesg = "Please wait while your location is determined";
        _activity.prepareCancellableDialog(title, mesg, _oper);
        _activity.showDialog(0);
        _locationGetter = new GetCurrentLocation(this, getContext());
        
        _locationGetter.execute();
    }
    /**
     * Intentionally empty: this listener only needs the final result in updateLocation.
     */
    public void locationUpdated(Location loc, boolean firstFix) {
    }
    
    /**
     * Moves to the UI thread. A null location is passed on together with the error text.
     */
    public void updateLocation(final Location loc, final String error) {
               _activity.runOnUiThread(new Runnable(){
            public void run() {
                if(loc != null) {
                    PostGpsQueryResult(loc, "");
                } else {
                    PostGpsQueryResult(null, error);
                }
            }
        });
    }

    /**
     * Clears the lookup and closes dialog 0. A fix prepares the POI dialog with its coordinates
     * cast to float, saved through operator 2. A failure shows the error in dialog 1.
     */
    public void PostGpsQueryResult(Location location, String error) {
        _locationGetter = null;
        try {
            _activity.dismissDialog(0);
        }catch(Exception exc) {
            //Error dismissing dialog.
        }

        if(location != null) {
            // Populate Location information into the form and let the user make the changes
			float longitude = (float)location.getLongitude();
			float latitude = (float)location.getLatitude();
			float altitude = (float)location.getAltitude();
            
            _activity.preparePoiInfoDialog("Please enter WayPoint name and click Save.", "",latitude, longitude, altitude, "Save", "Cancel", _saveOnPoiSelectedFromMap);
            
        } else {
            String title = "Error detecting current location.";
            String mesg = "Error detecting your current location. " + error;
            
            _activity.prepareInfoDialog(title, mesg, null);
            _activity.showDialog(1);
        }

    }
    
    /**
     * Toggles the distance/bearing tool on the map.
     */
    public void distBearingAction() {
        measureDistBearingTool();
    }



    /**
     * The adapter is created once and rebuilt from the given collection on every call. The
     * expandable list is added as a child once, and child taps view that POI.
     */
    public ExpandableListView getCategoryPoiView(PoiCollection poiCollection) {

        Context context = getContext();
        if(_categoryPoiAdapter == null) {
            _categoryPoiAdapter = new CategoryPoiListAdapter(context);
        }

        _categoryPoiAdapter.buildView(poiCollection);

        if(_categoryPoiView == null) {
            _categoryPoiView = new ExpandableListView(context);
            addNewView(_categoryPoiView, new FrameLayout.LayoutParams(-1,-2));
            _categoryPoiView.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    return PoiClickInCategoryView(parent, v, groupPosition, childPosition, id);
                }
            });
        }


        _categoryPoiView.setAdapter(_categoryPoiAdapter);
        return _categoryPoiView;
    }

    /**
     * The adapter maps the group and child to a real index and fills the positions array. Elements
     * 1 and 2 become the map's POI view extent. A -1 result leaves the click unhandled.
     */
    private boolean PoiClickInCategoryView(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        boolean handled = true;

        CategoryPoiListAdapter ela = (CategoryPoiListAdapter)parent.getExpandableListAdapter();
        int [] positions = {-1,-1,-1,-1};
        int realChildPosition = ela.getRealChildPosition(groupPosition, childPosition, positions);

        if(realChildPosition != -1) {
            int startIndex = positions[1];
            int endIndex = positions[2];

            PoiDrawInfo poiDrawInfo = _containerMapView._mapView.getPoiDrawInfo();
            poiDrawInfo.setMapPoisViewExtent(startIndex, endIndex);

            Poi poi = (Poi)ela.getChild(groupPosition, childPosition);

            int poiIndex = realChildPosition;
            viewPoiAction(poi, poiIndex);

        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * True when the map's params report an expired chart, in which case the licence dialog is
     * shown. False when there is no map or it has not expired.
     */
    public boolean displayMapExpiredIfNecessary() {
        boolean shown = true;
        if(_containerMapView != null) {
            MyMapView mapView = _containerMapView._mapView;
            if(mapView != null) {
                MapViewParams viewParams = mapView.getMapViewParams();
                boolean expired = viewParams.getChartExpired();
                if(expired) {
                    _activity.showLicenseExpiredDialog((short) 1);
                    return shown;
                } 
            }
        }
        shown = false;
        return shown;
    }

    /**
     * Analyses only the track being recorded, not the checked rows.
     */
    public void showCurrentStatsAction() {
        final boolean currentTrackOnly = true;
        showAnalysis(false, false, currentTrackOnly);
    }

    /**
     * With resumeOnly set it acts only if the layer already exists and never recentres. Otherwise
     * it creates the layer and centres the map on the first station. The layer is added at most
     * once; with no stations nothing happens.
     */
    public void setupStationLayer(String mapKey, boolean resumeOnly) {
        if(resumeOnly) {
            if(_seol == null) {
                return;
            }
        } else {
            if(_seol == null) {
                _seol = new StationEntryOverlayLayer(_activity);
            }
        }

        StationsToShowOnMap ssm = StationsToShowOnMap.getInstance();
        Vector stationV = ssm.getStationV();

        if(stationV != null && stationV.size() > 0) {

            _seol.setResults(stationV);
            MapViewLayout mlv = getContainerMapView(mapKey);

            boolean alreadyAdded = mlv.containsOverlayLayer(_seol);
            if(!alreadyAdded) {
                mlv.addOverlayLayer(_seol);
            }

            if(!resumeOnly) {
                StationEntry sr = (StationEntry)stationV.elementAt(0);
                float longitude = sr.getLongitude();
                float latitude = sr.getLatitude();

                GridPosition pos = new WGS84Position(latitude, longitude);
                mlv._mapView.changeMapCenter(pos);
            }
        }
    }

    /**
     * The builder is created once for the current map layout, then re-prepared on every call.
     */
    public void setupSelectionLayerForBaseMap(String mapKey) {
        if(_saom  == null ) {
            MapViewLayout mlv = getContainerMapView(mapKey);
            _saom = new SelectAreaOnMapViewBuilder(_activity, mlv, this);
        }
        _saom.prepareForSelection();
    }

    /**
     * Builder and view are created once as a full-size child, then rebuilt with each result set.
     */
    View getNearbyQuadsView(Vector searchResultsV) {

        if(_nqvb == null) {
            Context context = getContext();
            _nqvb = new NearbyQuadsViewBuilder(context, this);
            _nqv = _nqvb.getView();
            addNewView(_nqv, new FrameLayout.LayoutParams(-1,-1));
        }

        _nqvb.buildView(searchResultsV);

        return _nqvb.getView();
    }

    /**
     * A successful search shows the results as a list screen.
     */
    public void onSuccesfulSearch(Vector searchResultsV) {
        showSearchResultsAsList(searchResultsV);
    }

    public void showSearchResultsAsList(Vector searchResultsV) {
        View lv = getNearbyQuadsView(searchResultsV);
        Integer integ = (Integer)lv.getTag();
        if(integ != null) {
            int index = integ.intValue();
            pushCurrentView(index);
        }
    }

    /**
     * Searches around the current map centre. Results come back through onSuccesfulSearch.
     * _currMap must be set.
     */
    public void showNearbyQuadsAction() {
        String mapKey = (String)_currMap.first;
        MapViewLayout mlv = getContainerMapView(mapKey);

        WGS84Position pos = mlv._mapView.getMapCenter();
        double latitude = pos.getLatitude();
        double longitude = pos.getLongitude();

        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
        _snqu = new SearchQuadUtil(latitude, longitude, activity, mapKey, this);

        _snqu.execute();
    }

    /**
     * Downloading a tapped quad goes through the helper's confirmation.
     */
    public void onQuadClicked(String mapKey, String viewName) {
        downloadChart(mapKey, viewName);
    }

    public void downloadSelectedChartsClicked(Vector keyNamePairV) {
    }

    /**
     * Each request replaces the previous download helper.
     */
    public void downloadChart(String mapKey, String viewName) {
        TrackNavigatorActivity activity = (TrackNavigatorActivity)getContext();
        _mapdutil = new MapDownloadUtil((TrackNavigatorActivity)activity, null);
        _mapdutil.downloadMapWithAsking(mapKey, viewName);

    }

    public void downloadAllChartsClicked(Vector keyNamePairV) {

        downloadAllCharts(keyNamePairV, true, MAX_CHARTS_TO_DOWNLOAD_IN_BULK);

    }

    /**
     * Replaces the download helper and passes on the filter flag and the chart limit.
     */
    public void downloadAllCharts(Vector keyNamePairV, boolean filterAlreadyDownlaoded, int maxChartsToDownload) {

        TrackNavigatorActivity activity = (TrackNavigatorActivity)getContext();
        _mapdutil = new MapDownloadUtil(activity, null);
        _mapdutil.downloadMapList(keyNamePairV, filterAlreadyDownlaoded, maxChartsToDownload);

    }

    /**
     * Shows the map screen for the current map. It does nothing when _currMap is unset.
     */
    public void viewResultsOnMap(Vector searchResultsV) {
        if(_currMap != null) {
            String mapKey = (String)_currMap.first;
            MapViewLayout mlv = getContainerMapView(mapKey);
            if(mlv != null) {
                Integer integ = (Integer)mlv.getTag();
                if(integ != null) {
                    int index = integ.intValue();
                    pushCurrentView(index);
                }
            }
        }

    }

    /**
     * Reloads the track list in ROUTE_MODE, which shows the follow footer, and pushes it.
     */
    public void showRoutesAction() {
        ListView lv = getTracknameListView(ROUTE_MODE, null);
        Integer integ = (Integer)lv.getTag();
        if(integ != null) {
            int index = integ.intValue();
            pushCurrentView(index);
        }
    }

    /**
     * Any failure reading RouteDb is treated as having no routes, which shows the "No Available
     * Routes" dialog.
     */
    public void routeAssistanceAction() {
        boolean hasRoutes = false;
        
        try {
            RouteDb routedb = RouteDb.getInstance();
            Enumeration iter = routedb.importedTrackKeys();
            if (iter.hasMoreElements()) {
                hasRoutes = true;
            }
        } catch (Exception exc) {
                
        }

        if(hasRoutes == false) {
            String title = "No Available Routes.";
            String mesg = "You have not created or imported any routes.";
            _activity.prepareCustomInfoDialog(title, mesg, null, "Ok");
            _activity.showDialog(1);
        } else {
            showRoutesAction();
        }

    }


    /**
     * The builder and view are created once; later calls rebuild the same view in the requested
     * mode.
     */
    private View getWayptCollectionsView(boolean editMode) {
        if(_wpcBuilder == null) {
            _wpcBuilder = new WayptCollectionsViewBuilder(_activity, this);
            _wpcBuilder.buildView(editMode);

            _wayptCollView = _wpcBuilder.getView();
            addNewView(_wayptCollView, new FrameLayout.LayoutParams(-1,-2));
        } else {
            _wpcBuilder.buildView(editMode);
        }


        return _wayptCollView;
    }


    public void showWayptCollectionsAction() {
        View lv = getWayptCollectionsView(false);
        Integer integ = (Integer)lv.getTag();
        if(integ != null) {
            int index = integ.intValue();
            pushCurrentView(index);
        }
    }

    /**
     * The layout is switched to the map before _currMap is updated, so later lookups by key find
     * the same map.
     */
    public void showMapView(String mapKey, String viewName) {
        View lv = getContainerMapView(mapKey);
        setRegionName(mapKey, viewName);
        Integer integ = (Integer)lv.getTag();
        if(integ != null) {
            int index = integ.intValue();
            pushCurrentView(index);
        }
    }

    /**
     * Built once and added as a child.
     */
    private View getImportManagerView() {
        if(_importManagerView == null) {
            ImportManagerViewBuilder imvb = new ImportManagerViewBuilder(this);
            _importManagerView = imvb.getView();
            addNewView(_importManagerView, new FrameLayout.LayoutParams(-1,-2));
        }
        return _importManagerView;
    }

    public void importManagerAction() {
        View lv = getImportManagerView();
        Integer integ = (Integer)lv.getTag();
        if(integ != null) {
            int index = integ.intValue();
            pushCurrentView(index);
        }
    }

    /**
     * The import helper is created on first use and kept for later imports until a pause clears
     * it.
     */
    public void importGpxKmlAction() {
        if(_ifu == null) {
            _ifu = new ImportFileUtil(_activity);
        }
        _ifu.importGpxKml();
    }

    public void importFileUrl(String fileUrl) {
        if(_ifu == null) {
            _ifu = new ImportFileUtil(_activity);
        }
        _ifu.importFile(fileUrl);
    }

    /**
     * Lazily created and nulled on pause, so it is recreated on first use after resume.
     */
    RouteAssistController getRouteAssistController() {
        if(_routeAssistController == null) {
            _routeAssistController = new RouteAssistController(getContext());
        }

        return _routeAssistController;
    }

    /**
     * Needs GPS on and _currMap set. It loads the route into the map layout, turns on
     * auto-rotation, keeps the screen on and sets the activity's assistance button before starting
     * the controller. The activity must be a HelloActivity for the button cast.
     */
    public void startRouteAssistance(RouteAugmentedWithAssistance augmentedRoute, TrackStore.TrackEntry debugTrackEntry, boolean initWithLastLocation) {
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
        boolean gpsEnabled = GetCurrentLocation.isGpsEnabled(activity);

        if(gpsEnabled == false) {
            String title = "GPS Disabled";
            String mesg  = "GPS is disabled. Please enable GPS for Route Assistance.";
            activity.prepareInfoDialog(title, mesg, null);
            activity.showDialog(1);
        } else {

            RouteAssistController ctrl = getRouteAssistController();
            String  mapKey = (String)_currMap.first;
            String viewName = (String)_currMap.second;
            MapViewLayout mlv = getContainerMapView(mapKey);
            mlv.setUpAugmentedRoute(augmentedRoute, initWithLastLocation);
            MyMapView mapView = mlv._mapView;
            mapView.setupAutoRotation(true);

            keepScreenOn(true);

            ((HelloActivity)activity).setButtonState(HelloActivity.ROUTE_ASSISTANCE_BUTTON, HelloActivity.START_ROUTE_ASSISTANCE_PRESS);
            _activity.supportInvalidateOptionsMenu();
            ctrl.startRouteAssistance(mapKey, viewName, mlv, augmentedRoute, debugTrackEntry);

        }
    }

    /**
     * Removes the assistance UI from the current map layout; does nothing when no map is set.
     */
    private void removeUIElementsForAisstance() {
        if(_currMap != null) {
            String mapKey = (String)_currMap.first;
            MapViewLayout mlv = getContainerMapView(mapKey);
            mlv.doneWithAutoAssistMode();
        }
    }

    /**
     * Stops the controller, releases the screen, removes the map UI and resets the assistance
     * button, in that order.
     */
    private void stopRouteAssistance() {
        RouteAssistController ctrl = getRouteAssistController();
        ctrl.stopRouteAssistance();
        keepScreenOn(false);

        removeUIElementsForAisstance();
        ((HelloActivity)_activity).setButtonState(HelloActivity.ROUTE_ASSISTANCE_BUTTON, HelloActivity.STOP_ROUTE_ASSISTANCE_PRESS);
        _activity.supportInvalidateOptionsMenu();

    }

    /**
     * Refuses without a usable map or while another route is being edited. Otherwise it shows the
     * map screen if needed and starts editing a new, empty route.
     */
    public void newRoutesAction() {
        Context context = getContext();

        String mapKey = getCurrMapKey();
        if(mapKey == null) {
            String viewName = ANY_QUAD_VIEW_NAME;
            String mesg = "You do not have the map for: " + viewName + ". Please download the map for " + viewName + " to create a route.";

            String title = "Map not found";
            TrackNavigatorActivity activity = (TrackNavigatorActivity)context;
            activity.prepareInfoDialog(title, mesg, null);
            activity.showDialog(1);
        } else {
            MapViewLayout mlv = getContainerMapView(mapKey);
            if(mlv.isRouteEditingOn()) {
                String mesg = "A route is currently being edited/created.";
                String title = "Route editing is on.";
                TrackNavigatorActivity activity = (TrackNavigatorActivity)context;
                activity.prepareInfoDialog(title, mesg, null);
                activity.showDialog(1);
            } else {
                if(getCurrentViewType() != MAP_VIEW_TYPE) {
                    Integer integ = (Integer)mlv.getTag();
                    if(integ != null) {
                        int index = integ.intValue();
                        pushCurrentView(index);
                    }
                }
                mlv.startRouteEditing(null, null);
            }
        }
    }

    /**
     * Same checks as newRoutesAction, then needs exactly one checked row. The route is loaded for
     * editing on a new thread behind non-cancellable dialog 3, with the result arriving in
     * editableRouteOperResult.
     */
    public void editRoutesAction() {
        Context context = getContext();

        String mapKey = getCurrMapKey();
        if(mapKey == null) {
            String viewName = ANY_QUAD_VIEW_NAME;
            String mesg = "You do not have the map for: " + viewName + ". Please download the map for " + viewName + " for route editing.";

            String title = "Map not found";
            TrackNavigatorActivity activity = (TrackNavigatorActivity)context;
            activity.prepareInfoDialog(title, mesg, null);
            activity.showDialog(1);
        } else {
            MapViewLayout mlv = getContainerMapView(mapKey);
            if(mlv.isRouteEditingOn()) {
                String mesg = "A route is currently being edited/created.";
                String title = "Route editing is on.";
                TrackNavigatorActivity activity = (TrackNavigatorActivity)context;
                activity.prepareInfoDialog(title, mesg, null);
                activity.showDialog(1);
                return;
            } 
            int numTracks = _trackNameAdapter.getCount();
            int numHeaders = _trackNameView.getHeaderViewsCount();

            TrackStore.TrackEntry trackEntry = null;
            boolean flagMultiSelected = false;

            for(int ii = 0; ii < numTracks; ii++) {
                boolean selected = _trackNameView.isItemChecked(ii+numHeaders);
                if(selected) {
                    Object obj = _trackNameAdapter.getItem(ii);
                    if(obj != null) {
                        TrackEntryHolder ele = (TrackEntryHolder)obj;
                        if(trackEntry != null) {
                            flagMultiSelected = true;
                            break;
                        }
                        trackEntry = ele.getTrackEntry();
                    }
                }
            }

            if(flagMultiSelected) {
                String title = "Multiple items selected";
                String msg = "Please select specific route for editing.";

                _activity.prepareInfoDialog(title, msg, null);
                _activity.showDialog(1);
            } else if (trackEntry != null) {
                _ersu = new EditableRouteSaverLoader(1, this);
                _ersu.setLoadArgs(trackEntry);
                _activity.prepareNonCancellableProgressDialog("Loading.", "Please wait while we load for editing...");
                _activity.showDialog(3);
                
                Thread thr = new Thread(_ersu);
                thr.start();
            }
        }
    }

    /**
     * Called by the loader. It clears it and handles the result on the UI thread.
     */
    public void editableRouteOperResult(final int oper, final boolean err,  final String errMsg, final TrackStore.TrackEntry trackEntry,  final EditableRoute editableRoute) {

        _ersu = null;
        _activity.runOnUiThread(new Runnable(){
            public void run() {
                PostEditableRouteOperResult(oper, err,  errMsg,  trackEntry,  editableRoute);
            }
        });
    }

    /**
     * Closes dialog 3. On success it starts editing the loaded route and centres on its last
     * point: with 3 points, index 2 is used. Then it shows the map screen. An error with a null
     * message shows an empty text.
     */
    private void PostEditableRouteOperResult(int oper, boolean err,  String errMsg, TrackStore.TrackEntry trackEntry,  EditableRoute editableRoute) {
        try {
            _activity.dismissDialog(3);
        } catch(Exception exc) {
            //Error dismissing dialog.
        }

        if(err) {
            String mesg = "";
            if(errMsg != null) {
                mesg += errMsg;
            }
            String title = "Error";
            _activity.prepareInfoDialog(title, mesg, null);
            _activity.showDialog(1);
        } else if (editableRoute != null && trackEntry != null) {
            String  mapKey = (String)_currMap.first;
            MapViewLayout mlv = getContainerMapView(mapKey);
            mlv.startRouteEditing(trackEntry, editableRoute);

            Integer integ = (Integer)mlv.getTag();

            FloatVector longitudearray = editableRoute.getLongitudeArray();
            FloatVector latitudearray = editableRoute.getLatitudeArray();

            if(longitudearray.getSize() > 0) {
                int lastIndex = longitudearray.getSize() - 1;
                float longitude = longitudearray.elementAt(lastIndex);
                float latitude = latitudearray.elementAt(lastIndex);

                WGS84Position pos = new WGS84Position(latitude, longitude);
                mlv._mapView.changeMapCenter(pos);
            }

            if(integ != null) {
                int index = integ.intValue();
                pushCurrentView(index);
            }

        }
    }

    /**
     * The layer is created once for the first layout and then shown or hidden on the current map.
     * A null key does nothing.
     */
    public void setupLatLonLayer(String mapKey, boolean showLayer) {

        if(mapKey != null) {
            MapViewLayout mlv = getContainerMapView(mapKey);

            if(_latLonLayer == null) {
                _latLonLayer = new LatLonLayer(mlv);
            }

            _latLonLayer.showLatLonLayer(mlv, showLayer);
        }
    }

    /**
     * Adds the live overlay only when the feature flag is on and either auto-follow or recording
     * is active.
     */
    private void setupRealtimeTrackOverlayIfNecessary() {
        final boolean supported = TrackManager.REALTIME_OVERLAY_SUPPORTED;
        if(supported) {
            boolean autoFollowOn = TrackManager.getFollowLocationOn();
            boolean recordingOn = TrackManager.getRecordingOn();

            if(autoFollowOn || recordingOn) {
                setupRealtimeTrackOverlay();
            }
        }
    }

    /**
     * Created at most once, and only with a current map. It is resumed, attached and drawn right
     * away.
     */
    private void setupRealtimeTrackOverlay() {
        if(_rtto == null) {
            if(_currMap != null) {
                String  mapKey = (String)_currMap.first;
                MapViewLayout mlv = getContainerMapView(mapKey);
                MyMapView mapView = mlv._mapView;

                _rtto = new RealtimeTrackOverlay(mapView);
                _rtto.OnActivityResume();
                mlv.addOverlayLayer(_rtto);
                mlv.redrawLayer(_rtto);
            }
        }

    }

    /**
     * Detaches and pauses the overlay, then nulls it so the next setup creates a new one. It needs
     * _currMap to find the layout.
     */
    private void pauseOrStopRealtimeTrackOverlay() {
        final boolean supported = TrackManager.REALTIME_OVERLAY_SUPPORTED;
        if(supported) {
            if(_rtto!= null) {
                if(_currMap != null) {
                    String  mapKey = (String)_currMap.first;
                    MapViewLayout mlv = getContainerMapView(mapKey);

                    mlv.removeOverlayLayer(_rtto);
                    _rtto.OnActivityPause();

                    _rtto = null;
                }
            }
        }
    }

    /**
     * "Yes" in the ask dialog (id 2) wipes the rating database.
     */
    DialogInterface.OnClickListener _resetRatingsDbClicked = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            try {
                _activity.dismissDialog(2);
            } catch(Exception exc) {
                //Error dismissing dialog.
            }
            Appirater.clearRatingsDatabase(getContext());
        }
    };

    /**
     * "No" shows the rating stats string in info dialog id 1.
     */
    DialogInterface.OnClickListener _showRatingsDbClicked = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            try {
                _activity.dismissDialog(2);
            } catch(Exception exc) {
                //Error dismissing dialog.
            }

            String str = Appirater.getUpdateEventUrl(_activity);

            String title = "Rating stats ";
            String msg = str;
            _activity.prepareInfoDialog(title, msg, null);
            _activity.showDialog(1);
        }
    };

    /**
     * Shows the ask dialog whose buttons run the two listeners above.
     */
    private void debugRatingStats() {
        String title = "Reset or Show Stats";
        String mesg = "Yes to Reset. No to View Stats";
        _activity.prepareAskDialog(title, mesg, _resetRatingsDbClicked, _showRatingsDbClicked);
        _activity.showDialog(2);
    }

    /**
     * Orders rows by entry name, ignoring case. A row whose entry is null sorts before one with an
     * entry, and two nulls compare equal. Imported rows query RouteDb on every comparison.
     */
    private Comparator _trackEntryHolderComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            int result = 0;

            TrackEntryHolder p1 = (TrackEntryHolder)o1;
            TrackEntryHolder p2 = (TrackEntryHolder)o2;

            TrackStore.TrackEntry cat1 = p1.getTrackEntry();
            TrackStore.TrackEntry cat2 = p2.getTrackEntry();

            if (cat1 != null && cat2 != null) {
                String n1 = cat1.getName();
                String n2 = cat2.getName();
                result = n1.compareToIgnoreCase(n2);
            } else if(cat1 == null && cat2 != null){
                result = -1;
            } else if(cat1 != null && cat2 == null) {
                result = 1;
            }

            return result;
        }
    };

    /**
     * Sorts the flat POI list in place and redraws it.
     */
    void sortWayPointsAction() {
        if(_poiAdapter != null) {
            _poiAdapter.sort();
            _poiAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sorts only in ROUTE_MODE, by name through the comparator above.
     */
    void sortRoutesAction() {
        if(_trackNameViewMode == ROUTE_MODE && _trackNameAdapter != null) {
            _trackNameAdapter.sort(_trackEntryHolderComparator);
            _trackNameAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Null until the map layout and its view exist. The route-assist and goto-waypoint flows stop
     * when it is null.
     */
    MapViewParams getMapViewParams() {
        if(_containerMapView != null) {
            MyMapView mapView = _containerMapView._mapView;
            if (mapView != null) {
               return mapView.getMapViewParams();
            }
        }

        return null;
    }

    //Callback from GotoWayPointHelper.

    public void routeToWayPoint(TrackStore.TrackEntry trackEntry) {
        // Called by GotoWayPointHelper. A non-null route to the waypoint starts assisted follow,
        // just as for a selected track.
        if(trackEntry != null) {
            startRouteAssistActionBodyForTrackEntry(trackEntry);
        }
    }

    /**
     * Runs after the expiry check allows it. The helper builds the route and calls
     * routeToWayPoint.
     */
    private void gotoWayPointBody(Poi poi) {
        TrackNavigatorActivity activity = (TrackNavigatorActivity)getContext();
        GotoWayPointHelper gwph = new GotoWayPointHelper(activity, poi, this);
        gwph.execute();
    }

    /**
     * Same preconditions as route assistance. The Poi travels in the expiry check's Pair under
     * GOTO_WAYPOINT_OPER_ID and resumes in gotoWayPointBody.
     */
    private void gotoWayPoint(Poi poi){

        boolean cando = canDoRouteAssistance();

        if(cando){
            String mapKey = getCurrMapKey();
            MapViewLayout mlv = getContainerMapView(mapKey);

            Integer integ = new Integer(GOTO_WAYPOINT_OPER_ID);
            Pair pair = new Pair(integ, poi);

            MapViewParams viewParams = getMapViewParams();

            if(viewParams != null) {
                MapExpiredHelper mex = new MapExpiredHelper(_activity, viewParams, pair, this);
                mex.execute();
            }
        }

    }

    /**
     * The distance/bearing tool while it is on the map, null while it is off.
     */
    private DistanceBearingView _measureTool = null;


    /**
     * Acts as a toggle: the first call adds a full-size centred tool over the map, the next
     * removes it.
     */
    void measureDistBearingTool() {

        String mapKey = getCurrMapKey();
        MapViewLayout mlv = getContainerMapView(mapKey);

        if(_measureTool == null) {
            Context context = getContext();
            _measureTool = new DistanceBearingView(context, mlv);
            RelativeLayout.LayoutParams layoutParams =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,  RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            mlv.addOverlayViewController(_measureTool, layoutParams);

        } else {
            mlv.removeOverlayViewController(_measureTool);
            _measureTool = null;

        }
    }

    /**
     * Removes the tool only if it is showing.
     */
    void endDistBearingAction() {

        if(_measureTool != null) {
            String mapKey = getCurrMapKey();
            MapViewLayout mlv = getContainerMapView(mapKey);
            mlv.removeOverlayViewController(_measureTool);
            _measureTool = null;
        }

    }

    /**
     * Loads tile intervals only for global-area base maps, using the country code derived from the
     * key.
     */
    void loadTileIntervalsIfNecessary() {
        String mapKey = getCurrMapKey();
        if(mapKey != null &&  BaseMap.isGlobalAreaBaseMapKey(mapKey)) {
            int countryCode = BaseMap.baseMapKeyToCountryCode(mapKey);
            LoadTileIntervalsHelper lth = new LoadTileIntervalsHelper(_activity, this, countryCode);
            lth.execute();
        }
    }

    /**
     * Hands non-null intervals to the current map's provider; null is ignored.
     */
    void setTileIntervals(TileIntervals tileIntervals) {
        if(tileIntervals != null) {
            String mapKey = getCurrMapKey();
            MapViewLayout mlv = getContainerMapView(mapKey);
            MyMapView mapView = mlv._mapView;
            MapProvider mapProvider = mapView.getMapProvider();
            mapProvider.setTileIntervals(tileIntervals);
        }
    }
}
