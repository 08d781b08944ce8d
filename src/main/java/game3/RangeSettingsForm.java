/*
 * Edits a maintenance window for AutoBot. The form has a checkbox for maintenanceEnabled and four
 * small numeric fields for count, maintenanceStartMinute, maintenanceEndHour and
 * maintenanceEndMinute. The form is a singleton created lazily by getInstance, so its fields are
 * filled once and later displays keep whatever was last entered. On OK the fields are parsed,
 * stored as a semicolon-separated string through RMS.save, and summarized in a message. OK and
 * Cancel both return to GameCanvas.instance.
 */
package game3;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public final class RangeSettingsForm extends Form implements CommandListener {

    private final TextField secondField;
    private static String fourthLabel;
    private static RangeSettingsForm instance;
    private final Command okCommand;
    private static String titleText;
    private static String firstLabel;
    private static String enabledSummaryPrefix;
    private final TextField fourthField;
    private final Command cancelCommand;
    private static String offSummary;
    private final TextField firstField;
    private static String rangeJoin;
    private static String storageKey;
    private static String statusPrefix;
    private static String thirdLabel;
    private static String enableOption;
    private static String cancelLabel;
    private final ChoiceGroup enableGroup;
    private static String secondLabel;
    private final TextField thirdField;

    private static String okLabel;

    static {
        initStrings();
    }

    private RangeSettingsForm() {
        super(titleText);
        okCommand = new Command(okLabel, Command.OK, 1);
        cancelCommand = new Command(cancelLabel, Command.CANCEL, 2);
        // A MULTIPLE group with one element acts as a single checkbox; commandAction reads it with
        // isSelected(0).
        enableGroup = new ChoiceGroup("", Choice.MULTIPLE, new String[]{enableOption}, null);
        if (AutoBot.maintenanceEnabled) enableGroup.setSelectedIndex(0, true);
        append(enableGroup);

        // count and maintenanceEndHour go through formatValue, so a negative value shows as blank,
        // while the minute fields show any value as a number.
        append(firstField = new TextField(firstLabel, formatValue(AutoBot.count), 3, TextField.NUMERIC));
        append(secondField = new TextField(secondLabel, String.valueOf(AutoBot.maintenanceStartMinute), 3, TextField.NUMERIC));
        append(thirdField = new TextField(thirdLabel, formatValue(AutoBot.maintenanceEndHour), 3, TextField.NUMERIC));
        append(fourthField = new TextField(fourthLabel, String.valueOf(AutoBot.maintenanceEndMinute), 3, TextField.NUMERIC));

        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    private static void initStrings() {
        titleText = decodeString(new byte[]{});
        okLabel = decodeString(new byte[]{});
        cancelLabel = decodeString(new byte[]{});
        enableOption = decodeString(new byte[]{});
        firstLabel = decodeString(new byte[]{});
        secondLabel = decodeString(new byte[]{});
        thirdLabel = decodeString(new byte[]{});
        fourthLabel = decodeString(new byte[]{});
        storageKey = decodeString(new byte[]{});
        statusPrefix = decodeString(new byte[]{});
        enabledSummaryPrefix = decodeString(new byte[]{});
        rangeJoin = decodeString(new byte[]{});
        offSummary = decodeString(new byte[]{});
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // An empty field yields -1 and bad text yields the fallback. The minutes are clamped
            // to at least 0, so blank minutes store 0 while a blank first or third field stores
            // -1.
            AutoBot.count = parseIntField(firstField, -1);
            AutoBot.maintenanceStartMinute = Math.max(0, parseIntField(secondField, 0));
            AutoBot.maintenanceEndHour = parseIntField(thirdField, -1);
            AutoBot.maintenanceEndMinute = Math.max(0, parseIntField(fourthField, 0));
            AutoBot.maintenanceEnabled = enableGroup.isSelected(0);
            // Stored as count;startMinute;endHour;endMinute, for example 22;30;6;0. The enabled
            // flag is not part of this string.
            RMS.save(storageKey, AutoBot.count + ";" + AutoBot.maintenanceStartMinute + ";" + AutoBot.maintenanceEndHour + ";" + AutoBot.maintenanceEndMinute);
            // When enabled, the message puts the four values around rangeJoin and ends with ")";
            // otherwise offSummary follows statusPrefix.
            AutoBot.showMessage(statusPrefix
                    + (AutoBot.maintenanceEnabled
                    ? enabledSummaryPrefix + AutoBot.count + "" + AutoBot.maintenanceStartMinute + rangeJoin
                    + AutoBot.maintenanceEndHour + "" + AutoBot.maintenanceEndMinute + ")"
                    : offSummary));
        }
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    /**
     * Turns negative values, including the -1 stored for a blank field, back into an empty field.
     */
    private static String formatValue(int value) {
        return value >= 0 ? String.valueOf(value) : "";
    }

    /**
     * Unlike the NumericSettingsForm version, blank text returns -1 whatever the fallback; only
     * unparseable text uses fallback.
     */
    private static int parseIntField(TextField field, int fallback) {
        try {
            String text = field.getString().trim();
            if (text.length() == 0) return -1;
            return Integer.parseInt(text);
        } catch (Exception error) {
            return fallback;
        }
    }

    /**
     * Builds the form only on the first call, because instance is never reset here; the field
     * values therefore come from AutoBot as it was at that first call.
     */
    public static RangeSettingsForm getInstance() {
        if (instance == null) instance = new RangeSettingsForm();
        return instance;
    }

    /**
     * Uses the same decoder as the other two forms: it undoes the position and key mix per byte,
     * then returns "" unless the 16-bit rolling hash matches the last two bytes.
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
