/*
 * Drives markers through MapView and reads back what MarkerGroup draws: the map's first GeoJSON
 * source holds one point feature per marker. One test adds and moves a marker by zoom-13 Mercator
 * coordinates and waits for the delayed redraw; the others dispatch down and up touches and check
 * whether the group's tap listener or the map's single-tap listener gets them, also after a marker
 * was removed without a render.
 */
package com.mapbox.mapboxsdk.maps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.mapbox.mapboxgl.geometry.LatLng;
import com.mapbox.mapboxgl.views.MapView;
import com.mapbox.mapboxgl.views.MarkerTapListener;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.Point;
import com.mapbox.services.commons.models.Position;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Markers handed to the app's map view: drawn through MarkerGroup's GeoJSON source, hit by taps. */
@RunWith(RobolectricTestRunner.class)
public class MarkerGroupTest {

	private MapView _mapView = new MapView(RuntimeEnvironment.getApplication());

	private Position markerPosition() {
		// Expects the marker source to be the map's first source and to hold exactly one feature;
		// returns that feature's position.
		List<Feature> features = ((GeoJsonSource) _mapView.getMapboxMap().getSources().get(0)).querySourceFeatures();
		assertEquals(1, features.size());
		return ((Point) features.get(0).getGeometry()).getCoordinates();
	}

	@Test
	public void markerMovedThroughMapViewIsInItsSourceAtTheNewLonLat() throws Exception {
		double[] merc = new double[2];
		// Mercator coordinates at zoom 13, the same zoom then passed to addMarker.
		MarkerGroup.getMercatorCoordinatesAtZoom(53.35, -6.26, 13, merc);
		long group = _mapView.makeAndAddMarkerGroup();
		long marker = _mapView.addMarker(group, true, merc[0], merc[1], 13, "icons/boat.png", true, MapView.BOTTOM_CENTER, 1f);
		// The first position is readable at once, without running the looper.
		assertEquals(53.35, markerPosition().getLatitude(), 1e-9);

		MarkerGroup.getMercatorCoordinatesAtZoom(51.9, -8.47, 13, merc);
		_mapView.moveMarker(group, marker, merc[0], merc[1], 13, true);
		// the Throttler runs this second render 300 ms later, posted to the main looper
		long end = System.currentTimeMillis() + 3000;
		// Loops until the latitude falls below 53 (old value 53.35, new 51.9) or 3 s pass, running
		// main-looper tasks each turn.
		while (markerPosition().getLatitude() > 53 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(-8.47, markerPosition().getLongitude(), 1e-9);
		assertEquals(51.9, markerPosition().getLatitude(), 1e-9);
	}

	private void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down and up at one point 50 ms apart form a single tap.
		_mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		_mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void tapOnMarkerGoesToItsGroupListenerAndElsewhereToTheMap() {
		_mapView.layout(0, 0, 400, 400);
		_mapView.setZoomLevel(12);
		_mapView.setCenterCoordinate(new LatLng(53.35, -6.26));
		long group = _mapView.makeAndAddMarkerGroup();
		long marker = _mapView.addMarkerAtLonLat(group, true, -6.26, 53.35, "icons/boat.png", true, MapView.BOTTOM_CENTER, 1f);
		final long[] tapped = {0, 0};
		_mapView.markerGroupSetTapCallback(group, new MarkerTapListener() {
			public void onMarkerClick(long g, long m, int index) {
				tapped[0] = m;
			}
		});
		// Counts map taps in tapped[1]; the expression is always true after the increment.
		_mapView.setMapViewSingleTapListener((x, y) -> ++tapped[1] > 0);

		// The marker is at the view centre (200, 200) with a bottom-centre anchor, so its icon
		// reaches above that point and (205, 195) falls on it.
		tap(205, 195);
		assertEquals(marker, tapped[0]);
		// A tap on a marker does not also reach the map listener.
		assertEquals(0, tapped[1]);

		// The far corner, away from the marker, goes to the map listener.
		tap(20, 20);
		assertEquals(1, tapped[1]);
	}

	@Test
	public void tapAfterAnEarlierMarkerWasRemovedReportsTheTappedMarker() {
		_mapView.layout(0, 0, 400, 400);
		_mapView.setZoomLevel(12);
		_mapView.setCenterCoordinate(new LatLng(53.35, -6.26));
		long group = _mapView.makeAndAddMarkerGroup();
		long first = _mapView.addMarkerAtLonLat(group, true, -6.20, 53.35, "icons/boat.png", false, MapView.BOTTOM_CENTER, 1f);
		long second = _mapView.addMarkerAtLonLat(group, true, -6.26, 53.35, "icons/boat.png", true, MapView.BOTTOM_CENTER, 1f);
		final long[] tapped = {0, -1};
		_mapView.markerGroupSetTapCallback(group, new MarkerTapListener() {
			public void onMarkerClick(long g, long m, int index) {
				tapped[0] = m;
				tapped[1] = index;
			}
		});
		// removed without a render, so the drawn features still number the markers as before
		_mapView.removeMarker(group, first, false);

		tap(205, 195);
		assertEquals(second, tapped[0]);
		// Index 0 is the second marker's place in the group after the removal, although among the
		// drawn features it is still the second.
		assertEquals(0, tapped[1]);
	}
}
