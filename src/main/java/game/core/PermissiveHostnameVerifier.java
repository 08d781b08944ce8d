/*
 * verify ignores both the host name and the SSL session and returns true on every call.
 */
package game.core;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/** Accepts every host name. LicenseChecker creates one; nothing installs it on a connection. */
public final class PermissiveHostnameVerifier implements HostnameVerifier {
   public boolean verify(String hostname, SSLSession session) {
      return true;
   }
}
