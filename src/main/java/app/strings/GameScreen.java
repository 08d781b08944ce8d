/*
 * Base for screens with up to three soft-key buttons. handleKey turns device key codes into
 * logical key slots. update fires the upper, middle and lower buttons in that order when their
 * slot is hit or the button is tapped, so more than one can fire in one update. paint draws in
 * untranslated screen space through FontManager.
 */
package app.strings;

/**
 * Abstract screen base supporting up to three soft-key buttons and key/tap input.
 */
public abstract class GameScreen {
    Button lowerItem;
    Button middleItem;
    Button upperItem;

    /**
     * Paints this screen to the provided graphics context.
     *
     * @param graphics target graphics object
     */
    public void paint(ScaledGraphics graphics) {
        // Undoes any translation left by earlier drawing, so the clip and buttons below are placed
        // in screen coordinates from 0,0.
        graphics.translate(-graphics.getOffsetX(), -graphics.getOffsetY());
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        FontManager.draw(graphics);
        FontManager.drawButtons(graphics, this.middleItem, this.upperItem, this.lowerItem);
    }

    /**
     * Handles processing that should run once per frame (buttons, key edge handling, etc.).
     */
    public void update() {
        // Slot 5 triggers the upper button, slot 12 the middle and slot 13 the lower, matching the
        // slots handleKey sets; each check also accepts a tap on that button.
        boolean wasKeyHit = MainCanvas.keyHit[5];
        if (upperItem != null && (wasKeyHit || BaseScreen.isTapped(upperItem))) {
            // Key, drag, release and touch state are cleared before fire, so one press or tap is
            // consumed by this button and not seen again on later frames; touchZone is set to -1
            // again after fire whatever fire did to it.
            MainCanvas.keyHit[5] = false;
            MainCanvas.pointerDragged = false;
            BaseScreen.touchZone = -1;
            MainCanvas.pointerReleased = false;

            if (upperItem != null) {
                upperItem.fire();
            }

            BaseScreen.touchZone = -1;
        }

        wasKeyHit = MainCanvas.keyHit[12];
        if (middleItem != null && (wasKeyHit || BaseScreen.isTapped(middleItem))) {
            MainCanvas.keyHit[12] = false;
            MainCanvas.pointerDragged = false;
            BaseScreen.touchZone = -1;
            MainCanvas.pointerReleased = false;

            if (middleItem != null) {
                middleItem.fire();
            }

            BaseScreen.touchZone = -1;
        }

        wasKeyHit = MainCanvas.keyHit[13];
        if (lowerItem != null && (wasKeyHit || BaseScreen.isTapped(lowerItem))) {
            MainCanvas.keyHit[13] = false;
            MainCanvas.pointerDragged = false;
            MainCanvas.pointerReleased = false;
            BaseScreen.touchZone = -1;

            if (lowerItem != null) {
                lowerItem.fire();
            }

            BaseScreen.touchZone = -1;
        }

        MainCanvas.clearKeyFlags();
        MainCanvas.clearAllKeys();
    }

    /**
     * Maps device key codes to logical slots, setting both the held flag keyDown and the one-shot
     * flag keyHit; for example -7 and -22 both set slot 13, which update reads for the lower
     * button. Codes not listed are ignored.
     */
    public void handleKey(int keyCode) {
        switch (keyCode) {
            case -39:
            case -2:
                // Handle action when specific keys are hit
                MainCanvas.keyDown[8] = true;
                MainCanvas.keyHit[8] = true;
                break;
            case -38:
            case -1:
                MainCanvas.keyDown[2] = true;
                MainCanvas.keyHit[2] = true;
                break;
            case -22:
            case -7:
                MainCanvas.keyDown[13] = true;
                MainCanvas.keyHit[13] = true;
                break;
            case -21:
            case -6:
                MainCanvas.keyDown[12] = true;
                MainCanvas.keyHit[12] = true;
                break;
            case -5:
            case 10:
                MainCanvas.keyDown[5] = true;
                MainCanvas.keyHit[5] = true;
                break;
            default:
                break;
        }
    }
}
