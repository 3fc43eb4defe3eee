/*
 * Maintains a current-location marker, an optional predicted-path marker and an optional
 * wind-direction marker on a MapView, tracked through long handles where 0 means "not created".
 * setCurrentLocation() creates each marker lazily on first use and only moves it afterwards, while
 * a null position hides the marker groups rather than removing them. The location and
 * predicted-path markers share one group, and the wind marker lives in a separate group that
 * rotates with the map. deallocObject() removes both groups.
 */
package milator.mbglintf;

import com.mapbox.mapboxgl.views.MapView;

import milator.aissupport.NmeaInstrumentsService;
import milator.grid.GridPosition;
import milator.storage.TrackStorePreferences;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.TrackManager;

class MyLocationOverlayManager {
    MyLocationOverlayManager(MapViewLayout mlv) {
        _mapViewLayout             = mlv;
        _mapView                   = _mapViewLayout._mapView;
        _markerGroup               = 0;
        _mylocationMarker          = 0;
        _predictedPath             = 0;
        _windMarkerGroup           = 0;
        _windDirectionMarker       = 0;
    }
    void deallocObject () {
        removeExistingMarkerGroup();
    }
    /**
     * Handles returned by MapView; 0 means the group or marker does not exist yet.
     */
    long _markerGroup = 0;
    long _mylocationMarker = 0;
    long _predictedPath = 0;
    private long _windMarkerGroup;
    private long _windDirectionMarker;
    
    /**
     * Removing a group also resets its handle, so a later call to prepareMarkerGroup creates a
     * fresh group.
     */
    private void removeExistingMarkerGroup() {
        if (_markerGroup != 0) {
            _mapView.removeMarkerGroup(_markerGroup);
            _markerGroup = 0;
        }
        if (_windMarkerGroup != 0) {
            _mapView.removeMarkerGroup(_windMarkerGroup);
            _windMarkerGroup = 0;
        }
    }
    
    /**
     * True only when follow-location is on, the realtime track has at least one edge, and
     * course-up is not disabled in preferences.
     */
    private boolean getDrawPredictedPath() {
        if (TrackManager.getFollowLocationOn()) {
            EdgeUniqueTrack eut = TrackManager.getRealtimeEdgeUniqueTrack();
            if (eut != null) {
                int numEdges = eut.getSize(); 
                if (numEdges > 0) {
                    TrackStorePreferences prefs = TrackStorePreferences.getInstance();
                    boolean courseUpDisabled = prefs.getCourseUpDisabled();
                    if (courseUpDisabled == false) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Creates the location group if it is missing. The wind group is toggled only if it already
     * exists, because it is created solely by drawWindMarkerIfNecessary.
     */
    private void prepareMyLocationLayer(boolean hide) {
        prepareMarkerGroup();
        if (hide) {
            _mapView.setMarkerGroupVisibility(_markerGroup, false);
        }
        else {
            _mapView.setMarkerGroupVisibility(_markerGroup, true);
        }
        if (_windMarkerGroup != 0) {
            if (hide) {
                _mapView.setMarkerGroupVisibility(_windMarkerGroup, false);
            }
            else {
                _mapView.setMarkerGroupVisibility(_windMarkerGroup, true);
            }
        }
    }
    
    private void prepareMarkerGroup() {
        if (_markerGroup == 0) {
            _markerGroup = _mapView.makeAndAddMarkerGroup();
        } 
    }

    void clearMyLocation() {
        GridPosition nullPosition = null;
        setCurrentLocation(nullPosition, false);
    }
    /**
     * With a position, the map is recentred first if requested, then the group is made visible and
     * each marker is added or moved. With null, both groups are only hidden, so their markers
     * reappear at their old places on the next fix.
     */
    void setCurrentLocation(GridPosition pos, boolean recenter) {
        if (pos != null) {
            double longitude = pos.getAsWGS84Position().longitude;
            double latitude  = pos.getAsWGS84Position().latitude;
            
            if (recenter) {
                _mapViewLayout.moveMapToLonLat(longitude, latitude);
            }
            prepareMyLocationLayer(false);
            if (_mylocationMarker == 0) {
                float   imageDensity = GetIconPaths.get_mylocation_density();
                String urlOrText     = GetIconPaths.get_mylocation_icon_path();
                _mylocationMarker = _mapView.addMarkerAtLonLat(
                    _markerGroup, 
                    true,
                    (float)longitude, (float)latitude, 
                    urlOrText,
                    true,
                    MapView.CENTER,
                    imageDensity
                );
            }
            else {
                _mapView.moveMarkerToLonLat(
                    _markerGroup, _mylocationMarker, 
                    (float)longitude, (float)latitude, 
                    true
                );
            }
            // The predicted-path marker is anchored at bottom-centre, while the location marker is
            // centred. The shared group aligns with the heading only while this marker exists;
            // otherwise the marker is removed and alignment is turned off.
            if (getDrawPredictedPath()) {
                if (_predictedPath == 0) {
                    float imageDensity = GetIconPaths.get_predictedpath_density();
                    String urlOrText = GetIconPaths.get_predictedpath_icon_path();
                    _predictedPath = _mapView.addMarkerAtLonLat(
                        _markerGroup,
                        true,
                        (float)longitude, (float)latitude,
                        urlOrText,
                        true,
                        MapView.BOTTOM_CENTER,
                        imageDensity
                    );
                    _mapView.markerGroupSetAlignInHeadingDirection(_markerGroup, true);
                }
                else {
                    _mapView.moveMarkerToLonLat(
                        _markerGroup, _predictedPath, 
                        (float)longitude, (float)latitude, 
                        true
                    );
                }
            }
            else {
                if (_predictedPath != 0) {
                    _mapView.removeMarker(_markerGroup, _predictedPath, true);
                    _predictedPath = 0;
                }
                _mapView.markerGroupSetAlignInHeadingDirection(_markerGroup, false);
            }
            // The wind marker is refreshed on every non-null fix, which also removes it when
            // instruments are off or the wind direction is NaN.
            drawWindMarkerIfNecessary(longitude, latitude);
        }
        else {
            prepareMyLocationLayer(true);
        }
    }
    
    /**
     * The wind angle is used only when the marker is created; later moves keep the existing angle,
     * and angle changes go through updateWindDirection. The wind group is created once and kept
     * even after its marker is removed.
     */
    private void drawWindMarkerIfNecessary(double longitude, double latitude) {
        boolean isInstrumentsOn = NmeaInstrumentsService.getNmeaInstrumentsOn();
        if (isInstrumentsOn) {
            double windDirection = NmeaInstrumentsService.getWindDirection();
            if (!Double.isNaN(windDirection)) {
                if (_windMarkerGroup == 0) {
                    _windMarkerGroup = _mapView.makeAndAddMarkerGroup();
                    _mapView.markerGroupSetRotateWithMap(_windMarkerGroup, true);
                }
                if (_windDirectionMarker == 0) {
                    boolean icon = true;
                    String urlOrText = GetIconPaths.get_wind_direction_icon_path();
                    float imageDensity = GetIconPaths.get_wind_direction_density();
                    _windDirectionMarker = _mapView.addMarkerAtLonLat(
                        _windMarkerGroup,
                        icon,
                        (float)longitude, (float)latitude, 
                        urlOrText, 
                        true, 
                        MapView.BOTTOM_CENTER,
                        imageDensity,
                        (float)windDirection
                    );
                }
                else {
                    _mapView.moveMarkerToLonLat(
                        _windMarkerGroup, _windDirectionMarker, 
                        (float)longitude, (float)latitude, 
                        true
                    );
                }
            }
            else {
                removeWindDirectionMarker();
            }
        }
        else {
                removeWindDirectionMarker();
        }
    }
    
    /**
     * Only the marker is removed; the wind group stays, so a later marker is added to the same
     * group.
     */
    private void removeWindDirectionMarker() {
        if (_windMarkerGroup != 0) {
            if (_windDirectionMarker != 0) {
                _mapView.removeMarker(_windMarkerGroup, _windDirectionMarker, true);
                _windDirectionMarker = 0;
            }
        }
    }
   
    /**
     * The new angle is applied only when the location marker exists, its group is visible, and the
     * wind marker exists; in every other case the call does nothing.
     */
    void updateWindDirection(double newAngle) {
        if (_markerGroup != 0) {
            if (_mylocationMarker != 0) {
                boolean isMyLocVisible = _mapView.getMarkerGroupVisibility(_markerGroup);
                if (isMyLocVisible) {
                    if (_windMarkerGroup != 0) {
                        if (_windDirectionMarker != 0) {
                            _mapView.changeMarkerInitialAngle(_windMarkerGroup, _windDirectionMarker, (float)newAngle, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Both are set once in the constructor, and _mapView is read from the layout at construction
     * time.
     */
    MapViewLayout  _mapViewLayout;
    MapView _mapView;
}
