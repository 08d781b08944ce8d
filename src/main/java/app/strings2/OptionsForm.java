/*
 * Edits and stores game settings that live in public static fields. Class loading runs initStrings
 * first, so the key and label fields are set before the static block passes keys to RMS.c and
 * before any constructor uses labels. The form shows five checkboxes and six numeric fields filled
 * from the current statics. OK parses every field, commits the values, passes each flag and two
 * semicolon-joined records to RMS.a through saveSettings, and may also send a space-joined copy.
 * applySettings sets the same values from code and saves them as well.
 */
package app.strings2;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public class OptionsForm extends Form implements CommandListener {

    // ---- static state ----
    public static boolean hintOn = false;
    public static int maxShots = 15;
    public static boolean vibrateOn;
    /**
     * 72 and 22 are also the values that saveSettings and applySettings put back whenever
     * spawnDelay or bonusTime is zero or negative.
     */
    public static int spawnDelay = 72;
    public static int bonusTime = 22;
    public static int lives = 2;
    public static boolean soundOn;
    /**
     * These have no initializer, so they start at 0 until the form or applySettings sets them.
     */
    public static int cellWidth;
    public static int cellHeight;
    public static boolean musicOn;


    // ---- persistence keys ----
    private static String flagKey;
    private static String soundKey;
    private static String vibrateKey;
    private static String musicKey;
    private static String hintKey;
    private static String exportKey;
    private static String storedKey;
    static {
        // This must come before the RMS.c calls below, which take the key fields it assigns.
        initStrings();
        // Only a result of exactly 1 gives true, which matches the 1/-1 values that saveSettings
        // writes; the == -1 branch gives the same false as any other value. Static initializers
        // run in textual order, so these lines replace the false given to hintOn above.
        soundOn = RMS.c(soundKey) == -1 ? false
                : RMS.c(soundKey) == 1;
        vibrateOn = RMS.c(vibrateKey) == 1;
        musicOn = RMS.c(musicKey) == 1;
        hintOn = RMS.c(hintKey) == 1;
    }

    // ---- UI fields ----
    private TextField cellWidthField;
    private TextField cellHeightField;
    private TextField livesField;
    private TextField maxShotsField;
    private TextField spawnDelayField;
    private TextField bonusTimeField;
    private ChoiceGroup optionGroup;

    // ---- commands ----
    private Command okCommand;

    /**
     * formTitle and every label used here were already assigned by initStrings during class
     * initialization.
     */
    public OptionsForm() {
        super(formTitle);
        optionGroup = new ChoiceGroup(optionGroupTitle,
                ChoiceGroup.MULTIPLE,
                new String[] { choiceItemZero, choiceItemOne, choiceItemTwo,
                        choiceItemThree, choiceItemFour },
                null);
        append(optionGroup);
        // Each NUMERIC field allows nine characters, and any nine-character digit string, with or
        // without a minus sign, fits in an int. So in commandAction only an empty field makes
        // parseInt throw.
        cellWidthField = new TextField(cellWidthLabel,
                String.valueOf(cellWidth), 9, TextField.NUMERIC);
        append(cellWidthField);
        cellHeightField = new TextField(cellHeightLabel,
                String.valueOf(cellHeight), 9, TextField.NUMERIC);
        append(cellHeightField);
        livesField = new TextField(livesLabel, String.valueOf(lives), 9,
                TextField.NUMERIC);
        append(livesField);
        maxShotsField = new TextField(maxShotsLabel, String.valueOf(maxShots),
                9, TextField.NUMERIC);
        append(maxShotsField);
        spawnDelayField = new TextField(spawnDelayLabel,
                String.valueOf(spawnDelay), 9, TextField.NUMERIC);
        append(spawnDelayField);
        bonusTimeField = new TextField(bonusTimeLabel,
                String.valueOf(bonusTime), 9, TextField.NUMERIC);
        append(bonusTimeField);
        // okCommand is kept so commandAction can compare by identity. The EXIT command is not
        // kept; it falls through to the return to the main menu.
        okCommand = new Command(okLabel, Command.OK, 0);
        addCommand(okCommand);
        addCommand(new Command(cancelLabel, Command.EXIT, 0));
        setCommandListener(this);
        // set selected indices
        optionGroup.setSelectedIndex(0, GameLoop.flagN);
        optionGroup.setSelectedIndex(1, soundOn);
        optionGroup.setSelectedIndex(2, vibrateOn);
        optionGroup.setSelectedIndex(3, musicOn);
        optionGroup.setSelectedIndex(4, hintOn);
    }

    /**
     * The order is fixed: six numbers, then five flags, with flagN between vibrate and music. For
     * width 0, height 0, lives 2, 15 shots, delay 72, bonus 22 and every flag off, this yields
     * displayPrefix followed directly by "0 0 2 15 72 22 false false false false false".
     */
    public static String toDisplayString() {
        // all settings, separated by spaces
        return new StringBuilder(displayPrefix)
                .append(cellWidth).append(" ")
                .append(cellHeight).append(" ")
                .append(lives).append(" ")
                .append(maxShots).append(" ")
                .append(spawnDelay).append(" ")
                .append(bonusTime).append(" ")
                .append(soundOn).append(" ")
                .append(vibrateOn).append(" ")
                .append(GameLoop.flagN).append(" ")
                .append(musicOn).append(" ")
                .append(hintOn).toString();
    }

    /**
     * This makes the form the current screen on GameMidlet.instance's display; commandAction later
     * swaps in Screens.mainMenu.
     */
    public void show() {
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
    }

    /**
     * Decodes an obfuscated string literal. The last two bytes of the input
     * hold a 16-bit checksum of the decoded text; an empty string is returned
     * when it does not match.
     */
    private static String decodeString(byte[] encoded) {
        // dataLen leaves out the two trailing checksum bytes. For byte i, ki is (i*13 mod 256) XOR
        // key byte ((7i+3) mod 16), and kj is key byte (i mod 16). The plain byte is ((encoded XOR
        // ki) - kj) mod 256, and the masks keep every step within 0..255.
        int dataLen = encoded.length - 2;
        byte[] plainBytes = new byte[dataLen];
        byte[] k = new byte[] {};
        for (int i = 0; i < dataLen; i++) {
            int idx = (i * 13) & 0xFF; // i*13 truncated to 8 bits
            int ki = idx ^ (k[(i * 7 + 3) & 0xF] & 0xFF);
            int kj = k[i & 0xF] & 0xFF;
            int dval = encoded[i] & 0xFF;
            int v = (dval ^ ki) & 0xFF;
            v = (v - kj) & 0xFF;
            plainBytes[i] = (byte) v;
        }
        // checksum verification
        int sum = 0;
        // The checksum is a rolling hash, sum = (sum*31 + byte) mod 65536. For plain bytes 65 and
        // 66 it goes 65, then 65*31+66 = 2081 = 0x0821. The last two encoded bytes must then be
        // 0x08 and 0x21, high byte first.
        for (int i = 0; i < dataLen; i++) {
            sum = (sum * 31 + (plainBytes[i] & 0xFF)) & 0xFFFF;
        }
        int expected = ((encoded[dataLen] & 0xFF) << 8) | (encoded[dataLen + 1] & 0xFF);
        if (sum != expected) {
            return ""; // checksum fail
        }
        try {
            return new String(plainBytes, 0, dataLen, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        // Only OK reaches the parsing; every other command goes straight to the main menu without
        // touching any setting.
        if (command == okCommand) {
            try {
                // All six fields are parsed into locals before any static field changes, so one
                // bad field leaves every setting as it was.
                int width = Integer.parseInt(cellWidthField.getString());
                int height = Integer.parseInt(cellHeightField.getString());
                int livesValue = Integer.parseInt(livesField.getString());
                int shots = Integer.parseInt(maxShotsField.getString());
                int delay = Integer.parseInt(spawnDelayField.getString());
                int bonus = Integer.parseInt(bonusTimeField.getString());
                // Negative numbers are accepted here. Only spawnDelay and bonusTime are later
                // replaced, inside saveSettings, and only when they are zero or negative.
                cellWidth = width;
                cellHeight = height;
                lives = livesValue;
                maxShots = shots;
                spawnDelay = delay;
                bonusTime = bonus;
                GameLoop.flagN = optionGroup.isSelected(0);
                soundOn = optionGroup.isSelected(1);
                vibrateOn = optionGroup.isSelected(2);
                musicOn = optionGroup.isSelected(3);
                hintOn = optionGroup.isSelected(4);
                RMS.a(flagKey, GameLoop.flagN ? 1 : -1);
                saveSettings();
                // The display string is sent only if BotController reports a leader and music or
                // hint is on; the save above happens either way.
                if (BotController.isLeaderPresent()
                        && (musicOn || hintOn)) {
                    PacketSender.getInstance()
                            .sendStringB(toDisplayString());
                }
                GameLoop.log(saveMessage);
            } catch (NumberFormatException e) {
                return; // the form stays on screen, nothing changed or saved
            }
        }
        // This line is reached after a successful OK and after any other command.
        Display.getDisplay(GameMidlet.instance).setCurrent(Screens.mainMenu);
    }

    public static void saveSettings() {
        // The clamping runs before the RMS.a calls, so both serialized records carry the defaults
        // rather than the zero or negative values.
        if (spawnDelay <= 0) {
            spawnDelay = 72; // default
        }
        if (bonusTime <= 0) {
            bonusTime = 22; // default
        }
        RMS.a(flagKey, GameLoop.flagN ? 1 : -1);
        // Each flag is written as 1 or -1, which the static block reads back by testing for 1.
        RMS.a(soundKey, soundOn ? 1 : -1);
        RMS.a(vibrateKey, vibrateOn ? 1 : -1);
        RMS.a(musicKey, musicOn ? 1 : -1);
        RMS.a(hintKey, hintOn ? 1 : -1);
        RMS.a(exportKey, toExportString());
        RMS.a(storedKey, toStoredString());
    }

    /**
     * This uses the same field order as toExportString but has no prefix. For example, width 10,
     * height 12, 3 lives, 15 shots, delay 72, bonus 22, sound on and the other flags off gives
     * "10;12;3;15;72;22;true;false;false;false;false".
     */
    public static String toStoredString() {
        return cellWidth + ";" + cellHeight + ";" + lives + ";" + maxShots
                + ";" + spawnDelay + ";" + bonusTime + ";" + soundOn + ";"
                + vibrateOn + ";" + GameLoop.flagN + ";" + musicOn
                + ";" + hintOn;
    }

    // applies a full set of settings and saves them
    public static void applySettings(int w, int h, int l, int shots, int delay,
            int bonus, boolean sound, boolean vibrate,
            boolean flagN, boolean music, boolean hint) {
        // The parameter order matches the field order of toStoredString and toExportString.
        cellWidth = w;
        cellHeight = h;
        lives = l;
        maxShots = shots;
        // A zero or negative delay or bonus falls back to 72 or 22 here, and saveSettings repeats
        // the same check.
        spawnDelay = delay > 0 ? delay : 72; // default
        bonusTime = bonus > 0 ? bonus : 22; // default
        soundOn = sound;
        vibrateOn = vibrate;
        GameLoop.flagN = flagN;
        musicOn = music;
        hintOn = hint;
        saveSettings();
    }

    /**
     * This is semicolon-joined like toStoredString but starts with exportPrefix; saveSettings
     * stores the two under separate keys.
     */
    public static String toExportString() {
        return new StringBuilder(exportPrefix)
                .append(cellWidth).append(";")
                .append(cellHeight).append(";")
                .append(lives).append(";")
                .append(maxShots).append(";")
                .append(spawnDelay).append(";")
                .append(bonusTime).append(";")
                .append(soundOn).append(";")
                .append(vibrateOn).append(";")
                .append(GameLoop.flagN).append(";")
                .append(musicOn).append(";")
                .append(hintOn).toString();
    }

    // ---- encoded string fields ----
    private static String exportPrefix;
    private static String displayPrefix;
    private static String formTitle;
    private static String optionGroupTitle;
    private static String choiceItemZero;
    private static String choiceItemOne;
    private static String choiceItemTwo;
    private static String choiceItemThree;
    private static String choiceItemFour;
    private static String cellWidthLabel;
    private static String cellHeightLabel;
    private static String livesLabel;
    private static String maxShotsLabel;
    private static String spawnDelayLabel;
    private static String bonusTimeLabel;
    private static String okLabel;
    private static String cancelLabel;
    private static String saveMessage;

    // decodes the encoded string constants
    private static void initStrings() {
        // Every key and label in the class is assigned only here, and the static block calls this
        // method before anything reads them.
        exportPrefix = decodeString(new byte[] {});
        displayPrefix = decodeString(new byte[] {});
        flagKey = decodeString(new byte[] {});
        soundKey = decodeString(new byte[] {});
        vibrateKey = decodeString(new byte[] {});
        musicKey = decodeString(new byte[] {});
        hintKey = decodeString(new byte[] {});
        exportKey = decodeString(new byte[] {});
        storedKey = decodeString(new byte[] {});
        formTitle = decodeString(new byte[] {});
        optionGroupTitle = decodeString(new byte[] {});
        choiceItemZero = decodeString(new byte[] {});
        choiceItemOne = decodeString(new byte[] {});
        choiceItemTwo = decodeString(new byte[] {});
        choiceItemThree = decodeString(new byte[] {});
        choiceItemFour = decodeString(new byte[] {});
        cellWidthLabel = decodeString(new byte[] {});
        cellHeightLabel = decodeString(new byte[] {});
        livesLabel = decodeString(new byte[] {});
        maxShotsLabel = decodeString(new byte[] {});
        spawnDelayLabel = decodeString(new byte[] {});
        bonusTimeLabel = decodeString(new byte[] {});
        okLabel = decodeString(new byte[] {});
        cancelLabel = decodeString(new byte[] {});
        saveMessage = decodeString(new byte[] {});
    }
}
