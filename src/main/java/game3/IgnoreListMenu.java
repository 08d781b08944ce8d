/*
 * Singleton LCDUI menu for an ignore list of names. The names are kept in a static Vector and
 * persisted as one '-'-joined string in record 1 of a record store. The static block fills the
 * labels, then creates the Vector, then creates the instance; the constructor loads the stored
 * names and builds the commands. showMenu lists the names. Add and ok append a name, and remove
 * deletes one, in memory only. The reset command writes the list back and returns to the game
 * canvas.
 */
package game3;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import lib.Form;

/**
 * Menu class for managing the ignore list.
 */
public final class IgnoreListMenu implements CommandListener {

    private Form menuForm;
    private Form inputForm;
    private Command resetCmd;
    private Command addCmd;
    private Command removeCmd;
    private Command okCmd;
    private Command cancelCmd;
    /**
     * Replaced by each showMenu that has entries; removeCmd reads its selection.
     */
    private ChoiceGroup choices;
    /**
     * Set when add is chosen and read when ok arrives from that input form.
     */
    private TextField inputField;
    private Image icon;

    /**
     * Shared by all instances; each constructor call appends what it loads from the store.
     */
    private static Vector entries;
    private static IgnoreListMenu instance;
 
 
    private static String resetLabel;
    private static String iconPath;
    private static String menuTitle;
    private static String cancelLabel;
    private static String logEvent;
    private static String storeName;
    private static String removeLabel;
    private static String inputTitle;
    private static String inputLabel;
    private static String addLabel;
    private static String charset;
    private static String emptyValue;

    static {
        initStrings();
        entries = new Vector();
        instance = new IgnoreListMenu();
    }

    /**
     * Create a new instance of IgnoreListMenu and load entries from RMS.
     */
    public IgnoreListMenu() {
        // Entries load before the commands are built; a failed read leaves the list unchanged.
        loadEntries();
        resetCmd = new Command(resetLabel, Command.EXIT, 1);
        addCmd = new Command(addLabel, Command.SCREEN, 1);
        removeCmd = new Command(removeLabel, Command.SCREEN, 2);
        okCmd = new Command("", Command.OK, 1);
        cancelCmd = new Command(cancelLabel, Command.EXIT, 1);
    }

    /**
     * Load entries from RMS into "entries".
     */
    private static void loadEntries() {
        // A read failure, or a stored value equal to emptyValue, adds nothing.
        String ignoreList = readEntries(1, emptyValue);
        if (!ignoreList.equals(emptyValue)) {
            String delimiter = "-";
            Vector nodes = new Vector();
            String[] textArray;
            int offset = 0;
            // The trailing delimiter lets the loop capture the last name: "ann-bob" becomes
            // "ann-bob-" and yields ann and bob, while "a--b" also yields an empty name between.
            if (!ignoreList.endsWith(delimiter)) {
                ignoreList += delimiter;
            }
            int delimiterIndex = ignoreList.indexOf(delimiter);
            while (delimiterIndex != -1) {
                nodes.addElement(ignoreList.substring(offset, delimiterIndex));
                offset = delimiterIndex + delimiter.length();
                delimiterIndex = ignoreList.indexOf(delimiter, offset);
            }
            textArray = new String[nodes.size()];
            nodes.copyInto(textArray);
            for (int i = 0; i < textArray.length; i++) {
                entries.addElement(textArray[i]);
            }
        }
    }

    /**
     * Delete recordstore.
     *
     * @param recordStoreName
     */
    private static void deleteStore(String recordStoreName) {
        // Any exception, such as a missing store, is swallowed so that the save which follows
        // still runs.
        try {
            lib.RecordStore.beleteRecordStore(recordStoreName);
        } catch (Exception e) {
        }
    }

    /**
     * Handles commands from the ignore list menu.
     *
     * @param cmd Command
     * @param disp Displayable
     */
    @Override
    public final void commandAction(Command cmd, Displayable disp) {
        // Reset actually persists: it deletes the store, then writes the current entries back, so
        // additions and removals made in the menu reach storage only here.
        if (cmd == resetCmd) {
            // Clear RMS //
            deleteStore(storeName);
            // Save new list (possibly empty) //
            boolean saved;
            // An empty list is stored as an empty string in record 1.
            if (entries.size() <= 0) {
                saved = saveEntries(1, "");
            } else {
                StringBuffer ignoreList = new StringBuffer();
                // Each name gets a trailing '-': [ann, bob] is saved as "ann-bob-", which
                // loadEntries splits without adding another delimiter.
                for (int a = 0; a < entries.size(); a++) {
                    String name = (String) entries.elementAt(a);
                    ignoreList.append(name + "-");
                }
                saved = saveEntries(1, ignoreList.toString());
            }
            if (!saved) {
                return; // the list stays on screen with its entries, to be saved again
            }
            // Only a successful save returns to the game canvas and shows the log message.
            lib.Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
            AutoBot.showMessage(logEvent);
        }
        if (cmd == addCmd) {
            // A new input form is built on each add; its text field accepts up to 5000 characters
            // of any kind.
            inputForm = new Form(inputTitle);
            inputForm.append(inputField = new TextField(inputLabel, null, 5000,
                    TextField.ANY));
            inputForm.addCommand(okCmd);
            inputForm.addCommand(cancelCmd);
            inputForm.setCommandListener(this);
            lib.Display.getDisplay(GameMidlet.instance).setCurrent(inputForm);
        }
        if (cmd == removeCmd) {
            int selectedIndex;
            String selectedEntry;
            selectedIndex = choices.getSelectedIndex();
            // getSelectedIndex returns -1 when nothing is selected, and then nothing changes.
            if (selectedIndex < 0) {
                return;
            }
            selectedEntry = choices.getString(selectedIndex);
            // Only the first equal name is removed, so a duplicate stays listed.
            for (int a = 0; a < entries.size(); a++) {
                String name = (String) entries.elementAt(a);
                if (selectedEntry.equals(name)) {
                    entries.removeElementAt(a);
                    showMenu();
                    return;
                }
            }
        }
        // Returns to the list without adding anything.
        if (cmd == cancelCmd) {
            showMenu();
        }
        if (cmd == okCmd) {
            String entry = inputField.getString();
            // Empty names and names containing '-' are dropped silently, because '-' is the stored
            // delimiter and would split the name on reload. Duplicates are accepted.
            if (!entry.equals("") && entry.indexOf("-") == -1) {
                entries.addElement(entry);
            }
            showMenu();
            return;
        }
    }

    /**
     * Check whether the normalized name is in the list.
     *
     * @param entry
     * @return
     */
    public static boolean containsEntry(String entry) {
        // Only the query is normalized; stored names are compared as entered, using the Vector's
        // equals-based contains.
        return entries.contains(ImageDecoder.normalize(entry));
    }

    /**
     * Decode a string from bytes.
     *
     * @param bytes
     * @return String
     */
    private static String decodeString(byte[] bytes) {
        // last 2 bytes are for hash
        int len = bytes.length - 2;
        byte decoded[] = new byte[len];
        byte[] y = {};
        for (int i = 0; i < len; i++) {
            decoded[i] = (byte) ((((bytes[i] & 0xff) ^ ((i * 13) & 0xff) ^ (y[(i * 7 + 3) & 15] & 0xff))
                    - (y[i & 15] & 0xff)) & 0xff);
        }
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum = (sum * 31 + (decoded[i] & 0xff)) & 0xffff;
        }
        int st = ((bytes[len] & 0xff) << 8) | (bytes[len + 1] & 0xff);
        if (sum != st) {
            return "";
        }
        try {
            return new String(decoded, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Show the ignore list.
     */
    public final void showMenu() {

        // With no entries, no choice group is built, so the remove command is not offered.
        if (entries.size() <= 0) {
            menuForm = new Form(menuTitle);
            menuForm.addCommand(resetCmd);
            menuForm.addCommand(addCmd);
            menuForm.setCommandListener(this);
            lib.Display.getDisplay(GameMidlet.instance).setCurrent(menuForm);
            return;
        }

        // If the icon fails to load, icon keeps its previous value (null at first) and entries are
        // appended with that image.
        try {
            icon = Image.createImage(iconPath);
        } catch (Exception e) {
        }
        menuForm = new Form(menuTitle);
        choices = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE);
        // Choices keep the order of entries, so index i matches the i-th stored name.
        for (int a = 0; a < entries.size(); a++) {
            String entry = (String) entries.elementAt(a);
            choices.append(entry, icon);
        }
        menuForm.append(choices);
        menuForm.addCommand(resetCmd);
        menuForm.addCommand(addCmd);
        menuForm.addCommand(removeCmd);
        menuForm.setCommandListener(this);
        lib.Display.getDisplay(GameMidlet.instance).setCurrent(menuForm);
    }

    /**
     * Save the ignore list.
     *
     * @param position Int
     * @param value String
     *
     */
    private static boolean saveEntries(int position, String value) {
        // Returns false on any failure; the store is closed in every case by the finally block.
        javax.microedition.rms.RecordStore store = null;
        try {
            store = lib.RecordStore.bpenRecordStore(storeName, true);
            // setRecord needs record 1 to exist, so an empty store first gets empty records: with
            // cnt 0, the loop adds 1 - 0 = 1 record.
            int cnt = store.getNumRecords();
            if (cnt <= 0) {
                byte[] data = new byte[0];
                for (int i = 0; i < 1 - cnt; ++i) {
                    store.addRecord(data, 0, 0);
                }
            }
            // Encodes with the stored charset name; an unsupported name throws, and the method
            // returns false.
            byte data[] = value.getBytes(charset);
            store.setRecord(1, data, 0, data.length);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeStore(store);
        }
    }

    /**
     * Close the record store once it has been read or written.
     *
     * @param store the store, or null when it did not open
     */
    private static void closeStore(javax.microedition.rms.RecordStore store) {
        // A null store means the open failed. Close errors are ignored so that they don't change
        // the caller's result.
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Grab hardcoded strings.
     */
    private static void initStrings() {
        resetLabel = decodeString(new byte[]{
});
        addLabel = decodeString(new byte[]{
 });
        removeLabel = decodeString(new byte[]{

        });
        cancelLabel = decodeString(new byte[]{ 
 });
        menuTitle = decodeString(new byte[]{
 });
        iconPath = decodeString(new byte[]{
});
        storeName = decodeString(new byte[]{
 });
        logEvent = decodeString(new byte[]{});
        inputTitle = decodeString(new byte[]{
});
        inputLabel = decodeString(new byte[]{
 });
        emptyValue = decodeString(new byte[]{
 });
        charset = decodeString(new byte[]{            
 });
    }

    /**
     * Read the stored list, or return the default value if it cannot be read.
     *
     * @param position Int
     * @param defaultOne
     * @return String
     */
    private static String readEntries(int position, String defaultOne) {
        javax.microedition.rms.RecordStore store = null;
        try {
            store = lib.RecordStore.bpenRecordStore(storeName, true);
            // Throws when the store has no record 1 (for example, when just created), which falls
            // through to return defaultOne.
            byte[] data = store.getRecord(1);
            return new String(data, charset);
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
        return defaultOne;
    }

    /**
     * Access the singleton
     * @return IgnoreListMenu
     */
    public static IgnoreListMenu getInstance() {
        // The static block already creates the instance, so this branch runs only if instance is
        // null.
        if (instance == null) {
            instance = new IgnoreListMenu();
        }
        return instance;
    }
}
