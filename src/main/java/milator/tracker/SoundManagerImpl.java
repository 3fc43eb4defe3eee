/*
 * Plays one bundled sound through a SoundPool on the music stream, scaled to that stream's current
 * volume. The constructor loads the sound, both play methods play it once with no repeat, and
 * shutdown releases the pool. After shutdown, play calls reach a null pool, and the catch block
 * silently ignores the failure.
 */
package milator.tracker;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import milator.view.R;

public class SoundManagerImpl extends SoundManager {

	private SoundPool _soundPool;
	private boolean _loaded;
	
	private int _soundId;
	
	private Context _context;
	
	public SoundManagerImpl(Context context) {
		_context = context;
		
		_loaded = true;
		
		// Up to two sounds can play at once on the music stream; the sound is loaded at priority
		// 1.
		_soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC,0);
        _soundId = _soundPool.load(_context, R.raw.tingsound, 1);		
	}
	
	private void playTingSound(int repeatMode) {
		
		//repeatMode 0 - no repeat
		
        AudioManager mgr = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
        float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Converts the current stream level into the 0 to 1 range that SoundPool.play takes; for
        // example, level 5 of 15 plays at about 0.33.
        float volume = streamVolumeCurrent / streamVolumeMax;
        
        if(_loaded){
        	
        	try {
        		
        		_soundPool.play(_soundId, volume, volume, 1, repeatMode, 1f);
        		
        	} catch (Exception ex) {
            	//do nothing
            }
        		        	
        }		
	}
	
	public void playTingSound() {
		playTingSound(0);
	}
	
	public void playAlarmSound() {
		playTingSound(0);
	}
	
	/**
	 * Releases the pool once and nulls it, so a second shutdown does nothing.
	 */
	public void shutdown() {
		
		try {
			if (_soundPool != null) {
				_soundPool.release();				
				_soundPool = null;
			}
		} catch(Exception ex) {
			//just ignore
		}
		
	}
	
}
