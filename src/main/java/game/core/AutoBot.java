package game.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;
import javax.microedition.lcdui.Display;

/**
 * All of this class's state is static except startTime and lastRunTime. Every AutoBot instance
 * therefore reads and writes the same fields, and the public ones can be changed from any class
 * without locking.
 */
public
class AutoBot implements Runnable {
    private static long lastTickTime;
    private static String encryptedText001;
    public static int spawnRate;
    /**
     * This flag is volatile, so a write on one thread is visible to later reads on other threads.
     * A read followed by a write is still not atomic, so two threads can each see false and both
     * act.
     */
    public static volatile boolean tradeSelected;
    private static String encryptedText002;
    private static int sessionBaseLevel;
    private static String encryptedText003;
    private static String encryptedText004;
    private static int retryCount;
    private static String encryptedText005;
    private static Fighter dialogHandler;
    private static String encryptedText006;
    /**
     * Entries are shorts, so each stored id must lie between -32768 and 32767. A larger int id
     * would wrap when cast to short.
     */
    public static short[] blockedIds;
    private static String encryptedText007;
    private static int stepIndex;
    private static String encryptedText008;
    public static int maxPollLimit;
    private static ScriptTask mainScreen;
    private static String encryptedText009;
    public static int critChance;
    private static String encryptedText010;
    private static String encryptedText011;
    private static String encryptedText012;
    private static String encryptedText013;
    private static String encryptedText014;
    public static RetryStateMachine networkHandler;
    private static int pendingStep;
    public static int maxItems;
    private static String encryptedText015;
    public static int levelCount;
    private static String encryptedText016;
    private static String encryptedText017;
    public static QuestStepWait battleController;
    private static String encryptedText018;
    private static String encryptedText019;
    private static String encryptedText020;
    private static String encryptedText021;
    private static String encryptedText022;
    private static boolean waitingForReply;
    private static String encryptedText023;
    private static String encryptedText024;
    private static String encryptedText025;
    private static String encryptedText026;
    private static String encryptedText027;
    private static String encryptedText028;
    private static String encryptedText029;
    private static String encryptedText030;
    private static String encryptedText031;
    private static String encryptedText032;
    public static int eventCount;
    public static long lastActionTime;
    private static String encryptedText033;
    private static String modeSettingsKey;
    private static String encryptedText035;
    public static int autoMode;
    private static String encryptedText036;
    private static String encryptedText037;
    public static int lastSlot;
    private static String encryptedText038;
    private static String encryptedText039;
    public static boolean autoSortEnabled;
    private static String encryptedText040;
    private static String encryptedText041;
    private static String encryptedText042;
    private static String encryptedText043;
    public static QuestStepRoute pendingItem;
    private static String encryptedText044;
    private static String encryptedText045;
    private static String encryptedText046;
    private static String encryptedText047;
    public static int loopCount;
    public static int gameMode;
    private static String encryptedText048;
    public static boolean autoAttack;
    private static String encryptedText049;
    private static String encryptedText050;
    public static SessionTask navScreen;
    private static String encryptedText051;
    public static boolean autoRefillEnabled;
    private static String encryptedText052;
    public static volatile boolean paused;
    private static String encryptedText053;
    /**
     * Entries are plain ints. Being a public static array, its elements can be changed in place by
     * any class without replacing the reference.
     */
    public static int[] itemIdList;

    public static boolean enabled;
    private static String encryptedText054;
	public static boolean logEnabled;
    private static String encryptedText055;
    private static String encryptedText056;
    public static boolean sendEnabled;
    private static String encryptedText057;
    private static String encryptedText058;
    public static int cursorIndex;
    /**
     * Being package-private, this field can be read and written by any class in game.core, not
     * only by AutoBot.
     */
    static long cycleStartTime;
    private static String encryptedText059;
    private static String encryptedText060;
    private static String encryptedText061;
    private static String encryptedText062;
    private static String encryptedText063;
    private static String encryptedText064;
    /**
     * Because this long is volatile, its reads and writes are atomic. A plain long may be read
     * half-updated on some JVMs, which the other long timestamps in this class do not guard
     * against.
     */
    private static volatile long lastHeartbeatTime;
    private static String encryptedText065;
    public static RouteScheduler routeScheduler;
    static long lastChangeTime;
    private static String encryptedText066;
    private static String encryptedText067;
    private static String encryptedText068;
    public static boolean chatEnabled;
    public static boolean active;
    private static String encryptedText069;
    public static int mapIndex;
    public static int lastSelected;
    private static String encryptedText070;
    /**
     * This holds the thread reference for this class. Since it is static, starting a second worker
     * would overwrite the reference to the first.
     */
    private static Thread worker;
    private static String encryptedText071;
    private static String encryptedText072;
    private static String encryptedText073;
    public static int fontSize;
    private static String encryptedText074;
    public static boolean autoSaveEnabled;
    private static String encryptedText075;
    private static String encryptedText076;
    public static int depthLimit;
    /**
     * This flag is volatile so that another thread can set it and have the worker loop see it.
     * Code that clears it after handling must tolerate the flag being set again between the read
     * and the clear.
     */
    public static volatile boolean backoffRequested;
    private static String encryptedText077;
    private static String encryptedText078;
    private static String encryptedText079;
    private static String encryptedText080;
    private static String encryptedText081;
    private static String encryptedText082;
    private static String encryptedText083;
    private static String encryptedText084;
    private static String encryptedText085;
    private static String encryptedText086;
    private static String encryptedText087;
    private static String encryptedText088;
    private static String encryptedText089;
    private static String encryptedText090;
    private static String encryptedText091;
    private static String stoppedAtHomeMessage;
    private static String encryptedText093;
    private static String encryptedText094;
    private static ChatManager chatManager;
    /**
     * This is a long, so timeouts can exceed the int range in milliseconds. It is not volatile, so
     * a change made on another thread may not be seen by a reader right away.
     */
    public static long ackTimeoutMs;
    private static String encryptedText095;
    private static String encryptedText096;
    private static String encryptedText097;
    private static String encryptedText098;
    private static String encryptedText099;
    private static String encryptedText100;
    private static String encryptedText101;
    private static String encryptedText102;
    static long lastStatusLogTime;
    private static String encryptedText103;
    private static String encryptedText104;
    public static int fieldWidth;
    private static String encryptedText105;
    private static String encryptedText106;
    public static BattleState currentBattle;

    public static boolean autoEatEnabled;
    private static String encryptedText107;
    private static String encryptedText108;
    private static String encryptedText109;
    private static String encryptedText110;
    private static String encryptedText111;
    private static String encryptedText112;
    public static boolean debugMode;
    private static String encryptedText113;
    private static String encryptedText114;
    /**
     * This start time is per instance, unlike the shared static timestamps. Each AutoBot keeps its
     * own value even though all other state is shared.
     */
    private long startTime;
    private static String encryptedText115;
    public static HuntTask huntTask;
    private static String encryptedText116;
    private static String encryptedText117;
    private static int statusRefreshCount;
    private static String encryptedText118;
    private static String encryptedText119;

    public static int listCursor;
    private static String encryptedText120;
    private static PatrolTask patrolTask;
    private static String encryptedText121;
    private static String encryptedText122;
    private static String encryptedText123;
    /**
     * Because this flag is volatile, a stop signalled from another thread is seen by a loop that
     * polls it. stopRequested, by contrast, is not volatile.
     */
    private static volatile boolean running;
    private static String encryptedText124;
    public static int focusIndex;
    public static int itemSlot;
    private static String encryptedText125;
    /**
     * This is a millisecond long like ackTimeoutMs, public and non-volatile, with the same
     * cross-thread visibility caveat.
     */
    public static long baseDelayMs;
    private static String encryptedText126;
    private static String encryptedText127;
    public static int minX;
    private static String encryptedText128;
    private static String encryptedText129;
    private static long lastAutoAttackTime;
    private static String encryptedText130;
    private static String encryptedText131;
    private static String encryptedText132;
    private static String encryptedText133;
    public static int waitCounter;
    private static String encryptedText134;
    private static AttackTask dispatcher;
    private static long autoAttackStartTime;
    private static String encryptedText135;
    public static int eventIndex;
    private static String encryptedText136;
    private static String encryptedText137;
    private static boolean bestFlag;
    private static String encryptedText138;
    private static int healThreshold;

    public static int listStart;

    public static int listEnd;
    private static String encryptedText139;
    private static String encryptedText140;

    public static AutoPlayer currentScreen;
    private static String encryptedText141;
    private static String encryptedText142;
    private static String encryptedText143;
    private static String encryptedText144;
    public static int actionEnd;
    private static String encryptedText145;
    private static String encryptedText146;
    private static String encryptedText147;
    private static String encryptedText148;
    private static String encryptedText149;
    private static String encryptedText150;
    private static String encryptedText151;
    private static String encryptedText152;
    private static String encryptedText153;
    public static int arrival;
    public static boolean autoPickup;
    public static int arrivalHold;
    private static String encryptedText154;
    private static String encryptedText155;
    private static String encryptedText156;
    private static String encryptedText157;
    public static int routeQueue;
    private static String encryptedText158;
    private static String encryptedText159;
    private static long lastDrawTime;
    public static boolean autoRecover;
    private static String encryptedText160;
    private static String encryptedText161;
    private static String encryptedText162;
    private static String encryptedText163;
    private static String encryptedText164;
    private static String encryptedText165;
    private static String encryptedText166;
    private static String encryptedText167;

    public static int actionLimit;
    private static String encryptedText168;
    public static int pendingCount;
    private static String encryptedText169;
    private static String encryptedText170;
    /**
     * This request flag is volatile like tradeSelected and backoffRequested. Setting it only asks
     * for the action; nothing here consumes or resets it.
     */
    public static volatile boolean sellRequested;
    static long lastAlertTime;
    /**
     * Any class can replace this public static reference at any time. Code that reads it twice may
     * see two different objects.
     */
    public static AutoBot instance;
    private static String encryptedText171;
    private static String encryptedText172;

    public static SyncVector items;
    private static String encryptedText173;
    private static String encryptedText174;
    public static boolean ejectOnPause;
   public static volatile boolean autoSellPending;
    private static String encryptedText175;
    private static String encryptedText176;
    private static String encryptedText177;
    private static String encryptedText178;
    private static String encryptedText179;
    private static String encryptedText180;
    public static boolean pauseOnItemGain;
    private static String encryptedText181;
    private static GatherTask activeView;
   public static long lastRunTime;
    private static String encryptedText182;
    private static String encryptedText183;
    private static String encryptedText184;
    public static int pendingIndex;
    private static String encryptedText185;
    public static boolean pauseOnLevelUp;
    private static String encryptedText186;
    private static String encryptedText187;
    private static String encryptedText188;

    public static int actionArg;
    private static String encryptedText189;
    private static String encryptedText190;
    private static String encryptedText191;
    /**
     * Because this String is public and static, any class can replace it. Each assignment swaps in
     * a whole new reference, so a reader sees either the old or the new text, never a mix.
     */
    public static String statusText;
    private static String encryptedText192;
    private static String encryptedText193;
    private static String encryptedText194;
    private static String encryptedText195;
    private static String encryptedText196;
    private static String encryptedText197;
    private static String encryptedText198;
    public static boolean pauseOnLowHp;
    private static String encryptedText199;
    private static String encryptedText200;
    private static String encryptedText201;
    private static String encryptedText202;
    private static String encryptedText203;
    private static String encryptedText204;
    public static int hoverIndex;
    /**
     * This is a public, non-volatile millisecond long. Other threads may not see updates to it
     * without synchronisation.
     */
    public static long refreshIntervalMs;
    public static boolean pauseOnOutOfSupplies;
    public static boolean pauseOnCacheReceived;
    private static String encryptedText205;
    public static MoveTask bandScreen;
    private static long lastLogRefreshTime;
    private static SyncVector pendingQueue;
    public static boolean useHighFps;
    private static String encryptedText206;

    private static SyncVector pendingIds;
    private static String encryptedText207;
    private static int routeIndex;
    public static int spareCount;
    private static String encryptedText208;
    public static long nextEventTime;
    private static String encryptedText209;
    public static boolean busy;
    private static RoundRunner resourceLoader;
    private static String encryptedText210;
    private static AutoPlayScene screenLayout;
    private static String encryptedText211;
    public static int timedEventDay;
    private static String encryptedText212;
    private static String encryptedText213;
    public static int pendingEntries;
    private static String encryptedText214;
    private static String encryptedText215;
    private static String encryptedText216;
    private static long lastPromptTime;
    private static String encryptedText217;
    private static String encryptedText218;
    /**
     * Elements of this public static array can be changed in place by any class. Readers on other
     * threads get no visibility guarantee for such element writes.
     */
    public static int[] pendingCounts;
    private static String encryptedText219;
    private static String encryptedText220;
    private static String encryptedText221;
    private static String encryptedText222;
    private static String encryptedText223;
    public static BattleController controller;
    private static String encryptedText224;
    private static String encryptedText225;
    /**
     * Each element is a separate ObjectList. The array and its slots start out null until
     * something assigns them.
     */
    public static SyncVector[] bufferQueues;
    private static String encryptedText226;
    private static String encryptedText227;
    private static String encryptedText228;
    private static String encryptedText229;
    private static String encryptedText230;
    public static int secondaryArg;
    private static String encryptedText231;
    public static int extraSlot;
    private static String encryptedText232;
    private static String encryptedText233;
    private static String encryptedText234;
    private static String encryptedText235;
    private static String encryptedText236;
    private static String encryptedText237;
    private static String encryptedText238;
    private static String encryptedText239;
    static long lastRetryTime;
    private static String encryptedText240;
    public static boolean autoActionEnabled;
    private static String encryptedText241;
    private static long lastBattleTime;
    private static String encryptedText242;
    private static String encryptedText243;
    private static String encryptedText244;
    private static String encryptedText245;
    private static String encryptedText246;
    private static String encryptedText247;
    public static boolean confirmPending;
    private static String encryptedText248;
    private static String encryptedText249;
    private static String encryptedText250;
    private static SyncVector activeQueue;
    private static String encryptedText251;
    private static String encryptedText252;
    private static String encryptedText253;
    private static String encryptedText254;
    private static String encryptedText255;
    private static String encryptedText256;
    /**
     * This flag is package-private and not volatile. It carries no cross-thread visibility
     * guarantee, so a loop on another thread that polls it is not guaranteed to see a change.
     */
    static boolean stopRequested;
    private static String encryptedText257;
    private static String encryptedText258;
    private static String encryptedText259;
    private static String encryptedText260;
    private static String encryptedText261;
    private static String encryptedText262;
    private static String encryptedText263;
    private static String encryptedText264;
    public static int retryLimit;
    /**
     * Like blockedIds, each entry is limited to the short range of -32768 to 32767.
     */
    public static short[] reservedIds;
    private static String encryptedText265;
    private static String encryptedText266;
    private static String encryptedText267;
    private static String encryptedText268;
    private static String encryptedText269;
    private static long lastLevelCheckTime;
    private static String encryptedText270;
    private static String encryptedText271;
    public static boolean notifyEnabled;
    private static String encryptedText272;
    private static String encryptedText273;
    private static String encryptedText274;
    private static String encryptedText275;
    private static String encryptedText276;
    private static int regenThreshold;
    private static long lastSaveTime;
    /**
     * This is a plain int with no range check here. A zero or negative value is stored as given.
     */
    public static int targetFps;
    private static String encryptedText277;
    public static long lastUpdateTime;
    public static int currentCell;
    private static String encryptedText278;
    private static String encryptedText279;
    private static String encryptedText280;
    private static String encryptedText281;
    public static int extraIndex;
    private static String encryptedText282;
    public static boolean autoResume;
    private static String encryptedText283;
    private static String encryptedText284;
    private static String encryptedText285;
    private static String encryptedText286;
    private static String encryptedText287;
    private static String encryptedText288;
    private static String encryptedText289;
    private static String encryptedText290;
    private static String encryptedText291;
    private static String encryptedText292;
    private static String encryptedText293;
    private static String encryptedText294;
    private static String encryptedText295;
    /**
     * This flag is not volatile. If one thread sets it and another reads it, the reader is not
     * guaranteed to see the update.
     */
    private static boolean initialized;
    private static String encryptedText296;
    public static boolean dirty;
    public static int lastRoomResId;
    private static String encryptedText297;
    private static String encryptedText298;
    private static DebugConsoleController consoleController;
    private static String encryptedText299;
    private static String encryptedText300;
    private static CommandHandler commandHandler;
    private static String encryptedText301;
    private static String encryptedText302;
    private static String encryptedText303;
    private static String encryptedText304;
    private static String encryptedText305;
    /**
     * Like bufferQueues, both the array and each ObjectList slot start out null until assigned.
     */
    public static SyncVector[] bufferLists;
    private static String encryptedText306;
    private static String encryptedText307;
    private static String encryptedText308;
    private static String encryptedText309;
    private static String encryptedText310;
    private static String encryptedText311;
    public static int speedPercent;
    private static int autoStartCount;
    private static StopTask stopTask;

    public static short[] blockedIds2;
    public static int frameDelay;
    private static TradeTask tradeTask;
    public static int stage;
    public static int deathCount;
    public static int targetId;
    private static String keyRefreshInterval;
    public static ScriptTask mainTask;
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
    private static String logRequestSeparator;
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
    public static int currentIndex;
    public static boolean allowMove;
    public static int page;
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
    public static int turnCount;
    public static int scheduleStartMinute;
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
    private static String keyLayout;
    public static int scheduleStartHour;
    public static int historyIndex;
    public static volatile boolean soundEnabled;
    static long lastCheckTime;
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
    public static boolean firstRun;
    public static boolean locked;
    public static CraftTask craftTask;
    private static long lastAutoStartTime;
    public static boolean autoReconnect;
    private static SyncVector receiveQueue;
    private static int profileIndex;
    public static int dailyDay;
    public static long pollDelayMs;
    public static boolean slotsEnabled;
    private static ReturnTask returnTask;
    private static String keyShowLog;
    private static RepairTask repairTask;
    private static String keyAutoAccept;
    public static int bucketCount;
	static long lastMoveTime;
    public static int[] activeIds;
    private static String keyAutoPickup;
    public static QuestTask questTask;
    public static SyncVector[] bucketKeys;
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
   private static String refillStatusSuffix;
   private static AutoPlayer task;
   private static String statusPrefix;
   public static int activeLevel;
   private static String startPrefix;
   private static String travelPrefix;
   public static boolean autoStop;
   private long lastChatTime;
    public static int comboCount;
    private static long lastAutoTime;
   private static String recordKey;
   private static String saveKey;
   public static boolean upgradeStarted;
   private static String logPrefix;
   private static long lastNotifyTime;

    public static boolean autoGather;
   private static boolean idle;
    public static SyncVector[] bufferSizes;

    private static AutoPlayer2 activeScreen;
    private static int autoModeCounter;
    private static String addEntryLogMiddle;
    private static String openMessage;
    private static String closeMessage;
    private static String addEntryMessage;
    private static String cmdSetX;
    private static String cmdSetY;
    public static long lastCheckTime3;
    private static String cmdSkipTrue;
    private static String cmdSetRoom;
    private static String cmdMove;
    private static String clearMessage;
    private static String namePrefix;
    private static String modeNameOne;
    private static String cmdClearEntries;
    public static boolean combineStarted;

    private static long lastRefreshTime;
    public static boolean optionEnabled;
    private static String modeNameDefault;
    private static String messageSuffix;
    private static String setOkMessage;
    private static String cmdAddEntry;
    private static String travelErrorPrefix;
    public static QuestStepItem listController;

    private static long autoAttackTimer;
    private static long lastAutoRunTime;
    private static String modeNameTwo;
    static boolean autoRunActive;
    private static String modeNameThree;
    private static long lastCheckTime2;
    private static String cmdToggleFlag;
    private static String trueToken;
    private static String cmdResize;
    private static int savedX;
    private static String relocateElapsedLabel;
    private static String arrivedLevelLabel;
    private static AutoPlayer2 autoPlayer4Screen;

    private static String timeZoneId;
    public static BattleState missionScene;

   public static boolean autoBattle;
    private static String nodeRetryLabel;
    private static String tollFailedLabel;
    private static int savedMap;
    private static String returnFailedLabel;
    private static String pickupLabel;
    private static Thread workerThread;
    private static String restorePositionLabel;
    private static String pickupPositionLabel;
    private static String relocateStartLabel;
    private static int savedZone;
    private static String nodeMismatchLabel;
    private static String travelElapsedLabel;
    private static String tollLevelLabel;
    private static String noMapItemLabel;
    private static String pickupDoneLabel;

    public static boolean enabled2;
    private static SyncVector watchedIds;
    private static String returnLevelLabel;
    private static String missingUnitSuffix;
    private static String commandErrorSeparator;
    private static String nodeReachedLabel;
    private static String restorePositionSuffix;
    private static String relocateNextLevelLabel;
    private static String relocatePositionLabel;
    private static String coordsCommandPrefix;
    private static String nodeRetryCountLabel;
    private static String nodeExpectedLabel;
    private static String nodeRetrySuffix;
    private static int savedY;
    private static long lastPrompt;
    private static String closeBoxLabel;
    private static String missingUnitLabel;
    private static String commandErrorPrefix;
	private static String msgWaypointsCleared;
	private static String msgTimesSuffix;
	private static AutoPlayer2 autoFightTask;
	private static String msgAutoSellCancelled;
	public static short[] savedIds;
	private static String cmdAlert;
	private static String keyLog;
	private static SideTask sideTask;
	private static String cmdSweepAll;
	private static String msgPrefix;
	private static String cmdLayout;
	private static String msgCustomValue;
	private static String msgPerHour;
	private static String msgSessionStarted;
	private static String cmdExplore;
	private static String msgMoveDown;
	private static String msgMemoryLimit;
	private static String msgSelected;
	private static String msgNotFound;
	private static boolean freezeMobs;
	private static String msgMemoryLimitSuffix;
	private static String msgExpIn;
	private static String cmdMemoryLimit;
	private static String msgRepeatPrefix;
	private static String msgShareOff;
	private static String cmdClearStore;
	private static String cmdQuiet;
	public static int lastY;
	private static String msgRefresh;
	private static String msgRetryStopped;
	private static String msgGatherOn;
	private static String msgUnfreeze;
	private static String cmdTaskLevel;
	private static String cmdRangeSettings;
	public static SessionTask sessionTask;
	private static String cmdFreezeAll;
	private static String msgPercent;
	private static String msgLayoutB1;
	private static String packetClearWaypoints;
	public static boolean itemFilterDisabled;
	private static String msgGcLc;
	public static int[] counters;
	private static String msgWaypointMap;
	private static boolean runFlag;
	private static String msgGained;
	private static String cmdAutoSort;
	private static String keyHealThreshold;
	private static String msgGcEntry;
	private static String cmdTeleportTemplate;
	private static String msgShareOn;
	private static String keyAlert;
	private static String cmdGatherOn;
	private static String cmdUseItem5;
	private static String cmdAddItem;
	private static String cmdGcEntry;
	public static int loopLimit;
	private static String cmdEditor;
	private static String msgNoTarget;
	public static int loopStartY;
	private static String msgAutoFightStopped;
	private static String msgHealThreshold;
	private static String msgWaypointCount;
	private static String cmdFreezeMobs;
	private static String cmdRouteToggle;
	private static String msgLoop;
	private static String titleItemFilter;
	private static String msgGcCk;
	private static String msgGcHr;
	private static String keyAutoEat;
	private static String packetShare;
	private static PatrolTask positionTask;
	private static String cmdUnfreeze;
	private static String msgTeamAdd;
	private static String cmdCustomValue;
	private static String cmdPosition;
	private static String msgTeamNotFound;
	private static String cmdRefresh;
	private static String cmdItemFilter;
	private static String cmdTeamTeleportTemplate;
	private static String cmdInfoForm;
	private static String msgFreezeAll;
	private static String msgTooSoon;
	private static String cmdShowList;
	private static String msgNoSavedTask;
	private static String msgItemAdded;
	private static String cmdRepeat;
	private static String packetAddWaypoint;
	private static String msgNoTaskRunning;
	private static String msgSameZone;
	private static String msgRepeatInfix;
	private static String labelAutoEat;
	private static String msgIn;
	private static String msgSessionStopped;
	private static MoveTask screenLayoutB;
	private static String msgMoveRight;
	private static String cmdLayoutB;
	private static String msgLayoutB2;
	public static long sessionStartTime;
	private static String cmdClose;
	private static String msgTeamFound;
	public static int lastX;
	private static String msgGatherOff;
	private static String msgHealOff;
	private static String msgAutoFightStarted;
	private static String msgWrongMap;
	private static String msgCannotUseHere;
	private static HuntTask mapRenderer;
	private static String msgFound;
	private static String keyAutoSort;
	private static boolean runResumed;
	private static String msgPositionStarted;
	private static String msgFreezeMobs;
	private static String msgStoreCleared;
	private static String cmdClearWaypoints;
	private static String msgNoRouteName;
	private static String cmdUseAll;
	private static String cmdHealThreshold;
	private static String msgRefreshFull;
	private static String cmdOptions;
	private static String msgTemplateSuffix;
	private static String msgRouteOff;
	private static String msgGcOs;
	private static String cmdGuard;
	private static String labelLog;
	private static String msgIdSuffix;
	public static boolean shareEnabled;
	private static String strOff;
	private static String cmdSweepCount;
	// The texts the chat console uses, the record keys of the panel switches, and the state the
	// other classes read.
	private static String cmdAddWaypoint;
	private static String cmdAutoEat;
	private static String cmdAutoFight;
	private static String cmdAutoRefill;
	private static String cmdBotFlag;
	private static String cmdCycleMode;
	private static String cmdDialog;
	private static String cmdEditorAlt;
	private static String cmdEditorAlt2;
	private static String cmdExpRate;
	private static String cmdFreezeSelf;
	private static String cmdGatherOff;
	private static String cmdGoToTarget;
	private static String cmdHint;
	private static String cmdItemTask;
	private static String cmdLayoutAlt;
	private static String cmdLoop;
	private static String cmdMonitor;
	private static String cmdNameList;
	private static String cmdNameListForm;
	private static String cmdPercent;
	private static String cmdQuestStep;
	private static String cmdRebuild;
	private static String cmdRepeatAction;
	private static String cmdRestartRun;
	private static String cmdRoute;
	private static String cmdSelectTaskType;
	private static String cmdShare;
	private static String cmdTargetDialog;
	private static String cmdTargetSettings;
	private static String cmdTeamTeleport;
	private static String cmdToggleMain;
	private static String cmdUseCount;
	private static String keyActionLimit;
	private static String keyBotFlag;
	private static String keyChat;
	private static String keyQuiet;
	private static String keyShare;
	private static String keyWaypointMode;
	private static String keyGraphicsMode;
	private static String keyFieldNumber;
	private static String keyCheckInterval;
	private static String keyEventTime;
	private static String labelAutoSort;
	static String labelChat;
	private static String labelItemFilterOk;
	private static String msgAlertOff;
	private static String msgAlertOn;
	private static String msgAutoRefill;
	private static String msgBadValue;
	private static String msgChatOff;
	private static String msgChatOn;
	private static String msgCritChance;
	private static String msgExpInfix;
	private static String msgFreezeSelf;
	private static String msgGcEg;
	private static String msgGcHs;
	private static String msgGcKj;
	private static String msgGcOz;
	private static String msgGcSz;
	private static String msgGcTn;
	private static String msgInviting;
	private static String msgItemFilterOff;
	private static String msgItemFilterOn;
	private static String msgLayoutB0;
	private static String msgMainStarted;
	private static String msgMainStopped;
	private static String msgMapNumber;
	private static String msgMaxItems;
	private static String msgMemoryLimitSet;
	private static String msgMemoryLimitSetSuffix;
	private static String msgMode;
	private static String msgMoveLeft;
	private static String msgMoveUp;
	private static String msgNoEvents;
	private static String msgNoExpTask;
	private static String msgNoRunPosition;
	private static String msgNoSlot;
	private static String msgNoTaskLevel;
	private static String msgNoTheme;
	private static String msgNotLeader;
	private static String msgNotTeamLeader;
	private static String msgQuietOff;
	private static String msgQuietOn;
	private static String msgRepeatNeedsCount;
	private static String msgRetryStarted;
	private static String msgRouteOn;
	private static String msgRouteStarting;
	private static String msgRunPosition;
	private static String msgSaved;
	private static String msgSelectedTaskType;
	private static String msgSlot;
	private static String msgSpawnRate;
	private static String msgStatusLine;
	private static String msgLowHpAlert;
	private static String msgStored;
	private static String msgStoredSuffix;
	private static String msgStoredWith;
	private static String msgTaskCleared;
	private static String msgTaskRestored;
	private static String msgTeamCleared;
	private static String msgTeamMode;
	private static String msgTeamUsage;
	private static String msgWrongMapPrefix;
	private static String msgWrongMapSuffix;
	private static String msgWrongZone;
	private static String packetTeleport;
	private static String repeatCommand;
	private static String strOn;
	public static boolean alertEnabled;
	public static boolean botFlag;
	private static boolean freezeSelf;
	/** Set from the chat console: Cooldown draws its width as spawnRate while this is on. */
	public static boolean spawnRateActive;
	/** Set from the menu panel (menu 135) and the chat console. */
	public static boolean silentOptionEnabled;
	/** While debugMode is on, the action code index that AutoPlayer uses instead of the skill's. */
	public static int debugLevel;
	/** The pause between the sends of WaveTask, in milliseconds (menu 1575). */
	public static int fieldNumber;
	/** How many sends WaveTask makes (menu 1574). */
	public static int waveTarget;
	/** The spot KeepAliveScreen keeps the player on. */
	public static int spawnX;
	public static int spawnY;
	/** True while NameReporter visits the stored names. */
	public static volatile boolean reporting;
	/** The travel-to-target task menu 1113 prepares and pushes. */
	public static ConnectTask2 queueTask;

    public static Handler handler;

    public static int scheduleMode;

    public static int listCounter;
    public static long nextEventTime2;

    private static String reportCommandText, savedDataStoreName,
                           disconnectReplySuffix, rateReportPrefix, disconnectLogPrefix, enabledText,
                           disconnectReplyPrefix, disconnectLogSuffix;
    private static String disabledText;
    private static String shieldLabelText;
    private static String separatorText;
    private static String ejectText;
    private static String statusPrefixText;
    private static String goldFormatText;
    private static String levelLabelText;
    private static String perHourSuffix;
    private static String busyText;

    public static SyncVector[] events_store;

    public static SyncVector[] events;
   private static PatrolTask inputHandler;
   private static int lastPlayerX;
   private static int lastPlayerY;
   private static long lastPositionChangeTime;
   private static boolean autoAttackActive;
    private static boolean running2;
   private static boolean active2;
   private static volatile long frameCounter;
   private static String bulkActionPrefix;
   private static String routeTaskMessage;
   private static String fullAmountSuffix;
   private static String reportPrefix;
   private static long autoTimer;
   private static String statMessagePrefix;
   private static String messageSeparator;
   private static volatile boolean sleepPaused;
   private static String timedEventMessage;
   private static String moveTargetMessage;
   public static boolean quickItemEnabled;
    
    private static final int RANK_AWAKENED = 5;
    private static final long STAR_DELAY_MS = 5000;
    public static int scheduleEndMinute;
    private static ReturnHomeTask mainMenu;
    public static BattleState battleState;
    private static String gameScreenName;

    static
    {
        // This must run first. The RMS key strings read just below are only assigned inside
        // initStrings().
        initStrings();
        frameDelay = 35;
        instance = new AutoBot();
        started = false;
        mainTask = new ScriptTask();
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
        // -1: no pick-up range and no attack radius (the chat commands turn 0 into -1)
        lastSelected = -1;
        lastSlot = -1;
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
        new SyncVector();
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
            String[] ss = splitString(RMS.readString(keyLayout), ";");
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
            String[] ss = splitString(RMS.readString(keyLegacyLayout), ";");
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
        TargetSettings.load();
        GameController.loadSettings();
        SettingsForm5.loadSettings();
        Constants.loadSettings();
        loadState();
        PersistentFlags.loadFlags();
        if(RMS.readString(keySlots) != null)
        {
            try
            {
                String[] ss;
                // The format is "enabled;id;id;...", where only "1" turns slots on. At most five
                // ids are read. Extra ids are ignored, and missing ones leave the slot at -1.
                slotsEnabled = (ss = splitString(RMS.readString(keySlots), ";"))[0].equals("1");
                for(int i = 0; i < slotIds.length && i + 1 < ss.length; i++)
                    slotIds[i] = Integer.parseInt(ss[i + 1]);
            } catch(Exception ex)
            {
            }
        }
        autoRepair = RMS.readInt(keyAutoRepair) == 1;
        SettingsForm2.loadSettings();
        loadSettings();
        OptionsForm2.load();
        LimitsForm.load();
        SettingsForm.load();
        NumericSettingsForm.load();
        stopTask = new StopTask();
        questTask = new QuestTask();
        gatherTask = new GatherTask();
        // The offline window is the record RangeSettingsForm (menu 1807) saves; loading never
        // turns it on.
        RangeSettingsForm.load();
        try
        {
            String value;
            if((value = RMS.readString(keyDaily)) != null && value.length() > 0)
            {
                String[] ss;
                // The daily record is "target;done;day". Fields that are missing keep their
                // defaults of 0.
                if((ss = splitString(value, ";")).length > 0)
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
                if((ss = splitString(value, ";")).length > 0)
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
            if((bs = RMS.readBytes(keySettings)) == null)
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
        Combatant target = null;
        if(AbilityTable.combatants != null)
        {
            for(int i = 0; i < AbilityTable.combatants.size(); i++)
            {
                Combatant candidate;
                if((candidate = (Combatant) AbilityTable.combatants.elementAt(i)) != null)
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
                ServerPacketSender.getInstance().sendShortE(queued.skill.id);
                new StringBuilder(logRequestPrefix).append(queued.skill.id).append(logRequestSeparator).append(queued.skill.stage.title);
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
                ServerPacketSender.getInstance().sendItemAssignment(targets, new SyncVector(), 1);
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
        if(currentScreen instanceof StopTask)
        {
            autoActive = false;
            autoCheckStartTime = 0L;
            return;
        }
        // Mode 3 acts only while ScriptTask is current. Otherwise it returns without clearing
        // autoActive.
        if(autoMode == 3 && !(currentScreen instanceof ScriptTask))
            return;

        // When the local player is missing or has hp 0, nothing is changed.
        if(Player.getLocal() != null && Player.getLocal().hp > 0)
        {
            // While any of the three flags is set, this method can only cancel the active state,
            // never start it.
            if(Settings2.isTownMap(Settings2.mapId) || Settings2.isSafeMap(Settings2.mapId) || Settings2.isSpecialMap(Settings2.mapId))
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
                AutoPlayer.clearPending();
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
        if(currentScreen instanceof StopTask)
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
        if(!Settings2.isTownMap(Settings2.mapId) && !Settings2.isSafeMap(Settings2.mapId))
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
        for(int i = 0; i < player.inventory.length; i++)
        {
            Unit item;
            if((item = player.inventory[i]) != null && item.type.category == 18 && item.type.typeId == id)
                count++;
        }
        return count;
    }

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
            if (index >= Player.getLocal().equipment.length) {
               found = null;
               break;
            }

            if (Player.getLocal().equipment[index] == null || !isInWindow(Player.getLocal().equipment[index])) {
               ++index;
               continue;
            }

            Unit lowest = Player.getLocal().equipment[index];
            for(int next = index + 1; next < Player.getLocal().equipment.length; ++next) {
               if (Player.getLocal().equipment[next] != null && isInWindow(Player.getLocal().equipment[next]) && Player.getLocal().equipment[next].grade < lowest.grade) {
                  lowest = Player.getLocal().equipment[next];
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
               combineUnits(Player.assembleGrade - 1, true);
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

         for(int i = 0; i < Player.getLocal().inventory.length; ++i) {
            Unit material;
            if ((material = Player.getLocal().inventory[i]) != null && material.type.category == 26 && material.type.typeId >= minType && material.type.typeId <= maxType) {
               points += AbilityTable.itemValues[material.type.typeId];
            }
         }

         // The division is integer before the float cast, e.g. 49 points of 50 gives 98, not 98.0
         // rounded up. requiredPoints <= 0 bails out before dividing. A shortfall triggers
         // assembly of minType only when minType is positive.
         if (requiredPoints <= 0 || !((float)(points * 100 / requiredPoints) >= (float)requiredPercent) || cost > Player.getLocal().gold) {
            if (minType > 0) {
               combineUnits(minType, false);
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
               Unit pending = Player.getLocal().inventory[pendingIndex];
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

         Unit upgradeItem = Player.getLocal().inventory[pendingIndex];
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
            for(slotIndex = 0; slotIndex < Player.getLocal().inventory.length; ++slotIndex) {
               if ((candidate = Player.getLocal().inventory[slotIndex]) != null && candidate.type.typeId == 37) {
                  helper = candidate;
                  break;
               }
            }

            if (helper == null) {
               for(slotIndex = 0; slotIndex < Player.getLocal().inventory.length; ++slotIndex) {
                  if ((candidate = Player.getLocal().inventory[slotIndex]) != null && candidate.type.typeId == 35) {
                     helper = candidate;
                     break;
                  }
               }
            }

            if (helper == null) {
               AbilityTable.setView(4, 0, 0);
               ServerPacketSender.getInstance().sendByteShort(9, 6, 1);
               TimedWaitGate.awaitTwoSecondsFlagged();
               GameController.sleepMillis(100L);

               for(slotIndex = 0; slotIndex < Player.getLocal().inventory.length; ++slotIndex) {
                  if ((candidate = Player.getLocal().inventory[slotIndex]) != null && candidate.type.typeId == 35) {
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

         AbilityTable.setView(6, 0, 0);
         TimedWaitGate.awaitTwoSecondsOrSignal();
         AbilityTable.pendingUnit = upgradeItem;
         // The item is removed from the local inventory so that the read-back below only sees what
         // the server returns to that slot.
         Player.getLocal().inventory[upgradeItem.upgradeLevel] = null;
         // There are 18 material slots. The loop breaks once count reaches 17 after storing, so
         // indices 0 to 17 are the most ever filled.
         AbilityTable.batch = new Unit[18];
         int count = 0;
         int total = 0;
         float percent = 0.0F;

         // Move materials out of the inventory until the required percentage is reached.
         for(int i = 0; i < Player.getLocal().inventory.length; ++i) {
            Unit material;
            if ((material = Player.getLocal().inventory[i]) != null && material.type.category == 26 && material.type.typeId >= minType && material.type.typeId <= maxType) {
               AbilityTable.selectedSlot = material.upgradeLevel;
               AbilityTable.batch[count] = material;
               Player.getLocal().inventory[i] = null;
               // percent is an integer quotient stored as a float, e.g. total 30 of 40 required
               // gives 75. Each consumed material is also cleared from the local inventory.
               if ((percent = (total += AbilityTable.itemValues[material.type.typeId]) * 100 / requiredPoints) >= requiredPercent || count >= 17) {
                  break;
               }

               ++count;
            }
         }

         // Nothing is sent unless at least one material with nonzero points was moved.
         if (percent > 0.0F) {
            GameController.sleepMillis(1000L);
            ServerPacketSender.getInstance().sendUnitGroup(AbilityTable.pendingUnit, AbilityTable.batch, false);
            if (TimedWaitGate.awaitTwoSecondsOrSignal()) {
               GameController.sleepMillis(1000L);
            }
         }

         if (AbilityTable.isOpen()) {
            AbilityTable.getInstance().close();
         }

         Unit upgraded;
         // The upgraded item is expected back at the same index; null ends the run.
         if ((upgraded = Player.getLocal().inventory[upgradeItem.upgradeLevel]) == null) {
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
               if (Player.getLocal().gold >= gold && available.size() >= needed) {
                  Unit[] targets = new Unit[24];

                  for(int j = 0; j < needed; ++j) {
                     // Units are taken from the end of the list. At most 10 are needed, which fits
                     // the 24-entry array.
                     Unit last = (Unit)available.elementAt(available.size() - 1);
                     targets[j] = last;
                     Player.getLocal().inventory[last.upgradeLevel] = null;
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
      if (Player.getLocal() != null) { // offline (e.g. in the offline window) there is no one to show it above
         Tooltip.show(logPrefix + message, 0, Player.getLocal());
      }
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
      if (countEmptyInventorySlots() <= 0) {
         lastNotifyTime = System.currentTimeMillis();
         return;
      }

      // Each request counts toward activeLevel even if the server rejects it, and the loop stops
      // early when no empty slot is left.
      for(; comboCount < activeLevel && countEmptyInventorySlots() > 0; ++comboCount) {
         GameController.sleepMillis(200L);
         if (mapIndex > 0) {
            AbilityTable.setView(mapIndex, 0, 0);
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
      if ((player = Player.getLocal()) == null) {
         return false;
      }

      if (Player.isBusy()) {
         return false;
      }

      if (player.followTarget != null) {
         if (Math.abs(player.followTarget.posX - player.posX) <= 50 && Math.abs(player.followTarget.posY - player.posY) <= 50) {
            return true;
         }

         if (announce) {
            log(travelPrefix + player.followTarget.name);
         }

         Player.moveTo(player.followTarget.posX, player.followTarget.posY);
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

         Player.moveTo(player.targetNpc.posX, player.targetNpc.posY);
         lastMoveTime = System.currentTimeMillis();
         return true;
      }

      if (player.targetDrop != null) {
         if (announce) {
            log(travelPrefix + player.targetDrop.getTemplate().name);
         }

         Player.moveTo(player.targetDrop.pixelX, player.targetDrop.pixelY);
         lastMoveTime = System.currentTimeMillis();
         return true;
      }

      if (player.targetMonster != null) {
         if (announce) {
            log(travelPrefix + player.targetMonster.getTemplate().name);
         }

         Player.moveTo(player.targetMonster.pixelX, player.targetMonster.pixelY);
         lastMoveTime = System.currentTimeMillis();
         return true;
      }

      return false;
   }

   public static boolean isEventActive() {
      if (Settings2.mapId == 157 && (EventState.registered || EventState.joined)) {
         return true;
      }

      return false;
   }

   private static void loadState() {
      String saved;
      if ((saved = RMS.readString(keyBuckets)) != null) {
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
         MessageQueue.enqueue(startPrefix + (String)LoadingScreen.pendingMessages.firstElement(), 80, BitmapFont.fontJ);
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
      if ((player = Player.getLocal()) != null && player.equipment != null && player.inventory != null) {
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

      if (Player.getLocal() != null && Player.getLocal().inventory != null) {
         if (!AbilityTable.isOpen() && !GameScreen.messageBox.visible && GameScreen.overlay == null) {
            Unit[] inventory = Player.getLocal().inventory;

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

               AbilityTable.getInstance().openPanel(46);
               AbilityTable.pendingUnit = target;
               AbilityTable.batch = new Unit[24];
               int used = 0;

               // Up to 24 materials are gathered and removed locally before the move is sent.
               for(int i = 0; i < inventory.length && used < 24; ++i) {
                  Unit buff;
                  if ((buff = inventory[i]) != null && buff != target && buff.grade == 1 && !buff.isNew && (buff.type.typeId == 652 || buff.type.typeId == 653 || buff.type.typeId == 654 || buff.type.typeId == 655)) {
                     AbilityTable.batch[used++] = buff;
                     inventory[buff.upgradeLevel] = null;
                  }
               }

               GameController.sleepMillis(600L);
               ServerPacketSender.getInstance().sendUnitMove((byte)1, null, AbilityTable.pendingUnit, AbilityTable.batch);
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
      for(int i = 0; i < blockedIds2.length; ++i) {
         if (blockedIds2[i] > 0) {
            for(int j = 0; j < i; ++j) {
               if (blockedIds2[j] == -1) {
                  blockedIds2[j] = blockedIds2[i];
                  blockedIds2[i] = -1;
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
         RMS.writeBytes(saveKey, buffer.toByteArray());
      } catch (Exception e) {
      }

   }

   /**
    * Returns the index of the first unit with matching category, typeId and both flags, or -1 if
    * none matches.
    */
   private static int findSlot(int category, short typeId, boolean isNew, boolean isMarked) {
      Unit[] inventory = Player.getLocal().inventory;

      for(int i = 0; i < inventory.length; ++i) {
         Unit unit;
         if ((unit = inventory[i]) != null && unit.type != null && unit.type.category == category && unit.type.typeId == typeId && unit.isNew == isNew && unit.isMarked == isMarked) {
            return unit.upgradeLevel;
         }
      }

      return -1;
   }

    /**
     * Splits the argument text on spaces and runs the first matching sub-command. An empty split
     * does nothing, and nothing at all runs while AutoPlayer.isLeaderActive() is true.
     */
    public static void handleCommand2(String command, String argText) {
        String[] parts;
        if ((parts = splitString(argText, " ")) != null && parts.length != 0 && parts[0].length() > 0) {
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
                        AutoBot.currentScreen.lastType = SettingsForm4.scaleWidth > 0 ? SettingsForm4.scaleWidth : 72;
                        AutoBot.currentScreen.currentSlot = SettingsForm4.scaleHeight > 0 ? SettingsForm4.scaleHeight : 22;
                        AutoPlayer screen = AutoBot.currentScreen;
                        // paused is looked up from lastType, so it has to be refreshed after
                        // lastType is assigned.
                        screen.paused = Settings2.isSpecialMap(screen.lastType);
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
                    int map = GameController.parseIntOrDefault(parts[1]);
                    int zone = GameController.parseIntOrDefault(parts[2]);
                    int level = GameController.parseIntOrDefault(parts[3]);
                    // Because && binds tighter than ||, this reads as "the map is not 157, 158 or
                    // 159, or level is at least 90". Those three maps are refused below level 90.
                    if (map != 157 && map != 158 && map != 159 || Player.getLocal().level >= 90) {
                        // A running attack only takes the new target. Otherwise the battle scene
                        // is primed with level, map and zone, then pushed on top of the current
                        // screen.
                        if (AutoBot.currentScreen instanceof AttackTask) {
                            AutoBot.currentScreen.lastType = map;
                            AutoBot.currentScreen.currentSlot = zone;
                            AutoBot.currentScreen.paused = Settings2.isSpecialMap(map);
                            return;
                        }
                        currentBattle.setTarget(level, map, zone);
                        currentBattle.partyMode = true;
                        pushScreen(currentBattle);
                        return;
                    }
                    return;
                }
                if (parts[0].equals("f")) {
                    // Refreshes the target only when the player's class (jobId) is 6. Otherwise the
                    // command is ignored.
                    if (Player.getLocal().jobInfo.jobId == 6) {
                        refreshTarget(true, true);
                    }
                    return;
                }
                if (parts[0].equals(cmdSkipTrue)) {
                    if (Player.getLocal().jobInfo.jobId == 6) {
                        refreshTarget(true, false);
                    }
                    return;
                }
                if (parts[0].equals("ts")) {
                    if (parts.length < 4) {
                        return;
                    }
                    int map = GameController.parseIntOrDefault(parts[1]);
                    int zone = GameController.parseIntOrDefault(parts[2]);
                    int level = GameController.parseIntOrDefault(parts[3]);
                    // Same level rule and handling as the move command above.
                    if (map != 157 && map != 158 && map != 159 || Player.getLocal().level >= 90) {
                        if (AutoBot.currentScreen instanceof AttackTask) {
                            AutoBot.currentScreen.lastType = map;
                            AutoBot.currentScreen.currentSlot = zone;
                            AutoBot.currentScreen.paused = Settings2.isSpecialMap(map);
                            return;
                        }
                        currentBattle.setTarget(level, map, zone);
                        currentBattle.partyMode = true;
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
                    log(new StringBuilder(addEntryMessage).append(bufferQueues[Settings2.mapId].size()).append(addEntryLogMiddle).append(Settings2.mapId).toString());
                    Integer entryX = Integer.valueOf(parts[1]);
                    Integer entryY = Integer.valueOf(parts[2]);
                    bufferQueues[Settings2.mapId].addElement(entryX);
                    bufferSizes[Settings2.mapId].addElement(entryY);
                    saveBuckets();
                    return;
                }
                if (parts[0].equals(cmdClearEntries)) {
                    log(new StringBuilder(clearMessage).append(String.valueOf(Settings2.mapId)).toString());
                    bufferQueues[Settings2.mapId].removeAllElements();
                    bufferSizes[Settings2.mapId].removeAllElements();
                    saveBuckets();
                    return;
                }
                // Setting X or Y needs an active screen and is skipped when none is set.
                if (AutoBot.currentScreen != null) {
                    if (parts[0].equals(cmdSetY)) {
                        AutoBot.currentScreen.currentSlot = GameController.parseIntOrDefault(parts[1]);
                        return;
                    }
                    if (parts[0].equals(cmdSetX)) {
                        AutoBot.currentScreen.lastType = GameController.parseIntOrDefault(parts[1]);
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
        if ((player = Player.getLocal()) != null && player.hp > 0) {
            if (player.stamina <= 9) {
                return;
            }
            if (!Settings2.isTownMap(Settings2.mapId) && !Settings2.isSafeMap(Settings2.mapId) && !Settings2.isSpecialMap(Settings2.mapId)) {
                // Runs only with at most 3 empty slots, and only outside merge, refine and idle
                // modes.
                if (countEmptyInventorySlots() > 3) {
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
        int emptySlots = countEmptyInventorySlots();
        // One slot is kept free, or two when an automatic action may also need room.
        int reserve = autoActionEnabled && hasMatchingItem() ? 2 : 1;
        if ((Settings2.isTownMap(Settings2.mapId) || Settings2.isSafeMap(Settings2.mapId)) && Player.autoBuy && emptySlots > reserve && player.stamina > 3 && Player.autoBuyItemId <= 50 && countItemsById(Player.autoBuyItemId) == 0) {
            int count = 2;
            for (int i = 0; i < player.effects.size(); i++) {
                // The first effect with sheet value 0 lowers the amount to one. The break keeps a
                // second such effect from lowering it again.
                if (((Effect2) player.effects.elementAt(i)).sheet.count == 0) {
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
            AbilityTable.setView(4, 0, 0);
            GameController.sleepMillis(200L);
            // Id 50 is sent as 7. Any other id is sent as id / 10 in integer division, so 34
            // becomes 3.
            if (Player.autoBuyItemId == 50) {
                ServerPacketSender.getInstance().sendByteShort(9, 7, count);
            } else {
                ServerPacketSender.getInstance().sendByteShort(9, Player.autoBuyItemId / 10, count);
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
                if (itemType == KeySlots.getInstance().slotD - 1) {
                    if (unit.isCategoryOne()) {
                        score++;
                    } else if (unit.isSpecialCategory()) {
                        score += KeySlots.getInstance().slotE;
                    } else if (unit.isEvenCategory()) {
                        score += KeySlots.getInstance().slotC;
                    }
                } else if (itemType == KeySlots.getInstance().slotG + 1) {
                    if (!unit.isCategoryOne() && !unit.isSpecialCategory()) {
                        if (unit.isEvenCategory()) {
                            score += KeySlots.getInstance().slotA - 10;
                        }
                    } else {
                        score += KeySlots.getInstance().slotE - 1;
                    }
                } else if (itemType == KeySlots.getInstance().slotF) {
                    if (itemId == KeySlots.getInstance().slotB) {
                        if (!unit.isCategoryOne() && !unit.isSpecialCategory()) {
                            if (unit.isEvenCategory()) {
                                score += KeySlots.getInstance().slotE;
                            }
                        } else {
                            score++;
                        }
                    } else if (unit.isCategoryOne()) {
                        score += KeySlots.getInstance().slotE;
                    } else if (unit.isSpecialCategory()) {
                        score += KeySlots.getInstance().slotA - 10;
                    } else if (unit.isEvenCategory()) {
                        score += KeySlots.getInstance().slotF;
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
            if (Settings2.isSafeMap(Settings2.mapId)) {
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
                    AbilityTable.setView(4, 0, 0);
                    ServerPacketSender.getInstance().sendByteShort(9, 6, 1);
                    TimedWaitGate.awaitTwoSecondsFlagged();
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
                    ServerPacketSender.getInstance().sendTwoBytesB(found.upgradeLevel, 5);
                    WaitGate.waitMillis(2000L);
                }
            }
            if (Settings2.isTownMap(Settings2.mapId)) {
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
                        ServerPacketSender.getInstance().sendByteD(unit.upgradeLevel);
                        Unit candidate;
                        // Continues only if the selection was answered and the answer set
                        // pendingIndex to a filled slot. pendingIndex is reset so it is used once.
                        if (TimedWaitGate.awaitTwoSecondsOrSignal() && pendingIndex >= 0 && (candidate = Player.getLocal().inventory[pendingIndex]) != null) {
                            pendingIndex = -1;
                            AbilityTable.setView(6, 0, 0);
                            TimedWaitGate.awaitTwoSecondsOrSignal();
                            AbilityTable.pendingUnit = candidate;
                            // The base item and each placed material are removed from the local
                            // inventory, so no slot is offered twice.
                            Player.getLocal().inventory[candidate.upgradeLevel] = null;
                            AbilityTable.batch = new Unit[18];
                            int slotIndex = 0;
                            int runningTotal = 0;
                            float ratio = 0.0F;
                            for (int j = 0; j < Player.getLocal().inventory.length; j++) {
                                Unit inner;
                                if ((inner = Player.getLocal().inventory[j]) != null && inner.type.category == 26 && inner.type.typeId == itemId) {
                                    AbilityTable.selectedSlot = inner.upgradeLevel;
                                    AbilityTable.batch[slotIndex] = inner;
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
                                ServerPacketSender.getInstance().sendUnitGroup(AbilityTable.pendingUnit, AbilityTable.batch, false);
                                if (TimedWaitGate.awaitTwoSecondsOrSignal()) {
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
                                ServerPacketSender.getInstance().sendByteO(moved.upgradeLevel);
                                TimedWaitGate.awaitTwoSecondsOrSignal();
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
                                    ServerPacketSender.getInstance().sendByteO(altSlot);
                                    TimedWaitGate.awaitTwoSecondsOrSignal();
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
                                ServerPacketSender.getInstance().sendByteO(pending.upgradeLevel);
                                TimedWaitGate.awaitTwoSecondsOrSignal();
                            }
                        }
                        return;
                    }
                }
                return;
            }
        } else {
            combineUnits(itemId, false);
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
     * Counts empty entries of the bag, not the inventory that countEmptyInventorySlots counts.
     */
    public static int countEmptyBagSlots() {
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
        if (Math.abs(self.posX - target.posX) > 50 || Math.abs(self.posY - target.posY) > 50) {
            Player.moveTo(target.posX, target.posY);
            GameController.sleepMillis(100L);
        }
        ServerPacketSender.getInstance().sendIntI(target.playerId);
        long startMillis = System.currentTimeMillis();
        // Step one: the visit must be acknowledged within 2 seconds. Only the error is logged, and
        // no cancel is sent.
        while (!AbilityTable.active) {
            if (System.currentTimeMillis() - startMillis >= 2000L) {
                log(new StringBuilder(travelErrorPrefix).append(target.name).append(messageSuffix).toString());
                return;
            }
            GameController.sleepMillis(100L);
        }
        int mapId = StringUtil.makeId(eventCount, eventIndex);
        AbilityTable.getInstance().requestId = mapId;
        AbilityTable.tradeSlots = new Unit[12];
        ServerPacketSender.getInstance().sendIntAndUnits(mapId, AbilityTable.tradeSlots);
        AbilityTable.getInstance().phase = 1;
        long startMillis1 = System.currentTimeMillis();
        // Step two: the request answer must arrive within 2 seconds, otherwise the request is
        // cancelled.
        while (AbilityTable.getInstance().responseState != 1) {
            if (System.currentTimeMillis() - startMillis1 >= 2000L) {
                ServerPacketSender.getInstance().sendEmptyCommandC();
                log(new StringBuilder(travelErrorPrefix).append(target.name).append(messageSuffix).toString());
                return;
            }
            GameController.sleepMillis(100L);
        }
        ServerPacketSender.getInstance().sendEmptyCommandU();
        long startMillis2 = System.currentTimeMillis();
        // Step three: the confirmation must complete within 1 second. On timeout it cancels
        // without logging.
        while (AbilityTable.getInstance().responseState != 2) {
            if (System.currentTimeMillis() - startMillis2 >= 1000L) {
                ServerPacketSender.getInstance().sendEmptyCommandC();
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
        if (!Settings2.isTownMap(Settings2.mapId) && !Settings2.isSafeMap(Settings2.mapId)) {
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

    /** 把 455 / 456 类物品每 9 个一组打包发送 */
    public static void bundleFullStacks() {
        if (Player.bundleFirstEnabled && countEmptyInventorySlots() > 0) {
            SyncVector list = getUnitsAtLevel(455);
            while (list.size() >= 9) {
                Unit[] batch = new Unit[24];
                for (int i = 0; i < 9; i++) {
                    Unit item = (Unit) list.elementAt(list.size() - 1);
                    batch[i] = item;
                    Player.getLocal().inventory[item.upgradeLevel] = null;
                    list.removeElementAt(list.size() - 1);
                }
                ServerPacketSender.getInstance().sendUnitListB(batch);
            }
        }
        if (Player.bundleSecondEnabled && countEmptyInventorySlots() > 0) {
            SyncVector list = getUnitsAtLevel(456);
            while (list.size() >= 9) {
                Unit[] batch = new Unit[24];
                for (int i = 0; i < 9; i++) {
                    Unit item = (Unit) list.elementAt(list.size() - 1);
                    batch[i] = item;
                    Player.getLocal().inventory[item.upgradeLevel] = null;
                    list.removeElementAt(list.size() - 1);
                }
                ServerPacketSender.getInstance().sendUnitListB(batch);
            }
        }
    }

    /** 检查 ID 是否在队列中 */
    public static boolean containsId(int id) {
        return watchedIds.contains(id);
    }

    private static void pendingTaskWaitAndRetry() {
        if (Player.autoResumeEnabled && AutoPlayer.resumePending) {
            AutoPlayer.resumePending = false;
            AutoPlayer.recoverPosition();
        }
    }

    // Its own clock: refreshPendingIds restarts lastCheckTime every 2 s, so this 5-s check would never pass.
    private static long lastWatchTime;

    static void updateTargetWatch() {
        if (!AutoBot.enabled2) {
            return;
        }
        if (AutoBot.currentScreen instanceof AutoPlayer2 && AutoPlayer2.phase == 5) {
            return;
        }
        if (Player.getLocal() == null || Player.getLocal().name == null) {
            return;
        }
        if (AutoBot.statusText != null && System.currentTimeMillis() - lastWatchTime > 5000L) {
            if (AutoBot.statusText != null && AutoBot.statusText.length() > 0) {
                if (AutoBot.statusText.equals(Player.getLocal().name)) {
                    if (AbilityTable.partyMembers.size() == 0) {
                        ServerPacketSender.getInstance().sendEmptyCommandS();
                        GameController.sleepMillis(50L);
                    }
                    if (AutoBot.items.size() > 0) {
                        for (int i = 0; i < AutoBot.items.size(); i++) {
                            String s = (String) AutoBot.items.elementAt(i);
                            if (!AutoBot.isPartyMember(s)) {
                                ServerPacketSender.getInstance().sendStringJ(s);
                                GameController.sleepMillis(50L);
                            }
                        }
                    }
                } else {
                    if (AbilityTable.partyMembers.size() <= 0) {
                        ServerPacketSender.getInstance().sendStringQ(AutoBot.statusText);
                    } else if (AutoBot.statusText != null && !AutoBot.statusText.equals(((Peer) AbilityTable.partyMembers.firstElement()).name)) {
                        ServerPacketSender.getInstance().sendEmptyCommandR();
                    }
                }
            }
            lastWatchTime = System.currentTimeMillis();
        }
    }

    public static void compactItemIds() {
        for (int i = 0; i < AutoBot.blockedIds.length; i++) {
            if (AutoBot.blockedIds[i] > 0) {
                for (int j = 0; j < i; j++) {
                    if (AutoBot.blockedIds[j] == -1) {
                        AutoBot.blockedIds[j] = AutoBot.blockedIds[i];
                        AutoBot.blockedIds[i] = -1;
                        break;
                    }
                }
            }
        }
    }

    public static void removeItemId(short id) {
        for (int i = 0; i < AutoBot.blockedIds.length; i++) {
            if (AutoBot.blockedIds[i] == id) {
                AutoBot.blockedIds[i] = -1;
            }
        }
    }

    public static void parseItemIds(String s) {
        String parts[] = splitString(s, " ");
        AutoBot.itemIdList = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                AutoBot.itemIdList[i] = Integer.parseInt(parts[i]);
            } catch (Exception exception) {
                AutoBot.itemIdList[i] = -1;
            }
        }
    }

    public static void flushAllState() {
        try {
            Player player = Player.getLocal();
            if (player != null) {
                player.clearState();
            }
            for (int i = 0; i < AbilityTable.players.size(); i++) {
                Player other = (Player) AbilityTable.players.elementAt(i);
                if (other != null) {
                    other.clearState();
                }
            }

        } catch (Exception exception) {
        }
    }

    public static int countItemsOfType(int i) {
        Unit inventory[] = Player.getLocal().inventory;
        int j = 0;
        for (int k = 0; k < inventory.length; k++) {
            if (inventory[k] != null && inventory[k].type.typeId == i) {
                if (inventory[k].type.isHidden) {
                    j += inventory[k].pending;
                } else {
                    j++;
                }
            }
        }
        return j;
    }

    private static boolean shouldRunTask() {
        if (!AutoBot.autoActionEnabled) {
            return false;
        }
        Player player = Player.getLocal();
        if (player == null || player.equipment == null || player.inventory == null) {
            return false;
        }
        if (player.level <= 9) {
            return false;
        }
        if (countEmptyInventorySlots() <= 0) {
            return false;
        }
        Unit itemObj = null;
        for (int i = 0; i < player.equipment.length; i++) {
            Unit itemObj1 = player.equipment[i];
            if (itemObj1 != null && isInWindow(itemObj1) && (itemObj == null || itemObj1.grade < itemObj.grade)) {
                itemObj = itemObj1;
            }
        }
        if (itemObj == null) {
            return false;
        }
        int[] targetSlots = getTargetSlots(itemObj);
        if (targetSlots == null || targetSlots.length == 0) {
            return false;
        }
        KeySlots globals = KeySlots.getInstance();
        int grade = itemObj.grade;
        boolean flag = grade == 15 || grade >= 11 && grade <= 14 || grade == globals.slotD - 1 || grade == globals.slotG + 1 || grade == globals.slotF;
        if (flag) {
            for (int j = 0; j < targetSlots.length; j++) {
                if (hasMatchingItems(grade, targetSlots[j])) {
                    return true;
                }
            }
        } else {
            TileInfo tile = new TileInfo(itemObj);
            int value = 0;
            for (int i = 0; i < player.inventory.length; i++) {
                Unit itemObj2 = player.inventory[i];
                if (itemObj2 == null || itemObj2.type == null || itemObj2.type.category != 26) {
                    continue;
                }
                for (int k = 0; k < targetSlots.length; k++) {
                    if (itemObj2.type.typeId == targetSlots[k]) {
                        value += AbilityTable.itemValues[itemObj2.type.typeId];
                        break;
                    }
                }
            }
            if (tile.offsetX > 0 && value * 100L >= (long) tile.offsetX * tile.frameIndex && tile.offsetY <= player.gold) {
                return true;
            }
        }
        int minSlot = 0x7fffffff;
        for (int j = 0; j < targetSlots.length; j++) {
            if (targetSlots[j] < minSlot) {
                minSlot = targetSlots[j];
            }
        }

        if (minSlot > 0) {
            for (int slot = 0; slot < minSlot; slot++) {
                int count = 0;
                for (int j = 0; j < player.inventory.length; j++) {
                    Unit itemObj3 = player.inventory[j];
                    if (itemObj3 != null && itemObj3.type != null && itemObj3.type.category == 26 && itemObj3.type.typeId == slot) {
                        count += itemObj3.type.isHidden ? itemObj3.pending : 1;
                    }
                }

                if (count >= 4 && slot < AbilityTable.upgradeCosts.length && player.gold >= AbilityTable.upgradeCosts[slot]) {
                    return true;
                }
            }

        }
        return false;
    }

    private static boolean isBusyState() {
        if ((AutoBot.currentScreen instanceof PatrolTask)
                || (AutoBot.currentScreen instanceof ReturnHomeTask)
                || (AutoBot.currentScreen instanceof GatherTask)) {
            return true;
        }

        return false;
    }

    private static boolean hasMatchingItem() {
        Player player = Player.getLocal();
        if (player == null || player.equipment == null) {
            return false;
        }
        for (int i = 0; i < player.equipment.length; i++) {
            if (player.equipment[i] != null && isInWindow(player.equipment[i])) {
                return true;
            }

        }
        return false;
    }

    /** 按给定的时:分切换日期，返回当前所属的日 */
    public static int getDayOfMonthAtTime(int i, int j) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone(AutoBot.timeZoneId));
        if (i < 0 || j < 0) {
            return calendar.get(5);
        }
        int k = calendar.get(11);
        int l = calendar.get(12);

        if (i == 0) {
            if (k == 0 && l < j) {
                return calendar.get(5) - 1;
            } else {
                return calendar.get(5);
            }
        }
        if (k < i || k == i && l < j) {
            return calendar.get(5) - 1;
        } else {
            return calendar.get(5);
        }
    }

    public static boolean isSpecialEntry(Command2 entry) {
        if (entry != null && entry.target != null && entry.target.kind == 13) {
            return true;
        }
        return false;
    }

    public static void logCoords(int i, int j, int k) {
        ServerPacketSender.getInstance().sendStringB((new StringBuilder()).append(AutoBot.coordsCommandPrefix).append(i).append(" ").append(j).append(" ").append(k).toString());
    }

    private static boolean waitForSlot(int i, short idx, boolean flag, boolean flag1, long deadline) {
        while (System.currentTimeMillis() < deadline) {
            Unit itemObj = Player.getLocal().equipment[i];
            if (itemObj != null
                    && itemObj.type != null
                    && itemObj.type.category == i
                    && itemObj.type.typeId == idx
                    && itemObj.isNew == flag
                    && itemObj.isMarked == flag1) {
                return true;
            }
            try {
                Thread.sleep(150L);
            } catch (Throwable ignored) {
            }
        }

        return false;
    }

    private static void relocateAndResume() {
        long startTime = System.currentTimeMillis();
        savedMap = Settings2.mapId;
        savedZone = Settings2.zoneId;
        savedX = Player.getLocal().posX;
        savedY = Player.getLocal().posY;
        (new StringBuilder())
                .append(relocateStartLabel)
                .append(savedMap)
                .append(relocateNextLevelLabel)
                .append(savedZone)
                .append(relocatePositionLabel)
                .append(savedX)
                .append(",").append(savedY).append(")");
        int targetLevel = savedMap - 1;
        if (targetLevel < 0) {
            targetLevel = savedMap + 1;
        }

        // --- 步骤 A: 传送到目标层 ---
        long tStep = System.currentTimeMillis();
        if (!Settings2.travelToLevel(targetLevel)) {
            (new StringBuilder()).append(tollLevelLabel).append(targetLevel).append(tollFailedLabel);
            cycleStartTime = System.currentTimeMillis();
            return;
        }
        GameController.sleepMillis(500L);
        (new StringBuilder()).append(tollLevelLabel).append(targetLevel).append(travelElapsedLabel).append(System.currentTimeMillis() - tStep).append(arrivedLevelLabel).append(Settings2.mapId);

        // --- 步骤 B: 拾取地图道具 ---
        Combatant mapItem = null;
        if (AbilityTable.combatants != null) {
            for (int i = 0; i < AbilityTable.combatants.size(); i++) {
                Combatant mo = (Combatant) AbilityTable.combatants.elementAt(i);
                if (mo != null && mo.state != 0 && mo.state != 1) {
                    mapItem = mo;
                    break;
                }
            }
        }

        if (mapItem != null) {
            // 关闭已打开的弹出框（如果有）
            Cooldown openBox = Player.getLocal().activeCooldown;
            if (openBox != null) {
                ServerPacketSender.getInstance().sendShortE(openBox.stage.skillId);
                (new StringBuilder()).append(closeBoxLabel).append(openBox.stage.skillId).append(")");
            }
            // 走到道具位置
            Player.moveTo(mapItem.pixelX, mapItem.pixelY);
            GameController.sleepMillis(500L);
            SyncVector pickMapItem = new SyncVector();
            pickMapItem.addElement(mapItem);
            ServerPacketSender.getInstance().sendItemAssignment(pickMapItem, new SyncVector(), 1);
            (new StringBuilder()).append(pickupLabel).append(mapItem.id).append(pickupPositionLabel).append(mapItem.pixelX).append(",").append(mapItem.pixelY).append(")");
            GameController.sleepMillis(500L);
            ServerPacketSender.getInstance().sendItemAssignment(pickMapItem, new SyncVector(), 1);
            (new StringBuilder()).append(pickupDoneLabel).append(mapItem.id);
            GameController.sleepMillis(300L);
        } else {
            (new StringBuilder()).append(noMapItemLabel).append(Settings2.mapId);
        }

        // --- 步骤 C: 传回原关卡 ---
        long tBack = System.currentTimeMillis();
        if (!Settings2.travelToLevel(savedMap)) {
            (new StringBuilder()).append(returnLevelLabel).append(savedMap).append(returnFailedLabel);
        } else {
            GameController.sleepMillis(500L);
            (new StringBuilder()).append(returnLevelLabel).append(savedMap).append(travelElapsedLabel).append(System.currentTimeMillis() - tBack).append("");
        }

        // --- 步骤 D: 传送到原来的关卡节点，直到成功 ---
        if (Settings2.zoneId != savedZone) {
            (new StringBuilder()).append(nodeMismatchLabel).append(Settings2.zoneId).append(nodeExpectedLabel).append(savedZone);

            int portalNpcId = inventorySlotOf(37);
            if (portalNpcId == -1) {
                portalNpcId = inventorySlotOf(35);
            }
            Player nearestRider;
            if (portalNpcId == -1 && (nearestRider = AbilityTable.findNpc(13)) != null && nearestRider.actionState != 15
                    && (Math.abs(nearestRider.posX - Player.getLocal().posX) > 22 || Math.abs(nearestRider.posY - Player.getLocal().posY) > 22)) {
                Player.moveTo(nearestRider.posX, nearestRider.posY);
                GameController.sleepMillis(100L);
            }

            int npcIdZ = (portalNpcId == -1) ? -1 : portalNpcId;
            ServerPacketSender.getInstance().sendByteIntD(savedZone, npcIdZ);
            Settings2.waitForZone(3000L);

            int retryCount = 0;
            while (Settings2.zoneId != savedZone && started && worker == Thread.currentThread()) {
                retryCount++;
                int delay = AutoBot.frameDelay;
                (new StringBuilder()).append(nodeRetryLabel).append(retryCount).append(nodeRetrySuffix);
                GameController.sleepMillis(3000L);
                ServerPacketSender.getInstance().sendByteIntD(savedZone, npcIdZ);
                Settings2.waitForZone(3000L);
            }

            (new StringBuilder()).append(nodeReachedLabel).append(Settings2.zoneId).append(nodeRetryCountLabel).append(retryCount);
        }

        Player.moveTo(savedX, savedY);
        (new StringBuilder()).append(restorePositionLabel).append(savedX).append(",").append(savedY).append(restorePositionSuffix);
        cycleStartTime = System.currentTimeMillis();
        (new StringBuilder()).append(relocateElapsedLabel).append(System.currentTimeMillis() - startTime).append("");
    }

    public static String joinItemIds() {
        String s = "";
        for (int i = 0; i < AutoBot.itemIdList.length; i++) {
            s = s + (i != AutoBot.itemIdList.length - 1 ? AutoBot.itemIdList[i] + " " : String.valueOf(AutoBot.itemIdList[i]));
        }

        return s;
    }

    public static boolean tryProcessCommand(String s) {
        try {
            return handleCommand(s);
        } catch (Throwable throwable) {
            try {
                String s1 = commandErrorPrefix + throwable.getClass().getSimpleName() + commandErrorSeparator + throwable.getMessage();
                log(s1);
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    public static void removeFromQueue(Unit item) {
        pendingQueue.removeElement(item);
    }

    public static void addItemId(short id) {
        for (int i = 0; i < AutoBot.blockedIds.length; i++) {
            if (AutoBot.blockedIds[i] == id) {
                return;
            }
        }

        int j = -1;
        for (int k = 0; k < AutoBot.blockedIds.length; k++) {
            if (AutoBot.blockedIds[k] < 0) {
                j = k;
                break;
            }
        }

        if (j == -1) {
            j = AutoBot.blockedIds.length;
            short grown[] = new short[AutoBot.blockedIds.length + 10];
            System.arraycopy(AutoBot.blockedIds, 0, grown, 0, AutoBot.blockedIds.length);
            for (int l = AutoBot.blockedIds.length; l < grown.length; l++) {
                grown[l] = -1;
            }

            AutoBot.blockedIds = grown;
        }
        AutoBot.blockedIds[j] = id;
    }

    public static void sendPacket(byte type, byte data[]) {
        if (currentScreen == null) {
            return;
        }
        try {
            currentScreen.setPacketType(type);
            currentScreen.setInputData(data);
            currentScreen.handlePacket();
        } catch (Exception exception) {
        }
    }

    private static boolean isWorthCollecting(Unit item) {
        if (item == null) {
            return false;
        }
        if (AutoBot.currentScreen instanceof ItemTask2) {
            return false;
        }
        if (AutoBot.currentScreen instanceof AutoPlayer2) {
            return false;
        }
        if (item.grade > 0 && item.type.tier < 100) {
            return false;
        }
        for (int i = 0; i < AutoBot.blockedIds2.length; i++) {
            if (AutoBot.blockedIds2[i] > 0 && item.type.typeId == AutoBot.blockedIds2[i]) {
                return true;
            }
        }

        if (item.type.category == 26) {
            return item.type.typeId < (Player.useAltGradeCap ? Player.gradeCapAlt : Player.gradeCap) - 1;
        }
        if (item.type.category < 10) {
            if (!Player.strictFilter) {
                return item.type.tier < 50 && item.type.typeId <= 780;
            }
            if (!item.isPinned) {
                return item.type.tier < 50 && item.type.typeId <= 780;
            }
            if (item.hasEffect(85)) {
                return false;
            }
            if (item.rank == 5 && item.type.typeId <= 780) {
                return true;
            }
            if (item.countEffects(2) == 0) {
                return true;
            }
            if (item.type.category == 1) {
                if (item.hasEffect(0) && item.hasEffect(1)) {
                    if (!item.hasEffect(8) && !item.hasEffect(9)) {
                        return true;
                    }
                    return !item.hasEffect(10);
                }
                return true;
            }
            if (item.hasEffect(6) && item.hasEffect(7)) {
                if (item.countEffects(0) < 2) {
                    return true;
                }
                return item.type.category == 8 && !item.hasEffect(16);
            }
            return true;
        }
        if (item.type.category >= 29 && item.type.category <= 32) {
            if (!item.isPinned) {
                return true;
            }
            if (item.hasEffect(85)) {
                return false;
            }
            return item.rank == 0;
        }
        return false;
    }

    private static boolean isTargetable(Unit item) {
        if (AutoBot.currentScreen instanceof ItemTask2) {
            return false;
        }
        if (item == null) {
            return false;
        }
        if (item.grade > 0 && item.type.tier < 100) {
            item.isDone = true;
            return false;
        }
        for (int i = 0; i < AutoBot.blockedIds2.length; i++) {
            if (AutoBot.blockedIds2[i] > 0 && item.type.typeId == AutoBot.blockedIds2[i]) {
                return true;
            }
        }

        if (item.isDone || System.currentTimeMillis() - item.progress < 5000L) {
            return false;
        }
        if (item.type.category == 26 && item.type.typeId < (Player.useAltGradeCap ? Player.gradeCapAlt : Player.gradeCap) - 1) {
            return true;
        }
        if (item.type.category >= 10) {
            if (item.type.category < 29 || item.type.category > 32) {
                item.isDone = true;
                return false;
            }
        }
        if (item.type.category < 10 && !Player.strictFilter) {
            return item.type.tier < 50 && item.type.typeId <= 780;
        }
        if (!isItemReady(item)) {
            return false;
        }
        if (item.hasEffect(85)) {
            item.isDone = true;
            return false;
        }
        if (item.type.category >= 29 && item.type.category <= 32) {
            if (item.rank != 0) {
                item.isDone = true;
                return false;
            }
            return true;
        }
        if (item.rank == 5 && item.type.typeId <= 780) {
            return true;
        }
        if (item.countEffects(2) == 0) {
            return true;
        }
        if (item.type.category == 1) {
            if (item.hasEffect(0) && item.hasEffect(1)) {
                if (!item.hasEffect(8) && !item.hasEffect(9)) {
                    return true;
                }
                if (!item.hasEffect(10)) {
                    return true;
                }
                item.isDone = true;
                return false;
            }
            return true;
        }
        if (item.hasEffect(6) && item.hasEffect(7)) {
            if (item.countEffects(0) < 2) {
                return true;
            }
            if (item.type.category == 8 && !item.hasEffect(16)) {
                return true;
            }
            item.isDone = true;
            return false;
        }
        return true;
    }

    private static void checkResumeTimer() {
        if (!AutoBot.autoRefillEnabled || pendingCount <= 0) {
            return;
        }
        if (Settings2.isTownMap(Settings2.mapId) || Settings2.isSafeMap(Settings2.mapId)) {
            return;
        }
        if (System.currentTimeMillis() - AutoBot.lastDrawTime < 2000L) {
            return;
        }
        AutoBot.lastDrawTime = System.currentTimeMillis();
        if (hasUnitAtLevel(pendingCount)) {
            return;
        }
        if (!(AutoBot.currentScreen instanceof BattleState)) {
            return;
        }
        log(missingUnitLabel + pendingCount + missingUnitSuffix);
        AutoBot.comboCount = 0;
        AutoBot.bestFlag = true;
        AutoPlayer.recoverPosition();
    }

    public static void enqueueItem(Unit item) {
        if (!pendingQueue.contains(item)) {
            pendingQueue.addElement(item);
        }
    }

    private static void rebuildState() {
        if (currentScreen instanceof RoundRunner) {
            AutoPlayer partner = currentScreen.partner;
            resourceLoader.reset();
            resourceLoader.partner = partner;
            resourceLoader.markPending();
        } else {
            resourceLoader.reset();
            resourceLoader.markPending();
            pushScreen(resourceLoader);
        }
    }

    public static boolean isNotPaused() {
        return !paused;
    }

    /** 解码字符串数据，末尾两个字节为校验和 */
    private static String decodeBytes(byte data[]) {
        if (data.length < 2) return "";
        int dataLen = data.length - 2;
        byte[] dec = new byte[dataLen];
        byte[] key = {};
        if (key.length == 0) return "";
        for (int i = 0; i < dataLen; i++) {
            int v = data[i] & 0xFF;
            int r = key[(i * 7 + 3) & 0x0F] & 0xFF;
            v = (v ^ (i * 13 & 0xFF)) ^ r;
            v = (v - (key[i & 0x0F] & 0xFF)) & 0xFF;
            dec[i] = (byte) v;
        }
        int cs = 0;
        for (int i = 0; i < dataLen; i++) {
            cs = cs * 31 + (dec[i] & 0xFF) & 0xFFFF;
        }
        int recv = ((data[dataLen] & 0xFF) << 8) | (data[dataLen + 1] & 0xFF);
        if (cs != recv) {
            return "";
        }
        try {
            return new String(dec, 0, dataLen, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static void setStopped(boolean flag) {
        paused = flag;
        if (flag) {
            flushAllState();
            try {
                for (int i = Actor.allActors.size() - 1; i >= 0; i--) {
                    if (!(Actor.allActors.elementAt(i) instanceof Tooltip)) {
                        Actor.allActors.removeElementAt(i);
                    }
                }
                Actor.drawQueue.removeAllElements();
                Actor.effects.removeAllElements();
            } catch (Exception ignored) {
            }
        }
    }

    public static void sendPeriodicUpdate() {
        if (System.currentTimeMillis() - lastPrompt > 60000L) {
            lastPrompt = System.currentTimeMillis();
            SyncVector targets = new SyncVector();
            targets.addElement(Player.getLocal());
            ServerPacketSender.getInstance().sendItemAssignment(new SyncVector(), targets, 2);
        }
    }

	// Runs one typed command; returns false when the command is not known.
	private static boolean handleCommand(String line) {
		int i = 0, value = 0;
		StringBuffer cmdBuf = new StringBuffer();
		StringBuffer numBuf = new StringBuffer();
		// The command word is everything up to the first digit or space; the digits right after it form the number.
		for (; i < line.length(); i++) {
			char c = line.charAt(i);
			if (!(c >= '0' && c <= '9') && c != ' ') {
				cmdBuf.append(c);
			} else {
				while (i < line.length() && (c = line.charAt(i)) >= '0' && c <= '9') {
					numBuf.append(c);
					i++;
				}
				break;
			}
		}
		String cmd = cmdBuf.toString().toLowerCase();
		if (cmd.length() == 0) {
			return false; // no command word: matches none of the (hidden, "" at run time) command names
		}
		try {
			if (numBuf.length() > 0)
				value = Integer.parseInt(numBuf.toString());
		} catch (Exception e) {
		}
		if (cmd.equals(cmdSweepAll)) {
			if (!Settings2.isSafeMap(Settings2.mapId) && !Settings2.isTownMap(Settings2.mapId)) {
				log(msgWrongMap);
			} else {
				pushScreen(new ItemSweepTask(-1));
			}
			return true;
		}
		if (cmd.equals(cmdUseAll)) {
			if (!Settings2.isSafeMap(Settings2.mapId) && !Settings2.isTownMap(Settings2.mapId)) {
				log(msgWrongMap);
			} else {
				pushScreen(new ItemUseTask(-1));
			}
			return true;
		}
		if (cmd.equals(cmdSweepCount)) {
			if (!Settings2.isSafeMap(Settings2.mapId) && !Settings2.isTownMap(Settings2.mapId)) {
				log(msgWrongMap);
			} else {
				pushScreen(new ItemSweepTask(value));
			}
			return true;
		}
		if (cmd.equals(cmdUseCount)) {
			if (!Settings2.isSafeMap(Settings2.mapId) && !Settings2.isTownMap(Settings2.mapId)) {
				log(msgWrongMap);
			} else {
				pushScreen(new ItemUseTask(value));
			}
			return true;
		}
		if (cmd.equals(cmdDialog)) {
			dialogHandler.reset();
			pushScreen(dialogHandler);
			return true;
		}
		if (cmd.equals("nv")) {
			SyncTask s = new SyncTask();
			s.run();
			pushScreen(s);
			return true;
		}
		if (cmd.equals(cmdTaskLevel)) {
			byte level = AbilityTable.targetArea();
			if (level < 0) {
				log(msgNoTaskLevel);
			} else {
				StatusTask binding = new StatusTask();
				binding.setLevel(level);
				pushScreen(binding);
			}
			return true;
		}
		if (line.equals(cmdHint)) {
			pendingItem.run();
			pushScreen(pendingItem);
			return true;
		}
		if (line.equals(cmdQuestStep)) {
			battleController.run();
			pushScreen(battleController);
			return true;
		}
		if (line.equals(cmdNameList)) {
			listController.finish();
			pushScreen(listController);
			return true;
		}
		if (cmd.equals(cmdMonitor)) {
			mapRenderer.resetTarget();
			pushScreen(mapRenderer);
			return true;
		}
		if (cmd.equals(cmdRebuild)) {
			rebuildState();
			return true;
		}
		if (cmd.equals(cmdCustomValue)) {
			GameConfig.customValue = value;
			log(msgCustomValue + GameConfig.customValue);
			return true;
		}
		if (cmd.equals(cmdLayout)) {
			screenLayout.setup(value, 0);
			pushScreen(screenLayout);
			return true;
		}
		if (cmd.equals(cmdLayoutAlt)) {
			screenLayout.setup(value, 1);
			pushScreen(screenLayout);
			return true;
		}
		if (cmd.equals("hd")) {
			SettingsForm4 d = new SettingsForm4();
			d.show();
			return true;
		}
		if (cmd.equals(cmdToggleMain)) {
			if (currentScreen != null && (currentScreen instanceof ScriptTask || currentScreen instanceof ScriptTask)) {
				currentScreen = null;
				BattleController.stop();
				log(msgMainStopped);
			} else {
				showGameScreen(true);
				log(msgMainStarted);
			}
			return true;
		}
		if (cmd.equals("cd")) {
			Display.getDisplay(GameMidlet.instance).setCurrent(new SettingsForm5());
			return true;
		}
		if (cmd.equals("ky")) {
			Display.getDisplay(GameMidlet.instance).setCurrent(new OptionsScreen());
			return true;
		}
		if (cmd.equals(cmdAutoSort)) {
			autoSortEnabled = GameController.recordStatus(autoSortEnabled, labelAutoSort, keyAutoSort);
			return true;
		}
		if (cmd.equals(cmdPercent)) {
			int percent = value;
			if (value < 0 || percent > 100)
				percent = 0;
			PersistentFlags.highScore = percent;
			PersistentFlags.saveFlags();
			log(msgPercent + (percent > 0 ? percent + "%" : strOff));
			return true;
		}
		if (line.equals(cmdExplore)) {
			pushScreen(new ExploreTask());
			return true;
		}
		if (line.equals(cmdGuard)) {
			pushScreen(new GuardTask());
			return true;
		}
		if (cmd.equals(cmdHealThreshold)) {
			if (value <= 0) {
				log(msgHealOff);
				healThreshold = -1;
				RMS.writeInt(keyHealThreshold, -1);
			} else {
				healThreshold = value;
				log(msgHealThreshold + healThreshold);
				RMS.writeString(keyHealThreshold, String.valueOf(healThreshold));
			}
			return true;
		}
		if (cmd.equals(cmdAutoEat)) {
			autoEatEnabled = GameController.recordStatus(autoEatEnabled, labelAutoEat, keyAutoEat);
			return true;
		}
		if (cmd.equals("cs")) {
			chatEnabled = GameController.recordStatus(chatEnabled, labelChat, keyChat);
			return true;
		}
		if (cmd.equals("ln")) {
			logEnabled = GameController.recordStatus(logEnabled, labelLog, keyLog);
			return true;
		}
		if (cmd.equals(cmdShowList)) {
			NameListMenu.getInstance().showList();
			return true;
		}
		if (cmdRepeat.length() > 0 && cmd.contains(cmdRepeat)) {
			if (value == 0) {
				log(msgRepeatNeedsCount);
			} else {
				AbilityTable.getInstance().openPanel(38);
				new Thread(new WaveTask(value)).start();
				log(msgRepeatPrefix + value + msgRepeatInfix + repeatCommand);
			}
			return true;
		}
		if (cmd.equals(cmdLayoutB)) {
			if (SettingsForm5.savedTheme == 0) {
				log(msgNoTheme);
				dialogHandler.reset();
				pushScreen(dialogHandler);
				return true;
			}
			if (value == 1) {
				log(msgLayoutB1);
			} else if (value == 0) {
				log(msgLayoutB0);
			} else if (value == 2) {
				log(msgLayoutB2);
			}
			screenLayoutB.setMode(value);
			pushScreen(screenLayoutB);
			return true;
		}
		if (cmd.equals("f") && value == 0) {
			log(msgRefreshFull);
			refreshTarget(true, true);
			return true;
		}
		if (cmd.equals(cmdRefresh)) {
			log(msgRefresh);
			refreshTarget(true, false);
			return true;
		}
		if (cmd.equals("hd")) {
			SettingsForm4 dialog = new SettingsForm4();
			dialog.show();
			return true;
		}
		if (cmd.equals("s")) {
			if (value > 0) {
				autoPickup = true;
				maxPollLimit = value;
				log(msgMaxItems + maxPollLimit);
			} else {
				log(msgBadValue);
			}
			return true;
		}
		if (cmd.equals("pt")) {
			if (!Player.getLocal().name.equals(statusText)) {
				log(msgNotLeader);
				return true;
			}
			log(msgInviting);
			for (int i2 = 0; i2 < items.size(); i2++) {
				String MemberName = (String) items.elementAt(i2);
				if (!isSelfOrPartyMember(MemberName))
					ServerPacketSender.getInstance().sendStringJ(MemberName);
			}
			return true;
		}
		if (cmd.equals(cmdItemTask)) {
			if (Player.getLocal().target != null)
				pushScreen(new ItemTask(Player.getLocal().target.name));
			else
				log(msgNoTarget);
			return true;
		}
		if (cmd.equals("gd")) {
			if (Player.getLocal().target != null)
				pushScreen(new ItemTask(Player.getLocal().target.name, value));
			else
				log(msgNoTarget);
			return true;
		}
		if (cmd.equals(cmdGoToTarget)) {
			if (Settings2.mapId != Settings.maxLevel) {
				log(msgWrongMapPrefix + Settings.maxLevel + msgWrongMapSuffix);
				return true;
			}
			log(Settings2.zoneId != Settings.settingsVersion ? msgWrongZone + Settings.settingsVersion : msgSameZone);
			Settings.currentScreen = currentScreen;
			currentScreen = null;
			pushScreen(new MoveToTarget(Settings.maxLevel, Settings.settingsVersion));
			return true;
		}
		if (cmd.equals(cmdUseItem5)) {
			if (!Settings2.isSafeMap(Settings2.mapId) && !Settings2.isTownMap(Settings2.mapId)) {
				log(msgCannotUseHere);
			} else {
				AbilityTable.selectedSlot = 5;
				ServerPacketSender.getInstance().sendShortG(5);
				ServerPacketSender.getInstance().sendFourBytes((byte) 0, 5, 1, 0);
			}
			return true;
		}
		if (cmd.equals(cmdCycleMode)) {
			actionLimit = (actionLimit + 1) % 4;
			RMS.writeInt(keyActionLimit, actionLimit);
			GameScreen.showMessage(msgMode + getModeName());
			return true;
		}
		if (cmd.equals("dv") || cmd.equals(cmdInfoForm)) {
			Display.getDisplay(GameMidlet.instance).setCurrent(InfoForm.getInstance());
			return true;
		}
		if (cmd.equals("cu")) {
			Display.getDisplay(GameMidlet.instance).setCurrent(new CustomizeForm());
			return true;
		}
		if (cmd.equals(cmdEditor) || cmd.equals(cmdEditorAlt) || cmd.equals(cmdEditorAlt2)) {
			Display.getDisplay(GameMidlet.instance).setCurrent(new EditorForm());
			return true;
		}
		if (cmd.equals(cmdRoute)) {
			if (Settings.lastUser == null || Settings.lastUser.trim().length() == 0) {
				log(msgNoRouteName);
				return true;
			}
			log(msgRouteStarting);
			Settings.currentScreen = currentScreen;
			Settings.pendingKind = -1;
			currentScreen = null;
			pushScreen(new RouteTask(Settings.maxLevel, Settings.settingsVersion, Settings.lastUser, Settings.getSecondaryIds()));
			return true;
		}
		if (cmd.equals(cmdRouteToggle)) {
			if (currentScreen instanceof RouteTask || currentScreen instanceof MoveToTarget) {
				AutoPlayer screen = Settings.currentScreen;
				Settings.currentScreen = null;
				Settings.pendingKind = -1;
				Settings.lastTime = 0;
				currentScreen = screen;
				log(screen == null ? msgNoSavedTask : msgTaskRestored);
			} else {
				Settings.musicEnabled = !Settings.musicEnabled;
				Settings.savedIndex = -1;
				Settings.save();
				log(Settings.musicEnabled ? msgRouteOn : msgRouteOff);
			}
			return true;
		}
		if (cmd.equals(cmdAutoFight)) {
			if (currentScreen != null && currentScreen instanceof AutoPlayer2) {
				currentScreen = null;
				BattleController.stop();
				log(msgAutoFightStopped);
			} else {
				if (currentScreen instanceof RetryStateMachine || currentScreen instanceof SessionTask || currentScreen instanceof PatrolTask) {
					currentScreen = null;
				}
				autoFightTask.beginRound();
				autoFightTask.requestRetry();
				pushScreen(autoFightTask);
				log(msgAutoFightStarted);
			}
			return true;
		}
		if (cmd.equals("nw")) {
			if (currentScreen != null && currentScreen instanceof RetryStateMachine) {
				log(msgRetryStopped);
				currentScreen = null;
				BattleController.stop();
			} else {
				currentScreen = null;
				networkHandler.beginRound();
				pushScreen(networkHandler);
				log(msgRetryStarted);
			}
			return true;
		}
		if (cmd.equals("nl")) {
			if (currentScreen != null && currentScreen instanceof SessionTask) {
				log(msgSessionStopped);
				currentScreen = null;
				BattleController.stop();
			} else {
				currentScreen = null;
				sessionTask.beginRound();
				pushScreen(sessionTask);
				log(msgSessionStarted);
			}
			return true;
		}
		if (cmd.equals(cmdAlert)) {
			alertEnabled = !alertEnabled;
			if (!alertEnabled) {
				RMS.writeInt(keyAlert, -1);
				log(msgAlertOff);
			} else {
				RMS.writeInt(keyAlert, 1);
				log(msgAlertOn);
			}
			return true;
		}
		if (cmd.equals(cmdBotFlag)) {
			botFlag = GameController.recordStatus(botFlag, cmdBotFlag, keyBotFlag);
			return true;
		}
		if (cmd.equals("f") && value > 0) {
			AbilityTable.getInstance().openPanel(value);
			return true;
		}
		if (cmd.equals("ak")) {
			if (currentScreen == chatManager) {
				log(msgChatOff);
				currentScreen = null;
			} else {
				log(msgChatOn);
				chatManager.activate();
				pushScreen(chatManager);
			}
			return true;
		}
		if (cmd.equals(cmdItemFilter)) {
			itemFilterDisabled = !itemFilterDisabled;
			if (itemFilterDisabled) {
				log(msgItemFilterOn);
			} else {
				log(msgItemFilterOff);
				GameScreen.inputScreen.setup(titleItemFilter, new MenuItem2(labelItemFilterOk, 1241), 1);
				GameScreen.inputScreen.inputField.setText(joinItemIds());
			}
			return true;
		}
		if (cmd.equals("ta")) {
			AbilityTable.getInstance().openPanel(9);
			return true;
		}
		if (cmd.equals(cmdLoop)) {
			int loopMax = value != 0 ? value : -1;
			log(msgLoop + String.valueOf(loopMax));
			loopCount = Player.getLocal().posX;
			itemSlot = Player.getLocal().posY;
			lastSlot = loopMax;
			return true;
		}
		if (cmd.equals(cmdMemoryLimit)) {
			if (value > 0) {
				MemoryStats.memoryLimitMinutes = value;
				log(msgMemoryLimitSet + value + msgMemoryLimitSetSuffix);
			} else {
				log(msgMemoryLimit + MemoryStats.memoryLimitMinutes + msgMemoryLimitSuffix);
			}
			return true;
		}
		if (cmd.equals(cmdAddItem)) {
			UnitType item = UnitTypes.findType((short) value);
			if (item != null) {
				addItemId(item.typeId);
				log(msgPrefix + item.displayName + msgItemAdded);
			}
			return true;
		}
		if (cmd.equals(cmdShare)) {
			if (shareEnabled) {
				RMS.writeInt(keyShare, -1);
				log(msgShareOff);
			} else {
				RMS.writeInt(keyShare, 1);
				log(msgShareOn);
			}
			shareEnabled = !shareEnabled;
			if (AutoPlayer.isLeaderActive()) {
				ServerPacketSender.getInstance().sendStringB(new StringBuilder(packetShare).append(shareEnabled ? 1 : 0).toString());
			}
			return true;
		}
		if (cmd.equals(cmdAddWaypoint)) {
			bufferQueues[Settings2.mapId].addElement(new Integer(Player.getLocal().posX));
			AutoBot.bufferSizes[Settings2.mapId].addElement(new Integer(Player.getLocal().posY));
			saveBuckets();
			log(msgWaypointCount + bufferQueues[Settings2.mapId].size() + msgWaypointMap + Settings2.mapId);
			if (AutoPlayer.isLeaderActive()) {
				String str = packetAddWaypoint + Player.getLocal().posX + " " + Player.getLocal().posY;
				ServerPacketSender.getInstance().sendStringB(str);
			}
			return true;
		}
		if (cmd.equals(cmdClearWaypoints)) {
			bufferQueues[Settings2.mapId].removeAllElements();
			AutoBot.bufferSizes[Settings2.mapId].removeAllElements();
			saveBuckets();
			log(msgWaypointsCleared + String.valueOf(Settings2.mapId));
			if (AutoPlayer.isLeaderActive()) {
				String str = packetClearWaypoints;
				ServerPacketSender.getInstance().sendStringB(str);
			}
			return true;
		}
		if (cmd.equals(cmdGatherOn)) {
			autoGather = true;
			log(msgGatherOn);
			return true;
		}
		if (cmd.equals(cmdGatherOff)) {
			autoGather = false;
			log(msgGatherOff);
			return true;
		}
		if (cmd.equals("x")) {
			if (value == 0)
				lastSelected = -1;
			else
				lastSelected = value;
			log(msgSelected + lastSelected);
			return true;
		}
		if (cmd.equals(cmdQuiet)) {
			if (silentOptionEnabled) {
				RMS.writeInt(keyQuiet, -1);
				log(msgQuietOff);
			} else {
				RMS.writeInt(keyQuiet, 1);
				log(msgQuietOn);
			}
			silentOptionEnabled = !silentOptionEnabled;
			return true;
		}
		if (cmd.equals("a")) {
			Display.getDisplay(GameMidlet.instance).setCurrent(new Constants());
			return true;
		}
		if (cmd.equals(cmdTargetSettings)) {
			openTargetSettings();
			return true;
		}
		if (cmd.equals(cmdClose)) {
			closeScreen();
			return true;
		}
		if (cmd.equals(cmdPosition)) {
			positionTask.resetPosition();
			pushScreen(positionTask);
			log(msgPositionStarted);
			return true;
		}
		if (cmd.equals("cx")) {
			new SettingsForm3().show();
			return true;
		}
		if (cmd.equals(cmdNameListForm)) {
			NameListForm.show();
			return true;
		}
		if (cmd.equals("at")) {
			if (eventCount <= 0 && eventIndex <= 0) {
				log(msgNoEvents);
				return true;
			}
			reporting = true;
			new Thread(new NameReporter()).start();
			return true;
		}
		if (cmd.equals(cmdClearStore)) {
			log(msgStoreCleared);
			KeyValueStore.clear();
			return true;
		}
		if (cmd.equals("ad")) {
			int p = 5;
			if (value > 0)
				p = value;
			String[] command = splitString(line, " ");
			if (command.length > 1) {
				String name = command[1];
				if (p == 5) {
					log(msgPrefix + name + msgStored);
				} else {
					log(msgPrefix + name + msgStoredWith + p + msgStoredSuffix);
				}
				KeyValueStore.put(name, p);
			} else if (Player.getLocal().target != null) {
				String name = Player.getLocal().target.name;
				if (p == 5) {
					log(msgPrefix + name + msgStored);
				} else {
					log(msgPrefix + name + msgStoredWith + p + msgStoredSuffix);
				}
				KeyValueStore.put(name, p);
			}
			return true;
		}
		if (cmd.equals("v")) {
			ServerPacketSender.getInstance().sendShortStringByte((short) 101, "", (byte) 0);
			return true;
		}
		if (cmd.equals("t")) {
			log(msgTeamAdd);
			Player t = Player.getLocal().target;
			if (t != null) {
				if (!items.contains(t.name))
					items.addElement(t.name);
				ServerPacketSender.getInstance().sendStringJ(t.name);
				saveState();
			} else {
				String[] command = splitString(line, " ");
				if (command.length == 2) {
					String name = command[1];
					if (!items.contains(name))
						items.addElement(name);
				} else {
					log(msgTeamUsage);
				}
				if (command.length > 1)
					ServerPacketSender.getInstance().sendStringJ(command[1]);
				saveState();
			}
			return true;
		}
		if (cmd.equals("cn")) {
			log(msgTeamCleared);
			statusText = null;
			items.removeAllElements();
			enabled2 = false;
			saveState();
			clearSavedData();
			return true;
		}
		if (cmd.equals(cmdNameListForm)) {
			enabled2 = !enabled2;
			clearSavedData();
			log(msgTeamMode + (enabled2 ? strOn : strOff));
			return true;
		}
		if (cmd.equals("sn")) {
			saveState();
			log(msgSaved);
			return true;
		}
		if (cmd.equals("cy")) {
			if (currentScreen != null) {
				int gainedGold = Player.getLocal().gold - currentScreen.startGold;
				int elapsedSec = (int) ((System.currentTimeMillis() - currentScreen.startTime) / 1000L);
				if (elapsedSec > 0) {
					log(msgGained + gainedGold + msgIn + StringUtil.formatDuration(elapsedSec) + msgPerHour + (gainedGold / elapsedSec) * 3600);
				} else {
					log(msgTooSoon);
				}
			} else {
				log(msgNoTaskRunning);
			}
			return true;
		}
		if (cmd.equals(cmdExpRate)) {
			if (currentScreen != null) {
				long gainedExp = Player.getLocal().exp - currentScreen.startExp;
				int elapsedSec = (int) ((System.currentTimeMillis() - currentScreen.startTime) / 1000L);
				if (elapsedSec > 0) {
					float perPercent = gainedExp * 10000L / AbilityTable.thresholds[Player.getLocal().level] / 100.0F;
					long perHourExp = gainedExp * 3600L / elapsedSec;
					float perHourPercent = perHourExp * 10000L / AbilityTable.thresholds[Player.getLocal().level] / 100.0F;
					log(msgGained + gainedExp + msgExpInfix + perPercent + msgExpIn + StringUtil.formatDuration(elapsedSec) + msgPerHour + perHourExp + msgExpInfix + perHourPercent + "%");
				} else {
					log(msgTooSoon);
				}
			} else {
				log(msgNoExpTask);
			}
			return true;
		}
		if (cmd.equals("b")) {
			reportStatus();
			return true;
		}
		if (cmd.equals("n")) {
			if (value == 0)
				value = 100;
			log(msgSpawnRate + String.valueOf(value));
			spawnRateActive = true;
			spawnRate = value;
			return true;
		}
		if (cmd.equals("c")) {
			if (value == 0)
				value = 100;
			log(msgCritChance + String.valueOf(value));
			autoSaveEnabled = true;
			critChance = value;
			return true;
		}
		if (cmd.equals(cmdUnfreeze)) {
			log(msgUnfreeze);
			freezeMobs = false;
			freezeSelf = false;
			return true;
		}
		if (cmd.equals("d")) {
			if (value == 0)
				value = 50;
			log(msgMoveDown + String.valueOf(value));
			Player.moveTo(Player.getLocal().posX, Player.getLocal().posY + value);
			return true;
		}
		if (cmd.equals("u")) {
			if (value == 0)
				value = 50;
			log(msgMoveUp + String.valueOf(value));
			Player.moveTo(Player.getLocal().posX, Player.getLocal().posY - value);
			return true;
		}
		if (cmd.equals("l")) {
			if (value == 0)
				value = 50;
			log(msgMoveLeft + String.valueOf(value));
			Player.moveTo(Player.getLocal().posX - value, Player.getLocal().posY);
			return true;
		}
		if (cmd.equals("r")) {
			if (value == 0)
				value = 50;
			log(msgMoveRight + String.valueOf(value));
			Player.moveTo(Player.getLocal().posX + value, Player.getLocal().posY);
			return true;
		}
		if (cmd.equals("fz") || cmd.equals(cmdFreezeAll)) {
			log(msgFreezeAll);
			freezeMobs = true;
			freezeSelf = true;
			applyFreeze();
			return true;
		}
		if (cmd.equals("fs") || cmd.equals(cmdFreezeSelf)) {
			log(msgFreezeSelf);
			freezeSelf = true;
			applyFreeze();
			return true;
		}
		if (cmd.equals("fb") || cmd.equals(cmdFreezeMobs)) {
			log(msgFreezeMobs);
			freezeMobs = true;
			return true;
		}
		if (cmd.equals(cmdUnfreeze)) {
			log(msgUnfreeze);
			freezeMobs = false;
			freezeSelf = false;
			return true;
		}
		if (cmd.equals("g")) {
			travelToTarget(true);
			return true;
		}
		if (cmd.equals(cmdTargetDialog)) {
			TargetSettings.openDialog();
			return true;
		}
		if (cmd.equals("ts")) {
			if (autoSellPending) {
				autoSellPending = false;
				log(msgAutoSellCancelled);
			}
			Combatant tile = Combatant.find(value);
			if (tile == null) {
				log(msgNotFound);
				sendMove(-1, Settings2.mapId);
			} else {
				log(msgFound + tile.getTemplate().name + msgIdSuffix + value);
				sendMove(tile.typeId, Settings2.mapId);
			}
			return true;
		}
		if (cmd.equals(cmdTeamTeleport)) {
			if (autoSellPending) {
				autoSellPending = false;
				log(msgAutoSellCancelled);
			}
			if (AbilityTable.partyMembers.size() <= 0 || ((Peer) AbilityTable.partyMembers.firstElement()).playerId != Player.getLocal().playerId) {
				log(msgNotTeamLeader);
			} else {
				Combatant tile = Combatant.find(value);
				if (tile == null) {
					log(msgTeamNotFound);
					sendMove(-1, Settings2.mapId);
				} else {
					log(msgTeamFound + tile.getTemplate().name + msgIdSuffix + value);
					sendMove(tile.typeId, Settings2.mapId);
				}
				currentBattle.partyMode = true;
				String str = packetTeleport + currentBattle.lastType + " " + currentBattle.currentSlot + " " + currentBattle.level;
				ServerPacketSender.getInstance().sendStringB(str);
			}
			return true;
		}
		if (cmd.equals(cmdTeleportTemplate)) {
			if (autoSellPending) {
				autoSellPending = false;
				log(msgAutoSellCancelled);
			}
			Combatant entry = null;
			if (value >= 0 && value < Combatant.templates.length) {
				entry = Combatant.templates[value];
			}
			if (entry == null) {
				log(msgNotFound);
				sendMove(-1, Settings2.mapId);
			} else {
				log(msgFound + entry.name + msgTemplateSuffix + value);
				sendMove(entry.id, Settings2.mapId);
			}
			return true;
		}
		if (cmd.equals(cmdTeamTeleportTemplate)) {
			if (autoSellPending) {
				autoSellPending = false;
				log(msgAutoSellCancelled);
			}
			if (AbilityTable.partyMembers.size() <= 0 || ((Peer) AbilityTable.partyMembers.firstElement()).playerId != Player.getLocal().playerId) {
				log(msgNotTeamLeader);
			} else {
				Combatant entry = null;
				if (value >= 0 && value < Combatant.templates.length) {
					entry = Combatant.templates[value];
				}
				if (entry == null) {
					log(msgTeamNotFound);
					sendMove(-1, Settings2.mapId);
				} else {
					log(msgTeamFound + entry.name + msgTemplateSuffix + value);
					sendMove(entry.id, Settings2.mapId);
				}
				currentBattle.partyMode = true;
				String str = packetTeleport + currentBattle.lastType + " " + currentBattle.currentSlot + " " + currentBattle.level;
				ServerPacketSender.getInstance().sendStringB(str);
			}
			return true;
		}
		if (cmd.equals(cmdRestartRun)) {
			restartRun();
			return true;
		}
		if (cmd.equals(cmdAutoRefill)) {
			if (lastX < 0 || lastY < 0) {
				log(msgNoRunPosition);
				return true;
			}
			autoRefillEnabled = !autoRefillEnabled;
			comboCount = 0;
			runResumed = false;
			log(msgAutoRefill + (autoRefillEnabled ? strOn : strOff));
			return true;
		}
		if (cmd.equals(cmdRepeatAction)) {
			int count = value > 0 ? value : 1;
			if (listCursor <= 0) {
				log(msgNoSlot);
				return true;
			}
			log(msgSlot + listCursor + ": " + count + msgTimesSuffix);
			startRepeatedAction(count);
			return true;
		}
		if (cmd.equals(cmdOptions)) {
			Display.getDisplay(GameMidlet.instance).setCurrent(new OptionsForm());
			return true;
		}
		if (cmd.equals(cmdRangeSettings)) {
			Display.getDisplay(GameMidlet.instance).setCurrent(RangeSettingsForm.getInstance());
			return true;
		}
		if (cmd.equals("gm")) {
			new Thread(new SpawnTask(value)).start();
			return true;
		}
		if (cmd.equals("p") || cmd.equals("e")) {
			log(msgTaskCleared);
			currentScreen = null;
			return true;
		}
		if (cmd.equals("k")) {
			new Thread(new PositionSyncTask(value)).start();
			return true;
		}
		if (cmd.equals("nm")) {
			log(msgMapNumber + String.valueOf(value));
			Settings2.applyLevel(value);
			return true;
		}
		if (cmd.equals(cmdSelectTaskType)) {
			if (value < TaskCatalog.entries.length) {
				log(msgSelectedTaskType + TaskCatalog.entries[value].name);
				AbilityTable.selectedSlot = value;
			}
			return true;
		}
		if (cmd.equals("hs")) {
			log(msgGcHs);
			new Thread(new SpawnTask(1)).start();
			return true;
		}
		if (cmd.equals("hr")) {
			log(msgGcHr);
			new Thread(new SpawnTask(27)).start();
			return true;
		}
		if (cmd.equals("oz")) {
			log(msgGcOz);
			new Thread(new SpawnTask(72)).start();
			return true;
		}
		if (cmd.equals("kj")) {
			log(msgGcKj);
			new Thread(new SpawnTask(10)).start();
			return true;
		}
		if (cmd.equals("sz")) {
			log(msgGcSz);
			new Thread(new SpawnTask(17)).start();
			return true;
		}
		if (cmd.equals("tn")) {
			log(msgGcTn);
			new Thread(new SpawnTask(22)).start();
			return true;
		}
		if (cmd.equals("lc")) {
			log(msgGcLc);
			new Thread(new SpawnTask(32)).start();
			return true;
		}
		if (cmd.equals("ck")) {
			log(msgGcCk);
			new Thread(new SpawnTask(38)).start();
			return true;
		}
		if (cmd.equals("eg")) {
			log(msgGcEg);
			new Thread(new SpawnTask(43)).start();
			return true;
		}
		if (cmd.equals("os")) {
			log(msgGcOs);
			new Thread(new SpawnTask(48)).start();
			return true;
		}
		if (cmd.equals(cmdGcEntry)) {
			log(msgGcEntry);
			EntryData entry = Player.findEntry(0);
			if (entry != null) {
				new Thread(new SpawnTask(entry.level)).start();
			}
			return true;
		}
		return false;
	}

    /**
     * Auto-heal tick: triggers mana and HP recovery when they drop below the
     * configured thresholds.
     */
    static void autoHeal() {
        // Dead? Don't waste potions
        if (Player.getLocal().actionState == 14) return;
        if (Player.getLocal().actionState == 5) return;
        if (Player.getLocal().hp <= 0) return;

        // Mana recovery, at most once every 500 ms
        if (Player.autoManaEnabled
                && System.currentTimeMillis() - lastRefreshTime > 500
                && Player.getLocal().mp < Player.getLocal().maxMp * Player.manaThresholdPercent / 100) {
            Player.getLocal().triggerAction(17);
            lastRefreshTime = System.currentTimeMillis();
        }

        if (!Player.autoHpEnabled) return;

        // Cooldown check — don't spam potions
        if (System.currentTimeMillis() - Player.getLocal().lastPotionTime <= 2000) return;

        // HP below threshold?
        if (Player.getLocal().hp < Player.getLocal().maxHp * Player.hpThresholdPercent / 100) {
            // Skip while an effect of kind 21 still has at least 2 seconds left
            boolean scanning = false;
            int now = (int) (System.currentTimeMillis() / 1000);
            Effect2 e;
            for (int i = 0; i < Player.getLocal().effects.size(); i++) {
                e = (Effect2) Player.getLocal().effects.elementAt(i);
                if (e.sheet.kind == 21 && e.duration - (now - e.start) >= 2) {
                    scanning = true;
                    break;
                }
            }
            if (!scanning) {
                Player.getLocal().triggerAction(16);
                Player.getLocal().lastPotionTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Moves the player to the configured Y coordinate when unit 37 or 35 is present;
     * otherwise steps away from entity 13 if it is close and sends the empty command.
     */
    public static void moveToTarget() {
        Player me = Player.getLocal();

        if (hasUnitAtLevel(37) || hasUnitAtLevel(35)) {
            Player.moveTo(me.posX, Settings2.homeY);
            return;
        }

        Player dest = AbilityTable.findNpc(13);
        if (dest != null && Math.abs(dest.posX - me.posX) <= 200 && Math.abs(dest.posY - me.posY) <= 200) {
            // Stand 200 units to the side of it
            Player.moveTo(dest.posX > 200 ? dest.posX - 200 : dest.posX + 200, dest.posY);
        }

        ServerPacketSender.getInstance().sendEmptyCommandJ();
    }

    /**
     * Counts how many inventory slots are empty.
     *
     * @return Number of empty slots available.
     */
    public static int countEmptyInventorySlots() {
        Unit[] inv = Player.getLocal().inventory;
        int count = 0;
        for (int i = 0; i < inv.length; i++) {
            if (inv[i] == null) count++;
        }
        return count;
    }

    /**
     * Checks if a name exists in the name list.
     */
    public static boolean containsName(String name) {
        for (int i = 0; i < items.size(); i++) {
            if (name.equals(items.elementAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums the grades of the equipped units and adds 1000 for every inventory unit of
     * category 26 (its upgrade level instead of 1 when the type is hidden).
     */
    private static int countUnitValue() {
        Player player = Player.getLocal();
        if (player == null) return 0;
        if (player.equipped == null) return 0;
        if (player.inventory == null) return 0;
        int total = 0;
        int count26 = 0;
        for (int i = 0; i < player.equipped.length; i++) {
            Unit unit = player.equipped[i];
            if (unit == null) continue;
            total += unit.grade;
        }
        for (int i = 0; i < player.inventory.length; i++) {
            Unit unit = player.inventory[i];
            if (unit == null || unit.type == null) continue;
            if (unit.type.category == 26) {
                count26 += unit.type.isHidden ? unit.upgradeLevel : 1;
            }
        }
        total += count26 * 1000;
        return total;
    }

    /**
     * Removes the given element from the pending list.
     */
    public static void removeAt(int i) {
        pendingIds.removeElement(i);
    }

    /**
     * Scans the inventory and sends the item commands for the current mode, then
     * hands over to {@link #updateAutoMode(boolean)}.
     */
    private static void applyTargetActions(boolean amended) {
        if (actionLimit == 0) return;

        if (isBusyState()) {
            autoAttackActive = false;
            autoAttackStartTime = 0;
            return;
        }

        if (currentScreen instanceof AutoPlayer2) return;

        Unit[] inventory = Player.getLocal().inventory;
        if (inventory == null) return;

        int modeId = getModeIndex();
        long now = System.currentTimeMillis();

        if (modeId == 0 || modeId == 1) {
            for (int i = 0; i < inventory.length; i++) {
                if (!isTargetable(inventory[i])) continue;

                if (modeId == 1 && amended) {
                    inventory[i].progress = now;
                    ServerPacketSender.getInstance().sendByteIntB(inventory[i].upgradeLevel, 1);
                } else if (modeId == 0 && !inventory[i].isNew) {
                    inventory[i].progress = now;
                    ServerPacketSender.getInstance().sendByteB(inventory[i].upgradeLevel);
                }
            }
        }

        if (modeId == 3) {
            if (currentScreen instanceof BattleState) {
                for (int i = 0; i < inventory.length; i++) {
                    Unit item = inventory[i];
                    if (!isKickable(item)) continue;

                    item.progress = now;
                    ServerPacketSender.getInstance().sendByteB(item.upgradeLevel);
                }

                // Category 0-9 items with type id below 780 and no grade
                if (amended) {
                    for (int i = 0; i < inventory.length; i++) {
                        Unit item = inventory[i];
                        if (item == null || item.type.category < 0 || item.type.category > 9) continue;
                        if (item.type.typeId >= 780) continue;
                        if (item.grade > 0) continue;
                        item.progress = now;
                        ServerPacketSender.getInstance().sendByteIntB(item.upgradeLevel, 1);
                    }
                }
            }
        }

        if (amended && actionLimit >= 2) {
            boolean hasItems = hasUsableItem();
            if (hasItems) {
                autoAttackActive = true;
            }
        }

        updateAutoMode(amended);
    }

    /**
     * Checks if a player name is the current player's or a party member's.
     *
     * @param name The player name to check.
     * @return true if the name belongs to self or a party member.
     */
    public static boolean isSelfOrPartyMember(String name) {
        if (name.equals(Player.getLocal().name)) return true;
        for (int i = 0; i < AbilityTable.partyMembers.size(); i++) {
            if (((Peer) AbilityTable.partyMembers.elementAt(i)).name.equals(name)) return true;
        }
        return false;
    }

    /**
     * Checks if an item class ID is in the blacklist.
     *
     * @param id The class ID to check.
     * @return true if blacklisted.
     */
    public static boolean containsId(short id) {
        for (int i = 0; i < blockedIds2.length; i++) {
            if (blockedIds2[i] == id) {
                return true;
            }
        }
        return false;
    }

    /** Removes a blacklisted item ID if present. */
    public static void removeId(short id) {
        for (int i = 0; i < blockedIds2.length; i++) {
            if (blockedIds2[i] == id) {
                blockedIds2[i] = -1;
            }
        }
    }

    /**
     * Scheduler tick: in mode 0 logs the status, in mode 1 relocates once
     * ten minutes have passed since the cycle start.
     */
    private static void runScheduled() {
        if (scheduleMode == 0) {
            logPlayerStatus();
            return;
        }

        if (scheduleMode == 1 && System.currentTimeMillis() - cycleStartTime >= 600000)
            relocateAndResume();
    }

    /**
     * Sends a reply to a player through the chat channel and records it in the menu.
     *
     * @param playerName The receiving player's name.
     * @param code The reply text.
     */
    public static void sendReport(String playerName, String code) {
        Menu.getInstance().addEntry(playerName, Player.getLocal().name, code);

        ServerPacketSender.getInstance().sendTwoStringsB(playerName, code);
        GameController.sleepMillis(20);
    }

    /**
     * Clears the saved data record.
     */
    public static void clearSavedData() {
        try {
            byte[] blank = new byte[0];
            RMS.writeBytes(savedDataStoreName, blank);
        } catch (Exception e) {
        }
    }

    /**
     * Checks the given name with the license checker.
     *
     * @param targetName The player name to check.
     * @return true if the license check passes.
     */
    public static boolean checkName(String targetName) {
        return LicenseChecker.checkLicense(targetName);
    }

    /**
     * Moves to entity {@code listCursor} and sends the action packet {@code count} times
     * on a background thread. Logs the busy text if a run is already in progress.
     *
     * @param count The number of action packets to send.
     */
    private static void startRepeatedAction(final int count) {
        if (running) {
            log(busyText);
            return;
        }
        running = true;

        new Thread(new Runnable() {

            private String promptText;

            private String doneText;

            private String doneSuffix;

            {
                initTexts();
            }

            private void initTexts() {

                promptText = decryptText(new byte[] {});

                byte[] data = new byte[16];

                data[0] = -109;

                data[1] = -18;

                data[2] = -62;

                data[3] = -59;

                data[4] = -31;

                data[5] = 19;

                data[6] = -67;

                data[7] = 21;

                data[8] = -95;

                data[9] = -81;

                data[10] = 113;

                data[11] = 55;

                data[12] = -43;

                data[13] = -117;

                data[14] = 80;

                doneText = decryptText(data);

                doneSuffix = decryptText(new byte[] {});

            }



            public void run() {
                try {
                    Player target = AbilityTable.findNpc(listCursor);
                    if (target == null) {
                        log(promptText + listCursor);
                        return;
                    }
                    Player.moveTo(target.posX, target.posY);
                    GameController.sleepMillis(300);
                    ServerPacketSender.getInstance().sendShortG(listCursor);
                    GameController.sleepMillis(300);
                    for (int i = 0; i < count; ++i) {
                        ServerPacketSender.getInstance().sendFourBytes((byte) 0, listCursor, listStart, listEnd);
                        GameController.sleepMillis(100);
                    }
                    log(doneText + count + doneSuffix);
                } catch (Exception e) {
                } finally {
                    running = false;
                }
            }



            private String decryptText(byte[] data) {
                if (data.length < 2) return "";

                int len = data.length - 2;

                byte[] buf = new byte[len];

                byte[] ks = new byte[] {};
                if (ks.length == 0) return "";

                for (int i = 0; i < len; i++) {

                    buf[i] = (byte) ((((int) data[i] & 255) ^ (i * 13) & 255 ^ (int) ks[(7 * i + 3) & 15] & 255) - ((int) ks[i & 15] & 255) & 255);

                }

                int sum = 0;

                for (int i = 0; i < len; i++) {

                    sum = sum * 31 + (((int) buf[i]) & 255) & 65535;

                }

                if (sum != ((((int) data[len] & 255) << 8) | ((int) data[len + 1] & 255))) {

                    return "";

                }

                try {

                    return new String(buf, 0, len, "UTF-8");

                } catch (Exception e) {

                    return "";

                }

            }

        }).start();
    }

    /**
     * Determines the slot range for a unit from its grade.
     *
     * <p>Grade 15 gives slot 7, or slot 8 / null depending on the unit's flags.
     * <p>Grades 11-14 give slot 7.
     * <p>Other grades map to ranges built from the {@link KeySlots} thresholds.
     *
     * @param unit The unit to classify.
     * @return Array of slot indices for the unit, or null if it has none.
     */
    private static int[] getTargetSlots(Unit unit) {
        int g = unit.grade;
        KeySlots s = KeySlots.getInstance();

        if (g == 15) {
            if (!unit.isEvenCategory() && !unit.isSpecialCategory() || unit.isCategoryOne()) {
                if (unit.isCategoryOne()) return new int[]{8};
                return null;
            }
            return new int[]{7};
        }

        if (g >= 11 && g <= 14) return new int[]{7};

        if (g == s.slotD - 1) return new int[]{s.slotB};

        if (g == s.slotG + 1) return new int[]{s.slotB};

        if (g == s.slotF) return new int[]{actionArg};

        int start, end;

        if (g == s.slotG) {
            if (unit.isEvenCategory()) { start = s.slotB; end = s.slotF; }
            else { start = s.slotH - 10; end = s.slotB; }
        } else if (g == s.slotB) {
            start = s.slotC; end = s.slotH - 10;
        } else if (g == s.slotC + 1) {
            start = s.slotC; end = unit.isEvenCategory() ? s.slotH - 10 : s.slotC;
        } else if (g == s.slotC) {
            start = s.slotA - 10; end = s.slotC;
        } else if (g == s.slotA - 10) {
            start = s.slotE; end = s.slotC;

        } else if (g == s.slotE) {
            start = unit.isEvenCategory() ? 1 : s.slotDefault;
            end = s.slotC;
        } else {
            start = s.slotDefault;
            end = s.slotC;
        }

        int[] slots = new int[end - start + 1];
        for (int i = 0; i < slots.length; i++) slots[i] = start + i;
        return slots;
    }

    /**
     * Handles chat commands from other players: a status report, and a
     * password-protected command that disconnects for the given number of minutes
     * (1-1440) and restarts the bot afterwards.
     *
     * @param playerName The sender's player name.
     * @param command The command text.
     */
    public static void handleCommand(String playerName, String command) {
        if (PersistentFlags.musicOn && reportCommandText.length() > 0 && command.equals(reportCommandText) && currentScreen != null) {
            int goldDiff = Player.getLocal().gold - currentScreen.startGold;
            int seconds = (int) ((System.currentTimeMillis() - currentScreen.startTime) / 1000);
            sendReport(playerName, rateReportPrefix + goldDiff / seconds * 3600 + perHourSuffix);
            float expRate = (Player.getLocal().exp - currentScreen.startExp) * 3600L / (int) ((System.currentTimeMillis() - currentScreen.startTime) / 1000L) * 10000L
                    / AbilityTable.thresholds[Player.getLocal().level] / 100.0F;
            sendReport(playerName, rateReportPrefix + expRate + "%");
            sendReport(playerName, statusPrefixText + GameMidlet.extraText + separatorText + GameMidlet.appId);
            sendReport(playerName, shieldLabelText + (enabled ? enabledText : disabledText));
            sendReport(playerName, ejectText + (SettingsForm4.soundOn ? enabledText : disabledText));
            sendReport(playerName, String.format(goldFormatText, Integer.valueOf(Player.getLocal().gold)));
            sendReport(playerName, levelLabelText + Player.getLocal().level);
        }

        // "<password> <minutes>": disconnect now, restart the bot after the delay
        String password = GameMenu.playerPassword;
        if (password != null && password.length() > 0) {
            String[] parts = splitString(command.trim(), " ");
            if (parts.length >= 2 && parts[0].equals(password)) {
                try {
                    final int minutes = Integer.parseInt(parts[1]);
                    if (minutes > 0 && minutes <= 1440) {
                        sendReport(playerName, disconnectReplyPrefix + minutes + disconnectReplySuffix);
                        log(disconnectLogPrefix + minutes + disconnectLogSuffix + playerName);
                        SocketSession.getInstance().disconnect();
                        Thread reconnect = new Thread() {



                            private String startText;



                            private String endText;



                            {
                                initTexts();
                            }

                            public void run() {



                                GameController.sleepMillis(minutes * 60 * 1000L);

                                log(startText + minutes + endText);

                                GameController.startBot();

                            }



                            private String decryptText2(byte[] data) {
                if (data.length < 2) return "";

                                int len = data.length - 2;

                                byte[] buf = new byte[len];

                                byte[] ks = new byte[] {};
                                if (ks.length == 0) return "";

                                for (int i = 0; i < len; i++) {

                                    buf[i] = (byte) ((((int) data[i] & 255) ^ (i * 13) & 255 ^ (int) ks[(7 * i + 3) & 15] & 255) - ((int) ks[i & 15] & 255) & 255);

                                }

                                int sum = 0;

                                for (int i = 0; i < len; i++) {

                                    sum = sum * 31 + (((int) buf[i]) & 255) & 65535;

                                }

                                if (sum != ((((int) data[len] & 255) << 8) | ((int) data[len + 1] & 255))) {

                                    return "";

                                }

                                try {

                                    return new String(buf, 0, len, "UTF-8");

                                } catch (Exception e) {

                                    return "";

                                }

                            }



                            private void initTexts() {

                                startText = decryptText2(new byte[] {});

                                byte[] data = new byte[31];

                                data[1] = 59;

                                data[2] = 113;

                                data[3] = -6;

                                data[4] = -85;

                                data[5] = 93;

                                data[6] = 108;

                                data[7] = 10;

                                data[8] = -92;

                                data[9] = 106;

                                data[10] = -90;

                                data[11] = 35;

                                data[12] = -45;

                                data[13] = 116;

                                data[14] = -7;

                                data[15] = -128;

                                data[16] = 11;

                                data[17] = -32;

                                data[18] = -117;

                                data[19] = -115;

                                data[20] = -19;

                                data[21] = -32;

                                data[22] = -82;

                                data[23] = -7;

                                data[24] = 25;

                                data[25] = -53;

                                data[26] = -69;

                                data[27] = -77;

                                data[28] = -24;

                                data[29] = -5;

                                data[30] = -72;

                                endText = decryptText2(data);

                            }

                        };
                        reconnect.start();
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
    }


   @Override
   public void run() {
      // Every branch that ends in continue also skips the pacing sleep at the bottom, so the next
      // pass starts immediately with the new screen.
      // A worker that stop() ended and start() replaced leaves, even if started is true again.
      while(started && worker == Thread.currentThread()) {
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
                  cursorIndex = getDayOfMonthAtTime(SettingsForm2.alarmHour, SettingsForm2.alarmMinute);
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
                  Settings.savedIndex = getDayOfMonthAtTime(Settings.lastScore, Settings.bestScore);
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
                  if(Settings.lastUser != null && Player.getLocal().name.equals(Settings.lastUser)) {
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
                  timedEventDay = getDayOfMonthAtTime(hoverIndex, focusIndex);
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
               // The share of the level's experience, in long arithmetic (PatrolTask measures it the
               // same way). For example, 450 of the 500 the level needs gives 90. When it reaches
               // Constants.timeValue, the current screen is parked in PatrolTask.pendingTask and the
               // patrol screen takes over.
               if(autoEatEnabled && !(currentScreen instanceof PatrolTask) && Player.getLocal().exp * 100L / AbilityTable.thresholds[Player.getLocal().level] >= Constants.timeValue) {
                  autoAttackActive = false;
                  autoAttackStartTime = 0L;
                  PatrolTask.pendingTask = currentScreen;
                  inputHandler.resetPosition();
                  pushScreen(inputHandler);
                  continue;
               }

               // Resends at most once every 1200 ms while healCount is at or above the threshold
               // and a type-257 unit is held.
               if(healThreshold > 0 && Player.getLocal().healCount >= healThreshold && System.currentTimeMillis() - lastTick >= 1200L && findInventoryUnit(257) != null) {
                  lastTick = System.currentTimeMillis();
                  ServerPacketSender.getInstance().sendByteO(findInventoryUnit(257).upgradeLevel);
               }

               if(currentScreen instanceof MoveTask) {
                  // Under MoveTask, the target is left alone while bandScreen.mode is 1. Otherwise
                  // it is reset whenever it is missing or its stage difficulty differs from
                  // activeSkill's.
                  if(bandScreen.mode != 1 && (Player.getLocal().activeCooldown == null || Player.getLocal().activeCooldown.stage.skillId != AutoPlayer.activeSkill.stage.skillId)) {
                     Player.getLocal().activeCooldown = AutoPlayer.activeSkill;
                  }
               } else if(Player.getLocal().activeCooldown == null || Player.getLocal().activeCooldown.stage.skillId != AutoPlayer.activeSkill.stage.skillId) {
                  Player.getLocal().activeCooldown = AutoPlayer.activeSkill;
               }

               if(quickItemEnabled && currentScreen instanceof RouteScheduler) {
                  AutoPlayer.useStackedItems();
               }

               boolean slotSwitched = false;
               // The maxEnergy > 0 test guards the division. The switch happens when the energy
               // percentage is at or below PersistentFlags.highScore, e.g. 20 of 100 energy with a
               // threshold of 25.
               if(currentScreen instanceof BattleState && PersistentFlags.highScore > 0 && Player.getLocal().maxMp > 0 && Player.getLocal().mp * 100 / Player.getLocal().maxMp <= PersistentFlags.highScore) {
                  currentScreen.switchSlot(Settings2.zoneId);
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
                  pendingTaskWaitAndRetry();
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
                  int freeSlots = countEmptyInventorySlots();
                  boolean cartScreen;
                  // Reads as (cart screen and no free slots) or (any other screen and 2 or fewer
                  // free slots).
                  if((cartScreen = currentScreen instanceof AutoPlayer2) && freeSlots <= 0 || !cartScreen && freeSlots <= 2) {
                     int basicCount = 0;
                     Unit[] inventory = Player.getLocal().inventory;

                     for(int i = 0; i < inventory.length; ++i) {
                        if(inventory[i] != null && inventory[i].isRegularCategory()) {
                           ++basicCount;
                        }
                     }

                     if(basicCount > 0) {
                        if(Player.getLocal().bag == null) {
                           ServerPacketSender.getInstance().sendByteN(4);
                           TimedWaitGate.awaitSevenSeconds();
                        }

                        if(countEmptyBagSlots() > 0) {
                           AbilityTable.setView(5, 0, 0);
                           // The action is prepared a second time when waitNetReply returns true.
                           if(AutoPlayer2.waitNetReply()) {
                              AbilityTable.setView(5, 0, 0);
                           }

                           if(AutoPlayer2.waitForStock()) {
                              // Walks the inventory backwards. On the cart screen it keeps units
                              // of the type that AutoPlayer2.currentEntry is working with.
                              for(int i = inventory.length - 1; i >= 0; --i) {
                                 if(inventory[i] != null && inventory[i].isRegularCategory() && (!cartScreen || AutoPlayer2.currentEntry == null || AutoPlayer2.currentEntry.typeId != inventory[i].type.typeId)) {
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
               if(!sessionActive && !busy && !AutoPlayer2.isBusy() && Settings.vibrationEnabled && Player.getLocal().bag != null && !(currentScreen instanceof RouteTask) && !(currentScreen instanceof MoveToTarget) && !(currentScreen instanceof ItemTask) && (Settings2.isTownMap(Settings2.mapId) || Settings2.isSafeMap(Settings2.mapId)) && countEmptyBagSlots() > 0 && (primaryIds = Settings.getPrimaryIds()).length > 0) {
                  Unit[] inventory = Player.getLocal().inventory;

                  for(int i = 0; i < inventory.length; ++i) {
                     Unit unit;
                     if((unit = inventory[i]) != null) {
                        for(int j = 0; j < primaryIds.length; ++j) {
                           if(unit.type.typeId == primaryIds[j]) {
                              AbilityTable.setView(5, 0, 0);
                              ServerPacketSender.getInstance().sendByteA(unit.upgradeLevel);
                              break;
                           }
                        }
                     }
                  }
               }

               if(actionLimit > 0 && !busy && !AutoPlayer2.isBusy()) {
                  applyTargetActions(Settings2.isTownMap(Settings2.mapId) || Settings2.isSafeMap(Settings2.mapId));
               }

               if(!busy && !AutoPlayer2.isBusy()) {
                  tryAutoAction();
               }

               trySpecialAction();
               bundleFullStacks();
               if(Player.autoCollect && Player.getLocal().bulkLimit > 0 && currentScreen instanceof AutoActionTask && AutoPlayer.activeSkill != null && AutoPlayer.activeSkill.stageIndex < AutoPlayer.activeSkill.stage.timeLeft) {
                  Stage craftable = AutoPlayer.activeSkill.stage;
                  int actionCount = 0;

                  // count the following stages already reachable at the current zone, up to the bulk limit
                  for(int i = AutoPlayer.activeSkill.stageIndex + 1; i <= craftable.timeLeft && craftable.cooldowns[i].requiredLevel <= Player.getLocal().level && actionCount < Player.getLocal().bulkLimit; ++i) {
                     ++actionCount;
                  }

                  if(actionCount > 0) {
                     log(new StringBuilder().append(bulkActionPrefix).append(craftable.title).append(" ").append(actionCount).append(messageSuffix).toString());
                     ServerPacketSender.getInstance().sendShortByte(craftable.skillId, actionCount);
                  }
               }

               if(Player.settingFlag6 && Player.getLocal().pendingAmount > 0 && currentScreen instanceof AutoActionTask) {
                  // Stat 3 is used when the player has the bonus, otherwise stat 0.
                  int statIndex = Player.getLocal().hasBonus()?3:0;
                  // An amount of 100 or more is split into 40 points to stat 2 and 60 to the
                  // chosen stat. Smaller amounts go entirely to the chosen stat.
                  if(Player.getLocal().pendingAmount >= 100) {
                     log(new StringBuilder().append(statMessagePrefix).append(StringTable.statNames[statIndex]).append(messageSeparator).append(StringTable.statNames[2]).append(fullAmountSuffix).toString());
                     ServerPacketSender.getInstance().sendByteShortB(2, 40);
                     ServerPacketSender.getInstance().sendByteShortB(statIndex, 60);
                  } else {
                     log(new StringBuilder().append(statMessagePrefix).append(StringTable.statNames[statIndex]).append(" ").append(Player.getLocal().pendingAmount).append(messageSuffix).toString());
                     ServerPacketSender.getInstance().sendByteShortB(statIndex, Player.getLocal().pendingAmount);
                  }

                  WaitGate.awaitExtraWait();
               }

               if(autoActionEnabled && !(currentScreen instanceof AutoPlayer2) && actionLimit != 3 && Player.getLocal().rank > 9) {
                  boolean slotActive = Settings2.isTownMap(Settings2.mapId);
                  boolean slotReady = Settings2.isSafeMap(Settings2.mapId);
                  boolean hasTool = findInventoryUnit(37) != null || findInventoryUnit(35) != null;
                  // With the slot active, one free slot is enough. Otherwise two are needed, or
                  // one while a type-37 or type-35 tool is held.
                  boolean enoughItems = slotActive ? countEmptyInventorySlots() > 0 : countEmptyInventorySlots() > 1 || hasTool;
                  if((slotActive || slotReady) && enoughItems) {
                     placeItems();
                  }
               }

               if((Settings2.isTownMap(Settings2.mapId) || Settings2.isSafeMap(Settings2.mapId)) && Player.settingFlag17 && !autoActionEnabled && countEmptyInventorySlots() > 0 && countEmptyInventorySlots() < 10 && Player.getLocal().rank > 9 && hasCompleteRow()) {
                  boolean slotReady;
                  if(slotReady = Settings2.isSafeMap(Settings2.mapId)) {
                     Unit tool;
                     // Prefers a type-37 tool. If neither tool is held, one is requested and only
                     // type 35 is looked for again after the 2-second wait.
                     if((tool = findInventoryUnit(37)) == null && (tool = findInventoryUnit(35)) == null) {
                        AbilityTable.setView(4, 0, 0);
                        GameController.sleepMillis(100L);
                        ServerPacketSender.getInstance().sendByteShort(9, 6, 1);
                        WaitGate.waitMillis(2000L);
                        tool = findInventoryUnit(35);
                     }

                     if(tool != null) {
                        ServerPacketSender.getInstance().sendTwoBytesB(tool.upgradeLevel, 5);
                        WaitGate.waitMillis(2000L);
                     }
                  }

                  if(Settings2.isTownMap(Settings2.mapId)) {
                     AbilityTable.setView(6, 1, 1);
                     WaitGate.waitMillis(2000L);
                     SyncVector group = new SyncVector();

                     // Stops below slotCount - 1, so the top type itself is never merged.
                     merge:
                     for(int type = 0; type < Player.slotCount - 1; ++type) {
                        group.removeAllElements();

                        for(int i = 0; i < Player.getLocal().inventory.length; ++i) {
                           Unit unit;
                           if((unit = Player.getLocal().inventory[i]) != null && unit.type.typeId == type) {
                              group.addElement(unit);
                           }
                        }

                        while(group.size() >= 4) {
                           // batch size grows 1 -> 4 -> 16 while the higher tiers are unlocked and enough units remain
                           int batchSize = 1;

                           for(int tier = type; tier < Player.slotCount - 1 && AbilityTable.tierLimits[tier] <= Player.getLocal().maxTier && batchSize << 2 <= group.size() && batchSize < 16; ++tier) {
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
                              Player.getLocal().inventory[unit.upgradeLevel] = null;
                              group.removeElementAt(0);
                           }

                           ServerPacketSender.getInstance().sendUnitListB(AbilityTable.batch);
                           WaitGate.waitMillis(2000L);
                           if(AbilityTable.batch[0] != null) {
                              Player.getLocal().inventory[AbilityTable.batch[0].upgradeLevel] = AbilityTable.batch[0];
                           }
                        }
                     }

                     GameScreen.clearOverlay();
                  }

                  if(Player.getLocal().bag == null) {
                     ServerPacketSender.getInstance().sendByteN(4);
                     WaitGate.waitMillis(7000L);
                  }

                  // Moves to slot 5's position only when it is more than 22 away on either axis.
                  if(AbilityTable.findNpc(5) != null && (Math.abs(AbilityTable.findNpc(5).posX - Player.getLocal().posX) > 22 || Math.abs(AbilityTable.findNpc(5).posY - Player.getLocal().posY) > 22)) {
                     Player.moveTo(AbilityTable.findNpc(5).posX, AbilityTable.findNpc(5).posY);
                  }

                  AbilityTable.getInstance().openPanel(4);
                  // Never sends more top-type units than there are free slots.
                  int remaining = countEmptyBagSlots();

                  for(int i = 0; i < Player.getLocal().inventory.length; ++i) {
                     Unit unit;
                     if((unit = Player.getLocal().inventory[i]) != null && unit.type.typeId == Player.slotCount - 1 && remaining > 0) {
                        ServerPacketSender.getInstance().sendByteA(unit.upgradeLevel);
                        --remaining;
                     }
                  }

                  if(slotReady) {
                     AutoPlayer.recoverPosition();
                  }

                  if(Player.settingFlag17) {
                     ServerPacketSender.getInstance().sendEmptyCommandP();
                  }
               }

               // while paused (menu 12100: the sleep mode, the screen sheds its effects) a player
               // who no longer moves is nudged back to his spot
               if(GameScreen.currentScreen instanceof AbilityTable && paused) {
                  if(Player.getLocal().posX != lastPlayerX || Player.getLocal().posY != lastPlayerY) {
                     lastPositionChangeTime = System.currentTimeMillis();
                     lastPlayerX = Player.getLocal().posX;
                     lastPlayerY = Player.getLocal().posY;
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

               // Once the experience reaches 90% of the level, the session is dropped. currentScreen is
               // cleared first so no screen runs against the closed connection.
               if(autoEatEnabled && Player.getLocal().exp * 100L / AbilityTable.thresholds[Player.getLocal().level] >= 90L) {
                  currentScreen = null;
                  SocketSession.getInstance().disconnect();
                  GameScreen.instance.resetGameRequest();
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
                     if((unit = Player.getLocal().equipped[i]) != null && unit.effects == null) {
                        ServerPacketSender.getInstance().sendByteIntC(unit.kind, unit.upgradeLevel);
                     }
                  }
               }

               if(AbilityTable.equipMode == 5) {
                  for(int i = 0; i < 5; ++i) {
                     Unit unit;
                     if((unit = Player.getLocal().equipment[i]) != null && unit.effects == null) {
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
               MessageQueue.enqueue(new StringBuilder().append(reportPrefix).append((String)LoadingScreen.pendingMessages.firstElement()).toString(), 80, BitmapFont.fontJ);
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
      int freeSlots = countEmptyInventorySlots();
      boolean needPosBuff = Settings2.isSafeMap(Settings2.mapId);
      Player me = Player.getLocal();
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
                  AbilityTable.setView(4, 0, 0);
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

            if(Settings2.isTownMap(Settings2.mapId)) {
               AbilityTable.setView(6, 1, 1);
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
                  if(Player.getLocal().bag == null) {
                     ServerPacketSender.getInstance().sendByteN(4);
                     TimedWaitGate.awaitSevenSeconds();
                  }

                  int remaining;
                  if((remaining = countEmptyBagSlots()) > 0) {
                     // The mode is set twice, with a wait after each, before the deposit starts.
                     AbilityTable.setView(5, 0, 0);
                     TimedWaitGate.awaitTwoSecondsOrSignal();
                     AbilityTable.setView(5, 0, 0);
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
         RMS.writeBytes(keySettings, out.toByteArray());
      } catch (Exception ignored) {
      }

   }

   /**
    * Returns a new vector of the held units whose typeId equals level. It is empty when none
    * match.
    */
   public static SyncVector getUnitsAtLevel(int level) {
      Unit[] list = Player.getLocal().inventory;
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
      Unit[] list = Player.getLocal().inventory;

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
      if(isEventActive()) {
         RouteScheduler.tradeScheduled = true;
         RouteScheduler.tradePending = false;
         mainScreen.restart();
         pushScreen(mainScreen);
         if(announce && AutoPlayer.isLeaderActive()) {
            ServerPacketSender.getInstance().sendStringB(new StringBuilder().append(statusPrefix).append(RouteScheduler.findLastTarget()).toString());
         }
      } else if(SettingsForm4.autoSave) {
         routeScheduler.startHubRoute();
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
      Player me = Player.getLocal();
      if(System.currentTimeMillis() - lastCheckTime > 2000L) {
         nextId:
         for(int i = 0; i < pendingIds.size(); ++i) {
            int id = ((Integer)pendingIds.elementAt(i)).intValue();
            UnitType unit = UnitTypes.findType((short)id);
            if(hasUnitAtLevel(id)) {
               // keep the id queued while its effect is still running
               for(int j = 0; j < me.effects.size(); ++j) {
                  Effect2 effect;
                  if((effect = (Effect2)me.effects.elementAt(j)) != null && effect.sheet.count == unit.baseValue) {
                     // Moving on to the next id here skips the removal below, so the id is kept
                     // for a later poll.
                     continue nextId;
                  }
               }

               int index;
               if((index = inventorySlotOf(id)) >= 0) {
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

    private static boolean isKickable(Unit u) {
        if (u == null) return false;
        if (u.isNew) return false;
        if (u.isDone) return false;
        // Treats progress as a millisecond timestamp; the unit must have waited at least five
        // seconds since then.
        long elapsed = System.currentTimeMillis() - u.progress;
        if (elapsed < STAR_DELAY_MS) return false;
        int category = u.type.category;
        if (category < 0 || category > 9) return false;
        // Only type ids below 780 and categories 0 to 9 qualify, and only at the awakened rank.
        if (u.type.typeId >= 780) return false;
        if (u.rank != RANK_AWAKENED) return false;
        return isItemReady(u);
    }
    
    /**
     * Null slots are skipped and the first matching type id wins; -1 when none match.
     */
    public static int inventorySlotOf(int typeId) {
        Unit[] units = Player.getLocal().inventory;
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].type.typeId == typeId) {
                return i;
            }
        }
        return -1;
    }
    
    public static boolean matchesTarget(String name) {
        if (statusText == null || isSelfOrPartyMember(name)) {
            return false;
        }
        String currentHost = Player.getLocal().name;
        if (currentHost.equals(statusText)) {
            return containsName(name);
        }
        // Reading the first peer is only attempted when there are at least two peers.
        if (AbilityTable.partyMembers.size() > 1) {
            String secondName = ((Peer) AbilityTable.partyMembers.firstElement()).name;
            return currentHost.equals(secondName) && name.equals(statusText);
        }
        return false;
    }
    
    public static boolean isActive() {
        return paused || autoBattle;
    }
    
    public static void sendMove(int x, int y) {
        // State is reset before the move goes out, and the battle screen is pushed only after
        // sending.
        BattleController.resetState();
        battleState.setTarget(x, y, Settings2.zoneId);
        pushScreen(battleState);
    }
    
    public static void popScreen() {
        TimedWaitGate.releaseAllWaits();
        currentScreen = currentScreen.partner;
    }
    
    public static void closeScreen() {
        // With the return-home task on top the bot stops; any other screen hands over to the
        // return-home task.
        if (currentScreen instanceof ReturnHomeTask) {
            currentScreen = null;
            log(stoppedAtHomeMessage);
        } else {
            mainMenu.setTarget();
            pushScreen(mainMenu);
            log(gameScreenName);
        }
    }
    
    public static boolean isPartyMember(String name) {
        for (int i = 0; i < AbilityTable.partyMembers.size(); i++) {
            Peer p = (Peer) AbilityTable.partyMembers.elementAt(i);
            if (p.name.equals(name)) {
                return true;
            }
        }
        return false;
    }
    
    public static Unit findInventoryUnit(int typeId) {
        Unit[] units = Player.getLocal().inventory;
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].type.typeId == typeId) {
                return units[i];
            }
        }
        return null;
    }
    
    public static void removeFromQueue2(Unit unit) {
        if (unit != null) {
            activeQueue.removeElement(unit);
        }
    }
    
    private static boolean isInWindow(Unit unit) {
        int category = unit.type.category;
        if (category < 0 || category > 9) return false;
        if (unit.type.typeId > 780) return false;
        // Grade must stay below both fontSize and the unit's slot limit, and that limit must reach
        // fontSize.
        if (unit.grade >= fontSize) return false;
        if (unit.slotLimit() < fontSize) return false;
        if (unit.grade >= unit.slotLimit()) return false;
        return true;
    }

    private static void applySchedule() {
        if (!scheduleEnabled) return;
        Calendar cal = Calendar.getInstance();
        // An unrecognised zone id falls back to GMT rather than failing.
        cal.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        boolean inWindow;
        // When start and end share an hour, only minutes from start up to but not including end
        // count, so 10:30 to 10:15 never matches.
        if (scheduleStartHour == scheduleEndHour) {
            inWindow = hour == scheduleStartHour && minute >= scheduleStartMinute && minute < scheduleEndMinute;
        } else if (scheduleStartHour > scheduleEndHour) {
            // window wraps past midnight
            inWindow = (hour == scheduleStartHour && minute >= scheduleStartMinute)
                    || hour > scheduleStartHour
                    || hour < scheduleEndHour
                    || (hour == scheduleEndHour && minute < scheduleEndMinute);
        } else {
            // The end minute is exclusive: 9:15 to 11:30 covers 9:15 through 11:29.
            inWindow = (hour == scheduleStartHour && minute >= scheduleStartMinute)
                    || (hour > scheduleStartHour && hour < scheduleEndHour)
                    || (hour == scheduleEndHour && minute < scheduleEndMinute);
        }
        // Being inside the window disconnects and starts the delay, so the window marks time spent
        // offline.
        if (inWindow) {
            SocketSession.getInstance().disconnect();
            GameController.startBot();
        }
    }
    
    public static void loadModeSettings() {
        try {
            byte[] data = RMS.readBytes(modeSettingsKey);
            // Records shorter than two bytes keep the current values.
            if (data != null && data.length >= 2) {
                enabled2 = data[0] != 0;
                gameMode = data[1] & 0xFF;
                // Only modes 0 and 1 are accepted; a stored 2 becomes 0.
                if (gameMode != 0 && gameMode != 1) {
                    gameMode = 0;
                }
            }
        } catch (Exception e) {
            // unreadable settings keep the defaults
        }
    }

    // ---- The text table, the start-up loading and the helpers the rest of the bot calls.

    static
    {
        // The task screens the command handlers and the worker loop push. A screen kept under two
        // names is one object.
        currentBattle = new BattleState();
        battleState = currentBattle;
        missionScene = currentBattle;
        routeScheduler = new RouteScheduler();
        mainScreen = new ScriptTask();
        mainMenu = new ReturnHomeTask();
        networkHandler = new RetryStateMachine();
        navScreen = new SessionTask();
        sessionTask = navScreen;
        pendingItem = new QuestStepRoute();
        battleController = new QuestStepWait();
        listController = new QuestStepItem();
        queueTask = new ConnectTask2();
        dispatcher = new AttackTask();
        activeView = gatherTask;
        mapRenderer = huntTask;
        inputHandler = patrolTask;
        activeScreen = new AutoPlayer2();
        resourceLoader = new RoundRunner();
        dialogHandler = new Fighter();
        chatManager = new ChatManager();
        screenLayout = new AutoPlayScene();
        bandScreen = new MoveTask();
        screenLayoutB = bandScreen;
        autoFightTask = activeScreen;
        positionTask = patrolTask;
        // No run position is known until restartRun records one.
        lastX = -1;
        lastY = -1;
    }

    /**
     * Creates the lists the bot fills, ties the per-map waypoint queues to the bucket
     * vectors that saveBuckets stores, and reads back the team that saveState writes (the leader's
     * name, empty for none, a count byte and the member names) and the team mode.
     */
    private static void loadLists()
    {
        items = new SyncVector();
        pendingIds = new SyncVector();
        activeQueue = new SyncVector();
        watchedIds = new SyncVector();
        bufferQueues = bucketKeys;
        bufferSizes = bucketValues;
        byte[] data;
        if((data = RMS.readBytes(saveKey)) != null)
        {
            try
            {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                if((statusText = dis.readUTF()).length() == 0)
                    statusText = null;
                int count = dis.readByte();
                for(int i = 0; i < count; i++)
                    items.addElement(dis.readUTF());
                dis.close();
            } catch(Exception ex)
            {
            }
        }
        loadModeSettings();
    }

    /**
     * Reads back what the menu panel and the chat console store: the switches (1 on, -1 off), the
     * sell/discard mode, the numbers typed into the panel, the route settings and the protection
     * thresholds of the options panel. A missing or unreadable value
     * keeps its default.
     */
    private static void loadPanelState()
    {
        optionEnabled = RMS.readInt(keyWaypointMode) == 1;
        silentOptionEnabled = RMS.readInt(keyQuiet) == 1;
        alertEnabled = RMS.readInt(keyAlert) == 1;
        shareEnabled = RMS.readInt(keyShare) == 1;
        autoEatEnabled = RMS.readInt(keyAutoEat) == 1;
        chatEnabled = RMS.readInt(keyChat) == 1;
        logEnabled = RMS.readInt(keyLog) == 1;
        autoSortEnabled = RMS.readInt(keyAutoSort) == 1;
        botFlag = RMS.readInt(keyBotFlag) == 1;
        int mode;
        if((mode = RMS.readInt(keyActionLimit)) >= 0 && mode <= 3)
            actionLimit = mode;
        healThreshold = -1;
        fieldNumber = 1000;
        try
        {
            String value;
            if((value = RMS.readString(keyHealThreshold)) != null)
                healThreshold = Integer.parseInt(value);
            if((value = RMS.readString(keyGraphicsMode)) != null)
                fieldWidth = Integer.parseInt(value);
            if((value = RMS.readString(keyFieldNumber)) != null)
                fieldNumber = Integer.parseInt(value);
            if((value = RMS.readString(keyCheckInterval)) != null)
                lastCheckTime3 = Long.parseLong(value);
            if((value = RMS.readString(keyEventTime)) != null)
                nextEventTime = Long.parseLong(value);
        } catch(Exception ex)
        {
        }
        // Only the three image sets 0, 1 and 2 exist.
        if(fieldWidth < 0 || fieldWidth > 2)
            fieldWidth = 0;
        Settings.load();
        OptionsScreen.loadSettings();
    }

    /**
     * Assigns the hidden texts: the chat command words, the messages, and the record keys the
     * static block reads right after this call.
     */
    private static void initStrings()
    {
        modeSettingsKey = decodeBytes(new byte[0]);
        stoppedAtHomeMessage = decodeBytes(new byte[0]);
        keyRefreshInterval = decodeBytes(new byte[0]);
        layoutTag = decodeBytes(new byte[0]);
        keySchedule = decodeBytes(new byte[0]);
        logRequestSeparator = decodeBytes(new byte[0]);
        keyAckTimeout = decodeBytes(new byte[0]);
        keyProfileIndex = decodeBytes(new byte[0]);
        keyEvent = decodeBytes(new byte[0]);
        keyAutoRepair = decodeBytes(new byte[0]);
        keyAutoBuff = decodeBytes(new byte[0]);
        keyLegacyLayout = decodeBytes(new byte[0]);
        keyAutoReconnect = decodeBytes(new byte[0]);
        keyBuckets = decodeBytes(new byte[0]);
        keyLootFilter = decodeBytes(new byte[0]);
        keyHistory = decodeBytes(new byte[0]);
        logRequestPrefix = decodeBytes(new byte[0]);
        keyAutoRevive = decodeBytes(new byte[0]);
        keyLayout = decodeBytes(new byte[0]);
        logSendPrefix = decodeBytes(new byte[0]);
        defaultRefreshIntervalText = decodeBytes(new byte[0]);
        keyAutoChat = decodeBytes(new byte[0]);
        keyDaily = decodeBytes(new byte[0]);
        keyAutoEvent = decodeBytes(new byte[0]);
        logSendDelayLabel = decodeBytes(new byte[0]);
        keyFrameDelay = decodeBytes(new byte[0]);
        keyShowLog = decodeBytes(new byte[0]);
        keyAutoAccept = decodeBytes(new byte[0]);
        keyAutoPickup = decodeBytes(new byte[0]);
        keySettings = decodeBytes(new byte[0]);
        keyBaseDelay = decodeBytes(new byte[0]);
        logSendIntervalLabel = decodeBytes(new byte[0]);
        keyAttackDelay = decodeBytes(new byte[0]);
        keyAutoSell = decodeBytes(new byte[0]);
        keySound = decodeBytes(new byte[0]);
        keyAutoMode = decodeBytes(new byte[0]);
        keyAutoHeal = decodeBytes(new byte[0]);
        flagOnText = decodeBytes(new byte[0]);
        refillStatusSuffix = decodeBytes(new byte[0]);
        statusPrefix = decodeBytes(new byte[0]);
        startPrefix = decodeBytes(new byte[0]);
        travelPrefix = decodeBytes(new byte[0]);
        saveKey = decodeBytes(new byte[0]);
        logPrefix = decodeBytes(new byte[0]);
        addEntryLogMiddle = decodeBytes(new byte[0]);
        openMessage = decodeBytes(new byte[0]);
        closeMessage = decodeBytes(new byte[0]);
        addEntryMessage = decodeBytes(new byte[0]);
        cmdSetX = decodeBytes(new byte[0]);
        cmdSetY = decodeBytes(new byte[0]);
        cmdSkipTrue = decodeBytes(new byte[0]);
        cmdSetRoom = decodeBytes(new byte[0]);
        cmdMove = decodeBytes(new byte[0]);
        clearMessage = decodeBytes(new byte[0]);
        namePrefix = decodeBytes(new byte[0]);
        modeNameOne = decodeBytes(new byte[0]);
        cmdClearEntries = decodeBytes(new byte[0]);
        modeNameDefault = decodeBytes(new byte[0]);
        messageSuffix = decodeBytes(new byte[0]);
        setOkMessage = decodeBytes(new byte[0]);
        cmdAddEntry = decodeBytes(new byte[0]);
        travelErrorPrefix = decodeBytes(new byte[0]);
        modeNameTwo = decodeBytes(new byte[0]);
        modeNameThree = decodeBytes(new byte[0]);
        cmdToggleFlag = decodeBytes(new byte[0]);
        trueToken = decodeBytes(new byte[0]);
        cmdResize = decodeBytes(new byte[0]);
        relocateElapsedLabel = decodeBytes(new byte[0]);
        arrivedLevelLabel = decodeBytes(new byte[0]);
        timeZoneId = decodeBytes(new byte[0]);
        nodeRetryLabel = decodeBytes(new byte[0]);
        tollFailedLabel = decodeBytes(new byte[0]);
        returnFailedLabel = decodeBytes(new byte[0]);
        pickupLabel = decodeBytes(new byte[0]);
        restorePositionLabel = decodeBytes(new byte[0]);
        pickupPositionLabel = decodeBytes(new byte[0]);
        relocateStartLabel = decodeBytes(new byte[0]);
        nodeMismatchLabel = decodeBytes(new byte[0]);
        travelElapsedLabel = decodeBytes(new byte[0]);
        tollLevelLabel = decodeBytes(new byte[0]);
        noMapItemLabel = decodeBytes(new byte[0]);
        pickupDoneLabel = decodeBytes(new byte[0]);
        returnLevelLabel = decodeBytes(new byte[0]);
        missingUnitSuffix = decodeBytes(new byte[0]);
        commandErrorSeparator = decodeBytes(new byte[0]);
        nodeReachedLabel = decodeBytes(new byte[0]);
        restorePositionSuffix = decodeBytes(new byte[0]);
        relocateNextLevelLabel = decodeBytes(new byte[0]);
        relocatePositionLabel = decodeBytes(new byte[0]);
        coordsCommandPrefix = decodeBytes(new byte[0]);
        nodeRetryCountLabel = decodeBytes(new byte[0]);
        nodeExpectedLabel = decodeBytes(new byte[0]);
        nodeRetrySuffix = decodeBytes(new byte[0]);
        closeBoxLabel = decodeBytes(new byte[0]);
        missingUnitLabel = decodeBytes(new byte[0]);
        commandErrorPrefix = decodeBytes(new byte[0]);
        msgWaypointsCleared = decodeBytes(new byte[0]);
        msgTimesSuffix = decodeBytes(new byte[0]);
        msgAutoSellCancelled = decodeBytes(new byte[0]);
        cmdAlert = decodeBytes(new byte[0]);
        keyLog = decodeBytes(new byte[0]);
        cmdSweepAll = decodeBytes(new byte[0]);
        msgPrefix = decodeBytes(new byte[0]);
        cmdLayout = decodeBytes(new byte[0]);
        msgCustomValue = decodeBytes(new byte[0]);
        msgPerHour = decodeBytes(new byte[0]);
        msgSessionStarted = decodeBytes(new byte[0]);
        cmdExplore = decodeBytes(new byte[0]);
        msgMoveDown = decodeBytes(new byte[0]);
        msgMemoryLimit = decodeBytes(new byte[0]);
        msgSelected = decodeBytes(new byte[0]);
        msgNotFound = decodeBytes(new byte[0]);
        msgMemoryLimitSuffix = decodeBytes(new byte[0]);
        msgExpIn = decodeBytes(new byte[0]);
        cmdMemoryLimit = decodeBytes(new byte[0]);
        msgRepeatPrefix = decodeBytes(new byte[0]);
        msgShareOff = decodeBytes(new byte[0]);
        cmdClearStore = decodeBytes(new byte[0]);
        cmdQuiet = decodeBytes(new byte[0]);
        msgRefresh = decodeBytes(new byte[0]);
        msgRetryStopped = decodeBytes(new byte[0]);
        msgGatherOn = decodeBytes(new byte[0]);
        msgUnfreeze = decodeBytes(new byte[0]);
        cmdTaskLevel = decodeBytes(new byte[0]);
        cmdRangeSettings = decodeBytes(new byte[0]);
        cmdFreezeAll = decodeBytes(new byte[0]);
        msgPercent = decodeBytes(new byte[0]);
        msgLayoutB1 = decodeBytes(new byte[0]);
        packetClearWaypoints = decodeBytes(new byte[0]);
        msgGcLc = decodeBytes(new byte[0]);
        msgWaypointMap = decodeBytes(new byte[0]);
        msgGained = decodeBytes(new byte[0]);
        cmdAutoSort = decodeBytes(new byte[0]);
        keyHealThreshold = decodeBytes(new byte[0]);
        msgGcEntry = decodeBytes(new byte[0]);
        cmdTeleportTemplate = decodeBytes(new byte[0]);
        msgShareOn = decodeBytes(new byte[0]);
        keyAlert = decodeBytes(new byte[0]);
        cmdGatherOn = decodeBytes(new byte[0]);
        cmdUseItem5 = decodeBytes(new byte[0]);
        cmdAddItem = decodeBytes(new byte[0]);
        cmdGcEntry = decodeBytes(new byte[0]);
        cmdEditor = decodeBytes(new byte[0]);
        msgNoTarget = decodeBytes(new byte[0]);
        msgAutoFightStopped = decodeBytes(new byte[0]);
        msgHealThreshold = decodeBytes(new byte[0]);
        msgWaypointCount = decodeBytes(new byte[0]);
        cmdFreezeMobs = decodeBytes(new byte[0]);
        cmdRouteToggle = decodeBytes(new byte[0]);
        msgLoop = decodeBytes(new byte[0]);
        titleItemFilter = decodeBytes(new byte[0]);
        msgGcCk = decodeBytes(new byte[0]);
        msgGcHr = decodeBytes(new byte[0]);
        keyAutoEat = decodeBytes(new byte[0]);
        packetShare = decodeBytes(new byte[0]);
        cmdUnfreeze = decodeBytes(new byte[0]);
        msgTeamAdd = decodeBytes(new byte[0]);
        cmdCustomValue = decodeBytes(new byte[0]);
        cmdPosition = decodeBytes(new byte[0]);
        msgTeamNotFound = decodeBytes(new byte[0]);
        cmdRefresh = decodeBytes(new byte[0]);
        cmdItemFilter = decodeBytes(new byte[0]);
        cmdTeamTeleportTemplate = decodeBytes(new byte[0]);
        cmdInfoForm = decodeBytes(new byte[0]);
        msgFreezeAll = decodeBytes(new byte[0]);
        msgTooSoon = decodeBytes(new byte[0]);
        cmdShowList = decodeBytes(new byte[0]);
        msgNoSavedTask = decodeBytes(new byte[0]);
        msgItemAdded = decodeBytes(new byte[0]);
        cmdRepeat = decodeBytes(new byte[0]);
        packetAddWaypoint = decodeBytes(new byte[0]);
        msgNoTaskRunning = decodeBytes(new byte[0]);
        msgSameZone = decodeBytes(new byte[0]);
        msgRepeatInfix = decodeBytes(new byte[0]);
        labelAutoEat = decodeBytes(new byte[0]);
        msgIn = decodeBytes(new byte[0]);
        msgSessionStopped = decodeBytes(new byte[0]);
        msgMoveRight = decodeBytes(new byte[0]);
        cmdLayoutB = decodeBytes(new byte[0]);
        msgLayoutB2 = decodeBytes(new byte[0]);
        cmdClose = decodeBytes(new byte[0]);
        msgTeamFound = decodeBytes(new byte[0]);
        msgGatherOff = decodeBytes(new byte[0]);
        msgHealOff = decodeBytes(new byte[0]);
        msgAutoFightStarted = decodeBytes(new byte[0]);
        msgWrongMap = decodeBytes(new byte[0]);
        msgCannotUseHere = decodeBytes(new byte[0]);
        msgFound = decodeBytes(new byte[0]);
        keyAutoSort = decodeBytes(new byte[0]);
        msgPositionStarted = decodeBytes(new byte[0]);
        msgFreezeMobs = decodeBytes(new byte[0]);
        msgStoreCleared = decodeBytes(new byte[0]);
        cmdClearWaypoints = decodeBytes(new byte[0]);
        msgNoRouteName = decodeBytes(new byte[0]);
        cmdUseAll = decodeBytes(new byte[0]);
        cmdHealThreshold = decodeBytes(new byte[0]);
        msgRefreshFull = decodeBytes(new byte[0]);
        cmdOptions = decodeBytes(new byte[0]);
        msgTemplateSuffix = decodeBytes(new byte[0]);
        msgRouteOff = decodeBytes(new byte[0]);
        msgGcOs = decodeBytes(new byte[0]);
        cmdGuard = decodeBytes(new byte[0]);
        labelLog = decodeBytes(new byte[0]);
        msgIdSuffix = decodeBytes(new byte[0]);
        strOff = decodeBytes(new byte[0]);
        cmdSweepCount = decodeBytes(new byte[0]);
        cmdAddWaypoint = decodeBytes(new byte[0]);
        cmdAutoEat = decodeBytes(new byte[0]);
        cmdAutoFight = decodeBytes(new byte[0]);
        cmdAutoRefill = decodeBytes(new byte[0]);
        cmdBotFlag = decodeBytes(new byte[0]);
        cmdCycleMode = decodeBytes(new byte[0]);
        cmdDialog = decodeBytes(new byte[0]);
        cmdEditorAlt = decodeBytes(new byte[0]);
        cmdEditorAlt2 = decodeBytes(new byte[0]);
        cmdExpRate = decodeBytes(new byte[0]);
        cmdFreezeSelf = decodeBytes(new byte[0]);
        cmdGatherOff = decodeBytes(new byte[0]);
        cmdGoToTarget = decodeBytes(new byte[0]);
        cmdHint = decodeBytes(new byte[0]);
        cmdItemTask = decodeBytes(new byte[0]);
        cmdLayoutAlt = decodeBytes(new byte[0]);
        cmdLoop = decodeBytes(new byte[0]);
        cmdMonitor = decodeBytes(new byte[0]);
        cmdNameList = decodeBytes(new byte[0]);
        cmdNameListForm = decodeBytes(new byte[0]);
        cmdPercent = decodeBytes(new byte[0]);
        cmdQuestStep = decodeBytes(new byte[0]);
        cmdRebuild = decodeBytes(new byte[0]);
        cmdRepeatAction = decodeBytes(new byte[0]);
        cmdRestartRun = decodeBytes(new byte[0]);
        cmdRoute = decodeBytes(new byte[0]);
        cmdSelectTaskType = decodeBytes(new byte[0]);
        cmdShare = decodeBytes(new byte[0]);
        cmdTargetDialog = decodeBytes(new byte[0]);
        cmdTargetSettings = decodeBytes(new byte[0]);
        cmdTeamTeleport = decodeBytes(new byte[0]);
        cmdToggleMain = decodeBytes(new byte[0]);
        cmdUseCount = decodeBytes(new byte[0]);
        keyActionLimit = decodeBytes(new byte[0]);
        keyBotFlag = decodeBytes(new byte[0]);
        keyChat = decodeBytes(new byte[0]);
        keyQuiet = decodeBytes(new byte[0]);
        keyShare = decodeBytes(new byte[0]);
        keyWaypointMode = decodeBytes(new byte[0]);
        keyGraphicsMode = decodeBytes(new byte[0]);
        keyFieldNumber = decodeBytes(new byte[0]);
        keyCheckInterval = decodeBytes(new byte[0]);
        keyEventTime = decodeBytes(new byte[0]);
        labelAutoSort = decodeBytes(new byte[0]);
        labelChat = decodeBytes(new byte[0]);
        labelItemFilterOk = decodeBytes(new byte[0]);
        msgAlertOff = decodeBytes(new byte[0]);
        msgAlertOn = decodeBytes(new byte[0]);
        msgAutoRefill = decodeBytes(new byte[0]);
        msgBadValue = decodeBytes(new byte[0]);
        msgChatOff = decodeBytes(new byte[0]);
        msgChatOn = decodeBytes(new byte[0]);
        msgCritChance = decodeBytes(new byte[0]);
        msgExpInfix = decodeBytes(new byte[0]);
        msgFreezeSelf = decodeBytes(new byte[0]);
        msgGcEg = decodeBytes(new byte[0]);
        msgGcHs = decodeBytes(new byte[0]);
        msgGcKj = decodeBytes(new byte[0]);
        msgGcOz = decodeBytes(new byte[0]);
        msgGcSz = decodeBytes(new byte[0]);
        msgGcTn = decodeBytes(new byte[0]);
        msgInviting = decodeBytes(new byte[0]);
        msgItemFilterOff = decodeBytes(new byte[0]);
        msgItemFilterOn = decodeBytes(new byte[0]);
        msgLayoutB0 = decodeBytes(new byte[0]);
        msgMainStarted = decodeBytes(new byte[0]);
        msgMainStopped = decodeBytes(new byte[0]);
        msgMapNumber = decodeBytes(new byte[0]);
        msgMaxItems = decodeBytes(new byte[0]);
        msgMemoryLimitSet = decodeBytes(new byte[0]);
        msgMemoryLimitSetSuffix = decodeBytes(new byte[0]);
        msgMode = decodeBytes(new byte[0]);
        msgMoveLeft = decodeBytes(new byte[0]);
        msgMoveUp = decodeBytes(new byte[0]);
        msgNoEvents = decodeBytes(new byte[0]);
        msgNoExpTask = decodeBytes(new byte[0]);
        msgNoRunPosition = decodeBytes(new byte[0]);
        msgNoSlot = decodeBytes(new byte[0]);
        msgNoTaskLevel = decodeBytes(new byte[0]);
        msgNoTheme = decodeBytes(new byte[0]);
        msgNotLeader = decodeBytes(new byte[0]);
        msgNotTeamLeader = decodeBytes(new byte[0]);
        msgQuietOff = decodeBytes(new byte[0]);
        msgQuietOn = decodeBytes(new byte[0]);
        msgRepeatNeedsCount = decodeBytes(new byte[0]);
        msgRetryStarted = decodeBytes(new byte[0]);
        msgRouteOn = decodeBytes(new byte[0]);
        msgRouteStarting = decodeBytes(new byte[0]);
        msgRunPosition = decodeBytes(new byte[0]);
        msgSaved = decodeBytes(new byte[0]);
        msgSelectedTaskType = decodeBytes(new byte[0]);
        msgSlot = decodeBytes(new byte[0]);
        msgSpawnRate = decodeBytes(new byte[0]);
        msgStatusLine = decodeBytes(new byte[0]);
        msgLowHpAlert = decodeBytes(new byte[0]);
        msgStored = decodeBytes(new byte[0]);
        msgStoredSuffix = decodeBytes(new byte[0]);
        msgStoredWith = decodeBytes(new byte[0]);
        msgTaskCleared = decodeBytes(new byte[0]);
        msgTaskRestored = decodeBytes(new byte[0]);
        msgTeamCleared = decodeBytes(new byte[0]);
        msgTeamMode = decodeBytes(new byte[0]);
        msgTeamUsage = decodeBytes(new byte[0]);
        msgWrongMapPrefix = decodeBytes(new byte[0]);
        msgWrongMapSuffix = decodeBytes(new byte[0]);
        msgWrongZone = decodeBytes(new byte[0]);
        packetTeleport = decodeBytes(new byte[0]);
        repeatCommand = decodeBytes(new byte[0]);
        strOn = decodeBytes(new byte[0]);
        reportCommandText = decodeBytes(new byte[0]);
        savedDataStoreName = decodeBytes(new byte[0]);
        disconnectReplySuffix = decodeBytes(new byte[0]);
        rateReportPrefix = decodeBytes(new byte[0]);
        disconnectLogPrefix = decodeBytes(new byte[0]);
        enabledText = decodeBytes(new byte[0]);
        disconnectReplyPrefix = decodeBytes(new byte[0]);
        disconnectLogSuffix = decodeBytes(new byte[0]);
        disabledText = decodeBytes(new byte[0]);
        shieldLabelText = decodeBytes(new byte[0]);
        separatorText = decodeBytes(new byte[0]);
        ejectText = decodeBytes(new byte[0]);
        statusPrefixText = decodeBytes(new byte[0]);
        goldFormatText = decodeBytes(new byte[0]);
        levelLabelText = decodeBytes(new byte[0]);
        perHourSuffix = decodeBytes(new byte[0]);
        busyText = decodeBytes(new byte[0]);
        bulkActionPrefix = decodeBytes(new byte[0]);
        routeTaskMessage = decodeBytes(new byte[0]);
        fullAmountSuffix = decodeBytes(new byte[0]);
        reportPrefix = decodeBytes(new byte[0]);
        statMessagePrefix = decodeBytes(new byte[0]);
        messageSeparator = decodeBytes(new byte[0]);
        timedEventMessage = decodeBytes(new byte[0]);
        moveTargetMessage = decodeBytes(new byte[0]);
        gameScreenName = decodeBytes(new byte[0]);
        keySlots = decodeBytes(new byte[0]);
    }

    /**
     * Starts the restock state when it may start, and reports whether it is running; while it
     * is, the worker loop leaves the current task alone.
     */
    private static boolean checkSessionActive()
    {
        checkAutoStart(false);
        return checkAutoActive();
    }

    /**
     * Brings the queued units up to date with the inventory, then works through them.
     */
    private static void useItems()
    {
        refreshSelection();
        useBatches();
    }

    /**
     * The auto state may not run while the bot is paused, while no player is in the world, or
     * while a patrol, return-home or gathering screen is on top.
     */
    private static boolean isAutoBlocked()
    {
        return paused || Player.getLocal() == null || isBusyState();
    }

    /**
     * A restock can start or go on only with a living player and a free inventory slot for what
     * is bought.
     */
    private static boolean canAutoStart()
    {
        Player player = Player.getLocal();
        return player != null && player.hp > 0 && countEmptyInventorySlots() > 0;
    }

    /**
     * The supplies held: the inventory slots of the item auto-buy restocks.
     */
    private static int getSupplyCount()
    {
        return countItemsById(Player.autoBuyItemId);
    }

    /**
     * Within 22 units on both axes, the distance at which the other tasks use an NPC without
     * walking to it.
     */
    static boolean isNearNpc(Player npc)
    {
        Player self = Player.getLocal();
        return Math.abs(npc.posX - self.posX) <= 22 && Math.abs(npc.posY - self.posY) <= 22;
    }

    /**
     * Applies the freeze switches at once: a frozen player drops what it was doing and stays on
     * the spot it stands on.
     */
    private static void applyFreeze()
    {
        Player self;
        if(freezeSelf && (self = Player.getLocal()) != null)
        {
            self.clearState();
            Player.moveTo(self.posX, self.posY);
        }
    }

    /**
     * Opens the form that edits the zones TargetSettings cycles through, as menu 7777 does.
     */
    private static void openTargetSettings()
    {
        Display.getDisplay(GameMidlet.instance).setCurrent(new OptionsForm());
    }

    /**
     * The local version of the report handleCommand sends by private message: gold and exp per
     * hour since the running task began, the server and the level.
     */
    private static void reportStatus()
    {
        Player player = Player.getLocal();
        if(currentScreen == null || player == null)
        {
            log(msgNoTaskRunning);
            return;
        }
        long seconds = (System.currentTimeMillis() - currentScreen.startTime) / 1000L;
        if(seconds <= 0L)
        {
            log(msgTooSoon);
            return;
        }
        log(rateReportPrefix + (player.gold - currentScreen.startGold) * 3600L / seconds + perHourSuffix);
        log(rateReportPrefix + (player.exp - currentScreen.startExp) * 3600L / seconds * 10000L / AbilityTable.thresholds[player.level] / 100.0F + "%");
        log(statusPrefixText + GameMidlet.extraText + separatorText + GameMidlet.appId);
        log(levelLabelText + player.level);
    }

    /**
     * Scheduler mode 0: at most once a minute, logs the map, zone, position, hp and level. With
     * alerts on, a warning follows at most every five minutes while hp is below half.
     */
    private static void logPlayerStatus()
    {
        long now = System.currentTimeMillis();
        Player player = Player.getLocal();
        if(player == null || now - lastStatusLogTime < 60000L)
            return;
        lastStatusLogTime = now;
        log(new StringBuilder(msgStatusLine).append(Settings2.mapId).append('/').append(Settings2.zoneId).append(" (").append(player.posX).append(',')
                .append(player.posY).append(") ").append(player.hp).append('/').append(player.maxHp).append(' ').append(player.level).toString());
        if(alertEnabled && player.hp < player.maxHp / 2 && now - lastAlertTime >= 300000L)
        {
            lastAlertTime = now;
            log(msgLowHpAlert + player.hp + "/" + player.maxHp);
        }
    }

    /**
     * Runs after the sell/discard scan. At the trader (amended) the trip ends once nothing the mode
     * sells is left. Elsewhere, in the sell modes (actionLimit 2 and up), a bag with three or fewer
     * free slots holding such items sends the player back to town, at most once a minute.
     */
    private static void updateAutoMode(boolean amended)
    {
        long now = System.currentTimeMillis();
        if(amended)
        {
            if(autoAttackActive && !hasUsableItem())
            {
                autoAttackActive = false;
                autoAttackStartTime = 0L;
            }
            return;
        }
        if(actionLimit < 2 || countEmptyInventorySlots() > 3 || now - lastAutoAttackTime < 60000L || !hasUsableItem())
            return;
        lastAutoAttackTime = now;
        autoAttackActive = true;
        autoAttackStartTime = now;
        AutoPlayer.recoverPosition();
    }

    /**
     * Takes the spot the player stands on as the run position that auto-refill needs, and starts
     * the refill count of the run over.
     */
    private static void restartRun()
    {
        Player player;
        if((player = Player.getLocal()) == null)
            return;
        lastX = player.posX;
        lastY = player.posY;
        runFlag = true;
        runResumed = false;
        comboCount = 0;
        log(msgRunPosition + lastX + "," + lastY);
    }

    /**
     * Stores the team mode and the name source as the two bytes loadModeSettings reads, and the
     * leader and member names through saveState.
     */
    public static void save()
    {
        try
        {
            RMS.writeBytes(modeSettingsKey, new byte[]{(byte) (enabled2 ? 1 : 0), (byte) gameMode});
        } catch(Exception ex)
        {
        }
        saveState();
    }
}
