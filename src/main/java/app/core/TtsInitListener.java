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
    public final void onInit(int status) {
        // On failure speechReady is left as it was and pending
        // text is kept.
        if (status != TextToSpeech.SUCCESS) {
            return;
        }
        TextToSpeech textToSpeech = activity.textToSpeech;
        if (textToSpeech != null) {
            textToSpeech.setLanguage(new Locale("pt", "BR"));
        }
        activity.speechReady = true;
        String pendingText = activity.pendingSpeech;
        if (pendingText != null) {
            TextToSpeech engine = activity.textToSpeech;
            if (engine != null) {
                // QUEUE_ADD plays the text after anything already queued.
                engine.speak(pendingText, TextToSpeech.QUEUE_ADD, null, null);
            }
        }
        // Text held in pendingSpeech while the engine started is spoken once, then cleared so it is not
        // repeated.
        activity.pendingSpeech = null;
    }
}
