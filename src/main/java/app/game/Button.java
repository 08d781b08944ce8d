/*
 * Holds one on-screen command button: its position, size and label or icon, painted idle or
 * highlighted, and turns a pointer action inside a slightly enlarged hit box into a command.
 * handleClick is meant to be polled each frame; it relies on updateHover reading the shared
 * GameCanvas pointer flags, and fire sends the id and data to the button's own listener or,
 * without one, to the current Display2 screen.
 */
package app.game;

import javax.microedition.lcdui.Image;

public final class Button {
    public Image icon;
    public String label;
    private Image imageIdle;
    private Image imageFocus;
    public int id;
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean hovered;
    public CommandListener2 listener;
    public Object data;
    public String[] options;

    /**
     * Every constructor starts the button at the MenuScreen4 soft-key size; only this one and the
     * x/y variant place it, so the others stay at (0,0) until moved, and handleClick ignores a
     * button there.
     */
    public Button(String labelText, CommandListener2 listener, int commandId, Object data, int x, int y) {
        this.x = 0;
        this.y = 0;
        this.width = MenuScreen4.softKeyWidth;
        this.height = MenuScreen4.softKeyHeight;
        this.hovered = false;
        this.label = labelText;
        this.id = commandId;
        this.listener = listener;
        this.data = data;
        this.x = x;
        this.y = y;
        this.width = MenuScreen4.softKeyWidth;
        this.height = MenuScreen4.softKeyHeight;
        this.imageFocus = null;
        this.imageIdle = null;
    }

    public Button(String labelText, CommandListener2 listener, int commandId, Object data) {
        this.x = 0;
        this.y = 0;
        this.width = MenuScreen4.softKeyWidth;
        this.height = MenuScreen4.softKeyHeight;
        this.hovered = false;
        this.label = labelText;
        this.id = commandId;
        this.listener = listener;
        this.data = data;
    }

    public Button(String labelText, int commandId, Object data) {
        this.x = 0;
        this.y = 0;
        this.width = MenuScreen4.softKeyWidth;
        this.height = MenuScreen4.softKeyHeight;
        this.hovered = false;
        this.label = labelText;
        this.id = commandId;
        this.data = data;
    }

    public Button(String labelText, int commandId) {
        this.x = 0;
        this.y = 0;
        this.width = MenuScreen4.softKeyWidth;
        this.height = MenuScreen4.softKeyHeight;
        this.hovered = false;
        this.label = labelText;
        this.id = commandId;
    }

    public Button(String labelText, int commandId, int x, int y) {
        this.x = 0;
        this.y = 0;
        this.width = MenuScreen4.softKeyWidth;
        this.height = MenuScreen4.softKeyHeight;
        this.hovered = false;
        this.label = labelText;
        this.id = commandId;
        this.x = x;
        this.y = y;
    }

    /**
     * A button with x or y of 0 never fires. After firing it clears GameCanvas.pointerDown, so
     * buttons polled later in the frame do not show as pressed, and it drops its own highlight.
     */
    public final void handleClick() {
        if (this.x > 0 && this.y > 0 && this.updateHover()) {
            this.fire();
            GameCanvas.pointerDown = false;
            this.hovered = false;
        }
    }

    public final void paint(ScaledGraphics graphics) {
        if (this.icon != null) {
            graphics.drawImage(this.icon, this.x + ScaledGraphics.imageWidth(this.icon) / 2, this.y + ScaledGraphics.imageHeight(this.icon) / 2, 3);
        } else {
            if (this.label != "") {
                if (!this.hovered) {
                    graphics.drawImage(Display2.buttonImage, this.x, this.y, 0);
                } else {
                    graphics.drawImage(Display2.buttonImageFocus, this.x, this.y, 0);
                }
            }

            // The label is drawn 36 px right of and 6 px below the button corner, over the idle or
            // focus image chosen above.
            BitmapFont.errorFont.drawText(graphics, this.label, this.x + 36, this.y + 6, 2);
        }
    }

    /**
     * The hit box grows by 3 px on each side: a 70×20 button at (10,20) tests (7,17) with size
     * 76×26. The highlight follows pointerDown, but the result is true only when pointerActive and
     * pointerMoved are both set inside the box, which is what handleClick fires on.
     */
    public final boolean updateHover() {
        this.hovered = false;
        if (GameCanvas.isPointerOver(this.x - 3, this.y - 3, this.width + 6, this.height + 6)) {
            if (GameCanvas.pointerDown) {
                this.hovered = true;
            }

            if (GameCanvas.pointerActive && GameCanvas.pointerMoved) {
                return true;
            }
        }

        return false;
    }

    public final void fire() {
        // Ids of 0 or below do nothing, so a button made with such an id never sends a command.
        if (this.id > 0) {
            if (this.listener != null) {
                this.listener.handleCommand(this.id, this.data);
            } else {
                Display2.current().performCommand(this.id, this.data);
            }
        }
    }
}
