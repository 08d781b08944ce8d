/*
 * Shows the stored entries as a single-choice list, lets the user add an entry through a
 * three-field form or delete the selected one, and returns to the main menu on back. One shared
 * instance keeps both forms and the last selected row. show refreshes GameState3 and rebuilds the
 * list before displaying it. commandAction routes each command by the form that raised it; after
 * an add or delete the stored table is reloaded, then the list is rebuilt and shown again. The
 * static labels are filled by the static initializer before any instance exists, so the commands
 * built from them get that text.
 */
package app.strings2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public final class EntryScreen implements CommandListener {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static EntryScreen instance;

    /**
     * Set once by initStrings from the static block; the field initializers and the constructor
     * read them, so they must be assigned before the first instance is built.
     */
    private static String listTitle;
    private static String emptyListText;
    private static String nameLabel;
    private static String addressLabel;
    private static String codeLabel;
    private static String addLabel;
    private static String deleteLabel;
    private static String backLabel;
    private static String editTitle;
    private static String saveLabel2;
    private static String cancelLabel;
    private static String recordStoreName;

    /**
     * These initializers run at construction, after the static block has run, so they see the
     * assigned labels.
     */
    private final Command addCommand = new Command(addLabel, Command.SCREEN, 1);
    private final Command deleteCommand = new Command(deleteLabel, Command.SCREEN, 2);
    private final Command backCommand;
    private final Command saveCommand;
    private final Command cancelCommand;

    /**
     * Both forms are rebuilt from scratch; commandAction compares the source against these
     * references, so commands from a replaced form match neither and are ignored.
     */
    private Form listForm;
    private Form editForm;
    /**
     * Stays null while the list is empty; handleListCommand checks this before reading a
     * selection.
     */
    private ChoiceGroup entryList;
    private TextField nameField;
    private TextField addressField;
    private TextField codeField;

    /**
     * Last selected row, kept across rebuilds; -1 means none.
     */
    private int selectedIndex = -1;

    private EntryScreen() {
        backCommand = new Command(backLabel, Command.CANCEL, 3);
        saveCommand = new Command(saveLabel2, Command.OK, 1);
        cancelCommand = new Command(cancelLabel, Command.CANCEL, 2);
    }

    public static EntryScreen getInstance() {
        if (instance == null) {
            instance = new EntryScreen();
        }
        return instance;
    }

    /**
     * Refreshing first makes the rebuilt list match the current GameState3.entries.
     */
    public void show() {
        GameState3.refresh();
        buildListForm();
        Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
    }

    /**
     * Each entry is a String array whose first element is the text shown. With no entries, only a
     * message plus add and back are offered, never delete.
     */
    private void buildListForm() {
        listForm = new Form(listTitle);
        entryList = null;
        if (GameState3.entries.size() == 0) {
            listForm.append(new StringItem(null, emptyListText));
            listForm.addCommand(addCommand);
            listForm.addCommand(backCommand);
            listForm.setCommandListener(this);
            return;
        }
        String[] ss = new String[GameState3.entries.size()];
        for (int i = 0; i < GameState3.entries.size(); i++) {
            ss[i] = ((String[]) GameState3.entries.elementAt(i))[0];
        }
        entryList = new ChoiceGroup(null, Choice.EXCLUSIVE, ss, null);
        // Out-of-range rows fall back to the first, e.g. a stored 4 with 3 entries becomes 0.
        if (selectedIndex < 0 || selectedIndex >= ss.length) {
            selectedIndex = 0;
        }
        entryList.setSelectedIndex(selectedIndex, true);
        listForm.append(entryList);
        listForm.addCommand(addCommand);
        listForm.addCommand(deleteCommand);
        listForm.addCommand(backCommand);
        listForm.setCommandListener(this);
    }

    /**
     * Fresh fields each time, so earlier input never carries over; limits are 32 and 64 characters
     * and 6 numeric digits.
     */
    private void showEditForm() {
        editForm = new Form(editTitle);
        nameField = new TextField(nameLabel, "", 32, TextField.ANY);
        editForm.append(nameField);
        addressField = new TextField(addressLabel, "", 64, TextField.ANY);
        editForm.append(addressField);
        codeField = new TextField(codeLabel, "", 6, TextField.NUMERIC);
        editForm.append(codeField);
        editForm.addCommand(saveCommand);
        editForm.addCommand(cancelCommand);
        editForm.setCommandListener(this);
        Display.getDisplay(GameMidlet.instance).setCurrent(editForm);
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == listForm) {
            handleListCommand(command);
        } else if (displayable == editForm) {
            handleEditCommand(command);
        }
    }

    private void handleListCommand(Command command) {
        // The selection is captured before acting so delete uses the current row; with no list it
        // stays -1 and delete does nothing.
        selectedIndex = -1;
        if (entryList != null && GameState3.entries.size() > 0) {
            selectedIndex = entryList.getSelectedIndex();
        }
        if (command == backCommand) {
            Display.getDisplay(GameMidlet.instance).setCurrent(Screens.mainMenu);
        } else if (command == addCommand) {
            showEditForm();
        } else if (command == deleteCommand && selectedIndex >= 0 && selectedIndex < GameState3.entries.size()) {
            GameState3.deleteEntry(selectedIndex);
            // Keeps the cursor on a valid row, e.g. deleting row 2 of 3 leaves 2 entries and
            // min(2, 1) gives 1; deleting the only entry gives -1 and the empty message.
            selectedIndex = Math.min(selectedIndex, GameState3.entries.size() - 1);
            loadEntries();
            buildListForm();
            Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
        }
    }

    private void handleEditCommand(Command command) {
        if (command == saveCommand) {
            // All three trimmed values must be non-empty; otherwise nothing is saved and the
            // unchanged list returns.
            String name = nameField.getString().trim();
            String address = addressField.getString().trim();
            String code = codeField.getString().trim();
            if (name.length() != 0 && address.length() != 0 && code.length() != 0) {
                GameState3.addEntry(name, address, code);
                loadEntries();
                buildListForm();
                Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
                return;
            }
            Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
            return;
        }
        // Cancel returns to the existing list form without rebuilding it.
        Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
    }

    // Reloads the stored entry table from the record store; failures are silently ignored.
    private void loadEntries() {
        // Record layout: one unsigned count byte (0 to 255), then per entry two UTF strings, a
        // short, a byte and an int; the extras slot is zeroed, not read.
        try {
            byte[] record = RMS.readRecord(recordStoreName);
            // A missing or empty record leaves the arrays as they were, but the two calls below
            // still run.
            if (record != null && record.length > 0) {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
                int count = stream.readByte() & 0xFF;
                GameMidlet.friendNames = new String[count];
                GameMidlet.friendIds = new String[count];
                GameMidlet.friendLevels = new short[count];
                GameMidlet.friendFlags = new byte[count];
                GameMidlet.friendScores = new int[count];
                GameMidlet.friendExtras = new byte[count];
                
                for (int i = 0; i < count; i++) {
                    GameMidlet.friendNames[i] = stream.readUTF();
                    GameMidlet.friendIds[i] = stream.readUTF();
                    GameMidlet.friendLevels[i] = stream.readShort();
                    GameMidlet.friendFlags[i] = stream.readByte();
                    GameMidlet.friendScores[i] = stream.readInt();
                    GameMidlet.friendExtras[i] = 0;
                }
                stream.close();
            }
            // An exception from a short record skips these calls, and the arrays may already be
            // replaced and only partly filled.
            GameState3.applyLoaded();
            ProfileMenu.restoreLevel();
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs once, from the static block, before any instance exists.
     */
    private static void initStrings() {
        addLabel = decodeString(new byte[]{});
        deleteLabel = decodeString(new byte[]{});
        backLabel = decodeString(new byte[]{});
        saveLabel2 = decodeString(new byte[]{});
        cancelLabel = decodeString(new byte[]{});
        listTitle = decodeString(new byte[]{});
        emptyListText = decodeString(new byte[]{});
        editTitle = decodeString(new byte[]{});
        nameLabel = decodeString(new byte[]{});
        addressLabel = decodeString(new byte[]{});
        codeLabel = decodeString(new byte[]{});
        recordStoreName = decodeString(new byte[]{});
    }

    // Decodes an embedded string; returns "" when the trailing checksum does not match.
    private static String decodeString(byte[] data) {
        // The last two bytes hold a big-endian 16-bit checksum; everything before them is payload.
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = {};
        for (int i = 0; i < len; i++) {
            // Each byte is XORed with the low byte of i*13 and with the key byte at (i*7+3) mod
            // 16, then the key byte at i mod 16 is subtracted, all mod 256; for i = 2 that reads
            // key slots 1 and 2.
            out[i] = (byte)((data[i] & 0xFF ^ i * 13 & 0xFF ^ key[i * 7 + 3 & 0xF] & 0xFF) - (key[i & 0xF] & 0xFF) & 0xFF);
        }
        int checksum = 0;
        for (int i = 0; i < len; i++) {
            // Rolling hash kept to 16 bits: payload bytes 1, 2 give 1, then 31 + 2 = 33.
            checksum = checksum * 31 + (out[i] & 0xFF) & 0xFFFF;
        }
        if (checksum != ((data[len] & 0xFF) << 8 | data[len + 1] & 0xFF)) {
            return "";
        }
        try {
            // Bytes are read as UTF-8; an encoding failure also yields "".
            return new String(out, 0, len, "UTF-8");
        } catch (Exception ignored) {
            return "";
        }
    }

    static {
        initStrings();
    }
}
