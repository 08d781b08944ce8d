package unnamed;

import javax.microedition.lcdui.Command;

import lib.Display;
import lib.TextBox;

public final class TextInput implements ActionListener {

    public static boolean lettersUnlocked;
    public boolean active;
    public String label = "";
    public String hint = "";
    private String text = "";
    private String maskedText = "";
    private String shownText = "";
    private int cursorPos = 0;
    private int blinkCounter = 10;
    private boolean dirty = false;
    private int tick = 0;
    private int maxLength = 500;
    private int scrollX = 0;
    private int lastKey = -1984;
    private int shiftState;
    private static int shiftKey;
    private static final int[] timeouts;
    private static int timeoutIndex;
    private int pendingTimer = 0;
    private int charIndex = 0;
    private static int lineHeight;
    private int inputMode = 0;
    public int posX;
    public int posY;
    public int width;
    public int height;
    public static GameMidlet midlet;
    public static GameCanvas appState;
    public MenuButton ticker;
    public boolean enabled;
    public String title;

    static {
        initLabels();
        timeoutIndex = 2;
        timeouts = new int[]{};
        lineHeight = 0;
        // Multi-tap character groups, indexed by key code - 48 ('*' and '#' are mapped to 58 and 59)
        TextInput.keyChars = new String[]{" 0", TextInput.key1Chars, TextInput.key2Chars, TextInput.key3Chars, TextInput.key4Chars, TextInput.key5Chars, TextInput.key6Chars, TextInput.key7Chars, TextInput.key8Chars, TextInput.key9Chars, "*", "#"};
        TextInput.altKeyChars = new String[]{"0", "1", TextInput.altKey2Chars, TextInput.altKey3Chars, TextInput.altKey4Chars, TextInput.key5Chars, TextInput.altKey6Chars, TextInput.key7Chars, TextInput.altKey8Chars, TextInput.altKey9Chars, "0", "0"};
        String[] spareLabels = {TextInput.spareLabel1, TextInput.spareLabel2, TextInput.spareLabel3, TextInput.spareLabel4};
        TextInput.shiftKey = 11;
        int[][] emptyTable = {};
    }

    public TextInput() {
        this.lastKey = -1984;
        this.pendingTimer = 0;
        this.charIndex = 0;
        this.blinkCounter = 10;
        this.inputMode = 0;
        this.shiftState = 0;
        this.title = "";
        this.text = "";

        lineHeight = BitmapFont.fontDigits.getLineHeight() + 1;
        this.ticker = new MenuButton(StringConstants.deleteText, this, 1000, null);
        if (RMS.getInt(recordKey) == 1) {
            this.lettersUnlocked = true;
        }
    }

    private static void initLabels() {
        okLabel = decode(new byte[]{});
        recordKey = decode(new byte[]{});
        key1Chars = decode(new byte[]{});
        key2Chars = decode(new byte[]{});
        key3Chars = decode(new byte[]{});
        key4Chars = decode(new byte[]{});
        key5Chars = decode(new byte[]{});
        key6Chars = decode(new byte[]{107, -21, -13, -80, -87, 118, -85, -115, 55, 85, 4, 39, -14, -97, -38, -51, 77, 113, -79, -25, 107, 116, -125, 28, 103, 101, -38, -43, 8, -11, 16, -81, 23, -13, 33, 45, 65, -2, 45, 52, 19, 107, 80, -37, 6, -95, 0, 1, -27, -64, -68, 10, -29});
        key7Chars = decode(new byte[]{});
        key8Chars = decode(new byte[]{});
        key9Chars = decode(new byte[]{});
        altKey2Chars = decode(new byte[]{});
        altKey3Chars = decode(new byte[]{});
        altKey4Chars = decode(new byte[]{});
        altKey6Chars = decode(new byte[]{});
        altKey8Chars = decode(new byte[]{});
        altKey9Chars = decode(new byte[]{});
        spareLabel1 = decode(new byte[]{});
        spareLabel2 = decode(new byte[]{31, -1, -1, 0, 66});
        spareLabel3 = decode(new byte[]{});
        spareLabel4 = decode(new byte[]{});
    }

    public final void setText(String value) {
        if (value != null) {
            this.lastKey = -1984;
            this.pendingTimer = 0;
            this.charIndex = 0;
            this.text = value;
            this.shownText = value;
            this.rebuildMasked();
            this.cursorPos = value.length();
            this.updateScroll();
        }
    }

    public final void deleteChar() {
        if (this.cursorPos <= 0) {
            return;
        }
        if (this.text.length() > 0) {
            this.text = this.text.substring(0, this.cursorPos - 1) + this.text.substring(this.cursorPos, this.text.length());
            --this.cursorPos;
            this.updateScroll();
            this.rebuildMasked();
        }
    }

    public final void render(ScaledGraphics graphics) {
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        boolean isActive = this.active;
        if (this.inputMode == 2) {
            this.shownText = this.maskedText;
        } else {
            this.shownText = this.text;
        }

        if (this.shownText.equals("")) {
            this.shownText = this.hint;
        }

        ButtonFrame.drawField(graphics, isActive, this.posX, this.posY, this.width, this.height,
                4 + this.scrollX + this.posX,
                this.posY + (this.height - BitmapFont.fontDigits.getLineHeight()) / 2,
                this.shownText);

        graphics.setClip(this.posX + 3, this.posY + 1, this.width - 4, this.height - 4);
        graphics.setColor('\u0000');

        if (this.active && this.pendingTimer == 0 && (this.blinkCounter > 0 || this.tick / 5 % 2 == 0)) {
            graphics.setColor(11184810);
            graphics.fillRect(5 + this.scrollX + this.posX + BitmapFont.fontDigits.measureWidth(this.shownText.substring(0, this.cursorPos)) - 1,
                    this.posY + (this.height - lineHeight) / 2 + 1, 1, lineHeight);
        }
    }

    public final boolean handleKey(int key) {
        boolean passThrough = true;
        if (key != 8 && key != -8 && key != 204) {
            if (key >= 65 && key <= 122 && !this.lettersUnlocked) {
                this.lettersUnlocked = true;
                RMS.putInt(recordKey, 1);
            }

            if (this.lettersUnlocked) {
                if (key == 45) {
                    if (key == this.lastKey && this.pendingTimer < timeouts[timeoutIndex]) {
                        this.text = this.text.substring(0, this.cursorPos - 1) + '_' + this.text.substring(this.cursorPos, this.text.length());
                        this.shownText = this.text;
                        this.rebuildMasked();
                        this.updateScroll();
                        this.lastKey = -1984;
                        return false;
                    }
                    this.lastKey = 45;
                }

                if (key >= 32) {
                    this.appendChar(key);
                    return false;
                }
            }

            if (key == shiftKey) {
                ++this.shiftState;
                if (this.shiftState > 3) {
                    this.shiftState = 0;
                }
                this.pendingTimer = 1;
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
                String[] keyMap;
                if (this.inputMode == 0 || this.inputMode == 2 || this.inputMode == 3) {
                    if (this.inputMode == 2 || this.inputMode == 3) {
                        keyMap = altKeyChars;
                    } else {
                        keyMap = keyChars;
                    }

                    char typed;
                    if (key == this.lastKey) {
                        // Same key pressed again: cycle the character just typed
                        this.charIndex = (this.charIndex + 1) % keyMap[key - 48].length();
                        char base = keyMap[key - 48].charAt(this.charIndex);
                        if (this.shiftState == 0) {
                            typed = Character.toLowerCase(base);
                        } else if (this.shiftState == 1) {
                            typed = Character.toUpperCase(base);
                        } else if (this.shiftState == 2) {
                            typed = Character.toUpperCase(base);
                        } else {
                            typed = keyMap[key - 48].charAt(keyMap[key - 48].length() - 1);
                        }

                        String updated = this.text.substring(0, this.cursorPos - 1) + typed;
                        if (this.cursorPos < this.text.length()) {
                            updated = updated + this.text.substring(this.cursorPos, this.text.length());
                        }
                        this.text = updated;

                        this.pendingTimer = timeouts[timeoutIndex];
                        this.rebuildMasked();
                    } else if (this.text.length() < this.maxLength) {
                        if (this.shiftState == 1 && this.lastKey != -1984) {
                            this.shiftState = 0;
                        }

                        this.charIndex = 0;
                        typed = keyMap[key - 48].charAt(this.charIndex);
                        if (this.shiftState == 0) {
                            typed = Character.toLowerCase(typed);
                        } else if (this.shiftState == 1) {
                            typed = Character.toUpperCase(typed);
                        } else if (this.shiftState == 2) {
                            typed = Character.toUpperCase(typed);
                        } else {
                            typed = keyMap[key - 48].charAt(keyMap[key - 48].length() - 1);
                        }

                        String updated = this.text.substring(0, this.cursorPos) + typed;
                        if (this.cursorPos < this.text.length()) {
                            updated = updated + this.text.substring(this.cursorPos, this.text.length());
                        }
                        this.text = updated;

                        this.pendingTimer = timeouts[timeoutIndex];
                        ++this.cursorPos;
                        this.rebuildMasked();
                        this.updateScroll();
                    }

                    this.lastKey = key;
                } else if (this.inputMode == 1) {
                    this.appendChar(key);
                    this.pendingTimer = 1;
                }
            } else {
                this.charIndex = 0;
                this.lastKey = -1984;
                if (key == 14) {
                    if (this.cursorPos > 0) {
                        --this.cursorPos;
                        this.updateScroll();
                        this.blinkCounter = 10;
                        passThrough = false;
                    }
                } else if (key == 15) {
                    if (this.cursorPos < this.text.length()) {
                        ++this.cursorPos;
                        this.updateScroll();
                        this.blinkCounter = 10;
                        passThrough = false;
                    }
                } else if (key == 19) {
                    this.deleteChar();
                    passThrough = false;
                } else {
                    this.lastKey = key;
                }
            }

            return passThrough;
        } else {
            this.deleteChar();
            return true;
        }
    }

    private void updateScroll() {
        if (this.inputMode == 2) {
            this.shownText = this.maskedText;
        } else {
            this.shownText = this.text;
        }

        if (this.scrollX < 0 && BitmapFont.fontDigits.measureWidth(this.shownText) + this.scrollX < this.width - 4 - 13) {
            this.scrollX = this.width - 10 - BitmapFont.fontDigits.measureWidth(this.shownText);
        }

        if (this.scrollX + BitmapFont.fontDigits.measureWidth(this.shownText.substring(0, this.cursorPos)) <= 0) {
            this.scrollX = -BitmapFont.fontDigits.measureWidth(this.shownText.substring(0, this.cursorPos));
            this.scrollX += 40;
        } else if (this.scrollX + BitmapFont.fontDigits.measureWidth(this.shownText.substring(0, this.cursorPos))
                >= this.width - 12) {
            this.scrollX = this.width - 10 - BitmapFont.fontDigits.measureWidth(this.shownText.substring(0, this.cursorPos)) - 8;
        }

        if (this.scrollX > 0) {
            this.scrollX = 0;
        }
    }

    public final void setMaxLength(int length) {
        this.maxLength = length;
    }

    public static boolean isAlphanumeric(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z';
    }

    public final void update() {
        ++this.tick;
        if (this.pendingTimer > 0) {
            --this.pendingTimer;
            if (this.pendingTimer == 0) {
                this.charIndex = 0;
                if (this.shiftState == 1 && this.lastKey != shiftKey) {
                    this.shiftState = 0;
                }

                this.lastKey = -1984;
                this.rebuildMasked();
            }
        }

        if (this.blinkCounter > 0) {
            --this.blinkCounter;
        }

        if (MainCanvas.pointerActive) {
            if (MainCanvas.currentScreen == MenuScreen.instance) {
                if (MenuScreen.instance == null) {
                    MenuScreen.instance = new MenuScreen();
                }

                int offset = MenuScreen.instance.menuRenderer.scrollY;
                if (!MainCanvas.isPointerInside(this.posX, this.posY - offset, this.width, this.height)) {
                    this.active = false;
                    return;
                }

                this.showTextBox();
            } else if (MainCanvas.isPointerInside(this.posX, this.posY, this.width, this.height)) {
                this.showTextBox();
            } else {
                this.active = false;
            }
        }
    }

    public final String getText() {
        return this.text;
    }

    @Override
    public final void handleCommand(int action, Object source) {
        switch (action) {
            case 1000:
                this.deleteChar();
            default:
        }
    }

    public final void setInputMode(int mode) {
        this.inputMode = mode;
    }

    private void rebuildMasked() {
        if (this.inputMode == 2) {
            this.maskedText = "";

            for (int i = 0; i < this.text.length(); ++i) {
                this.maskedText = this.maskedText + "*";
            }

            // Briefly reveal the character just typed
            if (this.pendingTimer > 0 && this.cursorPos > 0) {
                this.maskedText = this.maskedText.substring(0, this.cursorPos - 1)
                        + this.text.charAt(this.cursorPos - 1)
                        + this.maskedText.substring(this.cursorPos, this.maskedText.length());
            }
        }
    }

    private static String okLabel;
    private static String recordKey;
    private static String key1Chars;
    private static String key2Chars;
    private static String key3Chars;
    private static String key4Chars;
    private static String key5Chars;
    private static String key6Chars;

    public final void paintPlain(ScaledGraphics graphics) {
        boolean isActive = this.active;
        if (this.inputMode == 2) {
            this.shownText = this.maskedText;
        } else {
            this.shownText = this.text;
        }

        if (this.shownText.equals("")) {
            this.shownText = this.hint;
        }

        ButtonFrame.drawFieldLine(graphics, isActive, this.posX, this.posY, this.width,
                4 + this.scrollX + this.posX,
                this.posY + (this.height - BitmapFont.fontDigits.getLineHeight()) / 2,
                this.shownText);
        graphics.setColor('\u0000');

        if (this.active && this.pendingTimer == 0 && (this.blinkCounter > 0 || this.tick / 5 % 2 == 0)) {
            graphics.setColor(11184810);
            graphics.fillRect(5 + this.scrollX + this.posX + BitmapFont.fontDigits.measureWidth(this.shownText.substring(0, this.cursorPos)) - 1,
                    this.posY + (this.height - lineHeight) / 2 + 1, 1, lineHeight);
        }
    }

    private void appendChar(int ch) {
        // Masked and restricted modes accept letters and digits only
        if ((this.inputMode == 2 || this.inputMode == 3)
                && (ch < 48 || ch > 57)
                && (ch < 65 || ch > 90)
                && (ch < 97 || ch > 122)) {
            return;
        }

        if (this.text.length() < this.maxLength) {
            String updated = this.text.substring(0, this.cursorPos) + (char) ch;
            if (this.cursorPos < this.text.length()) {
                updated = updated + this.text.substring(this.cursorPos, this.text.length());
            }
            this.text = updated;

            ++this.cursorPos;
            this.rebuildMasked();
            this.updateScroll();
        }
    }

    // Decodes an embedded string; yields "" when the trailing checksum does not match
    private static String decode(byte[] data) {
        int length = data.length - 2;
        byte[] plain = new byte[length];
        byte[] keyBytes = new byte[]{107, 69, 61, -77, -36, -125, 1, 88, 126, 98, 85, 0, -127, 33, 52, 2};
        byte[] key = keyBytes;

        for (int i = 0; i < length; ++i) {
            int value = data[i] & 255;
            int salt = i * 13 & 255;
            int mixer = key[i * 7 + 3 & 15] & 255;
            int offset = key[i & 15] & 255;
            plain[i] = (byte) (value ^ salt ^ mixer);
            plain[i] -= offset;
            plain[i] &= 255;
        }

        int checksum = 0;

        for (int i = 0; i < length; ++i) {
            checksum = checksum * 31 + (plain[i] & 255);
            checksum &= '\uffff';
        }

        int expected = (data[length] & 255) << 8 | data[length + 1] & 255;
        if (checksum != expected) {
            return "";
        } else {
            try {
                String result = new String(plain, 0, length, "UTF-8");
                return result;
            } catch (Exception e) {
                return "";
            }
        }
    }

    public final void showTextBox() {
        this.okCommand = new Command(StringConstants.okText, 4, 0);
        TextBox box = new TextBox(this.title, "", this.maxLength, 0);
        box.addCommand(this.okCommand);
        box.addCommand(new Command(okLabel, 3, 0));
        box.setCommandListener(new TextBoxListener(this, box));

        try {
            if (this.inputMode == 2) {
                box.setConstraints(65536);
            } else if (this.inputMode == 1) {
                box.setConstraints(2);
            } else {
                box.setConstraints(0);
            }
        } catch (Exception ignored) {
        }

        box.setString(this.text);
        box.setMaxSize(this.maxLength);
        Display.getDisplay(midlet).setCurrent(box);
    }

    private Command okCommand;
    private static String[] keyChars;
    private static String[] altKeyChars;
    private static String key7Chars;
    private static String key8Chars;
    private static String key9Chars;
    private static String altKey2Chars;
    private static String altKey3Chars;
    private static String altKey4Chars;
    private static String altKey6Chars;
    private static String altKey8Chars;
    private static String altKey9Chars;
    private static String spareLabel1;
    private static String spareLabel2;
    private static String spareLabel3;
    private static String spareLabel4;
}
