/*
 * Runs the account start screen. show() sizes and centres a menu box, picks the row labels,
 * restores the chosen map and seeds the record store. paint() draws those rows, and update() turns
 * key or touch input into firing one of the MenuButtons in menuCommands. Each button routes back
 * into handleCommand with its id, which logs in, renames, opens the map list or saves the pending
 * account. The row labels and the command table both switch on whether playerName or pendingName
 * is non-empty.
 */
package game3;

public final class AccountMenu extends GameScreen implements CommandListener2 {
    /**
     * Focused row. It starts at -1 until show() sets it to 0, and onStart() and update() use it
     * only when it lies within the current command table.
     */
    private int selectedIndex = -1;
    /**
     * Name and key waiting to replace playerName and playerKey; commands 1003 and 10001 copy them
     * over, persist them and reset both to "".
     */
    public static String pendingName;
    public static String pendingKey;
    /**
     * Set by selectMap; restoreSelectedMap also uses it briefly to hold the raw stored index
     * before validating it.
     */
    private static int currentMapIndex;
    /**
     * Current account name and key, read from the record store at class load and replaced by ""
     * when the store returns null; paint() hides the name when it starts with guestPrefix.
     */
    public static String playerName;
    public static String playerKey;
    /**
     * Menu box geometry computed in show() from the screen size; paint() places rows from it and
     * update() derives the touch area from it.
     */
    private int menuLeft;
    private int menuTop;
    private int menuWidth;
    private int menuHeight;

    /**
     * Record-store keys, labels and connection strings, all assigned by initEncryptedStrings()
     * through decryptString().
     */
    private static String mapNameKey;
    private static String mapIndexKey;
    private static String firstRunKey;
    private static String helpLabelKey;
    private static String backLabelKey;
    private static String deviceIdKey;
    private static String guestPrefix;
    private static String serverHost;
    private static String serverPath;
    private static String extraLabelKey;
    private static String playerNameKey;
    private static String playerKeyKey;

    /**
     * Shared buttons created once, on the first show(); their labels are fixed by
     * MainCanvas.touchMode at that moment. selectedCommand is the button the select key fires,
     * chosen in onStart().
     */
    private static MenuButton loginCommand;
    private static MenuButton renameCommand;
    private static MenuButton saveCommand;
    private static MenuButton mapCommand;
    private static MenuButton selectedCommand;
    /**
     * Row labels, rebuilt by each show(): three rows when no name is set, four otherwise.
     */
    private static String[] menuItems;

    // menu commands per state: [0] when no player name is set, [1] otherwise
    private static MenuButton[][] menuCommands;

    static {
        // Must run first, because the RMS reads below need playerNameKey and playerKeyKey, which
        // it assigns.
        AccountMenu.initEncryptedStrings();
        playerName = RMS.readString(playerNameKey);
        playerKey = RMS.readString(playerKeyKey);
        pendingName = "";
        pendingKey = "";
        loginCommand = null;
        renameCommand = null;
        saveCommand = null;
        mapCommand = null;
        selectedCommand = null;
        menuCommands = null;
        if (playerName == null) playerName = "";
        if (playerKey == null) playerKey = "";
    }

    /**
     * Turns a byte array whose last two bytes hold a big-endian 16-bit checksum into a UTF-8
     * string. It returns "" when the checksum does not match or when the string conversion throws.
     */
    private static String decryptString(byte[] data) {
        int length = data.length - 2;
        byte[] out = new byte[length];
        byte[] key = new byte[]{};

        // Each payload byte is XORed with the low byte of idx*13, XORed with one key byte, then
        // has another key byte subtracted modulo 256. Both key lookups mask the index with 0xF, so
        // they cycle over the first 16 key positions.
        for (int idx = 0; idx < length; ++idx) {
            int step1 = (data[idx] & 0xFF) ^ (idx * 13 & 0xFF);
            int step2 = step1 ^ (key[idx * 7 + 3 & 0xF] & 0xFF);
            int step3 = (step2 - (key[idx & 0xF] & 0xFF)) & 0xFF;
            out[idx] = (byte) step3;
        }

        // Rolling hash kept to 16 bits. For output bytes 1 and 2 it is 1, then 1*31+2 = 33, which
        // matches trailing bytes 0x00 and 0x21.
        int checksum = 0;
        for (int j = 0; j < length; ++j) {
            checksum = (checksum * 31 + (out[j] & 0xFF)) & 0xFFFF;
        }

        int expected = ((data[length] & 0xFF) << 8) | (data[length + 1] & 0xFF);
        if (checksum != expected) return "";

        try {
            return new String(out, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public final void paint(ScaledGraphics g) {
        // Clears the whole screen to black, then draws the logo centred horizontally with its
        // middle 10 px below menuTop.
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (RegistrationScreen.logoImage != null) {
            g.drawImage(RegistrationScreen.logoImage,
                    MainCanvas.centerX - RegistrationScreen.logoImage.getWidth() / 2,
                    this.menuTop + 10 - RegistrationScreen.logoImage.getHeight() / 2, 0);
        }
        // Without touch input, the shared list menu gets focus 0 whenever it has none.
        if (!MainCanvas.touchMode && MainCanvas.listMenu.selectedIndex == -1) {
            MainCanvas.listMenu.selectedIndex = 0;
        }
        // Rows start 50 px below menuTop, each 28 px tall on a 35 px pitch; with menuTop 73, row 2
        // spans y 193 to 221.
        int listTop = this.menuTop + 50;
        for (int index = 0; index < menuItems.length; ++index) {
            g.setColor(FrameDraw.normalColor);
            g.fillRect(this.menuLeft + 10, listTop + index * 35, this.menuWidth - 20, 28);
            FrameDraw.drawBox(this.menuLeft + 10, listTop + index * 35, this.menuWidth - 20, 28, g);
            // The focused row is filled and boxed a second time in the focus colour, over its
            // normal background.
            if (index == this.selectedIndex) {
                g.setColor(FrameDraw.focusColor);
                g.fillRect(this.menuLeft + 10, listTop + index * 35, this.menuWidth - 20, 28);
                FrameDraw.drawBox(this.menuLeft + 10, listTop + index * 35, this.menuWidth - 20, 28, g);
            }
            if (index >= menuItems.length) continue;
            // With no name at all, row 2 gets the stored map's name appended, looked up in
            // GameMidlet.names by the stored index.
            if (playerName.equals("") && pendingName.equals("")) {
                if (index == 2) {
                    String s = GameMidlet.names[RMS.readInt(mapIndexKey)];
                    BitmapFont.boldFont.drawText(g, menuItems[index] + s, this.menuLeft + this.menuWidth / 2, listTop + index * 35 + 8, 2);
                } else {
                    BitmapFont.boldFont.drawText(g, menuItems[index], this.menuLeft + this.menuWidth / 2, listTop + index * 35 + 8, 2);
                }
                continue;
            }
            // Row 0 shows the pending name if one exists. Otherwise it shows the player name, or
            // only the label when that name starts with guestPrefix.
            if (index == 0) {
                BitmapFont.boldFont.drawText(g, menuItems[index] + (!pendingName.equals("") ? ": " + pendingName : (playerName.startsWith(guestPrefix) ? "" : ": " + playerName)), this.menuLeft + this.menuWidth / 2, listTop + index * 35 + 8, 2);
                continue;
            }
            // In the named layout, row 3 gets the stored map's name appended.
            if (index == 3) {
                String s = GameMidlet.names[RMS.readInt(mapIndexKey)];
                BitmapFont.boldFont.drawText(g, menuItems[index] + s, this.menuLeft + this.menuWidth / 2, listTop + index * 35 + 8, 2);
                continue;
            }
            BitmapFont.boldFont.drawText(g, menuItems[index], this.menuLeft + this.menuWidth / 2, listTop + index * 35 + 8, 2);
        }
        // Soft buttons are hidden while an overlay screen is up.
        if (MainCanvas.overlayScreen == null) {
            FrameDraw.drawButtons(g, this.rightItem, this.centerItem, this.leftItem);
        }
        super.paint(g);
    }

    @Override
    public final void handleCommand(int commandId, Object data) {
        // ids from 20000 on are entries of the map list
        if (commandId >= 20000) {
            // Any open connection is closed before the map's code, level and kind are copied into
            // GameMidlet.
            if (SocketLink.getInstance().isConnected())
                SocketLink.getInstance().shutdown();
            // For example, id 20003 selects index 3 in the parallel arrays codes, levels, kinds
            // and names.
            int index = commandId - 20000;
            MainCanvas.listMenu.changed = false;
            GameMidlet.pendingUrl = GameMidlet.codes[index];
            GameMidlet.magicNumber = GameMidlet.levels[index];
            GameMidlet.state = GameMidlet.kinds[index];
            RMS.write(AccountMenu.mapIndexKey, index);
            RMS.write(AccountMenu.mapNameKey, GameMidlet.names[index]);
            // Unlike selectMap, this sets the list focus to the raw index rather than mapping it
            // through GameMidlet.values.
            MainCanvas.listMenu.selectedIndex = index;
            return;
        }
        switch (commandId) {
            case 1000: {
                // isGuest() is also true for an empty name, so the "-1" login request is sent at
                // once for a non-guest name or for no name. A guest with a name must first confirm
                // through the dialog, whose confirm button sends 10001.
                if (!AccountMenu.isGuest() || playerName.equals("")) {
                    exitToMenu();
                    PacketSender.getInstance().sendLoginRequest("-1", serverHost, serverPath);
                } else {
                    MainCanvas.showDialog(StringTable.dialogTitle, new MenuButton(StringTable.switchLabel, this, 10001, null), new MenuButton(StringTable.cancelLabel, MainCanvas.instance, 8882, null));
                }
                return;
            }
            case 1001: {
                // Only a named guest without a pending name is asked through a dialog, whose
                // confirm button sends 10004; everyone else goes straight to the home screen.
                if (AccountMenu.isGuest() && !playerName.equals("") && pendingName.equals("")) {
                    MainCanvas.showDialog(StringTable.dialogTitle, new MenuButton(StringTable.renameLabel, this, 10004, null), new MenuButton(StringTable.cancelLabel, MainCanvas.instance, 8882, null));
                } else {
                    MainCanvas.homeScreen.show();
                }
                return;
            }
            case 1002: {
                AccountMenu am = this;
                // Builds the map list: one button per entry of GameMidlet.names with id 20000 plus
                // its index, followed by one entry that fires 2007.
                SyncVector w = new SyncVector();
                for (int index = 0; index < GameMidlet.names.length; ++index) {
                    w.addElement(new MenuButton(GameMidlet.names[index], am, 20000 + index, null));
                }
                w.addElement(new MenuButton(extraLabelKey, am, 2007, null));
                MainCanvas.listMenu.setItems(w);
                // Outside touch mode, focus starts on the stored map, mapped through
                // GameMidlet.values.
                if (RMS.readInt(mapIndexKey) != -1 && !MainCanvas.touchMode) {
                    MainCanvas.listMenu.selectedIndex = GameMidlet.values[RMS.readInt(mapIndexKey)];
                }
                return;
            }
            case 1003: {
                // Promotes any pending account to the current one and persists it, so the login
                // request below uses the new playerName and playerKey.
                exitToMenu();
                if (!pendingName.equals("")) {
                    playerName = pendingName;
                    playerKey = pendingKey;
                    pendingName = "";
                    pendingKey = "";
                    RMS.write(playerNameKey, playerName);
                    RMS.write(playerKeyKey, playerKey);
                }
                PacketSender.getInstance().sendLoginRequest(playerName, playerKey, serverPath);
                return;
            }
            case 2006: {
                ProfileMenu.getInstance().refresh();
                return;
            }
            case 2007: {
                SaveSlotMenu.getInstance().show();
                return;
            }
            case 10001: {
                // Here the "-1" login request is sent before the pending account is promoted and
                // stored.
                exitToMenu();
                PacketSender.getInstance().sendLoginRequest("-1", serverHost, serverPath);
                if (!pendingName.equals("")) {
                    playerName = pendingName;
                    playerKey = pendingKey;
                    pendingName = "";
                    pendingKey = "";
                    RMS.write(playerNameKey, playerName);
                    RMS.write(playerKeyKey, playerKey);
                }
                return;
            }
            case 10004: {
                // Clears the dialog overlay before returning to the home screen.
                MainCanvas.overlayScreen = null;
                MainCanvas.homeScreen.show();
                return;
            }
        }
    }

    /** Select a map by array index and update all fields accordingly. */
    private static void selectMap(int index) {
        // Closes any live connection, stores the index and copies the entry's code, level and kind
        // from the parallel GameMidlet arrays. The list menu is checked for null because it may
        // not exist yet.
        if (SocketLink.getInstance().isConnected()) SocketLink.getInstance().shutdown();
        currentMapIndex = index;
        RMS.write(AccountMenu.mapIndexKey, index);
        GameMidlet.pendingUrl = GameMidlet.codes[currentMapIndex];
        GameMidlet.magicNumber = GameMidlet.levels[currentMapIndex];
        GameMidlet.state = GameMidlet.kinds[currentMapIndex];
        StringTable.setMode(0);
        if (MainCanvas.listMenu != null) {
            MainCanvas.listMenu.selectedIndex = GameMidlet.values[currentMapIndex];
        }
    }

    /**
     * Restore the selected map from the record store.
     * Looks up by name first, then by index, defaults to 0.
     */
    public static void restoreSelectedMap() {
        String savedName = RMS.readString(mapNameKey);
        int index = -1;
        if (savedName != null && !savedName.isEmpty()) {
            // find index by matching the stored map name against GameMidlet.names[]
            for (int j = 0; j < GameMidlet.names.length; ++j) {
                if (GameMidlet.names[j].equals(savedName)) {
                    index = j;
                    break;
                }
            }
        }
        // The stored index is used only when no name matched. An index outside 0..names.length-1
        // becomes 0, so with 5 names a stored 7 selects map 0.
        if (index < 0) {
            // fallback to stored index
            currentMapIndex = RMS.readInt(mapIndexKey);
            if (currentMapIndex >= 0 && currentMapIndex <= GameMidlet.names.length - 1) {
                index = currentMapIndex;
            } else {
                index = 0;
            }
        }
        // selectMap persists only the index; the stored name is left as it was.
        selectMap(index);
    }

    /** Select a map and store its name. */
    public static void chooseMap(int index) {
        selectMap(index);
        // The name is read after selectMap so it matches currentMapIndex; restoreSelectedMap does
        // not make this write.
        RMS.write(AccountMenu.mapNameKey, GameMidlet.names[currentMapIndex]);
    }

    /**
     * True for an empty name or one starting with guestPrefix; false for any other name and for
     * null.
     */
    public static boolean isGuest() {
        return playerName != null && (playerName.startsWith(guestPrefix) || playerName.equals(""));
    }

    @Override
    public final void onStart() {
        // Picks the button the select key will fire from the table for the current naming state;
        // an out-of-range index keeps the previous choice.
        if (playerName.equals("") && pendingName.equals("")) {
            if (this.selectedIndex >= 0 && this.selectedIndex < menuCommands[0].length)
                selectedCommand = menuCommands[0][this.selectedIndex];
        } else {
            if (this.selectedIndex >= 0 && this.selectedIndex < menuCommands[1].length)
                selectedCommand = menuCommands[1][this.selectedIndex];
        }
        // The counter wraps back to 100 after passing three screen widths plus 100; on a 240-wide
        // screen it resets once it exceeds 820.
        if (++GameState.tickCounter > MainCanvas.screenWidth * 3 + 100) {
            GameState.tickCounter = 100;
        }
        super.onStart();
    }

    /**
     * Builds a 12-character decimal string one random digit at a time; because it is a string,
     * leading zeros are kept.
     */
    public static String generateRandomId() {
        String id = "";
        for (int i = 0; i < 12; ++i) {
            String digit = Integer.toString(MathUtil.randomRange(0, 9));
            id = id + digit;
        }
        return id;
    }

    @Override
    public final void show() {
        // Seeds the first-run record with 0 only when it reads negative; non-negative values are
        // left untouched.
        if (RMS.readInt(AccountMenu.firstRunKey) < 0) {
            RMS.write(AccountMenu.firstRunKey, 0);
        }
        GameState.lastHeight = MainCanvas.screenHeight;
        // setLevel uses the seed chosen by the previous show(); a new seed is drawn only after
        // super.show().
        if (MainCanvas.displayKind == 2) {
            MainCanvas.setLevel(0);
        } else {
            MainCanvas.setLevel(GameConstants.levelSeed);
        }
        super.show();
        if (GameState.pendingScreen != null) {
            GameState.pendingScreen = null;
        }
        // The seed is the current time modulo 9, with 5 and 6 folded into 4, so it takes one of 0,
        // 1, 2, 3, 4, 7 or 8.
        GameConstants.levelSeed = (byte) (System.currentTimeMillis() % 9L);
        if (GameConstants.levelSeed == 5 || GameConstants.levelSeed == 6) {
            GameConstants.levelSeed = 4;
        }
        GameState.setLoaded(true);
        GameState.tickCounter = 100;
        // The default box is 170 by 175, shrunk to 126 by 160 on 128-wide or short screens. On a
        // 240 by 320 screen, centring gives menuLeft 35 and menuTop 73. Screens up to 250 tall
        // lift the box a further 10 px.
        this.menuWidth = 170;
        this.menuHeight = 175;
        if (MainCanvas.screenWidth == 128 || MainCanvas.screenHeight <= 208) {
            this.menuWidth = 126;
            this.menuHeight = 160;
        }
        this.menuLeft = MainCanvas.screenWidth / 2 - this.menuWidth / 2;
        this.menuTop = MainCanvas.screenHeight / 2 - this.menuHeight / 2;
        if (MainCanvas.screenHeight <= 250) this.menuTop -= 10;
        this.leftItem = new MenuButton(AccountMenu.helpLabelKey, MainCanvas.instance, 8885, null);
        this.rightItem = new MenuButton(AccountMenu.backLabelKey, this, 2006, null);
        this.centerItem = null;
        this.selectedIndex = 0;
        if (MainCanvas.touchMode && MainCanvas.screenWidth >= 320)
            this.leftItem.x = MainCanvas.screenWidth / 2 + 88;
        // The buttons and their table are built once and kept in static fields across shows; in
        // touch mode they get empty labels.
        if (loginCommand == null) {
            loginCommand = new MenuButton(MainCanvas.touchMode ? "" : StringTable.defaultLabel, this, 1000, null);
            renameCommand = new MenuButton(MainCanvas.touchMode ? "" : StringTable.defaultLabel, this, 1001, null);
            mapCommand = new MenuButton(MainCanvas.touchMode ? "" : StringTable.defaultLabel, this, 1002, null);
            saveCommand = new MenuButton(MainCanvas.touchMode ? "" : StringTable.defaultLabel, this, 1003, null);
            menuCommands = new MenuButton[][]{
                {loginCommand, renameCommand, mapCommand},
                {saveCommand, loginCommand, renameCommand, mapCommand}
            };
        }
        // The four-row layout is used when either a stored name or a pending name is set.
        if (playerName != null && !playerName.equals("") || !pendingName.equals("")) {
            menuItems = new String[]{StringTable.switchLabel, StringTable.loginLabel, StringTable.mapLabel, StringTable.exitLabel};
        } else {
            menuItems = new String[]{StringTable.loginLabel, StringTable.mapLabel, StringTable.exitLabel};
        }
        // A 12-digit device id is written only when none is stored yet.
        restoreSelectedMap();
        if (RMS.readString(AccountMenu.deviceIdKey) == null) {
            RMS.write(deviceIdKey, AccountMenu.generateRandomId());
        }
    }

    @Override
    public final void update() {
        // Keys 2 or 4 move the focus back and keys 8 or 6 move it forward, wrapping at both ends
        // of the row list.
        if (MainCanvas.keyHandled[2] || MainCanvas.keyHandled[4]) {
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
                this.selectedIndex = menuItems.length - 1;
            }
        } else if (MainCanvas.keyHandled[8] || MainCanvas.keyHandled[6]) {
            ++this.selectedIndex;
            if (this.selectedIndex > menuItems.length - 1) {
                this.selectedIndex = 0;
            }
        }
        // The touch area starts 45 px below menuTop and is 170 px tall. With touchActive, the row
        // is the vertical offset divided by 35, so a touch 80 px below the area top picks row 2.
        if (MainCanvas.pointerPressed) {
            int buttonY = this.menuTop + 45;
            int buttonW = this.menuWidth - 10;
            int buttonH = 170;
            if (MainCanvas.isTouchInside(this.menuLeft + 10, buttonY, buttonW, buttonH)) {
                if (MainCanvas.touchActive) {
                    this.selectedIndex = (MainCanvas.pointerY - buttonY) / 35;
                }
                // Fires the tapped row's button from the table for the current state, ignoring
                // rows past its end.
                if (playerName.equals("") && pendingName.equals("")) {
                    if (this.selectedIndex >= 0 && this.selectedIndex < menuCommands[0].length) {
                        menuCommands[0][this.selectedIndex].fire();
                    }
                } else {
                    if (this.selectedIndex >= 0 && this.selectedIndex < menuCommands[1].length) {
                        menuCommands[1][this.selectedIndex].fire();
                    }
                }
            }
        }
        // The select flag is cleared after firing, so one press fires only once.
        if (MainCanvas.keyHandled[5] && selectedCommand != null) {
            selectedCommand.fire();
            MainCanvas.keyHandled[5] = false;
        }
        super.update();
        // Key events are cleared after the base update, so the next frame starts with no pending
        // presses.
        MainCanvas.clearKeyEvents();
    }

    /** Initializes and decrypts all string constants used by the class. */
    private static void initEncryptedStrings() {
        mapNameKey = AccountMenu.decryptString(new byte[]{});
        mapIndexKey = AccountMenu.decryptString(new byte[]{});
        firstRunKey = AccountMenu.decryptString(new byte[]{});
        helpLabelKey = AccountMenu.decryptString(new byte[]{});
        backLabelKey = AccountMenu.decryptString(new byte[]{});
        deviceIdKey = AccountMenu.decryptString(new byte[]{});
        guestPrefix = AccountMenu.decryptString(new byte[]{});
        serverHost = AccountMenu.decryptString(new byte[]{-106, -68, 1, 100, -119, 0, 51});
        serverPath = AccountMenu.decryptString(new byte[]{});
        extraLabelKey = AccountMenu.decryptString(new byte[]{});
        playerNameKey = AccountMenu.decryptString(new byte[]{});
        playerKeyKey = AccountMenu.decryptString(new byte[]{});
    }

    /**
     * Reports status 5 when the socket link is not connected, then shows the main menu; the login
     * paths call it before sending their request.
     */
    private void exitToMenu() {
        if (!SocketLink.getInstance().connected) {
            MainCanvas.reportStatus(5);
        }
        MainCanvas.showMainMenu();
    }
}
