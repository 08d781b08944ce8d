/*
 * Runs a repeating task cycle for the player's avatar, driven by the tick hook and by two static
 * message handlers. handleMessage parses task dialog text into a mode from 1 to 5, a target card
 * type and current/required progress. parseStatus updates that progress from later status lines
 * and can switch on a reset-item phase. Each tick equips the target card from inventory, storage
 * or a shop, travels to the hunt map and fights, upgrades a card with stones in mode 4, or
 * accepts, refreshes and claims tasks. Equipment is snapshotted first and put back by finishTask
 * through resolveNextAction. The await/wake pairs on one shared lock let tick block until another
 * thread signals a reply.
 */
package unnamed;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.TimeZone;

/**
 * Static fields hold the task state that the static handlers write and the running instance reads.
 * Instance fields hold the snapshot of the sixteen category slots, which is used to put equipment
 * back when the task ends.
 */
public final class AutoPlayer extends AutoBot {

    /**
     * -2 means no task has been accepted yet and tick opens the accept screen. -1 means tick is
     * waiting for task text. 0 marks a skipped or unusable task that tick refreshes. 1 to 5 are
     * the task kinds handleMessage recognises.
     */
    public static int mode;

    /**
     * The card type named by the current task, resolved by findCardType. It is cleared on stop and
     * idle messages, and its rank is checked against the avatar level before any work starts.
     */
    public static CardType targetType;

    /**
     * Every message, prefix and token string below is filled once by initStrings in the static
     * initializer. The fields ending in Source are then split on ';' into the arrays that follow.
     */
    private static String timeZoneId;
    private static String slotLabelPrefix;
    private static String slotEmptySuffix;
    private static String slotIdSeparator;
    private static String restoreFailPrefix;
    private static String restoreFailSuffix;
    private static String targetLinePrefix;
    private static String progressPrefix;
    private static String unknownCardMessage;
    private static String parseFailMessage;
    private static String upgradeLinePrefix;
    private static String upgradeSeparator;
    private static String upgradeProgressPrefix;
    private static String mode5ProgressPrefix;
    private static String limitMarkerA;
    private static String limitMarkerB;
    private static String resetMarkerA;
    private static String resetMarkerB;
    private static String completeMessage;
    private static String resetAvailableMessage;
    private static String limitReachedMessage;
    private static String rankTooHighMessage;
    private static String shopFailMessage;
    private static String tooExpensiveMessage;
    private static String notInShopMessage;
    private static String resetItemMissingMessage;
    private static String noHuntMapMessage;
    private static String upgradeDisabledMessage;
    private static String bagFullMessage;
    private static String mode5SettingMissingMessage;
    private static String acceptingMessage;
    private static String waitingMessage;
    private static String refreshMessage;
    private static String claimBagFullMessage;
    private static String claimMessage;
    private static String doneMarker;
    private static String namePrefix;
    private static String summaryPrefix;
    private static String mode1Label;
    private static String mode2Label;
    private static String mode3Label;
    private static String mode4Label;
    private static String mode5Label;
    private static String stopTokensSource;
    private static String idleTokensSource;
    private static String mode1TitlesSource;
    private static String mode2TitlesSource;
    private static String mode3TitlesSource;
    private static String mode5TitlesSource;
    private static String progressTokensSource;
    private static String countTokensSource;
    private static String mode5CountTokensSource;
    private static String mode4TitlesSource;
    private static String mode4CountTokensSource;

    /**
     * When GameMidlet.statusText equals either entry, resetState selects token set 1 instead of 0.
     */
    private static String[] altVersions;
    /**
     * Each token array is indexed by tokenSet, so it needs an entry for every set the client can
     * select.
     */
    private static String[] stopTokens;
    private static String[] idleTokens;
    private static String[] mode1Titles;
    private static String[] mode2Titles;
    private static String[] mode3Titles;
    private static String[] mode5Titles;
    private static String[] progressTokens;
    private static String[] countTokens;
    private static String[] mode5CountTokens;
    private static String[] mode4Titles;
    private static String[] mode4CountTokens;

    /**
     * A card withdrawn from storage for the task. On failure or completion tick deposits it back,
     * or deposits pendingItem's rank when a previous card was re-equipped.
     */
    private static Card pendingSlotCard;
    /**
     * A card taken straight from inventory and equipped for the task. At cleanup only the previous
     * card is re-equipped.
     */
    private static Card pendingUnitCard;
    /**
     * The card that was equipped in the target's category before resolveCardTarget replaced it.
     * Cleanup re-equips it by rank.
     */
    private static Card pendingItem;
    /**
     * Set once the required progress is reached. It stops the work branch in tick and leads to
     * leaving the map and claiming the reward.
     */
    private static boolean finished;
    /**
     * Set when the task cannot be done. Tick then skips the work branch and ends with finishTask.
     */
    private static boolean failed;
    /**
     * Set by parseStatus when limit or reset text appears. While it is true, tick only tries reset
     * item 705 or finishes.
     */
    private static boolean itemPhase;
    /**
     * While false, tick first goes to the map in SettingsForm3.spanShort and opens screen (5,1,0).
     * A successful wait sets it to true, so the detour happens once per task.
     */
    private static boolean refreshNeeded;
    /**
     * The saved values drive every decision. They are assigned together with currentValue and
     * requiredValue, which are only shown in toString.
     */
    private static int savedCurrent;
    private static int savedRequired;
    /**
     * Display copies of progress, appended to toString as "current/required".
     */
    private static int currentValue;
    private static int requiredValue;
    /**
     * 0 or 1, chosen in resetState. It picks the token variant and the calendar time zone.
     */
    private static byte tokenSet;

    /**
     * One monitor serves all five waits. A notifyAll from any wake method wakes every waiter, so a
     * waiter that returns true has not proven that its own signal arrived.
     */
    private static final Object waitLock;
    /**
     * Each flag is raised by its await method and cleared by its wake method. A wake only notifies
     * while its flag is up, so a wake that comes before the await is dropped and the await runs to
     * its timeout.
     */
    private static boolean waitingInfo;
    private static boolean waitingSwap;
    private static boolean waitingGoAhead;
    private static boolean waitingEquip;
    private static boolean waitingLoot;

    /**
     * The day of the month last seen, or -1 before the first resetState. A change resets the three
     * daily counters.
     */
    private static int lastDay;
    /**
     * Task refreshes and claims counted today. toString shows them as "successes/attempts".
     */
    private static int attemptCount;
    private static int successCount;
    /**
     * Reset items used today. Tick compares it with SettingsForm3.gValue, and parseStatus sets it
     * equal to gValue so that no more resets are tried.
     */
    private static byte tryCount;

    // 协助请求只发一次,离开挂机地图后复位
    private static boolean assistQueued;
    /**
     * Limits cycleSkill to one call every 30 seconds when no fixed line is configured.
     */
    private static long lastRetargetTime;

    /**
     * These are parallel arrays of length 16, one entry per category slot. snapshotSlots fills
     * them, clearSlots nulls them, and matchesSlot and slotName read them.
     */
    private Card[] slotCards;
    private short[] slotIds;
    private byte[] slotTiers;
    private boolean[] slotLocked;
    private boolean[] slotCloned;
    private int[] slotCounts;
    /**
     * Marks which slots held a card when the snapshot was taken. Restoration treats filled and
     * empty slots differently.
     */
    private boolean[] slotFilled;
    /**
     * Set by requestRetry. consumeRetry acts on it outside town, and tick drops it while the
     * avatar is in town or on an isSafeZone map.
     */
    private boolean retryPending = false;
    /**
     * Limits tryWaitForMove to a single waitForMove per task. handleMessage clears it when new
     * task text arrives.
     */
    private boolean waitedMove = false;
    /**
     * True once snapshotSlots has run. refreshIfChanged uses it to decide whether to snapshot.
     */
    private boolean slotsCached;
    /**
     * True only while resolveNextAction runs, including when it throws. Other code reads it
     * through isResolving.
     */
    private boolean resolving;
    /**
     * The spot from Avatar.findSpot(0). When SettingsForm3.huntMap is unset, its cost becomes the
     * hunt map id.
     */
    private SpriteInfo targetSpot;
    /**
     * The day of the month when the snapshot was taken. A different day forces a new snapshot.
     */
    private int cachedDay = -1;

    static {
        // This call must come first, because the split calls further down read the Source strings
        // that it fills.
        initStrings();
        mode = -2;
        pendingSlotCard = null;
        pendingUnitCard = null;
        pendingItem = null;
        finished = false;
        failed = false;
        itemPhase = false;
        currentValue = 0;
        requiredValue = 0;
        tokenSet = 0;
        waitLock = new Object();
        waitingInfo = false;
        waitingSwap = false;
        waitingGoAhead = false;
        waitingEquip = false;
        waitingLoot = false;
        lastDay = -1;
        assistQueued = false;
        lastRetargetTime = 0L;
        // The separator for every Source string. An input with no ';' yields a one-element array,
        // if Logger2.split follows the usual split rules.
        String separator = ";";
        altVersions = new String[]{"", ""};
        stopTokens = Logger2.split(stopTokensSource, separator);
        idleTokens = Logger2.split(idleTokensSource, separator);
        mode1Titles = Logger2.split(mode1TitlesSource, separator);
        mode2Titles = Logger2.split(mode2TitlesSource, separator);
        mode3Titles = Logger2.split(mode3TitlesSource, separator);
        mode5Titles = Logger2.split(mode5TitlesSource, separator);
        progressTokens = Logger2.split(progressTokensSource, separator);
        countTokens = Logger2.split(countTokensSource, separator);
        mode5CountTokens = Logger2.split(mode5CountTokensSource, separator);
        mode4Titles = Logger2.split(mode4TitlesSource, separator);
        mode4CountTokens = Logger2.split(mode4CountTokensSource, separator);
    }

    public AutoPlayer() {
        slotsCached = false;
        resolving = false;
    }

    /**
     * Builds the summary as prefix, successes/attempts, then for modes 1 to 5 a label and
     * progress. For example, with 3 successes, 5 attempts, mode 2 and progress 7 of 10 it gives
     * summaryPrefix+"3/5"+mode2Label+"7/10". The range check makes the switch default unreachable.
     */
    @Override
    public final String toString() {
        String s = summaryPrefix + successCount + '/' + attemptCount;
        if (mode > 0 && mode <= 5) {
            switch (mode) {
                case 1: s += mode1Label; break;
                case 2: s += mode2Label; break;
                case 3: s += mode3Label; break;
                case 4: s += mode4Label; break;
                case 5: s += mode5Label; break;
                default: break;
            }
            s += currentValue + "/" + requiredValue;
        }
        return s;
    }

    // Signal: unblocks awaitGoAhead.
    public static void wakeGoAhead() {
        // A wake with no pending waiter does nothing, so the next awaitGoAhead still waits the
        // full timeout.
        if (waitingGoAhead) {
            synchronized (waitLock) { waitLock.notifyAll(); }
            waitingGoAhead = false;
        }
    }

    // Returns true if woken before the 5 second timeout expired.
    public static boolean awaitGoAhead() {
        // The result comes from elapsed time alone. A notify, an interrupt or a spurious wakeup
        // before 5000 ms all give true, and a full timeout gives false.
        waitingGoAhead = true;
        long t0 = System.currentTimeMillis();
        synchronized (waitLock) {
            try { waitLock.wait(5000); } catch (InterruptedException ignored) { }
        }
        long elapsed = System.currentTimeMillis() - t0;
        return elapsed < 5000;
    }

    // 解码混淆字符串: 末尾两字节为校验和,不符时返回空串
    private static String decodeString(byte[] data) {
        // The last two bytes hold the checksum and are not part of the text.
        int length = data.length - 2;
        byte[] out = new byte[length];
        byte[] key = {};
        // Each byte reverses the encoding: XOR with (i*13)&0xff and with key[(i*7+3)&15], then
        // subtract key[i&15], all modulo 256.
        for (int i = 0; i < length; i++) {
            out[i] = (byte) ((data[i] & 0xff ^ i * 13 & 0xff ^ key[i * 7 + 3 & 0xf] & 0xff) - (key[i & 0xf] & 0xff)
                    & 0xff);
        }
        // The checksum is a 31-multiplier rolling hash kept to 16 bits. For example, bytes 0x41
        // and 0x42 give 65*31+66 = 2081, which is 0x0821.
        int checksum = 0;
        for (int i = 0; i < length; i++) {
            checksum = checksum * 31 + (out[i] & 0xff) & 0xffff;
        }
        // The checksum is compared with the trailing pair read big-endian, high byte first. On a
        // mismatch the field becomes the empty string instead of failing.
        if (checksum != ((data[length] & 0xff) << 8 | data[length + 1] & 0xff)) {
            return "";
        }
        // Decodes as UTF-8. An encoding failure also yields the empty string.
        try {
            return new String(out, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Maps a rank band to the largest requirement a mode 4 task may have. Ranks 1–19 give 4, 20–39
     * give 8, 40–49 give 12 and 50–59 give 14. Rank 60 and above, and rank 0 or below, give 16.
     * For example, rank 45 allows 12, so a task needing 14 is set back to mode 0.
     */
    private static int capacityFor(byte rank) {
        if (rank > 0 && rank < 20) return 4;
        if (rank >= 20 && rank < 40) return 8;
        if (rank >= 40 && rank < 50) return 12;
        if (rank >= 50 && rank < 60) return 14;
        return 16;
    }

    // Signal: unblocks awaitSwap.
    public static void wakeSwap() {
        // Like the other wakes, this only notifies while awaitSwap has raised its flag.
        if (waitingSwap) {
            synchronized (waitLock) { waitLock.notifyAll(); }
            waitingSwap = false;
        }
    }

    private static Card findCardOfType(int typeId) {
        // If the list has not been loaded, it is requested as list 4 and the call blocks until the
        // reply arrives or the gate gives up.
        if (Avatar.getInstance().cards == null) {
            Client.getInstance().requestList(4);
            WaitGate.awaitListReply();
        }
        Card[] cardArr = Avatar.getInstance().cards;
        if (cardArr == null) return null;
        // Returns the first non-null card with the given type id, or null. Elsewhere, cards found
        // in this list are withdrawn.
        for (int i = 0; i < cardArr.length; i++) {
            if (cardArr[i] == null) continue;
            if (cardArr[i].type.id == typeId) return cardArr[i];
        }
        return null;
    }

    private static CardType findCardType(String displayName, byte targetVariant) {
        // The first pass accepts an exact display name or the name followed by " (". In every
        // pass, a type must have variant 2 or the avatar's own variant, and the first match the
        // enumeration yields wins.
        Enumeration en = CardTypes.registry.entries.elements();
        String matchPrefix = displayName + " (";
        while (en.hasMoreElements()) {
            CardType ct = (CardType) en.nextElement();
            if (ct.displayName == null) continue;
            if (!ct.displayName.startsWith(matchPrefix)
                    && !ct.displayName.equals(displayName)) continue;
            if (ct.variant == 2 || ct.variant == targetVariant) return ct;
        }
        // The second pass repeats the first with the last character dropped. For example, "Sword."
        // also tries "Sword" and "Sword (".
        if (displayName.length() > 1) {
            String shortName = displayName.substring(0, displayName.length() - 1);
            String shortPrefix = shortName + " (";
            en = CardTypes.registry.entries.elements();
            while (en.hasMoreElements()) {
                CardType ct = (CardType) en.nextElement();
                if (ct.displayName == null) continue;
                if (!ct.displayName.startsWith(shortPrefix)
                        && !ct.displayName.equals(shortName)) continue;
                if (ct.variant == 2 || ct.variant == targetVariant) return ct;
            }
        }
        // The last pass takes any display name that merely starts with the text, so "Axe" can
        // match "Axe of Dawn". Null means no pass matched.
        en = CardTypes.registry.entries.elements();
        while (en.hasMoreElements()) {
            CardType ct = (CardType) en.nextElement();
            if (ct.displayName == null) continue;
            if (!ct.displayName.startsWith(displayName)) continue;
            if (ct.variant == 2 || ct.variant == targetVariant) return ct;
        }
        return null;
    }

    private boolean tryWaitForMove() {
        // After progress is reached outside town and outside isSafeZone maps, this calls
        // waitForMove once per task. Returning true tells the caller to end this tick.
        if (finished && !waitedMove && !MapInfo.isTown(MapInfo.currentMap) && !MapInfo.isSafeZone(MapInfo.currentMap)) {
            waitedMove = true;
            AutoBot.waitForMove();
            return true;
        }
        return false;
    }

    // Signal: unblocks awaitLoot.
    public static void wakeLoot() {
        // Releases awaitLoot, which tick uses after using reset item 705.
        if (waitingLoot) {
            synchronized (waitLock) { waitLock.notifyAll(); }
            waitingLoot = false;
        }
    }

    private String findSlotToFill() {
        // Makes sure the card list is loaded, because the check below also searches it.
        if (Avatar.getInstance().cards == null) {
            Client.getInstance().requestList(4);
            WaitGate.awaitListReply();
        }
        // Reports the first slot that was filled at snapshot, no longer matches, and whose card is
        // in neither the inventory nor the card list. resolveNextAction runs this check before
        // making any change.
        for (int i = 0; i < 16; i++) {
            if (!slotFilled[i] || slotMatches(i)) continue;
            if (findCardInSlot(i) != null) continue;
            if (findCardForSlot(i) != null) continue;
            return slotName(i);
        }
        return null;
    }

    private static boolean containsMarker(String[] parts) {
        // Starts at index 2, skipping the title line and the target line, and needs a line equal
        // to doneMarker after trimming.
        for (int i = 2; i < parts.length; i++) {
            if (parts[i] != null && parts[i].trim().equals(doneMarker)) {
                return true;
            }
        }
        return false;
    }

    private boolean consumeRetry() {
        // A one-shot flag, cleared before anything else so that a retry is acted on only once.
        if (!retryPending) return false;
        retryPending = false;
        // In town or on an isSafeZone map the retry is dropped without waiting.
        if (MapInfo.isTown(MapInfo.currentMap)) return false;
        if (MapInfo.isSafeZone(MapInfo.currentMap)) return false;
        AutoBot.waitForMove();
        return true;
    }

    // 处理任务对话文本: 识别任务类型、目标卡以及当前/所需进度
    public static void handleMessage(String msg) {
        // While a task is active, the only text handled is a stop signal: a line starting with "-"
        // or containing the stop token. That clears the target and returns to mode -1.
        if (mode >= 0) {
            // releaseStatus comes after the state change, so the thread waiting on the status gate
            // sees the updated mode.
            if (msg.startsWith("-") || msg.indexOf(stopTokens[tokenSet]) != -1) {
                targetType = null;
                finished = false;
                mode = -1;
                WaitGate.releaseStatus();
                return;
            }
        } else {
            // In mode -2 the idle token only moves to mode -1. Any other text in modes -2 and -1
            // is parsed as a task.
            if (mode == -2 && msg.startsWith(idleTokens[tokenSet])) {
                targetType = null;
                mode = -1;
                WaitGate.releaseStatus();
                return;
            }
            // New task text clears finished and re-arms tryWaitForMove on the current screen.
            finished = false;
            if (Logger2.currentScreen instanceof AutoPlayer) {
                ((AutoPlayer) Logger2.currentScreen).waitedMove = false;
            }
            String[] lines;
            // The title line picks the mode in a fixed order. Mode 1 cannot be skipped, modes 2, 3
            // and 5 each have a skip setting, and mode 4 matches by prefix and needs upgradeMode
            // not equal to 0. Any other title gives mode 0.
            if ((lines = Logger2.split(msg, "\n"))[0].equals(mode1Titles[tokenSet])) {
                mode = 1;
            } else if (lines[0].equals(mode2Titles[tokenSet]) && !SettingsForm3.skipMode2) {
                mode = 2;
            } else if (lines[0].equals(mode3Titles[tokenSet]) && !SettingsForm3.skipMode3) {
                mode = 3;
            } else if (lines[0].startsWith(mode4Titles[tokenSet]) && SettingsForm3.upgradeMode != 0) {
                mode = 4;
            } else if (lines[0].equals(mode5Titles[tokenSet]) && !SettingsForm3.skipMode5) {
                mode = 5;
            } else {
                mode = 0;
            }
            // From here on, each path sets failed and shows parseFailMessage when parsing breaks.
            if (mode != 0) {
                if (mode < 4) {
                    boolean quiet = SettingsForm3.quietMode;
                    if (lines[1].startsWith(targetLinePrefix) && lines[2].startsWith(progressPrefix)) {
                        String cardName = stripServerPrefix(lines[1].substring(10));
                        String progress;
                        // The required value ends at the first space after the slash, or at the
                        // end of the text. For example, "3/10 left" gives current 3 and required
                        // 10.
                        int slash = (progress = lines[2].substring(12).trim()).indexOf(47);
                        String current = progress.substring(0, slash);
                        int space;
                        String required = (space = progress.indexOf(32, slash)) > 0 ? progress.substring(slash + 1, space)
                                : progress.substring(slash + 1);
                        try {
                            // Both progress copies are set together, so the display and the
                            // decision values agree at task start.
                            currentValue = savedCurrent = Integer.parseInt(current);
                            requiredValue = savedRequired = Integer.parseInt(required);
                            // An unknown card name is thrown as an exception, so it goes through
                            // the same failure path as a number that does not parse.
                            if ((targetType = findCardType(cardName, (byte) Avatar.getInstance().variant)) == null) {
                                throw new Exception(unknownCardMessage.concat(String.valueOf(cardName)));
                            }
                            // A task that is already done skips work. Otherwise refreshNeeded is
                            // cleared so that tick makes the storage detour before going to hunt.
                            if (containsMarker(lines)) {
                                finished = true;
                            } else {
                                refreshNeeded = false;
                            }
                        } catch (Exception e) {
                            Logger2.showMessage(parseFailMessage);
                            failed = true;
                        }
                    } else {
                        Logger2.showMessage(parseFailMessage);
                        failed = true;
                    }
                } else if (mode == 4) {
                    boolean quiet = SettingsForm3.quietMode;
                    if (lines[1].startsWith(upgradeLinePrefix)) {
                        String rest;
                        int separatorIdx;
                        // A separator missing or at index 0 fails the parse at once, before the
                        // numbers are read.
                        if ((separatorIdx = (rest = lines[1].substring(20)).indexOf(upgradeSeparator)) <= 0) {
                            Logger2.showMessage(parseFailMessage);
                            failed = true;
                            return;
                        }
                        String cardName = rest.substring(0, separatorIdx);
                        String progress;
                        int slash = (progress = rest.substring(separatorIdx + 9)).indexOf(47);
                        String current = progress.substring(0, slash);
                        String required = progress.substring(slash + 1).trim();
                        try {
                            currentValue = savedCurrent = Integer.parseInt(current);
                            requiredValue = savedRequired = Integer.parseInt(required);
                            if ((targetType = findCardType(cardName, (byte) Avatar.getInstance().variant)) == null) {
                                throw new Exception(unknownCardMessage.concat(String.valueOf(cardName)));
                            }
                            if (containsMarker(lines)) {
                                finished = true;
                            } else if (capacityFor(targetType.rank) < savedRequired) {
                                mode = 0;
                            }
                        } catch (Exception e) {
                            Logger2.showMessage(parseFailMessage);
                            failed = true;
                        }
                    } else if (lines[1].startsWith(targetLinePrefix) && lines.length > 2
                            && lines[2].startsWith(upgradeProgressPrefix)) {
                        String cardName = stripServerPrefix(lines[1].substring(10));
                        String progress;
                        int slash = (progress = lines[2].substring(11).trim()).indexOf(47);
                        String current = progress.substring(0, slash);
                        int space;
                        String required = (space = progress.indexOf(32, slash)) > 0 ? progress.substring(slash + 1, space)
                                : progress.substring(slash + 1);
                        try {
                            currentValue = savedCurrent = Integer.parseInt(current);
                            requiredValue = savedRequired = Integer.parseInt(required);
                            if ((targetType = findCardType(cardName, (byte) Avatar.getInstance().variant)) == null) {
                                throw new Exception(unknownCardMessage.concat(String.valueOf(cardName)));
                            }
                            if (containsMarker(lines)) {
                                finished = true;
                            } else if (capacityFor(targetType.rank) < savedRequired) {
                                mode = 0;
                            }
                        } catch (Exception e) {
                            Logger2.showMessage(parseFailMessage);
                            failed = true;
                        }
                    } else {
                        Logger2.showMessage(parseFailMessage);
                        failed = true;
                    }
                } else if (mode == 5) {
                    boolean quiet = SettingsForm3.quietMode;
                    if (lines[1].startsWith(targetLinePrefix) && lines[2].startsWith(mode5ProgressPrefix)) {
                        String cardName = stripServerPrefix(lines[1].substring(10));
                        String progress;
                        int slash = (progress = lines[2].substring(14).trim()).indexOf(47);
                        String current = progress.substring(0, slash);
                        int space;
                        String required = (space = progress.indexOf(32, slash)) > 0 ? progress.substring(slash + 1, space)
                                : progress.substring(slash + 1);
                        try {
                            currentValue = savedCurrent = Integer.parseInt(current);
                            requiredValue = savedRequired = Integer.parseInt(required);
                            if ((targetType = findCardType(cardName, (byte) Avatar.getInstance().variant)) == null) {
                                throw new Exception(unknownCardMessage.concat(String.valueOf(cardName)));
                            }
                            if (containsMarker(lines)) {
                                finished = true;
                            } else {
                                Logger2.loginScreen.sendSkillBar();
                            }
                        } catch (Exception e) {
                            Logger2.showMessage(parseFailMessage);
                            failed = true;
                        }
                    } else {
                        Logger2.showMessage(parseFailMessage);
                        failed = true;
                    }
                }
                // In every mode, a target ranked above the avatar's level turns the task into mode
                // 0, so tick refreshes it.
                if (targetType != null && targetType.rank > Avatar.getInstance().level) {
                    mode = 0;
                }
            }
            // Reached after every parse, including failures, so the waiting thread is always
            // released.
            WaitGate.releaseStatus();
        }
    }

    // 从商店购买目标卡; 返回 true 表示无法获取
    private boolean tryUseCard() {
        int maxRank;
        // Setting 0 refuses every purchase. Setting 1 allows ranks below 40, 3 below 60 and 4
        // below 70, setting 5 has no limit, and 2 or any other value allows ranks below 50.
        switch (SettingsForm3.maxRankOption) {
            case 0:
                maxRank = -1;
                break;
            case 1:
                maxRank = 40;
                break;
            case 3:
                maxRank = 60;
                break;
            case 4:
                maxRank = 70;
                break;
            case 5:
                maxRank = 0;
                break;
            default:
                maxRank = 50;
                break;
        }

        // For example, with setting 1 a rank 45 target is refused. It is marked for refresh when
        // kIndex is not 0, and otherwise reported as unobtainable.
        if (maxRank < 0 || (maxRank > 0 && targetType.rank >= maxRank)) {
            Logger2.showMessage(rankTooHighMessage + targetType.displayName);
            if (SettingsForm3.kIndex != 0) {
                mode = 0;
                refreshNeeded = true;
                return false;
            }
            return true;
        }

        // Purchases only happen on an isSafeZone map. Elsewhere it calls handleClick with
        // SettingsForm3.lineWidth and returns false, so a later tick retries.
        if (!MapInfo.isSafeZone(MapInfo.currentMap)) {
            handleClick(SettingsForm3.lineWidth, -2, -1, -1);
            return false;
        }

        // Category 1 opens shop screen (0,0,0). Even categories 0 to 8 open (1,0,category/2), and
        // odd categories 3 to 9 open (2,0,(category-3)/2). For example, category 6 opens (1,0,3).
        // Any other category opens nothing.
        byte indexType = targetType.category;
        if (indexType == 1) {
            EffectTypes.openScreen(0, 0, 0);
        } else if (indexType == 8) {
            EffectTypes.openScreen(1, 0, 4);
        } else if (indexType == 6) {
            EffectTypes.openScreen(1, 0, 3);
        } else if (indexType == 4) {
            EffectTypes.openScreen(1, 0, 2);
        } else if (indexType == 2) {
            EffectTypes.openScreen(1, 0, 1);
        } else if (indexType == 0) {
            EffectTypes.openScreen(1, 0, 0);
        } else if (indexType == 9) {
            EffectTypes.openScreen(2, 0, 3);
        } else if (indexType == 7) {
            EffectTypes.openScreen(2, 0, 2);
        } else if (indexType == 5) {
            EffectTypes.openScreen(2, 0, 1);
        } else if (indexType == 3) {
            EffectTypes.openScreen(2, 0, 0);
        }

        // If the shop data does not arrive within the ten-second wait, the card counts as
        // unobtainable.
        if (!WaitGate.awaitTenSecondWait()) {
            Logger2.showMessage(shopFailMessage + targetType.displayName);
            return true;
        }

        // Even categories have two lists, chosen by whether the avatar variant is 1. Category 1
        // and the odd categories have a single list.
        byte category = targetType.category;
        int poolSize = Avatar.getInstance().variant;
        Card[] shopList;
        switch (category) {
            case 0:
                shopList = poolSize == 1 ? EffectTypes.shopList0A : EffectTypes.shopList0B;
                break;
            case 1:
                shopList = EffectTypes.shopList1;
                break;
            case 2:
                shopList = poolSize == 1 ? EffectTypes.shopList2A : EffectTypes.shopList2B;
                break;
            case 3:
                shopList = EffectTypes.shopList3;
                break;
            case 4:
                shopList = poolSize == 1 ? EffectTypes.shopList4A : EffectTypes.shopList4B;
                break;
            case 5:
                shopList = EffectTypes.shopList5;
                break;
            case 6:
                shopList = poolSize == 1 ? EffectTypes.shopList6A : EffectTypes.shopList6B;
                break;
            case 7:
                shopList = EffectTypes.shopList7;
                break;
            case 8:
                shopList = poolSize == 1 ? EffectTypes.shopList8A : EffectTypes.shopList8B;
                break;
            case 9:
                shopList = EffectTypes.shopList9;
                break;
            default:
                shopList = null;
                break;
        }

        if (shopList == null) {
            Logger2.showMessage(shopFailMessage + targetType.displayName);
            return true;
        }

        // Matches by type id and takes the first entry.
        Card matchedCard = null;
        for (int i = 0; i < shopList.length; i++) {
            if (shopList[i].type.id == targetType.id) {
                matchedCard = shopList[i];
                break;
            }
        }
        if (matchedCard != null) {
            // Asks for the price first. If that reply arrives and the base cost is above the
            // avatar's gold, nothing is bought.
            Client.getInstance().queryItem(matchedCard.kind, matchedCard.rank);
            if (WaitGate.awaitListReply() && matchedCard.baseCost > Avatar.getInstance().gold) {
                Logger2.showMessage(tooExpensiveMessage + matchedCard.type.displayName);
                return true;
            }
            // Buys one copy and returns false, so a later tick finds the card in inventory and
            // equips it.
            Client.getInstance().buyItem(matchedCard.kind, matchedCard.rank, 1);
            WaitGate.beginPendingWait();
            return false;
        } else {
            // A card missing from the shop turns the task into mode 0 for refresh, rather than
            // failing it.
            Logger2.showMessage(notInShopMessage + targetType.displayName);
            mode = 0;
            refreshNeeded = true;
            return false;
        }
    }

    public static boolean parseStatus(String info) {
        // Only null input returns false. Every other input returns true, whether or not it changed
        // any state.
        if (info == null) return false;
        // A marker pair counts only when both of its markers appear. The limit pair takes
        // precedence over everything below.
        boolean limitReached = info.indexOf(limitMarkerA) >= 0
                && info.indexOf(limitMarkerB) >= 0;
        boolean resetAvailable = info.indexOf(resetMarkerA) >= 0
                && info.indexOf(resetMarkerB) >= 0;
        if (!limitReached) {
            // Enters the reset phase but sets tryCount to gValue, so tick uses no reset item and
            // goes straight to finishTask.
            if (resetAvailable) {
                itemPhase = true;
                tryCount = SettingsForm3.gValue;
                return true;
            }
            // Completion copies required into current. Modes 4 and 5 set finished directly, and
            // modes up to 4 clear refreshNeeded.
            if (info.equals(completeMessage)) {
                savedCurrent = savedRequired;
                currentValue = requiredValue;
                if (mode >= 4) {
                    finished = true;
                }
                if (mode <= 4) {
                    refreshNeeded = false;
                }
                return true;
            }

            // Reads the current count between the count token plus a fixed offset and the first
            // '/'. The offset is 7 for token set 1 and 10 for set 0. For example, with the token
            // at index 4 and the slash at 16, set 0 reads characters 14 and 15.
            if (info.indexOf(progressTokens[tokenSet]) != -1) {
                if (mode < 4) {
                    int markPos = info.indexOf(countTokens[tokenSet]);
                    int slashPos = info.indexOf(47);
                    String curStr;
                    if (tokenSet != 0) {
                        curStr = info.substring(markPos + 7, slashPos);
                    } else {
                        curStr = info.substring(markPos + 10, slashPos);
                    }

                    try {
                        savedCurrent = currentValue = Integer.parseInt(curStr);
                    } catch (NumberFormatException ignored) { }
                } else if (mode == 5) {
                    // Mode 5 uses its own token, with offsets 6 and 14. Mode 4 progress lines are
                    // not read here.
                    int markPos = info.indexOf(mode5CountTokens[tokenSet]);
                    int slashPos = info.indexOf(47);
                    String curStr;
                    if (tokenSet != 0) {
                        curStr = info.substring(markPos + 6, slashPos);
                    } else {
                        curStr = info.substring(markPos + 14, slashPos);
                    }

                    try {
                        savedCurrent = currentValue = Integer.parseInt(curStr);
                    } catch (NumberFormatException ignored) { }
                }
            } else if (info.indexOf(mode4Titles[tokenSet]) != -1 && mode == 4) {
                // Mode 4 progress uses offsets 9 and 8. Reaching savedRequired sets finished, and
                // unparsable numbers are ignored.
                int markPos = info.indexOf(mode4CountTokens[tokenSet]);
                int slashPos = info.indexOf(47);
                String curStr;
                if (tokenSet != 0) {
                    curStr = info.substring(markPos + 9, slashPos);
                } else {
                    curStr = info.substring(markPos + 8, slashPos);
                }

                try {
                    int value = Integer.parseInt(curStr);
                    currentValue = value;
                    savedCurrent = value;
                    if (value >= savedRequired) {
                        finished = true;
                    }
                } catch (NumberFormatException ignored) { }
            }
            return true;
        }

        // Limit reached: enters the reset phase. The message only says whether a reset item may
        // still be used today.
        itemPhase = true;
        if (SettingsForm3.gValue > 0 && tryCount < SettingsForm3.gValue) {
            Logger2.showMessage(resetAvailableMessage);
        } else {
            Logger2.showMessage(limitReachedMessage);
        }
        return true;
    }

    private void resetState() {
        // Returns to mode -2 so that the next tick accepts a task. All progress flags and the
        // hunt-map assist flag are cleared here.
        mode = -2;
        pendingItem = null;
        pendingSlotCard = null;
        pendingUnitCard = null;
        finished = false;
        failed = false;
        itemPhase = false;
        refreshNeeded = false;
        retryPending = false;
        waitedMove = false;
        assistQueued = false;
        lastRetargetTime = 0L;
        // 唤醒可能仍在等待的调用
        wakeGoAhead();
        // These wakes, together with wakeGoAhead before them, release any thread still blocked in
        // an await, so it does not run on into the new task.
        wakeEquip();
        wakeSwap();
        wakeLoot();
        // With no configured hunt map, a spot is looked up instead. With one configured, the
        // inherited blocked flag follows whether that map is restricted.
        if (SettingsForm3.huntMap <= 0) {
            targetSpot = Avatar.findSpot(0);
        } else {
            this.blocked = MapInfo.isRestricted(SettingsForm3.huntMap);
        }

        // Token set 1 is chosen only when the status text equals one of altVersions. Otherwise set
        // 0 applies.
        tokenSet = 0;
        if (GameMidlet.statusText != null) {
            if (GameMidlet.statusText.equals(altVersions[0]) || GameMidlet.statusText.equals(altVersions[1])) {
                tokenSet = 1;
            }
        }

        // Field 5 is Calendar.DAY_OF_MONTH. The first call starts the counters, and later calls
        // reset them when the day differs.
        if (lastDay == -1) {
            attemptCount = 0;
            successCount = 0;
            tryCount = 0;
            lastDay = calendarFor(tokenSet).get(5);
        } else {
            int today = calendarFor(tokenSet).get(5);
            if (today != lastDay) {
                attemptCount = 0;
                successCount = 0;
                tryCount = 0;
                lastDay = today;
            }
        }
    }

    private static boolean isEvenCategory(Card card) {
        // True for categories 0, 2, 4, 6 and 8. Mode 4 uses it to pick the even upgrade tables.
        if (card.type.category != 0 && card.type.category != 2 && card.type.category != 4
                && card.type.category != 6 && card.type.category != 8) {
            return false;
        }
        return true;
    }

    private static String stripServerPrefix(String displayName) {
        // Null input is returned unchanged.
        if (displayName == null) return displayName;
        String s = displayName.trim();
        // Drops the first 9 characters when the name starts with namePrefix, then drops one
        // trailing period. For example, "  Blade." becomes "Blade".
        if (s.startsWith(namePrefix)) {
            s = s.substring(9);
        }
        if (s.endsWith(".")) {
            s = s.substring(0, s.length() - 1);
        }
        return s.trim();
    }

    private boolean resolveCardTarget() {
        // Records the card currently equipped in the target's category as pendingItem before
        // anything replaces it.
        int category = targetType.category;
        pendingItem = Avatar.getInstance().cardsByCategory[category];
        // First source is the inventory: the card is used directly. A short-wait reply means
        // success, and false is returned.
        if ((pendingUnitCard = Avatar.findInventoryCard(targetType.id)) != null) {
            Client.getInstance().useCard(pendingUnitCard.rank);
            if (WaitGate.awaitShortWait()) return false;
            pendingUnitCard = null;
            return true;
        } else if ((pendingSlotCard = findCardOfType(targetType.id)) != null) {
            if (Logger2.freeBagSlots() > 0) {
                EffectTypes.openScreen(5, 0, 0);
                // When the go-ahead signal arrives, the screen is opened a second time before
                // waiting for the equip signal.
                if (awaitGoAhead()) {
                    EffectTypes.openScreen(5, 0, 0);
                }
                if (awaitEquip()) {
                    Client.getInstance().withdraw(pendingSlotCard.rank);
                    if (awaitSwap()) {
                        // After the swap the card is looked up again by type, because its rank in
                        // the inventory can differ from its rank in storage. The old rank is used
                        // if the lookup fails.
                        Card swapped = Avatar.findInventoryCard(pendingSlotCard.type.id);
                        int equipRank = swapped != null ? swapped.rank : pendingSlotCard.rank;
                        Client.getInstance().useCard(equipRank);
                        if (WaitGate.awaitShortWait()) {
                            BotController.sleepQuietly(1000);
                            EffectTypes.current().close();
                            return false;
                        }
                    }
                }
            }
            // Every failure on this path forgets the storage card and reports the target as
            // unobtainable.
            pendingSlotCard = null;
            return true;
        }
        // Third source is the shop, and its result is returned as it stands.
        return tryUseCard();
    }

    private static int findSlot(short typeId) {
        // Returns the inventory index of the first card of the type. A card is skipped only when
        // its tier exceeds both savedRequired and SettingsForm3.dayCount.
        for (int i = 0; i < Avatar.getInstance().inventory.length; i++) {
            if (Avatar.getInstance().inventory[i] == null) continue;
            if (Avatar.getInstance().inventory[i].type.id != typeId) continue;
            // For example, with a requirement of 8 and a dayCount of 10, tier 9 is accepted and
            // tier 11 is skipped. -1 means no usable card.
            if (Avatar.getInstance().inventory[i].tier > savedRequired
                    && Avatar.getInstance().inventory[i].tier > SettingsForm3.dayCount) continue;
            return i;
        }
        return -1;
    }

    /**
     * After the base class work, the task state is reset and the snapshot dropped. The next tick's
     * refreshIfChanged then records the equipment as it is at that moment.
     */
    @Override
    public final void sendSkillBar() {
        super.sendSkillBar();

        resetState();
        clearSlots();
    }

    private String slotName(int i) {
        // Prefers the snapshotted card's display name.
        if (slotCards != null && slotCards[i] != null
                && slotCards[i].type != null && slotCards[i].type.displayName != null) {
            return slotCards[i].type.displayName;
        }

        // Without a name, builds a label from the slot, the id and the unsigned tier. For example,
        // slot 3, id 120, tier 5 gives slotLabelPrefix+"3"+slotIdSeparator+"120 +5)".
        String id = slotIds != null ? String.valueOf((int) slotIds[i]) : String.valueOf(0);
        String tier = slotTiers != null ? String.valueOf(slotTiers[i] & 0xFF) : String.valueOf(0);
        return slotLabelPrefix + i + slotIdSeparator + id + " +" + tier + ')';
    }

    private void refreshIfChanged() {
        // Runs at the start of every tick. It skips while the avatar or its category array is
        // missing.
        if (Avatar.getInstance() == null || Avatar.getInstance().cardsByCategory == null) {
            return;
        }
        // A cached snapshot is kept for the rest of the day. On a new day it is discarded and
        // retaken from the current equipment.
        int dayOfMonth = calendarFor(tokenSet).get(Calendar.DAY_OF_MONTH);
        if (slotsCached) {
            if (cachedDay == dayOfMonth) return;
            clearSlots();
        }
        snapshotSlots(dayOfMonth);
    }

    public static void awaitInfo() {
        // Waits at most 2 seconds and reports nothing. Callers use it only to pause after a
        // deposit.
        waitingInfo = true;
        synchronized (waitLock) {
            try { waitLock.wait(2000); }
            catch (InterruptedException ignored) { }
        }
    }

    private void clearSlots() {
        // Dropping the arrays also clears slotsCached, so the next refreshIfChanged takes a new
        // snapshot.
        slotCards = null;
        slotIds = null;
        slotTiers = null;
        slotLocked = null;
        slotCloned = null;
        slotCounts = null;
        slotFilled = null;
        slotsCached = false;
    }

    private static boolean isCategoryOne(Card card) {
        // True only for category 1, which has its own upgrade tables.
        if (card.type.category == 1) {
            return true;
        }
        return false;
    }

    private Card findCardForSlot(int slot) {
        // Searches the card list, first for the very same object and then for any card whose
        // attributes match the snapshot.
        Card[] cards = Avatar.getInstance().cards;
        Card match = findSame(slotCards[slot], cards);
        if (match != null) return match;
        return findMatching(slot, cards);
    }

    private static boolean awaitLoot() {
        // Same contract as awaitGoAhead: true if woken within 5 seconds.
        waitingLoot = true;
        long t0 = System.currentTimeMillis();
        synchronized (waitLock) {
            try { waitLock.wait(5000); } catch (InterruptedException ignored) { }
        }
        long elapsed = System.currentTimeMillis() - t0;
        return elapsed < 5000;
    }

    private String resolveNextAction() {
        // Returns null when every slot matches the snapshot. Otherwise it returns the name of the
        // first slot that could not be restored, and finishTask reports that name.
        if (!slotsCached || slotCards == null) return null;
        resolving = true;
        try {
            // When spanShort is a town or isSafeZone map, it goes there and opens screen (5,1,0),
            // pausing a second after a successful wait.
            if (SettingsForm3.spanShort > 0
                    && (MapInfo.isTown(SettingsForm3.spanShort) || MapInfo.isSafeZone(SettingsForm3.spanShort))) {
                if (MapInfo.currentMap != SettingsForm3.spanShort) {
                    handleClick(SettingsForm3.spanShort, -2, -1, -1);
                }

                EffectTypes.openScreen(5, 1, 0);
                if (WaitGate.awaitFiveSecondWait()) {
                    BotController.sleepQuietly(1000);
                }
            }

            if (Avatar.getInstance().cards == null) {
                Client.getInstance().requestList(4);
                WaitGate.awaitListReply();
            }

            // Checks first whether some original card cannot be found at all, so that nothing is
            // moved when restoring cannot succeed.
            String fillSlot = findSlotToFill();
            if (fillSlot != null) {
                return fillSlot;
            }

            // Slots that were empty at snapshot time are emptied again before any card is put
            // back.
            for (int i = 0; i < 16; i++) {
                if (slotFilled[i]) continue;
                if (!ensureSlotLoaded(i)) return slotLabelPrefix + i + slotEmptySuffix;
            }

            // Slots that were filled are then re-equipped from the inventory or the card list.
            for (int i = 0; i < 16; i++) {
                if (!slotFilled[i]) continue;
                if (!ensureSlotFilled(i)) return slotName(i);
            }

            // A final check: each filled slot must hold the same object or a matching card, and
            // each empty slot must be empty.
            for (int i = 0; i < 16; i++) {
                Card[] cards;
                Card card;
                if ((cards = Avatar.getInstance().cardsByCategory) != null && i < cards.length) {
                    card = cards[i];
                } else {
                    card = null;
                }
                if (slotFilled[i]) {
                    if (card != null && (card == slotCards[i] || matchesSlot(i, card))) continue;
                    return slotName(i);
                }
                if (card == null) continue;
                return slotLabelPrefix + i + slotEmptySuffix;
            }

            return null;
        } finally {
            resolving = false;
        }
    }

    private boolean prepareInventory() {
        // One free bag slot is enough, and nothing is deposited.
        if (Logger2.freeBagSlots() > 0) return true;

        if (Avatar.getInstance().cards == null) {
            Client.getInstance().requestList(4);
            WaitGate.awaitListReply();
        }

        // Without the card list, storage cannot be used, so there is no way to free space.
        if (Avatar.getInstance().cards == null) return false;

        // Opens storage, and again after a go-ahead signal, then needs the equip signal before
        // depositing.
        EffectTypes.openScreen(5, 0, 0);
        if (awaitGoAhead()) {
            EffectTypes.openScreen(5, 0, 0);
        }

        if (!awaitEquip()) return false;

        Card[] cards;
        if ((cards = Avatar.getInstance().inventory) == null) return false;

        // Deposits inventory cards one at a time and stops as soon as a bag slot frees up.
        for (int i = 0; i < cards.length; i++) {
            if (cards[i] == null || cards[i].type == null) continue;
            // The task's target card is never deposited.
            if (targetType != null && cards[i].type.id == targetType.id) continue;

            Card card = cards[i];
            boolean kept = false;
            // Cards that belong to a filled snapshot slot are kept, so they can still be
            // re-equipped.
            if (slotCards != null) {
                for (int j = 0; j < 16; j++) {
                    if (!slotFilled[j]) continue;

                    if (card == slotCards[j] || matchesSlot(j, card)) {
                        kept = true;
                        break;
                    }
                }
            }

            if (kept) continue;

            // Each deposit is followed by up to 2 seconds of waiting before the free-slot count is
            // checked again.
            Client.getInstance().deposit(cards[i].rank);
            awaitInfo();
            if (Logger2.freeBagSlots() > 0) return true;
        }

        // False when no deposit freed a slot.
        if (Logger2.freeBagSlots() > 0) return true;

        return false;
    }

    private boolean matchesSlot(int i, Card card) {
        // Null cards and cards without a type never match.
        if (card == null || card.type == null) return false;
        // All five attributes must be equal. The tier is stored as a byte, so it is compared
        // unsigned: for example, tier 200 stored as -56 reads back as 200.
        return card.type.id == slotIds[i]
                && card.tier == (slotTiers[i] & 0xFF)
                && card.locked == slotLocked[i]
                && card.cloned == slotCloned[i]
                && card.count == slotCounts[i];
    }

    private static void initStrings() {
        // Each call decodes one byte array into its field. Every field here must be set before the
        // static initializer splits the Source strings.
        timeZoneId = decodeString(new byte[] { });
        slotLabelPrefix = decodeString(new byte[] { });
        slotEmptySuffix = decodeString(new byte[] { });
        slotIdSeparator = decodeString(new byte[] { });
        restoreFailPrefix = decodeString(new byte[] { });
        restoreFailSuffix = decodeString(new byte[] { });
        targetLinePrefix = decodeString(new byte[] { });
        progressPrefix = decodeString(new byte[] { });
        unknownCardMessage = decodeString(new byte[] { });
        parseFailMessage = decodeString(new byte[] { });
        upgradeLinePrefix = decodeString(new byte[] { });
        upgradeSeparator = decodeString(new byte[] { });
        upgradeProgressPrefix = decodeString(new byte[] { });
        mode5ProgressPrefix = decodeString(new byte[] { });
        limitMarkerA = decodeString(new byte[] { });
        limitMarkerB = decodeString(new byte[] { });
        resetMarkerA = decodeString(new byte[] { });
        resetMarkerB = decodeString(new byte[] { });
        completeMessage = decodeString(new byte[] { 44, -91, -51, -93, -77, -99, 37, 0, 74, 47, -31, -26, 28, 50, 112, -52, 101, 57, 121, 46, -47, 103, -58, -125, 36, -125, -61, 54, -113, -73, 83, -43, 107, -109, 116, 84, 81, 61, 86, -91, -44, 17, 76, 30, -40, -75, 27, -126, -89, 2, 10, 65, -74, 11, -92, -40, 15, -25, -100, 13, -9, -21, -25, 117, -102, 115, -107, -26, 0, -125, });

        resetAvailableMessage = decodeString(new byte[] { });
        limitReachedMessage = decodeString(new byte[] { });
        rankTooHighMessage = decodeString(new byte[] { });
        shopFailMessage = decodeString(new byte[] { });
        tooExpensiveMessage = decodeString(new byte[] { });
        notInShopMessage = decodeString(new byte[] { });
        resetItemMissingMessage = decodeString(new byte[] { });

        noHuntMapMessage = decodeString(new byte[] { });
        upgradeDisabledMessage = decodeString(new byte[] { });
        bagFullMessage = decodeString(new byte[] { });
        mode5SettingMissingMessage = decodeString(new byte[] { });
        acceptingMessage = decodeString(new byte[] { });
        waitingMessage = decodeString(new byte[] { });
        refreshMessage = decodeString(new byte[] { });
        claimBagFullMessage = decodeString(new byte[] { });
        claimMessage = decodeString(new byte[] { 44, -91, -51, -93, -77, -99, 37, 0, 74, 47, -31, -26, 28, 18, -114, -87, -22, -94, -120, -25, });
        doneMarker = decodeString(new byte[] { });
        namePrefix = decodeString(new byte[] { });
        summaryPrefix = decodeString(new byte[] { });
        mode1Label = decodeString(new byte[] { });
        mode2Label = decodeString(new byte[] { });
        mode3Label = decodeString(new byte[] { });
        mode4Label = decodeString(new byte[] { 116, 103, 110, -35, 4, 3, 35, 15, -23, 104, 84, 84, -103, 52, -94, -123, -99, 0, });
        mode5Label = decodeString(new byte[] { });

        stopTokensSource = decodeString(new byte[] { });
        idleTokensSource = decodeString(new byte[] { 1, 114, 77, 64, 116, -99, 37, 0, 40, -64, -10, -66, -46, 60, -5, 35, 81, 116, -98, 39, -103, -80, 15, 117, -110, -97, -16, 110, 15, -11, 70, -43, 120, 19, 5, 6, -72, 0, });
        mode1TitlesSource = decodeString(new byte[] { 56, -69, -51, -71, -70, -99, 21, 1, 40, -64, -118, 18, 28, 53, 111, 42, 37, 107, -91, -13, -75, 22, 75, 125, -8, 75, -61, 57, 35, -30, 93, -87, 105, 0, 85, 108, });
        mode2TitlesSource = decodeString(new byte[] { });
        mode3TitlesSource = decodeString(new byte[] { });
        mode5TitlesSource = decodeString(new byte[] { });
        progressTokensSource = decodeString(new byte[] { });
        countTokensSource = decodeString(new byte[] { });
        mode5CountTokensSource = decodeString(new byte[] { });
        mode4TitlesSource = decodeString(new byte[] { });
        mode4CountTokensSource = decodeString(new byte[] { });
    }

    private static Calendar calendarFor(int set) {
        // Set 0 uses the zone named by timeZoneId, and set 1 keeps the default zone.
        // TimeZone.getTimeZone falls back to GMT for an ID it does not know.
        Calendar calendar = Calendar.getInstance();
        if (set == 0) {
            calendar.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        }
        return calendar;
    }

    @Override
    protected final void tick() {
        // The snapshot is taken or refreshed before this tick can change any equipment.
        refreshIfChanged();

        if (assistQueued && MapInfo.currentMap != SettingsForm3.huntMap) {
            assistQueued = false;
        }
        // While AutoBot reports the current state as blocked, nothing else runs. In town, on an
        // isSafeZone map, or while the avatar is busy, the queue is reset as well.
        if (AutoBot.isCurrentBlocked()) {
            if (MapInfo.isSafeZone(MapInfo.currentMap) || MapInfo.isTown(MapInfo.currentMap)) {
                AutoBot.resetQueue(false);
                return;
            }

            if (Avatar.busy) {
                AutoBot.resetQueue(false);
                return;
            }
            return;
        }

        // A retry only matters in the field, so it is dropped once the avatar is back in town.
        if (retryPending && (MapInfo.isTown(MapInfo.currentMap) || MapInfo.isSafeZone(MapInfo.currentMap))) {
            retryPending = false;
        }

        // The reset phase ends either through resetState, after a reset item has been used, or
        // through finishTask.
        if (itemPhase) {
            // Reset items are tried only while today's count is below the configured limit.
            if (SettingsForm3.gValue > 0 && tryCount < SettingsForm3.gValue) {
                Card item;
                // Uses item 705 from inventory. If the loot signal arrives, it counts the use,
                // restarts the task state and skips the storage detour. It returns either way.
                if ((item = Avatar.findInventoryCard(705)) != null) {
                    Client.getInstance().useCard(item.rank);
                    if (awaitLoot()) {
                        tryCount++;
                        resetState();
                        refreshNeeded = true;
                    }
                    return;
                }

                // Without the item, an account with access level 5 or more goes to town or an
                // isSafeZone map and opens shop screen 26.
                if (Avatar.getInstance().accessLevel >= 5) {
                    if (!MapInfo.isSafeZone(MapInfo.currentMap) && !MapInfo.isTown(MapInfo.currentMap)) {
                        handleClick(SettingsForm3.lineWidth, -2, -1, -1);
                        return;
                    }
                    EffectTypes.openScreen(26, 0, 0);
                    WaitGate.awaitTenSecondWait();
                    int sel = -1;

                    if (EffectTypes.shopItems != null) {
                        for (int i = 0; i < EffectTypes.shopItems.length; i++) {
                            if (EffectTypes.shopItems[i].type.id != 705) continue;
                            sel = i;
                            break;
                        }
                    }

                    // Buys one item 705 and closes the shop, so a later tick finds it in
                    // inventory.
                    if (sel >= 0) {
                        Client.getInstance().buyItem(EffectTypes.shopItems[sel].kind, EffectTypes.shopItems[sel].rank, 1);
                        WaitGate.beginPendingWait();
                        EffectTypes.current().close();
                        return;
                    }
                    // The shop has no reset item, so the task is marked failed and falls through
                    // to finishTask.
                    Logger2.showMessage(resetItemMissingMessage);
                    failed = true;
                }
            }
            // Ends the run and restores equipment.
            finishTask(false);
            return;
        }

        // Also checks the day here, so the counters reset even when resetState is not called
        // again.
        int day = calendarFor(tokenSet).get(5);
        if (day != lastDay) {
            attemptCount = 0;
            successCount = 0;
            tryCount = 0;
            lastDay = day;
        }

        // Active work happens only for a recognised task that is neither finished nor failed.
        if (mode > 0 && !finished && !failed) {
            if (mode < 4) {
                // Modes 1 to 3 hunt only once the target card is equipped in its category.
                // Otherwise resolveCardTarget obtains it first.
                if (Avatar.getInstance().cardsByCategory[targetType.category] != null
                        && Avatar.getInstance().cardsByCategory[targetType.category].type.id == targetType.id) {
                    // If no hunt map is configured, the spot list is opened, a spot is picked, and
                    // its cost is written into SettingsForm3.huntMap for later ticks.
                    if (SettingsForm3.huntMap <= 0) {
                        if (targetSpot == null) {
                            EffectTypes.openScreen(25, 1, 0);
                            WaitGate.pauseBriefly();
                            targetSpot = Avatar.findSpot(0);
                        }

                        if (targetSpot != null) {
                            refreshNeeded = true;
                            SettingsForm3.huntMap = targetSpot.cost;
                            blocked = MapInfo.isRestricted(SettingsForm3.huntMap);
                        }
                    }

                    // With no hunt map after the lookup, the task cannot proceed.
                    if (SettingsForm3.huntMap <= 0) {
                        Logger2.showMessage(noHuntMapMessage);
                        failed = true;
                        return;
                    }

                    if (MapInfo.currentMap == SettingsForm3.huntMap) { // 当前地图 = 挂机地图
                        // Unless the map is blocked, a fixed line in indexValue is selected when
                        // the avatar is on another line. With no fixed line, cycleSkill runs at
                        // most every 30 seconds and ends this tick.
                        if (!blocked) {
                            if (SettingsForm3.indexValue >= 0
                                    && MapInfo.currentLine != SettingsForm3.indexValue) {
                                selectTarget(SettingsForm3.indexValue);
                            } else if (SettingsForm3.indexValue < 0
                                    && System.currentTimeMillis() - lastRetargetTime > 30000L) {
                                lastRetargetTime = System.currentTimeMillis();
                                cycleSkill(MapInfo.currentLine);
                                return;
                            }
                        }

                        // Keeps fighting until savedCurrent, updated by parseStatus, reaches the
                        // requirement.
                        if (savedCurrent < savedRequired) {
                            // Sends the hunt map and line through sendDebugMessage once per stay
                            // on the map. This needs a present leader, more than one party member
                            // and the right line.
                            if (!assistQueued && !blocked
                                    && AutoBot.isLeaderPresent()
                                    && EffectTypes.partyMembers.size() > 1
                                    && (SettingsForm3.indexValue < 0
                                        || MapInfo.currentLine == SettingsForm3.indexValue)) {
                                int pickIdx = SettingsForm3.indexValue >= 0 ? SettingsForm3.indexValue : (int) MapInfo.currentLine;
                                Logger2.sendDebugMessage(SettingsForm3.huntMap, pickIdx, -1);
                                assistQueued = true;
                            }

                            // With lIndex 0 the attack loop gets a fixed value per mode: 3 for
                            // mode 2, 5 for mode 3 and 1 otherwise. Otherwise auto-targeting is
                            // switched on and the isNearProtected result is passed instead.
                            if (SettingsForm3.lIndex == 0) {
                                runAttackLoop(-1, mode == 2 ? 3 : (mode == 3 ? 5 : 1));
                            } else {
                                if (!Avatar.autoTarget) Avatar.autoTarget = true;
                                runAttackLoop(-1, isNearProtected(Avatar.targetX, Avatar.targetY, Avatar.targetRange));
                            }

                            // Runs every tick while progress is short, after the attack loop.
                            performCombat(-1);
                            return;
                        }

                        // Progress reached: finished is set before leaving, so later ticks take
                        // the claim path.
                        finished = true;

                        // The first attempt to leave waits for movement. Later attempts call
                        // handleClick with SettingsForm3.lineWidth.
                        if (this.tryWaitForMove()) {
                            return;
                        }

                        handleClick(SettingsForm3.lineWidth, -2, -1, -1);
                        return;
                    }

                    // Before going to hunt, makes the one-time storage detour unless refreshNeeded
                    // says it is already done.
                    if (!refreshNeeded && SettingsForm3.spanShort > 0
                            && (MapInfo.isTown(SettingsForm3.spanShort) || MapInfo.isSafeZone(SettingsForm3.spanShort))) {
                        if (MapInfo.currentMap != SettingsForm3.spanShort) {
                            handleClick(SettingsForm3.spanShort, -2, -1, -1);
                        }

                        EffectTypes.openScreen(5, 1, 0);
                        if (WaitGate.awaitFiveSecondWait()) {
                            refreshNeeded = true;
                            BotController.sleepQuietly(1000);
                        }
                    }

                    // Travels to the hunt map and configured line, then re-checks on the next
                    // tick.
                    handleClick(SettingsForm3.huntMap, SettingsForm3.indexValue, -1, -1);
                    return;
                }

                // Not being able to obtain the target fails the task and skips the storage detour
                // during cleanup.
                if (resolveCardTarget()) {
                    failed = true;
                    refreshNeeded = true;
                }
                return;
            }

            if (mode == 4) {
                // Upgrade mode 1 refuses mode 4 tasks outright.
                if (SettingsForm3.upgradeMode == 1) {
                    Logger2.showMessage(upgradeDisabledMessage + targetType.displayName);
                    failed = true;
                    return;
                }

                // A requirement above SettingsForm3.valueByte is skipped by refreshing, not
                // failed.
                if (SettingsForm3.valueByte < savedRequired) {
                    mode = 0;
                    return;
                }

                int slot;
                // Without a usable card in inventory, it is withdrawn or bought. A purchase that
                // set mode 0 ends the tick. Otherwise the next tick finds the card.
                if ((slot = findSlot(targetType.id)) < 0) {
                    if (tryRetrieveCard()) {
                        failed = true;
                        refreshNeeded = true;
                        return;
                    }
                    if (mode == 0) {
                        return;
                    }
                } else if (savedCurrent < savedRequired) {
                    Avatar avatar;
                    Card card = (avatar = Avatar.getInstance()).inventory[slot];
                    int need = 0;
                    int cost = 0;
                    // The tables are chosen by category group and indexed by the card's current
                    // tier. Even categories, odd categories 3 to 9, and category 1 each have their
                    // own pair.
                    if (isEvenCategory(card)) {
                        need = EffectTypes.evenUpgradeNeed[card.tier];
                        cost = EffectTypes.evenUpgradeCost[card.tier];
                    } else if (isOddCategory(card)) {
                        need = EffectTypes.oddUpgradeNeed[card.tier];
                        cost = EffectTypes.oddUpgradeCost[card.tier];
                    } else if (isCategoryOne(card)) {
                        need = EffectTypes.categoryOneUpgradeNeed[card.tier];
                        cost = EffectTypes.categoryOneUpgradeCost[card.tier];
                    }

                    // The success rate for this tier. The stones must cover 90 percent of it
                    // before an attempt is made.
                    int rate = EffectTypes.upgradeRates[card.tier];
                    float ratio;
                    // The ratio is the stone value as a percentage of need, using integer
                    // division. For example, stones worth 150 against a need of 200 give 75, which
                    // passes a rate of 80 because 80*0.9 = 72. With 2 or fewer free bag slots, any
                    // stones at all are enough. Cost must not exceed the avatar's coins.
                    if (((ratio = sumHealingStacks() * 100 / need) >= rate * 0.9F || Logger2.freeBagSlots() <= 2 && ratio > 0.0F)
                            && cost <= avatar.coins) {
                        // If teleport is possible while in the field, it waits for movement
                        // instead of walking.
                        if (Avatar.canTeleport && !MapInfo.isTown(MapInfo.currentMap) && !MapInfo.isSafeZone(MapInfo.currentMap)) {
                            AutoBot.waitForMove();
                            BotController.sleepQuietly(500);
                            return;
                        }

                        // Upgrading needs a town. It walks to spanShort if that is a town, and to
                        // map 22 otherwise.
                        if (!MapInfo.isTown(MapInfo.currentMap)) {
                            if (SettingsForm3.spanShort > 0 && MapInfo.isTown(SettingsForm3.spanShort)) {
                                handleClick(SettingsForm3.spanShort, -2, -1, -1);
                                return;
                            }

                            handleClick(22, -2, -1, -1);
                            return;
                        }

                        // Opens upgrade screen 6 and waits before filling the material list.
                        EffectTypes.openScreen(6, 0, 0);
                        WaitGate.awaitShortWait();
                        EffectTypes.upgradeTarget = card;
                        // Holds at most 18 stones, matching the cap in the loop below.
                        EffectTypes.upgradeMaterials = new Card[18];
                        int count = 0;
                        int total = 0;
                        float filled = 0.0F;

                        // 收集强化石(类别 26, id <= 4),直到达到所需比例或放满 18 格
                        for (int i = 0; i < avatar.inventory.length; i++) {
                            Card stone;
                            // Takes category 26 stones with id 4 or below. Each one is removed
                            // from the local inventory array so it is not picked twice.
                            if ((stone = avatar.inventory[i]) != null && stone.type.category == 26 && stone.type.id <= 4) {
                                EffectTypes.materialIndex = i;
                                EffectTypes.upgradeMaterials[count] = stone;
                                avatar.inventory[i] = null;
                                // Stops once the running value reaches 90 percent of the rate, or
                                // when the stone just stored sits at index 17. For example, 18 low
                                // stones fill indexes 0 to 17 and then stop.
                                if ((filled = (total += EffectTypes.stoneValues[stone.type.id]) * 100 / need) >= rate * 0.9F
                                        || count >= 17) {
                                    break;
                                }

                                count++;
                            }
                        }

                        // Combines only if at least one stone was placed.
                        if (filled > 0.0F) {
                            BotController.sleepQuietly(1000);
                            Client.getInstance().combine(EffectTypes.upgradeTarget, EffectTypes.upgradeMaterials, false);
                            if (WaitGate.awaitShortWait()) {
                                BotController.sleepQuietly(1000);
                            }
                        }

                        // Clears the target so that later screens do not keep the upgrade card.
                        EffectTypes.upgradeTarget = null;
                        return;
                    }

                    // Not ready to upgrade: closes any open screen before going out to gather
                    // stones.
                    if (EffectTypes.isScreenOpen()) {
                        EffectTypes.current().close();
                        BotController.sleepQuietly(1500);
                    }

                    // Hunting needs room for drops, so 2 or fewer free slots fail the task.
                    if (Logger2.freeBagSlots() <= 2) {
                        failed = true;
                        Logger2.showMessage(bagFullMessage);
                        return;
                    }

                    if (SettingsForm3.huntMap <= 0) {
                        if (targetSpot == null) {
                            EffectTypes.openScreen(25, 1, 0);
                            WaitGate.pauseBriefly();
                            targetSpot = Avatar.findSpot(0);
                        }

                        if (targetSpot != null) {
                            refreshNeeded = true;
                            SettingsForm3.huntMap = targetSpot.cost;
                            blocked = MapInfo.isRestricted(SettingsForm3.huntMap);
                        }
                    }

                    if (SettingsForm3.huntMap <= 0) {
                        Logger2.showMessage(noHuntMapMessage);
                        failed = true;
                        return;
                    }

                    if (MapInfo.currentMap == SettingsForm3.huntMap) { // 当前地图 = 挂机地图
                        if (!blocked) {
                            if (SettingsForm3.indexValue >= 0
                                    && MapInfo.currentLine != SettingsForm3.indexValue) {
                                selectTarget(SettingsForm3.indexValue);
                            } else if (SettingsForm3.indexValue < 0
                                    && System.currentTimeMillis() - lastRetargetTime > 30000L) {
                                lastRetargetTime = System.currentTimeMillis();
                                cycleSkill(MapInfo.currentLine);
                                return;
                            }
                        }

                        // Mode 4 sends the same one-time assist message as modes 1 to 3 and has no
                        // progress check, because progress comes from the upgrade itself.
                        if (!assistQueued && !blocked
                                && AutoBot.isLeaderPresent()
                                && EffectTypes.partyMembers.size() > 1
                                && (SettingsForm3.indexValue < 0
                                    || MapInfo.currentLine == SettingsForm3.indexValue)) {
                            int pickIdx = SettingsForm3.indexValue >= 0 ? SettingsForm3.indexValue : (int) MapInfo.currentLine;
                            Logger2.sendDebugMessage(SettingsForm3.huntMap, pickIdx, -1);
                            assistQueued = true;
                        }

                        // Unlike modes 1 to 3, combat runs before the attack loop, and the loop's
                        // fixed value is always 1.
                        this.performCombat(-1);
                        if (SettingsForm3.lIndex == 0) {
                            runAttackLoop(-1, 1);
                            return;
                        }
                        runAttackLoop(-1, this.isNearProtected(Avatar.targetX, Avatar.targetY, Avatar.targetRange));
                        return;
                    }

                    // Same storage detour and travel as in modes 1 to 3.
                    if (!refreshNeeded && SettingsForm3.spanShort > 0
                            && (MapInfo.isTown(SettingsForm3.spanShort) || MapInfo.isSafeZone(SettingsForm3.spanShort))) {
                        if (MapInfo.currentMap != SettingsForm3.spanShort) {
                            handleClick(SettingsForm3.spanShort, -2, -1, -1);
                        }

                        EffectTypes.openScreen(5, 1, 0);
                        if (WaitGate.awaitFiveSecondWait()) {
                            refreshNeeded = true;
                            BotController.sleepQuietly(1000);
                        }
                    }

                    handleClick(SettingsForm3.huntMap, SettingsForm3.indexValue, -1, -1);
                }
                return;
            }

            if (mode == 5) {
                // Mode 5 needs SettingsForm3.text to be set, or the task fails.
                if (SettingsForm3.text == null || SettingsForm3.text.length() == 0) {
                    Logger2.showMessage(mode5SettingMissingMessage);
                    failed = true;
                    return;
                }
                // If the avatar is listed first in a party of more than one, it leaves the party
                // and retries on the next tick.
                if (EffectTypes.partyMembers.size() > 1
                        && ((Session) EffectTypes.partyMembers.firstElement()).name.equals(Avatar.getInstance().name)) {
                    Client.getInstance().leaveParty();
                    BotController.sleepQuietly(300);
                    return;
                }
                // With the target equipped, each tick is handed to Logger2.loginScreen until
                // progress is complete. Once complete, it waits for parseStatus to set finished.
                if (Avatar.getInstance().cardsByCategory[targetType.category] != null
                        && Avatar.getInstance().cardsByCategory[targetType.category].type.id == targetType.id) {
                    if (savedCurrent < savedRequired) {
                        Logger2.loginScreen.tick();
                        return;
                    }
                } else if (this.resolveCardTarget()) {
                    failed = true;
                    return;
                }
            }
            return;
        }

        // Idle, finished and failed states continue only on an isSafeZone map. Elsewhere, a
        // pending retry comes first.
        if (!MapInfo.isSafeZone(MapInfo.currentMap)) {
            if (consumeRetry()) {
                return;
            }

            // On map 111 the tick does nothing. Maps 129 and 149 sleep one second and then wait
            // for movement.
            if (MapInfo.currentMap != 111) {
                if (MapInfo.currentMap == 129 || MapInfo.currentMap == 149) {
                    BotController.sleepQuietly(1000);
                    AutoBot.waitForMove();
                    return;
                }

                // Waits for movement once per task, then calls handleClick with
                // SettingsForm3.lineWidth.
                if (tryWaitForMove()) return;

                handleClick(SettingsForm3.lineWidth, -2, -1, -1);
            }
            return;
        }

        // The same one-time storage detour as before hunting, but without travel, because this map
        // is already an isSafeZone map.
        if (!refreshNeeded && SettingsForm3.spanShort > 0
                && (MapInfo.isTown(SettingsForm3.spanShort) || MapInfo.isSafeZone(SettingsForm3.spanShort))) {
            EffectTypes.openScreen(5, 1, 0);
            if (WaitGate.awaitFiveSecondWait()) {
                refreshNeeded = true;
                BotController.sleepQuietly(1000);
            }
        }

        // The accept, wait and refresh messages show the next attempt number, which is
        // attemptCount+1.
        if (mode == -2) {
            Logger2.showMessage(acceptingMessage + (attemptCount + 1));
            EffectTypes.openScreen(2, 1, 6);
            WaitGate.awaitTenSecondWait();
            return;
        }
        if (mode == -1) {
            Logger2.showMessage(waitingMessage + (attemptCount + 1));
            EffectTypes.openScreen(2, 1, 0);
            WaitGate.awaitTenSecondWait();
            return;
        }
        // Refresh counts as an attempt and moves to mode -1, so that handleMessage parses the
        // replacement task.
        if (mode == 0) {
            Logger2.showMessage(refreshMessage + (attemptCount + 1));
            EffectTypes.selectTab(2);
            Client.getInstance().requestAction(8);
            WaitGate.awaitTenSecondWait();
            mode = -1;
            attemptCount++;
            return;
        }

        // Cleanup puts back what resolveCardTarget or tryRetrieveCard changed before claiming or
        // finishing.
        if (failed || finished) {
            if (pendingSlotCard != null) {
                // Re-equips the earlier card. After a reply it deposits the card at pendingItem's
                // rank if storage has room.
                if (pendingItem != null) {
                    int rank = pendingItem.rank;
                    Client.getInstance().useCard(rank);

                    if (WaitGate.awaitShortWait()) {
                        if (Avatar.getInstance().cards == null) {
                            Client.getInstance().requestList(4);
                            WaitGate.awaitListReply();
                        }

                        if (Logger2.freeStorageSlots() > 0) {
                            EffectTypes.openScreen(5, 0, 0);
                            if (awaitGoAhead()) {
                                EffectTypes.openScreen(5, 0, 0);
                            }
                            if (awaitEquip()) {
                                Client.getInstance().deposit(rank);
                                awaitInfo();
                                EffectTypes.current().close();
                            }
                        }
                    }
                    pendingItem = null;
                } else {
                    if (Avatar.getInstance().cards == null) {
                        Client.getInstance().requestList(4);
                        WaitGate.awaitListReply();
                    }

                    if (Logger2.freeStorageSlots() > 0) {
                        EffectTypes.openScreen(5, 0, 0);
                        if (awaitGoAhead()) {
                            EffectTypes.openScreen(5, 0, 0);
                        }
                        if (awaitEquip()) {
                            Client.getInstance().deposit(pendingSlotCard.rank);
                            awaitInfo();
                            EffectTypes.current().close();
                        }
                    }
                }
                pendingSlotCard = null;
            } else if (pendingUnitCard != null) {
                if (pendingItem != null) {
                    Client.getInstance().useCard(pendingItem.rank);
                    WaitGate.awaitShortWait();
                    pendingItem = null;
                }
                pendingUnitCard = null;
            }

            if (finished) {
                // Mode 4 closes the upgrade screen and pauses before claiming.
                if (mode == 4) {
                    EffectTypes.current().close();
                    BotController.sleepQuietly(1500);
                }

                // Claiming needs a free bag slot. Without one, the task turns into a failure and
                // ends on the next tick.
                if (Logger2.freeBagSlots() <= 0) {
                    finished = false;
                    failed = true;
                    Logger2.showMessage(claimBagFullMessage);
                    return;
                }

                // Opens the claim screen and counts both an attempt and a success.
                Logger2.showMessage(claimMessage + (attemptCount + 1));
                EffectTypes.openScreen(2, 1, 1);
                WaitGate.awaitTenSecondWait();
                attemptCount++;
                successCount++;
                return;
            }

            // A failed task ends the run. The three-second pause applies only when another kind of
            // screen started this one.
            finishTask(caller != null && !(caller instanceof AutoPlayer));
        }
    }

    private static boolean isOddCategory(Card card) {
        // True for categories 3, 5, 7 and 9. Category 1 is handled separately.
        if (card.type.category != 3 && card.type.category != 5 && card.type.category != 7
                && card.type.category != 9) {
            return false;
        }
        return true;
    }

    private boolean finishTask(boolean wait) {
        // The optional pause happens before any equipment is moved.
        if (wait) BotController.sleepQuietly(3000);

        String blocker;
        // Equipment must be restored before control is handed back. On failure the slot is named
        // and the run stops.
        if ((blocker = resolveNextAction()) != null) {
            Logger2.showMessage(restoreFailPrefix + blocker + restoreFailSuffix);
            Logger2.currentScreen = null;
            WaitGate.releaseAll();
            return true;
        }
        // The snapshot is dropped only after a full restore.
        clearSlots();

        AutoBot parent = this.caller;
        if (parent != null && !(parent instanceof AutoPlayer)) {
            // Evaluated before popScreen, from the parent that started this screen. This needs an
            // enabled MissionScreen with a present leader, a party of more than one and a positive
            // preferred mode.
            boolean shouldDispatch = parent instanceof MissionScreen
                    && parent.enabled
                    && AutoBot.isLeaderPresent()
                    && EffectTypes.partyMembers.size() > 1
                    && parent.preferredMode > 0;
            // Returns to the parent screen and, if the check passed, sends its mode, selection and
            // index.
            Logger2.popScreen();
            if (shouldDispatch) {
                MissionScreen mission = (MissionScreen) parent;
                Logger2.sendDebugMessage(parent.preferredMode, parent.selectedId, mission.index);
            }
        } else {
            // Started on its own, so there is no parent: the current screen is cleared and every
            // gate is released.
            Logger2.currentScreen = null;
            WaitGate.releaseAll();
        }
        // Always true, whether the restore succeeded or not.
        return true;
    }

    private boolean ensureSlotLoaded(int slot) {
        // A slot that is already empty, or out of range, needs nothing.
        Card[] cards = Avatar.getInstance().cardsByCategory;
        if (cards == null || slot >= cards.length || cards[slot] == null) {
            return true;
        }
        // Unequipping needs a free bag slot to receive the card.
        if (!prepareInventory()) return false;
        // Then polls until the slot reads empty.
        Client.getInstance().unequip(slot);
        return waitForSlot(slot, 0, null);
    }

    private static boolean awaitSwap() {
        // Same contract as awaitGoAhead, waiting for the swap signal.
        waitingSwap = true;
        long t0 = System.currentTimeMillis();
        synchronized (waitLock) {
            try { waitLock.wait(5000); } catch (InterruptedException ignored) { }
        }
        long elapsed = System.currentTimeMillis() - t0;
        return elapsed < 5000;
    }

    private void snapshotSlots(int dayOfMonth) {
        // New arrays are made for every snapshot, so clearSlots and a later snapshot never share
        // state.
        slotCards = new Card[16];
        slotIds = new short[16];
        slotTiers = new byte[16];
        slotLocked = new boolean[16];
        slotCloned = new boolean[16];
        slotCounts = new int[16];
        slotFilled = new boolean[16];

        // Stores both the object reference and five attributes, so a card can be recognised by its
        // attributes when the reference check fails.
        Card[] cards = Avatar.getInstance().cardsByCategory;
        for (int i = 0; i < 16; i++) {
            Card card = null;
            if (cards != null && i < cards.length) {
                card = cards[i];
            }
            if (card != null && card.type != null) {
                slotCards[i] = card;
                slotIds[i] = card.type.id;
                // The tier is narrowed to one byte here. matchesSlot reads it back unsigned.
                byte tierValue = (byte) card.tier;
                slotTiers[i] = tierValue;
                slotLocked[i] = card.locked;
                slotCloned[i] = card.cloned;
                slotCounts[i] = card.count;
                slotFilled[i] = true;
            } else {
                slotFilled[i] = false;
            }
        }

        // Stamps the day so that refreshIfChanged can retake the snapshot on a new day.
        cachedDay = dayOfMonth;
        slotsCached = true;
    }

    private boolean slotMatches(int slot) {
        // Out-of-range slots count as empty.
        Card[] cards = Avatar.getInstance().cardsByCategory;
        Card card;
        if (cards == null || slot >= cards.length) {
            card = null;
        } else {
            card = cards[slot];
        }
        if (card == null) return false;
        // An identity match is accepted before the attribute comparison.
        if (card == slotCards[slot]) return true;
        return matchesSlot(slot, card);
    }

    private boolean tryRetrieveCard() {
        // Used by mode 4: looks in the card list for the target type.
        if ((pendingSlotCard = findCardOfType(targetType.id)) != null) {
            // A stored card ranked above both the requirement and dayCount is ignored, and the
            // shop is tried instead.
            if (pendingSlotCard.tier > savedRequired && pendingSlotCard.tier > SettingsForm3.dayCount) {
                pendingSlotCard = null;
                return tryUseCard();
            }
            // Unlike resolveCardTarget, this only withdraws the card. Mode 4 upgrades it in
            // inventory without equipping it.
            if (Logger2.freeBagSlots() > 0) {
                EffectTypes.openScreen(5, 0, 0);
                if (awaitGoAhead()) {
                    EffectTypes.openScreen(5, 0, 0);
                }

                if (awaitEquip()) {
                    Client.getInstance().withdraw(pendingSlotCard.rank);
                    // A swap signal means success. The screen is closed after a one-second pause.
                    if (awaitSwap()) {
                        BotController.sleepQuietly(1000);
                        EffectTypes.current().close();
                        return false;
                    }
                }
            }

            // Any timeout reports the target as unobtainable.
            pendingSlotCard = null;
            return true;
        }
        return tryUseCard();
    }

    public final void requestRetry() {
        // Only raises the flag. consumeRetry acts on it in the idle path of tick.
        retryPending = true;
    }

    private boolean waitForSlot(int i, int kind, Card expected) {
        // Polls up to 20 times, 150 ms apart, which is about 3 seconds in all.
        for (int attempt = 0; attempt < 20; attempt++) {
            Card[] cards;
            Card card;
            if ((cards = Avatar.getInstance().cardsByCategory) != null && i < cards.length) {
                card = cards[i];
            } else {
                card = null;
            }
            // Kind 0 succeeds once the slot is empty.
            if (kind == 0 && card == null) {
                return true;
            }
            // Kind 1 succeeds once the slot holds the expected object or any card matching the
            // snapshot. Any other kind always times out.
            if (kind == 1) {
                if (card == expected) return true;
                if (card != null && this.matchesSlot(i, card)) return true;
            }
            BotController.sleepQuietly(150);
        }

        return false;
    }

    public static boolean isResolving() {
        // True only while the current screen is an AutoPlayer inside resolveNextAction.
        AutoBot cur = Logger2.currentScreen;
        if (cur instanceof AutoPlayer) {
            return ((AutoPlayer) cur).resolving;
        }
        return false;
    }

    // Signal: unblocks awaitInfo.
    public static void wakeInfo() {
        // Releases the 2-second awaitInfo pause early.
        if (waitingInfo) {
            synchronized (waitLock) { waitLock.notifyAll(); }
            waitingInfo = false;
        }
    }

    private Card findCardInSlot(int slot) {
        // Searches the avatar's inventory, not the slot itself, for the snapshotted card: first by
        // identity, then by attributes.
        Card[] cards = Avatar.getInstance().inventory;
        Card match = findSame(slotCards[slot], cards);
        if (match != null) return match;
        return findMatching(slot, cards);
    }

    public static boolean awaitEquip() {
        // Same contract as awaitGoAhead. Storage actions wait for this signal before withdrawing
        // or depositing.
        waitingEquip = true;
        long t0 = System.currentTimeMillis();
        synchronized (waitLock) {
            try { waitLock.wait(5000); } catch (InterruptedException ignored) { }
        }
        long elapsed = System.currentTimeMillis() - t0;
        return elapsed < 5000;
    }

    // Signal: unblocks awaitEquip.
    public static void wakeEquip() {
        // Only notifies while awaitEquip has raised its flag.
        if (waitingEquip) {
            synchronized (waitLock) { waitLock.notifyAll(); }
            waitingEquip = false;
        }
    }

    private boolean ensureSlotFilled(int slot) {
        // A slot that already matches needs nothing.
        if (slotMatches(slot)) return true;

        // A card waiting in inventory is used directly, then the slot is polled.
        Card inSlot = findCardInSlot(slot);
        if (inSlot != null) {
            Client.getInstance().useCard(inSlot.rank);
            WaitGate.awaitShortWait();
            return waitForSlot(slot, 1, inSlot);
        }

        if (Avatar.getInstance().cards == null) {
            Client.getInstance().requestList(4);
            WaitGate.awaitListReply();
        }

        // Otherwise the card must come from the card list, and withdrawing it needs a free bag
        // slot.
        Card src = findCardForSlot(slot);
        if (src == null) return false;
        if (!prepareInventory()) return false;

        EffectTypes.openScreen(5, 0, 0);
        if (awaitGoAhead()) {
            EffectTypes.openScreen(5, 0, 0);
        }

        // No equip signal means storage never opened.
        if (!awaitEquip()) return false;

        Client.getInstance().withdraw(src.rank);
        // The swap result is not checked. The inventory search below decides whether the withdraw
        // worked.
        awaitSwap();

        // Looks the card up again in inventory after the withdraw before using it.
        Card withdrawn = findCardInSlot(slot);
        if (withdrawn == null) return false;

        Client.getInstance().useCard(withdrawn.rank);
        WaitGate.awaitShortWait();
        return waitForSlot(slot, 1, withdrawn);
    }

    private Card findMatching(int slot, Card[] cards) {
        // Returns the first card whose attributes match the slot's snapshot. Null entries never
        // match.
        if (cards == null) return null;
        for (int i = 0; i < cards.length; i++) {
            if (matchesSlot(slot, cards[i])) return cards[i];
        }
        return null;
    }

    private static int sumHealingStacks() {
        // Adds up stoneValues for every category 26 card with id 4 or below. These are the same
        // stones mode 4 uses as upgrade material.
        Card[] cards = Avatar.getInstance().inventory;
        int total = 0;
        for (int i = 0; i < cards.length; i++) {
            Card card;
            // Null inventory entries are skipped.
            if ((card = cards[i]) != null && card.type.category == 26 && card.type.id <= 4) {
                total += EffectTypes.stoneValues[card.type.id];
            }
        }
        return total;
    }

    private static Card findSame(Card card, Card[] cards) {
        // A null card or null array gives null.
        if (card == null || cards == null) return null;
        for (int i = 0; i < cards.length; i++) {
            // Compares by reference only, so a copy with equal attributes is not found here.
            if (cards[i] == card) return cards[i];
        }
        return null;
    }

}
