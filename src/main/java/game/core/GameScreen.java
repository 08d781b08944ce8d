/*
 * Runs the game's single full-screen canvas: one background thread ticks timers, updates the
 * current screen and any overlay, then repaints and sleeps to keep a steady frame rate. Key and
 * pointer callbacks only record state in shared static arrays and fields, which screens read
 * during their update and clear with clearKeyPressed and clearKeyDown. Modal text dialogs are set
 * up on a shared MessageBox and shown by assigning it to overlay. Their buttons call back into
 * onAction with numeric codes, which either send a server packet or open a follow-up dialog.
 * setStage rebuilds the parallax background layers that drawBackground draws, and the constructor
 * must run before these because it sets the screen size and loads the images they use.
 */
package game.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only one instance is kept, in the static field instance, which clearAll creates lazily and every
 * dialog button uses as its callback target.
 */
public final class GameScreen extends GraphicsHandler implements Listener, Runnable {
	public static Image sideImage;
	/**
	 * Held state per logical key index 0..13, set when a key event arrives and cleared by the
	 * opposite event or by clearKeyDown.
	 */
	public static boolean[] keyDown;
	private static boolean platformMatched;
	private static int layer1BaseY;
	public static int pointerY;
	/**
	 * Per-slot y position of a slot effect; claimSlot stores its y argument here, and tickSlots
	 * moves it up one pixel per tick.
	 */
	private int[] slotStartX;
	/**
	 * Created by initGame, so resetGame and action 8884 depend on initGame having run first.
	 */
	public static GameMenu gameState;
	private static String pathPrefixB;
	private static int bgY;
	public static int pointerX;
	private static int touchIndex;
	public static boolean pausedFlag;
	private static String unusedPrefix;
	private boolean resetRequested;
	public static ServerUpdateReader platformCanvas;
	private static String tilePrefix;
	public static boolean hasLargeScreen;
	public static boolean pointerStartedFlag;
	private static String cloudPathB;
	private static String bannerPathB;
	public static int buttonWidth;
	public static int screenWidth;
	private static long lastTouchTime;
	private static int[] scrollShifts;
	private static String pathSuffix;
	private static String spinnerPath;
	public static boolean minuteTick;
	private static String buttonPrefix;
	private static String propertyPrefix;
	private static String menuLabelB;
	public static Colors resourceCache;
	private static String reportPrefix;
	private static int[] imageWidths;
	private static String layerPath10;
	public static int screenHeight;
	public static MainScreen2 soundManager;
	private static int[] claimedX;
	private static int layer3Y;
	public static int stepTimer;
	private static boolean hasLayers;
	/**
	 * Per-slot animation frame 0..4, or -1 when the slot is idle; both tickSlots and drawSlots
	 * skip idle slots.
	 */
	private int[] slotStartY;
	public static GameScreen instance;
	public static int halfHeight;
	public static int pressStartX;
	private static Image backgroundImage;
	private static int[] cloudX;
	public static MainScreen3 currentScreen;
	public static boolean running;
	private static String cloudPath;
	public static boolean pauseChecked;
	public static boolean hostFlag;
	public static int halfWidth;
	private static String recordStoreName;
	private static int[] claimedY;
	public static boolean hasSmallScreen;
	public static int pressStartY;
	/**
	 * When non-null, this screen takes updates, key events and drawing ahead of messageBox;
	 * clearOverlay and several actions set it back to null.
	 */
	public static Screen overlay;
	private static String menuLabelA;
	/**
	 * Ring of the last four pointer release points, indexed by touchIndex.
	 */
	private static Particle[] touchHistory;
	private static Image[] titleImages;
	private static long lastBlinkTime;
	private static int layer0Y;
	public static boolean paused;
	/**
	 * Per-slot x position; slot 0 drifts left and slot 1 drifts right while animating.
	 */
	private int[] slotX;
	private static String reportSuffixB;
	public static MessageBox textScreen;
	private static String propertyKey;
	public static Image midimg;
	public static int buttonHeight;
	public static int frameCounter;
	private static String cloudPathC;
	private static int frontLayerY;
	private static int bgX;
	private static Image[] stageImages;
	private static int layer1Y;
	public static int lastKey;
	private static String titleImagePrefix;
	private static int groundY;
	public static int styleIndex;
	public static boolean flashActive;
	public static boolean pointerEngaged;
	private static int[] cloudY;
	private static String layerPath12;
	/**
	 * Per-slot state for claimTouchSlot, where -1 means free and 0 means claimed.
	 */
	private static int[] claimState;
	public static Image[] overlayButtons;
	private static String reportSuffixA;
	/**
	 * Set when a key is released and never cleared by clearKeyPressed or clearKeyDown, unlike the
	 * other two key arrays.
	 */
	private static boolean[] keyReleased;
	public static Dialog messageBox;
	private static String bannerPath;
	public static boolean blinkToggle;
	/**
	 * Animation frames for the two slot effects, [slot][frame], with five frames per slot to match
	 * the 0..4 range of slotStartY.
	 */
	private static Image[][] slotImages;
	private Graphics2 painter = new Graphics2();
	public static boolean[] keyPressed;
	public static SingleInputScreen inputScreen;
	public static boolean pointerPressed;
	private static Image spinnerImage;
	public static boolean hasPointer;
	public static AccountScreen mainMenu;
	public static boolean inputEnabled;
	public static int flashTimer;
	private static String slotPrefix;
	private static String pathPrefixA;
	public static volatile int busyCounter;
	private static long lastMinuteTime;
	private static int layer2Y;
	public static boolean noRecordStore;
	private static Image cloudImage;
	public static InputScreen passwordScreen;
	public static Image[] buttonImages;
	private static int bgColor;
	public static boolean pressedGetNew;
	public static byte colorScheme;
	public static boolean loggingIn;

	static {
		// initStrings must run before anything else here because the constructor and loaders build
		// resource paths and property checks from the strings it fills.
		initStrings();
		noRecordStore = false;
		inputEnabled = true;
		hostFlag = true;
		flashActive = false;
		hasPointer = false;
		// All three key arrays have 14 entries to cover indices 0..13: digits 0..9 map to 0..9,
		// '*' to 10, '#' to 11, and the two extra codes to 12 and 13.
		keyPressed = new boolean[14];
		keyReleased = new boolean[14];
		keyDown = new boolean[14];
		// Four entries, matching the 0..3 wrap of touchIndex in onPointerReleased.
		touchHistory = new Particle[4];
		messageBox = new Dialog();
		new SyncVector();
		touchIndex = 0;
		buttonImages = new Image[2];
		// -1 matches no style range in drawBackground, so until setStage runs only a plain
		// background is drawn.
		styleIndex = -1;
		lastTouchTime = 0L;
		new SyncVector();
		pressedGetNew = false;
	}

	public GameScreen() {
		GameCanvas.instance.setFullScreenMode(true);
		GameCanvas.instance.setScreen(this);
		// Sizes are read after setFullScreenMode so they cover the whole display, not the area
		// left by a title or soft-key bar.
		screenWidth = GameCanvas.instance.getScaledWidth();
		screenHeight = GameCanvas.instance.getScaledHeight();
		halfWidth = screenWidth / 2;
		halfHeight = screenHeight / 2;
		// An empty key skips the System.getProperty call; a null property makes platformMatched
		// false, which later decides whether sendReport adds a suffix.
		String property = propertyKey.length() == 0 ? null : System.getProperty(propertyKey);
		platformMatched = property != null && property.indexOf(propertyPrefix) == 0;
		if (GameCanvas.instance.hasPointerEvents()) {
			hasPointer = true;
			// Both size flags can be true together; for example a 240-pixel-wide touch screen is
			// both large (>= 240) and small (< 320).
			if (screenWidth >= 240)
				hasLargeScreen = true;
			if (screenWidth < 320)
				hasSmallScreen = true;
		}
		textScreen = new MessageBox();
		// Displays 160 pixels tall or less get a tighter label gap and shorter buttons before any
		// layout is computed.
		if (screenHeight <= 160) {
			Colors.labelGap = 15;
			MainScreen3.buttonHeight = 17;
		}
		platformCanvas = new ServerUpdateReader();
		instance = this;
		System.gc();
		resourceCache = new Colors();

		if (!noRecordStore) {
			// slotImages is static, so its ten images load only on the first construction and
			// later instances reuse them.
			if (slotImages == null) {
				slotImages = new Image[2][5];
				for (int i = 0; i < 2; i++)
					for (int j = 0; j < 5; j++)
						slotImages[i][j] = loadImage(slotPrefix + i + j
								+ pathSuffix);
			}
			slotX = new int[2];
			slotStartX = new int[2];
			slotStartY = new int[2];
			// -1 marks both slots idle so tickSlots and drawSlots ignore them until claimSlot
			// starts one.
			slotStartY[1] = slotStartY[0] = -1;
		}
		loadSlotImages();
		StringTable.applyConfig(0);
		Settings2.resetSettings();
		// The blank 16x48 fallback matches the three 16x16 frames stacked vertically that
		// drawSpinner cuts out, so drawing never fails on a missing file.
		if ((spinnerImage = loadImage(spinnerPath)) == null)
			spinnerImage = Image.createImage(16, 48);
		if (hasPointer) {
			for (int i = 0; i < 2; i++)
				if ((buttonImages[i] = loadImage(buttonPrefix + i + pathSuffix)) == null)
					buttonImages[i] = Image.createImage(MainScreen3.buttonWidth, MainScreen3.buttonHeight);
			// The sizes of the first button image become the shared button size for layout.
			buttonWidth = Graphics2.getScaledWidth(buttonImages[0]);
			buttonHeight = Graphics2.getScaledHeight(buttonImages[0]);
			Graphics2.getScaledWidth(buttonImages[1]);
			Graphics2.getScaledHeight(buttonImages[1]);
		} else {
			// This flag is read only on devices without pointer input, and only after the slot and
			// title images above have loaded; it affects setStage, drawBackground and the slot and
			// touch helpers that run later.
			if (RMS.readInt(recordStoreName) == 1)
				noRecordStore = true;
		}
		ImageCache2.loadTileImages();
		if (GameCanvas.instance.hasPointerEvents()) {
			new SyncVector();
		}
		MainScreen3.updateLayout();
		soundManager = new MainScreen2();
	}

	@Override
	protected final void onKeyReleased(int keyCode) {
		// Any key event resets the idle clock used by the idle exit in run and by
		// isTouchCooldownOver.
		lastTouchTime = System.currentTimeMillis();
		// Only digits, the character range 65..122, and codes 10, 8, 13 and 32 are kept as lastKey
		// for text entry; other codes leave lastKey as it was.
		if (keyCode >= 48 && keyCode <= 57 || keyCode >= 65 && keyCode <= 122 || keyCode == 10
				|| keyCode == 8 || keyCode == 13 || keyCode == 32) {
			lastKey = keyCode;
		}

		// An open overlay consumes the key completely, and lastKey is cleared so the key is not
		// seen again as text.
		if (overlay != null) {
			overlay.onKeyPressed(keyCode);
			lastKey = 0;
			return;
		}
		currentScreen.onKey(keyCode);

		// Each case marks the key as held and as pressed this frame. Several hardware codes share
		// an index with a digit key: -2/-39 with '8', -1/-38 with '2', -3 with '4', -4 with '6',
		// and -5/10 with '5'.
		switch (keyCode) {
			case -39:
			case -2:
				if (currentScreen instanceof AbilityTable) {
					Player.getLocal();
				}
				keyDown[8] = true;
				keyPressed[8] = true;
				break;
			case -38:
			case -1:
				if (currentScreen instanceof AbilityTable) {
					Player.getLocal();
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
				// While the input dialog is visible, this key submits it with action 8000 and
				// returns before any key flag is set.
				if (InputDialog.getInstance().visible) {
					InputDialog.getInstance().onAction(8000, null);
					return;
				}
				if (currentScreen instanceof AbilityTable) {
					Player.getLocal();
				}
				// When not online, this key also calls AutoBot.travelToTarget(false) before it is
				// recorded.
				if (!AbilityTable.isOnline()) {
					AutoBot.travelToTarget(false);
				}
				keyDown[5] = true;
				keyPressed[5] = true;
				break;
			case -4:
				if (currentScreen instanceof AbilityTable) {
					Player.getLocal();
				}
				keyDown[6] = true;
				keyPressed[6] = true;
				break;
			case -3:
				if (currentScreen instanceof AbilityTable) {
					Player.getLocal();
				}
				keyDown[4] = true;
				keyPressed[4] = true;
				break;
			case '#':
				keyDown[11] = true;
				keyPressed[11] = true;
				break;
			case '*':
				keyDown[10] = true;
				keyPressed[10] = true;
				break;
			case '0':
				keyDown[0] = true;
				keyPressed[0] = true;
				break;
			// Digit keys 1 to 6 and 8 only register on the main game screen, with input enabled
			// and no input dialog. Keys 2, 4, 5, 6 and 8 also require canUseHeart to be false,
			// while 0, 7, 9, '*' and '#' always register.
			case '1':
				if (currentScreen == AbilityTable.gameScreen && inputEnabled
						&& !InputDialog.getInstance().visible) {
					keyDown[1] = true;
					keyPressed[1] = true;
				}
				break;
			case '2':
				if (currentScreen == AbilityTable.gameScreen && inputEnabled
						&& !InputDialog.getInstance().visible && !AbilityTable.canUseHeart) {
					keyDown[2] = true;
					keyPressed[2] = true;
				}
				break;
			case '3':
				if (currentScreen == AbilityTable.gameScreen && inputEnabled
						&& !InputDialog.getInstance().visible) {
					keyDown[3] = true;
					keyPressed[3] = true;
				}
				break;
			case '4':
				if (currentScreen == AbilityTable.gameScreen && inputEnabled
						&& !InputDialog.getInstance().visible && !AbilityTable.canUseHeart) {
					keyDown[4] = true;
					keyPressed[4] = true;
				}
				break;
			case '5':
				if (currentScreen == AbilityTable.gameScreen && inputEnabled
						&& !InputDialog.getInstance().visible && !AbilityTable.canUseHeart) {
					keyDown[5] = true;
					keyPressed[5] = true;
				}
				break;
			case '6':
				if (currentScreen == AbilityTable.gameScreen && inputEnabled
						&& !InputDialog.getInstance().visible && !AbilityTable.canUseHeart) {
					keyDown[6] = true;
					keyPressed[6] = true;
				}
				break;
			case '7':
				keyDown[7] = true;
				keyPressed[7] = true;
				break;
			case '8':
				if (currentScreen == AbilityTable.gameScreen && inputEnabled
						&& !InputDialog.getInstance().visible && !AbilityTable.canUseHeart) {
					keyDown[8] = true;
					keyPressed[8] = true;
				}
				break;
			case '9':
				keyDown[9] = true;
				keyPressed[9] = true;
				break;
			default:
				break;
		}
	}

	/**
	 * Lazy singleton accessor: the first call runs the full constructor, with its image loading,
	 * and later calls return the same object.
	 */
	public static GameScreen clearAll() {
		if (instance == null)
			instance = new GameScreen();
		return instance;
	}

	/**
	 * Advances each active slot by one frame and one pixel of motion. Once the frame index reaches
	 * 5 the slot goes back to -1, so drawSlots only sees frames 0..4; for example, a slot started
	 * at frame 0 shows frames 0 to 4 over five ticks and is idle on the fifth.
	 */
	public final void tickSlots() {
		if (!noRecordStore) {
			for (int i = 0; i < 2; i++) {
				if (slotStartY[i] != -1) {
					slotStartY[i]++;
					if (slotStartY[i] >= 5)
						slotStartY[i] = -1;
					if (i == 0)
						slotX[i]--;
					else
						slotX[i]++;
					slotStartX[i]--;
				}
			}
		}
	}

	@Override
	public final void run() {
		try {
			// The short delay gives the constructor and the canvas time to settle before the first
			// frame.
			Thread.sleep(10L);
		} catch (InterruptedException e) {
		}
		running = true;

		while (running) {
			try {
				long frameStart = System.currentTimeMillis();
				// blinkToggle is true for exactly one frame after each 780 ms interval, because on
				// the next frame the !blinkToggle test fails and the else branch clears it. At 35
				// ms per frame it pulses roughly every 23 frames.
				if (frameStart - lastBlinkTime >= 780L && !blinkToggle) {
					lastBlinkTime = frameStart;
					blinkToggle = true;
				} else {
					blinkToggle = false;
				}

				// Same one-frame pulse scheme as blinkToggle, but with a 7800 ms interval.
				if (frameStart - lastMinuteTime >= 7800L && !minuteTick) {
					lastMinuteTime = frameStart;
					minuteTick = true;
				} else {
					minuteTick = false;
				}
				if (stepTimer > 0)
					stepTimer--;
				// MainScreen3.state cycles 0..59, one step per frame.
				if (++MainScreen3.state >= 60)
					MainScreen3.state = 0;

				// Every 10,001 frames, about 350 seconds at 35 ms per frame, the app exits if the
				// player is on the main menu and no key or touch has arrived for 20 seconds.
				if (++frameCounter > 10000) {
					// quit after a long idle period on the main menu
					if (System.currentTimeMillis() - lastTouchTime > 20000L
							&& currentScreen == mainMenu) {
						GameMidlet.instance.notifyDestroyed();
					}
					frameCounter = 0;
				}

				if (currentScreen != null) {
					// The overlay takes priority: the message box only updates and reads input
					// when no overlay is open.
					if (overlay != null) {
						overlay.update();
					} else if (messageBox.visible) {
						messageBox.update();
						messageBox.handleInput();
					}

					// currentScreen.onLeave runs every frame unless the game is paused, but
					// handleInput below runs even while paused.
					if (!paused) {
						currentScreen.onLeave();
					}

					currentScreen.handleInput();
				}

				long currentTime = System.currentTimeMillis();
				// A pending timed action fires once its deadline passes. The flag is cleared first
				// so a failing handler is not retried every frame, and a counter of 0 or less
				// sends nothing.
				if (GlobalState.soundOn && currentTime > GlobalState.elapsedMillis) {
					GlobalState.soundOn = false;
					try {
						if (GlobalState.counter > 0) {
							AbilityTable.getInstance().handleAction(GlobalState.counter, null);
						}
					} catch (Exception e) {
					}
				}

				// Popup.timeout counts frames; the popup hides on the frame it reaches exactly 0,
				// and a value of 0 means no timer.
				if (Popup.timeout > 0 && --Popup.timeout == 0) {
					Popup.hide();
				}

				// Resets requested through resetGameRequest run here on the game thread, between
				// update and paint, instead of inside the caller.
				if (resetRequested)
					resetGame();
				MemoryStats.checkMemoryThreshold();
				LicenseCheck.runIfDue();
				ModeController.flushPending();

				// serviceRepaints blocks until paint has finished, so each iteration draws exactly
				// the state this frame produced.
				GameCanvas.instance.repaint();
				GameCanvas.instance.serviceRepaints();

				long elapsed = System.currentTimeMillis() - frameStart;
				// The frame budget defaults to 35 ms unless AutoBot.frameDelay overrides it. For
				// example, if the update took 12 ms the thread sleeps 23 ms; if it took 40 ms it
				// sleeps only 1 ms to yield.
				long frameTime = AutoBot.frameDelay > 0 ? AutoBot.frameDelay : 35L;
				long sleepTime;
				if (elapsed < frameTime) {
					sleepTime = frameTime - elapsed;
				} else {
					sleepTime = 1L;
				}

				try {
					if (elapsed < frameTime) {
						Thread.sleep(sleepTime);
						continue;
					}
					Thread.sleep(1L);
				} catch (InterruptedException e) {
				}
			} catch (Exception e) {
				// Any exception in a frame costs one second of sleep and the loop then carries on,
				// so a repeating error slows the game to one frame per second instead of stopping
				// it.
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e1) {
				}
			}
		}
	}

	public static void drawSpinner(int x, int y, Graphics2 g, boolean mirrored) {
		// Cycles three frames: the source y is frame*16 (frame << 4), so frames sit at y 0, 16 and
		// 32 of the spinner image, and anchor 3 centres the 16x16 cell on x, y.
		int frame = frameCounter % 3;
		g.drawRegion(spinnerImage, 0, frame << 4, 16, 16, 0, x, y, 3);
	}

	public static void clearOverlay() {
		// Closing any dialog restores the 500-character limit on every text field, undoing tighter
		// limits such as the 6-character one set by action 88836.
		if (inputScreen != null) {
			inputScreen.inputField.setMaxLength(500);
		}
		if (passwordScreen != null) {
			passwordScreen.nameField.setMaxLength(500);
			passwordScreen.valueField.setMaxLength(500);
		}
		overlay = null;
	}

	public static void showLoading() {
		// A loading notice has no buttons, so nothing here closes it on a click; it stays until
		// something replaces or clears overlay.
		textScreen.timer = 500;
		textScreen.setup(StringTable.loadingText, null, null, null);
		overlay = textScreen;
		textScreen.highlighted = true;
	}

	public static void showChoiceDialog(final String message, final int yesAction, final Object yesData, final int noAction, final Object noData) {
		unusedPrefix.concat(String.valueOf(noAction));
		// Left button confirms and right button declines. The blank middle button carries the same
		// action and data as the left one.
		textScreen.setup(
				message,
				new MenuItem2(StringTable.yesText, instance,
						yesAction, yesData),
				new MenuItem2("", instance,
						yesAction, yesData),
				new MenuItem2(StringTable.noText, instance,
						noAction, noData));
		overlay = textScreen;
	}

	public void resetGame() {
		// The flag is cleared before the work so that an exception part-way through does not make
		// run retry the reset every frame.
		resetRequested = false;
		gameState.activate();
		try {
			Player.resetAll();
			AbilityTable.clearMap();
			AbilityTable.clearObjects();
			clearOverlay();
			Popup.hide();
			AbilityTable.setFlag(true);
			AbilityTable.cameraX = 100;
			// Rebuilds the parallax layers for the current stage after the camera is moved, so the
			// layers are positioned for the new scene.
			setStage(Settings2.stageId);
			AbilityTable.messageList.removeAllElements();
			AbilityTable.itemList.removeAllElements();
			AbilityTable.unitList.removeAllElements();
			AbilityTable.eventList.removeAllElements();
			Player.target = null;
		} catch (Exception e) {
		}
	}

	@Override
	public final void onAction(int action, Object data) {
		// Codes come from MenuItem2 buttons built with this instance. Most cases return, but those
		// that break (1700 and the empty-input paths of 88832 to 88834) fall through to the
		// ModeController code checks after the switch.
		switch (action) {
			case 1608:
				ServerPacketSender.getInstance().sendNamedByte(passwordScreen.nameField.getText(), passwordScreen.valueField.getText(), (byte) 0);
				clearOverlay();
				return;
			case 1700:
				ServerPacketSender.getInstance().sendShortStringByte((short) 100, inputScreen.inputField.getText(), AbilityTable.selectedId);
				clearOverlay();
				break;
			case 2024:
				GameLauncher.INSTANCE.reportVersion();
				return;
			case 8880:
				clearOverlay();
				soundManager.activate();
				return;
			case 8881:
				ChatBox.openWith((String) data);
				overlay = null;
				return;
			case 8882:
				overlay = null;
				return;
			case 8883: {
				// data is the two-element vector built by showShortConfirm: a Short value at index
				// 0 and the target text at index 1.
				short value = (Short) ((SyncVector) data).elementAt(0);
				ChatBox.sendTo((String) ((SyncVector) data).elementAt(1), value);
				overlay = null;
				return;
			}
			case 8884:
				clearOverlay();
				gameState.activate();
				return;
			case 8885:
				GameMidlet.instance.notifyDestroyed();
				System.exit(-1);
				return;
			case 8886:
				// Asks for confirmation first; confirm leads to 8880, which activates
				// soundManager, and the other button leads to 8882, which just closes.
				showDialogWithButtons(StringTable.promptText, new MenuItem2(StringTable.confirmText, instance, 8880, null),
						new MenuItem2(StringTable.noText, instance, 8882, null));
				return;
			case 8887: {
				clearOverlay();
				int value = (Integer) data;
				ServerPacketSender.getInstance().sendIntN(value);
				return;
			}
			case 8888: {
				int value = (Integer) data;
				ServerPacketSender.getInstance().sendIntU(value);
				clearOverlay();
				return;
			}
			case 8889: {
				String text = (String) data;
				clearOverlay();
				ServerPacketSender.getInstance().sendStringK(text);
				return;
			}
			case 8890:
				clearOverlay();
				ServerPacketSender.getInstance().sendByteJ((Integer) data);
				return;
			case 8891:
				ServerPacketSender.getInstance().sendByteJ(0);
				overlay = null;
				return;
			case 9996:
				new ResetMenuScreen().activate();
				return;
			case 10792:
				new ResetMenuScreen().activate();
				return;
			case 16081:
				ServerPacketSender.getInstance().sendNamedByte(passwordScreen.nameField.getText(), passwordScreen.valueField.getText(), (byte) 1);
				clearOverlay();
				return;
			case 88810: {
				int value = (Integer) data;
				clearOverlay();
				ServerPacketSender.getInstance().sendIntG(value);
				return;
			}
			case 88811:
				clearOverlay();
				ServerPacketSender.getInstance().sendEmptyCommandR();
				return;
			case 88812: {
				Player player = (Player) data;
				clearOverlay();
				ServerPacketSender.getInstance().sendIntV(player.playerId);
				return;
			}
			case 88813: {
				clearOverlay();
				Unit[] items = (Unit[]) data;
				ServerPacketSender.getInstance().sendUnitList(items);
				return;
			}
			case 88814: {
				Unit[] items = (Unit[]) data;
				clearOverlay();
				ServerPacketSender.getInstance().sendUnitListC(items);
				return;
			}
			case 88815: {
				AbilityTable.getInstance();
				AbilityTable.showSubMenu();
				return;
			}
			case 88816:
				ServerPacketSender.getInstance().sendTwoStrings(passwordScreen.nameField.getText(), passwordScreen.valueField.getText());
				clearOverlay();
				return;
			case 88817:
				if (Player.getLocal().targetNpc != null) {
					// Sends the message box's current selection, tagged with the targeted NPC's
					// template id, or 0 when no NPC is targeted.
					ServerPacketSender.getInstance().sendFourBytes((byte) 0, Player.getLocal().targetNpc.template.templateId, messageBox.selectedIndex, 0);
					return;
				}
				ServerPacketSender.getInstance().sendFourBytes((byte) 0, 0, messageBox.selectedIndex, 0);
				return;
			case 88818: {
				short itemId = (Short) data;
				ServerPacketSender.getInstance().sendShortStringB(itemId, inputScreen.inputField.getText());
				clearOverlay();
				return;
			}
			case 88819: {
				short itemId = (Short) data;
				ServerPacketSender.getInstance().sendShortH(itemId);
				AbilityTable.getInstance().refresh();
				return;
			}
			case 88820: {
				String[] options = (String[]) data;
				if (Player.getLocal().targetNpc == null) {
					return;
				}
				Integer selected = new Integer(messageBox.selectedIndex);
				// The first option entry is not selectable; with one option or fewer, the
				// selection is sent straight away. Otherwise options[1..] become a submenu; for
				// example, three options give two items, each carrying the first-level index as
				// data for 88821.
				if (options.length <= 1) {
					Tooltip.create("", 1, Player.getLocal().targetNpc);
					ServerPacketSender.getInstance().sendFourBytes((byte) 0, Player.getLocal().targetNpc.template.templateId, selected.intValue(), 0);
					return;
				}
				SyncVector items = new SyncVector();
				for (int i = 0; i < options.length - 1; i++) {
					items.addElement(new MenuItem2(options[i + 1], instance, 88821, selected));
				}
				messageBox.setItems(items);
				messageBox.show();
				return;
			}
			case 88821: {
				int value = (Integer) data;
				Tooltip.create("", 1, Player.getLocal().targetNpc);
				// Sends both levels of choice: the first-level index carried as data, and the
				// submenu's selectedIndex.
				ServerPacketSender.getInstance().sendFourBytes((byte) 0, Player.getLocal().targetNpc.template.templateId, value, messageBox.selectedIndex);
				return;
			}
			case 88822: {
				Tooltip.create("", 1, Player.getLocal().targetNpc);
				ServerPacketSender.getInstance().sendFourBytes((byte) 0, Player.getLocal().targetNpc.template.templateId, messageBox.selectedIndex, 0);
				return;
			}
			case 88823:
				showError(StringTable.noticeText);
				return;
			case 88824:
				showError(StringTable.warningText);
				return;
			case 88825:
				showError(StringTable.infoText);
				return;
			case 88826:
				showError(StringTable.alertText);
				return;
			case 88827:
				showError(StringTable.hintText);
				return;
			case 88828:
				showError(StringTable.statusText);
				return;
			case 88829: {
				String text;
				// Empty input leaves the dialog open and sends nothing; otherwise the text is sent
				// with the integer carried as data, and a loading message replaces the dialog.
				if ((text = inputScreen.inputField.getText()).equals("")) {
					return;
				}
				ServerPacketSender.getInstance().sendIntString(text, ((Integer) data).intValue());
				showMessage(StringTable.loadingText);
				return;
			}
			case 88830: {
				int value = (Integer) data;
				clearOverlay();
				ServerPacketSender.getInstance().sendIntX(value);
				return;
			}
			case 88831: {
				int value = (Integer) data;
				clearOverlay();
				ServerPacketSender.getInstance().sendIntJ(value);
				return;
			}
			case 88832: {
				String text = inputScreen.inputField.getText();
				clearOverlay();
				if (!text.equals("")) {
					ServerPacketSender.getInstance().sendStringM(text);
					return;
				}
				break;
			}
			case 88833: {
				String text = inputScreen.inputField.getText();
				clearOverlay();
				if (!text.equals("")) {
					try {
						int amount = Integer.parseInt(text);
						// The amount must be between 0 and the local player's gold, inclusive. Too
						// much shows a ticker message, and non-numeric text returns quietly after
						// the dialog has closed.
						if (Player.getLocal().gold >= amount && amount >= 0) {
							ServerPacketSender.getInstance().sendIntR(amount);
							return;
						}
						MessageTicker.enqueue(StringTable.notEnoughText, 20, BitmapFont.fontJ);
						return;
					} catch (Exception e) {
						return;
					}
				}
				break;
			}
			case 88834: {
				String text = inputScreen.inputField.getText();
				clearOverlay();
				if (!text.equals("")) {
					try {
						int count;
						if ((count = Integer.parseInt(text)) <= 0) {
							return;
						}
						ServerPacketSender.getInstance().sendIntK(count);
						return;
					} catch (Exception e) {
						return;
					}
				}
				break;
			}
			case 88835: {
				int index = Integer.parseInt((String) data);
				int count = Integer.parseInt(inputScreen.inputField.getText());
				overlay = null;
				// The count must be at least 1 and strictly below the stack size; for a stack of
				// 5, counts 1 to 4 are sent and 5 shows an error. Non-numeric text here throws out
				// of onAction.
				if (count > 0 && count < Player.getLocal().inventory[index].count) {
					ServerPacketSender.getInstance().sendByteIntA(index, count);
					return;
				}
				showError(StringTable.invalidAmountText);
				return;
			}
			case 88836:
				// Limits the field to 6 characters for the code prompt; clearOverlay puts back the
				// 500 limit when the dialog closes.
				inputScreen.inputField.setMaxLength(6);
				inputScreen.setup(StringTable.enterCodeText, new MenuItem2(StringTable.submitText, instance, 888361, null), 1);
				return;
			case 88837: {
				String text = inputScreen.inputField.getText();
				clearOverlay();
				try {
					ServerPacketSender.getInstance().sendIntM(Integer.parseInt(text.trim()));
					return;
				} catch (Exception e) {
					return;
				}
			}
			case 88838: {
				String first = passwordScreen.nameField.getText().trim();
				String second = passwordScreen.valueField.getText().trim();
				clearOverlay();
				// Both trimmed fields need at least 6 characters, must parse as integers, and must
				// each be at least 99999. Each failure shows its own error.
				if (first.length() >= 6 && second.length() >= 6) {
					try {
						int firstNumber = Integer.parseInt(first);
						int secondNumber = Integer.parseInt(second);
						if (firstNumber >= 99999 && secondNumber >= 99999) {
							ServerPacketSender.getInstance().sendIntPair(firstNumber, secondNumber);
							return;
						}
						showError(StringTable.invalidNumberText);
						return;
					} catch (Exception e) {
						showError(StringTable.numbersOnlyText);
						return;
					}
				}
				showError(StringTable.tooShortText);
				return;
			}
			case 88839: {
				String text = inputScreen.inputField.getText();
				clearOverlay();
				try {
					Integer.parseInt(text);
					// The text is checked to be numeric first; the confirm dialog then carries it
					// as data to 888391, while declining uses 8882, which only closes.
					showChoiceDialog(StringTable.confirmNumberText, 888391, text, 8882, null);
					return;
				} catch (Exception e) {
					MessageTicker.enqueue(StringTable.invalidInputText, 20, BitmapFont.fontJ);
					return;
				}
			}
			case 88840: {
				Player player = (Player) data;
				clearOverlay();
				ServerPacketSender.getInstance().sendIntQ(player.playerId);
				return;
			}
			case 88841: {
				Player player = (Player) data;
				clearOverlay();
				ServerPacketSender.getInstance().sendIntP(player.playerId);
				return;
			}
			case 88842:
				ServerPacketSender.getInstance().sendEmptyCommandB();
				return;
			case 88843: {
				String text = inputScreen.inputField.getText();
				clearOverlay();
				if (text.equals("")) {
					showError(StringTable.emptyInputText);
					return;
				}
				ServerPacketSender.getInstance().sendStringI(text);
				return;
			}
			case 888181: {
				short itemId = (Short) data;
				ServerPacketSender.getInstance().sendShortString((short) itemId, inputScreen.inputField.getText());
				clearOverlay();
				return;
			}
			case 888361: {
				String text = inputScreen.inputField.getText();
				clearOverlay();
				// At least 6 characters are required before parsing; shorter input shows the
				// too-short error and non-numeric input shows the numbers-only error.
				if (text.length() >= 6 && !text.equals("")) {
					try {
						ServerPacketSender.getInstance().sendIntS(Integer.parseInt(text));
						return;
					} catch (Exception e) {
						showError(StringTable.numbersOnlyText);
						return;
					}
				}
				showError(StringTable.tooShortText);
				return;
			}
			case 888391:
				try {
					clearOverlay();
					int number = Integer.parseInt((String) data);
					ServerPacketSender.getInstance().sendIntB(number);
					return;
				} catch (Exception e) {
					return;
				}
			case 2042001:
				GameLauncher.INSTANCE.notifyServer();
				return;
			case 2042002: {
				overlay = null;
				// Rebuilds the screens through initGame before switching to the loading screen, so
				// gameState and the input screens are fresh objects afterwards.
				initGame();
				LoadingScreen.getInstance().activate();
				LoadingScreen.getInstance();
				return;
			}
			case 13000712: {
				SyncVector items;
				(items = new SyncVector()).addElement(new MenuItem2(menuLabelA, instance, 13000713, null));
				items.addElement(new MenuItem2(menuLabelB, instance, 13000714, null));
				messageBox.setItems(items);
				return;
			}
			case 13000713:
				return;
			case 13000714:
				return;
			default:
				break;
		}
		// ModeController result codes are fields, not constants, so they cannot be switch labels
		// and are compared here after the switch.
		if (action == ModeController.resultCodeA) {
			clearOverlay();
			ModeController.startPending();
			return;
		}
		if (action == ModeController.resultCodeB) {
			clearOverlay();
			ModeController.cancelMode();
			return;
		}
		if (action == ModeController.resultCodeC) {
			clearOverlay();
			ModeController.closeAndProceed();
			return;
		}
		if (action == ModeController.resultCodeD) {
			overlay = null;
			GameLauncher.pendingUrl = null;
			GameLauncher.resetPending();
			return;
		}
	}

	/**
	 * Creates every screen the dialogs and reset depend on, including gameState, inputScreen and
	 * passwordScreen. Those fields are null until this runs.
	 */
	public static void initGame() {
		screenWidth = GameCanvas.instance.getScaledWidth();
		screenHeight = GameCanvas.instance.getScaledHeight();
		halfWidth = screenWidth / 2;
		halfHeight = screenHeight / 2;
		mainMenu = new AccountScreen();
		gameState = new GameMenu();
		new MenuScreen();
		inputScreen = new SingleInputScreen();
		passwordScreen = new InputScreen();
	}

	public static void showInfo(String message) {
		textScreen.timer = 500;
		textScreen.setup(message, null, null, null);
		overlay = textScreen;
		textScreen.highlighted = true;
	}

	@Override
	protected final void onPointerDragged(final int x, final int y) {
		// A drag cancels the pressed state but keeps the pointer engaged, so hit tests still
		// succeed while pointerPressed is false.
		pointerPressed = false;
		pointerEngaged = true;
		MainScreen3.pressedSide = -1;
		pointerX = x;
		pointerY = y;
	}

	public static void sendReport(int unused) {
		// The report text is the prefix, extraText, a colon, then appId. A suffix is added only
		// when the platform property matched at construction, and hostFlag chooses between the two
		// suffixes.
		String report = new StringBuilder(reportPrefix).append(GameMidlet.extraText).append(":").append(GameMidlet.appId).toString();

		if (platformMatched) {
			if (!hostFlag)
				report = report + reportSuffixA;
			else
				report = report + reportSuffixB;
		}
		SocketSession.getInstance().connect(report);
	}

	public final void resetGameRequest() {
		// Only flags the request and unpauses; the reset itself runs on the next frame of the game
		// thread.
		paused = false;
		resetRequested = true;
	}

	/**
	 * Drops the stage images so they can be collected; drawBackground then falls back to a plain
	 * fill until setStage loads them again.
	 */
	public static void releaseImages() {
		stageImages = null;
		cloudImage = null;
		backgroundImage = null;
	}

	public static void showMessage(String message) {
		// One centred Close button that triggers action 8882, which just dismisses the dialog.
		textScreen.setup(
				message,
				null,
				new MenuItem2(StringTable.closeText, instance,
						8882, null), null);
		overlay = textScreen;
		textScreen.highlighted = true;
	}

	public static boolean isTouchCooldownOver() {
		// True once 800 ms have passed since the last key event or pointer press.
		if (System.currentTimeMillis() - lastTouchTime >= 800L) {
			return true;
		}
		return false;
	}

	public static void drawBackground(Graphics2 g) {
		// Plain black fill in send mode, and also at the end for field widths 1 and 2; the layered
		// path only runs otherwise.
		if (AutoBot.sendEnabled) {
			g.setColor(0);
			g.fillRect(0, 0, AbilityTable.viewWidth, AbilityTable.viewHeight);
			return;
		}
		if (AutoBot.fieldWidth != 1 && AutoBot.fieldWidth != 2) {
			if (flashActive) {
				// During a flash the screen is white for frames whose counter mod 10 is 8 or 9,
				// and black for the other 8 of every 10.
				if (frameCounter % 10 > 7) {
					g.setColor(0x00FFFFFF);
				} else {
					g.setColor(0);
				}
				g.fillRect(0, 0, AbilityTable.viewWidth, AbilityTable.viewHeight);
				return;
			}
			if (hasLayers && !noRecordStore && stageImages != null) {
				g.setColor(bgColor);
				g.fillRect(0, 0, AbilityTable.viewWidth, groundY);
				if (styleIndex >= 0 && styleIndex <= 1) {
					if (stageImages[0] != null) {
						// Each layer tiles from a negative start of -((cameraX >> shift) %
						// tileWidth), so a larger shift scrolls more slowly. For example, with
						// cameraX 100, shift 1 and width 24: 50 % 24 = 2, so tiles land at -2, 22,
						// 46 and so on across the view.
						for (int i = -((AbilityTable.cameraX >> 1) % 24); i < AbilityTable.viewWidth; i += 24)
							g.drawImage(stageImages[0], i, layer0Y, 0);
					}
					if (stageImages[1] != null) {
						for (int i = -((AbilityTable.cameraX >> 2) % 24); i < AbilityTable.viewWidth; i += 24)
							g.drawImage(stageImages[1], i, layer1Y, 0);
					}
					if (stageImages[3] != null) {
						for (int i = -((AbilityTable.cameraX >> 4) % 64); i < AbilityTable.viewWidth; i += 64)
							g.drawImage(stageImages[3], i, layer3Y, 0);
					}
					if (backgroundImage != null)
						g.drawImage(backgroundImage, bgX, bgY, 3);
					if (cloudImage != null) {
						for (int i = 0; i < 2; i++)
							g.drawImage(cloudImage, cloudX[i], cloudY[i], 3);
					}
					if (stageImages[2] != null) {
						for (int i = -((AbilityTable.cameraX >> 3) % 192); i < AbilityTable.viewWidth; i += 192)
							g.drawImage(stageImages[2], i, layer2Y, 0);
					}
				} else if (styleIndex >= 2 && styleIndex <= 6) {
					if (backgroundImage != null)
						g.drawImage(backgroundImage, bgX, bgY, 3);
					if (cloudImage != null) {
						for (int i = 0; i < cloudX.length; i++)
							g.drawImage(cloudImage, cloudX[i], cloudY[i], 3);
					}
					if (styleIndex != 2) {
						if (stageImages[3] != null) {
							for (int i = -((AbilityTable.cameraX >> scrollShifts[3]) % imageWidths[3]); i < AbilityTable.viewWidth; i += imageWidths[3])
								g.drawImage(stageImages[3], i, layer3Y, 0);
						}
						if (stageImages[2] != null) {
							for (int i = -((AbilityTable.cameraX >> scrollShifts[2]) % imageWidths[2]); i < AbilityTable.viewWidth; i += imageWidths[2])
								g.drawImage(stageImages[2], i, layer2Y, 0);
						}
						if (stageImages[1] != null) {
							for (int i = -((AbilityTable.cameraX >> scrollShifts[1]) % imageWidths[1]); i < AbilityTable.viewWidth; i += imageWidths[1])
								g.drawImage(stageImages[1], i, layer1BaseY, 0);
						}
						if (stageImages[0] != null) {
							for (int i = -((AbilityTable.cameraX >> scrollShifts[0]) % imageWidths[0]); i < AbilityTable.viewWidth; i += imageWidths[0])
								g.drawImage(stageImages[0], i, frontLayerY, 0);
						}
					}
				} else if (styleIndex >= 7 && styleIndex <= 16) {
					g.setColor(bgColor);
					g.fillRect(0, 0, AbilityTable.viewWidth, AbilityTable.viewHeight);

					// Style 8 skips layer 3, while styles 11 and 12 pin layer 3 to the bottom edge
					// of the view instead of using layer3Y.
					if (styleIndex != 8 && stageImages[3] != null)
						for (int i = -((AbilityTable.cameraX >> scrollShifts[3]) % imageWidths[3]); i < AbilityTable.viewWidth; i += imageWidths[3])
							if (styleIndex != 11 && styleIndex != 12)
								g.drawImage(stageImages[3], i, layer3Y, 0);
							else
								g.drawImage(stageImages[3], i, AbilityTable.viewHeight - Graphics2.getScaledHeight(stageImages[3]), 0);
					if (styleIndex != 8 && styleIndex != 11
							&& styleIndex != 12 && stageImages[2] != null) {
						// On map 45, layer 2 is drawn once at x = viewWidth, which is the right
						// edge of the view, instead of being tiled.
						if (Settings2.mapId == 45) {
							g.drawImage(stageImages[2], AbilityTable.viewWidth, layer2Y, 0);
						} else {
							for (int i = -((AbilityTable.cameraX >> scrollShifts[2]) % imageWidths[2]); i < AbilityTable.viewWidth; i += imageWidths[2])
								if (styleIndex == 14)
									g.drawImage(stageImages[2], i, layer2Y + 12, 0);
								else
									g.drawImage(stageImages[2], i, layer2Y, 0);
						}
					}
					if (styleIndex != 11 && styleIndex != 12
							&& stageImages[1] != null && Settings2.mapId != 52) {
						for (int i = -((AbilityTable.cameraX >> scrollShifts[1]) % imageWidths[1]); i < AbilityTable.viewWidth; i += imageWidths[1])
							g.drawImage(stageImages[1], i, layer1BaseY, 0);
					}
					// Maps 45 and 55 get a dark fill from 20 pixels below frontLayerY down, drawn
					// before layer 0 so the front layer stays on top.
					if (Settings2.mapId == 45 || Settings2.mapId == 55) {
						g.setColor(0x00110000);
						g.fillRect(0, frontLayerY + 20,
								AbilityTable.viewWidth,
								AbilityTable.viewHeight);
					}
					if (stageImages[0] != null) {
						for (int i = -((AbilityTable.cameraX >> scrollShifts[0]) % imageWidths[0]); i < AbilityTable.viewWidth; i += imageWidths[0])
							g.drawImage(stageImages[0], i, frontLayerY, 0);
					}
					if (cloudImage != null) {
						// Styles 13 and 15 raise both clouds by 130 pixels.
						if (styleIndex != 13 && styleIndex != 15) {
							for (int i = 0; i < 2; i++)
								g.drawImage(cloudImage, cloudX[i], cloudY[i], 3);
						} else {
							for (int i = 0; i < 2; i++)
								g.drawImage(cloudImage, cloudX[i], cloudY[i] - 130, 3);
						}
					}
				}
				return;
			}
			// With no layers loaded, or with noRecordStore set, the view gets a single fill of the
			// stage colour.
			g.setColor(bgColor);
			g.fillRect(0, 0, AbilityTable.viewWidth, AbilityTable.viewHeight);
			return;
		}
		g.setColor(0);
		g.fillRect(0, 0, AbilityTable.viewWidth, AbilityTable.viewHeight);
	}

	public static void showDialog(final String message, final MenuItem2 button) {
		textScreen.setup(message, null, button, null);
		overlay = textScreen;
	}

	public final void showConfirm(final String okLabel, final String cancelLabel, String text, final String message) {
		// The left button carries text to action 8881, which opens the chat box with it; the right
		// button triggers 8882, which only closes.
		textScreen.setup(message,
				new MenuItem2(okLabel, this, 8881, text),
				null,
				new MenuItem2(cancelLabel, this, 8882, null));
		overlay = textScreen;
	}

	private static void loadSlotImages() {
		if (!noRecordStore) {
			titleImages = new Image[3];
			for (int i = 0; i < 3; i++)
				titleImages[i] = loadImage(titleImagePrefix
						+ i + pathSuffix);
			claimedX = new int[2];
			claimedY = new int[2];
			claimState = new int[2];
			// -1 marks both claim slots as free for claimTouchSlot.
			claimState[1] = claimState[0] = -1;
		}
	}

	public static void clearKeyPressed() {
		// Clears the one-frame pressed flags and the drag-engaged state; held keys in keyDown stay
		// set.
		for (int i = 0; i < 14; i++)
			keyPressed[i] = false;
		pointerEngaged = false;
	}

	public static boolean isPointerInOffsetRect(int x, int y, int width, int height, ScrollPhysics view) {
		// Converts the screen pointer into the view's content coordinates by adding the view's
		// display offset before the test.
		int px = pointerX + view.displayX;
		int py = view.displayY + pointerY;
		// Hit tests only pass while the pointer is pressed or being dragged, so a released pointer
		// never matches.
		if (!pointerPressed && !pointerEngaged) {
			return false;
		}
		// Bounds are inclusive on both sides, so the region is width+1 by height+1 pixels; with x
		// 10 and width 20, px from 10 to 30 matches.
		if (px >= x && px <= x + width && py >= y && py <= y + height)
			return true;
		return false;
	}

	@Override
	protected final void onKeyPressed(int keyCode) {
		// Each of these events clears lastKey. Most cases clear the held flag and set the released
		// flag; cases sharing an index with digit keys clear keyDown only.
		lastKey = 0;
		switch (keyCode) {
			case -39:
			case -2:
				keyDown[8] = false;
				break;
			case -38:
			case -1:
				keyDown[2] = false;
				break;
			case -22:
			case -7:
				keyDown[13] = false;
				keyReleased[13] = true;
				break;
			case -21:
			case -6:
				keyDown[12] = false;
				keyReleased[12] = true;
				break;
			case -5:
			case 10:
				keyDown[5] = false;
				keyReleased[5] = true;
				break;
			case -4:
				keyDown[6] = false;
				break;
			case -3:
				keyDown[4] = false;
				break;
			case '#':
				keyDown[11] = false;
				keyReleased[11] = true;
				break;
			case '*':
				keyDown[10] = false;
				keyReleased[10] = true;
				break;
			case '0':
				keyDown[0] = false;
				keyReleased[0] = true;
				break;
			case '1':
				// The same gate as the matching pressed event, except that the canUseHeart
				// condition is not checked here.
				if (currentScreen == AbilityTable.gameScreen && inputEnabled && !InputDialog.getInstance().visible) {
					keyDown[1] = false;
					keyReleased[1] = true;
				}
				break;
			case '2':
				if (currentScreen == AbilityTable.gameScreen && inputEnabled && !InputDialog.getInstance().visible) {
					keyDown[2] = false;
					keyReleased[2] = true;
				}
				break;
			case '3':
				if (currentScreen == AbilityTable.gameScreen && inputEnabled && !InputDialog.getInstance().visible) {
					keyDown[3] = false;
					keyReleased[3] = true;
				}
				break;
			case '4':
				if (currentScreen == AbilityTable.gameScreen && inputEnabled && !InputDialog.getInstance().visible) {
					keyDown[4] = false;
					keyReleased[4] = true;
				}
				break;
			case '5':
				if (currentScreen == AbilityTable.gameScreen && inputEnabled && !InputDialog.getInstance().visible) {
					keyDown[5] = false;
					keyReleased[5] = true;
				}
				break;
			case '6':
				if (currentScreen == AbilityTable.gameScreen && inputEnabled && !InputDialog.getInstance().visible) {
					keyDown[6] = false;
					keyReleased[6] = true;
				}
				break;
			case '7':
				keyDown[7] = false;
				keyReleased[7] = true;
				break;
			case '8':
				if (currentScreen == AbilityTable.gameScreen && inputEnabled && !InputDialog.getInstance().visible) {
					keyDown[8] = false;
					keyReleased[8] = true;
				}
				break;
			case '9':
				keyDown[9] = false;
				keyReleased[9] = true;
				break;
			default:
				break;
		}
	}

	// strings are stored encoded, followed by a 16-bit checksum
	private static String decode(byte[] data) {
		if (data.length < 2) return "";
		int length = data.length - 2;
		byte[] decoded = new byte[length];
		byte[] key = {};
		if (key.length == 0) return "";
		for (int n = 0; n < length; n++) {
			// Java's & binds tighter than ^, so each payload byte is XORed with (n*13 & 0xff) and
			// with one key byte, then another key byte is subtracted, keeping the low 8 bits. Key
			// indices are masked to 0..15.
			decoded[n] = (byte) ((data[n] & 0xff ^ n * 13 & 0xff ^ key[n * 7 + 3 & 0xf] & 0xff) - (key[n & 0xf] & 0xff)
					& 0xff);
		}
		int checksum = 0;
		for (int n = 0; n < length; n++) {
			// A 16-bit rolling hash with multiplier 31 over the decoded bytes, compared with the
			// last two input bytes read big-endian. Any mismatch gives "".
			checksum = checksum * 31 + (decoded[n] & 0xff) & 0xffff;
		}
		if (checksum != ((data[length] & 0xff) << 8 | data[length + 1] & 0xff)) {
			return "";
		}
		try {
			// Decoded bytes are read as UTF-8; an encoding failure also gives "".
			return new String(decoded, 0, length, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Screen-space hit test with inclusive bounds, active only while the pointer is pressed or
	 * dragged.
	 */
	public static boolean isPointerInBox(int x, int y, int width, int height) {
		if (!pointerPressed && !pointerEngaged) {
			return false;
		}
		if (pointerX >= x && pointerX <= x + width && pointerY >= y && pointerY <= y + height)
			return true;
		return false;
	}

	public static void clearKeyDown() {
		for (int i = 0; i < 14; i++)
			keyDown[i] = false;
	}

	public static boolean isPointerInOffsetRect(int x, int y, int width, int height) {
		// Converts the screen pointer into world coordinates with the camera position before an
		// inclusive-bounds test.
		int px = pointerX + AbilityTable.cameraX;
		int py = AbilityTable.cameraY + pointerY;
		if (!pointerPressed && !pointerEngaged) {
			return false;
		}
		if (px >= x && px <= x + width && py >= y && py <= y + height)
			return true;
		return false;
	}

	public static boolean claimTouchSlot(int x, int y) {
		if (noRecordStore)
			return false;
		int slot;
		// Uses slot 0 when it is free, otherwise slot 1. If slot 1 is also taken, the claim fails
		// and the stored points stay as they are.
		if (claimState[0] == -1)
			slot = 0;
		else
			slot = 1;
		if (claimState[slot] != -1)
			return false;
		claimState[slot] = 0;
		claimedX[slot] = x;
		claimedY[slot] = y;
		return true;
	}

	public static void showDialogWithButtons(final String message, MenuItem2 leftButton, MenuItem2 rightButton) {
		textScreen.setup(message, leftButton, null, rightButton);
		overlay = textScreen;
	}

	public static void updateScroll() {
		if (!noRecordStore && cloudImage != null)
			for (int i = 0; i < cloudX.length; i++) {
				// Precedence makes the divisor (i + 2) << 3, so cloud 0 moves one pixel every 16
				// frames and cloud 1 every 24. For example, a 40-pixel-wide cloud in a 240-pixel
				// view wraps from beyond x 260 back to x -20, since clouds are drawn centred.
				if (frameCounter % (i + 2 << 3) == 0) {
					cloudX[i]++;
					if (cloudX[i] > AbilityTable.viewWidth + (Graphics2.getScaledWidth(cloudImage) >> 1))
						cloudX[i] = -(Graphics2.getScaledWidth(cloudImage) >> 1);
				}
			}
	}

	public final boolean claimSlot(int side, int x, int y) {
		if (noRecordStore)
			return false;
		int slot;
		// Side 1 uses slot 0, which drifts left; any other side uses slot 1, which drifts right. A
		// slot that is still animating rejects the claim.
		if (side == 1)
			slot = 0;
		else
			slot = 1;
		if (slotStartY[slot] != -1)
			return false;
		slotStartY[slot] = 0;
		slotX[slot] = x;
		// The y argument is stored in slotStartX, which is used as the vertical position by
		// tickSlots and drawSlots.
		slotStartX[slot] = y;
		return true;
	}

	@Override
	protected final void onPointerReleased(int x, int y) {
		// a release far from the press point is a drag, not a tap
		if (MathUtil.abs(x - pressStartX) >= 10 || MathUtil.abs(y - pressStartY) >= 10)
			pointerStartedFlag = false;
		pointerX = x;
		pointerY = y;
		// touchIndex is pre-incremented and wraps after 3, so the ring fills entries 1, 2, 3, 0 in
		// turn from its starting value of 0.
		if (++touchIndex > 3)
			touchIndex = 0;
		touchHistory[touchIndex] = new Particle(x, y);
	}

	public static Image loadImage(String name) {
		String path;
		// The resource prefix depends on AutoBot.fieldWidth: values 2 and 1 each use their own
		// decoded prefix, and any other value uses Graphics2.resourcePath.
		if (AutoBot.fieldWidth == 2) {
			path = pathPrefixA.concat(String.valueOf(name));
		} else if (AutoBot.fieldWidth == 1)
			path = pathPrefixB.concat(String.valueOf(name));
		else
			path = new StringBuilder("").append(Graphics2.resourcePath).append(name).toString();
		Image image = null;
		if (path.length() == 0) {
			return null; // a hidden (empty) name: Image.createImage("") opens the resource root, whose image never loads and hangs the painter
		}
		// A missing or unreadable image returns null instead of throwing. Callers such as the
		// spinner, button and layer-0 loaders substitute blank images.
		try {
			image = Image.createImage(path);
		} catch (Exception e) {
		}
		return image;
	}

	@Override
	protected final void onPointerPressed(int x, int y) {
		// Records where the press began so that onPointerReleased can tell a tap from a drag by
		// the 10-pixel distance.
		pointerPressed = true;
		pointerStartedFlag = true;
		lastTouchTime = System.currentTimeMillis();
		pressStartX = x;
		pressStartY = y;
		pointerX = x;
		pointerY = y;
	}

	public static void showMainMenu() {
		showMessage(StringTable.loadingText);
	}

	public static boolean isInPlayArea(int x, int y) {
		// World-space test against the camera view with inclusive bounds, plus a 30-pixel margin
		// below the bottom edge. For example, with cameraY 0 and viewHeight 300, y from 0 to 330
		// passes.
		if (x < AbilityTable.cameraX)
			return false;
		if (x > AbilityTable.cameraX + AbilityTable.viewWidth)
			return false;
		if (y < AbilityTable.cameraY)
			return false;
		if (y <= AbilityTable.cameraY + AbilityTable.viewHeight + 30)
			return true;
		return false;
	}

	private static void initStrings() {
		// Each field is filled from its byte array through decode; an array shorter than two bytes
		// decodes to "".
		propertyKey = decode(new byte[]{});
		propertyPrefix = decode(new byte[]{});
		slotPrefix = decode(new byte[]{});
		pathSuffix = decode(new byte[]{});
		spinnerPath = decode(new byte[]{});
		buttonPrefix = decode(new byte[]{});
		recordStoreName = decode(new byte[]{(byte)75, (byte)-122, (byte)54, (byte)19, (byte)-66, (byte)-65, (byte)104, (byte)67, (byte)33, (byte)-127, (byte)0, (byte)-12});
		reportPrefix = decode(new byte[]{});
		reportSuffixA = decode(new byte[]{});
		reportSuffixB = decode(new byte[]{});
		tilePrefix = decode(new byte[]{});
		layerPath10 = decode(new byte[]{});
		layerPath12 = decode(new byte[]{});
		cloudPath = decode(new byte[]{});
		bannerPath = decode(new byte[]{});
		cloudPathB = decode(new byte[]{});
		bannerPathB = decode(new byte[]{});
		cloudPathC = decode(new byte[]{});
		unusedPrefix = decode(new byte[]{});
		pathPrefixA = decode(new byte[]{});
		pathPrefixB = decode(new byte[]{});
		titleImagePrefix = decode(new byte[]{});
		menuLabelA = decode(new byte[]{});
		menuLabelB = decode(new byte[]{});
	}

	public static void updateFlash() {
		// The timer drops once per call and the flash ends when it goes below 0. For example, a
		// timer of 3 keeps the flash on for three calls and turns it off on the fourth.
		if (flashActive && --flashTimer < 0)
			flashActive = false;
	}

	public static void showError(final String message) {
		// A single centred OK button that triggers 8882, which only closes.
		textScreen.setup(message, null,
				new MenuItem2(StringTable.okText, instance,
						8882, null), null);
		overlay = textScreen;
	}

	public final void showShortConfirm(final String okLabel, final String cancelLabel, final short value, final String text, final String message) {
		SyncVector items;
		(items = new SyncVector()).addElement(value);
		items.addElement(text);

		textScreen.setup(message,
				new MenuItem2(okLabel, this, 8883, items),
				null,
				new MenuItem2(cancelLabel, this, 8882, null));
		overlay = textScreen;
	}

	public static void showLoadingDialog(String message, final int action, Object data) {
		// The OK button is placed at a fixed spot 35 pixels left of centre and 50 pixels above the
		// bottom edge, and triggers the given action with null data.
		textScreen.setup(message, null, new MenuItem2(StringTable.okText, instance, action, null, screenWidth / 2 - 35, screenHeight - 50), null);
		overlay = textScreen;
	}

	@Override
	protected final void paint(Graphics graphics) {
		try {
			// The shared Graphics2 wrapper is pointed at this frame's Graphics object before
			// anything draws.
			painter.graphics = graphics;
			// While paused the current screen is not drawn, but popups and dialogs still are.
			if (currentScreen != null && !paused) {
				currentScreen.render(painter);
				painter.setClip(0, 0, screenWidth, screenHeight);
			}

			// Undoes any translation the screen left behind and resets the clip, so popups and
			// dialogs draw in plain screen coordinates over the whole display.
			painter.translate(-painter.getOriginX(), -painter.getOriginY());
			painter.setClip(0, 0, screenWidth, screenHeight);
			Popup.render(painter);
			if (overlay != null) {
				overlay.draw(painter);
			} else if (messageBox.visible) {
				messageBox.render(painter);
			}
			AbilityTable.drawOverlay(painter);
		} catch (Exception e) {
		}
	}

	public static void setStage(int stage) {
		int layer1Offset = 0;
		int layer2Offset = 0;
		int layer3Offset = 0;
		styleIndex = stage;

		// Sets the per-stage scroll shifts and vertical tweaks for layers 1 to 3. Stages 5 and 10
		// use shift 1 for every layer, while the others use 1 to 4 from front to back. Stages 0
		// and 1 set no shifts, since their drawing uses fixed ones.
		switch (stage) {
		case 2:
			scrollShifts = new int[] { 1, 2, 3, 4 };
			break;
		case 3:
			scrollShifts = new int[] { 1, 2, 3, 4 };
			break;
		case 4:
			layer1Offset = 9;
			layer2Offset = 6;
			scrollShifts = new int[] { 1, 2, 3, 4 };
			break;
		case 5:
			scrollShifts = new int[] { 1, 1, 1, 1 };
			break;
		case 6:
			layer1Offset = 12;
			scrollShifts = new int[] { 1, 2, 3, 4 };
			break;
		case 7:
			scrollShifts = new int[] { 1, 2, 3, 4 };
			break;
		case 8:
			scrollShifts = new int[] { 1, 2, 3, 4 };
			break;
		case 9:
			layer1Offset = 16;
			layer2Offset = 10;
			layer3Offset = 6;
			scrollShifts = new int[] { 1, 2, 3, 4 };
			break;
		case 10:
			scrollShifts = new int[] { 1, 1, 1, 1 };
			break;
		case 11:
			scrollShifts = new int[] { 1, 2, 3, 4 };
			break;
		case 12:
			scrollShifts = new int[] { 1, 2, 3, 4 };
			break;
		case 13:
			layer1Offset = 60;
			scrollShifts = new int[] { 1, 2, 3, 4 };
			break;
		case 14:
			scrollShifts = new int[] { 1, 2, 3, 4 };
			break;
		case 15:
			scrollShifts = new int[] { 1, 2, 3, 4 };
			break;
		case 16:
			scrollShifts = new int[] { 1, 2, 3, 4 };
			break;
		default:
			break;
		}

		// Send mode drops every image and parks every layer line at the bottom of the view, so
		// drawBackground only fills black; the method returns before any image loading.
		if (AutoBot.sendEnabled) {
			bgColor = 0;
			stageImages = null;
			imageWidths = new int[4];
			cloudImage = null;
			backgroundImage = null;
			hasLayers = false;
			groundY = AbilityTable.viewHeight;
			layer0Y = AbilityTable.viewHeight;
			layer1Y = AbilityTable.viewHeight;
			layer2Y = AbilityTable.viewHeight;
			layer3Y = AbilityTable.viewHeight;
			frontLayerY = AbilityTable.viewHeight;
			layer1BaseY = AbilityTable.viewHeight;
			bgX = 3 * AbilityTable.viewWidth / 4;
			bgY = groundY / 3;
			cloudX = new int[]{AbilityTable.viewWidth / 3, 2 * AbilityTable.viewWidth / 3};
			cloudY = new int[]{groundY / 2 - 8, groundY / 2 + 8};
			return;
		}
		// The background colour and the layer ids below are looked up by style index, so the stage
		// must be a valid index into the DrawStyle tables.
		bgColor = DrawStyle.backgroundColors[styleIndex];

		try {
			if (!noRecordStore) {
				stageImages = new Image[4];
				imageWidths = new int[4];
				for (int i = 0; i < 4; i++) {
					try {
						// An id of -1 means the layer is absent; otherwise the image path joins
						// the tile prefix, the layer number and the id.
						if (DrawStyle.layerIds[styleIndex][i] != -1) {
							stageImages[i] = loadImage(tilePrefix + i
									+ DrawStyle.layerIds[styleIndex][i] + pathSuffix);
						}
					} catch (Exception e) {
					}
					// Layer 0 always exists: a blank screen-wide image one pixel tall replaces a
					// missing file, so the height calculations below can use it.
					if (i == 0 && stageImages[0] == null)
						stageImages[0] = Image.createImage(screenWidth, 1);
					// A missing layer keeps width 0 in imageWidths; drawBackground skips null
					// layers, so that width is not used for tiling.
					if (stageImages[i] != null)
						imageWidths[i] = Graphics2.getScaledWidth(stageImages[i]);
				}
				if (styleIndex == 10) {
					stageImages[1] = loadImage(layerPath10);
					stageImages[2] = loadImage(layerPath10);
					imageWidths[1] = Graphics2.getScaledWidth(stageImages[1]);
					imageWidths[2] = Graphics2.getScaledWidth(stageImages[2]);
				}
				if (styleIndex == 12) {
					stageImages[3] = loadImage(layerPath12);
					imageWidths[3] = Graphics2.getScaledWidth(stageImages[3]);
				}
				// Styles 14 to 16 anchor the front and base layers to the screen bottom here, and
				// the 2..13 block below does not overwrite them. Without pointer input, style 14
				// is lifted by 45 pixels and style 16 by 40.
				if (styleIndex == 14) {
					if (hasPointer) {
						frontLayerY = screenHeight
								- Graphics2.getScaledHeight(stageImages[0]);
						layer1BaseY = frontLayerY
								- Graphics2.getScaledHeight(stageImages[1]);
					} else {
						frontLayerY = screenHeight
								- Graphics2.getScaledHeight(stageImages[0]) - 45;
						layer1BaseY = frontLayerY
								- Graphics2.getScaledHeight(stageImages[1]);
					}
				}
				if (styleIndex == 15 && hasPointer) {
					frontLayerY = screenHeight
							- Graphics2.getScaledHeight(stageImages[0]);
					layer1BaseY = frontLayerY
							- Graphics2.getScaledHeight(stageImages[1]) + 100;
				}
				if (styleIndex == 16) {
					if (hasPointer) {
						frontLayerY = screenHeight
								- Graphics2.getScaledHeight(stageImages[0]);
						layer1BaseY = frontLayerY
								- Graphics2.getScaledHeight(stageImages[1]) + 100;
					} else {
						frontLayerY = screenHeight
								- Graphics2.getScaledHeight(stageImages[0]) - 40;
						layer1BaseY = frontLayerY
								- Graphics2.getScaledHeight(stageImages[1]) + 100;
					}
				}
			}
			// Only styles 0 and 1 keep the default cloud and banner; other styles clear both, and
			// the checks below then restore clouds for styles 2, 7, 11, 12, 13 and 15.
			if (styleIndex >= 0 && styleIndex <= 1) {
				cloudImage = loadImage(cloudPath);
				backgroundImage = loadImage(bannerPath);
			} else {
				cloudImage = null;
				backgroundImage = null;
			}
			if (styleIndex == 2) {
				cloudImage = loadImage(cloudPathB);
				backgroundImage = loadImage(bannerPathB);
			}
			if (styleIndex == 7 || styleIndex == 11 || styleIndex == 12) {
				if (Settings2.mapId == 20)
					cloudImage = null;
				else
					cloudImage = loadImage(cloudPath);
			}
			if (stage == 13 || stage == 15)
				cloudImage = loadImage(cloudPathC);
		} catch (Exception e) {
		}
		hasLayers = false;
		if (!noRecordStore) {
			hasLayers = true;
			// Default stacking from the bottom of the view: layer 0 at the bottom, layer 1 above
			// it, layer 2 above layer 1, and layer 3 ten pixels above layer 1's top.
			if (stageImages[0] != null && stageImages[1] != null
					&& stageImages[2] != null)
				groundY = AbilityTable.viewHeight
						- (Graphics2.getScaledHeight(stageImages[0])
								+ Graphics2.getScaledHeight(stageImages[1]) + Graphics2
								.getScaledHeight(stageImages[2])) + 11;
			if (stageImages[0] != null)
				layer0Y = AbilityTable.viewHeight
						- Graphics2.getScaledHeight(stageImages[0]);
			if (stageImages[1] != null)
				layer1Y = layer0Y - Graphics2.getScaledHeight(stageImages[1]);
			if (stageImages[2] != null)
				layer2Y = layer1Y - Graphics2.getScaledHeight(stageImages[2]);
			if (stageImages[3] != null)
				layer3Y = layer1Y - Graphics2.getScaledHeight(stageImages[3]) - 10;

			// Styles 2 to 13 stack from the bottom with per-stage offsets. For example, with
			// viewHeight 320, layer 0 40 pixels tall and layer 1 60 pixels tall with offset 9,
			// frontLayerY is 280 and layer1BaseY is 229.
			if (styleIndex >= 2 && styleIndex <= 13) {
				int gnd = AbilityTable.viewHeight - Graphics2.getScaledHeight(stageImages[0]);
				frontLayerY = gnd;
				if (stageImages[1] != null) {
					gnd = gnd - Graphics2.getScaledHeight(stageImages[1]) + layer1Offset;
				}
				layer1BaseY = gnd;
				if (stageImages[3] != null) {
					gnd = gnd - Graphics2.getScaledHeight(stageImages[3]) + layer3Offset;
				}
				layer3Y = gnd;
				groundY = gnd;

				if (stageImages[2] != null) {
					layer2Y = layer1BaseY - Graphics2.getScaledHeight(stageImages[2]) + layer2Offset;
				}

				if (styleIndex == 2)
					groundY = screenHeight;
			}
		}
		int pad;
		// pad lowers the scene so that layer 1's top sits at least at two-thirds of the view
		// height. For example, with viewHeight 300 the target is 200; a layer top at 150 gives a
		// pad of 50, and a negative pad is clamped to 0.
		if (styleIndex >= 2 && styleIndex <= 12)
			pad = 2 * AbilityTable.viewHeight / 3 - layer1BaseY;
		else
			pad = 2 * AbilityTable.viewHeight / 3 - layer1Y;

		if (pad < 0)
			pad = 0;
		if (Settings2.mapId == 48 && Settings2.mapId == 51) {
			frontLayerY += pad;
		}
		if (styleIndex >= 2 && styleIndex <= 6)
			layer1BaseY += pad;

		groundY += pad;
		layer0Y += pad;
		layer1Y += pad;
		layer2Y += pad;
		layer3Y += pad;
		// Banner and clouds are placed from the final ground line: the banner at three-quarters of
		// the width and a third of groundY, and two clouds 16 pixels apart around groundY/2.
		bgX = 3 * AbilityTable.viewWidth / 4;
		bgY = groundY / 3;
		cloudX = new int[2];
		cloudY = new int[2];
		cloudX[0] = AbilityTable.viewWidth / 3;
		cloudY[0] = groundY / 2 - 8;
		cloudX[1] = 2 * AbilityTable.viewWidth / 3;
		cloudY[1] = groundY / 2 + 8;
		// Style 2 lifts the banner to a fifth of groundY and spreads five clouds; drawBackground
		// loops over cloudX.length for styles 2 to 6, so every one of them is drawn.
		if (styleIndex == 2) {
			bgY = groundY / 5;
			cloudX = new int[5];
			cloudY = new int[5];
			cloudX[0] = AbilityTable.viewWidth / 3;
			cloudY[0] = groundY / 3 - 35;
			cloudX[1] = 3 * AbilityTable.viewWidth / 4;
			cloudY[1] = groundY / 3 + 12;
			cloudX[2] = AbilityTable.viewWidth / 3 - 15;
			cloudY[2] = groundY / 3 + 12;
			cloudX[3] = AbilityTable.viewWidth / 15;
			cloudY[3] = groundY / 2 + 12;
			cloudX[4] = 2 * AbilityTable.viewWidth / 3 + 25;
			cloudY[4] = groundY / 3 + 12;
		}
		// Last per-style adjustments applied after the pad: style 8 pins the front and base lines
		// to centerX - 50, style 10 puts layer 3 on top of layer 2, and styles 11 and 12 set
		// layer3Y to 0.
		if (!noRecordStore) {
			if (styleIndex == 8)
				frontLayerY = layer1BaseY = AbilityTable.centerX - 50;
			if (styleIndex == 10 && stageImages[3] != null) {
				layer3Y = layer2Y - Graphics2.getScaledHeight(stageImages[3]);
			}
			if (styleIndex == 11 || styleIndex == 12) {
				layer3Y = 0;
			}
		}
	}

	/**
	 * Starts the game loop on a new thread; the loop keeps running until running is set to false.
	 */
	public final void startThread() {
		(new Thread(this)).start();
	}

	public static boolean isPointerInRect(int x, int y, int width, int height) {
		// Same inclusive screen-space test as isPointerInBox.
		if (!pointerPressed && !pointerEngaged) {
			return false;
		}
		if (pointerX >= x && pointerX <= x + width && pointerY >= y && pointerY <= y + height)
			return true;
		return false;
	}

	public final void drawSlots(Graphics2 g) {
		if (!noRecordStore) {
			for (int i = 0; i < 2; i++) {
				// Draws the current frame of each active slot, centred (anchor 3), only when its
				// position passes isInPlayArea, which includes the 30-pixel margin below the view.
				if (slotStartY[i] != -1
						&& isInPlayArea(slotX[i], slotStartX[i]))
					g.drawImage(slotImages[i][slotStartY[i]],
							slotX[i], slotStartX[i], 3);
			}
		}
	}
}
