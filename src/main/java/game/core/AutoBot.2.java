package game.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Holds the bot's settings and runtime state as static fields. The static initializer fills them
 * in from RMS once, when the class is first used.
 */
public class AutoBot implements Runnable
{
    public static int speedPercent;
    public static volatile boolean paused;
    private static int autoStartCount;
    private static StopTask stopTask;
    public static short[] blockedIds2;
    private static int retryCount;
    public static int frameDelay;
    private static TradeTask tradeTask;
    public static int stage;
    public static HuntTask huntTask;
    public static int deathCount;
    public static int targetId;
    private static String keyRefreshInterval;
    public static MainTask mainTask;
    private static boolean waiting;
    private static String layoutTag;
    private static String keySchedule;
    private static String keySlots;
    public static int selectedSlot;
    private static long lastHistoryTime;
    public static int scheduleEndHour;
    public static int lootFilterLevel;
    private static boolean started;
    public static GatherTask gatherTask;
    public static boolean busy;
    private static String logRequestSeparator;
    public static BotTask currentTask;
    public static boolean autoActionEnabled;
    private static boolean autoEvent;
    public static int[] slotIds;
    public static boolean autoRevive;
    private static boolean autoActive;
    public static boolean showLog;
    private static String keyAckTimeout;
    private static String keyProfileIndex;
    static long lastRequestTime;
    private static String keyEvent;
    private static volatile long lastHeartbeat;
    private static RestTask restTask;
    private static long autoCheckStartTime;
    private static String keyAutoRepair;
    public static boolean scheduleEnabled;
    public static int eventDay;
    public static int scheduleRepeat;
    private static Thread worker;
    public static int currentIndex;
    public static boolean allowMove;
    public static int page;
    private static PatrolTask patrolTask;
    public static long refreshIntervalMs;
    private static String keyAutoBuff;
    static long lastSendTime;
    public static ShopTask shopTask;
    public static boolean autoChat;
    public static boolean rowSelected;
    private static String keyLegacyLayout;
    private static LootTask lootTask;
    private static String keyAutoReconnect;
    public static int killCount;
    private static TravelTask travelTask;
    private static volatile boolean running;
    public static int turnCount;
    public static int actionArg;
    public static long ackTimeoutMs;
    public static int scheduleStartMinute;
    private static long lastSaveTime;
    public static int lastAction;
    private static DefendTask defendTask;
    private static long lastWarnTime;
    public static int scheduleDays;
    private static String keyBuckets;
    private static boolean warned;
    public static int cursorX;
    public static int cursorY;
    public static BankTask bankTask;
    public static int eventId;
    private static String keyLootFilter;
    private static String keyHistory;
    public static boolean layoutChanged;
    public static int eventProgress;
    private static String logRequestPrefix;
    public static int selectedRow;
    private static String keyAutoRevive;
    public static boolean autoPickup;
    private static String keyLayout;
    public static int scheduleStartHour;
    public static int historyIndex;
    public static volatile boolean soundEnabled;
    static long lastCheckTime;
    public static AutoBot instance;
    public static SyncVector entryHistory;
    public static boolean autoAccept;
    public static boolean autoHeal;
    private static String logSendPrefix;
    private static EscortTask escortTask;
    private long lastTick;
    public static int menuIndex;
    private static String defaultRefreshIntervalText;
    private static String keyAutoChat;
    private static String keyDaily;
    public static int dailyDone;
    private static String keyAutoEvent;
    private static String logSendDelayLabel;
    public static String lastEntry;
    public static boolean editing;
    private static String keyFrameDelay;
    public static int maxRetries;
    public static long baseDelayMs;
    public static boolean firstRun;
    public static boolean locked;
    public static CraftTask craftTask;
    private static long lastAutoStartTime;
    private static SyncVector pendingQueue;
    public static boolean autoReconnect;
    private static SyncVector receiveQueue;
    private static int profileIndex;
    public static int dailyDay;
    public static long pollDelayMs;
    public static boolean slotsEnabled;
    private static ReturnTask returnTask;
    private static String keyShowLog;
    private static RepairTask repairTask;
    public static int autoMode;
    private static String keyAutoAccept;
    public static int bucketCount;
    private static long lastMoveTime;
    public static int[] activeIds;
    private static String keyAutoPickup;
    public static QuestTask questTask;
    public static SyncVector[] bucketKeys;
    public static int fontSize;
    public static int eventCount;
    private static String keySettings;
    static long lastEventTime;
    public static boolean alertShown;
    private static long lastSyncTime;
    private static String keyBaseDelay;
    public static boolean syncing;
    private static SyncVector sendQueue;
    static boolean reportPending;
    private static String logSendIntervalLabel;
    private static String keyAttackDelay;
    private static String keyAutoSell;
    public static short[] blockedIds;
    private static String keySound;
    private static long lastScheduleTime;
    public static boolean autoBuff;
    private static String keyAutoMode;
    public static int selectedSkill;
    public static long attackDelayMs;
    public static int logCount;
    public static int dailyTarget;
    public static boolean autoSell;
    private static String keyAutoHeal;
    private static boolean autoRepair;
    public static boolean closing;
    private static FishTask fishTask;
    private static String flagOnText;
    private static HealTask healTask;
    public static SyncVector[] bucketValues;

    static
    {
        // This must run first. The RMS key strings read just below are only assigned inside
        // initStrings().
        initStrings();
        frameDelay = 35;
        instance = new AutoBot();
        started = false;
        mainTask = new MainTask();
        patrolTask = new PatrolTask();
        healTask = new HealTask();
        tradeTask = new TradeTask();
        busy = false;
        activeIds = new int[0];
        historyIndex = 0;
        lastEntry = null;
        lastHistoryTime = 0L;
        entryHistory = new SyncVector();
        firstRun = true;
        menuIndex = 0;
        autoPickup = RMS.readInt(keyAutoPickup) == 1;
        logCount = 0;
        // There are 200 buckets. Each index pairs a key vector with a value vector of the same
        // position, and saveBuckets depends on that pairing.
        bucketKeys = new SyncVector[200];
        AutoBot.bucketValues = new SyncVector[200];
        bucketCount = 0;
        page = 0;
        currentIndex = -1;
        lastSyncTime = 0L;
        pendingQueue = new SyncVector();
        syncing = false;
        waiting = false;
        soundEnabled = RMS.readInt(keySound) == 1;
        lastAction = -1;
        autoHeal = RMS.readInt(keyAutoHeal) == 1;
        blockedIds2 = new short[120];
        blockedIds = new short[120];
        autoMode = 0;
        autoActive = false;
        lastAutoStartTime = 0L;
        autoCheckStartTime = 0L;
        autoStartCount = 0;
        slotsEnabled = false;
        // The five skill slots start empty. The value -1 means an unassigned slot.
        slotIds = new int[]{-1, -1, -1, -1, -1};
        selectedSkill = -1;
        editing = false;
        speedPercent = 100;
        pollDelayMs = 25L;
        refreshIntervalMs = 1500L;
        autoSell = RMS.readInt(keyAutoSell) == 1;
        repairTask = new RepairTask();
        locked = false;
        maxRetries = 8;
        autoAccept = RMS.readInt(keyAutoAccept) == 1;
        autoRevive = RMS.readInt(keyAutoRevive) == 1;
        restTask = new RestTask();
        sendQueue = new SyncVector();
        receiveQueue = new SyncVector();
        lastSaveTime = 0L;
        showLog = RMS.readInt(keyShowLog) == 1;
        autoReconnect = RMS.readInt(keyAutoReconnect) == -1 ? false : RMS.readInt(keyAutoReconnect) == 1;
        profileIndex = 0;
        autoChat = RMS.readInt(keyAutoChat) == 1;
        fontSize = 7;
        actionArg = 5;
        targetId = -1;
        lastMoveTime = 0L;
        reportPending = false;
        lastEventTime = 0L;
        retryCount = 0;
        baseDelayMs = 50L;
        ackTimeoutMs = 200L;
        huntTask = new HuntTask();
        fishTask = new FishTask();
        escortTask = new EscortTask();
        travelTask = new TravelTask();
        autoBuff = RMS.readInt(keyAutoBuff) == 1;
        lootTask = new LootTask();
        defendTask = new DefendTask();
        returnTask = new ReturnTask();
        autoRepair = false;
        selectedRow = -1;
        selectedSlot = -1;
        rowSelected = false;
        cursorX = -1;
        cursorY = -1;
        scheduleEnabled = false;
        scheduleStartHour = -1;
        scheduleStartMinute = -1;
        scheduleEndHour = -1;
        scheduleRepeat = 1;
        scheduleDays = 0;
        turnCount = 0;
        lastScheduleTime = 0L;
        lastWarnTime = 0L;
        warned = false;
        dailyTarget = 0;
        dailyDone = 0;
        dailyDay = 0;
        running = false;
        alertShown = false;
        eventId = -1;
        eventCount = 0;
        eventDay = -1;
        eventProgress = 0;
        shopTask = new ShopTask();
        bankTask = new BankTask();
        craftTask = new CraftTask();
        lootFilterLevel = 0;
        allowMove = true;
        attackDelayMs = 50L;
        autoEvent = RMS.readInt(keyAutoEvent) == 1;
        paused = false;
        stage = 0;
        lastRequestTime = 0L;
        lastSendTime = 0L;
        lastCheckTime = 0L;
        new Bootstrap();
        killCount = 0;
        deathCount = 0;
        lastHeartbeat = 0L;
        if(RMS.readBytes(keyHistory) != null)
        {
            try
            {
                // The stored history is a UTF last entry, where "" means none, then a signed byte
                // count, then that many UTF strings. A negative count loads no entries. If a read
                // fails, everything read before the failure is kept.
                ByteArrayInputStream stream = new ByteArrayInputStream(RMS.readBytes(keyHistory));
                DataInputStream dis;
                if((lastEntry = (dis = new DataInputStream(stream)).readUTF()).equals(""))
                    lastEntry = null;
                byte entryCount = dis.readByte();
                for(byte i = 0; i < entryCount; i++)
                    entryHistory.addElement(dis.readUTF());
                dis.close();
                stream.close();
            } catch(Exception ex)
            {
            }
        }
        loadLists();
        // The value -1 marks an unused slot. Because of this, containsShortEntry(-1) returns true
        // while any slot is still free.
        for(int i = 0; i < blockedIds.length; i++)
            blockedIds[i] = -1;
        for(int i = 0; i < blockedIds2.length; i++)
            blockedIds2[i] = -1;
        for(int i = 0; i < bucketKeys.length; i++)
        {
            bucketKeys[i] = new SyncVector();
            AutoBot.bucketValues[i] = new SyncVector();
        }
        if(RMS.readString(keyRefreshInterval) != null)
        {
            try
            {
                // If the stored text does not parse, the 1500 ms default stays in place.
                refreshIntervalMs = Long.parseLong(RMS.readString(keyRefreshInterval));
            } catch(Exception ex)
            {
            }
        }
        // older stored intervals are reset to the current default
        if(refreshIntervalMs == 3000L || refreshIntervalMs == 2000L || refreshIntervalMs == 200L)
        {
            refreshIntervalMs = 1500L;
            RMS.writeString(keyRefreshInterval, defaultRefreshIntervalText);
        }
        if(RMS.readString(keyFrameDelay) != null)
        {
            try
            {
                frameDelay = Integer.parseInt(RMS.readString(keyFrameDelay));
            } catch(Exception ex)
            {
            }
        }
        // A stored 45 or 40 is replaced with 35 and written back, so the reset happens only once.
        if(frameDelay == 45 || frameDelay == 40)
        {
            frameDelay = 35;
            RMS.writeString(keyFrameDelay, "35");
        }
        if(RMS.readString(keyProfileIndex) != null)
        {
            try
            {
                profileIndex = Integer.parseInt(RMS.readString(keyProfileIndex));
            } catch(Exception ex)
            {
            }
        }
        if(RMS.readString(keyBaseDelay) != null)
        {
            try
            {
                baseDelayMs = Long.parseLong(RMS.readString(keyBaseDelay));
            } catch(Exception ex)
            {
            }
        }
        if(RMS.readString(keyAckTimeout) != null)
        {
            try
            {
                ackTimeoutMs = Long.parseLong(RMS.readString(keyAckTimeout));
            } catch(Exception ex)
            {
            }
        }
        if(RMS.readString(keyAttackDelay) != null)
        {
            try
            {
                attackDelayMs = Long.parseLong(RMS.readString(keyAttackDelay));
            } catch(Exception ex)
            {
            }
        }
        if(RMS.readString(keyLootFilter) != null)
        {
            try
            {
                lootFilterLevel = Integer.parseInt(RMS.readString(keyLootFilter));
            } catch(Exception ex)
            {
            }
        }
        int storedMode;
        // Only modes 0 to 3 are valid. A missing or out-of-range value is reset to 0 and the 0 is
        // persisted.
        if((storedMode = RMS.readInt(keyAutoMode)) >= 0 && storedMode <= 3)
        {
            autoMode = storedMode;
        }
        else
        {
            autoMode = 0;
            RMS.writeInt(keyAutoMode, 0);
        }
        if(RMS.readString(keyLayout) != null)
        {
            String[] ss = split(RMS.readString(keyLayout), ";");
            try
            {
                // The current layout needs 12 fields: the tag, six ints, then five flags. A flag
                // is true only when its field equals flagOnText. A record with a different tag or
                // fewer fields is ignored.
                if(ss.length >= 12 && ss[0].equals(layoutTag))
                {
                    Overlay.configure(Integer.parseInt(ss[1]), Integer.parseInt(ss[2]), Integer.parseInt(ss[3]),
                            Integer.parseInt(ss[4]), Integer.parseInt(ss[5]), Integer.parseInt(ss[6]),
                            ss[7].equals(flagOnText), ss[8].equals(flagOnText), ss[9].equals(flagOnText),
                            ss[10].equals(flagOnText), ss[11].equals(flagOnText));
                }
            } catch(Exception ex)
            {
            }
        }
        else if(RMS.readString(keyLegacyLayout) != null)
        {
            // The legacy layout has no tag. Its first four ints set the bounds directly, even when
            // the record is too short to call configure. If parsing fails partway, any bounds
            // already assigned are kept.
            String[] ss = split(RMS.readString(keyLegacyLayout), ";");
            try
            {
                Overlay.left = Integer.parseInt(ss[0]);
                Overlay.top = Integer.parseInt(ss[1]);
                Overlay.right = Integer.parseInt(ss[2]);
                Overlay.bottom = Integer.parseInt(ss[3]);
                if(ss.length >= 11)
                {
                    Overlay.configure(Integer.parseInt(ss[0]), Integer.parseInt(ss[1]), Integer.parseInt(ss[2]),
                            Integer.parseInt(ss[3]), Integer.parseInt(ss[4]), Integer.parseInt(ss[5]),
                            ss[6].equals(flagOnText), ss[7].equals(flagOnText), ss[8].equals(flagOnText),
                            ss[9].equals(flagOnText), ss[10].equals(flagOnText));
                }
            } catch(Exception ex)
            {
            }
        }
        else
        {
            // This default size is used only when no layout of either kind is stored.
            Overlay.width = 72;
            Overlay.height = 22;
        }
        loadPanelState();
        HotkeyConfig.load();
        PickupConfig.load();
        SkillConfig.load();
        PotionConfig.load();
        MapConfig.load();
        ChatConfig.load();
        if(RMS.readString(keySlots) != null)
        {
            try
            {
                String[] ss;
                // The format is "enabled;id;id;...", where only "1" turns slots on. At most five
                // ids are read. Extra ids are ignored, and missing ones leave the slot at -1.
                slotsEnabled = (ss = split(RMS.readString(keySlots), ";"))[0].equals("1");
                for(int i = 0; i < slotIds.length && i + 1 < ss.length; i++)
                    slotIds[i] = Integer.parseInt(ss[i + 1]);
            } catch(Exception ex)
            {
            }
        }
        autoRepair = RMS.readInt(keyAutoRepair) == 1;
        AlertConfig.load();
        loadSettings();
        stopTask = new StopTask();
        questTask = new QuestTask();
        gatherTask = new GatherTask();
        try
        {
            String value;
            if((value = RMS.readString(keySchedule)) != null && value.length() > 0)
            {
                String[] ss = split(value, ";");
                // Loading never turns the schedule on. Field 0 is not read. A bad number stops
                // parsing, but fields parsed before it are kept.
                scheduleEnabled = false;
                if(ss.length > 1)
                    scheduleStartHour = Integer.parseInt(ss[1]);
                if(ss.length > 2)
                    scheduleStartMinute = Integer.parseInt(ss[2]);
                if(ss.length > 3)
                    scheduleEndHour = Integer.parseInt(ss[3]);
                if(ss.length > 4)
                    scheduleRepeat = Integer.parseInt(ss[4]);
                if(ss.length > 5)
                    scheduleDays = Integer.parseInt(ss[5]);
            }
        } catch(Exception ex)
        {
        }
        try
        {
            String value;
            if((value = RMS.readString(keyDaily)) != null && value.length() > 0)
            {
                String[] ss;
                // The daily record is "target;done;day". Fields that are missing keep their
                // defaults of 0.
                if((ss = split(value, ";")).length > 0)
                    dailyTarget = Integer.parseInt(ss[0]);
                if(ss.length > 1)
                    dailyDone = Integer.parseInt(ss[1]);
                if(ss.length > 2)
                    dailyDay = Integer.parseInt(ss[2]);
            }
        } catch(Exception ex)
        {
        }
        try
        {
            String value;
            // The event record is "id;count;day;progress". As with the other records, a parse
            // failure keeps whatever fields came before it.
            if((value = RMS.readString(keyEvent)) != null && value.length() > 0)
            {
                String[] ss;
                if((ss = split(value, ";")).length > 0)
                    eventId = Integer.parseInt(ss[0]);
                if(ss.length > 1)
                    eventCount = Integer.parseInt(ss[1]);
                if(ss.length > 2)
                    eventDay = Integer.parseInt(ss[2]);
                if(ss.length > 3)
                    eventProgress = Integer.parseInt(ss[3]);
            }
        } catch(Exception ex)
        {
        }
    }

    /**
     * This is a linear scan over all 120 entries, unused -1 slots included.
     */
    public static boolean containsShortEntry(short value)
    {
        for(int i = 0; i < blockedIds2.length; i++)
        {
            if(blockedIds2[i] == value)
                return true;
        }
        return false;
    }

    /**
     * The record holds a boolean, an int and an int, read in that order. If reading fails, the
     * record is deleted so the next start uses defaults. Fields read before the failure keep their
     * values.
     */
    public static void loadSettings()
    {
        try
        {
            byte[] bs;
            if((bs = RMS.loadRMS(keySettings)) == null)
                return;

            DataInputStream dis;
            autoActionEnabled = (dis = new DataInputStream(new ByteArrayInputStream(bs))).readBoolean();
            fontSize = dis.readInt();
            actionArg = dis.readInt();

            // Font sizes outside 4 to 16 fall back to 7.
            if(fontSize < 4 || fontSize > 16)
                fontSize = 7;

            // Only 5 and 6 are accepted. Any other value becomes 5.
            if(actionArg != 5 && actionArg != 6)
                actionArg = 5;
            return;
        } catch(Exception ex)
        {
            RMS.deleteRMS(keySettings);
            return;
        }
    }

    /**
     * Only the first non-null target and the head of the local player's skill queue are used. If
     * the queue is empty, the method returns before either timer is touched.
     */
    private static void updateSkillQueue()
    {
        long now = System.currentTimeMillis();
        Target target = null;
        if(TargetList.targets != null)
        {
            for(int i = 0; i < TargetList.targets.size(); i++)
            {
                Target candidate;
                if((candidate = (Target) TargetList.targets.elementAt(i)) != null)
                {
                    target = candidate;
                    break;
                }
            }
        }
        if(target != null)
        {
            QueuedSkill queued = null;
            if(Player.getLocal().skillQueue != null && Player.getLocal().skillQueue.size() > 0)
                queued = (QueuedSkill) Player.getLocal().skillQueue.elementAt(0);

            if(queued == null)
                return;

            // A skill request goes out at most once every 60 seconds.
            if(now - lastRequestTime >= 60000L)
            {
                lastRequestTime = now;
                Network.getInstance().requestSkill(queued.skill.id);
                new StringBuilder(logRequestPrefix).append(queued.skill.id).append(logRequestSeparator).append(queued.skill.name);
            }
            // The send interval is the skill's own delay plus 3 seconds. For example, a delayMs of
            // 500 gives a send at most every 3500 ms.
            long interval = queued.delayMs + 3000L;
            if(now - lastSendTime >= interval)
            {
                lastSendTime = now;
                SyncVector targets;
                (targets = new SyncVector()).addElement(target);
                // Exactly one target is sent, with an empty second list.
                Network.getInstance().sendTargets(targets, new SyncVector(), 1);
                new StringBuilder(logSendPrefix).append(target.id).append(logSendDelayLabel).append(queued.delayMs).append(logSendIntervalLabel).append(interval)
                        .append("ms");
            }
        }
    }

    /**
     * Modes 0 and 1 never auto-start. A blocked state or a StopTask clears the active flag and the
     * timing baseline.
     */
    private static void checkAutoStart(boolean forced)
    {
        if(autoMode < 2)
        {
            autoActive = false;
            autoCheckStartTime = 0L;
            return;
        }
        if(isAutoBlocked())
        {
            autoActive = false;
            autoCheckStartTime = 0L;
            return;
        }
        if(currentTask instanceof StopTask)
        {
            autoActive = false;
            autoCheckStartTime = 0L;
            return;
        }
        // Mode 3 acts only while MainTask is current. Otherwise it returns without clearing
        // autoActive.
        if(autoMode == 3 && !(currentTask instanceof MainTask))
            return;

        // When the local player is missing or has hp 0, nothing is changed.
        if(Player.getLocal() != null && Player.getLocal().hp > 0)
        {
            // While any of the three flags is set, this method can only cancel the active state,
            // never start it.
            if(Settings2.hasFlagA(Settings2.state) || Settings2.hasFlagB(Settings2.state) || Settings2.hasFlagC(Settings2.state))
            {
                if(!canAutoStart())
                {
                    autoActive = false;
                    autoCheckStartTime = 0L;
                }
                return;
            }
            long now;
            // start at most once every 20 seconds while supplies are low
            if(!autoActive && getSupplyCount() <= 5 && canAutoStart() && (now = System.currentTimeMillis()) - lastAutoStartTime >= 20000L)
            {
                autoActive = true;
                lastAutoStartTime = now;
                BotTask.onAutoStart();
            }
            return;
        }
    }

    private static void saveBuckets()
    {
        String data = "";
        for(int i = 0; i < bucketKeys.length; i++)
        {
            if(bucketKeys[i].size() > 0)
            {
                String entries = "";
                for(int j = 0; j < bucketKeys[i].size(); j++)
                {
                    String entry = entries + bucketKeys[i].elementAt(j) + ".";
                    entries = entry + bucketValues[i].elementAt(j) + "@";
                }
                data = data + i + "," + entries + "_";
            }
        }
        RMS.writeString(keyBuckets, data);
    }

    /**
     * Returns whether the auto state should stay on. A blocked state, a StopTask, a mode below 2,
     * or a failed canAutoStart each switch it off and clear the baseline.
     */
    private static boolean checkAutoActive()
    {
        if(!autoActive)
            return false;

        if(isAutoBlocked())
        {
            autoActive = false;
            autoCheckStartTime = 0L;
            return false;
        }
        if(currentTask instanceof StopTask)
        {
            autoActive = false;
            autoCheckStartTime = 0L;
            return false;
        }
        if(autoMode < 2)
        {
            autoActive = false;
            autoCheckStartTime = 0L;
            return false;
        }
        // Only flags A and B keep this check going. Unlike checkAutoStart, flag C does not count.
        // When neither flag is set, false is returned without clearing autoActive.
        if(!Settings2.hasFlagA(Settings2.state) && !Settings2.hasFlagB(Settings2.state))
            return false;

        if(canAutoStart())
        {
            long now = System.currentTimeMillis();
            // The first check records the current supply count as the baseline for the 30-second
            // window.
            if(autoCheckStartTime == 0L)
            {
                autoCheckStartTime = now;
                autoStartCount = getSupplyCount();
            }
            // stop when supplies have not grown within 30 seconds
            else if(now - autoCheckStartTime > 30000L && getSupplyCount() <= autoStartCount)
            {
                autoActive = false;
                autoCheckStartTime = 0L;
                return false;
            }
            return true;
        }
        autoActive = false;
        autoCheckStartTime = 0L;
        return false;
    }

    /**
     * Counts inventory slots, not stack sizes, whose template has type 18 and a matching id.
     * Player.getLocal() must not be null here.
     */
    private static int countItemsById(int id)
    {
        int count = 0;
        Player player = Player.getLocal();
        for(int i = 0; i < player.items.length; i++)
        {
            Item item;
            if((item = player.items[i]) != null && item.template.type == 18 && item.template.id == id)
                count++;
        }
        return count;
    }
}
