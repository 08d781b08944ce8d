/*
 * Runs the account screen, where the player enters a name, a key or email and, once registered
 * mode is on, a confirm value and an extra field, then sends them. The constructor lays the fields
 * out in a column; handleInput and onKey move focus and pass keys to the focused field; onHide
 * advances the animation and picks the centre or pause button; paint draws the panel and hints.
 * onCommand dispatches integer command codes from Button objects, and many of those buttons send
 * their codes back to this screen. The registered flag decides which fields are live, drawn and
 * checked.
 */
package app.strings2;

import javax.microedition.lcdui.Image;

public final class AccountScreen extends GameScreen implements ActionListener {
    /**
     * Optional image drawn above the panel; paint skips it while null or on screens 160 px tall or
     * less.
     */
    public static Image background;
    public static boolean menuOpen;
    private static String firstChoiceLabel;
    private static String linkTarget;
    private static String linkPrompt;
    private static String extraFieldLabel;
    private static String settingKey;
    private static String randomValueKey;
    private static String ignoredNamePrefix;
    private static String recordKey;
    /**
     * Set by the constructor, so getInstance returns the most recently built screen, or null
     * before any is built.
     */
    private static AccountScreen instance;
    private static String secondChoiceLabel;
    private static String hintLabel;
    private static String platformUrl;
    private static String titleText;
    private static String sessionButtonLabel;
    private static String registerPrompt;
    private Button backMenu;
    private Button optionsMenu;
    private Button registeredMenu;
    private Button defaultMenu;
    private TextInputField nameField;
    private TextInputField emailField;
    private TextInputField confirmField;
    private TextInputField passwordField;
    public static String title;
    /**
     * When true, the confirm and extra fields take part in focus, key routing, ticking and
     * painting, and the panel is drawn 150 px tall instead of 90.
     */
    private boolean registered;
    /**
     * Focus slot 0..3 in the order name, email, confirm, extra; keyboard moves wrap around at both
     * ends.
     */
    private int focusIndex;
    /**
     * Current horizontal slide position, eased toward targetX by onHide.
     */
    private int slideOffset;
    private int targetX;
    /**
     * Used while laying out fields: starts at the first field's y and moves down 35 px per extra
     * field, so it ends at the last field's y.
     */
    private int buttonY;
    private int slideshowIndex;
    private String[] wrappedLines;
    /**
     * Vertical bounce offset animated by onHide with bounceSpeed, bounceAccel and bounceDirection.
     */
    private int scrollY;
    private int bounceAccel;
    private int bounceSpeed;
    private int bounceDirection;
    private int fieldWidth;
    /**
     * Sound toggle state shown on the centre button in unregistered mode when focusIndex is 2.
     */
    private boolean soundOn;
    /**
     * Text taken from the input screen under command 20041 and sent under 200421.
     */
    private String pendingName;

    static {
        // Must run before the next line, because title copies titleText, which initStrings fills.
        initStrings();
        title = titleText;
    }

    /**
     * Builds the four fields one under another and picks the buttons; ProfileMenu.playerName, if
     * set, prefills the first two fields.
     */
    public AccountScreen() {
        registered = false;
        soundOn = false;
        slideshowIndex = -1;
        bounceAccel = 2;
        bounceSpeed = 0;
        scrollY = -40;
        bounceDirection = 1;
        pendingName = "";
        instance = this;
        registered = false;
        // currentTimeMillis is not negative, so the modulo gives 0..8; 5 and 6 are then folded to
        // 4, leaving 0-4, 7 and 8 as possible seeds.
        Strings.seed = (byte)(System.currentTimeMillis() % 9L);
        if (Strings.seed == 5 || Strings.seed == 6) {
            Strings.seed = 4;
        }
        GameState2.setEnabled(true);
        GameState2.frameCounter = 100;
        // Taller screens slide further up: centerY 160 gives targetX 80 above 200 px height,
        // otherwise 95.
        if (Actions.screenHeight > 200) {
            targetX = Actions.centerY - 80;
        } else {
            targetX = Actions.centerY - 65;
        }
        slideOffset = -50;
        // Screen width minus 30, clamped to 135..155; a width of 240 gives 210, clamped to 155,
        // and 128 gives 98, raised to 135.
        fieldWidth = Actions.screenWidth - 20 - 10;
        if (fieldWidth < 135) {
            fieldWidth = 135;
        }
        if (fieldWidth > 155) {
            fieldWidth = 155;
        }
        // With centerY 160 and titleY 15 this is 140, so the fields land at y 140, 175, 210 and
        // 245; screens 160 px tall or less pin the first field at 20.
        buttonY = Actions.centerY - GameScreen.titleY - 5;
        if (Actions.screenHeight <= 160) {
            buttonY = 20;
        }
        nameField = new TextInputField();
        nameField.title = StringTable.nameHint;
        nameField.x = Actions.centerX - 20 - 57;
        nameField.y = buttonY;
        nameField.width = fieldWidth;
        nameField.height = GameScreen.titleY + 2;
        nameField.focused = true;
        nameField.setInputMode(3);
        // Static links that TextInputField shares across all fields, set once per screen build.
        TextInputField.midlet = GameMidlet.instance;
        TextInputField.gameCanvas = Screens.mainCanvas;
        emailField = new TextInputField();
        emailField.title = StringTable.emailHint;
        emailField.x = Actions.centerX - 20 - 57;
        emailField.y = buttonY + 35;
        buttonY += 35;
        emailField.width = fieldWidth;
        emailField.height = GameScreen.titleY + 2;
        emailField.focused = false;
        emailField.setInputMode(2);
        confirmField = new TextInputField();
        confirmField.title = StringTable.confirmLabel;
        confirmField.x = Actions.centerX - 20 - 57;
        confirmField.y = buttonY + 35;
        buttonY += 35;
        confirmField.width = fieldWidth;
        confirmField.height = GameScreen.titleY + 2;
        confirmField.focused = false;
        confirmField.setInputMode(2);
        passwordField = new TextInputField();
        passwordField.title = extraFieldLabel;
        passwordField.x = Actions.centerX - 20 - 57;
        passwordField.y = buttonY + 35;
        buttonY += 35;
        passwordField.width = fieldWidth;
        passwordField.height = GameScreen.titleY + 2;
        passwordField.focused = false;
        passwordField.setInputMode(3);
        soundOn = true;
        // Names starting with ignoredNamePrefix are treated as no saved identity and leave both
        // fields empty; otherwise name and key are copied in.
        if (ProfileMenu.playerName != null) {
            if (ProfileMenu.playerName.startsWith(ignoredNamePrefix)) {
                nameField.setText("");
                emailField.setText("");
            } else {
                nameField.setText(ProfileMenu.playerName);
                emailField.setText(ProfileMenu.playerKey);
            }
        }
        focusIndex = 0;
        backMenu = new Button(StringTable.okLabel, this, 2000, null);
        optionsMenu = new Button(StringTable.soundOffLabel, this, 2001, null);
        registeredMenu = new Button(StringTable.registerLabel, this, 2002, null);
        new Button(StringTable.offlineLabel, this, 2004, null);
        // registered was set false above, so this screen always starts with the offline button on
        // the left; command 1002 or enterRegisteredMode replace it later.
        if (!registered) {
            leftButton = defaultMenu = new Button(StringTable.offlineLabel, this, 2005, null);
        } else {
            leftButton = defaultMenu = new Button(StringTable.startLabel, this, 20051, null);
        }
        // Wide touch screens get no centre button and put the OK button in the pause slot; others
        // put OK in the centre and the name field's repeat timer in the pause slot, which
        // handleInput then moves to whichever field gains focus.
        if (Actions.touchSupported && Actions.screenWidth >= 320) {
            centerButton = null;
            super.pauseButton = backMenu;
        } else {
            centerButton = backMenu;
            super.pauseButton = nameField.repeatTimer;
        }
    }

    /**
     * Reads tap flags for up (index 2) and down (index 8) and pointer hits to move focus, then
     * lets the base class handle input and clears the key flags so a tap acts only once.
     */
    @Override
    public final void handleInput() {
        if (Actions.keyTapFlags[2]) {
            --focusIndex;
            if (focusIndex < 0) {
                focusIndex = 3;
            }
        } else if (Actions.keyTapFlags[8]) {
            ++focusIndex;
            if (focusIndex > 3) {
                focusIndex = 0;
            }
        }
        if (Actions.keyTapFlags[2] || Actions.keyTapFlags[8]) {
            // Clears flags before the base class runs, so the same up or down tap is not also
            // handled there.
            Actions.clearKeyFlags();
            if (focusIndex == 1) {
                nameField.focused = false;
                emailField.focused = true;
                confirmField.focused = false;
                passwordField.focused = false;
                super.pauseButton = emailField.repeatTimer;
            } else if (focusIndex == 0) {
                nameField.focused = true;
                emailField.focused = false;
                confirmField.focused = false;
                passwordField.focused = false;
                super.pauseButton = nameField.repeatTimer;
            } else {
                nameField.focused = false;
                emailField.focused = false;
                if (registered) {
                    if (focusIndex == 2) {
                        confirmField.focused = true;
                        passwordField.focused = false;
                        super.pauseButton = confirmField.repeatTimer;
                    } else if (focusIndex == 3) {
                        passwordField.focused = true;
                        confirmField.focused = false;
                        super.pauseButton = passwordField.repeatTimer;
                    }
                }
            }
        }
        // Pointer hits are tested in field order, so a tap is given to the first field whose box
        // contains it.
        if (Actions.pointerPending) {
            if (Actions.isPointerInside(nameField.x, nameField.y, nameField.width, nameField.height)) {
                focusIndex = 0;
            } else if (Actions.isPointerInside(emailField.x, emailField.y, emailField.width, emailField.height)) {
                focusIndex = 1;
            } else {
                if (registered) {
                    if (Actions.isPointerInside(confirmField.x, confirmField.y, confirmField.width, confirmField.height)) {
                        focusIndex = 2;
                    } else if (Actions.isPointerInside(passwordField.x, passwordField.y, passwordField.width, passwordField.height)) {
                        focusIndex = 3;
                    }
                } else if (Actions.isPointerInside(nameField.x - 20, Actions.centerY + 40, 80, 20)) {
                    soundOn = !soundOn;
                }
                // Any tap outside the first two fields ends with focusIndex 2, whatever branch ran
                // above.
                focusIndex = 2;
            }
        }
        super.handleInput();
        Actions.clearKeyFlags();
    }

    /**
     * Sends the key only to the focused field; the confirm and extra fields receive keys only in
     * registered mode, and the base class always sees the key after the field.
     */
    @Override
    public final void onKey(final int n) {
        if (nameField.focused) {
            nameField.handleKey(n);
        } else if (emailField.focused) {
            emailField.handleKey(n);
        } else if (registered && confirmField.focused) {
            confirmField.handleKey(n);
        } else if (registered && passwordField.focused) {
            passwordField.handleKey(n);
        }
        super.onKey(n);
    }

    /**
     * Advances the screen state on each call: the frame counter, field timers, slide easing,
     * button choice, bounce and the tip slideshow.
     */
    @Override
    public final void onHide() {
        ++GameState2.frameCounter;
        // Wraps the shared counter back to 100; with a 240 px screen it runs up to 820 and then
        // restarts.
        if (GameState2.frameCounter > Actions.screenWidth * 3 + 100) {
            GameState2.frameCounter = 100;
        }
        nameField.tick();
        emailField.tick();
        if (registered) {
            confirmField.tick();
            passwordField.tick();
        }
        if (targetX != slideOffset) {
            // Moves half the remaining gap each call: from -50 toward 80 it goes to 15, 47, 63,
            // 71, and so on. A gap of 1 shifts to a step of 0, so the offset can settle one below
            // the target, while a gap of -1 still reaches it.
            slideOffset += targetX - slideOffset >> 1;
        }
        // On touch devices the pause slot holds the action button; on others the centre button
        // changes with the mode and focus, and in slot 2 it shows the sound state.
        if (Actions.touchSupported) {
            centerButton = null;
            if (registered) {
                super.pauseButton = registeredMenu;
            } else {
                super.pauseButton = backMenu;
            }
        } else if (registered) {
            centerButton = registeredMenu;
        } else if (focusIndex == 2) {
            centerButton = optionsMenu;
            if (soundOn) {
                centerButton.text = StringTable.soundOnLabel;
            } else {
                centerButton.text = StringTable.soundOffLabel;
            }
        } else {
            centerButton = backMenu;
        }
        // From scrollY -40, speed 0, accel 2, the offset rises through -38, -34, -28, -20, -10 to
        // 2 while speed reaches 14. Going past 0 flips the direction and cuts speed to 10, which
        // then falls by 2 per call as scrollY drops to -28. At speed 0 the direction flips back
        // and the rise repeats.
        if (bounceSpeed >= 0) {
            scrollY += bounceDirection * bounceSpeed;
            bounceSpeed += bounceDirection * bounceAccel;
            if (bounceSpeed <= 0) {
                bounceDirection = -bounceDirection;
            }
            if (scrollY > 0) {
                bounceDirection = -bounceDirection;
                bounceSpeed -= 2 * bounceAccel;
            }
        }
        // Stays off while slideshowIndex is negative, as the constructor leaves it; once started
        // it moves to the next tip each time idleTicks is a multiple of 100 and rewraps it to the
        // screen width minus 40.
        if (slideshowIndex >= 0 && Actions.idleTicks % 100 == 0) {
            ++slideshowIndex;
            if (slideshowIndex >= StringTable.tipMessages.length) {
                slideshowIndex = 0;
            }
            wrappedLines = BitmapFont.Light.wrapLines(StringTable.tipMessages[slideshowIndex], Actions.screenWidth - 40);
        }
    }

    /**
     * Handles every command code raised by this screen's buttons and dialogs; codes sent to
     * Actions.instance, such as 8882, are handled there.
     */
    @Override
    public final void onCommand(final int n, final Object o) {
        switch (n) {
            case 2000: {
                // The pending name and key are copied only when both fields have text, but the
                // session manager opens in either case.
                if (!nameField.getText().equals("") && !emailField.getText().equals("")) {
                    ProfileMenu.pendingName = nameField.getText();
                    ProfileMenu.pendingKey = emailField.getText();
                }
                Actions.sessionManager.show();
                break;
            }
            case 2001: {
                if (soundOn) {
                    soundOn = false;
                    break;
                }
                soundOn = true;
                break;
            }
            // Checks run in order and stop at the first failure: name empty, name not
            // alphanumeric, email empty, confirm empty, name under 5 characters, email and confirm
            // not equal. A name such as "ab_cd" stops at the character check before the length
            // check.
            case 2002: {
                if (nameField.getText().equals("")) {
                    Actions.showWarning(StringTable.emptyFieldWarning);
                    break;
                }
                final char[] charArray = nameField.getText().toCharArray();
                for (int i = 0; i < charArray.length; ++i) {
                    if (!TextInputField.isAlphaNumeric(charArray[i])) {
                        Actions.showWarning(StringTable.invalidCharWarning);
                        return;
                    }
                }
                if (emailField.getText().equals("")) {
                    Actions.showWarning(StringTable.emailEmptyWarning);
                    break;
                }
                if (confirmField.getText().equals("")) {
                    Actions.showWarning(StringTable.confirmEmptyWarning);
                    break;
                }
                confirmField.getText().equals("");
                if (nameField.getText().length() < 5) {
                    Actions.showWarning(StringTable.nameTooShortWarning);
                    break;
                }
                if (!emailField.getText().equals(confirmField.getText())) {
                    Actions.showWarning(StringTable.mismatchWarning);
                    break;
                }
                // A non-empty extra field leads to a named confirmation whose button raises 4000;
                // an empty one shows registerPrompt whose accept button raises 4001, and both end
                // in startGame.
                if (!passwordField.getText().equals("")) {
                    Actions.dialogScreen.show(StringTable.confirmPromptParts[0] + " " + nameField.getText() + ", " + StringTable.confirmPromptParts[1], new Button(StringTable.exitLabel, this, 4000, null), null, new Button(StringTable.backLabel, Actions.instance, 8882, null));
                    Actions.popupScreen = Actions.dialogScreen;
                    break;
                }
                Actions.showDialogTwo(registerPrompt, new Button(StringTable.acceptLabel, this, 4001, null), new Button(StringTable.backLabel, Actions.instance, 8882, null));
                break;
            }
            case 2003: {
                GameMidlet.openLink(linkTarget);
                break;
            }
            case 2004: {
                Actions.inputScreen.show(StringTable.inputPrompt, new Button(StringTable.okLabel, this, 20041, null), 0);
                break;
            }
            case 2005: {
                Actions.showDialogTwo(linkPrompt, new Button(StringTable.okLabel, this, 20052, null), new Button(StringTable.backLabel, Actions.instance, 8882, null));
                break;
            }
            // Switches to registered mode, focuses the name field and gives the left button the
            // start label with code 10021, which reverts it.
            case 1002: {
                registered = true;
                confirmField.focused = false;
                passwordField.focused = false;
                emailField.focused = false;
                nameField.focused = true;
                super.pauseButton = nameField.repeatTimer;
                leftButton = new Button(StringTable.startLabel, this, 10021, null);
                break;
            }
            case 1003: {
                // Any exception from platformRequest is swallowed, so a failed request leaves the
                // screen as it was.
                try {
                    GameMidlet.instance.platformRequest(platformUrl);
                } catch (Exception ex) {}
                break;
            }
            case 4000: {
                startGame(nameField.getText());
                break;
            }
            case 4001: {
                startGame(nameField.getText());
                break;
            }
            case 1005: {
                Actions.showDialogTwo(StringTable.confirmTitle, new Button(firstChoiceLabel, this, 3000, null), new Button(secondChoiceLabel, this, 3001, null));
                break;
            }
            case 3000: {
                saveMusicSetting(false);
                Actions.clearPopupState();
                break;
            }
            case 3001: {
                saveMusicSetting(true);
                Actions.clearPopupState();
                break;
            }
            case 10061: {
                Actions.clearPopupState();
                MainMenuScreen.saveValue(-1);
                GameMidlet.instance.notifyDestroyed();
                break;
            }
            // Codes 10041 and 10042 store 0 and 1 under recordKey; command 1004 reads that value
            // to decide which of the two to offer.
            case 10041: {
                RMS.save(recordKey, 0);
                Actions.showDialogWithArgs(StringTable.savedMessage, 8885, null);
                break;
            }
            case 10042: {
                RMS.save(recordKey, 1);
                Actions.showDialogWithArgs(StringTable.savedMessage, 8885, null);
                break;
            }
            case 1009: {
                RMS.reset();
                break;
            }
            // Builds the options list: a save toggle only without touch (stored 1 offers disable,
            // anything else offers enable), always the menu entry, and logout only while this
            // screen is current.
            case 1004: {
                final ItemList list = new ItemList();
                final int c = RMS.loadInt(recordKey);
                if (!Actions.touchSupported) {
                    if (c == 1) {
                        list.addElement(new Button(StringTable.disableSaveLabel, this, 10041, null));
                    } else {
                        list.addElement(new Button(StringTable.enableSaveLabel, this, 10042, null));
                    }
                }
                list.addElement(new Button(StringTable.menuLabel, this, 1006, null));
                if (Actions.currentScreen == this) {
                    list.addElement(new Button(StringTable.logoutLabel, this, 1009, null));
                }
                Actions.messageBox.setItems(list);
                break;
            }
            case 1006: {
                Actions.showDialogTwo(StringTable.exitPrompt, new Button(StringTable.exitLabel, this, 10061, null), new Button(StringTable.backLabel, Actions.getInstance(), 8882, null));
                break;
            }
            case 10021: {
                registered = false;
                confirmField.focused = false;
                emailField.focused = false;
                nameField.focused = true;
                super.pauseButton = nameField.repeatTimer;
                leftButton = defaultMenu;
                break;
            }
            case 20041: {
                // Popups are cleared before the check, so an empty entry shows only the warning;
                // otherwise a send or back choice follows, with codes 200421 and 200422.
                pendingName = Actions.inputScreen.inputField.getContent().toString();
                Actions.clearPopupState();
                if (pendingName.equals("")) {
                    Actions.showWarning(StringTable.emptyFieldWarning);
                    break;
                }
                Actions.showDialogTwo(StringTable.confirmSendPrompt, new Button(StringTable.sendLabel, this, 200421, null), new Button(StringTable.backLabel, this, 200422, null));
                break;
            }
            case 20051: {
                GameState2.getSessionHelper().start();
                break;
            }
            case 20052: {
                GameMidlet.openLink(linkTarget);
                break;
            }
            // Reports status 1 and shows the loading and sent messages before sendStringH is
            // called with the stored pendingName.
            case 200421: {
                Actions.clearPopupState();
                final String pendingName = this.pendingName;
                GameMidlet.pendingUrl = GameMidlet.friendIds[0];
                Actions.showErrorDialog(StringTable.loadingMessage);
                Actions.reportStatus(1);
                Actions.showErrorDialog(StringTable.sentMessage);
                PacketSender.getInstance().sendStringH(pendingName);
                break;
            }
            case 200422: {
                Actions.showWarning(StringTable.joinKeys(StringTable.sendFailedFormat, pendingName));
                break;
            }
        }
    }

    /**
     * Fills the static strings once from byte arrays through decodeString61; recordKey, settingKey
     * and randomValueKey serve as storage keys elsewhere in this class.
     */
    private static void initStrings() {
        randomValueKey = decodeString61(new byte[]{});
        sessionButtonLabel = decodeString61(new byte[]{});
        extraFieldLabel = decodeString61(new byte[]{});
        ignoredNamePrefix = decodeString61(new byte[]{});
        settingKey = decodeString61(new byte[]{});
        hintLabel = decodeString61(new byte[]{});
        platformUrl = decodeString61(new byte[]{});
        recordKey = decodeString61(new byte[] {19, -121, -59, -99, 59, 75, 96, 108, 35, 97, 0, -12});
        firstChoiceLabel = decodeString61(new byte[]{});
        secondChoiceLabel = decodeString61(new byte[]{});
        registerPrompt = decodeString61(new byte[] {37, -11, 2, 39, 71, 10, 109, 108, -122, -78, 9, -35, 69, 77, 80, 16, 0, 86, -116, 83, 112, 27, 59, 24, 61, 65, 89, -88, -106, -43, -29, -15, -25, 122, 75, -121, 18, -45, -58, -51, 0, 66, -107, -114, -106, -86, 59, -57, -102, -123, -111, 103, 5, -74, -101, -76, 40, -61, -7, 8, -18, 7, 70, -122, 94, 61, 89, 72, 5, -54, -78, 39, 82, 99, 90, -99, 11, -126, -55, 45, -4, 38, -128, 119, -125, -101, 123, 20, 63, 19, -66, 126, 115, 21, -86, -66, 100, 44, 19, -45, -75, 61, 8, 15, 92, 87, 105, -101, -110, -111, 79, -59, 52, 124, -33, 2, 69, -19, -40, -73, -30, -5, 85, -66, -108});
        linkTarget = decodeString61(new byte[]{});
        linkPrompt = decodeString61(new byte[]{});
        titleText = decodeString61(new byte[]{});
    }

    public static AccountScreen getInstance() {
        return instance;
    }

    // The last two bytes hold a checksum of the decoded text; a mismatch yields "".
    private static String decodeString61(final byte[] array) {
        // The array must hold at least the two checksum bytes; n is the length of the decoded
        // text.
        final int n = array.length - 2;
        final byte[] array2 = new byte[n];
        final byte[] array3 = {};
        for (int i = 0; i < n; ++i) {
            array2[i] = (byte)(((array[i] & 0xFF) ^ (i * 13 & 0xFF) ^ (array3[(i * 7 + 3 & 0xF)] & 0xFF)) - (array3[(i & 0xF)] & 0xFF) & 0xFF);
        }
        int n2 = 0;
        for (int j = 0; j < n; ++j) {
            // A base-31 rolling hash kept to 16 bits; decoded bytes 1 and 2 give 1, then 31 + 2 =
            // 33, so the trailing bytes would have to be 0 and 33, high byte first.
            n2 = (n2 * 31 + (array2[j] & 0xFF) & 0xFFFF);
        }
        if (n2 != ((array[n] & 0xFF) << 8 | (array[n + 1] & 0xFF))) {
            return "";
        }
        try {
            return new String(array2, 0, n, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Clears to black, then draws either the form (with no popup) or the wrapped tip lines (with a
     * popup), and lets the base class draw the buttons last.
     */
    @Override
    public final void paint(final ScaledGraphics scaledGraphics) {
        scaledGraphics.setColor(0);
        scaledGraphics.fillRect(0, 0, Actions.screenWidth, Actions.screenHeight);
        // Background image centre sits 45 px above the first field, 40 px on screens 220 px tall
        // or less.
        int n = nameField.y - 45;
        if (Actions.screenHeight <= 220) {
            n += 5;
        }
        if (Actions.popupScreen == null) {
            if (registered) {
                Background.drawPanel(Actions.centerX - 85, nameField.y - 15, 170, 150, scaledGraphics);
            } else {
                Background.drawPanel(Actions.centerX - 85, nameField.y - 15, 170, 90, scaledGraphics);
            }
            if (Actions.screenHeight > 160 && background != null) {
                // Anchor 3 is HCENTER with VCENTER in MIDP Graphics, so the image is centred on
                // that point.
                scaledGraphics.drawImage(background, Actions.centerX, n - 2, 3);
            }
            nameField.paint(scaledGraphics);
            emailField.paint(scaledGraphics);
            if (registered) {
                confirmField.paint(scaledGraphics);
                passwordField.paint(scaledGraphics);
            }
            // Resets the clip to the whole screen after the fields paint, so the hint text below
            // is not cut off.
            scaledGraphics.setClip(0, 0, Actions.screenWidth, Actions.screenHeight);
            // Wider screens draw hints inside empty fields, using Outline for the focused field
            // and Large otherwise; narrower ones draw short labels 35 px to the left of the
            // fields.
            if (Actions.screenWidth > 200) {
                if (nameField.getText().equals("")) {
                    if (!nameField.focused) {
                        BitmapFont.Large.drawText(scaledGraphics, StringTable.nameHint, nameField.x + 5, nameField.y + 7, 0);
                    } else {
                        BitmapFont.Outline.drawText(scaledGraphics, StringTable.nameHint, nameField.x + 5, nameField.y + 7, 0);
                    }
                }
                if (emailField.getText().equals("")) {
                    if (!emailField.focused) {
                        BitmapFont.Large.drawText(scaledGraphics, StringTable.emailHint, emailField.x + 5, emailField.y + 7, 0);
                    } else {
                        BitmapFont.Outline.drawText(scaledGraphics, StringTable.emailHint, emailField.x + 5, emailField.y + 7, 0);
                    }
                }
                if (registered) {
                    if (confirmField.getText().equals("")) {
                        if (!confirmField.focused) {
                            BitmapFont.Large.drawText(scaledGraphics, StringTable.confirmHint, confirmField.x + 5, confirmField.y + 7, 0);
                            BitmapFont.Large.drawText(scaledGraphics, StringTable.emailHint, confirmField.x + 50, confirmField.y + 7, 0);
                        } else {
                            BitmapFont.Outline.drawText(scaledGraphics, StringTable.confirmHint, confirmField.x + 5, confirmField.y + 7, 0);
                            BitmapFont.Outline.drawText(scaledGraphics, StringTable.emailHint, confirmField.x + 50, confirmField.y + 7, 0);
                        }
                    }
                    if (passwordField.getText().equals("")) {
                        if (!passwordField.focused) {
                            BitmapFont.Large.drawText(scaledGraphics, hintLabel, passwordField.x + 5, passwordField.y + 5, 0);
                        } else {
                            BitmapFont.Outline.drawText(scaledGraphics, hintLabel, passwordField.x + 5, passwordField.y + 5, 0);
                        }
                    }
                }
            } else {
                if (nameField.getText().equals("")) {
                    BitmapFont.Large.drawText(scaledGraphics, StringTable.nameShortHint, nameField.x - 35, nameField.y + 7, 0);
                }
                if (emailField.getText().equals("")) {
                    BitmapFont.Large.drawText(scaledGraphics, StringTable.emailShortHint, emailField.x - 35, emailField.y + 7, 0);
                }
                // In narrow registered mode these labels are drawn whether or not the fields hold
                // text.
                if (registered) {
                    BitmapFont.Large.drawText(scaledGraphics, StringTable.confirmShortHint, confirmField.x - 35, confirmField.y - 1, 0);
                    BitmapFont.Large.drawText(scaledGraphics, StringTable.emailShortHint, confirmField.x - 35, confirmField.y + 13, 0);
                    BitmapFont.Large.drawText(scaledGraphics, hintLabel, passwordField.x - 35, passwordField.y + 5, 0);
                }
            }
        } else if (wrappedLines != null) {
            for (int i = 0; i < wrappedLines.length; ++i) {
                // Tip lines are centred on the screen, 10 px apart, starting 15 px above the first
                // field.
                BitmapFont.Light.drawTextShadowed(scaledGraphics, wrappedLines[i], Actions.screenWidth / 2, nameField.y - 15 + i * 10, 2, BitmapFont.Outline);
            }
        }
        super.paint(scaledGraphics);
    }

    /**
     * Sets the shared flag and stores 1 for true and 2 for false under settingKey.
     */
    private static void saveMusicSetting(final boolean useAltStats) {
        Actions.useAltStats = useAltStats;
        RMS.save(settingKey, useAltStats ? 1 : 2);
    }

    /**
     * Points the request at the first friendIds entry, reports status 3, sends login info, then
     * sends the given name, the email text and the extra field text in that order.
     */
    private void startGame(final String s) {
        GameMidlet.pendingUrl = GameMidlet.friendIds[0];
        Actions.showErrorDialog(StringTable.loadingMessage);
        Actions.reportStatus(3);
        Actions.showErrorDialog(StringTable.connectingMessage);
        PacketSender.getInstance().sendLoginInfo();
        PacketSender.getInstance().sendThreeStrings(s, emailField.getText(), passwordField.getText());
    }

    @Override
    public final void onShow() {
        super.onShow();
    }

    /**
     * Resets the screen into registered mode with the session start button on the left, whose code
     * 20051 starts the session helper; otherwise it matches enterFullScreen except that it keeps
     * the random value and pending items.
     */
    public final void enterRegisteredMode(final boolean b) {
        registered = true;
        slideOffset = -50;
        GameState2.savedHeight = Actions.screenHeight;
        // Theme 2 always uses level 0; other themes use the seed chosen in the constructor.
        if (Actions.themeIndex == 2) {
            Actions.setLevel(0);
        } else {
            Actions.setLevel(Strings.seed);
        }
        super.enterFullScreen();
        if (GameState2.cachedScreen != null) {
            GameState2.cachedScreen = null;
        }
        // A message box is replaced with a fresh one only if one already exists; a null one stays
        // null.
        if (Actions.messageBox != null) {
            Actions.messageBox = new MessageBox();
        }
        Actions.useAltStats = false;
        leftButton = defaultMenu = new Button(sessionButtonLabel, this, 20051, null);
    }

    /**
     * Stores a random value under randomValueKey the first time only, then resets to unregistered
     * mode with the offline button (code 2005) and empties the pending items.
     */
    @Override
    public final void enterFullScreen() {
        if (RMS.load(randomValueKey) == null) {
            RMS.save(randomValueKey, ProfileMenu.randomDigits());
        }
        slideOffset = -50;
        registered = false;
        GameState2.savedHeight = Actions.screenHeight;
        if (Actions.themeIndex == 2) {
            Actions.setLevel(0);
        } else {
            Actions.setLevel(Strings.seed);
        }
        super.enterFullScreen();
        if (GameState2.cachedScreen != null) {
            GameState2.cachedScreen = null;
        }
        if (Actions.messageBox != null) {
            Actions.messageBox = new MessageBox();
        }
        Actions.useAltStats = false;
        leftButton = defaultMenu = new Button(StringTable.offlineLabel, this, 2005, null);
        GameState2.pendingItems.removeAllElements();
    }
}
