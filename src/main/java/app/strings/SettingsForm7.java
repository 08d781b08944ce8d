/*
 * Settings form for six numeric values and a four-way mode. Defaults are set at class load, and
 * the mode index is read back from RMS and clamped to 0..3. loadSettings can replace the numbers
 * from a stored binary record. The constructor shows the current static values, and saving parses
 * every field, persists mode and values, acts on the mode through AutoPlayer, then returns the
 * display to the game canvas.
 */
package app.strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public class SettingsForm7 extends Form implements CommandListener {
    /**
     * Static so they outlive the form; the constructor reads them as initial field text and a
     * successful save overwrites them.
     */
    public static int minLength;
    public static int maxLength;
    public static int retryCount;
    public static int timeLimit;
    public static int rowCount;
    public static long seedValue;

    /**
     * Always kept in 0..3 by clampMode; preselects the choice when the form is built.
     */
    private static int modeIndex;

    private static String formTitle;
    private static String modeTitle;
    private static String choice0Label;
    private static String choice1Label;
    private static String choice2Label;
    private static String choice3Label;
    private static String minLengthTitle;
    private static String maxLengthTitle;
    private static String retryTitle;
    private static String timeTitle;
    private static String rowTitle;
    private static String seedTitle;
    private static String footerText;
    private static String saveLabel;
    private static String backLabel;
    private static String settingsRecord;
    private static String modeRecordKey;
    private static String modeKey;
    private static String onMessage;
    private static String offMessage;
    private static String defaultMessage;

    /**
     * Kept so commandAction can compare by identity; the back command is not stored, so any other
     * command just closes the form.
     */
    private Command saveCommand;
    private ChoiceGroup modeChoice;
    private TextField minLengthField;
    private TextField maxLengthField;
    private TextField retryField;
    private TextField timeField;
    private TextField rowField;
    private TextField seedField;

    public SettingsForm7() {
        super(formTitle);

        // Type 1 is an exclusive choice, so exactly one of the four modes is selected.
        this.modeChoice = new ChoiceGroup(
            modeTitle,
            1,
            new String[] { choice0Label, choice1Label, choice2Label, choice3Label },
            null
        );
        append(this.modeChoice);

        // Each field allows at most 9 characters under the numeric constraint (2); an initial
        // value longer than 9 characters makes the constructor throw IllegalArgumentException.
        this.minLengthField = new TextField(minLengthTitle, String.valueOf(minLength), 9, 2);
        append(this.minLengthField);

        this.maxLengthField = new TextField(maxLengthTitle, String.valueOf(maxLength), 9, 2);
        append(this.maxLengthField);

        this.retryField = new TextField(retryTitle, String.valueOf(retryCount), 9, 2);
        append(this.retryField);

        this.timeField = new TextField(timeTitle, String.valueOf(timeLimit), 9, 2);
        append(this.timeField);

        this.rowField = new TextField(rowTitle, String.valueOf(rowCount), 9, 2);
        append(this.rowField);

        this.seedField = new TextField(seedTitle, String.valueOf(seedValue), 9, 2);
        append(this.seedField);

        append(footerText);

        // Save is an OK-type command (4); back is created as EXIT type (7), both at priority 0.
        this.saveCommand = new Command(saveLabel, 4, 0);
        addCommand(this.saveCommand);
        addCommand(new Command(backLabel, 7, 0));

        setCommandListener(this);
        this.modeChoice.setSelectedIndex(modeIndex, true);
    }

    // Out-of-range modes fall back to the last choice.
    private static int clampMode(int mode) {
        // E.g. -1 and 7 both become 3, while 2 stays 2.
        return (mode < 0 || mode > 3) ? 3 : mode;
    }

    /**
     * Must run before the static block reads modeRecordKey and before any form is constructed,
     * since every label comes from here.
     */
    private static void initStrings() {

        formTitle = decodeString(new byte[] {});
        modeTitle = decodeString(new byte[] {});
        choice0Label = decodeString(new byte[] {});
        choice1Label = decodeString(new byte[] {});
        choice2Label = decodeString(new byte[] {});
        choice3Label = decodeString(new byte[] {});
        minLengthTitle = decodeString(new byte[] {});
        maxLengthTitle = decodeString(new byte[] {});
        retryTitle = decodeString(new byte[] {});
        timeTitle = decodeString(new byte[] {});
        rowTitle = decodeString(new byte[] {});
        seedTitle = decodeString(new byte[] {
            (byte)0x42, (byte)0x18, (byte)0x00, (byte)0x66, (byte)0x3E, (byte)0x4D,
            (byte)0x3C, (byte)0xB2, (byte)0x98, (byte)0x6F, (byte)0x14, (byte)0xCB,
            (byte)0xCA, (byte)0xB2, (byte)0xCC, (byte)0x88, (byte)0x28, (byte)0x8B,
            (byte)0xF7, (byte)0xE1, (byte)0x06, (byte)0x52
        });
        footerText = decodeString(new byte[] {});
        saveLabel = decodeString(new byte[] {});
        backLabel = decodeString(new byte[] { (byte)0x50, (byte)0xE3, (byte)0x00, (byte)0xD9, (byte)0x4D, (byte)0x39, (byte)0x05, (byte)0xBB });
        settingsRecord = decodeString(new byte[] {});
        modeRecordKey = decodeString(new byte[] {});
        modeKey = decodeString(new byte[] {
            (byte)0x54, (byte)0xE3, (byte)0x00, (byte)0x34, (byte)0x37, (byte)0x35,
            (byte)0x3A, (byte)0x10, (byte)0xDD, (byte)0xAC, (byte)0xB7
        });
        onMessage = decodeString(new byte[] {});
        offMessage = decodeString(new byte[] {});
        defaultMessage = decodeString(new byte[] {});
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, a mismatch yields "".
    private static String decodeString(byte[] encoded) {
        int len = encoded.length - 2;
        byte[] raw = new byte[len];

        byte[] key = {};
        for (int i = 0; i < len; i++) {
            int seed = i * 13 & 0xFF;
            int keyByte = key[(i * 7 + 3) & 0xF] & 0xFF;
            int dec = (encoded[i] & 0xFF ^ seed ^ keyByte) - (key[i & 0xF] & 0xFF);
            raw[i] = (byte) (dec & 0xFF);
        }

        int hash = 0;
        for (int i = 0; i < len; i++) {
            hash = (hash * 31 + (raw[i] & 0xFF)) & 0xFFFF;
        }
        int expected = ((encoded[len] & 0xFF) << 8) | (encoded[len + 1] & 0xFF);
        if (hash != expected) {
            return "";
        }

        try {
            return new String(raw, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static {
        // Called first because modeRecordKey is read a few lines below.
        initStrings();

        // Defaults that stay in force until loadSettings finds a record or a save replaces them.
        minLength = 20;
        maxLength = 23;
        retryCount = 2;
        timeLimit = 100;
        rowCount = 216;
        seedValue = 80L;

        modeIndex = clampMode(RMS.loadInt(modeRecordKey));
    }

    /**
     * Record layout is five big-endian 4-byte ints followed by one 8-byte long, 28 bytes in the
     * same order commandAction writes. A missing record leaves the defaults, and a short record
     * keeps whatever values were read before the exception is swallowed.
     */
    static void loadSettings() {
        byte[] data = RMS.loadData(settingsRecord);
        if (data == null) return;

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            minLength = dis.readInt();
            maxLength = dis.readInt();
            retryCount = dis.readInt();
            timeLimit = dis.readInt();
            rowCount = dis.readInt();
            seedValue = dis.readLong();
            dis.close();
            bais.close();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void commandAction(Command cmd, Displayable d) {
        if (cmd == this.saveCommand) {
            OutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            try {
                // All six fields are parsed before any state changes, so an empty or non-numeric
                // field throws NumberFormatException and leaves every setting untouched.
                int minLen = Integer.parseInt(this.minLengthField.getString());
                int maxLen = Integer.parseInt(this.maxLengthField.getString());
                int retries = Integer.parseInt(this.retryField.getString());
                int time = Integer.parseInt(this.timeField.getString());
                int rows = Integer.parseInt(this.rowField.getString());
                long seed = Long.parseLong(this.seedField.getString());
                int mode = this.modeChoice.getSelectedIndex();
                // The stored mode is clamped, but the branches below test the raw index.
                modeIndex = clampMode(mode);
                RMS.saveInt(modeRecordKey, modeIndex);

                minLength = minLen;
                maxLength = maxLen;
                retryCount = retries;
                timeLimit = time;
                rowCount = rows;
                seedValue = seed;

                dos.writeInt(minLength);
                dos.writeInt(maxLength);
                dos.writeInt(retryCount);
                dos.writeInt(timeLimit);
                dos.writeInt(rowCount);
                dos.writeLong(seedValue);

                // 28 bytes: five ints at 4 bytes each plus one long at 8.
                RMS.saveData(settingsRecord, ((ByteArrayOutputStream) baos).toByteArray());

                dos.flush();
                baos.flush();

                // Mode 0 turns auto-leave on and saves 1 under modeKey, and mode 3 turns it off
                // and saves -1. Modes 1 and 2 run one-off actions without touching the flag, and
                // any other index only logs.
                if (mode == 0) {
                    AutoPlayer.autoLeaveEnabled = true;
                    RMS.saveInt(modeKey, 1);
                    AutoPlayer.log(onMessage);
                } else if (mode == 3) {
                    AutoPlayer.autoLeaveEnabled = false;
                    RMS.saveInt(modeKey, -1);
                    AutoPlayer.log(offMessage);
                } else if (mode == 1) {
                    AutoPlayer.returnToMenu();
                } else if (mode == 2) {
                    AutoPlayer.closeScreen();
                } else {
                    AutoPlayer.log(defaultMessage);
                }
            } catch (NumberFormatException e) {
                // Returns before the display switch, so the form stays on screen after a parse
                // failure.
                return;
            } catch (Exception ignored) {
            }
        }

        // Reached by the back command and after a save, including one whose other exceptions were
        // swallowed.
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }
}
