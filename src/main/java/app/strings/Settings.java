/*
 * Process-wide settings and run counters kept in static fields. saveSettings writes nine of them
 * as one ';'-separated text record under saveKey, in the order enabled, name, item list, unit
 * list, flagged, score, coins, difficulty, version, and loadSettings reads them back in the same
 * order. The item and unit lists are comma-separated id strings that parseIds turns into int
 * arrays.
 */
package app.strings;

public class Settings {

  public static volatile int state;
  public static int formatVersion;
  public static volatile int slotIndex;
  public static int score;
  public static volatile int tickCounter;
  public static volatile int lastIndex;
  public static volatile int pendingType;
  public static String unitListText;
  public static int difficulty;
  public static String itemListText;
  public static volatile int menuIndex;
  public static int saveSlot;
  private static String trueText;
  public static boolean enabled;
  public static String playerName;
  public static volatile Screen currentScene;
  public static volatile long startTime;
  public static boolean flagged;
  public static int coins;
  private static String saveKey;

  static {
    // initStrings runs first, so saveKey and trueText are set before any load or save, and the
    // defaults below then fill every other field.
    initStrings();
    enabled = false;
    playerName = "";
    itemListText = "";
    unitListText = "";
    flagged = false;
    score = 0;
    coins = 0;
    difficulty = 22;
    formatVersion = 1;
    saveSlot = -1;
    pendingType = -1;
    menuIndex = 0;
    startTime = 0L;
    state = 0;
    currentScene = null;
    lastIndex = -1;
    slotIndex = 0;
    tickCounter = 0;
  }

  public static int[] unitIds() {
    return parseIds(unitListText);
  }

  /**
   * Clears only the three progress counters and leaves all other state as it is.
   */
  public static void resetCounters() {
    lastIndex = -1;
    slotIndex = 0;
    tickCounter = 0;
  }

  /**
   * Booleans are appended as their text form and null strings as empty fields. A ';' inside a name
   * or list would shift every later field on load. saveSlot goes back to -1 after the write.
   */
  public static void saveSettings() {
    StringBuilder sb = new StringBuilder();
    sb.append(enabled).append(';');
    sb.append(playerName == null ? "" : playerName).append(';');
    sb.append(itemListText == null ? "" : itemListText).append(';');
    sb.append(unitListText == null ? "" : unitListText).append(';');
    sb.append(flagged).append(';');
    sb.append(score).append(';');
    sb.append(coins).append(';');
    sb.append(difficulty).append(';');
    sb.append(formatVersion);
    RMS.saveText(saveKey, sb.toString());
    saveSlot = -1;
  }

  /**
   * Null or blank input gives an empty array, and parts that trim to empty are skipped. The array
   * is then cut to the number of ids stored, so three parts with one of them empty give a
   * two-element result.
   */
  public static int[] parseIds(String s) {
    if (s == null || s.trim().length() == 0) {
      return new int[0];
    }
    String[] parts = AutoPlayer.splitString(s, ",");
    int[] ids = new int[parts.length];
    int count = 0;
    for (int i = 0; i < parts.length; i++) {
      String part = parts[i].trim();
      if (part.length() != 0) {
        try {
          ids[count++] = Integer.parseInt(part);
        } catch (Exception ex) {
          continue;
        }
      }
    }
    if (count == parts.length) {
      return ids;
    }
    int[] result = new int[count];
    System.arraycopy(ids, 0, result, 0, count);
    return result;
  }

  /**
   * A missing trailing field keeps its current value, so shorter records still load. A number that
   * fails to parse stops the load at that point, and earlier fields stay as they were set.
   */
  public static void loadSettings() {
    String data = RMS.loadText(saveKey);
    if (data == null || data.length() == 0) return;
    try {
      String[] fields = AutoPlayer.splitString(data, ";");
      int idx = 0;
      if (fields.length > idx) {
        // A flag becomes true only when its field equals trueText exactly.
        enabled = fields[idx].equals(trueText);
        idx++;
      }
      if (fields.length > idx) {
        playerName = fields[idx++];
      }
      if (fields.length > idx) {
        itemListText = fields[idx++];
      }
      if (fields.length > idx) {
        unitListText = fields[idx++];
      }
      if (fields.length > idx) {
        flagged = fields[idx++].equals(trueText);
      }
      if (fields.length > idx) {
        score = Integer.parseInt(fields[idx++]);
      }
      if (fields.length > idx) {
        coins = Integer.parseInt(fields[idx++]);
      }
      if (fields.length > idx) {
        difficulty = Integer.parseInt(fields[idx++]);
      }
      if (fields.length > idx) {
        formatVersion = Integer.parseInt(fields[idx]);
      }
    } catch (Exception ex) {
    }
  }

  // Decodes an encoded string; the last two bytes hold a checksum, a mismatch yields "".
  private static String decodeTextI(byte[] d) {
    int len = d.length - 2;
    byte[] buf = new byte[len];
    byte[] key = new byte[]{};
    for (int i = 0; i < len; i++) {
      buf[i] = (byte) ((((d[i] & 0xFF) ^ (i * 13 & 0xFF) ^ (key[i * 7 + 3 & 15] & 0xFF)) - (key[i & 15] & 0xFF)) & 0xFF);
    }
    int sum = 0;
    for (int i = 0; i < len; i++) sum = (sum * 31 + (buf[i] & 0xFF)) & 0xFFFF;
    if (sum != ((d[len] & 0xFF) << 8 | (d[len + 1] & 0xFF))) return "";
    try { return new String(buf, 0, len, "UTF-8"); } catch (Exception ex) { return ""; }
  }

  private static void initStrings() {
    byte[] saveEnc = new byte[]{};
    saveKey = decodeTextI(saveEnc);
    byte[] trueEnc = new byte[]{};
    trueText = decodeTextI(trueEnc);
  }

  public static int[] itemIds() {
    return parseIds(itemListText);
  }

}
