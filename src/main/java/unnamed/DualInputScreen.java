/*
 * Two-field text-entry overlay: a wrapped prompt box sits above two labelled TextInput fields, and
 * the up and down keys or pointer taps choose which field gets keystrokes and updates. Call
 * setLabels first, because it sets the margin and label column that setup uses for wrapping. Then
 * call setup, which clears both fields and installs the screen as MainCanvas.overlay. On each
 * update, focus moves, the base class's command key becomes the focused field's ticker and the
 * three softkeys are placed again; onKey sends keys to the focused field before the base handler.
 */
package unnamed;

public final class DualInputScreen extends KeyHandlerBase implements ActionListener
{
	public DualInputScreen() {
		new MenuButton("", 1000, null);
		this.firstField = new TextInput();
		this.secondField = new TextInput();
	}
	
	public final void setLabels(final String label, final String label2) {
		// The label column is as wide as the wider of the two labels, so both fields start at the
		// same x.
		this.labelWidth = ((BitmapFont.fontDigits.measureWidth(label) > BitmapFont.fontDigits.measureWidth(label2)) ? BitmapFont.fontDigits.measureWidth(label) : BitmapFont.fontDigits.measureWidth(label2));
		this.margin = 40;
		this.activeField = 0;
		if (MainCanvas.screenWidth <= 176) {
			this.margin = 10;
		}
		// The field runs from 10 px after the label column to 10 px before the right margin. For
		// example, width 240, margin 40 and labelWidth 50 give posX 100 and width 90, so the field
		// ends at 190.
		this.firstField.posX = this.margin + this.labelWidth + 10;
		// The first field sits topMargin + 7 px above the second, which leaves a 5 px gap between
		// the two fields of height topMargin + 2.
		this.firstField.posY = MainCanvas.screenHeight - GameScreen.topMargin * 2 - 50;
		this.firstField.width = MainCanvas.screenWidth - 2 * this.margin - this.labelWidth - 20;
		this.firstField.height = GameScreen.topMargin + 2;
		this.firstField.active = true;
		this.firstField.label = label;
		this.secondField.posX = this.margin + this.labelWidth + 10;
		this.secondField.posY = MainCanvas.screenHeight - GameScreen.topMargin - 43;
		this.secondField.width = MainCanvas.screenWidth - 2 * this.margin - this.labelWidth - 20;
		this.secondField.height = GameScreen.topMargin + 2;
		this.secondField.label = label2;
		super.commandKey = this.firstField.ticker;
	}
	
	public final void setup(final String text, final MenuButton leftKey, final MenuButton rightKey, final int inputMode, final int inputMode2) {
		this.firstField.setText("");
		this.firstField.setInputMode(inputMode);
		this.secondField.setText("");
		this.secondField.setInputMode(inputMode2);
		// The prompt wraps narrower than the box, at three margins; lineCount later sets the box
		// height in draw.
		this.wrappedLines = BitmapFont.fontDigits.wrapText(text, MainCanvas.screenWidth - this.margin * 3);
		this.lineCount = BitmapFont.fontDigits.splitLines(text, MainCanvas.screenWidth - this.margin * 3).size();
		this.leftKey = leftKey;
		this.rightKey = rightKey;
		MainCanvas.overlay = this;
	}
	
	@Override
	public final void onEvent(final int n, final Object o) {
	}
	
	@Override
	public final void update() {
		if (MainCanvas.keyTriggered[2]) {
			this.activeField = 0;
		}
		if (MainCanvas.keyTriggered[8]) {
			this.activeField = 1;
		}
		if (this.activeField == 0) {
			this.firstField.active = true;
			this.secondField.active = false;
			super.commandKey = this.firstField.ticker;
			this.firstField.update();
		}
		else {
			this.firstField.active = false;
			this.secondField.active = true;
			super.commandKey = this.secondField.ticker;
			this.secondField.update();
		}
		// Pointer taps change activeField after this frame's field update, so the new focus takes
		// effect on the next frame.
		if (MainCanvas.hasPointerEvents && MainCanvas.pointerActive && MainCanvas.pointerHeld) {
			if (MainCanvas.isPointerInside(this.firstField.posX, this.firstField.posY, this.firstField.width, this.firstField.height)) {
				this.activeField = 0;
			}
			if (MainCanvas.isPointerInside(this.secondField.posX, this.secondField.posY, this.secondField.width, this.secondField.height)) {
				this.activeField = 1;
			}
		}
		// The softkeys are placed again every frame on a shared row 26 px above the bottom: left
		// at centre − 160, right at centre − 35 and command at centre + 88.
		if (this.leftKey != null) {
			this.leftKey.x = MainCanvas.screenWidth / 2 - 160;
			this.leftKey.y = MainCanvas.screenHeight - 26;
		}
		if (this.rightKey != null) {
			this.rightKey.x = MainCanvas.screenWidth / 2 - 35;
			this.rightKey.y = MainCanvas.screenHeight - 26;
		}
		if (super.commandKey != null) {
			super.commandKey.x = MainCanvas.screenWidth / 2 + 88;
			super.commandKey.y = MainCanvas.screenHeight - 26;
		}
		super.update();
	}
	
	@Override
	public final void draw(final ScaledGraphics scaledGraphics) {
		// The box grows upward by 13 px per wrapped line, while its bottom stays at screenHeight −
		// 5 − buttonHeight.
		MainCanvas.gameEngine.drawTextBox(scaledGraphics, this.margin, MainCanvas.screenHeight - 85 - GameScreen.buttonHeight - this.lineCount * 13, MainCanvas.screenWidth - (this.margin << 1), 80 + this.lineCount * 13, this.wrappedLines, null);
		BitmapFont.fontDigits.drawText(scaledGraphics, this.firstField.label + ": ", this.firstField.posX - this.labelWidth - 5, this.firstField.posY + 5, 0);
		this.firstField.render(scaledGraphics);
		// A full-screen clip is set between the fields, so whatever clip is in effect after the
		// first field's render does not carry over to the second label and field.
		scaledGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		BitmapFont.fontDigits.drawText(scaledGraphics, this.secondField.label + ": ", this.secondField.posX - this.labelWidth - 5, this.secondField.posY + 5, 0);
		this.secondField.render(scaledGraphics);
		super.draw(scaledGraphics);
	}
	
	@Override
	public final void onKey(final int n) {
		if (this.activeField == 0) {
			this.firstField.handleKey(n);
		}
		else {
			this.secondField.handleKey(n);
		}
		super.onKey(n);
	}
	
	private int margin;
	private int labelWidth;
	private String[] wrappedLines;
	private int lineCount;
	/**
	 * 0 focuses firstField; any other value focuses secondField.
	 */
	private int activeField;
	public TextInput firstField;
	public TextInput secondField;
}
