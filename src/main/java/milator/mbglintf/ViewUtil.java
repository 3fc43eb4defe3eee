/*
 * Looks up a string resource, returning "Unknown:" followed by the id when the lookup throws.
 */
package milator.mbglintf;

import android.content.Context;

public class ViewUtil  {
    public static String getString(Context context, int id)
    {
        String retVal;
        try {
            retVal = context.getResources().getString(id);
        } catch(Exception e) {
            retVal = "Unknown:"+id;
        }
        return retVal;
    }
}
