/*
 * Keeps a shared list of names, stored as one dash-joined string in record 1 of a record store,
 * and shows it in MIDP forms for editing. The static block sets the labels and store name before
 * building the single instance, whose constructor loads the names, so initStrings must run first;
 * names is initialised above that block, so it exists by then. refreshMenu builds the list form,
 * and commandAction handles its add, delete and clear commands plus the input form's OK and
 * cancel. The clear command writes the list back and returns to GameCanvas.
 */
package app.strings;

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

public final class NameListMenu implements CommandListener {
    private static NameListMenu instance;
    private ChoiceGroup choices;
    private Form listForm;
    private Form inputForm;
    private Image icon;
    private TextField nameField;
    /**
     * Shared by every instance and by containsName; holds the names in display and save order.
     */
    private static Vector names = new Vector();

    private Command clearCommand;
    private Command addCommand;
    private Command deleteCommand;
    private Command okCommand;
    private Command cancelCommand;

    private static String clearLabel;
    private static String addLabel;
    private static String deleteLabel;
    private static String cancelLabel;
    private static String listTitle;
    private static String iconPath;
    private static String storeName;
    private static String logMessage;
    private static String inputTitle;
    private static String fieldHint;
    private static String defaultList;
    private static String charset;
    static { initStrings(); instance = new NameListMenu(); }

    public NameListMenu() {
        loadNames();
        // Command types are MIDP constants: 7 EXIT, 1 SCREEN, 4 OK. clearCommand is the one that
        // saves the list and leaves it.
        clearCommand = new Command(clearLabel, 7, 1);
        addCommand = new Command(addLabel, 1, 1);
        deleteCommand = new Command(deleteLabel, 1, 2);
        okCommand = new Command("", 4, 1);
        cancelCommand = new Command(cancelLabel, 7, 1);
    }

    /**
     * Splits record 1 on "-", adding a trailing dash if missing: "ann-bob" becomes "ann-bob-" and
     * yields ann and bob. When readNames fails it returns defaultList, which matches here and
     * leaves names unchanged.
     */
    private static void loadNames() {
        String raw = readNames(1, defaultList);
        if (!raw.equals(defaultList)) {
            String delim = "-";
            Vector v = new Vector();
            String str = delim;
            if (!raw.endsWith(delim)) raw += delim;
            int start = 0;
            int pos = raw.indexOf(delim);
            for (; pos != -1; pos = raw.indexOf(str, start)) {
                v.addElement(raw.substring(start, pos));
                start = pos + str.length();
            }
            String[] out = new String[v.size()];
            v.copyInto(out);
            for (int i = 0; i < out.length; i++) names.addElement(out[i]);
        }
    }

    private static void deleteStore(String name) {
        // Any exception is ignored, so the save in commandAction still runs.
        try { RecordStore.eeleteRecordStore(name); } catch (Exception e) { }
    }

    @Override
    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == clearCommand) {
            // The store is deleted and rebuilt so record 1 is written fresh. Each name gets a
            // trailing dash, so ann and bob give "ann-bob-", which loadNames splits back the same
            // way; an empty list is saved as an empty string.
            deleteStore(storeName);
            boolean saved;
            if (names.size() <= 0) {
                saved = saveNames(1, "");
            } else {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < names.size(); i++) {
                    String s = (String) names.elementAt(i);
                    sb.append(s + "-");
                }
                saved = saveNames(1, sb.toString());
            }
            if (!saved) return; // the list stays on screen with its names, to be saved again
            Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
            AutoPlayer.log(logMessage);
        }
        if (cmd == addCommand) {
            inputForm = new Form(inputTitle);
            nameField = new TextField(fieldHint, null, 5000, 0);
            inputForm.append(nameField);
            inputForm.addCommand(okCommand);
            inputForm.addCommand(cancelCommand);
            inputForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(inputForm);
        }
        // OK and cancel come only from the input form built in the add branch, so nameField is set
        // whenever okCommand arrives.
        if (cmd != deleteCommand) {
            if (cmd == cancelCommand) refreshMenu();
            if (cmd == okCommand) {
                String name = nameField.getString();
                // Empty names and names containing "-" are dropped without notice, since a dash
                // would split into extra names on reload; either way the list form is shown again.
                if (!name.equals("") && name.indexOf("-") == -1) names.addElement(name);
                refreshMenu();
            }
        } else {
            // deleteCommand is only added to the form that holds choices, so choices is set here.
            // With nothing selected the command does nothing. Only the first name equal to the
            // selection is removed, so one of two duplicates stays.
            int idx = choices.getSelectedIndex();
            if (idx < 0) return;
            String name = choices.getString(idx);
            for (int i = 0; i < names.size(); i++) {
                if (name.equals((String) names.elementAt(i))) {
                    names.removeElementAt(i);
                    refreshMenu();
                    return;
                }
            }
        }
    }

    public static boolean containsName(String query) {
        // Only the query is passed through Assets.normalizeName; Vector.contains then compares it
        // with equals against the stored names.
        return names.contains(Assets.normalizeName(query));
    }

    /**
     * Each output byte is the input byte XOR 13 times its index XOR a key byte, minus another key
     * byte. The last two bytes of data must equal a 16-bit big-endian hash (sum * 31 + byte,
     * masked to 16 bits) of the result; otherwise, or if UTF-8 conversion fails, it returns an
     * empty string.
     */
    private static String decodeString(byte[] data) {
        int len = data.length - 2; byte[] d = new byte[len]; byte[] k = {};
        for (int i = 0; i < len; i++) d[i] = (byte)(((data[i] & 0xFF) ^ ((i*13) & 0xFF) ^ (k[(i*7+3)&0xF] & 0xFF)) - (k[i&0xF] & 0xFF) & 0xFF);
        int sum = 0; for (int i = 0; i < len; i++) sum = ((sum*31) + (d[i] & 0xFF)) & 0xFFFF;
        if (sum != (((data[len] & 0xFF) << 8) | (data[len+1] & 0xFF))) return "";
        try { return new String(d, 0, len, "UTF-8"); } catch (Exception e) { return ""; }
    }

    public final void refreshMenu() {
        // With no names the form gets only clear and add: there is no choice group and no delete
        // command.
        if (names.size() <= 0) {
            listForm = new Form(listTitle);
            listForm.addCommand(clearCommand);
            listForm.addCommand(addCommand);
            listForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
            return;
        }
        // A failed icon load keeps the previous icon, and entries are appended with it, which is
        // null if no load has succeeded.
        try { icon = Image.createImage(iconPath); } catch (Exception e) { }
        listForm = new Form(listTitle);
        // Type 1 is Choice.EXCLUSIVE, so exactly one name is selected at a time for delete.
        choices = new ChoiceGroup(null, 1);
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.elementAt(i);
            choices.append(name, icon);
        }
        listForm.append(choices);
        listForm.addCommand(clearCommand);
        listForm.addCommand(addCommand);
        listForm.addCommand(deleteCommand);
        listForm.setCommandListener(this);
        Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
    }

    /**
     * Creates the store if needed and, when it has no records, adds 1 - n empty records (one for n
     * = 0) so record 1 exists for setRecord. Returns false on any exception, and the store is
     * closed in finally.
     */
    private static boolean saveNames(int id, String data) {
        javax.microedition.rms.RecordStore rs = null;
        try {
            rs = RecordStore.epenRecordStore(storeName, true);
            int n = rs.getNumRecords();
            if (n <= 0) {
                byte[] pad = new byte[0];
                for (int i = 0; i < 1 - n; i++) rs.addRecord(pad, 0, 0);
            }
            byte[] b = data.getBytes(charset);
            rs.setRecord(1, b, 0, b.length);
            return true;
        } catch (Exception e) { return false; } finally { closeStore(rs); }
    }

    private static void closeStore(javax.microedition.rms.RecordStore rs) {
        if (rs != null) {
            try { rs.closeRecordStore(); } catch (Exception e) { }
        }
    }

    private static void initStrings() {
        clearLabel = decodeString(new byte[]{}); addLabel = decodeString(new byte[]{}); deleteLabel = decodeString(new byte[]{}); cancelLabel = decodeString(new byte[]{}); listTitle = decodeString(new byte[]{}); iconPath = decodeString(new byte[]{}); storeName = decodeString(new byte[]{}); logMessage = decodeString(new byte[]{}); inputTitle = decodeString(new byte[]{}); fieldHint = decodeString(new byte[]{}); defaultList = decodeString(new byte[]{}); charset = decodeString(new byte[]{});
    }

    /**
     * Returns record 1 converted with charset, or fallback on any exception.
     */
    private static String readNames(int id, String fallback) {
        javax.microedition.rms.RecordStore rs = null;
        try {
            rs = RecordStore.epenRecordStore(storeName, true);
            byte[] data = rs.getRecord(1);
            return new String(data, charset);
        } catch (Exception e) { return fallback; } finally { closeStore(rs); }
    }

    public static NameListMenu getInstance() {
        if (instance == null) instance = new NameListMenu();
        return instance;
    }
}
