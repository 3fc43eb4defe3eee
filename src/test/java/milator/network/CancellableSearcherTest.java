/*
 * Runs a CancellableSearcher directly on the test thread against the BackendRule server. It
 * searches for "alcatraz" around latitude 37.5, longitude -122.0 and checks the single
 * MapSearchResult it reports. The test class is itself the SearchQueryListener: searchFinished
 * copies the error flag, message and result vector into fields. The assertions rely on that call
 * having happened by the time run() returns.
 */
package milator.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendRule;
import milator.AppDriver;
import milator.util.Pair;

/** Search Charts: what the app reads from a result of the backend stand-in's chart catalogue (the job itself is run from the start). */
@RunWith(RobolectricTestRunner.class)
public class CancellableSearcherTest implements SearchQueryListener {

	@Rule
	public BackendRule backend = new BackendRule();

	private boolean _err;
	private String _msg;
	private Vector _results;

	public void searchFinished(boolean err, String msgStr, Vector resultVector) {
		_err = err;
		_msg = msgStr;
		_results = resultVector;
	}

	@Test
	public void nameInTheCatalogueGivesItsChart() throws Exception {
		AppDriver.launch(); // the app prepares its device context first, as on a device
		new CancellableSearcher(this, 37.5, -122.0, 8.0, "alcatraz", RuntimeEnvironment.getApplication()).run();
		// The message is used as the assertion text, so a failure shows the error the search
		// reported.
		assertFalse(_msg, _err);
		assertEquals(1, _results.size());
		MapSearchResult r = (MapSearchResult) _results.elementAt(0);
		assertEquals("San Francisco Bay", r.getViewName());
		assertEquals("California", r.getState());
		assertEquals(40000f, r.getScale(), 0f);
		assertEquals(50455f, r.getDistance(), 1f);
		assertTrue(r.hasGeometry());
		// Each map key is a Pair holding the map key name in first and the chart DSN in second.
		Pair key = (Pair) r.getMapKeys().elementAt(0);
		assertEquals("us_ca_sfbay", key.first);
		assertEquals("CH-SFBAY-1", key.second);
	}
}
