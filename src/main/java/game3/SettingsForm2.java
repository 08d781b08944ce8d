/*
 * Builds a settings screen that lets the player edit the fields of Settings: two single-box
 * checkboxes, free-text name and id-list fields, and four numeric fields. Save copies every value
 * back into Settings, using a default for any number that fails to parse, then calls
 * Settings.saveSettings and shows a confirmation. Any command, save or cancel, then switches the
 * display back to GameCanvas. Labels are static and are set once by the static initializer, which
 * completes before the instance initializers that use them run.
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

public final class SettingsForm2
        extends Form
        implements CommandListener {

    /**
     * These static fields have no initializers, so the static block's later assignments are never
     * overwritten.
     */
    private static String title;
    private static String scoreLabel;
    private static String coinsLabel;
    private static String unlockedIdsLabel;
    private static String nameLabel;
    private static String clearedIdsLabel;
    private static String levelLabel;
    private static String saveLabel;
    private static String flagOption;
    private static String cancelLabel;
    private static String difficultyLabel;
    private static String enabledOption;

    /**
     * Instance initializers run at construction, after class initialization, so saveLabel and
     * cancelLabel are already set here.
     */
    private final Command saveCommand = new Command(saveLabel, Command.OK, 1);
    private final Command cancelCommand = new Command(cancelLabel, Command.CANCEL, 2);

    /**
     * Its single box mirrors Settings.soundOn, read in the constructor and written on save.
     */
    private final ChoiceGroup enabledGroup = new ChoiceGroup("", Choice.MULTIPLE,
            new String[]{enabledOption}, null);
    private final TextField nameField;
    private final TextField clearedIdsField;
    private final TextField scoreField;
    private final TextField coinsField;
    private final TextField levelField;
    private final TextField difficultyField;
    /**
     * Its single box mirrors Settings.musicOn.
     */
    private final ChoiceGroup optionGroup;
    private final TextField unlockedIdsField;

    private static String savedMessage;

    /**
     * Items are appended in a fixed order, and a null string in Settings is shown as an empty
     * field.
     */
    public SettingsForm2() {
        super(title);
        if (Settings.soundOn) {
            enabledGroup.setSelectedIndex(0, true);
        }
        append(enabledGroup);
        nameField = new TextField(nameLabel, emptyIfNull(Settings.playerName), 32, 0);
        append(nameField);
        clearedIdsField = new TextField(clearedIdsLabel, emptyIfNull(Settings.clearedIds), 200, 0);
        append(clearedIdsField);
        // Constraint 2 is MIDP's NUMERIC, and three characters cap score and coins at 999.
        scoreField = new TextField(scoreLabel, String.valueOf(Settings.score), 3, 2);
        append(scoreField);
        coinsField = new TextField(coinsLabel, String.valueOf(Settings.coins), 3, 2);
        append(coinsField);
        // Level and difficulty allow five characters, up to 99999.
        levelField = new TextField(levelLabel, String.valueOf(Settings.level), 5, 2);
        append(levelField);
        difficultyField = new TextField(difficultyLabel, String.valueOf(Settings.difficulty), 5, 2);
        append(difficultyField);
        optionGroup = new ChoiceGroup("", Choice.MULTIPLE, new String[]{flagOption}, null);
        if (Settings.musicOn) {
            optionGroup.setSelectedIndex(0, true);
        }
        append(optionGroup);
        unlockedIdsField = new TextField(unlockedIdsLabel, emptyIfNull(Settings.unlockedIds), 200, 0);
        append(unlockedIdsField);
        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Only saveCommand writes anything; cancel falls through to the screen switch below.
     */
    public void commandAction(Command cmd, Displayable screen) {
        if (cmd == saveCommand) {
            Settings.soundOn = enabledGroup.isSelected(0);
            Settings.musicOn = optionGroup.isSelected(0);
            // Trimmed text is stored, so a cleared field saves "" rather than null.
            Settings.playerName = nameField.getString().trim();
            Settings.clearedIds = clearedIdsField.getString().trim();
            Settings.unlockedIds = unlockedIdsField.getString().trim();
            // Fallbacks are 0 for score and coins, 22 for level and 1 for difficulty; an empty
            // level field therefore saves 22.
            Settings.score = parseIntField(scoreField, 0);
            Settings.coins = parseIntField(coinsField, 0);
            Settings.level = parseIntField(levelField, 22);
            Settings.difficulty = parseIntField(difficultyField, 1);
            // Called after every field is assigned, so one call persists the whole form.
            Settings.saveSettings();
            AutoBot.showMessage(savedMessage);
        }
        // Runs for every command, so cancel also returns to the game canvas.
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    static {
        initStrings();
    }

    /**
     * Most labels decode from literal arrays; four are built element by element, and any element
     * not assigned keeps Java's default of 0.
     */
    private static void initStrings() {
        title = decodeString(new byte[]{});
        saveLabel = decodeString(new byte[]{});
        cancelLabel = decodeString(new byte[]{});
        enabledOption = decodeString(new byte[]{});
        nameLabel = decodeString(new byte[]{});
        clearedIdsLabel = decodeString(new byte[]{});
        scoreLabel = decodeString(new byte[]{});
        coinsLabel = decodeString(new byte[]{});

        // Nineteen bytes give a 17-byte payload plus the two checksum bytes.
        byte[] enc = new byte[19];
        enc[0] = 19;
        enc[1] = 74;
        enc[2] = -90;
        enc[3] = -52;
        enc[4] = -126;
        enc[5] = -1;
        enc[6] = -7;
        enc[7] = 3;
        enc[8] = 6;
        enc[9] = 108;
        enc[10] = -65;
        enc[11] = -65;
        enc[12] = -66;
        enc[13] = -69;
        enc[15] = -117;
        enc[16] = -12;
        enc[17] = -61;
        enc[18] = 54;
        levelLabel = decodeString(enc);

        byte[] enc2 = new byte[19];
        enc2[0] = 21;
        enc2[1] = 83;
        enc2[2] = -85;
        enc2[3] = -52;
        enc2[4] = 122;
        enc2[5] = 118;
        enc2[6] = -93;
        enc2[7] = 26;
        enc2[8] = 124;
        enc2[9] = -94;
        enc2[10] = 105;
        enc2[11] = 27;
        enc2[12] = 14;
        enc2[13] = -100;
        enc2[14] = 50;
        enc2[15] = -48;
        enc2[16] = -12;
        enc2[17] = -34;
        difficultyLabel = decodeString(enc2);

        // Thirty-five bytes give a 33-byte payload.
        byte[] enc3 = new byte[35];
        enc3[0] = 31;
        enc3[1] = 94;
        enc3[2] = -86;
        enc3[3] = 63;
        enc3[4] = -44;
        enc3[5] = -8;
        enc3[6] = -7;
        enc3[7] = 3;
        enc3[9] = 22;
        enc3[10] = -65;
        enc3[11] = 17;
        enc3[12] = -23;
        enc3[13] = -118;
        enc3[14] = 11;
        enc3[15] = -123;
        enc3[16] = -96;
        enc3[17] = -128;
        enc3[18] = -122;
        enc3[19] = -13;
        enc3[20] = -89;
        enc3[21] = -38;
        enc3[22] = 104;
        enc3[23] = 32;
        enc3[24] = 41;
        enc3[25] = 89;
        enc3[26] = 111;
        enc3[27] = -59;
        enc3[28] = 103;
        enc3[29] = 107;
        enc3[30] = 15;
        enc3[31] = -63;
        enc3[32] = -48;
        enc3[33] = 35;
        enc3[34] = 1;
        flagOption = decodeString(enc3);

        // Twenty-four bytes give a 22-byte payload.
        byte[] enc4 = new byte[24];
        enc4[0] = 23;
        enc4[1] = 95;
        enc4[2] = -69;
        enc4[3] = 57;
        enc4[4] = -44;
        enc4[5] = -40;
        enc4[6] = -7;
        enc4[7] = 3;
        enc4[9] = 22;
        enc4[10] = -65;
        enc4[11] = 91;
        enc4[12] = -106;
        enc4[13] = 54;
        enc4[14] = -77;
        enc4[15] = -35;
        enc4[16] = -86;
        enc4[17] = 73;
        enc4[18] = -108;
        enc4[19] = 46;
        enc4[20] = -1;
        enc4[21] = -127;
        enc4[22] = 45;
        enc4[23] = 13;
        unlockedIdsLabel = decodeString(enc4);
        savedMessage = decodeString(new byte[]{});
    }

    /**
     * Trims, then parses; " 12 " gives 12, while "", a lone "-" or any other exception gives def.
     */
    private static int parseIntField(TextField tf, int def) {
        try {
            return Integer.parseInt(tf.getString().trim());
        } catch (Exception e) {
            return def;
        }
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, a mismatch yields "".
    private static String decodeString(byte[] enc) {
        // The final two bytes are the checksum, not payload.
        int len = enc.length - 2;
        byte[] dec = new byte[len];
        // Every key index is masked with &15, so it always stays within these 16 entries.
        byte[] key = new byte[16];
        key[0] = 96;
        key[1] = -86;
        key[2] = -90;
        key[3] = -66;
        key[4] = 13;
        key[5] = 86;
        key[6] = 0;
        key[7] = -101;
        key[8] = 53;
        key[9] = 81;
        key[10] = 76;
        key[11] = -116;
        key[12] = 40;
        key[13] = 86;
        key[14] = 37;
        key[15] = -51;
        byte[] k = key;
        for (int i = 0; i < len; i++) {
            // For i = 5 the XOR term is 65, the XOR key index is 38&15 = 6 and the subtracted
            // index is 5; a negative difference wraps through the byte cast.
            dec[i] = (byte) ((((enc[i] & 255) ^ ((i * 13) & 255)) ^ (k[(i * 7 + 3) & 15] & 255)) - (k[i & 15] & 255));
        }
        int sum = 0;
        for (int i = 0; i < len; i++) {
            // Base-31 hash truncated to 16 bits after every step, so it never overflows.
            sum = (sum * 31 + (dec[i] & 255)) & 65535;
        }
        // Compares against the big-endian value of the final two bytes and returns "" on mismatch.
        if (sum != (((enc[len] & 255) << 8) | (enc[len + 1] & 255))) return "";
        try {
            // The payload is read as UTF-8, and a decoding failure yields "".
            return new String(dec, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
