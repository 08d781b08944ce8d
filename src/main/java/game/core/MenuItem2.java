/*
 * A tappable button that holds a rectangle, a label or icon, an action id with a payload, and an
 * optional listener. The owning screen calls paint each frame and handlePointerRelease on input.
 * That method tests the pointer through isPointerOver and, on a hit, fireAction passes actionId
 * and actionData to the listener, or to AbilityTable when no listener was given. Width and height
 * are copied from MainScreen3's button size at construction, so later changes to that size do not
 * resize existing items.
 */
package game.core;

import javax.microedition.lcdui.Image;

/**
 * A clickable menu button with position, size, hover state, and associated action.
 */
public final class MenuItem2 {

    public Image icon;
    private Image normalImage;
    private Image hoverImage;
    public String label;
    public String[] options;
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * Only positive values make fireAction do anything; an item with 0 or less is inert.
     */
    public int actionId;
    /**
     * Set only by isPointerOver and cleared after firing; paint reads it to choose the hover
     * background.
     */
    public boolean hovered;
    public Listener listener;
    public Object actionData;

    /**
     * The x and y arguments replace the zero defaults assigned just above.
     */
    public MenuItem2(String label, Listener listener, int action, Object data, int x, int y) {
        this.x = 0;
        this.y = 0;
        this.width = MainScreen3.buttonWidth;
        this.height = MainScreen3.buttonHeight;
        this.hovered = false;
        this.label = label;
        this.actionId = action;
        this.listener = listener;
        this.actionData = data;
        this.x = x;
        this.y = y;
        this.width = MainScreen3.buttonWidth;
        this.height = MainScreen3.buttonHeight;
        this.normalImage = null;
        this.hoverImage = null;
    }

    public MenuItem2(String label, Listener listener, int action, Object data) {
        this.x = 0;
        this.y = 0;
        this.width = MainScreen3.buttonWidth;
        this.height = MainScreen3.buttonHeight;
        this.hovered = false;
        this.label = label;
        this.actionId = action;
        this.listener = listener;
        this.actionData = data;
    }

    /**
     * listener stays null here, so fireAction sends this item's action to AbilityTable.
     */
    public MenuItem2(String label, int action, Object data) {
        this.x = 0;
        this.y = 0;
        this.width = MainScreen3.buttonWidth;
        this.height = MainScreen3.buttonHeight;
        this.hovered = false;
        this.label = label;
        this.actionId = action;
        this.actionData = data;
    }

    public MenuItem2(String label, int action ) {
        this.x = 0;
        this.y = 0;
        this.width = MainScreen3.buttonWidth;
        this.height = MainScreen3.buttonHeight;
        this.hovered = false;
        this.label = label;
        this.actionId = action;
    }

    /**
     * Position is set but listener stays null, so actions go to AbilityTable.
     */
    public MenuItem2(String label, int action, int x, int y) {
        this.x = 0;
        this.y = 0;
        this.width = MainScreen3.buttonWidth;
        this.height = MainScreen3.buttonHeight;
        this.hovered = false;
        this.label = label;
        this.actionId = action;
        this.x = x;
        this.y = y;
    }

    /**
     * Check pointer release: if hovered and released, fire action. Resets hover state.
     */
    public final void handlePointerRelease() {
        // Items left at the default 0,0, or at any non-positive coordinate, never respond here;
        // the owning screen has to place them first.
        if (this.x > 0 && this.y > 0) {
            if (this.isPointerOver()) {
                  this.fireAction();
                  // After the action runs, the shared pressed flag and this item's hover highlight
                  // are both reset.
                  GameScreen.pointerPressed = false;
                  this.hovered = false;
            }
        }
    }

    /**
     * Check pointer hover state. Returns true if click is within bounds.
     * Sets hovered flag. Does NOT call fireAction().
     */
    public final boolean isPointerOver() {
        this.hovered = false;
        // The hit area reaches 3 px past each edge: a 100x30 item at (10,20) tests a 106x36
        // rectangle at (7,17).
        if (GameScreen.isPointerInRect(this.x - 3, this.y - 3, this.width + 6, this.height + 6)) {
            // Hover is shown only while the pointer is pressed. The return value depends instead
            // on the engaged and started flags, so a hit can be reported without hover.
            if (GameScreen.pointerPressed) {
                this.hovered = true;
            }
            if (GameScreen.pointerEngaged && GameScreen.pointerStartedFlag) {
                return true;
            }
        }
        return false;
    }

    /**
     * Paint the menu item on screen using the provided painter.
     */
    public final void paint(Graphics2 painter) {
           if (this.icon != null) {
                // The icon is placed at x and y plus half its scaled size, with anchor 3.
                painter.drawImage(this.icon, this.x + Graphics2.getScaledWidth(this.icon) / 2, this.y + Graphics2.getScaledHeight(this.icon) / 2, 3);
             } else {
                // The background image is drawn only when label is not the "" literal. The label
                // text is drawn in either case, 36 px right of and 6 px below the corner.
                if (this.label != "") {
                     if (!this.hovered) {
                          painter.drawImage(AbilityTable.buttonImage, this.x, this.y, 0);
                     } else {
                          painter.drawImage(AbilityTable.buttonHoverImage, this.x, this.y, 0);
                     }
                }
                BitmapFont.fontE.drawString(painter, this.label, this.x + 36, this.y + 6, 2);
             }
    }

    /**
     * Route the action to the listener, or to the ability table when no listener is set.
     */
    public final void fireAction() {
          if (this.actionId > 0) {
               if (this.listener != null) {
                    this.listener.onAction(this.actionId, this.actionData);
               } else {
                    // With no listener, the shared AbilityTable instance handles the action.
                    AbilityTable.getInstance().handleAction(this.actionId, this.actionData);
               }
          }
    }
}
