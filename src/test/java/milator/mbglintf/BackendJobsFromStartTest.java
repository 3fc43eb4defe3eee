/*
 * Runs the map screen's network jobs end to end under Robolectric. Each test launches the app
 * through AppDriver and starts a job from a menu item, a button or the Settings spinner. It then
 * polls until the job's background thread has finished and its posts to the UI thread have run.
 * Results are read back from the map, the list view, the latest info dialog, the stored
 * preferences or the files the job wrote. Every wait uses the same pattern: sleep so the worker
 * thread can progress, then idle the UI loop so the callbacks it posted execute.
 */
package milator.mbglintf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.mapbox.mapboxgl.geometry.LatLng;

import java.io.File;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendRule;
import milator.AppDriver;
import milator.backgroundmaps.BaseMapSources;
import milator.storage.MapDb;
import milator.storage.TrackStorePreferences;
import milator.util.FileUtil;
import milator.view.R;

/** The map screen's network jobs, from the start, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsFromStartTest {

	/**
	 * JUnit starts and stops this rule around every test; backend.server() supplies the host and
	 * port that fetched tile URLs are checked against, and calling stop() on it makes later
	 * requests fail.
	 */
	@Rule
	public BackendRule backend = new BackendRule();

	/** Lets the job's thread finish and run its posts on the UI thread, until done. */
	private static void waitUntil(BooleanSupplier done) throws Exception {
		// The limit is at most 200 rounds of 50 ms, about ten seconds. On timeout the loop simply
		// ends without failing, so the caller's next assertion reports what never arrived.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			AppDriver.idle();
		}
	}

	/** The message of the info dialog on screen, or null. */
	private static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A ProgressDialog is an AlertDialog too, so it is skipped here; a spinner shown while a
		// job runs is then not taken for the job's result. A dismissed dialog, or one without a
		// message, also counts as none.
		if (d == null || !d.isShowing() || d instanceof ProgressDialog || shadowOf(d).getMessage() == null) {
			return null;
		}
		return shadowOf(d).getMessage().toString();
	}

	/**
	 * Waits up to the waitUntil limit for an info dialog and returns its message. The result is
	 * null if none showed in time.
	 */
	private static String waitForDialog() throws Exception {
		waitUntil(() -> dialogMessage() != null);
		return dialogMessage();
	}

	/** Taps the list row that shows this text. */
	private static void tapRow(Activity activity, String text) {
		View v = AppDriver.findByText(activity.getWindow().getDecorView(), text);
		assertNotNull(text, v);
		while (!(v.getParent() instanceof ListView)) {
			v = (View) v.getParent();
		}
		ListView list = (ListView) v.getParent();
		int position = list.getPositionForView(v);
		list.performItemClick(v, position, list.getItemIdAtPosition(position));
		AppDriver.idle();
	}

	/** Types a key into the activation key dialog and presses OK. */
	private static void typeKey(String key) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Checking the prompt first makes a test fail here with a clear message, rather than
		// typing into whatever dialog happens to be newest.
		assertEquals("Please enter your activation key.", shadowOf(d).getMessage().toString());
		((EditText) d.findViewById(R.id.inputKey)).setText(key);
		AppDriver.findByText(d.getWindow().getDecorView(), "OK").performClick();
		AppDriver.idle();
	}

	/** The first shown view under root that is an image button with this icon. */
	private static View findIcon(View root, int icon) {
		// Depth-first search in which root is tested before its children. Icons are compared by
		// the resource id the shadow recorded when the drawable was created, not by pixels;
		// visibility is not checked.
		if (root instanceof ImageButton && ((ImageButton) root).getDrawable() != null
				&& shadowOf(((ImageButton) root).getDrawable()).getCreatedFromResId() == icon) {
			return root;
		}
		// The ViewGroup test sits in the loop condition, so a leaf view that does not match falls
		// through to return null.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = findIcon(((ViewGroup) root).getChildAt(i), icon);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Fills the query field and taps Search; the search then runs as a background job, so callers
	 * must wait for its outcome.
	 */
	private static void search(Activity activity, String name) {
		AppDriver.clickMenu(activity, "Search Charts");
		((EditText) activity.findViewById(R.id.searchstring)).setText(name);
		AppDriver.tap(activity, "Search");
	}

	@Test
	public void searchChartsShowsAMatchOnTheMapAndInTheList() throws Exception {
		HelloActivity activity = (HelloActivity) AppDriver.launch();
		search(activity, "Alcatraz");
		// The list toggle only appears once results have arrived, so its presence marks the end of
		// the search job.
		waitUntil(() -> activity.findViewById(R.id.viewaslist) != null);
		LatLng center = activity._trackNavigator.getContainerMapView()._mapView.getCenterCoordinate();
		// The map's centre is compared to within 0.01 degrees of the match's position.
		assertEquals(37.825, center.getLatitude(), 0.01);
		assertEquals(-122.4, center.getLongitude(), 0.01);
		activity.findViewById(R.id.viewaslist).performClick();
		AppDriver.idle();
		assertTrue(AppDriver.texts(activity.getWindow().getDecorView()).contains("San Francisco Bay"));
	}

	@Test
	public void searchChartsForANameNotInTheCatalogueShowsNone() throws Exception {
		Activity activity = AppDriver.launch();
		search(activity, "Atlantis");
		assertEquals("No charts were found for this query. Please use different text query.", waitForDialog());
	}

	@Test
	public void settingsRefreshListsTheBackgroundMapSourcesAndAChosenOneIsFetched() throws Exception {
		Activity activity = AppDriver.launch();
		AppDriver.clickMenu(activity, "Settings");
		Spinner sources = (Spinner) activity.findViewById(R.id.mapbackground);
		// With the four entries asserted below, getCount() - 1 is index 3, "Refresh Available
		// Sources". Selecting it starts the refresh, and idle() delivers the spinner's selection
		// callback.
		sources.setSelection(sources.getCount() - 1);
		AppDriver.idle();
		assertEquals("List of available background maps refreshed succesfully.", waitForDialog());
		String names = "";
		for (int i = 0; i < sources.getCount(); i++) {
			names += sources.getItemAtPosition(i) + ";";
		}
		assertEquals("Offline (Default);Day Chart Background;Dusk Chart Background;Refresh Available Sources;", names);

		// choosing a source and saving fetches its TileJSON
		sources.setSelection(2);
		AppDriver.tap(activity, "Save");
		// The fetch and the save of the chosen key happen off the UI thread, so the stored key is
		// polled for.
		waitUntil(() -> "duskchart".equals(TrackStorePreferences.getInstance().getBaseMapSourceKey()));
		// The first eight characters of the returned URL are dropped so the rest can be read as a
		// file path.
		String json = FileUtil.readStringFromFile(BaseMapSources.getInstance().getMbglFileUrlForBasemapSource("duskchart").substring(8));
		// The fetched TileJSON's tiles entry must name this test's running server, by host and
		// port, under /tiles/duskchart/.
		assertTrue(json, json.contains("\"tiles\": [\"http://" + backend.server().getHostAndPort() + "/tiles/duskchart/"));
	}

	@Test
	public void registerFromTheSettingsMenuIsRefused() throws Exception {
		Activity activity = AppDriver.launch();
		AppDriver.clickMenu(activity, "Settings");
		AppDriver.clickMenu(activity, "Register");
		typeKey("WXYZ-9876");
		assertEquals("Key WXYZ-9876 is invalid or is in use on a different device.", waitForDialog());
		// The assertion below accepts a null key list as well as a list that lacks the key; either
		// way the refused key was not stored.
		Vector keys = MapDb.getInstance().getKeyList();
		assertTrue(keys == null || !keys.contains("WXYZ-9876"));
	}

	@Test
	public void downloadGridModeFetchesAndStoresTheRatingParameters() throws Exception {
		Activity activity = AppDriver.launch();
		String stored = TrackStorePreferences.getInstance().getRatingParamsDbFileUrl();
		// Deleting the file first means its later existence proves this click fetched and wrote
		// it.
		new File(stored).delete();
		findIcon(activity.getWindow().getDecorView(), R.drawable.download_arrow).performClick();
		waitUntil(() -> new File(stored).exists());
		String text = FileUtil.readStringFromFile(stored);
		assertTrue(text, text.contains("num_sig=\"5\"") && text.contains("map_views=\"25\""));
	}

	@Test
	public void stoppedServerGivesTheSearchErrorMessage() throws Exception {
		Activity activity = AppDriver.launch();
		// The server is stopped after launch, so the start's own requests still succeed and only
		// the search reaches the closed server. Its failure text, ConnectException included, is
		// shown after the "Search error: " prefix.
		backend.server().stop();
		search(activity, "Alcatraz");
		String msg = waitForDialog();
		assertTrue(msg, msg.startsWith("Search error: java.net.ConnectException"));
	}
}
