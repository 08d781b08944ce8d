/*
 * Runs the start menu where the player picks quick play, login, a server entry or, once a profile
 * exists, a continue row. activate sizes the menu box, chooses a three-row or four-row layout and
 * loads the saved entry. updateSoftKeys and onEnter turn key or pointer input into a row index and
 * fire that row's button. Each button routes a command number back into onCommand. The menu state
 * is static and shared by every instance: the profile name and tag, a pending profile that
 * replaces them once confirmed, the button groups, and the saved entry kept in RecordStore2.
 */
package app.game;

public final class Account extends MenuScreen4 implements ActionListener
{
    /**
     * The static block fills these through initStringKeys. Several are RecordStore2 record names:
     * last entry key, selected entry index, start counter, random code, profile name and tag. The
     * others are button labels, the default-name prefix, or text passed to sendLoginDetails.
     */
    private static String lastLevelNameKey;
    private static String selectedLevelKey;
    private static String startCounterKey;
    private static String headerLabelKey;
    private static String backLabelKey;
    private static String randomCodeKey;
    private static String defaultNamePrefix;
    private static String confirmPrompt;
    private static String emptyText;
    private static String newEntryLabel;
    private static String profileNameKey;
    private static String profileTagKey;
    /**
     * Menu box geometry, set in activate and used by render for drawing and by updateSoftKeys for
     * pointer hit tests.
     */
    private int menuLeft;
    private int menuTop;
    private int menuWidth;
    private int menuHeight;
    /**
     * Row under focus; it indexes both menuItems and the active entry of buttonGroups.
     */
    private int selectedIndex;
    /**
     * Three labels when there is neither a stored nor a pending profile, four otherwise.
     */
    private static String[] menuItems;
    private static Button primaryButton;
    private static Button secondaryButton;
    private static Button saveButton;
    private static Button slotButton;
    private static Button activeButton;
    /**
     * Group 0 holds the three buttons of the no-profile layout; group 1 puts saveButton first,
     * ahead of the same three, so each button sits one row lower there.
     */
    private static Button[][] buttonGroups;
    /**
     * Stored profile, read from the record store in the static block; it becomes "" when no record
     * exists.
     */
    public static String profileName;
    public static String profileTag;
    /**
     * When non-empty, commands 1003 and 10001 move this into profileName and profileTag and
     * persist them.
     */
    public static String pendingProfileName;
    public static String pendingProfileTag;
    /**
     * Last index applied by selectLevel.
     */
    private static int selectedLevel;
    
    public Account() {
        super();
        // Starts at -1, so no row is focused until activate sets it to 0.
        this.selectedIndex = -1;
    }
    
    // Decodes an obfuscated string; yields "" when the trailing checksum does not match.
    private static String decodeString(final byte[] bytes) {
        // Each output byte is the input byte XORed with 13*i and the key byte at (7*i+3)&15, minus
        // the key byte at i&15, kept to 8 bits; the last two input bytes are not data.
        final byte[] xorKey = {};
        final int length = bytes.length;
        final int dataLength = length - 2;
        final byte[] decoded = new byte[dataLength];
        for (int i = 0; i < dataLength; ++i) {
            decoded[i] = (byte)(0xFF & ((bytes[i] & 0xFF) ^ (13 * i & 0xFF) ^ (xorKey[(7 * i + 3 & 0xF)] & 0xFF)) - (xorKey[i & 0xF] & 0xFF));
        }
        // The decoded bytes must hash to the two trailing bytes read big-endian, with h = (h*31 +
        // byte) & 0xFFFF. For example, decoded bytes 1, 2 give 1*31+2 = 33, so the trailer must be
        // 0x00, 0x21.
        int checksum = 0;
        for (int j = 0; j < dataLength; ++j) {
            checksum = checksum * 31 + (decoded[j] & 0xFF) & 0xFFFF;
        }
        final int stored = ((bytes[dataLength] & 0xFF) << 8) | (bytes[dataLength + 1] & 0xFF);
        if (checksum != stored) {
            return "";
        }
        // A failure while building the UTF-8 string also yields "".
        try {
            return new String(decoded, 0, dataLength, "UTF-8");
        }
        catch (final Exception e) {
            return "";
        }
    }

    @Override
    public final void render(final ScaledGraphics g) {
        // Clears the whole screen to black before the menu is drawn.
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The logo is centred horizontally, with its vertical centre at menuTop+10.
        if (RegistrationScreen.logoImage != null) {
            g.drawImage(RegistrationScreen.logoImage, GameCanvas.screenCenterX - RegistrationScreen.logoImage.getWidth() / 2, this.menuTop + 10 - RegistrationScreen.logoImage.getHeight() / 2, 0);
        }
        // Devices without a pointer get focus forced onto the first dialog item, so key navigation
        // has a target.
        if (!GameCanvas.hasPointer && GameCanvas.dialogPanel.selectedIndex == -1) {
            GameCanvas.dialogPanel.selectedIndex = 0;
        }
        // Rows start 50 px below menuTop, are 35 px apart and 28 px tall, with 10 px side margins.
        // For example, with menuTop 73, row 2 is drawn at 73+50+70 = 193.
        final int rowY = this.menuTop + 50;
        for (int i = 0; i < Account.menuItems.length; ++i) {
            g.setColor(PanelRenderer.idleColor);
            g.fillRect(this.menuLeft + 10, rowY + i * 35, this.menuWidth - 20, 28);
            PanelRenderer.drawPanel(this.menuLeft + 10, rowY + i * 35, this.menuWidth - 20, 28, g);
            // The focused row is filled again with the selected colour over the idle fill.
            if (i == this.selectedIndex) {
                g.setColor(PanelRenderer.selectedColor);
                g.fillRect(this.menuLeft + 10, rowY + i * 35, this.menuWidth - 20, 28);
                PanelRenderer.drawPanel(this.menuLeft + 10, rowY + i * 35, this.menuWidth - 20, 28, g);
            }
            if (i < Account.menuItems.length) {
                // In the three-row layout the saved entry's key is appended to row 2. In the
                // four-row layout the same suffix moves to row 3, because the continue row sits
                // above it.
                if (Account.profileName.equals("") && Account.pendingProfileName.equals("")) {
                    if (i == 2) {
                        final String levelKey = GameMidlet.entryKeys[RecordStore2.readInt(Account.selectedLevelKey)];
                        Fonts.fixedFont.drawText(g, Account.menuItems[i] + levelKey, this.menuLeft + this.menuWidth / 2, rowY + i * 35 + 8, 2);
                    }
                    else {
                        Fonts.fixedFont.drawText(g, Account.menuItems[i], this.menuLeft + this.menuWidth / 2, rowY + i * 35 + 8, 2);
                    }
                }
                else if (i == 0) {
                    // Row 0 shows the pending name if there is one. Otherwise it shows the stored
                    // name, unless that name starts with defaultNamePrefix, in which case only the
                    // label is shown.
                    final String name = Account.menuItems[i] + ((!Account.pendingProfileName.equals("")) ? (": " + Account.pendingProfileName) : (Account.profileName.startsWith(Account.defaultNamePrefix) ? "" : (": " + Account.profileName)));
                    Fonts.fixedFont.drawText(g, name, this.menuLeft + this.menuWidth / 2, rowY + i * 35 + 8, 2);
                }
                else if (i == 3) {
                    final String levelKey = GameMidlet.entryKeys[RecordStore2.readInt(Account.selectedLevelKey)];
                    Fonts.fixedFont.drawText(g, Account.menuItems[i] + levelKey, this.menuLeft + this.menuWidth / 2, rowY + i * 35 + 8, 2);
                }
                else {
                    Fonts.fixedFont.drawText(g, Account.menuItems[i], this.menuLeft + this.menuWidth / 2, rowY + i * 35 + 8, 2);
                }
            }
        }
        // Soft keys are drawn only while no overlay is open.
        if (GameCanvas.overlay == null) {
            PanelRenderer.drawSoftKeys(g, this.leftItem, MenuScreen4.centerItem, MenuScreen4.rightItem);
        }
        // The base class draws last, on top of the menu.
        super.render(g);
    }
    
    @Override
    public final void onCommand(final int command, final Object args) {
        // Commands from 20000 upward pick an entry by its index.
        if (command >= 20000) {
            // Drops any open connection before this entry's values replace baseUrl, baseId and
            // lastState. For example, command 20003 selects entry 3.
            if (ServerConnection.getInstance().isConnected()) {
                ServerConnection.getInstance().disconnect();
            }
            final int index = command - 20000;
            GameCanvas.dialogPanel.enabled = false;
            GameMidlet.baseUrl = GameMidlet.entryValues[index];
            GameMidlet.baseId = GameMidlet.entryCodes[index];
            GameMidlet.lastState = GameMidlet.entryFlags[index];
            // Both the index and the entry key are stored; loadSelectedLevel tries the key first.
            RecordStore2.writeInt(Account.selectedLevelKey, index);
            RecordStore2.writeString(Account.lastLevelNameKey, GameMidlet.entryKeys[index]);
            GameCanvas.dialogPanel.selectedIndex = index;
        }
        else {
            switch (command) {
                // Fired by primaryButton. With a stored name that is default-prefixed, a confirm
                // dialog opens instead: its confirm button sends 10001 here, and cancel sends 8882
                // to GameCanvas.
                case 1000: {
                    if (isNewProfile() && !Account.profileName.equals("")) {
                        GameCanvas.showDialogWithButtons(EncodedStrings.confirmTitle, new Button(EncodedStrings.continueLabel, this, 10001, null), new Button(EncodedStrings.cancelLabel, GameCanvas.instance, 8882, null));
                        break;
                    }
                    // Without that confirmation, login goes out at once with "-1" and
                    // confirmPrompt.
                    this.returnToMenu();
                    PacketSender.instance().sendLoginDetails("-1", Account.confirmPrompt, Account.emptyText);
                    break;
                }
                case 1001: {
                    // Fired by secondaryButton. It asks to confirm only when there is no pending
                    // name; the replace choice sends 10004, which opens the login screen.
                    if (isNewProfile() && !Account.profileName.equals("") && Account.pendingProfileName.equals("")) {
                        GameCanvas.showDialogWithButtons(EncodedStrings.confirmTitle, new Button(EncodedStrings.replaceLabel, this, 10004, null), new Button(EncodedStrings.cancelLabel, GameCanvas.instance, 8882, null));
                        break;
                    }
                    GameCanvas.loginScreen.activate();
                    break;
                }
                case 1002: {
                    // Builds one button per entry, with command 20000+i, plus a final button that
                    // sends 2007.
                    final SyncVector bindings = new SyncVector();
                    for (int i = 0; i < GameMidlet.entryKeys.length; ++i) {
                        bindings.addElement(new Button(GameMidlet.entryKeys[i], this, i + 20000, null));
                    }
                    bindings.addElement(new Button(Account.newEntryLabel, this, 2007, null));
                    GameCanvas.dialogPanel.setItems(bindings);
                    // On key-only devices the list focus moves to the position held in entryCounts
                    // at the stored index.
                    if (RecordStore2.readInt(Account.selectedLevelKey) != -1 && !GameCanvas.hasPointer) {
                        GameCanvas.dialogPanel.selectedIndex = GameMidlet.entryCounts[RecordStore2.readInt(Account.selectedLevelKey)];
                        break;
                    }
                    break;
                }
                case 1003: {
                    // Fired by saveButton, which exists only in the four-row layout. Any pending
                    // profile is promoted and saved before the login uses the stored name and tag.
                    this.returnToMenu();
                    if (!Account.pendingProfileName.equals("")) {
                        Account.profileName = Account.pendingProfileName;
                        Account.profileTag = Account.pendingProfileTag;
                        Account.pendingProfileName = "";
                        Account.pendingProfileTag = "";
                        RecordStore2.writeString(Account.profileNameKey, Account.profileName);
                        RecordStore2.writeString(Account.profileTagKey, Account.profileTag);
                    }
                    PacketSender.instance().sendLoginDetails(Account.profileName, Account.profileTag, Account.emptyText);
                    break;
                }
                case 2007: {
                    EntryListScreen.getInstance().show();
                    break;
                }
                case 2006: {
                    EntryEditor.getInstance().refresh();
                    break;
                }
                case 10001: {
                    // Confirmed path from 1000: login is sent first, then any pending profile is
                    // promoted and persisted.
                    this.returnToMenu();
                    PacketSender.instance().sendLoginDetails("-1", Account.confirmPrompt, Account.emptyText);
                    if (Account.pendingProfileName.equals("")) {
                        break;
                    }
                    Account.profileName = Account.pendingProfileName;
                    Account.profileTag = Account.pendingProfileTag;
                    Account.pendingProfileName = "";
                    Account.pendingProfileTag = "";
                    RecordStore2.writeString(Account.profileNameKey, Account.profileName);
                    RecordStore2.writeString(Account.profileTagKey, Account.profileTag);
                    break;
                }
                case 10004: {
                    // Closes the confirm dialog before the login screen opens.
                    GameCanvas.overlay = null;
                    GameCanvas.loginScreen.activate();
                    break;
                }
            }
        }
    }
    
    /**
     * Applies an entry index to the GameMidlet globals, persists it, calls
     * EncodedStrings.configure(0) and moves the list focus. The index must be valid for all the
     * entry arrays.
     */
    private static void selectLevel(final int index) {
        if (ServerConnection.getInstance().isConnected()) {
            ServerConnection.getInstance().disconnect();
        }
        Account.selectedLevel = index;
        RecordStore2.writeInt(Account.selectedLevelKey, index);
        GameMidlet.baseUrl = GameMidlet.entryValues[Account.selectedLevel];
        GameMidlet.baseId = GameMidlet.entryCodes[Account.selectedLevel];
        GameMidlet.lastState = GameMidlet.entryFlags[Account.selectedLevel];
        EncodedStrings.configure(0);
        // The panel may be null here, so focus is moved only when it exists.
        if (GameCanvas.dialogPanel != null) {
            GameCanvas.dialogPanel.selectedIndex = GameMidlet.entryCounts[Account.selectedLevel];
        }
    }
    
    /**
     * Matches the saved entry key first and otherwise falls back to the stored index, with
     * out-of-range values becoming 0. For example, no saved key and a stored index of 7 with 5
     * entries selects entry 0.
     */
    public static void loadSelectedLevel() {
        final String savedName = RecordStore2.readString(Account.lastLevelNameKey);
        int index = -1;
        if (savedName != null && !savedName.isEmpty()) {
            for (int i = 0; i < GameMidlet.entryKeys.length; ++i) {
                if (GameMidlet.entryKeys[i].equals(savedName)) {
                    index = i;
                    break;
                }
            }
        }
        if (index < 0) {
            final int idx = RecordStore2.readInt(Account.selectedLevelKey);
            if (idx < 0 || idx > GameMidlet.entryKeys.length - 1) {
                index = 0;
            }
            else {
                index = idx;
            }
        }
        selectLevel(index);
    }
    
    /**
     * Also records the entry key, so the next loadSelectedLevel finds this entry by name.
     */
    public static void chooseLevel(final int index) {
        selectLevel(index);
        RecordStore2.writeString(Account.lastLevelNameKey, GameMidlet.entryKeys[Account.selectedLevel]);
    }
    
    /**
     * True for an empty name or one starting with defaultNamePrefix; a null name gives false.
     */
    public static boolean isNewProfile() {
        return Account.profileName != null && (Account.profileName.startsWith(Account.defaultNamePrefix) || Account.profileName.equals(""));
    }
    
    /**
     * Points activeButton at the focused row's button in the current layout's group; an
     * out-of-range index keeps the previous button.
     */
    @Override
    public final void onEnter() {
        if (Account.profileName.equals("") && Account.pendingProfileName.equals("")) {
            if (this.selectedIndex >= 0 && this.selectedIndex < Account.buttonGroups[0].length) {
                Account.activeButton = Account.buttonGroups[0][this.selectedIndex];
            }
        }
        else if (this.selectedIndex >= 0 && this.selectedIndex < Account.buttonGroups[1].length) {
            Account.activeButton = Account.buttonGroups[1][this.selectedIndex];
        }
        // idleTicks counts up on each call and drops back to 100 once it passes 3*screenWidth+100.
        // For example, on a 240-wide screen it wraps after 820.
        if (++Display2.idleTicks > GameCanvas.screenWidth * 3 + 100) {
            Display2.idleTicks = 100;
        }
        super.onEnter();
    }

    public static String randomDigits() {
        String result = "";
        // Builds a 12-character string from MathUtil.randomRange(0, 9) calls.
        for (int i = 0; i < 12; ++i) {
            final String digit = Integer.toString(MathUtil.randomRange(0, 9));
            result = result + digit;
        }
        return result;
    }
    
    @Override
    public final void activate() {
        // A negative read counts as missing, and the counter is created at 0.
        if (RecordStore2.readInt(Account.startCounterKey) < 0) {
            RecordStore2.writeInt(Account.startCounterKey, 0);
        }
        Display2.viewHeight = GameCanvas.screenHeight;
        // Level 2 goes back to 0; any other level is set from the Board.mode picked on the
        // previous activation.
        if (GameCanvas.currentLevel == 2) {
            GameCanvas.setLevel(0);
        }
        else {
            GameCanvas.setLevel(Board.mode);
        }
        super.activate();
        if (Display2.pendingScreen != null) {
            Display2.pendingScreen = null;
        }
        // Picks a new mode 0..8 from the clock, with 5 and 6 mapped to 4, so the next activation
        // sees one of 0-4, 7 or 8.
        Board.mode = (byte)(System.currentTimeMillis() % 9L);
        if (Board.mode == 5 || Board.mode == 6) {
            Board.mode = 4;
        }
        Display2.setDirty(true);
        Display2.idleTicks = 100;
        // The default box is 170x175; a 128-wide screen or one at most 208 tall gets 126x160. The
        // box is centred: on 240x320 it gives left 120-85 = 35 and top 160-87 = 73.
        this.menuWidth = 170;
        this.menuHeight = 175;
        if (GameCanvas.screenWidth == 128 || GameCanvas.screenHeight <= 208) {
            this.menuWidth = 126;
            this.menuHeight = 160;
        }
        this.menuLeft = GameCanvas.screenWidth / 2 - this.menuWidth / 2;
        this.menuTop = GameCanvas.screenHeight / 2 - this.menuHeight / 2;
        // Short screens lift the box by another 10 px.
        if (GameCanvas.screenHeight <= 250) {
            this.menuTop -= 10;
        }
        // The right soft key sends 8885 to GameCanvas; the left soft key sends 2006 here, which
        // refreshes EntryEditor.
        MenuScreen4.rightItem = new Button(Account.headerLabelKey, GameCanvas.instance, 8885, null);
        this.leftItem = new Button(Account.backLabelKey, this, 2006, null);
        MenuScreen4.centerItem = null;
        this.selectedIndex = 0;
        // On wide pointer screens the right soft key moves 88 px right of the centre.
        if (GameCanvas.hasPointer && GameCanvas.screenWidth >= 320) {
            MenuScreen4.rightItem.x = GameCanvas.screenWidth / 2 + 88;
        }
        // Buttons are built once and reused across activations; pointer devices get empty labels,
        // key devices get selectLabel.
        if (Account.primaryButton == null) {
            Account.primaryButton = new Button(GameCanvas.hasPointer ? "" : EncodedStrings.selectLabel, this, 1000, null);
            Account.secondaryButton = new Button(GameCanvas.hasPointer ? "" : EncodedStrings.selectLabel, this, 1001, null);
            Account.slotButton = new Button(GameCanvas.hasPointer ? "" : EncodedStrings.selectLabel, this, 1002, null);
            Account.saveButton = new Button(GameCanvas.hasPointer ? "" : EncodedStrings.selectLabel, this, 1003, null);
            Account.buttonGroups = new Button[][] { { Account.primaryButton, Account.secondaryButton, Account.slotButton }, { Account.saveButton, Account.primaryButton, Account.secondaryButton, Account.slotButton } };
        }
        // Both layouts load the saved entry and create the random code record if it is absent; the
        // three-row branch returns early.
        if (Account.profileName == null || Account.profileName.equals("")) {
            if (Account.pendingProfileName.equals("")) {
                Account.menuItems = new String[] { EncodedStrings.quickPlayLabel, EncodedStrings.loginLabel, EncodedStrings.serverLabel };
                loadSelectedLevel();
                if (RecordStore2.readString(Account.randomCodeKey) == null) {
                    RecordStore2.writeString(Account.randomCodeKey, randomDigits());
                }
                return;
            }
        }
        Account.menuItems = new String[] { EncodedStrings.continueLabel, EncodedStrings.quickPlayLabel, EncodedStrings.loginLabel, EncodedStrings.serverLabel };
        loadSelectedLevel();
        if (RecordStore2.readString(Account.randomCodeKey) == null) {
            RecordStore2.writeString(Account.randomCodeKey, randomDigits());
        }
    }
    
    @Override
    public final void updateSoftKeys() {
        // Keys 2/4 move the focus up and keys 8/6 move it down, wrapping at the ends; moving up
        // from row 0 lands on the last row.
        if (GameCanvas.keyPressed[2] || GameCanvas.keyPressed[4]) {
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
                this.selectedIndex = Account.menuItems.length - 1;
            }
        }
        else if (GameCanvas.keyPressed[8] || GameCanvas.keyPressed[6]) {
            ++this.selectedIndex;
            if (this.selectedIndex > Account.menuItems.length - 1) {
                this.selectedIndex = 0;
            }
        }
        // The hit area starts at menuTop+45. A moved pointer picks row (pointerY-(menuTop+45))/35;
        // for example, pointerY 140 with menuTop 73 gives (140-118)/35 = 0. That row's button then
        // fires while the pointer is active over the area.
        if (GameCanvas.pointerActive && GameCanvas.isPointerOver(this.menuLeft + 10, this.menuTop + 45, this.menuWidth - 10, 170)) {
            if (GameCanvas.pointerMoved) {
                this.selectedIndex = (GameCanvas.pointerY - (this.menuTop + 45)) / 35;
            }
            if (Account.profileName.equals("") && Account.pendingProfileName.equals("")) {
                if (this.selectedIndex >= 0 && this.selectedIndex < Account.buttonGroups[0].length) {
                    Account.buttonGroups[0][this.selectedIndex].fire();
                }
            }
            else if (this.selectedIndex >= 0 && this.selectedIndex < Account.buttonGroups[1].length) {
                Account.buttonGroups[1][this.selectedIndex].fire();
            }
        }
        // Key 5 fires the button chosen by onEnter, and the flag is cleared so it fires only once.
        if (GameCanvas.keyPressed[5] && Account.activeButton != null) {
            Account.activeButton.fire();
            GameCanvas.keyPressed[5] = false;
        }
        super.updateSoftKeys();
        GameCanvas.clearKeyState();
    }
    
    /**
     * Must run before the profile reads in the static block, which use profileNameKey and
     * profileTagKey.
     */
    private static void initStringKeys() {
        Account.lastLevelNameKey = decodeString(new byte[0]);
        Account.selectedLevelKey = decodeString(new byte[0]);
        Account.startCounterKey = decodeString(new byte[0]);
        Account.headerLabelKey = decodeString(new byte[0]);
        Account.backLabelKey = decodeString(new byte[0]);
        Account.randomCodeKey = decodeString(new byte[0]);
        Account.defaultNamePrefix = decodeString(new byte[0]);
        Account.confirmPrompt = decodeString(new byte[] { -106, -68, 1, 100, -119, 0, 51 });
        Account.emptyText = decodeString(new byte[0]);
        Account.newEntryLabel = decodeString(new byte[0]);
        Account.profileNameKey = decodeString(new byte[0]);
        Account.profileTagKey = decodeString(new byte[0]);
    }
    
    static {
        initStringKeys();
        // Missing records come back as null and are turned into "" below, so later equals calls
        // have a string to work on.
        Account.profileName = RecordStore2.readString(Account.profileNameKey);
        Account.profileTag = RecordStore2.readString(Account.profileTagKey);
        Account.pendingProfileName = "";
        Account.pendingProfileTag = "";
        // Left null so the first activate builds the buttons and groups.
        Account.primaryButton = null;
        Account.secondaryButton = null;
        Account.saveButton = null;
        Account.slotButton = null;
        Account.activeButton = null;
        Account.buttonGroups = null;
        if (Account.profileName == null) {
            Account.profileName = "";
        }
        if (Account.profileTag == null) {
            Account.profileTag = "";
        }
    }

    private void returnToMenu() {
        // While offline, status text 5 is set; the retry dialog is shown in either case.
        if (!ServerConnection.getInstance().connected) {
            GameCanvas.updateStatusText(5);
        }
        GameCanvas.showRetryDialog();
    }

}
