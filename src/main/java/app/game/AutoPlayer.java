/*
 * Automates a daily quest cycle on top of CombatBot. tick is called over and over and, from the
 * static questType and flags, either asks for a quest, gets the wanted item worn, fights on the
 * quest map, enhances an item, or hands the quest in or abandons it. parseQuest and
 * handleServerMessage are static entry points that take quest and server text and set questType,
 * questItem, progress and goal, which tick then reads. Five wait methods block on one shared
 * monitor until the matching callback fires or a timeout runs out. An equipment snapshot is taken
 * per day at the start of tick, and finish puts it back before control returns to the previous bot
 * or ends.
 */
package app.game;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.TimeZone;

/**
 * Bot that works through daily quests. It reads the quest text, gets the
 * wanted item from the bag, the storage or a shop, fights or enhances until
 * the goal is met and hands the quest in. The equipment worn at the start of
 * the day is remembered and put back on when the bot finishes.
 */
public final class AutoPlayer extends CombatBot {
    /**
     * Kind of the current quest: -2 before a quest was requested, -1 while
     * waiting for one, 0 when it gets abandoned, 1 to 5 for the quest kinds.
     */
    public static int questType;
    /** Item the current quest is about. */
    public static ItemTemplate questItem;

    /**
     * Time zone id that calendarFor hands to TimeZone.getTimeZone when variant is 0, so the day
     * counters roll over in that zone.
     */
    private static String timeZoneId;
    /**
     * Used by describeSlot and restoreEquipment to name a slot when no saved item name is known,
     * as prefix, slot number, separator, template id, " +", level and ")".
     */
    private static String slotLabelPrefix;
    /**
     * Appended to the slot label when a slot that should end up empty could not be emptied or
     * still holds an item.
     */
    private static String emptySlotSuffix;
    private static String slotIdSeparator;
    /**
     * finish logs this text, then the failing slot description, then restoreFailTail, when
     * restoreEquipment cannot put the snapshot back.
     */
    private static String restoreFailLog;
    private static String restoreFailTail;
    /**
     * Prefix checked on the second quest line; parseQuest then reads the item name from 10
     * characters in.
     */
    private static String itemLineStart;
    /**
     * Prefix of the third line for kinds 1 to 3; parseQuest skips 12 characters of it before
     * reading the "done/total" pair.
     */
    private static String progressLineStart;
    /**
     * Message of the exception thrown when findTemplate finds nothing; it is caught right away and
     * only parseFailLog gets logged.
     */
    private static String unknownItemLog;
    private static String parseFailLog;
    /**
     * Start of the second line in the first enhance layout; parseQuest drops 20 characters before
     * looking for enhanceLevelSeparator.
     */
    private static String enhanceLineStart;
    /**
     * The item name ends where this separator starts, and the level pair is read from 9 characters
     * after that position.
     */
    private static String enhanceLevelSeparator;
    /**
     * Start of the third line in the second enhance layout; 11 characters are skipped before the
     * progress pair.
     */
    private static String enhanceProgressStart;
    /**
     * Start of the third line for party quests; 14 characters are skipped before the progress
     * pair.
     */
    private static String partyProgressStart;
    /**
     * A server message counts as the limit notice only when it contains both limitKey and
     * limitKeyExtra; tick may then use reset items.
     */
    private static String limitKey;
    private static String limitKeyExtra;
    /**
     * Both parts must be present; this notice makes handleServerMessage use up the whole reset
     * item allowance.
     */
    private static String finalLimitKey;
    private static String finalLimitKeyExtra;
    /**
     * Compared with the whole server message; equality marks the goal as reached.
     */
    private static String completionMessage;
    /**
     * Chosen between in handleServerMessage depending on whether reset items are still allowed.
     */
    private static String resetLeftLog;
    private static String limitLog;
    private static String levelLimitLog;
    /**
     * Logs used by buyQuestItem, each followed by the item or template name.
     */
    private static String shopFailLog;
    private static String goldShortLog;
    private static String notInShopLog;
    private static String resetItemMissingLog;
    private static String noQuestMapLog;
    private static String enhanceOffLog;
    private static String lowBagLog;
    private static String noPartyNameLog;
    private static String requestQuestLog;
    private static String reopenQuestLog;
    private static String abandonQuestLog;
    private static String submitBagFullLog;
    private static String submitQuestLog;
    /**
     * Compared with each trimmed quest line from the third on by containsDoneLine.
     */
    private static String doneLineText;
    /**
     * cleanItemName removes 9 characters from the front of a name that starts with this.
     */
    private static String itemNamePrefix;
    /**
     * Start of the toString status, followed by completed/attempts.
     */
    private static String statusPrefix;
    /**
     * Labels toString adds for quest kinds 1 to 5.
     */
    private static String firstKindLabel;
    private static String secondKindLabel;
    private static String thirdKindLabel;
    private static String enhanceKindLabel;
    private static String partyKindLabel;
    /**
     * Semicolon-separated lists that the static block splits into the per-variant marker arrays
     * below.
     */
    private static String abandonMarkerList;
    private static String noQuestMarkerList;
    private static String firstKindHeaderList;
    private static String secondKindHeaderList;
    private static String thirdKindHeaderList;
    private static String partyHeaderList;
    private static String progressMarkerList;
    private static String progressValueMarkerList;
    private static String partyValueMarkerList;
    private static String enhanceHeaderList;
    private static String enhanceValueMarkerList;

    // Text markers, one entry per client variant (see variant).
    private static String[] abandonMarkers;
    /**
     * Indexed by variant; parseQuest tests the text start against the entry when no quest was
     * requested yet.
     */
    private static String[] noQuestMarkers;
    /**
     * Header lines that select quest kinds 1, 2 and 3 by exact match of the first line.
     */
    private static String[] firstKindHeaders;
    private static String[] secondKindHeaders;
    private static String[] thirdKindHeaders;
    /**
     * Header of party quests (kind 5), matched exactly.
     */
    private static String[] partyHeaders;
    /**
     * Marker that makes handleServerMessage read a progress value for kinds below 4 and kind 5.
     */
    private static String[] progressMarkers;
    /**
     * Found in the message to locate the progress number; the number is read from a fixed offset
     * after it up to the first '/'.
     */
    private static String[] progressValueMarkers;
    /**
     * Locator of the progress number in party quest messages.
     */
    private static String[] partyValueMarkers;
    /**
     * Prefix of the enhance quest header; also searched in server messages for enhance results.
     */
    private static String[] enhanceHeaders;
    /**
     * Locator of the reached level in enhance result messages.
     */
    private static String[] enhanceValueMarkers;
    /**
     * Channel codes compared with GameMidlet.channel in resetState; a match sets variant to 1.
     */
    private static String[] variantCodes;

    /** Quest item taken out of the storage. */
    private static Item storageItem;
    /** Quest item found in the bag. */
    private static Item bagItem;
    /** Item that was worn in the quest item's slot before. */
    private static Item replacedItem;
    /**
     * Goal met; tick then puts borrowed items back and hands the quest in once in a city.
     */
    private static boolean questDone;
    /**
     * Stops quest work; in a city tick puts borrowed items back and calls finish.
     */
    private static boolean questFailed;
    /**
     * Set by both limit notices; tick then tries reset items or ends the run.
     */
    private static boolean limitReached;
    /**
     * Working progress and goal that tick compares; parseQuest sets both and server messages
     * update progress.
     */
    private static int progress;
    private static int goal;
    /**
     * Copies shown by toString; the completion message sets shownProgress to shownGoal.
     */
    private static int shownProgress;
    private static int shownGoal;
    /** Index into the marker arrays; also decides the time zone. */
    private static byte variant;
    /**
     * One monitor for all five waits, so a notifyAll for any signal wakes every thread waiting on
     * it, and that wait also reports success if it ends before its timeout.
     */
    private static final Object signalLock;
    /**
     * Each flag is set by its wait method just before waiting; the matching notifier only notifies
     * when its flag is set and then clears it.
     */
    private static boolean depositPending;
    private static boolean withdrawPending;
    private static boolean npcDialogPending;
    private static boolean storagePending;
    private static boolean itemUsePending;
    /** Day of month the counters belong to. */
    private static int questDay;
    /**
     * Quests handed in or abandoned today; logs show attempts + 1 as the number of the current
     * try.
     */
    private static int attempts;
    /**
     * Quests handed in today.
     */
    private static int completed;
    /**
     * Reset items spent today, compared with Settings.maxResetItems.
     */
    private static byte resetItemsUsed;
    /**
     * Keeps the party from being summoned more than once per stay; tick clears it when the current
     * map differs from the quest map.
     */
    private static boolean partySummoned;
    /**
     * Time of the last refreshLine, used to refresh at most once every 30 seconds when no line is
     * fixed.
     */
    private static long lastLineRefresh;
    /**
     * True once the menu opened at the service map has answered, or when that stop should be
     * skipped; tick makes the stop only while this is false.
     */
    private static boolean serviceDone;

    // Snapshot of the 16 equipment slots taken once a day.
    private Item[] savedItems;
    private short[] savedTemplateIds;
    private byte[] savedLevels;
    private boolean[] savedBound;
    private boolean[] savedLocked;
    private int[] savedDurability;
    /**
     * True for slots that held an item with a template when the snapshot was taken.
     */
    private boolean[] savedPresent;
    private boolean snapshotTaken;
    /**
     * Day of month of the snapshot; compared in snapshotForToday to take a new one on a new day.
     */
    private int snapshotDay = -1;
    /**
     * True while restoreEquipment runs; read by isRestoringEquipment.
     */
    private boolean restoring;
    /**
     * Set by requestReturnHome and used up by handleReturnRequest or dropped by tick once in a
     * town or city.
     */
    private boolean returnRequested = false;
    /**
     * Makes returnHomeAfterQuest start at most one trip home per quest; parseQuest clears it for a
     * new quest.
     */
    private boolean returnedHome = false;
    /**
     * Target found by Player.findQuestTarget; its map becomes Settings.questMap when that setting
     * is not positive.
     */
    private QuestTarget questTarget;

    static {
        // initStrings has to run first because the split calls below read the decoded lists.
        initStrings();
        questType = -2;
        storageItem = null;
        bagItem = null;
        replacedItem = null;
        questDone = false;
        questFailed = false;
        limitReached = false;
        shownProgress = 0;
        shownGoal = 0;
        variant = 0;
        signalLock = new Object();
        depositPending = false;
        withdrawPending = false;
        npcDialogPending = false;
        storagePending = false;
        itemUsePending = false;
        questDay = -1;
        partySummoned = false;
        lastLineRefresh = 0L;
        // Separator of the marker lists; the split order decides which entry belongs to variant 0
        // and which to variant 1.
        String separator = ";";
        variantCodes = new String[]{"", ""};
        abandonMarkers = BotManager.split(abandonMarkerList, separator);
        noQuestMarkers = BotManager.split(noQuestMarkerList, separator);
        firstKindHeaders = BotManager.split(firstKindHeaderList, separator);
        secondKindHeaders = BotManager.split(secondKindHeaderList, separator);
        thirdKindHeaders = BotManager.split(thirdKindHeaderList, separator);
        partyHeaders = BotManager.split(partyHeaderList, separator);
        progressMarkers = BotManager.split(progressMarkerList, separator);
        progressValueMarkers = BotManager.split(progressValueMarkerList, separator);
        partyValueMarkers = BotManager.split(partyValueMarkerList, separator);
        enhanceHeaders = BotManager.split(enhanceHeaderList, separator);
        enhanceValueMarkers = BotManager.split(enhanceValueMarkerList, separator);
    }

    /**
     * Starts with no snapshot; snapshotForToday takes one on the first tick.
     */
    public AutoPlayer() {
        snapshotTaken = false;
        restoring = false;
    }

    /**
     * For example 3 completed of 5 attempts on a kind 4 quest at level 2 of 6 gives the prefix,
     * "3/5", the enhance label, then "2/6"; the kind part is added only for kinds 1 to 5.
     */
    @Override
    public final String toString() {
        String s = statusPrefix + completed + "/" + attempts;
        if (questType > 0 && questType <= 5) {
            switch (questType) {
                case 1:
                    s = s + firstKindLabel;
                    break;
                case 2:
                    s = s + secondKindLabel;
                    break;
                case 3:
                    s = s + thirdKindLabel;
                    break;
                case 4:
                    s = s + enhanceKindLabel;
                    break;
                case 5:
                    s = s + partyKindLabel;
                    break;
                default:
                    break;
            }
            s = s + shownProgress + "/" + shownGoal;
        }
        return s;
    }

    /** Wakes the thread blocked in {@link #waitNpcDialog()}. */
    public static void npcDialogShown() {
        if (npcDialogPending) {
            synchronized (signalLock) {
                signalLock.notifyAll();
            }
            npcDialogPending = false;
        }
    }

    /** Waits up to five seconds; true when woken before the time ran out. */
    public static boolean waitNpcDialog() {
        // The flag is set before taking the monitor so npcDialogShown can tell a waiter is there.
        npcDialogPending = true;
        long start = System.currentTimeMillis();
        synchronized (signalLock) {
            try {
                signalLock.wait(5000L);
            } catch (InterruptedException e) {}
        }
        // Success is judged by elapsed time alone, so an interrupt or an unrelated notifyAll
        // inside 5 seconds also returns true.
        return System.currentTimeMillis() - start < 5000L;
    }

    /**
     * The input holds the payload followed by two check bytes. Each payload byte is unscrambled
     * with a position-based XOR and two key lookups, then a 16-bit rolling hash of the result is
     * compared with the big-endian check bytes; a mismatch or a failed UTF-8 decode gives an empty
     * string.
     */
    private static String decode(byte[] data) {
        // The last two bytes are the check value and are not part of the payload.
        int length = data.length - 2;
        byte[] out = new byte[length];
        byte[] key = {};
        for (int i = 0; i < length; i++) {
            out[i] = (byte) ((data[i] & 0xff ^ i * 13 & 0xff ^ key[i * 7 + 3 & 0xf] & 0xff) - (key[i & 0xf] & 0xff)
                    & 0xff);
        }
        int hash = 0;
        for (int i = 0; i < length; i++) {
            // hash = hash * 31 + byte, kept to 16 bits after every step.
            hash = hash * 31 + (out[i] & 0xff) & 0xffff;
        }
        if (hash != ((data[length] & 0xff) << 8 | data[length + 1] & 0xff)) {
            return "";
        }
        try {
            return new String(out, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** Highest enhance level that an item of the given required level can reach. */
    private static int maxEnhanceLevel(byte requiredLevel) {
        if (requiredLevel > 0 && requiredLevel < 20) {
            return 4;
        }
        if (requiredLevel >= 20 && requiredLevel < 40) {
            return 8;
        }
        if (requiredLevel >= 40 && requiredLevel < 50) {
            return 12;
        }
        if (requiredLevel >= 50 && requiredLevel < 60) {
            return 14;
        }
        return 16;
    }

    /** Wakes the thread blocked in {@link #waitWithdrawn()}. */
    public static void itemWithdrawn() {
        if (withdrawPending) {
            synchronized (signalLock) {
                signalLock.notifyAll();
            }
            withdrawPending = false;
        }
    }

    /**
     * When the storage list is unknown it asks for list 4 and waits for the reply; if it is still
     * unknown the result is null, otherwise the first item with the template id.
     */
    private static Item findInStorage(int templateId) {
        if (Player.current().storage == null) {
            Commands.get().requestList(4);
            Replies.awaitReply();
        }
        Item[] storage;
        if ((storage = Player.current().storage) == null) {
            return null;
        }
        for (int i = 0; i < storage.length; i++) {
            Item item;
            if ((item = storage[i]) != null && item.template.id == templateId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Finds a template by name for the given gender: first an exact or
     * bracketed match, then the name without its last character, then any
     * name that starts with it.
     */
    private static ItemTemplate findTemplate(String name, byte gender) {
        String withBracket = name + " (";
        Enumeration templates = ItemDatabase.instance.templates.elements();
        while (templates.hasMoreElements()) {
            ItemTemplate template;
            if ((template = (ItemTemplate) templates.nextElement()).name != null
                    && (template.name.startsWith(withBracket) || template.name.equals(name))
                    && (template.gender == 2 || template.gender == gender)) {
                return template;
            }
        }
        // Names of one character skip the shortened pass, because shortening would leave an empty
        // name.
        if (name.length() > 1) {
            String shortName = name.substring(0, name.length() - 1);
            String shortWithBracket = shortName + " (";
            Enumeration shortTemplates = ItemDatabase.instance.templates.elements();
            while (shortTemplates.hasMoreElements()) {
                ItemTemplate template;
                if ((template = (ItemTemplate) shortTemplates.nextElement()).name != null
                        && (template.name.startsWith(shortWithBracket) || template.name.equals(shortName))
                        && (template.gender == 2 || template.gender == gender)) {
                    return template;
                }
            }
        }
        Enumeration prefixTemplates = ItemDatabase.instance.templates.elements();
        while (prefixTemplates.hasMoreElements()) {
            ItemTemplate template;
            if ((template = (ItemTemplate) prefixTemplates.nextElement()).name != null && template.name.startsWith(name)
                    && (template.gender == 2 || template.gender == gender)) {
                return template;
            }
        }
        return null;
    }

    /**
     * Only after a finished quest, once per quest and outside towns and cities; the true result
     * tells tick to stop for this tick.
     */
    private boolean returnHomeAfterQuest() {
        if (questDone && !returnedHome && !MapInfo.isTown(MapInfo.currentMap) && !MapInfo.isCity(MapInfo.currentMap)) {
            returnedHome = true;
            CombatBot.returnHome();
            return true;
        }
        return false;
    }

    /** Wakes the thread blocked in {@link #waitItemUsed()}. */
    public static void itemUsed() {
        if (itemUsePending) {
            synchronized (signalLock) {
                signalLock.notifyAll();
            }
            itemUsePending = false;
        }
    }

    /** Name of a saved item that is neither worn, in the bag nor in the storage. */
    private String findLostEquipment() {
        if (Player.current().storage == null) {
            Commands.get().requestList(4);
            Replies.awaitReply();
        }
        for (int slot = 0; slot < 16; slot++) {
            if (savedPresent[slot] && !isSlotRestored(slot) && findSavedInBag(slot) == null
                    && findSavedInStorage(slot) == null) {
                return describeSlot(slot);
            }
        }
        return null;
    }

    /**
     * Starts at index 2 to skip the header and the item line.
     */
    private static boolean containsDoneLine(String[] lines) {
        for (int i = 2; i < lines.length; i++) {
            if (lines[i] != null && lines[i].trim().equals(doneLineText)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses up the request; true only when a trip home was started, so in a town or city the
     * request is simply dropped.
     */
    private boolean handleReturnRequest() {
        if (!returnRequested) {
            return false;
        }
        returnRequested = false;
        if (!MapInfo.isTown(MapInfo.currentMap) && !MapInfo.isCity(MapInfo.currentMap)) {
            CombatBot.returnHome();
            return true;
        }
        return false;
    }

    /** Reads the quest text: its kind, the wanted item and the progress. */
    public static void parseQuest(String text) {
        if (questType >= 0) {
            if (text.startsWith("-") || text.indexOf(abandonMarkers[variant]) != -1) {
                questItem = null;
                questDone = false;
                questType = -1;
                Replies.questParsed();
                return;
            }
        } else {
            // Before any request (questType -2) the no-quest text moves to -1, which makes tick
            // open the quest menu again.
            if (questType == -2 && text.startsWith(noQuestMarkers[variant])) {
                questItem = null;
                questType = -1;
                Replies.questParsed();
                return;
            }
            // A new quest may need its own trip home, so returnedHome is cleared on the running
            // AutoPlayer.
            questDone = false;
            if (BotManager.currentBot instanceof AutoPlayer) {
                ((AutoPlayer) BotManager.currentBot).returnedHome = false;
            }
            String[] lines;
            // Kinds 2, 3 and 5 can be turned off in Settings, and kind 4 needs a non-zero
            // enhanceQuestMode; a skipped or unknown header gives 0, which tick abandons.
            if ((lines = BotManager.split(text, "\n"))[0].equals(firstKindHeaders[variant])) {
                questType = 1;
            } else if (lines[0].equals(secondKindHeaders[variant]) && !Settings.skipSecondKind) {
                questType = 2;
            } else if (lines[0].equals(thirdKindHeaders[variant]) && !Settings.skipThirdKind) {
                questType = 3;
            } else if (lines[0].startsWith(enhanceHeaders[variant]) && Settings.enhanceQuestMode != 0) {
                questType = 4;
            } else if (lines[0].equals(partyHeaders[variant]) && !Settings.skipPartyQuests) {
                questType = 5;
            } else {
                questType = 0;
            }
            if (questType != 0) {
                if (questType < 4) {
                    boolean strictParsing = Settings.strictParsing;
                    // Worked example: a progress text of "3/10 (x)" has its slash at 1, so done is
                    // "3"; the first space after it is at 4, so total is "10". Without a space the
                    // rest after the slash is the total.
                    if (lines[1].startsWith(itemLineStart) && lines[2].startsWith(progressLineStart)) {
                        String itemName = cleanItemName(lines[1].substring(10));
                        String progressText;
                        int slash = (progressText = lines[2].substring(12).trim()).indexOf('/');
                        String done = progressText.substring(0, slash);
                        int space;
                        String total = (space = progressText.indexOf(' ', slash)) > 0
                                ? progressText.substring(slash + 1, space)
                                : progressText.substring(slash + 1);
                        // Bad numbers and unknown items both end in parseFailLog and questFailed,
                        // which makes tick stop the quest.
                        try {
                            shownProgress = progress = Integer.parseInt(done);
                            shownGoal = goal = Integer.parseInt(total);
                            if ((questItem = findTemplate(itemName, (byte) Player.current().gender)) == null) {
                                throw new Exception(unknownItemLog + itemName);
                            }
                            if (containsDoneLine(lines)) {
                                questDone = true;
                            } else {
                                // An unfinished quest clears serviceDone so tick stops at the
                                // service map again before travelling.
                                serviceDone = false;
                            }
                        } catch (Exception e) {
                            BotManager.log(parseFailLog);
                            questFailed = true;
                        }
                    } else {
                        BotManager.log(parseFailLog);
                        questFailed = true;
                    }
                } else if (questType == 4) {
                    boolean strictParsing = Settings.strictParsing;
                    if (lines[1].startsWith(enhanceLineStart)) {
                        String rest;
                        int separatorIndex;
                        // A separator at index 0 or missing means no item name, so the quest is
                        // marked failed.
                        if ((separatorIndex = (rest = lines[1].substring(20)).indexOf(enhanceLevelSeparator)) <= 0) {
                            BotManager.log(parseFailLog);
                            questFailed = true;
                            return;
                        }
                        String itemName = rest.substring(0, separatorIndex);
                        String levels;
                        // Example: a level text of "5/8" gives current 5 and wanted 8.
                        int slash = (levels = rest.substring(separatorIndex + 9)).indexOf('/');
                        String current = levels.substring(0, slash);
                        String wanted = levels.substring(slash + 1).trim();
                        try {
                            shownProgress = progress = Integer.parseInt(current);
                            shownGoal = goal = Integer.parseInt(wanted);
                            if ((questItem = findTemplate(itemName, (byte) Player.current().gender)) == null) {
                                throw new Exception(unknownItemLog + itemName);
                            }
                            if (containsDoneLine(lines)) {
                                questDone = true;
                            } else if (maxEnhanceLevel(questItem.level) < goal) {
                                questType = 0;
                            }
                        } catch (Exception e) {
                            BotManager.log(parseFailLog);
                            questFailed = true;
                        }
                    } else if (lines[1].startsWith(itemLineStart) && lines.length > 2
                            && lines[2].startsWith(enhanceProgressStart)) {
                        String itemName = cleanItemName(lines[1].substring(10));
                        String progressText;
                        int slash = (progressText = lines[2].substring(11).trim()).indexOf('/');
                        String done = progressText.substring(0, slash);
                        int space;
                        String total = (space = progressText.indexOf(' ', slash)) > 0
                                ? progressText.substring(slash + 1, space)
                                : progressText.substring(slash + 1);
                        try {
                            shownProgress = progress = Integer.parseInt(done);
                            shownGoal = goal = Integer.parseInt(total);
                            if ((questItem = findTemplate(itemName, (byte) Player.current().gender)) == null) {
                                throw new Exception(unknownItemLog + itemName);
                            }
                            if (containsDoneLine(lines)) {
                                questDone = true;
                            } else if (maxEnhanceLevel(questItem.level) < goal) {
                                questType = 0;
                            }
                        } catch (Exception e) {
                            BotManager.log(parseFailLog);
                            questFailed = true;
                        }
                    } else {
                        BotManager.log(parseFailLog);
                        questFailed = true;
                    }
                } else if (questType == 5) {
                    boolean strictParsing = Settings.strictParsing;
                    // Party quests: same "done/total" reading, with 14 characters skipped on the
                    // third line.
                    if (lines[1].startsWith(itemLineStart) && lines[2].startsWith(partyProgressStart)) {
                        String itemName = cleanItemName(lines[1].substring(10));
                        String progressText;
                        int slash = (progressText = lines[2].substring(14).trim()).indexOf('/');
                        String done = progressText.substring(0, slash);
                        int space;
                        String total = (space = progressText.indexOf(' ', slash)) > 0
                                ? progressText.substring(slash + 1, space)
                                : progressText.substring(slash + 1);
                        try {
                            shownProgress = progress = Integer.parseInt(done);
                            shownGoal = goal = Integer.parseInt(total);
                            if ((questItem = findTemplate(itemName, (byte) Player.current().gender)) == null) {
                                throw new Exception(unknownItemLog + itemName);
                            }
                            if (containsDoneLine(lines)) {
                                questDone = true;
                            } else {
                                // An unfinished party quest starts the party bot from a clean
                                // state.
                                BotManager.partyBot.reset();
                            }
                        } catch (Exception e) {
                            BotManager.log(parseFailLog);
                            questFailed = true;
                        }
                    } else {
                        BotManager.log(parseFailLog);
                        questFailed = true;
                    }
                }
                // Items whose required level is above the player's are abandoned whatever the
                // kind.
                if (questItem != null && questItem.level > Player.current().level) {
                    questType = 0;
                }
            }
            // Reached on every path for a new quest except the early return when the enhance
            // separator is missing.
            Replies.questParsed();
        }
    }

    /** Buys the quest item in the shop; true when the quest can't go on. */
    private boolean buyQuestItem() {
        int levelLimit;
        switch (Settings.buyLevelLimit) {
            case 0:
                levelLimit = -1;
                break;
            case 1:
                levelLimit = 40;
                break;
            case 3:
                levelLimit = 60;
                break;
            case 4:
                levelLimit = 70;
                break;
            case 5:
                levelLimit = 0;
                break;
            default:
                levelLimit = 50;
                break;
        }
        // Example with limit 50: an item of level 45 is bought, while level 55 goes to the
        // level-limit log below.
        if (levelLimit >= 0 && (levelLimit <= 0 || questItem.level < levelLimit)) {
            // Shops are used in a city; outside one the bot walks home and retries on a later
            // tick.
            if (!MapInfo.isCity(MapInfo.currentMap)) {
                moveTo(Settings.homeMap, -2, -1, -1);
                return false;
            }
            // Each item type opens its own shop tab, and the tab's list is read after the menu
            // reply.
            if (questItem.type == 1) {
                GameScreen.openMenu(0, 0, 0);
            } else if (questItem.type == 8) {
                GameScreen.openMenu(1, 0, 4);
            } else if (questItem.type == 6) {
                GameScreen.openMenu(1, 0, 3);
            } else if (questItem.type == 4) {
                GameScreen.openMenu(1, 0, 2);
            } else if (questItem.type == 2) {
                GameScreen.openMenu(1, 0, 1);
            } else if (questItem.type == 0) {
                GameScreen.openMenu(1, 0, 0);
            } else if (questItem.type == 9) {
                GameScreen.openMenu(2, 0, 3);
            } else if (questItem.type == 7) {
                GameScreen.openMenu(2, 0, 2);
            } else if (questItem.type == 5) {
                GameScreen.openMenu(2, 0, 1);
            } else if (questItem.type == 3) {
                GameScreen.openMenu(2, 0, 0);
            }
            if (!Replies.awaitMenu()) {
                BotManager.log(shopFailLog + questItem.name);
                return true;
            }
            byte type = questItem.type;
            int gender = Player.current().gender;
            Item[] shop;
            // Types 0, 2, 4, 6 and 8 have a separate list per gender; the other types share one
            // list.
            switch (type) {
                case 0:
                    shop = gender == 1 ? GameScreen.shopSlot0Gender1 : GameScreen.shopSlot0Gender0;
                    break;
                case 1:
                    shop = GameScreen.shopSlot1;
                    break;
                case 2:
                    shop = gender == 1 ? GameScreen.shopSlot2Gender1 : GameScreen.shopSlot2Gender0;
                    break;
                case 3:
                    shop = GameScreen.shopSlot3;
                    break;
                case 4:
                    shop = gender == 1 ? GameScreen.shopSlot4Gender1 : GameScreen.shopSlot4Gender0;
                    break;
                case 5:
                    shop = GameScreen.shopSlot5;
                    break;
                case 6:
                    shop = gender == 1 ? GameScreen.shopSlot6Gender1 : GameScreen.shopSlot6Gender0;
                    break;
                case 7:
                    shop = GameScreen.shopSlot7;
                    break;
                case 8:
                    shop = gender == 1 ? GameScreen.shopSlot8Gender1 : GameScreen.shopSlot8Gender0;
                    break;
                case 9:
                    shop = GameScreen.shopSlot9;
                    break;
                default:
                    shop = null;
                    break;
            }
            if (shop == null) {
                BotManager.log(shopFailLog + questItem.name);
                return true;
            }
            Item offer = null;
            // Takes the first offer whose template id equals the quest item's id.
            for (int i = 0; i < shop.length; i++) {
                if (shop[i].template.id == questItem.id) {
                    offer = shop[i];
                    break;
                }
            }
            if (offer != null) {
                // When the price reply does not come in time, the gold check is left out and the
                // purchase goes ahead.
                Commands.get().queryPrice(offer.listId, offer.id);
                if (Replies.awaitReply() && offer.price > Player.current().gold) {
                    BotManager.log(goldShortLog + offer.template.name);
                    return true;
                }
                // Buys one and reports success without checking it; on the next tick
                // obtainQuestItem finds the item in the bag.
                Commands.get().buy(offer.listId, offer.id, 1);
                Replies.awaitPurchase();
                return false;
            }
            // An item the shop does not sell leads to abandoning; serviceDone is set so no service
            // stop comes first.
            BotManager.log(notInShopLog + questItem.name);
            questType = 0;
            serviceDone = true;
            return false;
        }
        // abandonUnbuyable decides between abandoning (false) and failing the quest (true).
        BotManager.log(levelLimitLog + questItem.name);
        if (Settings.abandonUnbuyable != 0) {
            questType = 0;
            serviceDone = true;
            return false;
        }
        return true;
    }

    /** Updates the quest state from a server message; false only for null. */
    public static boolean handleServerMessage(String message) {
        if (message == null) {
            return false;
        }
        boolean limitHit = message.indexOf(limitKey) >= 0 && message.indexOf(limitKeyExtra) >= 0;
        boolean finalLimitHit = message.indexOf(finalLimitKey) >= 0 && message.indexOf(finalLimitKeyExtra) >= 0;
        if (!limitHit) {
            if (finalLimitHit) {
                // Using up the whole reset allowance makes tick skip the reset-item branch and end
                // with finish(false).
                limitReached = true;
                resetItemsUsed = Settings.maxResetItems;
                return true;
            }
            // Kinds 4 and 5 are marked done here; kinds 1 to 3 become done when tick sees progress
            // reach the goal on the quest map.
            if (message.equals(completionMessage)) {
                progress = goal;
                shownProgress = shownGoal;
                if (questType >= 4) {
                    questDone = true;
                }
                if (questType <= 4) {
                    serviceDone = false;
                }
                return true;
            }
            // The number starts a fixed distance after the located marker, which depends on
            // variant, and ends at the first '/' in the message; for example, a marker at 5 with
            // variant 0 reads from 15 up to the slash. A value that does not parse keeps the old
            // progress.
            if (message.indexOf(progressMarkers[variant]) != -1) {
                // Covers kinds 1 to 3 and also the negative and zero states.
                if (questType < 4) {
                    int start = message.indexOf(progressValueMarkers[variant]);
                    int slash = message.indexOf('/');
                    String value;
                    if (variant != 0) {
                        value = message.substring(start + 7, slash);
                    } else {
                        value = message.substring(start + 10, slash);
                    }
                    try {
                        progress = shownProgress = Integer.parseInt(value);
                    } catch (NumberFormatException e) {}
                } else if (questType == 5) {
                    int start = message.indexOf(partyValueMarkers[variant]);
                    int slash = message.indexOf('/');
                    String value;
                    if (variant != 0) {
                        value = message.substring(start + 6, slash);
                    } else {
                        value = message.substring(start + 14, slash);
                    }
                    try {
                        progress = shownProgress = Integer.parseInt(value);
                    } catch (NumberFormatException e) {}
                }
            } else if (message.indexOf(enhanceHeaders[variant]) != -1 && questType == 4) {
                int start = message.indexOf(enhanceValueMarkers[variant]);
                int slash = message.indexOf('/');
                String value;
                if (variant != 0) {
                    value = message.substring(start + 9, slash);
                } else {
                    value = message.substring(start + 8, slash);
                }
                try {
                    int level = Integer.parseInt(value);
                    shownProgress = level;
                    progress = level;
                    if (level >= goal) {
                        questDone = true;
                    }
                } catch (NumberFormatException e) {}
            }
            return true;
        }
        // Logs whether reset items are still allowed; tick acts on limitReached on its next run.
        limitReached = true;
        if (Settings.maxResetItems > 0 && resetItemsUsed < Settings.maxResetItems) {
            BotManager.log(resetLeftLog);
        } else {
            BotManager.log(limitLog);
        }
        return true;
    }

    /**
     * Clears the per-quest state, releases any wait still marked pending, finds the quest target
     * or the line setting of the quest map, picks the variant from the channel, and resets the
     * daily counters on the first call or when the day changed.
     */
    private void resetState() {
        questType = -2;
        replacedItem = null;
        storageItem = null;
        bagItem = null;
        questDone = false;
        questFailed = false;
        limitReached = false;
        serviceDone = false;
        returnRequested = false;
        returnedHome = false;
        partySummoned = false;
        lastLineRefresh = 0L;
        // Each notifier only acts when its flag is set, so these calls release any wait still
        // pending and clear its flag.
        npcDialogShown();
        storageOpened();
        itemWithdrawn();
        itemUsed();
        // With no quest map set, the target is looked up; otherwise it is recorded whether that
        // map has a single line.
        if (Settings.questMap <= 0) {
            questTarget = Player.findQuestTarget(0);
        } else {
            singleLineMap = MapInfo.isSingleLine(Settings.questMap);
        }
        // The variant has to be set before calendarFor is used below, because it decides the time
        // zone.
        variant = 0;
        if (GameMidlet.channel != null
                && (GameMidlet.channel.equals(variantCodes[0]) || GameMidlet.channel.equals(variantCodes[1]))) {
            variant = 1;
        }
        // On the first call the counters start at zero and the current day is stored.
        if (questDay == -1) {
            attempts = 0;
            completed = 0;
            resetItemsUsed = 0;
            questDay = calendarFor(variant).get(Calendar.DAY_OF_MONTH);
            return;
        }
        int day;
        if ((day = calendarFor(variant).get(Calendar.DAY_OF_MONTH)) != questDay) {
            attempts = 0;
            completed = 0;
            resetItemsUsed = 0;
            questDay = day;
        }
    }

    /**
     * Armor means template types 0, 2, 4, 6 and 8; these pick the armor enhance tables in tick.
     */
    private static boolean isArmor(Item item) {
        if (item.template.type != 0 && item.template.type != 2 && item.template.type != 4 && item.template.type != 6
                && item.template.type != 8) {
            return false;
        }
        return true;
    }

    /**
     * Example: "  <prefix>Sword. " is trimmed, loses the 9-character prefix and one trailing dot,
     * and is trimmed again to "Sword". Null is returned as it is.
     */
    private static String cleanItemName(String text) {
        if (text == null) {
            return text;
        }
        String name;
        if ((name = text.trim()).startsWith(itemNamePrefix)) {
            name = name.substring(9);
        }
        if (name.endsWith(".")) {
            name = name.substring(0, name.length() - 1);
        }
        return name.trim();
    }

    /** Puts the quest item on from the bag, the storage or the shop; true when that failed. */
    private boolean obtainQuestItem() {
        replacedItem = Player.current().equipment[questItem.type];
        if ((bagItem = Player.findInBag(questItem.id)) != null) {
            Commands.get().useItem(bagItem.id);
            if (Replies.awaitResult()) {
                return false;
            }
            bagItem = null;
            return true;
        }
        if ((storageItem = findInStorage(questItem.id)) != null) {
            if (BotManager.freeBagSlots() > 0) {
                GameScreen.openMenu(5, 0, 0);
                // A true result means a dialog showed first, so the storage menu is opened a
                // second time.
                if (waitNpcDialog()) {
                    GameScreen.openMenu(5, 0, 0);
                }
                // A withdraw needs a free bag slot and an open storage; if any step fails,
                // storageItem is cleared and true is returned.
                if (waitStorageOpened()) {
                    Commands.get().withdraw(storageItem.id);
                    if (waitWithdrawn()) {
                        Item taken;
                        // The bag is searched by template id and that copy's id is used; the
                        // storage item's id serves only when nothing is found.
                        int itemId = (taken = Player.findInBag(storageItem.template.id)) != null ? taken.id : storageItem.id;
                        Commands.get().useItem(itemId);
                        if (Replies.awaitResult()) {
                            Timing.sleep(1000L);
                            GameScreen.instance().closeDialog();
                            return false;
                        }
                    }
                }
            }
            storageItem = null;
            return true;
        }
        return buyQuestItem();
    }

    /** Bag index of the quest item at a usable enhance level, or -1. */
    private static int findEnhanceable(short templateId) {
        for (int i = 0; i < Player.current().bag.length; i++) {
            if (Player.current().bag[i] != null && Player.current().bag[i].template.id == templateId
                    && (Player.current().bag[i].enhanceLevel <= goal
                            || Player.current().bag[i].enhanceLevel <= Settings.acceptedEnhanceLevel)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Dropping the snapshot here makes the next tick record the gear worn at that moment.
     */
    @Override
    public final void reset() {
        super.reset();
        resetState();
        clearSnapshot();
    }

    /**
     * Example without a known name: slot 3, template 120, level 5 gives the prefix, "3", the
     * separator, "120 +5)". The level is read as unsigned because it is stored in a byte.
     */
    private String describeSlot(int slot) {
        if (savedItems != null && savedItems[slot] != null && savedItems[slot].template != null
                && savedItems[slot].template.name != null) {
            return savedItems[slot].template.name;
        }
        return slotLabelPrefix + slot + slotIdSeparator + (savedTemplateIds == null ? 0 : (int) savedTemplateIds[slot])
                + " +" + (savedLevels == null ? 0 : savedLevels[slot] & 0xff) + ")";
    }

    /** Takes the equipment snapshot once per day. */
    private void snapshotForToday() {
        if (Player.current() != null && Player.current().equipment != null) {
            int day = calendarFor(variant).get(Calendar.DAY_OF_MONTH);
            if (snapshotTaken) {
                if (snapshotDay == day) {
                    return;
                }
                clearSnapshot();
            }
            saveEquipment(day);
        }
    }

    /** Waits up to two seconds for {@link #itemDeposited()}. */
    public static void waitDeposited() {
        depositPending = true;
        synchronized (signalLock) {
            try {
                signalLock.wait(2000L);
            } catch (InterruptedException e) {}
        }
    }

    /**
     * snapshotDay is kept, but snapshotTaken false makes the next snapshotForToday save again.
     */
    private void clearSnapshot() {
        savedItems = null;
        savedTemplateIds = null;
        savedLevels = null;
        savedBound = null;
        savedLocked = null;
        savedDurability = null;
        savedPresent = null;
        snapshotTaken = false;
    }

    /**
     * Only template type 1 counts as a weapon.
     */
    private static boolean isWeapon(Item item) {
        if (item.template.type == 1) {
            return true;
        }
        return false;
    }

    /**
     * Looks for the same object first, then for an item with equal saved fields.
     */
    private Item findSavedInStorage(int slot) {
        Item[] storage = Player.current().storage;
        Item item;
        if ((item = findSame(savedItems[slot], storage)) != null) {
            return item;
        }
        return findMatching(slot, storage);
    }

    /**
     * Same timing rules as waitNpcDialog: true when the wait ends within 5 seconds.
     */
    private static boolean waitItemUsed() {
        itemUsePending = true;
        long start = System.currentTimeMillis();
        synchronized (signalLock) {
            try {
                signalLock.wait(5000L);
            } catch (InterruptedException e) {}
        }
        return System.currentTimeMillis() - start < 5000L;
    }

    /** Puts the saved equipment back on; returns the first slot that failed, or null. */
    private String restoreEquipment() {
        if (snapshotTaken && savedItems != null) {
            restoring = true;
            try {
                // The service stop is only made when the service map is a town or city.
                if (Settings.serviceMap > 0
                        && (MapInfo.isTown(Settings.serviceMap) || MapInfo.isCity(Settings.serviceMap))) {
                    if (MapInfo.currentMap != Settings.serviceMap) {
                        moveTo(Settings.serviceMap, -2, -1, -1);
                    }
                    GameScreen.openMenu(5, 1, 0);
                    if (Replies.awaitService()) {
                        Timing.sleep(1000L);
                    }
                }
                if (Player.current().storage == null) {
                    Commands.get().requestList(4);
                    Replies.awaitReply();
                }
                String lost;
                // Checking first means no slot changes when an item cannot be found anywhere.
                if ((lost = findLostEquipment()) != null) {
                    return lost;
                }
                for (int slot = 0; slot < 16; slot++) {
                    // Slots that were empty in the snapshot, such as one filled by a quest item,
                    // are emptied before the saved items go back on.
                    if (!savedPresent[slot] && !unequipSlot(slot)) {
                        return slotLabelPrefix + slot + emptySlotSuffix;
                    }
                }
                for (int slot = 0; slot < 16; slot++) {
                    if (savedPresent[slot] && !restoreSlot(slot)) {
                        return describeSlot(slot);
                    }
                }
                // Final check: a saved slot must hold the same object or a matching one, and an
                // empty saved slot must still be empty.
                for (int slot = 0; slot < 16; slot++) {
                    Item[] equipment;
                    Item current = (equipment = Player.current().equipment) != null && slot < equipment.length
                            ? equipment[slot]
                            : null;
                    if (savedPresent[slot]) {
                        if (current != null && (current == savedItems[slot] || matchesSaved(slot, current))) {
                            continue;
                        }
                        return describeSlot(slot);
                    }
                    if (current == null) {
                        continue;
                    }
                    return slotLabelPrefix + slot + emptySlotSuffix;
                }
                return null;
            } finally {
                restoring = false;
            }
        }
        return null;
    }

    /** Frees a bag slot by moving items that are not part of the snapshot to the storage. */
    private boolean makeBagSpace() {
        if (BotManager.freeBagSlots() > 0) {
            return true;
        }
        if (Player.current().storage == null) {
            Commands.get().requestList(4);
            Replies.awaitReply();
        }
        if (Player.current().storage == null) {
            return false;
        }
        GameScreen.openMenu(5, 0, 0);
        if (waitNpcDialog()) {
            GameScreen.openMenu(5, 0, 0);
        }
        if (!waitStorageOpened()) {
            return false;
        }
        Item[] bag;
        if ((bag = Player.current().bag) == null) {
            return false;
        }
        for (int i = 0; i < bag.length; i++) {
            Item item;
            // Items without a template and the quest item stay in the bag.
            if ((item = bag[i]) != null && item.template != null && (questItem == null || item.template.id != questItem.id)) {
                boolean saved = false;
                if (savedItems != null) {
                    for (int slot = 0; slot < 16; slot++) {
                        // Snapshot items stay in the bag so the restore can still equip them.
                        if (savedPresent[slot] && (item == savedItems[slot] || matchesSaved(slot, item))) {
                            saved = true;
                            break;
                        }
                    }
                }
                if (!saved) {
                    Commands.get().deposit(item.id);
                    waitDeposited();
                    // Stops after the first deposit that frees a slot, so as few items as possible
                    // are moved.
                    if (BotManager.freeBagSlots() > 0) {
                        return true;
                    }
                }
            }
        }
        return BotManager.freeBagSlots() > 0;
    }

    /**
     * All five fields must be equal. The level byte is read as unsigned, so a stored -56 stands
     * for level 200. Because durability is part of the check, an item whose durability changed
     * only matches by reference.
     */
    private boolean matchesSaved(int slot, Item item) {
        if (item != null && item.template != null) {
            if (item.template.id == savedTemplateIds[slot] && item.enhanceLevel == (savedLevels[slot] & 0xff)
                    && item.bound == savedBound[slot] && item.locked == savedLocked[slot]
                    && item.durability == savedDurability[slot]) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Decodes every text field once from its byte array; the static block calls it before
     * splitting the lists.
     */
    private static void initStrings() {
        timeZoneId = decode(new byte[]{});
        slotLabelPrefix = decode(new byte[]{});
        emptySlotSuffix = decode(new byte[]{});
        slotIdSeparator = decode(new byte[]{});
        restoreFailLog = decode(new byte[]{});
        restoreFailTail = decode(new byte[]{});
        itemLineStart = decode(new byte[]{});
        progressLineStart = decode(new byte[]{});
        unknownItemLog = decode(new byte[]{});
        parseFailLog = decode(new byte[]{});
        enhanceLineStart = decode(new byte[]{});
        enhanceLevelSeparator = decode(new byte[]{});
        enhanceProgressStart = decode(new byte[]{});
        partyProgressStart = decode(new byte[]{});
        limitKey = decode(new byte[]{});
        limitKeyExtra = decode(new byte[]{});
        finalLimitKey = decode(new byte[]{});
        finalLimitKeyExtra = decode(new byte[]{});
        completionMessage = decode(new byte[]{
                44, -91, -51, -93, -77, -99, 37, 0, 74, 47,
                -31, -26, 28, 50, 112, -52, 101, 57, 121, 46,
                -47, 103, -58, -125, 36, -125, -61, 54, -113, -73,
                83, -43, 107, -109, 116, 84, 81, 61, 86, -91,
                -44, 17, 76, 30, -40, -75, 27, -126, -89, 2,
                10, 65, -74, 11, -92, -40, 15, -25, -100, 13,
                -9, -21, -25, 117, -102, 115, -107, -26, 0, -125});
        resetLeftLog = decode(new byte[]{});
        limitLog = decode(new byte[]{});
        levelLimitLog = decode(new byte[]{});
        shopFailLog = decode(new byte[]{});
        goldShortLog = decode(new byte[]{});
        notInShopLog = decode(new byte[]{});
        resetItemMissingLog = decode(new byte[]{});
        noQuestMapLog = decode(new byte[]{});
        enhanceOffLog = decode(new byte[]{});
        lowBagLog = decode(new byte[]{});
        noPartyNameLog = decode(new byte[]{});
        requestQuestLog = decode(new byte[]{});
        reopenQuestLog = decode(new byte[]{});
        abandonQuestLog = decode(new byte[]{});
        submitBagFullLog = decode(new byte[]{});
        submitQuestLog = decode(new byte[]{
                44, -91, -51, -93, -77, -99, 37, 0, 74, 47,
                -31, -26, 28, 18, -114, -87, -22, -94, -120, -25});
        doneLineText = decode(new byte[]{});
        itemNamePrefix = decode(new byte[]{});
        statusPrefix = decode(new byte[]{});
        firstKindLabel = decode(new byte[]{});
        secondKindLabel = decode(new byte[]{});
        thirdKindLabel = decode(new byte[]{});
        enhanceKindLabel = decode(new byte[]{
                116, 103, 110, -35, 4, 3, 35, 15, -23, 104,
                84, 84, -103, 52, -94, -123, -99, 0});
        partyKindLabel = decode(new byte[]{});
        abandonMarkerList = decode(new byte[]{});
        noQuestMarkerList = decode(new byte[]{
                1, 114, 77, 64, 116, -99, 37, 0, 40, -64,
                -10, -66, -46, 60, -5, 35, 81, 116, -98, 39,
                -103, -80, 15, 117, -110, -97, -16, 110, 15, -11,
                70, -43, 120, 19, 5, 6, -72, 0});
        firstKindHeaderList = decode(new byte[]{
                56, -69, -51, -71, -70, -99, 21, 1, 40, -64,
                -118, 18, 28, 53, 111, 42, 37, 107, -91, -13,
                -75, 22, 75, 125, -8, 75, -61, 57, 35, -30,
                93, -87, 105, 0, 85, 108});
        secondKindHeaderList = decode(new byte[]{});
        thirdKindHeaderList = decode(new byte[]{});
        partyHeaderList = decode(new byte[]{});
        progressMarkerList = decode(new byte[]{});
        progressValueMarkerList = decode(new byte[]{});
        partyValueMarkerList = decode(new byte[]{});
        enhanceHeaderList = decode(new byte[]{});
        enhanceValueMarkerList = decode(new byte[]{});
    }

    /** Calendar for the day counters; variant 0 uses the fixed time zone. */
    private static Calendar calendarFor(int variantIndex) {
        Calendar calendar = Calendar.getInstance();
        if (variantIndex == 0) {
            calendar.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        }
        return calendar;
    }

    @Override
    protected final void tick() {
        // Runs before any quest step so the gear worn beforehand is what gets recorded.
        snapshotForToday();
        if (partySummoned && MapInfo.currentMap != Settings.questMap) {
            partySummoned = false;
        }
        // While halted, the bot resumes once in a town or city or after a respawn; otherwise this
        // tick does nothing.
        if (CombatBot.isHalted()) {
            if (MapInfo.isCity(MapInfo.currentMap) || MapInfo.isTown(MapInfo.currentMap)) {
                CombatBot.setHalted(false);
                return;
            }
            if (Player.respawned) {
                CombatBot.setHalted(false);
                return;
            }
        } else {
            // A pending return request is pointless once in a town or city.
            if (returnRequested && (MapInfo.isTown(MapInfo.currentMap) || MapInfo.isCity(MapInfo.currentMap))) {
                returnRequested = false;
            }
            // With reset items allowed, template 705 is used from the bag; a confirmed use counts
            // it and starts a fresh quest state without a service stop. Without one in the bag but
            // with at least 5 gems, the bot goes to a town or city and buys one from the special
            // shop for a later tick. Otherwise the run ends.
            if (limitReached) {
                if (Settings.maxResetItems > 0 && resetItemsUsed < Settings.maxResetItems) {
                    Item resetItem;
                    if ((resetItem = Player.findInBag(705)) != null) {
                        Commands.get().useItem(resetItem.id);
                        if (waitItemUsed()) {
                            resetItemsUsed++;
                            resetState();
                            serviceDone = true;
                        }
                        // An unconfirmed use returns too, so the same item is tried again on the
                        // next tick.
                        return;
                    }
                    if (Player.current().gems >= 5) {
                        if (!MapInfo.isCity(MapInfo.currentMap) && !MapInfo.isTown(MapInfo.currentMap)) {
                            moveTo(Settings.homeMap, -2, -1, -1);
                            return;
                        }
                        GameScreen.openMenu(26, 0, 0);
                        Replies.awaitMenu();
                        int index = -1;
                        if (GameScreen.specialShop != null) {
                            for (int i = 0; i < GameScreen.specialShop.length; i++) {
                                if (GameScreen.specialShop[i].template.id == 705) {
                                    index = i;
                                    break;
                                }
                            }
                        }
                        if (index >= 0) {
                            Commands.get().buy(GameScreen.specialShop[index].listId, GameScreen.specialShop[index].id, 1);
                            Replies.awaitPurchase();
                            GameScreen.instance().closeDialog();
                            return;
                        }
                        // The item is missing from the special shop: fail the quest and fall
                        // through to finish.
                        BotManager.log(resetItemMissingLog);
                        questFailed = true;
                    }
                }
                finish(false);
                return;
            }
            int day;
            // Also rolls the counters at midnight while the bot keeps running, not only in
            // resetState.
            if ((day = calendarFor(variant).get(Calendar.DAY_OF_MONTH)) != questDay) {
                attempts = 0;
                completed = 0;
                resetItemsUsed = 0;
                questDay = day;
            }
            // Active work needs a chosen kind that is neither done nor failed.
            if (questType > 0 && !questDone && !questFailed) {
                if (questType < 4) {
                    // Kinds 1 to 3 fight while the quest item is worn in its slot; otherwise the
                    // item is fetched first.
                    if (Player.current().equipment[questItem.type] != null
                            && Player.current().equipment[questItem.type].template.id == questItem.id) {
                        // The quest target can come from menu 25; serviceDone is set so the bot
                        // goes straight to the map it found.
                        if (Settings.questMap <= 0) {
                            if (questTarget == null) {
                                GameScreen.openMenu(25, 1, 0);
                                Replies.awaitQuestTarget();
                                questTarget = Player.findQuestTarget(0);
                            }
                            if (questTarget != null) {
                                serviceDone = true;
                                Settings.questMap = questTarget.mapId;
                                singleLineMap = MapInfo.isSingleLine(Settings.questMap);
                            }
                        }
                        if (Settings.questMap <= 0) {
                            BotManager.log(noQuestMapLog);
                            questFailed = true;
                            return;
                        }
                        // On the quest map: with a fixed line, switch to it; with any line,
                        // refresh at most once every 30 seconds.
                        if (MapInfo.currentMap == Settings.questMap) {
                            if (!singleLineMap) {
                                if (Settings.questLine >= 0 && MapInfo.currentLine != Settings.questLine) {
                                    switchLine(Settings.questLine);
                                } else if (Settings.questLine < 0 && System.currentTimeMillis() - lastLineRefresh > 30000L) {
                                    lastLineRefresh = System.currentTimeMillis();
                                    refreshLine(MapInfo.currentLine);
                                    return;
                                }
                            }
                            // Summons the party once per stay when the map has several lines, more
                            // than one member is present and the line is right.
                            if (progress < goal) {
                                if (!partySummoned && !singleLineMap && CombatBot.canSummonParty()
                                        && GameScreen.partyMembers.size() > 1
                                        && (Settings.questLine < 0 || MapInfo.currentLine == Settings.questLine)) {
                                    int line = Settings.questLine >= 0 ? Settings.questLine : (int) MapInfo.currentLine;
                                    BotManager.summonParty(Settings.questMap, line, -1);
                                    partySummoned = true;
                                }
                                if (Settings.fightModeOption == 0) {
                                    // The target mode follows the kind when fightModeOption is 0:
                                    // 3 for kind 2, 5 for kind 3, 1 otherwise; other options use
                                    // the player's skill settings.
                                    selectTarget(-1, questType == 2 ? 3 : questType == 3 ? 5 : 1);
                                } else {
                                    if (!Player.customFightMode) {
                                        Player.customFightMode = true;
                                    }
                                    selectTarget(-1, pickFightMode(Player.skillPreset, Player.skillTarget, Player.skillRange));
                                }
                                attack(-1);
                                return;
                            }
                            // Goal reached: mark it done and go home; the hand-in happens in the
                            // city branch.
                            questDone = true;
                            if (returnHomeAfterQuest()) {
                                return;
                            }
                            moveTo(Settings.homeMap, -2, -1, -1);
                            return;
                        }
                        // Before travelling to the quest map, a service stop is made unless it was
                        // already done.
                        if (!serviceDone && Settings.serviceMap > 0
                                && (MapInfo.isTown(Settings.serviceMap) || MapInfo.isCity(Settings.serviceMap))) {
                            if (MapInfo.currentMap != Settings.serviceMap) {
                                moveTo(Settings.serviceMap, -2, -1, -1);
                            }
                            GameScreen.openMenu(5, 1, 0);
                            if (Replies.awaitService()) {
                                serviceDone = true;
                                Timing.sleep(1000L);
                            }
                        }
                        moveTo(Settings.questMap, Settings.questLine, -1, -1);
                        return;
                    }
                    // If no item could be got, the quest fails, and serviceDone skips the stop on
                    // the way.
                    if (obtainQuestItem()) {
                        questFailed = true;
                        serviceDone = true;
                        return;
                    }
                } else {
                    // Enhance quests: enhanceQuestMode 1 refuses them, and a goal above the
                    // configured maximum is abandoned.
                    if (questType == 4) {
                        if (Settings.enhanceQuestMode == 1) {
                            BotManager.log(enhanceOffLog + questItem.name);
                            questFailed = true;
                            return;
                        }
                        if (Settings.maxEnhanceLevel < goal) {
                            questType = 0;
                            return;
                        }
                        int bagIndex;
                        // Without a usable item one is fetched or bought; if buyQuestItem set
                        // questType to 0, the abandon happens on a later tick.
                        if ((bagIndex = findEnhanceable(questItem.id)) < 0) {
                            if (obtainEnhanceItem()) {
                                questFailed = true;
                                serviceDone = true;
                                return;
                            }
                            if (questType == 0) {
                                return;
                            }
                        } else if (progress < goal) {
                            Player player;
                            Item item = (player = Player.current()).bag[bagIndex];
                            // Stone need and cost come from per-category tables indexed by the
                            // current enhance level.
                            int stonesNeeded = 0;
                            int cost = 0;
                            if (isArmor(item)) {
                                stonesNeeded = GameScreen.armorStonesNeeded[item.enhanceLevel];
                                cost = GameScreen.armorEnhanceCost[item.enhanceLevel];
                            } else if (isAccessory(item)) {
                                stonesNeeded = GameScreen.accessoryStonesNeeded[item.enhanceLevel];
                                cost = GameScreen.accessoryEnhanceCost[item.enhanceLevel];
                            } else if (isWeapon(item)) {
                                stonesNeeded = GameScreen.weaponStonesNeeded[item.enhanceLevel];
                                cost = GameScreen.weaponEnhanceCost[item.enhanceLevel];
                            }
                            int threshold = GameScreen.enhanceThreshold[item.enhanceLevel];
                            float percent;
                            // Enhance once the stones reach 90% of the threshold, or with any stones when the bag is nearly full.
                            if (((percent = countStonePoints() * 100 / stonesNeeded) >= threshold * 0.9F
                                    || BotManager.freeBagSlots() <= 2 && percent > 0.0F) && cost <= player.coins) {
                                // Uses the quick return first when it is available outside a town
                                // or city.
                                if (Player.canQuickReturn && !MapInfo.isTown(MapInfo.currentMap)
                                        && !MapInfo.isCity(MapInfo.currentMap)) {
                                    CombatBot.returnHome();
                                    Timing.sleep(500L);
                                    return;
                                }
                                // Enhancing happens in a town: the service map if it is one,
                                // otherwise map 22.
                                if (!MapInfo.isTown(MapInfo.currentMap)) {
                                    if (Settings.serviceMap > 0 && MapInfo.isTown(Settings.serviceMap)) {
                                        moveTo(Settings.serviceMap, -2, -1, -1);
                                        return;
                                    }
                                    moveTo(22, -2, -1, -1);
                                    return;
                                }
                                GameScreen.openMenu(6, 0, 0);
                                Replies.awaitResult();
                                GameScreen.enhanceTarget = item;
                                GameScreen.enhanceMaterials = new Item[18];
                                int count = 0;
                                int points = 0;
                                float reached = 0.0F;
                                // Stones are taken in bag order and removed from the local bag
                                // array, stopping once 90% of the threshold is reached or 18
                                // stones are chosen (count 17 on the 18th). materialBagIndex ends
                                // up at the last chosen index.
                                for (int i = 0; i < player.bag.length; i++) {
                                    Item stone;
                                    if ((stone = player.bag[i]) != null && stone.template.type == 26 && stone.template.id <= 4) {
                                        GameScreen.materialBagIndex = i;
                                        GameScreen.enhanceMaterials[count] = stone;
                                        player.bag[i] = null;
                                        if ((reached = (points += GameScreen.stonePoints[stone.template.id]) * 100 / stonesNeeded)
                                                >= threshold * 0.9F || count >= 17) {
                                            break;
                                        }
                                        count++;
                                    }
                                }
                                // Sends the enhance only when some points were collected; the
                                // result arrives through handleServerMessage.
                                if (reached > 0.0F) {
                                    Timing.sleep(1000L);
                                    Commands.get().enhance(GameScreen.enhanceTarget, GameScreen.enhanceMaterials, false);
                                    if (Replies.awaitResult()) {
                                        Timing.sleep(1000L);
                                    }
                                }
                                GameScreen.enhanceTarget = null;
                                return;
                            }
                            // Not enough stones or coins: close any open dialog and go farm on the
                            // quest map.
                            if (GameScreen.isDialogOpen()) {
                                GameScreen.instance().closeDialog();
                                Timing.sleep(1500L);
                            }
                            // Two free slots or fewer end the quest, since farming needs room for
                            // drops.
                            if (BotManager.freeBagSlots() <= 2) {
                                questFailed = true;
                                BotManager.log(lowBagLog);
                                return;
                            }
                            if (Settings.questMap <= 0) {
                                if (questTarget == null) {
                                    GameScreen.openMenu(25, 1, 0);
                                    Replies.awaitQuestTarget();
                                    questTarget = Player.findQuestTarget(0);
                                }
                                if (questTarget != null) {
                                    serviceDone = true;
                                    Settings.questMap = questTarget.mapId;
                                    singleLineMap = MapInfo.isSingleLine(Settings.questMap);
                                }
                            }
                            if (Settings.questMap <= 0) {
                                BotManager.log(noQuestMapLog);
                                questFailed = true;
                                return;
                            }
                            if (MapInfo.currentMap == Settings.questMap) {
                                if (!singleLineMap) {
                                    if (Settings.questLine >= 0 && MapInfo.currentLine != Settings.questLine) {
                                        switchLine(Settings.questLine);
                                    } else if (Settings.questLine < 0 && System.currentTimeMillis() - lastLineRefresh > 30000L) {
                                        lastLineRefresh = System.currentTimeMillis();
                                        refreshLine(MapInfo.currentLine);
                                        return;
                                    }
                                }
                                if (!partySummoned && !singleLineMap && CombatBot.canSummonParty()
                                        && GameScreen.partyMembers.size() > 1
                                        && (Settings.questLine < 0 || MapInfo.currentLine == Settings.questLine)) {
                                    int line = Settings.questLine >= 0 ? Settings.questLine : (int) MapInfo.currentLine;
                                    BotManager.summonParty(Settings.questMap, line, -1);
                                    partySummoned = true;
                                }
                                // This branch attacks before choosing the target mode, and always
                                // uses mode 1 when fightModeOption is 0.
                                attack(-1);
                                if (Settings.fightModeOption == 0) {
                                    selectTarget(-1, 1);
                                    return;
                                }
                                selectTarget(-1, pickFightMode(Player.skillPreset, Player.skillTarget, Player.skillRange));
                                return;
                            }
                            if (!serviceDone && Settings.serviceMap > 0
                                    && (MapInfo.isTown(Settings.serviceMap) || MapInfo.isCity(Settings.serviceMap))) {
                                if (MapInfo.currentMap != Settings.serviceMap) {
                                    moveTo(Settings.serviceMap, -2, -1, -1);
                                }
                                GameScreen.openMenu(5, 1, 0);
                                if (Replies.awaitService()) {
                                    serviceDone = true;
                                    Timing.sleep(1000L);
                                }
                            }
                            moveTo(Settings.questMap, Settings.questLine, -1, -1);
                        }
                        return;
                    }
                    // Party quests need a party name. If this player leads a party of more than
                    // one, it is disbanded first and the bot retries next tick. With the item
                    // worn, partyBot.tick runs until progress reaches the goal, after which
                    // questDone comes from the server message.
                    if (questType == 5) {
                        if (Settings.partyName == null || Settings.partyName.length() == 0) {
                            BotManager.log(noPartyNameLog);
                            questFailed = true;
                            return;
                        }
                        if (GameScreen.partyMembers.size() > 1
                                && ((PartyMember) GameScreen.partyMembers.firstElement()).name.equals(Player.current().name)) {
                            Commands.get().disbandParty();
                            Timing.sleep(300L);
                            return;
                        }
                        if (Player.current().equipment[questItem.type] != null
                                && Player.current().equipment[questItem.type].template.id == questItem.id) {
                            if (progress < goal) {
                                BotManager.partyBot.tick();
                                return;
                            }
                        } else if (obtainQuestItem()) {
                            questFailed = true;
                            return;
                        }
                    }
                }
            } else {
                // Outside a city: use up a return request, stay on map 111, use returnHome after a
                // second on maps 129 and 149, and otherwise return or walk home.
                if (!MapInfo.isCity(MapInfo.currentMap)) {
                    if (handleReturnRequest()) {
                        return;
                    }
                    if (MapInfo.currentMap != 111) {
                        if (MapInfo.currentMap == 129 || MapInfo.currentMap == 149) {
                            Timing.sleep(1000L);
                            CombatBot.returnHome();
                            return;
                        }
                        if (returnHomeAfterQuest()) {
                            return;
                        }
                        moveTo(Settings.homeMap, -2, -1, -1);
                    }
                    return;
                }
                // In the city this stop makes no move and opens the service menu right where the
                // bot is.
                if (!serviceDone && Settings.serviceMap > 0
                        && (MapInfo.isTown(Settings.serviceMap) || MapInfo.isCity(Settings.serviceMap))) {
                    GameScreen.openMenu(5, 1, 0);
                    if (Replies.awaitService()) {
                        serviceDone = true;
                        Timing.sleep(1000L);
                    }
                }
                // -2 asks for a new quest; its reply is read by parseQuest.
                if (questType == -2) {
                    BotManager.log(requestQuestLog + (attempts + 1));
                    GameScreen.openMenu(2, 1, 6);
                    Replies.awaitMenu();
                    return;
                }
                // -1 reopens the quest window so parseQuest gets the text again.
                if (questType == -1) {
                    BotManager.log(reopenQuestLog + (attempts + 1));
                    GameScreen.openMenu(2, 1, 0);
                    Replies.awaitMenu();
                    return;
                }
                // 0 abandons through option 2 and quest action 8, counts an attempt and waits for
                // the next quest text.
                if (questType == 0) {
                    BotManager.log(abandonQuestLog + (attempts + 1));
                    GameScreen.selectOption(2);
                    Commands.get().sendQuestAction(8);
                    Replies.awaitMenu();
                    questType = -1;
                    attempts++;
                    return;
                }
                // Before handing in or ending, a borrowed item is given back. A storage item is
                // swapped for the replaced item and deposited again when the storage has room; a
                // bag item stays in the bag after the replaced item is worn again.
                if (questFailed || questDone) {
                    if (storageItem != null) {
                        if (replacedItem != null) {
                            int replacedId = replacedItem.id;
                            Commands.get().useItem(replacedId);
                            if (Replies.awaitResult()) {
                                if (Player.current().storage == null) {
                                    Commands.get().requestList(4);
                                    Replies.awaitReply();
                                }
                                if (BotManager.freeStorageSlots() > 0) {
                                    GameScreen.openMenu(5, 0, 0);
                                    if (waitNpcDialog()) {
                                        GameScreen.openMenu(5, 0, 0);
                                    }
                                    if (waitStorageOpened()) {
                                        Item taken;
                                        // The bag copy is found by template id and its id is used;
                                        // the old storage id serves only when it is not found.
                                        Commands.get().deposit((taken = Player.findInBag(storageItem.template.id)) != null ? taken.id : storageItem.id);
                                        waitDeposited();
                                        GameScreen.instance().closeDialog();
                                    }
                                }
                            }
                            replacedItem = null;
                        } else {
                            if (Player.current().storage == null) {
                                Commands.get().requestList(4);
                                Replies.awaitReply();
                            }
                            if (BotManager.freeStorageSlots() > 0) {
                                GameScreen.openMenu(5, 0, 0);
                                if (waitNpcDialog()) {
                                    GameScreen.openMenu(5, 0, 0);
                                }
                                if (waitStorageOpened()) {
                                    Commands.get().deposit(storageItem.id);
                                    waitDeposited();
                                    GameScreen.instance().closeDialog();
                                }
                            }
                        }
                        storageItem = null;
                    } else if (bagItem != null) {
                        if (replacedItem != null) {
                            Commands.get().useItem(replacedItem.id);
                            Replies.awaitResult();
                            replacedItem = null;
                        }
                        bagItem = null;
                    }
                    // Handing in needs a free bag slot; otherwise the quest counts as failed and
                    // the run ends on the next tick.
                    if (questDone) {
                        if (questType == 4) {
                            GameScreen.instance().closeDialog();
                            Timing.sleep(1500L);
                        }
                        if (BotManager.freeBagSlots() <= 0) {
                            questDone = false;
                            questFailed = true;
                            BotManager.log(submitBagFullLog);
                            return;
                        }
                        BotManager.log(submitQuestLog + (attempts + 1));
                        GameScreen.openMenu(2, 1, 1);
                        Replies.awaitMenu();
                        attempts++;
                        completed++;
                        return;
                    }
                    // A failed quest ends the run; the 3-second delay applies only when a
                    // different bot will take over.
                    finish(previousBot != null && !(previousBot instanceof AutoPlayer));
                    return;
                }
            }
        }
    }

    /**
     * Accessories are template types 3, 5, 7 and 9 and use their own enhance tables.
     */
    private static boolean isAccessory(Item item) {
        if (item.template.type != 3 && item.template.type != 5 && item.template.type != 7 && item.template.type != 9) {
            return false;
        }
        return true;
    }

    /** Restores the equipment and hands control back to the previous bot. */
    private boolean finish(boolean delay) {
        if (delay) {
            Timing.sleep(3000L);
        }
        String missing;
        if ((missing = restoreEquipment()) != null) {
            BotManager.log(restoreFailLog + missing + restoreFailTail);
            BotManager.currentBot = null;
            Replies.botFinished();
            return true;
        }
        clearSnapshot();
        if (this.previousBot != null && !(this.previousBot instanceof AutoPlayer)) {
            CombatBot bot;
            // The summon check runs before resumePrevious, while the previous bot's map and line
            // are known.
            boolean summon = (bot = this.previousBot) instanceof HuntBot && bot.summonPartyOnResume
                    && CombatBot.canSummonParty() && GameScreen.partyMembers.size() > 1 && bot.mapId > 0;
            BotManager.resumePrevious();
            if (summon) {
                HuntBot hunt = (HuntBot) bot;
                BotManager.summonParty(bot.mapId, bot.line, hunt.spot);
            }
        } else {
            BotManager.currentBot = null;
            Replies.botFinished();
        }
        return true;
    }

    /**
     * An empty or missing slot counts as done; otherwise bag space is made first, since the
     * removed item goes to the bag.
     */
    private boolean unequipSlot(int slot) {
        Item[] equipment;
        if ((equipment = Player.current().equipment) != null && slot < equipment.length && equipment[slot] != null) {
            if (!makeBagSpace()) {
                return false;
            }
            Commands.get().unequip(slot);
            return waitSlotState(slot, 0, null);
        }
        return true;
    }

    /**
     * Same timing rules as the other waits: true when woken within 5 seconds.
     */
    private static boolean waitWithdrawn() {
        withdrawPending = true;
        long start = System.currentTimeMillis();
        synchronized (signalLock) {
            try {
                signalLock.wait(5000L);
            } catch (InterruptedException e) {}
        }
        return System.currentTimeMillis() - start < 5000L;
    }

    /**
     * Items without a template are saved as empty slots.
     */
    private void saveEquipment(int day) {
        savedItems = new Item[16];
        savedTemplateIds = new short[16];
        savedLevels = new byte[16];
        savedBound = new boolean[16];
        savedLocked = new boolean[16];
        savedDurability = new int[16];
        savedPresent = new boolean[16];
        Item[] equipment = Player.current().equipment;
        for (int slot = 0; slot < 16; slot++) {
            Item item;
            if ((item = equipment != null && slot < equipment.length ? equipment[slot] : null) != null
                    && item.template != null) {
                savedItems[slot] = item;
                savedTemplateIds[slot] = item.template.id;
                savedLevels[slot] = (byte) item.enhanceLevel;
                savedBound[slot] = item.bound;
                savedLocked[slot] = item.locked;
                savedDurability[slot] = item.durability;
                savedPresent[slot] = true;
            } else {
                savedPresent[slot] = false;
            }
        }
        snapshotDay = day;
        snapshotTaken = true;
    }

    /**
     * True when the slot holds the saved object or an item with matching fields; false when the
     * slot is empty.
     */
    private boolean isSlotRestored(int slot) {
        Item[] equipment;
        Item current;
        if ((current = (equipment = Player.current().equipment) != null && slot < equipment.length ? equipment[slot] : null) == null) {
            return false;
        }
        if (current == savedItems[slot]) {
            return true;
        }
        return matchesSaved(slot, current);
    }

    /** Takes the item to enhance out of the storage or buys it; true when that failed. */
    private boolean obtainEnhanceItem() {
        if ((storageItem = findInStorage(questItem.id)) != null) {
            if (storageItem.enhanceLevel > goal && storageItem.enhanceLevel > Settings.acceptedEnhanceLevel) {
                storageItem = null;
                return buyQuestItem();
            }
            if (BotManager.freeBagSlots() > 0) {
                GameScreen.openMenu(5, 0, 0);
                if (waitNpcDialog()) {
                    GameScreen.openMenu(5, 0, 0);
                }
                if (waitStorageOpened()) {
                    Commands.get().withdraw(storageItem.id);
                    if (waitWithdrawn()) {
                        Timing.sleep(1000L);
                        GameScreen.instance().closeDialog();
                        return false;
                    }
                }
            }
            storageItem = null;
            return true;
        }
        return buyQuestItem();
    }

    /**
     * Acted on only when tick has no active quest, through handleReturnRequest.
     */
    public final void requestReturnHome() {
        returnRequested = true;
    }

    /**
     * Polls the slot up to 20 times: mode 0 waits for it to be empty,
     * mode 1 for the expected or a matching item.
     */
    private boolean waitSlotState(int slot, int mode, Item expected) {
        for (int attempt = 0; attempt < 20; attempt++) {
            Item[] equipment;
            Item current = (equipment = Player.current().equipment) != null && slot < equipment.length ? equipment[slot] : null;
            if (mode == 0 && current == null) {
                return true;
            }
            if (mode == 1) {
                if (current == expected) {
                    return true;
                }
                if (current != null && matchesSaved(slot, current)) {
                    return true;
                }
            }
            Timing.sleep(150L);
        }
        return false;
    }

    /**
     * Lets other code check whether the running bot is putting gear back, and gives false when
     * another bot runs.
     */
    public static boolean isRestoringEquipment() {
        CombatBot bot;
        if ((bot = BotManager.currentBot) instanceof AutoPlayer) {
            return ((AutoPlayer) bot).restoring;
        }
        return false;
    }

    /** Wakes the thread blocked in {@link #waitDeposited()}. */
    public static void itemDeposited() {
        if (depositPending) {
            synchronized (signalLock) {
                signalLock.notifyAll();
            }
            depositPending = false;
        }
    }

    /**
     * Looks for the same object first, then for an item with equal saved fields.
     */
    private Item findSavedInBag(int slot) {
        Item[] bag = Player.current().bag;
        Item item;
        if ((item = findSame(savedItems[slot], bag)) != null) {
            return item;
        }
        return findMatching(slot, bag);
    }

    /**
     * Public so other code can wait on the storage window; same timing rules as the other waits.
     */
    public static boolean waitStorageOpened() {
        storagePending = true;
        long start = System.currentTimeMillis();
        synchronized (signalLock) {
            try {
                signalLock.wait(5000L);
            } catch (InterruptedException e) {}
        }
        return System.currentTimeMillis() - start < 5000L;
    }

    /** Wakes the thread blocked in {@link #waitStorageOpened()}. */
    public static void storageOpened() {
        if (storagePending) {
            synchronized (signalLock) {
                signalLock.notifyAll();
            }
            storagePending = false;
        }
    }

    /** Puts the saved item of a slot back on, fetching it from the storage if needed. */
    private boolean restoreSlot(int slot) {
        if (isSlotRestored(slot)) {
            return true;
        }
        Item inBag;
        if ((inBag = findSavedInBag(slot)) != null) {
            Commands.get().useItem(inBag.id);
            Replies.awaitResult();
            return waitSlotState(slot, 1, inBag);
        }
        if (Player.current().storage == null) {
            Commands.get().requestList(4);
            Replies.awaitReply();
        }
        Item stored;
        if ((stored = findSavedInStorage(slot)) == null) {
            return false;
        }
        if (!makeBagSpace()) {
            return false;
        }
        GameScreen.openMenu(5, 0, 0);
        if (waitNpcDialog()) {
            GameScreen.openMenu(5, 0, 0);
        }
        if (!waitStorageOpened()) {
            return false;
        }
        Commands.get().withdraw(stored.id);
        // The withdraw wait result is ignored; success is judged by finding the item in the bag.
        waitWithdrawn();
        Item withdrawn;
        if ((withdrawn = findSavedInBag(slot)) == null) {
            return false;
        }
        Commands.get().useItem(withdrawn.id);
        Replies.awaitResult();
        return waitSlotState(slot, 1, withdrawn);
    }

    /**
     * Returns the first matching entry in array order; null entries never match.
     */
    private Item findMatching(int slot, Item[] items) {
        if (items == null) {
            return null;
        }
        for (int i = 0; i < items.length; i++) {
            if (matchesSaved(slot, items[i])) {
                return items[i];
            }
        }
        return null;
    }

    /** Sum of the points of all enhance stones in the bag. */
    private static int countStonePoints() {
        Item[] bag = Player.current().bag;
        int points = 0;
        for (int i = 0; i < bag.length; i++) {
            Item item;
            if ((item = bag[i]) != null && item.template.type == 26 && item.template.id <= 4) {
                points += GameScreen.stonePoints[item.template.id];
            }
        }
        return points;
    }

    /**
     * Matches by reference only; a null item or array gives null.
     */
    private static Item findSame(Item item, Item[] items) {
        if (item != null && items != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] == item) {
                    return items[i];
                }
            }
            return null;
        }
        return null;
    }
}
