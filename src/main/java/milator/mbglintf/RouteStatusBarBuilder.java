/*
 * Runs a route-assistance status bar that has two text lines, previous and next buttons, and an
 * optional ETA button held outside the bar. addUIElementsToMap stores the route, adds its map
 * overlay and replays the last state cached by RouteAssistanceService. removeUIElementsFromMap
 * removes the overlay, the bubble and the cached iterator. Previous and next step a lazily built
 * mode-3 iterator over the route points, centre the map on each point and show the point's name in
 * a bubble. While stepping, _interactingWithNextPrev stops live location updates from recentring
 * the map and stops assistance updates from overwriting the text. The two listener callbacks are
 * reposted with runOnUiThread so all view work happens on the UI thread.
 */
package milator.mbglintf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mapbox.mapboxgl.views.MapView;

import milator.map.PoiDrawInfo;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.tracker.EditableRoute;
import milator.tracker.RouteAssistUIListener;
import milator.tracker.RouteAssistanceService;
import milator.util.DateTimeUtil;
import milator.view.R;

/**
 * Builds a view containing next/previous/distance controls for navigating/checking a route.
 * Moves the map along with the iterator
 */
public class RouteStatusBarBuilder 
    implements RouteAssistUIListener, AddEditableRouteToMap.TapOnRoutePointListener {
    /**
     * Its context is cast to Activity in the constructor, so the layout must be hosted directly by
     * an Activity.
     */
    private MapViewLayout _mlv;
    private TextView _topLeftLineView, _bottomLeftLineView;
    private View _containerView;
    private Button _nextButton;
    private Button _prevButton;
    private Button _etaButton;
    /**
     * The first previous or next click sets this. addUIElementsToMap and
     * mylocationActionInRouteAssistanceMode clear it. While it is true the map is neither
     * recentred nor rotated, and assistance text and ETA are left unchanged.
     */
    private boolean _interactingWithNextPrev = false;
    /**
     * Null until getPoiDrawInfo builds it, and reset to null on removal so the next route gets a
     * fresh iterator. The hasPrevious and hasNext checks treat null as having no points.
     */
    private PoiDrawInfo _poiDrawInfo = null;
    private BubbleViewController  _bubbleViewController = null;
    /**
     * Toggled by each ETA button click and passed to DateTimeUtil when the ETA text is formatted.
     */
    private boolean _ampmmode = false;
    /**
     * Holds the last value given to setEta. Non-negative values are formatted as an ETA; negative
     * values are the status codes handled in showEtaText.
     */
    private long _etatime = -1;
    private Activity _activity;
    
    private AddEditableRouteToMap _routeOverlay = null;
    /**
     * Set by addUIElementsToMap. getPoiDrawInfo and both tap handlers dereference it, so they must
     * not run before a route is added.
     */
    private EditableRoute _routeBeingAssisted = null;
    
    /**
     * The bar is inflated here, but it stays detached until a caller adds getView() to a layout.
     */
    public RouteStatusBarBuilder(MapViewLayout mlv){
        _mlv = mlv;
        _activity = (Activity)mlv.getContext();
        setupView((Context)_activity);
        _interactingWithNextPrev = false;
    }
    
    private void setTextToShow(String firstLine, String secondLine){
        _topLeftLineView.setText(firstLine);
        _bottomLeftLineView.setText(secondLine);
    }
    
    private void setupView(Context context){
        LayoutInflater mInflater = (LayoutInflater)
        context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        _containerView = mInflater.inflate(R.layout.route_assist_bar, null);
        
        _topLeftLineView = (TextView)_containerView.findViewById(R.id.topLeft);
        _bottomLeftLineView = (TextView)_containerView.findViewById(R.id.secondLine);

        _prevButton = (Button)_containerView.findViewById(R.id.prev_button);
        _nextButton = (Button)_containerView.findViewById(R.id.next_button);
        _nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onNextButtonClicked();
            }
        });

        _prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onPrevButtonClicked();
            }
        });
    }
    
    public View getView(){
        return _containerView;
    }

    /**
     * The ETA button sits outside _containerView, so it has to be shown and hidden separately to
     * stay in step with the bar.
     */
    public void setVisibility(int visibility){
        _containerView.setVisibility(visibility);
        if (_etaButton != null){
            _etaButton.setVisibility(visibility);
        }
    }
     
    public void setNextButtonEnabled(boolean b){
        // Enabled and disabled map to VISIBLE and INVISIBLE, so a hidden button keeps its space
        // and the text does not shift. The current state is read first so that no redundant
        // visibility change is made.
        int visibility = _nextButton.getVisibility();
        if (b){
            if (visibility != View.VISIBLE)
                _nextButton.setVisibility(View.VISIBLE);
        }else{
            if (visibility != View.INVISIBLE)
                _nextButton.setVisibility(View.INVISIBLE);
        }
    }

    public void setPrevButtonEnabled(boolean b){
        int visibility = _prevButton.getVisibility();
        if (b){
            if (visibility != View.VISIBLE)
                _prevButton.setVisibility(View.VISIBLE);
        }else{
            if (visibility != View.INVISIBLE)
                _prevButton.setVisibility(View.INVISIBLE);
        }
    }
    
   /**
    * Only the first call after a reset does any work. It also marks the MapView as interacting,
    * which PostCurrentUserLocationCallback checks as well.
    */
   void setUpNextPrevInteraction(){
        if (!_interactingWithNextPrev){
            _interactingWithNextPrev = true;
            MapView mapView = _mlv._mapView;
            mapView.setInteractingWithMap(true);
        }
    }
    
    /**
     * Built lazily on first use and cached until removeUIElementsFromMap, so it requires
     * _routeBeingAssisted to be set first by addUIElementsToMap. Iterator mode 3 is the one used
     * throughout this class.
     */
    PoiDrawInfo getPoiDrawInfo(){
        if (_poiDrawInfo == null){
            EditableRoute augmentedRoute = _routeBeingAssisted;
            PoiCollection poisV = augmentedRoute.getRoutePoints();
            PoiDrawInfo poiDrawInfo = new PoiDrawInfo();
            poiDrawInfo.init(poisV, -1, (short) 3);
            int lastKnownPoi = RouteAssistanceService.getLastKnownTargetAssistIndex();
            PoiDrawInfo.PoiIterator poiIterator = poiDrawInfo.getPoiIterator(3);
            // This uses the service index exactly as returned. setUpRouteAssistanceIterator
            // repeats the reset and maps -1 to 0.
            poiIterator.reset(lastKnownPoi);
            _poiDrawInfo = poiDrawInfo;
        }
        return _poiDrawInfo;
    }
    
    /**
     * Puts the iterator on the service's current target, then syncs the buttons. For example, an
     * index of 4 gives reset(4), and an index of -1 (no target yet) gives reset(0).
     */
    void setUpRouteAssistanceIterator(){
        PoiDrawInfo.PoiIterator poiIterator = getPoiDrawInfo().getPoiIterator(3);
        int lastKnownPoi = RouteAssistanceService.getLastKnownTargetAssistIndex();
        if (lastKnownPoi != -1)
            poiIterator.reset(lastKnownPoi);
        else
            poiIterator.reset(0);
        showRelevantRouteStatusBarControls();
    }
    
    /**
     * Unlike nextPoi, this does not build the iterator, so before any route is added both buttons
     * end up hidden.
     */
    private boolean hasPreviousPoi(int mode){
        boolean hasPrev = false;
        if (_poiDrawInfo == null){
            hasPrev = false;
        }else{
            PoiDrawInfo.PoiIterator poiIterator = _poiDrawInfo.getPoiIterator(mode);
             hasPrev = poiIterator.hasPreviousPoi();
        }
        return hasPrev;
    }
    
    private boolean hasNextPoi(int mode){
        boolean hasNext = false;
        if (_poiDrawInfo == null){
            hasNext = false;
        }else{
             PoiDrawInfo.PoiIterator poiIterator = _poiDrawInfo.getPoiIterator(mode);
             hasNext = poiIterator.hasNextPoi();
        }
        return hasNext;
    }
    
    /**
     * Each button is visible exactly when the mode-3 iterator can move in its direction.
     */
    private void showRelevantRouteStatusBarControls(){
        boolean hasPrevPoi = hasPreviousPoi(3);
        if (!hasPrevPoi)
            setPrevButtonEnabled(false);
        else
            setPrevButtonEnabled(true);
        boolean hasNextPoi = hasNextPoi(3);
        if (!hasNextPoi)
            setNextButtonEnabled(false);
        else
            setNextButtonEnabled(true);
    }
    
    /**
     * Creates and registers the bubble overlay once, then reuses it for every later bubble until
     * removeBubbleViewController.
     */
    private void setUpBubbleViewController(){
        if (_bubbleViewController == null){
            _bubbleViewController = new BubbleViewController(_mlv.getContext(), _mlv);
            _mlv.addOverlayViewController(_bubbleViewController, null);
        }
    }
    
    /**
     * Unregisters the overlay before deallocating it, and nulls the field so the next
     * setUpBubbleViewController creates a new one.
     */
    void removeBubbleViewController(){
        if (_bubbleViewController != null){
            _mlv.removeOverlayViewController(_bubbleViewController);
            _bubbleViewController.deallocObject();
            _bubbleViewController = null;
        }
    }
    
    /**
     * Advances the iterator. getNextPoi gives an index into the underlying collection, or -1 when
     * there is no next point, and in that case nothing moves and null is returned. On a hit the
     * map is centred on the point and its name is shown in a bubble. Note that moveMapToLonLat and
     * showNewBubbleAt take longitude first.
     */
    Poi nextPoi(int mode){
        PoiDrawInfo.PoiIterator poiIterator = getPoiDrawInfo().getPoiIterator(mode);
         Poi retPoi = null;

        int nextPoi = poiIterator.getNextPoi();
        if (nextPoi != -1){
            PoiCollection poiCollection = poiIterator.getUnderlyingCollection();
            Poi p = poiCollection.elementAt(nextPoi);
            retPoi = p;
            float lat = p.getLatitude();
            float lon = p.getLongitude();
            _mlv.moveMapToLonLat(lon, lat);
            setUpBubbleViewController();
            String text = p.getName();
            _bubbleViewController.setText(text);
            _bubbleViewController.showNewBubbleAt(lon, lat);
        }
        return retPoi;
    }
    
    /**
     * Mirrors nextPoi in the other direction. The local nextPoi actually holds the previous index.
     */
    Poi previousPoi(int mode){
        PoiDrawInfo.PoiIterator poiIterator = getPoiDrawInfo().getPoiIterator(mode);
        Poi retPoi = null;

        int nextPoi = poiIterator.getPreviousPoi();
        if (nextPoi != -1) {
            PoiCollection poiCollection = poiIterator.getUnderlyingCollection();
            Poi p = poiCollection.elementAt(nextPoi);
            retPoi = p;
            float lat = p.getLatitude();
            float lon = p.getLongitude();
            _mlv.moveMapToLonLat(lon, lat);
            setUpBubbleViewController();
            String text = p.getName();
            _bubbleViewController.setText(text);
            _bubbleViewController.showNewBubbleAt(lon, lat);
        }
        return retPoi;
    }

    void onPrevButtonClicked(){
        // The stepping flag is set before moving, so the location callbacks that follow do not
        // pull the map back to the user.
        setUpNextPrevInteraction();
        Poi p = previousPoi(3);
        if (p != null){
            String l0 = p.getName();
            // The point's name goes on the top line and the second line is cleared. The buttons
            // are refreshed even when no point was returned.
            setTextToShow(l0, "");
        }
        showRelevantRouteStatusBarControls();
    }

    public void onNextButtonClicked(){
        setUpNextPrevInteraction();
        Poi p = nextPoi(3);
        if (p != null){
            String l0 = p.getName();
            setTextToShow(l0, "");
        }
        showRelevantRouteStatusBarControls();
    }
    
    /**
     * A null button is accepted, and ETA text is then simply not shown. Each click toggles between
     * the two time formats.
     */
    public void setEtaButton(Button etabutton){
        _etaButton = etabutton;
        if (_etaButton != null){
            _etaButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    etaButtonClick();
                }
            });
        }
    }
    
    Button getEtaButton(){
        return _etaButton;
    }
    
    private void etaButtonClick(){
        _ampmmode = !_ampmmode;
        showEtaText();
    }
    
    private void  showEtaText(){
        // Any negative value other than the arrived code also shows as unknown. For example,
        // setEta(-1) displays "ETA: unknown".
        if (_etatime < 0){
            // negative times are status codes: -1 unknown, -2147483648 arrived
            if (_etaButton != null){
                String bstr;
                if (_etatime == -1L)
                    bstr = "ETA: unknown";
                else if (_etatime == -2147483648L)
                    bstr = "Arrived!!";
                else
                    bstr = "ETA: unknown";
                _etaButton.setText(bstr);
            }
            return;
        }
        String eta = DateTimeUtil.timeToETAString(_etatime, _ampmmode);
        if (_etaButton != null)
            _etaButton.setText(eta);
    }
    
    public void setEta(long timeToEnd){
        _etatime = timeToEnd;
        showEtaText();
    }
    
    /**
     * The bubble is hidden but kept for reuse. The replay resets the iterator to the service's
     * current target and puts the live text back.
     */
    void mylocationActionInRouteAssistanceMode(){
        // we can always switch back to centering the map on the user's current location.
        _interactingWithNextPrev = false;
        if (_bubbleViewController != null)
            _bubbleViewController.setVisibility(View.GONE);
        setUpUiForRouteAssistance();
    }
    
    // RouteAssistUIListener
    public void currentUserLocation(final float longitude, final float latitude, 
            final float speed){
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                PostCurrentUserLocationCallback(longitude, latitude, speed);
            }
        });
    }
    
    /**
     * Recentring is skipped while stepping through points or while the user drags the map.
     * Course-up rotation follows the same decision. For example, with the flag set, recenter and
     * courseup are both false, and only the location marker is updated.
     */
    private void PostCurrentUserLocationCallback(float longitude, float latitude, float speed){
        boolean recenter = true;
        MapView mapView = _mlv._mapView;
        // If we are interacting with next/prev buttons, or if the user is dragging the map
        // then, we shouldn't move/center the map.
        if (_interactingWithNextPrev || mapView.getInteractingWithMap())
            recenter = false;
        boolean courseup = recenter;
        _mlv.setCurrentLocationWithAutoRotation(latitude, longitude, speed, courseup, 
                recenter);
    }
    
    // RouteAssistUIListener
    public void currentAssistanceInfo(final int targetPoiIndex, final String topLine, 
            final String secondLine, final long timeToEnd
    ){
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                PostAssistanceCallback(targetPoiIndex, topLine, secondLine, timeToEnd);
            }
        });
    }
    
    private void PostAssistanceCallback(int targetPoiIndex, String topLine, 
            String secondLine, long timeToEnd){
        // While stepping, the bar keeps showing the selected point's name. The target icon on the
        // overlay is still refreshed on every update.
        if (!_interactingWithNextPrev){
            setTextToShow(topLine, secondLine);
            setEta(timeToEnd);
        }
        if (_routeOverlay != null)
            _routeOverlay.updateTargetPointIconIfNecessary();

    }
    
    /**
     * Called by the route overlay when a route-point marker is tapped. Indices at or beyond the
     * collection size are ignored. Only a bubble is shown: the map and the iterator stay where
     * they are.
     */
    public void tappedOnRoutePoint(int markerIndex){
        EditableRoute augmentedRoute = _routeBeingAssisted;
        PoiCollection poisV = augmentedRoute.getRoutePoints();
        if (poisV != null){
            int numPois = poisV.getSize();
            if (markerIndex < numPois){
                Poi poi = poisV.elementAt(markerIndex);
                float lon =  poi.getLongitude();
                float lat =  poi.getLatitude();
                String text = poi.getName();
                setUpBubbleViewController();
                _bubbleViewController.setText(text);
                _bubbleViewController.showNewBubbleAt(lon, lat);
            }
        }
    }
    
    /**
     * Same as tappedOnRoutePoint, but the index refers to the along-route waypoint collection.
     */
    public void tappedOnAlongRouteWayPoint(int markerIndex){
        EditableRoute augmentedRoute = _routeBeingAssisted;
        PoiCollection poisV = augmentedRoute.getAlongRouteWayPoints();
        if (poisV != null){
            int numPois = poisV.getSize();
            if (markerIndex < numPois){
                Poi poi = poisV.elementAt(markerIndex);
                float lon =  poi.getLongitude();
                float lat =  poi.getLatitude();
                String text = poi.getName();
                setUpBubbleViewController();
                _bubbleViewController.setText(text);
                _bubbleViewController.showNewBubbleAt(lon, lat);
            }
        }
    }
    
    private void addRouteOverlay(EditableRoute augmentedRoute){
        // If an overlay already exists it is kept, still bound to the route it was created with.
        if (_routeOverlay == null){ 
            _routeOverlay = new AddEditableRouteToMap(_mlv, augmentedRoute, this);
            _routeOverlay.setUpMGLOverlays(AddEditableRouteToMap.ADD_PIN_FOR_ON_ROUTE_POIS);
        }
    }
    
    private void removeRouteOverlay(){
        if (_routeOverlay != null){
            _routeOverlay.deallocObject();
            _routeOverlay = null;
        }
    }
    
    /**
     * The route must be stored before setUpUiForRouteAssistance, because the iterator is built
     * from its points. Clearing the flag lets the replayed text show.
     */
    public void addUIElementsToMap(EditableRoute augmentedRoute){
        _routeBeingAssisted = augmentedRoute;
        _interactingWithNextPrev = false;
        addRouteOverlay(augmentedRoute);
        setUpUiForRouteAssistance();
    }
    
    /**
     * Replays the service's cached state in the order a live session would apply it: iterator,
     * text and ETA, then location, and only then makes the bar visible. The location step is
     * skipped if the service has no known location.
     */
    private void setUpUiForRouteAssistance(){
        setUpRouteAssistanceIterator();
        int lastKnownPoi = RouteAssistanceService.getLastKnownTargetAssistIndex();
        String tl = RouteAssistanceService.getLastTopLine();
        String bl = RouteAssistanceService.getLastBottomLine();
        long timeToEnd = RouteAssistanceService.getLastTimeToEnd();
        PostAssistanceCallback(lastKnownPoi, tl, bl, timeToEnd);
        
        Location lastLoc = RouteAssistanceService.getLastKnownLocation();
        if (lastLoc != null){
            // Location returns doubles, which are narrowed to the float precision the map calls
            // take.
            float lon = (float)lastLoc.getLongitude();
            float lat = (float)lastLoc.getLatitude();
            float speed = lastLoc.getSpeed();
            PostCurrentUserLocationCallback(lon, lat, speed);
        }
        setVisibility(View.VISIBLE);
    }
    
    public void removeUIElementsFromMap(){
        removeRouteOverlay();
        setVisibility(View.GONE);
        removeBubbleViewController();
        // Dropping the iterator forces getPoiDrawInfo to rebuild from the next route.
        _poiDrawInfo = null;
        _mlv.clearMyLocationAction();
    }
}
