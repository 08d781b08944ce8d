/*
 * Edits a list of words and stores it in record 1 of a record store as one string, with each word
 * followed by "-". Class setup loads the stored words into the static entries vector through the
 * constructor. showList builds a form with an exclusive choice list. commandAction handles the
 * buttons: save writes the joined list and returns to the game canvas, new opens a text field, OK
 * adds the typed word, delete removes the selected word and back redraws the list. containsEntry
 * lets other code check a looked-up value against the list.
 */
package game3;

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

public final class WordListScreen2 implements CommandListener {
    /**
     * Shared by every instance; loadEntries appends to it and the commands change it in place.
     */
    private static Vector entries;
    private static WordListScreen2 instance;
    
    private Form inputForm;
    private Form listForm;
    
    private TextField inputField;
    private ChoiceGroup itemChoices;
    private Image itemIcon;
    
    private Command saveCommand;
    private Command backCommand;
    private Command newCommand;
    private Command deleteCommand;
    private Command okCommand;

    /**
     * These constants come before the static block, so they are set when the constructor there
     * calls loadEntries.
     */
    private static final String storeName = decodeString(new byte[]{});
    private static final String backLabel = decodeString(new byte[]{});
    private static final String listTitle = decodeString(new byte[]{(byte)-30, (byte)-53, (byte)103, (byte)63, (byte)-37, (byte)30, (byte)44, (byte)9, (byte)-75, (byte)0, (byte)55, (byte)-88, (byte)119, (byte)41, (byte)-64, (byte)36, (byte)21, (byte)90, (byte)117, (byte)12, (byte)-83, (byte)-127});
    private static final String saveLabel = decodeString(new byte[]{});
    private static final String iconPath = decodeString(new byte[]{});
    private static final String afterSaveTarget = decodeString(new byte[]{});
    private static final String inputLabel = decodeString(new byte[]{});
    private static final String newLabel = decodeString(new byte[]{});
    private static final String deleteLabel = decodeString(new byte[]{});
    private static final String inputTitle = decodeString(new byte[]{});
    private static final String defaultValue = decodeString(new byte[]{});
    private static final String charsetName = decodeString(new byte[]{});

    static {
        // Has to be created before the instance, because the constructor's loadEntries appends to
        // it.
        entries = new Vector();
        instance = new WordListScreen2();
    }

    public WordListScreen2() {
        loadEntries();
        // In the MIDP constants, type 7 is EXIT, 1 is SCREEN and 4 is OK; the last argument orders
        // commands of the same type.
        this.saveCommand = new Command(saveLabel, 7, 1);
        this.newCommand = new Command(newLabel, 1, 1);
        this.deleteCommand = new Command(deleteLabel, 1, 2);
        this.okCommand = new Command("", 4, 1);
        this.backCommand = new Command(backLabel, 7, 1);
    }

    public static boolean containsEntry(String lookup) {
        // Passes lookup through ImageDecoder.decode and checks the result with Vector.contains,
        // which compares with equals.
        return entries.contains(ImageDecoder.decode(lookup));
    }

    private static boolean saveRecord(int index, String value) {
        RecordStore store = null;
        try {
            int count;
            // When the store has no records, it adds 1 - count blank ones (one when count is 0),
            // so record 1 exists for setRecord.
            if ((count = (store = lib.RecordStore.bpenRecordStore(storeName, true)).getNumRecords()) <= 0) {
                byte[] blank = new byte[0];
                for (int i = 0; i < 1 - count; i++) {
                    store.addRecord(blank, 0, 0);
                }
            }
            byte[] data = value.getBytes(charsetName);
            // Always writes record 1; the index argument is not used.
            store.setRecord(1, data, 0, data.length);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeStore(store);
        }
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    private static void loadEntries() {
        String raw;
        // If the read fails, loadRecord returns defaultValue, so nothing is loaded in that case.
        if (!(raw = loadRecord(1, defaultValue)).equals(defaultValue)) {
            String delimiter = "-";
            Vector tokens = new Vector();
            String padded = delimiter;
            // Adding a trailing "-" lets the loop end each token on a delimiter: "cat-dog" becomes
            // "cat-dog-", which splits into "cat" and "dog", while "a--b-" gives "a", "" and "b".
            if (!raw.endsWith(delimiter)) {
                raw = raw + delimiter;
            }
            int pos = 0;
            int idx = raw.indexOf(delimiter);
            while (idx != -1) {
                tokens.addElement(raw.substring(pos, idx));
                pos = idx + padded.length();
                idx = raw.indexOf(padded, pos);
            }
            String[] arr = new String[tokens.size()];
            tokens.copyInto(arr);
            for (int i = 0; i < arr.length; i++) {
                entries.addElement(arr[i]);
            }
        }
    }

    // Decodes an obfuscated string literal; the last two bytes hold a checksum of the decoded text.
    private static String decodeString(byte[] src) {
        int dataLen = src.length - 2;
        byte[] output = new byte[dataLen];
        byte[] key = new byte[16];
        key[0] = (byte)14;
        key[1] = (byte)116;
        key[2] = (byte)155;
        key[3] = (byte)176;
        key[4] = (byte)118;
        key[5] = (byte)95;
        key[6] = (byte)141;
        key[7] = (byte)131;
        key[9] = (byte)134;
        key[10] = (byte)19;
        key[11] = (byte)190;
        key[13] = (byte)50;
        key[14] = (byte)117;
        key[15] = (byte)121;
        for (int i = 0; i < dataLen; i++) {
            output[i] = (byte)(((src[i] & 255) ^ ((i * 13) & 255) ^ (key[((i * 7) + 3) & 15] & 255)) - (key[i & 15] & 255));
        }
        int hash = 0;
        for (int i = 0; i < dataLen; i++) {
            hash = ((hash * 31) + (output[i] & 255)) & 65535;
        }
        if (hash != (((src[dataLen] & 255) << 8) | (src[dataLen + 1] & 255))) {
            return "";
        }
        try {
            return new String(output, 0, dataLen, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static void deleteStore(String name) {
        try {
            lib.RecordStore.beleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    public final void showList() {
        // With no words the form has no choice list and no delete command, so delete cannot run
        // against a stale itemChoices.
        if (entries.size() <= 0) {
            this.listForm = new Form(listTitle);
            this.listForm.addCommand(this.saveCommand);
            this.listForm.addCommand(this.newCommand);
            this.listForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
            return;
        }
        try {
            // If the image fails to load, itemIcon keeps its earlier value, and items are added
            // with that image.
            this.itemIcon = Image.createImage(iconPath);
        } catch (Exception e) {
        }

        this.listForm = new Form(listTitle);
        // Type 1 is Choice.EXCLUSIVE, so at most one word is selected for delete.
        this.itemChoices = new ChoiceGroup(null, 1);
        for (int i = 0; i < entries.size(); i++) {
            String entry = (String)entries.elementAt(i);
            this.itemChoices.append(entry, this.itemIcon);
        }
        this.listForm.append(this.itemChoices);
        this.listForm.addCommand(this.saveCommand);
        this.listForm.addCommand(this.newCommand);
        this.listForm.addCommand(this.deleteCommand);
        this.listForm.setCommandListener(this);
        Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
    }

    public static WordListScreen2 getInstance() {
        // The static block has already built the instance, so this normally returns it.
        if (instance == null) {
            instance = new WordListScreen2();
        }
        return instance;
    }

    private static String loadRecord(int index, String fallback) {
        RecordStore store = null;
        try {
            store = lib.RecordStore.bpenRecordStore(storeName, true);
            // Reads record 1 whatever index is given; any failure, such as a missing record,
            // returns fallback.
            byte[] data = store.getRecord(1);
            return new String(data, charsetName);
        } catch (Exception e) {
            return fallback;
        } finally {
            closeStore(store);
        }
    }

    @Override
    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == this.saveCommand) {
            // Removing the whole store first means saveRecord reopens it empty, creates a blank
            // record 1 and then overwrites it.
            deleteStore(storeName);
            boolean saved;
            if (entries.size() <= 0) {
                saved = saveRecord(1, "");
            } else {
                // For ["cat", "dog"] this builds "cat-dog-", which loadEntries splits back into
                // the same two words.
                StringBuffer joined = new StringBuffer();
                for (int i = 0; i < entries.size(); i++) {
                    String e = (String)entries.elementAt(i);
                    joined.append(e + "-");
                }
                saved = saveRecord(1, joined.toString());
            }
            if (!saved) {
                return; // the list stays on screen with its items, to be saved again
            }
            Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
            Logger2.show(afterSaveTarget);
        }
        if (cmd == this.newCommand) {
            this.inputForm = new Form(inputTitle);
            // 5000 is the maximum length, and constraint 0 is TextField.ANY.
            this.inputField = new TextField(inputLabel, null, 5000, 0);
            this.inputForm.append(this.inputField);
            this.inputForm.addCommand(this.okCommand);
            this.inputForm.addCommand(this.backCommand);
            this.inputForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(this.inputForm);
        }
        if (cmd == this.deleteCommand) {
            // getSelectedIndex returns -1 when nothing is selected, and then nothing is removed.
            int sel = this.itemChoices.getSelectedIndex();
            if (sel < 0) {
                return;
            }
            String selText = this.itemChoices.getString(sel);
            for (int i = 0; i < entries.size(); i++) {
                // Removes only the first entry whose text matches, then redraws the list.
                if (selText.equals((String)entries.elementAt(i))) {
                    entries.removeElementAt(i);
                    showList();
                    return;
                }
            }
        } else if (cmd == this.backCommand) {
            showList();
        }
        if (cmd == this.okCommand) {
            String typed;
            // A word is refused if it is empty or contains "-", because "-" separates words in the
            // stored string; the list is redrawn either way.
            if (!(typed = this.inputField.getString()).equals("") && typed.indexOf("-") == -1) {
                entries.addElement(typed);
            }
            showList();
        }
    }
}
