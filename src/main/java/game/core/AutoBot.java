package game.core;

/**
 * All of this class's state is static except startTime and lastRunTime. Every AutoBot instance
 * therefore reads and writes the same fields, and the public ones can be changed from any class
 * without locking.
 */
public class AutoBot implements Runnable {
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
    private static DialogHandler dialogHandler;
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
    private static long lastActionTime;
    private static String encryptedText033;
    private static String encryptedText034;
    private static String encryptedText035;
    public static int autoMode;
    private static String encryptedText036;
    private static String encryptedText037;
    public static int lastSlot;
    private static String encryptedText038;
    private static String encryptedText039;
    private static boolean autoSortEnabled;
    private static String encryptedText040;
    private static String encryptedText041;
    private static String encryptedText042;
    private static String encryptedText043;
    public static QuestStepRoute pendingItem;
    private static String encryptedText044;
    private static String encryptedText045;
    private static String encryptedText046;
    private static String encryptedText047;
    private static int loopCount;
    public static int gameMode;
    private static String encryptedText048;
    public static boolean autoAttack;
    private static String encryptedText049;
    private static String encryptedText050;
    public static SessionTask navScreen;
    private static String encryptedText051;
    public static boolean autoRefillEnabled;
    private static String encryptedText052;
    private static boolean paused;
    private static String encryptedText053;
    /**
     * Entries are plain ints. Being a public static array, its elements can be changed in place by
     * any class without replacing the reference.
     */
    public static int[] itemIdList;
    public static boolean enabled;
    private static String encryptedText054;
    private static boolean logEnabled;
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
    private static RouteScheduler routeScheduler;
    private static long lastChangeTime;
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
    private static String encryptedText092;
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
    public static MissionScene currentBattle;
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
    private static HuntTask huntTask;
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
    public static ObjectList items;
    private static String encryptedText173;
    private static String encryptedText174;
    public static boolean ejectOnPause;
    public static boolean autoSellPending;
    private static String encryptedText175;
    private static String encryptedText176;
    private static String encryptedText177;
    private static String encryptedText178;
    private static String encryptedText179;
    private static String encryptedText180;
    public static boolean pauseOnItemGain;
    private static String encryptedText181;
    private static GatherTask activeView;
    /**
     * Like startTime, this is an instance field, so its value belongs to one AutoBot and is not
     * shared through instance.
     */
    private long lastRunTime;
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
    private static ObjectList pendingQueue;
    public static boolean useHighFps;
    private static String encryptedText206;
    private static ObjectList pendingIds;
    private static String encryptedText207;
    private static int routeIndex;
    public static int spareCount;
    private static String encryptedText208;
    public static long nextEventTime;
    private static String encryptedText209;
    public static boolean busy;
    private static RoundRunner resourceLoader;
    private static String encryptedText210;
    private static ScreenLayout screenLayout;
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
    public static ObjectList[] bufferQueues;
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
    private static ObjectList activeQueue;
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
    public static ObjectList[] bufferLists;
    private static String encryptedText306;
    private static String encryptedText307;
    private static String encryptedText308;
    private static String encryptedText309;
    private static String encryptedText310;
    private static String encryptedText311;
}
