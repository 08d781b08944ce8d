/*
 * Lets the user view, add and remove text entries kept in a static Vector and stored as one
 * '-'-joined string in record 1 of a record store. The static block decodes the labels, creates
 * the list and then the shared instance, whose constructor loads the stored entries. rebuildMenu
 * shows the list form and commandAction handles each command. Confirm writes the list back and
 * returns to GameCanvas2, and containsEntry tests a normalized string against the list.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;
import lib.RecordStore;

public final class HistoryMenu implements CommandListener {
    private ChoiceGroup historyChoices;
    private Command clearCommand;
    private static String addLabel;
    private static String listTitle;
    private Image icon;
    private static String removeLabel;
    private Command addCommand;
    private static String confirmLabel;
    private static String charset;
    private static String iconPath;
    private static String addFormTitle;
    private Command removeCommand;
    private static String storeName;
    private Command confirmCommand;
    private Form listForm;
    private static String nextMenuKey;
    private Form addForm;
    private static HistoryMenu instance;
    private static String defaultList;
    private static String cancelLabel;
    private static Vector entries;
    private Command cancelCommand;
    private TextField inputField;
    private static String inputHint;

    static {
        // Order matters: the constructor reads storeName, charset and defaultList and adds to
        // entries, so the strings and the Vector must exist before the instance is built.
        initStrings();
        entries = new Vector();
        instance = new HistoryMenu();
    }

    /**
     * Each construction runs loadEntries, which appends to the shared static list; getInstance
     * reuses the instance built by the static block.
     */
    public HistoryMenu() {
        super();
        loadEntries();
        // Command types follow MIDP: 7 is EXIT, 1 is SCREEN and 4 is OK. clearCommand carries
        // addLabel and opens the add form, while addCommand, which has an empty label, accepts the
        // typed text.
        confirmCommand = new Command(confirmLabel, 7, 1);
        clearCommand = new Command(addLabel, 1, 1);
        removeCommand = new Command(removeLabel, 1, 2);
        addCommand = new Command("", 4, 1);
        cancelCommand = new Command(cancelLabel, 7, 1);
    }

    // Splits the stored "-"-separated record into the entry list.
    private static void loadEntries() {
        String text;
        // readRecord returns defaultList on any failure, so a result equal to it means nothing was
        // read and the list stays empty.
        if (!(text = readRecord(1, HistoryMenu.defaultList)).equals(HistoryMenu.defaultList)) {
            String separator = "-";
            int start = 0;
            Vector parts = new Vector();
            String delimiter = separator;
            // A trailing separator is added when missing so the last piece is captured: 'a-b'
            // becomes 'a-b-' and yields a and b. 'a--b' would also give an empty entry between
            // them.
            if (!text.endsWith(separator)) {
                text = text + separator;
            }
            int end = text.indexOf(separator);
            while (end != -1) {
                parts.addElement(text.substring(start, end));
                start = end + delimiter.length();
                end = text.indexOf(delimiter, start);
            }

            String[] parsed = new String[parts.size()];
            parts.copyInto(parsed);

            for (int i = 0; i < parsed.length; ++i) {
                HistoryMenu.entries.addElement(parsed[i]);
            }
        }
    }

    private static void deleteRecordStore(String name) {
        try {
            RecordStore.celeteRecordStore(name);
        } catch (Exception e) {
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == confirmCommand) {
            // The whole store is deleted before writing, so record 1 of the fresh store is its
            // only record. If saveEntries then fails, nothing is stored until confirm succeeds.
            deleteRecordStore(HistoryMenu.storeName);
            boolean saved;
            if (entries.size() <= 0) {
                saved = saveEntries(1, "");
            } else {
                // Each entry is followed by '-', so a and b save as 'a-b-'; an empty list saves an
                // empty record.
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < HistoryMenu.entries.size(); i++) {
                    String entry = (String) entries.elementAt(i);
                    buffer.append(entry + "-");
                }
                saved = saveEntries(1, buffer.toString());
            }
            if (!saved) {
                return; // the list stays on screen with its entries, to be saved again
            }
            Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas2.instance);
            GameLoop.log(HistoryMenu.nextMenuKey);
        }
        if (command == clearCommand) {
            addForm = new Form(HistoryMenu.addFormTitle);
            // Accepts up to 5000 characters with constraints 0 (ANY).
            addForm.append(inputField = new TextField(HistoryMenu.inputHint, null, 5000, 0));
            addForm.addCommand(addCommand);
            addForm.addCommand(cancelCommand);
            addForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(addForm);
        }
        if (command != removeCommand) {
            if (command == cancelCommand) {
                rebuildMenu();
            }
            if (command == addCommand) {
                String string;
                // Empty text and text containing '-' are dropped, because '-' is the separator and
                // 'x-y' would reload as two entries. Duplicates are accepted, and the list is
                // rebuilt either way.
                if (!(string = inputField.getString()).equals("") && string.indexOf("-") == -1) {
                    HistoryMenu.entries.addElement(string);
                }
                rebuildMenu();
                return;
            }
        } else {
            int selectedIndex;
            // -1 means nothing is selected. The first entry equal to the selected text is removed,
            // so with duplicates the removed entry may sit at another position but has the same
            // text.
            if ((selectedIndex = historyChoices.getSelectedIndex()) < 0) {
                return;
            }
            String string = historyChoices.getString(selectedIndex);
            for (int i = 0; i < HistoryMenu.entries.size(); i++) {
                if (string.equals((String) entries.elementAt(i))) {
                    entries.removeElementAt(i);
                    rebuildMenu();
                    return;
                }
            }
        }
    }

    public static boolean containsEntry(String s) {
        // Only the argument is normalized; entries are stored as typed, so a match requires the
        // stored entry to be in normalized form already.
        String str = AppSettings.normalize(s);
        return entries.contains(str);
    }

    // Decodes an encoded string; returns an empty string when the trailing checksum does not match.
    private static String decodeString(byte[] data) {
        int length = data.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = new byte[] { };
        for (int index = 0; index < length; index++) {
            decoded[index] = (byte) ((data[index] & 255 ^ (index * 13) & 255 ^ key[(index * 7 + 3) & 15] & 255) - (key[index & 15] & 255) & 255);
        }
        int checksum = 0;
        for (int j = 0; j < length; j++) {
            checksum = checksum * 31 + (decoded[j] & 255) & 0xFFFF;
        }
        if (checksum != ((data[length] & 255) << 8 | data[length + 1] & 255)) {
            return "";
        }
        try {
            return new String(decoded, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public final void rebuildMenu() {
        // An empty list gets no ChoiceGroup and no remove command, since there is nothing to
        // select.
        if (entries.size() <= 0) {
            this.listForm = new Form(HistoryMenu.listTitle);
            this.listForm.addCommand(confirmCommand);
            this.listForm.addCommand(clearCommand);
            this.listForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
            return;
        }
        // If the icon fails to load, the choices are appended with whatever icon already holds,
        // which is null the first time.
        try {
            this.icon = Image.createImage(HistoryMenu.iconPath);
        } catch (Exception e) {
        }
        this.listForm = new Form(HistoryMenu.listTitle);
        // Choice type 1 is EXCLUSIVE, so one entry is selected at a time.
        this.historyChoices = new ChoiceGroup(null, 1);
        for (int i = 0; i < HistoryMenu.entries.size(); i++) {
            String s = (String) entries.elementAt(i);
            this.historyChoices.append(s, this.icon);
        }
        this.listForm.append(this.historyChoices);
        this.listForm.addCommand(confirmCommand);
        this.listForm.addCommand(clearCommand);
        this.listForm.addCommand(removeCommand);
        this.listForm.setCommandListener(this);
        Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
    }

    private static boolean saveEntries(int index, String text) {
        javax.microedition.rms.RecordStore store = null;
        try {
            int numRecords;
            // A new store has no records, so 1 - numRecords empty records are added to make record
            // ID 1 exist for setRecord.
            if ((numRecords = (store = RecordStore.cpenRecordStore(HistoryMenu.storeName, true)).getNumRecords()) <= 0) {
                byte[] empty = new byte[0];
                for (int k = 0; k < 1 - numRecords; k++) {
                    store.addRecord(empty, 0, 0);
                }
            }
            byte[] bytes = text.getBytes(HistoryMenu.charset);
            store.setRecord(1, bytes, 0, bytes.length);
            return true;
        } catch (Exception e) {
            // Any failure in opening, encoding or writing returns false, and the finally block
            // closes the store in every case.
            return false;
        } finally {
            closeStore(store);
        }
    }

    private static void closeStore(javax.microedition.rms.RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    private static void initStrings() {
        confirmLabel = decodeString(new byte[] { });
        addLabel = decodeString(new byte[] { });
        removeLabel = decodeString(new byte[] { });
        cancelLabel = decodeString(new byte[] { });
        listTitle = decodeString(new byte[] { });
        iconPath = decodeString(new byte[] { });
        storeName = decodeString(new byte[] { });
        nextMenuKey = decodeString(new byte[] { });
        addFormTitle = decodeString(new byte[] { });
        inputHint = decodeString(new byte[] { });
        defaultList = decodeString(new byte[] { });
        charset = decodeString(new byte[] { });
    }

    /**
     * Reads record 1 in charset; any exception, such as a store with no record 1, returns
     * fallback.
     */
    private static String readRecord(int index, String fallback) {
        javax.microedition.rms.RecordStore store = null;
        try {
            store = RecordStore.cpenRecordStore(HistoryMenu.storeName, true);
            byte[] record = store.getRecord(1);
            return new String(record, HistoryMenu.charset);
        } catch (Exception e) {
            return fallback;
        } finally {
            closeStore(store);
        }
    }

    /**
     * The static block already builds the instance, so this normally returns it and builds one
     * only if instance is null.
     */
    public static HistoryMenu getInstance() {
        if (instance == null) {
            instance = new HistoryMenu();
        }
        return instance;
    }
}
