/*
 * Lets the user turn a source setting on or off and pick one of two modes for it. The fields below
 * the two choice groups depend on the mode: mode 0 shows five optional extra entries, and the
 * other mode shows one source name field. Changing the mode group swaps those fields through
 * rebuildItems. On OK the form checks what the chosen mode needs, then fills GameState, saves and
 * applies the source, and logs; a failed check logs a message and leaves the form on screen. Each
 * show call builds a fresh form, and closing it clears instance and returns to
 * GameCanvas2.instance.
 */
package app.game;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public final class SourceSelectForm
extends Form
implements CommandListener, ItemStateListener {

    private static String titleText;
    private static String okLabel;
    private static String cancelLabel;
    private static String sideGroupLabel;
    private static String sideOptionOne;
    private static String sideOptionTwo;
    private static String modeGroupLabel;
    private static String modeOneLabel;
    private static String modeTwoLabel;
    private static String fieldLabelPrefix;
    private static String sourceLabel;
    private static String noSourceMessage;
    private static String missingSourceMessage;
    private static String savedMessage;

    /**
     * An EXCLUSIVE group with two options; option 0 maps to sourceEnabled being true.
     */
    private final ChoiceGroup enabledGroup;

    private final ChoiceGroup modeGroup;

    /**
     * Only one of fields and sourceField is non-null at a time; rebuildItems sets whichever the
     * current mode uses and nulls the other.
     */
    private TextField[] fields;

    private TextField sourceField;

    private final Command okCommand = new Command(okLabel, Command.OK, 1);
    private final Command cancelCommand = new Command(cancelLabel, Command.CANCEL, 2);

    private static SourceSelectForm instance;

    static {
        initStrings();
    }

    private SourceSelectForm() {
        super(titleText);

        enabledGroup = new ChoiceGroup(sideGroupLabel,
                Choice.EXCLUSIVE,
                new String[]{ sideOptionOne, sideOptionTwo },
                null);
        enabledGroup.setSelectedIndex(GameState.sourceEnabled ? 0 : 1, true);
        append(enabledGroup);

        modeGroup = new ChoiceGroup(modeGroupLabel,
                Choice.EXCLUSIVE,
                new String[]{ modeOneLabel, modeTwoLabel },
                null);
        // Any stored mode other than 0 selects the second option.
        modeGroup.setSelectedIndex(GameState.sourceMode == 0 ? 0 : 1, true);
        append(modeGroup);

        // Both groups must already be appended, because rebuildItems keeps the first two items and
        // replaces everything after them.
        rebuildItems(GameState.sourceMode);

        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        setItemStateListener(this);
    }

    private static void initStrings() {
        titleText = decodeString(new byte[] {});
        okLabel = decodeString(new byte[] {});
        cancelLabel = decodeString(new byte[] {});
        sideGroupLabel = decodeString(new byte[] {});
        sideOptionOne = decodeString(new byte[] {});
        sideOptionTwo = decodeString(new byte[] {});
        modeGroupLabel = decodeString(new byte[] {});
        modeOneLabel = decodeString(new byte[] {});
        modeTwoLabel = decodeString(new byte[] {});
        fieldLabelPrefix = decodeString(new byte[] {});
        sourceLabel = decodeString(new byte[] {});
        noSourceMessage = decodeString(new byte[] {});
        missingSourceMessage = decodeString(new byte[] {});
        savedMessage = decodeString(new byte[] {});
    }

    public void itemStateChanged(Item item) {
        if (item == modeGroup) {
            // Rebuilding creates new fields, so text typed under the mode being left is lost.
            rebuildItems(modeGroup.getSelectedIndex());
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            GameState.sourceEnabled = enabledGroup.getSelectedIndex() == 0;
            // These two values are assigned before the checks below, so an early return leaves
            // them updated while sourceName and extraSources keep their old values.
            GameState.sourceMode = modeGroup.getSelectedIndex();

            if (GameState.sourceMode == 0) {
                Player player = Player.current();
                String name = (player != null) ? player.name : null;

                // With no current player name this returns before navigation, so the form stays on
                // screen.
                if (name == null) {
                    GameState.log(noSourceMessage);
                    return;
                }

                GameState.sourceName = name;
                GameState.extraSources.removeAllElements();
                if (fields != null) {
                    for (int i = 0; i < fields.length; i++) {
                        String value = fields[i].getString().trim();
                        // Blank entries are skipped, so the kept values move to the front; if only
                        // fields 2 and 4 hold text, extraSources ends up with two elements.
                        if (value.length() > 0) {
                            GameState.extraSources.addElement(value);
                        }
                    }
                }
            } else {
                // The other mode needs non-blank source text; the trimmed text becomes the name
                // and the extra list is cleared.
                if (sourceField == null || sourceField.getString().trim().length() == 0) {
                    GameState.log(missingSourceMessage);
                    return;
                }
                GameState.sourceName = sourceField.getString().trim();
                GameState.extraSources.removeAllElements();
            }

            // The source is saved before it is applied, after GameState already holds the new name
            // and list.
            GameState.saveSource();
            GameState.applySource();
            GameState.log(savedMessage);
        }

        // Reached on cancel and after a successful OK, so the next show builds a new form from
        // GameState.
        instance = null;
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas2.instance);
    }

    // Keeps the two choice groups and replaces the fields below them for the selected mode.
    private void rebuildItems(int mode) {
        // Items are removed from the end until only the two choice groups remain.
        while (size() > 2) {
            delete(size() - 1);
        }

        fields = null;
        sourceField = null;

        if (mode == 0) {
            fields = new TextField[5];
            for (int i = 0; i < fields.length; i++) {
                // Prefilled from the first five extraSources entries, with blanks for any slots
                // beyond the list's size.
                String value = (i < GameState.extraSources.size()) ? (String) GameState.extraSources.elementAt(i) : "";
                fields[i] = new TextField(fieldLabelPrefix + (i + 1) + ":",
                        value, 32, TextField.ANY);
                append(fields[i]);
            }
            return;
        }

        // The name is prefilled only when the stored mode is 1, so a name stored under mode 0 is
        // not offered here.
        String sourceText = (GameState.sourceName != null && GameState.sourceMode == 1) ? GameState.sourceName : "";
        sourceField = new TextField(sourceLabel, sourceText, 32, TextField.ANY);
        append(sourceField);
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
            // A base-31 rolling hash masked to 16 bits, for example 2081 for bytes 65 then 66.
            checksum = (checksum * 31 + (decoded[i] & 0xff)) & 0xffff;
        }

        // The last two bytes are read big-endian, and a hash that does not match gives an empty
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

    public static void show() {
        // Each call replaces any earlier form, so its groups and fields start from current
        // GameState.
        instance = new SourceSelectForm();
        Display.getDisplay(GameMidlet.instance).setCurrent(instance);
    }
}
