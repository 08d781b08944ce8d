/*
 * Edits an on/off flag and a range given by a start pair and an end pair of numbers, all held in
 * GameState. getInstance builds one shared form lazily, so its fields are filled from GameState
 * only on that first build and later keep whatever text they last held. On OK the flag and the
 * four numbers are copied into GameState, the four numbers are written to RMS as one
 * semicolon-joined record, and a summary is logged. OK and cancel both return to
 * GameCanvas2.instance.
 */
package app.game;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public final class RangeSettingsForm
extends Form
implements CommandListener {

    private static String titleText;
    private static String okLabel;
    private static String cancelLabel;
    private static String enabledOptionLabel;
    private static String firstLabel;
    private static String secondLabel;
    private static String thirdLabel;
    private static String fourthLabel;
    private static String storageKey;
    private static String summaryPrefix;
    private static String enabledSummaryPrefix;
    private static String betweenLabel;
    private static String disabledSummary;

    private final ChoiceGroup enabledGroup;

    private final TextField firstField;

    private final TextField secondField;

    private final TextField thirdField;

    private final TextField fourthField;

    private final Command okCommand = new Command(okLabel, Command.OK, 1);
    private final Command cancelCommand = new Command(cancelLabel, Command.CANCEL, 2);

    /**
     * Set by the first getInstance call and not cleared in this class, so the same form and its
     * contents are reused on every visit.
     */
    private static RangeSettingsForm instance;

    static {
        initStrings();
    }

    private RangeSettingsForm() {
        super(titleText);

        // A MULTIPLE group holding one option acts as a checkbox; option 0 selected means the
        // range is enabled.
        enabledGroup = new ChoiceGroup("", Choice.MULTIPLE,
                new String[]{enabledOptionLabel}, null);
        if (GameState.rangeEnabled) {
            enabledGroup.setSelectedIndex(0, true);
        }
        append(enabledGroup);

        // Start and end major values pass through intToText, so the -1 that parseField stores for
        // an empty field shows as blank; minor values are always shown as numbers.
        firstField = new TextField(firstLabel, intToText(GameState.rangeStartMajor), 3, TextField.NUMERIC);
        append(firstField);

        secondField = new TextField(secondLabel, String.valueOf(GameState.rangeStartMinor), 3, TextField.NUMERIC);
        append(secondField);

        thirdField = new TextField(thirdLabel, intToText(GameState.rangeEndMajor), 3, TextField.NUMERIC);
        append(thirdField);

        fourthField = new TextField(fourthLabel, String.valueOf(GameState.rangeEndMinor), 3, TextField.NUMERIC);
        append(fourthField);

        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    private static void initStrings() {
        titleText = decodeString(new byte[] {});
        okLabel = decodeString(new byte[] {});
        cancelLabel = decodeString(new byte[] {});
        enabledOptionLabel = decodeString(new byte[] {});
        firstLabel = decodeString(new byte[] {});
        secondLabel = decodeString(new byte[] {});
        thirdLabel = decodeString(new byte[] {});
        fourthLabel = decodeString(new byte[] {});
        storageKey = decodeString(new byte[] {});
        summaryPrefix = decodeString(new byte[] {});
        enabledSummaryPrefix = decodeString(new byte[] {});
        betweenLabel = decodeString(new byte[] {});
        disabledSummary = decodeString(new byte[] {});
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // Major fields keep -1 for both empty and unparsable text. For minor fields an empty
            // entry gives -1 and unparsable text gives 0, and Math.max lifts any negative to 0, so
            // a blank or -5 minor field is stored as 0.
            GameState.rangeStartMajor = parseField(firstField, -1);
            GameState.rangeStartMinor = Math.max(0, parseField(secondField, 0));
            GameState.rangeEndMajor = parseField(thirdField, -1);
            GameState.rangeEndMinor = Math.max(0, parseField(fourthField, 0));
            GameState.rangeEnabled = enabledGroup.isSelected(0);

            // The record is startMajor;startMinor;endMajor;endMinor, for example -1;0;12;30 when
            // the start major field was left empty. The enabled flag is not part of this record.
            RMS.save(storageKey,
                    GameState.rangeStartMajor + ";" + GameState.rangeStartMinor + ";"
                    + GameState.rangeEndMajor + ";" + GameState.rangeEndMinor);

            // When the flag is set, the summary holds the enabled prefix, the start pair,
            // betweenLabel, the end pair and a closing parenthesis; otherwise it holds only the
            // disabled text.
            GameState.log(summaryPrefix + (GameState.rangeEnabled
                    ? enabledSummaryPrefix + GameState.rangeStartMajor + "" + GameState.rangeStartMinor + betweenLabel
                            + GameState.rangeEndMajor + "" + GameState.rangeEndMinor + ")"
                    : disabledSummary));
        }

        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas2.instance);
    }

    private static String intToText(int value) {
        // Zero shows as "0"; only negative values become an empty field.
        return (value >= 0) ? String.valueOf(value) : "";
    }

    // An empty field yields -1; unparsable text yields the given default.
    private static int parseField(TextField field, int defaultValue) {
        try {
            String text = field.getString().trim();
            // This check comes before parseInt, because parseInt would throw on empty text and
            // return the caller's default instead of -1.
            if (text.length() == 0) {
                return -1;
            }
            return Integer.parseInt(text);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Because the form is reused, text typed before a cancel is still in its fields the next time
     * it is shown.
     */
    public static RangeSettingsForm getInstance() {
        if (instance == null) {
            instance = new RangeSettingsForm();
        }
        return instance;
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
            // A base-31 rolling hash masked to 16 bits; decoded bytes 65 and 66 give 65, then
            // 2081.
            checksum = (checksum * 31 + (decoded[i] & 0xff)) & 0xffff;
        }

        // The final two bytes form a big-endian 16-bit value, and a mismatch returns an empty
        // string.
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
