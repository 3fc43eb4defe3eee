/*
 * Runs SendAppRateStats with an empty Vector and checks that BackendServer recorded a request on
 * the update_event path.
 */
package milator.appirater;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendRule;

/** The usage stats ping reaches the backend stand-in's update_event path. */
@RunWith(RobolectricTestRunner.class)
public class SendAppRateStatsTest {

	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void statsPingReachesTheServer() {
		// Calling run directly keeps the request on the test thread, so it has finished before the
		// assertion.
		new SendAppRateStats(new Vector()).run();
		assertTrue(backend.server().getRequestPaths().contains("/main/update_event/"));
	}
}
