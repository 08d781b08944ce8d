/*
 * Keeps a list of entries, each a triple of name, value and key, stored in RMS under entriesKey as
 * newline-separated lines. refresh reloads the list from RMS, rebuilds the list form and shows it.
 * List commands open an edit form, delete the selected entry, or apply it to Account and send
 * login details. Saving in the edit form writes the whole list back and calls refresh. One shared
 * instance comes from getInstance; selectedIndex and editIndex carry the list selection and the
 * entry being edited between the screens.
 */
package app.game;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public final class EntryEditor implements CommandListener {

    private static String labelSeparator;
    private static String emptyValue;
    private static String saveLabel;
    private static String nameLabel;
    private static String valueLabel;
    private static String optionLabel;
    private static String editLabel;
    private static String deleteLabel;
    private static String useLabel;
    private static String backLabel;
    private static String addLabel;
    private static String cancelLabel;
    private static String listTitle;
    private static String addTitle;
    private static String editTitle;
    private static String lastKeyStore;
    private static String profileNameKey;
    private static String profileTagKey;
    private static String loginTag;
    private static String entriesKey;

    /**
     * Each element is a String[3] of name, value and key; element order is both the display order
     * and the storage order.
     */
    private SyncVector entries;
    /**
     * -1 means nothing is selected; the value survives reloads so rebuildList can restore the
     * highlighted row.
     */
    private int selectedIndex;
    /**
     * -1 means the edit form is adding a new entry; otherwise it is the position in entries that
     * save replaces.
     */
    private int editIndex;

    private ChoiceGroup listChoice;
    private Form listForm;
    private final Command addCommand;
    private final Command editCommand;
    private final Command deleteCommand;
    private final Command useCommand;
    private final Command backCommand;
    /**
     * The screen refresh shows and that cancel or an empty-name save return to.
     */
    private Displayable listScreen;

    private Form editForm;
    private ChoiceGroup optionChoice;
    private TextField nameField;
    private TextField valueField;
    private final Command saveCommand;
    private final Command cancelCommand;

    private static EntryEditor instance;

    /**
     * The commands are built once here, so the == checks in the handlers still match after the
     * forms are rebuilt.
     */
    private EntryEditor() {
        this.entries = new SyncVector();
        this.selectedIndex = -1;
        this.editIndex = -1;
        this.addCommand = new Command(addLabel, Command.SCREEN, 1);
        this.editCommand = new Command(editLabel, Command.SCREEN, 2);
        this.deleteCommand = new Command(deleteLabel, Command.SCREEN, 3);
        this.useCommand = new Command(useLabel, Command.SCREEN, 4);
        this.backCommand = new Command(backLabel, Command.CANCEL, 5);
        this.saveCommand = new Command(saveLabel, Command.OK, 1);
        this.cancelCommand = new Command(cancelLabel, Command.CANCEL, 2);
    }

    private static void initStrings() {
        addLabel = decodeString(new byte[]{});
        editLabel = decodeString(new byte[]{});
        deleteLabel = decodeString(new byte[]{});
        useLabel = decodeString(new byte[]{});
        backLabel = decodeString(new byte[]{});
        saveLabel = decodeString(new byte[]{});
        cancelLabel = decodeString(new byte[]{});
        listTitle = decodeString(new byte[]{(byte) 12, (byte) 43, (byte) 33, (byte) 33, (byte) -16, (byte) -39, (byte) 36, (byte) -65, (byte) 86, (byte) 39, (byte) -108, (byte) -99, (byte) 0, (byte) -77, (byte) -71, (byte) -75, (byte) -78, (byte) -56, (byte) 79, (byte) 24, (byte) -37, (byte) -12, (byte) -122, (byte) -91, (byte) 96});
        labelSeparator = decodeString(new byte[]{});
        lastKeyStore = decodeString(new byte[]{});
        addTitle = decodeString(new byte[]{});
        editTitle = decodeString(new byte[]{});
        nameLabel = decodeString(new byte[]{});
        valueLabel = decodeString(new byte[]{(byte) 0, (byte) -105, (byte) -56, (byte) 52, (byte) -95, (byte) 39, (byte) -45, (byte) -77, (byte) 52, (byte) 32, (byte) 13, (byte) -100, (byte) -103, (byte) 10, (byte) -59});
        emptyValue = decodeString(new byte[]{});
        optionLabel = decodeString(new byte[]{});
        profileNameKey = decodeString(new byte[]{});
        profileTagKey = decodeString(new byte[]{});
        loginTag = decodeString(new byte[]{});
        entriesKey = decodeString(new byte[]{});
    }

    /**
     * Creates the single instance on first call; the static block has already set the command
     * labels it uses.
     */
    public static EntryEditor getInstance() {
        if (instance == null) {
            instance = new EntryEditor();
        }
        return instance;
    }

    /**
     * rebuildList reads entries, so loading must come first or the form would show the old list.
     */
    public void refresh() {
        loadEntries();
        rebuildList();
        Display.getDisplay(GameMidlet.instance).setCurrent(this.listScreen);
    }

    private void loadEntries() {
        // Clearing first stops a reload from duplicating entries; missing or empty data leaves the
        // list empty and selectedIndex untouched.
        this.entries.removeAllElements();
        String data;
        if ((data = RMS.getString(entriesKey)) == null || data.length() == 0) {
            return;
        }
        String[] parts;
        // Entries are read three lines each; a line count not divisible by three is read two lines each
        int stride = (parts = split(data, "\n")).length % 3 == 0 ? 3 : 2;
        // The key for two-line records: the first entry of GameMidlet.entryKeys, or emptyValue
        // when there are none.
        String defaultKey = GameMidlet.entryKeys != null && GameMidlet.entryKeys.length > 0 ? GameMidlet.entryKeys[0] : emptyValue;

        // The condition requires a whole record to remain, so a trailing partial record is
        // ignored.
        for (int j = 0; j + stride - 1 < parts.length; j += stride) {
            String key = stride == 3 ? parts[j + 2] : defaultKey;
            entries.addElement(new String[]{parts[j], parts[j + 1], key});
        }
        // Selects the first entry only when nothing was selected before.
        if (entries.size() > 0 && selectedIndex < 0) {
            selectedIndex = 0;
        }
    }

    private void saveEntries() {
        // Every entry is written as three lines, each followed by a newline, which is the
        // three-line layout loadEntries reads back.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < entries.size(); i++) {
            String[] entry = (String[]) entries.elementAt(i);
            buffer.append(entry[0]).append("\n").append(entry[1]).append("\n").append(entry[2]).append("\n");
        }
        RMS.putString(entriesKey, buffer.toString());
    }

    private void rebuildList() {
        // The form is built afresh each time; listChoice is nulled so handleListCommand can tell
        // that an empty list has no choice group.
        listForm = new Form(listTitle);
        listChoice = null;

        // With no entries only add and back are offered, and the selection is reset to none.
        if (entries.size() == 0) {
            listForm.addCommand(addCommand);
            listForm.addCommand(backCommand);
            listForm.setCommandListener(this);
            listScreen = listForm;
            selectedIndex = -1;
            return;
        }

        String[] labels = new String[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            String[] entry = (String[]) entries.elementAt(i);
            // Example: entry {"bob","x","k1"} at index 0 gives "1" + labelSeparator + "bob [k1]".
            labels[i] = (i + 1) + labelSeparator + entry[0] + " [" + entry[2] + "]";
        }

        listChoice = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE, labels, null);
        // Clamps a stale selection; selectedIndex 3 with only 2 labels becomes 0.
        if (selectedIndex < 0 || selectedIndex >= labels.length) {
            selectedIndex = 0;
        }

        listChoice.setSelectedIndex(selectedIndex, true);
        listForm.append(listChoice);

        listForm.addCommand(addCommand);
        listForm.addCommand(editCommand);
        listForm.addCommand(deleteCommand);
        listForm.addCommand(useCommand);
        listForm.addCommand(backCommand);
        listForm.setCommandListener(this);
        listScreen = listForm;
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        // Commands from a form that has since been replaced match neither field and are ignored.
        if (displayable == listForm) {
            handleListCommand(command);
        } else if (displayable == editForm) {
            handleEditCommand(command);
        }
    }

    private void handleListCommand(Command command) {
        // Read before dispatch so that edit, delete and use act on the highlighted row, and a
        // later rebuildList keeps it highlighted.
        selectedIndex = listChoice != null && entries.size() > 0 ? listChoice.getSelectedIndex() : -1;
        if (command == backCommand) {
            Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas2.instance);
            return;
        }
        if (command == addCommand) {
            showEditor(-1);
            return;
        }
        if (command == editCommand) {
            // An out-of-range selection falls through and does nothing, leaving the list on
            // screen.
            if (selectedIndex >= 0 && selectedIndex < entries.size()) {
                showEditor(selectedIndex);
                return;
            }
        } else if (command == deleteCommand) {
            if (selectedIndex >= 0 && selectedIndex < entries.size()) {
                entries.removeElementAt(selectedIndex);
                // The selection stays at the same position, or moves to the new last row; with 3
                // entries, deleting index 2 gives min(2,1)=1, and emptying the list gives -1.
                selectedIndex = Math.min(selectedIndex, entries.size() - 1);
                // Saved before rebuilding so that storage matches the list that is shown.
                saveEntries();
                rebuildList();
                Display.getDisplay(GameMidlet.instance).setCurrent(listScreen);
                return;
            }
        } else if (command == useCommand) {
            if (selectedIndex >= 0 && selectedIndex < entries.size()) {
                String[] entry;
                // Makes the entry's name and tag the current profile, clears the pending pair, and
                // stores both under their own RMS keys.
                Account.profileName = (entry = (String[]) entries.elementAt(selectedIndex))[0];
                Account.profileTag = entry[1];
                Account.pendingProfileName = "";
                Account.pendingProfileTag = "";
                RMS.putString(profileNameKey, entry[0]);
                RMS.putString(profileTagKey, entry[1]);
                if (GameMidlet.entryKeys != null) {
                    // Passes the position of the entry's key in entryKeys to Account.chooseLevel;
                    // if no key matches, no level is chosen.
                    for (int i = 0; i < GameMidlet.entryKeys.length; i++) {
                        if (GameMidlet.entryKeys[i].equals(entry[2])) {
                            Account.chooseLevel(i);
                            break;
                        }
                    }
                }
                // Status text 5 is set only while not connected; the retry dialog and canvas
                // switch then happen before the login details are sent with loginTag.
                if (!ServerConnection.getInstance().connected) {
                    GameCanvas.updateStatusText(5);
                }
                GameCanvas.showRetryDialog();
                Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas2.instance);
                PacketSender.instance().sendLoginDetails(entry[0], entry[1], loginTag);
            }
        }
    }

    private void showEditor(int index) {
        // Recorded so handleEditCommand knows whether to append or replace.
        editIndex = index;
        String name = "";
        String value = "";
        String key;

        if (index >= 0 && index < entries.size()) {
            String[] entry;
            name = (entry = (String[]) entries.elementAt(index))[0];
            value = entry[1];
            key = entry[2];
        } else {
            String stored;
            // A new entry's key is prefilled from RMS under lastKeyStore when it is non-empty,
            // else the first entryKeys value, else "".
            key = (stored = RMS.getString(lastKeyStore)) != null && stored.length() > 0 ? stored : GameMidlet.entryKeys != null && GameMidlet.entryKeys.length > 0 ? GameMidlet.entryKeys[0] : "";
        }

        editForm = new Form(index < 0 ? addTitle : editTitle);
        // Both text fields accept any input up to 32 characters.
        editForm.append(nameField = new TextField(nameLabel, name, 32, TextField.ANY));
        editForm.append(valueField = new TextField(valueLabel, value, 32, TextField.ANY));

        // With no entryKeys the choice offers only emptyValue; if no key matches, the first choice
        // stays selected.
        String[] keys = GameMidlet.entryKeys != null && GameMidlet.entryKeys.length > 0 ? GameMidlet.entryKeys : new String[]{emptyValue};
        int i = 0;
        for (int j = 0; j < keys.length; j++) {
            if (keys[j].equals(key)) {
                i = j;
                break;
            }
        }

        optionChoice = new ChoiceGroup(optionLabel, ChoiceGroup.EXCLUSIVE, keys, null);
        optionChoice.setSelectedIndex(i, true);
        editForm.append(optionChoice);
        editForm.addCommand(saveCommand);
        editForm.addCommand(cancelCommand);
        editForm.setCommandListener(this);
        Display.getDisplay(GameMidlet.instance).setCurrent(editForm);
    }

    private void handleEditCommand(Command command) {
        if (command == saveCommand) {
            String name = nameField.getString().trim();
            String value = valueField.getString().trim();
            int selected = optionChoice.getSelectedIndex();
            // Maps the chosen row back to entryKeys; under the emptyValue-only fallback the saved
            // key is emptyValue.
            String key = GameMidlet.entryKeys != null && selected >= 0 && selected < GameMidlet.entryKeys.length ? GameMidlet.entryKeys[selected] : emptyValue;
            // A blank name after trimming discards the edit and returns to the list without
            // saving.
            if (name.length() == 0) {
                Display.getDisplay(GameMidlet.instance).setCurrent(listScreen);
                return;
            }
            String[] entry = new String[]{name, value, key};
            if (editIndex < 0) {
                entries.addElement(entry);
            } else {
                // Replacing in place keeps the edited entry at its position.
                entries.setElementAt(entry, editIndex);
            }
            saveEntries();
            // refresh reloads the list just saved and shows it again, keeping selectedIndex.
            refresh();
            return;
        }
        // Cancel, or any other command, returns to the list with nothing changed.
        Display.getDisplay(GameMidlet.instance).setCurrent(listScreen);
    }

    /**
     * Empty tokens between adjacent delimiters are kept, but no empty token is added after a final
     * delimiter: "a\nb\nk\n" gives {"a","b","k"}, and "a\n\nb" gives {"a","","b"}.
     */
    private static String[] split(String string, String delimiter) {
        SyncVector tokens = new SyncVector();
        int start = 0;
        int index;
        while ((index = string.indexOf(delimiter, start)) != -1) {
            tokens.addElement(string.substring(start, index));
            start = index + delimiter.length();
        }
        if (start < string.length()) {
            tokens.addElement(string.substring(start));
        }
        String[] result = new String[tokens.size()];
        for (int i = 0; i < tokens.size(); i++) {
            result[i] = (String) tokens.elementAt(i);
        }
        return result;
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, on mismatch an empty string is returned
    private static String decodeString(byte[] data) {
        // The trailing two bytes are compared big-endian with a hash*31 mod 65536 of the decoded
        // bytes; an undecodable UTF-8 result also gives "".
        int length = data.length - 2;
        byte[] result = new byte[length];
        byte[] key = new byte[]{};

        for (int i = 0; i < length; i++) {
            result[i] = (byte) (((data[i] & 255) ^ (i * 13 & 255) ^ (key[(i * 7 + 3) & 15] & 255)) - (key[i & 15] & 255) & 255);
        }

        int checksum = 0;
        for (int i = 0; i < length; i++) {
            checksum = checksum * 31 + (result[i] & 255) & 65535;
        }

        if (checksum != ((data[length] & 255) << 8 | data[length + 1] & 255)) {
            return "";
        }
        try {
            return new String(result, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static {
        // Runs before getInstance can build the instance, so the command labels are set in time.
        initStrings();
    }
}
