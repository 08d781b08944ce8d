/*
 * Runs a menu screen that draws a scrolling backdrop, a centred panel with a title banner and
 * selectable rows, and soft keys. activate sizes and centres the panel and sets up the buttons,
 * handleInput turns key and pointer input into a selected row, and event 1000 opens storage and
 * starts a session with that row. A record score is read and written under a key decoded once when
 * the class loads.
 */
package app.strings;

/**
 * Menu screen with a backdrop, a titled panel of selectable rows and soft keys.
 */
public final class MenuScreen extends GameScreen2 implements CommandListener2 {

    /**
     * -1 means no row is highlighted, which is the case on pointer devices until a row is tapped.
     */
    private int selectedIndex = -1;
    private int panelWidth, panelHeight, panelX, panelY;

    public MenuScreen() {}

    @Override
    public final void onEvent(int id, Object params) {
        switch (id) {
            case 1000:
                MainCanvas.overlay = null;
                RMS.open();
                MainCanvas.initScreens();
                // Negative or zero selections both choose slot 0.
                SaveSlotMenu.chooseSlot(selectedIndex > 0 ? selectedIndex : 0);
                MainCanvas.sessionManager.start();
                break;
        }
    }

    @Override
    public final void onPause() {
        // Scrolls the backdrop one pixel per call and wraps to 100 after three screen widths plus
        // 100; for a 240-pixel screen, that happens past 820.
        GameWorld.backgroundScrollX++;
        if (GameWorld.backgroundScrollX > MainCanvas.screenWidth * 3 + 100) {
            GameWorld.backgroundScrollX = 100;
        }
        super.onPause();
    }

    @Override
    public final void paintControls(ScaledGraphics g) {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        MainCanvas.drawBackground(g);
        FontManager.drawPanel(panelX, panelY, panelWidth, panelHeight, g);

        // Title banner
        g.setColor(FontManager.panelColor);
        // The banner is the title width plus 22 pixels wide, starting 12 pixels left of the
        // title's left edge, so it extends 12 pixels left of the text and 10 to its right.
        g.fillRoundRect(
            MainCanvas.halfWidth - BitmapFont.tinyFont.measureWidth(EncodedStrings.menuTitle) / 2 - 12,
            panelY + 7,
            BitmapFont.tinyFont.measureWidth(EncodedStrings.menuTitle) + 22,
            24, 6, 6
        );
        g.setColor(FontManager.highlightColor);
        g.drawRoundRect(
            MainCanvas.halfWidth - BitmapFont.tinyFont.measureWidth(EncodedStrings.menuTitle) / 2 - 12,
            panelY + 7,
            BitmapFont.tinyFont.measureWidth(EncodedStrings.menuTitle) + 22,
            24, 6, 6
        );

        BitmapFont.tinyFont.drawText(g, EncodedStrings.menuTitle, MainCanvas.halfWidth, panelY + 12, 2);

        // Item rows
        String[] items = EncodedStrings.menuItems;
        // Rows start 50 pixels into the panel, are 28 pixels tall and repeat every 35 pixels.
        int rowY = panelY + 50;
        for (int i = 0; i < items.length; i++) {
            g.setColor(FontManager.panelColor);
            g.fillRect(panelX + 10, rowY + i * 35, panelWidth - 20, 28);
            g.setColor(0x574949);
            g.drawRect(panelX + 10, rowY + i * 35, panelWidth - 20, 28);

            if (i == selectedIndex) {
                g.setColor(FontManager.highlightColor);
                g.fillRect(panelX + 10, rowY + i * 35, panelWidth - 20, 28);
                g.setColor(0xA8A8A8);
                g.drawRect(panelX + 10, rowY + i * 35, panelWidth - 20, 28);
            }
            BitmapFont.dialogFont.drawText(g, items[i], panelX + panelWidth / 2, rowY + i * 35 + 8, 2);
        }

        super.paintControls(g);
        FontManager.drawSoftKeys(g, leftItem, centerItem, rightItem);
    }

    @Override
    public final void handleInput() {
        // Any of the four direction keys toggles between rows 0 and 1, and a selection of -1
        // becomes 0.
        if (MainCanvas.keyHit[2] || MainCanvas.keyHit[4] || MainCanvas.keyHit[6] || MainCanvas.keyHit[8]) {
            selectedIndex = (selectedIndex == 0) ? 1 : 0;
        }

        if (MainCanvas.pointerReleased) {
            int hitX = panelX + 10;
            // The tap area starts 45 pixels into the panel and covers two 35-pixel rows. Any
            // release inside it fires event 1000, whatever row is selected.
            int hitY = panelY + 45;
            int hitW = panelWidth - 10;
            int hitH = 70;
            if (MainCanvas.isPointerInArea(hitX, hitY, hitW, hitH)) {
                if (MainCanvas.pointerDragged) {
                    // Only a dragged release updates the row; for example, a pointer 40 pixels
                    // below the top of the tap area gives row 1.
                    selectedIndex = (MainCanvas.pointerY - (panelY + 45)) / 35;
                }
                onEvent(1000, null);
            }
        }

        super.handleInput();
        // Clearing flags after the base handler keeps key presses from being seen again on the
        // next frame.
        MainCanvas.clearKeyFlags();
    }

    @Override
    public final void activate() {
        GameWorld.viewHeight = MainCanvas.screenHeight;

        // The value stored in GameState.menuLevel by the previous activation picks the backdrop
        // level, except that current level 2 forces level 0.
        if (MainCanvas.currentLevel == 2) {
            MainCanvas.setLevel(0);
        } else {
            MainCanvas.setLevel(GameState.menuLevel);
        }

        super.activate();

        if (GameWorld.pendingObject != null) {
            GameWorld.pendingObject = null;
        }

        // Picks the next backdrop level from the clock, 0 to 8, with 5 and 6 replaced by 4.
        GameState.menuLevel = (byte) (System.currentTimeMillis() % 9);
        if (GameState.menuLevel == 5 || GameState.menuLevel == 6) {
            GameState.menuLevel = 4;
        }

        GameWorld.resetView(true);
        GameWorld.backgroundScrollX = 100;

        panelWidth = 170;
        panelHeight = 175;
        // Small screens get a 126 x 160 panel. For 240 x 320, the 170 x 175 panel lands at x 35
        // and y 73.
        if (MainCanvas.screenWidth == 128 || MainCanvas.screenHeight <= 208) {
            panelWidth = 126;
            panelHeight = 160;
        }

        panelX = MainCanvas.screenWidth / 2 - panelWidth / 2;
        panelY = MainCanvas.screenHeight / 2 - panelHeight / 2;
        if (MainCanvas.screenHeight <= 250) {
            panelY -= 10;
        }

        // On pointer devices the centre key has an empty label, because tapping a row selects it
        // directly.
        centerItem = new Button(
            MainCanvas.hasPointerEvents ? "" : EncodedStrings.selectLabel, this, 1000, null);
        rightItem = new Button(EncodedStrings.backLabel, MainCanvas.instance, 8885, null);

        selectedIndex = -1;
        if (!MainCanvas.hasPointerEvents) {
            selectedIndex = 0;
        }

        // Wide touch screens place the soft keys near the bottom centre instead of their default
        // positions.
        if (MainCanvas.hasPointerEvents && MainCanvas.screenWidth >= 320) {
            centerItem.x = MainCanvas.screenWidth / 2 - 35;
            rightItem.x = MainCanvas.screenWidth / 2 + 88;
            centerItem.y = rightItem.y = MainCanvas.screenHeight - 26;
        }
    }

    private static String recordKey;

    private static void initRecordKey() {
        // Decoded once at class load; every saveRecord and readRecord uses this same key.
        recordKey = decodeString32(new byte[] {
        });
    }

    static { initRecordKey(); }

    public static void saveRecord(int score) {
        RMS.writeInt(recordKey, score);
    }

    public static int readRecord() {
        return RMS.readInt(recordKey);
    }

    /**
     * Uses the same scheme as LicenseCheck.decodeText: a per-index XOR and subtract step, then a
     * 16-bit checksum in the last two bytes, returning "" on a mismatch or an encoding failure.
     */
    private static String decodeString32(byte[] data) {
        int len = data.length - 2;
        byte[] result = new byte[len];
        byte[] key = new byte[] {
        };
        
        // First pass: XOR and subtract with the key
        for (int i = 0; i < len; i++) {
            byte encoded = data[i];
            byte decoded = (byte) ((encoded & 0xFF) ^ ((i * 13) & 0xFF));
            decoded ^= key[((i * 7) + 3) & 0x0F];
            decoded -= key[i & 0x0F];
            result[i] = decoded;
        }
        
        // Verify checksum
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum = (sum * 31 + (result[i] & 0xFF)) & 0xFFFF;
        }
        int expected = ((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF);
        if (sum != expected) return "";
        
        try {
            return new String(result, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
