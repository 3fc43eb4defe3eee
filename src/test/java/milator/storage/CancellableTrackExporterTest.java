package milator.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendRule;
import milator.tracker.GpsPosition;
import milator.tracker.Track;

/** Export of a recorded track with upload chosen: the backend stand-in receives its .gpx.gz. */
@RunWith(RobolectricTestRunner.class)
public class CancellableTrackExporterTest implements TrackExporterListener {

	@Rule
	public BackendRule backend = new BackendRule();

	private boolean _err;
	private String _msg;

	public void allTracksExported(boolean err, String message, Vector tracks) {
		_err = err;
		_msg = message;
	}

	public void progressMessage(String message) {
	}

	@Test
	public void recordedTrackIsUploadedAsGzippedGpx() throws Exception {
		TrackStore store = TrackStore.getInstance();
		TrackStore.TrackEntry entry = store.startTrack("", "");
		Track trk = new Track();
		trk.addPosition(new GpsPosition(37.8063, -122.4650, 2.0f, 0, 5.0f, 0.0f));
		trk.addPosition(new GpsPosition(37.8117, -122.4783, 2.5f, 60, 5.0f, 0.0f));
		store.saveTrackNew(trk, "", entry, true, -1);

		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		prefs.setExportToFile(false);
		prefs.setEmailAddress("skipper@example.org");
		CancellableTrackExporter cte = new CancellableTrackExporter(this, "", "", RuntimeEnvironment.getApplication());
		cte.addTrackEntry(entry);
		cte.run();

		assertFalse(_msg, _err);
		assertTrue(_msg, _msg.contains("Track received for skipper@example.org."));
		assertTrue(entry.getTrackExported());
		Vector uploads = backend.server().getUploadedFiles();
		assertEquals(1, uploads.size());
		String gpx = new String(new GZIPInputStream(new FileInputStream((File) uploads.elementAt(0))).readAllBytes(), "UTF-8");
		assertTrue(gpx, gpx.contains("37.8063") && gpx.contains("-122.465") && gpx.contains("37.8117") && gpx.contains("</gpx>"));
	}
}
