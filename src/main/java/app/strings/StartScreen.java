/*
 * Pausing rebuilds the screens through MainCanvas.initScreens and then activates the loading
 * screen.
 */
package app.strings;

public class StartScreen extends GameScreen2 {
    @Override
    public final void onPause() {
        MainCanvas.initScreens();
        LoadingScreen.getInstance().activate();
    }
}
