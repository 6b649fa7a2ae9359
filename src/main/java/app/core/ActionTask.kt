/*
 * Runs one action on behalf of MainActivity, chosen by taskId when the Runnable executes. Id 0
 * reads a version string from a JSON endpoint and compares it, part by part, with the installed
 * versionName, and it posts a BackgroundTask to the main handler only when the remote version is
 * newer. Ids 1 to 4 call into the activity, and any other id finishes it.
 */
package app.core

import android.Manifest
import android.content.Context
import android.content.Intent
import com.telrano.app.MainActivity
import com.telrano.app.ServerService
import java.io.Serializable
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class ActionTask(val taskId: Int, val activity: MainActivity) : Runnable {

    override fun run() {
        when (this.taskId) {
            0 -> {
                // Any network, timeout or JSON failure becomes a null result, which turns into an
                // empty string, so the check returns quietly below.
                val result = runCatching {
                    val conn = URL("https://updates.example/api/app/versoes").openConnection() as HttpsURLConnection
                    try {
                        conn.connectTimeout = 4000; conn.readTimeout = 4000; conn.useCaches = false
                        JSONObject(String(conn.inputStream.use { it.readBytes() })).optString("android")
                    } finally { conn.disconnect() }
                }
                val latest = result.getOrNull().orEmpty()
                if (latest.isEmpty()) return

                val current = activity.runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: return
                // Parts that are not numbers count as 0, so "1.2b" compares as 1.0. Missing parts
                // are padded with 0, so "2" equals "2.0". Example: latest "1.10" against current
                // "1.9" gives 10 - 9 = 1 at index 1, so the task is posted.
                val latestParts = latest.split('.').map { it.toIntOrNull() ?: 0 }
                val currentParts = current.split('.').map { it.toIntOrNull() ?: 0 }
                val length = maxOf(latestParts.size, currentParts.size)
                for (index in 0 until length) {
                    val diff = latestParts.getOrElse(index) { 0 } - currentParts.getOrElse(index) { 0 }
                    if (diff != 0) {
                        // The first part that differs decides. A negative diff means the installed
                        // build is newer, and nothing is posted.
                        if (diff > 0) activity.mainHandler.post(BackgroundTask(activity, latest, current as Serializable, 0))
                        return
                    }
                }
            }
            1 -> activity.requestBluetoothPermissions()
            2 -> activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 5)
            // Content is shown only while the web client has not flagged an error.
            3 -> if (!activity.showingError) activity.showContent()
            // Marks the server as off in prefs, stops ServerService, clears the stored server data
            // and then restarts the search with no argument.
            4 -> {
                activity.getSharedPreferences("servidor", Context.MODE_PRIVATE).edit().putBoolean("ligado", false).apply()
                activity.stopService(Intent(activity, ServerService::class.java))
                activity.clearServerPrefs()
                activity.startSearch(null)
            }
            else -> activity.finish()
        }
    }
}
