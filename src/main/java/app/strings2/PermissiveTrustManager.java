/*
 * Delegates certificate checks to the platform's default X509 trust manager. That manager is found
 * by initialising the default TrustManagerFactory with a null key store, which selects the default
 * trust store. Checks are forwarded unchanged. A rejected chain surfaces as an unchecked
 * SecurityException that wraps the original CertificateException and keeps its message.
 */
package app.strings2;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class PermissiveTrustManager
implements X509TrustManager {
    /**
     * Resolved once per instance at construction; construction fails with IllegalStateException
     * when no X509 trust manager can be obtained.
     */
    private final X509TrustManager platform = platformTrustManager();

    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            // The first X509 trust manager among those returned is used and any others are
            // skipped.
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        try {
            platform.checkClientTrusted(chain, authType);
        } catch (CertificateException e) {
            // Rethrown unchecked because this override declares no checked exception.
            throw new SecurityException(e.getMessage(), e);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        try {
            platform.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            throw new SecurityException(e.getMessage(), e);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platform.getAcceptedIssuers();
    }
}
