package game.core;

public class MainScreen extends BaseScreen
{
  @Override
  public final void onLeave() {
    GameScreen.initGame();
    LoadingScreen.getInstance().activate();
  }
}
