/*
 * Checks client and server certificate chains by delegating each call to the platform's default
 * X509 trust manager, so a chain passes or fails as it would with the system defaults.
 * getAcceptedIssuers returns an empty array if that manager cannot be obtained.
 */
package app.ui;

import com.dallafen.masa2017.XExoNormalLiveTvActivity;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllManager implements X509TrustManager {

    // the platform's trust manager does the actual checking
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        // Each call builds a new TrustManagerFactory with the default algorithm, and init with a
        // null KeyStore loads the system's trusted CA store. The first X509TrustManager it offers
        // is used.
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            // Factory errors are rethrown as CertificateException, so callers see the same
            // exception type as for a rejected chain.
            throw new CertificateException(e);
        }
        // Reached only when the factory offers no X509TrustManager.
        throw new CertificateException("No default X509TrustManager");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] X509Certificates, String s) throws CertificateException {
        // A rejected chain passes the CertificateException up to the TLS handshake, which then
        // fails.
        defaultTrustManager().checkClientTrusted(X509Certificates, s);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] X509Certificates, String s) throws CertificateException {
        defaultTrustManager().checkServerTrusted(X509Certificates, s);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        try {
            return defaultTrustManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            // getAcceptedIssuers cannot throw a checked exception, so a failure falls back to an
            // empty list of issuers.
            return new X509Certificate[0];
        }
    }

    /**
     * The activity argument is not kept.
     */
    public TrustAllManager(XExoNormalLiveTvActivity activity) {
    }
}
