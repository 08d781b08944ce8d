/*
 * Shows up to three slots side by side, each filled from parallel public arrays (title, value,
 * subtitle, four sprite-part indices and a part code), where a null title marks an empty slot.
 * handleInput moves selectedIndex by keys or pointer. A pointer release inside the strip arms a
 * five-tick countdown, and onPause runs activateSelected when it ends. A filled slot sends its
 * title through PacketSender and pauses behind an error dialog. An empty slot, or an activate call
 * that finds every slot empty, hands over to SettingsScreen2.
 */
package app.strings;

public final class MenuScreen2 extends GameScreen2 implements CommandListener2 {

    private static MenuScreen2 instance;
    /**
     * Slot 0..2, or -1 after a pointer release outside the strip; from -1 the forward key gives 0
     * and the back key gives 2.
     */
    public int selectedIndex;
    private Button primaryItem;
    private int menuHeight;
    private int menuX;
    private int itemWidth;
    private int itemGap;
    private int menuY;
    private int centerY = MainCanvas.screenHeight / 2 + 2;
    private int midY = MainCanvas.screenHeight / 2 - 2;
    /**
     * Title of the last filled slot that activateSelected sent; static, so it outlives any single
     * instance.
     */
    public static String lastLabel = "";
    /**
     * Indexed by slot; a null entry is skipped when painting and makes activation open
     * SettingsScreen2 instead.
     */
    public String[] itemTitles;
    public String[] subtitles;
    public int[] itemValues;
    /**
     * Indices into GameWorld.sprites for the four layers of each slot's figure; paintControls
     * draws them in the order 3, 1, 2, 0.
     */
    public int[] partIndex0;
    public int[] partIndex1;
    public int[] partIndex2;
    public int[] partIndex3;
    public byte[] partCodes;
    /**
     * Set by activate to true only when every entry of itemTitles is null, which then opens
     * SettingsScreen2.
     */
    public boolean hasItems;
    /**
     * Ticks left before a pointer activation fires; 0 means none is pending.
     */
    private int pendingActivation;

    public MenuScreen2() {
        hasItems = true;
        itemWidth = 48;
        menuHeight = 85;
        if (MainCanvas.screenWidth < 160) {
            itemWidth = 32;
        }
        itemGap = 7;
        // Centres three item widths, with gaps not counted, then shifts left by 5; the shift binds
        // after the subtraction, so a 176-pixel screen gives (176 - 144) >> 1 = 16, then 11.
        menuX = (MainCanvas.screenWidth - itemWidth * 3 >> 1) - 5;
        menuY = MainCanvas.halfHeight - (menuHeight >> 1) + 10;
        // Touch screens wider than 200 pixels get larger slots; below 320 the gap is 6, so at 240
        // wide menuX is 9 - 6 = 3 and the strip spans 3 * 80 = 240 pixels.
        if (MainCanvas.hasPointerEvents && MainCanvas.screenWidth > 200) {
            itemWidth = 74;
            itemGap = 25;
            menuHeight = 110;
            menuX = (MainCanvas.screenWidth - itemWidth * 3 >> 1) - 20;
            menuY = MainCanvas.halfHeight - (menuHeight >> 1);
            if (MainCanvas.screenWidth < 320) {
                itemGap = 6;
                menuX = (MainCanvas.screenWidth - itemWidth * 3 >> 1) - 6;
            }
        }
        leftItem = null;
        primaryItem = new Button(EncodedStrings.primaryLabel, this, 1000, null);
        centerItem = new Button("", this, 1000, null);
        rightItem = new Button(EncodedStrings.helpLabel, this, 1001, null);
        // primaryItem and the blank centre button both report id 1000; on touch screens both are
        // dropped, leaving only the right button.
        leftItem = primaryItem;
        if (MainCanvas.hasPointerEvents) {
            centerItem = null;
            leftItem = null;
        }
        // On touch screens at least 320 wide the right button moves to a fixed spot 26 pixels
        // above the bottom, 88 right of centre.
        if (MainCanvas.hasPointerEvents && MainCanvas.screenWidth >= 320) {
            rightItem.x = MainCanvas.screenWidth / 2 + 88;
            rightItem.y = MainCanvas.screenHeight - 26;
        }
    }

    @Override
    public void handleInput() {
        super.handleInput();
        // Key flag 6 steps forward and key flag 4 steps back, both wrapping within 0..2.
        if (MainCanvas.keyHit[6]) {
            ++selectedIndex;
            if (selectedIndex >= 3) {
                selectedIndex = 0;
            }
        }
        if (MainCanvas.keyHit[4]) {
            --selectedIndex;
            if (selectedIndex < 0) {
                selectedIndex = 2;
            }
        }
        if (MainCanvas.pointerPressed) {
            if (MainCanvas.isPointerInArea(menuX, menuY, 3 * (itemWidth + itemGap), menuHeight)) {
                int ptrSel;
                // Column is the pointer offset divided by the slot pitch, clamped to 0..2; with
                // menuX 3 and pitch 80, pointerX 170 gives 167 / 80 = 2.
                if ((ptrSel = (MainCanvas.pointerX - menuX) / (itemWidth + itemGap)) > 2) {
                    ptrSel = 2;
                }
                if (ptrSel < 0) {
                    ptrSel = 0;
                }
                selectedIndex = ptrSel;
            }
        }
        if (MainCanvas.pointerReleased) {
            if (MainCanvas.isPointerInArea(menuX, menuY, 3 * (itemWidth + itemGap), menuHeight)) {
                // Activation waits five onPause ticks instead of firing at once; a release
                // elsewhere clears the selection, so the countdown will not activate anything.
                pendingActivation = 5;
            } else {
                selectedIndex = -1;
            }
        }
        // Clearing comes last so super.handleInput and the checks above both read this frame's
        // keys first.
        MainCanvas.clearAllKeys();
        MainCanvas.clearKeyFlags();
    }

    @Override
    public void onPause() {
        // Wraps the shared idle counter back to 100 once it passes 3 * screenWidth + 100, for
        // example past 820 on a 240-pixel screen.
        if (++GameWorld.idleTicks > MainCanvas.screenWidth * 3 + 100) {
            GameWorld.idleTicks = 100;
        }
        if (pendingActivation > 0) {
            --pendingActivation;
            // Fires only on the tick the countdown reaches 0, and only while a slot is still
            // selected.
            if (pendingActivation == 0 && selectedIndex >= 0) {
                activateSelected();
            }
        }
    }

    private void activateSelected() {
        // Precondition: selectedIndex must be within 0..2. A filled slot records and sends its
        // title, then shows the connect-failed dialog and sets the canvas paused.
        if (itemTitles[selectedIndex] != null) {
            lastLabel = itemTitles[selectedIndex];
            PacketSender.getInstance().sendMessageA(itemTitles[selectedIndex]);
            MainCanvas.showErrorDialog(EncodedStrings.connectFailed);
            MainCanvas.paused = true;
        } else {
            SettingsScreen2.getInstance().activate();
        }
    }

    @Override
    public void onAction(int id, Object data) {
        switch (id) {
            default: {
                break;
            }
            case 1001: {
                // Id 1001 disconnects the server connection and resumes the game; id 1000
                // activates the current slot; other ids do nothing.
                ServerConnection.getInstance().disconnect();
                MainCanvas.instance.resumeGame();
                break;
            }
            case 1000: {
                activateSelected();
                break;
            }
        }
    }

    @Override
    public void activate() {
        GameState.resetState();
        System.gc();
        super.activate();
        hasItems = true;
        // The first non-null title clears hasItems, so it stays true only when no slot is filled.
        for (int i = 0; i < itemTitles.length; ++i) {
            if (itemTitles[i] != null) {
                hasItems = false;
                break;
            }
        }
        if (hasItems) {
            SettingsScreen2.getInstance().activate();
        }
    }

    public static MenuScreen2 getInstance() {
        if (instance == null) {
            instance = new MenuScreen2();
        }
        return instance;
    }

    @Override
    public void paintControls(ScaledGraphics g) {
        MainCanvas.drawBackground(g);
        // Pass one draws every slot background and frame, highlighting the selected one; pass two
        // adds figures and text for filled slots on top.
        for (int i = 0; i < 3; ++i) {
            if (selectedIndex == i) {
                FontManager.drawSelectedButton(menuX + i * (itemWidth + itemGap), menuY, itemWidth, menuHeight, g);
            } else {
                FontManager.drawIdleButton(menuX + i * (itemWidth + itemGap), menuY, itemWidth, menuHeight, g);
            }
            FontManager.drawButtonFrame(menuX + i * (itemWidth + itemGap), menuY, itemWidth, menuHeight, g);
        }
        for (int i = 0; i < 3; ++i) {
            if (itemTitles[i] != null) {
                SpriteFrame partD;
                SpriteFrame partC;
                SpriteFrame partB;
                SpriteFrame partA = GameWorld.sprites[partIndex0[i]];
                partB = GameWorld.sprites[partIndex1[i]];
                partC = GameWorld.sprites[partIndex2[i]];
                partD = GameWorld.sprites[partIndex3[i]];
                // Only the first layer is checked: if it has fewer than 8 parts, or any part is
                // null or not ready, sprites are reloaded and that layer is rebuilt from
                // partCodes.
                if (partA.parts != null && partA.parts.length >= 8) {
                    for (int j = 0; j < partA.parts.length; ++j) {
                        if (partA.parts[j] == null || !SpriteSheets.isFrameReady(partA.parts[j].frameId)) {
                            Player.reloadSprites();
                            partA = Player.loadSprite(partCodes[i]);
                            break;
                        }
                    }
                } else {
                    Player.reloadSprites();
                    partA = Player.loadSprite(partCodes[i]);
                }
                // Horizontal centre of slot i; each layer adds its slotLayout x and part offsetX,
                // and subtracts slotLayout y from drawY, so a larger layout y draws higher.
                int drawX = menuX + i * (itemWidth + itemGap) + itemWidth / 2;
                if (!MainCanvas.hasPointerEvents) {
                    int drawY = menuY + menuHeight / 2 + 16;
                    // Drawing order 3, 1, 2, 0 leaves the partIndex0 layer on top.
                    SpriteSheets.drawFrame(g, partD.parts[Player.slotLayout[0][3][0]].frameId, drawX + Player.slotLayout[0][3][1] + partD.parts[Player.slotLayout[0][3][0]].offsetX, drawY - Player.slotLayout[0][3][2] + partD.parts[Player.slotLayout[0][3][0]].offsetY, 0, 0);
                    SpriteSheets.drawFrame(g, partB.parts[Player.slotLayout[0][1][0]].frameId, drawX + Player.slotLayout[0][1][1] + partB.parts[Player.slotLayout[0][1][0]].offsetX, drawY - Player.slotLayout[0][1][2] + partB.parts[Player.slotLayout[0][1][0]].offsetY, 0, 0);
                    SpriteSheets.drawFrame(g, partC.parts[Player.slotLayout[0][2][0]].frameId, drawX + Player.slotLayout[0][2][1] + partC.parts[Player.slotLayout[0][2][0]].offsetX, drawY - Player.slotLayout[0][2][2] + partC.parts[Player.slotLayout[0][2][0]].offsetY, 0, 0);
                    SpriteSheets.drawFrame(g, partA.parts[Player.slotLayout[0][0][0]].frameId, drawX + Player.slotLayout[0][0][1] + partA.parts[Player.slotLayout[0][0][0]].offsetX, drawY - Player.slotLayout[0][0][2] + partA.parts[Player.slotLayout[0][0][0]].offsetY, 0, 0);
                    if (selectedIndex == i) {
                        // Without a pointer, details appear only for the selected slot, centred on
                        // screen 45, 28 and 16 pixels above menuY.
                        BitmapFont.tinyFont.drawText(g, new StringBuilder().append(EncodedStrings.itemLabels[0]).append(": ").append(itemTitles[i]).toString(), MainCanvas.halfWidth, menuY - 45, 2);
                        BitmapFont.dialogFont.drawShadowedText(g, new StringBuilder().append(EncodedStrings.itemLabels[1]).append(": ").append(itemValues[i]).toString(), MainCanvas.halfWidth, menuY - 28, 2, BitmapFont.infoFont);
                        BitmapFont.dialogFont.drawShadowedText(g, subtitles[i], MainCanvas.halfWidth, menuY - 16, 2, BitmapFont.infoFont);
                    }
                } else {
                    // With a pointer, the figure sits 5 pixels above mid-slot and every filled
                    // slot shows its own title and value beneath it.
                    int drawY = menuY + menuHeight / 2 - 5;
                    SpriteSheets.drawFrame(g, partD.parts[Player.slotLayout[0][3][0]].frameId, drawX + Player.slotLayout[0][3][1] + partD.parts[Player.slotLayout[0][3][0]].offsetX, drawY - Player.slotLayout[0][3][2] + partD.parts[Player.slotLayout[0][3][0]].offsetY, 0, 0);
                    SpriteSheets.drawFrame(g, partB.parts[Player.slotLayout[0][1][0]].frameId, drawX + Player.slotLayout[0][1][1] + partB.parts[Player.slotLayout[0][1][0]].offsetX, drawY - Player.slotLayout[0][1][2] + partB.parts[Player.slotLayout[0][1][0]].offsetY, 0, 0);
                    SpriteSheets.drawFrame(g, partC.parts[Player.slotLayout[0][2][0]].frameId, drawX + Player.slotLayout[0][2][1] + partC.parts[Player.slotLayout[0][2][0]].offsetX, drawY - Player.slotLayout[0][2][2] + partC.parts[Player.slotLayout[0][2][0]].offsetY, 0, 0);
                    SpriteSheets.drawFrame(g, partA.parts[Player.slotLayout[0][0][0]].frameId, drawX + Player.slotLayout[0][0][1] + partA.parts[Player.slotLayout[0][0][0]].offsetX, drawY - Player.slotLayout[0][0][2] + partA.parts[Player.slotLayout[0][0][0]].offsetY, 0, 0);
                    BitmapFont.tinyFont.drawText(g, itemTitles[i], drawX, menuY + menuHeight / 2 + 5, 2);
                    BitmapFont.dialogFont.drawText(g, new StringBuilder().append(EncodedStrings.itemLabels[1]).append(": ").append(itemValues[i]).toString(), drawX, menuY + menuHeight / 2 + 22, 2);
                    // The subtitle is drawn only on screens wider than 200 pixels.
                    if (MainCanvas.screenWidth > 200) {
                        BitmapFont.dialogFont.drawText(g, subtitles[i], drawX, menuY + menuHeight / 2 + 34, 2);
                    }
                }
            }
        }
        // Soft buttons are painted last, over the slots.
        super.paintControls(g);
    }
}
