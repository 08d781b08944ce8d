/*
 * Checks that starting the emulator shows the loading screen with the input screen as its overlay
 * for the licence key, and that the game canvas becomes the display within 5 s.
 */
package game.core;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsLoadingScreenWithLicenceKeyPrompt() throws Exception {
        Emulator.start();
        assertTrue(GameScreen.currentScreen instanceof LoadingScreen);
        assertSame(GameScreen.inputScreen, GameScreen.overlay);
        // startApp's setCurrent runs on the emulator's event thread, in no fixed order with the prompt
        assertTrue(Emulator.waitFor(() -> javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance).getCurrent() == GameCanvas.instance, 5000));
    }
}
