/*
 * On entry, rebuilds the game screens and then activates the shared splash screen.
 */
package app.game;

public class UpdateScene extends MenuScreen4 {
  public final void onEnter() {
    GameCanvas.initScreens();
    SplashScreen.getInstance().activate();
  }
}
