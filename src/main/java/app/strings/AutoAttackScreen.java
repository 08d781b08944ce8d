/*
 * Runs one automated tick of an item-use routine aimed at the owner id held in the static
 * targetId, which every instance shares. begin must run first: it stores the slot, the phase and
 * the current screen pair, so onTick can tell whether the player is still on that pair. While the
 * player is dead, a tick only refreshes targets during respawn. On the stored pair, a tick either
 * uses matching inventory items when five or fewer empty slots remain, or uses the slot item or
 * walks toward targetId, depending on phase. Once the pair has changed, ticks are handed to
 * handleCommand.
 */
package app.strings;

public class AutoAttackScreen extends Screen {

  private int slotIndex;
  private static String labelText;
  private static String itemKey;
  public static int targetId;
  private int phase;

  static {
    initStrings();
    new SyncVector();
  }

  protected void onTick() {
    if (isPlayerDead(Player.current())) {
      if (Player.respawning) {
        refreshTargets(false);
      }
      return;
    }

    // With auto mode on and canAct set, the tick requests a respawn and ends before any item logic
    // runs.
    boolean flag = Player.current().autoMode;
    if (flag) {
      boolean moveFlag = Player.canAct;
      if (moveFlag) {
        requestRespawn();
        return;
      }
    }

    if (currentTargetId == GameState.mainScreen && lastSelectedSlot == GameState.subScreen) {
      // Five or fewer empty slots takes the inventory branch, where items matching cellCodes are
      // sent and followed by a 200 ms pause, or nothing happens if none match. For example, 5
      // empty slots takes this branch and 6 falls through to the phase logic.
      int count = AutoPlayer.countEmptySlots2();
      if (count <= 5) {
        boolean armed = hasTargetUnit();
        if (armed) {
          useItems();
          GameUtil.sleepMs(200L);
        }
        return;
      }

      // Phase 0 uses the slot item only when no actor owned by targetId is found, and otherwise
      // routes the player toward targetId from the current tile. A missing item logs itemKey and
      // clears AutoPlayer.currentScreen2.
      if (phase == 0) {
        boolean hasItem = AutoPlayer.hasItemAt(slotIndex);
        if (hasItem) {
          Actor2 found = findAlivePlayer();
          boolean alive = found == null;
          if (alive) {
            PacketSender.getInstance().sendUseSlot(AutoPlayer.findPlayerById(slotIndex).costA);
            GameUtil.sleepMs(300L);
          } else {
            short tileId = locateTile(Player.tileX, Player.tileY, Player.tileZ);
            goToLevel(targetId, tileId);
          }
        } else {
          AutoPlayer.log(itemKey);
          AutoPlayer.currentScreen2 = null;
        }
      }

      // Phase 1 skips the actor check and uses the slot on every tick with a 25 ms pause. Both
      // phases are tested with separate ifs, so any other phase value does nothing on the stored
      // screen.
      if (phase == 1) {
        boolean hasItem = AutoPlayer.hasItemAt(slotIndex);
        if (hasItem) {
          PacketSender.getInstance().sendUseSlot(AutoPlayer.findPlayerById(slotIndex).costA);
          GameUtil.sleepMs(25L);
        } else {
          AutoPlayer.log(itemKey);
          AutoPlayer.currentScreen2 = null;
        }
      }
    } else {
      handleCommand(currentTargetId, lastSelectedSlot, -1, -1);
      return;
    }
  }

  /**
   * Snapshots GameState.mainScreen and subScreen so later ticks can detect that the player has
   * moved off them.
   */
  public void begin(int slot, int p) {
    super.resetAndSync();
    slotIndex = slot;
    currentTargetId = GameState.mainScreen;
    lastSelectedSlot = GameState.subScreen;
    phase = p;
  }

  /**
   * True if any non-null, unselected item has a type code equal to a positive cellCodes entry. The
   * scan does not stop at the first match.
   */
  boolean hasTargetUnit() {
    Player player = Player.current();
    Building[] inv = player.items;
    boolean found = false;
    for (int i = 0; i < inv.length; i++) {
      Building item = inv[i];
      for (int j = 0; j < AutoPlayer.cellCodes.length; j++) {
        if (item != null && AutoPlayer.cellCodes[j] > 0
            && item.type.code == AutoPlayer.cellCodes[j]
            && !item.selected) {
          found = true;
        }
      }
    }
    return found;
  }

  /**
   * Returns the last actor in list order, not the first, whose kind is neither 0 nor 1 and whose
   * ownerId equals targetId, or null if there is none.
   */
  private static Actor2 findAlivePlayer() {
    Actor2 result = null;
    for (int i = 0; i < GameWorld.actorList.size(); i++) {
      Actor2 actor = (Actor2) GameWorld.actorList.elementAt(i);
      if (actor.kind != 0 && actor.kind != 1 && actor.ownerId == targetId) {
        result = actor;
      }
    }
    return result;
  }

  /**
   * Uses the same match rule as hasTargetUnit and sends each match's costA with a 50 ms pause. An
   * item whose code appears in several cellCodes entries is sent once per entry.
   */
  void useItems() {
    Player player = Player.current();
    Building[] inv = player.items;
    for (int i = 0; i < inv.length; i++) {
      Building item = inv[i];
      for (int j = 0; j < AutoPlayer.cellCodes.length; j++) {
        if (item != null && AutoPlayer.cellCodes[j] > 0
            && item.type.code == AutoPlayer.cellCodes[j]
            && !item.selected) {
          PacketSender.getInstance().sendByteValue(item.costA);
          GameUtil.sleepMs(50L);
        }
      }
    }
  }

  public String toString() {
    return labelText;
  }

  private static void initStrings() {
    byte[] itemEnc = new byte[]{};
    itemKey = decodeTextG(itemEnc);
    byte[] labelEnc = new byte[]{};
    labelText = decodeTextG(labelEnc);
  }

  // Decodes an encoded string; the last two bytes hold a checksum, a mismatch yields "".
  private static String decodeTextG(byte[] d) {
    // Output byte i is ((d[i] XOR (i*13 mod 256) XOR key[(i*7+3) mod 16]) minus key[i mod 16]) mod
    // 256. The checksum folds each byte as sum*31+b mod 65536 and compares the result with d[len]
    // as the high byte and d[len+1] as the low byte.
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
