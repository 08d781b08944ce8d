/*
 * Once tickCount is above 5, each onHide call opens the session screen when
 * MainMenuScreen.loadSavedValue is non-negative and the save screen otherwise; each call then
 * increments the shared counter.
 */
package app.strings2;

public final class TickCounterTask extends GameScreen {
    public static int tickCount;

    @Override
    public final void onHide() {
        if (tickCount > 5) {
            int savedValue = MainMenuScreen.loadSavedValue();

            if (savedValue >= 0) {
                Actions.initScreens();
                Actions.sessionManager.open();
            } else {
                Actions.initScreens();
                Actions.saveManager.open();
            }
        }

        tickCount++;
    }
}
