/*
 * Edits three integers held in AutoBot (listCursor, listStart, listEnd) through numeric text
 * fields, and persists them as one semicolon-separated record in RMS under storageKey. A new form
 * is built for each use and shows the current values. OK parses each field, falls back to 0 on bad
 * input, writes the record and logs; both commands then return to the game canvas. load() reads
 * the same record back into AutoBot and ignores any record that is missing or malformed.
 */
package game.core;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

public final class NumericSettingsForm extends Form implements CommandListener {
    private final TextField secondField;
    private final Command cancelCommand;
    /**
     * okLabel is set by the static block below before any instance exists, so this initializer
     * sees it.
     */
    private final Command okCommand = new Command(okLabel, 4, 1);
    private final TextField thirdField;
    private final TextField firstField;

    public NumericSettingsForm() {
        super(title);
        cancelCommand = new Command(cancelLabel, 3, 2);
        // Zero or negative values show as blank; 8 characters max, and 2 is TextField.NUMERIC.
        append(firstField = new TextField(firstLabel, AutoBot.listCursor > 0 ? String.valueOf(AutoBot.listCursor) : "", 8, 2));
        append(secondField = new TextField(secondLabel, String.valueOf(AutoBot.listStart), 4, 2));
        append(thirdField = new TextField(thirdLabel, String.valueOf(AutoBot.listEnd), 4, 2));
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // Blank or unparsable input becomes 0, so a blank first field is saved as 0 and shows
            // blank again next time.
            AutoBot.listCursor = parseField(firstField, 0);
            AutoBot.listStart = parseField(secondField, 0);
            AutoBot.listEnd = parseField(thirdField, 0);
            // Stored as e.g. "1234;5;10", the layout load() expects.
            RMS.writeString(storageKey, AutoBot.listCursor + ";" + AutoBot.listStart + ";" + AutoBot.listEnd);
            AutoBot.log(savedMessage);
        }
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    // Reads back the "entity;first;second" record the form saves.
    public static void load() {
        String data = RMS.readString(storageKey);
        if (data == null) {
            return;
        }
        try {
            String[] parts = AutoBot.splitString(data, ";");
            if (parts.length == 3) {
                // All three parts are parsed before any field is assigned, so a bad part leaves
                // every value unchanged; a record with any other part count is ignored.
                int cursor = Integer.parseInt(parts[0]);
                int start = Integer.parseInt(parts[1]);
                int end = Integer.parseInt(parts[2]);
                AutoBot.listCursor = cursor;
                AutoBot.listStart = start;
                AutoBot.listEnd = end;
            }
        } catch (Exception e) {
        }
    }

    private static int parseField(TextField textField, int defaultValue) {
        try {
            // Surrounding spaces are trimmed; a number too large for int throws and yields the
            // default.
            return Integer.parseInt(textField.getString().trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    static {
        // Static initializers run in source order; the later declarations have no initializers, so
        // they keep the values set here.
        title = decodeString(new byte[]{});
        okLabel = decodeString(new byte[]{});
        cancelLabel = decodeString(new byte[]{});
        firstLabel = decodeString(new byte[]{});
        secondLabel = decodeString(new byte[]{});
        thirdLabel = decodeString(new byte[]{});
        storageKey = decodeString(new byte[]{});
        savedMessage = decodeString(new byte[]{});
    }

    private static String title;
    private static String okLabel;
    private static String cancelLabel;
    private static String firstLabel;
    private static String secondLabel;
    private static String thirdLabel;
    private static String storageKey;
    private static String savedMessage;

    // Decodes an obfuscated string; the last two bytes hold a checksum, a mismatch yields "".
    private static String decodeString(byte[] data) {
        if (data.length < 2) return "";
        int payloadLength = data.length - 2;
        byte[] decoded = new byte[payloadLength];
        byte[] key = new byte[]{};
        if (key.length == 0) return "";
        // Per-byte transform: XOR with index*13, XOR with the key byte at (index*7+3)&15, subtract
        // the key byte at index&15, truncate to a byte.
        for (int index = 0; index < payloadLength; index++) {
            decoded[index] = (byte) ((((data[index] & 255) ^ ((index * 13) & 255)) ^ (key[((index * 7) + 3) & 15] & 255)) - (key[index & 15] & 255));
        }
        int checksum = 0;
        for (int index2 = 0; index2 < payloadLength; index2++) {
            checksum = ((checksum * 31) + (decoded[index2] & 255)) & 65535;
        }
        // The last two data bytes hold the expected 16-bit checksum, high byte first.
        if (checksum != (((data[payloadLength] & 255) << 8) | (data[payloadLength + 1] & 255))) {
            return "";
        }
        try {
            return new String(decoded, 0, payloadLength, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
