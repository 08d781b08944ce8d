/*
 * Profile and server-selection menu screen: show() sizes a centred panel, picks a three- or
 * four-row menu depending on whether a player name or pending name exists, and restores the stored
 * server. update() moves the highlight with keys or pointer and fires the matching row button,
 * while paint() draws the rows. Buttons carry numeric commands that come back through
 * handleCommand, where 1000 to 1003 belong to the rows, values of 20000 and above pick a server by
 * index, and 10001 and 10004 are confirmation results. Player name and code live in static fields
 * loaded from the record store at class load; non-empty pending values replace them and are
 * persisted at login. The server choice is stored both as an index and as a name, and the name
 * wins when restoring.
 */
package unnamed;

public final class ProfileMenu extends GameScreen implements ActionListener {
    /**
     * Name and code entered but not yet committed; an empty string means nothing is pending, and
     * cases 1003 and 10001 copy them into playerName and playerCode and then clear them.
     */
    public static String pendingName;
    public static String pendingCode;
    /**
     * Committed credentials read from the record store at class load; the static block turns a
     * null read into an empty string.
     */
    public static String playerName;
    public static String playerCode;
    /**
     * Row under the highlight: show() sets it to 0, update() moves and wraps it, and onHide() uses
     * it to pick activeButton from the current group.
     */
    private int selectedIndex = -1;
    /**
     * Panel geometry computed in show(); paint() and the pointer hit test in update() both derive
     * row positions from panelX and panelY.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    /**
     * Index into the GameMidlet per-server arrays (names, urls, shortValues, byteValues,
     * intValues), set by selectLevel.
     */
    private static int currentLevel;
    private static MenuButton primaryButton;
    private static MenuButton secondaryButton;
    private static MenuButton saveButton;
    private static MenuButton listButton;
    /**
     * Button captured in onHide() for the highlighted row; update() fires it when key 5 is
     * triggered.
     */
    private static MenuButton activeButton;
    /**
     * Row-to-button tables: group 0 has three buttons for the no-name layout, group 1 has four for
     * the named layout with the 1003 button first, and the other three buttons appear in both.
     */
    private static MenuButton[][] buttonGroups;
    /**
     * Row captions rebuilt on each show(); their count is where update() wraps the highlight.
     */
    private static String[] menuItems;
    /**
     * Record-store keys and captions, all assigned by initStrings() before the static block reads
     * any of them.
     */
    private static String levelIndexKey;
    private static String idCounterKey;
    private static String playerNameKey;
    private static String playerCodeKey;
    private static String lastLevelKey;
    private static String connectHost;
    private static String connectLabel;
    private static String seedKey;
    private static String guestPrefix;
    private static String helpLabelKey;
    private static String backLabel;
    private static String entriesLabel;

    /** Decode an obfuscated key string: strip last 2 bytes, XOR-decrypt, checksum, UTF-8. */
    private static String decodeString73(byte[] data) {
        // The last two bytes of data hold the checksum, so only the first len bytes are payload.
        int len = data.length - 2;
        byte[] buf = new byte[len];
        byte[] key = {};

        for (int i = 0; i < len; i++) {
            // Each payload byte is unmasked with a position term (i * 13) and one key byte, then a
            // second key byte is subtracted modulo 256.
            int b = (data[i] & 0xFF) ^ ((i * 13) & 0xFF) ^ (key[(i * 7 + 3) & 0xF] & 0xFF);
            buf[i] = (byte) ((b - (key[i & 0xF] & 0xFF)) & 0xFF);
        }

        // Verify 16-bit checksum
        int checksum = 0;
        // Rolling hash with multiplier 31 kept to 16 bits, compared with the trailing big-endian
        // byte pair; e.g. payload bytes 1 and 2 give 1, then 1 * 31 + 2 = 33, so the trailer must
        // be 0x00 0x21, otherwise an empty string is returned.
        for (int i = 0; i < len; i++) {
            checksum = (checksum * 31 + (buf[i] & 0xFF)) & 0xFFFF;
        }
        int expected = ((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF);
        if (checksum != expected) return "";

        // A failure while building the UTF-8 string also yields an empty string, so callers see an
        // empty value rather than an exception.
        try {
            return new String(buf, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Assigns each key and caption field from its encoded byte form.
     */
    private static void initStrings() {
        lastLevelKey = decodeString73(new byte[]{});
        levelIndexKey = decodeString73(new byte[]{});
        idCounterKey = decodeString73(new byte[]{});
        helpLabelKey = decodeString73(new byte[]{});
        backLabel = decodeString73(new byte[]{});
        seedKey = decodeString73(new byte[]{});
        guestPrefix = decodeString73(new byte[]{});
        connectHost = decodeString73(new byte[]{-106, -68, 1, 100, -119, 0, 51});
        connectLabel = decodeString73(new byte[]{});
        entriesLabel = decodeString73(new byte[]{});
        playerNameKey = decodeString73(new byte[]{});
        playerCodeKey = decodeString73(new byte[]{});
    }

    static {
        // Must come first, because the two reads below look up the stored name and code under keys
        // it sets.
        initStrings();
        playerName = RMS.readString(playerNameKey);
        playerCode = RMS.readString(playerCodeKey);
        pendingName = "";
        pendingCode = "";
        primaryButton = null;
        secondaryButton = null;
        saveButton = null;
        listButton = null;
        activeButton = null;
        buttonGroups = null;
        if (playerName == null) {
            playerName = "";
        }
        if (playerCode == null) {
            playerCode = "";
        }
    }

    /**
     * A guest is a player whose name is empty or starts with guestPrefix; a null name yields
     * false.
     */
    public static boolean isGuest() {
        if (playerName != null && (playerName.startsWith(guestPrefix) || playerName.equals(""))) {
            return true;
        }
        return false;
    }

    /**
     * Prefers the server stored by name under lastLevelKey, matched exactly against
     * GameMidlet.names, and falls back to the stored index, using 0 when that index lies outside 0
     * to names.length - 1. E.g. with three servers and no stored name, a stored index of 5 selects
     * server 0 and a stored index of 2 selects server 2.
     */
    public static void restoreLevelSelection() {
        int targetIdx = -1;
        String storedLevel = RMS.readString(lastLevelKey);
        if (storedLevel != null && !storedLevel.isEmpty()) {
            for (int i = 0; i < GameMidlet.names.length; i++) {
                if (GameMidlet.names[i].equals(storedLevel)) {
                    targetIdx = i;
                    break;
                }
            }
        }
        if (targetIdx < 0) {
            currentLevel = RMS.readInt(levelIndexKey);
            if (currentLevel < 0 || currentLevel > GameMidlet.names.length - 1) {
                targetIdx = 0;
            } else {
                targetIdx = currentLevel;
            }
        }
        selectLevel(targetIdx);
    }

    /**
     * Applies server i: drops any live connection, stores the index, copies that server's url,
     * record id and flag into GameMidlet, reloads the string table, and, when the notify box
     * exists, sets its selection to the server's intValues entry. It writes only the index, so a
     * stored name is left as it was; i must be valid for every per-server array.
     */
    private static void selectLevel(int i) {
        if (ServerConnection.getInstance().isConnected()) {
            ServerConnection.getInstance().resetConnection();
        }
        currentLevel = i;
        RMS.writeInt(levelIndexKey, i);
        GameMidlet.statusText = GameMidlet.urls[currentLevel];
        GameMidlet.recordId = GameMidlet.shortValues[currentLevel];
        GameMidlet.flag = GameMidlet.byteValues[currentLevel];
        StringConstants.initStrings(0);
        if (MainCanvas.notifyBox != null) {
            MainCanvas.notifyBox.selectedIndex = GameMidlet.intValues[currentLevel];
        }
    }

    /**
     * Also records the server name, so the next restoreLevelSelection prefers it over the index.
     */
    public static void setLevel(int i) {
        selectLevel(i);
        RMS.writeString(lastLevelKey, GameMidlet.names[currentLevel]);
    }

    @Override
    public final void handleCommand(int cmd, Object obj) {
        // Commands of 20000 and above come from the server list built in case 1002, which numbers
        // entry i as i + 20000; e.g. command 20002 selects server 2.
        if (cmd >= 20000) {
            // Server selection
            if (ServerConnection.getInstance().isConnected()) {
                ServerConnection.getInstance().resetConnection();
            }
            int idx = cmd - 20000;
            // Unlike selectLevel, this path stores both name and index, resets dismissed, sets
            // selectedIndex to idx itself rather than intValues[idx], and does not reload the
            // string table.
            MainCanvas.notifyBox.dismissed = false;
            GameMidlet.statusText = GameMidlet.urls[idx];
            GameMidlet.recordId = GameMidlet.shortValues[idx];
            GameMidlet.flag = GameMidlet.byteValues[idx];
            RMS.writeInt(levelIndexKey, idx);
            RMS.writeString(lastLevelKey, GameMidlet.names[idx]);
            MainCanvas.notifyBox.selectedIndex = idx;
        } else {
            switch (cmd) {
                case 1000:
                    // Only a guest who already has a guest name is asked to confirm; the dialog's
                    // first button sends 10001 back here and cancel sends 8882 to the canvas.
                    if (isGuest() && !playerName.equals("")) {
                        MainCanvas.showDialogPair(
                                StringConstants.confirmTitle,
                                new MenuButton(StringConstants.logoutLabel, this, 10001, null),
                                new MenuButton(StringConstants.cancelLabel, MainCanvas.instance, 8882, null));
                    } else {
                        returnToMenu();
                        // Everyone else returns to the start menu and logs in at once with the
                        // fixed "-1" identity.
                        Client.getInstance().sendLogin("-1", connectHost, connectLabel);
                    }
                    break;

                case 1001:
                    // Confirmation is asked only when a guest name exists and nothing is pending;
                    // confirming sends 10004, which clears the overlay before opening the menu
                    // screen.
                    if (isGuest() && !playerName.equals("") && pendingName.equals("")) {
                        MainCanvas.showDialogPair(
                                StringConstants.confirmTitle,
                                new MenuButton(StringConstants.clearLabel, this, 10004, null),
                                new MenuButton(StringConstants.cancelLabel, MainCanvas.instance, 8882, null));
                    } else {
                        MainCanvas.menuScreen.show();
                    }
                    break;

                case 1002: {
                    // Builds the server picker: one entry per server name with command i + 20000,
                    // then a final entries button that sends 2007.
                    SyncVector choices = new SyncVector();
                    for (int i = 0; i < GameMidlet.names.length; i++) {
                        choices.addElement(new MenuButton(GameMidlet.names[i], this, i + 20000, null));
                    }
                    choices.addElement(new MenuButton(entriesLabel, this, 2007, null));
                    MainCanvas.notifyBox.setItems(choices);
                    // Preselects the stored server only on key-driven devices, and only when the
                    // stored index is not -1.
                    if (RMS.readInt(levelIndexKey) != -1 && !MainCanvas.hasPointerEvents) {
                        MainCanvas.notifyBox.selectedIndex =
                                GameMidlet.intValues[RMS.readInt(levelIndexKey)];
                    }
                    break;
                }

                case 1003:
                    // returnToMenu runs first, then any pending name and code are committed to
                    // fields and record store, so the login below sends the new values.
                    returnToMenu();
                    if (!pendingName.equals("")) {
                        playerName = pendingName;
                        playerCode = pendingCode;
                        pendingName = "";
                        pendingCode = "";
                        RMS.writeString(playerNameKey, playerName);
                        RMS.writeString(playerCodeKey, playerCode);
                    }
                    Client.getInstance().sendLogin(playerName, playerCode, connectLabel);
                    break;

                // Command of the left soft button created in show().
                case 2006:
                    EntryListScreen2.getInstance().refresh();
                    break;

                // Reached from the last entry of the server picker.
                case 2007:
                    EntryListScreen.getInstance().show();
                    break;

                // Logout confirmed: logs in with the fixed "-1" identity first and only then
                // commits any pending name and code, so that login does not carry them.
                case 10001:
                    returnToMenu();
                    Client.getInstance().sendLogin("-1", connectHost, connectLabel);
                    if (!pendingName.equals("")) {
                        playerName = pendingName;
                        playerCode = pendingCode;
                        pendingName = "";
                        pendingCode = "";
                        RMS.writeString(playerNameKey, playerName);
                        RMS.writeString(playerCodeKey, playerCode);
                    }
                    break;

                case 10004:
                    MainCanvas.overlay = null;
                    MainCanvas.menuScreen.show();
                    break;
            }
        }
    }

    @Override
    public final void paint(ScaledGraphics g) {
        // Clears the screen to black, then centres the background image horizontally and
        // vertically around panelY + 10.
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        if (SignUpScreen.backgroundImage != null) {
            g.drawImage(SignUpScreen.backgroundImage,
                    MainCanvas.centerX - SignUpScreen.backgroundImage.getWidth() / 2,
                    panelY + 10 - SignUpScreen.backgroundImage.getHeight() / 2, 0);
        }

        // Key-driven devices need a selection in the notify box, so -1 is turned into 0 on each
        // paint.
        if (!MainCanvas.hasPointerEvents && MainCanvas.notifyBox.selectedIndex == -1) {
            MainCanvas.notifyBox.selectedIndex = 0;
        }

        // Rows start 50 pixels below the panel top, each 28 high on a 35 pixel pitch; e.g. with
        // panelY 40, row 2 spans y 160 to 188.
        int yOff = panelY + 50;
        for (int i = 0; i < menuItems.length; i++) {
            g.setColor(ButtonFrame.normalColor);
            g.fillRect(panelX + 10, yOff + i * 35, panelWidth - 20, 28);
            ButtonFrame.fillFrame(panelX + 10, yOff + i * 35, panelWidth - 20, 28, g);

            // The highlighted row is filled a second time in the selected colour over the normal
            // fill.
            if (i == selectedIndex) {
                g.setColor(ButtonFrame.selectedColor);
                g.fillRect(panelX + 10, yOff + i * 35, panelWidth - 20, 28);
                ButtonFrame.fillFrame(panelX + 10, yOff + i * 35, panelWidth - 20, 28, g);
            }

            if (i < menuItems.length) {
                // With no name the server caption is row 2; with a name a leading row is added, so
                // the server moves to row 3 and row 0 shows the name.
                if (playerName.equals("") && pendingName.equals("")) {
                    if (i == 2) {
                        // The stored index is used directly into names; show() keeps it in range
                        // through restoreLevelSelection, which writes only valid indices.
                        String serverName = GameMidlet.names[RMS.readInt(levelIndexKey)];
                        BitmapFont.fontCaption.drawText(g,
                                menuItems[i] + serverName,
                                panelX + panelWidth / 2, yOff + i * 35 + 8, 2);
                    } else {
                        BitmapFont.fontCaption.drawText(g,
                                menuItems[i], panelX + panelWidth / 2, yOff + i * 35 + 8, 2);
                    }
                } else {
                    if (i == 0) {
                        // A pending name takes precedence; a guest-prefixed committed name shows
                        // nothing after the caption.
                        String nameDisplay = !pendingName.equals("")
                                ? ": " + pendingName
                                : (playerName.startsWith(guestPrefix) ? "" : ": " + playerName);
                        BitmapFont.fontCaption.drawText(g,
                                menuItems[i] + nameDisplay, panelX + panelWidth / 2, yOff + i * 35 + 8, 2);
                    } else if (i == 3) {
                        String serverName = GameMidlet.names[RMS.readInt(levelIndexKey)];
                        BitmapFont.fontCaption.drawText(g,
                                menuItems[i] + serverName, panelX + panelWidth / 2, yOff + i * 35 + 8, 2);
                    } else {
                        BitmapFont.fontCaption.drawText(g,
                                menuItems[i], panelX + panelWidth / 2, yOff + i * 35 + 8, 2);
                    }
                }
            }
        }

        // The soft-key frame is drawn only while no dialog overlay is up.
        if (MainCanvas.overlay == null) {
            ButtonFrame.drawFrame(g, super.leftButton, fireButton, reset);
        }
        super.paint(g);
    }

    @Override
    public final void show() {
        // Seeds the id counter at 0 when the stored value is negative.
        if (RMS.readInt(idCounterKey) < 0) {
            RMS.writeInt(idCounterKey, 0);
        }
        EffectTypes.layoutHeight = MainCanvas.screenHeight;
        // Layout type 2 is replaced by 0; otherwise the current MapInfo.variant is applied, and a
        // fresh variant is rolled after super.show().
        if (MainCanvas.layoutType == 2) {
            MainCanvas.setLayoutType(0);
        } else {
            MainCanvas.setLayoutType(MapInfo.variant);
        }
        super.show();
        if (EffectTypes.pendingView != null) {
            EffectTypes.pendingView = null;
        }
        // The new variant is the clock modulo 9, giving 0 to 8, with 5 and 6 folded into 4; e.g. a
        // time of 1000014 ms gives 6, stored as 4.
        MapInfo.variant = (byte) (System.currentTimeMillis() % 9);
        if (MapInfo.variant == 5 || MapInfo.variant == 6) {
            MapInfo.variant = 4;
        }
        EffectTypes.refreshLayout(true);
        EffectTypes.frameBudget = 100;
        // The default panel is 170 by 175; a 128 wide or a 208-or-less tall screen gets 126 by
        // 160, and a screen 250 or less tall moves it up 10 more. E.g. a 240 by 320 screen gives
        // panelX 120 - 85 = 35 and panelY 160 - 87 = 73.
        panelWidth = 170;
        panelHeight = 175;
        if (MainCanvas.screenWidth == 128 || MainCanvas.screenHeight <= 208) {
            panelWidth = 126;
            panelHeight = 160;
        }
        panelX = MainCanvas.screenWidth / 2 - panelWidth / 2;
        panelY = MainCanvas.screenHeight / 2 - panelHeight / 2;
        if (MainCanvas.screenHeight <= 250) {
            panelY -= 10;
        }
        // Soft buttons: reset goes to the canvas with command 8885, the left button sends 2006
        // here, and fireButton is left empty.
        reset = new MenuButton(helpLabelKey, MainCanvas.instance, 8885, null);
        super.leftButton = new MenuButton(backLabel, this, 2006, null);
        fireButton = null;
        selectedIndex = 0;
        // On touch screens at least 320 wide the reset button moves 88 pixels right of centre.
        if (MainCanvas.hasPointerEvents && MainCanvas.screenWidth >= 320) {
            reset.x = MainCanvas.screenWidth / 2 + 88;
        }
        // Row buttons are built once and reused on later shows; touch devices get empty labels.
        if (primaryButton == null) {
            primaryButton = new MenuButton(MainCanvas.hasPointerEvents ? "" : StringConstants.buttonLabel,
                    this, 1000, null);
            secondaryButton = new MenuButton(MainCanvas.hasPointerEvents ? "" : StringConstants.buttonLabel,
                    this, 1001, null);
            listButton = new MenuButton(MainCanvas.hasPointerEvents ? "" : StringConstants.buttonLabel,
                    this, 1002, null);
            saveButton = new MenuButton(MainCanvas.hasPointerEvents ? "" : StringConstants.buttonLabel,
                    this, 1003, null);
            buttonGroups = new MenuButton[][]{
                    {primaryButton, secondaryButton, listButton},
                    {saveButton, primaryButton, secondaryButton, listButton}
            };
        }
        // Captions must line up with buttonGroups: three rows matching group 0 when no name
        // exists, four matching group 1 otherwise, using the same test as update, paint and
        // onHide.
        if ((playerName == null || playerName.equals("")) && pendingName.equals("")) {
            menuItems = new String[]{
                    StringConstants.createLabel, StringConstants.optionsLabel, StringConstants.infoLabel
            };
        } else {
            menuItems = new String[]{
                    StringConstants.logoutLabel, StringConstants.createLabel,
                    StringConstants.optionsLabel, StringConstants.infoLabel
            };
        }
        // Restores the server selection each time the screen opens.
        restoreLevelSelection();
        // A random 12-digit id is stored under seedKey only if none is stored yet.
        if (RMS.readString(seedKey) == null) {
            RMS.writeString(seedKey, generateRandomId());
        }
    }

    @Override
    public final void onHide() {
        // Captures the button for the highlighted row from the group matching the current layout;
        // an out-of-range row leaves activeButton unchanged.
        if (playerName.equals("") && pendingName.equals("")) {
            if (selectedIndex >= 0 && selectedIndex < buttonGroups[0].length) {
                activeButton = buttonGroups[0][selectedIndex];
            }
        } else {
            if (selectedIndex >= 0 && selectedIndex < buttonGroups[1].length) {
                activeButton = buttonGroups[1][selectedIndex];
            }
        }
        // frameBudget rises by one per hide and wraps back to 100 once it passes screenWidth * 3 +
        // 100; e.g. on a 240 wide screen it resets after exceeding 820.
        EffectTypes.frameBudget++;
        if (EffectTypes.frameBudget > MainCanvas.screenWidth * 3 + 100) {
            EffectTypes.frameBudget = 100;
        }
        super.onHide();
    }

    /**
     * Sends device info with 5 only when not yet connected, then shows the start menu.
     */
    private void returnToMenu() {
        if (!ServerConnection.getInstance().connected) {
            MainCanvas.sendDeviceInfo(5);
        }
        MainCanvas.showStartMenu();
    }

    /**
     * Appends one MathUtil.randomInRange(0, 9) result per position for 12 positions; string
     * concatenation keeps leading zeros.
     */
    public static String generateRandomId() {
        String id = "";
        for (int i = 0; i < 12; i++) {
            String digit = Integer.toString(MathUtil.randomInRange(0, 9));
            id = id + digit;
        }
        return id;
    }

    @Override
    public final void update() {
        // Keys 2 and 4 move up and keys 8 and 6 move down, wrapping at both ends; e.g. with four
        // rows, up from row 0 goes to row 3.
        if (MainCanvas.keyTriggered[2] || MainCanvas.keyTriggered[4]) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = menuItems.length - 1;
            }
        } else if (MainCanvas.keyTriggered[8] || MainCanvas.keyTriggered[6]) {
            selectedIndex++;
            if (selectedIndex > menuItems.length - 1) {
                selectedIndex = 0;
            }
        }

        // A pointer inside a 170 high band starting 45 below panelY maps to a row in 35 pixel
        // steps, e.g. pointerY at panelY + 120 gives 75 / 35 = row 2; the button for selectedIndex
        // fires whether or not the pointer is held, and an index past the group is ignored.
        if (MainCanvas.pointerActive) {
            int yTop = panelY + 45;
            if (MainCanvas.isPointerInside(panelX + 10, yTop, panelWidth - 10, 170)) {
                if (MainCanvas.pointerHeld) {
                    selectedIndex = (MainCanvas.pointerY - yTop) / 35;
                }
                if (playerName.equals("") && pendingName.equals("")) {
                    if (selectedIndex >= 0 && selectedIndex < buttonGroups[0].length) {
                        buttonGroups[0][selectedIndex].fire();
                    }
                } else if (selectedIndex >= 0 && selectedIndex < buttonGroups[1].length) {
                    buttonGroups[1][selectedIndex].fire();
                }
            }
        }

        // Key 5 fires the button captured in onHide and clears its flag so the same press does not
        // fire again.
        if (MainCanvas.keyTriggered[5] && activeButton != null) {
            activeButton.fire();
            MainCanvas.keyTriggered[5] = false;
        }

        super.update();
        MainCanvas.clearKeyFlags();
    }
}
