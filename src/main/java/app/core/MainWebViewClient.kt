/*
 * Drives the app's WebView. Same-host HTTPS navigation stays inside it, other links go to external
 * apps, and TLS errors are accepted only when MainActivity verifies the server certificate.
 * Main-frame failures either retry until connectDeadline or show an error screen, and showingError
 * is the shared flag that stops an error page from being treated as a real load. For GET requests
 * to the host in activity.currentUrl, the client fetches the content itself through
 * SecureHttpClient and returns it uncached. On every page start and finish it injects a script
 * that passes blob: downloads to the TelranoAndroid JavaScript interface, and after a clean finish
 * it saves pendingServer to preferences.
 */
package app.core

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Build
import android.os.SystemClock
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.telrano.app.MainActivity
import com.telrano.app.R
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Collections

class MainWebViewClient(val activity: MainActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        val currentUri = view.url?.let { Uri.parse(it) }
        // Only https links on the same host as the current page stay in the WebView. When the view
        // has no URL yet, currentUri is null, so any https link that has a host is sent out.
        if (uri.scheme == "https" && uri.host == currentUri?.host) return false
        // If no app can open the link it is dropped silently. True is still returned, so the
        // WebView never loads it.
        try { activity.startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (e: ActivityNotFoundException) {}
        return true
    }

    @SuppressLint("WebViewClientOnReceivedSslError")
    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // From API 29 the X509Certificate is available directly. Older versions only expose the
        // encoded bytes through the saved bundle, which are parsed here, and a parse failure
        // yields null.
        val serverCert = error.certificate?.let { certificate ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) certificate.x509Certificate
            else SslCertificate.saveState(certificate).getByteArray("x509-certificate")?.let { bytes ->
                try {
                    CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(bytes)) as X509Certificate
                } catch (e: Exception) { null }
            }
        }
        // A missing certificate or a failed verification falls through to cancel.
        if (serverCert?.let { activity.verifyServerCertificate(it) } == true) { handler.proceed(); return }
        handler.cancel()
        // currentUrl is compared with a host name. The error screen appears only when the failing
        // request targets that host.
        if (Uri.parse(error.url).host == activity.currentUrl) {
            activity.showingError = true
            activity.showErrorState(activity.getString(R.string.error_certificate))
        }
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (!request.isForMainFrame) return
        activity.showingError = true
        // showingError is set first, so the finish of any error page does not save settings. Until
        // connectDeadline passes, the failed URL is handed to a BackgroundTask 200 ms later
        // instead of showing an error.
        if (SystemClock.uptimeMillis() < activity.connectDeadline) {
            val url = request.url.toString()
            activity.mainHandler.postDelayed(BackgroundTask(activity, view, url, 3), 200L)
            return
        }
        activity.showErrorState(activity.getString(R.string.error_load, error.description) + activity.appVersionSuffix)
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
        // Only 5xx responses on the main frame count as errors. 4xx pages are rendered as the
        // server sent them.
        if (request.isForMainFrame && response.statusCode >= 500) {
            activity.showingError = true
            activity.showErrorState(activity.getString(R.string.error_http, response.statusCode))
        }
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        // serverAddress follows the host of each page that starts loading, and it becomes null
        // when url is null.
        activity.serverAddress = url?.let { Uri.parse(it) }?.host
        // The script is injected at start and again at finish. Its window flag stops a second
        // injection from adding a second listener.
        view.evaluateJavascript(DOWNLOAD_HOOK_JS, null)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        // Reinjeta o gancho que repassa ao app os downloads de links blob:.
        view.evaluateJavascript(DOWNLOAD_HOOK_JS, null)
        if (activity.showingError) return // este evento é do HTML de erro, nao salva config

        // The pending server is written only after a page finishes without an error. servidorChave
        // is stored only when serverKeys has an entry for that IP. pendingServer is then cleared,
        // so it is saved once.
        activity.pendingServer?.let { store ->
            val ip = store.address.hostAddress.orEmpty()
            activity.getSharedPreferences("telrano", Context.MODE_PRIVATE).edit()
                .putString("lastUrl", store.url)
                .putString("lastIp", store.address.hostAddress)
                .apply { activity.serverKeys[ip]?.let { putString("servidorChave", it) } }
                .apply()
            activity.pendingServer = null
        }
        activity.showContent()
    }

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        // Returning null hands the request to the WebView's own network stack. That happens with
        // no currentUrl, for other hosts, and for non-GET methods.
        val serverHost = activity.currentUrl ?: return null
        val url = request.url
        if (url.host != serverHost || request.method != "GET") return null
        return try {
            // Conditional headers are removed so the server returns a full body rather than a 304,
            // which would fall into the 3xx pass-through below.
            val headers = request.requestHeaders.orEmpty()
                .filterKeys { !it.equals("If-None-Match", true) && !it.equals("If-Modified-Since", true) }
            // Mask 8 lacks bit 0x04, so the filtered headers are forwarded.
            val (status, rawType, body) = SecureHttpClient.fetch(
                activity.apiClient, url.toString(), headers, 8
            )
            // The client does not follow redirects, so 3xx responses are left for the WebView to
            // load itself.
            if (status in 300..399) return null
            // Example: "text/html; charset=UTF-8" gives MIME type text/html and charset UTF-8.
            // With no content type, the body goes out as application/octet-stream with a null
            // charset.
            val segments = (rawType ?: "application/octet-stream")
                .split(';')
            val charset = segments.drop(1)
                .map { it.trim() }
                .firstOrNull { it.startsWith("charset=", ignoreCase = true) }
                ?.substringAfter('=')
            WebResourceResponse(
                segments[0].trim(), charset, status, if (status < 400) "OK" else "Erro",
                Collections.singletonMap("Cache-Control", "no-store"), ByteArrayInputStream(body)
            )
        } catch (e: Exception) {
            // Any failure, including the ExecutionException from fetch, makes the WebView load the
            // request itself.
            null
        }
    }

    private companion object {
        /**
         * The listener runs in the capture phase on clicks of anchors with a download attribute
         * and a blob: href. It reads the blob as a data URL and passes the name, MIME type and
         * data to TelranoAndroid.saveFile, or calls saveFailed if the fetch fails.
         */
        const val DOWNLOAD_HOOK_JS = """
            (function () {
              if (window.__telranoDownloadHook) return;
              window.__telranoDownloadHook = true;
              document.addEventListener('click', function (e) {
                var a = e.target && e.target.closest && e.target.closest('a[download]');
                if (!a || a.href.indexOf('blob:') !== 0) return;
                e.preventDefault();
                var name = a.download || 'download';
                fetch(a.href).then(function (r) { return r.blob(); }).then(function (blob) {
                  var reader = new FileReader();
                  reader.onloadend = function () {
                    TelranoAndroid.saveFile(name, blob.type || 'application/octet-stream', reader.result);
                  };
                  reader.readAsDataURL(blob);
                }).catch(function () { TelranoAndroid.saveFailed(); });
              }, true);
            })();
        """
    }
}
