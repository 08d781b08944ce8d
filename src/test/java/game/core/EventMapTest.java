package game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

/**
 * The event jobs against the stand-in game server: the boss route of maps 157-159, started by the auto-attack's
 * timer, and the raid/arena joins of maps 110/111, started by the chat words "nl" and "nw". The licence check
 * stays refused: the program readies the task and asks AutoBot.pushScreen for it, and the test then starts that task
 * as pushScreen does once its check has passed.
 */
public class EventMapTest extends InWorld {

    @After
    public void tearDown() throws Exception {
        AutoBot.currentScreen = null;
        if (Settings2.mapId == 2) {
            assertTrue("from the raid's town back to the field", Settings2.travelToLevel(1));
        }
        if (SettingsForm4.soundOn) {
            saveTimer(false, false, 0, 0);
        }
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
        Emulator.waitFor(() -> current() == GameCanvas.instance, 3000);
    }

    // ------------------------------------------------------------------ the way in

    /** Logs in afresh as raider and enters the world as Hunter (level 95) where he was (the field, map 1, at first). */
    static void enterAsHunter() throws Exception {
        enterAs("raider", "Hunter");
        assertTrue(Emulator.waitFor(() -> Settings2.mapId >= 0, 10000));
    }

    /**
     * As a user logs in (the README's account): GameMenu's login entry, name and password typed, confirmed, then a tap on
     * Hunter, the first of the list. The bot reads its settings at its start; their record names are hidden and all the
     * same, so it reads them from where the login put the password.
     */
    static void typeInAsHunter() throws Exception {
        startServer();
        Emulator.start();
        typeIn("raider", "pass12", "Hunter");
    }

    /** Logs in afresh and enters the world as the account's first character, wherever he is. */
    static void enterAs(String account, String name) throws Exception {
        enterWorld(account, "pass12", name, 0, -1);
    }

    /** Knight in the field (map 1), as the other bot tests have him. */
    static void enterAsKnight() throws Exception {
        if (Player.getLocal() == null || !"Knight".equals(Player.getLocal().name)) {
            enterAs("tester1", "Knight");
        }
        enterWorld();
    }

    static Object current() {
        return Display.getDisplay(GameMidlet.instance).getCurrent();
    }

    /** The event-timer form (menu 153) as the user fills it: timer (choice 1) and hub route (choice 4) at hour:minute. */
    static void saveTimer(boolean on, boolean hub, int hour, int minute) throws Exception {
        MenuController.getInstance().handleCommand(153, null);
        assertTrue(Emulator.waitFor(() -> current() instanceof SettingsForm4, 3000));
        Object form = current();
        ChoiceGroup options = (ChoiceGroup) get(form, "optionsGroup");
        options.setSelectedIndex(1, on);
        options.setSelectedIndex(4, hub);
        ((TextField) get(form, "rowCountField")).setString(String.valueOf(hour));
        ((TextField) get(form, "colCountField")).setString(String.valueOf(minute));
        ((SettingsForm4) form).commandAction((Command) get(form, "saveCommand"), (Displayable) form);
        assertTrue("back on the game screen", Emulator.waitFor(() -> current() == GameCanvas.instance, 3000));
    }

    /**
     * As the user does it: the timer set to this minute, the auto-attack where Hunter stands (menu 107), whose task
     * checks the timer on each pass.
     */
    static void setTimerAndAttack(boolean hub) throws Exception {
        // the route's calendar (RouteScheduler's time zone); not in the last seconds of a minute
        assertTrue(Emulator.waitFor(() -> RouteScheduler.getCalendarField(13) < 45, 20000));
        AutoBot.routeScheduler.lastType = -1;
        RouteScheduler.tradeScheduled = false;
        saveTimer(true, hub, RouteScheduler.getCalendarField(11), RouteScheduler.getCalendarField(12));
        assertTrue(SettingsForm4.soundOn);
        MenuController.getInstance().handleCommand(107, null);
        startTask(AutoBot.battleState);
    }

    /** At the timer's minute the attack's task readies the route and asks for it; the test starts it as pushScreen would. */
    static void timerReadiesTheRoute(boolean hub) throws Exception {
        assertTrue("back in the field", Settings2.travelToLevel(1));
        assertTrue("out of the event", Emulator.waitFor(() -> !AutoBot.isEventActive(), 3000));
        setTimerAndAttack(hub);
        RouteScheduler route = AutoBot.routeScheduler;
        assertTrue("the timer readies the route", Emulator.waitFor(() -> route.lastType == 157, 8000));
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            assertEquals("the route stays readied while the refused push is asked again", 157, route.lastType);
        }
        assertTrue(RouteScheduler.tradeScheduled);
        assertEquals(hub, RouteScheduler.useLoopRoute);
        assertTrue("the licence check refuses the push", AutoBot.currentScreen == AutoBot.battleState);
        AutoBot.currentScreen = null;
        startTask(route);
    }

    /** The lines from the one that took the player to the map on. */
    static List<String> onMap(List<String> lines, int map) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).endsWith(" to map " + map)) {
                return lines.subList(i, lines.size());
            }
        }
        return lines.subList(lines.size(), lines.size());
    }

    // ------------------------------------------------------------------ the boss route of maps 157-159

    /**
     * Job 9: the timer (hub route) starts the route from the field; it goes through the gate to 157, kills its boss
     * (type 199) and picks up the chest it leaves, then the same on 158 (type 200) and 159 (type 198).
     */
    @Test
    public void timerStartsTheBossRouteThroughMaps157To159() throws Exception {
        typeInAsHunter();
        int from = mark();
        timerReadiesTheRoute(true);
        for (int map = 157; map <= 159; map++) {
            final int m = map;
            assertTrue("to map " + m, waitLog(from, l -> l.endsWith("through the gate to map " + m), 30000));
            assertTrue("the boss of " + m + " is killed and its chest picked", Emulator.waitFor(() -> {
                List<String> here = onMap(since(from), m);
                int killed = indexOf(here, l -> l.contains(" monster 1 died, 1 drop(s)"));
                return killed >= 0 && indexOf(here.subList(killed, here.size()), l -> l.contains(" picked ")) >= 0;
            }, 30000));
        }
        assertTrue(Emulator.waitFor(() -> RouteScheduler.stepThreeDone, 10000));
        assertTrue(RouteScheduler.stepOneDone && RouteScheduler.stepTwoDone);
    }

    static int secondsLeft(String line) {
        int at = line.indexOf(" s left");
        return at < 0 ? -1 : Integer.parseInt(line.substring(line.lastIndexOf(' ', at - 1) + 1, at));
    }

    /**
     * The level route (the timer without the hub route) keeps to the event's clock: within the timer's hour it fights the
     * last boss (159) only in the event's last minute (less than 61 s left, as the stand-in counts it down).
     */
    @Test
    public void levelRouteFightsTheLastBossOnlyInTheEventsLastMinute() throws Exception {
        enterAsHunter();
        int from = mark();
        timerReadiesTheRoute(false);
        assertTrue(waitLog(from, l -> l.endsWith("through the gate to map 159"), 40000));
        assertTrue("the last boss dies", Emulator.waitFor(() -> onMap(since(from), 159).stream().anyMatch(l -> l.contains(" died, ")), 60000));
        List<String> last = onMap(since(from), 159);
        int attack = indexOf(last, in("60 attackMonsters"));
        int lastMinute = indexOf(last, l -> l.contains(" event on map 159, ") && secondsLeft(l) < 61);
        assertTrue(last.toString(), lastMinute >= 0 && attack > lastMinute);
    }

    /**
     * In the event (Hunter on 157, joined as the stand-in's MSG_EVENT says) the timer hands over to the main task
     * (AutoBot.showGameScreen) instead of the route: the trade is flagged and the main task restarted at the timer
     * form's hub map.
     */
    @Test
    public void inTheEventTheTimerRestartsTheMainTaskInsteadOfTheRoute() throws Exception {
        enterAsHunter();
        assertTrue(Settings2.travelToLevel(157));
        assertTrue("joined the event", Emulator.waitFor(() -> EventState.joined && Player.stamina > 0, 5000));
        ScriptTask main = (ScriptTask) field("mainScreen");
        main.lastType = -1;
        setTimerAndAttack(false);
        assertTrue("the main task is restarted", Emulator.waitFor(() -> main.lastType == SettingsForm4.scaleWidth, 8000));
        assertTrue(RouteScheduler.tradeScheduled);
        assertEquals("not the route", -1, AutoBot.routeScheduler.lastType);
    }

    /**
     * The main task's search of maps 157-159 (SettingsForm4.autoSave on), past its three stages: each map's boss stays
     * alive and is none the search may fight (a stage's type, flagged), so once all three have been looked at the
     * search is over.
     */
    @Test
    public void searchPastBossesItMayNotFightFinishes() throws Exception {
        enterAsHunter();
        assertTrue(Settings2.travelToLevel(157));
        assertTrue("the cave's boss", Emulator.waitFor(() -> alive(1), 10000));
        ScriptTask main = (ScriptTask) field("mainScreen");
        boolean autoSave = SettingsForm4.autoSave;
        SettingsForm4.autoSave = true;
        try {
            main.restart();
            java.util.Arrays.fill((boolean[]) get(main, "stepDone"), true);
            java.lang.reflect.Field arrived = ScriptTask.class.getDeclaredField("waitStart");
            arrived.setAccessible(true);
            arrived.setLong(main, 1L); // the 15 s on arriving are over
            startTask(main);
            assertTrue("the search is over", Emulator.waitFor(() -> {
                try {
                    return ((Integer) get(main, "phase")) == 2;
                } catch (Exception e) {
                    return false;
                }
            }, 30000));
        } finally {
            AutoBot.currentScreen = null;
            SettingsForm4.autoSave = autoSave;
            Settings2.travelToLevel(1);
        }
    }

    // ------------------------------------------------------------------ the raid and arena joins of maps 110/111

    /** Types a chat line on the game screen key by key and submits it with the fire key (as BotConsoleTest does). */
    static void type(String line) throws Exception {
        InputDialog.getInstance().inputField.setText("");
        InputDialog.getInstance().visible = false;
        for (int i = 0; i < line.length(); i++) {
            key(line.charAt(i));
        }
        assertEquals(line, InputDialog.getInstance().inputField.getText());
        key(-5);
    }

    static void key(int keyCode) throws InterruptedException {
        GameCanvas.instance.keyPressed(keyCode);
        GameCanvas.instance.keyReleased(keyCode);
        Thread.sleep(30);
    }

    /** The daily form (menu 1370) as the user fills it for the raid: timer off, the room, a player's name, map and zone. */
    static void saveRaid(int room, String name, int map, int zone) throws Exception {
        MenuController.getInstance().handleCommand(1370, null);
        assertTrue(Emulator.waitFor(() -> current() instanceof SettingsForm2, 3000));
        Object form = current();
        ((ChoiceGroup) get(form, "timerGroup")).setSelectedIndex(1, true);
        ((TextField) get(form, "delayField")).setString(String.valueOf(room));
        ((TextField) get(form, "textField")).setString(name);
        ((TextField) get(form, "valueAField")).setString(String.valueOf(map));
        ((TextField) get(form, "valueBField")).setString(String.valueOf(zone));
        ((SettingsForm2) form).commandAction((Command) get(form, "saveCommand"), (Displayable) form);
        assertTrue("back on the game screen", Emulator.waitFor(() -> current() == GameCanvas.instance, 3000));
        assertEquals(map, SettingsForm2.valueA);
    }

    /** Knight in the field (map 1), fighting where he stands; the typed chat word clears that task and readies its own. */
    static void typeWhileStandingStill(String word) throws Exception {
        standStill();
        type(word);
        assertTrue("the word clears the running task (the licence check refuses the new one)",
                Emulator.waitFor(() -> AutoBot.currentScreen == null, 3000));
    }

    static boolean staticFlag(Class<?> c, String name) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Job 14, "nl": from the field the task goes to the map and zone of the form (the Temple, where the raid's herald
     * stands) and registers with the herald (29: 0 5 1 0); when the raid starts the server takes it to the hall (110),
     * where it walks to the keeper and asks to join with its room (92: 3, room); in the arena (111) it waits until it
     * is sent back, and is then ready for the next one.
     */
    @Test
    public void nlRegistersForTheRaidAndJoinsTheArenaFromTheHall() throws Exception {
        enterAsKnight();
        saveRaid(7, "", 2, 0);
        int from = mark();
        typeWhileStandingStill("nl");
        startTask(AutoBot.sessionTask);
        assertTrue("registers in the Temple", waitLog(from, in("29 npcAction 0 5 1 0"), 20000));
        assertTrue(waitLog(from, l -> l.endsWith(" taken to map 110"), 8000));
        assertTrue("walks to the keeper", waitLog(from, in("1 move 120 120"), 5000));
        assertTrue(waitLog(from, in("92 sendShortStringB 3 \"7\""), 8000));
        assertTrue(Emulator.waitFor(() -> Settings2.mapId == 111, 5000));
        assertTrue(Emulator.waitFor(() -> staticFlag(SessionTask.class, "inSubSequence"), 3000));
        assertTrue("sent back after the arena", Emulator.waitFor(() -> Settings2.mapId == 2, 15000));
        assertTrue(Emulator.waitFor(() -> !staticFlag(SessionTask.class, "inSequence"), 3000));
        assertEquals("registered once", 1, since(from).stream().filter(in("29 npcAction")).count());
    }

    /**
     * Job 14, "nw": at the map and zone of the form (the Temple) the task stands on the arena master (npc kind 0) and
     * challenges the named player there (92: 2, name); both are taken to the hall, it joins the arena from there (92: 3, room), waits out the
     * arena's first minute and then fights the named player (61).
     */
    @Test
    public void nwChallengesTheNamedPlayerAndFightsHimInTheArena() throws Exception {
        enterAsKnight();
        saveRaid(7, "Pilgrim", 2, 0);
        int from = mark();
        typeWhileStandingStill("nw");
        startTask(AutoBot.networkHandler);
        assertTrue("stands on the arena master", waitLog(from, in("1 move 168 120"), 20000));
        assertTrue(waitLog(from, in("92 sendShortStringB 2 \"Pilgrim\""), 8000));
        assertTrue(waitLog(from, l -> l.endsWith(" taken to map 110"), 5000));
        assertTrue(waitLog(from, in("92 sendShortStringB 3 \"7\""), 8000));
        assertTrue(Emulator.waitFor(() -> Settings2.mapId == 111 && staticFlag(RetryStateMachine.class, "waiting"), 5000));
        assertTrue(GameController.findPlayerByName("Pilgrim") != null);
        Thread.sleep(1000);
        assertFalse("no fight in the arena's first minute", since(from).stream().anyMatch(in("61 attackPlayers")));
        // the arena's first minute gone by
        java.lang.reflect.Field stage = RetryStateMachine.class.getDeclaredField("stageStart");
        stage.setAccessible(true);
        stage.setLong(AutoBot.networkHandler, System.currentTimeMillis() - 60000L);
        assertTrue("fights the named player", waitLog(from, in("61 attackPlayers 78"), 5000));
        AutoBot.currentScreen = null;
        assertTrue("sent back after the arena", Emulator.waitFor(() -> Settings2.mapId == 2, 15000));
    }

    /** The challenge goes out only while the named player is on the map: with nobody of that name it never does. */
    @Test
    public void nwChallengesNobodyWhileTheNamedPlayerIsAway() throws Exception {
        enterAsKnight();
        saveRaid(7, "Nobody", 2, 0);
        int from = mark();
        typeWhileStandingStill("nw");
        startTask(AutoBot.networkHandler);
        assertTrue("stands on the arena master", waitLog(from, in("1 move 168 120"), 20000));
        Thread.sleep(6000);
        assertFalse(since(from).stream().anyMatch(in("92 ")));
        assertEquals(2, Settings2.mapId);
    }

    static int indexOf(List<String> lines, java.util.function.Predicate<String> p) {
        for (int i = 0; i < lines.size(); i++) {
            if (p.test(lines.get(i))) {
                return i;
            }
        }
        return -1;
    }
}
