package app.strings;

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

/**
 * Settings form for threshold checks based on actor health levels.
 * Settings are persisted to RMS storage.
 */
public class SettingsForm4 extends Form implements CommandListener {

    // Form components
    private ChoiceGroup modeGroup;      // Enables or disables the checks
    private ChoiceGroup optionGroup;    // Actor type selection (1/2/3)
    private TextField firstField;       // Health percentage for actor type 1
    private TextField secondField;      // Health percentage for actor type 2
    private TextField thirdField;       // Health percentage for actor type 3
    private Command saveCommand;

    // Configuration values
    public static boolean preferFirst = false;      // Enables the threshold checks
    private static boolean optionOne = true;        // Enable checks for actor type 1
    private static boolean optionTwo = true;        // Enable checks for actor type 2
    private static boolean optionThree = true;      // Enable checks for actor type 3

    // Health percentage thresholds
    private static int firstPercent = 60;           // Default: 60% health
    private static int secondPercent = 60;          // Default: 60% health
    private static int thirdPercent = 60;           // Default: 60% health

  ///////// string obfuscation
    private static String title;
    private static String modeLabel;
    private static String modeChoiceFirst;
    private static String modeChoiceSecond;
    private static String optionLabel;
    private static String optionOneText;
    private static String optionTwoText;
    private static String optionThreeText;
    private static String firstLabel;
    private static String secondLabel;
    private static String thirdLabel;
    private static String saveLabel;
    private static String backLabel;
    private static String saveKey;
    private static String savedMessage;

    private static String decodeString(byte[] data) {
        int len = data.length - 2;
        byte[] result = new byte[len];
        byte[] k = {};
        for (int i = 0; i < len; i++) {
            result[i] = (byte) (((data[i] & 0xFF) ^ ((i * 13) & 0xFF) ^ (k[(i * 7 + 3) & 15] & 0xFF)) - (k[i & 15] & 0xFF));
        }
        int expected = 0;
        for (int i = 0; i < len; i++) {
            expected = (expected * 31 + (result[i] & 0xFF)) & 0xFFFF;
        }
        int actual = ((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF);
        if (expected != actual) {
            return "";
        }
        try { return new String(result, 0, len, "UTF-8"); } catch (Exception e) { return ""; }
    }
    private static void initStrings() {
        title = decodeString(new byte[] {});
        modeLabel = decodeString(new byte[] {});
        modeChoiceFirst = decodeString(new byte[] {});
        modeChoiceSecond = decodeString(new byte[] {});
        optionLabel = decodeString(new byte[] {});
        optionOneText = decodeString(new byte[] {});
        optionTwoText = decodeString(new byte[] {});
        optionThreeText = decodeString(new byte[] {});
        firstLabel = decodeString(new byte[] {});
        secondLabel = decodeString(new byte[] {});
        thirdLabel = decodeString(new byte[] {});
        saveLabel = decodeString(new byte[] {});
        backLabel = decodeString(new byte[] {});
        saveKey = decodeString(new byte[] {});
        savedMessage = decodeString(new byte[] {});
    }
    static {
        initStrings();
    }

    public SettingsForm4() {
        super(title);

        // Enable/disable selection
        modeGroup = new ChoiceGroup(modeLabel, Choice.EXCLUSIVE,
                new String[]{modeChoiceFirst, modeChoiceSecond}, null);
        append(modeGroup);

        // Actor type selection (multiple choice)
        optionGroup = new ChoiceGroup(optionLabel, Choice.MULTIPLE,
                new String[]{optionOneText, optionTwoText, optionThreeText}, null);
        append(optionGroup);

        // Health percentage inputs for each actor type
        firstField = new TextField(firstLabel, String.valueOf(firstPercent), 3, TextField.NUMERIC);
        append(firstField);

        secondField = new TextField(secondLabel, String.valueOf(secondPercent), 3, TextField.NUMERIC);
        append(secondField);

        thirdField = new TextField(thirdLabel, String.valueOf(thirdPercent), 3, TextField.NUMERIC);
        append(thirdField);

        // Command buttons
        saveCommand = new Command(saveLabel, Command.OK, 244);
        addCommand(saveCommand);
        addCommand(new Command(backLabel, Command.EXIT, 244));
        setCommandListener(this);

        // Load current settings into form
        modeGroup.setSelectedIndex(preferFirst ? 0 : 1, true);
        optionGroup.setSelectedIndex(0, optionOne);
        optionGroup.setSelectedIndex(1, optionTwo);
        optionGroup.setSelectedIndex(2, optionThree);
    }

    @Override
    public void commandAction(Command cmd, Displayable d) {
        if (cmd == saveCommand) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                int first = Integer.parseInt(firstField.getString());
                int second = Integer.parseInt(secondField.getString());
                int third = Integer.parseInt(thirdField.getString());
                // Read UI values into static fields
                preferFirst = (modeGroup.getSelectedIndex() == 0);
                optionOne = optionGroup.isSelected(0);
                optionTwo = optionGroup.isSelected(1);
                optionThree = optionGroup.isSelected(2);

                firstPercent = first;
                secondPercent = second;
                thirdPercent = third;

                // Serialize to RMS
                dos.writeBoolean(preferFirst);
                dos.writeBoolean(optionOne);
                dos.writeBoolean(optionTwo);
                dos.writeBoolean(optionThree);

                dos.writeInt(firstPercent);
                dos.writeInt(secondPercent);
                dos.writeInt(thirdPercent);

                RMS.writeRecord(saveKey, baos.toByteArray());

                dos.flush();
                baos.flush();
                AutoPlayer.log(savedMessage);
            } catch (NumberFormatException e) {
                return;
            } catch (Exception e) {
                // Silently fail
            }
        }

        // Return to game canvas
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.instance);
    }

    /**
     * Loads saved settings from RMS storage.
     */
    static void loadSettings() {
        byte[] rmsData = RMS.readRecord(saveKey);
        if (rmsData == null) {
            return;  // No saved settings
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(rmsData);
        try {
            DataInputStream dis = new DataInputStream(bais);

            // Read boolean flags
            preferFirst = dis.readBoolean();
            optionOne = dis.readBoolean();
            optionTwo = dis.readBoolean();
            optionThree = dis.readBoolean();

            // Read percentage values
            firstPercent = dis.readInt();
            secondPercent = dis.readInt();
            thirdPercent = dis.readInt();

            dis.close();
            bais.close();
        } catch (Exception e) {
            // Silently fail
        }
    }

    /**
     * Determines if an actor's health is at or below the configured threshold.
     *
     * @param actor The actor to check
     * @return true if the checks are enabled for the actor's category and its health is at or below the threshold
     */
    public static boolean isBelowThreshold(Actor actor) {
        if (actor == null) {
            return false;
        }
        if (!preferFirst) {
            return false;  // Feature disabled
        }

        // Check based on actor category
        if (actor.category == 0 && optionOne) {
            return actor.health <= actor.maxHealth * (firstPercent / 100.0);
        }
        if (actor.category == 1 && optionTwo) {
            return actor.health <= actor.maxHealth * (secondPercent / 100.0);
        }
        if (actor.category == 2 && optionThree) {
            return actor.health <= actor.maxHealth * (thirdPercent / 100.0);
        }

        return false;
    }
}
