/*
 * Starts a loopback HTTP server whose only handler blocks until released, runs an
 * AsynchronousHttpUrlGetter against it on its own thread, cancels the getter once the request has
 * arrived, and only then lets the server answer. The two latches set the order: requested makes
 * cancel() happen while the fetch waits for its response, and release holds that response back
 * until after cancel(). The receiver appends one word per callback, so an empty buffer at the end
 * shows that no callback of any kind ran.
 */
package milator.network;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A fetch cancelled while the server is still answering reports nothing, not even an error.
 */
public class AsynchronousHttpUrlGetterTest {

	@Test
	public void cancelledFetchMakesNoCallback() throws Exception {
		final CountDownLatch requested = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// Port 0 lets the system choose a free port. The real port is read back from getAddress()
		// when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				requested.countDown();
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				// The declared length 2 matches the two bytes of "ok" written below.
				ex.sendResponseHeaders(200, 2);
				OutputStream os = ex.getResponseBody();
				os.write("ok".getBytes());
				os.close();
			}
		});
		server.start();
		// Any callbacks would run on the worker thread. They append here and are read on the test
		// thread after join.
		final StringBuffer calls = new StringBuffer();
		AsynchronousHttpUrlGetter ahug = new AsynchronousHttpUrlGetter(new HttpUrlTextReceiver() {
			public void setUrlText(Object userData, String url, String text, boolean errOccurred, String errMsg) {
				calls.append("text ");
			}
			public void allUrlsFetched() {
				calls.append("all ");
			}
			public void unforeSeenException(String ex) {
				calls.append("exception ");
			}
		});
		ahug.addUrl(null, "http://127.0.0.1:" + server.getAddress().getPort() + "/slow");
		Thread worker = new Thread(ahug);
		worker.start();
		// Waits at most 10 seconds for the handler to be entered, so that cancel() lands while the
		// fetch is blocked.
		requested.await(10, TimeUnit.SECONDS);
		ahug.cancel();
		release.countDown();
		// The join is limited to 10 seconds. The assertion then reads whatever has been appended
		// by that time.
		worker.join(10000);
		server.stop(0);
		assertEquals("", calls.toString());
	}
}
