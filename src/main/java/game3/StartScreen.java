package game3;

// Initializes the game and shows the splash screen.
public class StartScreen extends GameScreen {

    @Override
    public final void onStart() {
        MainCanvas.initGame();
        SplashScreen.getInstance().show();
    }
}
