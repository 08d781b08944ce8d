/*
 * Persists a username and session token as two writeUTF strings, XORed with the bytes of the
 * device id and stored under a record name decoded at class load. loadCredentials reverses this
 * and checks both values. On success it sets LicenseClient.sessionId as a side effect before
 * returning the username. clearCredentials writes an empty record, which loadCredentials treats
 * the same as no record.
 */
package app.strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class CredentialStore {
    private static String storageKeyName;
    private static String xorKeyName;

    static {
        // Both names are decoded once in the static initializer, which runs before any static
        // method of the class can be called.
        initStrings();
    }

    // XORs the data with the device id bytes; returns the input unchanged if no key is available.
    private static byte[] xorWithKey(byte[] data) {
        try {
            // The key bytes use a charset name decoded at class load; if getBytes throws, the
            // catch returns the data unchanged.
            byte[] keyBytes = DeviceId.getDeviceId().getBytes(xorKeyName);
            if (keyBytes.length == 0) {
                return data;
            }
            byte[] out = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                // Key bytes repeat cyclically: with a 4-byte key, data byte 5 uses key byte 1.
                // XORing twice restores the input, so the same call serves both saving and
                // loading.
                out[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
            }
            return out;
        } catch (Exception e) {
            return data;
        }
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, "" is returned on mismatch.
    private static String decodeString(byte[] src) {
        byte[] xorKey = {};

        // The last two bytes hold the big-endian checksum, so the payload is the array length
        // minus two.
        int len = src.length - 2;

        byte[] buf = new byte[len];

        for (int i = 0; i < len; i++) {
            byte b = src[i];

            // Each byte is XORed with i*13, then with a key byte at (i*7+3) mod 16, then has a key
            // byte at i mod 16 subtracted, all kept to 8 bits.
            int k1 = ((b & 0xff) ^ (i * 13 & 0xff)) & 0xff;
            int k2 = xorKey[(i * 7 + 3) & 0xf] & 0xff;
            int k3 = xorKey[i & 0xf] & 0xff;

            int res = (k1 ^ k2) - k3;
            buf[i] = (byte) (res & 0xff);
        }

        int checksum = 0;

        for (int i = 0; i < len; i++) {
            int v = buf[i];
            v = v & 0xff;

            // Rolling hash over the decoded bytes, checksum = checksum*31 + byte, kept to 16 bits.
            checksum = (checksum * 31 + v) & 0xffff;
        }

        int expected = ((src[len] & 0xff) << 8) | (src[len + 1] & 0xff);

        if (checksum != expected)
            return "";

        try {
            return new String(buf, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }

    }

    public static void saveCredentials(String username, String sessionToken) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // Null values are stored as empty strings so that writeUTF never receives null.
            dos.writeUTF(username == null ? "" : username);
            dos.writeUTF(sessionToken == null ? "" : sessionToken);
            dos.flush();
            byte[] plain = bos.toByteArray();
            byte[] xored = xorWithKey(plain);
            // Any failure is swallowed, so callers are not told of a failed save.
            RecordStore2.write(storageKeyName, xored);
        } catch (Exception e) {
        }
    }

    private static void initStrings() {
        byte[] normalSkipTiles = new byte[0];
        storageKeyName = decodeString(normalSkipTiles);
        byte[] conf = new byte[0];
        xorKeyName = decodeString(conf);
    }

    public static String loadCredentials() {
        try {
            byte[] xored = RecordStore2.read(storageKeyName);
            if (xored == null) return null;
            // An empty record is what clearCredentials writes, so it reads as no stored
            // credentials.
            if (xored.length == 0) return null;
            byte[] decoded = xorWithKey(xored);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(decoded));
            String parsedUsername = dis.readUTF();
            String parsedSessionId = dis.readUTF();
            // An empty username or a token without ':' counts as no stored login and returns null
            // before LicenseClient.sessionId is touched.
            if (parsedUsername == null || parsedUsername.isEmpty()) return null;
            if (parsedSessionId == null || parsedSessionId.indexOf(':') < 0) return null;
            LicenseClient.sessionId = parsedSessionId;
            return parsedUsername;
        } catch (Exception e) {
            return null;
        }
    }

    public static void clearCredentials() {
        try {
            RecordStore2.write(storageKeyName, new byte[0]);
        } catch (Exception e) {
        }
    }
}
