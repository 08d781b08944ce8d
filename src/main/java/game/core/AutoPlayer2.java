/*
 * Automates repeated game tasks. The static parsers sort an incoming task description into a phase
 * and read the requested unit and its current and target counts. update runs repeatedly on the
 * active screen and acts on that phase: it equips the unit from inventory, bag or shop, travels to
 * the configured map and acts there until the count reaches the target, then reports and cleans
 * up. The parsers and update share the static fields, and each wait method blocks on one lock
 * until its release call or a timeout. Equipped slots are snapshotted once per day and restored by
 * isLeader before control passes back.
 */
package game.core;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.TimeZone;

/**
 * Automation that parses task status messages, equips the requested unit and
 * restores the saved equipment slots when the task is finished.
 */
public final class AutoPlayer2 extends AutoPlayer {

    // ========== Static constants (encrypted strings, filled in clinit) ==========
    private static String timeZoneId;
    /**
     * slotPrefix, slotSuffix and slotLabelMid are joined around a slot index or saved item fields
     * to name a slot in log messages from isLeader and slotLabel.
     */
    private static String slotPrefix;
    private static String slotSuffix;
    private static String slotLabelMid;
    private static String stopPrefix;
    private static String stopSuffix;
    private static String prefixNameA;
    private static String prefixPosA;
    private static String msgUnknownUnit;
    private static String msgParseError;
    private static String prefixPlayerA;
    private static String separatorA;
    private static String keyLevelB;
    private static String prefixPosB;
    private static String markerStartA;
    private static String markerEndA;
    private static String markerStartB;
    private static String markerEndB;
    private static String msgDone;
    private static String msgNoSpecialItem;
    private static String msgLimitNotReached;
    private static String msgLimitReached;
    private static String msgNotUsable;
    private static String msgNotInStock;
    private static String msgTooRare;
    private static String msgNotOwned;
    private static String msgNoTargetCell;
    private static String msgNoFunds;
    private static String msgNoTextSet;
    /**
     * Each round message is logged with attemptCount + 1 appended, so the first attempt of a day
     * prints 1.
     */
    private static String msgRoundA, msgRoundB, msgRoundC, msgRoundD;
    private static String msgNoStatus;
    private static String msgBlocked;
    private static String cleanPrefix;
    private static String flagLine;
    private static String statsPrefix;
    private static String modeLabel1, modeLabel2, modeLabel3, modeLabel4, modeLabel5;

    /**
     * Each raw string is split on ';' in the static initializer into the matching array below,
     * whose entries are then chosen by zoneIndex.
     */
    private static String rawSeparatorKeys;
    private static String rawCartItems;
    private static String rawKeysDefault;
    private static String rawStatusKeysG;
    private static String rawStatusKeysC;
    private static String rawStatusKeysD;
    private static String rawStatusKeysE;
    private static String rawStatusKeysF;
    private static String rawStatusKeysA;
    private static String rawStatusKeysB;
    private static String rawStatusLabels;

    /**
     * When GameMidlet.extraText equals either entry, resetState sets zoneIndex to 1.
     */
    private static String[] emptyPair;
    /**
     * These arrays are indexed with zoneIndex (0 or 1), so each must split into at least two
     * entries whenever zoneIndex can become 1.
     */
    private static String[] separatorKeys;
    private static String[] cartItems;
    private static String[] keysDefault;
    private static String[] statusKeysG;
    private static String[] statusKeysC;
    private static String[] statusKeysD;
    private static String[] statusKeysE;
    private static String[] statusKeysF;
    private static String[] statusKeysA;
    private static String[] statusKeysB;
    private static String[] statusLabels;

    // ========== Statics ==========
    public static UnitType currentEntry;
    /**
     * Meaning of the values: -2 asks for the task list, -1 waits after a list request, 0 abandons
     * the current task and requests a new one, and 1 to 5 are task kinds chosen by parseStatusLine
     * from the first line of the task text.
     */
    public static int phase = -2;
    /**
     * pendingItem is a unit taken out of the bag for the task; once the task ends, update moves it
     * back into the bag.
     */
    private static Unit pendingItem = null;
    /**
     * pendingBuy is the requested unit found already in inventory and equipped; it only marks that
     * the earlier item in pendingCart has to be re-equipped.
     */
    private static Unit pendingBuy = null;
    /**
     * pendingCart is what sat in the task's equipment category before the requested unit replaced
     * it; update equips it again when the task ends.
     */
    private static Unit pendingCart = null;
    /**
     * Set by the parsers when the task reports done or the count reaches the target; update then
     * claims the reward instead of acting.
     */
    private static boolean targetReached = false;
    /**
     * Any parse, shop, route or inventory failure sets this, and the next pass through update
     * treats the task as over.
     */
    private static boolean failed = false;
    /**
     * Once a route marker arrives, update skips task handling entirely and only runs the daily
     * special-item branch before finishing.
     */
    private static boolean routeKnown = false;
    /**
     * currentLevel and currentCount, and targetLevel and targetCount, are always assigned
     * together; the Count pair only feeds toString.
     */
    private static int currentLevel = 0;
    private static int currentCount = 0;
    private static int targetLevel = 0;
    private static int targetCount = 0;
    /**
     * The same index selects the variant of every keyed string array.
     */
    private static byte zoneIndex = 0; // 0 = use the configured time zone
    /**
     * attemptCount counts tasks requested and successCount counts rewards claimed; both reset to 0
     * when the day of month changes.
     */
    private static int attemptCount;
    private static int successCount;
    /**
     * dayCounter counts special-item uses today and is compared against SettingsForm2.levelValue.
     * parseStatusMessage sets it straight to that limit to stop further uses.
     */
    private static byte dayCounter;
    /**
     * lastDay holds the Calendar day-of-month last seen. -1 means never set, so the first
     * resetState only records it.
     */
    private static int lastDay = -1;
    /**
     * When true, the detour to the SettingsForm2.thresholdValue map and its view 5 is skipped. It
     * is set after that detour or a route lookup succeeds, and cleared by resetState and by parsed
     * tasks that are not yet complete.
     */
    private static boolean needsReset;
    /**
     * Set by requestRetry; it is dropped once on a town or safe map, otherwise consumeRetryFlag
     * spends it on one recoverPosition.
     */
    private static boolean retryRequested;
    /**
     * Limits tryAdvance to one recoverPosition per task line; parseStatusLine clears it on the
     * current screen.
     */
    private static boolean waitingForServer;
    /**
     * Set after the target coordinates are announced to the party. update clears it once the map
     * differs from valueC, so the next arrival announces again.
     */
    private static boolean pendingTransfer;
    /**
     * Time of the last switchSlot call, used to space zone switches 30 seconds apart. 0 makes the
     * first check switch at once.
     */
    private static long lastTimeMillis;

    /**
     * Route entry from Player.findEntry(0); its level becomes SettingsForm2.valueC when no target
     * map is configured.
     */
    private EntryData lastRoute;
    /**
     * True only while isLeader restores equipment; isBusy reports it for the current screen.
     */
    private boolean busy;

    // ========== Slot-resolution state (instance) ==========
    private Unit[] slots;
    /**
     * The slot fields snapshot equipped[0..15] in parallel: reference, type id, grade as a byte,
     * two flags and the pending value. slotOccupied tells which indices hold a snapshot.
     */
    private boolean slotsLoaded;
    private short[] slotItemIds;
    private byte[] slotLevels;
    private boolean[] slotFlagA;
    private boolean[] slotFlagB;
    private int[] slotStats;
    private boolean[] slotOccupied;
    /**
     * Day of month when the snapshot was taken; refreshForDay takes a new one when the day
     * changes.
     */
    private int lastSlotDay = -1;

    /**
     * One monitor is shared by every wait method, so any release call's notifyAll wakes all
     * current waiters. The flags only decide whether a release bothers to notify.
     */
    private static final Object lockObject = new Object();
    private static boolean stockWaitFlag;
    private static boolean loadWaitFlag;
    private static boolean netWaitFlag;
    private static boolean moveWaitFlag;
    private static boolean actionWaitFlag;

    public AutoPlayer2() {
    }

    // ========== toString ==========
    @Override
    public final String toString() {
        // Example: 3 successes out of 5 attempts in phase 2 at 4/10 builds statsPrefix + "3/5" +
        // modeLabel2 + "4/10"; outside phases 1 to 5 only the first part is returned.
        String s = statsPrefix + successCount + "/" + attemptCount;
        if (phase > 0 && phase <= 5) {
            switch (phase) {
                case 1: s += modeLabel1; break;
                case 2: s += modeLabel2; break;
                case 3: s += modeLabel3; break;
                case 4: s += modeLabel4; break;
                case 5: s += modeLabel5; break;
                default: break;
            }
            s += currentCount + "/" + targetCount;
        }
        return s;
    }

    // ============================================================
    // Synchronization utility methods
    // ============================================================
    public static void releaseNetWait() {
        // Notifies only when waitNetReply has armed the flag, then disarms it so a later release
        // does nothing.
        if (netWaitFlag) {
            synchronized (lockObject) { lockObject.notifyAll(); }
            netWaitFlag = false;
        }
    }

    /**
     * Waits at most 5 seconds. The result is true when woken earlier, whichever release or
     * interrupt caused it, because it is measured by elapsed time alone.
     */
    public static boolean waitNetReply() {
        netWaitFlag = true;
        long start = System.currentTimeMillis();
        synchronized (lockObject) {
            try { lockObject.wait(5000L); } catch (InterruptedException e) { }
        }
        return (System.currentTimeMillis() - start) < 5000L;
    }

    public static void releaseTradeWait() {
        // The flag pairs this release with waitForMove.
        if (loadWaitFlag) {
            synchronized (lockObject) { lockObject.notifyAll(); }
            loadWaitFlag = false;
        }
    }

    public static void releaseActionWait() {
        if (actionWaitFlag) {
            synchronized (lockObject) { lockObject.notifyAll(); }
            actionWaitFlag = false;
        }
    }

    /**
     * Gives no result: callers pause up to 2 seconds or until releaseShortPause, then carry on
     * either way.
     */
    public static void waitShortPause() {
        stockWaitFlag = true;
        synchronized (lockObject) {
            try { lockObject.wait(2000L); } catch (InterruptedException ex) { }
        }
    }

    public static void releaseShortPause() {
        if (stockWaitFlag) {
            synchronized (lockObject) { lockObject.notifyAll(); }
            stockWaitFlag = false;
        }
    }

    public static void releaseStockWait() {
        // Despite the name, this release pairs with waitForStock through moveWaitFlag.
        if (moveWaitFlag) {
            synchronized (lockObject) { lockObject.notifyAll(); }
            moveWaitFlag = false;
        }
    }

    // ============================================================
    // Status / control
    // ============================================================
    public final void requestRetry() {
        retryRequested = true;
    }

    public static boolean isBusy() {
        // Checks the current screen rather than this instance, so it answers for whichever
        // AutoPlayer2 is active.
        AutoPlayer scr = AutoBot.currentScreen;
        return (scr instanceof AutoPlayer2) && ((AutoPlayer2) scr).busy;
    }

    @Override
    public final void beginRound() {
        // The superclass runs first; the slot cache is then dropped so the next update snapshots
        // equipment afresh.
        super.beginRound();
        resetState();
        clearSlotCache();
    }

    private void resetState() {
        phase = -2;
        pendingCart = null;
        pendingItem = null;
        pendingBuy = null;
        targetReached = false;
        failed = false;
        routeKnown = false;
        needsReset = false;
        retryRequested = false;
        waitingForServer = false;
        pendingTransfer = false;
        lastTimeMillis = 0L;
        // Releasing every wait lets a thread still blocked from an earlier round return at once
        // instead of timing out.
        releaseNetWait();
        releaseStockWait();
        releaseTradeWait();
        releaseActionWait();
        // With no target map configured, the route entry is looked up; otherwise paused follows
        // whether the configured map is special.
        if (SettingsForm2.valueC <= 0) {
            lastRoute = Player.findEntry(0);
        } else {
            super.paused = Settings2.isSpecialMap(SettingsForm2.valueC);
        }
        zoneIndex = 0;
        // zoneIndex must be settled before the calendar lookups below, because it picks the time
        // zone.
        if (GameMidlet.extraText != null && (GameMidlet.extraText.equals(emptyPair[0]) || GameMidlet.extraText.equals(emptyPair[1]))) {
            zoneIndex = 1;
        }
        // Calendar field 5 is the day of month. Counters reset only when it differs from the
        // stored day, e.g. stored 14 and today 15.
        if (lastDay == -1) {
            attemptCount = 0;
            successCount = 0;
            dayCounter = 0;
            lastDay = getCalendarForZone(zoneIndex).get(5);
        } else {
            int today = getCalendarForZone(zoneIndex).get(5);
            if (today != lastDay) {
                attemptCount = 0;
                successCount = 0;
                dayCounter = 0;
                lastDay = today;
            }
        }
    }

    private void refreshForDay() {
        // Without a local player or equipment array there is nothing to snapshot, and the cache is
        // left as it is.
        if (Player.getLocal() == null || Player.getLocal().equipped == null) return;
        int day = getCalendarForZone(zoneIndex).get(5);
        if (slotsLoaded) {
            // One snapshot per day: the same day returns at once, and a new day discards the old
            // snapshot before taking one.
            if (lastSlotDay == day) return;
            clearSlotCache();
        }
        initSlots(day);
    }

    // ============================================================
    // Main update loop
    // ============================================================
    @Override
    protected final void update() {
        // The snapshot has to exist before any step below equips something else, since isLeader
        // later restores it.
        refreshForDay();

        if (pendingTransfer && Settings2.mapId != SettingsForm2.valueC) {
            pendingTransfer = false;
        }
        // While dead, recovery runs only on a safe or town map or when frozen, and no other work
        // is done this pass.
        if (AutoPlayer.isSelfDead()) {
            if (Settings2.isSafeMap(Settings2.mapId) || Settings2.isTownMap(Settings2.mapId)) {
                AutoPlayer.resetState(false);
            } else if (Player.frozen) {
                AutoPlayer.resetState(false);
            }
            return;
        }

        // Handle retry request
        if (retryRequested && (Settings2.isTownMap(Settings2.mapId) || Settings2.isSafeMap(Settings2.mapId))) {
            retryRequested = false;
        }

        // Route known: spend the remaining daily special-item uses (type 705), then finish the
        // turn.
        if (routeKnown) {
            // Special item branch
            if (SettingsForm2.levelValue > 0 && dayCounter < SettingsForm2.levelValue) {
                // Uses a held item and counts the use only after the action is acknowledged within
                // 5 seconds; the state is then reset with needsReset set.
                Unit special = Player.getItem(705);
                if (special != null) {
                    ServerPacketSender.getInstance().sendByteO(special.upgradeLevel);
                    if (waitForAction()) { dayCounter++; resetState(); needsReset = true; }
                    return;
                }
                // Buying needs at least 5 coins and a safe or town map. Elsewhere the bot first
                // travels to valueA; with fewer coins it falls through to finishTurn.
                if (Player.getLocal().coins >= 5) {
                    if (Settings2.isSafeMap(Settings2.mapId) || Settings2.isTownMap(Settings2.mapId)) {
                        AbilityTable.setView(0x1A, 0, 0);
                        TimedWaitGate.awaitTenSeconds();
                        int idx = -1;
                        if (AbilityTable.specialList != null) {
                            for (int i = 0; i < AbilityTable.specialList.length; i++) {
                                // The first list entry of type 705 is bought, one unit, and the
                                // next pass uses it.
                                if (AbilityTable.specialList[i].type.typeId == 705) { idx = i; break; }
                            }
                        }
                        if (idx >= 0) {
                            ServerPacketSender.getInstance().sendByteShort(
                                AbilityTable.specialList[idx].kind,
                                AbilityTable.specialList[idx].upgradeLevel, 1);
                            TimedWaitGate.awaitTwoSecondsFlagged();
                            AbilityTable.getInstance().close();
                            return;
                        }
                        // No 705 entry in the list: the branch is marked failed and still finishes
                        // the turn below.
                        AutoBot.log(msgNoSpecialItem);
                        failed = true;
                    } else {
                        handleCommand(SettingsForm2.valueA, -2, -1, -1);
                        return;
                    }
                }
            }
            finishTurn(false);
            return;
        }

        // Repeats the day-rollover reset for sessions that run past midnight without a new round.
        int today = getCalendarForZone(zoneIndex).get(5);
        if (today != lastDay) {
            attemptCount = 0;
            successCount = 0;
            dayCounter = 0;
            lastDay = today;
        }

        // Task in progress: phases 1 to 3 need the unit equipped and then act on the target map,
        // phase 4 feeds a carried unit, and phase 5 needs a text setting.
        if (phase > 0 && !targetReached && !failed) {
            if (phase < 4) {
                // The requested unit counts as ready only when the equipped item in its category
                // has the same type id.
                if (Player.getLocal().equipped[currentEntry.category] != null &&
                    Player.getLocal().equipped[currentEntry.category].type.typeId == currentEntry.typeId) {
                    // Item already equipped
                    if (SettingsForm2.valueC <= 0) {
                        // With no target map set, view 0x19 is opened so Player.findEntry can
                        // return the route, and its level becomes valueC.
                        if (lastRoute == null) {
                            AbilityTable.setView(0x19, 1, 0);
                            TimedWaitGate.pauseTwoSeconds();
                            lastRoute = Player.findEntry(0);
                        }
                        if (lastRoute != null) {
                            needsReset = true;
                            SettingsForm2.valueC = lastRoute.level;
                            super.paused = Settings2.isSpecialMap(SettingsForm2.valueC);
                        }
                    }
                    if (SettingsForm2.valueC <= 0) {
                        AutoBot.log(msgNoTargetCell);
                        failed = true;
                        return;
                    }
                    if (Settings2.mapId == SettingsForm2.valueC) {
                        if (!super.paused) {
                            // A zone of 0 or more forces that zone. A negative zone re-selects the
                            // current zone every 30 seconds and skips acting on that pass.
                            if (SettingsForm2.valueD >= 0 && Settings2.zoneId != SettingsForm2.valueD) {
                                switchTo(SettingsForm2.valueD);
                            } else if (SettingsForm2.valueD < 0 && System.currentTimeMillis() - lastTimeMillis > 30000L) {
                                lastTimeMillis = System.currentTimeMillis();
                                switchSlot(Settings2.zoneId);
                                return;
                            }
                        }
                        if (currentLevel < targetLevel) {
                            // The leader announces map and zone once per arrival, and only in a
                            // party of two or more that is in the chosen zone.
                            if (!pendingTransfer && !super.paused && AutoPlayer.isLeaderActive() &&
                                AbilityTable.partyMembers.size() > 1 && (SettingsForm2.valueD < 0 || Settings2.zoneId == SettingsForm2.valueD)) {
                                int targetCellForLog = SettingsForm2.valueD >= 0 ? SettingsForm2.valueD : (int) Settings2.zoneId;
                                AutoBot.logCoords(SettingsForm2.valueC, targetCellForLog, -1);
                                pendingTransfer = true;
                            }
                            if (SettingsForm2.modeIndex == 0) {
                                // Mode 0 picks the action flag from the phase: 3 for phase 2, 5
                                // for phase 3, 1 otherwise. Other modes derive flags from the cell
                                // coordinates.
                                performAction(-1, phase == 2 ? 3 : (phase == 3 ? 5 : 1));
                            } else {
                                if (!Player.pathArmed) Player.pathArmed = true;
                                performAction(-1, buildFlags(Player.cellX, Player.cellY, Player.cellZ));
                            }
                            scanAndPick(-1);
                            return;
                        }
                        // Target count reached: step out once with tryAdvance, otherwise head to
                        // the valueA map to report.
                        targetReached = true;
                        if (tryAdvance()) return;
                        handleCommand(SettingsForm2.valueA, -2, -1, -1);
                        return;
                    }
                    // Before travelling, and only once per needsReset cycle, the bot visits a
                    // configured town or safe map and opens view 5. A reply within 5 seconds sets
                    // needsReset.
                    if (!needsReset && SettingsForm2.thresholdValue > 0 &&
                        (Settings2.isTownMap(SettingsForm2.thresholdValue) || Settings2.isSafeMap(SettingsForm2.thresholdValue))) {
                        if (Settings2.mapId != SettingsForm2.thresholdValue) {
                            handleCommand(SettingsForm2.thresholdValue, -2, -1, -1);
                        }
                        AbilityTable.setView(5, 1, 0);
                        if (TimedWaitGate.awaitFiveSeconds()) { needsReset = true; GameController.sleepMillis(1000L); }
                    }
                    handleCommand(SettingsForm2.valueC, SettingsForm2.valueD, -1, -1);
                    return;
                }
                // Not equipped yet: ensureItemReady tries inventory, bag, then shop, and a true
                // result means the task cannot go on.
                if (ensureItemReady()) { failed = true; needsReset = true; return; }
            } else if (phase == 4) {
                // Phase 4 only proceeds when styleIndex is not 1 and repeatCount covers
                // targetLevel; otherwise the task is blocked or skipped.
                if (SettingsForm2.styleIndex == 1) {
                    AutoBot.log(msgBlocked + currentEntry.displayName);
                    failed = true;
                    return;
                }
                if (SettingsForm2.repeatCount < targetLevel) {
                    phase = 0;
                    return;
                }
                // Looks for a carried unit of the requested type within the allowed grade; with
                // none, tryRetrieveOrUse fetches from the bag or buys.
                int slot = findSlotForItem(currentEntry.typeId);
                if (slot < 0) {
                    if (tryRetrieveOrUse()) { failed = true; needsReset = true; return; }
                    if (phase == 0) return;
                    return;
                }
                if (currentLevel < targetLevel) {
                    Player player = Player.getLocal();
                    Unit item = player.inventory[slot];
                    int need1 = 0, need2 = 0;
                    // The cost tables depend on the category group (even, odd above 1, or 1) and
                    // are indexed by the unit's grade.
                    if (isEvenCategory(item)) { need1 = AbilityTable.gradeCostA[item.grade]; need2 = AbilityTable.gradeCostB[item.grade]; }
                    else if (isTypeSpecial(item)) { need1 = AbilityTable.gradeCostC[item.grade]; need2 = AbilityTable.gradeCostD[item.grade]; }
                    else if (isTypeOne(item)) { need1 = AbilityTable.gradeCostE[item.grade]; need2 = AbilityTable.gradeCostF[item.grade]; }
                    int threshold = AbilityTable.gradeTarget[item.grade];
                    // Integer division comes before the float conversion. With 450 gold value and
                    // need1 of 1000 this gives 45, which meets a threshold of 50 because 45 ≥ 50 ×
                    // 0.9.
                    float pct = (totalGold() * 100) / need1;
                    // Feeding also goes ahead with any gold when at most 2 inventory slots are
                    // free, but always needs need2 within the carry limit.
                    if ((pct >= (float) threshold * 0.9f || (AutoBot.countEmptyInventorySlots() <= 2 && pct > 0.0f)) && need2 <= player.carryLimit) {
                        // In combat away from a town or safe map, the bot recovers position first
                        // and retries on a later pass.
                        if (Player.inCombat && !Settings2.isTownMap(Settings2.mapId) && !Settings2.isSafeMap(Settings2.mapId)) {
                            AutoPlayer.recoverPosition();
                            GameController.sleepMillis(500L);
                            return;
                        }
                        // Feeding is only done on a town map: the configured town when
                        // thresholdValue names one, otherwise map 0x16.
                        if (!Settings2.isTownMap(Settings2.mapId)) {
                            if (SettingsForm2.thresholdValue > 0 && Settings2.isTownMap(SettingsForm2.thresholdValue)) {
                                handleCommand(SettingsForm2.thresholdValue, -2, -1, -1);
                                return;
                            }
                            handleCommand(0x16, -2, -1, -1);
                            return;
                        }
                        AbilityTable.setView(6, 0, 0);
                        TimedWaitGate.awaitTwoSecondsOrSignal();
                        AbilityTable.pendingUnit = item;
                        // Up to 18 gold items (category 0x1A, type 0 to 4) are moved from
                        // inventory into the batch, matching the array size 0x12.
                        AbilityTable.batch = new Unit[0x12];
                        int count = 0;
                        int total = 0;
                        float sum = 0.0f;
                        for (int i = 0; i < player.inventory.length; i++) {
                            Unit it = player.inventory[i];
                            if (it == null || it.type.category != 0x1A || it.type.typeId > 4) continue;
                            AbilityTable.batchIndex = i;
                            AbilityTable.batch[count] = it;
                            // Slots are nulled locally at once so the same item is not picked
                            // twice. The loop stops when the running percentage reaches 90% of the
                            // threshold or after the 18th item.
                            player.inventory[i] = null;
                            total += AbilityTable.itemValues[it.type.typeId];
                            sum = total * 100 / need1;
                            if (sum >= (float) threshold * 0.9f) break;
                            if (count++ >= 17) break;
                        }
                        // The batch is only sent when it holds any value; pendingUnit is cleared
                        // either way so later passes start fresh.
                        if (sum > 0.0f) {
                            GameController.sleepMillis(1000L);
                            ServerPacketSender.getInstance().sendUnitGroup(AbilityTable.pendingUnit, AbilityTable.batch, false);
                            if (TimedWaitGate.awaitTwoSecondsOrSignal()) GameController.sleepMillis(1000L);
                        }
                        AbilityTable.pendingUnit = null;
                        return;
                    }
                    // Not enough gold: the feeding view is closed and the bot hunts on the target
                    // map, stopping when inventory is too full to collect more.
                    if (AbilityTable.isOpen()) {
                        AbilityTable.getInstance().close();
                        GameController.sleepMillis(1500L);
                    }
                    if (AutoBot.countEmptyInventorySlots() <= 2) { failed = true; AutoBot.log(msgNoFunds); return; }
                    if (SettingsForm2.valueC <= 0) {
                        if (lastRoute == null) {
                            AbilityTable.setView(0x19, 1, 0);
                            TimedWaitGate.pauseTwoSeconds();
                            lastRoute = Player.findEntry(0);
                        }
                        if (lastRoute != null) {
                            needsReset = true;
                            SettingsForm2.valueC = lastRoute.level;
                            super.paused = Settings2.isSpecialMap(SettingsForm2.valueC);
                        }
                    }
                    if (SettingsForm2.valueC <= 0) { AutoBot.log(msgNoTargetCell); failed = true; return; }
                    if (Settings2.mapId == SettingsForm2.valueC) {
                        if (!super.paused) {
                            if (SettingsForm2.valueD >= 0 && Settings2.zoneId != SettingsForm2.valueD) {
                                switchTo(SettingsForm2.valueD);
                            } else if (SettingsForm2.valueD < 0 && System.currentTimeMillis() - lastTimeMillis > 30000L) {
                                lastTimeMillis = System.currentTimeMillis();
                                switchSlot(Settings2.zoneId);
                                return;
                            }
                        }
                        if (!pendingTransfer && !super.paused && AutoPlayer.isLeaderActive() &&
                            AbilityTable.partyMembers.size() > 1 && (SettingsForm2.valueD < 0 || Settings2.zoneId == SettingsForm2.valueD)) {
                            int cellForTarget = SettingsForm2.valueD >= 0 ? SettingsForm2.valueD : (int) Settings2.zoneId;
                            AutoBot.logCoords(SettingsForm2.valueC, cellForTarget, -1);
                            pendingTransfer = true;
                        }
                        // Unlike phases 1 to 3, hunting here scans before acting and mode 0 always
                        // uses action flag 1.
                        scanAndPick(-1);
                        if (SettingsForm2.modeIndex == 0) {
                            performAction(-1, 1);
                        } else {
                            performAction(-1, buildFlags(Player.cellX, Player.cellY, Player.cellZ));
                        }
                        return;
                    }
                    if (!needsReset && SettingsForm2.thresholdValue > 0 &&
                        (Settings2.isTownMap(SettingsForm2.thresholdValue) || Settings2.isSafeMap(SettingsForm2.thresholdValue))) {
                        if (Settings2.mapId != SettingsForm2.thresholdValue) {
                            handleCommand(SettingsForm2.thresholdValue, -2, -1, -1);
                        }
                        AbilityTable.setView(5, 1, 0);
                        if (TimedWaitGate.awaitFiveSeconds()) { needsReset = true; GameController.sleepMillis(1000L); }
                    }
                    handleCommand(SettingsForm2.valueC, SettingsForm2.valueD, -1, -1);
                }
            } else if (phase == 5) {
                // Phase 5 cannot run without SettingsForm2.textValue.
                if (SettingsForm2.textValue == null || SettingsForm2.textValue.length() == 0) {
                    AutoBot.log(msgNoTextSet);
                    failed = true;
                    return;
                }
                // When the local player heads a party of two or more, it only sends
                // sendEmptyCommandR every pass, with a 300 ms pause.
                if (AbilityTable.partyMembers.size() > 1 && ((Peer) AbilityTable.partyMembers.firstElement()).name.equals(Player.getLocal().name)) {
                    ServerPacketSender.getInstance().sendEmptyCommandR();
                    GameController.sleepMillis(300L);
                    return;
                }
                if (Player.getLocal().equipped[currentEntry.category] != null &&
                    Player.getLocal().equipped[currentEntry.category].type.typeId == currentEntry.typeId) {
                    // With the unit equipped, progress is handed to networkHandler.update until
                    // the count reaches the target.
                    if (currentLevel < targetLevel) {
                        AutoBot.networkHandler.update();
                        return;
                    }
                } else if (ensureItemReady()) {
                    failed = true;
                    return;
                }
            }
            return;
        }

        // Outside battle
        if (!Settings2.isSafeMap(Settings2.mapId)) {
            if (consumeRetryFlag()) return;
            if (Settings2.mapId != 0x6F) {
                if (Settings2.mapId == 0x81 || Settings2.mapId == 0x95) {
                    GameController.sleepMillis(1000L);
                    AutoPlayer.recoverPosition();
                    return;
                }
                if (tryAdvance()) return;
                handleCommand(SettingsForm2.valueA, -2, -1, -1);
            }
            return;
        }

        if (!needsReset && SettingsForm2.thresholdValue > 0 &&
            (Settings2.isTownMap(SettingsForm2.thresholdValue) || Settings2.isSafeMap(SettingsForm2.thresholdValue))) {
            AbilityTable.setView(5, 1, 0);
            if (TimedWaitGate.awaitFiveSeconds()) { needsReset = true; GameController.sleepMillis(1000L); }
        }
        // The three phases at or below 0 open the task views. parseStatusLine releases the
        // ten-second wait when the reply arrives, moving phase on.
        if (phase == -2) {
            AutoBot.log(msgRoundA + (attemptCount + 1));
            AbilityTable.setView(2, 1, 6);
            TimedWaitGate.awaitTenSeconds();
            return;
        }
        if (phase == -1) {
            AutoBot.log(msgRoundB + (attemptCount + 1));
            AbilityTable.setView(2, 1, 0);
            TimedWaitGate.awaitTenSeconds();
            return;
        }
        if (phase == 0) {
            AutoBot.log(msgRoundC + (attemptCount + 1));
            AbilityTable.getInstance().openPanel(2);
            ServerPacketSender.getInstance().sendByteI(8);
            TimedWaitGate.awaitTenSeconds();
            // Phase 0 asks for a new task and counts an attempt; parseStatusLine then sets the new
            // phase.
            phase = -1;
            attemptCount++;
            return;
        }
        if (failed || targetReached) {
            // Cleanup when the task ends: a unit taken from the bag goes back to it, and the
            // earlier equipped item is first re-equipped when there was one.
            if (pendingItem != null) {
                if (pendingCart != null) {
                    int id = pendingCart.upgradeLevel;
                    ServerPacketSender.getInstance().sendByteO(id);
                    if (TimedWaitGate.awaitTwoSecondsOrSignal()) {
                        // The bag is requested with sendByteN(4) when not loaded. Storing needs a
                        // free bag slot and the view 5 stock reply within 5 seconds.
                        if (Player.getLocal().bag == null) {
                            ServerPacketSender.getInstance().sendByteN(4);
                            TimedWaitGate.awaitSevenSeconds();
                        }
                        if (AutoBot.countEmptyBagSlots() > 0) {
                            AbilityTable.setView(5, 0, 0);
                            if (waitNetReply()) AbilityTable.setView(5, 0, 0);
                            if (waitForStock()) {
                                // The carried copy is looked up again by type, because the
                                // reference taken from the bag may no longer be the inventory
                                // item.
                                Unit found = Player.getItem(pendingItem.type.typeId);
                                ServerPacketSender.getInstance().sendByteA(found != null ? found.upgradeLevel : pendingItem.upgradeLevel);
                                waitShortPause();
                                AbilityTable.getInstance().close();
                            }
                        }
                    }
                    pendingCart = null;
                } else {
                    if (Player.getLocal().bag == null) {
                        ServerPacketSender.getInstance().sendByteN(4);
                        TimedWaitGate.awaitSevenSeconds();
                    }
                    if (AutoBot.countEmptyBagSlots() > 0) {
                        AbilityTable.setView(5, 0, 0);
                        if (waitNetReply()) AbilityTable.setView(5, 0, 0);
                        if (waitForStock()) {
                            ServerPacketSender.getInstance().sendByteA(pendingItem.upgradeLevel);
                            waitShortPause();
                            AbilityTable.getInstance().close();
                        }
                    }
                }
                pendingItem = null;
            } else if (pendingBuy != null) {
                if (pendingCart != null) {
                    ServerPacketSender.getInstance().sendByteO(pendingCart.upgradeLevel);
                    TimedWaitGate.awaitTwoSecondsOrSignal();
                    pendingCart = null;
                }
                pendingBuy = null;
            }
            if (targetReached) {
                if (phase == 4) {
                    AbilityTable.getInstance().close();
                    GameController.sleepMillis(1500L);
                }
                // Claiming the reward needs at least one free inventory slot; with none the
                // success becomes a failure.
                if (AutoBot.countEmptyInventorySlots() <= 0) {
                    targetReached = false;
                    failed = true;
                    AutoBot.log(msgNoStatus);
                    return;
                }
                AutoBot.log(msgRoundD + (attemptCount + 1));
                // Opens the reward view and counts both an attempt and a success; the next task
                // line resets targetReached through parseStatusLine.
                AbilityTable.setView(2, 1, 1);
                TimedWaitGate.awaitTenSeconds();
                attemptCount++;
                successCount++;
                return;
            }
            // A failed task ends the screen; the extra 3-second pause applies when control returns
            // to a partner of another screen type.
            finishTurn(this.partner != null && !(this.partner instanceof AutoPlayer2));
        }
    }

    private boolean finishTurn(boolean hasTravelVoice) {
        if (hasTravelVoice) {
            GameController.sleepMillis(3000L);
        }
        // isLeader restores the saved equipment and returns the label of the first slot it could
        // not restore, or null on success.
        String otherName = isLeader();
        // On a restore failure the automation stops completely rather than handing back to the
        // partner.
        if (otherName != null) {
            AutoBot.log(stopPrefix + otherName + stopSuffix);
            AutoBot.currentScreen = null;
            TimedWaitGate.releaseAllWaits();
        } else {
            clearSlotCache();
            if (this.partner != null && !(this.partner instanceof AutoPlayer2)) {
                // followBack re-announces the partner's last coordinates after the pop, and only
                // for a party-mode BattleState leader whose lastType is positive.
                boolean followBack = (this.partner instanceof BattleState) &&
                                     this.partner.partyMode &&
                                     AutoPlayer.isLeaderActive() &&
                                     AbilityTable.partyMembers.size() > 1 &&
                                     this.partner.lastType > 0;
                AutoPlayer prev = this.partner;
                AutoBot.popScreen();
                if (followBack) AutoBot.logCoords(prev.lastType, prev.currentSlot, ((BattleState) prev).level);
            } else {
                AutoBot.currentScreen = null;
                TimedWaitGate.releaseAllWaits();
            }
        }
        // Always returns true; callers ignore the result.
        return true;
    }

    private String findPendingSlotName() {
        if (Player.getLocal().bag == null) {
            ServerPacketSender.getInstance().sendByteN(4);
            TimedWaitGate.awaitSevenSeconds();
        }
        // Finds a saved slot whose item is neither equipped nor anywhere in inventory or bag,
        // since such a slot cannot be restored.
        for (int i = 0; i < 16; i++) {
            if (slotOccupied[i] && !slotMatches(i) && findBuyItem(i) == null && findCartItemForSlot(i) == null) {
                return slotLabel(i);
            }
        }
        return null;
    }

    private String isLeader() {
        if (!slotsLoaded || slots == null) return null;
        // busy covers the whole restore, and the finally clears it even when a send or wait
        // throws.
        busy = true;
        try {
            // Restoring starts on the configured town or safe map with view 5 open, so the bag
            // transfers below can succeed.
            if (SettingsForm2.thresholdValue > 0 &&
                (Settings2.isTownMap(SettingsForm2.thresholdValue) || Settings2.isSafeMap(SettingsForm2.thresholdValue))) {
                if (Settings2.mapId != SettingsForm2.thresholdValue) {
                    handleCommand(SettingsForm2.thresholdValue, -2, -1, -1);
                }
                AbilityTable.setView(5, 1, 0);
                if (TimedWaitGate.awaitFiveSeconds()) GameController.sleepMillis(1000L);
            }
            if (Player.getLocal().bag == null) {
                ServerPacketSender.getInstance().sendByteN(4);
                TimedWaitGate.awaitSevenSeconds();
            }
            String pending = findPendingSlotName();
            if (pending != null) return pending;
            // Order matters: slots that were empty are cleared first, freeing equipment, before
            // saved items are equipped again.
            for (int i = 0; i < 16; i++) {
                if (!slotOccupied[i] && !tryPlaceItem(i)) {
                    return slotPrefix + i + slotSuffix;
                }
            }
            for (int i = 0; i < 16; i++) {
                if (slotOccupied[i] && !ensureSlot(i)) {
                    return slotLabel(i);
                }
            }
            // Final check: every saved slot must hold its item or an identical one, and every slot
            // that was empty must still be empty.
            for (int i = 0; i < 0x10; i++) {
                Unit[] slotItems = Player.getLocal().equipped;
                Unit item = (slotItems != null && i < slotItems.length) ? slotItems[i] : null;
                if (slotOccupied[i]) {
                    if (item == null || (item != slots[i] && !matchesSlot(i, item))) {
                        return slotLabel(i);
                    }
                } else if (item != null) {
                    return slotPrefix + i + slotSuffix;
                }
            }
        } finally {
            busy = false;
        }
        return null;
    }

    private String slotLabel(int idx) {
        // Prefers the saved item's display name. Otherwise, e.g. slot 3 with id 120 and grade 7
        // gives slotPrefix + "3" + slotLabelMid + "120 +7)".
        if (slots != null && slots[idx] != null && slots[idx].type != null && slots[idx].type.displayName != null) {
            return slots[idx].type.displayName;
        }
        return slotPrefix + idx + slotLabelMid +
               (slotItemIds == null ? 0 : slotItemIds[idx]) +
               " +" + (slotLevels == null ? 0 : slotLevels[idx] & 0xFF) + ")";
    }

    private boolean tryAdvance() {
        // Acts once per task line, and only after reaching the target while away from a town or
        // safe map; true tells update to stop this pass.
        if (!targetReached || waitingForServer) return false;
        if (Settings2.isTownMap(Settings2.mapId) || Settings2.isSafeMap(Settings2.mapId)) return false;
        waitingForServer = true;
        AutoPlayer.recoverPosition();
        return true;
    }

    private boolean consumeRetryFlag() {
        // The flag is spent even on a town or safe map, where it returns false and nothing more
        // happens.
        if (!retryRequested) return false;
        retryRequested = false;
        if (Settings2.isTownMap(Settings2.mapId) || Settings2.isSafeMap(Settings2.mapId)) return false;
        AutoPlayer.recoverPosition();
        return true;
    }

    // ============================================================
    // Slot cache helpers
    // ============================================================
    private void clearSlotCache() {
        // Dropping the cache makes the next refreshForDay take a new snapshot.
        slots = null;
        slotsLoaded = false;
        slotItemIds = null;
        slotLevels = null;
        slotFlagA = null;
        slotFlagB = null;
        slotStats = null;
        slotOccupied = null;
    }

    private void initSlots(int day) {
        slots = new Unit[16];
        slotItemIds = new short[16];
        slotLevels = new byte[16];
        slotFlagA = new boolean[16];
        slotFlagB = new boolean[16];
        slotStats = new int[16];
        slotOccupied = new boolean[16];
        Unit[] slotItems = Player.getLocal().equipped;
        for (int i = 0; i < 16; i++) {
            Unit item = (slotItems != null && i < slotItems.length) ? slotItems[i] : null;
            if (item == null || item.type == null) {
                slotOccupied[i] = false;
                continue;
            }
            slots[i] = item;
            slotItemIds[i] = item.type.typeId;
            // Grades are stored as bytes and read back with & 0xFF, so grades 0 to 255 survive the
            // round trip.
            slotLevels[i] = (byte) item.grade;
            slotFlagA[i] = item.isNew;
            slotFlagB[i] = item.isMarked;
            slotStats[i] = item.pending;
            slotOccupied[i] = true;
        }
        // Recording the day marks the snapshot as current for refreshForDay.
        lastSlotDay = day;
        slotsLoaded = true;
    }

    private boolean slotMatches(int idx) {
        Unit[] slotItems = Player.getLocal().equipped;
        Unit item = (slotItems != null && idx < slotItems.length) ? slotItems[idx] : null;
        if (item == null) return false;
        // The same object matches at once; a different object matches when type, grade, both flags
        // and pending all agree.
        if (item == slots[idx]) return true;
        return matchesSlot(idx, item);
    }

    private boolean matchesSlot(int idx, Unit item) {
        // Null items and items without a type never match, so empty pool entries are skipped
        // safely.
        if (item == null || item.type == null) return false;
        if (item.type.typeId != slotItemIds[idx]) return false;
        // Compares the stored byte read as unsigned, e.g. a stored -56 reads as 200.
        if (item.grade != (slotLevels[idx] & 0xFF)) return false;
        return item.isNew == slotFlagA[idx] && item.isMarked == slotFlagB[idx] && item.pending == slotStats[idx];
    }

    // ============================================================
    // Item selection / use helpers
    // ============================================================
    private Unit findCartItemForSlot(int idx) {
        // Searches the bag; findBuyItem below does the same for inventory. Both try the exact
        // saved object before any field-equal item.
        Unit[] pool = Player.getLocal().bag;
        Unit found = findSameItem(slots[idx], pool);
        if (found != null) return found;
        return findMatchingItem(idx, pool);
    }

    private Unit findBuyItem(int idx) {
        Unit[] pool = Player.getLocal().inventory;
        Unit found = findSameItem(slots[idx], pool);
        if (found != null) return found;
        return findMatchingItem(idx, pool);
    }

    private static Unit findSameItem(Unit target, Unit[] pool) {
        // Identity search only; the first matching reference is returned, or null when the target
        // or pool is null.
        if (target == null || pool == null) return null;
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] == target) return pool[i];
        }
        return null;
    }

    private Unit findMatchingItem(int idx, Unit[] pool) {
        if (pool == null) return null;
        for (int i = 0; i < pool.length; i++) {
            if (matchesSlot(idx, pool[i])) return pool[i];
        }
        return null;
    }

    // Frees pack space by sending out items that are neither the requested unit nor saved in a slot.
    private boolean cycleTarget() {
        // Only runs when inventory is full; with a free slot it returns true straight away.
        if (AutoBot.countEmptyInventorySlots() > 0) return true;
        if (Player.getLocal().bag == null) {
            ServerPacketSender.getInstance().sendByteN(4);
            TimedWaitGate.awaitSevenSeconds();
        }
        if (Player.getLocal().bag == null) return false;
        AbilityTable.setView(5, 0, 0);
        if (waitNetReply()) AbilityTable.setView(5, 0, 0);
        if (!waitForStock()) return false;
        Unit[] pack = Player.getLocal().inventory;
        if (pack == null) return false;
        for (int i = 0; i < pack.length; i++) {
            Unit item = pack[i];
            if (item == null || item.type == null) continue;
            // Keeps the requested unit and any item matching an occupied saved slot, so restore
            // candidates never go into the bag.
            if (currentEntry != null && item.type.typeId == currentEntry.typeId) continue;
            boolean kept = false;
            if (slots != null) {
                for (int s = 0; s < 16; s++) {
                    if (slotOccupied[s] && (item == slots[s] || matchesSlot(s, item))) {
                        kept = true;
                        break;
                    }
                }
            }
            if (!kept) {
                // Items are sent one at a time, each followed by a short pause, and the loop stops
                // as soon as a slot frees up.
                ServerPacketSender.getInstance().sendByteA(item.upgradeLevel);
                waitShortPause();
                if (AutoBot.countEmptyInventorySlots() > 0) return true;
            }
        }
        return AutoBot.countEmptyInventorySlots() > 0;
    }

    private boolean ensureSlot(int idx) {
        // Already correct slots need nothing. Otherwise the bot equips from inventory, or moves
        // the item from the bag first and then equips it.
        if (slotMatches(idx)) return true;
        Unit buy = findBuyItem(idx);
        if (buy != null) {
            ServerPacketSender.getInstance().sendByteO(buy.upgradeLevel);
            TimedWaitGate.awaitTwoSecondsOrSignal();
            return waitForSlot(idx, 1, buy);
        }
        if (Player.getLocal().bag == null) {
            ServerPacketSender.getInstance().sendByteN(4);
            TimedWaitGate.awaitSevenSeconds();
        }
        Unit item = findCartItemForSlot(idx);
        if (item == null) return false;
        // Moving an item out of the bag needs a free inventory slot, which cycleTarget makes.
        if (!cycleTarget()) return false;
        AbilityTable.setView(5, 0, 0);
        if (waitNetReply()) AbilityTable.setView(5, 0, 0);
        if (!waitForStock()) return false;
        ServerPacketSender.getInstance().sendByteK(item.upgradeLevel);
        waitForMove();
        // After the move the item is looked up again in inventory, since the bag reference is not
        // the one to equip.
        buy = findBuyItem(idx);
        if (buy == null) return false;
        ServerPacketSender.getInstance().sendByteO(buy.upgradeLevel);
        TimedWaitGate.awaitTwoSecondsOrSignal();
        // Success is confirmed by polling the slot, not by the ack wait alone.
        return waitForSlot(idx, 1, buy);
    }

    private boolean tryPlaceItem(int idx) {
        Unit[] slotItems = Player.getLocal().equipped;
        // An already empty slot counts as success, as does an index past the equipment array.
        if (slotItems == null || idx >= slotItems.length || slotItems[idx] == null) return true;
        // The removed item lands in inventory, so space is made first; sendByteD then empties the
        // slot.
        if (!cycleTarget()) return false;
        ServerPacketSender.getInstance().sendByteD(idx);
        return waitForSlot(idx, 0, null);
    }

    private boolean tryRetrieveOrUse() {
        pendingItem = findCartItem(currentEntry.typeId);
        if (pendingItem != null) {
            // A bag unit above both targetLevel and SettingsForm2.slotCount is not usable for this
            // task, so the shop path is tried.
            if (pendingItem.grade > targetLevel && pendingItem.grade > SettingsForm2.slotCount) {
                pendingItem = null;
                return useSelectedItem();
            }
            if (AutoBot.countEmptyInventorySlots() > 0) {
                AbilityTable.setView(5, 0, 0);
                if (waitNetReply()) AbilityTable.setView(5, 0, 0);
                if (waitForStock()) {
                    ServerPacketSender.getInstance().sendByteK(pendingItem.upgradeLevel);
                    // A successful move returns false, meaning not failed; on a later pass
                    // findSlotForItem finds the unit in inventory.
                    if (waitForMove()) {
                        GameController.sleepMillis(1000L);
                        AbilityTable.getInstance().close();
                        return false;
                    }
                }
            }
            // Any failed step drops pendingItem so cleanup does not try to store it back.
            pendingItem = null;
            return true;
        }
        return useSelectedItem();
    }

    private boolean waitForSlot(int idx, int mode, Unit target) {
        // Polls up to 20 times 150 ms, about 3 seconds. Mode 0 waits for an empty slot, mode 1 for
        // the target object or an identical item.
        for (int attempt = 0; attempt < 20; attempt++) {
            Unit[] slotItems = Player.getLocal().equipped;
            Unit item = (slotItems != null && idx < slotItems.length) ? slotItems[idx] : null;
            if (mode == 0 && item == null) return true;
            if (mode == 1) {
                if (item == target) return true;
                if (item != null && matchesSlot(idx, item)) return true;
            }
            GameController.sleepMillis(150L);
        }
        return false;
    }

    private boolean ensureItemReady() {
        // Saves the item now in the category so cleanup can re-equip it; pendingBuy is the unit
        // already in inventory.
        pendingCart = Player.getLocal().equipped[currentEntry.category];
        pendingBuy = Player.getItem(currentEntry.typeId);
        if (pendingBuy != null) {
            ServerPacketSender.getInstance().sendByteO(pendingBuy.upgradeLevel);
            // Returns false, meaning not failed, when the equip is acknowledged; a timeout clears
            // pendingBuy and reports failure.
            if (TimedWaitGate.awaitTwoSecondsOrSignal()) {
                return false;
            }
            pendingBuy = null;
            return true;
        }
        pendingItem = findCartItem(currentEntry.typeId);
        if (pendingItem != null) {
            if (AutoBot.countEmptyInventorySlots() > 0) {
                AbilityTable.setView(5, 0, 0);
                if (waitNetReply()) AbilityTable.setView(5, 0, 0);
                if (waitForStock()) {
                    ServerPacketSender.getInstance().sendByteK(pendingItem.upgradeLevel);
                    if (waitForMove()) {
                        // After the bag move the inventory copy's id is preferred, with the bag
                        // unit's id as fallback.
                        int id = pendingItem.upgradeLevel;
                        Unit found = Player.getItem(pendingItem.type.typeId);
                        if (found != null) id = found.upgradeLevel;
                        ServerPacketSender.getInstance().sendByteO(id);
                        if (TimedWaitGate.awaitTwoSecondsOrSignal()) {
                            GameController.sleepMillis(1000L);
                            AbilityTable.getInstance().close();
                            return false;
                        }
                    }
                }
            }
            pendingItem = null;
            return true;
        }
        return useSelectedItem();
    }

    private boolean useSelectedItem() {
        int minGrade;
        // Example: mode 1 sets 40, so a tier 35 unit may be bought and a tier 45 one is not
        // usable. Mode 5 allows any tier, mode 0 never buys, unlisted modes use 50.
        switch (SettingsForm2.modeIndex) {
            case 0: minGrade = -1; break;
            case 1: minGrade = 40; break;
            case 3: minGrade = 60; break;
            case 4: minGrade = 70; break;
            case 5: minGrade = 0; break;
            default: minGrade = 50; break;
        }
        if (minGrade >= 0 && (minGrade <= 0 || currentEntry.tier < minGrade)) {
            // Buying only happens on a safe map; elsewhere the bot travels to valueA and returns
            // not failed so a later pass retries.
            if (!Settings2.isSafeMap(Settings2.mapId)) {
                handleCommand(SettingsForm2.valueA, -2, -1, -1);
                return false;
            }
            // View selection
            byte t = currentEntry.category;
            // Each category opens its own shop view; categories outside 0 to 9 open none and end
            // up not found below.
            if (t == 1) AbilityTable.setView(0, 0, 0);
            else if (t == 8) AbilityTable.setView(1, 0, 4);
            else if (t == 6) AbilityTable.setView(1, 0, 3);
            else if (t == 4) AbilityTable.setView(1, 0, 2);
            else if (t == 2) AbilityTable.setView(1, 0, 1);
            else if (t == 0) AbilityTable.setView(1, 0, 0);
            else if (t == 9) AbilityTable.setView(2, 0, 3);
            else if (t == 7) AbilityTable.setView(2, 0, 2);
            else if (t == 5) AbilityTable.setView(2, 0, 1);
            else if (t == 3) AbilityTable.setView(2, 0, 0);

            // Without a reply within ten seconds the unit counts as not in stock and the task
            // fails.
            if (!TimedWaitGate.awaitTenSeconds()) {
                AutoBot.log(msgNotInStock + currentEntry.displayName);
                return true;
            }
            byte cat = currentEntry.category;
            int side = Player.getLocal().faction;
            Unit[] arr = null;
            switch (cat) {
                // Even categories other than 1 have a shop list per faction, with faction 1 using
                // the A list.
                case 0: arr = (side == 1) ? AbilityTable.cat0A : AbilityTable.cat0B; break;
                case 1: arr = AbilityTable.cat1; break;
                case 2: arr = (side == 1) ? AbilityTable.cat2A : AbilityTable.cat2B; break;
                case 3: arr = AbilityTable.cat3; break;
                case 4: arr = (side == 1) ? AbilityTable.cat4A : AbilityTable.cat4B; break;
                case 5: arr = AbilityTable.cat5; break;
                case 6: arr = (side == 1) ? AbilityTable.cat6A : AbilityTable.cat6B; break;
                case 7: arr = AbilityTable.cat7; break;
                case 8: arr = (side == 1) ? AbilityTable.cat8A : AbilityTable.cat8B; break;
                case 9: arr = AbilityTable.cat9; break;
                default: break;
            }
            if (arr == null) {
                AutoBot.log(msgNotInStock + currentEntry.displayName);
                return true;
            }
            Unit found = null;
            for (int i = 0; i < arr.length; i++) {
                if (arr[i].type.typeId == currentEntry.typeId) { found = arr[i]; break; }
            }
            if (found != null) {
                ServerPacketSender.getInstance().sendByteIntC(found.kind, found.upgradeLevel);
                // When the query reply arrives and the unit's quality is above the player's
                // maximum, the buy is refused.
                if (TimedWaitGate.awaitSevenSeconds()) {
                    if (found.quality > Player.getLocal().maxQuality) {
                        AutoBot.log(msgTooRare + found.type.displayName);
                        return true;
                    }
                }
                // Buys one unit; returns not failed, and a later pass sees it in inventory and
                // equips it.
                ServerPacketSender.getInstance().sendByteShort(found.kind, found.upgradeLevel, 1);
                TimedWaitGate.awaitTwoSecondsFlagged();
                return false;
            }
            // Not in the shop list: the task is skipped through phase 0 rather than failed.
            AutoBot.log(msgNotOwned + currentEntry.displayName);
            phase = 0;
            needsReset = true;
            return false;
        }
        AutoBot.log(msgNotUsable + currentEntry.displayName);
        // Unusable tier: with colorIndex set the task is skipped, otherwise true fails it.
        if (SettingsForm2.colorIndex != 0) {
            phase = 0;
            needsReset = true;
            return false;
        }
        return true;
    }

    // ============================================================
    // Parser
    // ============================================================
    public static void parseStatusLine(String line) {
        // During a task, only a line starting with "-" or holding the separator key ends it; phase
        // -1 then waits for the next list.
        if (phase >= 0) {
            if (line.startsWith("-") || line.indexOf(separatorKeys[zoneIndex]) != -1) {
                currentEntry = null;
                targetReached = false;
                phase = -1;
                TimedWaitGate.releaseTenSecondWait();
            }
            return;
        }
        // While requesting the list, a line starting with the cart key moves phase to -1 without
        // parsing a task.
        if (phase == -2 && line.startsWith(cartItems[zoneIndex])) {
            currentEntry = null;
            phase = -1;
            TimedWaitGate.releaseTenSecondWait();
            return;
        }
        targetReached = false;
        if (AutoBot.currentScreen instanceof AutoPlayer2) {
            ((AutoPlayer2) AutoBot.currentScreen).waitingForServer = false;
        }
        String[] parts = AutoBot.splitString(line, "\n");
        // The first line picks the kind, and each option flag can disable one kind; unmatched or
        // disabled kinds become phase 0, which skips.
        if (parts[0].equals(keysDefault[zoneIndex])) phase = 1;
        else if (parts[0].equals(statusKeysG[zoneIndex]) && !SettingsForm2.option0Enabled) phase = 2;
        else if (parts[0].equals(statusKeysC[zoneIndex]) && !SettingsForm2.option1Enabled) phase = 3;
        else if (parts[0].startsWith(statusKeysB[zoneIndex]) && SettingsForm2.styleIndex != 0) phase = 4;
        else if (parts[0].equals(statusKeysD[zoneIndex]) && !SettingsForm2.option2Enabled) phase = 5;
        else phase = 0;

        if (phase != 0) {
            if (phase < 4) {
                boolean strict = SettingsForm2.firstRun;
                // Phases 1 to 3 need the name line and the position line. The name starts after 10
                // characters and the stats after 12.
                if (!parts[1].startsWith(prefixNameA) || !parts[2].startsWith(prefixPosA)) {
                    AutoBot.log(msgParseError);
                    failed = true;
                } else {
                    String itemName = cleanName(parts[1].substring(10));
                    String statsPart = parts[2].substring(12).trim();
                    // Stats read "current/target" with anything after a space ignored, e.g. "3/10
                    // left" gives 3 and 10.
                    int slash = statsPart.indexOf(47);
                    String lvl1 = statsPart.substring(0, slash);
                    String lvl2;
                    int sp = statsPart.indexOf(32, slash);
                    if (sp > 0) lvl2 = statsPart.substring(slash + 1, sp);
                    else lvl2 = statsPart.substring(slash + 1);
                    try {
                        currentCount = currentLevel = Integer.parseInt(lvl1);
                        targetCount = targetLevel = Integer.parseInt(lvl2);
                        // The unit is resolved for the local faction; an unknown name is treated
                        // as a parse error.
                        currentEntry = findCatalogEntry(itemName, (byte) Player.getLocal().faction);
                        if (currentEntry == null) {
                            throw new Exception(msgUnknownUnit + itemName);
                        }
                        // A flag line means the task is already complete; otherwise needsReset is
                        // cleared so the detour before travelling runs again.
                        if (hasFlagLine(parts)) {
                            targetReached = true;
                        } else {
                            needsReset = false;
                        }
                    } catch (Exception e) {
                        AutoBot.log(msgParseError);
                        failed = true;
                    }
                }
            } else if (phase == 4) {
                boolean strict2 = SettingsForm2.firstRun;
                // Phase 4 has two layouts. In one, name and stats share a line split by
                // separatorA, with stats 9 characters after it; the other uses separate name and
                // keyLevelB lines.
                if (parts[1].startsWith(prefixPlayerA)) {
                    String rest = parts[1].substring(20);
                    int sep = rest.indexOf(separatorA);
                    if (sep <= 0) {
                        AutoBot.log(msgParseError);
                        failed = true;
                        return;
                    }
                    String itemName = rest.substring(0, sep);
                    String statsPart = rest.substring(sep + 9);
                    int slash = statsPart.indexOf(47);
                    String lvl1 = statsPart.substring(0, slash);
                    String lvl2 = statsPart.substring(slash + 1).trim();
                    try {
                        currentCount = currentLevel = Integer.parseInt(lvl1);
                        targetCount = targetLevel = Integer.parseInt(lvl2);
                        currentEntry = findCatalogEntry(itemName, (byte) Player.getLocal().faction);
                        if (currentEntry == null) {
                            throw new Exception(msgUnknownUnit + itemName);
                        }
                        if (hasFlagLine(parts)) {
                            targetReached = true;
                        } else if (slotsForLevel(currentEntry.tier) < targetLevel) {
                            phase = 0;
                        }
                    } catch (Exception e) {
                        AutoBot.log(msgParseError);
                        failed = true;
                    }
                } else if (parts[1].startsWith(prefixNameA) && parts.length > 2 && parts[2].startsWith(keyLevelB)) {
                    String itemName = cleanName(parts[1].substring(10));
                    String statsPart = parts[2].substring(11).trim();
                    int slash = statsPart.indexOf(47);
                    String lvl1 = statsPart.substring(0, slash);
                    String lvl2;
                    int sp = statsPart.indexOf(32, slash);
                    if (sp > 0) lvl2 = statsPart.substring(slash + 1, sp);
                    else lvl2 = statsPart.substring(slash + 1);
                    try {
                        currentCount = currentLevel = Integer.parseInt(lvl1);
                        targetCount = targetLevel = Integer.parseInt(lvl2);
                        currentEntry = findCatalogEntry(itemName, (byte) Player.getLocal().faction);
                        if (currentEntry == null) {
                            throw new Exception(msgUnknownUnit + itemName);
                        }
                        if (hasFlagLine(parts)) {
                            targetReached = true;
                        } else if (slotsForLevel(currentEntry.tier) < targetLevel) {
                            phase = 0;
                        }
                    } catch (Exception e) {
                        AutoBot.log(msgParseError);
                        failed = true;
                    }
                } else {
                    AutoBot.log(msgParseError);
                    failed = true;
                }
            } else if (phase == 5) {
                boolean strict3 = SettingsForm2.firstRun;
                if (!parts[1].startsWith(prefixNameA) || !parts[2].startsWith(prefixPosB)) {
                    AutoBot.log(msgParseError);
                    failed = true;
                } else {
                    String itemName = cleanName(parts[1].substring(10));
                    String statsPart = parts[2].substring(14).trim();
                    int slash = statsPart.indexOf(47);
                    String lvl1 = statsPart.substring(0, slash);
                    String lvl2;
                    int sp = statsPart.indexOf(32, slash);
                    if (sp > 0) lvl2 = statsPart.substring(slash + 1, sp);
                    else lvl2 = statsPart.substring(slash + 1);
                    try {
                        currentCount = currentLevel = Integer.parseInt(lvl1);
                        targetCount = targetLevel = Integer.parseInt(lvl2);
                        currentEntry = findCatalogEntry(itemName, (byte) Player.getLocal().faction);
                        if (currentEntry == null) {
                            throw new Exception(msgUnknownUnit + itemName);
                        }
                        if (hasFlagLine(parts)) {
                            targetReached = true;
                        } else {
                            // An incomplete phase 5 task starts a new round on networkHandler
                            // before update takes over.
                            AutoBot.networkHandler.beginRound();
                        }
                    } catch (Exception e) {
                        AutoBot.log(msgParseError);
                        failed = true;
                    }
                }
            }
            // Tasks for units above the player's level are skipped whatever was parsed.
            if (currentEntry != null && currentEntry.tier > Player.getLocal().level) {
                phase = 0;
            }
        }
        // Always releases the ten-second wait so the matching update step returns at once.
        TimedWaitGate.releaseTenSecondWait();
    }

    public static boolean parseStatusMessage(String text) {
        if (text == null) return false;
        // A message counts as holding a marker pair only when both its start and end strings
        // appear; pair A is checked first.
        boolean hasA = text.indexOf(markerStartA) >= 0 && text.indexOf(markerEndA) >= 0;
        boolean hasB = text.indexOf(markerStartB) >= 0 && text.indexOf(markerEndB) >= 0;
        if (!hasA) {
            if (hasB) {
                // Pair B alone marks the route known and sets dayCounter to the limit, so no
                // special item is used.
                routeKnown = true;
                dayCounter = SettingsForm2.levelValue;
                return true;
            }
            if (text.equals(msgDone)) {
                // Completion sets the counts to their targets. Phases 4 and 5 count as reached;
                // phases up to 4 clear needsReset.
                currentLevel = targetLevel;
                currentCount = targetCount;
                if (phase >= 4) targetReached = true;
                if (phase <= 4) needsReset = false;
                return true;
            }
            // Progress text is read from a fixed offset past the keyword up to the first '/'. The
            // offset depends on zoneIndex and phase, and unreadable numbers are ignored.
            if (text.indexOf(statusKeysE[zoneIndex]) != -1) {
                if (phase < 4) {
                    int i = text.indexOf(statusKeysF[zoneIndex]);
                    int j = text.indexOf(47);
                    String sub;
                    if (zoneIndex != 0) sub = text.substring(i + 7, j);
                    else sub = text.substring(i + 10, j);
                    try { currentLevel = Integer.parseInt(sub); currentCount = currentLevel; }
                    catch (NumberFormatException ex) { }
                } else if (phase == 5) {
                    int i = text.indexOf(statusKeysA[zoneIndex]);
                    int j = text.indexOf(47);
                    String sub;
                    if (zoneIndex != 0) sub = text.substring(i + 6, j);
                    else sub = text.substring(i + 14, j);
                    try { currentLevel = Integer.parseInt(sub); currentCount = currentLevel; }
                    catch (NumberFormatException ex) { }
                }
                return true;
            }
            // Phase 4 progress also sets targetReached as soon as the parsed count reaches
            // targetLevel.
            if (text.indexOf(statusKeysB[zoneIndex]) != -1 && phase == 4) {
                int i = text.indexOf(statusLabels[zoneIndex]);
                int j = text.indexOf(47);
                String sub;
                if (zoneIndex != 0) sub = text.substring(i + 9, j);
                else sub = text.substring(i + 8, j);
                try {
                    int parsed = Integer.parseInt(sub);
                    currentCount = currentLevel = parsed;
                    if (parsed >= targetLevel) targetReached = true;
                } catch (NumberFormatException ex) { }
            }
            // Unrecognised text is still reported as handled; false is returned only for null.
            return true;
        }
        // Pair A marks the route known and logs whether daily special uses remain.
        routeKnown = true;
        if (SettingsForm2.levelValue > 0 && dayCounter < SettingsForm2.levelValue) {
            AutoBot.log(msgLimitNotReached);
        } else {
            AutoBot.log(msgLimitReached);
        }
        return true;
    }

    // ============================================================
    // Helpers
    // ============================================================
    private static String decodeUtf8Checked(byte[] in) {
        // The last two bytes are a big-endian checksum over the decoded bytes, built as sum × 31 +
        // byte mod 65536. Payload 1, 2 gives 1, then 33, i.e. trailer 0x00 0x21.
        if (in.length < 2) return "";
        int n = in.length - 2;
        byte[] key = new byte[]{};
        if (key.length == 0) return "";
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            int x = (in[i] & 0xFF) ^ ((i * 13) & 0xFF) ^ (key[(i * 7 + 3) & 0xF] & 0xFF);
            out[i] = (byte) ((x - (key[i & 0xF] & 0xFF)) & 0xFF);
        }
        int sum = 0;
        for (int i = 0; i < n; i++) sum = (sum * 31 + (out[i] & 0xFF)) & 0xFFFF;
        // A checksum mismatch or a UTF-8 failure returns an empty string instead of throwing.
        if (sum != (((in[n] & 0xFF) << 8) | (in[n + 1] & 0xFF))) return "";
        try { return new String(out, 0, n, "UTF-8"); } catch (Exception e) { return ""; }
    }

    private static Unit findCartItem(int itemId) {
        // The bag is requested once when not loaded; if it is still missing after the wait, null
        // is returned.
        if (Player.getLocal().bag == null) {
            ServerPacketSender.getInstance().sendByteN(4);
            TimedWaitGate.awaitSevenSeconds();
        }
        Unit[] items = Player.getLocal().bag;
        if (items == null) return null;
        for (int i = 0; i < items.length; i++) {
            Unit it = items[i];
            // Returns the first bag unit of the type, whatever its grade.
            if (it != null && it.type.typeId == itemId) return it;
        }
        return null;
    }

    private static UnitType findCatalogEntry(String name, byte faction) {
        // Pass one matches the exact name or the name followed by " (". Subtype 2 fits every
        // faction, other subtypes only their own.
        String key = name + " (";
        Enumeration en = UnitTypes.registry.map.elements();
        while (en.hasMoreElements()) {
            UnitType e = (UnitType) en.nextElement();
            if (e.displayName == null) continue;
            if ((e.displayName.startsWith(key) || e.displayName.equals(name)) &&
                (e.subtype == 2 || e.subtype == faction)) {
                return e;
            }
        }
        // Pass two drops the last character, e.g. a trailing plural letter, and repeats the same
        // match.
        if (name.length() > 1) {
            String shortName = name.substring(0, name.length() - 1);
            String shortKey = shortName + " (";
            en = UnitTypes.registry.map.elements();
            while (en.hasMoreElements()) {
                UnitType e = (UnitType) en.nextElement();
                if (e.displayName == null) continue;
                if ((e.displayName.startsWith(shortKey) || e.displayName.equals(shortName)) &&
                    (e.subtype == 2 || e.subtype == faction)) {
                    return e;
                }
            }
        }
        // Last pass accepts any display name starting with the name. With several matches, the
        // order of elements() decides which one wins.
        en = UnitTypes.registry.map.elements();
        while (en.hasMoreElements()) {
            UnitType e = (UnitType) en.nextElement();
            if (e.displayName == null) continue;
            if (e.displayName.startsWith(name) && (e.subtype == 2 || e.subtype == faction)) {
                return e;
            }
        }
        return null;
    }

    private static boolean hasFlagLine(String[] parts) {
        // Starts at the third line, skipping the kind and name lines, and compares trimmed text.
        for (int i = 2; i < parts.length; i++) {
            if (parts[i] != null && parts[i].trim().equals(flagLine)) return true;
        }
        return false;
    }

    private static String cleanName(String s) {
        if (s == null) return s;
        s = s.trim();
        // Drops cleanPrefix by a fixed 9 characters and one trailing period, e.g. "  Name. "
        // becomes "Name".
        if (s.startsWith(cleanPrefix)) s = s.substring(9);
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s.trim();
    }

    private int findSlotForItem(short itemId) {
        for (int i = 0; i < Player.getLocal().inventory.length; i++) {
            // Returns the first inventory index of the type whose grade is within targetLevel or
            // within SettingsForm2.slotCount, else -1.
            if (Player.getLocal().inventory[i] != null &&
                Player.getLocal().inventory[i].type.typeId == itemId &&
                (Player.getLocal().inventory[i].grade <= targetLevel ||
                 Player.getLocal().inventory[i].grade <= SettingsForm2.slotCount)) {
                return i;
            }
        }
        return -1;
    }

    private static int totalGold() {
        Unit[] items = Player.getLocal().inventory;
        int sum = 0;
        for (int i = 0; i < items.length; i++) {
            Unit it = items[i];
            // Only category 0x1A items of type 0 to 4 count, each worth its itemValues entry.
            if (it != null && it.type.category == 0x1A && it.type.typeId <= 4) {
                sum += AbilityTable.itemValues[it.type.typeId];
            }
        }
        return sum;
    }

    private static boolean isEvenCategory(Unit u) {
        // Selects the cost table pair in phase 4: even categories use A/B, odd categories 3 to 9
        // use C/D, category 1 uses E/F.
        return u.type.category == 0 || u.type.category == 2 || u.type.category == 4 || u.type.category == 6 || u.type.category == 8;
    }

    private static boolean isTypeSpecial(Unit u) {
        return u.type.category == 3 || u.type.category == 5 || u.type.category == 7 || u.type.category == 9;
    }

    private static boolean isTypeOne(Unit u) {
        return u.type.category == 1;
    }

    private static int slotsForLevel(byte lvl) {
        // Example: tier 45 gives 12 slots, tier 55 gives 14, while tier 0, negative tiers and
        // tiers of 60 and above give 16.
        if (lvl > 0 && lvl < 20) return 4;
        if (lvl >= 20 && lvl < 40) return 8;
        if (lvl >= 40 && lvl < 50) return 0xC;
        if (lvl >= 50 && lvl < 60) return 0xE;
        return 0x10;
    }

    private static boolean waitForMove() {
        // Waits up to 5 seconds for releaseTradeWait, measuring success by elapsed time like
        // waitNetReply.
        loadWaitFlag = true;
        long start = System.currentTimeMillis();
        synchronized (lockObject) {
            try { lockObject.wait(5000L); } catch (InterruptedException e) { }
        }
        return (System.currentTimeMillis() - start) < 5000L;
    }

    private static boolean waitForAction() {
        // Paired with releaseActionWait through actionWaitFlag.
        actionWaitFlag = true;
        long start = System.currentTimeMillis();
        synchronized (lockObject) {
            try { lockObject.wait(5000L); } catch (InterruptedException e) { }
        }
        return (System.currentTimeMillis() - start) < 5000L;
    }

    public static boolean waitForStock() {
        // Paired with releaseStockWait through moveWaitFlag.
        moveWaitFlag = true;
        long start = System.currentTimeMillis();
        synchronized (lockObject) {
            try { lockObject.wait(5000L); } catch (InterruptedException e) { }
        }
        return (System.currentTimeMillis() - start) < 5000L;
    }

    private static Calendar getCalendarForZone(int zone) {
        Calendar c = Calendar.getInstance();
        // Zone 0 applies the configured time zone; zone 1 keeps the default one.
        if (zone == 0) c.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return c;
    }

    // ============================================================
    // Static initializer: populate all string constants
    // ============================================================
    static {
        // The strings are built first, because the splits below read the raw values.
        initStrings();
        String[] newPair;
        newPair = new String[]{"", ""};
        String seq;
        seq = ";";
        emptyPair = newPair;
        // Each split gives the per-zone variants that zoneIndex selects at runtime.
        separatorKeys = AutoBot.splitString(rawSeparatorKeys, seq);
        cartItems = AutoBot.splitString(rawCartItems, seq);
        keysDefault = AutoBot.splitString(rawKeysDefault, seq);
        statusKeysG = AutoBot.splitString(rawStatusKeysG, seq);
        statusKeysC = AutoBot.splitString(rawStatusKeysC, seq);
        statusKeysD = AutoBot.splitString(rawStatusKeysD, seq);
        statusKeysE = AutoBot.splitString(rawStatusKeysE, seq);
        statusKeysF = AutoBot.splitString(rawStatusKeysF, seq);
        statusKeysA = AutoBot.splitString(rawStatusKeysA, seq);
        statusKeysB = AutoBot.splitString(rawStatusKeysB, seq);
        statusLabels = AutoBot.splitString(rawStatusLabels, seq);
    }

    private static void initStrings() {
        // Every constant is built once here during class initialisation, and nothing writes them
        // afterwards.
        timeZoneId = decodeUtf8Checked(new byte[]{});
        slotPrefix = decodeUtf8Checked(new byte[]{});
        slotSuffix = decodeUtf8Checked(new byte[]{});
        slotLabelMid = decodeUtf8Checked(new byte[]{});
        stopPrefix = decodeUtf8Checked(new byte[]{});
        stopSuffix = decodeUtf8Checked(new byte[]{});
        prefixNameA = decodeUtf8Checked(new byte[]{});
        prefixPosA = decodeUtf8Checked(new byte[]{});
        msgUnknownUnit = decodeUtf8Checked(new byte[]{});
        msgParseError = decodeUtf8Checked(new byte[]{});
        prefixPlayerA = decodeUtf8Checked(new byte[]{});
        separatorA = decodeUtf8Checked(new byte[]{});
        keyLevelB = decodeUtf8Checked(new byte[]{});
        prefixPosB = decodeUtf8Checked(new byte[]{});
        markerStartA = decodeUtf8Checked(new byte[]{});
        markerEndA = decodeUtf8Checked(new byte[]{});
        markerStartB = decodeUtf8Checked(new byte[]{});
        markerEndB = decodeUtf8Checked(new byte[]{});
        msgDone = decodeUtf8Checked(new byte[]{
            (byte)0x2C,(byte)0xA5,(byte)0xCD,(byte)0xA3,(byte)0xB3,(byte)0x9D,
            (byte)0x25,(byte)0x00,(byte)0x4A,(byte)0x2F,(byte)0xE1,(byte)0xE6,
            (byte)0x1C,(byte)0x32,(byte)0x70,(byte)0xCC,(byte)0x65,(byte)0x39,
            (byte)0x79,(byte)0x2E,(byte)0xD1,(byte)0x67,(byte)0xC6,(byte)0x83,
            (byte)0x24,(byte)0x83,(byte)0xC3,(byte)0x36,(byte)0x8F,(byte)0xB7,
            (byte)0x53,(byte)0xD5,(byte)0x6B,(byte)0x93,(byte)0x74,(byte)0x54,
            (byte)0x51,(byte)0x3D,(byte)0x56,(byte)0xA5,(byte)0xD4,(byte)0x11,
            (byte)0x4C,(byte)0x1E,(byte)0xD8,(byte)0xB5,(byte)0x1B,(byte)0x82,
            (byte)0xA7,(byte)0x02,(byte)0x0A,(byte)0x41,(byte)0xB6,(byte)0x0B,
            (byte)0xA4,(byte)0xD8,(byte)0x0F,(byte)0xE7,(byte)0x9C,(byte)0x0D,
            (byte)0xF7,(byte)0xEB,(byte)0xE7,(byte)0x75,(byte)0x9A,(byte)0x73,
            (byte)0x95,(byte)0xE6,(byte)0x00,(byte)0x83
        });
        msgNoSpecialItem = decodeUtf8Checked(new byte[]{});
        msgLimitNotReached = decodeUtf8Checked(new byte[]{});
        msgLimitReached = decodeUtf8Checked(new byte[]{});
        msgNotUsable = decodeUtf8Checked(new byte[]{});
        msgNotInStock = decodeUtf8Checked(new byte[]{});
        msgTooRare = decodeUtf8Checked(new byte[]{});
        msgNotOwned = decodeUtf8Checked(new byte[]{});
        msgNoTargetCell = decodeUtf8Checked(new byte[]{});
        msgNoFunds = decodeUtf8Checked(new byte[]{});
        msgNoTextSet = decodeUtf8Checked(new byte[]{});
        msgRoundA = decodeUtf8Checked(new byte[]{});
        msgRoundB = decodeUtf8Checked(new byte[]{});
        msgRoundC = decodeUtf8Checked(new byte[]{});
        msgRoundD = decodeUtf8Checked(new byte[]{
            (byte)0x2C,(byte)0xA5,(byte)0xCD,(byte)0xA3,(byte)0xB3,(byte)0x9D,
            (byte)0x25,(byte)0x00,(byte)0x4A,(byte)0x2F,(byte)0xE1,(byte)0xE6,
            (byte)0x1C,(byte)0x12,(byte)0x8E,(byte)0xA9,(byte)0xEA,(byte)0xA2,
            (byte)0x88,(byte)0xE7
        });
        msgNoStatus = decodeUtf8Checked(new byte[]{});
        msgBlocked = decodeUtf8Checked(new byte[]{});
        cleanPrefix = decodeUtf8Checked(new byte[]{});
        flagLine = decodeUtf8Checked(new byte[]{});
        statsPrefix = decodeUtf8Checked(new byte[]{});
        modeLabel1 = decodeUtf8Checked(new byte[]{});
        modeLabel2 = decodeUtf8Checked(new byte[]{});
        modeLabel3 = decodeUtf8Checked(new byte[]{});
        modeLabel4 = decodeUtf8Checked(new byte[]{
            (byte)0x74,(byte)0x67,(byte)0x6E,(byte)0xDD,(byte)0x04,(byte)0x03,
            (byte)0x23,(byte)0x0F,(byte)0xE9,(byte)0x68,(byte)0x54,(byte)0x54,
            (byte)0x99,(byte)0x34,(byte)0xA2,(byte)0x85,(byte)0x9D,(byte)0x00
        });
        modeLabel5 = decodeUtf8Checked(new byte[]{});
        rawSeparatorKeys = decodeUtf8Checked(new byte[]{});
        rawCartItems = decodeUtf8Checked(new byte[]{
            (byte)0x01,(byte)0x72,(byte)0x4D,(byte)0x40,(byte)0x74,(byte)0x9D,
            (byte)0x25,(byte)0x00,(byte)0x28,(byte)0xC0,(byte)0xF6,(byte)0xBE,
            (byte)0xD2,(byte)0x3C,(byte)0xFB,(byte)0x23,(byte)0x51,(byte)0x74,
            (byte)0x9E,(byte)0x27,(byte)0x99,(byte)0xB0,(byte)0x0F,(byte)0x75,
            (byte)0x92,(byte)0x9F,(byte)0xF0,(byte)0x6E,(byte)0x0F,(byte)0xF5,
            (byte)0x46,(byte)0xD5,(byte)0x78,(byte)0x13,(byte)0x05,(byte)0x06,
            (byte)0xB8,(byte)0x00
        });
        rawKeysDefault = decodeUtf8Checked(new byte[]{
            (byte)0x38,(byte)0xBB,(byte)0xCD,(byte)0xB9,(byte)0xBA,(byte)0x9D,
            (byte)0x15,(byte)0x01,(byte)0x28,(byte)0xC0,(byte)0x8A,(byte)0x12,
            (byte)0x1C,(byte)0x35,(byte)0x6F,(byte)0x2A,(byte)0x25,(byte)0x6B,
            (byte)0xA5,(byte)0xF3,(byte)0xB5,(byte)0x16,(byte)0x4B,(byte)0x7D,
            (byte)0xF8,(byte)0x4B,(byte)0xC3,(byte)0x39,(byte)0x23,(byte)0xE2,
            (byte)0x5D,(byte)0xA9,(byte)0x69,(byte)0x00,(byte)0x55,(byte)0x6C
        });
        rawStatusKeysG = decodeUtf8Checked(new byte[]{});
        rawStatusKeysC = decodeUtf8Checked(new byte[]{});
        rawStatusKeysD = decodeUtf8Checked(new byte[]{});
        rawStatusKeysE = decodeUtf8Checked(new byte[]{});
        rawStatusKeysF = decodeUtf8Checked(new byte[]{});
        rawStatusKeysA = decodeUtf8Checked(new byte[]{});
        rawStatusKeysB = decodeUtf8Checked(new byte[]{});
        rawStatusLabels = decodeUtf8Checked(new byte[]{});
    }
}
