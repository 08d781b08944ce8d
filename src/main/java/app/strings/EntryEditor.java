/*
 * Keeps a stored list of three-part entries (name, value, choice), shows it as a selectable list
 * screen with an edit screen, and can apply one entry to the player account and start a server
 * connect. refresh() is the entry point: loadEntries parses the single stored record,
 * buildListForm turns the entries into a fresh list screen, and commandAction routes each command
 * to the list or edit handler by which form sent it. Every change goes through saveEntries, which
 * rewrites the whole record. The singleton keeps the entry vector, the remembered selection and
 * the editing index between screens.
 */
package app.strings;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public final class EntryEditor implements CommandListener {

    private static String newTitle;
    private static String editTitle;
    private static String listTitle;
    private static String nameLabel;
    private static String valueLabel;
    private static String choiceLabel;
    private static String addLabel;
    private static String editLabel;
    private static String deleteLabel;
    private static String useLabel;
    private static String backLabel;
    private static String saveLabel;
    private static String cancelLabel;
    private static String defaultKey;
    private static String defaultChoice;
    private static String storageKey;
    private static String nameKey;
    private static String valueKey;
    private static String itemSeparator;
    private static String selectAction;
    /**
     * Created on the first getInstance call and then reused, so entries and selection survive
     * between visits to the screens.
     */
    private static EntryEditor instance;
    /**
     * The commands are built once per instance; the handlers compare commands by identity, which
     * works only because every rebuilt form reuses these same objects.
     */
    private final Command addCommand;
    private final Command editCommand;
    private final Command deleteCommand;
    private final Command useCommand;
    private final Command backCommand;
    private final Command saveCommand;
    private final Command cancelCommand;
    private Form listForm;
    private Form editForm;
    private ChoiceGroup listGroup;
    private TextField nameField;
    private TextField valueField;
    private ChoiceGroup choiceGroup;
    /**
     * Each element is a String[3] of name, value and choice, in list order.
     */
    private SyncVector entries;
    /**
     * Screen to return to from the edit form; only buildListForm sets it, always to the list form.
     */
    private Displayable currentScreen;
    /**
     * Selected list row, or -1 when the list is empty; kept so a rebuilt list restores the
     * selection.
     */
    private int listIndex;
    /**
     * Entry being edited, or -1 while a new one is created.
     */
    private int editIndex;

    private EntryEditor() {
        this.entries = new SyncVector();
        this.listIndex = -1;
        // Arguments are label, command type and priority; types 1, 3 and 4 are the MIDP screen,
        // cancel and OK types. The static initializer has filled the labels before any instance
        // exists.
        this.addCommand = new Command(addLabel, 1, 1);
        this.editCommand = new Command(editLabel, 1, 2);
        this.deleteCommand = new Command(deleteLabel, 1, 3);
        this.useCommand = new Command(useLabel, 1, 4);
        this.backCommand = new Command(backLabel, 3, 5);
        this.saveCommand = new Command(saveLabel, 4, 1);
        this.cancelCommand = new Command(cancelLabel, 3, 2);
        this.editIndex = -1;
    }

    public static EntryEditor getInstance() {
        if (EntryEditor.instance == null) {
            EntryEditor.instance = new EntryEditor();
        }
        return EntryEditor.instance;
    }

    private void loadEntries() {
        // Clears first so a reload replaces rather than appends; a missing or empty record leaves
        // the list empty.
        this.entries.removeAllElements();
        final String stored = RMS.readString(EntryEditor.storageKey);
        if (stored == null || stored.length() == 0) {
            return;
        }
        final String[] parts = split(stored, "\n");
        // older records hold only name and value, without the choice; a count that fits both is read as three fields
        // when a third field names a choice
        final int step = parts.length % 3 == 0 && (parts.length % 2 != 0 || namesChoice(parts)) ? 3 : 2;
        // Two-field records get the first known key, or defaultChoice when there are no keys.
        final String fallbackChoice = (GameMidlet.keys != null && GameMidlet.keys.length > 0) ? GameMidlet.keys[0] : EntryEditor.defaultChoice;
        int i = 0;
        // Only whole records are read: 5 parts at step 2 give entries from parts 0-1 and 2-3, and
        // part 4 is dropped.
        while (i + step - 1 < parts.length) {
            final String choice = (step == 3) ? parts[i + 2] : fallbackChoice;
            final String[] entry = {parts[i], parts[i + 1], choice};
            this.entries.addElement(entry);
            i += step;
        }
        // A reload keeps an existing selection; buildListForm clamps it if it now points past the
        // end.
        if (this.entries.size() > 0 && this.listIndex < 0) {
            this.listIndex = 0;
        }
    }

    /**
     * Checks every third part from index 2, where a three-field record keeps its choice, and
     * returns true at the first one equal to a key; false when keys is null or nothing matches.
     */
    private static boolean namesChoice(final String[] parts) {
        for (int i = 2; GameMidlet.keys != null && i < parts.length; i += 3) {
            for (int j = 0; j < GameMidlet.keys.length; ++j) {
                if (GameMidlet.keys[j].equals(parts[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Always writes the three-field form with every line ended by a newline, replacing the whole
     * record; on reload split drops the final empty piece.
     */
    private void saveEntries() {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this.entries.size(); ++i) {
            final String[] entry = (String[]) this.entries.elementAt(i);
            sb.append(entry[0]).append("\n").append(entry[1]).append("\n").append(entry[2]).append("\n");
        }
        RMS.writeString(EntryEditor.storageKey, sb.toString());
    }

    private void buildListForm() {
        // A new form is built each time; commandAction matches only the current listForm, so
        // commands from an older form are ignored.
        this.listForm = new Form(EntryEditor.listTitle);
        this.listGroup = null;
        // With no entries only Add and Back are offered and listGroup stays null, which
        // handleListCommand checks before it reads a selection.
        if (this.entries.size() == 0) {
            this.listForm.addCommand(this.addCommand);
            this.listForm.addCommand(this.backCommand);
            this.listForm.setCommandListener(this);
            this.currentScreen = this.listForm;
            this.listIndex = -1;
            return;
        }
        final String[] labels = new String[this.entries.size()];
        for (int i = 0; i < this.entries.size(); ++i) {
            final String[] entry = (String[]) this.entries.elementAt(i);
            // Rows are numbered from 1: the first entry shows 1, the separator, its name, then its
            // choice in brackets.
            labels[i] = String.valueOf(i + 1) + EntryEditor.itemSeparator + entry[0] + " [" + entry[2] + "]";
        }
        // Type 1 is the MIDP exclusive choice, so exactly one row is selected.
        this.listGroup = new ChoiceGroup(null, 1, labels, null);
        // Clamps a stale index, such as one left after a reload shrank the list, back to the first
        // row.
        if (this.listIndex < 0 || this.listIndex >= labels.length) {
            this.listIndex = 0;
        }
        this.listGroup.setSelectedIndex(this.listIndex, true);
        this.listForm.append(this.listGroup);
        this.listForm.addCommand(this.addCommand);
        this.listForm.addCommand(this.editCommand);
        this.listForm.addCommand(this.deleteCommand);
        this.listForm.addCommand(this.useCommand);
        this.listForm.addCommand(this.backCommand);
        this.listForm.setCommandListener(this);
        // Does not show the form; callers pass currentScreen to setCurrent afterwards.
        this.currentScreen = this.listForm;
    }

    /**
     * Called with -1 for a new entry or with an index the caller has already range-checked.
     */
    private void showEditForm(final int editIndex) {
        this.editIndex = editIndex;
        String name = "";
        String value = "";
        String choice;
        if (editIndex >= 0 && editIndex < this.entries.size()) {
            final String[] entry = (String[]) this.entries.elementAt(editIndex);
            name = entry[0];
            value = entry[1];
            choice = entry[2];
        }
        else {
            // A new entry starts on the choice stored under defaultKey, else the first key, else
            // an empty string that matches no option and so selects the first one.
            final String savedChoice = RMS.readString(EntryEditor.defaultKey);
            choice = ((savedChoice != null && savedChoice.length() > 0) ? savedChoice : ((GameMidlet.keys != null && GameMidlet.keys.length > 0) ? GameMidlet.keys[0] : ""));
        }
        this.editForm = new Form((editIndex < 0) ? EntryEditor.newTitle : EntryEditor.editTitle);
        // Both fields take up to 32 characters with constraint 0, the MIDP ANY constraint.
        this.nameField = new TextField(EntryEditor.nameLabel, name, 32, 0);
        this.editForm.append(this.nameField);
        this.valueField = new TextField(EntryEditor.valueLabel, value, 32, 0);
        this.editForm.append(this.valueField);
        // Offers the same list that handleEditCommand maps the selected index back through, so the
        // index lines up with GameMidlet.keys.
        final String[] choices = (GameMidlet.keys != null && GameMidlet.keys.length > 0) ? GameMidlet.keys : new String[] { EntryEditor.defaultChoice };
        int selectedIndex = 0;
        for (int i = 0; i < choices.length; ++i) {
            if (choices[i].equals(choice)) {
                selectedIndex = i;
                break;
            }
        }
        this.choiceGroup = new ChoiceGroup(EntryEditor.choiceLabel, 1, choices, null);
        this.choiceGroup.setSelectedIndex(selectedIndex, true);
        this.editForm.append(this.choiceGroup);
        this.editForm.addCommand(this.saveCommand);
        this.editForm.addCommand(this.cancelCommand);
        this.editForm.setCommandListener(this);
        Display.getDisplay(GameMidlet.instance).setCurrent(this.editForm);
    }

    private void handleListCommand(final Command command) {
        int selectedIndex;
        // Reads the selection before dispatch, so every command, Back included, records the
        // current row in listIndex.
        if (this.listGroup != null && this.entries.size() > 0) {
            selectedIndex = this.listGroup.getSelectedIndex();
        }
        else {
            selectedIndex = -1;
        }
        this.listIndex = selectedIndex;
        if (command == this.backCommand) {
            Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
        }
        else if (command == this.addCommand) {
            this.showEditForm(-1);
        }
        else if (command == this.editCommand) {
            if (this.listIndex >= 0 && this.listIndex < this.entries.size()) {
                this.showEditForm(this.listIndex);
            }
        }
        else if (command == this.deleteCommand) {
            if (this.listIndex >= 0 && this.listIndex < this.entries.size()) {
                this.entries.removeElementAt(this.listIndex);
                // Keeps the selection at the same position or the new last row: deleting row 2 of
                // 3 leaves index 1, and deleting the only entry gives -1, the empty-list value.
                this.listIndex = Math.min(this.listIndex, this.entries.size() - 1);
                // Saves, then rebuilds from the in-memory entries without reloading.
                this.saveEntries();
                this.buildListForm();
                Display.getDisplay(GameMidlet.instance).setCurrent(this.currentScreen);
            }
        }
        else if (command == this.useCommand && this.listIndex >= 0 && this.listIndex < this.entries.size()) {
            final String[] entry = (String[]) this.entries.elementAt(this.listIndex);
            // Applies the entry's name and value to the account, clears the pending ones, then
            // stores both under nameKey and valueKey.
            Account.playerName = entry[0];
            Account.playerTag = entry[1];
            Account.pendingName = "";
            Account.pendingTag = "";
            RMS.writeString(EntryEditor.nameKey, entry[0]);
            RMS.writeString(EntryEditor.valueKey, entry[1]);
            // The slot is the position of the entry's choice among the keys; with no match no slot
            // is chosen.
            if (GameMidlet.keys != null) {
                for (int i = 0; i < GameMidlet.keys.length; ++i) {
                    if (GameMidlet.keys[i].equals(entry[2])) {
                        Account.chooseSlot(i);
                        break;
                    }
                }
            }
            // A status is sent only when not connected; the connect request goes last, after the
            // game screen is shown.
            if (!ServerConnection.getInstance().connected) {
                MainCanvas.sendStatus(5);
            }
            MainCanvas.showDefaultDialog();
            Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
            PacketSender.getInstance().sendServerConnect(entry[0], entry[1], EntryEditor.selectAction);
        }
    }

    private void handleEditCommand(final Command command) {
        if (command == this.saveCommand) {
            // Both fields are trimmed, so a name of only spaces counts as empty.
            final String name = this.nameField.getString().trim();
            final String value = this.valueField.getString().trim();
            final int selectedIndex = this.choiceGroup.getSelectedIndex();
            // An index outside the keys, including any index when keys is null, maps to
            // defaultChoice.
            final String choice = (GameMidlet.keys != null && selectedIndex >= 0 && selectedIndex < GameMidlet.keys.length) ? GameMidlet.keys[selectedIndex] : EntryEditor.defaultChoice;
            // An empty name discards the form without saving and returns to the list.
            if (name.length() == 0) {
                Display.getDisplay(GameMidlet.instance).setCurrent(this.currentScreen);
                return;
            }
            final String[] entry = { name, value, choice };
            if (this.editIndex < 0) {
                this.entries.addElement(entry);
            }
            else {
                // Replaces in place, so the entry keeps its position and number.
                this.entries.setElementAt(entry, this.editIndex);
            }
            this.saveEntries();
            // Reloads from storage and rebuilds, so the list shown is read back from what was just
            // written; the earlier selection is kept.
            this.refresh();
        }
        else {
            // Cancel, or any other command, returns without touching the entries.
            Display.getDisplay(GameMidlet.instance).setCurrent(this.currentScreen);
        }
    }

    @Override
    public void commandAction(final Command command, final Displayable displayable) {
        // Identity checks against the current forms; commands from any other displayable are
        // ignored.
        if (displayable == this.listForm) {
            this.handleListCommand(command);
        }
        else if (displayable == this.editForm) {
            this.handleEditCommand(command);
        }
    }

    /**
     * Entries must be loaded before the list form is built from them, and the form exists only
     * after buildListForm.
     */
    public void refresh() {
        this.loadEntries();
        this.buildListForm();
        Display.getDisplay(GameMidlet.instance).setCurrent(this.currentScreen);
    }

    /**
     * Keeps empty pieces between separators, so an empty value keeps its slot, but drops a final
     * empty piece: text a, newline, newline, c, newline gives a, an empty piece, then c.
     */
    private static String[] split(final String text, final String separator) {
        final SyncVector parts = new SyncVector();
        int start = 0;
        int endIndex;
        while ((endIndex = text.indexOf(separator, start)) != -1) {
            parts.addElement(text.substring(start, endIndex));
            start = endIndex + separator.length();
        }
        if (start < text.length()) {
            parts.addElement(text.substring(start));
        }
        final String[] result = new String[parts.size()];
        for (int i = 0; i < parts.size(); ++i) {
            result[i] = (String) parts.elementAt(i);
        }
        return result;
    }

    static {
        // Runs at class initialization, before any constructor reads the labels.
        initStrings();
    }

    private static void initStrings() {
        // Fills every static label and storage key through decodeString in turn.
        byte[] data = {};
        EntryEditor.addLabel = decodeString(data);
        data = new byte[]{};
        EntryEditor.editLabel = decodeString(data);
        data = new byte[]{};
        EntryEditor.deleteLabel = decodeString(data);
        data = new byte[]{};
        EntryEditor.useLabel = decodeString(data);
        data = new byte[]{};
        EntryEditor.backLabel = decodeString(data);
        data = new byte[]{};
        EntryEditor.saveLabel = decodeString(data);
        data = new byte[]{};
        EntryEditor.cancelLabel = decodeString(data);
        data = new byte[25];
        data[0] = 12;
        data[1] = 43;
        data[2] = 33;
        data[3] = 33;
        data[4] = -16;
        data[5] = -39;
        data[6] = 36;
        data[7] = -65;
        data[8] = 86;
        data[9] = 39;
        data[10] = -108;
        data[11] = -99;
        data[13] = -77;
        data[14] = -71;
        data[15] = -75;
        data[16] = -78;
        data[17] = -56;
        data[18] = 79;
        data[19] = 24;
        data[20] = -37;
        data[21] = -12;
        data[22] = -122;
        data[23] = -91;
        data[24] = 96;
        EntryEditor.listTitle = decodeString(data);
        data = new byte[]{};
        EntryEditor.itemSeparator = decodeString(data);
        data = new byte[]{};
        EntryEditor.defaultKey = decodeString(data);
        data = new byte[]{};
        EntryEditor.newTitle = decodeString(data);
        data = new byte[]{};
        EntryEditor.editTitle = decodeString(data);
        data = new byte[]{};
        EntryEditor.nameLabel = decodeString(data);
        data = new byte[15];
        data[1] = -105;
        data[2] = -56;
        data[3] = 52;
        data[4] = -95;
        data[5] = 39;
        data[6] = -45;
        data[7] = -77;
        data[8] = 52;
        data[9] = 32;
        data[10] = 13;
        data[11] = -100;
        data[12] = -103;
        data[13] = 10;
        data[14] = -59;
        EntryEditor.valueLabel = decodeString(data);
        data = new byte[]{};
        EntryEditor.defaultChoice = decodeString(data);
        data = new byte[]{};
        EntryEditor.choiceLabel = decodeString(data);
        data = new byte[]{};
        EntryEditor.nameKey = decodeString(data);
        data = new byte[]{};
        EntryEditor.valueKey = decodeString(data);
        data = new byte[]{};
        EntryEditor.selectAction = decodeString(data);
        data = new byte[]{};
        EntryEditor.storageKey = decodeString(data);
    }

    // the last two bytes hold a checksum of the decoded text
    private static String decodeString(final byte[] data) {
        // Each byte is XORed with the low byte of i*13 and with one key byte, then a second key
        // byte is subtracted, all modulo 256.
        final int length = data.length - 2;
        final byte[] decoded = new byte[length];
        final byte[] key = {};
        for (int i = 0; i < length; ++i) {
            decoded[i] = (byte)(((data[i] & 0xFF) ^ (i * 13 & 0xFF) ^ (key[(i * 7 + 3) & 0xF] & 0xFF)) - (key[i & 0xF] & 0xFF) & 0xFF);
        }
        int hash = 0;
        for (int i = 0; i < length; ++i) {
            // A rolling hash kept to 16 bits: decoded bytes 1 then 2 give 1*31+2 = 33.
            hash = (hash * 31 + (decoded[i] & 0xFF) & 0xFFFF);
        }
        // The two trailing bytes are read high byte first; a mismatch or a failed UTF-8 conversion
        // yields an empty string.
        if (hash != (((data[length] & 0xFF) << 8) | (data[length + 1] & 0xFF))) {
            return "";
        }
        try {
            return new String(decoded, 0, length, "UTF-8");
        }
        catch (Exception ex) {
            return "";
        }
    }
}
