/*
 * Provides a single-line text field drawn with the game's bitmap font. It takes either direct
 * character codes or phone-keypad multi-tap input, where pressing one digit key again cycles
 * through that key's character string until a repeat timer runs out. handleKey edits the text and
 * caret. update counts the timers down, blinks the caret and opens a native TextBox when the
 * pointer lands on the field. paint or paintSimple draws it. updateMask keeps a starred copy for
 * password mode (inputType 2), and updateScroll keeps the caret inside the visible width, so
 * update must run every frame for multi-tap letters to commit.
 */
package game.core;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

public final class InputField implements Listener {

    public String hint;
    private String text;
    private String displayText;
    public String placeholder;
    private int caretPos;
    private int tick;
    private int maxLength;
    public int width;
    public int height;
    /**
     * Horizontal draw offset of the text, kept at 0 or below so longer text slides left to keep
     * the caret visible.
     */
    private int scrollX;
    private int lastKey; // -1984 when no key is pending
    /**
     * Frames left in which pressing lastKey again replaces the pending character instead of
     * inserting a new one; update commits the character when this reaches zero.
     */
    private int repeatTimer;
    /**
     * Position of the pending character within the current key's character string.
     */
    private int charIndex;
    /**
     * Frames the caret stays solid after it moves; after that it blinks on tick/5.
     */
    private int blinkCounter;
    /**
     * 0 multi-tap letters, 1 numeric with digits inserted directly, 2 password drawn masked with
     * symbolChars, 3 symbolChars unmasked.
     */
    private int inputType;
    private int caseMode; // 0 = lowercase, 1 = shift, 2 = caps lock, 3 = last character on the key
    public int top;
    public int left;
    public boolean focused;
    private boolean active;
    /**
     * Repeat-window lengths in frames, chosen by delayIndex.
     */
    private static final int[] delays;
    /**
     * Set once any code in 65–122 arrives and persisted through RMS; it switches handleKey to
     * direct character entry.
     */
    public static boolean alphaUnlocked;
    public String title;
    /**
     * One '*' per character of text, used instead of text when drawing in password mode.
     */
    private String maskedText;
    public MenuItem2 timer;
    private Command okCommand;
    public boolean dirty;
    /**
     * Font line height plus one; used as the caret's height.
     */
    private static int fontHeight;
    public static GameMidlet midlet;
    public static GameCanvas mainScreen;
    /**
     * Character strings per key, indexed by keyCode - 48.
     */
    private static String[] multiTapChars;
    private static String[] symbolChars;
    private static int delayIndex;
    private static int modeKey;
    private static String key1;
    private static String key2;
    private static String key3;
    private static String key4;
    private static String key5;
    private static String key6;
    private static String key7;
    private static String key8;
    private static String key9;
    private static String extraStrA;
    private static String extraStrB;
    private static String extraStrC;
    private static String extraStrD;
    private static String symKey2;
    private static String symKey3;
    private static String symKey4;
    private static String symKey6;
    private static String symKey8;
    private static String symKey9;
    private static String cancelLabel;
    private static String unlockRecordName;

    /**
     * Starts with empty text, a 500-character limit and no pending key, then reads the persisted
     * unlock flag so a device that once sent letter codes starts in direct entry. The timer item
     * gets this field as its listener with code 1000, the code onAction answers with a backspace.
     */
    public InputField() {
        this.hint = "";
        this.active = false;
        this.text = "";
        this.maskedText = "";
        this.displayText = "";
        this.placeholder = "";
        this.caretPos = 0;
        this.tick = 0;
        this.maxLength = 500;
        this.scrollX = 0;
        this.lastKey = -1984;
        this.repeatTimer = 0;
        this.charIndex = 0;
        this.blinkCounter = 10;
        this.inputType = 0;
        this.caseMode = 0;
        this.title = "";
        this.text = "";
        fontHeight = BitmapFont.fontO.getLineHeight() + 1;
        this.timer = new MenuItem2(StringTable.timerText, this, 1000, null);
        if (RMS.readInt(unlockRecordName) == 1) {
            alphaUnlocked = true;
        }
    }

    /**
     * Replaces the text and drops any pending multi-tap key, then puts the caret at the end; a
     * null argument leaves everything unchanged.
     */
    public final void setText(String s) {
       if (s != null) {
          lastKey = -1984;
          repeatTimer = 0;
          charIndex = 0;
          text = s;
          displayText = s;
          updateMask();
          caretPos = s.length();
          updateScroll();
       }
    }

    /**
     * Deletes the character before the caret, e.g. "abc" with caret 2 becomes "ac" with caret 1;
     * does nothing at caret 0.
     */
    public final void backspace() {
        if (caretPos > 0 && text.length() > 0) {
            text = text.substring(0, caretPos - 1) + text.substring(caretPos, text.length());
            caretPos--;
            updateScroll();
            updateMask();
        }
    }

    /**
     * Draws masked, plain or hint text offset by scrollX, then clips to the box interior for the
     * caret. The caret shows only while focused with no pending multi-tap letter, solid while
     * blinkCounter runs, then on for five ticks and off for five.
     */
    public final void paint(Graphics2 g) {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        boolean focus = focused;
        if (inputType == 2) {
            displayText = maskedText;
        } else {
            displayText = text;
        }
        if (displayText.equals("")) {
            displayText = hint;
        }
        Colors.drawTextBox(g, focus, left, top, width, height, 4 + scrollX + left, top + (height - BitmapFont.fontO.getLineHeight()) / 2, displayText);
        g.setClip(left + 3, top + 1, width - 4, height - 4);
        g.setColor(0);
        if ((focused && repeatTimer == 0) && (blinkCounter > 0 || tick / 5 % 2 == 0)) {
            g.setColor(0xAAAAAA);
            // The caret's x is the measured pixel width of the text before the caret, shifted by
            // the same scrollX as the text.
            g.fillRect(5 + scrollX + left + BitmapFont.fontO.measureWidth(displayText.substring(0, caretPos)) - 1, top + (height - fontHeight) / 2 + 1, 1, fontHeight);
        }
    }

    /**
     * Returns true for the backspace codes 8, -8 and 204 and for keys that reach the end of the
     * keypad or navigation branch. Direct inserts, mode changes, successful caret moves and code
     * 19 return false.
     */
    public final boolean handleKey(int keyCode) {
        if (keyCode == 8 || keyCode == -8 || keyCode == 204) {
            backspace();
            return true;
        } else {
            // Any code in 65–122 shows the device sends real characters, so direct entry is
            // switched on and remembered in RMS.
            if (keyCode >= 65 && keyCode <= 122 && !alphaUnlocked) {
                alphaUnlocked = true;
                RMS.writeInt(unlockRecordName, 1);
            }
            if (alphaUnlocked) {
                // A second '-' in a row, while repeatTimer is below the current delay, turns the
                // '-' before the caret into '_'. Clearing lastKey makes a third press insert a
                // fresh '-'.
                if (keyCode == 45) {
                    if (keyCode == lastKey && repeatTimer < delays[delayIndex]) {
                        text = text.substring(0, caretPos - 1) + '_' + text.substring(caretPos, text.length());
                        displayText = text;
                        updateMask();
                        updateScroll();
                        lastKey = -1984;
                        return false;
                    }
                    lastKey = 45;
                }
                // In direct entry each code from 32 up is inserted as is; lower codes fall through
                // to the mode, keypad and navigation handling.
                if (keyCode >= 32) {
                    insertChar(keyCode);
                    return false;
                }
            }
            // The mode key cycles caseMode 0→1→2→3→0. Setting repeatTimer to 1 lets update clear
            // lastKey on the next frame, and because lastKey is the mode key, shift (1) survives
            // that step.
            if (keyCode == modeKey) {
                caseMode++;
                if (caseMode > 3) {
                    caseMode = 0;
                }
                repeatTimer = 1;
                lastKey = keyCode;
                return false;
            } else {
                // '*' (42) and '#' (35) become 58 and 59 so that keyCode - 48 reaches slots 10 and
                // 11 of the character tables.
                if (keyCode == 42) {
                    keyCode = 58;
                }
                if (keyCode == 35) {
                    keyCode = 59;
                }
                if(keyCode >= 48 && keyCode <= 59) {
                    if (inputType == 0 || inputType == 2 || inputType == 3) {
                        String[] charMap;
                        if (inputType == 2 || inputType == 3) {
                            charMap = symbolChars;
                        } else {
                            charMap = multiTapChars;
                        }
                        // The same key again advances charIndex cyclically and overwrites the
                        // character before the caret; a key string of three characters pressed a
                        // fourth time returns to index 0. Modes 1 and 2 both give uppercase, mode
                        // 3 always takes the string's last character, and the repeat window
                        // restarts.
                        if (keyCode == lastKey) {
                            charIndex = (charIndex + 1) % charMap[keyCode - 48].length();
                            char c = charMap[keyCode - 48].charAt(charIndex);
                            char newChar;
                            if (caseMode == 0) {
                                newChar = Character.toLowerCase(c);
                            } else if (caseMode == 1) {
                                newChar = Character.toUpperCase(c);
                            } else if (caseMode == 2) {
                                newChar = Character.toUpperCase(c);
                            } else {
                                newChar = charMap[keyCode - 48].charAt(charMap[keyCode - 48].length() - 1);
                            }
                            String result = text.substring(0, caretPos - 1) + newChar;
                            if (caretPos < text.length()) {
                                result += text.substring(caretPos, text.length());
                            }
                            text = result;
                            repeatTimer = delays[delayIndex];
                            updateMask();
                        } else if (text.length() < maxLength) {
                            if (caseMode == 1 && lastKey != -1984) {
                                caseMode = 0;
                            }
                            charIndex = 0;
                            char c = charMap[keyCode - 48].charAt(charIndex);
                            char newChar;
                            if (caseMode == 0) {
                                newChar = Character.toLowerCase(c);
                            } else if (caseMode == 1) {
                                newChar = Character.toUpperCase(c);
                            } else if (caseMode == 2) {
                                newChar = Character.toUpperCase(c);
                            } else {
                                newChar = charMap[keyCode - 48].charAt(charMap[keyCode - 48].length() - 1);
                            }
                            String result = text.substring(0, caretPos) + newChar;
                            if (caretPos < text.length()) {
                                result += text.substring(caretPos, text.length());
                            }
                            text = result;
                            repeatTimer = delays[delayIndex];
                            caretPos++;
                            updateMask();
                            updateScroll();
                        }
                        // Marks this key as pending so the next press of it cycles instead of
                        // inserting.
                        lastKey = keyCode;
                    } else if (inputType == 1) {
                        insertChar(keyCode);
                        repeatTimer = 1;
                    }
                } else {
                    // Any other key ends a pending multi-tap letter. 14 and 15 move the caret left
                    // or right and make it solid again, and 19 deletes; other codes are only
                    // recorded in lastKey.
                    charIndex = 0;
                    lastKey = -1984;
                    if (keyCode == 14) {
                        if (caretPos > 0) {
                            caretPos--;
                            updateScroll();
                            blinkCounter = 10;
                            return false;
                        }
                    } else if (keyCode == 15) {
                        if (caretPos < text.length()) {
                            caretPos++;
                            updateScroll();
                            blinkCounter = 10;
                            return false;
                        }
                    } else if (keyCode == 19) {
                        backspace();
                        return false;
                    } else {
                        lastKey = keyCode;
                    }
                }
                return true;
            }
        }
    }

    /**
     * Chooses scrollX so the caret stays in view. Scrolled text whose end now sits more than 17 px
     * inside the box is pulled right. A caret at or past the left edge jumps to show 40 px before
     * it, and a caret within 12 px of the right edge is placed 18 px from it. Example: width 100,
     * caret at 120 px, scrollX 0: 120 ≥ 88, so scrollX = 100 - 10 - 120 - 8 = -38.
     */
    private void updateScroll() {
        if (inputType == 2) {
            displayText = maskedText;
        } else {
            displayText = text;
        }
        if (scrollX < 0 && BitmapFont.fontO.measureWidth(displayText) + scrollX < width - 4 - 13) {
            scrollX = width - 10 - BitmapFont.fontO.measureWidth(displayText);
        }
        if (scrollX + BitmapFont.fontO.measureWidth(displayText.substring(0, caretPos)) <= 0) {
            scrollX = -BitmapFont.fontO.measureWidth(displayText.substring(0, caretPos));
            scrollX += 40;
        } else if (scrollX + BitmapFont.fontO.measureWidth(displayText.substring(0, caretPos)) >= width - 12) {
            scrollX = width - 10 - BitmapFont.fontO.measureWidth(displayText.substring(0, caretPos)) - 8;
        }
        // Positive offsets are clamped so short text never starts right of its margin.
        if (scrollX > 0) {
            scrollX = 0;
        }
    }

    public final void setMaxLength(int value) {
        maxLength = value;
    }

    /**
     * Tests only ASCII digits and letters; accented or other characters give false.
     */
    public static boolean isAlphanumeric(char c) {
        if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') {
            return true;
        }
        return false;
    }

    /**
     * Runs once per frame. When repeatTimer reaches zero the pending letter is committed:
     * charIndex resets, shift is dropped unless the pending key was the mode key, and the mask is
     * rebuilt so the last password character turns into a star.
     */
    public final void update() {
        tick++;
        if (repeatTimer > 0) {
            repeatTimer--;
            if (repeatTimer == 0) {
                charIndex = 0;
                if (caseMode == 1 && lastKey != modeKey) {
                    caseMode = 0;
                }
                lastKey = -1984;
                updateMask();
            }
        }
        if (blinkCounter > 0) {
            blinkCounter--;
        }
        // While the pointer is engaged, a touch inside the field opens the native TextBox and a
        // touch elsewhere removes focus. On the menu screen the menu scroller's displayY is
        // subtracted from top, since the field scrolls with the menu.
        if (GameScreen.pointerEngaged) {
            if (GameScreen.currentScreen == MenuScreen.instance) {
                if (MenuScreen.instance == null) {
                    MenuScreen.instance = new MenuScreen();
                }
                int offset = MenuScreen.instance.scroller.displayY;
                if (!GameScreen.isPointerInRect(left, top - offset, width, height)) {
                    focused = false;
                } else {
                    showTextBox();
                }
            } else {
                if (GameScreen.isPointerInRect(left, top, width, height)) {
                    showTextBox();
                } else {
                    focused = false;
                }
            }
        }
    }

    public final String getText() {
        return text;
    }

    /**
     * Only event 1000 is handled, by deleting one character.
     */
    @Override
    public final void onAction(int eventType, Object eventData) {
        switch (eventType) {
            case 1000:
                backspace();
        }
    }

    public final void setInputType(int i) {
        inputType = i;
    }

    /**
     * In password mode, rebuilds one '*' per character but shows the character before the caret in
     * clear while a multi-tap letter is pending, e.g. "abc" with caret 2 gives "*b*". Other modes
     * leave maskedText as it was.
     */
    private void updateMask() {
        if (inputType == 2) {
            maskedText = "";
            for (int i = 0; i < text.length(); i++) {
                maskedText += "*";
            }
            if (repeatTimer > 0 && caretPos > 0) {
                maskedText = maskedText.substring(0, caretPos - 1) + text.charAt(caretPos - 1) + maskedText.substring(caretPos, maskedText.length());
            }
        }
    }

    /**
     * Same text choice and caret as paint, but drawn with drawTextField, which gets no height, and
     * without clipping.
     */
    public final void paintSimple(Graphics2 g) {
        boolean focus = focused;
        if (inputType == 2) {
            displayText = maskedText;
        } else {
            displayText = text;
        }
        if (displayText.equals("")) {
            displayText = hint;
        }
        Colors.drawTextField(g, focus, left, top, width, 4 + scrollX + left, top + (height - BitmapFont.fontO.getLineHeight()) / 2, displayText);
        g.setColor(0);
        if ((focused && repeatTimer == 0) && (blinkCounter > 0 || tick / 5 % 2 == 0)) {
            g.setColor(0xAAAAAA);
            g.fillRect(5 + scrollX + left + BitmapFont.fontO.measureWidth(displayText.substring(0, caretPos)) - 1, top + (height - fontHeight) / 2 + 1, 1, fontHeight);
        }
    }

    /**
     * Inserts the code as a char at the caret and advances the caret, if the text is below
     * maxLength. Types 2 and 3 accept only ASCII digits and letters. Example: "ac", caret 1, code
     * 98 gives "abc" with caret 2.
     */
    private void insertChar(int keyCode) {
        if (((inputType != 2 && inputType != 3) || keyCode >= 48 && keyCode <= 57
                || keyCode >= 65 && keyCode <= 90
                || keyCode >= 97 && keyCode <= 122) && text.length() < maxLength) {
            String result = text.substring(0, caretPos) + (char) keyCode;
            if (caretPos < text.length()) {
                result += text.substring(caretPos, text.length());
            }
            text = result;
            caretPos++;
            updateMask();
            updateScroll();
        }
    }

    /**
     * Hands editing to a native TextBox that is preloaded with the current text and limited to
     * maxLength. A TextInputListener bound to this field handles its OK and cancel commands.
     */
    public final void showTextBox() {
        okCommand = new Command(StringTable.okText, Command.OK, 0);
        TextBox textBox = new TextBox(title, "", maxLength, 0);
        textBox.addCommand(okCommand);
        textBox.addCommand(new Command(cancelLabel, Command.CANCEL, 0));
        textBox.setCommandListener(new TextInputListener(this, textBox));
        // Constraints follow inputType: 2 password, 1 numeric, otherwise any. If setConstraints
        // throws, the box keeps the constraints it was built with.
        try {
            if (inputType == 2) {
                textBox.setConstraints(TextField.PASSWORD);
            } else if (inputType == 1) {
                textBox.setConstraints(TextField.NUMERIC);
            } else {
                textBox.setConstraints(TextField.ANY);
            }
        } catch (Exception e) {
        }
        textBox.setString(text);
        textBox.setMaxSize(maxLength);
        // The TextBox replaces whatever the display showed until now.
        Display.getDisplay(midlet).setCurrent(textBox);
    }

    /**
     * Fills the labels, record name and per-key character strings through decode. The static
     * initializer calls this first because its character tables read these fields.
     */
    private static void initStrings() {
        cancelLabel = decode(new byte[]{});
        unlockRecordName = decode(new byte[]{});
        key1 = decode(new byte[]{});
        key2 = decode(new byte[]{});
        key3 = decode(new byte[]{});
        key4 = decode(new byte[]{});
        key5 = decode(new byte[]{});
        key6 = decode(new byte[]{107, -21, -13, -80, -87, 118, -85, -115, 55, 85, 4, 39, -14, -97, -38, -51, 77, 113,
                -79, -25, 107, 116, -125, 28, 103, 101, -38, -43, 8, -11, 16, -81, 23, -13, 33, 45, 65, -2, 45, 52, 19,
                107, 80, -37, 6, -95, 0, 1, -27, -64, -68, 10, -29});
        key7 = decode(new byte[]{});
        key8 = decode(new byte[]{});
        key9 = decode(new byte[]{});
        symKey2 = decode(new byte[]{});
        symKey3 = decode(new byte[]{});
        symKey4 = decode(new byte[]{});
        symKey6 = decode(new byte[]{});
        symKey8 = decode(new byte[]{});
        symKey9 = decode(new byte[]{});
        extraStrA = decode(new byte[]{});
        extraStrB = decode(new byte[]{31, -1, -1, 0, 66});
        extraStrC = decode(new byte[]{});
        extraStrD = decode(new byte[]{});
    }

    // Decodes an embedded string; returns "" when the trailing checksum does not match.
    private static String decode(byte[] data) {
        if (data.length < 2) return "";
        // The last two bytes carry a 16-bit checksum; the bytes before them are the payload.
        int length = data.length - 2;
        byte[] out = new byte[length];
        byte[] key = new byte[16];
        // Each payload byte is unmixed with an XOR that depends on its index and with a
        // subtraction, both using entries of the 16-byte key table.
        for (int i = 0; i < length; i++) {
            out[i] = (byte) ((data[i] & 0xff ^ i * 13 & 0xff ^ key[i * 7 + 3 & 0xf] & 0xff) - (key[i & 0xf] & 0xff)
                    & 0xff);
        }
        int hash = 0;
        for (int i = 0; i < length; i++) {
            // A rolling hash with multiplier 31, kept to 16 bits, is compared against the
            // big-endian trailer.
            hash = hash * 31 + (out[i] & 0xff) & 0xffff;
        }
        if (hash != ((data[length] & 0xff) << 8 | data[length + 1] & 0xff)) {
            return "";
        }
        try {
            return new String(out, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static {
        // Must come first: the arrays below read the decoded strings when they are built.
        initStrings();
        delayIndex = 2;
        delays = new int[]{};
        fontHeight = 0;
        // Slots 0–9 serve the digit keys, and slots 10 and 11 serve the remapped '*' and '#'.
        multiTapChars = new String[]{" 0", key1, key2, key3, key4, key5, key6, key7, key8, key9, "*", "#"};
        symbolChars = new String[]{"0", "1", symKey2, symKey3, symKey4, key5, symKey6, key7, symKey8, symKey9,
                "0", "0"};
        String[] extraChars = {extraStrA, extraStrB, extraStrC, extraStrD};
        // Key code 11 is the one handleKey treats as the case-mode key.
        modeKey = 11;
        int[][] table = {};
    }
}
