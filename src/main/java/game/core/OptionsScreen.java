/*
 * Lets the player choose whether hp thresholds are used, which of three combatant ranks they apply
 * to and the percentage for each, and keeps those choices in static fields that needsProtection
 * reads. The constructor fills the form from the current statics. Save parses the three fields,
 * updates the statics, writes them as one 16-byte record through RMS and returns to the game
 * canvas. loadSettings reads that record back into the statics, so it must run before the form is
 * built or protection is queried for saved values to take effect.
 */
package game.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

// ============================================================
// OptionsScreen — settings form
// ============================================================
public class OptionsScreen extends Form implements CommandListener {
    private ChoiceGroup modeGroup;
    private ChoiceGroup toggleGroup;
    private TextField firstThresholdField;
    private TextField secondThresholdField;
    private TextField thirdThresholdField;
    private Command saveCommand;

    /**
     * Form texts and the RMS record key, filled once by the static initializer before any
     * constructor runs.
     */
    private static String formTitle;
    private static String modeTitle;
    private static String modeOption1;
    private static String modeOption2;
    private static String toggleTitle;
    private static String toggleOption1;
    private static String toggleOption2;
    private static String toggleOption3;
    private static String firstLabel;
    private static String secondLabel;
    private static String thirdLabel;
    private static String saveLabel;
    private static String backLabel;
    private static String storeKey;
    private static String savedMessage;

    // Per-type protection switches
    private static boolean protectFirst = true;
    private static boolean protectSecond = true;
    private static boolean protectThird = true;
    /**
     * Mirrors the exclusive choice: index 0 means enabled, index 1 disabled. While it is false,
     * needsProtection always returns false.
     */
    public static boolean thresholdsEnabled = false;
    // Per-type thresholds, in percent of the maximum
    private static int firstPercent = 60;
    private static int secondPercent = 60;
    private static int thirdPercent = 60;

    static {
        initStrings();
    }

    private static String decodeString(byte[] data) {
        if (data.length < 2) return "";
        int len = data.length - 2;
        byte[] result = new byte[len];
        byte[] key = new byte[0];
        if (key.length == 0) return "";
        for (int i = 0; i < len; i++) {
            int mask = (i * 13) & 0xFF;
            int keyIdx = (i * 7 + 3) & 0xF;
            int val = (data[i] & 0xFF) ^ mask ^ (key[keyIdx] & 0xFF);
            result[i] = (byte) ((val - (key[i & 0xF] & 0xFF)) & 0xFF);
        }
        // The checksum is a base-31 rolling hash of the decoded bytes, kept to 16 bits. It must
        // equal the big-endian value in the two trailing bytes of data, otherwise the text is
        // rejected as empty.
        int cs = 0;
        for (int i = 0; i < len; i++) {
            cs = (cs * 31 + (result[i] & 0xFF)) & 0xFFFF;
        }
        int expected = ((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF);
        if (cs != expected) {
            return "";
        }
        try {
            return new String(result, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static void initStrings() {
        formTitle = decodeString(new byte[] {});
        modeTitle = decodeString(new byte[] {});
        modeOption1 = decodeString(new byte[] {});
        modeOption2 = decodeString(new byte[] {});
        toggleTitle = decodeString(new byte[] {});
        toggleOption1 = decodeString(new byte[] {});
        toggleOption2 = decodeString(new byte[] {});
        toggleOption3 = decodeString(new byte[] {});
        firstLabel = decodeString(new byte[] {});
        secondLabel = decodeString(new byte[] {});
        thirdLabel = decodeString(new byte[] {});
        saveLabel = decodeString(new byte[] {});
        backLabel = decodeString(new byte[] {});
        storeKey = decodeString(new byte[] {});
        savedMessage = decodeString(new byte[] {});
    }

    public OptionsScreen() {
        super(formTitle);
        String[] modeOptions = new String[] { modeOption1, modeOption2 };
        append(modeGroup = new ChoiceGroup(modeTitle, Choice.EXCLUSIVE, modeOptions, null));
        String[] toggleOptions = new String[] { toggleOption1, toggleOption2, toggleOption3 };
        append(toggleGroup = new ChoiceGroup(toggleTitle, Choice.MULTIPLE, toggleOptions, null));
        append(firstThresholdField = new TextField(firstLabel, String.valueOf(firstPercent), 3, TextField.NUMERIC));
        append(secondThresholdField = new TextField(secondLabel, String.valueOf(secondPercent), 3, TextField.NUMERIC));
        append(thirdThresholdField = new TextField(thirdLabel, String.valueOf(thirdPercent), 3, TextField.NUMERIC));
        addCommand(saveCommand = new Command(saveLabel, Command.OK, 244));
        addCommand(new Command(backLabel, Command.EXIT, 244));
        setCommandListener(this);
        // Index 0 of the mode group stands for thresholds on, matching the test in commandAction.
        modeGroup.setSelectedIndex(thresholdsEnabled ? 0 : 1, true);
        // Toggle indexes 0, 1 and 2 correspond to ranks 0, 1 and 2 in needsProtection.
        toggleGroup.setSelectedIndex(0, protectFirst);
        toggleGroup.setSelectedIndex(1, protectSecond);
        toggleGroup.setSelectedIndex(2, protectThird);
    }

    @Override
    public void commandAction(Command cmd, Displayable disp) {
        if (cmd == saveCommand) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try {
                // All three fields are parsed before any static changes. An empty or non-numeric
                // entry therefore leaves every setting untouched and returns without leaving the
                // form.
                int first = Integer.parseInt(firstThresholdField.getString());
                int second = Integer.parseInt(secondThresholdField.getString());
                int third = Integer.parseInt(thirdThresholdField.getString());
                thresholdsEnabled = modeGroup.getSelectedIndex() == 0;
                protectFirst = toggleGroup.isSelected(0);
                protectSecond = toggleGroup.isSelected(1);
                protectThird = toggleGroup.isSelected(2);
                firstPercent = first;
                secondPercent = second;
                thirdPercent = third;
                // Field order here defines the record layout, four booleans then three ints, and
                // loadSettings must read them back in exactly this order.
                dos.writeBoolean(thresholdsEnabled);
                dos.writeBoolean(protectFirst);
                dos.writeBoolean(protectSecond);
                dos.writeBoolean(protectThird);
                dos.writeInt(firstPercent);
                dos.writeInt(secondPercent);
                dos.writeInt(thirdPercent);
                // The record is stored under storeKey, the same key loadSettings reads.
                RMS.writeBytes(storeKey, bos.toByteArray());
                dos.flush();
                bos.flush();
                AutoBot.log(savedMessage);
            } catch (NumberFormatException e) {
                return;
            } catch (Exception e) {
            }
        }
        // Reached after a successful save, after any non-parse failure, and for the back command.
        // Only a parse failure keeps the form on screen.
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    static void loadSettings() {
        // When no usable record is found, the defaults stay in place: thresholds off, all three
        // ranks protected, 60 percent each.
        byte[] data = RMS.readBytes(storeKey);
        // the record names are hidden and all the same at run time: only a record in the layout the form writes (four flags, three ints: 16 bytes) is its own
        if (data != null && data.length == 16) {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            try {
                // The read order must match the write order in commandAction.
                thresholdsEnabled = dis.readBoolean();
                protectFirst = dis.readBoolean();
                protectSecond = dis.readBoolean();
                protectThird = dis.readBoolean();
                firstPercent = dis.readInt();
                secondPercent = dis.readInt();
                thirdPercent = dis.readInt();
                dis.close();
                bis.close();
            } catch (Exception e) {
            }
        }
    }

    // True when the combatant's hp is at or below the configured percentage for its type
    public static boolean needsProtection(Combatant cbt) {
        if (cbt == null || !thresholdsEnabled) {
            return false;
        }
        // Divides by 100.0 so the percentage stays fractional. Power 500 at 60 percent gives a
        // limit of 300.0, so health 300 triggers protection and 301 does not.
        if (cbt.rank == 0 && protectFirst && cbt.health <= cbt.power * (firstPercent / 100.0)) {
            return true;
        } else if (cbt.rank == 1 && protectSecond && cbt.health <= cbt.power * (secondPercent / 100.0)) {
            return true;
        } else {
            // Ranks other than 0, 1 and 2 never trigger protection.
            return cbt.rank == 2 && protectThird && cbt.health <= cbt.power * (thirdPercent / 100.0);
        }
    }
}
