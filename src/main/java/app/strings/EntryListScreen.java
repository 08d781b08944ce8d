/*
 * Shows the stored entries as a single-choice list on one form and adds new entries through a
 * second form. One listener handles the commands of both forms. show() refreshes EntryStore and
 * builds the list form. Each add or delete reloads the stored data with loadEntries() and builds
 * the list form again, so the list matches EntryStore.entries. The chosen row is kept in
 * selectedIndex between rebuilds.
 */
package app.strings;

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

public final class EntryListScreen implements CommandListener {

    /**
     * One shared screen, created on first use by getInstance(); its forms and selection last
     * between visits.
     */
    private static EntryListScreen instance;

    private static String addLabel;
    private static String deleteLabel;
    private static String backLabel;
    private static String saveLabel;
    private static String cancelLabel;
    private static String listTitle;
    private static String emptyListText;
    private static String addTitle;
    private static String nameLabel;
    private static String addressLabel;
    private static String pinLabel;
    private static String storageKey;

    /**
     * Built from the static labels, which initStrings() has already set, because class
     * initialisation finishes before the first constructor call.
     */
    private final Command addCommand = new Command(addLabel, Command.SCREEN, 1);
    private final Command deleteCommand = new Command(deleteLabel, Command.SCREEN, 2);
    private final Command backCommand = new Command(backLabel, Command.CANCEL, 3);
    private final Command saveCommand = new Command(saveLabel, Command.OK, 1);
    private final Command cancelCommand = new Command(cancelLabel, Command.CANCEL, 2);

    private Form listForm;
    private Form addForm;
    private TextField nameField;
    private TextField addressField;
    private TextField pinField;
    private ChoiceGroup entryChoice;
    /**
     * The row chosen before a rebuild, or -1 for none; rebuildListForm() turns any out-of-range
     * value into 0.
     */
    private int selectedIndex = -1;

    static {
        initStrings();
    }
    private EntryListScreen() {
    }

    public static EntryListScreen getInstance() {
        if (instance == null) {
            instance = new EntryListScreen();
        }
        return instance;
    }

    public void show() {
        // The store is refreshed before the rebuild so that the row labels come from its current
        // contents.
        EntryStore.refresh();
        rebuildListForm();
        Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
    }

    /**
     * Each call makes a new Form, so commandAction's identity check only matches the newest list
     * form. When the store is empty, entryChoice stays null and Delete is not added, so
     * handleListCommand never reads a selection that does not exist.
     */
    private void rebuildListForm() {
        listForm = new Form(listTitle);
        entryChoice = null;
        if (EntryStore.entries.size() == 0) {
            listForm.append(new StringItem(null, emptyListText));
            listForm.addCommand(addCommand);
            listForm.addCommand(backCommand);
            listForm.setCommandListener(this);
            return;
        }

        String[] labels = new String[EntryStore.entries.size()];
        for (int i = 0; i < EntryStore.entries.size(); i++) {
            String[] entry = (String[]) EntryStore.entries.elementAt(i);
            labels[i] = entry[0];
        }

        entryChoice = new ChoiceGroup(null, Choice.EXCLUSIVE, labels, null);
        // Example: with three entries and a remembered index of 5, row 0 is chosen.
        if (selectedIndex < 0 || selectedIndex >= labels.length) {
            selectedIndex = 0;
        }
        entryChoice.setSelectedIndex(selectedIndex, true);
        listForm.append(entryChoice);
        listForm.addCommand(addCommand);
        listForm.addCommand(deleteCommand);
        listForm.addCommand(backCommand);
        listForm.setCommandListener(this);
    }

    private void showAddForm() {
        addForm = new Form(addTitle);
        // Input is limited to 32, 64 and 6 characters, and the last field accepts digits only.
        nameField = new TextField(nameLabel, "", 32, TextField.ANY);
        addressField = new TextField(addressLabel, "", 64, TextField.ANY);
        pinField = new TextField(pinLabel, "", 6, TextField.NUMERIC);
        addForm.append(nameField);
        addForm.append(addressField);
        addForm.append(pinField);
        addForm.addCommand(saveCommand);
        addForm.addCommand(cancelCommand);
        addForm.setCommandListener(this);
        Display.getDisplay(GameMidlet.instance).setCurrent(addForm);
    }

    @Override
    public void commandAction(Command c, Displayable d) {
        // Commands go to the handler of the form that raised them.
        if (d == listForm) {
            handleListCommand(c);
        } else if (d == addForm) {
            handleAddCommand(c);
        }
    }

    /**
     * Reads the record under storageKey: one unsigned count byte (0 to 255), then for each item
     * two UTF strings, a short, a byte and an int, which fill six arrays of that length. The last
     * array is zeroed rather than read. The two loads at the end run even when the record is null
     * or empty. Any exception ends the method without a message, so a short record leaves the
     * arrays partly filled and skips both loads.
     */
    private void loadEntries() {
        try {
            byte[] payload = RMS.read(storageKey);
            if (payload != null && payload.length > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
                int size = in.readByte() & 0xFF;
                GameMidlet.keys = new String[size];
                GameMidlet.values = new String[size];
                GameMidlet.weights = new short[size];
                GameMidlet.levels = new byte[size];
                GameMidlet.scores = new int[size];
                GameMidlet.buffer = new byte[size];
                for (int i = 0; i < size; i++) {
                    GameMidlet.keys[i] = in.readUTF();
                    GameMidlet.values[i] = in.readUTF();
                    GameMidlet.weights[i] = in.readShort();
                    GameMidlet.levels[i] = in.readByte();
                    GameMidlet.scores[i] = in.readInt();
                    GameMidlet.buffer[i] = 0;
                }
                in.close();
            }
            EntryStore.load();
            SaveSlotMenu.loadCurrentSlot();
        } catch (Exception e) {
            // loading errors are ignored
        }
    }

    private static void initStrings() {
        addLabel = decodeString(new byte[] {});
        deleteLabel = decodeString(new byte[] {});
        backLabel = decodeString(new byte[] {});
        saveLabel = decodeString(new byte[] {});
        cancelLabel = decodeString(new byte[] {});
        listTitle = decodeString(new byte[] {});
        emptyListText = decodeString(new byte[] {});
        addTitle = decodeString(new byte[] {});
        nameLabel = decodeString(new byte[] {});
        addressLabel = decodeString(new byte[] {});
        pinLabel = decodeString(new byte[] {});
        storageKey = decodeString(new byte[] {});
    }

    // Decodes an encoded string; the last two bytes hold a checksum, a mismatch yields "".
    private static String decodeString(byte[] src) {
        int n = src.length - 2;
        byte[] out = new byte[n];
        byte[] k = new byte[0];
        for (int i = 0; i < n; i++) {
            int v = (src[i] & 0xFF) ^ ((i * 13) & 0xFF) ^ (k[(i * 7 + 3) & 15] & 0xFF);
            out[i] = (byte) ((v - (k[i & 15] & 0xFF)) & 0xFF);
        }
        // Rolling 16-bit sum: sum*31 plus each output byte. For output bytes 0x41 and 0x42 it
        // gives 65, then 65*31+66 = 2081 (0x0821).
        int sum = 0;
        for (int i = 0; i < n; i++) {
            sum = (sum * 31 + (out[i] & 0xFF)) & 0xFFFF;
        }
        // The check value is big-endian, so 2081 must be stored as the bytes 0x08 and 0x21.
        int sig = ((src[n] & 0xFF) << 8) | (src[n + 1] & 0xFF);
        if (sum != sig) return "";
        try {
            return new String(out, 0, n, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private void handleListCommand(Command c) {
        // The selection is read before the command is checked, so Back and Add also keep the
        // chosen row for the next rebuild.
        selectedIndex = -1;
        if (entryChoice != null && EntryStore.entries.size() > 0) {
            selectedIndex = entryChoice.getSelectedIndex();
        }
        if (c == backCommand) {
            Display.getDisplay(GameMidlet.instance).setCurrent(MainMenu.instance);
            return;
        }
        if (c == addCommand) {
            showAddForm();
            return;
        }
        // After removal the index moves to the new last row if needed. Deleting row 2 of three
        // leaves two entries, and min(2, 1) gives 1. Deleting the only entry gives -1, and the
        // rebuilt form then shows the empty-list text.
        if (c == deleteCommand && selectedIndex >= 0 && selectedIndex < EntryStore.entries.size()) {
            EntryStore.removeAt(selectedIndex);
            selectedIndex = Math.min(selectedIndex, EntryStore.entries.size() - 1);
            loadEntries();
            rebuildListForm();
            Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
        }
    }

    private void handleAddCommand(Command c) {
        if (c == saveCommand) {
            String name = nameField.getString().trim();
            String address = addressField.getString().trim();
            String pin = pinField.getString().trim();
            // Trimming makes input of only spaces count as blank; if any field is blank, nothing
            // is stored and the list is shown again unchanged.
            if (name.length() == 0 || address.length() == 0 || pin.length() == 0) {
                Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
                return;
            }
            // Runs the same reload and rebuild as a delete, so the new row appears in the list.
            EntryStore.add(name, address, pin);
            loadEntries();
            rebuildListForm();
            Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
            return;
        }
        // Any other command from this form, here Cancel, goes back to the list without saving.
        Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
    }
}
