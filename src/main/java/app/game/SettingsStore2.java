/*
 * Keeps a persistent list of "key:value" strings in one RMS record whose name is decoded when the
 * class loads. A static initializer reads that record into entries. setValue and clear always
 * rewrite the whole list through save, and removeEntry does so when it removes something; save
 * writes a count followed by UTF strings. getValue parses the integer after the colon and falls
 * back to 120, and getLabels lists the keys numbered from 1.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SettingsStore2 {
  private static SyncVector entries;
  private static String storeName;

  public static void clear() {
    entries.removeAllElements();
    save();
  }

  /**
   * Writes a 4-byte count, then one writeUTF string per entry, the same layout the loader reads
   * back; any exception is swallowed.
   */
  private static void save() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream dout = new DataOutputStream(out);
    try {
      dout.writeInt(entries.size());
      for (int i = 0; i < entries.size(); i++) {
        dout.writeUTF((String) entries.elementAt(i));
      }
      dout.flush();
      out.flush();
      RMS.writeRecord(storeName, out.toByteArray());
    } catch (Exception e) {
    }
  }

  public static SyncVector getLabels() {
    SyncVector result = new SyncVector();
    for (int i = 0; i < entries.size(); i++) {
      String label = (String) entries.elementAt(i);
      // Shows only the key part: an entry "sound:1" at index 0 becomes "1. sound".
      int colon = label.indexOf(":");
      if (colon >= 0) {
        label = label.substring(0, colon);
      }
      result.addElement((i + 1) + ". " + label);
    }
    return result;
  }

  public static void removeEntry(String key) {
    for (int i = 0; i < entries.size(); i++) {
      String entry = (String) entries.elementAt(i);
      // Removes only the first match, either "key:" followed by a value or the bare key, and saves
      // only when something was removed.
      if (entry.startsWith(key + ":") || entry.equals(key)) {
        entries.removeElementAt(i);
        save();
        return;
      }
    }
  }

  public static void setValue(String key, int value) {
    // Removing first replaces any existing entry, so an updated key moves to the end of the list.
    removeEntry(key);
    entries.addElement(key + ":" + value);
    save();
  }

  public static int getValue(String key) {
    for (int i = 0; i < entries.size(); i++) {
      String entry = (String) entries.elementAt(i);
      if (entry.startsWith(key + ":")) {
        int colon = entry.indexOf(":");
        // Matching on the key plus a colon keeps "vol" from matching "volume:3". A key with
        // nothing after its colon is passed over and the search goes on; non-numeric text returns
        // 120, as for a missing key.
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

  // encoded string initializer
  static {
    // Static blocks run in textual order, so storeName is set before the loading block below reads
    // the record it names.
    initStoreName();
  }

  private static void initStoreName() {
    byte[] encoded = new byte[] 
    {
           
    };
    storeName = decodeString(encoded);
  }

  /**
   * Unmasks each byte: XOR with 13 times its index and one key byte, then subtract another key
   * byte modulo 256. The last two input bytes hold a 16-bit rolling sum (times 31 plus each byte)
   * of the result; a mismatch or a UTF-8 failure yields an empty string.
   */
  private static String decodeString(byte[] encoded) {
    byte[] xorKey = new byte[] 
    {
            
    };
    int clen = encoded.length - 2;
    byte[] decrypted = new byte[clen];
    for (int i = 0; i < clen; i++) {
      int b = (encoded[i] & 0xFF)
          ^ ((i * 13) & 0xFF)
          ^ (xorKey[(i * 7 + 3) & 0xF] & 0xFF);
      b = (b - (xorKey[i & 0xF] & 0xFF)) & 0xFF;
      decrypted[i] = (byte) b;
    }
    int sum = 0;
    for (int i = 0; i < clen; i++) {
      sum = (sum * 31 + (decrypted[i] & 0xFF)) & 0xFFFF;
    }
    int stored = ((encoded[clen] & 0xFF) << 8) | (encoded[clen + 1] & 0xFF);
    if (sum != stored) {
      return "";
    }
    try {
      return new String(decrypted, 0, clen, "UTF-8");
    } catch (Exception e) {
      return "";
    }
  }

  static {
    // Starts empty, so a missing record leaves no entries; a read that fails part way keeps the
    // entries read so far.
    entries = new SyncVector();
    entries.removeAllElements();
    try {
      byte[] data = RMS.readRecord(storeName);
      if (data != null) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream din = new DataInputStream(bais);
        int size = din.readInt();
        for (int i = 0; i < size; i++) {
          entries.addElement(din.readUTF());
        }
        din.close();
        bais.close();
      }
    } catch (Exception e) {
    }
  }
}
