/*
 * Keeps an ordered list of point markers and mirrors it into one GeoJSON source and one symbol
 * layer on the map. Callers add, move, retag or remove markers, giving coordinates either as
 * longitude and latitude or as pixel coordinates at a zoom level, which toGridPosition converts. A
 * change made with renderImmediately set asks the Throttler to run a render, and the Throttler
 * calls back funcWithNoArg, which runs updateRenderingBucketBody. That pass first turns queued
 * icon urls into sprite image ids through the owning OverlayManager. It then rebuilds every
 * feature from the list and either creates the source and layer on first use or replaces the
 * source's data; tap handling queries that layer and maps a hit back to the list through the
 * feature's "id" property.
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.RectF;
import android.util.Log;

import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.FeatureCollection;
import com.mapbox.services.commons.geojson.Point;
import com.mapbox.services.commons.models.Position;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

/**
 * Implements Throttler.Throttable so that the Throttler created in the constructor can call
 * funcWithNoArg.
 */
public class MarkerGroup implements Throttler.Throttable {
  private MapView _mapView;

  /**
   * One marker's state. _imageid holds a file url until the next render pass swaps it for the
   * sprite image id.
   */
  public static class UserMarker implements BLCMarker {
    /**
     * Rendering only compares the anchor with BOTTOM_CENTER; any other value gets no offset
     * properties.
     */
    public static int BOTTOM_CENTER = 0;
    public static int CENTER = 1;

    /**
     * In addMarkerAtLonLat only IconIsFileUrl queues the marker for sprite upload; any other
     * iconType keeps urlOrText as the image id unchanged.
     */
    public static int IconIsFileUrl = 0;
    public static int IconIsImageId = 1;

    //position
    private double _longitude;
    private double _latitude;

    //image id, or the file url until it has been uploaded to the sprite
    private String _imageid;

    /**
     * Narrowed from int by a char cast and widened back in getAnchorType, so only values 0 to
     * 65535 survive unchanged.
     */
    private char _anchorType;
    private float _initialAngle;
    /**
     * Passed to the sprite upload together with the url.
     */
    private float _imageDensity;
    private String _textToShow;
    /**
     * Assigned from the group's counter, so it stays fixed when removals shift the marker's list
     * index.
     */
    private int _id;
    private Object _data;

    public UserMarker(double lon, double lat, String imageid,
                      int anchorType, float initialAngle, float imageDensity,
                      String textToShow, int id, Object userData) {
      _longitude = lon;
      _latitude = lat;
      _imageid = imageid;
      _anchorType = (char) anchorType;
      _initialAngle = initialAngle;
      _imageDensity = imageDensity;
      _textToShow = textToShow;
      _id = id;
      _data = userData;
    }

    int getID() {
      return _id;
    }

    /**
     * Bottom-centre anchor, no rotation, density 1, empty text and no user data.
     */
    UserMarker(double lon, double lat, String imageid, int id) {
      this(lon, lat, imageid, BOTTOM_CENTER, (float) 0, (float) 1, "", id, null);
    }

    //------------  BLCMarker methods -----------------------
    @Override
    public void setUserData(Object data) {
      _data = data;
    }

    @Override
    public Object getUserData() {
      return _data;
    }
    //--------------------------------------

    double getLongitude() {
      return _longitude;
    }

    double getLatitude() {
      return _latitude;
    }

    int getAnchorType() {
      return _anchorType;
    }

    float getInitialAngle() {
      return _initialAngle;
    }

    String getImageId() {
      return _imageid;
    }

    void setImageId(String newiamgeid) {
      _imageid = newiamgeid;
    }

    void setInitialAngle(float newAngle) {
      _initialAngle = newAngle;
    }

    float getImageDensity() {
      return _imageDensity;
    }

    void setLongitude(double val) {
      _longitude = val;
    }

    void setLatitude(double val) {
      _latitude = val;
    }

    String getTextToShow() {
      return _textToShow;
    }

    void setTextToShow(String textToShow) {
      _textToShow = textToShow;
    }
  }

  /**
   * Tile size in pixels used by every pixel to longitude/latitude conversion here.
   */
  static int mbgl_util_tileSize = 512;
  /**
   * The tap test queries a 32 by 32 pixel box centred on the touch point.
   */
  static short CENTER_RECTANGLE_HEIGHT = 32;
  static short CENTER_RECTANGLE_WIDTH = 32;
  static short HALF_CENTER_RECTANGLE_WIDTH = (short) (CENTER_RECTANGLE_WIDTH / 2);
  static short HALF_CENTER_RECTANGLE_HEIGHT = (short) (CENTER_RECTANGLE_HEIGHT / 2);
  boolean _rotateWithMap = false;

  /**
   * List order sets each feature's "i" property and the index reported on a tap.
   */
  private Vector _userMarkersV;
  /**
   * Markers whose _imageid still holds a url; the next render pass that is not paused drains this
   * list.
   */
  private Vector _markersToUploadToSpriteV;
  /**
   * Null until the first render with markers, then a random UUID kept until removeFromMap.
   */
  private String _sourceID;
  private String _layerID;
  private int _id;
  /**
   * Starts at 1 and only grows, so ids are not reused after removals while the int does not
   * overflow.
   */
  private int _nextMarkerId = 1;
  private OverlayManager _owningMananger;
  private Throttler _throttler;

  MarkerTapListener _listener = null;

  public MarkerGroup(MapView mapView, int id, OverlayManager owningManager) {
    _mapView = mapView;
    _userMarkersV = new Vector();
    _markersToUploadToSpriteV = new Vector();
    _sourceID = null;
    _layerID = null;
    _rotateWithMap = false;
    _id = id;
    _nextMarkerId = 1;
    _owningMananger = owningManager;
    // Render requests go through this throttler with this group as the callback target.
    _throttler = new Throttler(300L, this);
  }

  int getID() {
    return _id;
  }

  /**
   * Read only when the layer is created, so a change after the first render takes effect only once
   * removeFromMap has cleared the layer and a later render creates a new one.
   */
  void setRotateWithMap(boolean val) {
    _rotateWithMap = val;
  }

  private UserMarker addNewMarker(double longitude, double latitude, String imageid,
                                  int anchorType, float initialAngle, float imageDensity,
                                  String textToShow, Object userData) {
    UserMarker usermarker = new UserMarker(longitude, latitude, imageid,
      anchorType, initialAngle, imageDensity, textToShow, _nextMarkerId, userData);
    // Incremented after use, so the first marker gets id 1.
    _nextMarkerId++;
    _userMarkersV.addElement(usermarker);
    return usermarker;
  }

  private void addMarkersToUploadToSprite(UserMarker usermarker) {
    _markersToUploadToSpriteV.addElement(usermarker);
  }

  /**
   * Converts pixel coordinates at the given zoom to longitude and latitude, then adds exactly as
   * addMarkerAtLonLat.
   */
  UserMarker addMarker(boolean icon, double mercx, double mercy, int zoom, String urlOrText,
                       boolean renderImmediately, int anchorType, float imageDensity,
                       float initialAngle, int iconType, String textToShow, Object userData) {
    double[] latlong = new double[2];
    toGridPosition(mercx, mercy, zoom, mbgl_util_tileSize, latlong);
    double longitude = latlong[0];
    double latitude = latlong[1];
    return addMarkerAtLonLat(icon, longitude, latitude, urlOrText, renderImmediately,
      anchorType, imageDensity, initialAngle, iconType, textToShow, userData);
  }

  UserMarker addMarkerAtLonLat(boolean icon, double longitude, double latitude, String urlOrText,
                               boolean renderImmediately, int anchorType, float imageDensity,
                               float initialAngle, int iconType, String textToShow,
                               Object userData) {
    UserMarker usermarker = addNewMarker(longitude, latitude, urlOrText, anchorType, initialAngle,
      imageDensity, textToShow, userData);

    {
      // Only file-url icons need uploading; the marker is still added to the list before any
      // upload.
      if (iconType == UserMarker.IconIsFileUrl) {
        addMarkersToUploadToSprite(usermarker);
      }
    }


    // Without this the marker shows up only in a later render requested by another call.
    if (renderImmediately) {
      updateRenderingBucket();
    }

    return usermarker;
  }

  // called by the throttler
  @Override
  public void funcWithNoArg() {
    updateRenderingBucketBody();
  }

  /**
   * Does not render here; the throttler later calls funcWithNoArg, which runs the body.
   */
  void updateRenderingBucket() {
    _throttler.invoke();
  }

  void updateRenderingBucketBody() {
    // While the owner is paused for a style reset the whole pass is skipped, and queued uploads
    // stay queued for a later pass.
    if (!_owningMananger.getPausedForStyleReset()) {
      if (!_markersToUploadToSpriteV.isEmpty()) {
        int sz = _markersToUploadToSpriteV.size();
        for (int ii = 0; ii < sz; ii++) {
          UserMarker userMarker = (UserMarker) _markersToUploadToSpriteV.elementAt(ii);
          String urlOrText = userMarker.getImageId();
          float imageDensity = userMarker.getImageDensity();
          String imageid = _owningMananger.
            addOrGetImageIdFromMapSprite(_mapView, urlOrText, imageDensity);
          // A failed upload leaves the marker with an empty image id. Because the queue is cleared
          // below, it is not retried.
          if (imageid == null) {
            Log.d("mbgl", "Upload url to sprite failed:" + urlOrText);
            imageid = "";
          }
          userMarker.setImageId(imageid);
        }
        // Cleared only after every queued marker has been resolved in order.
        _markersToUploadToSpriteV.clear();
      }

      List<Feature> array = new ArrayList<Feature>();

      int numUserMarkers = _userMarkersV.size();
      int currIndex;
      // Every marker is rebuilt on each pass, so the cost grows with the size of the group.
      for (currIndex = 0; currIndex < numUserMarkers; currIndex++) {
        UserMarker userMarker = (UserMarker) _userMarkersV.elementAt(currIndex);
        double latitude = userMarker.getLatitude();
        double longitude = userMarker.getLongitude();
        // Position takes longitude first, then latitude.
        Point point = Point.fromCoordinates(Position.fromCoordinates(longitude, latitude));
        Feature feature = Feature.fromGeometry(point);

        //add image (from url or image id)
        String imageid = userMarker.getImageId();

        // The properties added below feed the layer's "{…}" tokens; of them only "id" is read
        // back, by getMarkerClicked.
        int anchorType = userMarker.getAnchorType();

        // icon index
        feature.addNumberProperty("i", new Integer(currIndex));

        // marker id
        feature.addNumberProperty("id", new Integer(userMarker.getID()));

        //add image id
        feature.addStringProperty("imak", imageid);

        // Bottom-centre markers get x offset 0 and y offset -0.5 for iconOffsetXPerc and
        // iconOffsetYPerc; other anchors carry neither property.
        if (anchorType == UserMarker.BOTTOM_CENTER) {
          //add x percent,y percent
          feature.addNumberProperty("xx", new Float(0));
          feature.addNumberProperty("yy", new Float(-0.5));
        }

        //add initial angle
        float initialAngle = userMarker.getInitialAngle();
        // An angle of zero is left out rather than written as 0.
        if (initialAngle != 0) {
          feature.addNumberProperty("an", new Float(initialAngle));
        }

        //add text
        String textToShow = userMarker.getTextToShow();
        // Null or empty text adds no "t" property.
        if (textToShow != null && !textToShow.equals("")) {
          feature.addStringProperty("t", textToShow);
        }

        array.add(feature);
      }

      // With markers present the source is created or refreshed; with none, any existing source is
      // emptied instead.
      if (array.size() > 0) {
        FeatureCollection featureCollection = FeatureCollection.fromFeatures(array);
        MapboxMap mapboxMap = _mapView.getMapboxMap();
        // Generated once and reused, so later passes find the same source.
        if (_sourceID == null) {
          _sourceID = UUID.randomUUID().toString();
        }
        // Looked up on every pass. If the map no longer has it, a new source under the same id and
        // a layer under a fresh id are created.
        GeoJsonSource source = (GeoJsonSource) mapboxMap.getSourceAs(_sourceID);
        if (source == null) {
          source = new GeoJsonSource(_sourceID, featureCollection);
          mapboxMap.addSource(source);
          _layerID = UUID.randomUUID().toString();
          SymbolLayer layer = new SymbolLayer(_layerID, _sourceID);
          // Per-feature values come from the "{imak}", "{xx}", "{yy}", "{an}" and "{t}" property
          // tokens. The rotation alignment is fixed here from _rotateWithMap.
          layer.setProperties(
            //marker
            PropertyFactory.iconImage("{imak}"),
            PropertyFactory.iconOffsetXPerc("{xx}"),
            PropertyFactory.iconOffsetYPerc("{yy}"),
            PropertyFactory.iconPadding(new Float(0)),
            PropertyFactory.iconAllowOverlap(new Boolean(true)),
            PropertyFactory.iconIgnorePlacement(new Boolean(true)),
            PropertyFactory.iconOptional(new Boolean(true)),
            PropertyFactory.textOptional(new Boolean(true)),
            PropertyFactory.iconAngle("{an}"),
            PropertyFactory.iconRotationAlignment(_rotateWithMap ? "map" : "viewport"),
            //text
            PropertyFactory.textField("{t}"),
            PropertyFactory.textAllowOverlap(new Boolean(false)),
            PropertyFactory.textIgnorePlacement(new Boolean(false)),
            PropertyFactory.disableIntlVertChar(new Boolean(true)),
            PropertyFactory.textHaloColor(0xFF000000),
            PropertyFactory.textHaloWidth(new Float(1)),
            PropertyFactory.textColor(0xFFFFFFFF),
            PropertyFactory.textFont(new String[]{"osb"}),
            PropertyFactory.textSize(new Float(12)),
            PropertyFactory.textOffset(new Float[]{new Float(0), new Float(1)})
          );

          mapboxMap.addLayer(layer);
        } else {
          // Replaces the source's whole feature set with the rebuilt one.
          source.setGeoJson(featureCollection);
        }
      } else {
        // An empty list empties the existing source and keeps the source and layer ids, so later
        // markers reuse them.
        if (_sourceID != null) {
          MapboxMap mapboxMap = _mapView.getMapboxMap();
          GeoJsonSource source = (GeoJsonSource) mapboxMap.getSourceAs(_sourceID);
          if (source != null) {
            FeatureCollection featureCollection = FeatureCollection.fromFeatures(array);
            source.setGeoJson(featureCollection);
          }
        }
      }
    }
  }


  /**
   * The layer is removed before the source it reads from. Clearing both ids makes the next render
   * with markers create new ones; the marker list itself is kept.
   */
  void removeFromMap() {
    if (_sourceID != null) {
      MapboxMap mapboxMap = _mapView.getMapboxMap();
      if (_layerID != null) {
        mapboxMap.removeLayer(_layerID);
      }
      mapboxMap.removeSource(_sourceID);
      _layerID = null;
      _sourceID = null;
    }
  }

  /**
   * Maps longitude and latitude to Web Mercator in the unit square. Longitudes above 180 are
   * wrapped once. For example, latitude 0 and longitude 0 give (0.5, 0.5), and longitude 180 gives
   * x 1.0.
   */
  private static Point2D toNormalisedPixelCoords(double lat, double lng) {
    if (lng > 180.0) {
      lng -= 360.0;
    }
    lng = lng / 360.0 + 0.5;
    double lat2 = lat;
    // For latitude 0, tan(π/4) is 1 and its log is 0, so y is 0.5; northern latitudes give y below
    // 0.5.
    lat2 = 0.5 - (Math.log(Math.tan((Math.PI / 4.0) + (0.5 * Math.PI * lat2 / 180.0))) / Math.PI / 2.0);
    return new Point2D(lng, lat2);
  }

  /**
   * Scales the unit square by 2^zoom times 512; at zoom 0 the point (0, 0) maps to (256, 256). The
   * int shift needs zoom between 0 and 30.
   */
  static void getMercatorCoordinatesAtZoom(double lat, double lng, int zoom, double[] merccords) {
    Point2D normalised = toNormalisedPixelCoords(lat, lng);
    double scale = (1 << zoom) * mbgl_util_tileSize;
    merccords[0] = normalised.getX() * scale;
    merccords[1] = normalised.getY() * scale;
  }

  /**
   * Inverse of getMercatorCoordinatesAtZoom. For example, (256, 256) at zoom 0 with tile size 512
   * gives x = y = 0.5, so longitude 0. For latitude, exp(0) is 1 and atan(1) is π/4, so latitude
   * is 0. Result order is longitude, then latitude.
   */
  static void toGridPosition(double pointX, double pointY, int zoom, float TILE_SIZE,
                             double[] latlong) {
    double scale = (1 << zoom) * TILE_SIZE;
    double x = pointX / scale;
    double y = pointY / scale;

    double lng = (x - 0.5) * 360.0;
    double lat = (360.0 / Math.PI) * (Math.atan(Math.exp(-(y - 0.5) * 2.0 * Math.PI)) - Math.PI / 4.0);
    latlong[0] = lng;
    latlong[1] = lat;
  }

  /**
   * Linear scan by marker id; returns -1 when no marker has it.
   */
  private int findMarkerIndexWithId(int id) {
    int sz = _userMarkersV.size();
    int ii;
    for (ii = 0; ii < sz; ii++) {
      UserMarker marker = (UserMarker) _userMarkersV.elementAt(ii);
      if (id == marker.getID()) {
        return ii;
      }
    }
    return -1;
  }

  private UserMarker findMarker(int id) {
    int index = findMarkerIndexWithId(id);
    if (index != -1) {
      return (UserMarker) _userMarkersV.elementAt(index);
    }

    return null;
  }

  /**
   * Removing shifts later markers down one index, so indices obtained earlier no longer match.
   */
  private boolean removeExistingMarker(int id) {
    boolean removed = false;

    int index = findMarkerIndexWithId(id);
    if (index != -1) {
      removed = true;
      _userMarkersV.removeElementAt(index);
    }

    return removed;
  }

  void removeMarker(int id, boolean renderImmediately) {
    boolean removed = removeExistingMarker(id);

    if (removed && renderImmediately) {
      updateRenderingBucket();
    }
  }

  /**
   * The new value is stored as the image id and queued for sprite upload, so it is treated as a
   * url. The upload uses the density the marker was created with.
   */
  void changeMarkerTextOrIcon(int id, boolean icon, String urlOrText, boolean renderImmediately,
                              float imageDensity, int iconType) {
    UserMarker userMarker = findMarker(id);
    if (userMarker != null) {
      {
        userMarker.setImageId(urlOrText);
        addMarkersToUploadToSprite(userMarker);
      }

      if (renderImmediately) {
        updateRenderingBucket();
      }
    }
  }

  void moveMarkerToLonLat(int id, double longitude, double latitude, boolean renderImmediately) {
    UserMarker userMarker = findMarker(id);
    if (userMarker != null) {
      userMarker.setLongitude(longitude);
      userMarker.setLatitude(latitude);

      if (renderImmediately) {
        updateRenderingBucket();
      }
    }
  }

  /**
   * Same pixel-to-longitude/latitude conversion as addMarker.
   */
  void moveMarker(int id, double mercx, double mercy, int zoom, boolean renderImmediately) {
    double[] latlong = new double[2];
    toGridPosition(mercx, mercy, zoom, mbgl_util_tileSize, latlong);
    double longitude = latlong[0];
    double latitude = latlong[1];
    moveMarkerToLonLat(id, longitude, latitude, renderImmediately);
  }

  void changeMarkerInitialAngle(int id, float newInitialAngle, boolean renderImmediately) {
    UserMarker userMarker = findMarker(id);
    if (userMarker != null) {
      userMarker.setInitialAngle(newInitialAngle);

      if (renderImmediately) {
        updateRenderingBucket();
      }
    }
  }

  void changeMarkerTextToShow(int id, String textToShow, boolean renderImmediately) {
    UserMarker userMarker = findMarker(id);
    if (userMarker != null) {
      userMarker.setTextToShow(textToShow);

      if (renderImmediately) {
        updateRenderingBucket();
      }
    }
  }

  /**
   * Before the first render creates the layer this does nothing and the choice is not remembered.
   */
  void setVisibility(boolean visible) {
    if (_layerID != null) {
      MapboxMap mapboxMap = _mapView.getMapboxMap();
      SymbolLayer symbolLayer = (SymbolLayer) mapboxMap.getLayerAs(_layerID);
      if (symbolLayer != null) {
        symbolLayer.setProperties(PropertyFactory.visibility(visible ? "visible" : "none"));
      }
    }
  }

  /**
   * Reports false when no layer exists yet.
   */
  boolean getVisibility() {
    boolean retval = false;
    if (_layerID != null) {
      MapboxMap mapboxMap = _mapView.getMapboxMap();
      SymbolLayer symbolLayer = (SymbolLayer) mapboxMap.getLayerAs(_layerID);
      if (symbolLayer != null) {
        PropertyValue<String> visibility = symbolLayer.getVisibility();
        if (visibility.getValue().equals("visible")) {
          retval = true;
        }
      }
    }
    return retval;
  }

  /**
   * Out-of-range indices, including negative ones, give null.
   */
  UserMarker markerAtIndex(int markerIndex) {
    int sz = _userMarkersV.size();
    if (markerIndex >= 0 && markerIndex < sz) {
      return (UserMarker) _userMarkersV.elementAt(markerIndex);
    }

    return null;
  }

  /**
   * Only the marker list is emptied; queued uploads remain and are still resolved on the next
   * pass.
   */
  void clear(boolean renderImmediately) {
    _userMarkersV.clear();
    if (renderImmediately) {
      updateRenderingBucket();
    }
  }

  void setTapCallback(MarkerTapListener listener) {
    _listener = listener;
  }

  /**
   * Returns the tapped marker's current list index, or -1 when there is no listener, no layer or
   * no hit. The listener is called only on a hit.
   */
  int getMarkerClicked(float xclick, float yclick) {
    UserMarker userMarker = null;
    int indexClicked = -1;
    if (_listener != null) {
      if (_sourceID != null && _layerID != null) {
        MapboxMap mapboxMap = _mapView.getMapboxMap();
        // A tap at (100, 200) queries the box from (84, 184) to (116, 216).
        RectF rect = new RectF(xclick - HALF_CENTER_RECTANGLE_WIDTH,
          yclick - HALF_CENTER_RECTANGLE_HEIGHT, HALF_CENTER_RECTANGLE_WIDTH + xclick,
          HALF_CENTER_RECTANGLE_HEIGHT + yclick);
        List<Feature> features = mapboxMap.queryRenderedFeatures(rect, _layerID);
        if (features != null && !features.isEmpty()) {
          // only the first non-null feature is considered
          for (Feature feature : features) {
            if (feature != null) {
              Number number = feature.getNumberProperty("id");
              if (number != null) {
                // The "id" property holds the marker id, so the marker is looked up in the
                // current _userMarkersV. A marker removed since the last pass is not reported.
                indexClicked = findMarkerIndexWithId(number.intValue());
                userMarker = findMarker(number.intValue());
              }
              // Stops at the first non-null feature whether or not it carries "id", so later
              // features are never examined.
              break;
            }
          }
        }
      }
    }
    if (indexClicked != -1 && _listener != null) {
      // Combines this group's id and the marker's id into one long with
      // OverlayManager.pack_ints_to_long.
      long markerPtr = OverlayManager.pack_ints_to_long(getID(), userMarker.getID());
      _listener.onMarkerClick(getID(), markerPtr, indexClicked);
    }
    return indexClicked;
  }

  /**
   * Holds the normalised x and y from toNormalisedPixelCoords.
   */
  static class Point2D {
    private double x;
    private double y;

    public double getX() {
      return x;
    }

    public double getY() {
      return y;
    }

    public Point2D(double x, double y) {
      this.x = x;
      this.y = y;
    }
  }
}
