/*
 * Two-field text entry dialog that sets itself as the game overlay: a wrapped message box sits
 * above a name field and a value field, each with a label, and three buttons run along the bottom.
 * setLabels must run before setup, because setup wraps the message with the margin that setLabels
 * computes, and both field layouts depend on it. Each update moves focus with keys 2 and 8 or by
 * tapping a field, updates only the focused field and gives its timer the side-button slot. Key
 * presses reach only the focused field.
 */
package game.core;

public final class InputScreen extends Screen implements Listener {
	public InputField nameField;
	public InputField valueField;

	private String[] lines;
	private int selected;
	private int lineCount;
	private int labelWidth;
	private int margin;

	public InputScreen() {
		new MenuItem2("", 1000, null);
		nameField = new InputField();
		valueField = new InputField();
	}

	public final void setLabels(String first, String second) {
		// Uses the wider of the two labels in fontO so that both fields start at the same x.
		labelWidth = BitmapFont.fontO.measureWidth(first) > BitmapFont.fontO.measureWidth(second) ? BitmapFont.fontO.measureWidth(first) : BitmapFont.fontO.measureWidth(second);
		margin = 40;
		selected = 0;

		// Screens 176 pixels wide or less get a 10-pixel margin instead of 40.
		if (GameScreen.screenWidth <= 176) {
			margin = 10;
		}

		// Each field runs from margin + labelWidth + 10 to 10 pixels inside the right margin; with
		// width 240, margin 40 and label 50, left is 100 and width is 90, ending at 190.
		nameField.left = margin + labelWidth + 10;
		nameField.top = GameScreen.screenHeight - 2 * MainScreen3.rowHeight - 50;
		nameField.width = GameScreen.screenWidth - 2 * margin - labelWidth - 20;
		nameField.height = MainScreen3.rowHeight + 2;
		nameField.focused = true;
		nameField.placeholder = first;

		valueField.left = margin + labelWidth + 10;
		valueField.top = GameScreen.screenHeight - MainScreen3.rowHeight - 43;
		valueField.width = GameScreen.screenWidth - 2 * margin - labelWidth - 20;
		valueField.height = MainScreen3.rowHeight + 2;
		valueField.placeholder = second;

		// Selection starts on the name field, so the side button starts as its timer.
		super.sideLayer = nameField.timer;
	}

	public final void setup(String message, MenuItem2 top, MenuItem2 main, int inputType1, int inputType2) {
		nameField.setText("");
		nameField.setInputType(inputType1);
		valueField.setText("");
		valueField.setInputType(inputType2);
		// Wrapped to screen width minus three margins; lineCount comes from a separate wrapLines
		// call and sets the box height in draw.
		lines = BitmapFont.fontO.wrapText(message, GameScreen.screenWidth - (margin * 3));
		lineCount = BitmapFont.fontO.wrapLines(message, GameScreen.screenWidth - (margin * 3)).size();
		topLayer = top;
		mainLayer = main;
		GameScreen.overlay = this;
	}

	@Override
	public final void update() {
		if (GameScreen.keyPressed[2]) {
			selected = 0;
		}

		if (GameScreen.keyPressed[8]) {
			selected = 1;
		}

		// Focus flags and the side button are set again on every update from selected.
		if (selected == 0) {
			nameField.focused = true;
			valueField.focused = false;
			super.sideLayer = nameField.timer;
			nameField.update();
		} else {
			nameField.focused = false;
			valueField.focused = true;
			super.sideLayer = valueField.timer;
			valueField.update();
		}

		// A tap changes selected only after this update's field update has run, so the new focus
		// takes effect on the next update.
		if (GameScreen.hasPointer && GameScreen.pointerEngaged && GameScreen.pointerStartedFlag) {
			if (GameScreen.isPointerInRect(nameField.left, nameField.top, nameField.width, nameField.height)) {
				selected = 0;
			}

			if (GameScreen.isPointerInRect(valueField.left, valueField.top, valueField.width, valueField.height)) {
				selected = 1;
			}
		}

		if (topLayer != null) {
			// Button positions are recomputed on every update relative to the screen centre and
			// bottom.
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

		super.update();
	}

	@Override
	public final void draw(Graphics2 painter) {
		// The box grows 13 pixels per wrapped line and moves up by the same amount; 3 lines give a
		// height of 119.
		int boxHeight = 80 + lineCount * 13;
		GameScreen.resourceCache.drawTextBox(painter, margin, GameScreen.screenHeight - 85 - MainScreen3.buttonHeight - lineCount * 13, GameScreen.screenWidth - (margin << 1), boxHeight, lines, null);
		BitmapFont.fontO.drawString(painter, nameField.placeholder + ": ", nameField.left - labelWidth - 5, nameField.top + 5, 0);
		nameField.paint(painter);
		// Sets a full-screen clip before the second label, so it does not depend on whatever clip
		// remains after nameField.paint.
		painter.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		BitmapFont.fontO.drawString(painter, valueField.placeholder + ": ", valueField.left - labelWidth - 5, valueField.top + 5, 0);
		valueField.paint(painter);
		super.draw(painter);
	}

	@Override
	public final void onKeyPressed(int key) {
		if (selected == 0) {
			nameField.handleKey(key);
		} else {
			valueField.handleKey(key);
		}

		super.onKeyPressed(key);
	}

	@Override
	public final void onAction(int eventId, Object data) {
	}
}
