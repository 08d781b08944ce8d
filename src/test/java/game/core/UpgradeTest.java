/*
 * Drives the bot's smith jobs from start to finish against a world served by a stub process. Each
 * test logs in, fills the smith form through menu 1371, starts a fight or stand-still task, and
 * then waits for the packets and results it expects in the stub's log. The server process, LOG,
 * TIMES, mark, since, waitLog and the task helpers come from InWorld. freshWorld clears them and
 * stops any running server, so each test gets a new world. stopTheBot resets the static bot flags
 * and saves the form with the upgrade off, so no later test inherits it. A count taken after a
 * fixed sleep proves that a job ran exactly once.
 */
package game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The bot's smith, merge and stage jobs against the stand-in: Smith (the account crafter's character, in
 * town, rank 10) wears a +0 sword (tier 1: up to +4) and a +5 helmet (tier 20: up to +8) and carries four slime
 * gels (10 points each) and a wolf fang (20); Knight has a skill point. Each test
 * gets a fresh stand-in world, since the smith's work changes it.
 */
public class UpgradeTest extends InWorld {
    /**
     * Static bot state outlives a test, so it is cleared before logging in, while the emulator is
     * started again first.
     */
    @Before
    public void freshWorld() throws Exception {
        Emulator.start();
        AutoBot.currentScreen = null;
        Player.settingFlag17 = false;
        Player.autoCollect = false;
        // A server left over from the previous test still holds that test's changed world, so it
        // is destroyed and awaited before its reference is dropped.
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
        // The old lines and timings are dropped so that marks and counts cover only this test's
        // traffic.
        LOG.clear();
        TIMES.clear();
    }

    @After
    public void stopTheBot() throws Exception {
        AutoBot.currentScreen = null;
        AbilityTable.equipEnabled = false;
        Player.settingFlag17 = false;
        Player.autoCollect = false;
        // The form is saved again only when a test turned the upgrade option on, so the stored
        // setting does not carry over into the next test.
        if (AutoBot.autoActionEnabled) {
            saveSmithSettings(false, 0);
        }
    }

    private static void enterSmith() throws Exception {
        // This is the crafter account and its character Smith; the upgrade tests rely on this
        // character's gear and materials.
        enterWorld("crafter", "pass34", "Smith", 0, 0);
        // The rank update comes after entering, and no upgrade runs below rank 10, so every smith
        // test waits for it first.
        assertTrue("the stand-in's standing arrived", Emulator.waitFor(() -> Player.getLocal().rank == 10, 3000));
    }

    /** The smith's form (menu 1371) as the user fills it: the auto-upgrade option and the grade to reach (+4 at 0). */
    private static void saveSmithSettings(boolean on, int target) throws Exception {
        // The menu command opens the form, and the test waits until the display shows it before
        // touching its choices.
        MenuController.getInstance().handleCommand(1371, null);
        assertTrue(Emulator.waitFor(() -> Display.getDisplay(GameMidlet.instance).getCurrent() instanceof SettingsScreen, 3000));
        SettingsScreen form = (SettingsScreen) Display.getDisplay(GameMidlet.instance).getCurrent();
        ((ChoiceGroup) get(form, "autoActionChoice")).setSelectedIndex(on ? 0 : 1, true);
        ((ChoiceGroup) get(form, "fontSizeChoice")).setSelectedIndex(target, true);
        // Apply stores both choices. Choice 0 of the auto option means on, and the grade index
        // maps to a target: 0 gives fontSize 4, 1 gives 5, 2 gives 6 and 7 gives 11, as the tests
        // assert.
        form.commandAction((Command) get(form, "applyCommand"), (Displayable) form);
        // GameCanvas being current again confirms that the form closed before the test goes on.
        assertTrue(Emulator.waitFor(() -> Display.getDisplay(GameMidlet.instance).getCurrent() == GameCanvas.instance, 3000));
    }

    /** The fight where I stand, from Smith's start spot in town: readied and handed over as its chat word does after the check. */
    private static void fightHere() throws Exception {
        Fighter fighter = (Fighter) field("dialogHandler");
        // The same Fighter object is reused, so it is reset before it is started as the current
        // task.
        fighter.reset();
        startTask(fighter);
    }

    private static long count(int from, String text) {
        // This counts the lines since a mark that contain the text; after a sleep, it proves that
        // a packet went out exactly once.
        return since(from).stream().filter(in(text)).count();
    }

    // ------------------------------------------------------------------ auto-upgrade

    /**
     * The upgrade option on, up to +4: in town the bot takes the sword off, gives it to the smith with three gels
     * (30 points, the +0 rule's 100 %), puts the +1 sword back on and stops, the rest falling short of +1's 40.
     */
    @Test
    public void upgradeOptionHasTheWornSwordUpgradedWithTheMaterials() throws Exception {
        enterSmith();
        Player me = Player.getLocal();
        // The sword starts at +0, so the +0 rule applies: 3 gels × 10 points = 30, its full 30.
        assertEquals(0, me.equipment[0].grade);
        int from = mark();
        saveSmithSettings(true, 0);
        assertTrue(AutoBot.autoActionEnabled);
        // Grade index 0 yields the target +4.
        assertEquals(4, AutoBot.fontSize);
        fightHere();
        // The sword is taken off equipment slot 0 and lands in inventory slot 11.
        assertTrue(waitLog(from, in("15 equip 0"), 8000));
        assertTrue(waitLog(from, l -> l.contains("took off equipment 0 into slot 11"), 3000));
        // The upgrade names slot 11 (the sword) and the gels in slots 0, 1 and 2.
        assertTrue(waitLog(from, in("21 sendUnitGroup false 11 0 1 2"), 10000));
        assertTrue(waitLog(from, l -> l.contains("upgrade of slot 11 to grade 1: 3 material(s), 30 of 30 points, gold 900"), 3000));
        assertTrue("the smith's answer takes the loading notice away", Emulator.waitFor(() -> GameScreen.overlay == null, 3000));
        assertTrue(waitLog(from, in("11 useItem 11"), 8000));
        assertTrue(waitLog(from, l -> l.contains("equipped slot 11"), 3000));
        assertTrue(Emulator.waitFor(() -> Player.getLocal().equipment[0] != null && Player.getLocal().equipment[0].grade == 1
                && Player.getLocal().inventory[11] == null, 5000));
        // The gels in slots 0 to 2 are used up, while the fourth gel is still in slot 3.
        assertNull(me.inventory[0]);
        assertNull(me.inventory[2]);
        assertEquals(3, me.inventory[3].type.typeId);
        assertEquals(900, me.gold);
        // This gives the bot time to try again. One gel (10 points) is left against +1's 40, so no
        // second upgrade may go out.
        Thread.sleep(2500);
        assertEquals("one upgrade", 1, count(from, "21 sendUnitGroup"));
        assertEquals("one take-off", 1, count(from, "15 equip"));
    }

    /**
     * Up to +6 only the +5 helmet is in reach; its rule wants 40 points of fangs (type 4) and Smith has one (20): the
     * smith first merges four gels into a fang (combineUnits), then upgrades the helmet with the two fangs.
     */
    @Test
    public void shortOfMaterialsTheSmithMergesLowerOnesFirst() throws Exception {
        enterSmith();
        int from = mark();
        saveSmithSettings(true, 2); // +6: the tier-1 sword stops at +4
        fightHere();
        // The helmet's rule wants 40 points of type 4 and only 20 are in hand, so the four gels in
        // slots 0 to 3 are merged first.
        assertTrue(waitLog(from, in("20 sendUnitListB 0 1 2 3"), 10000));
        assertTrue(waitLog(from, l -> l.contains("merge of 4 of type 3 into type 4 in slot 0, gold 980"), 3000));
        assertTrue(waitLog(from, in("-30/-107 sendEmptyCommandP"), 8000));
        // The helmet is taken off equipment slot 2 and lands in inventory slot 1.
        assertTrue(waitLog(from, in("15 equip 2"), 10000));
        // Slot 1 is the helmet, and slots 0 and 4 hold the merged fang and the fang Smith already
        // had: 2 × 20 = 40 points.
        assertTrue(waitLog(from, in("21 sendUnitGroup false 1 0 4"), 10000));
        assertTrue(waitLog(from, l -> l.contains("upgrade of slot 1 to grade 6: 2 material(s), 40 of 40 points, gold 730"), 3000));
        assertTrue(waitLog(from, in("11 useItem 1"), 8000));
        Player me = Player.getLocal();
        assertTrue(Emulator.waitFor(() -> me.equipment[2] != null && me.equipment[2].grade == 6, 5000));
        // The sword stays at +0 because +6 lies beyond its tier-1 limit of +4.
        assertEquals(0, me.equipment[0].grade);
        // Gold is 980 after the merge and 730 after the upgrade, so the upgrade took 250.
        assertEquals(730, me.gold);
        Thread.sleep(2500);
        assertEquals("one merge", 1, count(from, "20 sendUnitListB"));
        assertEquals("one upgrade", 1, count(from, "21 sendUnitGroup"));
    }

    /**
     * Nothing goes to the smith when the form's grade (+5) is beyond what the sword can reach and the helmet already
     * has, nor below rank 10.
     */
    @Test
    public void noUpgradeBeyondTheSwordsLimitOrBelowTheRank() throws Exception {
        enterSmith();
        int from = mark();
        saveSmithSettings(true, 1); // +5: a tier-1 sword stops at +4
        assertEquals(5, AutoBot.fontSize);
        fightHere();
        // This gives the fight task time to send anything it would.
        Thread.sleep(2000);
        Player.getLocal().rank = 9; // as a standing of rank 9 would set it
        // With +4 the sword would be in reach again, so only the rank below 10 holds it back.
        saveSmithSettings(true, 0);
        Thread.sleep(2000);
        assertEquals(0, count(from, "15 equip"));
        // No packet starting with "21 " went out at all, not just no sendUnitGroup.
        assertEquals(0, count(from, "21 "));
        assertEquals(0, Player.getLocal().equipment[0].grade);
    }

    /**
     * The upgrade option on, up to +11, Smith wearing a +10 shield (kind B, tier 40: up to +12) and carrying two ores
     * (type 6, 50 points each, the 100 its rule wants): in town the bot takes the shield off, gives it to the smith with
     * both ores and puts the +11 shield back on, merging nothing.
     */
    @Test
    public void upgradeOptionHasTheWornPlusTenShieldUpgradedWithTwoOres() throws Exception {
        // In each pair the second text repeats the first and adds lines. The additions are an ore
        // (type 6) and a Tower Shield (type 7), the shield worn at +10 in equipment slot 3, ores
        // in inventory slots 11 and 12, a material line for type 6 and further upgrade lines.
        startServer("item 6 2 0 20 300 0 0 0 0 Iron Helmet", "item 6 26 0 3 50 0 0 0 0 Iron Ore\nitem 7 3 0 40 500 0 0 0 0 Tower Shield",
                "equip Smith 2 6 5", "equip Smith 3 7 10\nslot Smith 11 6 1 0\nslot Smith 12 6 1 0",
                "material 4 20 40", "material 4 20 40\nmaterial 6 50 100",
                "upgrade 40 40 40 250 250 250 100", "upgrade 40 40 40 250 250 250 100\nupgrade 50 50 50 300 300 300 100\n"
                        + "upgrade 60 60 60 300 300 300 100\nupgrade 70 70 70 300 300 300 100\nupgrade 80 80 80 300 300 300 100\n"
                        + "upgrade 100 100 100 100 100 100 100");
        enterSmith();
        Player me = Player.getLocal();
        assertEquals(10, me.equipment[3].grade);
        int from = mark();
        saveSmithSettings(true, 7); // +11: the tier-1 sword stops at +4
        assertEquals(11, AutoBot.fontSize);
        fightHere();
        assertTrue("the shield goes to the smith", waitLog(from, in("15 equip 3"), 8000));
        // The shield lands in slot 13 because slots 11 and 12 already hold the ores; 2 ores × 50 =
        // 100 points.
        assertTrue(waitLog(from, in("21 sendUnitGroup false 13 11 12"), 10000));
        assertTrue(waitLog(from, l -> l.contains("upgrade of slot 13 to grade 11: 2 material(s), 100 of 100 points, gold 900"), 3000));
        assertTrue(Emulator.waitFor(() -> me.equipment[3] != null && me.equipment[3].grade == 11, 8000));
        // The ores cover all 100 points, so no merge is needed.
        assertEquals("no merge", 0, count(from, "20 sendUnitListB"));
    }

    // ------------------------------------------------------------------ auto-merge

    /**
     * The saved merge option (settingFlag17; no form or menu sets it, GameController loads it) with the upgrade
     * option off: in town four gels go to the smith as one merge, and the top type (fangs) goes into the bag.
     */
    @Test
    public void mergeOptionMergesFourGelsAndBanksTheTopType() throws Exception {
        enterSmith();
        ServerPacketSender.getInstance().sendByteN(4); // the bot's own bag request
        assertTrue(Emulator.waitFor(() -> Player.getLocal().bag != null, 3000));
        // The upgrade option is off here, since no merge runs while it is on.
        saveSmithSettings(false, 0);
        int from = mark();
        // The flag is set after the mark, and the bot only stands still, so the merge comes from
        // the flag alone.
        Player.settingFlag17 = true;
        standStill();
        assertTrue(waitLog(from, in("20 sendUnitListB 0 1 2 3"), 10000));
        assertTrue(waitLog(from, l -> l.contains("merge of 4 of type 3 into type 4 in slot 0, gold 980"), 3000));
        // Slots 0 and 4 hold the merged fang and the existing fang, which end up as a count of 2
        // in bag slot 0.
        assertTrue(waitLog(from, in("17 deposit 0"), 10000));
        assertTrue(waitLog(from, in("17 deposit 4"), 5000));
        assertTrue(waitLog(from, in("-30/-107 sendEmptyCommandP"), 5000));
        Player me = Player.getLocal();
        assertTrue(Emulator.waitFor(() -> me.bag[0] != null && me.bag[0].type.typeId == 4 && me.bag[0].count == 2, 3000));
        // All of slots 0 to 4 are empty: the gels were merged and both fangs went to the bag.
        for (int i = 0; i <= 4; i++) {
            assertNull("slot " + i, me.inventory[i]);
        }
        assertEquals(980, me.gold);
        Thread.sleep(2500);
        assertEquals("one merge", 1, count(from, "20 sendUnitListB"));
    }

    /** No merge without the saved option, nor while the upgrade option is on (the smith upgrades instead). */
    @Test
    public void noMergeWithoutTheOptionOrWithTheUpgradeOn() throws Exception {
        enterSmith();
        saveSmithSettings(true, 1); // upgrade on, nothing in its window
        int from = mark();
        standStill();
        // The flag is set only after 2 s of standing still, and the next 3 s show that nothing
        // starts.
        Thread.sleep(2000);
        Player.settingFlag17 = true;
        Thread.sleep(3000);
        assertEquals(0, count(from, "20 "));
        // Slot 0 still holds a gel.
        assertEquals(3, Player.getLocal().inventory[0].type.typeId);
    }

    // ------------------------------------------------------------------ skill stages

    /** With the stage option on and the quest task running, Knight's skill point buys Strike's next level, once. */
    @Test
    public void stageOptionLearnsTheNextSkillLevelDuringTheQuest() throws Exception {
        enterWorld();
        Player me = Player.getLocal();
        // bulkLimit holds Knight's skill points here: 1 before learning and 0 after.
        assertTrue("the stand-in's skill point arrived", Emulator.waitFor(() -> me.bulkLimit == 1, 3000));
        assertEquals(0, me.activeCooldown.stageIndex);
        int from = mark();
        Player.autoCollect = true;
        startTask(new AutoActionTask()); // menu 1112 after the check
        // The learn request is skill 0 to level 1, which the stub's next line confirms.
        assertTrue(waitLog(from, in("-30/-108 sendShortByte 0 1"), 8000));
        assertTrue(waitLog(from, l -> l.contains("skill 0 level 0 -> 1, skill points 0"), 3000));
        // The new level shows both in the player's active skill (id 1) and in AutoPlayer's (stage
        // index 1).
        assertTrue(Emulator.waitFor(() -> me.bulkLimit == 0 && me.activeCooldown.id == 1
                && AutoPlayer.activeSkill.stageIndex == 1, 3000));
        assertTrue(me.skills.contains(CooldownRegistry.find((short) 1)));
        // This gives the task time to buy again; one point allows only one level.
        Thread.sleep(1500);
        assertEquals("learned once", 1, count(from, "-30/-108"));
    }

    /** Without the option, or outside the quest task, the skill point stays. */
    @Test
    public void skillPointStaysWithoutTheOptionOrTheQuestTask() throws Exception {
        enterWorld();
        assertTrue(Emulator.waitFor(() -> Player.getLocal().bulkLimit == 1, 3000));
        int from = mark();
        // The quest task starts while autoCollect is still false, so the option is off.
        startTask(new AutoActionTask());
        Thread.sleep(1500);
        // Leaving the quest task, then turning the option on while only standing still, covers the
        // other half.
        AutoBot.currentScreen = null;
        Player.autoCollect = true;
        standStill();
        Thread.sleep(1500);
        assertFalse(since(from).stream().anyMatch(in("-30/-108")));
        // The point is still unspent.
        assertEquals(1, Player.getLocal().bulkLimit);
    }
}
