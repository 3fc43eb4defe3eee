/*
 * Plays back stored tracks on the map: entries are queued into a TrackAnimator, which a Timer runs
 * at a fixed 20 ms rate once startAnimation succeeds. Position updates arrive through
 * setAnimateLonLatPoint off the UI thread; the controller stores them and posts a UI-thread update
 * that recentres the map, moves a marker and refreshes a text label. Entries must be added before
 * startAnimation, and clearAction stops the timer, then removes the marker group and the label on
 * the UI thread.
 */
package milator.mbglintf;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mapbox.mapboxgl.views.MapView;

import java.util.Timer;

import milator.grid.GridPosition;
import milator.grid.WGS84Position;
import milator.map.CanvasPoint;
import milator.map.TrackAnimationRenderer;
import milator.map.TrackAnimator;
import milator.storage.TrackStore;
import milator.view.R;

// used both for keeping track of animation points and showing the animation
class PlayAnimationOverlayViewController implements TrackAnimationRenderer {

    private MapViewLayout _mlv;
    private long _markerGroup = 0L;
    private long _marker = 0L;
    private TrackAnimator _animator = null;
    
	/**
	 * Written on the animation thread and read in updateUIElements on the UI thread; a posted
	 * update draws whatever is stored when it runs, so a newer point can replace one not yet
	 * drawn.
	 */
	GridPosition _currPoint;	// current point of the track being animated
	String _currPointAttrs;
	private TextView _textLabel;
	
	/**
	 * Period in milliseconds between runs of the animator task.
	 */
	private static int ANIMATION_PERIOD = 20;
	Timer _animationId = null;

	PlayAnimationOverlayViewController(MapViewLayout mlv) {
    	_mlv = mlv;
        _currPoint = null;
        _currPointAttrs = "";
        _textLabel = null;
    }
    
	void deallocObject() {
        removeExistingMarkerGroup();
        
        if (_textLabel != null) {
        	_mlv.removeViewFromTop(_textLabel);
        }
    }
    
    private void removeExistingMarkerGroup() {
        if (_markerGroup != 0) {
            MapView _mapView = _mlv._mapView;
            _mapView.removeMarkerGroup(_markerGroup);
            _markerGroup = 0;
        }
    }
    
	@Override
	public void setAnimatePoint(CanvasPoint pt, String attrs) {
		// we do not handle the canvas ever
		
	}

	@Override
	public void changeMapCenter(GridPosition newCenter) {
		// do nothing
	}

    // this method is called from an animation thread - we need to push this to the main thread
    @Override
	public void setAnimateLonLatPoint(GridPosition pos, String attrs) {

        _currPoint = pos;
        _currPointAttrs = attrs;
        
        // put this on the UI thread
		Activity activity = (Activity) _mlv.getContext();
		activity.runOnUiThread(
			new Runnable() {
				public void run() {
					updateUIElements();
				}
			}
		);
	}

	@Override
	public void animationDone() {
		_mlv.clearPlayTracks();
	}
    
    private void updateUIElements() {
        // this method is run on the UI thread
    	
        if ((_textLabel != null) && (_currPointAttrs != null)) {
        	String lastText = _textLabel.getText().toString();
        	if (lastText.equals(_currPointAttrs) == false) {
        		_textLabel.setText(_currPointAttrs);
        	}
        }

        if (_currPoint != null) {
        	
    		WGS84Position pos = _currPoint.getAsWGS84Position();
    		
            double clon = pos.longitude;
            double clat = pos.latitude;
            
            // The map is recentred first and the marker is then placed at the same longitude and
            // latitude, so the marker stays in view.
            _mlv.moveMapToLonLat(clon, clat);
            moveMarkerToNewLocation((float)clon, (float)clat);
        }
    }
    
    private void prepareMarkerGroup(boolean hide) {
        MapView mapView = _mlv._mapView;
        
        // The group is created once and reused; later calls only change its visibility.
        if (_markerGroup == 0L) {
            _markerGroup = mapView.makeAndAddMarkerGroup();
        }
        if (hide) {
            mapView.setMarkerGroupVisibility(_markerGroup, false);
        } else {
            mapView.setMarkerGroupVisibility(_markerGroup, true);
        }
    }
    
    private void moveMarkerToNewLocation(float longitude, float latitude) {
        prepareMarkerGroup(false);
            
        MapView mapView = _mlv._mapView;
        
        // The first point creates the ball marker centred on the position; later points only move
        // it.
        if (_marker == 0L) {
        	String urlOrText = GetIconPaths.get_ball_icon_path();
        	float imageDensity = GetIconPaths.get_ball_density();
        	_marker = mapView.addMarkerAtLonLat(_markerGroup, true, longitude, latitude, 
        			urlOrText, true, MapView.CENTER, imageDensity);
        } else {
        	mapView.moveMarkerToLonLat(_markerGroup, _marker, longitude, latitude, true);
        }
    }

	public void addTrackStoreEntryToAnimate(TrackStore.TrackStoreEntry trackEntry) {
		// Created lazily with the first entry; if no entry was added, startAnimation adds only the
		// label and schedules no timer.
		if (_animator == null) {
			_animator = new TrackAnimator(this, null, null);
		}
		_animator.addTrackStoreEntry(trackEntry);
	}
	
	private void addTextLabel() {
		
		Activity activity = (Activity) _mlv.getContext();
		LayoutInflater inflater = activity.getLayoutInflater();
        _textLabel = (TextView) inflater.inflate(R.layout.speed_bearing_feedback, null);
        _textLabel.setText("--");
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		_mlv.addViewOnTop(_textLabel, layoutParams);
	}
	
	public void startAnimation() {
		addTextLabel();
		
        _currPoint = null;
        _currPointAttrs = "";
        
        if (_animator != null) {
        	
	        boolean startedOK = _animator.initAnimate(this, null, null);
	        
	        // If initialisation fails no timer is scheduled, and the label keeps its placeholder
	        // text.
	        if (startedOK) {
	        	_animationId = new Timer();
	        	
	        	// A delay of 0 starts the first run at once, and each later run follows every
	        	// ANIMATION_PERIOD ms on the timer's own thread.
	        	_animationId.scheduleAtFixedRate(_animator, 0, ANIMATION_PERIOD);
		}
        }
	}
    
	private void finishAnimation() {
		// The timer is cancelled first so no further ticks reach the animator after it is finished
		// and dropped; view cleanup is posted so it runs on the UI thread wherever this is called
		// from.
		if (_animationId != null) {
			_animationId.cancel();
			_animationId = null;
		}
		
        if (_animator != null) {
            _animator.finishAnimation();
            _animator = null;
        }

		_animator = null;
		
		// dispatch the deallocObject() to the UI thread
		Activity activity = (Activity) _mlv.getContext();
		activity.runOnUiThread(
				new Runnable() {
					public void run() {
						deallocObject();
					}
				}
				);
		
	}

	void clearAction() {
		finishAnimation();
	}
	
}
