/*
 * Holds mutable state: a queue of short sample frames, two counters, paused and active flags, and
 * an uptime start set at creation.
 */
package app.core;

import android.os.SystemClock;

import kotlin.collections.ArrayDeque;

public final class TimedState {
    public final ArrayDeque<short[]> buffer = new ArrayDeque<>();
    public int count;
    public int index;
    public boolean paused;
    public long startTime = SystemClock.uptimeMillis();
    public boolean active;
}
