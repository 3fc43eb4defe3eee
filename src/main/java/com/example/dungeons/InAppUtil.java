/*
 * Turns the rows of the history table in the app's purchase database into one JSON array text,
 * each row an object with orderId, productId and purchaseTime. The database is opened read-only
 * and closed again on every call.
 */
package com.example.dungeons;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import milator.util.Dbg;

/**
 * Reads the in-app purchases recorded in the local purchase database, for the orders parameter of
 * server requests.
 */
public class InAppUtil {
	static final String DATABASE_NAME = "purchase.db";
	static final String PURCHASE_HISTORY_TABLE_NAME = "history";
	static final String HISTORY_ORDER_ID_COL = "_id";
	static final String HISTORY_PRODUCT_ID_COL = "productId";
	static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";

	public static boolean inAppPurchaseDbExists(Context context) {
		return context.getDatabasePath(DATABASE_NAME).exists();
	}

	/**
	 * All recorded transactions as one JSON array; empty text when none are recorded.
	 */
	public static String allTransactionJsonString(Context context) {
		// Stays empty when the database file is missing, the table has no rows, or building the
		// JSON fails.
		String retVal = "";
		if (inAppPurchaseDbExists(context)) {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(),
					null, SQLiteDatabase.OPEN_READONLY);
			Cursor cursor = null;
			try {
				cursor = db.query(PURCHASE_HISTORY_TABLE_NAME, new String[] {HISTORY_ORDER_ID_COL,
						HISTORY_PRODUCT_ID_COL, HISTORY_PURCHASE_TIME_COL}, null, null, null, null, null);
				JSONArray transactions = new JSONArray();
				while (cursor.moveToNext()) {
					JSONObject transaction = new JSONObject();
					// Column indexes 0 to 2 follow the order of the projection above.
					transaction.put("orderId", cursor.getString(0));
					transaction.put("productId", cursor.getString(1));
					transaction.put("purchaseTime", cursor.getLong(2));
					transactions.put(transaction);
				}
				if (transactions.length() > 0) {
					retVal = transactions.toString();
				}
			}
			catch (JSONException ex) {
				Dbg.println("InAppUtil: " + ex.toString());
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}
		return retVal;
	}
}
