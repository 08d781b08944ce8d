/*
 * Edits a flat set of Settings fields through two one-entry checkbox groups and seven text fields,
 * and stores them on save. The constructor seeds every widget from Settings, showing null strings
 * as empty. On save, commandAction writes each widget back, calls Settings.save and logs a
 * message. Both commands then return to MainMenu.mainForm. Numeric entries are never rejected:
 * text that does not parse falls back to a per-field default. The labels come from static strings
 * set during class initialization.
 */
package app.strings2;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public final class SettingsForm2 extends Form implements CommandListener {
    private final Command saveCommand;
    private final Command cancelCommand;
    private final ChoiceGroup autoGroup;
    private final TextField nameField;
    private final TextField addressField;
    private final TextField retryField;
    private final TextField portField;
    private final TextField delayField;
    private final TextField timeoutField;
    private final ChoiceGroup flagGroup;
    private final TextField serverField;
    private static String titleText;
    private static String autoOption;
    private static String nameLabel;
    private static String addressLabel;
    private static String retryLabel;
    private static String portLabel;
    private static String delayLabel;
    private static String timeoutLabel;
    private static String flagOption;
    private static String serverLabel;
    private static String savedMessage;
    private static String saveLabel;
    private static String cancelLabel;

    public SettingsForm2() {
        super(titleText);
        // Raw MIDP type codes: 4 is Command.OK and 3 is Command.CANCEL, with priorities 1 and 2
        // placing save first.
        saveCommand = new Command(saveLabel, 4, 1);
        cancelCommand = new Command(cancelLabel, 3, 2);
        // Type 2 is Choice.MULTIPLE; with a single entry the group acts as one checkbox.
        autoGroup = new ChoiceGroup("", 2, new String[]{autoOption}, null);
        if (Settings.musicEnabled) {
            autoGroup.setSelectedIndex(0, true);
        }
        append(autoGroup);
        // Constraint 0 is TextField.ANY and 2 is TextField.NUMERIC; the max lengths cap entries,
        // so the 3-digit fields stop at 999.
        append(nameField = new TextField(nameLabel, emptyIfNull(Settings.playerName), 32, 0));
        append(addressField = new TextField(addressLabel, emptyIfNull(Settings.petIds), 200, 0));
        append(retryField = new TextField(retryLabel, String.valueOf(Settings.coinCount), 3, 2));
        append(portField = new TextField(portLabel, String.valueOf(Settings.gemCount), 3, 2));
        append(delayField = new TextField(delayLabel, String.valueOf(Settings.maxSlots), 5, 2));
        append(timeoutField = new TextField(timeoutLabel, String.valueOf(Settings.soundLevel), 5, 2));
        flagGroup = new ChoiceGroup("", 2, new String[]{flagOption}, null);
        if (Settings.vibrationEnabled) {
            flagGroup.setSelectedIndex(0, true);
        }
        append(flagGroup);
        append(serverField = new TextField(serverLabel, emptyIfNull(Settings.heroIds), 200, 0));
        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    private static String emptyIfNull(String s) {
        // Keeps TextFields and the saved form consistent by turning a missing value into an empty
        // string.
        return s == null ? "" : s;
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            Settings.musicEnabled = autoGroup.isSelected(0);
            Settings.vibrationEnabled = flagGroup.isSelected(0);
            // Strings are trimmed before storing, so surrounding spaces typed by the user are
            // dropped.
            Settings.playerName = nameField.getString().trim();
            Settings.petIds = addressField.getString().trim();
            Settings.heroIds = serverField.getString().trim();
            // The defaults differ per field: an empty delay field stores maxSlots as 22, an empty
            // timeout field stores soundLevel as 1, and the other two store 0.
            Settings.coinCount = parseIntOr(retryField, 0);
            Settings.gemCount = parseIntOr(portField, 0);
            Settings.maxSlots = parseIntOr(delayField, 22);
            Settings.soundLevel = parseIntOr(timeoutField, 1);
            Settings.save();
            Logger2.log(savedMessage);
        }
        // Reached for both commands, so cancel simply leaves without writing anything.
        Display.getDisplay(GameMidlet.instance).setCurrent(MainMenu.mainForm);
    }

    private static int parseIntOr(TextField field, int defaultValue) {
        try {
            // Catches any Exception, so an empty field gives NumberFormatException and returns
            // defaultValue.
            return Integer.parseInt(field.getString().trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, and a mismatch yields "".
    private static String decodeText(byte[] data) {
        // Works like the other decoder: each byte is XORed with idx*13 and the key byte at
        // (idx*7+3)&15, then the key byte at idx&15 is subtracted mod 256; the 16-byte key makes
        // the &0xf masks stay in range.
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = new byte[]{96, -86, -90, -66, 13, 86, 0, -101, 53, 81, 76, -116, 40, 86, 37, -51};
        for (int idx = 0; idx < len; idx++) {
            out[idx] = (byte) ((data[idx] & 0xff ^ idx * 13 & 0xff ^ key[idx * 7 + 3 & 0xf] & 0xff) - (key[idx & 0xf] & 0xff) & 0xff);
        }
        int hash = 0;
        for (int j = 0; j < len; j++) {
            // The running hash is masked to 16 bits each step so it matches the two-byte trailer.
            hash = hash * 31 + (out[j] & 0xff) & 0xffff;
        }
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
        saveLabel = decodeText(new byte[]{});
        cancelLabel = decodeText(new byte[]{});
        autoOption = decodeText(new byte[]{});
        nameLabel = decodeText(new byte[]{});
        addressLabel = decodeText(new byte[]{});
        retryLabel = decodeText(new byte[]{});
        portLabel = decodeText(new byte[]{});
        {
            // Each array holds the encoded text followed by two checksum bytes; the block keeps
            // the temporary array local.
            byte[] delayData = new byte[]{19, 74, -90, -52, -126, -1, -7, 3, 6, 108, -65, -65, -66, -69, 0, -117, -12, -61, 54};
            delayLabel = decodeText(delayData);
        }
        {
            byte[] timeoutData = new byte[]{21, 83, -85, -52, 122, 118, -93, 26, 124, -94, 105, 27, 14, -100, 50, -48, -12, -34, 0};
            timeoutLabel = decodeText(timeoutData);
        }
        {
            byte[] flagData = new byte[]{31, 94, -86, 63, -44, -8, -7, 3, 0, 22, -65, 17, -23, -118, 11, -123, -96, -128, -122, -13, -89, -38, 104, 32, 41, 89, 111, -59, 103, 107, 15, -63, -48, 35, 1};
            flagOption = decodeText(flagData);
        }
        {
            byte[] serverData = new byte[]{23, 95, -69, 57, -44, -40, -7, 3, 0, 22, -65, 91, -106, 54, -77, -35, -86, 73, -108, 46, -1, -127, 45, 13};
            serverLabel = decodeText(serverData);
        }
        // Assigned last, after all the labels the constructor needs.
        savedMessage = decodeText(new byte[]{});
    }
}
