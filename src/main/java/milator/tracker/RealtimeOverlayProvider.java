/*
 * Feeds Location fixes into a RealtimeEdgeUniqueTrack and tells the optional renderer whenever the
 * track accepts a point, exposing the track so it can be drawn.
 */
package milator.tracker;

import android.location.Location;

public class RealtimeOverlayProvider {
	RealtimeEdgeUniqueTrack _reut;
	RealtimeTrackRenderer _receiver = null;

	public RealtimeOverlayProvider() { 
		_reut = new RealtimeEdgeUniqueTrack();
	}
	
	public void setRealtimeTrackRenderer(RealtimeTrackRenderer renderer) {
		_receiver = renderer;
	}

	public void addPoint(Location location) {
		if (_reut == null) { 
			return ;
		}
		
		float latitude = (float)location.getLatitude();
		float longitude = (float)location.getLongitude();
		
		// True also covers fixes that only moved the end node, so the renderer is notified without
		// a new edge.
		boolean ret = _reut.addPoint(latitude, longitude);
		if (ret) {
			if (_receiver != null) {
				_receiver.movementOcurred();
			}
		}
	}
	public EdgeUniqueTrack getRealtimeEdgeUniqueTrack() {
		return _reut;
	}
}
