/*
 * Static helpers shared by the activity, the service and the network callback. They give the data
 * folder path, keep a persisted on/off flag, start the foreground service and keep a bounded
 * in-memory log.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import kotlin.collections.ArrayDeque;
import kotlin.jvm.internal.Intrinsics;
import com.telrano.app.ServerService;

import java.io.File;

public final class ServerControl {
    public static File dataFile(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // This is the same folder where NetworkRouteCallback writes and deletes "rota".
        return new File(context.getFilesDir(), "dados");
    }

    public static boolean isServerOn(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The flag reads false until startServer has stored it.
        return context.getSharedPreferences("servidor", Context.MODE_PRIVATE).getBoolean("ligado", false);
    }

    public static void startServer(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The flag is stored before the service is started, and apply() writes it to disk
        // asynchronously.
        context.getSharedPreferences("servidor", Context.MODE_PRIVATE).edit().putBoolean("ligado", true).apply();
        context.startForegroundService(new Intent(context, ServerService.class));
    }

    public static final void appendLog(ServerControl serverControl, String line) {
        // Each line goes both to logcat and to the shared ServerService.monitor deque.
        Log.i("telrano-servidor", line);
        ArrayDeque<String> logBuffer = ServerService.monitor;
        // Locking the deque itself keeps appends and trims from different threads from
        // interleaving.
        synchronized (logBuffer) {
            logBuffer.addLast(line);
            // Keep only the newest 400 lines
            while (logBuffer.size() > 400) {
                logBuffer.removeFirst();
            }
        }
    }
}
