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
        assertSame(GameCanvas.instance, javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance).getCurrent());
    }
}
