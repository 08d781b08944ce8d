/*
 * Keeps a list of strings in the static items vector, stores it as one record of a record store,
 * and shows it in a form where entries can be added, removed and saved. The constructor loads the
 * stored record and splits it on "-" into items. showList builds the list form from items, and
 * commandAction handles the form commands, switching between the list form and an add form. Saving
 * deletes the store, writes every item followed by "-" to record 1, and then returns to MainMenu.
 */
package app.strings2;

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

public final class SavedListMenu implements CommandListener {
    private static String iconPath;
    private Command cmdRemove;
    private static String cancelLabel;
    private static String listTitle;
    private Image iconImage;
    private static String inputLabel;
    private ChoiceGroup choiceGroup;
    private static String charsetName;
    /**
     * Shared by all instances and filled by loadItems; its order is both display order and save
     * order.
     */
    private static Vector items;
    private static String afterSaveTarget;
    private static String removeLabel;
    private TextField inputField;
    private static String saveLabel;
    private Command cmdCancel;
    private Form listForm;
    private static SavedListMenu instance;
    private Command cmdSave;
    private static String defaultValue;
    private Command cmdAdd;
    private static String addTitle;
    private static String addLabel;
    private static String storeName;
    private Form addForm;
    private Command cmdOk;

    public SavedListMenu() {
        loadItems();
        // MIDP command types: 7 is EXIT, 1 is SCREEN and 4 is OK; cmdRemove's priority of 2 ranks
        // it below cmdAdd.
        cmdSave = new Command(saveLabel, 7, 1);
        cmdAdd = new Command(addLabel, 1, 1);
        cmdRemove = new Command(removeLabel, 1, 2);
        cmdOk = new Command("", 4, 1);
        cmdCancel = new Command(cancelLabel, 7, 1);
    }

    public static boolean containsItem(String str) {
        // Membership is checked for the value ImageDecoder.decode returns, not for str as given.
        return items.contains(ImageDecoder.decode(str));
    }

    private static boolean saveRecord(int i, String str) {
        RecordStore recordStore = null;
        try {
            int numRecords;
            recordStore = lib.RecordStore.fpenRecordStore(storeName, true);
            // A new store has no records, so one empty record is added first, since setRecord on
            // id 1 needs that record to exist; with numRecords 0 the loop adds 1 - 0 = 1 record.
            if ((numRecords = recordStore.getNumRecords()) <= 0) {
                byte[] emptyBytes = new byte[0];
                for (int j = 0; j < 1 - numRecords; j++) {
                    recordStore.addRecord(emptyBytes, 0, 0);
                }
            }
            // Encoded with charsetName; an unsupported charset or any store error makes the method
            // return false, and the finally block closes the store in each case.
            byte[] data = str.getBytes(charsetName);
            recordStore.setRecord(1, data, 0, data.length);
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            closeStore(recordStore);
        }
    }

    private static void loadItems() {
        String data;
        // loadRecord returns defaultValue when the record can't be read, so a result equal to it
        // loads nothing and items stays as it was.
        if (!(data = loadRecord(1, defaultValue)).equals(defaultValue)) {
            String delimiter = "-";
            Vector tokens = new Vector();
            String delim = delimiter;
            // A trailing delimiter is ensured so the last entry is also closed by one; e.g.
            // "ab-cd" becomes "ab-cd-" and yields "ab" and "cd".
            if (!data.endsWith(delimiter)) {
                data = data + delimiter;
            }
            int start = 0;
            for (int end = data.indexOf(delimiter); end != -1; end = data.indexOf(delim, start)) {
                tokens.addElement(data.substring(start, end));
                // Moves past the delimiter; two delimiters in a row yield an empty token.
                start = end + delim.length();
            }
            String[] arr = new String[tokens.size()];
            tokens.copyInto(arr);
            // Tokens are appended after any entries items already holds.
            for (int k = 0; k < arr.length; k++) {
                items.addElement(arr[k]);
            }
        }
    }

    // Decodes an encoded string constant; returns "" when the trailing checksum does not match.
    private static String decodeString(byte[] src) {
        int len = src.length - 2;
        byte[] buf = new byte[len];
        byte[] key = new byte[16];
        key[0] = 14;
        key[1] = 116;
        key[2] = -101;
        key[3] = -80;
        key[4] = 118;
        key[5] = 95;
        key[6] = -115;
        key[7] = -125;
        key[8] = 0;
        key[9] = -122;
        key[10] = 19;
        key[11] = -66;
        key[12] = 0;
        key[13] = 50;
        key[14] = 117;
        key[15] = 121;
        for (int i = 0; i < len; i++) {
            // Undoes the key mixing by XOR with i*13 and with key[(i*7+3) mod 16], then subtracts
            // key[i mod 16]; the result must hash to the trailing 16-bit checksum, or "" is
            // returned.
            buf[i] = (byte) ((((src[i] & 0xFF) ^ ((i * 13) & 0xFF)) ^ (key[(i * 7 + 3) & 0x0F] & 0xFF)) - (key[i & 0x0F] & 0xFF));
        }
        int checksum = 0;
        for (int j = 0; j < len; j++) {
            checksum = ((checksum * 31) + (buf[j] & 0xFF)) & 0xFFFF;
        }
        if (checksum != (((src[len] & 0xFF) << 8) | (src[len + 1] & 0xFF))) {
            return "";
        }
        try {
            return new String(buf, 0, len, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    private static void deleteStore(String name) {
        try {
            // Errors, a missing store among them, are ignored, so saving goes ahead either way.
            lib.RecordStore.feleteRecordStore(name);
        } catch (Exception ex) {
        }
    }

    private static void closeStore(RecordStore recordStore) {
        if (recordStore != null) {
            try {
                // Close errors are ignored so they never change the result of saveRecord or
                // loadRecord.
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    public final void showList() {
        // With no items the form gets only save and add and no choice group, so cmdRemove, which
        // reads choiceGroup, is offered only after the non-empty branch has built one.
        if (items.size() <= 0) {
            listForm = new Form(listTitle);
            listForm.addCommand(cmdSave);
            listForm.addCommand(cmdAdd);
            listForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
        }
        else {
            try {
                // If the icon can't be loaded, iconImage keeps its previous value, null at first,
                // and entries are shown without it.
                iconImage = Image.createImage(iconPath);
            } catch (Exception ex) {
            }
            listForm = new Form(listTitle);
            // Type 1 is EXCLUSIVE, so at most one entry is selected at a time.
            choiceGroup = new ChoiceGroup(null, 1);
            // The choice group is built anew on each call, so the form lists items in their
            // current order.
            for (int i = 0; i < items.size(); i++) {
                String item = (String) items.elementAt(i);
                choiceGroup.append(item, iconImage);
            }
            listForm.append(choiceGroup);
            listForm.addCommand(cmdSave);
            listForm.addCommand(cmdAdd);
            listForm.addCommand(cmdRemove);
            listForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
        }
    }

    private static void initStrings() {
        byte[] saveData = new byte[] {};
        saveLabel = decodeString(saveData);
        byte[] addData = new byte[] {};
        addLabel = decodeString(addData);
        byte[] deleteData = new byte[] {};
        removeLabel = decodeString(deleteData);
        byte[] cancelData = new byte[] {};
        cancelLabel = decodeString(cancelData);
        byte[] listData = new byte[] {-30, -53, 103, 63, -37, 30, 44, 9, -75, 0, 55, -88, 119, 41, -64, 36, 21, 90, 117, 12, -83, -127};
        listTitle = decodeString(listData);
        byte[] iconData = new byte[] {};
        iconPath = decodeString(iconData);
        byte[] stringData = new byte[] {};
        storeName = decodeString(stringData);
        byte[] afterData = new byte[] {};
        afterSaveTarget = decodeString(afterData);
        byte[] addTitleData = new byte[] {};
        addTitle = decodeString(addTitleData);
        byte[] inputData = new byte[] {};
        inputLabel = decodeString(inputData);
        byte[] defaultData = new byte[] {};
        defaultValue = decodeString(defaultData);
        byte[] encData = new byte[] {};
        charsetName = decodeString(encData);
    }

    public static SavedListMenu getInstance() {
        // The static initializer already sets instance, so this normally just returns it.
        if (instance == null) {
            instance = new SavedListMenu();
        }
        return instance;
    }

    private static String loadRecord(int i, String str) {
        RecordStore recordStore = null;
        try {
            recordStore = lib.RecordStore.fpenRecordStore(storeName, true);
            // Only record 1 is read; a missing record, charset or store error falls back to str.
            byte[] data = recordStore.getRecord(1);
            return new String(data, charsetName);
        } catch (Exception ex) {
            return str;
        } finally {
            closeStore(recordStore);
        }
    }

    @Override
    public final void commandAction(Command command, Displayable displayable) {
        if (command == cmdSave) {
            // The whole store is deleted first and rebuilt by saveRecord, so no older records
            // remain; if the write then fails, the previous record is already gone.
            deleteStore(storeName);
            boolean saved;
            if (items.size() <= 0) {
                // An empty list is stored as an empty string.
                saved = saveRecord(1, "");
            }
            else {
                StringBuffer dataBuf = new StringBuffer();
                for (int i = 0; i < items.size(); i++) {
                    String item = (String) items.elementAt(i);
                    // Every item is followed by "-"; e.g. items ab and cd are written as "ab-cd-",
                    // which loadItems splits back into the same two entries.
                    dataBuf.append(item + "-");
                }
                saved = saveRecord(1, dataBuf.toString());
            }
            if (!saved) {
                return; // the list stays on screen with its items, to be saved again
            }
            // On success the main menu replaces the list and afterSaveTarget is passed to
            // Logger2.log.
            Display.getDisplay(GameMidlet.instance).setCurrent(MainMenu.instance);
            Logger2.log(afterSaveTarget);
        }
        if (command == cmdAdd) {
            addForm = new Form(addTitle);
            // A new add form and field are built on each add, with up to 5000 characters and
            // constraint 0, which is ANY.
            inputField = new TextField(inputLabel, null, 5000, 0);
            addForm.append(inputField);
            addForm.addCommand(cmdOk);
            addForm.addCommand(cmdCancel);
            addForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(addForm);
        }
        if (command == cmdRemove) {
            int selected = choiceGroup.getSelectedIndex();
            // A negative index means nothing is selected, and the list is left unchanged.
            if (selected < 0) {
                return;
            }
            String selectedItem = choiceGroup.getString(selected);
            // Matching is by string, so with duplicate entries only the first equal one is
            // removed; the change stays in memory until the next save.
            for (int i = 0; i < items.size(); i++) {
                if (selectedItem.equals((String) items.elementAt(i))) {
                    items.removeElementAt(i);
                    showList();
                    return;
                }
            }
            return;
        }
        if (command == cmdCancel) {
            showList();
        }
        if (command == cmdOk) {
            String inputStr;
            // Empty input and input containing "-" are dropped, since "-" separates entries in the
            // stored record; duplicates are accepted, and either way the list is shown again.
            if (!(inputStr = inputField.getString()).equals("") && inputStr.indexOf("-") == -1) {
                items.addElement(inputStr);
            }
            showList();
        }
    }

    static {
        // Order matters: the labels and items must exist before the constructor runs loadItems and
        // builds the commands from the labels.
        initStrings();
        items = new Vector();
        instance = new SavedListMenu();
    }
}
