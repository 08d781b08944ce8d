/*
 * Shows a centred panel with a title and the StringTable menu rows, which can be chosen with
 * direction keys or a tap. Choosing a row runs command 1000 to wipe the record store and restart
 * from that level. paint and handleInput rely on the panel geometry and buttons that
 * enterFullScreen sets up. loadSavedValue and saveValue read and write one int under storeKey.
 */
package app.strings2;

public final class MainMenuScreen extends GameScreen implements ActionListener {
    private static String storeKey; // record store key, decoded at class load
    private int left;
    private int panelWidth;
    private int panelHeight;
    private int top;
    private int selectedIndex = -1;
    
    static {
        initStoreKey();
    }
    
    // 1000 clears the saved records and resets the screens
    @Override
    public final void onCommand(int action, Object data) {
        switch(action) {
            case 1000:
                Actions.popupScreen = null;
                RMS.clear();
                Actions.initScreens();
                // A selection of -1, meaning nothing was chosen on a touch screen, falls back to
                // level 0.
                ProfileMenu.selectLevel(selectedIndex > 0 ? selectedIndex : 0);
                Actions.sessionManager.clear();
                break;
        }
    }

    // advances the tick counter, wrapping it back to 100
    @Override
    public final void onHide() {
        // The increment comes before the check, so on a 240-pixel-wide screen values up to 820 are
        // kept and the step to 821 resets the counter to 100.
        if(++EffectTypes.tickCounter > Actions.screenWidth * 3 + 100) {
            EffectTypes.tickCounter = 100;
        }
        super.onHide();
    }

    /**
     * Uses the same scheme as the license constants: two trailing checksum bytes, with an empty
     * string on a mismatch.
     */
    private static String decodeString62(byte[] encoded) {
        int length = encoded.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = {};
        for (int k = 0; k < length; k++) {
            decoded[k] = (byte)((encoded[k] & 0xFF ^ k * 13 & 0xFF ^ key[k * 7 + 3 & 0x0F] & 0xFF) - (key[k & 0x0F] & 0xFF) & 0xFF);
        }
        int checksum = 0;
        for (int j = 0; j < length; j++) {
            checksum = checksum * 31 + (decoded[j] & 0xFF) & 0xFFFF;
        }
        if (checksum != ((encoded[length] & 0xFF) << 8 | encoded[length + 1] & 0xFF)) {
            return "";
        }
        try {
            return new String(decoded, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
    
    public static int loadSavedValue() {
        return RMS.readInt(storeKey);
    }

    @Override
    public final void paint(ScaledGraphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Actions.screenWidth, Actions.screenHeight);
        Actions.drawBackground(g);
        ButtonRenderer.drawFrame(left, top, panelWidth, panelHeight, g);
        g.setColor(ButtonRenderer.panelColor);
        // The title pill is 22 pixels wider than the measured title, starts 12 pixels left of the
        // centred text, and is 24 pixels high.
        g.fillRoundRect(Actions.centerX - BitmapFont.Condensed.measureWidth(StringTable.titleText) / 2 - 12, top + 7, BitmapFont.Condensed.measureWidth(StringTable.titleText) + 22, 24, 6, 6);
        g.setColor(ButtonRenderer.accentColor);
        g.drawRoundRect(Actions.centerX - BitmapFont.Condensed.measureWidth(StringTable.titleText) / 2 - 12, top + 7, BitmapFont.Condensed.measureWidth(StringTable.titleText) + 22, 24, 6, 6);
        BitmapFont.Condensed.drawText(g, StringTable.titleText, Actions.centerX, top + 12, 2);
        String[] items = StringTable.menuItems;
        // Rows start 50 pixels below the panel top and repeat every 35 pixels with a 28-pixel box,
        // matching the 35-pixel division used for taps in handleInput.
        int y = top + 50;
        for (int idx = 0; idx < items.length; idx++) {
            g.setColor(ButtonRenderer.panelColor);
            g.fillRect(left + 10, y + idx * 35, panelWidth - 20, 28);
            g.setColor(5720393);
            g.drawRect(left + 10, y + idx * 35, panelWidth - 20, 28);
            if (idx == selectedIndex) {
                g.setColor(ButtonRenderer.accentColor);
                g.fillRect(left + 10, y + idx * 35, panelWidth - 20, 28);
                g.setColor(11053224);
                g.drawRect(left + 10, y + idx * 35, panelWidth - 20, 28);
            }
            BitmapFont.Large.drawText(g, items[idx], left + panelWidth / 2, y + idx * 35 + 8, 2);
        }
        super.paint(g);
        ButtonRenderer.drawButtons(g, leftButton, centerButton, pauseButton);
    }

    @Override
    public final void handleInput() {
        // Any of the four direction flags toggles between rows 0 and 1, so keys reach only two
        // rows, and a selection of -1 becomes 0.
        if (Actions.keyTapFlags[2] || Actions.keyTapFlags[4] || Actions.keyTapFlags[6] || Actions.keyTapFlags[8]) {
            selectedIndex = selectedIndex == 0 ? 1 : 0;
        }
        // The tap area covers two 35-pixel rows below top+45; for example, a touch 40 pixels down
        // gives row 40/35 = 1. The command fires even when touchActive is false, and it then uses
        // the current selection.
        if (Actions.pointerPending && Actions.isPointerInside(left + 10, top + 45, panelWidth - 10, 70)) {
            if (Actions.touchActive) {
                selectedIndex = (Actions.touchY - (top + 45)) / 35;
            }
            onCommand(1000, null);
        }
        super.handleInput();
        // Flags are cleared after the base class has handled them, so a tap acts for one frame
        // only.
        Actions.clearKeyFlags();
    }

    @Override
    public final void enterFullScreen() {
        EffectTypes.savedHeight = Actions.screenHeight;
        // The level comes from the menuSeed left by the previous visit, and a new seed is drawn
        // only afterwards.
        if (Actions.themeIndex == 2) {
            Actions.setLevel(0);
        } else {
            Actions.setLevel(GameState.menuSeed);
        }
        super.enterFullScreen();
        if (EffectTypes.pendingEffect != null) {
            EffectTypes.pendingEffect = null;
        }
        // The new seed is the clock modulo 9, with 5 and 6 replaced by 4, so the next visit uses 0
        // to 4, 7 or 8.
        if ((GameState.menuSeed = (byte)((int)(System.currentTimeMillis() % 9L))) == 5 || GameState.menuSeed == 6) {
            GameState.menuSeed = 4;
        }
        EffectTypes.setEnabled(true);
        EffectTypes.tickCounter = 100;
        panelWidth = 170;
        panelHeight = 175;
        // For example, a 240 by 320 screen gets a 170 by 175 panel at left 35 and top 73. A
        // 128-wide screen, or one at most 208 tall, gets 126 by 160 instead.
        if (Actions.screenWidth == 128 || Actions.screenHeight <= 208) {
            panelWidth = 126;
            panelHeight = 160;
        }
        left = Actions.screenWidth / 2 - panelWidth / 2;
        top = Actions.screenHeight / 2 - panelHeight / 2;
        if (Actions.screenHeight <= 250) {
            top -= 10;
        }
        // On touch screens the centre button has no label and no row is preselected; key devices
        // start on row 0.
        centerButton = new Button(Actions.touchSupported ? "" : StringTable.continueLabel, this, 1000, null);
        pauseButton = new Button(StringTable.exitLabel, Actions.instance, 8885, null);
        selectedIndex = -1;
        if(!Actions.touchSupported) {
            selectedIndex = 0;
        }
        // Wide touch screens put both buttons on one row, 26 pixels above the bottom edge.
        if (Actions.touchSupported && Actions.screenWidth >= 320) {
            centerButton.x = Actions.screenWidth / 2 - 35;
            pauseButton.x = Actions.screenWidth / 2 + 88;
            centerButton.y = pauseButton.y = Actions.screenHeight - 26;
        }
    }
    
    public static void saveValue(int value) {
        RMS.writeInt(storeKey, value);
    }
    
    private static void initStoreKey() {
        storeKey = MainMenuScreen.decodeString62(new byte[]{});
    }
}
