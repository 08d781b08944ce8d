/*
 * Keeps settings as an in-memory list of "key:value" strings. The list is loaded once in the
 * static initializer and rewritten in full to the record store after each change. put, remove and
 * clear each call save. Reads scan the list linearly, so the first matching entry wins. Failures
 * during loading or saving are swallowed, and whatever was read so far stays in memory.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/** Persists user settings as a simple "key:value" list in the record store. */
public class SettingsStore {
    private static SyncVector entries;
    private static String storeKey;

    public static void clear() {
        entries.removeAllElements();
        save();
    }

    /**
     * The format is an int count followed by one writeUTF string per entry, matching what the
     * static initializer reads back.
     */
    private static void save() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(buffer);
        try {
            dataOut.writeInt(entries.size());
            for (int i = 0; i < entries.size(); i++) {
                dataOut.writeUTF((String) entries.elementAt(i));
            }
            dataOut.flush();
            buffer.flush();
            RMS.save(storeKey, buffer.toByteArray());
        } catch (Exception e) {}
    }

    public static SyncVector listEntries() {
        SyncVector result = new SyncVector();
        for (int i = 0; i < entries.size(); i++) {
            String entry = (String) entries.elementAt(i);
            String name = entry;
            int colon = entry.indexOf(":");
            if (colon >= 0) {
                name = entry.substring(0, colon);
            }
            // Numbering starts at 1 and drops the value: an entry "sound:3" at index 0 is listed
            // as "1. sound".
            result.addElement((i + 1) + ". " + name);
        }
        return result;
    }

    public static void remove(String key) {
        for (int i = 0; i < entries.size(); i++) {
            String entry = (String) entries.elementAt(i);
            // Matches "key:" as a prefix or the bare key, removes only the first match, and saves.
            // When nothing matches, nothing is written.
            if (entry.startsWith(key + ":") || entry.equals(key)) {
                entries.removeElementAt(i);
                save();
                return;
            }
        }
    }

    public static void put(String key, int nickType) {
        // Removing first keeps one entry per key, but the updated key moves to the end of the
        // list.
        remove(key);
        entries.addElement(key + ":" + nickType);
        save();
    }

    public static int getValue(String key) {
        for (int i = 0; i < entries.size(); i++) {
            String entry = (String) entries.elementAt(i);
            if (entry.startsWith(key + ":")) {
                int colon = entry.indexOf(":");
                // The value is read after the first colon, so a key that contains a colon never
                // parses. A missing entry, an empty value or a non-integer value all yield 120.
                if (colon >= 0 && colon < entry.length() - 1) {
                    try {
                        return Integer.parseInt(entry.substring(colon + 1));
                    } catch (Exception e) {
                        return 120;
                    }
                }
            }
        }
        return 120;
    }

    /** Obfuscated store name; decoded at class load. */
    private static void initStoreKey() {
        byte[] k = {
        };
        storeKey = decodeText(k);
    }

    static {
        // Must run before the load below, because the load reads the store named by storeKey.
        initStoreKey();
        entries = new SyncVector();
        entries.removeAllElements();
        try {
            byte[] data = RMS.load(storeKey);
            if (data != null) {
                ByteArrayInputStream sbiss = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(sbiss);
                int count = dis.readInt();
                // A short or corrupt record ends the loop through the swallowed exception, and the
                // entries read before it are kept.
                for (int i = 0; i < count; i++) {
                    entries.addElement(dis.readUTF());
                }
                dis.close();
                sbiss.close();
            }
        } catch (Exception e) {}
    }

    /**
     * Decodes obfuscated UTF-8 text: each byte is XORed with index*13 and a key byte,
     * then a key byte is subtracted. The last two bytes hold a checksum of the result.
     */
    private static String decodeText(byte[] raw) {
        int len = raw.length - 2;
        byte[] decoded = new byte[len];
        byte[] keystream = {
        };
        for (int i = 0; i < len; i++) {
            decoded[i] = (byte) ((((raw[i] & 0xFF ^ i * 13 & 0xFF) ^ (keystream[(i * 7) + 3 & 15] & 0xFF)) - (keystream[i & 15] & 0xFF)) & 0xFF);
        }

        int checksum = 0;
        for (int i = 0; i < len; i++) {
            // The checksum is a hash with multiplier 31, kept to 16 bits. It is compared with the
            // last two bytes read big-endian; a mismatch or a failed UTF-8 decode returns the
            // empty string.
            checksum = checksum * 31 + (decoded[i] & 0xFF) & 0xFFFF;
        }

        int expected = ((raw[len] & 0xFF) << 8) | (raw[len + 1] & 0xFF);
        if (checksum != expected) {
            return "";
        }

        try {
            return new String(decoded, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
