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
 * The bot: the worker loop and its tasks against the stand-in game server (stubs/GameServer.java with
 * stubs/world.txt): what the bot sends is read from the stand-in's log ("IN #n cmd method fields"). The licence
 * check stays refused, so a task is started the way AutoBot.pushScreen starts one once its check has passed
 * (the task becomes AutoBot.currentScreen, the previous one its partner).
 */
public class BotTest extends InWorld {
    @Before
    public void setUp() throws Exception {
        enterWorld();
        AutoBot.currentScreen = null;
        Thread.sleep(150);
        // the settings the tests change, as they are when nothing is set
        OptionsScreen.thresholdsEnabled = false;
        AutoBot.autoRecover = false;
        AutoBot.autoPickup = false;
        AutoBot.lastSelected = -1;
        AutoBot.lastSlot = -1;
        AutoBot.autoEatEnabled = false;
        AutoBot.actionLimit = 0;
        Player.searchRange = false;
        Player.autoHpEnabled = false;
        Player.autoManaEnabled = false;
        java.util.Arrays.fill(AutoBot.blockedIds, (short) -1);
        java.util.Arrays.fill(AutoBot.blockedIds2, (short) -1);
    }

    // ------------------------------------------------------------------ the loop

    @Test
    public void workerStartsInTheWorldAndRunsTheTaskEveryPass() throws Exception {
        assertTrue((Boolean) field("started"));
        int[] passes = new int[1];
        AutoPlayer counter = new AutoPlayer() {
            @Override
            protected void update() {
                passes[0]++;
            }

            @Override
            public String toString() {
                return "";
            }
        };
        counter.beginRound(); // as every task's start does (the skill it fights with)
        startTask(counter);
        Thread.sleep(1000);
        AutoBot.currentScreen = null;
        assertTrue("passes in 1 s: " + passes[0], passes[0] >= 3 && passes[0] <= 11); // each pass lasts at least 100 ms
    }

    // ------------------------------------------------------------------ stop

    @Test
    public void stopMenuClearsTheTaskAndTheBotStopsFighting() throws Exception {
        MenuController.getInstance().handleCommand(107, null);
        startTask(AutoBot.battleState);
        int from = mark();
        assertTrue(waitLog(from, in("60 attackMonsters"), 8000));
        MenuController.getInstance().handleCommand(103, null);
        assertNull(AutoBot.currentScreen);
        Thread.sleep(300);
        int after = mark();
        Thread.sleep(1500);
        assertFalse(since(after).stream().anyMatch(in("60 attackMonsters")));
    }

    @Test
    public void chatPAndEClearTheTask() throws Exception {
        startTask(AutoBot.battleState);
        assertTrue(AutoBot.tryProcessCommand("p"));
        assertNull(AutoBot.currentScreen);
        startTask(AutoBot.battleState);
        assertTrue(AutoBot.tryProcessCommand("e"));
        assertNull(AutoBot.currentScreen);
    }

    // ------------------------------------------------------------------ attack monsters at a spot

    /**
     * As a user starts it: a typed login, then the bot menu (left soft key), its first entry (106) and that list's
     * first entry (107). The bot reads its settings once, at its start (AutoBot.loadPanelState); their record
     * names are hidden and all the same, so the protection switches are read from where the login put the password.
     */
    @Test
    public void attackMenuWalksToMonstersAndKillsThem() throws Exception {
        typeIn("tester1", "pass12", "Knight");
        assertEquals(1, Settings2.mapId);
        int from = mark();
        keys(-6);
        assertTrue(Emulator.waitFor(() -> GameScreen.messageBox.visible, 3000));
        keys(GameScreen.messageBox.selectedIndex < 0 ? -2 : 0, -5); // a touch screen starts with no entry selected
        assertTrue(Emulator.waitFor(() -> GameScreen.messageBox.visible, 3000));
        keys(GameScreen.messageBox.selectedIndex < 0 ? -2 : 0, -5);
        assertEquals(-1, AutoBot.battleState.level); // all monsters
        assertNull("the licence check refuses the push", AutoBot.currentScreen);
        startTask(AutoBot.battleState);
        assertTrue(waitLog(from, l -> l.contains(" died, "), 10000));
        List<String> out = since(from);
        int select = indexOf(out, in("41 selectSkill"));
        int attack = indexOf(out, in("60 attackMonsters"));
        assertTrue(out.toString(), indexOf(out, in("1 move")) >= 0 && select >= 0 && attack > select);
        assertTrue("only the normal monsters (rank 0) are fought", out.stream().noneMatch(in("60 attackMonsters 3")));
    }

    /** Menu 106 lists the monster types of the map; choosing one (108) fights that type only. */
    @Test
    public void attackMenuListsTheMapsMonsterTypesAndFightsTheChosenOne() throws Exception {
        MenuController.getInstance().handleCommand(106, null);
        @SuppressWarnings("unchecked")
        List<Object> entries = new ArrayList<>((java.util.Vector<Object>) objField(GameScreen.messageBox, "items"));
        GameScreen.messageBox.visible = false;
        assertEquals(107, ((MenuItem2) entries.get(0)).actionId);
        assertEquals(3, entries.size()); // all, then the slime and the wolf
        MenuItem2 wolf = (MenuItem2) entries.get(2);
        assertEquals(108, wolf.actionId);
        assertEquals(1, ((SpriteData2) wolf.actionData).id);
        Player.searchRange = true; // the wolf is an elite (rank 1)
        int from = mark();
        AbilityTable.getInstance().handleAction(wolf.actionId, wolf.actionData); // the menu item's action
        startTask(AutoBot.battleState);
        assertEquals(1, AutoBot.battleState.level);
        assertTrue(waitLog(from, in("60 attackMonsters"), 10000));
        Thread.sleep(1000);
        assertTrue(since(from).stream().filter(in("60 attackMonsters")).allMatch(l -> attacked(l) == 3));
    }

    @Test
    public void chatTsStartsTheAttackOnTheNamedMonsterType() throws Exception {
        assertTrue(AutoBot.tryProcessCommand("ts1"));
        startTask(AutoBot.battleState);
        assertEquals(0, AutoBot.battleState.level);
        assertEquals(Settings2.mapId, AutoBot.battleState.lastType);
        assertEquals(Settings2.zoneId, AutoBot.battleState.currentSlot);
    }

    /** Monster filter (OptionsForm2, menu 1802) and the rank switches: only the listed types are fought. */
    @Test
    public void monsterFilterLimitsTheAttackToItsTypes() throws Exception {
        Player.searchRange = true; // rank 1 (the wolf) may be fought too
        OptionsForm2 form = new OptionsForm2();
        ((javax.microedition.lcdui.ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
        ((javax.microedition.lcdui.TextField) form.get(1)).setString("1");
        for (int i = 2; i <= 5; i++) {
            ((javax.microedition.lcdui.TextField) form.get(i)).setString("-1");
        }
        form.commandAction(saveCommand(form), form);
        assertTrue(AutoBot.autoRecover);
        assertEquals(1, AutoBot.pendingCounts[0]);
        int from = mark();
        MenuController.getInstance().handleCommand(107, null);
        startTask(AutoBot.battleState);
        assertTrue(waitLog(from, in("60 attackMonsters"), 10000));
        Thread.sleep(1500);
        List<String> out = since(from);
        assertTrue(out.toString(), out.stream().filter(in("60 attackMonsters")).allMatch(l -> attacked(l) == 3));
    }

    /** Protection list (OptionsScreen, menu 159): normal monsters at or below the set share of their HP are left alone. */
    @Test
    public void protectedMonstersAreLeftAlone() throws Exception {
        OptionsScreen form = new OptionsScreen();
        ((javax.microedition.lcdui.ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
        ((javax.microedition.lcdui.ChoiceGroup) form.get(1)).setSelectedFlags(new boolean[] {true, false, false});
        ((javax.microedition.lcdui.TextField) form.get(2)).setString("100");
        form.commandAction(saveCommand(form), form);
        assertTrue(OptionsScreen.thresholdsEnabled);
        int from = mark();
        MenuController.getInstance().handleCommand(107, null);
        startTask(AutoBot.battleState);
        Thread.sleep(1500);
        assertFalse(since(from).stream().anyMatch(in("60 attackMonsters")));
        ((javax.microedition.lcdui.ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
        form.commandAction(saveCommand(form), form);
        assertFalse(OptionsScreen.thresholdsEnabled);
        assertTrue(waitLog(from, in("60 attackMonsters"), 5000));
    }

    // ------------------------------------------------------------------ fight where I stand

    @Test
    public void fighterAttacksOnlyWhereThePlayerStands() throws Exception {
        // the second slime and the wolf (an elite, rank 1, not fought: Player.searchRange is off) are up, and the
        // wolf is not on the list of elites the bot keeps 200 px away from (a monster's spawn puts an elite there;
        // next to one the bot changes zone instead of fighting), whatever killed or listed them before
        assertTrue(Emulator.waitFor(() -> alive(2) && alive(3), 8000));
        AutoPlayer.clearPending();
        Player.moveTo(144, 120); // the user walks to the second slime
        Thread.sleep(200);
        int from = mark();
        Fighter fighter = (Fighter) field("dialogHandler");
        fighter.reset(); // what the chat command (cmdDialog, or cmdLayoutB without a theme) does before its push
        startTask(fighter);
        assertTrue(waitLog(from, l -> l.contains("monster 2 died"), 10000));
        Thread.sleep(1000);
        List<String> out = since(from);
        assertTrue(out.toString(), out.stream().filter(in("60 attackMonsters")).allMatch(l -> attacked(l) == 2));
        assertTrue(out.stream().filter(in("1 move")).allMatch(l -> l.endsWith("move 144 120")));
    }

    // ------------------------------------------------------------------ pick up

    /** Items on the pick list (menu 145) within the pick range (menus 121/1211) are picked up; others are left. */
    @Test
    public void pickUpTakesListedItemsWithinRange() throws Exception {
        Player.moveTo(60, 120);
        AbilityTable.selectedSlot = 0; // the red potions: the ground item 500 at 120,120 is one
        MenuController.getInstance().handleCommand(145, null);
        MenuController.getInstance().handleCommand(121, null);
        GameScreen.inputScreen.inputField.setText("50");
        MenuController.getInstance().handleCommand(1211, null);
        assertEquals(50, AutoBot.lastSelected);
        Fighter fighter = (Fighter) field("dialogHandler");
        fighter.reset();
        int from = mark();
        startTask(fighter);
        Thread.sleep(1500);
        assertFalse("60 away: out of range", since(from).stream().anyMatch(in("-14 pickUp")));
        MenuController.getInstance().handleCommand(121, null);
        GameScreen.inputScreen.inputField.setText("100");
        MenuController.getInstance().handleCommand(1211, null);
        assertTrue(waitLog(from, l -> l.contains("picked 500"), 5000));
        assertTrue(Emulator.waitFor(() -> Player.getLocal().posX == 60, 3000)); // back where it stood
        AutoBot.currentScreen = null;
        List<String> out = since(from);
        assertTrue(out.toString(), out.stream().filter(in("-14 pickUp")).allMatch(l -> l.endsWith(" 500")));
        assertTrue(Emulator.waitFor(() -> new java.util.ArrayList<Object>(AbilityTable.motions).stream().noneMatch(m -> ((Motion) m).id == 500), 3000));
    }

    // ------------------------------------------------------------------ HP and MP potions

    @Test
    public void potionsAreUsedBelowTheThresholdsTwoSecondsApart() throws Exception {
        Player me = Player.getLocal();
        standStill();
        Player.hpThresholdPercent = (int) (me.hp * 100L / me.maxHp); // HP is not below it
        Player.autoHpEnabled = true;
        int from = mark();
        Thread.sleep(800);
        assertFalse(since(from).toString(), since(from).stream().anyMatch(in("11 useItem")));
        Player.hpThresholdPercent = 101;
        assertTrue(waitLog(from, in("11 useItem 0"), 3000)); // slot 0: the red potions (category 16)
        assertTrue(waitLog(from, l -> since(from).stream().filter(in("11 useItem 0")).count() >= 2, 6000));
        Player.autoHpEnabled = false;
        List<Long> at = new ArrayList<>();
        synchronized (LOG) {
            for (int i = from; i < LOG.size(); i++) {
                if (in("11 useItem 0").test(LOG.get(i))) {
                    at.add(TIMES.get(i));
                }
            }
        }
        assertTrue(at.toString(), at.get(1) - at.get(0) >= 1900);
        int mp = mark();
        Player.manaThresholdPercent = 101;
        Player.autoManaEnabled = true;
        assertTrue(waitLog(mp, in("11 useItem 1"), 3000)); // slot 1: the blue potions (category 17)
        Player.autoManaEnabled = false;
        AutoBot.currentScreen = null;
    }

    // ------------------------------------------------------------------ rest and return home

    /** Constants form (menu 128), "return home": the bot walks to the set spot, then keeps the character awake. */
    @Test
    public void returnHomeWalksToTheSpotAndKeepsTheCharacterAwake() throws Exception {
        Player.moveTo(200, 120);
        MenuController.getInstance().handleCommand(128, null);
        assertTrue(Emulator.waitFor(() -> javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance).getCurrent() instanceof Constants, 3000));
        Constants form = (Constants) javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance).getCurrent();
        ((javax.microedition.lcdui.ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
        String[] values = {"1", "1", "1", "72", "120", "80"}; // zone, zone, map, x, y, share
        for (int i = 0; i < values.length; i++) {
            ((javax.microedition.lcdui.TextField) form.get(i + 1)).setString(values[i]);
        }
        setField(AutoBot.class, "lastPrompt", 0L);
        int from = mark();
        form.commandAction(saveCommand(form), form);
        ReturnHomeTask home = (ReturnHomeTask) field("mainMenu");
        assertNull("the licence check refuses the push", AutoBot.currentScreen);
        startTask(home);
        assertTrue(waitLog(from, in("1 move 72 120"), 3000));
        assertTrue(waitLog(from, in("61 attackPlayers " + Player.getLocal().playerId), 3000));
        Thread.sleep(1000);
        AutoBot.currentScreen = null;
        assertEquals("once a minute", 1, since(from).stream().filter(in("61 attackPlayers")).count());
    }

    /** Constants form option 0 (rest): past the set share of the level's experience the task is parked for PatrolTask. */
    @Test
    public void restParksTheTaskOnceTheExperienceShareIsReached() throws Exception {
        Constants.timeValue = 200; // not reached
        MenuController.getInstance().handleCommand(125, null);
        assertTrue(AutoBot.autoEatEnabled);
        MenuController.getInstance().handleCommand(107, null);
        startTask(AutoBot.battleState);
        PatrolTask.pendingTask = null;
        Thread.sleep(500);
        assertNull(PatrolTask.pendingTask);
        Constants.levelValue = 1;
        Constants.heightValue = 1;
        Constants.scoreValue = 24;
        Constants.lifeValue = 120;
        Constants.timeValue = Player.getLocal().exp * 100L / AbilityTable.thresholds[Player.getLocal().level];
        assertTrue(Emulator.waitFor(() -> PatrolTask.pendingTask == AutoBot.battleState, 2000));
        assertSame("the push of the patrol is refused", AutoBot.battleState, AutoBot.currentScreen);
        PatrolTask patrol = (PatrolTask) field("inputHandler");
        int from = mark();
        startTask(patrol);
        assertTrue(waitLog(from, in("1 move 24 120"), 6000)); // the patrol's own pass: the worker is past its last reset of it
        assertEquals(1, patrol.lastType);
        assertEquals(1, patrol.currentSlot);
        MenuController.getInstance().handleCommand(125, null);
        assertFalse(AutoBot.autoEatEnabled);
        AutoBot.currentScreen = null;
    }

    // ------------------------------------------------------------------ sell and discard

    /** Menu 136 -> 1361 (discard): items on the list (menu 147) are thrown away while a task runs; the rest stay. */
    @Test
    public void discardModeThrowsAwayTheListedItemsOnly() throws Exception {
        MenuController.getInstance().handleCommand(136, null);
        MenuController.getInstance().handleCommand(1361, null);
        GameScreen.clearOverlay();
        assertEquals(1, AutoBot.actionLimit);
        AbilityTable.selectedSlot = 1; // the blue potions
        MenuController.getInstance().handleCommand(147, null);
        int from = mark();
        standStill();
        assertTrue(waitLog(from, in("-12 sendByteB 1"), 3000));
        Thread.sleep(500);
        AutoBot.currentScreen = null;
        MenuController.getInstance().handleCommand(1360, null);
        GameScreen.clearOverlay();
        assertTrue(since(from).stream().filter(in("-12 sendByteB")).allMatch(l -> l.endsWith("sendByteB 1")));
    }

    // ------------------------------------------------------------------ refill

    /** SettingsForm (menu 1805) and the refill switch (chat cmdAutoRefill): in town the bot buys the set count. */
    @Test
    public void refillBuysTheSetCountInTown() throws Exception {
        enterWorld("Wizard", 1, 0);
        MenuController.getInstance().handleCommand(1805, null);
        assertTrue(Emulator.waitFor(() -> javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance).getCurrent() instanceof SettingsForm, 3000));
        SettingsForm form = (SettingsForm) javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance).getCurrent();
        String[] values = {"1", "9", "1", "2", "0"}; // the shop NPC, tab, item, how many, no level item
        for (int i = 0; i < values.length; i++) {
            ((javax.microedition.lcdui.TextField) form.get(i)).setString(values[i]);
        }
        form.commandAction(saveCommand(form), form);
        int from = mark();
        AutoBot.autoRefillEnabled = true; // what the chat command (cmdAutoRefill) switches
        try {
            assertTrue(since(from).toString(), waitLog(from, l -> since(from).stream().filter(in("13 buy 9 1")).count() == 2, 5000));
            Thread.sleep(1000);
            List<String> out = since(from);
            assertEquals(out.toString(), 2, out.stream().filter(in("13 buy")).count());
            assertTrue(indexOf(out, in("29 ")) < indexOf(out, in("13 buy")));
        } finally {
            AutoBot.autoRefillEnabled = false;
        }
    }

    // ------------------------------------------------------------------ the watch form

    /** AutoPlayForm: "on" takes over from a running attack and watches the character; "off" ends it. */
    @Test
    public void watchFormReplacesTheAttackAndLogsTheStatus() throws Exception {
        MenuController.getInstance().handleCommand(107, null);
        startTask(AutoBot.battleState);
        AutoPlayForm form = new AutoPlayForm();
        ((javax.microedition.lcdui.ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
        ((javax.microedition.lcdui.ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
        javax.microedition.lcdui.Command start = command(form, "startCommand");
        form.commandAction(start, form);
        assertTrue(AutoBot.autoSellPending);
        assertNull(AutoBot.currentScreen);
        assertTrue(Emulator.waitFor(() -> AutoBot.lastStatusLogTime > 0, 2000));
        ((javax.microedition.lcdui.ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
        form.commandAction(start, form);
        assertFalse(AutoBot.autoSellPending);
    }

    /**
     * AutoPlayForm's second side (AutoBot.scheduleMode 1): ten minutes on, the bot goes a map down and back and, not in
     * its zone then, asks for it again. In this world the field is zone 5, which the stand-in has not (a request
     * for it goes unanswered), and the town has no gate back to the field. The user turns the watch off and logs in
     * again: the log-out stops the bot, and no zone request follows.
     */
    @Test
    public void relocationThatCannotRegainItsZoneEndsWhenTheBotStops() throws Exception {
        short home = port;
        int from = mark();
        Process world = startWorld(w -> w.replace("map 1 0 1 1 24 96 Green Field", "map 1 0 5 1 24 96 Green Field")
                .replace("gate 0 1 216 120\n", ""));
        try {
            enterWorld();
            assertEquals(5, Settings2.zoneId);
            AutoPlayForm form = new AutoPlayForm();
            ((javax.microedition.lcdui.ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
            ((javax.microedition.lcdui.ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
            javax.microedition.lcdui.Command start = command(form, "startCommand");
            form.commandAction(start, form);
            assertEquals(1, AutoBot.scheduleMode);
            AutoBot.cycleStartTime -= 600000L; // ten minutes have passed
            assertTrue(waitLog(from, in("28 changeZone 5"), 30000)); // in town, asking for the field's zone
            ((javax.microedition.lcdui.ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
            form.commandAction(start, form);
            port = home;
            enterWorld(); // the log-out, then the class's stand-in again
            int after = mark();
            boolean asked = waitLog(after, in("28 changeZone"), 8000); // the retries came every 6 s
            assertFalse(since(after).toString(), asked);
        } finally {
            port = home;
            AutoBot.autoSellPending = false;
            AutoBot.scheduleMode = 0;
            world.destroy();
            world.waitFor();
        }
    }

    // ------------------------------------------------------------------ keep buffs up

    @Test
    public void buffMenuKeepsTheItemInUse() throws Exception {
        AbilityTable.selectedSlot = 0;
        int type = Player.getLocal().inventory[0].type.typeId;
        int from = mark();
        MenuController.getInstance().handleCommand(110, null);
        assertTrue(waitLog(from, in("11 useItem 0"), 3000));
        ((java.util.Vector<?>) field("pendingIds")).removeElement(Integer.valueOf(type));
    }

    // ------------------------------------------------------------------ pause (sleep) and anti-stuck

    @Test
    public void pauseSleepsTheScreenAndNudgesAPlayerWhoStoppedMoving() throws Exception {
        Actor.drawQueue.addElement(new Object());
        MenuController.getInstance().handleCommand(12100, null);
        assertTrue(AutoBot.paused);
        assertEquals(0, Actor.drawQueue.size());
        standStill();
        assertTrue(Emulator.waitFor(() -> { // the worker has taken the spot as the last position before it is backdated
            try {
                return field("lastPlayerX").equals(Player.getLocal().posX) && field("lastPlayerY").equals(Player.getLocal().posY);
            } catch (Exception e) {
                return false;
            }
        }, 3000));
        int x = Player.getLocal().posX;
        setField(AutoBot.class, "lastPositionChangeTime", System.currentTimeMillis() - 300000L);
        int from = mark();
        assertTrue(waitLog(from, in("1 move " + x + " "), 3000));
        MenuController.getInstance().handleCommand(12100, null);
        assertFalse(AutoBot.paused);
        AutoBot.currentScreen = null;
    }

    @Test
    public void sleepOverlayLinesComeFromTheTaskPlayerAndMap() throws Exception {
        MenuController.getInstance().handleCommand(107, null);
        startTask(AutoBot.battleState);
        String[][] lines = SleepOverlayBridge.buildLines();
        Player me = Player.getLocal();
        String all = java.util.Arrays.deepToString(lines);
        assertTrue(all, all.contains(me.name + " - " + me.level + " ("));
        assertTrue(all, all.contains(String.valueOf(me.gold)));
        assertTrue(all, all.contains(Settings2.mapName));
        assertTrue(SleepOverlayBridge.debugState(), SleepOverlayBridge.debugState().contains("mode=game.core.BattleState"));
        AutoBot.currentScreen = null;
    }

    // ------------------------------------------------------------------ PvP

    /** PvP by the name list (chat cmdLayoutB with a theme: MoveTask mode 2): only listed players are attacked. */
    @Test
    public void pvpAttacksListedPlayersButNotSkippedOnes() throws Exception {
        addName(NameListMenu.getInstance(), "Stranger");
        MoveTask pvp = (MoveTask) field("screenLayoutB");
        pvp.setMode(2);
        int from = mark();
        startTask(pvp);
        Thread.sleep(1500);
        assertFalse(since(from).stream().anyMatch(in("61 attackPlayers 77")));
        removeName(NameListMenu.getInstance(), "Stranger");
        addName(NameList.getInstance(), "Stranger");
        assertTrue(waitLog(from, in("61 attackPlayers 77"), 3000));
        AutoBot.currentScreen = null;
        removeName(NameList.getInstance(), "Stranger");
    }

    /** PvP casting a non-buff skill at a player selects that skill (41) before the attack, with no zone change (28). */
    @Test
    public void pvpSelectsTheSkillBeforeAttackingAPlayer() throws Exception {
        addName(NameList.getInstance(), "Stranger");
        MoveTask pvp = (MoveTask) field("screenLayoutB");
        pvp.setMode(2);
        int from = mark();
        startTask(pvp);
        assertTrue(waitLog(from, in("61 attackPlayers 77"), 3000));
        AutoBot.currentScreen = null;
        removeName(NameList.getInstance(), "Stranger");
        List<String> out = since(from);
        int select = indexOf(out, in("41 selectSkill " + Player.getLocal().activeCooldown.stage.skillId));
        assertTrue(out.toString(), select >= 0 && select < indexOf(out, in("61 attackPlayers 77")));
        assertTrue(out.toString(), out.stream().noneMatch(in("28 changeZone")));
    }

    /** Adds a name through the list's own add form (add, type, OK). */
    private static void addName(Object list, String name) throws Exception {
        javax.microedition.lcdui.CommandListener l = (javax.microedition.lcdui.CommandListener) list;
        boolean menu = list instanceof NameListMenu; // its add command is "addCommand", NameList's "deleteCommand"
        l.commandAction(command(list, menu ? "addCommand" : "deleteCommand"), null);
        javax.microedition.lcdui.TextField field = (javax.microedition.lcdui.TextField) objField(list, menu ? "entryField" : "nameField");
        field.setString(name);
        l.commandAction(command(list, menu ? "confirmCommand" : "okCommand"), null);
    }

    private static void removeName(Object list, String name) throws Exception {
        java.util.Vector<?> names = (java.util.Vector<?>) staticField(list.getClass(), "names", "items");
        names.removeElement(name);
    }

    private static javax.microedition.lcdui.Command command(Object o, String... names) throws Exception {
        return (javax.microedition.lcdui.Command) objField(o, names);
    }

    private static Object objField(Object o, String... names) throws Exception {
        for (String n : names) {
            try {
                java.lang.reflect.Field f = o.getClass().getDeclaredField(n);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException next) {
            }
        }
        throw new AssertionError("no field " + java.util.Arrays.toString(names));
    }

    private static Object staticField(Class<?> c, String... names) throws Exception {
        for (String n : names) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(n);
                f.setAccessible(true);
                return f.get(null);
            } catch (NoSuchFieldException next) {
            }
        }
        throw new AssertionError("no field " + java.util.Arrays.toString(names));
    }

    private static javax.microedition.lcdui.Command saveCommand(Object form) throws Exception {
        for (java.lang.reflect.Field f : form.getClass().getDeclaredFields()) {
            if (f.getType() == javax.microedition.lcdui.Command.class && f.getName().startsWith("save")) {
                f.setAccessible(true);
                return (javax.microedition.lcdui.Command) f.get(form);
            }
        }
        throw new AssertionError("no save command");
    }

    /**
     * A stand-in of its own, on a free port, with the class's world changed as given (its log goes to LOG too); the
     * port becomes the one enterWorld logs in to.
     */
    private static Process startWorld(java.util.function.UnaryOperator<String> change) throws Exception {
        String world = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/test-world.txt")), "UTF-8");
        java.nio.file.Path file = java.nio.file.Paths.get("target/test-world-2.txt");
        java.nio.file.Files.write(file, change.apply(world).getBytes("UTF-8"));
        short free = 0;
        for (int p = port + 1; free == 0; p++) {
            try (java.net.ServerSocket s = new java.net.ServerSocket(p)) {
                free = (short) p;
            } catch (Exception busy) {
            }
        }
        Process p = runServer(free, file);
        port = free;
        return p;
    }

    private static int indexOf(List<String> lines, Predicate<String> p) {
        for (int i = 0; i < lines.size(); i++) {
            if (p.test(lines.get(i))) {
                return i;
            }
        }
        return -1;
    }
}
