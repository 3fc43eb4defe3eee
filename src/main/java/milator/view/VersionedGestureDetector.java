/*
 * Builds a pinch-scale gesture detector for the running platform. newInstance returns a
 * FroyoDetector on SDK 8 or later, and null on older versions or when the version string fails to
 * parse, so callers must check for null.
 */
package milator.view;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;

public abstract class VersionedGestureDetector
{
    public interface OnGestureListener
    {
    	public boolean onScale(float scaleFactor);
	};

    public abstract boolean onTouchEvent(MotionEvent event);
    
    public static VersionedGestureDetector newInstance(Context context, OnGestureListener listener)
    {
        VersionedGestureDetector detector = null;
        try
        {
        	final int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
        	if (sdkVersion >= 8)
        	{
        		detector = new FroyoDetector(context, listener);
        	}
        }
        catch(Exception e)
        {
        }
        
        return detector;
    }
}
