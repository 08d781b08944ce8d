/*
 * Base screen for the game canvas that routes soft-button input and draws the frame each tick.
 * show() clears queued key events and states, calls onExit on the previous screen, then installs
 * this one as MainCanvas.currentScreen. update() fires the center, right or left item when key
 * flag 5, 12 or 13 is set or isPressed reports a tap. isPressed hit-tests the pointer against
 * three zones along the bottom edge and records the zone in the shared static touchZone. paint()
 * resets translation and clip, draws the button row picked by what is open, and adds three HUD
 * lines on GameState screens.
 */
package game3;

import java.util.Random;

public class GameScreen {
	static {
		initStrings();
		new Random();
	}

	private static String scoreLabel;
	private static String valueLabel;
	private static String ratioLabel;
	/**
	 * Small font height plus 8 pixels, e.g. a 12-pixel font gives 20.
	 */
	public static int hudWidth = BitmapFont.smallFont.getHeight() + 8;
	public MenuButton rightItem;
	public MenuButton leftItem;
	public MenuButton centerItem;
	/**
	 * Scales with Graphics2.scale, so scale 2 gives 140 pixels.
	 */
	public static int buttonWidth = 70 * Graphics2.scale;
	public static int buttonHeight = 22;
	/**
	 * Set by isPressed to 0 (left-edge zone), 1 (center zone) or 2 (right-edge zone) when the
	 * pointer is inside one; update puts it back to -1 after firing.
	 */
	public static int touchZone = -1;
	public static int frameCount = 0;

	public void onExit() {
	}

	public void show() {
		// Key state is cleared before the switch so a press made on the previous screen is not
		// handled again by this one.
		MainCanvas.clearKeyEvents();
		MainCanvas.clearKeyStates();
		if (MainCanvas.currentScreen != null)
			MainCanvas.currentScreen.onExit();
		MainCanvas.currentScreen = this;
		GameCanvas.instance.setFullScreenMode(true);
	}

	// Decodes an encoded string; returns an empty string when the trailing checksum does not match.
	private static String decodeString(byte[] data) {
		// The last two bytes hold a big-endian 16-bit checksum, so only the bytes before them are
		// transformed.
		int len = data.length - 2;
		byte[] result = new byte[len];
		byte[] keyData = {};
		for (int i = 0; i < len; i++) {
			// Each byte is XORed with (i*13)&255, then with a key byte at (i*7+3)&15, then reduced
			// by the key byte at i&15, keeping the low 8 bits.
			int val = (data[i] & 255) ^ ((i * 13) & 255);
			val ^= keyData[(i * 7 + 3) & 15] & 255;
			val -= keyData[i & 15] & 255;
			result[i] = (byte) (val & 255);
		}
		int checksum = 0;
		for (int i = 0; i < len; i++)
			checksum = (checksum * 31 + (result[i] & 255)) & 0xFFFF;
		// For the example above, the trailing bytes must be 0 and 33.
		int expected = ((data[len] & 255) << 8) | (data[len + 1] & 255);
		if (checksum != expected)
			return "";
		try {
			return new String(result, 0, len, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean isPressed(MenuButton button) {
		if (button == null)
			return false;
		// A button with both coordinates nonzero uses its own pointer test; one placed at x 0 or y
		// 0 falls through to the fixed zones.
		if (button.x != 0 && button.y != 0)
			return button.isPointerOver();
		// Secondary and tertiary items are read through a DialogScreen cast, so an open overlay is
		// expected to be one.
		if (MainCanvas.overlayScreen != null) {
			if (MainCanvas.overlayScreen.primaryItem != null) {
				// Zones span from screenHeight - buttonHeight - 5 with height buttonHeight + 10,
				// e.g. a 320-pixel screen with 24-pixel buttons covers y 291 to 325. The center
				// zone starts at (screenWidth - buttonWidth) >> 1, e.g. (240 - 70) >> 1 = 85.
				if (MainCanvas.isTouchInside(
						(MainCanvas.screenWidth - buttonWidth) >> 1,
						MainCanvas.screenHeight - buttonHeight - 5,
						buttonWidth, buttonHeight + 10)) {
					// touchZone is set whenever the pointer is inside the zone, even when no tap
					// completes.
					touchZone = 1;
					if (button == MainCanvas.overlayScreen.primaryItem
							&& MainCanvas.pointerDown
							&& MainCanvas.pointerTapped)
						return true;
				}
			}
			if (((DialogScreen) MainCanvas.overlayScreen).secondaryItem != null) {
				if (MainCanvas.isTouchInside(0, MainCanvas.screenHeight
						- buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
					touchZone = 0;
					if (button == ((DialogScreen) MainCanvas.overlayScreen).secondaryItem
							&& MainCanvas.pointerDown
							&& MainCanvas.pointerTapped)
						return true;
				}
			}
			if (((DialogScreen) MainCanvas.overlayScreen).tertiaryItem != null) {
				if (MainCanvas.isTouchInside(MainCanvas.screenWidth
						- buttonWidth, MainCanvas.screenHeight - buttonHeight
						- 5, buttonWidth, buttonHeight + 10)) {
					touchZone = 2;
					// The chat clear button also responds to the right-edge zone.
					if (button == ((DialogScreen) MainCanvas.overlayScreen).tertiaryItem
							|| button == ChatScreen.getInstance().clearButton)
						if (MainCanvas.pointerDown
								&& MainCanvas.pointerTapped)
							return true;
				}
			}
		} else {
			// With no overlay, rightItem is matched to the left-edge zone and leftItem to the
			// right-edge zone.
			if (button == ((GameScreen) MainCanvas.currentScreen).rightItem) {
				if (MainCanvas.isTouchInside(0, MainCanvas.screenHeight
						- buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
					touchZone = 0;
					if (MainCanvas.pointerDown && MainCanvas.pointerTapped)
						return true;
				}
			}
			if (button == ((GameScreen) MainCanvas.currentScreen).leftItem) {
				if (MainCanvas.isTouchInside(MainCanvas.screenWidth
						- buttonWidth, MainCanvas.screenHeight - buttonHeight
						- 5, buttonWidth, buttonHeight + 10)) {
					touchZone = 2;
					if (MainCanvas.pointerDown && MainCanvas.pointerTapped)
						return true;
				}
			}
			// While a TextPopup is showing, any button passed in is tested against the center
			// zone.
			if (button == ((GameScreen) MainCanvas.currentScreen).centerItem
					|| TextPopup.current != null) {
				if (MainCanvas.isTouchInside(
						(MainCanvas.screenWidth - buttonWidth) >> 1,
						MainCanvas.screenHeight - buttonHeight - 5,
						buttonWidth, buttonHeight + 10)) {
					touchZone = 1;
					if (MainCanvas.pointerDown && MainCanvas.pointerTapped)
						return true;
				}
			}
		}
		return false;
	}

	public static void updateButtonSize() {
		// Replaces the initial height of 22 with 26 in the wide layout and 24 otherwise.
		if (MainCanvas.wideLayout)
			buttonHeight = 26;
		else
			buttonHeight = 24;
	}

	public void onKeyPressed(int i) {
	}

	public void paint(Graphics2 g) {
		// Undoes any translation left from earlier drawing so the coordinates below are absolute;
		// the clip extends one pixel below the screen.
		g.translate(-g.getOriginX(), -g.getOriginY());
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight + 1);
		FrameDraw.draw(g);
		// Only one button row is drawn: the popup timer first, then the chat buttons, then this
		// screen's own items, but only when there is no overlay and the session is not hidden.
		if (TextPopup.current != null)
			FrameDraw.draw(g, null, TextPopup.current.nextTimer, null);
		else if (ChatScreen.getInstance().open)
			FrameDraw.draw(g, ChatScreen.getInstance().sendButton,
					ChatScreen.getInstance().cancelButton,
					ChatScreen.getInstance().clearButton);
		else if (MainCanvas.overlayScreen == null
				&& !MainCanvas.sessionState.hidden)
			FrameDraw.draw(g, rightItem, centerItem, leftItem);
		// Three lines stacked 10 pixels apart from panelY + 5; the third shows hp/maxHp, e.g.
		// 50/100.
		if (MainCanvas.currentScreen instanceof GameState) {
			BitmapFont.titleFont
					.drawTextShadowed(
							g,
							new StringBuilder(scoreLabel)
									.append(GameConstants.score).toString(),
							GameConstants.panelX + 5,
							GameConstants.panelY + 5, 0,
							BitmapFont.captionFont);
			BitmapFont.titleFont
					.drawTextShadowed(
							g,
							new StringBuilder(valueLabel)
									.append(GameConstants.value).toString(),
							GameConstants.panelX + 5,
							GameConstants.panelY + 15, 0,
							BitmapFont.captionFont);
			BitmapFont.titleFont
					.drawTextShadowed(
							g,
							new StringBuilder(ratioLabel)
									.append(Player.getLocalPlayer().hp)
									.append("/")
									.append(Player.getLocalPlayer().maxHp)
									.toString(), GameConstants.panelX + 5,
							GameConstants.panelY + 25, 0,
							BitmapFont.captionFont);
		}
	}

	public void update() {
		// Each trigger clears its key flag, touchZone and pointerTapped before firing so the same
		// press is not handled again on the next frame. Hit tests use the current screen's items,
		// but firing uses this instance's fields.
		if (MainCanvas.keyHandled[5]
				|| isPressed(((GameScreen) MainCanvas.currentScreen).centerItem)) {
			MainCanvas.keyHandled[5] = false;
			touchZone = -1;
			MainCanvas.pointerTapped = false;
			if (centerItem != null)
				centerItem.fire();
		}
		if (MainCanvas.keyHandled[12]
				|| isPressed(((GameScreen) MainCanvas.currentScreen).rightItem)) {
			MainCanvas.keyHandled[12] = false;
			touchZone = -1;
			MainCanvas.pointerTapped = false;
			// While chat is open the right and left triggers go to the chat send and clear buttons
			// instead of this screen's items.
			if (ChatScreen.getInstance().open) {
				if (ChatScreen.getInstance().sendButton != null)
					ChatScreen.getInstance().sendButton.fire();
			} else if (rightItem != null)
				rightItem.fire();
		}
		if (MainCanvas.keyHandled[13]
				|| isPressed(((GameScreen) MainCanvas.currentScreen).leftItem)) {
			MainCanvas.keyHandled[13] = false;
			touchZone = -1;
			MainCanvas.pointerTapped = false;
			if (ChatScreen.getInstance().open) {
				if (ChatScreen.getInstance().clearButton != null)
					ChatScreen.getInstance().clearButton.fire();
			} else if (leftItem != null)
				leftItem.fire();
		}
	}

	public void onStart() {
	}

	private static void initStrings() {
		scoreLabel = decodeString(new byte[] {});
		valueLabel = decodeString(new byte[] {});
		ratioLabel = decodeString(new byte[] {});
	}
}
