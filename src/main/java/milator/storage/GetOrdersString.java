/*
 * Caches a JSON string of in-app transactions. The first execute call fetches it only when in-app
 * billing is needed and the purchase database exists, and later calls do nothing; getOrdersString
 * returns null until then, or when either check fails.
 */
package milator.storage;

import android.content.Context;

import com.example.dungeons.InAppUtil;

public class GetOrdersString {
	
	private String _ordersString = null;
	private boolean _ordersStringCached = false;
	
	public void execute(Context callingContext) {
		if (!_ordersStringCached) {
			boolean inAppPackage = AppType.getInAppBillingNeeded();
			if (inAppPackage) {
				boolean dbExists = InAppUtil.inAppPurchaseDbExists(callingContext);
				if (dbExists) {
					_ordersString = InAppUtil.allTransactionJsonString(callingContext);
				}
			}
			// This flag is set even when nothing was fetched, so the checks are not repeated.
			_ordersStringCached = true;
		}
	}
	
	public String getOrdersString() {
		return _ordersString;
	}
}
