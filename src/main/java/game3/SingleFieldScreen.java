/*
 * Runs a modal one-line text prompt: a fixed-height wrapped message box, one TextEntry centred
 * below it, and a bottom row holding a cancel button, the caller's button and the field's timer.
 * The constructor fixes the field geometry. setup must run before drawing, because it clears the
 * field, wraps the message into lines and installs the screen as MainCanvas.overlayScreen.
 */
package game3;

/**
 * A modal dialog with a wrapped message and one {@link TextEntry} field.
 */
public final class SingleFieldScreen extends Actor
{
    private int margin;
    public TextEntry field;
    private String[] lines;

    public SingleFieldScreen() {
        this.margin = 40;
        // Screens 176 pixels wide or less use a 10-pixel margin, and the field sits 10 pixels
        // inside the margin on both sides.
        if (MainCanvas.screenWidth <= 176) {
            this.margin = 10;
        }
        (this.field = new TextEntry()).left = this.margin + 10;
        this.field.top = MainCanvas.screenHeight - GameScreen.hudWidth - 43;
        this.field.width = MainCanvas.screenWidth - 2 * (this.margin + 10);
        this.field.height = GameScreen.hudWidth + 2;
        this.field.focused = true;
        super.tertiaryItem = this.field.timer;
    }

    @Override
    public final void draw(final ScaledGraphics scaledGraphics) {
        // The text box is 69 pixels high however many lines the message wraps to.
        MainCanvas.soundManager.drawTextBox(scaledGraphics, this.margin, MainCanvas.screenHeight - 77 - GameScreen.buttonHeight, MainCanvas.screenWidth - (this.margin << 1), 69, this.lines, null);
        this.field.render(scaledGraphics);
        super.draw(scaledGraphics);
    }

    @Override
    public final void onKey(final int key) {
        this.field.handleKey(key);
        super.onKey(key);
    }

    public final void setup(final String s, final MenuButton primaryItem, final int inputMode) {
        try {
            this.field.setText("");
            this.field.setInputMode(inputMode);
            // The message wraps at the screen width minus both margins.
            this.lines = BitmapFont.outlineFont.wrap(s, MainCanvas.screenWidth - (this.margin << 1));
            // The left button is always a new cancel button that sends 8882 to the canvas
            // instance.
            super.secondaryItem = new MenuButton(StringTable.cancelLabel, MainCanvas.getInstance(), 8882, null);
            super.primaryItem = primaryItem;
            if (super.secondaryItem != null) {
                super.secondaryItem.x = MainCanvas.screenWidth / 2 - 160;
                super.secondaryItem.y = MainCanvas.screenHeight - 26;
            }
            if (super.primaryItem != null) {
                super.primaryItem.x = MainCanvas.screenWidth / 2 - 35;
                super.primaryItem.y = MainCanvas.screenHeight - 26;
            }
            if (super.tertiaryItem != null) {
                super.tertiaryItem.x = MainCanvas.screenWidth / 2 + 88;
                super.tertiaryItem.y = MainCanvas.screenHeight - 26;
            }
            // This is set last, so the screen becomes the overlay only after its buttons are
            // placed.
            MainCanvas.overlayScreen = this;
        }
        catch (Exception ex) {}
    }

    @Override
    public final void update() {
        // The field updates before the superclass handles the buttons.
        this.field.update();
        super.update();
    }
}
