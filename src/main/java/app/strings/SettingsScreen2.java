/*
 * A screen where the player types into an input field and picks a row and a column from label
 * tables, previewing the matching sprite parts. It is a lazily created singleton, and its row,
 * column, focus and input field are static, so they carry over between screens. On key devices,
 * handleInput moves focus among field, row and column and cycles the focused value; on pointer
 * devices, prevButton and nextButton do the cycling through onAction. onAction also handles the
 * start action, which sends the text with the chosen row and grid value, and the back action,
 * which leaves. onPause lays out the soft buttons and polls the two cycling buttons.
 */
package app.strings;

public final class SettingsScreen2 extends GameScreen2 implements CommandListener2 {
    /**
     * Set to 1 or 2 by the cycling actions, just before focus takes the same value.
     */
    private int lastAction = 0;
    /**
     * Indexed [row][column] to pick the center sprite id and the value sent on start.
     */
    private static int[][] grid = new int[][]{};
    private Button prevButton;
    private Button nextButton;
    /**
     * Per row, the sprite ids drawn beside the center piece; with two entries each, row must stay
     * 0 or 1 when drawing.
     */
    private static int[] leftIds = new int[]{9, 0};
    private static int[] rightIds = new int[]{10, 1};
    private static InputField slider;
    private static int row = 0;
    private static int column = 0;
    /**
     * 0 is the input field, 1 the row selector and 2 the column selector.
     */
    private static int focus = 0;
    private static SettingsScreen2 instance = null;

    public SettingsScreen2() {
        // A 128-wide screen gets a 128x120 panel at the top. Wider screens get 170x190, centered
        // horizontally and moved down by half of what is left of the height over 220; a 176x208
        // screen gives offsets 3 and -6.
        if (MainCanvas.screenWidth == 128) {
            GameWorld.setLayout(128, 120);
            GameWorld.offsetX = (MainCanvas.screenWidth - 128) / 2;
            GameWorld.offsetY = 0;
        } else {
            GameWorld.setLayout(170, 190);
            GameWorld.offsetX = (MainCanvas.screenWidth - 170) / 2;
            GameWorld.offsetY = (MainCanvas.screenHeight - 220) / 2;
        }

        row = 1;
        slider = new InputField();
        slider.boxText = EncodedStrings.hintText;
        slider.width = 100;
        slider.posX = GameWorld.offsetX + 45;
        // Centers the field on the panel: width 100 in a 170 panel starts 35 px right of offsetX.
        slider.posX = GameWorld.offsetX + GameWorld.panelWidth / 2 - slider.width / 2;
        slider.posY = GameWorld.offsetY + 62;
        if (MainCanvas.screenWidth == 128) {
            slider.width = 60;
        }

        slider.height = 26;
        slider.focused = true;
        slider.setInputMode(0);
        row = 1;
        column = 0;
        // Codes 8000 to 8003 are the actions onAction switches on.
        this.centerItem = new Button(EncodedStrings.startLabel, this, 8000, null);
        this.leftItem = new Button(EncodedStrings.backLabel, this, 8001, null);
        this.prevButton = new Button("", this, 8002, null, GameWorld.offsetX + GameWorld.panelWidth / 2 - GameScreen2.buttonWidth / 2, GameWorld.offsetY + 70 + 30);
        this.nextButton = new Button("", this, 8003, null, GameWorld.offsetX + GameWorld.panelWidth / 2 - GameScreen2.buttonWidth / 2, GameWorld.offsetY + 70 + 70);
        // The input field's eventTimer starts as the right soft item; handleInput later swaps it
        // by focus.
        this.rightItem = slider.eventTimer;
    }

    @Override
    public final void paintControls(ScaledGraphics g) {
        try {
            MainCanvas.drawBackground(g);
            FontManager.drawPanel(GameWorld.offsetX, GameWorld.offsetY, GameWorld.panelWidth, GameWorld.panelHeight, g);
            int yOffset = 40;
            if (MainCanvas.screenWidth == 128) {
                yOffset = 20;
            }

            // The center piece's sprite id comes from grid, and the side pieces' ids from leftIds
            // and rightIds. Any exception in drawing ends the frame's painting in the empty catch
            // below.
            int pieceId = grid[row][column];
            int prevPieceId = leftIds[row];
            int nextPieceId = rightIds[row];
            SpriteFrame pieceFrame = GameWorld.frames[pieceId];
            SpriteFrame prevFrame = GameWorld.frames[prevPieceId];
            SpriteFrame nextFrame = GameWorld.frames[nextPieceId];
            int centerX = MainCanvas.screenWidth / 2;
            int baseY = GameWorld.offsetY + 50;
            // Each layoutTable[0][k] entry gives a part index, an x offset added to the screen
            // center and a y offset subtracted from baseY. Here k is 1 for the left piece, 2 for
            // the right and 0 for the center, which is drawn last and so lies on top.
            int px = centerX
                + Player.layoutTable[0][1][1]
                + prevFrame.parts[Player.layoutTable[0][1][0]].offsetX;
            int py = baseY
                - Player.layoutTable[0][1][2]
                + prevFrame.parts[Player.layoutTable[0][1][0]].offsetY;
            SpriteSheets.drawFrame(
                g,
                prevFrame.parts[Player.layoutTable[0][1][0]].frameId,
                px,
                py,
                0,
                0
            );
            px = centerX
                + Player.layoutTable[0][2][1]
                + nextFrame.parts[Player.layoutTable[0][2][0]].offsetX;
            py = baseY
                - Player.layoutTable[0][2][2]
                + nextFrame.parts[Player.layoutTable[0][2][0]].offsetY;
            SpriteSheets.drawFrame(
                g,
                nextFrame.parts[Player.layoutTable[0][2][0]].frameId,
                px,
                py,
                0,
                0
            );
            px = centerX
                + Player.layoutTable[0][0][1]
                + pieceFrame.parts[Player.layoutTable[0][0][0]].offsetX;
            py = baseY
                - Player.layoutTable[0][0][2]
                + pieceFrame.parts[Player.layoutTable[0][0][0]].offsetY;
            SpriteSheets.drawFrame(
                g,
                pieceFrame.parts[Player.layoutTable[0][0][0]].frameId,
                px,
                py,
                0,
                0
            );
            if (!MainCanvas.hasPointerEvents) {
                // Blinking cursor arrows on both sides of the focused row.
                for (int i = 0; i < EncodedStrings.menuLabels.length; i++) {
                    if (focus == i) {
                        // Rows after the first are raised 5 px. With yOffset 40, rows 0, 1 and 2
                        // sit at 76, 111 and 151 below offsetY. Both arrows step 1 px inward when
                        // frameCounter % 7 is 4, 5 or 6.
                        int adjust = i > 0 ? -5 : 0;
                        SpriteSheets.drawFrame(
                            g,
                            989,
                            GameWorld.offsetX + 10 + (MainCanvas.frameCounter % 7 > 3 ? 1 : 0),
                            GameWorld.offsetY + 76 + i * yOffset + adjust,
                            2,
                            DrawFlags.cursor
                        );
                        SpriteSheets.drawFrame(
                            g,
                            989,
                            GameWorld.offsetX + GameWorld.panelWidth - 15 - (MainCanvas.frameCounter % 7 > 3 ? 1 : 0),
                            GameWorld.offsetY + 76 + i * yOffset + adjust,
                            0,
                            DrawFlags.cursor
                        );
                    }
                }
            }

            if (MainCanvas.hasPointerEvents) {
                // On pointer devices the current row and value names become the button labels.
                this.prevButton.label = EncodedStrings.rowLabels[row];
                this.prevButton.draw(g);
                this.nextButton.label = EncodedStrings.valueLabels[row][column];
                this.nextButton.draw(g);
            } else {
                // Without pointer input the buttons are outlined boxes; the focused one is filled
                // with focusColor and outlined again on top, and the names are drawn as separate
                // text.
                FontManager.drawFocusRect(this.prevButton.x, this.prevButton.y, this.prevButton.width, this.prevButton.height, g);
                if (focus == 1) {
                    g.setColor(FontManager.focusColor);
                    g.fillRect(this.prevButton.x, this.prevButton.y, this.prevButton.width, this.prevButton.height);
                    FontManager.drawFocusRect(this.prevButton.x, this.prevButton.y, this.prevButton.width, this.prevButton.height, g);
                }

                FontManager.drawFocusRect(this.nextButton.x, this.nextButton.y, this.nextButton.width, this.nextButton.height, g);
                if (focus == 2) {
                    g.setColor(FontManager.focusColor);
                    g.fillRect(this.nextButton.x, this.nextButton.y, this.nextButton.width, this.nextButton.height);
                    FontManager.drawFocusRect(this.nextButton.x, this.nextButton.y, this.nextButton.width, this.nextButton.height, g);
                }

                BitmapFont.dialogFont.drawText(g, EncodedStrings.rowLabels[row], GameWorld.offsetX + 85, GameWorld.offsetY + 66 + yOffset, 2);
                BitmapFont.dialogFont.drawText(g, EncodedStrings.valueLabels[row][column], GameWorld.offsetX + 85, GameWorld.offsetY + 66 + (yOffset << 1), 2);
            }

            // Recomputed every frame from the current width: on a 128 screen, width 60 in a 128
            // panel gives offsetX + 34.
            slider.posX = GameWorld.offsetX + GameWorld.panelWidth / 2 - slider.width / 2;
            slider.posY = GameWorld.offsetY + 62;
            slider.emptyHint = EncodedStrings.hintText;
            slider.paint(g);
            super.paintControls(g);
            g.setColor(0);
        } catch (Exception e) {
        }
    }

    @Override
    public final void onKeyPressed(int keyCode) {
        // Every key code goes to the input field; focus and value changes are read from keyHit in
        // handleInput instead.
        slider.handleKey(keyCode);
    }

    @Override
    public final void onAction(int code, Object data) {
        switch (code) {
            case 8000: {
                // Sends the typed text, the row index and the grid value for the current row and
                // column.
                PacketSender.getInstance().sendTextPair(slider.getText(), row, grid[row][column]);
                break;
            }
            case 8001: {
                // Back: restarts the session manager when the menu already has items, otherwise
                // activates the menu screen.
                if (MenuScreen2.getInstance().hasItems) {
                    MainCanvas.sessionManager.start();
                } else {
                    MenuScreen2.getInstance().activate();
                }
                break;
            }
            case 8002: {
                this.lastAction = 1;
                focus = 1;
                // lastAction equals focus at this point, so every press steps row back by one,
                // wrapping to the last row label.
                if (this.lastAction == focus && --row < 0) {
                    row = EncodedStrings.rowLabels.length - 1;
                }
                break;
            }
            case 8003: {
                this.lastAction = 2;
                focus = 2;
                // Columns follow the same pattern, stepping forward and wrapping to 0 after the
                // last entry of valueLabels[0].
                if (this.lastAction == focus && ++column > EncodedStrings.valueLabels[0].length - 1) {
                    column = 0;
                }
            }
        }
    }

    @Override
    public final void onPause() {
        // animTick counts up and wraps to 100 once it passes three screen widths plus 100, e.g.
        // 820 on a 240-wide screen.
        if (++GameWorld.animTick > MainCanvas.screenWidth * 3 + 100) {
            GameWorld.animTick = 100;
        }

        // Pointer screens at least 320 wide get a bottom row 26 px above the lower edge: at width
        // 320 the left, center and right items land at x 0, 125 and 248.
        if (MainCanvas.hasPointerEvents && MainCanvas.screenWidth >= 320) {
            if (this.leftItem != null) {
                this.leftItem.x = MainCanvas.screenWidth / 2 - 160;
                this.leftItem.y = MainCanvas.screenHeight - 26;
            }

            if (this.centerItem != null) {
                this.centerItem.x = MainCanvas.screenWidth / 2 - 35;
                this.centerItem.y = MainCanvas.screenHeight - 26;
            }

            if (this.rightItem != null) {
                this.rightItem.x = MainCanvas.screenWidth / 2 + 88;
                this.rightItem.y = MainCanvas.screenHeight - 26;
            }
        }

        // Polling here is what makes these buttons deliver 8002 and 8003 to onAction.
        if (this.nextButton != null) {
            this.nextButton.poll();
        }

        if (this.prevButton != null) {
            this.prevButton.poll();
        }
    }

    /**
     * Built on the first call; later calls return the same object.
     */
    public static SettingsScreen2 getInstance() {
        if (instance == null) {
            instance = new SettingsScreen2();
        }

        return instance;
    }

    @Override
    public final void activate() {
        // Row becomes 0 or 1, within the two-entry leftIds and rightIds, and column becomes 0 to
        // 3.
        row = MainCanvas.frameCounter % 2;
        column = MainCanvas.frameCounter % 4;
        super.activate();
    }

    @Override
    public final void handleInput() {
        // Keys 2/8 move the focus, keys 4/6 change the focused value.
        if (MainCanvas.keyHit[2] && --focus < 0) {
            // Focus wraps within the length of menuLabels in both directions.
            focus = EncodedStrings.menuLabels.length - 1;
        }

        if (MainCanvas.keyHit[8] && ++focus >= EncodedStrings.menuLabels.length) {
            focus = 0;
        }

        // Only while focused does the field receive update; focus 1 removes the right soft item,
        // and focus 2 leaves whatever item was already there.
        if (focus == 0) {
            this.rightItem = slider.eventTimer;
            slider.update();
        }

        if (focus == 1) {
            // Row cycles through rowLabels in both directions, wrapping at each end.
            if (MainCanvas.keyHit[4] && --row < 0) {
                row = EncodedStrings.rowLabels.length - 1;
            }

            if (MainCanvas.keyHit[6] && ++row > EncodedStrings.rowLabels.length - 1) {
                row = 0;
            }

            this.rightItem = null;
        }

        if (focus == 2) {
            // Column bounds come from valueLabels[0], so every row must have at least that many
            // values.
            if (MainCanvas.keyHit[4] && --column < 0) {
                column = EncodedStrings.valueLabels[0].length - 1;
            }

            if (MainCanvas.keyHit[6] && ++column > EncodedStrings.valueLabels[0].length - 1) {
                column = 0;
            }
        }

        // A pointer release over the field's area moves focus back to the field.
        if (MainCanvas.pointerReleased
            && MainCanvas.isPointerInArea(GameWorld.offsetX + 5, GameWorld.offsetY + 65, GameWorld.panelWidth - 5, GameScreen2.menuWidth)) {
            focus = 0;
        }

        // Key state is cleared only after the superclass has handled this frame's input.
        super.handleInput();
        MainCanvas.clearAllKeys();
        MainCanvas.clearKeyFlags();
    }
}
