/*
 * Abstract screen base that turns device key codes into soft-key flags and fires up to three menu
 * buttons. onKey only records a press: it sets the same slot in both MainCanvas.keysPressed and
 * MainCanvas.keyHandled. The next update consumes slots 5, 12 and 13, or a touch on the matching
 * button, and fires primaryItem, secondaryItem or tertiaryItem. draw paints the backdrop and the
 * three buttons over the whole screen, whatever translation and clip the caller left.
 */
package game3;

public abstract class Actor {

    MenuButton tertiaryItem;

    MenuButton secondaryItem;

    MenuButton primaryItem;

    public void update(){
        // Slot 5 is set by onKey for codes -5 and 10. The key flag, pending flag, lock and touch
        // zone are all reset before fire(), so the press is consumed exactly once even if fire()
        // throws.
        if((primaryItem != null) && (MainCanvas.keyHandled[5] || GameScreen.isPressed(primaryItem) )){
            MainCanvas.keyHandled[5] = false;
            MainCanvas.keyPending = false;
            GameScreen.touchZone = -1;

            MainCanvas.keyLocked = false;
            if(primaryItem != null){
                primaryItem.fire();
            }
            GameScreen.touchZone = -1;
         }

        // Same pattern as the primary item, using slot 12 (codes -6 and -21).
        if((secondaryItem != null) && (MainCanvas.keyHandled[12] || GameScreen.isPressed(secondaryItem) )){
            MainCanvas.keyHandled[12] = false;
            MainCanvas.keyPending = false;
            GameScreen.touchZone = -1;

            MainCanvas.keyLocked = false;
            if(secondaryItem != null){
                secondaryItem.fire();
            }
            GameScreen.touchZone = -1;
        }

        // Same pattern, using slot 13 (codes -7 and -22).
        if((tertiaryItem != null) && (MainCanvas.keyHandled[13] || GameScreen.isPressed(tertiaryItem) )){
            MainCanvas.keyHandled[13] = false;
            MainCanvas.keyPending = false;
            MainCanvas.keyLocked = false;
            GameScreen.touchZone = -1;
            if(tertiaryItem != null){
                tertiaryItem.fire();
            }
            GameScreen.touchZone = -1;
        }

        // Runs on every update, whether or not any item fired.
        MainCanvas.clearKeyEvents();
        MainCanvas.clearKeyStates();

    }




    public void draw(ScaledGraphics g) {
        // Cancels any origin translation so that (0, 0) is the screen corner, then clips to the
        // full screen before drawing.
        g.translate(-g.getOriginX(),  -g.getOriginY());
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        FrameDraw.drawBackdrop(g);
        FrameDraw.drawButtons(g, secondaryItem, primaryItem, tertiaryItem);
    }

    /**
     * Codes are paired, such as -6 and -21, so that both map to one slot. Only slots 2, 5, 8, 12
     * and 13 are set, and update here reads only 5, 12 and 13. Unlisted codes are ignored.
     */
    public void onKey(int i) {
        switch(i){
            case -39:
            case -2:
                MainCanvas.keysPressed[8] = true;
                MainCanvas.keyHandled[8] = true;
                break;
            case -38:
            case -1:
                MainCanvas.keysPressed[2] = true;
                MainCanvas.keyHandled[2] = true;
                break;
            case -22:
            case -7:
                MainCanvas.keysPressed[13] = true;
                MainCanvas.keyHandled[13] = true;
                break;

            case -21:
            case -6:
                MainCanvas.keysPressed[12] = true;
                MainCanvas.keyHandled[12] = true;
                break;

            case -5:
            case 10:
                MainCanvas.keysPressed[5] = true;
                MainCanvas.keyHandled[5] = true;
                break;

        }
    }



}
