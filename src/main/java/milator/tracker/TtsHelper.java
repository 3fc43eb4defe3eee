package milator.tracker;

import android.content.Context;
import android.os.Build;

/**
 * Factory wrapper so TtsHelperImpl, which uses TextToSpeech, is loaded only when that class is
 * present.
 */
public abstract class TtsHelper 
{

    // This call will be successful on API level >= 4. Otherwise, null is returned.
    public static TtsHelper newInstance(Context context)
    {
        TtsHelperImpl impl = null;
        try
        {
            // Build.VERSION.SDK is a string; a parse failure is caught and gives null.
            int sdkVersion = Integer.parseInt(Build.VERSION.SDK);     
            if  (sdkVersion < 4)
            {
                // impl cannot be created here because the TtsHelperImpl constructor is guaranteed to throw a VerifyError 
            }
            else
            {
                impl = new TtsHelperImpl(context);
            }
        }
        catch (Exception ex)
        {
            // return null
        }

        return impl;
    }

    public abstract void sayText(String text);
    public abstract void shutdown();
    
}
