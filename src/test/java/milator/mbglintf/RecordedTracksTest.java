/*
 * Drives Route Manager > Recorded Tracks through TrackDriver, against a BackendRule backend. The
 * @Before records two tracks and opens the day list. Each test then opens the day, ticks track
 * rows by name and presses a button or menu item. Results are read back through rows(), texts()
 * and dialog(), and await() polls until a condition holds, so steps that finish later are waited
 * for before anything is asserted.
 */
package milator.mbglintf;

import static milator.tracker.TrackDriver.T0;
import static milator.tracker.TrackDriver.near;
import static milator.tracker.TrackDriver.point;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.mapbox.mapboxgl.views.MapView;

import backend.BackendRule;
import milator.AppDriver;
import milator.storage.TrackStorePreferences;
import milator.tracker.TrackDriver;

/** Route Manager > Recorded Tracks with two recorded tracks: the lists, View, Play, Stats, Delete, Reverse, Edit. */
@RunWith(RobolectricTestRunner.class)
public class RecordedTracksTest {
	@Rule
	public BackendRule backend = new BackendRule();

	private TrackDriver app;
	/**
	 * Names returned by record for the two tracks. The tests find and tick rows by these strings,
	 * so the two must differ.
	 */
	private String first, second;

	@Before
	public void twoTracksThenTheDayList() throws Exception {
		app = TrackDriver.launch();
		first = app.record(47.6, 5, T0);
		// Starts 3600000 after the first track, at another latitude and with four fixes instead of
		// five. The two tracks share one day row but keep distinct names and map lines.
		second = app.record(47.7, 4, T0 + 3600000);
		app.tap("Route Manager");
		app.row("Recorded Tracks");
	}

	// the day list: one row, the day of the recordings
	private String day() {
		// Valid only while the day list is showing. On an empty list, get(0) throws.
		return app.rows().get(0).get(0);
	}

	private void openTheDay() throws Exception {
		app.row(day());
	}

	@Test
	public void listsShowTheTracksAndViewDrawsThemOnTheMap() throws Exception {
		assertEquals(1, app.rows().size());
		// The pattern "d, yyyy" gives the current day of month, a comma and the four-digit year,
		// so the single day row must be for today.
		assertTrue(day(), day().endsWith(" " + new SimpleDateFormat("d, yyyy").format(new Date())));
		openTheDay();
		assertTrue(app.texts().containsAll(List.of("Play", "View", "Stats")));
		assertTrue(app.rows().toString(), app.rows().containsAll(List.of(List.of(first), List.of(second))));
		assertFalse(first.equals(second));
		app.row(first);
		app.row(second);
		app.tap("View");
		app.await("both tracks on the map", () -> app.mapShowsTrack(47.6, 5) && app.mapShowsTrack(47.7, 4));
		assertTrue(app.texts().contains("Record")); // the map screen
	}

	@Test
	public void playMovesTheMapAlongTheTrackInOrder() throws Exception {
		app.menu("Home");
		String longer = app.record(47.8, 50, T0 + 7200000); // 50 fixes: a second of animation
		app.tap("Route Manager");
		app.row("Recorded Tracks");
		openTheDay();
		app.row(longer);
		AppDriver.tap(app.activity, "Play");
		MapView map = app.map();
		List<Integer> visited = new ArrayList<Integer>();
		boolean speedShown = false;
		long end = System.currentTimeMillis() + 5000;
		// Polls for at most 5 s, until the latest visited index is the last fix, 49. Each pass
		// lets the app run through AppDriver.idle and notes whether the speed label has appeared.
		while ((visited.isEmpty() || visited.get(visited.size() - 1) != 49) && System.currentTimeMillis() < end) {
			Thread.sleep(2);
			AppDriver.idle();
			speedShown |= app.texts().contains("5.83knots"); // the label over the map
			for (int i = 0; i < 50; i++) {
				// point(47.8, i) gives fix i of the longer track. An index is appended only when
				// the map centre is near it and it differs from the last entry, so a centre
				// resting on one fix for many passes counts once.
				double[] p = point(47.8, i);
				if (near(new double[] {map.getCenterCoordinate().getLatitude(), map.getCenterCoordinate().getLongitude()}, p[0], p[1])
						&& (visited.isEmpty() || visited.get(visited.size() - 1) != i)) {
					visited.add(i);
				}
			}
		}
		assertTrue(speedShown);
		// At least three fixes, in strictly rising order and ending at 49, show that the centre
		// stepped forward through the track rather than jumping to its end.
		assertTrue(visited.toString(), visited.size() >= 3);
		for (int i = 1; i < visited.size(); i++) {
			assertTrue(visited.toString(), visited.get(i) > visited.get(i - 1));
		}
		assertEquals(49, (int) visited.get(visited.size() - 1));
	}

	@Test
	public void statsAndReAnalyzeShowTheFiguresOfBothTracks() throws Exception {
		openTheDay();
		app.row(first);
		app.row(second);
		app.tap("Stats"); // 7 legs of 34 m, 70 s at 3 m/s
		// 70 s shows as "1:10", and 3 m/s is about 5.83 knots.
		app.awaitTexts("0.12 nmi", "1:10", "5.83 knots");
		app.back();
		app.menu("Re-Analyze");
		app.awaitTexts("0.12 nmi", "1:10", "5.83 knots");
	}

	@Test
	public void statsWithATrackWithoutFixesShowTheVerticalOfTheOther() throws Exception {
		app.menu("Home");
		String empty = app.record(47.8, 0, T0 + 7200000); // Record, then Stop before any fix
		app.tap("Route Manager");
		app.row("Recorded Tracks");
		openTheDay();
		app.row(first);
		app.row(empty);
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		boolean showVertical = prefs.getShowVertical();
		// TrackStorePreferences is a shared instance, so the old value is restored in finally,
		// even when the awaited texts never appear.
		prefs.setShowVertical(true);
		try {
			app.tap("Stats");
			app.awaitTexts("0.07 nmi", "Vertical", "0.0 ft"); // the fixes carry no altitude
		} finally {
			prefs.setShowVertical(showVertical);
		}
	}

	@Test
	public void deleteTakesTheTrackOutOfTheList() throws Exception {
		openTheDay();
		app.row(first);
		app.menu("Delete");
		app.await("deleted", () -> app.dialog().contains("Deletion successful."));
		app.press("OK");
		// rows() gives each row as a list of cells, so a track row is matched as a one-element
		// list holding its name.
		assertFalse(app.rows().contains(List.of(first)));
		assertTrue(app.rows().contains(List.of(second)));
	}

	@Test
	public void reverseSavesTheReversedTrackUnderRoutes() throws Exception {
		openTheDay();
		app.row(second);
		app.menu("Reverse");
		// The success text is the dialog's second line. The size check comes first so get(1) never
		// runs past the end.
		app.await("reversed", () -> app.dialog().size() > 1 && app.dialog().get(1).startsWith("Reversing successful."));
		app.press("OK");
		app.back();
		app.back();
		app.row("Routes");
		assertTrue(app.rows().toString(), app.rows().contains(List.of("Reversed - " + second)));
	}

	@Test
	public void editModeDeletesTheTracksOfTheTickedDay() throws Exception {
		app.menu("Edit");
		app.row(day());
		app.tap("Delete");
		app.await("deleted", () -> app.dialog().contains("Tracks for selected days deleted successfully."));
		app.press("OK");
		// Deleting the only day empties the list, leaving "No items" as the only text.
		assertTrue(app.rows().isEmpty());
		assertEquals(List.of("No items"), app.texts());
	}
}
