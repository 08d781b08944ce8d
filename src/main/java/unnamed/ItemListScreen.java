/*
 * Keeps a list of text items in a static Vector and persists it to the first record of a record
 * store as a single dash-terminated string. The static initializer sets the strings, creates the
 * Vector and then the one instance, whose constructor loads the stored items and builds the
 * commands from those strings. showItemList rebuilds the list form each time it is called, and
 * commandAction drives the rest of the flow. Add opens an input form whose OK and cancel lead back
 * to the list, delete removes the selected item, and save rewrites the store and hands the display
 * to GameCanvas.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import lib.Display;
import lib.Form;

public final class ItemListScreen implements CommandListener {
    private static String inputTitle;
    private static String listTitle;
    private static Vector items;
    private static String addLabel;
    private static String storeName;
    private static String deleteLabel;
    private static String iconPath;
    private static String charsetName;
    private static String saveLabel;
    private static String cancelLabel;
    private static String inputLabel;
    private static String defaultValue;
    private Form listForm;
    private Form inputForm;
    private TextField inputField;
    private ChoiceGroup itemChoice;
    private Image icon;
    private Command saveCommand;
    private Command addCommand;
    private Command deleteCommand;
    private Command okCommand;
    private Command cancelCommand;
    private static ItemListScreen instance;
    private static String nextScreenKey;

    static {
        // The strings must be set first, because the constructor reads the labels and loadItems
        // reads storeName, defaultValue and charsetName.
        initStrings();

        items = new Vector();
        // The Vector is created before the instance because the constructor calls loadItems, which
        // appends to items.
        instance = new ItemListScreen();
    }

    public ItemListScreen() {
        loadItems();
        saveCommand = new Command(saveLabel, Command.EXIT, 1);
        addCommand = new Command(addLabel, Command.SCREEN, 1);
        deleteCommand = new Command(deleteLabel, Command.SCREEN, 2);
        okCommand = new Command("", Command.OK, 1);
        cancelCommand = new Command(cancelLabel, Command.EXIT, 1);
    }

    /**
     * The argument is normalized through ImageDecoder.normalize before lookup, and Vector.contains
     * compares with equals, so the check is case-exact on the normalized form.
     */
    public static boolean containsItem(String item) {
        return items.contains(ImageDecoder.normalize(item));
    }

    /**
     * itemId is not read: the text always goes to record 1. Any exception, such as a failed open
     * or an unsupported charset, yields false, and the store is closed in every case.
     */
    private static boolean saveToStore(int itemId, String text) {
        RecordStore rs = null;
        try {
            rs = lib.RecordStore.apenRecordStore(storeName, true);
            int count = rs.getNumRecords();

            // make sure record 1 exists before overwriting it
            if (count <= 0) {
                byte[] data = new byte[0];
                // With an empty store, count is 0 and gap is 1, so one empty record is added to
                // hold record 1; count is never below 0, so the loop runs at most once.
                int gap = 1 - count;

                for (int i = 0; i < gap; i++) {
                    rs.addRecord(data, 0, 0);
                }
            }

            byte[] data = text.getBytes(charsetName);
            rs.setRecord(1, data, 0, data.length);
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Close errors are swallowed so that a failing close inside a finally block cannot replace the
     * value already being returned.
     */
    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    private static void loadItems() {
        // If the record cannot be read, loadFromStore returns defaultValue, and the equality check
        // below then leaves items unchanged.
        String storedData = loadFromStore(1, defaultValue);

        if (!storedData.equals(defaultValue)) {
            // items are stored as one string, each followed by "-"
            String delimiter = "-";
            Vector parsed = new Vector();
            String delim = delimiter;
            String data = storedData;

            // The separator is appended when missing so the last item is also captured: "a-b"
            // becomes "a-b-" and parses to "a" and "b".
            if (!data.endsWith(delim)) {
                data = data + delim;
            }

            int startIndex = 0;
            int endIndex = data.indexOf(delim);
            int delimLength = delim.length();

            // Each pass takes the text between startIndex and the next dash, then moves past the
            // dash. For "a-b-" the dashes are at 1 and 3, giving "a" and "b", and the loop stops
            // when indexOf returns -1.
            while (endIndex != -1) {
                parsed.addElement(data.substring(startIndex, endIndex));
                startIndex = endIndex + delimLength;
                endIndex = data.indexOf(delim, startIndex);
            }

            String[] result = new String[parsed.size()];
            parsed.copyInto(result);

            for (int i = 0; i < result.length; i++) {
                items.addElement(result[i]);
            }
        }
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, empty string on mismatch.
    private static String decodeString(byte[] data) {
        // Every byte except the last two is mapped using its position k, the key byte at
        // (k*7+3)&15 and the key byte at k&15. A 16-bit running checksum (sum*31 + byte) is then
        // taken over the result and compared with the final two bytes read big-endian.
        int len = data.length - 2;
        byte[] result = new byte[len];
        byte[] key = new byte[]{3, 56, -45, -40, 113, 30, -99, -104, 12, -62, 81, -31, 91, 24, 90, 24};
        int k = 0;
        while (k < len) {
            result[k] = (byte) ((((data[k] & 0xFF) ^ ((k * 13) & 0xFF) ^ (key[(k * 7 + 3) & 0x0F] & 0xFF)) - (key[k & 0x0F] & 0xFF)) & 0xFF);
            k++;
        }
        k = 0;
        int sum = 0;
        while (k < len) {
            sum = (sum * 31 + (result[k] & 0xFF)) & 0xFFFF;
            k++;
        }
        if (sum != (((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF))) return "";
        try {
            return new String(result, 0, result.length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static void deleteStore(String name) {
        try {
            lib.RecordStore.aeleteRecordStore(name);
        } catch (Exception ignored) {
        }
    }

    /**
     * A new Form is built on every call, so the screen always reflects the current items. The icon
     * stays null if the image cannot be loaded, and items are then shown without it.
     */
    public final void showItemList() {
        if (items.size() > 0) {
            try {
                icon = Image.createImage(iconPath);
            } catch (Exception ignored) {
            }

            listForm = new Form(listTitle);
            // Choice type 1 is Choice.EXCLUSIVE, so at most one item is selected, and the delete
            // command reads that selection.
            itemChoice = new ChoiceGroup(null, 1);

            for (int i = 0; i < items.size(); ++i) {
                String item = (String) items.elementAt(i);
                itemChoice.append(item, icon);
            }

            listForm.append(itemChoice);
            listForm.addCommand(saveCommand);
            listForm.addCommand(addCommand);
            listForm.addCommand(deleteCommand);
            listForm.setCommandListener(this);
            lib.Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
        } else {
            // With no items there is no choice group and no delete command, so delete can only be
            // issued from a list that has a choice group.
            listForm = new Form(listTitle);
            listForm.addCommand(saveCommand);
            listForm.addCommand(addCommand);
            listForm.setCommandListener(this);
            lib.Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
        }
    }

    private static void initStrings() {
        saveLabel = decodeString(new byte[]{});
        addLabel = decodeString(new byte[]{});
        deleteLabel = decodeString(new byte[]{});
        cancelLabel = decodeString(new byte[]{});
        listTitle = decodeString(new byte[]{-30, -53, 103, 63, -37, 30, 44, 9, -75, 0, 55, -88, 119, 41, -64, 36, 21, 90, 117, 12, -83, -127});
        iconPath = decodeString(new byte[]{});
        storeName = decodeString(new byte[]{});
        nextScreenKey = decodeString(new byte[]{});
        inputTitle = decodeString(new byte[]{});
        inputLabel = decodeString(new byte[]{});
        defaultValue = decodeString(new byte[]{});
        charsetName = decodeString(new byte[]{});
    }

    public static ItemListScreen getInstance() {
        if (instance == null) {
            instance = new ItemListScreen();
        }

        return instance;
    }

    /**
     * The record is always read from ID 1 and itemId is ignored. The store is opened with create
     * set to true, so a missing store gives an empty one whose getRecord fails and returns
     * fallback.
     */
    private static String loadFromStore(int itemId, String fallback) {
        RecordStore rs = null;
        try {
            rs = lib.RecordStore.apenRecordStore(storeName, true);
            byte[] data = rs.getRecord(1);
            return new String(data, charsetName);
        } catch (Exception e) {
            return fallback;
        } finally {
            closeStore(rs);
        }
    }

    @Override
    public final void commandAction(Command command, Displayable screen) {
        if (command == saveCommand) {
            // The whole store is deleted before writing, so saveToStore starts from an empty store
            // and re-creates record 1.
            deleteStore(storeName);
            boolean saved;

            if (items.size() <= 0) {
                saved = saveToStore(1, "");
            } else {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < items.size(); ++i) {
                    String item = (String) items.elementAt(i);
                    // Every item is followed by a dash, so ["a","b"] is saved as "a-b-", which
                    // loadItems splits back into the same two items.
                    sb.append(item + "-");
                }
                saved = saveToStore(1, sb.toString());
            }
            if (!saved) {
                return; // the list stays on screen with its items, to be saved again
            }

            lib.Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
            Logger2.showMessage(nextScreenKey);
        }

        if (command == addCommand) {
            inputForm = new Form(inputTitle);
            // The field accepts up to 5000 characters, and constraint 0 is TextField.ANY.
            inputField = new TextField(inputLabel, null, 5000, 0);
            inputForm.append(inputField);
            inputForm.addCommand(okCommand);
            inputForm.addCommand(cancelCommand);
            inputForm.setCommandListener(this);
            lib.Display.getDisplay(GameMidlet.instance).setCurrent(inputForm);
        }

        if (command == deleteCommand) {
            int selectedIndex = itemChoice.getSelectedIndex();
            if (selectedIndex < 0) return;

            String selectedItem = itemChoice.getString(selectedIndex);

            for (int i = 0; i < items.size(); ++i) {
                String stored = (String) items.elementAt(i);
                // Items are matched by their text, so when two items are equal, the first one in
                // the Vector is removed.
                if (selectedItem.equals(stored)) {
                    items.removeElementAt(i);
                    showItemList();
                    return;
                }
            }
        } else if (command == cancelCommand) {
            showItemList();
        } else if (command == okCommand) {
            String newItem = inputField.getString();
            // Empty input and input containing a dash are dropped, because a dash would split the
            // item into several when the saved string is parsed again.
            if (!newItem.equals("") && newItem.indexOf("-") == -1) {
                items.addElement(newItem);
            }
            showItemList();
        }
    }
}
