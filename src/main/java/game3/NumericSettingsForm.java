/*
 * Shows a form with three numeric text fields filled from AutoBot.targetId, targetRow and
 * targetCol, and writes the parsed values back when OK is chosen. On OK the values are joined with
 * semicolons, stored through RMS.save under storageKey and confirmed with savedMessage. Both OK
 * and Cancel then switch the display back to GameCanvas.instance. All labels are set once by the
 * static initializer through decodeString before any instance is built.
 */
package game3;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

/**
 * Form for changing the target id and coordinates.
 */
public final class NumericSettingsForm extends Form implements CommandListener {

    private static String savedMessage;
    private final TextField secondField;
    private final Command cancelCommand;
    private final Command okCommand;
    private static String firstLabel;
    private final TextField firstField;
    private static String secondLabel;
    private static String okLabel;
    private static String thirdLabel;
    private static String cancelLabel;
    private static String storageKey;
    private static String titleText;
    private final TextField thirdField;

    static {
        // Runs once at class load, so the labels and storage key are set before the constructor
        // passes titleText to the superclass.
        initStrings();
    }

    public NumericSettingsForm() {
        super(titleText);
        okCommand = new Command(okLabel, Command.OK, 1);
        cancelCommand = new Command(cancelLabel, Command.CANCEL, 2);
        // A targetId of zero or less shows as an empty field rather than "0"; the field allows up
        // to 8 digits.
        append(firstField = new TextField(firstLabel, AutoBot.targetId > 0 ? String.valueOf(AutoBot.targetId) : "", 8, TextField.NUMERIC));
        append(secondField = new TextField(secondLabel, String.valueOf(AutoBot.targetRow), 4, TextField.NUMERIC));
        append(thirdField = new TextField(thirdLabel, String.valueOf(AutoBot.targetCol), 4, TextField.NUMERIC));
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // Blank or unparseable text falls back to 0, so an empty first field stores targetId
            // 0, which the constructor later shows as blank again.
            AutoBot.targetId = parseIntField(firstField, 0);
            AutoBot.targetRow = parseIntField(secondField, 0);
            AutoBot.targetCol = parseIntField(thirdField, 0);
            // Stored as "id;row;col", for example 42;3;7.
            RMS.save(storageKey, AutoBot.targetId + ";" + AutoBot.targetRow + ";" + AutoBot.targetCol);
            AutoBot.showMessage(savedMessage);
        }
        // Reached for Cancel as well as after saving.
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    private static void initStrings() {
        titleText = decodeString(new byte[]{});
        okLabel = decodeString(new byte[]{});
        cancelLabel = decodeString(new byte[]{});
        firstLabel = decodeString(new byte[]{});
        secondLabel = decodeString(new byte[]{});
        thirdLabel = decodeString(new byte[]{});
        storageKey = decodeString(new byte[]{});
        savedMessage = decodeString(new byte[]{});
    }

    /**
     * Trims before parsing; any exception, such as from empty text or a number beyond int range,
     * returns fallback instead.
     */
    private static int parseIntField(TextField field, int fallback) {
        try {
            return Integer.parseInt(field.getString().trim());
        } catch (Exception error) {
            return fallback;
        }
    }

    /**
     * Each byte before the last two is XORed with (i*13)&255 and the key byte at (i*7+3)&15, then
     * has the key byte at i&15 subtracted, all modulo 256. A rolling hash h = h*31 + byte, kept to
     * 16 bits, must equal the big-endian value of the last two bytes. On a mismatch or a UTF-8
     * decoding failure the result is "".
     */
    private static String decodeString(byte[] data) {
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = new byte[]{};
        for (int i = 0; i < len; i++) out[i] = (byte) ((((data[i] & 255) ^ (((i * 13) & 255) ^ (key[(i * 7 + 3) & 15] & 255))) - (key[i & 15] & 255)) & 255);
        int hash = 0;
        for (int j = 0; j < len; j++) hash = ((hash * 31) + (out[j] & 255)) & 65535;
        if (hash != (((data[len] & 255) << 8) | (data[len + 1] & 255))) return "";
        try { return new String(out, 0, len, "UTF-8"); } catch (Exception error) { return ""; }
    }
}
