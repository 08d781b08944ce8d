/*
 * Lets the player pick one of two modes and a name source, then writes the choice into AutoBot's
 * shared static state. The source is either a list of up to five lines, paired with the local
 * player's name, or a single custom name. show() builds a fresh form from the current AutoBot
 * values and keeps it in instance. Switching the source group rebuilds the inputs below the two
 * groups. On OK the entries are checked and stored, then AutoBot clears its saved data, saves and
 * logs. Any command that gets past the checks clears instance and returns the display to the game
 * canvas.
 */
package game.core;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

public final class NameListForm extends Form implements CommandListener, ItemStateListener {
    private static String noSelectionMessage;
    private static String modeGroupLabel;
    private static String customOption;
    private final Command backCommand;
    private TextField customNameField;
    private final ChoiceGroup sourceGroup;
    private static String secondModeOption;
    /**
     * Field initializers run inside the constructor, after the static block has set okLabel; type
     * 4 is Command.OK.
     */
    private final Command okCommand = new Command(okLabel, 4, 1);
    /**
     * Set by show() and cleared in commandAction once the form closes.
     */
    private static NameListForm instance;
    private static String backLabel;
    private static String firstModeOption;
    private final ChoiceGroup modeGroup;
    private static String listOption;
    private static String sourceGroupLabel;
    private static String okLabel;
    /**
     * rebuildFields leaves at most one of lineFields and customNameField non-null, matching the
     * selected source: 0 means lines, anything else means the custom name.
     */
    private TextField[] lineFields;
    private static String title;
    private static String lineLabelPrefix;
    private static String emptyCustomMessage;
    private static String savedMessage;
    private static String customNameLabel;

    static {
        // Runs once at class load, so every label is set before the first form or Command is
        // built.
        title = decodeString(new byte[]{});
        okLabel = decodeString(new byte[]{});
        backLabel = decodeString(new byte[]{});
        modeGroupLabel = decodeString(new byte[]{});
        firstModeOption = decodeString(new byte[]{});
        secondModeOption = decodeString(new byte[]{});
        sourceGroupLabel = decodeString(new byte[]{});
        listOption = decodeString(new byte[]{});
        customOption = decodeString(new byte[]{});
        lineLabelPrefix = decodeString(new byte[]{});
        customNameLabel = decodeString(new byte[]{});
        noSelectionMessage = decodeString(new byte[]{});
        emptyCustomMessage = decodeString(new byte[]{});
        savedMessage = decodeString(new byte[]{});
    }

    private NameListForm() {
        super(title);
        // Type 3 is Command.CANCEL in MIDP.
        backCommand = new Command(backLabel, 3, 2);
        // Type 1 makes an exclusive (radio) group; index 0 stands for enabled2 true.
        modeGroup = new ChoiceGroup(modeGroupLabel, 1, new String[]{firstModeOption, secondModeOption}, null);
        modeGroup.setSelectedIndex(AutoBot.enabled2 ? 0 : 1, true);
        append(modeGroup);
        sourceGroup = new ChoiceGroup(sourceGroupLabel, 1, new String[]{listOption, customOption}, null);
        // Any gameMode other than 0 selects the custom option, matching rebuildFields, which
        // treats every non-zero mode as custom.
        sourceGroup.setSelectedIndex(AutoBot.gameMode == 0 ? 0 : 1, true);
        append(sourceGroup);
        rebuildFields(AutoBot.gameMode);
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
        setItemStateListener(this);
    }

    public void itemStateChanged(Item item) {
        // Changes to the mode group are ignored here; it is only read on OK.
        if (item == sourceGroup) {
            // Rebuilding discards typed text; list fields are refilled from AutoBot.items, not
            // from earlier edits.
            rebuildFields(sourceGroup.getSelectedIndex());
        }
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // These two assignments come before the checks, so a rejected OK still changes them in
            // memory without saving, and the form stays shown.
            AutoBot.enabled2 = modeGroup.getSelectedIndex() == 0;
            AutoBot.gameMode = sourceGroup.getSelectedIndex();
            if (AutoBot.gameMode == 0) {
                // List mode takes its status text from the local player's name and fails if there
                // is no player or no name.
                Player player = Player.getLocal();
                if (player == null || player.name == null) {
                    AutoBot.log(noSelectionMessage);
                    return;
                }
                AutoBot.statusText = player.name;
                // Blank lines are dropped, so fields "a", "", " b " give items ["a", "b"].
                AutoBot.items.removeAllElements();
                if (lineFields != null) {
                    for (int index = 0; index < lineFields.length; index++) {
                        String trimmed = lineFields[index].getString().trim();
                        if (trimmed.length() > 0) {
                            AutoBot.items.addElement(trimmed);
                        }
                    }
                }
            } else {
                // Custom mode needs non-blank text, and the item list is emptied.
                if (customNameField == null || customNameField.getString().trim().length() == 0) {
                    AutoBot.log(emptyCustomMessage);
                    return;
                }
                AutoBot.statusText = customNameField.getString().trim();
                AutoBot.items.removeAllElements();
            }
            // Saved data is cleared before save() writes the new settings.
            AutoBot.clearSavedData();
            AutoBot.save();
            AutoBot.log(savedMessage);
        }
        // Reached after a successful OK or on the other command; the early returns above skip it,
        // so the form stays visible for correction.
        instance = null;
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    // Removes everything after the two choice groups and adds the inputs for the selected mode.
    private void rebuildFields(int mode) {
        // Items 0 and 1 are the two choice groups and are kept; everything after them is removed.
        while (size() > 2) {
            delete(size() - 1);
        }
        lineFields = null;
        this.customNameField = null;
        if (mode == 0) {
            // Five fields of up to 32 characters with no constraint (0 is TextField.ANY), filled
            // from the first five items with blanks past the end.
            lineFields = new TextField[5];
            for (int index = 0; index < 5; index++) {
                String value = index < AutoBot.items.size() ? (String) AutoBot.items.elementAt(index) : "";
                // Labels read as the prefix followed by the line number, e.g. prefix then "3:".
                lineFields[index] = new TextField(new StringBuilder(lineLabelPrefix).append(index + 1).append(":").toString(), value, 32, 0);
                append(lineFields[index]);
            }
            return;
        }
        // Prefill applies only when the stored mode is already 1, so switching from list to custom
        // shows an empty field.
        String value = AutoBot.statusText != null && AutoBot.gameMode == 1 ? AutoBot.statusText : "";
        this.customNameField = new TextField(customNameLabel, value, 32, 0);
        append(this.customNameField);
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, a mismatch yields "".
    private static String decodeString(byte[] data) {
        // The payload comes first and the last two bytes hold the checksum, so anything shorter
        // than two bytes has no payload.
        if (data.length < 2) return "";
        int payloadLength = data.length - 2;
        byte[] decoded = new byte[payloadLength];
        byte[] key = new byte[]{};
        if (key.length == 0) return "";
        for (int index = 0; index < payloadLength; index++) {
            // Each byte is XORed with the low byte of index*13 and with the key byte at
            // (index*7+3)&15, then has the key byte at index&15 subtracted; the result keeps only
            // the low 8 bits, and key positions wrap every 16.
            decoded[index] = (byte) ((((data[index] & 255) ^ ((index * 13) & 255)) ^ (key[((index * 7) + 3) & 15] & 255)) - (key[index & 15] & 255));
        }
        int checksum = 0;
        for (int index2 = 0; index2 < payloadLength; index2++) {
            // Polynomial hash with multiplier 31, kept to 16 bits by the mask.
            checksum = ((checksum * 31) + (decoded[index2] & 255)) & 65535;
        }
        // The stored checksum is big-endian: high byte first, then low byte.
        if (checksum != (((data[payloadLength] & 255) << 8) | (data[payloadLength + 1] & 255))) {
            return "";
        }
        try {
            return new String(decoded, 0, payloadLength, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static void show() {
        // A new form is built on each call, so it always starts from the current AutoBot values.
        instance = new NameListForm();
        Display.getDisplay(GameMidlet.instance).setCurrent(instance);
    }
}
