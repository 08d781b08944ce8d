/*
 * Keeps a user-editable list of strings in a static Vector, shows it on a form with reset, add and
 * remove commands, and stores it as one delimited record. The static block fills the string fields
 * before building the single instance, because the constructor's loadItems reads the store name,
 * default value and charset, and the commands take their labels from those fields. Add and remove
 * change only the in-memory Vector. The list reaches the record store only when the reset command
 * joins it with "-" and writes record 1. containsItem lets other code query the same shared
 * Vector.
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

public final class ItemListEditor implements CommandListener {

    /**
     * Built by the static block; getInstance constructs another only if this is still null.
     */
    private static ItemListEditor instance;
    /**
     * Initialised in its declaration, which runs before the static block below, so loadItems can
     * append to it when the constructor runs. Items are kept exactly as typed, in insertion order,
     * and may repeat.
     */
    private static Vector items = new Vector();
    private Command addCommand;
    private Form addForm, listForm;
    private Command cancelCommand;
    private ChoiceGroup itemChoice;
    private Command confirmCommand;
    private Image image;
    private TextField inputField;
    private Command removeCommand;
    private Command resetCommand;

    /**
     * Filled by initStrings during class initialisation and shared by every instance.
     */
    private static String imagePath ;
    private static String addFormTitle ;
    private static String addLabel ;
    private static String cancelLabel ;
    private static String charsetName ;
    private static String defaultValue ;
    private static String emptyText  ;
    private static String inputLabel ;
    private static String listTitle ;
    private static String removeLabel ;
    private static String resetLabel ;
    private static String resetMessage ;
    private static String storeName ;

    static {
        // Must come before the constructor call: the Command labels, and the store name, default
        // value and charset used by loadItems, are read from these fields.
        initStrings();
        instance = new ItemListEditor();
    }

    public ItemListEditor() {
        ItemListEditor.loadItems();
        // Standard lcdui types: 7 is Command.EXIT, 1 is Command.SCREEN and 4 is Command.OK. The
        // last argument is the priority, so add (1) is offered before remove (2).
        resetCommand = new Command(resetLabel, 7, 1);
        addCommand = new Command(addLabel, 1, 1);
        removeCommand = new Command(removeLabel, 1, 2);
        confirmCommand = new Command("", 4, 1);
        cancelCommand = new Command(cancelLabel, 7, 1);
    }

    /**
     * Any failure, such as the store not existing, is swallowed so a reset can go on to write a
     * fresh record.
     */
    private static void deleteStore(String name) {
        try {
            RecordStore.celeteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * Items are stored as entered, so a match needs a stored string to equal the normalized form
     * of the argument exactly.
     */
    public static boolean containsItem(String item) {
        return items.contains(AppSettings.normalize(item));
    }

    public static ItemListEditor getInstance() {
        if (instance == null) {
            instance = new ItemListEditor();
        }
        return instance;
    }

    /**
     * Writes record 1 and returns false on any exception, leaving the caller to decide whether to
     * stay on the list screen.
     */
    private static boolean saveRecord(int id, String string) {
        javax.microedition.rms.RecordStore rs = null;
        try {
            rs = RecordStore.cpenRecordStore(storeName, true);
            int numRecords = rs.getNumRecords();
            // setRecord needs record 1 to exist, so an empty store first gets placeholder records:
            // with 0 records the loop runs 1 - 0 = 1 time and addRecord creates record 1.
            if (numRecords <= 0) {
                byte[] dummy = new byte[0];
                for (int i = 0; i < 1 - numRecords; i++) {
                    rs.addRecord(dummy, 0, dummy.length);
                }
            }
            // Encoded with the same charsetName that loadRecord decodes with, so saved text reads
            // back unchanged.
            byte[] data = string.getBytes(charsetName);
            rs.setRecord(1, data, 0, data.length);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on success and failure alike so the store is not left open; closeStore
            // tolerates the null left when opening failed.
            closeStore(rs);
        }
    }

    private static void closeStore(javax.microedition.rms.RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // Decodes an obfuscated string and verifies its trailing 16-bit checksum.
    private static String decodeString(byte[] data) {
        // The last two bytes hold the checksum, so only the first len bytes carry text.
        int len = data.length - 2;
        byte[] dec = new byte[len];
        byte[] key = {};
        
        for (int i = 0; i < len; i++) {
            dec[i] ^= (byte) (((data[i] & 0xFF) ^ (i * 13 & 0xFF)
                    ^ (key[(i * 7 + 3) & 0x0F] & 0xFF))
                    - (key[i & 0x0F] & 0xFF) & 0xFF);
        }
        // Rolling 16-bit hash of the decoded bytes: for bytes 0x41, 0x42 it goes 0*31+65 = 65,
        // then 65*31+66 = 2081, which is 0x0821.
        int checksum = 0;
        for (int i = 0; i < len; i++) {
            checksum = (checksum * 31 + (dec[i] & 0xFF)) & 0xFFFF;
        }
        // The stored checksum is big-endian, high byte first. A mismatch yields an empty string
        // rather than garbled text.
        int stored = ((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF);
        if (checksum != stored) {
            return "";
        }
        try {
            return new String(dec, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Splits the stored record on "-" and appends each piece to items. It does nothing when
     * loadRecord returns defaultValue, whether because the read failed or because the record holds
     * that value.
     */
    private static void loadItems() {
        String records;
        if (!(records = loadRecord(1, defaultValue)).equals(defaultValue)) {
            String delimiter = "-";
            Vector vector = new Vector();
            // A trailing delimiter lets the loop emit the last piece: "foo-bar" becomes
            // "foo-bar-", which yields "foo" (index 3) and then "bar" (index 7) before indexOf
            // returns -1.
            if (!records.endsWith(delimiter)) {
                records = records + delimiter;
            }
            int prevIndex = 0;
            int index = records.indexOf(delimiter);
            while (index != -1) {
                vector.addElement(records.substring(prevIndex, index));
                prevIndex = index + delimiter.length();
                index = records.indexOf(delimiter, prevIndex);
            }
            String[] strings = new String[vector.size()];
            vector.copyInto(strings);

            String[] arrayString = strings;
            for (int i = 0; i < arrayString.length; i++) {
                items.addElement(arrayString[i]);
            }
        }
    }

    /**
     * Reads record 1 only. Any exception, such as a missing store or record or an unknown charset,
     * returns def, which loadItems treats as nothing stored.
     */
    private static String loadRecord(int id, String def) {
        javax.microedition.rms.RecordStore rs = null;
        try {
            rs = lib.RecordStore.cpenRecordStore(storeName, true);
            return new String(rs.getRecord(1), charsetName);
        } catch (Exception e) {
            return def;
        } finally {
            closeStore(rs);
        }
    }

    private static void initStrings() {
        resetLabel = decodeString(new byte[0]);
        addLabel = decodeString(new byte[0]);
        removeLabel = decodeString(new byte[0]);
        cancelLabel = decodeString(new byte[0]);
        listTitle = decodeString(new byte[0]);
        emptyText = decodeString(new byte[0]);
        imagePath = decodeString(new byte[0]);
        storeName = decodeString(new byte[0]);
        resetMessage = decodeString(new byte[0]);
        addFormTitle = decodeString(new byte[0]);
        inputLabel = decodeString(new byte[0]);
        defaultValue = decodeString(new byte[0]);
        charsetName = decodeString(new byte[0]);
    }

    public final void commandAction(Command command, Displayable d) {
        // Deletes the store, then recreates it through saveRecord with each current item followed
        // by "-", so the record fully replaces earlier contents. An empty list writes an empty
        // string.
        if (command == resetCommand) {
            deleteStore(storeName);
            StringBuffer buffer;
            int i;
            boolean saved;
            if (items.size() <= 0) {
                saved = saveRecord(1, "");
            } else {
                buffer = new StringBuffer();
                for (i = 0; i < items.size(); i++) {
                    buffer.append((String) items.elementAt(i) + "-");
                }
                saved = saveRecord(1, buffer.toString());
            }
            if (!saved) {
                return; // the list stays on screen with its items, to be saved again
            }
            // Control returns to the game canvas and the reset message is logged only after a
            // successful save.
            Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas2.instance);
            GameLoop.log(resetMessage);
        }
        if (command == addCommand) {
            addForm = new Form(addFormTitle);
            // Accepts up to 5000 characters with constraint 0 (TextField.ANY). The field is kept
            // so that confirmCommand can read it.
            inputField = new TextField(inputLabel, null, 5000, 0);
            addForm.append(inputField);
            addForm.addCommand(confirmCommand);
            addForm.addCommand(cancelCommand);
            addForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(addForm);
        }
        if (command == removeCommand) {
            // getSelectedIndex returns -1 when nothing is selected, and the command is then
            // ignored.
            int i = itemChoice.getSelectedIndex();
            if (i < 0) {
                return;
            }
            String item = itemChoice.getString(i);
            // Removes the first stored item equal to the selected text, so with duplicates the
            // earliest copy goes first. The change stays in memory until reset writes it.
            for (i = 0; i < items.size(); i++) {
                if (item.equals((String) items.elementAt(i))) {
                    items.removeElementAt(i);
                    showList();
                    return;
                }
            }
        }
        if (command == cancelCommand) {
            showList();
        }
        if (command == confirmCommand) {
            String item = inputField.getString();
            // Drops empty input and input containing the "-" delimiter, since the latter would
            // split into several items when the record is reloaded. Either way, the list is shown
            // again.
            if (!item.equals("") && item.indexOf("-") == -1) {
                items.addElement(item);
            }
            showList();
        }
    }

    public final void showList() {
        String string2;
        // With no items the form shows emptyText and leaves out removeCommand, as there is nothing
        // to select.
        if (items.size() <= 0) {
            listForm = new Form(listTitle);
            listForm.append(emptyText);
            listForm.addCommand(resetCommand);
            listForm.addCommand(addCommand);
            listForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
        } else {
            try {
                // Reloaded on each showing. If loading fails, image keeps its earlier value, and a
                // null image gives text-only entries.
                image = Image.createImage(imagePath);
            } catch (Exception e) {
            }
            listForm = new Form(listTitle);
            // Type 1 is Choice.EXCLUSIVE, so at most one entry is selected for removal.
            itemChoice = new ChoiceGroup(null, 1);
            for (int i = 0; i < items.size(); i++) {
                string2 = (String) items.elementAt(i);
                itemChoice.append(string2, image);
            }
            listForm.append(itemChoice);
            listForm.addCommand(resetCommand);
            listForm.addCommand(addCommand);
            listForm.addCommand(removeCommand);
            listForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
        }
    }
}
