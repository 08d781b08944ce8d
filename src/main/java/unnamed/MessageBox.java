/*
 * Modal text popup that shows itself by installing itself as MainCanvas.overlay. layout must run
 * before render, because render reads the wrapped lines and the box height that layout computes.
 * Each update counts the timer down and clears the overlay when the timer reaches 1, so a timer of
 * 0 keeps the box open.
 */
package unnamed;

/**
 * Text popup with up to three buttons; closes itself when the timer runs out.
 */
public final class MessageBox extends KeyHandlerBase {
    private String[] lines;
    private int height;
    private int padding = 30;
    public int timer;
    public boolean showIcon;

    public MessageBox() {
        // Screens 176 pixels wide or less get a 10-pixel side margin instead of 30.
        if (MainCanvas.screenWidth <= 176) {
            this.padding = 10;
        }
    }

    /** Sets the text and up to three buttons. */
    public final void layout(String text, MenuButton left, MenuButton center, MenuButton right) {
        // Text wraps to the box width minus 40: on a 240-wide screen with padding 30, each line is
        // at most 140 pixels.
        this.lines = BitmapFont.fontDigits.wrapText(text, MainCanvas.screenWidth - (this.padding * 2 + 40));
        this.leftButton = left;
        this.centerButton = center;
        this.rightButton = right;
        if (center != null) {
            // With a centre button, the three buttons sit 80 pixels apart around the middle, all
            // 26 pixels above the bottom edge. The passed button objects are moved in place.
            this.centerButton.x = (MainCanvas.screenWidth / 2) - 35;
            this.centerButton.y = MainCanvas.screenHeight - 26;
            if (left != null) {
                this.leftButton.x = (MainCanvas.screenWidth / 2) - 115;
                this.leftButton.y = MainCanvas.screenHeight - 26;
            }
            if (right != null) {
                this.rightButton.x = (MainCanvas.screenWidth / 2) + 45;
                this.rightButton.y = MainCanvas.screenHeight - 26;
            }
        } else {
            if (left != null) {
                this.leftButton.x = (MainCanvas.screenWidth / 2) - 80;
                this.leftButton.y = MainCanvas.screenHeight - 26;
            }
            if (right != null) {
                this.rightButton.x = (MainCanvas.screenWidth / 2) + 10;
                this.rightButton.y = MainCanvas.screenHeight - 26;
            }
        }
        this.showIcon = false;
        this.height = 80;
        // Four lines or fewer keep the fixed 80-pixel height; five or more grow it to the text
        // height plus 20.
        if (this.lines.length >= 5) {
            this.height = (this.lines.length * BitmapFont.fontDigits.getLineHeight()) + 20;
        }
    }

    @Override
    public final void render(ScaledGraphics g) {
        int bx = this.padding;
        // The box bottom sits 38 pixels above the screen bottom, which leaves 12 pixels of space
        // above the button row.
        int by = (MainCanvas.screenHeight - this.height) - 38;
        int bw = MainCanvas.screenWidth - (this.padding * 2);
        ButtonFrame.drawBox(bx, by, bw, this.height, g);
        int ty = by + (this.height - (this.lines.length * BitmapFont.fontDigits.getLineHeight())) / 2;
        int ty2 = ty - 2;
        if (this.showIcon) {
            ty2 += 8;
            MainCanvas.drawAnimFrame(MainCanvas.centerX, ty2 - 12, g, false);
        }
        for (int i = 0; i < this.lines.length; i++) {
            BitmapFont.fontDigits.drawText(g, this.lines[i], MainCanvas.centerX, ty2, 2);
            ty2 += BitmapFont.fontDigits.getLineHeight();
        }
        super.render(g);
    }

    @Override
    public final void update() {
        if (this.timer > 0) {
            this.timer--;
            // The close is triggered on reaching 1, not 0. A timer set to 5 closes on the fourth
            // update, and a timer set to 1 never closes.
            if (this.timer == 1) {
                MainCanvas.clearOverlay();
                this.timer = 0;
            }
        }
        super.update();
    }

    /** Shows the default message as the current overlay. */
    public final void show() {
        layout(StringConstants.defaultMessage, null, null, null);
        MainCanvas.overlay = this;
    }
}
