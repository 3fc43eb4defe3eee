package milator.backgroundmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import milator.storage.RestUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The list of background map sources is fetched as text from the server (here a loopback one);
 * a missing list comes back as an error.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseMapSourcesFetchTest {
	private static final String SOURCES = "osm,OpenStreetMap,http://tiles.example/{z}/{x}/{y}.png\n";

	private HttpServer _server;
	private volatile int _status = 200;
	private String _path;
	private String _text;
	private boolean _err;
	private String _errStr;

	@Before
	public void startServer() throws Exception {
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		_server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				_path = ex.getRequestURI().toString();
				byte[] body = SOURCES.getBytes("UTF-8");
				ex.sendResponseHeaders(_status, _status == 200 ? body.length : -1);
				OutputStream os = ex.getResponseBody();
				if (_status == 200) os.write(body);
				os.close();
			}
		});
		_server.start();
		RestUrls.getInstance().setBaseDomain("127.0.0.1:" + _server.getAddress().getPort());
	}

	@After
	public void stopServer() {
		_server.stop(0);
	}

	private void fetch() {
		new PopulateBaseMapSourcesOverNetwork(new PopulateBaseMapSourcesOverNetwork.PopulateBaseMapSourcesOverNetworkListener() {
			public void availableSourcesAsText(String text, boolean err, String errStr) {
				_text = text;
				_err = err;
				_errStr = errStr;
			}
		}).run();
	}

	@Test
	public void sourcesListArrivesAsText() {
		fetch();
		assertFalse(_errStr, _err);
		assertEquals(SOURCES, _text);
		assertTrue(_path, _path.startsWith("/stores/get_static_file/?") && _path.contains("bgmaps.txt"));
	}

	@Test
	public void missingListIsAnError() {
		_status = 404;
		fetch();
		assertTrue(_err);
		assertNull(_text);
		assertTrue(_errStr, _errStr.contains("404"));
	}
}
