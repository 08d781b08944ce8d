/*
 * Overlay for entering one line of text. The constructor lays out one field above the bottom
 * button row and makes its eventTimer the moveButton. open clears the field, wraps the prompt into
 * a fixed 69-px box, creates a cancel button, positions the buttons and installs the screen as
 * GameCanvas.overlay. Each frame processPresses updates the field before the base handling, and
 * keyPressed sends every key to the field.
 */
package app.game;

public final class TextScreen extends ControlPanel {

    public EditField field;
    private String[] lines;
    private int margin = 40;

    public TextScreen() {
        // The margin drops to 10 on screens 176 px or narrower; the field width is screenWidth -
        // 2*(margin+10), so a 240-px screen gives 140.
        if (GameCanvas.screenWidth <= 176) {
            this.margin = 10;
        }
        this.field = new EditField();
        this.field.x = this.margin + 10;
        this.field.y = GameCanvas.screenHeight - MenuScreen4.fontOffset - 43;
        this.field.width = GameCanvas.screenWidth - 2 * (this.margin + 10);
        this.field.height = MenuScreen4.fontOffset + 2;
        this.field.selected = true;
        super.moveButton = this.field.eventTimer;
    }

    @Override
    public final void paint(final ScaledGraphics gfx) {
        GameCanvas.mapManager.drawTextBox(gfx, this.margin, GameCanvas.screenHeight - 77 - MenuScreen4.softKeyHeight, GameCanvas.screenWidth - (this.margin << 1), 69, this.lines, null);
        this.field.render(gfx);
        super.paint(gfx);
    }

    @Override
    public final void keyPressed(final int keyCode) {
        this.field.handleKey(keyCode);
        super.keyPressed(keyCode);
    }

    public final void open(final String input, final Button fireButton, final int inputMode) {
        try {
            this.field.setText("");
            this.field.setInputMode(inputMode);
            // The prompt wraps to the screen width minus two margins, matching the width of the
            // text box.
            this.lines = BitmapFont.outlineFont.splitLines(input, GameCanvas.screenWidth - (this.margin << 1));
            // A new cancel-labelled button is created on each open.
            this.jumpButton = new Button(EncodedStrings.cancelLabel, GameCanvas.getInstance(), 8882, null);
            this.fireButton = fireButton;
            if (this.jumpButton != null) {
                this.jumpButton.x = GameCanvas.screenWidth / 2 - 160;
                this.jumpButton.y = GameCanvas.screenHeight - 26;
            }
            if (this.fireButton != null) {
                this.fireButton.x = GameCanvas.screenWidth / 2 - 35;
                this.fireButton.y = GameCanvas.screenHeight - 26;
            }
            if (super.moveButton != null) {
                super.moveButton.x = GameCanvas.screenWidth / 2 + 88;
                super.moveButton.y = GameCanvas.screenHeight - 26;
            }
            // The overlay is installed only if every earlier step succeeded, because any exception
            // jumps past this line.
            GameCanvas.overlay = this;
        } catch (Exception ex) {
        }
    }

    @Override
    public final void processPresses() {
        this.field.update();
        super.processPresses();
    }
}
