/*
 * Checks Point.distanceLatLong against a known harbour-to-harbour distance within 12 m, and
 * against the cosine rule that makes a degree of longitude at 60 degrees north half of a degree
 * along a great circle.
 */
package ie.quamevia.cs.dsg.hermes.gis.geometry;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The distance in metres that tracks and route assistance measure with. */
public class PointTest {

	@Test
	public void distanceLatLongBetweenKnownPositions() {
		// Dun Laoghaire harbour to Howth harbour: 11405 m along the great circle.
		assertEquals(11405, Point.distanceLatLong(53.2946f, -6.1336f, 53.3890f, -6.0664f), 12);
		// A degree of longitude at 60 degrees north is half a degree of latitude.
		assertEquals(111195.18 / 2, Point.distanceLatLong(60f, 0f, 60f, 1f), 1);
	}
}
