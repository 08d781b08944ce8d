/*
 * Shows a settings form with an exclusive two-choice mode group, three checkboxes and three
 * numeric fields. The settings themselves live in static fields, so isAlert can use them without
 * an instance. OK saves four booleans followed by three ints through RMS under storageKey, and
 * loadSettings reads them back in the same order. Both commands then return the display to
 * GameCanvas.instance. The one exception is an unparsable number on OK, which leaves the form on
 * screen.
 */
package game3;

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

public class OptionsForm3 extends Form implements CommandListener {
    private static String title;
    private static String modeLabel;
    private static String modeFirst;
    private static String modeSecond;
    private static String optionLabel;
    private static String optionFirst;
    private static String optionSecond;
    private static String optionThird;
    private static String firstFieldLabel;
    private static String secondFieldLabel;
    private static String thirdFieldLabel;
    private static String okLabel;
    private static String exitLabel;
    private ChoiceGroup modeGroup;
    private ChoiceGroup optionGroup;
    private TextField firstField;
    private TextField secondField;
    private TextField thirdField;
    private Command okCommand;
    /**
     * Defaults of true and 60 percent apply until loadSettings or an OK press replaces them.
     */
    private static boolean flagA = true;
    private static boolean flagB = true;
    private static boolean flagC = true;
    /**
     * Master switch for isAlert; the form shows it as mode choice 0.
     */
    public static boolean soundOn = false;
    private static int valueA = 60;
    private static int valueB = 60;
    private static int valueC = 60;
    private static String storageKey;
    private static String savedMessage;

    static {
        initStrings();
    }

    public OptionsForm3() {
        super(title);
        // Choice type 1 is EXCLUSIVE and 2 is MULTIPLE in MIDP, so exactly one mode is chosen
        // while options can be mixed.
        append(modeGroup = new ChoiceGroup(modeLabel, 1, new String[]{
                modeFirst, modeSecond
        }, null));
        append(optionGroup = new ChoiceGroup(optionLabel, 2, new String[]{
                optionFirst, optionSecond, optionThird
        }, null));
        // Constraint 2 is NUMERIC, with at most 3 characters, so each field holds a whole number
        // of up to three digits.
        append(firstField = new TextField(firstFieldLabel, String.valueOf(valueA), 3, 2));
        append(secondField = new TextField(secondFieldLabel, String.valueOf(valueB), 3, 2));
        append(thirdField = new TextField(thirdFieldLabel, String.valueOf(valueC), 3, 2));
        // Command types 4 and 7 are OK and EXIT; only okCommand is checked in commandAction, so
        // exit just switches the display.
        addCommand(okCommand = new Command(okLabel, 4, 244));
        addCommand(new Command(exitLabel, 7, 244));
        setCommandListener(this);
        modeGroup.setSelectedIndex(soundOn ? 0 : 1, true);
        optionGroup.setSelectedIndex(0, flagA);
        optionGroup.setSelectedIndex(1, flagB);
        optionGroup.setSelectedIndex(2, flagC);
    }

    // Decodes an obfuscated UTF-8 string; returns "" when the trailing checksum does not match.
    private static String decodeString(byte[] data) {
        int len = data.length - 2;
        byte[] result = new byte[len];
        byte[] key = new byte[]{};
        for (int i = 0; i < len; i++) {
            int v = data[i] & 0xFF;
            v ^= (i * 13) & 0xFF;
            v ^= key[(i * 7 + 3) & 0xF] & 0xFF;
            v -= key[i & 0xF] & 0xFF;
            result[i] = (byte) (v & 0xFF);
        }
        int checksum = 0;
        for (int i = 0; i < len; i++) {
            checksum = (checksum * 31 + (result[i] & 0xFF)) & 0xFFFF;
        }
        int expected = ((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF);
        if (checksum != expected) {
            return "";
        }
        try {
            return new String(result, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void commandAction(Command cmd, Displayable displayable) {
        // All three fields are parsed before any static setting changes. An empty or invalid field
        // therefore leaves every setting as it was and returns without leaving the form.
        if (cmd == okCommand) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            try {
                int first = Integer.parseInt(firstField.getString());
                int second = Integer.parseInt(secondField.getString());
                int third = Integer.parseInt(thirdField.getString());
                soundOn = modeGroup.getSelectedIndex() == 0;
                flagA = optionGroup.isSelected(0);
                flagB = optionGroup.isSelected(1);
                flagC = optionGroup.isSelected(2);
                valueA = first;
                valueB = second;
                valueC = third;
                // The write order must match the read order in loadSettings exactly, or the values
                // load shifted.
                dataOutputStream.writeBoolean(soundOn);
                dataOutputStream.writeBoolean(flagA);
                dataOutputStream.writeBoolean(flagB);
                dataOutputStream.writeBoolean(flagC);
                dataOutputStream.writeInt(valueA);
                dataOutputStream.writeInt(valueB);
                dataOutputStream.writeInt(valueC);
                RMS.write(storageKey, byteArrayOutputStream.toByteArray());
                dataOutputStream.flush();
                byteArrayOutputStream.flush();
                AutoBot.showMessage(savedMessage);
            } catch (NumberFormatException e) {
                return;
            } catch (Exception e) {
            }
        }
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    /**
     * Does nothing when no record exists, so the defaults stay. If reading fails partway, fields
     * read before the failure keep their new values.
     */
    static void loadSettings() {
        byte[] bytes = RMS.read(storageKey);
        if (bytes != null) {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            try {
                soundOn = dataInputStream.readBoolean();
                flagA = dataInputStream.readBoolean();
                flagB = dataInputStream.readBoolean();
                flagC = dataInputStream.readBoolean();
                valueA = dataInputStream.readInt();
                valueB = dataInputStream.readInt();
                valueC = dataInputStream.readInt();
                dataInputStream.close();
                byteArrayInputStream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs from the static block, so title and the labels are set before the constructor's
     * super(title) call uses them.
     */
    private static void initStrings() {
        title = decodeString(new byte[]{});
        modeLabel = decodeString(new byte[]{});
        modeFirst = decodeString(new byte[]{});
        modeSecond = decodeString(new byte[]{});
        optionLabel = decodeString(new byte[]{});
        optionFirst = decodeString(new byte[]{});
        optionSecond = decodeString(new byte[]{});
        optionThird = decodeString(new byte[]{});
        firstFieldLabel = decodeString(new byte[]{});
        secondFieldLabel = decodeString(new byte[]{});
        thirdFieldLabel = decodeString(new byte[]{});
        okLabel = decodeString(new byte[]{});
        exitLabel = decodeString(new byte[]{});
        storageKey = decodeString(new byte[]{});
        savedMessage = decodeString(new byte[]{});
    }

    /**
     * Fires when a target's currentValue is at or below the percentage of maxValue set for its
     * type. For example, with maxValue 200 and valueA 60, a type-0 target alerts at 120 or less.
     * Dividing by 100.0 keeps the fraction. The result is false for a null target, when soundOn is
     * off, or for types other than 0–2.
     */
    public static boolean isAlert(Target target) {
        if (target != null && soundOn) {
            return target.type == 0 && flagA && target.currentValue <= target.maxValue * (valueA / 100.0)
                    || target.type == 1 && flagB && target.currentValue <= target.maxValue * (valueB / 100.0)
                    || target.type == 2 && flagC && target.currentValue <= target.maxValue * (valueC / 100.0);
        } else {
            return false;
        }
    }
}
