/*
 * Settings form whose choices live in public static fields, saved to and loaded from one
 * record-store entry in a fixed binary layout. The constructor builds five choice groups and a
 * numeric field, preselected from those statics. The save command parses the count, copies every
 * choice into the statics, writes them with DataOutputStream and passes the bytes to
 * RMS.writeBytes under recordName. loadSettings reads the same seven values in the same order, so
 * calling it before building the form makes the form show stored values. All labels come from
 * initStrings in the static initializer.
 */
package game.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

public class SettingsForm5 extends Form implements CommandListener {
    /**
     * savedMode is a mode index in 0..3 and is the first int in the saved record.
     */
    public static int savedMode;
    public static int savedSpeed;
    public static int savedLayout;
    /**
     * This default count is shown until a record is loaded or a save succeeds.
     */
    public static int savedCount = 5;
    public static boolean savedFlagTwo = false;
    private static String settingsTitle;
    private ChoiceGroup themeGroup;
    private ChoiceGroup modeGroup;
    private ChoiceGroup speedGroup;
    private ChoiceGroup layoutGroup;
    private ChoiceGroup flagGroup;
    private TextField countField;
    private Command saveCommand;
    private static String saveCommandLabel;
    private static String backCommandLabel;
    /**
     * Entry name used by both the save command and loadSettings.
     */
    private static String recordName;
    /**
     * The theme index is written last, after the two flags.
     */
    public static int savedTheme;
    private static String savedMessage;
    private static String themeLabel, themeOptionOne, themeOptionTwo;
    private static String modeLabel, modeOptionOne, modeOptionTwo, modeOptionThree, modeOptionFour;
    private static String speedLabel, speedOptionOne, speedOptionTwo;
    private static String layoutLabel, layoutOptionOne, layoutOptionTwo;
    private static String flagsLabel, flagOptionOne, flagOptionTwo;
    private static String countLabel;
    /**
     * Both flags default to off until a record is loaded.
     */
    private static boolean savedFlagOne = false;

    public SettingsForm5() {
        super(settingsTitle);
        this.themeGroup = new ChoiceGroup(themeLabel, ChoiceGroup.EXCLUSIVE,
                new String[]{themeOptionOne, themeOptionTwo}, null);
        append(this.themeGroup);
        this.modeGroup = new ChoiceGroup(modeLabel, ChoiceGroup.EXCLUSIVE,
                new String[]{modeOptionOne, modeOptionTwo, modeOptionThree, modeOptionFour}, null);
        append(this.modeGroup);
        this.speedGroup = new ChoiceGroup(speedLabel, ChoiceGroup.EXCLUSIVE,
                new String[]{speedOptionOne, speedOptionTwo}, null);
        append(this.speedGroup);
        this.layoutGroup = new ChoiceGroup(layoutLabel, ChoiceGroup.EXCLUSIVE,
                new String[]{layoutOptionOne, layoutOptionTwo}, null);
        append(this.layoutGroup);
        this.flagGroup = new ChoiceGroup(flagsLabel, ChoiceGroup.MULTIPLE,
                new String[]{flagOptionOne, flagOptionTwo}, null);
        append(this.flagGroup);
        // Nine characters keep any numeric entry within int range, at most 999999999.
        this.countField = new TextField(countLabel, String.valueOf(savedCount), 9,
                TextField.NUMERIC);
        append(this.countField);
        this.saveCommand = new Command(saveCommandLabel, Command.OK, 0);
        addCommand(this.saveCommand);
        addCommand(new Command(backCommandLabel, Command.EXIT, 0));
        setCommandListener(this);
        // Stored indices are applied directly, so an index beyond a group's size makes
        // setSelectedIndex throw.
        this.modeGroup.setSelectedIndex(savedMode, true);
        this.speedGroup.setSelectedIndex(savedSpeed, true);
        this.layoutGroup.setSelectedIndex(savedLayout, true);
        // In a MULTIPLE group the boolean sets each box on its own.
        this.flagGroup.setSelectedIndex(0, savedFlagOne);
        this.flagGroup.setSelectedIndex(1, savedFlagTwo);
        this.themeGroup.setSelectedIndex(savedTheme, true);
    }

    @Override
    public void commandAction(Command cmd, Displayable disp) {
        if (cmd == this.saveCommand) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                // The count is parsed first, so an unparsable entry aborts before any static value
                // changes.
                int count = Integer.parseInt(this.countField.getString());
                savedMode = this.modeGroup.getSelectedIndex();
                savedSpeed = this.speedGroup.getSelectedIndex();
                savedLayout = this.layoutGroup.getSelectedIndex();
                savedCount = count;
                savedFlagOne = this.flagGroup.isSelected(0);
                savedFlagTwo = this.flagGroup.isSelected(1);
                savedTheme = this.themeGroup.getSelectedIndex();
                // Write order is the record layout: four ints, two booleans, one int, 22 bytes in
                // all. loadSettings must read in exactly this order.
                dos.writeInt(savedMode);
                dos.writeInt(savedSpeed);
                dos.writeInt(savedLayout);
                dos.writeInt(savedCount);
                dos.writeBoolean(savedFlagOne);
                dos.writeBoolean(savedFlagTwo);
                dos.writeInt(savedTheme);
                // The bytes are taken before the flush calls. DataOutputStream passes each write
                // straight to baos, so all 22 bytes are already present.
                RMS.writeBytes(recordName, baos.toByteArray());
                dos.flush();
                baos.flush();
                // This is reached only if every write and RMS.writeBytes completed without an
                // exception.
                AutoBot.log(savedMessage);
            } catch (NumberFormatException e) {
                // Returning skips the display switch, leaving the form on screen so the count can
                // be corrected.
                return;
            } catch (Exception e) {
            }
        }
        // Reached after a save attempt or the back command, but not after an unparsable count.
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    static void loadSettings() {
        // With no record (null), the statics keep their current values, the field defaults at
        // start-up.
        byte[] data = RMS.readBytes(recordName);
        if (data != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // Fields are assigned one by one, so a short record stops at the failing read and
            // keeps the values already read.
            try {
                savedMode = dis.readInt();
                savedSpeed = dis.readInt();
                savedLayout = dis.readInt();
                savedCount = dis.readInt();
                savedFlagOne = dis.readBoolean();
                savedFlagTwo = dis.readBoolean();
                savedTheme = dis.readInt();
                dis.close();
                bais.close();
            } catch (Exception e) {
            }
        }
    }

    static {
        // Labels and recordName are set at class load, before the constructor or loadSettings use
        // them.
        initStrings();
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, and a mismatch yields "".
    private static String decodeString(byte[] encoded) {
        // A checksum needs two trailing bytes, so shorter input gives the empty string.
        if (encoded.length < 2) return "";
        int len = encoded.length - 2;
        byte[] buf = new byte[len];
        byte[] dict = {};
        if (dict.length == 0) return "";
        // Each payload byte is reversed by XOR with i*13, XOR with one 16-entry table slot, then
        // subtraction of another, all masked to a byte.
        for (int i = 0; i < len; i++) {
            int enc = encoded[i] & 0xFF;
            int v = (enc ^ (i * 13 & 0xFF)) & 0xFF;
            int d1 = dict[(i * 7 + 3) & 0x0F] & 0xFF;
            v = (v ^ d1) & 0xFF;
            int d2 = dict[i & 0x0F] & 0xFF;
            v = (v - d2) & 0xFF;
            buf[i] = (byte) v;
        }

        // The check value is a 16-bit hash, chk*31 plus each byte. For example, bytes 1 and 2 give
        // 33.
        int chk = 0;
        for (int i = 0; i < len; i++) {
            chk = (chk * 31 + (buf[i] & 0xFF)) & 0xFFFF;
        }
        // The stored checksum is big-endian in the last two bytes.
        int expected = ((encoded[len] & 0xFF) << 8) | (encoded[len + 1] & 0xFF);
        if (chk != expected) return "";
        try {
            return new String(buf, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Sets every label field plus recordName, which both the save command and loadSettings need.
     */
    private static void initStrings() {
        settingsTitle = decodeString(new byte[]{});
        themeLabel = decodeString(new byte[]{});
        themeOptionOne = decodeString(new byte[]{});
        themeOptionTwo = decodeString(new byte[]{});
        modeLabel = decodeString(new byte[]{});
        modeOptionOne = decodeString(new byte[]{});
        modeOptionTwo = decodeString(new byte[]{});
        modeOptionThree = decodeString(new byte[]{});
        modeOptionFour = decodeString(new byte[]{});
        speedLabel = decodeString(new byte[]{});
        speedOptionOne = decodeString(new byte[]{});
        speedOptionTwo = decodeString(new byte[]{});
        layoutLabel = decodeString(new byte[]{});
        layoutOptionOne = decodeString(new byte[]{});
        layoutOptionTwo = decodeString(new byte[]{});
        flagsLabel = decodeString(new byte[]{});
        flagOptionOne = decodeString(new byte[]{});
        flagOptionTwo = decodeString(new byte[]{});
        countLabel = decodeString(new byte[]{});
        saveCommandLabel = decodeString(new byte[]{});
        backCommandLabel = decodeString(new byte[]{});
        recordName = decodeString(new byte[]{});
        savedMessage = decodeString(new byte[]{});
    }
}
