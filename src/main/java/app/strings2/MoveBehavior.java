/*
 * Keeps the bot on a saved screen and subscreen. While alive it only refreshes buildings when a
 * refresh is pending. Otherwise it goes back to pendingScreen and targetIndex at savedX, savedY,
 * and once there runs auto play. saveStart makes the current screen that target. The name shows
 * one of two speed labels chosen by SettingsForm7.speedIndex.
 */
package app.strings2;

public class MoveBehavior extends BotController {
  @Override
  protected void update() {
    if (isAlive(Player.game())) {
      if (Player.refreshPending)
        refreshBuildings(true);
    } else {
      if (GameState.screenId == pendingScreen && GameState.subScreen == targetIndex) {
        updateAutoPlay();
        return;
      }
      onCommand(pendingScreen, targetIndex, savedX, savedY);
    }
  }

  private static String decodeString54(byte[] data) {
    int len = data.length - 2;
    byte[] out = new byte[len];
    byte[] key = {};
    for (int i = 0; i < len; i++) {
      out[i] = (byte) (((data[i] & 0xFF) ^ (i * 13 & 0xFF) ^ (key[(i * 7 + 3) & 0x0F] & 0xFF)) - (key[i & 0x0F] & 0xFF));
    }
    int checksum = 0;
    for (int i = 0; i < len; i++) checksum = (checksum * 31 + (out[i] & 0xFF)) & 0xFFFF;
    int expected = ((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF);
    if (checksum != expected) return "";
    try {
      return new String(out, 0, len, "UTF-8");
    } catch (Exception e) {
      return "";
    }
  }

  private static String stringB2, stringB1, stringB3;

  public void saveStart() {
    reset();
    // The screen is saved after reset, so reset cannot replace it.
    pendingScreen = GameState.screenId;
    targetIndex = GameState.subScreen;
  }

  private static void initStrings() {
    stringB1 = decodeString54(new byte[]{});
    stringB2 = decodeString54(new byte[]{});
    stringB3 = decodeString54(new byte[]{});
  }

  @Override
  public String toString() {
    String speedName = (SettingsForm7.speedIndex == 0) ? stringB1 : stringB2;
    // Joins the prefix string, the speed label and a closing parenthesis.
    return (new StringBuilder(stringB3)).append(speedName).append(")").toString();
  }

  static {
    initStrings();
  }
}
