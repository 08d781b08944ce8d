/*
 * Exercises the trade route's hand-over and the daily quest against the game server. Results are
 * checked through log lines read by mark, since and waitLog, and through the local player's
 * inventory. setUp enters the world with no running task and no protection list. routeOff clears
 * the target, the pending route fields and the parked task after every test, so the loop starts
 * the next test idle. A second player is played by Client, a raw socket that speaks the game's
 * framing and key, and Out builds the message bodies it sends.
 */
package game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The daily trade route's hand-over and the daily quest against the stand-in game server: the
 * giver's trade with the receiver (the stand-in's player Stranger, or a second connected player), the receiver's side
 * of it; the quest taken from the Elder, hunted and handed in. The licence check stays refused: a task is started as
 * AutoBot.pushScreen starts one once its check has passed.
 */
public class TradeTest extends InWorld {
    @Before
    public void setUp() throws Exception {
        enterWorld();
        AutoBot.currentScreen = null;
        Player.settingFlag6 = false;
        OptionsScreen.thresholdsEnabled = false; // no protection list: every monster may be fought
        Thread.sleep(150);
    }

    /**
     * Runs after every test, passed or failed, because these static fields outlive a test: a
     * leftover pendingKind or parked task would make the loop act on it.
     */
    @After
    public void routeOff() throws Exception {
        AutoBot.currentScreen = null;
        Player.target = null;
        Settings.pendingKind = -1;
        Settings.pendingMode = 0;
        Settings.currentScreen = null;
        Settings.resetPending();
    }

    /** The trade-route form (menu 1809) as the user fills it, the daily run off: receiver, listed item types. */
    private static void saveRoute(String receiver, String items) throws Exception {
        MenuController.getInstance().handleCommand(1809, null);
        assertTrue(Emulator.waitFor(() -> javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance).getCurrent()
                instanceof ConnectionSettingsForm, 3000));
        Object form = javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance).getCurrent();
        ((javax.microedition.lcdui.ChoiceGroup) get(form, "enabledOptionGroup")).setSelectedIndex(0, false);
        ((javax.microedition.lcdui.ChoiceGroup) get(form, "extraOptionGroup")).setSelectedIndex(0, false);
        ((javax.microedition.lcdui.TextField) get(form, "hostField")).setString(receiver);
        ((javax.microedition.lcdui.TextField) get(form, "addressField")).setString(items);
        ((javax.microedition.lcdui.TextField) get(form, "thirdValueField")).setString(String.valueOf(Settings2.mapId));
        ((javax.microedition.lcdui.TextField) get(form, "fourthValueField")).setString(String.valueOf(Settings2.zoneId));
        ((ConnectionSettingsForm) form).commandAction((javax.microedition.lcdui.Command) get(form, "saveCommand"),
                (javax.microedition.lcdui.Displayable) form);
    }

    /**
     * Returns the first inventory slot that holds an item of the type, or -1 if none does. Empty
     * slots are null and are skipped.
     */
    private static int slotOf(int type) {
        Unit[] inventory = Player.getLocal().inventory;
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] != null && inventory[i].type.typeId == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Job 12, the giver's hand-over: at its step 3 the route hands each listed item type over with ItemTask; the
     * giver walks to the receiver, opens a trade (43), offers the item's slot (45), confirms (46); the receiver (the
     * stand-in's Stranger) offers nothing and confirms; the item moves to the receiver and leaves the giver; the route,
     * asked for again by the loop, ends and gives the parked task back.
     */
    @Test
    public void routeHandsTheListedItemToTheReceiverByTrade() throws Exception {
        saveRoute("Stranger", "2");
        standStill();
        Fighter fighter = (Fighter) AutoBot.currentScreen;
        int sword = slotOf(2);
        assertTrue("Knight carries the Short Sword", sword >= 0);
        // the route as the loop makes it, past its walk (step 3, the first listed type handed over next), the
        // running task parked
        Settings.currentScreen = fighter;
        AutoBot.currentScreen = null;
        Player.target = null;
        Settings.pendingKind = -1;
        RouteTask route = new RouteTask(Settings.maxLevel, Settings.settingsVersion, Settings.lastUser, Settings.getSecondaryIds());
        Settings.pendingKind = 3;
        Settings.pendingMode = 1;
        assertTrue(AutoBot.hasUnitAtLevel(2));
        int from = mark();
        // ItemTask for type 2 goes to Settings.lastUser. Setting partner to the route is how the
        // hand-over's result reaches the route fields checked below.
        ItemTask give = new ItemTask(Settings.lastUser, 2);
        give.partner = route; // as pushScreen does when the route's step 3 asks for it
        AutoBot.currentScreen = give;

        // Message 43 opens the trade, 45 offers one slot (the trailing number is the sword's
        // slot), and 46 confirms. Each shows in the log as sent.
        assertTrue("opens a trade with Stranger", waitLog(from, in("43 sendIntI 77"), 5000));
        assertTrue("offers the sword's slot", waitLog(from, l -> l.endsWith(" 45 sendIntAndUnits 0 1 " + sword), 5000));
        assertTrue("confirms", waitLog(from, in("46 sendEmptyCommandU"), 5000));
        // The server's EVENT lines show the sword moving and the trade closing. Together with the
        // inventory check, they prove the item left the giver.
        assertTrue("the sword goes to Stranger", waitLog(from, l -> l.equals("EVENT trade Knight -> Stranger type 2 x1"), 5000));
        assertTrue(waitLog(from, l -> l.equals("EVENT trade done Knight and Stranger"), 5000));
        assertTrue("the trade window closes", Emulator.waitFor(() -> !AbilityTable.active, 5000));
        assertTrue(Emulator.waitFor(() -> slotOf(2) < 0, 5000));
        // ItemTask.recordResult sets pendingTarget before pendingCount and pendingStage; the task ends after it
        assertTrue("the route learns of the hand-over", Emulator.waitFor(() -> Settings.pendingTarget == 2 && AutoBot.currentScreen == null, 5000));
        // pendingStage 0 records a good hand-over, and pendingCount records one item given.
        assertEquals("it went well", 0, Settings.pendingStage);
        assertEquals(1, Settings.pendingCount);

        // nothing left to give: the task ends, the loop asks for the route again, which ends and gives the task back
        assertTrue(Emulator.waitFor(() -> AutoBot.currentScreen == null, 5000));
        // A fresh RouteTask, as the loop would ask for again, finds no listed type left to hand
        // over, so it ends and restores the parked fighter.
        startTask(new RouteTask(Settings.maxLevel, Settings.settingsVersion, Settings.lastUser, Settings.getSecondaryIds()));
        assertTrue("the parked task is back", Emulator.waitFor(() -> AutoBot.currentScreen == fighter, 5000));
        assertEquals(-1, Settings.pendingKind);
        assertFalse(since(from).stream().anyMatch(l -> l.contains("EVENT trade cancelled")));
    }

    /**
     * The hand-over outside the route (chat "gd" with a type, the targeted player): the whole stack of the type goes in
     * one trade, the route's record stays untouched, and the task ends once nothing of the type is left.
     */
    @Test
    public void chatHandOverGivesTheTypeWithoutTouchingTheRoute() throws Exception {
        int red = slotOf(0);
        assertTrue("Knight carries Red Potions", red >= 0);
        // The whole stack should go in one trade, so the count taken now is the amount the EVENT
        // line must show.
        int count = Player.getLocal().inventory[red].count;
        // pendingTarget and pendingStage are cleared first, so the final checks for -1 and 0 show
        // that this hand-over wrote no route record.
        Settings.resetPending();
        Player.getLocal().target = GameController.findPlayerByName("Stranger");
        int from = mark();
        startTask(new ItemTask(Player.getLocal().target.name, 0)); // as "gd0" asks pushScreen for it
        assertTrue(waitLog(from, l -> l.endsWith(" 45 sendIntAndUnits 0 1 " + red), 5000));
        assertTrue(waitLog(from, l -> l.equals("EVENT trade Knight -> Stranger type 0 x" + count), 5000));
        assertTrue("ends when the type is gone", Emulator.waitFor(() -> AutoBot.currentScreen == null, 5000));
        assertEquals(-1, slotOf(0));
        assertEquals("no route record", -1, Settings.pendingTarget);
        assertEquals(0, Settings.pendingStage);
    }

    /**
     * Job 12, the receiver: MoveToTarget (the named player's task) at the meeting place waits for a trade; another
     * connected player (a second client as Wizard) opens one and offers its Blue Potions; the receiver offers nothing,
     * confirms once the giver offered, and the potions arrive on its stack. A trade the giver cancels before that moves
     * nothing and leaves the receiver waiting for the next.
     */
    @Test
    public void receiverAcceptsATradeOfAnotherPlayer() throws Exception {
        // Type 1 is the Blue Potion stack. Its current count is the base for the check that five
        // more arrive.
        int blue = slotOf(1);
        int before = Player.getLocal().inventory[blue].count;
        int from = mark();
        // MoveToTarget on the current map and zone is the named receiver's task, waiting at the
        // meeting place.
        startTask(new MoveToTarget(Settings2.mapId, Settings2.zoneId));
        try (Client wizard = new Client(port)) {
            wizard.enterAs("tester1", "pass12", "Wizard");
            wizard.send(1, new Out().s(216).s(120)); // to the town's gate, and through it to the field
            wizard.send(-10, new Out());
            Player me = Player.getLocal();
            // Wizard steps onto Knight's position, so both players are in one place for the trade.
            wizard.send(1, new Out().s(me.posX).s(me.posY));

            // a trade the giver cancels after its offer: nothing moves, the receiver waits for the next one
            wizard.send(43, new Out().i(me.playerId));
            assertTrue("the trade opens for the receiver", Emulator.waitFor(() -> AbilityTable.active, 5000));
            wizard.send(45, new Out().i(0).b(1).b(0));
            wizard.send(56, new Out());
            assertTrue(waitLog(from, l -> l.equals("EVENT trade cancelled Wizard and Knight"), 5000));
            assertTrue("the window closes", Emulator.waitFor(() -> !AbilityTable.active, 5000));
            Thread.sleep(500); // the receiver's wait (100 ms steps) sees it closed
            assertEquals("nothing moved", before, Player.getLocal().inventory[blue].count);
            assertFalse("the receiver did not confirm it", since(from).stream().anyMatch(l -> l.endsWith(" trade confirm Knight")));
            assertTrue(AutoBot.currentScreen instanceof MoveToTarget);

            wizard.send(43, new Out().i(me.playerId));
            assertTrue("a new trade opens", Emulator.waitFor(() -> AbilityTable.active, 5000));
            wizard.send(45, new Out().i(0).b(1).b(0)); // the Blue Potions of slot 0
            // This time Wizard confirms with 46 after its offer. The receiver answers with an
            // empty offer and then its own confirm, which is allowed up to 8 s.
            wizard.send(46, new Out());
            assertTrue("the receiver offers nothing", waitLog(from, l -> l.endsWith(" 45 sendIntAndUnits 0 0"), 5000));
            assertTrue("and confirms", waitLog(from, l -> l.startsWith("EVENT #") && l.endsWith(" trade confirm Knight"), 8000));
            // Five potions move: the EVENT line shows type 1 x5, and the local stack grows by
            // exactly five.
            assertTrue(waitLog(from, l -> l.equals("EVENT trade Wizard -> Knight type 1 x5"), 5000));
            assertTrue(Emulator.waitFor(() -> !AbilityTable.active, 5000));
            assertTrue("the potions arrive", Emulator.waitFor(() -> Player.getLocal().inventory[blue] != null
                    && Player.getLocal().inventory[blue].count == before + 5, 5000));
            // The task is still MoveToTarget after a completed trade, so the receiver keeps
            // waiting for the next one.
            assertTrue("the receiver stays ready for the next trade", AutoBot.currentScreen instanceof MoveToTarget);
        }
    }

    // ------------------------------------------------------------------ the daily quest

    /**
     * The daily-quest form (menu 1370) as the user fills it: timer on at 0:00, the quest's town (map 2, the Temple
     * off the town, where the Elder gives it), its hunting map and zone (3, the Meadow beyond it, zone 1), no storage
     * town, no special item.
     */
    private static void saveQuest(boolean on) throws Exception {
        MenuController.getInstance().handleCommand(1370, null);
        assertTrue(Emulator.waitFor(() -> javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance).getCurrent()
                instanceof SettingsForm2, 3000));
        Object form = javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance).getCurrent();
        ((javax.microedition.lcdui.ChoiceGroup) get(form, "timerGroup")).setSelectedIndex(on ? 0 : 1, true);
        ((javax.microedition.lcdui.ChoiceGroup) get(form, "modeGroup")).setSelectedIndex(0, true);
        ((javax.microedition.lcdui.ChoiceGroup) get(form, "styleGroup")).setSelectedIndex(0, true);
        // Each pair is a field name on the form and the text it gets. Following the order in the
        // comment above, valueAField 2 is the quest's town, and valueCField 3 and valueDField 1
        // are the hunting map and zone.
        String[][] fields = {{"alarmHourField", "0"}, {"alarmMinuteField", "0"}, {"valueAField", "2"},
            {"valueCField", "3"}, {"valueDField", "1"},
            {"thresholdField", "0"}, {"levelField", "0"}};
        for (String[] f : fields) {
            ((javax.microedition.lcdui.TextField) get(form, f[0])).setString(f[1]);
        }
        ((SettingsForm2) form).commandAction((javax.microedition.lcdui.Command) get(form, "saveCommand"),
                (javax.microedition.lcdui.Displayable) form);
    }

    /**
     * Job 11: the alarm readies the daily quest, which (started in the field as pushScreen does) goes to the quest's
     * town by the gates the static data names (field, town, Temple), asks the Elder (29: 2 1 6, then 2 1 0 takes the
     * quest: two Slimes wearing the Short Sword), hunts on its map until the stand-in says the kills are done, goes
     * back and hands it in (2 1 1); asked for another, the day's limit ends it and the parked task is back.
     */
    @Test
    public void dailyQuestIsTakenHuntedAndHandedIn() throws Exception {
        try {
            saveQuest(true);
            standStill();
            Fighter fighter = (Fighter) AutoBot.currentScreen;
            // Gold before the run. Handing the quest in pays 100, which is checked below.
            int gold = Player.getLocal().gold;
            int from = mark();
            // Today's day in the timeZoneId zone, matching the day the loop writes to cursorIndex.
            java.util.Calendar now = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone((String) field("timeZoneId")));
            int today = now.get(java.util.Calendar.DAY_OF_MONTH);
            // the save set cursorIndex to -1; the loop's first look after it sets it to today's day
            assertTrue(Emulator.waitFor(() -> AutoBot.cursorIndex != -1, 3000));
            AutoBot.cursorIndex = today == 1 ? 2 : 1; // last run on another day
            // the loop sets cursorIndex before activeScreen.beginRound() (which clears its partner) and requestRetry()
            assertTrue("the alarm readies the quest", Emulator.waitFor(() -> AutoBot.cursorIndex == today
                    && EventMapTest.staticFlag(AutoPlayer2.class, "retryRequested"), 3000));
            // activeScreen holds the AutoPlayer2 the loop readied. It is started directly because
            // pushScreen refused it.
            startTask((AutoPlayer2) field("activeScreen")); // readied by the loop, refused by pushScreen
            // Map id 2 means the gates took the bot to the quest's town. 30 s covers the walk
            // through the field, the town and the Temple.
            assertTrue("goes to the quest's town", Emulator.waitFor(() -> Settings2.mapId == 2, 30000));
            assertTrue("asks the Elder", waitLog(from, in("29 npcAction 0 2 1 6"), 15000));
            assertTrue("takes the quest", waitLog(from, l -> l.contains("daily quest taken by Knight"), 15000));
            // Two kills on the quest's map complete it, and the bot then walks back to hand it in.
            assertTrue("hunts on the quest's map", waitLog(from, l -> l.contains("daily quest kill 2/2"), 40000));
            assertTrue("hands it in", waitLog(from, l -> l.contains("daily quest done by Knight (1/1 today)"), 40000));
            assertTrue("and gets its gold", Emulator.waitFor(() -> Player.getLocal().gold == gold + 100, 5000));
            // Up to 20 s for the second ask to be ended by the day's limit of one and for the
            // fighter to run again.
            assertTrue("the day's limit ends it, the parked task is back",
                    Emulator.waitFor(() -> AutoBot.currentScreen == fighter, 20000));
        } finally {
            AutoBot.currentScreen = null;
            saveQuest(false);
            AutoBot.cursorIndex = -1;
            // travelToLevel(1) returns the player to the field, so later tests that start there
            // are not left in the quest's town.
            Settings2.travelToLevel(1); // back to the field, where the other tests begin
        }
    }

    // ------------------------------------------------------------------ a second player: a plain client of the stand-in

    static final class Out {
        /**
         * Builds a message body through a DataOutputStream, so b, s, i and utf write a big-endian
         * byte, short, int and modified UTF-8 string. Each returns this, so calls chain.
         */
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(buf);

        Out b(int v) throws Exception { d.writeByte(v); return this; }
        Out s(int v) throws Exception { d.writeShort(v); return this; }
        Out i(int v) throws Exception { d.writeInt(v); return this; }
        Out utf(String v) throws Exception { d.writeUTF(v); return this; }
    }

    /** Speaks the client's framing and key (as SocketSession does); what the stand-in sends it is read and dropped. */
    static final class Client implements AutoCloseable {
        final Socket socket;
        final OutputStream out;
        /**
         * The XOR key built in the constructor. index is the key position for the next byte and is
         * kept across sends, so the key runs on through the whole connection.
         */
        byte[] key;
        int index;

        /**
         * Sends the 3-byte key request starting with -27, then reads back -27, an unsigned short
         * it skips, a length byte, and that many bytes. The key chains by XOR: key[0] is the first
         * byte, and each later byte is the received byte XOR the previous key byte, so received
         * bytes 5, 3 give the key 5, 6.
         */
        Client(int port) throws Exception {
            socket = new Socket("127.0.0.1", port);
            out = socket.getOutputStream();
            out.write(new byte[] {-27, 0, 0});
            DataInputStream in = new DataInputStream(socket.getInputStream());
            assertEquals(-27, in.readByte());
            in.readUnsignedShort();
            byte[] b = new byte[in.readByte()];
            in.readFully(b);
            key = new byte[b.length];
            key[0] = b[0];
            for (int k = 1; k < b.length; k++) {
                key[k] = (byte) (b[k] ^ key[k - 1]);
            }
            // A daemon thread reads and drops everything the server sends, so unread data never
            // piles up and the thread cannot keep the JVM alive.
            Thread drain = new Thread(() -> {
                try {
                    InputStream is = socket.getInputStream();
                    while (is.read(new byte[4096]) >= 0) {
                    }
                } catch (Exception ignored) {
                }
            });
            drain.setDaemon(true);
            drain.start();
        }

        /**
         * Frames a message as a type byte, a big-endian 16-bit length and the body, then XORs each
         * frame byte with the next key byte, wrapping at the key's end. For example, a 5-byte body
         * of type 1 becomes the 8-byte frame 1, 0, 5 plus the body before the XOR.
         */
        void send(int type, Out o) throws Exception {
            byte[] data = o.buf.toByteArray();
            byte[] frame = new byte[data.length + 3];
            frame[0] = (byte) type;
            frame[1] = (byte) (data.length >> 8);
            frame[2] = (byte) data.length;
            System.arraycopy(data, 0, frame, 3, data.length);
            for (int k = 0; k < frame.length; k++) {
                frame[k] ^= key[index];
                index = (index + 1) % key.length;
            }
            out.write(frame);
            out.flush();
        }

        void enterAs(String user, String password, String character) throws Exception {
            // Sends two frames: -29 with the user, the password, four empty strings and a closing
            // zero byte, then -28 with the character's name. Nothing from the server is awaited
            // between them.
            send(-29, new Out().b(-127).utf(user).utf(password).utf("").utf("").utf("").utf("").b(0));
            send(-28, new Out().b(-126).utf(character));
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }
}
