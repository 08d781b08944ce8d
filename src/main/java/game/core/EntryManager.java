/*
 * Keeps a list of saved entries, each a name, a value and a level name, stored in the record store
 * as one newline-joined text. The user browses, adds, edits, deletes and applies them through two
 * LCDUI forms. refresh() reloads the list from storage, rebuilds the list form and shows it, and
 * commandAction then routes each command by the form that raised it. A save from the edit form
 * goes through saveEntries() and then refresh(), so the vector is re-read from storage afterwards.
 * Applying an entry copies it into GameMenu, persists the name and value, picks the matching level
 * and sends a registration to the server.
 */
package game.core;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

/**
 * Singleton listener for both its list form and its edit form; every label and store key is a
 * static string filled once by initStrings() when the class loads.
 */
public final class EntryManager implements CommandListener {

    private static String addLabel;

    private static String editTitle;

    private static String eventTag;

    private static String nameLabel;

    private static String useLabel;

    private static String levelLabel;

    private static String valueLabel;

    private static String defaultLevel;

    private static String editLabel;

    private static String nameStoreKey;

    private static String levelStoreKey;

    private static String entryNumberSeparator;

    /**
     * Each element is a String[3] of name, value and level, in display order, so a vector index
     * equals the matching ChoiceGroup row index.
     */
    private SyncVector entries;

    private Form listForm;

    private TextField nameField;

    private TextField valueField;

    private Form editForm;

    /**
     * The list form last built; cancel and an empty-name save return here.
     */
    private Displayable currentScreen;

    private ChoiceGroup levelChoice;

    /**
     * Null while the list is empty, because buildListForm appends no choice group in that case.
     */
    private ChoiceGroup entryChoice;

    /**
     * Index of the highlighted entry, -1 for none; kept across rebuilds so the same row stays
     * selected.
     */
    private int selectedEntry = -1;

    private static EntryManager instance;

    private final Command availableCommand;

    private final Command deleteCommand;

    private final Command closeCommand;

    private final Command editCommand;

    private static String backLabel;

    private final Command sendCommand;

    private final Command cancelCommand;

    private static String lastLevelKey;

    /**
     * Index of the entry being edited, or -1 when the edit form creates a new entry.
     */
    private int editIndex;

    static {
        // Runs at class load, before the constructor builds its Commands from these labels.
        initStrings();
    }

    /**
     * The save command stores the entry; any other command from the edit form returns to the list
     * with nothing changed.
     */
    private void handleEditCommand(final Command command) {
        if (command == sendCommand) {
            String name = nameField.getString().trim();
            String value = valueField.getString().trim();
            int selected = levelChoice.getSelectedIndex();
            // Maps the selected choice back to its recordNames entry, or falls back to
            // defaultLevel when recordNames is absent, which matches the single-choice list
            // showEditForm builds in that case.
            String level = (GameMidlet.recordNames != null && selected >= 0 && selected < GameMidlet.recordNames.length) ? GameMidlet
                    .recordNames[selected] : defaultLevel;
            // A name that is empty or only spaces discards the edit and shows the list again,
            // leaving storage untouched.
            if (name.length() == 0) {
                Display.getDisplay(GameMidlet.instance).setCurrent(currentScreen);
                return;
            }
            String[] entry = new String[] {
                name, value, level
            };
            // editIndex -1 appends, so with three entries the new one becomes index 3; any other
            // index replaces that row in place.
            if (editIndex < 0) {
                entries.addElement(entry);
            } else {
                entries.setElementAt(entry, editIndex);
            }
            // Persists first, then refresh reloads from storage, rebuilds and shows the list, so
            // the screen shows what was written.
            saveEntries();
            refresh();
            return;
        }
        Display.getDisplay(GameMidlet.instance).setCurrent(currentScreen);
    }

    /**
     * Command types are MIDP constants: 1 is SCREEN for the list actions, 3 is CANCEL for close
     * and cancel, and 4 is OK for save; the priorities order the list menu as add, edit, delete,
     * use, close.
     */
    private EntryManager() {
        entries = new SyncVector();
        addCommand = new Command(addLabel, 1, 1);
        editCommand = new Command(editLabel, 1, 2);
        deleteCommand = new Command(deleteLabel, 1, 3);
        availableCommand = new Command(useLabel, 1, 4);
        closeCommand = new Command(backLabel, 3, 5);
        sendCommand = new Command(saveLabel, 4, 1);
        cancelCommand = new Command(cancelLabel, 3, 2);
        editIndex = -1;
    }

    /**
     * Builds a new edit form on each call, prefilled from the entry at existingIndex, or left
     * blank with a default level when the index is -1.
     */
    private void showEditForm(int existingIndex) {
        editIndex = existingIndex;
        String name = "";
        String value = "";
        String level;
        if (existingIndex >= 0 && existingIndex < entries.size()) {
            String[] entry = (String[]) entries.elementAt(existingIndex);
            name = entry[0];
            value = entry[1];
            level = entry[2];
        } else {
            // A new entry preselects the level stored under lastLevelKey, else the first record
            // name, else an empty name that matches no choice.
            String savedLevel = RMS.readString(lastLevelKey);
            level = (savedLevel != null && savedLevel.length() > 0) ? savedLevel : (GameMidlet.recordNames != null && GameMidlet.recordNames.length > 0) ? GameMidlet
                    .recordNames[0] : "";
        }
        editForm = new Form(existingIndex < 0 ? newEntryTitle : editTitle);
        // Both fields take at most 32 characters of any kind (constraint 0); under MIDP a
        // prefilled text longer than that makes the TextField constructor throw.
        editForm.append(nameField = new TextField(nameLabel, name, 32, 0));
        editForm.append(valueField = new TextField(valueLabel, value, 32, 0));
        // The choices are the record names, or defaultLevel alone when none are known; this is the
        // same list that handleEditCommand indexes into.
        String[] levels = (GameMidlet.recordNames != null && GameMidlet.recordNames.length > 0) ? GameMidlet.recordNames
                : new String[] {
            defaultLevel
        };
        // Preselects the choice equal to the entry's level; an unknown level stays on index 0.
        int selectedIndex = 0;
        for (int i = 0; i < levels.length; i++) {
            if (levels[i].equals(level)) {
                selectedIndex = i;
                break;
            }
        }
        levelChoice = new ChoiceGroup(levelLabel, ChoiceGroup.EXCLUSIVE, levels, null);
        levelChoice.setSelectedIndex(selectedIndex, true);
        editForm.append(levelChoice);
        editForm.addCommand(sendCommand);
        editForm.addCommand(cancelCommand);
        editForm.setCommandListener(this);
        Display.getDisplay(GameMidlet.instance).setCurrent(editForm);
    }

    /**
     * Splits at each occurrence of delimiter and keeps empty pieces between delimiters, but drops
     * a trailing empty piece. For example, "a", newline, newline, "b", newline gives "a", "", "b",
     * and empty text gives an empty array.
     */
    private static String[] splitString(final String text, final String delimiter) {
        SyncVector parts = new SyncVector();
        int pos = 0;
        int found;
        while ((found = text.indexOf(delimiter, pos)) != -1) {
            parts.addElement(text.substring(pos, found));
            // Skips past the whole delimiter so that delimiters longer than one character also
            // work.
            pos = found + delimiter.length();
        }
        if (pos < text.length()) {
            parts.addElement(text.substring(pos));
        }
        String[] result = new String[parts.size()];
        for (int i = 0; i < parts.size(); ++i) {
            result[i] = (String) parts.elementAt(i);
        }
        return result;
    }

    /**
     * Creates the one instance on the first call; its entries stay empty until refresh() loads
     * them.
     */
    public static EntryManager getInstance() {
        if (instance == null)
            instance = new EntryManager();
        return instance;
    }

    private void handleListCommand(final Command command) {
        // Reads the highlighted row before dispatching, because each command below acts on it.
        selectedEntry = (entryChoice != null && entries.size() > 0) ? entryChoice.getSelectedIndex() : -1;
        if (command == closeCommand) {
            Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
            return;
        }
        if (command == addCommand) {
            showEditForm(-1);
            return;
        }
        if (command == editCommand) {
            if (selectedEntry >= 0 && selectedEntry < entries.size())
                showEditForm(selectedEntry);
            return;
        }
        if (command == deleteCommand) {
            if (selectedEntry >= 0 && selectedEntry < entries.size()) {
                entries.removeElementAt(selectedEntry);
                // Keeps the selection on the row that took the deleted one's place, or on the new
                // last row: deleting index 2 of 3 leaves 1, and deleting the only entry leaves -1.
                selectedEntry = Math.min(selectedEntry, entries.size() - 1);
                saveEntries();
                // Rebuilds from memory without reloading, then shows the new list form.
                buildListForm();
                Display.getDisplay(GameMidlet.instance).setCurrent(currentScreen);
            }
            return;
        }
        // Applying an entry needs a valid selection; otherwise the command does nothing.
        if (command == availableCommand && selectedEntry >= 0 && selectedEntry < entries.size()) {
            String[] entry = (String[]) entries.elementAt(selectedEntry);
            GameMenu.playerName = entry[0];
            GameMenu.playerPassword = entry[1];
            GameMenu.pendingName = "";
            GameMenu.pendingPassword = "";
            // Persists the entry's name and value under the two store keys.
            RMS.writeString(nameStoreKey, entry[0]);
            RMS.writeString(levelStoreKey, entry[1]);
            // Selects the level whose record name equals the entry's level; with no match the
            // current level is left unchanged.
            if (GameMidlet.recordNames != null) {
                for (int i = 0; i < GameMidlet.recordNames.length; ++i) {
                    if (GameMidlet.recordNames[i].equals(entry[2])) {
                        GameMenu.setLevel(i);
                        break;
                    }
                }
            }
            // Sends a report with code 5 before showing the menu when no socket session is
            // connected.
            if (!SocketSession.getInstance().connected) {
                GameScreen.sendReport(5);
            }
            GameScreen.showMainMenu();
            Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
            // The registration is sent last, after the display has switched back to the game
            // canvas.
            ServerPacketSender.getInstance().sendRegistration(entry[0], entry[1], EntryManager.eventTag);
        }
    }

    private static void initStrings() {
        addLabel = decodeString(new byte[] {});
        editLabel = decodeString(new byte[] {});
        deleteLabel = decodeString(new byte[] {});
        useLabel = decodeString(new byte[] {});
        backLabel = decodeString(new byte[] {});
        saveLabel = decodeString(new byte[] {});
        cancelLabel = decodeString(new byte[] {});
        listTitle = decodeString(new byte[] {
            12, 43, 33, 33, -16, -39, 36, -65, 86, 39, -108, -99, 0, -77, -71, -75, -78, -56, 79, 24, -37, -12, -122, -91, 96
        });
        entryNumberSeparator = decodeString(new byte[] {});
        lastLevelKey = decodeString(new byte[] {});
        newEntryTitle = decodeString(new byte[] {});
        editTitle = decodeString(new byte[] {});
        nameLabel = decodeString(new byte[] {});
        valueLabel = decodeString(new byte[] {
            0, -105, -56, 52, -95, 39, -45, -77, 52, 32, 13, -100, -103, 10, -59
        });
        defaultLevel = decodeString(new byte[] {});
        levelLabel = decodeString(new byte[] {});
        nameStoreKey = decodeString(new byte[] {});
        levelStoreKey = decodeString(new byte[] {});
        eventTag = decodeString(new byte[] {});
        entriesStoreKey = decodeString(new byte[] {});
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, an empty string is returned on mismatch.
    private static String decodeString(byte[] data) {
        // Input shorter than the two checksum bytes yields an empty result.
        if (data.length < 2) return "";
        int payloadLength = data.length - 2;
        byte[] decoded = new byte[payloadLength];
        byte[] key = new byte[] {};
        if (key.length == 0) return "";
        // Each payload byte is XORed with (13*i) mod 256 and with key[(7i+3) mod 16], and then
        // key[i mod 16] is subtracted modulo 256; the masks read key positions 0 to 15, so the key
        // must hold at least 16 bytes.
        for (int i = 0; i < payloadLength; ++i) {
            int b = data[i] & 255;
            int roll = ((13 * i) & 255) ^ b;
            int s1 = key[(7 * i + 3) & 15] & 255;
            int ks = key[i & 15] & 255;
            decoded[i] = (byte) (((roll ^ s1) - ks) & 255);
        }
        int checksum = 0;
        for (int i = 0; i < payloadLength; ++i) {
            // Rolling hash modulo 65536: payload bytes 1 and 2 give 1, then 1*31+2 = 33.
            checksum = (checksum * 31 + (decoded[i] & 255)) & 65535;
        }
        // Reads the last two bytes as a big-endian number, so trailing bytes 0 and 33 give 33,
        // matching the example above.
        int expected = ((data[payloadLength] & 255) << 8) | (data[payloadLength + 1] & 255);
        if (checksum != expected)
            return "";
        try {
            return new String(decoded, 0, payloadLength, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static String cancelLabel;

    private static String saveLabel;

    private static String entriesStoreKey;

    private static String deleteLabel;

    private final Command addCommand;

    private static String listTitle;

    private static String newEntryTitle;

    /**
     * Writes each entry as three lines (name, value, level), each ending in a newline, so two
     * entries become six lines; loadEntries reads them back three at a time.
     */
    private void saveEntries() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < entries.size(); ++i) {
            String[] entry = (String[]) entries.elementAt(i);
            sb.append(entry[0]).append("\n");
            sb.append(entry[1]).append("\n");
            sb.append(entry[2]).append("\n");
        }
        RMS.writeString(entriesStoreKey, sb.toString());
    }

    /**
     * Replaces the in-memory list with the stored text; a missing or empty record leaves the list
     * empty.
     */
    private void loadEntries() {
        entries.removeAllElements();
        String data = RMS.readString(entriesStoreKey);
        if (data == null || data.length() == 0)
            return;
        String[] parts = splitString(data, "\n");
        // Three lines per entry, or two when no level is stored; a count that fits both is read as three lines when a
        // third line names a server.
        int chunk = (parts.length % 3 == 0 && (parts.length % 2 != 0 || namesLevel(parts))) ? 3 : 2;
        // Entries read without a level get the first record name, or the class default when no
        // record names are known.
        String defaultLevel = (GameMidlet.recordNames != null && GameMidlet.recordNames.length > 0) ? GameMidlet
                .recordNames[0] : EntryManager.defaultLevel;
        // With 6 parts and no level slot naming a record, chunk is 2 and three entries get the
        // default level. With 7 parts, chunk is 2 and the loop stops at i=6, so the odd last line
        // is dropped.
        for (int i = 0; i + chunk - 1 < parts.length; i += chunk) {
            String level = (chunk == 3) ? parts[i + 2] : defaultLevel;
            entries.addElement(new String[] {
                parts[i], parts[i + 1], level
            });
        }
        // Selects the first row after a load when nothing was selected.
        if (entries.size() > 0 && selectedEntry < 0)
            selectedEntry = 0;
    }

    /**
     * Tests only positions 2, 5, 8 and so on, the level slots of three-line entries, and returns
     * true at the first one that equals a record name; returns false when recordNames is null.
     */
    private static boolean namesLevel(String[] parts) {
        for (int i = 2; GameMidlet.recordNames != null && i < parts.length; i += 3) {
            for (int j = 0; j < GameMidlet.recordNames.length; ++j) {
                if (GameMidlet.recordNames[j].equals(parts[i]))
                    return true;
            }
        }
        return false;
    }

    private void buildListForm() {
        // Creates a new form each time, so commandAction compares against this latest reference.
        listForm = new Form(listTitle);
        entryChoice = null;
        // An empty list offers only add and close, and it clears the selection.
        if (entries.size() == 0) {
            listForm.addCommand(addCommand);
            listForm.addCommand(closeCommand);
            listForm.setCommandListener(this);
            currentScreen = listForm;
            selectedEntry = -1;
            return;
        }
        String[] items = new String[entries.size()];
        for (int i = 0; i < entries.size(); ++i) {
            String[] entry = (String[]) entries.elementAt(i);
            // Each row is the 1-based number, the separator, the name and the level in brackets;
            // for example, the first entry with name Bob and level North ends in "Bob [North]".
            items[i] = (i + 1) + entryNumberSeparator + entry[0] + " [" + entry[2] + "]";
        }
        entryChoice = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE, items, null);
        // Clamps a selection left stale by earlier deletes or reloads to the first row.
        if (selectedEntry < 0 || selectedEntry >= items.length) {
            selectedEntry = 0;
        }
        entryChoice.setSelectedIndex(selectedEntry, true);
        listForm.append(entryChoice);
        listForm.addCommand(addCommand);
        listForm.addCommand(editCommand);
        listForm.addCommand(deleteCommand);
        listForm.addCommand(availableCommand);
        listForm.addCommand(closeCommand);
        listForm.setCommandListener(this);
        currentScreen = listForm;
    }

    /**
     * Public entry point that shows the list; the edit form's save path also calls it.
     */
    public void refresh() {
        loadEntries();
        buildListForm();
        Display.getDisplay(GameMidlet.instance).setCurrent(currentScreen);
    }

    @Override
    public void commandAction(final Command command, final Displayable displayable) {
        // Dispatches by the source form; a command from an older form instance matches neither
        // field and is ignored.
        if (displayable == listForm) {
            handleListCommand(command);
            return;
        }
        if (displayable == editForm) {
            handleEditCommand(command);
            return;
        }
    }
}
