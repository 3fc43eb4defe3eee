/*
 * Checks the rating prompt's counters, kept in the app's private preferences file named after the
 * package plus "_rate". Once the map screen is set up, a first-use time is stored. Each pause and
 * resume then adds one to the use count while the first-use time stays the same. BackendRule
 * provides the server the app can reach during the test.
 */
package milator.appirater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.BackendRule;
import milator.AppDriver;
import milator.mbglintf.HelloActivity;

/**
 * The rating prompt's conditions as the map screen counts them: a use on each return to the map,
 * from a first-use date that stays.
 */
@RunWith(RobolectricTestRunner.class)
public class AppiraterTest {

	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void eachReturnToTheMapCountsAUseSinceTheFirstUse() throws Exception {
		ActivityController<HelloActivity> map = Robolectric.buildActivity(HelloActivity.class).setup();
		AppDriver.idle();
		Activity activity = map.get();
		// The file is read after setup, so the baseline count already includes whatever the first
		// resume counted.
		SharedPreferences counts = activity.getSharedPreferences(activity.getPackageName() + "_rate", Context.MODE_PRIVATE);
		int uses = counts.getInt("ucm", 0);
		// -1 is returned when the key is absent, so the positive check below proves a time was
		// written.
		long firstUse = counts.getLong("fud", -1);
		assertTrue(firstUse > 0);

		map.pause().resume();
		map.pause().resume();
		// Posted work is flushed before the counters are read, so counting that runs from the
		// looper is included.
		AppDriver.idle();
		assertEquals(uses + 2, counts.getInt("ucm", 0));
		assertEquals(firstUse, counts.getLong("fud", -1));
	}
}
