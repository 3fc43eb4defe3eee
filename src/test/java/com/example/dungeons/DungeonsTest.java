/*
 * Opens the Dungeons screen with the backend rule running, waits for the catalogue list to fill,
 * picks the second item, and checks the dialog text and that no purchase database or transaction
 * record was left.
 */
package com.example.dungeons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import backend.BackendRule;
import milator.AppDriver;
import milator.view.R;
import milator.view.VectorBasedListAdapter;

/** The purchase screen: the catalogue from the backend stand-in is listed, and the store answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class DungeonsTest {

	/**
	 * Starts the server before each test and stops it after, so the catalogue request gets an
	 * answer.
	 */
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void choosingAListedItemShowsTheUnpaidAnswerAndRecordsNoOrder() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Dungeons.class);
		Dungeons activity = Robolectric.buildActivity(Dungeons.class, intent).setup().get();
		ListView list = (ListView)activity.findViewById(R.id.dungeonsCatalogList);
		// Polls up to 200 times, 25 ms apart, about 5 s in all, letting the app's queued work run
		// through AppDriver.idle until the adapter has rows.
		for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
			Thread.sleep(25);
			AppDriver.idle();
		}
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Canada Marine Charts (1 year)",
				((VectorBasedListAdapter.KeyValueListElement)list.getAdapter().getItem(1)).getName());

		// Position and id are both 1: the row whose name was just checked.
		list.performItemClick(null, 1, 1);

		AlertDialog answer = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(answer.isShowing());
		assertEquals("Canada Marine Charts (1 year) was not purchased: the store answered unpaid.",
				shadowOf(answer).getMessage().toString());
		// After the unpaid answer neither the purchase database nor any stored transaction JSON
		// may exist.
		assertFalse(InAppUtil.inAppPurchaseDbExists(activity));
		assertEquals("", InAppUtil.allTransactionJsonString(activity));
	}
}
