/*
 * Counts calls to onEnter in a shared static counter and, once the counter passes five, opens
 * either the game session or the menu, depending on whether MainMenuScreen.readStoredInt returns a
 * non-negative value.
 */
package app.game;

public final class GameTickTask extends MenuScreen4 {

    public static int tickCount;

    // -------------------------------------------------------
    // Таймер — после 5 тиков переходит на следующий экран
    // -------------------------------------------------------
    @Override
    public final void onEnter() {
        if (tickCount > 5) {
            int stored = MainMenuScreen.readStoredInt();
            if (stored >= 0) {
                GameCanvas.initScreens();
                GameCanvas.gameSession.show();
            } else {
                GameCanvas.initScreens();
                GameCanvas.menuController.show();
            }
        }
        // The counter is incremented after the check, so the first switch happens on the seventh
        // call, when the counter reads 6. Every later call switches again, because nothing resets
        // the counter.
        tickCount++;
    }
}
