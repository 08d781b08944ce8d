/*
 * Implements a one-line keypad text field. handleKey turns key codes into edits: multi-tap letter
 * cycling on digit keys, direct insertion once alphabetic key codes have been seen, cursor moves
 * and deletion. update() runs the cycle and caret timers each frame and opens a native TextBox
 * when a touch lands inside the field. text is the real content, masked is its asterisk form used
 * in input mode 2, and shown is whichever of the two render, paintPlain and updateScroll draw or
 * measure; cursor indexes text and shown alike. Changes made in the TextBox come back through
 * TextBoxListener.
 */
package game3;

import javax.microedition.lcdui.Command;

import lib.Display;
import lib.TextBox;

public final class TextEntry implements CommandListener2 {
	/**
	 * Static, so every field shares it; once set, printable keys are inserted directly instead of
	 * multi-tapped, and the choice is stored under alphaSettingKey.
	 */
	public static boolean alphaEnabled;
	/**
	 * 0 cycles multiTapChars, 1 inserts digit keys directly, 2 cycles numericChars and masks with
	 * asterisks, 3 cycles numericChars unmasked; other values make digit keys do nothing.
	 */
	private int inputMode;
	public String hint;
	private String text;
	private String masked;
	private String shown;
	/**
	 * Insertion point within 0..text.length(); a multi-tap repeat rewrites the character at
	 * cursor-1.
	 */
	private int cursor;
	/**
	 * Frame counter; the blinking caret is drawn while tick/5 is even, giving five frames on and
	 * five off.
	 */
	private int tick;
	private int maxLength;
	private int scrollX;
	/**
	 * Previous key code, or the sentinel -1984 for no pending key; a digit equal to it cycles
	 * instead of inserting.
	 */
	private int lastKey;
	/**
	 * Frames left in which repeating the same digit keeps cycling the last character; while
	 * nonzero the caret is hidden and mode 2 leaves that character unmasked.
	 */
	private int cycleDelay;
	private int cycleIndex;
	/**
	 * Frames the caret stays solid after a cursor move.
	 */
	private int blinkTimer;
	/**
	 * Stepped 0..3 by cycleKey: 0 lowercase, 1 uppercase for one character, 2 uppercase, 3 the
	 * last character of the key's string.
	 */
	private int caseMode;
	public String title;
	public int top;
	public int left;
	public int width;
	public int height;
	public boolean focused;
	private boolean active = false;
	/**
	 * Menu entry that reports id 1000 back to onEvent, which deletes one character.
	 */
	public MenuItem timer;
	private Command okCommand;
	public String label = "";
	public boolean enabled;
	public static GameMidlet midlet;
	public static GameCanvas engine;
	/**
	 * Cycle window lengths in frames, read at delayIndex.
	 */
	private static final int[] delays;
	private static int lineHeight;
	private static String tap1Chars;
	private static String tap2Chars;
	private static String tap3Chars;
	private static String tap4Chars;
	private static String tap5Chars;
	private static String tap6Chars;
	private static String tap7Chars;
	private static String tap8Chars;
	private static String tap9Chars;
	/**
	 * Indexed by key code minus 48: 0..9 for the digits, 10 for '*', 11 for '#'.
	 */
	private static String[] multiTapChars;
	private static String[] numericChars;
	private static String numeric2Chars;
	private static String numeric3Chars;
	private static String numeric4Chars;
	private static String numeric5Chars;
	private static String numeric6Chars;
	private static String numeric7Chars;
	private static String unusedChars1;
	private static String unusedChars2;
	private static String unusedChars3;
	private static String unusedChars4;
	private static String alphaSettingKey;
	/**
	 * Key code that steps caseMode instead of typing.
	 */
	private static int cycleKey;
	private static int delayIndex;
	private static String okLabel;

	private static void initStrings() {
		okLabel = decodeString(new byte[]{});
		alphaSettingKey = decodeString(new byte[]{});
		tap1Chars = decodeString(new byte[]{});
		tap2Chars = decodeString(new byte[]{});
		tap3Chars = decodeString(new byte[]{});
		tap4Chars = decodeString(new byte[]{});
		tap5Chars = decodeString(new byte[]{});
		{ byte[] tap6Bytes = {
			107, -21, -13, -80, -87, 118, -85, -115, 
			55, 85, 4, 39, -14, -97, -38, -51, 
			77, 113, -79, -25, 107, 116, -125, 28, 
			103, 101, -38, -43, 8, -11, 16, -81, 
			23, -13, 33, 45, 65, -2, 45, 52, 
			19, 107, 80, -37, 6, -95, 0, 1, 
			-27, -64, -68, 10, -29		};
		tap6Chars = decodeString(tap6Bytes); }
		tap7Chars = decodeString(new byte[]{});
		tap8Chars = decodeString(new byte[]{});
		tap9Chars = decodeString(new byte[]{});
		numeric2Chars = decodeString(new byte[]{});
		numeric3Chars = decodeString(new byte[]{});
		numeric4Chars = decodeString(new byte[]{});
		numeric5Chars = decodeString(new byte[]{});
		numeric6Chars = decodeString(new byte[]{});
		numeric7Chars = decodeString(new byte[]{});
		unusedChars1 = decodeString(new byte[]{});
		unusedChars2 = decodeString(new byte[]{31, -1, -1, 0, 66});
		unusedChars3 = decodeString(new byte[]{});
		unusedChars4 = decodeString(new byte[]{});
	}

	static {
		initStrings();
		delayIndex = 2;
		delays = new int[]{};
		lineHeight = 0;
		multiTapChars = new String[12];
		multiTapChars[0] = " 0";
		multiTapChars[1] = tap1Chars;
		multiTapChars[2] = tap2Chars;
		multiTapChars[3] = tap3Chars;
		multiTapChars[4] = tap4Chars;
		multiTapChars[5] = tap5Chars;
		multiTapChars[6] = tap6Chars;
		multiTapChars[7] = tap7Chars;
		multiTapChars[8] = tap8Chars;
		multiTapChars[9] = tap9Chars;
		multiTapChars[10] = "*";
		multiTapChars[11] = "#";
		numericChars = new String[12];
		numericChars[0] = "0";
		numericChars[1] = "1";
		numericChars[2] = numeric2Chars;
		numericChars[3] = numeric3Chars;
		numericChars[4] = numeric4Chars;
		numericChars[5] = tap5Chars;
		numericChars[6] = numeric5Chars;
		numericChars[7] = tap7Chars;
		numericChars[8] = numeric6Chars;
		numericChars[9] = numeric7Chars;
		numericChars[10] = "0";
		numericChars[11] = "0";
		String[] unusedStrings = new String[]{unusedChars1, unusedChars2, unusedChars3, unusedChars4};
		cycleKey = 11;
		int[][] unused = new int[][]{};
	}

	public TextEntry() {
		hint = "";
		text = "";
		masked = "";
		shown = "";
		cursor = 0;
		tick = 0;
		// Default limit on text length, enforced when typing and passed to the TextBox.
		maxLength = 500;
		scrollX = 0;
		lastKey = -1984;
		cycleDelay = 0;
		cycleIndex = 0;
		blinkTimer = 10;
		inputMode = 0;
		caseMode = 0;
		title = "";
		text = "";
		// lineHeight is static, so each new field resets it for all instances; the caret is this
		// tall.
		lineHeight = Fonts.outlineFont.getLineHeight() + 1;
		timer = new MenuItem(Strings.deleteText, this, 1000, null);
		// A stored 1 turns direct alphabetic input on; any other value leaves the static flag
		// unchanged.
		if(RecordStore2.readInt(alphaSettingKey) == 1) {
			alphaEnabled = true;
		}
	}

	public final void setText(String value) {
		// Null is ignored; otherwise any pending cycle is dropped and the cursor goes to the end.
		if(value != null) {
			lastKey = -1984;
			cycleDelay = 0;
			cycleIndex = 0;
			text = value;
			shown = value;
			updateMask();
			cursor = value.length();
			updateScroll();
		}
	}

	public final void deleteChar() {
		if(cursor > 0 && text.length() > 0) {
			// Removes the character left of the cursor; "abc" with cursor 2 becomes "ac" with
			// cursor 1.
			text = text.substring(0, cursor - 1) + text.substring(cursor, text.length());
			--cursor;
			updateScroll();
			updateMask();
		}
	}

	public final void render(ScaledGraphics graphics) {
		// The clip is widened to the screen for the frame, then narrowed to the field interior
		// before the caret is drawn.
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		boolean isFocused = focused;
		if(inputMode == 2) {
			shown = masked;
		} else {
			shown = text;
		}

		if(shown.equals("")) {
			shown = hint;
		}

		// Text starts at left + 4 + scrollX, so a negative scrollX shifts it left; y centres one
		// outline-font line in the field.
		FrameDraw.drawTextField(graphics, isFocused, left, top, width, height, 4 + scrollX + left, top + (height - Fonts.outlineFont.getLineHeight()) / 2, shown);
		graphics.setClip(left + 3, top + 1, width - 4, height - 4);
		graphics.setColor(0);
		// The caret is drawn only when focused and not mid-cycle: solid while blinkTimer runs,
		// then blinking on tick/5 parity.
		if(focused && cycleDelay == 0 && (blinkTimer > 0 || tick / 5 % 2 == 0)) {
			graphics.setColor(11184810);
			// One pixel wide, placed after the measured width of shown up to the cursor.
			graphics.fillRect(5 + scrollX + left + Fonts.outlineFont.measureWidth(shown.substring(0, cursor)) - 1, top + (height - lineHeight) / 2 + 1, 1, lineHeight);
		}

	}

	public final boolean handleKey(int key) {
		// Codes 8, -8 and 204 delete before the cursor and return true.
		if(key == 8 || key == -8 || key == 204) {
			deleteChar();
			return true;
		}

		// Any code in 65..122 turns on direct alphabetic input and persists the choice.
		if(key >= 65 && key <= 122 && !alphaEnabled) {
			alphaEnabled = true;
			RecordStore2.writeInt(alphaSettingKey, 1);
		}

		if(alphaEnabled) {
			if(key == 45) {
				// A '-' while lastKey is still 45 and cycleDelay is under the window overwrites
				// the character before the cursor with '_'. lastKey then returns to the sentinel,
				// so a third '-' is inserted normally.
				if(key == lastKey && cycleDelay < delays[delayIndex]) {
					text = text.substring(0, cursor - 1) + '_' + text.substring(cursor, text.length());
					shown = text;
					updateMask();
					updateScroll();
					lastKey = -1984;
					return false;
				}

				lastKey = 45;
			}

			// Codes from 32 up are inserted as-is and return false; lower codes fall through to
			// keypad handling.
			if(key >= 32) {
				insertChar(key);
				return false;
			}
		}

		// Steps 0→1→2→3→0 and opens a one-frame window, so update() keeps a fresh one-shot
		// uppercase alive.
		if(key == cycleKey) {
			++caseMode;
			if(caseMode > 3) {
				caseMode = 0;
			}

			cycleDelay = 1;
			lastKey = key;
			return false;
		} else {
			// '*' and '#' map to the two entries after '9'
			if(key == 42) {
				key = 58;
			}

			if(key == 35) {
				key = 59;
			}

			// Table index is key minus 48, so the remapped '*' (58) and '#' (59) land on 10 and
			// 11.
			if(key >= 48 && key <= 59) {
				String[] chars;
				// Mode 1 inserts the key's own character with a one-frame window; modes above 3 or
				// below 0 ignore these keys.
				if(inputMode != 0 && inputMode != 2 && inputMode != 3) {
					if(inputMode == 1) {
						insertChar(key);
						cycleDelay = 1;
					}
				} else {
					applyKey: {
						if(inputMode != 2 && inputMode != 3) {
							chars = multiTapChars;
						} else {
							chars = numericChars;
						}

						String newText;
						if(key == lastKey) {
							// same key again: replace the last typed character with the next one in the cycle
							cycleIndex = (cycleIndex + 1) % chars[key - 48].length();
							char baseChar = chars[key - 48].charAt(cycleIndex);
							char typed;
							if(caseMode == 0) {
								typed = Character.toLowerCase(baseChar);
							} else if(caseMode == 1) {
								typed = Character.toUpperCase(baseChar);
							} else if(caseMode == 2) {
								typed = Character.toUpperCase(baseChar);
							} else {
								// Mode 3 ignores cycleIndex and always uses the key's last
								// character.
								typed = chars[key - 48].charAt(chars[key - 48].length() - 1);
							}

							// The previous press of this key left its character at cursor-1, which
							// is replaced without moving the cursor.
							newText = text.substring(0, cursor - 1) + typed;
							if(cursor < text.length()) {
								newText = newText + text.substring(cursor, text.length());
							}

							text = newText;
							// Each press restarts the window, so presses keep cycling until
							// update() counts it down to zero.
							cycleDelay = delays[delayIndex];
							updateMask();
							break applyKey;
						}

						// At maxLength no character is added.
						if(text.length() < maxLength) {
							// One-shot uppercase covers one character: it drops to 0 here if some
							// key is still pending, or in update() when the window expires.
							if(caseMode == 1 && lastKey != -1984) {
								caseMode = 0;
							}

							cycleIndex = 0;
							char baseChar = chars[key - 48].charAt(cycleIndex);
							char typed;
							if(caseMode == 0) {
								typed = Character.toLowerCase(baseChar);
							} else if(caseMode == 1) {
								typed = Character.toUpperCase(baseChar);
							} else if(caseMode == 2) {
								typed = Character.toUpperCase(baseChar);
							} else {
								typed = chars[key - 48].charAt(chars[key - 48].length() - 1);
							}

							newText = text.substring(0, cursor) + typed;
							if(cursor < text.length()) {
								newText = newText + text.substring(cursor, text.length());
							}

							text = newText;
							cycleDelay = delays[delayIndex];
							++cursor;
							updateMask();
							updateScroll();
						}
					}

					lastKey = key;
				}

				return true;
			} else {
				// Any other key ends the cycle, so the next digit starts a new character.
				cycleIndex = 0;
				lastKey = -1984;
				// 14 and 15 move the cursor left or right and restart the solid caret, returning
				// false only when it moved; 19 deletes.
				if(key == 14) {
					if(cursor > 0) {
						--cursor;
						updateScroll();
						blinkTimer = 10;
						return false;
					}
				} else if(key == 15) {
					if(cursor < text.length()) {
						++cursor;
						updateScroll();
						blinkTimer = 10;
						return false;
					}
				} else if(key == 19) {
					deleteChar();
					return false;
				} else {
					// Unhandled keys are kept in lastKey and return true.
					lastKey = key;
				}

				return true;
			}
		}
	}

	private void updateScroll() {
		if(inputMode == 2) {
			shown = masked;
		} else {
			shown = text;
		}

		// When scrolled and the text ends short of width - 17, it is pulled back: scrollX = width
		// - 10 - textWidth, so width 100 and text 120 wide give -30.
		if(scrollX < 0) {
			if(Fonts.outlineFont.measureWidth(shown) + scrollX < width - 4 - 13) {
				scrollX = width - 10 - Fonts.outlineFont.measureWidth(shown);
			}
		}

		// A caret at or past the left edge scrolls it to 40 px in; a caret offset of 200 gives
		// scrollX -160.
		if(scrollX + Fonts.outlineFont.measureWidth(shown.substring(0, cursor)) <= 0) {
			scrollX = -Fonts.outlineFont.measureWidth(shown.substring(0, cursor));
			scrollX += 40;
		} else if(scrollX + Fonts.outlineFont.measureWidth(shown.substring(0, cursor)) >= width - 12) {
			scrollX = width - 10 - Fonts.outlineFont.measureWidth(shown.substring(0, cursor)) - 8;
		}

		// Clamped to at most 0, so short text stays left-aligned.
		if(scrollX > 0) {
			scrollX = 0;
		}

	}

	public final void setMaxLength(int length) {
		maxLength = length;
	}

	/**
	 * True for ASCII 0-9, A-Z and a-z, the same ranges insertChar accepts in modes 2 and 3.
	 */
	public static boolean isAlphanumeric(char c) {
		return c >= 48 && c <= 57 || c >= 65 && c <= 90 || c >= 97 && c <= 122;
	}

	public final void update() {
		++tick;
		// When the window closes, the character is committed: the cycle resets, one-shot uppercase
		// ends unless cycleKey opened the window, and the mask hides the character again.
		if(cycleDelay > 0) {
			--cycleDelay;
			if(cycleDelay == 0) {
				cycleIndex = 0;
				if(caseMode == 1 && lastKey != cycleKey) {
					caseMode = 0;
				}

				lastKey = -1984;
				updateMask();
			}
		}

		if(blinkTimer > 0) {
			--blinkTimer;
		}

		// A pending touch inside the field opens the TextBox; one outside drops focus.
		if(MainCanvas.touchPending) {
			if(MainCanvas.currentScreen == MainMenu.instance) {
				if(MainMenu.instance == null) {
					MainMenu.instance = new MainMenu();
				}

				int scrollOffset = MainMenu.instance.scroller.scrollOffset;
				// On the main menu the field moves with the menu's scroller, so its hit box is
				// shifted up by scrollOffset.
				if(!MainCanvas.isTouchInside(left, top - scrollOffset, width, height)) {
					focused = false;
					return;
				}

				openTextBox();
				return;
			}

			if(MainCanvas.isTouchInside(left, top, width, height)) {
				openTextBox();
				return;
			}

			focused = false;
		}

	}

	public final String getText() {
		return text;
	}

	@Override
	public final void onEvent(int id, Object data) {
		switch(id) {
		case 1000:
			// Id 1000 comes from the timer MenuItem; the empty default handles other ids.
			deleteChar();
		default:
		}
	}

	public final void setInputMode(int mode) {
		inputMode = mode;
	}

	private void updateMask() {
		if(inputMode == 2) {
			// Mode 2 rebuilds masked with one '*' per character, so "abc" gives "***"; other modes
			// leave it untouched.
			masked = "";

			for(int i = 0; i < text.length(); ++i) {
				masked = masked + "*";
			}

			// keep the character just typed visible while it can still be cycled
			if(cycleDelay > 0 && cursor > 0) {
				masked = masked.substring(0, cursor - 1) + text.charAt(cursor - 1) + masked.substring(cursor, masked.length());
			}
		}

	}

	public final void paintPlain(ScaledGraphics graphics) {
		boolean isFocused = focused;
		if(inputMode == 2) {
			shown = masked;
		} else {
			shown = text;
		}

		if(shown.equals("")) {
			shown = hint;
		}

		// Same as render, but it draws through drawTextLine without a height and leaves the clip
		// unchanged.
		FrameDraw.drawTextLine(graphics, isFocused, left, top, width, 4 + scrollX + left, top + (height - Fonts.outlineFont.getLineHeight()) / 2, shown);
		graphics.setColor(0);
		if(focused && cycleDelay == 0 && (blinkTimer > 0 || tick / 5 % 2 == 0)) {
			graphics.setColor(11184810);
			graphics.fillRect(5 + scrollX + left + Fonts.outlineFont.measureWidth(shown.substring(0, cursor)) - 1, top + (height - lineHeight) / 2 + 1, 1, lineHeight);
		}

	}

	private void insertChar(int ch) {
		// Modes 2 and 3 accept only ASCII letters and digits; other modes accept any code.
		if(inputMode != 2 && inputMode != 3 || ch >= 48 && ch <= 57 || ch >= 65 && ch <= 90 || ch >= 97 && ch <= 122) {
			if(text.length() < maxLength) {
				// Splices the character in at the cursor; "ac" with cursor 1 and 'b' becomes "abc"
				// with cursor 2.
				String newText = text.substring(0, cursor) + (char)ch;
				if(cursor < text.length()) {
					newText = newText + text.substring(cursor, text.length());
				}

				text = newText;
				++cursor;
				updateMask();
				updateScroll();
			}
		}

	}

	// Decodes an obfuscated string; returns "" when the trailing checksum does not match.
	private static String decodeString(byte[] enc) {
		int len = enc.length - 2;
		byte[] data = new byte[len];
		int i;
		int checksum;
		{ byte[] xorKey = {
			107, 69, 61, -77, -36, -125, 1, 88, 
			126, 98, 85, 0, -127, 33, 52, 2		};
		byte[] offsetKey = {
			107, 69, 61, -77, -36, -125, 1, 88, 
			126, 98, 85, 0, -127, 33, 52, 2		};
		for(i = 0; i < len; ++i) {
			// Each byte is XORed with the low 8 bits of i*13 and the xorKey entry at (i*7+3)&15,
			// then the offsetKey entry at i&15 is subtracted mod 256.
			data[i] = (byte)((enc[i] & 0xFF ^ i * 13 & 0xFF ^ xorKey[i * 7 + 3 & 0xF] & 0xFF) - (offsetKey[i & 0xF] & 0xFF) & 0xFF);
		} }

		checksum = 0;

		for(i = 0; i < len; ++i) {
			// Rolling 16-bit hash h = h*31 + byte, checked against the last two input bytes read
			// high byte first.
			checksum = (checksum * 31 + (data[i] & 0xFF)) & 0xFFFF;
		}

		if(checksum != (((enc[len] & 0xFF) << 8) | (enc[len + 1] & 0xFF))) {
			return "";
		} else {
			try {
				return new String(data, 0, len, "UTF-8");
			} catch (Exception ex) {
				return "";
			}
		}
	}

	public final void openTextBox() {
		// In MIDP, Command type 4 is OK and 3 is CANCEL; both go to a TextBoxListener bound to
		// this field and the box.
		okCommand = new Command(Strings.okText, 4, 0);
		TextBox box;
		(box = new TextBox(title, "", maxLength, 0)).addCommand(okCommand);
		box.addCommand(new Command(okLabel, 3, 0));
		box.setCommandListener(new TextBoxListener(this, box));

		try {
			// MIDP constraints: 65536 is PASSWORD for mode 2, 2 is NUMERIC for mode 1, and 0 is
			// ANY otherwise; an exception here is ignored and the box still opens.
			if(inputMode == 2) {
				box.setConstraints(65536);
			} else if(inputMode == 1) {
				box.setConstraints(2);
			} else {
				box.setConstraints(0);
			}
		} catch (Exception e) {
		}

		// The box is created empty, filled with the current text and limit, then made current on
		// the midlet's Display.
		box.setString(text);
		box.setMaxSize(maxLength);
		Display.getDisplay(midlet).setCurrent(box);
	}
}
