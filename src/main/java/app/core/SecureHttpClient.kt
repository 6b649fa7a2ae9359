/*
 * Makes HTTPS requests through its own SSLSocketFactory, whose only trust manager is a
 * LocalTrustManager bound to this client, together with a PlatformHostnameVerifier. send performs
 * one request without following redirects and decodes br bodies itself. execute retries send on
 * network errors for about five seconds, and isHostReachable tests a TLS handshake. fetch runs an
 * HttpGetTask on the single-thread executor and blocks for its result, so requests made through it
 * run one at a time.
 */
package app.core

import android.os.SystemClock
import org.brotli.dec.BrotliInputStream as DecompressingInputStream
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.security.cert.CertificateException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager

class SecureHttpClient(@JvmField val owner: ReflectedFunctionRef) {
    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    val socketFactory: SSLSocketFactory = SSLContext.getInstance("TLS").apply {
        init(null, arrayOf<TrustManager>(LocalTrustManager(this@SecureHttpClient)), null)
    }.socketFactory

    fun isHostReachable(host: String, port: Int): Boolean =
        try {
            // The plain socket connects with a 1.5 s timeout and TLS is then layered over it.
            // autoClose false leaves closing the plain socket to the outer use. Any IOException,
            // including a handshake that rejects the certificate, yields false.
            Socket().use { plain ->
                plain.connect(InetSocketAddress(host, port), 1_500)
                plain.soTimeout = 1_500
                (socketFactory.createSocket(plain, host, port, false) as SSLSocket)
                    .use { it.startHandshake() }
            }
            true
        } catch (exception: IOException) {
            false
        }

    fun execute(
        method: String, url: String, headers: Map<String, String>, body: ByteArray?
    ): HttpResponse {
        // Failed attempts wait 200 ms each. Retrying stops once the next wait would reach the 5 s
        // deadline, and the last IOException is then rethrown.
        val deadline = SystemClock.uptimeMillis() + 5_000L
        while (true) {
            try { return send(method, url, headers, body) }
            catch (exception: IOException) {
                // Certificado inválido não recupera com nova tentativa; falha rede sim.
                if (exception.cause is CertificateException) throw exception
                if (SystemClock.uptimeMillis() + 200L >= deadline) throw exception
                Thread.sleep(200L)
            }
        }
    }

    fun send(
        method: String, url: String, headers: Map<String, String>, body: ByteArray?
    ): HttpResponse {
        val conn = URL(url).openConnection() as HttpsURLConnection
        try {
            conn.sslSocketFactory = socketFactory
            conn.hostnameVerifier = PlatformHostnameVerifier()
            conn.requestMethod = method; conn.connectTimeout = 3_000
            conn.readTimeout = 15_000; conn.useCaches = false
            conn.instanceFollowRedirects = false
            // The encoding is fixed here and any caller value is skipped below, so the body can
            // only be br, which is decoded afterwards, or identity.
            conn.setRequestProperty("Accept-Encoding", "br, identity")
            headers.forEach { (k, v) -> if (!k.equals("Accept-Encoding", true)) conn.setRequestProperty(k, v) }
            // Fixed-length streaming sends the body unbuffered and requires exactly it.size bytes.
            body?.let { conn.doOutput = true; conn.setFixedLengthStreamingMode(it.size); conn.outputStream.use { o -> o.write(it) } }
            val status = conn.responseCode
            // 4xx and 5xx bodies come from errorStream, which may be null. A missing stream gives
            // an empty body.
            val stream = if (status >= 400) conn.errorStream else conn.inputStream
            var bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            if (conn.contentEncoding.equals("br", true))
                bytes = DecompressingInputStream(ByteArrayInputStream(bytes)).use { it.readBytes() }
            return HttpResponse(status, conn.contentType, bytes)
        } catch (exception: IOException) {
            // The connection is disconnected only on failure, and the IOException still reaches
            // the caller.
            conn.disconnect(); throw exception
        }
    }

    companion object {
        fun fetch(
            client: SecureHttpClient, url: String, headers: Map<String, String>, defaultsMask: Int
        ): HttpResponse {
            // Bit 0x04 drops every caller header. For example, mask 8 keeps them and mask 12 drops
            // them.
            val safeHeaders = if (defaultsMask and 0x04 != 0) emptyMap() else headers
            // get() blocks the caller until the task ends and wraps any exception the task throws
            // in an ExecutionException.
            return client.executor.submit(HttpGetTask(client, url, safeHeaders)).get()
        }
    }
}
