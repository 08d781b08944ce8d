/*
 * Drives the game's single canvas. Platform key and pointer callbacks write shared static input
 * state: the 14-slot keyDown, keyPressed and keyReleased arrays and the pointer fields. The run
 * loop, on its own thread, ticks timers and routes input to the overlay, the dialog panel or the
 * current screen. It then calls repaint, and paint draws the screen, alerts and the overlay or
 * panel in that order. Buttons report back through handleCommand, which mostly reads dialog
 * fields, sends a packet and closes the overlay. setLevel lays out the scrolling background bands
 * that drawBackground later tiles using the camera position.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends ScreenHandler implements CommandListener2, Runnable {
  public static Image logoImage;
  /**
   * Held state for each logical key slot 0..13; set on press, cleared on release or by
   * clearKeyPressed.
   */
  public static boolean[] keyDown;
  /**
   * True only when the system property exists and begins with propertyPrefix; sendClientInfo
   * appends a status suffix only in that case.
   */
  private static boolean isPlatformMatch;
  private static int middleRowY;
  public static int pointerY;
  /**
   * Holds the y position given to tryAcquireBand for each of the two page slots; advanceBands
   * lowers it by one per step so the sprite rises.
   */
  private int[] pageTimer;
  public static MenuScreen3 gameSession;
  private static String resourcePrefixLocal;
  private static int hudOffsetY;
  public static int pointerX;
  private static int pointerIndex;
  public static boolean escapePressed;
  private static String textPrefix;
  /**
   * Set by resumeFromPause and consumed by the run loop, so resetGameState always runs on the loop
   * thread rather than on the caller's thread.
   */
  private boolean resetRequested;
  public static ServerUpdateHandler dataStore;
  private static String tileImagePrefix;
  public static boolean largeScreen;
  public static boolean pointerMoved;
  private static String case2BackgroundName;
  private static String case2OverlayName;
  public static int buttonWidth;
  public static int screenWidth;
  /**
   * Millisecond time of the last key press or pointer press; feeds the idle-exit check in run and
   * isIdleLongEnough.
   */
  private static long lastInputTime;
  /**
   * Right shift applied to cameraX for each band in levels 2 and up; a larger shift makes that
   * band scroll more slowly.
   */
  private static int[] bandShifts;
  private static String imageSuffix;
  private static String titleImageName;
  public static boolean slowTickReady;
  private static String buttonImagePrefix;
  private static String propertyPrefix;
  private static String menuItemTwo;
  public static PanelRenderer mapManager;
  private static String statusPrefix;
  /**
   * Tile width of each band image, used as the repeat step when tiling and as the modulus for the
   * scroll offset.
   */
  private static int[] bandSpeeds;
  private static String case10ImageName;
  public static int screenHeight;
  public static MainMenuScreen menuController;
  private static int[] touchX;
  private static int lowestRowY;
  /**
   * Counted down by one per loop frame until it reaches zero.
   */
  public static int shakeTimer;
  /**
   * False until setLevel finishes with full assets; while false, drawBackground paints only a
   * solid bandColor fill.
   */
  private static boolean bandsReady;
  /**
   * Animation frame of each page slot (0..4), or -1 when the slot is free for tryAcquireBand.
   */
  private int[] pageFrame;
  public static GameCanvas instance;
  public static int screenCenterY;
  public static int pointerStartX;
  private static Image shadowImage;
  /**
   * X centres of the background image copies; scrollBands moves them and drawBackground draws one
   * copy per entry at the matching iconY.
   */
  private static int[] scrollX;
  public static MenuScreen4 currentScreen;
  public static boolean running;
  private static String backgroundImageName;
  public static boolean inputMode;
  public static boolean useAltStatus;
  public static int screenCenterX;
  private static String saveRecordKey;
  private static int[] touchY;
  public static boolean smallScreen;
  public static int pointerStartY;
  /**
   * Modal dialog; while non-null it takes every key press, replaces dialogPanel in the run loop
   * and is drawn above everything except GameScreen.drawOverlay.
   */
  public static ControlPanel overlay;
  private static String menuItemOne;
  // Ring buffer of the most recent drag positions.
  private static Enemy[] touchHistory;
  private static Image[] iconImages;
  private static long blinkTimestamp;
  private static int row0Y;
  public static boolean paused;
  private int[] pageX;
  private static String statusSuffixA;
  public static MessageDialog menuScreen;
  private static String systemPropertyKey;
  public static Image spareImage;
  public static int buttonHeight;
  /**
   * Incremented once per loop frame and reset after passing 10000; drives blinking, tile animation
   * and the scroll cadence.
   */
  public static int frameCounter;
  private static String case13ImageName;
  private static int bottomRowY;
  private static int overlayX;
  /**
   * Band images indexed 0..3; drawBackground treats a null entry as "skip this band".
   */
  private static Image[] bandImages;
  private static int row1Y;
  public static int lastKeyCode;
  private static String iconImagePrefix;
  /**
   * Height of the top region filled with bandColor before the bands are drawn; recomputed by
   * setLevel.
   */
  private static int panelHeight;
  /**
   * Level whose background is loaded; -1 until setLevel is first called.
   */
  public static int currentLevel;
  public static boolean inTransition;
  public static boolean pointerActive;
  private static int[] iconY;
  private static String case12ImageName;
  /**
   * Occupancy of the two touch slots, -1 meaning free; tryAcquireTouch marks a slot with 0.
   */
  private static int[] touchSlots;
  public static Image[] spareImages;
  private static String statusSuffixB;
  /**
   * Set on release of most key slots; nothing in this class clears it.
   */
  private static boolean[] keyReleased;
  public static DialogPanel dialogPanel;
  private static String overlayImageName;
  public static boolean blinkReady;
  /**
   * Page animation frames indexed [slot][frame], two slots by five frames, matching the pageFrame
   * range.
   */
  private static Image[][] frameImages;
  /**
   * One wrapper reused for every paint; paint swaps in the platform Graphics before drawing.
   */
  private ScaledGraphics graphics = new ScaledGraphics();
  /**
   * Edge flags set on key press and cleared for all slots by clearKeyState.
   */
  public static boolean[] keyPressed;
  public static TextScreen inputDialog;
  public static boolean pointerDown;
  private static Image titleImage;
  public static boolean hasPointer;
  public static RegistrationScreen loginScreen;
  public static boolean inputEnabled;
  public static int bannerTimer;
  private static String frameImagePrefix;
  private static String resourcePrefixRemote;
  public static volatile int idleTicks;
  private static long slowTimestamp;
  private static int upperRowY;
  /**
   * When true, the band, page, icon and touch features are skipped and only solid backgrounds are
   * drawn.
   */
  public static boolean reducedAssets;
  private static Image backgroundImage;
  public static ChoiceScreen nameDialog;
  public static Image[] buttonImages;
  /**
   * Solid fill colour for the current level, taken from Colors.backgroundColors, or 0 on first
   * run.
   */
  private static int bandColor;
  public static boolean debugFlag;

  static {
    // Decoded names must exist before the constructor and the image loaders build paths from them,
    // so this runs first in the static block.
    initStrings();
    reducedAssets = false;
    inputEnabled = true;
    useAltStatus = true;
    inTransition = false;
    hasPointer = false;
    // Fourteen slots cover every logical key index that onKeyPressed writes (0..13).
    keyPressed = new boolean[14];
    keyReleased = new boolean[14];
    keyDown = new boolean[14];
    // Four entries match the wrap in onDragged, which resets pointerIndex after it passes 3.
    touchHistory = new Enemy[4];
    dialogPanel = new DialogPanel();
    new SyncVector();
    pointerIndex = 0;
    buttonImages = new Image[2];
    currentLevel = -1;
    lastInputTime = 0L;
    new SyncVector();
    debugFlag = false;
  }

  public GameCanvas() {
    // Full-screen mode is set before the size is read, so getScaledWidth and getScaledHeight
    // report the full-screen area.
    Display2.instance.setFullScreenMode(true);
    Display2.instance.setScreen(this);
    screenWidth = Display2.instance.getScaledWidth();
    screenHeight = Display2.instance.getScaledHeight();
    screenCenterX = screenWidth / 2;
    screenCenterY = screenHeight / 2;
    String property = System.getProperty(systemPropertyKey);
    // indexOf == 0 means the property value starts with the prefix, not merely contains it.
    isPlatformMatch = property != null && (property.indexOf(propertyPrefix) == 0);
    if (Display2.instance.hasPointerEvents()) {
      hasPointer = true;
      // These checks run only on pointer devices, and the two flags can both be true: a width of
      // 240 sets largeScreen and also smallScreen because 240 < 320.
      if (screenWidth >= 240) {
        largeScreen = true;
      }

      if (screenWidth < 320) {
        smallScreen = true;
      }
    }

    menuScreen = new MessageDialog();
    // Screens 160 pixels tall or shorter get tighter line heights in both list renderers.
    if (screenHeight <= 160) {
      PanelRenderer.lineHeight = 15;
      MenuScreen4.lineHeight = 17;
    }

    dataStore = new ServerUpdateHandler();
    instance = this;
    System.gc();
    mapManager = new PanelRenderer();
    if (!(reducedAssets)) {
      // The frame images are static, so the null check loads them once even if another instance is
      // constructed; the page arrays below are per instance.
      if (frameImages == null) {
        frameImages = new Image[2][5];
        for (int row = 0; row < 2; row++) {
          for (int col = 0; col < 5; col++) {
            // File names are prefix, row digit, column digit and suffix; for example row 1, column
            // 3 gives prefix + "13" + suffix.
            frameImages[row][col] = loadImage(frameImagePrefix + row + col + imageSuffix);
          }
        }
      }

      pageX = new int[2];
      pageTimer = new int[2];
      pageFrame = new int[2];
      // Both page slots start free (-1) so the first tryAcquireBand calls succeed.
      pageFrame[0] = pageFrame[1] = -1;
    }

    loadIconImages();
    Texts.configure(0);
    GameControl.init();
    titleImage = loadImage(titleImageName);
    // Only pointer devices load the two on-screen button images; buttonWidth and buttonHeight are
    // measured from the first one.
    if (hasPointer) {
      for (int index = 0; index < 2; index++) {
        buttonImages[index] = loadImage(buttonImagePrefix + index + imageSuffix);
      }

      buttonWidth = ScaledGraphics.imageWidth(buttonImages[0]);
      buttonHeight = ScaledGraphics.imageHeight(buttonImages[0]);
      ScaledGraphics.imageWidth(buttonImages[1]);
      ScaledGraphics.imageHeight(buttonImages[1]);
    } else if (RMS.loadInt(saveRecordKey) == 1) {
      reducedAssets = true;
    }

    SpriteAtlas.loadImages();
    if (Display2.instance.hasPointerEvents()) {
      new SyncVector();
    }

    MenuScreen4.updateSoftKeyHeight();
    menuController = new MainMenuScreen();
  }

  @Override
  protected final void onKeyPressed(int keyCode) {
    lastInputTime = System.currentTimeMillis();
    // Only printable input is remembered for text entry: ASCII digits (48..57), codes 65..122,
    // space, backspace (8), newline (10) and carriage return (13).
    if (((keyCode >= 48) && (keyCode <= 57)) || ((keyCode >= 65) && (keyCode <= 122)) || (keyCode == 10) || (keyCode == 8) || (keyCode == 13) || (keyCode == 32)) {
      lastKeyCode = keyCode;
    }

    // An open overlay swallows the key entirely, and lastKeyCode is cleared so text fields behind
    // it do not also see the key.
    if (overlay != null) {
      overlay.keyPressed(keyCode);
      lastKeyCode = 0;
      return;
    }

    // The current screen always receives the raw code first. The switch then maps codes onto
    // logical slots, and several pairs share a slot: -2/-39 and '8' use slot 8, -1/-38 and '2' use
    // slot 2, -3 and '4' use slot 4, -4 and '6' use slot 6, and -5/10 and '5' use slot 5.
    currentScreen.onKeyPressed(keyCode);
    switch (keyCode) {
      case -39:
      case -2:
        if (currentScreen instanceof GameScreen) {
          Player.getInstance();
        }

        keyDown[8] = true;
        keyPressed[8] = true;
        break;
      case -38:
      case -1:
        if (currentScreen instanceof GameScreen) {
          Player.getInstance();
        }

        keyDown[2] = true;
        keyPressed[2] = true;
        break;
      case -22:
      case -7:
        keyDown[13] = true;
        keyPressed[13] = true;
        break;
      case -21:
      case -6:
        keyDown[12] = true;
        keyPressed[12] = true;
        break;
      case -5:
      case 10:
        // While the chat input is visible, this key goes to the chat as event 8000 and no slot is
        // set.
        if (ChatInput.getInstance().visible) {
          ChatInput.getInstance().onEvent(8000, null);
          break;
        }

        if (currentScreen instanceof GameScreen) {
          Player.getInstance();
        }

        // Outside the locked state, the select key also triggers moveToTarget(false) before
        // marking slot 5.
        if (!(GameScreen.isLocked())) {
          GameLoop.moveToTarget(false);
        }

        keyDown[5] = true;
        keyPressed[5] = true;
        break;
      case -4:
        if (currentScreen instanceof GameScreen) {
          Player.getInstance();
        }

        keyDown[6] = true;
        keyPressed[6] = true;
        break;
      case -3:
        if (currentScreen instanceof GameScreen) {
          Player.getInstance();
        }

        keyDown[4] = true;
        keyPressed[4] = true;
        break;
      // ASCII '#' (35) maps to slot 11 and '*' (42) to slot 10, with no screen or chat conditions.
      case 35:
        keyDown[11] = true;
        keyPressed[11] = true;
        break;
      case 42:
        keyDown[10] = true;
        keyPressed[10] = true;
        break;
      case 48:
        keyDown[0] = true;
        keyPressed[0] = true;
        break;
      case 49:
        // Digits '1' and '3' count only on the game screen with input enabled and chat hidden;
        // '2', '4', '5', '6' and '8' also require movement to be unlocked, while '0', '7' and '9'
        // are always accepted.
        if ((currentScreen == GameScreen.instance) && (inputEnabled)) {
          if (!(ChatInput.getInstance().visible)) {
            keyDown[1] = true;
            keyPressed[1] = true;
          }
        }

        break;
      case 50:
        if ((currentScreen == GameScreen.instance) && (inputEnabled)) {
          if (!(ChatInput.getInstance().visible)) {
            if (!(GameScreen.movementLocked)) {
              keyDown[2] = true;
              keyPressed[2] = true;
            }
          }
        }

        break;
      case 51:
        if ((currentScreen == GameScreen.instance) && (inputEnabled)) {
          if (!(ChatInput.getInstance().visible)) {
            keyDown[3] = true;
            keyPressed[3] = true;
          }
        }

        break;
      case 52:
        if ((currentScreen == GameScreen.instance) && (inputEnabled)) {
          if (!(ChatInput.getInstance().visible)) {
            if (!(GameScreen.movementLocked)) {
              keyDown[4] = true;
              keyPressed[4] = true;
            }
          }
        }

        break;
      case 53:
        if ((currentScreen == GameScreen.instance) && (inputEnabled)) {
          if (!(ChatInput.getInstance().visible)) {
            if (!(GameScreen.movementLocked)) {
              keyDown[5] = true;
              keyPressed[5] = true;
            }
          }
        }

        break;
      case 54:
        if ((currentScreen == GameScreen.instance) && (inputEnabled)) {
          if (!(ChatInput.getInstance().visible)) {
            if (!(GameScreen.movementLocked)) {
              keyDown[6] = true;
              keyPressed[6] = true;
            }
          }
        }

        break;
      case 55:
        keyDown[7] = true;
        keyPressed[7] = true;
        break;
      case 56:
        if ((currentScreen == GameScreen.instance) && (inputEnabled)) {
          if (!(ChatInput.getInstance().visible)) {
            if (!(GameScreen.movementLocked)) {
              keyDown[8] = true;
              keyPressed[8] = true;
            }
          }
        }

        break;
      case 57:
        keyDown[9] = true;
        keyPressed[9] = true;
        break;
      default:
        break;
    }
  }

  /**
   * Creates the canvas lazily on first use; the constructor also assigns instance, so the field is
   * set before construction returns.
   */
  public static GameCanvas getInstance() {
    if (instance == null) {
      instance = new GameCanvas();
    }

    return instance;
  }

  /**
   * Each active page slot advances one frame. Slot 0 drifts left and slot 1 drifts right by one
   * pixel, and both rise one pixel. After frame 4 the slot returns to -1 and becomes free; for
   * example, tryAcquireBand(1, 100, 50) followed by five calls leaves slot 0 free at x 95, y 45.
   */
  public final void advanceBands() {
    if (reducedAssets) {
      return;
    }

    for (int index = 0; index < 2; index++) {
      if (this.pageFrame[index] != -1) {
        this.pageFrame[index]++;
        if (this.pageFrame[index] >= 5) {
          this.pageFrame[index] = -1;
        }

        if (index == 0) {
          this.pageX[index]--;
        } else {
          this.pageX[index]++;
        }

        this.pageTimer[index]--;
      }
    }
  }

  @Override
  public final void run() {
    try {
      // Short pause before the loop starts; running is set only afterwards.
      Thread.sleep(10L);
    } catch (InterruptedException e) {
    }

    running = true;
    while (running) {
      try {
        long frameStart;
        // Produces a one-frame pulse. When 780 ms have passed and the flag was false, it turns
        // true; on the next frame the else branch turns it false again. slowTickReady below works
        // the same way on a 7800 ms period.
        if (((frameStart = System.currentTimeMillis()) - blinkTimestamp >= 780L) && (!(blinkReady))) {
          blinkTimestamp = frameStart;
          blinkReady = true;
        } else {
          blinkReady = false;
        }

        if (((frameStart - slowTimestamp) >= 7800L) && (!(slowTickReady))) {
          slowTimestamp = frameStart;
          slowTickReady = true;
        } else {
          slowTickReady = false;
        }

        if (shakeTimer > 0) {
          shakeTimer--;
        }

        // menuState cycles through 0..59, one step per frame.
        if (++MenuScreen4.menuState >= 60) {
          MenuScreen4.menuState = 0;
        }

        // The idle check runs once every 10001 frames (about 350 seconds at 35 ms per frame). The
        // app closes only if the login screen is showing and no input arrived in the last 20
        // seconds.
        if (++frameCounter > 10000) {
          if (((System.currentTimeMillis() - lastInputTime) > 20000L) && (currentScreen == loginScreen)) {
            GameMidlet.instance.notifyDestroyed();
          }

          frameCounter = 0;
        }

        if (currentScreen != null) {
          // Input goes to the overlay if one is open, otherwise to the visible dialog panel. The
          // current screen's onEnter still runs each frame unless paused, and updateSoftKeys
          // always runs.
          if (overlay != null) {
            overlay.processPresses();
          } else if (dialogPanel.visible) {
            dialogPanel.update();
            dialogPanel.handleInput();
          }

          if (!(paused)) {
            currentScreen.onEnter();
          }

          currentScreen.updateSoftKeys();
        }

        long now = System.currentTimeMillis();
        // pending is cleared before the command is run, so a throwing handler cannot make it fire
        // again; only ids above zero are dispatched.
        if ((DelayedCommand.pending) && (now > DelayedCommand.dueTime)) {
          DelayedCommand.pending = false;
          try {
            if (DelayedCommand.commandId > 0) {
              GameScreen.getInstance().handleCommand(DelayedCommand.commandId, null);
            }
          } catch (Exception e) {
          }
        }

        // The alert hides on the frame its countdown reaches exactly zero; a value of zero or less
        // leaves the alert alone.
        if (AlertDialog.timeoutTicks > 0 && --AlertDialog.timeoutTicks == 0) {
          AlertDialog.hide();
        }

        if (resetRequested) {
          resetGameState();
        }

        SystemMonitor.checkTimeout();
        ActivationState.checkDeadline();
        MessageSender.flushPending();
        // serviceRepaints blocks until paint has run, so elapsed below includes the drawing time
        // of this frame.
        Display2.instance.repaint();
        Display2.instance.serviceRepaints();
        long elapsed = System.currentTimeMillis() - frameStart;
        // Frame budget is GameLoop.retryDelay when positive, else 35 ms; for example, elapsed 12
        // sleeps 23 ms, and elapsed 40 sleeps only 1 ms so other threads still get time.
        long frameTime = GameLoop.retryDelay > 0 ? GameLoop.retryDelay : 35L;
        long sleepTime = elapsed < frameTime ? frameTime - elapsed : 1L;
        try {
          if (elapsed < frameTime) {
            Thread.sleep(sleepTime);
            continue;
          }

          Thread.sleep(1L);
        } catch (InterruptedException e) {
        }
      } catch (Exception e) {
        // Any exception inside a frame costs a one-second pause, and the loop then carries on
        // because running is unchanged.
        try {
          Thread.sleep(1000L);
        } catch (InterruptedException e1) {
        }
      }
    }
  }

  /**
   * Picks one of three 16x16 cells stacked vertically, cycling with frameCounter; frame << 4 is
   * the cell's y, so frameCounter 7 gives 7 % 3 = 1 and a source y of 16.
   */
  public static void drawTitleFrame(int x, int y, ScaledGraphics canvas, boolean flag) {
    int frame = frameCounter % 3;
    canvas.drawImageRegion(titleImage, 0, frame << 4, 16, 16, 0, x, y, 3);
  }

  /**
   * Restores the 500-character limit that some commands narrow (88836 sets 6) on every dialog text
   * field, then drops the overlay; the field text itself is not cleared here.
   */
  public static void clearOverlays() {
    if (inputDialog != null) {
      inputDialog.field.setMaxLength(500);
    }

    if (nameDialog != null) {
      nameDialog.firstField.setMaxLength(500);
      nameDialog.secondField.setMaxLength(500);
    }

    overlay = null;
  }

  public static void showLoadingDialog() {
    // Timed overlay with no buttons and the icon shown, used while waiting on the server.
    menuScreen.timer = 500;
    menuScreen.setup(Texts.waitMessage, null, null, null);
    overlay = menuScreen;
    menuScreen.showIcon = true;
  }

  public static void showChoiceDialog(String text, int acceptCommand, Object acceptData, int cancelCommand, Object cancelData) {
    textPrefix.concat(String.valueOf(cancelCommand));
    // Three-button layout: accept on the left, an empty-labelled middle button sending the same
    // accept command, and cancel on the right.
    menuScreen.setup(text, new Button(Texts.acceptLabel, instance, acceptCommand, acceptData), new Button("", instance, acceptCommand, acceptData), new Button(Texts.cancelLabel, instance, cancelCommand, cancelData));
    overlay = menuScreen;
  }

  public void resetGameState() {
    // The flag is cleared first, so even if a later step throws, the run loop does not call this
    // again every frame.
    this.resetRequested = false;
    // Activates the session screen, then clears player and screen state, places the camera at x
    // 100, rebuilds the background with setLevel and empties the four entity lists. An exception
    // skips the remaining steps silently.
    gameSession.activate();
    try {
      Player.clearAll();
      GameScreen.reset();
      GameScreen.clearCaches();
      clearOverlays();
      AlertDialog.hide();
      GameScreen.setActive(true);
      GameScreen.cameraX = 100;
      setLevel(GameControl.backgroundType);
      GameScreen.entityList.removeAllElements();
      GameScreen.effectList.removeAllElements();
      GameScreen.itemList.removeAllElements();
      GameScreen.textList.removeAllElements();
      Player.selected = null;
      return;
    } catch (Exception e) {
      return;
    }
  }

  @Override
  public final void handleCommand(int command, Object data) {
    switch (command) {
      case 1608:
        PacketSender.instance().sendKeyValue(nameDialog.firstField.getText(), nameDialog.secondField.getText(), (byte) 0);
        clearOverlays();
        return;
      case 1700:
        PacketSender.instance().sendShortStringByte((short) 100, inputDialog.field.getText(), GameScreen.selectedType);
        clearOverlays();
        break;
      case 2024:
        GameLoader.instance.verify();
        return;
      case 8880:
        clearOverlays();
        menuController.activate();
        return;
      case 8881:
        SaveSlots.submit((String) data);
        overlay = null;
        return;
      case 8882:
        overlay = null;
        return;
      case 8883: {
        // data is the two-element vector built by showItemDialog: a Short slot id, then the slot
        // name.
        short slotId = (Short) ((SyncVector) data).elementAt(0);
        SaveSlots.submitWithId((String) ((SyncVector) data).elementAt(1), slotId);
        overlay = null;
        return;
      }
      case 8884:
        clearOverlays();
        gameSession.activate();
        return;
      case 8885:
        // notifyDestroyed is followed by System.exit so the process ends even if the platform
        // keeps it alive.
        GameMidlet.instance.notifyDestroyed();
        System.exit(-1);
        return;
      case 8886:
        // Confirmation before returning to the menu: the first button issues 8880 (clear overlays
        // and open the main menu), the second issues 8882 (just close).
        showDialog(Texts.returnToMenuText, new Button(Texts.returnToMenuLabel, instance, 8880, null), new Button(Texts.cancelLabel, instance, 8882, null));
        return;
      case 8887: {
        clearOverlays();
        int value = (Integer) data;
        PacketSender.instance().sendIntN(value);
        return;
      }
      case 8888: {
        int value = (Integer) data;
        PacketSender.instance().sendIntU(value);
        clearOverlays();
        return;
      }
      case 8889: {
        String text = (String) data;
        clearOverlays();
        PacketSender.instance().sendStringJ(text);
        return;
      }
      case 8890:
        clearOverlays();
        PacketSender.instance().sendByteK((Integer) data);
        return;
      case 8891:
        PacketSender.instance().sendByteK(0);
        overlay = null;
        return;
      case 9996:
        (new MainMenuScreen2()).activate();
        return;
      case 10792:
        (new MainMenuScreen2()).activate();
        return;
      case 16081:
        PacketSender.instance().sendKeyValue(nameDialog.firstField.getText(), nameDialog.secondField.getText(), (byte) 1);
        clearOverlays();
        return;
      case 88810: {
        int value = (Integer) data;
        clearOverlays();
        PacketSender.instance().sendIntG(value);
        return;
      }
      case 88811:
        clearOverlays();
        PacketSender.instance().sendResetA();
        return;
      case 88812: {
        Player player = (Player) data;
        clearOverlays();
        PacketSender.instance().sendIntV(player.id);
        return;
      }
      case 88813: {
        clearOverlays();
        ItemEntry[] entries = (ItemEntry[]) data;
        PacketSender.instance().sendEntries(entries);
        return;
      }
      case 88814: {
        ItemEntry[] entries = (ItemEntry[]) data;
        clearOverlays();
        PacketSender.instance().sendEntriesAlt(entries);
        return;
      }
      case 88815: {
        GameScreen.getInstance();
        GameScreen.refresh();
        return;
      }
      case 88816:
        PacketSender.instance().sendStringPair(nameDialog.firstField.getText(), nameDialog.secondField.getText());
        clearOverlays();
        return;
      case 88817:
        // Sends the NPC template id when the player has an NPC target, otherwise 0, together with
        // the panel's selected index.
        if (Player.getInstance().npc != null) {
          PacketSender.instance().sendThreeBytesA((byte) 0, Player.getInstance().npc.template.id, dialogPanel.selectedIndex, 0);
          return;
        }

        PacketSender.instance().sendThreeBytesA((byte) 0, 0, dialogPanel.selectedIndex, 0);
        return;
      case 88818: {
        short value = (Short) data;
        PacketSender.instance().sendShortStringB(value, inputDialog.field.getText());
        clearOverlays();
        return;
      }
      case 88819: {
        short value = (Short) data;
        PacketSender.instance().sendShortOnly(value);
        GameScreen.getInstance().refreshItems();
        return;
      }
      case 88820: {
        // options[0] is not offered. Each later option becomes a button carrying the current
        // selection as data; for example, {"a","b","c"} yields buttons "b" and "c". With one
        // option or none, the choice is sent at once, and nothing happens without an NPC target.
        String[] options = (String[]) data;
        if (Player.getInstance().npc == null) {
          return;
        }

        Integer selected = new Integer(dialogPanel.selectedIndex);
        if (options.length <= 1) {
          SpeechBubble.create("", 1, Player.getInstance().npc);
          PacketSender.instance().sendThreeBytesA((byte) 0, Player.getInstance().npc.template.id, selected.intValue(), 0);
          return;
        }

        SyncVector items = new SyncVector();
        for (int index = 0; index < options.length - 1; index++) {
          items.addElement(new Button(options[index + 1], instance, 88821, selected));
        }

        dialogPanel.setItems(items);
        dialogPanel.show();
        return;
      }
      case 88821: {
        // data is the selection captured when the sub-menu was built; the panel's current
        // selectedIndex is sent as the sub-choice.
        int option = (Integer) data;
        SpeechBubble.create("", 1, Player.getInstance().npc);
        PacketSender.instance().sendThreeBytesA((byte) 0, Player.getInstance().npc.template.id, option, dialogPanel.selectedIndex);
        return;
      }
      case 88822: {
        SpeechBubble.create("", 1, Player.getInstance().npc);
        PacketSender.instance().sendThreeBytesA((byte) 0, Player.getInstance().npc.template.id, dialogPanel.selectedIndex, 0);
        return;
      }
      case 88823:
        showWarningDialog(Texts.firstNotice);
        return;
      case 88824:
        showWarningDialog(Texts.secondNotice);
        return;
      case 88825:
        showWarningDialog(Texts.thirdNotice);
        return;
      case 88826:
        showWarningDialog(Texts.fourthNotice);
        return;
      case 88827:
        showWarningDialog(Texts.fifthNotice);
        return;
      case 88828:
        showWarningDialog(Texts.sixthNotice);
        return;
      case 88829: {
        String text;
        // An empty field is ignored and the input overlay stays open; otherwise the text goes out
        // with the int and a wait dialog replaces the input.
        if ((text = inputDialog.field.getText()).equals("")) {
          return;
        }

        PacketSender.instance().sendStringIntB(text, ((Integer) data).intValue());
        showRetryDialog();
        return;
      }
      case 88830: {
        int value = (Integer) data;
        clearOverlays();
        PacketSender.instance().sendIntX(value);
        return;
      }
      case 88831: {
        int value = (Integer) data;
        clearOverlays();
        PacketSender.instance().sendIntJ(value);
        return;
      }
      case 88832: {
        String text = inputDialog.field.getText();
        clearOverlays();
        if (!(text.equals(""))) {
          PacketSender.instance().sendStringL(text);
          return;
        }

        break;
      }
      case 88833: {
        String text = inputDialog.field.getText();
        clearOverlays();
        if (!(text.equals(""))) {
          try {
            int amount = Integer.parseInt(text);
            // The amount must lie between 0 and the player's money inclusive; with money 500,
            // "600" shows the not-enough notice and "abc" is silently dropped by the catch.
            if (Player.getInstance().money >= amount && amount >= 0) {
              PacketSender.instance().sendIntR(amount);
              return;
            }

            NoticeTicker.enqueue(Texts.notEnoughText, 20, BitmapFont.jumboFont);
            return;
          } catch (Exception e) {
            return;
          }
        }

        break;
      }
      case 88834: {
        String text = inputDialog.field.getText();
        clearOverlays();
        if (!(text.equals(""))) {
          try {
            int amount;
            // Only amounts above zero are sent; zero, negatives and non-numbers are dropped
            // without a message.
            if ((amount = Integer.parseInt(text)) <= 0) {
              return;
            }

            PacketSender.instance().sendIntK(amount);
            return;
          } catch (Exception e) {
            return;
          }
        }

        break;
      }
      case 88835: {
        int itemIndex = Integer.parseInt((String) data);
        int amount = Integer.parseInt(inputDialog.field.getText());
        overlay = null;
        // The amount must be strictly between 0 and the item's quantity; with quantity 10, values
        // 1..9 are sent and 10 shows the invalid-amount warning.
        if ((amount > 0) && (amount < Player.getInstance().items[itemIndex].quantity)) {
          PacketSender.instance().sendByteInt(itemIndex, amount);
          return;
        }

        showWarningDialog(Texts.invalidAmountText);
        return;
      }
      case 88836:
        // Narrows the input to six characters for the code prompt; its submit button issues
        // 888361, and clearOverlays later restores the limit.
        inputDialog.field.setMaxLength(6);
        inputDialog.open(Texts.codePrompt, new Button(Texts.submitLabel, instance, 888361, null), 1);
        return;
      case 88837: {
        String text = inputDialog.field.getText();
        clearOverlays();
        try {
          PacketSender.instance().sendIntM(Integer.parseInt(text.trim()));
          return;
        } catch (Exception e) {
          return;
        }
      }
      case 88838: {
        String first = nameDialog.firstField.getText().trim();
        String second = nameDialog.secondField.getText().trim();
        clearOverlays();
        // Both entries need at least six characters and numeric values of at least 99999; "123456"
        // passes, while "012345" parses to 12345 and gets the too-small warning.
        if (first.length() >= 6 && second.length() >= 6) {
          try {
            int firstNumber = Integer.parseInt(first);
            int secondNumber = Integer.parseInt(second);
            if (firstNumber >= 99999 && secondNumber >= 99999) {
              PacketSender.instance().sendIntPair(firstNumber, secondNumber);
              return;
            }

            showWarningDialog(Texts.numberTooSmallText);
            return;
          } catch (Exception e) {
            showWarningDialog(Texts.invalidNumberText);
            return;
          }
        }

        showWarningDialog(Texts.tooShortText);
        return;
      }
      case 88839: {
        String text = inputDialog.field.getText();
        clearOverlays();
        try {
          // The parse only validates the text; the confirmation dialog carries the raw text as
          // data, and 888391 parses it again before sending.
          Integer.parseInt(text);
          showChoiceDialog(Texts.confirmNumberText, 888391, text, 8882, null);
          return;
        } catch (Exception e) {
          NoticeTicker.enqueue(Texts.notANumberText, 20, BitmapFont.jumboFont);
          return;
        }
      }
      case 88840: {
        Player player = (Player) data;
        clearOverlays();
        PacketSender.instance().sendIntQ(player.id);
        return;
      }
      case 88841: {
        Player player = (Player) data;
        clearOverlays();
        PacketSender.instance().sendIntP(player.id);
        return;
      }
      case 88842:
        PacketSender.instance().sendQueryG();
        return;
      case 88843: {
        String text = inputDialog.field.getText();
        clearOverlays();
        if (text.equals("")) {
          showWarningDialog(Texts.emptyInputText);
          return;
        }

        PacketSender.instance().sendStringQuery(text);
        return;
      }
      case 888181: {
        short value = (Short) data;
        PacketSender.instance().sendShortString((short) value, inputDialog.field.getText());
        clearOverlays();
        return;
      }
      case 888361: {
        String text = inputDialog.field.getText();
        clearOverlays();
        // At least six characters are required before parsing; a longer non-numeric entry gets the
        // invalid-number warning.
        if (text.length() >= 6 && !text.equals("")) {
          try {
            PacketSender.instance().sendIntS(Integer.parseInt(text));
            return;
          } catch (Exception e) {
            showWarningDialog(Texts.invalidNumberText);
            return;
          }
        }

        showWarningDialog(Texts.tooShortText);
        return;
      }
      case 888391:
        try {
          clearOverlays();
          int value = Integer.parseInt((String) data);
          PacketSender.instance().sendIntB(value);
          return;
        } catch (Exception e) {
          return;
        }
      case 2042001:
        GameLoader.instance.showInfo();
        return;
      case 2042002: {
        // Rebuilds the screen objects before asking InitControl to reset and retry.
        overlay = null;
        initScreens();
        InitControl.getInstance().resetAndRetry();
        InitControl.getInstance();
        return;
      }
      case 13000712: {
        // Replaces the dialog panel's items with two buttons whose commands (13000713 and
        // 13000714) do nothing.
        SyncVector items = new SyncVector();
        items.addElement(new Button(menuItemOne, instance, 13000713, null));
        items.addElement(new Button(menuItemTwo, instance, 13000714, null));
        dialogPanel.setItems(items);
        return;
      }
      case 13000713:
        return;
      case 13000714:
        return;
      default:
        break;
    }

    // These codes are fields of MessageSender rather than constants, so they cannot be switch
    // labels and are compared after the switch.
    if (command == MessageSender.codeB) {
      clearOverlays();
      MessageSender.submitInput();
      return;
    }

    if (command == MessageSender.codeC) {
      clearOverlays();
      MessageSender.cancelPending();
      return;
    }

    if (command == MessageSender.codeD) {
      clearOverlays();
      MessageSender.resetLogin();
      return;
    }

    if (command == MessageSender.codeE) {
      overlay = null;
      GameLoader.pendingUrl = null;
      GameLoader.clearPending();
      return;
    }
  }

  /**
   * Re-reads the display size and recreates the login, session and dialog screens; the
   * MainMenuScreen3 instance is created but not stored.
   */
  public static void initScreens() {
    screenWidth = Display2.instance.getScaledWidth();
    screenHeight = Display2.instance.getScaledHeight();
    screenCenterX = screenWidth / 2;
    screenCenterY = screenHeight / 2;
    loginScreen = new RegistrationScreen();
    gameSession = new MenuScreen3();
    new MainMenuScreen3();
    inputDialog = new TextScreen();
    nameDialog = new ChoiceScreen();
  }

  public static void showTimedMessage(String text) {
    menuScreen.timer = 500;
    menuScreen.setup(text, null, null, null);
    overlay = menuScreen;
    menuScreen.showIcon = true;
  }

  @Override
  protected final void onReleased(int x, int y) {
    pointerDown = false;
    pointerActive = true;
    MenuScreen4.activeSoftKey = -1;
    pointerX = x;
    pointerY = y;
  }

  public static void sendClientInfo(int code) {
    // Builds prefix + version + ":" + build; only on the matching platform is a suffix added, A
    // when useAltStatus is true, else B.
    String info = statusPrefix + GameMidlet.version + ":" + GameMidlet.build;
    if (isPlatformMatch) {
      if (!useAltStatus) {
        info = info + statusSuffixB;
      } else {
        info = info + statusSuffixA;
      }
    }

    ClientInfo.getInstance().send(info);
  }

  public final void resumeFromPause() {
    // The reset is deferred: it runs on the next run-loop iteration rather than in the caller.
    paused = false;
    resetRequested = true;
  }

  public static void clearImageCache() {
    // Dropping these references lets the background images be reclaimed; drawBackground then falls
    // back to solid fills until setLevel reloads them.
    bandImages = null;
    backgroundImage = null;
    shadowImage = null;
  }

  public static void showConfirmDialog(String text) {
    menuScreen.setup(text, null, new Button(Texts.closeLabel, instance, 8882, null), null);
    overlay = menuScreen;
    menuScreen.showIcon = true;
  }

  public static boolean isIdleLongEnough() {
    // True once 800 ms have passed since the last key press or pointer press.
    if (System.currentTimeMillis() - lastInputTime >= 800L) {
      return true;
    }

    return false;
  }

  public static void drawBackground(ScaledGraphics canvas) {
    // Early cases, in order: first run or maxLevel 1 or 2 gives black, a transition flashes, and
    // missing bands give a solid bandColor. Only then are the per-level bands tiled.
    if (GameLoop.isFirstRun) {
      canvas.setColor(0);
      canvas.fillRect(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
      return;
    }

    if ((GameLoop.maxLevel == 1) || (GameLoop.maxLevel == 2)) {
      canvas.setColor(0);
      canvas.fillRect(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
      return;
    }

    if (inTransition) {
      // During a transition, frames with frameCounter % 10 equal to 8 or 9 are white and the other
      // eight are black, giving a short flash every ten frames.
      if (frameCounter % 10 > 7) {
        canvas.setColor(16777215);
      } else {
        canvas.setColor(0);
      }

      canvas.fillRect(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
      return;
    }

    if ((!(bandsReady)) || (reducedAssets) || (bandImages == null)) {
      canvas.setColor(bandColor);
      canvas.fillRect(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
      return;
    }

    // Only the top panelHeight is filled here; the bands below are expected to cover the rest.
    canvas.setColor(bandColor);
    canvas.fillRect(0, 0, GameScreen.viewWidth, panelHeight);
    int x;
    if ((currentLevel >= 0) && (currentLevel <= 1)) {
      if (bandImages[0] != null) {
        // Each band tiles from a negative start so scrolling stays seamless. With cameraX 100,
        // shift 1 and width 24, 50 % 24 = 2 gives x = -2, and tiles are drawn at -2, 22, 46 and so
        // on until viewWidth. Levels 0 and 1 use fixed shifts and widths (24, 24, 64, 192) instead
        // of bandShifts and bandSpeeds.
        for (x = -((GameScreen.cameraX >> 1) % 24); x < GameScreen.viewWidth; x += 24) {
          canvas.drawImage(bandImages[0], x, row0Y, 0);
        }
      }

      if (bandImages[1] != null) {
        for (x = -((GameScreen.cameraX >> 2) % 24); x < GameScreen.viewWidth; x += 24) {
          canvas.drawImage(bandImages[1], x, row1Y, 0);
        }
      }

      if (bandImages[3] != null) {
        for (x = -((GameScreen.cameraX >> 4) % 64); x < GameScreen.viewWidth; x += 64) {
          canvas.drawImage(bandImages[3], x, lowestRowY, 0);
        }
      }

      if (shadowImage != null) {
        canvas.drawImage(shadowImage, overlayX, hudOffsetY, 3);
      }

      if (backgroundImage != null) {
        for (x = 0; x < 2; x++) {
          canvas.drawImage(backgroundImage, scrollX[x], iconY[x], 3);
        }
      }

      if (bandImages[2] != null) {
        for (x = -((GameScreen.cameraX >> 3) % 192); x < GameScreen.viewWidth; x += 192) {
          canvas.drawImage(bandImages[2], x, upperRowY, 0);
        }
      }
    } else if ((currentLevel >= 2) && (currentLevel <= 6)) {
      // Levels 2..6 draw the shadow and background copies first. Bands follow only for levels
      // 3..6, from band 3 down to band 0, so the nearer bands are drawn last.
      if (shadowImage != null) {
        canvas.drawImage(shadowImage, overlayX, hudOffsetY, 3);
      }

      if (backgroundImage != null) {
        for (x = 0; x < scrollX.length; x++) {
          canvas.drawImage(backgroundImage, scrollX[x], iconY[x], 3);
        }
      }

      if (currentLevel != 2) {
        if (bandImages[3] != null) {
          for (x = -((GameScreen.cameraX >> bandShifts[3]) % bandSpeeds[3]); x < GameScreen.viewWidth; x += bandSpeeds[3]) {
            canvas.drawImage(bandImages[3], x, lowestRowY, 0);
          }
        }

        if (bandImages[2] != null) {
          for (x = -((GameScreen.cameraX >> bandShifts[2]) % bandSpeeds[2]); x < GameScreen.viewWidth; x += bandSpeeds[2]) {
            canvas.drawImage(bandImages[2], x, upperRowY, 0);
          }
        }

        if (bandImages[1] != null) {
          for (x = -((GameScreen.cameraX >> bandShifts[1]) % bandSpeeds[1]); x < GameScreen.viewWidth; x += bandSpeeds[1]) {
            canvas.drawImage(bandImages[1], x, middleRowY, 0);
          }
        }

        if (bandImages[0] != null) {
          for (x = -((GameScreen.cameraX >> bandShifts[0]) % bandSpeeds[0]); x < GameScreen.viewWidth; x += bandSpeeds[0]) {
            canvas.drawImage(bandImages[0], x, bottomRowY, 0);
          }
        }
      }
    } else if ((currentLevel >= 7) && (currentLevel <= 16)) {
      // Levels 7..16 first repaint the whole view. Level 8 skips bands 3 and 2; levels 11 and 12
      // pin band 3 to the bottom of the view and skip bands 2 and 1; level 14 lowers band 2 by 12
      // pixels; map 52 skips band 1.
      canvas.setColor(bandColor);
      canvas.fillRect(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
      if (currentLevel != 8 && bandImages[3] != null) {
        for (x = -((GameScreen.cameraX >> bandShifts[3]) % bandSpeeds[3]); x < GameScreen.viewWidth; x += bandSpeeds[3]) {
          if ((currentLevel != 11) && (currentLevel != 12)) {
            canvas.drawImage(bandImages[3], x, lowestRowY, 0);
          } else {
            canvas.drawImage(bandImages[3], x, GameScreen.viewHeight - ScaledGraphics.imageHeight(bandImages[3]), 0);
          }
        }
      }

      if (currentLevel != 8 && currentLevel != 11 && currentLevel != 12 && bandImages[2] != null) {
        if (GameControl.mapId == 45) {
          canvas.drawImage(bandImages[2], GameScreen.viewWidth, upperRowY, 0);
        } else {
          for (x = -((GameScreen.cameraX >> bandShifts[2]) % bandSpeeds[2]); x < GameScreen.viewWidth; x += bandSpeeds[2]) {
            if (currentLevel == 14) {
              canvas.drawImage(bandImages[2], x, upperRowY + 12, 0);
            } else {
              canvas.drawImage(bandImages[2], x, upperRowY, 0);
            }
          }
        }
      }

      if ((currentLevel != 11) && (currentLevel != 12) && (bandImages[1] != null) && (GameControl.mapId != 52)) {
        for (x = -((GameScreen.cameraX >> bandShifts[1]) % bandSpeeds[1]); x < GameScreen.viewWidth; x += bandSpeeds[1]) {
          canvas.drawImage(bandImages[1], x, middleRowY, 0);
        }
      }

      if ((GameControl.mapId == 45) || (GameControl.mapId == 55)) {
        // Maps 45 and 55 fill everything from 20 pixels below bottomRowY down with one solid
        // colour before band 0 is drawn over it.
        canvas.setColor(1114112);
        canvas.fillRect(0, bottomRowY + 20, GameScreen.viewWidth, GameScreen.viewHeight);
      }

      if (bandImages[0] != null) {
        for (x = -((GameScreen.cameraX >> bandShifts[0]) % bandSpeeds[0]); x < GameScreen.viewWidth; x += bandSpeeds[0]) {
          canvas.drawImage(bandImages[0], x, bottomRowY, 0);
        }
      }

      if (backgroundImage != null) {
        if ((currentLevel != 13) && (currentLevel != 15)) {
          for (x = 0; x < 2; x++) {
            canvas.drawImage(backgroundImage, scrollX[x], iconY[x], 3);
          }

          return;
        }

        // Levels 13 and 15 draw the background copies 130 pixels higher than their stored iconY.
        for (x = 0; x < 2; x++) {
          canvas.drawImage(backgroundImage, scrollX[x], iconY[x] - 130, 3);
        }
      }
    }
  }

  public static void showDialog(String text, Button button) {
    // Single centred button; the left and right slots stay empty.
    menuScreen.setup(text, null, button, null);
    overlay = menuScreen;
  }

  public final void showTwoButtonDialog(String acceptLabel, String cancelLabel, String acceptData, String text) {
    // The accept button carries acceptData as a String, which command 8881 passes to
    // SaveSlots.submit.
    menuScreen.setup(text, new Button(acceptLabel, this, 8881, acceptData), null, new Button(cancelLabel, this, 8882, null));
    overlay = menuScreen;
  }

  private static void loadIconImages() {
    if (reducedAssets) {
      return;
    }

    // Icon names are prefix + index + suffix for indexes 0..2; both touch slots start free (-1).
    iconImages = new Image[3];
    for (int index = 0; index < 3; index++) {
      iconImages[index] = loadImage(iconImagePrefix + index + imageSuffix);
    }

    touchX = new int[2];
    touchY = new int[2];
    touchSlots = new int[2];
    touchSlots[0] = (touchSlots[1] = -1);
  }

  public static void clearKeyState() {
    // Clears only the press edge flags and the tap marker; held keyDown state and keyReleased are
    // left as they are.
    for (int index = 0; index < 14; index++) {
      keyPressed[index] = false;
    }

    pointerActive = false;
  }

  public static boolean isPointerInRect(int x, int y, int width, int height, ListScroller scroller) {
    // The pointer is shifted by the scroller offset so it can be tested against content
    // coordinates. Bounds are inclusive on both ends, so x 10 with width 20 accepts 10..30.
    int pointX = pointerX + scroller.currentX;
    int pointY = scroller.currentY + pointerY;
    if ((!(pointerDown)) && (!(pointerActive))) {
      return false;
    }

    if ((pointX >= x) && (pointX <= x + width) && (pointY >= y) && (pointY <= y + height)) {
      return true;
    }

    return false;
  }

  @Override
  protected final void onKeyReleased(int keyCode) {
    lastKeyCode = 0;
    switch (keyCode) {
      case -39:
      case -2:
        keyDown[8] = false;
        return;
      case -38:
      case -1:
        keyDown[2] = false;
        return;
      case -22:
      case -7:
        keyDown[13] = false;
        keyReleased[13] = true;
        return;
      case -21:
      case -6:
        keyDown[12] = false;
        keyReleased[12] = true;
        return;
      case -5:
      case 10:
        keyDown[5] = false;
        keyReleased[5] = true;
        return;
      case -4:
        keyDown[6] = false;
        return;
      case -3:
        keyDown[4] = false;
        return;
      case 35:
        keyDown[11] = false;
        keyReleased[11] = true;
        return;
      case 42:
        keyDown[10] = false;
        keyReleased[10] = true;
        return;
      case 48:
        keyDown[0] = false;
        keyReleased[0] = true;
        return;
      case 49:
        if ((currentScreen == GameScreen.instance) && (inputEnabled) && !ChatInput.getInstance().visible) {
          keyDown[1] = false;
          keyReleased[1] = true;
        }

        return;
      case 50:
        if ((currentScreen == GameScreen.instance) && (inputEnabled) && !ChatInput.getInstance().visible) {
          keyDown[2] = false;
          keyReleased[2] = true;
        }

        return;
      case 51:
        if ((currentScreen == GameScreen.instance) && (inputEnabled) && !ChatInput.getInstance().visible) {
          keyDown[3] = false;
          keyReleased[3] = true;
        }

        return;
      case 52:
        if ((currentScreen == GameScreen.instance) && (inputEnabled) && !ChatInput.getInstance().visible) {
          keyDown[4] = false;
          keyReleased[4] = true;
        }

        return;
      case 53:
        if ((currentScreen == GameScreen.instance) && (inputEnabled) && !ChatInput.getInstance().visible) {
          keyDown[5] = false;
          keyReleased[5] = true;
        }

        break;
      case 54:
        if ((currentScreen == GameScreen.instance) && (inputEnabled) && !ChatInput.getInstance().visible) {
          keyDown[6] = false;
          keyReleased[6] = true;
        }

        return;
      case 55:
        keyDown[7] = false;
        keyReleased[7] = true;
        return;
      case 56:
        if ((currentScreen == GameScreen.instance) && (inputEnabled) && !ChatInput.getInstance().visible) {
          keyDown[8] = false;
          keyReleased[8] = true;
        }

        return;
      case 57:
        keyDown[9] = false;
        keyReleased[9] = true;
        return;
      default:
        break;
    }
  }

  // Decodes an embedded string; yields "" when the trailing checksum does not match.
  private static String decodeString(byte[] data) {
    // The last two bytes carry a 16-bit checksum, high byte first. Each output byte is the input
    // byte XOR (index * 13) XOR one key byte, minus another key byte, kept to eight bits.
    int length = data.length - 2;
    byte[] out = new byte[length];
    byte[] key = {};
    for (int index = 0; index < length; index++) {
      out[index] = (byte) ((data[index] & 0xff ^ index * 13 & 0xff ^ key[index * 7 + 3 & 0xf] & 0xff) - (key[index & 0xf] & 0xff)
          & 0xff);
    }

    int checksum = 0;
    for (int index = 0; index < length; index++) {
      // The checksum is a base-31 rolling hash over the decoded bytes, truncated to 16 bits after
      // every step.
      checksum = checksum * 31 + (out[index] & 0xff) & 0xffff;
    }

    if (checksum != ((data[length] & 0xff) << 8 | data[length + 1] & 0xff)) {
      return "";
    }

    try {
      return new String(out, 0, length, "UTF-8");
    } catch (Exception e) {
      return "";
    }
  }

  public static boolean isPointerOver(int x, int y, int width, int height) {
    // Screen-space test with inclusive edges; it succeeds only while the pointer is down or a tap
    // has just ended.
    if ((!(pointerDown)) && (!(pointerActive))) {
      return false;
    }

    if ((pointerX >= x) && (pointerX <= x + width) && (pointerY >= y) && (pointerY <= y + height)) {
      return true;
    }

    return false;
  }

  public static void clearKeyPressed() {
    // Clears the held keyDown flags for all 14 slots, unlike clearKeyState, which clears the edge
    // flags.
    for (int index = 0; index < 14; index++) {
      keyDown[index] = false;
    }
  }

  public static boolean isPointerInRectOffset(int x, int y, int width, int height) {
    // Converts the screen pointer to world coordinates by adding the camera position before the
    // inclusive rectangle test.
    int pointX = pointerX + GameScreen.cameraX;
    int pointY = GameScreen.cameraY + pointerY;
    if ((!(pointerDown)) && (!(pointerActive))) {
      return false;
    }

    if ((pointX >= x) && (pointX <= x + width) && (pointY >= y) && (pointY <= y + height)) {
      return true;
    }

    return false;
  }

  public static boolean tryAcquireTouch(int x, int y) {
    if (reducedAssets) {
      return false;
    }

    // Uses slot 0 when it is free, otherwise slot 1; if slot 1 is also taken the request is
    // refused and nothing is stored.
    int slot = touchSlots[0] == -1 ? 0 : 1;
    if (touchSlots[slot] != -1) {
      return false;
    }

    touchSlots[slot] = 0;
    touchX[slot] = x;
    touchY[slot] = y;
    return true;
  }

  public static void showDialog(String text, Button first, Button second) {
    // Two-button layout with buttons in the left and right slots and the middle left empty.
    menuScreen.setup(text, first, null, second);
    overlay = menuScreen;
  }

  public static void scrollBands() {
    if ((reducedAssets) || (backgroundImage == null)) {
      return;
    }

    // Copy i moves one pixel every (i + 2) * 8 frames: 16 frames for copy 0, 24 for copy 1, up to
    // 48 for the fifth copy of level 2. Once a copy passes viewWidth plus half the image width, it
    // restarts at minus half the width.
    for (int index = 0; index < scrollX.length; index++) {
      if (frameCounter % (index + 2 << 3) != 0) {
        continue;
      }

      scrollX[index]++;
      if (scrollX[index] <= GameScreen.viewWidth + (ScaledGraphics.imageWidth(backgroundImage) >> 1)) {
        continue;
      }

      scrollX[index] = (-(ScaledGraphics.imageWidth(backgroundImage) >> 1));
    }
  }

  public final boolean tryAcquireBand(int side, int x, int y) {
    if (reducedAssets) {
      return false;
    }

    // Side 1 uses slot 0 and any other value uses slot 1; a slot already animating refuses the
    // request.
    int slot = side == 1 ? 0 : 1;
    if (this.pageFrame[slot] != -1) {
      return false;
    }

    this.pageFrame[slot] = 0;
    this.pageX[slot] = x;
    this.pageTimer[slot] = y;
    return true;
  }

  @Override
  protected final void onDragged(int x, int y) {
    // pointerMoved, set true on press, is cleared once the drag strays 10 pixels or more on either
    // axis, so it stays true only for a pointer that has barely moved.
    if (MathUtil.abs(x - pointerStartX) >= 10 || MathUtil.abs(y - pointerStartY) >= 10) {
      pointerMoved = false;
    }

    pointerX = x;
    pointerY = y;
    // The index is advanced before writing, so the first drag after start lands in entry 1; it
    // wraps from 3 back to 0.
    if (++pointerIndex > 3) {
      pointerIndex = 0;
    }

    touchHistory[pointerIndex] = new Enemy(x, y);
  }

  public static Image loadImage(String name) {
    String path;
    // The path prefix depends on GameLoop.maxLevel: 2 uses the remote prefix, 1 the local prefix,
    // and anything else the scale prefix. A missing or unreadable image yields null, which callers
    // check before drawing.
    if (GameLoop.maxLevel == 2) {
      path = resourcePrefixRemote.concat(String.valueOf(name));
    } else if (GameLoop.maxLevel == 1) {
      path = resourcePrefixLocal.concat(String.valueOf(name));
    } else {
      path = "" + ScaledGraphics.scalePrefix + name;
    }

    Image image = null;
    try {
      image = Image.createImage(path);
    } catch (Exception e) {
    }

    return image;
  }

  @Override
  protected final void onPressed(int x, int y) {
    pointerDown = true;
    pointerMoved = true;
    lastInputTime = System.currentTimeMillis();
    pointerStartX = x;
    pointerStartY = y;
    pointerX = x;
    pointerY = y;
  }

  public static void showRetryDialog() {
    // Shows the wait text with a close button that issues 8882.
    showConfirmDialog(Texts.waitMessage);
  }

  public static boolean isInsideBandArea(int x, int y) {
    // Inclusive bounds against the camera view, with 30 extra pixels allowed below the bottom
    // edge.
    if (x < GameScreen.cameraX) {
      return false;
    }

    if (x > GameScreen.cameraX + GameScreen.viewWidth) {
      return false;
    }

    if (y < GameScreen.cameraY) {
      return false;
    }

    if (y <= GameScreen.cameraY + GameScreen.viewHeight + 30) {
      return true;
    }

    return false;
  }

  private static void initStrings() {
    // Every resource name, key and menu label used by the constructor, setLevel and the dialogs is
    // filled here from encoded bytes.
    systemPropertyKey = decodeString(new byte[]{});
    propertyPrefix = decodeString(new byte[]{});
    frameImagePrefix = decodeString(new byte[]{});
    imageSuffix = decodeString(new byte[]{});
    titleImageName = decodeString(new byte[]{});
    buttonImagePrefix = decodeString(new byte[]{});
    byte[] recordKeyData = new byte[12];
    recordKeyData[0] = 75;
    recordKeyData[1] = -122;
    recordKeyData[2] = 54;
    recordKeyData[3] = 19;
    recordKeyData[4] = -66;
    recordKeyData[5] = -65;
    recordKeyData[6] = 104;
    recordKeyData[7] = 67;
    recordKeyData[8] = 33;
    recordKeyData[9] = -127;
    recordKeyData[11] = -12;
    saveRecordKey = decodeString(recordKeyData);
    statusPrefix = decodeString(new byte[]{});
    statusSuffixB = decodeString(new byte[]{});
    statusSuffixA = decodeString(new byte[]{});
    tileImagePrefix = decodeString(new byte[]{});
    case10ImageName = decodeString(new byte[]{});
    case12ImageName = decodeString(new byte[]{});
    backgroundImageName = decodeString(new byte[]{});
    overlayImageName = decodeString(new byte[]{});
    case2BackgroundName = decodeString(new byte[]{});
    case2OverlayName = decodeString(new byte[]{});
    case13ImageName = decodeString(new byte[]{});
    textPrefix = decodeString(new byte[]{});
    resourcePrefixRemote = decodeString(new byte[]{});
    resourcePrefixLocal = decodeString(new byte[]{});
    iconImagePrefix = decodeString(new byte[]{});
    menuItemOne = decodeString(new byte[]{});
    menuItemTwo = decodeString(new byte[]{});
  }

  public static void updateTransition() {
    // While transitioning, each call lowers bannerTimer, and the transition ends when it drops
    // below zero; starting at 3, the fourth call ends it.
    if ((inTransition) && (--bannerTimer < 0)) {
      inTransition = false;
    }
  }

  public static void showWarningDialog(String text) {
    // Warning with a single OK button that issues 8882, which only closes the overlay.
    menuScreen.setup(text, null, new Button(Texts.okLabel, instance, 8882, null), null);
    overlay = menuScreen;
  }

  public final void showItemDialog(String acceptLabel, String cancelLabel, short slotId, String slotName, String text) {
    // Packs the slot id and name into the vector that command 8883 unpacks in that order.
    SyncVector slotData = new SyncVector();
    slotData.addElement(new Short(slotId));
    slotData.addElement(slotName);
    menuScreen.setup(text, new Button(acceptLabel, this, 8883, slotData), null, new Button(cancelLabel, this, 8882, null));
    overlay = menuScreen;
  }

  public static void showIntDialog(String text, int command, Object data) {
    // The OK button is placed 35 pixels left of centre and 50 pixels above the bottom edge, and
    // issues the given command with null data.
    menuScreen.setup(text, null, new Button(Texts.okLabel, instance, command, null, screenWidth / 2 - 35, screenHeight - 50), null);
    overlay = menuScreen;
  }

  @Override
  protected final void paint(Graphics target) {
    try {
      // The screen is drawn only when present and not paused. Afterwards the origin and clip are
      // reset so alerts and overlays draw in plain screen coordinates whatever the screen left
      // behind. Any exception drops the rest of the frame.
      graphics.graphics = target;
      if ((currentScreen != null) && (!(paused))) {
        currentScreen.render(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
      }

      graphics.translate(-graphics.getOriginX(), -graphics.getOriginY());
      graphics.setClip(0, 0, screenWidth, screenHeight);
      AlertDialog.render(graphics);
      if (overlay != null) {
        overlay.render(graphics);
      } else if (dialogPanel.visible) {
        dialogPanel.render(graphics);
      }

      GameScreen.drawOverlay(graphics);
      return;
    } catch (Exception e) {
      return;
    }
  }

  public static void setLevel(int level) {
    // The offsets raise or lower individual bands for particular levels. Levels not listed, such
    // as 0 and 1, keep the previous bandShifts, which levels 0 and 1 do not use anyway.
    int middleOffset = 0;
    int upperOffset = 0;
    int lowestOffset = 0;
    currentLevel = level;
    switch (level) {
      case 2:
        bandShifts = new int[] { 1, 2, 3, 4 };
        break;
      case 3:
        bandShifts = new int[] { 1, 2, 3, 4 };
        break;
      case 4:
        middleOffset = 9;
        upperOffset = 6;
        bandShifts = new int[] { 1, 2, 3, 4 };
        break;
      case 5:
        bandShifts = new int[] { 1, 1, 1, 1 };
        break;
      case 6:
        middleOffset = 12;
        bandShifts = new int[] { 1, 2, 3, 4 };
        break;
      case 7:
        bandShifts = new int[] { 1, 2, 3, 4 };
        break;
      case 8:
        bandShifts = new int[] { 1, 2, 3, 4 };
        break;
      case 9:
        middleOffset = 16;
        upperOffset = 10;
        lowestOffset = 6;
        bandShifts = new int[] { 1, 2, 3, 4 };
        break;
      case 10:
        bandShifts = new int[] { 1, 1, 1, 1 };
        break;
      case 11:
        bandShifts = new int[] { 1, 2, 3, 4 };
        break;
      case 12:
        bandShifts = new int[] { 1, 2, 3, 4 };
        break;
      case 13:
        middleOffset = 60;
        bandShifts = new int[] { 1, 2, 3, 4 };
        break;
      case 14:
        bandShifts = new int[] { 1, 2, 3, 4 };
        break;
      case 15:
        bandShifts = new int[] { 1, 2, 3, 4 };
        break;
      case 16:
        bandShifts = new int[] { 1, 2, 3, 4 };
        break;
      default:
        break;
    }

    // On first run no images are loaded. Every row sits at viewHeight, just below the visible
    // area, and drawBackground paints black until a later call loads a real level.
    if (GameLoop.isFirstRun) {
      bandColor = 0;
      bandImages = null;
      bandSpeeds = new int[4];
      backgroundImage = null;
      shadowImage = null;
      bandsReady = false;
      panelHeight = GameScreen.viewHeight;
      row0Y = GameScreen.viewHeight;
      row1Y = GameScreen.viewHeight;
      upperRowY = GameScreen.viewHeight;
      lowestRowY = GameScreen.viewHeight;
      bottomRowY = GameScreen.viewHeight;
      middleRowY = GameScreen.viewHeight;
      overlayX = (3 * GameScreen.viewWidth / 4);
      hudOffsetY = (panelHeight / 3);
      scrollX = new int[] { GameScreen.viewWidth / 3, 2 * GameScreen.viewWidth / 3 };
      iconY = new int[] { panelHeight / 2 - 8, panelHeight / 2 + 8 };
      return;
    }

    bandColor = Colors.backgroundColors[currentLevel];
    try {
      if (!(reducedAssets)) {
        bandImages = new Image[4];
        bandSpeeds = new int[4];
        // Tile names are prefix + band index + tile id + suffix, and a tile id of -1 leaves the
        // band empty. Each band's repeat step is its own image width.
        for (int band = 0; band < 4; band++) {
          try {
            if (Colors.tileIds[currentLevel][band] != -1) {
              bandImages[band] = loadImage(tileImagePrefix + band + Colors.tileIds[currentLevel][band] + imageSuffix);
            }
          } catch (Exception e) {
          }

          if (bandImages[band] != null) {
            bandSpeeds[band] = ScaledGraphics.imageWidth(bandImages[band]);
          }
        }

        if (currentLevel == 10) {
          bandImages[1] = loadImage(case10ImageName);
          bandImages[2] = loadImage(case10ImageName);
          bandSpeeds[1] = ScaledGraphics.imageWidth(bandImages[1]);
          bandSpeeds[2] = ScaledGraphics.imageWidth(bandImages[2]);
        }

        if (currentLevel == 12) {
          bandImages[3] = loadImage(case12ImageName);
          bandSpeeds[3] = ScaledGraphics.imageWidth(bandImages[3]);
        }

        // Levels 14..16 anchor the front bands to the screen bottom, 45 or 40 pixels higher on
        // non-pointer devices; levels 15 and 16 push the middle band 100 pixels down.
        if (currentLevel == 14) {
          if (hasPointer) {
            bottomRowY = (screenHeight - ScaledGraphics.imageHeight(bandImages[0]));
          } else {
            bottomRowY = (screenHeight - ScaledGraphics.imageHeight(bandImages[0]) - 45);
          }

          middleRowY = (bottomRowY - ScaledGraphics.imageHeight(bandImages[1]));
        }

        if ((currentLevel == 15) && (hasPointer)) {
          bottomRowY = (screenHeight - ScaledGraphics.imageHeight(bandImages[0]));
          middleRowY = (bottomRowY - ScaledGraphics.imageHeight(bandImages[1]) + 100);
        }

        if (currentLevel == 16) {
          if (hasPointer) {
            bottomRowY = (screenHeight - ScaledGraphics.imageHeight(bandImages[0]));
            middleRowY = (bottomRowY - ScaledGraphics.imageHeight(bandImages[1]) + 100);
          } else {
            bottomRowY = (screenHeight - ScaledGraphics.imageHeight(bandImages[0]) - 40);
            middleRowY = (bottomRowY - ScaledGraphics.imageHeight(bandImages[1]) + 100);
          }
        }
      }

      if ((currentLevel >= 0) && (currentLevel <= 1)) {
        backgroundImage = loadImage(backgroundImageName);
        shadowImage = loadImage(overlayImageName);
      } else {
        backgroundImage = null;
        shadowImage = null;
      }

      if (currentLevel == 2) {
        backgroundImage = loadImage(case2BackgroundName);
        shadowImage = loadImage(case2OverlayName);
      }

      if ((currentLevel == 7) || (currentLevel == 11) || (currentLevel == 12)) {
        if (GameControl.mapId == 20) {
          backgroundImage = null;
        } else {
          backgroundImage = loadImage(backgroundImageName);
        }
      }

      if ((level == 13) || (level == 15)) {
        backgroundImage = loadImage(case13ImageName);
      }
    } catch (Exception e) {
    }

    bandsReady = false;
    if (!(reducedAssets)) {
      bandsReady = true;
      // Rows stack upward from the bottom: with viewHeight 320 and band heights 40, 60 and 80,
      // row0Y is 280, row1Y 220, upperRowY 140, and panelHeight is 320 - 180 + 11 = 151.
      if ((bandImages[0] != null) && (bandImages[1] != null) && (bandImages[2] != null)) {
        panelHeight = (GameScreen.viewHeight - (ScaledGraphics.imageHeight(bandImages[0]) + ScaledGraphics.imageHeight(bandImages[1]) + ScaledGraphics.imageHeight(bandImages[2])) + 11);
      }

      if (bandImages[0] != null) {
        row0Y = (GameScreen.viewHeight - ScaledGraphics.imageHeight(bandImages[0]));
      }

      if (bandImages[1] != null) {
        row1Y = (row0Y - ScaledGraphics.imageHeight(bandImages[1]));
      }

      if (bandImages[2] != null) {
        upperRowY = (row1Y - ScaledGraphics.imageHeight(bandImages[2]));
      }

      if (bandImages[3] != null) {
        lowestRowY = (row1Y - ScaledGraphics.imageHeight(bandImages[3]) - 10);
      }

      // For levels 2..13 bands stack from bottomRowY, each level offset pushing its band back
      // down, and panelHeight ends at the top of the stack. Level 2 instead fills the whole screen
      // height.
      if ((currentLevel >= 2) && (currentLevel <= 13)) {
        int rowY;
        bottomRowY = rowY = GameScreen.viewHeight - ScaledGraphics.imageHeight(bandImages[0]);
        if (bandImages[1] != null) {
          rowY = rowY - ScaledGraphics.imageHeight(bandImages[1]) + middleOffset;
        }

        middleRowY = rowY;
        if (bandImages[3] != null) {
          rowY = rowY - ScaledGraphics.imageHeight(bandImages[3]) + lowestOffset;
        }

        lowestRowY = rowY;
        panelHeight = rowY;
        if (bandImages[2] != null) {
          upperRowY = middleRowY - ScaledGraphics.imageHeight(bandImages[2]) + upperOffset;
        }

        if (currentLevel == 2) {
          panelHeight = screenHeight;
        }
      }
    }

    int shift;
    if ((currentLevel >= 2) && (currentLevel <= 12)) {
      // Bands that end up above two-thirds of the view are pushed down. With viewHeight 320 the
      // target is 213, so middleRowY 220 gives -7, which is clamped to 0; middleRowY 180 gives a
      // shift of 33.
      shift = 2 * GameScreen.viewHeight / 3 - middleRowY;
    } else {
      shift = 2 * GameScreen.viewHeight / 3 - row1Y;
    }

    if (shift < 0) {
      shift = 0;
    }

    if (GameControl.mapId == 48 && GameControl.mapId == 51) {
      bottomRowY += shift;
    }

    if ((currentLevel >= 2) && (currentLevel <= 6)) {
      middleRowY += shift;
    }

    panelHeight += shift;
    row0Y += shift;
    row1Y += shift;
    upperRowY += shift;
    lowestRowY += shift;
    overlayX = (3 * GameScreen.viewWidth / 4);
    hudOffsetY = (panelHeight / 3);
    // Two background copies sit at one-third and two-thirds of the width, 8 pixels above and below
    // mid-panel; level 2 replaces them with five hand-placed copies.
    scrollX = new int[2];
    iconY = new int[2];
    scrollX[0] = (GameScreen.viewWidth / 3);
    iconY[0] = (panelHeight / 2 - 8);
    scrollX[1] = (2 * GameScreen.viewWidth / 3);
    iconY[1] = (panelHeight / 2 + 8);
    if (currentLevel == 2) {
      hudOffsetY = (panelHeight / 5);
      scrollX = new int[5];
      iconY = new int[5];
      scrollX[0] = (GameScreen.viewWidth / 3);
      iconY[0] = (panelHeight / 3 - 35);
      scrollX[1] = (3 * GameScreen.viewWidth / 4);
      iconY[1] = (panelHeight / 3 + 12);
      scrollX[2] = (GameScreen.viewWidth / 3 - 15);
      iconY[2] = (panelHeight / 3 + 12);
      scrollX[3] = (GameScreen.viewWidth / 15);
      iconY[3] = (panelHeight / 2 + 12);
      scrollX[4] = (2 * GameScreen.viewWidth / 3 + 25);
      iconY[4] = (panelHeight / 3 + 12);
    }

    if (!(reducedAssets)) {
      // Final per-level overrides run after the shift: level 8 ties the front rows to the floor,
      // level 10 stacks band 3 on band 2, and levels 11 and 12 put band 3 at the top.
      if (currentLevel == 8) {
        bottomRowY = middleRowY = GameScreen.floorY - 50;
      }

      if ((currentLevel == 10) && (bandImages[3] != null)) {
        lowestRowY = (upperRowY - ScaledGraphics.imageHeight(bandImages[3]));
      }

      if ((currentLevel == 11) || (currentLevel == 12)) {
        lowestRowY = 0;
      }
    }
  }

  public final void startThread() {
    // Starts the run loop on a new thread; running turns true only after the loop's initial 10 ms
    // pause.
    new Thread(this).start();
  }

  public static boolean isPointerInside(int x, int y, int width, int height) {
    // Same inclusive screen-space test as isPointerOver.
    if ((!(pointerDown)) && (!(pointerActive))) {
      return false;
    }

    if ((pointerX >= x) && (pointerX <= x + width) && (pointerY >= y) && (pointerY <= y + height)) {
      return true;
    }

    return false;
  }

  public final void drawBands(ScaledGraphics canvas) {
    if (reducedAssets) {
      return;
    }

    // Each active page slot is drawn with the frame image for its slot and frame, and only while
    // its position lies within the camera area tested by isInsideBandArea.
    for (int index = 0; index < 2; index++) {
      if (this.pageFrame[index] == -1) {
        continue;
      }

      if (isInsideBandArea(this.pageX[index], this.pageTimer[index])) {
        canvas.drawImage(frameImages[index][this.pageFrame[index]], this.pageX[index], this.pageTimer[index], 3);
      }
    }
  }
}
