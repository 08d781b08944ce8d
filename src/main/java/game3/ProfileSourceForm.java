/*
 * Builds a form that switches AutoBot on or off and chooses where its player name comes from: the
 * current Player profile plus up to five list entries, or a name typed by hand. The source choice
 * index is stored in AutoBot.pendingCount, 0 for profile and 1 for manual. refreshFields rebuilds
 * the items below the two choice groups whenever that selection changes. On OK, commandAction
 * checks the chosen source, updates playerName and ownedItems, and persists through saveState2 and
 * saveAll. A failed check shows a message and leaves the form on screen. show() builds a fresh
 * form on each call.
 */
package game3;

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

/**
 * Form for selecting the player profile source used by AutoBot.
 */
public final class ProfileSourceForm extends Form implements CommandListener, ItemStateListener {

    private static String noProfileMessage;
    private TextField[] listFields;
    private static String sourceLabel;
    private static String manualOption;
    private TextField manualField;
    private static String disabledOption;
    /**
     * This field initializer runs after super(titleText) but before the constructor body; okLabel
     * is already set by the static initializer.
     */
    private final Command okCommand = new Command(okLabel, Command.OK, 1);
    private static ProfileSourceForm instance;
    private final ChoiceGroup sourceGroup;
    private static String cancelLabel;
    private static String enabledOption;
    private final ChoiceGroup enabledGroup;
    private final Command cancelCommand;
    private static String presetOption;
    private static String sourceGroupLabel;
    private static String okLabel;
    private static String titleText;
    private static String fieldLabelPrefix;
    private static String emptyManualMessage;
    private static String savedMessage;
    private static String manualLabel;

    static {
        initStrings();
    }

    private ProfileSourceForm() {
        super(titleText);
        cancelCommand = new Command(cancelLabel, Command.CANCEL, 2);
        enabledGroup = new ChoiceGroup(sourceLabel, Choice.EXCLUSIVE, new String[]{enabledOption, disabledOption}, null);
        // Index 0 means enabled and 1 disabled, matching the read in commandAction.
        enabledGroup.setSelectedIndex(AutoBot.botRunning ? 0 : 1, true);
        append(enabledGroup);
        sourceGroup = new ChoiceGroup(sourceGroupLabel, Choice.EXCLUSIVE, new String[]{presetOption, manualOption}, null);
        // A pendingCount of 0 selects the profile source; any other value selects manual entry.
        sourceGroup.setSelectedIndex(AutoBot.pendingCount == 0 ? 0 : 1, true);
        append(sourceGroup);
        // Passes pendingCount directly, so any nonzero value builds the manual field, the same as
        // index 1.
        refreshFields(AutoBot.pendingCount);
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        // Without this, switching the source group would not call itemStateChanged, and the fields
        // would not swap.
        setItemStateListener(this);
    }

    private static void initStrings() {
        titleText = decodeString(new byte[]{});
        okLabel = decodeString(new byte[]{});
        cancelLabel = decodeString(new byte[]{});
        sourceLabel = decodeString(new byte[]{});
        enabledOption = decodeString(new byte[]{});
        disabledOption = decodeString(new byte[]{});
        sourceGroupLabel = decodeString(new byte[]{});
        presetOption = decodeString(new byte[]{});
        manualOption = decodeString(new byte[]{});
        fieldLabelPrefix = decodeString(new byte[]{});
        manualLabel = decodeString(new byte[]{});
        noProfileMessage = decodeString(new byte[]{});
        emptyManualMessage = decodeString(new byte[]{});
        savedMessage = decodeString(new byte[]{});
    }

    public void itemStateChanged(Item item) {
        // Only the source group triggers a rebuild; toggling the enabled group leaves the fields
        // as they are.
        if (item == sourceGroup) refreshFields(sourceGroup.getSelectedIndex());
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // These two assignments happen before the checks below, so they stay changed even when
            // a check returns early without saving.
            AutoBot.botRunning = enabledGroup.getSelectedIndex() == 0;
            AutoBot.pendingCount = sourceGroup.getSelectedIndex();
            if (AutoBot.pendingCount == 0) {
                Player player = Player.getCurrent();
                // Returning here skips both saving and the display switch, so the form stays
                // shown.
                if (player == null || player.name == null) {
                    AutoBot.showMessage(noProfileMessage);
                    return;
                }
                AutoBot.playerName = player.name;
                AutoBot.ownedItems.removeAllElements();
                // Blank entries are dropped, so five fields with two filled give ownedItems two
                // elements.
                if (listFields != null) {
                    for (int index = 0; index < listFields.length; index++) {
                        String text = listFields[index].getString().trim();
                        if (text.length() > 0) AutoBot.ownedItems.addElement(text);
                    }
                }
            } else {
                // A blank or whitespace-only name keeps the form open; a valid manual name also
                // clears ownedItems.
                if (manualField == null || manualField.getString().trim().length() == 0) {
                    AutoBot.showMessage(emptyManualMessage);
                    return;
                }
                AutoBot.playerName = manualField.getString().trim();
                AutoBot.ownedItems.removeAllElements();
            }
            // Both saves run only after the selected source has passed its check.
            AutoBot.saveState2();
            AutoBot.saveAll();
            AutoBot.showMessage(savedMessage);
        }
        // Cleared on both OK and Cancel; the next show() builds a new form whose fields reflect
        // the current AutoBot state.
        instance = null;
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    /**
     * Deletes every item after the first two choice groups and resets both field references. It
     * then appends either five profile fields filled from the first five ownedItems, or one manual
     * name field. The manual field is filled with playerName only when the saved source is already
     * manual (pendingCount 1), so switching from profile to manual in the form shows it empty.
     */
    private void refreshFields(int index) {
        while (size() > 2) delete(size() - 1);
        listFields = null;
        manualField = null;
        if (index == 0) {
            listFields = new TextField[5];
            for (int i1 = 0; i1 < 5; i1++) {
                String s = i1 < AutoBot.ownedItems.size() ? (String) AutoBot.ownedItems.elementAt(i1) : "";
                // Labels count from 1, so i1 = 2 gives fieldLabelPrefix followed by "3:". Each
                // field holds up to 32 characters.
                listFields[i1] = new TextField(fieldLabelPrefix + (i1 + 1) + ":", s, 32, TextField.ANY);
                append(listFields[i1]);
            }
        } else {
            String s = ("" + (AutoBot.playerName != null && AutoBot.pendingCount == 1 ? AutoBot.playerName : ""));
            manualField = new TextField(manualLabel, s, 32, TextField.ANY);
            append(manualField);
        }
    }

    /**
     * Uses the same routine as NumericSettingsForm: it reverses the per-byte key and position mix,
     * then returns "" unless the 16-bit hash matches the last two bytes.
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

    public static void show() {
        // A new form on each call, so the choice groups and fields read the current AutoBot
        // values.
        instance = new ProfileSourceForm();
        Display.getDisplay(GameMidlet.instance).setCurrent(instance);
    }
}
