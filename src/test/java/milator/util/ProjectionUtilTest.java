/*
 * Checks ProjectionUtil's inverse against the Mercator pixel coordinates that Polygon and
 * StationEntry compute for themselves, and checks its pixel size.
 */
package milator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import milator.marineweather.StationEntry;

import org.junit.Test;

/**
 * Map positions of search-result polygons (zoom 17) and tide stations (zoom 18) go to Mercator
 * pixels and come back to lon/lat the way the overlay managers place them on the map.
 */
public class ProjectionUtilTest {

	@Test
	public void searchPolygonRoundTripsAtZoom17() {
		Polygon polygon = new Polygon();
		// Two lon,lat pairs: point 0 at 0,0 and point 1 at the centroid's position.
		assertTrue(polygon.parseCommaDelimitedLonLats("0,0,-70.9412,42.3558"));
		polygon.setCentroid(-70.9412f, 42.3558f);
		// 2^17 tiles of 512 px: the world is 2^26 px wide and (0,0) sits in its middle
		assertEquals(1 << 25, polygon.getMercxArray().elementAt(0));
		assertEquals(1 << 25, polygon.getMercyArray().elementAt(0));
		// north of the equator is above the middle: y grows southward
		assertTrue(polygon.getCentroidY() < (1 << 25));
		// The centroid and point 1 share a longitude, so their pixel x values agree.
		assertEquals(polygon.getMercxArray().elementAt(1), polygon.getCentroidX());

		float[] lonlat = new float[2];
		// lonlat comes back as {lon, lat} and must be within 1e-4 degrees of the input.
		ProjectionUtil.toLonLatPosition(polygon.getCentroidX(), polygon.getCentroidY(),
				Polygon.ZOOM_TO_COMPUTE_MERCXY_FOR_POLY, lonlat);
		assertEquals(-70.9412f, lonlat[0], 1e-4);
		assertEquals(42.3558f, lonlat[1], 1e-4);
	}

	@Test
	public void tideStationRoundTripsAtZoom18() {
		StationEntry station = StationEntry.makeStationEntry("9414290", "San Francisco", -122.4659f, 37.8063f, 0);
		float[] lonlat = new float[2];
		ProjectionUtil.toLonLatPosition(station.getX(), station.getY(), StationEntry.ZOOM_TO_COMPUTE_MERCXY, lonlat);
		assertEquals(-122.4659f, lonlat[0], 1e-4);
		assertEquals(37.8063f, lonlat[1], 1e-4);
		// a pixel at zoom 18 is about 0.3 m wide at the equator (40075 km over 2^27 px), cos(latitude) of that further north
		assertEquals(0.2986 * Math.cos(Math.toRadians(37.8063)),
				ProjectionUtil.pixelSize(37.8063, -122.4659, StationEntry.ZOOM_TO_COMPUTE_MERCXY), 0.001);
	}
}
