/*
 * Works through the record returned by Player.findRecord(1). It goes to the screen in the record's
 * cost field and fights there by calling updateTarget with the record's count until its x reaches
 * y. During the fight it uses item 17 when mp is under Player.mpThreshold percent. It uses item 16
 * when hp is under hpThreshold, unless an effect of type 21 has at least 2 seconds left. A
 * negative pendingScreen ends the behaviour at once.
 */
package app.strings2;

public final class SearchBehavior extends BotController {
  private RecordDef quest;
  private int questLevel;

  @Override
  public final String toString() {
    return stringD1;
  }

  @Override
  public void onReset() {
    // The record is fetched again before the parent reset runs.
    this.quest = Player.findRecord(1);
    super.onReset();
  }

  @Override
  public final void update() {
    if (this.quest == null) {
      // Without a record on a known screen, it requests state 25, waits 2 seconds and looks again;
      // if the record is still missing, the next update tries again.
      if (GameState.isKnownScreen(GameState.screenId)) {
        EffectTypes.setState(25, 2, 0);
        GameController.waitQuietly(2000L);
        this.quest = Player.findRecord(1);
        if (this.quest == null)
          return;
        (this).questLevel = this.quest.count;
        (this).pendingScreen = this.quest.cost;
        // Only a subscreen divisible by 5 becomes the target; for example, 10 is kept and 12 is
        // not.
        if (GameState.screenId == this.quest.cost && GameState.subScreen % 5 == 0) {
          (this).targetIndex = GameState.subScreen;
          return;
        }
        return;
      } else {
        // Otherwise screen 1 is requested, and the checks below still run with no record.
        onCommand(1, -2, -1, -1);
      }
    }
    if ((this).pendingScreen >= 0) {
      if (BotController.isAlive(Player.game())) {
        if (Player.refreshPending) {
          BotController.refreshBuildings(true);
          return;
        }
      } else {
        if (GameState.screenId != (this).pendingScreen || GameState.subScreen != (this).targetIndex) {
          onCommand((this).pendingScreen, (this).targetIndex, (this).savedX, (this).savedY);
          return;
        }
        // The record counts as done once x reaches y; the behaviour logs and pops itself.
        if (this.quest != null && this.quest.x >= this.quest.y) {
          GameLoop.log(stringD2);
          GameLoop.popScreen();
          return;
        }
        updateTarget((this).questLevel, 8);
        if ((Player.game()).mp < (Player.game()).maxMp * Player.mpThreshold / 100)
          (Player.game()).useItem(17);
        if ((Player.game()).hp < (Player.game()).maxHp * Player.hpThreshold / 100) {
          // Time in whole seconds; effect.posX is used as the effect's start, so remaining time is
          // duration minus elapsed seconds.
          int now = (int) (System.currentTimeMillis() / 1000L);
          for (int i = 0; i < (Player.game()).effects.size(); i++) {
            TimedEffect effect;
            if ((effect = (TimedEffect) (Player.game()).effects.elementAt(i)).sheet.typeId == 21 && effect.durationSeconds - (now - effect.posX) >= 2)
              return;
          }
          (Player.game()).useItem(16);
        }
      }
    } else {
      GameLoop.popScreen();
      return;
    }
  }

  private static String stringD1, stringD2;

  private static void initStrings() {
    stringD2 = decodeString56(new byte[]{});
    stringD1 = decodeString56(new byte[]{});
  }

  /**
   * If there is no record, or the current screen does not match the record's cost with a subscreen
   * divisible by 5, targetIndex defaults to 5.
   */
  public final void resetQuest() {
    super.reset();
    this.quest = Player.findRecord(1);
    if (this.quest != null) {
      this.questLevel = this.quest.count;
      (this).pendingScreen = this.quest.cost;
      if (GameState.screenId == this.quest.cost && GameState.subScreen % 5 == 0) {
        (this).targetIndex = GameState.subScreen;
        return;
      }
    }
    (this).targetIndex = 5;
  }

  static {
    initStrings();
  }

  private static String decodeString56(byte[] data) {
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
}
