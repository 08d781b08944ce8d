/*
 * Runs the timed rounds from end to end. It sets the limits form to the next whole minute and
 * waits until the bot's loop records that day. It then checks that the licence gate left no task
 * running and starts the round task itself. Finally it reads the log until the twentieth round is
 * handed in and the task has cleared itself. The finally block clears the running task and
 * switches the round time off, so later tests start without it.
 */
package game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/**
 * Job 13, the timed rounds (menu 1804, LimitsForm; RoundRunner) against the stand-in's Round Master (stubs/world.txt,
 * part R): at the form's minute the bot readies its round task, which the licence gate refuses and which is then started
 * as pushScreen starts it after a passed check. Knight, on the field, dies his way home (400 px from the zone keeper),
 * goes to the Round Hall (map 27), takes each round there, hunts it on the Round Field, dies his way home again and
 * hands it in; the server's line after the 20th ends the task.
 */
public class RoundsTest extends InWorld {
    @Test
    public void timedRoundsRunTheirTwentyRoundsFromTheFormsMinute() throws Exception {
        enterWorld();
        Calendar c = BotConsoleTest.now();
        // From second 50 onwards the test sleeps 61 minus the second (11 s at :50), which lands
        // just past the next minute, so the minute added below is still ahead when the loop
        // checks.
        if (c.get(Calendar.SECOND) >= 50) { // the next minute must not begin while the form is filled in
            Thread.sleep((61 - c.get(Calendar.SECOND)) * 1000L);
            c = BotConsoleTest.now();
        }
        c.add(Calendar.MINUTE, 1);
        int day = c.get(Calendar.DAY_OF_MONTH);
        RoundRunner rounds = (RoundRunner) field("resourceLoader");
        int from = mark();
        try {
            BotConsoleTest.setRoundTime(true, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
            assertTrue("the rounds' minute", Emulator.waitFor(() -> AutoBot.timedEventDay == day, 70000));
            Thread.sleep(200);
            assertNull("pushScreen's licence gate", AutoBot.currentScreen);
            startTask(rounds);
            assertTrue(waitLog(from, l -> l.contains("round 20 handed in"), 180000));
            assertTrue("the server's last line ends the task", Emulator.waitFor(() -> AutoBot.currentScreen == null, 5000));
            assertEquals(20, since(from).stream().filter(l -> l.contains("round kill 1/1")).count());
            assertFalse(since(from).stream().anyMatch(l -> l.contains("round 21 taken")));
        } finally {
            AutoBot.currentScreen = null;
            BotConsoleTest.setRoundTime(false, 0, 0);
        }
    }
}
