/*
 * Drives the map screen through TrackDriver with simulated GPS fixes and checks what recording and
 * following leave behind: the drawn track, Current Stats, the map centre, and the fix counts read
 * back from TrackStore. Each test launches its own app, and fixes are counted per track name
 * across all segments of the first day entry, so a track's count is the sum of its segments.
 */
package milator.tracker;

import static milator.tracker.TrackDriver.T0;
import static milator.tracker.TrackDriver.point;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.mapbox.mapboxgl.geometry.LatLng;
import com.mapbox.mapboxgl.views.MapView;

import backend.BackendRule;
import milator.AppDriver;
import milator.storage.TrackStore;
import milator.util.FileUtil;

/** Record / Stop, Current Stats, Auto-follow and my-location on the map screen, fed GPS fixes. */
@RunWith(RobolectricTestRunner.class)
public class RecordTrackTest {
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void recordDrawsTheTrackShowsItsStatsAndStopStoresIt() throws Exception {
		TrackDriver app = TrackDriver.launch();
		// A finished track from an hour before T0 with 4 fixes, so the store must keep two tracks
		// apart.
		String earlier = app.record(47.7, 4, T0 - 3600000);
		app.tapRecord();
		for (int i = 0; i < 5; i++) {
			double[] p = point(47.6, i);
			app.feed(p[0], p[1], T0 + i * 10000);
		}
		app.await("realtime track on the map", () -> app.mapShowsTrack(47.6, 5));

		// 136 m / 1852 ≈ 0.07 nmi, and 3 m/s × 3600 / 1852 ≈ 5.83 knots.
		app.menu("Current Stats"); // 4 legs of 34 m in 40 s at 3 m/s
		app.awaitTexts("0.07 nmi", "0:40", "5.83 knots");
		app.menu("Home");
		// The name is read before Stop, while the track is still in progress, so it can be matched
		// in the store afterwards.
		String name = TrackManager.getTrackEntryInProgress().getName();
		app.tap("Stop Record");
		assertFalse(TrackManager.getRecordingOn());

		// both tracks are in the store with all their fixes
		Map<String, Integer> points = new HashMap<String, Integer>();
		TrackStore.DayEntry day = (TrackStore.DayEntry) TrackStore.getInstance().getDayEntries("").elementAt(0);
		for (Object entry : day.getTrackEntries()) {
			for (Object segment : ((TrackStore.TrackEntry) entry).getTrackSegmentEntries()) {
				// merge with Integer::sum adds up the fixes of every segment under one track name.
				points.merge(((TrackStore.TrackEntry) entry).getName(),
						Collections.list(((TrackStore.TrackStoreEntry) segment).loadTrack().getTrackPointsEnumeration()).size(), Integer::sum);
			}
		}
		// The earlier track keeps its 4 fixes and the new one all 5; Map.of rejects duplicate
		// keys, so the two names must differ.
		assertEquals(Map.of(earlier, 4, name, 5), points);
	}

	@Test
	public void autoFollowAndMyLocationCentreTheMapOnTheFix() throws Exception {
		TrackDriver app = TrackDriver.launch();
		MapView map = app.map();
		app.tap("AutoFollow");
		app.feed(46.0, -123.0, T0);
		app.feed(46.001, -123.0, T0 + 10000);
		assertEquals(46.001, map.getCenterCoordinate().getLatitude(), 1e-6);
		// Moving the centre by hand checks that the my-location button brings it back to the last
		// fix while following is on.
		map.setCenterCoordinate(new LatLng(10, 10)); // the user pans away
		app.myLocationButton().performClick();
		assertEquals(46.001, map.getCenterCoordinate().getLatitude(), 1e-6);
		app.tap("Stop Follow");
		assertFalse(TrackManager.getFollowLocationOn());

		map.setCenterCoordinate(new LatLng(10, 10));
		// With following off and the map moved away, the button shows LOCATING... and the centre
		// moves only once the next fix arrives.
		app.myLocationButton().performClick();
		AppDriver.idle();
		assertTrue(app.texts().contains("LOCATING..."));
		app.feed(45.5, -124.0, T0 + 20000);
		AppDriver.idle();
		assertEquals(45.5, map.getCenterCoordinate().getLatitude(), 1e-6);
		assertEquals(-124.0, map.getCenterCoordinate().getLongitude(), 1e-6);
	}

	@Test
	public void fixesWhileOnlyAutoFollowIsOnStayOutOfTheNextRecordedTrack() throws Exception {
		TrackDriver app = TrackDriver.launch();
		app.tap("AutoFollow");
		for (int i = 0; i < 3; i++) {
			double[] p = point(47.5, i);
			app.feed(p[0], p[1], T0 + i * 10000);
		}
		// Three fixes arrive before Record, so only the two fed after it may be stored.
		app.tapRecord();
		for (int i = 3; i < 5; i++) {
			double[] p = point(47.5, i);
			app.feed(p[0], p[1], T0 + i * 10000);
		}
		String name = TrackManager.getTrackEntryInProgress().getName();
		app.tap("Stop Record");
		app.tap("Stop Follow");
		assertEquals(2, storedPoints(name));
	}

	@Test
	public void fixesOfATrackWhoseFinalSaveFailedStayOutOfLaterTracks() throws Exception {
		TrackDriver app = TrackDriver.launch();
		app.tapRecord();
		for (int i = 0; i < 3; i++) {
			double[] p = point(47.4, i);
			app.feed(p[0], p[1], T0 + i * 10000);
		}
		// a file stands where Stop writes the track's folder
		String dir = TrackManager.getTrackEntryInProgress().getURL();
		FileUtil.deleteFolder(dir);
		FileUtil.writeStringToFile(dir, "");
		app.tap("Stop Record");
		FileUtil.deleteIOneFile(dir);

		app.record(47.3, 2, T0 + 100000);
		// Two more tracks follow; the last must hold just its own 2 fixes, none of the 3 from the
		// failed one.
		String name = app.record(47.2, 2, T0 + 200000);
		assertEquals(2, storedPoints(name));
	}

	/**
	 * Returns 0 when no track in the first day entry has this name.
	 */
	static int storedPoints(String name) throws Exception {
		int points = 0;
		TrackStore.DayEntry day = (TrackStore.DayEntry) TrackStore.getInstance().getDayEntries("").elementAt(0);
		for (Object entry : day.getTrackEntries()) {
			if (((TrackStore.TrackEntry) entry).getName().equals(name)) {
				for (Object segment : ((TrackStore.TrackEntry) entry).getTrackSegmentEntries()) {
					points += Collections.list(((TrackStore.TrackStoreEntry) segment).loadTrack().getTrackPointsEnumeration()).size();
				}
			}
		}
		return points;
	}
}
