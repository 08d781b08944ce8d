package app.game;

/**
 * Menu screen with a titled panel of selectable rows.
 * Choosing a row clears the stored resources, writes the row's value
 * to the record store and exits the application.
 */
public final class MainMenuScreen2 extends MenuScreen4 implements CommandListener2 {

    // ── String fields ─────────────────────────────────────────────────
    private static String sLeftKeyLabel;
    private static String sRightKeyLabel;
    private static String sLabelMain;
    private static String sLabelSub1;
    private static String sLabelSub2;
    private static String sLabelSub3;
    private static String sLabelFallback;
    private static String sRecordKey;

    // ── Instance fields ────────────────────────────────────────────────
    /** -1 = none selected, otherwise the highlighted row index. */
    private int selectedIndex = -1;

    private int panelWidth, panelHeight;
    private int panelX, panelY;

    static {
        initLabelText();
    }

    // ── Lifecycle ──────────────────────────────────────────────────────

    /** Advances the banner timer, wrapping it back to 100 past three screen widths. */
    @Override
    public final void onEnter() {
        if (++Display2.bannerTimer > GameCanvas.screenWidth * 3 + 100) {
            Display2.bannerTimer = 100;
        }
        super.onEnter();
    }

    @Override
    public final void activate() {
        Display2.viewHeight = GameCanvas.screenHeight;

        // Level 2 switches back to level 0, otherwise the current intro variant is used
        if (GameCanvas.currentLevel == 2) {
            GameCanvas.setLevel(0);
        } else {
            GameCanvas.setLevel(GameState4.introVariant);
        }

        super.activate();

        // Drop any open dialog
        if (Display2.activeDialog != null) {
            Display2.activeDialog = null;
        }

        // Pick an intro variant (0-8) from the clock
        GameState4.introVariant = (byte) (System.currentTimeMillis() % 9);

        // Variants 5 and 6 fall back to 4
        if (GameState4.introVariant == 5 || GameState4.introVariant == 6) {
            GameState4.introVariant = 4;
        }

        Display2.refreshDisplay(true);
        Display2.bannerTimer = 100;

        // Standard panel dimensions
        panelWidth = 170;
        panelHeight = 200;

        // Compact layout for small screens
        if (GameCanvas.screenWidth == 128 || GameCanvas.screenHeight <= 208) {
            panelWidth = 126;
            panelHeight = 160;
        }

        panelX = GameCanvas.screenWidth / 2 - panelWidth / 2;
        panelY = GameCanvas.screenHeight / 2 - panelHeight / 2;
        if (GameCanvas.screenHeight <= 250) {
            panelY -= 10;
        }

        leftItem  = new Button(sLeftKeyLabel, GameCanvas.instance, 8884, null);
        rightItem = new Button(sRightKeyLabel, GameCanvas.instance, 8885, null);

        selectedIndex = -1;
        if (!GameCanvas.hasPointer) {
            selectedIndex = 0;
        }
    }

    // ── Input / update ─────────────────────────────────────────────────

    @Override
    public final void updateSoftKeys() {
        final int[] items = {0};
        int count = items.length;

        // Keyboard row navigation
        if (GameCanvas.keyPressed[2] || GameCanvas.keyPressed[4]
                || GameCanvas.keyPressed[6] || GameCanvas.keyPressed[8]) {
            int prev = selectedIndex;
            selectedIndex = 0;
        }

        // Pointer row selection
        if (GameCanvas.pointerActive && GameCanvas.pointerMoved) {
            int row = GameCanvas.pointerY - (panelY + 45);
            if (row >= 0 && row < 35) {
                selectedIndex = row / 35;
                onEvent(1000, null);
            }
        }

        super.updateSoftKeys();
    }

    @Override
    public final void render(ScaledGraphics g) {
        g.setColor(0);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.drawBackground(g);
        PanelRenderer.drawPanel(panelX, panelY, panelWidth, panelHeight, g);

        // Title banner pill
        String title = sLabelMain;
        g.setColor(PanelRenderer.fillColor);
        g.fillRoundRect(
                GameCanvas.screenCenterX - BitmapFont.outlineFont.measureWidth(title) / 2 - 12,
                panelY + 7,
                BitmapFont.outlineFont.measureWidth(title) + 22, 24, 6, 6);
        g.setColor(PanelRenderer.borderColor);
        g.drawRoundRect(
                GameCanvas.screenCenterX - BitmapFont.outlineFont.measureWidth(title) / 2 - 12,
                panelY + 7,
                BitmapFont.outlineFont.measureWidth(title) + 22, 24, 6, 6);
        BitmapFont.outlineFont.drawText(g, title, GameCanvas.screenCenterX, panelY + 12, 2);

        // Option rows
        String[] tileTexts = {sLabelSub1, sLabelSub2, sLabelSub3};
        int[] tileIndices  = {0};
        int tileY = panelY + 50;

        for (int i = 0; i < tileIndices.length; i++) {
            int ti = tileIndices[0];
            String label = (ti >= 0 && ti < tileTexts.length) ? tileTexts[ti] : sLabelFallback;
            g.setColor(PanelRenderer.fillColor);
            g.setClip(panelX + 10, tileY, panelWidth - 20, 28);
            g.setColor(0x574949);
            g.fillRect(panelX + 10, tileY, panelWidth - 20, 28);
            if (selectedIndex == i) {
                g.setColor(PanelRenderer.borderColor);
                g.setClip(panelX + 10, tileY, panelWidth - 20, 28);
                g.setColor(0xA8A8A8);
                g.fillRect(panelX + 10, tileY, panelWidth - 20, 28);
            }
            BitmapFont.fixedFont.drawText(g, label, panelX + panelWidth / 2, tileY + 8, 2);
        }

        super.render(g);
        PanelRenderer.drawSoftKeys(g, leftItem, centerItem, rightItem);
    }

    // ── Event dispatch ─────────────────────────────────────────────────

    @Override
    public final void onEvent(int cmd, Object data) {
        switch (cmd) {
            case 1000:
                // Store the selected row's value and exit
                int[] levelLabels = {0};
                if (selectedIndex >= 0 && selectedIndex < levelLabels.length) {
                    int mode = levelLabels[selectedIndex];
                    GameCanvas.overlay = null;
                    RMS.deleteAllResInNso();
                    RMS.writeIntRecord(sRecordKey, mode);
                    System.exit(-1);
                }
                break;
        }
    }

    // ── String pool ────────────────────────────────────────────────────

    private static void initLabelText() {
        sLeftKeyLabel  = decodeText(new byte[]{});
        sRightKeyLabel = decodeText(new byte[]{});
        sLabelMain     = decodeText(new byte[]{});
        sLabelSub1     = decodeText(new byte[]{});
        sLabelSub2     = decodeText(new byte[]{});
        sLabelSub3     = decodeText(new byte[]{});
        sLabelFallback = decodeText(new byte[]{});
        sRecordKey     = decodeText(new byte[]{});
    }

    /**
     * Decodes an obfuscated, checksum-verified string.
     * Format: [encoded_bytes...] [checksum_hi] [checksum_lo]
     */
    private static String decodeText(byte[] data) {
        int len = data.length - 2;
        byte[] result = new byte[len];
        byte[] key = new byte[]{};
        for (int i = 0; i < len; i++) {
            int b = data[i] & 0xFF;
            b ^= (i * 13) & 0xFF;
            b ^= key[(i * 7 + 3) & 0xF] & 0xFF;
            b -= key[i & 0xF] & 0xFF;
            result[i] = (byte) b;
        }
        int checksum = 0;
        for (int i = 0; i < len; i++) {
            checksum = checksum * 31 + (result[i] & 0xFF);
            checksum &= 0xFFFF;
        }
        int expected = ((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF);
        if (checksum != expected) return "";
        try {
            return new String(result, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
