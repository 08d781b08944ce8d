/*
 * Runs a modal two-field text prompt: a wrapped message box above two labelled TextEntry fields,
 * and a bottom row of up to three buttons. Callers must call setLabels before setup, because
 * setLabels fixes the padding and the label column that setup's wrap width and the field geometry
 * depend on. setup installs the screen as MainCanvas.overlayScreen. From then on, update, draw and
 * onKey send input and painting to whichever field activeIndex selects, and the superclass handles
 * the buttons. The active field's timer takes the third button slot.
 */
package game3;

/**
 * An {@link Actor} dialog with a wrapped message and two labelled
 * text-entry fields.
 */
public final class DualFieldScreen extends Actor implements CommandListener2
{
    private int lineCount;
    private int labelWidth;
    private int padding;
    /**
     * 0 selects firstField and 1 selects secondField; update copies this into the focus flags and
     * onKey uses it to route keys.
     */
    private int activeIndex;
    private String[] lines;
    public TextEntry firstField;
    public TextEntry secondField;

    public DualFieldScreen() {
        new MenuButton("", 1000, null);
        this.firstField = new TextEntry();
        this.secondField = new TextEntry();
    }

    public final void setLabels(final String s, final String s2) {
        // The label column is as wide as the wider of the two labels, so both fields start at the
        // same x.
        this.labelWidth = ((BitmapFont.outlineFont.measureWidth(s) > BitmapFont.outlineFont.measureWidth(s2)) ? BitmapFont.outlineFont.measureWidth(s) : BitmapFont.outlineFont.measureWidth(s2));
        this.padding = 40;
        this.activeIndex = 0;
        // Screens 176 pixels wide or less use a 10-pixel margin instead of 40.
        if (MainCanvas.screenWidth <= 176) {
            this.padding = 10;
        }
        // Each field runs from 10 pixels right of the label column to 10 pixels inside the right
        // margin. For example, width 240, padding 40 and labelWidth 50 give left 100 and width 90,
        // so the field ends at 190.
        this.firstField.left = this.padding + this.labelWidth + 10;
        // The second field's top is hudWidth + 7 below this one, and both are hudWidth + 2 high,
        // which leaves a 5-pixel gap between them.
        this.firstField.top = MainCanvas.screenHeight - 2 * GameScreen.hudWidth - 50;
        this.firstField.width = MainCanvas.screenWidth - 2 * this.padding - this.labelWidth - 20;
        this.firstField.height = GameScreen.hudWidth + 2;
        this.firstField.focused = true;
        this.firstField.label = s;
        this.secondField.left = this.padding + this.labelWidth + 10;
        this.secondField.top = MainCanvas.screenHeight - GameScreen.hudWidth - 43;
        this.secondField.width = MainCanvas.screenWidth - 2 * this.padding - this.labelWidth - 20;
        this.secondField.height = GameScreen.hudWidth + 2;
        this.secondField.label = s2;
        super.tertiaryItem = this.firstField.timer;
    }

    public final void setup(final String s, final MenuButton primaryItem, final MenuButton secondaryItem, final int inputMode, final int inputMode2) {
        this.firstField.setText("");
        this.firstField.setInputMode(inputMode);
        this.secondField.setText("");
        this.secondField.setInputMode(inputMode2);
        // The message wraps at three paddings less than the screen width; lineCount sets the
        // height of the text box in draw.
        this.lines = BitmapFont.outlineFont.wrap(s, MainCanvas.screenWidth - this.padding * 3);
        this.lineCount = BitmapFont.outlineFont.wrapLines(s, MainCanvas.screenWidth - this.padding * 3).size();
        // The first button argument becomes the superclass secondaryItem, which update places
        // leftmost; the second becomes primaryItem, placed in the centre.
        super.secondaryItem = primaryItem;
        super.primaryItem = secondaryItem;
        // Making this the overlay screen is what lets it receive update, draw and key calls.
        MainCanvas.overlayScreen = this;
    }

    @Override
    public final void update() {
        // Pressed-key indices 2 and 8 pick the first and the second field.
        if (MainCanvas.keysPressed[2]) {
            this.activeIndex = 0;
        }
        if (MainCanvas.keysPressed[8]) {
            this.activeIndex = 1;
        }
        // Only the active field is updated, and its timer replaces the third button, so that
        // button follows the focus.
        if (this.activeIndex == 0) {
            this.firstField.focused = true;
            this.secondField.focused = false;
            super.tertiaryItem = this.firstField.timer;
            this.firstField.update();
        }
        else {
            this.firstField.focused = false;
            this.secondField.focused = true;
            super.tertiaryItem = this.secondField.timer;
            this.secondField.update();
        }
        // A touch inside a field's rectangle changes only activeIndex; the focus flags catch up on
        // the next update.
        if (MainCanvas.touchMode && MainCanvas.pointerDown && MainCanvas.pointerReady) {
            if (MainCanvas.isTouchInside(this.firstField.left, this.firstField.top, this.firstField.width, this.firstField.height)) {
                this.activeIndex = 0;
            }
            if (MainCanvas.isTouchInside(this.secondField.left, this.secondField.top, this.secondField.width, this.secondField.height)) {
                this.activeIndex = 1;
            }
        }
        // The buttons are laid out again every frame on one row 26 pixels above the bottom, at
        // offsets -160, -35 and +88 from the screen centre.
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
        super.update();
    }

    @Override
    public final void draw(final ScaledGraphics scaledGraphics) {
        // The box top rises 13 pixels per wrapped line while its height grows by the same 13, so
        // its bottom stays buttonHeight + 5 above the screen bottom. With 3 lines the box is 119
        // pixels high.
        MainCanvas.soundManager.drawTextBox(scaledGraphics, this.padding, MainCanvas.screenHeight - 85 - GameScreen.buttonHeight - this.lineCount * 13, MainCanvas.screenWidth - (this.padding << 1), 80 + this.lineCount * 13, this.lines, null);
        // Each label starts labelWidth + 5 left of its field, inside the label column.
        BitmapFont.outlineFont.drawText(scaledGraphics, this.firstField.label + ": ", this.firstField.left - this.labelWidth - 5, this.firstField.top + 5, 0);
        this.firstField.render(scaledGraphics);
        // Resetting the clip to the full screen before the second label keeps it from being cut by
        // any clip set while the first field rendered.
        scaledGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        BitmapFont.outlineFont.drawText(scaledGraphics, this.secondField.label + ": ", this.secondField.left - this.labelWidth - 5, this.secondField.top + 5, 0);
        this.secondField.render(scaledGraphics);
        super.draw(scaledGraphics);
    }

    @Override
    public final void handleEvent(final int n, final Object o) {
    }

    @Override
    public final void onKey(final int i) {
        // Keys go only to the active field, and then to the superclass.
        if (this.activeIndex == 0) {
            this.firstField.handleKey(i);
        }
        else {
            this.secondField.handleKey(i);
        }
        super.onKey(i);
    }
}
