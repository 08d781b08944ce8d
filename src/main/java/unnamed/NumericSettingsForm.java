/*
 * Builds a form with three numeric text fields prefilled from the shared GameState target id and
 * x/y values. On the save command it writes the parsed numbers back to GameState, persists them as
 * one semicolon-joined record through RMS and shows a confirmation. Both commands end by switching
 * the display back to the game canvas. All labels and the storage key are static strings set by
 * initStrings in the static initializer, which runs before any instance exists, so the command
 * fields can use them.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

/**
 * Form for editing the target id and its x/y values.
 */
public final class NumericSettingsForm extends Form implements CommandListener {

    private static String title;
    private static String saveLabel;
    private static String backLabel;
    private static String l1;
    private static String l2;
    private static String l3;
    private static String storageKey;
    private static String done;

    private final TextField f1;
    private final TextField f2;
    private final TextField f3;
    private final Command saveCommand = new Command(saveLabel, Command.OK, 1);
    private final Command backCommand = new Command(backLabel, Command.CANCEL, 2);

    static {
        initStrings();
    }

    public NumericSettingsForm() {
        super(title);
        // A target id of zero or below is shown as an empty field instead of a number; the id
        // field takes up to 8 digits, each coordinate up to 4.
        f1 = new TextField(l1, GameState.targetId > 0 ? String.valueOf(GameState.targetId) : "", 8, TextField.NUMERIC);
        f2 = new TextField(l2, String.valueOf(GameState.targetX), 4, TextField.NUMERIC);
        f3 = new TextField(l3, String.valueOf(GameState.targetY), 4, TextField.NUMERIC);
        append(f1);
        append(f2);
        append(f3);
        addCommand(saveCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    @Override
    public void commandAction(Command c, Displayable d) {
        if (c == saveCommand) {
            // Any field that fails to parse, including an empty one, becomes 0, so clearing the id
            // field saves id 0, which the next form shows as empty again.
            GameState.targetId = parseField(f1, 0);
            GameState.targetX = parseField(f2, 0);
            GameState.targetY = parseField(f3, 0);
            // Stored as id;x;y, so id 42 at x 3, y 7 becomes "42;3;7".
            RMS.put(storageKey, GameState.targetId + ";" + GameState.targetX + ";" + GameState.targetY);
            GameState.showMessage(done);
        }
        // Reached for both save and back, so back leaves GameState unchanged.
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    private static int parseField(TextField f, int fallback) {
        try {
            return Integer.parseInt(f.getString().trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static void initStrings() {
        title = decodeString(new byte[]{});
        saveLabel = decodeString(new byte[]{});
        backLabel = decodeString(new byte[]{});
        l1 = decodeString(new byte[]{});
        l2 = decodeString(new byte[]{});
        l3 = decodeString(new byte[]{});
        storageKey = decodeString(new byte[]{});
        done = decodeString(new byte[]{});
    }

    // The last two bytes hold a checksum; a mismatch yields an empty string.
    private static String decodeString(byte[] data) {
        int len = data.length - 2;
        byte[] pool = new byte[0];
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            out[i] = (byte) ((((data[i] & 0xff) ^ ((i * 13) & 0xff) ^ (pool[(i * 7 + 3) & 15] & 0xff))
                    - (pool[i & 15] & 0xff)) & 0xff);
        }
        int checksum = 0;
        for (int i = 0; i < len; i++) {
            // Each step multiplies by 31, adds the next decoded byte and keeps the low 16 bits:
            // decoded bytes 1 and 2 give 1, then 1*31+2 = 33, which must equal the two trailing
            // bytes read high byte first, here 0x00 0x21.
            checksum = (checksum * 31 + (out[i] & 0xff)) & 0xffff;
        }
        if (checksum != (((data[len] & 0xff) << 8) | (data[len + 1] & 0xff))) {
            return "";
        }
        try {
            return new String(out, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
