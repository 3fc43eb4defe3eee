/*
 * Speaks text through Android's TextToSpeech. The constructor starts engine initialization, which
 * reports back through onInit; sayText is enabled only after a SUCCESS status and acceptance of US
 * English, and calls before that are silently ignored. shutdown releases the engine and nulls it,
 * after which sayText does nothing and a late onInit only logs.
 */
package milator.tracker;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import milator.util.Dbg;

class TtsHelperImpl extends TtsHelper implements TextToSpeech.OnInitListener {

    private TextToSpeech mTts;

    private boolean _initDoneSucc = false;

    TtsHelperImpl(Context context) 
    {
        mTts = new TextToSpeech(context, this);
    }

    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            if (mTts ==  null) {
                Dbg.println("TTS was shutdown before init completed.");
            }
            else {
                int result = mTts.setLanguage(Locale.US);
                // Any other result, such as language or country available, counts as usable.
                if (result != TextToSpeech.LANG_MISSING_DATA
                        && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                    _initDoneSucc = true;
                } else {
                    Dbg.println("Language is not available.");
                }
            }
        } else {
            // Initialization failed.
            Dbg.println("Could not initialize TextToSpeech.");
        }
    }

    public void sayText(String text) 
    {
        if (_initDoneSucc && mTts != null) 
        {
            mTts.speak(text, 
                       TextToSpeech.QUEUE_FLUSH,  // Drop all pending entries in the playback queue.
                       null);
        }
    }

    public void shutdown() 
    {
        if (mTts != null) 
        {
            mTts.shutdown();
            mTts = null;
        }
    }
}
