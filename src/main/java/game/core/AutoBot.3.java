package game.core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

// Runs the auto-bot: places items into slots, uses buff and item sets, and saves and restores
// the bot's state.
public class AutoBot implements Runnable {
   private static String refillStatusSuffix;
   private static BotTask task;
   public static int pendingIndex;
   public static int depthLimit;
   private static boolean started;
   public static AutoPlayer currentScreen;
   private static String statusPrefix;
   private static volatile long lastMoveTime;
   private static AttackTask dispatcher;
   public static boolean autoRefillEnabled;
   public static int scheduleStartHour;
   public static int activeLevel;
   private static Thread worker;
   private static String startPrefix;
   private static String travelPrefix;
   public static boolean autoStop;
   private long lastChatTime;
   private static volatile boolean running;
   public static int comboCount;
   public static int actionArg;
   public static int minX;
   private static long lastAutoTime;
   public static int pendingCount;
   private static String recordKey;
   private static boolean bestFlag;
   public static int currentCell;
   private static String saveKey;
   public static boolean upgradeStarted;
   public static int mapIndex;
   public static SyncVector items;
   public static boolean dirty;
   private long lastTick;
   public static String statusText;
   public static boolean enabled;
   private static String logPrefix;
   public static boolean autoPickup;
   private static SyncVector pendingIds;
   private static SyncVector activeQueue;
   public static SyncVector[] bufferQueues;
   private static long lastCheckTime;
   public static boolean active;
   private static SyncVector pendingQueue;
   public static short[] blockedIds;
   private static long lastNotifyTime;
   public static boolean autoGather;
   private static boolean idle;
   public static SyncVector[] bufferSizes;

   /**
    * Repeats one upgrade per pass on the lowest-grade equipped item inside the window, and returns
    * as soon as any step fails. pendingIndex is reset first so that only a value set during this
    * call's waits is read.
    */
   private static void placeItems() {
      pendingIndex = -1;
      upgradeStarted = false;

      while(true) {
         int index = 0;
         Unit found;
         // Pick the equipped item with the lowest grade that can be upgraded.
         while(true) {
            // Takes the first non-null item in the window, then scans the rest for a strictly
            // lower grade, so on a tie the earlier slot wins.
            if (index >= Player.getInstance().equipment.length) {
               found = null;
               break;
            }

            if (Player.getInstance().equipment[index] == null || !isInWindow(Player.getInstance().equipment[index])) {
               ++index;
               continue;
            }

            Unit lowest = Player.getInstance().equipment[index];
            for(int next = index + 1; next < Player.getInstance().equipment.length; ++next) {
               if (Player.getInstance().equipment[next] != null && isInWindow(Player.getInstance().equipment[next]) && Player.getInstance().equipment[next].grade < lowest.grade) {
                  lowest = Player.getInstance().equipment[next];
               }
            }

            found = lowest;
            break;
         }

         Unit target = found;
         // With nothing left to upgrade, assembly runs only when enabled, one grade below
         // Player.assembleGrade.
         if (found == null) {
            if (Player.autoAssemble) {
               assembleUnits(Player.assembleGrade - 1, true);
            }

            return;
         }

         // Grades 11 to 15 use fixed material types 7 or 8; the checks that follow compare against
         // KeySlots values, so their order decides which branch wins when two of those values
         // coincide.
         if (target.grade == 15) {
            if ((target.isEvenCategory() || target.isSpecialCategory()) && !target.isCategoryOne()) {
               useItemsOfType(target.grade, 7);
            }

            if (target.isCategoryOne()) {
               useItemsOfType(target.grade, 8);
            }

            return;
         }

         if (target.grade >= 11 && target.grade <= 14) {
            useItemsOfType(target.grade, 7);
            return;
         }

         if (target.grade == KeySlots.getInstance().slotD - 1) {
            useItemsOfType(target.grade, KeySlots.getInstance().slotB);
            return;
         }

         if (target.grade == KeySlots.getInstance().slotG + 1) {
            useItemsOfType(target.grade, KeySlots.getInstance().slotB);
            return;
         }

         if (target.grade == KeySlots.getInstance().slotF) {
            useItemsOfType(target.grade, actionArg);
            return;
         }

         // minType and maxType bound the typeId range of category-26 materials counted and
         // consumed below.
         int minType;
         int maxType;
         if (target.grade == KeySlots.getInstance().slotG) {
            if (target.isEvenCategory()) {
               minType = KeySlots.getInstance().slotB;
               maxType = KeySlots.getInstance().slotF;
            } else {
               minType = KeySlots.getInstance().slotH - 10;
               maxType = KeySlots.getInstance().slotB;
            }
         } else if (target.grade == KeySlots.getInstance().slotB) {
            minType = KeySlots.getInstance().slotC;
            maxType = KeySlots.getInstance().slotH - 10;
         } else if (target.grade == KeySlots.getInstance().slotC + 1) {
            minType = KeySlots.getInstance().slotC;
            if (target.isEvenCategory()) {
               maxType = KeySlots.getInstance().slotH - 10;
            } else {
               maxType = KeySlots.getInstance().slotC;
            }
         } else if (target.grade == KeySlots.getInstance().slotC) {
            minType = KeySlots.getInstance().slotA - 10;
            maxType = KeySlots.getInstance().slotC;
         } else if (target.grade == KeySlots.getInstance().slotA - 10) {
            minType = KeySlots.getInstance().slotE;
            maxType = KeySlots.getInstance().slotC;
         } else if (target.grade == KeySlots.getInstance().slotE) {
            if (target.isEvenCategory()) {
               minType = 1;
            } else {
               minType = KeySlots.getInstance().slotDefault;
            }

            maxType = KeySlots.getInstance().slotC;
         } else {
            minType = KeySlots.getInstance().slotDefault;
            maxType = KeySlots.getInstance().slotC;
         }

         TileInfo tileInfo;
         // TileInfo supplies the points needed (offsetX), the gold cost (offsetY) and the
         // percentage to reach (frameIndex).
         int requiredPoints = (tileInfo = new TileInfo(target)).offsetX;
         int cost = tileInfo.offsetY;
         int requiredPercent = tileInfo.frameIndex;
         int points = 0;

         for(int i = 0; i < Player.getInstance().inventory.length; ++i) {
            Unit material;
            if ((material = Player.getInstance().inventory[i]) != null && material.type.category == 26 && material.type.typeId >= minType && material.type.typeId <= maxType) {
               points += AbilityTable.materialPoints[material.type.typeId];
            }
         }

         // The division is integer before the float cast, e.g. 49 points of 50 gives 98, not 98.0
         // rounded up. requiredPoints <= 0 bails out before dividing. A shortfall triggers
         // assembly of minType only when minType is positive.
         if (requiredPoints <= 0 || !((float)(points * 100 / requiredPoints) >= (float)requiredPercent) || cost > Player.getInstance().gold) {
            if (minType > 0) {
               assembleUnits(minType, false);
            }

            return;
         }

         AbilityTable.selectedSlot = target.upgradeLevel;
         upgradeStarted = true;
         ServerPacketSender.getInstance().sendByteD(target.upgradeLevel);
         // If the wait times out but a pending item of the same type arrived, it is sent back with
         // sendByteO before giving up.
         if (!TimedWaitGate.awaitTwoSecondsOrSignal()) {
            if (pendingIndex >= 0) {
               Unit pending = Player.getInstance().inventory[pendingIndex];
               pendingIndex = -1;
               if (pending != null && pending.type.typeId == target.type.typeId) {
                  ServerPacketSender.getInstance().sendByteO(pending.upgradeLevel);
                  TimedWaitGate.awaitTwoSecondsOrSignal();
               }
            }

            return;
         }

         if (pendingIndex < 0) {
            return;
         }

         Unit upgradeItem = Player.getInstance().inventory[pendingIndex];
         pendingIndex = -1;
         if (upgradeItem == null) {
            return;
         }

         // On a safe map a helper item is sent before upgrading: typeId 37 is preferred, then 35.
         // If neither is held, tab 4 is opened, a request is sent and the inventory is searched
         // once more for 35.
         if (Settings2.isSafeMap(Settings2.mapId)) {
            Unit helper = null;

            int slotIndex;
            Unit candidate;
            for(slotIndex = 0; slotIndex < Player.getInstance().inventory.length; ++slotIndex) {
               if ((candidate = Player.getInstance().inventory[slotIndex]) != null && candidate.type.typeId == 37) {
                  helper = candidate;
                  break;
               }
            }

            if (helper == null) {
               for(slotIndex = 0; slotIndex < Player.getInstance().inventory.length; ++slotIndex) {
                  if ((candidate = Player.getInstance().inventory[slotIndex]) != null && candidate.type.typeId == 35) {
                     helper = candidate;
                     break;
                  }
               }
            }

            if (helper == null) {
               AbilityTable.openTab(4, 0, 0);
               ServerPacketSender.getInstance().sendByteShort(9, 6, 1);
               TimedWaitGate.awaitTwoSecondsFlagged();
               GameController.sleepMillis(100L);

               for(slotIndex = 0; slotIndex < Player.getInstance().inventory.length; ++slotIndex) {
                  if ((candidate = Player.getInstance().inventory[slotIndex]) != null && candidate.type.typeId == 35) {
                     helper = candidate;
                     break;
                  }
               }
            }

            if (helper != null) {
               ServerPacketSender.getInstance().sendTwoBytesB(helper.upgradeLevel, 5);
               WaitGate.waitMillis(2000L);
            }
         }

         // The upgrade itself only goes ahead on a town map.
         if (!Settings2.isTownMap(Settings2.mapId)) {
            return;
         }

         AbilityTable.openTab(6, 0, 0);
         TimedWaitGate.awaitTwoSecondsOrSignal();
         AbilityTable.upgradeItem = upgradeItem;
         // The item is removed from the local inventory so that the read-back below only sees what
         // the server returns to that slot.
         Player.getInstance().inventory[upgradeItem.upgradeLevel] = null;
         // There are 18 material slots. The loop breaks once count reaches 17 after storing, so
         // indices 0 to 17 are the most ever filled.
         AbilityTable.upgradeMaterials = new Unit[18];
         int count = 0;
         int total = 0;
         float percent = 0.0F;

         // Move materials out of the inventory until the required percentage is reached.
         for(int i = 0; i < Player.getInstance().inventory.length; ++i) {
            Unit material;
            if ((material = Player.getInstance().inventory[i]) != null && material.type.category == 26 && material.type.typeId >= minType && material.type.typeId <= maxType) {
               AbilityTable.selectedSlot = material.upgradeLevel;
               AbilityTable.upgradeMaterials[count] = material;
               Player.getInstance().inventory[i] = null;
               // percent is an integer quotient stored as a float, e.g. total 30 of 40 required
               // gives 75. Each consumed material is also cleared from the local inventory.
               if ((percent = (total += AbilityTable.materialPoints[material.type.typeId]) * 100 / requiredPoints) >= requiredPercent || count >= 17) {
                  break;
               }

               ++count;
            }
         }

         // Nothing is sent unless at least one material with nonzero points was moved.
         if (percent > 0.0F) {
            GameController.sleepMillis(1000L);
            ServerPacketSender.getInstance().sendUnitGroup(AbilityTable.upgradeItem, AbilityTable.upgradeMaterials, false);
            if (TimedWaitGate.awaitTwoSecondsOrSignal()) {
               GameController.sleepMillis(1000L);
            }
         }

         if (AbilityTable.isShown()) {
            AbilityTable.getInstance().close();
         }

         Unit upgraded;
         // The upgraded item is expected back at the same index; null ends the run.
         if ((upgraded = Player.getInstance().inventory[upgradeItem.upgradeLevel]) == null) {
            return;
         }

         byte category = upgraded.type.category;
         short typeId = upgraded.type.typeId;
         boolean isNew = upgraded.isNew;
         boolean isMarked = upgraded.isMarked;
         AbilityTable.selectedSlot = upgraded.upgradeLevel;
         ServerPacketSender.getInstance().sendByteO(upgraded.upgradeLevel);
         TimedWaitGate.awaitTwoSecondsOrSignal();
         // The result is first given 2.5 s to appear. After that it is re-sent at most twice, and
         // if no matching slot exists it waits 0.5 s once more.
         boolean placed = waitForSlot(category, typeId, isNew, isMarked, System.currentTimeMillis() + 2500L);

         for(int attempt = 0; !placed && attempt < 2; ++attempt) {
            int slot;
            if ((slot = findSlot(category, typeId, isNew, isMarked)) < 0) {
               placed = waitForSlot(category, typeId, isNew, isMarked, System.currentTimeMillis() + 500L);
               break;
            }

            AbilityTable.selectedSlot = slot;
            ServerPacketSender.getInstance().sendByteO(slot);
            TimedWaitGate.awaitTwoSecondsOrSignal();
            placed = waitForSlot(category, typeId, isNew, isMarked, System.currentTimeMillis() + 2000L);
         }

         if (!placed) {
            return;
         }

         GameController.sleepMillis(1000L);
      }
   }

   /**
    * Interrupting wakes the worker out of any sleep or wait so it can see started is false.
    */
   public void stop() {
      started = false;
      Thread current;
      if ((current = worker) != null) {
         current.interrupt();
      }

   }

   /**
    * Works through queued units by effectValue(). A value of -1 requests info and locks the unit.
    * A locked unit unlocks after 2 s or once its bonus drops below the effect. Values 0 to 8 index
    * the cost tables, and any other value drops the unit from the queue.
    */
   private static void useBatches() {
      if (pendingQueue.size() > 0) {
         int[] requiredGold = new int[]{150000, 247500, 408375, 673819, 1111801, 2056832, 4010822, 7420021, 12243035};
         byte[] requiredCounts = new byte[]{3, 5, 9, 4, 7, 10, 5, 7, 9};

         for(int i = 0; i < pendingQueue.size(); ++i) {
            Unit unit = (Unit)pendingQueue.elementAt(i);
            int effect = unit.effectValue();
            if (effect == -1) {
               // Backdating startTime by 1.5 s lets the 2 s unlock fire about 0.5 s after the
               // request.
               unit.startTime = System.currentTimeMillis() - 1500L;
               unit.isLocked = true;
               ServerPacketSender.getInstance().sendByteIntC(3, unit.upgradeLevel);
            } else if (unit.isLocked) {
               if (System.currentTimeMillis() - unit.startTime > 2000L || unit.bonus < effect) {
                  unit.isLocked = false;
               }
            } else if (effect >= 0 && effect < 9) {
               // Effects 0 to 2 use level 455, 3 to 5 use 456 and 6 to 8 use 457. For example,
               // effect 4 needs 1111801 gold and 7 units at level 456.
               int level = effect < 3 ? 455 : (effect < 6 ? 456 : 457);
               SyncVector available = getUnitsAtLevel(level);
               int gold = requiredGold[effect];
               byte needed = requiredCounts[effect];
               if (Player.getInstance().gold >= gold && available.size() >= needed) {
                  Unit[] targets = new Unit[24];

                  for(int j = 0; j < needed; ++j) {
                     // Units are taken from the end of the list. At most 10 are needed, which fits
                     // the 24-entry array.
                     Unit last = (Unit)available.elementAt(available.size() - 1);
                     targets[j] = last;
                     Player.getInstance().inventory[last.upgradeLevel] = null;
                     available.removeElementAt(available.size() - 1);
                  }

                  ServerPacketSender.getInstance().sendUnitTargetsB(unit, targets);
                  unit.isLocked = true;
                  unit.bonus = effect;
                  unit.startTime = System.currentTimeMillis();
                  unit.effects.removeAllElements();
               }
            } else {
               // i-- keeps the loop from skipping the element that shifts into this index.
               pendingQueue.removeElementAt(i--);
            }
         }

      }
   }

   public static void log(String message) {
      Tooltip.show(logPrefix + message, 0, Player.getInstance());
   }

   /**
    * Sends refill requests only in town or on a safe map, and at most every 500 ms after the last
    * check or batch.
    */
   private static void autoRefill() {
      if (!autoRefillEnabled) {
         return;
      }

      if (System.currentTimeMillis() - lastNotifyTime < 500L) {
         return;
      }

      if (!Settings2.isTownMap(Settings2.mapId) && !Settings2.isSafeMap(Settings2.mapId)) {
         return;
      }

      // While pendingCount is set, refilling waits for bestFlag and stops entirely once a unit at
      // that level is held. Otherwise the counter restarts from zero.
      if (pendingCount > 0) {
         if (!bestFlag) {
            return;
         }

         if (hasUnitAtLevel(pendingCount)) {
            bestFlag = false;
            comboCount = 0;
            return;
         }

         comboCount = 0;
      }

      if (comboCount >= activeLevel) {
         return;
      }

      // A full inventory still stamps lastNotifyTime, so the check is throttled.
      if (countEmptySlots2() <= 0) {
         lastNotifyTime = System.currentTimeMillis();
         return;
      }

      // Each request counts toward activeLevel even if the server rejects it, and the loop stops
      // early when no empty slot is left.
      for(; comboCount < activeLevel && countEmptySlots2() > 0; ++comboCount) {
         GameController.sleepMillis(200L);
         if (mapIndex > 0) {
            AbilityTable.openTab(mapIndex, 0, 0);
            GameController.sleepMillis(200L);
         }

         ServerPacketSender.getInstance().sendByteShort(minX, depthLimit, 1);
         GameController.sleepMillis(200L);
      }

      lastNotifyTime = System.currentTimeMillis();
      // Reaching the target clears bestFlag so the pendingCount branch waits again.
      if (comboCount >= activeLevel) {
         bestFlag = false;
      }

      log(statusPrefix + comboCount + "/" + activeLevel + refillStatusSuffix);
   }

   /**
    * Target priority is follow target, then NPC, then drop, then monster. Within 50 units of the
    * follow target it reports true without moving. Being already near the NPC reports false, so
    * callers can treat that as arrived.
    */
   public static boolean travelToTarget(boolean announce) {
      Player player;
      if ((player = Player.getInstance()) == null) {
         return false;
      }

      if (Player.isBusy()) {
         return false;
      }

      if (player.followTarget != null) {
         if (Math.abs(player.followTarget.x - player.x) <= 50 && Math.abs(player.followTarget.y - player.y) <= 50) {
            return true;
         }

         if (announce) {
            log(travelPrefix + player.followTarget.name);
         }

         Player.moveTo(player.followTarget.x, player.followTarget.y);
         lastMoveTime = System.currentTimeMillis();
         return true;
      }

      if (player.targetNpc != null) {
         if (isNearNpc(player.targetNpc)) {
            return false;
         }

         if (announce) {
            log(travelPrefix + player.targetNpc.name);
         }

         Player.moveTo(player.targetNpc.x, player.targetNpc.y);
         lastMoveTime = System.currentTimeMillis();
         return true;
      }

      if (player.targetDrop != null) {
         if (announce) {
            log(travelPrefix + player.targetDrop.getTemplate().name);
         }

         Player.moveTo(player.targetDrop.x, player.targetDrop.y);
         lastMoveTime = System.currentTimeMillis();
         return true;
      }

      if (player.targetMonster != null) {
         if (announce) {
            log(travelPrefix + player.targetMonster.template.name);
         }

         Player.moveTo(player.targetMonster.x, player.targetMonster.y);
         lastMoveTime = System.currentTimeMillis();
         return true;
      }

      return false;
   }

   public static boolean isEventActive() {
      if (MapInfo.getMapId() == 157 && (EventState.registered || EventState.joined)) {
         return true;
      }

      return false;
   }

   private static void loadState() {
      String saved;
      if ((saved = RMS.loadString(recordKey)) != null) {
         try {
            String[] entries = splitString(saved, "_");

            for(int i = 0; i < entries.length; ++i) {
               try {
                  if (entries[i].length() > 0) {
                     String[] parts = splitString(entries[i], ",");
                     int queueIndex = Integer.parseInt(parts[0]);
                     String[] pairs = splitString(parts[1], "@");
                     // Both lists of the queue are cleared before parsing, so a malformed pair
                     // leaves that queue partly filled.
                     bufferQueues[queueIndex].removeAllElements();
                     bufferSizes[queueIndex].removeAllElements();

                     for(int j = 0; j < pairs.length; ++j) {
                        try {
                           if (pairs[j].length() > 0) {
                              String[] values = splitString(pairs[j], ".");
                              bufferQueues[queueIndex].addElement(new Integer(Integer.parseInt(values[0])));
                              bufferSizes[queueIndex].addElement(new Integer(Integer.parseInt(values[1])));
                           }
                        } catch (Exception e) {
                        }
                     }
                  }
               } catch (Exception e) {
               }
            }
         } catch (Exception e) {
         }

      }
   }

   /**
    * Only the first call after construction or stop() starts a worker; later calls do nothing
    * while started is true.
    */
   public void start() {
      if (!started) {
         if (currentScreen != null) {
            currentScreen.cancel();
         }

         started = true;
         SettingsForm6.loadValues();
         LimitsForm.load();
         MemoryStats.handleEvent(1, new EmptyMarker());
         worker = new Thread(this);
         worker.start();
         lastChatTime = System.currentTimeMillis();
         MessageQueue.enqueue(startPrefix + (String)LoadingScreen.pendingMessages.firstElement(), 80, BitmapFont.defaultFont);
      }
   }

   /**
    * Duplicates are rejected through Integer.equals, so each id is queued once.
    */
   public static void addPendingId(int id) {
      Integer boxed = new Integer(id);
      if (!pendingIds.contains(boxed)) {
         pendingIds.addElement(boxed);
      }

   }

   private static void refreshTarget(boolean flagA, boolean flagB) {
      dispatcher.configure(Settings2.mapId, Settings2.zoneId, flagA, flagB);
      pushScreen(dispatcher);
   }

   /**
    * Sums the materials that every equipped item of this grade in the window needs. Materials are
    * counted by typeId == slot among category 26. It returns false when nothing matches, nothing
    * is needed, the combined gold cost exceeds the player's gold, or too few materials are held.
    */
   private static boolean hasMatchingItems(int grade, int slot) {
      Player player;
      if ((player = Player.getInstance()) != null && player.equipment != null && player.inventory != null) {
         KeySlots keySlots = KeySlots.getInstance();
         int needed = 0;
         int totalCost = 0;
         int matches = 0;

         for(int i = 0; i < player.equipment.length; ++i) {
            Unit unit;
            if ((unit = player.equipment[i]) != null && unit.grade == grade && isInWindow(unit)) {
               ++matches;
               totalCost += new TileInfo(unit).offsetY;
               int count = 0;
               if (grade == 15) {
                  if (unit.isEvenCategory() && slot == 7) {
                     count = 4;
                  } else if (unit.isSpecialCategory() && slot == 7) {
                     count = 5;
                  } else if (unit.isCategoryOne() && slot == 8) {
                     count = 4;
                  }
               } else if (grade == 14) {
                  if (unit.isEvenCategory()) {
                     count = 2;
                  } else if (unit.isSpecialCategory()) {
                     count = 3;
                  } else if (unit.isCategoryOne()) {
                     count = 7;
                  }
               } else if (grade == 13) {
                  if (unit.isEvenCategory()) {
                     count = 1;
                  } else if (unit.isSpecialCategory()) {
                     count = 2;
                  } else if (unit.isCategoryOne()) {
                     count = 5;
                  }
               } else if (grade == 12) {
                  if (unit.isEvenCategory()) {
                     count = 1;
                  } else if (unit.isSpecialCategory()) {
                     count = 2;
                  } else if (unit.isCategoryOne()) {
                     count = 4;
                  }
               } else if (grade == 11) {
                  if (unit.isEvenCategory()) {
                     count = 1;
                  } else if (unit.isSpecialCategory()) {
                     count = 2;
                  } else if (unit.isCategoryOne()) {
                     count = 5;
                  }
               } else if (grade == keySlots.slotD - 1) {
                  if (unit.isCategoryOne()) {
                     count = 1;
                  } else if (unit.isSpecialCategory()) {
                     count = keySlots.slotE;
                  } else if (unit.isEvenCategory()) {
                     count = keySlots.slotC;
                  }
               } else if (grade == keySlots.slotG + 1) {
                  if (!unit.isCategoryOne() && !unit.isSpecialCategory() && unit.isEvenCategory()) {
                     count = keySlots.slotA - 10;
                  } else if (unit.isCategoryOne() || unit.isSpecialCategory()) {
                     count = keySlots.slotE - 1;
                  }
               } else if (grade == keySlots.slotF) {
                  if (slot == keySlots.slotB) {
                     if (!unit.isCategoryOne() && !unit.isSpecialCategory() && unit.isEvenCategory()) {
                        count = keySlots.slotE;
                     } else {
                        count = 1;
                     }
                  } else if (unit.isCategoryOne()) {
                     count = keySlots.slotE;
                  } else if (unit.isSpecialCategory()) {
                     count = keySlots.slotA - 10;
                  } else if (unit.isEvenCategory()) {
                     count = keySlots.slotF;
                  }
               }

               needed += count;
            }
         }

         if (matches != 0 && needed > 0) {
            if (totalCost > player.gold) {
               return false;
            } else {
               int available = 0;

               for(int i = 0; i < player.inventory.length; ++i) {
                  Unit material;
                  if ((material = player.inventory[i]) != null && material.type != null && material.type.category == 26 && material.type.typeId == slot) {
                     ++available;
                  }
               }

               if (available >= needed) {
                  return true;
               } else {
                  return false;
               }
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Makes at most one combine per call, 700 ms apart, and only when no dialog, highlighted
    * message box or overlay is up. Queue heads that are gone, grade 10 or above, or without buff
    * materials are dropped.
    */
   private static void useBuffItems() {
      if (activeQueue.size() == 0) {
         return;
      }

      if (System.currentTimeMillis() - lastAutoTime < 700L) {
         return;
      }

      if (Player.getInstance() != null && Player.getInstance().inventory != null) {
         if (!AbilityTable.isBusy() && !GameScreen.messageBox.highlighted && GameScreen.overlay == null) {
            Unit[] inventory = Player.getInstance().inventory;

            while(0 < activeQueue.size()) {
               Unit target;
               if ((target = (Unit)activeQueue.elementAt(0)) == null || target.grade >= 10) {
                  activeQueue.removeElementAt(0);
                  continue;
               }

               // upgradeLevel doubles as the inventory index; an entry that no longer sits there
               // is stale.
               if (target.upgradeLevel < 0 || target.upgradeLevel >= inventory.length || inventory[target.upgradeLevel] != target) {
                  activeQueue.removeElementAt(0);
                  continue;
               }

               int buffCount = 0;

               for(int i = 0; i < inventory.length; ++i) {
                  Unit buff;
                  // Buff materials are typeIds 652 to 655 at grade 1 that are not new. This count
                  // must match the filter in the gathering loop.
                  if ((buff = inventory[i]) != null && buff != target && (buff.type.typeId == 652 || buff.type.typeId == 653 || buff.type.typeId == 654 || buff.type.typeId == 655) && buff.grade == 1 && !buff.isNew) {
                     ++buffCount;
                  }
               }

               if (buffCount == 0) {
                  activeQueue.removeElementAt(0);
                  continue;
               }

               AbilityTable.getInstance().setMode(46);
               AbilityTable.combineItem = target;
               AbilityTable.combineMaterials = new Unit[24];
               int used = 0;

               // Up to 24 materials are gathered and removed locally before the move is sent.
               for(int i = 0; i < inventory.length && used < 24; ++i) {
                  Unit buff;
                  if ((buff = inventory[i]) != null && buff != target && buff.grade == 1 && !buff.isNew && (buff.type.typeId == 652 || buff.type.typeId == 653 || buff.type.typeId == 654 || buff.type.typeId == 655)) {
                     AbilityTable.combineMaterials[used++] = buff;
                     inventory[buff.upgradeLevel] = null;
                  }
               }

               GameController.sleepMillis(600L);
               ServerPacketSender.getInstance().sendUnitMove((byte)1, null, AbilityTable.combineItem, AbilityTable.combineMaterials);
               lastAutoTime = System.currentTimeMillis();
               return;
            }

         }
      }
   }

   /**
    * Moves each positive id into the earliest -1 before it. For example, [-1, 5, -1, 7] becomes
    * [5, 7, -1, -1]. Zero entries are neither moved nor filled.
    */
   public static void compactSlots() {
      for(int i = 0; i < blockedIds.length; ++i) {
         if (blockedIds[i] > 0) {
            for(int j = 0; j < i; ++j) {
               if (blockedIds[j] == -1) {
                  blockedIds[j] = blockedIds[i];
                  blockedIds[i] = -1;
                  break;
               }
            }
         }
      }

   }

   /**
    * A pinned unit is ready. Otherwise a request goes out at most once per 5 s, and the flag as it
    * stands right after sending is returned.
    */
   private static boolean isItemReady(Unit unit) {
      if (unit == null) {
         return false;
      } else if (unit.isPinned) {
         return true;
      } else if (System.currentTimeMillis() - unit.lastTick > 5000L) {
         unit.lastTick = System.currentTimeMillis();
         ServerPacketSender.getInstance().sendByteIntC(unit.kind, unit.upgradeLevel);
         return unit.isPinned;
      } else {
         return false;
      }
   }

   /**
    * Layout is a UTF status (empty when null), one count byte, then each item as UTF. Any write
    * failure skips the save entirely.
    */
   private static void saveState() {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);

      try {
         out.writeUTF(statusText == null ? "" : statusText);
         out.writeByte(items.size());

         for(int i = 0; i < items.size(); ++i) {
            out.writeUTF((String)items.elementAt(i));
         }

         out.flush();
         buffer.flush();
         RMS.saveBytes(saveKey, buffer.toByteArray());
      } catch (Exception e) {
      }

   }

   public static void saveSettings() {
      saveState();
   }

   /**
    * Returns the index of the first unit with matching category, typeId and both flags, or -1 if
    * none matches.
    */
   private static int findSlot(int category, short typeId, boolean isNew, boolean isMarked) {
      Unit[] inventory = Player.getInstance().inventory;

      for(int i = 0; i < inventory.length; ++i) {
         Unit unit;
         if ((unit = inventory[i]) != null && unit.type != null && unit.type.category == category && unit.type.typeId == typeId && unit.isNew == isNew && unit.isMarked == isMarked) {
            return unit.upgradeLevel;
         }
      }

      return -1;
   }
}
