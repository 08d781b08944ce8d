package unnamed;

/**
 * Exit-confirmation screen that shows a titled panel with one selectable entry and two menu
 * buttons, using labels decoded once in the static initializer. show() applies the layout stored
 * by the previous show, stores a new random one, and sizes and centers the panel. update() turns
 * keypad or pointer input into a selection; a pointer press also fires event 1000 at once. On
 * event 1000, handleEvent clears the overlay, deletes stored resources, saves the chosen value
 * under storeKey and ends the process.
 */
public final class ExitPromptScreen extends GameScreen implements ActionListener {

	private static String leftButtonText;
	private static String rightButtonText;
	private static String titleText;
	private static String option1Label;
	private static String option2Label;
	private static String option3Label;
	private static String fallbackLabel;

	/**
	 * Key under which handleEvent saves the chosen value with RMS.saveInt.
	 */
	private static String storeKey;

	static {
		initStrings();
	}

	private int panelX, panelY, panelWidth, panelHeight;

	/**
	 * -1 means nothing is selected. show() starts at 0 on devices without pointer events, so
	 * keypad users begin on the entry.
	 */
	private int selectedIndex = -1;

	@Override
	public final void onHide() {
		// The counter wraps back to 100 once it passes 3 × screen width + 100. For example, a
		// 240-px-wide screen wraps after 820.
		if (++EffectTypes.tickCounter > MainCanvas.screenWidth * 3 + 100)
			EffectTypes.tickCounter = 100;
		super.onHide();
	}

	/**
	 * Decodes a byte array whose last two bytes hold a big-endian 16-bit checksum. Each other byte
	 * is XORed with (index × 13) and a table byte, then has a second table byte subtracted, all
	 * mod 256. The checksum is a rolling sum × 31 + byte, kept to 16 bits. A mismatch, or a UTF-8
	 * decoding failure, returns an empty string.
	 */
	private static String decryptStringW(byte[] data) {
		int len = data.length - 2;
		byte[] r = new byte[len];
		byte[] q = {};
		for (int i = 0; i < len; i++)
			r[i] = (byte) ((data[i] & 0xFF ^ (i * 13) & 0xFF ^ q[(i * 7 + 3) & 0xF] & 0xFF) - (q[i & 0xF] & 0xFF) & 0xFF);
		int sum = 0;
		for (int i = 0; i < len; i++)
			sum = sum * 31 + (r[i] & 0xFF) & 0xFFFF;
		if (sum != ((data[len] & 0xFF) << 8 | data[len + 1] & 0xFF))
			return "";
		try {
			return new String(r, 0, len, "UTF-8");
		} catch (Exception ex) {
			return "";
		}
	}

	@Override
	public final void show() {
		EffectTypes.viewHeight = MainCanvas.screenHeight;
		// Layout 2 is reset to 0; any other value is replaced by the layout stored on the previous
		// show.
		if (MainCanvas.layoutType == 2)
			MainCanvas.setLayoutType(0);
		else
			MainCanvas.setLayoutType(MapInfo.randomLayout);

		super.show();

		if (EffectTypes.activeEffect != null)
			EffectTypes.activeEffect = null;
		// pick a layout from 0..8, replacing 5 and 6 with 4
		if ((MapInfo.randomLayout = (byte) (System.currentTimeMillis() % 9L)) == 5 || MapInfo.randomLayout == 6)
			MapInfo.randomLayout = 4;
		// The random layout stored just above only takes effect on the next call to show().
		EffectTypes.setActive(true);

		EffectTypes.tickCounter = 100;

		panelWidth = 170;
		panelHeight = 200;
		// Screens 128 px wide, or 208 px tall or less, get the smaller 126×160 panel.
		if (MainCanvas.screenWidth == 128 || MainCanvas.screenHeight <= 208) {
			panelWidth = 126;
			panelHeight = 160;
		}

		// Centers the panel. For example, a 240×320 screen with a 170×200 panel gives panelX 35
		// and panelY 60.
		panelX = MainCanvas.screenWidth / 2 - panelWidth / 2;
		panelY = MainCanvas.screenHeight / 2 - panelHeight / 2;
		// Screens 250 px tall or less move the panel 10 px up.
		if (MainCanvas.screenHeight <= 250)
			panelY -= 10;

		leftButton = new MenuButton(leftButtonText, MainCanvas.instance, 8884, null);
		reset = new MenuButton(rightButtonText, MainCanvas.instance, 8885, null);

		selectedIndex = -1;
		if (!MainCanvas.hasPointerEvents)
			selectedIndex = 0;
	}

	@Override
	public final void update() {
		int size = new int[] { 0 }.length;
		// Any of directional keys 2, 4, 6 or 8 selects entry 0, the only entry.
		if (MainCanvas.keyTriggered[2] || MainCanvas.keyTriggered[4]
				|| MainCanvas.keyTriggered[6] || MainCanvas.keyTriggered[8]) {
			int oldSelIndex = selectedIndex;
			selectedIndex = 0;
		}
		int sel;
		// A held pointer in the 35-px band that starts 45 px below the panel top gives sel 0..34.
		// sel / 35 is then always 0, so the entry is selected and confirmed in the same frame.
		if (MainCanvas.pointerActive && MainCanvas.pointerHeld
				&& (sel = MainCanvas.pointerY - (panelY + 45)) >= 0 && sel < 35) {
			selectedIndex = sel / 35;
			handleEvent(1000, null);
		}
		super.update();
	}

	@Override
	public final void paint(ScaledGraphics g) {
		g.setColor(0);
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		MainCanvas.drawBackground(g);

		ButtonFrame.drawPanel(panelX, panelY, panelWidth, panelHeight, g);

		String title = titleText;
		g.setColor(ButtonFrame.fillColor);
		g.fillRoundRect(
				MainCanvas.centerX - BitmapFont.fontDigits.measureWidth(title) / 2 - 12,
				panelY + 7, BitmapFont.fontDigits.measureWidth(title) + 22,
				24, 6, 6);
		g.setColor(ButtonFrame.borderColor);
		g.drawRoundRect(
				MainCanvas.centerX - BitmapFont.fontDigits.measureWidth(title) / 2 - 12,
				panelY + 7, BitmapFont.fontDigits.measureWidth(title) + 22,
				24, 6, 6);
		BitmapFont.fontDigits.drawText(g, title, MainCanvas.centerX, panelY + 12, 2);

		// The index taken from secondaryLabels picks one of these labels. An index outside 0..2
		// shows fallbackLabel instead.
		String[] options = new String[] { option1Label, option2Label, option3Label };
		int[] secondaryLabels = new int[] { 0 };
		int entriesY = panelY + 50;
		for (int i = 0; i < secondaryLabels.length; i++) {
			String label = secondaryLabels[0] >= 0 && secondaryLabels[0] < options.length ? options[secondaryLabels[0]]
					: fallbackLabel;

			g.setColor(ButtonFrame.fillColor);
			// Each entry is a 28-px row inset 10 px from the panel sides. It is dark grey, or
			// light grey when selected.
			g.setClip(panelX + 10, entriesY, panelWidth - 20, 28);
			g.setColor(0x574949);
			g.fillRect(panelX + 10, entriesY, panelWidth - 20, 28);
			if (selectedIndex == 0) {
				g.setColor(ButtonFrame.borderColor);
				g.setClip(panelX + 10, entriesY, panelWidth - 20, 28);
				g.setColor(0xA8A8A8);
				g.fillRect(panelX + 10, entriesY, panelWidth - 20, 28);
			}
			BitmapFont.fontCaption.drawText(g, label, panelX + panelWidth / 2, entriesY + 8, 2);
		}

		super.paint(g);
		// The buttons are drawn after super.paint, so they appear on top.
		ButtonFrame.drawButtons(g, leftButton, fireButton, reset);
	}

	@Override
	public final void handleEvent(int evt, Object obj) {
		switch (evt) {
		case 1000: {
			// The selected index is mapped through this one-element table to the value that gets
			// saved.
			int[] secondaryLabels = new int[] { 0 };
			if (selectedIndex >= 0 && selectedIndex < secondaryLabels.length) {
				int secondary = secondaryLabels[selectedIndex];
				MainCanvas.overlay = null;

				// Stored resources are cleared before the value is written. System.exit then ends
				// the process with status -1.
				RMS.deleteAllResInNso();

				RMS.saveInt(storeKey, secondary);

				System.exit(-1);
			}
			break;
		}
		}
	}

	/**
	 * Each label field is decoded from its own byte array. A failed checksum leaves that field as
	 * an empty string.
	 */
	private static void initStrings() {
		leftButtonText = decryptStringW(new byte[] {

		});
		rightButtonText = decryptStringW(new byte[] {

		});
		titleText = decryptStringW(new byte[] {

		});
		option1Label = decryptStringW(new byte[] {

		});
		option2Label = decryptStringW(new byte[] {

		});
		option3Label = decryptStringW(new byte[] {

		});
		fallbackLabel = decryptStringW(new byte[] {

		});
		storeKey = decryptStringW(new byte[] {

		});
	}
}
