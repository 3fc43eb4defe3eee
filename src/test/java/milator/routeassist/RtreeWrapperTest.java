/*
 * Builds an RtreeWrapper over a two-leg route and checks findNearestEdge. It fills an
 * RtreeLookupResults with the number of legs in range and, for result i, the edge id, the distance
 * in metres and the snap point (lon at coordinates[2i], lat at coordinates[2i+1]). Results come
 * nearest first. The device context is prepared first because the search half-width is read from
 * the preferences.
 */
package milator.routeassist;

import static org.junit.Assert.assertEquals;

import milator.storage.DeviceContext;
import milator.util.FloatVector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Route assistance's lookup of the route legs near the boat, nearest first, with the snap point. */
@RunWith(RobolectricTestRunner.class)
public class RtreeWrapperTest {

	@Test
	public void findNearestEdgeSortsLegsByDistanceAndSnapsOntoThem() {
		// As at start-up: the preferences (search half-width 50 m) live in the app's directory.
		DeviceContext.prepareDeviceContextNoUI(RuntimeEnvironment.getApplication());
		// A leg east along 53.3000 N, then a leg north along 6.1490 W.
		FloatVector lons = new FloatVector();
		FloatVector lats = new FloatVector();
		// The points are stored as lat, lon pairs. The loop splits them into two vectors, which
		// are passed lons first.
		float[] route = {53.3000f, -6.1500f, 53.3000f, -6.1490f, 53.3010f, -6.1490f};
		for (int i = 0; i < route.length; i += 2) {
			lats.addElement(route[i]);
			lons.addElement(route[i + 1]);
		}
		RtreeWrapper wrapper = new RtreeWrapper(lons, lats);
		RtreeLookupResults results = new RtreeLookupResults();

		// 22 m north of the first leg, 33 m west of the second.
		wrapper.findNearestEdge(-6.1495f, 53.3002f, results);
		// Leg 0 is 0.0002 degree of latitude away, about 22.2 m. Leg 1 is 0.0005 degree of
		// longitude away, about 33.2 m at cos(53.3°) ≈ 0.598. So leg 0 comes first.
		assertEquals(2, results.numresults);
		assertEquals(0, results.edgeids[0]);
		assertEquals(22.2, results.distances[0], 0.5);
		assertEquals(-6.1495f, results.coordinates[0], 1e-5f);
		assertEquals(53.3000f, results.coordinates[1], 1e-5f);
		assertEquals(1, results.edgeids[1]);
		assertEquals(33.2, results.distances[1], 0.5);
		assertEquals(-6.1490f, results.coordinates[2], 1e-5f);
		assertEquals(53.3002f, results.coordinates[3], 1e-5f);

		// More than the 50 m search half-width from both legs.
		wrapper.findNearestEdge(-6.1510f, 53.3010f, results);
		// The nearest points are the first leg's start, over 111 m away, and the second leg, 0.002
		// degree of longitude or about 133 m away. The reused results object reports 0 entries.
		assertEquals(0, results.numresults);
	}
}
