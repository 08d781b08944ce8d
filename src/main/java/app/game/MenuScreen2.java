/*
 * A singleton screen with a text field, two selectors (a mode and a variant within it) and a
 * preview built from three sprite frames chosen by that pair. Mode, variant, focus and the text
 * field are static, so every instance shares them. Keyboard input moves focus between rows in
 * updateSoftKeys, pointer input goes through the two selector buttons polled in onEnter, and both
 * end in handleCommand, where id 8000 sends the text with the mode and the layout frame id for the
 * pair.
 */
package app.game;

public final class MenuScreen2 extends MenuScreen4 implements CommandListener2 {
    // ─── Fields ───
    private static EditField menuPanel;
    private int focusType = 0;
    private Button nextButton;
    private Button prevButton;
    private static MenuScreen2 instance;
    private static int mode;
    private static int variant;
    private static int[] rightIds;
    /**
     * Indexed by mode: mode 0 pairs left frame 9 with right frame 10, mode 1 pairs frame 0 with
     * frame 1.
     */
    private static int[] leftIds;
    /**
     * Frame ids per [mode][variant]; the chosen id is also what confirm sends.
     */
    private static int[][] layouts = {};
    /**
     * Focused row: 0 is the text field, 1 the mode selector, 2 the variant selector.
     */
    private static int focus;

    static {
        rightIds = new int[]{10, 1};
        leftIds = new int[]{9, 0};
    }

    // ─── Constructor ───
    public MenuScreen2() {
        // Screens 128 px wide get a 128×120 panel at the top; others a 170×190 panel centred
        // across and placed as if 220 px high, e.g. a 240×320 screen gives origin (35,50).
        if (GameCanvas.screenWidth == 128) {
            Display2.setSize(128, 120);
            Display2.originX = (GameCanvas.screenWidth - 128) / 2;
            Display2.originY = 0;
        } else {
            Display2.setSize(170, 190);
            Display2.originX = (GameCanvas.screenWidth - 170) / 2;
            Display2.originY = (GameCanvas.screenHeight - 220) / 2;
        }
        mode = 1;
        menuPanel = new EditField();
        menuPanel.title = EncodedStrings.fieldHint;
        menuPanel.width = 100;
        menuPanel.x = Display2.originX + 45;
        // Centring overwrites the line above; render recomputes x and y every frame, so the later
        // width change to 60 takes effect there.
        menuPanel.x = (Display2.originX + (Display2.width / 2)) - (menuPanel.width / 2);
        menuPanel.y = Display2.originY + 62;
        if (GameCanvas.screenWidth == 128) {
            menuPanel.width = 60;
        }
        menuPanel.height = 26;
        menuPanel.selected = true;
        menuPanel.setInputMode(0);
        mode = 1;
        variant = 0;
        this.centerItem = new Button(EncodedStrings.centerLabel, this, 8000, null);
        this.leftItem = new Button(EncodedStrings.leftLabel, this, 8001, null);
        this.prevButton = new Button("", this, 8002, null, (Display2.originX + (Display2.width / 2)) - (MenuScreen4.softKeyWidth / 2), Display2.originY + 70 + 30);
        this.nextButton = new Button("", this, 8003, null, (Display2.originX + (Display2.width / 2)) - (MenuScreen4.softKeyWidth / 2), Display2.originY + 70 + 70);
        // The right soft key is the text field's own button while the field has focus;
        // updateSoftKeys swaps it out on other rows.
        this.rightItem = menuPanel.eventTimer;
    }

    // ─── Public Methods ───

    @Override
    public final void render(ScaledGraphics g) {
        try {
            GameCanvas.drawBackground(g);
            PanelRenderer.drawPanel(Display2.originX, Display2.originY, Display2.width, Display2.height, g);
            // Row spacing for the arrows and keyboard labels, halved on 128 px screens.
            int lineHeight = 40;
            if (GameCanvas.screenWidth == 128) {
                lineHeight = 20;
            }

            // A mode or variant outside the tables, or any other failure, throws into the catch at
            // the end, which skips the rest of the frame including the soft keys drawn by
            // super.render.
            int frameId = layouts[mode][variant];
            int leftId = leftIds[mode];
            int rightId = rightIds[mode];
            SpriteFrame frame = Display2.frames[frameId];
            SpriteFrame leftFrame = Display2.frames[leftId];
            SpriteFrame rightFrame = Display2.frames[rightId];
            int centerX = GameCanvas.screenWidth / 2;
            // Each Player.frameOffsets[0][k] row holds a part index and x and y offsets; the y
            // offset is subtracted, so larger values draw higher.
            int charY = Display2.originY + 50;

            // Draw left part
            SpriteAtlas.drawFrame(g, leftFrame.parts[Player.frameOffsets[0][1][0]].spriteId,
                    centerX + Player.frameOffsets[0][1][1] + leftFrame.parts[Player.frameOffsets[0][1][0]].offsetX,
                    charY - Player.frameOffsets[0][1][2] + leftFrame.parts[Player.frameOffsets[0][1][0]].offsetY,
                    0, 0);
            // Draw right part
            SpriteAtlas.drawFrame(g, rightFrame.parts[Player.frameOffsets[0][2][0]].spriteId,
                    centerX + Player.frameOffsets[0][2][1] + rightFrame.parts[Player.frameOffsets[0][2][0]].offsetX,
                    charY - Player.frameOffsets[0][2][2] + rightFrame.parts[Player.frameOffsets[0][2][0]].offsetY,
                    0, 0);
            // Draw main part last, on top
            SpriteAtlas.drawFrame(g, frame.parts[Player.frameOffsets[0][0][0]].spriteId,
                    centerX + Player.frameOffsets[0][0][1] + frame.parts[Player.frameOffsets[0][0][0]].offsetX,
                    charY - Player.frameOffsets[0][0][2] + frame.parts[Player.frameOffsets[0][0][0]].offsetY,
                    0, 0);

            // Draw navigation arrows for selected row (keyboard mode)
            if (!GameCanvas.hasPointer) {
                for (int row = 0; row < EncodedStrings.focusRows.length; row++) {
                    if (focus == row) {
                        // Rows after the first move up 5 px, and the arrows nudge 1 px inward on
                        // frames where frameCounter mod 7 is 4 to 6; row 1 with 40 px spacing
                        // lands at originY + 111.
                        int offset = row > 0 ? -5 : 0;
                        SpriteAtlas.drawFrame(g, 989,
                                Display2.originX + 10 + ((GameCanvas.frameCounter % 7 > 3) ? 1 : 0),
                                Display2.originY + 76 + row * lineHeight + offset, 2, Colors.arrowColor);
                        SpriteAtlas.drawFrame(g, 989,
                                (Display2.originX + Display2.width - 15) - ((GameCanvas.frameCounter % 7 > 3) ? 1 : 0),
                                Display2.originY + 76 + row * lineHeight + offset, 0, Colors.arrowColor);
                    }
                }
            }

            // Draw mode/variant selector buttons
            if (GameCanvas.hasPointer) {
                // Touch mode: show buttons with labels
                prevButton.label = EncodedStrings.modeLabels[(int) mode];
                prevButton.paint(g);
                nextButton.label = EncodedStrings.modeOptions[(int) mode][(int) variant];
                nextButton.paint(g);
            } else {
                // Keyboard mode: show bordered buttons with focus highlight
                PanelRenderer.drawFrame(prevButton.x, prevButton.y, prevButton.width, prevButton.height, g);
                // The frame is drawn again after the fill so the highlight does not cover it.
                if (focus == 1) {
                    g.setColor(PanelRenderer.highlightColor);
                    g.fillRect(prevButton.x, prevButton.y, prevButton.width, prevButton.height);
                    PanelRenderer.drawFrame(prevButton.x, prevButton.y, prevButton.width, prevButton.height, g);
                }
                PanelRenderer.drawFrame(nextButton.x, nextButton.y, nextButton.width, nextButton.height, g);
                if (focus == 2) {
                    g.setColor(PanelRenderer.highlightColor);
                    g.fillRect(nextButton.x, nextButton.y, nextButton.width, nextButton.height);
                    PanelRenderer.drawFrame(nextButton.x, nextButton.y, nextButton.width, nextButton.height, g);
                }

                BitmapFont.fixedFont.drawText(g, EncodedStrings.modeLabels[(int) mode],
                        Display2.originX + 85, Display2.originY + 66 + lineHeight, 2);
                BitmapFont.fixedFont.drawText(g, EncodedStrings.modeOptions[(int) mode][(int) variant],
                        Display2.originX + 85, Display2.originY + 66 + (lineHeight << 1), 2);
            }

            // The field is placed from the current panel origin and width each frame, which also
            // picks up the narrower width set for 128 px screens.
            menuPanel.x = (Display2.originX + (Display2.width / 2)) - (menuPanel.width / 2);
            menuPanel.y = Display2.originY + 62;
            menuPanel.emptyHint = EncodedStrings.fieldHint;
            menuPanel.render(g);
            super.render(g);
            g.setColor(0);
        } catch (Exception e) {
        }
    }

    @Override
    public final void onKeyPressed(int keyCode) {
        // Every key goes to the text field whatever row has focus; row navigation is read
        // separately from GameCanvas.keyPressed in updateSoftKeys.
        menuPanel.handleKey(keyCode);
    }

    @Override
    public final void handleCommand(int id, Object data) {
        switch (id) {
            case 8000:
                // Confirm: send the entered text with the selected mode and layout
                PacketSender.instance().sendStringTwoBytes(menuPanel.getText(), mode, layouts[(int) mode][(int) variant]);
                break;

            // Returns to the game session when the level menu has no items, otherwise opens the
            // level menu.
            case 8001:
                // Left soft key
                if (LevelMenu.getInstance().noItems) {
                    GameCanvas.gameSession.activate();
                } else {
                    LevelMenu.getInstance().activate();
                }
                break;

            case 8002:
                // Previous mode
                focusType = 1;
                // Focus moves to the mode row; the comparison is then always true, so mode steps
                // down, wrapping from 0 to the last label.
                focus = 1;
                if (focusType == focus && --mode < 0) {
                    mode = EncodedStrings.modeLabels.length - 1;
                }
                break;

            case 8003:
                // Next variant
                focusType = 2;
                // Variant wraps to 0 past the end of modeOptions[0], which assumes every mode
                // offers as many options as mode 0.
                focus = 2;
                if (focusType == focus && ++variant > EncodedStrings.modeOptions[0].length - 1) {
                    variant = 0;
                }
                break;
        }
    }

    @Override
    public final void onEnter() {
        // The animation tick wraps to 100 once above three screen widths plus 100, e.g. past 820
        // on a 240 px screen.
        if (++Display2.animTick > GameCanvas.screenWidth * 3 + 100) {
            Display2.animTick = 100;
        }

        // Reposition soft keys on wide pointer screens
        if (GameCanvas.hasPointer && GameCanvas.screenWidth >= 320) {
            if (leftItem != null) {
                // On a 320 px screen the keys land at x 0, 125 and 248, 26 px above the bottom
                // edge.
                leftItem.x = GameCanvas.screenWidth / 2 - 160;
                leftItem.y = GameCanvas.screenHeight - 26;
            }
            if (centerItem != null) {
                centerItem.x = GameCanvas.screenWidth / 2 - 35;
                centerItem.y = GameCanvas.screenHeight - 26;
            }
            if (rightItem != null) {
                rightItem.x = GameCanvas.screenWidth / 2 + 88;
                rightItem.y = GameCanvas.screenHeight - 26;
            }
        }

        if (nextButton != null) {
            // Both selector buttons are polled here each frame; a tap fires handleCommand with
            // 8003 or 8002.
            nextButton.handleClick();
        }
        if (prevButton != null) {
            prevButton.handleClick();
        }
    }

    public static MenuScreen2 getInstance() {
        if (instance == null) {
            instance = new MenuScreen2();
        }
        return instance;
    }

    @Override
    public final void activate() {
        // Selectors start from the frame counter: mode 0 or 1, variant 0 to 3, e.g. frame 7 gives
        // mode 1, variant 3. This needs at least two modes and four variants per mode.
        mode = GameCanvas.frameCounter % 2;
        variant = GameCanvas.frameCounter % 4;
        super.activate();
    }

    @Override
    public final void updateSoftKeys() {
        // Key index 2 moves focus back and index 8 forward, both wrapping over focusRows.
        if (GameCanvas.keyPressed[0x0002]) {
            if (--focus < 0) {
                focus = EncodedStrings.focusRows.length - 1;
            }
        }
        if (GameCanvas.keyPressed[0x0008]) {
            if (++focus >= EncodedStrings.focusRows.length) {
                focus = 0;
            }
        }
        if (focus == 0) {
            // Only the text-field row updates the field and gets its soft key.
            rightItem = menuPanel.eventTimer;
            menuPanel.update();
        }
        if (focus == 1) {
            // Index 4 steps back and index 6 forward with wrap; the right soft key is hidden on
            // this row, and the variant row below leaves it as it was.
            if (GameCanvas.keyPressed[0x0004] && --mode < 0) {
                mode = EncodedStrings.modeLabels.length - 1;
            }
            if (GameCanvas.keyPressed[0x0006] && ++mode > EncodedStrings.modeLabels.length - 1) {
                mode = 0;
            }
            rightItem = null;
        }
        if (focus == 2) {
            if (GameCanvas.keyPressed[0x0004] && --variant < 0) {
                variant = EncodedStrings.modeOptions[0].length - 1;
            }
            if (GameCanvas.keyPressed[0x0006] && ++variant > EncodedStrings.modeOptions[0].length - 1) {
                variant = 0;
            }
        }
        // A pointer over the field's row returns focus to it; this runs after the key handling, so
        // it wins in the same frame.
        if (GameCanvas.pointerActive && GameCanvas.isPointerOver(Display2.originX + 5, Display2.originY + 65, Display2.width - 5, MenuScreen4.fontOffset)) {
            focus = 0;
        }
        super.updateSoftKeys();
        // Key state is cleared after super.updateSoftKeys, so each press is handled in one frame
        // only.
        GameCanvas.clearKeyPressed();
        GameCanvas.clearKeyState();
    }
}
