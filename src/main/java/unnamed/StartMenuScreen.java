/*
 * Character creation screen. It offers a name text input, a row choice and a column choice within
 * that row, and previews the pick with three sprite frames. rowIndex and columnIndex are static
 * indices into levelGrid, xOffsets, yOffsets, StringConstants.rowLabels and twinTable. update
 * moves them with keys and onAction moves them with the pointer buttons. The OK action sends the
 * name, rowIndex and levelGrid[rowIndex][columnIndex] to Client.createCharacter. Layout switches
 * to a compact panel when the screen is 128 wide. getInstance caches one instance, but most state
 * is static, so constructing another screen resets the choices and replaces the shared selector.
 */
package unnamed;

public final class StartMenuScreen extends GameScreen implements ActionListener {
    /**
     * Indexed by rowIndex; gives the frame index of one preview part. Two entries, so rowIndex
     * must stay 0 or 1.
     */
    private static int[] yOffsets = {10, 1};
    private static int rowIndex;
    private static int[] xOffsets = {9, 0};
    /**
     * Indexed [rowIndex][columnIndex]. The value is both the preview's main frame index and the id
     * sent on character creation.
     */
    private static int[][] levelGrid = {};
    /**
     * Focused line: 0 is the text input, 1 is the row choice, 2 is the column choice. It wraps
     * over the length of menuLabels.
     */
    private static int focusIndex;
    private int lastFocus = 0;
    private static int columnIndex;
    private MenuButton rightButton;
    private MenuButton leftButton2;
    private static TextInput selector;
    private static StartMenuScreen instance;
    public static StartMenuScreen getInstance() {
        if (instance == null) {
            instance = new StartMenuScreen();
        }
        return instance;
    }
    public StartMenuScreen() {
        // A 128-wide screen gets a 128x120 panel at the top. Any other gets 170x190, centred
        // horizontally and raised by (height-220)/2. Example: 240x320 gives panelX 35, panelY 50.
        if (MainCanvas.screenWidth == 128) {
            EffectTypes.setPanelSize(128, 120);
            EffectTypes.panelX = (MainCanvas.screenWidth - 128) / 2;
            EffectTypes.panelY = 0;
        } else {
            EffectTypes.setPanelSize(170, 190);
            EffectTypes.panelX = (MainCanvas.screenWidth - 170) / 2;
            EffectTypes.panelY = (MainCanvas.screenHeight - 220) / 2;
        }
        rowIndex = 1;
        selector = new TextInput();
        selector.title = StringConstants.inputHint;
        selector.posX = EffectTypes.panelX + 45;
        selector.width = 100;
        // This overrides the previous line by centring the input: with a 170 panel the input sits
        // at panelX+35. On 128 screens the width is then cut to 60, and paint re-centres it every
        // frame.
        selector.posX = EffectTypes.panelX + EffectTypes.panelWidth / 2 - selector.width / 2;
        selector.posY = EffectTypes.panelY + 62;
        if (MainCanvas.screenWidth == 128) {
            selector.width = 60;
        }
        selector.height = 26;
        selector.active = true;
        selector.setInputMode(0);
        rowIndex = 1;
        columnIndex = 0;
        // Every button lists this screen as listener, so ids 8000 to 8003 arrive in onAction.
        fireButton = new MenuButton(StringConstants.okLabel, this, 8000, null);
        leftButton = new MenuButton(StringConstants.backLabel, this, 8001, null);
        // The row button sits at panelY+100 and the column button at panelY+140, both centred.
        // Their labels are filled in by paint.
        leftButton2 = new MenuButton("", this, 8002, null, EffectTypes.panelX + EffectTypes.panelWidth / 2 - GameScreen.buttonWidth / 2, EffectTypes.panelY + 70 + 30);
        rightButton = new MenuButton("", this, 8003, null, EffectTypes.panelX + EffectTypes.panelWidth / 2 - GameScreen.buttonWidth / 2, EffectTypes.panelY + 70 + 70);
        reset = selector.ticker;
    }
    @Override
    public final void paint(ScaledGraphics g) {
        // Any exception ends painting for this frame without propagating.
        try {
            MainCanvas.paintContent(g);
            ButtonFrame.drawBox(EffectTypes.panelX, EffectTypes.panelY, EffectTypes.panelWidth, EffectTypes.panelHeight, g);
            // Vertical gap between menu lines: 40 pixels, or 20 on the compact layout.
            int rowSpacing = 40;
            if (MainCanvas.screenWidth == 128) {
                rowSpacing = 20;
            }
            int playerIdx = levelGrid[rowIndex][columnIndex];
            int leftTable = xOffsets[rowIndex];
            int rightTable = yOffsets[rowIndex];
            MenuFrame playerFrame = EffectTypes.frames[playerIdx];
            MenuFrame leftFrame = EffectTypes.frames[leftTable];
            MenuFrame rightFrame = EffectTypes.frames[rightTable];
            int centerX = MainCanvas.screenWidth / 2;
            int baseY = EffectTypes.panelY + 50;
            // Each part is drawn at centerX plus the partTable x plus the frame's offsetX.
            // Vertically it is baseY minus the partTable y plus offsetY. The player frame is drawn
            // last, so it lies on top.
            SpriteCache.drawFrame(g, leftFrame.parts[Avatar.partTable[0][1][0]].frameId, centerX + Avatar.partTable[0][1][1] + leftFrame.parts[Avatar.partTable[0][1][0]].offsetX, baseY - Avatar.partTable[0][1][2] + leftFrame.parts[Avatar.partTable[0][1][0]].offsetY, 0, 0);
            SpriteCache.drawFrame(g, rightFrame.parts[Avatar.partTable[0][2][0]].frameId, centerX + Avatar.partTable[0][2][1] + rightFrame.parts[Avatar.partTable[0][2][0]].offsetX, baseY - Avatar.partTable[0][2][2] + rightFrame.parts[Avatar.partTable[0][2][0]].offsetY, 0, 0);
            SpriteCache.drawFrame(g, playerFrame.parts[Avatar.partTable[0][0][0]].frameId, centerX + Avatar.partTable[0][0][1] + playerFrame.parts[Avatar.partTable[0][0][0]].offsetX, baseY - Avatar.partTable[0][0][2] + playerFrame.parts[Avatar.partTable[0][0][0]].offsetY, 0, 0);
            if (!MainCanvas.hasPointerEvents) {
                for (int row = 0; row < StringConstants.menuLabels.length; row++) {
                    if (focusIndex == row) {
                        // Arrows flank the focused line on keyboard-only devices and shift one
                        // pixel on 3 of every 7 frames. Example: row 1 with spacing 40 puts them
                        // at panelY+111.
                        int rowOffset = row > 0 ? -5 : 0;
                        SpriteCache.drawFrame(g, 989, EffectTypes.panelX + 10 + (MainCanvas.frameCounter % 7 > 3 ? 1 : 0), EffectTypes.panelY + 70 + 6 + row * rowSpacing + rowOffset, 2, ColorPalette.arrowColor);
                        SpriteCache.drawFrame(g, 989, EffectTypes.panelX + EffectTypes.panelWidth - 15 - (MainCanvas.frameCounter % 7 > 3 ? 1 : 0), EffectTypes.panelY + 70 + 6 + row * rowSpacing + rowOffset, 0, ColorPalette.arrowColor);
                    }
                }
            }
            if (MainCanvas.hasPointerEvents) {
                // Pointer devices show the choices as button labels. Other devices get outlined
                // boxes, filled with the highlight colour when focused, and caption text.
                leftButton2.label = StringConstants.rowLabels[rowIndex];
                leftButton2.paint(g);
                rightButton.label = StringConstants.twinTable[rowIndex][columnIndex];
                rightButton.paint(g);
            } else {
                ButtonFrame.drawOutline(leftButton2.x, leftButton2.y, leftButton2.width, leftButton2.height, g);
                if (focusIndex == 1) {
                    g.setColor(ButtonFrame.highlightColor);
                    g.fillRect(leftButton2.x, leftButton2.y, leftButton2.width, leftButton2.height);
                    ButtonFrame.drawOutline(leftButton2.x, leftButton2.y, leftButton2.width, leftButton2.height, g);
                }
                ButtonFrame.drawOutline(rightButton.x, rightButton.y, rightButton.width, rightButton.height, g);
                if (focusIndex == 2) {
                    g.setColor(ButtonFrame.highlightColor);
                    g.fillRect(rightButton.x, rightButton.y, rightButton.width, rightButton.height);
                    ButtonFrame.drawOutline(rightButton.x, rightButton.y, rightButton.width, rightButton.height, g);
                }
                BitmapFont.fontCaption.drawText(g, StringConstants.rowLabels[rowIndex], EffectTypes.panelX + 85, EffectTypes.panelY + 66 + rowSpacing, 2);
                BitmapFont.fontCaption.drawText(g, StringConstants.twinTable[rowIndex][columnIndex], EffectTypes.panelX + 85, EffectTypes.panelY + 66 + (rowSpacing << 1), 2);
            }
            // Recomputed every frame so the input stays centred after the compact width change.
            selector.posX = EffectTypes.panelX + EffectTypes.panelWidth / 2 - selector.width / 2;
            selector.posY = EffectTypes.panelY + 62;
            selector.hint = StringConstants.inputHint;
            selector.render(g);
            super.paint(g);
            g.setColor(0);
        } catch (Exception e) {
        }
    }
    @Override
    public final void handleKey(int keyCode) {
        // Key presses go only to the text input; choice changes come from update's key flags.
        selector.handleKey(keyCode);
    }
    @Override
    public final void onAction(int command, Object data) {
        switch (command) {
            case 8000:
                // Creates the character from the typed name, the row and the grid value for the
                // current row and column.
                Client.getInstance().createCharacter(selector.getText(), rowIndex, levelGrid[rowIndex][columnIndex]);
                return;
            case 8001:
                // Back goes to the session handler when MenuScreen2 reports no levels, otherwise
                // to MenuScreen2.
                if (MenuScreen2.getInstance().hasNoLevels) {
                    MainCanvas.sessionHandler.show();
                    return;
                }
                MenuScreen2.getInstance().show();
                return;
            case 8002:
                // The row button focuses row choice and steps rowIndex back by one, wrapping from
                // 0 to the last row label.
                lastFocus = 1;
                focusIndex = 1;
                if (lastFocus == focusIndex && --rowIndex < 0) {
                    rowIndex = StringConstants.rowLabels.length - 1;
                    return;
                }
                break;
            case 8003:
                // The column button focuses column choice and steps columnIndex forward, wrapping
                // past the last twinTable column to 0.
                lastFocus = 2;
                focusIndex = 2;
                if (lastFocus == focusIndex && ++columnIndex > StringConstants.twinTable[0].length - 1) {
                    columnIndex = 0;
                }
                break;
            default:
                break;
        }
    }
    @Override
    public final void onHide() {
        // The shared frame tick drops back to 100 once it passes three screen widths plus 100.
        // Example: width 240 resets it after 820.
        int tick = EffectTypes.frameTick + 1;
        EffectTypes.frameTick = tick;
        if (tick > MainCanvas.screenWidth * 3 + 100) {
            EffectTypes.frameTick = 100;
        }
        // Wide pointer screens place back, OK and reset 26 pixels above the bottom. Example: width
        // 320 puts them at x 0, 125 and 248.
        if (MainCanvas.hasPointerEvents && MainCanvas.screenWidth >= 320) {
            if (leftButton != null) {
                leftButton.x = MainCanvas.screenWidth / 2 - 160;
                leftButton.y = MainCanvas.screenHeight - 26;
            }
            if (fireButton != null) {
                fireButton.x = MainCanvas.screenWidth / 2 - 35;
                fireButton.y = MainCanvas.screenHeight - 26;
            }
            if (reset != null) {
                reset.x = MainCanvas.screenWidth / 2 + 88;
                reset.y = MainCanvas.screenHeight - 26;
            }
        }
        if (rightButton != null) {
            // The pointer choice buttons are polled here and fire through onAction.
            rightButton.checkAndFire();
        }
        if (leftButton2 != null) {
            leftButton2.checkAndFire();
        }
    }
    @Override
    public final void show() {
        // Starts from a pseudo-random pick: row 0 or 1 and column 0 to 3. Example: frameCounter 7
        // gives row 1, column 3.
        rowIndex = MainCanvas.frameCounter % 2;
        columnIndex = MainCanvas.frameCounter % 4;
        super.show();
    }
    @Override
    public final void update() {
        // Key flags 2 and 8 move focus up and down, wrapping over menuLabels.
        if (MainCanvas.keyTriggered[2] && --focusIndex < 0) {
            focusIndex = StringConstants.menuLabels.length - 1;
        }
        if (MainCanvas.keyTriggered[8] && ++focusIndex >= StringConstants.menuLabels.length) {
            focusIndex = 0;
        }
        if (focusIndex == 0) {
            // Only while the input is focused does reset follow its ticker and the input update.
            // The row line clears reset.
            reset = selector.ticker;
            selector.update();
        }
        if (focusIndex == 1) {
            // Key flags 4 and 6 step the focused choice left and right, wrapping at both ends.
            if (MainCanvas.keyTriggered[4] && --rowIndex < 0) {
                rowIndex = StringConstants.rowLabels.length - 1;
            }
            if (MainCanvas.keyTriggered[6] && ++rowIndex > StringConstants.rowLabels.length - 1) {
                rowIndex = 0;
            }
            reset = null;
        }
        if (focusIndex == 2) {
            if (MainCanvas.keyTriggered[4] && --columnIndex < 0) {
                columnIndex = StringConstants.twinTable[0].length - 1;
            }
            if (MainCanvas.keyTriggered[6] && ++columnIndex > StringConstants.twinTable[0].length - 1) {
                columnIndex = 0;
            }
        }
        // A pointer touch in the band from panelY+65, topMargin high, returns focus to the input.
        if (MainCanvas.pointerActive && MainCanvas.isPointerInside(EffectTypes.panelX + 5, EffectTypes.panelY + 65, EffectTypes.panelWidth - 5, topMargin)) {
            focusIndex = 0;
        }
        super.update();
        // Key state is cleared after the base update so each press acts in one frame only.
        MainCanvas.clearKeyState();
        MainCanvas.clearKeyFlags();
    }
}
