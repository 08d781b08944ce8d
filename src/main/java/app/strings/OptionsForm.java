/*
 * Shows a settings form whose first checkbox, number field and id list go to RouteStore.setRoute,
 * while the other checkboxes and the timeout field go to SettingsStore. On OK, commandAction
 * checks the inputs in order and stops at the first failure, logging a message and leaving the
 * form on screen. Only when the route is accepted are the SettingsStore values assigned and saved
 * and the display returned to GameCanvas.instance. The fifth checkbox and the timeout field both
 * map onto SettingsStore.highScore, where 0 means off.
 */
package app.strings;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public class OptionsForm extends Form implements CommandListener {
    private ChoiceGroup optionsGroup;
    private TextField limitField;
    private TextField indexListField;
    private TextField timeoutField;
    private Command okCommand;
    private Command backCommand;
    private static String fifthOption;
    private static String limitLabel;
    private static String savedMessage;
    private static String invalidLimitMessage;
    private static String invalidIndexMessage;
    private static String formTitle;
    private static String hintText;
    private static String fourthOption;
    private static String okLabel;
    private static String firstOption;
    private static String indexListLabel;
    private static String thirdOption;
    private static String timeoutLabel;
    private static String backLabel;
    private static String secondOption;
    private static String optionsLabel;

    // Decodes an obfuscated string; the last two bytes hold a checksum, a mismatch yields "".
    private static String decodeString(byte[] data) {
        // data_len excludes the two trailing checksum bytes and is the length of the decoded
        // result.
        int data_len = data.length - 2;
        byte[] raw = new byte[data_len];
        byte[] key = new byte[]{};
        for (int i = 0; i < data_len; ++i) {
            int b = data[i] & 255;
            // Operator precedence reads this as (i * 13) & 255, and the key index as (i * 7 + 3) &
            // 15, so the mask fits one byte and the index stays within sixteen entries. For i = 5
            // the mask is 65 and the index is 38 & 15 = 6.
            b ^= i * 13 & 255;
            b ^= key[i * 7 + 3 & 15] & 255;
            b -= key[i & 15] & 255;
            raw[i] = (byte)(b & 255);
        }
        int csum = 0;
        for (int i = 0; i < data_len; ++i) {
            // Parsed as (csum * 31 + byte) & 65535 because + binds tighter than &, which keeps a
            // 16-bit rolling hash.
            csum = csum * 31 + (raw[i] & 255) & 65535;
        }
        // | binds looser than << and &, so this joins the high byte shifted left by eight bits
        // with the low byte.
        int stored = (data[data_len] & 255) << 8 | data[data_len + 1] & 255;
        if (csum != stored) {
            return "";
        }
        try {
            return new String(raw, 0, data_len, "UTF-8");
        }
        catch (Exception e) {
            return "";
        }
    }

    static {
        // Runs before any constructor, so formTitle and the option labels are set by the time the
        // super call and the ChoiceGroup use them.
        OptionsForm.initStrings();
    }

    public OptionsForm() {
        super(formTitle);
        // Type 2 is MULTIPLE, so the five options are independent checkboxes. Their indices 0 to 4
        // must stay in step with the isSelected calls in commandAction.
        this.optionsGroup = new ChoiceGroup(optionsLabel, 2, new String[]{firstOption, secondOption, thirdOption, fourthOption, fifthOption}, null);
        this.append(this.optionsGroup);
        this.optionsGroup.setSelectedIndex(0, RouteStore.flagEnabled);
        this.optionsGroup.setSelectedIndex(1, SettingsStore.musicOn);
        this.optionsGroup.setSelectedIndex(2, SettingsStore.vibrateOn);
        this.optionsGroup.setSelectedIndex(3, SettingsStore.tutorialDone);
        // Index 4 is checked only for a positive highScore, because 0 stands for off.
        this.optionsGroup.setSelectedIndex(4, SettingsStore.highScore > 0);
        this.limitField = new TextField(limitLabel, String.valueOf(RouteStore.targetId), 9, 2);
        this.append(this.limitField);
        // A missing or empty id list is shown as -1.
        this.indexListField = new TextField(indexListLabel, OptionsForm.joinIndices(RouteStore.routeIds), 40, 0);
        this.append(this.indexListField);
        this.append(hintText);
        // Shows 30 while the stored value is off, which matches the default used on save.
        this.timeoutField = new TextField(timeoutLabel, String.valueOf(SettingsStore.highScore > 0 ? SettingsStore.highScore : 30), 3, 2);
        this.append(this.timeoutField);
        this.addCommand(this.okCommand = new Command(okLabel, 4, 0));
        // Type 7 is EXIT. commandAction matches by identity, so the type only affects how the
        // device presents the command.
        this.addCommand(this.backCommand = new Command(backLabel, 7, 0));
        this.setCommandListener(this);
    }

    private static void initStrings() {
        formTitle = OptionsForm.decodeString(new byte[]{});
        optionsLabel = OptionsForm.decodeString(new byte[]{});
        firstOption = OptionsForm.decodeString(new byte[]{});
        secondOption = OptionsForm.decodeString(new byte[]{});
        thirdOption = OptionsForm.decodeString(new byte[]{});
        fourthOption = OptionsForm.decodeString(new byte[]{});
        fifthOption = OptionsForm.decodeString(new byte[]{});
        limitLabel = OptionsForm.decodeString(new byte[]{});
        indexListLabel = OptionsForm.decodeString(new byte[]{});
        hintText = OptionsForm.decodeString(new byte[]{});
        timeoutLabel = OptionsForm.decodeString(new byte[]{});
        okLabel = OptionsForm.decodeString(new byte[]{});
        backLabel = OptionsForm.decodeString(new byte[]{});
        invalidLimitMessage = OptionsForm.decodeString(new byte[]{});
        invalidIndexMessage = OptionsForm.decodeString(new byte[]{});
        savedMessage = OptionsForm.decodeString(new byte[]{});
    }

    /**
     * Joins with commas and no spaces: {3, 7, 12} gives "3,7,12", a single value is returned
     * alone, and null or empty gives "-1".
     */
    private static String joinIndices(int[] values) {
        if (values != null && values.length != 0) {
            StringBuffer temp = new StringBuffer();
            for (int i = 0; i < values.length; ++i) {
                if (i > 0) {
                    temp.append(",");
                }
                temp.append(values[i]);
            }
            return temp.toString();
        }
        return "-1";
    }

    @Override
    public void commandAction(Command command, Displayable d) {
        // The checks run in a fixed order, and each failure returns early with the form still
        // shown and SettingsStore untouched.
        if (command == this.okCommand) {
            int limit;
            try {
                // An empty or non-numeric limit logs invalidLimitMessage.
                limit = Integer.parseInt(this.limitField.getString().trim());
            }
            catch (Exception e) {
                AutoPlayer.log(invalidLimitMessage);
                return;
            }
            int[] ids;
            try {
                // Any exception from parseIds is reported as an index error. The text is passed to
                // it untrimmed.
                ids = RouteStore.parseIds(this.indexListField.getString());
            }
            catch (Exception e) {
                AutoPlayer.log(invalidIndexMessage);
                return;
            }
            // A false result from setRoute reuses the limit message.
            if (!RouteStore.setRoute(limit, ids, this.optionsGroup.isSelected(0))) {
                AutoPlayer.log(invalidLimitMessage);
                return;
            }
            // Reached only after setRoute accepts the route, so a rejected route leaves these
            // settings unchanged.
            SettingsStore.musicOn = this.optionsGroup.isSelected(1);
            SettingsStore.vibrateOn = this.optionsGroup.isSelected(2);
            SettingsStore.tutorialDone = this.optionsGroup.isSelected(3);
            if (!this.optionsGroup.isSelected(4)) {
                SettingsStore.highScore = 0;
            } else {
                try {
                    int timeout = Integer.parseInt(this.timeoutField.getString().trim());
                    // The accepted range is 1 to 100. A value of 0, a negative number or 150 falls
                    // back to 30, and so does unparsable text via the catch below.
                    SettingsStore.highScore = timeout > 0 && timeout <= 100 ? timeout : 30;
                }
                catch (Exception e) {
                    SettingsStore.highScore = 30;
                }
            }
            // Saved only after every SettingsStore field has been assigned.
            SettingsStore.saveState();
            AutoPlayer.log(savedMessage);
            Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
        } else if (command == this.backCommand) {
            Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
        }
    }
}
