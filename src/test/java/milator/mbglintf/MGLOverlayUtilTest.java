/*
 * Feeds two joined segments to a bare MapView through MGLOverlayUtil.PolylineJoiningPoints,
 * passing the first call's id back to append the second. It then reads the anchor the map stored
 * for that line. Once the throttled render has run, it reads the features of the map's first
 * GeoJSON source and checks each segment's endpoints in degrees.
 */
package milator.mbglintf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mapbox.mapboxgl.views.MapView;
import com.mapbox.mapboxgl.views.PolylineAnchorInfo;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.LineString;
import com.mapbox.services.commons.models.Position;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import milator.map.CanvasPoint;
import milator.util.ProjectionUtil;

/** Lines go to the map as Mercator offsets from an anchor, which the map keeps for the next append. */
@RunWith(RobolectricTestRunner.class)
public class MGLOverlayUtilTest {

	/**
	 * A map without an activity, built on the Robolectric application; JUnit creates a new one for
	 * each test.
	 */
	private MapView _mapView = new MapView(RuntimeEnvironment.getApplication());

	private List<Feature> lines() {
		// The line features are taken from the map's first source, cast to a GeoJsonSource.
		return ((GeoJsonSource) _mapView.getMapboxMap().getSources().get(0)).querySourceFeatures();
	}

	private static void assertLine(Feature line, double lon1, double lat1, double lon2, double lat2) {
		List<Position> vertices = ((LineString) line.getGeometry()).getCoordinates();
		assertEquals(2, vertices.size());
		// A tolerance of 2e-4 degrees allows for the round trip from degrees to zoom-13 Mercator
		// coordinates and back.
		assertEquals(lon1, vertices.get(0).getLongitude(), 2e-4);
		assertEquals(lat1, vertices.get(0).getLatitude(), 2e-4);
		assertEquals(lon2, vertices.get(1).getLongitude(), 2e-4);
		assertEquals(lat2, vertices.get(1).getLatitude(), 2e-4);
	}

	@Test
	public void appendedLineIsPlacedFromTheAnchorReadBackFromTheMap() throws Exception {
		// All three points are projected at zoom 13, the same zoom that is passed to
		// PolylineJoiningPoints below.
		CanvasPoint a = ProjectionUtil.toCanvasPoint(53.35, -6.26, 13);
		CanvasPoint b = ProjectionUtil.toCanvasPoint(53.0, -6.0, 13);
		CanvasPoint c = ProjectionUtil.toCanvasPoint(52.26, -6.34, 13);

		// A last argument of 0 starts a new line. Passing the returned id appends to that line,
		// and the call returns the same id.
		long line = MGLOverlayUtil.PolylineJoiningPoints(_mapView, a.X, a.Y, b.X, b.Y, 13, 0);
		assertEquals(line, MGLOverlayUtil.PolylineJoiningPoints(_mapView, b.X, b.Y, c.X, c.Y, 13, line));

		PolylineAnchorInfo anchor = _mapView.polylineGetAnchorInfo(line);
		assertTrue(anchor.anchorSet);
		// The anchor is exactly the first point, a, in Mercator terms, with a delta of 0.
		assertEquals(a.X, anchor.anchorxMerc, 0);
		assertEquals(a.Y, anchor.anchoryMerc, 0);
		assertEquals(13, anchor.zoomForMerc);

		// the Throttler runs the second render 300 ms later, posted to the main looper
		long end = System.currentTimeMillis() + 3000;
		// Polls up to three seconds of real time, idling the main looper each round so the delayed
		// render can run.
		while (lines().size() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, lines().size());
		assertLine(lines().get(0), -6.26, 53.35, -6.0, 53.0);
		assertLine(lines().get(1), -6.0, 53.0, -6.34, 52.26);
	}
}
