package milator.appirater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendRule;
import milator.storage.TrackStorePreferences;
import milator.util.FileUtil;

/** The rating prompt's parameters fetched from the backend stand-in (rparams.txt) and stored. */
@RunWith(RobolectricTestRunner.class)
public class RefreshRatingParamsOverNetworkTest {

	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void fetchedParamsAreStored() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		String fileUrl = TrackStorePreferences.getInstance().getRatingParamsDbFileUrl();
		FileUtil.deleteIOneFile(fileUrl);
		RatingParamsDb rdb = RatingParamsDb.getInstance(activity);
		rdb.refreshParams(activity);
		for (int i = 0; i < 200 && !FileUtil.exists(fileUrl); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(5, rdb.SIG_EVENTS_UNTIL_PROMPT());
		assertEquals(25, rdb.USES_UNTIL_PROMPT());
		assertFalse(rdb.IS_PERMANENT_RATE_BUTTON_ALLOWED());
		assertEquals("Like the charts?", rdb.APPIRATER_MESSAGE_TITLE());
		String stored = FileUtil.readStringFromFile(fileUrl);
		assertTrue(stored, stored.contains("num_sig=\"5\"") && stored.contains("max_remind=\"2\""));
	}
}
