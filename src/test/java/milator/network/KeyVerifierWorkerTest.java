package milator.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendRule;
import milator.storage.MapDb;

/** Register / key verification against the backend stand-in: a licence check, so every key is refused. */
@RunWith(RobolectricTestRunner.class)
public class KeyVerifierWorkerTest implements KeyVerifierListener {

	@Rule
	public BackendRule backend = new BackendRule();

	private int _calls;
	private boolean _allowed;
	private String _msg;

	public void keyVerified(boolean allowAccess, String errorMesg) {
		_calls++;
		_allowed = allowAccess;
		_msg = errorMesg;
	}

	@Test
	public void typedKeyIsRefusedAndNotStored() {
		new KeyVerifierWorker(MapDb.getInstance(), "ABCD-1234", this).execute();
		assertEquals(1, _calls);
		assertFalse(_allowed);
		assertEquals("Key ABCD-1234 is invalid or is in use on a different device.", _msg);
		Vector keys = MapDb.getInstance().getKeyList();
		assertTrue(keys == null || !keys.contains("ABCD-1234"));
		assertTrue(backend.server().getRequestPaths().contains("/stores/get_maps_status/"));
	}

	@Test
	public void stoppedServerReportsTheConnectionError() {
		backend.server().stop();
		new KeyVerifierWorker(MapDb.getInstance(), "ABCD-1234", this).execute();
		assertEquals(1, _calls);
		assertFalse(_allowed);
		assertTrue(_msg, _msg.contains("Connect"));
	}
}
