/*
 * Reports whether the active network is connected. It gives false when the connectivity service or
 * active network is missing, or when an exception is raised, which is logged.
 */
package milator.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	public static boolean connectedToNetwork(Context c) {
		boolean isConnected = false;

		try {
			ConnectivityManager conMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info;
			if (null != conMgr) {
				info = conMgr.getActiveNetworkInfo();
				if (null != info) {
					isConnected = info.isConnected();
				}
			}
		} catch (Exception ign) {
			Dbg.println("connectedToNetwork:" + ign.toString());
		}

		return isConnected;
	}

}
