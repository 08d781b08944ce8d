/*
 * Shows wrapped text in a panel above the bottom of the screen, with up to three buttons on one
 * row 26 pixels above the bottom edge. show wraps the text, places the buttons and sizes the
 * panel; paint draws the panel, an optional spinner and the centred lines before the inherited
 * painting. update counts timer down and clears the popup near its end.
 */
package app.strings;

public final class MessageBox extends GameScreen {
    public int timer;
    private String[] lines;
    private int textHeight;
    public boolean selected;
    private int padding = 30;

    public MessageBox() {
        // Screens 176 pixels wide or narrower get a 10-pixel side margin instead of 30.
        if (MainCanvas.screenWidth <= 176) {
            this.padding = 10;
        }
    }

    public final void activate() {
        this.show(EncodedStrings.messageText, null, null, null);
        MainCanvas.overlay = this;
    }

    public final void show(final String text, final Button middleItem, final Button upperItem, final Button lowerItem) {
        // The wrap width is the screen minus both margins and 40 more; at width 240 with padding
        // 30 that is 140.
        this.lines = BitmapFont.tinyFont.splitLines(text, MainCanvas.screenWidth - ((this.padding << 1) + 40));
        super.middleItem = middleItem;
        this.upperItem = upperItem;
        this.lowerItem = lowerItem;
        // With an upper button, middle, upper and lower sit at centre minus 115, minus 35 and plus
        // 45; without one, middle and lower move to minus 80 and plus 10.
        if (upperItem != null) {
            this.upperItem.x = MainCanvas.screenWidth / 2 - 35;
            this.upperItem.y = MainCanvas.screenHeight - 26;
            if (middleItem != null) {
                super.middleItem.x = MainCanvas.screenWidth / 2 - 115;
                super.middleItem.y = MainCanvas.screenHeight - 26;
            }
            if (lowerItem != null) {
                this.lowerItem.x = MainCanvas.screenWidth / 2 + 45;
                this.lowerItem.y = MainCanvas.screenHeight - 26;
            }
        } else {
            if (middleItem != null) {
                super.middleItem.x = MainCanvas.screenWidth / 2 - 80;
                super.middleItem.y = MainCanvas.screenHeight - 26;
            }
            if (lowerItem != null) {
                this.lowerItem.x = MainCanvas.screenWidth / 2 + 10;
                this.lowerItem.y = MainCanvas.screenHeight - 26;
            }
        }
        this.selected = false;
        this.textHeight = 80;
        // Fewer than five lines keep a fixed height of 80; five or more grow with the line height
        // plus 20.
        if (this.lines.length >= 5) {
            this.textHeight = this.lines.length * BitmapFont.tinyFont.getLineHeight() + 20;
        }
    }

    @Override
    public final void paint(final ScaledGraphics scaledGraphics) {
        final int panelY = MainCanvas.screenHeight - this.textHeight - 38;
        FontManager.drawPanel(this.padding, panelY, MainCanvas.screenWidth - (this.padding << 1), this.textHeight, scaledGraphics);
        // Lines are centred vertically in the panel, raised two pixels; when selected they move 8
        // down to make room for the spinner.
        final int textTop = panelY + (this.textHeight - this.lines.length * BitmapFont.tinyFont.getLineHeight()) / 2 - 2;
        int lineY;
        if (this.selected) {
            lineY = textTop + 8;
            MainCanvas.drawSpinner(MainCanvas.halfWidth, lineY - 12, scaledGraphics, false);
        } else {
            lineY = textTop;
        }
        for (int i = 0; i < this.lines.length; ++i) {
            BitmapFont.tinyFont.drawText(scaledGraphics, this.lines[i], MainCanvas.halfWidth, lineY, 2);
            lineY += BitmapFont.tinyFont.getLineHeight();
        }
        super.paint(scaledGraphics);
    }

    @Override
    public final void update() {
        if (this.timer > 0) {
            // The popup clears when the decremented timer reaches 1, so a timer of 3 clears on the
            // second update.
            if (--this.timer == 1) {
                MainCanvas.clearPopup();
                this.timer = 0;
            }
        }
        super.update();
    }
}
