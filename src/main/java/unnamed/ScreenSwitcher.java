package unnamed;

/** On hide, reinitializes the screens and shows the splash screen. */
public class ScreenSwitcher extends GameScreen {
    @Override
    public final void onHide() {
        MainCanvas.initScreens();
        SplashScreen.getInstance().show();
    }
}
