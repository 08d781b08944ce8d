/*
 * Keeps a persistent list of "key:value" strings in a static SyncVector, loaded once in the static
 * initializer from RecordStore2 under a key built by decodeString. Every change rewrites the whole
 * list as an int count followed by each entry written with writeUTF. Lookups scan in order for the
 * first entry that starts with the key plus a colon.
 */
package app.strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class KeyValueStore {
    private static SyncVector entries;
    private static String storageKey;

    public static void clearAll() {
        entries.removeAllElements();
        save();
    }

    /**
     * Any exception while writing or storing is caught and ignored, and the in-memory list keeps
     * its change either way.
     */
    private static void save() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(entries.size());
            for (int i = 0; i < entries.size(); i++) {
                dos.writeUTF((String) entries.elementAt(i));
            }
            dos.flush();
            baos.flush();
            RecordStore2.save(storageKey, baos.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * Labels use the text before the first colon, numbered from 1; an entry "abc:5" at index 0
     * gives "1. abc".
     */
    public static SyncVector getDisplayList() {
        SyncVector result = new SyncVector();
        for (int i = 0; i < entries.size(); i++) {
            String entry = (String) entries.elementAt(i);
            int colon = entry.indexOf(":");
            String key = (colon >= 0) ? entry.substring(0, colon) : entry;
            result.addElement((i + 1) + ". " + key);
        }
        return result;
    }

    /**
     * Removes only the first match, either "key:..." or an entry equal to the bare key, and saves
     * only when something was removed.
     */
    public static void remove(String key) {
        for (int i = 0; i < entries.size(); i++) {
            String entry = (String) entries.elementAt(i);
            if (entry.startsWith(key + ":") || entry.equals(key)) {
                entries.removeElementAt(i);
                save();
                return;
            }
        }
    }

    public static void put(String key, int value) {
        // Removing first means putting an existing key replaces its entry instead of adding a
        // second one; the new entry goes to the end.
        remove(key);
        entries.addElement(key + ":" + value);
        save();
    }

    /**
     * Gives 120 when no entry matches, nothing follows the colon, or the rest does not parse as an
     * int; "score:42" gives 42.
     */
    public static int getValue(String key) {
        for (int i = 0; i < entries.size(); i++) {
            String entry = (String) entries.elementAt(i);
            if (entry.startsWith(key + ":")) {
                int colon = entry.indexOf(":");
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

    /**
     * Reverses a per-byte transform that mixes in the position times 13 and a key table indexed
     * modulo 16, then compares a 16-bit rolling checksum (times 31 plus each byte) with the last
     * two bytes read big-endian; a mismatch or decoding error gives an empty string.
     */
    private static String decodeString(byte[] data) {
        int len = data.length - 2;
        byte[] result = new byte[len];
        byte[] key = {};
        for (int i = 0; i < len; i++) {
            result[i] = (byte)((data[i] & 255 ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255) - (key[i & 15] & 255) & 255);
        }
        int checksum = 0;
        for (int i = 0; i < len; i++) {
            checksum = (checksum * 31 + (result[i] & 255)) & 65535;
        }
        int expected = ((data[len] & 255) << 8) | (data[len + 1] & 255);
        if (checksum != expected) return "";
        try {
            return new String(result, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static {
        initStorageKey();
        entries = new SyncVector();
        entries.removeAllElements();
        // Missing data leaves the list empty; a read error part-way keeps the entries read so far.
        try {
            byte[] data = RecordStore2.load(storageKey);
            if (data != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                int count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    entries.addElement(dis.readUTF());
                }
                dis.close();
                bais.close();
            }
        } catch (Exception e) {
        }
    }

    private static void initStorageKey() {
        storageKey = decodeString(new byte[]{});
    }
}
