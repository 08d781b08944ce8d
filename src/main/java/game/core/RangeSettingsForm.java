/*
 * Edits a daily time window kept in AutoBot: an on/off switch plus start and end hour and minute.
 * getInstance() creates the form once and returns that same object afterwards. OK stores the
 * parsed values and the switch state, writes the four numbers to RMS under storageKey and logs a
 * summary; both commands return to the game canvas. An hour of -1 marks an unset value. load()
 * restores the four numbers from the saved record.
 */
package game.core;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

public final class RangeSettingsForm extends Form implements CommandListener {
    private static String okLabel;
    private final TextField thirdField;
    private static String fourthLabel;
    /**
     * Created on the first getInstance() call and never cleared, so the form keeps its field text
     * between showings.
     */
    private static RangeSettingsForm instance;
    private final Command okCommand = new Command(okLabel, 4, 1);
    private static String title;
    private static String firstLabel;
    private static String summaryPrefix;
    private final TextField fourthField;
    /**
     * Type 3 is Command.CANCEL; cancelLabel comes from the static block, which runs before any
     * instance.
     */
    private final Command cancelCommand = new Command(cancelLabel, 3, 2);
    private static String offSummary;
    private final TextField firstField;
    private static String rangeSeparator;
    private static String storageKey;
    private static String summaryHeader;
    private static String thirdLabel;
    private static String enableOption;
    private static String cancelLabel;
    private final ChoiceGroup enableGroup;
    private static String secondLabel;
    private final TextField secondField;

    static {
        title = decodeString(new byte[]{});
        okLabel = decodeString(new byte[]{});
        cancelLabel = decodeString(new byte[]{});
        enableOption = decodeString(new byte[]{});
        firstLabel = decodeString(new byte[]{});
        secondLabel = decodeString(new byte[]{});
        thirdLabel = decodeString(new byte[]{});
        fourthLabel = decodeString(new byte[]{});
        storageKey = decodeString(new byte[]{});
        summaryHeader = decodeString(new byte[]{});
        summaryPrefix = decodeString(new byte[]{});
        rangeSeparator = decodeString(new byte[]{});
        offSummary = decodeString(new byte[]{});
    }

    private RangeSettingsForm() {
        super(title);
        // Type 2 is a multiple-choice group, so its single option acts as a checkbox;
        // isSelected(0) reads it on OK.
        enableGroup = new ChoiceGroup("", 2, new String[]{enableOption}, null);
        if (AutoBot.scheduleEnabled) {
            enableGroup.setSelectedIndex(0, true);
        }
        append(enableGroup);
        // Hours use valueOrEmpty so -1 shows blank; minutes are always shown. Each field is
        // numeric with at most 3 characters.
        append(this.firstField = new TextField(firstLabel, valueOrEmpty(AutoBot.scheduleStartHour), 3, 2));
        append(this.secondField = new TextField(secondLabel, String.valueOf(AutoBot.scheduleStartMinute), 3, 2));
        append(this.thirdField = new TextField(thirdLabel, valueOrEmpty(AutoBot.scheduleEndHour), 3, 2));
        append(this.fourthField = new TextField(fourthLabel, String.valueOf(AutoBot.scheduleEndMinute), 3, 2));
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // Blank or unparsable hours become -1.
            AutoBot.scheduleStartHour = parseField(firstField, -1);
            // A blank minute parses to -1 and the clamp turns it into 0.
            AutoBot.scheduleStartMinute = Math.max(0, parseField(secondField, 0));
            AutoBot.scheduleEndHour = parseField(thirdField, -1);
            AutoBot.scheduleEndMinute = Math.max(0, parseField(fourthField, 0));
            AutoBot.scheduleEnabled = enableGroup.isSelected(0);
            // E.g. "8;30;17;0"; the enabled flag is not part of the record.
            RMS.writeString(storageKey, AutoBot.scheduleStartHour + ";" + AutoBot.scheduleStartMinute + ";" + AutoBot.scheduleEndHour + ";" + AutoBot.scheduleEndMinute);
            // Logs the header followed by either the prefix, start values, separator, end values
            // and ")", or the off text when the switch is clear.
            AutoBot.log(new StringBuilder(summaryHeader).append(AutoBot.scheduleEnabled ? new StringBuilder(summaryPrefix).append(AutoBot.scheduleStartHour).append("").append(AutoBot.scheduleStartMinute).append(rangeSeparator).append(AutoBot.scheduleEndHour).append("").append(AutoBot.scheduleEndMinute).append(")").toString() : offSummary).toString());
        }
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    /**
     * Negative values, such as the -1 "unset" hour, show as an empty field.
     */
    private static String valueOrEmpty(int value) {
        return value >= 0 ? String.valueOf(value) : "";
    }

    // An empty field yields -1; unparsable input yields the default.
    private static int parseField(TextField textField, int defaultValue) {
        try {
            String trimmed = textField.getString().trim();
            // Callers pick the fallback: -1 for hours and 0 for minutes.
            return trimmed.length() == 0 ? -1 : Integer.parseInt(trimmed);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    // Reads back the "startHour;startMinute;endHour;endMinute" record the form saves; the switch is
    // not saved, so the window stays off until the form turns it on.
    public static void load() {
        String data = RMS.readString(storageKey);
        if (data == null) {
            return;
        }
        try {
            String[] parts = AutoBot.splitString(data, ";");
            if (parts.length == 4) {
                // All four values are parsed before any assignment, so one bad part leaves the
                // whole window unchanged.
                int startHour = Integer.parseInt(parts[0]);
                int startMinute = Integer.parseInt(parts[1]);
                int endHour = Integer.parseInt(parts[2]);
                int endMinute = Integer.parseInt(parts[3]);
                AutoBot.scheduleStartHour = startHour;
                AutoBot.scheduleStartMinute = startMinute;
                AutoBot.scheduleEndHour = endHour;
                AutoBot.scheduleEndMinute = endMinute;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Later calls reuse the first form, so fields built at that time are not refreshed from
     * AutoBot values loaded afterwards.
     */
    public static RangeSettingsForm getInstance() {
        if (instance == null) {
            instance = new RangeSettingsForm();
        }
        return instance;
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, a mismatch yields "".
    private static String decodeString(byte[] data) {
        if (data.length < 2) return "";
        int payloadLength = data.length - 2;
        byte[] decoded = new byte[payloadLength];
        byte[] key = new byte[]{};
        if (key.length == 0) return "";
        for (int index = 0; index < payloadLength; index++) {
            // Each byte is XORed with index*13 and with the key byte at (index*7+3)&15, minus the
            // key byte at index&15, truncated to 8 bits.
            decoded[index] = (byte) ((((data[index] & 255) ^ ((index * 13) & 255)) ^ (key[((index * 7) + 3) & 15] & 255)) - (key[index & 15] & 255));
        }
        int checksum = 0;
        for (int index2 = 0; index2 < payloadLength; index2++) {
            // Rolling hash with multiplier 31, masked to 16 bits and compared with the trailing
            // two bytes, high byte first.
            checksum = ((checksum * 31) + (decoded[index2] & 255)) & 65535;
        }
        if (checksum != (((data[payloadLength] & 255) << 8) | (data[payloadLength + 1] & 255))) {
            return "";
        }
        try {
            return new String(decoded, 0, payloadLength, "UTF-8");
        } catch (Exception exception) {
            return "";
        }
    }
}
