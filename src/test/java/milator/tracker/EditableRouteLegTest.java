/*
 * Builds EditableRouteImpl routes from lon/lat points and checks the per-leg distances and
 * courses, moveLonLat nudges on the Mercator pixel grid, and how named route points follow their
 * nodes when plain nodes are inserted or deleted. Courses are taken on the Mercator map, so a leg
 * with equal changes in latitude and longitude degrees is not at 45 degrees.
 */
package milator.tracker;

import static org.junit.Assert.assertEquals;

import milator.util.FloatVector;

import org.junit.Test;

/**
 * The route editor's legs: each new point gives the distance and the compass course from the
 * point before, and nudging a point with the arrow buttons updates them.
 */
public class EditableRouteLegTest {

	@Test
	public void legsGetDistanceAndCourse() {
		EditableRouteImpl route = new EditableRouteImpl(true);
		route.addLonLat(-70.90f, 42.30f);
		route.addLonLat(-70.90f, 42.31f);   // north
		route.addLonLat(-70.92f, 42.31f);   // west
		route.addLonLat(-70.91f, 42.30f);   // south-east
		FloatVector dist = route.getEdgeDistances();
		FloatVector course = route.getEdgeDirections();
		// Four points give three legs.
		assertEquals(3, dist.size());
		// 0.01 degree of latitude
		assertEquals(1112, dist.elementAt(0), 1);
		// Due north is 0 degrees and due west is 270.
		assertEquals(0, course.elementAt(0), 0.1);
		assertEquals(270, course.elementAt(1), 0.1);
		// 0.01 degree both ways: on the Mercator map the leg is steeper than 45 degrees
		assertEquals(180 - Math.toDegrees(Math.atan(Math.cos(Math.toRadians(42.305)))), course.elementAt(2), 0.2);
	}

	@Test
	public void nudgingAPointEastTurnsTheLeg() {
		EditableRouteImpl route = new EditableRouteImpl(true);
		route.addLonLat(-70.90f, 42.30f);
		route.addLonLat(-70.90f, 42.31f);
		// 1 = up, 4 = right; at zoom 20 as many pixels east as north makes the leg 45 degrees
		int up = route.getMercyArray().elementAt(0) - route.getMercyArray().elementAt(1);
		// The nudge equals the Mercator y gap between the two points, so the second point ends as
		// far east as it is north of the first.
		route.moveLonLat(1, 4, up, 20);
		assertEquals(45, route.getEdgeDirections().elementAt(0), 0.1);
		// Mercator stretches longitude by 1/cos(latitude), so the east shift is 0.01 /
		// cos(42.305°) ≈ 0.0135 degree.
		assertEquals(-70.90f + 0.01f / Math.cos(Math.toRadians(42.305)), route.getLongitudeArray().elementAt(1), 1e-4);
		// An east nudge leaves the latitude untouched.
		assertEquals(42.31f, route.getLatitudeArray().elementAt(1), 1e-5);
	}

	@Test
	public void routePointsKeepTheirNodesWhenAPlainNodeBeforeThemIsInsertedOrDeleted() {
		EditableRouteImpl route = new EditableRouteImpl(true);
		// A name given with the point makes it a route point; the plain overload adds a node
		// without one.
		route.addLonLat(-70.90f, 42.30f, "A");
		route.addLonLat(-70.90f, 42.32f);
		route.addLonLat(-70.90f, 42.34f, "C");
		// Before this call the order is A, plain, C. After inserting at 1 it is A, new, plain, C.
		route.addLonLat(-70.90f, 42.31f, 1); // a plain node at 1: the other one to 2, C to 3
		assertEquals(null, route.getRoutePoint(2));
		assertEquals("C", route.getRoutePoint(3).getName());
		// Removes the earlier plain node, now at index 2, which brings C back to index 2.
		route.deleteRoutePoint(2); // the plain node at 2 goes: C back to 2
		assertEquals("A", route.getRoutePoint(0).getName());
		assertEquals("C", route.getRoutePoint(2).getName());
	}

	@Test
	public void nudgingARoutePointMovesItsMarkerToo() {
		EditableRouteImpl route = new EditableRouteImpl(true);
		route.addLonLat(-70.90f, 42.30f, "A");
		route.addLonLat(-70.90f, 42.31f, "B");
		// The route point's own coordinates must follow its node, or its marker would stay at the
		// old spot.
		route.moveLonLat(1, 4, 100, 20);
		assertEquals(route.getLongitudeArray().elementAt(1), route.getRoutePoint(1).getLongitude(), 1e-6);
		assertEquals(route.getLatitudeArray().elementAt(1), route.getRoutePoint(1).getLatitude(), 1e-6);
	}
}
