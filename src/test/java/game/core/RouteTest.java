/*
 * Tests the daily trade route and the daily-quest alarm by filling their menu forms through
 * reflection. Each test moves the loop's last-run day to another day (Settings.savedIndex for the
 * route, AutoBot.cursorIndex for the alarm), so the loop acts today, and then checks which task is
 * parked and which is picked. Because the licence check refuses, each test starts the picked task
 * itself with startTask. The finally blocks switch the forms off and reset the shared static
 * fields, because the loop keeps reading them between tests.
 */
package game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;

/**
 * The daily trade route against the stand-in game server. The licence check stays refused: the bot's loop
 * picks the route's task and asks AutoBot.pushScreen for it (refused), and the test then starts that task as
 * pushScreen does once its check has passed.
 */
public class RouteTest extends InWorld {
    @Before
    public void setUp() throws Exception {
        enterWorld();
        AutoBot.currentScreen = null;
        Player.settingFlag6 = false;
        Thread.sleep(150);
    }

    // ------------------------------------------------------------------ the daily trade route

    /** The trade-route form (menu 1809) as the user fills it: daily route on, receiver, hour:minute, map and zone. */
    private static void saveRoute(boolean on, String receiver, int hour, int minute, int map, int zone) throws Exception {
        // The form opens through its menu command, and the test waits up to 3 s for it to become
        // the current display before reading its private fields.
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

    /**
     * Returns the day of the month in the zone named by the timeZoneId field, so comparisons with
     * savedIndex and cursorIndex use the same calendar day as the loop. A reflection failure
     * becomes an unchecked exception, so the lambdas that call this need no throws clause.
     */
    private static int today() {
        Calendar c = Calendar.getInstance();
        try {
            c.setTimeZone(TimeZone.getTimeZone((String) field("timeZoneId")));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Once the loop has marked today as handled (a saved route's time, 0:00, has passed), the last run is put on another
     * day; set before the loop has marked it, the loop's mark could overwrite it.
     */
    private static void lastRunOnAnotherDay() throws Exception {
        // savedIndex leaves -1 once the loop marks a day. The test then picks a day that is surely
        // not today: 2 on the 1st, otherwise 1.
        assertTrue(Emulator.waitFor(() -> Settings.savedIndex != -1, 15000));
        Settings.savedIndex = today() == 1 ? 2 : 1;
    }

    /**
     * Switches the route off through the form and resets the pending kind, the parked task and the
     * last-run day, so the loop has nothing left to act on.
     */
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
            // The route walks to this name, so the player named Stranger must be known to the
            // lookup before the route is saved.
            assertTrue(Emulator.waitFor(() -> GameController.findPlayerByName("Stranger") != null, 3000));
            Settings.pendingKind = -1;
            saveRoute(true, "Stranger", 0, 0, Settings2.mapId, Settings2.zoneId);
            lastRunOnAnotherDay();
            // Both conditions must hold before the checks below: today marked in savedIndex, and
            // the running task parked in Settings.currentScreen.
            assertTrue(Emulator.waitFor(() -> Settings.savedIndex == today() && Settings.currentScreen != null, 20000));
            assertSame("the running task is parked", fighter, Settings.currentScreen);
            Emulator.waitFor(() -> Settings.pendingKind != -1, 5000); // parked first; then the loop clears pendingKind and its RouteTask sets it
            assertEquals("the giver's route is picked", 0, Settings.pendingKind);
            int from = mark();
            // The route is built from the saved route settings and started directly, in place of
            // the refused pushScreen.
            RouteTask route = new RouteTask(Settings.maxLevel, Settings.settingsVersion, Settings.lastUser, Settings.getSecondaryIds());
            startTask(route);
            // The move to 200 120 is the walk toward the receiver. With no item types listed, the
            // route then has nothing to hand over and ends.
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
            // For 800 ms the loop must neither park nor replace the running task, because today's
            // time has already passed and savedIndex is -1.
            Thread.sleep(800);
            assertSame(fighter, AutoBot.currentScreen);
            assertNull(Settings.currentScreen);

            Settings.pendingKind = -1;
            // Naming the local player makes this client the receiver. The loop still parks the
            // running task but picks no giver's route, so pendingKind stays -1.
            saveRoute(true, Player.getLocal().name, 0, 0, Settings2.mapId, Settings2.zoneId);
            lastRunOnAnotherDay();
            assertTrue(Emulator.waitFor(() -> Settings.savedIndex == today() && Settings.currentScreen != null, 20000));
            assertSame(fighter, Settings.currentScreen);
            Thread.sleep(500);
            assertEquals("the receiver's task, not the giver's route", -1, Settings.pendingKind);

            Emulator.waitFor(() -> AutoBot.currentScreen == null, 3000); // the loop clears the running task after parking it
            startTask(fighter); // given back; already run today: the loop leaves it
            Thread.sleep(800);
            assertSame(fighter, AutoBot.currentScreen);
        } finally {
            routeOff();
        }
    }

    // ------------------------------------------------------------------ the daily quest's alarm

    /** The daily-quest form (menu 1370) as the user fills it: timer on (choice 0) or off (1) at hour:minute. */
    private static void saveAlarm(boolean on, int hour, int minute) throws Exception {
        // Choice 0 of timerGroup turns the alarm on and choice 1 turns it off. Saving sets
        // cursorIndex to -1, which the test below waits on.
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
            // retryRequested is cleared first, so only a request made during this test can set it.
            setField(AutoPlayer2.class, "retryRequested", false);
            saveAlarm(true, 0, 0);
            assertTrue(SettingsForm2.timerEnabled);
            // the save set cursorIndex to -1; the loop's first look after it sets it to today's day
            assertTrue(Emulator.waitFor(() -> AutoBot.cursorIndex != -1, 3000));
            // The last run is moved to another day only after the loop's first look, so its next
            // look sees today as not yet run and writes today back.
            setField(AutoBot.class, "cursorIndex", today() == 1 ? 2 : 1);
            assertTrue(Emulator.waitFor(() -> AutoBot.cursorIndex == today(), 3000));
            // retryRequested is a private static flag, so it is read and reset by reflection.
            java.lang.reflect.Field retry = AutoPlayer2.class.getDeclaredField("retryRequested");
            retry.setAccessible(true);
            // the loop marks the day first, then begins the round and asks for it
            assertTrue("a new round is asked for", Emulator.waitFor(() -> {
                try {
                    return retry.getBoolean(null);
                } catch (IllegalAccessException e) {
                    return false;
                }
            }, 5000));
            // After the first request the flag is reset. Any second request within the next 800 ms
            // would set it again and fail the once-a-day check.
            retry.setBoolean(null, false);
            Thread.sleep(800);
            assertFalse("once a day", retry.getBoolean(null));
            assertSame(fighter, AutoBot.currentScreen);
        } finally {
            AutoBot.currentScreen = null;
            // Switching the alarm off and putting cursorIndex back to -1 keeps the loop from
            // readying the quest in later tests.
            saveAlarm(false, 0, 0);
            AutoBot.cursorIndex = -1;
        }
    }
}
