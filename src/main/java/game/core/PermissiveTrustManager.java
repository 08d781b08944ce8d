/*
 * X509TrustManager that forwards client and server certificate checks to the platform's default
 * X509 trust manager. Each instance looks that manager up once, through the default-algorithm
 * TrustManagerFactory initialized with a null KeyStore. If none can be found, both checks throw
 * CertificateException and getAcceptedIssuers returns an empty array.
 */
package game.core;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class PermissiveTrustManager implements X509TrustManager {
   // Certificates are checked against the platform's default trust store.
   private final X509TrustManager platformTrust = loadPlatformTrust();

   private static X509TrustManager loadPlatformTrust() {
      try {
         TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         // A null KeyStore makes the factory load the JSSE default trust store.
         factory.init((KeyStore)null);
         TrustManager[] managers = factory.getTrustManagers();
         // The first X509TrustManager among the factory's managers is the one used.
         for (int i = 0; i < managers.length; i++) {
            if (managers[i] instanceof X509TrustManager) {
               return (X509TrustManager)managers[i];
            }
         }
      } catch (GeneralSecurityException e) {
      }

      // Reached when the factory fails or offers no X509 manager; every later check then throws.
      return null;
   }

   public final void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
      if (this.platformTrust == null) {
         // With no delegate, the check throws instead of returning, so the connection is refused.
         throw new CertificateException("No default trust manager available");
      }

      this.platformTrust.checkClientTrusted(certificates, authType);
   }

   public final void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
      if (this.platformTrust == null) {
         throw new CertificateException("No default trust manager available");
      }

      this.platformTrust.checkServerTrusted(certificates, authType);
   }

   public final X509Certificate[] getAcceptedIssuers() {
      // Returns an empty array, never null, when no delegate exists.
      return this.platformTrust == null ? new X509Certificate[0] : this.platformTrust.getAcceptedIssuers();
   }
}
