/*
 * Hosts a screen's three soft buttons (left, center, right) in a bar along the bottom edge and
 * turns key taps or touches on that bar into button actions. enterFullScreen installs the instance
 * as Actions.currentScreen, paint draws the background, the bar and a score/time/HP readout, and
 * handleInput polls keys 5, 12 and 13 plus bar touches on each call. isButtonPressed hit-tests the
 * bar against whichever buttons are active: those of a popup if one is open, otherwise those of
 * the current screen. The static selectedButton, buttonWidth and buttonHeight are shared by every
 * instance and by the hit tests.
 */
package app.strings2;

import java.util.Random;

public class GameScreen {
	
	/**
	 * Instance buttons for the three bar slots; handleInput skips firing any that is null.
	 */
	public Buttons rightButton;
	public Buttons centerButton;
	public Buttons leftButton;
	private static String hpLabel;
	private static String timeLabel;
	private static String scoreLabel;
	
	public static int buttonHeight;
	public static int buttonWidth;
	public static int tickCounter;
	
	public static int titleY;
	
	// -1 when no soft button is highlighted, otherwise 0 = left, 1 = center, 2 = right
	public static int selectedButton;
	
	static {
		initStrings();
		new Random();
		tickCounter = 0;
		// Title baseline sits one condensed-font line plus 8 pixels below the top.
		titleY = GameFont.condensed.getLineHeight() + 8;
		// Width grows with the graphics scale, e.g. 140 at scale 2; the hit tests use it to size
		// all three slots.
		buttonWidth = 70 * ScaledGraphics.scale;
		// Holds only until updateButtonHeight runs, which replaces it with 24 or 26.
		buttonHeight = 22;
		selectedButton = -1;
	}
	
	public void onShow() {
	}
	
	/**
	 * Key state is cleared first so a press made on the previous screen is not read by this one;
	 * onShow is then called on the outgoing screen before this instance replaces it.
	 */
	public void enterFullScreen() {
		Actions.clearKeyFlags();
		Actions.clearKeys();
		
		if(Actions.currentScreen != null) {
			Actions.currentScreen.onShow();
		}
		Actions.currentScreen = this;
		
		Screens.display.setFullScreenMode(true);
	}
	
	// Decodes an obfuscated string; yields an empty string when the trailing checksum does not match
	private static String decodeString(byte[] encoded) {
		// The last two bytes carry a checksum, so only the bytes before them are decoded; each one
		// is mixed with its index times 13 and two key entries picked by the index.
		int length = encoded.length - 2;
		byte[] decoded = new byte[length];
		byte[] key = new byte[] {};

		for (int i = 0; i < length; ++i) {
			decoded[i] = (byte)(((encoded[i] & 255) ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255) - (key[i & 15] & 255)
					& 255);
		}

		// Rolling 16-bit checksum c = (c*31 + b) & 65535; decoded bytes 1, 2 give 1, then 31+2 =
		// 33.
		int checksum = 0;

		int value;
		for (int i = 0; i < length; ++i) {
			value = decoded[i] & 255;
			checksum = (checksum * 31 + value & 65535);
		}

		// The stored checksum is big-endian, so 33 must be stored as the bytes 0 and 33.
		int expected = (encoded[length] & 255) << 8 | encoded[length + 1] & 255;
		if (checksum != expected) {
			return "";
		}
		try {
			return new String(decoded, 0, length, "UTF-8");
		} catch (Exception ex) {
			return "";
		}
	}
	
	// Buttons without a position of their own are hit-tested against the soft button bar at the bottom
	public static boolean isButtonPressed(Buttons button) {
		if(button == null) {
			return false;
		}
		
		// A button takes its own touch test only when both x and y are nonzero; one at x = 0 still
		// falls through to the bar tests.
		if(button.x != 0 && button.y != 0) {
			return button.checkTouch();
		}
		// While a popup is open, its buttons own the slots and the screen's own buttons are never
		// reported pressed.
		if(Actions.popupScreen != null) {
			// Each slot spans buttonHeight + 10 pixels starting 5 above the bar; with a 320 screen
			// and height 26 that is rows 289 to 325. The center slot starts at (240 - 70) >> 1 =
			// 85 on a 240-wide screen.
			if(Actions.popupScreen.button != null && Actions.isPointerInside((Actions.screenWidth - buttonWidth) >> 1, Actions.screenHeight - buttonHeight - 5,buttonWidth, buttonHeight + 10)) {
				selectedButton = 1;
				if(button == Actions.popupScreen.button && Actions.touchActive && Actions.pointerPending) {
					return true;
				}
			}
			// The cast requires any open popup to be a PlayerControls.
			if(((PlayerControls)Actions.popupScreen).secondSprite != null && Actions.isPointerInside(0, Actions.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
				// Merely hovering a slot highlights it; true is returned only while a touch is
				// active and a pointer event is still pending.
				selectedButton = 0;
				if(button == ((PlayerControls)Actions.popupScreen).secondSprite && Actions.touchActive && Actions.pointerPending) {
					return true;
				}
			}
			if(((PlayerControls)Actions.popupScreen).thirdSprite != null && Actions.isPointerInside(Actions.screenWidth - buttonWidth, Actions.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
				selectedButton = 2;
				// The right slot also accepts the chat input's hide button.
				if((button == ((PlayerControls)Actions.popupScreen).thirdSprite || button == ChatInput.getInstance().hideTimer ) && Actions.touchActive && Actions.pointerPending) {
					return true;
				}
			}
		} else {
			// Without a popup, the current screen must be a GameScreen, and each slot matches only
			// that screen's button for it.
			if(button == ((GameScreen)Actions.currentScreen).leftButton && Actions.isPointerInside(0, Actions.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
				selectedButton = 0;
				if(Actions.touchActive && Actions.pointerPending) {
					return true;
				}
			}
			if(button == ((GameScreen)Actions.currentScreen).rightButton && Actions.isPointerInside(Actions.screenWidth - buttonWidth, Actions.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
				selectedButton = 2;
				if(Actions.touchActive && Actions.pointerPending) {
					return true;
				}
			}
			// While a speech bubble is shown, the center slot reports a press for whatever button
			// is being tested.
			if((button == ((GameScreen)Actions.currentScreen).centerButton || SpeechBubble.current != null) && Actions.isPointerInside((Actions.screenWidth - buttonWidth) >> 1, Actions.screenHeight - buttonHeight - 5,buttonWidth, buttonHeight + 10)) {
				selectedButton = 1;
				if(Actions.touchActive && Actions.pointerPending) {
					return true;
				}
			}
		}
		return false;
	}

	public static void updateButtonHeight() {
		// Touch devices get a taller bar, 26 instead of 24.
		if(Actions.touchSupported) {
			buttonHeight = 26;
		} else {
			buttonHeight = 24;
		}
	}

	public void onKey(int key) {
	}

	public void paint(ScaledGraphics graphics) {
		// Undoes any translation left on the graphics so the bar and readout draw from the screen
		// origin.
		graphics.translate(-graphics.getOffsetX(), -graphics.getOffsetY());
		graphics.setClip(0, 0, Actions.screenWidth, Actions.screenHeight + 1);
		Background.draw(graphics);
		
		
		// Only one button set is drawn: a speech bubble's single center button takes priority,
		// then the chat input's three buttons, then this screen's own.
		if(SpeechBubble.current != null) {
			Background.draw(graphics, null, SpeechBubble.current.button, null);
		} else if(ChatInput.getInstance().visible){
			Background.draw(graphics, ChatInput.getInstance().sendTimer, ChatInput.getInstance().retryTimer, ChatInput.getInstance().hideTimer);
		} else {
			// The screen's own bar is hidden while a popup is open or the message box is on its
			// first run.
			if(Actions.popupScreen == null && !Actions.messageBox.firstRun) {
				Background.draw(graphics, leftButton, centerButton, rightButton);
			}
		}
		
		if(Actions.currentScreen instanceof EffectTypes) {
			GameFont.narrow.drawTextShadowed(graphics, new StringBuilder(scoreLabel).append(GameState.score).toString(), GameState.hudX  + 5, GameState.hudY + 5, 0, GameFont.outline);
			GameFont.narrow.drawTextShadowed(graphics, new StringBuilder(timeLabel).append(GameState.time).toString(), GameState.hudX  + 5, GameState.hudY + 15, 0, GameFont.outline);
			GameFont.narrow.drawTextShadowed(graphics, new StringBuilder(hpLabel).append(Player.getCurrent().currentHp).append("/").append(Player.getCurrent().maxHp).toString(), GameState.hudX + 5, GameState.hudY + 25, 0, GameFont.outline);						
		}
		
	}

	public void handleInput() {
		// Each of the three checks clears its tap flag, the highlight and the pending pointer
		// event so one tap fires one action; the hit test uses the current screen's button but
		// fires this instance's.
		if(Actions.keyTapFlags[5] || isButtonPressed(((GameScreen)Actions.currentScreen).centerButton)) {
			Actions.keyTapFlags[5] = false;
			selectedButton = -1;
			Actions.pointerPending = false;
			if(centerButton != null) {
				centerButton.fireAction();
			}
		}
		
		if(Actions.keyTapFlags[12] || isButtonPressed(((GameScreen)Actions.currentScreen).leftButton)) {
			Actions.keyTapFlags[12] = false;
			selectedButton = -1;
			Actions.pointerPending = false;
			// While the chat input is visible, the left and right keys drive its send and hide
			// buttons instead of the screen's.
			if(ChatInput.getInstance().visible) {
				if(ChatInput.getInstance().sendTimer != null) {
					ChatInput.getInstance().sendTimer.fireAction();
				}
			} else {
				if(leftButton != null) {
					leftButton.fireAction();
				}
			}
		}
		
		if(Actions.keyTapFlags[13] || isButtonPressed(((GameScreen)Actions.currentScreen).rightButton)) {
			Actions.keyTapFlags[13] = false;
			selectedButton = -1;
			Actions.pointerPending = false;
			if(ChatInput.getInstance().visible) {
				if(ChatInput.getInstance().hideTimer != null) {
					ChatInput.getInstance().hideTimer.fireAction();
				}
			} else {
				if(rightButton != null) {
					rightButton.fireAction();
				}
			}
		}
	}

	public void onHide() {
	}

	private static void initStrings() {
		scoreLabel = decodeString(new byte[0]);
		timeLabel = decodeString(new byte[0]);
		hpLabel = decodeString(new byte[0]);
	}
}
