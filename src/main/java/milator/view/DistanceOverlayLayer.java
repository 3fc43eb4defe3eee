/*
 * Shows distance and bearing text from a DistanceTool while a measuring mode is active.
 * distBearingAction fixes the bearing reference at the current map center, adds this layer to the
 * layout once and shows the text view. Each later drawLayer call lets the tool draw and copies its
 * text into that view. clear, and endDistBearingAction through it, undo all of this: they hide the
 * view, drop the reference, remove the layer and redraw.
 */
package milator.view;

import android.view.View;
import android.widget.TextView;

import milator.map.DistanceTool;
import milator.map.MapDrawContext;

public class DistanceOverlayLayer implements OverlayLayer {
    private TextView _distBearingView;
    private DistanceTool _distanceTool;
    private boolean _distBearingMode;
    private String _stringDrawn;
    private MapViewLayout _mlv;
    
    public DistanceOverlayLayer(MapViewLayout mlv) {
		_mlv = mlv;
		_distBearingView = mlv.getDistBearingView();
    	
    	MyMapView mapView = _mlv._mapView;
    	MapDrawContext mdc = mapView.getMapDrawContext();
        _distanceTool = new DistanceTool(mdc);
        _distBearingMode = false;
        _stringDrawn = "";
    }

	@Override
	public void drawLayer(MapDrawContext mdc) {
        if (_distBearingMode == true) {
            String distanceText = _distanceTool.draw(mdc);
            // The text is set only when it changes, so redraws that produce the same text leave
            // the view alone.
            if (!_stringDrawn.equals(distanceText)) {
                _distBearingView.setText(distanceText);
                _stringDrawn = distanceText;
            }
        }
	}

	@Override
	public boolean handleTap(MapDrawContext mdc, int xclick, int yclick) {
		// Taps are never consumed here.
		return false;
	}

	@Override
	public void clear() {
		_distBearingView.setVisibility(View.GONE);
		_distBearingMode = false;
		// Reset so that the first non-empty text after the next activation is always applied.
		_stringDrawn = "";
    	MyMapView mapView = _mlv._mapView;
    	mapView.getMapDrawContext().setBearingReference(null);
		_mlv.removeOverlayLayer(this);
		_mlv.redrawLayer(this);
	}

    public void distBearingAction() {
    	MyMapView mapView = _mlv._mapView;
    	MapDrawContext mdc = mapView.getMapDrawContext();
        mdc.setBearingReference(mdc.getMapCenter());

        boolean alreadyAdded = _mlv.containsOverlayLayer(this);
        if (!alreadyAdded)
            _mlv.addOverlayLayer(this);
        
        _distBearingView.setVisibility(View.VISIBLE);
        _distBearingMode = true;
        
        _mlv.redrawLayer(this);
	}
    
    public void endDistBearingAction() {
    	clear();
    }
}
