/*
 * Shows a form for editing one toggle and two small numeric settings held in static Logger2
 * fields, and stores them through RMS as one newline-separated record. getInstance caches a single
 * form built from the current Logger2 values. Either command returns to MainMenu.mainScreen and
 * drops the cache, so the next form is rebuilt from whatever Logger2 then holds. loadSettings
 * copies a stored record back into Logger2 and also clears the cache. All labels and the storage
 * key come from decodeString, called once from the static initializer.
 */
package app.strings2;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public final class ConfigForm extends Form implements CommandListener {
    /**
     * Set by initStrings in the static initializer, which runs before any instance exists, so the
     * Command field initializers and the constructor below already see these values.
     */
    private static String titleText;
    private static String saveLabel;
    private static String backLabel;
    private static String toggleLabel;
    private static String firstLabel;
    private static String secondLabel;
    private static String savedMessage;
    private static String storageKey;

    private final Command saveCommand = new Command(saveLabel, Command.OK, 1);
    private final Command backCommand = new Command(backLabel, Command.CANCEL, 2);

    private final ChoiceGroup flagGroup;
    private final TextField firstValueField;
    private final TextField secondValueField;

    /**
     * Cached form; while null, the next getInstance call builds a fresh form from the current
     * Logger2 values.
     */
    private static ConfigForm instance;

    private ConfigForm() {
        super(titleText);
        flagGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[]{toggleLabel}, null);
        if (Logger2.configFlagEnabled) {
            flagGroup.setSelectedIndex(0, true);
        }
        append(flagGroup);
        // A negative value marks an unset or unparsable setting and is shown as "0". The field
        // accepts at most 3 numeric characters.
        firstValueField = new TextField(firstLabel, Logger2.firstValue >= 0 ? String.valueOf(Logger2.firstValue) : "0", 3, TextField.NUMERIC);
        append(firstValueField);
        secondValueField = new TextField(secondLabel, Logger2.secondValue >= 0 ? String.valueOf(Logger2.secondValue) : "0", 3, TextField.NUMERIC);
        append(secondValueField);
        addCommand(saveCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public static ConfigForm getInstance() {
        if (instance == null) {
            instance = new ConfigForm();
        }
        return instance;
    }

    @Override
    public void commandAction(Command cmd, Displayable d) {
        // The back command skips saving, but both commands leave the form and clear the cache.
        if (cmd == saveCommand) {
            saveSettings();
        }
        Display.getDisplay(GameMidlet.instance).setCurrent(MainMenu.mainScreen);
        instance = null;
    }

    private void saveSettings() {
        Logger2.configFlagEnabled = flagGroup.isSelected(0);
        // Empty or non-numeric text makes parseInt throw, so a cleared field stores -1 instead of
        // aborting the save.
        try { Logger2.firstValue = Integer.parseInt(firstValueField.getString().trim()); }
        catch (Exception ignore) { Logger2.firstValue = -1; }
        try { Logger2.secondValue = Integer.parseInt(secondValueField.getString().trim()); }
        catch (Exception ignore) { Logger2.secondValue = -1; }
        // The record is flag, first and second joined by newlines, the layout loadSettings
        // expects. For example, a checked box, 12 and a bad second field give "1\n12\n-1".
        String rec = (Logger2.configFlagEnabled ? "1" : "0") + "\n" + Logger2.firstValue + "\n" + Logger2.secondValue;
        RMS.save(storageKey, rec);
        Logger2.firstIndex = -1;
        Logger2.log(savedMessage);
    }

    public static void loadSettings() {
        String rec = RMS.load(storageKey);
        // A missing or empty record leaves the current Logger2 values as they are.
        if (rec == null || rec.length() == 0) return;
        String[] parts = split(rec, "\n");
        // A record with fewer than three parts is ignored, though the cache is still cleared
        // below.
        if (parts.length >= 3) {
            Logger2.configFlagEnabled = "1".equals(parts[0]);
            try { Logger2.firstValue = Integer.parseInt(parts[1]); } catch (Exception ignore) { Logger2.firstValue = -1; }
            try { Logger2.secondValue = Integer.parseInt(parts[2]); } catch (Exception ignore) { Logger2.secondValue = -1; }
        }
        // Clearing the cached form makes the next getInstance show the loaded values.
        instance = null;
    }

    /**
     * Splits on every occurrence of sep. Empty pieces between separators are kept, but a trailing
     * empty piece is not: "1\n\n7" gives ["1","","7"] and "1\n5\n" gives ["1","5"].
     */
    private static String[] split(String text, String sep) {
        ObjectList list = new ObjectList();
        int start = 0;
        int idx;
        while ((idx = text.indexOf(sep, start)) != -1) {
            list.addElement(text.substring(start, idx));
            start = idx + sep.length();
        }
        if (start < text.length()) {
            list.addElement(text.substring(start));
        }
        String[] out = new String[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = (String)list.elementAt(i);
        }
        return out;
    }

    static {
        initStrings();
    }

    /** Decodes an encoded string; the last two bytes hold a checksum, a mismatch yields "". */
    private static String decodeString(byte[] blob) {
        // The last two bytes are the checksum, so only the bytes before them are decoded.
        int length = blob.length - 2;
        byte[] out = new byte[length];
        byte[] key = new byte[]{};

        for (int i = 0; i < length; ++i) {
            int value = blob[i] & 255;
            value ^= (i * 13) & 255;
            value ^= key[(i * 7 + 3) & 15] & 255;
            value -= key[i & 15] & 255;
            out[i] = (byte) (value & 255);
        }

        // Rolling 16-bit hash of the decoded bytes. For decoded bytes 65 and 66, check goes 65,
        // then 65*31+66 = 2081.
        int check = 0;
        for (int i = 0; i < out.length; ++i) {
            check = (check * 31 + (out[i] & 255)) & 0xFFFF;
        }

        int high = blob[blob.length - 2] & 255;
        int low = blob[blob.length - 1] & 255;
        // The stored checksum is big-endian, so a check of 2081 (0x0821) matches a high byte of 8
        // and a low byte of 33.
        if (check != (high << 8 | low)) {
            return "";
        } else {
            try {
                // Text is produced only after a checksum match, and a failed UTF-8 conversion also
                // falls back to "".
                return new String(out, 0, out.length, "UTF-8");
            } catch (Exception ignore) {
                return "";
            }
        }
    }

    private static void initStrings() {
        titleText = decodeString(new byte[]{});
        saveLabel = decodeString(new byte[]{});
        backLabel = decodeString(new byte[]{});
        toggleLabel = decodeString(new byte[]{});
        firstLabel = decodeString(new byte[]{});
        secondLabel = decodeString(new byte[]{});
        storageKey = decodeString(new byte[]{});
        savedMessage = decodeString(new byte[]{(byte) 210, (byte) 247, (byte) 206, (byte) 54, (byte) 40, (byte) 78, (byte) 58, (byte) 42,
                (byte) 238, (byte) 92, (byte) 87, (byte) 47, (byte) 134, (byte) 175, (byte) 86, (byte) 0, (byte) 81, (byte) 84, (byte) 55,
                (byte) 202, (byte) 180, (byte) 210, (byte) 242, (byte) 128, (byte) 233, (byte) 62, (byte) 192, (byte) 225});
    }

}
