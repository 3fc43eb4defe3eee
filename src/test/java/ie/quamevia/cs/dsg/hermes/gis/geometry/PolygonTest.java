package ie.quamevia.cs.dsg.hermes.gis.geometry;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A polygon is a closed ring: its last vertex joins back to the first. */
public class PolygonTest {

	@Test
	public void aPointOnTheClosingEdgeLiesOnTheRing() {
		Polygon triangle = new Polygon(new float[] {0, 0, 0, 2, 2, 2});
		// halfway along the edge from (2, 2) back to (0, 0)
		assertTrue(triangle.contains(1, 1));
	}
}
