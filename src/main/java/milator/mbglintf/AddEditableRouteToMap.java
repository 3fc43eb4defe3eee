/*
 * Mirrors an EditableRoute on the map view as one polyline plus marker groups for the points on
 * the route and for the waypoints along it. Native objects are held as long handles, where 0 means
 * not created. Groups are made on the first non-empty add, and tap callbacks are registered only
 * when a listener was supplied. Each route edit is followed by the matching UI-layer call, which
 * keeps marker i of a group in step with point i of the route, so taps and moves address points by
 * marker index. deallocObject removes every native object and drops all references, after which
 * the object must not be used.
 */
package milator.mbglintf;

import com.mapbox.mapboxgl.views.MapView;
import com.mapbox.mapboxgl.views.MarkerTapListener;

import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.tracker.EditableRoute;
import milator.util.IntVector;

class AddEditableRouteToMap implements MarkerTapListener{
    MapViewLayout _parentView;
    MapView _mapView;
    EditableRoute _editableRoute;
    
    /**
     * Modes for addNewOnRoutePointUILayer. Any other value creates the group but adds no marker.
     */
    static int ADD_PIN_FOR_LAST_LON_LAT=0;
    static int ADD_PIN_FOR_ALL_LON_LATS=1;
    static int ADD_PIN_FOR_ON_ROUTE_POIS=2;
    
    TapOnRoutePointListener _listener=null;
    
    /**
     * Index of the route point drawn with the target icon, taken from the route's user int data
     * and compared against it in updateTargetPointIconIfNecessary.
     */
    int _targetPoiIndex=-1;//initial value doesnt matter
    boolean _showLegLabels=false;
    
    /**
     * Native handles for the marker groups and the polyline. 0 means none exists, and
     * deallocObject resets each to 0 after removing it.
     */
    long _onRoutePois=0;
    long _alongRoutePois=0;
    long _legLabels=0;
    
    long _routeLine=0;
    
    AddEditableRouteToMap(
            MapViewLayout parentView,
            EditableRoute editableRoute,
            TapOnRoutePointListener tappedListener
    ){
        _parentView=parentView;
        _mapView=parentView._mapView;
        _editableRoute=editableRoute;
        _listener=tappedListener;
        _targetPoiIndex=_editableRoute.getUserIntData();
        _showLegLabels=false;
        
        _onRoutePois=0;
        _alongRoutePois=0;
        _legLabels=0;
        _routeLine=0;
    }

    void deallocObject(){
        if (_onRoutePois!=0){
            _mapView.removeMarkerGroup(_onRoutePois);
            _onRoutePois=0;
        }
        
        if (_alongRoutePois!=0){
            _mapView.removeMarkerGroup(_alongRoutePois);
            _alongRoutePois=0;
        }
        
        if (_legLabels!=0){
            _mapView.removeMarkerGroup(_legLabels);
            _legLabels=0;
        }
        
        if (_routeLine!=0){
            _mapView.removePolyline(_routeLine);
            _routeLine=0;
        }
        _parentView=null;
        _mapView=null;
        _editableRoute=null;
        _listener=null;
    }
    
    /**
     * Draws the full set from scratch: the route line first, then on-route pins in the given mode,
     * then every along-route waypoint.
     */
    void setUpMGLOverlays(int mode){
        redrawRouteline();
        addNewOnRoutePointUILayer(mode);
        addAlongRouteWayPointUILayer(true);
    }
    
    void redrawRouteline(){
        // Passes the current polyline handle (0 on the first call) and stores the handle returned,
        // so later redraws and deallocObject act on the current line.
        _routeLine=MGLOverlayUtil.EditableRouteToPolyline(_mapView, _editableRoute, _routeLine);
    }
    
    //adds on-route pins: for the last point, for all points, or for all route pois
    void addNewOnRoutePointUILayer(int addType){
        IntVector mercX=_editableRoute.getMercxArray();
        IntVector mercY=_editableRoute.getMercyArray();
        
        int szx=mercX.getSize();

        // A route with no points adds nothing and leaves the group uncreated, even in the
        // route-POI mode, which reads a different collection.
        if (szx>0){
            if (_onRoutePois==0){
                _onRoutePois=_mapView.makeAndAddMarkerGroup();
                if (_listener!=null)
                    _mapView.markerGroupSetTapCallback(_onRoutePois, this);
            }
            int[] mercxarray=mercX.getRawArray();
            int[] mercyarray=mercY.getRawArray();
            
            int zoom=_editableRoute.getZoom();
            
            float imageDensity=GetIconPaths.get_onroutepoint_density();
            String urlOrTextOnRouteIcon=GetIconPaths.get_onroutepoint_icon_path();
            boolean icon=true;
            
            // Appends a single pin for the newest point; with 4 points the marker lands at index
            // 3, matching the point index. The flag passed here as true is passed as false by the
            // bulk modes, which instead update the rendering bucket once after their loop.
            if (addType==ADD_PIN_FOR_LAST_LON_LAT) {
                int last=szx-1;            
                int mercx=mercxarray[last];
                int mercy=mercyarray[last];
                _mapView.addMarker(_onRoutePois, icon, mercx, mercy, zoom, urlOrTextOnRouteIcon, true, MapView.BOTTOM_CENTER, imageDensity);
            }
            else if (addType==ADD_PIN_FOR_ALL_LON_LATS) {
                // Clears the group first so the rebuilt markers keep indices 0 to szx-1, equal to
                // the point indices.
                _mapView.markerGroupClear(_onRoutePois, false);
                for (int i=0;i<szx;++i){
                    int mercx=mercxarray[i];
                    int mercy=mercyarray[i];
                    _mapView.addMarker(_onRoutePois, icon, mercx, mercy, zoom, urlOrTextOnRouteIcon, false, MapView.BOTTOM_CENTER, imageDensity);
                }
                _mapView.markerGroupUpdateRenderingBucket(_onRoutePois);
            } else if (addType == ADD_PIN_FOR_ON_ROUTE_POIS) {
                float imageDensityTargetPoint = GetIconPaths.get_targetroutepoint_density();
                String urlOrTextTargetPointIcon = GetIconPaths.get_targetroutepoint_icon_path();
                
                _mapView.markerGroupClear(_onRoutePois, false);
        	    PoiCollection poisV=_editableRoute.getRoutePoints();
        		
        	    int numPois=poisV.getSize();
        	    
        	    // The pin whose index equals _targetPoiIndex gets the target icon and density, and
        	    // every other pin gets the on-route icon.
        	    for (int i=0;i<numPois;++i){
        	        Poi poi=poisV.elementAt(i);
                    int mercx=poi.getX();
                    int mercy=poi.getY();
        	        _mapView.addMarker(_onRoutePois, icon, mercx, mercy, zoom, 
        	                _targetPoiIndex == i ? urlOrTextTargetPointIcon : urlOrTextOnRouteIcon, false, MapView.BOTTOM_CENTER, _targetPoiIndex == i ? imageDensityTargetPoint : imageDensity);
        	    }
        	    _mapView.markerGroupUpdateRenderingBucket(_onRoutePois);
        	}
        }
    }
    
    void addAlongRouteWayPointUILayer(boolean allPoints){
        PoiCollection poisV=_editableRoute.getAlongRouteWayPoints();
        if (poisV!=null){
            int sz=poisV.getSize();
            if (sz>0){
                if (_alongRoutePois==0){
                    _alongRoutePois=_mapView.makeAndAddMarkerGroup();
                    if (_listener!=null)
                        _mapView.markerGroupSetTapCallback(_alongRoutePois, this);
                }
                int zoom=_editableRoute.getZoom();
                
                float imageDensity=GetIconPaths.get_alongroutepoint_density();
                String urlOrText=GetIconPaths.get_alongroutepoint_icon_path();
                boolean icon=true;
                
                // With allPoints false, only the last waypoint is appended; true clears and
                // rebuilds the whole group.
                if (!allPoints){
                    int endIndex=sz-1;
                    Poi poi=poisV.elementAt(endIndex);
                    int mercx=poi.getX();
                    int mercy=poi.getY();
                    _mapView.addMarker(_alongRoutePois, icon, mercx, mercy, zoom, urlOrText, true, MapView.BOTTOM_CENTER, imageDensity);
                }
                else {
                    _mapView.markerGroupClear(_alongRoutePois, false);
                    for (int i=0;i<sz;++i){
                        Poi poi=poisV.elementAt(i);
                        int mercx=poi.getX();
                        int mercy=poi.getY();
                        _mapView.addMarker(_alongRoutePois, icon, mercx, mercy, zoom, urlOrText, false, MapView.BOTTOM_CENTER, imageDensity);
                    }
                    _mapView.markerGroupUpdateRenderingBucket(_alongRoutePois);
                }
            }
        }
    }
    
    void addAllLabelsFromScratch() {
    }
    
    /**
     * Redraws the line from the route, then removes the marker at the same index; a 0 marker
     * handle is skipped.
     */
    void deleteRoutePointUILayer(int floatPathIndex){
        redrawRouteline();
        long markerPtr=_mapView.markerAtIndex(_onRoutePois, floatPathIndex);
        if (markerPtr!=0)
            _mapView.removeMarker(_onRoutePois, markerPtr, true);
    }

    void moveRoutePointUILayer(int floatPathIndex) {
        redrawRouteline();
        IntVector mercX=_editableRoute.getMercxArray();
        int sz=mercX.getSize();
        // An index outside the route's point arrays is ignored after the line redraw. Within
        // range, the pin moves to the point's stored mercator position at the route's zoom.
        if (floatPathIndex>=0 && floatPathIndex < sz) {
            IntVector mercY=_editableRoute.getMercyArray();
            int[] mercxarray=mercX.getRawArray();
            int[] mercyarray=mercY.getRawArray();
            
            int newx=mercxarray[floatPathIndex];
            int newy=mercyarray[floatPathIndex];
            long markerPtr=_mapView.markerAtIndex(_onRoutePois, floatPathIndex);
            if (markerPtr!=0){
                int zoom=_editableRoute.getZoom();
                _mapView.moveMarker(_onRoutePois, markerPtr, newx, newy, zoom, true);
                
            }
        }
    }
    
    /**
     * A point inserted midway shifts the indices of all later points, so all pins are rebuilt
     * instead of one being appended.
     */
    void addRoutePointMidwayUILayer(){
        redrawRouteline();
        addNewOnRoutePointUILayer(ADD_PIN_FOR_ALL_LON_LATS);
    }
    
    void deleteAlongRouteWayPointUILayer(int index){
        long markerPtr=_mapView.markerAtIndex(_alongRoutePois, index);
        if (markerPtr!=0){
            _mapView.removeMarker(_alongRoutePois, markerPtr, true);
        }
    }
    
    /**
     * Moves the waypoint marker to the route's current coordinates for that index. A missing
     * waypoint or marker is skipped, and the route line is not redrawn here.
     */
    void moveAlongRouteWayPointUILayer(int index){
        Poi poi=_editableRoute.getAlongRouteWayPoint(index);
        if (poi!=null){
            long markerPtr=_mapView.markerAtIndex(_alongRoutePois, index);
            if (markerPtr!=0){
                int zoom=_editableRoute.getZoom();
                int newx=poi.getX();
                int newy=poi.getY();
                
                _mapView.moveMarker(_alongRoutePois, markerPtr, newx, newy, zoom, true);
            }
        }
   }
    
    public interface TapOnRoutePointListener{
        public abstract void tappedOnRoutePoint(int index);
        public abstract void tappedOnAlongRouteWayPoint(int index);
    }

    @Override
    public void onMarkerClick(long markerGroupPtr, long markerPtr, int markerIndex) {
        // Taps are routed by the group the marker belongs to, and the marker's index is reported
        // as the point or waypoint index; taps on other groups are dropped.
        if (_listener!=null){
            if (markerGroupPtr==_onRoutePois){
                _listener.tappedOnRoutePoint(markerIndex);
            }
            else if (markerGroupPtr==_alongRoutePois){
                _listener.tappedOnAlongRouteWayPoint(markerIndex);
            }            
        }
    }

    /**
     * Swaps icons only when the route's target index has changed. For a change from 1 to 3, marker
     * 1 gets the plain on-route icon, marker 3 gets the target icon, then the rendering bucket is
     * updated once. An index without a marker is skipped.
     */
    void updateTargetPointIconIfNecessary(){
        int newIndex=_editableRoute.getUserIntData();
        if (newIndex!=_targetPoiIndex){
            
            long oldMarkerPtr=_mapView.markerAtIndex(_onRoutePois, _targetPoiIndex);
            if (oldMarkerPtr!=0){
                String iconPath=GetIconPaths.get_onroutepoint_icon_path();
                float imageDensity=GetIconPaths.get_onroutepoint_density();
                _mapView.changeMarkerTextOrIcon(_onRoutePois, oldMarkerPtr, true, iconPath, false, imageDensity);
            }
            
            long newMarkerPtr=_mapView.markerAtIndex(_onRoutePois,newIndex);
            if (newMarkerPtr!=0){
                String iconPath=GetIconPaths.get_targetroutepoint_icon_path();
                float imageDensity=GetIconPaths.get_targetroutepoint_density();
                _mapView.changeMarkerTextOrIcon(_onRoutePois, newMarkerPtr, true, iconPath, false, imageDensity);
            }
            
            _mapView.markerGroupUpdateRenderingBucket(_onRoutePois);
            // Stored even when no marker matched, so the same index is not processed again.
            _targetPoiIndex=newIndex;
        }
    }
}
