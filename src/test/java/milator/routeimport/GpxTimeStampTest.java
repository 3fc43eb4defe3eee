/*
 * Writes a small GPX file into the app's top directory and imports it with GpxParser, run on this
 * thread. It then reads the single imported track back from RouteDb and serializes it to GPX
 * again. Three point times are checked in the export. An ISO UTC time comes back unchanged. A
 * space-separated time with fractional seconds and an offset is moved to UTC with the fraction
 * dropped. Unreadable text becomes time 0. _err starts true, so the listener must actually report
 * success.
 */
package milator.routeimport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;

import milator.storage.DeviceContext;
import milator.storage.TrackStore;
import milator.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A GPX track imported and shared again keeps its point times; a time that can't be read counts
 * as 0, the start of 1970.
 */
@RunWith(RobolectricTestRunner.class)
public class GpxTimeStampTest {

	private boolean _err = true;

	@Test
	public void pointTimesSurviveImportAndExport() throws Exception {
		// Prepares the directories that the file and RouteDb use. It must return true.
		assertTrue(DeviceContext.prepareDeviceContextNoUI(RuntimeEnvironment.getApplication()));
		File gpx = new File(DeviceContext.getTopDirectory(), "in.gpx");
		FileOutputStream os = new FileOutputStream(gpx);
		// The third point is in a second trkseg, so the check also covers points after a segment
		// break.
		os.write(("<gpx><trk><name>Harbour</name>"
				+ "<trkseg><trkpt lat=\"42.3\" lon=\"-70.9\"><time>2024-05-01T12:00:00Z</time></trkpt>"
				+ "<trkpt lat=\"42.31\" lon=\"-70.9\"><time>2024-05-01 14:00:05.250+02:00</time></trkpt></trkseg>"
				+ "<trkseg><trkpt lat=\"42.32\" lon=\"-70.9\"><time>May 1st, noon</time></trkpt></trkseg>"
				+ "</trk></gpx>").getBytes("UTF-8"));
		os.close();
		new GpxParser(gpx.getPath(), new FileImportListener() {
			public void fileImported(boolean err, String errMsg) {
				_err = err;
			}
		}).run();
		assertFalse(_err);

		RouteDb db = RouteDb.getInstance();
		Enumeration keys = db.importedTrackKeys();
		// importedTrackKeys yields Pairs whose two strings select the entry in getTrackEntry.
		Pair route = (Pair) keys.nextElement();
		TrackStore.TrackEntry entry = db.getTrackEntry((String) route.first, (String) route.second);
		// Exactly one track was imported.
		assertFalse(keys.hasMoreElements());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entry.serializeGpx(out, null);
		String exported = out.toString("UTF-8");
		assertTrue(exported, exported.contains("<time>2024-05-01T12:00:00Z</time>"));
		// 14:00:05.250 at +02:00 is 12:00:05.250 UTC. The export keeps whole seconds only.
		assertTrue(exported, exported.contains("<time>2024-05-01T12:00:05Z</time>"));
		assertTrue(exported, exported.contains("<time>1970-01-01T00:00:00Z</time>"));
	}
}
