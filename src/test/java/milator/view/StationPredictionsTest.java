/*
 * Opens tide and current station screens under Robolectric, straight from an intent carrying
 * station id, name, coordinates and type, and checks the predictions table each screen shows. Each
 * screen is set up by Robolectric. table then polls until the loading dialog hides and collects
 * each list row as four column strings. assertTides and assertCurrents check the dates, the
 * alternation of high and low or flood and ebb, strict time order and the value ranges. shown
 * turns a row's MM/dd and HH:mm into epoch milliseconds in the default time zone for those
 * comparisons.
 */
package milator.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static milator.mbglintf.MapScreenSteps.freshInstall;

import android.content.Intent;
import android.widget.ListView;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendRule;
import milator.AppDriver;
import milator.UiSteps;
import milator.marineweather.StationEntry;
import milator.marineweather.WeatherDb;
import milator.storage.TrackStorePreferences;

/**
 * A station's tide or current predictions from the backend, on the screens the station list starts
 * once a key is accepted (LaunchStationDataActivityUtil's intent).
 */
@RunWith(RobolectricTestRunner.class)
public class StationPredictionsTest {
	/**
	 * One minute in milliseconds, for the time windows in activeCurrentTableForTheNextDay.
	 */
	private static final long MINUTE = 60000L;

	@Rule
	public BackendRule backend = new BackendRule();

	@Rule
	public TestRule fresh = freshInstall();

	@Before
	public void start() throws Exception {
		AppDriver.launch();
	}

	@Test
	public void tideTableForTodayTheWeekAndTheMonth() throws Exception {
		StationActivity tides = open(HighLowTideActivity.class, "T1002", "Monterey Harbor", -121.8883f, 36.605f, 0);
		// The day view is expected to cover only today's date; Weekly is expected to cover six
		// dates from today and Monthly thirty, as dates(n) counts them.
		assertTides(table(tides), 1);
		AppDriver.clickMenu(tides, "Weekly");
		assertTides(table(tides), 6);
		AppDriver.clickMenu(tides, "Monthly");
		assertTides(table(tides), 30);
	}

	@Test
	public void tideTableLoadsAgainAfterLeavingTheScreenWhileItLoads() throws Exception {
		ActivityController<HighLowTideActivity> screen;
		// the backend answers nothing while its request list is held: the pause lands mid-load
		synchronized (backend.server().getRequestPaths()) {
			screen = Robolectric.buildActivity(HighLowTideActivity.class,
				intent(HighLowTideActivity.class, "T1002", "Monterey Harbor", -121.8883f, 36.605f, 0)).setup().pause();
		}
		// After resume a full table must still arrive within table's 5 s wait.
		assertTides(table(screen.resume().get()), 1);
	}

	@Test
	public void addToFavoritesKeepsTheStation() throws Exception {
		StationActivity tides = open(HighLowTideActivity.class, "T1301", "Key West", -81.8079f, 24.5557f, 0);
		// Waits for the load to end before the menu is used.
		table(tides);
		AppDriver.clickMenu(tides, "Add To Favorites");
		UiSteps.waitForDialog("Add to favorites successfull.");
		List<String> ids = new Vector<String>();
		for (Object station : WeatherDb.getInstance().loadFavorites().getStationV()) {
			ids.add(((StationEntry) station).getStationId());
		}
		// Exactly one id is expected, so the favourites must be empty when the test starts.
		assertEquals(List.of("T1301"), ids);
	}

	@Test
	public void unknownStationShowsTheFault() throws Exception {
		open(HighLowTideActivity.class, "T9999", "Nowhere", 0f, 0f, 0);
		List<String> texts = AppDriver.texts(UiSteps.waitForDialog("Error").getWindow().getDecorView());
		// Entry 1 is the dialog's message: it must start with Error: and end with the reason
		// naming the unknown id.
		assertTrue(texts.toString(), texts.get(1).startsWith("Error:") && texts.get(1).endsWith("No tide predictions for station T9999"));
	}

	@Test
	public void tidalCurrentTableForToday() throws Exception {
		List<String[]> rows = table(open(CurrentStationActivity.class, "C2001", "Golden Gate Bridge", -122.4783f, 37.8117f, 1));
		assertEquals(dates(1), days(rows));
		// Speeds are bounded by 4.3 for direction 75.0 and 5.7 for direction 255.0; directions are
		// compared as the displayed text.
		assertCurrents(rows, 4.3f, "75.0", 5.7f, "255.0");
	}

	@Test
	public void activeCurrentTableForTheNextDay() throws Exception {
		// Taken before the screen opens, so the bounds below run from the moment of the request.
		long now = System.currentTimeMillis();
		List<String[]> rows = table(open(CurrentStationActivity.class, "A3001", "San Francisco Bay Entrance", -122.51f, 37.81f, 2));
		assertCurrents(rows, 3.9f, "70.0", 4.6f, "250.0");
		// in the device's time zone: the first within a quarter of a half tidal day, none past a day
		long first = shown(rows.get(0)[0], rows.get(0)[1]);
		// The first row may lie from one minute before now, allowing for HH:mm dropping the
		// seconds, to 188 minutes after. The last row may lie no later than 1441 minutes, one day
		// plus a minute.
		assertTrue(first >= now - MINUTE && first <= now + 188 * MINUTE);
		assertTrue(shown(rows.get(rows.size() - 1)[0], rows.get(rows.size() - 1)[1]) <= now + 1441 * MINUTE);
	}

	//////////////// helpers //////////////////////////////

	/** The screen as LaunchStationDataActivityUtil starts it for a station of the tables. */
	private static StationActivity open(Class<? extends StationActivity> cls, String id, String name, float lon, float lat, int type) {
		// setup() takes the activity through create, start and resume, so its load has begun when
		// get returns it.
		return Robolectric.buildActivity(cls, intent(cls, id, name, lon, lat, type)).setup().get();
	}

	private static Intent intent(Class<? extends StationActivity> cls, String id, String name, float lon, float lat, int type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		intent.putExtra("stationid", id);
		intent.putExtra("stationname", name);
		// The coordinates and type are sent as strings; -121.8883f becomes "-121.8883".
		intent.putExtra("longitude", "" + lon);
		intent.putExtra("latitude", "" + lat);
		intent.putExtra("type", "" + type);
		return intent;
	}

	/** The table's rows (their column texts) once the loading dialog is gone (5 s at most). */
	private static List<String[]> table(StationActivity activity) throws InterruptedException {
		// 250 passes of 20 ms give 5 s. Each idle lets the loader's main-thread callbacks run and
		// close the dialog; if it is still showing, the list is read anyway and the assertions
		// fail.
		for (int i = 0; i < 250 && activity.getCancellableProgressDialog().isShowing(); i++) {
			Thread.sleep(20);
			AppDriver.idle();
		}
		ListView list = UiSteps.find(activity, ListView.class);
		List<String[]> rows = new Vector<String[]>();
		for (int i = 0; i < list.getCount(); i++) {
			// Only TableViewRowElement items are kept; any other item in the list is skipped.
			if (list.getItemAtPosition(i) instanceof SimpleTableViewBuilder.TableViewRowElement) {
				SimpleTableViewBuilder.TableViewRowElement row = (SimpleTableViewBuilder.TableViewRowElement) list.getItemAtPosition(i);
				// Tide rows are read as date, column 1, time and height ending in H or L. Current
				// rows are read as date, time, speed or (Slack), and direction or --.
				rows.add(new String[] {row.getColumn(0), row.getColumn(1), row.getColumn(2), row.getColumn(3)});
			}
		}
		return rows;
	}

	/** Dates from today on, one a day, as the tables show them (MM/dd). */
	private static List<String> dates(int n) {
		Calendar day = Calendar.getInstance();
		List<String> out = new Vector<String>();
		// One day is added after each entry, and Calendar carries over month and year, so 12/31 is
		// followed by 01/01.
		for (int i = 0; i < n; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
			out.add(new SimpleDateFormat("MM/dd").format(day.getTime()));
		}
		return out;
	}

	/** The rows' dates, each once where it follows itself. */
	private static List<String> days(List<String[]> rows) {
		List<String> out = new Vector<String>();
		for (String[] row : rows) {
			// Only repeats of the previous date collapse: 01/05, 01/05, 01/06 gives 01/05, 01/06.
			// A date that returns later appears twice and fails the comparison with dates(n).
			if (out.isEmpty() || !out.get(out.size() - 1).equals(row[0])) {
				out.add(row[0]);
			}
		}
		return out;
	}

	/** The time a row shows (date MM/dd, time HH:mm in the device's zone), in the year around now. */
	private static long shown(String date, String time) throws Exception {
		Calendar now = Calendar.getInstance();
		// A January row seen in December belongs to next year: with now in December, "01/01" is
		// parsed as year + 1. Every other row takes the current year.
		int year = now.get(Calendar.YEAR) + (now.get(Calendar.MONTH) == Calendar.DECEMBER && date.startsWith("01") ? 1 : 0);
		// SimpleDateFormat parses in the default time zone, so the result compares directly with
		// System.currentTimeMillis.
		return new SimpleDateFormat("yyyy MM/dd HH:mm").parse(year + " " + date + " " + time).getTime();
	}

	/** Dated day by day from today for days days, in time order, H and L by turns within the station's range. */
	private static void assertTides(List<String[]> rows, int days) throws Exception {
		assertEquals(dates(days), days(rows));
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		// The bounds are whatever getTidalHeight gives for -45 and 200, parsed as floats.
		float lowest = Float.parseFloat(prefs.getTidalHeight(-45));
		float highest = Float.parseFloat(prefs.getTidalHeight(200));
		for (int i = 0; i < rows.size(); i++) {
			String h = rows.get(i)[3];
			// The last character is H or L; dropping it leaves the number, so "5.2H" gives 5.2.
			float height = Float.parseFloat(h.substring(0, h.length() - 1));
			assertTrue(h, height >= lowest && height <= highest && (h.endsWith("H") || h.endsWith("L")));
			if (i > 0) {
				String before = rows.get(i - 1)[3];
				// Neighbouring rows must end in different letters, so highs and lows alternate.
				assertTrue(before + " " + h, before.charAt(before.length() - 1) != h.charAt(h.length() - 1));
				// Times come from the date and column 2 and must strictly increase.
				assertTrue(shown(rows.get(i - 1)[0], rows.get(i - 1)[2]) < shown(rows.get(i)[0], rows.get(i)[2]));
			}
		}
	}

	/** Slack, then flood or ebb by turns, in time order; the speeds up to the station's strongest. */
	private static void assertCurrents(List<String[]> rows, float flood, String floodDir, float ebb, String ebbDir) throws Exception {
		String kinds = "";
		for (int i = 0; i < rows.size(); i++) {
			String[] row = rows.get(i);
			if (row[2].equals("(Slack)") && row[3].equals("--")) {
				kinds += "S";
			} else {
				float speed = Float.parseFloat(row[2]);
				// A direction that is neither the flood nor the ebb text gets 0, so the speed
				// check below fails for it.
				float strongest = row[3].equals(floodDir) ? flood : row[3].equals(ebbDir) ? ebb : 0;
				assertTrue(row[2] + " " + row[3], speed > 0 && speed <= strongest);
				kinds += row[3].equals(floodDir) ? "F" : "E";
			}
			// Current rows take their time from columns 0 and 1, which must strictly increase.
			assertTrue(i == 0 || shown(rows.get(i - 1)[0], rows.get(i - 1)[1]) < shown(row[0], row[1]));
		}
		String turns = kinds.replace("S", "");
		// The pattern needs a slack between each flood or ebb, and the turns with slacks removed
		// must hold both and never repeat. For example, SFSESFS gives FEF and passes, while SFSFS
		// gives FF and fails.
		assertTrue(kinds, kinds.matches("S?([FE]S)*[FE]?") && kinds.contains("S") && turns.contains("F") && turns.contains("E")
			&& !turns.contains("FF") && !turns.contains("EE"));
	}
}
