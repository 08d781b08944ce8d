/*
 * Runs a three-slot picker screen. Each slot with a name shows a four-layer sprite with its name,
 * score and description, and choosing that slot sends the name through PacketSender and opens a
 * confirmation dialog. The constructor sizes the panel strip from the screen size and pointer
 * support. Each frame, updateSoftKeys moves cursor from keys or pointer, onEnter counts down a
 * pointer tap and then calls activateSelected, and render paints panels and text from the public
 * slot arrays. Those arrays must be filled before activate, which opens MenuScreen2 instead when
 * no slot has a name.
 */
package app.game;

public final class LevelMenu extends MenuScreen4 implements CommandListener2 {
    private int itemWidth;
    private int itemHeight;
    private int spacing;
    private int itemsX;
    private int itemsY;
    private int headerY;
    /**
     * Highlighted slot, 0 to 2. A pointer release outside the panels sets it to -1, which
     * highlights nothing and blocks the delayed activation.
     */
    public int cursor;
    private int centerX;
    private Button actionButton;
    /**
     * Frames left before a pointer release activates the slot; updateSoftKeys sets it to 5 and
     * onEnter counts it down.
     */
    private int pendingActivate;
    /**
     * Slot data read at indices 0 to 2. A null name marks an empty slot, and the other arrays are
     * read only for slots that have a name.
     */
    public String[] levelNames;
    public String[] descriptions;
    public int[] scores;
    /**
     * iconIndexA to iconIndexD hold, per slot, indices into Display2.frames for the four layers
     * drawn in render.
     */
    public int[] iconIndexA;
    public int[] iconIndexB;
    public int[] iconIndexC;
    public int[] iconIndexD;
    /**
     * Per-slot code passed to Player.loadSprite when the layer A frame is not fully loaded.
     */
    public byte[] levelCodes;
    private static LevelMenu instance;
    public boolean noItems = true;
    /**
     * Name of the last slot sent to the server; it is static, so it outlives the screen.
     */
    public static String selectedName = "";

    public LevelMenu() {
        this.centerX = GameCanvas.screenHeight / 2 - 2;
        this.headerY = GameCanvas.screenHeight / 2 + 2;
        this.itemWidth = 48;
        this.itemHeight = 85;
        // Screens narrower than 160 pixels get 32-pixel panels.
        if (GameCanvas.screenWidth < 160) {
            this.itemWidth = 32;
        }

        this.spacing = 7;
        // Centres the three panels without their gaps and shifts the row left by 5. The shift
        // binds after the subtraction, so at width 176 with 48-pixel panels this gives ((176 -
        // 144) >> 1) - 5 = 11.
        this.itemsX = (GameCanvas.screenWidth - 3 * this.itemWidth >> 1) - 5;
        // Centres the panel row vertically, then moves it 10 pixels lower. In key mode the
        // selected slot's text is drawn above the row, from itemsY - 45 to itemsY - 16.
        this.itemsY = GameCanvas.screenCenterY - (this.itemHeight >> 1) + 10;
        // Wide touch screens use 74 by 110 panels with 25-pixel gaps; at width 360 the row starts
        // at ((360 - 222) >> 1) - 20 = 49.
        if (GameCanvas.hasPointer && GameCanvas.screenWidth > 200) {
            this.itemWidth = 74;
            this.spacing = 25;
            this.itemHeight = 110;
            this.itemsX = (GameCanvas.screenWidth - 3 * this.itemWidth >> 1) - 20;
            this.itemsY = GameCanvas.screenCenterY - (this.itemHeight >> 1);
            // Three 74-pixel panels with 25-pixel gaps span 297 pixels, so below width 320 the gap
            // drops to 6. At width 240 the row then starts at ((240 - 222) >> 1) - 6 = 3.
            if (GameCanvas.screenWidth < 320) {
                this.spacing = 6;
                this.itemsX = (GameCanvas.screenWidth - 3 * this.itemWidth >> 1) - 6;
            }
        }

        this.leftItem = null;
        // Command 1000 selects the highlighted slot and 1001 leaves. The select button sits on the
        // left, and the blank centre button sends the same 1000.
        this.actionButton = new Button(EncodedStrings.selectLabel, this, 1000, null);
        this.centerItem = new Button("", this, 1000, null);
        this.rightItem = new Button(EncodedStrings.backLabel, this, 1001, null);
        this.leftItem = this.actionButton;
        // Pointer devices drop both select buttons and keep only back, since releasing over a
        // panel starts the activation countdown.
        if (GameCanvas.hasPointer) {
            this.centerItem = null;
            this.leftItem = null;
        }

        // On touch screens at least 320 pixels wide, the back button moves to 88 pixels right of
        // centre and 26 pixels above the bottom.
        if (GameCanvas.hasPointer && GameCanvas.screenWidth >= 320) {
            this.rightItem.x = GameCanvas.screenWidth / 2 + 88;
            this.rightItem.y = GameCanvas.screenHeight - 26;
        }

    }

    /**
     * Runs the inherited soft-key handling first, then applies this screen's keys and pointer to
     * cursor, and finally clears the input flags.
     */
    @Override
    public final void updateSoftKeys() {
        super.updateSoftKeys();
        // keyPressed[6] steps the cursor forward and keyPressed[4] steps it back, wrapping over 0
        // to 2: forward from 2 gives 0, and back from 0 gives 2.
        if (GameCanvas.keyPressed[6]) {
            ++this.cursor;
            if (this.cursor >= 3) {
                this.cursor = 0;
            }
        }

        if (GameCanvas.keyPressed[4]) {
            --this.cursor;
            if (this.cursor < 0) {
                this.cursor = 2;
            }
        }

        int selectedIdx;
        // While the pointer is pressed over the strip, the slot is the pointer's offset divided by
        // panel width plus gap, clamped to 0..2. With itemsX 49 and a pitch of 99, x 200 gives 151
        // / 99 = 1.
        if (GameCanvas.pointerDown && GameCanvas.isPointerOver(this.itemsX, this.itemsY, 3 * (this.itemWidth + this.spacing), this.itemHeight)) {
            selectedIdx = (GameCanvas.pointerX - this.itemsX) / (this.itemWidth + this.spacing);
            if (selectedIdx > 2) {
                selectedIdx = 2;
            }

            if (selectedIdx < 0) {
                selectedIdx = 0;
            }

            this.cursor = selectedIdx;
        }

        // A release over the items activates the selection after a short delay; elsewhere it clears it.
        if (GameCanvas.pointerActive) {
            if (GameCanvas.isPointerOver(this.itemsX, this.itemsY, 3 * (this.itemWidth + this.spacing), this.itemHeight)) {
                this.pendingActivate = 5;
            } else {
                this.cursor = -1;
            }
        }

        GameCanvas.clearKeyPressed();
        GameCanvas.clearKeyState();
    }

    @Override
    public final void onEnter() {
        // Advances the shared background offset by one. Past three screen widths plus 100 it wraps
        // back to 100, not to 0.
        ++Display2.backgroundScroll;
        if (Display2.backgroundScroll > GameCanvas.screenWidth * 3 + 100) {
            Display2.backgroundScroll = 100;
        }

        // Because a release sets pendingActivate to 5, the slot activates on the fifth pass here.
        // If the release landed outside the panels, cursor is -1 and nothing happens.
        if (this.pendingActivate > 0) {
            --this.pendingActivate;
            if (this.pendingActivate == 0) {
                if (this.cursor >= 0) {
                    this.activateSelected();
                }
            }
        }

    }

    /**
     * Needs cursor in 0..2. A slot with a name is stored in selectedName, sent, and followed by
     * the confirm dialog with the canvas paused; an empty slot opens MenuScreen2 instead.
     */
    private void activateSelected() {
        if (this.levelNames[this.cursor] != null) {
            selectedName = this.levelNames[this.cursor];
            PacketSender.instance().sendStringE(this.levelNames[this.cursor]);
            GameCanvas.showConfirmDialog(EncodedStrings.confirmText);
            GameCanvas.paused = true;
        } else {
            MenuScreen2.getInstance().activate();
        }

    }

    /**
     * Command 1000 from the select buttons activates the highlighted slot. Command 1001 from back
     * closes the server connection before resuming the paused game.
     */
    @Override
    public final void handleCommand(int command, Object params) {
        switch (command) {
            case 1000:
                this.activateSelected();
                break;
            case 1001:
                ServerConnection.getInstance().disconnect();
                GameCanvas.instance.resumeFromPause();
        }

    }

    @Override
    public final void activate() {
        // Prepares the board and forces garbage collection before the inherited activation, then
        // scans levelNames, which must be non-null here.
        Board.prepare();
        System.gc();
        super.activate();
        this.noItems = true;

        for (int i = 0; i < this.levelNames.length; ++i) {
            if (this.levelNames[i] != null) {
                this.noItems = false;
                break;
            }
        }

        // With every name null there is nothing to pick, so MenuScreen2 takes over right after
        // this screen activates.
        if (this.noItems) {
            MenuScreen2.getInstance().activate();
        }
    }

    /**
     * Creates the screen on the first call. Later calls return the same object, with the layout
     * sized for the screen at that first call.
     */
    public static LevelMenu getInstance() {
        if (instance == null) {
            instance = new LevelMenu();
        }

        return instance;
    }

    @Override
    public final void render(ScaledGraphics g) {
        int i;
        GameCanvas.drawBackground(g);

        // The panel at cursor uses the selected style; with cursor at -1, all three are plain.
        for (i = 0; i < 3; ++i) {
            if (this.cursor == i) {
                PanelRenderer.drawSelected(this.itemsX + i * (this.itemWidth + this.spacing), this.itemsY, this.itemWidth, this.itemHeight, g);
            } else {
                PanelRenderer.drawPlain(this.itemsX + i * (this.itemWidth + this.spacing), this.itemsY, this.itemWidth, this.itemHeight, g);
            }

            PanelRenderer.drawBorder(this.itemsX + i * (this.itemWidth + this.spacing), this.itemsY, this.itemWidth, this.itemHeight, g);
        }

        for (i = 0; i < 3; ++i) {
            if (this.levelNames[i] != null) {
                SpriteFrame aFrm = Display2.frames[this.iconIndexA[i]];
                SpriteFrame bFrm = Display2.frames[this.iconIndexB[i]];
                SpriteFrame cFrm = Display2.frames[this.iconIndexC[i]];
                SpriteFrame dFrm = Display2.frames[this.iconIndexD[i]];
                // Layer A is replaced by Player.loadSprite with the slot's code when its frame has
                // fewer than 8 parts, or when any part is null or has an image that SpriteAtlas
                // does not report ready.
                if (aFrm.parts != null && aFrm.parts.length >= 8) {
                    for (int pIdx = 0; pIdx < aFrm.parts.length; ++pIdx) {
                        if (aFrm.parts[pIdx] == null || !SpriteAtlas.isFrameReady(aFrm.parts[pIdx].imageId)) {
                            Player.loadDefaults();
                            aFrm = Player.loadSprite(this.levelCodes[i]);
                            break;
                        }
                    }
                } else {
                    Player.loadDefaults();
                    aFrm = Player.loadSprite(this.levelCodes[i]);
                }

                // Horizontal centre of panel i; in the wide layout the middle panel gives 49 + 1 *
                // 99 + 37 = 185.
                int itemCenterX = this.itemsX + i * (this.itemWidth + this.spacing) + this.itemWidth / 2;
                if (!GameCanvas.hasPointer) {
                    // Key mode draws the sprite lower in the panel and shows text only for the
                    // highlighted slot, centred on the screen above the strip.
                    int baseY = this.itemsY + this.itemHeight / 2 + 16;
                    // Layers draw in the order D, B, C, A, so A ends up on top. For layer k,
                    // layoutOffsets[0][k] gives a part index, an x offset added to the centre and
                    // a y offset subtracted from baseY, each plus the part's own offset.
                    SpriteAtlas.drawFrame(g, dFrm.parts[Player.layoutOffsets[0][3][0]].imageId, itemCenterX + Player.layoutOffsets[0][3][1] + dFrm.parts[Player.layoutOffsets[0][3][0]].offsetX, baseY - Player.layoutOffsets[0][3][2] + dFrm.parts[Player.layoutOffsets[0][3][0]].offsetY, 0, 0);
                    SpriteAtlas.drawFrame(g, bFrm.parts[Player.layoutOffsets[0][1][0]].imageId, itemCenterX + Player.layoutOffsets[0][1][1] + bFrm.parts[Player.layoutOffsets[0][1][0]].offsetX, baseY - Player.layoutOffsets[0][1][2] + bFrm.parts[Player.layoutOffsets[0][1][0]].offsetY, 0, 0);
                    SpriteAtlas.drawFrame(g, cFrm.parts[Player.layoutOffsets[0][2][0]].imageId, itemCenterX + Player.layoutOffsets[0][2][1] + cFrm.parts[Player.layoutOffsets[0][2][0]].offsetX, baseY - Player.layoutOffsets[0][2][2] + cFrm.parts[Player.layoutOffsets[0][2][0]].offsetY, 0, 0);
                    SpriteAtlas.drawFrame(g, aFrm.parts[Player.layoutOffsets[0][0][0]].imageId, itemCenterX + Player.layoutOffsets[0][0][1] + aFrm.parts[Player.layoutOffsets[0][0][0]].offsetX, baseY - Player.layoutOffsets[0][0][2] + aFrm.parts[Player.layoutOffsets[0][0][0]].offsetY, 0, 0);
                    if (this.cursor == i) {
                        BitmapFont.outlineFont.drawText(g, EncodedStrings.infoLabels[0] + ": " + this.levelNames[i], GameCanvas.screenCenterX, this.itemsY - 45, 2);
                        BitmapFont.fixedFont.drawTextShadowed(g, EncodedStrings.infoLabels[1] + ": " + this.scores[i], GameCanvas.screenCenterX, this.itemsY - 28, 2, BitmapFont.bodyFont);
                        BitmapFont.fixedFont.drawTextShadowed(g, this.descriptions[i], GameCanvas.screenCenterX, this.itemsY - 16, 2, BitmapFont.bodyFont);
                    }
                } else {
                    // Pointer mode lifts the sprite and writes every filled slot's name and score
                    // inside its own panel, below the sprite.
                    int baseY = this.itemsY + this.itemHeight / 2 - 5;
                    SpriteAtlas.drawFrame(g, dFrm.parts[Player.layoutOffsets[0][3][0]].imageId, itemCenterX + Player.layoutOffsets[0][3][1] + dFrm.parts[Player.layoutOffsets[0][3][0]].offsetX, baseY - Player.layoutOffsets[0][3][2] + dFrm.parts[Player.layoutOffsets[0][3][0]].offsetY, 0, 0);
                    SpriteAtlas.drawFrame(g, bFrm.parts[Player.layoutOffsets[0][1][0]].imageId, itemCenterX + Player.layoutOffsets[0][1][1] + bFrm.parts[Player.layoutOffsets[0][1][0]].offsetX, baseY - Player.layoutOffsets[0][1][2] + bFrm.parts[Player.layoutOffsets[0][1][0]].offsetY, 0, 0);
                    SpriteAtlas.drawFrame(g, cFrm.parts[Player.layoutOffsets[0][2][0]].imageId, itemCenterX + Player.layoutOffsets[0][2][1] + cFrm.parts[Player.layoutOffsets[0][2][0]].offsetX, baseY - Player.layoutOffsets[0][2][2] + cFrm.parts[Player.layoutOffsets[0][2][0]].offsetY, 0, 0);
                    SpriteAtlas.drawFrame(g, aFrm.parts[Player.layoutOffsets[0][0][0]].imageId, itemCenterX + Player.layoutOffsets[0][0][1] + aFrm.parts[Player.layoutOffsets[0][0][0]].offsetX, baseY - Player.layoutOffsets[0][0][2] + aFrm.parts[Player.layoutOffsets[0][0][0]].offsetY, 0, 0);
                    BitmapFont.outlineFont.drawText(g, this.levelNames[i], itemCenterX, this.itemsY + this.itemHeight / 2 + 5, 2);
                    BitmapFont.fixedFont.drawText(g, EncodedStrings.infoLabels[1] + ": " + this.scores[i], itemCenterX, this.itemsY + this.itemHeight / 2 + 22, 2);
                    // The description appears only on screens wider than 200 pixels.
                    if (GameCanvas.screenWidth > 200) {
                        BitmapFont.fixedFont.drawText(g, this.descriptions[i], itemCenterX, this.itemsY + this.itemHeight / 2 + 34, 2);
                    }
                }
            }
        }

        // Inherited drawing runs last, so it lands over the panels.
        super.render(g);
    }
}
