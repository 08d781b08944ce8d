/*
 * Manages an editable list of strings held in a static Vector. The list is loaded once from record
 * 1 of a record store during class initialization and written back as a single '-'-terminated
 * string when the user saves. The static block fills the text fields, creates the Vector and then
 * builds the one instance, whose constructor parses the record into the Vector. showList displays
 * either an empty-state form or a selectable list. commandAction handles save, add, remove, back
 * and confirm, and most branches end by calling showList again.
 */
package game3;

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

public final class WordListScreen
    implements CommandListener {

    private Form inputForm;
    private TextField input;
    private ChoiceGroup choices;
    private Form listForm;
    /**
     * Static and shared by every instance. The order of entries is both the order shown and the
     * order saved, and the Vector must be created before any constructor runs, since loadItems
     * adds to it.
     */
    private static Vector items;
    private Image icon;
    private Command saveCommand;
    private Command addCommand;
    private Command removeCommand;
    private Command confirmCommand;
    private Command backCommand;
    /**
     * Set once in initStrings, before the first instance exists, because the commands, forms,
     * store access and fallback comparison all read them.
     */
    private static String addFormTitle;
    private static String listTitle;
    private static String addLabel;
    private static String inputLabel;
    private static String saveLabel;
    private static String removeLabel;
    private static String backLabel;
    private static String emptyText;
    private static String defaultData;
    private static String iconPath;
    private static String storeName;
    private static String charset;
    private static String afterSaveKey;
    private static WordListScreen instance;

    /**
     * Appends the stored entries to the shared list, then creates the commands. Save and back are
     * type 7 (EXIT), add and remove are type 1 (SCREEN) with priorities 1 and 2, and confirm is an
     * unlabelled type 4 (OK).
     */
    public WordListScreen() {
        loadItems();
        saveCommand = new Command(saveLabel, 7, 1);
        addCommand = new Command(addLabel, 1, 1);
        removeCommand = new Command(removeLabel, 1, 2);
        confirmCommand = new Command("", 4, 1);
        backCommand = new Command(backLabel, 7, 1);
    }

    /**
     * Splits record 1 at each '-' and appends the pieces to items. A failed read returns
     * defaultData, and that value adds nothing.
     */
    private static void loadItems() {
        String data = loadRecord(1, defaultData);
        if(!data.equals(defaultData)) {
            char splitChar = '-';
            Vector parts = new Vector();
            String splitStr = String.valueOf(splitChar);
            // Appending a final '-' when it is absent lets the loop emit the last piece too. For
            // example, "x-y" becomes "x-y-" and yields "x" and "y". An adjacent pair of dashes
            // produces an empty entry.
            if(!data.endsWith(splitStr)) {
                data = data + splitStr;
            }
            int start = 0;
            int end = data.indexOf(splitChar);
            while(end != -1) {
                parts.addElement(data.substring(start, end));
                start = end + splitStr.length();
                end = data.indexOf(splitStr, start);
            }
            String strings[] = new String[parts.size()];
            parts.copyInto(strings);
            for(int i = 0; i < strings.length; i++) {
                items.addElement(strings[i]);
            }
        }
    }

    /**
     * Opens the store on every call and decodes record 1 with charset. Any exception, such as a
     * missing record or an unsupported encoding, makes it return defaultValue. The store is closed
     * in finally on both paths.
     */
    private static String loadRecord(int id, String defaultValue) {
        javax.microedition.rms.RecordStore rs = null;
        try {
            rs = RecordStore.bpenRecordStore(storeName, true);
            byte byteBuffer[] = rs.getRecord(1);
            return new String(byteBuffer, charset);
        }
        catch(Exception ex) {
            return defaultValue;
        }
        finally {
            closeStore(rs);
        }
    }

    /**
     * Stores value in record 1 and returns true on success. Any exception gives false, and finally
     * always closes the store.
     */
    private static boolean saveRecord(int id, String value) {
        javax.microedition.rms.RecordStore recordStore = null;
        try {
            recordStore = RecordStore.bpenRecordStore(storeName, true);
            int nr = recordStore.getNumRecords();
            // Record 1 must exist before setRecord. A store with no records gets one empty record
            // here, since 1 - 0 is 1.
            if(nr <= 0) {
                byte byteBuffer[] = new byte[0];
                for(int i = 0; i < 1 - nr; i++) {
                    recordStore.addRecord(byteBuffer, 0, 0);
                }
            }
            byte byteBuffer[] = value.getBytes(charset);
            recordStore.setRecord(1, byteBuffer, 0, byteBuffer.length);
            return true;
        }
        catch(Exception e0) {
            return false;
        }
        finally {
            closeStore(recordStore);
        }
    }

    /**
     * Swallows close errors so that the finally blocks calling it keep the return value of their
     * try block.
     */
    private static void closeStore(javax.microedition.rms.RecordStore store) {
        if(store != null) {
            try {
                store.closeRecordStore();
            }
            catch(Exception ex) {
                return;
            }
        }
    }

    /**
     * Exceptions are ignored, so saving continues even if this call fails.
     */
    private static void deleteStore(String storeName) {
        try {
            RecordStore.beleteRecordStore(storeName);
        }
        catch(Exception ex) {
            return;
        }
    }

    static {
        // initStrings runs first because the constructor uses storeName, defaultData and the
        // labels. The Vector comes next because loadItems fills it, and the instance is created
        // last.
        initStrings();
        items = new Vector();
        instance = new WordListScreen();
    }

    /**
     * Gives back the instance created during class initialization, and builds one only if the
     * field is null.
     */
    public static WordListScreen getInstance() {
        if(instance == null) {
            instance = new WordListScreen();
        }
        return instance;
    }

    /**
     * Compares the value ImageDecoder.decode(s) returns with the stored entries using equals,
     * through Vector.contains.
     */
    public static boolean contains(String s) {
        return items.contains(ImageDecoder.decode(s));
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum of the result.
    private static String decodeString(byte[] encData) {
        int length = encData.length - 2;
        byte decoded[] = new byte[length];
        byte key[] = {};
        for(int i = 0; i < length; i++) {
            decoded[i] = (byte) ((encData[i] & 0xff ^ i * 13 & 0xff ^ key[i * 7 + 3 & 0xf] & 0xff) - (key[i & 0xf] & 0xff)
                    & 0xff);
        }
        // The check keeps a 16-bit running value h = h*31 + b. For bytes 2 then 3 it gives 2, then
        // 65, which must equal the last two bytes 0x00, 0x41 read big-endian.
        int checksum = 0;
        for(int i = 0; i < length; i++) {
            checksum = checksum * 31 + (decoded[i] & 0xff) & 0xffff;
        }
        // When the values differ, an empty string is returned and no exception is thrown.
        if(checksum != ((encData[length] & 0xff) << 8 | encData[length + 1] & 0xff)) {
            return "";
        }
        try {
            return new String(decoded, 0, length, "UTF-8");
        }
        catch(Exception ex) {
            return "";
        }
    }

    /**
     * Only the static block calls this, before items and instance are created.
     */
    private static void initStrings() {
        saveLabel = decodeString(new byte[] {});
        addLabel = decodeString(new byte[] {});
        removeLabel = decodeString(new byte[] {});
        backLabel = decodeString(new byte[] {});
        listTitle = decodeString(new byte[] {});
        emptyText = decodeString(new byte[] {});
        iconPath = decodeString(new byte[] {});
        storeName = decodeString(new byte[] {});
        afterSaveKey = decodeString(new byte[] {});
        addFormTitle = decodeString(new byte[] {});
        inputLabel = decodeString(new byte[] {});
        defaultData = decodeString(new byte[] {});
        charset = decodeString(new byte[] {});
    }

    @Override
    public final void commandAction(Command c, Displayable d) {
        // Calls deleteStore, then writes each entry followed by '-'. For example, ["x", "y"] is
        // written as "x-y-". With no entries an empty string is written.
        if(c == saveCommand) {
            deleteStore(storeName);
            boolean saved;
            if(items.size() <= 0) {
                saved = saveRecord(1, "");
            } else {
                StringBuffer sb = new StringBuffer();
                for(int i = 0; i < items.size(); i++) {
                    String line = ((String) items.elementAt(i)) + "-";
                    sb.append(line);
                }

                saved = saveRecord(1, sb.toString());
            }
            if(!saved) {
                return; // the list stays on screen with its items, to be saved again
            }
            // Reached only when the write succeeded: the display moves to MainMenu.instance and
            // afterSaveKey is logged.
            lib.Display.getDisplay(GameMidlet.instance).setCurrent(MainMenu.instance);
            Logger2.log(afterSaveKey);
        }
        if(c == addCommand) {
            // Every add builds a fresh input form with a 5000-character text field using
            // constraint 0 (ANY). Its confirm and back commands are handled by this listener.
            inputForm = new Form(addFormTitle);
            input = new TextField(inputLabel, null, 5000, 0);
            inputForm.append(input);
            inputForm.addCommand(confirmCommand);
            inputForm.addCommand(backCommand);
            inputForm.setCommandListener(this);
            lib.Display.getDisplay(GameMidlet.instance).setCurrent(inputForm);
        }
        if(c == removeCommand) {
            // Only the non-empty list form carries removeCommand, and it is also the only place
            // choices is set. An index of -1 means no selection.
            int selectedIndex = choices.getSelectedIndex();
            if(selectedIndex < 0) {
                return;
            }
            String selectedTitle = choices.getString(selectedIndex);
            // Only the first entry with matching text is removed. Equal strings are
            // interchangeable, so the result is the same whichever one goes. With no match,
            // nothing is redrawn.
            for(int j = 0; j < items.size(); j++) {
                if(selectedTitle.equals((String)items.elementAt(j))) {
                    items.removeElementAt(j);
                    showList();
                    return;
                }
            }

        } else {
            // Back returns to the list without adding anything.
            if(c == backCommand) {
                showList();
            }
            if(c == confirmCommand) {
                String entry = input.getString();
                // Entries that are empty or contain '-' are discarded without notice, because '-'
                // is the separator in the stored record. "x-y" would otherwise reload as two
                // entries.
                if(!entry.equals("") && entry.indexOf("-") == -1) {
                    items.addElement(entry);
                }
                showList();
                return;
            }
        }
    }

    /**
     * Builds a new list form from items on every call, so the form always matches the current
     * list.
     */
    public final void showList() {
        // An empty list gets a form with emptyText and only save and add commands, since removal
        // needs a selection.
        if(items.size() <= 0) {
            listForm = new Form(listTitle);
            listForm.append(emptyText);
            listForm.addCommand(saveCommand);
            listForm.addCommand(addCommand);
            listForm.setCommandListener(this);
            lib.Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
            return;
        }
        // The icon is loaded again on every call. On failure it keeps its previous value, which is
        // null if no load has succeeded yet.
        try {
            icon = Image.createImage(iconPath);
        }
        catch(Exception ex) {
        }
        listForm = new Form(listTitle);
        // Type 1 is ChoiceGroup.EXCLUSIVE, allowing one selection. Entries are appended in the
        // order of items.
        choices = new ChoiceGroup(null, 1);
        for(int i = 0; i < items.size(); i++) {
            String itemData = (String)items.elementAt(i);
            choices.append(itemData, icon);
        }

        listForm.append(choices);
        listForm.addCommand(saveCommand);
        listForm.addCommand(addCommand);
        listForm.addCommand(removeCommand);
        listForm.setCommandListener(this);
        lib.Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
    }
}
