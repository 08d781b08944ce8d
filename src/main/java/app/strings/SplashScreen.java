/*
 * Counts onPause calls and, once more than five have passed, builds the screens and hands control
 * to one of two screens chosen by a saved record.
 */
package app.strings;

public final class SplashScreen extends BaseScreen {
    public static int tickCount = 0;

    @Override
    public final void onPause() {
        // tickCount starts at 0 and is incremented after this test, so the seventh call is the
        // first to enter, and each later call enters again.
        if (tickCount > 5) {
            int selected = MenuScreen.readRecord();
            // A non-negative record selects the session screen and a negative one the dialog
            // screen; initScreens runs first on both paths.
            if (selected >= 0) {
                MainCanvas.initScreens();
                MainCanvas.sessionManager.activate();
            } else {
                MainCanvas.initScreens();
                MainCanvas.dialogHandler.activate();
            }
        }
        tickCount++;
    }
}
