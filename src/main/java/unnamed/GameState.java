/*
 * Runs the game's canvas: it keeps the shared screen, input, overlay and background state in
 * static fields, runs the frame loop on its own thread, and answers numeric menu actions. The
 * constructor measures the screen and loads images. initScreens builds the screens, and
 * startThread launches run, which updates the overlay or notify box and the current screen, then
 * forces a repaint. Key and pointer callbacks turn device codes into fourteen-slot flag arrays and
 * pointer coordinates that other screens poll. Dialogs are shown by laying out the single
 * MessageBox and assigning it to overlay; clearOverlay or a handled action removes it.
 * setLayoutType computes the layer images, widths and row offsets that drawBackground reads.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends CanvasPainter implements ActionListener, Runnable {
    public static Image titleImage;
    /**
     * Held-key flags, one slot per logical key (0–9 for digits, 10 for '*', 11 for '#', 12 and 13
     * for the soft-key codes): set on press, cleared on release, and cleared in bulk by
     * clearKeyState.
     */
    public static boolean[] keys_A;
    private static boolean isSpecialPlatform;
    private static int row1Y;
    public static int pointerY;
    /**
     * Vertical position of each of the two effect slots, in the same coordinates isInView tests,
     * so these are world positions.
     */
    private int[] effectY;
    public static Account account;
    private static String pathA;
    private static int lightY;
    public static int pointerX;
    private static int pointerIndex;
    public static boolean hasNotice;
    private static String labelPrefix;
    /**
     * Set by resume and consumed by the frame loop, so resetGame always runs on the loop thread
     * rather than the caller's thread.
     */
    private boolean reset;
    public static PacketReader2 packetReader;
    private static String layerPrefix;
    public static boolean hasLargeScreen;
    /**
     * True from a pointer press until the release lands 10 or more pixels away on either axis.
     */
    public static boolean isTap;
    private static String cloudImageName2;
    private static String lightImageName2;
    public static int bannerWidth;
    public static int screenWidth;
    /**
     * Millisecond time of the last key press or pointer press; it drives the splash-screen exit in
     * run and isTapCooldownOver.
     */
    private static long lastInputTime;
    /**
     * Per-layer right-shift applied to cameraX, so layer j scrolls at 1/2^shift of camera speed;
     * only layouts handled by setLayoutType's switch replace it.
     */
    private static int[] layerShifts;
    private static String imgSuf;
    private static String logoImage;
    /**
     * One-frame pulse raised roughly every 7.8 seconds by run; it is true on a single frame and
     * false on the next.
     */
    public static boolean idle;
    private static String pushPrefix;
    private static String propertyPrefix;
    private static String menuLabelB;
    public static ButtonRenderer buttonRenderer;
    private static String status;
    /**
     * Scaled width of each loaded layer image, used as the tile step in drawBackground; it stays 0
     * for a layer whose image did not load.
     */
    private static int[] layerWidths;
    private static String rowLabel;
    public static int screenHeight;
    public static MainMenuScreen mainMenu;
    private static int[] slotX;
    private static int row4Y;
    /**
     * Frame countdown decremented by run while positive; other code sets it.
     */
    public static int messageTime;
    /**
     * True whenever setLayoutType ran outside compact and simple mode, even if some layer images
     * failed to load; drawBackground null-checks each layer.
     */
    private static boolean hasLayers;
    /**
     * Frame index of each effect slot: -1 marks the slot free, and 0–4 pick the image in
     * effectFrames[slot].
     */
    private int[] effectL;
    /**
     * The single canvas instance; MenuItems built by the static dialog helpers route their actions
     * back to it through handleEvent.
     */
    public static GameState instance;
    public static int centerY;
    public static int pressX;
    private static Image lightImage;
    private static int[] xOffsets;
    /**
     * Screen that receives updates, paints and keys when no overlay is up; onKeyPressed
     * dereferences it, so it must be set before keys arrive.
     */
    public static BaseScreen current;
    /**
     * Loop condition for run; set true at thread start, and the loop ends once something clears
     * it.
     */
    public static boolean running;
    private static String cloudImageName;
    public static boolean isShake;
    public static boolean soundOn;
    public static int centerX;
    private static String rmsName;
    private static int[] slotY;
    public static boolean isSmallScreen;
    public static int pressY;
    /**
     * Modal dialog on top of the current screen; while it is non-null it takes every key press and
     * is updated and painted in place of notifyBox.
     */
    public static Arena overlay;
    private static String menuLabelA;
    /**
     * Ring of four release markers written by onPointerReleased at pointerIndex.
     */
    private static Particle[] particles;
    private static Image[] frameImages;
    private static long lastBlink;
    private static int row5Y;
    public static boolean isLoading;
    private int[] effectX;
    private static String debugLabel;
    /**
     * Shared dialog reused by every show* helper; each helper re-lays it out, so only one such
     * dialog exists at a time.
     */
    public static MessageBox message;
    private static String propertyKey;
    public static Image panel;
    public static int bannerHeight;
    /**
     * Frame counter incremented by run and reset to 0 after passing 10000; animations and scroller
     * timing take it modulo small numbers.
     */
    public static int frameCount;
    private static String cloudImageName3;
    private static int row0Y;
    private static int lightX;
    private static Image[] layerImages;
    private static int row2Y;
    /**
     * Last key code that passed onKeyPressed's character filter; it is zeroed on any release and
     * when an overlay consumed the key.
     */
    public static int lastPress;
    private static String frameImgPrefix;
    /**
     * Bottom edge of the sky fill for layouts 0–1, and the base for the light and cloud positions
     * computed by setLayoutType.
     */
    private static int screenBottomY;
    public static int layoutType;
    public static boolean isTransitioning;
    /**
     * True while a drag is in progress; the hit-test helpers accept it as an alternative to
     * hasPointer.
     */
    public static boolean pointerActive;
    private static int[] yOffsets;
    private static String titleB;
    /**
     * Frame index of each generic effect slot, with -1 meaning free; startEffectSlot claims a slot
     * by setting it to 0.
     */
    private static int[] slotFrame;
    public static Image[] frames;
    private static String debugTag;
    /**
     * Released-key flags set by onKeyReleased for soft keys, select, '*', '#' and digits; this
     * class only ever sets them.
     */
    private static boolean[] keys_C;
    /**
     * Pop-up item list that is updated and drawn only when no overlay is present; its
     * selectedIndex feeds several sendAction cases in handleEvent.
     */
    public static DialogStack notifyBox;
    private static String lightImageName;
    /**
     * One-frame pulse raised about every 780 ms by run.
     */
    public static boolean blink;
    private static Image[][] effectFrames;
    private ScaledGraphics graphics = new ScaledGraphics();
    /**
     * Press-latched flags: set alongside keys_A on press but cleared only by clearKeyFlags, so
     * they report a press since the last clear.
     */
    public static boolean[] keys_B;
    public static SingleInputScreen singleInput;
    public static boolean hasPointer;
    private static Image logo;
    public static boolean hasPointerEvents;
    public static SplashScreen splash;
    public static boolean hasInput;
    /**
     * Countdown consumed by tickTransition; isTransitioning stays true until it drops below zero.
     */
    public static int transitionTimer;
    private static String imgPath;
    private static String pathB;
    public static volatile int pending;
    private static long lastIdleTick;
    private static int row3Y;
    /**
     * When true, the constructor and setLayoutType skip the effect, frame and layer images, and
     * the effect and scroller methods do nothing.
     */
    public static boolean simpleMode;
    private static Image cloudImage;
    public static DualInputScreen dualInput;
    public static Image[] buttonImages;
    private static int backgroundColor;
    public static boolean isOpen;

    static {
        // Decoding the name strings comes first, so the fields exist before the constructor or any
        // static method concatenates image paths from them.
        initStrings();
        simpleMode = false;
        hasInput = true;
        soundOn = true;
        isTransitioning = false;
        hasPointerEvents = false;
        // Fourteen slots cover every flag index, 0–13, used by the key handlers.
        keys_B = new boolean[14];
        keys_C = new boolean[14];
        keys_A = new boolean[14];
        // Four entries, matching the wrap of pointerIndex after 3 in onPointerReleased.
        particles = new Particle[4];
        notifyBox = new DialogStack();
        new SyncVector();
        pointerIndex = 0;
        buttonImages = new Image[2];
        // -1 means no layout is chosen yet; setLayoutType must run before drawBackground's layered
        // branches index layer data.
        layoutType = -1;
        lastInputTime = 0L;
        new SyncVector();
        isOpen = false;
    }

    public GameState() {
        // Registers this object with the canvas, so key, pointer and paint callbacks arrive here.
        GameCanvas.instance.setFullScreenMode(true);
        GameCanvas.instance.setScreen(this);
        screenWidth = GameCanvas.instance.getLogicalWidth();
        screenHeight = GameCanvas.instance.getLogicalHeight();
        // The centres are the halves of the logical size, so a 240×320 canvas gives centerX 120
        // and centerY 160.
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        String platform;
        // True only when the system property exists and begins with propertyPrefix (indexOf equal
        // to 0); sendDeviceInfo reads the flag later.
        isSpecialPlatform = (platform = System.getProperty(propertyKey)) != null
                && platform.indexOf(propertyPrefix) == 0;
        if (GameCanvas.instance.hasPointerEvents()) {
            hasPointerEvents = true;
            // Both flags can hold at once: a 240-pixel-wide touch screen is both large (≥240) and
            // small (<320).
            if (screenWidth >= 240) hasLargeScreen = true;
            if (screenWidth < 320) isSmallScreen = true;
        }
        message = new MessageBox();
        // Screens 160 pixels tall or less get tighter button and screen spacing.
        if (screenHeight <= 160) {
            ButtonRenderer.compactSpacing = 15;
            BaseScreen.compactSpacing = 17;
        }
        packetReader = new PacketReader2();
        // Assigned here so getInstance and the MenuItems created from now on refer to this object.
        instance = this;
        System.gc();
        buttonRenderer = new ButtonRenderer();
        if (!simpleMode) {
            // effectFrames is static and loaded once; the name joins imgPath, the two indices and
            // imgSuf, so i=1, j=3 requests imgPath + "13" + imgSuf.
            if (effectFrames == null) {
                effectFrames = new Image[2][5];
                for (int i = 0; i < 2; ++i) {
                    for (int j = 0; j < 5; ++j) {
                        effectFrames[i][j] = loadImage(imgPath + i + j +
                            imgSuf);
                    }
                }
            }
            effectX = new int[2];
            effectY = new int[2];
            effectL = new int[2];
            // Both effect slots start free.
            effectL[1] = -1;
            effectL[0] = -1;
        }
        initImages();
        Strings.initStrings(0);
        MapInfo.init();
        logo = loadImage(logoImage);
        // Pointer devices load the two button images and size the banner from the first one. A
        // keypad device turns on simpleMode when the record store named rmsName counts exactly one
        // record; the effect and frame images above are already loaded by then, so the flag only
        // affects later calls.
        if (hasPointerEvents) {
            for (int i = 0; i < 2; ++i) {
                buttonImages[i] = loadImage(pushPrefix + i + imgSuf);
            }
            bannerWidth = ScaledGraphics.getScaledWidth(buttonImages[0]);
            bannerHeight = ScaledGraphics.getScaledHeight(buttonImages[0]);
            ScaledGraphics.getScaledWidth(buttonImages[1]);
            ScaledGraphics.getScaledHeight(buttonImages[1]);
        } else if (RMS.countRecords(rmsName) == 1) {
            simpleMode = true;
        }
        SpriteCache.loadImages();
        if (GameCanvas.instance.hasPointerEvents()) {
            new SyncVector();
        }
        BaseScreen.updateButtonHeight();
        // The main menu is built last, after the spacing, strings, map data and sprites it may
        // depend on.
        mainMenu = new MainMenuScreen();
    }

    @Override
    protected final void onKeyPressed(int k) {
        // Every key press refreshes the idle clock, including keys an overlay swallows.
        lastInputTime = System.currentTimeMillis();
        // Only character-like codes are remembered: '0'–'9' (48–57), 65–122, newline, backspace,
        // carriage return and space. For example 'a' (97) is stored, while the negative navigation
        // codes are not.
        if (k >= 48 && k <= 57 || k >= 65 && k <= 122 ||
                k == 10 || k == 8 || k == 13 || k == 32) {
            lastPress = k;
        }
        // An open overlay takes the key exclusively; the current screen and the flag arrays do not
        // see it.
        if (overlay != null) {
            overlay.handleKey(k);
            lastPress = 0;
            return;
        }
        // The current screen gets the raw code first; the switch then mirrors it into keys_A and
        // keys_B. Pairs of codes share a slot: -2 and -39 map to 8, -1 and -38 to 2, -7 and -22 to
        // 13, -6 and -21 to 12, -5 and 10 to 5, -4 to 6, -3 to 4.
        current.handleKey(k);
        switch (k) {
            case -39:
            case -2: {
                if (current instanceof GameScreen) {
                    Player.getLocalPlayer();
                }
                keys_A[8] = true;
                keys_B[8] = true;
                return;
            }
            case -38:
            case -1: {
                if (current instanceof GameScreen) {
                    Player.getLocalPlayer();
                }
                keys_A[2] = true;
                keys_B[2] = true;
                return;
            }
            case -22:
            case -7: {
                keys_A[13] = true;
                keys_B[13] = true;
                return;
            }
            case -21:
            case -6: {
                keys_A[12] = true;
                keys_B[12] = true;
                return;
            }
            case -5:
            case 10: {
                // While the Controller is visible, the select codes become event 8000 to it and
                // set no flags.
                if (Controller.getInstance().visible) {
                    Controller.getInstance().handleEvent(8000, null);
                    return;
                }
                if (current instanceof GameScreen) {
                    Player.getLocalPlayer();
                }
                // Offline play also triggers GameLogger's navigation before the select flag is
                // set.
                if (!GameScreen.isOnline()) {
                    GameLogger.navigateToTarget(false);
                }
                keys_A[5] = true;
                keys_B[5] = true;
                return;
            }
            case -4: {
                if (current instanceof GameScreen) {
                    Player.getLocalPlayer();
                }
                keys_A[6] = true;
                keys_B[6] = true;
                return;
            }
            case -3: {
                if (current instanceof GameScreen) {
                    Player.getLocalPlayer();
                }
                keys_A[4] = true;
                keys_B[4] = true;
                return;
            }
            // '#' and '*' (35, 42), like 0, 7 and 9, set their flags unconditionally.
            case 35: {
                keys_A[11] = true;
                keys_B[11] = true;
                return;
            }
            case 42: {
                keys_A[10] = true;
                keys_B[10] = true;
                return;
            }
            case 48: {
                keys_A[0] = true;
                keys_B[0] = true;
                return;
            }
            // Digits 1–6 and 8 set flags only on the main game screen with input enabled and no
            // Controller shown; 2, 4, 5, 6 and 8 are also blocked while actionsLocked holds.
            case 49: {
                if (current == GameScreen.mainScreen && hasInput &&
                        !Controller.getInstance().visible) {
                    keys_A[1] = true;
                    keys_B[1] = true;
                }
                return;
            }
            case 50: {
                if (current == GameScreen.mainScreen && hasInput &&
                        !Controller.getInstance().visible &&
                        !GameScreen.actionsLocked) {
                    keys_A[2] = true;
                    keys_B[2] = true;
                }
                return;
            }
            case 51: {
                if (current == GameScreen.mainScreen && hasInput &&
                        !Controller.getInstance().visible) {
                    keys_A[3] = true;
                    keys_B[3] = true;
                }
                return;
            }
            case 52: {
                if (current == GameScreen.mainScreen && hasInput &&
                        !Controller.getInstance().visible &&
                        !GameScreen.actionsLocked) {
                    keys_A[4] = true;
                    keys_B[4] = true;
                }
                return;
            }
            case 53: {
                if (current == GameScreen.mainScreen && hasInput &&
                        !Controller.getInstance().visible &&
                        !GameScreen.actionsLocked) {
                    keys_A[5] = true;
                    keys_B[5] = true;
                }
                break;
            }
            case 54: {
                if (current == GameScreen.mainScreen && hasInput &&
                        !Controller.getInstance().visible &&
                        !GameScreen.actionsLocked) {
                    keys_A[6] = true;
                    keys_B[6] = true;
                }
                return;
            }
            case 55: {
                keys_A[7] = true;
                keys_B[7] = true;
                return;
            }
            case 56: {
                if (current == GameScreen.mainScreen && hasInput &&
                        !Controller.getInstance().visible &&
                        !GameScreen.actionsLocked) {
                    keys_A[8] = true;
                    keys_B[8] = true;
                }
                return;
            }
            case 57: {
                keys_A[9] = true;
                keys_B[9] = true;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Lazily constructs the canvas on first use; the constructor sets instance itself, so later
     * calls return that same object.
     */
    public static GameState getInstance() {
        if (instance == null) {
            instance = new GameState();
        }
        return instance;
    }

    /**
     * Advances each active effect slot by one frame per call. Slot 0 drifts one pixel left and
     * slot 1 one pixel right, and both rise one pixel. When the index reaches 5 the slot is freed,
     * which keeps drawEffects indexing frames 0–4. For example, after startEffect(1, 100, 50), one
     * call leaves slot 0 at frame 1, position (99, 49).
     */
    public final void updateEffects() {
        if (!simpleMode) {
            for (int i = 0; i < 2; ++i) {
                if (effectL[i] != -1) {
                    effectL[i]++;
                    if (effectL[i] >= 5) {
                        effectL[i] = -1;
                    }
                    if (i == 0) {
                        effectX[i]--;
                    } else {
                        effectX[i]++;
                    }
                    effectY[i]--;
                }
            }
        }
    }

    @Override
    public final void run() {
        // A short pause before the loop starts; an interruption here is ignored.
        try {
            Thread.sleep(10L);
        } catch (InterruptedException e) {
        }
        running = true;
        while (running) {
            try {
                long frameStart;
                // blink goes true when 780 ms have passed and it was false, and it is forced false
                // on the very next frame, so it is a single-frame pulse. idle below works the same
                // way on a 7800 ms period.
                if ((frameStart = System.currentTimeMillis()) - lastBlink >= 780L && !blink) {
                    lastBlink = frameStart;
                    blink = true;
                } else {
                    blink = false;
                }
                if (frameStart - lastIdleTick >= 7800L && !idle) {
                    lastIdleTick = frameStart;
                    idle = true;
                } else {
                    idle = false;
                }
                if (messageTime > 0) {
                    messageTime--;
                }
                // animTick cycles 0–59, one step per frame.
                if (++BaseScreen.animTick >= 60) {
                    BaseScreen.animTick = 0;
                }
                // This check runs once per 10001 frames, about every 350 seconds at the default 35
                // ms frame. The app exits only if the splash screen is showing and no input came
                // for over 20 seconds.
                if (++frameCount > 10000) {
                    // quit when left idle on the splash screen
                    if (System.currentTimeMillis() - lastInputTime > 20000L && current == splash) {
                        GameMidlet.instance.notifyDestroyed();
                    }
                    frameCount = 0;
                }
                // An overlay takes precedence over the notify box. updateState is skipped while
                // loading, but update still runs every frame.
                if (current != null) {
                    if (overlay != null) {
                        overlay.update();
                    } else if (notifyBox.isShowing) {
                        notifyBox.updateItems();
                        notifyBox.updateAnim();
                    }
                    if (!isLoading) {
                        current.updateState();
                    }
                    current.update();
                }
                long now = System.currentTimeMillis();
                // The delayed event fires once, after its due time. pending is cleared before
                // dispatch, so a throwing handler is not retried, and an eventId of 0 or less is
                // simply discarded.
                if (DelayedEvent.pending && now > DelayedEvent.dueTime) {
                    DelayedEvent.pending = false;
                    try {
                        if (DelayedEvent.eventId > 0) {
                            GameScreen.getInstance().handleEvent(DelayedEvent.eventId, null);
                        }
                    } catch (Exception e) {
                    }
                }
                // The chat timeout counts frames, and Chat2 resets on the frame it reaches zero.
                if (Chat2.timeout > 0 && --Chat2.timeout == 0) {
                    Chat2.reset();
                }
                // This picks up the request left by resume, so the reset happens between frames on
                // this thread.
                if (reset) {
                    resetGame();
                }
                SystemMonitor.checkIdleTimeout();
                LicenseValidator.pollCheck();
                ProfileLoader.flushPending();
                // serviceRepaints blocks until paintContent finishes, so update and paint never
                // overlap within a frame.
                GameCanvas.instance.repaint();
                GameCanvas.instance.serviceRepaints();
                long elapsed = System.currentTimeMillis() - frameStart;
                // Frame pacing uses GameLogger.gameSpeed when positive, else 35 ms. The loop
                // sleeps the remainder: 12 ms of work at 35 ms sleeps 23 ms, and an overrun sleeps
                // only 1 ms.
                long frameDelay = GameLogger.gameSpeed > 0 ? GameLogger.gameSpeed : 35L;
                long sleepTime = elapsed < frameDelay ? frameDelay - elapsed : 1L;
                try {
                    if (elapsed < frameDelay) {
                        Thread.sleep(sleepTime);
                        continue;
                    }
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                }
            } catch (Exception e) {
                // Any exception in a frame backs off for one second, and the loop keeps going
                // while running is true.
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e1) {
                }
            }
        }
    }

    /**
     * Draws one of three 16×16 frames stacked vertically in the logo image, picked by frameCount %
     * 3. Frame n starts at y = n << 4, so frameCount 7 gives frame 1 at y 16. Anchor 3 is
     * HCENTER|VCENTER, so (x, y) is the centre.
     */
    public static void drawAnimFrame(int x, int y, ScaledGraphics gg, boolean anim) {
        int frmL = frameCount % 3;
        gg.drawRegion(logo, 0, frmL << 4, 16, 16, 0, x, y, 3);
    }

    /**
     * Puts the 500-character limit back on the input fields, which case 88836 narrows to 6, then
     * drops the overlay. The null checks allow a call before initScreens creates the input
     * screens.
     */
    public static void clearOverlay() {
        if (singleInput != null) {
            singleInput.field.setMaxLength(500);
        }
        if (dualInput != null) {
            dualInput.firstField.setMaxLength(500);
            dualInput.secondField.setMaxLength(500);
        }
        overlay = null;
    }

    public static void showLoadingScreen() {
        // A timed message with the icon and no buttons; the timeout value is read by MessageBox.
        message.timeout = 500;
        message.layout(Strings.loadingText, null, null, null);
        overlay = message;
        message.showIcon = true;
    }

    public static void showTwoOptionDialog(String text, int okAction, Object okData,
        int cancelAction, Object cancelData) {
        labelPrefix.concat(String.valueOf(cancelAction));
        // The centre item has an empty label but repeats the OK action and data.
        message.layout(text, new MenuItem(Strings.confirmLabel, instance, okAction, okData),
                new MenuItem("", instance, okAction, okData),
                new MenuItem(Strings.cancelLabel, instance, cancelAction, cancelData));
        overlay = message;
    }

    /**
     * Clears the flag first, so the loop does not run this again next frame. It then shows the
     * account screen and wipes the player, screen caches, overlay, chat and queued game lists.
     * account must already exist, so initScreens has to have run. An exception from Player.reset
     * onward skips the remaining steps.
     */
    public void resetGame() {
        reset = false;
        account.show();
        try {
            Player.reset();
            GameScreen.clearState();
            GameScreen.clearCache();
            clearOverlay();
            Chat2.reset();
            GameScreen.setActive(true);
            GameScreen.cameraX = 100;
            // The map's default layout rebuilds the background state that drawBackground needs.
            setLayoutType(MapInfo.defaultLayout);
            GameScreen.messages.removeAllElements();
            GameScreen.events.removeAllElements();
            GameScreen.effects.removeAllElements();
            GameScreen.popups.removeAllElements();
            Player.pendingAction = null;
            return;
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public final void handleEvent(int action, Object data) {
        switch (action) {
            // 1608 and 16081 send the same two fields and differ only in the trailing byte, 0 or
            // 1.
            case 1608:
                RequestSender.getInstance().sendAccount(dualInput.firstField.getText(),
                        dualInput.secondField.getText(), (byte) 0);
                clearOverlay();
                return;
            case 1700:
                RequestSender.getInstance().sendText((short) 100, singleInput.field.getText(),
                        GameScreen.selectedId);
                clearOverlay();
                // break, not return, so ProfileLoader's codes are also checked; they act only if
                // one of them equals 1700.
                break;
            case 2024:
                PopupMenu.active.accept();
                return;
            case 8880:
                clearOverlay();
                mainMenu.open();
                return;
            case 8881:
                CommandRunner.run((String) data);
                overlay = null;
                return;
            case 8882:
                overlay = null;
                return;
            case 8883: {
                // The data is the two-element vector built by showShortChoice: element 0 is the
                // Short value, element 1 the command String.
                short shortValue = (Short) ((SyncVector) data).elementAt(0);
                CommandRunner.runWithValue((String) ((SyncVector) data).elementAt(1), shortValue);
                overlay = null;
                return;
            }
            case 8884:
                clearOverlay();
                account.show();
                return;
            case 8885:
                GameMidlet.instance.notifyDestroyed();
                System.exit(-1);
                return;
            case 8886:
                // A confirmation whose Yes leads to 8880 (close and open the main menu) and whose
                // Cancel leads to 8882 (close only).
                showChoiceDialog(Strings.confirmText, new MenuItem(Strings.yesLabel, instance, 8880, null),
                        new MenuItem(Strings.cancelLabel, instance, 8882, null));
                return;
            case 8887: {
                clearOverlay();
                int intValue = (Integer) data;
                RequestSender.getInstance().selectItem(intValue);
                return;
            }
            case 8888: {
                int intValue = (Integer) data;
                RequestSender.getInstance().confirmItem(intValue);
                clearOverlay();
                return;
            }
            case 8889: {
                String s = (String) data;
                clearOverlay();
                RequestSender.getInstance().sendName(s);
                return;
            }
            case 8890:
                clearOverlay();
                RequestSender.getInstance().sendChoice((Integer) data);
                return;
            case 8891:
                RequestSender.getInstance().sendChoice(0);
                overlay = null;
                return;
            case 9996:
                new InfoScreen().show();
                return;
            case 10792:
                new InfoScreen().show();
                return;
            case 16081:
                RequestSender.getInstance().sendAccount(dualInput.firstField.getText(),
                        dualInput.secondField.getText(), (byte) 1);
                clearOverlay();
                return;
            case 88810: {
                int intValue = (Integer) data;
                clearOverlay();
                RequestSender.getInstance().removeMember(intValue);
                return;
            }
            case 88811:
                clearOverlay();
                RequestSender.getInstance().leaveGroup();
                return;
            case 88812: {
                Player player = (Player) data;
                clearOverlay();
                RequestSender.getInstance().invitePlayer(player.id);
                return;
            }
            case 88813: {
                clearOverlay();
                ItemSlot[] slots = (ItemSlot[]) data;
                RequestSender.getInstance().sendItems(slots);
                return;
            }
            case 88814: {
                ItemSlot[] slots = (ItemSlot[]) data;
                clearOverlay();
                RequestSender.getInstance().returnItems(slots);
                return;
            }
            case 88815: {
                GameScreen.getInstance();
                GameScreen.showMenu();
                return;
            }
            case 88816:
                RequestSender.getInstance().changeAccount(dualInput.firstField.getText(),
                        dualInput.secondField.getText());
                clearOverlay();
                return;
            case 88817:
                // Without a target, the action goes out with id 0 and the notify box's current
                // selection.
                if (Player.getLocalPlayer().target != null) {
                    RequestSender.getInstance().sendAction((byte) 0,
                            Player.getLocalPlayer().target.info.id, notifyBox.selectedIndex, 0);
                    return;
                }
                RequestSender.getInstance().sendAction((byte) 0, 0, notifyBox.selectedIndex, 0);
                return;
            case 88818: {
                short shortValue = (Short) data;
                RequestSender.getInstance().sendShortText(shortValue, singleInput.field.getText());
                clearOverlay();
                return;
            }
            case 88819: {
                short shortValue = (Short) data;
                RequestSender.getInstance().sendShort(shortValue);
                GameScreen.getInstance().refresh();
                return;
            }
            // The data holds the option labels, with entry 0 skipped. With one entry or none the
            // action is sent at once. Otherwise a submenu lists the remaining labels, each routed
            // to 88821 with the first selection as its data; {"A","B","C"} gives items "B" and
            // "C".
            case 88820: {
                String[] options = (String[]) data;
                if (Player.getLocalPlayer().target == null) {
                    return;
                }
                Integer selected = new Integer(notifyBox.selectedIndex);
                if (options.length <= 1) {
                    Notifier.show("", 1, Player.getLocalPlayer().target);
                    RequestSender.getInstance().sendAction((byte) 0,
                            Player.getLocalPlayer().target.info.id, selected.intValue(), 0);
                    return;
                }
                SyncVector items = new SyncVector();
                for (int i = 0; i < options.length - 1; i++) {
                    items.addElement(new MenuItem(options[i + 1], instance, 88821, selected));
                }
                notifyBox.setItems(items);
                notifyBox.show();
                return;
            }
            case 88821: {
                // The outer choice comes from the item's data, and the inner choice is the notify
                // box's new selectedIndex.
                int intValue = (Integer) data;
                Notifier.show("", 1, Player.getLocalPlayer().target);
                RequestSender.getInstance().sendAction((byte) 0,
                        Player.getLocalPlayer().target.info.id, intValue, notifyBox.selectedIndex);
                return;
            }
            case 88822: {
                Notifier.show("", 1, Player.getLocalPlayer().target);
                RequestSender.getInstance().sendAction((byte) 0,
                        Player.getLocalPlayer().target.info.id, notifyBox.selectedIndex, 0);
                return;
            }
            case 88823:
                showAlert(Strings.helpText);
                return;
            case 88824:
                showAlert(Strings.aboutText);
                return;
            case 88825:
                showAlert(Strings.guideText);
                return;
            case 88826:
                showAlert(Strings.rulesText);
                return;
            case 88827:
                showAlert(Strings.tipsText);
                return;
            case 88828:
                showAlert(Strings.noticeText);
                return;
            case 88829: {
                String s;
                // Empty input is ignored and the overlay stays; otherwise the request is sent and
                // a loading notice replaces the dialog.
                if ((s = singleInput.field.getText()).equals("")) {
                    return;
                }
                RequestSender.getInstance().sendTextValue(s, ((Integer) data).intValue());
                showNotice(Strings.loadingText);
                return;
            }
            case 88830: {
                int intValue = (Integer) data;
                clearOverlay();
                RequestSender.getInstance().acceptRequest(intValue);
                return;
            }
            case 88831: {
                int intValue = (Integer) data;
                clearOverlay();
                RequestSender.getInstance().declineRequest(intValue);
                return;
            }
            case 88832: {
                String s = singleInput.field.getText();
                clearOverlay();
                // Empty text just closes the dialog; the break then reaches the ProfileLoader
                // checks.
                if (!s.equals("")) {
                    RequestSender.getInstance().sendMessage(s);
                    return;
                }
                break;
            }
            case 88833: {
                String s = singleInput.field.getText();
                clearOverlay();
                if (!s.equals("")) {
                    try {
                        int amount = Integer.parseInt(s);
                        // The amount must parse, be non-negative and not exceed the player's
                        // money. With 50 money, "60" shows the warning toast, while "abc" is
                        // dropped silently by the catch.
                        if (Player.getLocalPlayer().money >= amount && amount >= 0) {
                            RequestSender.getInstance().sendAmount(amount);
                            return;
                        }
                        Toast.show(Strings.amountTooHighText, 20, Colors.warning);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                break;
            }
            case 88834: {
                String s = singleInput.field.getText();
                clearOverlay();
                if (!s.equals("")) {
                    try {
                        int amount;
                        // Only positive amounts are sent; zero, negatives and unparsable text
                        // close the dialog and do nothing else.
                        if ((amount = Integer.parseInt(s)) <= 0) {
                            return;
                        }
                        RequestSender.getInstance().buyAmount(amount);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                break;
            }
            case 88835: {
                // The slot index comes as a String in data. A split must leave both stacks
                // non-empty: for a stack of 5, amounts 1–4 are sent and anything else shows the
                // alert.
                int slot = Integer.parseInt((String) data);
                int amount = Integer.parseInt(singleInput.field.getText());
                overlay = null;
                if (amount > 0 && amount < Player.getLocalPlayer().items[slot].count) {
                    RequestSender.getInstance().splitItem(slot, amount);
                    return;
                }
                showAlert(Strings.invalidAmountText);
                return;
            }
            case 88836:
                // Limits the field to 6 characters for the code prompt, whose Send item leads to
                // 888361; clearOverlay later restores 500.
                singleInput.field.setMaxLength(6);
                singleInput.open(Strings.inputPromptText, new MenuItem(Strings.sendLabel, instance, 888361, null), 1);
                return;
            case 88837: {
                String s = singleInput.field.getText();
                clearOverlay();
                try {
                    RequestSender.getInstance().sendNumber(Integer.parseInt(s.trim()));
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            case 88838: {
                String first = dualInput.firstField.getText().trim();
                String second = dualInput.secondField.getText().trim();
                clearOverlay();
                // Both trimmed fields need six or more characters and values of at least 99999.
                // "000123" passes the length test but parses to 123, so it shows the too-small
                // alert.
                if (first.length() >= 6 && second.length() >= 6) {
                    try {
                        int firstCode = Integer.parseInt(first);
                        int secondCode = Integer.parseInt(second);
                        if (firstCode >= 99999 && secondCode >= 99999) {
                            RequestSender.getInstance().sendCodes(firstCode, secondCode);
                            return;
                        }
                        showAlert(Strings.tooSmallText);
                        return;
                    } catch (Exception e) {
                        showAlert(Strings.notNumberText);
                        return;
                    }
                }
                showAlert(Strings.tooShortText);
                return;
            }
            case 88839: {
                String s = singleInput.field.getText();
                clearOverlay();
                try {
                    // The text is only parsed to validate it; the confirmation carries the
                    // original String to 888391, which parses it again.
                    Integer.parseInt(s);
                    showTwoOptionDialog(Strings.confirmNumberText, 888391, s, 8882, null);
                    return;
                } catch (Exception e) {
                    Toast.show(Strings.invalidNumberText, 20, Colors.warning);
                    return;
                }
            }
            case 88840: {
                Player player = (Player) data;
                clearOverlay();
                RequestSender.getInstance().addFriend(player.id);
                return;
            }
            case 88841: {
                Player player = (Player) data;
                clearOverlay();
                RequestSender.getInstance().removeFriend(player.id);
                return;
            }
            case 88842:
                RequestSender.getInstance().requestList();
                return;
            case 88843: {
                String s = singleInput.field.getText();
                clearOverlay();
                if (s.equals("")) {
                    showAlert(Strings.emptyInputText);
                    return;
                }
                RequestSender.getInstance().searchName(s);
                return;
            }
            case 888181: {
                short shortValue = (Short) data;
                RequestSender.getInstance().replyShortText((short) shortValue, singleInput.field.getText());
                clearOverlay();
                return;
            }
            case 888361: {
                String s = singleInput.field.getText();
                clearOverlay();
                // Six or more characters pass to parsing; the non-empty test adds nothing beyond
                // the length test.
                if (s.length() >= 6 && !s.equals("")) {
                    try {
                        RequestSender.getInstance().sendCode(Integer.parseInt(s));
                        return;
                    } catch (Exception e) {
                        showAlert(Strings.notNumberText);
                        return;
                    }
                }
                showAlert(Strings.tooShortText);
                return;
            }
            case 888391:
                try {
                    clearOverlay();
                    int number = Integer.parseInt((String) data);
                    RequestSender.getInstance().confirmNumber(number);
                    return;
                } catch (Exception e) {
                    return;
                }
            case 2042001:
                PopupMenu.active.decline();
                return;
            // Closes any dialog, recreates the screens with the current canvas size, then starts
            // the launcher.
            case 2042002: {
                overlay = null;
                initScreens();
                Launcher.getInstance().start();
                Launcher.getInstance();
                return;
            }
            case 13000712: {
                SyncVector items;
                (items = new SyncVector()).addElement(new MenuItem(menuLabelA, instance, 13000713, null));
                items.addElement(new MenuItem(menuLabelB, instance, 13000714, null));
                notifyBox.setItems(items);
                return;
            }
            case 13000713:
                return;
            case 13000714:
                return;
            default:
                break;
        }
        // These codes are fields read at run time, not constants, so they cannot be switch labels
        // and are compared here after the switch.
        if (action == ProfileLoader.loadAction) {
            clearOverlay();
            ProfileLoader.load();
            return;
        }
        if (action == ProfileLoader.saveAction) {
            clearOverlay();
            ProfileLoader.save();
            return;
        }
        if (action == ProfileLoader.removeAction) {
            clearOverlay();
            ProfileLoader.remove();
            return;
        }
        if (action == ProfileLoader.closeAction) {
            overlay = null;
            PopupMenu.selection = null;
            PopupMenu.closeAll();
            return;
        }
    }

    /**
     * Re-reads the canvas size and builds the splash, account and input screens. Dialog cases that
     * read singleInput or dualInput, and resetGame through account, need this to have run first.
     */
    public static void initScreens() {
        screenWidth = GameCanvas.instance.getLogicalWidth();
        screenHeight = GameCanvas.instance.getLogicalHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        splash = new SplashScreen();
        account = new Account();
        new ProfileMenu();
        singleInput = new SingleInputScreen();
        dualInput = new DualInputScreen();
    }

    public static void showMessage(String text) {
        message.timeout = 500;
        message.layout(text, null, null, null);
        overlay = message;
        message.showIcon = true;
    }

    @Override
    protected final void onPointerDragged(int x, int y) {
        // A drag clears hasPointer and sets pointerActive, so hit tests keep accepting the
        // pointer, and it drops keyboard focus.
        hasPointer = false;
        pointerActive = true;
        BaseScreen.focusIndex = -1;
        pointerX = x;
        pointerY = y;
    }

    /**
     * Builds the connect string from status, the midlet's status text, ':' and the record id. On
     * the platform found by the constructor, a tag chosen by soundOn is appended.
     */
    public static void sendDeviceInfo(int addr) {
        String s = status + GameMidlet.statusText + ":" +
            GameMidlet.recordId;
        if (isSpecialPlatform) {
            if (!soundOn) s += debugTag;
            else s += debugLabel;
        }
        Connection.getInstance().connect(s);
    }

    /**
     * Ends loading and asks the loop thread to run resetGame on its next frame.
     */
    public final void resume() {
        isLoading = false;
        reset = true;
    }

    /**
     * With layerImages null, drawBackground falls back to a plain fill in backgroundColor until
     * setLayoutType loads images again.
     */
    public static void clearImages() {
        layerImages = null;
        cloudImage = null;
        lightImage = null;
    }

    public static void showNotice(String text) {
        // The OK item sends 8882, which only closes the overlay.
        message.layout(text, null, new MenuItem(Strings.okLabel, instance, 8882, null), null);
        overlay = message;
        message.showIcon = true;
    }

    public static boolean isTapCooldownOver() {
        // True once 800 ms have passed since the last key or pointer press; a press at time t
        // gives true from t + 800.
        if (System.currentTimeMillis() - lastInputTime >= 800L) {
            return true;
        }
        return false;
    }

    /**
     * Paints the scene backdrop in view coordinates. Compact mode, and thirdIndex 1 or 2, give
     * solid black. A transition flashes. Layered layouts tile each loaded layer across the view,
     * offset by the camera, and anything else gets a solid fill.
     */
    public static void drawBackground(ScaledGraphics g) {
        if (GameLogger.compactMode) {
            g.setColor(0);
            g.fillRect(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
            return;
        }
        if (GameLogger.thirdIndex != 1 && GameLogger.thirdIndex != 2) {
            if (isTransitioning) {
                // flash white and black while transitioning
                if (frameCount % 10 > 7) {
                    g.setColor(16777215);
                } else {
                    g.setColor(0);
                }
                g.fillRect(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
                return;
            }
            if (hasLayers && !simpleMode && layerImages != null) {
                g.setColor(backgroundColor);
                g.fillRect(0, 0, GameScreen.viewWidth, screenBottomY);
                // Layouts 0–1 use fixed tile widths and shifts: 24 and >>1 for layer 0, 24 and >>2
                // for layer 1, 64 and >>4 for layer 3, 192 and >>3 for layer 2. The first tile
                // starts at -((cameraX >> s) % w); cameraX 100 on layer 0 gives 50 % 24 = 2, so
                // tiles sit at -2, 22, 46 and on.
                if (layoutType >= 0 && layoutType <= 1) {
                    if (layerImages[0] != null) {
                        for (int x = -((GameScreen.cameraX >> 1) % 24); x < GameScreen.viewWidth; x += 24) {
                            g.drawImage(layerImages[0], x, row5Y, 0);
                        }
                    }
                    if (layerImages[1] != null) {
                        for (int x = -((GameScreen.cameraX >> 2) % 24); x < GameScreen.viewWidth; x += 24) {
                            g.drawImage(layerImages[1], x, row2Y, 0);
                        }
                    }
                    if (layerImages[3] != null) {
                        for (int x = -((GameScreen.cameraX >> 4) % 64); x < GameScreen.viewWidth; x += 64) {
                            g.drawImage(layerImages[3], x, row4Y, 0);
                        }
                    }
                    if (lightImage != null) {
                        g.drawImage(lightImage, lightX, lightY, 3);
                    }
                    if (cloudImage != null) {
                        for (int i = 0; i < 2; i++) {
                            g.drawImage(cloudImage, xOffsets[i], yOffsets[i], 3);
                        }
                    }
                    if (layerImages[2] != null) {
                        for (int x = -((GameScreen.cameraX >> 3) % 192); x < GameScreen.viewWidth; x += 192) {
                            g.drawImage(layerImages[2], x, row3Y, 0);
                        }
                        return;
                    }
                } else if (layoutType >= 2 && layoutType <= 6) {
                    if (lightImage != null) {
                        g.drawImage(lightImage, lightX, lightY, 3);
                    }
                    if (cloudImage != null) {
                        for (int i = 0; i < xOffsets.length; i++) {
                            g.drawImage(cloudImage, xOffsets[i], yOffsets[i], 3);
                        }
                    }
                    if (layoutType != 2) {
                        if (layerImages[3] != null) {
                            for (int x = -((GameScreen.cameraX >> layerShifts[3]) % layerWidths[3]); x < GameScreen.viewWidth; x += layerWidths[3]) {
                                g.drawImage(layerImages[3], x, row4Y, 0);
                            }
                        }
                        if (layerImages[2] != null) {
                            for (int x = -((GameScreen.cameraX >> layerShifts[2]) % layerWidths[2]); x < GameScreen.viewWidth; x += layerWidths[2]) {
                                g.drawImage(layerImages[2], x, row3Y, 0);
                            }
                        }
                        if (layerImages[1] != null) {
                            for (int x = -((GameScreen.cameraX >> layerShifts[1]) % layerWidths[1]); x < GameScreen.viewWidth; x += layerWidths[1]) {
                                g.drawImage(layerImages[1], x, row1Y, 0);
                            }
                        }
                        if (layerImages[0] != null) {
                            for (int x = -((GameScreen.cameraX >> layerShifts[0]) % layerWidths[0]); x < GameScreen.viewWidth; x += layerWidths[0]) {
                                g.drawImage(layerImages[0], x, row0Y, 0);
                            }
                            return;
                        }
                    }
                } else if (layoutType >= 7 && layoutType <= 16) {
                    g.setColor(backgroundColor);
                    g.fillRect(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
                    // Layout 8 skips layer 3. Layouts 11 and 12 pin it to the bottom of the view
                    // instead of row4Y.
                    if (layoutType != 8 && layerImages[3] != null) {
                        for (int x = -((GameScreen.cameraX >> layerShifts[3]) % layerWidths[3]); x < GameScreen.viewWidth; x += layerWidths[3]) {
                            if (layoutType != 11 && layoutType != 12) {
                                g.drawImage(layerImages[3], x, row4Y, 0);
                            } else {
                                g.drawImage(layerImages[3], x,
                                        GameScreen.viewHeight - ScaledGraphics.getScaledHeight(layerImages[3]), 0);
                            }
                        }
                    }
                    if (layoutType != 8 && layoutType != 11 && layoutType != 12 && layerImages[2] != null) {
                        // Map 45 draws a single layer-2 image anchored at x = viewWidth rather
                        // than tiling it; layout 14 lowers the tiled row by 12 pixels.
                        if (MapInfo.mapId == 45) {
                            g.drawImage(layerImages[2], GameScreen.viewWidth, row3Y, 0);
                        } else {
                            for (int x = -((GameScreen.cameraX >> layerShifts[2]) % layerWidths[2]); x < GameScreen.viewWidth; x += layerWidths[2]) {
                                if (layoutType == 14) {
                                    g.drawImage(layerImages[2], x, row3Y + 12, 0);
                                } else {
                                    g.drawImage(layerImages[2], x, row3Y, 0);
                                }
                            }
                        }
                    }
                    if (layoutType != 11 && layoutType != 12 && layerImages[1] != null && MapInfo.mapId != 52) {
                        for (int x = -((GameScreen.cameraX >> layerShifts[1]) % layerWidths[1]); x < GameScreen.viewWidth; x += layerWidths[1]) {
                            g.drawImage(layerImages[1], x, row1Y, 0);
                        }
                    }
                    // Maps 45 and 55 get a solid band from 20 pixels below row0Y to the bottom,
                    // drawn before layer 0.
                    if (MapInfo.mapId == 45 || MapInfo.mapId == 55) {
                        g.setColor(1114112);
                        g.fillRect(0, row0Y + 20, GameScreen.viewWidth, GameScreen.viewHeight);
                    }
                    if (layerImages[0] != null) {
                        for (int x = -((GameScreen.cameraX >> layerShifts[0]) % layerWidths[0]); x < GameScreen.viewWidth; x += layerWidths[0]) {
                            g.drawImage(layerImages[0], x, row0Y, 0);
                        }
                    }
                    if (cloudImage != null) {
                        // Layouts 13 and 15 raise both clouds by 130 pixels.
                        if (layoutType != 13 && layoutType != 15) {
                            for (int i = 0; i < 2; i++) {
                                g.drawImage(cloudImage, xOffsets[i], yOffsets[i], 3);
                            }
                            return;
                        }
                        for (int i = 0; i < 2; i++) {
                            g.drawImage(cloudImage, xOffsets[i], yOffsets[i] - 130, 3);
                        }
                        return;
                    }
                }
                return;
            }
            // The layered data is unavailable (simple mode, no layers, or images cleared), so only
            // the background colour is filled.
            g.setColor(backgroundColor);
            g.fillRect(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
    }

    public static void showWithButton(String text, MenuItem button) {
        message.layout(text, null, button, null);
        overlay = message;
    }

    public final void showChoice(String okText, String cancelText, String command,
        String text) {
        // OK sends 8881 with the command string, which handleEvent hands to CommandRunner.run;
        // Cancel sends 8882.
        message.layout(text, new MenuItem(okText, this, 8881, command), null,
                new MenuItem(cancelText, this, 8882, null));
        overlay = message;
    }

    /**
     * Loads the three frame images and frees both generic effect slots; it runs from the
     * constructor before the record-store check can turn on simpleMode.
     */
    private static void initImages() {
        if (!simpleMode) {
            frameImages = new Image[3];
            for (int i = 0; i < 3; ++i) {
                frameImages[i] = loadImage(frameImgPrefix + i +
                        imgSuf);
            }
            slotX = new int[2];
            slotY = new int[2];
            slotFrame = new int[2];
            slotFrame[1] = -1;
            slotFrame[0] = -1;
        }
    }

    /**
     * Clears only the press-latched flags and pointerActive; keys_A keeps reporting keys still
     * held down.
     */
    public static void clearKeyFlags() {
        for (int i = 0; i < 14; ++i) {
            keys_B[i] = false;
        }
        pointerActive = false;
    }

    /**
     * Converts the pointer into the panel's scrolled content space before the hit test:
     * secondaryPosition is added to x and primaryPosition to y. Bounds are inclusive, so a width
     * of w covers w + 1 pixels. With pointerY 50 and primaryPosition 200, the test uses y 250.
     */
    public static boolean isTouchedAt(int vx, int vy, int ww, int wh,
        ScrollPhysics panel) {
        int _pointerX = pointerX + panel.secondaryPosition;
        int _pointerY = panel.primaryPosition + pointerY;
        if (!hasPointer && !pointerActive) return false;
        return _pointerX >= vx && _pointerX <= vx + ww && _pointerY >= vy &&
            _pointerY <= vy + wh;
    }

    @Override
    protected final void onKeyReleased(int n) {
        // Any release clears lastPress. The release handlers clear keys_A, and for every code
        // except the -1…-4, -38 and -39 group they also set keys_C.
        lastPress = 0;
        switch (n) {
            case -39:
            case -2: {
                keys_A[8] = false;
                return;
            }
            case -38:
            case -1: {
                keys_A[2] = false;
                return;
            }
            case -22:
            case -7: {
                keys_A[13] = false;
                keys_C[13] = true;
                return;
            }
            case -21:
            case -6: {
                keys_A[12] = false;
                keys_C[12] = true;
                return;
            }
            case -5:
            case 10: {
                keys_A[5] = false;
                keys_C[5] = true;
                return;
            }
            case -4: {
                keys_A[6] = false;
                return;
            }
            case -3: {
                keys_A[4] = false;
                return;
            }
            case 35: {
                keys_A[11] = false;
                keys_C[11] = true;
                return;
            }
            case 42: {
                keys_A[10] = false;
                keys_C[10] = true;
                return;
            }
            case 48: {
                keys_A[0] = false;
                keys_C[0] = true;
                return;
            }
            case 49: {
                // The release guards omit actionsLocked, so a digit pressed before the lock still
                // clears its held flag when released.
                if (current == GameScreen.mainScreen && hasInput &&
                        !Controller.getInstance().visible) {
                    keys_A[1] = false;
                    keys_C[1] = true;
                }
                return;
            }
            case 50: {
                if (current == GameScreen.mainScreen && hasInput &&
                        !Controller.getInstance().visible) {
                    keys_A[2] = false;
                    keys_C[2] = true;
                }
                return;
            }
            case 51: {
                if (current == GameScreen.mainScreen && hasInput &&
                        !Controller.getInstance().visible) {
                    keys_A[3] = false;
                    keys_C[3] = true;
                }
                return;
            }
            case 52: {
                if (current == GameScreen.mainScreen && hasInput &&
                        !Controller.getInstance().visible) {
                    keys_A[4] = false;
                    keys_C[4] = true;
                }
                return;
            }
            case 53: {
                if (current == GameScreen.mainScreen && hasInput &&
                        !Controller.getInstance().visible) {
                    keys_A[5] = false;
                    keys_C[5] = true;
                }
                break;
            }
            case 54: {
                if (current == GameScreen.mainScreen && hasInput &&
                        !Controller.getInstance().visible) {
                    keys_A[6] = false;
                    keys_C[6] = true;
                }
                return;
            }
            case 55: {
                keys_A[7] = false;
                keys_C[7] = true;
                return;
            }
            case 56: {
                if (current == GameScreen.mainScreen && hasInput &&
                        !Controller.getInstance().visible) {
                    keys_A[8] = false;
                    keys_C[8] = true;
                }
                return;
            }
            case 57: {
                keys_A[9] = false;
                keys_C[9] = true;
                return;
            }
            default:
                break;
        }
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum
    private static String decodeString(byte[] data) {
        // len counts the payload bytes, all but the trailing two checksum bytes.
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = {};
        for (int i = 0; i < len; ++i) {
            int mixed = (data[i] & 0xFF) ^ ((i * 13) & 0xFF) ^ (key[(i * 7 + 3) & 0xF] & 0xFF);
            out[i] = (byte) ((mixed - (key[i & 0xF] & 0xFF)) & 0xFF);
        }
        // The checksum is a rolling hash, chk = (chk * 31 + byte) masked to 16 bits. It is
        // compared with the trailing pair read big-endian, data[len] as the high byte, and a
        // mismatch returns the empty string instead of throwing.
        int chk = 0;
        for (int i = 0; i < len; ++i) {
            chk = (chk * 31 + (out[i] & 0xFF)) & 0xFFFF;
        }
        if (chk != (((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF))) {
            return "";
        }
        // The checked bytes are read as UTF-8, and an encoding failure also yields the empty
        // string.
        try {
            return new String(out, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Hit test in raw screen coordinates with inclusive bounds; it requires either a press
     * (hasPointer) or a drag (pointerActive).
     */
    public static boolean isPointerInside(int x, int y, int w, int h) {
        if (!hasPointer && !pointerActive) return false;
        return pointerX >= x && pointerX <= x + w && pointerY >= y &&
            pointerY <= y + h;
    }

    /**
     * Clears the held flags only; keys_B and keys_C keep their values.
     */
    public static void clearKeyState() {
        for (int i = 0; i < 14; ++i) {
            keys_A[i] = false;
        }
    }

    /**
     * Hit test in world coordinates: the camera offset is added to the pointer first. For example,
     * pointerX 10 with cameraX 300 tests x 310 against the rectangle.
     */
    public static boolean isPointerOnRect(int x, int y, int w, int h) {
        int cx = pointerX + GameScreen.cameraX;
        int cy = GameScreen.cameraY + pointerY;
        if (!hasPointer && !pointerActive) return false;
        return cx >= x && cx <= x + w && cy >= y && cy <= y + h;
    }

    /**
     * Claims slot 0 if it is free, else slot 1, and returns false when both are busy or in simple
     * mode; the slot keeps frame 0 and the given position.
     */
    public static boolean startEffectSlot(int px, int py) {
        if (simpleMode) return false;
        int slotIndex = (slotFrame[0] == -1 ? 0 : 1);
        if (slotFrame[slotIndex] != -1) return false;
        slotFrame[slotIndex] = 0;
        slotX[slotIndex] = px;
        slotY[slotIndex] = py;
        return true;
    }

    /**
     * Free-form two-button dialog; the caller's MenuItems decide the actions.
     */
    public static void showChoiceDialog(String text, MenuItem okItem,
        MenuItem cancelItem) {
        message.layout(text, okItem, null, cancelItem);
        overlay = message;
    }

    /**
     * Cloud i moves one pixel right every ((i + 2) << 3) frames: cloud 0 every 16 frames, cloud 1
     * every 24, cloud 4 every 48. Clouds are drawn centred, so once the centre is half a width
     * past the right edge it jumps to minus half a width and re-enters from fully off-screen on
     * the left.
     */
    public static void updateScrollers() {
        if (!simpleMode && cloudImage != null) {
            for (int i = 0; i < xOffsets.length; ++i) {
                if (frameCount % (i + 2 << 3) == 0) {
                    xOffsets[i]++;
                    if (xOffsets[i] > GameScreen.viewWidth +
                            (ScaledGraphics.getScaledWidth(cloudImage) >> 1)) {
                        xOffsets[i] = -(ScaledGraphics.getScaledWidth(cloudImage) >> 1);
                    }
                }
            }
        }
    }

    /**
     * An id of 1 uses slot 0, which drifts left; every other id uses slot 1, which drifts right. A
     * busy slot rejects the request rather than queueing it.
     */
    public final boolean startEffect(int id, int px, int py) {
        if (simpleMode) return false;
        int slotIndex = (id == 1 ? 0 : 1);
        if (effectL[slotIndex] != -1) return false;
        effectL[slotIndex] = 0;
        effectX[slotIndex] = px;
        effectY[slotIndex] = py;
        return true;
    }

    @Override
    protected final void onPointerReleased(int x, int y) {
        // Moving 10 pixels or more on either axis since the press cancels the tap; a press at
        // (100, 100) released at (105, 112) is not a tap.
        if (MathUtil.abs(x - pressX) >= 10 || MathUtil.abs(y - pressY) >= 10) {
            isTap = false;
        }
        pointerX = x;
        pointerY = y;
        // The index is advanced before writing, so the first release fills slot 1, and the index
        // wraps from 3 back to 0 to match the four-entry ring.
        if (++pointerIndex > 3) {
            pointerIndex = 0;
        }
        particles[pointerIndex] = new Particle(x, y);
    }

    /**
     * Chooses the path prefix from GameLogger.thirdIndex: pathB for 2, pathA for 1, otherwise the
     * current scale value in front of the name. Any load failure returns null, so callers
     * null-check or accept a missing image.
     */
    public static Image loadImage(String name) {
        String path;
        if (GameLogger.thirdIndex == 2) {
            path = pathB.concat(String.valueOf(name));
        } else if (GameLogger.thirdIndex == 1) {
            path = pathA.concat(String.valueOf(name));
        } else {
            path = "" + ScaledGraphics.scale + name;
        }
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (Exception e) {
        }
        return img;
    }

    @Override
    protected final void onPointerPressed(int x, int y) {
        // Marks a tap candidate and stores the press origin that onPointerReleased measures the
        // drag distance against.
        hasPointer = true;
        isTap = true;
        lastInputTime = System.currentTimeMillis();
        pressX = x;
        pressY = y;
        pointerX = x;
        pointerY = y;
    }

    public static void showStartMenu() {
        showNotice(Strings.loadingText);
    }

    /**
     * True when the point lies within the camera window horizontally and up to 30 pixels below its
     * bottom edge. With cameraY 0 and viewHeight 200, cy up to 230 counts.
     */
    public static boolean isInView(int cx, int cy) {
        if (cx < GameScreen.cameraX) return false;
        if (cx > GameScreen.cameraX + GameScreen.viewWidth) return false;
        if (cy < GameScreen.cameraY) return false;
        return cy <= GameScreen.cameraY + GameScreen.viewHeight + 30;
    }

    /**
     * Fills each name field from its own encoded array; this runs from the static initializer
     * before any image path or record-store name is built.
     */
    private static void initStrings() {
        propertyKey = decodeString(new byte[]{});
        propertyPrefix = decodeString(new byte[]{});
        imgPath = decodeString(new byte[]{});
        imgSuf = decodeString(new byte[]{});
        logoImage = decodeString(new byte[]{});
        pushPrefix = decodeString(new byte[]{});
        byte[] rmsData = new byte[12];
        rmsData[0] = 75;
        rmsData[1] = -122;
        rmsData[2] = 54;
        rmsData[3] = 19;
        rmsData[4] = -66;
        rmsData[5] = -65;
        rmsData[6] = 104;
        rmsData[7] = 67;
        rmsData[8] = 33;
        rmsData[9] = -127;
        rmsData[11] = -12;
        rmsName = decodeString(rmsData);
        status = decodeString(new byte[]{});
        debugTag = decodeString(new byte[]{});
        debugLabel = decodeString(new byte[]{});
        layerPrefix = decodeString(new byte[]{});
        rowLabel = decodeString(new byte[]{});
        titleB = decodeString(new byte[]{});
        cloudImageName = decodeString(new byte[]{});
        lightImageName = decodeString(new byte[]{});
        cloudImageName2 = decodeString(new byte[]{});
        lightImageName2 = decodeString(new byte[]{});
        cloudImageName3 = decodeString(new byte[]{});
        labelPrefix = decodeString(new byte[]{});
        pathB = decodeString(new byte[]{});
        pathA = decodeString(new byte[]{});
        frameImgPrefix = decodeString(new byte[]{});
        menuLabelA = decodeString(new byte[]{});
        menuLabelB = decodeString(new byte[]{});
    }

    /**
     * The transition ends only after the timer drops below zero, so a timer of 2 lasts three calls
     * (1, 0, -1).
     */
    public static void tickTransition() {
        if (isTransitioning && --transitionTimer < 0) {
            isTransitioning = false;
        }
    }

    public static void showAlert(String text) {
        // The Close item sends 8882, which only removes the overlay.
        message.layout(text, null, new MenuItem(Strings.closeLabel, instance, 8882, null), null);
        overlay = message;
    }

    public final void showShortChoice(String okText, String cancelText, short value,
        String command, String text) {
        SyncVector args;
        (args = new SyncVector()).addElement(value);
        args.addElement(command);
        message.layout(text, new MenuItem(okText, this, 8883, args), null,
                new MenuItem(cancelText, this, 8882, null));
        overlay = message;
    }

    public static void showMessageWithCode(String txt, int action,
        Object data) {
        // The single Close item sits 35 pixels left of centre, 50 pixels above the bottom, and
        // sends the caller's action with null data.
        message.layout(txt, null, new MenuItem(Strings.closeLabel, instance,
                action, null, screenWidth / 2 - 35, screenHeight - 50), null);
        overlay = message;
    }

    @Override
    protected final void paintContent(Graphics gg) {
        try {
            graphics.graphics = gg;
            if (current != null && !isLoading) {
                current.paint(graphics);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            graphics.translate(-graphics.getOffsetX(),
                    -graphics.getOffsetY());
            graphics.setClip(0, 0, screenWidth, screenHeight);
            Chat2.draw(graphics);
            if (overlay != null) {
                overlay.paint(graphics);
            } else if (notifyBox.isShowing) {
                notifyBox.draw(graphics);
            }
            GameScreen.render(graphics);
            return;
        } catch (Exception ef) {
            return;
        }
    }

    /**
     * Sets the layout, then derives everything drawBackground needs: colour, up to four layer
     * images and widths, light and cloud images, the row Y offsets, screenBottomY and the cloud
     * positions. The switch sets the per-layout shifts and the adjustments n2 (row 1), n1 (row 3)
     * and extra (row 4). Layouts 0, 1 and unknown values keep the previous layerShifts.
     */
    public static void setLayoutType(int layout) {
        int n2 = 0;
        int n1 = 0;
        int extra = 0;
        layoutType = layout;
        switch (layout) {
        case 2: {
            layerShifts = new int[] { 1, 2, 3, 4 };
            break;
        }
        case 3: {
            layerShifts = new int[] { 1, 2, 3, 4 };
            break;
        }
        case 4: {
            n2 = 9;
            n1 = 6;
            layerShifts = new int[] { 1, 2, 3, 4 };
            break;
        }
        case 5: {
            layerShifts = new int[] { 1, 1, 1, 1 };
            break;
        }
        case 6: {
            n2 = 12;
            layerShifts = new int[] { 1, 2, 3, 4 };
            break;
        }
        case 7: {
            layerShifts = new int[] { 1, 2, 3, 4 };
            break;
        }
        case 8: {
            layerShifts = new int[] { 1, 2, 3, 4 };
            break;
        }
        case 9: {
            n2 = 16;
            n1 = 10;
            extra = 6;
            layerShifts = new int[] { 1, 2, 3, 4 };
            break;
        }
        case 10: {
            layerShifts = new int[] { 1, 1, 1, 1 };
            break;
        }
        case 11: {
            layerShifts = new int[] { 1, 2, 3, 4 };
            break;
        }
        case 12: {
            layerShifts = new int[] { 1, 2, 3, 4 };
            break;
        }
        case 13: {
            n2 = 60;
            layerShifts = new int[] { 1, 2, 3, 4 };
            break;
        }
        case 14: {
            layerShifts = new int[] { 1, 2, 3, 4 };
            break;
        }
        case 15: {
            layerShifts = new int[] { 1, 2, 3, 4 };
            break;
        }
        case 16: {
            layerShifts = new int[] { 1, 2, 3, 4 };
            break;
        }
        default:
            break;
        }
        // Compact mode loads no images and puts every row at the bottom of the view, but still
        // positions the light and two clouds.
        if (GameLogger.compactMode) {
            backgroundColor = 0;
            layerImages = null;
            layerWidths = new int[4];
            cloudImage = null;
            lightImage = null;
            hasLayers = false;
            screenBottomY = GameScreen.viewHeight;
            row5Y = GameScreen.viewHeight;
            row2Y = GameScreen.viewHeight;
            row3Y = GameScreen.viewHeight;
            row4Y = GameScreen.viewHeight;
            row0Y = GameScreen.viewHeight;
            row1Y = GameScreen.viewHeight;
            lightX = 3 * GameScreen.viewWidth / 4;
            lightY = screenBottomY / 3;
            xOffsets = new int[] { GameScreen.viewWidth / 3, 2 * GameScreen.viewWidth / 3 };
            yOffsets = new int[] { screenBottomY / 2 - 8, screenBottomY / 2 + 8 };
            return;
        }
        // The layout indexes the colour table, so -1 or a value beyond the table throws here.
        backgroundColor = LayoutData.backgroundColors[layoutType];

        try {
            if (!simpleMode) {
                layerImages = new Image[4];
                layerWidths = new int[4];
                for (int j = 0; j < 4; ++j) {
                    try {
                        // An id of -1 means the layer has no image. The name joins layerPrefix,
                        // the layer index, the id and imgSuf, so layer 2 with id 7 gives
                        // layerPrefix + "27" + imgSuf. A failed load leaves the layer null with
                        // width 0.
                        if (LayoutData.layerImageIds[layoutType][j] != -1) {
                            layerImages[j] = loadImage(layerPrefix + j +
                                    LayoutData.layerImageIds[layoutType][j] + imgSuf);
                        }
                    } catch (Exception e) {
                    }
                    if (layerImages[j] != null) {
                        layerWidths[j] = ScaledGraphics.getScaledWidth(layerImages[j]);
                    }
                }
                // Layout 10 uses one image for both layers 1 and 2, and layout 12 replaces layer
                // 3.
                if (layoutType == 10) {
                    layerImages[1] = loadImage(rowLabel);
                    layerImages[2] = loadImage(rowLabel);
                    layerWidths[1] = ScaledGraphics.getScaledWidth(layerImages[1]);
                    layerWidths[2] = ScaledGraphics.getScaledWidth(layerImages[2]);
                }
                if (layoutType == 12) {
                    layerImages[3] = loadImage(titleB);
                    layerWidths[3] = ScaledGraphics.getScaledWidth(layerImages[3]);
                }
                // Layouts 14–16 bottom-align layer 0 to the screen, and keypad devices lift it 45
                // pixels (14) or 40 pixels (16). The generic block below covers only 2–13, so
                // these rows are kept, apart from any later shift.
                if (layoutType == 14) {
                    if (hasPointerEvents) {
                        row0Y = screenHeight - ScaledGraphics.getScaledHeight(layerImages[0]);
                        row1Y = row0Y - ScaledGraphics.getScaledHeight(layerImages[1]);
                    } else {
                        row0Y = screenHeight - ScaledGraphics.getScaledHeight(layerImages[0]) - 45;
                        row1Y = row0Y - ScaledGraphics.getScaledHeight(layerImages[1]);
                    }
                }
                if (layoutType == 15 && hasPointerEvents) {
                    row0Y = screenHeight - ScaledGraphics.getScaledHeight(layerImages[0]);
                    row1Y = row0Y - ScaledGraphics.getScaledHeight(layerImages[1]) + 100;
                }
                if (layoutType == 16) {
                    if (hasPointerEvents) {
                        row0Y = screenHeight - ScaledGraphics.getScaledHeight(layerImages[0]);
                        row1Y = row0Y - ScaledGraphics.getScaledHeight(layerImages[1]) + 100;
                    } else {
                        row0Y = screenHeight - ScaledGraphics.getScaledHeight(layerImages[0]) - 40;
                        row1Y = row0Y - ScaledGraphics.getScaledHeight(layerImages[1]) + 100;
                    }
                }
            }
            // Light and clouds load only for layouts 0–2, 7, 11, 12, 13 and 15, with map 20
            // getting no clouds on 7, 11 and 12. Every other layout leaves both null.
            if (layoutType >= 0 && layoutType <= 1) {
                cloudImage = loadImage(cloudImageName);
                lightImage = loadImage(lightImageName);
            } else {
                cloudImage = null;
                lightImage = null;
            }
            if (layoutType == 2) {
                cloudImage = loadImage(cloudImageName2);
                lightImage = loadImage(lightImageName2);
            }
            if (layoutType == 7 || layoutType == 11 || layoutType == 12) {
                if (MapInfo.mapId == 20) {
                    cloudImage = null;
                } else {
                    cloudImage = loadImage(cloudImageName);
                }
            }
            if (layout == 13 || layout == 15) {
                cloudImage = loadImage(cloudImageName3);
            }
        } catch (Exception ed) {
        }
        // hasLayers tracks simple mode only, not load success.
        hasLayers = false;
        if (!simpleMode) {
            hasLayers = true;
            // Stacks layers upward from the view bottom for the layouts 0–1 rows. With viewHeight
            // 300 and heights 40, 30 and 50 for layers 0–2: row5Y is 260, row2Y 230, row3Y 180,
            // and screenBottomY 300 - 120 + 11 = 191. Layer 3 ends 10 pixels above row2Y.
            if (layerImages[0] != null && layerImages[1] != null && layerImages[2] != null) {
                screenBottomY = GameScreen.viewHeight -
                        (ScaledGraphics.getScaledHeight(layerImages[0]) +
                                ScaledGraphics.getScaledHeight(layerImages[1]) +
                                ScaledGraphics.getScaledHeight(layerImages[2])) + 11;
            }
            if (layerImages[0] != null) {
                row5Y = GameScreen.viewHeight - ScaledGraphics.getScaledHeight(layerImages[0]);
            }
            if (layerImages[1] != null) {
                row2Y = row5Y - ScaledGraphics.getScaledHeight(layerImages[1]);
            }
            if (layerImages[2] != null) {
                row3Y = row2Y - ScaledGraphics.getScaledHeight(layerImages[2]);
            }
            if (layerImages[3] != null) {
                row4Y = row2Y - ScaledGraphics.getScaledHeight(layerImages[3]) - 10;
            }
            // Layouts 2–13 rebuild the rows upward from layer 0, which must have loaded here.
            // Layout 9 with heights 40, 30 and 20 for layers 0, 1 and 3 gives row0Y 260, row1Y 260
            // - 30 + 16 = 246, and row4Y 246 - 20 + 6 = 232. Row 3 is placed from row 1 plus n1.
            if (layoutType >= 2 && layoutType <= 13) {
                int top;
                row0Y = top = GameScreen.viewHeight - ScaledGraphics.getScaledHeight(layerImages[0]);
                if (layerImages[1] != null) {
                    top = top - ScaledGraphics.getScaledHeight(layerImages[1]) + n2;
                }
                row1Y = top;
                if (layerImages[3] != null) {
                    top = top - ScaledGraphics.getScaledHeight(layerImages[3]) + extra;
                }
                row4Y = top;
                screenBottomY = top;
                if (layerImages[2] != null) {
                    row3Y = row1Y - ScaledGraphics.getScaledHeight(layerImages[2]) + n1;
                }
                if (layoutType == 2) {
                    screenBottomY = screenHeight;
                }
            }
        }
        int shift;
        // The shift pushes the key row (row 1 for layouts 2–12, row 2 otherwise) down to at least
        // two-thirds of the view height, and it is never negative. With viewHeight 300 and row1Y
        // 180, the shift is 20.
        if (layoutType >= 2 && layoutType <= 12) {
            shift = 2 * GameScreen.viewHeight / 3 - row1Y;
        } else {
            shift = 2 * GameScreen.viewHeight / 3 - row2Y;
        }
        if (shift < 0) {
            shift = 0;
        }
        if (MapInfo.mapId == 48 && MapInfo.mapId == 51) {
            row0Y += shift;
        }
        // Row 1 moves with the shift only for layouts 2–6; the bottom edge and rows 2–5 always
        // move.
        if (layoutType >= 2 && layoutType <= 6) {
            row1Y += shift;
        }
        screenBottomY += shift;
        row5Y += shift;
        row2Y += shift;
        row3Y += shift;
        row4Y += shift;
        // Light sits at three-quarters of the width and a third of screenBottomY. The two default
        // clouds sit at a third and two-thirds of the width, 8 pixels above and below half of
        // screenBottomY.
        lightX = 3 * GameScreen.viewWidth / 4;
        lightY = screenBottomY / 3;
        xOffsets = new int[2];
        yOffsets = new int[2];
        xOffsets[0] = GameScreen.viewWidth / 3;
        yOffsets[0] = screenBottomY / 2 - 8;
        xOffsets[1] = 2 * GameScreen.viewWidth / 3;
        yOffsets[1] = screenBottomY / 2 + 8;
        // Layout 2 replaces these with five cloud positions and raises the light to a fifth of
        // screenBottomY.
        if (layoutType == 2) {
            lightY = screenBottomY / 5;
            xOffsets = new int[5];
            yOffsets = new int[5];
            xOffsets[0] = GameScreen.viewWidth / 3;
            yOffsets[0] = screenBottomY / 3 - 35;
            xOffsets[1] = 3 * GameScreen.viewWidth / 4;
            yOffsets[1] = screenBottomY / 3 + 12;
            xOffsets[2] = GameScreen.viewWidth / 3 - 15;
            yOffsets[2] = screenBottomY / 3 + 12;
            xOffsets[3] = GameScreen.viewWidth / 15;
            yOffsets[3] = screenBottomY / 2 + 12;
            xOffsets[4] = 2 * GameScreen.viewWidth / 3 + 25;
            yOffsets[4] = screenBottomY / 3 + 12;
        }
        // Final overrides, applied after the shift: layout 8 pins rows 0 and 1 to 50 pixels above
        // the ground, layout 10 seats layer 3 directly on row 3, and layouts 11 and 12 put row 4
        // at the top.
        if (!simpleMode) {
            if (layoutType == 8) {
                row0Y = row1Y = GameScreen.groundY - 50;
            }
            if (layoutType == 10 && layerImages[3] != null) {
                row4Y = row3Y - ScaledGraphics.getScaledHeight(layerImages[3]);
            }
            if (layoutType == 11 || layoutType == 12) {
                row4Y = 0;
            }
        }
    }

    /**
     * Each call starts another thread running the same loop over this shared static state.
     */
    public final void startThread() {
        new Thread(this).start();
    }

    /**
     * Same inclusive screen-space test as isPointerInside.
     */
    public static boolean isPointerInRegion(int tx, int ty, int w, int h) {
        if (!hasPointer && !pointerActive) return false;
        return pointerX >= tx && pointerX <= tx + w && pointerY >= ty &&
            pointerY <= ty + h;
    }

    /**
     * Draws each active effect slot's current frame centred (anchor 3) at its position, skipping
     * slots outside the camera window tested by isInView.
     */
    public final void drawEffects(ScaledGraphics g) {
        if (!simpleMode) {
            for (int i = 0; i < 2; ++i) {
                if (effectL[i] != -1 && isInView(effectX[i], effectY[i])) {
                    g.drawImage(effectFrames[i][effectL[i]], effectX[i],
                            effectY[i], 3);
                }
            }
        }
    }
}
