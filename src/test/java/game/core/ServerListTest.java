/*
 * Tests that drive the game's menus through the emulator the way a user would, using key presses
 * for the GameMenu highlight and popup, and directly invoked soft-key commands for the forms. Each
 * in-process test starts from openGameMenu, which clears stored data, the socket session and the
 * player credentials, so one test's saved servers or accounts cannot leak into the next. Results
 * are checked through shared static state: GameMidlet.extraText and appId for the chosen host and
 * port, recordNames for the server list, and the RMS stores. Quitting is checked by running main
 * in a separate JVM.
 */
package game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Server list, saved servers, saved accounts and quitting, from GameMenu as a user reaches them. */
public class ServerListTest {
    private static final String[] NAMES = {"One", "Two"};
    private static final String[] HOSTS = {"socket://127.0.0.1", "socket://127.0.0.2"};
    private static final short[] PORTS = {19129, 19130};

    // ---- driving the screens

    /** Presses the key until the highlighted row (read by row()) is target, one row per press. */
    private static void moveTo(int target, int key, java.util.function.IntSupplier row) throws Exception {
        // At most 10 presses, so a key that never moves the row ends at the assertion below
        // instead of looping; a press whose wait times out is simply followed by another press.
        for (int k = 0; k < 10 && row.getAsInt() != target; k++) {
            int before = row.getAsInt();
            Emulator.press(key);
            Emulator.waitFor(() -> row.getAsInt() != before, 2000);
        }
        assertEquals(target, row.getAsInt());
    }

    /** GameMenu's last row is "server": the user moves the highlight up to it (it wraps) and fires. */
    private static void openServerPopup() throws Exception {
        // The highlight is read from the menu object itself, so the menu must be the current
        // screen first.
        assertTrue(Emulator.waitFor(() -> GameScreen.currentScreen == GameScreen.gameState, 3000));
        // selectedIndex is read from the GameMenu instance, while itemLabels is read with a null
        // target, so it is static.
        java.lang.reflect.Field highlighted = GameMenu.class.getDeclaredField("selectedIndex");
        java.lang.reflect.Field rows = GameMenu.class.getDeclaredField("itemLabels");
        highlighted.setAccessible(true);
        rows.setAccessible(true);
        // The target is the last row's index, and key -1 moves the highlight up; because the list
        // wraps, this reaches the last row from row 0 in a single press.
        moveTo(((String[]) rows.get(null)).length - 1, -1, () -> {
            try {
                return highlighted.getInt(GameScreen.gameState);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        // Key -5 fires the highlighted row; the popup becoming visible confirms the server row was
        // the one chosen.
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> GameScreen.messageBox.visible, 3000));
    }

    /** Moves the popup's selection down to entry i and fires it. */
    private static void pickPopupEntry(int i) throws Exception {
        // Key -2 moves the popup selection down; the popup closing after -5 shows that the entry
        // was taken.
        moveTo(i, -2, () -> GameScreen.messageBox.selectedIndex);
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> !GameScreen.messageBox.visible, 3000));
    }

    /** The form shown after the last step (waits for the display to move on from the one before). */
    private static Form nextForm(Displayable before) throws Exception {
        Display display = Display.getDisplay(GameMidlet.instance);
        // The check for a different displayable waits out the asynchronous screen change; a form
        // that reused the same object would time out here.
        assertTrue(Emulator.waitFor(() -> display.getCurrent() instanceof Form && display.getCurrent() != before, 3000));
        return (Form) display.getCurrent();
    }

    /** Issues the form's own command of that type and priority, as its soft key would. */
    private static void command(Displayable form, int type, int priority) throws Exception {
        // getCommands and getCommandListener are not public on Displayable in this lcdui
        // implementation, so reflection calls them to fire a command without a soft-key mapping.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(form)) {
            Command command = (Command) c;
            // Only the first command matching both type and priority is fired, then the method
            // returns.
            if (command.getCommandType() == type && command.getPriority() == priority) {
                ((CommandListener) listener.invoke(form)).commandAction(command, form);
                return;
            }
        }
        // A missing command fails the test instead of passing silently.
        throw new AssertionError("no such command on the form");
    }

    /**
     * Fills items 0 to texts.length - 1 in order; each of those items must be a TextField,
     * otherwise the cast throws.
     */
    private static void fill(Form form, String... texts) {
        for (int i = 0; i < texts.length; i++) {
            ((TextField) form.get(i)).setString(texts[i]);
        }
    }

    /** Server popup → "save slots" (its last entry) → the saved-server list form. */
    private static Form openSavedServers(int popupEntries) throws Exception {
        openServerPopup();
        // The last popup entry opens the saved-server list; with the two start servers the popup
        // has 3 entries, so callers pass 3 and entry 2 is picked.
        pickPopupEntry(popupEntries - 1);
        return nextForm(GameCanvas.instance);
    }

    /** On the saved-server list: add → fill name, host, port → save; returns the list form shown next. */
    private static Form addServer(Form list, String name, String host, String port) throws Exception {
        // On the server list, SCREEN priority 1 is add; on the add form, OK priority 1 saves.
        command(list, Command.SCREEN, 1);
        Form add = nextForm(list);
        fill(add, name, host, port);
        command(add, Command.OK, 1);
        return nextForm(add);
    }

    private static void backToGameMenu(Form form, int priority) throws Exception {
        // The cancel priority differs by form: 3 on the server list and 5 on the account list.
        command(form, Command.CANCEL, priority);
        assertTrue(Emulator.waitFor(() -> Display.getDisplay(GameMidlet.instance).getCurrent() == GameCanvas.instance, 3000));
    }

    /** A fresh start behind the licence check: no stored data, no player, GameMenu on the canvas. */
    private static void openGameMenu(String[] hosts, short[] ports) throws Exception {
        Emulator.start();
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
        // The session is disconnected and all stores cleared so that a login or saved slot from an
        // earlier test does not carry over.
        SocketSession.getInstance().disconnect();
        RMS.clearAll();
        GameMenu.playerName = "";
        GameMenu.playerPassword = "";
        GameMenu.pendingName = "";
        GameMenu.pendingPassword = "";
        Emulator.openGameMenu(NAMES, hosts, ports);
    }

    private static void openGameMenu() throws Exception {
        openGameMenu(HOSTS, PORTS);
    }

    // ---- (2) choose the server

    @Test
    public void pickedServerIsUsedAndKeptForTheNextStart() throws Exception {
        openGameMenu();
        openServerPopup();
        pickPopupEntry(1);
        // The picked server's host lands in extraText and its port in appId.
        assertEquals("socket://127.0.0.2", GameMidlet.extraText);
        assertEquals(19130, GameMidlet.appId);
        // Clearing both values before reopening the menu proves that the second pair of asserts
        // reads the stored choice, not leftover statics.
        GameMidlet.extraText = "";
        GameMidlet.appId = 0;
        Emulator.openGameMenu(NAMES, HOSTS, PORTS);
        assertEquals("socket://127.0.0.2", GameMidlet.extraText);
        assertEquals(19130, GameMidlet.appId);
    }

    // ---- (1) edit the saved server list

    @Test
    public void addedServerIsListedInThePopupAndCanBePicked() throws Exception {
        openGameMenu();
        // After one added server the popup lists One, Two, Test and then "save slots", so "Test"
        // is entry 2.
        Form list = addServer(openSavedServers(3), "Test", "socket://127.0.0.1", "19131");
        assertEquals("Test", ((ChoiceGroup) list.get(0)).getString(0));
        backToGameMenu(list, 3);
        openServerPopup();
        pickPopupEntry(2);
        assertEquals("socket://127.0.0.1", GameMidlet.extraText);
        assertEquals(19131, GameMidlet.appId);
    }

    @Test
    public void addedServersAreSavedInTheNJlinkLayoutAndDeleteRemovesThem() throws Exception {
        openGameMenu();
        SaveSlots.addSlot("A", "socket://127.0.0.1", "19131");
        SaveSlots.addSlot("B", "socket://127.0.0.3", "19132");
        // Expected store layout: a count byte, then for each slot a UTF name, a UTF host, a short
        // port, a zero byte and an int equal to 2 + i, so 2 for A and 3 for B.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(RMS.readBytes(SaveSlotScreen.slotStoreName)));
        assertEquals(2, in.readByte());
        String[] expected = {"A", "socket://127.0.0.1", "19131", "B", "socket://127.0.0.3", "19132"};
        for (int i = 0; i < 2; i++) {
            assertEquals(expected[3 * i], in.readUTF());
            assertEquals(expected[3 * i + 1], in.readUTF());
            assertEquals(Short.parseShort(expected[3 * i + 2]), in.readShort());
            assertEquals(0, in.readByte());
            assertEquals(2 + i, in.readInt());
        }
        Form list = openSavedServers(3);
        assertEquals(2, ((ChoiceGroup) list.get(0)).size());
        ((ChoiceGroup) list.get(0)).setSelectedIndex(0, true);
        // SCREEN priority 2 deletes the checked slot, A here, leaving only B.
        command(list, Command.SCREEN, 2);
        list = nextForm(list);
        assertEquals(1, ((ChoiceGroup) list.get(0)).size());
        assertEquals("B", ((ChoiceGroup) list.get(0)).getString(0));
        // recordNames holds the two start servers followed by the saved slots, so 3 entries with B
        // last.
        assertEquals(3, GameMidlet.recordNames.length);
        assertEquals("B", GameMidlet.recordNames[2]);
    }

    @Test
    public void emptyFieldOrBadPortAddsNothing() throws Exception {
        openGameMenu();
        Form list = openSavedServers(3);
        // The cases are, in order: empty host, empty name, empty port, 40000 (above the short
        // maximum of 32767) and 0; none of them may be stored.
        list = addServer(list, "Test", "", "19131");
        list = addServer(list, "", "socket://127.0.0.1", "19131");
        list = addServer(list, "Test", "socket://127.0.0.1", "");
        list = addServer(list, "Test", "socket://127.0.0.1", "40000");
        list = addServer(list, "Test", "socket://127.0.0.1", "0");
        // With no saved slots, the list form's first item is not a ChoiceGroup.
        assertTrue(!(list.get(0) instanceof ChoiceGroup));
        assertEquals(0, SaveSlots.slotList.size());
        assertEquals(2, GameMidlet.recordNames.length);
    }

    // ---- (3) saved accounts

    /** GameMenu's left soft key opens the account list. */
    private static Form openAccounts() throws Exception {
        // Key -6 is the left soft key.
        Emulator.press(-6);
        return nextForm(GameCanvas.instance);
    }

    /** add / edit form: name, password, server choice → save. */
    private static Form saveAccount(Form form, String name, String password, int server) throws Exception {
        fill(form, name, password);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(server, true);
        command(form, Command.OK, 1);
        return nextForm(form);
    }

    @Test
    public void savedAccountIsUsedToLogIn() throws Exception {
        // The port must fit the short[] used for server ports; a port above 32767 would turn
        // negative in the cast below.
        try (ServerSocket server = listenBelow32768()) {
            server.setSoTimeout(10000);
            String[] hosts = {"socket://127.0.0.1", "socket://127.0.0.1"};
            // Server 1 points at this test's own listening socket, so logging in with an account
            // saved on "Two" connects here.
            short[] ports = {PORTS[0], (short) server.getLocalPort()};
            openGameMenu(hosts, ports);
            Form list = openAccounts();
            command(list, Command.SCREEN, 1);
            list = saveAccount(nextForm(list), "bob", "secret", 1);
            assertEquals(1, ((ChoiceGroup) list.get(0)).size());
            assertTrue(((ChoiceGroup) list.get(0)).getString(0).contains("bob [Two]"));
            // SCREEN priority 4 logs in with the listed account.
            command(list, Command.SCREEN, 4);
            try (Socket client = server.accept()) {
                client.setSoTimeout(10000);
                // The first three bytes the game sends are read; the first must be -27.
                byte[] keyRequest = new byte[3];
                new DataInputStream(client.getInputStream()).readFully(keyRequest);
                assertEquals(-27, keyRequest[0]);
                assertEquals("bob", GameMenu.playerName);
                assertEquals("secret", GameMenu.playerPassword);
                assertEquals(server.getLocalPort(), GameMidlet.appId);
                assertTrue(Emulator.waitFor(() -> Display.getDisplay(GameMidlet.instance).getCurrent() == GameCanvas.instance, 3000));
                // The session is closed before the sockets, so the game does not keep using a
                // closed connection.
                SocketSession.getInstance().disconnect();
            }
        }
    }

    @Test
    public void accountsCanBeEditedAndDeletedAndNeedAName() throws Exception {
        openGameMenu();
        Form list = openAccounts();
        command(list, Command.SCREEN, 1);
        list = saveAccount(nextForm(list), "", "secret", 0);
        // An account without a name is not saved, so the form has no items.
        assertEquals(0, list.size());
        command(list, Command.SCREEN, 1);
        list = saveAccount(nextForm(list), "bob", "secret", 0);
        command(list, Command.SCREEN, 1);
        list = saveAccount(nextForm(list), "ann", "pw", 1);
        ((ChoiceGroup) list.get(0)).setSelectedIndex(0, true);
        command(list, Command.SCREEN, 2);
        Form edit = nextForm(list);
        assertEquals("bob", ((TextField) edit.get(0)).getString());
        // The edit form opens with the stored name; saving it changes the password and the server
        // to "Two" while keeping the name.
        list = saveAccount(edit, "bob", "changed", 1);
        assertTrue(((ChoiceGroup) list.get(0)).getString(0).contains("bob [Two]"));
        ((ChoiceGroup) list.get(0)).setSelectedIndex(1, true);
        // SCREEN priority 3 deletes the checked account, ann, leaving one.
        command(list, Command.SCREEN, 3);
        list = nextForm(list);
        assertEquals(1, ((ChoiceGroup) list.get(0)).size());
        backToGameMenu(list, 5);
    }

    /** A record kept from before the server choice (a name and a password line an account) with three accounts. */
    @Test
    public void olderRecordOfThreeAccountsListsAllThree() throws Exception {
        openGameMenu();
        // The store key is swapped for a name this test can write to, and restored in finally so
        // that later tests use the real key.
        java.lang.reflect.Field key = EntryManager.class.getDeclaredField("entriesStoreKey");
        key.setAccessible(true);
        Object hidden = key.get(null);
        key.set(null, "sl.accounts");
        try {
            // The older format is name and password on alternating lines with no server, so every
            // account is shown on server 0, "One".
            RMS.writeString("sl.accounts", "bob\nsecret\nann\npw\ncy\nword\n");
            Form list = openAccounts();
            ChoiceGroup accounts = (ChoiceGroup) list.get(0);
            assertEquals(3, accounts.size());
            assertTrue(accounts.getString(1).contains("ann [One]"));
            accounts.setSelectedIndex(2, true);
            command(list, Command.SCREEN, 2);
            Form edit = nextForm(list);
            assertEquals("cy", ((TextField) edit.get(0)).getString());
            assertEquals("word", ((TextField) edit.get(1)).getString());
            // Cancelling the edit form goes back to the account list, which is then closed with
            // CANCEL priority 5.
            command(edit, Command.CANCEL, 2);
            backToGameMenu(nextForm(edit), 5);
        } finally {
            key.set(null, hidden);
        }
    }

    /** A listening socket on a free port that fits the server list's short port field. */
    private static ServerSocket listenBelow32768() throws Exception {
        // Tries ports 20000 to 31999 in turn and returns the first that binds.
        for (int port = 20000; port < 32000; port++) {
            try {
                return new ServerSocket(port);
            } catch (java.io.IOException busy) {
                // try the next one
            }
        }
        throw new AssertionError("no free port below 32768");
    }

    // ---- (4) quit

    /** Quitting ends the program: run in its own JVM, GameMenu's right soft key exits with status -1. */
    @Test
    public void rightSoftKeyOnGameMenuQuits() throws Exception {
        // A separate JVM is needed because System.exit would otherwise end the test runner; its
        // output is appended to a log file.
        String javaBin = new File(System.getProperty("java.home"), "bin/java").getPath();
        Process p = new ProcessBuilder(javaBin, "-cp", System.getProperty("java.class.path"),
                ServerListTest.class.getName()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/ServerListTest-quit.log"))).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        // The exit status -1 is reported by the process as 255.
        assertEquals(255, p.exitValue());
    }

    /** The program in its own JVM for rightSoftKeyOnGameMenuQuits: GameMenu, right soft key; status 3 if it goes on. */
    public static void main(String[] args) throws Exception {
        Emulator.openGameMenu(NAMES, HOSTS, PORTS);
        Emulator.press(-7);
        Thread.sleep(5000);
        // Status 3 is reached only if the right soft key did not exit within 5 seconds, so it
        // never matches 255.
        System.exit(3);
    }
}
