/*
 * Holds three labels, each the one decoded default label, built in the static initializer after
 * decoding. copyLabels hands out a fresh array on each call, so callers can change their copy
 * without touching the shared table; the strings themselves are shared.
 */
package app.strings;

public final class StringTable {
  private static String defaultLabel;
  private static final String[] labels;

  static {
    initStrings();
    // Must come after initStrings, or every entry would be null.
    labels = new String[]{defaultLabel, defaultLabel, defaultLabel};
  }

  private static String decodeString(byte[] encoded) {
    int length = encoded.length - 2;
    byte[] decoded = new byte[length];

    // set key bytes here
    byte[] key = new byte[16];

    for(int i = 0; i < length; ++i) {
      decoded[i] = (byte)((encoded[i] & 0xFF ^ (i * 13) & 0xFF ^ key[(i * 7 + 3) & 0xF] & 0xFF) - (key[i & 0xF] & 0xFF) & 0xFF);
    }

    int checksum = 0;
    for(int i = 0; i < length; ++i) {
      checksum = (checksum * 31 + (decoded[i] & 0xFF)) & 0xFFFF;
    }

    int expected = ((encoded[length] & 0xFF) << 8) | (encoded[length + 1] & 0xFF);
    if(checksum != expected) {
      return "";
    }

    try {
      return new String(decoded, 0, length, "UTF-8");
    } catch(Exception e) {
      return "";
    }
  }

  private static void initStrings() {
    defaultLabel = decodeString(new byte[]{});
  }


  public static String[] copyLabels() {
    String[] copy = new String[labels.length];
    System.arraycopy(labels, 0, copy, 0, labels.length);
    return copy;
  }
}
