/*
 * Builds a settings form that starts from the current AutoConfig and SettingsStore values and
 * writes edited values back to them when the user saves. The static initializer fills every label
 * and message string through decodeFormString before any instance exists, because the constructor
 * passes those strings to its items and commands. On save, commandAction checks the interval and
 * the id list first and stops at the first problem. Only after AutoConfig accepts them does it
 * copy the checkbox states and the limit into SettingsStore, persist them and return to
 * GameCanvas2.
 */
package app.game;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public class ExtraSettingsForm extends Form implements CommandListener {
    private static String titleText;
    private static String optionGroupLabel;
    private static String optionOneText;
    private static String optionTwoText;
    private static String optionThreeText;
    private static String optionFourText;
    private static String optionFiveText;
    private static String intervalLabel;
    private static String listLabel;
    private static String noteText;
    private static String maxLabel;
    private static String saveText;
    private static String backText;
    private static String invalidNumberMessage;
    private static String invalidListMessage;
    private static String savedMessage;

    private Command saveCommand;
    private Command backCommand;
    private ChoiceGroup optionGroup;
    private TextField intervalField;
    private TextField listField;
    private TextField maxField;

    public ExtraSettingsForm() {
        super(titleText);
        // The five boxes are read back by index in commandAction, so positions 0 to 4 must stay in
        // the same order here and there.
        optionGroup = new ChoiceGroup(optionGroupLabel, ChoiceGroup.MULTIPLE,
                new String[] { optionOneText, optionTwoText, optionThreeText, optionFourText, optionFiveText }, null);
        optionGroup.setSelectedIndex(0, AutoConfig.flag);
        optionGroup.setSelectedIndex(1, SettingsStore.musicOn);
        optionGroup.setSelectedIndex(2, SettingsStore.effectsOn);
        optionGroup.setSelectedIndex(3, SettingsStore.hintShown);
        // The fifth box has no field of its own: a highScore above zero counts as checked, and
        // commandAction stores 0 when the box is cleared.
        optionGroup.setSelectedIndex(4, SettingsStore.highScore > 0);
        append(optionGroup);
        intervalField = new TextField(intervalLabel, String.valueOf(AutoConfig.mapId), 9, TextField.NUMERIC);
        append(intervalField);
        // The saved ids are shown comma separated, and "-1" appears when there are none, so the
        // text can be parsed back by AutoConfig.parseIds.
        listField = new TextField(listLabel, formatIntList(AutoConfig.savedIds), 40, TextField.ANY);
        append(listField);
        append(noteText);
        // When the limit is off (highScore is 0), the field still shows 30, the same value
        // commandAction falls back to.
        int maxDefault = SettingsStore.highScore > 0 ? SettingsStore.highScore : 30;
        maxField = new TextField(maxLabel, String.valueOf(maxDefault), 3, TextField.NUMERIC);
        append(maxField);
        saveCommand = new Command(saveText, Command.OK, 0);
        addCommand(saveCommand);
        backCommand = new Command(backText, Command.EXIT, 0);
        addCommand(backCommand);
        setCommandListener(this);
    }

    private static void initStrings() {
        titleText = decodeFormString(new byte[]{});
        optionGroupLabel = decodeFormString(new byte[]{});
        optionOneText = decodeFormString(new byte[]{});
        optionTwoText = decodeFormString(new byte[]{});
        optionThreeText = decodeFormString(new byte[]{});
        optionFourText = decodeFormString(new byte[]{});
        optionFiveText = decodeFormString(new byte[]{});
        intervalLabel = decodeFormString(new byte[]{});
        listLabel = decodeFormString(new byte[]{});
        noteText = decodeFormString(new byte[]{});
        maxLabel = decodeFormString(new byte[]{});
        saveText = decodeFormString(new byte[]{});
        backText = decodeFormString(new byte[]{});
        invalidNumberMessage = decodeFormString(new byte[]{});
        invalidListMessage = decodeFormString(new byte[]{});
        savedMessage = decodeFormString(new byte[]{});
    }

    /**
     * Joins the values with commas and no spaces, for example {4, 7, 12} becomes "4,7,12"; a null
     * or empty array gives "-1".
     */
    private static String formatIntList(int[] values) {
        if (values == null || values.length == 0) {
            return "-1";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        // Any command other than save or back is ignored, and the form stays on screen.
        if (command != saveCommand) {
            if (command == backCommand) {
                Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas2.instance);
            }
            return;
        }
        // The interval and the list are parsed before any setting changes, so a bad entry logs a
        // message and leaves every stored value as it was.
        int count;
        try {
            count = Integer.parseInt(intervalField.getString().trim());
        } catch (Exception e) {
            GameLoop.log(invalidNumberMessage);
            return;
        }
        int[] values;
        try {
            values = AutoConfig.parseIds(listField.getString());
        } catch (Exception e2) {
            GameLoop.log(invalidListMessage);
            return;
        }
        // A false result from configure is reported with the same message as an unparsable number,
        // and SettingsStore is left untouched.
        if (!AutoConfig.configure(count, values, optionGroup.isSelected(0))) {
            GameLoop.log(invalidNumberMessage);
            return;
        }
        SettingsStore.musicOn = optionGroup.isSelected(1);
        SettingsStore.effectsOn = optionGroup.isSelected(2);
        SettingsStore.hintShown = optionGroup.isSelected(3);
        boolean limitEnabled = optionGroup.isSelected(4);
        // Clearing the limit box stores 0, which the constructor later reads as unchecked.
        if (!limitEnabled) {
            SettingsStore.highScore = 0;
        } else {
            try {
                int requested = Integer.parseInt(maxField.getString().trim());
                // Only 1 to 100 is kept: 45 is stored as 45, while 0, 150 or text that does not
                // parse all become 30.
                SettingsStore.highScore = (requested > 0 && requested <= 100) ? requested : 30;
            } catch (Exception e) {
                SettingsStore.highScore = 30;
            }
        }
        SettingsStore.save();
        GameLoop.log(savedMessage);
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas2.instance);
    }

    // Decodes an obfuscated UTF-8 string; the last two bytes hold a checksum, and a mismatch yields "".
    private static String decodeFormString(byte[] encoded) {
        int len = encoded.length - 2;
        byte[] data = new byte[len];
        byte[] mask = new byte[] {};
        for (int i = 0; i < len; i++) {
            // Each byte is XORed with the low byte of i*13, then XORed with mask[(i*7+3) mod 16],
            // and mask[i mod 16] is subtracted modulo 256; for i = 1 the two indexes are 10 and 1.
            int a = 0xFF & (encoded[i] & 0xFF ^ (i * 13 & 0xFF));
            int b = mask[(i * 7 + 3) & 0x0F] & 0xFF;
            int c = mask[i & 0x0F] & 0xFF;
            data[i] = (byte) (((a ^ b) - c) & 0xFF);
        }
        int hash = 0;
        for (int i = 0; i < len; i++) {
            // The checksum is a base-31 rolling hash kept to 16 bits, so the decoded bytes {1, 2}
            // give 1*31 + 2 = 33, and this is compared with the last two input bytes read high
            // byte first.
            hash = (hash * 31 + (data[i] & 0xFF)) & 0xFFFF;
        }
        int expected = ((encoded[len] & 0xFF) << 8) | (encoded[len + 1] & 0xFF);
        if (hash != expected) {
            return "";
        }
        try {
            return new String(data, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static {
        initStrings();
    }
}
