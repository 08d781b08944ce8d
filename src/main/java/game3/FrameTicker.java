/*
 * Counts onStart calls in a shared static counter, and from the seventh call on it initialises the
 * game and activates the launcher or the bot, depending on the stored value's sign.
 */
package game3;

public final class FrameTicker extends game3.GameScreen {
    public static int tickCount;
    @Override
    public final void onStart() {
        if(tickCount>5) {
            if(game3.MainMenuScreen.readStoredValue()>=0) {
                game3.MainCanvas.initGame();
                game3.MainCanvas.gameLauncher.activate();
            } else {
                game3.MainCanvas.initGame();
                game3.MainCanvas.linkedBot.activate();
            }
        }
        tickCount++;
    }
}
