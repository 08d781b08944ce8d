/*
 * Shares one test game server and a login into its world among the bot's test classes. startServer
 * picks a free port once and writes a copy of stubs/world.txt with Knight's potion counts raised
 * and any requested line swaps. runServer launches GameServer.java on that port as a separate Java
 * process, whose output fills LOG and TIMES. enterWorld and typeIn log in through GameMenu, tap a
 * character on MainMenu and wait until the game screen, the spawn and the bot's start are done;
 * enterWorld reuses a world already entered when everything still matches. The other helpers read
 * private fields by reflection, start bot tasks and search the server log from a mark, and
 * leaveTheWorld ends the process after each class.
 */
package game.core;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.Predicate;

import org.junit.AfterClass;

/**
 * What the bot's test classes share: the stand-in game server (stubs/GameServer.java with stubs/world.txt) run as its
 * own process, its log ("IN #n cmd method fields" for what the program sent), and the way into its world as a user
 * goes (GameMenu login, a tap on the character). The licence check stays refused, so a task is started the way
 * AutoBot.pushScreen starts one once its check has passed.
 */
abstract class InWorld {
    /**
     * Chosen once by startServer and never reset, so every later server in this JVM listens on the
     * same port; 0 means none has been chosen yet.
     */
    static short port;
    /**
     * Every line the server process prints, appended by a reader thread; the Vector and the LOG
     * lock let the test thread read it meanwhile.
     */
    static final List<String> LOG = new Vector<>();
    /** When each line of LOG arrived. */
    static final List<Long> TIMES = new Vector<>();
    /**
     * The running server process, or null after leaveTheWorld; startServer uses it to skip a
     * second launch.
     */
    static Process server;

    // ------------------------------------------------------------------ the stand-in and the world

    /** Starts the stand-in unless it runs; its world is stubs/world.txt with the given lines replaced in pairs (old, new). */
    static void startServer(String... lines) throws Exception {
        if (server != null && server.isAlive()) {
            return;
        }
        // Tries ports upward from 20000 plus the nanoTime remainder and keeps the first one a
        // ServerSocket can bind. Try-with-resources closes that socket at once so the server can
        // bind the port. Once port is set, the loop never runs again.
        for (int p = 20000 + (int) (System.nanoTime() % 10000); port == 0; p++) {
            try (java.net.ServerSocket s = new java.net.ServerSocket(p)) {
                port = (short) p;
            } catch (Exception busy) {
            }
        }
        // the stand-in's world, with more potions for Knight: the bot's tests drink and discard some
        String world = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/world.txt")), "UTF-8")
                .replace("slot Knight 0 0 3 0", "slot Knight 0 0 20 0").replace("slot Knight 1 1 2 0", "slot Knight 1 1 20 0");
        // Both raised counts must be present, so a changed world.txt fails here instead of in a
        // test that drinks or discards.
        assertTrue("stubs/world.txt still gives Knight his potions", world.contains("slot Knight 0 0 20 0") && world.contains("slot Knight 1 1 20 0"));
        // Lines come in pairs, old then new; each old line must be in the world, and every
        // occurrence of it is replaced.
        for (int i = 0; i < lines.length; i += 2) {
            assertTrue("stubs/world.txt still has " + lines[i], world.contains(lines[i]));
            world = world.replace(lines[i], lines[i + 1]);
        }
        java.nio.file.Path file = java.nio.file.Paths.get("target/test-world.txt");
        java.nio.file.Files.write(file, world.getBytes("UTF-8"));
        server = runServer(port, file);
    }

    /** Runs the stand-in on the port with the world file; its log goes to LOG. */
    static Process runServer(short port, java.nio.file.Path world) throws Exception {
        // LOG's size before the launch, so the wait below only looks at this process's lines.
        int from = LOG.size();
        String javaBin = new File(System.getProperty("java.home"), "bin/java").getPath();
        // Runs GameServer.java through the java launcher's source-file mode with the program's
        // classes on the classpath; error output is merged so the reader sees it too.
        Process p = new ProcessBuilder(javaBin, "-cp", "target/classes", "stubs/GameServer.java", String.valueOf(port),
                world.toString()).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String l; (l = r.readLine()) != null; ) {
                    // Both lists grow under the LOG lock, so an index in LOG matches the same
                    // index in TIMES, and since() never copies between the two appends.
                    synchronized (LOG) {
                        TIMES.add(System.currentTimeMillis());
                        LOG.add(l);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon, so the reader never keeps the JVM alive; the shutdown hook ends the process if
        // the run stops without leaveTheWorld.
        reader.setDaemon(true);
        reader.start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        // The server signals readiness with a line starting with LISTEN and its port; the launch
        // and compile get up to 20 seconds.
        assertTrue(Emulator.waitFor(() -> since(from).stream().anyMatch(l -> l.startsWith("LISTEN " + port + " ")), 20000));
        return p;
    }

    /** Logs in as tester1 and enters the world as Knight (map 1, a field: three monsters, two items on the ground). */
    static void enterWorld() throws Exception {
        enterWorld("Knight", 0, 1);
    }

    /** Logs in as tester1 and enters the world as the character in the slot (Wizard, slot 1: the town, map 0). */
    static void enterWorld(String name, int slot, int map) throws Exception {
        enterWorld("tester1", "pass12", name, slot, map);
    }

    /** Logs in to the account and enters the world as the character in the slot, on the map (-1: wherever he is, afresh). */
    static void enterWorld(String account, String password, String name, int slot, int map) throws Exception {
        startServer();
        Emulator.start();
        Player me = Player.getLocal();
        // An entered world is reused only if the same character plays on this server's port, the
        // connection is up, the game screen shows and the map matches.
        if (me != null && name.equals(me.name) && GameMidlet.appId == port && SocketSession.getInstance().isConnected()
                && GameScreen.currentScreen == AbilityTable.gameScreen && Settings2.mapId == map) {
            return;
        }
        // the list of the account logged in before may still be up for a moment; on a busy machine a login that
        // crossed the old connection's end is tried once more
        for (int attempt = 1; ; attempt++) {
            // Each attempt drops the bot's task, stops the controller and disconnects, so the
            // login runs on a fresh connection.
            AutoBot.currentScreen = null;
            GameController.running = false;
            SocketSession.getInstance().disconnect();
            Emulator.openGameMenu(new String[] {"Local"}, new String[] {"socket://127.0.0.1"}, new short[] {port});
            GameMenu.playerName = account;
            GameMenu.playerPassword = password;
            GameScreen.gameState.onAction(1003, null);
            // The wait needs the list to show the named character at the slot; a second failed
            // attempt ends the test.
            if (Emulator.waitFor(() -> GameScreen.currentScreen == MainMenu.getInstance() && MainMenu.getInstance().levelNames != null
                    && MainMenu.getInstance().levelNames.length > slot && name.equals(MainMenu.getInstance().levelNames[slot]), 10000)) {
                break;
            }
            assertTrue("the account's characters are listed after a login", attempt < 2);
        }
        // a tap on the character's slot of the list
        int x = intField(MainMenu.getInstance(), "itemsX") + slot * (intField(MainMenu.getInstance(), "itemWidth")
                + intField(MainMenu.getInstance(), "spacing")) + 5;
        int y = intField(MainMenu.getInstance(), "itemsY") + 5;
        GameCanvas.instance.pointerPressed(x, y);
        Emulator.waitFor(() -> MainMenu.getInstance().cursor == slot, 2000); // a frame takes the press; a release before it keeps slot 0
        GameCanvas.instance.pointerReleased(x, y);
        // A negative map accepts any map id.
        assertTrue(Emulator.waitFor(() -> GameScreen.currentScreen == AbilityTable.gameScreen && (map < 0 || Settings2.mapId == map)
                && Player.getLocal() != null && name.equals(Player.getLocal().name), 10000));
        assertTrue(Emulator.waitFor(Emulator::spawnDone, 5000)); // its end would close a dialog a test opens
        // AutoBot's private started flag is read by reflection; a failed read counts as not
        // started yet, and the wait keeps polling.
        assertTrue(Emulator.waitFor(() -> {
            try {
                return (Boolean) field("started");
            } catch (Exception e) {
                return false;
            }
        }, 3000));
    }

    /**
     * As a user logs in (the README's accounts): GameMenu's login entry, name and password typed, confirmed, then a tap
     * on the first character of the list. The bot reads its settings at its start; their record names are hidden and all
     * the same, so it reads them from where the login put the password.
     */
    static void typeIn(String account, String password, String name) throws Exception {
        // on a busy machine a login that crossed the previous connection's end is tried once more
        for (int attempt = 1; ; attempt++) {
            AutoBot.currentScreen = null;
            GameController.running = false;
            SocketSession.getInstance().disconnect();
            // Both are emptied before the menu opens, so the typed keys alone make up the account
            // and password.
            GameMenu.playerName = ""; // as at a fresh start: no account kept from before
            GameMenu.playerPassword = "";
            Emulator.openGameMenu(new String[] {"Local"}, new String[] {"socket://127.0.0.1"}, new short[] {port});
            // Each call sends its codes one key per two frames; the account and password go as
            // their char codes.
            keys(-2, -5);
            keys(account.chars().toArray());
            keys(-2);
            keys(password.chars().toArray());
            keys(-7, -5);
            if (Emulator.waitFor(() -> GameScreen.currentScreen == MainMenu.getInstance() && MainMenu.getInstance().levelNames != null
                    && MainMenu.getInstance().levelNames.length > 0 && name.equals(MainMenu.getInstance().levelNames[0]), 10000)) {
                break;
            }
            assertTrue("the account's characters are listed after a login", attempt < 2);
        }
        // Always the list's first slot, so the character must be the account's first.
        int x = intField(MainMenu.getInstance(), "itemsX") + 5, y = intField(MainMenu.getInstance(), "itemsY") + 5;
        GameCanvas.instance.pointerPressed(x, y);
        // The pause gives a frame time to take the press before the release.
        Thread.sleep(100);
        GameCanvas.instance.pointerReleased(x, y);
        assertTrue(Emulator.waitFor(() -> GameScreen.currentScreen == AbilityTable.gameScreen && Player.getLocal() != null
                && name.equals(Player.getLocal().name) && Settings2.mapId >= 0, 10000));
        assertTrue(Emulator.waitFor(Emulator::spawnDone, 5000));
        assertTrue(Emulator.waitFor(() -> {
            try {
                return (Boolean) field("started");
            } catch (Exception e) {
                return false;
            }
        }, 3000));
        OptionsScreen.loadSettings(); // what the bot's start reads (AutoBot.loadPanelState), whichever test ran first
    }

    /** Presses the keys one a frame; 0 presses nothing. */
    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            // A code of 0 is skipped without any wait.
            if (code != 0) {
                int frame = GameScreen.frameCounter;
                Emulator.press(code);
                Emulator.waitFor(() -> Math.abs(GameScreen.frameCounter - frame) >= 2, 2000); // each key on its own
            }
        }
    }

    static int intField(Object o, String name) throws Exception {
        // getDeclaredField looks only in the object's own class, not its superclasses, so the
        // field must be declared there.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    /** Fights where the player stands (the chat's Fighter) at x 24, where no monster is: a task that stays put. */
    static void standStill() throws Exception {
        // Puts the player at x 24, y 120, then resets AutoBot's dialogHandler Fighter before
        // making it the current task.
        Player.moveTo(24, 120);
        Fighter fighter = (Fighter) field("dialogHandler");
        fighter.reset();
        startTask(fighter);
    }

    /** Starts a task as AutoBot.pushScreen does once its licence check has passed. */
    static void startTask(AutoPlayer task) {
        // The task already running becomes the new task's partner, so the two are chained rather
        // than the old one being lost.
        task.partner = AutoBot.currentScreen;
        AutoBot.currentScreen = task;
    }

    static Object field(String name) throws Exception {
        // Only for static fields of AutoBot, which is why get is called with a null receiver.
        java.lang.reflect.Field f = AutoBot.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void setField(Class<?> c, String name, Object value) throws Exception {
        // Sets a static field of the given class, again with a null receiver.
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static int mark() {
        // A mark is LOG's size now; since(mark) then returns only what arrived after it.
        return LOG.size();
    }

    static List<String> since(int from) {
        // Copies under the lock so the reader thread cannot append during the copy.
        synchronized (LOG) {
            return new ArrayList<>(LOG.subList(from, LOG.size()));
        }
    }

    static boolean waitLog(int from, Predicate<String> line, long ms) throws Exception {
        // Polls a fresh copy of the lines after the mark until one matches or the time runs out.
        return Emulator.waitFor(() -> since(from).stream().anyMatch(line), ms);
    }

    static Predicate<String> in(String text) {
        // Matches lines for what the program sent, which start with IN, when they contain the text
        // after a space, as with "11 useItem 0".
        return l -> l.startsWith("IN ") && l.contains(" " + text);
    }

    /** The monster the stand-in's log says the bot attacked in the line, or -1. */
    static int attacked(String line) {
        // The marker is 19 characters long, so the substring starts at the monster's id: in "IN #4
        // 60 attackMonsters 2 1" it reads 2.
        int at = line.indexOf(" 60 attackMonsters ");
        return at < 0 ? -1 : Integer.parseInt(line.substring(at + 19).trim().split(" ")[0]);
    }

    static Object get(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static boolean alive(int monster) {
        Combatant c = Combatant.find(monster);
        // A monster counts as alive only when it is found, its health is above 0 and its state is
        // above 1.
        return c != null && c.health > 0 && c.state > 1;
    }

    @AfterClass
    public static void leaveTheWorld() throws Exception {
        AutoBot.currentScreen = null;
        SocketSession.getInstance().disconnect();
        GameScreen.clearOverlay();
        // server is set back to null so the next class's startServer launches a fresh process, on
        // the same port because port is kept.
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }
}
