/*
 * Runs DsnToMapkeyConverter directly against the BackendRule server with three DSNs. The test is
 * the listener, capturing the flag, message and result vector. The results are flattened into
 * "first=second;" text, so one assertion checks both order and content. The two known DSNs come
 * back in input order; the unknown one adds nothing and does not turn the whole call into an
 * error.
 */
package milator.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendRule;
import milator.AppDriver;
import milator.util.Pair;

/** Download grid: the chart cells chosen on the map (DSNs) turned into map keys by the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DsnToMapkeyConverterTest implements DsnToMapkeyConverter.DsnToMapkeyListener {

	@Rule
	public BackendRule backend = new BackendRule();

	private boolean _err;
	private String _msg;
	private Vector _results;

	public void dsnToMapkeyConverted(boolean errFlag, String errMsg, Vector resultsV) {
		_err = errFlag;
		_msg = errMsg;
		_results = resultsV;
	}

	@Test
	public void chosenCellsGiveTheirMapKeys() throws Exception {
		AppDriver.launch(); // the app prepares its device context first, as on a device
		Vector dsns = new Vector();
		dsns.addElement("CH-PUGET-2");
		dsns.addElement("CH-KW-1");
		// This DSN is not in the backend's catalogue. The expected string shows it is left out
		// rather than failing the batch.
		dsns.addElement("CH-UNKNOWN");
		new DsnToMapkeyConverter(this, dsns, RuntimeEnvironment.getApplication()).run();
		assertFalse(_msg, _err);
		// Each result is built as map key, "=", DSN, ";". For example: us_wa_puget_s=CH-PUGET-2;
		String s = "";
		for (int i = 0; i < _results.size(); i++) {
			Pair p = (Pair) _results.elementAt(i);
			s += p.first + "=" + p.second + ";";
		}
		assertEquals("us_wa_puget_s=CH-PUGET-2;us_fl_keywest=CH-KW-1;", s);
	}
}
