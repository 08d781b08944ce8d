/*
 * Builds a fresh form each time show is called, with an on/off choice and a two-way source choice.
 * The source choice decides which inputs follow: five address fields prefilled from
 * GameState.inventory, or one name field. Changing the source rebuilds those inputs in place
 * through itemStateChanged and rebuildFields. Saving writes the choices into GameState, fills
 * targetName and inventory according to the mode, clears and saves the store and shows a message;
 * a failed check shows an error and keeps the form open. Leaving by back or after a successful
 * save drops the instance and returns to the game canvas.
 */
package unnamed;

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

public final class ServerChoiceForm extends Form implements CommandListener, ItemStateListener {

    private static String title;
    private static String saveLabel;
    private static String backLabel;
    private static String boolGroupLabel;
    private static String boolOptionOn;
    private static String boolOptionOff;
    private static String sourceGroupLabel;
    private static String sourceOptionA;
    private static String sourceOptionB;
    private static String addressLabelPrefix;
    private static String singleLabel;
    private static String noServerMessage;
    private static String emptyNameMessage;
    private static String done;
    /**
     * Set by show and cleared in commandAction when the form closes.
     */
    private static ServerChoiceForm instance;

    private final ChoiceGroup boolChoice;
    private final ChoiceGroup sourceChoice;

    /**
     * After rebuildFields, exactly one of customField and addressFields is non-null, matching the
     * selected source.
     */
    private TextField customField;
    private TextField[] addressFields;
    private final Command saveCommand = new Command(saveLabel, Command.OK, 1);
    private final Command backCommand = new Command(backLabel, Command.CANCEL, 2);

    static {
        initStrings();
    }

    private ServerChoiceForm() {
        super(title);
        boolChoice = new ChoiceGroup(boolGroupLabel, Choice.EXCLUSIVE,
                new String[]{boolOptionOn, boolOptionOff}, null);
        // Index 0 is the on option and index 1 the off option; save maps index 0 back to true.
        boolChoice.setSelectedIndex(GameState.optionEnabled ? 0 : 1, true);
        append(boolChoice);

        sourceChoice = new ChoiceGroup(sourceGroupLabel, Choice.EXCLUSIVE,
                new String[]{sourceOptionA, sourceOptionB}, null);
        // maxActions doubles as the source mode: 0 selects the first option and any other value
        // the second. Save stores the selected index, 0 or 1, back into it.
        sourceChoice.setSelectedIndex(GameState.maxActions == 0 ? 0 : 1, true);
        append(sourceChoice);

        rebuildFields(GameState.maxActions);
        addCommand(saveCommand);
        addCommand(backCommand);
        setCommandListener(this);
        setItemStateListener(this);
    }

    private static void initStrings() {
        title = decodeString(new byte[]{});
        saveLabel = decodeString(new byte[]{});
        backLabel = decodeString(new byte[]{});
        boolGroupLabel = decodeString(new byte[]{});
        boolOptionOn = decodeString(new byte[]{});
        boolOptionOff = decodeString(new byte[]{});
        sourceGroupLabel = decodeString(new byte[]{});
        sourceOptionA = decodeString(new byte[]{});
        sourceOptionB = decodeString(new byte[]{});
        addressLabelPrefix = decodeString(new byte[]{});
        singleLabel = decodeString(new byte[]{});
        noServerMessage = decodeString(new byte[]{});
        emptyNameMessage = decodeString(new byte[]{});
        done = decodeString(new byte[]{});
    }

    public void itemStateChanged(Item item) {
        if (item == sourceChoice) {
            // Rebuilding replaces the inputs with new fields prefilled from GameState, so text
            // typed before switching source is dropped.
            rebuildFields(sourceChoice.getSelectedIndex());
        }
    }

    @Override
    public void commandAction(Command c, Displayable d) {
        if (c == saveCommand) {
            GameState.optionEnabled = boolChoice.getSelectedIndex() == 0;
            int mode = sourceChoice.getSelectedIndex();
            GameState.maxActions = mode;
            if (mode == 0) {
                Avatar me = Avatar.current();
                // Returning here skips the navigation at the end, so the form stays on screen with
                // the message and nothing is persisted, although optionEnabled and maxActions have
                // already been changed in GameState.
                if (me == null || me.name == null) {
                    GameState.showMessage(noServerMessage);
                    return;
                }
                GameState.targetName = me.name;
                // Inventory is replaced by the trimmed, non-empty address entries in field order;
                // blank fields are skipped, so entries 1, blank, 3 save as two elements.
                GameState.inventory.removeAllElements();
                if (addressFields != null) {
                    for (int i = 0; i < addressFields.length; i++) {
                        String value = addressFields[i].getString().trim();
                        if (value.length() > 0) {
                            GameState.inventory.addElement(value);
                        }
                    }
                }
            } else {
                if (customField == null || customField.getString().trim().length() == 0) {
                    GameState.showMessage(emptyNameMessage);
                    return;
                }
                GameState.targetName = customField.getString().trim();
                GameState.inventory.removeAllElements();
            }
            GameState.clearStore();
            GameState.save();
            GameState.showMessage(done);
        }
        instance = null;
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    // Keeps the two choice groups and replaces the input fields below them.
    private void rebuildFields(int mode) {
        // The constructor appends the two choice groups first, so deleting from the end until the
        // size is 2 removes only the old input fields.
        while (size() > 2) {
            delete(size() - 1);
        }
        addressFields = null;
        customField = null;
        if (mode == 0) {
            addressFields = new TextField[5];
            for (int i = 0; i < addressFields.length; i++) {
                // Only the first five inventory entries are shown; missing ones become empty
                // fields, labelled with the prefix and the numbers 1 to 5.
                String value = i < GameState.inventory.size() ? (String) GameState.inventory.elementAt(i) : "";
                addressFields[i] = new TextField(addressLabelPrefix + (i + 1) + ":", value, 32, TextField.ANY);
                append(addressFields[i]);
            }
        } else {
            // The stored name is offered only when maxActions is 1, the mode in which it was typed
            // by hand; in mode 0 targetName holds the avatar name, and the field starts empty.
            String value = GameState.targetName != null && GameState.maxActions == 1 ? GameState.targetName : "";
            customField = new TextField(singleLabel, value, 32, TextField.ANY);
            append(customField);
        }
    }

    // The last two bytes hold a checksum; a mismatch yields an empty string.
    private static String decodeString(byte[] data) {
        int len = data.length - 2;
        byte[] pool = new byte[0];
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            out[i] = (byte) ((((data[i] & 0xff) ^ ((i * 13) & 0xff) ^ (pool[(i * 7 + 3) & 15] & 0xff))
                    - (pool[i & 15] & 0xff)) & 0xff);
        }
        int checksum = 0;
        for (int i = 0; i < len; i++) {
            checksum = (checksum * 31 + (out[i] & 0xff)) & 0xffff;
        }
        if (checksum != (((data[len] & 0xff) << 8) | (data[len + 1] & 0xff))) {
            return "";
        }
        try {
            return new String(out, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static void show() {
        // A new form is built on every call, so its fields reflect the current GameState.
        instance = new ServerChoiceForm();
        Display.getDisplay(GameMidlet.instance).setCurrent(instance);
    }
}
