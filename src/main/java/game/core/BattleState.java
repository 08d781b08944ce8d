/*
 * Runs the hunting auto-play mode for one combatant template, held in level, on a recorded map and
 * zone. Each tick first handles death, then an optional clock-driven schedule. At configured hour
 * and minute values the schedule can push routeScheduler with a hub or level route and set its
 * trade flags. On the home map it may call recoverPosition when the bag is full. Otherwise it
 * picks up nearby items, attacks a sorted target or the template, and follows a partner. Away from
 * the home map it walks back to the saved map, zone and coordinates. setTarget must be called
 * first.
 */
package game.core;

public class BattleState extends AutoPlayer {
  /**
   * Appended to toString's label when AutoBot.autoEatEnabled is set.
   */
  private static String suffix;

  /**
   * Put before the template name in toString's label.
   */
  private static String prefix;

  /**
   * Label used when level does not name a valid template.
   */
  private static String fallback;

  /**
   * Index into Combatant.templates for the combatant to hunt.
   */
  public int level;

  static {
    initStrings();
  }

  @Override
  protected void update() {
    if (isDead(Player.getLocal())) {
      if (Player.autoReturn) {
        resetState(true);
        return;
      }
    } else {
      // The whole schedule is checked only while SettingsForm4.soundOn is set; at the scheduled
      // minute each branch returns, so the hunt below is skipped.
      if (SettingsForm4.soundOn) {
        // 11 and 12 are the calendar's hour of day and minute
        if (RouteScheduler.getCalendarField(11) == SettingsForm4.rowCount
            && RouteScheduler.getCalendarField(12) == SettingsForm4.colCount) {
          // Only when the level target cell equals 157 are the trade flags touched; for any other
          // cell the level route starts with the flags left as they are.
          if (RouteScheduler.getLevelTargetCell() == 157) {
            if (AutoBot.isEventActive()) {
              AutoBot.showGameScreen(true);
              return;
            }
            // With autoSave the hub route starts; without it the flags are set the same way but
            // control falls through to the level route.
            if (SettingsForm4.autoSave) {
              RouteScheduler.tradeScheduled = true;
              RouteScheduler.tradePending = false;
              AutoBot.routeScheduler.startHubRoute();
              AutoBot.pushScreen(AutoBot.routeScheduler);
              return;
            }
            RouteScheduler.tradeScheduled = true;
            RouteScheduler.tradePending = false;
          }
          AutoBot.routeScheduler.startLevelRoute();
          AutoBot.pushScreen(AutoBot.routeScheduler);
          return;
        }
        // One hour after the configured time, e.g. 20:30 then 21:30 for rowCount 20 and colCount
        // 30, the flags are flipped to pending and the level route runs.
        if (!SettingsForm4.autoSave && RouteScheduler.getCalendarField(11) == SettingsForm4.rowCount + 1
            && RouteScheduler.getCalendarField(12) == SettingsForm4.colCount && RouteScheduler.getLevelTargetCell() == 157) {
          RouteScheduler.tradeScheduled = false;
          RouteScheduler.tradePending = true;
          AutoBot.routeScheduler.startLevelRoute();
          AutoBot.pushScreen(AutoBot.routeScheduler);
          return;
        }
        if (SettingsForm4.vibrateOn) {
          // resetFlag starts a route at any time of day, unless an event is active, in which case
          // the game screen is shown.
          if (RouteScheduler.resetFlag) {
            if (AutoBot.isEventActive()) {
              AutoBot.showGameScreen(true);
              return;
            }
            if (RouteScheduler.getLevelTargetCell() == 157 && SettingsForm4.autoSave) {
              AutoBot.routeScheduler.startHubRoute();
            } else {
              AutoBot.routeScheduler.startLevelRoute();
            }
            AutoBot.pushScreen(AutoBot.routeScheduler);
            return;
          }
          // Using unit type 280 does not return, so the hunt below still runs in the same tick.
          if (RouteScheduler.getCalendarField(11) == SettingsForm4.shotDelay && RouteScheduler.getCalendarField(12) == SettingsForm4.fireRate
              && AutoBot.hasUnitAtLevel(280) && !RouteScheduler.resetFlag) {
            ServerPacketSender.getInstance().sendByteO(AutoBot.findInventoryUnit(280).upgradeLevel);
            GameController.sleepMillis(200L);
          }
        }
      }
      if (lastType == Settings2.mapId && currentSlot == Settings2.zoneId) {
        // All five conditions must hold before recoverPosition runs instead of the hunt, and it is
        // never done on a special map.
        if (Player.autoSellWhenFull && !AutoBot.autoActionEnabled && AutoBot.hasCompleteRow() && AutoBot.countEmptyInventorySlots() <= 5
            && !Settings2.isSpecialMap(Settings2.mapId)) {
          AutoPlayer.recoverPosition();
          return;
        }
        if (hasNearbyTarget()) {
          scanAndPick(-1);
        }
        // findTarget is called twice; the second result is the one stored as the local player's
        // target.
        if (AutoBot.autoSortEnabled && findTarget() != null) {
          Player.getLocal().targetPlayer = findTarget();
          handleAction(-1);
          return;
        }
        followPartner();
        performAction(level, buildFlags(Player.searchMode, Player.searchRange, Player.searchFlag));
        return;
      }
      // Walks back with the saved coordinates, unlike AutoPlayScene, which passes -1.
      handleCommand(lastType, currentSlot, lastX, lastY);
    }
  }

  private static void initStrings() {
    suffix = decodeHashedText(new byte[] {});
    prefix = decodeHashedText(new byte[] {});
    fallback = decodeHashedText(new byte[] {});
  }

  @Override
  public String toString() {
    String autoAct = AutoBot.autoEatEnabled ? suffix : "";
    return (level <= 0 || level >= Combatant.templates.length) ? (fallback + autoAct)
        : (new StringBuilder(prefix).append(Combatant.templates[level].name).append(autoAct).toString());
  }

  public void setTarget(int lvl, int map, int zone) {
    super.beginRound();
    lastType = map;
    currentSlot = zone;
    level = lvl;
    // Special maps start the round with paused set.
    paused = Settings2.isSpecialMap(map);
  }

  /**
   * Same cipher and 16-bit checksum as the other decoders in this package; any length, checksum or
   * encoding failure gives an empty string.
   */
  private static String decodeHashedText(byte[] data) {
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
}
