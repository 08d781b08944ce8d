/*
 * Settings form with exclusive choice groups, two check boxes and a numeric field, whose values
 * are saved to a record store in a fixed binary layout. The static fields hold the current values:
 * the constructor copies them into the controls, the save command copies the controls back and
 * writes them, and loadSettings reads them back in the same order. Every label and the record name
 * are set in the static initialiser before any form is built. Saving or going back returns the
 * display to the game canvas.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public class SettingsForm7 extends Form implements CommandListener {

    private Command saveCommand;
    private ChoiceGroup autoGroup;
    private ChoiceGroup speedGroup;
    private ChoiceGroup soundGroup;
    private ChoiceGroup vibrateGroup;
    private ChoiceGroup flagGroup;
    private TextField valueField;

    /**
     * Static, so the choices outlive each form instance; each index selects an option in its
     * matching group, speedIndex from 0 to 3 and the others 0 or 1.
     */
    public static int speedIndex;
    public static int soundIndex;
    public static int vibrateIndex;
    public static int autoIndex;
    /**
     * Stays 5 until loadSettings or a save replaces it.
     */
    public static int numericValue = 5;
    private static boolean flagA;
    public static boolean flagB = false;

    private static String settingsRecordName;

    private static String savedMessage;

    private static String title;
    private static String autoLabel;
    private static String autoOption0;
    private static String autoOption1;
    private static String speedLabel;
    private static String speedOption0;
    private static String speedOption1;
    private static String speedOption2;
    private static String speedOption3;
    private static String soundLabel;
    private static String soundOption0;
    private static String soundOption1;
    private static String vibrateLabel;
    private static String vibrateOption0;
    private static String vibrateOption1;
    private static String flagLabel;
    private static String flagOption0;
    private static String flagOption1;
    private static String valueLabel;
    private static String saveLabel;
    private static String backLabel;

    static {
        // Must run before any constructor, since super(title) and every control read these
        // strings.
        initStrings();
        flagA = false;
    }

    public SettingsForm7() {
        super(title);
        autoGroup = new ChoiceGroup(autoLabel, Choice.EXCLUSIVE, new String[]{autoOption0, autoOption1}, null);
        append(autoGroup);
        speedGroup = new ChoiceGroup(speedLabel, Choice.EXCLUSIVE, new String[]{speedOption0, speedOption1, speedOption2, speedOption3}, null);
        append(speedGroup);
        soundGroup = new ChoiceGroup(soundLabel, Choice.EXCLUSIVE, new String[]{soundOption0, soundOption1}, null);
        append(soundGroup);
        vibrateGroup = new ChoiceGroup(vibrateLabel, Choice.EXCLUSIVE, new String[]{vibrateOption0, vibrateOption1}, null);
        append(vibrateGroup);
        flagGroup = new ChoiceGroup(flagLabel, Choice.MULTIPLE, new String[]{flagOption0, flagOption1}, null);
        append(flagGroup);
        // Numeric input of at most 9 digits; the text can still be empty, which the save path
        // handles as a parse failure.
        valueField = new TextField(valueLabel, String.valueOf(numericValue), 9, TextField.NUMERIC);
        append(valueField);
        saveCommand = new Command(saveLabel, Command.OK, 0);
        addCommand(saveCommand);
        addCommand(new Command(backLabel, Command.EXIT, 0));
        setCommandListener(this);
        // Restores stored selections after all groups exist; an index outside a group's option
        // range makes setSelectedIndex throw.
        speedGroup.setSelectedIndex(speedIndex, true);
        soundGroup.setSelectedIndex(soundIndex, true);
        vibrateGroup.setSelectedIndex(vibrateIndex, true);
        // The flag group allows multiple selections, so each box is set on its own from flagA and
        // flagB.
        flagGroup.setSelectedIndex(0, flagA);
        flagGroup.setSelectedIndex(1, flagB);
        autoGroup.setSelectedIndex(autoIndex, true);
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, a mismatch yields "".
    private static String decodeString(byte[] encoded) {
        // All but the last two bytes are payload; the last two hold the checksum.
        int length = encoded.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = {};
        for (int k = 0; k < length; k++) {
            // Each byte is XORed with k*13 and one key byte, then another key byte is subtracted,
            // keeping 8 bits.
            decoded[k] = (byte) (((encoded[k] & 0xFF) ^ (k * 13 & 0xFF) ^ (key[(k * 7 + 3) & 0xF] & 0xFF)) - (key[k & 0xF] & 0xFF) & 0xFF);
        }
        int checksum = 0;
        for (int n = 0; n < length; n++) {
            // Base-31 rolling hash kept to 16 bits; decoded bytes 1 then 2 give 1*31+2 = 33.
            checksum = (checksum * 31 + (decoded[n] & 0xFF)) & 0xFFFF;
        }
        // Reads the stored checksum big-endian: high byte first, then low byte.
        int storedChecksum = ((encoded[length] & 0xFF) << 8) | (encoded[length + 1] & 0xFF);
        if (checksum != storedChecksum) {
            return "";
        }
        try {
            return new String(decoded, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            OutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            try {
                // Parsing comes first, so a non-numeric entry throws before any static changes,
                // and the return skips the screen switch, leaving the form open.
                int value = Integer.parseInt(valueField.getString());
                speedIndex = speedGroup.getSelectedIndex();
                soundIndex = soundGroup.getSelectedIndex();
                vibrateIndex = vibrateGroup.getSelectedIndex();
                numericValue = value;
                flagA = flagGroup.isSelected(0);
                flagB = flagGroup.isSelected(1);
                autoIndex = autoGroup.getSelectedIndex();
                // Write order fixes the record layout of four ints, two booleans and one int, 22
                // bytes in all; loadSettings must read in exactly this order.
                output.writeInt(speedIndex);
                output.writeInt(soundIndex);
                output.writeInt(vibrateIndex);
                output.writeInt(numericValue);
                output.writeBoolean(flagA);
                output.writeBoolean(flagB);
                output.writeInt(autoIndex);
                RMS.save(settingsRecordName, ((ByteArrayOutputStream) buffer).toByteArray());
                output.flush();
                buffer.flush();
                Logger2.addMessage(savedMessage);
            } catch (NumberFormatException e) {
                return;
            } catch (Exception e) {
            }
        }
        // Reached both after a save and for the back command.
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    /**
     * With no stored record the current values stay; if reading fails partway, fields read before
     * the failure keep their loaded values and the rest keep their old ones.
     */
    static void loadSettings() {
        byte[] saved;
        if ((saved = RMS.load(settingsRecordName)) != null) {
            ByteArrayInputStream input = new ByteArrayInputStream(saved);
            DataInputStream data = new DataInputStream(input);
            try {
                speedIndex = data.readInt();
                soundIndex = data.readInt();
                vibrateIndex = data.readInt();
                numericValue = data.readInt();
                flagA = data.readBoolean();
                flagB = data.readBoolean();
                autoIndex = data.readInt();
                data.close();
                input.close();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Each label, the record name and the saved message are decoded once, when the class
     * initialises.
     */
    private static void initStrings() {
        title = decodeString(new byte[]{});
        autoLabel = decodeString(new byte[]{});
        autoOption0 = decodeString(new byte[]{});
        autoOption1 = decodeString(new byte[]{});
        speedLabel = decodeString(new byte[]{});
        speedOption0 = decodeString(new byte[]{});
        speedOption1 = decodeString(new byte[]{});
        speedOption2 = decodeString(new byte[]{});
        speedOption3 = decodeString(new byte[]{});
        soundLabel = decodeString(new byte[]{});
        soundOption0 = decodeString(new byte[]{});
        soundOption1 = decodeString(new byte[]{});
        vibrateLabel = decodeString(new byte[]{});
        vibrateOption0 = decodeString(new byte[]{});
        vibrateOption1 = decodeString(new byte[]{});
        flagLabel = decodeString(new byte[]{});
        flagOption0 = decodeString(new byte[]{});
        flagOption1 = decodeString(new byte[]{});
        valueLabel = decodeString(new byte[]{});
        saveLabel = decodeString(new byte[]{});
        backLabel = decodeString(new byte[]{});
        settingsRecordName = decodeString(new byte[]{});
        savedMessage = decodeString(new byte[]{});
    }
}
