/*
 * Single-field text-entry overlay. The constructor places one TextInput centred, inset 10 px
 * inside the margin. open resets the field, wraps the prompt, builds a confirm left key, places
 * the softkeys and installs the screen as MainCanvas.overlay. Each tick and each key press goes to
 * the field first, then to the base class.
 */
package unnamed;

public final class SingleInputScreen extends KeyHandlerBase
{
	public SingleInputScreen() {
		this.margin = 40;
		if (MainCanvas.screenWidth <= 176) {
			this.margin = 10;
		}
		(this.field = new TextInput()).posX = this.margin + 10;
		this.field.posY = MainCanvas.screenHeight - GameScreen.topMargin - 43;
		// The width leaves margin + 10 px on each side; for example, 240 wide with margin 40 gives
		// posX 50 and width 140.
		this.field.width = MainCanvas.screenWidth - 2 * (this.margin + 10);
		this.field.height = GameScreen.topMargin + 2;
		this.field.active = true;
		super.commandKey = this.field.ticker;
	}
	
	@Override
	public final void draw(final ScaledGraphics scaledGraphics) {
		MainCanvas.gameEngine.drawTextBox(scaledGraphics, this.margin, MainCanvas.screenHeight - 77 - GameScreen.buttonHeight, MainCanvas.screenWidth - (this.margin << 1), 69, this.wrappedLines, null);
		this.field.render(scaledGraphics);
		super.draw(scaledGraphics);
	}
	
	@Override
	public final void update() {
		this.field.update();
		super.update();
	}
	
	@Override
	public final void onKey(final int n) {
		this.field.handleKey(n);
		super.onKey(n);
	}
	
	private int margin;
	private String[] wrappedLines;
	public final void open(final String text, final MenuButton rightKey, final int inputMode) {
		// If any step throws, the remaining steps are skipped silently and MainCanvas.overlay is
		// left unchanged.
		try {
			this.field.setText("");
			this.field.setInputMode(inputMode);
			this.wrappedLines = BitmapFont.fontDigits.wrapText(text, MainCanvas.screenWidth - (this.margin << 1));
			super.leftKey = new MenuButton(StringConstants.confirmLabel, MainCanvas.getInstance(), 8882, null);
			super.rightKey = rightKey;
			if (super.leftKey != null) {
				super.leftKey.x = MainCanvas.screenWidth / 2 - 160;
				super.leftKey.y = MainCanvas.screenHeight - 26;
			}
			if (super.rightKey != null) {
				super.rightKey.x = MainCanvas.screenWidth / 2 - 35;
				super.rightKey.y = MainCanvas.screenHeight - 26;
			}
			if (super.commandKey != null) {
				super.commandKey.x = MainCanvas.screenWidth / 2 + 88;
				super.commandKey.y = MainCanvas.screenHeight - 26;
			}
			MainCanvas.overlay = this;
		}
		catch (Exception ex) {}
	}
	
	public TextInput field;
}
