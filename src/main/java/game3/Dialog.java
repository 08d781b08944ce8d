/*
 * Builds and draws a modal message panel. init wraps the text to the panel width, places up to
 * three buttons along the bottom edge and sizes the panel from the line count. draw paints the
 * panel just above the buttons and centres the lines vertically inside it. show fills the dialog
 * from the string table with no buttons and installs it as the canvas overlay. A positive timer
 * counts down on each update and clears the overlay near zero, so a timed dialog closes itself.
 */
package game3;

// Message box with wrapped text and up to three buttons.
public final class Dialog extends Actor {

    private int height;
    private int margin = 30;

    public Dialog() {
        // Screens 176 pixels wide or narrower get a 10-pixel side margin instead of 30, leaving
        // more room for text.
        if (MainCanvas.screenWidth <= 176) {
            margin = 10;
        }
    }

    public final void init(String text, MenuButton btnLeft,
            MenuButton btnCenter, MenuButton btnRight) {
        // Wrap width is the screen minus both margins and 40 more pixels of padding; on a 240-wide
        // screen with margin 30 that is 240 - 100 = 140.
        this.lines = BitmapFont.outlineFont.wrap(text,
                MainCanvas.screenWidth - ((margin << 1) + 40));
        this.secondaryItem = btnLeft;
        this.primaryItem = btnCenter;
        this.tertiaryItem = btnRight;
        // With a centre button the three sit at half-width -115, -35 and +45, 80 pixels apart;
        // without it the two side buttons close up to -80 and +10.
        if (this.primaryItem != null) {
            this.primaryItem.x = MainCanvas.screenWidth / 2 - 35;
            this.primaryItem.y = MainCanvas.screenHeight - 26;
            if (btnLeft != null) {
                this.secondaryItem.x = MainCanvas.screenWidth / 2 - 115;
                this.secondaryItem.y = MainCanvas.screenHeight - 26;
            }
            if (btnRight != null) {
                this.tertiaryItem.x = MainCanvas.screenWidth / 2 + 45;
                this.tertiaryItem.y = MainCanvas.screenHeight - 26;
            }
        } else {
            if (btnLeft != null) {
                this.secondaryItem.x = MainCanvas.screenWidth / 2 - 80;
                this.secondaryItem.y = MainCanvas.screenHeight - 26;
            }
            if (btnRight != null) {
                this.tertiaryItem.x = MainCanvas.screenWidth / 2 + 10;
                this.tertiaryItem.y = MainCanvas.screenHeight - 26;
            }
        }

        this.showIcon = false;
        this.height = 80;
        // Short texts keep a fixed 80-pixel panel; from five lines up the height follows the text
        // plus 20.
        if (this.lines.length >= 5) {
            this.height = this.lines.length * BitmapFont.outlineFont.getLineHeight() + 20;
        }
    }

    @Override
    public final void draw(ScaledGraphics dc) {
        int top = MainCanvas.screenHeight - this.height - 38;
        FrameDraw.drawPanel(this.margin, top,
                MainCanvas.screenWidth - (this.margin << 1),
                this.height, dc);
        // Centres the text block inside the panel and lifts it two pixels.
        int textY = top + (this.height - this.lines.length * BitmapFont.outlineFont.getLineHeight()) / 2 - 2;
        if (this.showIcon) {
            textY += 8;
            MainCanvas.drawFrame(MainCanvas.centerX,
                    textY - 12,
                    dc, false);
        }
        int i = 0;
        while (i < this.lines.length) {
            BitmapFont.outlineFont.drawText(dc,
                    this.lines[i], MainCanvas.centerX, textY,
                    2);
            i++;
            textY += BitmapFont.outlineFont.getLineHeight();
        }
        super.draw(dc);
    }

    @Override
    public final void update() {
        if (this.timer > 0) {
            this.timer--;
            // A timer started at N clears the overlay after N-1 updates and is then zeroed, so it
            // stays idle afterwards.
            if (this.timer == 1) {
                MainCanvas.clearOverlay();
                this.timer = 0;
            }
        }
        super.update();
    }

    public final void show() {
        init(StringTable.dialogText,
                null,
                null,
                null);
        MainCanvas.overlayScreen = this;
    }

    public int timer;
    private String[] lines;
    public boolean showIcon;
}
