/*
 * Keeps an in-memory list of "name:value" strings. The list is loaded once from the record store
 * when the class initialises and is rewritten in full after every change. put drops any earlier
 * entry for the key and appends the new one, so the list is ordered by last write. getValue parses
 * the integer after the first colon and falls back to 120. getDisplayList numbers the names from 1
 * for showing.
 */
package game3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// Persistent list of "name:value" entries kept in the record store.
public class KeyValueStore {

    static {
        initStoreKey();
        entries = new SyncVector();
        KeyValueStore.entries.removeAllElements();
        try {
            byte[] data;
            // Stored format is an int count followed by that many UTF strings, the same layout
            // save writes; a read error keeps the entries loaded so far and is ignored.
            if ((data = RMS.read(KeyValueStore.storeKey)) != null) {
                ByteArrayInputStream input = new ByteArrayInputStream(data);
                final DataInputStream reader;
                int count = (reader = new DataInputStream(input)).readInt();
                for (int i = 0; i < count; i++) {
                    KeyValueStore.entries.addElement(reader.readUTF());
                }
                reader.close();
                input.close();
            }
        } catch (Exception e) {}
    }

    public static void clear() {
        entries.removeAllElements();
        save();
    }

    private static void save() {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final DataOutputStream writer = new DataOutputStream(output);
        try {
            // Any exception stops the write without notice; the in-memory list keeps its changes
            // either way.
            writer.writeInt(entries.size());
            for (int i = 0; i < entries.size(); i++) {
                writer.writeUTF((String) entries.elementAt(i));
            }
            writer.flush();
            output.flush();
            RMS.write(storeKey, output.toByteArray());
        } catch (Exception e) {}
    }

    public static SyncVector getDisplayList() {
        final SyncVector list = new SyncVector();
        for (int i = 0; i < entries.size(); i++) {
            String entry, name;
            int colon;
            // Only the part before the first colon is shown; entry "abc:42" at index 0 becomes "1.
            // abc".
            if ((colon = (entry = (String) entries.elementAt(i)).indexOf(":")) >= 0) {
                name = entry.substring(0, colon);
            } else {
                name = entry;
            }
            list.addElement((i + 1) + ". " + name);
        }
        return list;
    }

    public static void remove(String key) {
        for (int i = 0; i < entries.size(); i++) {
            String entry;
            // Matches either "key:..." or the bare key; only the first match is removed and saved,
            // so duplicates need repeated calls.
            if (((entry = (String) entries.elementAt(i)).startsWith(key + ":"))
                    || entry.equals(key)) {
                entries.removeElementAt(i);
                save();
                return;
            }
        }
    }

    public static void put(String key, int value) {
        // Removing first keeps at most one entry per key as long as put is the only writer.
        remove(key);
        entries.addElement(key + ":" + value);
        save();
    }

    public static int getValue(String key) {
        for (int i = 0; i < entries.size(); i++) {
            final String entry;
            int colon;
            // Requires at least one character after the colon; "k:" or a non-numeric "k:x" yields
            // the default 120.
            if (((entry = (String) entries.elementAt(i)).startsWith(key + ":"))
                    && (colon = entry.indexOf(":")) >= 0
                    && colon < entry.length() - 1) {
                try {
                    return Integer.parseInt(entry.substring(colon + 1));
                } catch (Exception e) {
                    return 120;
                }
            }
        }
        return 120;
    }

    private static String storeKey;
    private static SyncVector entries;

    private static String decodeString(byte[] encoded) {
        int length = encoded.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = {};
        for (int i = 0; i < length; i++) {
            decoded[i] = (byte) ((((encoded[i] & 0xFF) ^ (((i * 13) & 0xFF) ^ (key[(i * 7 + 3) & 0x0F] & 0xFF))) - (key[i & 0x0F] & 0xFF)) & 0xFF);
        }
        int hash = 0;
        for (int j = 0; j < length; j++) {
            hash = (hash * 31 + (decoded[j] & 0xFF)) & 0xFFFF;
        }
        if (hash != (((encoded[length] & 0xFF) << 8) | (encoded[length + 1] & 0xFF))) {
            return "";
        }
        try {
            return new String(decoded, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Initializes the encoded strings used by this class.
     */
    private static void initStoreKey() {
        storeKey = decodeString(new byte[]{});
    }
}
