/*
 * Wraps a raw Ed25519 public key in an X.509 header and runs the JDK Signature API over the data;
 * every failure becomes false.
 */
package game.core;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the licence server's signature: a 64-byte Ed25519 signature over the signed data, made with
 * the key whose raw 32-byte public half is given. Uses the JDK's own provider; any failure (a key that
 * is not 32 bytes, such as an empty one, a bad signature, no provider) counts as "not verified".
 */
public final class SignatureVerifier {
   // DER header of an X.509 SubjectPublicKeyInfo holding a raw Ed25519 key (OID 1.3.101.112)
   private static final byte[] KEY_HEADER = { 0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00 };

   private SignatureVerifier() {
   }

   public static boolean verify(byte[] key, byte[] data, byte[] signature) {
      // Sizes are checked first, so a key or signature of the wrong length returns false without
      // reaching the provider.
      if (key == null || key.length != 32 || data == null || signature == null || signature.length != 64) {
         return false;
      }
      try {
         // The 12 header bytes plus the 32-byte key make the 44-byte SubjectPublicKeyInfo that
         // X509EncodedKeySpec expects.
         byte[] encoded = new byte[KEY_HEADER.length + key.length];
         System.arraycopy(KEY_HEADER, 0, encoded, 0, KEY_HEADER.length);
         System.arraycopy(key, 0, encoded, KEY_HEADER.length, key.length);
         PublicKey publicKey = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded));
         Signature verifier = Signature.getInstance("Ed25519");
         verifier.initVerify(publicKey);
         verifier.update(data);
         // A signature that does not match returns false; a malformed one may throw instead, and
         // the catch also turns that into false.
         return verifier.verify(signature);
      } catch (Exception e) {
         return false;
      }
   }
}
