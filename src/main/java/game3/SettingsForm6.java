/*
 * Shows a form of five numeric text fields, saves their integers to a record store and loads them
 * back into the shared savedValues array. The static block builds all strings with decodeString
 * and fills savedValues with five -1 entries, all before any instance exists. getInstance creates
 * the form once and fills each field from savedValues at that moment. The save command parses and
 * writes the fields, and either command then returns the display to GameCanvas.
 */
package game3;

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
    private static SettingsForm6 instance;
    private static String title;
    private final TextField[] fields = new TextField[5];
    private static String labelZero;
    private static String labelOne;
    private static String labelTwo;
    private static String labelThree;
    private static String labelFour;
    /**
     * Five integers shared with other code, where -1 marks a value never loaded or a field that
     * failed to parse.
     */
    public static int[] savedValues;
    private static final int FIELD_COUNT = 5;
    private static String saveLabel;
    private static String backLabel;
    private final Command saveCommand;
    private final Command backCommand;
    private final String[] labels;

    private SettingsForm6() {
        super(title);
        labels = new String[]{labelZero, labelOne, labelTwo, labelThree, labelFour};
        // Save is command type 4 (OK) with priority 1, and back is type 3 (CANCEL) with priority
        // 2.
        saveCommand = new Command(saveLabel, 4, 1);
        backCommand = new Command(backLabel, 3, 2);

        for (int i = 0; i < FIELD_COUNT; i++) {
            // Each field holds up to 6 characters under constraint 2 (TextField.NUMERIC) and
            // starts from the saved value. Fields are filled only here, so values loaded after the
            // form exists do not appear in it.
            fields[i] = new TextField(labels[i] + fieldSuffix, String.valueOf(savedValues[i]), 6, 2);
            this.append(fields[i]);
        }

        this.addCommand(saveCommand);
        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    /**
     * Every field is parsed even if an earlier one fails, and empty or unparseable text becomes
     * -1. The five values are then written as big-endian ints, 20 bytes under storageKey, followed
     * by a success or error message.
     */
    private void saveValues() {
        try {
            for (int i = 0; i < FIELD_COUNT; i++) {
                try {
                    savedValues[i] = Integer.parseInt(fields[i].getString().trim());
                } catch (Exception e) {
                    savedValues[i] = -1;
                }
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);

            for (int i = 0; i < FIELD_COUNT; i++) {
                output.writeInt(savedValues[i]);
            }

            output.flush();
            RMS.saveRMS(storageKey, bytes.toByteArray());
            AutoBot.showMessage(savedMessage);
        } catch (Exception e) {
            AutoBot.showMessage(errorMessage);
        }

    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        // Both commands leave the form, and only save writes before leaving.
        if (command == saveCommand) {
            this.saveValues();
        }

        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    /**
     * Builds every label and message once from the static block, before the constructor or
     * loadValues can read them.
     */
    private static void initStrings() {
        title = decodeString(new byte[]{});
        labelZero = decodeString(new byte[]{});
        labelOne = decodeString(new byte[]{});
        labelTwo = decodeString(new byte[]{});
        labelThree = decodeString(new byte[]{});
        labelFour = decodeString(new byte[]{});
        saveLabel = decodeString(new byte[]{});
        backLabel = decodeString(new byte[]{});
        fieldSuffix = decodeString(new byte[]{});
        storageKey = decodeString(new byte[]{(byte) 175, (byte) 25, (byte) 15, (byte) 226, (byte) 150, (byte) 115, (byte) 67, (byte) 127, (byte) 255, (byte) 0, (byte) 244, (byte) 128, (byte) 61, (byte) 225});
        loadErrorPrefix = decodeString(new byte[]{});
        savedMessage = decodeString(new byte[]{});
        errorMessage = decodeString(new byte[]{(byte) 198, (byte) 165, (byte) 86, (byte) 207, (byte) 150, (byte) 161, (byte) 78, (byte) 2, (byte) 64, (byte) 12, (byte) 0, (byte) 139, (byte) 140, (byte) 27, (byte) 59, (byte) 96, (byte) 234, (byte) 184});
    }

    private static String storageKey;
    private static String loadErrorPrefix;
    private static String savedMessage;
    private static String errorMessage;
    private static String fieldSuffix;

    static {
        initStrings();
        savedValues = new int[]{-1, -1, -1, -1, -1};
    }

    public static SettingsForm6 getInstance() {
        if (instance == null) {
            instance = new SettingsForm6();
        }

        return instance;
    }

    /**
     * Decodes data without its two trailing bytes, XORing each byte with i * 13 and one key byte
     * and then subtracting another key byte. The result is used only if its 16-bit checksum (times
     * 31 plus each byte) matches the trailer; a mismatch or a UTF-8 failure returns an empty
     * string.
     */
    private static String decodeString(byte[] data) {
        int length;
        byte[] decoded = new byte[(length = data.length - 2)];
        byte[] key = {};

        for (int i = 0; i < length; i++) {
            decoded[i] = (byte) (((data[i] & 255) ^ i * 13 & 255 ^ key[(i * 7 + 3) & 15] & 255) - (key[i & 15] & 255));
        }

        int checksum = 0;

        for (int i = 0; i < length; ++i) {
            checksum = checksum * 31 + (decoded[i] & 255) & '\uffff';
        }

        // the last two bytes hold the expected checksum of the decoded text
        int storedChecksum = (data[length] & 255) << 8 | data[length + 1] & 255;
        if (checksum != storedChecksum) {
            return "";
        } else {
            try {
                return new String(decoded, 0, length, "UTF-8");
            } catch (Exception e) {
                return "";
            }
        }
    }

    /**
     * A missing record leaves savedValues untouched. A short or unreadable record stops at the
     * failing int, keeps the values read so far, and shows loadErrorPrefix followed by the
     * exception message.
     */
    public static void loadValues() {
        try {
            byte[] data = RMS.loadRMS(storageKey);
            if (data == null) {
                return;
            }

            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));

            for (int i = 0; i < FIELD_COUNT; i++) {
                savedValues[i] = input.readInt();
            }
        } catch (Exception e) {
            AutoBot.showMessage(loadErrorPrefix + e.getMessage());
        }

    }
}
