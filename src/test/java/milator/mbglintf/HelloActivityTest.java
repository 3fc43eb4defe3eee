/*
 * Checks what the launcher start sets up. It verifies that the activity is HelloActivity with its
 * action bar texts and the map-view options menu. It checks that URLs built after start carry the
 * generated device id, and that Tides & Currents opens the region list. It also checks that the
 * app's uncaught-exception handler hands on to the handler set before it.
 */
package milator.mbglintf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MenuItem;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import milator.AppDriver;
import milator.storage.DeviceContext;
import milator.storage.RestUrls;
import milator.view.WeatherCountryListActivity;

/** The start: the launcher opens on the map screen with its action bar and options menu. */
@RunWith(RobolectricTestRunner.class)
public class HelloActivityTest {

	@Rule
	public TestRule fresh = MapScreenSteps.freshInstall(); // as a new process: no device id yet

	/**
	 * Gives the server started in one test its own folder, which JUnit deletes afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void launcherOpensMapScreenWithItsButtonsAndMenu() throws Exception {
		Activity activity = AppDriver.launch();
		assertTrue(activity instanceof HelloActivity);
		List<String> texts = AppDriver.texts(activity.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(List.of("AutoFollow", "Record", "Route Manager", "Dist/Bearing")));

		List<String> menu = new ArrayList<String>();
		// Only the items AppDriver reports as visible are collected, so hidden items such as Share
		// must be absent from this list.
		for (MenuItem item : AppDriver.visibleMenu(activity)) {
			menu.add(item.getTitle().toString());
		}
		// on the map view: no track-list items such as Share or Delete, no Stop Route Assist
		assertTrue(menu.toString(), menu.containsAll(List.of("Route Assistance", "New Route", "New WayPoint",
				"View WayPoints", "Tides & Currents", "Search Charts", "Settings", "Start AIS", "Help / About Us")));
		assertFalse(menu.contains("Share"));
		assertFalse(menu.contains("Stop Route Assist"));
	}

	/** As the start does: the app pointed at the backend before the launcher runs; requests then carry its device id. */
	@Test
	public void theStartsRequestsCarryTheDeviceId() throws Exception {
		// The try/finally stops the server even when an assertion fails, so it does not outlive
		// this test.
		BackendServer backend = BackendServer.startForApp(tmp.newFolder());
		try {
			AppDriver.launch();
			String url = RestUrls.getInstance().getGridTileJsonUrl();
			// The id must be set by the launch and appear as the i query parameter. The trailing &
			// requires more parameters to follow it.
			assertTrue(url, DeviceContext.getDeviceId() != null && url.contains("?i=" + DeviceContext.getDeviceId() + "&"));
		} finally {
			backend.stop();
		}
	}

	@Test
	public void tidesAndCurrentsOpensTheRegionList() throws Exception {
		Activity activity = AppDriver.launch();
		AppDriver.clickMenu(activity, "Tides & Currents");
		// AppDriver.next returns the activity that the menu action started.
		Activity regions = AppDriver.next(activity);
		assertTrue(regions instanceof WeatherCountryListActivity);
		List<String> rows = AppDriver.texts(regions.getWindow().getDecorView());
		assertTrue(rows.toString(), rows.contains("Favorite Stations"));
		assertTrue(rows.toString(), rows.size() >= 9);
	}

	/** An exception nobody catches is logged and then handed on to the handler set before, which ends the app. */
	@Test
	public void uncaughtExceptionGoesOnToThePreviousHandler() throws Exception {
		// Saved so that finally can put it back; otherwise the recording lambda would stay the
		// JVM-wide default for the tests that follow.
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> seen = new ArrayList<Throwable>();
		// Installed before launch, so the handler the app installs during launch finds this lambda
		// as the previous one.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> seen.add(ex));
		try {
			AppDriver.launch();
			RuntimeException boom = new RuntimeException("boom");
			// After launch the default handler is the app's. The list holding exactly boom shows
			// that it forwarded the same throwable, once.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
			assertEquals(List.of(boom), seen);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}
}
