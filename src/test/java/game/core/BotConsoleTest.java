/*
 * Exercises the bot's chat console, its menu-started jobs and its remote-control messages by
 * driving the real client against a stub game server started as a separate process, whose output
 * lines are collected in LOG. Every test first calls enterWorld, which starts the stub once, then
 * logs in and enters map 1 as Knight unless that session is still live. Input goes in as key
 * presses, menu command ids, filled LCDUI forms or packets built as if they had come from the
 * network. Results are read back from the stub's log lines and from the client's static state.
 * Because that state and the log persist between tests, most tests restore what they change in a
 * finally block, and they compare counts of log lines taken before and after an action.
 */
package game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * The bot: the chat console and the jobs it and the bot's menus start, each run in the world of
 * the stand-in game server (stubs/GameServer.java with stubs/world.txt). Bot tasks are started as
 * AutoBot.pushScreen does after its licence gate (the gate itself stays closed).
 */
public class BotConsoleTest {
    /**
     * Chosen once per test JVM and reused for every stub start; enterWorld also compares it with
     * GameMidlet.appId to tell whether the current session is on this stub.
     */
    static final short PORT = freePort();
    /**
     * Filled from another thread with the stub's output, so readers always copy it into an
     * ArrayList snapshot before streaming it, and never stream it while lines are still being
     * appended.
     */
    static final List<String> LOG = new Vector<>();
    /**
     * Kept across tests and restarted only when it is null or has exited.
     */
    static Process server;

    static short freePort() {
        // Starts at a random port from 19231 to 21230 and counts upward until a bind succeeds; the
        // probe socket is closed by try-with-resources before returning, so the stub can bind the
        // same port.
        for (int port = 19231 + (int) (Math.random() * 2000); ; port++) {
            try (java.net.ServerSocket probe = new java.net.ServerSocket(port)) {
                return (short) port;
            } catch (java.io.IOException busy) {
                // taken: try the next one
            }
        }
    }

    /** Logs in as tester1 and enters the world as Knight (map 1 of stubs/world.txt). */
    static void enterWorld() throws Exception {
        if (server == null || !server.isAlive()) {
            // The stub prints a line starting with LISTEN once it accepts connections; the wait
            // allows up to 20 s for it to compile and start.
            server = Emulator.startStub("GameServer.java", LOG, String.valueOf(PORT), "stubs/world.txt");
            assertTrue(Emulator.waitFor(() -> new java.util.ArrayList<>(LOG).stream().anyMatch(l -> l.startsWith("LISTEN")), 20000));
        }
        Emulator.start();
        AutoBot.currentScreen = null;
        // Without this, a message left open by an earlier test would stay on screen over the game
        // screen.
        GameScreen.clearOverlay(); // a message left open by an earlier test
        AbilityTable.equipEnabled = false;
        // Reuses a live session only when all of these hold: the game screen is showing, the
        // socket is connected, the local player is Knight and the session is on this stub's port.
        if (GameScreen.currentScreen == AbilityTable.gameScreen && SocketSession.getInstance().connected
                && Player.getLocal() != null && "Knight".equals(Player.getLocal().name)
                && GameMidlet.appId == PORT) {
            return;
        }
        // A single server entry, so the login goes to the local stub on PORT.
        Emulator.openGameMenu(new String[] {"Local"}, new String[] {"socket://127.0.0.1"}, new short[] {PORT});
        GameMenu.playerName = "tester1";
        GameMenu.playerPassword = "pass12";
        // With the name and password set just above, action 1003 starts the login; the character
        // list screen (MainMenu) follows within 10 s.
        GameScreen.gameState.onAction(1003, null);
        assertTrue(Emulator.waitFor(() -> GameScreen.currentScreen == MainMenu.getInstance(), 10000));
        MainMenu.selectedName = "Knight";
        ServerPacketSender.getInstance().sendStringF("Knight");
        // Entry counts as done only once the game screen shows and map 1, Knight's map in the
        // stub's world, has been loaded.
        assertTrue(Emulator.waitFor(() -> GameScreen.currentScreen == AbilityTable.gameScreen && Settings2.mapId == 1, 10000));
    }

    /**
     * Time of the last fire-key submit in milliseconds; it starts at 0, so the first line is sent
     * without waiting.
     */
    static long lastSubmit;

    /** Types a chat line on the game screen key by key and submits it with the fire key. */
    static void type(String line) throws Exception {
        // Starts from an empty, hidden input, so the text assembled by the key presses must equal
        // the whole line, as the assertion below checks.
        InputDialog.getInstance().inputField.setText("");
        InputDialog.getInstance().visible = false;
        for (int i = 0; i < line.length(); i++) {
            key(line.charAt(i));
        }
        assertEquals(line, InputDialog.getInstance().inputField.getText());
        // Sleeps until 1100 ms after the previous submit; for example, with a submit at t=5000 and
        // now t=5400, it sleeps 700 ms, and with more than 1100 ms already gone it sleeps 0.
        Thread.sleep(Math.max(0, lastSubmit + 1100 - System.currentTimeMillis())); // one line a second
        key(-5);
        lastSubmit = System.currentTimeMillis();
    }

    /**
     * Sends a press and release pair to the canvas, then pauses 30 ms so each key is handled
     * before the next one arrives.
     */
    static void key(int keyCode) throws InterruptedException {
        GameCanvas.instance.keyPressed(keyCode);
        GameCanvas.instance.keyReleased(keyCode);
        Thread.sleep(30);
    }

    static boolean logged(String text, long millis) throws Exception {
        // Polls snapshots of the stub's log until a line contains the text or the time runs out.
        return Emulator.waitFor(() -> new java.util.ArrayList<>(LOG).stream().anyMatch(l -> l.contains(text)), millis);
    }

    // ------------------------------------------------------------------ the chat console

    @Test
    public void typedMoveCommandWalksAndSendsTheMove() throws Exception {
        enterWorld();
        Player me = Player.getLocal();
        int x = me.posX;
        int y = me.posY;
        // The stub logs the move as " 1 move x y"; d20 leaves x alone and adds 20 to y, for
        // example a start at (72, 100) gives " 1 move 72 120".
        type("d20");
        assertTrue(Emulator.waitFor(() -> me.posY == y + 20, 3000));
        assertTrue(logged(" 1 move " + x + " " + (y + 20), 3000));
    }

    @Test
    public void linesWithoutAKnownCommandWordAreNotCommands() throws Exception {
        enterWorld();
        // the hidden command names are "" at run time: a line without a command word matches none
        assertFalse(AutoBot.tryProcessCommand("20"));
        assertFalse(AutoBot.tryProcessCommand(" d20"));
        assertFalse(AutoBot.tryProcessCommand(""));
        // an unknown word is no command either: the typed line goes out as chat
        type("hello");
        // The line reaches the stub as an ordinary chat message, and no task has been started.
        assertTrue(logged(" -20 chat \"hello\"", 3000));
        assertEquals(null, AutoBot.currentScreen);
    }

    @Test
    public void mapShortcutLoadsThatMapAndGmLoadsAnyMap() throws Exception {
        enterWorld();
        try {
            // kj takes the bot to map 10, and gm with a number loads that map, here map 1 again.
            type("kj");
            assertTrue(Emulator.waitFor(() -> Settings2.mapId == 10, 3000));
            type("gm1");
            assertTrue(Emulator.waitFor(() -> Settings2.mapId == 1, 3000));
        } finally {
            // The early return in enterWorld does not check the map, so the map is put back here
            // even when an assertion fails; later tests expect map 1.
            Settings2.applyLevel(1);
        }
    }

    @Test
    public void zoneCommandWalksToTheZoneKeeperAndChangesZone() throws Exception {
        enterWorld();
        // The typed move carries the player 100 units away from the keeper, so the zone command
        // has to walk back first.
        type("r100"); // away from the keeper (at 72, 120)
        // Picks the next zone of three, wrapping around: zone 2 gives 0, zone 0 gives 1.
        int zone = (Settings2.zoneId + 1) % 3;
        type("k" + zone);
        // The walk to the keeper at (72, 120) shows up in the log before the change-zone request,
        // which carries the zone and -1.
        assertTrue(logged(" 1 move 72 120", 3000));
        assertTrue(logged(" 28 changeZone " + zone + " -1", 3000));
        assertTrue(Emulator.waitFor(() -> Settings2.zoneId == zone, 3000));
    }

    @Test
    public void switchAndValueCommandsSetTheBotsState() throws Exception {
        enterWorld();
        boolean chat = AutoBot.chatEnabled;
        // cs toggles chatEnabled; the second cs at the end toggles it back, so the flag is left as
        // the test found it.
        type("cs");
        assertTrue(Emulator.waitFor(() -> AutoBot.chatEnabled != chat, 3000));
        type("x150"); // pick-up range
        assertTrue(Emulator.waitFor(() -> AutoBot.lastSelected == 150, 3000));
        // A bare x with no number sets the range back to -1.
        type("x"); // no range
        assertTrue(Emulator.waitFor(() -> AutoBot.lastSelected == -1, 3000));
        type("cs");
        assertTrue(Emulator.waitFor(() -> AutoBot.chatEnabled == chat, 3000));
    }

    // ------------------------------------------------------------------ offline window

    /** Fills the offline-window form (menu 1807) and presses its OK command. */
    static void setOfflineWindow(boolean on, int startHour, int startMinute, int endHour, int endMinute) throws Exception {
        // Menu 1807 shows the offline-window form; its items are the on/off choice at index 0,
        // then the start hour, start minute, end hour and end minute text fields.
        MenuController.getInstance().handleCommand(1807, null);
        RangeSettingsForm form = RangeSettingsForm.getInstance();
        assertTrue(Emulator.waitFor(() -> javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance).getCurrent() == form, 3000));
        ((javax.microedition.lcdui.ChoiceGroup) form.get(0)).setSelectedIndex(0, on);
        ((javax.microedition.lcdui.TextField) form.get(1)).setString(String.valueOf(startHour));
        ((javax.microedition.lcdui.TextField) form.get(2)).setString(String.valueOf(startMinute));
        ((javax.microedition.lcdui.TextField) form.get(3)).setString(String.valueOf(endHour));
        ((javax.microedition.lcdui.TextField) form.get(4)).setString(String.valueOf(endMinute));
        // Submitting through the form's own private OK command runs the same path as the user
        // pressing OK.
        form.commandAction(command(form, "okCommand"), form);
    }

    static javax.microedition.lcdui.Command command(Object form, String field) throws Exception {
        // Reads a private Command field by name through reflection; getDeclaredField only finds
        // fields declared on the form's own class, not inherited ones.
        java.lang.reflect.Field f = form.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (javax.microedition.lcdui.Command) f.get(form);
    }

    /** A task object the bot keeps in a private field of AutoBot. */
    static Object botField(String name) throws Exception {
        java.lang.reflect.Field f = AutoBot.class.getDeclaredField(name);
        f.setAccessible(true);
        // The fields read this way are static, hence the null receiver.
        return f.get(null);
    }

    static java.util.Calendar now() {
        // The tests take the hours and minutes for their windows from this GMT calendar.
        return java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
    }

    @Test
    public void offlineWindowDisconnectsAndTheBotLogsBackInAfterIt() throws Exception {
        enterWorld();
        java.util.Calendar c = now();
        int h = c.get(java.util.Calendar.HOUR_OF_DAY);
        int m = c.get(java.util.Calendar.MINUTE);
        long logins = count("in game as Knight");
        try {
            // A window from now to one hour later, for example 13:45 to 14:45; at 23:45 the end
            // wraps to 0:45.
            setOfflineWindow(true, h, m, (h + 1) % 24, m);
            assertTrue(Emulator.waitFor(() -> !SocketSession.getInstance().connected, 3000));
            // The stub logs a line containing "CLOSED #" when the client's connection ends.
            assertTrue(logged("CLOSED #", 3000));
        } finally {
            // Turned off even after a failed assertion, so the relogin is not held back by the
            // window.
            setOfflineWindow(false, h, m, (h + 1) % 24, m);
        }
        // after the window the relogin loop (PingTask) logs in and selects the character again
        assertTrue(backInWorld(logins));
    }

    @Test
    public void offlineWindowLeavesTheConnectionAloneOutsideItsHours() throws Exception {
        enterWorld();
        java.util.Calendar c = now();
        int h = c.get(java.util.Calendar.HOUR_OF_DAY);
        int m = c.get(java.util.Calendar.MINUTE);
        try {
            // the end minute is not part of the window
            setOfflineWindow(true, h, 0, h, m);
            Thread.sleep(1500);
            assertTrue(SocketSession.getInstance().connected);
            // a window over midnight (from the next hour to now) holds every hour but this one
            setOfflineWindow(true, (h + 1) % 24, 0, h, m);
            Thread.sleep(1500);
            assertTrue(SocketSession.getInstance().connected);
        } finally {
            // All zeros with the switch off; only the off switch matters here.
            setOfflineWindow(false, 0, 0, 0, 0);
        }
    }

    // ------------------------------------------------------------------ timed rounds

    /** Fills the timed-rounds form (menu 1804) and saves it. */
    static void setRoundTime(boolean on, int hour, int minute) throws Exception {
        // Menu 1804 shows the timed-rounds form: the on/off choice at index 0, then the hour and
        // minute fields.
        MenuController.getInstance().handleCommand(1804, null);
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance);
        assertTrue(Emulator.waitFor(() -> display.getCurrent() == LimitsForm.getInstance(), 3000)); // not the last one, still on its way out
        LimitsForm form = (LimitsForm) display.getCurrent();
        ((javax.microedition.lcdui.ChoiceGroup) form.get(0)).setSelectedIndex(0, on);
        ((javax.microedition.lcdui.TextField) form.get(1)).setString(String.valueOf(hour));
        ((javax.microedition.lcdui.TextField) form.get(2)).setString(String.valueOf(minute));
        form.commandAction(command(form, "saveCommand"), form);
    }

    @Test
    public void timedRoundsRunOnceADayFromTheirTimeOn() throws Exception {
        enterWorld();
        java.util.Calendar c = now();
        int day = c.get(java.util.Calendar.DAY_OF_MONTH);
        int h = c.get(java.util.Calendar.HOUR_OF_DAY);
        int m = c.get(java.util.Calendar.MINUTE);
        try {
            // a time already reached today: today counts as done, the next run is tomorrow's
            setRoundTime(true, h, m);
            assertTrue(Emulator.waitFor(() -> AutoBot.timedEventDay == day, 3000));
            // An hour still to come today exists only before 23, since h + 1 would otherwise be
            // 24.
            if (h < 23) {
                // a time still to come today: the last run was yesterday's, today's is awaited
                setRoundTime(true, h + 1, m);
                assertTrue(Emulator.waitFor(() -> AutoBot.timedEventDay == day - 1, 3000));
            }
            // Saving the time does not start a task by itself.
            assertEquals(null, AutoBot.currentScreen);
        } finally {
            setRoundTime(false, 0, 0);
        }
    }

    // ------------------------------------------------------------------ repeat actions

    @Test
    public void repeatMenusSendTheirMessageTheAskedNumberOfTimes() throws Exception {
        enterWorld();
        // menus 1574 / 1577: the accept flag, as often as typed into the prompt
        long accepts = count("-28/-72 sendAcceptFlag");
        AutoBot.fieldNumber = 100;
        // Menu 1574 opens the number prompt; the count typed into its field is confirmed with menu
        // 1577.
        MenuController.getInstance().handleCommand(1574, null);
        GameScreen.inputScreen.inputField.setText("2");
        MenuController.getInstance().handleCommand(1577, null);
        AbilityTable.equipEnabled = false;
        assertTrue(Emulator.waitFor(() -> count("-28/-72 sendAcceptFlag") == accepts + 2, 3000));
        // menus 149 / 1491: the selected inventory item is used that many times
        long uses = count(" 11 useItem 0");
        AbilityTable.selectedSlot = 0;
        MenuController.getInstance().handleCommand(149, null);
        GameScreen.inputScreen.inputField.setText("2");
        MenuController.getInstance().handleCommand(1491, null);
        assertTrue(Emulator.waitFor(() -> count(" 11 useItem 0") == uses + 2, 3000));
        // The pause gives any third use time to show up; the count must still be exactly two more
        // than before.
        Thread.sleep(300);
        assertEquals(uses + 2, count(" 11 useItem 0"));
    }

    /** The text the bot last showed above my character (its log). */
    static String shownText() {
        try {
            // The tooltip keeps its text in a private lines array, read by reflection and joined
            // with no separator; with no tooltip the result is empty.
            Tooltip tip = Player.getLocal().activeTooltip;
            java.lang.reflect.Field f = Tooltip.class.getDeclaredField("lines");
            f.setAccessible(true);
            return tip == null ? "" : String.join("", (String[]) f.get(tip));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** After a relogin: my character is in the world again and its map has come. */
    static boolean backInWorld(long logins) throws Exception {
        // Requires a new "in game as Knight" line beyond the count taken before the disconnect,
        // the game screen on map 1 and at least one other player loaded, within 20 s.
        return Emulator.waitFor(() -> count("in game as Knight") > logins && GameScreen.currentScreen == AbilityTable.gameScreen
                && Settings2.mapId == 1 && AbilityTable.players.size() > 0, 20000);
    }

    static long count(String text) {
        return new java.util.ArrayList<>(LOG).stream().filter(l -> l.contains(text)).count();
    }

    // ------------------------------------------------------------------ party

    /** A chat line of another player, as the network hands it to the program. */
    static void hear(byte type, String from, String text) throws Exception {
        // The payload is the sender name and then the text, each written by writeUTF as a two-byte
        // length followed by modified UTF-8. It is handed to the client's packet handler as if it
        // had arrived from the server.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeUTF(from);
        out.writeUTF(text);
        ImageDecoder.getInstance().f(new StreamPacket(type, bytes.toByteArray()));
    }

    @Test
    public void leaderFromTheNameListFormFormsThePartyTAddsAMemberAndCnEndsIt() throws Exception {
        enterWorld();
        try {
            // Menu 1808 shows the name-list form: the on switch at index 0, the leader choice at 1
            // and the names field at 2.
            MenuController.getInstance().handleCommand(1808, null);
            javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance);
            assertTrue(Emulator.waitFor(() -> display.getCurrent() instanceof NameListForm, 3000));
            NameListForm form = (NameListForm) display.getCurrent();
            ((javax.microedition.lcdui.ChoiceGroup) form.get(0)).setSelectedIndex(0, true); // on
            ((javax.microedition.lcdui.ChoiceGroup) form.get(1)).setSelectedIndex(0, true); // I lead these
            // MIDP does not notify the item-state listener when the application itself changes a
            // choice, so the change is reported to the form by hand.
            form.itemStateChanged(form.get(1));
            ((javax.microedition.lcdui.TextField) form.get(2)).setString("");
            long parties = count("-30/-88 createParty");
            form.commandAction(command(form, "okCommand"), form);
            // Up to 8 s is allowed for the party request to reach the stub after OK.
            assertTrue(Emulator.waitFor(() -> count("-30/-88 createParty") > parties, 8000));
            long invites = count(" 79 inviteParty \"Stranger\"");
            type("t Stranger"); // a member more: added to the team and invited
            assertTrue(Emulator.waitFor(() -> count(" 79 inviteParty \"Stranger\"") > invites, 3000));
            assertTrue(AutoBot.items.contains("Stranger"));
            // Two members means me and Stranger, with me as the active leader.
            assertTrue(Emulator.waitFor(() -> AbilityTable.partyMembers.size() == 2 && AutoPlayer.isLeaderActive(), 3000));
            type("cn");
            // cn switches the mode off, clears the status text and empties the member list.
            assertTrue(Emulator.waitFor(() -> !AutoBot.enabled2 && AutoBot.statusText == null && AutoBot.items.size() == 0, 3000));
        } finally {
            AutoBot.enabled2 = false;
            // Leaves any party even if an assertion failed, and waits for the member list to empty
            // so the next test starts outside a party.
            ServerPacketSender.getInstance().sendEmptyCommandR();
            Emulator.waitFor(() -> AbilityTable.partyMembers.size() == 0, 3000);
        }
    }

    @Test
    public void followersTakeTheLeadersTargetUnlessTheyLeadOrItIsAnEventMapBelowLevel90() throws Exception {
        enterWorld();
        type("f"); // party support: the task is set up for this map and zone (pushScreen's gate stays shut)
        AttackTask task = (AttackTask) botField("dispatcher");
        // The typed f fills the dispatcher task for the current map and turns on its party mode.
        assertTrue(Emulator.waitFor(() -> task.lastType == Settings2.mapId && task.partyMode, 3000));
        AutoBot.currentScreen = task; // as pushScreen does after its gate
        try {
            // the targets refused name map 0: taken, they would send the bot through the gate, away from the others
            hear(ImageDecoder.MSG_CHAT, "Stranger", "ts 158 1 0"); // level 3 < 90
            hear(ImageDecoder.MSG_CHAT, "Stranger", " ts 0 1 0"); // no command word
            assertEquals(1, task.lastType);
            // The stub answers this request by putting me at the head of a party.
            ServerPacketSender.getInstance().sendEmptyCommandS(); // now I lead a party
            assertTrue(Emulator.waitFor(AutoPlayer::isLeaderActive, 3000));
            hear(ImageDecoder.MSG_CHAT, "Stranger", "ts 0 1 0");
            // As leader, the bot ignores a target sent by another player.
            assertEquals(1, task.lastType);
            ServerPacketSender.getInstance().sendEmptyCommandR();
            assertTrue(Emulator.waitFor(() -> AbilityTable.partyMembers.size() == 0 && !AutoPlayer.isLeaderActive(), 3000));
            // Picks a zone other than the current one, so a change of currentSlot shows that the
            // message was taken.
            int zone = Settings2.zoneId == 2 ? 1 : 2; // a follower again: the leader's map (this one) and zone are taken
            hear(ImageDecoder.MSG_CHAT, "Stranger", "ts 1 " + zone + " 0");
            assertEquals(1, task.lastType);
            assertEquals(zone, task.currentSlot);
        } finally {
            AutoBot.currentScreen = null;
            ServerPacketSender.getInstance().sendEmptyCommandR();
            Emulator.waitFor(() -> AbilityTable.partyMembers.size() == 0, 3000);
        }
    }

    @Test
    public void followMenuWalksToTheChosenPlayerAndGWalksThereAgain() throws Exception {
        enterWorld();
        // The stub's world places Stranger at (200, 120), which is where the follow move goes.
        AbilityTable.selectedPlayer = AbilityTable.players.indexOf(GameController.findPlayerByName("Stranger"));
        MenuController.getInstance().handleCommand(137, null);
        assertTrue(logged(" 1 move 200 120", 3000));
        // The typed l100 moves the player to x = 100, off Stranger's spot, so g has to walk there
        // again.
        type("l100");
        assertTrue(Emulator.waitFor(() -> Player.getLocal().posX == 100, 3000));
        long moves = count(" 1 move 200 120");
        type("g");
        assertTrue(Emulator.waitFor(() -> count(" 1 move 200 120") > moves && Player.getLocal().posX == 200, 3000));
        // Clears the follow target so that later tests do not keep following Stranger.
        Player.getLocal().followTarget = null;
    }

    // ------------------------------------------------------------------ reconnect

    @Test
    public void privateMessageWithMyPasswordAndMinutesTakesTheBotOfflineThenBack() throws Exception {
        enterWorld();
        long logins = count("in game as Knight");
        // not my password, or minutes out of 1..1440: nothing happens
        hear(ImageDecoder.MSG_PRIVATE, "Stranger", "wrong 1");
        hear(ImageDecoder.MSG_PRIVATE, "Stranger", "pass12 0");
        hear(ImageDecoder.MSG_PRIVATE, "Stranger", "pass12 1441");
        assertTrue(SocketSession.getInstance().connected);
        hear(ImageDecoder.MSG_PRIVATE, "Stranger", "pass12 1");
        // The bot answers the sender with the number of minutes before it drops the connection.
        assertTrue(logged(" -22 privateMessage \"Stranger\" \"1\"", 3000));
        assertTrue(Emulator.waitFor(() -> !SocketSession.getInstance().connected, 3000));
        // the minute passes at once: the waiting thread is woken, and the relogin loop brings the bot back
        assertTrue(Emulator.waitFor(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getName()
                .startsWith("game.core.AutoBot$") && t.getState() == Thread.State.TIMED_WAITING), 3000)); // started after the disconnect
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith("game.core.AutoBot$") && t.getState() == Thread.State.TIMED_WAITING) {
                t.interrupt();
            }
        }
        assertTrue(backInWorld(logins));
    }

    // ------------------------------------------------------------------ report

    @Test
    public void cyReportsTheGoldMadeSinceTheTaskBegan() throws Exception {
        enterWorld();
        type("f"); // party support task, begun now
        // The task is stored in currentScreen by hand so that the report command has a running
        // task to measure.
        AutoBot.currentScreen = (AttackTask) botField("dispatcher"); // as pushScreen does after its gate
        try {
            // At least 2 s pass before cy, so the seconds part of the time shown must be 2 to 9
            // with no gold made.
            Thread.sleep(2000);
            type("cy");
            // gold made, time taken, gold per hour (the words around the numbers are hidden, "")
            assertTrue(Emulator.waitFor(() -> shownText().matches("00:00:0[2-9]0"), 3000));
        } finally {
            AutoBot.currentScreen = null;
        }
    }

    // ------------------------------------------------------------------ visit saved names

    @Test
    public void adSavesANameAndAtSendsItsValueAndVisitsThePlayer() throws Exception {
        enterWorld();
        // ad stores the name, and cx opens the form for the values kept with it.
        type("ad Stranger");
        type("cx");
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance);
        assertTrue(Emulator.waitFor(() -> display.getCurrent() instanceof SettingsForm3, 3000));
        SettingsForm3 form = (SettingsForm3) display.getCurrent();
        ((javax.microedition.lcdui.TextField) form.get(0)).setString("10");
        ((javax.microedition.lcdui.TextField) form.get(1)).setString("20");
        // The two fields, 10 and 20, are saved through the form's private save command.
        form.commandAction(command(form, "saveCommand"), form);
        type("at");
        // the saved value 5 stands for a random one of 11..120, sent by private message
        assertTrue(Emulator.waitFor(() -> new java.util.ArrayList<>(LOG).stream().anyMatch(l -> l.matches(".* -22 privateMessage \"Stranger\" \"([1-9][0-9]|1[01][0-9]|120)\"")), 3000));
        assertTrue(logged(" 1 move 200 120", 3000));
        // After reaching Stranger at (200, 120) the bot sends value 77 through sendIntI, and it
        // clears reporting once the visit is over.
        assertTrue(logged(" 43 sendIntI 77", 3000));
        assertTrue(Emulator.waitFor(() -> !AutoBot.reporting, 5000));
    }

    // ------------------------------------------------------------------ target zone

    @Test
    public void targetMapTaskTravelsThroughTheGateThenHandsOverToTheAttack() throws Exception {
        enterWorld();
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance);
        MenuController.getInstance().handleCommand(7777, null); // target settings: map 0, any zone
        assertTrue(Emulator.waitFor(() -> display.getCurrent() instanceof OptionsForm, 3000));
        OptionsForm form = (OptionsForm) display.getCurrent();
        ((javax.microedition.lcdui.TextField) form.get(1)).setString("0");
        ((javax.microedition.lcdui.TextField) form.get(2)).setString("-1");
        form.commandAction(command(form, "saveCommand"), form);
        try {
            // Menu 1113 asks for the target-map task, but the gate leaves currentScreen null, so
            // the queued task is stored by hand.
            MenuController.getInstance().handleCommand(1113, null);
            assertEquals(null, AutoBot.currentScreen); // pushScreen's licence gate
            AutoBot.currentScreen = AutoBot.queueTask; // as pushScreen does after its gate
            assertTrue(logged(" through the gate to map 0", 8000));
            // On reaching map 0 the task clears currentScreen, handing over as the test name
            // describes.
            assertTrue(Emulator.waitFor(() -> Settings2.mapId == 0 && AutoBot.currentScreen == null, 5000));
        } finally {
            AutoBot.currentScreen = null;
            // Clears the target and travels back, so the final assertion can check that map 1 is
            // reached again.
            TargetSettings.set(-1, new int[] {-1}, false);
            Settings2.travelToLevel(1);
        }
        assertEquals(1, Settings2.mapId);
    }
}
