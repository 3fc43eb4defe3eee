/*
 * Drives the Settings screen under Robolectric. Each test launches the app, opens Settings from
 * the menu and sets spinners, text fields and check boxes through small helpers. It then taps
 * Save, Cancel or a delete button and checks the map, a route's stats, the stored options or the
 * files on disk. The helpers look views up in the decor view of _activity, so that field must
 * always hold the screen being driven. The @After step deletes the stored options file and clears
 * the TrackStorePreferences singleton by reflection, so later tests do not see this test's values.
 */
package milator.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ZoomControls;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import backend.BackendRule;
import milator.AppDriver;
import milator.UiSteps;
import milator.storage.TrackStorePreferences;

/** Settings (map menu → Settings): Save, Cancel, a refused value, Delete All Charts / Background Maps. */
@RunWith(RobolectricTestRunner.class)
public class OptionsViewBuilderTest {
	@Rule public BackendRule backend = new BackendRule();
	/**
	 * The screen every helper searches; the save test reassigns it after relaunching, so helpers
	 * called after that act on the new instance.
	 */
	Activity _activity;

	@Before
	public void openSettings() throws Exception {
		// Set before the launch so storage already reads as mounted when the app starts; the save
		// test writes trip.gpx into the external storage directory and imports it from there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		_activity = AppDriver.launch();
		AppDriver.clickMenu(_activity, "Settings");
	}

	/** Later tests in this JVM share the app's storage: leave the settings as a fresh install has them. */
	@After
	public void backToDefaultSettings() throws Exception {
		// The options live in a file named opts under the base dir; removing it alone would leave
		// the cached instance below still holding this test's values.
		new File(TrackStorePreferences.getInstance().getBaseDirUrl(), "opts").delete();
		Field singleton = TrackStorePreferences.class.getDeclaredField("_singleton");
		singleton.setAccessible(true);
		// The first argument is null because the field is static.
		singleton.set(null, null);
	}

	@Test
	public void saveKeepsTheSettingsAndTheMapAndStatsUseThem() throws Exception {
		// Positions are indexes into each spinner's entries; the trailing notes name the entry
		// that the relaunched screen is later checked to show.
		pick(R.id.metric, 0); // km
		pick(R.id.skiertype, 1); // depth in m
		pick(R.id.coordinatetype, 2); // Deg. Min.
		pick(R.id.exportto, 1); // SDCard
		pick(R.id.unit_for_depth_offset, 1);
		pick(R.id.unitForShallowShadingDepth, 1);
		pick(R.id.unitForSafetyShadingDepth, 1);
		pick(R.id.unitForDeepShadingDepth, 1);
		// 3 lies inside the 1 to 6 range that the cancel test's error message states, so this Save
		// is accepted.
		type(R.id.interval, "3");
		type(R.id.email, "skipper@example.com");
		type(R.id.depth_offset, "1.5");
		check(R.id.showlatlon);
		check(R.id.bearingtocenter);
		check(R.id.depth_shading_enabled);
		type(R.id.shallowShadingDepth, "2");
		type(R.id.safetyShadingDepth, "5");
		type(R.id.deepShadingDepth, "10");
		type(R.id.fuelConsumption, "6");
		type(R.id.cruising_speed_value, "10");
		// Save closes Settings. The first text on the map must then be the lat/lon readout in
		// degrees and decimal minutes, such as 36°36.300'N,121°53.298'W, since showlatlon is
		// checked and coordinate type 2 is picked.
		AppDriver.tap(_activity, "Save");

		// back on the map: the lat/lon readout in Deg. Min., zoom controls, units and depths handed to the map
		assertTrue(texts().get(0), texts().get(0).matches("\\d+°\\d+\\.\\d+'[NS],\\d+°\\d+\\.\\d+'[EW]"));
		assertEquals(View.VISIBLE, UiSteps.find(_activity, ZoomControls.class).getVisibility());
		// The depths are read from private fields of the map view (see field). With the unit
		// spinners at position 1 (metres), the typed 1.5, 2, 5 and 10 are expected unchanged.
		Object map = UiSteps.find(_activity, com.mapbox.mapboxgl.views.MapView.class);
		// List equality uses equals element by element, so the fields must hold Double and Boolean
		// values; a Float 1.5 would not equal the Double 1.5.
		assertEquals(List.of(1.5, true, 2.0, 5.0, 10.0), List.of(field(map, "_depthOffset"), field(map, "_customDepthShadingEnabled"),
				field(map, "_shallowDepth"), field(map, "_safetyDepth"), field(map, "_deepDepth")));

		// the stats of a route: km, and the time and fuel from cruising speed and fuel use
		Files.writeString(new File(Environment.getExternalStorageDirectory(), "trip.gpx").toPath(), ImportFileUtilTest.GPX);
		// The route to check is Harbour Run, from ImportFileUtilTest.GPX, imported through the
		// card.
		AppDriver.tap(_activity, "Route Manager");
		ImportFileUtilTest.importFromCard(_activity, "trip.gpx");
		ImportFileUtilTest.closeDialog("Import successful");
		ImportFileUtilTest.tapIn(screen(), "Routes");
		ImportFileUtilTest.tapIn(screen(), "Harbour Run");
		ImportFileUtilTest.tapIn(screen(), "Stats");
		UiSteps.waitFor(_activity, "Distance");
		// Worked numbers: 5.36 km at cruising speed 10 kph takes 0.536 h, which is 32.16 min,
		// shown as 32:10. At 6 an hour that uses 0.536 × 6 = 3.216, shown as 3.22 Gallons.
		assertTrue(texts().toString(), texts().containsAll(List.of("5.36 km", "Cruising Speed(kph)", "32:10", "3.22 Gallons")));

		// what is written survives: a fresh read of the stored options, and the restarted screen
		TrackStorePreferences stored = new TrackStorePreferences();
		// getInterval gives a short, so the expected 3 is cast to match its boxed Short; an
		// Integer 3 would not be equal. Export spinner position 1 (SDCard) is expected to read
		// back as getExportToFile true.
		assertEquals(List.of(0, 1, 2, (short) 3, "skipper@example.com", true, true, true, 1.5, 6.0), List.of(stored.getMetric(),
				stored.getDepthUnit(), stored.getCoordinateType(), stored.getInterval(), stored.getEmailAddress(), stored.getExportToFile(),
				stored.getShowLatLon(), stored.getCustomDepthShadingEnabled(), stored.getDepthOffset(), stored.getFuelConsumption()));
		// The relaunch replaces _activity, so the helpers below search the new screen.
		_activity = AppDriver.launch();
		AppDriver.clickMenu(_activity, "Settings");
		// The screen shows the stored numbers formatted: 1.50 and 5.00 for the depths, 6.00 for
		// fuel use and 10.0 for cruising speed.
		assertTrue(texts().toString(), texts().containsAll(List.of("km (Kilo Metres)", "Deg. Min.", "1.50", "5.00", "3", "skipper@example.com",
				"SDCard", "6.00", "10.0")));
		// A check box's state does not appear in the texts list, so it is read from the view
		// itself.
		assertTrue(((CheckBox) screen().findViewById(R.id.showlatlon)).isChecked());
	}

	@Test
	public void depthsTypedBeforeAUnitChangeAreKept() throws Exception {
		// Position 1 of a depth unit spinner is metres and position 0 is feet, as the notes here
		// say.
		pick(R.id.unit_for_depth_offset, 1); // metres
		pick(R.id.unitForSafetyShadingDepth, 1);
		type(R.id.depth_offset, "3");
		type(R.id.safetyShadingDepth, "5");
		pick(R.id.unit_for_depth_offset, 0); // feet
		pick(R.id.unitForSafetyShadingDepth, 0);
		// Changing the unit converts what is already typed: 3 m × 3.2808 ≈ 9.84 ft and 5 m ×
		// 3.2808 ≈ 16.40 ft, shown as 16.4.
		assertEquals(List.of("9.84", "16.4"), List.of(text(R.id.depth_offset), text(R.id.safetyShadingDepth)));
		check(R.id.depth_shading_enabled);
		AppDriver.tap(_activity, "Save");

		TrackStorePreferences stored = new TrackStorePreferences();
		// Storage is checked in metres: 9.84 ft back in metres is about 2.999, hence the 0.01
		// tolerance.
		assertEquals(3.0, stored.getDepthOffset(), 0.01);
		assertEquals(5.0, stored.getSafetyShadingDepth(), 0.01);
	}

	@Test
	public void cancelDropsChangesAndAnIntervalOutOfRangeIsRefused() throws Exception {
		// Taken from the cached instance before any change, so the later comparisons show that
		// neither Cancel nor a refused Save altered it.
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		List<Object> before = List.of(prefs.getInterval(), prefs.getEmailAddress());
		type(R.id.interval, "4");
		type(R.id.email, "crew@example.com");
		AppDriver.tap(_activity, "Cancel");
		// Cancel returns to the map, recognised by its Route Manager button text.
		assertTrue(texts().toString(), texts().contains("Route Manager"));
		assertEquals(before, List.of(prefs.getInterval(), prefs.getEmailAddress()));

		AppDriver.clickMenu(_activity, "Settings");
		// 9 is above the 1 to 6 range, so this Save must be refused.
		type(R.id.interval, "9");
		AppDriver.tap(_activity, "Save");
		// The dialog texts come in the order title, message, button, and the message is matched
		// word for word.
		assertEquals(List.of("Settings Error", "java.io.IOException: java.io.IOException: Interval should be between 1 and 6seconds.", "OK"),
				AppDriver.texts(ImportFileUtilTest.dialog()));
		assertEquals(before, List.of(prefs.getInterval(), prefs.getEmailAddress()));
		// A fresh read from storage must also still hold the old interval, not the refused 9.
		assertEquals(before.get(0), new TrackStorePreferences().getInterval());
	}

	@Test
	public void deleteAllChartsAndBackgroundMapsEmptyTheirFolders() throws Exception {
		String base = TrackStorePreferences.getInstance().getBaseDirUrl();
		// One tile under a chart folder (blcvector) and one under a background folder (osm), so
		// each delete can be checked against the other's folder.
		File charts = write(base + "mgldir/blcvector/12/655/1583.pbf");
		File background = write(base + "mgldir/osm/12/655/1583.png");
		write(base + "bgsources/osm.json");

		AppDriver.tap(_activity, "Delete All Background Maps");
		ImportFileUtilTest.tapIn(ImportFileUtilTest.dialog(), "Yes");
		// Dismissed so that the dialog() lookups after the next tap find the charts prompt.
		UiSteps.waitForDialog("Deletion successful.").dismiss(); // the job's end, before the next one
		waitUntilGone(new File(base + "mgldir/osm"));
		// Deleting the background maps must leave the chart tile in place.
		assertTrue(charts.exists());

		AppDriver.tap(_activity, "Delete All Charts");
		assertEquals("Delete All Maps?", AppDriver.texts(ImportFileUtilTest.dialog()).get(0));
		ImportFileUtilTest.tapIn(ImportFileUtilTest.dialog(), "Yes");
		waitUntilGone(new File(base + "mgldir/blcvector"));
		// the folder is renamed first and the renamed copy deleted in the background
		for (int i = 0; i < 100 && new File(base + "mgldir").list().length > 0; i++) {
			Thread.sleep(50);
		}
		// The loop above polls up to 100 × 50 ms without idling the main looper, so only the
		// background deletion of the renamed copy can empty mgldir in that time.
		assertEquals(List.of(), List.of(new File(base + "mgldir").list()));
	}

	/**
	 * Creates any missing parent folders and writes the single character x; returns the file so
	 * callers can test its existence later.
	 */
	static File write(String path) throws Exception {
		File f = new File(path);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), "x");
		return f;
	}

	/**
	 * Polls up to 100 times at 50 ms, about 5 s, idling the main looper on each pass so posted UI
	 * work and callbacks run; it fails naming the path if the file is still there.
	 */
	static void waitUntilGone(File f) throws Exception {
		for (int i = 0; i < 100 && f.exists(); i++) {
			Thread.sleep(50);
			AppDriver.idle();
		}
		assertTrue(f + " still there", !f.exists());
	}

	/**
	 * The root view for every id lookup; it belongs to whatever activity _activity holds at the
	 * time of the call.
	 */
	View screen() {
		return _activity.getWindow().getDecorView();
	}

	List<String> texts() {
		return AppDriver.texts(screen());
	}

	/**
	 * The idle after setSelection lets the posted item-selected callback run before the next step;
	 * a unit change, for example, converts the typed depth in that callback.
	 */
	void pick(int spinner, int position) {
		((Spinner) screen().findViewById(spinner)).setSelection(position);
		AppDriver.idle();
	}

	/**
	 * No idle follows, unlike pick and check, so text set here raises no posted work before the
	 * next step.
	 */
	void type(int field, String text) {
		((EditText) screen().findViewById(field)).setText(text);
	}

	String text(int field) {
		return ((EditText) screen().findViewById(field)).getText().toString();
	}

	/**
	 * performClick toggles the box and calls its click listener; the idle then runs any work the
	 * listener posted.
	 */
	void check(int box) {
		((CheckBox) screen().findViewById(box)).performClick();
		AppDriver.idle();
	}

	/**
	 * getDeclaredField looks only at the object's own class, so a field declared in a superclass
	 * throws NoSuchFieldException.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
