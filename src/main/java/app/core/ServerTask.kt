/*
 * A Runnable whose integer id picks one job: show a toast or loading text, pass text into the web
 * page, run an API fetch in the background, speak text aloud, or, for id 1, find the server and
 * hand a ScanFound, ScanNotFound or UnreachableResult to ConnectionTask on the main handler. Discovery
 * with no text and no local server goes step by step: bind to Wi-Fi, probe host 3 of the device's
 * subnet, scan hosts 101..254 while a BackgroundTask lookup runs in parallel, ask the cloud
 * endpoint using the stored org, then scan hosts 1..100. Every miss adds a line to a report, and
 * the first hit ends the search. The scans and the lookup share one AtomicReference slot for the
 * first hit.
 */
package app.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.widget.Toast
import app.util.Failure
import com.telrano.app.MainActivity
import com.telrano.app.R
import com.telrano.app.ServerService
import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Ids 1 and 2 block on network calls and send their outcome back through activity.mainHandler, so
 * they belong on a worker thread. The other ids touch views or speech and belong on the main
 * thread.
 */
class ServerTask(val activity: MainActivity, val text: String?, val id: Int) : Runnable {

    /**
     * With no id given the task is the server search (id 1).
     */
    constructor(activity: MainActivity, text: String?) : this(activity, text, 1)

    override fun run() {
        when (id) {
            2 -> {
                val reply = runCatching {
                    // runCatching keeps a failed fetch as a Result instead of throwing, so
                    // BackgroundTask receives success and failure alike on the main thread.
                    SecureHttpClient.fetch(activity.apiClient, text!!, emptyMap(), 0)
                }
                // BackgroundTask kind 1 takes the response, or a Failure carrying the error.
                activity.mainHandler.post(BackgroundTask(activity, reply.getOrElse { Failure(it) }, text, 1))
            }
            3 -> {
                // Skipped once the activity is destroyed, so a late update never writes into a
                // finished screen.
                if (!activity.isDestroyed) activity.loadingStep.text = text
            }
            4 -> {
                if (!activity.isDestroyed) {
                    // JSONObject.quote turns any text into one quoted, escaped script string, so
                    // quotes or newlines in it cannot break the call. The leading check makes the
                    // script do nothing if the page has not defined the hook.
                    activity.webView.evaluateJavascript("window.__telranoVoz && window.__telranoVoz(" + JSONObject.quote(text) + ")", null)
                }
            }
            6 -> {
                // Same call as id 4, but without the isDestroyed check.
                activity.webView.evaluateJavascript("window.__telranoVoz && window.__telranoVoz(" + JSONObject.quote(text) + ")", null)
            }
            5 -> {
                if (!activity.isDestroyed) {
                    // The text runs as raw script, with no quoting, unlike ids 4 and 6.
                    activity.webView.evaluateJavascript(this.text, null)
                }
            }
            0 -> {
                Toast.makeText(activity, this.text, Toast.LENGTH_LONG).show()
            }
            1 -> {
                // The run block yields the result object, and each return@run leaves it at the
                // first address that answers.
                val result = run {
                    if (text == null) {
                        // No address given and no server on this device, so the server has to be
                        // found on the network.
                        if (!ServerControl.isServerOn(activity)) {
                            val otherServers = activity.otherServers
                            val cm = activity.getSystemService(ConnectivityManager::class.java)
                            // Route this process's traffic over Wi-Fi, where the server is expected
                            val wifi = if (cm != null) {
                                cm.allNetworks.firstOrNull { network ->
                                    cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
                                }
                            } else null
                            // Binding sends this process's later sockets and lookups over Wi-Fi
                            // even when another network is the default. A null wifi clears any
                            // earlier binding.
                            cm?.bindProcessToNetwork(wifi)
                            val report = ArrayList<String>()
                            // Cleared before scanning. Whatever the list holds at the end is added
                            // to the report in sorted order.
                            otherServers.clear()
                            val prefs = activity.getSharedPreferences("telrano", Context.MODE_PRIVATE)
                            val lastUrl = prefs.getString("lastUrl", null)
                            val lastIpRaw = prefs.getString("lastIp", null)
                            // The saved address is kept only if it parses as a non-loopback IPv4
                            // address. An IPv6 or unparsable value becomes null and is never
                            // tried.
                            val lastIp = lastIpRaw?.let { runCatching { InetAddress.getByName(it) }.getOrNull() }
                                ?.takeIf { it is Inet4Address && !it.isLoopbackAddress }
                            // Expected server address: this device's Wi-Fi subnet with host part 3
                            val hostWifi = if (wifi != null) {
                                cm?.getLinkProperties(wifi)?.linkAddresses
                                    ?.map { it.address }
                                    ?.firstOrNull { it is Inet4Address }
                                    ?.let { own ->
                                        val bytes = own.address.copyOf()
                                        bytes[3] = 3
                                        // Null when this device is itself host 3, so it never
                                        // probes itself. The report then gets the no-Wi-Fi line.
                                        InetAddress.getByAddress(bytes).takeIf { it != own }
                                    }
                            } else null
                            if (hostWifi == null) {
                                report += activity.getString(R.string.report_no_wifi)
                            } else {
                                activity.postLoadingStep(activity.getString(R.string.step_fixed, hostWifi.hostAddress))
                                val port = activity.probeServerPort(hostWifi)
                                // An answer here skips every scan and the cloud step.
                                if (port != null) return@run resolveServerUrl(lastUrl, lastIp, activity, hostWifi, port)
                                report += activity.getString(R.string.report_no_answer, hostWifi.hostAddress)
                            }
                            // slot holds the first ScanFound from any source. fallback goes to the
                            // lookup task and is read afterwards only to word the report line.
                            val slot = AtomicReference<ScanFound>()
                            val scanExecutor = Executors.newSingleThreadExecutor()
                            val fallback = Ref.ObjectRef<InetAddress?>()
                            val found = try {
                                // The single-thread executor runs the lookup alongside the address
                                // scan below.
                                val mdnsAttempt = scanExecutor.submit(
                                    BackgroundTask(activity, fallback, slot, 2)
                                )
                                if (hostWifi != null) {
                                    val skipHost = if (lastIp != null && lastIp != hostWifi) lastIp else null
                                    val seen = if (skipHost != null) listOf(skipHost) else emptyList()
                                    val preferred = 101..254
                                    val rest = buildList {
                                        for (ip in activity.buildAddressRange(hostWifi, preferred)) {
                                            if (ip != hostWifi && ip != lastIp) add(ip)
                                        }
                                    }
                                    val candidates = ArrayList<InetAddress>(seen.size + rest.size).apply { addAll(seen); addAll(rest) }
                                    // ProbeCallback gets 0 here and 1 for the low-range scan
                                    // later.
                                    activity.scanAddresses(candidates, R.string.step_scan_high, activity.ipPrefix(hostWifi), slot, ProbeCallback(lastUrl, lastIp, activity, 0))
                                } else if (lastIp != null) {
                                    activity.postLoadingStep(activity.getString(R.string.step_last, lastIp.hostAddress))
                                    val port = activity.probeServerPort(lastIp)
                                    // compareAndSet keeps an earlier hit from the lookup instead
                                    // of overwriting it.
                                    if (port != null) slot.compareAndSet(null, resolveServerUrl(lastUrl, lastIp, activity, lastIp, port))
                                }
                                // Give the background lookup a few seconds if nothing answered yet
                                if (slot.get() == null) {
                                    // Waits at most 5000 ms. A timeout or failure of the lookup is
                                    // swallowed, and only the slot is read afterwards.
                                    runCatching { mdnsAttempt.get(5000L, TimeUnit.MILLISECONDS) }
                                }
                                slot.get()
                            } finally {
                                // Runs on every path, including a throwing scan, and interrupts a
                                // lookup still in progress.
                                scanExecutor.shutdownNow()
                            }
                            if (found != null) return@run found
                            val ipv4 = fallback.element
                            // A non-null fallback means the name resolved but nothing answered.
                            // Null means the name was not found.
                            report += ipv4?.let {
                                activity.getString(R.string.report_no_answer, "server.example (" + it.hostAddress + ")")
                            } ?: activity.getString(R.string.report_not_found, "server.example")
                            if (hostWifi != null) {
                                report += activity.getString(R.string.report_scan_none, activity.ipPrefix(hostWifi), 101, 254)
                            }
                            val org = prefs.getString("org", null)
                            // Addresses already tried, skipped by the cloud step and the low scan.
                            // The LinkedHashSet drops the duplicate when lastIp equals hostWifi.
                            val skipAddresses = arrayOf(hostWifi, lastIp).filterNotNullTo(LinkedHashSet<InetAddress>())
                            if (org == null) {
                                report += activity.getString(R.string.report_cloud_no_org)
                            } else {
                                activity.postLoadingStep(activity.getString(R.string.step_cloud))
                                val cloudResult = runCatching {
                                    val internet = if (cm != null) {
                                        // Needs a network with validated internet. This may be
                                        // mobile data, since the request below goes through that
                                        // Network, not the process binding.
                                        cm.allNetworks?.firstOrNull { network ->
                                            val caps = cm.getNetworkCapabilities(network)
                                            caps != null &&
                                                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                                                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                                        }
                                    } else null
                                    if (internet == null) throw IOException(activity.getString(R.string.report_cloud_offline))
                                    val url = "https://cloud.example/api/app/" + Uri.encode(org) + "/servidor-local"
                                    // Network.openConnection routes this one request over the
                                    // chosen network regardless of bindProcessToNetwork.
                                    val connection = internet.openConnection(URL(url)) as HttpsURLConnection
                                    try {
                                        connection.connectTimeout = 4000
                                        connection.readTimeout = 4000
                                        connection.useCaches = false
                                        // A 200 response yields the body's "ip" field. A 404 means
                                        // no address is registered. Any other code becomes a
                                        // report line quoting the HTTP status.
                                        when (connection.responseCode) {
                                            200 -> connection.inputStream.use { stream ->
                                                JSONObject(String(stream.readBytes(), Charsets.UTF_8)).getString("ip")
                                            }
                                            404 -> throw IOException(activity.getString(R.string.report_cloud_no_ip))
                                            else -> throw IOException(
                                                activity.getString(R.string.report_cloud_error, "HTTP " + connection.responseCode)
                                            )
                                        }
                                    } catch (e: Exception) {
                                        // Messages already formatted for the report start with a bullet
                                        val message = e.message
                                        // Messages built above start with a bullet and pass
                                        // through unchanged. Others, such as a JSON error for a
                                        // missing "ip" field, are wrapped in the cloud-error
                                        // wording.
                                        throw if (e is IOException && message != null && message.startsWith("\u2022")) {
                                            e
                                        } else {
                                            IOException(activity.getString(R.string.report_cloud_error, e.message ?: "sem resposta"))
                                        }
                                    } finally {
                                        connection.disconnect()
                                    }
                                }
                                val reply = cloudResult.getOrNull()
                                // The reply may be a host name, in which case getByName resolves
                                // it. An unresolvable reply counts as failure, and the report gets
                                // that failure's message.
                                val cloudIp = reply?.let { runCatching { InetAddress.getByName(it) }.getOrNull() }
                                if (cloudIp == null) {
                                    report += cloudResult.exceptionOrNull()?.message
                                        ?: activity.getString(R.string.report_cloud_error, "?")
                                } else if (cloudIp !in skipAddresses && (hostWifi == null ||
                                        cloudIp !is Inet4Address ||
                                        activity.ipPrefix(cloudIp) != activity.ipPrefix(hostWifi) ||
                                        (cloudIp.address[3].toInt() and 0xff) <= 100)) {
                                    activity.postLoadingStep(activity.getString(R.string.step_cloud_try, cloudIp.hostAddress))
                                    val port = activity.probeServerPort(cloudIp)
                                    if (port != null) return@run resolveServerUrl(lastUrl, lastIp, activity, cloudIp, port)
                                    report += activity.getString(R.string.report_cloud_no_answer, cloudIp.hostAddress)
                                } else {
                                    report += activity.getString(R.string.report_cloud_same, cloudIp.hostAddress)
                                }
                            }
                            // The low range goes last, without the host and the last address
                            // already tried.
                            if (hostWifi != null) {
                                val low = 1..100
                                val candidates = buildList {
                                    for (ip in activity.buildAddressRange(hostWifi, low)) {
                                        if (ip !in skipAddresses) add(ip)
                                    }
                                }
                                activity.scanAddresses(
                                    candidates,
                                    R.string.step_scan_low,
                                    activity.ipPrefix(hostWifi),
                                    slot,
                                    ProbeCallback(lastUrl, lastIp, activity, 1),
                                )
                                // The slot is still empty when this scan starts, so any value now
                                // came from this scan.
                                slot.get()?.let { return@run it }
                                report += activity.getString(R.string.report_scan_none, activity.ipPrefix(hostWifi), 1, 100)
                            }
                            for (server in otherServers.sorted()) {
                                report += activity.getString(R.string.report_other_server, server)
                            }
                            // Report lines appear in the order the steps ran, one per line.
                            ScanNotFound(report.joinToString("\n"))
                        } else {
                            val cm = activity.getSystemService(ConnectivityManager::class.java)
                            // Clears any Wi-Fi binding from an earlier pass before connecting to
                            // the on-device server.
                            cm?.bindProcessToNetwork(null)
                            // State is saved only when the service is not yet running. Any error
                            // from saving is ignored.
                            if (!ServerService.running) runCatching { ServerControl.startServer(activity) }
                            // ActionTask with id 1 goes to the main handler before this thread
                            // starts waiting for port 8443.
                            activity.mainHandler.post(ActionTask(1, activity))
                            val loopback = InetAddress.getByName("127.0.0.1")
                            // 15 * 60 * 1000 = 900000 ms. elapsedRealtime is monotonic, so changes
                            // to the wall clock do not move the deadline.
                            val deadline = SystemClock.elapsedRealtime() + 15 * 60 * 1000
                            // Wait for the local server to accept connections
                            while (SystemClock.elapsedRealtime() < deadline) {
                                val reachable = runCatching {
                                    // Each try waits up to 1500 ms to connect and then 1000 ms
                                    // more, so tries come every 1 to 2.5 s.
                                    Socket().use { socket ->
                                        socket.connect(InetSocketAddress(loopback, 8443), 1500)
                                    }
                                }.isSuccess
                                if (reachable) {
                                    val key = activity.requestSignedServerKey("127.0.0.1", 8443)
                                    // The key is stored in serverKeys under the loopback
                                    // address only when one came back.
                                    key?.let { activity.serverKeys["127.0.0.1"] = it }
                                    val localUrl = activity.buildServerUrl("127.0.0.1", 8443)
                                    return@run ScanFound(localUrl, loopback)
                                }
                                val detail = runCatching {
                                    // A trimmed, non-empty "codigo" file beats the other messages.
                                    // When there is none, a null ServerService.interfaceName gives the
                                    // waiting-for-network message, and anything else gives the
                                    // starting message.
                                    File(ServerControl.dataFile(activity), "codigo").readText().trim()
                                }.getOrNull()?.takeIf { it.isNotEmpty() }
                                val step = when {
                                    detail != null -> activity.getString(R.string.server_waiting_code, detail)
                                    ServerService.interfaceName == null -> activity.getString(R.string.server_waiting_network)
                                    else -> activity.getString(R.string.server_starting)
                                }
                                activity.postLoadingStep(step)
                                Thread.sleep(1000)
                            }
                            // Reached only after 900000 ms pass with no connection on port 8443.
                            ScanNotFound(activity.getString(R.string.server_not_started))
                        }
                    } else {
                        val cm = activity.getSystemService(ConnectivityManager::class.java)
                        if (cm != null) {
                            // An address was given, so the process binds to the first Wi-Fi
                            // network, or clears the binding when there is none.
                            cm.bindProcessToNetwork(
                                run {
                                    cm.allNetworks.firstOrNull { network ->
                                        cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
                                    }
                                }
                            )
                        }
                        // The text may be a literal address or a host name. If it cannot be
                        // resolved, the result is UnreachableResult.
                        val address = runCatching { InetAddress.getByName(text) }.getOrNull()
                        if (address == null) return@run UnreachableResult(text)
                        val port = activity.probePort(address)
                        if (port == null) return@run UnreachableResult(text)
                        // A ScanNotFound naming the address comes only when the host is reachable
                        // and storeServer returns false. Every other case builds the server URL.
                        if (activity.apiClient.isHostReachable(text, port) && !activity.storeServer(text, port)) {
                            ScanNotFound(activity.getString(R.string.report_other_server, text))
                        } else {
                            val url = activity.buildServerUrl(text, port)
                            ScanFound(url, address)
                        }
                    }
                }
                // ConnectionTask kind 0 gets whichever result the run block produced, on the main
                // thread.
                activity.mainHandler.post(ConnectionTask(activity, result, 0))
            }
            else -> {
                // Every id not matched above lands here. When speech is ready, QUEUE_ADD plays the
                // text after anything already queued. Otherwise the text is stored as the
                // pending speech, and the engine is created only if none exists yet.
                if (activity.speechReady) {
                    activity.textToSpeech?.speak(text, TextToSpeech.QUEUE_ADD, null, null)
                } else {
                    activity.pendingSpeech = text
                    if (activity.textToSpeech == null) activity.textToSpeech = TextToSpeech(activity, TtsInitListener(activity))
                }
            }
        }
    }
}
