/*
 * Builds an advanced-settings form from static state in Utils and PersistentSettings, and writes
 * the edits back when the OK command fires. The constructor fills a multiple-choice group and
 * three text fields from the current values. On save, commandAction parses the interval and the
 * board list and passes them, with the first checkbox, to Utils.apply. Only if that succeeds does
 * it copy the other checkboxes and the limit into PersistentSettings, save, and return to
 * MainMenu.mainForm. Every label and message is a static string set during class initialization,
 * which the language runs before the constructor.
 */
package app.strings2;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public class AdvancedSettingsForm extends Form implements CommandListener {

    private Command saveCommand;
    private Command backCommand;

    /**
     * Indices are fixed by position: 0 is Utils.option0Enabled, 1 music, 2 vibrate, 3 hint, and 4
     * whether highScore is positive; commandAction reads the same indices, so reordering the label
     * array breaks both.
     */
    private ChoiceGroup optionGroup;
    private TextField intervalField;
    private TextField boardField;
    private TextField limitField;
    /**
     * Shared by all instances and assigned once by initStrings from the static initializer.
     */
    private static String errorMessage;
    private static String boardErrorMessage;
    private static String saveLabel;
    private static String backLabel;
    private static String titleText;
    private static String groupTitle;
    private static String option0Label;
    private static String option1Label;
    private static String option3Label;
    private static String option4Label;
    private static String option5Label;
    private static String intervalLabel;
    private static String boardLabel;
    private static String limitLabel;
    private static String separatorText;
    private static String savedMessage;

    public AdvancedSettingsForm() {
        super(titleText);

        optionGroup = new ChoiceGroup(groupTitle, Choice.MULTIPLE,
                new String[] { option0Label, option1Label, option3Label, option4Label, option5Label }, null);
        append(optionGroup);
        optionGroup.setSelectedIndex(0, Utils.option0Enabled);
        optionGroup.setSelectedIndex(1, PersistentSettings.musicEnabled);
        optionGroup.setSelectedIndex(2, PersistentSettings.vibrateEnabled);
        optionGroup.setSelectedIndex(3, PersistentSettings.hintEnabled);
        // Box 4 is derived rather than stored, for example highScore 0 leaves it unchecked and the
        // limit field then shows 30.
        optionGroup.setSelectedIndex(4, PersistentSettings.highScore > 0);

        intervalField = new TextField(intervalLabel, String.valueOf(Utils.interval), 9, TextField.NUMERIC);
        append(intervalField);

        // Shows the ids comma-separated, so {3, 7} becomes "3,7", and null or empty shows "-1".
        boardField = new TextField(boardLabel, joinInts(Utils.boardIds), 40, TextField.ANY);
        append(boardField);

        append(separatorText);
        // Shows the stored limit when it is positive, otherwise 30; three characters allow at most
        // 999.
        limitField = new TextField(limitLabel,
                String.valueOf(PersistentSettings.highScore > 0 ? PersistentSettings.highScore : 30),
                3, TextField.NUMERIC);
        append(limitField);

        saveCommand = new Command(saveLabel, Command.OK, 0);
        addCommand(saveCommand);
        backCommand = new Command(backLabel, Command.EXIT, 0);
        addCommand(backCommand);
        setCommandListener(this);
    }

    private static String joinInts(int[] values) {
        if (values == null || values.length == 0) return "-1";
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) buffer.append(",");
            buffer.append(values[i]);
        }
        return buffer.toString();
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            int interval;
            try {
                // An empty or non-numeric entry throws, which is logged, and the method returns
                // before any setting changes.
                interval = Integer.parseInt(intervalField.getString().trim());
            } catch (Exception e) {
                Logger2.log(errorMessage);
                return;
            }

            int[] boardIds;
            try {
                // Any exception from parsing the board text aborts the save, with the interval
                // already parsed but not applied.
                boardIds = Utils.parseInts(boardField.getString());
            } catch (Exception e) {
                Logger2.log(boardErrorMessage);
                return;
            }

            // A false result stops the save here, so PersistentSettings is left untouched and the
            // form stays on screen.
            boolean success = Utils.apply(interval, boardIds, optionGroup.isSelected(0));
            if (!success) {
                Logger2.log(errorMessage);
                return;
            }

            PersistentSettings.musicEnabled = optionGroup.isSelected(1);
            PersistentSettings.vibrateEnabled = optionGroup.isSelected(2);
            PersistentSettings.hintEnabled = optionGroup.isSelected(3);

            if (optionGroup.isSelected(4)) {
                try {
                    int limit = Integer.parseInt(limitField.getString().trim());
                    // Keeps the limit in 1..100, so 45 stays 45 while 0 or 150 becomes 30.
                    PersistentSettings.highScore = (limit > 0 && limit <= 100) ? limit : 30;
                } catch (Exception e) {
                    PersistentSettings.highScore = 30;
                }
            } else {
                // Zero marks the limit as off, which is why the constructor checks highScore > 0
                // for box 4.
                PersistentSettings.highScore = 0;
            }

            // Runs only after every PersistentSettings field above has been assigned, so the saved
            // state is complete.
            PersistentSettings.save();
            Logger2.log(savedMessage);
            Display.getDisplay(GameMidlet.instance).setCurrent(MainMenu.mainForm);
        } else if (command == backCommand) {
            // Back discards all edits, because nothing is written before leaving.
            Display.getDisplay(GameMidlet.instance).setCurrent(MainMenu.mainForm);
        }
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, and a mismatch yields "".
    private static String decodeText(byte[] data) {
        // Each output byte is the input XOR (idx*13) XOR the key byte at (idx*7+3)&15, minus the
        // key byte at idx&15, all mod 256; the &0xf masks keep key indices within a 16-byte key.
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = new byte[]{};
        for (int idx = 0; idx < len; idx++) {
            out[idx] = (byte) ((data[idx] & 0xff ^ idx * 13 & 0xff ^ key[idx * 7 + 3 & 0xf] & 0xff) - (key[idx & 0xf] & 0xff) & 0xff);
        }
        int hash = 0;
        for (int j = 0; j < len; j++) {
            // Masking to 16 bits on every step keeps the hash comparable with the two trailing
            // bytes.
            hash = hash * 31 + (out[j] & 0xff) & 0xffff;
        }
        // The trailing checksum is read high byte first.
        if (hash != ((data[len] & 0xff) << 8 | data[len + 1] & 0xff)) {
            return "";
        }
        try {
            return new String(out, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static {
        initStrings();
    }

    private static void initStrings() {
        titleText = decodeText(new byte[]{});
        groupTitle = decodeText(new byte[]{});
        option0Label = decodeText(new byte[]{});
        option1Label = decodeText(new byte[]{});
        option3Label = decodeText(new byte[]{});
        option4Label = decodeText(new byte[]{});
        option5Label = decodeText(new byte[]{});
        intervalLabel = decodeText(new byte[]{});
        boardLabel = decodeText(new byte[]{});
        separatorText = decodeText(new byte[]{});
        limitLabel = decodeText(new byte[]{});
        saveLabel = decodeText(new byte[]{});
        backLabel = decodeText(new byte[]{});
        errorMessage = decodeText(new byte[]{});
        boardErrorMessage = decodeText(new byte[]{});
        savedMessage = decodeText(new byte[]{});
    }
}
