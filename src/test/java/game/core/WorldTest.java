/*
 * Exercises the game client against a stub server process. Before each test, a free port is found,
 * GameServer.java is started with the world file, and the client logs in through its own key and
 * pointer handling until Knight stands on map 1. Tests then press keys, call screen actions or
 * feed server messages in through receive. They check the lines the stub logs for each packet and
 * the client's static state in Player, AbilityTable, Settings2 and GameScreen. Another thread
 * fills the log, so reads go through since, which copies the lines under the log's lock, and mark
 * limits a check to lines after a given point.
 */
package game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The in-game world against stubs/GameServer.java: entering it as "Knight" (map 1 of stubs/world.txt,
 * at x 60 facing right; Slime 1 at x 96, Slime 2 at 144, the elite Wolf 3 at 192; a Red Potion on the
 * ground at 120; the Banker at 24, the Zone Keeper at 72), moving, fighting, picking up, potions, chat,
 * server prompts, party, zones, equipment, buffs and item icons. Each test starts the stand-in afresh and logs in.
 */
public class WorldTest {
    /**
     * The stub's output thread appends here while tests read. Vector locks on itself, which is the
     * lock since takes as well.
     */
    private static final List<String> log = new Vector<>();
    private static Process server;
    /**
     * Ports tried start from 20000 plus less than 10000, so they fit the short that openGameMenu
     * takes.
     */
    private static short port;
    /**
     * This is the log index where checks begin: the end of entering the world, or a later point
     * that a test sets.
     */
    private static int mark;
    private Player me;

    @Before
    public void enterTheWorld() throws Exception {
        port = 0;
        // The search starts at a time-derived port and walks upward until a ServerSocket binds.
        // The socket closes at once, so the stub can take that port.
        for (int p = 20000 + (int) (System.nanoTime() % 10000); port == 0; p++) {
            try (ServerSocket s = new ServerSocket(p)) {
                port = (short) p;
            } catch (Exception busy) {
            }
        }
        log.clear();
        server = Emulator.startStub("GameServer.java", log, String.valueOf(port), "stubs/world.txt");
        // The stub prints LISTEN once it accepts connections; the long wait covers its start-up.
        assertTrue(log.toString(), Emulator.waitFor(() -> log.toString().contains("LISTEN"), 90000));
        Emulator.start();
        // Client state from the previous test is reset before the menu opens on the new server.
        GameController.running = false;
        AutoBot.currentScreen = null;
        SocketSession.getInstance().disconnect();
        GameMenu.playerName = "";
        GameMenu.playerPassword = "";
        // There is one server entry, on the loopback address at the chosen port.
        Emulator.openGameMenu(new String[] {"Local"}, new String[] {"socket://127.0.0.1"}, new short[] {port});
        // GameMenu "login" -> name, password, OK -> "continue"; then the first character
        press(-2);
        press(-5);
        // Each screen change is awaited before typing into it, because keys typed too early would
        // go to the previous screen.
        assertTrue(Emulator.waitFor(() -> GameScreen.currentScreen == GameScreen.mainMenu, 10000));
        type("tester1");
        press(-2);
        type("pass12");
        press(-7);
        assertTrue(Emulator.waitFor(() -> GameScreen.currentScreen == GameScreen.gameState, 10000));
        press(-5);
        assertTrue(Emulator.waitFor(() -> GameScreen.currentScreen == MainMenu.getInstance(), 10000));
        AbilityTable.clearMap(); // the world of the test before is forgotten
        // Setting -1 makes the wait below see map 1 arrive rather than the previous test's value.
        Settings2.mapId = -1;
        // A tap near the left edge just below mid-height picks the first character.
        GameCanvas.instance.pointerPressed(30, GameScreen.halfHeight + 10);
        Thread.sleep(100);
        GameCanvas.instance.pointerReleased(30, GameScreen.halfHeight + 10);
        // There are three combatants: both Slimes and the Wolf.
        assertTrue(Emulator.waitFor(() -> GameScreen.currentScreen == AbilityTable.gameScreen && Settings2.mapId == 1
                && AbilityTable.combatants.size() == 3, 10000));
        me = Player.getLocal();
        // the last message of entering: the equipment update (0) that follows the map
        assertTrue(Emulator.waitFor(() -> me.equipment[0] != null && me.equipment[0].kind == 51 && me.equipment[0].type != null, 5000));
        assertTrue(Emulator.waitFor(Emulator::spawnDone, 5000)); // its end would close a prompt a test opens
        // Tests assume Knight faces right when they start.
        AbilityTable.facing = 1;
        Menu.getInstance().setSelected(0);
        // Checks then see only what the test itself causes.
        mark = log.size();
    }

    @After
    public void stopTheServer() throws Exception {
        Menu.getInstance().setSelected(0); // no private chat tab left selected
        AbilityTable.facing = 1;
        // The client disconnects before the stub is stopped, and waitFor returns only once the
        // process has ended.
        SocketSession.getInstance().disconnect();
        server.destroy();
        server.waitFor();
    }

    /** A key press, then two frames of the game loop, which reads keys once a frame. */
    private static void press(int key) throws InterruptedException {
        Emulator.press(key);
        int frame = GameScreen.frameCounter;
        // If two frames do not pass within 2 s, the press returns anyway, because the wait's
        // result is ignored.
        Emulator.waitFor(() -> Math.abs(GameScreen.frameCounter - frame) >= 2, 2000);
    }

    private static void type(String text) throws InterruptedException {
        // Each character is pressed as its own key code, so letters and digits take the same path
        // as the other keys.
        for (char c : text.toCharArray()) {
            press(c);
        }
    }

    /** The stand-in's lines since the given mark (a copy: the reader thread keeps adding). */
    private static java.util.List<String> since(int from) {
        synchronized (log) {
            // Math.min keeps a mark past the end from throwing; such a mark gives an empty list.
            return new java.util.ArrayList<>(log.subList(Math.min(from, log.size()), log.size()));
        }
    }

    /** The stand-in logged the text since the mark (the end of entering the world, or a later one). */
    private static boolean loggedWithin(String text, long ms) throws InterruptedException {
        // The joined list is searched, so the text may sit anywhere inside a line.
        return Emulator.waitFor(() -> since(mark).toString().contains(text), ms);
    }

    private static boolean logged(String text) throws InterruptedException {
        return loggedWithin(text, 10000);
    }

    /** Holds the arrow key until the player reaches x (towards it). */
    private void walkTo(int x) throws InterruptedException {
        // Key -4 is used when x lies to the right of posX and -3 otherwise. The wait condition
        // matches the direction, so overshooting still ends it.
        int key = x > me.posX ? -4 : -3;
        GameCanvas.instance.keyPressed(key);
        Emulator.waitFor(() -> key == -4 ? me.posX >= x : me.posX <= x, 5000);
        // The key is released even if 5 s pass without reaching x, and the short sleep lets the
        // movement settle before the test reads the position.
        GameCanvas.instance.keyReleased(key);
        Thread.sleep(200);
    }

    /** A server message to the program's handler, as ReceiveLoop hands it on. */
    private static void receive(int type, byte[] payload) {
        ImageDecoder.getInstance().f(new StreamPacket((byte) type, payload));
    }

    /**
     * The message body is the attacker id as an int, a byte 1, the monster id as a byte and its
     * health as an int; attackBroadcast(77, 2, 10) yields 10 bytes.
     */
    private byte[] attackBroadcast(int attackerId, int monsterId, int hp) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(attackerId);
        out.writeByte(1);
        out.writeByte(monsterId);
        out.writeInt(hp);
        return bytes.toByteArray();
    }

    // ------------------------------------------------------------------ 1. entering the world

    @Test
    public void enteringTheWorldFillsTheStateAndShowsTheGameScreen() throws Exception {
        // The world's AbilityTable is the current screen once entering ends.
        assertSame(AbilityTable.getInstance(), GameScreen.currentScreen);
        assertEquals("Knight", me.name);
        assertEquals(3, me.level);
        assertEquals(120, me.hp);
        assertEquals(150, me.maxHp);
        assertEquals(30, me.mp);
        assertEquals(500, me.gold);
        assertEquals(2, me.skills.size());
        assertTrue(me.activeCooldown.stage.title.equals("Strike"));
        assertTrue(me.inventory[0].type.displayName.startsWith("Red Potion"));
        assertEquals(3, me.inventory[0].count);
        assertEquals(2, me.equipment[0].type.typeId);
        assertEquals("Green Field", Settings2.mapName);
        // adjustY(100, 10) gives 120, the y that every move line in these tests carries.
        assertEquals(120, Settings2.adjustY(100, 10)); // the ground row of the map's tiles
        Combatant wolf = Combatant.find(3);
        assertEquals("Wolf", wolf.name);
        assertEquals(60, wolf.health);
        assertEquals(2, AbilityTable.motions.size());
        assertEquals("Stranger", ((Player) AbilityTable.players.elementAt(0)).name);
        assertEquals("Banker", ((Player) AbilityTable.npcs.elementAt(0)).name);
        // Drawing a full frame of the entered state must not throw; no pixel is checked.
        Image frame = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        AbilityTable.getInstance().render(new Graphics2(frame.getGraphics()));
    }

    // ------------------------------------------------------------------ 2. moving

    @Test
    public void arrowKeysMoveThePlayerAndSendThePosition() throws Exception {
        walkTo(80);
        // walkTo stops on the first frame at or past 80, so posX lands between 80 and 99, short of
        // the potion.
        assertTrue(me.posX >= 80 && me.posX < 100);
        assertTrue(logged("1 move " + me.posX + " 120"));
        walkTo(70);
        // Walking left turns the facing to -1.
        assertEquals(-1, AbilityTable.facing);
        assertTrue(logged("1 move " + me.posX + " 120"));
    }

    @Test
    public void arrowKeysInTheBotMenuMoveItsSelectionNotThePlayer() throws Exception {
        press(-6); // the bot menu
        assertTrue(GameScreen.messageBox.visible);
        int first = GameScreen.messageBox.selectedIndex;
        // The two presses move the selection by two while the menu is open, and the player stays
        // where he entered.
        press(-2);
        press(-2);
        assertEquals(first + 2, GameScreen.messageBox.selectedIndex);
        press(-7);
        assertFalse(GameScreen.messageBox.visible);
        Thread.sleep(500);
        assertFalse(since(mark).stream().anyMatch(l -> l.contains(" 1 move ") && !l.endsWith(" 1 move 60 120"))); // where he entered
        assertEquals(60, me.posX);
        assertEquals(120, me.posY);
    }

    // ------------------------------------------------------------------ 3. fighting

    @Test
    public void fireAttacksTheMonsterInFrontUntilItDiesDropsAndComesBack() throws Exception {
        Combatant slime = Combatant.find(1);
        // Fire with Strike selected sends the skill choice and then the attack on Slime 1 in
        // front.
        press(-5);
        assertTrue(logged("41 selectSkill 0"));
        assertTrue(logged("60 attackMonsters 1"));
        assertTrue(Emulator.waitFor(() -> slime.health == 9, 5000)); // 30 - (10 + 2 * 3 + 5)
        press(-5);
        assertTrue(Emulator.waitFor(() -> slime.health == 0 && !AbilityTable.isAlive(slime), 5000));
        // The kill adds a third motion, the drop, and brings Knight's experience to 160.
        assertTrue(Emulator.waitFor(() -> AbilityTable.motions.size() == 3 && me.exp == 160, 5000));
        Motion drop = (Motion) AbilityTable.motions.lastElement();
        assertEquals(3, drop.unitType.typeId);
        assertEquals(96, drop.x);
        assertEquals(30, me.mp); // Strike costs no mana
        // The Slime comes back with its full 30 health within 6 s.
        assertTrue(Emulator.waitFor(() -> AbilityTable.isAlive(slime) && slime.health == 30, 6000));
    }

    @Test
    public void anAttackGoesOnlyToALivingMonsterInFront() throws Exception {
        press('3'); // Fireball: 36 damage, the Slime dies at once
        assertTrue(logged("41 selectSkill 1"));
        press(-5);
        Combatant slime = Combatant.find(1);
        assertTrue(Emulator.waitFor(() -> slime.health == 0, 5000));
        // The mark moves past the kill, so only the second press is checked.
        mark = log.size();
        press(-5); // the dead Slime is in front, the next one out of reach
        assertFalse(loggedWithin("attackMonsters", 1000));
        AbilityTable.facing = -1; // nothing behind
        // With nothing behind, attack finds no target and returns false.
        assertFalse(AbilityTable.attack(me));
    }

    @Test
    public void ownAttackCostsTheSkillsManaOnceAndOthersAttacksNothing() throws Exception {
        long exp = me.exp;
        press('3'); // Fireball costs 5
        press(-5);
        assertTrue(Emulator.waitFor(() -> me.mp == 25, 5000));
        assertTrue(logged("monster 1 died"));
        assertTrue(Emulator.waitFor(() -> me.exp > exp, 5000)); // the server's stats after the kill
        assertEquals(25, me.mp); // agree
        // Another player's attack sets the monster's health but costs Knight no mana.
        receive(ImageDecoder.MSG_ATTACK_MONSTERS, attackBroadcast(77, 2, 10)); // the Stranger's attack
        assertEquals(25, me.mp);
        assertEquals(10, Combatant.find(2).health);
        AutoBot.currentScreen = new KeepAliveScreen(); // a bot task counts it itself: still once
        try {
            // With Knight's own id, the Fireball's 5 mana is taken once: 25 becomes 20.
            receive(ImageDecoder.MSG_ATTACK_MONSTERS, attackBroadcast(me.playerId, 2, 5));
        } finally {
            AutoBot.currentScreen = null;
        }
        assertEquals(20, me.mp);
        me.mp = 5; // no more than the cost: not taken
        receive(ImageDecoder.MSG_ATTACK_MONSTERS, attackBroadcast(me.playerId, 2, 1));
        assertEquals(5, me.mp);
    }

    // ------------------------------------------------------------------ 4. picking up

    @Test
    public void fireOnAGroundItemPicksItUpIntoTheInventory() throws Exception {
        // At x 112 the potion at 120 is close enough to pick up.
        walkTo(112);
        press(-5);
        // 500 is the id of the Red Potion lying on the ground.
        assertTrue(logged("-14 pickUp 500"));
        assertTrue(Emulator.waitFor(() -> me.inventory[0].count == 4, 5000));
        // The picked item is no longer among the ground motions.
        for (int i = 0; i < AbilityTable.motions.size(); i++) {
            assertTrue(((Motion) AbilityTable.motions.elementAt(i)).id != 500);
        }
    }

    @Test
    public void pickingUpAnItemThatIsGoneOnlyTakesItOffTheGround() throws Exception {
        // This creates a motion at Knight's feet (x 60, y 120) with an id the stub does not know.
        Motion gone = new Motion((short) 999, (short) 0, 60, 120); // a drop someone else took meanwhile
        AbilityTable.motions.addElement(gone);
        press(-5);
        assertTrue(logged("-14 pickUp 999"));
        assertTrue(Emulator.waitFor(() -> !AbilityTable.motions.contains(gone) && gone.isDone, 5000));
        assertEquals(3, me.inventory[0].count);
        // The two motions present after entering remain.
        assertEquals(2, AbilityTable.motions.size());
    }

    // ------------------------------------------------------------------ 5. using items

    @Test
    public void potionKeysUseAnItemAndTheServersAnswerSetsHpMpAndCount() throws Exception {
        // Key 7 uses inventory slot 0 and key 9 slot 1; the server's answer sets hp to 150 and mp
        // to 40 and lowers each count by one.
        press('7');
        assertTrue(logged("11 useItem 0"));
        assertTrue(Emulator.waitFor(() -> me.hp == 150 && me.inventory[0].count == 2, 5000));
        press('9');
        assertTrue(logged("11 useItem 1"));
        assertTrue(Emulator.waitFor(() -> me.mp == 40 && me.inventory[1].count == 1, 5000));
    }

    // ------------------------------------------------------------------ 6. chat

    private static MenuItem chatTab() {
        // The first menu item of kind 1 is the tab where public chat lines land; null when there
        // is none.
        Menu chats = Menu.getInstance();
        for (int i = 0; i < chats.menuItems.size(); i++) {
            if (((MenuItem) chats.menuItems.elementAt(i)).kind == 1) {
                return (MenuItem) chats.menuItems.elementAt(i);
            }
        }
        return null;
    }

    @Test
    public void typedChatGoesOutAndComesBackIntoTheChatTab() throws Exception {
        // Typing while no dialog is open opens the chat input with the typed text.
        type("hello there");
        assertTrue(InputDialog.getInstance().visible);
        press(-5);
        assertTrue(logged("-20 chat \"hello there\""));
        // The server echoes the line back, and it lands in the chat tab.
        assertTrue(Emulator.waitFor(() -> chatTab().lines.contains("hello there"), 5000));
        assertFalse(InputDialog.getInstance().visible);
    }

    @Test
    public void privateChatTabSendsToThatPlayerAndIncomingMessagesReachIt() throws Exception {
        GameScreen.instance.onAction(8881, "Knight"); // accept a private chat with oneself
        MenuItem tab = Menu.getInstance().getSelectedItem();
        assertEquals("Knight", tab.name);
        type("ping");
        press(-5);
        assertTrue(logged("-22 privateMessage \"Knight\" \"ping\""));
        // the line is in the tab once as sent and once as received
        assertTrue(Emulator.waitFor(() -> tab.lines.indexOf("ping") != tab.lines.lastIndexOf("ping"), 5000));
        GameScreen.instance.onAction(8881, "Nobody");
        Thread.sleep(1000); // the chat line takes one line a second
        type("hi");
        press(-5);
        assertTrue(logged("-22 privateMessage \"Nobody\" \"hi\""));
        assertTrue(Emulator.waitFor(() -> GameScreen.overlay == GameScreen.textScreen, 5000)); // "not online"
    }

    @Test
    public void anIncomingPrivateMessageIsAnsweredWithFireAndATypedLine() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("Stranger");
        out.writeUTF("psst");
        receive(ImageDecoder.MSG_PRIVATE, bytes.toByteArray());
        press(-5); // accepts the message's dialog: the sender's tab
        type("back");
        press(-5);
        assertTrue(logged("-22 privateMessage \"Stranger\" \"back\""));
    }

    // ------------------------------------------------------------------ 7. server prompts

    private void openBankersPrompt() throws Exception {
        // At x 28 Knight stands by the Banker at 24.
        walkTo(28);
        press(-5); // talk
        assertTrue(logged("40 openNpc 2"));
        assertTrue(Emulator.waitFor(() -> GameScreen.overlay == GameScreen.inputScreen, 5000));
    }

    @Test
    public void fireAfterWalkingAwayFromAnNpcPicksUpWhereThePlayerStands() throws Exception {
        openBankersPrompt();
        press(-6); // back: no answer
        walkTo(112); // the Red Potion at 120
        // The mark moves after leaving, so the earlier openNpc does not count.
        mark = log.size();
        press(-5);
        assertTrue(logged("-14 pickUp 500"));
        // Fire picks up the potion and does not reopen the NPC's prompt.
        assertFalse(loggedWithin("openNpc", 500));
        assertTrue(me.posX >= 112);
    }

    @Test
    public void theBankersAmountPromptSendsTheAmountAndTheGoldGoes() throws Exception {
        openBankersPrompt();
        // 200 of the 500 gold goes, leaving 300.
        type("200");
        press(-5);
        assertTrue(logged("-28/-90 sendIntR 200"));
        assertTrue(Emulator.waitFor(() -> me.gold == 300, 5000));
        // The prompt closes once the amount is sent.
        assertTrue(GameScreen.overlay == null);
    }

    @Test
    public void anAmountAboveTheMoneyOrNotANumberIsRefusedWithoutSending() throws Exception {
        openBankersPrompt();
        // The ticker is cleared, so the refusal line shows as activity.
        MessageTicker.reset();
        type("501");
        press(-5);
        assertFalse(MessageTicker.isIdle()); // the screen's "not enough" line
        for (String amount : new String[] {"-5", "abc"}) {
            // The amount prompt is reopened for each input with the Banker's action 88833 and form
            // 1.
            GameScreen.inputScreen.setup("", new MenuItem2("", GameScreen.instance, 88833, null), 1);
            type(amount);
            press(-5);
        }
        // None of 501, -5 and abc is sent, and the gold stays at 500.
        assertFalse(loggedWithin("sendIntR", 1000));
        assertEquals(500, me.gold);
    }

    @Test
    public void codePromptsKeepTheirDigitRules() throws Exception {
        // Five digits fail and a letter fails; six digits are sent.
        String[][] codes = {{"12345", null}, {"12a456", null}, {"123456", "-28/-105 sendIntS 123456"}};
        for (String[] code : codes) {
            GameScreen.instance.onAction(88836, null); // the one-code prompt (888361), as a prompt of form 3 opens it
            type(code[0]);
            press(-5);
            if (code[1] == null) {
                assertTrue(Emulator.waitFor(() -> GameScreen.overlay == GameScreen.textScreen, 3000)); // an error
                assertFalse(loggedWithin("sendIntS", 500));
                // The error overlay is cleared before the next code.
                GameScreen.clearOverlay();
            } else {
                assertTrue(logged(code[1]));
            }
        }
        // the two-code prompt (88838): both 6+ digits and at least 99999
        String[][] pairs = {{"123456", "12345", null}, {"012345", "123456", null}, {"12345x", "123456", null},
            {"123456", "654321", "-28/-104 sendIntPair 123456 654321"}};
        for (String[] pair : pairs) {
            // The server's prompt opens the two-field form for action 88838.
            receive(ImageDecoder.MSG_PROMPT, prompt(88838, 2));
            // The fields are set directly rather than typed, since the test fills two of them.
            GameScreen.passwordScreen.nameField.setText(pair[0]);
            GameScreen.passwordScreen.valueField.setText(pair[1]);
            press(-5);
            if (pair[2] == null) {
                assertTrue(Emulator.waitFor(() -> GameScreen.overlay == GameScreen.textScreen, 3000));
                assertFalse(loggedWithin("sendIntPair", 500));
                GameScreen.clearOverlay();
            } else {
                assertTrue(logged(pair[2]));
            }
        }
    }

    private static byte[] prompt(int action, int form) throws Exception {
        // This is a prompt body: the action as an int, the form as a byte, then a UTF text.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(action);
        out.writeByte(form);
        out.writeUTF("");
        return bytes.toByteArray();
    }

    // ------------------------------------------------------------------ 8. party, zone, equipment, buffs, icons

    @Test
    public void partyInviteByChatCommandAndZoneChangeReachTheState() throws Exception {
        type("t Stranger"); // the bot's invite command, typed in the chat line
        press(-5);
        assertTrue(logged("79 inviteParty \"Stranger\""));
        // the reader adds the members before it sets the party id
        assertTrue(Emulator.waitFor(() -> AbilityTable.partyMembers.size() == 2 && me.partyId == me.playerId, 5000));
        Peer stranger = (Peer) AbilityTable.partyMembers.elementAt(1);
        assertEquals("Stranger", stranger.name);
        // The party member's player is the same object as the world's player 77.
        assertSame(AbilityTable.findPlayer(77), stranger.player);
        ServerPacketSender.getInstance().sendByteIntD(2, -1); // as AutoPlayer.switchTo asks for a zone
        // This waits up to 5 s for the zone answer.
        Settings2.waitForZone(5000);
        assertEquals(2, Settings2.zoneId);
        AbilityTable.getInstance().refreshView();
        // Ranks arrive after refreshView, so they are awaited before they are read.
        assertTrue(Emulator.waitFor(() -> AbilityTable.getInstance().ranks != null, 5000));
        assertEquals(1, AbilityTable.getInstance().ranks[2]);
    }

    @Test
    public void equipmentAndBuffUpdatesReachThePlayer() throws Exception {
        ServerPacketSender.getInstance().sendByteD(2); // equip the second sword, as the bot does
        assertTrue(Emulator.waitFor(() -> { // the reader sets a slot's grade before it fills the slot's options
            Unit sword = me.equipment[0];
            return sword != null && sword.grade == 1 && sword.effects != null && sword.effects.size() > 0
                    && me.inventory[2].grade == 0;
        }, 5000));
        Ability option = (Ability) me.equipment[0].effects.elementAt(0); // the graded sword's option
        assertEquals("Attack +#", option.def.name);
        assertEquals(5, option.value);
        walkTo(170); // the elite Wolf (60 HP) is in front now, the Slime Gel at the feet is picked up first
        // The first press picks up the gel at Knight's feet, and the later ones attack the Wolf in
        // front.
        for (int i = 0; i < 4; i++) {
            press(-5);
            Thread.sleep(300);
        }
        // The fight adds one timed buff and gives Knight a combatant.
        assertTrue(Emulator.waitFor(() -> AbilityTable.statusEffects.size() == 1 && me.combatant != null, 5000));
        TimedBuff buff = (TimedBuff) AbilityTable.statusEffects.elementAt(0);
        assertEquals("Wolf", buff.label);
        // More than 20 s of the buff remain.
        assertTrue(buff.endTime > System.currentTimeMillis() + 20000);
    }

    @Test
    public void missingItemIconsAreAskedFromTheServerAndKept() throws Exception {
        ImageCache.imageCache = new ObjectMap(); // no icon known yet
        mark = log.size();
        Image frame = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        AbilityTable.getInstance().render(new Graphics2(frame.getGraphics())); // draws the ground items
        // One request goes out per missing icon, here ids 0 and 3.
        assertTrue(logged("125 requestImage 1 0"));
        assertTrue(logged("125 requestImage 1 3"));
        // The answered images are kept, so loadImage now returns them.
        assertTrue(Emulator.waitFor(() -> ImageCache.loadImage((short) 0).image != null
                && ImageCache.loadImage((short) 3).image != null, 5000));
    }
}
