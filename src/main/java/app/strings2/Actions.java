/*
 * Runs the game's canvas: it renders frames, takes key and pointer input, dispatches dialog button
 * commands and drives the main loop, keeping most shared UI state in static fields. The
 * constructor attaches itself to Screens.canvas as the renderer, measures the screen and loads
 * marker, splash and button images; startThread then runs run(), which ticks timers, updates the
 * popup and current screen, and repaints at a fixed frame time. Key and pointer callbacks only
 * record flags and coordinates, which screens poll later through the isPointer* helpers and the
 * flag arrays. The show* helpers build DialogScreen buttons whose command ids come back through
 * handleCommand, which mostly forwards text-field contents to PacketSender. setLevel must run
 * before paintBackground, because it loads the parallax layer images and computes the positions
 * the painter reads.
 */
package app.strings2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actions extends ScreenRenderer implements ActionListener, Runnable {

    /**
     * One wrapper is reused for every frame; paintScreen swaps in the platform Graphics object at
     * the start of each paint.
     */
    private ScaledGraphics graphicsWrapper = new ScaledGraphics();
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Last pointer position in screen coordinates, updated on press, drag and release; the
     * hit-test helpers read it.
     */
    public static int pointerX;
    public static int pointerY;
    /**
     * Position where the current press began; onPointerDragged measures drag distance from here.
     */
    public static int pressX;
    public static int pressY;
    /**
     * Half the screen size, using integer division, so a 241-pixel-wide screen gives centerX 120.
     */
    public static int centerX;
    public static int centerY;
    /**
     * Shared singleton; the constructor stores itself here, and dialog buttons built in static
     * helpers use it as their listener.
     */
    public static Actions instance;
    /**
     * Background theme picked by setLevel; -1 until the first setLevel call, and paintBackground
     * groups themes into the ranges 0-1, 2-6 and 7-16.
     */
    public static int themeIndex;
    public static Image cursorImage;
    public static MainMenuScreen saveManager;
    public static Background rendererHolder;
    public static int buttonHeight;
    public static PacketHandler screenConfig;
    public static boolean isSmallScreen;
    public static GameScreen currentScreen;
    /**
     * Active modal popup; while it is non-null it receives all released keys, is drawn in place of
     * the message box, and its update runs every loop tick.
     */
    public static PlayerControls popupScreen;
    /**
     * Printable key code from the latest release, or 0; presses and popup-consumed releases reset
     * it.
     */
    public static int lastKeyCode;
    /**
     * Per-slot flags set on key release; clearKeyFlags resets them, so each one marks a single
     * release.
     */
    public static boolean[] keyTapFlags;
    public static int shakeTimer;
    /**
     * When true, marker sprites, touch slots and background layer images are skipped; set from the
     * record store at construction on devices without pointer input.
     */
    public static boolean isFirstRun;
    /**
     * Set on pointer release so hit tests still match the release position after pointerDown is
     * cleared; clearKeyFlags resets it.
     */
    public static boolean pointerPending;
    /**
     * True from press until the pointer drags 10 pixels or more away from the press point, so it
     * tells a tap from a drag.
     */
    public static boolean touchActive;
    public static InputScreen bottomMenu;
    public static DialogScreen dialogScreen;
    public static ProfileMenu sessionManager;
    public static TextScreen inputScreen;
    public static int buttonWidth;
    public static boolean running;
    public static Image[] buttonImages;
    public static int fadeTimer;
    public static boolean keysEnabled;
    public static boolean touchSupported;
    public static boolean paused;
    /**
     * Declared volatile, so a write from one thread is seen by another, for example the UI
     * callback thread and the loop thread.
     */
    public static volatile int pendingAction;
    public static boolean useAltStats;
    public static boolean isTransitioning;
    public static AccountScreen mainMenuScreen;
    /**
     * Set by resume and acted on by the loop thread, so the reset runs inside run() and not on the
     * thread that called resume.
     */
    private boolean pendingReset;
    /**
     * Time of the latest pointer press or key release; 0 at start, so isIdleLongEnough is true
     * until the first input arrives.
     */
    private static long lastInputTime;
    public static boolean pointerDown;
    public static boolean isLargeScreen;
    /**
     * Counts loop iterations; run() resets it after 10000, and animations such as the flash,
     * loading frames and overlay drift use it modulo small numbers.
     */
    public static int idleTicks;
    public static Image iconImage;
    /**
     * Slots 0-11 follow keys 0-9, * and #, and slots 12 and 13 follow the two negative key-code
     * pairs; direction keys share the digit slots 2, 4, 6 and 8.
     */
    public static boolean[] keyDownFlags;
    /**
     * Set on key press and never cleared by the code here, so a true value only says the key was
     * pressed at least once.
     */
    private static boolean[] keyHeldFlags;
    public static boolean additionalFlag2;
    /**
     * Becomes true for exactly one loop iteration about every 780 ms, which gives screens a
     * one-frame pulse.
     */
    public static boolean blinkOn;
    /**
     * Same one-iteration pulse as blinkOn, but about every 7800 ms.
     */
    public static boolean slowTickFlag;
    public static boolean menuOpen;
    public static boolean fullScreenFlag;
    public static Image[] extraImages;
    public static MenuBox messageBox;
    private static long lastTickTime;
    private static long lastLongTickTime;
    private static String remoteImagePrefix;
    private static boolean platformMatch;
    private static String localImagePrefix;
    private static String markerImageName;
    private static String bgImageNameA;
    private static String overlayImageName;
    private static String groundOverlayName;
    private static String buttonImagePrefix;
    private static String tileImagePrefix;
    private static String groundImageSuffixName;
    private static String layerImageName3;
    private static String groundImageName;
    private static String groundTopName;
    private static String platformPropertyKey;
    private static String platformPrefix;
    private static Image splashImage;
    private static Image[] markerImages;
    /**
     * Two marker kinds with five animation frames each, loaded once and then reused by every later
     * construction.
     */
    private static Image[][] markerSpriteFrames;
    private static Image[] layerImages;
    private static Image overlayImage;
    private static Image overlayImage2;
    private static int groundColor;
    private static boolean hasBackground;
    private static int groundHeight;
    private static int lowerLayerYAlt;
    private static int midLayerY;
    private static int layer2Y;
    private static int lowerLayerY;
    private static int layerBaseY;
    private static int upperLayerY;
    /**
     * X positions of the drifting overlay copies; they pair index by index with groundTranslateY.
     * There are two entries, or five for theme 2.
     */
    private static int[] scrollOffsets;
    private static int[] groundTranslateY;
    private static int hudY;
    private static int hudX;
    /**
     * Right-shift per layer that sets parallax speed: shift 1 moves at half the camera speed and
     * shift 4 at a sixteenth.
     */
    private static int[] layerShifts;
    /**
     * Scaled width of each loaded layer image, used as the tile step and as the wrap modulus when
     * painting; it stays 0 for missing layers.
     */
    private static int[] layerWidths;
    private static int[] touchStartX;
    private static int[] touchStartY;
    /**
     * Each entry is -1 while the slot is free and 0 once claimTouchSlot takes it.
     */
    private static int[] touchSlotUsed;
    private static int touchIndex;
    /**
     * Ring buffer of the last four drag samples, indexed by touchIndex.
     */
    private static TouchSample[] touchHistory;
    private static String serverAddressPrefix;
    private static String altStatsSuffix2;
    private static String altStatsSuffix;
    private static String rmsStoreName;
    private static String imageSuffix;
    private static String splashImagePath;
    private int[] markerYCoords;
    /**
     * Current animation frame per marker, from 0 to 4, or -1 when the marker is idle.
     */
    private int[] markerFrames;
    private int[] markerX;
    private static String menuItemOneLabel;
    private static String menuItemTwoLabel;
    private static String backgroundPrefix;
    private static String notifyPrefix;
    static {
        // Runs first so that every name and path field holds its value before anything below, or
        // the constructor, builds resource names from it.
        initStrings();
        isFirstRun = false;
        keysEnabled = true;
        useAltStats = true;
        isTransitioning = false;
        touchSupported = false;
        // Fourteen key slots, indices 0 to 13, matching the slots the key handlers write.
        keyTapFlags = new boolean[14];
        keyHeldFlags = new boolean[14];
        keyDownFlags = new boolean[14];
        touchHistory = new TouchSample[4];
        messageBox = new MenuBox();
        new ItemList();
        touchIndex = 0;
        buttonImages = new Image[2];
        themeIndex = -1;
        lastInputTime = (long)0;
        new ItemList();
        additionalFlag2 = false;
    }
    public Actions() {
        // Full-screen mode and the renderer are set before the size is read, so the stored width,
        // height and centre come from the canvas already in this mode.
        Screens.canvas.setFullScreenMode(true);
        Screens.canvas.setRenderer(this);
        Actions.screenWidth = Screens.canvas.getScreenWidth();
        Actions.screenHeight = Screens.canvas.getScreenHeight();
        Actions.centerX = Actions.screenWidth/ 2;
        Actions.centerY = Actions.screenHeight/ 2;
        // platformMatch is true only when the system property exists and starts with
        // platformPrefix; reportStatus uses it to choose a host suffix.
        String mExternPlatform = System.getProperty(platformPropertyKey);
        platformMatch = (mExternPlatform != null) && (mExternPlatform.indexOf(platformPrefix) == 0);
        // Size classes apply only to pointer devices, and they overlap: a width from 240 to 319
        // sets both isLargeScreen and isSmallScreen.
        if(Screens.canvas.hasPointerEvents()) {
            touchSupported = true;
            if(Actions.screenWidth >= 240) {
                isLargeScreen = true;
            }
            if(Actions.screenWidth < 320) {
                Actions.isSmallScreen = true;
            }
        }
        dialogScreen = new DialogScreen();
        // Screens 160 pixels tall or less get smaller line and button heights.
        if(Actions.screenHeight <= 160) {
            Background.lineHeight = 15;
            GameScreen.buttonHeight = 17;
        }
        screenConfig = new PacketHandler();
        // The instance is published before the image loading below, so dialog helpers and buttons
        // created during later setup already have a listener.
        instance = this;
        System.gc();
        rendererHolder = new Background();
        // On the first construction isFirstRun still holds false from the static block, because
        // the record-store check further down has not run yet; marker state is therefore always
        // set up here.
        if(!isFirstRun) { 
            if(markerSpriteFrames == null) {
                markerSpriteFrames = new Image[2][5];
                for(int v = 0; v < 2; v++) {
                    for(int v3 = 0; v3 < 5; v3++) {
                        // Frame names join backgroundPrefix, the marker kind and the frame digit,
                        // so kind 1 frame 3 becomes backgroundPrefix + "13" + imageSuffix.
                        markerSpriteFrames[v][v3] = Actions.loadImage((backgroundPrefix + v + v3) + imageSuffix);
                    }
                }
            }
            markerX = new int[2];
            markerYCoords = new int[2];
            markerFrames = new int[2];
            // Both markers start idle (-1), so drawMarkers and tick ignore them until claimMarker
            // starts one.
            markerFrames[0] = (markerFrames[1] = -1);
        }
        initMarkers();
        StringTable.loadStrings(0);
        GameState.init();
        Actions.splashImage = Actions.loadImage(splashImagePath);
        // Touch devices load the two on-screen button images and take the shared button size from
        // the first one.
        if(touchSupported) {
            for(int v = 0; v < 2; v++) {
                Actions.buttonImages[v] = Actions.loadImage((buttonImagePrefix + v) + imageSuffix);
            }
            Actions.buttonWidth = ScaledGraphics.getScaledWidth(Actions.buttonImages[0]);
            Actions.buttonHeight = ScaledGraphics.getScaledHeight(Actions.buttonImages[0]);
            ScaledGraphics.getScaledWidth(Actions.buttonImages[1]);
            ScaledGraphics.getScaledHeight(Actions.buttonImages[1]);
        }else {
        // Only devices without pointer events read the stored flag; a stored value of 1 turns on
        // isFirstRun, which drops markers and background layers from then on.
        if(RMS.readValue(Actions.rmsStoreName) == 1) {
                Actions.isFirstRun = true;
            }
        }
        TileCache.loadImages();
        if(Screens.canvas.hasPointerEvents()) {
            new ItemList();}
        GameScreen.updateButtonHeight();
        // MainMenuScreen is built last, after strings, game state and images are loaded.
        Actions.saveManager = new MainMenuScreen();
        return;
    }
    /**
     * Lazy singleton accessor; it is not synchronized, and the constructor also assigns instance
     * itself.
     */
    public static Actions getInstance() {
        if(Actions.instance == null) {
            Actions.instance = new Actions();
        }
        return Actions.instance;
    }
    /**
     * Press events only prepare slots: they clear keyDownFlags and mark keyHeldFlags, and the
     * matching release sets the down and tap flags. Keys 1 to 6 and 8 are counted only on the game
     * screen with keys enabled and chat closed; the others always are.
     */
    @Override
    protected final void onKeyPressed(int v) {
        // Any press wipes the printable code, so lastKeyCode reflects only the release that
        // follows.
        Actions.lastKeyCode = 0;
        switch(v) {
            case 49: {
                if((Actions.currentScreen == EffectTypes.gameScreen) && Actions.keysEnabled && !ChatInput.getInstance().visible) {
                    Actions.keyDownFlags[1] = false;
                    Actions.keyHeldFlags[1] = true;
                }
                return;
            }
            default: {
                switch(v) {
                    case -7:
                    case -22: {
                        Actions.keyDownFlags[13] = false;
                        Actions.keyHeldFlags[13] = true;
                        return;
                    }
                    case -6:
                    case -21: {
                        Actions.keyDownFlags[12] = false;
                        Actions.keyHeldFlags[12] = true;
                        return;
                    }
                    case -5:
                    case 10: {
                        Actions.keyDownFlags[5] = false;
                        Actions.keyHeldFlags[5] = true;
                        return;
                    }
                    // The direction codes -1 to -4 clear only their down slot, without marking
                    // keyHeldFlags.
                    case -4: {
                        Actions.keyDownFlags[6] = false;
                        return;
                    }
                    case -3: {
                        Actions.keyDownFlags[4] = false;
                        return;
                    }
                    case -2:
                    case -39: {
                        Actions.keyDownFlags[8] = false;
                        return;
                    }
                    case -1:
                    case -38: {
                        Actions.keyDownFlags[2] = false;
                        return;
                    }
                    case 48: {
                        Actions.keyDownFlags[0] = false;
                        Actions.keyHeldFlags[0] = true;
                        return;
                    }
                    case 50: {
                        if(((Actions.currentScreen == EffectTypes.gameScreen) && Actions.keysEnabled) && !ChatInput.getInstance().visible) {
                            Actions.keyDownFlags[2] = false;
                            Actions.keyHeldFlags[2] = true;
                        }
                        return;
                    }
                    case 51: {
                        if(((Actions.currentScreen == EffectTypes.gameScreen) && Actions.keysEnabled) && !ChatInput.getInstance().visible) {
                            Actions.keyDownFlags[3] = false;
                            Actions.keyHeldFlags[3] = true;
                        }
                        return;
                    }
                    case 52: {
                        if(((Actions.currentScreen == EffectTypes.gameScreen) && Actions.keysEnabled) && !ChatInput.getInstance().visible) {
                            Actions.keyDownFlags[4] = false;
                            Actions.keyHeldFlags[4] = true;
                        }
                        return;
                    }
                    case 53: {
                        if(((Actions.currentScreen == EffectTypes.gameScreen) && Actions.keysEnabled) && !ChatInput.getInstance().visible) {
                            Actions.keyDownFlags[5] = false;
                            Actions.keyHeldFlags[5] = true;
                        }
                        return;
                    }
                    case 54: {
                        if(((Actions.currentScreen == EffectTypes.gameScreen) && Actions.keysEnabled) && !ChatInput.getInstance().visible) {
                            Actions.keyDownFlags[6] = false;
                            Actions.keyHeldFlags[6] = true;
                        }
                        return;
                    }
                    case 55: {
                        Actions.keyDownFlags[7] = false;
                        Actions.keyHeldFlags[7] = true;
                        return;
                    }
                    case 56: {
                        if(((Actions.currentScreen == EffectTypes.gameScreen) && Actions.keysEnabled) && !ChatInput.getInstance().visible) {
                            Actions.keyDownFlags[8] = false;
                            Actions.keyHeldFlags[8] = true;
                        }
                        return;
                    }
                    case 57: {
                        Actions.keyDownFlags[9] = false;
                        Actions.keyHeldFlags[9] = true;
                        return;
                    }
                    default: {
                        switch(v) {
                            case 42: {
                                Actions.keyDownFlags[10] = false;
                                Actions.keyHeldFlags[10] = true;
                                return;
                            }
                            default: {
                                switch(v) {
                                    case 35: {
                                        Actions.keyDownFlags[11] = false;
                                        Actions.keyHeldFlags[11] = true;
                                        return;
                                    }
                                    default: {

                                        return;
                                }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Rebuilds the account, profile, text-input and two-field input screens and re-reads the
     * screen size. handleCommand reads inputScreen and bottomMenu, so the commands that use them
     * need this to have run; command 2042002 calls it.
     */
    public static void initScreens() {
        Actions.screenWidth = Screens.canvas.getScreenWidth();
        Actions.screenHeight = Screens.canvas.getScreenHeight();
        Actions.centerX = Actions.screenWidth/ 2;
        Actions.centerY = Actions.screenHeight/ 2;
        Actions.mainMenuScreen = new AccountScreen();
        Actions.sessionManager = new ProfileMenu();
        new MainMenuScreen2();
        Actions.inputScreen = new TextScreen();
        Actions.bottomMenu = new InputScreen();
        return;
    }
    /**
     * A press records the start point for drag detection, marks the touch as a tap candidate and
     * counts as input for the idle timer.
     */
    @Override
    protected final void onPointerPressed(int v, int v1) {
        Actions.pointerDown = true;
        Actions.touchActive = true;
        Actions.lastInputTime = System.currentTimeMillis();
        Actions.pressX = v;
        Actions.pressY = v1;
        Actions.pointerX = v;
        Actions.pointerY = v1;
        return;
    }
    @Override
    protected final void onPointerDragged(int v, int v1) {
        // Moving 10 pixels or more on either axis ends the tap: a press at (100,100) dragged to
        // (105,111) has dy 11, so touchActive becomes false until the next press.
        if((MathUtil.absolute(v - Actions.pressX) >= 10) || (MathUtil.absolute(v1 - Actions.pressY) >= 10)) {
            Actions.touchActive = false;
        }
        Actions.pointerX = v;
        Actions.pointerY = v1;
        // The index moves before the write, so the first drag after start fills slot 1; after slot
        // 3 it wraps to 0, keeping four samples.
        ++Actions.touchIndex;
        if(Actions.touchIndex > 3) {
            Actions.touchIndex = 0;
        }
        TouchSample v2 = new TouchSample(v, v1);
        Actions.touchHistory[Actions.touchIndex] = v2;
        return;
    }
    /**
     * The first button (command 8881) carries s3, which handleCommand passes to
     * Random2.submitText; the second (8882) just closes; s4 is the message text.
     */
    public final void showDialogWithButtons(String s1, String s2, String s3, String s4) {
        Actions.dialogScreen.setMessage(s4, new Button(s1, this, 8881, s3), null, new Button(s2, this, 8882, null));
        Actions.popupScreen = Actions.dialogScreen;
        return;
    }
    public static void showDefaultDialog() {
        Actions.showErrorDialog(StringTable.pleaseWait);
        return;
    }
    /**
     * The arguments to setMessage are the message and then three button slots; a single button
     * goes in the middle slot, and two-button dialogs use the first and third.
     */
    public static void showDialog(String v, Button v1) {
        Actions.dialogScreen.setMessage(v, null, v1, null);
        Actions.popupScreen = Actions.dialogScreen;
        return;
    }
    public static void showDialogTwo(String v, Button v1, Button v2) {
        Actions.dialogScreen.setMessage(v, v1, null, v2);
        Actions.popupScreen = Actions.dialogScreen;
        return;
    }
    /**
     * A message with no buttons, given duration 500 and made visible at once.
     */
    public static void showMessage(String v) {
        Actions.dialogScreen.duration = 500;
        Actions.dialogScreen.setMessage(v, null, null, null);
        Actions.popupScreen = Actions.dialogScreen;
        Actions.dialogScreen.visible = true;
        return;
    }
    /**
     * The reset is deferred: the loop thread sees pendingReset and calls resetGame on its next
     * iteration.
     */
    public final void resume() {
        Actions.paused = false;
        pendingReset = true;
        return;
    }
    /**
     * Drops the background images; paintBackground then falls back to a plain groundColor fill
     * until setLevel reloads them.
     */
    public static void clearImages() {
        Actions.layerImages = null;
        Actions.overlayImage2 = null;
        Actions.overlayImage = null;
        return;
    }
    /**
     * Releases carry the real actions: they stamp the idle timer, record printable codes, and go
     * either to the popup or to the current screen and then the key flags.
     */
    @Override
    protected final void onKeyReleased(int v) {
        Actions.lastInputTime = System.currentTimeMillis();
        // Only codes 48-57, 65-122, line feed (10), backspace (8), carriage return (13) and space
        // (32) are stored as lastKeyCode; every other code leaves it at 0.
        if((((v < 48) || (v > 57)) && ((v < 65) || (v > 122))) && (((v != 10) && (v != 8)) && ((v != 13) && (v != 32)))) {
        }else {
        Actions.lastKeyCode = v;
        }
        // An open popup takes the key alone: the current screen and the flag arrays do not see it,
        // and lastKeyCode is cleared so the text is not reused.
        if(Actions.popupScreen != null) {
            Actions.popupScreen.onKeyPressed(v);
            Actions.lastKeyCode = 0;
            return; } 
        // The current screen gets every release not taken by a popup, before the flag updates, so
        // it must not be null once input starts.
        Actions.currentScreen.onKey(v);
        switch(v) {
            case 49: {
                if((Actions.currentScreen == EffectTypes.gameScreen) && Actions.keysEnabled && !ChatInput.getInstance().visible) {
                    Actions.keyDownFlags[1] = true;
                    Actions.keyTapFlags[1] = true;
                }
                return;
            }
            default: {
                switch(v) {
                    case -7:
                    case -22: {
                        Actions.keyDownFlags[13] = true;
                        Actions.keyTapFlags[13] = true;
                        return;
                    }
                    case -6:
                    case -21: {
                        Actions.keyDownFlags[12] = true;
                        Actions.keyTapFlags[12] = true;
                        return;
                    }
                    case -5:
                    case 10: {
                        // With chat open, the select keys submit the chat (event 8000) and return
                        // without setting any key flag.
                        if(ChatInput.getInstance().visible) {
                            ChatInput.getInstance().onEvent(8000, null);
                            return;
                        }
                        if((Actions.currentScreen instanceof EffectTypes)) 
                            Player.getInstance();
                        // Select also starts a move to the current target unless EffectTypes
                        // reports itself locked, before the slot-5 flags are set.
                        if(!EffectTypes.isLocked()) {
                            GameLoop.moveToTarget(false);
                        }
                        Actions.keyDownFlags[5] = true;
                        Actions.keyTapFlags[5] = true;
                        return;
                    }
                    case -4: {
                        if((Actions.currentScreen instanceof EffectTypes)) {
                            Player.getInstance();  }
                        Actions.keyDownFlags[6] = true;
                        Actions.keyTapFlags[6] = true;
                        return;
                    }
                    case -3: {
                        if((Actions.currentScreen instanceof EffectTypes)) {
                            Player.getInstance();  }
                        Actions.keyDownFlags[4] = true;
                        Actions.keyTapFlags[4] = true;
                        return;
                    }
                    case -2:
                    case -39: {
                        if((Actions.currentScreen instanceof EffectTypes)) {
                            Player.getInstance();  }
                        Actions.keyDownFlags[8] = true;
                        Actions.keyTapFlags[8] = true;
                        return;
                    }
                    case -1:
                    case -38: {
                        if((Actions.currentScreen instanceof EffectTypes)) {
                            Player.getInstance();  }
                        Actions.keyDownFlags[2] = true;
                        Actions.keyTapFlags[2] = true;
                        return;
                    }
                    case 48: {
                        Actions.keyDownFlags[0] = true;
                        Actions.keyTapFlags[0] = true;
                        return;
                    }
                    case 50: {
                        // Unlike the press handler, the 2, 4, 5, 6 and 8 releases are also ignored
                        // while EffectTypes.inputLocked is set; key 3 is not.
                        if(((Actions.currentScreen == EffectTypes.gameScreen) && Actions.keysEnabled) && !ChatInput.getInstance().visible && !EffectTypes.inputLocked) {
                            Actions.keyDownFlags[2] = true;
                            Actions.keyTapFlags[2] = true;
                        }
                        return;
                    }
                    case 51: {
                        if(((Actions.currentScreen == EffectTypes.gameScreen) && Actions.keysEnabled) && !ChatInput.getInstance().visible) {
                            Actions.keyDownFlags[3] = true;
                            Actions.keyTapFlags[3] = true;
                        }
                        return;
                    }
                    case 52: {
                        if(((Actions.currentScreen == EffectTypes.gameScreen) && Actions.keysEnabled) && !ChatInput.getInstance().visible && !EffectTypes.inputLocked) {
                            Actions.keyDownFlags[4] = true;
                            Actions.keyTapFlags[4] = true;
                        }
                        return;
                    }
                    case 53: {
                        if(((Actions.currentScreen == EffectTypes.gameScreen) && Actions.keysEnabled) && !ChatInput.getInstance().visible && !EffectTypes.inputLocked) {
                            Actions.keyDownFlags[5] = true;
                            Actions.keyTapFlags[5] = true;
                        }
                        return;
                    }
                    case 54: {
                        if(((Actions.currentScreen == EffectTypes.gameScreen) && Actions.keysEnabled) && !ChatInput.getInstance().visible && !EffectTypes.inputLocked) {
                            Actions.keyDownFlags[6] = true;
                            Actions.keyTapFlags[6] = true;
                        }
                        return;
                    }
                    case 55: {
                        Actions.keyDownFlags[7] = true;
                        Actions.keyTapFlags[7] = true;
                        return;
                    }
                    case 56: {
                        if(((Actions.currentScreen == EffectTypes.gameScreen) && Actions.keysEnabled) && !ChatInput.getInstance().visible && !EffectTypes.inputLocked) {
                            Actions.keyDownFlags[8] = true;
                            Actions.keyTapFlags[8] = true;
                        }
                        return;
                    }
                    case 57: {
                        Actions.keyDownFlags[9] = true;
                        Actions.keyTapFlags[9] = true;
                        return;
                    }
                    default: {
                        switch(v) {
                            case 42: {
                                Actions.keyDownFlags[10] = true;
                                Actions.keyTapFlags[10] = true;
                                return;
                            }
                            default: {
                                switch(v) {
                                    case 35: {
                                        Actions.keyDownFlags[11] = true;
                                        Actions.keyTapFlags[11] = true;
                                        return;
                                    }
                                    default: {

                                        return;
                                }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Releasing keeps the final coordinates and sets pointerPending so a hit test can still match
     * after pointerDown goes false; the selected button is cleared.
     */
    @Override
    protected final void onPointerReleased(int v, int v1) {
        Actions.pointerDown = false;
        Actions.pointerPending = true;
        GameScreen.selectedButton = -1;
        Actions.pointerX = v;
        Actions.pointerY = v1;
        return;
    }
    /**
     * Dispatches button command ids; the payload type depends on the id (Integer, Short, String,
     * ItemList, Player or Item2[]), and a payload of another type fails with ClassCastException.
     * Most cases close the popup with clearPopupState before or after sending; 8881-8883, 8891,
     * 88835 and 2042002 only null popupScreen and leave the field lengths alone.
     */
    @Override
    public final void handleCommand(int v, Object v1) {
        int v1_1;
        switch(v) {
            // 1608 and 16081 send the two bottom-menu fields, with mode byte 0 and 1.
            case 1608: {
                PacketSender.getInstance().sendFormWithMode(Actions.bottomMenu.nameField.getText(), Actions.bottomMenu.valueField.getText(), ((byte)0));
                Actions.clearPopupState();
                return;
            }
            case 1700: {
                PacketSender.getInstance().sendChat(((short)100), Actions.inputScreen.textField.getText(), EffectTypes.chatTarget);
                Actions.clearPopupState();
                // This case uses break and not return, so control goes on to the SessionActions id
                // checks after the switch.
                break;
            }
            case 2024: {
                ConnectionHelper.instance.testConnection();
                return;
            }
            case 8880: {
                Actions.clearPopupState();
                Actions.saveManager.enterFullScreen();
                return;
            }
            case 8881: {
                Random2.submitText(((String)v1));
                Actions.popupScreen = null;
                return;
            }
            case 8882: {
                Actions.popupScreen = null;
                return;
            }
            case 8883: {
                // The ItemList built in showSelectDialog holds a Short index at 0 and the String
                // at 1, and this order must stay in step with that method.
                short v1_2 = (short)((Short)((ItemList)v1).elementAt(0)).shortValue();
                Random2.submitChoice(((String)((ItemList)v1).elementAt(1)), v1_2);
                Actions.popupScreen = null;
                return;
            }
            case 8884: {
                Actions.clearPopupState();
                Actions.sessionManager.show();
                return;
            }
            case 8885: {
                // notifyDestroyed runs first so the MIDlet is told it is ending, and then
                // System.exit stops the VM with status -1.
                GameMidlet.instance.notifyDestroyed();
                System.exit(-1);
                return;
            }
            case 8886: {
                // Asks for confirmation: Yes raises 8880, which closes the popup and enters full
                // screen; No raises 8882, which only closes.
                Actions.showDialogTwo(StringTable.confirmQuestion, new Button(StringTable.labelConfirm, Actions.instance, ((int)8880), null), new Button(StringTable.labelNo, Actions.instance, ((int)8882), null));
                return;
            }
            case 8887: {
                Actions.clearPopupState();
                PacketSender.getInstance().acceptInvite(((int)((Integer)v1).intValue()));
                return;
            }
            case 8888: {
                PacketSender.getInstance().refuseInvite(((int)((Integer)v1).intValue()));
                Actions.clearPopupState();
                return;
            }
            case 8889: {
                String v0 = ((String)v1);
                Actions.clearPopupState();
                PacketSender.getInstance().sendName(v0);
                return;
            }
            case 8890: {
                Actions.clearPopupState();
                PacketSender.getInstance().answerRequest(((int)((Integer)v1).intValue()));
                return;
            }
            case 8891: {
                PacketSender.getInstance().answerRequest(((int)0));
                Actions.popupScreen = null;
                return;
            }
            case 9996: {
                new ResetMenu().show();
                return;
            }
            case 10792: {
                new ResetMenu().show();
                return;
            }
            case 16081: {
                PacketSender.getInstance().sendFormWithMode(Actions.bottomMenu.nameField.getText(), Actions.bottomMenu.valueField.getText(), ((byte)1));
                Actions.clearPopupState();
                return;
            }
            case 88810: {
                v1_1 = ((int)((Integer)v1).intValue());
                Actions.clearPopupState();
                PacketSender.getInstance().selectOption(v1_1);
                return;
            }
            case 88811: {
                Actions.clearPopupState();
                PacketSender.getInstance().leaveGroup();
                return;
            }
            case 88812: {
                Player v0_4 = ((Player)v1);
                Actions.clearPopupState();
                PacketSender.getInstance().addFriend(v0_4.charId);
                return;
            }
            case 88813: {
                Actions.clearPopupState();
                // The payload is cast to Item2[] here and again at the call.
                v1 = ((Item2[])v1);
                PacketSender.getInstance().sendItems(((Item2[])v1));
                return;
            }
            case 88814: {
                v1 = ((Item2[])v1);
                Actions.clearPopupState();
                PacketSender.getInstance().sellItems(((Item2[])v1));
                return;
            }
            case 88815: {
                EffectTypes.getInstance();
                EffectTypes.refreshView();
                return;
            }
            case 88816: {
                PacketSender.getInstance().sendForm(Actions.bottomMenu.nameField.getText(), Actions.bottomMenu.valueField.getText());
                Actions.clearPopupState();
                return;
            }
            case 88817: {
                // With no target selected, the menu choice goes out with template id 0 in place of
                // the target's template id.
                if(Player.getInstance().target != null) {
                    PacketSender.getInstance().sendMenuChoice(((byte)0), Player.getInstance().target.template.templateId, Actions.messageBox.selectedIndex, 0);
                }else {
                PacketSender.getInstance().sendMenuChoice(((byte)0), 0, Actions.messageBox.selectedIndex, 0);
                }
                return;
            }
            case 88818: {
                short v1_3 = (short)((Short)v1).shortValue();
                PacketSender.getInstance().sendItemText(v1_3, Actions.inputScreen.textField.getText());
                Actions.clearPopupState();
                return;
            }
            case 88819: {
                short v0_1 = (short)((Short)v1).shortValue();
                PacketSender.getInstance().useItem(v0_1);
                EffectTypes.getInstance().closePanel();
                return;
            }
            case 88820: {
                // The payload's first entry is not used as a button; entries 1 and up become
                // sub-menu buttons. Each of them raises 88821 with the current selectedIndex saved
                // as an Integer.
                String[] v0_2 = ((String[])v1);
                if(Player.getInstance().target == null) {
                    return;
                }
                Integer v1_4 = new Integer(Actions.messageBox.selectedIndex);
                // With one entry or none there is no sub-menu, so the choice is sent at once with
                // a speech bubble on the target.
                if(v0_2.length <= 1) {
                    SpeechBubble.create("", 1, Player.getInstance().target);
                    PacketSender.getInstance().sendMenuChoice(((byte)0), Player.getInstance().target.template.templateId, v1_4.intValue(), 0);
                    return;
                }
                ItemList v2 = new ItemList();
                int v4_1;
                // Example: {"t","A","B"} builds buttons A and B. If selectedIndex was 3 and B
                // (index 1) is picked, 88821 sends sendMenuChoice(0, templateId, 3, 1).
                for(v4_1 = 0; v4_1 < v0_2.length - 1; v4_1 = v4_1 + 1) {
                    Button v5 = new Button(v0_2[v4_1 + 1], Actions.instance, ((int)88821), v1_4);
                    v2.addElement(v5);
                }
                Actions.messageBox.setItems(v2);
                Actions.messageBox.open();
                return;
            }
            case 88821: {
                // The saved outer index arrives as the payload, and the sub-menu's own selection
                // goes as the last argument.
                v1_1 = ((int)((Integer)v1).intValue());
                SpeechBubble.create("", 1, Player.getInstance().target);
                PacketSender.getInstance().sendMenuChoice(((byte)0), Player.getInstance().target.template.templateId, v1_1, Actions.messageBox.selectedIndex);
                return;
            }
            case 88822: {
                SpeechBubble.create("", 1, Player.getInstance().target);
                PacketSender.getInstance().sendMenuChoice(((byte)0), Player.getInstance().target.template.templateId, Actions.messageBox.selectedIndex, 0);
                return;
            }
            case 88823: {
                Actions.showWarning(StringTable.commandNotice);
                return;
            }
            case 88824: {
                Actions.showWarning(StringTable.commandRefusal);
                return;
            }
            case 88825: {
                Actions.showWarning(StringTable.actionNotice);
                return;
            }
            case 88826: {
                Actions.showWarning(StringTable.actionRefusal);
                return;
            }
            case 88827: {
                Actions.showWarning(StringTable.actionResult);
                return;
            }
            case 88828: {
                Actions.showWarning(StringTable.actionLimit);
                return;
            }
            case 88829: {
                String v0_3 = Actions.inputScreen.textField.getText();
                // An empty field is ignored. Otherwise the value is sent and the popup is replaced
                // by a please-wait dialog, without clearPopupState.
                if(v0_3.equals("")) {
                    return;
                }
                PacketSender.getInstance().sendInput( v0_3, ((int)((Integer)v1).intValue()));
                Actions.showErrorDialog(StringTable.pleaseWait);
                return;
            }
            case 88830: {
                v1_1 = ((int)((Integer)v1).intValue());
                Actions.clearPopupState();
                PacketSender.getInstance().confirmAction(v1_1);
                return;
            }
            case 88831: {
                v1_1 = ((int)((Integer)v1).intValue());
                Actions.clearPopupState();
                PacketSender.getInstance().declineAction(v1_1);
                return;
            }
            case 88832: {
                String v1_5 = Actions.inputScreen.textField.getText();
                Actions.clearPopupState();
                // Empty input uses break and so falls through to the SessionActions checks; the
                // popup was closed just before.
                if(v1_5.equals("")) {
                    break;
                }
                PacketSender.getInstance().sendMessage(v1_5);
                return;
            }
            case 88833: {
                String v1_6 = Actions.inputScreen.textField.getText();
                Actions.clearPopupState();
                if(v1_6.equals("")) {
                    break;
                }
                try {
                    int v0_5 = Integer.parseInt(v1_6);
                    // The amount must lie from 0 to the player's money: with money 500, "600"
                    // shows the banner, "-1" is also refused, and text that does not parse returns
                    // silently.
                    if((Player.getInstance().money < v0_5) || (v0_5 < 0)) {
                        BannerManager.enqueueWithFont(StringTable.invalidAmount, 20, BitmapFont.Narrow);
                        return;
                    }
                    PacketSender.getInstance().sendMoney(v0_5);
                }catch(Exception v0_6) {
                    return;
                }
                return;
            }
            case 88834: {
                String v1_7 = Actions.inputScreen.textField.getText();
                Actions.clearPopupState();
                if(v1_7.equals("")) {
                    break;
                }
                try {
                    int v0_7 = Integer.parseInt(v1_7);
                    // Zero or negative amounts and text that does not parse are dropped without a
                    // message.
                    if(v0_7 <= 0) {
                        return;
                    }
                    PacketSender.getInstance().sendAmount(v0_7);
                }catch(Exception v0_6) {
                    return;
                }
                return;
            }
            case 88835: {
                // The payload is an item index as text; the quantity must be above 0 and strictly
                // below that item's cost, so a cost of 10 allows 1 to 9.
                int v0_8 = Integer.parseInt(((String)v1));
                int v1_9 = Integer.parseInt(Actions.inputScreen.textField.getText());
                Actions.popupScreen = null;
                if((v1_9 > 0) && (v1_9 < Player.getInstance().items[v0_8].cost)) {
                    PacketSender.getInstance().splitItem(((int)v0_8), v1_9);
                    return;
                }
                Actions.showWarning(StringTable.invalidQuantity);
                return;
            }
            case 88836: {
                // The field is cut to 6 characters for this code prompt; clearPopupState sets it
                // back to 500 when the prompt closes.
                Actions.inputScreen.textField.setMaxLength(6);
                Actions.inputScreen.setup(StringTable.enterCode, new Button(StringTable.labelSend, Actions.instance, ((int)888361), null), 1);
                return;
            }
            case 88837: {
                String v1_8 = Actions.inputScreen.textField.getText();
                Actions.clearPopupState();
                try {
                    // The text is trimmed before parsing, and a parse failure returns without a
                    // message.
                    PacketSender.getInstance().sendNumber(Integer.parseInt(v1_8.trim()));
                }catch(Exception v0_6) {
                    return;
                }
                return;
            }
            case 88838: {
                // Both fields are trimmed and must each have at least 6 characters and parse to
                // 99999 or more. "012345" has 6 characters but parses to 12345, so it gets the
                // numberTooSmall warning.
                String v0_9 = Actions.bottomMenu.nameField.getText().trim();
                String v1_10 = Actions.bottomMenu.valueField.getText().trim();
                // The input popup closes before validation, so any warning below replaces it.
                Actions.clearPopupState();
                if(v0_9.length() >= 6) {
                    if(v1_10.length() < 6) {
                        Actions.showWarning(StringTable.tooShort);
                        return;
                    }
                    try {
                        int v0_10 = Integer.parseInt(v0_9);
                        int v1_11 = Integer.parseInt(v1_10);
                        if((v0_10 >= 99999) && (v1_11 >= 99999)) {
                            PacketSender.getInstance().sendCodePair(v0_10, v1_11);
                            return;
                        }
                        Actions.showWarning(StringTable.numberTooSmall);
                        return;
                    }catch(Exception v0_6) {
                        Actions.showWarning(StringTable.invalidNumber);
                        return;
                    }
                }
                Actions.showWarning(StringTable.tooShort);
                return;
            }
            case 88839: {
                // The text is only checked for being a number here; the confirmation's Yes raises
                // 888391 with the same string, and No raises 8882.
                String mKontoNumber = Actions.inputScreen.textField.getText();
                Actions.clearPopupState();
                try {
                    Integer.parseInt(mKontoNumber);
                    Actions.showDialogWithChoices(StringTable.confirmNumber, 888391, mKontoNumber, 8882, null);
                    return;
                }catch(Exception v0_6) {
                    BannerManager.enqueueWithFont(StringTable.notANumber, 20, BitmapFont.Narrow);
                    return;
                }
            }
            case 88840: {
                Player v0_16 = ((Player)v1);
                Actions.clearPopupState();
                PacketSender.getInstance().addToParty(v0_16.charId);
                return;
            }
            case 88841: {
                Player v0_17 = ((Player)v1);
                Actions.clearPopupState();
                PacketSender.getInstance().removeFromParty(v0_17.charId);
                return;
            }
            case 88842: {
                PacketSender.getInstance().requestList();
                return;
            }
            case 88843: {
                String v0_12 = Actions.inputScreen.textField.getText();
                Actions.clearPopupState();
                if(!v0_12.equals("")) {
                    PacketSender.getInstance().searchName(v0_12);
                }else {
                    Actions.showWarning(StringTable.emptyInput);
                }
                return;
            }
            case 888181: {
                short v1_13 = (short)((Short)v1).shortValue();
                PacketSender.getInstance().renameItem(v1_13, Actions.inputScreen.textField.getText());
                Actions.clearPopupState();
                return;
            }
            case 888361: {
                String v0_13 = Actions.inputScreen.textField.getText();
                Actions.clearPopupState();
                // At least 6 characters are needed; a value of that length that does not parse
                // gets the invalid-number warning.
                if((v0_13.length() >= 6) && !v0_13.equals("")) {
                    try {
                        PacketSender.getInstance().sendCode(Integer.parseInt(v0_13));
                    }catch(Exception v0_6) {
                        Actions.showWarning(StringTable.invalidNumber);
                        return;
                    }
                }else {
                    Actions.showWarning(StringTable.tooShort);
                }
                return;
            }
            case 888391: {
                try {
                    Actions.clearPopupState();
                    // The payload is the string saved by case 88839, parsed again before sending;
                    // a parse failure returns silently.
                    int v0_14 = Integer.parseInt(((String)v1));
                    PacketSender.getInstance().confirmNumber(v0_14);
                }catch(Exception v0_6) {
                    return;
                }
                return;
            }
            case 2042001: {
                ConnectionHelper.instance.sendHeartbeat();
                return;
            }
            case 2042002: {
                Actions.popupScreen = null;
                // Closing the popup and rebuilding the screens come before the session starts, so
                // the new session uses fresh input screens.
                Actions.initScreens();
                SessionState.getInstance().start();
                SessionState.getInstance();
                return;
            }
            case 13000712: {
                ItemList v0_15 = new ItemList();
                Button v1_12 = new Button(Actions.menuItemOneLabel, Actions.instance, 13000713, null);
                v0_15.addElement(v1_12);
                v1_12 = new Button(Actions.menuItemTwoLabel, Actions.instance, 13000714, null);
                v0_15.addElement(v1_12);
                Actions.messageBox.setItems(v0_15);
                return;
            }
            case 13000713: {
                return;
            }
            case 13000714: {
                return;
            }
        }
        // Reached only by ids no case returned for (including the four cases that break); these
        // ids are read from SessionActions fields at run time.
        if(v == SessionActions.submitCommand) {
            Actions.clearPopupState();
            SessionActions.submitPending();
            return;
        }else if(v == SessionActions.clearCommand) {
            Actions.clearPopupState();
            SessionActions.clearAndShow();
            return;
        }else if(v == SessionActions.resetCommand) {
            Actions.clearPopupState();
            SessionActions.resetAndOpen();
            return;
        }else if(v == SessionActions.closeCommand) {
            Actions.popupScreen = null;
            ConnectionHelper.pending = null;
            ConnectionHelper.clearPending();
            return;
        }
        return;
    }
    /**
     * Paint order: current screen, then the popup layer, then either the modal popup or the
     * message box, then the EffectTypes overlay. Exceptions are swallowed so one failing paint
     * skips the rest of that frame and the next frame still runs.
     */
    @Override
    protected final void paintScreen(Graphics g) {
        try {
            // The same wrapper serves every frame, so it is rebound to this frame's Graphics
            // first.
            this.graphicsWrapper.graphics = g;
            if((Actions.currentScreen != null) && !Actions.paused) {
                Actions.currentScreen.paint(this.graphicsWrapper);
                this.graphicsWrapper.setClip(0, 0, Actions.screenWidth, Actions.screenHeight);
            }
            // Translating by the negated current offset puts the origin back at 0,0 whatever
            // translation the screen left, so the overlays draw in screen coordinates.
            this.graphicsWrapper.translate(-this.graphicsWrapper.getOffsetX(), -this.graphicsWrapper.getOffsetY());
            this.graphicsWrapper.setClip(0, 0, Actions.screenWidth, Actions.screenHeight);
            PopupManager.render(this.graphicsWrapper);
            // The popup takes priority; the message box is drawn only when no popup is open.
            if(Actions.popupScreen != null) {
                Actions.popupScreen.render(this.graphicsWrapper);
            }else if(Actions.messageBox.visible) {
                Actions.messageBox.paint(this.graphicsWrapper);
            }
            EffectTypes.paintOverlay(this.graphicsWrapper);
        }catch(Exception v5) {
        }
        return;
    }
    /**
     * Each active marker is drawn with its current frame, and only while its point is within the
     * camera view as tested by isInsideMarkerArea; anchor 3 is HCENTER|VCENTER in MIDP, so the
     * frame is centred on the point.
     */
    public final void drawMarkers(ScaledGraphics g) {
        if(Actions.isFirstRun) {
            return;
        }
        int i = 0;
        while(i < 2) {
            if((this.markerFrames[i] != -1) && (Actions.isInsideMarkerArea(this.markerX[i], this.markerYCoords[i]))) {
                g.drawImage(Actions.markerSpriteFrames[i][this.markerFrames[i]], this.markerX[i], this.markerYCoords[i], 3);
            }
            i = i + 1;
        }
        return;
    }
    /**
     * Moves each active marker one frame per call: marker 0 drifts left, marker 1 right, and both
     * rise one pixel. A marker started at frame 0 shows frames 0 to 4 and becomes idle when the
     * counter reaches 5.
     */
    public final void tick() {
        if(Actions.isFirstRun) {
            return;
        }
        int i = 0;
        while(i < 2) {
            if(this.markerFrames[i] != -1) {
                this.markerFrames[i] = this.markerFrames[i] + 1;
                if(this.markerFrames[i] >= 5) {
                    this.markerFrames[i] = -1;
                }
                if(i == 0) this.markerX[i] = this.markerX[i] - 1;
                else this.markerX[i] = this.markerX[i] + 1;
                this.markerYCoords[i] = this.markerYCoords[i] - 1;
            }
            i = i + 1;
        }
        return;
    }
    public static void drawLoading(int x, int y, ScaledGraphics g, boolean flag) {
        // three 16x16 frames stacked vertically
        int frame = Actions.idleTicks % 3;
        // frame << 4 gives the source row, so idleTicks 7 gives frame 1 and row 16; anchor 3
        // centres the 16x16 cell on x,y.
        g.drawRegion(Actions.splashImage, 0, frame << 4, 16, 16, 0, x, y, 3);
    }
    /**
     * True once 800 ms or more have passed since the latest pointer press or key release; at start
     * lastInputTime is 0, so it returns true.
     */
    public static boolean isIdleLongEnough() {
        if((System.currentTimeMillis() - Actions.lastInputTime) < ((long)800)){
            return false;
        }else {
        return true;
        }
    }
    /**
     * Hit test in screen coordinates that matches only while the pointer is down or a release is
     * pending. Both edges are inclusive: for x=10 and width 30, pointerX from 10 to 40 matches,
     * which is 31 pixels.
     */
    public static boolean isPointerOnRect(int mPointerPosX, int mPointerPosY, int mPointerSizeX, int mPointerSizeY) {
        if((!Actions.pointerDown) && (!Actions.pointerPending)) {
            return false;
        }else if((Actions.pointerX >= mPointerPosX) && (Actions.pointerX <= (mPointerPosX + mPointerSizeX)) && (Actions.pointerY >= mPointerPosY) && (Actions.pointerY <= (mPointerPosY + mPointerSizeY))) {
            return true;
        }
        return false;
    }
    /**
     * Adds the camera offset to the pointer, so the rectangle is given in world coordinates; as in
     * isPointerOnRect, the edges are inclusive.
     */
    public static boolean isPointerInView(int nPointerPosX, int mPointerPosY, int mPointerSizeX, int mPointerSizeY) {
        int pointerxp = Actions.pointerX + EffectTypes.cameraX;
        int pointeryp = EffectTypes.cameraY + Actions.pointerY;
        if((!Actions.pointerDown) && (!Actions.pointerPending)) {
            return false;
        }
        if((pointerxp < nPointerPosX) || ((pointerxp > (nPointerPosX + mPointerSizeX)) || (pointeryp < mPointerPosY))) {
            return false;
        }
        if(pointeryp > (mPointerPosY + mPointerSizeY)) {
            return false;
        }
        return true;
    }
    /**
     * Like isPointerInView, but the pointer is shifted by the given ScrollController's current
     * offsets before the inclusive test.
     */
    public static boolean isPointerOverRect(int n, int n2, int mSizi, int mSizj, ScrollController scroll) {
        int v0 = Actions.pointerX + scroll.currentY;
        int v1 = scroll.currentX + Actions.pointerY;
        if((!Actions.pointerDown) && (!Actions.pointerPending)) {
            return false;
        }if(((v0 < n) || (v0 > (n + mSizi))) || ((v1 < n2) || (v1 > (n2 + mSizj)))) {
            return false;
        }
        return true;
    }
    /**
     * Draws the scene background from the state setLevel left behind. Layers tile across the view
     * from a start x of -((cameraX >> shift) % width); with cameraX 100, shift 1 and width 24 that
     * is -(50 % 24) = -2, so copies sit at -2, 22, 46 and so on, scrolling at half the camera
     * speed.
     */
    public static void paintBackground(ScaledGraphics g) {
        if(GameLoop.firstRun) {
            g.setColor(0);
            g.fillRect(0, 0, EffectTypes.viewWidth, EffectTypes.viewHeight);
            return;
        }
        // Image sources 1 and 2 skip the whole layered painter and get the plain black fill at the
        // end.
        if((GameLoop.imageSource != 1) && (GameLoop.imageSource != 2)) {
            if(Actions.isTransitioning) {
                // flash between white and black
                if(Actions.idleTicks % 10 > 7) {
                    g.setColor(16777215);
                }else {
                    g.setColor(0);
                }
                g.fillRect(0, 0, EffectTypes.viewWidth, EffectTypes.viewHeight);
                return;
            }
            // The layered path needs setLevel to have loaded images on a run without isFirstRun;
            // otherwise the view is filled with groundColor alone.
            if(Actions.hasBackground && !Actions.isFirstRun && (Actions.layerImages != null)) {
                g.setColor(Actions.groundColor);
                // Themes 0-1 fill only the sky band down to groundHeight; the layers drawn below
                // cover the rest.
                g.fillRect(0, 0, EffectTypes.viewWidth, Actions.groundHeight);
                // Themes 0-1 use fixed tile widths (24, 24, 64, 192) and shifts in place of
                // layerWidths and layerShifts, since setLevel sets no shifts for these themes.
                if((Actions.themeIndex >= 0) && (Actions.themeIndex <= 1)) {
                    if(Actions.layerImages[0] != null) {
                        for(int x = -((EffectTypes.cameraX >> 1) % 24); x < EffectTypes.viewWidth; x += 24) {
                            g.drawImage(Actions.layerImages[0], x, Actions.layerBaseY, 0);
                        }
                    }
                    if(Actions.layerImages[1] != null) {
                        for(int x = -((EffectTypes.cameraX >> 2) % 24); x < EffectTypes.viewWidth; x += 24) {
                            g.drawImage(Actions.layerImages[1], x, Actions.midLayerY, 0);
                        }
                    }
                    if(Actions.layerImages[3] != null) {
                        for(int x = -((EffectTypes.cameraX >> 4) % 64); x < EffectTypes.viewWidth; x += 64) {
                            g.drawImage(Actions.layerImages[3], x, Actions.layer2Y, 0);
                        }
                    }
                    if(Actions.overlayImage != null) {
                        g.drawImage(Actions.overlayImage, Actions.hudX, Actions.hudY, 3);
                    }
                    if(Actions.overlayImage2 != null) {
                        // The two drifting overlay copies are centred at the positions that
                        // updateScroll advances.
                        for(int i = 0; i < 2; i++) {
                            g.drawImage(Actions.overlayImage2, Actions.scrollOffsets[i], Actions.groundTranslateY[i], 3);
                        }
                    }
                    if(Actions.layerImages[2] != null) {
                        for(int x = -((EffectTypes.cameraX >> 3) % 192); x < EffectTypes.viewWidth; x += 192) {
                            g.drawImage(Actions.layerImages[2], x, Actions.upperLayerY, 0);
                        }
                    }
                }else if((Actions.themeIndex >= 2) && (Actions.themeIndex <= 6)) {
                    if(Actions.overlayImage != null) {
                        g.drawImage(Actions.overlayImage, Actions.hudX, Actions.hudY, 3);
                    }
                    if(Actions.overlayImage2 != null) {
                        for(int i = 0; i < Actions.scrollOffsets.length; i++) {
                            g.drawImage(Actions.overlayImage2, Actions.scrollOffsets[i], Actions.groundTranslateY[i], 3);
                        }
                    }
                    // Theme 2 draws only its overlays; themes 3-6 also draw the four layers from
                    // farthest to nearest.
                    if(Actions.themeIndex != 2) {
                        if(Actions.layerImages[3] != null) {
                            for(int x = -((EffectTypes.cameraX >> Actions.layerShifts[3]) % Actions.layerWidths[3]); x < EffectTypes.viewWidth; x += Actions.layerWidths[3]) {
                                g.drawImage(Actions.layerImages[3], x, Actions.layer2Y, 0);
                            }
                        }
                        if(Actions.layerImages[2] != null) {
                            for(int x = -((EffectTypes.cameraX >> Actions.layerShifts[2]) % Actions.layerWidths[2]); x < EffectTypes.viewWidth; x += Actions.layerWidths[2]) {
                                g.drawImage(Actions.layerImages[2], x, Actions.upperLayerY, 0);
                            }
                        }
                        if(Actions.layerImages[1] != null) {
                            for(int x = -((EffectTypes.cameraX >> Actions.layerShifts[1]) % Actions.layerWidths[1]); x < EffectTypes.viewWidth; x += Actions.layerWidths[1]) {
                                g.drawImage(Actions.layerImages[1], x, Actions.lowerLayerY, 0);
                            }
                        }
                        if(Actions.layerImages[0] != null) {
                            for(int x = -((EffectTypes.cameraX >> Actions.layerShifts[0]) % Actions.layerWidths[0]); x < EffectTypes.viewWidth; x += Actions.layerWidths[0]) {
                                g.drawImage(Actions.layerImages[0], x, Actions.lowerLayerYAlt, 0);
                            }
                        }
                    }
                }else if((Actions.themeIndex >= 7) && (Actions.themeIndex <= 16)) {
                    // Themes 7-16 clear the whole view to groundColor first and then paint layers
                    // 3, 2, 1, 0 on top, with per-theme and per-map exceptions.
                    g.setColor(Actions.groundColor);
                    g.fillRect(0, 0, EffectTypes.viewWidth, EffectTypes.viewHeight);
                    if((Actions.themeIndex != 8) && (Actions.layerImages[3] != null)) {
                        for(int x = -((EffectTypes.cameraX >> Actions.layerShifts[3]) % Actions.layerWidths[3]); x < EffectTypes.viewWidth; x += Actions.layerWidths[3]) {
                            if((Actions.themeIndex != 11) && (Actions.themeIndex != 12)) {
                                g.drawImage(Actions.layerImages[3], x, Actions.layer2Y, 0);
                            }else {
                                // Themes 11 and 12 pin layer 3 to the bottom edge of the view, not
                                // to layer2Y.
                                g.drawImage(Actions.layerImages[3], x, EffectTypes.viewHeight - ScaledGraphics.getScaledHeight(Actions.layerImages[3]), 0);
                            }
                        }
                    }
                    if((Actions.themeIndex != 8) && (Actions.themeIndex != 11) && (Actions.themeIndex != 12) && (Actions.layerImages[2] != null)) {
                        if(GameState.mapId == 45) {
                            // On map 45, layer 2 is drawn once at x = viewWidth, not tiled.
                            g.drawImage(Actions.layerImages[2], EffectTypes.viewWidth, Actions.upperLayerY, 0);
                        }else {
                            for(int x = -((EffectTypes.cameraX >> Actions.layerShifts[2]) % Actions.layerWidths[2]); x < EffectTypes.viewWidth; x += Actions.layerWidths[2]) {
                                if(Actions.themeIndex == 14) {
                                    g.drawImage(Actions.layerImages[2], x, Actions.upperLayerY + 12, 0);
                                }else {
                                    g.drawImage(Actions.layerImages[2], x, Actions.upperLayerY, 0);
                                }
                            }
                        }
                    }
                    if((Actions.themeIndex != 11) && (Actions.themeIndex != 12) && (Actions.layerImages[1] != null) && (GameState.mapId != 52)) {
                        for(int x = -((EffectTypes.cameraX >> Actions.layerShifts[1]) % Actions.layerWidths[1]); x < EffectTypes.viewWidth; x += Actions.layerWidths[1]) {
                            g.drawImage(Actions.layerImages[1], x, Actions.lowerLayerY, 0);
                        }
                    }
                    if((GameState.mapId == 45) || (GameState.mapId == 55)) {
                        g.setColor(1114112);
                        // Maps 45 and 55 get a solid band from 20 pixels below lowerLayerYAlt down
                        // to the bottom of the view, drawn before layer 0.
                        g.fillRect(0, Actions.lowerLayerYAlt + 20, EffectTypes.viewWidth, EffectTypes.viewHeight);
                    }
                    if(Actions.layerImages[0] != null) {
                        for(int x = -((EffectTypes.cameraX >> Actions.layerShifts[0]) % Actions.layerWidths[0]); x < EffectTypes.viewWidth; x += Actions.layerWidths[0]) {
                            g.drawImage(Actions.layerImages[0], x, Actions.lowerLayerYAlt, 0);
                        }
                    }
                    if(Actions.overlayImage2 != null) {
                        // Themes 13 and 15 draw the overlay copies 130 pixels higher; the other
                        // themes in this range use the stored positions.
                        if((Actions.themeIndex != 13) && (Actions.themeIndex != 15)) {
                            for(int i = 0; i < 2; i++) {
                                g.drawImage(Actions.overlayImage2, Actions.scrollOffsets[i], Actions.groundTranslateY[i], 3);
                            }
                            return;
                        }
                        for(int i = 0; i < 2; i++) {
                            g.drawImage(Actions.overlayImage2, Actions.scrollOffsets[i], Actions.groundTranslateY[i] - 130, 3);
                        }
                    }
                }
                return;
            }
            g.setColor(Actions.groundColor);
            g.fillRect(0, 0, EffectTypes.viewWidth, EffectTypes.viewHeight);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, EffectTypes.viewWidth, EffectTypes.viewHeight);
    }
    /**
     * Stores the theme, loads its layer and overlay images, and lays the layers out from the
     * bottom of the view upward. The results go into static fields that paintBackground and
     * updateScroll read. The per-theme offsets n, n2 and n3 default to 0 and raise or lower the
     * lower, upper and third layers.
     */
    public static void setLevel(int level) {
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        Actions.themeIndex = level;
        switch(level) {
            case 2: {
                Actions.layerShifts = new int[]{1, 2, 3, 4};
                break;
            }
            case 3: {
                Actions.layerShifts = new int[]{1, 2, 3, 4};
                break;
            }
            case 4: {
                n = 9;
                n2 = 6;
                Actions.layerShifts = new int[]{1, 2, 3, 4};
                break;
            }
            case 5: {
                Actions.layerShifts = new int[]{1, 1, 1, 1};
                break;
            }
            case 6: {
                n = 12;
                Actions.layerShifts = new int[]{1, 2, 3, 4};
                break;
            }
            case 7: {
                Actions.layerShifts = new int[]{1, 2, 3, 4};
                break;
            }
            case 8: {
                Actions.layerShifts = new int[]{1, 2, 3, 4};
                break;
            }
            case 9: {
                n = 16;
                n2 = 10;
                n3 = 6;
                Actions.layerShifts = new int[]{1, 2, 3, 4};
                break;
            }
            case 10: {
                Actions.layerShifts = new int[]{1, 1, 1, 1};
                break;
            }
            case 11: {
                Actions.layerShifts = new int[]{1, 2, 3, 4};
                break;
            }
            case 12: {
                Actions.layerShifts = new int[]{1, 2, 3, 4};
                break;
            }
            case 13: {
                n = 60;
                Actions.layerShifts = new int[]{1, 2, 3, 4};
                break;
            }
            case 14: {
                Actions.layerShifts = new int[]{1, 2, 3, 4};
                break;
            }
            case 15: {
                Actions.layerShifts = new int[]{1, 2, 3, 4};
                break;
            }
            case 16: {
                Actions.layerShifts = new int[]{1, 2, 3, 4};
                break;
            }
        }
        // On GameLoop's first run no images are loaded; every layer position is put at the bottom
        // of the view and the sky fills the whole height.
        if(GameLoop.firstRun) {
            Actions.groundColor = 0;
            Actions.layerImages = null;
            Actions.layerWidths = new int[4];
            Actions.overlayImage2 = null;
            Actions.overlayImage = null;
            Actions.hasBackground = false;
            Actions.groundHeight = EffectTypes.viewHeight;
            Actions.layerBaseY = EffectTypes.viewHeight;
            Actions.midLayerY = EffectTypes.viewHeight;
            Actions.upperLayerY = EffectTypes.viewHeight;
            Actions.layer2Y = EffectTypes.viewHeight;
            Actions.lowerLayerYAlt = EffectTypes.viewHeight;
            Actions.lowerLayerY = EffectTypes.viewHeight;
            Actions.hudX = 3 * EffectTypes.viewWidth/ 4;
            Actions.hudY = Actions.groundHeight/ 3;
            Actions.scrollOffsets = new int[]{EffectTypes.viewWidth/ 3, 2 * EffectTypes.viewWidth/ 3};
            Actions.groundTranslateY = new int[]{Actions.groundHeight/ 2 - 8, Actions.groundHeight/ 2 + 8};
            return;
        }else {
        // The theme index is used directly as an index into Colors.backgroundColors and
        // Colors.layerIds, so it must be a valid row in both.
        Actions.groundColor = Colors.backgroundColors[Actions.themeIndex];
        try {
            if(!isFirstRun) {
                Actions.layerImages = new Image[4];
                Actions.layerWidths = new int[4];
                int v1_1;
                for(v1_1 = 0; v1_1 < 4; v1_1 = v1_1 + 1) {
                    try {
                        // A layer id of -1 means the theme has no such layer, so that slot stays
                        // null with width 0. Otherwise the name joins tileImagePrefix, the slot
                        // digit and the layer id.
                        if(Colors.layerIds[Actions.themeIndex][v1_1] != -1) {
                            Image v4 = Actions.loadImage((Actions.tileImagePrefix + v1_1 + Colors.layerIds[Actions.themeIndex][v1_1]) + Actions.imageSuffix);
                            Actions.layerImages[v1_1] = v4;
                        }
                    }catch(Exception v0) {
                    }
                    // The width is recorded only for loaded images, because paintBackground uses
                    // it as the tile step and modulus.
                    if(Actions.layerImages[v1_1] != null) {
                        int v5 = ScaledGraphics.getScaledWidth(Actions.layerImages[v1_1]);
                        Actions.layerWidths[v1_1] = v5;
                    }
                }
                // Themes 10 and 12 replace particular layer images with fixed files after the
                // id-based load.
                if(Actions.themeIndex == 10) {
                    Actions.layerImages[1] = Actions.loadImage(Actions.groundImageSuffixName);
                    Actions.layerImages[2] = Actions.loadImage(Actions.groundImageSuffixName);
                    Actions.layerWidths[1] = ScaledGraphics.getScaledWidth(Actions.layerImages[1]);
                    Actions.layerWidths[2] = ScaledGraphics.getScaledWidth(Actions.layerImages[2]);
                }
                if(Actions.themeIndex == 12) {
                    Actions.layerImages[3] = Actions.loadImage(Actions.layerImageName3);
                    Actions.layerWidths[3] = ScaledGraphics.getScaledWidth(Actions.layerImages[3]);
                }
                if(Actions.themeIndex == 14) {
                    if(Actions.touchSupported) {
                        // Themes 14-16 lay the two lower layers from the screen height. Example
                        // for theme 14 on touch: screenHeight 320, layer 0 height 40 and layer 1
                        // height 60 give lowerLayerYAlt 280 and lowerLayerY 220. Non-touch devices
                        // lift both by 45 (40 for theme 16).
                        Actions.lowerLayerY = (Actions.lowerLayerYAlt = Actions.screenHeight - ScaledGraphics.getScaledHeight(Actions.layerImages[0]));
                        Actions.lowerLayerY -= ScaledGraphics.getScaledHeight(Actions.layerImages[1]);
                    }else {
                    Actions.lowerLayerY = (Actions.lowerLayerYAlt = Actions.screenHeight - ScaledGraphics.getScaledHeight(Actions.layerImages[0]) - 45);
                        Actions.lowerLayerY -= ScaledGraphics.getScaledHeight(Actions.layerImages[1]);
                    }
                }
                if((Actions.themeIndex == 15) && (Actions.touchSupported)) {
                    Actions.lowerLayerY = (Actions.lowerLayerYAlt = Actions.screenHeight - ScaledGraphics.getScaledHeight(Actions.layerImages[0]));
                    Actions.lowerLayerY -= ScaledGraphics.getScaledHeight(Actions.layerImages[1]);
                    // Themes 15 and 16 then move only lowerLayerY 100 pixels down.
                    Actions.lowerLayerY += 100;
                }
                if(Actions.themeIndex == 16) {
                    if(Actions.touchSupported) {
                        Actions.lowerLayerY = (Actions.lowerLayerYAlt = Actions.screenHeight - ScaledGraphics.getScaledHeight(Actions.layerImages[0]));
                        Actions.lowerLayerY -= ScaledGraphics.getScaledHeight(Actions.layerImages[1]);
                        Actions.lowerLayerY += 100;
                    }else {
                    Actions.lowerLayerY = (Actions.lowerLayerYAlt = Actions.screenHeight - ScaledGraphics.getScaledHeight(Actions.layerImages[0]) - 40);
                        Actions.lowerLayerY -= ScaledGraphics.getScaledHeight(Actions.layerImages[1]);
                        Actions.lowerLayerY += 100;
                    }
                }
            }
            // The overlays are reset for every theme here; the checks below then set them for
            // themes 2, 7, 11, 12, 13 and 15.
            if((Actions.themeIndex >= 0) && (Actions.themeIndex <= 1)) {
                Actions.overlayImage2 = Actions.loadImage(Actions.groundImageName); //overlay-image
                Actions.overlayImage = Actions.loadImage(Actions.groundTopName); //overlay-image top
            }else {
            Actions.overlayImage2 = null;
                Actions.overlayImage = null;
            }
            if(Actions.themeIndex == 2) {
                Actions.overlayImage2 = Actions.loadImage(Actions.bgImageNameA);
                Actions.overlayImage = Actions.loadImage(Actions.overlayImageName);
            }
            if((Actions.themeIndex == 7) || (Actions.themeIndex == 11) || (Actions.themeIndex == 12)) {
                // Map 20 gets no drifting overlay even in themes 7, 11 and 12.
                if(GameState.mapId == 20) {
                    Actions.overlayImage2 = null; //overlay-image
                }else {
                Actions.overlayImage2 = Actions.loadImage(Actions.groundImageName); //overlay-image
                }
            }
            if((level == 13) || (level == 15)) {
                Actions.overlayImage2 = Actions.loadImage(Actions.groundOverlayName);
            }

        }catch(Exception v0) {
        }
        // Themes 0 and 1 stack the layers upward: with viewHeight 300 and layer heights 40, 50, 60
        // and 30, layerBaseY is 260, midLayerY 210, upperLayerY 150 and layer2Y 170 (10 pixels
        // extra above mid). groundHeight is 300 - 150 + 11 = 161, set only when layers 0-2 all
        // exist.
        Actions.hasBackground = false;
        if(!isFirstRun) {
            Actions.hasBackground = true;
            if((Actions.layerImages[0] != null) && ((Actions.layerImages[1] != null) && (Actions.layerImages[2] != null))) {
                Actions.groundHeight = EffectTypes.viewHeight - (ScaledGraphics.getScaledHeight(Actions.layerImages[0]) + ScaledGraphics.getScaledHeight(Actions.layerImages[1]) + ScaledGraphics.getScaledHeight(Actions.layerImages[2])) + 11;
            }
            if(Actions.layerImages[0] != null) {
                Actions.layerBaseY = EffectTypes.viewHeight - ScaledGraphics.getScaledHeight(Actions.layerImages[0]);
            }
            if(Actions.layerImages[1] != null) {
                Actions.midLayerY = Actions.layerBaseY - ScaledGraphics.getScaledHeight(Actions.layerImages[1]);
            }
            if(Actions.layerImages[2] != null) {
                Actions.upperLayerY = Actions.midLayerY - ScaledGraphics.getScaledHeight(Actions.layerImages[2]);
            }
            if(Actions.layerImages[3] != null) {
                Actions.layer2Y = Actions.midLayerY - ScaledGraphics.getScaledHeight(Actions.layerImages[3]) - 10;
            }
            // Themes 2-13 use their own stack. Theme 9 (n 16, n2 10, n3 6) with viewHeight 300 and
            // heights 40, 50, 60, 30 gives lowerLayerYAlt 260, lowerLayerY 226, layer2Y and
            // groundHeight 202, and upperLayerY 176.
            if((Actions.themeIndex >= 2) && (Actions.themeIndex <= 13)) {
                int layerY;
                Actions.lowerLayerYAlt = layerY = EffectTypes.viewHeight - ScaledGraphics.getScaledHeight(Actions.layerImages[0]);
                if(Actions.layerImages[1] != null) {
                    layerY = layerY - ScaledGraphics.getScaledHeight(Actions.layerImages[1]) + n;
                }
                Actions.lowerLayerY = layerY;
                if(Actions.layerImages[3] != null) {
                    layerY = layerY - ScaledGraphics.getScaledHeight(Actions.layerImages[3]) + n3;
                }
                Actions.layer2Y = layerY;
                Actions.groundHeight = layerY;
                if(Actions.layerImages[2] != null) {
                    Actions.upperLayerY = Actions.lowerLayerY - ScaledGraphics.getScaledHeight(Actions.layerImages[2]) + n2;
                }
                // Theme 2 extends the ground area to the full screen height.
                if(Actions.themeIndex == 2) {
                    Actions.groundHeight = Actions.screenHeight;
                }
            }
        }
        int shift;
        // The shift pushes the layout down until the reference layer reaches at least two thirds
        // of the view height. The reference is lowerLayerY for themes 2-12 and midLayerY
        // otherwise: with viewHeight 300 the target is 200, so a reference at 150 moves everything
        // 50 down.
        if((Actions.themeIndex >= 2) && (Actions.themeIndex <= 12)) {
            shift = 2 * EffectTypes.viewHeight/ 3 - Actions.lowerLayerY;
        }else {
        shift = 2 * EffectTypes.viewHeight/ 3 - Actions.midLayerY;
        }
        // The shift is clamped at 0, so the layout is only ever moved down, never up.
        if(shift < 0) {
            shift = 0;
        }
        if((GameState.mapId == 48) && (GameState.mapId == 51)) {
            Actions.lowerLayerYAlt += shift;
        }
        // lowerLayerY gets the shift only for themes 2-6, while the shared positions below shift
        // for every theme.
        if((Actions.themeIndex >= 2) && (Actions.themeIndex <= 6)) {
            Actions.lowerLayerY += shift;
        }
        Actions.groundHeight += shift;
        Actions.layerBaseY += shift;
        Actions.midLayerY += shift;
        Actions.upperLayerY += shift;
        Actions.layer2Y += shift;
        // Overlay anchors follow the final groundHeight. With viewWidth 240 the two drifting
        // copies start at x 80 and 160, at 8 pixels either side of half the ground height.
        Actions.hudX = 3 * EffectTypes.viewWidth/ 4;
        Actions.hudY = Actions.groundHeight/ 3;
        Actions.scrollOffsets = new int[2];
        Actions.groundTranslateY = new int[2];
        Actions.scrollOffsets[0] = EffectTypes.viewWidth/ 3;
        Actions.groundTranslateY[0] = Actions.groundHeight/ 2 - 8;
        Actions.scrollOffsets[1] = 2 * EffectTypes.viewWidth/ 3;
        Actions.groundTranslateY[1] = Actions.groundHeight/ 2 + 8;
        // Theme 2 replaces the two drifting copies with five fixed starting points, spread over
        // its taller ground area.
        if(Actions.themeIndex == 2) {
            Actions.hudY = Actions.groundHeight/ 5;
            Actions.scrollOffsets = new int[5];
            Actions.groundTranslateY = new int[5];
            Actions.scrollOffsets[0] = EffectTypes.viewWidth/ 3;
            Actions.groundTranslateY[0] = Actions.groundHeight/ 3 - 35;
            Actions.scrollOffsets[1] = 3 * EffectTypes.viewWidth/ 4;
            Actions.groundTranslateY[1] = Actions.groundHeight/ 3 + 12;
            Actions.scrollOffsets[2] = EffectTypes.viewWidth/ 3 - 15;
            Actions.groundTranslateY[2] = Actions.groundHeight/ 3 + 12;
            Actions.scrollOffsets[3] = EffectTypes.viewWidth/ 15;
            Actions.groundTranslateY[3] = Actions.groundHeight/ 2 + 12;
            Actions.scrollOffsets[4] = 2 * EffectTypes.viewWidth/ 3 + 25;
            Actions.groundTranslateY[4] = Actions.groundHeight/ 3 + 12;
        }
        // With isFirstRun the theme-specific adjustments below are skipped, since no layer images
        // exist.
        if(Actions.isFirstRun) {
            return;
        }
        // Theme 8 fixes both lower layers 50 pixels above EffectTypes.groundY, whatever was
        // computed above.
        if(Actions.themeIndex == 8) {
            Actions.lowerLayerYAlt = (Actions.lowerLayerY = EffectTypes.groundY - 50);
        }
        if(Actions.themeIndex == 10) {
            if(Actions.layerImages[3] != null) {
                Actions.layer2Y = Actions.upperLayerY - ScaledGraphics.getScaledHeight(Actions.layerImages[3]);
            }
        }
        // Themes 11 and 12 end with layer2Y at 0; paintBackground draws their layer 3 at the
        // bottom of the view anyway.
        if((Actions.themeIndex != 11) && (Actions.themeIndex != 12)) {
            return;
        }
        Actions.layer2Y = 0;
        return;
        }
    }
    /**
     * Builds the resource name from the image source: source 2 uses remoteImagePrefix and source 1
     * uses localImagePrefix. Any other source prefixes the scale factor, so scale 2 and "a.png"
     * give "2a.png". Image.createImage(String) loads a resource; any failure yields null, so
     * callers must check for null.
     */
    public static Image loadImage(String imageName) {
        Image img = null;
        String filename;
        if(GameLoop.imageSource == 2) {
            filename = Actions.remoteImagePrefix.concat(String.valueOf(imageName));
        }else if(GameLoop.imageSource == 1) {
            filename = Actions.localImagePrefix.concat(String.valueOf(imageName));
        }else {
            filename = ("" + ScaledGraphics.scale + imageName);
        }
        try {
            img = Image.createImage(filename);
        }catch(Exception v3) {
        }
        return img;
    }
    /**
     * Same inclusive screen-space test as isPointerOnRect, with the rectangle given as x, y,
     * width, height.
     */
    public static boolean isPointerInside(int i, int j, int k, int l) {
        if ((!Actions.pointerDown) && (!Actions.pointerPending)) {
            return false;
        } else if ((pointerX < i) || (pointerX > (i + k)) || (pointerY < j) || (pointerY > (j + l))) {
            return false;
        }
        return true;
    }
    /**
     * Clears only keyDownFlags; the tap flags and pointerPending are cleared by clearKeyFlags.
     */
    public static void clearKeys() {
        int i = 0;
        while(i < 14) {
            Actions.keyDownFlags[i] = false;
            i = i + 1;
        }
        return;
    }
    /**
     * Ends the current tap and release events: after this, the hit tests fail until the pointer is
     * pressed again.
     */
    public static void clearKeyFlags() {
        int v0 = 0;
        while(v0 < 14) {
            Actions.keyTapFlags[v0] = false;
            v0 = v0 + 1;
        }
        Actions.pointerPending = false;
        return;
    }
    /**
     * Moves the drifting overlay copies. Because + binds tighter than <<, copy i steps one pixel
     * every (i + 2) << 3 ticks: 16 for copy 0, 24 for copy 1, up to 48 for copy 4 in theme 2.
     */
    public static void updateScroll() {
        if((Actions.isFirstRun) || (Actions.overlayImage2 == null)) {
            return;
        }
        int i = 0;
        while(i < Actions.scrollOffsets.length) {
            if((Actions.idleTicks % (i + 2 << 3)) == 0) {
                Actions.scrollOffsets[i] = Actions.scrollOffsets[i] + 1;
                // Once a copy's centre passes the right edge by half the image width, it jumps to
                // half a width left of the screen. With viewWidth 240 and a 60-pixel image it
                // wraps after 270 to -30, so it re-enters from fully off screen.
                if(Actions.scrollOffsets[i] > (EffectTypes.viewWidth + (ScaledGraphics.getScaledWidth(Actions.overlayImage2) >> 1))) {
                    Actions.scrollOffsets[i] = -(ScaledGraphics.getScaledWidth(Actions.overlayImage2) >> 1);
                }
            }
            i = i + 1;
        }
        return;
    }
    /**
     * World-space test against the camera view, with 30 extra pixels allowed below it so markers
     * near the bottom edge keep drawing.
     */
    public static boolean isInsideMarkerArea(int posX, int posY) {
        if(posX < EffectTypes.cameraX) {
            return false;
        }else if(posX > (EffectTypes.cameraX + EffectTypes.viewWidth)) {
            return false;
        }else if(posY < EffectTypes.cameraY) {
            return false;
        }else if(posY > (EffectTypes.cameraY + EffectTypes.viewHeight + 30)) {
            return false;
        }
        return true;
    }
    /**
     * Loads three marker images and marks both touch slots free (-1); nothing happens when
     * isFirstRun is set.
     */
    private static void initMarkers() {
        if(Actions.isFirstRun) {
            return;
        }
        Actions.markerImages = new Image[3];
        for(int i = 0; i < 3; i++) {
            Actions.markerImages[i] = Actions.loadImage((Actions.markerImageName + i) + Actions.imageSuffix);
        }
        Actions.touchStartX = new int[2];
        Actions.touchStartY = new int[2];
        Actions.touchSlotUsed = new int[2];
        Actions.touchSlotUsed[0] = (Actions.touchSlotUsed[1] = -1);
        return;
    }
    /**
     * Marker type 1 maps to slot 0 and any other value to slot 1. It returns false if that slot is
     * still animating. Otherwise it starts at frame 0 and stores startX and markerDuration as the
     * marker's x and y.
     */
    public final boolean claimMarker(int markerType, int startX, int markerDuration) {
        if(Actions.isFirstRun) {
            return false;
        }
        markerType = markerType == 1 ? 0 : 1;
        if(this.markerFrames[markerType] != -1) {
            return false;
        }
        this.markerFrames[markerType] = 0;
        this.markerX[markerType] = startX;
        this.markerYCoords[markerType] = markerDuration;
        return true;
    }
    /**
     * Takes slot 0 when it is free, otherwise slot 1; it fails when slot 1 is also taken. A
     * claimed slot holds 0 and its start point.
     */
    public static boolean claimTouchSlot(int startX, int startY) {
        if(Actions.isFirstRun) {
            return false;
        }
        int slotIndex = Actions.touchSlotUsed[0] == -1 ? 0 : 1;
        if(Actions.touchSlotUsed[slotIndex] != -1) {
            return false;
        }
        Actions.touchSlotUsed[slotIndex] = 0;
        Actions.touchStartX[slotIndex] = startX;
        Actions.touchStartY[slotIndex] = startY;
        return true;
    }
    /**
     * Counts fadeTimer down once per call while a transition runs, and ends the transition when it
     * drops below 0, so a fadeTimer of 3 ends on the fourth call.
     */
    public static void updateTransition() {
        if(Actions.isTransitioning) {
            Actions.fadeTimer = Actions.fadeTimer - 1;
            if(Actions.fadeTimer < 0) {
                Actions.isTransitioning = false;
            }
        }
        return;
    }
    public static void showDialogWithArgs(String title, int msg, Object args) {
        // The OK button is placed 35 pixels left of centre and 50 above the bottom, and raises msg
        // with a null payload when chosen.
        Button cancelBtn = new Button(StringTable.labelOk, Actions.instance, msg, null, Actions.screenWidth / 2 - 35, Actions.screenHeight - 50);
        Actions.dialogScreen.setMessage(title, null, cancelBtn, null);
        Actions.popupScreen = Actions.dialogScreen;
        return;
    }
    /**
     * Packs idx as a Short and args into an ItemList for command 8883, whose handler reads them
     * back in that order. The title parameter labels the confirm button, msg the cancel button,
     * and cancelBtn is the dialog's message text.
     */
    public final void showSelectDialog(String title, String msg, short idx, String args, String cancelBtn) {
        ItemList extra;
        Button okBtn;
        extra = new ItemList();
        extra.addElement(new Short(idx));
        extra.addElement(args);
        okBtn = new Button(title, this, 8883, extra);
        Button cancelBtnObj = new Button(msg, this, 8882, null);
        Actions.dialogScreen.setMessage(cancelBtn, okBtn, null, cancelBtnObj);
        Actions.popupScreen = Actions.dialogScreen;
        return;
    }
    /**
     * Single OK button that raises 8882, so dismissing the warning only closes the popup.
     */
    public static void showWarning(String v) {
        Button v0 = new Button(StringTable.labelOk, Actions.instance, 8882, null);
        Actions.dialogScreen.setMessage(v, null, v0, null);
        Actions.popupScreen = Actions.dialogScreen;
        return;
    }
    /**
     * Unlike showWarning, it uses a Close label and makes the dialog visible at once.
     */
    public static void showErrorDialog(String v) {
        Button v0 = new Button(StringTable.labelClose, Actions.instance, 8882, null);
        Actions.dialogScreen.setMessage(v, null, v0, null);
        Actions.popupScreen = Actions.dialogScreen;
        Actions.dialogScreen.visible = true;
        return;
    }
    /**
     * pendingReset is cleared first so the loop does not run the reset twice. The steps after
     * showing the session screen run in one try block, so an exception stops the reset partway
     * without reaching the caller. setLevel is called again to reload the background for
     * GameState's theme.
     */
    public void resetGame() {
        this.pendingReset = false;
        Actions.sessionManager.show();
        try {
            Player.resetAll();
            EffectTypes.resetState();
            EffectTypes.resetView();
            Actions.clearPopupState();
            PopupManager.clear();
            EffectTypes.setLoaded(true);
            // The camera restarts at x 100, before setLevel, which reads the view state for its
            // layout.
            EffectTypes.cameraX = 100;
            Actions.setLevel(GameState.backgroundTheme);
            EffectTypes.effectList.removeAllElements();
            EffectTypes.itemList.removeAllElements();
            EffectTypes.npcList.removeAllElements();
            EffectTypes.dropList.removeAllElements();
            Player.lastTarget = null;
        }catch(Exception v0) {
        }
        return;
    }
    /**
     * Main loop, which runs until running is cleared. Each pass updates the timing pulses and
     * counters, updates the popup or message box and the current screen, handles timed events,
     * then repaints and sleeps out the rest of the frame. An exception inside a pass pauses the
     * loop for one second and then it carries on.
     */
    @Override
    public final void run() {
        try {
            Thread.sleep(10L);
        }catch(InterruptedException v8) {
        }
        Actions.running = true;
        while(Actions.running) {
            try {
                long now = System.currentTimeMillis();
                // blinkOn is true only when the interval has passed and it was false before, so it
                // lasts one pass. At 35 ms frames it pulses about once every 23 passes.
                if((now - Actions.lastTickTime >= ((long)780)) && !Actions.blinkOn) {
                    Actions.lastTickTime = now;
                    Actions.blinkOn = true;
                }else {
                Actions.blinkOn = false;
                }
                if((now - Actions.lastLongTickTime >= ((long)7800)) && !Actions.slowTickFlag) {
                    Actions.lastLongTickTime = now;
                    Actions.slowTickFlag = true;
                }else {
                Actions.slowTickFlag = false;
                }
                if(Actions.shakeTimer > 0) {
                    Actions.shakeTimer = Actions.shakeTimer - 1;
                }
                GameScreen.tickCounter = GameScreen.tickCounter + 1;
                if(GameScreen.tickCounter >= 60) {
                    GameScreen.tickCounter = 0;
                }
                Actions.idleTicks = Actions.idleTicks + 1;
                // idleTicks runs up to 10001 and then resets. At that point, if the main menu has
                // been shown with no input for over 20 seconds, the MIDlet is told to end.
                if(Actions.idleTicks > 10000) {
                    if(((System.currentTimeMillis() - Actions.lastInputTime) > ((long)20000)) && (Actions.currentScreen == Actions.mainMenuScreen)) {
                        GameMidlet.instance.notifyDestroyed();
                    }
                    Actions.idleTicks = 0;
                }
                if(Actions.currentScreen != null) {
                    // Only one of the popup and the message box updates in a pass, with the popup
                    // taking priority, which matches the paint order.
                    if(Actions.popupScreen != null) {
                        Actions.popupScreen.update();
                    }else if(Actions.messageBox.visible) {
                        Actions.messageBox.update();
                        Actions.messageBox.animate();
                    }
                    // onHide runs only while not paused; handleInput runs every pass regardless.
                    if(!Actions.paused) {
                        Actions.currentScreen.onHide();
                    }
                    Actions.currentScreen.handleInput();
                }
                long uptime = System.currentTimeMillis();
                // A one-shot timed event: once the clock passes GameState2.startTime the flag is
                // cleared, and a positive score is sent to EffectTypes as a command id.
                if(GameState2.soundEnabled && (uptime > GameState2.startTime)) {
                    GameState2.soundEnabled = false;
                    try {
                        if(GameState2.score > 0) {
                            EffectTypes.getInstance().handleCommand(GameState2.score, null);
                        }
                    }catch(Exception v5) {
                    }
                }
                // The popup layer stays for PopupManager.timer passes and is cleared on the pass
                // where the timer reaches 0.
                if(PopupManager.timer > 0) {
                    PopupManager.timer = PopupManager.timer - 1;
                    if(PopupManager.timer == 0) {
                        PopupManager.clear();
                    }
                }
                if(this.pendingReset) {
                    this.resetGame();
                }
                SystemStats.markIntervalElapsed();
                LicenseCheck.pollTimer();
                SessionActions.flushPending();
                // serviceRepaints blocks until the queued paint has finished, so painting and
                // state updates do not overlap within a pass.
                Screens.canvas.repaint();
                Screens.canvas.serviceRepaints();
                // keep a fixed frame time, default 35 ms
                uptime = System.currentTimeMillis() - now;
                // Example: with the default 35 ms frame, a pass that took 20 ms sleeps 15 ms. A
                // pass that took 50 ms sleeps only 1 ms, which still yields to other threads.
                long frameTime = GameLoop.fontSize > 0 ? GameLoop.fontSize : 35L;
                long sleepLimit = uptime < frameTime ? frameTime - uptime : 1L;
                try {
                    if(uptime < frameTime) {
                        Thread.sleep(sleepLimit);
                    }else {
                        Thread.sleep(1L);
                    }
                }catch(InterruptedException v5) {
                }
            }catch(Exception v5) {
                try {
                    Thread.sleep(1000L);
                }catch(InterruptedException v5_1) {
                }
            }
        }
        return;
    }
    /**
     * Each call starts a new thread running run(); run itself sets running to true after a 10 ms
     * sleep.
     */
    public final void startThread() {
        new Thread(this).start();
    }
    /**
     * Restores the 500-character limit that some prompts lower (88836 sets 6) and closes the
     * popup. The null checks cover calls made before initScreens has created the input screens.
     */
    public static void clearPopupState() {
        if(Actions.inputScreen != null) {
            Actions.inputScreen.textField.setMaxLength(500);
        }
        if(Actions.bottomMenu != null) {
            Actions.bottomMenu.nameField.setMaxLength(500);
            Actions.bottomMenu.valueField.setMaxLength(500);
        }
        Actions.popupScreen = null;
        return;
    }
    /**
     * Same as showMessage, but with the fixed please-wait text.
     */
    public static void showConfirmDialog() {
        Actions.dialogScreen.duration = 500;
        Actions.dialogScreen.setMessage(StringTable.pleaseWait, null, null, null);
        Actions.popupScreen = Actions.dialogScreen;
        Actions.dialogScreen.visible = true;
        return;
    }
    /**
     * Yes and the blank middle button both raise msg with ret1, and No raises cancelBtn with ret2.
     */
    public static void showDialogWithChoices(String title, int msg, Object ret1, int cancelBtn, Object ret2) {
        Actions.notifyPrefix.concat(String.valueOf(cancelBtn));
        Button btn1 = new Button(StringTable.labelYes, Actions.instance, msg, ret1);
        Button btn2 = new Button("", Actions.instance, msg, ret1);
        Button btn3 = new Button(StringTable.labelNo, Actions.instance, cancelBtn, ret2);
        Actions.dialogScreen.setMessage(title, btn1, btn2, btn3);
        Actions.popupScreen = Actions.dialogScreen;
        return;
    }
    /**
     * The host is serverAddressPrefix + pendingUrl + ":" + port. On a matching platform one of two
     * suffixes is added, depending on useAltStats, which the static block sets to true.
     */
    public static void reportStatus(int infoType) {
        String host = Actions.serverAddressPrefix + GameMidlet.pendingUrl + ":" + GameMidlet.serverPort;
        if(Actions.platformMatch) {
            if(!Actions.useAltStats) {
                host += Actions.altStatsSuffix2;
            }else {
            host += Actions.altStatsSuffix;
            }
        }
        ConnectionManager.getInstance().connect(host);
        return;
    }
    // decodes a stored string; the last two bytes hold a checksum of the result
    private static String decodeString(byte[] data) {
        int length = data.length - 2;
        byte[] out = new byte[length];
        byte[] key = {};
        for(int n = 0; n < length; n++) {
            out[n] = (byte) ((data[n] & 0xff ^ n * 13 & 0xff ^ key[n * 7 + 3 & 0xf] & 0xff) - (key[n & 0xf] & 0xff)
                    & 0xff);
        }
        int checksum = 0;
        for(int n = 0; n < length; n++) {
            checksum = checksum * 31 + (out[n] & 0xff) & 0xffff;
        }
        // The stored checksum is big-endian: the second-to-last byte is the high byte and the last
        // byte the low byte. A mismatch, or a failed UTF-8 conversion, yields an empty string.
        if(checksum != ((data[length] & 0xff) << 8 | data[length + 1] & 0xff)) {
            return "";
        }
        try {
            return new String(out, 0, length, "UTF-8");
        }catch(Exception e) {
            return "";
        }
    }
    /**
     * Called first in the static initializer, so every name, path and label field is set once
     * before any constructor or helper builds resource names or hosts from them.
     */
    private static void initStrings() {
        Actions.platformPropertyKey = decodeString(new byte[]{});
        Actions.platformPrefix = decodeString(new byte[]{});
        Actions.backgroundPrefix = decodeString(new byte[]{});
        Actions.imageSuffix = decodeString(new byte[]{});
        Actions.splashImagePath = decodeString(new byte[]{});
        Actions.buttonImagePrefix = decodeString(new byte[]{});
        byte[] rmsNameBytes = new byte[12];
        rmsNameBytes[0] = 75;
        rmsNameBytes[1] = -122;
        rmsNameBytes[2] = 54;
        rmsNameBytes[3] = 19;
        rmsNameBytes[4] = -66;
        rmsNameBytes[5] = -65;
        rmsNameBytes[6] = 104;
        rmsNameBytes[7] = 67;
        rmsNameBytes[8] = 33;
        rmsNameBytes[9] = -127;
        rmsNameBytes[11] = -12;
        Actions.rmsStoreName = decodeString(rmsNameBytes);
        Actions.serverAddressPrefix = decodeString(new byte[]{});
        Actions.altStatsSuffix2 = decodeString(new byte[]{});
        Actions.altStatsSuffix = decodeString(new byte[]{});
        Actions.tileImagePrefix = decodeString(new byte[]{});
        Actions.groundImageSuffixName = decodeString(new byte[]{});
        Actions.layerImageName3 = decodeString(new byte[]{});
        Actions.groundImageName = decodeString(new byte[]{});
        Actions.groundTopName = decodeString(new byte[]{});
        Actions.bgImageNameA = decodeString(new byte[]{});
        Actions.overlayImageName = decodeString(new byte[]{});
        Actions.groundOverlayName = decodeString(new byte[]{});
        Actions.notifyPrefix = decodeString(new byte[]{});
        Actions.remoteImagePrefix = decodeString(new byte[]{});
        Actions.localImagePrefix = decodeString(new byte[]{});
        Actions.markerImageName = decodeString(new byte[]{});
        Actions.menuItemOneLabel = decodeString(new byte[]{});
        Actions.menuItemTwoLabel = decodeString(new byte[]{});
        return;
    }
}
