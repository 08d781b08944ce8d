package game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

/**
 * The main and class quests (menus 1111 and 1112) and the quest steps (menus 1114 and 1115 and the
 * chat console's third quest step) against the stand-in game server: its NPC menus, its quests (stubs/world.txt,
 * part Q) and its gathering spots. Wizard (in town) has stage 1 of the main quest to do: the Elder's talk on the Hill
 * (map 28); Seeker (slot 2, a Mage on the Hill) is at the class quest's stage 9 (the Teacher's, in town) and carries
 * a net. Each test begins in a new world.
 */
public class QuestTest extends InWorld {
    @After
    public void newWorld() throws Exception {
        leaveTheWorld();
        synchronized (LOG) { // the next stand-in's log begins anew (startServer waits for its LISTEN line)
            LOG.clear();
            TIMES.clear();
        }
    }

    /** The menu's command: its licence gate refuses, and the task starts as pushScreen starts it after a passed check. */
    private static void menu(int id, AutoPlayer task) {
        MenuController.getInstance().handleCommand(id, null);
        assertNull("pushScreen's licence gate", AutoBot.currentScreen);
        startTask(task);
    }

    private static boolean event(int from, String text, long ms) throws Exception {
        return waitLog(from, l -> l.startsWith("EVENT") && l.contains(text), ms);
    }

    /**
     * Job 7, menu 1111: the main quest walks Wizard from town to the Elder on the Hill, opens the Elder's menu and takes
     * stage 1's quest, gives the answers its talk steps ask for one by one, then hands the quest in: stage 2.
     */
    @Test
    public void mainQuestTakesTheEldersQuestAnswersItsTalkAndHandsItIn() throws Exception {
        enterWorld("Wizard", 1, 0);
        Player me = Player.getLocal();
        assertTrue("the quest and the menus come on entering", Emulator.waitFor(() -> me.taskStage == 1 && me.task == null
                && AbilityTable.targetArea() == 28 && AbilityTable.targetNpc() == 30 && Command2.menus.length > 30, 5000));
        assertEquals("Maybe", Command2.menus[30].options[0][3]);
        int from = mark();
        menu(1111, new ItemTask2());
        assertTrue(event(from, "through the gate to map 28", 10000));
        assertTrue(waitLog(from, in("29 npcAction 0 30 0 0"), 10000));
        assertTrue(event(from, "quest 1 taken", 10000));
        assertTrue(event(from, "quest 1 handed in", 40000));
        assertTrue(Emulator.waitFor(() -> me.taskStage == 2 && me.task == null, 5000));
        AutoBot.currentScreen = null;
        List<String> answers = since(from).stream().filter(in("47 npcMenu 30 "))
                .map(l -> l.substring(l.lastIndexOf(' ') + 1)).collect(Collectors.toList());
        assertEquals("take, the five answers, hand in", "[0, 1, 0, 1, 2, 0, 0]", answers.toString());
        assertFalse(since(from).stream().anyMatch(l -> l.contains("does not fit")));
    }

    /**
     * Job 7, menu 1112: past the main quest (stage 9) menu 1111 stops at once; the class quest goes on there: Seeker
     * (a Mage) walks to the Teacher in town and takes stage 9's quest, hunts on the Hill until the step is done, walks
     * back and hands it in.
     */
    @Test
    public void classQuestGoesOnWhereTheMainQuestEnds() throws Exception {
        enterWorld("Seeker", 2, 28);
        Player me = Player.getLocal();
        assertTrue(Emulator.waitFor(() -> me.taskStage == 9 && AbilityTable.targetArea() == 0, 5000));
        int from = mark();
        menu(1111, new ItemTask2());
        assertTrue("the main quest is over", Emulator.waitFor(() -> AutoBot.currentScreen == null, 3000));
        assertFalse(since(from).stream().anyMatch(in("29 npcAction")));

        menu(1112, new AutoActionTask());
        assertTrue(event(from, "through the gate to map 0", 10000));
        assertTrue(waitLog(from, in("29 npcAction 0 31 0 0"), 10000));
        assertTrue(event(from, "quest 9 taken", 10000));
        assertTrue(event(from, "through the gate to map 28", 10000));
        assertTrue(event(from, "quest 9 step 1", 30000));
        assertTrue(event(from, "quest 9 handed in", 20000));
        assertTrue(Emulator.waitFor(() -> me.taskStage == 10 && me.task == null, 5000));
        assertTrue(since(from).stream().filter(l -> l.contains(" died, ")).count() >= 2);
    }

    /**
     * Job 8, menu 1114: the herb route goes to the Herb Slope, stands at each of its two spots and picks the herb
     * lying there, then moves on to the next zone through the zone keeper.
     */
    @Test
    public void herbRoutePicksAtBothSpotsThenChangesZone() throws Exception {
        enterWorld("Seeker", 2, 28);
        int from = mark();
        menu(1114, AutoBot.pendingItem);
        assertTrue(event(from, "through the gate to map 42", 10000));
        assertTrue(waitLog(from, in("1 move 535 528"), 10000));
        assertTrue(event(from, "picked 600", 10000));
        assertTrue(waitLog(from, in("1 move 760 504"), 10000));
        assertTrue(event(from, "picked 601", 10000));
        assertTrue(waitLog(from, in("28 changeZone 1 "), 10000));
        assertTrue(Emulator.waitFor(() -> Settings2.zoneId == 1, 5000));
        assertEquals(2, Player.countItem(347));
    }

    /**
     * Job 8, menu 1115: the fishing step goes to the Pond, stands at its spot and casts the net again after each
     * catch; with 150 fish in the bag (Seeker carries 147) it ends.
     */
    @Test
    public void fishingStepCastsTheNetAgainAfterEachCatch() throws Exception {
        enterWorld("Seeker", 2, 28);
        int from = mark();
        menu(1115, AutoBot.battleController);
        assertTrue(event(from, "through the gate to map 24", 10000));
        assertTrue(waitLog(from, in("1 move 365 335"), 10000));
        assertTrue(waitLog(from, in("11 useItem 0"), 10000));
        assertTrue("150 fish: done", Emulator.waitFor(() -> AutoBot.currentScreen == null, 20000));
        assertEquals(150, Player.countItem(220));
        assertEquals("one cast a catch", 3, since(from).stream().filter(in("11 useItem 0")).count());
    }

    /** The fishing step at its spot with no net left in the bag: a pass casts nothing (it threw on the missing net). */
    @Test
    public void fishingStepWithoutANetCastsNothing() throws Exception {
        enterWorld("Seeker", 2, 28);
        menu(1115, AutoBot.battleController);
        assertTrue(Emulator.waitFor(() -> Player.getLocal().posX == 365 && Player.getLocal().posY == 335, 20000));
        AutoBot.currentScreen = null;
        Thread.sleep(1500); // the loop's pass and a cast it began end
        Player.getLocal().inventory[Player.getLocal().indexOfItem(219)] = null;
        int from = mark();
        AutoBot.battleController.run(); // a cast is due
        AutoBot.battleController.update(); // a pass of the bot's loop
        assertFalse(waitLog(from, in("11 useItem"), 500));
    }

    /**
     * The console's hunt quest (its command word is hidden: started as the console starts it) on a safe map (the Round
     * Hall) with no hunt entry: a pass asks the quest NPC for one (29: 0 25 2 0); none comes, and the pass ends
     * without one, to ask again on the next.
     */
    @Test
    public void huntPassWithoutAnEntryAsksForOneAndEnds() throws Exception {
        enterWorld("Wizard", 1, 0);
        assertTrue(Settings2.travelToLevel(27));
        int from = mark();
        AutoBot.huntTask.resetTarget();
        AutoBot.huntTask.update(); // a pass of the bot's loop
        assertTrue(waitLog(from, in("29 npcAction 0 25 2 0"), 3000));
        assertNull(Player.findEntry(1));
    }

    /**
     * Job 8, the console's third quest step (its command word is hidden: started as the console starts it): asks the
     * Spring Keeper for a jar, fills it at the spring below him and ends once the water is in the bag.
     */
    @Test
    public void springStepGetsAJarFillsItAndEnds() throws Exception {
        enterWorld("Seeker", 2, 28);
        int from = mark();
        AutoBot.listController.finish();
        startTask(AutoBot.listController);
        assertTrue(waitLog(from, in("29 npcAction 0 20 0 0"), 10000));
        assertTrue(event(from, "npc 20 gave 266", 10000));
        assertTrue(waitLog(from, in("1 move 240 216"), 10000));
        assertTrue(event(from, "gathered 1 of 267", 10000));
        assertTrue("done", Emulator.waitFor(() -> AutoBot.currentScreen == null, 10000));
        assertTrue(Player.getLocal().indexOfItem(267) >= 0);
    }

    /**
     * The third quest step holding the jar away from the Spring Keeper (in town): with no keeper to walk to, a pass uses
     * the jar where Seeker stands.
     */
    @Test
    public void springStepWithTheJarAwayFromTheKeeperUsesItWhereItStands() throws Exception {
        enterWorld("Seeker", 2, 28);
        int from = mark();
        AutoBot.listController.finish();
        AutoBot.listController.update(); // a pass of the bot's loop: no jar, the keeper is asked for one
        assertTrue(Emulator.waitFor(() -> Player.getLocal().indexOfItem(266) >= 0, 5000));
        assertTrue(Settings2.travelToLevel(0));
        AutoBot.listController.update();
        assertTrue(waitLog(from, in("11 useItem " + Player.getLocal().indexOfItem(266)), 3000));
    }
}
