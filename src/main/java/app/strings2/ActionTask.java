/*
 * Drives a scripted run of player states 9 to 16, handing states below 9 to the parent class and
 * treating 17 or above as done. Each applyStep call checks the player's state and its branch or
 * choice value. It then either opens the screen that step needs through onCommand or, once that
 * screen is shown, queues an action or sends packets directly. State 12 raises an item's level by
 * feeding small inventory items into a pending list, and state 13 fights the first listed player.
 * Four display strings are filled once at class load, and one of them serves as the task's name.
 */
package app.strings2;

public class ActionTask extends ScriptedActionTask {
  /**
   * Picked by p.choice.value in state 14 and passed to GameLoop.findPlayer when the player is
   * level 15 or higher; slot 0 holds -1.
   */
  private static int[] herbIds = {-1, 41, 50, 59, 68, 77, 86};
  /**
   * Same lookup as herbIds, used by state 16 and gated on level 20.
   */
  private static int[] lootIds = {-1, 42, 51, 60, 69, 78, 87};
  /**
   * Set to zero by the constructor and only read into a local in state 9.
   */
  private int counter;

  static {
    // Runs once when the class loads, so the strings are set before any instance logs or names
    // itself.
    initStrings();
  }

  public ActionTask() {
    // The parent reset runs before the counter is zeroed.
    super.reset();
    this.counter = 0;
  }

  @Override
  public boolean isComplete(Player p) {
    // applyStep has no case for 17 or above, so such states pass through its switch without
    // effect.
    return p.state >= 17;
  }

  @Override
  public void applyStep(Player p, int s, byte c) {
    // States below 9 belong to the parent; s is narrowed to a byte on the way.
    if (p.state < 9) {
      super.applyStep(p, (byte) s, c);
      return;
    }
    // Most cases follow one pattern. If GameState.screenId is not the needed screen, onCommand
    // asks for it and the call ends. On a later call, with the screen open, setPendingId and
    // queueAction act on it. Each call therefore does at most one step, and the method must be
    // called repeatedly.
    switch (p.state) {
      case 9:
        // A non-zero choice goes through screen 28; a zero choice logs a message and clears the
        // current screen, ending this task's screen.
        if (p.choice.value != 0) {
          if (GameState.screenId == 28) {
            setPendingId(-1);
            queueAction(-1, pickTarget(Player.defaultA, Player.defaultB, Player.defaultC));
          } else {
            onCommand(28, -1, -1, -1);
          }
        } else {
          int refreshMatch = this.counter;
          GameLoop.log(stringA1);
          GameLoop.currentScreen = null;
        }
        break;
      case 10:
        // Branches 0, 1 and 2 use screens 28, 4 and 46 with actions 5, 6 and 7; any other branch
        // value does nothing in this state.
        if (p.branch.value == 0) {
          if (GameState.screenId == 28) {
            setPendingId(-1);
            queueAction(5, pickTarget(Player.defaultA, Player.defaultB, Player.defaultC));
          } else {
            onCommand(28, -1, -1, -1);
          }
        } else if (p.branch.value == 1) {
          if (GameState.screenId == 4) {
            setPendingId(-1);
            queueAction(6, pickTarget(Player.defaultA, Player.defaultB, Player.defaultC));
          } else {
            onCommand(4, -1, -1, -1);
          }
        } else if (p.branch.value == 2) {
          if (GameState.screenId == 46) {
            setPendingId(-1);
            queueAction(7, pickTarget(Player.defaultA, Player.defaultB, Player.defaultC));
          } else {
            onCommand(46, -1, -1, -1);
          }
        }
        break;
      case 11:
        if (p.branch.value == 0) {
          if (GameState.screenId == 28) {
            setPendingId(-1);
            queueAction(-1, pickTarget(Player.defaultA, Player.defaultB, Player.defaultC));
          } else {
            onCommand(28, -1, -1, -1);
          }
        } else if (p.branch.value == 1) {
          // Branch 1 sends the name of each non-null entry in the player list, one packet per
          // player.
          for (int i = 0; i < EffectTypes.players.size(); i++) {
            Player x;
            if ((x = (Player) EffectTypes.players.elementAt(i)) != null) {
              PacketSender.getInstance().sendStringN(x.name);
            }
          }
        }
        break;
      case 12:
        if (p.branch.value == 0) {
          if (GameState.screenId == 3) {
            setPendingId(-1);
            queueAction(-1, pickTarget(Player.defaultA, Player.defaultB, Player.defaultC));
          } else {
            onCommand(3, -1, -1, -1);
          }
          break;
        }
        // trash stays true only when the item came from an equipment slot, which later makes the
        // method send that item's type id first; subject is the id looked up when the slot is
        // empty.
        boolean trash = false;
        int subject = -1;
        Item2 foundT = null;
        if (p.branch.value == 1) {
          trash = true;
          subject = (new int[]{})[p.choice.value];
          foundT = p.equipped[1];
          if (foundT == null) {
            trash = false;
            foundT = GameLoop.findPlayer(subject);
          }
        } else if (p.branch.value == 2) {
          trash = true;
          // Branch 2 uses equipment slot 9 and fixed id 174; branch 3 uses slot 8 and id 124 or
          // 125, depending on gender.
          subject = 174;
          foundT = p.equipped[9];
          if (foundT == null) {
            trash = false;
            foundT = GameLoop.findPlayer(174);
          }
        } else if (p.branch.value == 3) {
          trash = true;
          subject = (p.gender == 1) ? 124 : 125;
          foundT = p.equipped[8];
          if (foundT == null) {
            trash = false;
            foundT = GameLoop.findPlayer(subject);
          }
        }
        // No item was found equipped or by lookup, so screen 4 is opened with subject as the
        // pending id.
        if (foundT == null) {
          if (GameState.screenId == 4) {
            setPendingId(subject);
            queueAction(-1, pickTarget(Player.defaultA, Player.defaultB, Player.defaultC));
          } else {
            onCommand(4, -1, -1, -1);
          }
          break;
        }
        // by is half the size entry for the item's level and val is the value entry, both taken
        // from the table for the first matching type test; if no test matches, both stay 0.
        byte by = 0;
        int val = 0;
        if (foundT.isTypeEven()) {
          by = (byte) (EffectTypes.sizeA[foundT.level] / 2);
          val = EffectTypes.valueA[foundT.level];
        } else if (foundT.isTypeOddSmall()) {
          by = (byte) (EffectTypes.sizeB[foundT.level] / 2);
          val = EffectTypes.valueB[foundT.level];
        } else if (foundT.isTypeOne()) {
          by = (byte) (EffectTypes.sizeC[foundT.level] / 2);
          val = EffectTypes.valueC[foundT.level];
        }
        // The step needs small inventory items whose summed size is at least twice by, and gold of
        // at least twice val. For example, a size entry of 10 gives by 5, so the sum must reach
        // 10. If either is short, screen 46 is opened with pending id 1.
        if (!(by << 1 <= sumSmallItemSize() && val << 1 <= p.gold)) {
          if (GameState.screenId == 46) {
            setPendingId(1);
            queueAction(-1, pickTarget(Player.defaultA, Player.defaultB, Player.defaultC));
          } else {
            onCommand(46, -1, -1, -1);
          }
          break;
        }
        // The upgrade itself only runs while screen 22 is shown.
        if (GameState.screenId != 22) {
          onCommand(22, -2, -1, -1);
          break;
        }
        if (trash) {
          PacketSender.getInstance().sendByteD(foundT.type.id);
          WaitNotifier.waitWithTimeoutCheck();
        }
        // The level before the upgrade lets the loop below stop as soon as the level changes.
        int prevLevel = foundT.level;
        EffectTypes.setState(6, 0, 0);
        WaitNotifier.waitWithTimeoutCheck();
        EffectTypes.pendingItem = foundT;
        // At most two rounds. Each round moves inventory items of type 26 with kind 3 or below
        // into pendingItems until their summed size reaches by. It then resends the batch about
        // once a second.
        for (int tries = 0; tries < 2 && foundT.level == prevLevel; tries++) {
          EffectTypes.pendingItems = new Item2[18];
          int idx = 0;
          int total = 0;
          for (int i = 0; i < p.inventory.length && total < by; i++) {
            Item2 x;
            if ((x = p.inventory[i]) != null && x.type.id == 26 && x.type.kind <= 3) {
              // Clearing the inventory slot keeps a second round from picking the same item again.
              p.inventory[i] = null;
              EffectTypes.pendingItems[idx++] = x;
              total += EffectTypes.sizeA[x.type.kind];
            }
          }
          // Exits only once pendingItems[0] is null; this method never clears it.
          do {
            GameController.sleepQuietly(1000L);
            PacketSender.getInstance().sendItemArray(EffectTypes.pendingItem, EffectTypes.pendingItems, false);
            WaitNotifier.waitWithTimeoutCheck();
          } while (EffectTypes.pendingItems[0] != null);
        }
        // The pending item is cleared before the closing packet; the extra wait happens only when
        // the level actually rose.
        EffectTypes.pendingItem = null;
        PacketSender.getInstance().sendByteO(foundT.healthLimit);
        if (foundT.level > prevLevel)
          WaitNotifier.waitOther();
        break;
      case 13:
        if (p.branch.value == 0) {
          if (GameState.screenId == 4) {
            setPendingId(-1);
            queueAction(-1, pickTarget(Player.defaultA, Player.defaultB, Player.defaultC));
          } else {
            onCommand(4, -1, -1, -1);
          }
          break;
        }
        // Branch 1 fights on screen 56, branch 2 on screen 0 and any other value on screen 73.
        int e = (p.branch.value == 1) ? 56 :
            ((p.branch.value == 2) ? 0 : 73);
        if (GameState.screenId != e) {
          // Off the fight screen, the method first reaches screen s. There, with fewer than 10
          // attempts used and 300 gold per remaining attempt, it buys the remaining attempts. For
          // example, 4 used needs 1800 gold and sends 6. Otherwise it sends c and clears pending
          // state.
          if (GameState.screenId != s) {
            onCommand(s, -2, -1, -1);
            break;
          }
          if (EffectTypes.attempts < 10 && p.gold >= 300 * (10 - EffectTypes.attempts)) {
            EffectTypes.setState(3, 0, 0);
            PacketSender.getInstance().sendEmptyAC(7, 1, 10 - EffectTypes.attempts);
            WaitNotifier.waitDefault();
            break;
          }
          EffectTypes.setState(c, 0, 0);
          PacketSender.getInstance().sendTwoInts(c, 0);
          GameState.clearPending();
          break;
        }
        // Items 16 and 17 are used when hp or mp falls below half; both checks require hp above 0.
        if (p.hp < p.maxHp / 2 && p.hp > 0)
          p.useItem(16);
        if (p.mp < p.maxMp / 2 && p.hp > 0)
          p.useItem(17);
        Player x;
        if (EffectTypes.players.size() > 0 &&
            (x = (Player) EffectTypes.players.elementAt(0)) != null) {
          AbilitySlot p2 = BotController.activeSkill;
          // The player clicks toward the target only when it is farther than the active skill's
          // baseCooldown horizontally or baseFrames vertically; the click x is pulled back to 50
          // below GameState.maxX at the edge.
          if (MathUtil.absolute(p.posX - x.posX) > p2.baseCooldown ||
              MathUtil.absolute(p.posY - x.posY) > p2.baseFrames) {
            if (p.branch.value == 2) {
              // On branch 2 an unreachable target triggers a click at a fixed point and a release
              // and press of key -1, and the call ends without attacking.
              if (!Player.isReachable(x)) {
                Player.clickAt(974, 240);
                GameController.sleepQuietly(500L);
                Screens.holder.renderer.onKeyReleased(-1);
                GameController.sleepQuietly(250L);
                Screens.holder.renderer.onKeyPressed(-1);
                GameController.sleepQuietly(500L);
                break;
              }
              Player.clickAt((x.posX < GameState.maxX) ? x.posX : (GameState.maxX - 50), x
                  .posY);
            } else {
              Player.clickAt((x.posX < GameState.maxX) ? x.posX : (GameState.maxX - 50), x
                  .posY);
            }
          }
          // Both selection lists are emptied so the packet carries only this one target.
          BotController.selectedBuildings.removeAllElements();
          BotController.selectedUnits.removeAllElements();
          BotController.selectedUnits.addElement(x);
          PacketSender.getInstance().sendSlots(BotController.selectedBuildings, BotController.selectedUnits, 1);
          // The skill timer restarts only after cooldownMillis has passed since startedAt, and it
          // is then flagged to flash.
          if (System.currentTimeMillis() - p2.startedAt >= p2.cooldownMillis) {
            p2.startedAt = System.currentTimeMillis();
            p2.flashing = true;
          }
        }
        break;
      case 14:
        // The herb item is used first, when the player is level 15 or higher and the chosen id is
        // found.
        if (p.level >= 15 && (foundT = GameLoop.findPlayer(herbIds[p.choice.value])) != null) {
          GameLoop.log(stringA4);
          PacketSender.getInstance().sendByteO(foundT.healthLimit);
          GameController.sleepQuietly(1000L);
        }
        if (p.branch.value == 0) {
          if (GameState.screenId == 29) {
            setPendingId(-1);
            queueAction(-1, pickTarget(Player.defaultA, Player.defaultB, Player.defaultC));
          } else {
            onCommand(29, -1, -1, -1);
          }
          break;
        }
        if (p.branch.value == 1) {
          if (GameState.screenId == 29) {
            // On screen 29 with more than one empty slot, pending id 212 is set if that entity is
            // present, ending the call; otherwise the subscreen is retried. With too few slots it
            // logs and clears the screen. In those two cases, and off screen 29, onCommand is then
            // sent for screen 29 at targetIndex.
            if (GameLoop.countEmptySlots() > 1) {
              if (GameController.isEntityPresent(212)) {
                setPendingId(212);
                break;
              }
              retryScreen(GameState.subScreen);
            } else {
              GameLoop.log(stringA3);
              GameLoop.currentScreen = null;
            }
          }
          onCommand(29, targetIndex, -1, -1);
          break;
        }
        if (p.branch.value == 2) {
          // On screen 40, action 15 is queued and pending id 213 set; otherwise screen 40 is
          // requested.
          if (GameState.screenId == 40) {
            queueAction(15, pickTarget(Player.defaultA, Player.defaultB, Player.defaultC));
            setPendingId(213);
            break;
          }
          onCommand(40, -1, -1, -1);
        }
        break;
      case 15:
        if (p.branch.value == 0) {
          if (GameState.screenId == 63) {
            setPendingId(-1);
            queueAction(-1, pickTarget(Player.defaultA, Player.defaultB, Player.defaultC));
          } else {
            onCommand(63, -1, -1, -1);
          }
          break;
        }
        // Once on screen s it applies state c, waits, then moves the bot to a safe spot.
        if (GameState.screenId != s) {
          onCommand(s, -2, -1, -1);
          break;
        }
        EffectTypes.setState(c, 0, 0);
        WaitNotifier.waitOther();
        BotController.moveToSafeSpot();
        break;
      case 16:
        // Mirrors state 14, using lootIds and a level of at least 20.
        if (p.level >= 20 && (foundT = GameLoop.findPlayer(lootIds[p.choice.value])) != null) {
          GameLoop.log(stringA4);
          PacketSender.getInstance().sendByteO(foundT.healthLimit);
          GameController.sleepQuietly(1000L);
        }
        if (p.branch.value == 0) {
          if (GameState.screenId == 63) {
            setPendingId(-1);
            queueAction(-1, pickTarget(Player.defaultA, Player.defaultB, Player.defaultC));
          } else {
            onCommand(63, -1, -1, -1);
          }
          break;
        }
        if (p.branch.value == 1) {
          if (GameState.screenId == 63) {
            setPendingId(-1);
            queueAction(23, pickTarget(Player.defaultA, Player.defaultB, Player.defaultC));
          } else {
            onCommand(63, -1, -1, -1);
          }
          break;
        }
        // Without braces, the whole if-else below belongs to branch 2.
        if (p.branch.value == 2)
          if (GameState.screenId == 47) {
            setPendingId(-1);
            queueAction(24, pickTarget(Player.defaultA, Player.defaultB, Player.defaultC));
          } else {
            onCommand(47, -1, -1, -1);
          }
        break;
    }
  }

  /**
   * Sums the size table over inventory items of type 26 with kind 4 or below, reading
   * Player.game()'s inventory rather than the player passed to applyStep.
   */
  private static int sumSmallItemSize() {
    Item2[] invx = Player.game().inventory;
    int r = 0;
    for (int i = 0; i < invx.length; i++) {
      Item2 k;
      if ((k = invx[i]) != null && k.type.id == 26 && k.type.kind <= 4)
        r += EffectTypes.sizeA[k.type.kind];
    }
    return r;
  }

  private static String stringA1, stringA4, stringA3, stringA2;

  private static void initStrings() {
    stringA1 = decodeString53(new byte[]{});
    stringA4 = decodeString53(new byte[]{});
    stringA3 = decodeString53(new byte[]{});
    stringA2 = decodeString53(new byte[]{});
  }

  @Override
  public String toString() {
    // The task's name is one of the strings filled at class load.
    return stringA2;
  }

  /**
   * Reverses a per-byte transform on all but the last two bytes, combining each byte's index with
   * key entries chosen modulo 16. The result is kept only if a 16-bit rolling checksum (times 31
   * plus each byte, masked to 0xFFFF) matches the big-endian value in the last two bytes. A
   * mismatch or failed UTF-8 decoding yields the empty string.
   */
  private static String decodeString53(byte[] data) {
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
