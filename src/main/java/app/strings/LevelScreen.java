/*
 * Runs per-tick control for a session aimed at levelIndex. hasNearbyPending stores the target
 * screen pair, the level and the scene, and onTick acts while the player stays on that pair,
 * otherwise handing the tick to handleCommand with the saved position. When hints are on, Input
 * cell values matched against SettingsForm3 settings can first start AutoPlayer.dataStore, with or
 * without music, and push it. On the target pair, a tick may move to a safe spot, attack nearby
 * pending units, run the auto loop on the nearest target, or walk toward the level.
 */
package app.strings;

public class LevelScreen extends Screen {

  public int levelIndex;

  private static String prefixText;
  private static String emptyText;
  private static String suffixText;

  static {
    initStrings();
  }

  protected void onTick() {
    if (isPlayerDead(Player.current())) {
      if (Player.respawning) {
        refreshTargets(true);
      }
      return;
    }

    boolean modeA = SettingsForm3.showHints;
    if (modeA) {
      // Cells 11 and 12 matching the board size start the data store. With code 157 it first shows
      // the game-over screen if the player is already on the target screen, and otherwise sets
      // modeA and starts with music when music is on.
      if (Input.readCell(11) == SettingsForm3.boardWidth && Input.readCell(12) == SettingsForm3.boardHeight) {
        int code = Input.currentCode();
        if (code == 157) {
          if (AutoPlayer.isOnTargetScreen()) {
            AutoPlayer.showGameOverScreen(true);
            return;
          }
          if (SettingsForm3.musicOn) {
            Input.modeA = true;
            Input.modeB = false;
            AutoPlayer.dataStore.startWithMusic();
            AutoPlayer.pushScreen(AutoPlayer.dataStore);
            return;
          }
          Input.modeA = true;
          Input.modeB = false;
        }
        AutoPlayer.dataStore.start();
        AutoPlayer.pushScreen(AutoPlayer.dataStore);
        return;
      }
      // Column boardWidth + 1 with code 157 starts the store in modeB, but only when music is off;
      // any other case falls through.
      if (!SettingsForm3.musicOn) {
        if (Input.readCell(11) == SettingsForm3.boardWidth + 1 && Input.readCell(12) == SettingsForm3.boardHeight) {
          int code2 = Input.currentCode();
          if (code2 == 157) {
            Input.modeA = false;
            Input.modeB = true;
            AutoPlayer.dataStore.start();
            AutoPlayer.pushScreen(AutoPlayer.dataStore);
            return;
          }
        }
      }
      if (SettingsForm3.showScores) {
        // With modeC set, the store starts on every tick that reaches here, and uses music only
        // for code 157 with music on.
        if (Input.modeC) {
          if (AutoPlayer.isOnTargetScreen()) {
            AutoPlayer.showGameOverScreen(true);
            return;
          }
          int code3 = Input.currentCode();
          if (code3 == 157 && SettingsForm3.musicOn) {
            AutoPlayer.dataStore.startWithMusic();
          } else {
            AutoPlayer.dataStore.start();
          }
          AutoPlayer.pushScreen(AutoPlayer.dataStore);
          return;
        }

        // Matching the speed and life settings uses slot 280 when it holds an item and modeC is
        // off, and the tick then continues to the screen check.
        if (Input.readCell(11) == SettingsForm3.speedLevel && Input.readCell(12) == SettingsForm3.lifeCount) {
          if (AutoPlayer.hasItemAt(280) && !Input.modeC) {
            PacketSender.getInstance().sendUseSlot(AutoPlayer.findPlayerById(280).costA);
            GameUtil.sleepMs(200L);
          }
        }
      }
    }

    if (currentTargetId == GameState.mainScreen && lastSelectedSlot == GameState.subScreen) {
      // In combat with the ability flag off, a full stack and five or fewer empty slots send the
      // player to a safe spot, unless the main screen is locked.
      if (Player.inCombat && !AutoPlayer.abilityEnabled) {
        if (AutoPlayer.hasFullStack() && AutoPlayer.countEmptySlots2() <= 5) {
          if (!GameState.isLocked(GameState.mainScreen)) {
            Screen.moveToSafeSpot();
            return;
          }
        }
      }
      if (hasPendingAround()) {
        attackNearby(-1);
      }
      if (AutoPlayer.autoFlag) {
        // findNearestTarget is called twice, and the second result is the one stored as
        // pendingTarget.
        if (findNearestTarget() != null) {
          Player.current().pendingTarget = findNearestTarget();
          runAutoLoop(-1);
          return;
        }
      }
      // When there is no auto target, the tick waits if needed and then walks toward levelIndex
      // from the current tile.
      checkWaitState();
      short tileId = locateTile(Player.tileX, Player.tileY, Player.tileZ);
      goToLevel(levelIndex, tileId);
      return;
    }
    handleCommand(currentTargetId, lastSelectedSlot, savedX, savedY);
  }

  private static void initStrings() {
    byte[] suffixEnc = new byte[]{};
    suffixText = decodeTextE(suffixEnc);
    byte[] prefixEnc = new byte[]{};
    prefixText = decodeTextE(prefixEnc);
    byte[] emptyEnc = new byte[]{};
    emptyText = decodeTextE(emptyEnc);
  }

  /**
   * Gives prefix, level name and optional suffix when levelIndex is 1 or more and below the list
   * length. An index of 0 or one out of range gives emptyText plus the suffix.
   */
  public String toString() {
    String suffix = "";
    boolean leaveEnabled = AutoPlayer.autoLeaveEnabled;
    if (leaveEnabled) {
      suffix = suffixText;
    }
    if (levelIndex > 0 && levelIndex < Actor2.list.length) {
      String levelName = Actor2.list[levelIndex].name;
      return new StringBuilder(prefixText).append(levelName).append(suffix).toString();
    }
    return emptyText.concat(String.valueOf(suffix));
  }

  /**
   * Only sets up the session: it resets, stores the target pair and the level, and looks up the
   * scene for targetId.
   */
  public void hasNearbyPending(int levelIdx, int targetId, int slot) {
    super.resetAndSync();
    currentTargetId = targetId;
    lastSelectedSlot = slot;
    levelIndex = levelIdx;
    scene = GameState.sceneFor(targetId);
  }

  // Decodes an encoded string; the last two bytes hold a checksum, a mismatch yields "".
  private static String decodeTextE(byte[] d) {
    // Uses the same transform as the other decoders: XOR with i*13 and one key byte, subtract
    // another key byte, then verify a base-31 16-bit sum.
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

}
