/*
 * Builds a form that edits the Settings statics: two single-item checkboxes and seven text fields,
 * all prefilled from the current values. Saving copies every item back, trims the text fields, and
 * substitutes fixed fallbacks for numbers that do not parse. It then calls Settings.save, and both
 * save and back return to GameCanvas2. Label strings are decoded once at class initialization by
 * decodeSettingsString.
 */
package app.game;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public final class SettingsForm2 extends Form implements CommandListener {
    private static String titleText;
    private static String saveText;
    private static String backText;
    private static String enabledText;
    private static String nameLabel;
    private static String urlLabel;
    private static String levelLabel;
    private static String rowLabel;
    private static String scoreLabel;
    private static String delayLabel;
    private static String flagText;
    private static String hostLabel;
    private static String savedMessage;

    static {
        // This runs when the class initializes, which happens before the command field
        // initializers and the constructor read saveText, backText and the other labels.
        initStrings();
    }

    /**
     * The commands get different priorities, 1 for save and 2 for back, which the device may use
     * to order them.
     */
    private final Command saveCommand = new Command(saveText, Command.OK, 1);
    private final Command backCommand = new Command(backText, Command.CANCEL, 2);
    private final ChoiceGroup enabledGroup;
    private final TextField nameField;
    private final TextField urlField;
    private final TextField levelField;
    private final TextField rowField;
    private final TextField scoreField;
    private final TextField delayField;
    private final ChoiceGroup flagGroup;
    private final TextField hostField;

    public SettingsForm2() {
        super(titleText);
        enabledGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[] { enabledText }, null);
        if (Settings.soundEnabled) {
            enabledGroup.setSelectedIndex(0, true);
        }
        append(enabledGroup);
        // Null strings in Settings are shown as empty fields. Note the pairing by code: urlField
        // carries secondaryIdList, hostField primaryIdList, rowField bestScore, scoreField
        // speedLevel and delayField difficulty.
        nameField = new TextField(nameLabel, emptyIfNull(Settings.playerName), 32, TextField.ANY);
        append(nameField);
        urlField = new TextField(urlLabel, emptyIfNull(Settings.secondaryIdList), 200, TextField.ANY);
        append(urlField);
        levelField = new TextField(levelLabel, String.valueOf(Settings.lastLevel), 3, TextField.NUMERIC);
        append(levelField);
        rowField = new TextField(rowLabel, String.valueOf(Settings.bestScore), 3, TextField.NUMERIC);
        append(rowField);
        scoreField = new TextField(scoreLabel, String.valueOf(Settings.speedLevel), 5, TextField.NUMERIC);
        append(scoreField);
        delayField = new TextField(delayLabel, String.valueOf(Settings.difficulty), 5, TextField.NUMERIC);
        append(delayField);
        flagGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[] { flagText }, null);
        if (Settings.hintsEnabled) {
            flagGroup.setSelectedIndex(0, true);
        }
        append(flagGroup);
        hostField = new TextField(hostLabel, emptyIfNull(Settings.primaryIdList), 200, TextField.ANY);
        append(hostField);
        addCommand(saveCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    @Override
    public void commandAction(Command cmd, Displayable d) {
        // Every field is written back on save, including unchanged ones, so the save overwrites
        // all of these Settings values with what the form currently shows.
        if (cmd == saveCommand) {
            Settings.soundEnabled = enabledGroup.isSelected(0);
            Settings.hintsEnabled = flagGroup.isSelected(0);
            Settings.playerName = nameField.getString().trim();
            Settings.secondaryIdList = urlField.getString().trim();
            Settings.primaryIdList = hostField.getString().trim();
            // A field that does not parse, for example one left empty, gets its fallback: 0 for
            // lastLevel and bestScore, 22 for speedLevel and 1 for difficulty. Parsed numbers are
            // stored with no range check.
            Settings.lastLevel = parseIntOr(levelField, 0);
            Settings.bestScore = parseIntOr(rowField, 0);
            Settings.speedLevel = parseIntOr(scoreField, 22);
            Settings.difficulty = parseIntOr(delayField, 1);
            Settings.save();
            GameLoop.log(savedMessage);
        }
        // Back and any other command skip the save block and only return to the game canvas.
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas2.instance);
    }

    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Trims before parsing so surrounding spaces do not cause the fallback, and catches any
     * exception from parsing.
     */
    private static int parseIntOr(TextField f, int fallback) {
        try {
            return Integer.parseInt(f.getString().trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Each label is decoded from its own byte array, and a checksum mismatch leaves that label as
     * an empty string.
     */
    private static void initStrings() {
        titleText = decodeSettingsString(new byte[]{});
        saveText = decodeSettingsString(new byte[]{});
        backText = decodeSettingsString(new byte[]{});
        enabledText = decodeSettingsString(new byte[]{});
        nameLabel = decodeSettingsString(new byte[]{});
        urlLabel = decodeSettingsString(new byte[]{});
        levelLabel = decodeSettingsString(new byte[]{});
        rowLabel = decodeSettingsString(new byte[]{});
        scoreLabel = decodeSettingsString(new byte[]{ 0x13, 0x4A, (byte) 0xA6, (byte) 0xCC, (byte) 0x82, (byte) 0xFF, (byte) 0xF9, 0x03, 0x06, 0x6C, (byte) 0xBF, (byte) 0xBF, (byte) 0xBE, (byte) 0xBB, 0x00, (byte) 0x8B, (byte) 0xF4, (byte) 0xC3, 0x36 });
        delayLabel = decodeSettingsString(new byte[]{ 0x15, 0x53, (byte) 0xAB, (byte) 0xCC, 0x7A, 0x76, (byte) 0xA3, 0x1A, 0x7C, (byte) 0xA2, 0x69, 0x1B, 0x0E, (byte) 0x9C, 0x32, (byte) 0xD0, (byte) 0xF4, (byte) 0xDE, 0x00 });
        flagText = decodeSettingsString(new byte[]{ 0x1F, 0x5E, (byte) 0xAA, 0x3F, (byte) 0xD4, (byte) 0xF8, (byte) 0xF9, 0x03, 0x00, 0x16, (byte) 0xBF, 0x11, (byte) 0xE9, (byte) 0x8A, 0x0B, (byte) 0x85, (byte) 0xA0, (byte) 0x80, (byte) 0x86, (byte) 0xF3, (byte) 0xA7, (byte) 0xDA, 0x68, 0x20, 0x29, 0x59, 0x6F, (byte) 0xC5, 0x67, 0x6B, 0x0F, (byte) 0xC1, (byte) 0xD0, 0x23, 0x01 });
        hostLabel = decodeSettingsString(new byte[]{ 0x17, 0x5F, (byte) 0xBB, 0x39, (byte) 0xD4, (byte) 0xD8, (byte) 0xF9, 0x03, 0x00, 0x16, (byte) 0xBF, 0x5B, (byte) 0x96, 0x36, (byte) 0xB3, (byte) 0xDD, (byte) 0xAA, 0x49, (byte) 0x94, 0x2E, (byte) 0xFF, (byte) 0x81, 0x2D, 0x0D });
        savedMessage = decodeSettingsString(new byte[]{});
    }

    // Decodes an obfuscated UTF-8 string; the last two bytes hold a checksum, and a mismatch yields "".
    private static String decodeSettingsString(byte[] encoded) {
        int len = encoded.length - 2;
        byte[] data = new byte[len];
        // The mask has 16 entries, and both indexes below are reduced with & 0x0F so that they
        // stay within it for any string length.
        byte[] mask = new byte[] { 0x60, (byte) 0xAA, (byte) 0xA6, (byte) 0xBE, 0x0D, 0x56, 0x00, (byte) 0x9B, 0x35, 0x51, 0x4C, (byte) 0x8C, 0x28, 0x56, 0x25, (byte) 0xCD };
        for (int i = 0; i < len; i++) {
            int a = 0xFF & (encoded[i] & 0xFF ^ (i * 13 & 0xFF));
            // Because 7 is odd, (i*7+3) mod 16 reaches all 16 mask positions as i runs from 0 to
            // 15: i = 0 gives 3, i = 1 gives 10 and i = 2 gives 1.
            int b = mask[(i * 7 + 3) & 0x0F] & 0xFF;
            int c = mask[i & 0x0F] & 0xFF;
            data[i] = (byte) (((a ^ b) - c) & 0xFF);
        }
        int hash = 0;
        for (int i = 0; i < len; i++) {
            // A 16-bit base-31 hash over the decoded bytes. It must match the trailing two bytes,
            // which are read with the high byte first, for example 0x01 0x21 gives 289.
            hash = (hash * 31 + (data[i] & 0xFF)) & 0xFFFF;
        }
        int expected = ((encoded[len] & 0xFF) << 8) | (encoded[len + 1] & 0xFF);
        if (hash != expected) {
            return "";
        }
        try {
            return new String(data, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
