/*
 * Start menu where the player continues, starts a new game, picks a server slot, or saves a
 * pending name, drawn as a column of button rows. The row layout depends on whether a player name
 * or pending name exists: three rows without one, and four with a save row first, and menuItems
 * holds the matching button rows in the same order. activate sizes the panel, builds the buttons
 * once, rebuilds the options and restores the slot from the record store through loadCurrentSlot;
 * handleInput and handleCommand then route selections to numeric command codes, where codes at or
 * above 20000 carry a slot index. Player name, tag and slot choice are static and persisted
 * through RMS.
 */
package app.strings;

public final class SaveSlotMenu extends GameScreen2 implements CommandListener2 {
    private static String rightLabel;
    private static String lastSlotKey;
    private static String leftLabel;
    private static String entryListLabel;
    private static String guestPrefix;
    private static String slotIndexKey;
    /**
     * Saved player name; the static block turns a missing record into an empty string.
     */
    public static String playerName;
    private static String nameKey;
    /**
     * Name waiting to be committed; commands 1003 and 10001 move it and pendingTag into playerName
     * and playerTag and write them to RMS.
     */
    public static String pendingName;
    public static String playerTag;
    private static String tagKey;
    public static String pendingTag;
    private static String firstRunKey;
    private static String tokenKey;
    /**
     * Index into GameMidlet's parallel slot arrays, set only by selectSlot.
     */
    private static int currentSlot;
    private static String guestTag;
    private static String connectParam;
    private static Button continueItem;
    private static Button newGameItem;
    private static Button slotItem;
    private static Button saveItem;
    /**
     * Labels for the visible rows; row i lines up with row i of whichever menuItems row set
     * matches the layout.
     */
    private static String[] options;
    private int top;
    /**
     * Row set 0 is used when there is neither a name nor a pending name, and row set 1 otherwise,
     * matching the two option layouts built in activate.
     */
    private static Button[][] menuItems;
    private int left;
    private int width;
    private int height;
    /**
     * Highlighted row, -1 until activate sets it to 0.
     */
    private int selected = -1;
    /**
     * Button captured from the highlighted row in onPause and fired by key 5 in handleInput.
     */
    private static Button selectedItem;

    // Strings are stored XOR-masked, followed by a 16-bit checksum
    private static String decodeString38(byte[] data) {
        // The last two bytes hold the checksum, so the payload is two bytes shorter than the
        // input.
        int length = data.length - 2;
        byte[] plain = new byte[length];
        byte[] key = {};
        for (int i = 0; i < length; i++) {
            plain[i] = (byte) ((data[i] & 0xff ^ i * 13 & 0xff ^ key[i * 7 + 3 & 0xf] & 0xff) - (key[i & 0xf] & 0xff)
                    & 0xff);
        }
        // The checksum is a base-31 rolling hash of the decoded bytes kept to 16 bits, compared
        // with the trailing two bytes read big-endian; on a mismatch the method returns an empty
        // string instead of the text.
        int checksum = 0;
        for (int i = 0; i < length; i++) {
            checksum = checksum * 31 + (plain[i] & 0xff) & 0xffff;
        }
        if (checksum != ((data[length] & 0xff) << 8 | data[length + 1] & 0xff)) {
            return "";
        }
        try {
            return new String(plain, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public final void paintControls(ScaledGraphics g) {
        // Clears the whole screen to black, then centres the background image horizontally at 10
        // pixels below the panel top.
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        
        if (RegisterScreen.backgroundImage != null) {
            g.drawImage(RegisterScreen.backgroundImage, 
                        MainCanvas.halfWidth - RegisterScreen.backgroundImage.getWidth() / 2, 
                        this.top + 10 - RegisterScreen.backgroundImage.getHeight() / 2, 
                        0);
        }
        
        // Without pointer input, a popup with no selection gets its first item selected so the
        // keys have a starting point.
        if (!MainCanvas.hasPointerEvents && MainCanvas.popupMenu.selectedIndex == -1) {
            MainCanvas.popupMenu.selectedIndex = 0;
        }
        
        // Rows start 50 pixels below the panel top, each 28 high with a 35-pixel pitch; row 2, for
        // example, starts at top+120.
        int drawY = this.top + 50;
        
        for (int i = 0; i < options.length; i++) {
            g.setColor(FontManager.normalColor);
            g.fillRect(this.left + 10, drawY + i * 35, this.width - 20, 28);
            FontManager.drawButtonFill(this.left + 10, drawY + i * 35, this.width - 20, 28, g);
            
            // The selected row is filled again in the highlight colour over its normal fill.
            if (i == this.selected) {
                g.setColor(FontManager.highlightColor);
                g.fillRect(this.left + 10, drawY + i * 35, this.width - 20, 28);
                FontManager.drawButtonFill(this.left + 10, drawY + i * 35, this.width - 20, 28, g);
            }
            
            if (i < options.length) {
                // With a name or pending name the layout has four rows, where row 0 gets the name
                // appended and row 3 the slot key; without one, row 2 is the slot row.
                if (!playerName.equals("") || !pendingName.equals("")) {
                    if (i == 0) {
                        String displayName = "";
                        // A pending name takes priority; a saved name is shown only if it does not
                        // start with guestPrefix.
                        if (!pendingName.equals("")) {
                            displayName = ": " + pendingName;
                        } else if (!playerName.startsWith(guestPrefix)) {
                            displayName = ": " + playerName;
                        }
                        BitmapFont.dialogFont.drawText(g, 
                                options[i] + displayName, 
                                this.left + this.width / 2, 
                                drawY + i * 35 + 8, 
                                2);
                    } else if (i == 3) {
                        // The stored slot index picks which entry of GameMidlet.keys is shown
                        // after the slot label.
                        String slotKey = GameMidlet.keys[RMS.getInt(slotIndexKey)];
                        BitmapFont.dialogFont.drawText(g, 
                                options[i] + slotKey, 
                                this.left + this.width / 2, 
                                drawY + i * 35 + 8, 
                                2);
                    } else {
                        BitmapFont.dialogFont.drawText(g, 
                                options[i], 
                                this.left + this.width / 2, 
                                drawY + i * 35 + 8, 
                                2);
                    }
                } else if (i == 2) {
                    String slotKey = GameMidlet.keys[RMS.getInt(slotIndexKey)];
                    BitmapFont.dialogFont.drawText(g, 
                            options[i] + slotKey, 
                            this.left + this.width / 2, 
                            drawY + i * 35 + 8, 
                            2);
                } else {
                    BitmapFont.dialogFont.drawText(g, 
                            options[i], 
                            this.left + this.width / 2, 
                            drawY + i * 35 + 8, 
                            2);
                }
            }
        }
        
        // Soft buttons are drawn only while no overlay is shown.
        if (MainCanvas.overlay == null) {
            FontManager.drawButtons(g, this.leftItem, this.centerItem, this.rightItem);
        }
        
        super.paintControls(g);
    }

    @Override
    public final void handleCommand(int command, Object source) {
        // Codes from 20000 upward come from the slot popup built in case 1002, where slot i is
        // sent as 20000+i; for example, 20003 selects slot 3.
        if (command >= 20000) {
            // Slot selection command
            if (ServerConnection.getInstance().isConnected()) {
                ServerConnection.getInstance().disconnect();
            }
            
            int slotIndex = command - 20000;
            MainCanvas.popupMenu.visible = false;
            
            // Copies the slot's entries from GameMidlet's parallel arrays, then stores both the
            // index and the key, so loadCurrentSlot can find the slot by key first.
            GameMidlet.label = GameMidlet.values[slotIndex];
            GameMidlet.magic = GameMidlet.weights[slotIndex];
            GameMidlet.mode = GameMidlet.levels[slotIndex];
            
            RMS.setInt(slotIndexKey, slotIndex);
            RMS.setString(lastSlotKey, GameMidlet.keys[slotIndex]);
            MainCanvas.popupMenu.selectedIndex = slotIndex;
        } else {
            // Menu command
            switch (command) {
                // Continue: when the saved name is a non-empty guest-prefixed one, a confirm
                // dialog appears whose confirm button re-enters here as 10001; otherwise the menu
                // connects at once with "-1" as the name and the guest tag.
                case 1000:
                    if (hasProfile() && !playerName.equals("")) {
                        MainCanvas.showTwoButtonDialog(
                                EncodedStrings.confirmPrompt,
                                new Button(EncodedStrings.saveOption, this, 10001, null),
                                new Button(EncodedStrings.cancelLabel, MainCanvas.instance, 8882, null));
                    } else {
                        returnToMenu();
                        PacketSender.getInstance().sendServerConnect("-1", guestTag, connectParam);
                    }
                    break;
                    
                case 1001:
                    // New game: the condition holds when hasProfile is true, the name is non-empty
                    // and nothing is pending; then a confirm dialog leads to 10004, and otherwise
                    // the main menu opens directly.
                    if (!(!hasProfile() || playerName.equals("") || !pendingName.equals(""))) {
                        MainCanvas.showTwoButtonDialog(
                                EncodedStrings.confirmPrompt,
                                new Button(EncodedStrings.confirmLabel, this, 10004, null),
                                new Button(EncodedStrings.cancelLabel, MainCanvas.instance, 8882, null));
                    } else {
                        MainCanvas.mainMenu.activate();
                    }
                    break;
                    
                // Slot list: one button per key, followed by a final entry that opens the entry
                // list screen through 2007.
                case 1002:
                    SyncVector slotItems = new SyncVector();
                    for (int i = 0; i < GameMidlet.keys.length; i++) {
                        slotItems.addElement(new Button(GameMidlet.keys[i], this, i + 20000, null));
                    }
                    slotItems.addElement(new Button(entryListLabel, this, 2007, null));
                    MainCanvas.popupMenu.setItems(slotItems);
                    
                    // A stored index of -1 skips preselection; otherwise, on devices without
                    // pointer input, the popup preselects the GameMidlet.scores entry at that
                    // index.
                    if (RMS.getInt(slotIndexKey) != -1 && !MainCanvas.hasPointerEvents) {
                        MainCanvas.popupMenu.selectedIndex = GameMidlet.scores[RMS.getInt(slotIndexKey)];
                    }
                    break;
                    
                // Save: commits any pending name and tag to the player fields and RMS, then
                // connects with the saved identity.
                case 1003:
                    returnToMenu();
                    if (!pendingName.equals("")) {
                        playerName = pendingName;
                        playerTag = pendingTag;
                        pendingName = "";
                        pendingTag = "";
                        RMS.setString(nameKey, playerName);
                        RMS.setString(tagKey, playerTag);
                    }
                    PacketSender.getInstance().sendServerConnect(playerName, playerTag, connectParam);
                    break;
                    
                case 2006:
                    EntryEditor.getInstance().refresh();
                    break;
                    
                case 2007:
                    EntryListScreen.getInstance().show();
                    break;
                    
                // Confirmed continue: the connect request always carries "-1" and the guest tag,
                // and any pending name is committed only afterwards.
                case 10001:
                    returnToMenu();
                    PacketSender.getInstance().sendServerConnect("-1", guestTag, connectParam);
                    if (!pendingName.equals("")) {
                        playerName = pendingName;
                        playerTag = pendingTag;
                        pendingName = "";
                        pendingTag = "";
                        RMS.setString(nameKey, playerName);
                        RMS.setString(tagKey, playerTag);
                    }
                    break;
                    
                // Confirmed new game: the dialog overlay is closed before the main menu opens.
                case 10004:
                    MainCanvas.overlay = null;
                    MainCanvas.mainMenu.activate();
                    break;
            }
        }
    }

    /**
     * Set the current slot and load its values
     */
    private static void selectSlot(int slotIndex) {
        // Drops any live connection before the slot's settings change.
        if (ServerConnection.getInstance().isConnected()) {
            ServerConnection.getInstance().disconnect();
        }
        
        currentSlot = slotIndex;
        RMS.setInt(slotIndexKey, currentSlot);
        
        GameMidlet.label = GameMidlet.values[currentSlot];
        GameMidlet.magic = GameMidlet.weights[currentSlot];
        GameMidlet.mode = GameMidlet.levels[currentSlot];
        
        // Every slot change resets EncodedStrings to variant 0.
        EncodedStrings.setVariant(0);
        
        // The null check lets this run when no popup menu exists yet.
        if (MainCanvas.popupMenu != null) {
            MainCanvas.popupMenu.selectedIndex = GameMidlet.scores[currentSlot];
        }
    }

    /**
     * Load the current slot from record store
     */
    public static void loadCurrentSlot() {
        int slotIndex = -1;
        
        // Try to load by saved slot name first
        String savedSlotKey = RMS.getString(lastSlotKey);
        // A null or empty key, or one no longer present in GameMidlet.keys, leaves slotIndex at -1
        // and falls through to the index lookup.
        if (savedSlotKey != null && !savedSlotKey.isEmpty()) {
            for (int i = 0; i < GameMidlet.keys.length; i++) {
                if (GameMidlet.keys[i].equals(savedSlotKey)) {
                    slotIndex = i;
                    break;
                }
            }
        }
        
        // If not found, try to load by saved slot index
        if (slotIndex < 0) {
            slotIndex = RMS.getInt(slotIndexKey);
            // A negative or out-of-range stored index, such as -1 when nothing was saved, falls
            // back to slot 0.
            if (slotIndex < 0 || slotIndex > GameMidlet.keys.length - 1) {
                slotIndex = 0;
            }
        }
        
        // selectSlot stores the index but not the key; chooseSlot adds the key.
        selectSlot(slotIndex);
    }

    /**
     * Change the current slot and save it
     */
    public static void chooseSlot(int slotIndex) {
        selectSlot(slotIndex);
        // Also stores the key, which loadCurrentSlot prefers over the index on the next start.
        RMS.setString(lastSlotKey, GameMidlet.keys[currentSlot]);
    }

    /**
     * True when the player name is empty or starts with the guest prefix
     */
    public static boolean hasProfile() {
        // A null name gives false.
        return playerName != null && (playerName.startsWith(guestPrefix) || playerName.equals(""));
    }

    @Override
    public final void onPause() {
        // Maps the highlighted row to its button using the row set that matches the current
        // layout, so key 5 in handleInput fires the right command; an out-of-range row leaves the
        // previous selectedItem unchanged.
        if (playerName.equals("") && pendingName.equals("")) {
            if (this.selected >= 0 && this.selected < menuItems[0].length) {
                selectedItem = menuItems[0][this.selected];
            }
        } else if (this.selected >= 0 && this.selected < menuItems[1].length) {
            selectedItem = menuItems[1][this.selected];
        }
        
        // Advances the shared scroll offset by one per call and wraps it to 100 once it passes
        // three screen widths plus 100; on a 240-wide screen that happens after 820.
        GameWorld.scrollOffset++;
        if (GameWorld.scrollOffset > MainCanvas.screenWidth * 3 + 100) {
            GameWorld.scrollOffset = 100;
        }
        
        super.onPause();
    }

    /**
     * Build a random string of twelve digits
     */
    public static String randomToken() {
        String token = "";
        for (int i = 0; i < 12; i++) {
            // Each pass appends the decimal text of one MathUtil.randomRange(0, 9) result.
            String digit = Integer.toString(MathUtil.randomRange(0, 9));
            token += digit;
        }
        return token;
    }

    @Override
    public final void activate() {
        // A negative stored value is reset to 0.
        if (RMS.getInt(firstRunKey) < 0) {
            RMS.setInt(firstRunKey, 0);
        }
        
        GameWorld.viewHeight = MainCanvas.screenHeight;
        
        // Level 2 resets to level 0; any other level switches to the GameState.nextLevel chosen on
        // the previous activation.
        if (MainCanvas.currentLevel == 2) {
            MainCanvas.setLevel(0);
        } else {
            MainCanvas.setLevel(GameState.nextLevel);
        }
        
        super.activate();
        
        if (GameWorld.pendingDialog != null) {
            GameWorld.pendingDialog = null;
        }
        
        // Picks the next level from the clock modulo 9, giving 0 to 8, with 5 and 6 mapped to 4;
        // for example, a remainder of 6 yields level 4.
        GameState.nextLevel = (byte) (System.currentTimeMillis() % 9);
        if (GameState.nextLevel == 5 || GameState.nextLevel == 6) {
            GameState.nextLevel = 4;
        }
        
        GameWorld.setActive(true);
        // The offset restarts at 100, the same value onPause wraps to.
        GameWorld.scrollOffset = 100;
        
        // Set dimensions
        this.width = 170;
        this.height = 175;
        
        // The default 170x175 panel shrinks to 126x160 on 128-wide screens or screens at most 208
        // high.
        if (MainCanvas.screenWidth == 128 || MainCanvas.screenHeight <= 208) {
            this.width = 126;
            this.height = 160;
        }
        
        // Centres the panel; on a 240x320 screen, left is 120-85=35 and top is 160-87=73.
        this.left = MainCanvas.screenWidth / 2 - this.width / 2;
        this.top = MainCanvas.screenHeight / 2 - this.height / 2;
        
        // Screens at most 250 high move the panel up another 10 pixels.
        if (MainCanvas.screenHeight <= 250) {
            this.top -= 10;
        }
        
        // Set up buttons
        this.rightItem = new Button(rightLabel, MainCanvas.instance, 8885, null);
        // The right soft button sends 8885 to MainCanvas, and the left one opens the entry editor
        // through 2006.
        this.leftItem = new Button(leftLabel, this, 2006, null);
        this.centerItem = null;
        this.selected = 0;
        
        // On touch screens at least 320 wide, the right button sits 88 pixels right of centre.
        if (MainCanvas.hasPointerEvents && MainCanvas.screenWidth >= 320) {
            this.rightItem.x = MainCanvas.screenWidth / 2 + 88;
        }
        
        // Initialize menu items
        if (continueItem == null) {
            // Buttons are built once and reused across activations; on touch devices their label
            // is empty because the rows themselves are tapped.
            continueItem = new Button(MainCanvas.hasPointerEvents ? 
                    "" : EncodedStrings.selectLabel, this, 1000, null);
            newGameItem = new Button(MainCanvas.hasPointerEvents ? 
                    "" : EncodedStrings.selectLabel, this, 1001, null);
            slotItem = new Button(MainCanvas.hasPointerEvents ? 
                    "" : EncodedStrings.selectLabel, this, 1002, null);
            saveItem = new Button(MainCanvas.hasPointerEvents ? 
                    "" : EncodedStrings.selectLabel, this, 1003, null);
            
            // Each row set lists buttons in the same order as the options built below, so row i
            // fires the command for label i.
            menuItems = new Button[][] {
                {continueItem, newGameItem, slotItem},
                {saveItem, continueItem, newGameItem, slotItem}
            };
        }
        
        // Set up menu options based on whether a player name is set
        if ((playerName != null && !playerName.equals("")) || !pendingName.equals("")) {
            // Options are rebuilt on every activation, so a name set since the last visit adds the
            // save row.
            options = new String[] {EncodedStrings.saveOption, EncodedStrings.continueOption,
                    EncodedStrings.newGameOption, EncodedStrings.slotOption};
        } else {
            options = new String[] {EncodedStrings.continueOption, EncodedStrings.newGameOption,
                    EncodedStrings.slotOption};
        }
        
        loadCurrentSlot();
        
        // Generate token if needed
        if (RMS.getString(tokenKey) == null) {
            // The token is created only once and then kept in RMS.
            RMS.setString(tokenKey, randomToken());
        }
    }

    @Override
    public final void handleInput() {
        // Keyboard navigation
        if (MainCanvas.keyHit[2] || MainCanvas.keyHit[4]) {
            // Keys 2 and 4 move up and keys 8 and 6 move down, wrapping at both ends; for example,
            // moving up from row 0 in the four-row layout goes to row 3.
            this.selected--;
            if (this.selected < 0) {
                this.selected = options.length - 1;
            }
        } else if (MainCanvas.keyHit[8] || MainCanvas.keyHit[6]) {
            this.selected++;
            if (this.selected > options.length - 1) {
                this.selected = 0;
            }
        }
        
        // Touch navigation
        if (MainCanvas.pointerReleased && 
            MainCanvas.isPointerInArea(this.left + 10, this.top + 45, this.width - 10, 170)) {
            
            // A release inside the list area, starting 45 pixels below the panel top, fires a row;
            // selected is recomputed from the pointer only when a drag occurred, and otherwise the
            // already highlighted row fires.
            if (MainCanvas.pointerDragged) {
                // Rows have a 35-pixel pitch, so a pointer at top+45+80 selects row 80/35 = 2.
                this.selected = (MainCanvas.pointerY - (this.top + 45)) / 35;
            }
            
            // The row set matches the layout, as in onPause; the bounds check ignores a computed
            // row beyond the last button.
            if (playerName.equals("") && pendingName.equals("")) {
                if (this.selected >= 0 && this.selected < menuItems[0].length) {
                    menuItems[0][this.selected].fire();
                }
            } else if (this.selected >= 0 && this.selected < menuItems[1].length) {
                menuItems[1][this.selected].fire();
            }
        }
        
        // Keyboard selection
        if (MainCanvas.keyHit[5] && selectedItem != null) {
            // Key 5 fires the button captured in onPause and clears its flag so it fires only
            // once.
            selectedItem.fire();
            MainCanvas.keyHit[5] = false;
        }
        
        super.handleInput();
        // Key flags are cleared only after the base class has handled input.
        MainCanvas.clearKeyFlags();
    }

    private static void initEncodedStrings() {
        byte[] enc_0 = new byte[] {};
        lastSlotKey = decodeString38(enc_0);
        
        byte[] enc_1 = new byte[] {};
        slotIndexKey = decodeString38(enc_1);
        
        byte[] enc_2 = new byte[] {};
        firstRunKey = decodeString38(enc_2);
        
        byte[] enc_3 = new byte[] {};
        rightLabel = decodeString38(enc_3);
        
        byte[] enc_4 = new byte[] {};
        leftLabel = decodeString38(enc_4);
        
        byte[] enc_5 = new byte[] {};
        tokenKey = decodeString38(enc_5);
        
        byte[] enc_6 = new byte[] {};
        guestPrefix = decodeString38(enc_6);
        
        byte[] enc_E = new byte[] {-106, -68, 1, 100, -119, 0, 51};
        guestTag = decodeString38(enc_E);
        
        byte[] enc_F = new byte[] {};
        connectParam = decodeString38(enc_F);
        
        byte[] enc_11 = new byte[] {};
        entryListLabel = decodeString38(enc_11);
        
        byte[] enc_12 = new byte[] {};
        nameKey = decodeString38(enc_12);
        
        byte[] enc_13 = new byte[] {};
        tagKey = decodeString38(enc_13);
    }

    private void returnToMenu() {
        // Without a server connection, status 5 is sent before the default dialog opens.
        if (!ServerConnection.getInstance().connected) {
            MainCanvas.sendStatus(5);
        }
        MainCanvas.showDefaultDialog();
    }

    static {
        // The keys must be decoded first, because the RMS reads below use nameKey and tagKey.
        initEncodedStrings();
        
        // Load saved player data
        playerName = RMS.getString(nameKey);
        playerTag = RMS.getString(tagKey);
        
        // Pending values start empty, so the equals("") checks elsewhere never run on null.
        pendingTag = "";
        pendingName = "";
        
        // Initialize static variables
        continueItem = null;
        newGameItem = null;
        saveItem = null;
        slotItem = null;
        selectedItem = null;
        menuItems = null;
        
        // Ensure non-null values
        if (playerName == null) {
            playerName = "";
        }
        if (playerTag == null) {
            playerTag = "";
        }
    }
}
