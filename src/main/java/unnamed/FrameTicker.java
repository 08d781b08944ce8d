/*
 * Switches screens from its hide hook: once hidden more than five times, it rebuilds the screens
 * and shows one chosen by a stored value.
 */
package unnamed;

public final class FrameTicker extends GameScreen {
    public static int tickCount = 0;

    @Override
    public final void onHide() {
        // The counter rises after this check, so screens first switch on the seventh hide and
        // again on every hide after it.
        if (tickCount > 5) {
            if (MainMenuScreen.readStoredValue() >= 0) {
                MainCanvas.initScreens();
                MainCanvas.sessionHandler.show();
            } else {
                MainCanvas.initScreens();
                MainCanvas.splashScreen.show();
            }
        }
        tickCount++;
    }
}
