/*
 * Leaving this screen resets the game through GameScreen.initGame, then activates the loading
 * screen.
 */
package game.core;

public class MainScreen extends MainScreen3
{
  @Override
  public final void onLeave() {
    GameScreen.initGame();
    LoadingScreen.getInstance().activate();
  }
}
