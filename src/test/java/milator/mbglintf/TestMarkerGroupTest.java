package milator.mbglintf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/** The map's debug harness sends a polyline as Mercator offsets from an anchor; the map keeps both. */
@RunWith(RobolectricTestRunner.class)
public class TestMarkerGroupTest {

	private static void assertEdge(Feature edge, double lon1, double lat1, double lon2, double lat2) {
		List<Position> vertices = ((LineString) edge.getGeometry()).getCoordinates();
		assertEquals(2, vertices.size());
		assertEquals(lon1, vertices.get(0).getLongitude(), 2e-4);
		assertEquals(lat1, vertices.get(0).getLatitude(), 2e-4);
		assertEquals(lon2, vertices.get(1).getLongitude(), 2e-4);
		assertEquals(lat2, vertices.get(1).getLatitude(), 2e-4);
	}

	@Test
	public void polylineFromAnchorAndOffsetsReadsBackItsAnchorAndVertices() {
		MapView mapView = new MapView(RuntimeEnvironment.getApplication());
		new TestMarkerGroup(mapView).myrun();

		PolylineAnchorInfo anchor = mapView.polylineGetAnchorInfo(1);
		TestMarkerGroup.CanvasPoint first = TestMarkerGroup.toCanvasPoint(37.302486f, -122.365875f, 13);
		assertTrue(anchor.anchorSet);
		assertEquals(first.X, anchor.anchorxMerc, 0);
		assertEquals(first.Y, anchor.anchoryMerc, 0);
		assertEquals(13, anchor.zoomForMerc);

		List<Feature> edges = ((GeoJsonSource) mapView.getMapboxMap().getSources().get(0)).querySourceFeatures();
		assertEquals(2, edges.size());
		assertEdge(edges.get(0), -122.365875, 37.302486, -121.376175, 37.618416);
		assertEdge(edges.get(1), -121.376175, 37.618416, -101.0083, 34.957996);
	}
}
