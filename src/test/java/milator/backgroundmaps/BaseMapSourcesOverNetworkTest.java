package milator.backgroundmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendRule;
import milator.util.FileUtil;
import milator.util.Triplet;

/** Settings: refresh the background map sources (bgmaps.txt), then fetch a chosen source's TileJSON. */
@RunWith(RobolectricTestRunner.class)
public class BaseMapSourcesOverNetworkTest {

	@Rule
	public BackendRule backend = new BackendRule();

	private Vector _sources;
	private boolean _err;
	private String _msg;

	@Test
	public void refreshListsTheSourcesAndAChosenOnesTileJsonIsSaved() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		BaseMapSources bms = BaseMapSources.getInstance();
		bms.refreshAvailableSources(new BaseMapSources.BaseMapSourcesRefreshListener() {
			public void basemapSourcesRefreshed(Vector v, boolean err, String errStr) {
				_sources = v;
				_err = err;
				_msg = errStr;
				done.countDown();
			}
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertFalse(_msg, _err);
		String keys = "";
		for (int i = 0; i < _sources.size(); i++) {
			Triplet t = (Triplet) _sources.elementAt(i);
			keys += t.first + "=" + t.second + ";";
		}
		assertEquals("basemap=Offline (Default);daychart=Day Chart Background;duskchart=Dusk Chart Background;"
			+ "refresh_avail_sources=Refresh Available Sources;", keys);

		String host = backend.server().getHostAndPort();
		String url = bms.getBaseMapJsonUrl("duskchart");
		assertEquals("http://" + host + "/stores/get_static_file/?f=duskchart.json", url);
		new GetTileJsonOverNetwork(new GetTileJsonOverNetwork.GetTileJsonOverNetworkListener() {
			public void availableJsonAsText(String text, boolean err, String errStr, String key) {
				_err = err;
				_msg = errStr;
			}
		}, url, "duskchart").run();
		assertFalse(_msg, _err);
		String saved = FileUtil.readStringFromFile(bms.getFileUrlForBasemapSource("duskchart"));
		assertTrue(saved, saved.contains("\"tiles\": [\"http://" + host + "/tiles/duskchart/{z}/{x}/{y}.png\"]"));
	}
}
