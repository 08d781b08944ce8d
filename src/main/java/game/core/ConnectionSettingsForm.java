/*
 * Builds a settings screen that shows fields of Settings as check boxes and text fields and writes
 * the edited values back on save. The static initializer fills every label through decodeString
 * before any instance exists, so the constructor can pass them to Form and Command. The
 * constructor reads the current Settings values. commandAction copies them back, parses the
 * numeric fields with fallbacks, calls Settings.save and logs a message. Either command then
 * returns the display to GameCanvas.instance.
 */
package game.core;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

public final class ConnectionSettingsForm extends Form implements CommandListener {

    private final ChoiceGroup enabledOptionGroup;
    private final TextField hostField;
    private final TextField addressField;
    private final ChoiceGroup extraOptionGroup;
    private final TextField nameField;
    private final TextField firstValueField;
    private final TextField secondValueField;
    private final TextField thirdValueField;
    private final TextField fourthValueField;
    private final Command saveCommand;
    private final Command backCommand;

    private static String nameLabel;

    private static String enabledOptionLabel;

    private static String hostLabel;

    private static String addressLabel;

    private static String thirdValueLabel;

    private static String extraOptionLabel;

    private static String saveLabel;

    private static String backLabel;

    private static String titleText;

    private static String firstValueLabel;

    private static String fourthValueLabel;

    private static String secondValueLabel;

    private static String savedMessage;

    static {
        // Runs once at class load, so every label is assigned before the constructor first reads
        // titleText and the others.
        initStrings();
    }

    public ConnectionSettingsForm() {
        super(titleText);
        // In MIDP, Command type 4 is OK and 3 is CANCEL; priorities 1 and 2 rank save ahead of
        // back when both share a menu.
        this.saveCommand = new Command(saveLabel, 4, 1);
        this.backCommand = new Command(backLabel, 3, 2);
        // Type 2 is a MULTIPLE choice group, used here as a single check box. Both branches build
        // the same group, and only the enabled branch ticks entry 0, so the box mirrors
        // Settings.musicEnabled.
        if (Settings.musicEnabled) {
            this.enabledOptionGroup = new ChoiceGroup("", 2,
                    new String[] { enabledOptionLabel }, null);
            this.enabledOptionGroup.setSelectedIndex(0, true);
        } else {
            this.enabledOptionGroup = new ChoiceGroup("", 2,
                    new String[] { enabledOptionLabel }, null);
        }
        this.append(this.enabledOptionGroup);
        // Shows Settings.lastUser in a field of at most 32 characters of any kind (constraint 0);
        // emptyIfNull turns a null value into an empty field.
        this.hostField = new TextField(hostLabel, emptyIfNull(
                Settings.lastUser), 32, 0);
        this.append(this.hostField);
        // Holds Settings.secondaryIds, up to 200 characters, shown empty when null.
        this.addressField = new TextField(addressLabel,
                Settings.secondaryIds == null ? "" : Settings.secondaryIds,
                200, 0);
        this.append(this.addressField);
        // Constraint 2 is NUMERIC, so with size 3 this field takes at most three characters; it
        // shows Settings.lastScore.
        this.firstValueField = new TextField(firstValueLabel,
                String.valueOf(Settings.lastScore), 3, 2);
        this.append(this.firstValueField);
        this.secondValueField = new TextField(secondValueLabel,
                String.valueOf(Settings.bestScore), 3, 2);
        this.append(this.secondValueField);
        // Shows Settings.maxLevel in a numeric field of up to five characters; commandAction
        // stores 22 if the text cannot be parsed.
        this.thirdValueField = new TextField(thirdValueLabel,
                String.valueOf(Settings.maxLevel), 5, 2);
        this.append(this.thirdValueField);
        this.fourthValueField = new TextField(fourthValueLabel,
                String.valueOf(Settings.settingsVersion), 5, 2);
        this.append(this.fourthValueField);
        // Uses the same single check box pattern, mirroring Settings.vibrationEnabled.
        if (Settings.vibrationEnabled) {
            this.extraOptionGroup = new ChoiceGroup("", 2,
                    new String[] { extraOptionLabel }, null);
            this.extraOptionGroup.setSelectedIndex(0, true);
        } else {
            this.extraOptionGroup = new ChoiceGroup("", 2,
                    new String[] { extraOptionLabel }, null);
        }
        this.append(this.extraOptionGroup);
        // Holds Settings.primaryIds, up to 200 characters, shown empty when null.
        this.nameField = new TextField(nameLabel, Settings.primaryIds == null ? ""
                : Settings.primaryIds, 200, 0);
        this.append(this.nameField);
        this.addCommand(this.saveCommand);
        this.addCommand(this.backCommand);
        // Registers this form as its own listener, so both commands arrive in commandAction.
        this.setCommandListener(this);
    }

    /**
     * Returns "" for null and the argument unchanged otherwise.
     */
    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        // Only the save command writes Settings; any other command, including back, goes straight
        // to the display switch below.
        if (command == this.saveCommand) {
            Settings.musicEnabled = this.enabledOptionGroup.isSelected(0);
            Settings.vibrationEnabled = this.extraOptionGroup.isSelected(0);
            // Text values are trimmed, so " abc " is stored as "abc".
            Settings.lastUser = this.hostField.getString().trim();
            Settings.secondaryIds = this.addressField.getString().trim();
            Settings.primaryIds = this.nameField.getString().trim();
            // An empty or non-numeric entry stores the fallback, not the old value: 0 for both
            // scores, 22 for the level and 1 for the version. For example, a cleared level field
            // saves 22.
            Settings.lastScore = parseIntOr(this.firstValueField, 0);
            Settings.bestScore = parseIntOr(this.secondValueField, 0);
            Settings.maxLevel = parseIntOr(this.thirdValueField, 22);
            Settings.settingsVersion = parseIntOr(this.fourthValueField, 1);
            // Called only after all nine Settings values are assigned, so save sees the full set
            // of edits.
            Settings.save();
            AutoBot.log(savedMessage);
        }

        // Runs for every command, so save and back both leave this form and show the game canvas.
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    /**
     * Assigns each static label and message through decodeString; an array shorter than two bytes
     * yields an empty string.
     */
    private static void initStrings() {
        titleText = game.core.ConnectionSettingsForm.decodeString(new byte[0]);
        saveLabel = game.core.ConnectionSettingsForm.decodeString(new byte[0]);
        backLabel = game.core.ConnectionSettingsForm.decodeString(new byte[0]);
        enabledOptionLabel = game.core.ConnectionSettingsForm.decodeString(new byte[0]);
        hostLabel = game.core.ConnectionSettingsForm.decodeString(new byte[0]);
        addressLabel = game.core.ConnectionSettingsForm.decodeString(new byte[0]);
        firstValueLabel = game.core.ConnectionSettingsForm.decodeString(new byte[0]);
        secondValueLabel = game.core.ConnectionSettingsForm.decodeString(new byte[0]);
        thirdValueLabel = game.core.ConnectionSettingsForm.decodeString(new byte[] { 19,
                74, -90, -52, -126, -1, -7, 3, 6, 108, -65, -65, -66, -69,
                0, -117, -12, -61, 54 });
        fourthValueLabel = game.core.ConnectionSettingsForm.decodeString(new byte[] { 21,
                83, -85, -52, 122, 118, -93, 26, 124, -94, 105, 27, 14, -100,
                50, -48, -12, -34, 0 });
        extraOptionLabel = game.core.ConnectionSettingsForm.decodeString(new byte[] { 31,
                94, -86, 63, -44, -8, -7, 3, 0, 22, -65, 17, -23, -118, 11,
                -123, -96, -128, -122, -13, -89, -38, 104, 32, 41, 89, 111,
                -59, 103, 107, 15, -63, -48, 35, 1 });
        nameLabel = game.core.ConnectionSettingsForm.decodeString(new byte[] { 23,
                95, -69, 57, -44, -40, -7, 3, 0, 22, -65, 91, -106, 54, -77,
                -35, -86, 73, -108, 46, -1, -127, 45, 13 });
        savedMessage = game.core.ConnectionSettingsForm.decodeString(new byte[0]);
    }

    /**
     * Parses the trimmed field text as a decimal int. Any exception, such as NumberFormatException
     * for "" or "12a", returns fallback instead, so parseIntOr(field, 22) on an empty field gives
     * 22.
     */
    private static int parseIntOr(TextField field, int fallback) {
        try {
            return Integer.parseInt(field.getString().trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, and "" is returned when it does not match.
    private static String decodeString(byte[] encoded) {
        // The input needs at least the two trailing checksum bytes; with fewer, the method returns
        // at once.
        if (encoded.length < 2) return "";
        int length = encoded.length - 2;
        byte[] decoded = new byte[length];
        // Builds a 16-byte key table; every index below is masked with 0x0F, so it stays within
        // 0..15.
        byte[] key = new byte[16];
        key[0] = (byte) 0x60;
        key[1] = (byte) 0xAA;
        key[2] = (byte) 0xA6;
        key[3] = (byte) 0xBE;
        key[4] = (byte) 0x0D;
        key[5] = (byte) 0x56;
        key[7] = (byte) 0x9B;
        key[8] = (byte) 0x35;
        key[9] = (byte) 0x51;
        key[10] = (byte) 0x4C;
        key[11] = (byte) 0x8C;
        key[12] = (byte) 0x28;
        key[13] = (byte) 0x56;
        key[14] = (byte) 0x25;
        key[15] = (byte) 0xCD;

        // Each output byte is the input byte XORed with (i * 13) & 0xFF and with key[(i * 7 + 3) &
        // 0x0F], minus key[i & 0x0F], truncated to a byte. For i = 2, the XOR uses 26 and key[1],
        // and the subtraction uses key[2].
        for (int i = 0; i < length; i++) {
            decoded[i] = (byte) (((encoded[i] & 0xFF)
                    ^ ((i * 13) & 0xFF)
                    ^ (key[(i * 7 + 3) & 0x0F] & 0xFF))
                    - (key[i & 0x0F] & 0xFF));
        }

        // Computes a rolling hash with multiplier 31, kept to 16 bits; decoded bytes 1 then 2 give
        // 1, then 1 * 31 + 2 = 33.
        int checksum = 0;
        for (int i = 0; i < length; i++) {
            checksum = (checksum * 31 + (decoded[i] & 0xFF)) & 0xFFFF;
        }
        // The last two input bytes form a big-endian 16-bit value; for the hash 33, they would
        // have to be 0x00 and 0x21.
        if (checksum != (((encoded[length] & 0xFF) << 8) | (encoded[length + 1] & 0xFF))) {
            return "";
        }

        try {
            // Decodes the bytes as UTF-8; any exception here yields an empty string.
            return new String(decoded, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
