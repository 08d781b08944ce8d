package game.core;

// This file is one excerpt of the AutoBot class, the fourth of ten parts. It covers command
// dispatch, the automatic action routines, and the checks on item slots and the unit queues.
// Members used here that are declared in other parts:
//   private static void saveBuckets()
//   private static int countItemsById(int id)
//   public static void log(String message)
//   private static void refreshTarget(boolean first, boolean second)
//   public static int countItemsOfType(int type)
//   private static boolean shouldRunTask()
//   private static boolean isBusyState()
//   private static boolean hasMatchingItem()
//   private static int findSlot(int slot, short typeId, boolean isNew, boolean isMarked)
//   private static boolean waitForSlot(int slot, short typeId, boolean isNew, boolean isMarked, long deadline)
//   private static boolean isWorthCollecting(Unit unit)
//   public static int countEmptySlots2()
//   private static int countUnitValue()
//   private static void assembleUnits(int level, boolean flag)
//   private static boolean isInWindow(Unit unit)
//   splitString(String text, String separator)
public class AutoBot implements Runnable {
    private static AutoPlayer2 activeScreen;
    public static short[] blockedIds;
    private static int autoModeCounter;
    private static GatherTask activeView;
    private static String addEntryLogMiddle;
    public static int eventIndex;
    public static int pendingIndex;
    public static MissionScene currentBattle;
    private static String openMessage;
    public static AutoPlayer currentScreen;
    public static boolean autoActionEnabled;
    public static int[] pendingCounts;
    private static long autoAttackStartTime;
    public static int currentCell;
    private static Thread worker;
    private static String closeMessage;
    private static String addEntryMessage;
    private static String cmdSetX;
    private static String cmdSetY;
    public static long lastCheckTime3;
    private static String cmdSkipTrue;
    private static String cmdSetRoom;
    private static String cmdMove;
    public static int eventCount;
    private static volatile boolean running;
    private static String clearMessage;
    private static String namePrefix;
    private static long lastAutoTime;
    private static String modeNameOne;
    private static String cmdClearEntries;
    public static int scheduleStartHour;
    public static boolean combineStarted;
    private static long lastRefreshTime;
    public static boolean optionEnabled;
    private static String modeNameDefault;
    private static String messageSuffix;
    public static volatile boolean paused;
    public static SyncVector items;
    private static String setOkMessage;
    private static String cmdAddEntry;
    private long lastTick;
    public static String statusText;
    private static String travelErrorPrefix;
    public static QuestStepItem listController;
    private static long autoAttackTimer;
    private static SyncVector activeQueue;
    public static long baseDelayMs;
    public static int actionLimit;
    private static long lastAutoRunTime;
    public static SyncVector[] bufferQueues;
    static long lastChangeTime;
    private static String modeNameTwo;
    public static boolean autoGather;
    private static SyncVector pendingQueue;
    static boolean autoRunActive;
    private static String modeNameThree;
    public static short[] blockedIds2;
    private static long lastCheckTime2;
    private static String cmdToggleFlag;
    private static ScriptTask mainScreen;
    private static String trueToken;
    public static SyncVector[] bufferSizes;
    private static String cmdResize;

    /**
     * Splits the argument text on spaces and runs the first matching sub-command. An empty split
     * does nothing, and nothing at all runs while AutoPlayer.isLeaderActive() is true.
     */
    public static void handleCommand2(String command, String argText) {
        String[] parts;
        if ((parts = splitString(argText, " ")) != null && parts.length != 0) {
            if (!AutoPlayer.isLeaderActive()) {
                if (parts[0].equals(cmdSetRoom)) {
                    try {
                        // The settings command needs all eleven values after the keyword. With
                        // fewer parts it returns quietly, without the confirmation log.
                        if (parts.length >= 12) {
                            SettingsForm4.applySettings(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]),
                                    Integer.parseInt(parts[4]), Integer.parseInt(parts[5]), Integer.parseInt(parts[6]),
                                    parts[7].equals(trueToken), parts[8].equals(trueToken), parts[9].equals(trueToken),
                                    parts[10].equals(trueToken), parts[11].equals(trueToken));
                            log(setOkMessage);
                        }
                        return;
                    } catch (Exception ex) {
                        return;
                    }
                }
                if (parts[0].equals(cmdResize)) {
                    if (parts.length < 2) {
                        return;
                    }
                    // The "95" variant is refused below level 90, both for retargeting an attack
                    // and for restarting the main task.
                    if (parts[1].equals("95") && Player.getLocal().level < 90) {
                        return;
                    }
                    // While an attack is running, the command only retargets it. Non-positive
                    // configured defaults fall back to 72 and 22.
                    if (AutoBot.currentScreen instanceof AttackTask) {
                        ((AutoPlayer) AutoBot.currentScreen).targetX = SettingsForm4.defaultTargetX > 0 ? SettingsForm4.defaultTargetX : 72;
                        ((AutoPlayer) AutoBot.currentScreen).targetY = SettingsForm4.defaultTargetY > 0 ? SettingsForm4.defaultTargetY : 22;
                        AutoPlayer screen = AutoBot.currentScreen;
                        // targetData is looked up from targetX, so it has to be refreshed after
                        // targetX is assigned.
                        screen.targetData = Settings2.dataFor(screen.targetX);
                        return;
                    }
                    if (parts[1].equals("95")) {
                        mainScreen.restart();
                        pushScreen(mainScreen);
                    }
                    return;
                }
                if (parts[0].equals(cmdMove)) {
                    if (parts.length < 4) {
                        return;
                    }
                    int xPos = GameController.parseIntOrDefault(parts[1]);
                    int yPos = GameController.parseIntOrDefault(parts[2]);
                    int zone = GameController.parseIntOrDefault(parts[3]);
                    // Because && binds tighter than ||, this reads as "x is not 157, 158 or 159,
                    // or level is at least 90". Those three x values are refused below level 90.
                    if (xPos != 157 && xPos != 158 && xPos != 159 || Player.getLocal().level >= 90) {
                        // A running attack only takes the new target. Otherwise the battle scene
                        // is primed with zone and position, then pushed on top of the current
                        // screen.
                        if (AutoBot.currentScreen instanceof AttackTask) {
                            ((AutoPlayer) AutoBot.currentScreen).targetX = xPos;
                            ((AutoPlayer) AutoBot.currentScreen).targetY = yPos;
                            ((AutoPlayer) AutoBot.currentScreen).targetData = Settings2.dataFor(xPos);
                            return;
                        }
                        currentBattle.isBlockedAt(zone, xPos, yPos);
                        currentBattle.ready = true;
                        pushScreen(currentBattle);
                        return;
                    }
                    return;
                }
                if (parts[0].equals("f")) {
                    // Refreshes the target only in locations of type 6. Elsewhere the command is
                    // ignored.
                    if (Player.getLocal().location.type == 6) {
                        refreshTarget(true, true);
                    }
                    return;
                }
                if (parts[0].equals(cmdSkipTrue)) {
                    if (Player.getLocal().location.type == 6) {
                        refreshTarget(true, false);
                    }
                    return;
                }
                if (parts[0].equals("ts")) {
                    if (parts.length < 4) {
                        return;
                    }
                    int xPos = GameController.parseIntOrDefault(parts[1]);
                    int yPos = GameController.parseIntOrDefault(parts[2]);
                    int zone = GameController.parseIntOrDefault(parts[3]);
                    // Same level rule and handling as the move command above.
                    if (xPos != 157 && xPos != 158 && xPos != 159 || Player.getLocal().level >= 90) {
                        if (AutoBot.currentScreen instanceof AttackTask) {
                            ((AutoPlayer) AutoBot.currentScreen).targetX = xPos;
                            ((AutoPlayer) AutoBot.currentScreen).targetY = yPos;
                            ((AutoPlayer) AutoBot.currentScreen).targetData = Settings2.dataFor(xPos);
                            return;
                        }
                        currentBattle.isBlockedAt(zone, xPos, yPos);
                        currentBattle.ready = true;
                        pushScreen(currentBattle);
                        return;
                    }
                    return;
                }
                if (parts[0].equals(cmdToggleFlag)) {
                    optionEnabled = Integer.parseInt(parts[1]) == 1;
                    return;
                }
                // The size is logged before the append, so the logged number is the index the new
                // entry gets. The two per-profile vectors are parallel: every add or clear touches
                // both, then saveBuckets() persists them.
                if (parts[0].equals(cmdAddEntry)) {
                    log(new StringBuilder(addEntryMessage).append(bufferQueues[Settings2.profile].size()).append(addEntryLogMiddle).append(Settings2.profile).toString());
                    bufferQueues[Settings2.profile].addElement(Integer.valueOf(parts[1]));
                    bufferSizes[Settings2.profile].addElement(Integer.valueOf(parts[2]));
                    saveBuckets();
                    return;
                }
                if (parts[0].equals(cmdClearEntries)) {
                    log(new StringBuilder(clearMessage).append(String.valueOf(Settings2.profile)).toString());
                    bufferQueues[Settings2.profile].removeAllElements();
                    bufferSizes[Settings2.profile].removeAllElements();
                    saveBuckets();
                    return;
                }
                // Setting X or Y needs an active screen and is skipped when none is set.
                if (AutoBot.currentScreen != null) {
                    if (parts[0].equals(cmdSetY)) {
                        ((AutoPlayer) AutoBot.currentScreen).targetY = GameController.parseIntOrDefault(parts[1]);
                        return;
                    }
                    if (parts[0].equals(cmdSetX)) {
                        ((AutoPlayer) AutoBot.currentScreen).targetX = GameController.parseIntOrDefault(parts[1]);
                        return;
                    }
                }
            }
            return;
        }
    }

    /**
     * Works as a toggle. When the gather task is on top, all screens are dropped at once,
     * including any partner chain. Otherwise the gather view is captured and pushed.
     */
    public static void leaveCurrentScreen() {
        if (currentScreen instanceof GatherTask) {
            currentScreen = null;
            log(closeMessage);
            return;
        }
        activeView.capture();
        pushScreen(activeView);
        log(openMessage);
    }

    /**
     * Returns true for any id listed in blockedIds. Negative entries mark empty slots and never
     * match.
     */
    public static boolean isValidTarget(UnitType unitType) {
        for (int i = 0; i < blockedIds.length; i++) {
            if (blockedIds[i] >= 0 && unitType.typeId == blockedIds[i]) {
                return true;
            }
        }
        // Category 26 passes only when enabled and typeId is at least one below minIdCategory26.
        // For example, with a minimum of 10, id 9 already passes.
        if (unitType.category == 26) {
            if (Player.pickCategory26 && unitType.typeId >= Player.minIdCategory26 - 1) {
                return true;
            }
            return false;
        }
        // Categories 16 and 17 share one switch and one minimum tier, checked at the end.
        if (unitType.category != 16 && unitType.category != 17) {
            if (unitType.category == 19) {
                return Player.pickCategory19;
            }
            if (!unitType.isBasicCategory()) {
                if (unitType.isRareCategory()) {
                    return Player.pickRare;
                }
                if (unitType.category == 27 && unitType.displayName.startsWith(namePrefix)) {
                    return Player.pickNamed;
                }
                return Player.pickOther;
            }
            if (Player.pickBasic && unitType.tier >= Player.minTierBasic) {
                return true;
            }
            return false;
        }
        if (Player.pickCategory16 && unitType.tier >= Player.minTierCategory16) {
            return true;
        }
        return false;
    }

    /**
     * Swaps each pending unit for the inventory unit now in its slot, using upgradeLevel as the
     * slot index. Entries whose slot is out of range are left as they are.
     */
    public static void refreshSelection() {
        Player player = Player.getLocal();
        for (int i = 0; i < pendingQueue.size(); i++) {
            Unit unit;
            if ((unit = (Unit) pendingQueue.elementAt(i)).upgradeLevel >= 0 && unit.upgradeLevel < player.inventory.length) {
                // An entry is kept only if the slot is filled and its effect value is 0 to 8, or
                // exactly -1. Otherwise it is removed.
                if (player.inventory[unit.upgradeLevel] != null
                        && (player.inventory[unit.upgradeLevel].effectValue() >= 0 && player.inventory[unit.upgradeLevel].effectValue() < 9 || player.inventory[unit.upgradeLevel].effectValue() == -1)) {
                    pendingQueue.setElementAt(player.inventory[unit.upgradeLevel], i);
                } else {
                    // The post-decrement lets the loop revisit the index that the next element
                    // shifted into.
                    pendingQueue.removeElementAt(i--);
                }
            }
        }
    }

    /**
     * Checks activeQueue, the vector addPending fills.
     */
    public static boolean isInPendingList(Unit unit) {
        return activeQueue.contains(unit);
    }

    /**
     * Mode names follow actionLimit 1, 2 and 3. Any other value gets the default name.
     */
    public static String getModeName() {
        switch (actionLimit) {
            case 1:
                return modeNameOne;
            case 2:
                return modeNameTwo;
            case 3:
                return modeNameThree;
            default:
                return modeNameDefault;
        }
    }

    /**
     * Starts an automatic run at most once every 60 seconds. The checks run in this order and the
     * first failing one ends the call, so no timestamp moves unless all pass.
     */
    private static void tryAutoAction() {
        if (!autoActionEnabled) {
            return;
        }
        if (currentScreen instanceof AutoPlayer2) {
            return;
        }
        if (actionLimit == 3) {
            return;
        }
        if (shouldRunTask()) {
            return;
        }
        Player player;
        // A missing or dead player skips the run, and so does stamina of 9 or less.
        if ((player = Player.getLocal()) != null && player.health > 0) {
            if (player.stamina <= 9) {
                return;
            }
            if (!Settings2.isMergeMode(Settings2.profile) && !Settings2.isRefineMode(Settings2.profile) && !Settings2.isIdleMode(Settings2.profile)) {
                // Runs only with at most 3 empty slots, and only outside merge, refine and idle
                // modes.
                if (countEmptySlots2() > 3) {
                    return;
                }
                if (!isBusyState()) {
                    return;
                }
                long now;
                if ((now = System.currentTimeMillis()) - lastAutoRunTime < 60000L) {
                    return;
                }
                // The timestamps and the unit count taken here are the baseline that
                // checkPendingChange compares against.
                lastAutoRunTime = now;
                autoRunActive = true;
                lastChangeTime = now;
                autoModeCounter = countUnitValue();
                AutoPlayer.recoverPosition();
                AutoPlayer.resetState(false);
                return;
            }
            return;
        }
    }

    /**
     * Auto-buys up to two items, only in merge or refine mode with auto-buy on. It needs stamina
     * above 3, an item id of at most 50, none of that item held, and more empty slots than the
     * reserve.
     */
    static void trySpecialAction() {
        Player player = Player.getLocal();
        int emptySlots = countEmptySlots2();
        // One slot is kept free, or two when an automatic action may also need room.
        int reserve = autoActionEnabled && hasMatchingItem() ? 2 : 1;
        if ((Settings2.isMergeMode(Settings2.profile) || Settings2.isRefineMode(Settings2.profile)) && Player.autoBuy && emptySlots > reserve && player.stamina > 3 && Player.autoBuyItemId <= 50 && countItemsById(Player.autoBuyItemId) == 0) {
            int count = 2;
            for (int i = 0; i < player.effects.size(); i++) {
                // The first effect with sheet value 0 lowers the amount to one. The break keeps a
                // second such effect from lowering it again.
                if (((Effect2) player.effects.elementAt(i)).sheet.value == 0) {
                    count--;
                    break;
                }
            }
            if (autoActionEnabled && hasMatchingItem()) {
                int spare;
                // The amount is capped to the spare slots. For example, 3 empty minus a reserve of
                // 2 leaves 1, so only one is bought.
                if ((spare = emptySlots - reserve) <= 0) {
                    return;
                }
                if (count > spare) {
                    count = spare;
                }
                if (count <= 0) {
                    return;
                }
            }
            GameController.sleepMillis(200L);
            AbilityTable.openWindow(4, 0, 0);
            GameController.sleepMillis(200L);
            // Id 50 is sent as 7. Any other id is sent as id / 10 in integer division, so 34
            // becomes 3.
            if (Player.autoBuyItemId == 50) {
                ServerPacketSender.getInstance().requestBuy(9, 7, count);
            } else {
                ServerPacketSender.getInstance().requestBuy(9, Player.autoBuyItemId / 10, count);
            }
            GameController.sleepMillis(200L);
            return;
        }
    }

    public static boolean isEnabled() {
        if (!paused) {
            return true;
        }
        return false;
    }

    /**
     * Only actionLimit 2 or higher checks the inventory. Mode index 2 (actionLimit above 3) always
     * gives false.
     */
    private static boolean hasUsableItem() {
        if (actionLimit >= 2 && Player.getLocal() != null && Player.getLocal().inventory != null) {
            Unit[] units = Player.getLocal().inventory;
            int mode;
            if ((mode = getModeIndex()) == 1) {
                for (int i = 0; i < units.length; i++) {
                    if (isWorthCollecting(units[i])) {
                        return true;
                    }
                }
            } else if (mode == 3) {
                for (int i = 0; i < units.length; i++) {
                    Unit unit;
                    // In mode 3 any unit qualifies if its category is 0 to 9, its typeId is below
                    // 780 and its grade is at most 0.
                    if ((unit = units[i]) != null && unit.type.category >= 0 && unit.type.category <= 9 && unit.type.typeId < 780 && unit.grade <= 0) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    // Scores the equipped units of the given grade against the matching materials in the
    // inventory, then refines or combines them depending on the active profile.
    private static void useItemsOfType(int itemType, int itemId) {
        SyncVector matches = new SyncVector();
        int score = 0;
        int weightSum = 0;
        for (int i = 0; i < Player.getLocal().equipment.length; i++) {
            Unit unit;
            if ((unit = Player.getLocal().equipment[i]) != null && unit.grade == itemType && isInWindow(unit)) {
                matches.addElement(unit);
                weightSum += new TileInfo(unit).offsetY;
                if (itemType == 15) {
                    if (unit.isEvenCategory() && itemId == 7) {
                        score += 4;
                    } else if (unit.isSpecialCategory() && itemId == 7) {
                        score += 5;
                    } else if (unit.isCategoryOne() && itemId == 8) {
                        score += 4;
                    }
                }
                if (itemType == 14) {
                    if (unit.isEvenCategory()) {
                        score += 2;
                    } else if (unit.isSpecialCategory()) {
                        score += 3;
                    } else if (unit.isCategoryOne()) {
                        // Example for grade 14: one category-one unit and one even-category unit
                        // need 7 + 2 = 9 materials.
                        score += 7;
                    }
                }
                if (itemType == 13) {
                    if (unit.isEvenCategory()) {
                        score++;
                    } else if (unit.isSpecialCategory()) {
                        score += 2;
                    } else if (unit.isCategoryOne()) {
                        score += 5;
                    }
                }
                if (itemType == 12) {
                    if (unit.isEvenCategory()) {
                        score++;
                    } else if (unit.isSpecialCategory()) {
                        score += 2;
                    } else if (unit.isCategoryOne()) {
                        score += 4;
                    }
                }
                if (itemType == 11) {
                    if (unit.isEvenCategory()) {
                        score++;
                    } else if (unit.isSpecialCategory()) {
                        score += 2;
                    } else if (unit.isCategoryOne()) {
                        score += 5;
                    }
                }
                if (itemType == KeySlots.getInstance().gradeLow - 1) {
                    if (unit.isCategoryOne()) {
                        int slotDefault = KeySlots.getInstance().bonusUnit;
                        score++;
                    } else if (unit.isSpecialCategory()) {
                        score += KeySlots.getInstance().bonusMedium;
                    } else if (unit.isEvenCategory()) {
                        score += KeySlots.getInstance().bonusSmall;
                    }
                } else if (itemType == KeySlots.getInstance().gradeMid + 1) {
                    if (!unit.isCategoryOne() && !unit.isSpecialCategory()) {
                        if (unit.isEvenCategory()) {
                            score += KeySlots.getInstance().bonusBase - 10;
                        }
                    } else {
                        score += KeySlots.getInstance().bonusMedium - 1;
                    }
                } else if (itemType == KeySlots.getInstance().gradeHigh) {
                    if (itemId == KeySlots.getInstance().specialItemId) {
                        if (!unit.isCategoryOne() && !unit.isSpecialCategory()) {
                            if (unit.isEvenCategory()) {
                                score += KeySlots.getInstance().bonusMedium;
                            }
                        } else {
                            int slotDefault = KeySlots.getInstance().bonusUnit;
                            score++;
                        }
                    } else if (unit.isCategoryOne()) {
                        score += KeySlots.getInstance().bonusMedium;
                    } else if (unit.isSpecialCategory()) {
                        score += KeySlots.getInstance().bonusBase - 10;
                    } else if (unit.isEvenCategory()) {
                        score += KeySlots.getInstance().gradeHigh;
                    }
                }
            }
        }
        int matchCount = 0;
        for (int i = 0; i < Player.getLocal().inventory.length; i++) {
            Unit unit;
            if ((unit = Player.getLocal().inventory[i]) != null && unit.type.category == 26 && unit.type.typeId == itemId) {
                matchCount++;
            }
        }
        // Needs at least one required material, enough matching materials and total weight within
        // maxLoad. Otherwise assembleUnits takes over.
        if (score > 0 && matchCount >= score && weightSum <= Player.getLocal().maxLoad) {
            if (Settings2.isRefineMode(Settings2.profile)) {
                // typeId 37 is preferred over 35. If neither is held, one is bought and the
                // inventory is searched again for 35 only.
                Unit found = null;
                for (int i = 0; i < Player.getLocal().inventory.length; i++) {
                    Unit candidate;
                    if ((candidate = Player.getLocal().inventory[i]) != null && candidate.type.typeId == 37) {
                        found = candidate;
                        break;
                    }
                }
                if (found == null) {
                    for (int i = 0; i < Player.getLocal().inventory.length; i++) {
                        Unit candidate;
                        if ((candidate = Player.getLocal().inventory[i]) != null && candidate.type.typeId == 35) {
                            found = candidate;
                            break;
                        }
                    }
                }
                if (found == null) {
                    AbilityTable.openWindow(4, 0, 0);
                    ServerPacketSender.getInstance().requestBuy(9, 6, 1);
                    TimedWaitGate.waitForUpdate();
                    GameController.sleepMillis(100L);
                    for (int i = 0; i < Player.getLocal().inventory.length; i++) {
                        Unit candidate;
                        if ((candidate = Player.getLocal().inventory[i]) != null && candidate.type.typeId == 35) {
                            found = candidate;
                            break;
                        }
                    }
                }
                if (found != null) {
                    // Uses the found item's slot, then waits up to 2 seconds.
                    ServerPacketSender.getInstance().sendItemAction(found.upgradeLevel, 5);
                    WaitGate.waitFor(2000L);
                }
            }
            if (Settings2.isMergeMode(Settings2.profile)) {
                for (int i = 0; i < matches.size(); i++) {
                    Unit unit = (Unit) matches.elementAt(i);
                    TileInfo tile;
                    int offsetX = (tile = new TileInfo(unit)).offsetX;
                    int tileWeight = tile.offsetY;
                    int frameIndex = tile.frameIndex;
                    int countSum = 0;
                    for (int j = 0; j < Player.getLocal().inventory.length; j++) {
                        Unit candidate;
                        if ((candidate = Player.getLocal().inventory[j]) != null && candidate.type.category == 26 && candidate.type.typeId == itemId) {
                            countSum += AbilityTable.itemValues[candidate.type.typeId];
                        }
                    }
                    // The offsetX > 0 guard avoids dividing by zero. The percentage is integer
                    // math before the float cast: 50 of 200 gives 25, which passes when frameIndex
                    // is 25.
                    if (offsetX > 0 && (float) (countSum * 100 / offsetX) >= frameIndex && tileWeight <= Player.getLocal().maxLoad) {
                        AbilityTable.selectedSlot = unit.upgradeLevel;
                        combineStarted = true;
                        ServerPacketSender.getInstance().selectItem(unit.upgradeLevel);
                        Unit candidate;
                        // Continues only if the selection was answered and the answer set
                        // pendingIndex to a filled slot. pendingIndex is reset so it is used once.
                        if (TimedWaitGate.waitForResponse() && pendingIndex >= 0 && (candidate = Player.getLocal().inventory[pendingIndex]) != null) {
                            pendingIndex = -1;
                            AbilityTable.openWindow(6, 0, 0);
                            TimedWaitGate.waitForResponse();
                            AbilityTable.baseItem = candidate;
                            // The base item and each placed material are removed from the local
                            // inventory, so no slot is offered twice.
                            Player.getLocal().inventory[candidate.upgradeLevel] = null;
                            AbilityTable.materials = new Unit[18];
                            int slotIndex = 0;
                            int runningTotal = 0;
                            float ratio = 0.0F;
                            for (int j = 0; j < Player.getLocal().inventory.length; j++) {
                                Unit inner;
                                if ((inner = Player.getLocal().inventory[j]) != null && inner.type.category == 26 && inner.type.typeId == itemId) {
                                    AbilityTable.selectedSlot = inner.upgradeLevel;
                                    AbilityTable.materials[slotIndex] = inner;
                                    Player.getLocal().inventory[j] = null;
                                    // Materials are added until their running value reaches
                                    // frameIndex or all 18 slots (0 to 17) are filled.
                                    if ((ratio = (runningTotal += AbilityTable.itemValues[inner.type.typeId]) * 100 / offsetX) >= frameIndex || slotIndex >= 17) {
                                        break;
                                    }
                                    slotIndex++;
                                }
                            }
                            // The combine is sent only if the loop placed material with a nonzero
                            // running value.
                            if (ratio > 0.0F) {
                                GameController.sleepMillis(1000L);
                                ServerPacketSender.getInstance().sendCombine(AbilityTable.baseItem, AbilityTable.materials, false);
                                if (TimedWaitGate.waitForResponse()) {
                                    GameController.sleepMillis(1000L);
                                }
                            }
                            if (AbilityTable.isOpen()) {
                                AbilityTable.getInstance().close();
                            }
                            Unit moved;
                            // The result in the base item's old slot is moved back. Its category,
                            // id and flags are saved first, because the move may place it in a
                            // different slot.
                            if ((moved = Player.getLocal().inventory[candidate.upgradeLevel]) != null) {
                                byte category = moved.type.category;
                                short typeId = moved.type.typeId;
                                boolean isNew = moved.isNew;
                                boolean isMarked = moved.isMarked;
                                AbilityTable.selectedSlot = moved.upgradeLevel;
                                ServerPacketSender.getInstance().sendMoveItem(moved.upgradeLevel);
                                TimedWaitGate.waitForResponse();
                                // Waits up to 2.5 seconds, then makes up to two more attempts via
                                // findSlot, 2 seconds each. If it is still not found, the whole
                                // routine stops instead of going to the next unit.
                                boolean found2 = waitForSlot(category, typeId, isNew, isMarked, System.currentTimeMillis() + 2500L);
                                int retry = 0;
                                for (; !found2 && retry < 2; found2 = waitForSlot(category, typeId, isNew, isMarked, System.currentTimeMillis() + 2000L), retry++) {
                                    int altSlot;
                                    if ((altSlot = findSlot(category, typeId, isNew, isMarked)) < 0) {
                                        found2 = waitForSlot(category, typeId, isNew, isMarked, System.currentTimeMillis() + 500L);
                                        break;
                                    }
                                    AbilityTable.selectedSlot = altSlot;
                                    ServerPacketSender.getInstance().sendMoveItem(altSlot);
                                    TimedWaitGate.waitForResponse();
                                }
                                if (!found2) {
                                    return;
                                }
                                GameController.sleepMillis(1000L);
                            }
                            // A finished combine goes on to the next matched unit. Every failure
                            // path below returns and ends the loop.
                            continue;
                        }
                        // When the selection got no usable answer, an item of the same type that
                        // appeared in pendingIndex is moved back before giving up.
                        if (pendingIndex >= 0) {
                            Unit pending = Player.getLocal().inventory[pendingIndex];
                            pendingIndex = -1;
                            if (pending != null && pending.type.typeId == unit.type.typeId) {
                                ServerPacketSender.getInstance().sendMoveItem(pending.upgradeLevel);
                                TimedWaitGate.waitForResponse();
                            }
                        }
                        return;
                    }
                }
                return;
            }
        } else {
            assembleUnits(itemId, false);
        }
    }

    static void logDebug(String message) {}

    /**
     * Ignores null and units already queued, so activeQueue holds each unit at most once.
     */
    public static void addPending(Unit unit) {
        if (unit != null && !activeQueue.contains(unit)) {
            activeQueue.addElement(unit);
        }
    }

    /**
     * Counts empty entries of the bag, not the inventory that countEmptySlots2 may use.
     */
    public static int countEmptySlots() {
        Unit[] slots = Player.getLocal().bag;
        int empty = 0;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                empty++;
            }
        }
        return empty;
    }

    /**
     * actionLimit 3 maps to index 3, not 2. Every value outside 1 to 3 maps to 2.
     */
    private static int getModeIndex() {
        switch (actionLimit) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 3;
            default:
                return 2;
        }
    }

    /**
     * Moves toward the named player first when either axis differs by more than 50. Then it runs a
     * three-step handshake. Each step polls every 100 ms and gives up after its own timeout.
     */
    public static void travelToWorld(String name) {
        Player self = Player.getLocal();
        Player target;
        if ((target = GameController.findPlayerByName(name)) == null) {
            log(new StringBuilder(travelErrorPrefix).append(name).append(messageSuffix).toString());
            return;
        }
        if (Math.abs(self.x - target.x) > 50 || Math.abs(self.y - target.y) > 50) {
            Player.moveTo(target.x, target.y);
            GameController.sleepMillis(100L);
        }
        ServerPacketSender.getInstance().sendVisit(target.id);
        long startMillis = System.currentTimeMillis();
        // Step one: the visit must be acknowledged within 2 seconds. Only the error is logged, and
        // no cancel is sent.
        while (!AbilityTable.travelReady) {
            if (System.currentTimeMillis() - startMillis >= 2000L) {
                log(new StringBuilder(travelErrorPrefix).append(target.name).append(messageSuffix).toString());
                return;
            }
            GameController.sleepMillis(100L);
        }
        int mapId = StringUtil.makeId(eventCount, eventIndex);
        AbilityTable.getInstance().requestId = mapId;
        AbilityTable.tradeSlots = new Unit[12];
        ServerPacketSender.getInstance().sendTradeRequest(mapId, AbilityTable.tradeSlots);
        AbilityTable.getInstance().requestState = 1;
        long startMillis1 = System.currentTimeMillis();
        // Step two: the request answer must arrive within 2 seconds, otherwise the request is
        // cancelled.
        while (AbilityTable.getInstance().responseState != 1) {
            if (System.currentTimeMillis() - startMillis1 >= 2000L) {
                ServerPacketSender.getInstance().sendCancel();
                log(new StringBuilder(travelErrorPrefix).append(target.name).append(messageSuffix).toString());
                return;
            }
            GameController.sleepMillis(100L);
        }
        ServerPacketSender.getInstance().sendConfirm();
        long startMillis2 = System.currentTimeMillis();
        // Step three: the confirmation must complete within 1 second. On timeout it cancels
        // without logging.
        while (AbilityTable.getInstance().responseState != 2) {
            if (System.currentTimeMillis() - startMillis2 >= 1000L) {
                ServerPacketSender.getInstance().sendCancel();
                return;
            }
            GameController.sleepMillis(100L);
        }
    }

    /**
     * Keeps an automatic run alive while it makes progress. Any start condition that no longer
     * holds ends the run, except the mode check, which returns false and leaves autoRunActive set.
     */
    private static boolean checkPendingChange() {
        if (!autoRunActive) {
            return false;
        }
        if (!autoActionEnabled) {
            autoRunActive = false;
            return false;
        }
        if (currentScreen instanceof AutoPlayer2) {
            autoRunActive = false;
            return false;
        }
        if (actionLimit == 3) {
            autoRunActive = false;
            return false;
        }
        if (shouldRunTask()) {
            autoRunActive = false;
            return false;
        }
        if (!Settings2.isMergeMode(Settings2.profile) && !Settings2.isRefineMode(Settings2.profile)) {
            return false;
        }
        if (!isBusyState()) {
            autoRunActive = false;
            return false;
        }
        long now = System.currentTimeMillis();
        int units;
        // A change in the unit count counts as progress and restarts the 30-second window.
        if ((units = countUnitValue()) != autoModeCounter) {
            lastChangeTime = now;
            autoModeCounter = units;
            return true;
        }
        // The run ends after more than 30 seconds with no change in the count.
        if (now - lastChangeTime > 30000L) {
            autoRunActive = false;
            return false;
        }
        return true;
    }

    /**
     * Nothing is pushed unless checkStatus() returns 1. The previous screen is kept as partner, so
     * screens form a stack.
     */
    public static void pushScreen(AutoPlayer screen) {
        if (LicenseCheck.checkStatus() != 1) {
            return;
        }
        screen.partner = AutoBot.currentScreen;
        AutoBot.currentScreen = screen;
    }

    public static boolean hasCompleteRow() {
        // Types 0 to itemTypeCount - 2 are checked, and the last type is never counted. A type
        // needs at least 4 items.
        for (int i = 0; i < Player.itemTypeCount - 1; i++) {
            if (countItemsOfType(i) >= 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entries below zero are free slots. The duplicate check comes first, so an id is never stored
     * twice.
     */
    public static void addIfAbsent(short id) {
        for (int i = 0; i < blockedIds2.length; i++) {
            if (blockedIds2[i] == id) {
                return;
            }
        }
        int slot = -1;
        for (int i = 0; i < blockedIds2.length; i++) {
            if (blockedIds2[i] < 0) {
                slot = i;
                break;
            }
        }
        // With no free slot the array grows by 10 and the new entries are set to -1. For example,
        // a full array of 5 becomes 15 and the id goes to index 5.
        if (slot == -1) {
            slot = blockedIds2.length;
            short[] grown = new short[blockedIds2.length + 10];
            System.arraycopy(blockedIds2, 0, grown, 0, blockedIds2.length);
            for (int length = blockedIds2.length; length < grown.length; length++) {
                grown[length] = -1;
            }
            blockedIds2 = grown;
        }
        blockedIds2[slot] = id;
    }

    /**
     * True while paused or while autoGather is on.
     */
    public static boolean isStopped() {
        if (!paused && !autoGather) {
            return false;
        }
        return true;
    }
}
