package game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * The in-game bot menu (MenuController) on the game screen: its roots opened through the soft keys and the
 * command the menu items send, the on/off switches and the number inputs with what they save to RMS.
 * The game screen is opened as the program does once a character is in the world (AbilityTable.activate).
 * The RMS key names are hidden strings ("" at run time); each test gives them names of its own.
 */
public class MenuTest {

    @Before
    public void onTheGameScreen() throws Exception {
        Emulator.start();
        GameController.running = false;
        InputDialog.getInstance().visible = false;
        GameScreen.messageBox.visible = false;
        GameScreen.clearOverlay();
        AbilityTable.getInstance().activate();
        assertTrue(Emulator.waitFor(() -> GameScreen.currentScreen == AbilityTable.gameScreen, 5000));
    }

    private static void press(int key) throws InterruptedException {
        Emulator.press(key);
        int frame = GameScreen.frameCounter;
        Emulator.waitFor(() -> Math.abs(GameScreen.frameCounter - frame) >= 2, 2000);
    }

    private static int[] shownIds() throws Exception {
        Field f = Dialog.class.getDeclaredField("items");
        f.setAccessible(true);
        SyncVector items = (SyncVector) f.get(GameScreen.messageBox);
        int[] ids = new int[items.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((MenuItem2) items.elementAt(i)).actionId;
        }
        return ids;
    }

    private static String key(String name, String value) throws Exception {
        Field f = MenuController.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
        RMS.deleteRMS(value);
        return value;
    }

    private static void command(int id) {
        AbilityTable.getInstance().handleAction(id, null);
    }

    @Test
    public void eachRootOpensItsItemsAndTheDialogPicksOne() throws Exception {
        AutoBot.currentScreen = null;
        AutoBot.actionLimit = 0;
        // left soft key: the main menu; down to the third entry, the modes (136), fire opens the modes
        press(-6);
        assertTrue(Emulator.waitFor(() -> GameScreen.messageBox.visible, 3000));
        assertEquals(106, shownIds()[0]);
        assertEquals(25, shownIds().length);
        int first = GameScreen.hasPointer ? -1 : 0; // a touch screen starts with no entry selected
        assertEquals(first, GameScreen.messageBox.selectedIndex);
        for (int i = first; i < 2; i++) {
            press(-2);
        }
        assertEquals(2, GameScreen.messageBox.selectedIndex);
        press(-5);
        assertTrue(Emulator.waitFor(() -> GameScreen.messageBox.visible && GameScreen.messageBox.selectedIndex == first, 3000));
        assertEquals(1360, shownIds()[0]);
        press(-1); // up wraps to the last mode
        assertEquals(3, GameScreen.messageBox.selectedIndex);
        press(-6); // the left soft key picks too
        assertTrue(Emulator.waitFor(() -> AutoBot.actionLimit == 3, 3000));
        assertFalse(GameScreen.messageBox.visible);
        assertSame(GameScreen.textScreen, GameScreen.overlay); // the notice of the new mode; fire closes it
        press(-5);
        assertTrue(Emulator.waitFor(() -> GameScreen.overlay == null, 3000));

        // right soft key: the system menu; the right soft key closes it again
        press(-7);
        assertTrue(Emulator.waitFor(() -> GameScreen.messageBox.visible, 3000));
        assertEquals(128, shownIds()[0]);
        press(-7);
        assertTrue(Emulator.waitFor(() -> !GameScreen.messageBox.visible, 3000));
        assertSame(AbilityTable.gameScreen, GameScreen.currentScreen);

        // the other roots, as a menu item sends them (MenuItem2.fireAction -> AbilityTable.handleAction)
        int[][] roots = {{1272, 158, 9}, {1800, 7777, 17}, {1217, 1111, 5}};
        for (int[] root : roots) {
            command(root[0]);
            assertTrue(GameScreen.messageBox.visible);
            assertEquals(root[1], shownIds()[0]);
            assertEquals(root[2], shownIds().length);
            press(-7);
            assertTrue(Emulator.waitFor(() -> !GameScreen.messageBox.visible, 3000));
        }
    }

    @Test
    public void switchesFlipTheirSettingAndStoreIt() throws Exception {
        String k123 = key("keyFlag123", "mt.flag123");
        String k125 = key("keyFlag125", "mt.flag125");
        String k135 = key("keyFlag135", "mt.flag135");
        String k136 = key("keyMode136", "mt.mode136");
        AutoBot.optionEnabled = false;
        AutoBot.autoEatEnabled = true;
        AutoBot.silentOptionEnabled = false;
        command(123);
        command(125);
        command(135);
        assertTrue(AutoBot.optionEnabled);
        assertFalse(AutoBot.autoEatEnabled);
        assertTrue(AutoBot.silentOptionEnabled);
        assertEquals(1, RMS.readInt(k123));
        assertEquals(-1, RMS.readInt(k125));
        assertEquals(1, RMS.readInt(k135));
        command(123);
        assertFalse(AutoBot.optionEnabled);
        assertEquals(-1, RMS.readInt(k123));
        for (int mode = 0; mode < 4; mode++) {
            command(1360 + mode);
            assertEquals(mode, AutoBot.actionLimit);
            assertEquals(mode, RMS.readInt(k136));
        }
        GameScreen.clearOverlay();
    }

    @Test
    public void numberInputsSetTheirValueAndStoreIt() throws Exception {
        String k151 = key("keyPrefix15111", "mt.prefix15111");
        AutoBot.refreshIntervalMs = 700;
        command(151);
        assertSame(GameScreen.inputScreen, GameScreen.overlay);
        assertEquals("700", GameScreen.inputScreen.inputField.getText());
        GameScreen.inputScreen.inputField.setText("5000");
        press(-5); // OK
        assertTrue(Emulator.waitFor(() -> GameScreen.overlay == null, 3000));
        assertEquals(5000L, AutoBot.refreshIntervalMs);
        assertEquals("5000", RMS.readString(k151));

        // each input reads the field it opened and saves under its own key
        String k152 = key("keyCount15211", "mt.count15211");
        String k126 = key("keyCount1261", "mt.count1261");
        String k127 = key("keyFlag12701", "mt.flag12701");
        String k160 = key("keyMemoryLimit", "mt.memory");
        String k150 = key("keyTimeout", "mt.timeout");
        String k157 = key("keyFieldNum", "mt.fieldnum");
        int delay = AutoBot.frameDelay;
        Object[][] inputs = {{152, 15211, "42", k152}, {126, 1261, "43", k126}, {12700, 12701, "30", k127},
                {1600, 16001, "44", k160}, {150, 15011, "45", k150}, {1575, 1576, "46", k157}, {121, 1211, "47", null},
                {122, 1221, "48", null}};
        for (Object[] in : inputs) {
            command((Integer) in[0]);
            assertSame(GameScreen.inputScreen, GameScreen.overlay);
            assertEquals(in[1], GameScreen.inputScreen.mainLayer.actionId);
            GameScreen.inputScreen.inputField.setText((String) in[2]);
            command((Integer) in[1]);
            assertNull(GameScreen.overlay);
            if (in[3] != null) {
                assertEquals(in[2], RMS.readString((String) in[3]));
            }
        }
        assertEquals(42L, AutoBot.nextEventTime);
        assertEquals(43L, AutoBot.lastCheckTime3);
        assertEquals(30, AutoBot.frameDelay);
        assertEquals(44, MemoryStats.memoryLimitMinutes);
        assertEquals(45L, MenuController.timeoutMs);
        assertEquals(46, AutoBot.fieldNumber);
        assertEquals(47, AutoBot.lastSelected);
        assertEquals(48, AutoBot.lastSlot);
        AutoBot.frameDelay = delay;
    }

    @Test
    public void rejectedInputKeepsTheSetting() throws Exception {
        String k160 = key("keyMemoryLimit", "mt.memory");
        String k151 = key("keyPrefix15111", "mt.prefix15111");
        String k157 = key("keyFieldNum", "mt.fieldnum");
        MemoryStats.memoryLimitMinutes = 20;
        for (String text : new String[] {"abc", "0", "-5"}) {
            command(1600);
            GameScreen.inputScreen.inputField.setText(text);
            command(16001);
            assertEquals(20, MemoryStats.memoryLimitMinutes);
            assertNull(RMS.readString(k160));
            assertNull(GameScreen.overlay);
        }
        // letters for the refresh interval: the old value stays and is stored again
        AutoBot.refreshIntervalMs = 900;
        command(151);
        GameScreen.inputScreen.inputField.setText("fast");
        command(15111);
        assertEquals(900L, AutoBot.refreshIntervalMs);
        assertEquals("900", RMS.readString(k151));
        // letters for the field number: nothing changes and the input stays open
        AutoBot.fieldNumber = 3;
        command(1575);
        GameScreen.inputScreen.inputField.setText("x");
        try {
            command(1576);
        } catch (NumberFormatException expected) {
        }
        assertEquals(3, AutoBot.fieldNumber);
        assertNull(RMS.readString(k157));
        assertSame(GameScreen.inputScreen, GameScreen.overlay);
        GameScreen.clearOverlay();
    }

    /** An emptied field number, or the repeat count's empty prompt confirmed as it opens, is refused: the input stays open. */
    @Test
    public void emptyNumberIsRefusedAndTheInputStaysOpen() throws Exception {
        String k157 = key("keyFieldNum", "mt.fieldnum");
        AutoBot.fieldNumber = 3;
        command(1575);
        GameScreen.inputScreen.inputField.setText("");
        command(1576);
        assertEquals(3, AutoBot.fieldNumber);
        assertNull(RMS.readString(k157));
        assertSame(GameScreen.inputScreen, GameScreen.overlay);
        AutoBot.waveTarget = 0;
        command(1574);
        assertEquals("", GameScreen.inputScreen.inputField.getText());
        command(1577);
        assertEquals(0, AutoBot.waveTarget);
        assertSame(GameScreen.inputScreen, GameScreen.overlay);
        GameScreen.clearOverlay();
    }
}
