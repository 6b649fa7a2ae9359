/*
 * Decides TLS trust for a local server connection: every client certificate chain is refused, and
 * a server chain passes only when the check reached through checker returns true for its first
 * certificate.
 */
package app.core;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/** Recusa certificados de cliente e aceita o do servidor só quando a verificação aprova o primeiro da cadeia. */
public final class LocalTrustManager implements X509TrustManager {
    public final SecureHttpClient checker;


    public LocalTrustManager(SecureHttpClient checker) {
        this.checker = checker;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException();
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // An empty chain is refused before chain[0] is read. Only the leaf is checked; the rest of
        // the chain is never looked at.
        if (chain.length == 0 || !(Boolean)checker.owner.invokeAdapted(chain[0])) {
            throw new CertificateException("certificado do servidor local recusado");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
