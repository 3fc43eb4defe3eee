/*
 * Keeps a single inflated view, made of a text button and a dismiss button, pinned to a map
 * position. showNewBubbleAt converts a longitude/latitude to integer mercator x/y at the map's
 * current zoom and stores them. changeZoom rescales those stored values when the zoom changes, and
 * onLayoutBubbleView asks the map view for the matching screen point and places the view over it.
 * Any change of position or zoom requests a layout so that placement is redone.
 */
package milator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import milator.map.MapDrawContext;
import milator.util.ProjectionUtil;

/**
 * This class does the heavy lifting for the bubble view.
 * This view is just a single button instead of a bubble based pop up
 * as googlemaps.
 */
public class BubbleViewController {
  private MyMapView _mapView;

  private View _topView;
  Button _bubbleTextButton;
  Button _dismissButton;
  
  /**
   * Zoom level the stored mercator x/y belong to; changeZoom rescales them whenever this changes.
   */
  private int  _zoom;    // in internal/mercator projection
  private int  _mercx;      // in internal mercator projection
  private int  _mercy;      // in internal mercator projection
  private int  _screenx;     // in screen coord
  private int  _screeny;     // in screen coord
  /**
   * Two-element scratch array, reused as the x-then-y output of each projection and
   * screen-coordinate conversion.
   */
  private int[]    _2inttmps;
  private BubbleViewTappedListener _listener;
  
  public BubbleViewController(Context context, MyMapView mapView) {
    _mapView = mapView;
    
    LayoutInflater layoutInflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    _topView = layoutInflater.inflate(R.layout.bubble_poi,null);
    _bubbleTextButton = (Button) _topView.findViewById(R.id.bubbletext);

    _dismissButton = (Button) _topView.findViewById(R.id.dismissbubble);
    _dismissButton.setOnClickListener(new Button.OnClickListener() {
      public void onClick(View v) {
        BubbleViewController.this.setVisibility(View.GONE);
      }
    });
    
    //---------------------------
    _zoom = 1; _mercx = -1; _mercy = -1; _screenx = -1; _screeny = -1;
    _2inttmps = new int[2];
    _listener = null;
  }
  
  public void setVisibility(int visibility) {
    _topView.setVisibility(visibility);
  }
  public int getVisibility() {
    return _topView.getVisibility();
  }

  public View getTopView() {
    return _topView;
  }

  private void setupScreenCoordinates(MapDrawContext mdc) {
    // Converts the stored mercator point, at its own zoom, to screen pixels through the map view.
    _mapView.getScreenCoordinates(_mercx, _mercy, _zoom, _2inttmps);
    _screenx = _2inttmps[0];
    _screeny = _2inttmps[1];
  }
  
  public void showNewBubbleAt(MapDrawContext mdc, float longitude, float latitude) {
    setVisibility(View.VISIBLE);
    
    _zoom =  mdc.zoomLevel;
    ProjectionUtil.toMercXYCoords(latitude, longitude, _zoom, _2inttmps);
    _mercx = _2inttmps[0];
    _mercy = _2inttmps[1];
    // Requesting layout makes onLayoutBubbleView run, which places the view at the new point.
    _topView.requestLayout();
  }
  
  /**
   * Keeps the stored mercator point and only lays out again, so the bubble follows the same map
   * spot after the map moves.
   */
  public void move() {
    _topView.requestLayout();
  }
  
  /**
   * Rescales the point by shifting by the zoom difference. From zoom 3 to 5, x=100 becomes 400,
   * and from 5 back to 3, 400 becomes 100. Right shifts drop low bits, so zooming out and back in
   * can lose precision.
   */
  public void changeZoom(int newZoom) {
    if (newZoom != _zoom) {
      int currZoom;
      int tmp;
    
      currZoom = _zoom;

      tmp = newZoom - currZoom;
      boolean leftShift;
      if (tmp < 0) {
        leftShift = false;
        tmp = -tmp;
      } else {
        leftShift = true;
      }
    
      if (leftShift) {
        _mercx = _mercx << tmp; _mercy = _mercy << tmp;
      } else {
        _mercx = _mercx >> tmp; _mercy = _mercy >> tmp;
      }
    
      _zoom = newZoom;
      _topView.requestLayout();
    }
  }
  
  protected void onLayoutBubbleView(MapDrawContext mdc) {
    setupScreenCoordinates(mdc);
    int w = _topView.getMeasuredWidth();
    int h = _topView.getMeasuredHeight();
    // Centres the view horizontally on the point and puts its bottom edge on it. For example, with
    // w=120 and h=40 at screen (300,200), the view spans x 240..360 and y 160..200.
    int bubleft = _screenx - w/2;
    int bubtop = _screeny - h;
    _topView.layout(bubleft, bubtop, bubleft+w, bubtop+h);
  }

  public void setText(String text) {
    _bubbleTextButton.setText(text);
  }
  
  
  /**
   * The click handler reads the field at click time, so a later call with null stops taps from
   * reaching any listener.
   */
  public void setTapListener(BubbleViewTappedListener listener) {
    _listener = listener;
    _bubbleTextButton.setOnClickListener(new Button.OnClickListener() {
      public void onClick(View v) {
        if (_listener != null) { _listener.bubbleViewTapped(); }
      }      
    });
  }
  
  /**
   * Converts back from the stored mercator point at the stored zoom; res is filled in by
   * ProjectionUtil.
   */
  public void getCurrentPositionAsLonLat(float[] res) {
    ProjectionUtil.toLonLatPosition(_mercx, _mercy, _zoom, res);
  }
  
  public static interface BubbleViewTappedListener {
    public void bubbleViewTapped();
  }
}
