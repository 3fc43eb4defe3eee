/*
 * Shows a bubble view over the map at a chosen longitude and latitude; the bubble starts hidden.
 * The position is kept as mercator coordinates at fixed zoom 20 and turned into screen coordinates
 * whenever the map view reports an update. The layout pass then places the bubble so its bottom
 * center sits on that point. The dismiss button, or any single tap on the map while the bubble
 * shows, hides it; the text button hides it too until setTapListener replaces that handler.
 */
package milator.mbglintf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mapbox.mapboxgl.views.MapView;

import milator.util.ProjectionUtil;
import milator.view.R;

public class BubbleViewController implements OverlayViewController {
    private MapViewLayout _mlv = null;
    private MapView _mapView;

    private View _topView;
    
    private int _zoom;
    private int _mercx, _mercy;
    private int _screenx, _screeny;

    /**
     * Scratch output array reused for every projection call, holding x then y.
     */
    private int[] _2inttmps;

    private BubbleViewTappedListener _listener;

    Button _bubbleTextButton;
    Button _dismissButton;
    
    /**
     * Fixed zoom at which the anchor's mercator coordinates are stored and converted.
     */
    private static int ZOOM_LEVEL_FOR_MERC = 20;
    
    public interface BubbleViewTappedListener {
        public void bubbleViewTapped();
    }

    public BubbleViewController(Context context, MapViewLayout mlv) {

        _mlv = mlv;
        _mapView = mlv._mapView;

        LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        _topView = inflater.inflate(R.layout.bubble_poi, null);
        
        _bubbleTextButton = (Button) _topView.findViewById(R.id.bubbletext);
        _bubbleTextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setVisibility(View.GONE);
            }
        });

        _dismissButton = (Button) _topView.findViewById(R.id.dismissbubble);
        _dismissButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                setVisibility(View.GONE);
            }
        } );
        
        _zoom = ZOOM_LEVEL_FOR_MERC;
        // -1 marks that no anchor has been set yet.
        _mercx = _mercy = _screenx = _screeny = -1;
        _2inttmps = new int[2];
        _listener = null;
                
        setVisibility(View.GONE);
        
        RelativeLayout.LayoutParams bubbleViewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Added with wrap-content size; the real position is set in onLayoutBubbleView.
        mlv.addView(_topView, bubbleViewParams);
    }

    void deallocObject() {
        _mlv.removeView(_topView);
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

    private void setupScreenCoordinates() {
        _mapView.getScreenCoordinates(_mercx, _mercy, _zoom, _2inttmps);
        _screenx = _2inttmps[0];
        _screeny = _2inttmps[1];
    }

    /**
     * Makes the bubble visible and projects the point to mercator at zoom 20, passing latitude
     * first as toMercXYCoords takes it. It then converts that to screen coordinates and asks for a
     * relayout so the bubble moves there.
     */
    public void showNewBubbleAt(float longitude, float latitude) {
        setVisibility(View.VISIBLE);
        ProjectionUtil.toMercXYCoords(latitude, longitude, _zoom, _2inttmps );
        _mercx  = _2inttmps[0];
        _mercy  = _2inttmps[1];
        setupScreenCoordinates();
        _topView.requestLayout();
    }

    private void move() {
        _topView.requestLayout();
    }

    protected void onLayoutBubbleView() {
        int w = _topView.getMeasuredWidth();
        int h = _topView.getMeasuredHeight();
        // the bubble's bottom center sits on the anchor point
        int bubleft = _screenx - w / 2;
        // For an anchor at screen (300, 500) and a 200x80 bubble, the bounds become left 200, top
        // 420, right 400, bottom 500.
        int bubtop = _screeny - h;

        _topView.layout(bubleft, bubtop, bubleft + w, bubtop + h);
    }

    public void setText(String text) {
        _bubbleTextButton.setText( text );
    }
    
    public void setTapListener(BubbleViewTappedListener listener) {
        _listener = listener;

        // Replaces the hide-on-click handler set in the constructor, so after this call tapping
        // the text no longer hides the bubble.
        _bubbleTextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (null != _listener) {
                    _listener.bubbleViewTapped();
                }
            }
        });
    }

    public void getCurrentPositionAsLonLat(float[] res) {
        ProjectionUtil.toLonLatPosition(_mercx, _mercy, _zoom, res);
    }

    @Override
    public void reposition_children(boolean changed, int left, int top,
            int right, int bottom) {
        onLayoutBubbleView();
    }

    @Override
    public void mapViewUpdated() {
        // After the map changes, the stored mercator point is reprojected and a relayout
        // requested, keeping the bubble on the same map location.
        setupScreenCoordinates();
        move();
    }

    @Override
    public boolean handleSingleTap(float xclick, float yclick) {
        // Consumes the tap only when it hid a visible bubble, so a tap with no bubble showing
        // passes on.
        boolean status = false;
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
            status = true;
        }
        return status;
    }

    @Override
    public boolean handleLongTouch(float xclick, float yclick) {
        return false;
    }

}
