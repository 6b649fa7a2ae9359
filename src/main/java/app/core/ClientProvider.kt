/*
 * Serves as a zero-argument factory chosen by kind and as a one-argument callback. Kind 0 builds a
 * SecureHttpClient that checks certificates through the activity, 1 a VoiceClient wired to kinds 3
 * and 4, 2 loads the bundled X.509 certificate, and any other kind returns the activity's server
 * URL.
 */
package app.core

import com.telrano.app.MainActivity
import com.telrano.app.R
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

class ClientProvider(
    private val kind: Int,
    private val activity: MainActivity,
) : () -> Any?, (Any?) -> Any? {

    override fun invoke(): Any? {
        when (kind) {
            0 -> return SecureHttpClient(
                ReflectedFunctionRef(
                    activity, MainActivity::class.java, "verifyServerCertificate",
                    "verifyServerCertificate(Ljava/security/cert/X509Certificate;)Z", 0, 0,
                )
            )

            1 -> return VoiceClient(
                activity.apiClient.socketFactory,
                ClientProvider(3, activity),
                ClientProvider(4, activity),
            )

            2 -> return activity.resources.openRawResource(R.raw.telrano_ca).use { raw ->
                CertificateFactory.getInstance("X.509")
                    .generateCertificate(raw) as X509Certificate
            }

            else -> return activity.serverUrl
        }
    }

    /**
     * Casts the argument to String, so a non-string throws, and posts it to the main thread as a
     * ServerTask.
     */
    override fun invoke(p1: Any?): Any? {
        val json = p1 as String
        activity.mainHandler.post(ServerTask(activity, json, 4))
        return Unit
    }
}
