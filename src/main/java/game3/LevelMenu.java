/*
 * Shows a three-slot picker as a row of frames, and each filled slot draws a figure built from
 * four portrait parts plus its name, a value and a description. In update, keys 4 and 6 or a touch
 * on the row move the selection. A release over the row starts a five-call countdown in onStart,
 * while the choose button (message 1000) calls activate at once. Activating a filled slot sends
 * its name through PacketSender and pauses the canvas, and an empty slot opens SelectScreen. show
 * and paint read names without a null check, so names must be set before either runs.
 */
package game3;

public final class LevelMenu extends BaseScreen implements CommandListener2 {
    /**
     * Choose button that posts message 1000; it is also installed as rightItem unless the touch
     * layout clears it.
     */
    private MenuButton firstItem;
    /**
     * Slot labels for indices 0..2, where a null entry marks an empty slot that paint skips and
     * activate turns into SelectScreen.
     */
    public String[] names;
    private int offsetX;
    private int offsetY;
    private int itemWidth;
    private int itemHeight;
    /**
     * Left edge of the first frame; frame i starts at startX + i * (itemWidth + itemGap).
     */
    private int startX;
    private int itemGap;
    private static LevelMenu instance;
    /**
     * Current slot 0..2, or -1 after a release outside the row; activate and paint index the slot
     * arrays with it.
     */
    public int selected;
    /**
     * Per-slot value passed to Player.loadPortrait when the main portrait's frames are not ready.
     */
    public byte[] bytesData;
    public int[] values;
    /**
     * iconsC, iconsA, values2 and iconsB choose the main, second, third and back parts of each
     * slot's figure from GameState2.portraits.
     */
    public int[] values2;
    public String[] descriptions;
    public int[] iconsA;
    public int[] iconsB;
    public int[] iconsC;
    /**
     * show leaves this true only when every name is null.
     */
    public boolean enabled = true;
    /**
     * Name of the slot activated most recently.
     */
    public static String currentText = "";
    /**
     * Number of onStart calls left before a tapped slot activates; 0 means nothing is pending.
     */
    private int pendingFrames;
    private int centerY;

    public LevelMenu() {
        centerY = MainCanvas.screenHeight / 2 - 2;
        offsetX = MainCanvas.screenHeight / 2 + 2;
        // Key layouts use 48-pixel frames, narrowed to 32 on screens under 160 pixels wide.
        itemWidth = 48;
        itemHeight = 85;
        if (MainCanvas.screenWidth < 160) {
            itemWidth = 32;
        }

        itemGap = 7;
        // Centers the three frames without their gaps and then shifts left; at width 176 with
        // 48-pixel frames this gives ((176 - 144) >> 1) - 5 = 11.
        startX = (MainCanvas.screenWidth - 3 * itemWidth >> 1) - 5;
        offsetY = MainCanvas.centerY - (itemHeight >> 1) + 10;
        // Wide touch screens get larger frames and gaps, so width 360 gives startX ((360 - 222) >>
        // 1) - 20 = 49. Below width 320 the gap shrinks to 6 so the row still fits, and width 240
        // gives startX 3.
        if (MainCanvas.touchLayout && MainCanvas.screenWidth > 200) {
            itemWidth = 74;
            itemGap = 25;
            itemHeight = 110;
            startX = (MainCanvas.screenWidth - 3 * itemWidth >> 1) - 20;
            offsetY = MainCanvas.centerY - (itemHeight >> 1);
            if (MainCanvas.screenWidth < 320) {
                itemGap = 6;
                startX = (MainCanvas.screenWidth - 3 * itemWidth >> 1) - 6;
            }
        }

        this.rightItem = null;
        // Choose and the blank center item both post 1000, and cancel posts 1001, to
        // handleMessage. On touch layouts only cancel remains, so a tap on the row is the way to
        // choose.
        this.firstItem = new MenuButton(StringTable.chooseLabel, this, 1000, null);
        this.centerItem = new MenuButton("", this, 1000, null);
        this.leftItem = new MenuButton(StringTable.cancelLabel, this, 1001, null);
        this.rightItem = this.firstItem;
        if (MainCanvas.touchLayout) {
            this.centerItem = null;
            this.rightItem = null;
        }

        if (MainCanvas.touchLayout && MainCanvas.screenWidth >= 320) {
            // On wide touch screens, moves cancel to the right of center near the bottom edge.
            this.leftItem.x = MainCanvas.screenWidth / 2 + 88;
            this.leftItem.y = MainCanvas.screenHeight - 26;
        }

    }

    @Override
    public final void update() {
        // The base-class update runs first, and then keys and pointer adjust selected.
        super.update();
        // Key 6 steps right and key 4 steps left, each wrapping within 0..2.
        if (MainCanvas.keyHandled[6]) {
            ++this.selected;
            if (this.selected >= 3) {
                this.selected = 0;
            }
        }

        if (MainCanvas.keyHandled[4]) {
            --this.selected;
            if (this.selected < 0) {
                this.selected = 2;
            }
        }

        // While the pointer is over the row, the column is its distance from startX divided by one
        // frame plus one gap, clamped to 0..2. With startX 49 and a stride of 99, pointerX 200
        // gives 151 / 99 = 1.
        if (MainCanvas.touchEnabled && MainCanvas.isTouchInside(this.startX, this.offsetY, 3 * (this.itemWidth + this.itemGap), this.itemHeight)) {
            int column;
            if ((column = (MainCanvas.pointerX - this.startX) / (this.itemWidth + this.itemGap)) > 2) {
                column = 2;
            }

            if (column < 0) {
                column = 0;
            }

            this.selected = column;
        }

        // A release over the row starts the countdown in onStart instead of activating now. A
        // release elsewhere sets selected to -1, so a pending countdown then ends without
        // activating.
        if (MainCanvas.pointerReleased) {
            if (MainCanvas.isTouchInside(this.startX, this.offsetY, 3 * (this.itemWidth + this.itemGap), this.itemHeight)) {
                this.pendingFrames = 5;
            } else {
                this.selected = -1;
            }
        }

        MainCanvas.clearKeyStates();
        MainCanvas.clearKeyEvents();
    }

    @Override
    public final void onStart() {
        // Advances the shared tick counter and wraps it back to 100 once it passes three screen
        // widths plus 100, for example after 628 on a 176-pixel screen.
        GameState2.tickCount++;
        if (GameState2.tickCount > MainCanvas.screenWidth * 3 + 100) {
            GameState2.tickCount = 100;
        }

        // Counts down a pending tap; activation happens on the call that reaches 0, and only if a
        // slot is still selected.
        if (this.pendingFrames > 0) {
            --this.pendingFrames;
            if (this.pendingFrames == 0 && this.selected >= 0) {
                this.activate();
            }
        }

    }

    /**
     * Requires selected to be a valid index into names. A named slot is stored in currentText, its
     * name is sent through PacketSender, the started message appears and the canvas is paused; an
     * empty slot opens SelectScreen.
     */
    private void activate() {
        if (this.names[this.selected] != null) {
            currentText = this.names[this.selected];
            PacketSender.getInstance().sendSpecialString(this.names[this.selected]);
            MainCanvas.showMessage(StringTable.startedMessage);
            MainCanvas.paused = true;
        } else {
            SelectScreen.getInstance().show();
        }
    }

    @Override
    public final void handleMessage(int id, Object data) {
        // 1000 comes from the choose buttons and activates the current slot. 1001 comes from
        // cancel, which shuts the socket link and resumes the canvas. Other ids are ignored.
        switch (id) {
            case 1000:
                this.activate();
                break;
            case 1001:
                SocketLink.getInstance().shutdown();
                MainCanvas.instance.resume();
        }

    }

    @Override
    public final void show() {
        GameConstants.initLayout();
        System.gc();
        super.show();
        this.enabled = true;

        // If no slot has a name, enabled stays true and the menu passes straight to SelectScreen
        // after showing, since there is nothing to pick.
        for (int i = 0; i < this.names.length; i++) {
            if (this.names[i] != null) {
                this.enabled = false;
                break;
            }
        }

        if (this.enabled) {
            SelectScreen.getInstance().show();
        }

    }

    /**
     * Creates the menu on first call, so its layout is fixed from the screen size at that moment.
     */
    public static LevelMenu getInstance() {
        if (instance == null) {
            instance = new LevelMenu();
        }

        return instance;
    }

    @Override
    public final void paint(Graphics2 g) {
        MainCanvas.drawBackground(g);

        int i;
        // Frames are drawn first, highlighted for the selected slot, and then bordered, so figures
        // and text land on top of them.
        for (i = 0; i < 3; i++) {
            if (this.selected == i) {
                FrameDraw.drawSelected(this.startX + i * (this.itemWidth + this.itemGap), this.offsetY, this.itemWidth, this.itemHeight, g);
            } else {
                FrameDraw.drawNormal(this.startX + i * (this.itemWidth + this.itemGap), this.offsetY, this.itemWidth, this.itemHeight, g);
            }

            FrameDraw.drawBorder(this.startX + i * (this.itemWidth + this.itemGap), this.offsetY, this.itemWidth, this.itemHeight, g);
        }

        for (i = 0; i < 3; i++) {
            if (this.names[i] != null) {
                CharacterPart mainPart = GameState2.portraits[this.iconsC[i]];
                CharacterPart secondPart = GameState2.portraits[this.iconsA[i]];
                CharacterPart thirdPart = GameState2.portraits[this.values2[i]];
                CharacterPart backPart = GameState2.portraits[this.iconsB[i]];
                // The main part counts as ready only if it has at least eight frames, each one
                // non-null with its sheet ready in SpriteCache.
                boolean framesReady = true;
                if (mainPart.frames != null && mainPart.frames.length >= 8) {
                    for (int frame = 0; frame < mainPart.frames.length; frame++) {
                        if (mainPart.frames[frame] == null || !SpriteCache.isFrameReady(mainPart.frames[frame].sheetIndex)) {
                            framesReady = false;
                            break;
                        }
                    }
                } else {
                    framesReady = false;
                }

                // Otherwise the frames are reloaded and the main part is replaced by one loaded
                // from this slot's bytesData; the other three parts are used as fetched.
                if (!framesReady) {
                    Player.reloadFrames();
                    mainPart = Player.loadPortrait(this.bytesData[i]);
                }

                int itemCenterX = this.startX + i * (this.itemWidth + this.itemGap) + this.itemWidth / 2;
                if (!MainCanvas.touchLayout) {
                    // Parts are drawn in the order back, second, third, main, so the main part
                    // ends on top. For each part, Player.partOffsets[0][k] supplies the frame
                    // index, an x offset that is added and a y offset that is subtracted from
                    // baseY, and the frame's own offsets are applied as well.
                    int baseY = this.offsetY + this.itemHeight / 2 + 16;
                    SpriteCache.drawFrameAt(g, backPart.frames[Player.partOffsets[0][3][0]].sheetIndex, itemCenterX + Player.partOffsets[0][3][1] + backPart.frames[Player.partOffsets[0][3][0]].offsetX, baseY - Player.partOffsets[0][3][2] + backPart.frames[Player.partOffsets[0][3][0]].offsetY, 0, 0);
                    SpriteCache.drawFrameAt(g, secondPart.frames[Player.partOffsets[0][1][0]].sheetIndex, itemCenterX + Player.partOffsets[0][1][1] + secondPart.frames[Player.partOffsets[0][1][0]].offsetX, baseY - Player.partOffsets[0][1][2] + secondPart.frames[Player.partOffsets[0][1][0]].offsetY, 0, 0);
                    SpriteCache.drawFrameAt(g, thirdPart.frames[Player.partOffsets[0][2][0]].sheetIndex, itemCenterX + Player.partOffsets[0][2][1] + thirdPart.frames[Player.partOffsets[0][2][0]].offsetX, baseY - Player.partOffsets[0][2][2] + thirdPart.frames[Player.partOffsets[0][2][0]].offsetY, 0, 0);
                    SpriteCache.drawFrameAt(g, mainPart.frames[Player.partOffsets[0][0][0]].sheetIndex, itemCenterX + Player.partOffsets[0][0][1] + mainPart.frames[Player.partOffsets[0][0][0]].offsetX, baseY - Player.partOffsets[0][0][2] + mainPart.frames[Player.partOffsets[0][0][0]].offsetY, 0, 0);
                    // Key layouts show text only for the selected slot, centered on the screen
                    // above the row.
                    if (this.selected == i) {
                        Fonts.outlineFont.drawText(g, StringTable.infoLabels[0] + ": " + this.names[i], MainCanvas.centerX, this.offsetY - 45, 2);
                        Fonts.boldFont.drawTextShadowed(g, StringTable.infoLabels[1] + ": " + this.values[i], MainCanvas.centerX, this.offsetY - 28, 2, Fonts.smallFontAlt);
                        Fonts.boldFont.drawTextShadowed(g, this.descriptions[i], MainCanvas.centerX, this.offsetY - 16, 2, Fonts.smallFontAlt);
                    }
                } else {
                    // Touch layouts draw the figure 21 pixels higher than key layouts and print
                    // each slot's text below it; the description appears only on screens wider
                    // than 200.
                    int baseY = this.offsetY + this.itemHeight / 2 - 5;
                    SpriteCache.drawFrameAt(g, backPart.frames[Player.partOffsets[0][3][0]].sheetIndex, itemCenterX + Player.partOffsets[0][3][1] + backPart.frames[Player.partOffsets[0][3][0]].offsetX, baseY - Player.partOffsets[0][3][2] + backPart.frames[Player.partOffsets[0][3][0]].offsetY, 0, 0);
                    SpriteCache.drawFrameAt(g, secondPart.frames[Player.partOffsets[0][1][0]].sheetIndex, itemCenterX + Player.partOffsets[0][1][1] + secondPart.frames[Player.partOffsets[0][1][0]].offsetX, baseY - Player.partOffsets[0][1][2] + secondPart.frames[Player.partOffsets[0][1][0]].offsetY, 0, 0);
                    SpriteCache.drawFrameAt(g, thirdPart.frames[Player.partOffsets[0][2][0]].sheetIndex, itemCenterX + Player.partOffsets[0][2][1] + thirdPart.frames[Player.partOffsets[0][2][0]].offsetX, baseY - Player.partOffsets[0][2][2] + thirdPart.frames[Player.partOffsets[0][2][0]].offsetY, 0, 0);
                    SpriteCache.drawFrameAt(g, mainPart.frames[Player.partOffsets[0][0][0]].sheetIndex, itemCenterX + Player.partOffsets[0][0][1] + mainPart.frames[Player.partOffsets[0][0][0]].offsetX, baseY - Player.partOffsets[0][0][2] + mainPart.frames[Player.partOffsets[0][0][0]].offsetY, 0, 0);
                    Fonts.outlineFont.drawText(g, this.names[i], itemCenterX, this.offsetY + this.itemHeight / 2 + 5, 2);
                    Fonts.boldFont.drawText(g, StringTable.infoLabels[1] + ": " + this.values[i], itemCenterX, this.offsetY + this.itemHeight / 2 + 22, 2);
                    if (MainCanvas.screenWidth > 200) {
                        Fonts.boldFont.drawText(g, this.descriptions[i], itemCenterX, this.offsetY + this.itemHeight / 2 + 34, 2);
                    }
                }
            }
        }

        // Base-class buttons are painted last, above the slots.
        super.paint(g);
    }
}
