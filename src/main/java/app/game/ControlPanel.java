/*
 * Base for an on-screen control bar with up to three buttons. keyPressed turns device key codes
 * into flags in GameCanvas slots 2, 5, 8, 12 and 13. processPresses turns the flags in slots 5, 12
 * and 13, or pointer triggers on the buttons, into fire calls. paint draws the bar in screen
 * coordinates.
 */
package app.game;

public abstract class ControlPanel {
    Button moveButton;
    Button jumpButton;
    Button fireButton;

    public void processPresses() {
        // A button's flag and pointer state are cleared before fire runs, so one press fires once.
        // Fire, jump and move are checked in that order, and more than one can fire in a single
        // call.
        if (fireButton != null && (GameCanvas.keyPressed[5] || MenuScreen4.isItemTriggered(fireButton))) {
            GameCanvas.keyPressed[5] = false;
            GameCanvas.pointerMoved = false;
            MenuScreen4.activeSoftKey = -1;
            GameCanvas.pointerActive = false;
            if (fireButton != null)
                fireButton.fire();
            // Reset again after fire, so any value fire leaves in activeSoftKey is discarded.
            MenuScreen4.activeSoftKey = -1;
        }
        if (jumpButton != null && (GameCanvas.keyPressed[12] || MenuScreen4.isItemTriggered(jumpButton))) {
            GameCanvas.keyPressed[12] = false;
            GameCanvas.pointerMoved = false;
            MenuScreen4.activeSoftKey = -1;
            GameCanvas.pointerActive = false;
            if (jumpButton != null)
                jumpButton.fire();
            MenuScreen4.activeSoftKey = -1;
        }
        if (moveButton != null && (GameCanvas.keyPressed[13] || MenuScreen4.isItemTriggered(moveButton))) {
            GameCanvas.keyPressed[13] = false;
            GameCanvas.pointerMoved = false;
            GameCanvas.pointerActive = false;
            MenuScreen4.activeSoftKey = -1;
            if (moveButton != null)
                moveButton.fire();
            MenuScreen4.activeSoftKey = -1;
        }
        // The key state is cleared on every call, whether or not a button fired.
        GameCanvas.clearKeyState();
        GameCanvas.clearKeyPressed();
    }

    public void paint(ScaledGraphics g) {
        // Undoes any translation left by earlier drawing and opens the clip to the full screen, so
        // the panel is laid out in screen coordinates.
        g.translate(-g.getOriginX(), -g.getOriginY());
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        PanelRenderer.paintPanel(g);
        PanelRenderer.paintButtons(g, jumpButton, fireButton, moveButton);
    }

    public void keyPressed(int k) {
        // Several codes share a slot: -6 and -21 both set slot 12 (jump), and -7 and -22 both set
        // slot 13 (move). Unlisted codes are ignored.
        switch (k) {
            case -1:
            case -38:
                GameCanvas.keyDown[2] = true;
                GameCanvas.keyPressed[2] = true;
                return;
            case -2:
            case -39:
                GameCanvas.keyDown[8] = true;
                GameCanvas.keyPressed[8] = true;
                return;
            case -5:
                GameCanvas.keyDown[5] = true;
                GameCanvas.keyPressed[5] = true;
                return;
            case 10:
                GameCanvas.keyDown[5] = true;
                GameCanvas.keyPressed[5] = true;
                return;
            case -6:
                GameCanvas.keyDown[12] = true;
                GameCanvas.keyPressed[12] = true;
                return;
            case -21:
                GameCanvas.keyDown[12] = true;
                GameCanvas.keyPressed[12] = true;
                return;
            case -7:
                GameCanvas.keyDown[13] = true;
                GameCanvas.keyPressed[13] = true;
                return;
            case -22:
                GameCanvas.keyDown[13] = true;
                GameCanvas.keyPressed[13] = true;
                return;
        }
    }
}
