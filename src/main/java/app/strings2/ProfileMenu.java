/*
 * Profile and server selection screen whose state is mostly static, so it survives between shows.
 * Class initialization loads the saved player name and key from RMS. enterFullScreen then lays out
 * a centred panel, creates the buttons and picks either 3 or 4 row labels, depending on whether a
 * current or pending name exists. handleInput and onHide map the selected row to the matching row
 * of menuItems, and fired buttons return command codes to handleCommand. There, credentials are
 * sent, pending credentials are committed, and server entries numbered from 20000 are chosen and
 * persisted.
 */
package app.strings2;

public final class ProfileMenu extends GameScreen implements ActionListener {
    /**
     * Captured in onHide from the current row and fired later in handleInput when key 5 is tapped.
     */
    private static Button selectedItem;
    /**
     * Panel geometry is recomputed in each enterFullScreen; selectedIndex starts at -1 until the
     * first show sets it to 0.
     */
    private int panelX,
                panelY,
                panelWidth,
                panelHeight,
                selectedIndex = -1;
    /**
     * Holds 3 labels when no current or pending name exists, otherwise 4, and must stay in step
     * with the menuItems row used for input.
     */
    private static String[] menuLabels;
    private static String titleText;
    private static String backLabel;
    /**
     * Row 0 holds three buttons for the nameless layout, and row 1 puts the save button first for
     * the four-row layout.
     */
    private static Button[][] menuItems;
    /**
     * Never null after class initialization, because a missing RMS value is replaced with an empty
     * string.
     */
    public static String playerName;
    private static String lastLevelNameKey,
                          entriesLabel,
                          firstRunKey,
                          guestPrefix,
                          levelIndexKey,
                          playerNameKey,
                          playerKeyKey,
                          connectTitle,
                          guestKey,
                          randomCodeKey;
    private static Button startItem,
                          resumeItem,
                          saveItem,
                          levelItem;
    /**
     * A non-empty pendingName switches the menu to the four-row layout and is copied into
     * playerName and playerKey by commands 1003 and 10001.
     */
    public static String playerKey,
                         pendingName,
                         pendingKey;
    private static int levelIndex;

    static {
        // Must run first because the RMS lookups below use the decoded key names.
        initStrings();
        playerName = RMS.getString(playerNameKey);
        playerKey = RMS.getString(playerKeyKey);
        pendingName = "";
        pendingKey = "";
        startItem = null;
        resumeItem = null;
        saveItem = null;
        levelItem = null;
        selectedItem = null;
        menuItems = null;
        if (playerName == null)
            playerName = "";
        if (playerKey == null)
            playerKey = "";
    }

    // Decodes an obfuscated string constant; the last two bytes hold a checksum, "" is returned on mismatch.
    private static String openStream(byte[] bytes) {
        // Excludes the two trailing checksum bytes.
        int length = bytes.length - 2;
        byte[] decoded = new byte[length];
        byte[] keyBytes = {};
        for (int index = 0; index < length; index++) {
            decoded[index] = (byte) ((((bytes[index] & 0xff ^ (index * 13 & 0xff)) & 0xff)
                    ^ (keyBytes[index * 7 + 3 & 0xf] & 0xff))
                    - (keyBytes[index & 0xf] & 0xff) & 0xff);
        }

        int checksum = 0;
        for (int k = 0; k < length; k++) {
            // Rolling hash kept to 16 bits; decoded bytes 1 and 2 give 0*31+1=1, then 1*31+2=33.
            checksum = checksum * 31 + (decoded[k] & 0xff) & 0xffff;
        }

        // The stored checksum is read big-endian from the last two input bytes.
        if (checksum != ((bytes[length] & 0xff) << 8 | bytes[length + 1] & 0xff))
            return "";

        try {
            return new String(decoded, 0, length, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    @Override
    public final void paint(ScaledGraphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Actions.screenWidth, Actions.screenHeight);
        if (AccountScreen.background != null)
            g.drawImage(
                    AccountScreen.background,
                    Actions.centerX - AccountScreen.background.getWidth() / 2,
                    panelY + 10 - AccountScreen.background.getHeight() / 2,
                    0
            );

        // Without touch, a selection is forced so the message box can be driven by keys.
        if (!Actions.touchSupported && Actions.messageBox.selectedIndex == -1)
            Actions.messageBox.selectedIndex = 0;

        // Rows start 50 below the panel top on a 35-pixel pitch and are 28 tall; row 2 begins at
        // panelY+120.
        int top = panelY + 50;
        for (int index = 0; index < menuLabels.length; index++) {
            g.setColor(Background.itemColor);
            g.fillRect(panelX + 10, top + index * 35, panelWidth - 20, 28);
            Background.drawFrame(panelX + 10, top + index * 35, panelWidth - 20, 28, g);
            if (index == selectedIndex) {
                g.setColor(Background.highlightColor);
                g.fillRect(panelX + 10, top + index * 35, panelWidth - 20, 28);
                Background.drawFrame(panelX + 10, top + index * 35, panelWidth - 20, 28, g);
            }

            if (index < menuLabels.length) {
                // In the nameless layout, row 2 appends the selected server name. With a name,
                // rows shift down by one: row 0 shows the name, and row 3 shows the server.
                if (playerName.equals("") && pendingName.equals("")) {
                    if (index == 2) {
                        // The server name is looked up by the level index stored under
                        // levelIndexKey.
                        String friendName = GameMidlet.friendNames[RMS.getInt(levelIndexKey)];
                        BitmapFont.Large.drawText(
                                g,
                                menuLabels[index] + friendName,
                                panelX + panelWidth / 2,
                                top + index * 35 + 8,
                                2
                        );
                    } else {
                        BitmapFont.Large.drawText(
                                g,
                                menuLabels[index],
                                panelX + panelWidth / 2,
                                top + index * 35 + 8,
                                2
                        );
                    }
                } else if (index == 0) {
                    // With pendingName "Bob" the label ends in ": Bob"; otherwise a guest-prefixed
                    // playerName shows the bare label, and any other name is appended.
                    BitmapFont.Large.drawText(
                            g,
                            menuLabels[index]
                                    + (!pendingName.equals("")
                                    ? ": " + pendingName
                                    : playerName.startsWith(guestPrefix)
                                    ? ""
                                    : ": " + playerName),
                            panelX + panelWidth / 2,
                            top + index * 35 + 8,
                            2
                    );
                } else if (index == 3) {
                    String friendName = GameMidlet.friendNames[RMS.getInt(levelIndexKey)];
                    BitmapFont.Large.drawText(
                            g,
                            menuLabels[index] + friendName,
                            panelX + panelWidth / 2,
                            top + index * 35 + 8,
                            2
                    );
                } else {
                    BitmapFont.Large.drawText(
                            g,
                            menuLabels[index],
                            panelX + panelWidth / 2,
                            top + index * 35 + 8,
                            2
                    );
                }
            }
        }

        // Soft keys are hidden while a popup is open.
        if (Actions.popupScreen == null)
            Background.drawSoftKeys(g, super.leftButton, centerButton, pauseButton);

        super.paint(g);
    }

    @Override
    public final void handleCommand(int command, Object ignored) {
        // Codes from 20000 come from the server list built in case 1002; code 20003 selects entry
        // 3. Unlike setLevel, this path leaves levelIndex and StringTable unchanged.
        if (command >= 20000) {
            if (ConnectionManager.getInstance().isConnected())
                ConnectionManager.getInstance().disconnect();

            int index = command - 20000;
            Actions.messageBox.visible = false;
            GameMidlet.pendingUrl = GameMidlet.friendIds[index];
            GameMidlet.serverPort = GameMidlet.friendLevels[index];
            GameMidlet.loadMode = GameMidlet.friendFlags[index];
            RMS.putInt(levelIndexKey, index);
            RMS.putString(lastLevelNameKey, GameMidlet.friendNames[index]);
            Actions.messageBox.selectedIndex = index;
        } else {
            switch (command) {
                case 1000:
                    // A named guest must confirm through command 10001; otherwise the guest login
                    // is sent at once.
                    if (isGuest() && !playerName.equals("")) {
                        Actions.showDialogTwo(
                                StringTable.confirmTitle,
                                new Button(StringTable.changeLabel, this, 10001, null),
                                new Button(StringTable.cancelLabel, Actions.instance, 8882, null)
                        );
                    } else {
                        resetToMenu();
                        PacketSender.getInstance().sendLoginCredentials("-1", guestKey, connectTitle);
                        return;
                    }
                    break;
                case 1001:
                    // A named guest with no pending name must confirm through command 10004 before
                    // leaving.
                    if (isGuest() && !playerName.equals("") && pendingName.equals("")) {
                        Actions.showDialogTwo(
                                StringTable.confirmTitle,
                                new Button(StringTable.warningTitle, this, 10004, null),
                                new Button(StringTable.cancelLabel, Actions.instance, 8882, null)
                        );
                    } else {
                        Actions.mainMenuScreen.enterFullScreen();
                    }
                    return;
                case 1002:
                    ProfileMenu self = this;
                    ItemList items = new ItemList();
                    for (int index = 0; index < GameMidlet.friendNames.length; index++) {
                        items.addElement(new Button(GameMidlet.friendNames[index], self, index + 20000, null));
                    }
                    // The extra entry after the server list opens EntryScreen through command
                    // 2007.
                    items.addElement(new Button(entriesLabel, self, 2007, null));
                    Actions.messageBox.setItems(items);
                    // Preselection uses friendScores at the stored index, and only on devices
                    // without touch.
                    if (RMS.getInt(levelIndexKey) != -1 && !Actions.touchSupported)
                        Actions.messageBox.selectedIndex = GameMidlet.friendScores[RMS.getInt(levelIndexKey)];
                    break;
                case 1003:
                    resetToMenu();
                    // Pending credentials are committed before the login call, so the new name and
                    // key are the ones sent and saved.
                    if (!pendingName.equals("")) {
                        playerName = pendingName;
                        playerKey = pendingKey;
                        pendingName = "";
                        pendingKey = "";
                        RMS.putString(playerNameKey, playerName);
                        RMS.putString(playerKeyKey, playerKey);
                    }

                    PacketSender.getInstance().sendLoginCredentials(playerName, playerKey, connectTitle);
                    return;
                case 2006:
                    ServerListScreen.getInstance().refresh();
                    break;
                case 2007:
                    EntryScreen.getInstance().show();
                    break;
                case 10001:
                    resetToMenu();
                    // The guest login goes out first; the pending credentials are then only stored
                    // for later use.
                    PacketSender.getInstance().sendLoginCredentials("-1", guestKey, connectTitle);
                    if (!pendingName.equals("")) {
                        playerName = pendingName;
                        playerKey = pendingKey;
                        pendingName = "";
                        pendingKey = "";
                        RMS.putString(playerNameKey, playerName);
                        RMS.putString(playerKeyKey, playerKey);
                    }
                    break;
                case 10004:
                    // The popup is cleared before switching screens, so it is not left over the
                    // main menu.
                    Actions.popupScreen = null;
                    Actions.mainMenuScreen.enterFullScreen();
                    break;
            }
        }
    }

    /**
     * level must be a valid index into the GameMidlet friend arrays. Any open connection is
     * dropped before the connection settings change.
     */
    private static void setLevel(int level) {
        if (ConnectionManager.getInstance().isConnected())
            ConnectionManager.getInstance().disconnect();

        levelIndex = level;
        RMS.putInt(levelIndexKey, level);
        GameMidlet.pendingUrl = GameMidlet.friendIds[levelIndex];
        GameMidlet.serverPort = GameMidlet.friendLevels[levelIndex];
        GameMidlet.loadMode = GameMidlet.friendFlags[levelIndex];
        StringTable.loadStrings(0);
        if (Actions.messageBox != null)
            Actions.messageBox.selectedIndex = GameMidlet.friendScores[levelIndex];
    }

    public static void restoreLevel() {
        String storedName = RMS.getString(lastLevelNameKey);
        int index = -1;
        // Matching by the stored name finds the entry even if its position in friendNames has
        // moved.
        if (storedName != null && !storedName.isEmpty()) {
            for (int k = 0; k < GameMidlet.friendNames.length; k++) {
                if (GameMidlet.friendNames[k].equals(storedName)) {
                    index = k;
                    break;
                }
            }
        }

        // Falls back to the stored index when it is in range, otherwise to 0; with 5 entries, a
        // stored index of 7 becomes 0.
        if (index < 0) {
            levelIndex = RMS.getInt(levelIndexKey);
            if (levelIndex >= 0 && levelIndex <= GameMidlet.friendNames.length - 1) {
                index = levelIndex;
            } else {
                index = 0;
            }
        }

        setLevel(index);
    }

    /**
     * Also saves the entry name, so the next restoreLevel matches it by name.
     */
    public static void selectLevel(int level) {
        setLevel(level);
        RMS.putString(lastLevelNameKey, GameMidlet.friendNames[levelIndex]);
    }

    public static boolean isGuest() {
        // An empty name counts as a guest, but null does not.
        return playerName != null && (playerName.startsWith(guestPrefix) || playerName.equals(""));
    }

    @Override
    public final void onHide() {
        // Picks the button with the same row rule as handleInput, so a later key 5 fires the row
        // that was shown.
        if (playerName.equals("") && pendingName.equals("")) {
            if (selectedIndex >= 0 && selectedIndex < menuItems[0].length)
                selectedItem = menuItems[0][selectedIndex];
        } else if (selectedIndex >= 0 && selectedIndex < menuItems[1].length) {
            selectedItem = menuItems[1][selectedIndex];
        }

        // The tick counter wraps back to 100 once it passes screenWidth*3+100; on a 240-wide
        // screen, that happens after 820.
        if (++EffectTypes.tickCounter > Actions.screenWidth * 3 + 100)
            EffectTypes.tickCounter = 100;

        super.onHide();
    }

    public static String randomDigits() {
        String digits = "";
        // Builds a 12-character string by appending one randomRange(0, 9) value per pass.
        for (int i = 0; i < 12; i++) {
            String digit = Integer.toString(MathUtil.randomRange(0, 9));
            digits = digits + digit;
        }

        return digits;
    }

    @Override
    public final void enterFullScreen() {
        // A negative stored value is reset to 0.
        if (RMS.getInt(firstRunKey) < 0) {
            RMS.putInt(firstRunKey, 0);
        }

        EffectTypes.lastScreenHeight = Actions.screenHeight;
        // This selection reads themeSeed before it is re-rolled below, so it uses the previous
        // show's value.
        if (Actions.themeIndex == 2) {
            Actions.selectLevel(0);
        } else {
            Actions.selectLevel(GameState.themeSeed);
        }

        super.enterFullScreen();
        if (EffectTypes.cachedScreen != null) {
            EffectTypes.cachedScreen = null;
        }

        // The current time modulo 9 gives 0 to 8, and 5 and 6 are replaced with 4.
        if ((GameState.themeSeed = (byte) (int) (System.currentTimeMillis() % 9L)) == 5
                || GameState.themeSeed == 6) {
            GameState.themeSeed = 4;
        }

        EffectTypes.setActive(true);
        EffectTypes.tickCounter = 100;
        panelWidth = 170;
        panelHeight = 175;
        // Small screens use a 126x160 panel; otherwise, on a 240x320 screen, the 170x175 panel
        // lands at (35, 73).
        if (Actions.screenWidth == 128 || Actions.screenHeight <= 208) {
            panelWidth = 126;
            panelHeight = 160;
        }

        panelX = Actions.screenWidth / 2 - panelWidth / 2;
        panelY = Actions.screenHeight / 2 - panelHeight / 2;
        if (Actions.screenHeight <= 250)
            panelY -= 10;

        pauseButton = new Button(titleText, Actions.instance, 8885, null);
        // The left soft key returns command 2006, which refreshes the server list.
        super.leftButton = new Button(backLabel, this, 2006, null);
        centerButton = null;
        selectedIndex = 0;
        if (Actions.touchSupported && Actions.screenWidth >= 320)
            pauseButton.x = Actions.screenWidth / 2 + 88;

        // Buttons are created once and reused on later shows; touch devices get empty labels.
        if (startItem == null) {
            startItem = new Button(Actions.touchSupported ? "" : StringTable.okLabel, this, 1000, null);
            resumeItem = new Button(Actions.touchSupported ? "" : StringTable.okLabel, this, 1001, null);
            levelItem = new Button(Actions.touchSupported ? "" : StringTable.okLabel, this, 1002, null);
            saveItem = new Button(Actions.touchSupported ? "" : StringTable.okLabel, this, 1003, null);
            menuItems = new Button[][]{
                    {startItem, resumeItem, levelItem},
                    {saveItem, startItem, resumeItem, levelItem}
            };
        }

        // The label count chosen here decides which menuItems row input uses, because both checks
        // test for a current or pending name.
        if ((playerName != null && !playerName.equals("")) || !pendingName.equals("")) {
            menuLabels = new String[]{
                    StringTable.changeLabel,
                    StringTable.createLabel,
                    StringTable.deleteLabel,
                    StringTable.logoutLabel
            };
        } else {
            menuLabels = new String[]{
                    StringTable.createLabel,
                    StringTable.deleteLabel,
                    StringTable.logoutLabel
            };
        }

        restoreLevel();
        // The random code is generated only once and then kept in RMS.
        if (RMS.getString(randomCodeKey) == null) {
            RMS.putString(randomCodeKey, randomDigits());
        }
    }

    @Override
    public final void handleInput() {
        // Key flags 2 and 4 move up and 8 and 6 move down, wrapping; with 3 labels, moving up from
        // 0 gives 2.
        if (Actions.keyTapFlags[2] || Actions.keyTapFlags[4]) {
            selectedIndex--;
            if (selectedIndex < 0)
                selectedIndex = menuLabels.length - 1;
        } else if (Actions.keyTapFlags[8] || Actions.keyTapFlags[6]) {
            selectedIndex++;
            if (selectedIndex > menuLabels.length - 1)
                selectedIndex = 0;
        }

        if (Actions.pointerPending && Actions.isPointerInside(panelX + 10, panelY + 45, panelWidth - 10, 170)) {
            // With 35-pixel rows, a touch at panelY+45+80 selects row 2. Without an active touch,
            // the earlier selection is fired.
            if (Actions.touchActive)
                selectedIndex = (Actions.pointerY - (panelY + 45)) / 35;

            if (playerName.equals("") && pendingName.equals("")) {
                // A row outside the active button row is ignored instead of firing.
                if (selectedIndex >= 0 && selectedIndex < menuItems[0].length)
                    menuItems[0][selectedIndex].fireAction();
            } else if (selectedIndex >= 0 && selectedIndex < menuItems[1].length) {
                menuItems[1][selectedIndex].fireAction();
            }
        }

        if (Actions.keyTapFlags[5] && selectedItem != null) {
            selectedItem.fireAction();
            // Clearing the flag keeps the same tap from firing the item again.
            Actions.keyTapFlags[5] = false;
        }

        super.handleInput();
        // Flags are cleared only after the base class has processed them.
        Actions.clearKeyFlags();
    }

    /**
     * Each key and label is decoded once at class load.
     */
    private static void initStrings() {
        lastLevelNameKey = openStream(new byte[]{});
        levelIndexKey = openStream(new byte[]{});
        firstRunKey = openStream(new byte[]{});
        titleText = openStream(new byte[]{});
        backLabel = openStream(new byte[]{});
        randomCodeKey = openStream(new byte[]{});
        guestPrefix = openStream(new byte[]{});
        guestKey = openStream(new byte[]{-106, -68, 1, 100, -119, 0, 51});
        connectTitle = openStream(new byte[]{});
        entriesLabel = openStream(new byte[]{});
        playerNameKey = openStream(new byte[]{});
        playerKeyKey = openStream(new byte[]{});
    }

    private void resetToMenu() {
        // Status 5 is reported only when there is no connection, and then the default dialog is
        // shown; every login path calls this first.
        if (!ConnectionManager.getInstance().connected) {
            Actions.reportStatus(5);
        }

        Actions.showDefaultDialog();
    }
}
