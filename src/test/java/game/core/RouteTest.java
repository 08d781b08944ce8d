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
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * The daily trade route (job 12) against the stand-in game server. The licence check stays refused: the bot's loop
 * picks the route's task and asks AutoBot.pushScreen for it (refused), and the test then starts that task as
 * pushScreen does once its check has passed.
 */
public class RouteTest {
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
        java.nio.file.Path file = java.nio.file.Paths.get("target/route-world.txt");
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

    // ------------------------------------------------------------------ job 12: the daily trade route

    /** The trade-route form (menu 1809) as the user fills it: daily route on, receiver, hour:minute, map and zone. */
    private static void saveRoute(boolean on, String receiver, int hour, int minute, int map, int zone) throws Exception {
        MenuController.getInstance().handleCommand(1809, null);
        assertTrue(Emulator.waitFor(() -> javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance).getCurrent()
                instanceof ConnectionSettingsForm, 3000));
        Object form = javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance).getCurrent();
        ((javax.microedition.lcdui.ChoiceGroup) get(form, "enabledOptionGroup")).setSelectedIndex(0, on);
        ((javax.microedition.lcdui.TextField) get(form, "hostField")).setString(receiver);
        ((javax.microedition.lcdui.TextField) get(form, "addressField")).setString("");
        ((javax.microedition.lcdui.TextField) get(form, "firstValueField")).setString(String.valueOf(hour));
        ((javax.microedition.lcdui.TextField) get(form, "secondValueField")).setString(String.valueOf(minute));
        ((javax.microedition.lcdui.TextField) get(form, "thirdValueField")).setString(String.valueOf(map));
        ((javax.microedition.lcdui.TextField) get(form, "fourthValueField")).setString(String.valueOf(zone));
        ((ConnectionSettingsForm) form).commandAction((javax.microedition.lcdui.Command) get(form, "saveCommand"),
                (javax.microedition.lcdui.Displayable) form);
    }

    private static Object get(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static int today() {
        Calendar c = Calendar.getInstance();
        try {
            c.setTimeZone(TimeZone.getTimeZone((String) field("timeZoneId")));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return c.get(Calendar.DAY_OF_MONTH);
    }

    private static void routeOff() throws Exception {
        AutoBot.currentScreen = null;
        saveRoute(false, "", 0, 0, 22, 1);
        Settings.pendingKind = -1;
        Settings.currentScreen = null;
        Settings.savedIndex = -1;
    }

    /**
     * Job 12, the giver: with the route on at 0:00 and not yet run today, the loop parks the running task and picks
     * the route (pendingKind 0); the route then walks to the named receiver on the target map and zone, has nothing
     * listed to hand over, and gives the parked task back.
     */
    @Test
    public void dailyRouteWalksTheGiverToTheReceiverAndGivesTheTaskBack() throws Exception {
        try {
            standStill();
            Fighter fighter = (Fighter) AutoBot.currentScreen;
            assertTrue(Emulator.waitFor(() -> GameController.findPlayerByName("Stranger") != null, 3000));
            Settings.pendingKind = -1;
            saveRoute(true, "Stranger", 0, 0, Settings2.mapId, Settings2.zoneId);
            Settings.savedIndex = today() == 1 ? 2 : 1; // last run on another day
            assertTrue(Emulator.waitFor(() -> Settings.savedIndex == today() && Settings.currentScreen != null, 10000));
            assertSame("the running task is parked", fighter, Settings.currentScreen);
            assertEquals("the giver's route is picked", 0, Settings.pendingKind);
            int from = mark();
            RouteTask route = new RouteTask(Settings.maxLevel, Settings.settingsVersion, Settings.lastUser, Settings.getSecondaryIds());
            startTask(route);
            assertTrue("walks to the receiver", waitLog(from, in("1 move 200 120"), 5000));
            assertTrue("the parked task is back", Emulator.waitFor(() -> AutoBot.currentScreen == fighter, 5000));
            assertEquals(-1, Settings.pendingKind);
        } finally {
            routeOff();
        }
    }

    /**
     * The rules: the route runs once a day (after it ran, or when switched on after today's time, the loop leaves the
     * task alone), and when the named player is the local one the receiver's task is picked, not the giver's route.
     */
    @Test
    public void dailyRouteRunsOnceADayAndTheNamedPlayerReceives() throws Exception {
        try {
            standStill();
            Fighter fighter = (Fighter) AutoBot.currentScreen;
            Settings.pendingKind = -1;
            saveRoute(true, "Stranger", 0, 0, Settings2.mapId, Settings2.zoneId);
            Settings.savedIndex = -1; // switched on after 0:00 today: the first run is tomorrow
            Thread.sleep(800);
            assertSame(fighter, AutoBot.currentScreen);
            assertNull(Settings.currentScreen);

            Settings.pendingKind = -1;
            saveRoute(true, Player.getLocal().name, 0, 0, Settings2.mapId, Settings2.zoneId);
            Settings.savedIndex = today() == 1 ? 2 : 1;
            assertTrue(Emulator.waitFor(() -> Settings.savedIndex == today() && Settings.currentScreen != null, 10000));
            assertSame(fighter, Settings.currentScreen);
            Thread.sleep(500);
            assertEquals("the receiver's task, not the giver's route", -1, Settings.pendingKind);

            startTask(fighter); // given back; already run today: the loop leaves it
            Thread.sleep(800);
            assertSame(fighter, AutoBot.currentScreen);
        } finally {
            routeOff();
        }
    }

    // ------------------------------------------------------------------ job 11: the daily quest's alarm

    /** The daily-quest form (menu 1370) as the user fills it: timer on (choice 0) or off (1) at hour:minute. */
    private static void saveAlarm(boolean on, int hour, int minute) throws Exception {
        MenuController.getInstance().handleCommand(1370, null);
        assertTrue(Emulator.waitFor(() -> javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance).getCurrent()
                instanceof SettingsForm2, 3000));
        Object form = javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance).getCurrent();
        ((javax.microedition.lcdui.ChoiceGroup) get(form, "timerGroup")).setSelectedIndex(on ? 0 : 1, true);
        ((javax.microedition.lcdui.TextField) get(form, "alarmHourField")).setString(String.valueOf(hour));
        ((javax.microedition.lcdui.TextField) get(form, "alarmMinuteField")).setString(String.valueOf(minute));
        ((SettingsForm2) form).commandAction((javax.microedition.lcdui.Command) get(form, "saveCommand"),
                (javax.microedition.lcdui.Displayable) form);
    }

    /**
     * Job 11: with the alarm at 0:00 and the quest not yet run today, the loop readies the daily-quest task for a new
     * round and asks for it once that day (the refused licence check keeps the running task).
     */
    @Test
    public void dailyQuestAlarmReadiesTheQuestOnceADay() throws Exception {
        try {
            standStill();
            Fighter fighter = (Fighter) AutoBot.currentScreen;
            setField(AutoPlayer2.class, "retryRequested", false);
            saveAlarm(true, 0, 0);
            assertTrue(SettingsForm2.timerEnabled);
            setField(AutoBot.class, "cursorIndex", today() == 1 ? 2 : 1);
            assertTrue(Emulator.waitFor(() -> AutoBot.cursorIndex == today(), 3000));
            java.lang.reflect.Field retry = AutoPlayer2.class.getDeclaredField("retryRequested");
            retry.setAccessible(true);
            assertTrue("a new round is asked for", retry.getBoolean(null));
            retry.setBoolean(null, false);
            Thread.sleep(800);
            assertFalse("once a day", retry.getBoolean(null));
            assertSame(fighter, AutoBot.currentScreen);
        } finally {
            AutoBot.currentScreen = null;
            saveAlarm(false, 0, 0);
            AutoBot.cursorIndex = -1;
        }
    }
}
