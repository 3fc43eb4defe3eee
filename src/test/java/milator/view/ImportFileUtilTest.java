/*
 * Runs the Route Manager's import flow end to end: files written to the emulated card are picked
 * through the dialogs, and a loopback HTTP server serves the file for the web import. Dialogs are
 * reached by asking ShadowDialog for the latest one, so each step reads the dialog the previous
 * tap opened. tapIn climbs from the view showing a text to something tappable and then lets the
 * app settle. closeDialog waits for the dialog reporting the result, so the steps run in order.
 */
package milator.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import backend.BackendRule;
import milator.AppDriver;
import milator.UiSteps;

/** Route Manager → Import GPX/KML: from a file on the card through the picker, and from the web. */
@RunWith(RobolectricTestRunner.class)
public class ImportFileUtilTest {
	/**
	 * One GPX with two waypoints, a three-point route and a two-point track, so a single import
	 * feeds both the route and the waypoint lists.
	 */
	static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
		+ "<wpt lat=\"47.60\" lon=\"-122.40\"><name>Buoy A</name></wpt><wpt lat=\"47.61\" lon=\"-122.41\"><name>Buoy B</name></wpt>"
		+ "<rte><name>Harbour Run</name><rtept lat=\"47.60\" lon=\"-122.40\"/><rtept lat=\"47.62\" lon=\"-122.42\"/>"
		+ "<rtept lat=\"47.64\" lon=\"-122.44\"/></rte>"
		+ "<trk><name>Morning Sail</name><trkseg><trkpt lat=\"47.50\" lon=\"-122.30\"/><trkpt lat=\"47.51\" lon=\"-122.31\"/></trkseg></trk></gpx>";
	/**
	 * Two LineString placemarks and one Point; the lines are expected among the routes and the
	 * point among the waypoints.
	 */
	static final String KML = "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
		+ "<Placemark><name>Channel</name><LineString><coordinates>-123.0,48.0,0 -123.0,48.1,0</coordinates></LineString></Placemark>"
		+ "<Placemark><name>Inlet</name><LineString><coordinates>-123.1,48.2,0 -123.2,48.2,0</coordinates></LineString></Placemark>"
		+ "<Placemark><name>Light</name><Point><coordinates>-123.05,48.05,0</coordinates></Point></Placemark>"
		+ "</Document></kml>";

	@Rule public BackendRule backend = new BackendRule();
	File _sd;
	Activity _activity;

	@Before
	public void openRouteManager() throws Exception {
		// The card must read as mounted and its folder must exist before the app launches.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		_sd = Environment.getExternalStorageDirectory();
		_sd.mkdirs();
		_activity = AppDriver.launch();
		AppDriver.tap(_activity, "Route Manager");
	}

	@Test
	public void gpxAndKmzFromTheCardFillTheRouteAndWaypointLists() throws Exception {
		Files.writeString(new File(_sd, "trip.gpx").toPath(), GPX);
		// A kmz is a zip; its entry name doc.kml, not coast.kmz, is what the waypoint collection
		// is later listed under (doc_kml).
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(_sd, "coast.kmz")))) {
			zip.putNextEntry(new ZipEntry("doc.kml"));
			zip.write(KML.getBytes(StandardCharsets.UTF_8));
		}
		importFromCard(_activity, "trip.gpx");
		closeDialog("Import successful");
		importFromCard(_activity, "coast.kmz");
		closeDialog("Import successful");

		tapIn(screen(), "Routes");
		assertTrue(texts().toString(), texts().containsAll(List.of("Harbour Run", "Morning Sail", "Channel", "Inlet")));
		tapIn(screen(), "Harbour Run");
		tapIn(screen(), "Channel");
		// The 8.9 nmi below is the two tapped routes together: 2 × 1.45 + 6.0.
		tapIn(screen(), "Stats");
		UiSteps.waitFor(_activity, "Distance");
		// Harbour Run: 2 legs of 1.45 nmi; Channel: 0.1° of latitude, 6.0 nmi
		assertTrue(texts().toString(), texts().contains("8.9 nmi"));
		back();
		back();

		tapIn(screen(), "WayPoints");
		assertTrue(texts().toString(), texts().containsAll(List.of("trip_gpx", "doc_kml")));
		tapIn(screen(), "trip_gpx");
		UiSteps.waitFor(_activity, "Buoy A");
		// Coordinates show without trailing zeros, so 47.60 from the file reads 47.6.
		assertEquals(List.of("Buoy A", "47.6, -122.4", "Buoy B", "47.61, -122.41"), texts());
		back();
		tapIn(screen(), "doc_kml");
		UiSteps.waitFor(_activity, "Light");
		assertEquals(List.of("Light", "48.05, -123.05"), texts());
	}

	@Test
	public void anUpperCaseKmzNameIsUnpackedToo() throws Exception {
		// Same archive as coast.kmz but with an upper-case extension, to check that it is still
		// unpacked.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(_sd, "COAST.KMZ")))) {
			zip.putNextEntry(new ZipEntry("doc.kml"));
			zip.write(KML.getBytes(StandardCharsets.UTF_8));
		}
		importFromCard(_activity, "COAST.KMZ");
		closeDialog("Import successful");
		tapIn(screen(), "Routes");
		assertTrue(texts().toString(), texts().containsAll(List.of("Channel", "Inlet")));
	}

	@Test
	public void brokenFileGivesImportFailedAndAddsNoRoute() throws Exception {
		// The file stops inside an unclosed route, so parsing fails and the route named Half must
		// not be added.
		Files.writeString(new File(_sd, "broken.gpx").toPath(), "<gpx><rte><name>Half</name><rtept lat=\"1\" lon=\"2\">");
		importFromCard(_activity, "broken.gpx");
		closeDialog("Import failed");
		tapIn(screen(), "Routes");
		assertTrue(texts().toString(), !texts().contains("Half"));
	}

	@Test
	public void aFolderThatCannotBeReadLeavesTheListingToGoOnFrom() throws Exception {
		Files.writeString(new File(_sd, "trip.gpx").toPath(), GPX);
		File gone = new File(_sd, "gone");
		gone.mkdirs();
		tapIn(screen(), "Import GPX/KML");
		tapIn(dialog(), "Import from File");
		tapIn(dialog(), "OK");
		View picker = dialog();
		gone.delete(); // the folder goes away after the picker listed it
		// The row stays in the picker though the folder is gone; tapping it shows an Error dialog,
		// and the same picker still imports trip.gpx afterwards.
		tapIn(picker, "gone/");
		closeDialog("Error");
		tapIn(picker, "trip.gpx");
		closeDialog("Import successful");
	}

	@Test
	public void importFromWebDownloadsTheFileAndImportsIt() throws Exception {
		// Port 0 lets the system pick a free port on the loopback address; the URL below reads it
		// back.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/files/trip.gpx", ex -> {
			byte[] body = GPX.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			tapIn(screen(), "Import GPX/KML");
			tapIn(dialog(), "Import from Web");
			tapIn(dialog(), "OK");
			android.widget.EditText url = dialog().findViewById(R.id.inputKey);
			url.setText("http://127.0.0.1:" + server.getAddress().getPort() + "/files/trip.gpx");
			tapIn(dialog(), "OK");
			closeDialog("Import successful");
		} finally {
			// Stopping in finally frees the server even when a step above throws.
			server.stop(0);
		}
		tapIn(screen(), "Routes");
		assertTrue(texts().toString(), texts().containsAll(List.of("Harbour Run", "Morning Sail")));
	}

	/** On the Route Manager: Import GPX/KML → Import from File → the file on the card. */
	static void importFromCard(Activity activity, String name) {
		tapIn(activity.getWindow().getDecorView(), "Import GPX/KML");
		tapIn(dialog(), "Import from File");
		tapIn(dialog(), "OK");
		tapIn(dialog(), name);
	}

	/** Waits for the dialog with this title that ends the work behind it, and closes it with OK. */
	static void closeDialog(String title) throws Exception {
		// Waiting for the title first keeps the next step from tapping a dialog left over from an
		// earlier step.
		tapIn(UiSteps.waitForDialog(title).getWindow().getDecorView(), "OK");
	}

	View screen() {
		return _activity.getWindow().getDecorView();
	}

	List<String> texts() {
		return AppDriver.texts(screen());
	}

	static View dialog() {
		// Only the most recently shown dialog is reached, so callers must tap in the order the
		// dialogs open.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	void back() {
		// The Back key goes straight to the activity, then idling lets the screen change before
		// the next lookup.
		_activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppDriver.idle();
	}

	/** Taps the shown view with this text: its clickable parent, or its row in a list. */
	static void tapIn(View root, String text) {
		View v = AppDriver.findByText(root, text);
		// A missing text fails the test with everything the root shows, so a wrong screen is easy
		// to spot.
		if (v == null) {
			throw new AssertionError("nothing shows " + text + " in " + AppDriver.texts(root));
		}
		// Climbing stops below a ListView because list rows are handled through the list's item
		// listener, not through their own clicks.
		while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof ListView)) {
			v = (View) v.getParent();
		}
		// For a picker row such as trip.gpx, the list is asked for the row's position and id and
		// clicks it as a user would.
		if (!v.isClickable() && v.getParent() instanceof ListView) {
			ListView lv = (ListView) v.getParent();
			int pos = lv.getPositionForView(v);
			lv.performItemClick(v, pos, lv.getItemIdAtPosition(pos));
		} else {
			v.performClick();
		}
		// Idling runs the work the tap posted, so the next lookup sees the resulting screen or
		// dialog.
		AppDriver.idle();
	}
}
