/*
 * Runs the account login and registration screen: name and password inputs, plus, in register
 * mode, a password-repeat input and a fourth text input. The constructor lays the four InputFields
 * out in rows 35 pixels apart and builds command items whose numeric ids all end up in onAction.
 * Each update, handleInput moves focus by key or tap and onKey sends keystrokes to the focused
 * field. onLeave eases the panel, animates a bounce value and picks the soft buttons, and render
 * draws the panel, fields and placeholder labels. onAction checks the input and sends login or
 * registration data through ServerPacketSender, stores settings through RMS, or opens URLs. The
 * static block fills the screen's text fields through decodeString10 before any instance exists.
 */
package game.core;

import javax.microedition.lcdui.Image;

/**
 * Acts as its own Listener, so every MenuItem2 built with this as target comes back through
 * onAction with its id.
 */
public final class AccountScreen extends MainScreen3 implements Listener {
    /**
     * Copied from appTitle in the static block, after initStrings has run.
     */
    public static String appName;
    private static String appTitle;
    private static String logoutPrompt;
    private static String resumeLabel;
    private static String helpUrl;
    private static String registerUrl;
    private static String soundFlagKey;
    private static String soundOnLabel;
    private static String soundOffLabel;

    public static Image logoImage;

    /**
     * When true, passwordField and inviteField are also updated, painted, sent keys and
     * hit-tested.
     */
    private boolean registerMode;
    private InputField nameField;
    /**
     * Holds the account password despite its name: it gets the password label, is filled from
     * GameMenu.playerPassword and is the password sent by submitAccount.
     */
    private InputField confirmField;
    /**
     * Holds the repeated password that case 2002 compares with confirmField.
     */
    private InputField passwordField;
    private InputField inviteField;

    /**
     * Ranges over 0..3 and wraps; 0 is nameField, 1 confirmField, and 2 and 3 the register-mode
     * fields.
     */
    private int focusIndex;
    /**
     * Starts at -50 and is moved halfway toward targetY by each onLeave call.
     */
    private int panelOffset;
    private int targetY;

    private MenuItem2 backCommand;
    private MenuItem2 okCommand;
    private MenuItem2 cancelCommand;
    private MenuItem2 mainCommand;
    private MenuItem2 forgotCommand;
    private MenuItem2 registerCommand;
    private String pendingName;

    /**
     * Starts at -1, which turns off hint cycling in onLeave.
     */
    private int cycleIndex;
    private String[] hintLines;
    private int bounceSpeed;
    private int bounceGravity;
    private int slideDirection;
    private int slideY;
    private int rowY;
    public static boolean fullScreen;
    private static String accountKey;
    private static String defaultNamePrefix;
    private static String soundKey;
    private static String inviteLabel;
    private static String registerConfirmText;
    private static String inviteHint;
    private boolean rememberMe = false;
    private static AccountScreen instance;
    /**
     * Serves as the width of every input field, clamped to 135..155.
     */
    private int fieldY;

    public AccountScreen() {
        registerMode = false;
        cycleIndex = -1;
        bounceGravity = 2;
        bounceSpeed = 0;
        slideY = -40;
        slideDirection = 1;
        pendingName = "";
        instance = this;

        registerMode = false;
        // The millisecond clock modulo 9 gives 0..8; 5 and 6 are mapped to 4, so the scheme is one
        // of 0-4, 7 or 8.
        GameScreen.colorScheme = (byte) (System.currentTimeMillis() % 9L);
        if (GameScreen.colorScheme == 5 || GameScreen.colorScheme == 6) {
            GameScreen.colorScheme = 4;
        }

        AbilityTable.setFlag(true);
        AbilityTable.cameraX = 100;
        if (GameScreen.screenHeight > 200) {
            targetY = GameScreen.halfHeight - 80;
        } else {
            targetY = GameScreen.halfHeight - 65;
        }

        panelOffset = -50;
        // The width is screen width minus 30, clamped: 176 gives 146, 128 gives 98 which becomes
        // 135, and 240 gives 210 which becomes 155.
        fieldY = GameScreen.screenWidth - 30;
        if (fieldY < 135) {
            fieldY = 135;
        }
        if (fieldY > 155) {
            fieldY = 155;
        }

        // The first row sits one row height plus 5 above centre, and each later field is placed 35
        // pixels lower. With halfHeight 160 and rowHeight 15 the tops are 140, 175, 210 and 245.
        // Screens 160 pixels high or less start at 20.
        rowY = GameScreen.halfHeight - MainScreen3.rowHeight - 5;
        if (GameScreen.screenHeight <= 160) {
            rowY = 20;
        }

        nameField = new InputField();
        nameField.title = StringTable.playerNameLabel;
        // All four fields share this left edge, 77 pixels left of centre.
        nameField.left = GameScreen.halfWidth - 20 - 57;
        nameField.top = rowY;
        nameField.width = fieldY;
        nameField.height = MainScreen3.rowHeight + 2;
        nameField.focused = true;
        nameField.setInputType(3);
        // These are static, shared by every InputField, so setting them once here covers all four
        // fields.
        InputField.midlet = GameMidlet.instance;
        InputField.mainScreen = GameCanvas.instance;

        confirmField = new InputField();
        confirmField.title = StringTable.passwordLabel;
        confirmField.left = GameScreen.halfWidth - 20 - 57;
        confirmField.top = rowY + 35;
        confirmField.width = fieldY;
        rowY += 35;
        confirmField.height = MainScreen3.rowHeight + 2;
        confirmField.focused = false;
        confirmField.setInputType(2);

        passwordField = new InputField();
        passwordField.title = StringTable.confirmLabel;
        passwordField.left = GameScreen.halfWidth - 20 - 57;
        passwordField.top = rowY + 35;
        passwordField.width = fieldY;
        rowY += 35;
        passwordField.height = MainScreen3.rowHeight + 2;
        passwordField.focused = false;
        passwordField.setInputType(2);

        inviteField = new InputField();
        inviteField.title = inviteLabel;
        inviteField.left = GameScreen.halfWidth - 20 - 57;
        inviteField.top = rowY + 35;
        inviteField.width = fieldY;
        rowY += 35;
        inviteField.height = MainScreen3.rowHeight + 2;
        inviteField.focused = false;
        inviteField.setInputType(3);
        rememberMe = true;
        // A stored name that starts with defaultNamePrefix leaves both fields empty instead of
        // showing it and its password.
        if (GameMenu.playerName != null) {
            if (GameMenu.playerName.startsWith(defaultNamePrefix)) {
                nameField.setText("");
                confirmField.setText("");
            } else {
                nameField.setText(GameMenu.playerName);
                confirmField.setText(GameMenu.playerPassword);
            }
        }

        focusIndex = 0;
        // The ids map in onAction: 2000 logs in, 2001 toggles rememberMe, 2002 checks registration
        // input, 2004 opens name entry and 1002 turns on register mode.
        backCommand = new MenuItem2(StringTable.okLabel, this, 2000, null);
        okCommand = new MenuItem2(StringTable.rememberOffLabel, this, 2001, null);
        cancelCommand = new MenuItem2(StringTable.cancelLabel, this, 2002, null);
        forgotCommand = new MenuItem2(StringTable.mainLabel, this, 2004, null);
        registerCommand = new MenuItem2(StringTable.cancelLabel, this, 1002, null);
        // registerMode was just set false, so the 2005 item is the one built here.
        if (!registerMode) {
            mainCommand = new MenuItem2(StringTable.mainLabel, this, 2005, null);
            leftButton = mainCommand;
        } else {
            mainCommand = new MenuItem2(StringTable.registerCancelLabel, this, 20051, null);
            leftButton = mainCommand;
        }

        // Pointer devices at least 320 wide put login on the right button. All others put it in
        // the centre and the right button becomes the name field's timer item.
        if (GameScreen.hasPointer && GameScreen.screenWidth >= 320) {
            centerButton = null;
            rightButton = backCommand;
        } else {
            centerButton = backCommand;
            rightButton = nameField.timer;
        }
    }

    @Override
    public final void handleInput() {
        // Key slots 2 and 8 step focus back and forth with wrap-around: stepping back from 0 gives
        // 3, stepping forward from 3 gives 0.
        if (GameScreen.keyPressed[2]) {
            if (--focusIndex < 0) {
                focusIndex = 3;
            }
        } else if (GameScreen.keyPressed[8] && ++focusIndex > 3) {
            focusIndex = 0;
        }

        // Focus flags change only on a key step. In login mode, focus 2 or 3 leaves no field
        // focused, so onKey reaches no field and onLeave shows okCommand or registerCommand in the
        // centre instead.
        if (GameScreen.keyPressed[2] || GameScreen.keyPressed[8]) {
            GameScreen.clearKeyPressed();
            if (focusIndex == 1) {
                nameField.focused = false;
                confirmField.focused = true;
                passwordField.focused = false;
                inviteField.focused = false;
                rightButton = confirmField.timer;
            } else if (focusIndex == 0) {
                nameField.focused = true;
                confirmField.focused = false;
                passwordField.focused = false;
                inviteField.focused = false;
                rightButton = nameField.timer;
            } else {
                nameField.focused = false;
                confirmField.focused = false;
                if (registerMode) {
                    if (focusIndex == 2) {
                        passwordField.focused = true;
                        inviteField.focused = false;
                        rightButton = passwordField.timer;
                    } else if (focusIndex == 3) {
                        inviteField.focused = true;
                        passwordField.focused = false;
                        rightButton = inviteField.timer;
                    }
                }
            }
        }

        // Taps are hit-tested against each field's rectangle. In login mode, a tap on the 80x20
        // area 20 pixels left of the name field and 40 below centre flips rememberMe.
        if (GameScreen.pointerEngaged) {
            if (GameScreen.isPointerInRect(nameField.left, nameField.top, nameField.width, nameField.height)) {
                focusIndex = 0;
            } else if (GameScreen.isPointerInRect(confirmField.left, confirmField.top, confirmField.width, confirmField.height)) {
                focusIndex = 1;
            } else {
                if (registerMode) {
                    if (GameScreen.isPointerInRect(passwordField.left, passwordField.top, passwordField.width, passwordField.height)) {
                        focusIndex = 2;
                    } else if (GameScreen.isPointerInRect(inviteField.left, inviteField.top, inviteField.width, inviteField.height)) {
                        focusIndex = 3;
                    }
                } else if (GameScreen.isPointerInRect(nameField.left - 20, GameScreen.halfHeight + 40, 80, 20)) {
                    rememberMe = !rememberMe;
                }
                focusIndex = 2;
            }
        }

        // Key flags are cleared again after the base class has seen them, so one press is handled
        // only once.
        super.handleInput();
        GameScreen.clearKeyPressed();
    }

    @Override
    public final void onKey(int keyCode) {
        // Only the first focused field in this order gets the key; the two register-mode fields
        // are checked only while registerMode is true.
        if (nameField.focused) {
            nameField.handleKey(keyCode);
        } else if (confirmField.focused) {
            confirmField.handleKey(keyCode);
        } else if (registerMode && passwordField.focused) {
            passwordField.handleKey(keyCode);
        } else if (registerMode && inviteField.focused) {
            inviteField.handleKey(keyCode);
        }

        super.onKey(keyCode);
    }

    @Override
    public final void onLeave() {
        // The camera moves one pixel per call and goes back to 100 once it passes three screen
        // widths plus 100.
        if (++AbilityTable.cameraX > GameScreen.screenWidth * 3 + 100) {
            AbilityTable.cameraX = 100;
        }

        nameField.update();
        confirmField.update();
        if (registerMode) {
            passwordField.update();
            inviteField.update();
        }

        if (targetY != panelOffset) {
            // Moves half the remaining distance each call: from -50 toward 80 it goes to 15, then
            // 47, then 63.
            panelOffset += targetY - panelOffset >> 1;
        }

        // Pointer devices always get fixed buttons. Without a pointer, the centre button follows
        // focus, and at focus 2 its label shows the current rememberMe state.
        if (GameScreen.hasPointer) {
            centerButton = registerMode ? null : registerCommand;
            if (registerMode) {
                rightButton = cancelCommand;
            } else {
                rightButton = backCommand;
            }
        } else if (registerMode) {
            centerButton = cancelCommand;
        } else if (focusIndex == 2) {
            centerButton = okCommand;
            if (rememberMe) {
                centerButton.label = StringTable.rememberOnLabel;
            } else {
                centerButton.label = StringTable.rememberOffLabel;
            }
        } else if (focusIndex == 3) {
            centerButton = registerCommand;
        } else {
            centerButton = backCommand;
        }

        // slideY starts at -40 and falls toward 0, gaining bounceGravity of speed per call. When
        // it passes 0 the direction reverses and the speed loses twice the gravity, so each bounce
        // is lower. The block stops running once bounceSpeed becomes negative.
        if (bounceSpeed >= 0) {
            slideY += slideDirection * bounceSpeed;
            bounceSpeed += slideDirection * bounceGravity;
            if (bounceSpeed <= 0) {
                slideDirection = -slideDirection;
            }

            if (slideY > 0) {
                slideDirection = -slideDirection;
                bounceSpeed -= 2 * bounceGravity;
            }
        }

        // Only while cycleIndex is non-negative: every 100th frame the next hint is chosen,
        // wrapping to 0 at the end of the table, and wrapped to the screen width minus 40.
        if (cycleIndex >= 0 && GameScreen.frameCounter % 100 == 0) {
            cycleIndex++;
            if (cycleIndex >= StringTable.hintTexts.length) {
                cycleIndex = 0;
            }

            hintLines = BitmapFont.fontI.wrapText(StringTable.hintTexts[cycleIndex], GameScreen.screenWidth - 40);
        }
    }

    @Override
    public final void onAction(int id, Object args) {
        SyncVector items;
        switch (id) {
            // Switches to register mode with focus on the name field; the new left item (10021)
            // switches back.
            case 1002:
                registerMode = true;
                focusIndex = 0;
                passwordField.focused = false;
                inviteField.focused = false;
                confirmField.focused = false;
                nameField.focused = true;
                rightButton = nameField.timer;
                leftButton = new MenuItem2(StringTable.registerCancelLabel, this, 10021, null);
                break;
            case 1003:
                // A failed platformRequest is ignored and the screen stays as it is.
                try {
                    GameMidlet.instance.platformRequest(registerUrl);
                } catch (Exception e) {
                }
                break;
            // The sound item appears only without a pointer and offers the opposite of the flag
            // stored under soundFlagKey. The 1009 item is added only while this screen is the
            // current one.
            case 1004:
                GameScreen.clearOverlay();
                items = new SyncVector();
                int soundFlag = RMS.readInt(soundFlagKey);
                if (!GameScreen.hasPointer) {
                    if (soundFlag == 1) {
                        items.addElement(new MenuItem2(StringTable.disableSoundLabel, this, 10041, null));
                    } else {
                        items.addElement(new MenuItem2(StringTable.enableSoundLabel, this, 10042, null));
                    }
                }

                items.addElement(new MenuItem2(StringTable.backLabel, this, 1006, null));
                if (GameScreen.currentScreen == this) {
                    items.addElement(new MenuItem2(StringTable.logoutLabel, this, 1009, null));
                }

                GameScreen.messageBox.showItems(items);
                break;
            case 1005:
                GameScreen.showDialogWithButtons(StringTable.confirmTitle, new MenuItem2(soundOffLabel, this, 3000, null), new MenuItem2(soundOnLabel, this, 3001, null));
                break;
            case 1006:
                GameScreen.showDialogWithButtons(StringTable.quitTitle, new MenuItem2(StringTable.yesLabel, this, 10061, null), new MenuItem2(StringTable.noLabel, GameScreen.clearAll(), 8882, null));
                break;
            // Clears all RMS storage through RMS.clearAll.
            case 1009:
                RMS.clearAll();
                break;
            case 2000:
                // Pending credentials are copied only when both the name and the password are
                // non-empty, but the game state is activated either way.
                if (!nameField.getText().equals("") && !confirmField.getText().equals("")) {
                    GameMenu.pendingName = nameField.getText();
                    GameMenu.pendingPassword = confirmField.getText();
                }

                GameScreen.gameState.activate();
                break;
            case 2001:
                if (rememberMe) {
                    rememberMe = false;
                } else {
                    rememberMe = true;
                }
                break;
            case 2002:
                // Checks run in this order and the first failure shows its error and stops: name
                // empty, any non-alphanumeric character, password empty, repeat empty, name
                // shorter than 5, mismatch. For example, "abc" with matching passwords passes the
                // character check but fails on length.
                if (nameField.getText().equals("")) {
                    GameScreen.showError(StringTable.emptyNameError);
                } else {
                    char[] terrainData = nameField.getText().toCharArray();

                    for (int i = 0; i < terrainData.length; i++) {
                        if (!InputField.isAlphanumeric(terrainData[i])) {
                            GameScreen.showError(StringTable.invalidNameError);
                            return;
                        }
                    }

                    if (confirmField.getText().equals("")) {
                        GameScreen.showError(StringTable.emptyPasswordError);
                    } else {
                        if (passwordField.getText().equals("")) {
                            GameScreen.showError(StringTable.emptyConfirmError);
                            return;
                        }

                        String confirmmPassword = passwordField.getText();
                        confirmmPassword.equals("");
                        if (nameField.getText().length() < 5) {
                            GameScreen.showError(StringTable.shortNameError);
                            return;
                        }

                        if (!confirmField.getText().equals(passwordField.getText())) {
                            GameScreen.showError(StringTable.passwordMismatchError);
                            return;
                        }

                        // With a fourth-field value the user confirms through textScreen (4000);
                        // without one, through a dialog (4001). Both ids lead to submitAccount.
                        if (!inviteField.getText().equals("")) {
                            GameScreen.textScreen.setup(StringTable.confirmPrompts[0] + " " + nameField.getText() + ", " + StringTable.confirmPrompts[1], new MenuItem2(StringTable.yesLabel, this, 4000, null), null, new MenuItem2(StringTable.noLabel, GameScreen.instance, 8882, null));
                            GameScreen.overlay = GameScreen.textScreen;
                        } else {
                            GameScreen.showDialogWithButtons(registerConfirmText, new MenuItem2(StringTable.proceedLabel, this, 4001, null), new MenuItem2(StringTable.noLabel, GameScreen.instance, 8882, null));
                        }
                    }
                }
                break;
            case 2003:
                GameMidlet.openUrl(helpUrl);
                break;
            case 2004:
                GameScreen.inputScreen.setup(StringTable.inputPrompt, new MenuItem2(StringTable.okLabel, this, 20041, null), 0);
                break;
            // The third item returns to the 1004 menu, and the no item goes to GameScreen.instance
            // with id 8882.
            case 2005:
                // without the (hidden) recovery page address the recovery goes in the game (2004)
                GameScreen.textScreen.setup(logoutPrompt, helpUrl.length() > 0 ? new MenuItem2(StringTable.okLabel, this, 20052, null) : forgotCommand, new MenuItem2(StringTable.mainLabel, this, 1004, null), new MenuItem2(StringTable.noLabel, GameScreen.instance, 8882, null));
                GameScreen.overlay = GameScreen.textScreen;
                break;
            // 3000 and 3001 store the sound choice under soundKey, not soundFlagKey, and close the
            // overlay.
            case 3000:
                saveSoundSetting(false);
                GameScreen.clearOverlay();
                break;
            case 3001:
                saveSoundSetting(true);
                GameScreen.clearOverlay();
                break;
            case 4000:
            case 4001:
                submitAccount(nameField.getText());
                break;
            // Leaves register mode and puts focus and the right button back on the name field.
            case 10021:
                registerMode = false;
                confirmField.focused = false;
                passwordField.focused = false;
                nameField.focused = true;
                rightButton = nameField.timer;
                leftButton = mainCommand;
                break;
            // 10041 and 10042 write 0 or 1 under soundFlagKey, which case 1004 reads to choose the
            // sound item.
            case 10041:
                RMS.writeInt(soundFlagKey, 0);
                GameScreen.showLoadingDialog(StringTable.savedMessage, 8885, null);
                break;
            case 10042:
                RMS.writeInt(soundFlagKey, 1);
                GameScreen.showLoadingDialog(StringTable.savedMessage, 8885, null);
                break;
            // Stores -1 through MainScreen2 before asking the platform to end the MIDlet.
            case 10061:
                GameScreen.clearOverlay();
                MainScreen2.saveStorageValue(-1);
                GameMidlet.instance.notifyDestroyed();
                break;
            case 20041:
                // Takes the typed name from the shared input screen; an empty name shows an error,
                // otherwise a confirm dialog leads to 200421 or 200422.
                pendingName = GameScreen.inputScreen.inputField.getText().toString();
                GameScreen.clearOverlay();
                if (pendingName.equals("")) {
                    GameScreen.showError(StringTable.emptyNameError);
                } else {
                    GameScreen.showDialogWithButtons(StringTable.sendConfirmText, new MenuItem2(StringTable.confirmSendLabel, this, 200421, null), new MenuItem2(StringTable.noLabel, this, 200422, null));
                }
                break;
            default:
                break;
            case 20051:
                AbilityTable.getInstance().activate();
                break;
            case 20052:
                GameMidlet.openUrl(helpUrl);
                break;
            case 200421:
                GameScreen.clearOverlay();
                // A local copy of the name from case 20041 is sent after report 1.
                String pendingName = this.pendingName;
                GameMidlet.extraText = GameMidlet.recordValues[0];
                GameScreen.showMessage(StringTable.connectingMessage);
                GameScreen.sendReport(1);
                GameScreen.showMessage(StringTable.sentMessage);
                ServerPacketSender.getInstance().sendStringH(pendingName);
                break;
            case 200422:
                // Shows the error format joined with the name from case 20041.
                String errText = StringTable.joinPair(StringTable.errorFormat, this.pendingName);
                GameScreen.showError(errText);
        }

    }

    /**
     * Sets each static text field through decodeString10; it must finish before the static block
     * copies appTitle into appName.
     */
    private static void initStrings() {
        byte[] data0 = new byte[]{};
        accountKey = decodeString10(data0);
        resumeLabel = decodeString10(new byte[]{});
        inviteLabel = decodeString10(new byte[]{});
        defaultNamePrefix = decodeString10(new byte[]{});
        soundKey = decodeString10(new byte[]{});
        inviteHint = decodeString10(new byte[]{});
        registerUrl = decodeString10(new byte[]{});
        byte[] data7 = new byte[]{19, -121, -59, -99, 59, 75, 96, 108, 35, 97, 0, -12};
        soundFlagKey = decodeString10(data7);
        soundOffLabel = decodeString10(new byte[]{});
        soundOnLabel = decodeString10(new byte[]{});
        byte[] data11 = new byte[]{37, -11, 2, 39, 71, 10, 109, 108, -122, -78, 9, -35, 69, 77, 80, 16, 0, 86, -116, 83, 112, 27, 59, 24, 61, 65, 89, -88, -106, -43, -29, -15, -25, 122, 75, -121, 18, -45, -58, -51, 0, 66, -107, -114, -106, -86, 59, -57, -102, -123, -111, 103, 5, -74, -101, -76, 40, -61, -7, 8, -18, 7, 70, -122, 94, 61, 89, 72, 5, -54, -78, 39, 82, 99, 90, -99, 11, -126, -55, 45, -4, 38, -128, 119, -125, -101, 123, 20, 63, 19, -66, 126, 115, 21, -86, -66, 100, 44, 19, -45, -75, 61, 8, 15, 92, 87, 105, -101, -110, -111, 79, -59, 52, 124, -33, 2, 69, -19, -40, -73, -30, -5, 85, -66, -108};
        registerConfirmText = decodeString10(data11);
        byte[] data13 = new byte[]{};
        helpUrl = decodeString10(data13);
        logoutPrompt = decodeString10(new byte[]{});
        appTitle = decodeString10(new byte[]{});
    }

    /**
     * Returns the most recently constructed screen, since each constructor call overwrites
     * instance.
     */
    public static AccountScreen getInstance() {
        return instance;
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, "" is returned on mismatch.
    private static String decodeString10(byte[] data) {
        // Input with fewer than two bytes has no room for the two checksum bytes, so it yields "".
        if (data.length < 2) return "";
        int length = data.length - 2;
        byte[] key = new byte[]{};
        // Key indices are masked with 15, so the loop reads key positions 0..15; this check
        // returns "" before indexing when the key has no bytes.
        if (key.length == 0) return "";
        byte[] decoded = new byte[length];

        // Byte i is XORed with (i*13)&255 and with key[(i*7+3)&15], then key[i&15] is subtracted,
        // modulo 256. For i=1 the key positions are 10 and 1; for i=2 they are 1 and 2.
        for (int i = 0; i < length; i++) {
            decoded[i] = (byte) ((data[i] & 255 ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255) - (key[i & 15] & 255) & 255);
        }

        int hash = 0;

        int expected;
        for (expected = 0; expected < length; expected++) {
            // Rolling hash times 31 plus each byte, kept to 16 bits: bytes 65 and 66 give 65, then
            // 65*31+66 = 2081.
            hash = hash * 31 + (decoded[expected] & 255) & '\uffff';
        }

        // The last two input bytes form a big-endian 16-bit value: 0x08 then 0x21 gives 8*256+33 =
        // 2081, which would match the hash above.
        expected = ((data[length] & 255) << 8) + (data[length + 1] & 255);
        if (hash != expected) {
            return "";
        } else {
            try {
                // A UTF-8 decoding failure also yields "", the same result as a checksum mismatch.
                return new String(decoded, 0, length, "UTF-8");
            } catch (Exception e) {
                return "";
            }
        }
    }

    @Override
    public final void render(Graphics2 g) {
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // The logo is centred 45 pixels above the name field, moved down 5 on screens up to 220
        // high.
        int logoY = nameField.top - 45;
        if (GameScreen.screenHeight <= 220) {
            logoY += 5;
        }

        // The login panel is drawn only while no overlay is shown; the register panel is 150 tall
        // instead of 90 to enclose all four rows.
        if (GameScreen.overlay == null) {
            if (registerMode) {
                Colors.drawPanel(GameScreen.halfWidth - 85, nameField.top - 15, 170, 150, g);
            } else {
                Colors.drawPanel(GameScreen.halfWidth - 85, nameField.top - 15, 170, 90, g);
            }

            if (GameScreen.screenHeight > 160 && logoImage != null) {
                g.drawImage(logoImage, GameScreen.halfWidth, logoY - 2, 3);
            }

            nameField.paint(g);
            confirmField.paint(g);
            if (registerMode) {
                passwordField.paint(g);
                inviteField.paint(g);
            }

            // Resets the clip to the whole screen before any placeholder text is drawn.
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            // Screens over 200 wide draw labels inside empty fields, in fontK when focused and
            // fontF otherwise. Narrower screens draw short labels 35 pixels left of each field. In
            // narrow register mode those labels are drawn whatever the fields hold.
            if (GameScreen.screenWidth > 200) {
                if (nameField.getText().equals("")) {
                    if (!nameField.focused) {
                        BitmapFont.fontF.drawString(g, StringTable.playerNameLabel, nameField.left + 5, nameField.top + 7, 0);
                    } else {
                        BitmapFont.fontK.drawString(g, StringTable.playerNameLabel, nameField.left + 5, nameField.top + 7, 0);
                    }
                }

                if (confirmField.getText().equals("")) {
                    if (!confirmField.focused) {
                        BitmapFont.fontF.drawString(g, StringTable.passwordLabel, confirmField.left + 5, confirmField.top + 7, 0);
                    } else {
                        BitmapFont.fontK.drawString(g, StringTable.passwordLabel, confirmField.left + 5, confirmField.top + 7, 0);
                    }
                }

                if (registerMode) {
                    if (passwordField.getText().equals("")) {
                        if (!passwordField.focused) {
                            BitmapFont.fontF.drawString(g, StringTable.confirmHint, passwordField.left + 5, passwordField.top + 7, 0);
                            BitmapFont.fontF.drawString(g, StringTable.passwordLabel, passwordField.left + 50, passwordField.top + 7, 0);
                        } else {
                            BitmapFont.fontK.drawString(g, StringTable.confirmHint, passwordField.left + 5, passwordField.top + 7, 0);
                            BitmapFont.fontK.drawString(g, StringTable.passwordLabel, passwordField.left + 50, passwordField.top + 7, 0);
                        }
                    }

                    if (inviteField.getText().equals("")) {
                        if (!inviteField.focused) {
                            BitmapFont.fontF.drawString(g, inviteHint, inviteField.left + 5, inviteField.top + 5, 0);
                        } else {
                            BitmapFont.fontK.drawString(g, inviteHint, inviteField.left + 5, inviteField.top + 5, 0);
                        }
                    }
                }
            } else {
                if (nameField.getText().equals("")) {
                    BitmapFont.fontF.drawString(g, StringTable.nameHintShort, nameField.left - 35, nameField.top + 7, 0);
                }

                if (confirmField.getText().equals("")) {
                    BitmapFont.fontF.drawString(g, StringTable.passwordHintShort, confirmField.left - 35, confirmField.top + 7, 0);
                }

                if (registerMode) {
                    BitmapFont.fontF.drawString(g, StringTable.confirmHintShort, passwordField.left - 35, passwordField.top - 1, 0);
                    BitmapFont.fontF.drawString(g, StringTable.passwordHintShort, passwordField.left - 35, passwordField.top + 13, 0);
                    BitmapFont.fontF.drawString(g, inviteHint, inviteField.left - 35, inviteField.top + 5, 0);
                }
            }
        } else if (hintLines != null) {
            for (int i = 0; i < hintLines.length; i++) {
                BitmapFont.fontI.drawStringShadowed(g, hintLines[i], GameScreen.screenWidth / 2, nameField.top - 15 + i * 10, 2, BitmapFont.fontK);
            }
        }

        // The base class draws last, over this screen's content.
        super.render(g);
    }

    /**
     * Sets the shared host flag and stores 1 for true or 2 for false under soundKey.
     */
    private static void saveSoundSetting(boolean value) {
        GameScreen.hostFlag = value;
        RMS.writeInt(soundKey, value ? 1 : 2);
    }

    /**
     * Order of steps: set extraText, show the connecting message, send report 3, show the
     * logging-in message, send login info, then send name, password (confirmField) and the fourth
     * field's text.
     */
    private void submitAccount(String name) {
        GameMidlet.extraText = GameMidlet.recordValues[0];
        GameScreen.showMessage(StringTable.connectingMessage);
        GameScreen.sendReport(3);
        GameScreen.showMessage(StringTable.loggingInMessage);
        ServerPacketSender.getInstance().sendLoginInfo();
        ServerPacketSender.getInstance().sendThreeStrings(name, confirmField.getText(), inviteField.getText());
    }

    @Override
    public final void onShow() {
        super.onShow();
    }

    /**
     * Does the same setup as activate but turns on register mode, leaves accountKey and the
     * pending queue alone, and makes the left item a resume command (20051).
     */
    public final void enterRegistration(boolean flag) {
        registerMode = true;
        panelOffset = -50;
        AbilityTable.viewHeight = GameScreen.screenHeight;
        if (GameScreen.styleIndex == 2) {
            GameScreen.setStage(0);
        } else {
            GameScreen.setStage(GameScreen.colorScheme);
        }

        super.activate();
        if (AbilityTable.pendingDialog != null) {
            AbilityTable.pendingDialog = null;
        }

        if (GameScreen.messageBox != null) {
            GameScreen.messageBox = new Dialog();
        }

        GameScreen.hostFlag = false;
        mainCommand = new MenuItem2(resumeLabel, this, 20051, null);
        leftButton = mainCommand;
    }

    @Override
    public final void activate() {
        // Creates a random-digit identifier once; later calls keep the stored value.
        if (RMS.readString(accountKey) == null) {
            RMS.writeString(accountKey, GameMenu.generateRandomDigits());
        }

        panelOffset = -50;
        registerMode = false;
        AbilityTable.viewHeight = GameScreen.screenHeight;
        // Style 2 always uses stage 0; other styles use the color scheme picked in the
        // constructor.
        if (GameScreen.styleIndex == 2) {
            GameScreen.setStage(0);
        } else {
            GameScreen.setStage(GameScreen.colorScheme);
        }

        super.activate();
        if (AbilityTable.pendingDialog != null) {
            AbilityTable.pendingDialog = null;
        }

        // A message box is replaced with a fresh Dialog only when one already exists.
        if (GameScreen.messageBox != null) {
            GameScreen.messageBox = new Dialog();
        }

        GameScreen.hostFlag = false;
        mainCommand = new MenuItem2(StringTable.mainLabel, this, 2005, null);
        leftButton = mainCommand;
        // Drops any queued entries left over from earlier screens.
        AbilityTable.pendingQueue.removeAllElements();
    }

    static {
        // initStrings runs first so that appTitle is already set when appName copies it.
        initStrings();
        appName = appTitle;
    }
}
