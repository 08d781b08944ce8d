/*
 * One-field text entry dialog that sets itself as the game overlay: a wrapped prompt box sits
 * above a single input field, with a back button, a main button passed in by the caller, and the
 * field's timer as the side button. The constructor lays out the field once from the screen size.
 * setup clears the text, sets the input type, wraps the prompt and places the buttons. All key
 * presses go to the field.
 */
package game.core;

public final class SingleInputScreen extends Screen {
	public InputField inputField;
	private String[] lines;
	/**
	 * 40 pixels, cut to 10 on screens 176 wide or less.
	 */
	private int margin = 40;

	public SingleInputScreen() {
		if (GameScreen.screenWidth <= 176) {
			margin = 10;
		}

		inputField = new InputField();
		inputField.left = margin + 10;
		inputField.top = GameScreen.screenHeight - MainScreen3.rowHeight - 43;
		// The field sits 10 pixels inside each margin; with width 240 and margin 40, left is 50
		// and width is 140.
		inputField.width = GameScreen.screenWidth - 2 * (margin + 10);
		inputField.height = MainScreen3.rowHeight + 2;
		inputField.focused = true;
		super.sideLayer = inputField.timer;
	}

	@Override
	public final void draw(Graphics2 painter) {
		// The prompt box has a fixed height of 69, so a prompt with many wrapped lines is not
		// given more room.
		GameScreen.resourceCache.drawTextBox(painter, margin, GameScreen.screenHeight - 77 - MainScreen3.buttonHeight, GameScreen.screenWidth - (margin << 1), 69, lines, null);
		inputField.paint(painter);
		super.draw(painter);
	}

	@Override
	public final void update() {
		inputField.update();
		super.update();
	}

	@Override
	public final void onKeyPressed(int key) {
		inputField.handleKey(key);
		super.onKeyPressed(key);
	}

	public final void setup(String prompt, MenuItem2 main, int inputType) {
		try {
			inputField.setText("");
			inputField.setInputType(inputType);
			lines = BitmapFont.fontO.wrapText(prompt, GameScreen.screenWidth - (margin << 1));
			// Builds a new back button on each setup; GameScreen.clearAll() is called at this
			// point to supply one of its arguments.
			topLayer = new MenuItem2(StringTable.backLabel, GameScreen.clearAll(), 8882, null);
			mainLayer = main;

			if (topLayer != null) {
				topLayer.x = GameScreen.screenWidth / 2 - 160;
				topLayer.y = GameScreen.screenHeight - 26;
			}

			if (mainLayer != null) {
				mainLayer.x = GameScreen.screenWidth / 2 - 35;
				mainLayer.y = GameScreen.screenHeight - 26;
			}

			if (super.sideLayer != null) {
				super.sideLayer.x = GameScreen.screenWidth / 2 + 88;
				super.sideLayer.y = GameScreen.screenHeight - 26;
			}

			GameScreen.overlay = this;
		} catch (Exception e) {
			return;
		}
	}
}
