/*
 * Runs one of two loops for a VoiceClient, chosen by mode. Mode 0 records 16 kHz mono 16-bit
 * microphone audio and passes it in blocks to client.sendFrame while client.talking stays true.
 * Any other mode calls client.runConnection repeatedly while client.running holds; after each
 * connection ends it clears the output, the talking flag and the audio mixer, then retries 3 s
 * later.
 */
package app.core;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;

public final class RadioRunnable implements Runnable {
    public final VoiceClient owner;
    public final int mode;

    public RadioRunnable(VoiceClient owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
        VoiceClient client = owner;
        // Blocos de 3200 bytes (100 ms de PCM 16 bits mono a 16 kHz); o tamanho
        // enviado fica par para não cortar amostras.
        int minimum = AudioRecord.getMinBufferSize(
                16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is at least 12800 bytes, four 3200-byte blocks or 400 ms of audio, or larger
        // if the platform minimum demands it.
        int bufferSize = Math.max(minimum, 12800);
        AudioRecord recorder = null;
        try {
            // VOICE_COMMUNICATION usa os efeitos de voz da plataforma.
            recorder = new AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        } catch (Exception ignored) {
        }
        // If the recorder cannot be built or initialised, the UI gets an error event and talking
        // is cleared, so no send loop runs.
        if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            if (recorder != null) recorder.release();
            client.uiCallback.invoke(
                    "{\"ev\":\"mic\",\"erro\":\"Não foi possível usar o microfone\"}");
            client.setTalking(false);
            return;
        }

        AcousticEchoCanceler echoCanceler = null;
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                // create can return null, which is checked before enabling. Any throw leaves
                // recording to go ahead without echo cancellation.
                echoCanceler = AcousticEchoCanceler.create(recorder.getAudioSessionId());
                if (echoCanceler != null) echoCanceler.setEnabled(true);
            }
        } catch (Throwable ignored) {
            /* Sem cancelador de eco, grava assim mesmo. */
            echoCanceler = null;
        }

        byte[] block = new byte[3200];
        try {
            recorder.startRecording();
            while (client.talking && !Thread.currentThread().isInterrupted()) {
                int read = 0;
                // Fills the block until it is full. A read of zero or less, or talking being
                // cleared, sends whatever part of the block is already filled.
                while (read < 3200 && client.talking) {
                    int n = recorder.read(block, read, 3200 - read);
                    if (n <= 0) break;
                    read += n;
                }
                if (read >= 2 && client.talking) {
                    // Clearing the low bit keeps whole 16-bit samples: 3199 bytes read become 3198
                    // sent, and a read under 2 bytes sends nothing.
                    client.sendFrame(block, 2, read & ~1);
                }
            }
        } catch (Exception ignored) {
            /* Falha de captura encerra a gravação. */
        } finally {
            try {
                // stop may throw if recording never started; the release calls below still run.
                recorder.stop();
            } catch (Throwable ignored) {
                /* stop pode falhar; a liberação segue mesmo assim. */
            }
            if (echoCanceler != null) echoCanceler.release();
            recorder.release();
        }
            } break;
            default: {
        VoiceClient client = owner;
        // Ao perder a conexão, espera 3 s e tenta de novo.
        long delay = 3000;
        while (client.running) {
            try {
                client.runConnection();
            } catch (Exception ignored) {
            }
            // Conexão encerrada: para a transmissão e o áudio em curso.
            client.out = null;
            client.talking = false;
            app.core.AudioMixer audioMixer = client.audio;
            if (audioMixer != null) {
                // Stops the mixer, empties its sources under its lock and wakes any thread waiting
                // on that lock.
                audioMixer.running = false;
                synchronized (audioMixer.lock) {
                    audioMixer.sources.clear();
                    audioMixer.lock.notifyAll();
                }
            }
            client.audio = null;
            if (client.running) {
                // The off state is reported only while the client still counts as running.
                client.uiCallback.invoke("{\"ev\":\"estado\",\"on\":false}");
            }
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ignored) {
                // An interrupt during the retry delay ends the loop even if running is still true.
                break;
            }
        }
            }
        }
    }
}
