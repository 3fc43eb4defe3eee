/*
 * Lays out a 480 by 800 map view, sets centre, zoom and direction, and checks that
 * screen-to-Mercator conversion and its inverse agree, that the view centre maps to the Mercator
 * position of the map centre, and that a direction turns the map.
 */
package com.mapbox.mapboxgl.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mapbox.mapboxgl.geometry.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Screen and 512-px Mercator conversions follow the map's centre, zoom, direction and size. */
@RunWith(RobolectricTestRunner.class)
public class MapViewProjectionTest {

	private MapView _mapView = new MapView(RuntimeEnvironment.getApplication());

	private void showBarcelona(double direction) {
		// Layout gives the view its size, which the screen conversions depend on; the centre of
		// 480 by 800 is (240, 400).
		_mapView.layout(0, 0, 480, 800);
		_mapView.setCenterCoordinate(new LatLng(41.38, 2.17));
		_mapView.setZoomLevel(12.6);
		_mapView.setDirection(direction);
	}

	@Test
	public void screenPointToMercatorAndBackLandsWhereItStarted() {
		showBarcelona(30);
		DoubleCoordAndInt merc = _mapView.screenToMercator(100, 700);
		// Zoom 12.6 is reported as the whole zoom 12 for the Mercator coordinates.
		assertEquals(12, merc.z);
		// Rounding to ints moves the point by up to about a pixel, hence the tolerance of 1.
		FloatCoord back = _mapView.mercatorToScreen((int) Math.round(merc.x), (int) Math.round(merc.y), merc.z);
		assertEquals(100, back.x, 1);
		assertEquals(700, back.y, 1);

		DoubleCoordAndInt center = _mapView.screenToMercator(240, 400);
		// 2^12 tiles of 512 px, the world width at the reported zoom.
		double world = 512 * 4096;
		assertEquals((2.17 / 360 + 0.5) * world, center.x, 1e-6);
		// The expected values use the same unit-square formula as ProjectionUtil, scaled by that
		// width.
		assertEquals((0.5 - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(41.38) / 2)) / (2 * Math.PI)) * world, center.y, 1e-6);
	}

	@Test
	public void courseUpDirectionPutsTheHeadingAtTheTop() {
		// the app turns the map by the negated heading: heading east gives direction -90
		showBarcelona(-90);
		DoubleCoordAndInt center = _mapView.screenToMercator(240, 400);
		// A point 100 Mercator px east of the centre; with direction -90 it should appear on the
		// centre's column, above it.
		FloatCoord east = _mapView.mercatorToScreen((int) center.x + 100, (int) center.y, center.z);
		assertEquals(240, east.x, 1);
		assertTrue(east.y < 400 - 100);
	}
}
