/*
 * Menu screen that draws a centered panel of selectable rows over the game background and starts a
 * game from the chosen row. activate sizes and places the panel for the screen, picks the stage
 * background and builds the soft buttons. Keys toggle the highlighted row; a touch inside the
 * rows, or the center button, sends action 1000. onAction then resets storage, initializes the
 * game, sets the level from the selection and activates the game state. storageKey, set when the
 * class loads, is the record name used by the static read and save helpers.
 */
package game.core;

public final class MainScreen2 extends MainScreen3 implements Listener {
	private int panelWidth;
	private int panelHeight;
	private int selectedIndex = -1;
	private int panelX;
	private int panelY;

	@Override
	public final void onAction(int eventId, Object payload) {
		// Only action 1000 is handled; any other id is ignored.
		switch (eventId) {
		case 1000:
			GameScreen.overlay = null;
			RMS.reset();
			GameScreen.initGame();
			// A selection of -1, meaning nothing picked on a pointer device, maps to level 0.
			GameMenu.setLevel(selectedIndex > 0 ? selectedIndex : 0);
			GameScreen.gameState.activate();
			return;
		}
	}

	@Override
	public final void onLeave() {
		// Advances cameraX by one per call and wraps it to 100 once it passes three screen widths
		// plus 100, for example past 820 on a 240-wide screen.
		if (++AbilityTable.cameraX > GameScreen.screenWidth * 3 + 100) {
			AbilityTable.cameraX = 100;
		}
		super.onLeave();
	}

	public static int readStorageValue() {
		return RMS.readInt(storageKey);
	}

	@Override
	public final void render(Graphics2 g) {
		g.setColor(0);
		g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		GameScreen.drawBackground(g);
		Colors.drawPanel(panelX, panelY, panelWidth, panelHeight, g);
		g.setColor(Colors.panelFill);
		// Title badge is the text width plus 22 wide, starting 12 px left of the text, so it
		// reaches 12 px past the text on the left and 10 px on the right.
		g.fillRoundRect(GameScreen.halfWidth - BitmapFont.fontO.measureWidth(StringTable.menuTitle) / 2 - 12,
				panelY + 7, BitmapFont.fontO.measureWidth(StringTable.menuTitle) + 22, 24, 6, 6);
		g.setColor(Colors.panelAccent);
		g.drawRoundRect(GameScreen.halfWidth - BitmapFont.fontO.measureWidth(StringTable.menuTitle) / 2 - 12,
				panelY + 7, BitmapFont.fontO.measureWidth(StringTable.menuTitle) + 22, 24, 6, 6);
		BitmapFont.fontO.drawString(g, StringTable.menuTitle, GameScreen.halfWidth, panelY + 12, 2);
		String[] items = StringTable.menuItems;
		int top = panelY + 50;
		// Rows are 28 px boxes on a 35 px pitch starting 50 px below the panel top; the selected
		// row is filled again in the accent color over its plain box.
		for (int i = 0; i < items.length; i++) {
			g.setColor(Colors.panelFill);
			g.fillRect(panelX + 10, top + i * 35, panelWidth - 20, 28);
			g.setColor(5720393);
			g.drawRect(panelX + 10, top + i * 35, panelWidth - 20, 28);
			if (i == selectedIndex) {
				g.setColor(Colors.panelAccent);
				g.fillRect(panelX + 10, top + i * 35, panelWidth - 20, 28);
				g.setColor(11053224);
				g.drawRect(panelX + 10, top + i * 35, panelWidth - 20, 28);
			}
			BitmapFont.fontF.drawString(g, items[i], panelX + panelWidth / 2, top + i * 35 + 8, 2);
		}
		// Base class drawing comes after the panel, and the buttons are drawn last so they sit on
		// top.
		super.render(g);
		Colors.drawButtons(g, leftButton, centerButton, rightButton);
	}

	@Override
	public final void handleInput() {
		if (GameScreen.keyPressed[2] || GameScreen.keyPressed[4]
				|| GameScreen.keyPressed[6] || GameScreen.keyPressed[8]) {
			// Any of keys 2, 4, 6 or 8 toggles between rows 0 and 1; from -1 it goes to 0.
			selectedIndex = ((this.selectedIndex == 0) ? 1 : 0);
		}
		// The hit area starts 45 px below the panel top and is 70 px tall, two 35 px rows; a touch
		// at panelY+80 gives (35)/35 = row 1.
		if (GameScreen.pointerEngaged && GameScreen.isPointerInRect(panelX + 10,
				panelY + 45, panelWidth - 10, 70)) {
			if (GameScreen.pointerStartedFlag) {
				selectedIndex = (GameScreen.pointerY - (panelY + 45)) / 35;
			}
			// Fires whenever the pointer is engaged inside the area, using the previous selection
			// if no new touch started.
			onAction(1000, null);
		}
		super.handleInput();
		// Pressed keys are cleared after the base class has seen them, so one press is handled
		// once.
		GameScreen.clearKeyPressed();
	}

	@Override
	public final void activate() {
		AbilityTable.viewHeight = GameScreen.screenHeight;
		// Style 2 always uses stage 0; otherwise the stage is the bgIndex from before, and bgIndex
		// is rerolled below for the next visit.
		if (GameScreen.styleIndex == 2) {
			GameScreen.setStage(0);
		} else {
			GameScreen.setStage(Settings2.bgIndex);
		}
		super.activate();
		if (AbilityTable.pendingDialog != null) {
			AbilityTable.pendingDialog = null;
		}
		// Current millis modulo 9 gives 0 to 8, with 5 and 6 replaced by 4.
		Settings2.bgIndex = (byte) (System.currentTimeMillis() % 9L);
		if (Settings2.bgIndex == 5 || Settings2.bgIndex == 6) {
			Settings2.bgIndex = 4;
		}
		AbilityTable.setFlag(true);
		AbilityTable.cameraX = 100;
		panelWidth = 170;
		panelHeight = 175;
		// A 128-wide screen or one up to 208 tall gets the smaller 126 by 160 panel.
		if (GameScreen.screenWidth == 128 || GameScreen.screenHeight <= 208) {
			panelWidth = 126;
			panelHeight = 160;
		}
		panelX = GameScreen.screenWidth / 2 - panelWidth / 2;
		panelY = GameScreen.screenHeight / 2 - panelHeight / 2;
		// Short screens move the centered panel up 10 px.
		if (GameScreen.screenHeight <= 250) {
			panelY -= 10;
		}
		// Pointer devices get an unlabeled center button; it sends 1000 to this screen, while the
		// right button sends 8885 to the main game screen.
		centerButton = new MenuItem2(GameScreen.hasPointer ? "" : StringTable.selectLabel,
				this, 1000, null);
		rightButton = new MenuItem2(StringTable.backLabel, GameScreen.instance, 8885, null);
		selectedIndex = -1;
		// Key devices start with the first row selected; pointer devices with none.
		if (!GameScreen.hasPointer) {
			selectedIndex = 0;
		}
		// On pointer screens at least 320 wide the two buttons sit 26 px above the bottom, around
		// the center.
		if (GameScreen.hasPointer && GameScreen.screenWidth >= 320) {
			centerButton.x = GameScreen.screenWidth / 2 - 35;
			rightButton.x = GameScreen.screenWidth / 2 + 88;
			centerButton.y = rightButton.y = GameScreen.screenHeight - 26;
		}
	}

	public static void saveStorageValue(int value) {
		RMS.writeInt(storageKey, value);
	}

	/**
	 * Record name for readStorageValue and saveStorageValue, decoded once by the static
	 * initializer.
	 */
	private static String storageKey;

	// Decodes an obfuscated string; the last two bytes hold a 16-bit checksum of the result.
	private static String decodeString12(byte[] encoded) {
		if (encoded.length < 2) return "";
		int length = encoded.length - 2;
		byte[] decoded = new byte[length];
		byte[] key = {};
		if (key.length == 0) return "";
		for (int i = 0; i < length; ++i) {
			decoded[i] = (byte) (((encoded[i] & 0xFF) ^ (i * 13 & 0xFF) ^ (key[i * 7 + 3 & 0xF] & 0xFF)) - (key[i & 0xF] & 0xFF) & 0xFF);
		}
		int checksum = 0;
		for (int j = 0; j < length; ++j) {
			checksum = (checksum * 31 + (decoded[j] & 0xFF) & 0xFFFF);
		}
		// A trailer checksum mismatch gives "" instead of the decoded text.
		if (checksum != (((encoded[length] & 0xFF) << 8) | (encoded[length + 1] & 0xFF))) {
			return "";
		}
		try {
			return new String(decoded, 0, length, "UTF-8");
		} catch (Exception ex) {
			return "";
		}
	}

	private static void initStorageKey() {
		storageKey = decodeString12(new byte[] {});
	}

	static {
		initStorageKey();
	}
}
