/*
 * Holds a list of note strings in memory and stores them as one text in record 1 of the RMS store
 * named by recordStoreName, each entry followed by "-". The static initializer decodes the texts,
 * creates items, then creates the instance, and the constructor loads stored notes into items, so
 * that order must hold. showList draws the notes, commandAction edits items through the add form
 * and the delete command, and save deletes the store, writes the joined text and switches to
 * MainMenu.instance.
 */
package app.strings2;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import lib.Display;
import lib.Form;

/**
 * List screen with add and delete commands. Entries are kept in their own
 * RMS record store.
 */
public final class NoteListScreen implements CommandListener {

    /**
     * Assigned in the static initializer; getInstance creates one only if it is still null.
     */
    private static NoteListScreen instance;

    /**
     * Filled only by initStrings, which runs before the first constructor call.
     */
    private static String saveCommandLabel;
    private static String addCommandLabel;
    private static String deleteCommandLabel;
    private static String cancelCommandLabel;
    private static String iconPath;
    private static String recordStoreName;
    private static String saveLogMessage;
    private static String inputTitle;
    private static String inputLabel;
    private static String listTitle;
    private static String emptyListText;
    private static String charset;
    private static String defaultData;

    /**
     * Shared by all instances; holds Strings in display order, none containing "-" because of how
     * they are split on load and checked on input.
     */
    private static Vector items;

    private Image icon;
    private Form listForm; // hosts resident items
    private Form inputForm; // hosts input
    private Command saveCommand; // save state
    private Command addCommand; // add mode
    private Command deleteCommand; // delete selected mode
    private Command okCommand; // commit entry
    private Command cancelCommand; // cancel entry
    private TextField inputField; // user input
    private ChoiceGroup choices; // single-choice list of items

    /**
     * Stored notes are loaded before the commands are created; okCommand has an empty label.
     */
    public NoteListScreen() {
        loadItems();

        saveCommand = new Command(saveCommandLabel, Command.EXIT, 1);
        addCommand = new Command(addCommandLabel, Command.SCREEN, 1);
        deleteCommand = new Command(deleteCommandLabel, Command.SCREEN, 2);
        okCommand = new Command("", Command.OK, 1);
        cancelCommand = new Command(cancelCommandLabel, Command.EXIT, 1);
    }

    public static NoteListScreen getInstance() {
        if (instance == null) {
            instance = new NoteListScreen();
        }
        return instance;
    }

    /**
     * When readRecord returns defaultData nothing is parsed; otherwise notes are appended to items
     * after any it already has.
     */
    private static void loadItems() {
        String data = readRecord(1, defaultData);
        if (!data.equals(defaultData)) {
            String separator = "-"; // item separator
            Vector parts = new Vector();
            String sep = separator;
            // Appending a final "-" lets the loop emit the last note too: "x-y" turns into "x-y-"
            // and yields "x" and "y".
            if (!data.endsWith(sep)) {
                data += sep;
            }
            int start = 0;
            int end = data.indexOf(sep);
            // Each token runs from start to the next "-"; start then skips that separator, and
            // adjacent separators produce an empty token.
            while (end != -1) {
                String token = data.substring(start, end);
                parts.addElement(token);
                start = end + sep.length();
                end = data.indexOf(sep, start);
            }

            // The array only moves the tokens into items in their order.
            String[] boxes = new String[parts.size()];
            parts.copyInto(boxes);
            for (int i = 0; i < boxes.length; i++) {
                items.addElement(boxes[i]);
            }
        }
    }

    /**
     * Reads record 1; any exception in opening, reading or charset conversion returns
     * defaultValue, and the store is closed in the finally block.
     */
    private static String readRecord(int storeIndex, String defaultValue) {
        javax.microedition.rms.RecordStore store = null;
        try {
            store = lib.RecordStore.fpenRecordStore(recordStoreName, true);
            byte[] buf = store.getRecord(1);
            return new String(buf, charset);
        } catch (Exception ex) {
            return defaultValue;
        } finally {
            closeStore(store);
        }
    }

    /**
     * Returns true only when record 1 was written; any exception gives false.
     */
    private static boolean saveData(int storeIndex, String data) {
        javax.microedition.rms.RecordStore store = null;
        try {
            store = lib.RecordStore.fpenRecordStore(recordStoreName, true);
            int count = store.getNumRecords();
            // An empty store gets 1 - count empty records, one when count is 0, so setRecord(1)
            // has a record to overwrite.
            if (count <= 0) {
                byte[] empty = new byte[0];
                for (int i = 0; i < 1 - count; i++) {
                    store.addRecord(empty, 0, 0);
                }
            }
            // Encoded with the same charset readRecord decodes with.
            byte[] bytes = data.getBytes(charset);
            store.setRecord(1, bytes, 0, bytes.length);
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            closeStore(store);
        }
    }

    /**
     * Swallowing close errors stops them from overriding the result returned by readRecord or
     * saveData.
     */
    private static void closeStore(javax.microedition.rms.RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    /**
     * Any failure is ignored so the save can go on.
     */
    private static void deleteStore(String storeName) {
        try {
            lib.RecordStore.feleteRecordStore(storeName);
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Vector.contains uses equals on the value ImageDecoder.decode gives for note, not on note
     * itself.
     */
    public static boolean contains(String note) {
        return items.contains(ImageDecoder.decode(note));
    }

    public void showList() {
        // An empty list gets only save and add, so deleteCommand, which reads choices, is never
        // offered before choices is built.
        boolean empty = items.size() <= 0;
        if (empty) {
            listForm = new Form(listTitle);
            listForm.append(emptyListText);
            listForm.addCommand(saveCommand);
            listForm.addCommand(addCommand);
            listForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
            return;
        }

        // On failure icon keeps its previous value, null the first time, and choices are appended
        // with it.
        try {
            icon = Image.createImage(iconPath);
        } catch (Exception ex) {
            // fallback silently
        }

        listForm = new Form(listTitle);
        // Notes are appended in items order, so positions in choices and items agree.
        choices = new ChoiceGroup(null, Choice.EXCLUSIVE);
        for (int i = 0; i < items.size(); i++) {
            String item = (String) items.elementAt(i);
            choices.append(item, icon);
        }
        listForm.append(choices);
        listForm.addCommand(saveCommand);
        listForm.addCommand(addCommand);
        listForm.addCommand(deleteCommand);
        listForm.setCommandListener(this);
        Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
    }

    /**
     * Each command is a distinct object, so one call runs at most one branch.
     */
    @Override
    public void commandAction(Command c, Displayable d) {
        if (c == saveCommand) {
            // Deleting first means saveData writes into a store without the previous records.
            deleteStore(recordStoreName);
            boolean saved;
            if (items.size() <= 0) {
                saved = saveData(1, "");
            } else {
                // Each note gets a trailing "-": "x" and "y" become "x-y-", which loadItems parses
                // back into the same two notes.
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < items.size(); i++) {
                    String item = (String) items.elementAt(i);
                    sb.append(item + "-");
                }
                saved = saveData(1, sb.toString());
            }
            if (!saved) {
                return; // the list stays on screen with its items, to be saved again
            }
            // Runs only after a successful write; the menu is shown, then the log line written.
            Display.getDisplay(GameMidlet.instance).setCurrent(MainMenu.instance);
            Logger2.log(saveLogMessage);
        }

        if (c == addCommand) {
            inputForm = new Form(inputTitle);
            // Up to 5000 characters of any kind; OK and cancel both return to the list.
            inputField = new TextField(inputLabel, null, 5000, TextField.ANY);
            inputForm.append(inputField);
            inputForm.addCommand(okCommand);
            inputForm.addCommand(cancelCommand);
            inputForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(inputForm);
        }

        if (c == deleteCommand) {
            // A value of -1 means no choice is selected.
            int pos = choices.getSelectedIndex();
            if (pos < 0) {
                return; // no selection
            }
            String picked = choices.getString(pos);
            // Removes the first note equal to the chosen text and redraws; any later duplicate
            // stays.
            for (int i = 0; i < items.size(); i++) {
                if (picked.equals((String) items.elementAt(i))) {
                    items.removeElementAt(i);
                    showList();
                    return;
                }
            }
        }

        if (c == cancelCommand) {
            showList();
        }

        if (c == okCommand) {
            String typed = inputField.getString();
            // Empty input and input containing "-" are dropped, since a "-" inside a note would
            // split it in two on the next load.
            if (!typed.equals("") && typed.indexOf("-") == -1) {
                items.addElement(typed);
            }
            showList();
            return;
        }
    }

    /**
     * The last two input bytes are a big-endian 16-bit checksum over the decoded payload. Payload
     * byte i is XORed with (i * 13) & 0xFF and with mask[(i * 7 + 3) & 0xF], then mask[i & 0xF] is
     * subtracted and the value cut to a byte; for i = 3 the mask indexes are 8 and 3.
     */
    private static String decodeString(byte[] in) {
        int outLen = in.length - 2;
        byte[] out = new byte[outLen];
        byte[] mask = {};
        for (int i = 0; i < outLen; i++) {
            int b = (in[i] & 0xFF);
            b ^= (i * 13) & 0xFF;
            b ^= (mask[(i * 7 + 3) & 0xF] & 0xFF);
            b -= (mask[i & 0xF] & 0xFF);
            out[i] = (byte)b;
        }
        // Sum kept within 16 bits: decoded bytes 2 and 5 give 2, then 2 * 31 + 5 = 67, which must
        // equal trailing bytes 0x00 and 0x43.
        int cksum = 0;
        for (int i = 0; i < outLen; i++) {
            int v = out[i] & 0xFF;
            cksum = (cksum * 31 + v) & 0xFFFF;
        }
        int expected = ((in[outLen] & 0xFF) << 8) | (in[outLen + 1] & 0xFF);
        // A mismatch or failed UTF-8 conversion returns the empty string.
        if (cksum != expected) {
            return "";
        }
        try {
            return new String(out, 0, outLen, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Has to run before any instance is made, because the constructor and loadItems read these
     * values.
     */
    private static void initStrings() {
        saveCommandLabel = decodeString(new byte[] {});
        addCommandLabel = decodeString(new byte[] {});
        deleteCommandLabel = decodeString(new byte[] {});
        cancelCommandLabel = decodeString(new byte[] {});
        listTitle = decodeString(new byte[] {});
        emptyListText = decodeString(new byte[] {});
        iconPath = decodeString(new byte[] {});
        recordStoreName = decodeString(new byte[] {});
        saveLogMessage = decodeString(new byte[] {});
        inputTitle = decodeString(new byte[] {});
        inputLabel = decodeString(new byte[] {});
        defaultData = decodeString(new byte[] {});
        charset = decodeString(new byte[] {});
    }

    static {
        // Texts first, then items, then the instance whose constructor needs both.
        initStrings();
        items = new Vector();
        instance = new NoteListScreen();
    }
}
