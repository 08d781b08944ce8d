/*
 * Keeps the bot fighting at a remembered spot while experience progress stays low, then hands
 * control on. Each update works out experience as a percentage of the level table entry. While
 * within the limit, it refreshes buildings when alive, or walks to the SettingsForm9 screen and
 * coordinates. Once there, it sends an attack on nearby living players at most every 300 ms. After
 * more than 10 retries it switches to retreating and rests at a second subscreen; once the
 * percentage test fails it logs and moves to pendingBehavior or pops the screen.
 */
package app.strings2;

public class ChaseBehavior extends BotController {
  /**
   * Recomputed on the retreat path as retryCount above 6, so it can turn off again when retries
   * drop.
   */
  private boolean retreating = false;
  /**
   * Static, so the 300 ms attack spacing is shared by all instances.
   */
  private static long lastScanTime = 0L;
  /**
   * Used once: when the behaviour finishes it becomes the current screen and is cleared.
   */
  public static BotController pendingBehavior;

  private static String decodeString55(byte[] data) {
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

  private static String stringC1, stringC2;

  @Override
  public String toString() {
    return stringC2;
  }

  static {
    initStrings();
    lastScanTime = 0L;
  }

  public void reset2() {
    super.reset();
    // Copies the retreat subscreen and the target screen from SettingsForm9 into the base fields.
    targetIndex = SettingsForm9.menuHeight;
    pendingScreen = SettingsForm9.volumeLevel;
  }

  @Override
  protected void update() {
    // Uses expCurrent when positive, otherwise expBase; for example, 30 out of a table entry of
    // 200 gives 15.
    long percent = (((Player.game()).expCurrent > 0L) ? (Player.game()).expCurrent : (Player.game()).expBase) * 100L / EffectTypes.levelTable[(Player.game()).level];
    // With positive expCurrent the limit is 15 percent. Otherwise the second test holds for any
    // non-overflowing value, so the behaviour keeps going.
    if (((Player.game()).expCurrent > 0L && Math.abs(percent) <= 15L) || ((Player.game()).expCurrent <= 0L && Math.abs(percent) >= 0L)) {
      if ((Player.game()).retryCount <= 10 && !this.retreating) {
        if (isAlive(Player.game())) {
          refreshBuildings(true);
          return;
        }
        if (GameState.screenId == SettingsForm9.volumeLevel && GameState.subScreen == SettingsForm9.menuWidth) {
          if ((Player.game()).posX == SettingsForm9.brightness && (Player.game()).posY == SettingsForm9.difficulty) {
            if (System.currentTimeMillis() - lastScanTime >= 300L) {
              ItemList nearby = new ItemList();
              for (int i = 0; i < EffectTypes.players.size(); i++) {
                Player other;
                // Collects living players within 50 units on both axes; the size is checked before
                // adding, so the list can reach cooldownTicks plus one.
                if ((other = (Player) EffectTypes.players.elementAt(i)).hp > 0 && Math.abs((Player.game()).posX - other.posX) <= 50 && Math.abs((Player.game()).posY - other.posY) <= 50 && nearby.size() <= activeSkill.cooldownTicks) {
                  nearby.addElement(other);
                }
              }
              if (nearby.size() > 0) {
                PacketSender.getInstance().sendSlots(new ItemList(), nearby, 2);
                lastScanTime = System.currentTimeMillis();
              }
            }
            GameController.sleepQuietly(100L);
            return;
          }
          PacketSender.getInstance().sendByteE(3);
          // A stored spot of -1, -1 means none is set yet, so the current position is saved
          // instead of clicking.
          if (SettingsForm9.brightness != -1 && SettingsForm9.difficulty != -1) {
            Player.clickAt(SettingsForm9.brightness, SettingsForm9.difficulty);
          } else {
            SettingsForm9.brightness = (Player.game()).posX;
            SettingsForm9.difficulty = (Player.game()).posY;
          }
          GameController.sleepQuietly(500L);
          return;
        }
        onCommand(SettingsForm9.volumeLevel, SettingsForm9.menuWidth, -1, -1);
        return;
      }
      this.retreating = ((Player.game()).retryCount > 6);
      if (isAlive(Player.game())) {
        refreshBuildings(true);
        return;
      }
      // The retreat path uses menuHeight as the subscreen and rests once the bot stands on the
      // saved spot.
      if (GameState.screenId == SettingsForm9.volumeLevel && GameState.subScreen == SettingsForm9.menuHeight) {
        if ((Player.game()).posX == SettingsForm9.brightness && (Player.game()).posY == SettingsForm9.difficulty) {
          GameLoop.restAtSpot();
          return;
        }
        PacketSender.getInstance().sendByteE(3);
        if (SettingsForm9.brightness != -1 && SettingsForm9.difficulty != -1) {
          Player.clickAt(SettingsForm9.brightness, SettingsForm9.difficulty);
        } else {
          SettingsForm9.brightness = (Player.game()).posX;
          SettingsForm9.difficulty = (Player.game()).posY;
        }
        GameController.sleepQuietly(500L);
        return;
      }
      onCommand(SettingsForm9.volumeLevel, SettingsForm9.menuHeight, -1, -1);
      return;
    }
    PacketSender.getInstance().sendByteE(0);
    GameLoop.log(stringC1);
    if (pendingBehavior != null) {
      GameLoop.currentScreen = pendingBehavior;
      pendingBehavior = null;
      return;
    }
    GameLoop.popScreen();
  }

  private static void initStrings() {
    stringC1 = decodeString55(new byte[]{});
    stringC2 = decodeString55(new byte[]{});
  }
}
