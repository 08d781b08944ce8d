/*
 * Drives the client's connection, login, guest, registration, password-recovery and relogin flows
 * end to end against a stub game server run as a separate process, checking both the lines the
 * stub logs and the screen the client shows. A class-wide setup finds a free port and starts the
 * stub once. Before each test the client's session, bot flag and stored names are reset and the
 * game menu is reopened on that port, and `mark` records where the test's own log lines begin.
 * Keys go through `press`, which waits for the game loop between keys, and every check polls with
 * a timeout. The two reconnection tests kill the stub and start a new one through `startServer`,
 * which empties the shared log.
 */
package game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Connection, login, guest, registration, forgot password, characters and relogin against stubs/GameServer.java. */
public class LoginTest {
    /**
     * Filled by the reader that `Emulator.startStub` is given. Being a `Vector`, its own lock is
     * also what `since` holds while copying a range.
     */
    private static final List<String> log = new Vector<>();
    /**
     * A short because the game menu takes `short[]` ports. The chosen range, 20000 to 29999, fits
     * below 32767.
     */
    private static short port;
    private static Process server;
    /**
     * Index into `log` of the first line written during the current test. The relogin test resets
     * it to 0 because `startServer` empties the log.
     */
    private static int mark;

    @BeforeClass
    public static void startGameServer() throws Exception {
        // The start is spread by the clock: a `nanoTime` ending in 4321 tries 24321 first. The
        // loop moves up one port per failed bind and stops once `port` is set.
        for (int p = 20000 + (int) (System.nanoTime() % 10000); port == 0; p++) {
            // The probe socket closes at the end of the try, so the stub can bind the same port
            // right after.
            try (ServerSocket s = new ServerSocket(p)) {
                port = (short) p;
            } catch (Exception busy) {
            }
        }
        // Started once for the class, so tests share one stub unless a test restarts it.
        startServer();
    }

    private static void startServer() throws Exception {
        // Cleared first so the `LISTEN` check below can only match the new process's output.
        log.clear();
        server = Emulator.startStub("GameServer.java", log, String.valueOf(port), "stubs/world.txt");
        // The stub may compile its source first, hence the long limit of 60 seconds.
        assertTrue(Emulator.waitFor(() -> log.toString().contains("LISTEN"), 60000));
    }

    @Before
    public void openGameMenu() throws Exception {
        Emulator.start();
        // Stops any relogin left running by a previous test before the session is dropped.
        GameController.running = false;
        SocketSession.getInstance().disconnect();
        // Cleared so a name or password kept by an earlier login does not reach this test's
        // screens.
        GameMenu.playerName = "";
        GameMenu.playerPassword = "";
        Emulator.openGameMenu(new String[] {"Local"}, new String[] {"socket://127.0.0.1"}, new short[] {port});
        // Taken after the menu opens, so `logged` ignores everything earlier tests made the stub
        // write.
        mark = log.size();
    }

    /** A key press, then two frames of the game loop so that each key is handled on its own. */
    private static void press(int key) throws InterruptedException {
        Emulator.press(key);
        int frame = GameScreen.frameCounter;
        // The result is ignored: a loop that stalls only costs the 2-second limit, and the
        // following check still decides the test.
        Emulator.waitFor(() -> Math.abs(GameScreen.frameCounter - frame) >= 2, 2000);
    }

    private static void type(String text) throws InterruptedException {
        for (char c : text.toCharArray()) {
            press(c);
        }
    }

    /** The stand-in's lines since the given mark (a copy: the reader thread keeps adding). */
    private static java.util.List<String> since(int from) {
        synchronized (log) {
            // `Math.min` covers a mark past the end after `startServer` cleared the log. For
            // example, a mark of 40 with only 5 lines gives an empty list instead of an exception.
            return new java.util.ArrayList<>(log.subList(Math.min(from, log.size()), log.size()));
        }
    }

    /** The stand-in logged the text since the test began. */
    private static boolean logged(String text) throws InterruptedException {
        return Emulator.waitFor(() -> since(mark).toString().contains(text), 10000);
    }

    private static boolean shown(Object screen) throws InterruptedException {
        return Emulator.waitFor(() -> GameScreen.currentScreen == screen, 10000);
    }

    private static boolean inGame() throws InterruptedException {
        return Emulator.waitFor(() -> GameScreen.currentScreen != null && GameScreen.currentScreen == AbilityTable.gameScreen, 10000);
    }

    /** The text of the message box on screen (its fonts draw nothing, so it is read from the box). */
    private static String message() {
        try {
            java.lang.reflect.Field lines = MessageBox.class.getDeclaredField("lines");
            lines.setAccessible(true);
            return String.join(" ", (String[]) lines.get(GameScreen.textScreen));
        } catch (Exception e) {
            return "";
        }
    }

    /** GameMenu "login" -> AccountScreen: name, password, OK; back on GameMenu "continue". */
    private void logIn(String name, String password) throws Exception {
        // Down and fire pick "login" on the game menu, down moves from the name to the password
        // field, and the right soft key confirms. Fire on the game menu then sends the login.
        for (int attempt = 1; ; attempt++) {
            press(-2);
            press(-5);
            assertTrue(shown(GameScreen.mainMenu));
            type(name);
            press(-2);
            type(password);
            press(-7);
            assertTrue(shown(GameScreen.gameState));
            press(-5);
            // on a busy machine a login that crossed the previous connection's end is tried once more
            if (attempt == 2 || Emulator.waitFor(() -> GameScreen.currentScreen != GameScreen.gameState
                    || GameScreen.overlay == GameScreen.textScreen, 10000)) {
                return;
            }
            // Resets the session and menu as before a test, which also moves `mark` past the
            // failed attempt's lines.
            openGameMenu();
        }
    }

    /** A tap on the first slot of the character list (a touch screen: MainMenu has no select key there). */
    private static void tapFirstCharacter() throws InterruptedException {
        // x 30, just below the screen's middle, falls on the first slot. The 100 ms pause lets the
        // game loop see the press before the release.
        GameCanvas.instance.pointerPressed(30, GameScreen.halfHeight + 10);
        Thread.sleep(100);
        GameCanvas.instance.pointerReleased(30, GameScreen.halfHeight + 10);
    }

    @Test
    public void loginWithNameAndPasswordOpensTheCharacterList() throws Exception {
        logIn("tester1", "pass12");
        // The client information is expected before the login line.
        assertTrue(logged("-29/-125 clientInfo"));
        assertTrue(logged("-29/-127 login \"tester1\" \"pass12\""));
        assertTrue(shown(MainMenu.getInstance()));
        assertEquals("Knight", MainMenu.getInstance().levelNames[0]);
        assertEquals("Wizard", MainMenu.getInstance().levelNames[1]);
        assertEquals("tester1", GameMenu.playerName);
        // Only the password is read back from RMS, under `playerPasswordKey`.
        assertEquals("pass12", RMS.readString(GameMenu.playerPasswordKey));
    }

    @Test
    public void refusedLoginShowsTheServersErrorText() throws Exception {
        logIn("tester1", "wrong");
        assertTrue(logged("login \"tester1\" \"wrong\""));
        assertTrue(Emulator.waitFor(() -> GameScreen.overlay == GameScreen.textScreen
                && "Wrong name or password".equals(message()), 10000));
        // A refused login leaves the client on the game menu, with the error box as overlay.
        assertSame(GameScreen.gameState, GameScreen.currentScreen);
    }

    @Test
    public void aWordWiderThanTheMessageBoxGoesOnWholeOnTheNextLine() throws Exception {
        // the font's own glyph table is hidden (its texts take no room): one glyph five of which fill the box's line
        java.lang.reflect.Field glyphs = BitmapFont.class.getDeclaredField("glyphs");
        java.lang.reflect.Field spacing = BitmapFont.class.getDeclaredField("spacing");
        java.lang.reflect.Field padding = MessageBox.class.getDeclaredField("padding");
        glyphs.setAccessible(true);
        spacing.setAccessible(true);
        padding.setAccessible(true);
        Object hidden = glyphs.get(BitmapFont.fontO);
        // The box's text width is the screen width minus both paddings and 40. With a 240-pixel
        // screen and padding 10, this gives 180.
        int line = GameScreen.screenWidth - (padding.getInt(GameScreen.textScreen) * 2 + 40);
        // Every character then draws as this one glyph, and width plus spacing is a fifth of the
        // line: 180 / 5 = 36 per letter, so five letters fill a line.
        glyphs.set(BitmapFont.fontO, new int[][] {{0, 0, line / 5 - spacing.getInt(BitmapFont.fontO), 12}});
        try {
            logIn("tester1", "wrong");
            assertTrue(Emulator.waitFor(() -> GameScreen.overlay == GameScreen.textScreen && message().startsWith("Wrong"), 10000));
            // "password" has no space to break at: its sixth letter, which overflowed, starts the next line
            assertEquals("Wrong|name|or|passw|ord", message().replace(' ', '|'));
        } finally {
            // Restored in `finally` so later tests draw with the real glyph table.
            glyphs.set(BitmapFont.fontO, hidden);
        }
    }

    @Test
    public void playAsGuestKeepsTheNewAccountAndOffersCharacterCreation() throws Exception {
        press(-5); // "play now"
        assertTrue(logged("login \"-1\""));
        assertTrue(shown(ModeSelectScreen.getInstance()));
        // A guest gets "guest" plus four digits and a six-digit password, both generated by the
        // client.
        assertTrue(GameMenu.playerName.matches("guest\\d{4}"));
        assertTrue(GameMenu.playerPassword.matches("\\d{6}"));
        assertTrue(logged("guest account " + GameMenu.playerName + " " + GameMenu.playerPassword));
        assertEquals(GameMenu.playerPassword, RMS.readString(GameMenu.playerPasswordKey));
    }

    @Test
    public void createAndSelectACharacterEntersTheGame() throws Exception {
        logIn("hero2", "secret");
        assertTrue(shown(ModeSelectScreen.getInstance())); // the account has no character yet
        type("Newhero");
        press(-5);
        assertTrue(logged("-28/-125 createCharacter \"Newhero\""));
        assertTrue(shown(MainMenu.getInstance()));
        assertEquals("Newhero", MainMenu.getInstance().levelNames[0]);
        tapFirstCharacter();
        assertTrue(logged("-28/-126 selectCharacter \"Newhero\""));
        assertTrue(inGame());
        assertEquals("Newhero", Player.getLocal().name);
        // The character's map arrives in a later message, hence the wait.
        assertTrue(Emulator.waitFor(() -> Settings2.mapId == 0, 5000)); // the map message follows the character's
    }

    @Test
    public void registerSendsNameAndPasswordAndLogsIn() throws Exception {
        openRegistration();
        type("newuser1");
        press(-2);
        type("pw1234");
        press(-2);
        type("pw1234");
        press(-7); // register
        // A notice comes up before anything is sent; the register line appears only after
        // "proceed".
        assertTrue(Emulator.waitFor(() -> GameScreen.overlay == GameScreen.textScreen, 5000));
        press(-6); // proceed
        assertTrue(logged("118 register \"newuser1\" \"pw1234\" \"\""));
        assertTrue(shown(ModeSelectScreen.getInstance()));
        assertEquals("newuser1", GameMenu.playerName);
        assertEquals("pw1234", GameMenu.playerPassword);
    }

    @Test
    public void registrationRefusesShortNamesAndUnequalPasswords() throws Exception {
        openRegistration();
        type("abc");
        press(-2);
        type("pw");
        press(-2);
        type("pw");
        press(-7);
        assertErrorWithoutRegistration();
        // Up twice returns from the confirmation field to the name field, and typing appends to
        // what is already there.
        press(-1);
        press(-1);
        type("de"); // abcde: long enough now
        press(-2);
        // Down twice skips the password "pw" and reaches the confirmation, which becomes "pwx".
        press(-2);
        type("x"); // confirmation pwx differs from pw
        press(-7);
        assertErrorWithoutRegistration();
    }

    private static void openRegistration() throws Exception {
        press(-2);
        press(-5);
        assertTrue(shown(GameScreen.mainMenu));
        press(-5); // register (the login screen's centre button)
    }

    private static void assertErrorWithoutRegistration() throws Exception {
        assertTrue(Emulator.waitFor(() -> GameScreen.overlay == GameScreen.textScreen
                && GameScreen.textScreen.mainLayer != null && GameScreen.textScreen.mainLayer.actionId == 8882, 5000));
        // Gives any register message that was sent time to reach the log before its absence is
        // checked.
        Thread.sleep(500);
        assertFalse(since(mark).toString().contains("register"));
        // Fire closes the error box, so the second attempt starts with no overlay.
        press(-5);
        assertTrue(Emulator.waitFor(() -> GameScreen.overlay == null, 5000));
    }

    @Test
    public void forgotPasswordSendsTheNameAndShowsTheAnswer() throws Exception {
        press(-2);
        press(-5);
        assertTrue(shown(GameScreen.mainMenu));
        press(-6); // the login screen's left key
        assertTrue(Emulator.waitFor(() -> GameScreen.overlay == GameScreen.textScreen, 5000));
        // With no recovery page to open, OK leads to the name prompt.
        press(-6); // OK: no recovery page, so the name prompt
        assertTrue(Emulator.waitFor(() -> GameScreen.overlay == GameScreen.inputScreen, 5000));
        type("tester1");
        press(-5);
        assertTrue(Emulator.waitFor(() -> GameScreen.overlay == GameScreen.textScreen, 5000));
        press(-6); // send
        assertTrue(logged("-29/-122 forgotPassword \"tester1\""));
        assertTrue(Emulator.waitFor(() -> message().startsWith("Your password has been sent"), 10000));
    }

    @Test
    public void droppedConnectionWhileTheBotRunsLogsInAgain() throws Exception {
        logIn("tester1", "pass12");
        assertTrue(shown(MainMenu.getInstance()));
        tapFirstCharacter();
        assertTrue(inGame());
        // With relogin on and a bot screen set, a lost connection starts `GameController` instead
        // of returning to the menu.
        Player.settingFlag15 = true; // relogin on
        AutoBot.currentScreen = new KeepAliveScreen();
        try {
            server.destroy();
            server.waitFor();
            // `running` turning true shows the reconnect began while the stub was down.
            assertTrue(Emulator.waitFor(() -> GameController.running, 10000));
            startServer();
            // The new stub's log starts empty, so the whole log belongs to this test.
            mark = 0;
            // Relogin picks the account's first character, "Knight", and may retry for a while,
            // hence the 30 seconds.
            assertTrue(Emulator.waitFor(() -> log.toString().contains("selectCharacter \"Knight\""), 30000));
            assertTrue(logged("login \"tester1\" \"pass12\""));
            assertTrue(inGame());
            // `running` clears once the character is back in the game.
            assertTrue(Emulator.waitFor(() -> !GameController.running, 10000));
        } finally {
            // Cleared in `finally` so later tests do not relogin on a dropped connection.
            AutoBot.currentScreen = null;
            Player.settingFlag15 = false;
        }
    }

    @Test
    public void lostConnectionWithoutTheBotReturnsToTheMenuAndAFailedOneShowsAnError() throws Exception {
        logIn("tester1", "pass12");
        assertTrue(shown(MainMenu.getInstance()));
        tapFirstCharacter();
        assertTrue(inGame());
        server.destroy();
        server.waitFor();
        try {
            assertTrue(shown(GameScreen.gameState));
            // Without the bot no reconnect starts.
            assertFalse(GameController.running);
            assertTrue(Emulator.waitFor(() -> !SocketSession.getInstance().isConnected(), 5000)); // dropped after the reset is asked for
            press(-5); // "continue" while the server is down
            // The box shown while connecting; the wait below needs a different box carrying the
            // error id.
            MenuItem2 loading = GameScreen.textScreen.mainLayer;
            assertTrue(Emulator.waitFor(() -> GameScreen.overlay == GameScreen.textScreen && GameScreen.textScreen.mainLayer != loading
                    && GameScreen.textScreen.mainLayer.actionId == 8882, 5000));
            assertFalse(SocketSession.getInstance().isConnected());
        } finally {
            // Restarted even when a check fails, so the following tests still have a server.
            startServer();
        }
    }
}
