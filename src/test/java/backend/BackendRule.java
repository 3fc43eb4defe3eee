/*
 * JUnit rule that makes a temporary folder, starts a BackendServer with an uploads subfolder in it
 * before each test, and stops the server and deletes the folder after.
 */
package backend;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * For Robolectric tests of network jobs: runs the backend stand-in on a free loopback port with the
 * app pointed at it, as the start does, and stops it after.
 */
public class BackendRule extends ExternalResource {
	private TemporaryFolder _tmp = new TemporaryFolder();
	private BackendServer _server;

	protected void before() throws Throwable {
		// The folder must exist before newFolder can make the uploads directory inside it.
		_tmp.create();
		_server = BackendServer.startForApp(_tmp.newFolder("uploads"));
	}

	protected void after() {
		// The server is stopped before its uploads folder is removed.
		_server.stop();
		_tmp.delete();
	}

	public BackendServer server() {
		return _server;
	}
}
