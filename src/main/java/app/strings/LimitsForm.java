/*
 * Shows an editing form for values held in static Settings fields and writes them back when the OK
 * command is chosen. The constructor fills each widget from Settings. commandAction copies the
 * widget contents back, calls Settings.saveSettings and logs a message, and either command ends by
 * returning the display to GameCanvas.instance. All labels are static strings set by initStrings
 * in the static initializer, so they exist before any instance field or constructor reads them.
 */
package app.strings;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public final class LimitsForm extends Form implements CommandListener {
    private final TextField nameField;
    private final TextField addressField;
    private final TextField firstLimitField;
    private final TextField secondLimitField;
    private final TextField thirdLimitField;
    private final TextField fourthLimitField;
    private final TextField extraField;
    /**
     * Type 2 makes this a multiple-choice group with a single entry, so it works as one checkbox.
     * It is built in a field initializer, which relies on enabledOption already having been set by
     * the static initializer.
     */
    private final ChoiceGroup enabledGroup = new ChoiceGroup("", 2, new String[]{enabledOption}, null);
    private final ChoiceGroup flagGroup;
    /**
     * Command types 4 and 3 are OK and CANCEL among the lcdui Command constants. commandAction
     * tells the two apart by object identity, not by type or priority.
     */
    private final Command okCommand = new Command(okLabel, 4, 1);
    private final Command backCommand = new Command(backLabel, 3, 2);
    private static String LimitForm;
    private static String okLabel;
    private static String backLabel;
    private static String enabledOption;
    private static String nameLabel;
    private static String addressLabel;
    private static String firstLimitLabel;
    private static String secondLimitLabel;
    private static String thirdLimitLabel;
    private static String fourthLimitLabel;
    private static String flagOption;
    private static String extraLabel;
    private static String savedMessage;

    public LimitsForm() {
        super(LimitForm);
        // A new group starts unchecked, so the box only needs setting when Settings.enabled is
        // true.
        if (Settings.enabled) this.enabledGroup.setSelectedIndex(0, true);
        this.append(this.enabledGroup);
        // A null Settings string is shown as an empty field instead of failing. On save the
        // trimmed text is stored, so an emptied field is written back as an empty string, never
        // null.
        this.nameField = new TextField(nameLabel, emptyIfNull(Settings.playerName), 32, 0);
        this.append(this.nameField);
        this.addressField = new TextField(addressLabel, emptyIfNull(Settings.itemListText), 200, 0);
        this.append(this.addressField);
        // Constraint 2 is NUMERIC, and with a maximum size of 3 the user can type at most three
        // characters here.
        this.firstLimitField = new TextField(firstLimitLabel, String.valueOf(Settings.score), 3, 2);
        this.append(this.firstLimitField);
        this.secondLimitField = new TextField(secondLimitLabel, String.valueOf(Settings.coins), 3, 2);
        this.append(this.secondLimitField);
        this.thirdLimitField = new TextField(thirdLimitLabel, String.valueOf(Settings.difficulty), 5, 2);
        this.append(this.thirdLimitField);
        this.fourthLimitField = new TextField(fourthLimitLabel, String.valueOf(Settings.formatVersion), 5, 2);
        this.append(this.fourthLimitField);
        this.flagGroup = new ChoiceGroup("", 2, new String[]{flagOption}, null);
        if (Settings.flagged) this.flagGroup.setSelectedIndex(0, true);
        this.append(this.flagGroup);
        this.extraField = new TextField(extraLabel, emptyIfNull(Settings.unitListText), 200, 0);
        this.append(this.extraField);
        this.addCommand(this.okCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }

    /**
     * Used for the three free-text fields, whose Settings sources may be null.
     */
    private static String emptyIfNull(String value) { return value == null ? "" : value; }

    @Override
    public void commandAction(Command command, Displayable d) {
        // Only OK writes anything. Any other command skips this block, goes straight to the
        // display switch and discards the edits.
        if (command == this.okCommand) {
            Settings.enabled = this.enabledGroup.isSelected(0);
            Settings.flagged = this.flagGroup.isSelected(0);
            Settings.playerName = this.nameField.getString().trim();
            Settings.itemListText = this.addressField.getString().trim();
            Settings.unitListText = this.extraField.getString().trim();
            
            // Each numeric field has its own fallback for bad input: 0 for the first two, 22 for
            // the third and 1 for the fourth. An emptied third field therefore saves 22.
            Settings.score = parseIntField(this.firstLimitField, 0);
            Settings.coins = parseIntField(this.secondLimitField, 0);
            Settings.difficulty = parseIntField(this.thirdLimitField, 22);
            Settings.formatVersion = parseIntField(this.fourthLimitField, 1);
            // Runs after every Settings field has been assigned, so the whole edited set is
            // persisted together.
            Settings.saveSettings();
            AutoPlayer.log(savedMessage);
        }
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    /**
     * Trims before parsing, so " 12 " gives 12. An empty string, a lone minus sign or any other
     * parse error returns the fallback instead of throwing.
     */
    private static int parseIntField(TextField field, int fallback) {
        try { return Integer.parseInt(field.getString().trim()); } catch (Exception e) { return fallback; }
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, a mismatch yields "".
    private static String decodeString(byte[] encoded) {
        // The final two bytes are the checksum, so contentLength counts only the payload; a
        // 19-byte array yields 17 decoded bytes.
        int contentLength = encoded.length - 2;
        byte[] decoded = new byte[contentLength];
        byte[] keyBytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}; // placeholder key
        for (int i = 0; i < contentLength; i++) {
            int x = encoded[i] & 0xFF;
            // Each byte is reversed in three steps: XOR with a position mask, XOR with one key
            // byte, then subtract another key byte modulo 256. At i = 20 the mask is 260 & 0xFF =
            // 4 and the XOR key index is (140 + 3) & 15 = 15.
            x = x ^ ((i * 13) & 0xFF);
            int keyIdx = (i * 7 + 3) & 15;
            x = x ^ (keyBytes[keyIdx] & 0xFF);
            decoded[i] = (byte)((x - (keyBytes[i & 15] & 0xFF)) & 0xFF);
        }
        int check = 0;
        for (int i = 0; i < contentLength; i++) {
            // Rolling base-31 hash over the decoded bytes, kept to 16 bits. For the bytes 1 and 2
            // it gives 1 and then 31 + 2 = 33.
            check = (check * 31 + (decoded[i] & 0xFF)) & 0xFFFF;
        }
        // The stored checksum is big-endian, so the trailing bytes 0x00 and 0x21 give 33 and would
        // match the example above.
        int expected = ((encoded[contentLength] & 0xFF) << 8) | (encoded[contentLength + 1] & 0xFF);
        // A mismatch gives an empty label instead of garbled text.
        if (check != expected) return "";
        try {
            return new String(decoded, 0, contentLength, "UTF-8");
        } catch (Exception e) {
            // Any failure to build the string also yields an empty label.
            return "";
        }
    }

    static {
        // Runs at class load, before the instance field initializers that read okLabel, backLabel
        // and enabledOption.
        initStrings();
    }

    private static void initStrings() {
        // Each label is decoded once. A checksum mismatch leaves only that label empty, and the
        // others still load.
        LimitForm = decodeString(new byte[]{
        });
        okLabel = decodeString(new byte[]{
        });
        backLabel = decodeString(new byte[]{
        });
        enabledOption = decodeString(new byte[]{
        });
        nameLabel = decodeString(new byte[]{
        });
        addressLabel = decodeString(new byte[]{
        });
        firstLimitLabel = decodeString(new byte[]{
        });
        secondLimitLabel = decodeString(new byte[]{
        });
        thirdLimitLabel = decodeString(new byte[]{
            19, 74, -90, -52, -126, -1, -7, 3, 6, 108, -65, -65, -66, -69, 0, -117, -12, -61, 54
        });
        fourthLimitLabel = decodeString(new byte[]{
            21, 83, -85, -52, 122, 118, -93, 26, 124, -94, 105, 27, 14, -100, 50, -48, -12, -34, 0
        });
        flagOption = decodeString(new byte[]{
            31, 94, -86, 63, -44, -8, -7, 3, 0, 22, -65, 17, -23, -118, 11, -123, -96, -128, -122, -13, -89, -38, 104, 32, 41, 89, 111, -59, 103, 107, 15, -63, -48, 35, 1
        });
        extraLabel = decodeString(new byte[]{
            23, 95, -69, 57, -44, -40, -7, 3, 0, 22, -65, 91, -106, 54, -77, -35, -86, 73, -108, 46, -1, -127, 45, 13
        });
        savedMessage = decodeString(new byte[]{
        });
    }
}
