/*
 * A clickable menu entry: label or icon, position, size, action id and payload. A screen calls
 * checkAndFire every frame. isClicked tests the pointer against the bounds padded by 3 pixels on
 * each side and updates hovered. fire then passes the action id and payload to the listener, or to
 * the EffectTypes instance when no listener is set. paint draws the icon centred, or otherwise the
 * idle or hover background behind the label.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MenuButton {
    public String label;
    public Image icon;
    public int actionId;
    public int x = 0;
    public int y = 0;
    /**
     * The size comes from GameScreen's button size. The six-argument constructor assigns it again
     * explicitly.
     */
    public int width = GameScreen.buttonWidth;
    public int height = GameScreen.buttonHeight;
    private Image idleImage;
    private Image hoverImage;
    public ActionListener listener;
    public boolean hovered = false;
    public Object payload;
    public String[] options;
    public MenuButton(String label, ActionListener listener, int actionId, Object payload, int x, int y) {
        this.label = label;
        this.actionId = actionId;
        this.listener = listener;
        this.payload = payload;
        this.x = x;
        this.y = y;
        this.width = GameScreen.buttonWidth;
        this.height = GameScreen.buttonHeight;
        this.idleImage = null;
        this.hoverImage = null;
    }
    /**
     * Constructors without coordinates leave x and y at 0. checkAndFire ignores such a button
     * until a positive position is assigned.
     */
    public MenuButton(String label, ActionListener listener, int actionId, Object payload) {
        this.label = label;
        this.actionId = actionId;
        this.listener = listener;
        this.payload = payload;
    }
    public MenuButton(String label, int actionId, Object payload) {
        this.label = label;
        this.actionId = actionId;
        this.payload = payload;
    }
    public MenuButton(String label, int actionId) {
        this.label = label;
        this.actionId = actionId;
    }
    public MenuButton(String label, int code, int x, int y) {
        this.label = label;
        this.actionId = code;
        this.x = x;
        this.y = y;
    }
    public final void checkAndFire() {
        // Only buttons at positive x and y are tested. After firing, MainCanvas.hasPointer and
        // this button's hover state are cleared.
        if (this.x > 0 && this.y > 0 && this.isClicked()) {
            this.fire();
            MainCanvas.hasPointer = false;
            this.hovered = false;
        }
    }
    public final void paint(ScaledGraphics g) {
        if (this.icon != null) {
            // Anchor 3 with half the scaled size added places the icon's centre half an icon in
            // from x and y.
            g.drawImage(this.icon, this.x + ScaledGraphics.getScaledWidth(this.icon) / 2, this.y + ScaledGraphics.getScaledHeight(this.icon) / 2, 3);
        } else {
            // This is a reference comparison: the background is skipped only when label is the
            // same object as the "" literal. The label text is drawn either way, at x+36, y+6.
            if (this.label != "") {
                if (!this.hovered) {
                    g.drawImage(EffectTypes.buttonIdle, this.x, this.y, 0);
                } else {
                    g.drawImage(EffectTypes.buttonHover, this.x, this.y, 0);
                }
            }
            BitmapFont.fontHeading.drawText(g, this.label, this.x + 36, this.y + 6, 2);
        }
    }
    public final boolean isClicked() {
        this.hovered = false;
        // Example: a button at (10,20) sized 80x30 is hit-tested over the rectangle (7,17,86,36).
        // Hover needs hasPointer; a click needs pointerActive and pointerHeld.
        if (MainCanvas.isPointerInside(this.x - 3, this.y - 3, this.width + 6, this.height + 6)) {
            if (MainCanvas.hasPointer) {
                this.hovered = true;
            }
            if (MainCanvas.pointerActive && MainCanvas.pointerHeld) {
                return true;
            }
        }
        return false;
    }
    public final void fire() {
        // Action ids of zero or below do nothing.
        if (this.actionId > 0) {
            if (this.listener != null) {
                this.listener.onAction(this.actionId, this.payload);
            } else {
                EffectTypes.getInstance().performAction(this.actionId, this.payload);
            }
        }
    }
}
