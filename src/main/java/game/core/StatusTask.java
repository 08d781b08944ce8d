/*
 * One auto-player step that targets a map level. setLevel starts a new round through beginRound
 * and stores the level; each update compares Settings2.mapId with that level. On a match it logs
 * msgPrefix followed by the level and "!" and clears AutoBot.currentScreen; otherwise it passes
 * the level with -2, -1, -1 to handleCommand. toString returns a fixed text decoded in the static
 * initializer.
 */
package game.core;

public class StatusTask extends AutoPlayer {

  private int level;
  private static String msgPrefix;
  private static String textValue;

  static {
    initStrings();
  }

  @Override
  protected void update() {
    if (Settings2.mapId == level) {
      AutoBot.log(new StringBuilder(msgPrefix).append(level).
                  append("!").toString());
      AutoBot.currentScreen = null;
    } else {
      handleCommand(level, -2, -1, -1);
    }
  }

  public void setLevel(final int level) {
    // The round is reset before the new level is stored, so update works with the fresh target.
    super.beginRound();
    this.level = level;
  }

  @Override
  public String toString() {
    return textValue;
  }

  private static void initStrings() {
    msgPrefix = decodeString9(new byte[] {});
    textValue = decodeString9(new byte[] {});
  }

  // Decodes an obfuscated string; the last two bytes hold a checksum of the decoded text.
  private static String decodeString9(final byte[] e) {
    // Same steps as DeviceIdentifier.decodeString: empty result for fewer than two bytes or a
    // checksum mismatch.
    if (e.length < 2) return "";
    final int textLength = e.length - 2;
    final byte[] result = new byte[textLength];
    final byte[] keyBytes = new byte[] {};
    if (keyBytes.length == 0) return "";
    for (int i = 0; i < textLength; i++) {
      int value = e[i] & 0xFF;
      value = value ^ (i * 13 & 0xFF);
      value = value ^ (keyBytes[(i * 7 + 3) & 15] & 0xFF);
      value = value - (keyBytes[i & 15] & 0xFF);
      result[i] = (byte) (value & 0xFF);
    }
    int checksum = 0;
    for (int i = 0; i < textLength; i++) {
      checksum = (checksum * 31 + (result[i] & 0xFF)) & 0xFFFF;
    }
    final int stored = ((e[textLength] & 0xFF) << 8)
        | (e[textLength + 1] & 0xFF);
    if (checksum != stored) {
      return "";
    }
    try {
      return new String(result, 0, textLength, "UTF-8");
    } catch (Exception t) {
      return "";
    }
  }

}
