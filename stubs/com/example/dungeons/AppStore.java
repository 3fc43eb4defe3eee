/*
 * Stand-in for the app store's in-app billing service, which the purchase screen asks to sell an
 * item. It answers UNPAID: nothing is charged and no purchase is recorded. Only a test's own call
 * to setAnswerPaidForTest(true) makes it answer paid; it then records the purchase in the app's
 * purchase database, as the store's purchase notification would.
 */
package com.example.dungeons;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class AppStore {
	private static boolean s_answerPaid = false;

	private Context _context;

	public AppStore(Context context) {
		_context = context;
	}

	public static void setAnswerPaidForTest(boolean paid) {
		s_answerPaid = paid;
	}

	/**
	 * Returns true only when the item was paid for.
	 */
	public boolean requestPurchase(String sku) {
		if (!s_answerPaid) {
			return false;
		}
		SQLiteDatabase db = _context.openOrCreateDatabase(InAppUtil.DATABASE_NAME, Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + InAppUtil.PURCHASE_HISTORY_TABLE_NAME + " ("
				+ InAppUtil.HISTORY_ORDER_ID_COL + " TEXT PRIMARY KEY, "
				+ InAppUtil.HISTORY_PRODUCT_ID_COL + " TEXT, "
				+ InAppUtil.HISTORY_PURCHASE_TIME_COL + " INTEGER)");
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put(InAppUtil.HISTORY_ORDER_ID_COL, "order." + now);
		values.put(InAppUtil.HISTORY_PRODUCT_ID_COL, sku);
		values.put(InAppUtil.HISTORY_PURCHASE_TIME_COL, now);
		db.insert(InAppUtil.PURCHASE_HISTORY_TABLE_NAME, null, values);
		db.close();
		return true;
	}
}
