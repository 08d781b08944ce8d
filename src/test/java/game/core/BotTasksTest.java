package game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * The bot, part 2 (jobs 15, 16, 27, 12, 11) against the stand-in game server: what the bot sends is read from
 * the stand-in's log. The licence check stays refused, so a task is started as AutoBot.pushScreen starts one once
 * its check has passed.
 */
public class BotTasksTest {
    private static short port;
    private static final List<String> LOG = new Vector<>();
    /** When each line of LOG arrived. */
    private static final List<Long> TIMES = new Vector<>();
    private static Process server;

    // ------------------------------------------------------------------ the stand-in and the world

    private static void startServer() throws Exception {
        if (server != null && server.isAlive()) {
            return;
        }
        for (int p = 20000 + (int) (System.nanoTime() % 10000); port == 0; p++) {
            try (java.net.ServerSocket s = new java.net.ServerSocket(p)) {
                port = (short) p;
            } catch (Exception busy) {
            }
        }
        String javaBin = new File(System.getProperty("java.home"), "bin/java").getPath();
        // the stand-in's world, with more potions for Knight: the bot's tests drink and discard some
        String world = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/world.txt")), "UTF-8")
                .replace("slot Knight 0 0 3 0", "slot Knight 0 0 20 0").replace("slot Knight 1 1 2 0", "slot Knight 1 1 20 0");
        assertTrue("stubs/world.txt still gives Knight his potions", world.contains("slot Knight 0 0 20 0") && world.contains("slot Knight 1 1 20 0"));
        java.nio.file.Path file = java.nio.file.Paths.get("target/bottasks-world.txt");
        java.nio.file.Files.write(file, world.getBytes("UTF-8"));
        Process p = new ProcessBuilder(javaBin, "-cp", "target/classes", "stubs/GameServer.java", String.valueOf(port),
                file.toString()).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String l; (l = r.readLine()) != null; ) {
                    synchronized (LOG) {
                        TIMES.add(System.currentTimeMillis());
                        LOG.add(l);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        server = p;
        assertTrue(Emulator.waitFor(() -> LOG.stream().anyMatch(l -> l.startsWith("LISTEN")), 20000));
    }

    /** Logs in as tester1 and enters the world as Knight (map 1, a field: three monsters, two items on the ground). */
    private static void enterWorld() throws Exception {
        enterWorld("Knight", 0, 1);
    }

    /** Logs in as tester1 and enters the world as the character in the slot (Wizard, slot 1: the town, map 0). */
    private static void enterWorld(String name, int slot, int map) throws Exception {
        startServer();
        Emulator.start();
        Player me = Player.getLocal();
        if (me != null && name.equals(me.name) && GameMidlet.appId == port && SocketSession.getInstance().isConnected()
                && GameScreen.currentScreen == AbilityTable.gameScreen && Settings2.mapId == map) {
            return;
        }
        AutoBot.currentScreen = null;
        GameController.running = false;
        SocketSession.getInstance().disconnect();
        Emulator.openGameMenu(new String[] {"Local"}, new String[] {"socket://127.0.0.1"}, new short[] {port});
        GameMenu.playerName = "tester1";
        GameMenu.playerPassword = "pass12";
        GameScreen.gameState.onAction(1003, null);
        assertTrue(Emulator.waitFor(() -> GameScreen.currentScreen == MainMenu.getInstance(), 10000));
        // a tap on the character's slot of the list
        int x = intField(MainMenu.getInstance(), "itemsX") + slot * (intField(MainMenu.getInstance(), "itemWidth")
                + intField(MainMenu.getInstance(), "spacing")) + 5;
        int y = intField(MainMenu.getInstance(), "itemsY") + 5;
        GameCanvas.instance.pointerPressed(x, y);
        Thread.sleep(100);
        GameCanvas.instance.pointerReleased(x, y);
        assertTrue(Emulator.waitFor(() -> GameScreen.currentScreen == AbilityTable.gameScreen && Settings2.mapId == map
                && Player.getLocal() != null && name.equals(Player.getLocal().name), 10000));
        assertTrue(Emulator.waitFor(() -> {
            try {
                return (Boolean) field("started");
            } catch (Exception e) {
                return false;
            }
        }, 3000));
    }

    private static int intField(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    /** Fights where the player stands (the chat's Fighter) at x 24, where no monster is: a task that stays put. */
    private static void standStill() throws Exception {
        Player.moveTo(24, 120);
        Fighter fighter = (Fighter) field("dialogHandler");
        fighter.reset();
        startTask(fighter);
    }

    /** Starts a task as AutoBot.pushScreen does once its licence check has passed. */
    private static void startTask(AutoPlayer task) {
        task.partner = AutoBot.currentScreen;
        AutoBot.currentScreen = task;
    }

    private static Object field(String name) throws Exception {
        java.lang.reflect.Field f = AutoBot.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void setField(Class<?> c, String name, Object value) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static int mark() {
        return LOG.size();
    }

    private static List<String> since(int from) {
        synchronized (LOG) {
            return new ArrayList<>(LOG.subList(from, LOG.size()));
        }
    }

    private static boolean waitLog(int from, Predicate<String> line, long ms) throws Exception {
        return Emulator.waitFor(() -> since(from).stream().anyMatch(line), ms);
    }

    private static Predicate<String> in(String text) {
        return l -> l.startsWith("IN ") && l.contains(" " + text);
    }

    /** The monster the stand-in's log says the bot attacked in the line, or -1. */
    private static int attacked(String line) {
        int at = line.indexOf(" 60 attackMonsters ");
        return at < 0 ? -1 : Integer.parseInt(line.substring(at + 19).trim().split(" ")[0]);
    }

    @Before
    public void setUp() throws Exception {
        enterWorld();
        AutoBot.currentScreen = null;
        Player.settingFlag6 = false;
        Thread.sleep(150);
    }

    @AfterClass
    public static void leaveTheWorld() throws Exception {
        AutoBot.currentScreen = null;
        Player.settingFlag6 = false;
        SocketSession.getInstance().disconnect();
        GameScreen.clearOverlay();
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    // ------------------------------------------------------------------ job 16: deposit into the bag

    /** The trade-route form (menu 1809) as the user fills it: the deposit option and the ids to deposit. */
    private static void saveDepositSettings(boolean on, String ids) throws Exception {
        MenuController.getInstance().handleCommand(1809, null);
        assertTrue(Emulator.waitFor(() -> javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance).getCurrent()
                instanceof ConnectionSettingsForm, 3000));
        Object form = javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance).getCurrent();
        javax.microedition.lcdui.ChoiceGroup option = (javax.microedition.lcdui.ChoiceGroup) get(form, "extraOptionGroup");
        option.setSelectedIndex(0, on);
        ((javax.microedition.lcdui.TextField) get(form, "nameField")).setString(ids);
        ((ConnectionSettingsForm) form).commandAction((javax.microedition.lcdui.Command) get(form, "saveCommand"),
                (javax.microedition.lcdui.Displayable) form);
    }

    private static Object get(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** In town with the bag open, the deposit option puts the listed item types into the bag, once each. */
    @Test
    public void depositOptionPutsListedItemsIntoTheBagInTown() throws Exception {
        enterWorld("Wizard", 1, 0);
        AutoBot.currentScreen = null;
        try {
            ServerPacketSender.getInstance().sendByteN(4); // the bot's own bag request
            assertTrue(Emulator.waitFor(() -> Player.getLocal().bag != null, 3000));
            assertEquals(10, Player.getLocal().bag.length);
            int from = mark();
            saveDepositSettings(true, "1");
            assertTrue(Settings.vibrationEnabled);
            standStill();
            assertTrue(waitLog(from, in("17 deposit 0"), 5000));
            assertTrue(waitLog(from, l -> l.contains("deposited slot 0 to bag 0"), 3000));
            assertTrue(Emulator.waitFor(() -> Player.getLocal().inventory[0] == null && Player.getLocal().bag[0] != null
                    && Player.getLocal().bag[0].type.typeId == 1, 3000));
            Thread.sleep(800);
            assertEquals("sent once", 1, since(from).stream().filter(in("17 deposit")).count());
        } finally {
            AutoBot.currentScreen = null;
            saveDepositSettings(false, "");
        }
    }

    /** Off a town or safe map (Knight's field), the option deposits nothing. */
    @Test
    public void depositOptionDoesNothingInTheField() throws Exception {
        try {
            ServerPacketSender.getInstance().sendByteN(4);
            assertTrue(Emulator.waitFor(() -> Player.getLocal().bag != null, 3000));
            int from = mark();
            saveDepositSettings(true, "0,1");
            standStill();
            Thread.sleep(1200);
            assertFalse(since(from).stream().anyMatch(in("17 deposit")));
        } finally {
            AutoBot.currentScreen = null;
            saveDepositSettings(false, "");
        }
    }

    // ------------------------------------------------------------------ job 27: stat points

    /** With the saved stat option on (settingFlag6) and the quest task running, the bot spends the stand-in's points. */
    @Test
    public void statOptionSpendsTheServersPointsDuringTheQuest() throws Exception {
        assertTrue("the stand-in's points arrived", Emulator.waitFor(() -> Player.getLocal().pendingAmount == 5, 3000));
        int from = mark();
        Player.settingFlag6 = true;
        startTask(new AutoActionTask()); // menu 1112 after the check
        assertTrue(waitLog(from, in("-30/-109 sendByteShortB 0 5"), 8000));
        assertTrue(waitLog(from, l -> l.contains(" stat 0 +5"), 3000));
        assertTrue(Emulator.waitFor(() -> Player.getLocal().pendingAmount == 0, 3000));
        Thread.sleep(1500);
        assertEquals("spent once", 1, since(from).stream().filter(in("-30/-109")).count());
    }

    /** Without the option, or outside the quest task, the points stay. */
    @Test
    public void pointsStayWithoutTheOptionOrTheQuestTask() throws Exception {
        int from = mark();
        startTask(new AutoActionTask());
        Thread.sleep(1200);
        AutoBot.currentScreen = null;
        Player.settingFlag6 = true;
        standStill();
        Thread.sleep(1200);
        assertFalse(since(from).stream().anyMatch(in("-30/-109")));
    }
}
