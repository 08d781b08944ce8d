package game.core;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import lib.Display;

public class AutoBot implements Runnable {

   public static boolean autoBattle;
   public static boolean autoActionEnabled;
   public static boolean active;
   private static PatrolTask inputHandler;
   private static SyncVector activeQueue;
   public static volatile boolean autoSellPending;
   private static MoveTask bandScreen;
   private static ScriptTask mainScreen;
   public static RouteScheduler routeScheduler;
   private static AutoPlayer2 activeScreen;
   private static SyncVector pendingQueue;
   private static SyncVector pendingIds;
   public static boolean autoPickup;
   public static boolean autoStop;
   public static long baseDelayMs;
   private static int lastPlayerX;
   private static int lastPlayerY;
   private static long lastPositionChangeTime;
   private static boolean sleepEnabled;
   private static boolean autoAttackActive;
   public static boolean autoEatEnabled;
   private static long autoAttackStartTime;
   private static Thread worker;
   private static boolean running2;
   public static int actionLimit;
   private long lastTick;
   private static GatherTask activeView;
   private long lastChatTime;
   private static boolean active2;
   public static short[] blockedIds;
   private static volatile long frameCounter;
   public static AutoPlayer currentScreen;
   public static int actionArg;
   public static int focusIndex;
   public static int fontSize;
   public static int hoverIndex;
   public static int timedEventDay;
   public static int cursorIndex;
   private static String bulkActionPrefix;
   private static String routeTaskMessage;
   private static String fullAmountSuffix;
   public static String statusText;
   private static int healThreshold;
   public static boolean debugMode;
   private static String reportPrefix;
   private static long autoTimer;
   private static boolean autoSell;
   private static String timeZoneId;
   public static boolean autoRecover;
   public static boolean ejectOnPause;
   private static String messageSuffix;
   private static String statMessagePrefix;
   private static String messageSeparator;
   private static volatile boolean sleepPaused;
   private static String statusPrefix;
   private static String timedEventMessage;
   private static String moveTargetMessage;
   public static volatile boolean backoffRequested;
   public static boolean quickItemEnabled;
   public static long lastRunTime;
   private static String saveKey;
   private static long lastCheckTime;


   @Override
   public void run() {
      // Every branch that ends in continue also skips the pacing sleep at the bottom, so the next
      // pass starts immediately with the new screen.
      while(running2) {
         try {
            long startTime = System.currentTimeMillis();
            if(backoffRequested) {
               backoffRequested = false;
               // Waits between 3000 and 5000 ms, then restarts the pass without doing any other
               // work.
               GameController.sleepMillis(3000L + (long)(Math.random() * 2000.0D));
               continue;
            }

            if(SettingsForm2.timerEnabled && SettingsForm2.alarmHour >= 0 && SettingsForm2.alarmMinute >= 0 && !(currentScreen instanceof AutoPlayer2) && !(currentScreen instanceof RetryStateMachine) && !(currentScreen instanceof SessionTask) && !(currentScreen instanceof PatrolTask)) {
               if(cursorIndex == -1) {
                  cursorIndex = dayForTime(SettingsForm2.alarmHour, SettingsForm2.alarmMinute);
               }

               Calendar dateCalender;
               (dateCalender = Calendar.getInstance()).setTimeZone(TimeZone.getTimeZone(timeZoneId));
               // Calendar fields 5, 11 and 12 are DAY_OF_MONTH, HOUR_OF_DAY and MINUTE. The
               // trigger fires at most once per day of month: cursorIndex records the day it last
               // fired, and the time must be at or past alarmHour:alarmMinute. With an alarm at
               // 6:30, it fires at 6:30 or later on any day whose number differs from the stored
               // one.
               int day = dateCalender.get(5);
               int hour = dateCalender.get(11);
               int minute = dateCalender.get(12);
               if(day != cursorIndex && (hour > SettingsForm2.alarmHour || hour == SettingsForm2.alarmHour && minute >= SettingsForm2.alarmMinute)) {
                  cursorIndex = day;
                  activeScreen.beginRound();
                  activeScreen.requestRetry();
                  pushScreen(activeScreen);
                  continue;
               }
            }

            if(Settings.pendingKind >= 0 && Settings.pendingKind != 4 && currentScreen == null) {
               pushScreen(new RouteTask(Settings.maxLevel, Settings.settingsVersion, Settings.lastUser, Settings.getSecondaryIds()));
               continue;
            }

            if(Settings.musicEnabled && Settings.lastScore >= 0 && Settings.bestScore >= 0 && !(currentScreen instanceof RouteTask) && !(currentScreen instanceof MoveToTarget)) {
               if(Settings.savedIndex == -1) {
                  Settings.savedIndex = dayForTime(Settings.lastScore, Settings.bestScore);
               }

               Calendar dateCalender;
               (dateCalender = Calendar.getInstance()).setTimeZone(TimeZone.getTimeZone(timeZoneId));
               int day = dateCalender.get(5);
               int hour = dateCalender.get(11);
               int minute = dateCalender.get(12);
               // Same once-per-day rule, with lastScore as the hour, bestScore as the minute and
               // Settings.savedIndex as the day already handled.
               if(day != Settings.savedIndex && (hour > Settings.lastScore || hour == Settings.lastScore && minute >= Settings.bestScore)) {
                  Settings.savedIndex = day;
                  Settings.currentScreen = currentScreen;
                  // When the current player is lastUser, MoveToTarget is pushed instead of
                  // RouteTask. Both paths clear currentScreen and pendingKind so that the check at
                  // the top of the loop does not push a second RouteTask.
                  if(Settings.lastUser != null && Player.getInstance().playerName.equals(Settings.lastUser)) {
                     log(moveTargetMessage);
                     currentScreen = null;
                     Settings.pendingKind = -1;
                     pushScreen(new MoveToTarget(Settings.maxLevel, Settings.settingsVersion));
                     continue;
                  }

                  log(routeTaskMessage);
                  currentScreen = null;
                  Settings.pendingKind = -1;
                  pushScreen(new RouteTask(Settings.maxLevel, Settings.settingsVersion, Settings.lastUser, Settings.getSecondaryIds()));
                  continue;
               }
            }

            if(active && hoverIndex >= 0 && focusIndex >= 0 && !(currentScreen instanceof RoundRunner)) {
               if(timedEventDay == -1) {
                  timedEventDay = dayForTime(hoverIndex, focusIndex);
               }

               Calendar dateCalender;
               (dateCalender = Calendar.getInstance()).setTimeZone(TimeZone.getTimeZone(timeZoneId));
               int day = dateCalender.get(5);
               int hour = dateCalender.get(11);
               int minute = dateCalender.get(12);
               // Once-per-day trigger with hoverIndex as the hour and focusIndex as the minute.
               // timedEventDay holds the day it last fired.
               if(day != timedEventDay && (hour > hoverIndex || hour == hoverIndex && minute >= focusIndex)) {
                  timedEventDay = day;
                  rebuildState();
                  log(timedEventMessage);
                  continue;
               }
            }

            if(currentScreen != null) {
               // The HP percentage is computed in long arithmetic. For example, 450 HP against a
               // cap of 500 gives 90. When it reaches TaskManager.timeValue, the current screen is
               // parked in PatrolTask.pendingTask and the patrol screen takes over.
               if(autoEatEnabled && !(currentScreen instanceof PatrolTask) && Player.getInstance().currentHp * 100L / AbilityTable.levelCaps[Player.getInstance().currentZone] >= TaskManager.timeValue) {
                  autoAttackActive = false;
                  autoAttackStartTime = 0L;
                  PatrolTask.pendingTask = currentScreen;
                  inputHandler.resetPosition();
                  pushScreen(inputHandler);
                  continue;
               }

               // Resends at most once every 1200 ms while healCount is at or above the threshold
               // and a type-257 unit is held.
               if(healThreshold > 0 && Player.getInstance().healCount >= healThreshold && System.currentTimeMillis() - lastTick >= 1200L && getPlayerById(257) != null) {
                  lastTick = System.currentTimeMillis();
                  ServerPacketSender.getInstance().sendByteO(getPlayerById(257).upgradeLevel);
               }

               if(currentScreen instanceof MoveTask) {
                  // Under MoveTask, the target is left alone while bandScreen.mode is 1. Otherwise
                  // it is reset whenever it is missing or its stage difficulty differs from
                  // activeSkill's.
                  if(bandScreen.mode != 1 && (Player.getInstance().currentTarget == null || Player.getInstance().currentTarget.stage.difficulty != AutoPlayer.activeSkill.stage.difficulty)) {
                     Player.getInstance().currentTarget = AutoPlayer.activeSkill;
                  }
               } else if(Player.getInstance().currentTarget == null || Player.getInstance().currentTarget.stage.difficulty != AutoPlayer.activeSkill.stage.difficulty) {
                  Player.getInstance().currentTarget = AutoPlayer.activeSkill;
               }

               if(quickItemEnabled && currentScreen instanceof RouteScheduler) {
                  AutoPlayer.useQuickItem();
               }

               boolean slotSwitched = false;
               // The maxEnergy > 0 test guards the division. The switch happens when the energy
               // percentage is at or below PersistentFlags.highScore, e.g. 20 of 100 energy with a
               // threshold of 25.
               if(currentScreen instanceof MissionScene && PersistentFlags.highScore > 0 && Player.getInstance().maxEnergy > 0 && Player.getInstance().energy * 100 / Player.getInstance().maxEnergy <= PersistentFlags.highScore) {
                  currentScreen.switchSlot(Settings2.pendingSwitch);
                  slotSwitched = true;
               }

               boolean busy = isBusyState();
               boolean sessionActive = !busy && !(currentScreen instanceof RoundRunner) && checkSessionActive();
               boolean pendingChange = !busy && !(currentScreen instanceof RoundRunner) && checkPendingChange();
               // The screen update runs only when nothing else claimed this pass and more than 600
               // ms have passed since frameCounter.
               if(!slotSwitched && !sessionActive && !pendingChange && System.currentTimeMillis() - frameCounter > 600L) {
                  try {
                     currentScreen.update();
                  } catch (Throwable ignored) {
                  }
               }

               // Each step has its own catch, so a failure in one still lets the later steps run
               // in the same pass.
               try {
                  resetPendingTask();
               } catch (Throwable ignored) {
               }

               try {
                  autoHeal();
               } catch (Throwable ignored) {
               }

               try {
                  useItems();
               } catch (Throwable ignored) {
               }

               if(active2 && currentScreen != null && !sessionActive && !busy && !AutoPlayer2.isBusy()) {
                  int freeSlots = countEmptySlots2();
                  boolean cartScreen;
                  // Reads as (cart screen and no free slots) or (any other screen and 2 or fewer
                  // free slots).
                  if((cartScreen = currentScreen instanceof AutoPlayer2) && freeSlots <= 0 || !cartScreen && freeSlots <= 2) {
                     int basicCount = 0;
                     Unit[] inventory = Player.getInstance().inventory;

                     for(int i = 0; i < inventory.length; ++i) {
                        if(inventory[i] != null && inventory[i].isBasicCategory()) {
                           ++basicCount;
                        }
                     }

                     if(basicCount > 0) {
                        if(Player.getInstance().cart == null) {
                           ServerPacketSender.getInstance().sendByteN(4);
                           TimedWaitGate.awaitSevenSeconds();
                        }

                        if(countEmptySlots() > 0) {
                           AbilityTable.prepareAction(5, 0, 0);
                           // The action is prepared a second time when waitNetReply returns true.
                           if(AutoPlayer2.waitNetReply()) {
                              AbilityTable.prepareAction(5, 0, 0);
                           }

                           if(AutoPlayer2.waitForStock()) {
                              // Walks the inventory backwards. On the cart screen it keeps units
                              // of the type that AutoPlayer2.currentEntry is working with.
                              for(int i = inventory.length - 1; i >= 0; --i) {
                                 if(inventory[i] != null && inventory[i].isBasicCategory() && (!cartScreen || AutoPlayer2.currentEntry == null || AutoPlayer2.currentEntry.typeId != inventory[i].type.typeId)) {
                                    ServerPacketSender.getInstance().sendByteA(inventory[i].upgradeLevel);
                                    AutoPlayer2.waitShortPause();
                                 }
                              }
                           }
                        }
                     }
                  }
               }

               int[] primaryIds;
               // The primaryIds assignment happens only after every earlier condition has passed.
               // Each matching unit is sent once: the inner break stops at the first matching id.
               if(!sessionActive && !busy && !AutoPlayer2.isBusy() && Settings.vibrationEnabled && Player.getInstance().cart != null && !(currentScreen instanceof RouteTask) && !(currentScreen instanceof MoveToTarget) && !(currentScreen instanceof ItemTask) && (Settings2.isSlotActive(Settings2.PRIMARY_SLOT) || Settings2.isSlotReady(Settings2.PRIMARY_SLOT)) && countEmptySlots() > 0 && (primaryIds = Settings.getPrimaryIds()).length > 0) {
                  Unit[] inventory = Player.getInstance().inventory;

                  for(int i = 0; i < inventory.length; ++i) {
                     Unit unit;
                     if((unit = inventory[i]) != null) {
                        for(int j = 0; j < primaryIds.length; ++j) {
                           if(unit.type.typeId == primaryIds[j]) {
                              AbilityTable.prepareAction(5, 0, 0);
                              ServerPacketSender.getInstance().sendByteA(unit.upgradeLevel);
                              break;
                           }
                        }
                     }
                  }
               }

               if(actionLimit > 0 && !busy && !AutoPlayer2.isBusy()) {
                  applyTargetActions(Settings2.isSlotActive(Settings2.PRIMARY_SLOT) || Settings2.isSlotReady(Settings2.PRIMARY_SLOT));
               }

               if(!busy && !AutoPlayer2.isBusy()) {
                  tryAutoAction();
               }

               trySpecialAction();
               dropExtraItems();
               if(Player.autoCollect && Player.getInstance().bulkLimit > 0 && currentScreen instanceof AutoActionTask && AutoPlayer.activeSkill != null && AutoPlayer.activeSkill.stageIndex < AutoPlayer.activeSkill.stage.timeLeft) {
                  Stage craftable = AutoPlayer.activeSkill.stage;
                  int actionCount = 0;

                  // count the following stages already reachable at the current zone, up to the bulk limit
                  for(int i = AutoPlayer.activeSkill.stageIndex + 1; i <= craftable.timeLeft && craftable.cooldowns[i].requiredLevel <= Player.getInstance().currentZone && actionCount < Player.getInstance().bulkLimit; ++i) {
                     ++actionCount;
                  }

                  if(actionCount > 0) {
                     log(new StringBuilder().append(bulkActionPrefix).append(craftable.title).append(" ").append(actionCount).append(messageSuffix).toString());
                     ServerPacketSender.getInstance().sendShortByte(craftable.difficulty, actionCount);
                  }
               }

               if(Player.autoCraft && Player.getInstance().pendingAmount > 0 && currentScreen instanceof AutoActionTask) {
                  // Stat 3 is used when the player has the bonus, otherwise stat 0.
                  int statIndex = Player.getInstance().hasBonus()?3:0;
                  // An amount of 100 or more is split into 40 points to stat 2 and 60 to the
                  // chosen stat. Smaller amounts go entirely to the chosen stat.
                  if(Player.getInstance().pendingAmount >= 100) {
                     log(new StringBuilder().append(statMessagePrefix).append(StringTable.statNames[statIndex]).append(messageSeparator).append(StringTable.statNames[2]).append(fullAmountSuffix).toString());
                     ServerPacketSender.getInstance().sendByteShortB(2, 40);
                     ServerPacketSender.getInstance().sendByteShortB(statIndex, 60);
                  } else {
                     log(new StringBuilder().append(statMessagePrefix).append(StringTable.statNames[statIndex]).append(" ").append(Player.getInstance().pendingAmount).append(messageSuffix).toString());
                     ServerPacketSender.getInstance().sendByteShortB(statIndex, Player.getInstance().pendingAmount);
                  }

                  WaitGate.awaitExtraWait();
               }

               if(autoActionEnabled && !(currentScreen instanceof AutoPlayer2) && actionLimit != 3 && Player.getInstance().rank > 9) {
                  boolean slotActive = Settings2.isSlotActive(Settings2.PRIMARY_SLOT);
                  boolean slotReady = Settings2.isSlotReady(Settings2.PRIMARY_SLOT);
                  boolean hasTool = getPlayerById(37) != null || getPlayerById(35) != null;
                  // With the slot active, one free slot is enough. Otherwise two are needed, or
                  // one while a type-37 or type-35 tool is held.
                  boolean enoughItems = slotActive ? countEmptySlots2() > 0 : countEmptySlots2() > 1 || hasTool;
                  if((slotActive || slotReady) && enoughItems) {
                     placeItems();
                  }
               }

               if((Settings2.isSlotActive(Settings2.PRIMARY_SLOT) || Settings2.isSlotReady(Settings2.PRIMARY_SLOT)) && Player.autoTrade && !autoActionEnabled && countEmptySlots2() > 0 && countEmptySlots2() < 10 && Player.getInstance().rank > 9 && hasCompleteRow()) {
                  boolean slotReady;
                  if(slotReady = Settings2.isSlotReady(Settings2.PRIMARY_SLOT)) {
                     Unit tool;
                     // Prefers a type-37 tool. If neither tool is held, one is requested and only
                     // type 35 is looked for again after the 2-second wait.
                     if((tool = getPlayerById(37)) == null && (tool = getPlayerById(35)) == null) {
                        AbilityTable.setMode(4, 0, 0);
                        GameController.sleepMillis(100L);
                        ServerPacketSender.getInstance().sendByteShort(9, 6, 1);
                        WaitGate.waitMillis(2000L);
                        tool = getPlayerById(35);
                     }

                     if(tool != null) {
                        ServerPacketSender.getInstance().sendTwoBytesB(tool.upgradeLevel, 5);
                        Settings2.clearSelection();
                     }
                  }

                  if(Settings2.isSlotActive(Settings2.PRIMARY_SLOT)) {
                     AbilityTable.setMode(6, 1, 1);
                     WaitGate.waitMillis(2000L);
                     SyncVector group = new SyncVector();

                     // Stops below slotCount - 1, so the top type itself is never merged.
                     merge:
                     for(int type = 0; type < Player.slotCount - 1; ++type) {
                        group.removeAllElements();

                        for(int i = 0; i < Player.getInstance().inventory.length; ++i) {
                           Unit unit;
                           if((unit = Player.getInstance().inventory[i]) != null && unit.type.typeId == type) {
                              group.addElement(unit);
                           }
                        }

                        while(group.size() >= 4) {
                           // batch size grows 1 -> 4 -> 16 while the higher tiers are unlocked and enough units remain
                           int batchSize = 1;

                           for(int tier = type; tier < Player.slotCount - 1 && AbilityTable.tierLimits[tier] <= Player.getInstance().maxTier && batchSize << 2 <= group.size() && batchSize < 16; ++tier) {
                              batchSize <<= 2;
                           }

                           // When the next tier is locked, merging stops for all remaining types,
                           // not just this one.
                           if(batchSize == 1) {
                              break merge;
                           }

                           AbilityTable.batch = new Unit[24];

                           for(int i = 0; i < batchSize; ++i) {
                              Unit unit = (Unit)group.elementAt(0);
                              AbilityTable.batch[i] = unit;
                              // Units are removed from the local inventory before sending. After
                              // the wait, only the unit in batch[0] is put back, in its own slot.
                              // Example: 20 units with two tiers unlocked go out as a batch of 16,
                              // then the 4 that remain go out as a batch of 4.
                              Player.getInstance().inventory[unit.upgradeLevel] = null;
                              group.removeElementAt(0);
                           }

                           ServerPacketSender.getInstance().sendUnitListB(AbilityTable.batch);
                           WaitGate.waitMillis(2000L);
                           if(AbilityTable.batch[0] != null) {
                              Player.getInstance().inventory[AbilityTable.batch[0].upgradeLevel] = AbilityTable.batch[0];
                           }
                        }
                     }

                     GameScreen.clearOverlay();
                  }

                  if(Player.getInstance().cart == null) {
                     ServerPacketSender.getInstance().sendByteN(4);
                     WaitGate.waitMillis(7000L);
                  }

                  // Moves to slot 5's position only when it is more than 22 away on either axis.
                  if(AbilityTable.getSlot(5) != null && (Math.abs(AbilityTable.getSlot(5).posX - Player.getInstance().posX) > 22 || Math.abs(AbilityTable.getSlot(5).posY - Player.getInstance().posY) > 22)) {
                     Player.moveTo(AbilityTable.getSlot(5).posX, AbilityTable.getSlot(5).posY);
                  }

                  AbilityTable.getUiController().select(4);
                  // Never sends more top-type units than there are free slots.
                  int remaining = countEmptySlots();

                  for(int i = 0; i < Player.getInstance().inventory.length; ++i) {
                     Unit unit;
                     if((unit = Player.getInstance().inventory[i]) != null && unit.type.typeId == Player.slotCount - 1 && remaining > 0) {
                        ServerPacketSender.getInstance().sendByteA(unit.upgradeLevel);
                        --remaining;
                     }
                  }

                  if(slotReady) {
                     AutoPlayer.recoverPosition();
                  }

                  if(Player.autoTrade) {
                     ServerPacketSender.getInstance().sendEmptyCommandP();
                  }
               }

               if(GameScreen.currentScreen instanceof AbilityTable && sleepEnabled) {
                  if(Player.getInstance().posX != lastPlayerX || Player.getInstance().posY != lastPlayerY) {
                     lastPositionChangeTime = System.currentTimeMillis();
                     lastPlayerX = Player.getInstance().posX;
                     lastPlayerY = Player.getInstance().posY;
                  }

                  // After 5 minutes (300000 ms) without a position change, the combatant is reset
                  // and the player is sent back to the last recorded spot. The timer then
                  // restarts.
                  if(System.currentTimeMillis() - lastPositionChangeTime >= 300000L && !Combatant.isBusy()) {
                     Combatant.reset();
                     GameController.sleepMillis(500L);
                     Player.moveTo(lastPlayerX, lastPlayerY);
                     lastPositionChangeTime = System.currentTimeMillis();
                  }
               }

               // Once HP reaches 90% of the level cap, the session is dropped. currentScreen is
               // cleared first so no screen runs against the closed connection.
               if(autoEatEnabled && Player.getInstance().currentHp * 100L / AbilityTable.levelCaps[Player.getInstance().currentZone] >= 90L) {
                  currentScreen = null;
                  SocketSession.getInstance().disconnect();
                  GameScreen.instance.scheduleReset();
               }
            }

            if(GameScreen.currentScreen instanceof AbilityTable && autoSellPending) {
               runScheduled();
            }

            updateTargetWatch();
            refreshPendingIds();
            checkResumeTimer();
            autoRefill();
            applySchedule();
            if(AbilityTable.equipEnabled) {
               // Mode 4 covers the 16 hotbar slots and mode 5 covers the 5 equip slots. Only units
               // whose effects are null are resent.
               if(AbilityTable.equipMode == 4) {
                  for(int i = 0; i < 16; ++i) {
                     Unit unit;
                     if((unit = Player.getInstance().hotbarSlots[i]) != null && unit.effects == null) {
                        ServerPacketSender.getInstance().sendByteIntC(unit.kind, unit.upgradeLevel);
                     }
                  }
               }

               if(AbilityTable.equipMode == 5) {
                  for(int i = 0; i < 5; ++i) {
                     Unit unit;
                     if((unit = Player.getInstance().equipSlots[i]) != null && unit.effects == null) {
                        ServerPacketSender.getInstance().sendByteIntC(unit.kind, unit.upgradeLevel);
                     }
                  }
               }
            }

            useBuffItems();
            // Posts a report at most once every 10 minutes (600000 ms). firstElement needs
            // pendingMessages to be non-empty.
            if(System.currentTimeMillis() - lastChatTime >= 600000L) {
               lastChatTime = System.currentTimeMillis();
               MessageQueue.enqueue(new StringBuilder().append(reportPrefix).append((String)LoadingScreen.pendingMessages.firstElement()).toString(), 80, BitmapFont.DEFAULT);
            }

            long elapsed = System.currentTimeMillis() - startTime;
            // Pads each pass to at least 100 ms. For example, 30 ms of work sleeps for 70 ms. A
            // pass of 100 ms or longer still sleeps 1 ms.
            Thread.sleep(elapsed < 100L?100L - elapsed:1L);
         } catch (Exception ignored) {
         }
      }

   }

   /**
    * Merges groups of 4 or more units of one type below topType into batches. When restock is set,
    * it then deposits topType units into the cart, bounded by the free-slot count. It needs at
    * least one free slot and a rank above 9.
    */
   private static void combineUnits(int topType, boolean restock) {
      int freeSlots = countEmptySlots2();
      boolean needPosBuff = Settings2.isSlotReady(Settings2.PRIMARY_SLOT);
      Player me = Player.getInstance();
      if(freeSlots > 0 && me.rank > 9) {
         boolean upgrade = false;

         for(int type = 0; type < topType; ++type) {
            int count = 0;

            for(int i = 0; i < me.inventory.length; ++i) {
               Unit item;
               if((item = me.inventory[i]) != null && item.type.typeId == type) {
                  // For a hidden type, the pending count stands in for the number of units.
                  if(item.type.isHidden) {
                     count += item.pending;
                  } else {
                     ++count;
                  }
               }
            }

            if(count >= 4) {
               upgrade = true;
               break;
            }
         }

         if(upgrade) {
            if(needPosBuff) {
               Unit tool = null;

               // Prefers a type-37 tool over type 35. If neither is held, one is requested and
               // only type 35 is searched for afterwards.
               for(int i = 0; i < me.inventory.length; ++i) {
                  Unit item;
                  if((item = me.inventory[i]) != null && item.type.typeId == 37) {
                     tool = item;
                     break;
                  }
               }

               if(tool == null) {
                  for(int i = 0; i < me.inventory.length; ++i) {
                     Unit item;
                     if((item = me.inventory[i]) != null && item.type.typeId == 35) {
                        tool = item;
                        break;
                     }
                  }
               }

               if(tool == null) {
                  AbilityTable.setMode(4, 0, 0);
                  ServerPacketSender.getInstance().sendByteShort(9, 6, 1);
                  TimedWaitGate.awaitTwoSecondsFlagged();
                  GameController.sleepMillis(100L);

                  for(int i = 0; i < me.inventory.length; ++i) {
                     Unit item;
                     if((item = me.inventory[i]) != null && item.type.typeId == 35) {
                        tool = item;
                        break;
                     }
                  }
               }

               if(tool != null) {
                  ServerPacketSender.getInstance().sendTwoBytesB(tool.upgradeLevel, 5);
                  WaitGate.waitMillis(2000L);
               }
            }

            if(Settings2.isSlotActive(Settings2.PRIMARY_SLOT)) {
               AbilityTable.setMode(6, 1, 1);
               TimedWaitGate.awaitTwoSecondsOrSignal();
               Vector group = new Vector();

               merge:
               for(int type = 0; type < topType; ++type) {
                  group.removeAllElements();

                  for(int i = 0; i < me.inventory.length; ++i) {
                     Unit item;
                     if((item = me.inventory[i]) != null && item.type.typeId == type) {
                        group.addElement(item);
                     }
                  }

                  while(group.size() >= 4) {
                     // batch size grows 1 -> 4 -> 16 while the higher tiers are unlocked and enough units remain
                     int batchSize = 1;

                     for(int tier = type; tier < topType && AbilityTable.tierLimits[tier] <= me.maxTier && batchSize << 2 <= group.size() && batchSize < 16; ++tier) {
                        batchSize <<= 2;
                     }

                     if(batchSize == 1) {
                        break merge;
                     }

                     AbilityTable.batch = new Unit[24];

                     for(int i = 0; i < batchSize; ++i) {
                        Unit item = (Unit)group.elementAt(0);
                        AbilityTable.batch[i] = item;
                        me.inventory[item.upgradeLevel] = null;
                        group.removeElementAt(0);
                     }

                     ServerPacketSender.getInstance().sendUnitListB(AbilityTable.batch);
                     WaitGate.waitMillis(2000L);
                     if(AbilityTable.batch[0] != null) {
                        me.inventory[AbilityTable.batch[0].upgradeLevel] = AbilityTable.batch[0];
                     }
                  }
               }

               GameScreen.clearOverlay();
               if(restock) {
                  if(Player.getInstance().cart == null) {
                     ServerPacketSender.getInstance().sendByteN(4);
                     TimedWaitGate.awaitSevenSeconds();
                  }

                  int remaining;
                  if((remaining = countEmptySlots()) > 0) {
                     // The mode is set twice, with a wait after each, before the deposit starts.
                     AbilityTable.setMode(5, 0, 0);
                     TimedWaitGate.awaitTwoSecondsOrSignal();
                     AbilityTable.setMode(5, 0, 0);
                     TimedWaitGate.awaitTwoSecondsOrSignal();

                     for(int i = 0; i < me.inventory.length; ++i) {
                        Unit item;
                        if((item = me.inventory[i]) != null && item.type.typeId == topType) {
                           ServerPacketSender.getInstance().sendByteA(item.upgradeLevel);
                           WaitGate.waitMillis(2000L);
                           --remaining;
                        }

                        // The count is checked after every slot, so the loop stops as soon as the
                        // free slots are used up.
                        if(remaining <= 0) {
                           break;
                        }
                     }

                     GameScreen.clearOverlay();
                  }
               }

               ServerPacketSender.getInstance().sendEmptyCommandP();
               TimedWaitGate.awaitTwoSecondsOrSignal();
               // The position is restored only when the pre-merge buff step ran.
               if(needPosBuff) {
                  AutoPlayer.recoverPosition();
               }

            }
         }
      }
   }

   public static boolean isActiveUnit(Unit p) {
      return pendingQueue.contains(p);
   }

   /**
    * The writes define the record layout: a boolean followed by two ints. Whatever reads saveKey
    * must read them back in the same order. On failure the exception is dropped and the previously
    * stored record stays as it was.
    */
   public static void saveSettings() {
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         DataOutputStream write = new DataOutputStream(out);
         write.writeBoolean(autoActionEnabled);
         write.writeInt(fontSize);
         write.writeInt(actionArg);
         RMS.saveRMS(saveKey, out.toByteArray());
      } catch (Exception ignored) {
      }

   }

   /**
    * Returns a new vector of the held units whose typeId equals level. It is empty when none
    * match.
    */
   public static SyncVector getUnitsAtLevel(int level) {
      Unit[] list = Player.getInstance().inventory;
      SyncVector result = new SyncVector();

      for(int i = 0; i < list.length; ++i) {
         Unit item;
         if((item = list[i]) != null && item.type.typeId == level) {
            result.addElement(item);
         }
      }

      return result;
   }

   private static void showMenuScreen() {
      Display.getDisplay(GameMidlet.instance).setCurrent(new AutoPlayForm());
   }

   public static boolean hasUnitAtLevel(int level) {
      Unit[] list = Player.getInstance().inventory;

      for(int i = 0; i < list.length; ++i) {
         if(list[i] != null && list[i].type.typeId == level) {
            return true;
         }
      }

      return false;
   }

   /**
    * In battle, a trade is flagged and the main screen restarts, and the status is announced only
    * while the leader is active. Otherwise the route scheduler either reloads its saved route or
    * starts a new level route, depending on autoSave.
    */
   public static void showGameScreen(boolean announce) {
      if(isInBattle()) {
         RouteScheduler.tradeScheduled = true;
         RouteScheduler.tradePending = false;
         mainScreen.resetState();
         pushScreen(mainScreen);
         if(announce && AutoPlayer.isLeaderActive()) {
            ServerPacketSender.getInstance().sendStringB(new StringBuilder().append(statusPrefix).append(RouteScheduler.findLastTarget()).toString());
         }
      } else if(SettingsForm4.autoSave) {
         routeScheduler.reload();
         pushScreen(routeScheduler);
      } else {
         routeScheduler.startLevelRoute();
         pushScreen(routeScheduler);
      }

   }

   /**
    * Polls at most once every 2 seconds. An id stays queued while a unit of that type is held and
    * either its effect is still active or a matching slot exists (it is then used again).
    * Otherwise the id is dropped.
    */
   static void refreshPendingIds() {
      Player me = Player.getInstance();
      if(System.currentTimeMillis() - lastCheckTime > 2000L) {
         nextId:
         for(int i = 0; i < pendingIds.size(); ++i) {
            int id = ((Integer)pendingIds.elementAt(i)).intValue();
            UnitType unit = UnitTypes.findType((short)id);
            if(hasUnitAtLevel(id)) {
               // keep the id queued while its effect is still running
               for(int j = 0; j < me.activeEffects.size(); ++j) {
                  Effect2 effect;
                  if((effect = (Effect2)me.activeEffects.elementAt(j)) != null && effect.sheet.id == unit.baseValue) {
                     // Moving on to the next id here skips the removal below, so the id is kept
                     // for a later poll.
                     continue nextId;
                  }
               }

               int index;
               if((index = indexOfPlayer(id)) >= 0) {
                  ServerPacketSender.getInstance().sendByteO(index);
                  // Also skips the removal: the id stays queued until its effect shows up in
                  // activeEffects.
                  continue;
               }
            }

            // Stepping i back after removal keeps the element that shifted into slot i from being
            // skipped.
            pendingIds.removeElementAt(i);
            --i;
         }

         lastCheckTime = System.currentTimeMillis();
      }

   }

   /**
    * Splits on every non-overlapping occurrence of pattern and keeps empty pieces, so the result
    * always has one more element than there are matches. For example, "a,,b," split on "," gives
    * "a", "", "b" and "". A string with no match comes back as a one-element array holding the
    * whole string.
    */
   public static String[] splitString(String str, String pattern) {
      int count = 0;
      int patternLength = pattern.length();
      int offset = str.indexOf(pattern, 0);

      while(offset != -1) {
         offset = str.indexOf(pattern, offset + patternLength);
         ++count;
      }

      String[] parts = new String[count + 1];
      offset = str.indexOf(pattern);
      int start = 0;
      int i = 0;

      while(offset != -1) {
         parts[i] = str.substring(start, offset);
         start = offset + patternLength;
         offset = str.indexOf(pattern, start);
         ++i;
      }

      // The tail after the last match is always stored, even when it is empty.
      parts[i] = str.substring(start, str.length());
      return parts;
   }
}
