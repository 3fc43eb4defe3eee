/*
 * Shows one EdgeUniqueTrack on the map as a polyline and, when the track has POIs, a marker group.
 * Tapping a marker opens a bubble with that POI's name at its position. The native handles are
 * kept as longs, with 0 meaning nothing on the map. Adding a track first removes the previous
 * handles, and deallocObject releases the polyline, the markers and the bubble controller.
 */
package milator.mbglintf;

import com.mapbox.mapboxgl.views.MapView;
import com.mapbox.mapboxgl.views.MarkerTapListener;

import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.tracker.EdgeUniqueTrack;

class EdgeUniqueTrackOverlayManager implements MarkerTapListener
{
	private MapViewLayout _mlv;
	/**
	 * Handles returned by MGLOverlayUtil; they are reset to 0 once removed from the MapView.
	 */
	private long _polyLine=0, _markerGroup=0;
	private EdgeUniqueTrack _eut=null;
	private BubbleViewController _bubbleController;
	
	EdgeUniqueTrackOverlayManager(MapViewLayout mlv) {
		_mlv = mlv;
		_polyLine = 0;
		_markerGroup = 0;
		_eut = null;
		_bubbleController = null;
	}
	
	void deallocObject() {
		removeExistingPolyline();
		removeExistingMarkerGroup();
		
		_eut = null;
		
		// and the bubble view 
		_mlv.removeOverlayViewController(_bubbleController);
		if( _bubbleController != null ) {
			_bubbleController.deallocObject();
			_bubbleController = null;
		}
	}
	
	private void removeExistingPolyline()
	{
		if( _polyLine != 0 ) {
			MapView mapView = _mlv._mapView;
			mapView.removePolyline(_polyLine);
			_polyLine = 0;
		}
	}
	
	private void removeExistingMarkerGroup()
	{
		if( _markerGroup != 0 ) {
			MapView mapView = _mlv._mapView;
			mapView.removeMarkerGroup(_markerGroup);
			_markerGroup = 0;
		}
	}
	
	void addEdgeUniqueTrack(EdgeUniqueTrack eut)
	{
		_eut = eut;
		// Because the old handles are removed first, 0 is what gets passed into MGLOverlayUtil
		// below.
		removeExistingPolyline();
		removeExistingMarkerGroup();
		
		MapView mapView = _mlv._mapView;
		_polyLine = MGLOverlayUtil.EdgeUniqueTrackToPolyline(mapView, eut, _polyLine);
		if( eut.hasPois() ) {
			PoiCollection pc = eut.getPois();
			_markerGroup = MGLOverlayUtil.PoiCollectionToMarkerGroup(mapView, pc, _markerGroup);
			// Taps on this group call onMarkerClick with the tapped marker's index in the POI
			// collection.
			mapView.markerGroupSetTapCallback(_markerGroup, this);
		}
	}

	public void onMarkerClick( 
            long pMarkerGroup, long pMarker, int index) {
		if( _eut != null && _eut.hasPois() ) {
			PoiCollection pc = _eut.getPois();
			int sz = pc.getSize();
			// Indexes outside the collection are ignored.
			if( index >= 0 && index < sz ) {
				Poi p = pc.elementAt(index);
				String name = p.getName();
				float longitude = p.getLongitude();
				float latitude = p.getLatitude();
				
				// The bubble controller is created and registered lazily on the first tap and
				// reused after that.
				if( _bubbleController == null ) {
					_bubbleController = new BubbleViewController(_mlv.getContext(), _mlv);
					_mlv.addOverlayViewController(_bubbleController, null);
				}
				
				_bubbleController.setText(name);
				_bubbleController.showNewBubbleAt(longitude, latitude);
			}
		}
	}
	
	EdgeUniqueTrack getEdgeUniqueTrack() { return _eut; }
}
