/*
 * Shows three save slots side by side, lets the player pick one with the left/right keys or the
 * pointer, and acts on the pick. The constructor sizes the slot panels from screen width and touch
 * support. handleInput moves selectedIndex, and a pointer release inside the panels arms
 * pendingSelect, which onHide counts down before it calls activateSlot. activateSlot either sends
 * the chosen slot name and pauses behind a dialog, or opens SetupScreen for an empty slot, and
 * enterFullScreen also jumps straight to SetupScreen when every slot name is null. The public slot
 * arrays (names, values, descriptions, icon ids, slotData) are read by index 0 to 2 in paint, so
 * they must hold at least three entries before the screen is shown.
 */
package app.strings2;

public final class SaveSlotScreen extends GameScreen implements
		ActionListener {
	private int buttonWidth2;
	private int buttonGap;
	private int panelHeight;
	private int panelX;
	private int panelY;
	/**
	 * Name of the slot last activated; being static, it is shared by all instances and kept after
	 * this screen is left.
	 */
	public static String selectedName = "";

	public String[] slotDescriptions;

	/**
	 * Highlighted slot, 0 to 2, or -1 after a pointer release outside the panels; paint compares
	 * it with each panel index, so -1 highlights nothing.
	 */
	public int selectedIndex;

	private Button continueButton;

	public int[] slotValues;
	public int[] iconIdsA;
	public int[] iconIdsD;
	public int[] iconIdsC;
	public int[] iconIdsB;
	/**
	 * Set by enterFullScreen: true only when every entry of slotNames is null.
	 */
	public boolean empty = true;
	public byte[] slotData;

	private int centerOffset = Engine.screenHeight / 2 - 2;
	private int footerHeight;
	public String[] slotNames;
	private static SaveSlotScreen instance;

	/**
	 * Countdown armed to 5 by a pointer release over the panels; onHide decrements it and
	 * activates the slot when it reaches 0, so activation waits five onHide calls.
	 */
	private int pendingSelect;

	public SaveSlotScreen() {
		footerHeight = Engine.screenHeight / 2 + 2;

		// Default layout: slots 48 wide (32 on screens narrower than 160), 85 high and 7 apart.
		buttonWidth2 = 48;
		panelHeight = 85;
		if (Engine.screenWidth < 160) {
			buttonWidth2 = 32;
		}
		buttonGap = 7;
		// Shift binds looser than subtraction, so this is (width - 3 slot widths) / 2 - 5; for a
		// 240-wide screen, (240 - 144) >> 1 = 48, giving panelX 43.
		panelX = (Engine.screenWidth - 3 * buttonWidth2 >> 1) - 5;
		// Panel row is vertically centered on Engine.centerY, then moved down 10 pixels.
		panelY = Engine.centerY - (panelHeight >> 1) + 10;
		// Touch screens wider than 200 use 74-wide, 110-high slots; below 320 the gap drops to 6,
		// so at 240 wide the row spans 3 * 74 + 2 * 6 = 234 pixels from panelX (240 - 222 >> 1) -
		// 6 = 3.
		if (Engine.touchSupported && Engine.screenWidth > 200) {
			buttonWidth2 = 74;
			buttonGap = 25;
			panelHeight = 110;
			panelX = (Engine.screenWidth - 3 * buttonWidth2 >> 1) - 20;
			panelY = Engine.centerY - (panelHeight >> 1);
			if (Engine.screenWidth < 320) {
				buttonGap = 6;
				panelX = (Engine.screenWidth - 3 * buttonWidth2 >> 1) - 6;
			}
		}
		// Action id 1000 activates the highlighted slot and 1001 cancels; on touch devices the
		// left and center buttons are dropped, leaving only cancel, and slot choice comes from the
		// pointer path in handleInput.
		leftButton = null;
		continueButton = new Button(StringTable.continueLabel, this,
				1000, null);
		centerButton = new Button("", this, 1000, null);
		pauseButton = new Button(StringTable.cancelLabel, this, 1001,
				null);
		leftButton = continueButton;
		if (Engine.touchSupported) {
			centerButton = null;
			leftButton = null;
		}
		// On touch screens at least 320 wide, cancel sits 88 pixels right of center and 26 pixels
		// above the bottom edge.
		if (Engine.touchSupported && Engine.screenWidth >= 320) {
			pauseButton.x = Engine.screenWidth / 2 + 88;
			pauseButton.y = Engine.screenHeight - 26;
		}
	}

	@Override
	public final void handleInput() {
		super.handleInput();

		// Key flags 6 and 4 step the selection right and left, wrapping around within 0 to 2.
		if (Engine.keyTapFlags[6]) {
			selectedIndex++;
			if (selectedIndex >= 3) {
				selectedIndex = 0;
			}
		}
		if (Engine.keyTapFlags[4]) {
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = 2;
			}
		}
		// While the pointer is down over the panel row, the slot under it is highlighted:
		// (pointerX - panelX) / (width + gap); with panelX 3, width 74, gap 6 and pointer at 150
		// this gives 147 / 80 = 1.
		if (Engine.pointerDown) {

			if (Engine.isPointerInside(panelX, panelY, 3
					* (buttonWidth2 + buttonGap), panelHeight)) {
				int chosen = (Engine.pointerX - panelX)
						/ (buttonWidth2 + buttonGap);
				// Clamping keeps the index in 0 to 2 even at the edges of the hit rectangle.
				if (chosen > 2) {
					chosen = 2;
				}
				if (chosen < 0) {
					chosen = 0;
				}
				selectedIndex = chosen;
			}
		}
		// On release, a point inside the panels arms the five-call activation delay; a release
		// anywhere else sets the selection to -1, which also stops a pending activation when its
		// countdown ends.
		if (Engine.pointerPending) {
			if (Engine.isPointerInside(panelX, panelY, 3
					* (buttonWidth2 + buttonGap), panelHeight)) {
				pendingSelect = 5;
			} else {

				selectedIndex = -1;
			}
		}
		// Key state is cleared on every call, so each tap acts once on this screen.
		Engine.clearKeys();
		Engine.clearKeyFlags();
	}

	@Override
	public final void onHide() {
		// Advances the shared EffectTypes.tickCounter and wraps it back to 100 once it passes 3 *
		// screenWidth + 100; on a 240-wide screen it runs up to 820 and then restarts at 100.
		if (++EffectTypes.tickCounter > Engine.screenWidth * 3 + 100) {
			EffectTypes.tickCounter = 100;
		}
		if (pendingSelect > 0) {
			pendingSelect--;
			// Activation happens only when the countdown reaches zero and a slot is still
			// selected.
			if (pendingSelect == 0 && selectedIndex >= 0) {
				activateSlot();
			}
		}
	}

	/**
	 * A named slot is stored in selectedName, its name is sent through PacketSender, then
	 * StringTable.errorMessage is shown and the engine paused; a null slot opens SetupScreen
	 * instead. selectedIndex must be 0 to 2 here, because it indexes slotNames directly.
	 */
	private void activateSlot() {
		if (slotNames[selectedIndex] != null) {
			selectedName = slotNames[selectedIndex];
			PacketSender.getInstance().sendStringF(
					slotNames[selectedIndex]);
			Engine.showErrorDialog(StringTable.errorMessage);
			Engine.paused = true;
			return;
		} else {
			SetupScreen.getInstance().enterFullScreen();
		}
	}

	@Override
	public final void onAction(int actionId, Object data) {
		switch (actionId) {
		case 1001:
			ConnectionManager.getInstance().disconnect();
			Engine.instance.resume();
			break;
		case 1000:
		    activateSlot();
			break;
		
		}
	}

	@Override
	public final void enterFullScreen() {
		// GameState resources are released and a collection is requested before the base screen
		// setup runs.
		GameState.releaseResources();
		System.gc();
		super.enterFullScreen();
		empty = true;
		for (int i = 0; i < slotNames.length; i++) {
			if (slotNames[i] != null) {
				empty = false;
				break;
			}
		}
		// With no named slot there is nothing to choose, so control passes straight to
		// SetupScreen.
		if (empty) {
			SetupScreen.getInstance().enterFullScreen();
		}
	}

	/**
	 * Creates the single shared instance on first call; later calls return that same object.
	 */
	public static SaveSlotScreen getInstance() {
		if (instance == null) {
			instance = new SaveSlotScreen();
		}
		return instance;
	}

	@Override
	public final void paint(ScaledGraphics g) {
		Engine.drawBackground(g);

		for (int i = 0; i < 3; i++) {
			if (selectedIndex == i) {
				Background.drawSelected(panelX + i
						* (buttonWidth2 + buttonGap), panelY, buttonWidth2,
						panelHeight, g);
			} else {
				Background.drawNormal(panelX + i
						* (buttonWidth2 + buttonGap), panelY, buttonWidth2,
						panelHeight, g);
			}
			Background.drawBorder(panelX + i
					* (buttonWidth2 + buttonGap), panelY, buttonWidth2,
					panelHeight, g);
		}

		// Empty slots keep a bare panel; for filled ones the four icon id arrays pick layers from
		// EffectTypes.sprites.
		for (int i = 0; i < 3; i++) {
			if (slotNames[i] == null) {
				continue;
			}

			SpriteFrame spriteC = EffectTypes.sprites[iconIdsA[i]];
			SpriteFrame spriteD = EffectTypes.sprites[iconIdsB[i]];
			SpriteFrame spriteB = EffectTypes.sprites[iconIdsC[i]];
			SpriteFrame spriteA = EffectTypes.sprites[iconIdsD[i]];

			// reload the sprite when it is incomplete or its tiles are not cached
			if (spriteC.parts == null || spriteC.parts.length < 8) {
				// Only spriteC, the layer drawn last, is reloaded from slotData[i]; the other
				// three layers are drawn as they are found.
				Player.clearCache();
				spriteC = Player.loadSprite(
						slotData[i]);
			} else {
				for (int j = 0; j < spriteC.parts.length; j++) {
					if (spriteC.parts[j] == null
							|| !TileCache
									.isTileLoaded(spriteC.parts[j].tile)) {
						Player.clearCache();
						spriteC = Player.loadSprite(slotData[i]);
						break;
					}
				}
			}

			// cx is the horizontal center of panel i; with panelX 3, width 74 and gap 6, slot 1
			// gives 3 + 80 + 37 = 120.
			int cx = panelX + i
					* (buttonWidth2 + buttonGap) + buttonWidth2 / 2;

			// Without touch the figure sits 16 pixels below the panel center and only the selected
			// slot's details are printed, above the panels.
			if (!Engine.touchSupported) {
				int cy = panelY + panelHeight / 2 + 16;

				// Each layer is placed from Player.frameOffsets[0][k]: entry 0 picks the sprite
				// part, entry 1 is added to x, entry 2 is subtracted from y, and the part's own
				// offsets are added. Drawing order k = 3, 1, 2, 0 leaves the iconIdsA sprite on
				// top.
				TileCache.drawTile(
						g,
						spriteA.parts[Player.frameOffsets[0][3][0]].tile,
						cx
								+ Player.frameOffsets[0][3][1]
								+ spriteA.parts[Player.frameOffsets[0][3][0]].offsetX,
						cy - Player.frameOffsets[0][3][2]
								+ spriteA.parts[Player.frameOffsets[0][3][0]].offsetY,
						0, 0);

				TileCache.drawTile(
						g,
						spriteD.parts[Player.frameOffsets[0][1][0]].tile,
						cx
								+ Player.frameOffsets[0][1][1]
								+ spriteD.parts[Player.frameOffsets[0][1][0]].offsetX,
						cy - Player.frameOffsets[0][1][2]
								+ spriteD.parts[Player.frameOffsets[0][1][0]].offsetY,
						0, 0);

				TileCache.drawTile(
						g,
						spriteB.parts[Player.frameOffsets[0][2][0]].tile,
						cx
								+ Player.frameOffsets[0][2][1]
								+ spriteB.parts[Player.frameOffsets[0][2][0]].offsetX,
						cy - Player.frameOffsets[0][2][2]
								+ spriteB.parts[Player.frameOffsets[0][2][0]].offsetY,
						0, 0);

				TileCache.drawTile(
						g,
						spriteC.parts[Player.frameOffsets[0][0][0]].tile,
						cx
								+ Player.frameOffsets[0][0][1]
								+ spriteC.parts[Player.frameOffsets[0][0][0]].offsetX,
						cy - Player.frameOffsets[0][0][2]
								+ spriteC.parts[Player.frameOffsets[0][0][0]].offsetY,
						0, 0);

				// Name, value and description are centered on screen 45, 28 and 16 pixels above
				// the panel row.
				if (selectedIndex == i) {
					BitmapFont.Condensed.drawText(g,
							StringTable.detailLabels[0] + ": "
									+ slotNames[i],
							Engine.centerX, panelY - 45, 2);
					BitmapFont.Large.drawTextShadowed(g,
							StringTable.detailLabels[1] + ": "
									+ slotValues[i],
							Engine.centerX, panelY - 28, 2,
							BitmapFont.Bold);
					BitmapFont.Large.drawTextShadowed(g,
							slotDescriptions[i], Engine.centerX,
							panelY - 16, 2, BitmapFont.Bold);
				}
			} else {
				// Touch layout lifts the figure 5 pixels above panel center so the slot's own text
				// lines fit beneath it.
				int cy = panelY + panelHeight / 2 - 5;

				TileCache.drawTile(
						g,
						spriteA.parts[Player.frameOffsets[0][3][0]].tile,
						cx
								+ Player.frameOffsets[0][3][1]
								+ spriteA.parts[Player.frameOffsets[0][3][0]].offsetX,
						cy - Player.frameOffsets[0][3][2]
								+ spriteA.parts[Player.frameOffsets[0][3][0]].offsetY,
						0, 0);

				TileCache.drawTile(
						g,
						spriteD.parts[Player.frameOffsets[0][1][0]].tile,
						cx
								+ Player.frameOffsets[0][1][1]
								+ spriteD.parts[Player.frameOffsets[0][1][0]].offsetX,
						cy - Player.frameOffsets[0][1][2]
								+ spriteD.parts[Player.frameOffsets[0][1][0]].offsetY,
						0, 0);

				TileCache.drawTile(
						g,
						spriteB.parts[Player.frameOffsets[0][2][0]].tile,
						cx
								+ Player.frameOffsets[0][2][1]
								+ spriteB.parts[Player.frameOffsets[0][2][0]].offsetX,
						cy - Player.frameOffsets[0][2][2]
								+ spriteB.parts[Player.frameOffsets[0][2][0]].offsetY,
						0, 0);

				TileCache.drawTile(
						g,
						spriteC.parts[Player.frameOffsets[0][0][0]].tile,
						cx
								+ Player.frameOffsets[0][0][1]
								+ spriteC.parts[Player.frameOffsets[0][0][0]].offsetX,
						cy - Player.frameOffsets[0][0][2]
								+ spriteC.parts[Player.frameOffsets[0][0][0]].offsetY,
						0, 0);

				BitmapFont.Condensed.drawText(g,
						slotNames[i], cx, panelY + panelHeight / 2
								+ 5, 2);
				BitmapFont.Large.drawText(g, StringTable.detailLabels[1]
						+ ": " + slotValues[i], cx, panelY
						+ panelHeight / 2 + 22, 2);
				// The description line is left out on screens 200 pixels wide or narrower.
				if (Engine.screenWidth > 200) {
					BitmapFont.Large.drawText(g, slotDescriptions[i],
							cx, panelY + panelHeight / 2
									+ 34, 2);
				}
			}
		}
		// Base paint runs last so its buttons are drawn over the slots.
		super.paint(g);
	}

}
