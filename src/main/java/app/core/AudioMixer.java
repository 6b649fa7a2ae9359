package app.core;

import android.os.SystemClock;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Mixes the audio chunks queued by one or more sources into a single sample stream and consumes them
 * in blocks of {@link #frameSize} samples.
 */
public final class AudioMixer {

    /**
     * A source whose startTime is more than 1500 ms before now counts as quiet and is ended on the
     * next mix.
     */
    private static final int TIMEOUT_MS = 1500;
    /**
     * Each mix call takes at most this many samples from each source, so mixed must hold at least
     * 320 entries.
     */
    public final int frameSize = 320;

    public final int backlogLimit = 3200;
    public final int bufferLimit = 32000;
    public volatile boolean running = true;
    
    /**
     * Sources being mixed, each with its queue of pending chunks.
     */
    public final HashMap<String, TimedState> sources = new HashMap<>();
    /**
     * Guards {@link #sources}.
     */
    public final Object lock = new Object();
    public Thread thread;

    public AudioMixer() {
        // intentionally empty
    }

    /**
     * Pulls queued audio samples from all active sources and adds them into one mixed frame.
     * @param mixed destination PCM frame buffer
     * @return whether a frame was mixed into {@code mixed}
     */
    public final boolean mix(int[] mixed) throws InterruptedException {
        synchronized (lock) {
            long now = SystemClock.uptimeMillis();

            // sources that went quiet are drained and then ended
            for (TimedState state : sources.values()) {
                if (now - state.startTime > TIMEOUT_MS) {
                    // Marking a quiet source active keeps it being drained; being paused stops it
                    // from going inactive and lets it be removed once count is 0.
                    state.paused = true;
                    state.active = true;
                }
            }

            // drop ended sources that have nothing left to play
            for (Iterator<Map.Entry<String, TimedState>> iterator = sources.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, TimedState> entry = iterator.next();
                if (entry.getValue().paused && entry.getValue().count == 0) {
                    iterator.remove();
                }
            }

            // A frame is mixed only when some active source still has queued samples.
            boolean available = false;
            for (TimedState state : sources.values()) {
                if (state.active && state.count > 0) {
                    available = true;
                    break;
                }
            }

            if (!available) {
                // Waiting releases the lock for up to 200 ms so producers can queue samples; mixed
                // is left untouched.
                lock.wait(100 * 2);
                return false;
            }

            // mix and free chunks as we go so they are dropped ASAP
            Arrays.fill(mixed, 0, mixed.length, 0);
            for (TimedState state : sources.values()) {
                if (!state.active) {
                    continue;
                }

                int frames = 0;
                while (frames < frameSize && !state.buffer.isEmpty()) {
                    // The head chunk is read in place, and state.index is the offset of its first
                    // unplayed sample.
                    short[] chunk = state.buffer.first();
                    // For example, with frames 300, a chunk of 100 and index 40, the copy is
                    // min(20, 60) = 20 samples.
                    int copy = Math.min(frameSize - frames, chunk.length - state.index);
                    for (int index = 0; index < copy; index++) {
                        mixed[frames + index] += chunk[state.index + index];
                    }
                    frames += copy;
                    state.index += copy;
                    // count tracks the samples left across all of this source's queued chunks.
                    state.count -= copy;
                    if (state.index >= chunk.length) {
                        state.buffer.removeFirst();
                        state.index = 0;
                    }
                }

                // A source that runs dry goes inactive unless it is paused, which keeps it until
                // it is removed.
                if (state.count == 0 && !state.paused) {
                    state.active = false;
                }
            }
        }
        // A source with fewer than frameSize samples leaves the rest of its share at the zeros set
        // by the fill.
        return true;
    }

}
