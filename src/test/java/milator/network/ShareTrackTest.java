/*
 * Covers track export in two ways. The first is the UI path: Route Manager, Share, the
 * missing-address detour through Settings, then Share again and Re-Share, with each uploaded
 * .gpx.gz read back and checked. The second runs CancellableTrackExporter directly on tracks whose
 * GPX writing throws. TrackDriver records two tracks, the first with 5 fixes 10 seconds apart from
 * T0, which assertGpxOfFirstTrack checks point by point. The BackendRule server keeps uploads in
 * order, so index 0 is the first Share and index 1 the Re-Share.
 */
package milator.network;

import static milator.tracker.TrackDriver.T0;
import static milator.tracker.TrackDriver.point;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendRule;
import milator.storage.CancellableTrackExporter;
import milator.storage.TrackExporterListener;
import milator.storage.TrackStorePreferences;
import milator.tracker.TrackDriver;
import milator.util.Exportable;
import milator.view.R;

/** Share / Re-Share of a recorded track: TrackExportService sends its .gpx.gz with the e-mail address from Settings. */
@RunWith(RobolectricTestRunner.class)
public class ShareTrackTest {
	@Rule
	public BackendRule backend = new BackendRule();

	/**
	 * Captures the lat, the lon and the time text of each trkpt. The lazy .*? stops at the first
	 * <time> after that trkpt.
	 */
	private static final Pattern TRKPT = Pattern.compile("<trkpt lat=\"([^\"]+)\" lon=\"([^\"]+)\".*?<time>([^<]+)</time>");

	// the GPX in the n-th .gpx.gz the server got holds the 5 fixes of the track, in order, with their times
	private void assertGpxOfFirstTrack(int n) throws Exception {
		Vector files = backend.server().getUploadedFiles();
		// Each uploaded file is gzip-compressed GPX, decoded here as UTF-8.
		String gpx = new String(new GZIPInputStream(new FileInputStream((File) files.elementAt(n))).readAllBytes(), "UTF-8");
		Matcher m = TRKPT.matcher(gpx);
		for (int i = 0; i < 5; i++) {
			assertTrue(gpx, m.find());
			// The expected coordinates come from TrackDriver.point with the same base latitude
			// that record was given.
			assertEquals(point(47.6, i)[0], Double.parseDouble(m.group(1)), 1e-6);
			assertEquals(point(47.6, i)[1], Double.parseDouble(m.group(2)), 1e-6);
			// Fix i was taken i * 10000 ms after T0. Its exported time must parse back to that
			// same instant.
			assertEquals(T0 + i * 10000, Instant.parse(m.group(3)).toEpochMilli());
		}
		// No sixth trkpt: the file holds the first track only, not the second recording.
		assertTrue(gpx, !m.find());
	}

	/** Later tests in this JVM share the app's settings: no e-mail address again, as installed. */
	@After
	public void forgetTheAddress() {
		TrackStorePreferences.getInstance().setEmailAddress("");
		TrackStorePreferences.getInstance().savePreferences();
	}

	@Test
	public void shareAsksForAnEmailAddressThenSendsTheGpxAndReShareSendsItAgain() throws Exception {
		TrackDriver app = TrackDriver.launch();
		// Cleared before recording, so that Share meets the missing address.
		TrackStorePreferences.getInstance().setEmailAddress(""); // as installed: Settings have no address
		TrackStorePreferences.getInstance().setExportToFile(false); // export "Via Email"
		String first = app.record(47.6, 5, T0);
		// A second track, an hour later and further north, so the track to share is not the only
		// one listed.
		app.record(47.7, 4, T0 + 3600000);
		app.tap("Route Manager");
		app.row("Recorded Tracks");
		// The first cell of the first row is the day heading that opens that day's tracks.
		app.row(app.rows().get(0).get(0)); // the day
		app.row(first);

		app.menu("Share");
		assertEquals("Missing Email", app.dialog().get(0));
		app.press("OK"); // on to Settings
		((EditText) app.activity.findViewById(R.id.email)).setText("skipper@example.com");
		// Saving the address resumes the pending share without another menu tap.
		app.tap("Save"); // the share goes on
		app.await("export done", () -> app.dialog().contains("Track Export Done"));
		assertTrue(app.dialog().toString(), app.dialog().get(1).contains("Track received for skipper@example.com"));
		assertEquals(1, backend.server().getUploadedFiles().size());
		assertGpxOfFirstTrack(0);
		app.press("OK");

		// The track is now marked exported, so Share counts it as already uploaded and sends
		// nothing.
		app.menu("Share"); // already sent: Share skips it
		app.await("export done", () -> app.dialog().contains("Track Export Done"));
		assertTrue(app.dialog().toString(), app.dialog().get(1).contains("1 ALREADY uploaded"));
		app.press("OK");
		app.menu("Re-Share");
		// Re-Share uploads the track despite that mark. The upload count reaching 2 shows it.
		app.await("second upload", () -> backend.server().getUploadedFiles().size() == 2);
		assertGpxOfFirstTrack(1);
	}

	/** A track whose GPX cannot be written. */
	private static Exportable unwritable(String name) {
		return new Exportable() {
			// Reports the track as not exported, so the exporter tries to write it.
			public boolean getTrackExported() { return false; }
			public void setTrackExported(boolean value) { }
			// Every write fails with IOException, which is the case under test.
			public void serializeGpx(OutputStream os, Object optParam) throws IOException { throw new IOException("disk full"); }
			public String getKey() { return name; }
			public String getName() { return name; }
			public String getURL() { return null; }
		};
	}

	@Test
	public void tracksThatCannotBeWrittenCountAsFailedAndTheRestAreStillTried() throws Exception {
		TrackDriver app = TrackDriver.launch();
		Object[] result = new Object[2];
		TrackExporterListener listener = new TrackExporterListener() {
			public void allTracksExported(boolean succ, String message, Vector tracks) { result[0] = message; result[1] = tracks; }
			public void progressMessage(String message) { }
		};
		// the exporter reads "Export to File" once, when made
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		// The setting is saved here and restored below, so the test leaves the preferences as it
		// found them.
		boolean toFileBefore = prefs.getExportToFile();
		prefs.setExportToFile(true);
		// Made while Export to File is true, so this exporter writes files.
		CancellableTrackExporter toFile = new CancellableTrackExporter(listener, "", "", app.activity);
		prefs.setExportToFile(false);
		// Made with the setting false, so this exporter uploads instead.
		CancellableTrackExporter toWebsite = new CancellableTrackExporter(listener, "", "", app.activity);
		prefs.setExportToFile(toFileBefore);

		toFile.addTrackEntry(unwritable("One"));
		toFile.addTrackEntry(unwritable("Two"));
		toFile.run();
		String message = (String) result[0];
		// Both tracks fail and none succeed. The file exporter passes back no track vector.
		assertTrue(message, message.startsWith("0 new uploads SUCCESSFUL.") && message.contains("2 failed uploads"));
		assertNull(result[1]);

		toWebsite.addTrackEntry(unwritable("One"));
		toWebsite.addTrackEntry(unwritable("Two"));
		toWebsite.run();
		message = (String) result[0];
		// The upload path counts the same two failures.
		assertTrue(message, message.contains("2 failed uploads"));
	}
}
