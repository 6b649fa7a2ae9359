package app.util;

/**
 * Audio settings of the voice radio: 16 kHz mono 16-bit PCM in 20 ms frames, the same frame the
 * mixer plays.
 */
public final class VoiceConfig {
    public static final int sampleRate = 16000;
    /** Samples in one microphone frame (20 ms). */
    public static final int micFrameSamples = 320;
    /** RMS level below which a microphone frame counts as silence and is not sent. */
    public static final double vadThreshold = 300.0;

    private VoiceConfig() {
    }
}
