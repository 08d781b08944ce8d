package game3;

import java.util.Calendar;
import java.util.TimeZone;

public class CycleTask extends Screen {
   private static String timeZoneId;
   public static boolean paused2;
   private long startTime;
   private static String dailyMessage;
   private static String windowMessage;
   public static boolean bonusActive;
   public static boolean bonusPending;
   private long lastNotifyTime;
   private long phaseStartTime;
   private static String waitMessage;
   private static String waitMessageAlt;
   private static String levelPrefix;
   private boolean resetRequested;
   public static boolean resetPending;
   public static boolean cycleStarted;
   public static boolean stageOneDone;
   public static boolean stageTwoDone;
   public static boolean stageThreeDone;
   public static boolean stageFourDone;
   public static boolean stageFiveDone;
   public static boolean stageSixDone;
   private long lastSwitchTime = 0L;

   static {
      initStrings();
      cycleStarted = false;
   }

   public static int approxDistance(int x1, int y1, int x2, int y2) {
      int squared;
      if ((squared = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)) <= 0) {
         return 0;
      } else {
         // Integer square root by Newton's iteration.
         int root = (squared + 1) / 2;
         int previous;
         do {
            previous = root;
            root = root / 2 + squared / (root << 1);
         } while (Math.abs(previous - root) > 1);

         return root;
      }
   }

   public static void attackNearestTarget() {
      int bestDistance = 115;
      Tween best = null;
      Player player = Player.getLocalPlayer();

      for (int i = 0; i < GameState.mobs.size(); ++i) {
         Tween mob = (Tween) GameState.mobs.elementAt(i);
         int distance = approxDistance(player.x, player.y, mob.endX, mob.endY);
         if ((bestDistance == -1 || distance < bestDistance)
               && (AutoBot.removeFromDeck(mob.def)
                     || player.state.type == 1 && mob.def.templateId == 218)
               && (AutoBot.countEmptySlots2() > 2 || mob.def.kind == 19
                     || mob.def.elite && AutoBot.hasUnitOnRow(mob.def.templateId))) {
            bestDistance = distance;
            best = mob;
         }
      }

      if (best != null) {
         PacketSender.getInstance().sendAttack(best.id);
      }

   }

   @Override
   public String toString() {
      return new StringBuilder(levelPrefix).append(findLastEnemy()).toString();
   }

   private Building findBestTarget() {
      Building priorityTarget = null;
      Building fallback = null;
      int priorityDistance = 0;
      int fallbackDistance = 0;
      Player player = Player.getLocalPlayer();

      Building building;
      for (int i = 0; i < GameState.buildings.size(); ++i) {
         if (isValidTarget(
               building = (Building) GameState.buildings
                     .elementAt(i))) {
            int distance = player == null ? 0
                  : MathUtil.distance(player.x, player.y, building.x, building.y);
            if (building.priority) {
               if (priorityTarget == null || distance < priorityDistance) {
                  priorityTarget = building;
                  priorityDistance = distance;
               }
            } else {
               if (fallback == null
                     || building.tier > fallback.tier
                     || building.tier == fallback.tier && distance < fallbackDistance) {
                  fallback = building;
                  fallbackDistance = distance;
               }
            }
         }
      }

      return priorityTarget != null ? priorityTarget : fallback;
   }

   private static boolean isValidTarget(Building building) {
      if (building != null && building.hp > 0 && building.status != 0 && building.status != 1
            && !OptionsForm3.isAlert(building)) {
         return building.typeId == 202 && building.status == 8
               ? false
               : (building.typeId == 225 ? false
                     : (building.priority ? true
                           : (building.tier == 0 ? Player.attackTier0
                                 : (building.tier == 1 ? Player.attackTier1
                                       : (building.tier == 2 ? Player.attackTier2 : false)))));
      } else {
         return false;
      }
   }

   private boolean handleReset() {
      if (!this.resetRequested) {
         return false;
      } else {
         this.resetRequested = false;
         if (!GameConstants.isDungeonMap(GameConstants.mapId) && !GameConstants.isEventMap(GameConstants.mapId)) {
            Screen.returnHome();
            return true;
         } else {
            return false;
         }
      }
   }

   public static boolean hasSpecialUnit() {

      for (int i = 0; i < GameState.mobs.size(); ++i) {
         if (((Tween) GameState.mobs.elementAt(i)).def.kind == 19) {
            return true;
         }
      }

      return false;
   }

   public static boolean allOpponentsKnown() {
      if (GameState.partyMembers.size() <= 1) {
         return true;
      } else {
         for (int i = 0; i < GameState.partyMembers.size(); ++i) {
            Ally ally = (Ally) GameState.partyMembers.elementAt(i);
            if (ally.player != null && ally.player != Player.getLocalPlayer()) {
               String name = ally.player.name;
               boolean found = false;

               for (int j = 0; j < GameState.nearbyPlayers.size(); ++j) {
                  if (((Player) GameState.nearbyPlayers.elementAt(j))
                        .name.equals(name)) {
                     found = true;
                     break;
                  }
               }

               if (!found) {
                  return false;
               }
            }
         }

         return true;
      }
   }

   public void startRotation() {
      super.resetState();
      super.preferredTarget = SettingsForm5.option3 && SettingsForm5.cellWidth > 0
            ? SettingsForm5.cellWidth
            : 157;
      super.currentTarget = SettingsForm5.option3 && SettingsForm5.cellWidth > 0
            ? SettingsForm5.cellHeight
            : -2;
      super.paused = GameConstants.isPeacefulMap(super.preferredTarget);
      cycleStarted = true;
      stageOneDone = false;
      stageTwoDone = false;
      stageThreeDone = false;
      stageFourDone = false;
      stageFiveDone = false;
      stageSixDone = false;
      this.lastSwitchTime = 0L;
      this.phaseStartTime = System.currentTimeMillis();
      if (resetPending) {
         resetPending = false;
      }

      this.requestReset();
   }

   private static void initStrings() {
      timeZoneId = decryptString(new byte[]{});
      dailyMessage = decryptString(new byte[]{});
      windowMessage = decryptString(new byte[]{});
      waitMessage = decryptString(new byte[]{});
      waitMessageAlt = decryptString(new byte[]{});
      levelPrefix = decryptString(new byte[]{});
   }

   private static String decryptString(byte[] data) {
      int n = data.length - 2;
      byte[] out = new byte[n];
      byte[] key = {};
      int i;
      for (i = 0; i < n; ++i) {
         out[i] = (byte) ((data[i] & 255 ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255) - (key[i & 15] & 255) & 255);
      }

      int cs = 0;
      for (int j = 0; j < n; ++j) {
         cs = (cs * 31 + (out[j] & 255)) & 65535;
      }
      int expected = ((data[n] & 255) << 8) | (data[n + 1] & 255);
      if (cs != expected) {
         return "";
      }
      try {
         return new String(out, 0, n, "UTF-8");
      } catch (Exception e) {
         return "";
      }
   }

   public static String findLastEnemy() {
      if (Player.getLocalPlayer().level >= 30 && Player.getLocalPlayer().level <= 39) {
         return "35";
      } else if (Player.getLocalPlayer().level >= 40 && Player.getLocalPlayer().level <= 49) {
         return "45";
      } else if (Player.getLocalPlayer().level >= 50 && Player.getLocalPlayer().level <= 59) {
         return "55";
      } else if (Player.getLocalPlayer().level >= 60 && Player.getLocalPlayer().level <= 69) {
         return "65";
      } else if (Player.getLocalPlayer().level >= 70 && Player.getLocalPlayer().level <= 89) {
         return "75";
      } else {
         return Player.getLocalPlayer().level >= 90 ? "95"
               : "";
      }
   }

   public final void requestReset() {
      this.resetRequested = true;
   }

   @Override
   protected void runTick() {
      if (super.isDead(Player.getLocalPlayer())) {
         super.refreshTargets(false);
      } else if (!this.handleReset()) {
         if (!SettingsForm5.option3 && GameState.partyMembers.size() > 1) {
            PacketSender.getInstance().leaveParty();
         }

         if (levelPosition() == 157) {
            if (cycleStarted) {
               this.runRotation();
            } else {
               this.runRotationLegacy();
            }

         } else {
            if (GameConstants.mapId == super.preferredTarget) {
               super.handleCombat(-1, super.hasBlockingEnemy(Player.attackTier0, Player.attackTier1, Player.attackTier2));
            } else {
               this.handleCommand(super.preferredTarget,
                     super.currentTarget, -1, -1);
            }

         }
      }
   }

   public static int levelPosition() {
      return Player.getLocalPlayer().level >= 30 && Player.getLocalPlayer().level <= 39
            ? 91
            : (Player.getLocalPlayer().level >= 40 && Player.getLocalPlayer().level <= 49
                  ? 94
                  : (Player.getLocalPlayer().level >= 50 && Player.getLocalPlayer().level <= 59
                        ? 105
                        : (Player.getLocalPlayer().level >= 60 && Player.getLocalPlayer().level <= 69
                              ? 114
                              : (Player.getLocalPlayer().level >= 70
                                    && Player.getLocalPlayer().level <= 89
                                          ? 125
                                          : (Player.getLocalPlayer().level >= 90
                                                ? 157
                                                : -1)))));
   }

   public static int getCalendarField(int field) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeZone(TimeZone.getTimeZone(timeZoneId));
      return calendar.get(field);
   }

   public static void sendBonus() {
      int hour = getCalendarField(11);
      int minute = getCalendarField(12);
      if (bonusPending && !bonusActive
            && hour == SettingsForm5.startX + 1 && minute == 1) {
         SyncVector selection;
         (selection = new SyncVector()).addElement(Player.getLocalPlayer());
         PacketSender.getInstance().sendItemSelection(new SyncVector(), selection, 2);
         bonusPending = false;
         AutoBot.popScreen();
      }

   }

   public static void endBonusWindow() {
      if (bonusActive && !bonusPending) {
         AutoBot.popScreen();
         GameUtil.sleepMillis(1000L);
         GameUtil.startOrWait();
         bonusActive = false;
      }

   }

   private void runRotation() {
      if ((GameConstants.mapId == 157
            || GameConstants.mapId == 158
            || GameConstants.mapId == 159)
            && Player.energy == 0
            && (stageOneDone || stageTwoDone
                  || stageThreeDone || stageFourDone
                  || stageFiveDone || stageSixDone)) {
         stageOneDone = false;
         stageTwoDone = false;
         stageThreeDone = false;
         stageFourDone = false;
         stageFiveDone = false;
         stageSixDone = false;
      }

      if (!stageOneDone && !stageTwoDone && !stageThreeDone) {
         if (GameConstants.mapId != 157) {
            this.handleCommand(157, -2, -1, -1);
            return;
         }

         if (!hasSpecialUnit() && stageFourDone) {
            stageOneDone = true;
            GameUtil.sleepMillis(250L);
            return;
         }

         if (!stageFourDone && !hasSpecialUnit()) {
            this.handleCombat(199, -1);
            return;
         }

         if (hasSpecialUnit()) {
            stageFourDone = true;
            attackNearestTarget();
            return;
         }
      } else if (stageOneDone && !stageTwoDone) {
         if (GameConstants.mapId != 158) {
            this.handleCommand(158, -2, -1, -1);
            return;
         }

         if (!hasSpecialUnit() && stageFiveDone) {
            stageTwoDone = true;
            GameUtil.sleepMillis(250L);
            return;
         }

         if (!stageFiveDone && !hasSpecialUnit()) {
            this.handleCombat(200, -1);
            return;
         }

         if (hasSpecialUnit()) {
            stageFiveDone = true;
            attackNearestTarget();
            return;
         }
      } else if (stageOneDone && stageTwoDone && !stageThreeDone) {
         if (GameConstants.mapId != 159) {
            this.handleCommand(159, -2, -1, -1);
            return;
         }

         if (stageSixDone && !hasSpecialUnit()) {
            stageThreeDone = true;
            GameUtil.sleepMillis(250L);
            return;
         }

         if (!stageSixDone && !hasSpecialUnit()) {
            this.handleCombat(198, -1);
            return;
         }

         if (hasSpecialUnit()) {
            stageSixDone = true;
            attackNearestTarget();
            return;
         }
      } else if (stageOneDone && stageTwoDone && stageThreeDone) {
         long now = System.currentTimeMillis();
         if (GameConstants.mapId != 157
               && GameConstants.mapId != 158
               && GameConstants.mapId != 159) {
            if (SettingsForm5.option3) {
               int mapId = SettingsForm5.cellWidth > 0
                     ? SettingsForm5.cellWidth
                     : 157;
               int zoneId = SettingsForm5.cellWidth > 0
                     ? SettingsForm5.cellHeight
                     : -2;
               if (GameConstants.mapId != mapId) {
                  this.handleCommand(mapId, zoneId, -1, -1);
                  return;
               }

               if (allOpponentsKnown()) {
                  stageOneDone = false;
                  stageTwoDone = false;
                  stageThreeDone = false;
                  stageFourDone = false;
                  stageFiveDone = false;
                  stageSixDone = false;
                  this.phaseStartTime = now;
                  this.handleCommand(157, -2, -1, -1);
               } else if (now - this.phaseStartTime >= 10000L) {
                  AutoBot.showMessage(waitMessage);
                  this.phaseStartTime = now;
               }
            } else {
               if (GameState.partyMembers.size() > 1) {
                  PacketSender.getInstance().leaveParty();
               }

               if (now - this.lastNotifyTime >= 30000L) {
                  AutoBot.showMessage(waitMessageAlt);
                  this.lastNotifyTime = now;
                  sendBonus();
                  endBonusWindow();
               }
            }
         } else {
            if (now - this.lastSwitchTime < 3000L) {
               return;
            }

            if (hasSpecialUnit()) {
               attackNearestTarget();
               return;
            }

            Building target;
            if ((target = this.findBestTarget()) != null) {
               this.adjustAndMove(target);
               super.handleCombat(-1, -1);
            } else {
               int nextMap = 157;
               if (GameConstants.mapId == 157) {
                  nextMap = 158;
               } else if (GameConstants.mapId == 158) {
                  nextMap = 159;
               }

               this.lastSwitchTime = now;
               this.handleCommand(nextMap, -2, -1, -1);
            }
         }
      }

   }

   public void startFallback() {
      super.resetState();
      super.preferredTarget = levelPosition();
      super.paused = GameConstants.isPeacefulMap(levelPosition());
      super.currentTarget = -2;
      cycleStarted = false;
      this.startTime = System.currentTimeMillis();
      stageOneDone = false;
      stageTwoDone = false;
      stageThreeDone = false;
      stageFourDone = false;
      stageFiveDone = false;
      stageSixDone = false;
      if (resetPending) {
         resetPending = false;
      }

      this.requestReset();
   }

   private void runRotationLegacy() {
      int hour = getCalendarField(11);
      int minute = getCalendarField(12);
      if ((GameConstants.mapId == 157
            || GameConstants.mapId == 158
            || GameConstants.mapId == 159)
            && Player.energy == 0
            && (stageOneDone || stageTwoDone
                  || stageThreeDone || stageFourDone
                  || stageFiveDone || stageSixDone)) {
         stageOneDone = false;
         stageTwoDone = false;
         stageThreeDone = false;
         stageFourDone = false;
         stageFiveDone = false;
         stageSixDone = false;
         super.preferredTarget = 157;
      }

      if (!stageOneDone && !stageTwoDone && !stageThreeDone) {
         if (GameConstants.mapId != 157) {
            this.handleCommand(157, -2, -1, -1);
            return;
         }

         if (!hasSpecialUnit() && stageFourDone) {
            stageOneDone = true;
            GameUtil.sleepMillis(250L);
            return;
         }

         if (!stageFourDone && !hasSpecialUnit()) {
            this.handleCombat(199, -1);
            return;
         }

         if (hasSpecialUnit()) {
            stageFourDone = true;
            attackNearestTarget();
            return;
         }
      } else if (stageOneDone && !stageTwoDone && !stageThreeDone) {
         if (GameConstants.mapId != 158) {
            this.handleCommand(158, -2, -1, -1);
            return;
         }

         if (!hasSpecialUnit() && stageFiveDone) {
            stageTwoDone = true;
            GameUtil.sleepMillis(250L);
            return;
         }

         if (!stageFiveDone && !hasSpecialUnit()) {
            this.handleCombat(200, -1);
            return;
         }

         if (hasSpecialUnit()) {
            stageFiveDone = true;
            attackNearestTarget();
            return;
         }
      } else if (stageOneDone && stageTwoDone && !stageThreeDone) {
         if (GameConstants.mapId != 159) {
            this.handleCommand(159, -2, -1, -1);
            return;
         }

         if (stageSixDone && !hasSpecialUnit()) {
            stageThreeDone = true;
            GameUtil.sleepMillis(250L);
            return;
         }

         if (!stageSixDone && !hasSpecialUnit()) {
            if (hour != SettingsForm5.startX
                  && (hour != SettingsForm5.startX + 1 || minute >= SettingsForm5.startY)) {
               this.handleCombat(198, -1);
            } else {
               if (Player.energy < 61) {
                  this.handleCombat(198, -1);
                  return;
               }

               if (System.currentTimeMillis() - this.lastNotifyTime >= 30000L) {
                  AutoBot.showMessage(dailyMessage);
                  this.lastNotifyTime = System.currentTimeMillis();
                  sendBonus();
                  endBonusWindow();
               }
            }
         }

         if (hasSpecialUnit()) {
            stageSixDone = true;
            attackNearestTarget();
            return;
         }
      } else if (stageOneDone && stageTwoDone && stageThreeDone) {
         if (GameConstants.mapId != 157
               && GameConstants.mapId != 158
               && GameConstants.mapId != 159) {
            this.handleCommand(157, -2, -1, -1);
            return;
         }

         if (System.currentTimeMillis() - this.lastNotifyTime >= 30000L) {
            AutoBot.showMessage(windowMessage);
            this.lastNotifyTime = System.currentTimeMillis();
            sendBonus();
            endBonusWindow();
         }
      }

   }
}
