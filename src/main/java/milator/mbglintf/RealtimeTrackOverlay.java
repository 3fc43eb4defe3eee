/*
 * Draws the live track on the map: one polyline for the track's edges, a second line from the last
 * edge end (or start node) to the current end node, and a marker group for the track's POIs. Each
 * handle is 0 until its map object is created, and the last edge and POI counts let updates skip
 * redrawing when nothing was added. TrackManager calls movementOcurred only while this overlay is
 * registered, which happens in OnActivityResume and is undone in OnActivityPause.
 */
package milator.mbglintf;

import com.mapbox.mapboxgl.views.MapView;
import com.mapbox.mapboxgl.views.MarkerTapListener;

import java.util.Vector;

import milator.map.CanvasPoint;
import milator.pois.PoiCollection;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.RealtimeTrackRenderer;
import milator.tracker.TrackManager;

class RealtimeTrackOverlay implements RealtimeTrackRenderer, MarkerTapListener {

	MapViewLayout _mapViewLayout;
	MapView _mapView;
	long _trackEdgesLine;
	long _lineToLastPoint;
	long _markerGroup;
	
	/**
	 * Counts from the previous update, compared with the current ones to decide whether to redraw.
	 */
	int _lastTrackEdgesLineSize;
	int _lastPoiSize;
	
	RealtimeTrackOverlay(MapViewLayout mapViewLayout) {
		_mapViewLayout = mapViewLayout;
		_mapView = _mapViewLayout._mapView;
		_trackEdgesLine = 0;
		_lineToLastPoint = 0;
		_lastTrackEdgesLineSize = 0;
		_markerGroup = 0;
		_lastPoiSize = 0;
		// The overlay is drawn once at construction, before any movement events arrive.
		updateOverlay();
	}
	
	void deallocObject() {
		if (0 != _trackEdgesLine) {
			_mapView.removePolyline(_trackEdgesLine);
			_trackEdgesLine = 0;
		}
		if (0 != _lineToLastPoint) {
			_mapView.removePolyline(_lineToLastPoint);
			_lineToLastPoint = 0;
		}
		if (0 != _markerGroup) {
			_mapView.removeMarkerGroup(_markerGroup);
			_markerGroup = 0;
		}
		// All map handles are reset to 0 and the map references are dropped.
		_mapViewLayout = null;
		_mapView = null;
	}
	
	void updateMarkers() {
		EdgeUniqueTrack eut = TrackManager.getRealtimeEdgeUniqueTrack();
		if (null != eut && eut.hasPois()) {
			PoiCollection coll = eut.getPois();
			int sz = coll.getSize();
			// The group is created and given a tap callback once; after that it is only refreshed
			// when the POI count changes, e.g. from 3 to 4.
			if (0 == _markerGroup) {
				_markerGroup = MGLOverlayUtil.PoiCollectionToMarkerGroup(_mapView, coll, _markerGroup);
				_mapView.markerGroupSetTapCallback(_markerGroup, this);
			} else {
				if (sz != _lastPoiSize) {
					MGLOverlayUtil.PoiCollectionToMarkerGroup(_mapView, coll, _markerGroup);
				}
			}
			_lastPoiSize = sz;
		} else {
			// With no POIs the count is reset, but an existing marker group is left on the map.
			_lastPoiSize = 0;
		}
	}
	
	void updatePolylines() {
		EdgeUniqueTrack eut = TrackManager.getRealtimeEdgeUniqueTrack();
		int numEdges = 0;
		if (null != eut) {
			numEdges = eut.getSize();
			if (numEdges > 0) {
				if (0 == _trackEdgesLine) {
					_trackEdgesLine = MGLOverlayUtil.EdgeUniqueTrackToPolyline(_mapView, eut, _trackEdgesLine);
				} else {
					// The edges polyline is only rebuilt when the edge count changes since the
					// last update.
					if (numEdges != _lastTrackEdgesLineSize) {
						MGLOverlayUtil.EdgeUniqueTrackToPolyline(_mapView, eut, _trackEdgesLine);
					}
				}
			}
			CanvasPoint ep = eut.getEndNode();
			if (null != ep) {
				int x1 = -1;
				int y1 = -1;
				int x2, y2;
				boolean startNodeAvailable = false;
				Vector vec = eut.getEdges();
				int sz;
				
				// The line to the last point starts at the end of the last edge, or at the start node
				if (null != vec && (sz=vec.size()) > 0) {
					EdgeUniqueTrack.Edge lastEdge = (EdgeUniqueTrack.Edge) vec.elementAt(sz-1);
					x1 = lastEdge.x2;
					y1 = lastEdge.y2;
					startNodeAvailable = true;
				} else {
					CanvasPoint sp = eut.getStartNode();
					if (null != sp) {
						x1 = sp.X;
						y1 = sp.Y;
						startNodeAvailable = true;
					}
				}
				if (startNodeAvailable) {
					x2 = ep.X;
					y2 = ep.Y;
					// The track's zoom is passed along with its canvas coordinates.
					int atzoom = eut.getZoom();
					if (0 == _lineToLastPoint) {
						// This line is updated on every call, with no count check, because the end
						// node can move without new edges.
						_lineToLastPoint = MGLOverlayUtil.PolylineJoiningPoints(_mapView, x1,  y1, x2, y2, atzoom, _lineToLastPoint);
					} else {
						MGLOverlayUtil.PolylineJoiningPoints(_mapView, x1,  y1, x2, y2, atzoom, _lineToLastPoint);
					}
				}
			}
		}
		// Stored even when there is no track, as 0, so a track that appears later is drawn on the
		// next update.
		_lastTrackEdgesLineSize = numEdges;
	}

	private void updateOverlay() {
		updatePolylines();
		updateMarkers();
	}
	
	@Override
	public void movementOcurred() {
		updateOverlay();
	}

	@Override
	public void onMarkerClick(long markerGroupId, long markerId, int indexOfMarker) {
	}

	public void OnActivityPause() {
		// Unregistering stops movement events from driving updates while the activity is paused.
		TrackManager.setRealtimeTrackRenderer(null);
	}
	
	public void OnActivityResume() {
		TrackManager.setRealtimeTrackRenderer(this);
	}
}
