package game.core;

public class BattleState extends AutoPlayer {
  private static String suffix;

  private static String prefix;

  private static String fallback;

  public int level;

  static {
    initStrings();
  }

  @Override
  protected void update() {
    if (isAlive(Player.getMyPlayer())) {
      if (Player.autoReturn) {
        resetState(true);
        return;
      }
    } else {
      if (SettingsForm4.soundOn) {
        // 11 and 12 are the calendar's hour of day and minute
        if (RouteScheduler.getCalendarField(11) == SettingsForm4.rowCount
            && RouteScheduler.getCalendarField(12) == SettingsForm4.colCount) {
          if (RouteScheduler.getLevelTargetCell() == 157) {
            if (AutoBot.isInBattle()) {
              AutoBot.showGameScreen(true);
              return;
            }
            if (SettingsForm4.autoSave) {
              RouteScheduler.tradeScheduled = true;
              RouteScheduler.tradePending = false;
              AutoBot.fieldTableO.startSaved();
              AutoBot.pushScreen(AutoBot.fieldTableO);
              return;
            }
            RouteScheduler.tradeScheduled = true;
            RouteScheduler.tradePending = false;
          }
          AutoBot.fieldTableO.start();
          AutoBot.pushScreen(AutoBot.fieldTableO);
          return;
        }
        if (!SettingsForm4.autoSave && RouteScheduler.getCalendarField(11) == SettingsForm4.rowCount + 1
            && RouteScheduler.getCalendarField(12) == SettingsForm4.colCount && RouteScheduler.getLevelTargetCell() == 157) {
          RouteScheduler.tradeScheduled = false;
          RouteScheduler.tradePending = true;
          AutoBot.fieldTableO.start();
          AutoBot.pushScreen(AutoBot.fieldTableO);
          return;
        }
        if (SettingsForm4.vibrateOn) {
          if (RouteScheduler.resetFlag) {
            if (AutoBot.isInBattle()) {
              AutoBot.showGameScreen(true);
              return;
            }
            if (RouteScheduler.getLevelTargetCell() == 157 && SettingsForm4.autoSave) {
              AutoBot.fieldTableO.startSaved();
            } else {
              AutoBot.fieldTableO.start();
            }
            AutoBot.pushScreen(AutoBot.fieldTableO);
            return;
          }
          if (RouteScheduler.getCalendarField(11) == SettingsForm4.shotDelay && RouteScheduler.getCalendarField(12) == SettingsForm4.fireRate
              && AutoBot.hasUnitAtLevel(280) && !RouteScheduler.resetFlag) {
            ServerPacketSender.getInstance().sendByteO(AutoBot.getPlayerById(280).upgradeLevel);
            GameController.sleepMillis(200L);
          }
        }
      }
      if (targetMap == Settings2.currentMap && targetZone == Settings2.currentZone) {
        if (Player.autoSellWhenFull && !AutoBot.autoActionEnabled && AutoBot.hasCompleteRow() && AutoBot.countEmptySlots2() <= 5
            && !Settings2.isRestrictedMap(Settings2.currentMap)) {
          AutoPlayer.endTask();
          return;
        }
        if (hasPendingStep()) {
          setStep(-1);
        }
        if (AutoBot.autoSortEnabled && pickTarget() != null) {
          Player.getMyPlayer().cooldownActive = pickTarget();
          setTargetIndex(-1);
          return;
        }
        prepareAttack();
        performAction(level, isBlockedAt(Player.searchMode, Player.searchRange, Player.searchFlag));
        return;
      }
      handleCommand(targetMap, targetZone, targetX, targetY);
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
    super.clearState();
    targetMap = map;
    targetZone = zone;
    level = lvl;
    mapInfo = Settings2.getMapInfo(map);
  }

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
