/*
 * Drives a repeating task loop for the player, with a static state machine in the middle.
 * handleServerMessage parses each task reply into a state, a selected card definition and a
 * current/required progress pair. parseStatusLine updates that progress and the reward flags from
 * later status lines. runTick is called repeatedly and acts on that shared state: it equips or
 * buys the needed item, travels to the configured screen, fights until progress reaches the
 * requirement, reports, and counts rounds. Waiting threads block on one shared lock object with a
 * 5-second timeout, and the release methods wake them. Before handing over or stopping,
 * isOwnTurnEnabled puts the equipment slots back to the snapshot taken by cacheSlots.
 */
package game3;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.TimeZone;

public final class AutoBattle extends BotController {

    /**
     * State before any task reply has been parsed; runTick asks for a task while in it.
     */
    private static final int STATE_START = -2;
    /**
     * State after a task ends or when nothing was offered; runTick then sends the closing
     * navigation.
     */
    private static final int STATE_FINISH = -1;
    /**
     * A task was offered but is not handled under the current settings, so runTick skips it and
     * counts a round.
     */
    private static final int STATE_IDLE = 0;
    /**
     * States 1 to 5 are the handled task kinds; toString shows progress only in this range, and
     * several checks rely on the numeric order (below 4 versus 4 and 5).
     */
    private static final int STATE_ITEM_SHOP = 1;
    private static final int STATE_SKILL_SHOP = 2;
    private static final int STATE_MINOR_SHOP = 3;
    private static final int STATE_LEVEL_SHOP = 4;
    private static final int STATE_ADVANCE_SHOP = 5;

    /**
     * Day of month when the slot snapshot was taken; refreshSlotCache retakes the snapshot when
     * the current day differs.
     */
    private int cachedDay = -1;
    /**
     * Per-slot flag (16 entries) saying the snapshot held an item there; false means the slot
     * should be empty when restored.
     */
    private boolean[] slotActive;
    private boolean cacheValid = false;
    /**
     * True only while isOwnTurnEnabled restores slots; the try/finally there guarantees it drops
     * back to false, and isScanning exposes it.
     */
    private boolean scanning = false;
    /**
     * Spot found through Player.findSpot(0); its value becomes SettingsForm3.offsetX when no
     * destination screen is configured.
     */
    private ObjectDef portalTarget;
    /**
     * Stops tryAdvanceStep from calling waitForRespawn more than once per task reply;
     * handleServerMessage clears it.
     */
    private boolean advanceLocked = false;
    /**
     * One-shot request set by requestRefresh; consumeRetry uses it up, and runTick drops it on
     * shop or loading screens.
     */
    private boolean refreshRequested = false;
    /**
     * The slot snapshot is kept in parallel 16-entry arrays, so each index describes the same
     * equipment slot across all of them.
     */
    private Card[] slotItems;
    private short[] slotItemIds;
    private byte[] slotPositions;
    private boolean[] slotSpecialFlags;
    private boolean[] slotMarkFlags;
    private int[] slotLevels;
    /**
     * Set on a parse or action failure; runTick then takes the cleanup branch and ends through
     * advanceState.
     */
    private static boolean failed;
    /**
     * Set by parseStatusLine when the finishing lines arrive; runTick then either repeats with
     * item 705 or ends.
     */
    private static boolean rewardPending;
    /**
     * levelCurrent and levelMax are shown by toString; they are always assigned together with
     * currentLevelMatch and requiredLevel.
     */
    private static int levelCurrent;
    private static int levelMax;
    /**
     * Index 0 or 1 into every token array; it also chooses whether getCalendarForZone applies
     * timeZoneId.
     */
    private static byte variant;

    /**
     * Single monitor shared by every await and release pair, so any release wakes all threads
     * waiting on it.
     */
    private static final Object lock;
    /**
     * Each waiting flag is raised by its await method and lowered by its release method, so a
     * release only notifies when a matching wait was started.
     */
    private static boolean waitingLFlag;
    private static boolean waitingMFlag;
    private static boolean waitingNFlag;
    private static boolean waitingOFlag;
    private static boolean waitingPFlag;

    /**
     * Day of month the daily counters belong to; -1 means they have not been initialised yet.
     */
    private static int lastDay;
    /**
     * Set after logMessage so it is sent once per visit; runTick clears it when the current screen
     * is no longer offsetX.
     */
    private static boolean trading;
    /**
     * Time of the last selectNextTarget call; it limits row hopping to once every 30 seconds.
     */
    private static long lastRetryMillis;
    public static CardDef selectedEntry;
    public static int state;

    /**
     * pendingItem is the task item taken out of stock, reservedItem is the task item found in the
     * bag, and activeItem is whatever the slot held before; the cleanup branch of runTick uses
     * them to put things back.
     */
    private static Card pendingItem;
    private static Card reservedItem;
    private static Card activeItem;
    /**
     * Marks progress as complete, so runTick reports the task instead of fighting.
     */
    private static boolean pendingAction;
    /**
     * Target and current progress compared by runTick; the task is done once currentLevelMatch
     * reaches requiredLevel.
     */
    private static int requiredLevel;
    private static int currentLevelMatch;
    /**
     * Once set, the optional visit to the limit screen is not repeated; several item-handling
     * paths also set it.
     */
    private static boolean skipTurn;

    /**
     * Daily counters: wins counts reported tasks, roundCount counts all rounds, and goldMark
     * counts repeats made with item 705 against SettingsForm3.repeatCount.
     */
    private static int wins;
    private static int roundCount;
    private static byte goldMark;

    /**
     * Notifies only when an N wait was started; because the lock is shared, this also wakes any
     * other await in progress.
     */
    public static void releaseNWaiters() {
        if (waitingNFlag) { synchronized (lock) { lock.notifyAll(); } waitingNFlag = false; }
    }
    /**
     * Returns true if woken before 5000 ms and false on timeout; for example, a wake at 1200 ms
     * returns true. Any release on the shared lock counts, not only releaseNWaiters.
     */
    public static boolean awaitNSignal() {
        waitingNFlag = true;
        long t = System.currentTimeMillis();
        synchronized (lock) { try { lock.wait(5000); } catch (InterruptedException e) {} }
        return System.currentTimeMillis() - t < 5000;
    }

    @Override
    public final String toString() {
        // Builds "prefix wins/rounds", for example 3/5, then for states 1 to 5 adds a per-state
        // suffix and levelCurrent/levelMax such as 2/10.
        String s = statsPrefix + wins + "/" + roundCount;
        if (state > 0 && state <= 5) {
            switch (state) {
                case STATE_ITEM_SHOP: s = s + suffixMsgA; break;
                case STATE_SKILL_SHOP: s = s + suffixMsgB; break;
                case STATE_MINOR_SHOP: s = s + suffixMsgC; break;
                case STATE_LEVEL_SHOP: s = s + suffixMsgD; break;
                case STATE_ADVANCE_SHOP: s = s + suffixMsgE; break;
            }
            s = s + levelCurrent + "/" + levelMax;
        }
        return s;
    }

    private boolean tryAdvanceStep() {
        // Acts only when a completed task is waiting and this reply has not already triggered a
        // respawn.
        if (!pendingAction || advanceLocked) return false;
        // On shop or loading screens the caller travels instead, so false is returned there.
        if (GameConstants.isShopScreen(GameConstants.currentScreen)
            || GameConstants.isLoadingScreen(GameConstants.currentScreen)) return false;
        // The lock is set before waitForRespawn, so a repeated tick cannot enter again until the
        // next server reply clears it.
        advanceLocked = true;
        BotController.waitForRespawn();
        return true;
    }

    public static void releasePWaiters() {
        if (waitingPFlag) { synchronized (lock) { lock.notifyAll(); } waitingPFlag = false; }
    }

    public static void releaseLWaiters() {
        if (waitingLFlag) { synchronized (lock) { lock.notifyAll(); } waitingLFlag = false; }
    }

    public static boolean isScanning() {
        // Reads whichever bot is current; any other controller type counts as not scanning.
        BotController screen = AutoBot.currentScreen;
        if (screen instanceof AutoBattle) {
            return ((AutoBattle) screen).scanning;
        }
        return false;
    }

    public final void requestRefresh() {
        refreshRequested = true;
    }

    @Override
    public final void resetState() {
        // Order: base state first, then per-round statics, then the snapshot is dropped so the
        // next runTick takes a fresh one.
        super.resetState();
        resetState2();
        clearSlotCache();
    }

    /**
     * Resets all per-round statics back to STATE_START and wakes threads blocked in the N, O, M
     * and P waits; L waits are left to their own 2-second timeout.
     */
    private void resetState2() {
        state = STATE_START;
        activeItem = null;
        pendingItem = null;
        reservedItem = null;
        pendingAction = false;
        failed = false;
        rewardPending = false;
        skipTurn = false;
        refreshRequested = false;
        advanceLocked = false;
        trading = false;
        lastRetryMillis = 0;
        releaseNWaiters();
        releaseOWaiters();
        releaseMWaiters();
        releasePWaiters();
        // A configured destination screen only needs its reachability checked; otherwise a spot is
        // looked up now and used later in runTick.
        if (SettingsForm3.offsetX > 0) {
            paused = GameConstants.isReachable(SettingsForm3.offsetX);
        } else {
            portalTarget = Player.findSpot(0);
        }
        // variant switches to 1 when pendingUrl equals one of the emptyPair entries; it chooses
        // which token of every pair is used.
        variant = 0;
        if (GameMidlet.pendingUrl != null) {
            if (GameMidlet.pendingUrl.equals(emptyPair[0]) || GameMidlet.pendingUrl.equals(emptyPair[1])) {
                variant = 1;
            }
        }
        // Calendar field 5 is DAY_OF_MONTH; on the very first call the counters are zeroed and the
        // day is recorded.
        if (lastDay == -1) {
            roundCount = 0;
            wins = 0;
            goldMark = 0;
            lastDay = getCalendarForZone(variant).get(5);
            return;
        }
        // Counters reset once per day; for example, with lastDay 14 and today 15, wins, rounds and
        // goldMark go back to 0.
        int day = getCalendarForZone(variant).get(5);
        if (day != lastDay) {
            roundCount = 0;
            wins = 0;
            goldMark = 0;
            lastDay = day;
        }
    }

    public static void handleServerMessage(String msg) {
        // After a task has been chosen, a reply starting with "-" or containing the N token ends
        // it: state becomes FINISH and the waiting tick is released.
        if (state >= 0) {
            if (msg.startsWith("-") || msg.indexOf(tokensN[variant]) != -1) {
                selectedEntry = null;
                pendingAction = false;
                state = -1;
                TimedWaitGate.releaseLongWait();
                return;
            }
            return;
        }
        // While still at START, an M-token reply means no task is available, so the loop moves
        // straight to FINISH.
        if (state == -2 && msg.startsWith(tokensM[variant])) {
            selectedEntry = null;
            state = -1;
            TimedWaitGate.releaseLongWait();
            return;
        }
        // Any other reply describes a task; this clears the previous completion flag and lets
        // tryAdvanceStep act again.
        pendingAction = false;
        if (AutoBot.currentScreen instanceof AutoBattle) {
            ((AutoBattle) AutoBot.currentScreen).advanceLocked = false;
        }
        // parts[0] picks the task kind, and each kind except the first needs its settings gate;
        // the first match in this order wins, and anything else becomes IDLE.
        String[] parts = AutoBot.split(msg, "\n");
        if (parts[0].equals(tokensX[variant])) state = STATE_ITEM_SHOP;
        else if (parts[0].equals(tokensW[variant]) && !SettingsForm3.soundOn) state = STATE_SKILL_SHOP;
        else if (parts[0].equals(tokensU[variant]) && !SettingsForm3.musicOn) state = STATE_MINOR_SHOP;
        else if (parts[0].startsWith(tokensV[variant]) && SettingsForm3.levelChoice != 0) state = STATE_LEVEL_SHOP;
        else if (parts[0].equals(tokensA[variant]) && !SettingsForm3.vibrationOn) state = STATE_ADVANCE_SHOP;
        else state = STATE_IDLE;
        if (state != STATE_IDLE) {
            // States 1 to 3 share one layout: parts[1] holds the name after a 10-character prefix,
            // and parts[2] holds "cur/max" after 12 characters, possibly followed by text after a
            // space.
            if (state < STATE_LEVEL_SHOP) {
                boolean enabled = SettingsForm3.enabled;
                if (parts[1].startsWith(prefixSlotA) && parts[2].startsWith(prefixSlotB)) {
                    String name = parseStatusName(parts[1].substring(10));
                    String levels = parts[2].substring(12).trim();
                    int slash = levels.indexOf('/');
                    String cur = levels.substring(0, slash);
                    int space = levels.indexOf(' ', slash);
                    // For example, levels "3/10 left" gives slash 1 and space 4, so cur is "3" and
                    // max is "10"; without a space the rest of the string is max.
                    String max = space > 0 ? levels.substring(slash + 1, space) : levels.substring(slash + 1);
                    try {
                        currentLevelMatch = levelCurrent = Integer.parseInt(cur);
                        requiredLevel = levelMax = Integer.parseInt(max);
                        // The name is matched against definitions for the player's team; a missed
                        // lookup is reported through the same parse-error path.
                        selectedEntry = findEntryByName(name, (byte) Player.current().team);
                        if (selectedEntry == null) throw new Exception(msgLookupFailed + name);
                        // A marker line from the third line on means the task is already complete.
                        if (containsMarker(parts)) pendingAction = true;
                        else skipTurn = false;
                    } catch (Exception e) { AutoBot.showMessage(msgParseError); failed = true; }
                } else { AutoBot.showMessage(msgParseError); failed = true; }
            } else if (state == STATE_LEVEL_SHOP) {
                boolean enabled = SettingsForm3.enabled;
                // The first level-shop layout puts the name after a 20-character prefix, ends it
                // at separatorB, and has "cur/max" 9 characters past the separator.
                if (parts[1].startsWith(prefixSlotD)) {
                    String rest = parts[1].substring(20);
                    int rp = rest.indexOf(separatorB);
                    if (rp <= 0) { AutoBot.showMessage(msgParseError); failed = true; return; }
                    String name = rest.substring(0, rp);
                    String levels = rest.substring(rp + 9);
                    int slash = levels.indexOf('/');
                    String cur = levels.substring(0, slash);
                    String max = levels.substring(slash + 1).trim();
                    try {
                        currentLevelMatch = levelCurrent = Integer.parseInt(cur);
                        requiredLevel = levelMax = Integer.parseInt(max);
                        selectedEntry = findEntryByName(name, (byte) Player.current().team);
                        if (selectedEntry == null) throw new Exception(msgLookupFailed + name);
                        if (containsMarker(parts)) pendingAction = true;
                        else if (slotSizeOf(selectedEntry.tier) < requiredLevel) state = STATE_IDLE;
                    } catch (Exception e) { AutoBot.showMessage(msgParseError); failed = true; }
                } else if (parts[1].startsWith(prefixSlotA) && parts.length > 2 && parts[2].startsWith(prefixLevelAlt)) {
                    String name = parseStatusName(parts[1].substring(10));
                    String levels = parts[2].substring(11).trim();
                    int slash = levels.indexOf('/');
                    String cur = levels.substring(0, slash);
                    int space = levels.indexOf(' ', slash);
                    String max = space > 0 ? levels.substring(slash + 1, space) : levels.substring(slash + 1);
                    try {
                        currentLevelMatch = levelCurrent = Integer.parseInt(cur);
                        requiredLevel = levelMax = Integer.parseInt(max);
                        selectedEntry = findEntryByName(name, (byte) Player.current().team);
                        if (selectedEntry == null) throw new Exception(msgLookupFailed + name);
                        if (containsMarker(parts)) pendingAction = true;
                        else if (slotSizeOf(selectedEntry.tier) < requiredLevel) state = STATE_IDLE;
                    } catch (Exception e) { AutoBot.showMessage(msgParseError); failed = true; }
                } else { AutoBot.showMessage(msgParseError); failed = true; }
            } else if (state == STATE_ADVANCE_SHOP) {
                boolean enabled = SettingsForm3.enabled;
                // The advance-shop layout has a 14-character level prefix.
                if (parts[1].startsWith(prefixSlotA) && parts[2].startsWith(prefixSlotC)) {
                    String name = parseStatusName(parts[1].substring(10));
                    String levels = parts[2].substring(14).trim();
                    int slash = levels.indexOf('/');
                    String cur = levels.substring(0, slash);
                    int space = levels.indexOf(' ', slash);
                    String max = space > 0 ? levels.substring(slash + 1, space) : levels.substring(slash + 1);
                    try {
                        currentLevelMatch = levelCurrent = Integer.parseInt(cur);
                        requiredLevel = levelMax = Integer.parseInt(max);
                        selectedEntry = findEntryByName(name, (byte) Player.current().team);
                        if (selectedEntry == null) throw new Exception(msgLookupFailed + name);
                        if (containsMarker(parts)) pendingAction = true;
                        else AutoBot.loginScreen.resetState();
                    } catch (Exception e) { AutoBot.showMessage(msgParseError); failed = true; }
                } else { AutoBot.showMessage(msgParseError); failed = true; }
            }
            // Entries above the player's maxTier are never attempted.
            if (selectedEntry != null && selectedEntry.tier > Player.current().maxTier) state = STATE_IDLE;
        }
        // Wakes the runTick thread blocked in waitLongTimeout after it sent the task request.
        TimedWaitGate.releaseLongWait();
    }

    /**
     * Handles a single status line and returns true for any non-null line. The checks run in
     * order: finish pair A, finish pair C, full completion, and then progress numbers for the
     * current state.
     */
    public static boolean parseStatusLine(String line) {
        if (line == null) return false;
        boolean p1a = line.indexOf(markerPairA) >= 0 && line.indexOf(markerPairB) >= 0;
        boolean p1b = line.indexOf(markerPairC) >= 0 && line.indexOf(markerFinishB) >= 0;
        String s = line;
        if (!p1a) {
            if (p1b) {
                rewardPending = true;
                // Setting goldMark to repeatCount makes runTick's repeat test (goldMark <
                // repeatCount) fail, so this finish never triggers a repeat.
                goldMark = SettingsForm3.repeatCount;
                return true;
            }
            if (s.equals(resultMarker)) {
                // Completion copies the requirement into the progress, so runTick's
                // currentLevelMatch < requiredLevel test ends the fight loop.
                currentLevelMatch = requiredLevel;
                levelCurrent = levelMax;
                if (state >= STATE_LEVEL_SHOP) pendingAction = true;
                if (state <= STATE_LEVEL_SHOP) skipTurn = false;
                return true;
            }
            if (s.indexOf(tokensT[variant]) != -1) {
                if (state < STATE_LEVEL_SHOP) {
                    // The progress number lies between a fixed offset past the S token (7
                    // characters for variant 1, 10 for variant 0) and the first '/'.
                    int ampIdx = s.indexOf(tokensS[variant]);
                    int slashIdx = s.indexOf('/');
                    String numStr = (variant != 0)
                        ? s.substring(ampIdx + 7, slashIdx)
                        : s.substring(ampIdx + 10, slashIdx);
                    // An unparsable number leaves the previous progress unchanged.
                    try { currentLevelMatch = levelCurrent = Integer.parseInt(numStr); } catch (NumberFormatException e) {}
                } else if (state == STATE_ADVANCE_SHOP) {
                    // The advance shop uses the Q token, with offsets of 6 or 14 characters
                    // depending on variant.
                    int ampIdx = s.indexOf(tokensQ[variant]);
                    int slashIdx = s.indexOf('/');
                    String numStr = (variant != 0)
                        ? s.substring(ampIdx + 6, slashIdx)
                        : s.substring(ampIdx + 14, slashIdx);
                    try { currentLevelMatch = levelCurrent = Integer.parseInt(numStr); } catch (NumberFormatException e) {}
                }
            } else if (s.indexOf(tokensV[variant]) != -1 && state == STATE_LEVEL_SHOP) {
                int ampIdx = s.indexOf(tokensR[variant]);
                int slashIdx = s.indexOf('/');
                String numStr = (variant != 0)
                    ? s.substring(ampIdx + 9, slashIdx)
                    : s.substring(ampIdx + 8, slashIdx);
                try {
                    int val = Integer.parseInt(numStr);
                    currentLevelMatch = levelCurrent = val;
                    // Only the level shop marks completion from the number itself, once it reaches
                    // the requirement.
                    if (val >= requiredLevel) pendingAction = true;
                } catch (NumberFormatException e) {}
            }
            return true;
        }
        rewardPending = true;
        // The message tells whether repeats with item 705 are still left for today.
        if (SettingsForm3.repeatCount > 0 && goldMark < SettingsForm3.repeatCount) {
            AutoBot.showMessage(msgWaitOutcome);
        } else {
            AutoBot.showMessage(msgOutcomeA);
        }
        return true;
    }

    @Override
    protected final void runTick() {
        // Keeps the slot snapshot current before anything moves items around.
        refreshSlotCache();
        // Leaving the destination screen lets logMessage be sent again on the next visit.
        if (trading && GameConstants.currentScreen != SettingsForm3.offsetX) {
            trading = false;
        }
        // While the local player is dead, targets are only refreshed on shop or loading screens or
        // while busy; every other action lives in the else branch, so a dead player does nothing
        // more this tick.
        if (BotController.isLocalDead()) {
            if (GameConstants.isLoadingScreen(GameConstants.currentScreen)
                || GameConstants.isShopScreen(GameConstants.currentScreen)) {
                BotController.refreshTargets(false);
                return;
            }
            if (Player.busy) {
                BotController.refreshTargets(false);
                return;
            }
        } else {
            if (refreshRequested && (GameConstants.isShopScreen(GameConstants.currentScreen)
                || GameConstants.isLoadingScreen(GameConstants.currentScreen))) {
                refreshRequested = false;
            }
            // After a finish: while goldMark is below repeatCount, try to repeat using item 705,
            // and otherwise end.
            if (rewardPending) {
                if (SettingsForm3.repeatCount > 0 && goldMark < SettingsForm3.repeatCount) {
                    Card tokenCard = Player.findCard(705);
                    if (tokenCard != null) {
                        PacketSender.getInstance().equipItem(tokenCard.cost);
                        // A repeat counts only when the P signal arrives within 5 seconds; then
                        // the round state resets and the limit-screen visit is skipped.
                        if (awaitPSignal()) { goldMark++; resetState2(); skipTurn = true; }
                        return;
                    }
                    // Without the item, buying one needs at least 5 gold and a shop or loading
                    // screen; otherwise the bot first travels to the volume screen.
                    if (Player.current().gold >= 5) {
                        if (!GameConstants.isLoadingScreen(GameConstants.currentScreen)
                            && !GameConstants.isShopScreen(GameConstants.currentScreen)) {
                            handleCommand(SettingsForm3.volume, -2, -1, -1);
                            return;
                        }
                        GameState.navigate(26, 0, 0);
                        TimedWaitGate.waitLongTimeout();
                        int idx = -1;
                        if (GameState.reserve != null) {
                            // The item is looked up by definition id in the reserve list filled
                            // after navigate(26, 0, 0).
                            for (int i = 0; i < GameState.reserve.length; i++) {
                                if (GameState.reserve[i].def.id == 705) { idx = i; break; }
                            }
                        }
                        if (idx >= 0) {
                            PacketSender.getInstance().buyItem(GameState.reserve[idx].type, GameState.reserve[idx].cost, 1);
                            TimedWaitGate.awaitBriefSignal();
                            GameState.getHud().refresh();
                            return;
                        }
                        AutoBot.showMessage(msgRetryItemMissing);
                        failed = true;
                    }
                }
                // Reached when no repeat is left, gold is below 5, or the item was not offered.
                advanceState(false);
                return;
            }
            // The daily reset is also checked every tick, so counters roll over while the bot
            // runs.
            int day = getCalendarForZone(variant).get(5);
            if (day != lastDay) { roundCount = 0; wins = 0; goldMark = 0; lastDay = day; }
            // Branch for no task yet, a completed task, or a failure; every step here requires a
            // loading screen.
            if (state <= 0 || pendingAction || failed) {
                if (!GameConstants.isLoadingScreen(GameConstants.currentScreen)) {
                    // Off a loading screen: handle a pending refresh first, wait out screens 129
                    // and 149, try the respawn shortcut, and otherwise travel to the volume
                    // screen.
                    if (consumeRetry()) return;
                    if (GameConstants.currentScreen != 111) {
                        if (GameConstants.currentScreen == 129 || GameConstants.currentScreen == 149) {
                            GameUtil.sleepMillis(1000);
                            BotController.waitForRespawn();
                            return;
                        }
                        if (tryAdvanceStep()) return;
                        handleCommand(SettingsForm3.volume, -2, -1, -1);
                    }
                    return;
                }
                // An optional one-time stop at the limit screen, done only when it is a shop or
                // loading screen; skipTurn records that it answered.
                if (!skipTurn && SettingsForm3.limit > 0
                    && (GameConstants.isShopScreen(SettingsForm3.limit)
                        || GameConstants.isLoadingScreen(SettingsForm3.limit))) {
                    GameState.navigate(5, 1, 0);
                    if (TimedWaitGate.waitMediumTimeout()) { skipTurn = true; GameUtil.sleepMillis(1000); }
                }
                // Requests a task; the reply is parsed by handleServerMessage while this thread
                // waits.
                if (state == STATE_START) {
                    AutoBot.showMessage(msgRoundMinus + (roundCount + 1));
                    GameState.navigate(2, 1, 6);
                    TimedWaitGate.waitLongTimeout();
                    return;
                }
                if (state == STATE_FINISH) {
                    AutoBot.showMessage(msgStepDone + (roundCount + 1));
                    GameState.navigate(2, 1, 0);
                    TimedWaitGate.waitLongTimeout();
                    return;
                }
                // Skipped task: it is counted as a round and state moves to FINISH so the closing
                // step runs next tick.
                if (state == STATE_IDLE) {
                    AutoBot.showMessage(msgRoundIdle + (roundCount + 1));
                    GameState.reset(2);
                    PacketSender.getInstance().sendByteValueQ(8);
                    TimedWaitGate.waitLongTimeout();
                    state = STATE_FINISH;
                    roundCount++;
                    return;
                }
                // Cleanup before reporting or ending: items swapped in for the task are put back.
                if (failed || pendingAction) {
                    // A task item taken from stock is re-equipped away and stored again, which
                    // needs a known stock list and at least one free slot.
                    if (pendingItem != null) {
                        if (activeItem != null) {
                            int cost = activeItem.cost;
                            PacketSender.getInstance().equipItem(cost);
                            if (TimedWaitGate.waitShortTimeout()) {
                                if (Player.current().stock == null) {
                                    PacketSender.getInstance().requestStock(4);
                                    TimedWaitGate.waitSevenSecondTimeout();
                                }
                                if (AutoBot.countEmptySlots() > 0) {
                                    GameState.navigate(5, 0, 0);
                                    // The second navigate is sent only after the N signal arrives;
                                    // the deposit waits for the O signal.
                                    if (awaitNSignal()) GameState.navigate(5, 0, 0);
                                    if (awaitOSignal()) {
                                        PacketSender.getInstance().depositItem(cost);
                                        waitForLFlagRelease();
                                        GameState.getHud().refresh();
                                    }
                                }
                            }
                            activeItem = null;
                        } else {
                            if (Player.current().stock == null) {
                                PacketSender.getInstance().requestStock(4);
                                TimedWaitGate.waitSevenSecondTimeout();
                            }
                            if (AutoBot.countEmptySlots() > 0) {
                                GameState.navigate(5, 0, 0);
                                if (awaitNSignal()) GameState.navigate(5, 0, 0);
                                if (awaitOSignal()) {
                                    PacketSender.getInstance().depositItem(pendingItem.cost);
                                    waitForLFlagRelease();
                                    GameState.getHud().refresh();
                                }
                            }
                        }
                        pendingItem = null;
                    } else if (reservedItem != null) {
                        if (activeItem != null) {
                            PacketSender.getInstance().equipItem(activeItem.cost);
                            TimedWaitGate.waitShortTimeout();
                            activeItem = null;
                        }
                        reservedItem = null;
                    }
                    if (pendingAction) {
                        if (state == STATE_LEVEL_SHOP) {
                            GameState.getHud().refresh();
                            GameUtil.sleepMillis(1500);
                        }
                        // Reporting needs at least one free bag slot; without one the task is
                        // marked failed instead.
                        if (AutoBot.countEmptySlots2() <= 0) {
                            pendingAction = false;
                            failed = true;
                            AutoBot.showMessage(msgAbortNoWait);
                            return;
                        }
                        AutoBot.showMessage(msgWaitRound + (roundCount + 1));
                        // Reports the task, then counts both a round and a win.
                        GameState.navigate(2, 1, 1);
                        TimedWaitGate.waitLongTimeout();
                        roundCount++;
                        wins++;
                        return;
                    }
                    // A failure ends the bot; when a different linked bot will take over,
                    // advanceState first waits 3 seconds.
                    advanceState(linkedBot != null && !(linkedBot instanceof AutoBattle));
                }
            } else {
                // States 1 to 3: the selected item must sit in slot selectedEntry.state with the
                // matching id before fighting starts.
                if (state < STATE_LEVEL_SHOP) {
                    if (Player.current().slots[selectedEntry.state] == null
                        || Player.current().slots[selectedEntry.state].def.id != selectedEntry.id) {
                        // A true result from handleSelectedItem means the item could not be
                        // obtained.
                        if (handleSelectedItem()) { failed = true; skipTurn = true; return; }
                    } else {
                        // Without a configured destination, the portal spot is looked up once and
                        // its value is stored as offsetX.
                        if (SettingsForm3.offsetX <= 0) {
                            if (portalTarget == null) {
                                GameState.navigate(25, 1, 0);
                                TimedWaitGate.pauseBriefly();
                                portalTarget = Player.findSpot(0);
                            }
                            if (portalTarget != null) {
                                skipTurn = true;
                                SettingsForm3.offsetX = portalTarget.value;
                                paused = GameConstants.isReachable(SettingsForm3.offsetX);
                            }
                        }
                        if (SettingsForm3.offsetX <= 0) {
                            AutoBot.showMessage(msgNoPortal);
                            failed = true;
                            return;
                        }
                        // At the destination: move to the fixed row offsetY, or, when offsetY is
                        // negative, hop rows at most every 30 seconds; with lastRetryMillis 0 the
                        // first hop happens at once.
                        if (GameConstants.currentScreen == SettingsForm3.offsetX) {
                            if (!paused) {
                                if (SettingsForm3.offsetY >= 0
                                    && GameConstants.currentRow != SettingsForm3.offsetY) {
                                    selectTarget(SettingsForm3.offsetY);
                                } else if (SettingsForm3.offsetY < 0
                                    && System.currentTimeMillis() - lastRetryMillis > 30000) {
                                    lastRetryMillis = System.currentTimeMillis();
                                    selectNextTarget(GameConstants.currentRow);
                                    return;
                                }
                            }
                            if (currentLevelMatch < requiredLevel) {
                                // Announces the location once per visit, only on the player's own
                                // turn with more than one group member and on the right row.
                                if (!trading && !paused && BotController.isOwnTurn()
                                    && GameState.members.size() > 1
                                    && (SettingsForm3.offsetY < 0
                                        || GameConstants.currentRow == SettingsForm3.offsetY)) {
                                    int row = SettingsForm3.offsetY >= 0
                                        ? SettingsForm3.offsetY
                                        : (int) GameConstants.currentRow;
                                    AutoBot.logMessage(SettingsForm3.offsetX, row, -1);
                                    trading = true;
                                }
                                if (SettingsForm3.attackMode == 0) {
                                    // Attack mode 0 passes 3 for state 2, 5 for state 3 and 1
                                    // otherwise; other modes turn on the fallback path and pass
                                    // the blocking-enemy result.
                                    handleCombat(-1, state == STATE_SKILL_SHOP ? 3
                                        : state == STATE_MINOR_SHOP ? 5 : 1);
                                } else {
                                    if (!Player.useFallback) Player.useFallback = true;
                                    handleCombat(-1, hasBlockingEnemy(
                                        Player.pathX, Player.pathY, Player.pathZ));
                                }
                                engageTargets(-1);
                            } else {
                                // Requirement met: mark completion and head to the respawn or the
                                // volume screen.
                                pendingAction = true;
                                if (tryAdvanceStep()) return;
                                handleCommand(SettingsForm3.volume, -2, -1, -1);
                            }
                        } else {
                            // Not yet at the destination: do the optional limit-screen stop, then
                            // travel to offsetX and offsetY.
                            if (!skipTurn && SettingsForm3.limit > 0
                                && (GameConstants.isShopScreen(SettingsForm3.limit)
                                    || GameConstants.isLoadingScreen(SettingsForm3.limit))) {
                                if (GameConstants.currentScreen != SettingsForm3.limit) {
                                    handleCommand(SettingsForm3.limit, -2, -1, -1);
                                }
                                GameState.navigate(5, 1, 0);
                                if (TimedWaitGate.waitMediumTimeout()) {
                                    skipTurn = true;
                                    GameUtil.sleepMillis(1000);
                                }
                            }
                            handleCommand(SettingsForm3.offsetX, SettingsForm3.offsetY, -1, -1);
                        }
                    }
                } else if (state == STATE_LEVEL_SHOP) {
                    // Level shop: levelChoice 1 fails at once, and a requirement above
                    // SettingsForm3.lives skips the task.
                    if (SettingsForm3.levelChoice == 1) {
                        AutoBot.showMessage(msgMissingTarget + selectedEntry.title);
                        failed = true;
                    } else if (SettingsForm3.lives < requiredLevel) {
                        state = STATE_IDLE;
                    } else {
                        int slotIdx = findItemIndexById(selectedEntry.id);
                        if (slotIdx < 0) {
                            // With no suitable bag item, one is taken from stock or bought; if
                            // that set IDLE, the tick stops.
                            if (tryUseAfterLookup()) { failed = true; skipTurn = true; return; }
                            if (state == STATE_IDLE) return;
                        } else if (currentLevelMatch < requiredLevel) {
                            Player player = Player.current();
                            Card item = player.bag[slotIdx];
                            int costA = 0;
                            int capA = 0;
                            // The cost and cap tables are chosen by item category and indexed by
                            // item level; an item in no category keeps 0.
                            if (isGroupAItem(item)) { costA = GameState.costA[item.level]; capA = GameState.capA[item.level]; }
                            else if (isTradeItem(item)) { costA = GameState.costB[item.level]; capA = GameState.capB[item.level]; }
                            else if (isSingleUseItem(item)) { costA = GameState.costC[item.level]; capA = GameState.capC[item.level]; }
                            int threshold = GameState.thresholds[item.level];
                            // Token value is a percentage of costA, using integer division; for
                            // example, tokens worth 45 with costA 100 give 45, which passes a
                            // threshold of 50 because 45 ≥ 50 × 0.9.
                            float ratio = countTokenItems() * 100 / costA;
                            if ((ratio >= threshold * 0.9F
                                || (AutoBot.countEmptySlots2() <= 2 && ratio > 0)) && capA <= player.energy) {
                                // An upgrade is done outside battle, so in battle the bot waits
                                // for respawn first.
                                if (Player.inBattle
                                    && !GameConstants.isShopScreen(GameConstants.currentScreen)
                                    && !GameConstants.isLoadingScreen(GameConstants.currentScreen)) {
                                    BotController.waitForRespawn();
                                    GameUtil.sleepMillis(500);
                                    return;
                                }
                                // An upgrade needs a shop screen: the limit screen if it is one,
                                // otherwise screen 22.
                                if (!GameConstants.isShopScreen(GameConstants.currentScreen)) {
                                    if (SettingsForm3.limit > 0 && GameConstants.isShopScreen(SettingsForm3.limit)) {
                                        handleCommand(SettingsForm3.limit, -2, -1, -1);
                                        return;
                                    }
                                    handleCommand(22, -2, -1, -1);
                                    return;
                                }
                                GameState.navigate(6, 0, 0);
                                TimedWaitGate.waitShortTimeout();
                                GameState.activeStack = item;
                                GameState.pending = new Card[18];
                                int cnt = 0;
                                int tokenSum = 0;
                                float filled = 0.0F;
                                // Moves token items from the bag into pending until the value
                                // reaches 90 % of the threshold or 18 items are taken (cnt 17 is
                                // the 18th), clearing each from the local bag.
                                for (int i = 0; i < player.bag.length; i++) {
                                    Card c = player.bag[i];
                                    if (c != null && c.def.state == 26 && c.def.id <= 4) {
                                        GameState.stackIndex = i;
                                        GameState.pending[cnt] = c;
                                        player.bag[i] = null;
                                        tokenSum += GameState.tokenValues[c.def.id];
                                        filled = tokenSum * 100 / costA;
                                        if (filled >= threshold * 0.9F || cnt >= 17) break;
                                        cnt++;
                                    }
                                }
                                // Sends the upgrade only when at least one token item was chosen.
                                if (filled > 0.0F) {
                                    GameUtil.sleepMillis(1000);
                                    PacketSender.getInstance().upgradeItem(GameState.activeStack, GameState.pending, false);
                                    if (TimedWaitGate.waitShortTimeout()) {
                                        GameUtil.sleepMillis(1000);
                                    }
                                }
                                GameState.activeStack = null;
                            } else {
                                // Not enough tokens: the bot fights to collect more, which needs
                                // more than two free bag slots.
                                if (GameState.needsRefresh()) {
                                    GameState.getHud().refresh();
                                    GameUtil.sleepMillis(1500);
                                }
                                if (AutoBot.countEmptySlots2() <= 2) {
                                    failed = true;
                                    AutoBot.showMessage(msgHighLoad);
                                    return;
                                }
                                if (SettingsForm3.offsetX <= 0) {
                                    if (portalTarget == null) {
                                        GameState.navigate(25, 1, 0);
                                        TimedWaitGate.pauseBriefly();
                                        portalTarget = Player.findSpot(0);
                                    }
                                    if (portalTarget != null) {
                                        skipTurn = true;
                                        SettingsForm3.offsetX = portalTarget.value;
                                        paused = GameConstants.isReachable(SettingsForm3.offsetX);
                                    }
                                }
                                if (SettingsForm3.offsetX <= 0) {
                                    AutoBot.showMessage(msgNoPortal);
                                    failed = true;
                                    return;
                                }
                                if (GameConstants.currentScreen == SettingsForm3.offsetX) {
                                    if (!paused) {
                                        if (SettingsForm3.offsetY >= 0
                                            && GameConstants.currentRow != SettingsForm3.offsetY) {
                                            selectTarget(SettingsForm3.offsetY);
                                        } else if (SettingsForm3.offsetY < 0
                                            && System.currentTimeMillis() - lastRetryMillis > 30000) {
                                            lastRetryMillis = System.currentTimeMillis();
                                            selectNextTarget(GameConstants.currentRow);
                                            return;
                                        }
                                    }
                                    if (!trading && !paused && BotController.isOwnTurn()
                                        && GameState.members.size() > 1
                                        && (SettingsForm3.offsetY < 0
                                            || GameConstants.currentRow == SettingsForm3.offsetY)) {
                                        int row = SettingsForm3.offsetY >= 0
                                            ? SettingsForm3.offsetY
                                            : (int) GameConstants.currentRow;
                                        AutoBot.logMessage(SettingsForm3.offsetX, row, -1);
                                        trading = true;
                                    }
                                    // In the level shop, engageTargets runs before handleCombat,
                                    // and attack mode 0 always passes 1.
                                    engageTargets(-1);
                                    if (SettingsForm3.attackMode == 0) {
                                        handleCombat(-1, 1);
                                    } else {
                                        handleCombat(-1, hasBlockingEnemy(
                                            Player.pathX, Player.pathY, Player.pathZ));
                                    }
                                } else {
                                    if (!skipTurn && SettingsForm3.limit > 0
                                        && (GameConstants.isShopScreen(SettingsForm3.limit)
                                            || GameConstants.isLoadingScreen(SettingsForm3.limit))) {
                                        if (GameConstants.currentScreen != SettingsForm3.limit) {
                                            handleCommand(SettingsForm3.limit, -2, -1, -1);
                                        }
                                        GameState.navigate(5, 1, 0);
                                        if (TimedWaitGate.waitMediumTimeout()) {
                                            skipTurn = true;
                                            GameUtil.sleepMillis(1000);
                                        }
                                    }
                                    handleCommand(SettingsForm3.offsetX, SettingsForm3.offsetY, -1, -1);
                                }
                            }
                        }
                    }
                } else if (state == STATE_ADVANCE_SHOP) {
                    // Advance shop: a named target is required.
                    if (SettingsForm3.title == null || SettingsForm3.title.length() == 0) {
                        AutoBot.showMessage(msgNoNamedTarget);
                        failed = true;
                    } else if (GameState.members.size() > 1
                        && ((Ally) GameState.members.firstElement()).name.equals(Player.current().playerName)) {
                        PacketSender.getInstance().sendEmptyAction17();
                        GameUtil.sleepMillis(300);
                    } else if (Player.current().slots[selectedEntry.state] == null
                        || Player.current().slots[selectedEntry.state].def.id != selectedEntry.id) {
                        if (handleSelectedItem()) { failed = true; return; }
                    } else {
                        // While progress is below the requirement, the login screen controller
                        // runs the task.
                        if (currentLevelMatch < requiredLevel) AutoBot.loginScreen.runTick();
                    }
                }
            }
        }
    }

    /**
     * Ends the current run and always returns true. A non-null result from isOwnTurnEnabled names
     * a slot that could not be restored and stops the bot.
     */
    private boolean advanceState(boolean flag) {
        if (flag) GameUtil.sleepMillis(3000);
        String retry = isOwnTurnEnabled();
        if (retry != null) {
            AutoBot.showMessage(msgTaskFailed + retry + msgTaskFailedSuffix);
            AutoBot.currentScreen = null;
            TimedWaitGate.resetAll();
            return true;
        }
        // The snapshot is dropped only after a successful restore.
        clearSlotCache();
        if (linkedBot != null && !(linkedBot instanceof AutoBattle)) {
            BotController linked = linkedBot;
            // Whether to announce for the linked action screen is decided before popScreen
            // switches controllers.
            boolean ally = (linked instanceof ActionScreen)
                && linked.enabled && BotController.isOwnTurn()
                && GameState.members.size() > 1 && linked.preferredTarget > 0;
            AutoBot.popScreen();
            if (ally) {
                ActionScreen ascreen = (ActionScreen) linked;
                AutoBot.logMessage(linked.preferredTarget, linked.currentTarget, ascreen.stageIndex);
            }
        } else {
            // With no other linked bot, the bot stops and all timed waits are reset.
            AutoBot.currentScreen = null;
            TimedWaitGate.resetAll();
        }
        return true;
    }

    /**
     * Returns true when the task item cannot be had and false when it is equipped or another step
     * is under way. The bag is tried first, then stock, then buying.
     */
    private boolean handleSelectedItem() {
        // Records the previous slot item so the cleanup branch can re-equip it.
        activeItem = Player.current().slots[selectedEntry.state];
        if ((reservedItem = Player.findCard(selectedEntry.id)) != null) {
            PacketSender.getInstance().equipItem(reservedItem.cost);
            if (TimedWaitGate.waitShortTimeout()) return false;
            reservedItem = null;
            return true;
        }
        if ((pendingItem = findOwnedItem(selectedEntry.id)) != null) {
            if (AutoBot.countEmptySlots2() > 0) {
                GameState.navigate(5, 0, 0);
                if (awaitNSignal()) GameState.navigate(5, 0, 0);
                if (awaitOSignal()) {
                    PacketSender.getInstance().withdrawItem(pendingItem.cost);
                    if (awaitMSignal()) {
                        Card c = Player.findCard(pendingItem.def.id);
                        // After a withdraw, the bag copy is looked up again by id to get its
                        // current cost, falling back to the stock copy's cost.
                        int cost = c != null ? c.cost : pendingItem.cost;
                        PacketSender.getInstance().equipItem(cost);
                        if (TimedWaitGate.waitShortTimeout()) {
                            GameUtil.sleepMillis(1000);
                            GameState.getHud().refresh();
                            return false;
                        }
                    }
                }
            }
            pendingItem = null;
            return true;
        }
        return tryUseSelectedItem();
    }

    private boolean tryUseSelectedItem() {
        int maxTier;
        // modeChoice sets the highest tier that may be bought: 0 forbids buying, 5 means no limit,
        // and 1, 3 and 4 give 40, 60 and 70, with 50 otherwise; for example, modeChoice 1 with
        // tier 45 refuses.
        switch (SettingsForm3.modeChoice) {
            case 0: maxTier = -1; break;
            case 1: maxTier = 40; break;
            case 3: maxTier = 60; break;
            case 4: maxTier = 70; break;
            case 5: maxTier = 0; break;
            default: maxTier = 50; break;
        }
        if (maxTier < 0 || (maxTier > 0 && selectedEntry.tier >= maxTier)) {
            AutoBot.showMessage(msgNoTargetFound + selectedEntry.title);
            // With colorChoice set, an item that cannot be bought skips the task instead of
            // failing it.
            if (SettingsForm3.colorChoice != 0) { state = STATE_IDLE; skipTurn = true; return false; }
            return true;
        }
        // Buying needs a loading screen; otherwise the bot travels to the volume screen and
        // retries next tick.
        if (!GameConstants.isLoadingScreen(GameConstants.currentScreen)) {
            handleCommand(SettingsForm3.volume, -2, -1, -1);
            return false;
        }
        // Opens the shop page that belongs to the item's slot state.
        if (selectedEntry.state == 1) GameState.navigate(0, 0, 0);
        else if (selectedEntry.state == 8) GameState.navigate(1, 0, 4);
        else if (selectedEntry.state == 6) GameState.navigate(1, 0, 3);
        else if (selectedEntry.state == 4) GameState.navigate(1, 0, 2);
        else if (selectedEntry.state == 2) GameState.navigate(1, 0, 1);
        else if (selectedEntry.state == 0) GameState.navigate(1, 0, 0);
        else if (selectedEntry.state == 9) GameState.navigate(2, 0, 3);
        else if (selectedEntry.state == 7) GameState.navigate(2, 0, 2);
        else if (selectedEntry.state == 5) GameState.navigate(2, 0, 1);
        else if (selectedEntry.state == 3) GameState.navigate(2, 0, 0);
        if (!TimedWaitGate.waitLongTimeout()) {
            AutoBot.showMessage(msgUnusableItem + selectedEntry.title);
            return true;
        }
        Card[] stock = null;
        byte stateType = selectedEntry.state;
        int team = Player.current().team;
        // Picks the stock list by slot state; for even states, team 1 uses the first list of the
        // pair.
        switch (stateType) {
            case 0: stock = team == 1 ? GameState.stockA : GameState.stockB; break;
            case 1: stock = GameState.stockC; break;
            case 2: stock = team == 1 ? GameState.stockD : GameState.stockE; break;
            case 3: stock = GameState.stockF; break;
            case 4: stock = team == 1 ? GameState.stockG : GameState.stockH; break;
            case 5: stock = GameState.stockN; break;
            case 6: stock = team == 1 ? GameState.stockI : GameState.stockJ; break;
            case 7: stock = GameState.stockK; break;
            case 8: stock = team == 1 ? GameState.stockL : GameState.stockM; break;
            case 9: stock = GameState.stockO; break;
        }
        Card[] st = stock;
        if (st == null) {
            AutoBot.showMessage(msgUnusableItem + selectedEntry.title);
            return true;
        }
        Card target = null;
        for (int i = 0; i < st.length; i++) {
            if (st[i].def.id == selectedEntry.id) { target = st[i]; break; }
        }
        if (target != null) {
            PacketSender.getInstance().requestItemInfo(target.type, target.cost);
            // If the info reply arrives and the item's rank is above the player's maxRank, the
            // purchase is abandoned; a timed-out reply still buys.
            if (TimedWaitGate.waitSevenSecondTimeout() && target.rank > Player.current().maxRank) {
                AutoBot.showMessage(msgItemNotReady + target.def.title);
                return true;
            }
            PacketSender.getInstance().buyItem(target.type, target.cost, 1);
            TimedWaitGate.awaitBriefSignal();
            return false;
        }
        // An item not on sale skips the task rather than failing it.
        AutoBot.showMessage(msgItemMissing + selectedEntry.title);
        state = STATE_IDLE;
        skipTurn = true;
        return false;
    }

    /**
     * Uses up a refresh request once; it returns true only when a respawn wait was started.
     */
    private boolean consumeRetry() {
        if (!refreshRequested) return false;
        refreshRequested = false;
        if (GameConstants.isShopScreen(GameConstants.currentScreen)
            || GameConstants.isLoadingScreen(GameConstants.currentScreen)) return false;
        BotController.waitForRespawn();
        return true;
    }

    /**
     * Level-shop lookup: a stock copy above both requiredLevel and retries is not used, and a new
     * one is bought instead.
     */
    private boolean tryUseAfterLookup() {
        if ((pendingItem = findOwnedItem(selectedEntry.id)) != null) {
            if (pendingItem.level > requiredLevel && pendingItem.level > SettingsForm3.retries) {
                pendingItem = null;
                return tryUseSelectedItem();
            }
            if (AutoBot.countEmptySlots2() > 0) {
                GameState.navigate(5, 0, 0);
                if (awaitNSignal()) GameState.navigate(5, 0, 0);
                if (awaitOSignal()) {
                    PacketSender.getInstance().withdrawItem(pendingItem.cost);
                    // Here the item is only withdrawn, because the level shop works from the bag
                    // rather than an equipment slot.
                    if (awaitMSignal()) {
                        GameUtil.sleepMillis(1000);
                        GameState.getHud().refresh();
                        return false;
                    }
                }
            }
            pendingItem = null;
            return true;
        }
        return tryUseSelectedItem();
    }

    /**
     * Snapshots slots once, then again only when the day of month changes; resetState and
     * advanceState also force a retake.
     */
    private void refreshSlotCache() {
        if (Player.current() == null || Player.current().slots == null) return;
        int day = getCalendarForZone(variant).get(5);
        if (cacheValid) {
            if (cachedDay == day) return;
            clearSlotCache();
        }
        cacheSlots(day);
    }

    /**
     * Copies id, level, flags and rewardB for all 16 slots so a slot can be recognised later even
     * if its Card object has been replaced.
     */
    private void cacheSlots(int day) {
        slotItems = new Card[16];
        slotItemIds = new short[16];
        slotPositions = new byte[16];
        slotSpecialFlags = new boolean[16];
        slotMarkFlags = new boolean[16];
        slotLevels = new int[16];
        slotActive = new boolean[16];
        Card[] slots = Player.current().slots;
        int i = 0;
        while (i < 16) {
            Card item = (slots != null && i < slots.length) ? slots[i] : null;
            if (item != null && item.def != null) {
                slotItems[i] = item;
                slotItemIds[i] = item.def.id;
                slotPositions[i] = (byte) item.level;
                slotSpecialFlags[i] = item.selected;
                slotMarkFlags[i] = item.flagged;
                slotLevels[i] = item.rewardB;
                slotActive[i] = true;
            } else {
                slotActive[i] = false;
            }
            i++;
        }
        cachedDay = day;
        cacheValid = true;
    }

    private void clearSlotCache() {
        slotItems = null;
        slotItemIds = null;
        slotPositions = null;
        slotSpecialFlags = null;
        slotMarkFlags = null;
        slotLevels = null;
        slotActive = null;
        cacheValid = false;
    }

    private String slotName(int index) {
        if (slotItems == null || slotItems[index] == null || slotItems[index].def == null || slotItems[index].def.title == null) {
            // Fallback label built from id and level; & 0xFF reads the stored byte as unsigned, so
            // a level 200 stored as -56 prints as 200.
            return new StringBuilder(slotLabelPrefix).append(index).append(slotSeparator)
                .append(slotItemIds == null ? 0 : (int) slotItemIds[index]).append(" +")
                .append(slotPositions == null ? 0 : slotPositions[index] & 0xFF).append(")").toString();
        }
        return slotItems[index].def.title;
    }

    private boolean slotMatches(int index, Card card) {
        if (card == null || card.def == null) return false;
        // Equal only when id, level, both flags and rewardB all match the snapshot.
        return card.def.id == slotItemIds[index] && card.level == (slotPositions[index] & 0xFF)
            && card.selected == slotSpecialFlags[index] && card.flagged == slotMarkFlags[index]
            && card.rewardB == slotLevels[index];
    }

    private boolean slotUnchanged(int index) {
        // An empty slot never counts as unchanged; the same object is accepted before the field
        // comparison.
        Card item = (Player.current().slots != null && index < Player.current().slots.length) ? Player.current().slots[index] : null;
        if (item == null) return false;
        if (item == slotItems[index]) return true;
        return slotMatches(index, item);
    }

    private Card findMatchingItem(int index, Card[] cards) {
        if (cards == null) return null;
        for (int i = 0; i < cards.length; i++) {
            if (slotMatches(index, cards[i])) return cards[i];
        }
        return null;
    }

    private static Card findSameItem(Card item, Card[] cards) {
        if (item == null || cards == null) return null;
        for (int i = 0; i < cards.length; i++) {
            if (cards[i] == item) return cards[i];
        }
        return null;
    }

    /**
     * Searches stock for the snapshot item, first by object identity and then by matching fields.
     */
    private Card findOwnedItemForSlot(int index) {
        Card[] stock = Player.current().stock;
        Card found = findSameItem(slotItems[index], stock);
        if (found != null) return found;
        return findMatchingItem(index, stock);
    }

    private Card findLoadedItemForSlot(int index) {
        Card[] bag = Player.current().bag;
        Card found = findSameItem(slotItems[index], bag);
        if (found != null) return found;
        return findMatchingItem(index, bag);
    }

    /**
     * Polls 20 times at 150 ms, about 3 seconds in all. expectState 0 waits for an empty slot, and
     * 1 waits for the expected item or a matching one.
     */
    private boolean waitSlotReady(int index, int expectState, Card expected) {
        int i = 0;
        while (i < 20) {
            Card item = (Player.current().slots != null && index < Player.current().slots.length) ? Player.current().slots[index] : null;
            if (expectState == 0 && item == null) return true;
            if (expectState == 1) {
                if (item == expected) return true;
                if (item != null && slotMatches(index, item)) return true;
            }
            GameUtil.sleepMillis(150);
            i++;
        }
        return false;
    }

    // Moves bag items that are not cached in a slot into storage until the bag has free space.
    private boolean tryUseSlotCheck() {
        if (AutoBot.countEmptySlots2() > 0) return true;
        if (Player.current().stock == null) {
            PacketSender.getInstance().requestStock(4);
            TimedWaitGate.waitSevenSecondTimeout();
        }
        if (Player.current().stock == null) return false;
        GameState.navigate(5, 0, 0);
        if (awaitNSignal()) GameState.navigate(5, 0, 0);
        if (!awaitOSignal()) return false;
        Card[] bag = Player.current().bag;
        if (bag == null) return false;
        for (int i = 0; i < bag.length; i++) {
            Card item = bag[i];
            // The selected task item is never deposited.
            if (item != null && item.def != null && (selectedEntry == null || item.def.id != selectedEntry.id)) {
                boolean kept = false;
                if (slotItems != null) {
                    for (int j = 0; j < 16; j++) {
                        if (slotActive[j] && (item == slotItems[j] || slotMatches(j, item))) {
                            kept = true;
                            break;
                        }
                    }
                }
                if (!kept) {
                    PacketSender.getInstance().depositItem(item.cost);
                    waitForLFlagRelease();
                    // Stops as soon as one bag slot is free.
                    if (AutoBot.countEmptySlots2() > 0) return true;
                }
            }
        }
        return AutoBot.countEmptySlots2() > 0;
    }

    /**
     * Empties a slot that was empty in the snapshot; the unequipped item needs a free bag slot, so
     * space is made first.
     */
    private boolean tryPrepareSlot(int index) {
        Card[] slots = Player.current().slots;
        if (slots == null || index >= slots.length) return true;
        if (slots[index] == null) return true;
        if (!tryUseSlotCheck()) return false;
        PacketSender.getInstance().unequipSlot(index);
        return waitSlotReady(index, 0, null);
    }

    /**
     * Restores one snapshot slot from the bag if possible, and otherwise withdraws from stock and
     * then equips.
     */
    private boolean ensureSlotFilled(int index) {
        if (slotUnchanged(index)) return true;
        Card existing = findLoadedItemForSlot(index);
        if (existing != null) {
            PacketSender.getInstance().equipItem(existing.cost);
            TimedWaitGate.waitShortTimeout();
            return waitSlotReady(index, 1, existing);
        }
        if (Player.current().stock == null) {
            PacketSender.getInstance().requestStock(4);
            TimedWaitGate.waitSevenSecondTimeout();
        }
        Card found = findOwnedItemForSlot(index);
        if (found == null) return false;
        if (!tryUseSlotCheck()) return false;
        GameState.navigate(5, 0, 0);
        if (awaitNSignal()) GameState.navigate(5, 0, 0);
        if (!awaitOSignal()) return false;
        PacketSender.getInstance().withdrawItem(found.cost);
        // The M signal result is not checked; the bag lookup that follows decides whether the
        // withdraw worked.
        awaitMSignal();
        Card loaded = findLoadedItemForSlot(index);
        if (loaded == null) return false;
        PacketSender.getInstance().equipItem(loaded.cost);
        TimedWaitGate.waitShortTimeout();
        return waitSlotReady(index, 1, loaded);
    }

    /**
     * Checked before anything moves: returns the name of the first changed slot whose item is in
     * neither bag nor stock.
     */
    private String findReadySlotName() {
        if (Player.current().stock == null) {
            PacketSender.getInstance().requestStock(4);
            TimedWaitGate.waitSevenSecondTimeout();
        }
        for (int i = 0; i < 16; i++) {
            if (!slotActive[i] || slotUnchanged(i)) continue;
            if (findLoadedItemForSlot(i) == null && findOwnedItemForSlot(i) == null) return slotName(i);
        }
        return null;
    }

    /**
     * Returns null when there is no snapshot or every slot matches again. Passes run in order: an
     * unrestorable check, emptying slots that should be empty, refilling, then a final comparison
     * that names the first mismatch.
     */
    private String isOwnTurnEnabled() {
        if (!cacheValid || slotItems == null) return null;
        scanning = true;
        try {
            if (SettingsForm3.limit > 0
                && (GameConstants.isShopScreen(SettingsForm3.limit)
                    || GameConstants.isLoadingScreen(SettingsForm3.limit))) {
                if (GameConstants.currentScreen != SettingsForm3.limit) {
                    handleCommand(SettingsForm3.limit, -2, -1, -1);
                }
                GameState.navigate(5, 1, 0);
                if (TimedWaitGate.waitMediumTimeout()) GameUtil.sleepMillis(1000);
            }
            if (Player.current().stock == null) {
                PacketSender.getInstance().requestStock(4);
                TimedWaitGate.waitSevenSecondTimeout();
            }
            String ready = findReadySlotName();
            if (ready != null) return ready;
            for (int i = 0; i < 16; i++) {
                if (!slotActive[i] && !tryPrepareSlot(i)) {
                    return new StringBuilder(slotLabelPrefix).append(i).append(slotSuffix).toString();
                }
            }
            for (int i = 0; i < 16; i++) {
                if (slotActive[i] && !ensureSlotFilled(i)) return slotName(i);
            }
            for (int i = 0; i < 16; i++) {
                Card current = (Player.current().slots != null && i < Player.current().slots.length)
                    ? Player.current().slots[i] : null;
                if (slotActive[i]) {
                    if (current == null || (current != slotItems[i] && !slotMatches(i, current))) return slotName(i);
                    continue;
                }
                if (current != null) return new StringBuilder(slotLabelPrefix).append(i)
                    .append(slotSuffix).toString();
            }
            return null;
        } finally { scanning = false; }
    }

    private static CardDef findEntryByName(String name, byte team) {
        // First pass: the title equals the name or starts with "name ("; group 2 matches any team.
        String prefix = name + " (";
        Enumeration en = CardRegistry.cache.entries.elements();
        while (en.hasMoreElements()) {
            CardDef def = (CardDef) en.nextElement();
            if (def.title == null) continue;
            if ((def.title.startsWith(prefix) || def.title.equals(name))
                && (def.group == 2 || def.group == team)) return def;
        }
        // Second pass drops the last character of the name, so "Rats" also finds "Rat".
        if (name.length() > 1) {
            String shortName = name.substring(0, name.length() - 1);
            prefix = shortName + " (";
            en = CardRegistry.cache.entries.elements();
            while (en.hasMoreElements()) {
                CardDef def = (CardDef) en.nextElement();
                if (def.title == null) continue;
                if ((def.title.startsWith(prefix) || def.title.equals(shortName))
                    && (def.group == 2 || def.group == team)) return def;
            }
        }
        // Last pass accepts any title starting with the name; each pass returns the first hit in
        // enumeration order.
        en = CardRegistry.cache.entries.elements();
        while (en.hasMoreElements()) {
            CardDef def = (CardDef) en.nextElement();
            if (def.title == null) continue;
            if (def.title.startsWith(name) && (def.group == 2 || def.group == team)) return def;
        }
        return null;
    }

    private static boolean containsMarker(String[] lines) {
        // Starts at the third line because the first two hold the task kind and name.
        for (int i = 2; i < lines.length; i++) {
            if (lines[i] != null && lines[i].trim().equals(markerTrim)) return true;
        }
        return false;
    }

    private static String parseStatusName(String s) {
        if (s == null) return s;
        String name = s.trim();
        // Drops a 9-character page prefix and one trailing period.
        if (name.startsWith(prefixPageName)) name = name.substring(9);
        if (name.endsWith(".")) name = name.substring(0, name.length() - 1);
        return name.trim();
    }

    /**
     * Maps tier to the largest requirement handled: below 20 gives 4, below 40 gives 8, below 50
     * gives 12, below 60 gives 14, and anything else gives 16, including tier 0 or below.
     */
    private static int slotSizeOf(byte tier) {
        if (tier > 0 && tier < 20) return 4;
        if (tier >= 20 && tier < 40) return 8;
        if (tier >= 40 && tier < 50) return 12;
        if (tier >= 50 && tier < 60) return 14;
        return 16;
    }

    /**
     * The last two bytes hold a big-endian 16-bit check value. A rolling sum (sum × 31 + byte,
     * kept to 16 bits) over the result must equal it, or an empty string is returned.
     */
    private static String decodeString(byte[] data) {
        int len = data.length - 2;
        byte[] result = new byte[len];
        byte[] key = {};
        int i = 0;
        while (i < len) {
            result[i] = (byte) ((data[i] & 0xFF ^ i * 13 & 0xFF ^ key[i * 7 + 3 & 0xF] & 0xFF) - (key[i & 0xF] & 0xFF) & 0xFF);
            i++;
        }
        int sum = 0;
        for (int j = 0; j < len; j++) sum = sum * 31 + (result[j] & 0xFF) & 0xFFFF;
        int expected = ((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF);
        if (sum != expected) return "";
        try { return new String(result, 0, len, "UTF-8"); } catch (Exception e) { return ""; }
    }

    /**
     * Variant 0 uses the zone named by timeZoneId; any other variant keeps the default zone.
     */
    private static Calendar getCalendarForZone(int v) {
        Calendar cal = Calendar.getInstance();
        if (v == 0) cal.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return cal;
    }

    private static String[] emptyPair;
    /**
     * Each token array is split on ";" in the static block, and every lookup indexes it with
     * variant.
     */
    private static String[] tokensN;
    private static String[] tokensM;
    private static String[] tokensX;
    private static String[] tokensW;
    private static String[] tokensS;
    private static String[] tokensA;
    private static String[] tokensT;
    private static String[] tokensU;
    private static String[] tokensQ;
    private static String[] tokensV;
    private static String[] tokensR;
    private static String prefixSlotD;
    private static String separatorB;
    private static String prefixLevelAlt;
    private static String prefixSlotC;
    private static String markerPairA;
    private static String markerPairB;
    private static String markerPairC;
    private static String markerFinishB;
    private static String prefixSlotA;
    private static String prefixSlotB;
    private static String resultMarker;
    private static String markerTrim;
    private static String statsPrefix;
    private static String suffixMsgA;
    private static String suffixMsgB;
    private static String suffixMsgC;
    private static String suffixMsgD;
    private static String suffixMsgE;
    private static String encodedTokensB;
    private static String encodedTokensC;
    private static String encodedTokensD;
    private static String encodedTokensE;
    private static String encodedTokensF;
    private static String encodedTokensG;
    private static String encodedTokensH;
    private static String encodedTokensI;
    private static String encodedTokensJ;
    private static String encodedTokensK;
    private static String encodedTokensL;
    private static String slotLabelPrefix;
    private static String slotSuffix;
    private static String slotSeparator;
    private static String prefixPageName;
    private static String timeZoneId;
    private static String msgTaskFailed;
    private static String msgTaskFailedSuffix;
    private static String msgLookupFailed;
    private static String msgParseError;
    private static String msgWaitOutcome;
    private static String msgOutcomeA;
    private static String msgNoTargetFound;
    private static String msgUnusableItem;
    private static String msgItemNotReady;
    private static String msgItemMissing;
    private static String msgRetryItemMissing;
    private static String msgNoPortal;
    private static String msgMissingTarget;
    private static String msgHighLoad;
    private static String msgNoNamedTarget;
    private static String msgRoundMinus;
    private static String msgStepDone;
    private static String msgRoundIdle;
    private static String msgAbortNoWait;
    private static String msgWaitRound;

    static {
        // initStrings must run first, because the split calls below read the encoded fields it
        // fills.
        initStrings();
        state = STATE_START;
        pendingItem = null;
        reservedItem = null;
        activeItem = null;
        pendingAction = false;
        failed = false;
        rewardPending = false;
        levelCurrent = 0;
        levelMax = 0;
        variant = 0;
        lock = new Object();
        waitingLFlag = false;
        waitingMFlag = false;
        waitingNFlag = false;
        waitingOFlag = false;
        waitingPFlag = false;
        lastDay = -1;
        trading = false;
        lastRetryMillis = 0L;
        String separator = ";";
        emptyPair = new String[]{"", ""};
        tokensN = AutoBot.split(encodedTokensB, separator);
        tokensM = AutoBot.split(encodedTokensC, separator);
        tokensX = AutoBot.split(encodedTokensD, separator);
        tokensW = AutoBot.split(encodedTokensE, separator);
        tokensU = AutoBot.split(encodedTokensF, separator);
        tokensA = AutoBot.split(encodedTokensG, separator);
        tokensT = AutoBot.split(encodedTokensH, separator);
        tokensS = AutoBot.split(encodedTokensI, separator);
        tokensQ = AutoBot.split(encodedTokensJ, separator);
        tokensV = AutoBot.split(encodedTokensK, separator);
        tokensR = AutoBot.split(encodedTokensL, separator);
    }

    private static void initStrings() {
        timeZoneId = decodeString(new byte[]{});
        slotLabelPrefix = decodeString(new byte[]{});
        slotSuffix = decodeString(new byte[]{});
        slotSeparator = decodeString(new byte[]{});
        msgTaskFailed = decodeString(new byte[]{});
        msgTaskFailedSuffix = decodeString(new byte[]{});
        prefixSlotA = decodeString(new byte[]{});
        prefixSlotB = decodeString(new byte[]{});
        msgLookupFailed = decodeString(new byte[]{});
        msgParseError = decodeString(new byte[]{});
        prefixSlotD = decodeString(new byte[]{});
        separatorB = decodeString(new byte[]{});
        prefixLevelAlt = decodeString(new byte[]{});
        prefixSlotC = decodeString(new byte[]{});
        markerPairA = decodeString(new byte[]{});
        markerPairB = decodeString(new byte[]{});
        markerPairC = decodeString(new byte[]{});
        markerFinishB = decodeString(new byte[]{});
        resultMarker = decodeString(new byte[]{44, -91, -51, -93, -77, -99, 37, 0, 74, 47, -31, -26, 28, 50, 112, -52, 101, 57, 121, 46, -47, 103, -58, -125, 36, -125, -61, 54, -113, -73, 83, -43, 107, -109, 116, 84, 81, 61, 86, -91, -44, 17, 76, 30, -40, -75, 27, -126, -89, 2, 10, 65, -74, 11, -92, -40, 15, -25, -100, 13, -9, -21, -25, 117, -102, 115, -107, -26, 0, -125});
        msgWaitOutcome = decodeString(new byte[]{});
        msgOutcomeA = decodeString(new byte[]{});
        msgNoTargetFound = decodeString(new byte[]{});
        msgUnusableItem = decodeString(new byte[]{});
        msgItemNotReady = decodeString(new byte[]{});
        msgItemMissing = decodeString(new byte[]{});
        msgRetryItemMissing = decodeString(new byte[]{});
        msgNoPortal = decodeString(new byte[]{});
        msgMissingTarget = decodeString(new byte[]{});
        msgHighLoad = decodeString(new byte[]{});
        msgNoNamedTarget = decodeString(new byte[]{});
        msgRoundMinus = decodeString(new byte[]{});
        msgStepDone = decodeString(new byte[]{});
        msgRoundIdle = decodeString(new byte[]{});
        msgAbortNoWait = decodeString(new byte[]{});
        msgWaitRound = decodeString(new byte[]{44, -91, -51, -93, -77, -99, 37, 0, 74, 47, -31, -26, 28, 18, -114, -87, -22, -94, -120, -25});
        markerTrim = decodeString(new byte[]{});
        prefixPageName = decodeString(new byte[]{});
        statsPrefix = decodeString(new byte[]{});
        suffixMsgA = decodeString(new byte[]{});
        suffixMsgB = decodeString(new byte[]{});
        suffixMsgC = decodeString(new byte[]{});
        suffixMsgD = decodeString(new byte[]{116, 103, 110, -35, 4, 3, 35, 15, -23, 104, 84, 84, -103, 52, -94, -123, -99, 0});
        suffixMsgE = decodeString(new byte[]{});
        encodedTokensB = decodeString(new byte[]{});
        encodedTokensC = decodeString(new byte[]{1, 114, 77, 64, 116, -99, 37, 0, 40, -64, -10, -66, -46, 60, -5, 35, 81, 116, -98, 39, -103, -80, 15, 117, -110, -97, -16, 110, 15, -11, 70, -43, 120, 19, 5, 6, -72, 0});
        encodedTokensD = decodeString(new byte[]{56, -69, -51, -71, -70, -99, 21, 1, 40, -64, -118, 18, 28, 53, 111, 42, 37, 107, -91, -13, -75, 22, 75, 125, -8, 75, -61, 57, 35, -30, 93, -87, 105, 0, 85, 108});
        encodedTokensE = decodeString(new byte[]{});
        encodedTokensF = decodeString(new byte[]{});
        encodedTokensG = decodeString(new byte[]{});
        encodedTokensH = decodeString(new byte[]{});
        encodedTokensI = decodeString(new byte[]{});
        encodedTokensJ = decodeString(new byte[]{});
        encodedTokensK = decodeString(new byte[]{});
        encodedTokensL = decodeString(new byte[]{});
    }

    /**
     * Same 5-second wait as awaitNSignal, but tied to the M flag; any release on the shared lock
     * ends it.
     */
    private static boolean awaitMSignal() {
        waitingMFlag = true;
        long t = System.currentTimeMillis();
        synchronized (lock) { try { lock.wait(5000); } catch (InterruptedException e) {} }
        return System.currentTimeMillis() - t < 5000;
    }

    public static void releaseMWaiters() {
        if (waitingMFlag) { synchronized (lock) { lock.notifyAll(); } waitingMFlag = false; }
    }

    private static boolean awaitPSignal() {
        waitingPFlag = true;
        long t = System.currentTimeMillis();
        synchronized (lock) { try { lock.wait(5000); } catch (InterruptedException e) {} }
        return System.currentTimeMillis() - t < 5000;
    }

    /**
     * Returns nothing and waits at most 2 seconds, so callers go on whether or not the L release
     * arrives.
     */
    public static void waitForLFlagRelease() {
        waitingLFlag = true;
        synchronized (lock) { try { lock.wait(2000); } catch (InterruptedException e) {} }
    }

    public static boolean awaitOSignal() {
        waitingOFlag = true;
        long t = System.currentTimeMillis();
        synchronized (lock) { try { lock.wait(5000); } catch (InterruptedException e) {} }
        return System.currentTimeMillis() - t < 5000;
    }

    public static void releaseOWaiters() {
        if (waitingOFlag) { synchronized (lock) { lock.notifyAll(); } waitingOFlag = false; }
    }

    /**
     * Odd slot states 3 to 9 pick costB and capB, even states 0 to 8 pick costA and capA, and
     * state 1 picks costC and capC in the upgrade path.
     */
    private static boolean isTradeItem(Card item) {
        return item.def.state == 3 || item.def.state == 5 || item.def.state == 7 || item.def.state == 9;
    }

    private static boolean isGroupAItem(Card item) {
        return item.def.state == 0 || item.def.state == 2 || item.def.state == 4
            || item.def.state == 6 || item.def.state == 8;
    }

    private static boolean isSingleUseItem(Card item) {
        return item.def.state == 1;
    }

    /**
     * Returns the first bag index holding the id at a level no higher than requiredLevel or
     * retries, or -1 if there is none.
     */
    private static int findItemIndexById(short id) {
        for (int i = 0; i < Player.current().bag.length; i++) {
            if (Player.current().bag[i] != null && Player.current().bag[i].def.id == id
                && (Player.current().bag[i].level <= requiredLevel || Player.current().bag[i].level <= SettingsForm3.retries)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Requests stock (code 4) when it is unknown, then returns the first stock card with that id,
     * or null.
     */
    private static Card findOwnedItem(int id) {
        if (Player.current().stock == null) {
            PacketSender.getInstance().requestStock(4);
            TimedWaitGate.waitSevenSecondTimeout();
        }
        Card[] stock = Player.current().stock;
        if (stock == null) return null;
        for (int i = 0; i < stock.length; i++) {
            Card c = stock[i];
            if (c != null && c.def.id == id) return c;
        }
        return null;
    }

    /**
     * Adds up tokenValues for bag items with state 26 and id 4 or less, the same filter the
     * upgrade loop uses.
     */
    private static int countTokenItems() {
        Card[] bag = Player.current().bag;
        int total = 0;
        for (int i = 0; i < bag.length; i++) {
            Card c = bag[i];
            if (c != null && c.def.state == 26 && c.def.id <= 4) {
                total += GameState.tokenValues[c.def.id];
            }
        }
        return total;
    }

}
