/*
 * Lays out three character slots from the screen size, moves a cursor by keys or pointer, and
 * draws each filled slot's four sprite layers with name, score and description. The public arrays
 * levelNames, scores, descriptions, levelCodes and iconIndexA to D must hold three entries each
 * before activate or render, which index them without checks. Pointer activation spans two
 * methods: handleInput arms a five-step countdown, and each onLeave call counts it down and
 * finally calls activateSelected. Codes 1000 and 1001 reach onAction to select or to disconnect.
 */
package game.core;

/**
 * Character select: three slots with the characters of the account. Picking a slot with a character
 * sends its name to the server; an empty slot (or an account without characters) opens ModeSelectScreen.
 */
public final class MainMenu extends MainScreen3 implements Listener {
    private int itemWidth;
    private int itemHeight;
    private int spacing;
    private int itemsX;
    private int itemsY;
    private int headerY;
    /**
     * Slot 0 to 2, or -1 after a pointer release outside the slots, which stops activation.
     */
    public int cursor;
    private int centerX;
    private MenuItem2 actionButton;
    /**
     * Counts down in onLeave; activation happens when it reaches 0.
     */
    private int pendingActivate;
    public String[] levelNames;
    public String[] descriptions;
    public int[] scores;
    public int[] iconIndexA;
    public int[] iconIndexB;
    public int[] iconIndexC;
    public int[] iconIndexD;
    public byte[] levelCodes;
    private static MainMenu instance;
    /**
     * Starts true and is only ever set to false, by activate.
     */
    public boolean allEmpty = true;
    public static String selectedName = "";

    public MainMenu() {
        this.centerX = GameScreen.screenHeight / 2 - 2;
        this.headerY = GameScreen.screenHeight / 2 + 2;
        this.itemWidth = 48;
        this.itemHeight = 85;
        // Screens narrower than 160 use 32-wide slots.
        if (GameScreen.screenWidth < 160) {
            this.itemWidth = 32;
        }

        this.spacing = 7;
        // Centers the three slots and shifts them left by 5: a 176-wide screen gives (176 - 144) /
        // 2 - 5 = 11.
        this.itemsX = (GameScreen.screenWidth - 3 * this.itemWidth >> 1) - 5;
        this.itemsY = GameScreen.halfHeight - (this.itemHeight >> 1) + 10;
        // Wide touch screens use 74 by 110 slots. Below 320 wide the spacing shrinks, e.g. 240
        // wide gives (240 - 222) / 2 - 6 = 3.
        if (GameScreen.hasPointer && GameScreen.screenWidth > 200) {
            this.itemWidth = 74;
            this.spacing = 25;
            this.itemHeight = 110;
            this.itemsX = (GameScreen.screenWidth - 3 * this.itemWidth >> 1) - 20;
            this.itemsY = GameScreen.halfHeight - (this.itemHeight >> 1);
            if (GameScreen.screenWidth < 320) {
                this.spacing = 6;
                this.itemsX = (GameScreen.screenWidth - 3 * this.itemWidth >> 1) - 6;
            }
        }

        this.leftButton = null;
        this.actionButton = new MenuItem2(StringTable.selectText, this, 1000, null);
        this.centerButton = new MenuItem2("", this, 1000, null);
        this.rightButton = new MenuItem2(StringTable.backLabel, this, 1001, null);
        this.leftButton = this.actionButton;
        // On pointer devices only the back button stays, so left and center buttons are dropped.
        if (GameScreen.hasPointer) {
            this.centerButton = null;
            this.leftButton = null;
        }

        if (GameScreen.hasPointer && GameScreen.screenWidth >= 320) {
            this.rightButton.x = GameScreen.screenWidth / 2 + 88;
            this.rightButton.y = GameScreen.screenHeight - 26;
        }

    }

    @Override
    public final void handleInput() {
        super.handleInput();
        // Keys 6 and 4 step the cursor and wrap within 0 to 2.
        if (GameScreen.keyPressed[6]) {
            ++this.cursor;
            if (this.cursor >= 3) {
                this.cursor = 0;
            }
        }

        if (GameScreen.keyPressed[4]) {
            --this.cursor;
            if (this.cursor < 0) {
                this.cursor = 2;
            }
        }

        int selectedIdx;
        if (GameScreen.pointerPressed && GameScreen.isPointerInRect(this.itemsX, this.itemsY, 3 * (this.itemWidth + this.spacing), this.itemHeight)) {
            // The pointer x is divided by the slot pitch and clamped: itemsX 11 with pitch 55 puts
            // x = 70 at (70 - 11) / 55 = 1.
            selectedIdx = (GameScreen.pointerX - this.itemsX) / (this.itemWidth + this.spacing);
            if (selectedIdx > 2) {
                selectedIdx = 2;
            }

            if (selectedIdx < 0) {
                selectedIdx = 0;
            }

            this.cursor = selectedIdx;
        }

        // A release over the items activates the selection after a short delay; elsewhere it clears it.
        if (GameScreen.pointerEngaged) {
            if (GameScreen.isPointerInRect(this.itemsX, this.itemsY, 3 * (this.itemWidth + this.spacing), this.itemHeight)) {
                this.pendingActivate = 5;
            } else {
                this.cursor = -1;
            }
        }

        // Both key arrays are cleared after each pass, so one press moves the cursor only once.
        GameScreen.clearKeyDown();
        GameScreen.clearKeyPressed();
    }

    @Override
    public final void onLeave() {
        // cameraX advances by one per call and wraps to 100 once it passes three screen widths
        // plus 100.
        ++AbilityTable.cameraX;
        if (AbilityTable.cameraX > GameScreen.screenWidth * 3 + 100) {
            AbilityTable.cameraX = 100;
        }

        if (this.pendingActivate > 0) {
            --this.pendingActivate;
            if (this.pendingActivate == 0) {
                // A cursor of -1 lets the countdown finish without activating.
                if (this.cursor >= 0) {
                    this.activateSelected();
                }
            }
        }

    }

    /**
     * cursor must be 0 to 2. onAction 1000 calls this without checking that.
     */
    private void activateSelected() {
        // A filled slot stores its name, sends it to the server and pauses the screen behind a
        // loading message; an empty slot opens ModeSelectScreen.
        if (this.levelNames[this.cursor] != null) {
            selectedName = this.levelNames[this.cursor];
            ServerPacketSender.getInstance().sendStringF(this.levelNames[this.cursor]);
            GameScreen.showMessage(StringTable.loadingText);
            GameScreen.paused = true;
        } else {
            ModeSelectScreen.getInstance().activate();
        }

    }

    @Override
    public final void onAction(int command, Object params) {
        switch (command) {
            case 1000:
                this.activateSelected();
                break;
            case 1001:
                // Back disconnects the socket session and asks GameScreen for a reset.
                SocketSession.getInstance().disconnect();
                GameScreen.instance.resetGameRequest();
        }

    }

    @Override
    public final void activate() {
        // Settings are reset and garbage collection is requested before the screen becomes active.
        Settings2.resetSettings();
        System.gc();
        super.activate();

        // Any filled slot clears allEmpty. If every slot is null, ModeSelectScreen opens at once.
        for (int i = 0; i < this.levelNames.length; ++i) {
            if (this.levelNames[i] != null) {
                this.allEmpty = false;
                break;
            }
        }

        if (this.allEmpty) {
            ModeSelectScreen.getInstance().activate();
        }
    }

    public static MainMenu getInstance() {
        if (instance == null) {
            instance = new MainMenu();
        }

        return instance;
    }

    @Override
    public final void render(Graphics2 g) {
        int i;
        GameScreen.drawBackground(g);

        for (i = 0; i < 3; ++i) {
            // The slot under the cursor uses the selected color; the others use the normal button
            // color.
            if (this.cursor == i) {
                g.setColor(Colors.selectedButtonColor);
            } else {
                g.setColor(Colors.buttonColor);
            }
            g.fillRect(this.itemsX + i * (this.itemWidth + this.spacing), this.itemsY, this.itemWidth, this.itemHeight);

            Colors.drawFrame(this.itemsX + i * (this.itemWidth + this.spacing), this.itemsY, this.itemWidth, this.itemHeight, g);
        }

        for (i = 0; i < 3; ++i) {
            if (this.levelNames[i] != null) {
                SpriteFrame aFrm = AbilityTable.frames[this.iconIndexA[i]];
                SpriteFrame bFrm = AbilityTable.frames[this.iconIndexB[i]];
                SpriteFrame cFrm = AbilityTable.frames[this.iconIndexC[i]];
                SpriteFrame dFrm = AbilityTable.frames[this.iconIndexD[i]];
                // Only sprite A is checked. If it has fewer than 8 parts, or any part is null or
                // its tile is not ready, defaults are loaded and a sprite from the slot's level
                // code replaces it for this draw only.
                if (aFrm.parts != null && aFrm.parts.length >= 8) {
                    for (int pIdx = 0; pIdx < aFrm.parts.length; ++pIdx) {
                        if (aFrm.parts[pIdx] == null || !ImageCache2.isTileReady(aFrm.parts[pIdx].tileIndex)) {
                            Player.loadDefaults();
                            aFrm = Player.loadSprite(this.levelCodes[i]);
                            break;
                        }
                    }
                } else {
                    Player.loadDefaults();
                    aFrm = Player.loadSprite(this.levelCodes[i]);
                }

                int itemCenterX = this.itemsX + i * (this.itemWidth + this.spacing) + this.itemWidth / 2;
                if (!GameScreen.hasPointer) {
                    int baseY = this.itemsY + this.itemHeight / 2 + 16;
                    // Layers draw in the order D, B, C, A, so A lands on top. For each layer,
                    // anchorOffsets[0][layer] gives the part index, an x offset, and a y offset
                    // that is subtracted from baseY.
                    ImageCache2.drawTile(g, dFrm.parts[Player.anchorOffsets[0][3][0]].tileIndex, itemCenterX + Player.anchorOffsets[0][3][1] + dFrm.parts[Player.anchorOffsets[0][3][0]].offsetX, baseY - Player.anchorOffsets[0][3][2] + dFrm.parts[Player.anchorOffsets[0][3][0]].offsetY, 0, 0);
                    ImageCache2.drawTile(g, bFrm.parts[Player.anchorOffsets[0][1][0]].tileIndex, itemCenterX + Player.anchorOffsets[0][1][1] + bFrm.parts[Player.anchorOffsets[0][1][0]].offsetX, baseY - Player.anchorOffsets[0][1][2] + bFrm.parts[Player.anchorOffsets[0][1][0]].offsetY, 0, 0);
                    ImageCache2.drawTile(g, cFrm.parts[Player.anchorOffsets[0][2][0]].tileIndex, itemCenterX + Player.anchorOffsets[0][2][1] + cFrm.parts[Player.anchorOffsets[0][2][0]].offsetX, baseY - Player.anchorOffsets[0][2][2] + cFrm.parts[Player.anchorOffsets[0][2][0]].offsetY, 0, 0);
                    ImageCache2.drawTile(g, aFrm.parts[Player.anchorOffsets[0][0][0]].tileIndex, itemCenterX + Player.anchorOffsets[0][0][1] + aFrm.parts[Player.anchorOffsets[0][0][0]].offsetX, baseY - Player.anchorOffsets[0][0][2] + aFrm.parts[Player.anchorOffsets[0][0][0]].offsetY, 0, 0);
                    // Without a pointer, only the selected slot's name, score and description are
                    // shown, centred above the row.
                    if (this.cursor == i) {
                        BitmapFont.fontO.drawString(g, StringTable.infoLabels[0] + ": " + this.levelNames[i], GameScreen.halfWidth, this.itemsY - 45, 2);
                        BitmapFont.fontD7.drawStringShadowed(g, StringTable.infoLabels[1] + ": " + this.scores[i], GameScreen.halfWidth, this.itemsY - 28, 2, BitmapFont.fontM);
                        BitmapFont.fontD7.drawStringShadowed(g, this.descriptions[i], GameScreen.halfWidth, this.itemsY - 16, 2, BitmapFont.fontM);
                    }
                } else {
                    // With a pointer, every slot shows its name and score under its center, and
                    // the description only on screens wider than 200.
                    int baseY = this.itemsY + this.itemHeight / 2 - 5;
                    ImageCache2.drawTile(g, dFrm.parts[Player.anchorOffsets[0][3][0]].tileIndex, itemCenterX + Player.anchorOffsets[0][3][1] + dFrm.parts[Player.anchorOffsets[0][3][0]].offsetX, baseY - Player.anchorOffsets[0][3][2] + dFrm.parts[Player.anchorOffsets[0][3][0]].offsetY, 0, 0);
                    ImageCache2.drawTile(g, bFrm.parts[Player.anchorOffsets[0][1][0]].tileIndex, itemCenterX + Player.anchorOffsets[0][1][1] + bFrm.parts[Player.anchorOffsets[0][1][0]].offsetX, baseY - Player.anchorOffsets[0][1][2] + bFrm.parts[Player.anchorOffsets[0][1][0]].offsetY, 0, 0);
                    ImageCache2.drawTile(g, cFrm.parts[Player.anchorOffsets[0][2][0]].tileIndex, itemCenterX + Player.anchorOffsets[0][2][1] + cFrm.parts[Player.anchorOffsets[0][2][0]].offsetX, baseY - Player.anchorOffsets[0][2][2] + cFrm.parts[Player.anchorOffsets[0][2][0]].offsetY, 0, 0);
                    ImageCache2.drawTile(g, aFrm.parts[Player.anchorOffsets[0][0][0]].tileIndex, itemCenterX + Player.anchorOffsets[0][0][1] + aFrm.parts[Player.anchorOffsets[0][0][0]].offsetX, baseY - Player.anchorOffsets[0][0][2] + aFrm.parts[Player.anchorOffsets[0][0][0]].offsetY, 0, 0);
                    BitmapFont.fontO.drawString(g, this.levelNames[i], itemCenterX, this.itemsY + this.itemHeight / 2 + 5, 2);
                    BitmapFont.fontD7.drawString(g, StringTable.infoLabels[1] + ": " + this.scores[i], itemCenterX, this.itemsY + this.itemHeight / 2 + 22, 2);
                    if (GameScreen.screenWidth > 200) {
                        BitmapFont.fontD7.drawString(g, this.descriptions[i], itemCenterX, this.itemsY + this.itemHeight / 2 + 34, 2);
                    }
                }
            }
        }

        // The base screen renders last, so its buttons draw over the slots.
        super.render(g);
    }
}
