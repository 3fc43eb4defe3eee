/*
 * Abstract sound player whose factory returns a SoundManagerImpl, or null when construction
 * throws, so callers must check for null.
 */
package milator.tracker;

import android.content.Context;

public abstract class SoundManager {

	public abstract void playTingSound();
	public abstract void playAlarmSound();
	
	public abstract void shutdown();
	
	public static SoundManager newInstance(Context context) {
		
		SoundManager inst = null;
		try {
			inst = new SoundManagerImpl(context);
		} catch (Exception e) {
			inst = null;
		}
		
		return inst;
	}
}
