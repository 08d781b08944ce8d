/*
 * Drives one auto-play mode that keeps using a chosen inventory unit on the map and zone that were
 * current when setup ran. Each update tick first deals with death and with a busy player, then
 * walks back if the player is on another map or zone. On the recorded map and zone it frees bag
 * space when five or fewer slots are empty, then acts by phase. Phase 0 fights the newest live
 * combatant of targetType, or uses the unit when none is present. Phase 1 uses the unit every 25
 * ms. In both phases, when the unit is gone it logs a warning and clears the current bot screen.
 */
package game.core;

public class AutoPlayScene extends AutoPlayer {
  /**
   * Inventory type id that hasUnitAtLevel and findInventoryUnit look up; set by setup.
   */
  private int itemId;

  /**
   * Chooses the branch in update: 0 or 1; any other value makes a tick on the home map do nothing
   * beyond the bag check.
   */
  private int phase;

  /**
   * Static, so every instance shares it: the typeId that findLastTarget matches and that phase 0
   * passes to performAction.
   */
  public static int targetType;

  private static String warningText;

  private static String titleText;

  static {
    // Runs once at class load, so warningText and titleText are set before update or toString can
    // read them.
    initTexts();
    new SyncVector();
  }

  @Override
  protected void update() {
    // A dead player only acts when autoReturn is set; otherwise the tick ends with nothing done.
    if (isDead(Player.getLocal())) {
      if (Player.autoReturn) {
        resetState(false);
        return;
      }
    } else {
      // While busy, a heal is tried instead of any move or attack this tick.
      if (Player.getLocal().busy && Player.waitWhenBusy) {
        useHealSkill();
        return;
      }
      // lastType and currentSlot hold the map and zone from setup; on any other map handleCommand
      // gets -1, -1 in place of coordinates.
      if (lastType == Settings2.mapId && currentSlot == Settings2.zoneId) {
        // With five or fewer free slots the tick always returns here, whether or not a matching
        // unit was used, so the main action waits until space is freed.
        if (AutoBot.countEmptyInventorySlots() <= 5) {
          if (hasMatchingUnit()) {
            useMatchingItems();
            GameController.sleepMillis(200L);
          }
          return;
        }
        if (phase == 0) {
          if (AutoBot.hasUnitAtLevel(itemId)) {
            // No live target means the unit is used (its upgradeLevel goes out through sendByteO)
            // with a 300 ms pause; a live target means the fight goes on.
            if (findLastTarget() == null) {
              ServerPacketSender.getInstance().sendByteO(AutoBot.findInventoryUnit(itemId).upgradeLevel);
              GameController.sleepMillis(300L);
            } else {
              performAction(targetType, buildFlags(Player.searchMode, Player.searchRange, Player.searchFlag));
            }
          } else {
            AutoBot.log(warningText);
            AutoBot.currentScreen = null;
          }
        }
        // Reached after the phase 0 block too, but only phase 1 enters it; it uses the unit with
        // just a 25 ms gap.
        if (phase == 1) {
          if (AutoBot.hasUnitAtLevel(itemId)) {
            ServerPacketSender.getInstance().sendByteO(AutoBot.findInventoryUnit(itemId).upgradeLevel);
            GameController.sleepMillis(25L);
            return;
          }
          AutoBot.log(warningText);
          AutoBot.currentScreen = null;
          return;
        }
      } else {
        handleCommand(lastType, currentSlot, -1, -1);
      }
    }
  }

  /**
   * Must run before update, since it records the current map and zone that update compares
   * against.
   */
  public void setup(int itemId, int phase) {
    super.beginRound();
    this.itemId = itemId;
    lastType = Settings2.mapId;
    currentSlot = Settings2.zoneId;
    this.phase = phase;
  }

  /**
   * Same test as useMatchingItems: a non-null unit that is not marked new and whose type id equals
   * a positive entry of blockedIds2; zero or negative entries never match.
   */
  boolean hasMatchingUnit() {
    Player p = Player.getLocal();
    for (int i = 0; i < p.inventory.length; i++) {
      Unit u = p.inventory[i];
      for (int j = 0; j < AutoBot.blockedIds2.length; j++) {
        if ((u != null && AutoBot.blockedIds2[j] > 0 && u.type.typeId == AutoBot.blockedIds2[j]) && u.isNew == false) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Entries in state 0 or 1 are skipped; among the rest the last one in the list with the wanted
   * typeId wins, and null comes back when none matches.
   */
  private static Combatant findLastTarget() {
    Combatant monster = null;
    for (int i = 0; i < AbilityTable.combatants.size(); i++) {
      Combatant d;
      if ((d = (Combatant) AbilityTable.combatants.elementAt(i)).state != 0 && d.state != 1) {
        if (d.typeId == targetType) {
          monster = d;
        }
      }
    }
    return monster;
  }

  /**
   * Sends sendByteB once per matching pair with a 50 ms pause, so a unit whose id appears twice in
   * blockedIds2 is sent twice.
   */
  void useMatchingItems() {
    Player p = Player.getLocal();
    for (int i = 0; i < p.inventory.length; i++) {
      Unit u = p.inventory[i];
      for (int j = 0; j < AutoBot.blockedIds2.length; j++) {
        if ((u != null && AutoBot.blockedIds2[j] > 0 && u.type.typeId == AutoBot.blockedIds2[j]) && u.isNew == false) {
          ServerPacketSender.getInstance().sendByteB(u.upgradeLevel);
          GameController.sleepMillis(50L);
        }
      }
    }
  }

  @Override
  public String toString() {
    return titleText;
  }

  private static void initTexts() {
    warningText = decodeTextTwo(new byte[] {});
    titleText = decodeTextTwo(new byte[] {});
  }

  /**
   * Inputs shorter than two bytes give an empty string; otherwise the text is recovered and
   * accepted only if its checksum matches.
   */
  private static String decodeTextTwo(byte[] data) {
    if (data.length < 2) return "";
    int len = data.length - 2;
    byte[] dec = new byte[len];
    byte[] key = new byte[] {
    };
    for (int i = 0; i < len; i++) {
      // Each byte is XORed with the low byte of i*13 and with the key entry at (i*7+3)&15, then
      // the key entry at i&15 is subtracted modulo 256; for i = 1 that is entries 10 and 1.
      dec[i] = (byte) ((data[i] & 255 ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255) - (key[i & 15] & 255) & 255);
    }
    // the last two bytes hold a checksum of the decoded text
    int h = 0;
    for (int i = 0; i < len; i++) {
      // A 16-bit rolling hash: decoded bytes 65, 66 give h = 65, then 65*31+66 = 2081.
      h = h * 31 + (dec[i] & 255) & 65535;
    }
    // The stored checksum is big-endian, high byte first.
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
}
