/*
 * Drives chart downloads against the BackendRule server on a fresh install that has no activation
 * key. MapDownloader.startDownloads stops at the key check with NO_KEY. So
 * downloadBehindTheKeyCheck first lets it refuse, then sends the part-list request itself with the
 * downloader as the getter's receiver, and the downloader's own parsing, fetching and unpacking
 * code runs. The test class is the MapDownloaderRunner for every service it builds: errors pile up
 * in order in _errors and the completion message goes to _done. The tests check the stored file,
 * MapDb, SubscrDb, the grid marking, Delete All Charts, a server error for an unknown key, and
 * that the service alone requests no chart.
 */
package milator.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendRule;
import milator.AppDriver;
import milator.mbglintf.MapScreenSteps;
import milator.mbglintf.MapToolsTest;
import milator.storage.AppType;
import milator.storage.GetOrdersString;
import milator.storage.MapDb;
import milator.storage.RestUrls;
import milator.storage.TrackStorePreferences;
import milator.subscriptions.SubscrDb;
import milator.util.Pair;
import milator.view.R;

/** Chart downloads from the backend stand-in. No activation key is ever stored, so they begin behind the key check. */
@RunWith(RobolectricTestRunner.class)
public class MapDownloaderTest implements MapDownloaderRunner {
	/**
	 * The service's text must match this exactly, because the errors are compared as whole
	 * strings.
	 */
	private static final String NO_KEY = "No activation keys found. Please enter your activation key via Menu->Register";

	@Rule public BackendRule backend = new BackendRule();
	/**
	 * Gives each test an empty install, which the prompt on first launch and the MapDb counts rely
	 * on.
	 */
	@Rule public TestRule fresh = MapScreenSteps.freshInstall();

	/**
	 * A Vector rather than one string, so the key refusal and a later server error can be told
	 * apart by position.
	 */
	private Vector _errors = new Vector();
	private String _done = null;

	@Test
	public void downloadedChartIsStoredListedAndMarkedOnTheGridUntilDeleteAllCharts() throws Exception {
		String prompt = RuntimeEnvironment.getApplication().getString(R.string.ask_download_maps_title);
		AppDriver.launch();
		// dialogWith returns the dialog that shows the prompt. It is dismissed so the launch can
		// go on without charts.
		MapScreenSteps.dialogWith(prompt).dismiss(); // no charts yet

		downloadBehindTheKeyCheck("us_ca_sfbay", "CH-SFBAY-1");
		// Only the key refusal and no download error, while allFilesDownloaded did run.
		assertEquals(List.of(NO_KEY), _errors);
		assertNotNull(_done);
		MapDb mdb = MapDb.getInstance();
		String mapDir = mdb.getMapDirUrl("us_ca_sfbay", "CH-SFBAY-1", false);
		// The unpacked cell sits at blcvector/<map key>/<DSN>.geojson inside the map's directory.
		String cell = Files.readString(new File(mapDir, "blcvector/us_ca_sfbay/CH-SFBAY-1.geojson").toPath());
		assertTrue(cell, cell.contains("\"dsn\":\"CH-SFBAY-1\",\"name\":\"San Francisco Bay\""));
		assertEquals(List.of("us_ca_sfbay"), Collections.list(mdb.keys()));
		assertEquals(1, mdb.numDownloadedMaps());
		assertEquals("CH-SFBAY-1", mdb.getMapProperties("us_ca_sfbay").first);
		String subscriptions = SubscrDb.getInstance().toString();
		// After the download SubscrDb holds the usmarine entry, and that entry grants GPS access.
		assertTrue(subscriptions, subscriptions.contains("name=\"usmarine\"  disableexpiry=\"31536000\""));
		assertEquals(SubscrDb.AllowGpsAccess, SubscrDb.getInstance().allowGpsFeature());

		// A second launch now finds a chart, so the download prompt no longer appears.
		Activity activity = AppDriver.launch();
		assertNull(MapScreenSteps.dialogWith(prompt));
		// Clicking the download-arrow button shows the grid. Its _downloadedQuadsV must list the
		// DSN now on disk.
		MapToolsTest.byDrawable(MapScreenSteps.mapView(activity).getParent(), R.drawable.download_arrow).performClick();
		assertEquals(List.of("CH-SFBAY-1"), ReflectionHelpers.getField(MapScreenSteps.mapView(activity), "_downloadedQuadsV"));

		AppDriver.clickMenu(activity, "Settings");
		AppDriver.tap(activity, "Delete All Charts");
		MapScreenSteps.press("Delete All Maps?", "Yes");
		// The deletion finishes in the background, so waitFor polls until both the files and the
		// MapDb entry are gone.
		MapScreenSteps.waitFor("the chart deleted", () -> !new File(mapDir, "blcvector").exists() && mdb.numDownloadedMaps() == 0);
	}

	@Test
	public void unknownMapKeyEndsInTheServersErrorMessage() throws Exception {
		AppDriver.launch();
		downloadBehindTheKeyCheck("us_xx_nowhere", "CH-NONE-1");
		// The server's refusal arrives as a second errorUpdate after the key refusal, and no
		// completion follows it.
		assertEquals(List.of(NO_KEY, "No chart has the map key us_xx_nowhere."), _errors);
		assertNull(_done);
	}

	@Test
	public void theServiceRefusesABatchForWantOfAKeyAndAsksForNoChart() throws Exception {
		AppDriver.launch();
		Vector maps = new Vector();
		maps.addElement(new Pair("us_ca_monterey", "CH-MONT-1"));
		// downloadMap takes a Vector of Pairs, each holding a map key and a DSN.
		service().downloadMap(maps);
		// The refusal comes from the service's own work rather than this call, so the test polls
		// for it.
		MapScreenSteps.waitFor("the refusal", () -> !_errors.isEmpty());
		assertEquals(List.of(NO_KEY), _errors);
		// The part-list path never reached the server, so the key check stopped the batch before
		// any chart request.
		assertFalse(backend.server().getRequestPaths().contains("/stores/get_new_map_file_marine/"));
	}

	/**
	 * The code after startDownloads' key check, run because no key may be stored. The downloader is
	 * made as MapDownloadService.downloadOneMap makes it and its startDownloads refuses (the check
	 * in force); then the part-list request that startDownloads sends after its check goes out, the
	 * app's code parses the list and fetches, joins and unzips the parts, and the pass ends as
	 * execute() ends one without error.
	 */
	private void downloadBehindTheKeyCheck(String mapKey, String viewName) {
		MapDownloadService service = service();
		MapDownloader md = new MapDownloader(this, mapKey, viewName, service);
		md.startDownloads();
		// startDownloads reports the refusal before it returns, which is why this can be asserted
		// at once.
		assertEquals(List.of(NO_KEY), _errors);

		RestUrls rurls = RestUrls.getInstance();
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		GetOrdersString orders = new GetOrdersString();
		// The orders string is computed with the service as context, then sent as one of the
		// request parameters.
		orders.execute(service);
		// md is the receiver, so the part list's text goes to the downloader, which then fetches
		// and unpacks the parts.
		AsynchronousHttpUrlGetter ahug = new AsynchronousHttpUrlGetter(md);
		ahug.setUsePost(true);
		ahug.addPostUrl(null, rurls.getMapPartsHttpUrlBase(), rurls.getMapPartsHttpUrlParameters(mapKey, MapDb.getInstance().getKeyList(),
				prefs.getUseSizeParam(), prefs.getSizeValue(), null, AppType.getPackageName(), orders.getOrdersString(),
				AppType.getInAppBillingNeeded(), true));
		// The check below relies on execute() having delivered the text, or an error, before it
		// returns.
		ahug.execute();
		// One error means only the key refusal so far. A second error means the server failed, and
		// then the pass must not be ended as a success.
		if (_errors.size() == 1) {
			// Ends the pass as one without error, which is what reports allFilesDownloaded to this
			// test.
			md.actionsOnDownloadFinish(false, "");
		}
	}

	/** The service as MapDownloadUtil starts it, with this test as its receiver. */
	private MapDownloadService service() {
		MapDownloadService service = Robolectric.buildService(MapDownloadService.class).create().get();
		service.registerReceiver(this);
		return service;
	}

	public void statusUpdate(String update) {
	}

	public void onCancelDone() {
	}

	/**
	 * Appended in arrival order, because the tests compare the whole list.
	 */
	public void errorUpdate(String errMsg, int reason) {
		_errors.addElement(errMsg);
	}

	public void allFilesDownloaded(String mesg) {
		_done = mesg;
	}
}
