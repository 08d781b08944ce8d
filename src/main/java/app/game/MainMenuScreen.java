package app.game;

public final class MainMenuScreen extends BaseScreen implements CommandListener2 {

    // Command 1000 clears the overlay and stored records and starts a new
    // session from level 0; other commands are ignored.
    @Override
    public final void handleCommand(int command, Object arg) {
        switch(command) {
        case 1000:
            GameCanvas.overlay = null;
            RMS.clear();
            GameCanvas.initScreens();
            MenuScreen3.chooseLevel(0);
            GameCanvas.gameSession.start();
            break;
        }
    }


    // Advances the idle counter, wrapping it back to 100, then runs the base step.
    @Override
    public final void onEnter() {
        if((++Display2.idleTicks) > GameCanvas.screenWidth * 3 + 100) {
            Display2.idleTicks = 100;
        }

        super.onEnter();
    }

    // Decodes an obfuscated string; returns an empty string when the checksum does not match.
    private static String decodeString(byte[] encoded) {
        int length = encoded.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = {};
        for(int i = 0; i < length; ++i) {
            decoded[i] = (byte)((encoded[i] & 255 ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255) - (key[i & 15] & 255) & 255);
        }

        int checksum = 0;
        for(int j = 0; j < length; ++j) {
            checksum = checksum * 31 + (decoded[j] & 255) & '\uffff';
        }

        if(checksum != ((encoded[length] & 255) << 8 | encoded[length + 1] & 255)) {
            return "";
        }
        try {
            return new String(decoded, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }


    // Draws the black backdrop, the background, the menu panel with its title
    // and rows, and the soft-key labels.
    @Override
    public final void render(ScaledGraphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.drawBackground(g);
        PanelRenderer.drawPanel(this.panelX, this.panelY, this.panelWidth, this.panelHeight, g);
        g.setColor(PanelRenderer.panelColor);
        g.fillRoundRect(GameCanvas.screenCenterX - BitmapFont.outlineFont.measureWidth(EncodedStrings.titleText) / 2 - 12, this.panelY + 7, BitmapFont.outlineFont.measureWidth(EncodedStrings.titleText) + 22, 24, 6, 6);
        g.setColor(PanelRenderer.highlightColor);
        g.drawRoundRect(GameCanvas.screenCenterX - BitmapFont.outlineFont.measureWidth(EncodedStrings.titleText) / 2 - 12, this.panelY + 7, BitmapFont.outlineFont.measureWidth(EncodedStrings.titleText) + 22, 24, 6, 6);
        BitmapFont.outlineFont.drawText(g, EncodedStrings.titleText, GameCanvas.screenCenterX, this.panelY + 12, 2);
        String[] items = EncodedStrings.menuItems;
        int rowY = this.panelY + 50;

        for(int row = 0; row < items.length; ++row) {
            g.setColor(PanelRenderer.panelColor);
            g.fillRect(this.panelX + 10, rowY + row * 35, this.panelWidth - 20, 28);
            g.setColor(5720393);
            g.drawRect(this.panelX + 10, rowY + row * 35, this.panelWidth - 20, 28);
            if(row == this.selectedIndex) {
                g.setColor(PanelRenderer.highlightColor);
                g.fillRect(this.panelX + 10, rowY + row * 35, this.panelWidth - 20, 28);
                g.setColor(11053224);
                g.drawRect(this.panelX + 10, rowY + row * 35, this.panelWidth - 20, 28);
            }

            BitmapFont.fixedFont.drawText(g, items[row], this.panelX + this.panelWidth / 2, rowY + row * 35 + 8, 2);
        }

        super.render(g);
        PanelRenderer.drawSoftKeys(g, this.leftItem, this.centerItem, this.rightItem);
    }

    // Highlighted menu row; -1 when none, 0 by default on targets without a pointer.
    private int selectedIndex = -1;
    // Menu panel position and size.
    private int panelX;
    private int panelWidth;
    private int panelHeight;
    private int panelY;


    // Direction keys toggle the highlighted row; a tap on the rows runs
    // command 1000. Key state is cleared afterwards.
    @Override
    public final void updateSoftKeys() {
        if(GameCanvas.keyPressed[2] || GameCanvas.keyPressed[4] || GameCanvas.keyPressed[6] || GameCanvas.keyPressed[8]) {
            this.selectedIndex = this.selectedIndex == 0?1:0;
        }

        if(GameCanvas.pointerActive && GameCanvas.isPointerOver(this.panelX + 10, this.panelY + 45, this.panelWidth - 10, 70)) {
            if(GameCanvas.pointerMoved) {
                this.selectedIndex = (GameCanvas.pointerY - (this.panelY + 45)) / 35;
            }

            this.handleCommand(1000, null);
        }

        super.updateSoftKeys();
        GameCanvas.clearKeyState();
    }

    // Picks the backdrop level, drops any pending dialog, picks a new random
    // background variant (5 and 6 become 4), lays out the panel and creates
    // the soft-key buttons.
    @Override
    public final void activate() {
        Display2.displayHeight = GameCanvas.screenHeight;
        if(GameCanvas.currentLevel == 2) {
            GameCanvas.setLevel(0);
        } else {
            GameCanvas.setLevel(Board.randomTag);
        }

        super.activate();
        if(Display2.pendingDialog != null) {
            Display2.pendingDialog = null;
        }

        Board.randomTag = (byte)((int)(System.currentTimeMillis() % 9L));
        if(Board.randomTag == 5 || Board.randomTag == 6) {
            Board.randomTag = 4;
        }

        Display2.applyLayout(true);
        Display2.idleTicks = 100;
        this.panelWidth = 170;
        this.panelHeight = 175;
        if(GameCanvas.screenWidth == 128 || GameCanvas.screenHeight <= 208) {
            this.panelWidth = 126;
            this.panelHeight = 160;
        }

        this.panelX = GameCanvas.screenWidth / 2 - this.panelWidth / 2;
        this.panelY = GameCanvas.screenHeight / 2 - this.panelHeight / 2;
        if(GameCanvas.screenHeight <= 250) {
            this.panelY -= 10;
        }

        this.centerItem = new Button(GameCanvas.hasPointer?"":EncodedStrings.continueLabel, this, 1000, null);
        this.rightItem = new Button(EncodedStrings.exitLabel, GameCanvas.instance, 8885, null);
        this.selectedIndex = -1;
        if(!GameCanvas.hasPointer) {
            this.selectedIndex = 0;
        }

        if(GameCanvas.hasPointer && GameCanvas.screenWidth >= 320) {
            this.centerItem.x = GameCanvas.screenWidth / 2 - 35;
            this.rightItem.x = GameCanvas.screenWidth / 2 + 88;
            this.centerItem.y = this.rightItem.y = GameCanvas.screenHeight - 26;
        }
    }

    // Record store key of the stored int.
    private static String storeKey;
    public static void writeStoredInt(int value) { RMS.writeInt(MainMenuScreen.storeKey, value); }
    public static int readStoredInt() { return RMS.readInt(MainMenuScreen.storeKey); }

    static {
        storeKey = decodeString(new byte[]{});
    }
}
