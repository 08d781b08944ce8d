/*
 * Runs an automated quest loop for the player through a per-frame update() state machine keyed by
 * the static phase: it takes a quest, equips or buys the quest item, travels to a hunting map,
 * works until the progress count is met, turns the quest in and repeats. Two static parsers are
 * fed server dialog and chat text, parseQuestText and parseStatusLine, and they set phase,
 * currentRecipe and the targetA/targetB counters that update() reads. Blocking waitFor* helpers
 * wait on one shared monitor with timeouts, and the public wakeWaiting* methods release them. A
 * per-instance snapshot of the equipment, reloaded when the day of month changes, lets finishCycle
 * put every worn item back before control is handed on.
 */
package app.strings2;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.TimeZone;

public final class AutoPlayer extends BotController {
    /**
     * Quest state shared by every instance. It is -2 before any quest menu has answered, -1 after
     * a cancel or first reply, and 0 when the current quest is dropped and must be restarted.
     * Values 1 to 5 are the quest kinds picked by parseQuestText.
     */
    public static int phase = -2;
    private static final Object lock = new Object();
    /**
     * Each waiting flag is set by its waiter before it blocks. The matching wake method only
     * notifies while the flag is set, and then clears it.
     */
    private static boolean waitingL = false;
    private static boolean waitingM = false;
    /**
     * Quest item found by findRecipe, or null after a cancel. Its category indexes the equipment
     * array, its id is compared with item type ids, and its tier is compared with the player
     * level.
     */
    public static UnitType currentRecipe;
    /**
     * Item withdrawn from storage while preparing the quest item. The cleanup branch of update()
     * puts it back.
     */
    private static Item2 pendingSlotItem = null;
    /**
     * Bag item that was equipped for the quest. Cleanup then re-equips pendingItem in its place.
     */
    private static Item2 pendingBagItem = null;
    /**
     * Whatever was worn in the recipe's equipment category before preparation. It is restored
     * during cleanup and then nulled.
     */
    private static Item2 pendingItem = null;

    /**
     * Set once the quest's goal is met, either by the counters or by a flag token in the dialog.
     * update() then turns the quest in instead of hunting.
     */
    private static boolean hasTarget = false;
    /**
     * Stops all quest work for the session. update() then returns pending items and calls
     * finishCycle.
     */
    private static boolean errorFlag = false;
    /**
     * Current progress count. Together with targetB it drives the hunt loop, which runs while
     * targetA < targetB.
     */
    private static int targetA;
    /**
     * Count the quest needs, parsed from the "done/needed" text of the quest dialog.
     */
    private static int targetB;
    /**
     * Set by parseStatusLine on a failure message. The next update() either spends a reset item or
     * ends the cycle.
     */
    private static boolean failed = false;
    private static boolean waitingN = false;
    private static boolean waitingO = false;
    private static boolean waitingP = false;
    /**
     * Day of month when the daily counters were last cleared. It is -1 until the first
     * resetSession.
     */
    private static int lastDay = -1;
    /**
     * Number of quests turned in today; it goes up only in the turn-in step of update().
     */
    private static int winCount;
    /**
     * Number of quests taken or restarted today. toString shows it next to winCount.
     */
    private static int attemptCount;
    /**
     * Makes the party position log happen only once per visit to the hunting map. update() clears
     * it when the player leaves that map.
     */
    private static boolean followingFlag = false;
    /**
     * Time of the last requestZone call. It keeps zone refreshes to at most one per 30 seconds
     * when no fixed zone is set.
     */
    private static long lastCheckTime = 0;
    /**
     * Once set, the optional storage-menu visit at the dropDelay map is skipped until something
     * clears it again.
     */
    private static boolean skipNext;
    /**
     * The equipment snapshot is held in 16 parallel arrays indexed by equipment slot. slots keeps
     * the item objects; the other arrays keep the attributes used by matchesSlot when the object
     * itself has been replaced.
     */
    private Item2[] slots;
    private boolean[] slotRanked;
    private boolean[] slotLocked;
    private int[] slotExtras;
    /**
     * True where the snapshot slot held an item. Inactive slots are expected to be empty when the
     * equipment is restored.
     */
    private boolean[] slotActive;
    /**
     * True once loadSlots has filled the arrays; clearSlots resets it so the next refreshSlots
     * loads them again.
     */
    private boolean slotsReady = false;
    private int lastSlotDay = -1;
    /**
     * True only while isLeaderTurn runs, so other code can ask isBuildingStatus whether a restore
     * is under way.
     */
    private boolean buildingStatus = false;
    /**
     * Number of reset items used today. It is compared with SettingsForm3.volume to decide whether
     * another reset is allowed.
     */
    private static byte goalLevel;
    /**
     * Makes checkIdleState send the player to a safe spot only once per quest. parseQuestText
     * clears it on the current screen.
     */
    private boolean navigated = false;
    /**
     * One-shot request set by requestRetry and consumed by consumeRetryFlag, or dropped once the
     * player is already in a town or safe map.
     */
    private boolean retryPending = false;
    /**
     * Record at index 0 whose cost is used as the hunting map id when SettingsForm3.speedLimit is
     * not set.
     */
    private RecordDef fallbackScreen;
    private short[] slotItemIds;
    /**
     * Levels are kept as bytes and read back with & 255. For example, level 200 is stored as -56
     * and read as 200.
     */
    private byte[] slotTiers;

    /**
     * currentCount and currentLimit mirror targetA and targetB for the status text in toString.
     */
    private static int currentCount;
    private static int currentLimit;
    /**
     * Language variant, 0 or 1, set only in resetSession. It indexes every split reply array and
     * picks the calendar time zone.
     */
    private static byte modeIndex;

    /**
     * Text constants, filled in once by initStrings and used both to match server text and to
     * build log lines.
     */
    private static String TZ_ID;
    private static String SLOT_LABEL_PREFIX;
    private static String EMPTY_SLOT_SUFFIX;
    private static String SEPARATOR;
    private static String STOP_PREFIX;
    private static String CLOSING_TEXT;
    private static String STATUS_PREFIX;
    private static String BAG_PREFIX;
    private static String UNKNOWN_PREFIX;
    private static String ERROR_TEXT;
    private static String RESULT_PREFIX;
    private static String MID_MARKER;
    private static String ALT_SLOT_PREFIX;
    private static String PAGE_TEXT;
    private static String openTokenA;
    private static String endTokenB;
    private static String beginTokenB;
    private static String endMarker;
    private static String OK_REPLY;
    private static String LOW_PROGRESS;
    private static String NO_PROGRESS;
    private static String SKIP;
    private static String NO_ITEM;
    private static String BUSY;
    private static String MISSING_ITEM;
    private static String NO_TICKET;
    private static String NO_PORTAL;
    private static String BLOCKED;
    private static String WEAK;
    private static String NO_TARGET;
    private static String IDLE_LABEL;
    private static String RETRY_PREFIX;
    private static String RESET_LABEL;
    private static String FULL_BAG;
    private static String PROGRESS_PREFIX;
    private static String FLAG_TOKEN;
    private static String PREFIX_TEXT;
    private static String STATUS_HEADER;
    private static String TIER_ONE_LABEL;
    private static String TIER_TWO_LABEL;
    private static String TIER_THREE_LABEL;
    private static String TIER_FOUR_LABEL;
    private static String TIER_FIVE_LABEL;
    private static String TIER_SPLIT_TEXT;
    private static String FIRST_TOKEN_TEXT;
    private static String FOURTH_TOKEN_TEXT;
    private static String SLOT_TOKEN_TEXT;
    private static String READY_REPLY_TEXT;
    private static String PAUSED_REPLY_TEXT;
    private static String REPLY_TEXT_C;
    private static String TIER_REPLY_TEXT;
    private static String LEVEL_MARKER_TEXT;
    private static String LAST_REPLIES;
    private static String SUFFIX_TEXT;

    /**
     * Reply variants split on ';' and indexed by modeIndex, so each source text needs at least two
     * parts.
     */
    private static String[] EMPTY_PAIR;
    private static String[] cancelReplies;
    private static String[] firstReplies;
    private static String[] modeOneHeaders;
    private static String[] modeTwoHeaders;
    private static String[] modeThreeHeaders;
    private static String[] modeFiveHeaders;
    private static String[] markerReplies;
    private static String[] tierReplies;
    private static String[] levelMarkers;
    private static String[] markerRepliesB;
    private static String[] slotSuffixes;

    static {
        // This must run first, because every splitString call below reads a field that initStrings
        // assigns.
        initStrings();
        // Splitting "a;b" gives {"a", "b"}, so element 0 serves modeIndex 0 and element 1 serves
        // modeIndex 1.
        String sep = ";";
        // resetSession compares these two values with GameMidlet.pendingUrl, and a match selects
        // modeIndex 1.
        EMPTY_PAIR = new String[]{"", ""};
        cancelReplies = GameLoop.splitString(TIER_SPLIT_TEXT, sep);
        firstReplies = GameLoop.splitString(FIRST_TOKEN_TEXT, sep);
        modeOneHeaders = GameLoop.splitString(FOURTH_TOKEN_TEXT, sep);
        modeTwoHeaders = GameLoop.splitString(SLOT_TOKEN_TEXT, sep);
        modeThreeHeaders = GameLoop.splitString(READY_REPLY_TEXT, sep);
        modeFiveHeaders = GameLoop.splitString(PAUSED_REPLY_TEXT, sep);
        markerReplies = GameLoop.splitString(REPLY_TEXT_C, sep);
        tierReplies = GameLoop.splitString(TIER_REPLY_TEXT, sep);
        levelMarkers = GameLoop.splitString(LEVEL_MARKER_TEXT, sep);
        markerRepliesB = GameLoop.splitString(LAST_REPLIES, sep);
        slotSuffixes = GameLoop.splitString(SUFFIX_TEXT, sep);
    }

    /**
     * Handles one line of status or chat text. It returns false only for null and true for every
     * other input, whether or not the line was recognised. Failure markers are checked first, then
     * the exact OK reply, then the progress markers.
     */
    public static boolean parseStatusLine(String text) {
        if (text == null) {
            return false;
        } else {
            // A match needs both tokens somewhere in the text, in any order. match1 uses a second
            // pair of tokens.
            boolean match = text.indexOf(openTokenA) >= 0 && text.indexOf(endTokenB) >= 0;
            boolean match1 = text.indexOf(beginTokenB) >= 0 && text.indexOf(endMarker) >= 0;
            if (match) {
                failed = true;
                // volume is the daily reset allowance. Either log line is written, but failed is
                // set in both cases, so update() decides what to do next.
                if (SettingsForm3.volume > 0 && goalLevel < SettingsForm3.volume) {
                    GameLoop.log(LOW_PROGRESS);
                } else {
                    GameLoop.log(NO_PROGRESS);
                }

                return true;
            } else {
                // Setting goalLevel to volume uses up the allowance, so update() will not try a
                // reset and goes straight to finishCycle.
                if (match1) {
                    failed = true;
                    goalLevel = SettingsForm3.volume;
                    return true;
                }
            }

            // The exact OK reply marks the quest done by copying the target into the count, which
            // ends the targetA < targetB hunt loop. Only phases 4 and 5 get hasTarget here; phases
            // 1 to 3 set it in update() once on the hunting map.
            if (text.equals(OK_REPLY)) {
                targetA = targetB;
                currentCount = currentLimit;
                if (phase >= 4) {
                    hasTarget = true;
                }

                if (phase <= 4) {
                    skipNext = false;
                }

                return true;
            } else if (text.indexOf(markerReplies[modeIndex]) != -1) {
                if (phase < 4) {
                    int idxA = text.indexOf(tierReplies[modeIndex]);
                    int idxB = text.indexOf('/');

                    String strA;
                    if (modeIndex != 0) {
                        strA = text.substring(idxA + 7, idxB);
                    } else {
                        strA = text.substring(idxA + 10, idxB);
                    }

                    // A non-numeric slice is ignored and leaves the previous counts in place.
                    try {
                        currentCount = targetA = Integer.parseInt(strA);
                    } catch (NumberFormatException ignored) {
                    }
                } else if (phase == 5) {
                    // Phase 5 uses its own marker with offsets 6 or 14. Phase 4 never reaches this
                    // branch's parsing.
                    int idxA = text.indexOf(levelMarkers[modeIndex]);
                    int idxB = text.indexOf('/');

                    String strA;
                    if (modeIndex != 0) {
                        strA = text.substring(idxA + 6, idxB);
                    } else {
                        strA = text.substring(idxA + 14, idxB);
                    }

                    try {
                        currentCount = targetA = Integer.parseInt(strA);
                    } catch (NumberFormatException ignored) {
                    }
                }

                return true;
            } else if (text.indexOf(markerRepliesB[modeIndex]) != -1) {
                if (phase == 4) {
                    int idxA = text.indexOf(slotSuffixes[modeIndex]);
                    int idxB = text.indexOf('/');

                    String strA;
                    if (modeIndex != 0) {
                        strA = text.substring(idxA + 9, idxB);
                    } else {
                        strA = text.substring(idxA + 8, idxB);
                    }

                    try {
                        int count = Integer.parseInt(strA);
                        currentCount = count;
                        targetA = count;
                        if (count >= targetB) {
                            hasTarget = true;
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }

                return true;
            } else {
                // Unrecognised lines are still reported as handled.
                return true;
            }
        }
    }

    // Parses a quest dialog and sets the phase, the recipe and the progress counters.
    public static void parseQuestText(String text) {
        // While a quest is running or was dropped (phase >= 0), only a cancel is detected: a line
        // starting with "-" or containing the cancel reply. Either one drops the recipe, returns
        // to phase -1 and wakes the thread waiting on the menu.
        if (phase >= 0) {
            if (text.startsWith("-") || text.indexOf(cancelReplies[modeIndex]) != -1) {
                currentRecipe = null;
                hasTarget = false;
                phase = -1;
                SignalWaiter.notifyWaiters();
                return;
            }
        } else {
            // At phase -2 the first-contact reply only advances to -1. Any other text, or any text
            // at phase -1, is parsed as a new quest below.
            if (phase == -2 && text.startsWith(firstReplies[modeIndex])) {
                currentRecipe = null;
                phase = -1;
                SignalWaiter.notifyWaiters();
                return;
            }

            // A new quest starts clean. The current AutoPlayer screen may again move to a safe
            // spot once the target is reached.
            hasTarget = false;
            if (GameLoop.currentScreen instanceof AutoPlayer) {
                ((AutoPlayer) GameLoop.currentScreen).navigated = false;
            }

            // The first line is the header that picks the quest kind, and the first match wins.
            // Kinds 2, 3 and 5 can be switched off in settings, and kind 4 also needs a nonzero
            // difficultyIndex. Anything else gives phase 0, which update() treats as "restart".
            String[] lines = GameLoop.splitString(text, "\n");
            if (lines[0].equals(modeOneHeaders[modeIndex])) {
                phase = 1;
            } else if (lines[0].equals(modeTwoHeaders[modeIndex]) && !SettingsForm3.skipModeTwo) {
                phase = 2;
            } else if (lines[0].equals(modeThreeHeaders[modeIndex]) && !SettingsForm3.skipModeThree) {
                phase = 3;
            } else if (lines[0].startsWith(markerRepliesB[modeIndex]) && SettingsForm3.difficultyIndex != 0) {
                phase = 4;
            } else if (lines[0].equals(modeFiveHeaders[modeIndex]) && !SettingsForm3.skipModeFive) {
                phase = 5;
            } else {
                phase = 0;
            }

            if (phase != 0) {
                if (phase < 4) {
                    boolean parseFlag = SettingsForm3.parseFlag;
                    if (lines[1].startsWith(STATUS_PREFIX) && lines[2].startsWith(BAG_PREFIX)) {
                        String name = stripName(lines[1].substring(10));
                        String counts = lines[2].substring(12).trim();
                        int slash = counts.indexOf('/');
                        String done = counts.substring(0, slash);
                        int space = counts.indexOf(' ', slash);
                        String needed = space > 0 ? counts.substring(slash + 1, space) : counts.substring(slash + 1);
                        try {
                            currentCount = targetA = Integer.parseInt(done);
                            currentLimit = targetB = Integer.parseInt(needed);
                            // An unknown name is turned into an exception so that it shares the
                            // catch with NumberFormatException. Both log the error text and set
                            // errorFlag. The class type limits recipes to those matching the
                            // player's class.
                            if ((currentRecipe = findRecipe(name, (byte) Player.getInstance().classType)) == null) {
                                throw new Exception(UNKNOWN_PREFIX.concat(String.valueOf(name)));
                            }

                            // A flag token on any later line means the goal is already met.
                            // Otherwise skipNext is cleared so the storage visit may run again.
                            if (hasFlagToken(lines)) {
                                hasTarget = true;
                            } else {
                                skipNext = false;
                            }
                        } catch (Exception e) {
                            GameLoop.log(ERROR_TEXT);
                            errorFlag = true;
                        }
                    } else {
                        GameLoop.log(ERROR_TEXT);
                        errorFlag = true;
                    }
                } else if (phase == 4) {
                    boolean parseFlag = SettingsForm3.parseFlag;
                    if (lines[1].startsWith(RESULT_PREFIX)) {
                        String rest = lines[1].substring(20);
                        int mid = rest.indexOf(MID_MARKER);
                        // mid <= 0 rejects both a missing marker and an empty name. This path
                        // returns without the notifyWaiters call at the end.
                        if (mid <= 0) {
                            GameLoop.log(ERROR_TEXT);
                            errorFlag = true;
                            return;
                        }

                        String name = rest.substring(0, mid);
                        String counts = rest.substring(mid + 9);
                        int slash = counts.indexOf('/');
                        String done = counts.substring(0, slash);
                        String needed = counts.substring(slash + 1).trim();
                        try {
                            currentCount = targetA = Integer.parseInt(done);
                            currentLimit = targetB = Integer.parseInt(needed);
                            if ((currentRecipe = findRecipe(name, (byte) Player.getInstance().classType)) == null) {
                                throw new Exception(UNKNOWN_PREFIX.concat(String.valueOf(name)));
                            }

                            if (hasFlagToken(lines)) {
                                hasTarget = true;
                            } else if (slotsForLevel(currentRecipe.tier) < targetB) {
                                phase = 0;
                            }
                        } catch (Exception e) {
                            GameLoop.log(ERROR_TEXT);
                            errorFlag = true;
                        }
                    } else if (lines[1].startsWith(STATUS_PREFIX) && lines.length > 2 && lines[2].startsWith(ALT_SLOT_PREFIX)) {
                        String name = stripName(lines[1].substring(10));
                        String counts = lines[2].substring(11).trim();
                        int slash = counts.indexOf('/');
                        String done = counts.substring(0, slash);
                        int space = counts.indexOf(' ', slash);
                        String needed = space > 0 ? counts.substring(slash + 1, space) : counts.substring(slash + 1);
                        try {
                            currentCount = targetA = Integer.parseInt(done);
                            currentLimit = targetB = Integer.parseInt(needed);
                            if ((currentRecipe = findRecipe(name, (byte) Player.getInstance().classType)) == null) {
                                throw new Exception(UNKNOWN_PREFIX.concat(String.valueOf(name)));
                            }

                            if (hasFlagToken(lines)) {
                                hasTarget = true;
                            } else if (slotsForLevel(currentRecipe.tier) < targetB) {
                                phase = 0;
                            }
                        } catch (Exception e) {
                            GameLoop.log(ERROR_TEXT);
                            errorFlag = true;
                        }
                    } else {
                        GameLoop.log(ERROR_TEXT);
                        errorFlag = true;
                    }
                } else if (phase == 5) {
                    boolean parseFlag = SettingsForm3.parseFlag;
                    if (lines[1].startsWith(STATUS_PREFIX) && lines[2].startsWith(PAGE_TEXT)) {
                        String name = stripName(lines[1].substring(10));
                        String counts = lines[2].substring(14).trim();
                        int slash = counts.indexOf('/');
                        String done = counts.substring(0, slash);
                        int space = counts.indexOf(' ', slash);
                        String needed = space > 0 ? counts.substring(slash + 1, space) : counts.substring(slash + 1);
                        try {
                            currentCount = targetA = Integer.parseInt(done);
                            currentLimit = targetB = Integer.parseInt(needed);
                            if ((currentRecipe = findRecipe(name, (byte) Player.getInstance().classType)) == null) {
                                throw new Exception(UNKNOWN_PREFIX.concat(String.valueOf(name)));
                            }

                            if (hasFlagToken(lines)) {
                                hasTarget = true;
                            } else {
                                GameLoop.serverLink.reset();
                            }
                        } catch (Exception e) {
                            GameLoop.log(ERROR_TEXT);
                            errorFlag = true;
                        }
                    } else {
                        GameLoop.log(ERROR_TEXT);
                        errorFlag = true;
                    }
                }

                // A recipe above the player's level cannot be used, so the quest is dropped for a
                // restart.
                if (currentRecipe != null && currentRecipe.tier > Player.getInstance().level) {
                    phase = 0;
                }
            }

            // Wakes the thread blocked on the quest menu, whatever the outcome of the parse.
            SignalWaiter.notifyWaiters();
        }
    }

    private static boolean hasFlagToken(String[] lines) {
        for (int i = 2; i < lines.length; i++) {
            if (lines[i] != null && lines[i].trim().equals(FLAG_TOKEN)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Trims the text, cuts a 9-character prefix when PREFIX_TEXT starts it, drops one trailing
     * '.', and trims again. For example, "  Name. " becomes "Name". Null is returned unchanged.
     */
    private static String stripName(String text) {
        if (text == null) {
            return text;
        }

        String name = text.trim();
        if (name.startsWith(PREFIX_TEXT)) {
            name = name.substring(9);
        }

        if (name.endsWith(".")) {
            name = name.substring(0, name.length() - 1);
        }

        return name.trim();
    }

    /**
     * Fires at most once per quest: only when the goal is met, no move was made yet, and the
     * player is outside town and safe maps. A true result tells update() to end this frame.
     */
    private boolean checkIdleState() {
        if (hasTarget && !navigated && !GameState.isTownMap(GameState.currentMap) && !GameState.isSafeMap(GameState.currentMap)) {
            navigated = true;
            BotController.moveToSafeSpot();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the first bag index holding the recipe id at a level within targetB or within
     * SettingsForm3.cellSize, or -1 when there is none. tryUseAlternate applies the same level
     * rule to storage.
     */
    private static int findSlotByItem(short targetId) {
        for (int slotIdx = 0; slotIdx < Player.getInstance().bag.length; ++slotIdx) {
            if (Player.getInstance().bag[slotIdx] != null && Player.getInstance().bag[slotIdx].type.id == targetId && (Player.getInstance().bag[slotIdx].level <= targetB || Player.getInstance().bag[slotIdx].level <= SettingsForm3.cellSize)) {
                return slotIdx;
            }
        }

        return -1;
    }

    /**
     * Level bands: 1-19 gives 4, 20-39 gives 8, 40-49 gives 12, 50-59 gives 14, and everything
     * else gives 16, including 0 and negative bytes.
     */
    private static int slotsForLevel(byte level) {
        if (level > 0 && level < 20) {
            return 4;
        } else if (level >= 20 && level < 40) {
            return 8;
        } else if (level >= 40 && level < 50) {
            return 12;
        } else if (level >= 50 && level < 60) {
            return 14;
        } else {
            return 16;
        }
    }

    /**
     * Blocks for up to 2 seconds and reports nothing, so callers re-check the state afterwards.
     */
    public static void waitForL() {
        waitingL = true;
        synchronized (lock) {
            try {
                lock.wait(2000L);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public static void wakeWaitingL() {
        if (waitingL) {
            synchronized (lock) {
                lock.notifyAll();
            }

            waitingL = false;
        }
    }

    /**
     * Returns true when woken before 5 seconds pass and false on timeout. An interrupt also ends
     * the wait early and counts as woken. Because the monitor is shared, a wake aimed at another
     * waiter ends this wait too.
     */
    private static boolean waitForM() {
        waitingM = true;
        long startTime = System.currentTimeMillis();
        synchronized (lock) {
            try {
                lock.wait(5000L);
            } catch (InterruptedException ignored) {
            }
        }

        return System.currentTimeMillis() - startTime < 5000L;
    }

    /**
     * Notifies only while a waitForM call has its flag set. A wake that arrives before the flag is
     * set is dropped.
     */
    public static void wakeWaitingM() {
        if (waitingM) {
            synchronized (lock) {
                lock.notifyAll();
            }

            waitingM = false;
        }
    }

    /**
     * Same timing rules as waitForM. cycleTarget and the storage paths use it as the first check
     * that the storage menu opened.
     */
    public static boolean waitForN() {
        waitingN = true;
        long startTime = System.currentTimeMillis();
        synchronized (lock) {
            try {
                lock.wait(5000L);
            } catch (InterruptedException ignored) {
            }
        }

        return System.currentTimeMillis() - startTime < 5000L;
    }

    public static void wakeWaitingN() {
        if (waitingN) {
            synchronized (lock) {
                lock.notifyAll();
            }

            waitingN = false;
        }
    }

    /**
     * Same timing rules as waitForM. A false result means the storage window never confirmed, and
     * callers give up on it.
     */
    public static boolean waitForO() {
        waitingO = true;
        long startTime = System.currentTimeMillis();
        synchronized (lock) {
            try {
                lock.wait(5000L);
            } catch (InterruptedException ignored) {
            }
        }

        return System.currentTimeMillis() - startTime < 5000L;
    }

    public static void wakeWaitingO() {
        if (waitingO) {
            synchronized (lock) {
                lock.notifyAll();
            }

            waitingO = false;
        }
    }

    /**
     * Same timing rules as waitForM. update() waits on it after using a reset item and counts the
     * reset only when it returns true.
     */
    private static boolean waitForP() {
        waitingP = true;
        long startTime = System.currentTimeMillis();
        synchronized (lock) {
            try {
                lock.wait(5000L);
            } catch (InterruptedException ignored) {
            }
        }

        return System.currentTimeMillis() - startTime < 5000L;
    }

    public static void wakeWaitingP() {
        if (waitingP) {
            synchronized (lock) {
                lock.notifyAll();
            }

            waitingP = false;
        }
    }

    /**
     * Matches by object identity only, so it finds the exact snapshot item if it still sits in the
     * pool.
     */
    private static Item2 findSameItem(Item2 item, Item2[] pool) {
        if (item != null && pool != null) {
            for (int i = 0; i < pool.length; i++) {
                if (pool[i] == item) {
                    return pool[i];
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Falls back to matching attributes, which finds an equal item even when the pool holds a new
     * object for it.
     */
    private Item2 findMatchingItem(int slotIdx, Item2[] pool) {
        if (pool == null) {
            return null;
        } else {
            for (int i = 0; i < pool.length; i++) {
                if (matchesSlot(slotIdx, pool[i])) {
                    return pool[i];
                }
            }

            return null;
        }
    }

    /**
     * All five recorded attributes must agree: type id, level, isNew, active and healthMax. A null
     * item or type never matches.
     */
    private boolean matchesSlot(int slotIdx, Item2 item) {
        if (item != null && item.type != null) {
            return item.type.id == slotItemIds[slotIdx] && item.level == (slotTiers[slotIdx] & 255) && item.isNew == slotRanked[slotIdx] && item.active == slotLocked[slotIdx] && item.healthMax == slotExtras[slotIdx];
        } else {
            return false;
        }
    }

    /**
     * Looks in the bag, preferring the same object and then any equal item. findCachedSlotItem
     * does the same in storage.
     */
    private Item2 findBagItem(int slotIdx) {
        Item2[] pool = Player.getInstance().bag;
        Item2 found = findSameItem(slots[slotIdx], pool);
        return found != null ? found : findMatchingItem(slotIdx, pool);
    }

    private Item2 findCachedSlotItem(int slotIdx) {
        Item2[] pool = Player.getInstance().storage;
        Item2 found = findSameItem(slots[slotIdx], pool);
        return found != null ? found : findMatchingItem(slotIdx, pool);
    }

    /**
     * When the storage list is unknown it is requested first, with sendByteN(4) followed by a
     * wait. The result is null if the list is still missing or holds no item of that type id;
     * otherwise it is the first match.
     */
    private static Item2 findCachedItem(int itemType) {
        if (Player.getInstance().storage == null) {
            PacketSender.getInstance().sendByteN(4);
            SignalWaiter.waitLong();
        }

        Item2[] cached;
        if ((cached = Player.getInstance().storage) == null) {
            return null;
        } else {
            for (int idx = 0; idx < cached.length; ++idx) {
                Item2 slot = cached[idx];
                if (slot != null && slot.type.id == itemType) {
                    return slot;
                }
            }

            return null;
        }
    }

    /**
     * Adds up foodValue for bag items of category 26 whose id is at most 4, using the id as the
     * table index. The total feeds the upgrade progress in update().
     */
    private static int sumFoodValue() {
        Item2[] pool = Player.getInstance().bag;
        int total = 0;
        for (int i = 0; i < pool.length; i++) {
            Item2 entry;
            if ((entry = pool[i]) != null && entry.type.category == 26 && entry.type.id <= 4) {
                total += EffectTypes.foodValue[entry.type.id];
            }
        }

        return total;
    }

    /**
     * Uses the item's display name when there is one. Otherwise it builds prefix, index,
     * separator, item id, " +", tier and ")", with 0 for any missing array.
     */
    private String slotLabel(int slotIdx) {
        return slots != null && slots[slotIdx] != null && slots[slotIdx].type != null && slots[slotIdx].type.displayName != null ? slots[slotIdx].type.displayName : SLOT_LABEL_PREFIX + slotIdx + SEPARATOR + (slotItemIds == null ? 0 : slotItemIds[slotIdx]) + " +" + (slotTiers == null ? 0 : slotTiers[slotIdx] & 255) + ")";
    }

    /**
     * Drops the snapshot and clears slotsReady, so the next refreshSlots takes a fresh copy of the
     * equipment.
     */
    private void clearSlots() {
        slots = null;
        slotItemIds = null;
        slotTiers = null;
        slotRanked = null;
        slotLocked = null;
        slotExtras = null;
        slotActive = null;
        slotsReady = false;
    }

    /**
     * Copies the first 16 equipment entries into the parallel arrays. Entries past the end of a
     * shorter pool, and entries without a type, are marked inactive.
     */
    private void loadSlots(int day) {
        slots = new Item2[16];
        slotItemIds = new short[16];
        slotTiers = new byte[16];
        slotRanked = new boolean[16];
        slotLocked = new boolean[16];
        slotExtras = new int[16];
        slotActive = new boolean[16];
        Item2[] pool = Player.getInstance().equipment;

        for (int i = 0; i < 16; i++) {
            Item2 entry = pool != null && i < pool.length ? pool[i] : null;
            if (entry != null && entry.type != null) {
                slots[i] = entry;
                slotItemIds[i] = entry.type.id;
                slotTiers[i] = (byte) entry.level;
                slotRanked[i] = entry.isNew;
                slotLocked[i] = entry.active;
                slotExtras[i] = entry.healthMax;
                slotActive[i] = true;
            } else {
                slotActive[i] = false;
            }
        }

        lastSlotDay = day;
        slotsReady = true;
    }

    /**
     * Takes at most one snapshot per day: Calendar field 5 is DAY_OF_MONTH in the mode's time
     * zone. Nothing happens until the player and its equipment exist.
     */
    private void refreshSlots() {
        if (Player.getInstance() != null && Player.getInstance().equipment != null) {
            int day = calendarFor(modeIndex).get(5);
            if (slotsReady) {
                if (lastSlotDay == day) {
                    return;
                }

                clearSlots();
            }

            loadSlots(day);
        }
    }

    /**
     * Mode 0 switches to the TZ_ID zone; other modes keep the default zone.
     */
    private static Calendar calendarFor(int mode) {
        Calendar calendar = Calendar.getInstance();
        if (mode == 0) {
            calendar.setTimeZone(TimeZone.getTimeZone(TZ_ID));
        }

        return calendar;
    }

    /**
     * An empty equipment slot never matches. Otherwise the slot matches on the same object or on
     * equal attributes.
     */
    private boolean slotMatches(int slotIdx) {
        Item2[] pool = Player.getInstance().equipment;
        Item2 entry = pool != null && slotIdx < pool.length ? pool[slotIdx] : null;
        if (entry == null) {
            return false;
        } else {
            return entry == slots[slotIdx] ? true : matchesSlot(slotIdx, entry);
        }
    }

    /**
     * Reports the first active snapshot slot whose item is neither worn nor in the bag nor in
     * storage, so the restore can stop before moving anything. It returns null when every item is
     * available.
     */
    private String nextSlotLabel() {
        if (Player.getInstance().storage == null) {
            PacketSender.getInstance().sendByteN(4);
            SignalWaiter.waitLong();
        }

        for (int slotIdx = 0; slotIdx < 16; ++slotIdx) {
            if (slotActive[slotIdx] && !slotMatches(slotIdx) && findBagItem(slotIdx) == null && findCachedSlotItem(slotIdx) == null) {
                return slotLabel(slotIdx);
            }
        }

        return null;
    }

    /**
     * Polls the equipment up to 20 times at 150 ms, about 3 seconds. Mode 0 waits for the slot to
     * empty; mode 1 waits for the expected object or an equal item. Any other mode just runs out
     * and returns false.
     */
    private boolean waitBagItem(int slotIdx, int mode, Item2 expect) {
        for (int tries = 0; tries < 20; ++tries) {
            Item2[] pool = Player.getInstance().equipment;
            Item2 entry = pool != null && slotIdx < pool.length ? pool[slotIdx] : null;
            if (mode == 0) {
                if (entry == null) {
                    return true;
                }
            } else if (mode == 1) {
                if (entry == expect) {
                    return true;
                }

                if (entry != null && matchesSlot(slotIdx, entry)) {
                    return true;
                }
            }

            GameController.sleepQuietly(150L);
        }

        return false;
    }

    /**
     * Unequips a slot the snapshot had empty. It first needs a free bag cell from cycleTarget,
     * then sends sendByteD and waits for the slot to clear. A slot that is already empty counts as
     * done.
     */
    private boolean tryPlaceSlot(int slotIdx) {
        Item2[] pool = Player.getInstance().equipment;
        if (pool != null && slotIdx < pool.length && pool[slotIdx] != null) {
            if (!cycleTarget()) {
                return false;
            } else {
                PacketSender.getInstance().sendByteD(slotIdx);
                return waitBagItem(slotIdx, 0, null);
            }
        } else {
            return true;
        }
    }

    /**
     * Buys the quest item. Returning true means give up, and the caller sets errorFlag; returning
     * false means carry on or try again next frame. minLevel comes from the buy setting: -1 never
     * buys, 0 always buys, and other values buy only when the recipe tier is below them.
     */
    private boolean tryUseSelectedItem() {
        int minLevel;
        switch (SettingsForm3.modeIndex) {
            case 0:
                minLevel = -1;
                break;
            case 1:
                minLevel = 40;
                break;
            case 2:
            default:
                minLevel = 50;
                break;
            case 3:
                minLevel = 60;
                break;
            case 4:
                minLevel = 70;
                break;
            case 5:
                minLevel = 0;
        }

        // For example, with setting 3 (minLevel 60), tier 55 is bought and tier 65 is skipped.
        // Cases 2 and any unlisted value share minLevel 50.
        if (minLevel >= 0 && (minLevel <= 0 || currentRecipe.tier < minLevel)) {
            // Buying is only done on a safe map; otherwise the player is sent to the gridWidth map
            // and the call is retried.
            if (!GameState.isSafeMap(GameState.currentMap)) {
                onCommand(SettingsForm3.gridWidth, -2, -1, -1);
                return false;
            } else {
                // Each recipe category opens a different shop page through openMenu's first and
                // third arguments.
                if (currentRecipe.category == 1) {
                    EffectTypes.openMenu(0, 0, 0);
                } else if (currentRecipe.category == 8) {
                    EffectTypes.openMenu(1, 0, 4);
                } else if (currentRecipe.category == 6) {
                    EffectTypes.openMenu(1, 0, 3);
                } else if (currentRecipe.category == 4) {
                    EffectTypes.openMenu(1, 0, 2);
                } else if (currentRecipe.category == 2) {
                    EffectTypes.openMenu(1, 0, 1);
                } else if (currentRecipe.category == 0) {
                    EffectTypes.openMenu(1, 0, 0);
                } else if (currentRecipe.category == 9) {
                    EffectTypes.openMenu(2, 0, 3);
                } else if (currentRecipe.category == 7) {
                    EffectTypes.openMenu(2, 0, 2);
                } else if (currentRecipe.category == 5) {
                    EffectTypes.openMenu(2, 0, 1);
                } else if (currentRecipe.category == 3) {
                    EffectTypes.openMenu(2, 0, 0);
                }

                // With no shop response within the long wait, the quest is given up rather than
                // retried.
                if (!SignalWaiter.waitLongest()) {
                    GameLoop.log(NO_ITEM + currentRecipe.displayName);
                    return true;
                } else {
                    int classType = Player.getInstance().classType;
                    Item2[] itemList = null;
                    // Class type 1 has its own lists for the even categories, while odd categories
                    // share one list.
                    switch (currentRecipe.category) {
                        case 0:
                            itemList = classType == 1 ? EffectTypes.shopCategory0TypeOne : EffectTypes.shopCategory0TypeOther;
                            break;
                        case 1:
                            itemList = EffectTypes.shopCategory1;
                            break;
                        case 2:
                            itemList = classType == 1 ? EffectTypes.shopCategory2TypeOne : EffectTypes.shopCategory2TypeOther;
                            break;
                        case 3:
                            itemList = EffectTypes.shopCategory3;
                            break;
                        case 4:
                            itemList = classType == 1 ? EffectTypes.shopCategory4TypeOne : EffectTypes.shopCategory4TypeOther;
                            break;
                        case 5:
                            itemList = EffectTypes.shopCategory5;
                            break;
                        case 6:
                            itemList = classType == 1 ? EffectTypes.shopCategory6TypeOne : EffectTypes.shopCategory6TypeOther;
                            break;
                        case 7:
                            itemList = EffectTypes.shopCategory7;
                            break;
                        case 8:
                            itemList = classType == 1 ? EffectTypes.shopCategory8TypeOne : EffectTypes.shopCategory8TypeOther;
                            break;
                        case 9:
                            itemList = EffectTypes.shopCategory9;
                    }

                    if (itemList == null) {
                        GameLoop.log(NO_ITEM + currentRecipe.displayName);
                        return true;
                    } else {
                        Item2 item = null;

                        for (int i = 0; i < itemList.length; i++) {
                            if (itemList[i].type.id == currentRecipe.id) {
                                item = itemList[i];
                                break;
                            }
                        }

                        // sendByteTwo asks for the item's details. If the reply arrives and the
                        // price in stage exceeds the player's gold, the purchase is abandoned.
                        // Otherwise one unit is bought, including when no reply came, and the next
                        // frame sees it in the bag.
                        if (item != null) {
                            PacketSender.getInstance().sendByteTwo(item.kind, item.healthLimit);
                            if (SignalWaiter.waitLong() && item.stage > Player.getInstance().gold) {
                                GameLoop.log(BUSY + item.type.displayName);
                                return true;
                            } else {
                                PacketSender.getInstance().sendTwoBytesShort(item.kind, item.healthLimit, 1);
                                SignalWaiter.waitBrief();
                                return false;
                            }
                        } else {
                            // An item the shop does not list drops the quest (phase 0) and skips
                            // the storage visit on the restart.
                            GameLoop.log(MISSING_ITEM + currentRecipe.displayName);
                            phase = 0;
                            skipNext = true;
                            return false;
                        }
                    }
                }
            }
        } else {
            // Skipped by level: with themeIndex nonzero the quest is dropped and retaken;
            // otherwise the session ends with an error.
            GameLoop.log(SKIP + currentRecipe.displayName);
            if (SettingsForm3.themeIndex != 0) {
                phase = 0;
                skipNext = true;
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Prepares the quest item in order: equip it from the bag, otherwise withdraw it from storage
     * and equip it, otherwise buy it. The previously worn item is remembered first so cleanup can
     * restore it. Here, false means the item is on its way and true means failure.
     */
    private boolean tryPrepareSelected() {
        pendingItem = Player.getInstance().equipment[currentRecipe.category];
        if ((pendingBagItem = Player.findItem(currentRecipe.id)) != null) {
            PacketSender.getInstance().sendByteO(pendingBagItem.healthLimit);
            // A confirmed equip returns false so update() rechecks the equipment next frame.
            // pendingBagItem stays set for cleanup.
            if (SignalWaiter.waitShort()) {
                return false;
            }

            pendingBagItem = null;
            return true;
        }

        if ((pendingSlotItem = findCachedItem(currentRecipe.id)) != null) {
            // Withdrawing needs a free bag cell. The storage menu is opened once more if the first
            // open was confirmed, then the withdraw waits on the O and M signals.
            if (GameLoop.countEmptySlots() > 0) {
                EffectTypes.openMenu(5, 0, 0);
                if (waitForN()) {
                    EffectTypes.openMenu(5, 0, 0);
                }

                if (waitForO()) {
                    PacketSender.getInstance().sendByteK(pendingSlotItem.healthLimit);
                    if (waitForM()) {
                        Item2 fetched;
                        // The withdrawn copy is looked up in the bag again so that its bag handle
                        // is used for equipping, falling back to the storage handle.
                        int handle = (fetched = Player.findItem(pendingSlotItem.type.id)) != null ? fetched.healthLimit : pendingSlotItem.healthLimit;
                        PacketSender.getInstance().sendByteO(handle);
                        if (SignalWaiter.waitShort()) {
                            GameController.sleepQuietly(1000L);
                            EffectTypes.current().closeWindow();
                            return false;
                        }
                    }
                }
            }

            pendingSlotItem = null;
            return true;
        }

        return tryUseSelectedItem();
    }

    /**
     * Kind 4 only needs the item in the bag, not worn. A storage copy above both targetB and
     * cellSize is ignored, and the item is bought instead. A successful withdraw returns false; a
     * failed one returns true.
     */
    private boolean tryUseAlternate() {
        pendingSlotItem = findCachedItem(currentRecipe.id);
        if (pendingSlotItem == null) {
            return tryUseSelectedItem();
        } else if (pendingSlotItem.level > targetB && pendingSlotItem.level > SettingsForm3.cellSize) {
            pendingSlotItem = null;
            return tryUseSelectedItem();
        } else {
            if (GameLoop.countEmptySlots() > 0) {
                EffectTypes.openMenu(5, 0, 0);
                if (waitForN()) {
                    EffectTypes.openMenu(5, 0, 0);
                }

                if (waitForO()) {
                    PacketSender.getInstance().sendByteK(pendingSlotItem.healthLimit);
                    if (waitForM()) {
                        GameController.sleepQuietly(1000L);
                        EffectTypes.current().closeWindow();
                        return false;
                    }
                }
            }

            pendingSlotItem = null;
            return true;
        }
    }

    /**
     * Restores the equipment snapshot. Steps: an optional storage visit, then a check that every
     * snapshot item can be found, then emptying slots the snapshot had empty, then refilling
     * active slots, then a final check. It returns the label of the first failing slot, or null
     * when the equipment matches the snapshot or no snapshot exists.
     */
    private String isLeaderTurn() {
        if (slotsReady && slots != null) {
            buildingStatus = true;

            try {
                // The storage menu at dropDelay is only opened when that map is a town or safe
                // map.
                if (SettingsForm3.dropDelay > 0 && (GameState.isTownMap(SettingsForm3.dropDelay) || GameState.isSafeMap(SettingsForm3.dropDelay))) {
                    if (GameState.currentMap != SettingsForm3.dropDelay) {
                        onCommand(SettingsForm3.dropDelay, -2, -1, -1);
                    }

                    EffectTypes.openMenu(5, 1, 0);
                    if (SignalWaiter.waitMedium()) {
                        GameController.sleepQuietly(1000L);
                    }
                }

                if (Player.getInstance().storage == null) {
                    PacketSender.getInstance().sendByteN(4);
                    SignalWaiter.waitLong();
                }

                String nextCheck;
                // Stopping here, before anything moves, means a missing item leaves the current
                // equipment untouched.
                if ((nextCheck = nextSlotLabel()) != null) {
                    return nextCheck;
                }

                int slot;
                // Slots the snapshot had empty are cleared before others are filled, which frees
                // bag cells for the refill.
                for (slot = 0; slot < 16; ++slot) {
                    if (!slotActive[slot] && !tryPlaceSlot(slot)) {
                        return SLOT_LABEL_PREFIX + slot + EMPTY_SLOT_SUFFIX;
                    }
                }

                for (slot = 0; slot < 16; ++slot) {
                    if (slotActive[slot] && !ensureSlotFilled(slot)) {
                        return slotLabel(slot);
                    }
                }

                // Re-reads the equipment because the packets above may not have taken effect.
                // Active slots must hold the snapshot item and inactive slots must be empty.
                for (slot = 0; slot < 16; ++slot) {
                    Item2[] pool = Player.getInstance().equipment;
                    Item2 entry = pool != null && slot < pool.length ? pool[slot] : null;
                    if (slotActive[slot]) {
                        if (entry == null || entry != slots[slot] && !matchesSlot(slot, entry)) {
                            return slotLabel(slot);
                        }
                    } else if (entry != null) {
                        return SLOT_LABEL_PREFIX + slot + EMPTY_SLOT_SUFFIX;
                    }
                }

                return null;
            } finally {
                buildingStatus = false;
            }
        } else {
            return null;
        }
    }

    /**
     * Fills one slot from the bag if possible, otherwise from storage via withdraw then equip.
     * Each equip is confirmed by polling waitBagItem. A slot that already matches needs nothing.
     */
    private boolean ensureSlotFilled(int slotIdx) {
        if (slotMatches(slotIdx)) {
            return true;
        } else {
            Item2 entry = findBagItem(slotIdx);
            if (entry != null) {
                PacketSender.getInstance().sendByteO(entry.healthLimit);
                SignalWaiter.waitShort();
                return waitBagItem(slotIdx, 1, entry);
            } else {
                if (Player.getInstance().storage == null) {
                    PacketSender.getInstance().sendByteN(4);
                    SignalWaiter.waitLong();
                }

                Item2 source = findCachedSlotItem(slotIdx);
                if (source == null) {
                    return false;
                } else if (!cycleTarget()) {
                    return false;
                } else {
                    EffectTypes.openMenu(5, 0, 0);
                    if (waitForN()) {
                        EffectTypes.openMenu(5, 0, 0);
                    }

                    if (!waitForO()) {
                        return false;
                    } else {
                        PacketSender.getInstance().sendByteK(source.healthLimit);
                        waitForM();
                        // After the withdraw, the item is looked up in the bag again because its
                        // handle there can differ from the storage handle.
                        entry = findBagItem(slotIdx);
                        if (entry == null) {
                            return false;
                        } else {
                            PacketSender.getInstance().sendByteO(entry.healthLimit);
                            SignalWaiter.waitShort();
                            return waitBagItem(slotIdx, 1, entry);
                        }
                    }
                }
            }
        }
    }

    /**
     * The three checks split categories: even 0 to 8, exactly 1, and odd 3 to 9. update() uses
     * them to choose the upgrade cost tables.
     */
    private static boolean isUsableKind(Item2 item) {
        return item.type.category == 0 || item.type.category == 2 || item.type.category == 4 || item.type.category == 6 || item.type.category == 8;
    }

    private static boolean isKindOne(Item2 item) {
        return item.type.category == 1;
    }

    private static boolean isKindThree(Item2 item) {
        return item.type.category == 3 || item.type.category == 5 || item.type.category == 7 || item.type.category == 9;
    }

    /**
     * Makes sure the bag has at least one empty cell. If it is full, storage is opened and bag
     * items are deposited one at a time, stopping as soon as a cell frees up. The quest item and
     * any item in the snapshot are never deposited. It returns false if storage cannot be listed
     * or opened.
     */
    private boolean cycleTarget() {
        if (GameLoop.countEmptySlots() > 0) {
            return true;
        } else {
            if (Player.getInstance().storage == null) {
                PacketSender.getInstance().sendByteN(4);
                SignalWaiter.waitLong();
            }

            if (Player.getInstance().storage == null) {
                return false;
            } else {
                EffectTypes.openMenu(5, 0, 0);
                if (waitForN()) {
                    EffectTypes.openMenu(5, 0, 0);
                }

                if (!waitForO()) {
                    return false;
                } else {
                    Item2[] pool = Player.getInstance().bag;
                    if (pool == null) {
                        return false;
                    } else {
                        for (int i = 0; i < pool.length; i++) {
                            Item2 entry = pool[i];
                            if (entry != null && entry.type != null && (currentRecipe == null || entry.type.id != currentRecipe.id)) {
                                boolean targeted = false;
                                if (slots != null) {
                                    for (int slot = 0; slot < 16; slot++) {
                                        if (slotActive[slot] && (entry == slots[slot] || matchesSlot(slot, entry))) {
                                            targeted = true;
                                            break;
                                        }
                                    }
                                }

                                if (!targeted) {
                                    PacketSender.getInstance().sendByteA(entry.healthLimit);
                                    waitForL();
                                    if (GameLoop.countEmptySlots() > 0) {
                                        return true;
                                    }
                                }
                            }
                        }

                        return GameLoop.countEmptySlots() > 0;
                    }
                }
            }
        }
    }

    /**
     * Resolves a dialog name to a unit type in three passes. First an exact name or "name ("
     * prefix; then the same with the last character dropped (for example "Swords" is tried as
     * "Sword"); then any name starting with the text. subCategory 2 matches every class, and any
     * other value must equal tierStage. Among several matches, the registry's enumeration order
     * decides.
     */
    private static UnitType findRecipe(String description, byte tierStage) {
        String prefix = description + " (";

        Enumeration recipeSearch;
        UnitType recipe;
        for (recipeSearch = UnitTypes.registry.types.elements(); recipeSearch.hasMoreElements(); ) {
            recipe = (UnitType) recipeSearch.nextElement();
            if (recipe.displayName != null && (recipe.displayName.startsWith(prefix) || recipe.displayName.equals(description)) && (recipe.subCategory == 2 || recipe.subCategory == tierStage)) {
                return recipe;
            }
        }

        if (description.length() > 1) {
            String shortened = description.substring(0, description.length() - 1);
            prefix = shortened + " (";

            for (recipeSearch = UnitTypes.registry.types.elements(); recipeSearch.hasMoreElements(); ) {
                recipe = (UnitType) recipeSearch.nextElement();
                if (recipe.displayName != null && (recipe.displayName.startsWith(prefix) || recipe.displayName.equals(shortened)) && (recipe.subCategory == 2 || recipe.subCategory == tierStage)) {
                    return recipe;
                }
            }
        }

        for (recipeSearch = UnitTypes.registry.types.elements(); recipeSearch.hasMoreElements(); ) {
            recipe = (UnitType) recipeSearch.nextElement();
            if (recipe.displayName != null && recipe.displayName.startsWith(description) && (recipe.subCategory == 2 || recipe.subCategory == tierStage)) {
                return recipe;
            }
        }

        return null;
    }

    /**
     * Ends a cycle. The equipment is restored first, and if that fails the bot stops with the
     * missing slot logged. It always returns true.
     */
    private boolean finishCycle(boolean waitForChat) {
        if (waitForChat) {
            GameController.sleepQuietly(3000L);
        }

        String missingSlot;
        if ((missingSlot = isLeaderTurn()) != null) {
            GameLoop.log(STOP_PREFIX + missingSlot + CLOSING_TEXT);
            // Clearing currentScreen and waking all waiters stops this controller and releases any
            // thread still blocked on a signal.
            GameLoop.currentScreen = null;
            SignalWaiter.resetAndNotifyAll();
            return true;
        } else {
            clearSlots();
            // Control goes back to a linked controller of another type. When that is a StageAction
            // in auto mode with a party leader present and a pending screen, its position is
            // logged so the party can follow.
            if (linkedController != null && !(linkedController instanceof AutoPlayer)) {
                BotController link = linkedController;
                boolean follow = link instanceof StageAction && link.autoEnabled && BotController.isLeaderPresent() && EffectTypes.partyMembers.size() > 1 && link.pendingScreen > 0;
                GameLoop.popScreen();
                if (follow) {
                    GameLoop.logPosition(link.pendingScreen, link.targetIndex, ((StageAction) link).templateIndex);
                }
            } else {
                GameLoop.currentScreen = null;
                SignalWaiter.resetAndNotifyAll();
            }

            return true;
        }
    }

    /**
     * Returns to phase -2 and clears every per-quest flag. It wakes any thread blocked in
     * waitForN/O/M/P so none stays stuck on a wait that no longer matters. Then it picks modeIndex
     * and clears the daily counters when the day of month has changed.
     */
    private void resetSession() {
        phase = -2;
        pendingSlotItem = null;
        pendingBagItem = null;
        pendingItem = null;
        hasTarget = false;
        errorFlag = false;
        failed = false;
        skipNext = false;
        retryPending = false;
        navigated = false;
        followingFlag = false;
        lastCheckTime = 0L;
        wakeWaitingN();
        wakeWaitingO();
        wakeWaitingM();
        wakeWaitingP();
        // Without a configured hunting map, fallbackScreen is loaded from record 0; otherwise
        // fastMode is derived from the configured map.
        if (SettingsForm3.speedLimit <= 0) {
            fallbackScreen = Player.recordAt(0);
        } else {
            super.fastMode = GameState.isFastMap(SettingsForm3.speedLimit);
        }

        modeIndex = 0;
        if (GameMidlet.pendingUrl != null && (GameMidlet.pendingUrl.equals(EMPTY_PAIR[0]) || GameMidlet.pendingUrl.equals(EMPTY_PAIR[1]))) {
            modeIndex = 1;
        }

        if (lastDay == -1) {
            attemptCount = 0;
            winCount = 0;
            goalLevel = 0;
            lastDay = calendarFor(modeIndex).get(5);
        } else {
            int day = calendarFor(modeIndex).get(5);
            if (day != lastDay) {
                attemptCount = 0;
                winCount = 0;
                goalLevel = 0;
                lastDay = day;
            }
        }
    }

    /**
     * Shows "header win/attempt", and for phases 1 to 5 adds the kind label and the progress. For
     * example, with 3 wins, 4 attempts, phase 2, count 5 and limit 20, it gives header, "3/4", the
     * tier-two label and "5/20".
     */
    @Override
    public final String toString() {
        String statusText = STATUS_HEADER + winCount + "/" + attemptCount;
        if (phase > 0 && phase <= 5) {
            switch (phase) {
                case 1:
                    statusText = statusText + TIER_ONE_LABEL;
                    break;
                case 2:
                    statusText = statusText + TIER_TWO_LABEL;
                    break;
                case 3:
                    statusText = statusText + TIER_THREE_LABEL;
                    break;
                case 4:
                    statusText = statusText + TIER_FOUR_LABEL;
                    break;
                case 5:
                    statusText = statusText + TIER_FIVE_LABEL;
            }

            statusText = statusText + currentCount + "/" + currentLimit;
        }

        return statusText;
    }

    /**
     * Consumes a pending retry. It moves to a safe spot and returns true only when the player is
     * outside town and safe maps; otherwise the request is just dropped.
     */
    private boolean consumeRetryFlag() {
        if (!retryPending) {
            return false;
        } else {
            retryPending = false;
            if (!GameState.isTownMap(GameState.currentMap) && !GameState.isSafeMap(GameState.currentMap)) {
                BotController.moveToSafeSpot();
                return true;
            } else {
                return false;
            }
        }
    }

    public final void requestRetry() {
        retryPending = true;
    }

    public static boolean isBuildingStatus() {
        BotController screen;
        if ((screen = GameLoop.currentScreen) instanceof AutoPlayer) {
            return ((AutoPlayer) screen).buildingStatus;
        }

        return false;
    }

    /**
     * Runs one step per call. Each branch issues at most one move, menu or packet sequence and
     * then returns, so the next call sees the updated state. Order of checks: death, failure
     * handling, the daily rollover, the active quest work for phases 1 to 5, and then taking,
     * restarting or finishing quests on a safe map.
     */
    @Override
    protected final void update() {
        refreshSlots();
        // Leaving the hunting map clears followingFlag, so the party position is logged again on
        // the next arrival.
        if (followingFlag && GameState.currentMap != SettingsForm3.speedLimit) {
            followingFlag = false;
        }

        // While dead, the bot only refreshes buildings in a safe or town map or during revival.
        // Dead elsewhere, it does nothing this frame.
        if (BotController.isPlayerDead()) {
            if (GameState.isSafeMap(GameState.currentMap) || GameState.isTownMap(GameState.currentMap)) {
                BotController.refreshBuildings(false);
                return;
            }

            if (Player.reviving) {
                BotController.refreshBuildings(false);
                return;
            }
        } else {
            if (retryPending && (GameState.isTownMap(GameState.currentMap) || GameState.isSafeMap(GameState.currentMap))) {
                retryPending = false;
            }

            // A failed quest first tries a reset if today's allowance is not used up. Item 705
            // from the bag is used, and only a confirmed use counts towards goalLevel and starts a
            // fresh session.
            if (failed) {
                if (SettingsForm3.volume > 0 && goalLevel < SettingsForm3.volume) {
                    Item2 resetItem = Player.findItem(705);
                    if (resetItem != null) {
                        PacketSender.getInstance().sendByteO(resetItem.healthLimit);
                        if (waitForP()) {
                            ++goalLevel;
                            resetSession();
                            skipNext = true;
                        }

                        return;
                    }

                    // Without the item, rank 5 or more may buy one from the special shop on a safe
                    // or town map. The frame returns after buying so the next frame can use it.
                    if (Player.getInstance().rank >= 5) {
                        if (!GameState.isSafeMap(GameState.currentMap) && !GameState.isTownMap(GameState.currentMap)) {
                            onCommand(SettingsForm3.gridWidth, -2, -1, -1);
                            return;
                        }

                        EffectTypes.openMenu(26, 0, 0);
                        SignalWaiter.waitLongest();
                        int slotIdx = -1;
                        if (EffectTypes.specialShopItems != null) {
                            for (int j = 0; j < EffectTypes.specialShopItems.length; ++j) {
                                if (EffectTypes.specialShopItems[j].type.id == 705) {
                                    slotIdx = j;
                                    break;
                                }
                            }
                        }

                        if (slotIdx >= 0) {
                            PacketSender.getInstance().sendTwoBytesShort(EffectTypes.specialShopItems[slotIdx].kind, EffectTypes.specialShopItems[slotIdx].healthLimit, 1);
                            SignalWaiter.waitBrief();
                            EffectTypes.current().closeWindow();
                            return;
                        }

                        GameLoop.log(NO_TICKET);
                        errorFlag = true;
                    }
                }

                // Reached when resets are used up, not allowed, or no item was found or bought.
                finishCycle(false);
                return;
            }

            // The daily rollover is also checked here, so counters reset at the day change even in
            // the middle of a session.
            int day;
            if ((day = calendarFor(modeIndex).get(5)) != lastDay) {
                attemptCount = 0;
                winCount = 0;
                goalLevel = 0;
                lastDay = day;
            }

            // Active quest work runs only while the goal is unmet and no error has been flagged.
            if (phase > 0 && !hasTarget && !errorFlag) {
                if (phase < 4) {
                    // Kinds 1 to 3 hunt only once the quest item is worn in its category;
                    // otherwise tryPrepareSelected runs below.
                    if (Player.getInstance().equipment[currentRecipe.category] != null && Player.getInstance().equipment[currentRecipe.category].type.id == currentRecipe.id) {
                        // A missing hunting map id is taken from the cost of record 0, opening
                        // menu 25 to load the records if needed.
                        if (SettingsForm3.speedLimit <= 0) {
                            if (fallbackScreen == null) {
                                EffectTypes.openMenu(25, 1, 0);
                                SignalWaiter.pause();
                                fallbackScreen = Player.recordAt(0);
                            }

                            if (fallbackScreen != null) {
                                skipNext = true;
                                SettingsForm3.speedLimit = fallbackScreen.cost;
                                super.fastMode = GameState.isFastMap(SettingsForm3.speedLimit);
                            }
                        }

                        if (SettingsForm3.speedLimit <= 0) {
                            GameLoop.log(NO_PORTAL);
                            errorFlag = true;
                            return;
                        }

                        if (GameState.currentMap == SettingsForm3.speedLimit) {
                            if (!super.fastMode) {
                                // A fixed zone (scoreLimit >= 0) is selected whenever the player
                                // is elsewhere. With no fixed zone, the current zone is refreshed
                                // at most every 30 seconds.
                                if (SettingsForm3.scoreLimit >= 0 && GameState.currentZone != SettingsForm3.scoreLimit) {
                                    selectTarget(SettingsForm3.scoreLimit);
                                } else if (SettingsForm3.scoreLimit < 0 && System.currentTimeMillis() - lastCheckTime > 30000L) {
                                    lastCheckTime = System.currentTimeMillis();
                                    requestZone(GameState.currentZone);
                                    return;
                                }
                            }

                            // Hunting continues while the count is below target. In style 0, the
                            // target filter follows the kind: kind 2 uses 3, kind 3 uses 5, and
                            // others use 1. Other styles turn on auto targeting and check for
                            // blocking buildings.
                            if (targetA < targetB) {
                                if (!followingFlag && !super.fastMode && BotController.isLeaderPresent() && EffectTypes.partyMembers.size() > 1 && (SettingsForm3.scoreLimit < 0 || GameState.currentZone == SettingsForm3.scoreLimit)) {
                                    int targetScreen = SettingsForm3.scoreLimit >= 0 ? SettingsForm3.scoreLimit : (int) GameState.currentZone;
                                    GameLoop.logPosition(SettingsForm3.speedLimit, targetScreen, -1);
                                    followingFlag = true;
                                }

                                if (SettingsForm3.styleIndex == 0) {
                                    int filterMode;
                                    if (phase == 2) {
                                        filterMode = 3;
                                    } else if (phase == 3) {
                                        filterMode = 5;
                                    } else {
                                        filterMode = 1;
                                    }

                                    updateTarget(-1, filterMode);
                                } else {
                                    if (!Player.autoTargeting) {
                                        Player.autoTargeting = true;
                                    }

                                    updateTarget(-1, hasBlockingBuilding(Player.areaX, Player.areaY, Player.areaRange));
                                }

                                attackNearby(-1);
                                return;
                            }

                            // Target reached on the hunting map. The first frame moves to a safe
                            // spot, and later frames travel to the gridWidth map.
                            hasTarget = true;
                            if (checkIdleState()) {
                                return;
                            }

                            onCommand(SettingsForm3.gridWidth, -2, -1, -1);
                            return;
                        }

                        // Off the hunting map, the optional storage visit runs once (skipNext)
                        // before travelling there.
                        if (!skipNext && SettingsForm3.dropDelay > 0 && (GameState.isTownMap(SettingsForm3.dropDelay) || GameState.isSafeMap(SettingsForm3.dropDelay))) {
                            if (GameState.currentMap != SettingsForm3.dropDelay) {
                                onCommand(SettingsForm3.dropDelay, -2, -1, -1);
                            }

                            EffectTypes.openMenu(5, 1, 0);
                            if (SignalWaiter.waitMedium()) {
                                skipNext = true;
                                GameController.sleepQuietly(1000L);
                            }
                        }

                        onCommand(SettingsForm3.speedLimit, SettingsForm3.scoreLimit, -1, -1);
                        return;
                    }

                    // A true result means the item could be neither equipped, withdrawn nor
                    // bought, so the session ends.
                    if (tryPrepareSelected()) {
                        errorFlag = true;
                        skipNext = true;
                        return;
                    }
                } else if (phase == 4) {
                    if (SettingsForm3.difficultyIndex == 1) {
                        GameLoop.log(BLOCKED + currentRecipe.displayName);
                        errorFlag = true;
                        return;
                    }

                    // The quest is dropped when repeatCount is below the number the quest needs.
                    if (SettingsForm3.repeatCount < targetB) {
                        phase = 0;
                        return;
                    }

                    int slotIdx;
                    // With no suitable item in the bag, it is fetched or bought. Phase 0
                    // afterwards means tryUseAlternate dropped the quest.
                    if ((slotIdx = findSlotByItem(currentRecipe.id)) < 0) {
                        if (tryUseAlternate()) {
                            errorFlag = true;
                            skipNext = true;
                            return;
                        }

                        if (phase == 0) {
                            return;
                        }
                    } else if (targetA < targetB) {
                        Player player = Player.getInstance();
                        Item2 item = player.bag[slotIdx];
                        int baseValue = 0;
                        int paymentValue = 0;
                        if (isUsableKind(item)) {
                            baseValue = EffectTypes.upgradeNeedUsable[item.level];
                            paymentValue = EffectTypes.upgradeCostUsable[item.level];
                        } else if (isKindThree(item)) {
                            baseValue = EffectTypes.upgradeNeedKindThree[item.level];
                            paymentValue = EffectTypes.upgradeCostKindThree[item.level];
                        } else if (isKindOne(item)) {
                            baseValue = EffectTypes.upgradeNeedKindOne[item.level];
                            paymentValue = EffectTypes.upgradeCostKindOne[item.level];
                        }

                        int threshold = EffectTypes.upgradeRate[item.level];
                        float progress;
                        // Progress is the integer percent of the food total against baseValue. It
                        // passes at 90% of the rate threshold, or with any progress once the bag
                        // is nearly full, and only if the coins cover the payment. For example,
                        // total 450 and base 1000 give 45, which passes a threshold of 50 (45.0).
                        if (((progress = (float) (sumFoodValue() * 100 / baseValue)) >= (float) threshold * 0.9F || GameLoop.countEmptySlots() <= 2 && progress > 0.0F) && paymentValue <= player.coins) {
                            if (Player.autoReturn && !GameState.isTownMap(GameState.currentMap) && !GameState.isSafeMap(GameState.currentMap)) {
                                BotController.moveToSafeSpot();
                                GameController.sleepQuietly(500L);
                                return;
                            }

                            // Upgrading is done in a town: the dropDelay map if it is a town,
                            // otherwise map 22.
                            if (!GameState.isTownMap(GameState.currentMap)) {
                                if (SettingsForm3.dropDelay > 0 && GameState.isTownMap(SettingsForm3.dropDelay)) {
                                    onCommand(SettingsForm3.dropDelay, -2, -1, -1);
                                    return;
                                }

                                onCommand(22, -2, -1, -1);
                                return;
                            }

                            EffectTypes.openMenu(6, 0, 0);
                            SignalWaiter.waitShort();
                            EffectTypes.upgradeTarget = item;
                            EffectTypes.upgradeMaterials = new Item2[18];
                            int idx = 0;
                            int total = 0;
                            float reached = 0.0F;

                            // Food items are taken out of the local bag view and put into up to 18
                            // material slots. Picking stops once the threshold is reached. For
                            // example, with base 1000 and threshold 50, items worth 200, 200 and
                            // 100 reach 20, 40 and then 50, which stops at 45 or more after the
                            // third.
                            for (int bagIdx = 0; bagIdx < player.bag.length; ++bagIdx) {
                                Item2 it;
                                if ((it = player.bag[bagIdx]) != null && it.type.category == 26 && it.type.id <= 4) {
                                    EffectTypes.upgradeSlot = bagIdx;
                                    EffectTypes.upgradeMaterials[idx] = it;
                                    player.bag[bagIdx] = null;
                                    if ((reached = (float) ((total += EffectTypes.foodValue[it.type.id]) * 100 / baseValue)) >= (float) threshold * 0.9F || idx >= 17) {
                                        break;
                                    }

                                    ++idx;
                                }
                            }

                            // The upgrade is only sent when at least one material was picked.
                            if (reached > 0.0F) {
                                GameController.sleepQuietly(1000L);
                                PacketSender.getInstance().sendItemArray(EffectTypes.upgradeTarget, EffectTypes.upgradeMaterials, false);
                                if (SignalWaiter.waitShort()) {
                                    GameController.sleepQuietly(1000L);
                                }
                            }

                            EffectTypes.upgradeTarget = null;
                            return;
                        }

                        if (EffectTypes.hasOpenWindow()) {
                            EffectTypes.current().closeWindow();
                            GameController.sleepQuietly(1500L);
                        }

                        // With two or fewer empty cells there is no room to collect more
                        // materials, so the session ends.
                        if (GameLoop.countEmptySlots() <= 2) {
                            errorFlag = true;
                            GameLoop.log(WEAK);
                            return;
                        }

                        if (SettingsForm3.speedLimit <= 0) {
                            if (fallbackScreen == null) {
                                EffectTypes.openMenu(25, 1, 0);
                                SignalWaiter.pause();
                                fallbackScreen = Player.recordAt(0);
                            }

                            if (fallbackScreen != null) {
                                skipNext = true;
                                SettingsForm3.speedLimit = fallbackScreen.cost;
                                super.fastMode = GameState.isFastMap(SettingsForm3.speedLimit);
                            }
                        }

                        if (SettingsForm3.speedLimit <= 0) {
                            GameLoop.log(NO_PORTAL);
                            errorFlag = true;
                            return;
                        }

                        // Same zone and party handling as the kind 1 to 3 hunt, but the loop is
                        // not limited by the count.
                        if (GameState.currentMap == SettingsForm3.speedLimit) {
                            if (!super.fastMode) {
                                if (SettingsForm3.scoreLimit >= 0 && GameState.currentZone != SettingsForm3.scoreLimit) {
                                    selectTarget(SettingsForm3.scoreLimit);
                                } else if (SettingsForm3.scoreLimit < 0 && System.currentTimeMillis() - lastCheckTime > 30000L) {
                                    lastCheckTime = System.currentTimeMillis();
                                    requestZone(GameState.currentZone);
                                    return;
                                }
                            }

                            if (!followingFlag && !super.fastMode && BotController.isLeaderPresent() && EffectTypes.partyMembers.size() > 1 && (SettingsForm3.scoreLimit < 0 || GameState.currentZone == SettingsForm3.scoreLimit)) {
                                int targetScreen = SettingsForm3.scoreLimit >= 0 ? SettingsForm3.scoreLimit : (int) GameState.currentZone;
                                GameLoop.logPosition(SettingsForm3.speedLimit, targetScreen, -1);
                                followingFlag = true;
                            }

                            attackNearby(-1);
                            if (SettingsForm3.styleIndex == 0) {
                                updateTarget(-1, 1);
                                return;
                            }

                            updateTarget(-1, hasBlockingBuilding(Player.areaX, Player.areaY, Player.areaRange));
                            return;
                        }

                        if (!skipNext && SettingsForm3.dropDelay > 0 && (GameState.isTownMap(SettingsForm3.dropDelay) || GameState.isSafeMap(SettingsForm3.dropDelay))) {
                            if (GameState.currentMap != SettingsForm3.dropDelay) {
                                onCommand(SettingsForm3.dropDelay, -2, -1, -1);
                            }

                            EffectTypes.openMenu(5, 1, 0);
                            if (SignalWaiter.waitMedium()) {
                                skipNext = true;
                                GameController.sleepQuietly(1000L);
                            }
                        }

                        onCommand(SettingsForm3.speedLimit, SettingsForm3.scoreLimit, -1, -1);
                    }
                } else if (phase == 5) {
                    // Kind 5 needs a configured player name.
                    if (SettingsForm3.playerName == null || SettingsForm3.playerName.length() == 0) {
                        GameLoop.log(NO_TARGET);
                        errorFlag = true;
                        return;
                    }

                    // When this player leads a party of two or more, it only sends the Q packet
                    // and waits.
                    if (EffectTypes.partyMembers.size() > 1 && ((Chat) EffectTypes.partyMembers.firstElement()).name.equals(Player.getInstance().name)) {
                        PacketSender.getInstance().sendEmptyQ();
                        GameController.sleepQuietly(300L);
                        return;
                    }

                    // While the item is worn and the goal is unmet, the server link is driven.
                    // Otherwise the item is prepared, and a failure ends the session.
                    if (Player.getInstance().equipment[currentRecipe.category] != null && Player.getInstance().equipment[currentRecipe.category].type.id == currentRecipe.id) {
                        if (targetA < targetB) {
                            GameLoop.serverLink.update();
                            return;
                        }
                    } else if (tryPrepareSelected()) {
                        errorFlag = true;
                        return;
                    }
                }
            } else {
                // The rest of the work needs a safe map. Map 111 waits in place, maps 129 and 149
                // pause and then move to a safe spot, and any other map goes through the idle
                // check before travelling to the gridWidth map.
                if (!GameState.isSafeMap(GameState.currentMap)) {
                    if (consumeRetryFlag()) {
                        return;
                    }

                    if (GameState.currentMap == 111) {
                        return;
                    }

                    if (GameState.currentMap != 129 && GameState.currentMap != 149) {
                        if (checkIdleState()) {
                            return;
                        }

                        onCommand(SettingsForm3.gridWidth, -2, -1, -1);
                        return;
                    }

                    GameController.sleepQuietly(1000L);
                    BotController.moveToSafeSpot();
                    return;
                }

                if (!skipNext && SettingsForm3.dropDelay > 0 && (GameState.isTownMap(SettingsForm3.dropDelay) || GameState.isSafeMap(SettingsForm3.dropDelay))) {
                    EffectTypes.openMenu(5, 1, 0);
                    if (SignalWaiter.waitMedium()) {
                        skipNext = true;
                        GameController.sleepQuietly(1000L);
                    }
                }

                // Phase -2 opens the first quest menu and waits for parseQuestText to answer.
                if (phase == -2) {
                    GameLoop.log(IDLE_LABEL + (attemptCount + 1));
                    EffectTypes.openMenu(2, 1, 6);
                    SignalWaiter.waitLongest();
                    return;
                }

                if (phase == -1) {
                    GameLoop.log(RETRY_PREFIX + (attemptCount + 1));
                    EffectTypes.openMenu(2, 1, 0);
                    SignalWaiter.waitLongest();
                    return;
                }

                // Phase 0 sends the restart request, counts an attempt and moves to -1 so the
                // quest menu is opened on the next frame.
                if (phase == 0) {
                    GameLoop.log(RESET_LABEL + (attemptCount + 1));
                    EffectTypes.selectMenu(2);
                    PacketSender.getInstance().sendByteI(8);
                    SignalWaiter.waitLongest();
                    phase = -1;
                    ++attemptCount;
                    return;
                }

                if (errorFlag || hasTarget) {
                    // Items moved for the quest are returned. If an item was withdrawn, the
                    // previously worn one is re-equipped and its handle is deposited when a free
                    // cell allows. With no previous item, the withdrawn item itself is deposited.
                    if (pendingSlotItem != null) {
                        if (pendingItem != null) {
                            int handle = pendingItem.healthLimit;
                            PacketSender.getInstance().sendByteO(handle);
                            if (SignalWaiter.waitShort()) {
                                if (Player.getInstance().storage == null) {
                                    PacketSender.getInstance().sendByteN(4);
                                    SignalWaiter.waitLong();
                                }

                                if (GameLoop.countFreeSlots() > 0) {
                                    EffectTypes.openMenu(5, 0, 0);
                                    if (waitForN()) {
                                        EffectTypes.openMenu(5, 0, 0);
                                    }

                                    if (waitForO()) {
                                        PacketSender.getInstance().sendByteA(handle);
                                        waitForL();
                                        EffectTypes.current().closeWindow();
                                    }
                                }
                            }

                            pendingItem = null;
                        } else {
                            if (Player.getInstance().storage == null) {
                                PacketSender.getInstance().sendByteN(4);
                                SignalWaiter.waitLong();
                            }

                            if (GameLoop.countFreeSlots() > 0) {
                                EffectTypes.openMenu(5, 0, 0);
                                if (waitForN()) {
                                    EffectTypes.openMenu(5, 0, 0);
                                }

                                if (waitForO()) {
                                    PacketSender.getInstance().sendByteA(pendingSlotItem.healthLimit);
                                    waitForL();
                                    EffectTypes.current().closeWindow();
                                }
                            }
                        }

                        pendingSlotItem = null;
                    } else if (pendingBagItem != null) {
                        if (pendingItem != null) {
                            PacketSender.getInstance().sendByteO(pendingItem.healthLimit);
                            SignalWaiter.waitShort();
                            pendingItem = null;
                        }

                        pendingBagItem = null;
                    }

                    if (hasTarget) {
                        if (phase == 4) {
                            EffectTypes.current().closeWindow();
                            GameController.sleepQuietly(1500L);
                        }

                        // Turning in needs a free bag cell. A full bag turns the goal into an
                        // error, so the session finishes next frame.
                        if (GameLoop.countEmptySlots() <= 0) {
                            hasTarget = false;
                            errorFlag = true;
                            GameLoop.log(FULL_BAG);
                            return;
                        }

                        // A turn-in counts both an attempt and a win.
                        GameLoop.log(PROGRESS_PREFIX + (attemptCount + 1));
                        EffectTypes.openMenu(2, 1, 1);
                        SignalWaiter.waitLongest();
                        ++attemptCount;
                        ++winCount;
                        return;
                    }

                    // The 3-second pause is only used when control goes back to a linked
                    // controller of another type.
                    finishCycle(linkedController != null && !(linkedController instanceof AutoPlayer));
                }
            }
        }
    }

    @Override
    public final void reset() {
        super.reset();
        resetSession();
        clearSlots();
    }

    // Decodes an obfuscated string; returns "" when the trailing checksum does not match.
    private static String decodeText(byte[] data) {
        // The last two bytes hold a big-endian 16-bit checksum of the decoded output.
        int length = data.length - 2;
        byte[] out = new byte[length];
        byte[] key = {};
        // Each output byte mixes the input byte with its position times 13 and two key entries
        // chosen by position, all masked to 8 bits.
        for (int i = 0; i < length; i++) {
            out[i] = (byte) ((data[i] & 0xff ^ i * 13 & 0xff ^ key[i * 7 + 3 & 0xf] & 0xff) - (key[i & 0xf] & 0xff)
                    & 0xff);
        }

        int check = 0;
        for (int i = 0; i < length; i++) {
            // The checksum is check * 31 + byte, kept to 16 bits. For example, output bytes 1 and
            // 2 give 1 and then 33.
            check = check * 31 + (out[i] & 0xff) & 0xffff;
        }

        if (check != ((data[length] & 0xff) << 8 | data[length + 1] & 0xff)) {
            return "";
        }

        try {
            // The output is read as UTF-8, and any failure gives the same result as a checksum
            // mismatch.
            return new String(out, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Each constant is decoded once and independently. The static block needs all of them set
     * before it splits the reply texts.
     */
    private static void initStrings() {
        TZ_ID = decodeText(new byte[]{});
        SLOT_LABEL_PREFIX = decodeText(new byte[]{});
        EMPTY_SLOT_SUFFIX = decodeText(new byte[]{});
        SEPARATOR = decodeText(new byte[]{});
        STOP_PREFIX = decodeText(new byte[]{});
        CLOSING_TEXT = decodeText(new byte[]{});
        STATUS_PREFIX = decodeText(new byte[]{});
        BAG_PREFIX = decodeText(new byte[]{});
        UNKNOWN_PREFIX = decodeText(new byte[]{});
        ERROR_TEXT = decodeText(new byte[]{});
        RESULT_PREFIX = decodeText(new byte[]{});
        MID_MARKER = decodeText(new byte[]{});
        ALT_SLOT_PREFIX = decodeText(new byte[]{});
        PAGE_TEXT = decodeText(new byte[]{});
        openTokenA = decodeText(new byte[]{});
        endTokenB = decodeText(new byte[]{});
        beginTokenB = decodeText(new byte[]{});
        endMarker = decodeText(new byte[]{});
        OK_REPLY = decodeText(new byte[]{44, -91, -51, -93, -77, -99, 37, 0, 74, 47, -31, -26, 28, 50, 112, -52, 101, 57, 121, 46, -47, 103, -58, -125, 36, -125, -61, 54, -113, -73, 83, -43, 107, -109, 116, 84, 81, 61, 86, -91, -44, 17, 76, 30, -40, -75, 27, -126, -89, 2, 10, 65, -74, 11, -92, -40, 15, -25, -100, 13, -9, -21, -25, 117, -102, 115, -107, -26, 0, -125});
        LOW_PROGRESS = decodeText(new byte[]{});
        NO_PROGRESS = decodeText(new byte[]{});
        SKIP = decodeText(new byte[]{});
        NO_ITEM = decodeText(new byte[]{});
        BUSY = decodeText(new byte[]{});
        MISSING_ITEM = decodeText(new byte[]{});
        NO_TICKET = decodeText(new byte[]{});
        NO_PORTAL = decodeText(new byte[]{});
        BLOCKED = decodeText(new byte[]{});
        WEAK = decodeText(new byte[]{});
        NO_TARGET = decodeText(new byte[]{});
        IDLE_LABEL = decodeText(new byte[]{});
        RETRY_PREFIX = decodeText(new byte[]{});
        RESET_LABEL = decodeText(new byte[]{});
        FULL_BAG = decodeText(new byte[]{});
        PROGRESS_PREFIX = decodeText(new byte[]{44, -91, -51, -93, -77, -99, 37, 0, 74, 47, -31, -26, 28, 18, -114, -87, -22, -94, -120, -25});
        FLAG_TOKEN = decodeText(new byte[]{});
        PREFIX_TEXT = decodeText(new byte[]{});
        STATUS_HEADER = decodeText(new byte[]{});
        TIER_ONE_LABEL = decodeText(new byte[]{});
        TIER_TWO_LABEL = decodeText(new byte[]{});
        TIER_THREE_LABEL = decodeText(new byte[]{});
        TIER_FOUR_LABEL = decodeText(new byte[]{116, 103, 110, -35, 4, 3, 35, 15, -23, 104, 84, 84, -103, 52, -94, -123, -99, 0});
        TIER_FIVE_LABEL = decodeText(new byte[]{});
        TIER_SPLIT_TEXT = decodeText(new byte[]{});
        FIRST_TOKEN_TEXT = decodeText(new byte[]{1, 114, 77, 64, 116, -99, 37, 0, 40, -64, -10, -66, -46, 60, -5, 35, 81, 116, -98, 39, -103, -80, 15, 117, -110, -97, -16, 110, 15, -11, 70, -43, 120, 19, 5, 6, -72, 0});
        FOURTH_TOKEN_TEXT = decodeText(new byte[]{56, -69, -51, -71, -70, -99, 21, 1, 40, -64, -118, 18, 28, 53, 111, 42, 37, 107, -91, -13, -75, 22, 75, 125, -8, 75, -61, 57, 35, -30, 93, -87, 105, 0, 85, 108});
        SLOT_TOKEN_TEXT = decodeText(new byte[]{});
        READY_REPLY_TEXT = decodeText(new byte[]{});
        PAUSED_REPLY_TEXT = decodeText(new byte[]{});
        REPLY_TEXT_C = decodeText(new byte[]{});
        TIER_REPLY_TEXT = decodeText(new byte[]{});
        LEVEL_MARKER_TEXT = decodeText(new byte[]{});
        LAST_REPLIES = decodeText(new byte[]{});
        SUFFIX_TEXT = decodeText(new byte[]{});
    }

}
