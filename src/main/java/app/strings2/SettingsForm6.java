/*
 * Builds a settings screen with an exclusive on/off choice, three checkboxes and three
 * three-character numeric fields, and keeps the chosen values in static fields that every instance
 * shares. On save the fields are parsed, copied into the statics, written as four booleans and
 * then three ints, and stored under a fixed key. loadSettings reads them back in that same order,
 * so the two methods must change together. isUnitAffected uses the statics to decide whether a
 * unit's health has fallen to its group's percentage threshold.
 */
package app.strings2;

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

import lib.Display;
import lib.Form;

public class SettingsForm6 extends Form implements CommandListener {
    public static boolean useSecond;

    private ChoiceGroup typeGroup;
    private ChoiceGroup optionGroup;
    private TextField goldField;
    private TextField armyField;
    private TextField timeField;
    private Command saveCommand;

    /**
     * Display strings and the storage key. The static initializer fills them all before any
     * constructor can run, which super(title) depends on.
     */
    private static String title;
    private static String typeGroupLabel;
    private static String typeOptionFirst;
    private static String typeOptionSecond;
    private static String optionGroupLabel;
    private static String flagFirstLabel;
    private static String flagSecondLabel;
    private static String flagThirdLabel;
    private static String goldLabel;
    private static String armyLabel;
    private static String timeLabel;
    private static String saveLabel;
    private static String cancelLabel;
    private static String storageKey;
    private static String savedMessage;

    /**
     * Current settings. These defaults hold until loadSettings or a save replaces them.
     */
    private static boolean flagFirst = true;
    private static boolean flagSecond = true;
    private static boolean flagThird = true;

    /**
     * Thresholds as percentages of max health, one each for unit groups 0, 1 and 2.
     */
    private static int firstDefault = 60;
    private static int secondDefault = 60;
    private static int thirdDefault = 60;

    /**
     * Each control starts from the current statics, so a new form shows the last saved or loaded
     * values.
     */
    public SettingsForm6() {
        super(title);

        typeGroup = new ChoiceGroup(typeGroupLabel, Choice.EXCLUSIVE,
                new String[]{typeOptionFirst, typeOptionSecond}, null);
        append(typeGroup);

        optionGroup = new ChoiceGroup(optionGroupLabel, Choice.MULTIPLE,
                new String[]{flagFirstLabel, flagSecondLabel, flagThirdLabel}, null);
        append(optionGroup);

        // A three-character numeric field caps what can be entered, for example at 999.
        goldField = new TextField(goldLabel, String.valueOf(firstDefault), 3, TextField.NUMERIC);
        append(goldField);

        armyField = new TextField(armyLabel, String.valueOf(secondDefault), 3, TextField.NUMERIC);
        append(armyField);

        timeField = new TextField(timeLabel, String.valueOf(thirdDefault), 3, TextField.NUMERIC);
        append(timeField);

        saveCommand = new Command(saveLabel, Command.OK, 244);
        addCommand(saveCommand);
        addCommand(new Command(cancelLabel, Command.EXIT, 244));
        setCommandListener(this);

        // Index 0 stands for useSecond being true, matching how commandAction reads the selection
        // back.
        typeGroup.setSelectedIndex(useSecond ? 0 : 1, true);
        optionGroup.setSelectedIndex(0, flagFirst);
        optionGroup.setSelectedIndex(1, flagSecond);
        optionGroup.setSelectedIndex(2, flagThird);
    }

    @Override
    public void commandAction(Command c, Displayable d) {
        if (c == saveCommand) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            try {
                // All three fields are parsed before any static is assigned, so a blank or
                // non-numeric field leaves every setting unchanged.
                int first = Integer.parseInt(goldField.getString());
                int second = Integer.parseInt(armyField.getString());
                int third = Integer.parseInt(timeField.getString());
                useSecond = (typeGroup.getSelectedIndex() == 0);
                flagFirst = optionGroup.isSelected(0);
                flagSecond = optionGroup.isSelected(1);
                flagThird = optionGroup.isSelected(2);

                firstDefault = first;
                secondDefault = second;
                thirdDefault = third;

                // This write order is the stored format that loadSettings reads back field by
                // field.
                dos.writeBoolean(useSecond);
                dos.writeBoolean(flagFirst);
                dos.writeBoolean(flagSecond);
                dos.writeBoolean(flagThird);
                dos.writeInt(firstDefault);
                dos.writeInt(secondDefault);
                dos.writeInt(thirdDefault);

                byte[] data = baos.toByteArray();
                RMS.save(storageKey, data);

                dos.flush();
                baos.flush();

                GameLoop.log(savedMessage);
            } catch (NumberFormatException e) {
                // A bad number returns before the menu switch, so this form stays current and the
                // user can correct the entry.
                return;
            } catch (Exception e) {
            }
        }

        // Reached after a save, after a failure other than a bad number (by then the statics are
        // already updated), and for every other command.
        Display.getDisplay(GameMidlet.instance).setCurrent(Screens.mainMenu);
    }

    /**
     * Returns quietly when nothing is stored. If a record is short or unreadable, reading stops at
     * the failing field: earlier fields keep their new values and later ones keep their previous
     * ones.
     */
    static void loadSettings() {
        byte[] data = RMS.load(storageKey);
        if (data == null) return;

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        try {
            useSecond = dis.readBoolean();
            flagFirst = dis.readBoolean();
            flagSecond = dis.readBoolean();
            flagThird = dis.readBoolean();

            firstDefault = dis.readInt();
            secondDefault = dis.readInt();
            thirdDefault = dis.readInt();

            dis.close();
            bais.close();
        } catch (Exception e) {
        }
    }

    /**
     * False for a null unit or when useSecond is off. Otherwise only groups 0 to 2 with their flag
     * set are tested, and the unit counts when current health is at or below maxHealth times the
     * threshold over 100.0. The division by 100.0 keeps the fraction, where 60 / 100 would give 0.
     * With maxHealth 250 and threshold 60 the limit is 150.0, so 150 qualifies and 151 does not.
     */
    public static boolean isUnitAffected(Unit unit) {
        if (unit == null || !useSecond) return false;

        if (unit.group == 0 && flagFirst) {
            if (unit.currentHealth <= unit.maxHealth * (firstDefault / 100.0)) return true;
        } else if (unit.group == 1 && flagSecond) {
            if (unit.currentHealth <= unit.maxHealth * (secondDefault / 100.0)) return true;
        } else if (unit.group == 2 && flagThird) {
            if (unit.currentHealth <= unit.maxHealth * (thirdDefault / 100.0)) return true;
        }

        return false;
    }

    /**
     * Same scheme as Item2's decoder: a big-endian 16-bit check in the last two bytes must match h
     * = h * 31 + byte over the output, or the result is an empty string.
     */
    private static String decodeText(byte[] data) {
        int dataLen = data.length - 2;
        byte[] s = new byte[dataLen];
        byte[] key = new byte[]{};
        for (int i = 0; i < dataLen; i++) {
            s[i] = (byte)((((data[i] & 255) ^ ((i * 13) & 255)) ^ (key[(i * 7 + 3) & 0xf] & 255)) - (key[i & 0xf] & 255) & 255);
        }
        int h = 0;
        for (int i = 0; i < dataLen; i++) {
            h = (h * 31 + (s[i] & 255)) & 65535;
        }
        int expected = ((data[dataLen] & 255) << 8) | (data[dataLen + 1] & 255);
        if (h != expected) return "";
        try {
            return new String(s, 0, dataLen, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Fills every label and the storage key once, at class load.
     */
    private static void initStrings() {
        title = decodeText(new byte[]{});
        typeGroupLabel = decodeText(new byte[]{});
        typeOptionFirst = decodeText(new byte[]{});
        typeOptionSecond = decodeText(new byte[]{});
        optionGroupLabel = decodeText(new byte[]{});
        flagFirstLabel = decodeText(new byte[]{});
        flagSecondLabel = decodeText(new byte[]{});
        flagThirdLabel = decodeText(new byte[]{});
        goldLabel = decodeText(new byte[]{});
        armyLabel = decodeText(new byte[]{});
        timeLabel = decodeText(new byte[]{});
        saveLabel = decodeText(new byte[]{});
        cancelLabel = decodeText(new byte[]{});
        storageKey = decodeText(new byte[]{});
        savedMessage = decodeText(new byte[]{});
    }

    static {
        initStrings();
    }
}
