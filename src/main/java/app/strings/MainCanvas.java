/*
 * Acts as the game's central canvas. It owns the shared input state, the frame loop, the dispatch
 * of dialog and menu commands, and the drawing of parallax level backgrounds. Key and pointer
 * callbacks write into static arrays and fields such as keyDown, keyHit, pointerX and
 * pointerPressed, which screens read during their update and input passes. After startThread, run
 * repeats a fixed sequence each frame: update the overlay or popup, update the current screen,
 * fire any delayed command, tick notifications, then repaint. paint draws the current screen and
 * then the overlay or popup on top. setLevel must run before drawBackground, because it loads the
 * layer images and computes every y position and cloud offset that drawBackground reads. Buttons
 * created here name this canvas as their listener, so their command ids come back through
 * handleCommand, which mostly sends a packet and then closes the overlay with clearPopup.
 */
package app.strings;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends GameCanvasBase implements CommandListener2, Runnable {

    /**
     * Reused wrapper for every paint call: paint swaps the platform Graphics into it each frame,
     * so no new wrapper is allocated per frame.
     */
    private ScaledGraphics g = new ScaledGraphics();
    
    /**
     * Counts down by one per frame in run and stops at zero, so a value of 30 lasts about 30
     * frames, roughly a second at the default 35 ms frame time.
     */
    public static int cooldownTimer;
    
    /**
     * Holds the code of the last printable, Enter, Backspace or space key pressed. It is reset to
     * 0 on any key release, or when an open overlay consumes the key.
     */
    public static int lastKey;
    public static volatile int syncCounter;
    
    /**
     * Logical screen size and its halves. The constructor sets them and initScreens sets them
     * again, so screens built after either call see current values.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int halfWidth;
    public static int halfHeight;
    /**
     * Loop condition for run. run sets it to true itself, so clearing it stops the loop after the
     * current frame finishes.
     */
    public static boolean running;
    /**
     * While true, run skips currentScreen.update and paint skips currentScreen.paint; handleInput
     * and overlays keep working. resumeGame clears it.
     */
    public static boolean paused;
    public static boolean isStarted;
    
    public static CommandHandler screenManager;
    public static SaveSlotMenu sessionManager;
    
    public static MenuScreen dialogHandler;
    public static InfoScreen inputScreen;
    public static RegisterScreen mainMenu;
    public static ChoiceScreen saveScreen;
    public static MainCanvas instance;
    public static MessageBox messageDialog;
    /**
     * When non-null, this dialog receives every key press and is updated and painted in place of
     * the popup menu. Setting it to null closes it, which is why so many command cases end with
     * clearPopup or a direct null.
     */
    public static Overlay overlay;
    /**
     * Screen that gets keys, updates and paint. onKeyPressed calls handleKey on it without a null
     * check whenever no overlay is open, so it must be set before the first key arrives.
     */
    public static GameScreen2 currentScreen;
    
    public static FontManager fontManager;
    /**
     * When true, marker frames, touch slots and layer images are not loaded, and addMarker and
     * addTouchSlot return false. The constructor sets it from a stored RMS flag only on devices
     * without pointer events, and only after marker and button images were already loaded.
     */
    public static boolean lowMemory;
    /**
     * Gates the digit keys 1 to 6 and 8 in the game world; while false those presses are not
     * recorded in keyDown or keyHit.
     */
    public static boolean inputEnabled;
    public static boolean soundEnabled;
    /**
     * While set, drawBackground flashes the whole view instead of drawing layers. updateFade
     * clears it once fadeTimer drops below zero.
     */
    public static boolean isFading;
    /**
     * Set by resumeGame and consumed by run, which calls resetGame on the loop thread during the
     * next frame.
     */
    private boolean pendingReset;
    /**
     * Set only when pointer events exist: width 240 or more marks large and width below 320 marks
     * narrow. A 240-wide screen is therefore both.
     */
    public static boolean isLargeScreen;
    public static boolean isNarrowScreen;
    public static boolean hasPointerEvents;
    /**
     * Hit tests such as isPointerInArea answer false unless one of pointerPressed or
     * pointerReleased is set. clearKeyFlags clears the released flag each time it runs.
     */
    public static boolean pointerPressed;
    /**
     * Where the current press started; onPointerDragged measures movement from here.
     */
    public static int pressX;
    public static int pressY;
    /**
     * Latest pointer position in screen coordinates, updated on press, drag and release.
     */
    public static int pointerX;
    public static int pointerY;
    public static boolean pointerReleased;
    /**
     * True from press until the pointer moves 10 or more pixels on either axis from the press
     * point. It separates a tap from a drag.
     */
    public static boolean tapCandidate;
    /**
     * Frames left in the flashing fade; updateFade decrements it once per call.
     */
    public static int fadeTimer;
    /**
     * Two marker slots, each with a position and an animation frame. Frame -1 marks an idle slot;
     * frames 0 to 4 index a row of markerImages.
     */
    private int[] markerX;
    private int[] markerY;
    private int[] markerFrame;
    /**
     * One-frame "pressed" flags for the 14 logical key slots 0 to 13. clearKeyFlags resets them,
     * while keyDown keeps the held state until release.
     */
    public static boolean[] keyHit;
    /**
     * Set on release for most key slots, parallel to keyHit; the arrow-style codes clear keyDown
     * without setting it.
     */
    private static boolean[] keyReleased;
    public static boolean[] keyDown;
    
    public static boolean showDebug;
    public static boolean traceEnabled;
    
    /**
     * Ring of the last four drag positions; touchIndex points at the newest entry.
     */
    private static Particle[] touchHistory;
    
    public static PopupMenu popupMenu;
    
    private static int touchIndex;
    
    /**
     * Incremented once per frame and reset to 0 after passing 10000. It drives the spinner frame,
     * the fade flicker and cloud drift timing.
     */
    public static int frameCounter;
    
    public static Image logoImage;
    public static Image iconImage;
    
    private static Image spinnerImage;
    private static Image[][] markerImages;
    private static Image[] buttonImages;
    public static Image[] tileImages;
    public static Image[] numberImages;
    /**
     * Size of the first pointer button image, read once in the constructor on pointer devices.
     */
    public static int pointerButtonWidth;
    public static int pointerButtonHeight;
    
    /**
     * Each of these is true for a single frame per period: about every 780 ms for blinkFlag and
     * every 7800 ms for tickFlag. Screens can poll them for blinking or rare updates.
     */
    public static boolean blinkFlag;
    private static long lastBlinkTime;
    public static boolean tickFlag;
    private static long lastRareTick;

    /**
     * Level whose background is loaded, -1 until the first setLevel. It indexes BackgroundTable
     * and selects a branch in drawBackground.
     */
    public static int currentLevel;
    
    private static Image overlayImage;
    private static Image backgroundImage;
    
    /**
     * Y positions of the background layers and related anchors. setLevel computes them and
     * drawBackground only reads them.
     */
    private static int layer0Y;
    private static int layer1Y;
    private static int layer2Y;
    private static int layer2YAlt;
    private static int layer3Y;
    private static int layer1YBase;
    private static int groundY;
    private static int layerXOffset;
    private static int iconY;
    /**
     * Centre positions of the cloud overlay copies. setLevel resets them, and updateScrollLayers
     * drifts the x values right over time.
     */
    private static int cloudYOffsets[];
    private static int cloudOffsets[];
    private static Image layers[];
    /**
     * Tile stride of each loaded layer, used as the modulo and step in the horizontal tiling
     * loops. It is set whenever the matching layer image loads.
     */
    private static int layerWidths[];
    
    /**
     * Two touch slots with a start point and a state, where -1 means free; see addTouchSlot.
     */
    private static int touchStartX[];
    private static int touchStartY[];
    private static int touchSlotState[];
    private static int backgroundColor;
    /**
     * True once setLevel has run without low memory or simple graphics. drawBackground needs it,
     * plus a non-null layers array, to draw layered scenery.
     */
    private static boolean hasLayers;
    
    /**
     * Right-shift applied to cameraX per layer for levels 2 to 16; a larger shift makes the layer
     * scroll more slowly. For example, cameraX 400 with shift 2 scrolls that layer by 100.
     */
    private static int layerShifts[];
    
    /**
     * Time of the last key press or pointer press. canAcceptInput uses it for an 800 ms debounce,
     * and run uses it for the 20-second idle exit on the main menu.
     */
    private static long lastInputTime;
    /**
     * True when the platform system property begins with the configured prefix; sendStatus then
     * appends a sound on/off suffix.
     */
    private static boolean isSpecialPlatform;
    
    /**
     * These resource paths, keys and labels are filled by initStrings during class initialisation,
     * before the constructor or loadImage can read them.
     */
    private static String platformPropertyName;
    private static String platformPrefix;
    private static String markerImagePrefix;
    private static String pathSuffix;
    private static String spinnerImagePath;
    private static String buttonPathPrefix;
    private static String rmsKey;
    private static String statusPrefix;
    private static String statusSuffixOff;
    private static String statusSuffixOn;
    private static String layerPathPrefix;
    private static String layerPathB;
    private static String pathB;
    private static String cloudImagePath;
    private static String backgroundImagePath;
    private static String level2CloudPath;
    private static String level2BackgroundPath;
    private static String altCloudPath;
    private static String logPrefix;
    private static String resourcePrefixModeTwo;
    private static String resourcePrefixModeOne;
    private static String buttonImagePrefix;
    private static String firstOptionLabel;
    private static String secondOptionLabel;

    /**
     * Runs initStrings first so the string fields exist before anything else touches them. The
     * three key arrays hold 14 entries to match the slot indices 0 to 13 used by the key handlers.
     */
    static
    {
        initStrings();
        lowMemory = false;
        inputEnabled = true;
        soundEnabled = true;
        isFading = false;
        hasPointerEvents = false;
        keyHit = new boolean[14];
        keyReleased = new boolean[14];
        keyDown = new boolean[14];
        touchHistory = new Particle[4];
        popupMenu = new PopupMenu();
        new SyncVector();
        touchIndex = 0;
        numberImages = new Image[2];
        currentLevel = -1;
        lastInputTime = 0L;
        new SyncVector();
        traceEnabled = false;
    }
    
    /**
     * Fills each encoded string field from its own byte table through decodeString. Any table
     * whose checksum does not match yields an empty string rather than an exception.
     */
    private static void initStrings ()
    {
        platformPropertyName = decodeString(new byte[] {});
        platformPrefix = decodeString(new byte[] {});
        markerImagePrefix = decodeString(new byte[] {});
        pathSuffix = decodeString(new byte[] {});
        spinnerImagePath = decodeString(new byte[] {});
        buttonPathPrefix = decodeString(new byte[] {});
        rmsKey = decodeString(new byte[] { 75, -122, 54, 19, -66, -65, 104, 67, 33, -127, 0, -12 });
        statusPrefix = decodeString(new byte[] {});
        statusSuffixOff = decodeString(new byte[] {});
        statusSuffixOn = decodeString(new byte[] {});
        layerPathPrefix = decodeString(new byte[] {});
        layerPathB = decodeString(new byte[] {});
        pathB = decodeString(new byte[] {});
        cloudImagePath = decodeString(new byte[] {});
        backgroundImagePath = decodeString(new byte[] {});
        level2CloudPath = decodeString(new byte[] {});
        level2BackgroundPath = decodeString(new byte[] {});
        altCloudPath = decodeString(new byte[] {});
        logPrefix = decodeString(new byte[] {});
        resourcePrefixModeTwo = decodeString(new byte[] {});
        resourcePrefixModeOne = decodeString(new byte[] {});
        buttonImagePrefix = decodeString(new byte[] {});
        firstOptionLabel = decodeString(new byte[] {});
        secondOptionLabel = decodeString(new byte[] {});
    }
    
    // Decodes an obfuscated string; the last two bytes hold a checksum of the decoded text.
    private static String decodeString (byte[] data)
    {
        // Everything but the final two bytes is payload; those two bytes carry the expected
        // checksum.
        int length = data.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = {};
        for (int i = 0; i < length; i++)
        {
            decoded[i] = (byte) ((data[i] & 0xff ^ i * 13 & 0xff ^ key[i * 7 + 3 & 0xf] & 0xff) - (key[i & 0xf] & 0xff)
                    & 0xff);
        }
        
        // Rolling hash that multiplies by 31 and keeps 16 bits. For decoded bytes {1, 2}, it goes
        // 0*31+1 = 1, then 1*31+2 = 33, so the trailing pair must be 0x00, 0x21.
        int checksum = 0;
        for (int i = 0; i < length; i++)
        {
            checksum = checksum * 31 + (decoded[i] & 0xff) & 0xffff;
        }
        
        // The trailing pair is read big-endian, high byte first. A mismatch returns an empty
        // string, so callers get no exception for bad data.
        if (checksum != ((data[length] & 0xff) << 8 | data[length + 1] & 0xff))
        {
            return "";
        }
        
        try
        {
            // The payload is interpreted as UTF-8. An unsupported encoding also ends in an empty
            // string.
            return new String(decoded, 0, length, "UTF-8");
        }
        catch (Exception e)
        {
            return "";
        }
    }

    public MainCanvas ()
    {
        // Full-screen mode and screen registration come first, so the logical width and height
        // read next reflect the final drawable area.
        GameCanvas.instance.setFullScreenMode(true);
        GameCanvas.instance.setScreen(this);
        
        screenWidth = GameCanvas.instance.getLogicalWidth();
        screenHeight = GameCanvas.instance.getLogicalHeight();
        halfWidth = screenWidth / 2;
        halfHeight = screenHeight / 2;
        
        // A missing property leaves isSpecialPlatform false. indexOf(...) == 0 means the value
        // starts with platformPrefix.
        String config = System.getProperty(platformPropertyName);
        isSpecialPlatform = config != null
                && config.indexOf(platformPrefix) == 0;
        
        if (GameCanvas.instance.hasPointerEvents())
        {
            hasPointerEvents = true;
            
            if (screenWidth >= 240)
            {
                isLargeScreen = true;
            }

            if (screenWidth < 320)
            {
                isNarrowScreen = true;
            }
        }
        
        messageDialog = new MessageBox();
        
        // Screens 160 pixels tall or less get smaller line and button heights. This is set before
        // FontManager is built and before GameScreen2.updateButtonSize runs, so both pick up the
        // reduced values.
        if (MainCanvas.screenHeight <= 160)
        {
            FontManager.lineHeight = 15;
            GameScreen2.buttonHeight = 17;
        }
        
        screenManager = new CommandHandler();
        // Published before any Buttons are created, because those Buttons and the dialogs take
        // MainCanvas.instance as their listener.
        instance = this;
        
        // Requests garbage collection before the bulk of image loading below.
        System.gc();
        
        fontManager = new FontManager();
        int col;
        int row;

        if (!lowMemory)
        {
            // markerImages is static, so the ten marker frames load once per process even if
            // another canvas is constructed. Each path is the prefix plus row and column digits
            // plus the suffix, for example row 1, column 3 gives prefix + "13" + suffix.
            if (markerImages == null)
            {
                markerImages = new Image[2][5];
                
                for (row = 0; row < 2; row++)
                {
                    for (col = 0; col < 5; col++)
                    {
                        markerImages[row][col] = loadImage(markerImagePrefix + row + col + pathSuffix);
                    }
                }
            }
            
            markerX = new int[2];
            markerY = new int[2];
            markerFrame = new int[2];
            // Both marker slots start idle (-1) so that addMarker can claim them.
            markerFrame[1] = -1;
            markerFrame[0] = -1;
        }
        
        loadButtonImages();
        
        EncodedStrings.setVariant(0);
        GameState.reset();
        
        spinnerImage = loadImage(spinnerImagePath);

        // Pointer devices load two number/button images and size pointer controls from the first.
        // Only non-pointer devices consult the stored low-memory flag, and that flag applies to
        // later loads because the marker and button images above are already in memory.
        if (hasPointerEvents)
        {
            for (row = 0; row < 2; row++)
            {
                MainCanvas.numberImages[row] = loadImage(buttonPathPrefix + row + pathSuffix);
            }

            pointerButtonWidth = ScaledGraphics.getImageWidth(MainCanvas.numberImages[0]);
            pointerButtonHeight = ScaledGraphics.getImageHeight(MainCanvas.numberImages[0]);
            ScaledGraphics.getImageWidth(MainCanvas.numberImages[1]);
            ScaledGraphics.getImageHeight(MainCanvas.numberImages[1]);
        }
        else if (RMS.readInt(rmsKey) == 1)
        {
            lowMemory = true;
        }
        
        SpriteSheets.loadSheets();
        
        if (GameCanvas.instance.hasPointerEvents())
        {
            new SyncVector();
        }
        
        GameScreen2.updateButtonSize();
        
        dialogHandler = new MenuScreen();
    }

    /**
     * The overlay gets the key first. Otherwise the current screen gets it, and then the code is
     * mapped onto a logical key slot. The navigation codes share slots with the digits: -1/-38 and
     * '2' use slot 2, -2/-39 and '8' slot 8, -3 and '4' slot 4, -4 and '6' slot 6, and -5/10 and
     * '5' slot 5. A screen reading keyDown therefore treats both the same way.
     */
    @Override
    protected final void onKeyPressed (int keyCode)
    {
        lastInputTime = System.currentTimeMillis();
        
        // Accepted codes are digits 48 to 57, the ASCII range 65 to 122 (letters plus a few
        // symbols between them), line feed, backspace, carriage return and space.
        if ((keyCode >= 48 && keyCode <= 57)
                || (keyCode >= 65 && keyCode <= 122) || keyCode == 10
                || keyCode == 8 || keyCode == 13
                || keyCode == 32)
        {
            MainCanvas.lastKey = keyCode;
        }
        
        // An open overlay consumes the key completely: the screen never sees it and lastKey is
        // cleared so no text field picks it up.
        if (overlay != null)
        {
            overlay.handleKey(keyCode);
            MainCanvas.lastKey = 0;
            return;
        }
        
        currentScreen.handleKey(keyCode);
        
        switch (keyCode)
        {
            case -39:
            case -2:
                if (currentScreen instanceof GameWorld)
                {
                    Player.getInstance();
                }
                
                MainCanvas.keyDown[8] = true;
                keyHit[8] = true;
                return;
            case -38:
            case -1:
                if (currentScreen instanceof GameWorld)
                {
                    Player.getInstance();
                }
                
                MainCanvas.keyDown[2] = true;
                keyHit[2] = true;
                return;
            case -22:
            case -7:
                MainCanvas.keyDown[13] = true;
                keyHit[13] = true;
                return;
            case -21:
            case -6:
                MainCanvas.keyDown[12] = true;
                keyHit[12] = true;
                return;
            // Fire or Enter goes to the chat box when chat is active, as command 8000, and is not
            // recorded as a key. Otherwise, unless the world is locked, it turns auto-play off and
            // marks slot 5.
            case -5:
            case 10:
                if (ChatInput.getInstance().active)
                {
                    ChatInput.getInstance().handleCommand(8000, null);
                    return;
                }
                
                if (currentScreen instanceof GameWorld)
                {
                    Player.getInstance();
                }
                
                if (!GameWorld.isLocked())
                {
                    AutoPlayer.setActive(false);
                }
                
                MainCanvas.keyDown[5] = true;
                keyHit[5] = true;
                return;
            case -4:
                if (currentScreen instanceof GameWorld)
                {
                    Player.getInstance();
                }
                MainCanvas.keyDown[6] = true;
                keyHit[6] = true;
                return;
            case -3:
                if (currentScreen instanceof GameWorld)
                {
                    Player.getInstance();
                }
                
                MainCanvas.keyDown[4] = true;
                keyHit[4] = true;
                return;
            case 35:
                MainCanvas.keyDown[11] = true;
                keyHit[11] = true;
                return;
            case 42:
                MainCanvas.keyDown[10] = true;
                keyHit[10] = true;
                return;
            case 48:
                MainCanvas.keyDown[0] = true;
                keyHit[0] = true;
                return;
            // Digits 1 to 6 and 8 count only in the game world, with input enabled and chat
            // inactive, so typing into chat does not move the player. 2, 4, 5, 6 and 8 also
            // require movement to be unlocked, unlike the matching arrow codes above, which skip
            // these checks.
            case 49:
                if (currentScreen == GameWorld.instance
                        && inputEnabled && !ChatInput.getInstance().active)
                {
                    MainCanvas.keyDown[1] = true;
                    keyHit[1] = true;
                }
                return;
            case 50:
                if (currentScreen == GameWorld.instance
                        && inputEnabled && !ChatInput.getInstance().active
                        && !GameWorld.movementLocked)
                {
                    MainCanvas.keyDown[2] = true;
                    keyHit[2] = true;
                }
                return;
            case 51:
                if (currentScreen == GameWorld.instance
                        && inputEnabled && !ChatInput.getInstance().active)
                {
                    MainCanvas.keyDown[3] = true;
                    keyHit[3] = true;
                }
                return;
            case 52:
                if (currentScreen == GameWorld.instance
                        && inputEnabled && !ChatInput.getInstance().active
                        && !GameWorld.movementLocked)
                {
                    MainCanvas.keyDown[4] = true;
                    keyHit[4] = true;
                }
                return;
            case 53:
                if (currentScreen == GameWorld.instance
                        && inputEnabled && !ChatInput.getInstance().active
                        && !GameWorld.movementLocked)
                {
                    MainCanvas.keyDown[5] = true;
                    keyHit[5] = true;
                }
                break;
            case 54:
                if (currentScreen == GameWorld.instance
                        && inputEnabled && !ChatInput.getInstance().active
                        && !GameWorld.movementLocked)
                {
                    MainCanvas.keyDown[6] = true;
                    keyHit[6] = true;
                }
                return;
            // 0, 7, 9, * and # are recorded on every screen without any of the game-world gates.
            case 55:
                MainCanvas.keyDown[7] = true;
                keyHit[7] = true;
                return;
            case 56:
                if (currentScreen == GameWorld.instance
                        && inputEnabled && !ChatInput.getInstance().active
                        && !GameWorld.movementLocked)
                {
                    MainCanvas.keyDown[8] = true;
                    keyHit[8] = true;
                }
                return;
            case 57:
                MainCanvas.keyDown[9] = true;
                keyHit[9] = true;
                return;
            default:
                break;
        }
    }

    /**
     * Lazily builds the canvas on first call. The constructor itself also sets instance, so later
     * calls return the same object.
     */
    public static MainCanvas getInstance ()
    {
        if (instance == null)
        {
            instance = new MainCanvas();
        }
        
        return instance;
    }

    /**
     * Advances each active marker one frame per call. Slot 0 drifts left, slot 1 drifts right, and
     * both rise by one pixel. After frame 4 the slot returns to idle (-1), giving five visible
     * frames, 0 to 4.
     */
    public final void updateMarkers ()
    {
        if (!lowMemory)
        {
            for (int slot = 0; slot < 2; slot++)
            {
                if (markerFrame[slot] != -1)
                {
                    markerFrame[slot]++;
                    if (markerFrame[slot] >= 5)
                    {
                        markerFrame[slot] = -1;
                    }
                    
                    if (slot == 0)
                    {
                        markerX[slot]--;
                    }
                    else
                    {
                        markerX[slot]++;
                    }
                    
                    markerY[slot]--;
                }
            }
        }
    }

    /**
     * Main frame loop, run on the thread from startThread. Each pass updates timers, the overlay
     * or popup, the current screen, delayed commands and notifications, then repaints
     * synchronously and sleeps to hold the frame time.
     */
    @Override
    public final void run ()
    {
        try
        {
            // A short initial pause before the loop begins.
            Thread.sleep(10L);
        }
        catch (InterruptedException e1)
        {
        }
        
        running = true;
        
        while (running)
        {
            try
            {
                long startTime = System.currentTimeMillis();
                
                // The !blinkFlag test makes the flag last exactly one frame. On the next pass the
                // else branch clears it, and it can fire again only after another 780 ms.
                if (startTime - lastBlinkTime >= 780L && !blinkFlag)
                {
                    lastBlinkTime = startTime;
                    blinkFlag = true;
                }
                else
                {
                    blinkFlag = false;
                }
                
                if (startTime - lastRareTick >= 7800L && !tickFlag)
                {
                    lastRareTick = startTime;
                    tickFlag = true;
                }
                else
                {
                    tickFlag = false;
                }
                
                if (cooldownTimer > 0)
                {
                    cooldownTimer--;
                }
                
                // Shared tick counter that wraps through 0 to 59.
                if (++GameScreen2.tickCounter >= 60)
                {
                    GameScreen2.tickCounter = 0;
                }
                
                // The idle check runs only when frameCounter passes 10000, which is about 350
                // seconds at the default 35 ms frames. The app then exits only if no input arrived
                // for 20 seconds and the main menu is showing.
                if (++frameCounter > 10000)
                {
                    // Leave the application after a long idle period on the main menu
                    if (System.currentTimeMillis() - lastInputTime > 20000L
                            && currentScreen == mainMenu)
                    {
                        GameMidlet.instance.notifyDestroyed();
                    }
                    frameCounter = 0;
                }
                
                if (currentScreen != null)
                {
                    // Only one of overlay and popup menu is updated per frame, with the overlay
                    // taking priority, matching the order used in paint.
                    if (overlay != null)
                    {
                        overlay.update();
                    }
                    else if (popupMenu.visible)
                    {
                        popupMenu.updateScroll();
                        popupMenu.update();
                    }
                    
                    // Pausing freezes the screen's update logic but still lets handleInput run.
                    if (!paused)
                    {
                        currentScreen.update();
                    }
                    
                    currentScreen.handleInput();
                }

                long now = System.currentTimeMillis();
                // A delayed command fires once, on the first frame after its due time. pending is
                // cleared before dispatch, so an exception inside handleCommand cannot make it
                // fire again. Ids of zero or less are dropped.
                if (DelayedCommand.pending && now > DelayedCommand.dueTime)
                {
                    DelayedCommand.pending = false;
                    
                    try
                    {
                        if (DelayedCommand.commandId > 0)
                        {
                            GameWorld.getInstance().handleCommand(DelayedCommand.commandId, null);
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }

                // Notification time counts in frames. When it reaches exactly zero on this frame
                // the notification is hidden; a value already at 0 is left alone.
                if (Notification.timeLeft > 0 && --Notification.timeLeft == 0)
                {
                    Notification.hide();
                }
                
                if (pendingReset)
                {
                    resetGame();
                }
                
                GameLoop.tick();
                NetworkClient.updateScreens();
                MessageQueue.pollPending();
                
                // repaint followed by serviceRepaints finishes painting before the frame time is
                // measured.
                GameCanvas.instance.repaint();
                GameCanvas.instance.serviceRepaints();
                
                long frameTime = System.currentTimeMillis() - startTime;
                
                // Target frame time is 35 ms unless AutoPlayer supplies a positive delay. For
                // example, a 20 ms frame sleeps 15 ms, while a 40 ms frame sleeps only 1 ms so
                // other threads still get a turn.
                long fpsLimit = AutoPlayer.frameDelay > 0 ? AutoPlayer.frameDelay : 35L;
                
                long sleepTime = frameTime < fpsLimit ? fpsLimit - frameTime : 1L;
                
                try
                {
                    if (frameTime < fpsLimit)
                    {
                        Thread.sleep(sleepTime);
                        continue;
                    }
                    
                    Thread.sleep(1L);
                }
                catch (InterruptedException e1)
                {
                }
            }
            catch (Exception e)
            {
                // Any exception in a frame is swallowed and the loop waits one second before
                // retrying, so a repeating failure slows the loop instead of ending it.
                try
                {
                    Thread.sleep(1000L);
                }
                catch (InterruptedException e1)
                {
                }
            }
        }
    }

    /**
     * Cycles through three 16x16 frames stacked vertically in the spinner image. For example,
     * frameCounter 7 gives frame 1, the region starting at y 16, drawn centred on x, y.
     */
    public static void drawSpinner (int x, int y, ScaledGraphics g, boolean flash)
    {
        int frame = frameCounter % 3;
        
        g.drawRegion(MainCanvas.spinnerImage, 0, frame << 4, 16, 16, 0, x, y, 3);
    }

    /**
     * Restores the 500-character limit on the shared text fields, since command 88836 narrows one
     * of them to 6, and then closes the overlay.
     */
    public static void clearPopup ()
    {
        if (inputScreen != null)
        {
            inputScreen.option.setMaxLength(500);
        }
        if (saveScreen != null)
        {
            saveScreen.optionA.setMaxLength(500);
            saveScreen.optionB.setMaxLength(500);
        }
        
        overlay = null;
    }

    /**
     * Shows a button-less "please wait" box with its timer at 500 and marks it selected.
     */
    public static void showLoadingDialog ()
    {
        messageDialog.timer = 500;
        messageDialog.show(EncodedStrings.pleaseWaitText, null, null, null);
        overlay = messageDialog;
        messageDialog.selected = true;
    }

    /**
     * Builds a yes/no dialog. Yes sends option1 with data1 back to handleCommand, and no sends
     * option2 with data2.
     */
    public static void showChoiceDialog (String msg, int option1, Object data1,
            int option2, Object data2)
    {
        MainCanvas.logPrefix.concat(String.valueOf(option2));
        
        messageDialog.show(msg, new Button(
                EncodedStrings.yesLabel,
                MainCanvas.instance, option1, data1), new Button("",
                        MainCanvas.instance, option1, data1), new Button(
                                EncodedStrings.noLabel, MainCanvas.instance, option2,
                                data2));
        overlay = messageDialog;
    }

    /**
     * Clears the flag first so a failure below cannot retrigger the reset every frame. Any
     * exception stops the remaining steps silently, so later lists may stay uncleared. setLevel
     * reloads the background for GameState.backgroundId.
     */
    public void resetGame ()
    {
        pendingReset = false;
        sessionManager.open();
        try
        {
            Player.clearAll();
            GameWorld.clearActors();
            GameWorld.clearEffects();
            clearPopup();
            Notification.hide();
            GameWorld.setReady(true);
            GameWorld.cameraX = 100;
            setLevel(GameState.backgroundId);
            GameWorld.playerList.removeAllElements();
            GameWorld.npcList.removeAllElements();
            GameWorld.itemList.removeAllElements();
            GameWorld.effectList.removeAllElements();
            Player.lastTarget = null;
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Receives command ids from Buttons that name this canvas as listener. Most cases read the
     * shared text fields, send a packet, and close the overlay with clearPopup. Cases that break
     * instead of returning, such as 1700 or empty input for 88832 to 88834, continue to the
     * MessageQueue comparisons after the switch.
     */
    @Override
    public final void handleCommand (int command, Object data)
    {
        switch (command)
        {
            // Same request as 16081 except for the trailing flag byte, 0 here and 1 there. Both
            // read the two fields of the shared choice screen.
            case 1608:
                PacketSender.getInstance().sendJoinText(
                        saveScreen.optionA.getText(),
                        saveScreen.optionB.getText(),
                        (byte) 0);
                
                clearPopup();
                return;
            case 1700:
                PacketSender.getInstance().sendNamedPayload((short) 100,
                        inputScreen.option.getText(), GameWorld.selectedTarget);
                
                clearPopup();
                break;
            case 2024:
                Bootstrap.instance.pingServer();
                return;
            case 8880:
                clearPopup();
                dialogHandler.activate();
                return;
            case 8881:
                ItemHandler.submitText((String) data);
                overlay = null;
                return;
            case 8882:
                overlay = null;
                return;
            // Unpacks the two-element vector built by showShortDialog: a Short id at index 0 and
            // the text at index 1.
            case 8883:
            {
                SyncVector params = (SyncVector) data;
                short value = ((Short) params.elementAt(0)).shortValue();
                ItemHandler.submitTextWithId((String) params.elementAt(1), value);
                overlay = null;
                return;
            }
            case 8884:
                clearPopup();
                sessionManager.open();
                return;
            // Ends the MIDlet and then exits the VM with status -1.
            case 8885:
                GameMidlet.instance.notifyDestroyed();
                System.exit(-1);
                return;
            // Asks for confirmation before returning to the menu: the return button sends 8880 and
            // the no button sends 8882, which only closes the dialog.
            case 8886:
                showTwoButtonDialog(EncodedStrings.returnToMenuPrompt,
                        new Button(EncodedStrings.returnLabel, MainCanvas.instance, 8880, null),
                        new Button(EncodedStrings.noLabel, MainCanvas.instance, 8882, null));
                return;
            case 8887:
            {
                clearPopup();
                int value = (Integer) data;
                PacketSender.getInstance().sendHealth(value);
                return;
            }
            case 8888:
            {
                int value = (Integer) data;
                PacketSender.getInstance().sendIdC(value);
                clearPopup();
                return;
            }
            case 8889:
            {
                String name = (String) data;
                clearPopup();
                PacketSender.getInstance().sendNameB(name);
                return;
            }
            case 8890:
                clearPopup();
                PacketSender.getInstance().sendDirection((Integer) data);
                return;
            case 8891:
                PacketSender.getInstance().sendDirection(0);
                overlay = null;
                return;
            case 9996:
                new ExitChoiceScreen().activate();
                return;
            case 10792:
                new ExitChoiceScreen().activate();
                return;
            case 16081:
                PacketSender.getInstance().sendJoinText(
                        saveScreen.optionA.getText(),
                        saveScreen.optionB.getText(), 
                        (byte) 1);
                
                clearPopup();
                return;
            case 88810:
            {
                int value = (Integer) data;
                clearPopup();
                PacketSender.getInstance().sendSelection(value);
                return;
            }
            case 88811:
                clearPopup();
                PacketSender.getInstance().sendRefresh();
                return;
            case 88812:
            {
                Player player = (Player) data;
                clearPopup();
                PacketSender.getInstance().sendPlayerRequest(player.charId);
                return;
            }
            case 88813:
            {
                clearPopup();
                Building[] items = (Building[]) data;
                PacketSender.getInstance().sendPieceListB(items);
                return;
            }
            case 88814:
            {
                Building[] items = (Building[]) data;
                clearPopup();
                PacketSender.getInstance().sendPieceBatch(items);
                return;
            }
            case 88815:
                GameWorld.getInstance();
                GameWorld.openPanel();
                return;
            case 88816:
                PacketSender.getInstance().sendLoginCredentials(
                        saveScreen.optionA.getText(),
                        saveScreen.optionB.getText());
                
                clearPopup();
                return;
            case 88817:
                if (Player.getInstance().focusTarget != null)
                {
                    PacketSender.getInstance().sendQuad((byte) 0,
                            Player.getInstance().focusTarget.template.templateId,
                            MainCanvas.popupMenu.selectedIndex, 
                            0);
                    return;
                }
                
                PacketSender.getInstance().sendQuad((byte) 0,
                        0,
                        MainCanvas.popupMenu.selectedIndex, 
                        0);
                return;
            case 88818:
            {
                short value = (Short) data;
                PacketSender.getInstance().sendShortNamed(value,
                        inputScreen.option.getText());
                clearPopup();
                return;
            }
            case 88819:
            {
                short value = (Short) data;
                PacketSender.getInstance().sendShortC(value);
                GameWorld.getInstance().refreshPanel();
                return;
            }
            // With at most one option, the choice goes straight to the server using the popup's
            // selected index. Otherwise a new popup lists options[1] onward, and each entry
            // carries the original index as data under command 88821. For example, three options
            // give two entries, options[1] and options[2].
            case 88820:
            {
                String[] options = (String[]) data;
                
                if (Player.getInstance().focusTarget == null)
                {
                    return;
                }
                
                Integer selected = new Integer(MainCanvas.popupMenu.selectedIndex);
                
                if (options.length <= 1)
                {
                    ChatBubble.create("", 1, Player.getInstance().focusTarget);
                    PacketSender.getInstance().sendQuad((byte) 0,
                            Player.getInstance().focusTarget.template.templateId,
                            selected.intValue(), 
                            0);
                    return;
                }
                
                SyncVector items = new SyncVector();
                
                for (int i = 0; i < options.length - 1; i++)
                {
                    items.addElement(new Button(options[i + 1],
                            MainCanvas.instance, 88821, selected));
                }
                
                MainCanvas.popupMenu.setItems(items);
                MainCanvas.popupMenu.show();
                return;
            }
            // Second step of the two-level choice: sends the first-level index from data and the
            // second-level popup selection together.
            case 88821:
            {
                int value = (Integer) data;
                ChatBubble.create("", 1, Player.getInstance().focusTarget);
                
                PacketSender.getInstance().sendQuad((byte) 0,
                        Player.getInstance().focusTarget.template.templateId,
                        value, 
                        MainCanvas.popupMenu.selectedIndex);
                return;
            }
            case 88822:
                ChatBubble.create("", 1, Player.getInstance().focusTarget);
                
                PacketSender.getInstance().sendQuad((byte) 0,
                        Player.getInstance().focusTarget.template.templateId,
                        MainCanvas.popupMenu.selectedIndex, 
                        0);
                return;
            case 88823:
                showInfoDialog(EncodedStrings.noticeText);
                return;
            case 88824:
                showInfoDialog(EncodedStrings.warningText);
                return;
            case 88825:
                showInfoDialog(EncodedStrings.tipText);
                return;
            case 88826:
                showInfoDialog(EncodedStrings.hintText);
                return;
            case 88827:
                showInfoDialog(EncodedStrings.guideText);
                return;
            case 88828:
                showInfoDialog(EncodedStrings.ruleText);
                return;
            case 88829:
            {
                String text = inputScreen.option.getText();
                if (text.equals(""))
                {
                    return;
                }
                
                PacketSender.getInstance().sendNamedInt(text,
                        ((Integer) data).intValue());
                showErrorDialog(EncodedStrings.pleaseWaitText);
                return;
            }
            case 88830:
            {
                int value = (Integer) data;
                clearPopup();
                PacketSender.getInstance().sendCountD(value);
                return;
            }
            case 88831:
            {
                int value = (Integer) data;
                clearPopup();
                PacketSender.getInstance().sendTimeoutValue(value);
                return;
            }
            case 88832:
            {
                String text = inputScreen.option.getText();
                clearPopup();
                if (!text.equals(""))
                {
                    PacketSender.getInstance().sendMessageB(text);
                    return;
                }
                break;
            }
            // Accepts only a whole number from 0 up to the player's gold. Exceeding the gold shows
            // a toast, and text that is not a number is ignored without any message.
            case 88833:
            {
                String text = inputScreen.option.getText();
                clearPopup();
                if (!text.equals(""))
                {
                    try
                    {
                        int amount = Integer.parseInt(text);
                        if (Player.getInstance().gold >= amount && amount >= 0)
                        {
                            PacketSender.getInstance().sendAmountB(amount);
                            return;
                        }
                        
                        Dialogs.showToast(EncodedStrings.notEnoughText, 20,
                                BitmapFont.boldFont);
                        return;
                    }
                    catch (Exception e)
                    {
                        return;
                    }
                }
                break;
            }
            // Only a positive parsed id is sent; zero, negatives and text that is not a number are
            // dropped without any message.
            case 88834:
            {
                String text = inputScreen.option.getText();
                clearPopup();
                if (!text.equals(""))
                {
                    try
                    {
                        int id = Integer.parseInt(text);
                        if (id <= 0)
                        {
                            return;
                        }
                        PacketSender.getInstance().sendIdA(id);
                        return;
                    }
                    catch (Exception e)
                    {
                        return;
                    }
                }
                break;
            }
            // data holds the inventory index as a string. The count must be at least 1 and
            // strictly below the item's quantity, so a stack of 5 accepts 1 to 4. Other counts
            // show the invalid-count dialog.
            case 88835:
            {
                int index = Integer.parseInt((String) data);
                int count = Integer.parseInt(inputScreen.option.getText());
                
                overlay = null;
                if (count > 0 && count < Player.getInstance().inventory[index].quantity)
                {
                    PacketSender.getInstance().sendSetPair(index, count);
                    return;
                }
                
                showInfoDialog(EncodedStrings.invalidCountText);
                return;
            }
            // Narrows the input field to 6 characters for the code prompt; clearPopup later
            // restores 500. Its confirm button leads to 888361.
            case 88836:
                inputScreen.option.setMaxLength(6);
                inputScreen.setMessage(EncodedStrings.enterCodePrompt,
                        new Button(EncodedStrings.confirmLabel,
                                MainCanvas.instance, 888361, null), 1);
                return;
            case 88837:
            {
                String text = inputScreen.option.getText();
                clearPopup();
                try
                {
                    PacketSender.getInstance().sendLevelB(
                            Integer.parseInt(text.trim()));
                    return;
                }
                catch (Exception e)
                {
                    return;
                }
            }
            // Both entries must have at least 6 characters and parse to values of 99999 or more.
            // Short input, text that is not a number and values that are too small each show a
            // different message.
            case 88838:
            {
                String first = saveScreen.optionA.getText().trim();
                String second = saveScreen.optionB.getText().trim();
                
                clearPopup();
                if (first.length() >= 6 && second.length() >= 6)
                {
                    try
                    {
                        int firstValue = Integer.parseInt(first);
                        int secondValue = Integer.parseInt(second);
                        
                        if (firstValue >= 99999 && secondValue >= 99999)
                        {
                            PacketSender.getInstance().sendPairInt(firstValue,
                                    secondValue);
                            return;
                        }
                        
                        showInfoDialog(EncodedStrings.invalidNumberText);
                        return;
                    }
                    catch (Exception e)
                    {
                        showInfoDialog(EncodedStrings.notNumberText);
                        return;
                    }
                }
                
                showInfoDialog(EncodedStrings.tooShortText);
                return;
            }
            // Checks that the text is a number before asking for confirmation. The yes path sends
            // 888391 with the raw text as data, and 8882 cancels.
            case 88839:
            {
                String text = inputScreen.option.getText();
                clearPopup();
                
                try
                {
                    Integer.parseInt(text);
                    showChoiceDialog(EncodedStrings.confirmNumberText, 888391, text, 8882, null);
                    return;
                }
                catch (Exception ex)
                {
                    Dialogs.showToast(EncodedStrings.invalidInputText, 20, BitmapFont.boldFont);
                    return;
                }
            }
            case 88840:
            {
                Player player = (Player) data;
                clearPopup();
                PacketSender.getInstance().sendPlayerAccept(player.charId);
                return;
            }
            case 88841:
            {
                Player player = (Player) data;
                clearPopup();
                PacketSender.getInstance().sendPlayerDecline(player.charId);
                return;
            }
            case 88842:
                PacketSender.getInstance().sendStatusRequest();
                return;
            case 88843:
            {
                String text = inputScreen.option.getText();
                clearPopup();
                if (text.equals(""))
                {
                    showInfoDialog(EncodedStrings.emptyInputText);
                    return;
                }
                
                PacketSender.getInstance().sendText(text);
                return;
            }
            case 888181:
            {
                short value = (Short) data;
                PacketSender.getInstance().sendShortText(value,
                        inputScreen.option.getText());
                clearPopup();
                return;
            }
            // Requires at least six characters that parse as an int before sending the limit;
            // otherwise the matching error dialog appears.
            case 888361:
            {
                String text = inputScreen.option.getText();
                clearPopup();
                
                if (text.length() >= 6 && !text.equals(""))
                {
                    try
                    {
                        PacketSender.getInstance().sendLimit(
                                Integer.parseInt(text));
                        return;
                    }
                    catch (Exception ex)
                    {
                        showInfoDialog(EncodedStrings.notNumberText);
                        return;
                    }
                }
                
                showInfoDialog(EncodedStrings.tooShortText);
                return;
            }
            case 888391:
                try
                {
                    clearPopup();
                    int value = Integer.parseInt((String) data);
                    PacketSender.getInstance().sendCount(value);
                    return;
                }
                catch (Exception ex)
                {
                    return;
                }
            case 2042001:
                Bootstrap.instance.reportStats();
                return;
            // Closes any overlay, rebuilds the menu screens and activates the loading screen.
            case 2042002:
                overlay = null;
                initScreens();
                LoadingScreen.getInstance().activate();
                LoadingScreen.getInstance();
                return;
            // Replaces the popup entries with two fixed labels. Their commands, 13000713 and
            // 13000714, do nothing when chosen.
            case 13000712:
            {
                SyncVector itemList = new SyncVector();
                itemList.addElement(new Button(firstOptionLabel, MainCanvas.instance, 13000713, null));
                itemList.addElement(new Button(secondOptionLabel, MainCanvas.instance, 13000714, null));
                popupMenu.setItems(itemList);
                return;
            }
            case 13000713:
                return;
            case 13000714:
                return;
            default:
                break;
        }
        
        // MessageQueue command ids are fields rather than constants, so they are compared here
        // after the switch instead of appearing as case labels.
        if (command == MessageQueue.acceptCommand)
        {
            clearPopup();
            MessageQueue.accept();
            return;
        }
        
        if (command == MessageQueue.declineCommand)
        {
            clearPopup();
            MessageQueue.decline();
            return;
        }
        
        if (command == MessageQueue.retryCommand)
        {
            clearPopup();
            MessageQueue.retry();
            return;
        }
        
        // The close command drops any pending bootstrap request before Bootstrap.reload runs.
        if (command == MessageQueue.closeCommand)
        {
            overlay = null;
            Bootstrap.pendingRequest = null;
            Bootstrap.reload();
        }
    }

    /**
     * Re-reads the screen size and builds the menu screens. mainMenu created here is the screen
     * run compares against for the idle exit.
     */
    public static void initScreens ()
    {
        screenWidth = GameCanvas.instance.getLogicalWidth();
        screenHeight = GameCanvas.instance.getLogicalHeight();
        halfWidth = screenWidth / 2;
        halfHeight = screenHeight / 2;
        
        mainMenu = new RegisterScreen();
        sessionManager = new SaveSlotMenu();
        new MainMenuScreen();
        inputScreen = new InfoScreen();
        saveScreen = new ChoiceScreen();
    }

    /**
     * Unpauses at once but defers the reset to the loop thread through pendingReset, so resetGame
     * runs between frames.
     */
    public final void resumeGame ()
    {
        paused = false;
        pendingReset = true;
    }

    /**
     * Same as showLoadingDialog but with a caller-supplied message.
     */
    public static void showDialog (String msg)
    {
        messageDialog.timer = 500;
        messageDialog.show(msg, null, null, null);
        overlay = messageDialog;
        messageDialog.selected = true;
    }

    /**
     * A release clears the press, sets the one-shot released flag and resets the touch zone. The
     * final position is kept so hit tests on this frame can still match the release point.
     */
    @Override
    protected final void onPointerReleased (int pointerX, int pointerY)
    {
        pointerPressed = false;
        pointerReleased = true;
        GameScreen2.touchZone = -1;
        
        MainCanvas.pointerX = pointerX;
        MainCanvas.pointerY = pointerY;
    }

    /**
     * Builds the status text as prefix, label, ":" and magic. On the special platform it adds a
     * suffix reflecting soundEnabled, then hands the string to the server connection.
     */
    public static void sendStatus (int index)
    {
        String str = MainCanvas.statusPrefix + GameMidlet.label + ":" + GameMidlet.magic;

        if (isSpecialPlatform)
        {
            if (!soundEnabled)
            {
                str = str + MainCanvas.statusSuffixOff;
            }
            else
            {
                str = str + MainCanvas.statusSuffixOn;
            }
        }

        ServerConnection.getInstance().connect(str);
    }

    /**
     * Drops the level images. drawBackground then falls back to a flat fill, because layers is
     * null, until setLevel reloads them.
     */
    public static void clearImageCache ()
    {
        layers = null;
        overlayImage = null;
        backgroundImage = null;
    }

    /**
     * Shows the message with a single OK button in the middle slot, which sends 8882 to close.
     */
    public static void showErrorDialog (String msg)
    {
        messageDialog.show(msg,
                null, new Button(EncodedStrings.okLabel, MainCanvas.instance, 8882,
                null), null);

        overlay = messageDialog;
        messageDialog.selected = true;
    }

    /**
     * True once at least 800 ms have passed since the last key or pointer press, for example 900
     * ms after a tap.
     */
    public static boolean canAcceptInput ()
    {
        if (System.currentTimeMillis() - lastInputTime >= 800L)
        {
            return true;
        }
        return false;
    }

    // Draws the parallax background of the current level
    public static void drawBackground (ScaledGraphics g)
    {
        // The checks run in priority order: simple graphics or graphics modes 1 and 2 give black,
        // fading gives a flicker, and missing layers give a flat colour. Only then is the level's
        // layered scene drawn. Each tiling loop starts at -(shifted cameraX % width) so the tiles
        // line up seamlessly while scrolling.
        int x;
        if (AutoPlayer.simpleGraphics)
        {
            g.setColor(0);
            g.fillRect(0, 0, GameWorld.viewWidth,
                    GameWorld.viewHeight);
            return;
        }

        if ((AutoPlayer.graphicsMode == 1)
                || (AutoPlayer.graphicsMode == 2))
        {
            g.setColor(0);
            g.fillRect(0, 0, GameWorld.viewWidth,
                    GameWorld.viewHeight);
            return;
        }
        
        if (isFading)
        {
            // Eight of every ten frames are black and two (counter remainder 8 and 9) are white,
            // which produces the flash.
            if (frameCounter % 10 > 7)
            {
                g.setColor(16777215);
            }
            else
            {
                g.setColor(0);
            }
            
            g.fillRect(0, 0, GameWorld.viewWidth,
                    GameWorld.viewHeight);
            return;
        }

        if ((!hasLayers) || (lowMemory) || (layers == null))
        {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, GameWorld.viewWidth,
                    GameWorld.viewHeight);
            return;
        }

        // Sky colour fills down to groundY. Levels outside 0 to 16 get only this fill.
        g.setColor(backgroundColor);
        g.fillRect(0, 0, GameWorld.viewWidth, groundY);

        // Levels 0 and 1 use fixed tile widths and shifts. Layer 0 moves at half camera speed in
        // 24-pixel tiles; for example, cameraX 100 gives 50 % 24 = 2, so tiling starts at x = -2.
        if ((currentLevel >= 0) && (currentLevel <= 1))
        {
            if (layers[0] != null)
            {
                for (x = -((GameWorld.cameraX >> 1) % 24); x < GameWorld.viewWidth; x += 24)
                {
                    g.drawImage(layers[0], x, layer1YBase, 0);
                }
            }
            
            if (layers[1] != null)
            {
                for (x = -((GameWorld.cameraX >> 2) % 24); x < GameWorld.viewWidth; x += 24)
                {
                    g.drawImage(layers[1], x, layer2Y, 0);
                }
            }
            
            if (layers[3] != null)
            {
                for (x = -((GameWorld.cameraX >> 4) % 64); x < GameWorld.viewWidth; x += 64)
                {
                    g.drawImage(layers[3], x, layer3Y, 0);
                }
            }
            
            if (backgroundImage != null)
            {
                g.drawImage(backgroundImage, layerXOffset, iconY, 3);
            }
            
            if (overlayImage != null)
            {
                for (int i = 0; i < 2; i++)
                {
                    g.drawImage(overlayImage, cloudOffsets[i], cloudYOffsets[i],
                            3);
                }
            }
            
            if (layers[2] != null)
            {
                for (x = -((GameWorld.cameraX >> 3) % 192); x < GameWorld.viewWidth; x += 192)
                {
                    g.drawImage(layers[2], x, layer2YAlt, 0);
                }
            }
            return;
        }

        // Levels 2 to 6 draw the sun image and clouds first, then layers from index 3 to 0, so
        // layer 0 ends up in front. Level 2 stops after the clouds.
        if ((currentLevel >= 2) && (currentLevel <= 6))
        {
            if (backgroundImage != null)
            {
                g.drawImage(backgroundImage, layerXOffset, iconY, 3);
            }
            
            if (overlayImage != null)
            {
                for (int i = 0; i < cloudOffsets.length; i++)
                {
                    g.drawImage(overlayImage, cloudOffsets[i],
                            cloudYOffsets[i], 3);
                }
            }
            
            if (currentLevel == 2)
            {
                return;
            }
            
            if (layers[3] != null)
            {
                for (x = -((GameWorld.cameraX >> layerShifts[3]) % layerWidths[3]); x < GameWorld.viewWidth; x += layerWidths[3])
                {
                    g.drawImage(layers[3], x, layer3Y, 0);
                }
            }
            
            if (layers[2] != null)
            {
                for (x = -((GameWorld.cameraX >> layerShifts[2]) % layerWidths[2]); x < GameWorld.viewWidth; x += layerWidths[2])
                {
                    g.drawImage(layers[2], x, layer2YAlt, 0);
                }
            }
            
            if (layers[1] != null)
            {
                for (x = -((GameWorld.cameraX >> layerShifts[1]) % layerWidths[1]); x < GameWorld.viewWidth; x += layerWidths[1])
                {
                    g.drawImage(layers[1], x, layer1Y, 0);
                }
            }
            
            if (layers[0] != null)
            {
                for (x = -((GameWorld.cameraX >> layerShifts[0]) % layerWidths[0]); x < GameWorld.viewWidth; x += layerWidths[0])
                {
                    g.drawImage(layers[0], x, layer0Y, 0);
                }
            }
            return;
        }

        // Levels 7 to 16 repaint the whole view and then apply per-level exceptions. Level 8 skips
        // layer 3, levels 11 and 12 skip layers 1 and 2 and pin layer 3 to the bottom edge, and
        // level 14 draws layer 2 twelve pixels lower.
        if ((currentLevel >= 7) && (currentLevel <= 16))
        {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, GameWorld.viewWidth,
                    GameWorld.viewHeight);

            if ((currentLevel != 8) && (layers[3] != null))
            {
                for (x = -((GameWorld.cameraX >> layerShifts[3]) % layerWidths[3]); x < GameWorld.viewWidth; x += layerWidths[3])
                {
                    if ((currentLevel != 11)
                            && (currentLevel != 12))
                    {
                        g.drawImage(layers[3], x, layer3Y, 0);
                    }
                    else
                    {
                        g.drawImage(layers[3], x, GameWorld.viewHeight
                                - ScaledGraphics.getImageHeight(layers[3]), 0);
                    }
                }
            }
            
            if ((currentLevel != 8) && (currentLevel != 11)
                    && (currentLevel != 12)
                    && (layers[2] != null))
            {
                if (GameState.mapId == 45)
                {
                    g.drawImage(layers[2], GameWorld.viewWidth, layer2YAlt,
                            0);
                }
                else
                {
                    for (x = -((GameWorld.cameraX >> layerShifts[2]) % layerWidths[2]); x < GameWorld.viewWidth; x += layerWidths[2])
                    {
                        if (currentLevel == 14)
                        {
                            g.drawImage(layers[2], x, layer2YAlt + 12,
                                    0);
                        }
                        else
                        {
                            g.drawImage(layers[2], x, layer2YAlt, 0);
                        }
                    }
                }
            }
            
            if ((currentLevel != 11) && (currentLevel != 12)
                    && (layers[1] != null)
                    && (GameState.mapId != 52))
            {
                for (x = -((GameWorld.cameraX >> layerShifts[1]) % layerWidths[1]); x < GameWorld.viewWidth; x += layerWidths[1])
                {
                    g.drawImage(layers[1], x, layer1Y, 0);
                }
            }
            
            // These two maps get a dark fill from 20 pixels below layer 0's top down to the bottom
            // of the view.
            if (GameState.mapId == 45 || GameState.mapId == 55)
            {
                g.setColor(1114112);
                
                g.fillRect(0, layer0Y + 20, GameWorld.viewWidth,
                        GameWorld.viewHeight);
            }
            
            if (layers[0] != null)
            {
                for (x = -((GameWorld.cameraX >> layerShifts[0]) % layerWidths[0]); x < GameWorld.viewWidth; x += layerWidths[0])
                {
                    g.drawImage(layers[0], x, layer0Y, 0);
                }
            }
            
            if (overlayImage != null)
            {
                if ((currentLevel != 13) && (currentLevel != 15))
                {
                    for (int i = 0; i < 2; i++)
                    {
                        g.drawImage(overlayImage, cloudOffsets[i],
                                cloudYOffsets[i], 3);
                    }
                    return;
                }
                
                // Levels 13 and 15 draw the clouds 130 pixels higher than their computed
                // positions.
                for (int i = 0; i < 2; i++)
                {
                    g.drawImage(overlayImage, cloudOffsets[i],
                            cloudYOffsets[i] - 130, 3);
                }
                return;
            }
        }
        return;
    }

    /**
     * Shows the message with only the given button, in the middle slot.
     */
    public static void showMenuDialog (String msg, Button button2)
    {
        messageDialog.show(msg, null, button2, null);
        overlay = messageDialog;
    }

    /**
     * The left button sends 8881 with msg as data, and handleCommand passes that text to
     * ItemHandler.submitText. The right button sends 8882 to close.
     */
    public final void showOptionsDialog (String label1, String label2,
            String msg, String label)
    {
        messageDialog.show(label,
                new Button(label1, this, 8881, msg),
                null, new Button(label2, this, 8882, null));
        
        overlay = messageDialog;
    }

    /**
     * Loads three button images and frees both touch slots, skipping all of it in low memory.
     * addTouchSlot relies on the arrays created here.
     */
    private static void loadButtonImages ()
    {
        if (!lowMemory)
        {
            buttonImages = new Image[3];
            
            for (int i = 0; i < 3; i++)
            {
                buttonImages[i] = loadImage(buttonImagePrefix + i + pathSuffix);
            }
            
            touchStartX = new int[2];
            touchStartY = new int[2];
            
            touchSlotState = new int[2];
            touchSlotState[1] = -1;
            touchSlotState[0] = -1;
        }
    }

    /**
     * Clears only the one-frame hit flags and the released flag; held state in keyDown is left
     * intact.
     */
    public static void clearKeyFlags ()
    {
        for (int i = 0; i < 14; i++)
        {
            keyHit[i] = false;
        }
        
        pointerReleased = false;
    }

    /**
     * Shifts the pointer by the scroll offsets into content coordinates before testing. Edges are
     * inclusive, so a rect at x 10 with width 20 matches content x from 10 to 30.
     */
    public static boolean isPointerInRect (int x, int y, int width,
            int height, ScrollState state)
    {
        int rectX = pointerX + state.scrollB;
        int rectY = state.scrollA + pointerY;
        
        if (!pointerPressed && !pointerReleased)
        {
            return false;
        }
        
        if (rectX >= x && rectX <= x + width && rectY >= y && rectY <= y + height)
        {
            return true;
        }
        
        return false;
    }

    /**
     * Mirrors onKeyPressed. Arrow-style codes only clear keyDown, while soft keys, fire and digits
     * also set keyReleased. Gated digit releases skip the movement lock test, so releasing a key
     * that was pressed while movement was locked still clears its slot.
     */
    @Override
    protected final void onKeyReleased (int keyCode)
    {
        MainCanvas.lastKey = 0;
        
        switch (keyCode)
        {
            case -39:
            case -2:
                MainCanvas.keyDown[8] = false;
                return;
            case -38:
            case -1:
                MainCanvas.keyDown[2] = false;
                return;
            case -22:
            case -7:
                MainCanvas.keyDown[13] = false;
                keyReleased[13] = true;
                return;
            case -21:
            case -6:
                MainCanvas.keyDown[12] = false;
                keyReleased[12] = true;
                return;
            case -5:
            case 10:
                MainCanvas.keyDown[5] = false;
                keyReleased[5] = true;
                return;
            case -4:
                MainCanvas.keyDown[6] = false;
                return;
            case -3:
                MainCanvas.keyDown[4] = false;
                return;
            case 35:
                MainCanvas.keyDown[11] = false;
                keyReleased[11] = true;
                return;
            case 42:
                MainCanvas.keyDown[10] = false;
                keyReleased[10] = true;
                return;
            case 48:
                MainCanvas.keyDown[0] = false;
                keyReleased[0] = true;
                return;
            case 49:
                if (currentScreen == GameWorld.instance
                        && inputEnabled && !ChatInput.getInstance().active)
                {
                    MainCanvas.keyDown[1] = false;
                    keyReleased[1] = true;
                }
                return;
            case 50:
                if (currentScreen == GameWorld.instance
                        && inputEnabled && !ChatInput.getInstance().active)
                {
                    MainCanvas.keyDown[2] = false;
                    keyReleased[2] = true;
                }
                return;
            case 51:
                if (currentScreen == GameWorld.instance
                        && inputEnabled && !ChatInput.getInstance().active)
                {
                    MainCanvas.keyDown[3] = false;
                    keyReleased[3] = true;
                }
                return;
            case 52:
                if (currentScreen == GameWorld.instance
                        && inputEnabled && !ChatInput.getInstance().active)
                {
                    MainCanvas.keyDown[4] = false;
                    keyReleased[4] = true;
                }
                return;
            case 53:
                if (currentScreen == GameWorld.instance
                        && inputEnabled && !ChatInput.getInstance().active)
                {
                    MainCanvas.keyDown[5] = false;
                    keyReleased[5] = true;
                }
                break;
            case 54:
                if (currentScreen == GameWorld.instance
                        && inputEnabled && !ChatInput.getInstance().active)
                {
                    MainCanvas.keyDown[6] = false;
                    keyReleased[6] = true;
                }
                return;
            case 55:
                MainCanvas.keyDown[7] = false;
                keyReleased[7] = true;
                return;
            case 56:
                if (currentScreen == GameWorld.instance
                        && inputEnabled && !ChatInput.getInstance().active)
                {
                    MainCanvas.keyDown[8] = false;
                    keyReleased[8] = true;
                }
                return;
            case 57:
                MainCanvas.keyDown[9] = false;
                keyReleased[9] = true;
                return;
            default:
                break;
        }
    }

    /**
     * Screen-space hit test with inclusive edges. It matches only while the pointer is pressed or
     * on the frame it was released.
     */
    public static boolean isPointerInArea (int areaX, int areaY,
            int areaWidth, int areaHeight)
    {
        if (!pointerPressed && !pointerReleased)
        {
            return false;
        }
        
        if (pointerX >= areaX && pointerX <= areaX + areaWidth
                && pointerY >= areaY && pointerY <= areaY + areaHeight)
        {
            return true;
        }
        
        return false;
    }

    /**
     * Clears held state for all 14 slots, for example after a screen change, so no key stays stuck
     * down.
     */
    public static void clearAllKeys ()
    {
        for (int i = 0; i < 14; i++)
        {
            keyDown[i] = false;
        }
    }

    /**
     * Converts the pointer into world coordinates by adding the camera position, so callers pass
     * world rectangles. For example, pointer x 50 with cameraX 300 tests world x 350.
     */
    public static boolean isPointerOver (int rx, int ry, int rw, int rh)
    {
        int mouseX = MainCanvas.pointerX + GameWorld.cameraX;
        int mouseY = GameWorld.cameraY + MainCanvas.pointerY;
        
        if (!MainCanvas.pointerPressed && !MainCanvas.pointerReleased)
        {
            return false;
        }
        
        if (mouseX >= rx && mouseX <= rx + rw && mouseY >= ry && mouseY <= ry + rh)
        {
            return true;
        }
        
        return false;
    }

    /**
     * Uses slot 0 when it is free and otherwise slot 1. Returns false when that slot is busy or
     * memory is low; for example, if slot 0 is busy and slot 1 free, the touch goes to slot 1.
     */
    public static boolean addTouchSlot (int x, int y)
    {
        if (lowMemory)
        {
            return false;
        }
        
        int slot = touchSlotState[0] == -1 ? 0 : 1;
        if (touchSlotState[slot] != -1)
        {
            return false;
        }
        
        touchSlotState[slot] = 0;
        touchStartX[slot] = x;
        touchStartY[slot] = y;
        return true;
    }

    /**
     * Shows the two given buttons in the left and right slots with the middle slot empty.
     */
    public static void showTwoButtonDialog (String msg, Button leftButton,
            Button rightButton)
    {
        messageDialog.show(msg, leftButton, null, rightButton);
        overlay = messageDialog;
    }

    /**
     * Cloud i moves one pixel every (i+2)*8 frames, so cloud 0 moves every 16 frames and cloud 1
     * every 24. Once a cloud's centre passes the right edge by half the image width, it wraps to
     * minus half the width and re-enters from the left.
     */
    public static void updateScrollLayers ()
    {
        if (!lowMemory && overlayImage != null)
        {
            for (int i = 0; i < cloudOffsets.length; i++)
            {
                if (frameCounter % (i + 2 << 3) == 0)
                {
                    cloudOffsets[i]++;
                    
                    if (cloudOffsets[i] > GameWorld.viewWidth
                            + (ScaledGraphics.getImageWidth(overlayImage) >> 1))
                    {
                        cloudOffsets[i] = -(ScaledGraphics.getImageWidth(overlayImage) >> 1);
                    }
                }
            }
        }
    }

    /**
     * Side 1 uses slot 0, which drifts left in updateMarkers; any other side uses slot 1, which
     * drifts right. Returns false when that slot is still animating or memory is low.
     */
    public final boolean addMarker (int side, int x, int y)
    {
        if (lowMemory)
        {
            return false;
        }
        
        int slot = (side == 1) ? 0 : 1;
        if (markerFrame[slot] != -1)
        {
            return false;
        }
        
        markerFrame[slot] = 0;
        markerX[slot] = x;
        markerY[slot] = y;
        return true;
    }

    /**
     * A drag of 10 or more pixels on either axis from the press point cancels the tap. The ring
     * index is incremented before writing, so it cycles 1, 2, 3, 0.
     */
    @Override
    protected final void onPointerDragged (int pointerX, int pointerY)
    {
        if (MathUtil.absValue(pointerX - MainCanvas.pressX) >= 10
                || MathUtil.absValue(pointerY - MainCanvas.pressY) >= 10)
        {
            tapCandidate = false;
        }
        
        MainCanvas.pointerX = pointerX;
        MainCanvas.pointerY = pointerY;
        
        if (++MainCanvas.touchIndex > 3)
        {
            MainCanvas.touchIndex = 0;
        }
        
        MainCanvas.touchHistory[MainCanvas.touchIndex] = new Particle(pointerX, pointerY);
    }

    /**
     * The graphics mode picks the resource prefix: mode 2 and mode 1 each have their own, and any
     * other mode uses ScaledGraphics.imagePath. Load failures return null, which callers such as
     * setLevel and drawBackground check before drawing.
     */
    public static Image loadImage (String path)
    {
        String fullPath;
        if (AutoPlayer.graphicsMode == 2)
        {
            fullPath = MainCanvas.resourcePrefixModeTwo.concat(String.valueOf(path));
        }
        else if (AutoPlayer.graphicsMode == 1)
        {
            fullPath = MainCanvas.resourcePrefixModeOne.concat(String.valueOf(path));
        }
        else
        {
            fullPath = new StringBuffer().append(ScaledGraphics.imagePath).append(path).toString();
        }
        
        Image img = null;
        try
        {
            img = Image.createImage(fullPath);
        }
        catch (Exception e)
        {
        }
        
        return img;
    }

    /**
     * A press starts a potential tap, records the press point for drag detection and refreshes the
     * idle timer used by canAcceptInput and the idle exit.
     */
    @Override
    protected final void onPointerPressed (int pressX, int pressY)
    {
        pointerPressed = true;
        tapCandidate = true;
        lastInputTime = System.currentTimeMillis();
        
        MainCanvas.pressX = pressX;
        MainCanvas.pressY = pressY;
        MainCanvas.pointerX = pressX;
        MainCanvas.pointerY = pressY;
    }

    public static void showDefaultDialog ()
    {
        showErrorDialog(EncodedStrings.pleaseWaitText);
    }

    /**
     * World point test against the camera rectangle with 30 extra pixels allowed below.
     * drawMarkers uses it to skip markers outside the view.
     */
    public static boolean isInsideViewport (int screenX, int screenY)
    {
        if (screenX < GameWorld.cameraX)
        {
            return false;
        }
        
        if (screenX > GameWorld.cameraX + GameWorld.viewWidth)
        {
            return false;
        }
        
        if (screenY < GameWorld.cameraY)
        {
            return false;
        }
        
        if (screenY <= GameWorld.cameraY + GameWorld.viewHeight + 30)
        {
            return true;
        }
        return false;
    }

    /**
     * Ends the fade once fadeTimer falls below zero, so a timer of 3 gives four more flashing
     * calls.
     */
    public static void updateFade ()
    {
        if (isFading && --fadeTimer < 0)
        {
            isFading = false;
        }
    }

    public static void showInfoDialog (String msg)
    {
        messageDialog.show(msg, null, new Button(
                EncodedStrings.closeLabel,
                MainCanvas.instance, 8882, null), null);

        overlay = messageDialog;
    }

    /**
     * Packs the short id, autoboxed, and the label into a vector that command 8883 unpacks in that
     * order.
     */
    public final void showShortDialog (String label1, String label2,
            short value, String label, String msg)
    {
        SyncVector params = new SyncVector();
        params.addElement(value);
        params.addElement(label);
        
        messageDialog.show(msg, new Button(label1, this, 8883, params), null,
                new Button(label2, this, 8882, null));

        overlay = messageDialog;
    }

    /**
     * Places the close button at an explicit position, centred-ish near the bottom, and sends the
     * caller's command when pressed.
     */
    public static void showTimedDialog (String msg, int command,
            Object data)
    {
        messageDialog.show(msg, null, new Button(EncodedStrings.closeLabel,
                MainCanvas.instance, command, null, screenWidth / 2
                        - 35, screenHeight - 50),
                null);

        overlay = messageDialog;
    }

    /**
     * Draws the current screen unless paused. It then removes any translation the screen left and
     * resets the clip, so notifications, overlays and the world overlay draw in plain screen
     * coordinates. Exceptions are swallowed so one bad frame does not end painting.
     */
    @Override
    protected final void paint (Graphics g1)
    {
        try
        {
            g.graphics = g1;
            if (currentScreen != null && !paused)
            {
                currentScreen.paint(g);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            
            g.translate(-g.getOffsetX(), -g.getOffsetY());
            g.setClip(0, 0, screenWidth, screenHeight);

            Notification.draw(g);

            if (overlay != null)
            {
                overlay.paint(g);
            }
            else if (popupMenu.visible)
            {
                popupMenu.paint(g);
            }
            
            GameWorld.drawOverlay(g);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Loads and positions the background for a level, leaving every field drawBackground reads in
     * a consistent state. velY, velX and velW are per-level pixel offsets added while layers 1, 2
     * and 3 are stacked. layerShifts is set only for levels 2 to 16, the only levels that use it.
     */
    public static void setLevel (int level)
    {
        int velY = 0;
        int velX = 0;
        int velW = 0;
        currentLevel = level;
        
        switch (level)
        {
            case 2:
                layerShifts = new int[] { 1, 2, 3, 4 };
                break;
            case 3:
                layerShifts = new int[] { 1, 2, 3, 4 };
                break;
            case 4:
                velY = 9;
                velX = 6;
                layerShifts = new int[] { 1, 2, 3, 4 };
                break;
            case 5:
                layerShifts = new int[] { 1, 1, 1, 1 };
                break;
            case 6:
                velY = 12;
                layerShifts = new int[] { 1, 2, 3, 4 };
                break;
            case 7:
                layerShifts = new int[] { 1, 2, 3, 4 };
                break;
            case 8:
                layerShifts = new int[] { 1, 2, 3, 4 };
                break;
            case 9:
                velY = 16;
                velX = 10;
                velW = 6;
                layerShifts = new int[] { 1, 2, 3, 4 };
                break;
            case 10:
                layerShifts = new int[] { 1, 1, 1, 1 };
                break;
            case 11:
                layerShifts = new int[] { 1, 2, 3, 4 };
                break;
            case 12:
                layerShifts = new int[] { 1, 2, 3, 4 };
                break;
            case 13:
                velY = 60;
                layerShifts = new int[] { 1, 2, 3, 4 };
                break;
            case 14:
                layerShifts = new int[] { 1, 2, 3, 4 };
                break;
            case 15:
                layerShifts = new int[] { 1, 2, 3, 4 };
                break;
            case 16:
                layerShifts = new int[] { 1, 2, 3, 4 };
                break;
            default:
                break;
        }
        
        // Simple graphics loads nothing: every layer line sits at the bottom of the view and the
        // clouds still get positions, so the other code needs no special case.
        if (AutoPlayer.simpleGraphics)
        {
            backgroundColor = 0;
            layers = null;
            layerWidths = new int[4];
            
            overlayImage = null;
            backgroundImage = null;
            hasLayers = false;
            groundY = GameWorld.viewHeight;
            layer1YBase = GameWorld.viewHeight;
            layer2Y = GameWorld.viewHeight;
            layer2YAlt = GameWorld.viewHeight;
            layer3Y = GameWorld.viewHeight;
            layer0Y = GameWorld.viewHeight;
            layer1Y = GameWorld.viewHeight;
            
            layerXOffset = 3 * GameWorld.viewWidth / 4;
            
            iconY = groundY / 3;
            
            cloudOffsets = new int[] { GameWorld.viewWidth / 3,
                    2 * GameWorld.viewWidth / 3 };
            
            cloudYOffsets = new int[] { groundY / 2 - 8,
                    groundY / 2 + 8 };
            
            return;
        }
        
        backgroundColor = BackgroundTable.colors[currentLevel];
        try
        {
            // Each layer loads only when the table entry is not -1, from prefix + layer index +
            // table id + suffix. A failed load leaves that layer null and its width 0.
            if (!lowMemory)
            {
                layers = new Image[4];
                layerWidths = new int[4];
                
                for (int i = 0; i < 4; i++)
                {
                    try
                    {
                        if (BackgroundTable.layerIds[currentLevel][i] != -1)
                        {
                            layers[i] = loadImage(layerPathPrefix + i
                                    + BackgroundTable.layerIds[currentLevel][i] + pathSuffix);
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    
                    if (layers[i] != null)
                    {
                        layerWidths[i] = ScaledGraphics.getImageWidth(layers[i]);
                    }
                }
                
                // Levels 10 and 12 replace some table layers with fixed images. Levels 14 to 16
                // anchor layers 0 and 1 to the screen height, with 45 or 40 pixels kept clear on
                // non-pointer devices; the 2 to 13 stacking below does not override them.
                if (currentLevel == 10)
                {
                    layers[1] = loadImage(layerPathB);
                    layers[2] = loadImage(layerPathB);
                    layerWidths[1] = ScaledGraphics.getImageWidth(layers[1]);
                    layerWidths[2] = ScaledGraphics.getImageWidth(layers[2]);
                }
                
                if (currentLevel == 12)
                {
                    layers[3] = loadImage(pathB);
                    layerWidths[3] = ScaledGraphics.getImageWidth(layers[3]);
                }
                
                if (currentLevel == 14)
                {
                    if (hasPointerEvents)
                    {
                        layer0Y = screenHeight - ScaledGraphics.getImageHeight(layers[0]);
                        layer1Y = layer0Y - ScaledGraphics.getImageHeight(layers[1]);
                    }
                    else
                    {
                        layer0Y = screenHeight - ScaledGraphics.getImageHeight(layers[0]) - 45;
                        layer1Y = layer0Y - ScaledGraphics.getImageHeight(layers[1]);
                    }
                }
                
                if ((currentLevel == 15) && (hasPointerEvents))
                {
                    layer0Y = screenHeight - ScaledGraphics.getImageHeight(layers[0]);
                    layer1Y = layer0Y - ScaledGraphics.getImageHeight(layers[1]) + 100;
                }
                
                if (currentLevel == 16)
                {
                    if (hasPointerEvents)
                    {
                        layer0Y = screenHeight - ScaledGraphics.getImageHeight(layers[0]);
                        layer1Y = layer0Y - ScaledGraphics.getImageHeight(layers[1]) + 100;
                    }
                    else
                    {
                        layer0Y = screenHeight - ScaledGraphics.getImageHeight(layers[0]) - 40;
                        layer1Y = layer0Y - ScaledGraphics.getImageHeight(layers[1]) + 100;
                    }
                }
            }
            
            // The cloud and sun images exist only for levels 0 and 1, for level 2 with its own
            // pair, and for the overlay on levels 7, 11, 12 (except map 20), 13 and 15. Every
            // other level clears both.
            if ((currentLevel >= 0) && (currentLevel <= 1))
            {
                overlayImage = loadImage(cloudImagePath);
                backgroundImage = loadImage(backgroundImagePath);
            }
            else
            {
                overlayImage = null;
                backgroundImage = null;
            }
            
            if (currentLevel == 2)
            {
                overlayImage = loadImage(level2CloudPath);
                backgroundImage = loadImage(level2BackgroundPath);
            }
            
            if (currentLevel == 7 || currentLevel == 11 || currentLevel == 12)
            {
                if (GameState.mapId == 20)
                {
                    overlayImage = null;
                }
                else
                {
                    overlayImage = loadImage(cloudImagePath);
                }
            }
            
            if (level == 13 || level == 15)
            {
                overlayImage = loadImage(altCloudPath);
            }
        }
        catch (Exception e)
        {
        }
        
        hasLayers = false;
        
        if (!lowMemory)
        {
            hasLayers = true;
            
            // Default stacking from the bottom of the view upward. With a 300-pixel view and layer
            // heights 40, 30 and 20, groundY = 300 - 90 + 11 = 221, layer1YBase = 260, layer2Y =
            // 230 and layer2YAlt = 210.
            if (layers[0] != null && layers[1] != null && layers[2] != null)
            {
                groundY = GameWorld.viewHeight
                        - (ScaledGraphics.getImageHeight(layers[0])
                        + ScaledGraphics.getImageHeight(layers[1]) + ScaledGraphics.getImageHeight(layers[2]))
                        + 11;
            }
            
            if (layers[0] != null)
            {
                layer1YBase = GameWorld.viewHeight - ScaledGraphics.getImageHeight(layers[0]);
            }
            
            if (layers[1] != null)
            {
                layer2Y = layer1YBase - ScaledGraphics.getImageHeight(layers[1]);
            }
            
            if (layers[2] != null)
            {
                layer2YAlt = layer2Y - ScaledGraphics.getImageHeight(layers[2]);
            }
            
            if (layers[3] != null)
            {
                layer3Y = layer2Y - ScaledGraphics.getImageHeight(layers[3]) - 10;
            }
            
            // Levels 2 to 13 stack from the bottom instead: layer 0 at the floor, layer 1 above it
            // plus velY, and layer 3 above that plus velW, which also sets groundY. Layer 2 sits
            // above layer 1 plus velX. Level 2 extends the sky to the full screen height.
            if (currentLevel >= 2 && currentLevel <= 13)
            {
                int top;
                layer0Y = top = GameWorld.viewHeight
                        - ScaledGraphics.getImageHeight(layers[0]);
                
                if (layers[1] != null)
                {
                    top = top - ScaledGraphics.getImageHeight(layers[1]) + velY;
                }
                
                layer1Y = top;
                
                if (layers[3] != null)
                {
                    top = top - ScaledGraphics.getImageHeight(layers[3]) + velW;
                }
                
                layer3Y = top;
                groundY = top;
                
                if (layers[2] != null)
                {
                    layer2YAlt = layer1Y - ScaledGraphics.getImageHeight(layers[2]) + velX;
                }
                
                if (currentLevel == 2)
                {
                    groundY = screenHeight;
                }
            }
        }
        
        int scrollY;
        // Pushes the scene down so the reference layer's top sits at two thirds of the view
        // height, and never moves it up. For example, a 300-pixel view with the reference at 150
        // shifts everything down by 200 - 150 = 50.
        if (currentLevel >= 2 && currentLevel <= 12)
        {
            scrollY = 2 * GameWorld.viewHeight / 3 - layer1Y;
        }
        else
        {
            scrollY = 2 * GameWorld.viewHeight / 3 - layer2Y;
        }
        
        if (scrollY < 0)
        {
            scrollY = 0;
        }
        
        if (GameState.mapId == 48 && GameState.mapId == 51)
        {
            layer0Y += scrollY;
        }
        
        // layer1Y shifts only on levels 2 to 6. Elsewhere layer0Y and layer1Y keep their unshifted
        // positions.
        if (currentLevel >= 2 && currentLevel <= 6)
        {
            layer1Y += scrollY;
        }
        
        groundY += scrollY;
        layer1YBase += scrollY;
        layer2Y += scrollY;
        layer2YAlt += scrollY;
        layer3Y += scrollY;
        
        // The sun image sits at three quarters of the width and a third of the sky height. The two
        // clouds sit at one and two thirds of the width, 8 pixels above and below the middle of
        // the sky.
        layerXOffset = 3 * GameWorld.viewWidth / 4;
        
        iconY = groundY / 3;
        
        cloudOffsets = new int[2];
        cloudYOffsets = new int[2];
        
        cloudOffsets[0] = GameWorld.viewWidth / 3;
        cloudYOffsets[0] = groundY / 2 - 8;
        
        cloudOffsets[1] = 2 * GameWorld.viewWidth / 3;
        cloudYOffsets[1] = groundY / 2 + 8;
        
        // Level 2 uses five clouds and a higher sun image. drawBackground and updateScrollLayers
        // loop over cloudOffsets.length, so they pick up the larger array.
        if (currentLevel == 2)
        {
            iconY = groundY / 5;
            
            cloudOffsets = new int[5];
            cloudYOffsets = new int[5];
            
            cloudOffsets[0] = GameWorld.viewWidth / 3;
            cloudYOffsets[0] = groundY / 3 - 35;
            
            cloudOffsets[1] = 3 * GameWorld.viewWidth / 4;
            cloudYOffsets[1] = groundY / 3 + 12;
            
            cloudOffsets[2] = GameWorld.viewWidth / 3 - 15;
            cloudYOffsets[2] = groundY / 3 + 12;
            
            cloudOffsets[3] = GameWorld.viewWidth / 15;
            cloudYOffsets[3] = groundY / 2 + 12;
            
            cloudOffsets[4] = 2 * GameWorld.viewWidth / 3 + 25;
            cloudYOffsets[4] = groundY / 3 + 12;
        }
        
        // Late per-level overrides applied after scrolling: level 8 ties layers 0 and 1 to the
        // world floor, level 10 puts layer 3 above layer 2, and levels 11 and 12 pin layer 3 to
        // the top.
        if (!lowMemory)
        {
            if (currentLevel == 8)
            {
                layer0Y = layer1Y = GameWorld.floorY - 50;
            }
            
            if (currentLevel == 10 && layers[3] != null)
            {
                layer3Y = layer2YAlt - ScaledGraphics.getImageHeight(layers[3]);
            }
            
            if ((currentLevel == 11) || (currentLevel == 12))
            {
                layer3Y = 0;
            }
        }
    }

    /**
     * Starts run on a new thread. The loop continues until running is cleared.
     */
    public final void startThread ()
    {
        new Thread(this).start();
    }

    /**
     * Same inclusive screen-space test as isPointerInArea, and it also needs an active press or a
     * release on this frame.
     */
    public static boolean isTouchInArea (int areaX, int areaY,
            int areaWidth, int areaHeight)
    {
        if (!pointerPressed && !pointerReleased)
        {
            return false;
        }
        
        if (pointerX >= areaX && pointerX <= areaX + areaWidth
                && pointerY >= areaY && pointerY <= areaY + areaHeight)
        {
            return true;
        }
        
        return false;
    }

    /**
     * Draws each active marker with its current frame image, centred at its position. Markers
     * outside the viewport are skipped. Nothing is drawn in low memory, since the marker arrays
     * were never created.
     */
    public final void drawMarkers (ScaledGraphics g)
    {
        if (!lowMemory)
        {
            for (int slot = 0; slot < 2; slot++)
            {
                if (markerFrame[slot] != -1 && isInsideViewport(markerX[slot], markerY[slot]))
                {
                    g.drawImage(markerImages[slot][markerFrame[slot]],
                            markerX[slot], markerY[slot], 3);
                }
            }
        }
    }

}
