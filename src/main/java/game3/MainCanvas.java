/*
 * MainCanvas runs the game's main loop, turns raw key and pointer events into shared flag arrays,
 * draws a layered scrolling background chosen per level, and routes numeric command codes from
 * dialogs and menus into network requests or screen changes. The constructor measures the display,
 * loads images and builds the dialog, sound and menu objects; startLoop then runs run(), which
 * each frame updates the overlay or action menu, the current screen and several timers before
 * asking for a repaint that lands in onPaint. Nearly all state is static, so other classes read
 * keysPressed, keyHandled, the pointer fields and overlayScreen directly. setupBackground has to
 * run before drawBackground and scrollBackground, because it fills the layer images, row positions
 * and sprite arrays they read.
 */
package game3;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends ScreenView
  implements Runnable, CommandListener2
{
  /**
   * Counts down by one per loop iteration until it reaches zero; this class never sets it, it only
   * decrements it.
   */
  public static int delayTicks;
  /**
   * Incremented once per loop iteration and reset to 0 after passing 10000; drives the cursor
   * animation (modulo 3), the flash blink (modulo 10) and the ground sprite scroll timing.
   */
  public static int frameCounter;
  /**
   * When true, the arrow, slot and touch slot images and the background layers are skipped; the
   * constructor turns it on for devices without pointer input when the stored record value is 1.
   */
  public static boolean reducedMode;
  public static MainCanvas instance;
  public static SingleFieldScreen singleFieldScreen;
  public static RegistrationScreen registrationScreen;
  public static DualFieldScreen dualFieldScreen;
  /**
   * One Dialog shared by every show helper in this class, so a new message replaces the one on
   * screen rather than stacking on it.
   */
  public static Dialog dialogScreen;
  /**
   * Gates the digit keys 1 to 6 and 8, together with the main screen and chat checks in the key
   * handlers.
   */
  public static boolean numberKeysEnabled;
  /**
   * Chooses which of the two suffixes reportStatus appends when running in an emulator.
   */
  public static boolean fallbackMode;
  public static int screenWidth;
  public static int screenHeight;
  public static int halfWidth;
  public static int halfHeight;
  /**
   * True for exactly one loop iteration whenever at least 780 ms have passed since it was last
   * raised, then false again on the next iteration.
   */
  public static boolean blinkFlag;
  public static boolean flashActive;
  public static int flashTicks;
  private static long lastBlinkTime;
  private static long lastTickTime;
  /**
   * Same one-iteration pulse as blinkFlag, raised every 7800 ms or more.
   */
  public static boolean tickFlag;
  private static String propertyName;
  private static String propertyPrefix;
  private static String slotImagePrefix;
  private static String imageSuffix;
  private static String cursorImagePath;
  private static String touchImagePrefix;
  private static String recordStoreName;
  private static String statusPrefix;
  private static String statusSuffix;
  private static String fallbackStatusSuffix;
  private static String tileImagePrefix;
  private static String tileImageName;
  private static String tileImageName2;
  private static String groundImageName;
  private static String overlayImageName;
  private static String specialGroundName;
  private static String specialOverlayName;
  private static String lowerImageName;
  private static String unusedPrefix;
  private static String altPathPrefix;
  private static String localPathPrefix;
  private static String arrowImagePrefix;
  private static String firstOptionLabel;
  private static String secondOptionLabel;
  public static Image iconImage;
  public static Image auxImage;
  public static Image[] extraImages;
  public static int iconWidth;
  public static int iconHeight;
  private ScaledGraphics scaledGraphics = new ScaledGraphics();
  /**
   * While non-null this receives every key press in place of the current screen, is updated
   * instead of the action menu, and is painted over the screen.
   */
  public static Actor overlayScreen;
  /**
   * Pausing skips the current screen's updateState and paint, but updateFrame still runs each
   * iteration.
   */
  public static boolean paused;
  /**
   * Set only when the canvas reports pointer events; largeScreen and narrowScreen are computed
   * only in that case, so a touch device 240 to 319 pixels wide has both set.
   */
  public static boolean hasPointer;
  public static boolean largeScreen;
  public static boolean narrowScreen;
  public static boolean running;
  /**
   * Must be set before key presses arrive, since onKeyPressed calls onKey on it without a null
   * check when no overlay is showing.
   */
  public static GameScreen currentScreen;
  /**
   * One-shot flags raised on key press and lowered only by clearKeyEvents. The 14 slots are 0 to 9
   * for the digits, 10 for '*', 11 for '#', 12 and 13 for the soft keys; the direction keys share
   * slots 2, 4, 6 and 8 and the fire key shares slot 5.
   */
  public static boolean[] keyHandled;
  /**
   * Raised when a key in the matching slot is released, using the same 14 slot numbers as
   * keyHandled.
   */
  private static boolean[] keyReleasedFlags;
  /**
   * Last printable key code, reset to 0 on any key release and whenever an overlay consumes the
   * press.
   */
  public static int lastKey;
  /**
   * Held-down state per slot: true from press to release, or until clearPressedKeys.
   */
  public static boolean[] keysPressed;
  public static int currentLevel;
  /**
   * Time of the last key or pointer press, read by isInputIdle and by the idle check on the
   * registration screen.
   */
  private static long lastInputTime;
  /**
   * Ring buffer of the last four drag points, written at touchIndex.
   */
  private static TouchPoint[] touchHistory;
  private static int touchIndex;
  public static SoundManager soundManager;
  public static ServerUpdateReader updateReader;
  public static MainMenuScreen mainMenuScreen;
  public static ActionMenu actionMenu;
  public static Account accountMenu;
  public static boolean auxFlag;
  public static boolean stateFlag;
  public static boolean modeFlag;
  public static volatile int asyncCounter;

  /**
   * Pixel width of each of the four background layers, used both as the modulo and as the step
   * when tiling a layer across the view.
   */
  private static int[] tileWidths;
  /**
   * Right shift applied to GameState.viewX for each layer; a larger shift moves that layer more
   * slowly, which gives the parallax.
   */
  private static int[] shiftAmounts;
  private static int backgroundColor;
  /**
   * Centre point where the overlay image is drawn.
   */
  private static int sideX;
  private static int sideY;
  /**
   * Height of the top colour fill in drawBackground and the base for the sprite rows and the
   * overlay position.
   */
  private static int groundY;
  /**
   * Top edges of the tiled layer rows, stacked upward from the bottom of the view by
   * setupBackground.
   */
  private static int rowY0;
  private static int midRowY;
  private static int lowRowY;
  private static int bottomRowY;
  /**
   * Centre x and y of each copy of groundImage; scrollBackground advances the x values over time.
   */
  private static int[] scrollOffsets;
  private static int[] scrollY;
  private static Image groundImage;
  private static Image overlayImage;
  private static Image[] backgroundLayers;
  /**
   * False until setupBackground has loaded the layers outside reduced mode; while false
   * drawBackground paints a flat colour.
   */
  private static boolean backgroundReady;
  private static int rowY2;
  private static int rowY1;
  public static boolean pointerDown;
  public static boolean pointerReleased;
  public static boolean isTap;
  /**
   * Set by scheduleReset and consumed by the loop, so resetGame always runs on the loop thread
   * between frames.
   */
  private boolean needsReset;
  public static Image[] touchImages;

  private static Image[] arrowImages;
  /**
   * Two arrow animation channels; a frame of -1 means the channel is idle and nothing is drawn for
   * it.
   */
  private int[] arrowX;
  private int[] arrowY;
  private int[] arrowFrame;
  /**
   * Animation frames for the arrow channels: row i holds the five frames of channel i.
   */
  private static Image[][] slotImages;
  /**
   * Two slots filled by tryClaimSlot; an id of -1 marks a slot as free.
   */
  private static int[] touchX;
  private static int[] touchY;
  private static int[] touchIds;
  private static Image cursorImage;
  /**
   * True when the system property read in the constructor starts with the expected prefix; changes
   * what reportStatus sends.
   */
  private static boolean isEmulator;

  /**
   * The press position stays fixed for drag-distance checks, while pointerX and pointerY follow
   * the latest press, drag or release.
   */
  public static int pressX;
  public static int pressY;
  public static int pointerX;
  public static int pointerY;

  static
  {
    // Runs before any other static setup because the constructor and the image loaders build their
    // resource names from these strings.
    initStrings();
    reducedMode = false;
    numberKeysEnabled = true;
    fallbackMode = true;
    flashActive = false;
    hasPointer = false;
    // All three key arrays have 14 slots, matching the loop bounds in clearKeyEvents and
    // clearPressedKeys.
    keyHandled = new boolean[14];
    keyReleasedFlags = new boolean[14];
    keysPressed = new boolean[14];
    touchHistory = new TouchPoint[4];
    actionMenu = new ActionMenu();
    new ObjectList();
    touchIndex = 0;
    touchImages = new Image[2];
    // -1 means no background level has been chosen yet.
    currentLevel = -1;
    lastInputTime = 0L;
    new ObjectList();
    modeFlag = false;
  }

  /**
   * Builds the status prefix followed by the client name, a colon and the client version; in an
   * emulator one of two suffixes is added depending on fallbackMode, and the result goes to the
   * controller's report.
   */
  public static void reportStatus(int code)
  {
    String str = new StringBuilder(statusPrefix)
      .append(GameMidlet.clientName)
      .append(":")
      .append(GameMidlet.clientVersion)
      .toString();
    if (isEmulator) {
      if (!fallbackMode)
      {
        str = new StringBuilder(str)
          .append(statusSuffix)
          .toString();
      }
      else
      {
        str = new StringBuilder(str)
          .append(fallbackStatusSuffix)
          .toString();
      }
    }
    Controller2.getInstance().report(str);
  }

  public MainCanvas()
  {
    // The canvas is switched to full screen and shown with this view before its size is read, so
    // the stored dimensions come from that state.
    GameCanvas.instance.setFullScreenMode(true);
    GameCanvas.instance.setScreen(this);

    screenWidth = GameCanvas.instance.getScreenWidth();
    screenHeight = GameCanvas.instance.getScreenHeight();
    halfWidth = screenWidth / 2;
    halfHeight = screenHeight / 2;
    String s;
    // indexOf(...) == 0 means the property value starts with the prefix; a missing property gives
    // false.
    isEmulator = (s = System.getProperty(propertyName)) != null && s.indexOf(propertyPrefix) == 0;

    if (GameCanvas.instance.hasPointerEvents()) {
      hasPointer = true;
      if (screenWidth >= 240) largeScreen = true;
      if (screenWidth < 320) narrowScreen = true;
    }

    dialogScreen = new Dialog();
    // Displays 160 pixels high or less get tighter text line heights.
    if (screenHeight <= 160)
    {
      SoundManager.lineHeight = 15;
      GameScreen.lineHeight = 17;
    }

    updateReader = new ServerUpdateReader();
    instance = this;
    System.gc();

    soundManager = new SoundManager();

    if (!reducedMode)
    {
      // The slot frames are loaded only if not already present, so a second construction reuses
      // them; reducedMode is checked here before the record store test further down can set it.
      if (slotImages == null) {
        slotImages = new Image[2][5];
        for (int i = 0; i < 2; i++)
          for (int j = 0; j < 5; j++)
            slotImages[i][j] = loadImage(new StringBuilder(slotImagePrefix)
              .append(i)
              .append(j)
              .append(imageSuffix)
              .toString());
      }

      arrowX = new int[2];
      arrowY = new int[2];
      arrowFrame = new int[2];

      // Both arrow channels start idle, so drawArrows draws nothing until startArrow is called.
      arrowFrame[0] = (arrowFrame[1] = -1);
    }
    // Also allocates the touch slot arrays, which stay null in reduced mode; tryClaimSlot returns
    // before using them in that mode.
    loadArrowImages();

    Strings.load(0);

    GameState4.init();
    cursorImage = loadImage(cursorImagePath);
    if (hasPointer) {
      for (int i = 0; i < 2; i++) {
        touchImages[i] = loadImage(new StringBuilder(touchImagePrefix)
          .append(i)
          .append(imageSuffix)
          .toString());
      }
      // The icon size is taken from the first touch image.
      iconWidth = ScaledGraphics.imageWidth(touchImages[0]);
      iconHeight = ScaledGraphics.imageHeight(touchImages[0]);
      ScaledGraphics.imageWidth(touchImages[1]);
      ScaledGraphics.imageHeight(touchImages[1]);
    }
    else if (RMS.getInt(recordStoreName) == 1) {
      reducedMode = true;
    }

    ResourceLoader.init();
    if (GameCanvas.instance.hasPointerEvents()) {
      new ObjectList();
    }

    GameScreen.init();

    mainMenuScreen = new MainMenuScreen();
  }

  // True once 800 ms have passed since the last key or pointer press.
  public static boolean isInputIdle()
  {
    return System.currentTimeMillis() - lastInputTime >= 800L;
  }

  /**
   * Hits only while the pointer is down or was released since the last clearKeyEvents. Both edges
   * are inclusive, so x = 0 and width = 10 accept pointer x from 0 to 10.
   */
  public static boolean isTouchInside(int x, int y, int width, int height)
  {
    if ((!pointerDown) && (!pointerReleased))
      return false;
    if ((pointerX < x) || (pointerX > x + width) || (pointerY < y) ||
      (pointerY > y + height))
      return false;
    return true;
  }

  /**
   * Performs the same test as isTouchInside, in screen coordinates.
   */
  public static boolean isPointerInside(int x, int y, int width, int height)
  {
    if ((!pointerDown) && (!pointerReleased))
      return false;
    if ((pointerX < x) || (pointerX > x + width) || (pointerY < y) ||
      (pointerY > y + height))
      return false;
    return true;
  }

  /**
   * Adds the view offset to the pointer position, so the rectangle is given in world coordinates:
   * with viewX 100 a tap at screen x 20 tests world x 120.
   */
  public static boolean isPointerInRect(int x, int y, int width, int height)
  {
    int px = pointerX + GameState.viewX;
    int py = GameState.viewY + pointerY;
    if ((!pointerDown) && (!pointerReleased))
      return false;
    if ((px < x) || (px > x + width) || (py < y) || (py > y + height))
      return false;
    return true;
  }

  /**
   * Like isPointerInRect, but the offset comes from the given scroll state instead of the game
   * view.
   */
  public static boolean isPointerInRectScroll(int x, int y, int width, int height, ScrollState scroll)
  {
    int px = pointerX + scroll.offsetX;
    int py = scroll.offsetY + pointerY;
    if ((!pointerDown) && (!pointerReleased))
      return false;
    if ((px < x) || (px > x + width) || (py < y) || (py > y + height))
      return false;
    return true;
  }

  /**
   * Tests world coordinates against the view rectangle, allowing 30 extra pixels below its bottom
   * edge.
   */
  public static boolean isInPlayArea(int x, int y) {
    if (x < GameState.viewX)
      return false;
    if (x > GameState.viewX + GameState.viewWidth)
      return false;
    if (y < GameState.viewY)
      return false;
    if (y > GameState.viewY + GameState.viewHeight + 30)
      return false;

    return true;
  }

  @Override
  protected final void onPointerPressed(int paramInt1, int paramInt2)
  {
    pointerDown = true;
    // Each press starts as a tap; onPointerDragged clears it once the pointer moves far enough
    // from pressX and pressY.
    isTap = true;
    lastInputTime = System.currentTimeMillis();
    pressX = paramInt1;
    pressY = paramInt2;
    pointerX = paramInt1;
    pointerY = paramInt2;
  }

  @Override
  protected final void onPointerReleased(int paramInt1, int paramInt2) {
    pointerDown = false;
    // pointerReleased stays true until clearKeyEvents, so the hit tests still succeed on the frame
    // after the finger lifts.
    pointerReleased = true;
    GameScreen.touchedItem = -1;
    pointerX = paramInt1;
    pointerY = paramInt2;
  }

  @Override
  protected final void onPointerDragged(int paramInt1, int paramInt2) {
    // Moving 10 pixels or more from the press point cancels the tap.
    if ((MathUtil.abs(paramInt1 - pressX) >= 10) || (MathUtil.abs(paramInt2 - pressY) >= 10))
    {
      isTap = false;
    }
    pointerX = paramInt1;
    pointerY = paramInt2;

    // The index advances before the write, so the first drag fills slot 1; after slot 3 it wraps
    // to 0 and the oldest point is overwritten.
    touchIndex += 1; if (touchIndex > 3) touchIndex = 0;
    touchHistory[touchIndex] = new TouchPoint(paramInt1, paramInt2);
  }

  @Override
  protected final void onKeyReleased(int key)
  {
    // Any key release clears lastKey, even for keys that are not mapped.
    lastKey = 0;
    switch (key) {
    // The two codes in each case group share a slot with each other and with a digit key: these
    // directions use slots 8 and 2, the same as digits '8' and '2'.
    case -39:
    case -2:
      keysPressed[8] = false;
      return;
    case -38:
    case -1:
      keysPressed[2] = false;
      return;
    case -22:
    case -7:
      keysPressed[13] = false;
      keyReleasedFlags[13] = true;
      return;
    case -21:
    case -6:
      keysPressed[12] = false;
      keyReleasedFlags[12] = true;
      return;
    case -5:
    case 10:
      keysPressed[5] = false;
      keyReleasedFlags[5] = true;
      return;
    case -4:
      keysPressed[6] = false;
      return;
    case -3:
      keysPressed[4] = false;
      return;
    case 35:
      keysPressed[11] = false;
      keyReleasedFlags[11] = true;
      return;
    case 42:
      keysPressed[10] = false;
      keyReleasedFlags[10] = true;
      return;
    case 48:
      keysPressed[0] = false;
      keyReleasedFlags[0] = true;
      return;
    case 49:
      // The digit is released only under the same main-screen, number-key and chat conditions that
      // are checked on press; if they change while the key is held, its keysPressed slot stays
      // true until clearPressedKeys.
      if ((currentScreen == GameState.mainScreen) && (numberKeysEnabled) && (!ChatScreen.getInstance().open))
      {
        keysPressed[1] = false;
        keyReleasedFlags[1] = true;
      }
      return;
    case 50:
      if ((currentScreen == GameState.mainScreen) && (numberKeysEnabled) && (!ChatScreen.getInstance().open))
      {
        keysPressed[2] = false;
        keyReleasedFlags[2] = true;
      }
      return;
    case 51:
      if ((currentScreen == GameState.mainScreen) && (numberKeysEnabled) && (!ChatScreen.getInstance().open))
      {
        keysPressed[3] = false;
        keyReleasedFlags[3] = true;
      }
      return;
    case 52:
      if ((currentScreen == GameState.mainScreen) && (numberKeysEnabled) && (!ChatScreen.getInstance().open))
      {
        keysPressed[4] = false;
        keyReleasedFlags[4] = true;
      }
      return;
    case 53:
      if ((currentScreen == GameState.mainScreen) && (numberKeysEnabled) && (!ChatScreen.getInstance().open))
      {
        keysPressed[5] = false;
        keyReleasedFlags[5] = true;
      }
      break;
    case 54:
      if ((currentScreen == GameState.mainScreen) && (numberKeysEnabled) && (!ChatScreen.getInstance().open))
      {
        keysPressed[6] = false;
        keyReleasedFlags[6] = true;
      }
      return;
    case 55:
      keysPressed[7] = false;
      keyReleasedFlags[7] = true;
      return;
    case 56:
      if ((currentScreen == GameState.mainScreen) && (numberKeysEnabled) && (!ChatScreen.getInstance().open))
      {
        keysPressed[8] = false;
        keyReleasedFlags[8] = true;
      }
      return;
    case 57:
      keysPressed[9] = false;
      keyReleasedFlags[9] = true;
      return;
    default:
      break;
    }
  }

  @Override
  protected final void onKeyPressed(int key)
  {
    lastInputTime = System.currentTimeMillis();
    // Digits, ASCII letters 65 to 122, newline, backspace, carriage return and space are kept in
    // lastKey for text input.
    if ((key >= 48) && (key <= 57) || (key >= 65) && (key <= 122) || (key == 10) || (key == 8) || (key == 13) || (key == 32))
    {
      lastKey = key;
    }

    // An overlay takes the press exclusively: the current screen gets no onKey call, no slot flag
    // is set, and lastKey is cleared.
    if (overlayScreen != null) {
      overlayScreen.onKey(key);
      lastKey = 0;
      return;
    }
    // The screen sees the raw key before the slot flags below are set, so it can read only flags
    // left from earlier presses.
    currentScreen.onKey(key);
    switch (key)
    {
    case -39:
    case -2:
      if (currentScreen instanceof GameState)
        Player.getInstance();
      keysPressed[8] = true;
      keyHandled[8] = true;
      return;
    case -38:
    case -1:
      if (currentScreen instanceof GameState)
        Player.getInstance();
      keysPressed[2] = true;
      keyHandled[2] = true;
      return;
    case -22:
    case -7:
      keysPressed[13] = true;
      keyHandled[13] = true;
      return;
    case -21:
    case -6:
      keysPressed[12] = true;
      keyHandled[12] = true;
      return;
    case -5:
    case 10:
      // With chat open, the fire key goes to the chat screen and no slot flag is raised.
      if (ChatScreen.getInstance().open) {
        ChatScreen.getInstance().render(8000, null);
        return;
      }
      if (currentScreen instanceof GameState)
        Player.getInstance();
      // When the game state is not holding input, this press turns the setting off before raising
      // slot 5.
      if (!GameState.isInputCaptured())
        AppSettings.setEnabled(false);
      keysPressed[5] = true;
      keyHandled[5] = true;
      return;
    case -4:
      if (currentScreen instanceof GameState)
        Player.getInstance();
      keysPressed[6] = true;
      keyHandled[6] = true;
      return;
    case -3:
      if (currentScreen instanceof GameState)
        Player.getInstance();
      keysPressed[4] = true;
      keyHandled[4] = true;
      return;
    case 35: // '#'
      keysPressed[11] = true;
      keyHandled[11] = true;
      return;
    case 42: // '*'
      keysPressed[10] = true;
      keyHandled[10] = true;
      return;
    case 48: // '0'
      keysPressed[0] = true;
      keyHandled[0] = true;
      return;
    case 49: // '1'
      if ((currentScreen == GameState.mainScreen) && (numberKeysEnabled) && (!ChatScreen.getInstance().open))
      {
        keysPressed[1] = true;
        keyHandled[1] = true;
      }
      return;
    case 50: // '2'
      // Digits 2, 4, 5, 6 and 8 are also blocked while GameState.actionLocked is set; digit 1 and
      // digit 3 are not.
      if ((currentScreen == GameState.mainScreen) && (numberKeysEnabled) && (!ChatScreen.getInstance().open) && (!GameState.actionLocked))
      {
        keysPressed[2] = true;
        keyHandled[2] = true;
      }
      return;
    case 51: // '3'
      if ((currentScreen == GameState.mainScreen) && (numberKeysEnabled) && (!ChatScreen.getInstance().open))
      {
        keysPressed[3] = true;
        keyHandled[3] = true;
      }
      return;
    case 52: // '4'
      if ((currentScreen == GameState.mainScreen) && (numberKeysEnabled) && (!ChatScreen.getInstance().open) && (!GameState.actionLocked)) {
        keysPressed[4] = true;
        keyHandled[4] = true;
      }
      return;
    case 53: // '5'
      if ((currentScreen == GameState.mainScreen) && (numberKeysEnabled) && (!ChatScreen.getInstance().open) && (!GameState.actionLocked))
      {
        keysPressed[5] = true;
        keyHandled[5] = true;
      }
      break;
    case 54: // '6'
      if ((currentScreen == GameState.mainScreen) && (numberKeysEnabled) && (!ChatScreen.getInstance().open) && (!GameState.actionLocked)) {
        keysPressed[6] = true;
        keyHandled[6] = true;
      }
      return;
    // Digits 7 and 9, like 0, '*' and '#', are flagged on any screen.
    case 55: // '7'
      keysPressed[7] = true;
      keyHandled[7] = true;
      return;
    case 56: // '8'
      if ((currentScreen == GameState.mainScreen) && (numberKeysEnabled) && (!ChatScreen.getInstance().open) && (!GameState.actionLocked))
      {
        keysPressed[8] = true;
        keyHandled[8] = true;
      }
      return;
    case 57: // '9'
      keysPressed[9] = true;
      keyHandled[9] = true;
      return;
    default:
      break;
    }
  }

  /**
   * Creates the canvas on first use; the constructor also stores itself in instance.
   */
  public static MainCanvas getInstance()
  {
    if (instance == null) {
      instance = new MainCanvas();
    }
    return instance;
  }

  /**
   * Advances each active channel by one frame: after five calls the frame reaches 5 and becomes
   * -1, so frames 0 to 4 are shown. Channel 0 drifts one pixel left and channel 1 one pixel right
   * per call, and both rise one pixel.
   */
  public final void updateArrows()
  {
    if (reducedMode) {
      return;
    }
    for (int i = 0; i < 2; i++) {
      if (arrowFrame[i] == -1)
        continue;
      arrowFrame[i] += 1;
      if (arrowFrame[i] >= 5)
        arrowFrame[i] = -1;
      if (i == 0)
        arrowX[i] += -1;
      else
        arrowX[i] += 1;
      arrowY[i] += -1;
    }
  }

  public final void drawArrows(ScaledGraphics g)
  {
    if (reducedMode) {
      return;
    }
    for (int i = 0; i < 2; i++) {
      // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so each frame is centred on the channel
      // position; channels outside the play area are skipped.
      if ((arrowFrame[i] != -1) && isInPlayArea(arrowX[i], arrowY[i]))
        g.drawImage(slotImages[i][arrowFrame[i]], arrowX[i], arrowY[i], 3);
    }
  }

  /**
   * Clears the one-shot press flags and the release latch but leaves keysPressed alone, so held
   * keys stay held.
   */
  public static void clearKeyEvents() {
    for (int i = 0; i < 14; i++)
      keyHandled[i] = false;

    pointerReleased = false;
  }

  public static void clearPressedKeys() {
    for (int j = 0; j < 14; j++)
      keysPressed[j] = false;
  }

  @Override
  public final void run()
  {
    try {
      // Short pause before the loop begins.
      Thread.sleep(10L);
    }
    catch (InterruptedException localInterruptedException1) {
    }
    // Clearing running from elsewhere ends the loop after the current iteration.
    running = true;
    while (running)
      try
      {
        long l;
        // Example: with lastBlinkTime 0, an iteration at 800 ms raises the flag and the next one
        // lowers it again, even if 780 ms have passed once more.
        if (((l = System.currentTimeMillis()) - lastBlinkTime >= 780L) && (!blinkFlag)) {
          lastBlinkTime = l;
          blinkFlag = true;
        } else {
          blinkFlag = false;
        }
        if ((l - lastTickTime >= 7800L) && (!tickFlag)) {
          lastTickTime = l;
          tickFlag = true;
        } else {
          tickFlag = false;
        }
        if (delayTicks > 0)
          delayTicks += -1;
        GameScreen.frameCount += 1;
        if (GameScreen.frameCount >= 60)
          GameScreen.frameCount = 0;
        frameCounter++;
        // About every 10000 iterations the loop checks whether the registration screen has sat
        // idle for over 20 seconds.
        if (frameCounter > 10000) {
          // Quit when left idle on the registration screen.
          if ((System.currentTimeMillis() - lastInputTime > 20000L) && (currentScreen == registrationScreen))
          {
            GameMidlet.instance.notifyDestroyed();
          }
          frameCounter = 0;
        }
        if (currentScreen != null) {
          // The overlay and the action menu are exclusive: the menu is updated only when no
          // overlay is showing.
          if (overlayScreen != null) {
            overlayScreen.update();
          } else if (actionMenu.visible) {
            actionMenu.handleInput();
            actionMenu.update();
          }

          if (!paused)
            currentScreen.updateState();
          currentScreen.updateFrame();
        }
        long l1 = System.currentTimeMillis();
        // A pending level command fires once its start time has passed; the flag is cleared first,
        // so a failing command is not retried on the next frame.
        if ((GlobalState.levelPending) && (l1 > GlobalState.startTime)) {
          GlobalState.levelPending = false;
          try {
            if (GlobalState.level > 0)
              GameState.getInstance().actionCommand(GlobalState.level, null);
          }
          catch (Exception localException3) {
          }
        }
        // The popup timeout counts down one per frame and hides the popup on the frame it reaches
        // zero.
        if ((InfoPopup.timeout > 0) && (--InfoPopup.timeout == 0)) {
          InfoPopup.hide();
        }
        if (needsReset)
          resetGame();
        MemoryMonitor.checkInterval();
        LicenseCheck.runIfDue();
        MessageHelper.flushPending();
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
        long elapsed = System.currentTimeMillis() - l;
        // The frame period is AppSettings.gameSpeed when positive, else 35 ms. Example: a 12 ms
        // frame with a 35 ms period sleeps 23 ms; a frame that overruns sleeps only 1 ms.
        long l2 = AppSettings.gameSpeed > 0 ? AppSettings.gameSpeed : 35L;
        long delay = elapsed < l2 ? l2 - elapsed : 1L;
        try
        {
          if (elapsed < l2) {
            Thread.sleep(delay);
            continue;
          }
          Thread.sleep(1L);
        }
        catch (InterruptedException localInterruptedException2)
        {
        }
      } catch (Exception localException2) {
        // Any exception in a frame pauses the loop for one second and then keeps going.
        try {
          Thread.sleep(1000L);
        }
        catch (InterruptedException localInterruptedException4)
        {
        }
      }
  }

  public void resetGame()
  {
    // Cleared first, so a reset that throws is not repeated every frame.
    needsReset = false;

    // The account menu is shown before the state is torn down; later steps run inside the try, so
    // an exception leaves the rest of the reset undone without stopping the loop.
    accountMenu.show();
    try {
      Player.clearAll();
      GameState.clearState();
      GameState.clearEffects();
      clearOverlay();
      InfoPopup.hide();
      GameState.reset(true);
      // The view is placed at x 100 before the background is rebuilt for the current background
      // id.
      GameState.viewX = 100;
      setupBackground(GameState4.backgroundId);
      GameState.effectList.removeAllElements();
      GameState.itemList.removeAllElements();
      GameState.textList.removeAllElements();
      GameState.eventList.removeAllElements();
      Player.focused = null;
    }
    catch (Exception localException) {
    }
  }

  /**
   * Computes the background for a level: the switch picks per-layer parallax shifts and the
   * vertical offsets i, j and k that move rows for levels 2 to 13; levels 0 and 1 keep the
   * previous shifts, since drawBackground uses fixed shifts for them.
   */
  public static void setupBackground(int paramInt)
  {
    int i = 0;
    int j = 0;
    int k = 0;
    currentLevel = paramInt;
    switch (paramInt)
    {
    case 2:
      shiftAmounts = new int[] { 1, 2, 3, 4 };
      break;
    case 3:
      shiftAmounts = new int[] { 1, 2, 3, 4 };
      break;
    case 4:
      i = 9;
      j = 6;
      shiftAmounts = new int[] { 1, 2, 3, 4 };
      break;
    case 5:
      shiftAmounts = new int[] { 1, 1, 1, 1 };
      break;
    case 6:
      i = 12;
      shiftAmounts = new int[] { 1, 2, 3, 4 };
      break;
    case 7:
      shiftAmounts = new int[] { 1, 2, 3, 4 };
      break;
    case 8:
      shiftAmounts = new int[] { 1, 2, 3, 4 };
      break;
    case 9:
      i = 16;
      j = 10;
      k = 6;
      shiftAmounts = new int[] { 1, 2, 3, 4 };
      break;
    case 10:
      shiftAmounts = new int[] { 1, 1, 1, 1 };
      break;
    case 11:
      shiftAmounts = new int[] { 1, 2, 3, 4 };
      break;
    case 12:
      shiftAmounts = new int[] { 1, 2, 3, 4 };
      break;
    case 13:
      i = 60;
      shiftAmounts = new int[] { 1, 2, 3, 4 };
      break;
    case 14:
      shiftAmounts = new int[] { 1, 2, 3, 4 };
      break;
    case 15:
      shiftAmounts = new int[] { 1, 2, 3, 4 };
      break;
    case 16:
      shiftAmounts = new int[] { 1, 2, 3, 4 };
      break;
    default:
      break;
    }

    // A black background gets a flat layout with every row at the bottom of the view and no
    // images.
    if (AppSettings.blackBackground) {
      backgroundColor = 0;
      backgroundLayers = null;
      tileWidths = new int[4];
      groundImage = null;
      overlayImage = null;
      backgroundReady = false;
      groundY = GameState.viewHeight;
      rowY0 = GameState.viewHeight;
      midRowY = GameState.viewHeight;
      lowRowY = GameState.viewHeight;
      bottomRowY = GameState.viewHeight;
      rowY1 = GameState.viewHeight;
      rowY2 = GameState.viewHeight;
      sideX = 3 * GameState.viewWidth / 4;
      sideY = groundY / 3;
      scrollOffsets = new int[] { GameState.viewWidth / 3, 2 * GameState.viewWidth / 3 };
      scrollY = new int[] { groundY / 2 - 8, groundY / 2 + 8 };
      return;
    }
    // The colour palette and layer table are indexed by level, so the level has to be a valid
    // index into both.
    backgroundColor = ColorPalette.colors[currentLevel];
    try {
      if (!reducedMode) {
        backgroundLayers = new Image[4];
        tileWidths = new int[4];
        for (int m = 0; m < 4; m++) {
          try {
            // Layer m loads from the prefix, the layer index, the level's layer id and the suffix;
            // an id of -1 or a failed load leaves the layer null and its width 0.
            if (ColorPalette.layerIds[currentLevel][m] != -1)
              backgroundLayers[m] = loadImage(new StringBuilder(tileImagePrefix).append(m).append(ColorPalette.layerIds[currentLevel][m]).append(imageSuffix).toString());
          }
          catch (Exception localException) {
          }
          if (backgroundLayers[m] != null) {
            tileWidths[m] = ScaledGraphics.imageWidth(backgroundLayers[m]);
          }
        }
        if (currentLevel == 10) {
          backgroundLayers[1] = loadImage(tileImageName);
          backgroundLayers[2] = loadImage(tileImageName);
          tileWidths[1] = ScaledGraphics.imageWidth(backgroundLayers[1]);
          tileWidths[2] = ScaledGraphics.imageWidth(backgroundLayers[2]);
        }
        if (currentLevel == 12) {
          backgroundLayers[3] = loadImage(tileImageName2);
          tileWidths[3] = ScaledGraphics.imageWidth(backgroundLayers[3]);
        }
        // For levels 14 to 16 the front rows are measured from the screen bottom; keypad devices
        // lift them 45 or 40 pixels higher.
        if (currentLevel == 14) {
          if (hasPointer) {
            rowY1 = screenHeight - ScaledGraphics.imageHeight(backgroundLayers[0]);
            rowY2 = rowY1 - ScaledGraphics.imageHeight(backgroundLayers[1]);
          } else {
            rowY1 = screenHeight - ScaledGraphics.imageHeight(backgroundLayers[0]) - 45;
            rowY2 = rowY1 - ScaledGraphics.imageHeight(backgroundLayers[1]);
          }
        }
        if ((currentLevel == 15) && (hasPointer)) {
          rowY1 = screenHeight - ScaledGraphics.imageHeight(backgroundLayers[0]);
          rowY2 = rowY1 - ScaledGraphics.imageHeight(backgroundLayers[1]) + 100;
        }
        if (currentLevel == 16) {
          if (hasPointer) {
            rowY1 = screenHeight - ScaledGraphics.imageHeight(backgroundLayers[0]);
            rowY2 = rowY1 - ScaledGraphics.imageHeight(backgroundLayers[1]) + 100;
          } else {
            rowY1 = screenHeight - ScaledGraphics.imageHeight(backgroundLayers[0]) - 40;
            rowY2 = rowY1 - ScaledGraphics.imageHeight(backgroundLayers[1]) + 100;
          }
        }
      }

      // Levels 0 and 1 get the standard ground and overlay images, level 2 its own pair, levels 7,
      // 11 and 12 a ground image unless the map id is 20, and levels 13 and 15 the lower image
      // instead.
      if ((currentLevel >= 0) && (currentLevel <= 1)) {
        groundImage = loadImage(groundImageName);
        overlayImage = loadImage(overlayImageName);
      } else {
        groundImage = null;
        overlayImage = null;
      }
      if (currentLevel == 2) {
        groundImage = loadImage(specialGroundName);
        overlayImage = loadImage(specialOverlayName);
      }
      if ((currentLevel == 7) || (currentLevel == 11) || (currentLevel == 12))
      {
        if (GameState4.mapId == 20)
          groundImage = null;
        else {
          groundImage = loadImage(groundImageName);
        }
      }
      if ((paramInt == 13) || (paramInt == 15)) {
        groundImage = loadImage(lowerImageName);
      }

    }
    catch (Exception localException1)
    {
    }

    backgroundReady = false;
    if (!reducedMode) {
      backgroundReady = true;
      if ((backgroundLayers[0] != null) && (backgroundLayers[1] != null) && (backgroundLayers[2] != null)) {
        // Example: view height 200 with layer heights 40, 30 and 50 gives groundY = 200 - 120 + 11
        // = 91, rowY0 = 160, midRowY = 130 and lowRowY = 80.
        groundY = GameState.viewHeight - (ScaledGraphics.imageHeight(backgroundLayers[0]) + ScaledGraphics.imageHeight(backgroundLayers[1]) + ScaledGraphics.imageHeight(backgroundLayers[2])) + 11;
      }

      if (backgroundLayers[0] != null) {
        rowY0 = GameState.viewHeight - ScaledGraphics.imageHeight(backgroundLayers[0]);
      }
      if (backgroundLayers[1] != null) {
        midRowY = rowY0 - ScaledGraphics.imageHeight(backgroundLayers[1]);
      }
      if (backgroundLayers[2] != null) {
        lowRowY = midRowY - ScaledGraphics.imageHeight(backgroundLayers[2]);
      }
      if (backgroundLayers[3] != null) {
        bottomRowY = midRowY - ScaledGraphics.imageHeight(backgroundLayers[3]) - 10;
      }
      // For levels 2 to 13 the rows are stacked again from rowY1, adding the level's offsets.
      // Example for level 4 (i = 9) with heights 40 and 30 in a 200 pixel view: rowY1 = 160 and
      // rowY2 = 160 - 30 + 9 = 139.
      if ((currentLevel >= 2) && (currentLevel <= 13)) {
        rowY1 = GameState.viewHeight - ScaledGraphics.imageHeight(backgroundLayers[0]);
        rowY2 = rowY1;
        if (backgroundLayers[1] != null) {
          rowY2 -= ScaledGraphics.imageHeight(backgroundLayers[1]);
          rowY2 += i;
        }
        bottomRowY = rowY2;
        if (backgroundLayers[3] != null) {
          bottomRowY -= ScaledGraphics.imageHeight(backgroundLayers[3]);
          bottomRowY += k;
        }
        groundY = bottomRowY;
        if (backgroundLayers[2] != null) {
          lowRowY = rowY2 - ScaledGraphics.imageHeight(backgroundLayers[2]);
          lowRowY += j;
        }

        if (currentLevel == 2) {
          groundY = screenHeight;
        }
      }
    }
    int n;
    // n pushes the rows down so that the reference row sits at two thirds of the view height. With
    // height 200 the target is 133: a reference row at 139 gives a negative n, clamped to 0, while
    // one at 100 moves every row down 33 pixels.
    if ((currentLevel >= 2) && (currentLevel <= 12))
      n = 2 * GameState.viewHeight / 3 - rowY2;
    else {
      n = 2 * GameState.viewHeight / 3 - midRowY;
    }
    if (n < 0) {
      n = 0;
    }
    if ((GameState4.mapId == 48) && (GameState4.mapId == 51)) {
      rowY1 += n;
    }
    if ((currentLevel >= 2) && (currentLevel <= 6)) {
      rowY2 += n;
    }
    groundY += n;
    rowY0 += n;
    midRowY += n;
    lowRowY += n;
    bottomRowY += n;
    sideX = 3 * GameState.viewWidth / 4;
    sideY = groundY / 3;
    // Two ground sprites are placed at one third and two thirds of the width, 8 pixels above and
    // below half of groundY.
    scrollOffsets = new int[2];
    scrollY = new int[2];
    scrollOffsets[0] = (GameState.viewWidth / 3);
    scrollY[0] = (groundY / 2 - 8);
    scrollOffsets[1] = (2 * GameState.viewWidth / 3);
    scrollY[1] = (groundY / 2 + 8);
    // Level 2 uses five sprites at fixed fractions of the view instead of two.
    if (currentLevel == 2) {
      sideY = groundY / 5;
      scrollOffsets = new int[5];
      scrollY = new int[5];
      scrollOffsets[0] = (GameState.viewWidth / 3);
      scrollY[0] = (groundY / 3 - 35);
      scrollOffsets[1] = (3 * GameState.viewWidth / 4);
      scrollY[1] = (groundY / 3 + 12);
      scrollOffsets[2] = (GameState.viewWidth / 3 - 15);
      scrollY[2] = (groundY / 3 + 12);
      scrollOffsets[3] = (GameState.viewWidth / 15);
      scrollY[3] = (groundY / 2 + 12);
      scrollOffsets[4] = (2 * GameState.viewWidth / 3 + 25);
      scrollY[4] = (groundY / 3 + 12);
    }
    if (!reducedMode) {
      // Final per-level overrides: level 8 rows follow the game's ground level, level 10 puts
      // layer 3 above layer 2, and levels 11 and 12 set bottomRowY to 0.
      if (currentLevel == 8) {
        rowY1 = (GameState.groundLevel - 50);
        rowY2 = rowY1;
      }

      if ((currentLevel == 10) && (backgroundLayers[3] != null)) {
        bottomRowY = lowRowY - ScaledGraphics.imageHeight(backgroundLayers[3]);
      }
      if ((currentLevel == 11) || (currentLevel == 12))
        bottomRowY = 0;
    }
  }

  /**
   * Drops the image references; drawBackground then paints a flat colour, since it checks for a
   * null layer array.
   */
  public static void releaseBackground()
  {
    backgroundLayers = null;
    groundImage = null;
    overlayImage = null;
  }

  public static void drawBackground(ScaledGraphics g)
  {
    // Checks run in order: black background, display modes 1 and 2, and flash all give a full-view
    // fill before any layer is looked at.
    if (AppSettings.blackBackground)
    {
      g.setColor(0);
      g.fillRect(0, 0, GameState.viewWidth, GameState.viewHeight);
      return;
    }
    if (AppSettings.displayMode == 1)
    {
      g.setColor(0);
      g.fillRect(0, 0, GameState.viewWidth, GameState.viewHeight);
      return;
    }
    if (AppSettings.displayMode == 2)
    {
      g.setColor(0);
      g.fillRect(0, 0, GameState.viewWidth, GameState.viewHeight);
      return;
    }
    if (flashActive)
    {
      // During a flash, frames 8 and 9 of every 10 are white (16777215 is 0xFFFFFF) and the rest
      // black.
      if (frameCounter % 10 > 7)
      {
        g.setColor(16777215);
      }
      else
      {
        g.setColor(0);
      }
      g.fillRect(0, 0, GameState.viewWidth, GameState.viewHeight);
      return;
    }
    if ((!backgroundReady) || (reducedMode) || (backgroundLayers == null)) {
      g.setColor(backgroundColor);
      g.fillRect(0, 0, GameState.viewWidth, GameState.viewHeight);
      return;
    }
    int i = 0;
    g.setColor(backgroundColor);
    // Only the area above groundY gets the level colour; the layers are expected to cover the area
    // below it.
    g.fillRect(0, 0, GameState.viewWidth, groundY);

    if ((currentLevel >= 0) && (currentLevel <= 1)) {
      if (backgroundLayers[0] != null) {
        // Each layer tiles from x = -((viewX >> shift) % step). Example: viewX 100, shift 1, step
        // 24 gives 50 % 24 = 2, so tiles start at -2, 22, 46 and so on until past the view width.
        i = -((GameState.viewX >> 1) % 24);
        while (i < GameState.viewWidth) {
          g.drawImage(backgroundLayers[0], i, rowY0, 0);
          i += 24;
        }
      }
      if (backgroundLayers[1] != null) {
        i = -((GameState.viewX >> 2) % 24);

        while (i < GameState.viewWidth) {
          g.drawImage(backgroundLayers[1], i, midRowY, 0);
          i += 24;
        }
      }
      if (backgroundLayers[3] != null) {
        i = -((GameState.viewX >> 4) % 64);

        while (i < GameState.viewWidth) {
          g.drawImage(backgroundLayers[3], i, bottomRowY, 0);
          i += 64;
        }
      }
      if (overlayImage != null)
        g.drawImage(overlayImage, sideX, sideY, 3);
      if (groundImage != null) {
        for (int j = 0; j < 2; j++) {
          g.drawImage(groundImage, scrollOffsets[j], scrollY[j], 3);
        }
      }

      // For levels 0 and 1, layer 2 is drawn last, in front of the ground sprites and the overlay.
      if (backgroundLayers[2] != null) {
        i = -((GameState.viewX >> 3) % 192);

        while (i < GameState.viewWidth) {
          g.drawImage(backgroundLayers[2], i, lowRowY, 0);
          i += 192;
        }
      }
    }
    else if ((currentLevel >= 2) && (currentLevel <= 6)) {
      if (overlayImage != null)
        g.drawImage(overlayImage, sideX, sideY, 3);
      if (groundImage != null) {
        for (int j = 0; j < scrollOffsets.length; j++) {
          g.drawImage(groundImage, scrollOffsets[j], scrollY[j], 3);
        }
      }

      if (currentLevel != 2) {
        if (backgroundLayers[3] != null) {
          // The modulo uses the width recorded by setupBackground for each loaded layer, so these
          // loops run only for layers that are non-null.
          i = -((GameState.viewX >> shiftAmounts[3]) % tileWidths[3]);

          while (i < GameState.viewWidth) {
            g.drawImage(backgroundLayers[3], i, bottomRowY, 0);
            i += tileWidths[3];
          }
        }
        if (backgroundLayers[2] != null) {
          i = -((GameState.viewX >> shiftAmounts[2]) % tileWidths[2]);

          while (i < GameState.viewWidth) {
            g.drawImage(backgroundLayers[2], i, lowRowY, 0);
            i += tileWidths[2];
          }
        }
        if (backgroundLayers[1] != null) {
          i = -((GameState.viewX >> shiftAmounts[1]) % tileWidths[1]);

          while (i < GameState.viewWidth) {
            g.drawImage(backgroundLayers[1], i, rowY2, 0);
            i += tileWidths[1];
          }
        }
        if (backgroundLayers[0] != null) {
          i = -((GameState.viewX >> shiftAmounts[0]) % tileWidths[0]);

          while (i < GameState.viewWidth) {
            g.drawImage(backgroundLayers[0], i, rowY1, 0);
            i += tileWidths[0];
          }
        }
      }
    }
    else if ((currentLevel >= 7) && (currentLevel <= 16)) {
      g.setColor(backgroundColor);
      g.fillRect(0, 0, GameState.viewWidth, GameState.viewHeight);

      if ((currentLevel != 8) &&
        (backgroundLayers[3] != null)) {
        i = -((GameState.viewX >> shiftAmounts[3]) % tileWidths[3]);

        while (i < GameState.viewWidth) {
          if ((currentLevel != 11) && (currentLevel != 12)) {
            g.drawImage(backgroundLayers[3], i, bottomRowY, 0);
          }
          else
            g.drawImage(backgroundLayers[3], i, GameState.viewHeight - ScaledGraphics.imageHeight(backgroundLayers[3]), 0);

          i += tileWidths[3];
        }
      }

      if ((currentLevel != 8) && (currentLevel != 11) && (currentLevel != 12))
      {
        if (backgroundLayers[2] != null) {
          // On map 45, layer 2 is drawn once at x = viewWidth instead of being tiled.
          if (GameState4.mapId == 45) {
            g.drawImage(backgroundLayers[2], GameState.viewWidth, lowRowY, 0);
          }
          else {
            i = -((GameState.viewX >> shiftAmounts[2]) % tileWidths[2]);

            while (i < GameState.viewWidth) {
              if (currentLevel == 14) {
                g.drawImage(backgroundLayers[2], i, lowRowY + 12, 0);
              }
              else {
                g.drawImage(backgroundLayers[2], i, lowRowY, 0);
              }
              i += tileWidths[2];
            }
          }
        }
      }

      if ((currentLevel != 11) && (currentLevel != 12) && (backgroundLayers[1] != null) && (GameState4.mapId != 52)) {
        i = -((GameState.viewX >> shiftAmounts[1]) % tileWidths[1]);

        while (i < GameState.viewWidth) {
          g.drawImage(backgroundLayers[1], i, rowY2, 0);
          i += tileWidths[1];
        }
      }

      // Maps 45 and 55 get a dark red band (1114112 is 0x110000) from 20 pixels below rowY1 down
      // to the view bottom.
      if ((GameState4.mapId == 45) || (GameState4.mapId == 55)) {
        g.setColor(1114112);
        g.fillRect(0, rowY1 + 20, GameState.viewWidth, GameState.viewHeight);
      }

      if (backgroundLayers[0] != null) {
        i = -((GameState.viewX >> shiftAmounts[0]) % tileWidths[0]);

        while (i < GameState.viewWidth) {
          g.drawImage(backgroundLayers[0], i, rowY1, 0);
          i += tileWidths[0];
        }
      }
      if (groundImage != null)
        if ((currentLevel == 13) || (currentLevel == 15)) {
          for (int j = 0; j < 2; j++)
            g.drawImage(groundImage, scrollOffsets[j], scrollY[j] - 130, 3);
        }
        else {
          for (int j = 0; j < 2; j++)
            g.drawImage(groundImage, scrollOffsets[j], scrollY[j], 3);
        }
    }
  }

  // Moves the ground sprites to the right, wrapping at the view edge.
  public static void scrollBackground()
  {
    if ((reducedMode) || (groundImage == null)) {
      return;
    }
    for (int i = 0; i < scrollOffsets.length; i++) {
      // i + 2 << 3 parses as (i + 2) << 3, so sprite 0 moves one pixel every 16 frames, sprite 1
      // every 24, and level 2's fifth sprite every 48.
      if (frameCounter % (i + 2 << 3) != 0)
        continue;
      scrollOffsets[i] += 1;
      // A sprite that passes the right edge by half its width restarts half its width left of the
      // view, so it comes back in from off-screen.
      if (scrollOffsets[i] > GameState.viewWidth + (ScaledGraphics.imageWidth(groundImage) >> 1))
        scrollOffsets[i] = (-(ScaledGraphics.imageWidth(groundImage) >> 1));
    }
  }

  public static Image loadImage(String paramString)
  {
    String str;
    // The path prefix depends on the display mode: mode 2 and mode 1 use their own prefixes, and
    // any other mode uses the scaled-graphics prefix.
    if (AppSettings.displayMode == 2)
      str = altPathPrefix.concat(String.valueOf(paramString));
    else if (AppSettings.displayMode == 1)
      str = localPathPrefix.concat(String.valueOf(paramString));
    else {
      str = new StringBuilder("").append(ScaledGraphics.imagePathPrefix).append(paramString).toString();
    }
    Image localImage = null;
    try
    {
      // Any exception from Image.createImage, such as a missing resource, is swallowed and null is
      // returned, so callers must handle a null image.
      localImage = Image.createImage(str);
    }
    catch (Exception localException) {
    }
    return localImage;
  }

  public final void startLoop()
  {
    // run sets running itself when the new thread starts.
    new Thread(this).start();
  }

  public final void scheduleReset()
  {
    // Unpausing lets the loop resume screen updates on the same iteration in which it performs the
    // reset.
    paused = false;
    needsReset = true;
  }

  /**
   * Direction 1 uses channel 0 and any other value channel 1; returns false, changing nothing,
   * when that channel is still animating.
   */
  public final boolean startArrow(int direction, int x, int y)
  {
    if (reducedMode)
      return false;
    int i = direction == 1 ? 0 : 1;
    if (arrowFrame[i] != -1) {
      return false;
    }
    arrowFrame[i] = 0;
    arrowX[i] = x;
    arrowY[i] = y;
    return true;
  }

  /**
   * Takes slot 0 if it is free, otherwise slot 1; returns false when the chosen slot is taken,
   * which means both are in use.
   */
  public static boolean tryClaimSlot(int paramInt1, int paramInt2)
  {
    if (reducedMode) {
      return false;
    }
    int i = touchIds[0] == -1 ? 0 : 1;
    if (touchIds[i] != -1)
      return false;
    touchIds[i] = 0;
    touchX[i] = paramInt1;
    touchY[i] = paramInt2;
    return true;
  }

  /**
   * Loads three arrow frames and creates the two touch slots marked free.
   */
  private static void loadArrowImages()
  {
    if (reducedMode)
      return;
    arrowImages = new Image[3];
    for (int i = 0; i < 3; i++)
      arrowImages[i] = loadImage(new StringBuilder(arrowImagePrefix)
        .append(i)
        .append(imageSuffix)
        .toString());
    touchX = new int[2];
    touchY = new int[2];
    touchIds = new int[2];
    touchIds[0] = (touchIds[1] = -1);
  }

  // Draws one 16x16 frame of the cursor animation.
  public static void drawFrame(int paramInt1, int i, ScaledGraphics g, boolean paramBoolean)
  {
    int j = frameCounter % 3;

    // The frame index cycles 0, 1, 2 with frameCounter and picks the strip at y = index * 16 of a
    // vertical sheet; transform 0 draws it unchanged, centred on the given point by anchor 3.
    g.drawRegion(cursorImage, 0, j << 4, 16, 16, 0, paramInt1, i, 3);
  }

  /**
   * Restores the 500 character limit on the input fields, which the code prompt lowers to 6,
   * before removing the overlay.
   */
  public static void clearOverlay()
  {
    if (singleFieldScreen != null)
      singleFieldScreen.field.setMaxSize(500);
    if (dualFieldScreen != null) {
      dualFieldScreen.firstField.setMaxSize(500);
      dualFieldScreen.secondField.setMaxSize(500);
    }
    overlayScreen = null;
  }

  @Override
  public final void actionCommand(int paramInt, Object o)
  {
    ObjectList list;
    Item2[] items;
    String text;
    // The codes come from Command objects, and the meaning of o depends on the code: Integer,
    // String, Short, Player, Item2[] or ObjectList. Cases that end in break fall through to the
    // message helper checks after the switch.
    switch (paramInt) {
    case 2042001:
      GameLauncher.instance.reopen();
      return;
    case 2042002:
      overlayScreen = null;
      createScreens();
      SplashScreen.getInstance().show();
      SplashScreen.getInstance();
      return;
    case 888361:
      text = singleFieldScreen.field.getText();
      clearOverlay();
      // The code must have at least 6 characters and parse as an int: "123456" is sent, "12345"
      // gets the too-short alert and "12ab56" the invalid alert.
      if ((text.length() >= 6) && (!text.equals("")))
        try
        {
          Network.getInstance().sendCode(Integer.parseInt(text));
        } catch (Exception localException5) {
          showAlert(Strings.codeInvalidText);
        } else {
        showAlert(Strings.codeTooShortText);
      }
      return;
    case 16081:
      // Codes 16081 and 1608 send the same two fields and differ only in the final byte, 1 or 0.
      Network.getInstance().sendPairWithByte(dualFieldScreen.firstField.getText(), dualFieldScreen.secondField.getText(), (byte)1);
      clearOverlay();
      return;
    case 1608:
      Network.getInstance().sendPairWithByte(dualFieldScreen.firstField.getText(), dualFieldScreen.secondField.getText(), (byte)0);
      clearOverlay();
      return;
    case 88828:
      showAlert(Strings.notice88828);
      return;
    case 88826:
      showAlert(Strings.notice88826);
      return;
    case 88823:
      showAlert(Strings.notice88823);
      return;
    case 88824:
      showAlert(Strings.notice88824);
      return;
    case 88827:
      showAlert(Strings.notice88827);
      return;
    case 88825:
      showAlert(Strings.notice88825);
      return;
    case 88838:
    {
      String str3 = dualFieldScreen.firstField.getText().trim();
      String str1 = dualFieldScreen.secondField.getText().trim();
      clearOverlay();
      // Both trimmed fields need at least 6 characters and values of 99999 or more, so "000123"
      // passes the length check but parses to 123 and gets the too-small alert.
      if ((str3.length() >= 6) && (str1.length() >= 6)) {
        try
        {
          int firstCode = Integer.parseInt(str3);
          int secondCode = Integer.parseInt(str1);
          if ((firstCode >= 99999) && (secondCode >= 99999))
            Network.getInstance().sendCodePair(firstCode, secondCode);
          else
            showAlert(Strings.codeTooSmallText);
        }
        catch (Exception localException4) {
          showAlert(Strings.codeInvalidText);
        }
        return;
      }
      showAlert(Strings.codeTooShortText);
      return;
    }
    case 8886:
      // Accepting leads to code 8880, which opens the main menu; cancelling leads to 8882, which
      // just closes the dialog.
      showDialog(Strings.mainMenuPromptText, new Command(Strings.mainMenuPromptAccept, instance, 8880, null), new Command(Strings.cancelLabel, instance, 8882, null));
      return;
    case 8887:
    {
      clearOverlay();
      int value = ((Integer)o).intValue();
      Network.getInstance().sendSelection(value);
      return;
    }
    case 8888:
    {
      int value = ((Integer)o).intValue();
      Network.getInstance().sendChoice(value);
      clearOverlay();
      return;
    }
    case 88810:
    {
      int value = ((Integer)o).intValue();
      clearOverlay();
      Network.getInstance().sendOption(value);
      return;
    }
    case 88836:
      // The field is limited to 6 characters for the code prompt, whose accept command leads to
      // 888361.
      singleFieldScreen.field.setMaxSize(6);
      singleFieldScreen.show(Strings.codePromptText, new Command(Strings.codePromptAccept, instance, 888361, null), 1);
      return;
    case 8880:
      clearOverlay();
      mainMenuScreen.show();
      return;
    case 8884:
      clearOverlay();
      accountMenu.show();
      return;
    case 9996:
    case 10792:
      new ResetGameScreen().show();
      return;
    case 88829:
      // Empty text returns with the prompt still showing; otherwise the value goes out and a busy
      // notice replaces the prompt.
      if ((text = singleFieldScreen.field.getText()).equals(""))
        return;
      Network.getInstance().sendTextValue(text, ((Integer)o).intValue());
      showInfo(Strings.busyText);
      return;
    case 88820:
    {
      String[] labels = (String[])o;
      if (Player.getInstance().target == null)
        return;
      Integer integer = new Integer(actionMenu.selectedIndex);
      // labels[0] is never offered. With one label the action is sent straight away; with more, a
      // submenu lists labels[1] onward, each carrying the current menu index. Example: {"A", "B",
      // "C"} gives a submenu of B and C.
      if (labels.length <= 1)
      {
        TextPopup.create("", 1, Player.getInstance().target);
        Network.getInstance().sendTargetAction((byte)0, Player.getInstance().target.info.id, integer.intValue(), 0);
        return;
      }

      list = new ObjectList();
      for (int j = 0; j < labels.length - 1; j++) {
        list.addElement(new Command(labels[(j + 1)], instance, 88821, integer));
      }

      actionMenu.setItems(list);
      actionMenu.open();
      return;
    }
    case 88821:
    {
      Integer integer1 = (Integer)o;
      TextPopup.create("", 1, Player.getInstance().target);
      // Sends the first-level index carried in o together with the submenu index now selected.
      Network.getInstance().sendTargetAction((byte)0, Player.getInstance().target.info.id, integer1.intValue(), actionMenu.selectedIndex);
      return;
    }
    case 88822:
      TextPopup.create("", 1, Player.getInstance().target);
      Network.getInstance().sendTargetAction((byte)0, Player.getInstance().target.info.id, actionMenu.selectedIndex, 0);
      return;
    case 88832:
      text = singleFieldScreen.field.getText();
      clearOverlay();
      if (!text.equals("")) {
        Network.getInstance().sendName(text);
        return;
      }
      // Empty text falls through to the message helper checks, with the overlay already closed.
      break;
    case 88843:
      text = singleFieldScreen.field.getText();
      clearOverlay();
      if (text.equals("")) {
        showAlert(Strings.emptyInputText);
        return;
      }
      Network.getInstance().sendMessageText(text);
      return;
    case 88811:
      clearOverlay();
      Network.getInstance().sendRefresh();
      return;
    case 88833:
      text = singleFieldScreen.field.getText();
      clearOverlay();
      if (!text.equals("")) {
        try {
          int num = Integer.parseInt(text);
          // The amount must lie between 0 and the player's money; text that does not parse is
          // ignored without a message.
          if ((Player.getInstance().money < num) || (num < 0)) {
            TickerBanner.show(Strings.amountTooHighText, 20, BitmapFont.titleFont);
            return;
          }
          Network.getInstance().sendAmount(num);
        }
        catch (Exception localException2) {
        }
        return;
      }
      break;
    case 88842:
      Network.getInstance().sendStatusRequest();
      return;
    case 88834:
      text = singleFieldScreen.field.getText();
      clearOverlay();
      if (!text.equals("")) {
        try {
          int num68 = Integer.parseInt(text);
          // Only positive quantities are sent.
          if (num68 <= 0)
            return;
          Network.getInstance().sendQuantity(num68);
        }
        catch (Exception localException3) {
        }
        return;
      }
      break;
    case 88812:
    {
      Player tar = (Player)o;
      clearOverlay();
      Network.getInstance().sendPlayerRequest(tar.playerId);
      return;
    }
    case 88840:
    {
      Player thisPlayer = (Player)o;
      clearOverlay();
      Network.getInstance().notifyPlayer(thisPlayer.playerId);
      return;
    }
    case 88841:
    {
      Player thatPlayer = (Player)o;
      clearOverlay();
      Network.getInstance().queryPlayer(thatPlayer.playerId);
      return;
    }
    case 88835:
    {
      int num1 = Integer.parseInt((String)o);
      String str2 = singleFieldScreen.field.getText();

      int equipIndex = Integer.parseInt(str2);
      overlayScreen = null;
      // o holds the slot index as text; the quantity must be at least 1 and below the slot's
      // count, so a count of 5 accepts 1 to 4.
      if ((equipIndex > 0) && (equipIndex < Player.getInstance().slots[num1].count))
        Network.getInstance().sendSlotQuantity(num1, equipIndex);
      else
        showAlert(Strings.invalidQuantityText);
      return;
    }
    case 88837:
      text = singleFieldScreen.field.getText();
      clearOverlay();
      try
      {
        Network.getInstance().sendNumber(Integer.parseInt(text.trim()));
      } catch (Exception localException1) {
      }
      return;
    case 88818:
    {
      short classId = ((Short)o).shortValue();
      Network.getInstance().sendShortText(classId, singleFieldScreen.field.getText());
      clearOverlay();
      return;
    }
    case 88839:
      text = singleFieldScreen.field.getText();
      clearOverlay();
      try {
        Integer.parseInt(text);
        // A numeric value is confirmed first: accept leads to 888391 with the text, cancel to
        // 8882.
        showConfirm(Strings.numberConfirmText, 888391, text, 8882, null);
      }
      catch (Exception localException6) {
        TickerBanner.show(Strings.invalidNumberText, 20, BitmapFont.titleFont);
      }
      return;
    case 888391:
      try {
        clearOverlay();
        int number = Integer.parseInt((String)o);
        Network.getInstance().sendConfirmedNumber(number); } catch (Exception localException7) {
      }
      return;
    case 888181:
    {
      short shortValue = ((Short)o).shortValue();
      Network.getInstance().replyShortText(shortValue, singleFieldScreen.field.getText());
      clearOverlay();
      return;
    }
    case 8890:
      clearOverlay();
      Network.getInstance().sendAnswer(((Integer)o).intValue());
      return;
    case 8885:
      GameMidlet.instance.notifyDestroyed();
      System.exit(-1);
      return;
    case 8889:
      text = (String)o;
      clearOverlay();
      Network.getInstance().sendText(text);
      return;
    case 8891:
      Network.getInstance().sendAnswer(0);
      overlayScreen = null;
      return;
    case 8882:
      overlayScreen = null;
      return;
    case 1700:
      Network.getInstance().sendShortStringByte((short)100, singleFieldScreen.field.getText(), GameState.channelId);
      clearOverlay();
      break;
    case 88819:
    {
      short guildId = ((Short)o).shortValue();
      Network.getInstance().sendShortId(guildId);
      GameState.getInstance().refreshPanel();
      return;
    }
    case 88813:
      clearOverlay();
      items = (Item2[])o;
      Network.getInstance().sendItems(items);
      return;
    case 88831:
      // paramInt is reused to hold the value from o.
      paramInt = ((Integer)o).intValue();
      clearOverlay();
      Network.getInstance().sendOtherValue(paramInt);
      return;
    case 88830:
      paramInt = ((Integer)o).intValue();
      clearOverlay();
      Network.getInstance().sendValue(paramInt);
      return;
    case 2024:
      GameLauncher.instance.sendIdentity();
      return;
    case 8881:
      RandomUtil.store((String)o);
      overlayScreen = null;
      return;
    case 88817:
      if (Player.getInstance().target != null)
        Network.getInstance().sendTargetAction((byte)0, Player.getInstance().target.info.id, actionMenu.selectedIndex, 0);
      else {
        Network.getInstance().sendTargetAction((byte)0, 0, actionMenu.selectedIndex, 0);
      }
      return;
    case 8883:
    {
      short value = ((Short)((ObjectList)o).elementAt(0)).shortValue();
      RandomUtil.store((String)((ObjectList)o).elementAt(1), value);
      overlayScreen = null;
      return;
    }
    case 88816:
      Network.getInstance().sendFieldPair(dualFieldScreen.firstField.getText(), dualFieldScreen.secondField.getText());
      clearOverlay();
      return;
    case 88814:
      items = (Item2[])o;
      clearOverlay();
      Network.getInstance().returnItems(items);
      return;
    case 88815:
      GameState.getInstance();
      GameState.showPanel();
      return;
    case 13000714:
      return;
    case 13000713:
      return;
    case 13000712:
      list = new ObjectList();
      // The two options replace the action menu's items without opening it, and their codes return
      // without doing anything.
      list.addElement(new Command(firstOptionLabel, instance, 13000713, null));
      list.addElement(new Command(secondOptionLabel, instance, 13000714, null));
      actionMenu.setItems(list);
      return;
    default:
      break;
    }

    // The message helper codes are held in fields, not compile-time constants, so they cannot be
    // case labels and are compared here instead.
    if (paramInt == MessageHelper.retryCode) {
      clearOverlay();
      MessageHelper.retryPending();
      return;
    }
    if (paramInt == MessageHelper.resetCode) {
      clearOverlay();
      MessageHelper.showDefault();
      return;
    }
    if (paramInt == MessageHelper.reloadCode) {
      clearOverlay();
      MessageHelper.resetAndReload();
      return;
    }
    if (paramInt == MessageHelper.menuCode) {
      overlayScreen = null;
      GameLauncher.url = null;
      GameLauncher.clearPending();
      return;
    }
  }

  public static void showBusy()
  {
    // No command is given, so the dialog has no button; the delay field is set to 500 first.
    dialogScreen.delay = 500;
    dialogScreen.setup(Strings.busyText, null, null, null);
    overlayScreen = dialogScreen;
    dialogScreen.visible = true;
  }

  public static void showBusyMessage(String s)
  {
    dialogScreen.delay = 500;
    dialogScreen.setup(s, null, null, null);
    overlayScreen = dialogScreen;
    dialogScreen.visible = true;
  }

  public static void showInfo(String s)
  {
    dialogScreen.setup(s, null, new Command(Strings.okLabel, instance, 8882, null), null);
    overlayScreen = dialogScreen;
    dialogScreen.visible = true;
  }

  public static void showAlert(String s)
  {
    // Unlike showInfo, this leaves the dialog's visible flag as it was.
    dialogScreen.setup(s, null, new Command(Strings.closeLabel, instance, 8882, null), null);
    overlayScreen = dialogScreen;
  }

  public static void showBusyNotice()
  {
    showInfo(Strings.busyText);
  }

  public static void showWithCommand(String paramString, Command paramCommand)
  {
    dialogScreen.setup(paramString, null, paramCommand, null);
    overlayScreen = dialogScreen;
  }

  public static void showDialog(String paramString, Command paramCommand1, Command paramCommand2)
  {
    dialogScreen.setup(paramString, paramCommand1, null, paramCommand2);
    overlayScreen = dialogScreen;
  }

  public static void showConfirm(String paramString, int paramInt, Object paramObject, int paramInt1, Object paramObject2)
  {
    unusedPrefix.concat(String.valueOf(paramInt1));
    // The confirm command and the blank-labelled middle command both send paramInt with
    // paramObject; cancel sends paramInt1 with paramObject2.
    dialogScreen.setup(paramString, new Command(Strings.confirmLabel, instance, paramInt, paramObject), new Command("", instance, paramInt, paramObject), new Command(Strings.cancelLabel, instance, paramInt1, paramObject2));

    overlayScreen = dialogScreen;
  }

  public final void showPrompt(String paramString1, String paramString2, String paramString3, String paramString4)
  {
    // Accepting sends code 8881 with paramString3, which actionCommand stores through RandomUtil.
    dialogScreen.setup(paramString4, new Command(paramString1, this, 8881, paramString3), null, new Command(paramString2, this, 8882, null));

    overlayScreen = dialogScreen;
  }

  public final void showShortPrompt(String paramString1, String paramString2, short paramShort, String paramString3, String paramString4)
  {
    ObjectList localVector = new ObjectList();
    // The short is boxed to a Short at index 0 and the string sits at index 1, the layout that
    // code 8883 reads back.
    localVector.addElement(paramShort);
    localVector.addElement(paramString3);
    dialogScreen.setup(paramString4, new Command(paramString1, this, 8883, localVector), null, new Command(paramString2, this, 8882, null));

    overlayScreen = dialogScreen;
  }

  /**
   * Re-reads the screen size and rebuilds the input and menu screens; code 2042002 calls this
   * before showing the splash screen.
   */
  public static void createScreens() {
    screenWidth = GameCanvas.instance.getScreenWidth();
    screenHeight = GameCanvas.instance.getScreenHeight();
    halfWidth = screenWidth / 2;
    halfHeight = screenHeight / 2;
    registrationScreen = new RegistrationScreen();

    accountMenu = new Account();
    new MainMenu();

    singleFieldScreen = new SingleFieldScreen();
    dualFieldScreen = new DualFieldScreen();
  }

  public static void updateFlash()
  {
    // Example: with flashTicks 3 the flash is still on after three calls (2, 1, 0) and ends on the
    // fourth, when the count drops to -1.
    if ((flashActive) && (--flashTicks < 0))
      flashActive = false;
  }

  public static void showNotice(String paramString, int paramInt, Object paramObject)
  {
    // The close button is placed 35 pixels left of the screen centre and 50 pixels above the
    // bottom.
    dialogScreen.setup(paramString, null, new Command(Strings.closeLabel, instance, paramInt, null, screenWidth / 2 - 35, screenHeight - 50), null);

    overlayScreen = dialogScreen;
  }

  @Override
  protected final void onPaint(Graphics graphics)
  {
    try {
      scaledGraphics.graphics = graphics;
      if ((currentScreen != null) && (!paused)) {
        currentScreen.paint(scaledGraphics);
        scaledGraphics.setClip(0, 0, screenWidth, screenHeight);
      }
      // The translation is reset to the origin and the clip to the full screen, so the popup,
      // overlay, menu and HUD draw in screen coordinates whatever the screen paint left behind.
      scaledGraphics.translate(-scaledGraphics.getTranslateX(), -scaledGraphics.getTranslateY());
      scaledGraphics.setClip(0, 0, screenWidth, screenHeight);
      InfoPopup.draw(scaledGraphics);
      if (overlayScreen != null)
        overlayScreen.paint(scaledGraphics);
      else if (actionMenu.visible)
        actionMenu.draw(scaledGraphics);
      // The HUD is painted last, on top of any overlay or menu; an exception anywhere in the paint
      // is swallowed and the frame stays partly drawn.
      GameState.drawHud(scaledGraphics);
    }
    catch (Exception localException) {
    }
  }

  // Decodes an obfuscated string; returns "" when the trailing checksum does not match.
  private static String decodeString(byte[] data)
  {
    // The last two bytes of the input are a big-endian 16-bit check value; every byte before them
    // yields one output byte.
    int length = data.length - 2;
    byte[] out = new byte[length];
    byte[] key = {};
    for (int i = 0; i < length; i++) {
      out[i] = (byte) ((data[i] & 0xff ^ i * 13 & 0xff ^ key[i * 7 + 3 & 0xf] & 0xff) - (key[i & 0xf] & 0xff)
          & 0xff);
    }
    int hash = 0;
    for (int i = 0; i < length; i++) {
      // A base-31 rolling hash kept to 16 bits. Example: output bytes 1 and 2 give 1, then 1 * 31
      // + 2 = 33, which matches trailer bytes 0x00 and 0x21.
      hash = hash * 31 + (out[i] & 0xff) & 0xffff;
    }
    if (hash != ((data[length] & 0xff) << 8 | data[length + 1] & 0xff)) {
      return "";
    }
    try {
      // The checked bytes are read as UTF-8; an encoding failure also returns the empty string.
      return new String(out, 0, length, "UTF-8");
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Fills every resource name and label used by the constructor, the image loaders and the dialogs
   * from its own byte array.
   */
  private static void initStrings()
  {
    propertyName = decodeString(new byte[]{});
    propertyPrefix = decodeString(new byte[]{});
    slotImagePrefix = decodeString(new byte[]{});
    imageSuffix = decodeString(new byte[]{});
    cursorImagePath = decodeString(new byte[]{});
    touchImagePrefix = decodeString(new byte[]{});
    byte[] bytes = new byte[12];
    bytes[0] = 75;
    bytes[1] = -122;
    bytes[2] = 54;
    bytes[3] = 19;
    bytes[4] = -66;
    bytes[5] = -65;
    bytes[6] = 104;
    bytes[7] = 67;
    bytes[8] = 33;
    bytes[9] = -127;
    bytes[11] = -12;
    recordStoreName = decodeString(bytes);
    statusPrefix = decodeString(new byte[]{});
    statusSuffix = decodeString(new byte[]{});
    fallbackStatusSuffix = decodeString(new byte[]{});
    tileImagePrefix = decodeString(new byte[]{});
    tileImageName = decodeString(new byte[]{});
    tileImageName2 = decodeString(new byte[]{});
    groundImageName = decodeString(new byte[]{});
    overlayImageName = decodeString(new byte[]{});
    specialGroundName = decodeString(new byte[]{});
    specialOverlayName = decodeString(new byte[]{});
    lowerImageName = decodeString(new byte[]{});
    unusedPrefix = decodeString(new byte[]{});
    altPathPrefix = decodeString(new byte[]{});
    localPathPrefix = decodeString(new byte[]{});
    arrowImagePrefix = decodeString(new byte[]{});
    firstOptionLabel = decodeString(new byte[]{});
    secondOptionLabel = decodeString(new byte[]{});
  }
}
