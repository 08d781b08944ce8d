/*
 * A single-line text field drawn with the outline bitmap font. handleKey turns raw key codes into
 * edits: it either inserts characters directly or, on repeated presses of a digit key, cycles
 * through that key's letters. update counts down the multi-tap window, drives the cursor blink
 * and, on pointer contact, hands editing to a native TextBox. Every edit changes text and
 * cursorPos and then calls updateMaskedText and updateScroll. This lets render and drawText, which
 * choose the masked or plain string by inputMode, draw the right characters at the right offset.
 */
package app.game;

import javax.microedition.lcdui.Command;

import lib.Display;
import lib.TextBox;

public final class Settings2 implements CommandListener2
{

	public int x, y, width, height;
	private boolean visible = false;
	public Button eventTimer;
	public boolean selected, enabled;
	private static String keyLetters[], altLetters[];
	private String text = "";
	private String maskedText = "";
	private String displayText = "";
	private int cursorPos = 0;
	public String emptyHint = "";
	public String extraText = "";
	/**
	 * Shared by all fields: outline font line height plus one, used as the cursor bar height.
	 */
	private static int textHeight = 0;
	private int tickCount = 0;
	private int maxLength = 500;
	/**
	 * Horizontal text offset, kept at zero or below by updateScroll. The text and the cursor are
	 * both drawn shifted by it.
	 */
	private int scrollX = 0;
	/**
	 * Sentinel meaning no multi-tap key is pending. Comparing a new key against it decides between
	 * cycling the last letter and inserting a new one.
	 */
	private int lastKey = -1984;
	/**
	 * Ticks left in which pressing the same digit key replaces the last letter instead of adding
	 * one. The cursor is drawn only while it is zero.
	 */
	private int cycleTimer = 0;
	private int letterIndex = 0;
	/**
	 * Ticks the cursor stays solid after a move before blinking resumes.
	 */
	private int cursorHold = 10;
	private int inputMode = 0;
	/**
	 * 0 gives lower case. 1 gives upper case for one letter and falls back to 0. 2 gives upper
	 * case. 3 takes the last character of the key's letter string.
	 */
	private int caseMode = 0;
	public String title = "";
	private Command okCommand;
	public Settings2()
	{
		text = "";
		textHeight = BitmapFont.outlineFont.getLineHeight() + 1;
		// Button event 1000 comes back through handleEvent and deletes one character.
		eventTimer = new Button(EncodedStrings.deleteLabel, this, 1000, null);
		// Restores the shared unlocked flag that handleKey saved under recordKey.
		if (RMS.readInt(recordKey) == 1)
		{
			unlocked = true;
		}
	}

	/**
	 * Null is ignored. Otherwise all multi-tap state is cleared and the cursor goes to the end of
	 * the new text.
	 */
	public final void setText(String text)
	{
		if (text != null)
		{
			lastKey = -1984;
			cycleTimer = 0;
			letterIndex = 0;
			this.text = text;
			displayText = text;
			updateMaskedText();
			cursorPos = text.length();
			updateScroll();
			return;
		}
		else return;
	}

	/**
	 * Removes the character before the cursor. At position 0 or on empty text nothing changes, and
	 * the mask is not rebuilt.
	 */
	public final void deleteChar()
	{
		if (cursorPos > 0 && text.length() > 0)
		{
			text = text.substring(0, cursorPos - 1) + text.substring(cursorPos, text.length());
			cursorPos--;
			updateScroll();
		}
		else return;
		updateMaskedText();
		return;
	}

	public final void render(ScaledGraphics g)
	{
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		boolean fs = selected;
		if (inputMode == 2) displayText = maskedText;
		else displayText = text;
		if (displayText.equals("")) displayText = emptyHint;
		PanelRenderer.drawInputBox(g, fs, x, y, width, height, 4 + scrollX + x,
			y + (height - BitmapFont.outlineFont.getLineHeight()) / 2, displayText);
		g.setClip(x + 3, y + 1, width - 4, height - 4);
		g.setColor(0);
		// Blinking cursor, hidden while a multi-tap letter is still being chosen
		if (selected)
			if (cycleTimer == 0)
			{
				if (cursorHold > 0 || (tickCount / 5) % 2 == 0)
				{
					g.setColor(0xAAAAAA);
					// Cursor x is 5 + scrollX + x + the width of the text before the cursor - 1.
					// For example, x=10, scrollX=0 and a prefix width of 20 put it at 34. When the
					// text is empty, cursorPos is 0, so the hint's prefix is empty.
					g.fillRect(5 + scrollX + x + BitmapFont.outlineFont.measureWidth(displayText.substring(0, cursorPos))
							   - 1, y + (height - textHeight) / 2 + 1, 1, textHeight);
				}
			}
	}

	// Keypad input: repeated presses of the same digit key cycle through its letters
	public final boolean handleKey(int key)
	{
		// Backspace codes 8, -8 and 204 always delete, in any mode.
		if (key == 8 || key == -8 || key == 204)
		{
			deleteChar();
			return true;
		}
		// The first key code in 65..122 sets unlocked and saves it, so later fields start unlocked
		// too.
		if (key >= 65 && key <= 122 && !unlocked)
		{
			unlocked = true;
			RMS.writeInt(recordKey, 1);
		}
		if (unlocked)
		{
			// A second '-' while cycleTimer is below the current delay turns the character before
			// the cursor into '_' instead of adding another '-'.
			if (key == 45)
			{
				if (key == lastKey && cycleTimer < timingDelays[timingIndex])
				{
					text = text.substring(0, cursorPos - 1) + '_' + text.substring(cursorPos, text.length());
					displayText = text;
					updateMaskedText();
					updateScroll();
					lastKey = -1984;
					return false;
				}
				else
				{
					lastKey = 45;
				}
			}
			// When unlocked, every code from 32 up is inserted as its own character, and multi-tap
			// handling is skipped.
			if (key >= 32)
			{
				insertChar(key);
				return false;
			}
		}
		// The shift key steps caseMode 0→1→2→3→0. Setting lastKey to the shift key stops update
		// from dropping one-shot upper case when the one-tick timer runs out.
		if (key == shiftKey)
		{
			caseMode++;
			if (caseMode > 3)
			{
				caseMode = 0;
			}
			cycleTimer = 1;
			lastKey = key;
			return false;
		}
		else
		{
			// '*' (42) and '#' (35) become 58 and 59, so key - 48 indexes entries 10 and 11 of the
			// twelve-entry letter maps.
			if (key == 42) key = 58;
			if (key == 35) key = 59;
			// Codes outside '0'..':' handle 14 (left), 15 (right) and 19 (delete) and return
			// false. A move blocked at either end falls through to return true. Any other code is
			// just stored in lastKey.
			if (key < 48 || key > 59)
			{
				letterIndex = 0;
				lastKey = -1984;
				if (key == 14)
				{
					if (cursorPos > 0)
					{
						cursorPos--;
						updateScroll();
						cursorHold = 10;
						return false;
					}
				}
				else if (key == 15)
				{
					if (cursorPos < text.length())
					{
						cursorPos++;
						updateScroll();
						cursorHold = 10;
						return false;
					}
				}
				else if (key == 19)
				{
					deleteChar();
					return false;
				}
				else
				{
					lastKey = key;
				}
				return true;
			}
			else
			{
				String[] map;
				if (inputMode == 0 || inputMode == 2 || inputMode == 3)
				{
					if (inputMode == 2 || inputMode == 3) map = altLetters;
					else map = keyLetters;
					// The same key again advances letterIndex modulo the key's string length and
					// replaces the character before the cursor. For example, keyLetters[0] is "
					// 0": the first press gives ' ', the second '0', the third ' ' again.
					if (key == lastKey)
					{
						letterIndex++;
						letterIndex %= map[key - 48].length();
						char c =
							map[key - 48]
							.charAt(letterIndex);
						if (caseMode == 0)
						{
							c = Character.toLowerCase(c);
						}
						else if (caseMode == 1)
						{
							c = Character.toUpperCase(c);
						}
						else if (caseMode == 2)
						{
							c = Character.toUpperCase(c);
						}
						else
						{
							c =
								map[key - 48]
								.charAt(map[key - 48].length() - 1);
						}
						// Relies on the earlier press of this key having put a character just
						// before the cursor, so cursorPos - 1 points at it.
						String s =
							text.substring(0, cursorPos -
										   1) + c;
						if (cursorPos < text.length())
						{
							s = s +
								text.substring(cursorPos, text.length());
						}
						text = s;
						// Each cycle restarts the window, so a steady run of presses keeps the
						// same slot open.
						cycleTimer = timingDelays[timingIndex];
						updateMaskedText();
					}
					else
					{
						if (text.length() < maxLength)
						{
							// One-shot upper case ends when a new letter starts while another key
							// is still pending.
							if (caseMode == 1 && lastKey != -1984)
							{
								caseMode = 0;
							}
							letterIndex = 0;
							char c = map[key - 48].charAt(letterIndex);
							if (caseMode == 0)
							{
								c = Character.toLowerCase(c);
							}
							else if (caseMode == 1)
							{
								c = Character.toUpperCase(c);
							}
							else if (caseMode == 2)
							{
								c = Character.toUpperCase(c);
							}
							else
							{
								c =
									map[key - 48]
									.charAt(map[key - 48].length() - 1);
							}
							String s = text.substring(0, cursorPos) + c;
							if (cursorPos < text.length())
							{
								s = s +
									text.substring(cursorPos, text.length());
							}
							text = s;
							cycleTimer = timingDelays[timingIndex];
							cursorPos++;
							updateMaskedText();
							updateScroll();
						}
					}
					// Remembering the key is what lets the next identical press cycle instead of
					// insert.
					lastKey = key;
					return true;
				}
				else if (inputMode == 1)
				{
					insertChar(key);
					cycleTimer = 1;
					return true;
				}
				return true;
			}
		}
	}

	// Keeps the cursor inside the visible part of the field
	private void updateScroll()
	{
		// Measures the same string that render draws, so masked text scrolls by the widths of its
		// '*' characters.
		if (inputMode == 2) displayText = maskedText;
		else displayText = text;
		// When the view is scrolled and the whole text would end before width - 17, it is pulled
		// right so the text end sits at width - 10.
		if (scrollX < 0 &&
				BitmapFont.outlineFont.measureWidth(displayText) +
				scrollX < width - 4 - 13)
		{
			scrollX =
				width - 10 -
				BitmapFont.outlineFont.measureWidth(displayText);
		}
		// A cursor at or left of the visible edge is placed 40 pixels inside the field.
		if (scrollX +
				BitmapFont.outlineFont.measureWidth(displayText.substring(0, cursorPos)) <=
				0)
		{
			scrollX =
				(-BitmapFont.outlineFont.measureWidth(displayText.substring(0, cursorPos)));
			scrollX += 40;
		}
		else if (scrollX +
				 BitmapFont.outlineFont.measureWidth(displayText.substring(0, cursorPos)) >=
				 width - 12)
		{
			scrollX =
				width - 10 -
				BitmapFont.outlineFont.measureWidth(displayText.substring(0, cursorPos)) -
				8;
		}
		// Clamping to zero keeps short text anchored at the left edge.
		if (scrollX > 0)
		{
			scrollX = 0;
		}
		return;
	}

	public final void setMaxLength(int maxLength)
	{
		this.maxLength = maxLength;
		return;
	}

	/**
	 * ASCII letters and digits only; accented and other characters return false.
	 */
	public static boolean isAlphaNumeric(char c)
	{
		return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') ||
			   (c >= 'a' && c <= 'z');
	}

	public final void update()
	{
		// tickCount drives the blink: the cursor shows for 5 ticks, then hides for 5.
		tickCount++;
		if (cycleTimer > 0)
		{
			cycleTimer--;
			// When the window expires, the pending letter is committed: the cycle state resets,
			// and in password mode the mask hides that character again.
			if (cycleTimer == 0)
			{
				letterIndex = 0;
				if (caseMode == 1 && lastKey != shiftKey)
				{
					caseMode = 0;
				}
				lastKey = -1984;
				updateMaskedText();
			}
		}
		if (cursorHold > 0)
		{
			cursorHold--;
		}
		if (GameCanvas.pointerActive)
		{
			// On the main menu the field scrolls with the screen, so the hit test subtracts the
			// scroller's scrollY from y. The instance is created first if both it and the current
			// screen are null.
			if (GameCanvas.currentScreen == MainMenuScreen3.instance)
			{
				if (MainMenuScreen3.instance == null)
				{
					MainMenuScreen3.instance = new MainMenuScreen3();
				}
				int ty = MainMenuScreen3.instance.scroller.scrollY;
				if (!GameCanvas.isPointerOver(x, y - ty, width, height))
				{
					selected = false;
				}
				else
				{
					// Runs on every update in which the pointer is active over the field.
					openTextBox();
				}
			}
			else
			{
				if (GameCanvas.isPointerOver(x, y, width, height))
				{
					openTextBox();
				}
				else
				{
					selected = false;
				}
			}
		}
	}

	public final String getText()
	{
		return text;
	}

	@Override
	public final void handleEvent(int id, Object param)
	{
		// Only event 1000, from the delete button, acts. Falling into default just breaks.
		switch (id)
		{
			case 1000:
				deleteChar();
			default:
				break;
		}
		return;
	}

	public final void setInputMode(int mode)
	{
		inputMode = mode;
		return;
	}

	// Password mode: masks the text, showing the last typed character while it is being chosen
	private void updateMaskedText()
	{
		// Only mode 2 rebuilds the mask. Other modes leave maskedText unchanged and never display
		// it.
		if (inputMode == 2)
		{
			maskedText = "";
			for (int i = 0; i < text.length(); i++)
			{
				maskedText += "*";
			}
			// While a letter is still being chosen, the character before the cursor shows plainly.
			// For example, "abc" with the cursor at 3 becomes "**c".
			if (cycleTimer > 0 && cursorPos > 0)
			{
				maskedText =
					maskedText.substring(0, cursorPos - 1) +
					text.charAt(cursorPos - 1) +
					maskedText.substring(cursorPos, maskedText.length());
			}
		}
	}

	/**
	 * Same text and cursor as render, but drawn through drawInputText with no box height and
	 * without setting any clip.
	 */
	public final void drawText(ScaledGraphics g)
	{
		boolean fs = selected;
		if (inputMode == 2) displayText = maskedText;
		else displayText = text;
		if (displayText.equals("")) displayText = emptyHint;
		PanelRenderer.drawInputText(g, fs, x, y, width, 4 + scrollX + x,
			y + (height - BitmapFont.outlineFont.getLineHeight()) / 2, displayText);
		g.setColor(0);
		if (selected)
			if (cycleTimer == 0)
			{
				if (cursorHold > 0 || (tickCount / 5) % 2 == 0)
				{
					g.setColor(0xAAAAAA);
					g.fillRect(5 + scrollX + x + BitmapFont.outlineFont.measureWidth(displayText.substring(0, cursorPos))
							   - 1, y + (height - textHeight) / 2 + 1, 1, textHeight);
				}
			}
	}

	// Modes 2 and 3 accept only letters and digits
	private void insertChar(int key)
	{
		// A rejected code is dropped without changing text or cursor.
		if ((inputMode == 2 || inputMode == 3) &&
				(key < 48 || key > 57) && (key < 65 || key > 90) &&
				(key < 97 || key > 122))
		{
		}
		else
		{
			// At maxLength the key is ignored. Otherwise the character goes in at the cursor,
			// which then moves past it.
			if (text.length() < maxLength)
			{
				String s = text.substring(0, cursorPos) + (char) key;
				if (cursorPos < text.length())
				{
					s = s +
						text.substring(cursorPos, text.length());
				}
				text = s;
				cursorPos++;
				updateMaskedText();
				updateScroll();
			}
		}
	}

	// Decodes an obfuscated string; returns "" when the trailing checksum does not match
	private static String decodeString(byte[] d)
	{
		// Each output byte is the input byte XOR (i*13)&0xFF XOR key[(i*7+3)&15], minus key[i&15].
		// The last two input bytes hold a big-endian 16-bit hash, calc*31 + byte mod 65536,
		// computed over the output bytes.
		int n = d.length - 2;
		byte[] out = new byte[n];
		byte[] key = new byte[16];
		key[0] = (byte)107; key[1] = (byte)69; key[2] = (byte)61; key[3] = (byte)179; key[4] = (byte)220; key[5] = (byte)131; key[6] = (byte)1;
		key[7] = (byte)88; key[8] = (byte)126; key[9] = (byte)98; key[10] = (byte)85; key[12] = (byte)129; key[13] = (byte)33;
		key[14] = (byte)52; key[15] = (byte)2;
		for (int i = 0; i < n; i++)
		{
			out[i] = (byte)(((d[i] & 0xFF) ^ ((i * 13) & 0xFF) ^ (key[(i * 7 + 3) & 0xF] & 0xFF)) - (key[i & 0xF] & 0xFF));
		}
		int calc = 0;
		for (int i = 0; i < n; i++)
			calc = (calc * 31 + (out[i] & 0xFF)) & 0xFFFF;
		int stored = ((d[n] & 0xFF) << 8) | (d[n + 1] & 0xFF);
		if (calc != stored) return "";
		try { return new String(out, 0, n, "UTF-8"); }
		catch (Exception e) { return ""; }
	}
	private static String keyLabel1 = decodeString(new byte[] {});
	private static String keyLabel2 = decodeString(new byte[] {});
	private static String keyLabel3 = decodeString(new byte[] {});
	private static String keyLabel4 = decodeString(new byte[] {});
	private static String keyLabel5 = decodeString(new byte[] {});
	private static String keyLabel6 = decodeString(new byte[]{(byte)107, (byte)235, (byte)243, (byte)176, (byte)169, (byte)118, (byte)171, (byte)141, (byte)55, (byte)85, (byte)4, (byte)39, (byte)242, (byte)159, (byte)218, (byte)205, (byte)77, (byte)113, (byte)177, (byte)231, (byte)107, (byte)116, (byte)131, (byte)28, (byte)103, (byte)101, (byte)218, (byte)213, (byte)8, (byte)245, (byte)16, (byte)175, (byte)23, (byte)243, (byte)33, (byte)45, (byte)65, (byte)254, (byte)45, (byte)52, (byte)19, (byte)107, (byte)80, (byte)219, (byte)6, (byte)161, (byte)0, (byte)1, (byte)229, (byte)192, (byte)188, (byte)10, (byte)227});
	private static String keyLabel7 = decodeString(new byte[] {});
	private static String keyLabel8 = decodeString(new byte[] {});
	private static String keyLabel9 = decodeString(new byte[] {});
	private static String altLabel2 = decodeString(new byte[] {});
	private static String altLabel3 = decodeString(new byte[] {});
	private static String altLabel4 = decodeString(new byte[] {});
	private static String altLabel6 = decodeString(new byte[] {});
	private static String altLabel8 = decodeString(new byte[] {});
	private static String altLabel9 = decodeString(new byte[] {});
	private static String hintLabel0 = decodeString(new byte[] {});
	private static String hintLabel1 = decodeString(new byte[]{(byte)31, (byte)255, (byte)255, (byte)0, (byte)66});
	private static String hintLabel2 = decodeString(new byte[] {});
	private static String hintLabel3 = decodeString(new byte[] {});
	private static String recordKey = decodeString(new byte[] {});
	/**
	 * Picks which timingDelays entry sets the length of the multi-tap window.
	 */
	private static int timingIndex	= 2;
	private static final int[] timingDelays = new int[] {};
	private static String cancelLabel = decodeString(new byte[] {});
	/**
	 * Key code that cycles caseMode in handleKey.
	 */
	private static int shiftKey			 = 11;
	static
	{
		// Indexed by key code minus 48. Entries 10 and 11 serve the remapped '*' and '#'.
		keyLetters = new String[] {
			" 0", keyLabel1, keyLabel2, keyLabel3, keyLabel4, keyLabel5, keyLabel6, keyLabel7, keyLabel8, keyLabel9, "*",
			"#"};
		// Letter map used instead in inputModes 2 and 3.
		altLetters = new String[] {
			"0", "1", altLabel2, altLabel3, altLabel4, keyLabel5, altLabel6, keyLabel7, altLabel8, altLabel9, "0",
			"0"};
		String[] hints = new String[] {hintLabel0, hintLabel1, hintLabel2, hintLabel3};
		int[][] table = {};
	}
	/**
	 * Shared by every field once set, and saved under recordKey.
	 */
	public static boolean unlocked;
	/**
	 * openTextBox needs this to reach the Display, so it must be set before any field is tapped.
	 */
	public static GameMidlet midlet;
	public static GameCanvas2 screenManager;
	public void openTextBox()
	{
		okCommand = new Command(EncodedStrings.okLabel, Command.OK, 0);
		// The native box opens with the field's title and length limit. Its text is filled only
		// after the constraints are set.
		TextBox tb = new TextBox(title, "", maxLength, 0);
		tb.addCommand(okCommand);
		tb.addCommand(new Command(cancelLabel, Command.CANCEL, 0));
		// Replies from both OK and Cancel go to a TextInputListener bound to this field and box.
		tb.setCommandListener(new TextInputListener(this, tb));
		try
		{
			// The values 65536, 2 and 0 match MIDP's PASSWORD, NUMERIC and ANY constraints. A
			// failure here is swallowed so the box still opens.
			if (inputMode == 2)
				tb.setConstraints(65536);
			else
			if (inputMode == 1)
			{
				tb.setConstraints(2);
			}
			else
			{
				tb.setConstraints(0);
			}
		}
		catch (Exception ex) {}

		tb.setString(text);
		tb.setMaxSize(maxLength);
		Display.getDisplay(midlet).setCurrent(tb);
	}
}
