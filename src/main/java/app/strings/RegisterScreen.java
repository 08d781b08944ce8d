/*
 * Drives a login and registration screen with two modes: a collapsed mode that shows user and
 * password fields plus a remember toggle, and an expanded mode that adds a confirmation field and
 * a fourth field for registration. The constructor and activate() lay out the fields and soft
 * keys. On each pass, handleInput and onKeyPressed move focus and send keys to the focused field,
 * onPause advances the field and animation state, and paintControls draws the result. Soft-key and
 * dialog buttons carry integer command ids that come back through onCommand, which validates input
 * and calls PacketSender, RMS or platform services. The static initializer must fill the string
 * fields before any instance is built, because the constructor reads emailLabelText and
 * emptyPrefix.
 */
package app.strings;

import javax.microedition.lcdui.Image;

public final class RegisterScreen extends GameScreen2 implements CommandListener2 {
    public static String title;
    private InputField userField;
    private InputField passwordField;
    /**
     * Fourth input field, shown only in expanded mode. Its text is the third argument to
     * sendRegistration, and when it is non-empty, command 2002 confirms through the message dialog
     * instead of the two-button dialog.
     */
    private InputField confirmFieldHolder;
    /**
     * Holds the text read back from the input screen in command 20041. Commands 200421 and 200422
     * use it later, so it must be set before either runs.
     */
    private String email = "";

    /**
     * Third input field. Registration requires it to be non-empty and equal to the password
     * field's text.
     */
    private InputField confirmField;
    /**
     * Y of the first field row. The constructor adds 35 to it for each following field, so after
     * construction it holds the last row's Y.
     */
    private int rowY;
    /**
     * RMS key that activate() fills with a random token the first time the record is missing.
     */
    private static String savedDataKey;
    private static String loginKey;
    private static String emailLabelText;
    private static String emptyPrefix;
    private static String sessionKey;
    /**
     * Left soft key that command 10021 restores when leaving expanded mode. activate() and
     * enterExpandedMode replace it.
     */
    private Button defaultCommand;
    private static String emailHint;
    private static String websiteUrl;
    private Button toggleCommand;
    private static String noLabel;
    private static String retryPrompt;
    private static String registerPrompt;
    /**
     * RMS key of an int flag. Commands 10041 and 10042 write 0 or 1 to it, and command 1004 reads
     * it to pick the menu label.
     */
    private static String storedFlagKey;
    private Button registerCommand;
    private static String helpUrl;
    private static String yesLabel;
    private static String defaultTitle;

    public static Image backgroundImage;
    private static RegisterScreen instance;
    /**
     * True while the registration layout is active. Painting, updating, key routing and soft-key
     * choice all branch on it.
     */
    private boolean expanded;
    /**
     * Current vertical offset. onPause eases it toward targetY, and it is reset to -50 on
     * activation so it slides back in.
     */
    private int scrollOffset;
    /**
     * Resting value for scrollOffset: halfHeight - 80 on screens taller than 200 px, otherwise
     * halfHeight - 65.
     */
    private int targetY;
    /**
     * Despite its name, this value is assigned to each field's width. It is kept between 135 and
     * 155.
     */
    private int fieldHeight;
    public static boolean musicEnabled;
    /**
     * Focus slot from 0 to 3: user, password, then confirm and fourth field in expanded mode. In
     * collapsed mode, slot 2 selects the remember toggle soft key.
     */
    private int selectedIndex;
    private Button submitCommand;
    /**
     * Toggled by command 2001 and by tapping the area below the fields. onPause uses it to choose
     * the toggle button's label.
     */
    private boolean rememberMe = false;
    /**
     * Banner motion state, advanced in onPause. bannerY starts at -40, moves by bannerVelocity
     * times scrollDirection, and bounces once it passes 0.
     */
    private int bannerY;
    private int bannerSpeed;
    private int bannerVelocity;
    /**
     * Index into EncodedStrings.tips. At -1, tip rotation in onPause is off.
     */
    private int tipIndex = -1;
    /**
     * Current tip split into lines that fit screenWidth - 40. paintControls draws them while an
     * overlay is shown.
     */
    private String[] wrappedLines;
    private int scrollDirection;

    public RegisterScreen() {
        this.expanded = false;
        this.bannerSpeed = 2;
        this.bannerVelocity = 0;
        this.bannerY = -40;
        this.scrollDirection = 1;
        instance = this;
        this.expanded = false;
        // currentTimeMillis is positive, so % 9 yields 0 to 8. Values 5 and 6 are folded into 4,
        // leaving 0, 1, 2, 3, 4, 7 or 8 as the level later passed to setLevel.
        GameState.randomLevel = (byte) (System.currentTimeMillis() % 9L);
        if (GameState.randomLevel == 5 || GameState.randomLevel == 6) {
            GameState.randomLevel = 4;
        }
        GameWorld.setActive(true);
        GameWorld.scrollTick = 100;
        // Chooses the resting offset by screen height. For example, a 320 px tall screen with
        // halfHeight 160 gets targetY 80.
        if (MainCanvas.screenHeight > 200) {
            this.targetY = MainCanvas.halfHeight - 80;
        } else {
            this.targetY = MainCanvas.halfHeight - 65;
        }

        this.scrollOffset = -50;
        // Field width is screen width minus 30, clamped to 135 through 155. A 240 px screen gives
        // 210, which clamps to 155. A 176 px screen gives 146 and keeps it.
        this.fieldHeight = MainCanvas.screenWidth - 30;
        if (this.fieldHeight < 135) {
            this.fieldHeight = 135;
        }

        if (this.fieldHeight > 155) {
            this.fieldHeight = 155;
        }

        // First row sits just above the vertical middle. Screens 160 px tall or less pin it to 20
        // so all rows fit.
        this.rowY = MainCanvas.halfHeight - GameScreen2.menuWidth - 5;
        if (MainCanvas.screenHeight <= 160) {
            this.rowY = 20;
        }

        this.userField = new InputField();
        this.userField.boxText = EncodedStrings.userLabel;
        // Every field shares this X, which is 77 px left of centre, so the rows line up in one
        // column.
        this.userField.posX = MainCanvas.halfWidth - 20 - 57;
        this.userField.posY = this.rowY;
        this.userField.width = this.fieldHeight;
        this.userField.height = GameScreen2.menuWidth + 2;
        this.userField.focused = true;
        this.userField.setInputMode(3);
        // InputField keeps the MIDlet and canvas in static fields, shared by all four fields
        // created here.
        InputField.midlet = GameMidlet.instance;
        InputField.screen = GameCanvas.instance;
        this.passwordField = new InputField();
        this.passwordField.boxText = EncodedStrings.passwordLabel;
        this.passwordField.posX = MainCanvas.halfWidth - 20 - 57;
        // The compound assignment moves rowY down 35 px and uses the new value. The four rows end
        // up at rowY, +35, +70 and +105.
        this.passwordField.posY = this.rowY += 35;
        this.passwordField.width = this.fieldHeight;
        this.passwordField.height = GameScreen2.menuWidth + 2;
        this.passwordField.focused = false;
        this.passwordField.setInputMode(2);
        this.confirmField = new InputField();
        this.confirmField.boxText = EncodedStrings.confirmLabel;
        this.confirmField.posX = MainCanvas.halfWidth - 20 - 57;
        this.confirmField.posY = this.rowY += 35;
        this.confirmField.width = this.fieldHeight;
        this.confirmField.height = GameScreen2.menuWidth + 2;
        this.confirmField.focused = false;
        this.confirmField.setInputMode(2);
        this.confirmFieldHolder = new InputField();
        // Relies on the static initializer having already set emailLabelText.
        this.confirmFieldHolder.boxText = emailLabelText;
        this.confirmFieldHolder.posX = MainCanvas.halfWidth - 20 - 57;
        this.confirmFieldHolder.posY = this.rowY += 35;
        this.confirmFieldHolder.width = this.fieldHeight;
        this.confirmFieldHolder.height = GameScreen2.menuWidth + 2;
        this.confirmFieldHolder.focused = false;
        this.confirmFieldHolder.setInputMode(3);
        this.rememberMe = true;
        // Prefills the login from the saved slot. A name that starts with emptyPrefix clears both
        // fields, any other name fills user and password from playerName and playerTag, and a null
        // name leaves the fields as they are.
        if (SaveSlotMenu.playerName != null) {
            if (SaveSlotMenu.playerName.startsWith(emptyPrefix)) {
                this.userField.setText("");
                this.passwordField.setText("");
            } else {
                this.userField.setText(SaveSlotMenu.playerName);
                this.passwordField.setText(SaveSlotMenu.playerTag);
            }
        }

        this.selectedIndex = 0;
        // Each Button routes its id back to onCommand on this screen. For example, 2000 is login,
        // 2001 the remember toggle and 2002 registration.
        this.submitCommand = new Button(EncodedStrings.loginLabel, this, 2000, null);
        this.toggleCommand = new Button(EncodedStrings.rememberLabel, this, 2001, null);
        this.registerCommand = new Button(EncodedStrings.registerLabel, this, 2002, null);
        new Button(EncodedStrings.backLabel, this, 2004, null);
        // expanded was set false just above, so this always takes the back button with id 2005.
        if (!this.expanded) {
            this.leftItem = this.defaultCommand = new Button(EncodedStrings.backLabel, this, 2005, null);
        } else {
            this.leftItem = this.defaultCommand = new Button(EncodedStrings.exitLabel, this, 20051, null);
        }

        // Touch screens at least 320 px wide put login on the right soft key. Other devices put
        // login in the centre and give the right key to the user field's eventTimer item.
        if (MainCanvas.hasPointerEvents && MainCanvas.screenWidth >= 320) {
            this.centerItem = null;
            super.rightItem = this.submitCommand;
        } else {
            this.centerItem = this.submitCommand;
            super.rightItem = this.userField.eventTimer;
        }
    }

    @Override
    public final void handleInput() {
        // keyHit[2] moves focus up and keyHit[8] moves it down, wrapping within 0 to 3. For
        // example, moving up from 0 gives 3, and moving down from 3 gives 0.
        if (MainCanvas.keyHit[2]) {
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
                this.selectedIndex = 3;
            }
        } else if (MainCanvas.keyHit[8]) {
            ++this.selectedIndex;
            if (this.selectedIndex > 3) {
                this.selectedIndex = 0;
            }
        }

        // Focus flags and the right soft key only change on a key move. In collapsed mode, slots 2
        // and 3 leave no field focused, so keys go to no field.
        if (MainCanvas.keyHit[2] || MainCanvas.keyHit[8]) {
            MainCanvas.clearKeyFlags();
            if (this.selectedIndex == 1) {
                this.userField.focused = false;
                this.passwordField.focused = true;
                this.confirmField.focused = false;
                this.confirmFieldHolder.focused = false;
                super.rightItem = this.passwordField.eventTimer;
            } else if (this.selectedIndex == 0) {
                this.userField.focused = true;
                this.passwordField.focused = false;
                this.confirmField.focused = false;
                this.confirmFieldHolder.focused = false;
                super.rightItem = this.userField.eventTimer;
            } else {
                this.userField.focused = false;
                this.passwordField.focused = false;
                if (this.expanded) {
                    if (this.selectedIndex == 2) {
                        this.confirmField.focused = true;
                        this.confirmFieldHolder.focused = false;
                        super.rightItem = this.confirmField.eventTimer;
                    } else if (this.selectedIndex == 3) {
                        this.confirmFieldHolder.focused = true;
                        this.confirmField.focused = false;
                        super.rightItem = this.confirmFieldHolder.eventTimer;
                    }
                }
            }
        }

        // A pointer release picks the field under the tap, with the last two fields hit-tested
        // only when expanded. In collapsed mode, a tap in the 80×20 box below the fields flips
        // rememberMe.
        if (MainCanvas.pointerReleased) {
            if (MainCanvas.isPointerInArea(this.userField.posX, this.userField.posY, this.userField.width, this.userField.height)) {
                this.selectedIndex = 0;
            } else if (MainCanvas.isPointerInArea(this.passwordField.posX, this.passwordField.posY, this.passwordField.width, this.passwordField.height)) {
                this.selectedIndex = 1;
            } else {
                if (this.expanded) {
                    if (MainCanvas.isPointerInArea(this.confirmField.posX, this.confirmField.posY, this.confirmField.width, this.confirmField.height)) {
                        this.selectedIndex = 2;
                    } else if (MainCanvas.isPointerInArea(this.confirmFieldHolder.posX, this.confirmFieldHolder.posY, this.confirmFieldHolder.width, this.confirmFieldHolder.height)) {
                        this.selectedIndex = 3;
                    }
                } else if (MainCanvas.isPointerInArea(this.userField.posX - 20, MainCanvas.halfHeight + 40, 80, 20)) {
                    this.rememberMe = !this.rememberMe;
                }

                this.selectedIndex = 2;
            }
        }

        // Key flags are cleared after the superclass has handled input, so each key hit is acted
        // on in only one frame.
        super.handleInput();
        MainCanvas.clearKeyFlags();
    }

    @Override
    public final void onKeyPressed(int key) {
        // Sends the key to the first focused field in row order. The confirm and fourth fields
        // receive keys only in expanded mode. The superclass sees every key afterwards.
        if (this.userField.focused) {
            this.userField.handleKey(key);
        } else if (this.passwordField.focused) {
            this.passwordField.handleKey(key);
        } else if (this.expanded && this.confirmField.focused) {
            this.confirmField.handleKey(key);
        } else if (this.expanded && this.confirmFieldHolder.focused) {
            this.confirmFieldHolder.handleKey(key);
        }

        super.onKeyPressed(key);
    }

    @Override
    public final void onPause() {
        // Advances a shared scroll counter and wraps it back to 100. For example, with a 240 px
        // screen it resets once it passes 820.
        if (++GameWorld.scrollTick > MainCanvas.screenWidth * 3 + 100) {
            GameWorld.scrollTick = 100;
        }

        // Hidden fields are not updated, so only visible fields advance their own state.
        this.userField.update();
        this.passwordField.update();
        if (this.expanded) {
            this.confirmField.update();
            this.confirmFieldHolder.update();
        }

        if (this.targetY != this.scrollOffset) {
            // Closes half the remaining distance on each pass. For example, from -50 toward a
            // target of 80, the offset goes to 15, then 47, then 63.
            this.scrollOffset += this.targetY - this.scrollOffset >> 1;
        }

        // Picks soft keys each pass from the mode. Touch devices get register or login on the
        // right key. Key devices get register in the centre when expanded, the toggle when slot 2
        // is selected, and login otherwise.
        if (MainCanvas.hasPointerEvents) {
            this.centerItem = null;
            if (this.expanded) {
                super.rightItem = this.registerCommand;
            } else {
                super.rightItem = this.submitCommand;
            }
        } else if (this.expanded) {
            this.centerItem = this.registerCommand;
        } else if (this.selectedIndex == 2) {
            this.centerItem = this.toggleCommand;
            if (this.rememberMe) {
                // Changes the label of the shared toggle button in place, so it shows the action
                // that pressing it will take.
                this.centerItem.label = EncodedStrings.forgetLabel;
            } else {
                this.centerItem.label = EncodedStrings.rememberLabel;
            }
        } else {
            this.centerItem = this.submitCommand;
        }

        // Traced from the start values, bannerY goes -40, -38, -34, -28, -20, -10, 2. Passing 0
        // flips direction and removes 4 from the velocity, so the banner climbs back. When
        // velocity reaches 0 it turns again, and velocity never goes negative, so the block keeps
        // running.
        if (this.bannerVelocity >= 0) {
            this.bannerY += this.scrollDirection * this.bannerVelocity;
            this.bannerVelocity += this.scrollDirection * this.bannerSpeed;
            if (this.bannerVelocity <= 0) {
                this.scrollDirection = -this.scrollDirection;
            }

            if (this.bannerY > 0) {
                this.scrollDirection = -this.scrollDirection;
                this.bannerVelocity -= 2 * this.bannerSpeed;
            }
        }

        // Every 100 frames, moves to the next tip, wrapping at the end of the list, and rewraps
        // its text to fit the screen.
        if (this.tipIndex >= 0 && MainCanvas.frameCounter % 100 == 0) {
            ++this.tipIndex;
            if (this.tipIndex >= EncodedStrings.tips.length) {
                this.tipIndex = 0;
            }

            this.wrappedLines = BitmapFont.subtitleFont.splitLines(EncodedStrings.tips[this.tipIndex], MainCanvas.screenWidth - 40);
        }

    }

    @Override
    public final void onCommand(int command, Object sender) {
        switch (command) {
            // Enters registration mode with focus on the user field. Its exit button, id 10021,
            // undoes these changes.
            case 1002:
                this.expanded = true;
                this.confirmField.focused = false;
                this.confirmFieldHolder.focused = false;
                this.passwordField.focused = false;
                this.userField.focused = true;
                super.rightItem = this.userField.eventTimer;
                this.leftItem = new Button(EncodedStrings.exitLabel, this, 10021, null);
                return;
            case 1003:
                // Any failure of platformRequest is swallowed, so the screen stays as it is.
                try {
                    GameMidlet.instance.platformRequest(websiteUrl);
                } catch (Exception ignored) {
                }
                break;
            case 1004:
                // Builds the options menu. The auto-login entry appears only on devices without
                // pointer events, and its label and id follow the stored flag: 1 gives the "on"
                // label with id 10041, which writes 0, and any other value gives id 10042, which
                // writes 1.
                SyncVector menu = new SyncVector();
                int storedFlag = RMS.readInt(storedFlagKey);
                if (!MainCanvas.hasPointerEvents) {
                    if (storedFlag == 1) {
                        menu.addElement(new Button(EncodedStrings.autoLoginOnLabel, this, 10041, null));
                    } else {
                        menu.addElement(new Button(EncodedStrings.autoLoginOffLabel, this, 10042, null));
                    }
                }

                menu.addElement(new Button(EncodedStrings.settingsLabel, this, 1006, null));
                // The clear-data entry is offered only while this screen is the current screen.
                if (MainCanvas.currentScreen == this) {
                    menu.addElement(new Button(EncodedStrings.clearLabel, this, 1009, null));
                }

                MainCanvas.popupMenu.show(menu);
                break;
            case 1005:
                // Both answers go to saveSetting and close the popup. Yes calls it with false and
                // No with true.
                MainCanvas.showTwoButtonDialog(EncodedStrings.exitTitle, new Button(yesLabel, this, 3000, null), new Button(noLabel, this, 3001, null));
                break;
            case 1006:
                // OK (10061) saves a record and ends the MIDlet. Cancel sends 8882 to MainCanvas,
                // not to this screen.
                MainCanvas.showTwoButtonDialog(EncodedStrings.logoutTitle, new Button(EncodedStrings.okLabel, this, 10061, null), new Button(EncodedStrings.cancelLabel, MainCanvas.getInstance(), 8882, null));
                break;
            case 1009:
                RMS.clearAll();
                break;
            case 2000:
                // Pending credentials are copied only when both fields are non-empty, but the
                // session manager starts either way.
                if (!this.userField.getText().equals("") && !this.passwordField.getText().equals("")) {
                    SaveSlotMenu.pendingName = this.userField.getText();
                    SaveSlotMenu.pendingTag = this.passwordField.getText();
                }

                MainCanvas.sessionManager.start();
                break;
            case 2001:
                if (this.rememberMe) {
                    this.rememberMe = false;
                } else {
                    this.rememberMe = true;
                }
                break;
            case 2002:
                // Checks run in a fixed order, and the first failure shows its own message and
                // stops: user name present, every character alphanumeric, password present,
                // confirmation present, name at least 5 characters, password equal to
                // confirmation. For example, "abcd" passes the character check but fails the
                // length check.
                if (this.userField.getText().equals("")) {
                    MainCanvas.showInfoDialog(EncodedStrings.emptyFieldMessage);
                    return;
                }

                char[] chars = this.userField.getText().toCharArray();

                for (int i = 0; i < chars.length; ++i) {
                    if (!InputField.isAlphanumeric(chars[i])) {
                        MainCanvas.showInfoDialog(EncodedStrings.invalidCharMessage);
                        return;
                    }
                }

                if (this.passwordField.getText().equals("")) {
                    MainCanvas.showInfoDialog(EncodedStrings.missingPasswordMessage);
                    return;
                }

                if (this.confirmField.getText().equals("")) {
                    MainCanvas.showInfoDialog(EncodedStrings.missingConfirmMessage);
                    return;
                }

                this.confirmField.getText().equals("");
                if (this.userField.getText().length() < 5) {
                    MainCanvas.showInfoDialog(EncodedStrings.shortNameMessage);
                    return;
                }

                if (!this.passwordField.getText().equals(this.confirmField.getText())) {
                    MainCanvas.showInfoDialog(EncodedStrings.mismatchMessage);
                    return;
                }

                // A non-empty fourth field gets a message built from the user name, with OK id
                // 4000. Otherwise registerPrompt is shown with sign-up id 4001. Both OK ids end in
                // submitRegistration.
                if (!this.confirmFieldHolder.getText().equals("")) {
                    MainCanvas.messageDialog.show(EncodedStrings.confirmParts[0] + " " + this.userField.getText() + ", " + EncodedStrings.confirmParts[1], new Button(EncodedStrings.okLabel, this, 4000, null), null, new Button(EncodedStrings.cancelLabel, MainCanvas.instance, 8882, null));
                    MainCanvas.overlay = MainCanvas.messageDialog;
                    return;
                }

                MainCanvas.showTwoButtonDialog(registerPrompt, new Button(EncodedStrings.signUpLabel, this, 4001, null), new Button(EncodedStrings.cancelLabel, MainCanvas.instance, 8882, null));
                return;
            case 2003:
                GameMidlet.openUrl(helpUrl);
                break;
            case 2004:
                // Asks for a name. Its login button returns id 20041, which reads the entered
                // text.
                MainCanvas.inputScreen.show(EncodedStrings.enterNameTitle, new Button(EncodedStrings.loginLabel, this, 20041, null), 0);
                break;
            case 2005:
                // The retry dialog's login button, id 20052, opens helpUrl.
                MainCanvas.showTwoButtonDialog(retryPrompt, new Button(EncodedStrings.loginLabel, this, 20052, null), new Button(EncodedStrings.cancelLabel, MainCanvas.instance, 8882, null));
                return;
            case 3000:
                saveSetting(false);
                MainCanvas.clearPopup();
                break;
            case 3001:
                saveSetting(true);
                MainCanvas.clearPopup();
                break;
            case 4000:
                // Registers with the user field's text as the name.
                this.submitRegistration(this.userField.getText());
                break;
            case 4001:
                this.submitRegistration(this.userField.getText());
                break;
            // Leaves registration mode. Focus returns to the user field and the left soft key
            // returns to defaultCommand.
            case 10021:
                this.expanded = false;
                this.confirmField.focused = false;
                this.passwordField.focused = false;
                this.userField.focused = true;
                super.rightItem = this.userField.eventTimer;
                this.leftItem = this.defaultCommand;
                break;
            // Stores the opposite of the shown state, then shows a timed confirmation with id
            // 8885.
            case 10041:
                RMS.writeInt(storedFlagKey, 0);
                MainCanvas.showTimedDialog(EncodedStrings.savedMessage, 8885, null);
                break;
            case 10042:
                RMS.writeInt(storedFlagKey, 1);
                MainCanvas.showTimedDialog(EncodedStrings.savedMessage, 8885, null);
                break;
            // Clears the popup and saves record -1 before notifyDestroyed ends the application.
            case 10061:
                MainCanvas.clearPopup();
                MenuScreen.saveRecord(-1);
                GameMidlet.instance.notifyDestroyed();
                break;
            case 20041:
                // The popup is cleared before the check, so an empty entry closes the input screen
                // and then shows the empty-field message.
                this.email = MainCanvas.inputScreen.inputField.getText().toString();
                MainCanvas.clearPopup();
                if (this.email.equals("")) {
                    MainCanvas.showInfoDialog(EncodedStrings.emptyFieldMessage);
                    return;
                }

                // Proceed (200421) sends the stored text, and Cancel (200422) shows it formatted
                // with hashFormat.
                MainCanvas.showTwoButtonDialog(EncodedStrings.confirmNameMessage, new Button(EncodedStrings.proceedLabel, this, 200421, null), new Button(EncodedStrings.cancelLabel, this, 200422, null));
                return;
            case 20051:
                // Button id 20051 is installed as the left soft key by enterExpandedMode.
                GameWorld.getLoginHandler().start();
                return;
            case 20052:
                GameMidlet.openUrl(helpUrl);
                break;
            case 200421:
                MainCanvas.clearPopup();
                // Sends the stored text as a file name after status 1. This is the same
                // dialog-and-status sequence as submitRegistration, which sends status 3 instead.
                String nickname = this.email;
                GameMidlet.label = GameMidlet.values[0];
                MainCanvas.showErrorDialog(EncodedStrings.connectingMessage);
                MainCanvas.sendStatus(1);
                MainCanvas.showErrorDialog(EncodedStrings.sentMessage);
                PacketSender.getInstance().sendFileName(nickname);
                break;
            case 200422:
                MainCanvas.showInfoDialog(EncodedStrings.joinWithHash(EncodedStrings.hashFormat, this.email));
        }

    }

    /**
     * Fills every static string field by passing its byte array to decodeString30. Runs once from
     * the static initializer.
     */
    private static void initEncodedStrings() {
        savedDataKey = decodeString30(new byte[]{});
        loginKey = decodeString30(new byte[]{});
        emailLabelText = decodeString30(new byte[]{});
        emptyPrefix = decodeString30(new byte[]{});
        sessionKey = decodeString30(new byte[]{});
        emailHint = decodeString30(new byte[]{});
        websiteUrl = decodeString30(new byte[]{});
        storedFlagKey = decodeString30(new byte[]{19, -121, -59, -99, 59, 75, 96, 108, 35, 97, 0, -12});
        yesLabel = decodeString30(new byte[]{});
        noLabel = decodeString30(new byte[]{});
        registerPrompt = decodeString30(new byte[]{37, -11, 2, 39, 71, 10, 109, 108, -122, -78, 9, -35, 69, 77, 80, 16, 0, 86, -116, 83, 112, 27, 59, 24, 61, 65, 89, -88, -106, -43, -29, -15, -25, 122, 75, -121, 18, -45, -58, -51, 0, 66, -107, -114, -106, -86, 59, -57, -102, -123, -111, 103, 5, -74, -101, -76, 40, -61, -7, 8, -18, 7, 70, -122, 94, 61, 89, 72, 5, -54, -78, 39, 82, 99, 90, -99, 11, -126, -55, 45, -4, 38, -128, 119, -125, -101, 123, 20, 63, 19, -66, 126, 115, 21, -86, -66, 100, 44, 19, -45, -75, 61, 8, 15, 92, 87, 105, -101, -110, -111, 79, -59, 52, 124, -33, 2, 69, -19, -40, -73, -30, -5, 85, -66, -108});
        helpUrl = decodeString30(new byte[]{});
        retryPrompt = decodeString30(new byte[]{});
        defaultTitle = decodeString30(new byte[]{});
    }

    /**
     * Returns the instance that was constructed last, since every constructor call overwrites it,
     * or null if none has been built.
     */
    public static RegisterScreen getInstance() {
        return instance;
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum of the decoded bytes
    private static String decodeString30(byte[] data) {
        // The last two bytes are the checksum, so every byte before them is payload.
        int checksumPos = data.length - 2;
        int dataLen = checksumPos;
        byte[] decoded = new byte[dataLen];
        byte[] keyTable = new byte[]{};

        for (int i = 0; i < dataLen; i++) {
            byte enc = data[i];
            // Each payload byte passes through three steps: XOR with i*13, XOR with a table entry
            // at (i*7+3) mod 16, then subtraction of the table entry at i mod 16. All arithmetic
            // is kept to 8 bits.
            enc = (byte)((enc & 0xFF) ^ (i * 13 & 0xFF));
            enc = (byte)((enc & 0xFF) ^ (keyTable[(i * 7 + 3) & 0x0F] & 0xFF));
            enc = (byte)((enc & 0xFF) - (keyTable[i & 0x0F] & 0xFF));
            decoded[i] = enc;
        }

        // Rolling hash: multiply by 31, add the unsigned byte, keep the low 16 bits. For example,
        // bytes 1 then 2 give 1, then 33.
        int sum = 0;
        for (byte b : decoded) {
            sum = sum * 31 + (b & 0xFF);
            sum = sum & 0xFFFF;
        }

        // The checksum is read big-endian from the final two bytes. A mismatch returns the empty
        // string instead of the decoded text.
        int expected = ((data[checksumPos] & 0xFF) << 8) | (data[checksumPos + 1] & 0xFF);
        if (sum != expected) return "";

        // Decodes as UTF-8, and any failure also gives the empty string.
        try {
            return new String(decoded, 0, decoded.length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public final void paintControls(ScaledGraphics g) {
        // Clears the whole screen to black before drawing.
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // Places the logo 45 px above the first field, lowered 5 px on screens 220 px tall or
        // less.
        int logoY = this.userField.posY - 45;
        if (MainCanvas.screenHeight <= 220) {
            logoY += 5;
        }

        // While an overlay is shown, only tip text is drawn here, not the form.
        if (MainCanvas.overlay == null) {
            if (this.expanded) {
                // The panel is 170 px wide and centred. It is 150 px tall in expanded mode, enough
                // for four rows, and 90 px otherwise.
                FontManager.drawPanel(MainCanvas.halfWidth - 85, this.userField.posY - 15, 170, 150, g);
            } else {
                FontManager.drawPanel(MainCanvas.halfWidth - 85, this.userField.posY - 15, 170, 90, g);
            }

            if (MainCanvas.screenHeight > 160 && backgroundImage != null) {
                // Anchor 3 is HCENTER | VCENTER, so the image is centred horizontally on the
                // screen.
                g.drawImage(backgroundImage, MainCanvas.halfWidth, logoY - 2, 3);
            }

            this.userField.paint(g);
            this.passwordField.paint(g);
            if (this.expanded) {
                this.confirmField.paint(g);
                this.confirmFieldHolder.paint(g);
            }

            // Restores a full-screen clip before drawing the hint text.
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            // On screens wider than 200 px, hints are drawn inside each empty field, in titleFont
            // when the field is focused and dialogFont otherwise.
            if (MainCanvas.screenWidth > 200) {
                if (this.userField.getText().equals("")) {
                    if (!this.userField.focused) {
                        BitmapFont.dialogFont.drawText(g, EncodedStrings.userLabel, this.userField.posX + 5, this.userField.posY + 7, 0);
                    } else {
                        BitmapFont.titleFont.drawText(g, EncodedStrings.userLabel, this.userField.posX + 5, this.userField.posY + 7, 0);
                    }
                }

                if (this.passwordField.getText().equals("")) {
                    if (!this.passwordField.focused) {
                        BitmapFont.dialogFont.drawText(g, EncodedStrings.passwordLabel, this.passwordField.posX + 5, this.passwordField.posY + 7, 0);
                    } else {
                        BitmapFont.titleFont.drawText(g, EncodedStrings.passwordLabel, this.passwordField.posX + 5, this.passwordField.posY + 7, 0);
                    }
                }

                if (this.expanded) {
                    if (this.confirmField.getText().equals("")) {
                        if (!this.confirmField.focused) {
                            BitmapFont.dialogFont.drawText(g, EncodedStrings.confirmHint, this.confirmField.posX + 5, this.confirmField.posY + 7, 0);
                            BitmapFont.dialogFont.drawText(g, EncodedStrings.passwordLabel, this.confirmField.posX + 50, this.confirmField.posY + 7, 0);
                        } else {
                            BitmapFont.titleFont.drawText(g, EncodedStrings.confirmHint, this.confirmField.posX + 5, this.confirmField.posY + 7, 0);
                            BitmapFont.titleFont.drawText(g, EncodedStrings.passwordLabel, this.confirmField.posX + 50, this.confirmField.posY + 7, 0);
                        }
                    }

                    if (this.confirmFieldHolder.getText().equals("")) {
                        if (!this.confirmFieldHolder.focused) {
                            BitmapFont.dialogFont.drawText(g, emailHint, this.confirmFieldHolder.posX + 5, this.confirmFieldHolder.posY + 5, 0);
                        } else {
                            BitmapFont.titleFont.drawText(g, emailHint, this.confirmFieldHolder.posX + 5, this.confirmFieldHolder.posY + 5, 0);
                        }
                    }
                }
            } else {
                // On narrow screens, short labels go 35 px left of the fields. In expanded mode
                // the confirm and fourth-field labels are drawn whether or not those fields hold
                // text.
                if (this.userField.getText().equals("")) {
                    BitmapFont.dialogFont.drawText(g, EncodedStrings.smallUserLabel, this.userField.posX - 35, this.userField.posY + 7, 0);
                }

                if (this.passwordField.getText().equals("")) {
                    BitmapFont.dialogFont.drawText(g, EncodedStrings.smallPasswordLabel, this.passwordField.posX - 35, this.passwordField.posY + 7, 0);
                }

                if (this.expanded) {
                    BitmapFont.dialogFont.drawText(g, EncodedStrings.smallConfirmLabel, this.confirmField.posX - 35, this.confirmField.posY - 1, 0);
                    BitmapFont.dialogFont.drawText(g, EncodedStrings.smallPasswordLabel, this.confirmField.posX - 35, this.confirmField.posY + 13, 0);
                    BitmapFont.dialogFont.drawText(g, emailHint, this.confirmFieldHolder.posX - 35, this.confirmFieldHolder.posY + 5, 0);
                }
            }
        } else if (this.wrappedLines != null) {
            // Tip lines are stacked 10 px apart, starting 15 px above the first field, and centred
            // on the screen.
            for (int i = 0; i < this.wrappedLines.length; ++i) {
                BitmapFont.subtitleFont.drawShadowedText(g, this.wrappedLines[i], MainCanvas.screenWidth / 2, this.userField.posY - 15 + i * 10, 2, BitmapFont.titleFont);
            }
        }

        // The superclass draws its own controls after the form.
        super.paintControls(g);
    }

    /**
     * Sets MainCanvas.soundEnabled and stores it under sessionKey as 1 for true and 2 for false,
     * so the stored value is never 0.
     */
    private static void saveSetting(boolean value) {
        MainCanvas.soundEnabled = value;
        RMS.writeInt(sessionKey, value ? 1 : 2);
    }

    private void submitRegistration(String name) {
        // Shows the connecting and connected dialogs and sends status 3. It then sends enter-game
        // before the registration, passing the name, the password field and the fourth field.
        GameMidlet.label = GameMidlet.values[0];
        MainCanvas.showErrorDialog(EncodedStrings.connectingMessage);
        MainCanvas.sendStatus(3);
        MainCanvas.showErrorDialog(EncodedStrings.connectedMessage);
        PacketSender.getInstance().sendEnterGame();
        PacketSender.getInstance().sendRegistration(name, this.passwordField.getText(), this.confirmFieldHolder.getText());
    }

    @Override
    public final void onShow() {
        super.onShow();
    }

    /**
     * Switches to expanded mode and runs the same level, popup and sound setup as activate().
     * Unlike activate(), it does not clear pendingItems, and its left soft key is the loginKey
     * button with id 20051.
     */
    public final void enterExpandedMode(boolean flag) {
        this.expanded = true;
        this.scrollOffset = -50;
        GameWorld.lastScreenHeight = MainCanvas.screenHeight;
        // Level 2 is replaced by 0, and any other level by the random level chosen in the
        // constructor.
        if (MainCanvas.currentLevel == 2) {
            MainCanvas.setLevel(0);
        } else {
            MainCanvas.setLevel(GameState.randomLevel);
        }

        super.activate();
        if (GameWorld.cachedScreen != null) {
            GameWorld.cachedScreen = null;
        }

        // A fresh PopupMenu replaces an existing one, and a null popupMenu stays null.
        if (MainCanvas.popupMenu != null) {
            MainCanvas.popupMenu = new PopupMenu();
        }

        MainCanvas.soundEnabled = false;
        this.leftItem = this.defaultCommand = new Button(loginKey, this, 20051, null);
    }

    @Override
    public final void activate() {
        // Writes a random token only when no string is stored under savedDataKey yet, so later
        // activations keep the first token.
        if (RMS.readString(savedDataKey) == null) {
            RMS.writeString(savedDataKey, SaveSlotMenu.randomToken());
        }

        this.scrollOffset = -50;
        // Always reopens in collapsed mode with the slide-in offset reset.
        this.expanded = false;
        GameWorld.lastScreenHeight = MainCanvas.screenHeight;
        if (MainCanvas.currentLevel == 2) {
            MainCanvas.setLevel(0);
        } else {
            MainCanvas.setLevel(GameState.randomLevel);
        }

        super.activate();
        if (GameWorld.cachedScreen != null) {
            GameWorld.cachedScreen = null;
        }

        if (MainCanvas.popupMenu != null) {
            MainCanvas.popupMenu = new PopupMenu();
        }

        MainCanvas.soundEnabled = false;
        this.leftItem = this.defaultCommand = new Button(EncodedStrings.backLabel, this, 2005, null);
        // Empties the shared pendingItems vector each time the screen is activated.
        GameWorld.pendingItems.removeAllElements();
    }

    static {
        // Runs at class load, before any constructor, and must come before title is assigned
        // because title copies defaultTitle.
        initEncodedStrings();
        title = defaultTitle;
    }
}
