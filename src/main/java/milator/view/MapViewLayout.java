/*
 * Builds and runs the map screen: a RelativeLayout that stacks a MyMapView under zoom controls,
 * feedback text views, a route-assist status bar, POI next/previous controls, route-editing
 * widgets and a bubble view, each wired to its controller. Callbacks from location lookup, POI
 * search and route assistance may arrive off the UI thread, so each is re-posted with
 * runOnUiThread before it touches views. Shared state ties the flows together: _locationGetter
 * marks a location lookup in flight, and _interactingWithNextPrev marks that the user is stepping
 * through route POIs, which stops assistance text and auto-follow from overriding the map.
 * onLayout places the views that have no RelativeLayout rules, such as the bubble, the new-point
 * button and the overlay controllers.
 */
package milator.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ZoomControls;

import java.util.Vector;

import milator.appirater.FeatureFlag;
import milator.grid.GridPosition;
import milator.grid.WGS84Position;
import milator.map.MapDrawContext;
import milator.map.PoiDrawInfo;
import milator.map.TileProvider;
import milator.map.TileProviderFromFile;
import milator.pois.CancellablePoiSearch;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.pois.PoiSearchListener;
import milator.routeassist.RouteAugmentedWithAssistance;
import milator.storage.BaseMap;
import milator.storage.DeviceContext;
import milator.storage.MapDb;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.tracker.CurrentLocationReceiver;
import milator.tracker.EditableRoute;
import milator.tracker.GetCurrentLocation;
import milator.tracker.RouteAssistUIListener;
import milator.tracker.RouteAssistanceService;
import milator.tracker.TrackManager;
import milator.util.IntPair;
import milator.util.Pair;

class MapViewLayout extends RelativeLayout implements 
CurrentLocationReceiver, PoiSearchListener, RouteStatusBarBuilder.RouteStatusBarClickListener, 
RouteAssistUIListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Status text for the location feedback view. Only LOCATING_STRING is shown by the code here;
	 * the view is hidden again once a result arrives.
	 */
	private static String LOCATING_STRING = "LOCATING...";
	private static String FAILED_TO_LOCATE_STRING = "NO SIGNAL...";
	private static String SUCC_IN_LOCATE_STRING = "FOUND YOU!!"; 
	MyMapView _mapView = null;
	String _mapKey = null;
	GetCurrentLocation _locationGetter = null;
	/**
	 * Handlers for the top POI iterator. They pass -1 to nextPoi/previousPoi, and
	 * showRelevantIterControls queries hasNextPoi/hasPreviousPoi with the same -1, so the enabled
	 * state matches the list being stepped.
	 */
	private BidirIterController.OnClickListener _nextPoiButtonClicked = new BidirIterController.OnClickListener() {
		@Override
		public void OnClick(View v) {
			_mapView.nextPoi(-1);
			showRelevantIterControls();
		}
	}; 

	private BidirIterController.OnClickListener _prevPoiButtonClicked = new BidirIterController.OnClickListener() {
		@Override
		public void OnClick(View v) {
			_mapView.previousPoi(-1);
			showRelevantIterControls();
		}
	};

	/**
	 * Called by the text input dialog that searchPoisAction opens; it passes the entered query on
	 * to searchPoi.
	 */
	ActivityWithBuiltInDialogs.TextInputListener _searchQueryEnteredCallback = new ActivityWithBuiltInDialogs.TextInputListener() {
		@Override
		public void onTextEntered(String text) {
			searchPoi(text);
		}
	};

	/**
	 * True while the user steps through route POIs with the status bar buttons. While it is set,
	 * PostAssistanceCallback skips text and ETA updates, and PostCurrentUserLocationCallback
	 * neither recenters nor rotates. Only onMylocationClicked and setUpAugmentedRoute clear it.
	 */
	private boolean _interactingWithNextPrev = false;
	/**
	 * Created lazily by getOpacityControl and null when no opacity control is shown. prepareForMap
	 * reads it to tell the map view whether opacity blending is active.
	 */
	private SeekBar _opacityControl = null;
	private TextView _dummyDistView;
	private TextView _latLonLayerView;
	private TextView _locFeedbackView;
	private RouteStatusBarBuilder _rsbarController;
	private TextView _speedBearingFeedbackView;
	private TextView _wayPointHelpView;
	private BidirIterController _poiIterController;
	private LinearLayout _poiIterView;
	private Button _newRtPtButton;
	private RouteCreationController _routeEditingController;
	private BubbleViewController _bubbleViewController;
	private View _bubbleView;

	/**
	 * Child ids start at 1 and go up by one per view. RelativeLayout rules such as BELOW and ABOVE
	 * use an anchor's id as it is when addRule runs, so each anchor needs setId before any rule
	 * refers to it. The vertical chain is: distance view at the top, lat/lon below it, status bar,
	 * then the waypoint help, POI iterator, route editing bar and move-point view.
	 */
	MapViewLayout(Context context, String mapKey) {
		super(context);

		int currViewId = 1;;
		_mapKey = mapKey;

		//Install MyMapView
		MyMapView mapView = new MyMapView(context, this);
		mapView.setId(currViewId++);
		this._mapView = mapView;
		// The map view fills the parent and is added first, so every later child draws on top of
		// it.
		addView(mapView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, 
				RelativeLayout.LayoutParams.FILL_PARENT));

		//Install zoom controls.
		RelativeLayout.LayoutParams zoomControlsLayoutParams = 
			new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		zoomControlsLayoutParams.addRule(
				RelativeLayout.ALIGN_PARENT_BOTTOM);
		zoomControlsLayoutParams.addRule(
				RelativeLayout.CENTER_HORIZONTAL);

		ZoomControls zoomControl = new ZoomControls(context);
		zoomControl.setId(currViewId++);
		MyMapView.ZoomControlListener zoomOutListener = 
			new MyMapView.ZoomControlListener(false, mapView);
		MyMapView.ZoomControlListener zoomInListener = 
			new MyMapView.ZoomControlListener(true, mapView);						  
		zoomControl.setOnZoomInClickListener(zoomInListener);
		zoomControl.setOnZoomOutClickListener(zoomOutListener);
		addView(zoomControl, zoomControlsLayoutParams);

		//install opacity control for base map.
		SeekBar opacityControl = getOpacityControl(context, mapKey);
		if(opacityControl != null) {  
			// The width is given in density-independent units. Example: a scale factor of 1.5
			// gives (int)(150 × 1.5) = 225 px, and the 37-unit margin below gives (int)55.5 = 55
			// px.
			int opacityControlWidth = (int)
			(150.0F * DeviceContext.getDensityScaleFactor());
			RelativeLayout.LayoutParams opacityControlLayoutParams = 
				new RelativeLayout.LayoutParams(
						opacityControlWidth, 
						RelativeLayout.LayoutParams.WRAP_CONTENT);
			opacityControlLayoutParams.addRule(
					RelativeLayout.ABOVE, zoomControl.getId()); 
			opacityControlLayoutParams.addRule(
					RelativeLayout.ALIGN_PARENT_RIGHT);
			//move up a bit from the zoom controls.
			opacityControlLayoutParams.bottomMargin += 
				(int)(37.0F * DeviceContext.getDensityScaleFactor());
			opacityControl.setId(currViewId++);				
			addView(opacityControl, opacityControlLayoutParams);	
		}

		//Install dummy distance bearing view.
		RelativeLayout.LayoutParams dummyDistParams = 
			new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		dummyDistParams.addRule(
				RelativeLayout.ALIGN_PARENT_TOP);
		dummyDistParams.addRule(
				RelativeLayout.CENTER_HORIZONTAL);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The result is inflated with a null parent, so the layout XML's own root layout params
		// are dropped and dummyDistParams is used instead.
		_dummyDistView = (TextView) inflater.inflate(R.layout.dist_bearing, null);
		_dummyDistView.setId(currViewId++);
		_dummyDistView.setVisibility(View.GONE);
		addView(_dummyDistView, dummyDistParams);

		//Now setup lat lon layer view.
		_latLonLayerView = (TextView) inflater.inflate(R.layout.lat_lon_layer, null);
		_latLonLayerView.setId(currViewId++);
		_latLonLayerView.setVisibility(View.GONE);
		RelativeLayout.LayoutParams latLonLayerLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT
		, RelativeLayout.LayoutParams.WRAP_CONTENT);
		latLonLayerLayout.addRule(
				RelativeLayout.BELOW, _dummyDistView.getId());
		addView(_latLonLayerView, latLonLayerLayout);

		//Install location feedback view. 
		RelativeLayout.LayoutParams locFeedBackParams = 
			new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		locFeedBackParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		_locFeedbackView = (TextView) inflater.inflate(R.layout.map_locating, null);
		_locFeedbackView.setId(currViewId++);
		_locFeedbackView.setVisibility(View.GONE);
		addView(_locFeedbackView, locFeedBackParams);

		//Install route assist status bar 
		_rsbarController = new RouteStatusBarBuilder(context);
		View statusBar = _rsbarController.getView();
		statusBar.setId(currViewId++);
		_rsbarController.setVisibility(View.GONE);
		_rsbarController.setRouteStatusBarClickListener(this);
		RelativeLayout.LayoutParams routeAssistLayout = new RelativeLayout.LayoutParams
		(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		routeAssistLayout.addRule(RelativeLayout.BELOW, _latLonLayerView.getId());
		addView(statusBar, routeAssistLayout);
		
		//install the my location button right below the route assist status bar.
		ImageButton mylocbuttonDuringRouting = new ImageButton(context);
		mylocbuttonDuringRouting.setImageResource(R.drawable.mylocation);
		mylocbuttonDuringRouting.setBackgroundColor(Color.TRANSPARENT);
		mylocbuttonDuringRouting.setId(currViewId++);
		mylocbuttonDuringRouting.setVisibility(View.GONE);
		RelativeLayout.LayoutParams mylocduringRoutingLayout = 
			new RelativeLayout.LayoutParams
		(RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mylocduringRoutingLayout.addRule(RelativeLayout.BELOW, statusBar.getId());
		mylocduringRoutingLayout.addRule(RelativeLayout.ALIGN_RIGHT, statusBar.getId());
		addView(mylocbuttonDuringRouting, mylocduringRoutingLayout);
		_rsbarController.setMyLocDuringRoutingButton(mylocbuttonDuringRouting);
		
		//install speed/bearing view - shows the speed and bearing.
		_speedBearingFeedbackView = (TextView) inflater.inflate(R.layout.speed_bearing_feedback, null);
		_speedBearingFeedbackView.setId(currViewId++);
		_speedBearingFeedbackView.setVisibility(View.GONE);
		RelativeLayout.LayoutParams speedBearingFeedbackLayout = 
			new RelativeLayout.LayoutParams
		(RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		speedBearingFeedbackLayout.addRule(RelativeLayout.ALIGN_RIGHT,
				statusBar.getId());
		speedBearingFeedbackLayout.addRule(
				RelativeLayout.BELOW, mylocbuttonDuringRouting.getId());
		addView(_speedBearingFeedbackView, speedBearingFeedbackLayout);

		//install ETA button (but intially hidden) right below the route assist
		// status bar.
		Button etaButton = new Button(context);
		etaButton.setId(currViewId++);
		etaButton.setTypeface(Typeface.DEFAULT_BOLD);
		etaButton.setVisibility(View.GONE);
		RelativeLayout.LayoutParams etaButtonLayout = new RelativeLayout.LayoutParams
		(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		etaButtonLayout.addRule(RelativeLayout.BELOW, statusBar.getId());
		etaButtonLayout.addRule(RelativeLayout.ALIGN_LEFT, statusBar.getId());
		addView(etaButton, etaButtonLayout);
		_rsbarController.setEtaButton(etaButton);

		RelativeLayout.LayoutParams wayPointHelpParams = new RelativeLayout.LayoutParams
		(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		wayPointHelpParams.addRule(RelativeLayout.BELOW, statusBar.getId());
		wayPointHelpParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		_wayPointHelpView = (TextView) inflater.inflate(R.layout.waypoint_help, null);
		_wayPointHelpView.setId(currViewId++);
		_wayPointHelpView.setVisibility(View.GONE);
		addView(_wayPointHelpView, wayPointHelpParams);

		//now install next prev iter view. this is needed to show next/prev poi.
		_poiIterController = new BidirIterController(context);
		_poiIterView = _poiIterController.getBidirControls();
		_poiIterView.setId(currViewId++);
		RelativeLayout.LayoutParams poiIterLayParams = new RelativeLayout.LayoutParams
		(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		poiIterLayParams.addRule(RelativeLayout.BELOW, _wayPointHelpView.getId());
		poiIterLayParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		_poiIterController.setVisibility(View.GONE);
		_poiIterController.setNextIterClickListener(_nextPoiButtonClicked);
		_poiIterController.setPrevIterClickListener(_prevPoiButtonClicked);
		addView(_poiIterView, poiIterLayParams);
		
		//Install button to record new route point.
		_newRtPtButton = new Button(context);
		_newRtPtButton.setText("<== New point");
		_newRtPtButton.setTypeface(Typeface.DEFAULT_BOLD);
		_newRtPtButton.setId(currViewId++);
		_newRtPtButton.setBackgroundResource(R.drawable.route_newpt_delpt_selector);
		RelativeLayout.LayoutParams newRtPtButtonParams = 
			new RelativeLayout.LayoutParams
		(RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		addView(_newRtPtButton, newRtPtButtonParams);
		_newRtPtButton.setVisibility(View.GONE);

		//Install button to delete last route point.
		Button deleteLastRoutePoint = new Button(context);
		deleteLastRoutePoint.setText("Delete Last");
		deleteLastRoutePoint.setTypeface(Typeface.DEFAULT_BOLD);
		deleteLastRoutePoint.setId(currViewId++);						

		_routeEditingController = new RouteCreationController(
				(ActivityWithBuiltInDialogs)context, _mapView, 
				_newRtPtButton, deleteLastRoutePoint);
		View routeEditingBar = _routeEditingController.getTopView();
		routeEditingBar.setVisibility(View.GONE);
		routeEditingBar.setId(currViewId++);
		RelativeLayout.LayoutParams routeEditingBarParams = 
			new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.FILL_PARENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		routeEditingBarParams.addRule(RelativeLayout.BELOW, _poiIterView.getId());
		routeEditingBarParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		_mapView.setRouteEditingController(_routeEditingController);
		addView(routeEditingBar, routeEditingBarParams);
		
		View movePointView = _routeEditingController.getMovePointView();
		movePointView.setVisibility(View.GONE);		
		movePointView.setId(currViewId++);
		RelativeLayout.LayoutParams movePointLayoutParams = 
			new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		movePointLayoutParams.addRule(RelativeLayout.BELOW, routeEditingBar.getId());
		movePointLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		addView(movePointView, movePointLayoutParams);

		RelativeLayout.LayoutParams deleteLastRoutePointParams = 
			new RelativeLayout.LayoutParams
		(RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		deleteLastRoutePointParams.addRule(RelativeLayout.BELOW, 
				routeEditingBar.getId());
		deleteLastRoutePointParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addView(deleteLastRoutePoint, deleteLastRoutePointParams);			

		// initialize the bubble view controller.
		_bubbleViewController = new BubbleViewController(context, _mapView);
		_bubbleView = _bubbleViewController.getTopView();							
		_bubbleView.setId(currViewId++);														
		_bubbleView.setTag(new IntPair(-1, -1));
		RelativeLayout.LayoutParams bubbleViewParams = 
			new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// now lay it out in the view
		addView(_bubbleView, bubbleViewParams);
		_bubbleViewController.setVisibility(View.GONE);
		_mapView.setBubbleViewController(_bubbleViewController);
		_routeEditingController.setBubbleViewController(_bubbleViewController);

		++currViewId;
		//Now initialize all other components of the view.
		prepareForMap(_mapKey);
	}

	// Prepare for Inbuilt map (one of the regions/countries for which we ship the skimaps).
	private void prepareForBaseMap(String mapKey) {
		// The base map key is decoded into a country code and a type, which select the view
		// parameters and the tile provider. reinit runs before the new parameters are applied so
		// that no state from the previous map carries over.
		int countryCode = BaseMap.baseMapKeyToCountryCode(mapKey);
		String viewName = BaseMap.getViewName(countryCode);
		_mapView.reinit();
		Context context = getContext();
		int type = BaseMap.baseMapKeyToType(mapKey);
		MapViewParams viewParam = BaseMap.getMapViewParams(countryCode, type);
		TileProvider tileProvider = 
			BaseMap.getTileProvider(countryCode, type, context);
		_mapView.setViewParamsAndTileProvider(viewParam, tileProvider, 
				_opacityControl != null);
		_mapView.setRegionName(mapKey,viewName);					
		_mapKey = mapKey;		
	}
	
	/**
	 * Switches the map view to the map named by mapKey. Built-in base maps are resolved through
	 * BaseMap. Other keys are looked up in MapDb, where the first item of the properties pair is
	 * the view name and tiles come from a file-based provider for the map's tile directory. Either
	 * way _mapKey is updated to the new key.
	 */
	void prepareForMap(String mapKey) {
		if (BaseMap.isBaseMapKey(mapKey)) {
			prepareForBaseMap(mapKey);
		} else {		
			MapDb mapDb = MapDb.getInstance();
			Pair props = mapDb.getMapProperties(mapKey);
			String viewName = (String)props.first;
			_mapView.reinit();
			Context context = getContext();
			MapViewParams viewParam = mapDb.getMapViewParams(mapKey);
			String mapDirUrl = mapDb.getTileDirUrl(mapKey);
			TileProviderFromFile tileProvider = new TileProviderFromFile(context, 
					mapDirUrl,null);
			_mapView.setViewParamsAndTileProvider(viewParam, tileProvider, _opacityControl != null);
			_mapView.setRegionName(mapKey, viewName);					
			_mapKey = mapKey;
		}
	}

	/**
	 * A non-null _locationGetter means a lookup is already running, so repeated taps are ignored.
	 * updateLocation or clearAction resets it to null, and only then can a new lookup start.
	 */
	public void mylocationAction() {
		if (_locationGetter == null) {
			_locFeedbackView.setVisibility(View.VISIBLE);
			_locFeedbackView.setText(LOCATING_STRING);
			_locationGetter = new GetCurrentLocation(this, getContext());			
			_locationGetter.execute();
		}
	}

	/**
	 * Result callback for GetCurrentLocation. All work is posted to the UI thread because Android
	 * views may only be changed there. A null location counts as failure: the error text goes into
	 * info dialog 1. In both cases the feedback view is hidden and the getter is released.
	 */
	@Override
	public void updateLocation(final Location loc, final String error) {	
		final ActivityWithBuiltInDialogs activity = 
			(ActivityWithBuiltInDialogs)getContext();
		activity.runOnUiThread(new Runnable() {
			// runs on the UI thread.
			@Override
			public void run() {
				if(loc != null) {
					GridPosition newCenter = 
						new WGS84Position(loc.getLatitude(), loc.getLongitude()); 
					_mapView.setCurrentLocation(newCenter);
					_mapView.invalidate();
					activity.significantEventForRating(FeatureFlag.MY_LOCATION, false);
				} else {
					//TODO: Differentiate different types of failures to locate.
					String title = "GPS Error.";
					String message = "MyLocation Failed: " + error; 
					ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)
					MapViewLayout.this.getContext();
					activity.prepareInfoDialog(title, message, null);
					activity.showDialog(1);
				}
				_locFeedbackView.setVisibility(View.GONE);	 
				_locationGetter = null;	
			}
		});
	}

	/**
	 * The fix is forwarded to the UI thread. The firstFix flag is not used here.
	 */
	@Override
	public void locationUpdated(final Location loc, boolean firstFix) {
		Activity activity = (Activity)getContext();	
		activity.runOnUiThread(new Runnable() {
			// runs on the UI thread.
			@Override
			public void run() {
				updateLocationForAutoFollow(loc);
			}
		});	
	}
	
	/**
	 * Centers on the new position only while the status bar controller reports no user interaction
	 * with the map; otherwise only the location marker moves. A null location is ignored.
	 */
	public void updateLocationForAutoFollow(Location loc) {
		if(loc != null) {
			boolean updateCenter = !_rsbarController.getInteractingWithMap();
			_mapView.setCurrentLocationWithConditionalCenterUpdate(loc, updateCenter);
			_mapView.invalidate();					
		}		
	}

	/**
	 * Resets the map to a plain view. It clears tracks, cancels any running location lookup, and
	 * clears the location marker, waypoint, POI and search modes and overlay layers. It also hides
	 * the POI iterator and waypoint help and ends the navigator's distance/bearing action. A
	 * single invalidate at the end redraws everything.
	 */
	public void clearAction() {
		_mapView.clearTracks();
		if (_locationGetter != null) {
			_locationGetter.cancel();
			_locFeedbackView.setVisibility(View.GONE);	
			_locationGetter = null;
		}
		_mapView.clearMyLocation();
		_mapView.clearWayPointViewAndCreate();
		_mapView.clearPoiViewMode();
		_mapView.clearSearchViewMode();
		hidePoiIterControls();				
		wayPointFromMapDne();
		endDistBearingAction();
		_mapView.clearLayers();		
		_mapView.invalidate();
	}

	/**
	 * Puts the map into the POI-create mode and shows the help text. wayPointFromMapDne undoes
	 * both.
	 */
	public void wayPointFromMap() {
		_mapView.setPoiCreateInfoMode();
		_wayPointHelpView.setVisibility(View.VISIBLE);
	}

	public void wayPointFromMapDne() {
		_mapView.resetPoiCreateInfoMode();
		_wayPointHelpView.setVisibility(View.GONE);		
	}
	
	/**
	 * Enables each arrow only when the map view has a POI in that direction for the -1 list.
	 */
	private void showRelevantIterControls() {
		boolean hasPrevPoi = _mapView.hasPreviousPoi(-1);
		if (!hasPrevPoi) {
			_poiIterController.setPrevIterEnabled(false);				
		} else {
			_poiIterController.setPrevIterEnabled(true);				
		}

		boolean hasNextPoi = _mapView.hasNextPoi(-1);
		if (!hasNextPoi) {
			_poiIterController.setNextIterEnabled(false);
		} else {				
			_poiIterController.setNextIterEnabled(true);
		}
	}
	
	public void showPoiIterControls() {
		_poiIterController.setVisibility(View.VISIBLE);
		showRelevantIterControls();
	}

	public void hidePoiIterControls() {
		_poiIterController.setVisibility(View.GONE);
	}

	public TextView getDistBearingView() {
		return _dummyDistView;
	}

	public TextView getLatLonView() {
		return _latLonLayerView;
	}

	/**
	 * Assumes the hosting context is a TrackNavigatorActivity, since it reaches into its
	 * _trackNavigator.
	 */
	private void endDistBearingAction() {
		TrackNavigatorActivity activity = (TrackNavigatorActivity)getContext();
		TrackListScreenNavigator tnavig = activity._trackNavigator;
		tnavig.endDistBearingAction();			
	}

	/**
	 * Clears the previous search results first, then asks for a query in text dialog 4. The answer
	 * reaches searchPoi through _searchQueryEnteredCallback.
	 */
	public void searchPoisAction() {
		_mapView.clearSearchViewMode();
		ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
		activity.prepareTextInputDialog("Search POIs", 
		"Please enter POI to search below e.g. trail, lake etc.",
		null, _searchQueryEnteredCallback, null);
		activity.showDialog(4);			
	}

	/**
	 * A null or empty query shows an info dialog and stops there. Otherwise the search is centered
	 * on the current map center, converted to WGS84 and narrowed to float. CancellablePoiSearch
	 * runs on a new thread, and cancellable dialog 0 holds a reference to it so the user can
	 * abort. The results come back through searchResults.
	 */
	private void searchPoi(String text) {
		ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
		if(text == null || text.equals("")) {
			String title = "Empty Query.";
			String msg = "Please enter a valid feature name to search."; 
			activity.prepareInfoDialog(title, msg, null);
			activity.showDialog(1);
			return;
		}
		MapDrawContext mdc = _mapView.getMapDrawContext();
		WGS84Position mapcenter = mdc.getMapCenter().getAsWGS84Position();
		float latitude = (float) mapcenter.getLatitude();
		float longitude = (float) mapcenter.getLongitude();;
		CancellablePoiSearch cps = new CancellablePoiSearch(this, latitude, 
				longitude, text);
		activity.prepareCancellableDialog("Searching POIs", 
				"Searching for " + text +"...", cps);
		activity.showDialog(0);
		Thread thr = new Thread(cps);
		thr.start();		
	}	

	//Search result callback.
	@Override
	public void searchResults(boolean err, String errMsg, PoiCollection searchResults) {
		if (!err && searchResults!=null) {
			// Pre-process the pois using the minimum zoom level of the view.
			MapViewParams viewParams = _mapView.getMapViewParams();
			PoiDb.preProcessPoisForView(searchResults, viewParams.getMinZoomLevel());
		}
		PostSearchResult psr = new PostSearchResult(err, errMsg, searchResults);	
		ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
		activity.runOnUiThread(psr);
	}

	/**
	 * Runs on the UI thread. Android's dismissDialog throws when the dialog was never shown, so
	 * the dismissals of progress dialog 0 and input dialog 4 are wrapped to ignore that. Non-empty
	 * results switch the map into search view mode. The POI list view opens for both empty and
	 * non-empty results, and it is pushed only when it carries an Integer tag.
	 */
	private void PostSearchResultOperator(boolean err, String errMsg, PoiCollection searchResults) {
		TrackNavigatorActivity activity = (TrackNavigatorActivity)getContext();			
		try {
			activity.dismissDialog(0);
		} catch(Exception e) {
		}
		if(err) {
			String title = "Search Error.";
			String msg = "Search error: " + errMsg; 
			activity.prepareInfoDialog(title, msg, null);
			activity.showDialog(1);
		} else if (searchResults != null) {
			if (searchResults.getSize() > 0) {
				_mapView.setSearchViewMode(true);
				_mapView.getPoiDrawInfo().init(searchResults, -1,
						(short) 2);
			}						
			try {
				activity.dismissDialog(4);
			} catch(Exception e) {
			}
			TrackListScreenNavigator tnavig = activity._trackNavigator;
			MapDrawContext mdc = _mapView.getMapDrawContext();
			PoiDrawInfo poiDrawInfo = _mapView.getPoiDrawInfo();
			View lview = tnavig.getPoiListView(poiDrawInfo, mdc, false);
			Integer integ = (Integer)lview.getTag();
			if(integ != null) {
				int index = integ.intValue();
				tnavig.pushCurrentView(index);
			}
		}			
	}
	
	/**
	 * Runs its body only on the first next/prev tap after the flag is cleared. It stops
	 * auto-follow by re-enabling the my-location button and turns off auto rotation, so the map
	 * stays on the POI the user picked.
	 */
	private void setupNextPrevInteraction() {
		if (!_interactingWithNextPrev) {
			_interactingWithNextPrev = true;
			//cancel auto follow
			_rsbarController.enableMyLocation();
			// cancels auto rotation
			_mapView.setupAutoRotation(false);				
		}
	}

	/**
	 * Steps the route POI list, the one that uses 3 rather than the top iterator's -1, shows the
	 * POI name in place of the assistance text, and then refreshes which arrows are enabled.
	 */
	@Override
	public void onNextButtonClicked() {
		setupNextPrevInteraction();				
		Poi poi = _mapView.nextPoi(3);
		if (poi != null) {
			String name = poi.getName();
			_rsbarController.setTextToShow(name, "");
		}
		showRelevantRouteStatusBarControls();
	}

	@Override
	public void onPrevButtonClicked() {
		setupNextPrevInteraction();				
		Poi poi = _mapView.previousPoi(3);
		if (poi != null) {
			String name = poi.getName();
			_rsbarController.setTextToShow(name, "");
		}					
		showRelevantRouteStatusBarControls();
	}

	/**
	 * The same check as showRelevantIterControls, but for the route list (3) and the status bar
	 * buttons.
	 */
	private void showRelevantRouteStatusBarControls() {
		boolean hasPrevPoi = _mapView.hasPreviousPoi(3);
		if (!hasPrevPoi) {
			_rsbarController.setPrevButtonEnabled(false);				
		} else {
			_rsbarController.setPrevButtonEnabled(true);				
		}

		boolean hasNextPoi = _mapView.hasNextPoi(3);
		if (!hasNextPoi) {
			_rsbarController.setNextButtonEnabled(false);
		} else {				
			_rsbarController.setNextButtonEnabled(true);
		}	
	}

	/**
	 * -1 means there is no target, so nothing is highlighted and the buttons are left as they are.
	 */
	private void setCurrentPoi(int index) {
		if (index != -1) {
			_mapView.setCurrentPoi(index, 3);
			showRelevantRouteStatusBarControls();
		}			
	}

	/**
	 * When follow-location is on, this only disables the button and recenters on the tracker's
	 * last fix. Otherwise it leaves next/prev mode: it clears the flag, turns auto rotation back
	 * on, and replays the last assistance text, target POI and user location from
	 * RouteAssistanceService so the bar and map catch up at once. The flag has to be cleared
	 * before PostAssistanceCallback runs, or that replay would be ignored.
	 */
	@Override
	public void onMylocationClicked() {
		boolean followLocationOn = TrackManager.getFollowLocationOn();
		if (followLocationOn) {
			_rsbarController.disableMyLocation();
			Location loc = TrackManager.getLastKnownLocation();
			if (loc != null) {
				updateLocationForAutoFollow(loc);
			}
		} else {			
			_interactingWithNextPrev = false;
			//re-enable Auto rotation
			_mapView.setupAutoRotation(true);
			_rsbarController.disableMyLocation();
			int lastKnownPoi = RouteAssistanceService.getLastKnownTargetAssistIndex();
			String tl = RouteAssistanceService.getLastTopLine();
			String bl = RouteAssistanceService.getLastBottomLine();
			long timeToEnd = RouteAssistanceService.getLastTimeToEnd();
			PostAssistanceCallback(lastKnownPoi, tl, bl, timeToEnd);
			// Set current value, if any, to highlight poi center.
			if (lastKnownPoi != -1) {
				setCurrentPoi(lastKnownPoi);
			}
			Location lastLoc = RouteAssistanceService.getLastKnownLocation();
			if (lastLoc != null) {
				float latitude = (float)lastLoc.getLatitude();
				float longitude = (float)lastLoc.getLongitude();
				float speed = lastLoc.getSpeed();
				PostCurrentUserLocationCallback(longitude, latitude, speed);
			}
		}
	}

	public void showRouteStatusBarControls() {		
		_rsbarController.setVisibility(View.VISIBLE);
		showRelevantRouteStatusBarControls();
	}

	public void hideRouteStatusBarControls() {
		_rsbarController.setVisibility(View.GONE);
	}

	// Shows the route under assistance and turns on auto rotation of the map.
	void setUpAugmentedRoute(RouteAugmentedWithAssistance augmentedRoute, 
							 boolean reinit) {
		_interactingWithNextPrev = false;
		_mapView.setUpAugmentedRoute(augmentedRoute, 0);
		if (reinit) {
			int lastKnownPoi = RouteAssistanceService.getLastKnownTargetAssistIndex();
			String tl = RouteAssistanceService.getLastTopLine();
			String bl = RouteAssistanceService.getLastBottomLine();
			long timeToEnd = RouteAssistanceService.getLastTimeToEnd();
			PostAssistanceCallback(lastKnownPoi, tl, bl, timeToEnd);
			// Set current value, if any, to highlight poi center.
			if (lastKnownPoi != -1) {
				setCurrentPoi(lastKnownPoi);
			}
			Location lastLoc = RouteAssistanceService.getLastKnownLocation();
			if (lastLoc != null) {
				updateLocationForAutoFollow(lastLoc);
			}	
		}
		showRouteStatusBarControls();
		_mapView.setupAutoRotation(true);
	}

	/**
	 * The NaN values are never formatted, because show is false and only hides the speed view. The
	 * route is removed, and auto rotation and the location marker are cleared.
	 */
	void doneWithAutoAssistMode() {
		setSpeedFeedbackView(Double.NaN, Double.NaN, false);
		_mapView.setUpAugmentedRoute(null, -1);
		hideRouteStatusBarControls();
		_rsbarController.disableMyLocation();
		_mapView.setupAutoRotation(false);
		_mapView.clearMyLocation();
		_mapView.invalidate();
	}

	@Override
	public void currentUserLocation(final float longitude, 
			final float latitude, final float speed) {
		Activity activity = (Activity)getContext();	
		activity.runOnUiThread(new Runnable() {
			// runs on the UI thread.
			@Override
			public void run() {
				PostCurrentUserLocationCallback(longitude, latitude, speed);
			}
		});					
	}
	
	/**
	 * Both flags passed are !_interactingWithNextPrev, so recentering and rotation stop together
	 * while the user browses POIs. The marker position still updates.
	 */
	private void PostCurrentUserLocationCallback(float longitude, float latitude, float speed) {
		_mapView.setCurrentLocationWithAutoRotation(latitude, longitude, speed, 
				!_interactingWithNextPrev, !_interactingWithNextPrev);					
		_mapView.invalidate();
	}

	@Override
	public void currentAssistanceInfo(final int targetPoiIndex, 
			final String topLine, final String secondLine, final long timeToEnd) {
		Activity activity = (Activity)getContext();	
		activity.runOnUiThread(new Runnable() {
			// runs on the UI thread.
			@Override
			public void run() {
				PostAssistanceCallback(targetPoiIndex, topLine, secondLine, timeToEnd);
			}
		});			
	}
	
	/**
	 * targetPoiIndex is not used here; callers that need the highlight call setCurrentPoi
	 * themselves.
	 */
	private void PostAssistanceCallback(int targetPoiIndex, final String topLine, 
			final String secondLine, final long timeToEnd) {
		if (!_interactingWithNextPrev) {
			_rsbarController.setTextToShow(topLine, secondLine);
			_rsbarController.setEta(timeToEnd);
		}
	}

	/**
	 * Carries one search result across to the UI thread so PostSearchResultOperator runs there.
	 */
	private class PostSearchResult implements Runnable {		
		private boolean _err;
		private String _errMsg;
		private PoiCollection _results;

		public PostSearchResult(boolean err, String errMsg, 
				PoiCollection searchResults) {
			_err = err;
			_errMsg = errMsg;
			_results = searchResults;
		}

		@Override
		public void run() {
			PostSearchResultOperator(_err, _errMsg, _results);
		}
	}

	public void startRouteEditing(TrackStore.TrackEntry trackEntry, EditableRoute editableRoute) {
		_routeEditingController.startRouteEditing(trackEntry, editableRoute);
	}

	public boolean isRouteEditingOn() {
		return _routeEditingController.isRouteEditingOn();
	}

	/**
	 * The map view gets the first chance to consume the escape. Only if it declines and route
	 * editing is active is the user asked about cancelling the route. The return value tells the
	 * caller whether escape was used up.
	 */
	public boolean handleEscape() {	
		boolean handled = _mapView.handleEscape();
		if (!handled) {
			if (isRouteEditingOn()) {
				_routeEditingController.cancelRouteCreationWithAsking();
				handled = true;
			}
		}

		return handled;
	}

	/**
	 * The map draw context's view rectangle is refreshed only when something positions itself from
	 * map coordinates, meaning overlay controllers exist or the bubble is visible. That must
	 * happen before the bubble and overlays are placed.
	 */
	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);				 				   
		boolean bubbleViewVisible = (_bubbleViewController != null) && 
		(_bubbleViewController.getVisibility() != View.GONE);
		
		Vector overlayViewControllers = _mapView.getOverlayViewControllers();
		boolean haveControllers = false;
		int sz = 0;
		
		if (overlayViewControllers !=  null) {
			sz = overlayViewControllers.size();
			if (sz > 0) {
				haveControllers = true;
			}
		}
		
		MapDrawContext mdc = _mapView.getMapDrawContext();
		if (haveControllers || bubbleViewVisible) {			
			// For layers that do dynamic UI and get laid out directly, 
			// instead of being drawn in processDraw. Update the view rectangle
			// as we assume that the whole view is used by MapViewLayout.
			mdc.setupViewRectangle(left, top, right, bottom);
		}
		if (bubbleViewVisible) {			
			_bubbleViewController.onLayoutBubbleView(mdc);
		}
		
		if (_newRtPtButton.getVisibility() != View.GONE) {
			_routeEditingController.onLayoutNewRouteButton(changed, left, top, right, bottom);					
		}

		if (haveControllers) {
			// Now process the overlay view controllers.
			for (int i = sz-1; i >= 0; --i) {
				OverlayViewController layer = (OverlayViewController) overlayViewControllers.elementAt(i);
				layer.reposition_children(changed, left, top, right, bottom);
			}
		}
	} 

	public void removeOverlayLayer(OverlayLayer layer) {
		if(_mapView != null) {
			_mapView.removeOverlayLayer(layer);
		}		
	}

	public boolean containsOverlayLayer(OverlayLayer layer) {
		return (_mapView != null) ? _mapView.containsOverlayLayer(layer) : false;
	}

	public void addOverlayLayer(OverlayLayer layer) {
		if (_mapView != null) {
			_mapView.addOverlayLayer(layer);
		}
	}

	/**
	 * The layer argument is ignored; the whole map view is invalidated.
	 */
	public void redrawLayer(OverlayLayer layer) {
		if (_mapView != null) {
			_mapView.invalidate();
		}
	}

	/**
	 * Returns null when there is no map view; otherwise the screen pixel is converted through the
	 * map view, with true as its last argument.
	 */
	public GridPosition getLatLonFromPixel(int xscreen, int yscreen) {
		return (_mapView != null) ? 
				(_mapView.getLatLonFromPixel(xscreen, yscreen, true)) : null;
	}
	
	public void setSpeedFeedbackView(double speedInMetresPerSec, 
			double heading, boolean show) {
		if (!show) {
			_speedBearingFeedbackView.setVisibility(View.GONE);
		} else {
			_speedBearingFeedbackView.setVisibility(View.VISIBLE);
			TrackStorePreferences prefs = TrackStorePreferences.getInstance();
			String textToShow = "";
			boolean showBearing = true;
			if(showBearing) {
				// Truncates toward zero to two decimals. Example: 123.456 × 100 = 12345.6, cast to
				// long gives 12345, and dividing by 100.0 gives 123.45. The speed is converted and
				// labelled according to the unit preference in TrackStorePreferences.
				float headingToTwoDecimal = (float)(((long)(heading * 100.0)) / 100.0); 
				textToShow = headingToTwoDecimal + "\u00b0" + ", " + 
					prefs.getSpeed(speedInMetresPerSec) + " " + prefs.getSpeedUnits();
			}
			_speedBearingFeedbackView.setText(textToShow);
		}
	}

	/**
	 * The status bar controller is returned as the helper for the my-location button.
	 */
	public MyLocButtonHelper getMyLocButtonHelper() {
		return _rsbarController;
	}

	// whether the opacity control is shown or not for inputMapKey.
	boolean shouldShowOpacityControl(String inputMapKey) {		
		boolean okayToDraw = false;
		if (okayToDraw) {
			boolean isBaseMap = BaseMap.isBaseMapKey(inputMapKey);
			if (isBaseMap) {
				boolean isGlobalArea = BaseMap.isGlobalAreaBaseMapKey(inputMapKey);			
				if (!isGlobalArea) { // for other regions that we ship, we dont show base map.
					return false;
				}
			}
			TrackStorePreferences prefs = TrackStorePreferences.getInstance();
			if (prefs.getShowBaseMapType() != -1) {
				return true;
			} else { // if no basemap is chosen, then there is nothing to be opaque about
				return false;
			}
		}
		return false;
	}
	
	/**
	 * The seek bar is created only once and reused after that. Its range is 0 to 255 and it starts
	 * at MyMapView.DEFAULT_OPACITY. The method returns null whenever shouldShowOpacityControl says
	 * no.
	 */
	private SeekBar getOpacityControl(Context context, String inputMapKey) {
		if (!shouldShowOpacityControl(inputMapKey)) {
			return null;
		}
		if (_opacityControl == null) {
			_opacityControl = new SeekBar(context);	
			_opacityControl.setOnSeekBarChangeListener(this);
			_opacityControl.setMax(255);
			_opacityControl.setProgress(MyMapView.DEFAULT_OPACITY);
		}
		return _opacityControl;
	}	
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only changes made by the user are applied. The setProgress call made during setup sets
		// fromUser to false, so it does not push the default back into the map view.
		if (fromUser) {
			_mapView.setOpacity(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	/**
	 * The layer must also be a View: it is registered with the map view for layout in onLayout and
	 * added as a child with the given params.
	 */
	public void addOverlayViewController(OverlayViewController layer, 
			RelativeLayout.LayoutParams layoutParams) {
		_mapView.addOverlayViewController(layer);
		View view = (View) layer;
		addView(view, layoutParams);
	}

	/**
	 * The view is removed as a child only when the map view reports that the controller was
	 * registered, so an unknown layer leaves the layout unchanged.
	 */
	public boolean removeOverlayViewController(OverlayViewController layer) {
		boolean retVal = _mapView.removeOverlayViewController(layer);
		if (retVal) {
			View view = (View) layer;
			removeView(view);
		}
		return retVal;
	}
}
