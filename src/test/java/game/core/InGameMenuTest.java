/*
 * Drives the bot's menu with key presses on the in-game screen and, after each choice, checks the
 * static game state it changed. Every test first enters the world through InWorld. It then clears
 * the bot's task, the overlay, the message box, auto HP and both id lists, so its assertions start
 * from known values. The helpers chain: menu opens the box with one key and calls pick for each
 * id, pick finds the id's index through shownIds, and pickAt steps the selection there and fires.
 * Each key waits for frames, so the game handles one key before the next.
 */
package game.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;

/**
 * The bot menu's entries reached with keys on the in-game screen as Knight in the stand-in's world: the menu roots
 * (profile 1272, settings 1800, tools 1217) and the switches 125/135, the bag's slots with the pick and discard lists,
 * and the auto HP/MP settings of the settings root.
 */
public class InGameMenuTest extends InWorld {

    @Before
    public void inTheWorld() throws Exception {
        enterWorld();
        AutoBot.currentScreen = null;
        GameScreen.clearOverlay();
        GameScreen.messageBox.visible = false;
        Player.autoHpEnabled = false;
        // Both lists are filled with -1 so the bag test's index-based assertions start from empty
        // slots: the first type added shows up at index 0.
        java.util.Arrays.fill(AutoBot.blockedIds, (short) -1);
        java.util.Arrays.fill(AutoBot.blockedIds2, (short) -1);
    }

    private static void press(int key) throws InterruptedException {
        Emulator.press(key);
        // The counter must move by at least two frames, for up to 2 seconds, so the game has taken
        // this key before the next one. The wait's result is not checked, so a slow frame only
        // delays the caller.
        int frame = GameScreen.frameCounter;
        Emulator.waitFor(() -> Math.abs(GameScreen.frameCounter - frame) >= 2, 2000);
    }

    private static int[] shownIds() {
        SyncVector items;
        try {
            // Reads the message box's private items list by reflection and turns each MenuItem2
            // into its action id, in shown order. A reflection failure becomes an AssertionError
            // so the test fails at once.
            Field f = Dialog.class.getDeclaredField("items");
            f.setAccessible(true);
            items = (SyncVector) f.get(GameScreen.messageBox);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        int[] ids = new int[items.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((MenuItem2) items.elementAt(i)).actionId;
        }
        return ids;
    }

    /** Down (or up, which wraps round from the first entry to the last) to the entry at the index, then fire. */
    private static void pickAt(int index) throws Exception {
        assertTrue(Emulator.waitFor(() -> GameScreen.messageBox.visible, 3000));
        int count = shownIds().length;
        // Steps without waiting for frames and rechecks the selection after every press. Past the
        // middle it goes up and wraps: with 9 entries and index 6, 6 > 9 / 2 = 4, so three presses
        // go 0 to 8, 7, 6 instead of six presses down.
        while (GameScreen.messageBox.selectedIndex != index) {
            Emulator.press(index > count / 2 ? -1 : -2);
        }
        assertEquals(index, GameScreen.messageBox.selectedIndex);
        press(-5);
    }

    /** Down to the entry with the id, then fire. */
    private static void pick(int id) throws Exception {
        assertTrue(Emulator.waitFor(() -> GameScreen.messageBox.visible, 3000));
        int[] ids = shownIds();
        int at = 0;
        // An id the box does not show runs past the array's end, and the
        // ArrayIndexOutOfBoundsException fails the test.
        while (ids[at] != id) {
            at++;
        }
        pickAt(at);
    }

    /** The left soft key's bot menu, then the entries with the ids one after the other. */
    private static void menu(int... ids) throws Exception {
        press(-6);
        for (int id : ids) {
            pick(id);
        }
    }

    @Test
    public void rootsAndSwitchesAreInTheBotMenu() throws Exception {
        // Each row holds a root's id, the id of the first entry its list shows and how many
        // entries it shows.
        int[][] roots = {{1272, 158, 9}, {1217, 1111, 5}};
        for (int[] root : roots) {
            menu(root[0]);
            assertTrue(Emulator.waitFor(() -> GameScreen.messageBox.visible && shownIds()[0] == root[1], 3000));
            assertEquals(root[2], shownIds().length);
            press(-7);
        }
        // The switch's value is kept so a flip either way is detected and so it can be restored at
        // the end.
        boolean eat = AutoBot.autoEatEnabled;
        menu(125);
        assertTrue(Emulator.waitFor(() -> AutoBot.autoEatEnabled != eat, 3000));
        menu(1600);
        assertTrue(Emulator.waitFor(() -> GameScreen.overlay == GameScreen.inputScreen, 3000));
        assertEquals(16001, GameScreen.inputScreen.mainLayer.actionId);
        // Cleared so the next menu opens on the bare game screen rather than over the input
        // screen.
        GameScreen.clearOverlay();

        // the settings root and one of its forms
        menu(1800, 1801);
        Display display = Display.getDisplay(GameMidlet.instance);
        assertTrue(Emulator.waitFor(() -> display.getCurrent() instanceof SettingsForm6, 3000));
        // The settings form replaces the canvas on the display; putting the canvas back lets later
        // keys reach the game again.
        display.setCurrent(GameCanvas.instance);
        assertTrue(Emulator.waitFor(() -> display.getCurrent() == GameCanvas.instance, 3000));
        AutoBot.autoEatEnabled = eat;
    }

    @Test
    public void bagSlotsGoOnThePickAndDiscardLists() throws Exception {
        // the bag: Knight's red potions (slot 0, type 0), blue potions (slot 1, type 1), short sword (slot 2, type 2)
        menu(142);
        // Id 142 lists the bag's three slots. Index 1 picks the blue potions and opens their
        // submenu, whose first entry is 143 and which sets selectedSlot to that slot.
        assertTrue(Emulator.waitFor(() -> GameScreen.messageBox.visible && shownIds().length == 3, 3000));
        pickAt(1);
        assertTrue(Emulator.waitFor(() -> GameScreen.messageBox.visible && shownIds()[0] == 143, 3000));
        assertEquals(1, AbilityTable.selectedSlot);
        pick(145); // the pick list
        menu(142);
        pickAt(1);
        pick(147); // the discard list
        menu(142);
        pickAt(2);
        pick(1183); // the sword on the discard list too
        // The pick list holds only the blue potions' type 1. The discard list holds types 1 and 2
        // in the order they were added, and the rest stays -1.
        assertEquals(1, AutoBot.blockedIds[0]);
        assertEquals(-1, AutoBot.blockedIds[1]);
        assertArrayEquals(new short[] {1, 2, -1}, java.util.Arrays.copyOf(AutoBot.blockedIds2, 3));
        menu(142);
        pickAt(1);
        pick(110); // the blue potions' type among the bot's pending ids
        SyncVector pending = (SyncVector) field("pendingIds");
        assertTrue(pending.contains(new Integer(1)));
        // Emptied so the type does not stay among the bot's pending ids after this test.
        pending.removeAllElements();

        // the discard list: the potions' entry off the list, then the list closes up
        menu(1180);
        assertTrue(Emulator.waitFor(() -> GameScreen.messageBox.visible && shownIds().length == 2, 3000));
        pickAt(0);
        // 1181 clears the chosen entry to -1 in place. After 1182 the remaining type 2 moves to
        // the front, which is how the list closes up.
        pick(1181);
        assertArrayEquals(new short[] {-1, 2, -1}, java.util.Arrays.copyOf(AutoBot.blockedIds2, 3));
        menu(1180);
        pickAt(0);
        pick(1182);
        assertArrayEquals(new short[] {2, -1, -1}, java.util.Arrays.copyOf(AutoBot.blockedIds2, 3));
        // the pick list: the blue potions off it
        menu(1190);
        pickAt(0);
        pick(1191);
        assertEquals(-1, AutoBot.blockedIds[0]);
        // Removing the only pick-list entry leaves the message box closed.
        assertFalse(GameScreen.messageBox.visible);
    }

    @Test
    public void autoHpThresholdSetByKeysMakesTheBotDrink() throws Exception {
        // 1910 switches auto HP on; 1911 then opens the input screen for the percentage.
        menu(1800, 1910);
        assertTrue(Emulator.waitFor(() -> Player.autoHpEnabled, 3000));
        menu(1800, 1911);
        assertTrue(Emulator.waitFor(() -> GameScreen.overlay == GameScreen.inputScreen, 3000));
        for (int i = 0; i < 4; i++) {
            // Four presses of key 8 come before the digits; each digit then goes as its char code.
            press(8);
        }
        for (char c : "101".toCharArray()) {
            press(c);
        }
        press(-5);
        assertTrue(Emulator.waitFor(() -> GameScreen.overlay == null, 3000));
        // 101 lies above every percentage from 0 to 100, and the test then expects a drink from
        // the bot while it stands still.
        assertEquals(101, Player.hpThresholdPercent);
        // Marked before the task starts so only lines sent from here on count; on a timeout the
        // assertion message lists those lines.
        int from = mark();
        standStill();
        try {
            assertTrue(since(from).toString(), waitLog(from, in("11 useItem 0"), 4000)); // slot 0: the red potions
        } finally {
            // Reset even on failure so auto HP and the running task do not carry into the next
            // test.
            Player.autoHpEnabled = false;
            AutoBot.currentScreen = null;
        }
    }
}
