package backend;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import milator.storage.DeviceContext;

/**
 * For Robolectric tests of network jobs: prepares the app's device context as its start does,
 * runs the backend stand-in on a free loopback port with the app pointed at it, stops it after.
 */
public class BackendRule extends ExternalResource {
	private TemporaryFolder _tmp = new TemporaryFolder();
	private BackendServer _server;

	protected void before() throws Throwable {
		DeviceContext.prepareDeviceContextNoUI(RuntimeEnvironment.getApplication());
		_tmp.create();
		_server = BackendServer.startForApp(_tmp.newFolder("uploads"));
	}

	protected void after() {
		_server.stop();
		_tmp.delete();
	}

	public BackendServer server() {
		return _server;
	}
}
