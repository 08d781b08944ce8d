/*
 * Base screen that turns key and pointer input into the actions of up to three button layers, and
 * draws the frame and buttons. onKeyPressed sets slots in GameScreen's key arrays, and update
 * reads those slots once and then clears them.
 */
package game.core;

public abstract class Screen {
    MenuItem2 sideLayer;
    MenuItem2 topLayer;
    MenuItem2 mainLayer;

    public void update() {
        // Each layer fires when its key slot is set (5 for main, 12 for top, 13 for side) or when
        // MainScreen3 reports a press on it. Input state is cleared before fireAction, so the
        // action starts from released input.
        if (this.mainLayer != null && (GameScreen.keyPressed[5] || MainScreen3.isButtonPressed(this.mainLayer))) {
            GameScreen.keyPressed[5] = false;
            GameScreen.pointerStartedFlag = false;
            MainScreen3.pressedSide = -1;
            GameScreen.pointerEngaged = false;
            if (this.mainLayer != null) {
                this.mainLayer.fireAction();
            }
            // This is reset again after the action, so pressedSide is -1 whatever the action did.
            MainScreen3.pressedSide = -1;
        }
        if (this.topLayer != null && (GameScreen.keyPressed[12] || MainScreen3.isButtonPressed(this.topLayer))) {
            GameScreen.keyPressed[12] = false;
            GameScreen.pointerStartedFlag = false;
            MainScreen3.pressedSide = -1;
            GameScreen.pointerEngaged = false;
            if (this.topLayer != null) {
                this.topLayer.fireAction();
            }
            MainScreen3.pressedSide = -1;
        }
        if (this.sideLayer != null && (GameScreen.keyPressed[13] || MainScreen3.isButtonPressed(this.sideLayer))) {
            GameScreen.keyPressed[13] = false;
            GameScreen.pointerStartedFlag = false;
            GameScreen.pointerEngaged = false;
            MainScreen3.pressedSide = -1;
            if (this.sideLayer != null) {
                this.sideLayer.fireAction();
            }
            MainScreen3.pressedSide = -1;
        }
        // Key state lasts one update: a press not consumed above is dropped here.
        GameScreen.clearKeyPressed();
        GameScreen.clearKeyDown();
    }

    public void draw(Graphics2 painter) {
        // Translating by the negated origin brings the origin back to 0,0 before clipping to the
        // whole screen.
        painter.translate(-painter.getOriginX(), -painter.getOriginY());
        painter.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        Colors.drawFrame(painter);
        Colors.drawButtons(painter, this.topLayer, this.mainLayer, this.sideLayer);
    }

    public void onKeyPressed(int keyCode) {
        // Two key codes map to each slot; for example, -6 or -21 sets slot 12, so the next update
        // fires topLayer. Other codes are ignored.
        switch (keyCode) {
            case -39:
            case -2:
            	GameScreen.keyDown[8] = true;
            	GameScreen.keyPressed[8] = true;
                return;
            case -38:
            case -1:
            	GameScreen.keyDown[2] = true;
            	GameScreen.keyPressed[2] = true;
                return;
            case -22:
            case -7:
            	GameScreen.keyDown[13] = true;
            	GameScreen.keyPressed[13] = true;
                return;
            case -21:
            case -6:
            	GameScreen.keyDown[12] = true;
            	GameScreen.keyPressed[12] = true;
                return;
            case -5:
            case 10:
            	GameScreen.keyDown[5] = true;
            	GameScreen.keyPressed[5] = true;
                return;
            default:
        }
    }
}
