/*
 * Hosts a WebView client and drives its lifecycle. onCreate applies the stored theme, binds the
 * loading and error views, wires the buttons and WebView callbacks to helper handlers, starts a
 * server search, asks once for notification and battery-optimization exemptions, and starts
 * AlertService. One lazily built SecureHttpClient is shared through getApiClient; the radio
 * session gets ClientProvider callbacks for the server URL and page events, so it reads the current
 * values when it calls them. onPause posts resumeCheckTask with a 2000 ms delay and onResume cancels it, so
 * the task runs only after two seconds of staying paused.
 */
package com.telrano.app

import app.core.ActionTask
import app.core.BackCallbacks
import app.core.BackNavigationCallback
import app.core.BackgroundPoller as BackgroundCheck
import app.core.ClickHandler
import app.core.DownloadHandler
import app.core.JsBridge
import app.core.MainWebViewClient
import app.core.ClientProvider
import app.core.VoiceClient as RadioSession
import app.core.ScanFound
import app.core.SearchActionListener
import app.core.SecureHttpClient
import app.core.WebChromeHandler
import app.core.startSearch

import android.Manifest.permission
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import java.security.cert.X509Certificate
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : Activity() {

    companion object {
        @JvmField
        val securePorts = intArrayOf(443, 8443)
    }

    lateinit var webView: WebView
    internal lateinit var loadingView: View
    lateinit var loadingBell: Animatable
    lateinit var loadingText: TextView
    lateinit var loadingStep: TextView
    internal lateinit var errorView: View
    lateinit var errorMessage: TextView
    @JvmField
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    var pageLoaded: Boolean = false
    @JvmField
    var textToSpeech: TextToSpeech? = null
    @JvmField
    var speechReady: Boolean = false
    @JvmField
    var pendingSpeech: String? = null
    @JvmField
    var connectDeadline: Long = 0
    /**
     * True while the error screen shows; the page callbacks then neither save the server nor
     * show the page.
     */
    @JvmField
    var showingError: Boolean = false
    /**
     * Volatile makes a write to these URL and address fields visible to reads on other threads
     * without locking.
     */
    @Volatile
    @JvmField
    var serverUrl: String? = null
    @JvmField
    var pendingServer: ScanFound? = null

    @Volatile
    @JvmField
    var currentUrl: String? = null

    @Volatile
    @JvmField
    var serverAddress: String? = null
    lateinit var manualIp: EditText
    /**
     * onRequestPermissionsResult expects first to be the origin String and second a
     * GeolocationPermissions.Callback, and clears this field after answering.
     */
    @JvmField
    var pendingGeoRequest: Pair<*, *>? = null
    /**
     * True from onResume until the next onPause.
     */
    @Volatile
    @JvmField
    var resumed: Boolean = false

    /**
     * The first call builds the client through apiHolder, and later calls return that same
     * instance.
     */
    val apiClient: SecureHttpClient
        get() = apiHolder.value


    /**
     * One worker thread, so submitted tasks run one at a time in submission order until onDestroy
     * calls shutdownNow.
     */
    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    @JvmField
    val mainHandler: Handler = Handler(Looper.getMainLooper())
    val apiHolder: Lazy<SecureHttpClient> = lazy { ClientProvider(0, this)() as SecureHttpClient }

    /**
     * The CA certificate that server certificates must be issued by, read once from res/raw.
     */
    val caCertificate: X509Certificate by lazy { ClientProvider(2, this)() as X509Certificate }

    /**
     * onDestroy reads sessionHolder.value to call stop, which builds the session at that point if
     * nothing used it before.
     */
    @JvmField
    val sessionHolder: Lazy<RadioSession> = lazy { ClientProvider(1, this)() as RadioSession }

    val serverKeys: ConcurrentHashMap<String, String> =
        ConcurrentHashMap()
    val otherServers: MutableSet<String> = Collections.synchronizedSet(
        LinkedHashSet()
    )
    // Posted when the activity pauses and cancelled again when it resumes.
    @JvmField
    val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Runs only if no onResume or onDestroy removes it within 2000 ms of onPause.
     */
    val resumeCheckTask: BackgroundCheck = BackgroundCheck(this)

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: android.content.Intent?
    ) {
        // Request code 1 answers a pending file chooser. The callback is nulled afterwards so the
        // same callback is never answered twice.
        if (requestCode == 1) {
            fileChooserCallback?.onReceiveValue(
                android.webkit.WebChromeClient.FileChooserParams.parseResult(
                    resultCode,
                    data
                )
            )
            fileChooserCallback = null
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }



    override fun onBackPressed() {
        // Steps back through web history only while the page is visible and has history; otherwise
        // the activity closes.
        if (webView.visibility == View.VISIBLE && webView.canGoBack()) {
            webView.goBack()
        } else {
            finish()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate and setContentView, or the inflated views
        // keep the default theme.
        val prefs = getSharedPreferences("telrano", MODE_PRIVATE)
        if (prefs.getBoolean("dark", false)) {
            setTheme(R.style.AppTheme_Dark)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.web_view)
        loadingView = findViewById(R.id.loading)
        // The cast throws if the loading_bell image holds a drawable that is not Animatable.
        loadingBell = findViewById<ImageView>(R.id.loading_bell).drawable as Animatable
        loadingText = findViewById(R.id.loading_text)
        loadingStep = findViewById(R.id.loading_step)
        errorView = findViewById(R.id.error)
        errorMessage = findViewById(R.id.error_message)
        // The four buttons share ClickHandler, told apart only by the integer passed with the
        // activity.
        findViewById<Button>(R.id.retry).setOnClickListener(ClickHandler(0, this))
        findViewById<Button>(R.id.server_mode).setOnClickListener(ClickHandler(1, this))
        findViewById<Button>(R.id.forget_server).setOnClickListener(ClickHandler(2, this))
        manualIp = findViewById(R.id.manual_ip)
        findViewById<Button>(R.id.manual_connect).setOnClickListener(ClickHandler(3, this))
        manualIp.setOnEditorActionListener(SearchActionListener(this))

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = false
        settings.setGeolocationEnabled(true)

        // Page scripts reach JsBridge through the global name TelranoAndroid.
        webView.addJavascriptInterface(JsBridge(this), "TelranoAndroid")

        // On API 33 and later, back gestures go through OnBackInvokedDispatcher. Older versions
        // rely on onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BackCallbacks.registerBackCallback(
                onBackInvokedDispatcher,
                BackNavigationCallback(this)
            )
        }

        webView.setWebViewClient(MainWebViewClient(this))
        webView.setWebChromeClient(WebChromeHandler(this))
        webView.setDownloadListener(DownloadHandler(this))

        startSearch(null)

        // POST_NOTIFICATIONS is a runtime permission only from API 33. The answer, request code 2,
        // gets no handling here beyond super.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(permission.POST_NOTIFICATIONS), 2)
        }

        val preferences = getSharedPreferences("telrano", MODE_PRIVATE)
        // Prompts once per install. A first launch that is not exempt with batteryAsked false
        // opens the prompt; later launches skip it even if the app is still not exempt.
        if (!getSystemService(
                PowerManager::class.java
            ).isIgnoringBatteryOptimizations(packageName) && !preferences.getBoolean(
                "batteryAsked",
                false
            )
        ) {
            // The flag is saved before the launch, so a launch that throws still counts as asked.
            preferences.edit().putBoolean("batteryAsked", true).apply()

            try {
                startActivity(
                    Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse(
                            "package:" + packageName
                        )
                    )
                )
            } catch (_: Throwable) {
            }
        }
        try {
            // Any failure to start the foreground service is ignored, and setup continues.
            startForegroundService(Intent(this, AlertService::class.java))
        } catch (_: Throwable) {
        }
        // ActionTask runs on its own thread, so it stays off the UI thread and does not use the
        // single executor.
        Thread(ActionTask(0, this)).start()
    }


    override fun onDestroy() {
        // Cancels a pending check so it cannot run on the destroyed activity. webView.destroy
        // comes after the sessions and services that were given the view.
        handler.removeCallbacks(resumeCheckTask)
        sessionHolder.value.stop()
        stopService(Intent(this, AlertService::class.java))
        executor.shutdownNow()
        textToSpeech?.shutdown()
        webView.destroy()
        super.onDestroy()
    }


    override fun onPause() {
        resumed = false
        handler.postDelayed(resumeCheckTask, 2000)

        super.onPause()
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 3) {
            pendingGeoRequest?.let { pending ->
                val origin = pending.first as String
                val callback = pending.second as GeolocationPermissions.Callback

                pendingGeoRequest = null
                // Granted if any requested permission was granted; for example, coarse granted and
                // fine denied gives true. The final false asks WebView not to keep the decision.
                val granted = grantResults.any { it == PackageManager.PERMISSION_GRANTED }
                callback(origin, granted, false)
            }
        }
    }


    override fun onResume() {
        super.onResume()
        resumed = true
        handler.removeCallbacks(resumeCheckTask)

        // Clear shown alerts, keeping the service's own notification.
        val manager =
            getSystemService(NotificationManager::class.java)
        for (notification in manager.activeNotifications) {

            if (notification.id != AlertService.SERVICE_ID) {
                manager.cancel(notification.id)
            }
        }
    }
}
