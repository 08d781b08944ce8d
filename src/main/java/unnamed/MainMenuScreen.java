/*
 * Shows the main menu: a centered panel with a title plate and a column of option buttons over the
 * background, laid out for the screen size in show. Direction keys toggle the highlight between
 * the first two options. A tap in the button area highlights the option under the pointer and
 * fires event 1000, which closes the store, reinitializes the screens, resets the profile menu
 * level and ends the session. The class also keeps one stored integer under a key decoded at class
 * load.
 */
package unnamed;

public final class MainMenuScreen extends BaseScreen implements ActionListener {

    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    private int selectedIndex = -1;

    /**
     * Only event 1000, sent by the fire button and by taps on the options, does anything; it
     * clears the overlay first.
     */
    @Override
    public final void handleEvent(int eventId, Object source) {
        switch (eventId) {
            case 1000:
                MainCanvas.overlay = null;
                RMS.close();
                MainCanvas.initScreens();
                ProfileMenu.setLevel(0);
                MainCanvas.sessionHandler.onSessionEnd();
                break;
        }
    }

    /**
     * Counts hides in frameBudget and wraps it back to 100 after it passes three screen widths
     * plus 100, for example 820 on a 240-wide screen.
     */
    @Override
    public final void onHide() {
        if (++EffectTypes.frameBudget > MainCanvas.screenWidth * 3 + 100) {
            EffectTypes.frameBudget = 100;
        }
        super.onHide();
    }

    @Override
    public final void paint(ScaledGraphics g) {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.drawBackground(g);

        ButtonFrame.drawPanel(panelX, panelY, panelW, panelH, g);

        final String title = StringConstants.title;

        g.setColor(ButtonFrame.fillColor);
        // The plate starts 12 pixels left of the text and is 22 wider than it, leaving a 10-pixel
        // right margin.
        g.fillRoundRect(MainCanvas.centerX - BitmapFont.fontDigits.measureWidth(title) / 2 - 12, panelY + 7, BitmapFont.fontDigits.measureWidth(title) + 22, 24, 6, 6);
        g.setColor(ButtonFrame.strokeColor);
        g.drawRoundRect(MainCanvas.centerX - BitmapFont.fontDigits.measureWidth(title) / 2 - 12, panelY + 7, BitmapFont.fontDigits.measureWidth(title) + 22, 24, 6, 6);
        BitmapFont.fontDigits.drawText(g, title, MainCanvas.centerX, panelY + 12, 2);

        final String[] menuItems = StringConstants.menuLabels;
        final int btnStartY = panelY + 50;
        final int btnH2 = 28;
        final int gap = 7;

        for (int i = 0; i < menuItems.length; i++) {
            // Buttons are 28 high with a 7-pixel gap, a 35-pixel pitch that update divides the
            // pointer offset by.
            final int itemY = btnStartY + i * (btnH2 + gap);
            g.setColor(ButtonFrame.fillColor);
            g.fillRect(panelX + 10, itemY, panelW - 20, btnH2);
            g.setColor(0x574949);
            g.drawRect(panelX + 10, itemY, panelW - 20, btnH2);

            // The highlighted option is refilled in the stroke color over its normal fill.
            if (i == selectedIndex) {
                g.setColor(ButtonFrame.strokeColor);
                g.fillRect(panelX + 10, itemY, panelW - 20, btnH2);
                g.setColor(0xA8A8A8);
                g.drawRect(panelX + 10, itemY, panelW - 20, btnH2);
            }

            BitmapFont.fontCaption.drawText(g, menuItems[i], panelX + panelW / 2, itemY + 8, 2);
        }

        super.paint(g);
        ButtonFrame.drawButtons(g, leftButton, fireButton, reset);
    }

    /**
     * Lays out the panel fields that paint and update read, so it must run before them.
     */
    @Override
    public final void show() {
        EffectTypes.cachedHeight = MainCanvas.screenHeight;

        // Layout type 2 goes back to 0; otherwise the seed drawn on the previous show is applied
        // before a new one is drawn.
        if (MainCanvas.layoutType == 2) {
            MainCanvas.setLayoutType(0);
        } else {
            MainCanvas.setLayoutType(MapInfo.layoutSeed);
        }

        super.show();

        if (EffectTypes.pendingEffect != null) {
            EffectTypes.pendingEffect = null;
        }

        // Clock milliseconds modulo 9, with 5 and 6 mapped to 4, so the seed is 0 to 4, 7 or 8.
        MapInfo.layoutSeed = (byte) (System.currentTimeMillis() % 9L);

        if (MapInfo.layoutSeed == 5 || MapInfo.layoutSeed == 6) {
            MapInfo.layoutSeed = 4;
        }

        EffectTypes.setEnabled(true);
        EffectTypes.frameBudget = 100;

        panelW = 170;
        panelH = 175;

        // A smaller panel for 128-pixel-wide screens or screens 208 or fewer pixels high.
        if (MainCanvas.screenWidth == 128 || MainCanvas.screenHeight <= 208) {
            panelW = 126;
            panelH = 160;
        }

        panelX = MainCanvas.screenWidth / 2 - panelW / 2;
        panelY = MainCanvas.screenHeight / 2 - panelH / 2;

        if (MainCanvas.screenHeight <= 250) {
            panelY -= 10;
        }

        // On touch screens the fire button has no label.
        fireButton = new MenuButton(MainCanvas.hasPointerEvents ? "" : StringConstants.fireLabel, this, 1000, null);
        reset = new MenuButton(StringConstants.resetLabel, MainCanvas.instance, 8885, null);

        selectedIndex = -1;

        // Without a pointer the first option starts highlighted, so keys always have a selection
        // to toggle.
        if (!MainCanvas.hasPointerEvents) {
            selectedIndex = 0;
        }

        // Wide touch screens move both buttons to a row 26 pixels above the bottom edge.
        if (MainCanvas.hasPointerEvents && MainCanvas.screenWidth >= 320) {
            fireButton.x = MainCanvas.screenWidth / 2 - 35;
            reset.x = MainCanvas.screenWidth / 2 + 88;
            fireButton.y = reset.y = MainCanvas.screenHeight - 26;
        }
    }

    @Override
    public final void update() {
        // With keys only options 0 and 1 can be highlighted.
        if (MainCanvas.keyTriggered[2] || MainCanvas.keyTriggered[4] || MainCanvas.keyTriggered[6] || MainCanvas.keyTriggered[8]) {
            selectedIndex = selectedIndex == 0 ? 1 : 0;
        }

        // The hit box starts 5 above the first button and is 70 high; for example, a pointer 40
        // below its top gives 40 / 35 = 1, the second option.
        if (MainCanvas.pointerActive && MainCanvas.isPointerInside(panelX + 10, panelY + 45, panelW - 10, 70)) {
            if (MainCanvas.pointerHeld) {
                selectedIndex = (MainCanvas.pointerY - (panelY + 45)) / 35;
            }

            handleEvent(1000, null);
        }

        super.update();
        // Key flags are cleared after handling, so each press acts once.
        MainCanvas.clearKeyFlags();
    }


    static {
        // Decodes the storage key at class load, before readStoredValue or writeStoredValue can
        // use it.
        initStorageKey();
    }
    private static String storageKey;

    private static void initStorageKey() {
        storageKey = decodeString(new byte[]{});
    }

    /**
     * Same byte transform and trailing checksum as LicenseValidator's decoder, returning an empty
     * string on a mismatch or error.
     */
    private static String decodeString(byte[] enc) {
        byte[] xorTable = {};
        int dataLen = enc.length - 2;
        byte[] buf = new byte[dataLen];
        int cs = 0;
        for (int i = 0; i < dataLen; i++) {
            int v = enc[i] & 0xFF;
            v ^= (i * 13) & 0xFF;
            v ^= xorTable[(i * 7 + 3) & 15] & 0xFF;
            v = (v - (xorTable[i & 15] & 0xFF)) & 0xFF;
            buf[i] = (byte) v;
            cs = (cs * 31 + (buf[i] & 0xFF)) & 0xFFFF;
        }
        int expected = ((enc[dataLen] & 0xFF) << 8) | (enc[dataLen + 1] & 0xFF);
        if (cs != expected) return "";
        try {
            return new String(buf, 0, buf.length, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Reads and writes go through RMS under the decoded key.
     */
    public static int readStoredValue() {
        return RMS.readInt(storageKey);
    }

    public static void writeStoredValue(int data) {
        RMS.writeInt(storageKey, data);
    }
}
