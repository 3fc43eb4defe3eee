/*
 * Builds the map screen: a RelativeLayout that holds a MapView and stacks buttons, labels and
 * overlay bars on top of it, each placed by rules that refer to sibling views through sequential
 * integer ids. The layout registers itself as the MapView's listener for interaction, updates,
 * single taps and long touches. It passes updates, taps and long touches on to its registered
 * OverlayViewController objects, newest first, so the controller added last gets the first chance
 * to consume a tap. A my-location press in regular mode first runs a map-expiry check and then
 * starts a one-shot GetCurrentLocation task whose result comes back on the UI thread; auto-follow
 * and route assistance take their own paths. The map style is rebuilt by staging source updates on
 * the MapView, committing them and then setting the style URL saved in PersistentMapState, and the
 * camera is saved on pause and restored on resume.
 */
package milator.mbglintf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.mapbox.mapboxgl.geometry.LatLng;
import com.mapbox.mapboxgl.views.DoubleCoordAndInt;
import com.mapbox.mapboxgl.views.MapView;
import com.mapbox.mapboxgl.views.MapViewInteractingListener;
import com.mapbox.mapboxgl.views.MapViewLongTouchListener;
import com.mapbox.mapboxgl.views.MapViewRotatedListener;
import com.mapbox.mapboxgl.views.MapViewSingleTapListener;
import com.mapbox.mapboxgl.views.MapViewUpdatedListener;

import java.util.Vector;

import milator.appirater.FeatureFlag;
import milator.appirater.RatingParamsDb;
import milator.backgroundmaps.BaseMapSources;
import milator.grid.GridPosition;
import milator.grid.WGS84Position;
import milator.map.CanvasPoint;
import milator.pois.PoiCollection;
import milator.pois.PoiSearchListener;
import milator.routeassist.RouteAugmentedWithAssistance;
import milator.storage.BaseMap;
import milator.storage.PersistentMapState;
import milator.storage.RestUrls;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.subscriptions.SubscrDb;
import milator.tracker.CurrentLocationReceiver;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.EditableRoute;
import milator.tracker.GetCurrentLocation;
import milator.tracker.HeadingCalculator;
import milator.tracker.RouteAssistUIListener;
import milator.tracker.RouteAssistanceService;
import milator.tracker.TrackManager;
import milator.util.MGLMapHelper;
import milator.util.NetworkUtil;
import milator.util.ProjectionUtil;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.BidirIterController;
import milator.view.OverlayLayer;
import milator.view.R;

public class MapViewLayout extends RelativeLayout implements CurrentLocationReceiver, PoiSearchListener, SeekBar.OnSeekBarChangeListener, MapViewInteractingListener, MapViewUpdatedListener, MapViewSingleTapListener, MapViewLongTouchListener, MapExpiredHelper.MapExpiredHelperListener {

	/**
	 * The wrapped map, created in the constructor before any other view, so the helpers and
	 * callbacks below can use it without a null check.
	 */
	MapView _mapView = null;
	
	String _mapKey = null;
	/**
	 * Created at the end of the constructor and registered as the first overlay view controller,
	 * which puts it last in every newest-first dispatch; it is also told about activity pause.
	 */
	private ObjectsNearbyController _onc = null;
	
	/**
	 * Created lazily by the first setCurrentLocation call and reused afterwards;
	 * clearMyLocationAction and updateWindDirection do nothing while it is still null.
	 */
	private MyLocationOverlayManager _mylocManager = null;
	
	/**
	 * Tag passed to MapExpiredHelper as the user object, so mapExpiryCheckResults can tell which
	 * deferred operation the expiry check was guarding.
	 */
	private static final int MY_LOCATION_OPER_ID = 2;
	
	/**
	 * Non-null exactly while a one-shot location request is running; it blocks a second request
	 * and is reset to null when the result arrives or the user clears.
	 */
	GetCurrentLocation _locationGetter = null;
		
	/**
	 * Created once on first use by getHeadingCalculator and then kept, so every fix passed to
	 * setCurrentLocationWithAutoRotation goes through the same instance.
	 */
	private HeadingCalculator _headingComputer = null;
		
	/**
	 * Side length in points of the my-location and rate-me buttons; MGLMapHelper.PointsToPixels
	 * converts it to pixels at layout time.
	 */
	private static final int MY_LOC_DIM_IN_PTS = 50;
	
	private BidirIterController.OnClickListener _nextPoiButtonClicked = new BidirIterController.OnClickListener() {
		public void OnClick(View v) {
        }
	};
	
	private BidirIterController.OnClickListener _prevPoiButtonClicked = new BidirIterController.OnClickListener() {
		public void OnClick(View v) {
        }
	};

	/**
	 * Callback for a text-input dialog: the entered text is passed on to searchPoi.
	 */
	ActivityWithBuiltInDialogs.TextInputListener _searchQueryEnteredCallback = new ActivityWithBuiltInDialogs.TextInputListener() {
        public void onTextEntered(String text)
        {
        	searchPoi(text);
        }
    };
    
      
    private SeekBar _opacityControl = null;
		
	/**
	 * Overlay view controllers in registration order. The Vector is created by the first
	 * addOverlayViewController call, so it can be null, and every reader checks for that before
	 * walking it from the end.
	 */
	private Vector _overlayViewControllers = null;
	
	/**
	 * Created by the first addEdgeUniqueTrack call and dropped by clearViewTracks after
	 * deallocObject, so tracks build up in one manager until the user clears.
	 */
	private EdgeUniqueTrackOverlayManager _eutoverlayManager = null;
	
    /**
     * "Resume" label shown above the zoom controls while the user pans away during auto-follow or
     * route assistance; setMyLocLabelVisibility decides when.
     */
    private TextView _mylocLabel;
	private ImageButton _mylocButton;
	private TextView _dummyDistView;
	/**
	 * Status text for a pending one-shot location request, shown top right under the download
	 * panel and hidden again when the request ends or is cleared.
	 */
	private TextView _locFeedbackView;
		
	/**
	 * Bar supplied by RouteCreationController; the route status bar is anchored below it, so it
	 * must exist before addRouteAssistanceBar runs.
	 */
	private View _routeEditingBar;
	
	/**
	 * Forward/back controls for stepping through POIs; the controller is handed to
	 * PoiIteratorOverlayViewController when a flat POI list is shown.
	 */
	private BidirIterController _poiIterController;
	private LinearLayout _poiIterView;
	
	private ZoomControls  _zoomControls;
		
	private RouteCreationController _routeEditingController;	

	/**
	 * Non-null exactly while grid download mode is on; downloadGridAction switches between the two
	 * states.
	 */
	private DownloadGridController _dgc = null;
		
	/**
	 * Views inflated from the download_controller layout; they stay hidden until
	 * downloadGridAction hands them to a new DownloadGridController.
	 */
	private LinearLayout _dgcTopView;
	private TextView _dgcInfoLabel;
	private Button _dgcDownloadButton;
	private TextView _latLonLayerView;
	
	private Button _newRtPtButton;
	
	/**
	 * Full-size overlay drawn over the map; setUpRouteEditing switches it to longer cross hairs
	 * while a route is edited.
	 */
	private CrossHairView _centerCrossHairs;
	
	/**
	 * Margin in points placed around the icon buttons, converted with PointsToPixels in the same
	 * way as the button sizes.
	 */
	private final static float MARGIN_IN_PTS = 5.0f;
	/**
	 * Side length in points of the download and compass icons.
	 */
	private final static float ICON_DIMS_IN_PTS = 40.0f;
	
	private ImageButton _downloadIconButton;
	
	/**
	 * Last style URL passed to setMapViewStyleUrl, including null or empty values, which are
	 * cached here but not persisted.
	 */
	private String _cachedStyleUrl = null;
	/**
	 * Makes the first resume apply the saved style exactly once; later resumes only restore the
	 * camera.
	 */
	private boolean _styleSet = false;

	/**
	 * Controller for the flat POI list on the map; showFlatPOIsAction replaces it and
	 * clearFlatPOIsAction removes it, so at most one list is shown at a time.
	 */
	private PoiIteratorOverlayViewController _flatPoiListIterController = null;
 
	/**
	 * Route status bar builder; it also serves as the RouteAssistUIListener, and its ETA button is
	 * the anchor for the download panel.
	 */
	private RouteStatusBarBuilder _rsbarController;
	
	/**
	 * Station overlay; setStationList creates it only while it is null, and clearStationOverlay
	 * removes it.
	 */
	private StationEntryOverlayManager _stationOverlay = null;
    
    private View _bubbleView;

	private milator.view.BubbleViewController _bubbleViewController;
	
	/**
	 * Compass icon, hidden while the map points north; rotateImageView turns it to match the map
	 * rotation.
	 */
	private ImageView _compassView; 
		
	/**
	 * Registered on the MapView in addCompassView, so rotation events turn the compass icon by the
	 * reported angle.
	 */
	private MapViewRotatedListener _mapViewRotatedListener = new MapViewRotatedListener()
	{

		public void handleMapViewRotation(double angle) {
			rotateImageView(_compassView, (float)angle);
		}
		
	};
	
	/**
	 * Text put in the location feedback view while a one-shot fix is awaited.
	 */
	private static String LOCATING_STRING = "LOCATING...";
	private static String FAILED_TO_LOCATE_STRING = "NO SIGNAL...";
	private static String SUCC_IN_LOCATE_STRING = "FOUND YOU!!";
			
	/**
	 * Tapping the compass turns the map back to north, hides the compass (angle 0 is under
	 * rotateImageView's threshold) and reports an interaction to the map view.
	 */
	private View.OnClickListener _compassClickListener = new View.OnClickListener() {

		public void onClick(View arg0) {
			_mapView.resetNorth();
			rotateImageView(_compassView, 0);
			_mapView.setInteractingWithMap(true, true);
		}
		
	};
	
	/**
	 * One listener class serves both zoom buttons: the constructor flag picks the direction. As a
	 * static nested class it holds the layout through an explicit field.
	 */
	private static class ZoomControlListener implements View.OnClickListener
	{
		boolean _zoomin;
		MapViewLayout _mlv;
		
		public ZoomControlListener(boolean zoomin, MapViewLayout mlv)
		{
			_zoomin = zoomin;
			_mlv = mlv;
		}

		public void onClick(View v) {
			
			if (_zoomin) {
				// False asks for an immediate, non-animated zoom step.
				_mlv.zoomIn(false);
			}
			else {
				_mlv.zoomOut(false);
			}
		}
		
	}
	
	/**
	 * Shows heading and speed while a location drives the map; hidden when route assistance ends.
	 */
	private TextView _speedBearingFeedbackView;
	
	/**
	 * Visible whenever something clearable is on the map; clearAction removes all of it and hides
	 * the button again.
	 */
	private Button _clearButton;
	
	/**
	 * Created by the first addTrackStoreEntryToAnimate call and dropped by clearPlayTracks.
	 */
	private PlayAnimationOverlayViewController _playTrackController = null; 
	
	private Button _proButton;
	private ImageButton _rateMeButton;
	
	/**
	 * Vertical container under the top anchor for views added at run time through addViewOnTop.
	 */
	private LinearLayout _dynamicViewHolder;
		
	/**
	 * Builds the whole view tree. Each view's layout rules point at the id of a view added earlier
	 * (for example the pro button sits above the clear button, which sits above the speed label,
	 * which sits above the zoom controls), so the calls must keep this order; each helper returns
	 * the next free id. The context must be an ActivityWithBuiltInDialogs, because it is cast to
	 * that type here and in later callbacks.
	 */
	MapViewLayout(Context context, String mapKey) {
    	super (context);

    	// Ids start at 1 and are handed out in sequence; RelativeLayout reads an anchor id of 0 as
    	// no rule, so 0 could not serve as an anchor.
    	int currViewId = 1;
    	
    	_mapKey = mapKey;
    	
    	MapView mapView = new MapView(context);
    	_mapView = mapView;
    	
    	mapView.setAccessToken("YOUR_MAPBOX_ACCESS_TOKEN");
    	
    	// Fonts and the map file directory are set up before the listeners are attached and before
    	// any style is applied.
    	setUpMbglCoreForNauticalStyle(mapView);

    	mapView.setMapViewInteractingListener(this);
    	mapView.setMapViewUpdatedListener(this);
    	mapView.setMapViewSingleTapListener(this);
    	mapView.setMapViewLongTouchListener(this);
    	
    	// The map fills the parent and is added first, so every later child is drawn on top of it.
    	mapView.setId(currViewId++);
    	addView(mapView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		// Zero-sized anchor at bottom centre; the zoom controls sit directly above it.
		View dummyView = new View(context);
    	RelativeLayout.LayoutParams dummyViewParams = new RelativeLayout.LayoutParams(0,0);
    	dummyViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	dummyViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	dummyView.setId(currViewId++);
    	
    	addView(dummyView, dummyViewParams);
    	
    	
    	RelativeLayout.LayoutParams zoomControlsLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    	zoomControlsLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	zoomControlsLayoutParams.addRule(RelativeLayout.ABOVE, dummyView.getId());
    	
    	ZoomControls 
        zc = new ZoomControls(context);
        zc.setId(currViewId++);
        
        _zoomControls = zc;
        
        // The zoom controls' starting visibility comes from the user's preference.
        TrackStorePreferences tsprefs = TrackStorePreferences.getInstance();
        boolean showZoom = tsprefs.getZoomControls();
        
        setZoomControlsVisibility(showZoom);
        
        ZoomControlListener zoomOutListener = new ZoomControlListener(false, this);
        ZoomControlListener zoomInListener = new ZoomControlListener(true, this);
        
        zc.setOnZoomInClickListener(zoomInListener);
        zc.setOnZoomOutClickListener(zoomOutListener);
        
        addView (zc, zoomControlsLayoutParams);
        
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	// Inflated with a null parent, so the RelativeLayout.LayoutParams passed to addView supply
    	// its layout.
    	_speedBearingFeedbackView = (TextView) inflater.inflate(R.layout.speed_bearing_feedback, null);
    	_speedBearingFeedbackView.setId(currViewId++);
    	_speedBearingFeedbackView.setVisibility(View.GONE);
    	
    	RelativeLayout.LayoutParams speedBearingFeedbackLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    	speedBearingFeedbackLayout.addRule(RelativeLayout.ABOVE, zc.getId());
    	
    	speedBearingFeedbackLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	addView(_speedBearingFeedbackView, speedBearingFeedbackLayout);


    	// Must come after the speed label, which the clear button is placed above, and before the
    	// pro button, which is placed above the clear button.
    	currViewId = addClearButton(this, context, currViewId);

        currViewId = addProButton(this, currViewId, inflater);
    	
        // Reuses the speed label layout for the "Resume" label that sits at the right, above the
        // zoom controls.
        TextView mylocLabel = (TextView) inflater.inflate(R.layout.speed_bearing_feedback, null);
        mylocLabel.setId(currViewId++);
        mylocLabel.setVisibility(View.GONE);
        mylocLabel.setText("Resume");
        RelativeLayout.LayoutParams mylocLabelLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        mylocLabelLayout.addRule(RelativeLayout.ABOVE, zc.getId());
        mylocLabelLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(mylocLabel, mylocLabelLayout);
    	_mylocLabel = mylocLabel;
    	    	
    	// My-location button; mylocationButtonClick picks route-assistance, auto-follow or regular
    	// one-shot handling depending on which mode is on.
    	ImageButton mylocbuttonDuringRouting = new ImageButton(context);
    	mylocbuttonDuringRouting.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				mylocationButtonClick();
			}
		});
    	
    	mylocbuttonDuringRouting.setScaleType(ImageView.ScaleType.FIT_CENTER);
    	
    	mylocbuttonDuringRouting.setImageResource(R.drawable.mylocation);
    	mylocbuttonDuringRouting.setBackgroundResource(R.drawable.borderless_button_selector);
    	mylocbuttonDuringRouting.setId(currViewId++);
    	
    	mylocbuttonDuringRouting.setPadding(0, 0, 0, 0);
        	
    	// Square button, MY_LOC_DIM_IN_PTS points on each side after conversion to pixels.
    	int width = MGLMapHelper.PointsToPixels(MY_LOC_DIM_IN_PTS);
    	int height = MGLMapHelper.PointsToPixels(MY_LOC_DIM_IN_PTS);
    	
    	RelativeLayout.LayoutParams mylocduringRoutingLayout = new RelativeLayout.LayoutParams(width,height);
    	
    	int margin = MGLMapHelper.PointsToPixels (MARGIN_IN_PTS);
    	
    	mylocduringRoutingLayout.setMargins(margin, margin, margin, margin);
    	// Stacked above the "Resume" label at the right edge.
    	mylocduringRoutingLayout.addRule(RelativeLayout.ABOVE, mylocLabel.getId());
    	mylocduringRoutingLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	
    	addView(mylocbuttonDuringRouting, mylocduringRoutingLayout);
    	
    	_mylocButton = mylocbuttonDuringRouting;
    	
    	// The rate-me button is placed above the my-location button, so it has to be added after
    	// it.
    	currViewId = addRateMeButton(this, context, currViewId);
    	
    	// Zero-sized view at top centre; it serves only as the anchor below which the dynamic view
    	// holder is placed.
    	RelativeLayout.LayoutParams dummyDistParams = new RelativeLayout.LayoutParams(0,0);
    	dummyDistParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	dummyDistParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	
    	_dummyDistView = (TextView) inflater.inflate(R.layout.dist_bearing, null);
    	
    	_dummyDistView.setId(currViewId++);
    	addView(_dummyDistView, dummyDistParams);
    
    	// The holder is placed below _dummyDistView, so it must be added after it.
    	currViewId = addViewToHoldDynamicallyAddedViews(this, context, currViewId);
    	
    	_poiIterController = new BidirIterController(context);
    	_poiIterView = _poiIterController.getBidirControls();
    	_poiIterView.setId(currViewId++);
    	    	
    	RelativeLayout.LayoutParams poiIterLayParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    	
    	// The POI controls sit below the dynamic holder, so views added at run time push them
    	// down.
    	poiIterLayParams.addRule(RelativeLayout.BELOW, _dynamicViewHolder.getId());
    	
    	poiIterLayParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

    	_poiIterController.setVisibility(View.GONE);
    	addView(_poiIterView, poiIterLayParams);
    	
    	// No layout rules, so it sits at the top left; it stays hidden and is passed to
    	// RouteCreationController to manage.
    	_newRtPtButton = new Button(context);
    	_newRtPtButton.setText("<== New point");
    	_newRtPtButton.setTypeface(Typeface.DEFAULT_BOLD);
    	_newRtPtButton.setId(currViewId++);
    	_newRtPtButton.setBackgroundResource(R.drawable.route_newpt_delpt_selector);

    	RelativeLayout.LayoutParams newRtPtButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

    	addView(_newRtPtButton, newRtPtButtonParams);
    	_newRtPtButton.setVisibility(View.GONE);
    	
    	
    	// Created here so RouteCreationController receives it, but added to the layout only after
    	// the route editing bar, because its rule points at the bar's id.
    	Button deleteLastRoutePoint = new Button(context);
    	deleteLastRoutePoint.setText("Delete Last");
    	deleteLastRoutePoint.setTypeface(Typeface.DEFAULT_BOLD);
    	deleteLastRoutePoint.setId(currViewId++);
    	
    	// The cast to ActivityWithBuiltInDialogs throws ClassCastException if the layout was
    	// created with any other context.
    	_routeEditingController = new RouteCreationController((ActivityWithBuiltInDialogs)context, this, _newRtPtButton, deleteLastRoutePoint);
    	View routeEditingBar = _routeEditingController.getTopView();
    	_routeEditingBar = routeEditingBar;
    	routeEditingBar.setVisibility(View.GONE);
    	routeEditingBar.setId(currViewId++);
    	
    	RelativeLayout.LayoutParams routeEditingBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    	routeEditingBarParams.addRule(RelativeLayout.BELOW, _poiIterView.getId());
    	routeEditingBarParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

    	addView(routeEditingBar, routeEditingBarParams);

    	
    	// The move-point view comes from the same controller and sits below the route editing bar,
    	// hidden until the controller shows it.
    	View movePointView = _routeEditingController.getMovePointView();
    	movePointView.setVisibility(View.GONE);
    	movePointView.setId(currViewId++);
    	
    	RelativeLayout.LayoutParams movePointLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    	movePointLayoutParams.addRule(RelativeLayout.BELOW, routeEditingBar.getId());
    	movePointLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	
    	addView(movePointView, movePointLayoutParams);

    	RelativeLayout.LayoutParams deleteLastRoutePointParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    	deleteLastRoutePointParams.addRule(RelativeLayout.BELOW, routeEditingBar.getId());
    	deleteLastRoutePointParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	
    	addView(deleteLastRoutePoint, deleteLastRoutePointParams);

    	// Adds the route status bar and its ETA button; this must run before the download panel,
    	// which is anchored below the ETA button.
    	currViewId = addRouteAssistanceBar(this, context, currViewId);
    	
    	// Download panel below the ETA button, then the download icon below the panel.
    	currViewId = addDownloadGridControllerGridControls(inflater, this, currViewId);
    	
    	currViewId = addDownloadIconButton(this, context, currViewId);

    	// The lat/lon label sits right of the download icon and below the download panel, so both
    	// must already be added.
    	TextView standardLatLonLayerView = (TextView)inflater.inflate(R.layout.lat_lon_layer, null);
    	
    	_latLonLayerView = standardLatLonLayerView;
    	
    	_latLonLayerView.setId(currViewId++);
    	
    	_latLonLayerView.setVisibility(View.GONE);

    	RelativeLayout.LayoutParams latLonLayerLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    	latLonLayerLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	latLonLayerLayout.addRule(RelativeLayout.RIGHT_OF, _downloadIconButton.getId());
    	latLonLayerLayout.addRule(RelativeLayout.BELOW, _dgcTopView.getId());
    	
    	addView(_latLonLayerView, latLonLayerLayout);
    	
    	// Location feedback goes at the top right under the download panel; the compass is then
    	// placed below it.
    	RelativeLayout.LayoutParams locFeedBackParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    	locFeedBackParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	locFeedBackParams.addRule(RelativeLayout.BELOW, _dgcTopView.getId());

    	TextView locFeedbackView = (TextView)inflater.inflate(R.layout.map_locating, null);
    	_locFeedbackView = locFeedbackView;
    	
    	locFeedbackView.setId(currViewId++);
    	locFeedbackView.setVisibility(View.GONE);
    	
    	addView(locFeedbackView, locFeedBackParams);

    	currViewId = addCompassView(this, context, currViewId);
    	
    	// Added last, so the full-size cross hairs are drawn over every earlier child; the
    	// returned id is not needed.
    	addCrossHairView(this, context, currViewId);
    	
    	// Registered with null layout params, so the controller takes part in dispatch without
    	// being added as a child view.
    	ObjectsNearbyController onc = new ObjectsNearbyController(this);
    	addOverlayViewController(onc, null);
    	_onc = onc;
    }

	/**
	 * Creates the hidden vertical holder for run-time views below the top anchor; addViewOnTop
	 * shows it and removeViewFromTop hides it again once it is empty. Returns the next free id.
	 */
	private int addViewToHoldDynamicallyAddedViews(
			RelativeLayout rl,
			Context context,
			int currViewId) {
		LinearLayout view = new LinearLayout(context);
		view.setId(currViewId);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setVisibility(View.GONE);
		_dynamicViewHolder = view;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	   	layoutParams.addRule(RelativeLayout.BELOW, _dummyDistView.getId());
		rl.addView(view, layoutParams);
		currViewId++;
		return currViewId;
	}
	
	/**
	 * Inflates the download panel, hidden, and looks up its label and button by resource id. It
	 * reads _rsbarController for its anchor, so addRouteAssistanceBar must have run first. Returns
	 * the next free id.
	 */
	private int addDownloadGridControllerGridControls(LayoutInflater inflater, RelativeLayout rl, int currViewId) {

		LinearLayout view = (LinearLayout)inflater.inflate(R.layout.download_controller, null);
		
		view.setId(currViewId);
		_dgcTopView = view;
		_dgcTopView.setVisibility(View.GONE);
		
		_dgcInfoLabel = (TextView)view.findViewById(R.id.infoLabel);
		_dgcDownloadButton = (Button)view.findViewById(R.id.downloadButton);
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
    	layoutParams.addRule(RelativeLayout.BELOW, _rsbarController.getEtaButton().getId());
		
		rl.addView(view, layoutParams);
		currViewId++;
		return currViewId;
	}

	/**
	 * Adds the icon that switches grid download mode on and off; downloadGridAction swaps its
	 * image to show the current state. Returns the next free id.
	 */
	private int addDownloadIconButton(RelativeLayout rl, Context context, int currViewId)
    {
    	ImageButton view = new ImageButton(context);
    	
    	view.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				downloadGridAction();
			}
		});
    
    	view.setScaleType(ImageView.ScaleType.FIT_CENTER);
    	
    	view.setImageResource(R.drawable.download_arrow);
    	view.setBackgroundResource(R.drawable.transparent_button_selector_border);
    	view.setId(currViewId);
    	
    	_downloadIconButton = view;
    	
    	int width = MGLMapHelper.PointsToPixels(ICON_DIMS_IN_PTS);
    	int height = MGLMapHelper.PointsToPixels(ICON_DIMS_IN_PTS);
    	
    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width,height);
    	int margin = MGLMapHelper.PointsToPixels (MARGIN_IN_PTS);
    	layoutParams.setMargins(margin, margin, margin, margin);
    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	
    	layoutParams.addRule(RelativeLayout.BELOW, _dgcTopView.getId());
    	
    	rl.addView(view, layoutParams);

    	return currViewId + 1;
    }

	/**
	 * Adds the full-size cross hair view centred over the map and keeps it for setUpRouteEditing.
	 * Returns the next free id.
	 */
	private int addCrossHairView(RelativeLayout rl, Context context, int currViewId) {
    	
    	CrossHairView view = new CrossHairView(context);
    	view.setId(currViewId);
    	
    	_centerCrossHairs = view;
    	
    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    	layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    	rl.addView(view, layoutParams);

    	currViewId++;
    	
    	return currViewId;

		
	}

	/**
	 * Adds the compass icon under the location feedback view and registers the rotation listener
	 * on the MapView here, so rotation events arrive only once the compass exists. Returns the
	 * next free id.
	 */
	private int addCompassView(RelativeLayout rl, Context context, int currViewId) {
		ImageView view = new ImageView(context);
		_compassView = view;
		view.setOnClickListener(_compassClickListener);
		_mapView.setMapViewRotatedListener(_mapViewRotatedListener);
    	
		
    	view.setId(currViewId);
		view.setImageResource(R.drawable.compass_icon);
		int width = MGLMapHelper.PointsToPixels(ICON_DIMS_IN_PTS);
    	int height = MGLMapHelper.PointsToPixels(ICON_DIMS_IN_PTS);
    	
    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width,height);
    	
    	int margin = MGLMapHelper.PointsToPixels (MARGIN_IN_PTS);    	
    	layoutParams.setMargins(margin, margin, margin, margin);
    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	layoutParams.addRule(RelativeLayout.BELOW, _locFeedbackView.getId());
    	rl.addView(view, layoutParams);

    	currViewId++;
    	
    	return currViewId;
	}

	/**
	 * Adds the clear button above the speed label at the left edge, starting hidden through
	 * enableClearControl(false). Returns the next free id.
	 */
	private int addClearButton(RelativeLayout rl, Context context,
			int currViewId) {
		
    	Button view = new Button(context);
    	view.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				clearAction();
			}
		});
    	_clearButton = view;
    	String clearText =  ViewUtil.getString(context, R.string.clear);
    	view.setText(clearText);
    	view.setId(currViewId);
    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    
    	layoutParams.addRule(RelativeLayout.ABOVE, _speedBearingFeedbackView.getId());
    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	
    	rl.addView(view, layoutParams);
    	
    	enableClearControl(false);
    	
    	return currViewId+1;
	}
	
	/**
	 * The context is cast to Activity so the visibility change can be queued onto the UI thread.
	 */
	private void postEnableClearControl(final boolean show) {
		
		Activity activity = (Activity)getContext();
		activity.runOnUiThread(new Runnable() {
			
			public void run() {

				enableClearControl(show);
			}
		});
				
	}
	
	/**
	 * Can be called from any thread. Off the main looper it posts itself through runOnUiThread and
	 * returns, so the visibility always changes on the UI thread. A thread without a looper gets
	 * null from myLooper, which also counts as not the main thread.
	 */
	void enableClearControl(boolean show) {
		
		Looper 
		mainLooper = Looper.getMainLooper();
		Looper 
		ml = Looper.myLooper();
		boolean isMainThread;
		
		if (ml == mainLooper) {
			isMainThread = true;
		}
		else {
			isMainThread = false;
		}
		
		if (!isMainThread) {
			postEnableClearControl(show);
			return;
		}
		
		if (show) {
			_clearButton.setVisibility(View.VISIBLE);
		}
		else {
			_clearButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sends the user to the purchase flow from the pro button, using the hosting activity.
	 */
	private void proButtonAction() {
		Activity activity = (Activity)getContext();
		MapExpiredHelper.launchActivityOrBrowserForPurchase(activity);
	}
	
	/**
	 * Adds the purchase button above the clear button at the left edge, hidden until
	 * showProButtonIfNecesary finds it is needed. Returns the next free id.
	 */
	private int addProButton(RelativeLayout rl, int currViewId, LayoutInflater inflater) {
		
		Button view = (Button) inflater.inflate(R.layout.pro_button, null);

		view.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				proButtonAction();
			}
		});
    	_proButton = view;
    	view.setId(currViewId);
    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    	int margin = MGLMapHelper.PointsToPixels (MARGIN_IN_PTS);
    	layoutParams.setMargins(margin, margin, margin, margin);

    	layoutParams.addRule(RelativeLayout.ABOVE, _clearButton.getId());
    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	rl.addView(view, layoutParams);
    	
    	view.setVisibility(View.GONE);
    	
    	return currViewId+1;
	}
	
	/**
	 * Shows or hides the purchase button according to the subscription store's current answer; it
	 * can be called again whenever that answer may have changed.
	 */
	void showProButtonIfNecesary() {
		SubscrDb subscrdb = SubscrDb.getInstance();
		boolean show = subscrdb.showPurchaseButton();
		if (show) {
			_proButton.setVisibility(View.VISIBLE);
		}
		else {
			_proButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Passes a rate-me press to the hosting activity, which must be an ActivityWithBuiltInDialogs.
	 */
	private void rateMeButtonClick() {
		ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
		activity.userClickedOnPermanentRatemeButton();
	}
	
	void setRateMeButtonVisibility(int visibility) {
		_rateMeButton.setVisibility(visibility);
	}
	
	/**
	 * Adds the rate-me button above the my-location button at the right edge, with the same size
	 * and margins. Returns the next free id.
	 */
	private int addRateMeButton(RelativeLayout rl, Context context, int currViewId)
    {
    	ImageButton view = new ImageButton(context);
    	
    	_rateMeButton = view;
    	
    	view.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				rateMeButtonClick();
			}
		});
    	
    	view.setScaleType(ImageView.ScaleType.FIT_CENTER);
    	
    	view.setImageResource(R.drawable.rate_me_button);
    	view.setBackgroundResource(R.drawable.borderless_button_selector);
    	view.setId(currViewId);
    	
    	view.setPadding(0, 0, 0, 0);
        	
    	int width = MGLMapHelper.PointsToPixels(MY_LOC_DIM_IN_PTS);
    	int height = MGLMapHelper.PointsToPixels(MY_LOC_DIM_IN_PTS);
    	
    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width,height);
    	
    	int margin = MGLMapHelper.PointsToPixels (MARGIN_IN_PTS);
    	
    	layoutParams.setMargins(margin, margin, margin, margin);
    	layoutParams.addRule(RelativeLayout.ABOVE, _mylocButton.getId());
    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	rl.addView(view, layoutParams);

    	return currViewId + 1;
    }
   
	/**
	 * Adds the route status bar below the route editing bar and an ETA button below and
	 * left-aligned with it. The ETA button is handed to the builder through setEtaButton. Two ids
	 * are used, and the one after them is returned.
	 */
	private int addRouteAssistanceBar(RelativeLayout rl, Context context, int currViewId) {
		
		final RouteStatusBarBuilder rsbarController = new RouteStatusBarBuilder(this);
		
		_rsbarController = rsbarController;
		
		final View routeStatusBar = rsbarController.getView();
		routeStatusBar.setId(currViewId++);
		
    	_rsbarController.setVisibility(View.GONE);
    	
    	RelativeLayout.LayoutParams routeAssistLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	routeAssistLayout.addRule(RelativeLayout.BELOW, _routeEditingBar.getId());

    	rl.addView(routeStatusBar, routeAssistLayout);

    	Button _etaButton = new Button(context);
    	
    	_etaButton.setId(currViewId++);
    	_etaButton.setTypeface(Typeface.DEFAULT_BOLD);
    	
    	_etaButton.setVisibility(View.GONE);
    	RelativeLayout.LayoutParams etaButtonLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	etaButtonLayout.addRule(RelativeLayout.BELOW, routeStatusBar.getId());
    	etaButtonLayout.addRule(RelativeLayout.ALIGN_LEFT, routeStatusBar.getId());
    	
    	rl.addView(_etaButton, etaButtonLayout);
    	
    	rsbarController.setEtaButton(_etaButton);
    	
    	return currViewId;
	}

	void prepareForMap(String mapKey) {
	}

	/**
	 * Lazily creates the location overlay manager and passes on the position; recenter decides
	 * whether the map moves to it.
	 */
	void setCurrentLocation(GridPosition pos, boolean recenter) {
		if (_mylocManager == null) {
			_mylocManager = new MyLocationOverlayManager(this);
		}
		_mylocManager.setCurrentLocation(pos, recenter);
	}

	/**
	 * Cancels any pending one-shot request and resets the guard, so the next button press can
	 * start a new one, then removes the location marker.
	 */
	void clearMyLocationAction()
	{
		if (_locationGetter != null) {
			_locationGetter.cancel();
			_locFeedbackView.setVisibility(View.GONE);
			_locationGetter = null;
		}
		if (_mylocManager != null) {
			_mylocManager.clearMyLocation();
		}
	}

	/**
	 * Ignored until a location overlay manager exists, that is until a location has been set at
	 * least once.
	 */
	public void updateWindDirection(double newAngle) {
		if (_mylocManager != null) {
			_mylocManager.updateWindDirection(newAngle);
		}
	}
	/**
	 * Runs only after the expiry check allows it. It checks _locationGetter again so repeated
	 * callbacks cannot start two requests, shows the locating text, starts the task and shows the
	 * clear button, since there is now something to clear.
	 */
	private void mylocationActionRegularBody() {
		if (_locationGetter == null) {
			
			_locFeedbackView.setVisibility(View.VISIBLE);
			_locFeedbackView.setText(LOCATING_STRING);
			_locationGetter = new GetCurrentLocation(this, getContext());
			_locationGetter.execute();
			enableClearControl(true);
		}
	}
	
	/**
	 * Does not locate directly: it starts an expiry check whose answer arrives in
	 * mapExpiryCheckResults, tagged with MY_LOCATION_OPER_ID. Nothing happens while a request is
	 * already running.
	 */
	private void mylocationActionRegular() {
		
		if (_locationGetter == null) {	
			
			// Boxed so the tag can travel through MapExpiredHelper as a plain Object.
			Integer integ = new Integer(MY_LOCATION_OPER_ID);
			MapExpiredHelper mex = new MapExpiredHelper((ActivityWithBuiltInDialogs)(ActivityWithBuiltInDialogs)getContext(), integ, this);
			mex.execute();
			
		}
	}
	
	
	/**
	 * During route assistance a press ends the user's interaction so the map can follow again, and
	 * the status bar handles the rest.
	 */
	private void mylocationActionInRouteAssistanceMode()
	{
		_mapView.setInteractingWithMap(false);
		_rsbarController.mylocationActionInRouteAssistanceMode();
	}
		
	/**
	 * Marks the user as not interacting, so updateLocationForAutoFollow picks course-up and
	 * recentring, and applies the last known fix at once instead of waiting for the next update.
	 * With no fix yet, it only resets the interaction state.
	 */
	private void mylocationActionInAutoFollowMode() {
		
		_mapView.setInteractingWithMap(false);
		
		Location location = TrackManager.getLastKnownLocation();
		if (location != null) {
			updateLocationForAutoFollow(location);
		}
		
	}
	
	/**
	 * Route assistance takes priority over auto-follow; with neither on, the regular one-shot
	 * request with its expiry check is used.
	 */
	private void mylocationButtonClick() {
		
		if (RouteAssistanceService.getRouteAssistanceOn()) {
			mylocationActionInRouteAssistanceMode();
			return;
		}
		
		if (TrackManager.getFollowLocationOn()) {
			mylocationActionInAutoFollowMode();
		}
		else {
			mylocationActionRegular();
		}
	}

	public void mylocationAction() {
		mylocationButtonClick();
	}
		
	/**
	 * Nothing happens when the check forbids the operation. Otherwise the tag picks the operation
	 * to run; a null or unknown tag is ignored. A tag that is not an Integer would fail the cast.
	 */
	public void mapExpiryCheckResults(boolean mapHasExpired, boolean okayToDoOperation, Object userObj) {
		if (!okayToDoOperation) {
			return;
		}

		if (userObj != null) {
			Integer integ = (Integer)userObj;
			switch(integ)
			{
			case MY_LOCATION_OPER_ID:
				mylocationActionRegularBody();
				break;
			default:
				break;
			};
		}
	}
	
	/**
	 * Neither auto-follow nor route assistance on: hidden. A compass tap: shown unless course-up
	 * is disabled, in which case it keeps its current visibility. Any other case: shown exactly
	 * while the map reports that the user is interacting.
	 */
	private void setMyLocLabelVisibility(boolean tappedOnCompass) {
		boolean autoFollowOn = TrackManager.getFollowLocationOn();
		boolean assistanceOn = RouteAssistanceService.getRouteAssistanceOn();
		if (!assistanceOn && !autoFollowOn) {
			_mylocLabel.setVisibility(View.GONE);
			return;
		}
		
		// when tapped on the compass, whether the user is interacting with the map is ignored
		if (tappedOnCompass) {
			TrackStorePreferences tsprefs = TrackStorePreferences.getInstance();
			boolean courseUpDisabled = tsprefs.getCourseUpDisabled();
			if (!courseUpDisabled) {
				_mylocLabel.setVisibility(View.VISIBLE);
			}
			return;
		}
		
		boolean interacting = _mapView.getInteractingWithMap();
		if (interacting) {
			_mylocLabel.setVisibility(View.VISIBLE);
		}
		else {
			_mylocLabel.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Ending an interaction always hides the "Resume" label; starting one passes the decision on
	 * to setMyLocLabelVisibility.
	 */
	public void interactingWithMap(
			boolean val, boolean tappedOnCompass)
	{
		if (!val) {
			_mylocLabel.setVisibility(View.GONE);
		}
		else {
			setMyLocLabelVisibility(tappedOnCompass);
		}

	}

	
	
	/*
	GetCurrentLocation callback function
	*/
	public void updateLocation(final Location loc, final String error)
	{
		final ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				if (loc != null) {
					GridPosition newCenter = new WGS84Position(loc.getLatitude(), loc.getLongitude());
					setCurrentLocation(newCenter, true);
					
		        	activity.significantEventForRating(FeatureFlag.MY_LOCATION, false);
		        	
				}
				else {
					
					String title = "GPS Error.";
					String message = "MyLocation Failed: " + error;
					
					final ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
					activity.prepareInfoDialog(title, message, null);
					// Dialog id 1 shows the title and message just set by prepareInfoDialog; the
					// network warning below uses it the same way.
					activity.showDialog(1);
				}
					_locFeedbackView.setVisibility(View.GONE);
					_locationGetter = null;
			}
		});
	}

	
	/*
	TrackManager callback function
	*/
	public void locationUpdated(final Location loc, boolean firstFix) {
		Activity activity = (Activity)getContext();
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				updateLocationForAutoFollow(loc);
			}
		});
		 
	}

	/**
	 * While the user is not panning, the map turns course-up and recentres on each fix; while
	 * panning, the marker moves but the map stays as the user left it. A null location is ignored,
	 * and getSpeed gives metres per second.
	 */
	public void updateLocationForAutoFollow(Location loc) {
		
		if (loc != null) {
			double latitude = loc.getLatitude();
			double longitude = loc.getLongitude();
			double speed = loc.getSpeed();
			boolean courseup;
			if (!_mapView.getInteractingWithMap()) {
				courseup = true;
			}
			else {
				courseup = false;
			}
			
			setCurrentLocationWithAutoRotation(latitude, longitude, speed, courseup, courseup);
		}
		
	}
		
    private HeadingCalculator getHeadingCalculator() {
		if (_headingComputer == null) {
			_headingComputer = new HeadingCalculator();
		}
		return _headingComputer;
	}
     
	/**
	 * Computes a heading from the new position, gives it to the map, and updates the speed label
	 * before any rotation. The map is turned only when the heading is above 0, course-up is asked
	 * for and the preference allows it; a heading of exactly 0 never rotates. Example: heading 90
	 * gives setDirection(-90). Finally the marker is placed, and recentred if requested.
	 */
	void setCurrentLocationWithAutoRotation(double newLat, double newLon, double speed, boolean courseup, boolean recenter) {
		
		HeadingCalculator headingComputer = getHeadingCalculator();
		
		float angleWrtLastLocToNorthAxis = headingComputer.getHeading((float)newLat, (float)newLon);

		_mapView.setComputedHeading(angleWrtLastLocToNorthAxis);
		
		setSpeedFeedbackView(speed, angleWrtLastLocToNorthAxis, true);
		
		if (angleWrtLastLocToNorthAxis > 0 && courseup) {
			TrackStorePreferences tsprefs = TrackStorePreferences.getInstance();
			boolean courseUpDisabled = tsprefs.getCourseUpDisabled();
			if (!courseUpDisabled) {
				_mapView.setDirection(-angleWrtLastLocToNorthAxis, false);
			}
		}

		GridPosition pos = new WGS84Position(newLat, newLon);
		setCurrentLocation(pos, recenter);
	}
 
	/**
	 * Removes everything the clear button stands for, in turn: location request and marker,
	 * tracks, POI list, stations and animations; then hides the button.
	 */
	public void clearAction() {
		
		clearMyLocationAction();
		clearViewTracks();
		
		clearFlatPOIsAction();
		
		clearStationOverlay();
	    clearPlayTracks();
		
		enableClearControl(false);
	}
	
	private void showRelevantIterControls() {
	}
	
	/**
	 * Makes the POI stepping controls visible; hidePoiIterControls hides them again.
	 */
	public void showPoiIterControls() {
		_poiIterController.setVisibility(View.VISIBLE);
		showRelevantIterControls();
	}
	
	public void hidePoiIterControls() {
		_poiIterController.setVisibility(View.GONE);
	}
	
    /**
     * Gives other classes the lat/lon label so they can fill it and change its visibility.
     */
    public TextView getLatLonView() {
    	return _latLonLayerView;
    }
	
	private void endDistBearingAction() {
	}
	
	public void searchPoisAction()
	{
	}
	
	
	/**
	 * Bundles a search outcome into a Runnable so it can be posted to another thread and handed to
	 * PostSearchResultOperator there.
	 */
	private class PostSearchResult implements Runnable
	{
		PostSearchResult(boolean err, String errMsg, PoiCollection searchResults)
		{
			_err = err;
			_errMsg = errMsg;
			_results = searchResults;
		}
		
		private boolean _err;
		private String _errMsg;
		private PoiCollection _results;

		public void run() {
			PostSearchResultOperator(_err, _errMsg, _results);
		}
	}

	private void PostSearchResultOperator(boolean err, String errMsg, PoiCollection searchResults) {
	}

	
	private void searchPoi(String text) {
	}

	public void searchResults(boolean err, String errMsg, PoiCollection searchResults)
	{
	}

	/**
	 * Puts the route status bar's elements on the map for the given assisted route.
	 */
	void setUpAugmentedRoute(RouteAugmentedWithAssistance augmentedRoute, boolean reinit) {
		_rsbarController.addUIElementsToMap(augmentedRoute);
	}
	
	/**
	 * Hides the speed label (the NaN values are ignored when show is false), ends the interaction
	 * state and removes the status bar's map elements.
	 */
	void doneWithAutoAssistMode() {
		setSpeedFeedbackView(Double.NaN, Double.NaN, false);
		_mapView.setInteractingWithMap(false);
		_rsbarController.removeUIElementsFromMap();
	}
	
	/**
	 * The route status bar builder also serves as the listener for route assistance UI events.
	 */
	RouteAssistUIListener getRouteAssistUIListener() {
		return _rsbarController;
	}
	 
	/*========== Routing code ===========*/
    
    public void startRouteEditing(TrackStore.TrackEntry trackEntry, EditableRoute editableRoute) {
    	// Route editing state lives in RouteCreationController; this method and isRouteEditingOn
    	// only pass calls to it.
    	_routeEditingController.startRouteEditing(trackEntry, editableRoute);
    }
    
    public boolean isRouteEditingOn() {
		return _routeEditingController.isRouteEditingOn();
	}
	
	public boolean handleEscape() {
		boolean handled = false;
		return handled;
	}
		
	/**
	 * After the normal RelativeLayout pass, every overlay view controller repositions its own
	 * children within the same bounds, newest first.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) { 
		super.onLayout(changed, l, t, r, b);
		
		Vector overlayViewControllers = getOverlayViewControllers();
		
		int sz = 0;
		
		boolean haveControllers = (overlayViewControllers != null && ((sz = overlayViewControllers.size()) > 0));
		
		if (haveControllers) {
			for (int i = sz - 1; i >= 0 ; i--) {
				OverlayViewController layer = (OverlayViewController)overlayViewControllers.elementAt(i);
				layer.reposition_children(changed, l, t, r, b);
			}
		}
	}

	/**
	 * The cross hair view has to be invalidated so the new length is drawn at once.
	 */
	void setUpRouteEditing(boolean val)
	{
		if (val) {
			_centerCrossHairs.setLongerCrossHairs(true);
		}
		else {
			_centerCrossHairs.setLongerCrossHairs(false);
		}
		_centerCrossHairs.invalidate();
	}
	
	/**
	 * Takes the current flat POI list off the map and drops the controller; it is a no-op when
	 * none is shown.
	 */
	void clearFlatPOIsAction() {
		if (_flatPoiListIterController != null) {
			_flatPoiListIterController.removeUIElementsFromMap();
			_flatPoiListIterController = null;
		}	

	}
	
	PoiIteratorOverlayViewController getFlatPoiListIterController() {
		return _flatPoiListIterController;
	}

	/**
	 * Any earlier list is removed first, so only one flat POI list is on the map at a time; the
	 * clear button is then shown.
	 */
	void showFlatPOIsAction(PoiCollection poiCollection) {

		clearFlatPOIsAction();
		
		_flatPoiListIterController = new PoiIteratorOverlayViewController(this, poiCollection, _poiIterController);
		_flatPoiListIterController.addUIElementsToMap();
		enableClearControl(true);
	}
	
	public void redrawLayer(OverlayLayer layer) {
	}
	
	public void addOverlayLayer(OverlayLayer layer)
	{
	}
	
	public void removeOverlayLayer(OverlayLayer layer) {
	}
	
	public boolean containsOverlayLayer(OverlayLayer layer) {
		return false;
	}
		
	/**
	 * Appends the view to the top holder and makes the holder visible, since it may have been
	 * hidden while empty.
	 */
	public void addViewOnTop(View view, LinearLayout.LayoutParams params)
	{
		_dynamicViewHolder.addView(view, params);
		_dynamicViewHolder.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides the holder once its last child is gone, so an empty holder takes no space above the
	 * POI controls.
	 */
	public void removeViewFromTop(View view) {
		_dynamicViewHolder.removeView(view);
		int childCount = _dynamicViewHolder.getChildCount();
		if (childCount == 0) {
			_dynamicViewHolder.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Takes effect only while no station overlay exists; later lists are ignored until
	 * clearStationOverlay drops the current one.
	 */
	void setStationList(Vector arrayV)
	{
		if (_stationOverlay == null) {
			_stationOverlay = new StationEntryOverlayManager(this, arrayV);
			_stationOverlay.addUIElementsToMap();
			enableClearControl(true);
		}
		
	}
	
	void clearStationOverlay()
	{
		if (_stationOverlay != null) {
			_stationOverlay.removeUIElementsFromMap();
			_stationOverlay = null;
		}
	}
	
	
	/**
	 * Every controller is told about the map change, newest first; unlike the tap handlers, none
	 * can stop the walk.
	 */
	public void mapViewUpdated() {
		Vector overlayViewControllers = getOverlayViewControllers();
		int sz = 0;
		boolean haveControllers = (overlayViewControllers != null && ((sz = overlayViewControllers.size()) > 0));
		if (haveControllers) {
			for (int i = sz - 1; i >= 0 ; i--) {
				OverlayViewController layer = (OverlayViewController)overlayViewControllers.elementAt(i);
				layer.mapViewUpdated();
			}
		}
	}
	
	/**
	 * Offers the tap to each controller from newest to oldest and stops at the first that returns
	 * true. Example: with [onc, A, B] registered in that order, B is asked first, then A, then
	 * onc. Returns false when none handles it, including when none is registered.
	 */
	public boolean handleSingleTap(float xclick, float yclick) {
		Vector overlayViewControllers = getOverlayViewControllers();
		int sz = 0;
		boolean haveControllers = (overlayViewControllers != null && ((sz = overlayViewControllers.size()) > 0));
		if (haveControllers) {
			for (int i = sz - 1; i >= 0 ; i--) {
				OverlayViewController layer = (OverlayViewController)overlayViewControllers.elementAt(i);
				boolean handled = layer.handleSingleTap(xclick, yclick);
				if (handled) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Same newest-first, first-taker-wins dispatch as handleSingleTap, for long touches.
	 */
	public boolean handleLongTouch(float xclick, float yclick) {
		Vector overlayViewControllers = getOverlayViewControllers();
		int sz = 0;
		boolean haveControllers = (overlayViewControllers != null && ((sz = overlayViewControllers.size()) > 0));
		if (haveControllers) {
			for (int i = sz - 1; i >= 0 ; i--) {
				OverlayViewController layer = (OverlayViewController)overlayViewControllers.elementAt(i);
				boolean handled = layer.handleLongTouch(xclick, yclick);
				if (handled) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The MapView gives a Mercator coordinate plus the zoom it belongs to; x and y are rounded to
	 * ints for CanvasPoint, so any fraction below one Mercator unit is lost before projection to
	 * WGS84.
	 */
	public GridPosition getLatLonFromPixel(int xscreen, int yscreen) {
		DoubleCoordAndInt merccoord = _mapView.pixelToMercator(xscreen, yscreen);
		int mercx = (int)Math.round(merccoord.x);
		int mercy = (int)Math.round(merccoord.y);
		int atzoom = merccoord.z;
		CanvasPoint cp = new CanvasPoint(mercx, mercy);
		WGS84Position pos = ProjectionUtil.toGridPosition(cp, atzoom);
		return pos;
	}
	
	/**
	 * Pauses the map, saves its camera while it can still be read, and then tells the
	 * objects-nearby controller.
	 */
	void OnActivityPause()
	{
		_mapView.onPause();

		savePersistentMapState();	
		
		if (_onc != null) {
			_onc.OnActivityPause();
		}
		
	}
	
	/**
	 * Resumes the map and puts the saved camera back; the first resume also applies the regular
	 * style.
	 */
	void OnActivityResume() {
		_mapView.onResume();
		
		restorePersistentMapState();
		
	}
	
	/**
	 * Applies the saved zoom, centre and direction in that order. The saved style is set only on
	 * the first resume, guarded by _styleSet, so later resumes do not rebuild the style.
	 */
	private void restorePersistentMapState() {
		
		TrackStorePreferences tsprefs = TrackStorePreferences.getInstance();
    	PersistentMapState persMapState = tsprefs.getPersistentMapState();

		_mapView.setZoomLevel(persMapState.getZoom());

		double latitude = persMapState.getLatitude();
		double longitude = persMapState.getLongitude();

		_mapView.setCenterCoordinate(new LatLng(latitude, longitude));
		
		double direction = persMapState.getDirection();
		_mapView.setDirection(direction);
        
        if (!_styleSet) {
        	setStyleRegular();
        	_styleSet = true;
        }
	}
	
	/**
	 * Copies the current centre, zoom and direction into the shared PersistentMapState and asks
	 * the preferences to store it.
	 */
	private void savePersistentMapState()
	{
		TrackStorePreferences tsprefs = TrackStorePreferences.getInstance();
    	PersistentMapState persMapState = tsprefs.getPersistentMapState();

    	LatLng pos = _mapView.getCenterCoordinate();
    	
    	double longitude = pos.getLongitude();
    	persMapState.setLongitude(longitude);

    	double latitude = pos.getLatitude();
    	persMapState.setLatitude(latitude);
    	
    	double zoomLevel = _mapView.getZoomLevel();
    	persMapState.setZoom(zoomLevel);

    	double direction = _mapView.getDirection();
    	persMapState.setDirection(direction);
    	
    	tsprefs.savePersistentMapState();
		
	}
	
	/**
	 * Heading is cut, not rounded, to two decimals by a long cast, which truncates toward zero:
	 * 123.4567 becomes 12345 and then 123.45, and -1.239 becomes -1.23. The speed is converted and
	 * given units by the preferences.
	 */
	public void setSpeedFeedbackView(double speedInMetresPerSec, double heading, boolean show) { 
		
		if (!show) {
			_speedBearingFeedbackView.setVisibility(View.GONE);
		}
		else {
			_speedBearingFeedbackView.setVisibility(View.VISIBLE);
			String textToShow = "";
			boolean showBearing = true;
			TrackStorePreferences tsprefs = TrackStorePreferences.getInstance();
			if (showBearing) {
	    		float headingToTwoDecimal = (float)(((long)(heading*100))/100.0);
	        	
	    		textToShow = (headingToTwoDecimal + "\u00B0, " + tsprefs.getSpeed(speedInMetresPerSec) + " " + tsprefs.getSpeedUnits()); 
			}
			_speedBearingFeedbackView.setText(textToShow);
		}
		
	}
	
	boolean shouldShowOpacityControl(String inputMapKey) {
		boolean okayToDraw = false;
		
		if (okayToDraw) {
			boolean isBaseMap = BaseMap.isBaseMapKey(inputMapKey);
			if (isBaseMap && !BaseMap.isGlobalAreaBaseMapKey(inputMapKey)) {
				return false;
			}
			
			TrackStorePreferences tsprefs = TrackStorePreferences.getInstance();
			return tsprefs.getShowBaseMapType() != -1;
			
		}
		else {
			return false;
		}
		
	}
	
	private SeekBar getOpacityControl(Context context, String inputMapKey)
	{
		return _opacityControl;
	}

	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
    /**
     * May return null when no controller has been registered yet.
     */
    private Vector getOverlayViewControllers() {
		return _overlayViewControllers;
	}
	
	/**
	 * Appends the controller, so it receives dispatch before all earlier ones. It becomes a child
	 * view only when layout params are given and it is a View. Vector allows duplicates, so a
	 * controller added twice is dispatched twice.
	 */
	public void addOverlayViewController(OverlayViewController layer, RelativeLayout.LayoutParams layoutParams) {
		if (_overlayViewControllers == null) {
			_overlayViewControllers = new Vector();
		}
		_overlayViewControllers.addElement(layer);
		if (layoutParams != null && layer instanceof View) {
			View view = (View) layer;
			addView(view, layoutParams);
		}
	}
	
	/**
	 * Removes the first matching entry and detaches the view only when the controller was actually
	 * in the list. Returns whether it was found.
	 */
	public boolean removeOverlayViewController(OverlayViewController layer)
	{
		boolean contains = false;
		if (_overlayViewControllers != null) {
			contains = _overlayViewControllers.removeElement(layer);
			if (contains && layer instanceof View) {
				View view = (View) layer;
				removeView(view);
			}
		}
		return contains;
	}
	
	public boolean containsOverlayViewController(OverlayViewController layer)
	{
		// False before any controller has been registered.
		return _overlayViewControllers != null ? _overlayViewControllers.contains(layer) : false;
	}
	
	/**
	 * Tracks build up in one lazily created manager; the clear button is shown because there is
	 * now something to clear.
	 */
	void addEdgeUniqueTrack(EdgeUniqueTrack eut) {
		if (_eutoverlayManager == null) {
    		_eutoverlayManager = new EdgeUniqueTrackOverlayManager(this);
   		}
		enableClearControl(true);
		_eutoverlayManager.addEdgeUniqueTrack(eut);
	}
	/**
	 * Releases the manager's resources before dropping it, so the next addEdgeUniqueTrack starts
	 * with a new one.
	 */
	private void clearViewTracks() {
		if (_eutoverlayManager != null) {
			_eutoverlayManager.deallocObject();
			_eutoverlayManager = null;
		}
	}
	
	/**
	 * Null when no track overlay exists.
	 */
	EdgeUniqueTrack getEdgeUniqueTrack() {
		return _eutoverlayManager != null ? _eutoverlayManager.getEdgeUniqueTrack() : null;
	}
	
	/**
	 * The arguments come longitude first, but LatLng takes latitude first, so they are swapped
	 * here.
	 */
	public void moveMapToLonLat(double longitude, double latitude) {
		LatLng coordinate = new LatLng(latitude, longitude);
		_mapView.setCenterCoordinate(coordinate);
	}
	
	/**
	 * Converts a Mercator canvas point at the given zoom to WGS84 and centres the map there.
	 */
	void moveMapTo(CanvasPoint cp, int atzoom) {
		WGS84Position pos = ProjectionUtil.toGridPosition(cp, atzoom);
		LatLng coordinate = new LatLng(pos.latitude, pos.longitude);
		_mapView.setCenterCoordinate(coordinate);
	}

	/**
	 * Running transitions are cancelled first, so the step starts from where the map stands now
	 * rather than racing a running animation. A fractional zoom is kept: 12.4 becomes 13.4.
	 */
	void zoomIn(boolean animated) {
		_mapView.cancelTransitions();
		double currZoom = _mapView.getZoomLevel();
		_mapView.setZoomLevel(currZoom + 1.0, animated);
		
	}

	/**
	 * Mirrors zoomIn: 12.4 becomes 11.4.
	 */
	void zoomOut(boolean animated) {
		_mapView.cancelTransitions();
		double currZoom = _mapView.getZoomLevel();
		_mapView.setZoomLevel(currZoom - 1.0, animated);
		
	}

	/**
	 * Returns true when the device has no network and the warning dialog was shown, so callers can
	 * stop.
	 */
	boolean giveMessageIfNotConnectedToNetwork() {
		ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
    	boolean connectedToNetwork = NetworkUtil.connectedToNetwork(activity);
    	if (!connectedToNetwork) {
    		final String title = "Network Connectivity Issue";
    		final String message = "It looks like device is not connected to a Wifi / Data network. " +
    		"Please make sure that the device has internet connectivity and retry.";
    		activity.prepareInfoDialog(title, message, null);
    		activity.showDialog(1);
            		
    		return true;
    	}
		return false;
	}
	
	/**
	 * Switches grid download mode. Turning it on needs a network connection; without one a warning
	 * is shown and the mode stays off. On success it creates the controller, swaps the icon to
	 * cancel and refreshes rating parameters. Turning it off removes the controller and restores
	 * the download icon.
	 */
	void downloadGridAction() {
		if (_dgc == null) {

			boolean errorMessageGiven = giveMessageIfNotConnectedToNetwork();
			if (errorMessageGiven) {
				return;
			}
		
			_dgc = new DownloadGridController(this, _dgcTopView, _dgcDownloadButton, _dgcInfoLabel);
			_dgc.addToMap();
			_downloadIconButton.setImageResource(R.drawable.cancelmode);
			
			Activity activity = (Activity)getContext();
			RatingParamsDb rdb = RatingParamsDb.getInstance(activity);
			rdb.refreshParams(activity);
		}
		else {
			_dgc.removeFromMap();
			_dgc = null;
			_downloadIconButton.setImageResource(R.drawable.download_arrow);
			
		}
	}
	
	boolean isDownloadGridEnabled() {
		return _dgc != null;
	}
	
	/**
	 * Another name for switching grid download mode through downloadGridAction.
	 */
	void downloadUsingGrid() {
		downloadGridAction();
	}
	
	/**
	 * Leaves grid download mode if it is on, then rebuilds the regular style.
	 */
	void postSuccessfulDownload() {
		
		if (isDownloadGridEnabled()) {
			downloadGridAction();
		}
		setStyleRegular();
	}
	
	/**
	 * A null key or "basemap" means the bundled offline base map.
	 */
	private static boolean isOfflineBaseMapSourcekey(String val)
	{
		return (val == null || val.equals("basemap"));
	}
	
	/**
	 * Stages the base map sources. Without a foreign map, the bundled vector source is staged
	 * enabled and only background_loading is removed. With one, the bundled source is staged
	 * explicitly disabled, and a raster source is staged in hybrid mode, using the foreign URL
	 * when online and the local alternate otherwise; the alternate is also passed as fallback, and
	 * background, road and label layers are dropped. The removal list is cleared first, so entries
	 * do not build up across calls.
	 */
	private void setUpParsedSourceUpdateBaseMap(boolean enableForeignMap, String foreignBaseSourceKey, String foreignBaseSourceUrl) {
		if (!enableForeignMap) {
			_mapView.addToTmpParsedSourceUpdate("basemap", "basemap", "asset://styles/basemap/basemap.json", false, MapView.TILE_FETCH_MODE_NETWORK_ONLY, "");
			_mapView.setEnableForeignBaseMap(false);

			_mapView.clearStyleLayerIDsToRemove();

			_mapView.addStyleLayerIDToRemove("background_loading");
		}
		else {
			
			_mapView.addToTmpParsedSourceUpdate("basemap", "basemap", "asset://styles/basemap/basemap.json", true, MapView.TILE_FETCH_MODE_NETWORK_ONLY, "");

			BaseMapSources bms = BaseMapSources.getInstance();

			String alternateUrl = bms.getMbglFileUrlForBasemapSource(foreignBaseSourceKey);
			ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
			String url;
			boolean connectedToNetwork = NetworkUtil.connectedToNetwork(activity);

			url = connectedToNetwork ? foreignBaseSourceUrl : alternateUrl;

			_mapView.addToTmpParsedSourceUpdate("basemap_raster", foreignBaseSourceKey, url, false, MapView.TILE_FETCH_MODE_HYBRID, alternateUrl);
			
			_mapView.setEnableForeignBaseMap(true);

			_mapView.clearStyleLayerIDsToRemove();
			
			_mapView.addStyleLayerIDToRemove("background");
			_mapView.addStyleLayerIDToRemove("road_service_casing");
			_mapView.addStyleLayerIDToRemove("road_street_casing");
			_mapView.addStyleLayerIDToRemove("road_main_casing");
			_mapView.addStyleLayerIDToRemove("road_motorway_casing");
			_mapView.addStyleLayerIDToRemove("road_major_rail");

			_mapView.addStyleLayerIDToRemove("road_service");
			_mapView.addStyleLayerIDToRemove("road_street");
			_mapView.addStyleLayerIDToRemove("road_main");
			_mapView.addStyleLayerIDToRemove("road_motorway");

			_mapView.addStyleLayerIDToRemove("road_major_rail_hatching");
			_mapView.addStyleLayerIDToRemove("road_label");
			_mapView.addStyleLayerIDToRemove("country_label_1");
			_mapView.addStyleLayerIDToRemove("country_label_2");
			_mapView.addStyleLayerIDToRemove("place_label_city_lg"); 
			_mapView.addStyleLayerIDToRemove("place_label_city_sm"); 
			_mapView.addStyleLayerIDToRemove("place_label_town"); 
			_mapView.addStyleLayerIDToRemove("place_label_village"); 
			_mapView.addStyleLayerIDToRemove("poi_label_1");
			_mapView.addStyleLayerIDToRemove("road_path");
		}
	}
	
	/**
	 * Stages one source with no fallback URL and tells the map whether to recentre once that
	 * source has loaded.
	 */
	private void setUpParsedSourceUpdateCustom(String sourcenameInJson, String sourceKey, String url, boolean explicitlyDisabled, int mode, boolean setCenterAfterLoad) {
		_mapView.addToTmpParsedSourceUpdate(sourcenameInJson, sourceKey, url, explicitlyDisabled, mode, "");
		_mapView.setCenterAfterSourceIsLoaded(setCenterAfterLoad);
	}
	
	/**
	 * Uses the saved base map key, falling back to the offline base map when the key is null or
	 * "basemap", or when no JSON URL is known for it.
	 */
	private void setUpParsedSourceUpdateBaseMapSaved()
	{
		TrackStorePreferences tsprefs = TrackStorePreferences.getInstance();
    	String baseMapSourceKey = tsprefs.getBaseMapSourceKey();
    	String url = "";
    	
    	boolean useoffline = false;
    	
    	if (isOfflineBaseMapSourcekey(baseMapSourceKey)) {
    		useoffline = true;
    	}
    	else {
    		BaseMapSources bms = BaseMapSources.getInstance();
			url = bms.getBaseMapJsonUrl(baseMapSourceKey);
			if (url == null || url.equals("")) {
				useoffline = true;
			}
    	}

    	if (useoffline) {
    		setUpParsedSourceUpdateBaseMap(false, "", "");
    	}
    	else {
    		setUpParsedSourceUpdateBaseMap(true, baseMapSourceKey, url);
    	}
	}
	
	/**
	 * Stages the base map and then the custom source saved in PersistentMapState, without
	 * recentring after load.
	 */
	private void setUpParsedSourceUpdateSaved()
	{
		setUpParsedSourceUpdateBaseMapSaved();
		
		TrackStorePreferences tsprefs = TrackStorePreferences.getInstance();
    	PersistentMapState persMapState = tsprefs.getPersistentMapState();

    	String sourcenameInJson = persMapState.getSourceNameInStyleJson();
    	
    	String sourceKey = persMapState.getSourceKey();

    	String url = persMapState.getUrl();
    	
    	int mode = persMapState.getMode();

    	setUpParsedSourceUpdateCustom(sourcenameInJson, sourceKey, url, false, mode, false);
	}
	
	/**
	 * The regular setup is the saved-state setup.
	 */
	private void setUpParsedSourceUpdateRegular()
	{
		setUpParsedSourceUpdateSaved();
	}
	
	/**
	 * Adds the download grid source, network only, on top of the regular sources.
	 */
	private void setUpParsedSourceUpdateDownloadGrid()
	{
		setUpParsedSourceUpdateRegular();
		
		RestUrls rurls = RestUrls.getInstance();

		String url = rurls.getGridTileJsonUrl();

		_mapView.addToTmpParsedSourceUpdate(MapView.DOWNLOADGRID_SOURCENAME, MapView.DOWNLOADGRID_SOURCEKEY, url, false, MapView.TILE_FETCH_MODE_NETWORK_ONLY, "");
	}

	/**
	 * True only for the default style URL, which is passed to setStyleUrl with the encrypted flag
	 * set.
	 */
	private static boolean isStyleUrlEncrypted(String url)
	{
		return (url != null && url.equals(PersistentMapState.getDefaultStyleUrl())); 
	}
	
	/**
	 * Only non-empty URLs are saved in PersistentMapState, but the map is given the URL whatever
	 * its value.
	 */
	private void setMapViewStyleUrl(String url) {
		_cachedStyleUrl = url;

		TrackStorePreferences tsprefs = TrackStorePreferences.getInstance();
    	PersistentMapState persMapState = tsprefs.getPersistentMapState();
	
    	if (_cachedStyleUrl != null && !_cachedStyleUrl.equals("")) {
    		persMapState.setStyleUrl(_cachedStyleUrl);
    	}
		
		boolean encrypted = isStyleUrlEncrypted(url);
		_mapView.setStyleUrl(url, encrypted);
	}
	
	private void setSavedStyleUrl()
	{
		TrackStorePreferences tsprefs = TrackStorePreferences.getInstance();
    	PersistentMapState persMapState = tsprefs.getPersistentMapState();

    	String styleUrl = persMapState.getStyleUrl();
    	setMapViewStyleUrl(styleUrl);
	}
	
	/**
	 * Units are synced first, then the staged source updates are committed before the style URL is
	 * set; setStyleForGridDownload and setUpCustomMapSource follow the same stage, commit, set
	 * order.
	 */
	void setStyleRegular()
	{
		MGLMapHelper.syncHDLUnits(_mapView);
				
		setUpParsedSourceUpdateRegular();
		_mapView.commitTmpParsedSourceUpdate();
		setSavedStyleUrl();
	}
	
	/**
	 * Restarting the map rebuilds the regular style.
	 */
	public void restartMap() {
		setStyleRegular();
	}
	
	/**
	 * Same sequence as setStyleRegular, but the staged sources include the download grid.
	 */
	void setStyleForGridDownload()
	{
		setUpParsedSourceUpdateDownloadGrid();
		_mapView.commitTmpParsedSourceUpdate();
		setSavedStyleUrl();
	}
	
	/**
	 * Stages the saved base map and the new source with recentring after load, records the source
	 * in the shared PersistentMapState so later regular rebuilds stage it again, commits, and then
	 * applies and saves the style URL.
	 */
	void setUpCustomMapSource(String sourcenameInJson, String sourceKey, String url, int mode, String styleUrl)
	{
		setUpParsedSourceUpdateBaseMapSaved();

		setUpParsedSourceUpdateCustom(sourcenameInJson, sourceKey, url, false, mode, true);
		
		TrackStorePreferences tsprefs = TrackStorePreferences.getInstance();
    	PersistentMapState persMapState = tsprefs.getPersistentMapState();

    	persMapState.setSourceNameInStyleJson(sourcenameInJson);
    	persMapState.setSourceKey(sourceKey);
    	persMapState.setUrl(url);
    	persMapState.setMode(mode);

		_mapView.commitTmpParsedSourceUpdate();
		
		setMapViewStyleUrl(styleUrl);
	}
	
	/**
	 * Static set-up run in the constructor before the listeners are attached: nautical fonts and
	 * the map file directory taken from preferences.
	 */
	static private void setUpMbglCoreForNauticalStyle(MapView mapView) {
		mapView.setUpNauticalFonts();
				
		TrackStorePreferences tsprefs = TrackStorePreferences.getInstance();
    	String topDir = tsprefs.getTopDirForMGLMapFiles();
    	mapView.setTopDirForFiles(topDir);
    	
		RestUrls rurls = RestUrls.getInstance();

		rurls.getGridTileJsonUrl();
	}

	public MapView getMapView() {
		return _mapView;
	}
	
	/**
	 * Also called by the constructor before the controls are added, so it only toggles visibility
	 * and adds no layout.
	 */
	public void setZoomControlsVisibility(boolean show) {
		if (show) {
			_zoomControls.setVisibility(View.VISIBLE);
		}
		else {
			_zoomControls.setVisibility(View.GONE);
		}
	}

	/**
	 * At a magnitude of 0.01 or less the compass is hidden. Otherwise the drawable is scaled to
	 * the view and rotated about the view centre; a view not yet laid out uses its measured size
	 * for the scale. Example: a 120 px view holding a 60 px drawable gets scale 2 before rotation.
	 */
	private void rotateImageView(ImageView imageView, float angle) {

		if (Math.abs(angle) <= 0.01) {
			imageView.setVisibility(View.INVISIBLE);
		} else{
			imageView.setVisibility(View.VISIBLE);

			Matrix matrix = new Matrix();
	
			int width = imageView.getWidth();
			int height = imageView.getHeight();
			
			if (width == 0 || height == 0) {
	    		width = imageView.getMeasuredWidth();
	    		height = imageView.getMeasuredHeight();
	    	}
			
	    	matrix.setScale((float)width/(float)(imageView.getDrawable().getIntrinsicWidth()),(float)height/(float)(imageView.getDrawable().getIntrinsicHeight()));
	    	matrix.postRotate(angle, (float)(imageView.getWidth()/2.0f), (float)(imageView.getHeight()/2.0f));
		    
		    imageView.setImageMatrix(matrix);
			imageView.setScaleType(ImageView.ScaleType.MATRIX);
		}
		 
	}

	/**
	 * Entries queue up in one lazily created controller until startAnimation runs or
	 * clearPlayTracks drops it.
	 */
	public void addTrackStoreEntryToAnimate(TrackStore.TrackStoreEntry entry) {
		if (_playTrackController == null) {
    		_playTrackController = new PlayAnimationOverlayViewController(this);
   		}
		_playTrackController.addTrackStoreEntryToAnimate(entry);
	}

	/**
	 * Does nothing when no entry has been queued; otherwise starts playback and shows the clear
	 * button.
	 */
	public void startAnimation() {
		if (_playTrackController != null) {
			_playTrackController.startAnimation();
			enableClearControl(true);
		}
	}
	
	/**
	 * Stops and clears the animation controller, and drops it so the next entry starts a fresh
	 * one.
	 */
	void clearPlayTracks() {
		if (_playTrackController != null) {
			_playTrackController.clearAction();
			_playTrackController = null;
		}
	}
	
}
