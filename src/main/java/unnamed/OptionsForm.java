/*
 * Keeps one lazily created form for a quiet-period schedule: a single checkbox for whether the
 * schedule is enabled, and four numeric fields for start hour, start minute, end hour and end
 * minute, prefilled from GameState. Saving parses the fields back into GameState, persists the
 * four numbers through RMS and shows a message summarizing the setting. Both commands return to
 * the game canvas. Hours use -1 for an unset value, which formatValue shows as an empty field and
 * parseField reads back from an empty field.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public final class OptionsForm extends Form implements CommandListener {
    /**
     * Created on the first getInstance call and reused afterwards, so the fields show GameState as
     * it was at creation and keep whatever the user last typed.
     */
    private static OptionsForm instance;
    private static String title;
    private static String saveLabel;
    private static String backLabel;
    private static String enabledOption;
    private static String sLabel;
    private static String tLabel;
    private static String uLabel;
    private static String vLabel;
    private static String storageKey;
    private static String savedMessagePrefix;
    private static String summaryPrefix;
    private static String summarySeparator;
    private static String summaryOff;

    static {
        initStrings();
    }

    private final ChoiceGroup enabledChoice;
    private final TextField valueSField;
    private final TextField valueTField;
    private final TextField valueUField;
    private final TextField valueVField;
    private final Command saveCommand = new Command(saveLabel, Command.OK, 1);
    private final Command backCommand = new Command(backLabel, Command.CANCEL, 2);

    private OptionsForm() {
        super(title);
        // A MULTIPLE group with one entry acts as a checkbox; index 0 is checked only when the
        // schedule is enabled.
        enabledChoice = new ChoiceGroup("", Choice.MULTIPLE, new String[]{enabledOption}, null);
        if (GameState.scheduleEnabled) {
            enabledChoice.setSelectedIndex(0, true);
        }
        append(enabledChoice);
        append(valueSField = new TextField(sLabel, formatValue(GameState.quietStartHour), 3, TextField.NUMERIC));
        append(valueTField = new TextField(tLabel, String.valueOf(GameState.quietStartMinute), 3, TextField.NUMERIC));
        append(valueUField = new TextField(uLabel, formatValue(GameState.quietEndHour), 3, TextField.NUMERIC));
        append(valueVField = new TextField(vLabel, String.valueOf(GameState.quietEndMinute), 3, TextField.NUMERIC));
        addCommand(saveCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public static OptionsForm getInstance() {
        if (instance == null) {
            instance = new OptionsForm();
        }
        return instance;
    }

    @Override
    public void commandAction(Command c, Displayable d) {
        if (c == saveCommand) {
            GameState.quietStartHour = parseField(valueSField, -1);
            // An empty minute field reads as -1 and a negative entry stays negative, so max clamps
            // both to 0, while hours keep -1 to mean unset.
            GameState.quietStartMinute = Math.max(0, parseField(valueTField, 0));
            GameState.quietEndHour = parseField(valueUField, -1);
            GameState.quietEndMinute = Math.max(0, parseField(valueVField, 0));
            // The enabled flag is set in GameState, but the stored record holds only start
            // hour;start minute;end hour;end minute.
            GameState.scheduleEnabled = enabledChoice.isSelected(0);
            RMS.put(storageKey, GameState.quietStartHour + ";" + GameState.quietStartMinute + ";"
                    + GameState.quietEndHour + ";" + GameState.quietEndMinute);
            // With the schedule on, the message is the saved prefix, then the summary prefix, both
            // times, the separator and a closing parenthesis; with it off, the summary-off text
            // follows the prefix instead.
            GameState.showMessage(savedMessagePrefix + (GameState.scheduleEnabled
                    ? (summaryPrefix + GameState.quietStartHour + "" + GameState.quietStartMinute + summarySeparator
                    + GameState.quietEndHour + "" + GameState.quietEndMinute + ")")
                    : summaryOff));
        }
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    // Negative values are shown as an empty field.
    private static String formatValue(int value) {
        return value >= 0 ? String.valueOf(value) : "";
    }

    // An empty field reads as -1.
    private static int parseField(TextField field, int fallback) {
        try {
            String text = field.getString().trim();
            // Only a non-numeric string reaches the fallback; an empty one gives -1 whatever the
            // fallback is, so "7" gives 7, "" gives -1 and "-" gives the fallback.
            return text.length() == 0 ? -1 : Integer.parseInt(text);
        } catch (Exception e) {
            return fallback;
        }
    }

    private static void initStrings() {
        title = decodeString(new byte[]{});
        saveLabel = decodeString(new byte[]{});
        backLabel = decodeString(new byte[]{});
        enabledOption = decodeString(new byte[]{});
        sLabel = decodeString(new byte[]{});
        tLabel = decodeString(new byte[]{});
        uLabel = decodeString(new byte[]{});
        vLabel = decodeString(new byte[]{});
        storageKey = decodeString(new byte[]{});
        savedMessagePrefix = decodeString(new byte[]{});
        summaryPrefix = decodeString(new byte[]{});
        summarySeparator = decodeString(new byte[]{});
        summaryOff = decodeString(new byte[]{});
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
            // Each step multiplies by 31, adds the next decoded byte and keeps the low 16 bits;
            // the result must equal the two trailing bytes read high byte first.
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
