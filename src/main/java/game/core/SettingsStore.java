package game.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SettingsStore {
    private static String storeKey;
    private static String keyCharset;
    
    // XORs the data with the device id; returns the input unchanged when no id is available.
    private static byte[] xorWithKey(final byte[] data) {
        try {
            final byte[] key = DeviceIdentifier.getDeviceId().getBytes(keyCharset);
            if (key.length == 0) {
                return data;
            }
            final byte[] result = new byte[data.length];
            for (int i = 0; i < data.length; ++i) {
                // The key repeats over the data, so with a 3-byte key, byte 4 is XORed with key
                // byte 1.
                result[i] = (byte)(data[i] ^ key[i % key.length]);
            }
            return result;
        }
        catch (Exception ex) {
            return data;
        }
    }

    // Decodes an embedded string; the last two bytes hold a checksum, a mismatch yields "".
    private static String decodeString(final byte[] data) {
        if (data.length < 2) return "";
        final int length = data.length - 2;
        final byte[] decoded = new byte[length];
        final byte[] keys = {};
        if (keys.length == 0) return "";
        for (int i = 0; i < length; ++i) {
            // Same per-byte unmasking and checksum as the embedded-string decoders in MenuScreen
            // and PingTask.
            final int value = (data[i] & 0xFF ^ (i * 13 & 0xFF) ^ (keys[(i * 7 + 3 & 0xF)] & 0xFF)) - (keys[(i & 0xF)] & 0xFF) & 0xFF;
            decoded[i] = (byte)value;
        }
        int checksum = 0;
        for (int j = 0; j < length; ++j) {
            checksum = checksum * 31 + (decoded[j] & 0xFF) & 0xFFFF;
        }
        int expected = 0;
        for (int k = 0; k < 2; ++k) {
            expected = (expected << 8 | (data[length + k] & 0xFF));
        }
        if (checksum != expected) {
            return "";
        }
        try {
            return new String(decoded, 0, length, "UTF-8");
        }
        catch (Exception ex) {
            return "";
        }
    }

    public static void save(final String value, final String token) {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // A null is stored as an empty string, which load then rejects.
            dataOutputStream.writeUTF((value == null) ? "" : value);
            dataOutputStream.writeUTF((token == null) ? "" : token);
            dataOutputStream.flush();
            // An exception before the write leaves the previous record in place.
            final byte[] encoded = xorWithKey(byteArrayOutputStream.toByteArray());
            RMS.writeBytes(SettingsStore.storeKey, encoded);
        }
        catch (Exception ex) {}
    }
    
    static {
        initKeys();
    }
    
    private static void initKeys() {
        storeKey = decodeString(new byte[] {});
        keyCharset = decodeString(new byte[] {});
    }

    public static String load() {
        try {
            final byte[] record;
            // No record, or the empty one left by clear, means nothing is saved.
            if ((record = RMS.readBytes(SettingsStore.storeKey)) == null) {
                return null;
            }
            if (record.length == 0) {
                return null;
            }
            final byte[] decoded = xorWithKey(record);
            // The strings are read in the order save wrote them, and bytes that fail to parse end
            // in the catch, which returns null.
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(decoded));
            final String value = dataInputStream.readUTF();
            final String token = dataInputStream.readUTF();
            if (value == null || value.isEmpty()) {
                return null;
            }
            // 58 is the colon character, and a token without one is rejected.
            if (token == null || token.indexOf(58) < 0) {
                return null;
            }
            LicenseChecker.token = token;
            return value;
        }
        catch (Exception ex) {
            return null;
        }
    }

    public static void clear() {
        try {
            RMS.writeBytes(SettingsStore.storeKey, new byte[0]);
        }
        catch (Exception ex) {}
    }
}
