package com.example.dungeons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import milator.storage.RestUrls;
import milator.view.R;
import milator.view.VectorBasedListAdapter;

/** The purchase screen: the catalogue from a loopback server is listed, and the store answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class DungeonsTest {

	private static final String CATALOG = "<catalog><item sku=\"chart.gulf\" managed=\"1\">Gulf charts</item>"
			+ "<item sku=\"chart.bay\" managed=\"0\">Bay charts</item></catalog>";

	private HttpServer _server;

	@Before
	public void startCatalogServer() throws Exception {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/stores/get_static_file/", exchange -> {
			byte[] body = CATALOG.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		_server.start();
		RestUrls.getInstance().setBaseDomain("127.0.0.1:" + _server.getAddress().getPort());
	}

	@After
	public void stopCatalogServer() {
		_server.stop(0);
	}

	@Test
	public void choosingAListedItemShowsTheUnpaidAnswerAndRecordsNoOrder() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Dungeons.class);
		Dungeons activity = Robolectric.buildActivity(Dungeons.class, intent).setup().get();
		ListView list = (ListView)activity.findViewById(R.id.dungeonsCatalogList);
		for (int i = 0; i < 200 && list.getAdapter().getCount() < 2; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Bay charts", ((VectorBasedListAdapter.KeyValueListElement)list.getAdapter().getItem(1)).getName());

		list.performItemClick(null, 1, 1);

		AlertDialog answer = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(answer.isShowing());
		assertEquals("Bay charts was not purchased: the store answered unpaid.",
				shadowOf(answer).getMessage().toString());
		assertFalse(InAppUtil.inAppPurchaseDbExists(activity));
		assertEquals("", InAppUtil.allTransactionJsonString(activity));
	}
}
