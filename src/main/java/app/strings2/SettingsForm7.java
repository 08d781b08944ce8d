/*
 * Shows a settings form with four exclusive choices, a two-item check group and a numeric limit
 * field, all pre-filled from public static fields shared with the rest of the program. Saving
 * parses the limit first, then copies every widget into those fields and writes them in a fixed
 * sequence of ints and booleans to one record through RMS. loadSettings reads the same record back
 * in the same order. Captions and the record key come from decodeString, which reverses a byte
 * transform and checks a trailing checksum.
 */
package app.strings2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public class SettingsForm7 extends Form implements CommandListener {
    // ===== decoded strings (loaded in static init) =====
    private static String sizeTitle;
    private static String sizeOption1;
    private static String sizeOption2;
    private static String difficultyTitle;
    private static String difficultyOption1;
    private static String difficultyOption2;
    private static String difficultyOption3;
    private static String difficultyOption4;
    private static String speedTitle;
    private static String speedOption1;
    private static String speedOption3;
    private static String levelTitle;
    private static String levelOption1;
    private static String levelOption2;
    private static String flagGroupTitle;
    private static String flagOption1;
    private static String flagSecondOption;
    private static String limitTitle;
    private static String saveCaption;
    private static String backCaption;
    private static String recordKey;
    private static String confirmMessage;
    private static String formTitle;

    // ===== settings fields (state) =====
    public static int difficultyIndex;   // 0..3
    public static int speedIndex;        // 0..1
    public static int levelIndex;        // 0..1
    public static int limitValue;        // default 5
    public static int sizeIndex;         // 0..1
    public static boolean flagSecond;
    private static boolean flagFirst;

    // UI widgets built by the constructor
    private ChoiceGroup sizeChoice;
    private ChoiceGroup difficultyChoice;
    private ChoiceGroup speedChoice;
    private ChoiceGroup levelChoice;
    private ChoiceGroup flagGroup;
    private TextField limitField;
    private Command saveCommand;

    static {
        initStrings();
        // These defaults hold until loadSettings or a save overwrites them, and both flags start
        // cleared.
        limitValue = 5;
        flagSecond = false;
        flagFirst = false;
    }

    public SettingsForm7() {
        super(formTitle);
        append(sizeChoice = new ChoiceGroup(sizeTitle, ChoiceGroup.EXCLUSIVE,
                new String[]{sizeOption1, sizeOption2}, null));
        append(difficultyChoice = new ChoiceGroup(difficultyTitle, ChoiceGroup.EXCLUSIVE,
                new String[]{difficultyOption1, difficultyOption2, difficultyOption3, difficultyOption4}, null));
        append(speedChoice = new ChoiceGroup(speedTitle, ChoiceGroup.EXCLUSIVE,
                new String[]{speedOption1, speedOption3}, null));
        append(levelChoice = new ChoiceGroup(levelTitle, ChoiceGroup.EXCLUSIVE,
                new String[]{levelOption1, levelOption2}, null));
        append(flagGroup = new ChoiceGroup(flagGroupTitle, ChoiceGroup.MULTIPLE,
                new String[]{flagOption1, flagSecondOption}, null));
        // The field shows the current limit and accepts up to 9 characters of numeric input.
        append(limitField = new TextField(limitTitle, String.valueOf(limitValue), 9, TextField.NUMERIC));
        addCommand(saveCommand = new Command(saveCaption, Command.OK, 0));
        addCommand(new Command(backCaption, Command.EXIT, 0));
        setCommandListener(this);

        // restore stored values into the UI
        difficultyChoice.setSelectedIndex(difficultyIndex, true);
        speedChoice.setSelectedIndex(speedIndex, true);
        levelChoice.setSelectedIndex(levelIndex, true);
        // The multiple-choice group takes a boolean per item: item 0 mirrors flagFirst and item 1
        // mirrors flagSecond.
        flagGroup.setSelectedIndex(0, flagFirst);
        flagGroup.setSelectedIndex(1, flagSecond);
        sizeChoice.setSelectedIndex(sizeIndex, true);
    }

    @Override
    public void commandAction(Command cmd, Displayable d) {
        if (cmd == saveCommand) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                // Parsing comes first, so an empty or non-numeric limit aborts before any static
                // field changes.
                int limit = Integer.parseInt(limitField.getString());
                difficultyIndex = difficultyChoice.getSelectedIndex();
                speedIndex = speedChoice.getSelectedIndex();
                levelIndex = levelChoice.getSelectedIndex();
                limitValue = limit;
                flagFirst = flagGroup.isSelected(0);
                flagSecond = flagGroup.isSelected(1);
                sizeIndex = sizeChoice.getSelectedIndex();

                // The write order is the record layout: four ints, two booleans, then the size
                // int, 22 bytes in all. loadSettings must read fields in exactly this order.
                dos.writeInt(difficultyIndex);
                dos.writeInt(speedIndex);
                dos.writeInt(levelIndex);
                dos.writeInt(limitValue);
                dos.writeBoolean(flagFirst);
                dos.writeBoolean(flagSecond);
                dos.writeInt(sizeIndex);

                RMS.save(recordKey, baos.toByteArray());
                dos.flush();
                baos.flush();
                GameLoop.log(confirmMessage);
            } catch (NumberFormatException e) {
                // On a bad limit the method returns without switching screens, so the form stays
                // shown for correction.
                return;
            } catch (Exception e) {
                // ignored
            }
        }
        // Reached after a successful save, after a swallowed save error, and for the back command.
        Display.getDisplay(GameMidlet.instance).setCurrent(Screens.mainMenuForm);
    }

    // load settings from the persistent save record
    static void loadSettings() {
        // A missing record (null) leaves the current static values in place.
        byte[] data = RMS.load(recordKey);
        if (data != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            try {
                // Reads mirror the write order in commandAction. If a record is too short, reading
                // stops at the exception, which keeps the values already read and leaves the later
                // fields unchanged.
                difficultyIndex = dis.readInt();
                speedIndex = dis.readInt();
                levelIndex = dis.readInt();
                limitValue = dis.readInt();
                flagFirst = dis.readBoolean();
                flagSecond = dis.readBoolean();
                sizeIndex = dis.readInt();
                dis.close();
                bais.close();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    // ========== decoded string table ==========
    // Each byte[] below encodes one string. decodeString XOR/checksum-verifies it.
    private static String decodeString(byte[] data) {
        // The final two bytes of each array are the checksum, so the content is data.length - 2
        // bytes.
        int len = data.length - 2;
        byte[] buf = new byte[len];
        byte[] keyTable = {}; // string key material

        // XOR each content byte with position-dependent key values, then subtract a key byte
        for (int i = 0; i < len; i++) {
            // Each content byte i is XORed with the key byte at (i*7+3) mod 16 and the low byte of
            // i*13. The key byte at i mod 16 is then subtracted, and the result wraps to 0..255.
            buf[i] = (byte) ((data[i] & 255 ^ ((keyTable[(i * 7 + 3) & 15] & 255) ^ (i * 13 & 255))) - (keyTable[i & 15] & 255) & 255);
        }

        // 16-bit rolling checksum over the content
        int checksum = 0;
        for (int i = 0; i < len; i++) {
            // A 31-multiplier hash masked to 16 bits. For example, content bytes 1 and 2 give
            // 1*31+2 = 33.
            checksum = (checksum * 31 + (buf[i] & 255)) & 65535;
        }

        // compare against the two big-endian trailing bytes
        if (checksum != (((data[len] & 255) << 8) | (data[len + 1] & 255))) {
            // A checksum mismatch yields an empty string rather than an exception.
            return "";
        }
        try {
            return new String(buf, 0, len, "UTF-8");
        } catch (Exception e) {
            // A failed UTF-8 conversion also yields an empty string.
            return "";
        }
    }

    /**
     * Runs from the static initializer before the defaults are assigned. recordKey must be set
     * here before loadSettings or a save uses it.
     */
    private static void initStrings() {
        formTitle = decodeString(new byte[]{});
        sizeTitle = decodeString(new byte[]{});
        sizeOption1 = decodeString(new byte[]{});
        sizeOption2 = decodeString(new byte[]{});
        difficultyTitle = decodeString(new byte[]{});
        difficultyOption1 = decodeString(new byte[]{});
        difficultyOption2 = decodeString(new byte[]{});
        difficultyOption3 = decodeString(new byte[]{});
        difficultyOption4 = decodeString(new byte[]{});
        speedTitle = decodeString(new byte[]{});
        speedOption1 = decodeString(new byte[]{});
        speedOption3 = decodeString(new byte[]{});
        levelTitle = decodeString(new byte[]{});
        levelOption1 = decodeString(new byte[]{});
        levelOption2 = decodeString(new byte[]{});
        flagGroupTitle = decodeString(new byte[]{});
        flagOption1 = decodeString(new byte[]{});
        flagSecondOption = decodeString(new byte[]{});
        limitTitle = decodeString(new byte[]{});
        saveCaption = decodeString(new byte[]{});
        backCaption = decodeString(new byte[]{});
        recordKey = decodeString(new byte[]{});
        confirmMessage = decodeString(new byte[]{});
    }
}
