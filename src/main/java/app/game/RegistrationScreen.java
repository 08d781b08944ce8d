/*
 * Shows a sign-in and registration form with name and email fields, plus password and confirm
 * fields that are active only while registeredMode is set. The form is drawn on a black background
 * with a panel and an optional logo. The constructor lays the four EditFields out 35 pixels apart
 * and picks the soft-key Buttons. Each frame, onEnter updates the fields, eases the scroll value,
 * steps the bounce values and rotates tips, while updateSoftKeys and onKeyPressed move the
 * selection and pass keys to the selected field. Most Buttons built here carry command ids that
 * handleCommand switches on to check input, open dialogs, write RecordStore2 settings and pass
 * collected text to Network.
 */
package app.game;

import javax.microedition.lcdui.Image;

public final class RegistrationScreen extends BaseScreen implements CommandListener2 {
    /**
     * RecordStore2 key that saveAutoLogin writes with 1 when enabled and 2 when disabled.
     */
    private static String autoLoginKey;
    private static String okLabel;
    private static String termsText;
    public static String titleText;
    private static String cancelLabel;
    /**
     * RecordStore2 key for the sound preference: case 1004 reads it to pick the toggle label, and
     * cases 10041 and 10042 write 0 and 1.
     */
    private static String storeKey;
    private static String exitUrl;
    private static String passwordHint;
    private static String retryText;
    /**
     * RecordStore2 key for a digit string that activate writes only when nothing is stored yet, so
     * the first value is kept across later activations.
     */
    private static String sessionKey;
    private static String confirmLabel;
    private static String defaultTitle;
    private static String emptyFieldText;
    /**
     * Label for the left soft key that enterRegisteredMode installs with command id 20051.
     */
    private static String registeredCommandTag;
    private static String helpUrl;
    /**
     * checkCommand (id 2001) flips showPassword, backCommand (id 2002) runs the form checks,
     * menuCommand (id 2000) starts the session, and mainCommand is the left soft key, whose id is
     * 2005 or 20051 depending on which activation built it.
     */
    private Button checkCommand;
    private Button backCommand;
    private Button mainCommand;
    private Button menuCommand;
    public static Image logoImage;
    private EditField nameField;
    public static boolean soundEnabled;
    private EditField emailField;
    private EditField passwordField;
    private EditField confirmField;
    /**
     * The three bounce values and textY move together in onEnter; a negative bounceSpeed stops the
     * motion.
     */
    private int bounceDirection;
    private int bounceDamping;
    private int bounceSpeed;
    /**
     * Set by each constructor call, so getInstance returns the most recently built screen.
     */
    private static RegistrationScreen instance;
    /**
     * Shows or hides the password and confirm fields: while false, those two are not updated,
     * rendered or given keys.
     */
    private boolean registeredMode;
    /**
     * Index of the focused field: 0 name, 1 email, 2 password, 3 confirm; key navigation wraps it
     * within 0..3.
     */
    private int selectedField;
    private int textY;
    /**
     * Despite the name, holds the clamped width given to every field.
     */
    private int fieldY;
    /**
     * Running y position used while stacking the fields during construction; after the constructor
     * it holds the confirm field's y.
     */
    private int buttonY;
    /**
     * Starts at -1, and onEnter rotates tips only once this is zero or more.
     */
    private int tipIndex;
    private boolean showPassword;
    /**
     * onEnter moves scrollOffset toward targetScrollY each frame; activate and enterRegisteredMode
     * reset scrollOffset to -50 so the easing replays.
     */
    private int targetScrollY;
    private int scrollOffset;
    private String[] tipLines;
    /**
     * Text from the input dialog in case 20041, kept for the follow-up commands 200421 and 200422.
     */
    private String pendingName;

    static {
        // decodeAllStrings must run first because it is what assigns defaultTitle; copied before
        // that, titleText would stay null.
        decodeAllStrings();
        titleText = defaultTitle;
    }

    public RegistrationScreen() {
        instance = this;
        registeredMode = false;
        showPassword = false;

        // The remainder is 0..8; 5 and 6 are folded into 4, so the board style ends up as one of
        // 0, 1, 2, 3, 4, 7 or 8.
        int rand = (int)(System.currentTimeMillis() % 9L);
        Board.boardStyle = (byte)rand;
        if (Board.boardStyle == 5 || Board.boardStyle == 6) {
            Board.boardStyle = 4;
        }

        // idleTicks starts at 100, which is the same value onEnter wraps it back to.
        Display2.setEnabled(true);
        Display2.idleTicks = 100;
        bounceDirection = 1;
        bounceSpeed = 0;
        bounceDamping = 2;
        // The bounce starts 40 pixels above its resting line and rises toward 0 in onEnter.
        textY = -40;
        tipIndex = -1;
        pendingName = "";

        // Taller screens start the form 80 pixels above the vertical center; screens 200 pixels
        // tall or less use 65.
        if (GameCanvas.screenHeight > 200)
            targetScrollY = GameCanvas.screenCenterY - 80;
        else
            targetScrollY = GameCanvas.screenCenterY - 65;
        // Starts below the target so the easing in onEnter has a distance to cover.
        scrollOffset = -50;

        // Clamped to 135..155: a width of 176 gives 146, 240 gives 210 and is cut to 155, and 128
        // gives 98 and is raised to 135.
        fieldY = GameCanvas.screenWidth - 30;
        if (fieldY < 135) fieldY = 135;
        if (fieldY > 155) fieldY = 155;
        // The first field sits just above the vertical center; for example, a center of 160 with
        // fontOffset 12 gives 143, and the later fields follow at 178, 213 and 248. Screens 160
        // pixels tall or less start at 20 instead.
        buttonY = GameCanvas.screenCenterY - fontOffset - 5;
        if (GameCanvas.screenHeight <= 160) buttonY = 20;

        nameField = new EditField();
        String titleStr = EncodedStrings.nameHint;
        nameField.title = titleStr;
        // Every field shares this x, 77 pixels left of the horizontal center; a center of 120
        // gives 43.
        nameField.x = GameCanvas.screenCenterX - 20 - 57;
        nameField.y = buttonY;
        nameField.width = fieldY;
        nameField.height = fontOffset + 2;
        nameField.selected = true;
        nameField.setInputMode(3);
        // These are static, so setting them here applies to every EditField, including the three
        // created below.
        EditField.midlet = GameMidlet.instance;
        EditField.screenManager = GameCanvas2.instance;

        // Each following field is placed 35 pixels below the previous one.
        buttonY += 35;
        emailField = new EditField();
        titleStr = EncodedStrings.emailHint;
        emailField.title = titleStr;
        emailField.x = GameCanvas.screenCenterX - 20 - 57;
        emailField.y = buttonY;
        emailField.width = fieldY;
        emailField.height = fontOffset + 2;
        emailField.selected = false;
        emailField.setInputMode(2);

        buttonY += 35;
        passwordField = new EditField();
        titleStr = EncodedStrings.passwordPrompt;
        passwordField.title = titleStr;
        passwordField.x = GameCanvas.screenCenterX - 20 - 57;
        passwordField.y = buttonY;
        passwordField.width = fieldY;
        passwordField.height = fontOffset + 2;
        passwordField.selected = false;
        passwordField.setInputMode(2);

        buttonY += 35;
        confirmField = new EditField();
        titleStr = confirmLabel;
        confirmField.title = titleStr;
        confirmField.x = GameCanvas.screenCenterX - 20 - 57;
        confirmField.y = buttonY;
        confirmField.width = fieldY;
        confirmField.height = fontOffset + 2;
        confirmField.selected = false;
        confirmField.setInputMode(3);
        // This overrides the false set at the top of the constructor, so the screen starts with
        // showPassword true.
        showPassword = true;

        // A null profile name leaves both fields empty as created; a name starting with
        // emptyFieldText clears them; any other name fills them from profileName and profileTag.
        String stored = Account.profileName;
        if (stored != null) {
            String emptyCheck = emptyFieldText;
            if (stored.startsWith(emptyCheck)) {
                nameField.setText("");
                emailField.setText("");
            } else {
                nameField.setText(Account.profileName);
                emailField.setText(Account.profileTag);
            }
        }
        selectedField = 0;

        String menuLabel = EncodedStrings.loginLabel;
        // menuCommand, checkCommand and backCommand send ids 2000, 2001 and 2002 back to
        // handleCommand on this screen.
        menuCommand = new Button(menuLabel, this, 2000, null);
        checkCommand = new Button(EncodedStrings.showPasswordLabel, this, 2001, null);
        backCommand = new Button(EncodedStrings.backLabel, this, 2002, null);
        menuLabel = EncodedStrings.mainLabel;
        new Button(menuLabel, this, 2004, null);
        if (!registeredMode) {
            menuLabel = EncodedStrings.mainLabel;
            mainCommand = new Button(menuLabel, this, 2005, null);
            leftItem = mainCommand;
        } else {
            String registeredLabel = EncodedStrings.registeredLabel;
            mainCommand = new Button(registeredLabel, this, 20051, null);
            leftItem = mainCommand;
        }

        // Wide touch screens leave the center soft key empty and put menuCommand on the right;
        // other screens put menuCommand in the center and the name field's eventTimer on the
        // right.
        if (GameCanvas.hasPointer && GameCanvas.screenWidth >= 320) {
            centerItem = null;
            rightItem = menuCommand;
        } else {
            centerItem = menuCommand;
            rightItem = nameField.eventTimer;
        }
    }

    @Override
    public final void updateSoftKeys() {
        // keyPressed index 2 moves the selection back and index 8 moves it forward, wrapping, so
        // back from 0 gives 3 and forward from 3 gives 0.
        if (GameCanvas.keyPressed[2]) {
            selectedField--;
            if (selectedField < 0) {
                selectedField = 3;
            }
        } else if (GameCanvas.keyPressed[8]) {
            selectedField++;
            if (selectedField > 3) {
                selectedField = 0;
            }
        }

        // The field flags and the right soft key change only on a navigation press, not on every
        // frame.
        if (GameCanvas.keyPressed[2] || GameCanvas.keyPressed[8]) {
            GameCanvas.clearKeyState();
            if (selectedField == 1) {
                nameField.selected = false;
                emailField.selected = true;
                passwordField.selected = false;
                confirmField.selected = false;
                rightItem = emailField.eventTimer;
            } else if (selectedField == 0) {
                nameField.selected = true;
                emailField.selected = false;
                passwordField.selected = false;
                confirmField.selected = false;
                rightItem = nameField.eventTimer;
            } else {
                nameField.selected = false;
                emailField.selected = false;
                if (registeredMode) {
                    if (selectedField == 2) {
                        passwordField.selected = true;
                        confirmField.selected = false;
                        rightItem = passwordField.eventTimer;
                    } else if (selectedField == 3) {
                        confirmField.selected = true;
                        passwordField.selected = false;
                        rightItem = confirmField.eventTimer;
                    }
                }
            }
        }

        // A tap on a field's rectangle selects that field by index; this branch changes only
        // selectedField, not the fields' selected flags.
        if (GameCanvas.pointerActive) {
            if (GameCanvas.isPointerOver(nameField.x, nameField.y, nameField.width, nameField.height)) {
                selectedField = 0;
            } else if (GameCanvas.isPointerOver(emailField.x, emailField.y, emailField.width, emailField.height)) {
                selectedField = 1;
            } else {
                if (registeredMode) {
                    if (GameCanvas.isPointerOver(passwordField.x, passwordField.y, passwordField.width, passwordField.height)) {
                        selectedField = 2;
                    } else if (GameCanvas.isPointerOver(confirmField.x, confirmField.y, confirmField.width, confirmField.height)) {
                        selectedField = 3;
                    }
                } else if (GameCanvas.isPointerOver(nameField.x - 20, GameCanvas.screenCenterY + 40, 80, 20)) {
                    showPassword = !showPassword;
                }
                selectedField = 2;
            }
        }
        // Keys are cleared after super.updateSoftKeys has run, so presses from this frame are not
        // seen again on the next one.
        super.updateSoftKeys();
        GameCanvas.clearKeyState();
    }

    @Override
    public final void onKeyPressed(int keyCode) {
        // The key goes to the first selected field in the order name, email, password, confirm;
        // the last two take keys only while registeredMode is set.
        if (nameField.selected) {
            nameField.handleKey(keyCode);
        } else if (emailField.selected) {
            emailField.handleKey(keyCode);
        } else if (registeredMode && passwordField.selected) {
            passwordField.handleKey(keyCode);
        } else if (registeredMode && confirmField.selected) {
            confirmField.handleKey(keyCode);
        }
        super.onKeyPressed(keyCode);
    }

    @Override
    public final void onEnter() {
        // idleTicks counts up each frame and wraps back to 100 once it passes three times the
        // screen width plus 100; a 240-wide screen wraps after 820.
        Display2.idleTicks++;
        if (Display2.idleTicks > GameCanvas.screenWidth * 3 + 100) {
            Display2.idleTicks = 100;
        }
        // Password and confirm are updated only in registeredMode, matching what render draws.
        nameField.update();
        emailField.update();
        if (registeredMode) {
            passwordField.update();
            confirmField.update();
        }

        // An arithmetic right shift halves the remaining gap each frame: from -50 toward 80 the
        // offset goes 15, 47, 63, 71 and so on.
        if (targetScrollY != scrollOffset) {
            scrollOffset += (targetScrollY - scrollOffset) >> 1;
        }

        // Soft keys are rebuilt every frame, so they follow the current mode, pointer support and
        // selection.
        if (GameCanvas.hasPointer) {
            centerItem = null;
            if (registeredMode) {
                rightItem = backCommand;
            } else {
                rightItem = menuCommand;
            }
        } else if (registeredMode) {
            centerItem = backCommand;
        } else if (selectedField == 2) {
            centerItem = checkCommand;
            if (showPassword) {
                String hideLabel = EncodedStrings.hidePasswordLabel;
                centerItem.label = hideLabel;
            } else {
                String showLabel = EncodedStrings.showPasswordLabel;
                centerItem.label = showLabel;
            }
        } else {
            centerItem = menuCommand;
        }

        // With direction 1 and damping 2, textY goes -40, -38, -34, -28, -20, -10, 2; once it
        // passes 0 the direction flips and the speed drops by 4. It then falls until the speed
        // reaches 0 and the direction flips back.
        if (bounceSpeed >= 0) {
            textY += bounceDirection * bounceSpeed;
            bounceSpeed += bounceDirection * bounceDamping;
            if (bounceSpeed <= 0) bounceDirection = -bounceDirection;
            if (textY > 0) {
                bounceDirection = -bounceDirection;
                bounceSpeed -= bounceDamping * 2;
            }
        }

        if (tipIndex >= 0 && GameCanvas.frameCounter % 100 == 0) {
            tipIndex++;
            if (tipIndex >= EncodedStrings.tips.length) tipIndex = 0;
            tipLines = BitmapFont.iconFont.splitLines(
                    EncodedStrings.tips[tipIndex], GameCanvas.screenWidth - 40);
        }
    }

    /**
     * Switches on the command id from a Button. Most cases match ids of Buttons built in this
     * class, while ids 1002 through 1005 and 2003 have no such Button here. Buttons aimed at
     * GameCanvas with id 8882 or 8885 are handled outside this switch.
     */
    @Override
    public final void handleCommand(int cmdId, Object data) {
        switch (cmdId) {
            case 1002: {
                // Switches to registeredMode, focuses the name field and swaps the left soft key
                // for a button whose id 10021 switches back.
                registeredMode = true;
                passwordField.selected = false;
                confirmField.selected = false;
                emailField.selected = false;
                nameField.selected = true;
                rightItem = nameField.eventTimer;
                leftItem = new Button(EncodedStrings.registeredLabel, this, 10021, null);
                break;
            }
            case 1003: {
                // Any exception from the platform request is dropped, so a failed launch leaves
                // the screen as it was.
                try { GameMidlet.instance.platformRequest(helpUrl); } catch (Exception e) {}
                break;
            }
            case 1004: {
                // Builds a popup menu: the sound toggle appears only without a pointer, and its
                // label and id depend on whether the stored preference equals 1.
                SyncVector items = new SyncVector();
                int soundPref = RecordStore2.readInt(storeKey);
                if (!GameCanvas.hasPointer) {
                    if (soundPref == 1) {
                        String soundOff = EncodedStrings.turnSoundOffLabel;
                        items.addElement(new Button(soundOff, this, 10041, null));
                    } else {
                        String soundOn = EncodedStrings.turnSoundOnLabel;
                        items.addElement(new Button(soundOn, this, 10042, null));
                    }
                }
                String optionsLabel = EncodedStrings.optionsLabel;
                items.addElement(new Button(optionsLabel, this, 1006, null));
                // The reset entry, which clears every RecordStore2 record through id 1009, is
                // offered only while this screen is the current one.
                if (GameCanvas.currentScreen == this) {
                    String resetLabel = EncodedStrings.resetLabel;
                    items.addElement(new Button(resetLabel, this, 1009, null));
                }
                GameCanvas.dialogPanel.show(items);
                break;
            }
            case 1005: {
                // Asks a yes/no question whose two answers reach saveAutoLogin through ids 3000
                // (false) and 3001 (true).
                String termsQuestion = EncodedStrings.termsQuestion;
                String cancel = cancelLabel;
                GameCanvas.showDialogWithButtons(termsQuestion,
                        new Button(cancel, this, 3000, null),
                        new Button(okLabel, this, 3001, null));
                break;
            }
            case 1006: {
                // Exit confirmation: yes comes back as 10061, and close goes to GameCanvas as
                // 8882.
                String exitQuestion = EncodedStrings.exitConfirmText;
                String confirmLabel = EncodedStrings.yesLabel;
                String closeLabel = EncodedStrings.closeLabel;
                GameCanvas.showDialogWithButtons(exitQuestion,
                        new Button(confirmLabel, this, 10061, null),
                        new Button(closeLabel, GameCanvas.getInstance(), 8882, null));
                break;
            }
            case 1009: {
                RecordStore2.clearAll();
                break;
            }
            case 2000: {
                // The pending profile name and tag are set only when both fields are non-empty,
                // but the session is started in every case.
                String nameText = nameField.getText();
                if (!nameText.equals("")) {
                    String emailText = emailField.getText();
                    if (!emailText.equals("")) {
                        Account.pendingProfileName = nameField.getText();
                        Account.pendingProfileTag = emailField.getText();
                    }
                }
                GameCanvas.gameSession.start();
                break;
            }
            case 2001: {
                showPassword = !showPassword;
                break;
            }
            case 2002: {
                // Checks run in order, and each failure shows one warning and returns, so only the
                // first problem is reported and nothing is sent.
                String nameText = nameField.getText();
                if (nameText.equals("")) {
                    GameCanvas.showWarningDialog(EncodedStrings.fieldEmptyError);
                    return;
                }
                // Every character of the name must pass EditField.isAlphaNumeric.
                char[] chars = nameField.getText().toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    if (!EditField.isAlphaNumeric(chars[i])) {
                        GameCanvas.showWarningDialog(EncodedStrings.invalidCharError);
                        return;
                    }
                }
                String emailText = emailField.getText();
                if (emailText.equals("")) {
                    GameCanvas.showWarningDialog(EncodedStrings.emailEmptyError);
                    return;
                }
                String pwdText = passwordField.getText();
                if (pwdText.equals("")) {
                    GameCanvas.showWarningDialog(EncodedStrings.passwordEmptyError);
                    return;
                }
                passwordField.getText().equals("");
                String nameText2 = nameField.getText();
                // Names shorter than five characters are rejected: "abcd" fails here while "abcde"
                // passes.
                if (nameText2.length() < 5) {
                    GameCanvas.showWarningDialog(EncodedStrings.nameTooShortError);
                    return;
                }
                String emailText2 = emailField.getText();
                String pwdText2 = passwordField.getText();
                if (!emailText2.equals(pwdText2)) {
                    GameCanvas.showWarningDialog(EncodedStrings.passwordMismatchError);
                    return;
                }
                // A non-empty confirm field leads to a yes prompt made of confirmPrompt[0], a
                // space, the name, a comma and a space, then confirmPrompt[1]; yes returns as
                // 4000.
                String confirmText = confirmField.getText();
                if (!confirmText.equals("")) {
                    String promptFormat = EncodedStrings.confirmPrompt[0];
                    String nameVal = nameField.getText();
                    String promptMid = EncodedStrings.confirmPrompt[1];
                    GameCanvas.menuScreen.show(promptFormat + " " + nameVal + ", " + promptMid,
                            new Button(EncodedStrings.yesLabel, this, 4000, null), null,
                            new Button(EncodedStrings.closeLabel, GameCanvas.instance, 8882, null));
                    GameCanvas.overlay = GameCanvas.menuScreen;
                } else {
                    // An empty confirm field shows the terms text instead, whose accept button
                    // returns as 4001.
                    String terms = termsText;
                    GameCanvas.showDialogWithButtons(terms,
                            new Button(EncodedStrings.acceptLabel, this, 4001, null),
                            new Button(EncodedStrings.closeLabel, GameCanvas.instance, 8882, null));
                }
                break;
            }
            case 2003: {
                String url = exitUrl;
                GameMidlet.openUrl(url);
                break;
            }
            case 2004: {
                // Opens the text input dialog whose submit button comes back as 20041.
                GameCanvas.inputDialog.show(EncodedStrings.enterKeyPrompt,
                        new Button(EncodedStrings.loginLabel, this, 20041, null), 0);
                break;
            }
            case 2005: {
                // Shows retryText with a button that returns as 20052, which opens exitUrl.
                String retry = retryText;
                GameCanvas.showDialogWithButtons(retry,
                        new Button(EncodedStrings.loginLabel, this, 20052, null),
                        new Button(EncodedStrings.closeLabel, GameCanvas.instance, 8882, null));
                break;
            }
            case 3000: {
                // Both answers store the choice and then remove all overlays.
                saveAutoLogin(false);
                GameCanvas.clearOverlays();
                break;
            }
            case 3001: {
                saveAutoLogin(true);
                GameCanvas.clearOverlays();
                break;
            }
            case 4000: {
                // Cases 4000 and 4001 start the session the same way, with the current name text.
                String nameText = nameField.getText();
                startSession(nameText);
                break;
            }
            case 4001: {
                String nameText = nameField.getText();
                startSession(nameText);
                break;
            }
            case 10021: {
                // Leaves registeredMode, refocuses the name field and restores the left soft key
                // saved in mainCommand.
                registeredMode = false;
                passwordField.selected = false;
                emailField.selected = false;
                nameField.selected = true;
                rightItem = nameField.eventTimer;
                leftItem = mainCommand;
                break;
            }
            case 10041: {
                // Cases 10041 and 10042 write the sound preference, 0 or 1, and confirm it with a
                // dialog whose button goes to GameCanvas as 8885.
                RecordStore2.writeInt(storeKey, 0);
                GameCanvas.showIntDialog(EncodedStrings.savedText, 8885, null);
                break;
            }
            case 10042: {
                RecordStore2.writeInt(storeKey, 1);
                GameCanvas.showIntDialog(EncodedStrings.savedText, 8885, null);
                break;
            }
            case 10061: {
                // Overlays are cleared and the stored value set to -1 before notifyDestroyed,
                // since this MIDlet call ends the application.
                GameCanvas.clearOverlays();
                MainMenuScreen.writeStoredInt(-1);
                GameMidlet.instance.notifyDestroyed();
                break;
            }
            case 20041: {
                // The text is read before the overlays are cleared; an empty entry shows a warning
                // and nothing more.
                pendingName = GameCanvas.inputDialog.input.getText().toString();
                GameCanvas.clearOverlays();
                if (pendingName.equals("")) {
                    GameCanvas.showWarningDialog(EncodedStrings.fieldEmptyError);
                    return;
                }
                // The send button returns as 200421 and the close button as 200422, both to this
                // screen.
                String confirmText = EncodedStrings.sendConfirmText;
                String sendLabel = EncodedStrings.sendLabel;
                String closeLabel = EncodedStrings.closeLabel;
                GameCanvas.showDialogWithButtons(confirmText,
                        new Button(sendLabel, this, 200421, null),
                        new Button(closeLabel, this, 200422, null));
                break;
            }
            case 20051: {
                Display2.getRootScreen().activate();
                break;
            }
            case 20052: {
                String url = exitUrl;
                GameMidlet.openUrl(url);
                break;
            }
            case 200421: {
                // Points the base URL at the first entry value, shows progress dialogs and sets
                // status 1, and only then sends pendingName.
                GameCanvas.clearOverlays();
                String savedName = pendingName;
                String serverUrl = GameMidlet.entryValues[0];
                GameMidlet.baseUrl = serverUrl;
                String regSuccess = EncodedStrings.registrationSuccessText;
                GameCanvas.showConfirmDialog(regSuccess);
                GameCanvas.updateStatusText(1);
                String doneText = EncodedStrings.doneText;
                GameCanvas.showConfirmDialog(doneText);
                Network.instance().sendStringG(savedName);
                break;
            }
            case 200422: {
                // Closing the send prompt shows codeSentFormat joined with pendingName as a
                // warning.
                String format = EncodedStrings.codeSentFormat;
                String message = EncodedStrings.joinKey(format, pendingName);
                GameCanvas.showWarningDialog(message);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Gives every static text field its value by passing one byte array per field to decodeString.
     */
    private static void initStrings() {
        sessionKey = decodeString(new byte[] {});
        registeredCommandTag = decodeString(new byte[] {});
        confirmLabel = decodeString(new byte[] {});
        emptyFieldText = decodeString(new byte[] {});
        autoLoginKey = decodeString(new byte[] {});
        passwordHint = decodeString(new byte[] {});
        helpUrl = decodeString(new byte[] {});
        storeKey = decodeString(new byte[] { (byte) 0x13, (byte) 0x87, (byte) 0xc5, (byte) 0x9d, (byte) 0x3b, (byte) 0x4b, (byte) 0x60, (byte) 0x6c, (byte) 0x23, (byte) 0x61, (byte) 0x00, (byte) 0xf4 });
        cancelLabel = decodeString(new byte[] {});
        okLabel = decodeString(new byte[] {});
        termsText = decodeString(new byte[] { (byte) 0x25, (byte) 0xf5, (byte) 0x02, (byte) 0x27, (byte) 0x47, (byte) 0x0a, (byte) 0x6d, (byte) 0x6c, (byte) 0x86, (byte) 0xb2, (byte) 0x09, (byte) 0xdd, (byte) 0x45, (byte) 0x4d, (byte) 0x50, (byte) 0x10, (byte) 0x00, (byte) 0x56, (byte) 0x8c, (byte) 0x53, (byte) 0x70, (byte) 0x1b, (byte) 0x3b, (byte) 0x18, (byte) 0x3d, (byte) 0x41, (byte) 0x59, (byte) 0xa8, (byte) 0x96, (byte) 0xd5, (byte) 0xe3, (byte) 0xf1, (byte) 0xe7, (byte) 0x7a, (byte) 0x4b, (byte) 0x87, (byte) 0x12, (byte) 0xd3, (byte) 0xc6, (byte) 0xcd, (byte) 0x00, (byte) 0x42, (byte) 0x95, (byte) 0x8e, (byte) 0x96, (byte) 0xaa, (byte) 0x3b, (byte) 0xc7, (byte) 0x9a, (byte) 0x85, (byte) 0x91, (byte) 0x67, (byte) 0x05, (byte) 0xb6, (byte) 0x9b, (byte) 0xb4, (byte) 0x28, (byte) 0xc3, (byte) 0xf9, (byte) 0x08, (byte) 0xee, (byte) 0x07, (byte) 0x46, (byte) 0x86, (byte) 0x5e, (byte) 0x3d, (byte) 0x59, (byte) 0x48, (byte) 0x05, (byte) 0xca, (byte) 0xb2, (byte) 0x27, (byte) 0x52, (byte) 0x63, (byte) 0x5a, (byte) 0x9d, (byte) 0x0b, (byte) 0x82, (byte) 0xc9, (byte) 0x2d, (byte) 0xfc, (byte) 0x26, (byte) 0x80, (byte) 0x77, (byte) 0x83, (byte) 0x9b, (byte) 0x7b, (byte) 0x14, (byte) 0x3f, (byte) 0x13, (byte) 0xbe, (byte) 0x7e, (byte) 0x73, (byte) 0x15, (byte) 0xaa, (byte) 0xbe, (byte) 0x64, (byte) 0x2c, (byte) 0x13, (byte) 0xd3, (byte) 0xb5, (byte) 0x3d, (byte) 0x08, (byte) 0x0f, (byte) 0x5c, (byte) 0x57, (byte) 0x69, (byte) 0x9b, (byte) 0x92, (byte) 0x91, (byte) 0x4f, (byte) 0xc5, (byte) 0x34, (byte) 0x7c, (byte) 0xdf, (byte) 0x02, (byte) 0x45, (byte) 0xed, (byte) 0xd8, (byte) 0xb7, (byte) 0xe2, (byte) 0xfb, (byte) 0x55, (byte) 0xbe, (byte) 0x94 });
        exitUrl = decodeString(new byte[] {});
        retryText = decodeString(new byte[] {});
        defaultTitle = decodeString(new byte[] {});
    }

    /**
     * Returns the screen set by the latest constructor call, or null before any has run.
     */
    public static RegistrationScreen getInstance() { return instance; }

    private static void decodeAllStrings() {
        initStrings();
    }

    // Decodes an obfuscated string; returns "" when the trailing two-byte checksum does not match.
    private static String decodeString(byte[] encoded) {
        // The last two bytes hold a checksum and are not part of the text.
        int rawLen = encoded.length - 2;
        int xorMul = 13;
        int xorOff = 3;
        int subMod = 16;
        int xorMul2 = 7;
        byte[] xorKey = {};
        int subMod2 = 16;

        byte[] decoded = new byte[rawLen];
        for (int i = 0; i < rawLen; i++) {
            int xorIdx = (i * xorMul2 + xorOff) & (subMod - 1);
            int xorByte = xorKey[xorIdx] & 0xFF;
            int step1 = (i * xorMul) & 0xFF;
            int step2 = (encoded[i] & 0xFF) ^ step1;
            int step3 = step2 ^ xorByte;
            int keyIdx2 = i & (subMod2 - 1);
            int subByte = xorKey[keyIdx2] & 0xFF;
            int diff = step3 - subByte;
            decoded[i] = (byte) (diff & 0xFF);
        }

        // Each byte is folded in as 31 times the running value plus the byte, kept to 16 bits;
        // bytes 1 then 2 give 1, then 31 + 2 = 33.
        int checksum = 0;
        for (int i = 0; i < rawLen; i++) {
            checksum = (31 * checksum) + (decoded[i] & 0xFF) & 0xFFFF;
        }

        // The expected value is read big-endian from the two trailing bytes, so a checksum of 33
        // is stored as 0x00 then 0x21.
        int chkHi = encoded[rawLen] & 0xFF;
        int chkLo = encoded[rawLen + 1] & 0xFF;
        int expected = (chkHi << 8) | chkLo;
        if (checksum != expected) {
            return "";
        }

        // A failure in the UTF-8 conversion is caught and also yields an empty string.
        try {
            return new String(decoded, 0, rawLen, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Clears to black, then draws either the form (when no overlay is shown) or the current tip
     * lines, and lets the base class draw last.
     */
    @Override
    public final void render(ScaledGraphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // The logo is centered 45 pixels above the name field, moved 5 pixels lower on screens 220
        // pixels tall or less.
        int logoY = nameField.y - 45;
        if (GameCanvas.screenHeight <= 220) logoY += 5;

        if (GameCanvas.overlay == null) {
            if (registeredMode) {
                // The panel is 150 pixels tall in registeredMode to enclose four fields, and 90
                // pixels otherwise for two.
                PanelRenderer.drawPanel(GameCanvas.screenCenterX - 85, nameField.y - 15, 170, 150, g);
            } else {
                PanelRenderer.drawPanel(GameCanvas.screenCenterX - 85, nameField.y - 15, 170, 90, g);
            }

            // The logo is drawn only on screens taller than 160 pixels and only once logoImage has
            // been set.
            if (GameCanvas.screenHeight > 160 && logoImage != null) {
                g.drawImage(logoImage, GameCanvas.screenCenterX, logoY - 2, 3);
            }
            nameField.render(g);
            emailField.render(g);
            if (registeredMode) {
                passwordField.render(g);
                confirmField.render(g);
            }

            // A full-screen clip is set again before the hint text is drawn.
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            // Screens wider than 200 draw each hint inside its empty field, using keyFont when the
            // field is selected and fixedFont otherwise; narrower screens draw short labels 35
            // pixels to the left of each field.
            if (GameCanvas.screenWidth > 200) {
                if (nameField.getText().equals("")) {
                    if (!nameField.selected) {
                        BitmapFont.fixedFont.drawText(g, EncodedStrings.nameHint,
                                nameField.x + 5, nameField.y + 7, 0);
                    } else {
                        BitmapFont.keyFont.drawText(g, EncodedStrings.nameHint,
                                nameField.x + 5, nameField.y + 7, 0);
                    }
                }
                if (emailField.getText().equals("")) {
                    if (!emailField.selected) {
                        BitmapFont.fixedFont.drawText(g, EncodedStrings.emailHint,
                                emailField.x + 5, emailField.y + 7, 0);
                    } else {
                        BitmapFont.keyFont.drawText(g, EncodedStrings.emailHint,
                                emailField.x + 5, emailField.y + 7, 0);
                    }
                }
                if (registeredMode) {
                    if (passwordField.getText().equals("")) {
                        if (!passwordField.selected) {
                            BitmapFont.fixedFont.drawText(g, EncodedStrings.passwordPromptA,
                                    passwordField.x + 5, passwordField.y + 7, 0);
                            BitmapFont.fixedFont.drawText(g, EncodedStrings.emailHint,
                                    passwordField.x + 50, passwordField.y + 7, 0);
                        } else {
                            BitmapFont.keyFont.drawText(g, EncodedStrings.passwordPromptA,
                                    passwordField.x + 5, passwordField.y + 7, 0);
                            BitmapFont.keyFont.drawText(g, EncodedStrings.emailHint,
                                    passwordField.x + 50, passwordField.y + 7, 0);
                        }
                    }
                    if (confirmField.getText().equals("")) {
                        if (!confirmField.selected) {
                            BitmapFont.fixedFont.drawText(g, passwordHint,
                                    confirmField.x + 5, confirmField.y + 5, 0);
                        } else {
                            BitmapFont.keyFont.drawText(g, passwordHint,
                                    confirmField.x + 5, confirmField.y + 5, 0);
                        }
                    }
                }
            } else {
                if (nameField.getText().equals("")) {
                    BitmapFont.fixedFont.drawText(g, EncodedStrings.nameHintShort,
                            nameField.x - 35, nameField.y + 7, 0);
                }
                if (emailField.getText().equals("")) {
                    BitmapFont.fixedFont.drawText(g, EncodedStrings.emailHintShort,
                            emailField.x - 35, emailField.y + 7, 0);
                }
                // On narrow screens in registeredMode, these labels are drawn whether or not the
                // fields hold text.
                if (registeredMode) {
                    BitmapFont.fixedFont.drawText(g, EncodedStrings.passwordHintShort,
                            passwordField.x - 35, passwordField.y - 1, 0);
                    BitmapFont.fixedFont.drawText(g, EncodedStrings.emailHintShort,
                            passwordField.x - 35, passwordField.y + 13, 0);
                    BitmapFont.fixedFont.drawText(g, passwordHint,
                            confirmField.x - 35, confirmField.y + 5, 0);
                }
            }
        } else if (tipLines != null) {
            for (int i = 0; i < tipLines.length; i++) {
                BitmapFont.iconFont.drawTextShadowed(g, tipLines[i],
                        GameCanvas.screenWidth / 2,
                        nameField.y - 15 + i * 10,
                        2, BitmapFont.keyFont);
            }
        }

        // The base class draws after the form, so its output lands on top.
        super.render(g);
    }

    /**
     * Sets the status flag to match the choice and stores 1 for enabled or 2 for disabled.
     */
    private static void saveAutoLogin(boolean enabled) {
        GameCanvas.useAltStatus = enabled;
        int value = enabled ? 1 : 2;
        RecordStore2.writeInt(autoLoginKey, value);
    }

    /**
     * Points the base URL at the first entry value, shows two progress dialogs, sets status 3 and
     * sends data over the network.
     */
    private void startSession(String name) {
        GameMidlet.baseUrl = GameMidlet.entryValues[0];
        String regSuccess = EncodedStrings.registrationSuccessText;
        GameCanvas.showConfirmDialog(regSuccess);
        GameCanvas.updateStatusText(3);
        String connecting = EncodedStrings.connectingText;
        GameCanvas.showConfirmDialog(connecting);
        // Client info is sent before the name, email text and confirm text.
        Network.instance().sendClientInfo();
        Network.instance().sendThreeStrings(name, emailField.getText(), confirmField.getText());
    }

    @Override
    public final void onHide() {
        super.onHide();
    }

    /**
     * Mirrors activate but turns registeredMode on and uses the 20051 left key; unlike activate,
     * it neither checks the session key nor clears pending events.
     */
    public final void enterRegisteredMode(boolean skipTitle) {
        registeredMode = true;
        scrollOffset = -50;
        Display2.lastHeight = GameCanvas.screenHeight;
        // Level 2 is swapped for level 0; any other level is replaced by the board style chosen in
        // the constructor.
        if (GameCanvas.currentLevel == 2) {
            GameCanvas.setLevel(0);
        } else {
            GameCanvas.setLevel(Board.boardStyle);
        }
        super.activate();
        if (Display2.pendingOverlay != null) {
            Display2.pendingOverlay = null;
        }
        // A fresh DialogPanel replaces the old one only if one already exists.
        if (GameCanvas.dialogPanel != null) {
            GameCanvas.dialogPanel = new DialogPanel();
        }
        GameCanvas.useAltStatus = false;
        mainCommand = new Button(registeredCommandTag, this, 20051, null);
        leftItem = mainCommand;
    }

    /**
     * Makes sure a session value is stored, resets the scroll and mode, picks the level, activates
     * the base screen and installs the 2005 left key.
     */
    @Override
    public final void activate() {
        String existing = RecordStore2.readString(sessionKey);
        if (existing == null) {
            RecordStore2.writeString(sessionKey, Account.randomDigits());
        }
        scrollOffset = -50;
        registeredMode = false;
        Display2.lastHeight = GameCanvas.screenHeight;
        if (GameCanvas.currentLevel == 2) {
            GameCanvas.setLevel(0);
        } else {
            GameCanvas.setLevel(Board.boardStyle);
        }
        super.activate();
        if (Display2.pendingOverlay != null) {
            Display2.pendingOverlay = null;
        }
        if (GameCanvas.dialogPanel != null) {
            GameCanvas.dialogPanel = new DialogPanel();
        }
        GameCanvas.useAltStatus = false;
        String mainLabel = EncodedStrings.mainLabel;
        mainCommand = new Button(mainLabel, this, 2005, null);
        leftItem = mainCommand;
        // Only this activation path empties the shared pending event list.
        SyncVector clearEvents = Display2.pendingEvents;
        clearEvents.removeAllElements();
    }
}
