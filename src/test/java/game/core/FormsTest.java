/*
 * Tests the bot's settings forms and name-list editors end to end on the emulated display. Each
 * test opens a form through an action id or a chat line, sets its items by reflection, and calls
 * the form's CommandListener with a Command read from one of its fields. It then sets the target
 * statics to other values and calls the loaders, so only what was written to the record stores can
 * make the assertions pass. Setup snapshots every static a test can touch and gives each
 * record-name field its own store name. Teardown deletes those stores and puts the snapshots back.
 * Every helper that switches screens polls Emulator.waitFor for up to 3000 ms, so screen changes
 * made off the test thread are seen before the next step.
 */
package game.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The bot's settings forms and name-list editors (in-game menu 7777, 1370-1371, 128, 153-154, 159,
 * 1801-1809, 138-141 and the chat commands that open forms), driven as a user does: open from the
 * menu entry or chat command, fill the items, fire the form's command, then read the values back with
 * the loader the program runs at start. The menu is behind the licence check, so the tests fire the
 * menu commands directly.
 *
 * The record names are hidden strings, all "" at run time, so every record would land in one store.
 * Each test gives every record name it touches its own name (as the hidden texts would), so a value
 * read back proves the loader reads the key the form wrote, in the same layout.
 */
public class FormsTest {
    /** class, field: the record names the forms and their loaders use. */
    private static final String[][] RECORD_NAMES = {
        {"TargetSettings", "storageKey"}, {"TargetSettings", "flagKey"}, {"PersistentFlags", "storeKey"},
        {"SettingsForm2", "storeKey"}, {"AutoBot", "keySettings"}, {"GameController", "settingsKey"},
        {"SettingsForm4", "mainFlagKey"}, {"SettingsForm4", "soundKey"}, {"SettingsForm4", "vibrateKey"},
        {"SettingsForm4", "hintsKey"}, {"SettingsForm4", "autoSaveKey"}, {"SettingsForm4", "storeKey"},
        {"SettingsForm4", "saveKey"}, {"SettingsForm5", "recordName"}, {"Constants", "settingsKey"},
        {"Constants", "modeKey"}, {"OptionsScreen", "storeKey"}, {"SettingsForm6", "recordName"},
        {"OptionsForm2", "storageKey"}, {"LimitsForm", "storageKey"}, {"SettingsForm", "recordName"},
        {"NumericSettingsForm", "storageKey"}, {"RangeSettingsForm", "storageKey"}, {"Settings", "storageKey"},
        {"AutoBot", "modeSettingsKey"}, {"AutoBot", "saveKey"}, {"AutoBot", "savedDataStoreName"},
        {"KeyValueStore", "storeKey"}, {"NameList", "storeName"}, {"NameListMenu", "storeName"},
        {"StringListScreen", "storeName"}, {"StringListEditor", "storeName"},
    };
    /** The auto-eat switch: written by the Constants form and menu 125, read by AutoBot at start. */
    private static final String[][] AUTO_EAT_RECORD = {
        {"Constants", "flagKey"}, {"MenuController", "keyFlag125"}, {"AutoBot", "keyAutoEat"},
    };
    /** The program values the forms change, put back after each test for the test classes that follow. */
    private static final String[] PROGRAM_VALUES = {
        "AutoBot.autoEatEnabled", "AutoBot.autoActionEnabled", "AutoBot.fontSize", "AutoBot.actionArg",
        "AutoBot.autoRecover", "AutoBot.pendingCounts", "AutoBot.active", "AutoBot.hoverIndex", "AutoBot.focusIndex",
        "AutoBot.timedEventDay", "AutoBot.mapIndex", "AutoBot.minX", "AutoBot.depthLimit", "AutoBot.activeLevel",
        "AutoBot.pendingCount", "AutoBot.comboCount", "AutoBot.listCursor", "AutoBot.listStart", "AutoBot.listEnd",
        "AutoBot.scheduleEnabled", "AutoBot.scheduleStartHour", "AutoBot.scheduleStartMinute",
        "AutoBot.scheduleEndHour", "AutoBot.scheduleEndMinute", "AutoBot.enabled2", "AutoBot.gameMode",
        "AutoBot.statusText", "AutoBot.items", "AutoBot.pendingIds", "AutoBot.activeQueue", "AutoBot.watchedIds",
        "AutoBot.eventCount", "AutoBot.eventIndex", "AutoBot.ejectOnPause", "AutoBot.cursorIndex",
        "GameConfig.customValue", "KeyValueStore.entries", "Settings.musicEnabled", "Settings.lastUser",
        "Settings.secondaryIds", "Settings.primaryIds", "Settings.vibrationEnabled", "Settings.lastScore",
        "Settings.bestScore", "Settings.maxLevel", "Settings.settingsVersion", "NameListMenu.items",
        "NameList.names", "StringListScreen.items", "StringListEditor.items", "Settings2.mapNames",
    };
    /** Classes whose static values all belong to the forms. */
    private static final String[] FORM_CLASSES = {
        "TargetSettings", "PersistentFlags", "SettingsForm2", "SettingsForm4", "SettingsForm5", "Constants",
        "OptionsScreen", "SettingsForm6",
    };

    /**
     * Non-null static values as they were before the test, keyed by field; leaveGame writes each
     * one back into its field.
     */
    private final Hashtable<Field, Object> saved = new Hashtable<>();
    /**
     * For Vector-valued fields, a copy of the contents taken when the field was kept. The saved
     * entry only brings back the same Vector object, whose elements a test may have cleared or
     * added to, so the contents need their own copy.
     */
    private final Hashtable<Field, Vector<?>> savedLists = new Hashtable<>();
    /**
     * Fields that held null when kept. They are tracked apart because Hashtable rejects null
     * values, so they cannot go into saved.
     */
    private final Vector<Field> nulls = new Vector<>();
    /**
     * Every store name that setup assigned, in order; leaveGame deletes each of them. The three
     * auto-eat fields each add "autoEat", so that name is listed three times.
     */
    private final Vector<String> recordNames = new Vector<>();
    /**
     * The local player from before setup, put back in teardown so later test classes see their own
     * player.
     */
    private Player previousLocal;

    @Before
    public void enterGame() throws Exception {
        // The emulator comes up before any reflection or display call, since toGame at the end of
        // setup already waits on the display.
        Emulator.start();
        // Snapshots every static, non-final field of the form classes. Final fields are skipped
        // because Field.set on a static final field throws, so they could not be restored anyway.
        for (String c : FORM_CLASSES) {
            for (Field f : Class.forName("game.core." + c).getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    keep(f);
                }
            }
        }
        // Each entry is split at its first dot: "AutoBot.fontSize" gives class game.core.AutoBot
        // and field fontSize. A name that no longer exists makes getDeclaredField throw, and setup
        // fails.
        for (String v : PROGRAM_VALUES) {
            int dot = v.indexOf('.');
            keep(Class.forName("game.core." + v.substring(0, dot)).getDeclaredField(v.substring(dot + 1)));
        }
        // Each record-name field gets its own value, for example TargetSettings.storageKey becomes
        // "TargetSettings.storageKey". Writes from different forms then land in different stores.
        // name() keeps the field first, so its earlier value comes back in teardown.
        for (String[] r : RECORD_NAMES) {
            name(r[0], r[1], r[0] + "." + r[1]);
        }
        // The three auto-eat keys share one name. What the Constants form writes under flagKey is
        // then what AutoBot reads under keyAutoEat, and the test fails if the two layouts
        // disagree.
        for (String[] r : AUTO_EAT_RECORD) {
            name(r[0], r[1], "autoEat");
        }
        // The local player is named "tester". The name-list test expects that name as the leader
        // once its form saves with mode 0.
        previousLocal = Player.getLocal();
        Player me = new Player();
        me.name = "tester";
        Player.setLocal(me);
        // A fresh 200-slot array. Settings2.mapNames is listed in PROGRAM_VALUES, so its earlier
        // array is put back after the test.
        Settings2.mapNames = new String[200];
        // Every test starts from the game canvas, which is also the screen assertBackInGame waits
        // for.
        toGame();
    }

    @After
    public void leaveGame() throws Exception {
        // Stores are deleted by the names kept in recordNames, so it does not matter that the name
        // fields still hold the test's names at this point.
        for (String name : recordNames) {
            RMS.deleteRMS(name);
        }
        // Puts back every non-null value, including each record-name field's earlier name and the
        // original Vector objects.
        for (java.util.Map.Entry<Field, Object> e : saved.entrySet()) {
            e.getKey().set(null, e.getValue());
        }
        // Fields that were null before the test are set back to null, even if the test gave them a
        // value.
        for (Field f : nulls) {
            f.set(null, null);
        }
        // This must run after the loop above. get(null) now returns the original Vector object,
        // which is cleared and refilled from its copy. Run earlier, it would refill whatever
        // Vector the test left in the field.
        for (java.util.Map.Entry<Field, Vector<?>> e : savedLists.entrySet()) {
            @SuppressWarnings("unchecked")
            Vector<Object> list = (Vector<Object>) e.getKey().get(null);
            list.removeAllElements();
            list.addAll(e.getValue());
        }
        // Restores the local player and shows the canvas again for the test class that follows.
        Player.setLocal(previousLocal);
        toGame();
    }

    @Test
    public void eachFormOpensFromItsMenuEntryOrChatCommand() throws Exception {
        // Action id paired with the exact form class it must show. assertSame on getClass means a
        // subclass or a wrapper screen fails the check.
        Object[][] menu = {
            {7777, OptionsForm.class}, {1370, SettingsForm2.class}, {1371, SettingsScreen.class},
            {153, SettingsForm4.class}, {154, SettingsForm5.class}, {128, Constants.class},
            {159, OptionsScreen.class}, {1801, SettingsForm6.class}, {1802, OptionsForm2.class},
            {1804, LimitsForm.class}, {1805, SettingsForm.class}, {1806, NumericSettingsForm.class},
            {1807, RangeSettingsForm.class}, {1808, NameListForm.class}, {1809, ConnectionSettingsForm.class},
        };
        for (Object[] m : menu) {
            assertSame("menu " + m[0], m[1], open((Integer) m[0]).getClass());
        }
        // Chat words paired with the form class each one must show. Each line goes through
        // AutoBot.tryProcessCommand.
        Object[][] chat = {
            {"hd", SettingsForm4.class}, {"cd", SettingsForm5.class}, {"ky", OptionsScreen.class},
            {"a", Constants.class}, {"cx", SettingsForm3.class}, {"dv", InfoForm.class}, {"cu", CustomizeForm.class},
        };
        for (Object[] c : chat) {
            assertSame("chat " + c[0], c[1], chat((String) c[0]).getClass());
        }
    }

    @Test
    public void optionsFormSavesTargetsAndFlagsThatLoadBackAtStart() throws Exception {
        Form f = open(7777);
        ChoiceGroup options = field(f, "optionGroup");
        // Choices 0, 2 and 4 are ticked and 1 is cleared. The assertions below check autoMode, the
        // flag record, musicOn, sfxOn and highScore against that selection.
        options.setSelectedIndex(0, true);
        options.setSelectedIndex(1, false);
        options.setSelectedIndex(2, true);
        options.setSelectedIndex(4, true);
        this.<TextField>field(f, "countField").setString("12");
        // The spaced list "3, 4,5" is accepted and reads back as the three ids 3, 4 and 5.
        this.<TextField>field(f, "idListField").setString("3, 4,5");
        this.<TextField>field(f, "limitField").setString("45");
        save(f, "saveCommand");
        assertBackInGame();

        // Each value is set opposite to what the form saved, so only the loaders reading the
        // stores can restore the expected values.
        TargetSettings.selectedId = -1;
        TargetSettings.targets = new int[] {-1};
        TargetSettings.autoMode = false;
        PersistentFlags.musicOn = true;
        PersistentFlags.sfxOn = false;
        PersistentFlags.highScore = 0;
        TargetSettings.load();
        PersistentFlags.loadFlags();
        assertEquals(12, TargetSettings.selectedId);
        assertArrayEquals(new int[] {3, 4, 5}, TargetSettings.targets);
        assertTrue(TargetSettings.autoMode);
        // The flag is read straight from its record rather than from a static, so this checks the
        // stored int itself.
        assertEquals(1, RMS.readInt(key("TargetSettings", "flagKey")));
        assertFalse(PersistentFlags.musicOn);
        assertTrue(PersistentFlags.sfxOn);
        assertEquals(45, PersistentFlags.highScore);
        // Reopening rebuilds the id field from the saved ids, without the spaces that were typed:
        // "3,4,5".
        Form reopened = open(7777);
        assertEquals("3,4,5", this.<TextField>field(reopened, "idListField").getString());
    }

    @Test
    public void binaryRecordFormsSaveAndLoadBackAtStart() throws Exception {
        // 154 SettingsForm5: four choices, two flags and a count
        Form f = open(154);
        // Mode index 3, theme index 1 and flag index 1 must come back as savedMode 3, savedTheme 1
        // and savedFlagTwo true.
        this.<ChoiceGroup>field(f, "modeGroup").setSelectedIndex(3, true);
        this.<ChoiceGroup>field(f, "themeGroup").setSelectedIndex(1, true);
        this.<ChoiceGroup>field(f, "flagGroup").setSelectedIndex(1, true);
        this.<TextField>field(f, "countField").setString("17");
        save(f, "saveCommand");
        assertBackInGame();
        // Zeroed so that each value asserted below must come from the store.
        SettingsForm5.savedMode = 0;
        SettingsForm5.savedTheme = 0;
        SettingsForm5.savedCount = 0;
        SettingsForm5.savedFlagTwo = false;
        SettingsForm5.loadSettings();
        assertEquals(3, SettingsForm5.savedMode);
        assertEquals(1, SettingsForm5.savedTheme);
        assertEquals(17, SettingsForm5.savedCount);
        assertTrue(SettingsForm5.savedFlagTwo);

        // 128 Constants: mode 0 turns auto-eat on; six numbers
        f = open(128);
        // Mode index 0 must read back as modeKey 0 and also turn AutoBot.autoEatEnabled on through
        // the shared autoEat store.
        this.<ChoiceGroup>field(f, "modeChoice").setSelectedIndex(0, true);
        this.<TextField>field(f, "speedField").setString("31");
        this.<TextField>field(f, "timeField").setString("90");
        save(f, "saveCommand");
        assertBackInGame();
        Constants.speedValue = 0;
        Constants.timeValue = 0;
        AutoBot.autoEatEnabled = false;
        Constants.loadSettings();
        // loadPanelState is private, so call() reaches it by reflection. It reads the auto-eat
        // flag and, further down, OptionsScreen's thresholds.
        call(AutoBot.class, "loadPanelState");
        assertEquals(31, Constants.speedValue);
        // timeValue is compared as a long.
        assertEquals(90L, Constants.timeValue);
        assertEquals(0, RMS.readInt(key("Constants", "modeKey")));
        assertTrue(AutoBot.autoEatEnabled);

        // 159 OptionsScreen: protection thresholds (loaded at start by AutoBot.loadPanelState)
        f = open(159);
        this.<ChoiceGroup>field(f, "modeGroup").setSelectedIndex(0, true);
        // Clears toggle 1 while first threshold 25 is set. The checks below then test
        // needsProtection on a combatant at exactly health 25 with power 100.
        this.<ChoiceGroup>field(f, "toggleGroup").setSelectedIndex(1, false);
        this.<TextField>field(f, "firstThresholdField").setString("25");
        save(f, "saveCommand");
        assertBackInGame();
        OptionsScreen.thresholdsEnabled = false;
        call(AutoBot.class, "loadPanelState");
        assertTrue(OptionsScreen.thresholdsEnabled);
        Combatant weak = new Combatant();
        weak.power = 100;
        weak.health = 25;
        assertTrue(OptionsScreen.needsProtection(weak));
        // Same health and power, but rank 1 now makes needsProtection return false.
        weak.rank = 1;
        assertFalse(OptionsScreen.needsProtection(weak));

        // 1370 SettingsForm2: daily alarm and the route values
        f = open(1370);
        this.<ChoiceGroup>field(f, "timerGroup").setSelectedIndex(0, true);
        this.<TextField>field(f, "alarmHourField").setString("6");
        this.<TextField>field(f, "alarmMinuteField").setString("30");
        this.<TextField>field(f, "textField").setString("bob");
        this.<TextField>field(f, "valueAField").setString("15");
        ChoiceGroup enable = field(f, "enableGroup");
        // The enable switch must be the form's last item, so the check fails if the form does not
        // append it.
        assertSame("the switch is on the form", enable, f.get(f.size() - 1));
        enable.setSelectedIndex(0, true);
        save(f, "saveCommand");
        assertBackInGame();
        // Every value is moved away from what was typed, so loadSettings must restore all six from
        // the record.
        SettingsForm2.enableFlag = false;
        SettingsForm2.alarmHour = -1;
        SettingsForm2.alarmMinute = -1;
        SettingsForm2.timerEnabled = false;
        SettingsForm2.textValue = "";
        SettingsForm2.valueA = 0;
        SettingsForm2.loadSettings();
        assertEquals(6, SettingsForm2.alarmHour);
        assertEquals(30, SettingsForm2.alarmMinute);
        assertTrue(SettingsForm2.timerEnabled);
        assertEquals("bob", SettingsForm2.textValue);
        assertEquals(15, SettingsForm2.valueA);
        assertTrue(SettingsForm2.enableFlag);

        // 1801 SettingsForm6: five skill ids (loaded when the bot starts)
        f = open(1801);
        // The form holds its five id fields in one array. Only slots 0 and 4 are typed; the rest
        // keep what the form filled in.
        TextField[] skills = field(f, "textFields");
        skills[0].setString("44");
        skills[4].setString("7");
        save(f, "saveCommand");
        assertBackInGame();
        // All five slots are reset to -1 before the load, so 44 and 7 can only come from the
        // store.
        SettingsForm6.values = new int[] {-1, -1, -1, -1, -1};
        SettingsForm6.loadValues();
        assertEquals(44, SettingsForm6.values[0]);
        assertEquals(7, SettingsForm6.values[4]);

        // 1371 SettingsScreen: auto-action, font size +11, mode
        f = open(1371);
        this.<ChoiceGroup>field(f, "autoActionChoice").setSelectedIndex(0, true);
        ChoiceGroup fontSize = field(f, "fontSizeChoice");
        // Index 7 is chosen, then the listener is called by hand as the device would on a change.
        // The value reads back as fontSize 11.
        fontSize.setSelectedIndex(7, true);
        ((ItemStateListener) f).itemStateChanged(fontSize);
        // After that state change, modeChoice must still sit at item 2.
        assertSame(field(f, "modeChoice"), f.get(2));
        this.<ChoiceGroup>field(f, "modeChoice").setSelectedIndex(1, true);
        save(f, "applyCommand");
        assertBackInGame();
        AutoBot.autoActionEnabled = false;
        // The preset values differ from the expected ones: modeChoice index 1 must turn actionArg
        // 5 into 6, and fontSize 7 into 11.
        AutoBot.fontSize = 7;
        AutoBot.actionArg = 5;
        AutoBot.loadSettings();
        assertTrue(AutoBot.autoActionEnabled);
        assertEquals(11, AutoBot.fontSize);
        assertEquals(6, AutoBot.actionArg);
    }

    @Test
    public void textRecordFormsSaveAndLoadBackAtStart() throws Exception {
        // 1802 OptionsForm2: auto-recover and five block ids
        Form f = open(1802);
        this.<ChoiceGroup>field(f, "autoRecoverChoice").setSelectedIndex(0, true);
        TextField[] ids = field(f, "valueFields");
        // Only fields 0 and 2 get ids. The other three slots read back as -1, as asserted further
        // down.
        ids[0].setString("301");
        ids[2].setString("302");
        save(f, "saveCommand");
        assertBackInGame();
        // 1804 LimitsForm: daily round time
        f = open(1804);
        this.<ChoiceGroup>field(f, "activeChoice").setSelectedIndex(0, true);
        this.<TextField>field(f, "hoverField").setString("21");
        this.<TextField>field(f, "focusField").setString("5");
        save(f, "saveCommand");
        assertBackInGame();
        // 1805 SettingsForm: auto-refill
        f = open(1805);
        this.<TextField>field(f, "mainField").setString("12");
        this.<TextField>field(f, "fourthField").setString("3");
        save(f, "saveCommand");
        assertBackInGame();
        // 1806 NumericSettingsForm: repeated action
        f = open(1806);
        this.<TextField>field(f, "firstField").setString("88");
        this.<TextField>field(f, "thirdField").setString("4");
        save(f, "okCommand");
        assertBackInGame();
        // 1807 RangeSettingsForm: offline window 23:10 to 1:20
        f = open(1807);
        this.<ChoiceGroup>field(f, "enableGroup").setSelectedIndex(0, true);
        // A window that runs past midnight, from 23:10 to 1:20. The end hour comes back smaller
        // than the start hour.
        this.<TextField>field(f, "firstField").setString("23");
        this.<TextField>field(f, "secondField").setString("10");
        this.<TextField>field(f, "thirdField").setString("1");
        this.<TextField>field(f, "fourthField").setString("20");
        save(f, "okCommand");
        assertBackInGame();
        // Checked right after the save, before any loader runs, so the save itself sets
        // AutoBot.scheduleEndHour.
        assertEquals(1, AutoBot.scheduleEndHour);
        // 1809 ConnectionSettingsForm: trade route, saved through Settings
        f = open(1809);
        this.<ChoiceGroup>field(f, "enabledOptionGroup").setSelectedIndex(0, true);
        this.<ChoiceGroup>field(f, "extraOptionGroup").setSelectedIndex(0, true);
        this.<TextField>field(f, "hostField").setString("alice");
        // The comma list "7,8" is stored through Settings and comes back from getPrimaryIds as {7,
        // 8}.
        this.<TextField>field(f, "nameField").setString("7,8");
        this.<TextField>field(f, "thirdValueField").setString("40");
        save(f, "saveCommand");
        assertBackInGame();
        // 153 SettingsForm4 (chat hd): event times and switches
        f = chat("hd");
        this.<ChoiceGroup>field(f, "optionsGroup").setSelectedIndex(3, true);
        this.<TextField>field(f, "rowCountField").setString("19");
        this.<TextField>field(f, "scaleWidthField").setString("95");
        save(f, "saveCommand");
        assertBackInGame();

        // Every value the seven loaders below must set is moved away from its saved value first.
        // The loaders run only after all seven forms have saved, so their stores are read back
        // together.
        AutoBot.autoRecover = false;
        AutoBot.pendingCounts = null;
        AutoBot.active = false;
        AutoBot.hoverIndex = -1;
        AutoBot.mapIndex = -1;
        AutoBot.activeLevel = 1;
        AutoBot.listCursor = 0;
        AutoBot.listEnd = 0;
        AutoBot.scheduleStartHour = -1;
        AutoBot.scheduleEndHour = -1;
        AutoBot.scheduleEndMinute = 0;
        Settings.musicEnabled = false;
        Settings.vibrationEnabled = false;
        Settings.lastUser = "";
        Settings.maxLevel = 22;
        SettingsForm4.rowCount = 0;
        SettingsForm4.scaleWidth = 72;
        SettingsForm4.hintsOn = false;
        OptionsForm2.load();
        LimitsForm.load();
        SettingsForm.load();
        NumericSettingsForm.load();
        RangeSettingsForm.load();
        Settings.load();
        SettingsForm4.loadSettings();
        assertTrue(AutoBot.autoRecover);
        // Slots 1, 3 and 4 were left empty on the form and load back as -1.
        assertArrayEquals(new int[] {301, -1, 302, -1, -1}, AutoBot.pendingCounts);
        assertTrue(AutoBot.active);
        assertEquals(21, AutoBot.hoverIndex);
        assertEquals(5, AutoBot.focusIndex);
        assertEquals(12, AutoBot.mapIndex);
        assertEquals(3, AutoBot.activeLevel);
        assertEquals(88, AutoBot.listCursor);
        assertEquals(4, AutoBot.listEnd);
        assertEquals(23, AutoBot.scheduleStartHour);
        assertEquals(10, AutoBot.scheduleStartMinute);
        assertEquals(1, AutoBot.scheduleEndHour);
        assertEquals(20, AutoBot.scheduleEndMinute);
        assertTrue(Settings.musicEnabled);
        assertTrue(Settings.vibrationEnabled);
        assertEquals("alice", Settings.lastUser);
        // Read through the getter rather than the field, since the ids come back through Settings.
        assertArrayEquals(new int[] {7, 8}, Settings.getPrimaryIds());
        assertEquals(40, Settings.maxLevel);
        assertEquals(19, SettingsForm4.rowCount);
        assertEquals(95, SettingsForm4.scaleWidth);
        assertTrue(SettingsForm4.hintsOn);
        // hintsKey is read straight as an int record; choice 3 of optionsGroup saved it as 1.
        assertEquals(1, RMS.readInt(key("SettingsForm4", "hintsKey")));
    }

    @Test
    public void nameListFormSavesLeaderAndNamesThatLoadBackAtStart() throws Exception {
        // gameMode is set to 0 and checked again at the end, so loadLists must leave it at 0.
        AutoBot.gameMode = 0;
        Form f = open(1808);
        this.<ChoiceGroup>field(f, "modeGroup").setSelectedIndex(0, true);
        TextField[] lines = field(f, "lineFields");
        lines[0].setString("ann");
        // The padded name " ben " loads back as "ben", so surrounding spaces do not survive.
        lines[1].setString(" ben ");
        save(f, "okCommand");
        assertBackInGame();

        AutoBot.statusText = null;
        AutoBot.items.removeAllElements();
        AutoBot.enabled2 = false;
        call(AutoBot.class, "loadLists");
        // Mode choice 0 stores the local player's name, set to "tester" in setup, as the leader.
        assertEquals("tester", AutoBot.statusText);
        assertEquals(2, AutoBot.items.size());
        assertEquals("ann", AutoBot.items.elementAt(0));
        assertEquals("ben", AutoBot.items.elementAt(1));
        assertTrue(AutoBot.enabled2);
        assertEquals(0, AutoBot.gameMode);
    }

    @Test
    public void chatFormsSetTheBotValues() throws Exception {
        Form f = chat("cx");
        this.<TextField>field(f, "widthField").setString("3");
        this.<TextField>field(f, "heightField").setString("9");
        save(f, "saveCommand");
        assertBackInGame();
        // The chat forms change the bot values right away; no loader is called here.
        assertEquals(3, AutoBot.eventCount);
        assertEquals(9, AutoBot.eventIndex);

        f = chat("cu");
        this.<TextField>field(f, "valueField").setString("250");
        save(f, "saveCommand");
        assertBackInGame();
        assertEquals(250, GameConfig.customValue);

        f = chat("dv");
        // The info form shows a memory figure ending in "K"; its back command returns to the game.
        assertTrue(this.<javax.microedition.lcdui.StringItem>field(f, "memoryItem").getText().endsWith("K"));
        save(f, "backCommand");
        assertBackInGame();

        // The editor's chat words are hidden texts; the chat handler opens it with new EditorForm().
        KeyValueStore.clear();
        // The canvas is shown first so the wait below sees a change to the new form.
        toGame();
        display().setCurrent(new EditorForm());
        assertTrue(Emulator.waitFor(() -> display().getCurrent() instanceof EditorForm, 3000));
        f = current();
        // "bo" has no count and is stored with 5. The trailing newline adds no third entry, so the
        // record count is 2.
        this.<TextField>field(f, "entriesField").setString("amy:7\nbo\n");
        save(f, "saveCommand");
        assertBackInGame();
        assertEquals(7, KeyValueStore.get("amy"));
        assertEquals(5, KeyValueStore.get("bo"));
        // The store layout is an int count followed by one UTF string per entry, in "name:count"
        // form.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(RMS.readBytes(key("KeyValueStore", "storeKey"))));
        assertEquals(2, in.readInt());
        assertEquals("amy:7", in.readUTF());
        assertEquals("bo:5", in.readUTF());
    }

    @Test
    public void formsRejectWhatTheirCodeRejects() throws Exception {
        // OptionsForm: letters in the id list, a zone the game does not know: stays open, nothing saved
        Form f = open(7777);
        // An id list with a letter keeps the form up. Count 500 is then refused too, and no target
        // record is written.
        this.<TextField>field(f, "idListField").setString("3,x");
        save(f, "saveCommand");
        assertSame(f, current());
        this.<TextField>field(f, "idListField").setString("3");
        this.<TextField>field(f, "countField").setString("500");
        save(f, "saveCommand");
        assertSame(f, current());
        assertNull(RMS.readBytes(key("TargetSettings", "storageKey")));
        // out-of-range limit falls back to 30
        this.<TextField>field(f, "countField").setString("-1");
        this.<ChoiceGroup>field(f, "optionGroup").setSelectedIndex(4, true);
        this.<TextField>field(f, "limitField").setString("500");
        save(f, "saveCommand");
        assertBackInGame();
        assertEquals(30, PersistentFlags.highScore);

        // SettingsForm2: hour 25 or letters in a text-typed number field give the error alert, nothing changed
        SettingsForm2.timerEnabled = false;
        SettingsForm2.alarmHour = 7;
        f = open(1370);
        this.<ChoiceGroup>field(f, "timerGroup").setSelectedIndex(0, true);
        this.<TextField>field(f, "alarmHourField").setString("25");
        save(f, "saveCommand");
        // Hour 25 shows the alert. Dismissing it brings back the same form object, whose fields
        // still hold what was typed.
        assertAlertThenBackTo(f);
        this.<TextField>field(f, "alarmHourField").setString("5");
        // With the hour now valid, letters in valueDField still make the save show the alert.
        this.<TextField>field(f, "valueDField").setString("ab");
        save(f, "saveCommand");
        assertAlertThenBackTo(f);
        // After both refusals no SettingsForm2 record exists and the two presets are unchanged.
        assertNull(RMS.readBytes(key("SettingsForm2", "storeKey")));
        assertFalse(SettingsForm2.timerEnabled);
        assertEquals(7, SettingsForm2.alarmHour);

        // SettingsForm3 (chat cx): an empty number gives the error alert, values kept
        AutoBot.eventCount = 2;
        f = chat("cx");
        // Both an empty width and, later, an empty height with a valid width are refused, and
        // eventCount stays at 2.
        this.<TextField>field(f, "widthField").setString("");
        save(f, "saveCommand");
        assertAlertThenBackTo(f);
        assertEquals(2, AutoBot.eventCount);
        this.<TextField>field(f, "widthField").setString("7");
        this.<TextField>field(f, "heightField").setString("");
        save(f, "saveCommand");
        assertAlertThenBackTo(f);
        assertEquals(2, AutoBot.eventCount);

        // Constants: an empty number is refused, the form stays, nothing changed or saved
        Constants.speedValue = 20;
        f = open(128);
        this.<TextField>field(f, "speedField").setString("31");
        // speedField holds a valid 31 and only levelField is empty. speedValue still stays 20, so
        // no value is applied unless every field parses.
        this.<TextField>field(f, "levelField").setString("");
        save(f, "saveCommand");
        assertSame(f, current());
        assertEquals(20, Constants.speedValue);
        // modeKey reads -1 and the settings record is absent, so the refused save wrote neither
        // record.
        assertEquals(-1, RMS.readInt(key("Constants", "modeKey")));
        assertNull(RMS.readBytes(key("Constants", "settingsKey")));

        // CustomizeForm (chat cu): an empty value is refused, the form stays
        GameConfig.customValue = 4;
        f = chat("cu");
        // An empty value keeps the form up and leaves customValue at 4.
        this.<TextField>field(f, "valueField").setString("");
        save(f, "saveCommand");
        assertSame(f, current());
        assertEquals(4, GameConfig.customValue);

        // NameListForm: a custom leader name left empty is refused, the form stays
        f = open(1808);
        ChoiceGroup source = field(f, "sourceGroup");
        // Choosing source 1 and calling the listener brings up the custom name field. A name of
        // only spaces is then refused and nothing is saved.
        source.setSelectedIndex(1, true);
        ((ItemStateListener) f).itemStateChanged(source);
        this.<TextField>field(f, "customNameField").setString("  ");
        save(f, "okCommand");
        assertSame(f, current());
        assertNull(RMS.readBytes(key("AutoBot", "saveKey")));
    }

    @Test
    public void anEmptyNumberKeepsTheFormShownAndChangesNothing() throws Exception {
        // 159 OptionsScreen: an emptied threshold
        OptionsScreen.thresholdsEnabled = false;
        Form f = open(159);
        this.<ChoiceGroup>field(f, "modeGroup").setSelectedIndex(0, true);
        // Only the third threshold is emptied. thresholdsEnabled stays false although mode 0 was
        // chosen.
        this.<TextField>field(f, "thirdThresholdField").setString("");
        save(f, "saveCommand");
        assertSame(f, current());
        assertFalse(OptionsScreen.thresholdsEnabled);
        // 153 SettingsForm4: an emptied last number
        SettingsForm4.rowCount = 4;
        f = open(153);
        this.<TextField>field(f, "rowCountField").setString("19");
        // rowCount 19 is not applied because a later field is empty. rowCount stays 4 and no
        // string record is written.
        this.<TextField>field(f, "scaleHeightField").setString("");
        save(f, "saveCommand");
        assertSame(f, current());
        assertEquals(4, SettingsForm4.rowCount);
        assertNull(RMS.readString(key("SettingsForm4", "saveKey")));
        // 154 SettingsForm5: an emptied count
        SettingsForm5.savedMode = 0;
        f = open(154);
        // Mode 3 is chosen but the empty count blocks the save, so savedMode stays 0 and no record
        // exists.
        this.<ChoiceGroup>field(f, "modeGroup").setSelectedIndex(3, true);
        this.<TextField>field(f, "countField").setString("");
        save(f, "saveCommand");
        assertSame(f, current());
        assertEquals(0, SettingsForm5.savedMode);
        assertNull(RMS.readBytes(key("SettingsForm5", "recordName")));
    }

    @Test
    public void nameListEditorsAddRemoveSaveAndReopenWithTheSavedNames() throws Exception {
        // menu, class, list field, loader, show, add, confirm, remove, save, choice group
        Object[][] editors = {
            {138, NameListMenu.class, "items", "loadItems", "showList", "addCommand", "confirmCommand", "deleteCommand", "saveCommand", "choiceList"},
            {139, NameList.class, "names", "loadNames", "showMenu", "deleteCommand", "okCommand", "removeCommand", "confirmCommand", "choices"},
            {140, StringListScreen.class, "items", "loadItems", "showList", "addCommand", "okCommand", "removeCommand", "doneCommand", "choices"},
            {141, StringListEditor.class, "items", "loadItems", "showList", "addCommand", "okCommand", "removeCommand", "doneCommand", "choices"},
        };
        for (Object[] e : editors) {
            Class<?> type = (Class<?>) e[1];
            // staticField returns the live Vector, so clearing it empties the editor's list before
            // the run.
            Vector<?> names = staticField(type, (String) e[2]);
            names.removeAllElements();
            // The same singleton instance receives every command below and is later asked to show
            // its list.
            Object editor = type.getMethod("getInstance").invoke(null);
            open((Integer) e[0]);
            for (String name : new String[] {"Foo", "Bar"}) {
                // The add command shows a screen whose first item is the name field. Confirm then
                // returns to the list.
                fire(editor, (String) e[5]);
                ((TextField) current().get(0)).setString(name);
                fire(editor, (String) e[6]);
            }
            ChoiceGroup list = field(editor, (String) e[9]);
            assertEquals(type + " lists both", 2, list.size());
            // Index 1 is "Bar", the second name added. It is removed before saving, so only "Foo"
            // is stored.
            list.setSelectedIndex(1, true);
            fire(editor, (String) e[7]);
            fire(editor, (String) e[8]);
            assertBackInGame();

            // The list is cleared so that what the reopened screen shows can only come from the
            // loader.
            names.removeAllElements();
            call(type, (String) e[3]);
            // The show method rebuilds the screen from the loaded list. Its first item must be a
            // ChoiceGroup holding exactly "Foo".
            type.getMethod((String) e[4]).invoke(editor);
            assertTrue(Emulator.waitFor(() -> current() != null, 3000));
            assertTrue(type + " reopens with a list", current().size() > 0 && current().get(0) instanceof ChoiceGroup);
            list = (ChoiceGroup) current().get(0);
            assertEquals(type + " reopens with the saved name", 1, list.size());
            assertEquals("Foo", list.getString(0));
            names.removeAllElements();
            // the store read is closed again, so the next save's delete of it goes through
            javax.microedition.rms.RecordStore.deleteRecordStore(key(type.getSimpleName(), "storeName"));
        }
    }

    @Test
    public void aNameWithTheListSeparatorDoesNotComeBackAsSeveralNames() throws Exception {
        Vector<?> items = staticField(NameListMenu.class, "items");
        items.removeAllElements();
        NameListMenu editor = NameListMenu.getInstance();
        open(138);
        fire(editor, "addCommand");
        ((TextField) current().get(0)).setString("Foo-Bar");
        fire(editor, "confirmCommand");
        // A copy of the list as the editor held it after the add, taken before saving so the
        // read-back can be compared with it.
        Vector<Object> shown = new Vector<Object>(items);
        fire(editor, "saveCommand");
        assertBackInGame();

        items.removeAllElements();
        call(NameListMenu.class, "loadItems");
        // The loaded list must equal the shown one. "Foo" must not appear as a name of its own.
        assertEquals(shown, items);
        assertFalse(NameListMenu.containsItem("Foo"));
        items.removeAllElements();
    }

    @Test
    public void aPickListLongerThanItsSlotsLoadsBackWithItsSpareSlotsFree() throws Exception {
        // Kept here because neither field is in the setup lists. The snapshot taken here brings
        // both back in teardown.
        keep(AutoBot.class.getDeclaredField("blockedIds"));
        keep(Player.class.getDeclaredField("settingFlag15"));
        // 120 slots all free (-1) and then 121 ids added. The last add has no free slot left;
        // after the load, id 121 is at index 120 and index 121 is still -1.
        AutoBot.blockedIds = new short[120];
        java.util.Arrays.fill(AutoBot.blockedIds, (short) -1);
        for (short id = 1; id <= 121; id++) {
            AutoBot.addItemId(id); // what the bag slot's "pick" entry (145) does
        }
        AbilityTable.getInstance().handleAction(1915, null); // a settings switch saves the settings
        AutoBot.blockedIds = new short[120]; // the list as the bot's start leaves it, then the saved one read back
        java.util.Arrays.fill(AutoBot.blockedIds, (short) -1);
        GameController.loadSettings();
        // Index 121 exists in the loaded array, so the loader returns an array longer than the 120
        // slots set before it.
        assertEquals(121, AutoBot.blockedIds[120]);
        assertEquals(-1, AutoBot.blockedIds[121]);
    }

    // ---- helpers

    /** Remembers a static value so leaveGame can put it back. */
    private void keep(Field f) throws Exception {
        // setAccessible comes first, so later get and set calls on private fields work, including
        // the ones in leaveGame.
        f.setAccessible(true);
        // Only the first snapshot counts. For example, SettingsForm4.storeKey is kept by the
        // FORM_CLASSES loop, and name() calling keep again returns here, so the earlier name, not
        // the test name, is restored.
        if (saved.containsKey(f) || nulls.contains(f)) {
            return;
        }
        Object value = f.get(null);
        if (value == null) {
            nulls.add(f);
        } else {
            saved.put(f, value);
            if (value instanceof Vector) {
                // The Vector's contents are copied now. The test may change the same object, which
                // saved only holds by reference.
                savedLists.put(f, new Vector<Object>((Vector<?>) value));
            }
        }
    }

    private void name(String className, String fieldName, String value) throws Exception {
        // The field is kept before it is renamed, and the new name is added to recordNames so
        // teardown deletes that store.
        Field f = Class.forName("game.core." + className).getDeclaredField(fieldName);
        keep(f);
        f.set(null, value);
        recordNames.add(value);
    }

    private static String key(String className, String fieldName) throws Exception {
        // Returns the store name the field holds now, which during a test is the unique name setup
        // gave it.
        return staticField(Class.forName("game.core." + className), fieldName);
    }

    @SuppressWarnings("unchecked")
    private static <T> T staticField(Class<?> type, String name) throws Exception {
        // Looks only at fields declared on the given class. The unchecked cast fails only where
        // the caller uses the result as the wrong type.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(null);
    }

    @SuppressWarnings("unchecked")
    private <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField does not see inherited fields, so the search walks up the superclasses.
        // NoSuchFieldException is thrown only when no class in the chain declares the name.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static void call(Class<?> type, String method) throws Exception {
        // Only no-argument static methods are called, so invoke gets null as its target and no
        // arguments.
        Method m = type.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(null);
    }

    private static Display display() {
        // The Display belongs to the running midlet instance, and all screen checks go through it.
        return Display.getDisplay(GameMidlet.instance);
    }

    private static Form current() {
        // Returns null while the canvas or an alert is shown, so callers can test for a form by
        // checking for null.
        Displayable d = display().getCurrent();
        return d instanceof Form ? (Form) d : null;
    }

    /** Fires an in-game menu entry (what MenuItem2 does through AbilityTable) and returns the form it shows. */
    private static Form open(int menuId) throws Exception {
        // Starting from the canvas makes the wait below notice the new form. Otherwise a form left
        // over from an earlier step would pass at once.
        toGame();
        AbilityTable.getInstance().handleAction(menuId, null);
        assertTrue("menu " + menuId + " shows a form", Emulator.waitFor(() -> display().getCurrent() instanceof Form, 3000));
        return current();
    }

    /** Types a chat line: the input dialog hands it to the bot's command parser; returns the form it shows. */
    private static Form chat(String line) throws Exception {
        toGame();
        // tryProcessCommand must return true, which means the parser accepted the word.
        assertTrue(AutoBot.tryProcessCommand(line));
        assertTrue("chat " + line + " shows a form", Emulator.waitFor(() -> display().getCurrent() instanceof Form, 3000));
        return current();
    }

    /** Fires one of the displayable's commands through its listener, as the softkey does. */
    private void save(Form form, String commandField) throws Exception {
        ((CommandListener) form).commandAction(this.<Command>field(form, commandField), form);
    }

    /** Fires a list editor's command; each of them shows another screen. */
    private void fire(Object listener, String commandField) throws Exception {
        // The current screen is read before the command. It is passed as the command's
        // displayable, and the wait succeeds only once some other screen is shown.
        Displayable before = display().getCurrent();
        ((CommandListener) listener).commandAction(this.<Command>field(listener, commandField), before);
        assertTrue(commandField + " shows a screen", Emulator.waitFor(() -> display().getCurrent() != before, 3000));
    }

    private static void toGame() throws Exception {
        // Waits until the canvas is actually current, so the next helper starts from a known
        // screen.
        display().setCurrent(GameCanvas.instance);
        assertTrue(Emulator.waitFor(() -> display().getCurrent() == GameCanvas.instance, 3000));
    }

    /** The error alert shows; its dismiss softkey brings the form back. */
    private static void assertAlertThenBackTo(Form form) throws Exception {
        // The alert must appear within 3000 ms. The form is checked again only after it is
        // dismissed.
        assertTrue("error alert", Emulator.waitFor(() -> display().getCurrent() instanceof Alert, 3000));
        Alert alert = (Alert) display().getCurrent();
        // The dismiss goes through Alert's static defaultListener with DISMISS_COMMAND, as the
        // softkey would, and must bring back the same form object.
        CommandListener dismiss = staticField(Alert.class, "defaultListener");
        dismiss.commandAction(Alert.DISMISS_COMMAND, alert);
        assertTrue("form again", Emulator.waitFor(() -> display().getCurrent() == form, 3000));
    }

    private static void assertBackInGame() throws Exception {
        // A form that stays up after a refused command fails this wait once its 3000 ms run out.
        assertTrue("back in the game", Emulator.waitFor(() -> display().getCurrent() == GameCanvas.instance, 3000));
    }
}
