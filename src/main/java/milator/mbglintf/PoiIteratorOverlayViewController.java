/*
 * Shows a POI collection on the map as one tappable marker group, and lets the user step through
 * the POIs with a previous/next controller, showing a name bubble at each one. addUIElementsToMap
 * builds the markers and shows the controls, and removeUIElementsFromMap tears both down. Marker
 * taps, button steps and setSelectedPoi all end in showBubbleForPoi, which creates the shared
 * bubble controller on first use. The iterator is taken from _poiDrawInfo for _mode, so its
 * position is the state shared by next, previous and the enabled state of the buttons.
 */
package milator.mbglintf;

import android.view.View;

import com.mapbox.mapboxgl.views.MapView;
import com.mapbox.mapboxgl.views.MarkerTapListener;

import milator.map.PoiDrawInfo;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.view.BidirIterController;

class PoiIteratorOverlayViewController implements MarkerTapListener {

	private MapViewLayout _mlv;
	/**
	 * Handle of the marker group on the map view; 0 means no group exists, and every removal path
	 * checks this before calling into the map.
	 */
	private long _markerGroup;
	int _mode;
	private PoiDrawInfo _poiDrawInfo;
	private BidirIterController _poiIterController;
	private BubbleViewController _bubbleViewController;
	
	PoiIteratorOverlayViewController(MapViewLayout mlv, 
			PoiCollection coll, BidirIterController poiIterController) {
		_mlv = mlv;
		_markerGroup = 0;
		_mode = 0;
		_poiIterController = poiIterController;
		_poiIterController.setNextIterClickListener(_nextPoiButtonClicked);
		_poiIterController.setPrevIterClickListener(_prevPoiButtonClicked);
		_poiDrawInfo = new PoiDrawInfo();
		_poiDrawInfo.init(coll, -1, (short)_mode);
		_markerGroup = 0;
		_bubbleViewController = null;
	}
	
	private void deallocObject() {
		// Only a created group is removed, and the handle goes back to 0 so a second call does
		// nothing.
		if (0 != _markerGroup) {
			MapView mapView = _mlv._mapView;
			mapView.removeMarkerGroup(_markerGroup);
			_markerGroup = 0;
		}
		// The bubble is torn down together with the markers so no bubble stays on the map for a
		// POI whose marker is gone.
		removeBubbleViewController();
	}
	
	private void addMarkersForPOIs() {
		PoiDrawInfo.PoiIterator iter = getPoiDrawInfo().getPoiIterator(_mode);
		PoiCollection coll = iter.getUnderlyingCollection();
		if (null != coll) {
			MapView mapView = _mlv._mapView;
			// The current handle is passed in and the returned handle replaces it, so the first
			// call starts from 0.
			_markerGroup = MGLOverlayUtil.PoiCollectionToMarkerGroup(mapView, coll, _markerGroup);
			// Taps on this group are routed to onMarkerClick.
			mapView.markerGroupSetTapCallback(_markerGroup, this);
		}
	}

	@Override
	public void onMarkerClick(long markerGroup, long marker, int indexOfMarker) {
		PoiDrawInfo.PoiIterator iter = getPoiDrawInfo().getPoiIterator(_mode);
		PoiCollection coll = iter.getUnderlyingCollection();
		if (null != coll) {
			int sz = coll.getSize();
			// Out-of-range indexes are ignored; a valid tap shows the bubble but leaves the map
			// where it is.
			if (indexOfMarker >= 0 && indexOfMarker < sz) {
				Poi poi = coll.elementAt(indexOfMarker);
				showBubbleForPoi(poi, false); 
			}
		}
	}

	private void setUpBubbleViewController() {
		// The bubble controller is created lazily once and reused until removeBubbleViewController
		// clears it.
		if (_bubbleViewController == null) {
			_bubbleViewController = new BubbleViewController(_mlv.getContext(), _mlv);
			_mlv.addOverlayViewController(_bubbleViewController, null);
		}
	}

	private void removeBubbleViewController() {
		if (null != _bubbleViewController) {
			_mlv.removeOverlayViewController(_bubbleViewController);
			// It is detached from the layout before being deallocated, and the reference is nulled
			// so the next bubble builds a fresh controller.
			_bubbleViewController.deallocObject();
			_bubbleViewController = null;
		}
	}

    private BidirIterController.OnClickListener _nextPoiButtonClicked = new BidirIterController.OnClickListener() {
		@Override
		public void OnClick(View v) {
			// Stepping changes the iterator position, so the enabled state of both buttons is
			// recomputed afterwards.
			PoiIteratorOverlayViewController.this.nextPoi(_mode);
			showRelevantIterControls();
		}
    };
    
    private BidirIterController.OnClickListener _prevPoiButtonClicked = new BidirIterController.OnClickListener() {
		@Override
		public void OnClick(View v) {
			PoiIteratorOverlayViewController.this.previousPoi(_mode);
			showRelevantIterControls();
		}
    };
    
    private PoiDrawInfo getPoiDrawInfo() {
    	return _poiDrawInfo;
    }

	private void showBubbleForPoi(Poi poi, boolean moveMapTo) {
		float lat = poi.getLatitude();
		float lon = poi.getLongitude();
		// moveMapToLonLat takes longitude first, the reverse of the lat/lon reads above.
		if (moveMapTo) _mlv.moveMapToLonLat(lon, lat);
		setUpBubbleViewController();
		String name = poi.getName();
		_bubbleViewController.setText(name);
		_bubbleViewController.showNewBubbleAt(lon, lat);
	}
	
    private Poi nextPoi(int mode) {
    	Poi poi = null;
    	PoiDrawInfo.PoiIterator iter = getPoiDrawInfo().getPoiIterator(mode);
		// A result of -1 means there is no POI in that direction; then nothing is shown and null
		// is returned.
		int pi=iter.getNextPoi();
		if (pi != -1) {
			PoiCollection coll = iter.getUnderlyingCollection();
			poi = coll.elementAt(pi);
			showBubbleForPoi(poi, true);
		}
		return poi;
    }
    
    private Poi previousPoi(int mode) {
    	Poi poi = null;
    	PoiDrawInfo.PoiIterator iter = getPoiDrawInfo().getPoiIterator(mode);
		int pi=iter.getPreviousPoi();
		if (pi != -1) {
			PoiCollection coll = iter.getUnderlyingCollection();
			poi = coll.elementAt(pi);
			showBubbleForPoi(poi, true);
		}
		return poi;
    }
    
    private boolean hasPreviousPoi(int mode) {
    	boolean hasPrevPoi = false;
    	// Without draw info there is nothing to step to, so false is returned.
    	if (null != _poiDrawInfo)  {
    		PoiDrawInfo.PoiIterator iter = _poiDrawInfo.getPoiIterator(mode);
    		hasPrevPoi = iter.hasPreviousPoi();
    	}
    	return hasPrevPoi;
    }
    
    private boolean hasNextPoi(int mode) {
    	boolean hasNextPoi = false;
    	if (null != _poiDrawInfo) {
    		PoiDrawInfo.PoiIterator iter = _poiDrawInfo.getPoiIterator(mode);
    		hasNextPoi = iter.hasNextPoi();
    	}
    	return hasNextPoi;
    }

    private void showRelevantIterControls() {
    	// Each button is enabled only when its direction has a POI left, e.g. at the first POI
    	// only next stays enabled.
    	boolean hasPrevPoi = hasPreviousPoi(_mode);
    	if (!hasPrevPoi) 
    		_poiIterController.setPrevIterEnabled(false);
    	else
    		_poiIterController.setPrevIterEnabled(true);
    	
    	boolean hasNextPoi = hasNextPoi(_mode);
    	if (!hasNextPoi) 
    		_poiIterController.setNextIterEnabled(false);
    	else 
    		_poiIterController.setNextIterEnabled(true);
    }

	private void showPoiIterControls() {
		_poiIterController.setVisibility(View.VISIBLE);
		showRelevantIterControls();
	}
	
	private void hidePoiIterControls() {
		_poiIterController.setVisibility(View.GONE);
	}
	
	void addUIElementsToMap() {
		// Markers are added before the controls are shown, so the buttons are enabled against the
		// current iterator.
		addMarkersForPOIs();
		showPoiIterControls();
	}
	
	void removeUIElementsFromMap() {
		deallocObject();
		hidePoiIterControls();
	}

	void setSelectedPoi(Poi theSelectedPoi, int indexInPoiCollection) {
		showBubbleForPoi(theSelectedPoi, true);
		// The iterator is reset to the selected index so later next/previous steps continue from
		// this POI.
		PoiDrawInfo.PoiIterator iter = getPoiDrawInfo().getPoiIterator();
		iter.reset(indexInPoiCollection);
	}

	void removePoiFromMap(int iOfSelectedPoi) {
		PoiDrawInfo.PoiIterator iter = getPoiDrawInfo().getPoiIterator();
		PoiCollection coll = iter.getUnderlyingCollection();
		if (null != coll) {
			int sz = coll.getSize();
			// The marker is looked up by the POI's collection index, so the index must lie in 0 to
			// size - 1 and a marker group must exist.
			if (iOfSelectedPoi >= 0 && iOfSelectedPoi < sz) {
				if (0 != _markerGroup) {
					MapView mapView = _mlv._mapView;
					long marker = mapView.markerAtIndex(_markerGroup, iOfSelectedPoi);
					// A marker value of 0 means no marker was found at that index, and nothing is
					// removed.
					if (0 != marker) {
						mapView.removeMarker(_markerGroup, marker, true);
					}
				}
			}
		}
	}
}
