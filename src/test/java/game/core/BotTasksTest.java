/*
 * Tests the bot's deposit-to-bag and stat-point options against the stub server, reading what the
 * client sends from the stub's log. Each test marks the log position first and then looks only at
 * lines after that mark, so lines from earlier tests never count. setUp re-enters the world with
 * no task running and the stat option off. Tasks are placed in the bot by hand through startTask
 * rather than through the menu, and every option a test turns on is turned off again in finally.
 */
package game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;

/**
 * The bot's deposit and stat-point tasks against the stand-in game server: what the bot sends is read from
 * the stand-in's log. The licence check stays refused, so a task is started as AutoBot.pushScreen starts one once
 * its check has passed.
 */
public class BotTasksTest extends InWorld {
    @Before
    public void setUp() throws Exception {
        enterWorld();
        AutoBot.currentScreen = null;
        // Every test starts with the stat option off; only the test that checks spending turns it
        // on.
        Player.settingFlag6 = false;
        Thread.sleep(150);
    }

    // ------------------------------------------------------------------ deposit into the bag

    /** The trade-route form (menu 1809) as the user fills it: the deposit option and the ids to deposit. */
    private static void saveDepositSettings(boolean on, String ids) throws Exception {
        // Menu 1809 shows the connection settings form; its option group, names field and save
        // command are private fields read by name.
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

    /** In town with the bag open, the deposit option puts the listed item types into the bag, once each. */
    @Test
    public void depositOptionPutsListedItemsIntoTheBagInTown() throws Exception {
        // Enters as Wizard, here on a town map where depositing is allowed.
        enterWorld("Wizard", 1, 0);
        AutoBot.currentScreen = null;
        try {
            // Requests the bag contents from the stub, which answers with a bag of 10 slots.
            ServerPacketSender.getInstance().sendByteN(4); // the bot's own bag request
            assertTrue(Emulator.waitFor(() -> Player.getLocal().bag != null, 3000));
            assertEquals(10, Player.getLocal().bag.length);
            int from = mark();
            saveDepositSettings(true, "1");
            // Saving the deposit option on is expected to set this flag.
            assertTrue(Settings.vibrationEnabled);
            standStill();
            // The item of type 1 in inventory slot 0 is deposited into bag slot 0, and the
            // inventory slot ends up empty.
            assertTrue(waitLog(from, in("17 deposit 0"), 5000));
            assertTrue(waitLog(from, l -> l.contains("deposited slot 0 to bag 0"), 3000));
            assertTrue(Emulator.waitFor(() -> Player.getLocal().inventory[0] == null && Player.getLocal().bag[0] != null
                    && Player.getLocal().bag[0].type.typeId == 1, 3000));
            Thread.sleep(800);
            // The 800 ms pause gives a repeated request time to show up; exactly one must exist.
            assertEquals("sent once", 1, since(from).stream().filter(in("17 deposit")).count());
        } finally {
            AutoBot.currentScreen = null;
            // Turns the option off with an empty id list, so later tests find it off.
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
            // The ids are a comma-separated list, here types 0 and 1; Knight's field map is not a
            // town, so no deposit request is expected.
            saveDepositSettings(true, "0,1");
            standStill();
            Thread.sleep(1200);
            assertFalse(since(from).stream().anyMatch(in("17 deposit")));
        } finally {
            AutoBot.currentScreen = null;
            saveDepositSettings(false, "");
        }
    }

    // ------------------------------------------------------------------ stat points

    /** With the saved stat option on (settingFlag6) and the quest task running, the bot spends the stand-in's points. */
    @Test
    public void statOptionSpendsTheServersPointsDuringTheQuest() throws Exception {
        // The stub hands the character 5 unspent points on entry.
        assertTrue("the stand-in's points arrived", Emulator.waitFor(() -> Player.getLocal().pendingAmount == 5, 3000));
        int from = mark();
        Player.settingFlag6 = true;
        startTask(new AutoActionTask()); // menu 1112 after the check
        // All 5 points go to stat 0 in a single request, which the stub then logs as " stat 0 +5".
        assertTrue(waitLog(from, in("-30/-109 sendByteShortB 0 5"), 8000));
        assertTrue(waitLog(from, l -> l.contains(" stat 0 +5"), 3000));
        assertTrue(Emulator.waitFor(() -> Player.getLocal().pendingAmount == 0, 3000));
        Thread.sleep(1500);
        // A 1.5 s pause follows, and the request count must still be one.
        assertEquals("spent once", 1, since(from).stream().filter(in("-30/-109")).count());
    }

    /** Without the option, or outside the quest task, the points stay. */
    @Test
    public void pointsStayWithoutTheOptionOrTheQuestTask() throws Exception {
        int from = mark();
        // First phase: quest task running with the option off; second phase: option on with no
        // task. Neither phase may send a stat request.
        startTask(new AutoActionTask());
        Thread.sleep(1200);
        AutoBot.currentScreen = null;
        Player.settingFlag6 = true;
        standStill();
        Thread.sleep(1200);
        assertFalse(since(from).stream().anyMatch(in("-30/-109")));
    }
}
