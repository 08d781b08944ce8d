/*
 * Edits three AutoPlayer settings, the autoRetry flag, dailyHour and dailyMinute, through one
 * checkbox and two numeric fields, and keeps them in RMS under storageKey. Every label and the key
 * are set once by the static initializer before any instance exists. getInstance builds the form
 * on demand from the current AutoPlayer values. Any command clears the cached instance, so the
 * next getInstance rebuilds it from whatever was saved. saveSettings stores the values as
 * newline-separated text, and loadSettings uses split to parse that text back into AutoPlayer.
 */
package app.strings;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public final class GameSettingsForm extends Form implements CommandListener {

    private final TextField secondaryValueField;
    private final TextField primaryValueField;
    private final ChoiceGroup flagChoice;
    /**
     * Types 4 and 3 are the MIDP OK and CANCEL kinds; the lower priority number puts save ahead of
     * cancel. The labels are static, so they are already set when this initializer runs.
     */
    private final Command saveCommand = new Command(GameSettingsForm.saveLabel, 4, 1);
    private final Command cancelCommand = new Command(GameSettingsForm.cancelLabel, 3, 2);
    private static String storageKey;
    private static String cancelLabel;
    private static GameSettingsForm instance;
    private static String title;
    private static String saveLabel;
    private static String primaryLabel;
    private static String secondaryLabel;
    private static String flagLabel;
    private static String savedMessage;

    static {
        initStrings();
    }

    private GameSettingsForm() {
        super(title);
        // Choice type 2 is MULTIPLE, so the single entry acts as an on/off checkbox whose state is
        // read back by isSelected(0).
        flagChoice = new ChoiceGroup("", 2, new String[]{flagLabel}, null);
        if (AutoPlayer.autoRetry) {
            flagChoice.setSelectedIndex(0, true);
        }
        append(flagChoice);
        // Fields allow at most 3 characters with constraint 2 (NUMERIC). A negative stored value,
        // such as the -1 left by a failed parse, is shown as "0".
        append(primaryValueField = new TextField(primaryLabel,
                AutoPlayer.dailyHour >= 0 ? String.valueOf(AutoPlayer.dailyHour) : "0", 3, 2));
        append(secondaryValueField = new TextField(secondaryLabel,
                AutoPlayer.dailyMinute >= 0 ? String.valueOf(AutoPlayer.dailyMinute) : "0", 3, 2));
        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            saveSettings();
        }
        // Both save and cancel return to the game canvas. Dropping the instance stops cancelled
        // edits from reappearing the next time the form opens.
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
        instance = null;
    }

    private static void initStrings() {
        title = decodeString(new byte[]{});
        saveLabel = decodeString(new byte[]{});
        cancelLabel = decodeString(new byte[]{});
        flagLabel = decodeString(new byte[]{});
        primaryLabel = decodeString(new byte[]{});
        secondaryLabel = decodeString(new byte[]{});
        storageKey = decodeString(new byte[]{});
        byte[] data = new byte[28];
        data[0] = -46;
        data[1] = -9;
        data[2] = -50;
        data[3] = 54;
        data[4] = 40;
        data[5] = 78;
        data[6] = 58;
        data[7] = 42;
        data[8] = -18;
        data[9] = 92;
        data[10] = 87;
        data[11] = 47;
        data[12] = -122;
        data[13] = -81;
        data[14] = 86;
        data[16] = 81;
        data[17] = 84;
        data[18] = 55;
        data[19] = -54;
        data[20] = -76;
        data[21] = -46;
        data[22] = -14;
        data[23] = -128;
        data[24] = -23;
        data[25] = 62;
        data[26] = -64;
        data[27] = -31;
        savedMessage = decodeString(data);
    }

    /**
     * The form is built lazily. Because commandAction resets instance, each opening after a save
     * or cancel gets fresh field values.
     */
    public static GameSettingsForm getInstance() {
        if (instance == null) {
            instance = new GameSettingsForm();
        }
        return instance;
    }

    // Decodes an encoded string; the last two bytes hold a checksum, and a mismatch yields "".
    private static String decodeString(byte[] data) {
        // The checksum folds each decoded byte as checksum*31 + b, kept to 16 bits, and compares
        // it with the big-endian trailing pair. For example, decoded bytes 1 and 2 give 1, then
        // 31+2 = 33, so the trailer must be 0x00 0x21.
        int length = data.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = {};
        for (int index = 0; index < length; index++) {
            decoded[index] = (byte) ((data[index] & 0xff ^ index * 13 & 0xff ^ key[index * 7 + 3 & 0xf] & 0xff) - (key[index & 0xf] & 0xff) & 0xff);
        }
        int checksum = 0;
        for (int index = 0; index < length; index++) {
            checksum = checksum * 31 + (decoded[index] & 0xff) & 0xffff;
        }
        if (checksum != ((data[length] & 0xff) << 8 | data[length + 1] & 0xff)) {
            return "";
        }
        try {
            return new String(decoded, 0, length, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    private void saveSettings() {
        // Text that is not a number, such as empty or "ab", becomes -1 rather than failing the
        // save. The stored record for a checked box, hour 7 and minute 30 is "1\n7\n30".
        AutoPlayer.autoRetry = flagChoice.isSelected(0);
        try {
            AutoPlayer.dailyHour = Integer.parseInt(primaryValueField.getString().trim());
        } catch (Exception ex) {
            AutoPlayer.dailyHour = -1;
        }
        try {
            AutoPlayer.dailyMinute = Integer.parseInt(secondaryValueField.getString().trim());
        } catch (Exception ex) {
            AutoPlayer.dailyMinute = -1;
        }
        RMS.save(storageKey, (AutoPlayer.autoRetry ? "1" : "0") + "\n" + AutoPlayer.dailyHour + "\n" + AutoPlayer.dailyMinute);
        AutoPlayer.lastDayB = -1;
        AutoPlayer.log(savedMessage);
    }

    /**
     * Consecutive separators produce empty strings, while a trailing separator adds no piece. So
     * "1\n\n5" gives ["1","","5"], "1\n7\n" gives ["1","7"], and "" gives an empty array.
     */
    private static String[] split(String text, String separator) {
        SyncVector items = new SyncVector();
        int start;
        int index;
        for (start = 0; (index = text.indexOf(separator, start)) != -1; start = index + separator.length()) {
            items.addElement(text.substring(start, index));
        }
        if (start < text.length()) {
            items.addElement(text.substring(start));
        }
        String[] parts = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            parts[i] = (String) items.elementAt(i);
        }
        return parts;
    }

    /**
     * Nothing changes when the record is absent or empty. Fewer than three parts leaves all values
     * as they were. Unlike saveSettings, parts are not trimmed before parsing.
     */
    public static void loadSettings() {
        String stored;
        if ((stored = RMS.load(storageKey)) != null && stored.length() != 0) {
            String[] parts;
            if ((parts = split(stored, "\n")).length >= 3) {
                AutoPlayer.autoRetry = "1".equals(parts[0]);
                try {
                    AutoPlayer.dailyHour = Integer.parseInt(parts[1]);
                } catch (Exception ex) {
                    AutoPlayer.dailyHour = -1;
                }
                try {
                    AutoPlayer.dailyMinute = Integer.parseInt(parts[2]);
                } catch (Exception ex) {
                    AutoPlayer.dailyMinute = -1;
                }
            }
            // A cached form would still hold the old values, so it is dropped and getInstance
            // rebuilds it from the loaded ones.
            instance = null;
            return;
        }
    }
}
