/*
 * Keeps a list of saved login entries, each a String[3] of name, value and server name, and lets
 * the user add, edit, delete or connect with one. Entries are held in memory and written to
 * RecordStore2 under storageKey as lines split by newlines, three per entry. refresh reloads from
 * storage and rebuilds the list form. commandAction sends each command to the list handler or the
 * edit handler, depending on which form raised it. Connecting stores the chosen pair in
 * ProfileMenu and the record store, selects the matching level and sends the login packet.
 */
package app.strings2;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public final class ServerListScreen implements CommandListener {
    /**
     * Created on first use by getInstance; its fields keep their values between visits to the
     * screen.
     */
    private static ServerListScreen instance;

    private final Command addCommand;
    private final Command backCommand;
    private final Command cancelCommand;
    private final Command connectCommand;
    private final Command deleteCommand;
    private final Command editCommand;
    private final Command saveCommand;

    /**
     * The form last built by rebuildList; the edit handler and the refresh path return to it.
     */
    private Displayable currentScreen;
    private Form editForm;
    private ChoiceGroup entryList;
    /**
     * Each element is a String[] of {name, value, serverName}.
     */
    private ItemList entries = new ItemList();
    /**
     * Row being edited, or -1 when the edit form adds a new entry.
     */
    private int editIndex;
    private Form listForm;
    private TextField nameField;
    /**
     * Row chosen in the list, or -1 when there is nothing to select; it is kept across rebuilds so
     * the same row stays highlighted.
     */
    private int selectedIndex;
    private ChoiceGroup serverChoice;
    private TextField valueField;

    private static String addLabel;
    private static String backLabel;
    private static String cancelLabel;
    private static String connectLabel;
    private static String connectTag;
    private static String deleteLabel;
    private static String editLabel;
    private static String editTitle;
    private static String emptyValue;
    private static String itemSeparator;
    private static String lastServerKey;
    private static String listTitle;
    private static String nameKey;
    private static String nameLabel;
    private static String newTitle;
    private static String saveLabel;
    private static String serverChoiceLabel;
    private static String storageKey;
    private static String valueKey;
    private static String valueLabel;


    static {
        initStrings();
    }

    private ServerListScreen() {
        // Both indexes start at -1, so the first loadEntries that finds entries selects row 0.
        editIndex = -1;
        selectedIndex = -1;
        // Priorities order the list menu from add (1) to back (5); save and cancel are used only
        // on the edit form.
        addCommand = new Command(addLabel, Command.SCREEN, 1);
        editCommand = new Command(editLabel, Command.SCREEN, 2);
        deleteCommand = new Command(deleteLabel, Command.SCREEN, 3);
        connectCommand = new Command(connectLabel, Command.SCREEN, 4);
        backCommand = new Command(backLabel, Command.CANCEL, 5);
        saveCommand = new Command(saveLabel, Command.OK, 1);
        cancelCommand = new Command(cancelLabel, Command.CANCEL, 2);
    }

    public static ServerListScreen getInstance() {
        if (instance == null) {
            instance = new ServerListScreen();
        }
        return instance;
    }

    // Decodes an obfuscated string; returns "" when the trailing checksum does not match.
    private static String decodeString(byte[] data) {
        int length = data.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = {};

        for (int i = 0; i < length; i++) {
            int encodedByte = data[i] & 255;
            int mixKey = key[(i * 7 + 3) & 15] & 255;
            decoded[i] = (byte) (((encodedByte ^ (i * 13 & 255)) ^ mixKey) - (key[i % 16] & 255) & 255);
        }

        int hash = 0;

        for (int i = 0; i < length; i++) {
            hash = ((hash * 31) + (decoded[i] & 255)) & 65535;
        }

        // The last two input bytes are the expected hash read big-endian, and decoding covers only
        // the bytes before them.
        int storedHash = ((data[length] & 255) << 8) | (data[length + 1] & 255);
        if (hash != storedHash) {
            return "";
        }

        try {
            return new String(decoded, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Splits at each delimiter and keeps empty pieces between delimiters but drops an empty last
     * piece: "a\n\nc\n" gives {"a", "", "c"}, so the newline saveEntries writes after every line
     * adds no extra part.
     */
    private static String[] split(String value, String delimiter) {
        ItemList parts = new ItemList();
        int start = 0;
        int index;

        while ((index = value.indexOf(delimiter, start)) != -1) {
            parts.addElement(value.substring(start, index));
            start = index + delimiter.length();
        }

        if (start < value.length()) {
            parts.addElement(value.substring(start));
        }

        String[] result = new String[parts.size()];
        for (int i = 0; i < parts.size(); i++) {
            result[i] = (String) parts.elementAt(i);
        }

        return result;
    }

    /**
     * Reloads from storage before rebuilding, so the list shows what saveEntries last wrote.
     */
    public void refresh() {
        loadEntries();
        rebuildList();
        Display.getDisplay(GameMidlet.instance).setCurrent(currentScreen);
    }

    private void handleListCommand(Command command) {
        // The selection is read from the list widget before any command is handled; with no
        // entries there is no widget, and it becomes -1.
        selectedIndex = entryList != null && entries.size() > 0 ? entryList.getSelectedIndex() : -1;

        if (command == backCommand) {
            Display.getDisplay(GameMidlet.instance).setCurrent(Screens.mainMenu);
        } else if (command == addCommand) {
            showEditForm(-1);
        } else if (command == editCommand) {
            if (selectedIndex >= 0 && selectedIndex < entries.size()) {
                showEditForm(selectedIndex);
            }
        } else if (command == deleteCommand) {
            if (selectedIndex >= 0 && selectedIndex < entries.size()) {
                entries.removeElementAt(selectedIndex);
                // Keeps the selection at the same position or moves it up one: deleting row 2 of 3
                // leaves 2 rows with row 1 selected, and deleting the only row gives -1.
                selectedIndex = Math.min(selectedIndex, entries.size() - 1);
                saveEntries();
                // Rebuilds from memory without reloading, since saveEntries has just written the
                // same data.
                rebuildList();
                Display.getDisplay(GameMidlet.instance).setCurrent(currentScreen);
            }
        } else if (command == connectCommand && selectedIndex >= 0 && selectedIndex < entries.size()) {
            String[] entry = (String[]) entries.elementAt(selectedIndex);
            // Connect copies the entry's name and value into ProfileMenu, clears the pending pair
            // and saves the pair under nameKey and valueKey.
            ProfileMenu.playerName = entry[0];
            ProfileMenu.playerKey = entry[1];
            ProfileMenu.pendingName = "";
            ProfileMenu.pendingKey = "";
            RecordStore2.writeString(nameKey, entry[0]);
            RecordStore2.writeString(valueKey, entry[1]);
            // The entry's server name selects the level at the same index in
            // GameMidlet.friendNames; with no match the level stays as it was.
            if (GameMidlet.friendNames != null) {
                for (int i = 0; i < GameMidlet.friendNames.length; i++) {
                    if (GameMidlet.friendNames[i].equals(entry[2])) {
                        ProfileMenu.selectLevel(i);
                        break;
                    }
                }
            }

            // The screen changes to the main menu before the login packet is sent with connectTag.
            if (!ConnectionManager.getInstance().connected) {
                Actions.reportStatus(5);
            }

            Actions.showDefaultDialog();
            Display.getDisplay(GameMidlet.instance).setCurrent(Screens.mainMenu);
            PacketSender.getInstance().sendLoginCredentials(entry[0], entry[1], connectTag);
        }
    }

    private void handleEditCommand(Command command) {
        if (command == saveCommand) {
            String name = nameField.getString().trim();
            String value = valueField.getString().trim();
            int serverIndex = serverChoice.getSelectedIndex();
            // A server index outside friendNames, or no friendNames at all, stores emptyValue as
            // the server name.
            String serverName = GameMidlet.friendNames != null && serverIndex >= 0 && serverIndex < GameMidlet.friendNames.length ? GameMidlet.friendNames[serverIndex] : emptyValue;

            // A name that is empty after trimming closes the form without saving anything.
            if (name.length() == 0) {
                Display.getDisplay(GameMidlet.instance).setCurrent(currentScreen);
                return;
            }

            String[] entry = {name, value, serverName};
            // editIndex -1 appends a new entry; any other value replaces the entry in that row.
            if (editIndex < 0) {
                entries.addElement(entry);
            } else {
                entries.setElementAt(entry, editIndex);
            }

            saveEntries();
            // refresh reloads the data just saved and shows the rebuilt list.
            refresh();
        } else {
            Display.getDisplay(GameMidlet.instance).setCurrent(currentScreen);
        }
    }

    /**
     * Builds a new edit form on each call; a negative index opens a blank form titled newTitle.
     */
    private void showEditForm(int index) {
        editIndex = index;
        String name = "";
        String value = "";
        String serverName;

        if (index >= 0 && index < entries.size()) {
            String[] entry = (String[]) entries.elementAt(index);
            name = entry[0];
            value = entry[1];
            serverName = entry[2];
        } else {
            // A new entry preselects the server stored under lastServerKey, or else the first
            // friend name.
            String lastServer = RecordStore2.readString(lastServerKey);
            if (lastServer != null && lastServer.length() > 0) {
                serverName = lastServer;
            } else {
                serverName = GameMidlet.friendNames != null && GameMidlet.friendNames.length > 0 ? GameMidlet.friendNames[0] : "";
            }
        }

        editForm = new Form(index < 0 ? newTitle : editTitle);
        nameField = new TextField(nameLabel, name, 32, TextField.ANY);
        editForm.append(nameField);
        valueField = new TextField(valueLabel, value, 32, TextField.ANY);
        editForm.append(valueField);

        // With no friend names the choice offers only emptyValue; a server name not found among
        // the options falls back to the first option.
        String[] options = GameMidlet.friendNames != null && GameMidlet.friendNames.length > 0 ? GameMidlet.friendNames : new String[] {emptyValue};
        int selected = 0;

        for (int i = 0; i < options.length; i++) {
            if (options[i].equals(serverName)) {
                selected = i;
                break;
            }
        }

        serverChoice = new ChoiceGroup(serverChoiceLabel, ChoiceGroup.EXCLUSIVE, options, null);
        serverChoice.setSelectedIndex(selected, true);
        editForm.append(serverChoice);
        editForm.addCommand(saveCommand);
        editForm.addCommand(cancelCommand);
        editForm.setCommandListener(this);
        Display.getDisplay(GameMidlet.instance).setCurrent(editForm);
    }

    private void loadEntries() {
        entries.removeAllElements();
        String data = RecordStore2.readString(storageKey);

        if (data != null && data.length() != 0) {
            String[] parts = split(data, "\n");
            // Records without a server line get the first known server
            int stride = parts.length % 3 == 0 ? 3 : 2;
            String defaultServer = GameMidlet.friendNames != null && GameMidlet.friendNames.length > 0 ? GameMidlet.friendNames[0] : emptyValue;

            // Examples: 6 lines give stride 3 and two entries; 4 lines give stride 2 and two
            // entries on defaultServer; 5 lines give stride 2, two entries, and the last line is
            // ignored.
            for (int i = 0; i + stride - 1 < parts.length; i += stride) {
                String serverName = stride == 3 ? parts[i + 2] : defaultServer;
                entries.addElement(new String[] {parts[i], parts[i + 1], serverName});
            }

            // Selects the first row only when nothing is selected yet; an existing selection is
            // kept.
            if (entries.size() > 0 && selectedIndex < 0) {
                selectedIndex = 0;
            }
        }
    }

    private void rebuildList() {
        // A new Form is built on each call, and commandAction matches forms by identity, so only
        // commands from the latest list form are handled.
        listForm = new Form(listTitle);
        entryList = null;
        // With no entries the form offers only add and back, and no list widget exists.
        if (entries.size() == 0) {
            listForm.addCommand(addCommand);
            listForm.addCommand(backCommand);
            listForm.setCommandListener(this);
            currentScreen = listForm;
            selectedIndex = -1;
        } else {
            String[] items = new String[entries.size()];
            for (int i = 0; i < entries.size(); i++) {
                String[] entry = (String[]) entries.elementAt(i);
                // Each row shows the number, itemSeparator, the name and the server in brackets:
                // row 0 named A on server S shows "1" + itemSeparator + "A [S]".
                items[i] = (i + 1) + itemSeparator + entry[0] + " [" + entry[2] + "]";
            }

            entryList = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE, items, null);
            // Resets a selection that no longer points to a row to row 0.
            if (selectedIndex < 0 || selectedIndex >= items.length) {
                selectedIndex = 0;
            }

            entryList.setSelectedIndex(selectedIndex, true);
            listForm.append(entryList);
            listForm.addCommand(addCommand);
            listForm.addCommand(editCommand);
            listForm.addCommand(deleteCommand);
            listForm.addCommand(connectCommand);
            listForm.addCommand(backCommand);
            listForm.setCommandListener(this);
            currentScreen = listForm;
        }
    }

    /**
     * Writes three lines per entry, each ending in a newline, and replaces the whole stored list
     * in one write.
     */
    private void saveEntries() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < entries.size(); i++) {
            String[] entry = (String[]) entries.elementAt(i);
            buffer.append(entry[0]).append("\n").append(entry[1]).append("\n").append(entry[2]).append("\n");
        }

        RecordStore2.writeString(storageKey, buffer.toString());
    }

    @Override
    public void commandAction(Command command, Displayable screen) {
        // Commands from any form other than the current list form or edit form are ignored.
        if (screen == listForm) {
            handleListCommand(command);
        } else if (screen == editForm) {
            handleEditCommand(command);
        }
    }

    /**
     * Sets all labels and storage keys when the class loads, before the constructor creates any
     * Command from them.
     */
    private static void initStrings() {
        addLabel = decodeString(new byte[] {});
        editLabel = decodeString(new byte[] {});
        deleteLabel = decodeString(new byte[] {});
        connectLabel = decodeString(new byte[] {});
        backLabel = decodeString(new byte[] {});
        saveLabel = decodeString(new byte[] {});
        cancelLabel = decodeString(new byte[] {});
        listTitle = decodeString(new byte[] {
                12, 43, 33, 33, -16, -39, 36, -65, 86, 39, -108, -99, 0, -77, -71, -75, -78, -56, 79, 24, -37, -12,
                -122, -91, 96
        });
        itemSeparator = decodeString(new byte[] {});
        lastServerKey = decodeString(new byte[] {});
        newTitle = decodeString(new byte[] {});
        editTitle = decodeString(new byte[] {});
        nameLabel = decodeString(new byte[] {});
        valueLabel = decodeString(new byte[] {
                0, -105, -56, 52, -95, 39, -45, -77, 52, 32, 13, -100, -103, 10, -59
        });
        emptyValue = decodeString(new byte[] {});
        serverChoiceLabel = decodeString(new byte[] {});
        nameKey = decodeString(new byte[] {});
        valueKey = decodeString(new byte[] {});
        connectTag = decodeString(new byte[] {});
        storageKey = decodeString(new byte[] {});
    }
}
