/*
 * Drives the game's menus through the emulator with key codes and pointer events. It then checks
 * the result on the screen fields, in the server log read through mark and waitLog, and in the
 * record stores. Most tests start in the world and reach their entry through systemMenuEntry; the
 * reset-screen and login tests open the game menu directly. Every wait is bounded, and press only
 * waits about two frames, so the assertions after it carry the timing.
 */
package game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Entries reached with keys: from the game screen's system menu (right soft key) the profile form (cmd 123), the
 * sound choice, the reset prompt and the exit choice screen; from the login screen's left soft key the account menu
 * with its logout. The licence check stays refused: GameMenu is opened as GameLauncher.startGame opens it.
 */
public class AccountMenuTest extends InWorld {

    /**
     * Waits until the frame counter has moved by two in either direction, for at most 2 s, so one
     * key is handled before the next. A timeout is not reported here.
     */
    private static void press(int key) throws InterruptedException {
        Emulator.press(key);
        int frame = GameScreen.frameCounter;
        Emulator.waitFor(() -> Math.abs(GameScreen.frameCounter - frame) >= 2, 2000);
    }

    /** In the world, the right soft key's menu, down to the entry with the id, fire. */
    private static void systemMenuEntry(int id) throws Exception {
        enterWorld();
        press(-7);
        assertTrue(Emulator.waitFor(() -> GameScreen.messageBox.visible, 3000));
        java.lang.reflect.Field f = Dialog.class.getDeclaredField("items");
        f.setAccessible(true);
        SyncVector items = (SyncVector) f.get(GameScreen.messageBox);
        int index = 0;
        while (((MenuItem2) items.elementAt(index)).actionId != id) {
            index++;
        }
        while (GameScreen.messageBox.selectedIndex != index) {
            press(-2);
        }
        press(-5);
    }

    private static List<String> stores() throws Exception {
        // listRecordStores gives null when no store exists; that is mapped to an empty list so
        // contains and isEmpty work.
        String[] names = RecordStore.listRecordStores();
        return names == null ? Arrays.<String>asList() : Arrays.asList(names);
    }

    @Test
    public void profileFormFilledWithKeysGoesOutAsCmd123() throws Exception {
        systemMenuEntry(1271);
        assertTrue(Emulator.waitFor(() -> GameScreen.currentScreen == MenuScreen.instance, 3000));
        // Taken before typing, so the log wait only sees lines sent after it.
        int from = mark();
        // Each field is typed one key per character, then -2 moves to the next. The command
        // carries the six values plus an empty seventh.
        for (String field : new String[] {"linh", "hue", "tran", "lang", "quy", "son"}) {
            for (char c : field.toCharArray()) {
                press(c);
            }
            press(-2);
        }
        press(-6);
        assertTrue(waitLog(from, in("123 sendSevenStrings \"linh\" \"hue\" \"tran\" \"lang\" \"quy\" \"son\" \"\""), 5000));
        assertTrue(Emulator.waitFor(() -> GameScreen.currentScreen == AbilityTable.gameScreen, 3000));
    }

    @Test
    public void soundChoiceSetsTheFlagTheLoginSends() throws Exception {
        systemMenuEntry(1005);
        assertTrue(Emulator.waitFor(() -> GameScreen.overlay == GameScreen.textScreen, 3000));
        // The right soft key turns the flag on and the left one turns it off; both close the text
        // screen.
        press(-7);
        assertTrue(Emulator.waitFor(() -> GameScreen.overlay == null, 3000));
        assertTrue(GameScreen.hostFlag);
        systemMenuEntry(1005);
        press(-6);
        assertTrue(Emulator.waitFor(() -> GameScreen.overlay == null, 3000));
        assertFalse(GameScreen.hostFlag);
    }

    @Test
    public void resetPromptDeletesTheLocalDataAndReturnsToGameMenu() throws Exception {
        systemMenuEntry(8886);
        assertTrue(Emulator.waitFor(() -> GameScreen.overlay == GameScreen.textScreen, 3000));
        // The store must exist before confirming, or its later absence would prove nothing.
        assertTrue(stores().contains("NJlink"));
        press(-6); // confirm
        assertTrue(Emulator.waitFor(() -> GameScreen.currentScreen == GameScreen.soundManager, 3000));
        press(-5); // reset
        assertTrue(Emulator.waitFor(() -> GameScreen.currentScreen == GameScreen.gameState, 3000));
        assertFalse(stores().contains("NJlink"));
    }

    /** On the screen after the reset prompt a held press on the second row does nothing yet; the tap's release resets with that row. */
    @Test
    public void resetScreenActsOnTheTapsReleaseWithTheTappedRow() throws Exception {
        Emulator.openGameMenu(new String[] {"A", "B"}, new String[] {"socket://a", "socket://b"}, new short[] {1, 2});
        GameScreen.soundManager.activate();
        // The point is 20 px into the panel and 85 px down (45 + 35 + 5), which lands on the row
        // with index 1.
        int x = intField(GameScreen.soundManager, "panelX") + 20, y = intField(GameScreen.soundManager, "panelY") + 45 + 35 + 5;
        GameCanvas.instance.pointerPressed(x, y);
        int frame = GameScreen.frameCounter;
        // Three frames with the pointer still held must leave the screen unchanged.
        Emulator.waitFor(() -> Math.abs(GameScreen.frameCounter - frame) >= 3, 2000);
        assertSame(GameScreen.soundManager, GameScreen.currentScreen);
        GameCanvas.instance.pointerReleased(x, y);
        assertTrue(Emulator.waitFor(() -> GameScreen.currentScreen == GameScreen.gameState, 3000));
        assertEquals(1, intField(GameScreen.soundManager, "selectedIndex"));
    }

    @Test
    public void exitChoiceScreenOpensAndItsLeftKeyGoesBackToGameMenu() throws Exception {
        systemMenuEntry(9996);
        assertTrue(Emulator.waitFor(() -> GameScreen.currentScreen instanceof ResetMenuScreen, 3000));
        press(-6);
        assertTrue(Emulator.waitFor(() -> GameScreen.currentScreen == GameScreen.gameState, 3000));
    }

    @Test
    public void loginScreensAccountMenuLogsOutDeletingTheRecordStores() throws Exception {
        startServer();
        Emulator.start();
        // Stops the controller, drops the socket and clears the saved name and password, so the
        // login comes from this menu.
        GameController.running = false;
        SocketSession.getInstance().disconnect();
        GameMenu.playerName = "";
        GameMenu.playerPassword = "";
        Thread.sleep(300);
        // One server entry on the test port: -2 selects it and -5 logs in.
        Emulator.openGameMenu(new String[] {"Local"}, new String[] {"socket://127.0.0.1"}, new short[] {port});
        press(-2);
        press(-5); // login
        assertTrue(Emulator.waitFor(() -> GameScreen.currentScreen == GameScreen.mainMenu, 3000));
        // A successful login has written at least one record store, which the logout must then
        // remove.
        assertFalse(stores().isEmpty());
        press(-6); // the login screen's dialog
        assertTrue(Emulator.waitFor(() -> GameScreen.overlay == GameScreen.textScreen, 3000));
        press(-5); // its middle button: the account menu
        assertTrue(Emulator.waitFor(() -> GameScreen.overlay == null && GameScreen.messageBox.visible, 3000));
        press(-1); // up to the last entry, logout
        press(-5);
        assertTrue(Emulator.waitFor(() -> !GameScreen.messageBox.visible, 3000));
        assertTrue(stores().isEmpty());
        assertSame(GameScreen.mainMenu, GameScreen.currentScreen);
    }
}
