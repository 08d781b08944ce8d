/*
 * A single-line text field drawn on a canvas. It accepts text by phone-keypad multi-tap on digit
 * keys or, once any key code from 65 to 122 has been seen, by direct character keys, and it opens
 * a native TextBox when tapped. handleKey edits text and cursorPos, and updateMask and
 * updateScroll then derive maskedText and scrollX from them; paint or paintContent draws whichever
 * string the input mode selects. update must be called every frame: it advances the blink timing
 * and counts pendingDelay down, which ends a multi-tap cycle and hides the last masked character
 * again. The key tables, labels and the persisted unlock flag are static and shared by all
 * instances.
 */
package app.strings;

import javax.microedition.lcdui.Command;

import lib.Display;
import lib.TextBox;

public final class InputField implements CommandListener2 {
	/**
	 * Case mode that modeKey cycles through 0..3: 0 lower, 1 upper for the next character only, 2
	 * upper, 3 the last character of the key's table entry.
	 */
	private int shiftState;
	/**
	 * Incremented on each update(); frameCount/5 parity drives the cursor blink.
	 */
	private int frameCount;
	private static String cancelLabel;
	/**
	 * Shared by all instances; each constructor overwrites it with the main font line height plus
	 * one.
	 */
	private static int cursorHeight;
	public boolean focused;
	public boolean enabled;
	private int cursorPos;
	private int maxLength;
	/**
	 * Frames left during which the cursor is drawn without blinking; reset to 10 after each cursor
	 * move.
	 */
	private int blinkCounter;
	/**
	 * Horizontal pixel shift of text and cursor; updateScroll keeps it at or below 0.
	 */
	private int scrollX;
	/**
	 * Position within the current key's character string during a multi-tap sequence.
	 */
	private int cycleIndex;
	public int posX;
	public int posY;
	public int width;
	public int height;
	public String placeholder = "";
	public String emptyHint;
	private String text;
	private String maskedText;
	/**
	 * The string last chosen for drawing: text, maskedText or emptyHint.
	 */
	private String shownText;
	/**
	 * Last key that counts toward a multi-tap repeat; -1984 means none, so no real key matches it.
	 */
	private int lastKey;
	/**
	 * Update calls left until the current multi-tap choice is committed; while it is above 0 the
	 * cursor is hidden, and pressing lastKey again cycles the character.
	 */
	private int pendingDelay;
	private static String rmsKey;
	public static boolean inputUnlocked;
	/**
	 * 0 is multi-tap with charTable, 1 inserts digits directly, 2 is masked with altCharTable, 3
	 * uses altCharTable unmasked.
	 */
	private int inputMode;
	public Button eventTimer;
	/**
	 * Multi-tap delays, in update calls, indexed by modeIndex.
	 */
	private static final int[] noIndices;
	private static int modeIndex;
	private boolean committed = false;
	private static String key1Chars;
	private static String key2Chars;
	private static String key3Chars;
	private static String key4Chars;
	private static String key5Chars;
	private static String key6Chars;
	private static String key7Chars;
	private static String key8Chars;
	private static String key9Chars;
	private static String altKey2Chars;
	private static String altKey3Chars;
	private static String altKey4Chars;
	private static String altKey6Chars;
	private static String altKey8Chars;
	private static String altKey9Chars;
	private static String modeLabelLower;
	private static String modeLabelCapital;
	private static String modeLabelUpper;
	private static String modeLabelDigits;
	private Command okCommand;
	/**
	 * Indexed by key code minus 48: '0'..'9' give 0..9, and handleKey remaps '*' and '#' to 58 and
	 * 59 so they reach entries 10 and 11.
	 */
	private static String[] charTable;
	private static String[] altCharTable;

	/**
	 * Key code that advances shiftState instead of entering text.
	 */
	private static int modeKey = 11;


	public InputField() {
		emptyHint = "";
		text = "";
		maskedText = "";
		shownText = "";
		cursorPos = 0;
		frameCount = 0;
		maxLength = 500;
		scrollX = 0;
		lastKey = -1984;
		pendingDelay = 0;
		cycleIndex = 0;
		blinkCounter = 10;
		inputMode = 0;
		shiftState = 0;
		boxText = "";
		text = "";
		cursorHeight = BitmapFont.mainFont.getLineHeight() + 1;
		eventTimer = new Button(EncodedStrings.deleteLabel, this, 1000, null);
		// Restores the unlock flag that handleKey stores under rmsKey, so direct entry stays on.
		if (RMS.getInt(rmsKey) == 1) {
			InputField.inputUnlocked = true;
		}
	}

	/**
	 * Null is ignored. Multi-tap state is reset so the new text does not count as a pending cycle,
	 * and the cursor goes to the end; updateMask runs before updateScroll because scrolling
	 * measures maskedText in mode 2.
	 */
	public final void setText(String text) {
		if (text != null) {
			this.lastKey = -1984;
			this.pendingDelay = 0;
			this.cycleIndex = 0;
			this.text = text;
			this.shownText = text;
			updateMask();
			this.cursorPos = text.length();
			updateScroll();
		}
	}

	/**
	 * Removes the character before the cursor and does nothing at position 0. For "abc" with the
	 * cursor at 2 the result is "ac" with the cursor at 1.
	 */
	public final void deleteChar() {
		if (cursorPos > 0 && text.length() > 0) {
			text = text.substring(0, cursorPos - 1) + text.substring(this.cursorPos, this.text.length());
			--cursorPos;
			updateScroll();
			updateMask();
		}
	}

	/**
	 * Draws the frame under a full-screen clip, then clips to the inner area so scrolled text and
	 * the cursor stay inside the box.
	 */
	public final void paint(ScaledGraphics graphics) {
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		boolean focus = this.focused;
		if (inputMode == 2) {
			shownText = maskedText;

		} else {
			this.shownText = this.text;
		}
		// The hint is shown only when text is empty; cursorPos is then 0, so the cursor substring
		// below stays in range.
		if (this.shownText.equals("")) {
			this.shownText = this.emptyHint;
		}
		FontManager.drawInputBox(graphics, focus, posX, posY, width, height, 4 + this.scrollX + posX,
				posY + (height - BitmapFont.mainFont.getLineHeight()) / 2, shownText);
		graphics.setClip(posX + 3, posY + 1, width - 4, height - 4);
		graphics.setColor(0);
		// The cursor shows only while the field is focused and no multi-tap choice is pending. It
		// stays solid for blinkCounter frames and then toggles every 5 frames: frames 0-4 shown,
		// 5-9 hidden.
		if (focused && pendingDelay == 0 && (this.blinkCounter > 0 || this.frameCount / 5 % 2 == 0)) {
			graphics.setColor(11184810);
			// The x position is the text origin 4 + scrollX + posX plus the width of the text
			// before the cursor.
			graphics.fillRect(5 + scrollX + posX + BitmapFont.mainFont.measureWidth(shownText.substring(0, cursorPos)) - 1,
					posY + (height - cursorHeight) / 2 + 1,

					1, cursorHeight);
		}
	}

	/**
	 * Returns true for delete keys and whenever processing reaches the end, which includes
	 * multi-tap digits and unrecognised keys. Returns false after a direct insert, a shift change
	 * or a cursor move.
	 */
	public final boolean handleKey(int key) {
		if (key == 8 || key == -8 || key == 204) {
			deleteChar();
			return true;
		}
		// Any code from 65 to 122 switches permanently to direct entry and stores the flag under
		// rmsKey.
		if (key >= 65 && key <= 122 && !InputField.inputUnlocked) {
			InputField.inputUnlocked = true;
			RMS.setInt(InputField.rmsKey, 1);
		}
		if (InputField.inputUnlocked) {
			// In direct mode, a '-' pressed right after a '-' while pendingDelay is below the
			// current delay entry turns the character before the cursor into '_'. lastKey is then
			// cleared, so the next press types '-' again.
			if (key == 45) {
				if (key == lastKey && pendingDelay < InputField.noIndices[modeIndex]) {
					text = text.substring(0, cursorPos - 1) + '_' + text.substring(cursorPos, text.length());
					shownText = text;
					updateMask();
					updateScroll();
					lastKey = -1984;
					return false;
				}
				lastKey = 45;
			}
			// Every other code from 32 up is inserted as it is; lower codes fall through to shift,
			// multi-tap and cursor handling.
			if (key >= 32) {
				insertChar(key);
				return false;
			}
		}
		// Each press advances shiftState 0→1→2→3→0. Setting pendingDelay to 1 and lastKey to this
		// key makes update() see the shift key as the last key, so one-shot capital mode survives
		// the commit.
		if (key == InputField.modeKey) {
			++this.shiftState;
			if (this.shiftState > 3) {
				this.shiftState = 0;
			}
			this.pendingDelay = 1;
			this.lastKey = key;
			return false;
		}

		if (key == 42) {
			key = 58;
		}
		if (key == 35) {
			key = 59;
		}
		if (key >= 48 && key <= 59) {

			// Mode 1 inserts the digit itself, modes 0, 2 and 3 use multi-tap, and any other mode
			// ignores digits.
			if (this.inputMode != 0 && this.inputMode != 2 && this.inputMode != 3) {
				if (this.inputMode == 1) {
					this.insertChar(key);
					this.pendingDelay = 1;
				}
			} else {
				String[] table;
				if (this.inputMode != 2 && this.inputMode != 3) {
					table = InputField.charTable;

				} else {
					table = InputField.altCharTable;

				}
				// The same key repeated before the delay ran out advances cycleIndex and replaces
				// the character before the cursor. With entry " 0", the first press gives ' ', the
				// second '0', the third ' ' again.
				if (key == this.lastKey) {
					this.cycleIndex = (this.cycleIndex + 1) % table[key - 48].length();
					char ch = table[key - 48].charAt(cycleIndex);
					if (this.shiftState == 0) {
						ch = Character.toLowerCase(ch);
					} else if (this.shiftState == 1) {
						ch = Character.toUpperCase(ch);
					} else if (this.shiftState == 2) {
						ch = Character.toUpperCase(ch);
					} else {
						// Shift state 3 always takes the entry's last character, whatever
						// cycleIndex is.
						ch = table[key - 48].charAt(table[key - 48].length() - 1);
					}

					String text = this.text.substring(0, cursorPos - 1) + ch;
					if (this.cursorPos < this.text.length()) {
						text = text + this.text.substring(cursorPos, this.text.length());
					}
					this.text = text;
					// Restarting the delay keeps the cycle open, and in masked mode it keeps the
					// new character readable.
					this.pendingDelay = InputField.noIndices[modeIndex];
					this.updateMask();
				} else if (this.text.length() < this.maxLength) {
					// One-shot capital ends when a different key interrupts a pending cycle. After
					// a committed cycle lastKey is -1984, so the capital still applies.
					if (this.shiftState == 1 && this.lastKey != -1984) {
						this.shiftState = 0;
					}
					this.cycleIndex = 0;
					char ch = table[key - 48].charAt(this.cycleIndex);
					if (this.shiftState == 0) {
						ch = Character.toLowerCase(ch);
					} else if (this.shiftState == 1) {
						ch = Character.toUpperCase(ch);
					} else if (this.shiftState == 2) {
						ch = Character.toUpperCase(ch);
					} else {
						ch = table[key - 48].charAt(table[key - 48].length() - 1);
					}

					String text = this.text.substring(0, this.cursorPos) + ch;
					if (this.cursorPos < this.text.length()) {
						text = text + this.text.substring(cursorPos, this.text.length());
					}
					this.text = text;
					this.pendingDelay = InputField.noIndices[modeIndex];
					++this.cursorPos;
					updateMask();
					updateScroll();

				}
				this.lastKey = key;
			}

		} else
		{
			// Any other key ends the multi-tap cycle. Key 14 moves the cursor left, 15 moves it
			// right, 19 deletes, and any other key is kept as lastKey.
			this.cycleIndex = 0;
			this.lastKey = -1984;
			if (key == 14) {
				if (this.cursorPos > 0) {
					--this.cursorPos;
					this.updateScroll();
					this.blinkCounter = 10;
					return false;
				}
			} else if (key == 15) {
				if (this.cursorPos < this.text.length()) {
					++this.cursorPos;
					this.updateScroll();
					this.blinkCounter = 10;
					return false;
				}
			} else if (key == 19) {
				deleteChar();
				return false;
			} else {
				this.lastKey = key;
			}
		}
		return true;
	}

	private void updateScroll() {

		if (inputMode == 2) {
			shownText = maskedText;

		} else {
			shownText = text;
		}

		// After deletions while scrolled, if the whole text would end before width-17, its end is
		// pulled back to width-10.
		if (scrollX < 0) {
			if (BitmapFont.mainFont.measureWidth(shownText) + scrollX < width - 4 - 13) {
				scrollX = width - 10 - BitmapFont.mainFont.measureWidth(shownText);
			}
		}
		// A cursor at or past the left edge is shifted so it sits 40 px in.
		if (scrollX + BitmapFont.mainFont.measureWidth(shownText.substring(0, cursorPos)) <= 0) {
			scrollX = -BitmapFont.mainFont.measureWidth(shownText.substring(0, cursorPos));
			scrollX += 40;
		} else if (scrollX + BitmapFont.mainFont.measureWidth(shownText.substring(0, cursorPos)) >= width - 12) {
			scrollX = width - 10 - BitmapFont.mainFont.measureWidth(shownText.substring(0, cursorPos)) - 8;
		}
		// Never shifts the text right of the field's start.
		if (scrollX > 0) {
			scrollX = 0;
		}
	}

	public final void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	/**
	 * Accepts only ASCII letters and digits; every other character gives false.
	 */
	public static boolean isAlphanumeric(char c) {
		if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
			return true;
		}
		return false;
	}

	/**
	 * Called once per frame. When pendingDelay reaches 0 the multi-tap choice is committed:
	 * cycleIndex and lastKey reset, one-shot capital ends unless the shift key started the delay,
	 * and the mask hides the last character again.
	 */
	public final void update() {
		++frameCount;
		if (pendingDelay > 0) {
			--pendingDelay;
			if (pendingDelay == 0) {
				this.cycleIndex = 0;
				if (this.shiftState == 1 && this.lastKey != InputField.modeKey) {
					this.shiftState = 0;
				}
				this.lastKey = -1984;
				this.updateMask();
			}
		}

		if (blinkCounter > 0) {
			--blinkCounter;
		}
		// A pointer release inside the field opens the TextBox, and one outside clears focus. On
		// the main menu the field scrolls with menuList, so its posY is shifted by scrollOffset
		// before the hit test.
		if (MainCanvas.pointerReleased) {
			if (MainCanvas.currentScreen == MainMenuScreen.instance) {
				if (MainMenuScreen.instance == null) {
					MainMenuScreen.instance = new MainMenuScreen();
				}
				int offset = MainMenuScreen.instance.menuList.scrollOffset;
				if (MainCanvas.isPointerInArea(posX, posY - offset, width, height)) {
					openTextBox();
				} else {
					this.focused = false;
				}
			} else {
				if (MainCanvas.isPointerInArea(posX, posY, width, height)) {
					openTextBox();
				} else {
					this.focused = false;
				}
			}
		}
	}

	/**
	 * Same text and cursor drawing as paint, but it uses drawInputLine and sets no clip of its
	 * own.
	 */
	public final void paintContent(ScaledGraphics graphics) {
		boolean focus = this.focused;
		if (inputMode == 2) {
			shownText = maskedText;

		} else {
			shownText = text;
		}

		if (this.shownText.equals("")) {
			this.shownText = this.emptyHint;
		}
		FontManager.drawInputLine(graphics, focus, posX, posY, width, 4 + scrollX + posX,
				posY + (height - BitmapFont.mainFont.getLineHeight()) / 2, shownText);
		graphics.setColor(0);
		if (focused && pendingDelay == 0 && (this.blinkCounter > 0 || this.frameCount / 5 % 2 == 0)) {

			graphics.setColor(11184810);
			graphics.fillRect(5 + scrollX + posX + BitmapFont.mainFont.measureWidth(shownText.substring(0, cursorPos)) - 1,
					posY + (height - cursorHeight) / 2 + 1,

					1, cursorHeight);
		}
	}

	/**
	 * Inserts code n as a char at the cursor and advances the cursor. Modes 2 and 3 accept only
	 * ASCII letters and digits, and at maxLength the character is dropped.
	 */
	private void insertChar(final int n) {
		if ((this.inputMode == 2 || this.inputMode == 3)
				&& !((n >= 48 && n <= 57) || (n >= 65 && n <= 90) || (n >= 97 && n <= 122))) {
			return;
		}
		if (this.text.length() < this.maxLength) {
			String text = this.text.substring(0, this.cursorPos) + (char) n;
			if (this.cursorPos < this.text.length()) {
				text = text + this.text.substring(cursorPos, this.text.length());
			}
			this.text = text;
			++this.cursorPos;
			this.updateMask();
			this.updateScroll();

		}
	}

	private static void initStrings() {
		cancelLabel = decodeString(new byte[] {});
		rmsKey = decodeString(new byte[] {});
		key1Chars = decodeString(new byte[] {});
		key2Chars = decodeString(new byte[] {});
		key3Chars = decodeString(new byte[] {});
		key4Chars = decodeString(new byte[] {});
		key5Chars = decodeString(new byte[] {});
		key6Chars = decodeString(new byte[] { 107, -21, -13, -80, -87, 118, -85, -115, 55, 85, 4, 39, -14, -97, -38,
				-51, 77, 113, -79, -25, 107, 116, -125, 28, 103, 101, -38, -43, 8, -11, 16, -81, 23, -13, 33, 45, 65, -2,
				45, 52, 19, 107, 80, -37, 6, -95, 0, 1, -27, -64, -68, 10, -29 });
		key7Chars = decodeString(new byte[] {});
		key8Chars = decodeString(new byte[] {});
		key9Chars = decodeString(new byte[] {});
		altKey2Chars = decodeString(new byte[] {});
		altKey3Chars = decodeString(new byte[] {});
		altKey4Chars = decodeString(new byte[] {});
		altKey6Chars = decodeString(new byte[] {});
		altKey8Chars = decodeString(new byte[] {});
		altKey9Chars = decodeString(new byte[] {});
		modeLabelLower = decodeString(new byte[] {});
		modeLabelCapital = decodeString(new byte[] { 31, -1, -1, 0, 66 });
		modeLabelUpper = decodeString(new byte[] {});
		modeLabelDigits = decodeString(new byte[] {});
	}

	// Decodes an obfuscated string; the last two bytes hold a checksum, "" is returned when it does not match.
	private static String decodeString(final byte[] data) {
		// The last two input bytes are a check value, not output.
		final int length = data.length - 2;
		final byte[] out = new byte[length];
		// placeholder for the string key
		final byte[] key = new byte[16];
		for (int i = 0; i < length; ++i) {
			out[i] = (byte) ((data[i] & 0xFF ^ i * 13 & 0xFF ^ (key[i * 7 + 3 & 0xF] & 0xFF))
					- (key[i & 0xF] & 0xFF) & 0xFF);
		}
		// hash = hash*31 + byte, cut to 16 bits at each step, then compared with the last two
		// bytes read as a big-endian number.
		int hash = 0;
		for (int j = 0; j < length; ++j) {
			hash = hash * 31 + (out[j] & 0xFF) & 0xFFFF;
		}
		if (hash != ((data[length] & 0xFF) << 8 | (data[length + 1] & 0xFF))) {
			return "";
		}
		// An exception from the UTF-8 conversion also yields an empty string.
		try {
			return new String(out, 0, length, "UTF-8");
		} catch (final Exception e) {
			return "";
		}
	}

	public final String getText() {
		return this.text;
	}

	/**
	 * Event 1000 is the id given to the Button built in the constructor and deletes the character
	 * before the cursor; other events are ignored.
	 */
	@Override
	public final void onEvent(final int event, final Object arg) {
		switch (event) {
			case 1000:
				this.deleteChar();
				break;
			default:
				break;
		}
	}

	/**
	 * Only stores the mode; maskedText and scrollX are recomputed on the next edit or setText, not
	 * here.
	 */
	public final void setInputMode(final int inputMode) {
		this.inputMode = inputMode;
	}

	/**
	 * In mode 2 builds one '*' per character. While pendingDelay is above 0 the character before
	 * the cursor stays readable, so "abc" with the cursor at 3 gives "**c". Other modes leave
	 * maskedText as it is.
	 */
	private void updateMask() {
		if (this.inputMode == 2) {
			this.maskedText = "";
			for (int i = 0; i < this.text.length(); ++i) {
				this.maskedText += "*";
			}
			if (this.pendingDelay > 0 && this.cursorPos > 0) {
				this.maskedText = this.maskedText.substring(0, this.cursorPos - 1) + this.text.charAt(this.cursorPos - 1)
						+ this.maskedText.substring(this.cursorPos, this.maskedText.length());
			}
		}
	}

	public static GameMidlet midlet;
	public static GameCanvas screen;
	public String boxText;
	static {
		// modeIndex selects the noIndices entry used as the multi-tap delay.
		InputField.modeIndex = 2;
		// initStrings must run first, because the tables below copy the fields it sets.
		initStrings();
		noIndices = new int[] {};
		InputField.cursorHeight = 0;
		InputField.charTable = new String[] { " 0", InputField.key1Chars, InputField.key2Chars, InputField.key3Chars,
				InputField.key4Chars, InputField.key5Chars, InputField.key6Chars, InputField.key7Chars, InputField.key8Chars,
				InputField.key9Chars, "*", "#" };
		// altCharTable reuses key5Chars and key7Chars for keys 5 and 7, and "0" for entries 10 and
		// 11.
		InputField.altCharTable = new String[] { "0", "1", InputField.altKey2Chars, InputField.altKey3Chars,
				InputField.altKey4Chars, InputField.key5Chars, InputField.altKey6Chars, InputField.key7Chars,
				InputField.altKey8Chars, InputField.altKey9Chars, "0", "0" };
		String[] modeLabels = new String[] { InputField.modeLabelLower, InputField.modeLabelCapital,
				InputField.modeLabelUpper, InputField.modeLabelDigits };
		InputField.modeKey = 11;
		int[][] layout = new int[][] {};
	}
	/**
	 * Hands editing to a TextBox prefilled with text and limited to maxLength, with OK and CANCEL
	 * commands (MIDP types 4 and 3) and a TextInputListener given this field and the box.
	 */
	public void openTextBox() {
		this.okCommand = new Command(EncodedStrings.okLabel, 4, 0);
		final TextBox textBox = new TextBox(this.boxText, "", this.maxLength, 0);
		textBox.addCommand(this.okCommand);
		textBox.addCommand(new Command(cancelLabel, 3, 0));
		textBox.setCommandListener(new TextInputListener(this, textBox));
		try {
			// The constraint value follows inputMode: 65536 for mode 2, 2 for mode 1, 0 otherwise.
			// An exception from setConstraints is swallowed so the box still opens.
			if (this.inputMode == 2) {
				textBox.setConstraints(65536);
			} else if (this.inputMode == 1) {
				textBox.setConstraints(2);
			} else {
				textBox.setConstraints(0);
			}
		} catch (Exception e) {
		}
		textBox.setString(this.text);
		textBox.setMaxSize(this.maxLength);
		// The TextBox replaces the current screen on the midlet's Display.
		Display.getDisplay(InputField.midlet).setCurrent(textBox);
	}

}
