/*
 * Builds a form whose five numeric fields edit AutoBot.preActionCode, actionCode, skillCode,
 * repeatLimit and pendingLevel. Its labels come from a static initializer that runs before any
 * constructor. On Save it parses the fields with per-field defaults, resets repeatCount, stores a
 * semicolon-joined record under recordKey and shows savedMessage. Both commands then return the
 * display to GameCanvas.
 */
package game3;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

/**
 * Form that edits five numeric AutoBot settings and stores them.
 */
public final class SettingsForm extends Form implements CommandListener {

    private final Command saveCommand;
    private final Command backCommand;
    private final TextField levelField;
    private final TextField nameField;
    private final TextField heightField;
    private final TextField widthField;
    private final TextField cancelField;
    private static String titleText;
    private static String saveLabel;
    private static String backLabel;
    private static String levelLabel;
    private static String nameLabel;
    private static String heightLabel;
    private static String widthLabel;
    private static String cancelLabel;
    private static String recordKey;
    private static String savedMessage;

    static {
        initLabels();
    }

    public SettingsForm() {
        super(titleText);
        this.saveCommand = new Command(saveLabel, Command.OK, 1);
        this.backCommand = new Command(backLabel, Command.CANCEL, 2);
        // Negative values show as an empty field. A blank field parses back to its default, so a
        // setting of -1 survives a save unchanged.
        this.levelField = new TextField(levelLabel, intToString(AutoBot.preActionCode), 8, TextField.NUMERIC);
        this.nameField = new TextField(nameLabel, intToString(AutoBot.actionCode), 8, TextField.NUMERIC);
        this.heightField = new TextField(heightLabel, intToString(AutoBot.skillCode), 4, TextField.NUMERIC);
        this.widthField = new TextField(widthLabel, intToString(AutoBot.repeatLimit), 4, TextField.NUMERIC);
        this.cancelField = new TextField(cancelLabel, intToString(AutoBot.pendingLevel), 8, TextField.NUMERIC);
        append(this.levelField);
        append(this.nameField);
        append(this.heightField);
        append(this.widthField);
        append(this.cancelField);
        addCommand(this.saveCommand);
        addCommand(this.backCommand);
        setCommandListener(this);
    }

    private static void initLabels() {
        titleText = decodeLabel(new byte[]{});
        saveLabel = decodeLabel(new byte[]{});
        backLabel = decodeLabel(new byte[]{});
        levelLabel = decodeLabel(new byte[]{});
        nameLabel = decodeLabel(new byte[]{});
        heightLabel = decodeLabel(new byte[]{});
        widthLabel = decodeLabel(new byte[]{});
        cancelLabel = decodeLabel(new byte[]{});
        recordKey = decodeLabel(new byte[]{});
        savedMessage = decodeLabel(new byte[]{});
    }

    private static String intToString(int value) {
        if (value >= 0) {
            return String.valueOf(value);
        }
        return "";
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        if (command == this.saveCommand) {
            AutoBot.preActionCode = parseField(this.levelField, -1);
            AutoBot.actionCode = parseField(this.nameField, -1);
            AutoBot.skillCode = parseField(this.heightField, -1);
            // The repeat limit is forced to at least 1, so an entry of 0, a negative number or a
            // blank field all store 1.
            AutoBot.repeatLimit = Math.max(1, parseField(this.widthField, 1));
            AutoBot.pendingLevel = parseField(this.cancelField, 0);
            AutoBot.repeatCount = 0;
            // Record format is a leading 0 followed by the five values in field order. For
            // example, entries 12, blank, 3, 0 and blank give "0;12;-1;3;1;0".
            String record = "0;" + AutoBot.preActionCode + ";" + AutoBot.actionCode + ";" + AutoBot.skillCode + ";" + AutoBot.repeatLimit + ";" + AutoBot.pendingLevel;
            RMS.saveRecord(recordKey, record);
            AutoBot.showMessage(savedMessage);
        }
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    /**
     * Leading and trailing spaces are trimmed. Empty or non-numeric text yields defaultValue
     * rather than an exception.
     */
    private static int parseField(TextField field, int defaultValue) {
        try {
            return Integer.parseInt(field.getString().trim());
        } catch (Exception exception) {
            return defaultValue;
        }
    }

    /**
     * Decodes each byte by XORing it with an index mix and a key byte at (7i+3) mod 16, then
     * subtracting the key byte at i mod 16, modulo 256.
     */
    private static String decodeLabel(byte[] d) {
        int n = d.length - 2;                              // drop the trailing 2-byte checksum
        byte[] out = new byte[n];
        byte[] key = {};
        for (int i = 0; i < n; i++) {
            int x = (d[i] & 0xFF) ^ ((i * 13) & 0xFF);
            x ^= (key[(7 * i + 3) & 0xF] & 0xFF);
            x = (x - (key[i & 0xF] & 0xFF)) & 0xFF;
            out[i] = (byte) x;
        }
        int sum = 0;                                       // checksum over the decoded bytes
        for (int i = 0; i < n; i++) sum = (sum * 31 + (out[i] & 0xFF)) & 0xFFFF;
        // The last two input bytes hold the expected checksum, big-endian. A mismatch yields an
        // empty label.
        int exp = ((d[n] & 0xFF) << 8) | (d[n + 1] & 0xFF);
        if (sum != exp) return "";
        try { return new String(out, 0, n, "UTF-8"); } catch (Exception e) { return ""; }
    }
}
