/*
 * Overlay that asks for two text inputs below a wrapped prompt. setLabels has to run before open
 * and paint, because it lays out both fields from the wider label and the screen size. open clears
 * the fields, wraps the prompt, takes two buttons and installs the screen as GameCanvas.overlay.
 * On each processPresses the active field comes from keys 2 and 8 or pointer hover; only that
 * field is updated, its eventTimer becomes moveButton, and all three buttons are placed on the
 * bottom row. keyPressed sends keys only to the active field.
 */
package app.game;

public final class ChoiceScreen extends ControlPanel implements CommandListener2 {

    public EditField firstField;
    public EditField secondField;
    private int lineCount;
    private int labelWidth;
    private String[] lines;
    private int margin;
    private int activeIndex;

    public ChoiceScreen() {
        new Button("", 1000, null);
        this.firstField = new EditField();
        this.secondField = new EditField();
    }

    public final void setLabels(final String s, final String s2) {
        // labelWidth is the wider of the two labels in outlineFont, so both fields start at the
        // same x after the label column.
        this.labelWidth = ((BitmapFont.outlineFont.measureWidth(s) > BitmapFont.outlineFont.measureWidth(s2)) ? BitmapFont.outlineFont.measureWidth(s) : BitmapFont.outlineFont.measureWidth(s2));
        this.margin = 40;
        this.activeIndex = 0;
        // Screens 176 px wide or narrower shrink the margin from 40 to 10; for example, width 176
        // with labelWidth 50 gives field x 70 and field width 176 - 20 - 50 - 20 = 86.
        if (GameCanvas.screenWidth <= 176) {
            this.margin = 10;
        }
        this.firstField.x = this.margin + this.labelWidth + 10;
        // The first field sits one fontOffset plus 7 px above the second (-2*fontOffset-50 versus
        // -fontOffset-43), so the two rows do not overlap.
        this.firstField.y = GameCanvas.screenHeight - 2 * MenuScreen4.fontOffset - 50;
        this.firstField.width = GameCanvas.screenWidth - 2 * this.margin - this.labelWidth - 20;
        this.firstField.height = MenuScreen4.fontOffset + 2;
        this.firstField.selected = true;
        this.firstField.placeholder = s;
        this.secondField.x = this.margin + this.labelWidth + 10;
        this.secondField.y = GameCanvas.screenHeight - MenuScreen4.fontOffset - 43;
        this.secondField.width = GameCanvas.screenWidth - 2 * this.margin - this.labelWidth - 20;
        this.secondField.height = MenuScreen4.fontOffset + 2;
        this.secondField.placeholder = s2;
        // moveButton starts as the first field's eventTimer because that field is the one selected
        // at first.
        super.moveButton = this.firstField.eventTimer;
    }

    public final void open(final String input, final Button button, final Button button2, final int inputMode, final int inputMode2) {
        this.firstField.setText("");
        this.firstField.setInputMode(inputMode);
        this.secondField.setText("");
        this.secondField.setInputMode(inputMode2);
        // lineCount comes from a separate wrapLines call at the same width (screen width minus
        // three margins); paint uses it to grow the text box.
        this.lines = BitmapFont.outlineFont.splitLines(input, GameCanvas.screenWidth - this.margin * 3);
        this.lineCount = BitmapFont.outlineFont.wrapLines(input, GameCanvas.screenWidth - this.margin * 3).size();
        this.jumpButton = button;
        this.fireButton = button2;
        GameCanvas.overlay = this;
    }

    @Override
    public final void paint(final ScaledGraphics gfx) {
        // The box grows upward: each wrapped line raises its top by 13 px and adds 13 px of
        // height, so its bottom stays fixed above the soft keys.
        GameCanvas.mapManager.drawTextBox(gfx, this.margin, GameCanvas.screenHeight - 85 - MenuScreen4.softKeyHeight - this.lineCount * 13, GameCanvas.screenWidth - (this.margin << 1), 80 + this.lineCount * 13, this.lines, null);
        BitmapFont.outlineFont.drawText(gfx, String.valueOf(this.firstField.placeholder) + ": ", this.firstField.x - this.labelWidth - 5, this.firstField.y + 5, 0);
        this.firstField.render(gfx);
        // The clip is reset after the first field renders, so the second label is not cut by
        // whatever clip that field left behind.
        gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        BitmapFont.outlineFont.drawText(gfx, String.valueOf(this.secondField.placeholder) + ": ", this.secondField.x - this.labelWidth - 5, this.secondField.y + 5, 0);
        this.secondField.render(gfx);
        super.paint(gfx);
    }

    @Override
    public final void onEvent(final int eventId, final Object source) {
    }

    @Override
    public final void processPresses() {
        // If keys 2 and 8 are both pressed in one frame, 8 wins because it is checked last.
        if (GameCanvas.keyPressed[2]) {
            this.activeIndex = 0;
        }
        if (GameCanvas.keyPressed[8]) {
            this.activeIndex = 1;
        }
        // The selection flags and moveButton are set again every frame, so exactly one field is
        // selected, updated and tied to moveButton.
        if (this.activeIndex == 0) {
            this.firstField.selected = true;
            this.secondField.selected = false;
            super.moveButton = this.firstField.eventTimer;
            this.firstField.update();
        } else {
            this.firstField.selected = false;
            this.secondField.selected = true;
            super.moveButton = this.secondField.eventTimer;
            this.secondField.update();
        }
        // Pointer hover changes activeIndex only after the selection above has been applied, so it
        // takes effect on the next frame.
        if (GameCanvas.hasPointer && GameCanvas.pointerActive && GameCanvas.pointerMoved) {
            if (GameCanvas.isPointerOver(this.firstField.x, this.firstField.y, this.firstField.width, this.firstField.height)) {
                this.activeIndex = 0;
            }
            if (GameCanvas.isPointerOver(this.secondField.x, this.secondField.y, this.secondField.width, this.secondField.height)) {
                this.activeIndex = 1;
            }
        }
        // The buttons sit at fixed offsets from the screen centre (-160, -35 and +88) on a row 26
        // px above the bottom.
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
        super.processPresses();
    }

    @Override
    public final void keyPressed(final int keyCode) {
        // Only the active field gets the key before the base class handles it.
        if (this.activeIndex == 0) {
            this.firstField.handleKey(keyCode);
        } else {
            this.secondField.handleKey(keyCode);
        }
        super.keyPressed(keyCode);
    }
}
