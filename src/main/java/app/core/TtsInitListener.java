package app.core;

import android.speech.tts.TextToSpeech;

import com.telrano.app.MainActivity;

import java.util.Locale;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final MainActivity activity;

    public TtsInitListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onInit(int i) {
        // Status 0 is TextToSpeech.SUCCESS. On failure speechReady is left as it was and pending
        // text is kept.
        if (i != 0) {
            return;
        }
        MainActivity mainActivity = this.activity;
        TextToSpeech textToSpeech = mainActivity.textToSpeech;
        if (textToSpeech != null) {
            textToSpeech.setLanguage(new Locale("pt", "BR"));
        }
        mainActivity.speechReady = true;
        String str = mainActivity.language;
        if (str != null) {
            TextToSpeech pendingSpeech = mainActivity.textToSpeech;
            if (pendingSpeech != null) {
                // Queue mode 1 is QUEUE_ADD, so the text plays after anything already queued.
                pendingSpeech.speak(str, 1, null, null);
            }
        }
        // Text held in language while the engine started is spoken once, then cleared so it is not
        // repeated.
        mainActivity.language = null;
    }
}
