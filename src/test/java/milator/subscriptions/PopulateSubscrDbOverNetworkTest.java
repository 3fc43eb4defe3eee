/*
 * Seeds SubscrDb with one usmarine entry, then runs PopulateSubscrDbOverNetwork on the test thread
 * against the BackendRule server. It checks that the refresh reports no error and leaves the
 * database empty. So the server's unpaid answer replaces the local entries rather than adding to
 * them.
 */
package milator.subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import milator.AppDriver;
import backend.BackendRule;

/** The purchased subscriptions refreshed from the backend stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PopulateSubscrDbOverNetworkTest {

	@Rule
	public BackendRule backend = new BackendRule();

	private boolean _err;

	@Test
	public void unpaidAnswerLeavesNoSubscription() throws Exception {
		AppDriver.launch(); // the app prepares its device context first, as on a device
		SubscrDbImpl db = (SubscrDbImpl) SubscrDb.getInstance();
		// One entry is present before the refresh, so an empty list afterwards shows that it was
		// removed.
		db.addSubscriptionToDb("usmarine", System.currentTimeMillis(), System.currentTimeMillis() / 1000.0 + 86400);
		assertEquals(1, db.getSubscriptionsV().size());
		new PopulateSubscrDbOverNetwork(RuntimeEnvironment.getApplication(), new PopulateSubscrDbOverNetwork.PopulateSubscrDbOverNetworkListener() {
			public void subscrdbPopulated(boolean err, String errStr) {
				_err = err;
			}
		}).run();
		assertFalse(_err);
		assertEquals(0, db.getSubscriptionsV().size());
	}
}
