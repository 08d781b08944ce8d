/*
 * Drives the start menu screen. activate lays out a centered panel, builds the row labels and the
 * shared menu items, and restores the saved level choice; render and handleInput then draw the
 * rows and turn keys or pointer taps into actions. There are two layouts: three rows when neither
 * a player name nor a pending name is set, and four rows otherwise, with itemGroups holding the
 * matching actions. onAction handles the resulting commands, such as registering, opening the main
 * menu, picking a level from a list and opening save slots. The player name, password and level
 * choice live in static fields and are persisted through RMS under keys that decodeString produces
 * at class initialization.
 */
package game.core;

public final class GameMenu extends MainScreen3 implements Listener {
    private static String bannerKey;
    /**
     * Credentials entered but not yet committed; command 1003 or 10001 moves them into
     * playerName/playerPassword and persists them.
     */
    public static String pendingPassword;
    private static String initKey;

    private static String backKey;
    private static String serverAddressKey;
    private static String serverKey;
    private static String levelIndexKey;
    private static String lastLevelNameKey;

    /**
     * Committed credentials, loaded from RMS at class init; null reads are replaced with "" there.
     */
    public static String playerName;
    public static String playerPassword;

    static String playerNameKey;
    static String playerPasswordKey;

    public static String pendingName;
    private static String seedKey;
    /**
     * Names starting with this prefix count as guests in isGuest and are hidden in the first row's
     * label.
     */
    private static String guestPrefix;

    private static MenuItem2 loginItem;
    private static MenuItem2 startItem;
    private static MenuItem2 saveItem;
    private static MenuItem2 levelsItem;
    private static MenuItem2 activeItem;
    /**
     * Group 0 holds the three-row actions used when no name is set; group 1 holds the four-row
     * actions with saveItem first. Both are indexed by selectedIndex.
     */
    private static MenuItem2[][] itemGroups;

    private static String saveSlotsLabel;

    /**
     * Labels of the rows currently shown; its length bounds the wrap-around of selectedIndex in
     * handleInput.
     */
    private static String[] itemLabels;
    /**
     * Index into GameMidlet's parallel record arrays (recordNames, recordValues, recordScores,
     * recordLevels, recordCounts).
     */
    private static int levelIndex;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int selectedIndex;

    public GameMenu() {
        selectedIndex = -1;
    }

    // Decodes a stored string; the last two bytes hold a checksum of the decoded text.
    private static String decodeString(byte[] encoded) {
        // Input shorter than the two checksum bytes yields an empty string.
        if (encoded.length < 2) return "";
        int length = encoded.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = {};
        if (key.length == 0) return "";
        for (int i = 0; i < length; i++) {
            // Each byte is XORed with (i*13)&0xFF and with the key byte at (i*7+3)&15, then the
            // key byte at i&15 is subtracted, all masked to 8 bits; both key indexes wrap every 16
            // bytes.
            decoded[i] = (byte) ((((encoded[i] & 0xFF) ^ ((i * 13) & 0xFF)) ^ (key[(i * 7 + 3) & 15] & 0xFF)) - (key[i & 15] & 0xFF) & 0xFF);
        }
        int checksum = 0;
        for (int i = 0; i < length; i++) {
            // Rolling hash over the decoded bytes, kept to 16 bits; e.g. the bytes 1 and 2 give
            // 0*31+1 = 1, then 1*31+2 = 33.
            checksum = (checksum * 31 + (decoded[i] & 0xFF)) & 0xFFFF;
        }
        // The stored checksum is big-endian in the last two bytes; a mismatch returns "" instead
        // of garbled text.
        if (checksum != ((encoded[length] & 0xFF) << 8 | (encoded[length + 1] & 0xFF))) {
            return "";
        }
        try {
            return new String(decoded, 0, length, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    @Override
    public final void render(Graphics2 g) {
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (AccountScreen.logoImage != null) {
            g.drawImage(AccountScreen.logoImage, GameScreen.halfWidth - AccountScreen.logoImage.getWidth() / 2, panelY + 10 - AccountScreen.logoImage.getHeight() / 2, 0);
        }
        // Without a pointer, keys need a highlighted message-box entry to move from, so the first
        // entry is highlighted.
        if (!GameScreen.hasPointer && GameScreen.messageBox.selectedIndex == -1) GameScreen.messageBox.selectedIndex = 0;
        int startY = panelY + 50;
        // Rows are 28 px tall at a 35 px pitch, starting 50 px below the panel top; the selected
        // row is filled again in the highlight color over the base fill.
        for (int i = 0; i < itemLabels.length; i++) {
            g.setColor(Colors.buttonColor);
            g.fillRect(panelX + 10, startY + i * 35, panelWidth - 20, 28);
            Colors.drawFrame(panelX + 10, startY + i * 35, panelWidth - 20, 28, g);
            if (i == selectedIndex) {
                g.setColor(Colors.selectedButtonColor);
                g.fillRect(panelX + 10, startY + i * 35, panelWidth - 20, 28);
                Colors.drawFrame(panelX + 10, startY + i * 35, panelWidth - 20, 28, g);
            }
            if (i < itemLabels.length) {
                // With no name the level label sits in row 2; once a name exists a continue row is
                // prepended, so the level label moves to row 3.
                if (playerName.equals("") && pendingName.equals("")) {
                    if (i == 2) {
                        String levelName = GameMidlet.recordNames[levelIndex];
                        BitmapFont.fontF.drawString(g, itemLabels[i] + levelName, panelX + panelWidth / 2, startY + i * 35 + 8, 2);
                    } else {
                        BitmapFont.fontF.drawString(g, itemLabels[i], panelX + panelWidth / 2, startY + i * 35 + 8, 2);
                    }
                } else if (i == 0) {
                    // A pending name takes precedence over the stored one; a guest name shows
                    // nothing, so only real names appear after the colon.
                    String displayName = pendingName.equals("") ? (playerName.startsWith(guestPrefix) ? "" : ": " + playerName) : ": " + pendingName;
                    BitmapFont.fontF.drawString(g, itemLabels[i] + displayName, panelX + panelWidth / 2, startY + i * 35 + 8, 2);
                } else if (i == 3) {
                    String levelName = GameMidlet.recordNames[levelIndex];
                    BitmapFont.fontF.drawString(g, itemLabels[i] + levelName, panelX + panelWidth / 2, startY + i * 35 + 8, 2);
                } else {
                    BitmapFont.fontF.drawString(g, itemLabels[i], panelX + panelWidth / 2, startY + i * 35 + 8, 2);
                }
            }
        }
        // Soft buttons are not drawn while an overlay is showing.
        if (GameScreen.overlay == null) {
            Colors.drawButtons(g, super.leftButton, centerButton, rightButton);
        }
        super.render(g);
    }

    @Override
    public final void onAction(int cmd, Object data) {
        // Commands from 20000 upward select an entry of the list by index
        if (cmd >= 20000) {
            // Any open connection is closed before the chosen record's values are copied into
            // GameMidlet.
            if (SocketSession.getInstance().isConnected()) {
                SocketSession.getInstance().disconnect();
            }
            int levelIdx = cmd - 20000;
            GameScreen.messageBox.visible = false;
            GameMidlet.extraText = GameMidlet.recordValues[levelIdx];
            GameMidlet.appId = GameMidlet.recordScores[levelIdx];
            GameMidlet.mode = GameMidlet.recordLevels[levelIdx];
            levelIndex = levelIdx;
            // Both the index and the name are stored; loadSelectedLevel tries the name first, so
            // the choice still resolves if the index no longer matches.
            RMS.writeInt(levelIndexKey, levelIdx);
            RMS.writeString(lastLevelNameKey, GameMidlet.recordNames[levelIdx]);
            GameScreen.messageBox.selectedIndex = levelIdx;
        } else {
            switch (cmd) {
                case 1000: {
                    // A guest with a stored name gets a confirmation first; confirming comes back
                    // as command 10001, which sends the same registration and then commits any
                    // pending credentials.
                    if (isGuest() && !playerName.equals("")) {
                        GameScreen.showDialogWithButtons(StringTable.confirmText, new MenuItem2(StringTable.continueText, this, 10001, null), new MenuItem2(StringTable.cancelText, GameScreen.instance, 8882, null));
                        return;
                    }
                    leaveGame();
                    ServerPacketSender.getInstance().sendRegistration("-1", serverAddressKey, serverKey);
                    break;
                }
                case 1001: {
                    // A guest with a stored name and nothing pending is asked to confirm; OK comes
                    // back as 10004, which clears the overlay before opening the main menu.
                    if (isGuest() && !playerName.equals("") && pendingName.equals("")) {
                        GameScreen.showDialogWithButtons(StringTable.confirmText, new MenuItem2(StringTable.okText, this, 10004, null), new MenuItem2(StringTable.cancelText, GameScreen.instance, 8882, null));
                        return;
                    }
                    GameScreen.mainMenu.activate();
                    break;
                }
                case 1002: {
                    // Builds one entry per level record, with command 20000+j, plus a trailing
                    // save-slots entry that sends 2007.
                    SyncVector options = new SyncVector();
                    for (int j = 0; j < GameMidlet.recordNames.length; j++) {
                        options.addElement(new MenuItem2(GameMidlet.recordNames[j], this, j + 20000, null));
                    }
                    options.addElement(new MenuItem2(saveSlotsLabel, this, 2007, null));
                    GameScreen.messageBox.setItems(options);
                    // On key-only devices the highlight jumps to the saved level's recordCounts
                    // entry; a stored -1 is treated as no saved level.
                    if (RMS.readInt(levelIndexKey) != -1 && !GameScreen.hasPointer) {
                        GameScreen.messageBox.selectedIndex = GameMidlet.recordCounts[RMS.readInt(levelIndexKey)];
                        break;
                    }
                    break;
                }
                case 1003: {
                    leaveGame();
                    // Pending credentials are committed and persisted before registering, so the
                    // request carries the newly entered name.
                    if (!pendingName.equals("")) {
                        playerName = pendingName;
                        playerPassword = pendingPassword;
                        pendingName = "";
                        pendingPassword = "";
                        RMS.writeString(playerNameKey, playerName);
                        RMS.writeString(playerPasswordKey, playerPassword);
                    }
                    ServerPacketSender.getInstance().sendRegistration(playerName, playerPassword, serverKey);
                    break;
                }
                // Unlike 1003, this sends the registration before the pending credentials are
                // committed, and sends "-1" as the name.
                case 10001: {
                    leaveGame();
                    ServerPacketSender.getInstance().sendRegistration("-1", serverAddressKey, serverKey);
                    if (!pendingName.equals("")) {
                        playerName = pendingName;
                        playerPassword = pendingPassword;
                        pendingName = "";
                        pendingPassword = "";
                        RMS.writeString(playerNameKey, playerName);
                        RMS.writeString(playerPasswordKey, playerPassword);
                        break;
                    }
                    break;
                }
                case 10004:
                    GameScreen.overlay = null;
                    GameScreen.mainMenu.activate();
                    break;
                case 2006:
                    EntryManager.getInstance().refresh();
                    break;
                case 2007:
                    SaveSlotScreen.getInstance().show();
                    break;
            }
        }
    }

    /**
     * Applies a level index: closes the connection, stores the index, copies the record's values
     * into GameMidlet, applies config 0 and moves the message-box highlight. Callers must pass an
     * index that is valid for GameMidlet.recordNames.
     */
    private static void selectLevel(int index) {
        if (SocketSession.getInstance().isConnected()) {
            SocketSession.getInstance().disconnect();
        }
        levelIndex = index;
        RMS.writeInt(levelIndexKey, levelIndex);
        GameMidlet.extraText = GameMidlet.recordValues[levelIndex];
        GameMidlet.appId = GameMidlet.recordScores[levelIndex];
        GameMidlet.mode = GameMidlet.recordLevels[levelIndex];
        StringTable.applyConfig(0);
        if (GameScreen.messageBox != null) {
            GameScreen.messageBox.selectedIndex = GameMidlet.recordCounts[levelIndex];
        }
    }

    public static void loadSelectedLevel() {
        // Uses the stored level name when it matches a record. Otherwise it uses the stored index,
        // and an out-of-range index falls back to 0; e.g. with 3 records and a stored index of 5,
        // level 0 is selected.
        int targetIndex = -1;
        String savedName = RMS.readString(lastLevelNameKey);
        if (savedName != null && !savedName.isEmpty()) {
            for (int j = 0; j < GameMidlet.recordNames.length; j++) {
                if (GameMidlet.recordNames[j].equals(savedName)) {
                    targetIndex = j;
                    break;
                }
            }
        }
        if (targetIndex < 0) {
            levelIndex = RMS.readInt(levelIndexKey);
            targetIndex = (levelIndex < 0 || levelIndex > GameMidlet.recordNames.length - 1) ? 0 : levelIndex;
        }
        selectLevel(targetIndex);
    }

    /**
     * Same as selectLevel, but also stores the level's name, which loadSelectedLevel matches
     * first.
     */
    public static void setLevel(int index) {
        selectLevel(index);
        RMS.writeString(lastLevelNameKey, GameMidlet.recordNames[levelIndex]);
    }

    public static boolean isGuest() {
        // A null name is not a guest, while an empty name is.
        return playerName != null && (playerName.startsWith(guestPrefix) || playerName.equals(""));
    }

    @Override
    public final void onLeave() {
        // Maps the selected row to the action from the group for the current layout, so a later
        // press of key 5 fires it.
        if (playerName.equals("") && pendingName.equals("")) {
            if (selectedIndex >= 0 && selectedIndex < itemGroups[0].length) {
                activeItem = itemGroups[0][selectedIndex];
            }
        } else if (selectedIndex >= 0 && selectedIndex < itemGroups[1].length) {
            activeItem = itemGroups[1][selectedIndex];
        }
        // cameraX grows by one each time the menu is left and wraps back to 100 once it exceeds
        // three screen widths plus 100.
        if (++AbilityTable.cameraX > GameScreen.screenWidth * 3 + 100) {
            AbilityTable.cameraX = 100;
        }
        super.onLeave();
    }

    public static String generateRandomDigits() {
        String digits = "";
        // Concatenates 12 single-digit strings into one 12-character value.
        for (int i = 0; i < 12; i++) {
            String digit = Integer.toString(MathUtil.randomRange(0, 9));
            digits = digits + digit;
        }
        return digits;
    }

    @Override
    public final void activate() {
        // A negative stored value is replaced with 0.
        if (RMS.readInt(initKey) < 0) {
            RMS.writeInt(initKey, 0);
        }
        AbilityTable.viewHeight = GameScreen.screenHeight;
        // The stage uses the background index from before it is re-rolled below, so the new roll
        // only takes effect on the next activation.
        if (GameScreen.styleIndex == 2) {
            GameScreen.setStage(0);
        } else {
            GameScreen.setStage(Settings2.bgIndex);
        }
        super.activate();
        if (AbilityTable.pendingDialog != null) {
            AbilityTable.pendingDialog = null;
        }
        // Picks 0..8 from the clock; 5 and 6 are mapped to 4.
        Settings2.bgIndex = (byte) (System.currentTimeMillis() % 9L);
        byte paletteVal = Settings2.bgIndex;
        if (paletteVal == 5 || paletteVal == 6) {
            Settings2.bgIndex = 4;
        }
        AbilityTable.setFlag(true);
        AbilityTable.cameraX = 100;
        panelWidth = 170;
        panelHeight = 175;
        // Small screens (128 wide or at most 208 tall) get a 126x160 panel instead of 170x175; the
        // panel is then centered and moved up 10 px on screens at most 250 tall.
        if (GameScreen.screenWidth == 128 || GameScreen.screenHeight <= 208) {
            panelWidth = 126;
            panelHeight = 160;
        }
        panelX = GameScreen.screenWidth / 2 - panelWidth / 2;
        panelY = GameScreen.screenHeight / 2 - panelHeight / 2;
        if (GameScreen.screenHeight <= 250) {
            panelY -= 10;
        }
        rightButton = new MenuItem2(bannerKey, GameScreen.instance, 8885, null);
        super.leftButton = new MenuItem2(backKey, this, 2006, null);
        centerButton = null;
        selectedIndex = 0;
        if (GameScreen.hasPointer && GameScreen.screenWidth >= 320) {
            rightButton.x = GameScreen.screenWidth / 2 + 88;
        }
        // The menu items are created once and shared by later activations; with a pointer they
        // carry no label text.
        if (loginItem == null) {
            loginItem = new MenuItem2(GameScreen.hasPointer ? "" : StringTable.selectText, this, 1000, null);
            startItem = new MenuItem2(GameScreen.hasPointer ? "" : StringTable.selectText, this, 1001, null);
            levelsItem = new MenuItem2(GameScreen.hasPointer ? "" : StringTable.selectText, this, 1002, null);
            saveItem = new MenuItem2(GameScreen.hasPointer ? "" : StringTable.selectText, this, 1003, null);
            itemGroups = new MenuItem2[][] {
                {loginItem, startItem, levelsItem},
                {saveItem, loginItem, startItem, levelsItem}
            };
        }
        // Four labels when a name is stored or pending, otherwise three; their order must match
        // itemGroups[1] and itemGroups[0] and the level-row index used in render.
        if ((playerName != null && !playerName.equals("")) || !pendingName.equals("")) {
            itemLabels = new String[] { StringTable.continueText, StringTable.playNowText, StringTable.loginText, StringTable.serverText };
        } else {
            itemLabels = new String[] { StringTable.playNowText, StringTable.loginText, StringTable.serverText };
        }
        loadSelectedLevel();
        // The 12-digit value is written once and kept on later activations.
        if (RMS.readString(seedKey) == null) {
            RMS.writeString(seedKey, generateRandomDigits());
        }
    }

    @Override
    public final void handleInput() {
        // Keys 2/4 move up and 8/6 move down, wrapping at both ends; e.g. moving up from row 0 of
        // four selects row 3.
        if (GameScreen.keyPressed[2] || GameScreen.keyPressed[4]) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = itemLabels.length - 1;
            }
        } else if (GameScreen.keyPressed[8] || GameScreen.keyPressed[6]) {
            selectedIndex++;
            if (selectedIndex > itemLabels.length - 1) {
                selectedIndex = 0;
            }
        }
        // A tap inside the panel picks a row by dividing its offset from panelY+45 by the 35 px
        // pitch, then fires that row's action at once; e.g. pointerY = panelY+80 gives row 2.
        // Without pointerStartedFlag the current selection is fired.
        if (GameScreen.pointerEngaged && GameScreen.isPointerInRect(panelX + 10, panelY + 45, panelWidth - 10, 170)) {
            if (GameScreen.pointerStartedFlag) {
                selectedIndex = (GameScreen.pointerY - (panelY + 45)) / 35;
            }
            if (playerName.equals("") && pendingName.equals("")) {
                if (selectedIndex >= 0 && selectedIndex < itemGroups[0].length) {
                    itemGroups[0][selectedIndex].fireAction();
                }
            } else if (selectedIndex >= 0 && selectedIndex < itemGroups[1].length) {
                itemGroups[1][selectedIndex].fireAction();
            }
        }
        // Fires the action chosen in onLeave and clears key 5, so one press fires only once.
        if (GameScreen.keyPressed[5] && activeItem != null) {
            activeItem.fireAction();
            GameScreen.keyPressed[5] = false;
        }
        super.handleInput();
        // Key states are cleared only after the superclass has handled them.
        GameScreen.clearKeyPressed();
    }

    /**
     * Resolves every RMS key and label through decodeString; it must run before the static
     * initializer reads the credentials with these keys.
     */
    private static void initStrings() {
        lastLevelNameKey = decodeString(new byte[] {});
        levelIndexKey = decodeString(new byte[] {});
        initKey = decodeString(new byte[] {});
        bannerKey = decodeString(new byte[] {});
        backKey = decodeString(new byte[] {});
        seedKey = decodeString(new byte[] {});
        guestPrefix = decodeString(new byte[] {});
        serverAddressKey = decodeString(new byte[] { (byte)0x96, (byte)0xBC, 0x01, 0x64, (byte)0x89, 0x00, 0x33 });
        serverKey = decodeString(new byte[] {});
        saveSlotsLabel = decodeString(new byte[] {});
        playerNameKey = decodeString(new byte[] {});
        playerPasswordKey = decodeString(new byte[] {});
    }

    private void leaveGame() {
        // Without a connection, a report with code 5 is sent before the main menu is shown.
        if (!SocketSession.getInstance().connected) {
            GameScreen.sendReport(5);
        }

        GameScreen.showMainMenu();
    }

    static {
        // Keys are decoded before the RMS reads that use them, and null reads become "" so later
        // equals calls on playerName and playerPassword cannot throw.
        initStrings();
        playerName = RMS.readString(playerNameKey);
        playerPassword = RMS.readString(playerPasswordKey);
        pendingName = "";
        pendingPassword = "";
        loginItem = null;
        startItem = null;
        saveItem = null;
        levelsItem = null;
        activeItem = null;
        itemGroups = null;
        if (playerName == null) {
            playerName = "";
        }

        if (playerPassword == null) {
            playerPassword = "";
        }
    }
}
