package app.core;

import android.os.SystemClock;

import app.collections.LogBuffer;

/**
 * Mutable state record. startTime is taken from the monotonic uptime clock.
 */
public final class TimedState {
    public final LogBuffer<short[]> buffer = new LogBuffer<>();
    public int count;
    public int index;
    public boolean paused;
    public long startTime = SystemClock.uptimeMillis();
    public boolean active;
}
