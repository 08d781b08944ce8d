/*
 * Edits five integers kept in the static values array through a form of numeric text fields, and
 * stores them as one RMS record under storeKey. getInstance builds the form once and fills each
 * field from values. The save command parses every field back into values, writes the five as
 * big-endian ints and logs the outcome, and every command then returns the display to
 * Screens.mainMenu. loadSettings reads the same five ints into values without touching the form,
 * so only a call made before the first getInstance shows up in the fields.
 */
package app.strings2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public class SettingsForm8 extends Form implements CommandListener {
    private static String fourthLabel;
    private static String firstLabel;
    private static String thirdLabel;
    /**
     * One field per entry of values, in the same order; each field takes at most 6 characters.
     */
    private final TextField[] valueFields = new TextField[5];
    private static String formTitle;
    private static String backCommandText;
    private static String saveCommandText;
    /**
     * -1 marks a missing or invalid value.
     */
     public static int[] values = new int[]{
         -1, -1, -1, -1, -1
    };

    private static SettingsForm8 instance;

    private final String[] labels;

    private final Command saveCommand;

    private final Command backCommand;

    private static String fifthLabel;

    private static String secondLabel;

    private static String savedMessage;

    private static String storeKey;

    private static String valueSuffix;

    private static String loadErrorPrefix;

    private static String saveErrorMessage;

    private SettingsForm8() {
        super(formTitle);

        labels = new String[]{firstLabel, secondLabel, thirdLabel, fourthLabel, fifthLabel};
        saveCommand = new Command(saveCommandText, Command.OK, 1);
        backCommand = new Command(backCommandText, Command.CANCEL, 2);

        for (int i = 0; i < 5; i++) {
            // Each label is labels[i] followed by valueSuffix, and the field starts with the
            // current value, so a missing value shows as -1.
            valueFields[i] = new TextField(labels[i] + valueSuffix, String.valueOf(values[i]), 6, TextField.NUMERIC);
            append(valueFields[i]);
        }

        this.addCommand(saveCommand);
        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    /**
     * Fields are parsed one at a time after trimming spaces: blank or non-numeric text stores -1
     * for that entry without stopping the others. The record written is five ints, 20 bytes, which
     * is the layout loadSettings reads.
     */
    private void saveSettings() {
        try {
            for (int i = 0; i < 5; i++) {
                try {
                    values[i] = Integer.parseInt(valueFields[i].getString().trim());
                } catch (Exception e) {
                    values[i] = -1;
                }
            }

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);

            for (int i = 0; i < 5; i++) {
                out.writeInt(values[i]);
            }

            out.flush();
            // A failure while writing or storing is logged as saveErrorMessage, and values keeps
            // the numbers already parsed.
            RMS.saveRMS(storeKey, buffer.toByteArray());
            GameLoop.log(savedMessage);
        } catch (Exception e) {
            GameLoop.log(saveErrorMessage);
        }
    }

    @Override
    public void commandAction(Command c, Displayable d) {
        if (c == saveCommand) {
            this.saveSettings();
        }
        Display.getDisplay(GameMidlet.instance).setCurrent(Screens.mainMenu);
    }

    static {
        initStrings();
    }

    /**
     * Runs once from the static initializer when the class loads, so the strings are set before
     * the constructor or loadSettings reads them.
     */
    private static void initStrings() {
        formTitle = decodeString(new byte[]{});
        firstLabel = decodeString(new byte[]{});
        secondLabel = decodeString(new byte[]{});
        thirdLabel = decodeString(new byte[]{});
        fourthLabel = decodeString(new byte[]{});
        fifthLabel = decodeString(new byte[]{});
        saveCommandText = decodeString(new byte[]{});
        backCommandText = decodeString(new byte[]{});
        valueSuffix = decodeString(new byte[]{});
        
    byte[] _k = new byte[14]; _k[0] = -81; _k[1] = 25; _k[2] = 15; _k[3] = -30; _k[4] = -106; _k[5] = 115; _k[6] = 67; _k[7] = 127; _k[8] = -1; _k[10] = -12; _k[11] = -128; _k[12] = 61; _k[13] = -31; storeKey = decodeString(_k);
        loadErrorPrefix = decodeString(new byte[]{});
        savedMessage = decodeString(new byte[]{});
        byte[] _e = new byte[18]; _e[0] = -58; _e[1] = -91; _e[2] = 86; _e[3] = -49; _e[4] = -106; _e[5] = -95; _e[6] = 78; _e[7] = 2; _e[8] = 64; _e[9] = 12; _e[11] = -117; _e[12] = -116; _e[13] = 27; _e[14] = 59; _e[15] = 96; _e[16] = -22; _e[17] = -72; saveErrorMessage = decodeString(_e);
    }

    public static SettingsForm8 getInstance() {
        if (instance == null) {
            instance = new SettingsForm8();
        }

        return instance;
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, "" is returned on mismatch.
    private static String decodeString(byte[] encoded) {
        int len = encoded.length - 2;
        byte[] out = new byte[len];
        byte[] _k = new byte[0];
        for (int i = 0; i < len; i++) {
            int b = encoded[i] & 0xFF;
            int mask = (i * 13) & 0xFF;
            int key = _k[(i * 7 + 3) & 15] & 0xFF;
            int sub = (_k[i & 15] & 0xFF);
            out[i] = (byte) ((b ^ mask ^ key) - sub & 0xFF);
        }
        // Rolling 16-bit check h = h * 31 + byte, masked to 0xFFFF after each step; bytes 1 and 2
        // give 1 * 31 + 2 = 33.
        int hash = 0;
        for (int i = 0; i < len; i++) {
            hash = hash * 31 + (out[i] & 0xFF) & 0xFFFF;
        }
        // The stored check is the last two input bytes, high byte first; bytes that are not valid
        // UTF-8 also give an empty result.
        int expected = ((encoded[len] & 0xFF) << 8) | (encoded[len + 1] & 0xFF);
        if (hash != expected) return "";
        try {
            return new String(out, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A missing record leaves values unchanged. A record shorter than 20 bytes fails partway, so
     * entries read before the failure stay overwritten, and loadErrorPrefix plus the exception
     * message is logged.
     */
    public static void loadSettings() {
        try {
            byte[] data = RMS.loadRMS(storeKey);
            if (data == null) {
                return;
            }

            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

            for (int i = 0; i < 5; i++) {
                values[i] = in.readInt();
            }
        } catch (Exception e) {
            GameLoop.log(new StringBuilder(loadErrorPrefix).append(e.getMessage()).toString());
        }
    }
}
