/*
 * Fetches a TileJSON that BackendServer does not have. The test checks that the listener reports
 * an error mentioning 404 and that no file is stored for the source key. The fields start as false
 * and empty, so a listener that is never called fails the assertions.
 */
package milator.backgroundmaps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendRule;
import milator.AppDriver;
import milator.util.FileUtil;

/** A background map source whose TileJSON the server doesn't have (HTTP 404) is an error, and nothing is saved. */
@RunWith(RobolectricTestRunner.class)
public class TileJsonMissingTest {

	@Rule
	public BackendRule backend = new BackendRule();

	private boolean _err;
	private String _msg = "";

	@Test
	public void missingTileJsonIsAnError() throws Exception {
		AppDriver.launch(); // the app prepares its device context first, as on a device
		// The f parameter names a file the server does not hold, so it answers 404.
		String url = "http://" + backend.server().getHostAndPort() + "/stores/get_static_file/?f=nochart.json";
		new GetTileJsonOverNetwork(new GetTileJsonOverNetwork.GetTileJsonOverNetworkListener() {
			public void availableJsonAsText(String text, boolean err, String errStr, String key) {
				_err = err;
				_msg = errStr;
			}
		}, url, "nochart").run();
		assertTrue(_err);
		assertTrue(_msg, _msg.contains("404"));
		// The file location comes from BaseMapSources for the same key that was passed to the
		// fetch.
		assertFalse(FileUtil.exists(BaseMapSources.getInstance().getFileUrlForBasemapSource("nochart")));
	}
}
