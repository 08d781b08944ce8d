/*
 * Stores one user id and one second credential string in a single record store entry, hidden by
 * XOR with the bytes of the device identifier. saveLogin writes both values with
 * DataOutputStream.writeUTF, XORs the bytes and passes them to RMS.save under recordStoreKey.
 * loadLogin reverses those steps and returns the id only when the second value contains ':'. When
 * it does, it also puts that value in LicenseClient.token. clearLogin overwrites the entry with
 * zero bytes, which loadLogin reads as no saved login. The static initializer sets both key fields
 * before any of these methods can run.
 */
package game3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class LoginStore {

    /**
     * Record name that RMS uses for both reading and writing. Set once by initLoginKeys.
     */
    private static String recordStoreKey;

    /**
     * Name of the charset used to turn the device identifier into key bytes.
     */
    private static String keyCharset;

    static {
        initLoginKeys();
    }

    // 기기 식별자 바이트로 XOR
    private static byte[] xorCrypt(byte[] data) {
        try {
            // XOR undoes itself, so this one routine encrypts on save and decrypts on load. The
            // key repeats in a cycle: with a 3-byte key, data byte 4 uses key byte 1 (4 % 3). An
            // empty key or any exception, such as an unsupported charset name, returns the input
            // unchanged.
            byte[] keyBytes = DeviceId.getDeviceId().getBytes(keyCharset);

            if (keyBytes.length == 0) {
                return data;
            }

            byte[] result = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                result[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
            }

            return result;
        } catch (Exception ex) {
            return data;
        }
    }

    public static void saveLogin(java.lang.String userId, java.lang.String userPassword) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // A null value is stored as an empty string. writeUTF puts a two-byte length before
            // each string, so loadLogin can read the two values back in the same order.
            dos.writeUTF(userId == null ? "" : userId);
            dos.writeUTF(userPassword == null ? "" : userPassword);
            dos.flush();
            byte[] encrypted = xorCrypt(bos.toByteArray());
            // Exceptions are swallowed, so the caller gets no sign of a failed save.
            RMS.save(recordStoreKey, encrypted);
        } catch (Exception ex) {
        }
    }

    private static String decodeString(byte[] data) {
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = {};
        for (int i = 0; i < len; i++) {
            out[i] = (byte) ((((data[i] & 0xFF) ^ ((i * 13) & 0xFF) ^ (key[(i * 7 + 3) & 15] & 0xFF)) - (key[i & 15] & 0xFF)) & 0xFF);
        }
        // A 16-bit rolling checksum (chk * 31 + byte, masked to 0xFFFF) over the decoded bytes
        // must equal the last two input bytes, read big-endian. Otherwise the result is "".
        int chk = 0;
        for (int i = 0; i < len; i++) {
            chk = (chk * 31 + (out[i] & 0xFF)) & 0xFFFF;
        }
        if (chk != (((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF))) {
            return "";
        }
        try {
            return new String(out, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static void initLoginKeys() {
        recordStoreKey = decodeString(new byte[]{});
        keyCharset = decodeString(new byte[]{});
    }

    public static String loadLogin() {
        try {
            byte[] encrypted = RMS.load(recordStoreKey);

            if (encrypted == null) {
                return null;
            }

            // An empty record is what clearLogin writes, so it means no login is stored.
            if (encrypted.length == 0) {
                return null;
            }

            byte[] decrypted = xorCrypt(encrypted);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(decrypted));
            String id = dis.readUTF();
            String pwRaw = dis.readUTF();

            // An empty id is rejected, which matches what saveLogin writes for a null id.
            if (id == null || id.isEmpty()) {
                return null;
            }

            // 두 번째 값에 ':'가 없으면 저장된 로그인으로 보지 않음
            if (pwRaw == null || pwRaw.indexOf(':') < 0) {
                return null;
            }

            // The token is set only after both checks pass. A truncated or wrongly keyed record
            // makes readUTF throw, and the catch returns null without touching the token.
            LicenseClient.token = pwRaw;
            return id;
        } catch (Exception ex) {
            return null;
        }
    }
    public static void clearLogin() {
        try {
            // Writes an empty record instead of deleting it. The length check in loadLogin treats
            // this as logged out.
            RMS.save(recordStoreKey, new byte[0]);
        } catch (Exception ex) {
        }
    }
}
