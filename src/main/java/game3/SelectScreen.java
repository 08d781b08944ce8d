/*
 * A screen for typing a name and choosing a category and an item, with a preview built from three
 * character parts drawn in pose 0. Rows 0, 1 and 2 are the text field, the category and the item.
 * Keys move focusRow up and down, and the left and right keys cycle the focused index with
 * wrap-around. Touch mode uses two buttons whose commands 8002 and 8003 step the category down and
 * the item up. Command 8000 sends the text with the chosen ids, and 8001 leaves. getInstance
 * creates one instance on first use and reuses it.
 */
package game3;

public final class SelectScreen extends BaseScreen implements CommandListener2 {

    /**
     * Static text field. While row 0 is focused its timer serves as the left soft item.
     */
    private static TextEntry panel;

    private MenuButton nextButton;

    private MenuButton prevButton;

    private int lastSelected = 0;

    private static int focusRow;

    private static int itemIndex;

    private static int categoryIndex;

    private static SelectScreen instance;

    /**
     * Indexed by categoryIndex and then itemIndex. It gives the body part id for the preview and
     * the id sent on confirm.
     */
    private static int[][] itemTable = new int[][]{};

    /**
     * One part id per category index 0 and 1, drawn beside the body. rightPartIds works the same
     * way.
     */
    private static int[] leftPartIds = new int[]{9, 0};

    private static int[] rightPartIds = new int[]{10, 1};


    public SelectScreen() {
        // A 128-wide screen gets a 128x120 panel at the top. Any other width gets 170x190, centred
        // across the screen and placed (screenHeight - 220) / 2 from the top; on 240x320 that puts
        // it at 35, 50.
        if (MainCanvas.screenWidth == 128) {
            GameState.setPanelSize(128, 120);
            GameState.panelX = (MainCanvas.screenWidth - 128) / 2;
            GameState.panelY = 0;
        } else {
            GameState.setPanelSize(170, 190);
            GameState.panelX = (MainCanvas.screenWidth - 170) / 2;
            GameState.panelY = (MainCanvas.screenHeight - 220) / 2;
        }

        categoryIndex = 1;
        panel = new TextEntry();
        panel.title = Strings.inputTitle;
        panel.width = 100;
        panel.left = GameState.panelX + 45;
        // This second assignment centres the field in the panel: 35 + 85 - 50 = 70 on a 240-wide
        // screen. paint recomputes it each frame, which also picks up the 60 width set for
        // 128-wide screens.
        panel.left = GameState.panelX + GameState.panelWidth / 2 - panel.width / 2;
        panel.top = GameState.panelY + 62;
        if (MainCanvas.screenWidth == 128) {
            panel.width = 60;
        }

        panel.height = 26;
        panel.focused = true;
        panel.setInputMode(0);
        categoryIndex = 1;
        itemIndex = 0;
        centerItem = new MenuButton(Strings.okLabel, this, 8000, (Object) null);
        rightItem = new MenuButton(Strings.backLabel, this, 8001, (Object) null);
        // Both touch buttons are centred across the panel, 100 and 140 pixels below its top.
        prevButton = new MenuButton("", this, 8002, (Object) null, GameState.panelX + GameState.panelWidth / 2 - BaseScreen.buttonWidth / 2, GameState.panelY + 70 + 30);
        nextButton = new MenuButton("", this, 8003, (Object) null, GameState.panelX + GameState.panelWidth / 2 - BaseScreen.buttonWidth / 2, GameState.panelY + 70 + 70);
        leftItem = panel.timer;
    }

    @Override
    public final void paint(ScaledGraphics g) {
        try {
            MainCanvas.drawBackground(g);
            FrameDraw.drawPanel(GameState.panelX, GameState.panelY, GameState.panelWidth, GameState.panelHeight, g);
            int rowSpacing = 40;
            if (MainCanvas.screenWidth == 128) {
                rowSpacing = 20;
            }

            // An index outside any of these tables throws, and the catch at the end drops the rest
            // of that frame's drawing.
            int bodyId = itemTable[categoryIndex][itemIndex];
            int leftId = leftPartIds[categoryIndex];
            int rightId = rightPartIds[categoryIndex];
            CharacterPart bodyPart = GameState.parts[bodyId];
            CharacterPart leftPart = GameState.parts[leftId];
            CharacterPart rightPart = GameState.parts[rightId];
            int centerX = MainCanvas.screenWidth / 2;
            int baseY = GameState.panelY + 50;
            // Each part uses the frame and x, y offsets from Player.poseTable[0][n] plus the
            // frame's own offset, with the pose's y offset subtracted. The parts are drawn for n =
            // 1, 2 and 0, so the body lands on top.
            SpriteCache.drawFrameAt(g, leftPart.frames[Player.poseTable[0][1][0]].imageId, centerX + Player.poseTable[0][1][1] + leftPart.frames[Player.poseTable[0][1][0]].offsetX, baseY - Player.poseTable[0][1][2] + leftPart.frames[Player.poseTable[0][1][0]].offsetY, 0, 0);
            SpriteCache.drawFrameAt(g, rightPart.frames[Player.poseTable[0][2][0]].imageId, centerX + Player.poseTable[0][2][1] + rightPart.frames[Player.poseTable[0][2][0]].offsetX, baseY - Player.poseTable[0][2][2] + rightPart.frames[Player.poseTable[0][2][0]].offsetY, 0, 0);
            SpriteCache.drawFrameAt(g, bodyPart.frames[Player.poseTable[0][0][0]].imageId, centerX + Player.poseTable[0][0][1] + bodyPart.frames[Player.poseTable[0][0][0]].offsetX, baseY - Player.poseTable[0][0][2] + bodyPart.frames[Player.poseTable[0][0][0]].offsetY, 0, 0);
            int row;
            if (!MainCanvas.touchMode) {
                for (row = 0; row < Strings.rowLabels.length; ++row) {
                    if (focusRow == row) {
                        boolean shifted = row > 0;
                        // Two arrows flank the focused row and move one pixel inward while
                        // frameCounter % 7 is 4 to 6. Rows after the first are raised 5 pixels.
                        SpriteCache.drawFrameAt(g, 989, GameState.panelX + 10 + (MainCanvas.frameCounter % 7 > 3 ? 1 : 0), GameState.panelY + 76 + row * rowSpacing + (shifted ? -5 : 0), 2, ColorPalette.arrowColor);
                        SpriteCache.drawFrameAt(g, 989, GameState.panelX + GameState.panelWidth - 15 - (MainCanvas.frameCounter % 7 > 3 ? 1 : 0), GameState.panelY + 76 + row * rowSpacing + (shifted ? -5 : 0), 0, ColorPalette.arrowColor);
                    }
                }
            }

            // Touch mode writes the names on the two buttons. Key mode draws boxes, fills the
            // focused one with the highlight colour and writes the names at fixed panel offsets.
            if (MainCanvas.touchMode) {
                prevButton.label = Strings.categoryNames[categoryIndex];
                prevButton.draw(g);
                nextButton.label = Strings.itemNames[categoryIndex][itemIndex];
                nextButton.draw(g);
            } else {
                FrameDraw.drawBox(prevButton.x, prevButton.y, prevButton.width, prevButton.height, g);
                if (focusRow == 1) {
                    g.setColor(FrameDraw.highlightColor);
                    g.fillRect(prevButton.x, prevButton.y, prevButton.width, prevButton.height);
                    FrameDraw.drawBox(prevButton.x, prevButton.y, prevButton.width, prevButton.height, g);
                }

                FrameDraw.drawBox(nextButton.x, nextButton.y, nextButton.width, nextButton.height, g);
                if (focusRow == 2) {
                    g.setColor(FrameDraw.highlightColor);
                    g.fillRect(nextButton.x, nextButton.y, nextButton.width, nextButton.height);
                    FrameDraw.drawBox(nextButton.x, nextButton.y, nextButton.width, nextButton.height, g);
                }

                BitmapFont.boldFont.drawText(g, Strings.categoryNames[categoryIndex], GameState.panelX + 85, GameState.panelY + 66 + rowSpacing, 2);
                BitmapFont.boldFont.drawText(g, Strings.itemNames[categoryIndex][itemIndex], GameState.panelX + 85, GameState.panelY + 66 + (rowSpacing << 1), 2);
            }

            // Recomputed every frame so the field follows changes to the panel and to its own
            // width.
            panel.left = GameState.panelX + GameState.panelWidth / 2 - panel.width / 2;
            panel.top = GameState.panelY + 62;
            panel.hint = Strings.inputTitle;
            panel.render(g);
            super.paint(g);
            g.setColor(0);
        } catch (Exception e) {
        }

    }

    @Override
    public final void onKeyPressed(int keyCode) {
        // Keys go straight to the text field; row movement is handled in update from
        // MainCanvas.keyHandled.
        panel.handleKey(keyCode);
    }

    @Override
    public final void handleCommand(int command, Object data) {
        switch(command) {
        case 8000:
            // Sends the typed text, the category index and the item id looked up in itemTable.
            PacketSender.getInstance().sendStringAndBytes(panel.getText(), categoryIndex, itemTable[categoryIndex][itemIndex]);
            return;
        case 8001:
            // When LevelMenu is enabled this goes to the start screen; otherwise it shows
            // LevelMenu.
            if (LevelMenu.getInstance().enabled) {
                MainCanvas.startScreen.show();
            } else {
                LevelMenu.getInstance().show();
            }
            break;
        case 8002:
            lastSelected = 1;
            focusRow = 1;
            // Each tap focuses row 1 and steps the category down, wrapping from 0 to the last
            // category name.
            if (lastSelected == focusRow && --categoryIndex < 0) {
                categoryIndex = Strings.categoryNames.length - 1;
            }
            break;
        case 8003:
            lastSelected = 2;
            focusRow = 2;
            // Each tap focuses row 2 and steps the item up, wrapping to 0. The bound is the length
            // of itemNames[0], whatever the category.
            if (lastSelected == focusRow && ++itemIndex > Strings.itemNames[0].length - 1) {
                itemIndex = 0;
            }
        }

    }

    @Override
    public final void onStart() {
        // Advances the shared background scroll one step per call. Once it passes three screen
        // widths plus 100 (820 on a 240-wide screen) it goes back to 100.
        if (++GameState.backgroundScroll > MainCanvas.screenWidth * 3 + 100) {
            GameState.backgroundScroll = 100;
        }

        // On touch screens at least 320 wide, the back, OK and left items are laid along the
        // bottom, 26 pixels above the lower edge.
        if (MainCanvas.touchMode && MainCanvas.screenWidth >= 320) {
            if (rightItem != null) {
                rightItem.x = MainCanvas.screenWidth / 2 - 160;
                rightItem.y = MainCanvas.screenHeight - 26;
            }

            if (centerItem != null) {
                centerItem.x = MainCanvas.screenWidth / 2 - 35;
                centerItem.y = MainCanvas.screenHeight - 26;
            }

            if (leftItem != null) {
                leftItem.x = MainCanvas.screenWidth / 2 + 88;
                leftItem.y = MainCanvas.screenHeight - 26;
            }
        }

        // Polling the touch buttons here is what turns a release on them into a handleCommand
        // call.
        if (nextButton != null) {
            nextButton.update();
        }

        if (prevButton != null) {
            prevButton.update();
        }

    }

    public static SelectScreen getInstance() {
        if (instance == null) {
            instance = new SelectScreen();
        }

        return instance;
    }

    @Override
    public final void show() {
        // The starting choice comes from frameCounter: category 0 or 1 and item 0 to 3. For
        // example, frameCounter 7 gives category 1 and item 3.
        categoryIndex = MainCanvas.frameCounter % 2;
        itemIndex = MainCanvas.frameCounter % 4;
        super.show();
    }

    @Override
    public final void update() {
        // keyHandled 2 and 8 move focus up and down through the rows with wrap-around; 4 and 6
        // then act on the focused row.
        if (MainCanvas.keyHandled[2] && --focusRow < 0) {
            focusRow = Strings.rowLabels.length - 1;
        }

        if (MainCanvas.keyHandled[8] && ++focusRow >= Strings.rowLabels.length) {
            focusRow = 0;
        }

        // Only row 0 updates the field and exposes its timer as leftItem. Row 1 clears leftItem,
        // and row 2 leaves it as it was.
        if (focusRow == 0) {
            leftItem = panel.timer;
            panel.update();
        }

        if (focusRow == 1) {
            if (MainCanvas.keyHandled[4] && --categoryIndex < 0) {
                categoryIndex = Strings.categoryNames.length - 1;
            }

            if (MainCanvas.keyHandled[6] && ++categoryIndex > Strings.categoryNames.length - 1) {
                categoryIndex = 0;
            }

            leftItem = null;
        }

        if (focusRow == 2) {
            // Item wrapping also uses itemNames[0] for every category.
            if (MainCanvas.keyHandled[4] && --itemIndex < 0) {
                itemIndex = Strings.itemNames[0].length - 1;
            }

            if (MainCanvas.keyHandled[6] && ++itemIndex > Strings.itemNames[0].length - 1) {
                itemIndex = 0;
            }
        }

        // A touch inside the field's band, 65 pixels into the panel and BaseScreen.hudWidth tall,
        // moves focus to row 0.
        if (MainCanvas.pointerActive && MainCanvas.isTouchInside(GameState.panelX + 5, GameState.panelY + 65, GameState.panelWidth - 5, BaseScreen.hudWidth)) {
            focusRow = 0;
        }

        super.update();
        // Key states and events are cleared after super.update, so each press is acted on once.
        MainCanvas.clearKeyStates();
        MainCanvas.clearKeyEvents();
    }

}
