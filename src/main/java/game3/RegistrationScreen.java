/*
 * Runs a login and registration form: a name and a password field always, plus password-confirm
 * and e-mail fields while sessionActive is true. update moves focus with up/down keys or touch,
 * onKeyPressed passes typed keys to the focused field, and onStart advances counters, field timers
 * and the scroll and bounce animations. Menu buttons call back into handleCommand with numeric
 * ids, which validate input, open confirm dialogs, write RecordStore2 settings or send data
 * through Network. The static initializer fills the shared text constants with decodeString3
 * before any instance exists, and show or enterLoggedInMode resets the screen each time it is
 * displayed.
 */
package game3;

import javax.microedition.lcdui.Image;

public final class RegistrationScreen extends GameScreen implements CommandListener2 {
    public static String title;
    /**
     * Record key for a generated account id; show writes one under this key only if none is stored
     * yet.
     */
    private static String savedAccountKey;
    private static String recordKey;
    private static String soundSettingKey;
    private static String loginTitle;
    private static String emailLabel;
    private static String websiteUrl;
    private static String defaultUserPrefix;
    private static String separatorLabel;
    /**
     * Index of the selected row: 0 name, 1 password, 2 confirm (or the show/hide row when
     * sessionActive is false), 3 e-mail; kept in 0..3 by update.
     */
    public static boolean optionsEnabled;
    private TextEntry nameField;
    private TextEntry passwordField;
    private TextEntry confirmField;
    private TextEntry emailField;
    private int selectedIndex;
    private boolean showPassword = false;
    private MenuButton backCommand;
    private MenuButton loginCommand;
    private MenuButton retryCommand;
    private MenuButton defaultCommand;
    /**
     * True while the extended form is shown; it controls whether the confirm and e-mail fields are
     * updated, focused, painted and given keys, and how tall the frame is.
     */
    private boolean sessionActive = false;
    /**
     * scrollOffset eases toward targetOffset in onStart; both start or reset with scrollOffset at
     * -50.
     */
    private int scrollOffset;
    private int targetOffset;
    private int fieldY;
    private int fieldWidth;
    /**
     * Hint rotation in onStart runs only while this is 0 or more, so the starting -1 keeps it off.
     */
    private int hintIndex = -1;
    private String[] hintLines;
    public static Image logoImage;
    /**
     * Bounce animation state: the offset rises by velocity each step and flips direction at the
     * top (offset above 0) or when velocity reaches 0.
     */
    private int bounceOffset = -40;
    private int bounceVelocity;
    private int bounceStep = 2;
    private int bounceDirection = 1;
    private static String helpUrl;
    /**
     * Name typed in the input dialog (command 20041), kept for the send or decline follow-ups
     * 200421 and 200422.
     */
    private String pendingName = "";
    private static String connectErrorMessage;
    private static String titleText;
    private static String cancelLabel;
    private static String yesLabel;
    private static String confirmMessage;
    /**
     * Set by each constructor call, so getInstance returns the most recently built screen.
     */
    private static RegistrationScreen instance;

    static {
        // initStrings must run first, because title is copied from titleText, which it sets.
        initStrings();
        title = titleText;
    }

    /**
     * Builds the form layout from the canvas size, pre-fills credentials from Account and picks
     * the initial soft items; sessionActive starts false.
     */
    public RegistrationScreen() {
        instance = this;
        this.sessionActive = false;

        // The time modulo 9 gives 0..8; 5 and 6 are folded into 4, so colorSeed ends in
        // {0,1,2,3,4,7,8}. show and enterLoggedInMode later pass it to setLevel.
        GameConstants.colorSeed = (byte) (System.currentTimeMillis() % ((long) 9));
        if (GameConstants.colorSeed == 5 || GameConstants.colorSeed == 6) {
            GameConstants.colorSeed = 4;
        }

        GameState.setActive(true);
        // tickCounter restarts at 100; onStart wraps it back to this value.
        GameState.tickCounter = 100;

        // Taller screens place the form 80 pixels above center instead of 65; the value is the
        // target scrollOffset eases toward.
        if (MainCanvas.screenHeight > 200) {
            this.targetOffset = MainCanvas.centerY - 80;
        } else {
            this.targetOffset = MainCanvas.centerY - 65;
        }
        this.scrollOffset = -50;

        // Field width is the screen width less 30, clamped to 135..155: width 176 gives 146, 240
        // gives 155, 128 gives 135.
        this.fieldWidth = MainCanvas.screenWidth - 30;
        if (this.fieldWidth < 135) {
            this.fieldWidth = 135;
        }
        if (this.fieldWidth > 155) {
            this.fieldWidth = 155;
        }

        // Start the first field about one HUD width above center; screens 160 pixels high or less
        // use a fixed top of 20.
        this.fieldY = (MainCanvas.centerY - (GameScreen.hudWidth)) - 5;
        if (MainCanvas.screenHeight <= 160) {
            this.fieldY = 20;
        }

        this.nameField = new TextEntry();
        this.nameField.title = StringTable.nameLabel;
        this.nameField.left = (MainCanvas.centerX - 20) - 57;
        this.nameField.top = this.fieldY;
        this.nameField.width = this.fieldWidth;
        this.nameField.height = GameScreen.hudWidth + 2;
        this.nameField.focused = true;
        this.nameField.setInputMode(3);
        // TextEntry keeps the midlet and engine in static fields, so every field shares them.
        TextEntry.midlet = GameMidlet.instance;
        TextEntry.engine = GameCanvas.instance;

        this.passwordField = new TextEntry();
        this.passwordField.title = StringTable.passwordLabel;
        this.passwordField.left = (MainCanvas.centerX - 20) - 57;
        // Each following field sits 35 pixels below the previous one; the assignment also advances
        // fieldY, so after the last field it holds the e-mail field's top.
        this.passwordField.top = this.fieldY = this.fieldY + 35;
        this.passwordField.width = this.fieldWidth;
        this.passwordField.height = GameScreen.hudWidth + 2;
        this.passwordField.focused = false;
        this.passwordField.setInputMode(2);

        this.confirmField = new TextEntry();
        this.confirmField.title = StringTable.confirmLabel;
        this.confirmField.left = (MainCanvas.centerX - 20) - 57;
        this.confirmField.top = this.fieldY = this.fieldY + 35;
        this.confirmField.width = this.fieldWidth;
        this.confirmField.height = GameScreen.hudWidth + 2;
        this.confirmField.focused = false;
        this.confirmField.setInputMode(2);

        this.emailField = new TextEntry();
        this.emailField.title = emailLabel;
        this.emailField.left = (MainCanvas.centerX - 20) - 57;
        this.emailField.top = this.fieldY = this.fieldY + 35;
        this.emailField.width = this.fieldWidth;
        this.emailField.height = GameScreen.hudWidth + 2;
        this.emailField.focused = false;
        this.emailField.setInputMode(3);

        this.showPassword = true;
        // Stored credentials are copied into the form unless the stored name starts with
        // defaultUserPrefix, in which case both fields are cleared; a null name leaves them empty.
        if (Account.playerName != null) {
            if (Account.playerName.startsWith(defaultUserPrefix)) {
                this.nameField.setText("");
                this.passwordField.setText("");
            } else {
                this.nameField.setText(Account.playerName);
                this.passwordField.setText(Account.playerKey);
            }
        }

        this.selectedIndex = 0;
        this.backCommand = new MenuButton(StringTable.okLabel, this, 2000, null);
        this.loginCommand = new MenuButton(StringTable.showLabel, this, 2001, null);
        this.retryCommand = new MenuButton(StringTable.retryLabel, this, 2002, null);
        new MenuButton(StringTable.defaultLabel, this, 2004, null);
        // sessionActive was set false above, so here the right item is the command-2005 button.
        if (!this.sessionActive) {
            this.defaultCommand = new MenuButton(StringTable.defaultLabel, this, 2005, null);
            this.rightItem = this.defaultCommand;
        } else {
            this.defaultCommand = new MenuButton(StringTable.loadingLabel, this, 20051, null);
            this.rightItem = this.defaultCommand;
        }

        // Guest mode on a screen at least 320 wide puts the OK command on the left and leaves the
        // center empty; otherwise OK goes in the center and the left item is the name field's
        // timer.
        if (MainCanvas.guestMode && MainCanvas.screenWidth >= 320) {
            this.centerItem = null;
            this.leftItem = this.backCommand;
        } else {
            this.centerItem = this.backCommand;
            this.leftItem = this.nameField.timer;
        }

    }

    /**
     * Handles navigation for one update: up/down wrap selectedIndex (0 up becomes 3, 3 down
     * becomes 0) and refocus the fields, a released touch selects a row, then the base class runs
     * and key flags are cleared.
     */
    @Override
    public final void update() {
        if (MainCanvas.keyHandled[2]) {
            this.selectedIndex--;
            if (this.selectedIndex < 0) {
                this.selectedIndex = 3;
            }
        } else if (MainCanvas.keyHandled[8]) {
            this.selectedIndex++;
            if (this.selectedIndex > 3) {
                this.selectedIndex = 0;
            }
        }

        // Focus flags and the left item change only on an up/down press. For indexes 2 and 3 the
        // name and password lose focus, but the confirm or e-mail field gains it only while
        // sessionActive is true.
        if (MainCanvas.keyHandled[2] || MainCanvas.keyHandled[8]) {
            MainCanvas.clearKeyEvents();
            if (this.selectedIndex == 1) {
                this.nameField.focused = false;
                this.passwordField.focused = true;
                this.confirmField.focused = false;
                this.emailField.focused = false;
                this.leftItem = this.passwordField.timer;
            } else if (this.selectedIndex == 0) {
                this.nameField.focused = true;
                this.passwordField.focused = false;
                this.confirmField.focused = false;
                this.emailField.focused = false;
                this.leftItem = this.nameField.timer;
            } else {
                this.nameField.focused = false;
                this.passwordField.focused = false;
                if (this.sessionActive) {
                    if (this.selectedIndex == 2) {
                        this.confirmField.focused = true;
                        this.emailField.focused = false;
                        this.leftItem = this.confirmField.timer;
                    } else if (this.selectedIndex == 3) {
                        this.emailField.focused = true;
                        this.confirmField.focused = false;
                        this.leftItem = this.emailField.timer;
                    }
                }
            }
        }

        // A released touch inside the name box selects 0, inside the password box selects 1.
        if (MainCanvas.pointerReleased) {
            if (MainCanvas.isTouchInside(this.nameField.left, this.nameField.top, this.nameField.width, this.nameField.height)) {
                this.selectedIndex = 0;
            } else if (MainCanvas.isTouchInside(this.passwordField.left, this.passwordField.top, this.passwordField.width, this.passwordField.height)) {
                this.selectedIndex = 1;
            } else {
                if (this.sessionActive) {
                    if (MainCanvas.isTouchInside(this.confirmField.left, this.confirmField.top, this.confirmField.width, this.confirmField.height)) {
                        this.selectedIndex = 2;
                    } else if (MainCanvas.isTouchInside(this.emailField.left, this.emailField.top, this.emailField.width, this.emailField.height)) {
                        this.selectedIndex = 3;
                    }
                } else if (MainCanvas.isTouchInside(this.nameField.left - 20, MainCanvas.centerY + 40, 80, 20)) {
                    this.showPassword = !this.showPassword;
                }
                this.selectedIndex = 2;
            }
        }

        super.update();
        // Clearing after super.update stops this update's key flags from being seen again on the
        // next call.
        MainCanvas.clearKeyEvents();
    }

    /**
     * Sends the key to the first focused field in the order name, password, confirm, e-mail; the
     * last two take keys only while sessionActive is true. The base class then sees the key as
     * well.
     */
    @Override
    public final void onKeyPressed(int keyCode) {
        if (this.nameField.focused) {
            this.nameField.handleKey(keyCode);
        } else if (this.passwordField.focused) {
            this.passwordField.handleKey(keyCode);
        } else if (this.sessionActive && this.confirmField.focused) {
            this.confirmField.handleKey(keyCode);
        } else if (this.sessionActive && this.emailField.focused) {
            this.emailField.handleKey(keyCode);
        }
        super.onKeyPressed(keyCode);
    }

    /**
     * Advances one animation step: counters, field timers, scroll easing, soft-item choice, bounce
     * and hint rotation.
     */
    @Override
    public final void onStart() {
        GameState.tickCounter++;
        // tickCounter runs from 100 to three screen widths plus 100, then restarts; for width 240
        // it wraps after passing 820.
        if (GameState.tickCounter > MainCanvas.screenWidth * 3 + 100) {
            GameState.tickCounter = 100;
        }
        nameField.update();
        passwordField.update();

        if (this.sessionActive) {
            confirmField.update();
            emailField.update();
        }

        // Halving the gap each step eases the scroll: from -50 toward 40 it goes -5, 17, 28, 33
        // and so on. Because 1 >> 1 is 0, approaching from below it stops one pixel short, while
        // -1 >> 1 is -1, so from above it lands exactly.
        if (this.targetOffset != this.scrollOffset) {
            this.scrollOffset += (this.targetOffset - this.scrollOffset) >> 1;
        }
        // Soft items are chosen again on every call. Guest mode uses only the left item (retry
        // while sessionActive, else OK); otherwise the center is retry, a show/hide toggle when
        // row 2 is selected, or OK.
        if (MainCanvas.guestMode) {
            this.centerItem = null;
            if (this.sessionActive) {
                this.leftItem = this.retryCommand;
            } else {
                this.leftItem = this.backCommand;
            }
        } else if (this.sessionActive) {
            this.centerItem = this.retryCommand;
        } else if (this.selectedIndex == 2) {
            this.centerItem = this.loginCommand;
            // The toggle's label names the action it would take, so while the password is shown it
            // reads hide.
            if (this.showPassword) {
                this.centerItem.label = StringTable.hideLabel;
            } else {
                this.centerItem.label = StringTable.showLabel;
            }
        } else {
            this.centerItem = this.backCommand;
        }
        // Starting at offset -40, velocity 0, step 2, the offset climbs -40, -38, -34, -28, -20,
        // -10, 2. Past 0 it flips and velocity drops by 4 to 10, then falls -8, -16, -22, -26,
        // -28. When velocity reaches 0 it flips again, so each bounce is lower than the last.
        if (this.bounceVelocity >= 0) {
            this.bounceOffset += this.bounceDirection * this.bounceVelocity;
            this.bounceVelocity += this.bounceDirection * this.bounceStep;
            if (this.bounceVelocity <= 0) {
                this.bounceDirection = -this.bounceDirection;
            }
            if (this.bounceOffset > 0) {
                this.bounceDirection = -this.bounceDirection;
                this.bounceVelocity -= 2 * this.bounceStep;
            }
        }
        // Every 100th frame the next hint is shown, wrapping to the first, and is re-wrapped to
        // the screen width less 40 for paint.
        if (this.hintIndex >= 0 && MainCanvas.frameCounter % 100 == 0) {
            this.hintIndex++;
            if (this.hintIndex >= StringTable.hintTexts.length) {
                this.hintIndex = 0;
            }
            this.hintLines = BitmapFont.accentFont.wrap(StringTable.hintTexts[this.hintIndex], MainCanvas.screenWidth - 40);
        }
    }

    /**
     * Dispatches menu button ids: the 1000s open menus and dialogs, the 2000s are the form's own
     * buttons, and longer ids are follow-ups from confirm or input dialogs this screen opened.
     * Unknown ids do nothing.
     */
    @Override
    public final void handleCommand(int cmdId, Object data) {
        switch (cmdId) {
            // Switches to the extended form with focus on the name; its right button (10021)
            // switches back.
            case 1002:
                this.sessionActive = true;
                this.confirmField.focused = false;
                this.emailField.focused = false;
                this.passwordField.focused = false;
                this.nameField.focused = true;
                this.leftItem = this.nameField.timer;
                this.rightItem = new MenuButton(StringTable.loadingLabel, this, 10021, null);
                return;
            // A failed platform request is ignored.
            case 1003:
                try {
                    GameMidlet.instance.platformRequest(websiteUrl);
                    return;
                } catch (Exception e) {
                    return;
                }
            case 1004:
                // Builds the options menu. The record toggle appears only outside guest mode, and
                // its label follows the stored value (1 offers enable, which writes 0). The logout
                // entry appears only while this screen is current.
                SyncVector menuItems = new SyncVector();
                int soundPref = RecordStore2.readInt(recordKey);
                if (!MainCanvas.guestMode) {
                    if (soundPref == 1) {
                        menuItems.addElement(new MenuButton(StringTable.recordEnableLabel, this, 10041, null));
                    } else {
                        menuItems.addElement(new MenuButton(StringTable.recordDisableLabel, this, 10042, null));
                    }
                }
                menuItems.addElement(new MenuButton(StringTable.accountLabel, this, 1006, null));
                if (MainCanvas.currentScreen == this) {
                    menuItems.addElement(new MenuButton(StringTable.logoutLabel, this, 1009, null));
                }
                MainCanvas.menuDialog.showMenu(menuItems);
                return;
            case 1005:
                MainCanvas.showConfirm(StringTable.deleteTitle, new MenuButton(yesLabel, this, 3000, null), new MenuButton(cancelLabel, this, 3001, null));
                return;
            case 1006:
                MainCanvas.showConfirm(StringTable.exitPrompt, new MenuButton(StringTable.proceedLabel, this, 10061, null), new MenuButton(StringTable.noLabel, MainCanvas.getInstance(), 8882, null));
                return;
            case 1009:
                RecordStore2.clearAll();
                return;
            case 2000:
                // Credentials are handed to Account only when both fields are non-empty; the
                // launcher starts either way.
                if (!this.nameField.getText().equals("") && !this.passwordField.getText().equals("")) {
                    Account.pendingName = this.nameField.getText();
                    Account.pendingKey = this.passwordField.getText();
                }
                MainCanvas.launcher.start();
                return;
            case 2001:
                if (this.showPassword) {
                    this.showPassword = false;
                    return;
                } else {
                    this.showPassword = true;
                    return;
                }
            // Checks in a fixed order and stops at the first failure with a popup: empty name, any
            // non-alphanumeric character, empty password, empty confirm, name under 5 characters,
            // password and confirm differing. For example, "ab1" passes the character check but
            // fails on length.
            case 2002:
                if (this.nameField.getText().equals("")) {
                    MainCanvas.showPopup(StringTable.emptyNameError);
                    return;
                }
                char[] nameChars = this.nameField.getText().toCharArray();
                for (int i = 0; i < nameChars.length; i++) {
                    if (!TextEntry.isAlphanumeric(nameChars[i])) {
                        MainCanvas.showPopup(StringTable.invalidNameError);
                        return;
                    }
                }
                if (this.passwordField.getText().equals("")) {
                    MainCanvas.showPopup(StringTable.emptyPasswordError);
                    return;
                }
                if (this.confirmField.getText().equals("")) {
                    MainCanvas.showPopup(StringTable.emptyConfirmError);
                    return;
                }
                this.confirmField.getText().equals("");
                if (this.nameField.getText().length() < 5) {
                    MainCanvas.showPopup(StringTable.shortNameError);
                    return;
                }
                if (!this.passwordField.getText().equals(this.confirmField.getText())) {
                    MainCanvas.showPopup(StringTable.mismatchError);
                    return;
                }
                // A non-empty e-mail gets a dialog naming the user (command 4000); an empty one
                // gets a plain confirm (4001). Both end in submitRegistration.
                if (!this.emailField.getText().equals("")) {
                    MainCanvas.dialogScreen.show(StringTable.promptParts[0] + " " + this.nameField.getText() + ", " + StringTable.promptParts[1], new MenuButton(StringTable.proceedLabel, this, 4000, null), null, new MenuButton(StringTable.noLabel, MainCanvas.instance, 8882, null));
                    MainCanvas.overlayScreen = MainCanvas.dialogScreen;
                    return;
                } else {
                    MainCanvas.showConfirm(confirmMessage, new MenuButton(StringTable.registerLabel, this, 4001, null), new MenuButton(StringTable.noLabel, MainCanvas.instance, 8882, null));
                    return;
                }
            case 2003:
                GameMidlet.openUrl(helpUrl);
                return;
            case 2004:
                MainCanvas.inputDialog.showInput(StringTable.nameInputPrompt, new MenuButton(StringTable.okLabel, this, 20041, null), 0);
                return;
            case 2005:
                MainCanvas.showConfirm(connectErrorMessage, new MenuButton(StringTable.okLabel, this, 20052, null), new MenuButton(StringTable.noLabel, MainCanvas.instance, 8882, null));
                return;
            // The delete confirm maps yes (3000) to sound off and cancel (3001) to sound on.
            case 3000:
                saveSoundSetting(false);
                MainCanvas.clearOverlay();
                return;
            case 3001:
                saveSoundSetting(true);
                MainCanvas.clearOverlay();
                return;
            case 4000:
                submitRegistration(this.nameField.getText());
                return;
            case 4001:
                submitRegistration(this.nameField.getText());
                return;
            // Returns to the short form and restores the right button saved in defaultCommand.
            case 10021:
                this.sessionActive = false;
                this.confirmField.focused = false;
                this.passwordField.focused = false;
                this.nameField.focused = true;
                this.leftItem = this.nameField.timer;
                this.rightItem = this.defaultCommand;
                return;
            // Flips the stored record setting (1 becomes 0 and 0 becomes 1) and shows a result.
            case 10041:
                RecordStore2.writeInt(recordKey, 0);
                MainCanvas.showResult(StringTable.resultText, 8885, null);
                return;
            case 10042:
                RecordStore2.writeInt(recordKey, 1);
                MainCanvas.showResult(StringTable.resultText, 8885, null);
                return;
            // Clears the overlay, stores -1 through MainMenuScreen and then exits the midlet.
            case 10061:
                MainCanvas.clearOverlay();
                MainMenuScreen.writeStoredValue(-1);
                GameMidlet.instance.notifyDestroyed();
                return;
            // Reads the name from the input dialog. Empty input shows the empty-name popup;
            // otherwise a confirm offers send (200421) or decline (200422).
            case 20041:
                this.pendingName = MainCanvas.inputDialog.field.getText().toString();
                MainCanvas.clearOverlay();
                if (this.pendingName.equals("")) {
                    MainCanvas.showPopup(StringTable.emptyNameError);
                    return;
                } else {
                    MainCanvas.showConfirm(StringTable.sendPrompt, new MenuButton(StringTable.sendLabel, this, 200421, null), new MenuButton(StringTable.noLabel, this, 200422, null));
                    return;
                }
            case 20051:
                GameState.getSoundManager().play();
                return;
            case 20052:
                GameMidlet.openUrl(helpUrl);
                return;
            // Sends the saved pendingName through Network after setting the pending URL and the
            // status messages.
            case 200421:
                MainCanvas.clearOverlay();
                String messageText = this.pendingName;
                GameMidlet.pendingUrl = GameMidlet.codes[0];
                MainCanvas.showMessage(StringTable.connectingText);
                MainCanvas.reportStatus(1);
                MainCanvas.showMessage(StringTable.doneText);
                Network.getInstance().sendStringValueF(messageText);
                return;
            case 200422:
                MainCanvas.showPopup(StringTable.joinWithHash(StringTable.sendFailedFormat, this.pendingName));
                return;
            default:
                return;
        }
    }

    /**
     * Fills the static text constants; each value comes from decodeString3, which returns "" when
     * its checksum does not match.
     */
    private static void initStrings() {
        savedAccountKey = decodeString3(new byte[]{});
        loginTitle = decodeString3(new byte[]{});
        emailLabel = decodeString3(new byte[]{});
        defaultUserPrefix = decodeString3(new byte[]{});
        soundSettingKey = decodeString3(new byte[]{});
        separatorLabel = decodeString3(new byte[]{});
        websiteUrl = decodeString3(new byte[]{});
        RegistrationScreen.recordKey = decodeString3(new byte[]{19, -121, -59, -99, 59, 75, 96, 108, 35, 97, 0, -12});
        RegistrationScreen.yesLabel = decodeString3(new byte[]{});
        cancelLabel = decodeString3(new byte[]{});
        confirmMessage = decodeString3(new byte[]{37, -11, 2, 39, 71, 10, 109, 108, -122, -78, 9, -35, 69, 77, 80, 16,
                0, 86, -116, 83, 112, 27, 59, 24, 61, 65, 89, -88, -106, -43, -29, -15, -25, 122, 75, -121, 18, -45,
                -58, -51, 0, 66, -107, -114, -106, -86, 59, -57, -102, -123, -111, 103, 5, -74, -101, -76, 40, -61,
                -7, 8, -18, 7, 70, -122, 94, 61, 89, 72, 5, -54, -78, 39, 82, 99, 90, -99, 11, -126, -55, 45, -4, 38,
                -128, 119, -125, -101, 123, 20, 63, 19, -66, 126, 115, 21, -86, -66, 100, 44, 19, -45, -75, 61, 8, 15,
                92, 87, 105, -101, -110, -111, 79, -59, 52, 124, -33, 2, 69, -19, -40, -73, -30, -5, 85, -66, -108});
        helpUrl = decodeString3(new byte[]{});
        connectErrorMessage = decodeString3(new byte[]{});
        titleText = decodeString3(new byte[]{});
    }

    public static RegistrationScreen getInstance() {
        return instance;
    }

    /**
     * The last two bytes of data hold a big-endian 16-bit checksum and the bytes before them are
     * the payload. Each payload byte is unmixed using its position and the key table, then hashed
     * as h = (h * 31 + b) & 0xFFFF. For payload bytes 65 and 66, h is 65 and then 2081, so the
     * trailer must be 0x08 0x21. A mismatch or a UTF-8 decoding failure returns an empty string.
     */
    private static String decodeString3(byte[] data) {
        int dataLength = data.length - 2;
        byte[] keyTable = {};
        byte[] buffer = new byte[dataLength];
        for (int i = 0; i < dataLength; i++) {
            int t = (data[i] & 0xFF) ^ ((i * 13) & 0xFF);
            t ^= keyTable[(i * 7 + 3) & 15] & 0xFF;
            t -= keyTable[i & 15] & 0xFF;
            buffer[i] = (byte) (t & 0xFF);
        }
        int checksum = 0;
        for (int i = 0; i < dataLength; i++) {
            checksum = (checksum * 31 + (buffer[i] & 0xFF)) & 0xFFFF;
        }
        int expected = ((data[dataLength] & 0xFF) << 8) | (data[dataLength + 1] & 0xFF);
        if (checksum != expected) {
            return "";
        }
        try {
            return new String(buffer, 0, dataLength, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Clears to black, then either draws the form (no overlay) or the wrapped hint lines (overlay
     * present), and finally lets the base class draw on top.
     */
    @Override
    public final void paint(ScaledGraphics g) {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // The logo sits 45 pixels above the name field, 5 pixels lower on screens up to 220 high;
        // anchor 3 centers it on both axes.
        int offsetY = this.nameField.top - 45;
        if (MainCanvas.screenHeight <= 220) {
            offsetY += 5;
        }
        if (MainCanvas.overlayScreen == null) {
            if (this.sessionActive) {
                // The frame is 150 high in the extended form to enclose the extra fields, 90
                // otherwise.
                FrameDraw.drawFrame((MainCanvas.centerX - 85), this.nameField.top - 15, 170, 150, g);
            } else {
                FrameDraw.drawFrame((MainCanvas.centerX - 85), this.nameField.top - 15, 170, 90, g);
            }
            if (MainCanvas.screenHeight > 160 && logoImage != null) {
                g.drawImage(logoImage, MainCanvas.centerX, offsetY - 2, 3);
            }

            this.nameField.render(g);
            this.passwordField.render(g);
            if (this.sessionActive) {
                this.confirmField.render(g);
                this.emailField.render(g);
            }

            // The clip is reset to the full screen, which field rendering may have narrowed,
            // before labels are drawn.
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            // Wide screens draw the label inside an empty field, bold when unfocused and in the
            // caption font when focused. Narrow screens draw hints 35 pixels left of the field,
            // and only the name and password hints depend on the field being empty.
            if (MainCanvas.screenWidth > 200) {
                if (this.nameField.getText().equals("")) {
                    if (!this.nameField.focused) {
                        BitmapFont.boldFont.drawText(g, StringTable.nameLabel, this.nameField.left + 5, this.nameField.top + 7, 0);
                    } else {
                        BitmapFont.captionFont.drawText(g, StringTable.nameLabel, this.nameField.left + 5, this.nameField.top + 7, 0);
                    }
                }
                if (this.passwordField.getText().equals("")) {
                    if (!this.passwordField.focused) {
                        BitmapFont.boldFont.drawText(g, StringTable.passwordLabel, this.passwordField.left + 5, this.passwordField.top + 7, 0);
                    } else {
                        BitmapFont.captionFont.drawText(g, StringTable.passwordLabel, this.passwordField.left + 5, this.passwordField.top + 7, 0);
                    }
                }
                if (this.sessionActive) {
                    if (this.confirmField.getText().equals("")) {
                        if (!this.confirmField.focused) {
                            BitmapFont.boldFont.drawText(g, StringTable.confirmHintWide, this.confirmField.left + 5, this.confirmField.top + 7, 0);
                            BitmapFont.boldFont.drawText(g, StringTable.passwordLabel, this.confirmField.left + 50, this.confirmField.top + 7, 0);
                        } else {
                            BitmapFont.captionFont.drawText(g, StringTable.confirmHintWide, this.confirmField.left + 5, this.confirmField.top + 7, 0);
                            BitmapFont.captionFont.drawText(g, StringTable.passwordLabel, this.confirmField.left + 50, this.confirmField.top + 7, 0);
                        }
                    }
                    if (this.emailField.getText().equals("")) {
                        if (!this.emailField.focused) {
                            BitmapFont.boldFont.drawText(g, separatorLabel, this.emailField.left + 5, this.emailField.top + 5, 0);
                        } else {
                            BitmapFont.captionFont.drawText(g, separatorLabel, this.emailField.left + 5, this.emailField.top + 5, 0);
                        }
                    }
                }
            } else {
                if (this.nameField.getText().equals("")) {
                    BitmapFont.boldFont.drawText(g, StringTable.nameHint, this.nameField.left - 35, this.nameField.top + 7, 0);
                }
                if (this.passwordField.getText().equals("")) {
                    BitmapFont.boldFont.drawText(g, StringTable.passwordHint, this.passwordField.left - 35, this.passwordField.top + 7, 0);
                }
                if (this.sessionActive) {
                    BitmapFont.boldFont.drawText(g, StringTable.confirmHintNarrow, this.confirmField.left - 35, this.confirmField.top - 1, 0);
                    BitmapFont.boldFont.drawText(g, StringTable.passwordHint, this.confirmField.left - 35, this.confirmField.top + 13, 0);
                    BitmapFont.boldFont.drawText(g, separatorLabel, this.emailField.left - 35, this.emailField.top + 5, 0);
                }
            }
        } else if (this.hintLines != null) {
            // Hint lines are centered horizontally, 10 pixels apart, starting just above the name
            // field.
            for (int i = 0; i < this.hintLines.length; i++) {
                BitmapFont.accentFont.drawTextShadowed(g, this.hintLines[i], MainCanvas.screenWidth / 2, this.nameField.top - 15 + i * 10, 2, BitmapFont.captionFont);
            }
        }
        super.paint(g);
    }

    /**
     * Stores the sound choice as 1 for on and 2 for off, and applies it to MainCanvas at once.
     */
    private static void saveSoundSetting(boolean x) {
        MainCanvas.soundOn = x;
        RecordStore2.writeInt(soundSettingKey, x ? 1 : 2);
    }

    /**
     * Sets the pending URL, shows the status messages, sends the login info, then sends the name,
     * password and e-mail as three strings in that order.
     */
    private void submitRegistration(String messageText) {
        GameMidlet.pendingUrl = GameMidlet.codes[0];
        MainCanvas.showMessage(StringTable.connectingText);
        MainCanvas.reportStatus(3);
        MainCanvas.showMessage(StringTable.loadingText);
        Network.getInstance().sendLoginInfo();
        Network.getInstance().sendThreeStrings(messageText, this.passwordField.getText(), this.emailField.getText());
    }

    @Override
    public final void pause() {
        super.pause();
    }

    /**
     * Shows the screen in the extended form. It resets the scroll, picks the level (0 in game mode
     * 2, else colorSeed), replaces an existing menu dialog, mutes sound and sets a right button
     * that plays sound (20051).
     */
    public final void enterLoggedInMode(boolean restored) {
        this.sessionActive = true;
        this.scrollOffset = -50;

        GameState.savedHeight = MainCanvas.screenHeight;
        if (MainCanvas.gameMode == 2) {
            MainCanvas.setLevel(0);
        } else {
            MainCanvas.setLevel(GameConstants.colorSeed);
        }

        super.show();
        if (GameState.cachedScreen != null) {
            GameState.cachedScreen = null;
        }
        if (MainCanvas.menuDialog != null) {
            MainCanvas.menuDialog = new Dialog();
        }
        MainCanvas.soundOn = false;
        this.rightItem = this.defaultCommand = new MenuButton(loginTitle, this, 20051, null);
    }

    /**
     * Shows the screen in the short form. It creates a stored account id once if none exists,
     * resets scroll and level as enterLoggedInMode does, restores the 2005 right button and
     * empties GameState.entries.
     */
    @Override
    public final void show() {
        if (RecordStore2.readString(savedAccountKey) == null) {
            RecordStore2.writeString(savedAccountKey, Account.generateRandomId());
        }
        this.scrollOffset = -50;
        this.sessionActive = false;

        GameState.savedHeight = MainCanvas.screenHeight;
        if (MainCanvas.gameMode == 2) {
            MainCanvas.setLevel(0);
        } else {
            MainCanvas.setLevel(GameConstants.colorSeed);
        }

        super.show();
        if (GameState.cachedScreen != null) {
            GameState.cachedScreen = null;
        }
        if (MainCanvas.menuDialog != null) {
            MainCanvas.menuDialog = new Dialog();
        }
        MainCanvas.soundOn = false;
        this.rightItem = this.defaultCommand = new MenuButton(StringTable.defaultLabel, this, 2005, null);
        GameState.entries.removeAllElements();
    }
}
