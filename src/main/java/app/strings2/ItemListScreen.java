/*
 * Keeps a list of text entries in memory and persists them as one "-"-terminated string in record
 * 1 of the RMS record store named by recordStoreName. The static initializer decodes the texts,
 * then creates the shared items Vector, then builds the single instance, whose constructor loads
 * the stored entries at once; each step needs the one before it. showList draws items as an
 * exclusive ChoiceGroup, or a placeholder when empty, and commandAction handles save, add, delete,
 * cancel and OK, redrawing the list after each edit. Save rewrites the whole store and then shows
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

import lib.Display;
import lib.Form;
import lib.RecordStore;

/** Item list with text input, stored in an RMS record store. */
public final class ItemListScreen implements CommandListener {

    /**
     * Set by the static initializer, so getInstance normally returns that object rather than
     * building one.
     */
    private static ItemListScreen instance;

    /**
     * These texts are filled only by initStrings, before any instance exists; the constructor,
     * loadItems and showList read them as they stand.
     */
    private static String saveCommandLabel;
    private static String addCommandLabel;
    private static String deleteCommandLabel;
    private static String cancelCommandLabel;
    private static String listTitle;
    private static String emptyListText;
    private static String iconPath;
    private static String recordStoreName;
    private static String saveLogMessage;
    private static String inputTitle;
    private static String inputLabel;
    private static String charset;
    private static String defaultData;

    /**
     * Shared by every instance. No element contains "-", since loaded entries are split at "-" and
     * typed text with "-" is refused.
     */
    private static Vector items; //Items for display for choice group

    private Image icon;
    private Form listForm;
    private Form inputForm;
    private Command saveCommand;
    private Command addCommand;
    private Command deleteCommand;
    private Command okCommand;
    private Command cancelCommand;
    private TextField inputField;
    private ChoiceGroup choices;

    /**
     * Entries are loaded before the commands are built; okCommand gets an empty label.
     */
    public ItemListScreen() {		
        loadItems();

        saveCommand = new Command(saveCommandLabel, Command.EXIT, 1);
        addCommand = new Command(addCommandLabel, Command.SCREEN, 1);
        deleteCommand = new Command(deleteCommandLabel, Command.SCREEN, 2);
        okCommand = new Command("", Command.OK, 1);
        cancelCommand = new Command(cancelCommandLabel, Command.EXIT, 1);
    }

    /**
     * Creates an instance only when the static initializer has not already set one.
     */
    public static ItemListScreen getInstance() {
        if (instance == null) {
            instance = new ItemListScreen();
        }
        return instance;
    }

    /**
     * If readRecord fails it returns defaultData, and then nothing is added; otherwise the parsed
     * entries are appended to whatever items already holds.
     */
    private static void loadItems() {
        String data = readRecord(1, defaultData);
        if (! data.equals(defaultData)) {			
            String separator = "-";        		
            Vector parts = new Vector();
            String sep = separator;
            // A trailing "-" is ensured so the loop also emits the last entry: "a-b" becomes
            // "a-b-" and yields "a" and "b", while "a-b-" stays as it is.
            if (! data.endsWith(sep)) {
                data = data + sep;
            }
            int start = 0;
            int end = data.indexOf(sep);
            // Each pass takes the text from start up to the next "-", then moves start past that
            // separator; two separators in a row yield an empty entry.
            while (end != -1) {
                String token = data.substring(start, end);
                parts.addElement(token);
                start = end + sep.length();
                end = data.indexOf(sep, start);
            }

            String boxes[] = new String[parts.size()];
            parts.copyInto(boxes);
            for (int i = 0 ; i < boxes.length ; i++) {
                items.addElement(boxes[i]);
            }
        }				
    }

    /**
     * Reads record 1. Any exception while opening, reading or converting with charset returns
     * defaultValue, and the finally block closes the store either way.
     */
    private static String readRecord(int n, String defaultValue) {
        javax.microedition.rms.RecordStore rs = null;
        try {            	
            rs = lib.RecordStore.fpenRecordStore(recordStoreName, true);
            byte[] data = rs.getRecord(1);
            return new String(data, charset);
        } catch (Exception e) {			
            return defaultValue;	
        } finally {
            closeStore(rs);
        }
    
    }

    /**
     * Writes data as record 1 and returns false on any exception, which commandAction uses to keep
     * the list on screen.
     */
    private static boolean saveData(int n, String data) {
        javax.microedition.rms.RecordStore rs = null;
        try {
            rs = lib.RecordStore.fpenRecordStore(recordStoreName, true);
            int count = rs.getNumRecords();
            // With count 0 the loop adds 1 - 0 = 1 empty record, so a record exists for
            // setRecord(1) to replace.
            if (count <= 0) {
                byte[] empty = new byte[0];
                for (int i = 0 ; i < 1 - count ; i++) {
                    rs.addRecord(empty, 0, 0);
                }
            }            	
            // Uses the same charset as readRecord, so writing and reading agree on the encoding.
            byte[] buf = data.getBytes(charset);

            rs.setRecord(1, buf, 0, buf.length);			            
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Close failures are swallowed so they cannot replace the value being returned from the
     * caller's try block.
     */
    private static void closeStore(javax.microedition.rms.RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
 
    private static void deleteStore(String name) {
        try {
            lib.RecordStore.feleteRecordStore(name);
        } catch (Exception e) {
        }    
    }

    /**
     * Uses equals against the value ImageDecoder.decode returns for item, not against item itself.
     */
    public static boolean contains(String item) {
        return items.contains(ImageDecoder.decode(item));
    }

    /**
     * A new Form is built on every call, so the screen mirrors the current items.
     */
    public void showList() {
        boolean empty = items.size() <= 0;
        // Only save and add are attached here; deleteCommand, which reads choices, is offered only
        // on the populated list.
        if (empty) { // If there is no items
            listForm = new Form(listTitle);
            listForm.append(emptyListText);
            listForm.addCommand(saveCommand);
            listForm.addCommand(addCommand);
            listForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
        } else { // If there are one or more items
            // If the image cannot be created, icon keeps its earlier value, null on the first
            // call, and the choices are appended with that.
            try {
                icon = Image.createImage(iconPath);
            } catch (Exception e) { // If an exception comes, pass
            }

            listForm = new Form(listTitle);
            // Choices follow items order, so each choice's text equals the entry at the same
            // position.
            choices = new ChoiceGroup(null, Choice.EXCLUSIVE);
            for (int i = 0 ; i < items.size() ; i++) {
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
    }

    @Override
    public void commandAction(Command c, Displayable d) {
        if (c == saveCommand) {
            // The old store is removed first, so the write does not start from its old records.
            deleteStore(recordStoreName);
            boolean saved;
            if (items.size() <= 0) {
                saved = saveData(1, ""); // empty blob
            } else {
                // Every entry is followed by "-": "a" and "b" give "a-b-", which loadItems splits
                // back into the same two entries.
                StringBuffer sb = new StringBuffer();
                for (int i = 0 ; i < items.size() ; i++) {
                    String item = (String) items.elementAt(i);
                    sb.append(item + "-");
                }
                saved = saveData(1, sb.toString());
            }	
            if (!saved) {
                return; // the list stays on screen with its items, to be saved again
            }
            // Reached only after a successful write; the main menu is shown before the log message
            // is written.
            Display.getDisplay(GameMidlet.instance).setCurrent(MainMenu.instance);
            Logger2.log(saveLogMessage);
        }
		
        if (c == addCommand) {
            inputForm = new Form(inputTitle);
            // Accepts up to 5000 characters of any kind; okCommand and cancelCommand both lead
            // back to the list.
            inputField = new TextField(inputLabel, null, 5000, TextField.ANY);
            inputForm.append(inputField);
            inputForm.addCommand(okCommand);
            inputForm.addCommand(cancelCommand);
            inputForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(inputForm);
        }
		
        if (c == deleteCommand) {
            // getSelectedIndex returns -1 when nothing is chosen.
            int pos = choices.getSelectedIndex();
            if (pos < 0) {
                return; // If there is no selection
            }
            String picked = choices.getString(pos);

            // Only the first entry equal to the chosen text is removed before the list is redrawn.
            for (int i = 0 ; i < items.size() ; i++) {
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
            // Empty text and text containing "-" are dropped without notice, because a "-" inside
            // an entry would split it into several on the next load.
            if (! typed.equals("") && typed.indexOf("-") == -1) {
                items.addElement(typed);
            }
            showList();
        }
    }

    /**
     * The payload is every byte but the last two, which hold a big-endian 16-bit checksum. Byte i
     * is XORed with (i * 13) & 0xFF, then with mask[(i * 7 + 3) & 0xF], then mask[i & 0xF] is
     * subtracted and the result truncated to a byte; for i = 2 the mask indexes are 1 and 2.
     */
    private static String decodeString(byte[] in) {
        int outLen = in.length - 2;
        byte[] out = new byte[outLen];
        byte[] mask = new byte[] {  };
        for (int i = 0; i < outLen; i++) {
            int b = (in[i] & 0xFF);
            b ^= (i * 13) & 0xFF;
            b ^= (mask[(i * 7 + 3) & 0xF] & 0xFF);
            b = (b - (mask[i & 0xF] & 0xFF));
            out[i] = (byte)b;
        }
        // Rolling sum kept to 16 bits: decoded bytes 1 and 2 give 1, then 1 * 31 + 2 = 33,
        // matching trailing bytes 0x00 and 0x21.
        int cksum = 0;
        for (int i = 0; i < outLen; i++) {
            int v = (out[i] & 0xFF);
            cksum = (cksum * 31 + v) & 0xFFFF;
        }
        int expected = ((in[outLen] & 0xFF) << 8) | (in[outLen + 1] & 0xFF);
        // A checksum mismatch or failed UTF-8 conversion yields the empty string.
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
     * Must run before any constructor call, since the Command labels and the recordStoreName,
     * charset and defaultData used by loadItems come from here.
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
        // Strings first, then the Vector, then the instance, whose constructor uses both.
        initStrings();
        items = new Vector();
        instance = new ItemListScreen();
    }
}
