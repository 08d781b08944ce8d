package app.game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

/**
 * A form of five numeric fields that edits values held statically in ScreenRegistry. The
 * constructor fills each field from its current value, leaving negative values blank; the save
 * command parses them back with fallbacks, resets modeIndex to 0, writes a semicolon-joined record
 * to storage under a decoded key and logs a decoded message. Either command then returns the
 * display to GameCanvas2. Labels and the key are decoded once in the static initializer.
 */
public final class SettingsForm extends Form implements CommandListener {
    private final TextField levelOffsetField;
    private final Command saveCommand;
    private final Command cancelCommand;
    private final TextField subIndexField;
    private final TextField yField;
    private final TextField xField;
    private final TextField attemptsField;
    private static String nextScreen;
    private static String yLabel;
    private static String xLabel;
    private static String levelOffsetLabel;
    private static String attemptsLabel;
    private static String subIndexLabel;
    private static String cancelLabel;
    private static String saveLabel;
    private static String titleText;
    private static String storageKey;

    static {
        initLabels();
    }

    public SettingsForm() {
        super(titleText);
        // In LCDUI, command type 4 is OK and 3 is CANCEL; the priorities 1 and 2 put save ahead of
        // cancel.
        saveCommand = new Command(saveLabel, 4, 1);
        cancelCommand = new Command(cancelLabel, 3, 2);

        // Constraint 2 is TextField.NUMERIC, so only an integer can be typed, with at most 8 or 4
        // characters.
        xField = new TextField(xLabel, intText(ScreenRegistry.lastSelected), 8, 2);
        yField = new TextField(yLabel, intText(ScreenRegistry.lastHitIndex), 8, 2);
        subIndexField = new TextField(subIndexLabel, intText(ScreenRegistry.lastSubIndex), 4, 2);
        attemptsField = new TextField(attemptsLabel, intText(ScreenRegistry.maxAttempts), 4, 2);
        levelOffsetField = new TextField(levelOffsetLabel, intText(ScreenRegistry.levelOffset), 8, 2);

        append(xField);
        append(yField);
        append(subIndexField);
        append(attemptsField);
        append(levelOffsetField);
        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    private static void initLabels() {
        titleText = decodeText(new byte[]{});
        saveLabel = decodeText(new byte[]{});
        cancelLabel = decodeText(new byte[]{});
        xLabel = decodeText(new byte[]{});
        yLabel = decodeText(new byte[]{});
        subIndexLabel = decodeText(new byte[]{});
        attemptsLabel = decodeText(new byte[]{});
        levelOffsetLabel = decodeText(new byte[]{});
        storageKey = decodeText(new byte[]{});
        nextScreen = decodeText(new byte[]{});
    }

    // Decodes a keyed blob; the last two bytes hold a checksum of the decoded text
    private static String decodeText(byte[] blob) {
        final int len = blob.length - 2;
        byte[] result = new byte[len];
        final byte[] keyData = new byte[]{};
        // The same three steps per byte as the activation dialog's decoder: XOR with 13i, XOR with
        // key byte (7i + 3) mod 16, subtract key byte i mod 16.
        for (int i = 0; i < len; i++) {
            byte ct = (byte) (blob[i] & 0xff);
            byte inner = (byte) ((i * 13) & 0xff);
            ct = (byte) (ct ^ inner);
            int keyIndex = (i * 7 + 3) & 0xf;
            ct = (byte) (ct ^ (keyData[keyIndex] & 0xff));
            ct = (byte) (ct - (keyData[i & 0xf] & 0xff));
            result[i] = (byte) (ct & 0xff);
        }
        int sum = 0;
        // The result is kept only if this 16-bit hash matches the last two blob bytes read
        // big-endian; otherwise the label is an empty string.
        for (int i = 0; i < len; i++) sum = (sum * 31 + (result[i] & 0xff)) & 0xffff;
        int check = 0;
        for (int i = 0; i < 2; i++) {
            check = (check << 8) | (blob[len + i] & 0xff);
        }
        if (sum != check) return "";
        try {
            return new String(result, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static String intText(int value) {
        // Pairs with parseField's -1 fallback: a field left blank is saved as -1 and shown blank
        // again next time.
        return value >= 0 ? String.valueOf(value) : "";
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            ScreenRegistry.lastSelected = parseField(xField, -1);
            ScreenRegistry.lastHitIndex = parseField(yField, -1);
            ScreenRegistry.lastSubIndex = parseField(subIndexField, -1);
            // Attempts never drop below 1, and a blank or bad entry also gives 1.
            ScreenRegistry.maxAttempts = Math.max(1, parseField(attemptsField, 1));
            ScreenRegistry.levelOffset = parseField(levelOffsetField, 0);
            ScreenRegistry.modeIndex = 0;
            // Record layout is a leading 0, then x, y, sub-index, attempts and level offset, e.g.
            // "0;5;-1;-1;3;0".
            String data = "0;" + ScreenRegistry.lastSelected + ";" + ScreenRegistry.lastHitIndex + ";" + ScreenRegistry.lastSubIndex + ";" + ScreenRegistry.maxAttempts + ";" + ScreenRegistry.levelOffset;
            RMS.save(storageKey, data);
            ScreenRegistry.log(nextScreen);
        }
        // Runs for both commands, so cancel leaves the form without saving.
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas2.instance);
    }

    private static int parseField(TextField field, int fallback) {
        try {
            // Surrounding spaces are trimmed; an empty or non-numeric string throws and yields the
            // fallback.
            return Integer.parseInt(field.getString().trim());
        } catch (Exception ex) {
            return fallback;
        }
    }
}
