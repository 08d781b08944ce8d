/*
 * A clickable control that holds a label or icon, a rectangle, an action code and a payload. On
 * each call, poll asks checkPointer whether a release landed inside the slightly enlarged
 * rectangle. On a hit, fire passes actionId and payload to the button's own listener, or to
 * GameWorld's handler when it has none. draw chooses the pressed or normal background from
 * hovered, which checkPointer updates.
 */
package app.strings;

import javax.microedition.lcdui.Image;

public final class Button {
    public String label;
    public CommandListener2 listener;
    public int actionId;
    public int x = 0;
    public int y = 0;
    /**
     * Constructors that set no size keep these defaults, read from GameScreen2 when the object is
     * built.
     */
    public int width = GameScreen2.buttonWidth;
    public int height = GameScreen2.buttonHeight;
    private Image downImage;
    private Image upImage;
    public Object payload;
    public boolean hovered = false;
    public String[] items;
    public Image icon;

    public Button(String label, int actionId, int x, int y) {
        this.label = label;
        this.actionId = actionId;
        this.x = x;
        this.y = y;
    }

    public Button(String label, CommandListener2 listener, int actionId, Object payload) {
        this.label = label;
        this.actionId = actionId;
        this.listener = listener;
        this.payload = payload;
    }

    public Button(String label, CommandListener2 listener, int actionId, Object payload, int x, int y) {
        this.label = label;
        this.actionId = actionId;
        this.listener = listener;
        this.payload = payload;
        this.x = x;
        this.y = y;
        this.width = GameScreen2.buttonWidth;
        this.height = GameScreen2.buttonHeight;
        this.downImage = null;
        this.upImage = null;
    }

    public Button(String label, int actionId) {
        this.label = label;
        this.actionId = actionId;
    }

    public Button(String label, int actionId, Object payload) {
        this.label = label;
        this.actionId = actionId;
        this.payload = payload;
    }

    public final void poll() {
        // A button left with x or y at 0 or below never fires, however the pointer moves.
        if (this.x > 0 && this.y > 0 && this.checkPointer()) {
            this.fire();
            // Resetting the shared pressed flag and hovered makes the next draw show the normal
            // background.
            MainCanvas.pointerPressed = false;
            this.hovered = false;
        }
    }

    public final void draw(ScaledGraphics g) {
        if (this.icon != null) {
            // Anchor 3 centers the image on the given point, and that point is offset by half the
            // scaled size, so the icon's corner lands at x, y.
            g.drawImage(this.icon, this.x + ScaledGraphics.scaledWidth(this.icon) / 2, this.y + ScaledGraphics.scaledHeight(this.icon) / 2, 3);
        } else {
            if (this.label != "") {
                if (!this.hovered) {
                    g.drawImage(GameWorld.buttonImage, this.x, this.y, 0);
                } else {
                    g.drawImage(GameWorld.buttonPressedImage, this.x, this.y, 0);
                }
            }

            // The label is drawn 36 px right and 6 px down from the corner, even when the label is
            // empty and no background was drawn.
            BitmapFont.labelFont.drawText(g, this.label, this.x + 36, this.y + 6, 2);
        }
    }

    public final boolean checkPointer() {
        this.hovered = false;
        // The hit area grows by 3 px on every side: a 60x20 button at (10,10) accepts points from
        // (7,7) across 66x26.
        if (MainCanvas.isPointerInArea(this.x - 3, this.y - 3, this.width + 6, this.height + 6)) {
            if (MainCanvas.pointerPressed) {
                this.hovered = true;
            }

            // A hit needs both the release and the drag flags; a press alone only sets hovered.
            if (MainCanvas.pointerReleased && MainCanvas.pointerDragged) {
                return true;
            }
        }

        return false;
    }

    public final void fire() {
        // Action ids of zero or below are ignored.
        if (this.actionId > 0) {
            if (this.listener != null) {
                this.listener.onAction(this.actionId, this.payload);
            } else {
                GameWorld.getHandler().onAction(this.actionId, this.payload);
            }
        }
    }
}
