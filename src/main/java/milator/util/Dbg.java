/*
 * Writes info-level log lines with an empty tag and shows toast messages of long duration.
 */
package milator.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class Dbg {
	public static void println(String str){
		Log.i("", str);
	}
	
	public static void ToastMessage(Context context, String str){
		Toast.makeText(context, str, Toast.LENGTH_LONG).show();
	}
}
