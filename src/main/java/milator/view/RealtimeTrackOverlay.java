/*
 * Draws the live track as a map overlay and asks the map to redraw when the tracker reports
 * movement. It registers itself with TrackManager as the realtime renderer on resume and clears
 * that on pause, so TrackManager holds it only between those calls.
 */
package milator.view;

import milator.map.MapDrawContext;
import milator.map.MapProvider;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.RealtimeTrackRenderer;
import milator.tracker.TrackManager;

public class RealtimeTrackOverlay implements OverlayLayer, RealtimeTrackRenderer 
{
	private static int OVERLAY_TRAIL_COLOR = 0xff330000;
	
	private MyMapView _mapView;
	
	RealtimeTrackOverlay(MyMapView mapView)
	{
		_mapView = mapView;
	}
	
	@Override
	public void drawLayer(MapDrawContext mdc) 
	{
		// With no realtime track yet, nothing is drawn.
		EdgeUniqueTrack eut = TrackManager.getRealtimeEdgeUniqueTrack();
		if (eut != null)
		{
			MapProvider mapProvider = _mapView.getMapProvider();
			MapViewParams viewParams = _mapView.getMapViewParams();
			mapProvider.drawTrail(mdc, viewParams, eut, OVERLAY_TRAIL_COLOR, true);
		}
	}

	@Override
	public boolean handleTap(MapDrawContext mdc, int xclick, int yclick) {
		// Always false, so a tap is never treated as processed by this layer.
		return false;
	}

	public void clear() {	
	}

	public void movementOcurred() 
	{
		// postInvalidate queues a redraw and may be called off the UI thread.
		_mapView.postInvalidate();
	}
	
	public void OnActivityPause()
	{
		TrackManager.setRealtimeTrackRenderer(null);
	}
	
	public void OnActivityResume()
	{
		TrackManager.setRealtimeTrackRenderer(this);
	}
}
