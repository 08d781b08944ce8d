/*
 * Shows the main menu: a centred panel with a title badge and a list of menu labels. show lays the
 * panel out by screen size, rerolls the map seed, pauses the game and builds the buttons. update
 * toggles the selection with direction keys and starts action 1000 on any touch inside the list.
 * Action 1000 clears storage, reinitialises the game, chooses map 0 and shows the start menu.
 * readStoredValue and writeStoredValue access one int in RMS under storeKey.
 */
package game3;

public final class MainMenuScreen extends BaseScreen implements CommandListener2 {
    private int selectedIndex = -1;
    private int panelWidth;
    private int panelHeight;
    private int panelX;
    private int panelY;

    @Override
    public final void onAction(int cmd, Object data) {
        switch (cmd) {
            case 1000:
                // Order matters: the overlay is dropped and storage is cleared before initGame, so
                // initialisation starts from empty records.
                MainCanvas.overlayScreen = null;
                RMS.clearAll();
                MainCanvas.initGame();
                AccountMenu.chooseMap(0);
                MainCanvas.startMenu.show();
        }
    }

    @Override
    public final void onStart() {
        // idleTicks rises by one on each start and wraps back to 100 once it passes
        // screenWidth*3+100, which is 820 on a 240-wide screen.
        if (++GameState.idleTicks > MainCanvas.screenWidth * 3 + 100) {
            GameState.idleTicks = 100;
        }
        super.onStart();
    }

    /**
     * Decoded once at class load and shared by the read and write helpers.
     */
    private static final String storeKey = decodeString5(new byte[]{});

    // Decodes an obfuscated string; returns "" when the trailing checksum does not match.
    private static String decodeString5(byte[] enc) {
        int len = enc.length - 2;
        byte[] dec = new byte[len];
        byte[] k = new byte[] {};
        for (int i = 0; i < len; i++) {
            dec[i] = (byte) (((enc[i] & 0xFF) ^ ((i * 13) & 0xFF) ^ (k[(i * 7 + 3) & 0x0F] & 0xFF))
                    - (k[i & 0x0F] & 0xFF));
        }
        int check = 0;
        for (int i = 0; i < len; i++) {
            check = (check * 31 + (dec[i] & 0xFF)) & 0xFFFF;
        }
        // Two trailing bytes hold a big-endian 16-bit checksum that must match the base-31 sum of
        // the decoded bytes.
        int expected = ((enc[len] & 0xFF) << 8) | (enc[len + 1] & 0xFF);
        if (check != expected) {
            return "";
        }
        try {
            return new String(dec, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static int readStoredValue() {
        return RMS.readInt(storeKey);
    }

    @Override
    public final void paint(ScaledGraphics g) {
        // The screen is cleared to black first so the background draws over a known state.
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.drawBackground(g);
        FrameDraw.drawPanel(this.panelX, this.panelY, this.panelWidth, this.panelHeight, g);

        // Title badge
        g.setColor(FrameDraw.panelColor);
        // The text is centred at centerX, so the badge spans from 12 pixels left of it to 10
        // pixels right of it. For a title 100 wide that is x = centerX-62 with width 122.
        g.fillRoundRect(
                MainCanvas.centerX - Fonts.outlineFont.measureWidth(StringTable.title) / 2 - 12,
                this.panelY + 7,
                Fonts.outlineFont.measureWidth(StringTable.title) + 22, 24, 6, 6);
        g.setColor(FrameDraw.highlightColor);
        g.drawRoundRect(
                MainCanvas.centerX - Fonts.outlineFont.measureWidth(StringTable.title) / 2 - 12,
                this.panelY + 7,
                Fonts.outlineFont.measureWidth(StringTable.title) + 22, 24, 6, 6);
        Fonts.outlineFont.drawText(g, StringTable.title, MainCanvas.centerX, this.panelY + 12, 2);

        // Menu items
        String[] items = StringTable.menuLabels;
        int itemY = this.panelY + 50;
        // Rows are 28 high on a 35-pixel pitch starting 50 below the panel top; the selected row
        // is refilled with the highlight color.
        for (int i = 0; i < items.length; i++) {
            g.setColor(FrameDraw.panelColor);
            g.fillRect(this.panelX + 10, itemY + i * 35, this.panelWidth - 20, 28);
            g.setColor(0x574949);
            g.drawRect(this.panelX + 10, itemY + i * 35, this.panelWidth - 20, 28);
            if (i == this.selectedIndex) {
                g.setColor(FrameDraw.highlightColor);
                g.fillRect(this.panelX + 10, itemY + i * 35, this.panelWidth - 20, 28);
                g.setColor(0xA8A8A8);
                g.drawRect(this.panelX + 10, itemY + i * 35, this.panelWidth - 20, 28);
            }
            Fonts.boldFont.drawText(g, items[i], this.panelX + this.panelWidth / 2,
                    itemY + i * 35 + 8, 2);
        }

        super.paint(g);
        FrameDraw.drawButtons(g, this.rightItem, this.centerItem, this.leftItem);
    }

    @Override
    public final void update() {
        if (MainCanvas.keyHandled[2] || MainCanvas.keyHandled[4]
                || MainCanvas.keyHandled[6] || MainCanvas.keyHandled[8]) {
            // Any of the four direction keys flips between rows 0 and 1, and a selection of -1
            // becomes 0.
            this.selectedIndex = (this.selectedIndex == 0) ? 1 : 0;
        }
        int itemY = this.panelY + 45;
        // The touch zone starts 45 below the panel top and is 70 high, covering two rows. A touch
        // 40 pixels down selects row 1. Any press inside starts action 1000, whichever row it is
        // on.
        if (MainCanvas.pointerPressed
                && MainCanvas.isTouchInside(this.panelX + 10, itemY, this.panelWidth - 10, 70)) {
            if (MainCanvas.touchActive) {
                this.selectedIndex = (MainCanvas.pointerY - itemY) / 35;
            }
            onAction(1000, null);
        }
        super.update();
        // Key events are cleared after the base update so the same press is not handled again.
        MainCanvas.clearKeyEvents();
    }

    @Override
    public final void show() {
        GameState.screenHeight = MainCanvas.screenHeight;
        // The level is set from the current seed before it is rerolled below, so the new seed
        // applies on the next show.
        if (MainCanvas.gameMode == 2) {
            MainCanvas.setLevel(0);
        } else {
            MainCanvas.setLevel(GameConstants.mapSeed);
        }
        super.show();
        if (GameState.pendingRecord != null) {
            GameState.pendingRecord = null;
        }
        // The seed is the millisecond clock mod 9, so 0 to 8. Values 5 and 6 become 4, leaving 0
        // to 4, 7 and 8, with 4 three times as likely.
        if ((GameConstants.mapSeed = (byte) (System.currentTimeMillis() % 9L)) == 5
                || GameConstants.mapSeed == 6) {
            GameConstants.mapSeed = 4;
        }
        GameState.setPaused(true);
        GameState.idleTicks = 100;
        this.panelWidth = 170;
        this.panelHeight = 175;
        // Screens 128 wide or at most 208 tall get the smaller panel.
        if (MainCanvas.screenWidth == 128 || MainCanvas.screenHeight <= 208) {
            this.panelWidth = 126;
            this.panelHeight = 160;
        }
        this.panelX = MainCanvas.screenWidth / 2 - this.panelWidth / 2;
        // The panel is centred, then raised 10 pixels on screens 250 tall or less.
        this.panelY = MainCanvas.screenHeight / 2 - this.panelHeight / 2;
        if (MainCanvas.screenHeight <= 250) {
            this.panelY -= 10;
        }
        // When logged in, the centre button has an empty label but still sends action 1000 here;
        // the left button sends 8885 to MainCanvas.instance.
        this.centerItem = new MenuButton(MainCanvas.loggedIn ? "" : StringTable.continueText, this, 1000, null);
        this.leftItem = new MenuButton(StringTable.newGameText, MainCanvas.instance, 8885, null);
        this.selectedIndex = -1;
        if (!MainCanvas.loggedIn) {
            this.selectedIndex = 0;
        }
        // On logged-in screens at least 320 wide, both buttons move to 26 pixels above the bottom.
        if (MainCanvas.loggedIn && MainCanvas.screenWidth >= 320) {
            this.centerItem.x = MainCanvas.screenWidth / 2 - 35;
            this.leftItem.x = MainCanvas.screenWidth / 2 + 88;
            this.centerItem.y = this.leftItem.y = MainCanvas.screenHeight - 26;
        }
    }

    public static void writeStoredValue(int value) {
        RMS.writeInt(storeKey, value);
    }
}
