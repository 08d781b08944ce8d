/*
 * Builds an options screen with five checkboxes and three text fields, pre-filled from
 * PersistentSettings and PrefsStore, and writes the edited values back on save. Save parses the id
 * and the index list, then hands them and checkbox 0 to PersistentSettings.configure, and only if
 * that accepts them sets the PrefsStore flags and limit, persists them and returns to GameCanvas.
 * Back returns without changing anything. All labels are static and are set once by the static
 * initializer, before any constructor can use them.
 */
package game3;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public class OptionsForm
        extends Form
        implements CommandListener {

    /**
     * Shared by every instance; assigned only in initStrings, which the static block runs before
     * the first constructor call.
     */
    private static String title;
    private static String groupTitle;
    private static String choiceLabel0;
    private static String choiceLabel1;
    private static String choiceLabel2;
    private static String choiceLabel3;
    private static String choiceLabel4;
    private static String currentIdLabel;
    private static String indexesLabel;
    private static String footerText;
    private static String limitLabel;
    private static String saveLabel;
    private static String backLabel;
    private static String invalidMessage;
    private static String parseErrorMessage;
    private static String savedMessage;

    private ChoiceGroup choiceGroup;
    private TextField currentIdField;
    private TextField indexesField;
    private TextField limitField;
    private Command saveCommand;
    private Command backCommand;

    static {
        initStrings();
    }

    /**
     * Checkbox positions 0 to 4 map to enabled, musicOn, soundOn, vibrateOn and a limit switch;
     * commandAction reads the same positions, so the two must change together.
     */
    public OptionsForm() {
        super(title);
        append(choiceGroup = new ChoiceGroup(groupTitle, Choice.MULTIPLE,
                new String[]{choiceLabel0, choiceLabel1, choiceLabel2, choiceLabel3, choiceLabel4},
                null));
        choiceGroup.setSelectedIndex(0, PersistentSettings.enabled);
        choiceGroup.setSelectedIndex(1, PrefsStore.musicOn);
        choiceGroup.setSelectedIndex(2, PrefsStore.soundOn);
        choiceGroup.setSelectedIndex(3, PrefsStore.vibrateOn);
        // No separate flag exists for the limit switch: it shows as on whenever highScore is
        // positive.
        choiceGroup.setSelectedIndex(4, PrefsStore.highScore > 0);
        // Nine numeric characters keep any positive entry at or below 999999999, inside int range.
        append(currentIdField = new TextField(currentIdLabel, String.valueOf(PersistentSettings.currentId), 9, TextField.NUMERIC));
        append(indexesField = new TextField(indexesLabel, joinIndexes(PersistentSettings.targetIds), 40, TextField.ANY));
        append(footerText);
        // A highScore of 0 means the limit is off, so the field shows 30, the same fallback that
        // save uses.
        append(limitField = new TextField(limitLabel,
                String.valueOf(PrefsStore.highScore > 0 ? PrefsStore.highScore : 30), 3, TextField.NUMERIC));
        addCommand(saveCommand = new Command(saveLabel, Command.OK, 0));
        addCommand(backCommand = new Command(backLabel, Command.EXIT, 0));
        setCommandListener(this);
    }

    /**
     * Joins the ids with commas, e.g. {4, 7, 9} gives "4,7,9"; a null or empty array gives "-1".
     */
    private static String joinIndexes(int[] ids) {
        if (ids == null || ids.length == 0) {
            return "-1";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(ids[i]);
        }
        return sb.toString();
    }

    public void commandAction(Command cmd, Displayable screen) {
        if (cmd == saveCommand) {
            int parsedId;
            int[] parsedIds;
            try {
                // Any parse failure shows invalidMessage and returns before any setting is
                // touched.
                parsedId = Integer.parseInt(currentIdField.getString().trim());
            } catch (Exception e) {
                AutoBot.showMessage(invalidMessage);
                return;
            }
            try {
                parsedIds = PersistentSettings.parseIds(indexesField.getString());
            } catch (Exception e) {
                AutoBot.showMessage(parseErrorMessage);
                return;
            }
            // configure's boolean result decides whether saving goes on; on false no PrefsStore
            // field is written.
            if (!PersistentSettings.configure(parsedId, parsedIds, choiceGroup.isSelected(0))) {
                AutoBot.showMessage(invalidMessage);
                return;
            }
            PrefsStore.musicOn = choiceGroup.isSelected(1);
            PrefsStore.soundOn = choiceGroup.isSelected(2);
            PrefsStore.vibrateOn = choiceGroup.isSelected(3);
            // Unchecking the limit switch stores 0, which the constructor reads back as off.
            if (!choiceGroup.isSelected(4)) {
                PrefsStore.highScore = 0;
            } else {
                try {
                    int limit = Integer.parseInt(limitField.getString().trim());
                    // Only 1 to 100 is kept: "45" stays 45, while "0" or "150" become 30, as does
                    // unparsable text in the catch below.
                    PrefsStore.highScore = limit > 0 && limit <= 100 ? limit : 30;
                } catch (Exception e) {
                    PrefsStore.highScore = 30;
                }
            }
            // Persisted only after all four PrefsStore fields are assigned, so the saved state
            // matches the form.
            PrefsStore.saveState();
            AutoBot.showMessage(savedMessage);
            Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
        } else if (cmd == backCommand) {
            Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
        }
    }

    /**
     * Each static label is assigned from decodeString in turn.
     */
    private static void initStrings() {
        title = decodeString(new byte[]{});
        groupTitle = decodeString(new byte[]{});
        choiceLabel0 = decodeString(new byte[]{});
        choiceLabel1 = decodeString(new byte[]{});
        choiceLabel2 = decodeString(new byte[]{});
        choiceLabel3 = decodeString(new byte[]{});
        choiceLabel4 = decodeString(new byte[]{});
        currentIdLabel = decodeString(new byte[]{});
        indexesLabel = decodeString(new byte[]{});
        footerText = decodeString(new byte[]{});
        limitLabel = decodeString(new byte[]{});
        saveLabel = decodeString(new byte[]{});
        backLabel = decodeString(new byte[]{});
        invalidMessage = decodeString(new byte[]{});
        parseErrorMessage = decodeString(new byte[]{});
        savedMessage = decodeString(new byte[]{});
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, a mismatch yields "".
    private static String decodeString(byte[] enc) {
        // The last two bytes are the checksum, so the payload is two bytes shorter than the input.
        int len = enc.length - 2;
        byte[] dec = new byte[len];
        byte[] key = {};
        for (int i = 0; i < len; i++) {
            // Each byte is XORed with (i*13)&255 and key[(i*7+3)&15], then key[i&15] is
            // subtracted, wrapping through the byte cast; for i = 2 the key indexes are 17&15 = 1
            // and 2.
            dec[i] = (byte) ((((enc[i] & 255) ^ ((i * 13) & 255)) ^ (key[(i * 7 + 3) & 15] & 255)) - (key[i & 15] & 255));
        }
        int sum = 0;
        for (int i = 0; i < len; i++) {
            // Rolling base-31 hash kept to 16 bits; payload bytes 1, 2 give 1, then 1*31+2 = 33.
            sum = (sum * 31 + (dec[i] & 255)) & 65535;
        }
        // The stored checksum is big-endian: the high byte comes first.
        if (sum != (((enc[len] & 255) << 8) | (enc[len + 1] & 255))) {
            return "";
        }
        try {
            // A decoding failure also yields "".
            return new String(dec, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
