/*
 * Opens ImportFromEmailActivity with a VIEW intent on a content URI served by the Attachments
 * provider registered here. The tests check that GPX and KML attachments finish the activity and
 * start the map screen in mode im, where the import dialog follows. They also check that any other
 * extension gets a refusal dialog and starts nothing. Files live in the app's cache folder, which
 * the provider reads by the URI's last path segment. open builds the started HelloActivity by hand
 * from the recorded intent.
 */
package milator.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import backend.BackendRule;
import milator.AppDriver;
import milator.mbglintf.HelloActivity;

/** A mail app opens an attachment with VIEW on a content:// URI. */
@RunWith(RobolectricTestRunner.class)
public class ImportFromEmailActivityTest {
	@Rule public BackendRule backend = new BackendRule();

	/** A mail app's attachments: content://mail.attachments/NAME, with DISPLAY_NAME NAME. */
	public static class Attachments extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * One row whose DISPLAY_NAME is the URI's last segment, whatever projection is asked for.
		 */
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DISPLAY_NAME });
			c.addRow(new Object[] { uri.getLastPathSegment() });
			return c;
		}
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opens the cache-folder file of that name read-only; a missing file throws
			// FileNotFoundException.
			return ParcelFileDescriptor.open(file(uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		/**
		 * No MIME type is given, so only the display name tells the file's format.
		 */
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	static File file(String name) {
		// The same folder openFile reads, so a file written here becomes the attachment of that
		// name.
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
	}

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(Attachments.class, "mail.attachments");
	}

	@Test
	public void gpxAndKmlAttachmentsOpenTheMapAndImport() throws Exception {
		// Both formats from ImportFileUtilTest, saved as .gpx and as plain .kml.
		Files.writeString(file("trip.gpx").toPath(), ImportFileUtilTest.GPX);
		Files.writeString(file("coast.kml").toPath(), ImportFileUtilTest.KML);

		Activity map = open("trip.gpx");
		ImportFileUtilTest.closeDialog("Import successful");
		ImportFileUtilTest.tapIn(map.getWindow().getDecorView(), "Routes");
		assertTrue(AppDriver.texts(map.getWindow().getDecorView()).containsAll(List.of("Harbour Run", "Morning Sail")));

		map = open("coast.kml");
		ImportFileUtilTest.closeDialog("Import successful");
		ImportFileUtilTest.tapIn(map.getWindow().getDecorView(), "Routes");
		assertTrue(AppDriver.texts(map.getWindow().getDecorView()).containsAll(List.of("Channel", "Inlet")));
	}

	@Test
	public void anotherExtensionIsRefusedAndOpensNothing() throws Exception {
		// GPX content under a .txt name, so a refusal here comes from the extension and not the
		// contents.
		Files.writeString(file("notes.txt").toPath(), ImportFileUtilTest.GPX);
		Activity mail = Robolectric.buildActivity(ImportFromEmailActivity.class, view("notes.txt")).setup().get();
		List<String> shown = AppDriver.texts(ImportFileUtilTest.dialog());
		// Title, message and button, in that order.
		assertEquals(List.of("Unsupported file format", "Only GPX and KML files are supported for import.", "Ok"), shown);
		assertNull(shadowOf(mail).getNextStartedActivity());
		ImportFileUtilTest.tapIn(ImportFileUtilTest.dialog(), "Ok");
		// Ok finishes the activity.
		assertTrue(mail.isFinishing());
	}

	static Intent view(String name) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("content://mail.attachments/" + name));
	}

	/** The mail app's VIEW reaches ImportFromEmailActivity, which hands the copy to the map screen. */
	static Activity open(String name) {
		// setup takes the activity through create, start and resume with the VIEW intent.
		Activity mail = Robolectric.buildActivity(ImportFromEmailActivity.class, view(name)).setup().get();
		assertTrue(mail.isFinishing());
		Intent next = shadowOf(mail).getNextStartedActivity();
		assertEquals(HelloActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("im", next.getStringExtra("mode"));
		// Robolectric only records the started intent, so the map screen is built from that intent
		// here.
		Activity map = Robolectric.buildActivity(HelloActivity.class, next).setup().get();
		AppDriver.idle();
		return map;
	}
}
