/*
 * Shows three numeric settings from GameState in an editable form and, on save, parses them back
 * into GameState, writes them to RMS as one semicolon-joined record and logs a message. The static
 * block sets every label before any instance exists, because the Command field initializers and
 * the constructor read those labels. Save and cancel both end by switching the display back to
 * GameCanvas2.instance.
 */
package app.game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public final class NumericSettingsForm
extends Form
implements CommandListener {

    private static String titleText;
    private static String saveLabel;
    private static String cancelLabel;
    private static String firstLabel;
    private static String secondLabel;
    private static String thirdLabel;
    private static String storageKey;
    private static String savedMessage;

    private final TextField firstField;

    private final TextField secondField;

    private final TextField thirdField;

    /**
     * These initializers run at construction, after the static block has filled the labels, so
     * each command gets its text; priority 1 ranks save ahead of cancel.
     */
    private final Command saveCommand = new Command(saveLabel, Command.OK, 1);
    private final Command cancelCommand = new Command(cancelLabel, Command.CANCEL, 2);

    static {
        initStrings();
    }

    public NumericSettingsForm() {
        super(titleText);

        // A first value of zero or less is shown as an empty field, while the other two values are
        // always shown as numbers; the first field accepts up to 8 digits and the others 4.
        firstField = new TextField(firstLabel,
                GameState.numericFirst > 0 ? String.valueOf(GameState.numericFirst) : "", 8, TextField.NUMERIC);
        append(firstField);

        secondField = new TextField(secondLabel,
                String.valueOf(GameState.numericSecond), 4, TextField.NUMERIC);
        append(secondField);

        thirdField = new TextField(thirdLabel,
                String.valueOf(GameState.numericThird), 4, TextField.NUMERIC);
        append(thirdField);

        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            // Empty or non-numeric text makes parseInt throw, so that field is stored as 0; a
            // blank first field saves 0, and the constructor then shows it blank again.
            GameState.numericFirst = parseField(firstField, 0);
            GameState.numericSecond = parseField(secondField, 0);
            GameState.numericThird = parseField(thirdField, 0);
            // The record order is first;second;third, for example 120;5;0.
            RMS.save(storageKey,
                    GameState.numericFirst + ";" + GameState.numericSecond + ";" + GameState.numericThird);
            GameState.log(savedMessage);
        }

        // Cancel also reaches this line, so it leaves GameState and storage unchanged.
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas2.instance);
    }

    private static void initStrings() {
        titleText = decodeString(new byte[] {});
        saveLabel = decodeString(new byte[] {});
        cancelLabel = decodeString(new byte[] {});
        firstLabel = decodeString(new byte[] {});
        secondLabel = decodeString(new byte[] {});
        thirdLabel = decodeString(new byte[] {});
        storageKey = decodeString(new byte[] {});
        savedMessage = decodeString(new byte[] {});
    }

    private static int parseField(TextField field, int defaultValue) {
        try {
            // Surrounding whitespace is trimmed first, and any exception from parsing falls
            // through to the default.
            return Integer.parseInt(field.getString().trim());
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum of the decoded text.
    private static String decodeString(byte[] data) {
        int length = data.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = {};

        for (int i = 0; i < length; i++) {
            int encoded = (data[i] & 0xff) ^ ((i * 13) & 0xff) ^ (key[(i * 7 + 3) & 15] & 0xff);
            decoded[i] = (byte) ((encoded - (key[i & 15] & 0xff)) & 0xff);
        }

        int checksum = 0;
        for (int i = 0; i < length; i++) {
            // A base-31 rolling hash kept to 16 bits; for decoded bytes 65 and 66 it gives 65,
            // then 65*31+66 = 2081.
            checksum = (checksum * 31 + (decoded[i] & 0xff)) & 0xffff;
        }

        // The last two bytes are read as a big-endian 16-bit value, and any mismatch with the
        // computed hash returns an empty string.
        int stored = ((data[length] & 0xff) << 8) | (data[length + 1] & 0xff);
        if (checksum != stored) {
            return "";
        }

        try {
            return new String(decoded, 0, length, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }
}
