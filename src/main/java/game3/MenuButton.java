/*
 * A touchable button holding a position, size, label, optional icon and a numeric command with a
 * data object. Each frame, update asks isPointerOver about the touch state in MainCanvas. On a
 * release inside the bounds it calls fire, which hands the command to the listener or, when there
 * is none, to GameState. draw shows the icon, or else the background image and the label. Every
 * constructor takes width and height from BaseScreen's button size.
 */
package game3;

import javax.microedition.lcdui.Image;

public final class MenuButton {
    private Image normalImage;
    private Image focusImage;
    public Object data;
    public int x;
    public String label;
    public int command;
    public CommandListener2 listener;
    public int width;
    public int y;
    public boolean focused;
    public Image icon;
    public int height;
    public String[] items;
    
    /**
     * This constructor and the one taking label, command, x and y set a position. The others leave
     * x and y at 0, and update never fires such a button.
     */
    public MenuButton(String label, CommandListener2 listener, int command, Object data, int x, int y) {
        this.x = 0;
        this.width = BaseScreen.buttonWidth;
        this.height = BaseScreen.buttonHeight;
        this.y = 0;
        this.focused = false;
        this.label = label;
        this.command = command;
        this.listener = listener;
        this.data = data;
        this.x = x;
        this.y = y;
        this.width = BaseScreen.buttonWidth;
        this.height = BaseScreen.buttonHeight;
        this.normalImage = null;
        this.focusImage = null;
    }

    public MenuButton(String label, CommandListener2 listener, int command, Object data) {
        this.x = 0;
        this.width = BaseScreen.buttonWidth;
        this.height = BaseScreen.buttonHeight;
        this.y = 0;
        this.focused = false;
        this.label = label;
        this.command = command;
        this.listener = listener;
        this.data = data;
    }

    public MenuButton(String label, int command, Object data) {
        this.x = 0;
        this.width = BaseScreen.buttonWidth;
        this.height = BaseScreen.buttonHeight;
        this.y = 0;
        this.focused = false;
        this.label = label;
        this.command = command;
        this.data = data;
    }

    public MenuButton(String label, int command) {
        this.x = 0;
        this.width = BaseScreen.buttonWidth;
        this.height = BaseScreen.buttonHeight;
        this.y = 0;
        this.focused = false;
        this.label = label;
        this.command = command;
    }

    public MenuButton(String label, int command, int x, int y) {
        this.x = 0;
        this.width = BaseScreen.buttonWidth;
        this.height = BaseScreen.buttonHeight;
        this.y = 0;
        this.focused = false;
        this.label = label;
        this.command = command;
        this.x = x;
        this.y = y;
    }

    /**
     * Buttons with x or y at 0 or below are skipped. After firing, MainCanvas.pointerDown is
     * cleared and focus is dropped, ending the press for later checks.
     */
    public final void update() {
        if (this.x > 0 && this.y > 0 && this.isPointerOver()) {
            this.fire();
            MainCanvas.pointerDown = false;
            this.focused = false;
        }

    }

    public final void draw(ScaledGraphics g) {
        if (this.icon != null) {
            // The position is offset by half the icon's scaled size and drawn with anchor 3.
            g.drawImage(this.icon, this.x + ScaledGraphics.scaledWidth(this.icon) / 2, this.y + ScaledGraphics.scaledHeight(this.icon) / 2, 3);
        } else {
            if (this.label != "") {
                // The focus background is used while the pointer is held down inside the button.
                if (!this.focused) {
                    g.drawImage(GameState.buttonImage, this.x, this.y, 0);
                } else {
                    g.drawImage(GameState.buttonFocusImage, this.x, this.y, 0);
                }
            }
            // The label always sits 36 right and 6 down from the button's corner, whatever the
            // width.
            BitmapFont.largeFont.drawText(g, this.label, this.x + 36, this.y + 6, 2);
        }
    }

    /**
     * The hit area is the button grown by 3 pixels on each side, so a 70x20 button at 10,10
     * accepts touches from 7,7 to 83,33. Focus is reset on each call and set again only while the
     * pointer is down inside. A true result needs pointerActive and pointerReleased together.
     */
    public final boolean isPointerOver() {
        this.focused = false;
        if (MainCanvas.isTouchInside(this.x - 3, this.y - 3, this.width + 6, this.height + 6)) {
            if (MainCanvas.pointerDown) {
                this.focused = true;
            }
            if (MainCanvas.pointerActive && MainCanvas.pointerReleased) {
                return true;
            }
        }
        return false;
    }

    public final void fire() {
        // A command of 0 or below does nothing.
        if (this.command > 0) {
            if (this.listener != null) {
                this.listener.handleCommand(this.command, this.data);
            } else {
                GameState.getInstance().performCommand(this.command, this.data);
            }
        }
    }

}
