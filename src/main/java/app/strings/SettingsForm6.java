/*
 * Shows a form of five numeric fields whose values live in the static values array, defaulting to
 * -1. The values are stored as five ints in the record store under storageKey. Labels and messages
 * are set at class load through decodeString. The save command parses the fields, writes the
 * record and logs the outcome, and both commands then return the display to GameCanvas. loadValues
 * fills values from the store and must run before getInstance first builds the form, since the
 * fields take their text from values only then.
 */
package app.strings;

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

public class SettingsForm6 extends Form implements CommandListener {


    private final TextField[] valueFields = new TextField[5];
    public static int[] values = new int[]{-1, -1, -1, -1, -1};
    private static SettingsForm6 instance;
    private final Command backCommand;
    private static String fieldLabel0;
    private static String fieldLabel1;
    private static String fieldLabel2;
    private static String fieldLabel3;
    /**
     * Copied from the static labels when the form is built; the static initializer has already
     * filled them.
     */
    private final String[] fieldLabels = new String[]{fieldLabel0, fieldLabel1, fieldLabel2, fieldLabel3, fieldLabel4};
    private static String title;
    private final Command saveCommand;
    private static String fieldLabel4;
    private static String saveLabel;
    private static String backLabel;
    private static String fieldSuffix;
    private static String storageKey;
    private static String loadErrorPrefix;
    private static String savedMessage;
    private static String saveErrorMessage;

    static {
        initStrings();
    }

    private SettingsForm6() {
        super(title);
        // Command type 4 is OK and type 3 is CANCEL, at priorities 1 and 2.
        saveCommand = new Command(saveLabel, 4, 1);
        backCommand = new Command(backLabel, 3, 2);
        for (int i = 0; i < 5; i++) {
            // Each field holds at most 6 characters; constraint 2 is TextField.NUMERIC.
            valueFields[i] = new TextField(fieldLabels[i] + fieldSuffix, String.valueOf(values[i]), 6, 2);
            append(valueFields[i]);
        }
        addCommand(saveCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    private void saveValues() {
        try {
            for (int i = 0; i < 5; i++) {
                try {
                    // A blank or non-numeric field stores -1.
                    values[i] = Integer.parseInt(valueFields[i].getString().trim());
                } catch (Exception e) {
                    values[i] = -1;
                }
            }
            // Writes five big-endian ints, 20 bytes in all, the layout loadValues reads back.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < 5; i++) {
                dos.writeInt(values[i]);
            }
            dos.flush();
            RMS.saveRMS(storageKey, baos.toByteArray());
            AutoPlayer.log(savedMessage);
        } catch (Exception e) {
            // values has already been updated in memory even when writing the record fails.
            AutoPlayer.log(saveErrorMessage);
        }
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            saveValues();
        }
        // Both commands leave the form; only save writes values.
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    private static void initStrings() {
        title = decodeString(new byte[]{});
        fieldLabel0 = decodeString(new byte[]{});
        fieldLabel1 = decodeString(new byte[]{});
        fieldLabel2 = decodeString(new byte[]{});
        fieldLabel3 = decodeString(new byte[]{});
        fieldLabel4 = decodeString(new byte[]{});
        saveLabel = decodeString(new byte[]{});
        backLabel = decodeString(new byte[]{});
        fieldSuffix = decodeString(new byte[]{});
        storageKey = decodeString(new byte[]{-81, 25, 15, -30, -106, 115, 67, 127, -1, 0, -12, -128, 61, -31});
        loadErrorPrefix = decodeString(new byte[]{});
        savedMessage = decodeString(new byte[]{});
        saveErrorMessage = decodeString(new byte[]{-58, -91, 86, -49, -106, -95, 78, 2, 64, 12, 0, -117, -116, 27, 59, 96, -22, -72});
    }

    public static SettingsForm6 getInstance() {
        if (instance == null) {
            instance = new SettingsForm6();
        }
        return instance;
    }

    /**
     * Each byte is XORed with (13 * i) & 0xff and a key byte, then a second key byte is subtracted
     * mod 256. The last two input bytes hold a big-endian 16-bit checksum, computed as checksum *
     * 31 + byte masked to 0xffff over the decoded bytes. A mismatch or a UTF-8 failure returns an
     * empty string.
     */
    private static String decodeString(byte[] data) {
        int len = data.length - 2;
        byte[] d = new byte[len];
        byte[] key = new byte[]{};

        for (int i = 0; i < len; i++) {
            int c = data[i] & 0xff;
            c ^= (i * 13 & 0xff) ^ (key[i * 7 + 3 & 0xf] & 0xff);
            c = (c - (key[i & 0xf])) & 0xff;
            d[i] = (byte) c;
        }
        int checksum = 0;
        for (int i = 0; i < len; i++) {
            checksum = (checksum * 31 + (d[i] & 0xff)) & 0xffff;
        }
        int stored = ((data[len] & 0xff) << 8) | (data[len + 1] & 0xff);
        if (checksum != stored) {
            return "";
        }
        try {
            return new String(d, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static void loadValues() {
        try {
            byte[] data = RMS.loadRMS(storageKey);
            // With no stored record the current values stay as they are.
            if (data == null) return;
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // A record shorter than 20 bytes stops at the first missing int, leaving the earlier
            // entries already replaced and the error logged.
            for (int i = 0; i < 5; i++) values[i] = dis.readInt();
        } catch (Exception e) {
            AutoPlayer.log(new StringBuilder(loadErrorPrefix).append(e.getMessage()).toString());
        }
    }
}
