/*
 * Builds an options screen that edits TargetSettings and PersistentFlags through five check boxes,
 * a numeric selected id, a comma list of target ids and a numeric limit. Labels come from the
 * static initializer through decodeString before any instance is built. On save, commandAction
 * checks the id and the list first and stops with a logged message at the first failure, leaving
 * the form showing. Only after TargetSettings.set accepts the input are the flags updated, the
 * limit clamped, PersistentFlags.saveFlags called and the game canvas shown. Back returns to the
 * canvas without saving.
 */
package game.core;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

public class OptionsForm extends Form implements CommandListener {

    private static String introLabel;

    private static String limitEnabledLabel;

    private static String countLabel;

    private static String musicLabel;

    private static String limitLabel;

    private static String savedMessage;

    private static String invalidIdListMessage;

    private static String titleText;

    private static String invalidInputMessage;

    private static String optionsLabel;

    private static String limitHint;

    private static String backLabel;

    private static String idListLabel;

    private static String autoModeLabel;

    private static String soundLabel;

    private static String saveLabel;

    private Command saveCommand;

    private TextField idListField;

    private ChoiceGroup optionGroup;

    private TextField limitField;

    private Command backCommand;

    private TextField countField;

    static {
        // Runs at class load, so titleText and the other labels are set before the constructor
        // uses them.
        initStrings();
    }

    public OptionsForm() {
        super(titleText);
        // In MIDP, Command type 4 is OK and 7 is EXIT.
        this.saveCommand = new Command(saveLabel, 4, 0);
        this.backCommand = new Command(backLabel, 7, 0);
        // Creates a MULTIPLE choice group (type 2) whose entries 0 to 4 are read back by index in
        // commandAction: auto mode, music, sound, intro seen and limit enabled.
        this.optionGroup = new ChoiceGroup(optionsLabel, 2, new String[] { autoModeLabel,
                musicLabel, soundLabel, introLabel, limitEnabledLabel }, null);
        this.optionGroup.setSelectedIndex(0, TargetSettings.autoMode);
        this.optionGroup.setSelectedIndex(1, PersistentFlags.musicOn);
        this.optionGroup.setSelectedIndex(2, PersistentFlags.sfxOn);
        this.optionGroup.setSelectedIndex(3, PersistentFlags.introSeen);
        // The limit box is ticked exactly when a positive highScore is stored, since 0 means the
        // limit is off.
        this.optionGroup.setSelectedIndex(4, PersistentFlags.highScore > 0);
        this.append(this.optionGroup);
        // Shows TargetSettings.selectedId in a numeric field of up to nine characters.
        this.countField = new TextField(countLabel, String.valueOf(TargetSettings.selectedId), 9, 2);
        this.append(this.countField);
        // Shows the target list as comma-separated text, up to 40 characters.
        this.idListField = new TextField(idListLabel, joinInts(TargetSettings.targets), 40, 0);
        this.append(this.idListField);
        this.append(limitHint);
        // Shows the stored limit when it is positive and 30 otherwise, in at most three numeric
        // characters.
        this.limitField = new TextField(limitLabel, String.valueOf(PersistentFlags.highScore > 0 ? PersistentFlags.highScore : 30), 3, 2);
        this.append(this.limitField);
        this.addCommand(this.saveCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }

    private static void initStrings() {
        titleText = game.core.OptionsForm.decodeString(new byte[0]);
        optionsLabel = game.core.OptionsForm.decodeString(new byte[0]);
        autoModeLabel = game.core.OptionsForm.decodeString(new byte[0]);
        musicLabel = game.core.OptionsForm.decodeString(new byte[0]);
        soundLabel = game.core.OptionsForm.decodeString(new byte[0]);
        introLabel = game.core.OptionsForm.decodeString(new byte[0]);
        limitEnabledLabel = game.core.OptionsForm.decodeString(new byte[0]);
        countLabel = game.core.OptionsForm.decodeString(new byte[0]);
        idListLabel = game.core.OptionsForm.decodeString(new byte[0]);
        limitHint = game.core.OptionsForm.decodeString(new byte[0]);
        limitLabel = game.core.OptionsForm.decodeString(new byte[0]);
        saveLabel = game.core.OptionsForm.decodeString(new byte[0]);
        backLabel = game.core.OptionsForm.decodeString(new byte[0]);
        invalidInputMessage = game.core.OptionsForm.decodeString(new byte[0]);
        invalidIdListMessage = game.core.OptionsForm.decodeString(new byte[0]);
        savedMessage = game.core.OptionsForm.decodeString(new byte[0]);
    }

    /**
     * Joins values with commas, so {3, 7} becomes "3,7"; a null or empty array becomes "-1".
     */
    private static String joinInts(int[] values) {
        if (values == null || values.length == 0) {
            return "-1";
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                buffer.append(",");
            }
            buffer.append(values[i]);
        }
        return buffer.toString();
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        // Only save validates and writes; back just switches the display, and any other command
        // does nothing.
        if (command == this.saveCommand) {
            int count;
            int[] ids;
            try {
                // A selected id that is empty or not an int logs invalidInputMessage and returns,
                // keeping the form on screen with nothing written.
                count = Integer.parseInt(this.countField.getString().trim());
            } catch (Exception e) {
                AutoBot.log(invalidInputMessage);
                return;
            }
            try {
                // Any exception from parseTargets on the raw text is reported with its own message
                // and also stops the save.
                ids = TargetSettings.parseTargets(this.idListField.getString());
            } catch (Exception e) {
                AutoBot.log(invalidIdListMessage);
                return;
            }
            // A false result from TargetSettings.set, given the id, the list and the auto mode
            // box, stops the save before any PersistentFlags field changes.
            if (!TargetSettings.set(count, ids, this.optionGroup.isSelected(0))) {
                AutoBot.log(invalidInputMessage);
                return;
            }
            PersistentFlags.musicOn = this.optionGroup.isSelected(1);
            PersistentFlags.sfxOn = this.optionGroup.isSelected(2);
            PersistentFlags.introSeen = this.optionGroup.isSelected(3);
            // An unticked limit box stores 0, which the constructor later reads as limit off.
            if (!this.optionGroup.isSelected(4)) {
                PersistentFlags.highScore = 0;
            } else {
                try {
                    // Reuses count for the limit. Values outside 1..100 or unparsable text store
                    // 30, so "150" and "0" both give 30, while "45" gives 45.
                    count = Integer.parseInt(this.limitField.getString().trim());
                    PersistentFlags.highScore = count > 0 && count <= 100 ? count : 30;
                } catch (Exception e) {
                    PersistentFlags.highScore = 30;
                }
            }
            // Saves the flags only on this fully checked path.
            PersistentFlags.saveFlags();
            AutoBot.log(savedMessage);
            Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
        } else if (command == this.backCommand) {
            // Leaves without saving any edits.
            Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
        }

    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, and "" is returned when it does not match.
    private static String decodeString(byte[] encoded) {
        // The input needs at least the two trailing checksum bytes.
        if (encoded.length < 2) return "";
        int length = encoded.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = {};
        if (key.length == 0) return "";

        // Each byte is XORed with (i * 13) & 0xFF and with key[(i * 7 + 3) & 0x0F], then reduced
        // by key[i & 0x0F]; for i = 1, these indexes are 10 and 1.
        for (int i = 0; i < length; i++) {
            decoded[i] = (byte) (((encoded[i] & 0xFF)
                    ^ ((i * 13) & 0xFF)
                    ^ (key[(i * 7 + 3) & 0x0F] & 0xFF))
                    - (key[i & 0x0F] & 0xFF));
        }

        // Computes a 16-bit rolling hash with multiplier 31 over the decoded bytes.
        int checksum = 0;
        for (int i = 0; i < length; i++) {
            checksum = (checksum * 31 + (decoded[i] & 0xFF)) & 0xFFFF;
        }
        // Compares the hash with the last two input bytes read big-endian; a mismatch returns an
        // empty string.
        if (checksum != (((encoded[length] & 0xFF) << 8) | (encoded[length + 1] & 0xFF))) {
            return "";
        }

        try {
            // Any encoding failure also yields an empty string.
            return new String(decoded, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

}
