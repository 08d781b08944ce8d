/*
 * Keeps user settings and persists them as one semicolon-separated string under storageKey. save
 * writes nine fields in a fixed order and load reads them back in that same order. parseIntList
 * turns the comma lists of ids into int arrays. The pending fields are volatile, so writes to them
 * are seen across threads. A second static block sets them back to their starting values.
 */
package game.core;

public class Settings {
  public static boolean musicEnabled = false;

  public static String lastUser = "";

  public static String secondaryIds = "";

  public static String primaryIds = "";

  public static boolean vibrationEnabled = false;

  public static int lastScore = 0;

  public static int bestScore = 0;

  public static int maxLevel = 22;

  public static int settingsVersion = 1;

  private static String storageKey;

  private static String trueToken;

  public static int savedIndex = -1;

  public static volatile int pendingKind = -1;

  public static volatile int pendingMode = 0;

  public static volatile int pendingTarget = -1;

  public static volatile int pendingCount = 0;

  public static volatile int pendingStage = 0;

  public static volatile AutoPlayer currentScreen = null;

  public static volatile int pendingRequests = 0;

  public static volatile long lastTime = 0L;

  static {
    // Static initializers run in source order, so storageKey is decoded here before any caller can
    // reach save or load.
    initKeys();
  }

  public static int[] getPrimaryIds() {
    return parseIntList(primaryIds);
  }

  public static void resetPending() {
    pendingTarget = -1;
    pendingCount = 0;
    pendingStage = 0;
  }

  public static void save() {
    StringBuilder sb = new StringBuilder();
    sb.append(musicEnabled).append(';');
    // A ';' inside lastUser or either id list would shift every later field when load splits the
    // string.
    sb.append(lastUser == null ? "" : lastUser).append(';');
    sb.append(secondaryIds == null ? "" : secondaryIds).append(';');
    sb.append(primaryIds == null ? "" : primaryIds).append(';');
    sb.append(vibrationEnabled).append(';');
    sb.append(lastScore).append(';');
    sb.append(bestScore).append(';');
    sb.append(maxLevel).append(';');
    sb.append(settingsVersion);
    RMS.writeString(storageKey, sb.toString());
    // Clears savedIndex after each save.
    savedIndex = -1;
  }

  /**
   * Returns an empty array for null or blank input; blank and non-numeric parts are skipped, e.g.
   * parts "1", " ", "x", "4" give [1, 4].
   */
  public static int[] parseIntList(String str) {
    if (str == null || str.trim().length() == 0) {
      return new int[0];
    }
    String[] parts = AutoBot.splitString(str, ",");
    int[] tmp = new int[parts.length];
    int count = 0;
    for (int i = 0; i < parts.length; i++) {
      String s = parts[i].trim();
      if (s.length() == 0) {
        continue;
      }
      try {
        tmp[count++] = Integer.parseInt(s);
      } catch (Exception e) {
      }
    }
    // When every part parsed, the working array is already full and is returned as is.
    if (count == parts.length) {
      return tmp;
    }
    int[] res = new int[count];
    System.arraycopy(tmp, 0, res, 0, count);
    return res;
  }

  public static void load() {
    String data = RMS.readString(storageKey);
    // With nothing stored, all fields keep their current values.
    if (data == null || data.length() == 0) {
      return;
    }
    try {
      String[] parts = AutoBot.splitString(data, ";");
      // save() writes the two switches as Java's text for a boolean, so they are compared with it
      int i = 0;
      // Each step reads only if that field exists, so data with fewer fields leaves the later
      // settings unchanged.
      if (parts.length > i) {
        musicEnabled = parts[i++].equals(String.valueOf(true));
      }
      if (parts.length > i) {
        lastUser = parts[i++];
      }
      if (parts.length > i) {
        secondaryIds = parts[i++];
      }
      if (parts.length > i) {
        primaryIds = parts[i++];
      }
      if (parts.length > i) {
        vibrationEnabled = parts[i++].equals(String.valueOf(true));
      }
      if (parts.length > i) {
        lastScore = Integer.parseInt(parts[i++]);
      }
      if (parts.length > i) {
        bestScore = Integer.parseInt(parts[i++]);
      }
      if (parts.length > i) {
        maxLevel = Integer.parseInt(parts[i++]);
      }
      if (parts.length > i) {
        settingsVersion = Integer.parseInt(parts[i]);
      }
    } catch (Exception e) {
      return;
    }
  }

  static {
    pendingKind = -1;
    pendingMode = 0;
    lastTime = 0L;
    pendingRequests = 0;
    currentScreen = null;
    pendingTarget = -1;
    pendingCount = 0;
    pendingStage = 0;
  }

  /**
   * Same cipher and checksum check as the other decoders; short input, a checksum mismatch or an
   * encoding error all give an empty string.
   */
  private static String decodeTextThree(byte[] data) {
    if (data.length < 2) return "";
    int len = data.length - 2;
    byte[] dec = new byte[len];
    byte[] key = new byte[] {
    };
    for (int i = 0; i < len; i++) {
      dec[i] = (byte) ((data[i] & 255 ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255) - (key[i & 15] & 255) & 255);
    }
    // the last two bytes hold a checksum of the decoded text
    int h = 0;
    for (int i = 0; i < len; i++) {
      h = h * 31 + (dec[i] & 255) & 65535;
    }
    int storedHash = (data[len] & 255) << 8 | data[len + 1] & 255;
    if (h != storedHash) {
      return "";
    }
    try {
      return new String(dec, 0, len, "UTF-8");
    } catch (Exception ex) {
      return "";
    }
  }

  private static void initKeys() {
    storageKey = decodeTextThree(new byte[] {});
    trueToken = decodeTextThree(new byte[] {});
  }

  public static int[] getSecondaryIds() {
    return parseIntList(secondaryIds);
  }
}
